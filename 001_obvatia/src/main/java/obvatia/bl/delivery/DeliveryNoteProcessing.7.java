package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;

public class DeliveryNoteProcessing extends MethodObject
{
     private Session session;
     private DeliveryService deliveryService;
     private boolean fromBatchDeliveryNote;
     
     private IPDPackingNote pdPackingNote;
     private IPDRouteControl pdRouteControl;
     private IPDCustomer pdCustomer;
     private IPDDepartment pdDepartment;
     private IPDDistributionPoint pdDistributionPoint;
     private IPDRoute pdRoute; 
     private IPDStop pdStop;
     private IPDDeliveryPoint pdDeliveryPoint;
     private IPDBusinessUnit pdBusinessUnit;
     private IPDCustomerActivities pdCustomerActivities;
     
     private boolean addToExistingNote;
     int origin = 2;
     private int deliveryDetermination;
     private int linkToInvoicedRC;

     /**
      * Copies only the delivered amount from the updated line onto the matching line of the
      * packing note and flags that line 'U' for update. The line is matched by ID; if the note has
      * no line with that ID, get() throws NoSuchElementException.
      */
     private void updateDeliveredAmmountOnPNL(PackingNoteLine updatedPNL, PackingNote pn) {
         long pnlID = updatedPNL.getID();
         PackingNoteLine existingPackingNoteLine = pn.getAllPackingNoteLines().stream()
                 .filter(x -> x.getID() == pnlID)
                 .findFirst().get();
         existingPackingNoteLine.setDeliveredAmount(updatedPNL.getDeliveredAmount());
         existingPackingNoteLine.setDbFlag('U');
     }

