package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.springframework.stereotype.Repository;

// Data-access handler for wearer inventory records.
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    /**
     * Used as the empty message argument passed with every exception that is only logged.
     */
    public static final String EMPTY_STRING = "";

    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDModification pdModification;
    private IPDQualityGrade pdQualityGrade;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWearerEmpPrice pdWearerEmpPrice;
    private IPDSeason pdSeason;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDSeasonType pdSeasonType;
    private IPDGDTransaction pdGDTransaction;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductConversion pdProductConversion;
    private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
    private IPDSupplierProduct pdSupplierProduct;
    private IPDWearerInvoiceCategory pdWearerInvoiceCategory;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDScan pdScan;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDResidualValueScheme pdResidualValueScheme;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    private IPDUniqueItem pdUniqueItem;
    IPDNonUniqueItem pdNonUniqueItem;

    /**
     * Five placeholders, bound in the order wearer inventory, modification, sequence number,
     * system user, timestamp.
     */
    private static final String ADD_MODIFICATION =
            "insert into WEARERINVENTORYMODIFICATION(" +
            " WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, " +
            "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";

    private static final String DELETE_MODIFICATION =
            "delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?";

    // Stay numbers (stay type 1) of the stays at the customer
    public static final String STAYSATCUSTOMER = "20, 22, 23, 24, 25, 26, 29";

    /**
     * Sql to select all the UniqueItems in Inventories that are in a stay at the customer excepted the ones which are cog
     */

    public static final String SQL_CIRCINV_UI_EXCEPT_COG
            = "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
            + "     and u1.chargedforloss = 'N'\n"
            + "     and u2.stay_id = s.stay_id\n"
            + "     and s.staytype = 1\n"
            + "     and s.staynr in ( " + STAYSATCUSTOMER + " )\n"
            + "     and u1.freeextragarment = 'N' \n";

    /**
     * Sql to select all the UniqueItems that are in a stay at the customer and carry a given flag
     */
    public static final String SQL_CIRCINV_UI_REPLACED = " FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID AND UI.STAY_ID = S.STAY_ID AND S.STAYTYPE = 1" +
            "\nAND S.STAYNR IN ( " + STAYSATCUSTOMER + " )\nAND UI.STATUS_ID = ? AND UI.customerowned = 'N' AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UNP.CHARGEDFORLOSS = 'N'";

    /**
     * Sql to select all the NonUniqueItems in Inventories that are not charged for loss and not free
     */
    public static final String SQL_CIRCINV_NUI_EXCEPT_COG =
            "    FROM NONUNIQUEITEM A\n"
            + "   WHERE A.chargedforloss = 'N'\n"
            + "   AND A.freeitem = 'N' ";

    /**
     * Sql to select all the UniqueItems in Inventories that are in a stay at the customer and are charged for loss.
     */

    public static final String SQL_CIRCINV_UI_EXCEPT_COG_AND_CHARGEDFORLOSS
            = "    from uniqueitemnonpool u1, uniqueitem u2, stay s\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n"
            + "     and u1.chargedforloss = 'Y'\n"
            + "     and u2.stay_id = s.stay_id\n"
            + "     and s.staytype = 1\n"
            + "     and s.staynr in ( " + STAYSATCUSTOMER + " )\n"
            + "     and u1.freeextragarment = 'N' \n";

    /**
     * Sql to select all the NonUniqueItems in Inventories that are charged for loss and not free.
     */

    public static final String SQL_CIRCINV_NUI_EXCEPT_COG_AND_CHARGEDFORLOSS =
            "    FROM NONUNIQUEITEM A\n"
            + "   WHERE A.chargedforloss = 'Y'\n"
            + "   AND A.freeitem = 'N' ";

    public PDWearerInventory() {
        // The 38 placeholders must match the 38 insert columns in order; the update binds the same
        // 37 non-key columns followed by wearerinventory_id last.
        super("insert into WEARERINVENTORY (wearerinventory_id, weareremployment_id, product_id, sizedefinition_id, finishingmethod_id, emblemtemplate_id \t, specialgrade_id, maxinventory, freeofchargeqty, circinventory, changesperweek, systemuser_id \t, timestamp, maxfreeofcharge, dateactive, dateinactive, swingsuitstatus, season_id \t, returnedqty, qtytobereturnedreplacement, qtytobereturneddecreasemax, temporaryrentstopstartdate, temporaryrentstopenddate \t, remark, dispensecredit, personalizedgarment, losschargedate, losschargeinvoiceline_id  , issuedquit, selectflagreturn, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, wearerinvoicecategory_id, old_maxinventory, old_changesperweek, repl_stilltobecharged, qtytobereturneddecreasefree, RENTSTOPDEACTIVATEDBYITEM_ID) values ("
                + getParams(38) + ")",
                "update WEARERINVENTORY set weareremployment_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?,  \temblemtemplate_id = ?, specialgrade_id = ?, maxinventory = ?, freeofchargeqty = ?, circinventory = ?, changesperweek = ?,  \tsystemuser_id = ?, timestamp = ?, maxfreeofcharge = ?, dateactive = ?, dateinactive = ?, swingsuitstatus = ?,  \tseason_id = ?, returnedqty = ?, qtytobereturnedreplacement = ?, qtytobereturneddecreasemax = ?, temporaryrentstopstartdate = ?,  \ttemporaryrentstopenddate = ?, remark = ?, dispensecredit = ?, personalizedgarment = ?,   losschargedate = ?, losschargeinvoiceline_id = ?, issuedquit = ?, selectflagreturn = ?,  CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, wearerinvoicecategory_id = ?, old_maxinventory = ?, old_changesperweek = ?,  repl_stilltobecharged = ?, qtytobereturneddecreasefree = ?, RENTSTOPDEACTIVATEDBYITEM_ID = ?   where wearerinventory_id = ? ",
                "delete from WEARERINVENTORY where wearerinventory_id = ? ");
        // The LOAD column list keeps the same order as the insert, so the reads and writes of
        // columns by position line up.
        LOAD = "select wearerinventory_id, weareremployment_id, product_id, sizedefinition_id, finishingmethod_id, emblemtemplate_id \t, specialgrade_id, maxinventory, freeofchargeqty, circinventory, changesperweek, systemuser_id \t, timestamp, maxfreeofcharge, dateactive, dateinactive, swingsuitstatus, season_id \t, returnedqty, qtytobereturnedreplacement, qtytobereturneddecreasemax, temporaryrentstopstartdate, temporaryrentstopenddate \t, remark, dispensecredit, personalizedgarment, losschargedate, losschargeinvoiceline_id, issuedquit, selectflagreturn, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID , wearerinvoicecategory_id       , old_maxinventory, old_changesperweek, repl_stilltobecharged, qtytobereturneddecreasefree, RENTSTOPDEACTIVATEDBYITEM_ID from WEARERINVENTORY where wearerinventory_id = ? ";
        // Row locking differs by server: Oracle uses "for update", the other server uses the
        // holdlock and rowlock table hints.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEARERINVENTORY where wearerinventory_id = ?  for update";
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from WEARERINVENTORY with (holdlock,rowlock) where wearerinventory_id = ?  ";
        }
    }

    private Status getStatusNewGD() {
        // Returns null when the lookup fails, because the exception is only logged; callers must
        // check for null.
        Status statusNewGD = null;
        try {
            statusNewGD = new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale()));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusNewGD;
    }

    private boolean hasEasyCareModule() {
        // Defaults to false when the module lookup fails, so a lookup error acts as if EASYCARE
        // were absent.
        boolean hasEasyCare = false;
        try {
            hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return hasEasyCare;
    }

    private long getStatusWOCancelled() {
        // Like the other WO status helpers below, returns 0 when the lookup fails because the
        // exception is only logged.
        long statusWOCanceled = 0;
        try {
            statusWOCanceled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusWOCanceled;
    }

    private long getStatusWOCompleted() {
        long statusWOCompleted = 0;
        try {
            statusWOCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusWOCompleted;
    }

    private long getStayAtCustomerID() {
        long stayAtCustomerID = 0;
        // stayAtCustomerID was just set to 0, so this test is never true and the stay ID is looked
        // up on every call.
        if (stayAtCustomerID > 0) {
            return stayAtCustomerID;
        }
        try {
            // Looks up stay type 1, stay number 20, one of the numbers in STAYSATCUSTOMER; returns
            // 0 when the lookup fails.
            stayAtCustomerID = AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return stayAtCustomerID;
    }

    private long getStatusInCircID() {
        long statusInCircID = 0;
        try {
            statusInCircID = AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusInCircID;
    }

    private long getStatusWONew() {
        long statusWONew = 0;
        try {
            statusWONew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusWONew;
    }

    private long getStatusWOWaitingForApproval() {
        long statusWOWaitingForApproval = 0;
        try {
            statusWOWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusWOWaitingForApproval;
    }

    private long getStatusWOPicked() {
        long statusWOPicked = 0;
        try {
            statusWOPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
        }
        return statusWOPicked;
    }

    @Override
    protected void actionsBeforeRemove(Transaction trans, long parentID, WearerInventory po) throws ServerArchipelException {
        actionsBeforeRemovePO(trans, po.getID());
    }

    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        // The delete-product GD transaction is created first, while the inventory row still
        // exists.
        if (hasEmploymentGarmentDispenser(trans, id)) {
            createGDTransactionAddDeleteProduct(trans, id, false);
        }
        try {
            PhaseOutWearerInventory powi = new PhaseOutWearerInventory(id);
            pdPhaseOutWearerInventory.load(trans, powi, false);
            // remove the phase-in inventory only when it has no circulating inventory left
            if (powi.getPhaseInWearerInventory().getCircInventory() == 0) {
                long phaseinID = powi.getPhaseInWearerInventory().getID();
                removeAllOtherSimilarPhaseout(trans, phaseinID, id);
                remove(trans, phaseinID, false);
            }
        } catch (Exception e) {
            // Not an issue, means that the
            // wearerinventory is not a phase-out
            if (!(e instanceof NoDataFoundException)) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    protected void actionsBeforeStore(Transaction trans, WearerInventory po) throws ServerArchipelException {
        WearerInventory wi = po;
        // The stored row is read before any change here, so every comparison below is old value
        // against new value; the GD transactions are created only when one of these pairs differs.
        WearerInventory prevWi = getPreviousWearerInventory(trans, wi.getID());
        if (wi.getWearerEmployment().getGarmentDispenser() != null) {
            // Product and size are compared by ID, so swapping in a different object with the same
            // IDs does not create a change-product-size transaction.
            if (prevWi.getProduct().getID() != wi.getProduct().getID() || prevWi.getSizeDefinition().getID() != wi.getSizeDefinition().getID()) {
                createGDTransactionChangeProductSize(trans, prevWi, wi);
            }
            CustomerGarmentDispenser custGarmentDispenser = new CustomerGarmentDispenser(wi.getWearerEmployment().getWearer().getCustomer().getID());
            pdCustomerGarmentDispenser.load(custGarmentDispenser);
            // interfaces 5 and 6
            if (custGarmentDispenser.getInterfaceI() == 5 || custGarmentDispenser.getInterfaceI() == 6) {
                // for these interfaces just check the dispense credit
                if (prevWi.getDispenseCredit() != wi.getDispenseCredit()) {
                    createGDTransactionChangeWearerInventory(trans, wi);
                }
            } else if (prevWi.getDispenseCredit() != wi.getDispenseCredit() || prevWi.getChangesPerWeek() != wi.getChangesPerWeek() || prevWi.isPersonalizedGarment() != wi.isPersonalizedGarment()) {
                createGDTransactionChangeWearerInventory(trans, wi);
            }

        }
        if (wi.isReactivate()) {
            // Runs before the negative checks below, so a reactivated inventory always starts from
            // zero returned items; moving it after them would not change the outcome, but moving
            // it after the flag handling would.
            wi.setReturnedQty(0);
        }
        //Checking if value in max Inv, max Free of charge, retuned qty,
        // circInventory is negative
        if (wi.getMaxInventory() < 0) {
            // Negative quantities are clamped to zero rather than rejected, so a store never fails
            // on them; the same clamping is repeated in actionsBeforeCreate and both copies must
            // stay in step.
            wi.setMaxInventory(0);
        }
        if (wi.getMaxFreeOfCharge() < 0) {
            wi.setMaxFreeOfCharge(0);
        }
        if (wi.getReturnedQty() < 0) {
            wi.setReturnedQty(0);
        }
        if (wi.getCircInventory() < 0) {
            wi.setCircInventory(0);
        }
        if (wi.getFreeOfChargerQty() < 0) {
            wi.setFreeOfChargerQty(0);
        }
        Wearer currWearer = wi.getWearerEmployment().getWearer();
        // Reactivated wearer: attach or remove the item flags (remove when getRemove() is 2)
        if (wi.getSelectFlagReturn() != 1 && wi.getRemove() > 0
                && currWearer != null && currWearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
            // With a max inventory of zero the overloads taking the wearer are used; both branches
            // are called once with true and once with false for the fourth argument.
            if (wi.getMaxInventory() == 0) {
                attachOrRemoveFlagUniqueItem(trans, wi, wi.getRemove() == 2, true, currWearer);
                attachOrRemoveFlagUniqueItem(trans, wi, wi.getRemove() == 2, false, currWearer);
            } else {
                attachOrRemoveFlagUniqueItem(trans, wi, wi.getRemove() == 2, true);
                attachOrRemoveFlagUniqueItem(trans, wi, wi.getRemove() == 2, false);
            }
        }
        // Inactive date cleared: remove the automatic flag 24 from the items of this inventory
        if (prevWi.getDateInActive() != null
                && ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), prevWi.getDateInActive()) != 0
                && (wi.getDateInActive() == null || ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), wi.getDateInActive()) == 0)) {

            Flag flag = null;
            try
            {
                // The plant ID falls back to -1 when there is no session, business unit or plant,
                // so the lookup of auto flag 24 still runs without a session plant.
                flag = AppServer.getInstance().getAutoFlag(
                        trans, 24, getSession() != null
                        && getSession().getCurrentBusinessUnit() != null
                        && getSession().getCurrentBusinessUnit().getPlant() != null ?
                                getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
                // A null flag skips both removals; with a flag, unique item flags and the
                // non-unique item flag are both cleared for this inventory.
                if (flag != null) {
                        pdUniqueItemFlag.removeUniqueItemFlagsForWearerInv(trans, wi.getID(), flag.getID());
                        pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flag.getID(), -1L,
                                null, wi.getID(), true);
                }
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, EMPTY_STRING);
            }
        }
    }

    @Override
    protected void actionsBeforeCreate(Transaction trans, WearerInventory po) throws ServerArchipelException {
        WearerInventory wi = po;
        //Checking if value in max Inv, max Free of charge, retuned qty,
        // circInventory is negative
        if (wi.getMaxInventory() < 0) {
            wi.setMaxInventory(0);
        }
        if (wi.getMaxFreeOfCharge() < 0) {
            wi.setMaxFreeOfCharge(0);
        }
        if (wi.getReturnedQty() < 0) {
            wi.setReturnedQty(0);
        }
        if (wi.getCircInventory() < 0) {
            wi.setCircInventory(0);
        }
        if (wi.getFreeOfChargerQty() < 0) {
            wi.setFreeOfChargerQty(0);
        }
    }

    /**
     * Static constant that the local of the same name in getStayAtCustomerID hides.
     */
    private static final int stayAtCustomerID = 0;
}
