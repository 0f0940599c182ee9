package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.PlantMgr;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
	private boolean settlementActive;
	private boolean fullUseDeliveryNote;
	private boolean packingNoteObligated;	
	
	private ScheduledProcessLogFile logProcessing=null;
	private boolean hasSoilTickets;
	
	
	/**
	 * Returns whether invoicing for the route control completed; soil ticket generation receives
	 * that result. When another business unit already has invoices on the route control, nothing
	 * is generated and false is returned.
	 */
	private boolean processRouteControl(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean invoices, boolean soilTickets, boolean routeList, boolean exportSoilTickets) throws ServerArchipelException {
		String generationType="Invoice Number";
		try{
			pdRouteControl.loadInfo(trans, routeControl);
			pdRoute.loadInfo(trans, routeControl.getRoute());
			showMessage(proxyPL, logProcessing, "Process Route Control for Route "+routeControl.getRoute().getRouteNumber()+", Date "+ABSUtil.getDefaultDateFormat().format(routeControl.getDrivingDate()));
			boolean shouldComplete=false;			
			if(invoices){
				if(pdRouteControl.canInvoiceForBU(trans, routeControl.getID(), session.getCurrentBusinessUnit().getID())){
					shouldComplete=generateInvoices(proxyPL, trans, invoiceFrequency, routeControl,sortingType, routeList);
				}else{
					showWarningMessage(proxyPL, logProcessing, "Route Control has already Invoices of another Business Unit connected !");
					return shouldComplete;
				}
			}
			if(soilTickets){
				// Set before soil ticket generation so a sequence overflow in that step names soil
				// tickets in the error message.
				generationType="Soil Ticket";
				generateSoilTickets(proxyPL, trans, routeControl, true, routeList, shouldComplete);
			}
			if(exportSoilTickets && hasSoilTickets)
				exportSoilTickets(proxyPL, logProcessing, trans, routeControl);
			return shouldComplete;
		}
		catch (ProcessCancelledException pce){
			// do not catch if process cancelled 
			throw pce;
		}
		catch (SeqNextValFailure snvfe){
			showErrorMessage(proxyPL, logProcessing, "\tERROR Maximum "+generationType+" reached !");
			throw snvfe;
		}
		catch (ServerArchipelException sae){
			showErrorMessage(proxyPL, logProcessing, "\tERROR "+sae.getOriginalMessage());
			// Server and unexpected errors roll back the transaction and report false, so the
			// caller can continue with the next route control.
			trans.rollback();
			return false;
		}
		catch (Exception ex){
			showErrorMessage(proxyPL, logProcessing, "\tUnexpected Error "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
			trans.rollback();
			return false;
		}
	}
	
	private boolean generateInvoices(ProxyCallbackProgressListener proxyPL, Transaction trans, InvoiceFrequency invoiceFrequency, RouteControl routeControl, int sortingType, boolean routeList) throws ServerArchipelException {
		try {
			PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(),"SEQ_INVOICE");
			session.lock();
			pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
			// Status 3 marks this route control's invoicing as complete; a rerun ends here and
			// returns true so callers treat the route control as finished rather than failed.
			if(routeControl.getInvoicesGenStatus()==3){
				showErrorMessage(proxyPL, logProcessing,"\tInvoices are already generated !");
				trans.rollback();
				return true;
			}
			if(packingNoteObligated) {
				if(settlementActive && !fullUseDeliveryNote) {
					if(routeControl.getPackingstatus()!=2 
							&& routeControl.getPackingstatus()!=3 
							&& routeControl.getPackingstatus()!=4) {
						showErrorMessage(proxyPL, logProcessing,"\tPut up documents are neither printed nor in progress !");
						trans.rollback();
						return false;
					}
				}
				else {
					if(routeControl.getPackingstatus()!=4){
						showErrorMessage(proxyPL, logProcessing,"\tPut up documents are not completed !");
						trans.rollback();
						return false;
					}
				}
			}
	
			// The last argument is true only when sortingType is 1; any other sorting type passes
			// false.
			ArrayList routeStops=pdRouteStop.getRouteStopsAtCustomersToInvoice(trans, routeControl, routeControl.getOriginalDrivingDate(), session.getCurrentBusinessUnit(), invoiceFrequency, sortingType==1);
			// With no customer stops to invoice, the route control is still marked as completed
			// (status 3), so it is not picked up again, yet false is returned to the caller.
			if(  routeStops == null  || routeStops.size() == 0 ){
				showErrorMessage(proxyPL, logProcessing,"\tNo Customer visited on the date !");
				trans.rollback();
				if(routeList)
					routeControl.setRouteListPrinted(true);
				routeControl.setInvoicesGenStatus(3);
				pdRouteControl.storeInfo(trans, routeControl);
				trans.commit();
				return false;
			}
			Iterator it=routeStops.iterator();	
			boolean commit;
			boolean shouldComplete= true;
			// The progress bar is sized at seven subunits per route stop; for 12 stops it expects
			// 84 subunits.
			proxyPL.setNoOfSubunitsBar(routeStops.size()*7);
			// Each stop that produces an invoice is committed on its own, so a later failure rolls
			// back only the current stop and leaves earlier invoices in place.
			for(RouteStop routeStop = null;it.hasNext();){
				commit=false;
				routeStop=(RouteStop)it.next();
				routeStop.setRoute(routeControl.getRoute());
				try {
					// The route control lock is taken again for every stop because each commit or
					// rollback releases it.
					pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					pdCustomer.lockAndGetUpdateInfo(trans, routeStop.getCustomer());
					// This check keeps a rerun after a partial failure from invoicing a customer
					// twice for the same route control and business unit.
					if(!pdInvoiceHeader.existsGeneratedInvoice(trans, routeStop.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), routeControl.getID())){
						Stop stop=new Stop(routeStop.getSystemUserID());
						pdStop.loadInfo(trans, stop);
						// The branches are tested in order: cancelled (status 1) and moved-out
						// (status 2) stops are skipped before the services check, so a
						// special-orders stop with status 1 or 2 is reported by its status.
						if(stop.getStatus()==1){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was cancelled !");
						}else if(stop.getStatus()==2){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							pdStop.loadInfo(trans, stop.getMoveToStop());
							pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
							pdRoute.loadInfo(trans, stop.getMoveToStop().getRouteControl().getRoute());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was moved to route "+stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber()+" "+stop.getMoveToStop().getRouteControl().getRoute().getDescription()+ " for driving date "+ ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
						}else if(stop.getServices()==1){
							showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
							showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop is used only for special orders!");
						}else if(stop.getStatus()==3){
							Stop moveOutStop = pdStop.getMoveOutStop(trans, stop.getID());
							if(moveOutStop!=null){
								stop.setMoveOutStop(moveOutStop);
								pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
								generateInvoice(proxyPL, trans, invoiceFrequency, routeControl, routeStop, stop,
										routeStop.getCustomer(), stop.getMoveOutStop().getRouteControl().getOriginalDrivingDate(), false);
								commit = true;
								pdRouteControl.assignManualInvoicesToRouteControl(trans, routeControl, routeStop);

							}
							else{
								showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
								showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"No invoice was generated since the stop was moved in, but the moved out stop could not be found!");
							}
						}else{
							generateInvoice(proxyPL, trans, invoiceFrequency, routeControl, routeStop, stop,
									routeStop.getCustomer(), routeControl.getOriginalDrivingDate(), false);
							commit = true;
							pdRouteControl.assignManualInvoicesToRouteControl(trans, routeControl, routeStop);
						}
					} else{
						showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+routeStop.getCustomer().getNumber());
						showWarningMessage(proxyPL, logProcessing,"\t\tCustomer "+routeStop.getCustomer().getNumber()+": "+"Invoice is already generated");
					}
					// After a commit the route control lock is re-acquired so the next stop runs
					// under the same lock.
					if (commit) {
						trans.commit();
						pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					}
				}
				catch(SequenceNotFound snf){
					trans.rollback();
					shouldComplete= false;
					//We can not generate billing documents for one of the Business Units of the Route Stop
					throw snf;
				}
				catch(SeqNextValFailure snvfe){
					trans.rollback();
					shouldComplete=false;
					throw snvfe;
				}
				catch(ResourceBusyException rb){
					//if one of the Invoices could not be generated due to lock
					trans.rollback();
					shouldComplete= false;
					throw rb;
				}
				catch(ServerArchipelException sae){
					//if one of the Invoices could not be generated
					trans.rollback();
					// After the rollback the route control lock must be taken again before the
					// next stop is processed.
					pdRouteControl.lockAndGetUpdateInfo(trans, routeControl, "NOWAIT");
					showErrorMessage(proxyPL, logProcessing,"\t\tERROR "+sae.getMessage());
					shouldComplete=false;
				}			
			}
			//if all invoices could be generated
			if (shouldComplete){
				showMessage(proxyPL, logProcessing,"\tSet Route Control Invoice Generation Status completed");
				// The route control is reloaded so the stored record reflects changes made while
				// the stops were processed.
				pdRouteControl.loadInfo(trans, routeControl);
				routeControl.setInvoicesGenStatus(3);
				if(routeList)
					routeControl.setRouteListPrinted(true);
				pdRouteControl.storeInfo(trans, routeControl);
				trans.commit();
			}					
			return shouldComplete;
		}
		catch(SequenceNotFound snf){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+snf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snf, "Error");
			return false;
		}
		catch(SeqNextValFailure snvf){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+snvf.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(snvf, "Error");
			return false;
		}
		catch(ResourceBusyException rb){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError Invoice Generation Process was already started.");
			ExceptionHandlerServer.handleWithLogOnly(rb, "Error");
			return false;
		}
		catch(Exception ex){
			//if an error occured: routeControl can not be set to completed
			showErrorMessage(proxyPL, logProcessing,"\tError "+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		finally {
			// The business-unit invoice sequence and the session are unlocked on every path,
			// including the early returns.
			PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_INVOICE");
			session.unlock();
		}
	}
}
