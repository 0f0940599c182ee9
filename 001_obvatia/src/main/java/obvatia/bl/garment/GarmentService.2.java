package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSConstraint;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.RemoteDataContainer;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Garment service that manages wearers, lockers, work orders and their reservations.
 */
@Service
public class GarmentService extends GenericService {

    private IPDCostCenter pdCostCenter;
    private IPDLocker pdLocker;
    private IPDWearer pdWearer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearerInventory pdWearerInventory;
    private IPDWorkOrder pdWorkOrder;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDCustomer pdCustomer;
    private IPDUniqueItem pdUniqueItem;
    private IPDDepartment pdDepartment;
    private IPDDistributionPoint pdDistributionPoint;


    public void updateWearerAndLockerOnTrans(Transaction trans,
                                                    PersistentObject obj,
                                                    boolean bCommitTrans,
                                                    boolean bUpdateWearerInventory,
                                                    boolean cancelWorkOrders,
                                                    boolean releaseLockers,
                                                    boolean isComingFromPDA) throws ServerArchipelException {
        try {
            Wearer wearer = (Wearer) obj;
            ArrayList empl = wearer.getWearerEmployments();
            ArrayList emplToAdd = null;
            Iterator it = null;
            WearerEmployment we = null, prevWe = null;
            Locker prevLocker = null, currLocker = null, prevExternalLocker = null, currExternalLocker = null;
            //per locker: number of connections released (+) or taken (-) during this call
            Map<Long, Integer> lockerAvailability = new HashMap<Long, Integer>();
            // The null key starts at 0 so that a locker with no ID yet still finds an entry in the
            // map.
            lockerAvailability.put(null, 0);
            if (empl != null && empl.size() > 0) {
                it = empl.iterator();
                while (it.hasNext()) {
                    we = (WearerEmployment) it.next();

                    //if the inactive date is set, release the locker used by this employment (the external locker for main customer type 3)
                    if (wearer.isChangeDateInactive()) {
                        // "Emptied" means the inactive date was set back to the max date, which
                        // marks the wearer as active again.
                        boolean dateInactiveEmptied = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
                        ArrayList<WearerInventory> inventories;
                        //load the wearer inventories of the employment if missing, and set their issued quit quantity
                        if (we.getWearerInventories() == null) {
                            inventories = pdWearerInventory.loadAll(we.getID());
                            if (inventories != null && !inventories.isEmpty()) {
                                we.setWearerInventories(inventories);
                            }
                        }
                        if (we.getWearerInventories() != null) {
                            for (Iterator it2 = we.getWearerInventories().iterator(); it2.hasNext(); ) {
                                WearerInventory wi = (WearerInventory) it2.next();
                                //if the inactive date is different from max date, do not reset the inventory
                                // but set the issuedQuit = circInv + FOC
                                if (dateInactiveEmptied) {
                                    wi.setIssuedQuit(0L);
                                } else {
                                    // The issued quit quantity is the circulation inventory plus
                                    // the free-of-charge quantity.
                                    wi.setIssuedQuit(wi.getCircInventory() + wi.getFreeOfChargerQty());
                                }
                            }
                        }
                        // Lockers are released only for a real inactive date, not when the date is
                        // cleared. Main customer type 3 uses the external locker and the others
                        // use the regular locker.
                        if (!dateInactiveEmptied && releaseLockers) {
                            if (wearer.getCustomer().getMainCustomerType() == 3) {
                                if (we.getExternalLocker() != null) {
                                    updateLockerToAvailable(trans, we.getExternalLocker(), lockerAvailability);
                                    we.setExternalLocker(null);
                                }
                            } else {
                                if (we.getLocker() != null) {
                                    updateLockerToAvailable(trans, we.getLocker(), lockerAvailability);
                                    // The locker's delivery point is copied before the locker is
                                    // cleared, so the employment keeps a delivery point. The
                                    // distribution point's delivery point is the fallback.
                                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                                    if (we.getDeliveryPoint() == null) {
                                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                                    }
                                    we.setLocker(null);
                                }
                            }
                        }
                    }// end if changeDateInactive

                    //if it is an existing employment
                    //- load its previous locker(s)
                    //- release a previous locker that was replaced or removed
                    //- mark the current existing lockers as used
                    //- for a new locker, set its delivery point if missing (bank delivery point or the distribution point's one) and insert it
                    currLocker = we.getLocker();
                    currExternalLocker = we.getExternalLocker();
                    // An ID of 0 or less means the employment is not stored yet, so it has no
                    // previous lockers to compare against.
                    if (we.getID() > 0) {
                        prevWe = new WearerEmployment(we.getID());
                        pdWearerEmployment.loadJustInfo(trans, prevWe);
                        prevLocker = prevWe.getLocker();
                        prevExternalLocker = prevWe.getExternalLocker();
                        if (prevLocker != null) {
                            // A previous locker is released only when it was removed or replaced
                            // by a different one. Keeping the same locker falls through to
                            // updateLockerToUsed below.
                            if (currLocker == null || currLocker.getID() != prevLocker.getID()) {
                                updateLockerToAvailable(trans, prevLocker, lockerAvailability);
                            }
                        }
                        if (wearer.getCustomer().getMainCustomerType() == 3) {
                            if (prevExternalLocker != null) {
                                if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID()) {
                                    updateLockerToAvailable(trans, prevExternalLocker, lockerAvailability);
                                    if (currExternalLocker != null) {
                                        updateLockerToUsed(trans, currExternalLocker, lockerAvailability);
                                    }
                                }
                            } else if (currExternalLocker != null && currExternalLocker.getID() > 0) {
                                updateLockerToUsed(trans, currExternalLocker, lockerAvailability);
                            }
                        }
                    } else {
                        //if it is a new employment, add it into the list of employments to add to datacontainer
                        if (emplToAdd == null) {
                            emplToAdd = new ArrayList();
                        }
                        emplToAdd.add(we);
                    }

                    if (currLocker != null) {
                        if (currLocker.getID() > 0) {
                            updateLockerToUsed(trans, currLocker, lockerAvailability);
                        } else {
                            //check if it has a Delivery point and insert it
                            if (currLocker.getDeliveryPoint() == null) {
                                // For a new locker, the bank's delivery point for this customer is
                                // tried first. An ID of 0 or less means there is none, so the
                                // distribution point's delivery point is used instead.
                                long id = pdLocker.getBankDeliveryPoint(trans, currLocker.getBank(), wearer.getCustomer().getID());
                                if (id > 0) {
                                    currLocker.setDeliveryPoint(new DeliveryPoint(id));
                                } else {
                                    DistributionPoint dp = (DistributionPoint) genericLoad(trans, we.getDistributionPoint().getID(), DistributionPoint.class);
                                    currLocker.setDeliveryPoint(dp.getDeliveryPoint());
                                }
                            }
                            insertLockerToUsed(currLocker, lockerAvailability);
                        }
                        we.setLocker(currLocker);
                    }
                }//end for employments
            }//end if employments


            if (wearer.isChangeDateInactive()) {
                if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
                    //if date inactive emptied, reset the flag info
                    wearer.setFlag(null);
                    wearer.setFlagStartDate(null);
                } else {
                    // Auto flag 8 is looked up for the current plant. -1 is used when the session,
                    // business unit or plant is missing.
                    Flag flag = AppServer.getInstance().getAutoFlag(trans, 8,
                            (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
                                    getSession().getCurrentBusinessUnit().getPlant().getID() : -1L));
                    wearer.setFlag(flag);
                    wearer.setFlagStartDate(wearer.getDateInactive());
                }
            }

