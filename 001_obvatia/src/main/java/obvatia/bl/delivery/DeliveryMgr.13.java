package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.IPOChild;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
     private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private transient IPDCustomer pdCustomer;   
    private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private transient IPDRoute pdRoute;
    private transient IPDRouteStop pdRouteStop;
     private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDDay pdDay;
    private transient IPDWorkOrder pdWorkOrder;
    
    /**
     * Moves a route stop to another route and stop number as of moveDate, then ends the old stop
     * on endDate. All reads and writes share one transaction, which is committed only after every
     * step succeeds and is always released in the finally block. A null callbackObject runs the
     * move without progress reporting.
     */
    public void moveRouteStop(CallbackObject callbackObject, long routeStopID, long newRouteID, int newStopNumber, long moveDate, long endDate) throws ServerArchipelException
    {
        Date dateEnd=ABSUtil.fromLongToDate(endDate);
        Date date=ABSUtil.fromLongToDate(moveDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        if(callbackObject!=null)
        {    
            proxyPL = new ProxyCallbackProgressListener( callbackObject);
        }    
        try                                                                                                                                     
        {
            if(proxyPL!=null)
            {    
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance().getTransaction(this.getSession());                                                                                         
            
            RouteStop routeStopFrom =new RouteStop(routeStopID);
            this.pdRouteStop.loadInfo(trans,routeStopFrom);
            routeStopFrom.setRoutListInstructions(pdRouteStop.getRouteListInstructions(trans,routeStopID));
            this.pdRoute.loadInfo(trans,routeStopFrom.getRoute());
            this.pdDay.loadInfo(trans,routeStopFrom.getRoute().getDrivingDay());
            routeStopFrom.getCustomer().setVisitAddress(this.pdCustomer.getVisitAddress(trans,routeStopFrom.getCustomer().getID()));
            
            // This check runs before anything is written, so a move the sort batch rules forbid
            // fails without partial changes.
            this.deliveryService.checkCanChangeRouteStopSortBatch(trans, routeStopFrom, getResourceBundle().getString("msgMoveSDNotPossibble"));
           
            Route newRoute=new Route(newRouteID);
            pdRoute.loadInfo(trans,newRoute);
            this.pdDay.loadInfo(trans,newRoute.getDrivingDay());
            // The -1 result means the customer has no stop at this route and stop number, so one
            // is copied from the source. Otherwise the existing target stop is reused and only its
            // route fields are updated.
            long routeStopID1=pdRouteStop.isRouteStopDefinedForCustomer(trans,routeStopFrom.getCustomer().getID(),newRouteID,newStopNumber,true);
            RouteStop routeStopTo=null;
            if (routeStopID1==-1)
            {
                routeStopTo =(RouteStop)routeStopFrom.makeCopy();
                // The copy must not carry the source's specific sort batch definition over to the
                // new stop.
                routeStopTo.setSpecificSortBatchDefinition(null);
                routeStopTo.setRoute(newRoute);
                routeStopTo.setStopNumber(newStopNumber);
                // The return route follows the move only when it was the same as the outbound
                // route. A distinct return route is kept unchanged.
                if(routeStopFrom.getReturnRoute().getID()==routeStopFrom.getRoute().getID())
                {
                    routeStopTo.setReturnRoute(newRoute);
                }
                routeStopTo.setActiveDate(date);
                // The new stop becomes active on the move date and stays open until the maximum
                // date, so the source stop's dates are not reused.
                routeStopTo.setInactiveDate(ABSUtil.getABSMaxDate());
                pdRouteStop.createInfo(trans,routeStopTo);    
                routeStopTo.setRoute(newRoute);  
            }   
            else
            {
                 routeStopTo = new RouteStop(routeStopID1);
                 pdRouteStop.loadInfo(trans,routeStopTo);
                 routeStopTo.setRoutListInstructions(pdRouteStop.getRouteListInstructions(trans,routeStopID1));
                routeStopTo.setRoute(newRoute);                 
                if(routeStopFrom.getReturnRoute().getID()==routeStopFrom.getRoute().getID())
                {
                    routeStopTo.setReturnRoute(newRoute);
                }
                pdRouteStop.store(trans,routeStopTo);
                routeStopTo.setRoute(newRoute);
            }
          
            //add delivery schemes to new routeStop (RouteStop.class)
            ArrayList delSchemesPerStop=pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans,routeStopFrom.getID());
            if (delSchemesPerStop!=null) 
            {    
                if(proxyPL!=null)
                {    
                    // The progress bar is given 2 units, while the increments below can exceed
                    // that number.
                    proxyPL.setNoOfUnitsBar(2);
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString("Move_delivery_schemes"));
                }
                for (int i=0;i<delSchemesPerStop.size();i++)
                {
                    if(proxyPL!=null)
                    {    
                        proxyPL.incrementBar();
                    }
                    DeliverySchemesPerStop dsps=(DeliverySchemesPerStop)delSchemesPerStop.get(i);
                    // A driving day that differs between the old and new route means the
                    // customer's delivery scheme must also exist for the new day. The old stop
                    // link is removed and the scheme is created for the new day before the link is
                    // re-created below.
                    if (routeStopFrom.getRoute().getDrivingDay().getID()!=routeStopTo.getRoute().getDrivingDay().getID())
                    {    //if ne day, create new deliveryschemes + lines
                        CustomerDeliveryScheme cds=new CustomerDeliveryScheme(dsps.getDeliveryscheme().getID());
                        cds.setCustomerID(routeStopTo.getCustomer().getID());
                        cds.setDay(newRoute.getDrivingDay());
                        try 
                        {
                            dsps.setRouteStop(routeStopFrom);
                            dsps.setCustomer(routeStopFrom.getCustomer().getID());
                            pdDeliverySchemesPerStop.removeOldStop(trans,dsps);
                            // The false flag keeps the existing scheme lines. Any failure in this
                            // block is swallowed, so a scheme that already exists for the new day
                            // does not stop the move.
                            pdCustomerDeliveryScheme.create(trans,cds,false);// do not delete the lines!
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // The scheme link is always re-created on the target stop, whether or not the
                    // day changed. Failures such as an existing link are ignored, so duplicates
                    // never abort the loop.
                    dsps.setCustomer(routeStopFrom.getCustomer().getID());
                    dsps.setRouteStop(routeStopTo);
                    dsps.setDay(newRoute.getDrivingDay());
                    try
                    {    
                        pdDeliverySchemesPerStop.createInfo(trans,dsps);
                    }
                    catch(Exception e)// errors are ignored
                    {
                    }
                }//for
            }//if
           
            //moved to another driving day?
            if (routeStopFrom.getRoute().getDrivingDay().getID()!=routeStopTo.getRoute().getDrivingDay().getID())
            {    
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message105"));
                }
                //yes->copy the productlist for the new day
                pdCustomer.copyDeliveryDay(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),routeStopTo.getRoute().getDrivingDay().getID());
                pdProductListPerCustomer.copyDeliveryDay(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),routeStopTo.getRoute().getDrivingDay().getID());
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message108"));
                }
                // This check runs after the scheme links were moved, so it sees what is left on
                // the old day. An empty list means the old day can be dropped for the customer.
                ArrayList al=pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(trans,routeStopFrom.getCustomer().getID(), (int)routeStopFrom.getRoute().getDrivingDay().getID(),true);
                //if no more deliveryschemes for customer for this day->delete day
                if (al==null || al.size()==0)
                {    
                    pdCustomer.deleteDeliveryDay(trans, routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID());
                    pdProductListPerCustomer.deleteDeliveryDay(trans, routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID());
                }
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message109"));
                }
                //also if other deliveryschemepersroutestop exists for the old day->create new delivery schemes for the new day
                if (delSchemesPerStop!=null&&delSchemesPerStop.size()!=0)
                {
                    for(Iterator it=delSchemesPerStop.iterator();it.hasNext();)
                    {
                        DeliverySchemesPerStop dsps=(DeliverySchemesPerStop)it.next();
                        //does the route stop for the old day exist for this delivery scheme?
                        if (!pdDeliverySchemesPerStop.existsRouteStops(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),dsps.getDeliveryscheme().getID(),(routeStopFrom.getDeliveryPoint()==null?-1:routeStopFrom.getDeliveryPoint().getID()),routeStopFrom.getID()))
                        {
                            if(proxyPL!=null)
                            {    
                                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message111")+dsps.getDeliveryscheme().getCode());
                            }
                            //not->move the standard delivery lines to the new day
                            Date dateNow=new Date(System.currentTimeMillis());
                            Date dateNowMinusOneDay=ABSUtil.getDatePlusDays(dateNow,-1);
                            ArrayList standardDeliveries=pdStandardDeliveryLine.getStandardDeliveriesForDeliverySchemeAndDay(trans,
                                     routeStopFrom.getCustomer().getID(),dsps.getDeliveryscheme().getID(),routeStopFrom.getRoute().getDrivingDay().getID(),routeStopFrom.getDeliveryPoint()==null?-1:routeStopFrom.getDeliveryPoint().getID(),true);
                            if (standardDeliveries!=null&&standardDeliveries.size()!=0)
                            {
                                Iterator itLines=standardDeliveries.iterator();
                                while(itLines.hasNext())
                                {
                                    StandardDeliveryLine sdl=(StandardDeliveryLine)itLines.next();
                                    // A line that becomes active today or later is edited in
                                    // place. One already running is split, with the old copy
                                    // ending yesterday and a new copy starting today. A line whose
                                    // inactive date is today or earlier is left as it is.
                                    if (ABSUtil.compareSQLDates(dateNow, sdl.getDateActive())<=0)
                                    {
                                        //active in future-change route
                                        if (sdl.getAllAmounts()!=null)
                                        {
                                            // The old day's amount is relabelled to the new day,
                                            // or added into the new day's amount when that day is
                                            // already present. For example, 3 on the old day and 5
                                            // on the new day leave one entry of 8.
                                            int indFrom=sdl.getAllAmounts().indexOf(new Day(routeStopFrom.getRoute().getDrivingDay().getID()));
                                            int indTo=sdl.getAllAmounts().indexOf(new Day(routeStopTo.getRoute().getDrivingDay().getID()));
                                            if (indFrom!=-1)
                                            {
                                                if (indTo==-1)
                                                {
                                                    AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                    ad.setID(routeStopTo.getRoute().getDrivingDay().getID());
                                                } else
                                                {
                                                    AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                    AmountPerDay result=(AmountPerDay)sdl.getAllAmounts().get(indTo);
                                                    sdl.getAllAmounts().remove(indFrom);
                                                    result.setAmount(result.getAmount()+ad.getAmount());
                                                }
                                            }
                                        }
                                        pdStandardDeliveryLine.store(trans,sdl);    
                                    }else
                                    {    
                                        if (ABSUtil.compareSQLDates(dateNow, sdl.getDateInactive())<0)
                                        {
                                            // The old copy is stored with its inactive date set to
                                            // yesterday. The same object then gets today as its
                                            // active date and its original end date back, so it
                                            // can be inserted as a new line.
                                            Date savDateInactive=sdl.getDateInactive();
                                            sdl.setDateInactive(dateNowMinusOneDay);
                                            pdStandardDeliveryLine.store(trans,sdl);    
                                            sdl.setDateActive(dateNow);
                                            sdl.setDateInactive(savDateInactive);
                                            if (sdl.getAllAmounts()!=null) 
                                            {
                                                int indFrom=sdl.getAllAmounts().indexOf(new Day(routeStopFrom.getRoute().getDrivingDay().getID()));
                                                int indTo=sdl.getAllAmounts().indexOf(new Day(routeStopTo.getRoute().getDrivingDay().getID()));
                                                if (indFrom!=-1)
                                                {
                                                    if (indTo==-1)
                                                    {
                                                        AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                        ad.setID(routeStopTo.getRoute().getDrivingDay().getID());
                                                    } else
                                                    {
                                                        AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                        AmountPerDay result=(AmountPerDay)sdl.getAllAmounts().get(indTo);
                                                        sdl.getAllAmounts().remove(indFrom);
                                                        result.setAmount(result.getAmount()+ad.getAmount());
                                                    }
                                                }
                                            }
                                            ArrayList temporaryDeliveryStops=sdl.getTemporaryDeliveryStops();
                                            ArrayList tempDeliveryStops=new ArrayList();
                                            if (temporaryDeliveryStops!=null)
                                            {
                                                Iterator iterator=temporaryDeliveryStops.iterator();
                                                while(iterator.hasNext())
                                                {
                                                    IPOChild tds=(IPOChild)iterator.next();
                                                    // Every temporary delivery stop is flagged 'I' so
                                                    // that it is inserted along with the new line
                                                    // instead of updating the old line's children.
                                                    tds.setDbFlag('I');
                                                    tempDeliveryStops.add(tds);
                                                }
                                            }    
                                            sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                                            pdStandardDeliveryLine.create(trans,sdl);
                                        }
                                        // active in past-these don't have to be changed
                                    }
                                }
                            }    
                        }else
                        {//exists-continue
                            if(proxyPL!=null)
                            {    
                                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message1110"));
                            }
                        }
                    }//for
                }//if
            }   
            
            // Work orders are moved to the new route only when the customer has no other stop on
            // the old route. This holds when the list is empty or when its only entry is the stop
            // being moved.
            ArrayList routeStops=pdRouteStop.getRouteStopsForCustomerAndRoute(trans,routeStopFrom.getCustomer().getID(),routeStopFrom.getRoute().getID());
            if (routeStops==null||routeStops.size()<=1)
            {
                boolean found=false;
                if (routeStops==null||routeStops.size()==0)
                {
                    found=true;
                }
                if (routeStops!=null&&routeStops.size()==1)
                {
                    RouteStop rss=(RouteStop)routeStops.get(0);
                    if (rss.getID()==routeStopFrom.getID())
                    {
                        found=true;
                    }
                }
                if (found)
                {
                    pdWorkOrder.updateRouteForMovedRouteStop(trans,routeStopFrom.getRoute().getID(),newRouteID,routeStopFrom.getCustomer().getID(),date);
                }
            }
            
            if(proxyPL!=null)
            {    
                proxyPL.incrementBar();
            }
            // Sort batch contents are moved only when the sorting system module is installed.
            if (AppServer.getInstance().hasModule("SORTINGSYSTEM"))
            {
                this.deliveryService.moveSortBatchContents(trans, routeStopFrom, routeStopTo, true);
            }    
            if(proxyPL!=null)
            {    
                proxyPL.setMessage(getResourceBundle().getString("Route_Stop_moved"));
            }    
            if(proxyPL!=null)
            {    
                proxyPL.incrementBar();
            }    
            // The following stops are adjusted before the source stop is closed. The source stop
            // ends on endDate, which may differ from the move date.
            pdRouteStop.moveStopsOfTheMovedRouteStop(trans,routeStopFrom,routeStopTo,newRouteID,newStopNumber,date);
            routeStopFrom.setInactiveDate(dateEnd);
            pdRouteStop.store(trans,routeStopFrom);
            trans.commit();
            if(proxyPL!=null)
            {    
                proxyPL.addProcessedObject(routeStopTo);
            }
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);      
            if(proxyPL!=null)
            {    
                proxyPL.endProcess(this.getSession());
            }
        }
    }

    /**
     * Same as printBundleTags( CallbackObject, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) without a dialog code
     */
    public void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException
    {
        this.printBundleTags(callbackObject, routeIDs, minPlant, maxPlant, null);
    }

    /**
     * Any exception from printing goes to the server exception handler instead of being propagated
     * as it is.
     */
    public void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException
    {
        try                                                                                                                                     
        {
            new PrintBundleTagsToTextFile(this.getSession()).printBundleTags(callbackObject, routeIDs, minPlant, maxPlant, dialogCode);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Same as printGarmentBundleTags( CallbackObject, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) without a dialog code
     */
    public void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException
    {
        this.printGarmentBundleTags(callbackObject, routeIDs, minPlant, maxPlant, null);
    }
    
    public void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException
    {
        try                                                                                                                                     
        {
            new PrintBundleTagsToTextFile(this.getSession()).printGarmentBundleTags(callbackObject, routeIDs, minPlant, maxPlant, dialogCode);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Same as processDeliveryNotes( CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode) without a dialog code
     * @return ArrayList of object ConsignmentNote
     */    
    public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory) throws ServerArchipelException
    {
        return this.processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, null);
    }
    
}
