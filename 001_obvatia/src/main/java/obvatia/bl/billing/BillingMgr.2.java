package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

    private transient IPDSpecialCharge pdSpecialCharge;
    private transient IPDInvoiceLineType pdInvoiceLineType;

    private transient IPDProductFinishingMethod pdProductFinishingMethod;
    /** Route Controls */
    private transient IPDRouteControl pdRouteControl;
    private transient IPDTurnoverGroup pdTurnoverGroup;
    private transient IPDPlantTurnoverGroup pdPlantTurnoverGroup;
    private transient IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
    private transient IPDPlantInvoiceLineType pdPlantInvoiceLineType;

    /** Invoices */
    private transient IPDInvoiceHeader pdInvoiceHeader;

    private transient IPDStop pdStop;
    private transient IPDPlant pdPlant;
    private transient IPDCurrency pdCurrency;

    /**
     * @param collectionType
     * 1: product group, 2: product group and finishing method, 3: finishing method,
     * 4: weighing category, 5: invoice line types of a special charge,
     * 6: non fixed amount special charges of an invoice line type
     * @param parentIDs
     * the parent id; for collection type 2: [ProductGroupID, FinishingMethodID]
     * @return the related objects, or null for an unknown collection type or on error
     */
    public ArrayList loadSpecialCharges(int collectionType, ArrayList parentIDs) throws ServerArchipelException {
        String loadSqlStatement = "";
        switch (collectionType) {
            case 1:
                loadSqlStatement = "select PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        " from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ?";
                break;
            case 2:
                // Type 2 must stay in the switch so the default branch does not return null for
                // it; its statement is never used.
                loadSqlStatement = null;
                break;
            case 3:
                loadSqlStatement = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        "from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";
                break;
            case 4:
                loadSqlStatement = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        " from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
                break;
            case 5:
                loadSqlStatement = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP " +
                        "from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
                break;
            // Only special charges whose FIXEDAMOUNT flag is 'N' are returned for type 6.
            case 6:
                loadSqlStatement = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, " +
                        "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP " +
                        "from INVOICELINETYPECHARGE, SPECIALCHARGE " +
                        "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " +
                        "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
                        "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
                break;
            default:
                return null;
        }

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Collection type 2 uses no SQL text and needs two parent ids, the product group id at
            // index 0 and the finishing method id at index 1; every other type reads only index 0,
            // and an empty list throws there and the method returns null.
            if (collectionType == 2) {
                return pdProductFinishingMethod.loadRelatedSpecialCharges(trans,
                        ((Long) parentIDs.get(0)).longValue(), ((Long) parentIDs.get(1)).longValue(), 1);

            } else if (collectionType == 5) {
                return pdInvoiceLineType.loadRelatedChildren(trans, loadSqlStatement, (Long) parentIDs.get(0),
                        "obvatia.bl.billing.InvoiceLineType");
                
            } else {
                return pdSpecialCharge.loadRelatedChildren(trans, loadSqlStatement, (Long) parentIDs.get(0),
                        "obvatia.bl.billing.SpecialCharge");
            }
        } catch (Exception ex) {
            //Try to trace at least the original error
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }

        }
        return null;
    }

    public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdSpecialCharge.getAllPGFMSpecialCharges(trans, productGroupID, finMethodID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    //************************** START InvoiceLineTypes **********************************
    
    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChild(trans, sc);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId,
            long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(trans, sc, plantId,
                    ABSUtil.fromLongToDate(customerBudgetDefStartDate), ABSUtil.fromLongToDate(customerBudgetDefEndDate), customerID);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLineType.getAllInvoiceLineTypeChild(trans, sc, contractPurchaseOrderID);

        } catch (Exception ex) {
            // Unlike the other lookups, this overload drops the exception without logging it and
            // returns null.
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
    
    //************************** END InvoiceLineTypes **********************************

    //************************** START Route Controls **********************************

    public ArrayList getAllAvailableRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteControl.getAvailableRouteControl(trans, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getRouteControls(ArrayList idList) throws ServerArchipelException {
        // A null or empty id list gives null rather than an empty list.
        if(idList == null || idList.size() < 1)
            return null;
        else {
            ArrayList objList = new ArrayList(idList.size());
            Iterator itList = idList.iterator();
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                // Every id must be a Long, otherwise the cast fails; there is no catch, so a
                // failed load ends the whole call and the route controls already loaded are
                // discarded.
                while (itList.hasNext()) {
                    long id = ((Long) itList.next()).longValue();
                    RouteControl obj = new RouteControl(id);
                    pdRouteControl.load(trans, obj);
                    boolean hasOnlyPickStops = pdStop.routeControlHasOnlyPickUpStops(trans, id);
                    obj.setHasOnlyPickStops(hasOnlyPickStops);
                    objList.add(obj);
                }
            } finally {
                // The release runs without a null check, so a failure to obtain the transaction
                // also passes a null transaction to the release.
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            return objList;
        }
    }

    public long addRouteControl(RouteControl obj) throws ServerArchipelException {
        long id = pdRouteControl.create(obj);
        return id;
    }

    /**
     * Adds a collection of route controls using one transaction, committing after each
     * route control, and sets the created ids on the given objects.
     */
    public ArrayList addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException {
        // A null list is returned as null without opening a transaction; an empty list opens one,
        // commits nothing and is returned unchanged.
        if(objList == null)
            return null;

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator<RouteControl> itList = objList.iterator();
            while (itList.hasNext()) {
                RouteControl obj = (RouteControl) itList.next();
                int originalPackingStatus = obj.getPackingstatus();
                long id = pdRouteControl.create(trans, obj);
                obj.setID(id);

                // The create call can change the packing status of the object; when a status of 1
                // was changed by it, the resulting status is written back to PACKINGSTATUS in a
                // separate update within the same transaction, before the commit.
                if(originalPackingStatus == 1 &&
                        obj.getPackingstatus() != originalPackingStatus) {
                    // The timestamp, the systemuser_id and the packingfinished fields have
                    // been set in the database so we need to update the packingstatus in
                    // a second time
                    pdRouteControl.updateColumn(trans, "ROUTECONTROL",
                        "PACKINGSTATUS", id, Integer.valueOf(obj.getPackingstatus()),
                        2);
                }
                // Committing inside the loop makes every route control persist on its own, so a
                // failure on a later entry leaves the earlier ones stored and leaves their ids set
                // on the objects; there is no catch here, so the exception reaches the caller
                // after the transaction is released.
                trans.commit();
            }
        } finally {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
        return objList;
    }

    public void updateRouteControl(RouteControl obj) throws ServerArchipelException {
        pdRouteControl.store(obj);
    }

    public void updateRouteControlNoTimeStampCheck(RouteControl obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.storeInfo(trans, obj);
            trans.commit();
        } catch (Exception ex) {
            // The exception is handled before the rollback, so the rollback only runs if handling
            // the exception does not throw.
            ExceptionHandlerServer.handle(ex);
            if(trans != null) {
                trans.rollback();
            }
        } finally {
            if(trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public void deleteRouteControl(long id) throws ServerArchipelException {
        pdRouteControl.remove(id);
    }

    public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList routeControls, ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, String plantCode, String pdaCode) throws ServerArchipelException {
        return uploadRouteControlsFromPocketPC(pl, employee, routeControls, safety, directory, configVersion, garmentFlagsPerCust,
            garmToReplacePerCust, invTransPerCust, invTransContractPerCust, null, plantCode, pdaCode);
    }

    public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList routeControls,
        ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust,
        ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log,
        String plantCode, String pdaCode) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return billingService.uploadRouteControlsFromPocketPC(trans, pl, employee, routeControls, safety, directory,
                    configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust,
                    log, plantCode, pdaCode);
        } finally {
            if(trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(billingService.getDefaultStartDateForInvoiceLineAdjust(trans, invoiceLineID));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // -999 is returned as the marker for a failed lookup instead of a date value.
            return -999L;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return billingService.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * this is a read only method - for each given route control the route control
     * of its route and driving date is read
     * @param routeControls - route controls giving the routes and driving dates
     * @return array of the found route controls, or null if none are given or on error
     * @throws ServerArchipelException
     * */
    public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls)
            throws ServerArchipelException {
        // A null wrapper, a null list or an empty list all yield null rather than an empty array.
        if (routeControls == null || routeControls.getRouteControls() == null
                || routeControls.getRouteControls().size() == 0) {
            return null;
        } else {
            Transaction trans = null;
            try {
                trans = TransactionManager.getInstance().getTransaction(getSession());

                RouteControlsArray newData = new RouteControlsArray();
                newData.setRouteControls(new ArrayList(routeControls.getRouteControls().size()));

                RouteControl rc = null;
                Iterator it = routeControls.getRouteControls().iterator();
                // The result keeps the order of the input and holds one entry per input route
                // control, including whatever the lookup returns for a route and date with no
                // route control.
                while (it.hasNext()) {
                    rc = (RouteControl) it.next();
                    newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(trans,
                            rc.getRoute().getID(), rc.getDrivingDate()));
                }
                return newData;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                if (trans != null) {
                    TransactionManager.getInstance().releaseTransaction(trans);
                }
            }
            return null;
        }
    }

    //this method returns ONLY ONE Route Control
    public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate,
            boolean excludeCompletedRouteControl) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            RouteControl routecontrol = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID,
                    deliveryDate, excludeCompletedRouteControl);
            if (routecontrol != null) {
                //always look at DB for the totals as they are main truth
                routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(),
                        routecontrol);
            }
            return routecontrol;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate)
            throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The route control id is looked up by route and driving date; the plant and its
            // country's default currency are loaded before the totals are filled, because the
            // totals calculation uses them.
            long rcID = HelperService.getIDByCode(trans, "ROUTECONTROL",
                    "ROUTECONTROL_ID", "ROUTE_ID", Long.valueOf(routeID),
                    "DRIVINGDATE", deliveryDate);
            RouteControl routecontrol = new RouteControl(rcID);
            pdRouteControl.load(trans, routecontrol);
            //get also the plant and the currency for calculating the total amounts
            pdPlant.load(trans, routecontrol.getPlant());
            pdCurrency.load(trans, routecontrol.getPlant().getCountry().getDefaultCurrency());
            //always look at DB for the totals as they are main truth
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(),
                    routecontrol);
            return routecontrol;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getRouteControlsForDriverDeparture(long employeeNumber, boolean onlyExported)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteControl.getCollectionForDriverDeparture(trans, employeeNumber, onlyExported);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    //************************** END Route Controls **********************************

    //*************************** Turnover Group **************************

    public ArrayList getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getCollection(trans, sc, false, false);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getTurnoverGroupsNotLinkedToVATCodes() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getTurnoverGroupsNotLinkedToVATCodes(trans);
        } finally {
            // The release runs without a null check, and there is no catch, so any error reaches
            // the caller after the release.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getTurnoverGroupsNotAllocatable() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTurnoverGroup.getTurnoverGroupsNotAllocatable(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ArrayList getTurnoverGroupsForPlant (long plantID) throws ServerArchipelException 
    {
    	// The plant condition selects the plant turnover group links of the given plant; only
    	// their turnover groups are returned, in the order of the links, and no transaction is
    	// opened here.
    	SelectionCriteria sc = new SelectionCriteria();
    	sc.addCondition("plant", 1, Long.valueOf(plantID), 9);
    	ArrayList aux = pdPlantTurnoverGroup.getCollection(sc);
    	ArrayList res = new ArrayList();
    	Iterator it = aux.iterator();
    	while (it.hasNext()) 
    	{
    		PlantTurnoverGroup tg = (PlantTurnoverGroup) it.next();
    		res.add(tg.getTurnoverGroup());
    	}
    	return res;
    }

    //************************** Start PlantTurnoverGroup **************************

    public ArrayList getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantTurnoverGroup.getCollection(sc);
    }

    public PersistentObject getPlantTurnoverGroup(long plantID, long turnoverGroupID) throws ServerArchipelException {
        PlantTurnoverGroup obj = new PlantTurnoverGroup();
        obj.setPlant(new Plant(plantID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdPlantTurnoverGroup.load(obj);
        return obj;
    }

    public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        return pdPlantTurnoverGroup.create(obj);
    }

    public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
        pdPlantTurnoverGroup.store(obj);
    }

    public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID, boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
        pdPlantTurnoverGroup.remove(plantID, turnoverGroupID, bDeleteEmpTurnOverGroup);
    }

    //************************** End PlantTurnoverGroup **************************



    //************************** Start EmployeeTurnoverGroup **************************

    public ArrayList getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        return pdEmployeeTurnoverGroup.getCollection(sc);
    }

    public PersistentObject getEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
        EmployeeTurnoverGroup obj = new EmployeeTurnoverGroup();
        obj.setEmployee(new Employee(empID));
        obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
        pdEmployeeTurnoverGroup.load(obj);
        return obj;
    }

    public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
        return pdEmployeeTurnoverGroup.create(obj);
    }

    public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
        pdEmployeeTurnoverGroup.store(obj);
    }

    public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
        pdEmployeeTurnoverGroup.remove(empID, turnoverGroupID);
    }

    //************************** End EmployeeTurnoverGroup **************************

    //************************** Start PlantInvoiceLineType **************************

    public ArrayList getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantInvoiceLineType.getCollection(sc);
    }

    public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
        PlantInvoiceLineType obj = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The object only carries the plant and invoice line type ids until loadInfo fills it;
            // if loading throws, the exception reaches the caller and the object is not returned.
            obj = new PlantInvoiceLineType();
            obj.setPlant(new Plant(plantID));
            obj.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));

            pdPlantInvoiceLineType.loadInfo(trans, obj, true);
        } finally {
            // The release runs even when obtaining the transaction failed and the transaction is
            // still null.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return obj;
    }

    

}