            // The customer's garment budget setting is refreshed from storage before the wearer is
            // stored.
            wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(trans, wearer.getCustomer().getID()));
            pdWearer.store(trans, wearer);

            if (cancelWorkOrders) {
                ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(trans, wearer.getID());
                WorkOrder line;
                Iterator itWOL = wolist.iterator();
                while (itWOL.hasNext()) {
                    line = (WorkOrder) itWOL.next();
                    // The last argument is true only for work orders with deliverFrom 1.
                    updateWorkOrderStatusToCancel(trans, line.getID(), line.getDeliverFrom() == 1L);
                }
            }
            if (wearer.isRemoveResValueFromUI()) {
                pdUniqueItem.updateUIResValInfoForWearer(trans, wearer.getID());
            }
            // Only new employments are added to the container here. All the wearer's rows are
            // replaced again after the commit below.
            updateWearersDataContainer(emplToAdd);
            if (bUpdateWearerInventory) {
                //set the end date of the wearer inventories to the wearer's inactive date
                pdWearerInventory.updateWearerInventoriesEndDate(trans, wearer.getID(), wearer.getDateInactive());
                if (!isComingFromPDA) {
                    if (wearer != null) {
                        if (wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
                            //attach or remove the unique item flags for the reactivated wearer
                            pdWearerInventory.attachOrRemoveFlagUniqueItem(trans, null, true, null, wearer);
                        }
                    }
                }
            }
            // The commit is left to the caller when bCommitTrans is false. The rollback in the
            // catch block follows the same flag.
            if (bCommitTrans) {
                trans.commit();
            }
            RemoteDataContainer wearearsDataContainer = (RemoteDataContainer) AppServer.retrieveRemoteDataContainer("wearearsDataContainer");
            if (wearearsDataContainer != null) {
                // Column 34 of a container row holds the wearer ID. Every row for this wearer is
                // removed, and then each employment is added back so the cache matches what was
                // stored.
                wearearsDataContainer.removeRows(new ABSConstraint() {
                    public boolean isOk(Object row) {
                        ArrayList al = (ArrayList) row;
                        return ((Long) al.get(34)).longValue() == wearer.getID();
                    }
                });

                if (empl != null && empl.size() > 0) {
                    Iterator<PersistentObject> it2 = empl.iterator();
                    while (it2.hasNext()) {
                        AppServer.addObjectInRemoteDataContainer("wearearsDataContainer", it2.next());
                    }
                }
            }
        } catch (Exception ex) {
            // When the caller owns the transaction it does not roll it back here, and the error is
            // passed on through ExceptionHandlerServer.
            if (bCommitTrans && trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Marks a locker as available (status 1) and clears its connected employment, but only when
     * the employment being released is the last one still connected. Lockers can be shared by
     * several employments.
     */
    private void updateLockerToAvailable(Transaction trans, Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        Integer la = lockerAvailability.get(locker.getID());
        //check if this is last employment connected to the locker, only then nullifies the locker
        if (pdLocker.getNoOfConnectedEmployments(trans, locker.getID()) - (la == null ? 0 : la.intValue()) <= 1) {
            pdLocker.loadInfo(trans, locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
        // Record one more connection freed on this locker, so a later release of the same locker
        // in this call counts it.
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) + 1);
    }

    /**
     * Marks an existing locker as used (status 2) and counts one more connection taken, so a later
     * release in the same call does not free a locker that is still in use.
     */
    private void updateLockerToUsed(Transaction trans, Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        pdLocker.loadInfo(trans, locker);
        locker.setLockerStatus((short) 2);
        pdLocker.store(locker);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) - 1);
    }

    /**
     * Creates a new locker as used (status 2). The map is updated only after create returns, so
     * the entry is keyed by the new ID.
     */
    private void insertLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        locker.setLockerStatus((short) 2);
        long id = pdLocker.create(locker);
        locker.setID(id);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) - 1);
    }


    public void updateWearersDataContainer(ArrayList empl) throws ServerArchipelException {
        if (AppServer.retrieveRemoteDataContainer("wearearsDataContainer") != null &&
                empl != null && empl.size() > 0) {
            Iterator<WearerEmployment> it = empl.iterator();
            WearerEmployment we = null;
            while (it.hasNext()) {
                we = it.next();
                AppServer.addObjectInRemoteDataContainer("wearearsDataContainer", we);
            }
        }
    }


    /**
     * For each work order, this removes the stock reservations and makes them again for the
     * quantity still to fill. Work orders whose pick list is already printed are skipped unless
     * they were flagged for recalculation.
     */
    public void recalculateReservations(Transaction trans, CallbackObject pl, ArrayList workOrders, boolean directIssue,
                                        String dialogCode) throws ServerArchipelException {
        //removes the reservations of each work order and makes them again for the quantity still to fill
        ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
        proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR") + "\n");
        proxyPL.startProcess();
        Iterator it = null, itWOL = null;
        WorkOrder wo = null;
        WorkOrderLine wol = null;
        ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
        proxyPL.setNoOfUnitsBar(workOrders.size());
        try {
            it = workOrders.iterator();
            while (it.hasNext()) {
                wo = (WorkOrder) it.next();
                // The flag is read before load, which can overwrite it with the stored value.
                boolean couldRecalculateReservations = wo.isRecalculateReservations();
                pdWorkOrder.load(trans, wo);
                if (wo.isPickListPrinted() && !couldRecalculateReservations) {
                    proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
                    continue;
                }

                proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO") + " " + wo.getWorkOrderNumber() + " " +
                        resWO.getString("msgCustomerLC") + " " + ((wo.getCustomer() != null) ? wo.getCustomer().getNumber() + "" : " ") + " " +
                        resWO.getString("msgWearerLC") + " " + ((wo.getWearerEmployment() != null) ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ") + " " +
                        resWO.getString("msgEmploymentLC") + " " + ((wo.getWearerEmployment() != null) ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
                decreaseStockReservationPerGradeForWorkOrder(trans, wo.getID());
                pdWorkOrder.updateColumn(trans, "WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(), new Timestamp(System.currentTimeMillis()), Types.TIMESTAMP);
                updateWorkOrderInDataContainer(wo);

                if (wo.getAllWorkOrderLines() != null) {

                    // Reservations are made again only for deliverFrom 2. For other work orders,
                    // the old reservations are only removed.
                    if (wo.getDeliverFrom() == 2L) {
                        itWOL = wo.getAllWorkOrderLines().iterator();
                        proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
                        while (itWOL.hasNext()) {
                            proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR") + " " + wo.getWorkOrderNumber() + " " +
                                    resWO.getString("msgCustomerLC") + " " + ((wo.getCustomer() != null) ? wo.getCustomer().getNumber() + "" : " ") + " " +
                                    resWO.getString("msgWearerLC") + " " + ((wo.getWearerEmployment() != null) ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ") + " " +
                                    resWO.getString("msgEmploymentLC") + " " + ((wo.getWearerEmployment() != null) ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));

                            wol = (WorkOrderLine) itWOL.next();

                            // quantityOrdered is reduced to the quantity still open before the
                            // reservation is made. For example, 10 ordered and 4 filled reserves
                            // 6. This changes the line object in memory.
                            wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
                            reserve.makeWorkOrderLineReservation(trans, wol, wo);
                            proxyPL.incrementSubUnitsBar();
                        }
                        ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(trans, wo.getID());
                        if (emblems != null && emblems.size() > 0) {
                            Iterator it2 = emblems.iterator();
                            WorkOrderLineEmblem embl = null;
                            while (it2.hasNext()) {
                                embl = (WorkOrderLineEmblem) it2.next();
                                reserve.makeWorkOrderLineEmblemReservation(trans, embl);
                            }
                        }
                    }
                }
                proxyPL.incrementBar();
            }
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            if (proxyPL != null) {
                proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The progress process is ended only when a transaction was given.
            if (trans != null) {
                proxyPL.endProcess(getSession());
            }
        }

    }


    public void updateWearer(Wearer wearer, boolean quit, Transaction trans, boolean bCommit, long webUserID) throws ServerArchipelException {
        Wearer prevWearer = new Wearer(wearer.getID());
        try {
            pdWearer.loadInfo(trans, prevWearer);
            boolean dateInactiveChanged = ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0;
            boolean dateInactiveEmpty = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
            // The wearer is flagged when quitting, or when the inactive date changes to a real
            // date. A cleared date resets the flag further down instead.
            if (quit || (dateInactiveChanged && !dateInactiveEmpty)) {
                Flag flag = AppServer.getInstance().getAutoFlag(trans, 8,
                        (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
                                getSession().getCurrentBusinessUnit().getPlant().getID() : -1L));
                if (flag != null) {
                    wearer.setFlag(flag);
                    wearer.setFlagStartDate(wearer.getDateInactive());
                }
            }

            if (quit) {
                try {
                    long lockerID = pdLocker.getLockerToReleaseForWearer(trans, wearer.getID());
                    if (lockerID > 0) {
                        Locker locker = new Locker(lockerID);
                        pdLocker.load(trans, locker);
                        DeliveryPoint dp = locker.getDeliveryPoint();
                        pdLocker.releaseLockerOnWearerEmployment(trans, wearer.getID(), dp.getID());
                        locker.setLockerStatus((short) 1);
                        locker.setConnectedWearerEmp(null);
                        pdLocker.store(trans, locker);
                    }
                } catch (RuntimeException rex) {
                    throw rex;
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLog(ex.getMessage());
                }
            } //end if quit


            if (dateInactiveChanged && dateInactiveEmpty) {
                //if date inactive emptied, reset the flag info
                wearer.setFlag(null);
                wearer.setFlagStartDate(null);
            }
            pdWearer.checkGarmentBudgetTransaction(trans, wearer, webUserID);
            pdWearer.storeInfo(trans, wearer);
            // When the inactive date changes, garment dispenser transactions are created for each
            // dispenser employment. The distribution point, department and cost center are loaded
            // first if missing, because the transactions need them.
            if (ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
                wearer.setChangeWearerGD(true);
                pdWearerEmployment.setWearer(wearer);
                for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext(); ) {
                    WearerEmployment we = (WearerEmployment) it.next();
                    if (we.getGarmentDispenser() != null) {
                        if (we.getDistributionPoint().getDepartment() == null)
                            pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
                        if (we.getDistributionPoint().getDepartment().getCostCenter() == null)
                            pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
                        pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
                        pdWearerEmployment.createGDTransactionsForChangeWearer(trans, we);
                    }
                }
            }
            pdWearerInventory.updateWearerInventoriesEndDate(trans, wearer.getID(), wearer.getDateInactive());
            if (bCommit) {
                trans.commit();
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }


    public void approveWorkOrders(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList<WorkOrder> workOrders,
                                  long deliverFrom, int startRent, long lstartRentDate, ReasonCode reasonCode,
                                  boolean salesPriceDefined, double discount, boolean generatePO,
                                  boolean skipReasonCode) throws ServerArchipelException {

        Date startRentDate = ABSUtil.fromLongToDate(lstartRentDate);

        Status status = null;
        ReserveProductSizeGradeOnStock reserve = null;
        try {
            // deliverFrom 8 approves with status 30 and makes no reservations, so reserve stays
            // null. All other values use status 10 and reserve stock.
            if (deliverFrom == 8L) {
                status = new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
                status.setCode("30");
            } else {
                status = new Status(AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
                status.setCode("10");
                reserve = new ReserveProductSizeGradeOnStock(getSession());
            }
            int useAutomProcIntPO = 0;
            // If the setting cannot be read, it is logged and the value stays 0.
            try {
                useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "AUTOMPROCINTPO");
            }
            boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
            int numberOfWOsApproved = 0;
            IPricesPDHelper pdPrices = new PricesPDHelper();
            for (WorkOrder wo : workOrders) {
                boolean woApproved = approveOneWorkOrder(trans, proxyPL, wo,
                        deliverFrom,
                        startRent,
                        reasonCode,
                        salesPriceDefined,
                        discount,
                        generatePO,
                        skipReasonCode,
                        startRentDate,
                        status,
                        reserve,
                        useAutomProcIntPO,
                        pdPrices,
                        hasExtendedCustomerService
                );
                // Each work order is committed or rolled back on its own, so one that fails does
                // not undo the approvals before it.
                if (woApproved) {
                    proxyPL.setMessage(getResourceBundle().getString("msgWOApproved") +
                            " " + wo.getWorkOrderNumber());
                    numberOfWOsApproved++;
                    trans.commit();
                } else {
                    trans.rollback();
                }
            }
            proxyPL.setMessage("<" + numberOfWOsApproved + "> " +
                    getResourceBundle().getString("msgNoOfWOsApproved"));
        } catch (ProcessCancelledException pce) {
            if (trans != null) {
                trans.rollback();
            }
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " +ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        }
    }


}
