package obvatia.dal.scan;
import obvatia.bl.customer.ContractService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.webservice.IPDWebServiceTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

//Persistence Delegate für Unique Items.
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private ContractService contractService;
    private ScanService scanService;

    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDStatus pdStatus;
    private IPDStay pdStay;
    private IPDCustomer pdCustomer;
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDModification pdModification;
    private IPDFlag pdFlag;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDWearerInventory pdWearerInventory;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDRaggedItem pdRaggedItem;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDLabelLayout pdLabelLayout;
    private IPDScan pdScan;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearer pdWearer;
    private IPDIssueHistory pdIssueHistory;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDWearerEmploymentLink pdWearerEmploymentLink;
    private IPDSeason pdSeason;
    private IPDWebServiceTransaction pdWebServiceTransaction;
    private IPDProductORPack pdProductORPack;
    private IPDStockRoomLocation pdStockRoomLocation;
    private IPDRepairType pdRepairType;
    private IPDWEBUser pdWebUser;
    private IPDUniqueORPack pdUniqueORPack;

    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    public static final int FLAG_TYPE_GARMENT = 1;
    public static final int FLAG_TYPE_WEARER = 2;
    public static final int FLAG_TYPE_ALL = 3;

    public PDUniqueItem() {
        // Row locking differs by database: Oracle uses FOR UPDATE, other servers use table hints
        // to hold the row lock until the transaction ends.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from UNIQUEITEM where uniqueitem_id = ? for update";
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from UNIQUEITEM with (holdlock,rowlock) where uniqueitem_id = ? ";
        }

        // The placeholder order in CREATE and STORE must match the parameter binding order in the
        // base class; LOAD also reads LASTDELIVERYNOTENUMBER, which neither insert nor update
        // writes.
        CREATE = "insert into UNIQUEITEM (uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate "
                + "\t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal "
                + "\t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id "
                + "\t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id "
                + "\t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id "
                + "\t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks "
                + "\t, lastweareremployment_link_id,currentuniquebundle_id, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID"
                + " , batchnumber, EXPIRATIONDATE, REPLACEMENTWORKORDER_ID ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "\t, ?, ?, ?, ?, ?)";
        STORE = "update UNIQUEITEM set primaryid = ?, idcodesequencenumber = ?, statuschangedate = ?, staychangedate = ?,  "
                + "\tlastinscandate = ?, lastoutscandate = ?, lastscandate = ?, iteminfoupdatedate = ?, poolitem = ?, washestotal = ?,  "
                + "\trepairstotal = ?, rewashtotal = ?, customerowned = ?, businessunit_id = ?, status_id = ?, prevstatus_id = ?,  "
                + "\tprevstay_id = ?, stay_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, relatedcustomer_id = ?,  "
                + "\tdistributionpoint_id = ?, lastdistributionpoint_link_id = ?, planneddeliverydate = ?, deliveryfromstock = ?, startrentfrom = ?, unrelatedloan_id = ?,  "
                + "\tsystemuser_id = ?, timestamp = ?, residualvalue = ?, replacementprice = ?, residualvalueamount = ?, activestocklocation_id = ?,  "
                + "\tleaseweeks = ?, lastweareremployment_link_id = ?, currentuniquebundle_id = ?, "
                + " SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, batchnumber = ? "
                + " , EXPIRATIONDATE = ?, REPLACEMENTWORKORDER_ID = ? "
                + "  where uniqueitem_id = ?";
        LOAD = "select uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate "
                + "\t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal "
                + "\t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id "
                + "\t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id "
                + "\t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id "
                + "\t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks "
                + "\t, lastweareremployment_link_id, currentuniquebundle_id "
                + " , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, batchnumber"
                + ", EXPIRATIONDATE, LASTDELIVERYNOTENUMBER "
                + " , REPLACEMENTWORKORDER_ID from UNIQUEITEM where uniqueitem_id = ? ";

        REMOVE = "delete from UNIQUEITEM where uniqueitem_id = ?";

    }

    private static final String CREATELINK = "insert into UNIQUEITEM_LINK(" + "         UNIQUEITEM_LINK_ID," + "         UNIQUEITEM_ID,"
            + "         RAGGEDITEM_ID," + "         SYSTEMUSER_ID," + "         TIMESTAMP)" + "     values ( ?, ?, null, ?, ? ) ";

    private static final String STORELINK = "UPDATE uniqueitem_link SET uniqueitem_id = ?,systemuser_id = ?, timestamp = ? WHERE uniqueitem_link_id = ? ";

    /**
     * Modifications are read in sequence-number order; stored modifications are deleted for the
     * item and inserted again, as shown by DELETE_MODIFICATION.
     */
    private static final String LOAD_MODIFICATIONS = "select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER";

    private static final String ADD_MODIFICATION = "insert into UNIQUEITEMMODIFICATION (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";

    private static final String DELETE_MODIFICATION = "delete from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?";

    public static final int maxRecordsLoad = 500;

    /**
     * Each stay and status lookup below logs a failure and returns 0 instead of throwing, so
     * callers comparing IDs against 0 simply find no match.
     */
    private long getStayAtCustomerID() {
        try {
            return AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayLateID() {
        try {
            return AppServer.getInstance().getStayID(1, 36, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayRewashID() {
        try {
            return AppServer.getInstance().getStayID(1, 31, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayRepairID() {
        try {
            return AppServer.getInstance().getStayID(1, 32, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStayInscanID() {
        try {
            return AppServer.getInstance().getStayID(1, 30, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
        }
        return 0;
    }

    private long getStatusInStockID() {
        try {
            return AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
        }
        return 0;
    }

    private long getStatusAssignedID() {
        try {
            return AppServer.getInstance().getStatusID("UI", "30", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
        }
        return 0;
    }

    public long getStatusInCirculationID() {
        return getStatusInCirculationID(getSession());
    }

    public static long getStatusInCirculationID(Session session) {
        try {
            return AppServer.getInstance().getStatusID("UI", "20", session.getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
        }
        return 0;
    }

    private long getSizeStarID(Transaction trans) throws ServerArchipelException {
        // The size ID is cached per session; a value of 0 or less counts as not yet loaded and
        // causes it to be fetched again.
        if (getSessionVariableLongType("sizeStarID", -1) <= 0) {
            setSessionVariable("sizeStarID", pdSizeDefinition.getSizeStarID(trans));
        }
        return getSessionVariableLongType("sizeStarID", -1);
    }

    @Override
    protected void actionsAfterCreatePO(Transaction trans, UniqueItem obj) throws ServerArchipelException {
        UniqueItem uniqueitem = obj;

        // The fixed info row shares the item's ID, so it can only be created after the item has
        // been given its ID.
        uniqueitem.getUniqueItemFixedInfo().setID(uniqueitem.getID());
        pdUniqueItemFixedInfo.create(trans, uniqueitem.getUniqueItemFixedInfo());

        // pool item type 2: non-pool item
        if (uniqueitem.getPoolItem() == 2) {
            UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
            pdUniqueItemNonPool.create(trans, uniqueitemnonpool);
        }
        storeAllModifications(trans, uniqueitem, uniqueitem.getAllUniqueItemModifications());

        pdUniqueItemFlag.storeAll(trans, uniqueitem.getID(), uniqueitem.getAllUniqueItemFlags());

        // A new item that starts in circulation and is not owned by the customer immediately
        // counts as in rent; the database trigger is only emulated when the database settings do
        // not already handle it.
        if (isBDE() && (uniqueitem.getStatus().getID() == getStatusInCirculationID()) && !uniqueitem.isCustomerOwned()) {
            if (!hasDatabaseSettingsBDEorLST()) {
                triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), 1);
            }
            setMakeOnlyOnce(true);
        }

        if (AppServer.getInstance().isUseWebServices() && uniqueitem.getCustomer() != null
                && uniqueitem.getWebServiceTransaction() != null) {
            // The item ID is known only after insert, so the web service transaction gets its
            // record ID here.
            uniqueitem.getWebServiceTransaction().setRecordID(uniqueitem.getID());
        }
    }

    public void createLink(Transaction trans, UniqueItem uniqueitem) throws ServerArchipelException {
        createLink(trans.getConnection(), uniqueitem, trans.getSysUserID());
    }

    public void createLink(Connection con, UniqueItem uniqueitem, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(CREATELINK);
            createLink(stmt, uniqueitem, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public void createLink(PreparedStatement stmt, UniqueItem uniqueitem, long sysUserID) throws SQLException {
        stmt.setLong(1, uniqueitem.getID());
        // The link row reuses the item's own ID as its primary key, so UNIQUEITEM_LINK_ID always
        // equals UNIQUEITEM_ID for links made here.
        stmt.setLong(2, uniqueitem.getID());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        // The statement is closed here even when the caller prepared it, so a caller cannot reuse
        // one PreparedStatement for several items; the Connection overload also closes it again in
        // its finally block.
        stmt.close();
    }

    @Override
    protected void actionsBeforeStorePO(Transaction trans, UniqueItem obj) throws ServerArchipelException {
        // The stored row is read back before it is overwritten, because triggerAfterStore needs
        // the old status and dates to detect transitions; these are passed on through session
        // variables, so the before and after hooks must run in the same session.
        if (isBDE() || hasRENTBASEDONMAX()) {
            UniqueItem uniqueitemOld = new UniqueItemNonPool(obj.getID());

            loadInfo(trans, uniqueitemOld);
            setSessionVariable("statusIDOld", uniqueitemOld.getStatus().getID());

            setSessionVariable("statusChangeDateOld",
                    (uniqueitemOld.getStatusChangeDate() != null) ? uniqueitemOld.getStatusChangeDate() : Timestamp.valueOf("1900-01-02 12:00:00"));
            setSessionVariable("lastScanDateOld", uniqueitemOld.getLastScanDate());
            setSessionVariable("lastInScanDateOld", uniqueitemOld.getLastInScanDate());
            if (obj.getStatusChangeDate() != null) {
                // The return-from-customer date is looked up relative to the new status change
                // date; without one the same early placeholder is stored.
                setSessionVariable("returnFromCustomerDateOld", getReturnFromCustomerDateOld(trans, uniqueitemOld.getID(), obj.getStatusChangeDate()));
            } else {
                setSessionVariable("returnFromCustomerDateOld", Timestamp.valueOf("1900-01-02 12:00:00"));
            }
        }
    }

    @Override
    protected void actionsAfterStorePO(Transaction trans, UniqueItem obj) throws ServerArchipelException {
        UniqueItem uniqueitem = obj;

        pdUniqueItemFixedInfo.store(trans, uniqueitem.getUniqueItemFixedInfo());

        // pool item type 2: non-pool item
        if (uniqueitem.getPoolItem() == 2) {
            UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
            // Items that switch to non-pool after they were created have no non-pool row yet, so
            // one is created instead of updated.
            if (uniqueItemNonPoolExists(trans, uniqueitem.getID()))
                pdUniqueItemNonPool.store(trans, uniqueitemnonpool);
            else
                pdUniqueItemNonPool.create(trans, uniqueitemnonpool);
        }
        storeAllModifications(trans, uniqueitem, uniqueitem.getAllUniqueItemModifications());

        pdUniqueItemFlag.storeAll(trans, uniqueitem.getID(), uniqueitem.getAllUniqueItemFlags());

        // The make-only-once flag is set by the create hook or a previous store, so a single
        // logical change does not fire the trigger twice within the same session.
        if (!isMakeOnlyOnce())
            triggerAfterStore(trans, uniqueitem);
    }

    private void triggerAfterStore(Transaction trans, UniqueItem uniqueitem) throws ServerArchipelException {
        long statusIDOld = getSessionVariableLongType("statusIDOld", 0);

        // Only a real change into circulation counts: saving an item that was already in
        // circulation must not post a second +1.
        if (isBDE() && (uniqueitem.getStatus().getID() == getStatusInCirculationID()) && (uniqueitem.getStatus().getID() != statusIDOld)
                && !uniqueitem.isCustomerOwned()) {
            if (!hasDatabaseSettingsBDEorLST()) {
                triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), 1);
            }
            setMakeOnlyOnce(false);
        }

        Timestamp statusChangeDateOld = (Timestamp) getSessionVariable("statusChangeDateOld");

        // Circulation to in stock on the same calendar day as the previous status change reverses
        // the +1 posted on entering circulation; compareSQLDates compares dates only, so time of
        // day does not matter.
        if (isBDE() && (statusIDOld == getStatusInCirculationID()) && (uniqueitem.getStatus().getID() == getStatusInStockID())
                && (statusChangeDateOld != null) && (uniqueitem.getStatusChangeDate() != null)
                && (ABSUtil.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                new java.sql.Date(uniqueitem.getStatusChangeDate().getTime())) == 0) && !uniqueitem.isCustomerOwned()) {
            triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), -1);
            setMakeOnlyOnce(true);
        } else if (hasRENTBASEDONMAX() && (statusIDOld == getStatusInCirculationID()) && (uniqueitem.getStatus().getID() == getStatusInStockID())
                && statusChangeDateOld != null && (uniqueitem.getStatusChangeDate() != null)
                && (ABSUtil.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                new java.sql.Date(uniqueitem.getStatusChangeDate().getTime())) != 0) && !uniqueitem.isCustomerOwned()) {
            Timestamp returnFromCustomerDate = getReturnFromCustomerDate(trans, uniqueitem.getID());
            triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), -1, returnFromCustomerDate);
            setMakeOnlyOnce(true);
        }
    }

    /**
     * Runs before the item row is deleted: a circulating item that is not customer owned has its
     * rent count reversed, using the same day rule as a store.
     */
    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        if (isBDE()) {
            UniqueItem uniqueitem = new UniqueItemNonPool(id);

            loadInfo(trans, uniqueitem);
            long statusIDOld = uniqueitem.getStatus().getID();
            setSessionVariable("statusIDOld", statusIDOld);
            Timestamp statusChangeDateOld = uniqueitem.getStatusChangeDate();
            setSessionVariable("statusChangeDateOld", uniqueitem.getStatusChangeDate());
            setSessionVariable("lastScanDateOld", uniqueitem.getLastScanDate());
            setSessionVariable("lastInScanDateOld", uniqueitem.getLastInScanDate());
            // Nothing is changing status on removal, so the current time is used as the reference
            // date.
            setSessionVariable("returnFromCustomerDateOld",
                    getReturnFromCustomerDateOld(trans, uniqueitem.getID(), new Timestamp(System.currentTimeMillis())));

            if (isActionTrigger()) {

                // Checked before the same-day branch: when the item had been in circulation since
                // an earlier day, the rental is closed with the date it came back from the
                // customer; only a status change made today takes the plain -1 trigger below.
                if (hasRENTBASEDONMAX() && statusIDOld == getStatusInCirculationID() && (statusChangeDateOld != null)
                        && (ABSUtil.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                        new java.sql.Date(System.currentTimeMillis())) != 0)
                        && !uniqueitem.isCustomerOwned()) {
                    triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), -1, getReturnFromCustomerDate(trans, uniqueitem.getID()));
                } else if (isBDE() && (statusIDOld == getStatusInCirculationID()) && (statusChangeDateOld != null)
                        && (ABSUtil.compareSQLDates(new java.sql.Date(statusChangeDateOld.getTime()),
                        new java.sql.Date(System.currentTimeMillis())) == 0) && !uniqueitem.isCustomerOwned()) {
                    triggerAfterInsertOrUpdateOrDelete(trans, uniqueitem.getID(), -1);
                }

            }
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update UNIQUEITEM_LINK set UNIQUEITEM_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            // The link is matched by UNIQUEITEM_LINK_ID set to the item ID, which relies on the
            // link ID equalling the item ID as written by createLink. The link row is kept and
            // only detached by nulling UNIQUEITEM_ID, so it has to be cleared before the
            // UNIQUEITEM row is deleted.
            stmt.setLong(3, id);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
}