    public PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID,
                                         Status status, Date productionDate, long firstProductID) throws Exception
    { 
        // Convenience overload that passes no packing note remark and sets createForWO to false.
        // The packingNoteOrigin of -1 is not positive, so the note falls back to the origin field.
        return createPackingNote(proxyPL, trans, employeeID, deliveryDate, dipDescr,
                                 null, dipID, dipNo, deptNo, custNo, delPointID,
                                 plantDepartment, ta, customerID, status, productionDate, firstProductID, false, -1);
    }

    public PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, String pnRemark, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID,
                                         Status status, Date productionDate, long firstProductID ,boolean createForWO, int packingNoteOrigin) throws Exception
    {
        // Delegates with excludeInvoicedRouteControls false, no process business unit (-1), no
        // internal business unit (-1) and one collo.
        return createPackingNote(proxyPL, trans, employeeID, deliveryDate, dipDescr, pnRemark,
                                 dipID, dipNo, deptNo, custNo, delPointID,
                                 plantDepartment, ta, customerID, status, productionDate, firstProductID,createForWO, false, -1,packingNoteOrigin, -1L, 1);
    }
    
    /**
     * Builds a new packing note, or returns an in-progress one. It returns null when the
     * customer's stop is moved out on the delivery date and not moved back in on that same date,
     * so callers must handle null.
     */
    private PackingNote createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, long employeeID,
                                         Date deliveryDate, String dipDescr, String pnRemark, long dipID, long dipNo,
                                         long deptNo, long custNo, long delPointID,
                                         PlantDepartment plantDepartment, TransportArticle ta, long customerID, 
                                         Status status, Date productionDate, long firstProductID, boolean createForWO,boolean excludeInvoicedRouteControls,long processBU, int packingNoteOrigin, long internalBusinessUnitId, int noOfColli) throws Exception
    {
       PackingNote pn = new PackingNote();
       DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
       
       // An existing note is reused only when addToExistingNote is set and the note is not for a
       // WO. The reused note is returned as loaded, so the remaining arguments (status, remarks,
       // route and so on) are not applied to it.
       if (!createForWO && addToExistingNote)
       {
         // A processBU of 0 or less means the session's current business unit is used for the
         // lookup.
         long id = pdPackingNote.getPackingNoteInProgress(trans, dipID, delPointID, (processBU > 0) ? processBU : session.getCurrentBusinessUnit().getID(), 
        		                                          deliveryDate, plantDepartment.getID(), internalBusinessUnitId);
         if (id > 0)
         {
            pn.setID(id);
            pdPackingNote.load(trans, pn);
            return pn;
         }
       }
       if (employeeID > 0) pn.setEmployee(new Employee(employeeID));
       pn.setProductionDate(productionDate);
       pn.setDeliveryDate(deliveryDate);

       pn.setStatus(status);
       pn.setRemark(dipDescr);
       pn.setPnRemark(pnRemark);
       DistributionPoint dp = new DistributionPoint(dipID);
       dp.setDistributionPointNumber(dipNo);
       pdDistributionPoint.loadInfo(trans, dp);
       pdDepartment.loadInfo(trans, dp.getDepartment());
       // Occupancy must be read from the loaded department before the next lines replace it with a
       // new Department that only carries the number and the customer.
       pn.setOccupancy(dp.getDepartment().getOccupancy());
       Department dept = new Department();
       dept.setNumber(deptNo);
       dp.setDepartment(dept);
       Customer cust = new Customer(customerID);
       boolean isBDE = AppServer.getInstance().getDatabaseCode().equalsIgnoreCase("BDE");
       // the suppress-print flags are read through IPDCustomer
       if (fromBatchDeliveryNote) {
           cust.setSuppressPrintDelNoteBatch(pdCustomer.isCustomerSuppressPrintDelNoteBatch(trans, customerID));
           // The note is left off the invoice appendix only when the customer suppresses printing
           // and the database code is BDE. On any other database it always shows.
           pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNoteBatch() || !isBDE);
       } else {
           cust.setSuppressPrintDelNote(pdCustomer.isCustomerSuppressPrintDelNote(trans, customerID));
           pn.setShowOnInvoiceAppendix(!cust.isSuppressPrintDelNote() || !isBDE);
       }
       cust.setNumber(custNo);
       cust.setExportDelNoteInfo(pdCustomer.isExportDeliveryNotesToCSV(trans, customerID));
       cust.setSearchName((String)HelperService.getObjectByCode(trans, "CUSTOMER", "SEARCHNAME" , 1, new String[]{"CUSTOMER_ID"}, new Object[]{customerID}));
       dept.setCustomer(cust);
       pn.setDistributionPoint(dp);
       pn.setDeliveryPoint(new DeliveryPoint(delPointID));
       pdDeliveryPoint.loadInfo(trans, pn.getDeliveryPoint());
       pn.setPlantDepartment(plantDepartment);
       pn.setTransportArticle(ta);
       // Same fallback as above: with no positive processBU the note uses the session's business
       // unit. Its plant is loaded only if missing, because the route lookup below needs it.
       pn.setProcessBU((processBU > 0) ? new BusinessUnit(processBU) : session.getCurrentBusinessUnit());
       if (pn.getProcessBU().getPlant() == null)
       {
           pdBusinessUnit.loadInfo(trans, pn.getProcessBU());
       }
       // The business units depend on the first product. Element 0 is the internal processing unit
       // and element 1 is the invoice unit.
       ArrayList buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans, customerID, firstProductID, pn.getProcessBU().getID());
       if (buList != null)
       {
           // An internal unit whose ID is not positive is replaced by the session's business unit.
           // The invoice unit is taken as returned.
           pn.setInternalProcessingBU((((BusinessUnit)buList.get(0)).getID() > 0) ? (BusinessUnit)buList.get(0) : session.getCurrentBusinessUnit());
           pn.setInvoiceBU((BusinessUnit)buList.get(1));
       }
       else
       {
           pn.setInternalProcessingBU(session.getCurrentBusinessUnit());
           pn.setInvoiceBU(session.getCurrentBusinessUnit());           
       }       
       Route route = null;
       RouteStop routeStop = null;
       try 
       {
            // Notes with origin 12 skip the whole route and stop determination and keep no route,
            // route control or stop.
            if (packingNoteOrigin != 12)// origin 12 gets no route or stop
            {
	             routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), 
	                                                     pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), -1);
	            if (routeStop != null)
	            {    
	               // a stop moved out on the driving date is only used if it was moved in on the same date
	                if (pdStop.isStopMovedOutForDrivingDate(trans, routeStop.getID(), routeStop.getStopNumber(), pn.getDeliveryDate()))
	                {
		        			// The route of the stop that was moved in replaces the fixed route. It
		        			// is only used when its driving date equals the delivery date,
		        			// compared as whole-day values.
		        			Stop nextStopMovedIn = pdRoute.getNextDateFromMovedInStops(trans, pn.getDeliveryDate(), null, customerID, delPointID);
		        			if (nextStopMovedIn == null || ABSUtil.fromDateToLong(nextStopMovedIn.getRouteControl().getDrivingDate()) 
		        					!= ABSUtil.fromDateToLong(pn.getDeliveryDate()))
		        			{
		        				return null;
		        			}
		        			else
		        			{
		        				routeStop.setRoute(nextStopMovedIn.getRouteControl().getRoute());
		        			}
	                }
	               route = routeStop.getRoute();
	               // With linkToInvoicedRC 0 the exclude flag is passed as given; with any other
	               // value it is inverted.
	               RouteControl rc = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), 
																   pn.getDeliveryDate(), false, ((linkToInvoicedRC == 0) ? 
																   excludeInvoicedRouteControls : !excludeInvoicedRouteControls));                          
	               if (rc != null)
	               { 
	             	  pn.setRoute(route);
	                  // When a route control exists for the date, the delivery service fills in
	                  // the stop and route control on the note.
	                  deliveryService.determineAndFillStop(trans, proxyPL, pn, rc, true);
	               }
	               else//there is fixed visitday but route control does not exist so we store route and stop number
	               {
	                  pn.setRoute(route);
	                  pn.setRouteControl(null);
	                  pn.setRoute(route); 
	                  pn.setStopNumber(routeStop.getStopNumber());
	               }   
	            }
	            else if (deliveryDetermination == 1)
	            {
	                  // This branch has no fixed visit day. Moved-in stops are tried first for the
	                  // customer and delivery point.
	                  Stop stop = pdRoute.getNextDateFromMovedInStops(trans, pn.getDeliveryDate(), null, customerID, delPointID);
	                  if (stop == null || (stop.getDeliveryPoint() != null 
	                	      && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != delPointID)))
	                  {
	                      // The second lookup also includes manual stops. If no matching stop is
	                      // found, the "no visit days" exception is thrown and then handled below.
	                      stop = pdRoute.getNextDateFromMovedInOrManualStops(trans, pn.getDeliveryDate(), null, customerID, delPointID, 0);
		                  if (stop == null || (stop.getDeliveryPoint() != null 
		                	      && (stop.getDeliveryPoint() == null || stop.getDeliveryPoint().getID() != delPointID)))
		                  {
		                	  throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
		                  }
		                  {
	                       pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                       pn.setRouteControl(stop.getRouteControl());
	                       pn.setStopNumber(stop.getStopNumber());                                   
	                       pn.setStop(stop);
		                  }
	                  }
	                  else
	                  {
	                      pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                      pn.setRouteControl(stop.getRouteControl());
	                      pn.setStopNumber(stop.getStopNumber());  
	                      pn.setStop(stop); 
	                  }
	            } 
	            else
	            {        
	               // The stop is searched for this delivery point first. The search is then
	               // repeated with -1, which drops the delivery point filter.
	               Stop stop = pdStop.getStopForCustomerForDate(trans, 
	            		   				pn.getCustomer().getID(), pn.getDeliveryDate(), false, delPointID, -1L);
	               if (stop == null)
	               {
	            	   stop = pdStop.getStopForCustomerForDate(trans, pn.getCustomer().getID(), pn.getDeliveryDate(), false, -1L, -1L);
	               }
	               if (stop == null)
	               {
	                 throw new ServerArchipelException("Customer  has no visit days!", "Customer  has no visit days!");
	               }
	               else
	               {
	            	   pn.setRoute(stop.getRouteControl() != null ? stop.getRouteControl().getRoute() : null);
	                   pn.setRouteControl(stop.getRouteControl());
	                   pn.setStopNumber(stop.getStopNumber());  
	                   pn.setStop(stop); 
	               }
	            }
	            // A route control with invoice generation status 3 is detached when
	            // linkToInvoicedRC is 0, together with its stop. The route and stop number stay on
	            // the note.
	            if (pn.getRouteControl() != null && pn.getRouteControl().getInvoicesGenStatus() == 3 
	                && linkToInvoicedRC == 0)
	            {
	                pn.setRouteControl(null);
	                pn.setStop(null);
	            }
            }
          
       } 
       catch(ServerArchipelException ex)
       {
           // A "no visit days" error is passed to the handler and not rethrown. The note is still
           // completed and returned without route data.
           ExceptionHandlerServer.handle(ex, "", "", false, true, session, null);
       } 

       pn.setCleanReturn(false);
       pn.setSequenceNumber((byte) 1);
       // A non-positive packingNoteOrigin falls back to the origin field, which starts at 2.
       pn.setOrigin(packingNoteOrigin > 0 ? packingNoteOrigin : origin);
       // Original date and end date for use both start as the delivery date.
       pn.setOriginalDate(deliveryDate);
       pn.setEndDateForUse(deliveryDate);
       pn.setNumberOfColli(noOfColli);
       return pn;
    } 
  
    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq,
                                                long fmID, long sizeID, int counter, int counterWash, 
                                                int counterWashCog, int counterCog,
                                                int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, boolean createForWO) throws ServerArchipelException
    {
        // Short form: no createDV list, no outscan sort, all unit, department, link and batch IDs
        // -1, and zero free clean changes and circulation return charges.
        return createPackingNoteLine(trans, pn, prodID, packSeq, fmID, sizeID, counter, counterWash, counterWashCog, 
                                     counterCog, counterNoDelivery, bjc, sCounts, cCounts, null, createForWO, false, -1L, -1L, -1L, 
                                     -1L, -1L, 0, 0, -1L);                                  
    }
    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq,
                                                long fmID, long sizeID, int counter, int counterWash, 
                                                int counterWashCog, int counterCog,
                                                int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, 
                                                ArrayList cCounts, ArrayList createDV, boolean createForWO,boolean showallOutscanSort,
                                                long processingBusinessUnitID, long internalBusinessUnitId, long processingPlantDepartmentID, 
                                                long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange, 
                                                int chargeReturnFromCirc, long cleanroomBatchID) throws ServerArchipelException
    {
    	// Adds zero for the COG counters of no-delivery and return from circulation.
    	return createPackingNoteLine(trans, pn, prodID, packSeq,			  
                								  fmID, sizeID, counter, counterWash, 
                								  counterWashCog, counterCog,
                								  counterNoDelivery, bjc, sCounts, 
                								  cCounts, createDV, createForWO, showallOutscanSort,
                								  processingBusinessUnitID, internalBusinessUnitId, processingPlantDepartmentID, 
                								  internalPlantDepartmentId, uniqueItemLinkID, counterFreeCleanChange, 
                								  chargeReturnFromCirc, cleanroomBatchID, 0, 0);
    }

    private PackingNoteLine createPackingNoteLine(Transaction trans, PackingNote pn, long prodID, int packSeq, long fmID, long sizeID, int counter, int counterWash, 
                                                  int counterWashCog, int counterCog,
                                                  int counterNoDelivery, BatchJobContent bjc, ArrayList sCounts, ArrayList cCounts, 
                                                  ArrayList createDV, boolean createForWO, boolean showallOutscanSort,
                                                  long processingBusinessUnitID, long internalBusinessUnitId, long processingPlantDepartmentID, 
                                                  long internalPlantDepartmentId, long uniqueItemLinkID, int counterFreeCleanChange, 
                                                  int chargeReturnFromCirc, long cleanroomBatchID, int counterNoDeliveryCOG,
                                                  int chargeReturnFromCircCOG) throws ServerArchipelException
    {
        // The final argument false is passed to the full createPackingNoteLine variant.
        return createPackingNoteLine(trans, pn, prodID, packSeq, fmID, sizeID, counter, counterWash, 
                counterWashCog, counterCog,
                counterNoDelivery, bjc, sCounts, cCounts, 
                createDV, createForWO, showallOutscanSort, processingBusinessUnitID, internalBusinessUnitId, 
                processingPlantDepartmentID, internalPlantDepartmentId, uniqueItemLinkID, counterFreeCleanChange, 
                chargeReturnFromCirc, cleanroomBatchID, counterNoDeliveryCOG, chargeReturnFromCircCOG, false);
    }
}
