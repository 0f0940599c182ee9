package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring exposes this service through a class-based proxy (TARGET_CLASS), so callers get a
 * subclass proxy rather than an interface proxy.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryVariations pdDeliveryVariations;   	
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDCustomer pdCustomer;
	
	private transient IPDRoute pdRoute;
	private transient IPDStop pdStop;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDRouteControl pdRouteControl;
	
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDWorkOrder pdWorkOrder;
	
	private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan; 
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	
	private transient IPDGarmentSalesHistory pdGarmentSalesHistory;

  /**
   * Clears the stop link of one straight even return record by setting its STOP_ID column to null,
   * and commits. Errors go to the server exception handler instead of propagating directly.
   */
  public void disconnectSERfromStop(long straightEvenReturnID) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// clean up stop link from SER
			pdStraightEvenReturn.updateColumn(trans, "STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, 2);
			
			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}   
	
	
	/**
	 * Loads a packing note line by id using the given selection criteria. If loading fails, the
	 * handler is invoked and the unfilled line object created at the start is returned, or null if
	 * creation itself failed.
	 */
	public PackingNoteLine getPackingNoteLine(long pnlID, SelectionCriteria sc) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		PackingNoteLine pnl = null;
    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pnl = new PackingNoteLine(pnlID);
			pdPackingNoteLine.load(trans,pnl,sc,true);
			return pnl;
    } catch (Exception e) {
       ExceptionHandlerServer.handle(e);
       return pnl;
    } finally {
        if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    }
	}
	
	/**
	 * Builds a packing note line carrying only its id and the packing note number from the DTO,
	 * then delegates the disconnect to the delivery service. Commit happens only when the delegate
	 * returns normally.
	 */
	public void disconnectORPack (DTONumber packingNoteLine, Long uniqueItemID, int undoMode, String chargeNumber)
	throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;

    	try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
			packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
			
			deliveryService.disconnectORPack(trans, packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
						
			trans.commit();
			
		} catch (ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    } 
	}
 

	/**
	 * Same id-only packing note line set-up as disconnectORPack, delegating the outscan undo.
	 * Commit happens only after the delegate succeeds.
	 */
	public void undoOutscan (DTONumber packingNoteLine, Long uniqueItemID)
	throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;

    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
			packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
			
			deliveryService.undoOutscan(trans, packingNoteLineObject, uniqueItemID);
			trans.commit();
		} catch (ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }     
	}
  
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		ReasonCode reasonCode = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			reasonCode = pdReasonCode.getReasonCodeForCancelORPacksForDN(trans, loadInfo);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
		return reasonCode;
	}  


	/**
	 * Returns -1 when no route id could be read, because the default is kept when the lookup
	 * throws. The driving date arrives as a long and is converted to a date before the query.
	 */
	public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException {
    	//--- Declare implementation object
    	obvatia.dal.Transaction trans = null;
    	long routeID = -1; 
    	//--- Try to execute the service
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		routeID = pdRoute.getRouteIDByDateAndPlant(trans, routeNumber, ABSUtil.fromLongToDate(drivingDate), plantID);
       	//--- Catch the eventual exception, and roll back
    		}catch(Exception ex){
    			if(trans != null) {trans.rollback();}
    			ExceptionHandlerServer.handle(ex);
    		}finally{
    			//--- Release the transaction
    			if(trans!=null){TransactionManager.getInstance().releaseTransaction(trans);}
    		}
    		return routeID;
    	}

	/**
	 * Unlike most methods here, a ServerArchipelException is rolled back and rethrown to the
	 * caller rather than passed to the handler.
	 */
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException {
    	//--- Declare implementation object
    	obvatia.dal.Transaction trans = null;
		try {
			//--- Get a transaction 
    		trans = TransactionManager.getInstance().getTransaction(getSession());
			Workstation workstation = pdPackingNote.updateInProcessAtWorkstation(trans, pnID, workstationID, inProcess);
			//--- Commit the transaction
			trans.commit();
			return workstation;
    	//--- Catch the eventual exception, and roll back
		}catch(ServerArchipelException ex){
			if(trans != null) {trans.rollback();}
			throw ex;
		}finally{
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
  	}

	/***********************************************************************************
	 * Move a Client Delivery Note from one client to another
	 * @throws ServerArchipelException
	 ***********************************************************************************/
	public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {

		//--- Declare implementation object
		obvatia.dal.Transaction trans = null;

		try {
			//--- Get a transaction 
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp today = new Timestamp(System.currentTimeMillis());
			Date curretDate = new Date(System.currentTimeMillis());

			// Load all related residential items
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts the scan lookup to the lines of this one client delivery note.
			sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, Long.valueOf(cdn.getID()), 9);
			ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(trans,sc);
			// Stays null when the note has no scans. It is then filled from the note itself
			// further down.
			Client fromClient = null;
			// For each residential item scan of the note
			if(scans != null) {
				for (Iterator it4 = scans.iterator(); it4.hasNext();) {
					ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) it4.next();
					UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
					pdUniqueResidentialItem.loadInfo(trans,uri);
					// Overwritten on every scan, so the last scanned item decides the source
					// client type used below.
					fromClient = uri.getClient();
					uri.setClient(new Client(toClientID));
					pdUniqueResidentialItem.store(trans,uri);

					ResidentialItemScan ris = new ResidentialItemScan();
					ris.setScanTimestamp(today);
					ris.setUniqueResidentialItem(uri);
					ris.setBusinessUnit(uri.getBusinessunit());
					ris.setPrimaryID(uri.getPrimaryid());
					ris.setCustomer(cdn.getCustomer());
					ris.setClient(new Client(toClientID));
					// Sets the department room from the new scan itself, so it keeps whatever
					// value the new object already has.
					ris.setDepartmentRoom(ris.getDepartmentRoom());
					
					UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
					// A missing product record is tolerated. Product, size and finishing method
					// are then taken from the unloaded object.
					try {
						pdUniqueResidentialItemProduct.loadInfo(trans,urip);
					} catch (NoDataFoundException e) {}
					ris.setProduct(urip.getProduct());
					ris.setSizeDefinition(urip.getSizeDefinition());
					ris.setFinishingMethod(urip.getFinishingMethod());
					
					ris.setStatus(uri.getStatus());
					ris.setStay(uri.getStay());
					ris.setScanStation(workstationCode);
					ris.setRoute(cdn.getRoute());
					ris.setYear(ABSUtil.getYearNumber(today));
					ris.setWeek(ABSUtil.getWeekNumber(today));
					ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
					// Moves are recorded with employee number 0, as they do not come from a
					// scanning employee.
					ris.setEmployeeNumber(Long.valueOf(0));
					ris.setTransactionType(new TransactionType(AppServer.getInstance().getTransactionTypeID("83", this.getSession().getLocale())));
					ris.setBatch(cdn.getBatch());
					ris.setBatchNumber(cdn.getBatch()==null ? null:Long.valueOf(cdn.getBatch().getBatchNumber()));
					ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());

					ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine();
					// Prefers the outscan line when it belongs to this note, and otherwise copies
					// the inscan line. A copy is stored so the new scan does not share the line
					// object with the existing scan.
					if(cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID()==cdn.getID())
						cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
					else
						cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
					ris.setClientDeliveryNoteLine(cdl);
					
					pdResidentialItemScan.create(trans,ris);
					
					// A flagID of -1 or lower means no flag is attached to the moved items.
					if (flagID > -1) {
						// Now pick up the residential item flag to be moved with the residential item !!!
						UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
						urif.setStartDate(new Date(System.currentTimeMillis()));
						urif.setFreeText(null);
						urif.setDbFlag('I');
						ArrayList list = new ArrayList();
						list.add(urif);
						// A failure to attach the flag is only logged. It does not stop the move
						// or roll back the transaction.
						try {
							pdUniqueResidentialItemFlag.storeAll(trans,uri.getID(), list);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
						}
					}
				}
				
				// With no scans, the note's current client is treated as the source client.
				if(fromClient == null) {
					fromClient = cdn.getClient();
				}
				boolean exists = false;
				// if the source client is of type 1 and the client delivery note is not invoiced, check whether
				// any of its lines has already been billed; such a note is not moved to the other client
				if (fromClient.getClientType() == 1  && cdn.getInvoiceLine() == null) {
					ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID(), false);
					for (ClientDeliveryNoteLine cdl: cdlList) {
						if (cdl.getInvoiceLine() != null) {
							exists = true;
							break;
						}
					}
				}
				String clientName = "";
				try
				{
					// If the name lookup fails, the handler is called and the method goes on with
					// the initial client name.
					Object obj = HelperService.getObjectByCode(trans, "CLIENT", "NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
					clientName = obj.toString();
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
				// Non-type-1 source client: only notes without a closing date are moved to the new
				// client. Closed notes fall through to the final branch.
				if(fromClient.getClientType()!=1 && cdn.getClosingDate() == null) {
					cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
					// Only a note that already has a name gets renamed to the target client's
					// name.
					if(cdn.getName()!=null)
						cdn.setName(clientName);
					cdn.setClient(new Client(toClientID));
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
				} else if(fromClient.getClientType()==1 && cdn.getInvoiceLine() == null && !exists) {
					// For closed notes, history is written before the client is switched, with the
					// last flag set to true, while the note still points to the source client.
					if(cdn.getClosingDate() != null) {
						ClientDeliveryNoteProcessing cdnp = new ClientDeliveryNoteProcessing(getSession());
						long idCust = cdn.getCustomer().getID();
						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, cdn.getID());
						long idDept = dp.getDepartment().getID();
						long idDP = dp.getID();
						ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID()); 
						if(lines != null && lines.size() > 0) {
							pdCustomer.loadInfo(trans, cdn.getCustomer());

							for (Iterator it3 = lines.iterator(); it3.hasNext();) {
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
								// One delivery history record per line. The date comes from the
								// same timestamp used for the scans.
								cdnp.createDeliveryHistory(trans, cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), true);
							}

						}
						// Weighing history is written once per note, even when it has no lines.
						cdnp.createWeighigHistory(trans, cdn, cdn.getBatch(), idCust, idDept, idDP);
					}
					cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
					if(cdn.getName() != null)
						cdn.setName(clientName);
					cdn.setClient(new Client(toClientID));
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
					
					// After the store, history is written again with the flag set to false, now
					// against the target client. This pair must keep its order around the store.
					if(cdn.getClosingDate() != null) {
						ClientDeliveryNoteProcessing cdnp = new ClientDeliveryNoteProcessing(getSession());
						long idCust = cdn.getCustomer().getID();
						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, cdn.getID());
						long idDept = dp.getDepartment().getID();
						long idDP = dp.getID();
						ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID()); 
						if(lines != null && lines.size() > 0) {
							pdCustomer.loadInfo(trans, cdn.getCustomer());

							for (Iterator it3 = lines.iterator(); it3.hasNext();) {
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
								cdnp.createDeliveryHistory(trans, cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), false);
							}

						}
						cdnp.createWeighigHistory(trans, cdn, cdn.getBatch(), idCust, idDept, idDP);
					}
				} else {
					// The note keeps its client in this branch; only the moved date is stored.
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
				}
			}
			//--- Commit the transaction
			trans.commit();
			//--- Catch the eventual exception, and roll back
		}catch(ServerArchipelException ex){
			// Rollback and rethrow cover only ServerArchipelException. Commit is reached only when
			// every scan and the note were processed.
			if(trans != null) {trans.rollback();}
			throw ex;
		}
		finally{
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
/**
 * Returns true if exist negative delivery variation linked to a packing note
 * 
 * @param pnID the packing note id
 * @return TRUE if exist negative delivery variation linked to a packing note, otherwise FALSE
 * @throws ServerArchipelException
    */
	public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {

    	obvatia.dal.Transaction trans = null;
    	// Stays false when the query throws and the handler does not rethrow.
    	Boolean result = false;

		try 
		{	
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(trans, pnID);

		} catch (ServerArchipelException ex) 	{
			ExceptionHandlerServer.handle(ex);
		} finally {
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result.booleanValue();
	}
	
	/**
	 * The unlock flag is passed straight to the data layer, which sets or clears the workstation
	 * lock on the route control.
	 */
	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteControl.updateRouteControlWorkstationLock(trans, routeControlID, unlock);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	/**
	 * Returns null when loading fails and the handler does not rethrow.
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList<ClientDeliveryNote> allCDNs = pdClientDeliveryNote.getNotAssignedCDNs(trans, rc);
			return allCDNs;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("unchecked")
	public void assignClientDeliveryNotesToRC(RouteControl rc, ArrayList<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			// Each note is linked to the stop resolved for it on this route control. Commit
			// happens only after every note is linked, so a failure part-way commits none of them.
			for (Iterator<ClientDeliveryNote> it = allCDNs.iterator(); it.hasNext();) {
				ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
				Stop stop = pdStop.getStopForCDN(trans, rc, cdn);
				pdClientDeliveryNote.linkCNDToRC(trans, rc, cdn, stop);
			}
			
			trans.commit();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * check if exist garment sales history for the work order
	 *  
	 * @param wo_id the work order id
	 * @return true or false
	 * @throws ServerArchipelException
	 */	
	public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentSalesHistory.existsGarmentSalesHistory(trans, wo_id);
		} catch ( Exception e ){
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * check if exist ProductListPerCustomer linked to deliveryScheme
	 * @param customerID
	 * @param deliverySchemeID
	 * @return true or false
	 * @throws ServerArchipelException
	 */
	public boolean existsPLPCWithDeeSchemeDelivery (long customerID, long deliverySchemeID) throws ServerArchipelException {
		// There is no catch here, so any exception from the lookup reaches the caller directly.
		obvatia.dal.Transaction trans = null;

		boolean exists = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			exists = pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(trans, customerID, deliverySchemeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return exists;
	}
	
	/**
	 * Update the invoice business unit of the work order and return its update info
	 * @param invoiceBusinessUnitId
	 * @param workorderId
	 * @return the POUpdateInfo
	 */
	public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {

		obvatia.dal.Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			//update the WorkOrder
			pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(trans, invoiceBusinessUnitId, workorderId);
			//get the returned info
			POUpdateInfo updateInfo = pdWorkOrder.getPOUpdateInfo(trans, workorderId);
			return updateInfo; 

		} catch (Exception e) {
			if ( trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// This runs on every exit path while a transaction exists, including after the
			// rollback in the catch block.
			if (trans != null) {
				trans.commit();
			} 
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * check if there are delivery history linked with finishingMethod
	 * @param finMethodID
	 * @return true or false
	 * @throws ServerArchipelException
	 */
	public boolean existsDHForFinMethod (long finMethodID) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryHistory.existsDHForFinMethod(trans, finMethodID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when loading fails and the handler does not rethrow.
	 */
	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
	   	obvatia.dal.Transaction trans = null;

    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getAllLinkedNotes(trans, packingNoteId);
    } catch (Exception e) {
       ExceptionHandlerServer.handle(e);
       return null;
    } finally {
        TransactionManager.getInstance().releaseTransaction(trans);
    }
	} 
	
}
