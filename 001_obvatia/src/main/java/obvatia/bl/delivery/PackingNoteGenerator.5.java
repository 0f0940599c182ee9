package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {

	/**
	 * <code>res</code> The resource bundle for the class; this is used to get i18n support.
	 */
    ABSResourceBundle res;

    private Session session;
    
    private Status genPackingNoteStatus;
    private Status prePackingNoteStatus;
    
    private DeliveryService deliveryService;
    private IPDPackingNote pdPackingNote;
    private IPDRoute pdRoute;
    private IPDRouteStop pdRouteStop;
    private IPDStop pdStop;
    private IPDRouteControl pdRouteControl;
    private boolean createRouteControl;
    
    private boolean hasBagTags;
    private boolean hasExtraBags;

    private ArrayList dvToBeUpdated;
    
    boolean generatePrePackingNotes;
    
    protected BillingService billingService;

    
    public void generatePackingNotes( CallbackObject pl,
            									int selectionType,	
            									int sortingType, 
            									long plantID,
            									long businessUnitID,
            									Date deliveryDate, 
            									boolean skipDepartments, 
            									boolean stdDelOnly,
            									String minDepotCode, 
            									String maxDepotCode, 
            									int minRouteNumber,
            									int maxRouteNumber,
            									long minCustomerNumber, 
            									long maxCustomerNumber, 
            									long minDepartmentCode, 
            									long maxDepartmentCode,
            									long minDistributionPointNo,
            									long maxDistributionPointNo,
            									String minPackingDepartmentCode,
            									String maxPackingDepartmentCode,
            									Date productionDate, 
            									Time packDeadlineDate,
            									boolean includeHolidayUsageFactor
            									) throws ServerArchipelException
    {
    	
    	// This delegates with no dialog code and -1 for ssRestrictGeneratePN.
    	generatePackingNotes(  pl, selectionType, sortingType, plantID,businessUnitID,
    			deliveryDate,skipDepartments, stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber,
    			maxRouteNumber,minCustomerNumber, maxCustomerNumber, minDepartmentCode, maxDepartmentCode,
    			 minDistributionPointNo, maxDistributionPointNo, minPackingDepartmentCode, maxPackingDepartmentCode,
    			productionDate,packDeadlineDate,includeHolidayUsageFactor,null,-1);
    	
    }
    
    public void generatePackingNotes( CallbackObject pl,
            									int selectionType,	
            									int sortingType, 
            									long plantID,
            									long businessUnitID,
            									Date deliveryDate, 
            									boolean skipDepartments, 
            									boolean stdDelOnly,
            									String minDepotCode, 
            									String maxDepotCode, 
            									int minRouteNumber,
            									int maxRouteNumber,
            									long minCustomerNumber, 
            									long maxCustomerNumber, 
            									long minDepartmentCode, 
            									long maxDepartmentCode,
            									long minDistributionPointNo,
            									long maxDistributionPointNo,
            									String minPackingDepartmentCode,
            									String maxPackingDepartmentCode,
            									Date productionDate, 
            									Time packDeadlineDate,
            									boolean includeHolidayUsageFactor,
            									String dialogCode,
            									int ssRestrictGeneratePN
            									) throws ServerArchipelException
    {
        // This flag is recomputed on every call from the plant setting, so a previous run's value
        // never carries over.
        createRouteControl = false;
    	int val = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
    	// Route controls are created on the fly only when the plant setting ROUTECONTROLCREATION
    	// is 2 or 4. Any other value leaves customers without a route control to the route-less
    	// lookup.
    	createRouteControl = ((val == 2)||(val == 4));
    	
    	// This list is collected during the run and handed to updateProcessedDVNotOnPN in the
    	// finally block.
    	dvToBeUpdated = new ArrayList();
    	
        Transaction trans = null;
        ArrayList routeStops = null;
        BusinessUnit processBU=new BusinessUnit(businessUnitID);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode,"GeneratePackingNotes",session, true);
        // A fresh per-customer table of created bag tags is set for each run. It is read back
        // after the loop to add extra bag tags.
        pdPackingNote.setBtCreatedPerCust(new Hashtable());
        
        try {
            //=== Lock the delivery note Sequence Number ===//
        	 PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            //=== === //
        	 
        	//=== Initalise the ProxyProgressListener ===//
            proxyPL.startProcess();
            
            //=== Write out the parameters selected to the info telop ===//
            writePNSelections( proxyPL, selectionType, sortingType, deliveryDate, skipDepartments,
            							stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
            							minCustomerNumber, maxCustomerNumber, minDepartmentCode, maxDepartmentCode, 
            							minDistributionPointNo,	maxDistributionPointNo,	minPackingDepartmentCode,
            							maxPackingDepartmentCode,	productionDate, packDeadlineDate); 
            //=== === //
            
            //=== Get a Transaction ===//
            trans = TransactionManager.getInstance().getTransaction( session);
            
            //=== Get the Packing Note Status Objects from the databse ===//
            genPackingNoteStatus = deliveryService.getStatus( trans, "PN", "10");
            // The pre-packing status (PN 60) is fetched only when pre-packing notes are requested,
            // otherwise prePackingNoteStatus keeps its previous value.
            if( generatePrePackingNotes)
            {
                prePackingNoteStatus = deliveryService.getStatus( trans, "PN", "60");
            }
            //=== === //
            
            //=== Get a list of RouteStop Object with Customer Objects subject to the selection criteria ===//
            routeStops = buildCustomerRouteStopMap( proxyPL, trans, selectionType, deliveryDate, plantID, businessUnitID,
                    							minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
                    							minCustomerNumber, maxCustomerNumber );

            //=== === //
           

            if( routeStops == null || routeStops.isEmpty() ) {
            	// An empty or null selection only gives a warning. The empty transaction is then
            	// released without a commit.
            	proxyPL.setWarningMessage( res.getString("No_data_found"));
            }
            else {
            
            //=== Sort the ArrayList of Customers depending on the sorting type ===//
            Collections.sort( routeStops, new MyCustomerComparatorOnRoute(sortingType));
            //=== === //

            
            //=== Initalise the maximum value of the progress bar ===//
            proxyPL.setNoOfUnitsBar( routeStops.size() );
            //=== === //
            
            //=== Iterate through the RouteStop List ===//
            Iterator itRouteStops = routeStops.iterator();
            
            // -1 serves as "no customer yet", so the first customer always writes a message. This
            // assumes real customer numbers are never -1.
            long prevCustomerNumber = -1;
            
            while( itRouteStops.hasNext()) {
                RouteStop rs = ( RouteStop )itRouteStops.next();
                
                Customer cust = rs.getCustomer();
                
                // A route stop whose ID is the negated customer ID stands for a customer with no
                // real route stop, so it is dropped and the customer is handled through the
                // route-less path below.
                if(rs.getID()==-cust.getID())rs = null;
                
                Route route = (rs==null)?null:rs.getRoute();

                //=== Write RouteStop-Customer info to the telop ===//
                if( sortingType == 3 ) {
                    // When sorting by customer (type 3), consecutive route stops of one customer
                    // produce a single progress message.
                    if( prevCustomerNumber != cust.getNumber()) {
                        proxyPL.setMessage(  res.getString("Processing_Customer") + " " + cust.getNumber());
                    	prevCustomerNumber = cust.getNumber();
                    }
                } else { 
                    proxyPL.setMessage( res.getString("Processing_Route") + " " + (route==null?"":String.valueOf( route.getRouteNumber() )) +
                            " " + res.getString("Route_Stop1") + " " + (rs==null?"":String.valueOf( rs.getStopNumber() )) +
                            " " + res.getString("Customer") + " " + cust.getNumber() );
                }
                //=== === //

                RouteControl routeControl = null;
                //=== Get the approriate RouteControl for the Route and deliveryDate ===//
                if( route!= null )
                routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans,route.getID(), deliveryDate );
                //=== === //
                
                //=== Create RouteControl if none already exists ===//
                if( route != null && routeControl == null && createRouteControl ) {
                    // A route control is only created for a real route. Customers without a route
                    // stop never get one here.
                    routeControl = createNewRouteControl( trans, route, deliveryDate);
                }
                //=== === //
                
                //=== Check if there is a matching Stop object for the RouteControl and Customer ===//
                Stop stop = null;
                // With a route control, billingService resolves the stop and also checks whether
                // the customer's stop was moved off this route.
                if( routeControl!= null ) {
                    //=== Check for moved stop or not on the correct route
                    stop = billingService.getStopForRouteControlAndCustomer( trans, cust, routeControl, rs);
                } else {
                    // With no route control for the route stop, the customer's stop for the date
                    // is looked up directly. If one is found, its route control and route replace
                    // the ones from the route stop, and rs is cleared so it cannot point at a
                    // different route.
                    stop = pdStop.getStopForCustomerForDate( trans, cust.getID(), deliveryDate);
                    if(stop !=null){
                    	      // The stop's route control and its route must be loaded before
                    	      // getRoute() and getDrivingDate() below return usable values.
                    	      pdRouteControl.loadInfo(trans,stop.getRouteControl());
                    	      pdRoute.loadInfo(trans,stop.getRouteControl().getRoute());
                    	      routeControl=stop.getRouteControl();
                    	      route=routeControl.getRoute();
                    	      rs=null;
                    }
                }
                
                //=== For moves-in we may need to produce more than one record from one DV ===//
                ArrayList movedInStops = pdStop.getAllMoveInStops(trans, cust.getID(), deliveryDate);//note this may not contain the 'stop' found above!
                // The move-in list may or may not hold the stop found above. If it does, that stop
                // is removed so the same stop is never processed twice.
                if(movedInStops !=null && stop !=null && movedInStops.contains(stop))movedInStops.remove(stop);
                
                //=== create the Packing Notes ===//
                try {                	
                    // A null stop or status 0 means an ordinary delivery. If the customer has
                    // move-in stops, one packing note is made for each of them instead, and the
                    // stop found above is not processed itself.
                    if( stop == null || stop.getStatus()==0) {
                    	//note this is a normal mover-in or a normal customer on the route....
                        if(movedInStops !=null && movedInStops.size() > 0){
                        	// Each move-in stop needs its own route control and its move-out stop
                        	// loaded before processCustomer can read their routes and dates.
                        	Iterator itStops = movedInStops.iterator();
                        	while(itStops.hasNext()){
                        		stop = ( Stop )itStops.next();
                        		pdRouteControl.loadInfo(trans,stop.getRouteControl());
                        		stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stop.getID()));
                        		pdRouteControl.loadInfo(trans,stop.getMoveOutStop().getRouteControl());
                        		// For a move-in, the driving date passed on is taken from the
                        		// move-out stop's route control rather than deliveryDate.
                        		// deliveryDate is still passed separately as the last date
                        		// argument.
                        		processCustomer( proxyPL, trans, cust, stop.getRouteControl(), stop.getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU, 
                            			 stop.getMoveOutStop().getRouteControl().getDrivingDate(),  
                            			packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
                            			minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
                            			minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate, includeHolidayUsageFactor,ssRestrictGeneratePN);
                        		
                        	}
                        }else{
                        	processCustomer( proxyPL, trans, cust, routeControl, route, rs, stop, processBU, 
                        					deliveryDate,  packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
                        									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
                        									minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate,includeHolidayUsageFactor,ssRestrictGeneratePN);
                        }
                    } 
                    else if( stop.getStatus() == 1) {
                        // Status 1 only writes a warning. No packing note is created for this
                        // stop.
                        proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_2"));
                    } 
                    else if( stop.getStatus() == 4) {
                    	// Status 4 likewise only writes a warning.
                    	proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_3"));
                    } 
                    else if( stop.getStatus() == 2) {
                        // Status 2 means the stop was moved elsewhere. The target stop, route
                        // stop, route and route control are loaded only so the warning can name
                        // the target route and its driving date. No packing note is created.
                        pdStop.loadInfo( trans, stop.getMoveToStop());
                        pdRouteStop.loadInfo( trans, stop.getMoveToStop().getRouteStop());
                        pdRoute.loadInfo( trans, stop.getMoveToStop().getRouteStop().getRoute());
                        pdRouteControl.loadInfo( trans, stop.getMoveToStop().getRouteControl());
                        proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_4") + " " + 
                                stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() +
                                " " + res.getString( "Generate_Packing_5") + " " + 
                                ABSUtil.getDefaultDateFormat().format( stop.getMoveToStop().getRouteControl().getDrivingDate()));
                    } 
                    else if( stop.getStatus() == 3) {
                    	// Status 3 processes the customer on the current route, but the move-out
                    	// stop's driving date is used as the driving date.
                    	stop.setMoveOutStop(pdStop.getMoveOutStop( trans, stop.getID()));
        				pdRouteControl.loadInfo( trans, stop.getMoveOutStop().getRouteControl());
        				processCustomer( proxyPL, trans, cust, routeControl, route, rs, stop, processBU, 
            								stop.getMoveOutStop().getRouteControl().getDrivingDate(),  
            								packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
            									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
            									minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate, includeHolidayUsageFactor,ssRestrictGeneratePN);
                    }
                    

                    // This runs after every status branch, including the warning-only ones. Note
                    // that stop may now be the last move-in stop from the loop above.
                    checkAndDeleteStopIfNoPN(trans, stop);
                }                
                catch( ProcessCancelledException pce) {
                    // A cancel must leave the per-customer loop so the outer handler can roll
                    // back.
                    throw pce;
                } 
                catch( SeqNextValFailure snvfe) {
                    // A sequence failure is also rethrown, so the whole run stops instead of
                    // skipping only this customer.
                    throw snvfe;
                } catch( Exception ex) {
                    // Any other error is reported and logged for this customer only, and the loop
                    // goes on with the next one.
                    proxyPL.setErrorMessage( res.getString("Error_") + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly( ex, res.getString("Generate_packing1"));
                } 
                //=== === //
                
                //=== Increment the bar regardless of success/failure ===//
                proxyPL.incrementBar();
            } 
            //=== === //
            
            //*=== Add Extra Bag tags to Packing Notes ===*//
            if(hasBagTags && hasExtraBags){
            	// Extra bag tags are added only when both flags are set. These flags are fields
            	// not reset at the start of this method, so they keep the values left by the
            	// processing.
            	Hashtable hs=pdPackingNote.getBtCreatedPerCust();
            	if(hs!=null && hs.size()>0){
                	ArrayList BTperCustomer=new ArrayList();
                	Iterator it=hs.keySet().iterator();
                    while(it.hasNext()) {	
                    	Long i=(Long)it.next();
                    	BTperCustomer=(ArrayList)hs.get(i);
                    	ArrayList PNperCustomer=new ArrayList();
                    	PackingNote pn;
                    	for(int j=0;j<BTperCustomer.size();j++){
                    		pn=((BagTag)BTperCustomer.get(j)).getPackingNote();
                    		// Each bag tag's packing note is reloaded in this transaction before
                    		// it is grouped for createExtraBagsBT.
                    		pdPackingNote.load(trans,pn);
                    		PNperCustomer.add(pn);
                    	}
                    	createExtraBagsBT(trans,PNperCustomer,processBU.getID());
                    }
            	}
            }
            // The single commit for all packing notes comes after the extra bag tags, so a cancel
            // before this point rolls everything back. Route controls committed earlier are the
            // exception.
            trans.commit();
        } 
            
        } catch( ProcessCancelledException pce) {
            // trans may be null if the cancel came before the transaction was obtained.
            if( trans != null) {
            	trans.rollback();
            }
        } 
        catch( SeqNextValFailure snvfe) {
            
        } 
        catch( Exception ex) {
            // Any other failure is only reported and logged. There is no explicit rollback, and
            // the transaction is just released.
            proxyPL.setErrorMessage( res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly( ex, res.getString("Generate_packing1"));
        } 
        finally {
            // This runs on every path, including empty selection and errors. releaseTransaction
            // may receive null if getting the transaction failed.
            TransactionManager.getInstance().releaseTransaction( trans);
            
            if( proxyPL != null) {
            	proxyPL.endProcess( session);
            }
            
            // The sequence lock taken at the start is released on every path. This must stay in
            // finally, or a failed run would leave SEQ_DELIVERYNOTE locked.
            PlantMgr.unlockBUSequence( session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
        	// This runs even after a cancel or an error, outside the released transaction, using
        	// whatever was collected in dvToBeUpdated up to that point.
        	updateProcessedDVNotOnPN(dvToBeUpdated);
        }
    } 
   

    
    /**
     * Static helper method to create a RouteControl for the plant of the session's current
     * business unit, with packing status 2, and commit it.
     * 
     * @param session
     * @param pdRouteControl
     * @param trans
     * @param route
     * @param deliveryDate
     * @return RouteControl
     * @throws ServerArchipelException
     */
    public static RouteControl createNewRouteControl( Session session, IPDRouteControl pdRouteControl, Transaction trans, Route route, Date deliveryDate) throws ServerArchipelException
    {
    	
    	// This defaults to the session's plant (plant null), packing status 2, and a commit right
    	// after creation.
    	return createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate,null,2,true);
    }
    
    /**
     * Static helper method to create a RouteControl.
     * 
     * Items set:
     * 
     * 		Plant ---------------------------------------- given plant, or plant of the current business unit
     * 		Driving date --------------------------------- delivery date
     * 		Original driving date ------------------------ delivery date
     * 		Route ---------------------------------------- Route
     * 		Driver --------------------------------------- from Route
     * 		Truck ---------------------------------------- from Route
     * 		Packing day ---------------------------------- from Route
     * 		Packing deadline ----------------------------- from route
     * 		Loading dock --------------------------------- from route
     * 		Start time ----------------------------------- null
     * 		Return date ---------------------------------- null
     * 		Return Time ---------------------------------- null
     * 		Packing Note generation ---------------------- set to 1
     * 		Scrutiny status ------------------------------ set to 10
     * 		Packing status ------------------------------- given packing status
     * 		Settlement status ---------------------------- set to 1
     * 		Soilcount status ----------------------------- set to 1
     * 		Route list  printed -------------------------- set to false
     * 		Soil ticket printed -------------------------- set to false
     * 		Invoices generation status ------------------- set to 1
     * 		Total charges pre-billed --------------------- set to 0.0
     * 		Total charge minus adjustment ---------------- set to 0.0
     * 		Total charge plus adjustment ----------------- set to 0.0
     * 		Total charge undelivered --------------------- set to 0.0
     * 		Total charge paid this amount ---------------- set to 0.0
     * 		Total C.O.D pre-billed ----------------------- set to 0.0
     * 		Total C.O.D minus adjustment ----------------- set to 0.0
     * 		Total C.O.D plus adjustment  ----------------- set to 0.0
     * 		Total C.O.D undelivered ---------------------- set to 0.0
     * 		Total C.O.D paid this amount ----------------- set to 0.0
     * 		Total C.O.D delayed payment ------------------ set to 0.0
     * 		Total cash collected ------------------------- set to 0.0
     * 		voucherAmount -------------------------------- set to 0.0
     * 		revcOverageAmount ---------------------------- set to 0.0
     * 		Total Charges Collection --------------------- set to 0.0
     * 
     * Once the RouteControl is built it is saved to the database, and committed if requested.
     * 
     * @param session
     * @param pdRouteControl
     * @param trans
     * @param route
     * @param deliveryDate
     * @param plant
     * @param packingstatus
     * @param shouldCommit
     * @return RouteControl
     * @throws ServerArchipelException
     */
    public static RouteControl createNewRouteControl( Session session, IPDRouteControl pdRouteControl, 
    		Transaction trans, Route route, Date deliveryDate,Plant plant,int packingstatus,boolean shouldCommit) throws ServerArchipelException
    {
   
        // -1 marks an unsaved route control. pdRouteControl.create persists it.
        RouteControl routeControl = new RouteControl(-1L);

        // An explicitly given plant wins. Otherwise the plant of the session's current business
        // unit is used, which may differ from the business unit being processed.
        if(plant !=null){
				routeControl.setPlant(plant);
		}else{
				routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
		}
        
        routeControl.setDrivingDate( deliveryDate);
        routeControl.setRoute( route );
        // The original driving date starts equal to the driving date, so a later change of driving
        // date can be compared against it.
        routeControl.setOriginalDrivingDate( deliveryDate);
        routeControl.setPackingstatus(packingstatus);
        routeControl.setSettlementstatus( 1);
        routeControl.setSoilcountstatus( 1);
        routeControl.setInvoicesGenStatus( 1);
        routeControl.setSoilTicketPrinted( false );
        routeControl.setRouteListPrinted( false );
        // Driver, packing day, deadline, loading dock and truck are copied from the route as it is
        // now. Later changes to the route are not reflected.
        routeControl.setDriver( route.getDriver() );
        routeControl.setPackingDay( route.getPackingDay() );
        routeControl.setPackingDeadline( route.getPackingDeadLine() );
        routeControl.setLoadingDock( route.getLoadingDock() );
        routeControl.setStartTime( null);
        routeControl.setReturnDate( null );
        routeControl.setReturnTime( null );
        routeControl.setTotalChargePreBilled( 0.0 );
        routeControl.setTotalChargeMinusAdj( 0.0 );
        routeControl.setTotalChargePlusAdj( 0.0 );
        routeControl.setTotalChargeUndelivered( 0.0 );
        routeControl.setTotalChargePayThisAmnt( 0.0 );
        routeControl.setTotalCodPreBilled( 0.0 );
        routeControl.setTotalCodMinusAdj( 0.0 );
        routeControl.setTotalCodPlusAdj( 0.0 );
        routeControl.setTotalCodUndelivered( 0.0 );
        routeControl.setTotalCodPayThisAmnt( 0.0 );
        routeControl.setTotalCodDelayed( 0.0 );
        routeControl.setTotalCashCollected( 0.0 );
        routeControl.setVoucherAmount( 0.0);
        routeControl.setOverageAmount( 0.0 );
        routeControl.setTotalChargeCollections( 0.0 );
        routeControl.setTruck( route.getTruck() );
        routeControl.setScrutinyStatus( 10);
        routeControl.setPackingNoteGeneration( 1);
        
        pdRouteControl.create( trans, routeControl);
        // The private overload used by generatePackingNotes always passes true here, so each route
        // control created during the run commits the shared transaction at once. A later rollback
        // then cannot undo that route control or anything written before it.
        if(shouldCommit)trans.commit();
        
        return routeControl;
    }
    
    private RouteControl createNewRouteControl(Transaction trans, Route route, Date deliveryDate) 
                                                                throws ServerArchipelException {
        // This delegates with this instance's session and route control DAO, using the committing
        // defaults of the five-argument overload.
        return createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate);
        
    }
    
}
