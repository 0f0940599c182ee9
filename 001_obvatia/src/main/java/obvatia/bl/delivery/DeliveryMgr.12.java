package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private transient IPDCustomer pdCustomer;
    private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private transient IPDUnrelatedLoan pdUnrelatedLoan;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDStop pdStop;
    private transient IPDStraightEvenReturn pdStraightEvenReturn;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;    
    
    /**
     * Returns 1 when the customer uses standard quantity definition 1 and a standard delivery
     * exists for this scheme, otherwise 0; blocking conditions are thrown as
     * ServerArchipelException instead of returned.
     */
    public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException
    {
    	Transaction trans = null;        
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
            
            boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
            
            ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(trans, customerID);
            // Each check blocks the delete only when no other scheme covers that delivery type and
            // the customer still has active product list entries; with none active, the type
            // checks are skipped.
            if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 1)
            	&&(activePLPC != null) && (activePLPC.size() > 0))
            {
            	throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
            }
            else if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 5)
                    &&(activePLPC != null) && (activePLPC.size() > 0))
            {
                throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
            }
            else if (deliveryDaysUS)
            {
                if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 2)
                    &&(activePLPC != null) && (activePLPC.size() > 0))
                {
                    throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
                }

                //check if all Products with a BillingDelivery=true is available on other delivery days for the Customer
                ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(trans, customerID, deliverySchemeID);
                if (al != null && al.size() != 0)
                {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
                    // Only the first product lacking another billing delivery day is named in the
                    // message.
                    throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1")
                                                      + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(this.getSession().getCurrentLanguage()));
                }
            }

    		Customer customer = new Customer(customerID);
    		pdCustomer.loadInfo(trans, customer);
    		if (customer.getStandardQtyDefinition() == 1)
    		{
    			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(trans, customerID, deliverySchemeID, -1L))
    				return 1;
    		}
    		return 0;
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    /**
     * The number of route stops for the customer and day does not depend on the loop, so either
     * every scheme on the stop is checked or none is.
     */
    public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException
    {
        Transaction trans = null;
        int result = 0;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            RouteStop rs = new RouteStop(routeStopID);
            pdRouteStop.loadInfo(trans, rs);

            ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans, routeStopID);
            if (deliverySchemesPerStop != null)
            {
                Iterator it = deliverySchemesPerStop.iterator();
                while (it.hasNext())
                {
                    DeliverySchemesPerStop dsps = (DeliverySchemesPerStop) it.next();
                    // A day check is needed only when this is the customer's last route stop on
                    // that day.
                    if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(trans, customerID, dayID) <= 1)
                        result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(),dayID);
                }
            }
            // Any positive sum from the per-scheme checks is reduced to 1.
            if (result <= 0)
                return 0;
            else
                return 1;
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Types 1 and 5 return distinct codes instead of throwing, and these take priority
            // over the US checks; the last-garment check applies only if the customer has any type
            // 2 delivery days.
            if (pdCustomer.getAllDeliveryDays(trans, customerID, 2).size() > 0 && !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 1))
                return CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS;
            else if (pdCustomer.getAllDeliveryDays(trans, customerID, 5).size() > 0 && !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 5))
                return CustomerDeliveryScheme.LAST_DAY_FOR_RESIDENTIAL;
            else
            {
                Customer customer = new Customer(customerID);
                pdCustomer.loadInfo(trans, customer);

                if (deliveryDaysUS)
                {
                    // Only an active customer is blocked from removing the last type 2 day.
                    if (!pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 2) && customer.isActive())
                        throw new ServerArchipelException (getResourceBundle().getString("msgThis_is_the_only3"));

                    //check if all Products with a BillingDelivery=true is available on other delivery days for the Customer
                    ArrayList al =  pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(trans, customerID, dayID);
                    if (al != null && al.size() != 0)
                    {
                        ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
                        throw new ServerArchipelException (getResourceBundle().getString("msgThere_is_no_other") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(this.getSession().getCurrentLanguage()));
                    }
                }

                if (customer.getStandardQtyDefinition() == 1)
                {
                    if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(trans, customerID, deliverySchemeID, dayID, -1L))
                        return 1;
                    else
                        return 0;
                }
                else
                    return 0;
            }
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delete Delivery Scheme taking good care of all independent dependent objects
     * @param customerID long
     * @param deliveryPointID long
     * @throws ServerArchipelException
     */
    public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException
    {
        Transaction trans = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		// Lines are closed as of yesterday so that they are no longer active today.
		java.sql.Date yesterday = ABSUtil.getDatePlusDays(currentDate,-1);

        try
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme (trans, customerID, deliverySchemeID, deliveryPointID);
            if (standardDeliveries != null && standardDeliveries.size() != 0)
            {
            	Iterator it = standardDeliveries.iterator();
            	while (it.hasNext())
            	{
            		StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                	// Only lines active strictly between their start and end dates, compared with
                	// today, are closed; future and expired lines are left unchanged.
                	if (ABSUtil.compareSQLDates(currentDate, sdl.getDateActive()) > 0 && ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
                	{
                		sdl.setDateInactive(yesterday);
                        pdStandardDeliveryLine.store(trans, sdl);
                	}
            	}
            }

            // Schemes, days and route stops for this scheme are removed in the same transaction,
            // after the standard lines are closed.
            pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(trans, customerID, deliverySchemeID);
            pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(trans, customerID, deliverySchemeID);
            pdCustomerDeliveryScheme.deleteRouteStops(trans, customerID, deliverySchemeID);
            // The commit comes before the outstanding-item checks, so the deletion stays in place
            // even when the warning below is thrown; the warning informs the user and does not
            // block the delete.
            trans.commit();

            /*---------------------------------------------------------------------------------------------------------------------------
            If there are any Delivery Variations, Straight or Even Returns or Unrelated Loans remaining at this point for the Customer
            we throw a warning to inform the user
            ---------------------------------------------------------------------------------------------------------------------------*/
            boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(trans, customerID);
            boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(trans, customerID);
            boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(trans, customerID);

            if (bdv||bStraight||bUnrelated)
            {
                // The separator literal is repeated for unrelated loans; both must match if it
                // changes.
                String Del = ",  ";
                boolean first = true;
                String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
                if (bdv)
                {
                    msg += getResourceBundle().getString("msgdelivery_variations1");
                    first = false;
                }

                if (bStraight)
                {
                    String strDelim = "";
                    if (!first)
                        strDelim = Del;
                    msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
                    first = false;
                }

                if (bUnrelated)
                {
                    String strDelim = "";
                    if (!first)
                        strDelim = ",  ";
                    msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
                    first = false;
                }

                msg += " " + getResourceBundle().getString("msgfor_this_Customer");
                // The WarningException thrown here is itself caught by the catch block below,
                // which rolls back and rethrows it with "for this Customer" appended a second
                // time.
                throw new WarningException (msg, msg);
            }
        }
        catch (ServerArchipelException ex)
        {
            ExceptionHandlerServer.addToLog(ex.getMessage());
            // Rollback here undoes only work after the commit, since the scheme, day and route
            // stop deletes are already committed; any ServerArchipelException, including one from
            // the outstanding-item checks, reaches the caller as a WarningException with the
            // customer suffix appended.
            trans.rollback();
            throw new WarningException(ex.getMessage(), ex.getMessage() +" "+ getResourceBundle().getString("msgfor_this_Customer"));
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delete Delivery Scheme taking good care of all independent dependent objects
     * @param customerID long
     * @param dayID long
     * @throws ServerArchipelException
     */
    public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.deleteDeliveryScheme(trans, customerID, deliverySchemeID, dayID, deliveryPointID, true);
            trans.commit();
        }
        catch (Exception ex)
        {
            // Every exception is logged and swallowed after rollback, so the caller gets no signal
            // that the delete failed.
            ExceptionHandlerServer.addToLog(ex.getMessage());
            trans.rollback();
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    /*------------------------------------------------------------------
    Method: moveRouteStopProcedure
    Purpose: This method is used to make Absolut control
    the changes in different routes.
    -------------------------------------------------------------------*/
    public void moveRouteStopProcedure(CallbackObject pl,
    		long startDateL,
    		long oldStartDateL,
    		long customerNumber,
    		String deliveryPointCode,
    		int drivingDay,
    		long routeNumber,
    		String depotCode,
    		int stopNumber,
    		String delScheme,
    		int newDrivingDay,
    		long newRouteNumber,
    		int newStopNumber,
    		String newDelScheme)
    	throws ServerArchipelException
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
        java.sql.Date oldStartDate = ABSUtil.fromLongToDate(oldStartDateL);
    	java.sql.Date startDate = ABSUtil.fromLongToDate(startDateL);
        Transaction trans = null;
        String sqlStatement = null;
        ProxyCallbackProgressListener proxyPL = null;
        if(pl != null)
        	proxyPL = new ProxyCallbackProgressListener(pl);
        try
        {
        	if(proxyPL != null)
        		proxyPL.startProcess();
        	// The bar has a single unit, which is incremented once after the route change call
        	// whatever its result.
        	if(proxyPL != null)
        		proxyPL.setNoOfUnitsBar(1);
            trans = TransactionManager.getInstance().getTransaction(getSession());

            //The move stop logging is only done for delivery determination algorithm 1
            int deliveryDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
            // Move-stop log messages are collected only when DELIVERYDETERMINATION is 1; the route
            // change call below runs for every setting.
            if (deliveryDetermination == 1)
            {
            	//search for 'MI' stops (moved Out to and In from the Move Stop date) for startDate
            	ArrayList logMessagesForMIStopsFound = new ArrayList();
                /*The new Move Stop date */
            	ArrayList stopsForLogging1 =  pdStop.getStopsForMoveStopLogging(trans, startDate, customerNumber, deliveryPointCode, 3, false);
            	// Stops found for the new date are paired with the stop they were originally moved
            	// out of, written as "moved-out <---> current".
            	for(int i=0; i< stopsForLogging1.size(); i++)
            	{
            		long mostopid = pdStop.getOriginalMovedOutStop(trans, (Long)stopsForLogging1.get(i));
            		String logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(trans, mostopid)
            						  + "<--->"
            						  + pdStop.getRouteDescAndRCDrivingDateForStop(trans, ((Long)stopsForLogging1.get(i)).longValue());
            		logMessagesForMIStopsFound.add(logMessage);
            	}

            	/*The old Move Stop date*/
            	ArrayList stopsForLogging2 =  pdStop.getStopsForMoveStopLogging(trans, oldStartDate, customerNumber, deliveryPointCode, 2, true);
            	// Stops found for the old date are paired the other way round, as "current <--->
            	// final moved-in stop".
            	for(int i=0; i< stopsForLogging2.size(); i++)
            	{
            		long mostopid = pdStop.getFinalMovedInStop(trans, (Long)stopsForLogging2.get(i));
            		String logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(trans, ((Long)stopsForLogging2.get(i)).longValue())
    						  		  + "<--->"
            						  + pdStop.getRouteDescAndRCDrivingDateForStop(trans, mostopid);
            		logMessagesForMIStopsFound.add(logMessage);
            	}

            	if(proxyPL != null)
            	{
            		proxyPL.setMessage(res.getString("msgOldDelivDate")+ " " + oldStartDate + " / "
            				+ res.getString("lblRoute_Text") + " " + routeNumber + " / "
            				+ res.getString("lblStop_Text") + " " + stopNumber + " / "
            				+ res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " "
            				+ customerNumber + " & " + deliveryPointCode);

            		Iterator it = logMessagesForMIStopsFound.iterator();
            		// The "moved out/in" heading is shown only when at least one pair was found.
            		if(it.hasNext()) {
            			proxyPL.setMessage(res.getString("msgMovedOutIn"));
            		}
            		for(int i = 0; i < logMessagesForMIStopsFound.size(); i++)
            		{
            			proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
            		}
            	}
            }

            Map map = pdRouteStop.callOnlineRouteChange(trans, startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber, delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme);
            // The routine's result is read from key 17 of the returned map and its message from
            // key 16; a result of 1 means the move succeeded, and any other value shows the
            // routine's message instead.
            int result = ((Integer)map.get(17)).intValue();
            if(result == 1) {
            	if(proxyPL != null) {
	            	proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
	            	// An empty RouteStop is added only so the progress listener counts one
	            	// processed object; its fields carry no data.
	            	RouteStop rs = new RouteStop();
	            	proxyPL.addProcessedObject(rs);
            	}
            } else {
            	if(proxyPL != null) {
            		proxyPL.setMessage((String)map.get(16));
            	}
            }

            if(proxyPL != null)
            	proxyPL.incrementBar();
        }
        catch (SQLException e)
        {
            // Only SQLException is handled here; ServerArchipelException and runtime exceptions
            // pass through the finally block and propagate to the caller.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // endProcess is guarded separately so a failure there is handled and still lets the
            // transaction be released.
            try
            {
            	if(proxyPL != null)
            		proxyPL.endProcess(this.getSession());
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
