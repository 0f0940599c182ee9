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
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.garment.WearerInventoryModification;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductConversion;
import java.sql.Date;
import java.util.Iterator;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.TransactionManager;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOContractPurchaseOrder;
import obvatia.dto.garment.DTOContractPurchaseOrderLine;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.util.ABSArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.WorkOrder;
import obvatia.exceptions.ResourceBusyException;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DescriptionObjectPDHelper;
import java.util.HashMap;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WearerInventoryCredit;
import java.util.Collection;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.product.Supplier;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import java.util.Hashtable;
import obvatia.bl.product.ProductGroup;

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
        REMOVE_ALL = "delete from WEARERINVENTORY where weareremployment_id = ? ";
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

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long customerID = -1;
        long depID = -1;
        try {
            String sqlStatement =
                    "SELECT WEARERINVENTORY.WEARERINVENTORY_ID, WEARERINVENTORY.WEAREREMPLOYMENT_ID, WEARERINVENTORY.PRODUCT_ID, "
                            + "WEARERINVENTORY.SIZEDEFINITION_ID,"
                            + "   WEARERINVENTORY.FINISHINGMETHOD_ID, WEARERINVENTORY.EMBLEMTEMPLATE_ID, "
                            + " WEARERINVENTORY.SPECIALGRADE_ID, WEARERINVENTORY.MAXINVENTORY, WEARERINVENTORY.FREEOFCHARGEQTY, "
                            + "WEARERINVENTORY.CIRCINVENTORY, WEARERINVENTORY.CHANGESPERWEEK, "
                            + " WEARERINVENTORY.SYSTEMUSER_ID, WEARERINVENTORY.TIMESTAMP, WEARERINVENTORY.MAXFREEOFCHARGE,"
                            + " WEARERINVENTORY.DATEACTIVE, WEARERINVENTORY.DATEINACTIVE, WEARERINVENTORY.SWINGSUITSTATUS,"
                            + " WEARERINVENTORY.SEASON_ID,  WEARERINVENTORY.RETURNEDQTY, "
                            + "WEARERINVENTORY.QTYTOBERETURNEDREPLACEMENT,"
                            + "WEARERINVENTORY.QTYTOBERETURNEDDECREASEMAX, "
                            + "WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE,"
                            + "WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE , WEARERINVENTORY.REMARK, "
                            + " WEARERINVENTORY.DISPENSECREDIT, WEARERINVENTORY.PERSONALIZEDGARMENT, "
                            + "WEARERINVENTORY.ISSUEDQUIT, WEARERINVENTORY.QTYTOBERETURNEDDECREASEFREE, "
                            + "WEARERINVENTORY.RENTSTOPDEACTIVATEDBYITEM_ID " + " FROM WEARERINVENTORY ";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("customer");
                if (co != null) {
                    // The customer condition is consumed here and bound by hand below, so
                    // getSQLWhere never sees it; it also switches the query from a bare FROM to a
                    // join, which is why later clauses start with AND.
                    customerID = ((Long) co.value).longValue();
                    sc.removeCondition(co);
                    sqlStatement = sqlStatement
                            + ", WEAREREMPLOYMENT, WEARER \n";

                    // The distribution point filter is only honoured together with a customer
                    // filter; without a customer it stays in the criteria and goes through
                    // getSQLWhere like any other field.
                    co = sc.getConditionForField("distributionPoint");
                    if (co != null) {
                        sqlStatement = sqlStatement
                                + ",   DISTRIBUTIONPOINT ";
                        depID = ((Long) co.value).longValue();
                        sc.removeCondition(co);
                    }

                    sqlStatement = sqlStatement
                            + "where WEARERINVENTORY.weareremployment_id = WEAREREMPLOYMENT.weareremployment_id\n"
                            + "and WEAREREMPLOYMENT.wearer_id = WEARER.wearer_id \n"
                            + "and WEARER.customer_id = ? ";

                    // depID stays -1 unless a distributionPoint condition was found, so this
                    // clause and its bind variable appear only together with the DISTRIBUTIONPOINT
                    // table added above.
                    if (depID > -1) {
                        sqlStatement =
                                sqlStatement
                                        + "and DISTRIBUTIONPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID\n"
                                        + "   and DISTRIBUTIONPOINT.DEPARTMENT_ID = ?";
                    }
                }

                // These two flags add AND clauses with no WHERE of their own, so they produce
                // valid SQL only when the customer join above has already opened the WHERE clause.
                co = sc.getConditionForField("totalcircInventory");
                if (co != null) {
                    sqlStatement =
                            sqlStatement + "AND ((WEARERINVENTORY.Circinventory + WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("totalmaxInventory");
                if (co != null) {
                    sqlStatement =
                            sqlStatement + "AND ((WEARERINVENTORY.Maxinventory + WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
                    sc.removeCondition(co);
                }
            }

            // Conditions removed above are no longer in sc, so the generic clause covers only the
            // remaining fields.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // With a customer join the WHERE already exists, so the generic clause must be
                // appended with AND instead of starting a new WHERE.
                if (customerID < 0) {
                    sqlStatement = sqlStatement.concat(" where " + sqlWhere);
                } else {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }
            }

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the order the placeholders were appended: customer first,
            // then department, then the generic criteria.
            int idx = 1;
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }

            if (depID > -1) {
                stmt.setLong(idx++, depID);
            }

            // When hand-bound parameters come first, the generic binding must start at the next
            // free index; otherwise it starts at 1.
            if (sqlWhere != null && customerID > -1) {
                doBindVariables(idx, stmt, sc);
            } else {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // Column numbers follow the SELECT list above; adding or reordering a column there
                // shifts every index below.
                long id = rs.getLong(1);
                WearerInventory wearerinventory = new WearerInventory(id);
                // Marks rows as loaded from the database.
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                // getLong returns 0 for SQL NULL, so 0 is treated as "no emblem template" and left
                // null so the detail loading below skips it.
                if (rs.getLong(6) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }

                // Same 0-as-NULL rule for the special grade; load() tests wasNull instead, so a
                // stored id of 0 is read differently there.
                if (rs.getLong(7) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));
                }

                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargerQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getShort(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp(rs.getTimestamp(13));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));

                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                }
                wearerinventory.setReturnedQty(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
                wearerinventory.setRemark(rs.getString(24));
                wearerinventory.setDispenseCredit(rs.getInt(25));
                // The flag is true only for exactly "Y"; a NULL column makes getString return null
                // and this call throws.
                wearerinventory.setPersonalizedGarment(rs.getString(26).equals("Y"));
                wearerinventory.setIssuedQuit(rs.getLong(27));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(28));
                wearerinventory.setRentStopDeactivatedByItem_ID(rs.getInt(29));

                // Each row triggers several further queries on the same transaction, so the cost
                // grows with the number of rows returned.
                pdProduct.loadInfo(trans, wearerinventory.getProduct());
                pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
                pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());

                if (wearerinventory.getSpecialGrade() != null) {
                    pdQualityGrade.loadInfo(trans, wearerinventory.getSpecialGrade());
                }

                if (wearerinventory.getEmblemTemplate() != null) {
                    pdEmblemTemplate.loadInfo(trans, wearerinventory.getEmblemTemplate());
                }

                // The season type is read from the loaded season, so the season must be loaded
                // first.
                if (wearerinventory.getSeason() != null) {
                    pdSeason.loadInfo(trans, wearerinventory.getSeason());
                    pdSeasonType.loadInfo(trans, wearerinventory.getSeason()
                            .getSeasonType());
                }

                // Prices come either from the wearer function's price list or from the inventory's
                // own price records, never both; only the second path fills the default prices.
                if (takePriceFromWearerFunction(trans, wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(
                            pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(
                            pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));

                }

                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));

                wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(trans, wearerinventory.getID()));

                al.add(wearerinventory);
            }
        } catch (SQLException e) {
            // The SQL error is passed to the central handler; if it returns without throwing, al
            // may still be null or only partly filled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Fills an existing WearerInventory from the LOAD statement by its ID and then loads its
     * related details; throws NO_DATA_FOUND through the handler when no row matches.
     */
    @Override
    public void load(Transaction trans, WearerInventory po)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            WearerInventory wearerinventory = po;
            Connection con = trans.getConnection();
            // LOAD returns more columns than getCollection, in a different order after column 26,
            // so the indexes here do not match those above.
            stmt = con.prepareStatement(LOAD);

            stmt.setLong(1, wearerinventory.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                if (rs.getLong(6) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }

                long idSpecialgrade = rs.getLong(7);
                // Unlike getCollection, only SQL NULL means no special grade here; a stored 0
                // still creates a QualityGrade.
                if (rs.wasNull()) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(idSpecialgrade));
                }

                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargerQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getInt(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp(rs.getTimestamp(13));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                }
                wearerinventory.setReturnedQty(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(20));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(21));

                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(22));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(23));
                wearerinventory.setRemark(rs.getString(24));
                wearerinventory.setDispenseCredit(rs.getInt(25));
                // As in getCollection, only exactly "Y" counts, and a NULL value throws.
                wearerinventory.setPersonalizedGarment(rs.getString(26).equals("Y"));
                wearerinventory.setLossChargeDate(rs.getDate(27));

                long id = rs.getLong(28);
                // Ids of 0 or below, including NULL read as 0, mean no loss charge invoice line.
                wearerinventory.setLossChargeInvoiceLine(id > 0 ? new InvoiceLineProduct(id)
                                : null);

                wearerinventory.setIssuedQuit(rs.getLong(29));
                wearerinventory.setSelectFlagReturn(rs.getInt(30));

                // wasNull must be checked right after the matching getLong, because it refers to
                // the last column read.
                long idContractPurchaseOrder = rs.getLong(31);
                if (rs.wasNull()) {
                    wearerinventory.setContractPurchaseOrder(null);
                } else {
                    wearerinventory.setContractPurchaseOrder(
                            new ContractPurchaseOrder(idContractPurchaseOrder));
                }

                long idContractPurchaseOrderLine = rs.getLong(32);
                if (rs.wasNull()) {
                    wearerinventory.setContractPurchaseOrderLine(null);
                } else {
                    wearerinventory.setContractPurchaseOrderLine(
                            new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
                }

                id = rs.getLong(33);
                if (!rs.wasNull()) {
                    wearerinventory.setWearerInvoiceCategory(
                            new WearerInvoiceCategory(id));
                } else {
                    wearerinventory.setWearerInvoiceCategory(null);
                }
                // A NULL old max inventory is stored as -1, so -1 means "no previous value" rather
                // than a real quantity.
                int oldValue = rs.getInt(34);
                if (!rs.wasNull()) {
                    wearerinventory.setOldMaxInventory(oldValue);
                } else {
                    wearerinventory.setOldMaxInventory(-1);
                }

                // Same -1 convention for a missing old changes-per-week value.
                oldValue = rs.getInt(35);
                if (!rs.wasNull()) {
                    wearerinventory.setOldChangesPerWeek(oldValue);
                } else {
                    wearerinventory.setOldChangesPerWeek(-1);
                }

                wearerinventory.setReplStillToBeCharged(rs.getString(36));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(37));
                wearerinventory.setRentStopDeactivatedByItem_ID(rs.getInt(38));

                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
                // Both lookups use only the ID and run before loadDetails, which relies on the
                // product, size, finishing method and order references set above.
                wearerinventory.setWorkOrder(getReplacementWorkOrder(trans, wearerinventory.getID()));

                this.loadDetails(trans, wearerinventory);

            } else {
                // An empty result is turned into the NO_DATA_FOUND error so callers get the same
                // handling as other SQL failures.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Resolves the owning customer through the employment and wearer tables; returns -1 when no
     * inventory row matches.
     */
    @Override
    public long getCustomerIDFromWearerInventory(Transaction trans, long wiID)
            throws ServerArchipelException {
        long customerID = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "  select w.customer_id " + "    from weareremployment we, wearer w, wearerinventory wi "
                            + "   where we.wearer_id = w.wearer_id "
                            + "     and wi.weareremployment_id = we.weareremployment_id "
                            + "     and wi.wearerinventory_id = ? ";
            stmt = trans.getConnection().prepareStatement(sqlStatement);
            stmt.setLong(1, wiID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerID = rs.getLong(1);
            }
        } catch (Exception e) {
            // Every exception, not just SQL ones, is passed to the handler here.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerID;
    }

    /**
     * Checks step by step whether the customer has the product, then its size, then its finishing
     * method defined; a missing level marks every level below it as not defined without querying.
     */
    @Override
    public void loadDetailForPLPCDefined(Transaction trans, PersistentObject po, long custID)
            throws ServerArchipelException {
        WearerInventory wearerinventory = (WearerInventory) po;
        pdProduct.loadProductDefined(trans, wearerinventory.getProduct(), custID);
        if (!wearerinventory.getProduct().isProductDefined()) {
            // The size lookup is keyed on the product, so it is skipped once the product is not
            // defined for this customer.
            wearerinventory.getSizeDefinition().setProductSizeDefined(false);
        } else {
            pdSizeDefinition.loadProductSizeDefined(trans,
                    wearerinventory.getSizeDefinition(), custID, wearerinventory.getProduct()
                            .getID());
        }

        if (!wearerinventory.getSizeDefinition().isProductSizeDefined()) {
            wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(false);
        } else {
            // The finishing method check needs both product and size ids, so it runs only when the
            // size is defined.
            pdFinishingMethod.loadProductSizeFMDefined(trans,
                    wearerinventory.getFinishingMethod(), custID, wearerinventory.getProduct()
                            .getID(), wearerinventory.getSizeDefinition().getID());
        }

    }

    /**
     * Loads referenced master data, prices, credits and substitutes for an inventory whose own row
     * is already filled in; optional references are loaded only when present.
     */
    @Override
    public void loadDetails(Transaction trans, WearerInventory po) throws ServerArchipelException {
        WearerInventory wearerinventory = po;

        pdProduct.loadInfo(trans, wearerinventory.getProduct());
        pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
        pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());

        if (wearerinventory.getWearerInvoiceCategory() != null) {
            pdWearerInvoiceCategory.load(trans, wearerinventory.getWearerInvoiceCategory());
        }

        // Only the price-list price is set here; when the wearer function does not supply the
        // price, the actual and default prices are left as they are.
        if (takePriceFromWearerFunction(trans, wearerinventory)) {
            wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
        }

        wearerinventory.setAllWearerInventoryCredits(
                loadAllWearerInventoryCredits(trans, wearerinventory.getID()));

        wearerinventory.setNumberOfSubstitutes(
                getNumberOfSubstitutesForWearerInventory(trans, wearerinventory.getID()));

        // Order and order line are loaded separately because either may be null on its own.
        if (wearerinventory.getContractPurchaseOrder() != null) {
            pdContractPurchaseOrder.loadInfo(trans,
                    wearerinventory.getContractPurchaseOrder());
        }

        if (wearerinventory.getContractPurchaseOrderLine() != null) {
            pdContractPurchaseOrderLine.loadInfo(trans,
                    wearerinventory.getContractPurchaseOrderLine());
        }
    }

	
  /**
   * Creates or updates a wearerInventory.
   * @param conn Connection
   * @param stmt PreparedStatement where to create or update
   * @param po Persistent object
   * @param sysUserID long
   * @param createOperation true to create, false to update
   * @return long
   * @throws Exception
   */
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, 
      long sysUserID, boolean createOperation) throws Exception
  {
    // Stays 0 on an update, so store callers get 0 back and not the row id.
    long id = 0;
    int i = 1;
    WearerInventory wearerInventory = (WearerInventory)po;
    
    // On create, the new id is bound as the first parameter. On update, the id is bound last for
    // the WHERE clause. The prepared SQL must follow the same layout.
    if (createOperation)
    {
      id = getTableNextID(conn, "WEARERINVENTORY");
      stmt.setLong(i++, id);
      // The object gets its id before the insert runs. If the insert fails, the object still
      // carries the new id.
      po.setID(id);
    }
    
    // Wearer employment, product, size definition and finishing method must be non-null here. Only
    // the optional references below are null-checked.
    stmt.setLong(i++, wearerInventory.getWearerEmployment().getID());
    stmt.setLong(i++, wearerInventory.getProduct().getID());
    stmt.setLong(i++, wearerInventory.getSizeDefinition().getID());
    stmt.setLong(i++, wearerInventory.getFinishingMethod().getID());
    
    // Every branch advances i, including the NULL branches. This keeps all later parameters at
    // fixed positions whether or not an optional value is present.
    if (wearerInventory.getEmblemTemplate() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getEmblemTemplate().getID());  
    
    if (wearerInventory.getSpecialGrade() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSpecialGrade().getID());  
    
    stmt.setInt(i++, wearerInventory.getMaxInventory());
    stmt.setInt(i++, wearerInventory.getFreeOfChargerQty());
    stmt.setInt(i++, wearerInventory.getCircInventory());
    stmt.setInt(i++, wearerInventory.getChangesPerWeek());
    stmt.setLong(i++, sysUserID);
    // The last-change time is taken from this server's clock, not from the database.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis())); // last change
    stmt.setInt(i++, wearerInventory.getMaxFreeOfCharge());
    stmt.setDate(i++, wearerInventory.getDateActive());
    stmt.setDate(i++, wearerInventory.getDateInActive());
    stmt.setShort(i++, wearerInventory.getSwingSuitStatus());
    
    if (wearerInventory.getSeason() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSeason().getID());
    
    stmt.setInt(i++,    wearerInventory.getReturnedQty());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedReplacement());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedDecreaseMax());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopStartDate());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopEndDate());
    stmt.setString(i++, wearerInventory.getRemark());
    stmt.setInt(i++,    wearerInventory.getDispenseCredit());
    // The boolean is stored as the character "Y" or "N".
    stmt.setString(i++, wearerInventory.isPersonalizedGarment() ? "Y" : "N");
    stmt.setDate(i++,   wearerInventory.getLossChargeDate());
    // A missing loss-charge invoice line is written as 0, not as NULL, unlike the other optional
    // references.
    stmt.setLong(i++,   wearerInventory.getLossChargeInvoiceLine() == null ? 0 : wearerInventory.getLossChargeInvoiceLine().getID());
    stmt.setLong(i++, wearerInventory.getIssuedQuit());
    // Only positive values are stored. Zero or negative becomes NULL.
    if (wearerInventory.getSelectFlagReturn() > 0)
      stmt.setInt(i++, wearerInventory.getSelectFlagReturn());
    else
      stmt.setNull(i++, Types.NUMERIC);

    if (wearerInventory.getContractPurchaseOrder() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrder().getID());
  
    if (wearerInventory.getContractPurchaseOrderLine() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrderLine().getID());
  
    if (wearerInventory.getWearerInvoiceCategory() != null)
      stmt.setLong(i++, wearerInventory.getWearerInvoiceCategory().getID());
    else
      stmt.setNull(i++, Types.NUMERIC);
  
    // Negative values mean "no old value" and are written as NULL. Zero is kept as a real value.
    if (wearerInventory.getOldMaxInventory() >= 0)    
      stmt.setInt(i++, wearerInventory.getOldMaxInventory());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getOldChangesPerWeek() >= 0)
      stmt.setInt(i++, wearerInventory.getOldChangesPerWeek());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getReplStillToBeCharged() != null)
      stmt.setString(i++, wearerInventory.getReplStillToBeCharged());
    else
      stmt.setNull(i++, Types.VARCHAR);
    
    stmt.setInt(i++, wearerInventory.getQtyToBeReturnedDecreaseFree());
    
    // -1 or lower means no item and is written as NULL. Zero and above are stored.
    if (wearerInventory.getRentStopDeactivatedByItem_ID()  > -1)
      stmt.setLong(i++, wearerInventory.getRentStopDeactivatedByItem_ID()); 
    else  
      stmt.setNull(i++, Types.NUMERIC);
      
    // The WHERE id is bound only for updates. It must come after the last column parameter.
    if (!createOperation)
      stmt.setLong(i++, po.getID()); 

    int rows = stmt.executeUpdate();
    
    // An update that matched no row is reported as an SQLException carrying the NO_DATA_FOUND
    // code. An insert that affects no row is not checked.
    if (!createOperation && rows == 0)
      throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
    return id;
  }

  
  @Override
  public long create(Connection conn, PreparedStatement stmt, WearerInventory po, long sysUserID)
      throws Exception
  {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }

  
  @Override
  public void store(Connection conn, PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception
  {
    createOrStore(conn, stmt, po, sysUserID, false);
  }

  /**
   * Same binding as the Connection-based variant, but the wearer employment id comes from the
   * argument instead of from the object's employment. The parameter order must stay identical to
   * the other method.
   */
  public long createOrStore(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, 
      long sysUserID, boolean createOperation) throws SQLException
  {
    long id = 0;
    int i = 1;
    WearerInventory wearerInventory = po;
    
    if (createOperation)
    {
      try
      {
        // The connection is taken from the statement, so the id lookup runs on the same connection
        // as the insert.
        id = getTableNextID(stmt.getConnection(), "WEARERINVENTORY");
      }
      catch (Exception ex)
      {
        // Any failure to get the next id is turned into an SQLException so this method can keep
        // its narrower throws clause. The original cause is not passed along.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }  
      stmt.setLong(i++, id);
      po.setID(id);
      // On create, the in-memory employment is given the id that is actually written. This happens
      // only when the employment object is present.
      if (wearerInventory.getWearerEmployment()!= null)
        wearerInventory.getWearerEmployment().setID(wearerEmploymentID);
    }
    
    // The argument is bound here, even on update, whatever id the object's employment holds.
    stmt.setLong(i++, wearerEmploymentID);
    stmt.setLong(i++, wearerInventory.getProduct().getID());
    stmt.setLong(i++, wearerInventory.getSizeDefinition().getID());
    stmt.setLong(i++, wearerInventory.getFinishingMethod().getID());
    
    if (wearerInventory.getEmblemTemplate() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getEmblemTemplate().getID());  
    
    if (wearerInventory.getSpecialGrade() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSpecialGrade().getID());  
    
    stmt.setInt(i++, wearerInventory.getMaxInventory());
    stmt.setInt(i++, wearerInventory.getFreeOfChargerQty());
    stmt.setInt(i++, wearerInventory.getCircInventory());
    stmt.setInt(i++, wearerInventory.getChangesPerWeek());
    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis())); // last change
    stmt.setInt(i++, wearerInventory.getMaxFreeOfCharge());
    stmt.setDate(i++, wearerInventory.getDateActive());
    stmt.setDate(i++, wearerInventory.getDateInActive());
    stmt.setShort(i++, wearerInventory.getSwingSuitStatus());
    
    if (wearerInventory.getSeason() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSeason().getID());
    
    stmt.setInt(i++,    wearerInventory.getReturnedQty());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedReplacement());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedDecreaseMax());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopStartDate());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopEndDate());
    stmt.setString(i++, wearerInventory.getRemark());
    stmt.setInt(i++,    wearerInventory.getDispenseCredit());
    stmt.setString(i++, wearerInventory.isPersonalizedGarment() ? "Y" : "N");
    stmt.setDate(i++,   wearerInventory.getLossChargeDate());
    // As in the other variant, a missing loss-charge invoice line is written as 0.
    stmt.setLong(i++,   wearerInventory.getLossChargeInvoiceLine() == null ? 0 : wearerInventory.getLossChargeInvoiceLine().getID());
    stmt.setLong(i++, wearerInventory.getIssuedQuit());

    if (wearerInventory.getSelectFlagReturn() > 0)
      stmt.setInt(i++, wearerInventory.getSelectFlagReturn());
    else
      stmt.setNull(i++, Types.NUMERIC);

    if (wearerInventory.getContractPurchaseOrder() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrder().getID());
  
    if (wearerInventory.getContractPurchaseOrderLine() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrderLine().getID());
  
    if (wearerInventory.getWearerInvoiceCategory() != null)
      stmt.setLong(i++, wearerInventory.getWearerInvoiceCategory().getID());
    else
      stmt.setNull(i++, Types.NUMERIC);
  
    if (wearerInventory.getOldMaxInventory() >= 0)    
      stmt.setInt(i++, wearerInventory.getOldMaxInventory());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getOldChangesPerWeek() >= 0)
      stmt.setInt(i++, wearerInventory.getOldChangesPerWeek());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getReplStillToBeCharged() != null)
      stmt.setString(i++, wearerInventory.getReplStillToBeCharged());
    else
      stmt.setNull(i++, Types.VARCHAR);
    
    stmt.setInt(i++, wearerInventory.getQtyToBeReturnedDecreaseFree());
    
    // -1 or lower means no item and becomes NULL.
    if (wearerInventory.getRentStopDeactivatedByItem_ID()  > -1)
      stmt.setLong(i++, wearerInventory.getRentStopDeactivatedByItem_ID()); 
    else  
      stmt.setNull(i++, Types.NUMERIC);
      
    if (!createOperation)
      stmt.setLong(i++, po.getID()); 

    int rows = stmt.executeUpdate();
    
    // A zero-row update raises NO_DATA_FOUND, as in the Connection-based variant.
    if (!createOperation && rows == 0)
      throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
    return id;
  }

  
  @Override
  public long create(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID)
      throws SQLException
  {
    return createOrStore(stmt, wearerEmploymentID, po, sysUserID, true);
  }

  
  @Override
  public void store(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID) 
      throws SQLException
  {
    createOrStore(stmt, wearerEmploymentID, po, sysUserID, false);
  }

  
  /**
   * Runs after the row has been inserted, so the generated id is available for the child rows.
   */
  @Override
  protected void actionsAfterCreate(Transaction trans, WearerInventory obj)
     throws ServerArchipelException
  {
     WearerInventory wearerInventory = obj;
          
     // Prices and modifications are written under the inventory id. They need the parent row to
     // exist first.
     pdWearerInvPrice.storeAll(trans, wearerInventory.getID(),
                               wearerInventory.getDefaultPrices());
        
     storeAllModifications(trans, wearerInventory.getID(),
                           wearerInventory.getAllModifications());
                           
     // Create garment dispenser transaction for the added product
     if (wearerInventory.getWearerEmployment().getGarmentDispenser() != null)
       createGDTransactionAddDeleteProduct(trans, wearerInventory.getID(), true);

  }

  /**
   * Runs after the row update and rewrites prices and modifications in the same transaction.
   */
  @Override
  protected void actionsAfterStore(Transaction trans, WearerInventory obj)
    throws ServerArchipelException
  {
    WearerInventory wearerInventory = obj;
          
    pdWearerInvPrice.storeAll(trans, wearerInventory.getID(),
                              wearerInventory.getDefaultPrices());
        
    storeAllModifications(trans, wearerInventory.getID(),
                          wearerInventory.getAllModifications());
    
    // A flag is set only when an inactive date exists and differs from the system maximum date.
    // The maximum date means the entry is still open-ended.
    if (wearerInventory.getDateInActive() != null && ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), ABSUtil.getABSMaxDate()) != 0) // end date of active, put flag automatic
    {
      Flag flag = null;
                
      try
      {
        // Flag 24 is looked up for the session's plant. When there is no session, business unit or
        // plant, -1 is passed.
        flag = AppServer.getInstance().getAutoFlag(trans, 24, 
           getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
           getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
      }
      catch (Exception e)
      {
        // A failed flag lookup is only logged. The store still succeeds and the flag updates below
        // are skipped.
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
      // Flag for WInv in circulation Garments -> status '20'
      if (flag != null)
      {
         // Unique and non-unique items are flagged with the inventory's inactive date. Both calls
         // are skipped together when no flag is found.
         pdUniqueItem.putFlagForWInvInCirculationGarments(trans, wearerInventory.getID(), 
                          AppServer.getInstance().getStatusID("UI", 
                          "20", getSession().getLocale()), flag.getID(), wearerInventory.getDateInActive());
         
        pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flag.getID(), -1, wearerInventory.getDateInActive(), wearerInventory.getID(), false);
      }
    }
  }

  
  /**
   * Deletes the WearerInventoryModification with the given sequence number.
   * @param trans Transaction
   * @param wearerInventoryId long
   * @param sequenceNumber short
   * @throws ServerArchipelException
   */
  @Override
  public void deleteWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber) throws ServerArchipelException
  {
  	// Uses the transaction's connection, so the delete commits or rolls back with the rest of the
  	// transaction.
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	sqlStatement = "DELETE wearerinventorymodification wim WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);    	  
     	// Deleting a sequence number that does not exist raises no error.
     	stmt.execute();
    } catch (Exception sqle) {
        // Exceptions are passed to the central handler, and the statement is always closed in the
        // finally block.
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }

  
	/**
	 * Creates the given WearerInventoryModification in the table wearerinventorymodification.
	 * @param trans
	 * @param wearerInventoryId
	 * @param sequenceNumber
	 * @param modificationId
	 * @throws ServerArchipelException
	 */
	@Override
	public void createWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber, 
	                                              long modificationId) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	// The transaction's user and the current server time are recorded with each new entry.
    	sqlStatement = ADD_MODIFICATION;
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setLong(idx++, modificationId);
    	stmt.setShort(idx++, sequenceNumber);
    	stmt.setLong(idx++, trans.getSysUserID());
    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.execute();
    } catch (Exception sqle) {
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }

	
	/**
	 * Updates the modification of the WearerInventoryModification with the given sequence number.
	 * @param trans
	 * @param wearerInventoryId
	 * @param sequenceNumber
	 * @param modificationId
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber, 
	                                              long modificationId) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	sqlStatement = "UPDATE wearerinventorymodification wim " +
    		             "\nSET wim.modification_id = ?, wim.systemuser_id = ?, wim.timestamp = ? " +
    		             "\nWHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, modificationId);
    	stmt.setLong(idx++, trans.getSysUserID());
    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);
      // The affected row count is ignored. An unknown inventory id or sequence number updates
      // nothing and raises no error.
      stmt.executeUpdate();
    } catch (Exception sqle) {
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }

  
	/**
	 * @param trans 
	 * @param wearerInventoryId 
	 * @param sequenceNumber 
	 * @return WearerInventoryModification 
	 * @throws ServerArchipelException 
	 */
	@Override
	public WearerInventoryModification getUniqueWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	String sqlStatement;
  	WearerInventoryModification wearerInventoryModification = null;
  	int idx;
    try {
    	// Read positions in the result set depend on this column order: modification id, user id,
    	// timestamp.
    	sqlStatement = "SELECT wim.modification_id, wim.systemuser_id, wim.timestamp \n" +
    	               "FROM wearerinventorymodification wim \n" +
    	  						 "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ?";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);
    	rs = stmt.executeQuery();
    	// Only the first matching row is read. When there is none, null is returned.
    	if (rs.next())
    	{
    		idx = 1;
    		wearerInventoryModification = new WearerInventoryModification(rs.getLong(idx++));
    		wearerInventoryModification.setSequenceNumber(sequenceNumber);
    		wearerInventoryModification.setSystemUserID(rs.getLong(idx++));
    		wearerInventoryModification.setTimestamp(rs.getTimestamp(idx++));
    		// The result is marked with db flag 'X' before it is returned.
    		wearerInventoryModification.setDbFlag('X');
    	}
    } catch (Exception sqle) {
        // Errors go to the handler. If the handler returns, this method returns whatever was
        // built, possibly null.
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return wearerInventoryModification;    	
  }

	
	@Override
	public ArrayList loadAllModifications(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		// Results are kept per transaction in cache 4 when caching is on. A cache failure is only
		// logged and the query runs anyway.
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList wearerInventoryModif = null;
		Object cacheKey = null;
		try {
			cacheKey = "#"+wearerInventoryID;
			// The cache key is "#" plus the inventory ID, for example "#42" in cache 4. A cached
			// list is returned as the same instance, so callers that change it change the cached
			// copy.
			if (trans.isCaching() && trans.getCacheManager().getCache(4).isCached(cacheKey)) {
				ArrayList savedLoadedModifications = (ArrayList)trans.getCacheManager().getCache(4).get(cacheKey);
				return savedLoadedModifications;
			}
		} catch (Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());};
		try {
			String LOAD_MODIFICATION =
				"select WM.WEARERINVENTORY_ID, WM.MODIFICATION_ID, WM.SEQUENCENUMBER, WM.SYSTEMUSER_ID, WM.TIMESTAMP, "+
				pdModification.getTableFields("M")+
				" \t\t\t,(select md.description from modification_desc md where md.modification_id = wm.modification_id and md.language_id = ?) "+
			   "  from WEARERINVENTORYMODIFICATION WM, MODIFICATION M " +
			   " where WM.WEARERINVENTORY_ID = ? "+
			   "   and M.MODIFICATION_ID = WM.MODIFICATION_ID "+
			   " order by WM.SEQUENCENUMBER ";
			stmtLoadAll = con.prepareStatement(LOAD_MODIFICATION);
			int idx = 1;
			stmtLoadAll.setLong(idx++,getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(idx++, wearerInventoryID);

			rs = stmtLoadAll.executeQuery();
			wearerInventoryModif = new ArrayList();
			while (rs.next()) {
				// Reading starts at column 2 because column 1 repeats the inventory ID the caller
				// already has.
				idx = 2;
				WearerInventoryModification pmg = new WearerInventoryModification(rs.getLong(idx++));
				short realSequence = rs.getShort(idx++);
				pmg.setSequenceNumber(realSequence);
				pmg.setSystemUserID(rs.getLong(idx++));
				pmg.setTimestamp(rs.getTimestamp(idx++));
				// Skips the TIMESTAMP-adjacent slot so that idx points at the first column
				// produced by getTableFields("M"). readDataIntoObject returns the next free index,
				// which is the description subquery.
				idx++;
				try {
					idx = pdModification.readDataIntoObject(rs, pmg,idx);
				} catch (Exception e) {ExceptionHandlerServer.handle(e);}
				pmg.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage() ,rs.getString(idx++)));
				wearerInventoryModif.add(pmg);
			}
			try {
				if (trans.isCaching()) {
					trans.getCacheManager().getCache(4).addToCache(cacheKey, wearerInventoryModif);
				}
			} catch (Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());};
			
		} catch (Exception sqle) {ExceptionHandlerServer.handle(sqle); return null;}
		finally {try {
				DbUtils.close(rs);
				if(stmtLoadAll != null) {stmtLoadAll.close();}
		}catch(SQLException sqle) {ExceptionHandlerServer.handleWithLogOnly(sqle, "");}}
		return wearerInventoryModif;		
	}

	/**
	 * Replaces every modification row of one inventory: delete all, then insert each non-null
	 * entry. Every inserted row gets the same system user and the same timestamp.
	 */
	private void storeAllModifications(Transaction trans, long wearerInventoryID, ArrayList allModifications) throws ServerArchipelException {
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try {
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?");
			stmtRemove.setLong(1, wearerInventoryID);
			stmtRemove.execute();
			// The delete runs before this check, so a null or empty list clears all stored
			// modifications for the inventory.
			if (allModifications == null || allModifications.size() < 1) {return;}
			Iterator it = allModifications.iterator();
			while (it.hasNext()) {
				WearerInventoryModification pmg = (WearerInventoryModification)it.next();
				// Null entries are skipped without shifting the sequence numbers of the others.
				if (pmg == null) {continue;}
				stmtCreate.setLong(1, wearerInventoryID);
				stmtCreate.setLong(2, pmg.getID());
				stmtCreate.setShort(3, pmg.getSequenceNumber());
				stmtCreate.setLong(4, sysUserID);
				stmtCreate.setTimestamp(5, sysDate);				
				stmtCreate.execute();
			}
		} catch (Exception sqle) {ExceptionHandlerServer.handle(sqle);
		} finally {try{if(stmtCreate != null) stmtCreate.close();if(stmtRemove != null) stmtRemove.close();}catch (Exception ex) {ExceptionHandlerServer.handle(ex);}}
	}

	
	// Y/N column telling whether the customer's product list holds the product
	// (and optionally the size and finishing method) at the given date.
	public static String getExistPLPCForWearerInventory(String tableName, boolean withSize, boolean withFinMethod) {
	// With tableName null, product, size and finishing method become extra placeholders. In every
	// form the size test adds one placeholder for the alternative size ID. The customer and the
	// two dates are always placeholders, in the order customer, DATEINACTIVE, DATEACTIVE.
	return
	"  CASE WHEN EXISTS(" +
	"   SELECT 1 "+
	 	"    FROM PRODUCTLISTPERCUSTOMER PLPC "+
	 	"   WHERE PLPC.CUSTOMER_ID = ? "+
		"\t\t\tAND\tPLPC.PRODUCT_ID = "+((tableName != null)?tableName+".PRODUCT_ID ":"?")+
		(withSize?"     AND (PLPC.SIZEDEFINITION_ID = "+((tableName != null)?tableName+".SIZEDEFINITION_ID":"?")+
		 	" OR PLPC.SIZEDEFINITION_ID = ?) ":"")+
		(withFinMethod?"     AND PLPC.FINISHINGMETHOD_ID = "+((tableName != null)?tableName+".FINISHINGMETHOD_ID ":"?"):"")+
		"     AND PLPC.DATEINACTIVE > ? "+
		"     AND PLPC.DATEACTIVE <= ? "+
	 "  ) THEN 'Y' ELSE 'N' END ";
	}

	public ArrayList getInfoCollection(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date now = new Date(System.currentTimeMillis());
		// The size-star ID is the alternative size accepted by the size-aware EXISTS checks. It is
		// also passed to the product-conversion lookup.
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		// Stays -1 when the employment has no wearer row. The EXISTS flags then match only list
		// rows with customer -1.
		long customerID = -1;

		String sqlStatement =
	 		"  select w.customer_id "+
	 		"    from weareremployment we, wearer w "+
	 		"   where we.wearer_id = w.wearer_id "+
	 		"     and we.weareremployment_id = ? ";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {customerID = rs.getLong(1);}
			// Closed here because stmt and rs are reassigned below and the finally block closes
			// only the last pair.
			DbUtils.close(rs, stmt);

			sqlStatement = 	
				"SELECT A.WEARERINVENTORY_ID, A.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,   A.FINISHINGMETHOD_ID, A.EMBLEMTEMPLATE_ID, "+
				" A.SPECIALGRADE_ID, A.MAXINVENTORY, A.FREEOFCHARGEQTY, A.CIRCINVENTORY, A.CHANGESPERWEEK, "+
				" A.SYSTEMUSER_ID, A.TIMESTAMP, A.MAXFREEOFCHARGE, A.DATEACTIVE, A.DATEINACTIVE, A.SWINGSUITSTATUS, A.SEASON_ID, A.QTYTOBERETURNEDREPLACEMENT,"+
				"A.QTYTOBERETURNEDDECREASEMAX, A.TEMPORARYRENTSTOPSTARTDATE,A.TEMPORARYRENTSTOPENDDATE , A.REMARK, "+
				" A.DISPENSECREDIT, A.PERSONALIZEDGARMENT, a.returnedqty, A.ISSUEDQUIT, A.QTYTOBERETURNEDDECREASEFREE  , " +
				getExistPLPCForWearerInventory("A", false, false)+", "+
				getExistPLPCForWearerInventory("A", true, false)+", "+
				getExistPLPCForWearerInventory("A", true, true)+
	 		" FROM WEARERINVENTORY A "+
	 		" WHERE A.WEAREREMPLOYMENT_ID = ?  ";
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order follows the SQL text: three EXISTS columns, each with customer,
			// optional size-star ID, then DATEINACTIVE and DATEACTIVE dates, and finally the
			// employment ID in the WHERE clause. Adding a column or flag to the select shifts
			// these bindings.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, wearerEmploymentID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				long id = rs.getLong(1);
				WearerInventory wearerinventory = new WearerInventory(id);
				wearerinventory.setDbFlag('X');
				wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
				wearerinventory.setProduct(new Product(rs.getLong(3)));
				wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				// An ID of 0 from getLong means SQL NULL or no reference, so the link is left null
				// and no detail load runs for it.
				if (rs.getLong(6) == 0) {wearerinventory.setEmblemTemplate(null);} 
				else {wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));}
				if (rs.getLong(7) == 0) {wearerinventory.setSpecialGrade(null);} 
				else {wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));}
				wearerinventory.setMaxInventory(rs.getInt(8));
				wearerinventory.setFreeOfChargerQty(rs.getInt(9));
				wearerinventory.setCircInventory(rs.getInt(10));
				wearerinventory.setChangesPerWeek(rs.getInt(11));
				wearerinventory.setSystemUserID(rs.getLong(12));
				wearerinventory.setTimestamp(rs.getTimestamp(13));
				wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
				wearerinventory.setDateActive(rs.getDate(15));
				wearerinventory.setDateInActive(rs.getDate(16));
				wearerinventory.setSwingSuitStatus(rs.getShort(17));
				if (rs.getLong(18) == 0) {wearerinventory.setSeason(null);} 
				else {wearerinventory.setSeason(new Season(rs.getLong(18)));}
				pdProduct.loadInfo(trans, wearerinventory.getProduct());
				pdSizeDefinition.loadInfo(trans, wearerinventory.getSizeDefinition());
				pdFinishingMethod.loadInfo(trans, wearerinventory.getFinishingMethod());
				if (wearerinventory.getSpecialGrade() != null) {pdQualityGrade.loadInfo(trans, wearerinventory.getSpecialGrade());}
				if (wearerinventory.getEmblemTemplate() != null) {pdEmblemTemplate.loadInfo(trans, wearerinventory.getEmblemTemplate());}
				if (wearerinventory.getSeason() != null) {
					pdSeason.loadInfo(trans, wearerinventory.getSeason());
					pdSeasonType.loadInfo(trans,wearerinventory.getSeason().getSeasonType());
				}
				wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(19));
				wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(20));
				wearerinventory.setTemporaryRentStopStartDate(rs.getDate(21));
				wearerinventory.setTemporaryRentStopEndDate(rs.getDate(22));
				wearerinventory.setRemark(rs.getString(23));
				wearerinventory.setDispenseCredit(rs.getInt(24));
				// This throws if PERSONALIZEDGARMENT is NULL. The exception is handled by the
				// outer catch, and the list built so far is returned.
				wearerinventory.setPersonalizedGarment(rs.getString(25).equals("Y"));
				wearerinventory.setReturnedQty(rs.getInt(26));
				wearerinventory.setIssuedQuit(rs.getInt(27));
				wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(28));
				// The price comes either from the product list per customer or from the
				// inventory's own price rows, never from both.
				if (takePriceFromWearerFunction(trans, wearerinventory)) {
					wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
				} else {
					wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
					wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
				}
				wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
				wearerinventory.setWorkOrder(getReplacementWorkOrder(trans, wearerinventory.getID()));
				// Columns 29 to 31 are the three EXISTS flags in select order: product only,
				// product plus size, and product plus size plus finishing method.
				idx=29;
				// The product counts as defined only if the product list holds it at today's date
				// and the product itself is active. The finishing method uses the same rule.
				wearerinventory.getProduct().setProductDefined(rs.getString(idx++).equalsIgnoreCase("Y") && wearerinventory.getProduct().isActive());
				wearerinventory.getSizeDefinition().setProductSizeDefined(rs.getString(idx++).equalsIgnoreCase("Y"));
				wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(rs.getString(idx++).equalsIgnoreCase("Y") && wearerinventory.getFinishingMethod().isActive());

				// Without a conversion, the destination and start date keep whatever the new
				// object holds by default.
				ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(trans, id, sizeStarID);
				if (pc != null){
					String destinationProductConversion = pc.getDestinationProduct() != null ? pc.getDestinationProduct().getCode(): null;
					wearerinventory.setDestinationProductConversion(destinationProductConversion);
					wearerinventory.setStartDateProductConversion(pc.getStartDate());
				}
				al.add(wearerinventory);
			}
		} catch (Exception e) {ExceptionHandlerServer.handle(e);} 
		finally {DbUtils.close(rs, stmt);}
		return al;
	}

    /**
     * Returns every inventory line of one wearer employment, with product, size, finishing method,
     * grade, emblem and season filled in from the same query. The list is empty when nothing
     * matches. It may be null or partial if the exception handler returns instead of throwing.
     */
    @Override
    public ArrayList getInfoWearerInventory(Transaction trans, long wearerEmploymentID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory wearerinventory;
        ArrayList al = null;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The reads below walk this select list by position, so any column added, removed or
            // moved here must be mirrored in the idx sequence. Only the WHERE clause holds a
            // literal "?". The four description subselects built without a language argument
            // account for parameters 1 to 4.
            String sqlStatement =
                    "SELECT " +
                            "W.WEARERINVENTORY_ID, " +
                            "W.WEAREREMPLOYMENT_ID, " +
                            "W.PRODUCT_ID, " +
                            "W.SIZEDEFINITION_ID, " +
                            "W.FINISHINGMETHOD_ID, " +
                            "W.EMBLEMTEMPLATE_ID, " +
                            "W.SPECIALGRADE_ID, " +
                            "W.MAXINVENTORY, " +
                            "W.FREEOFCHARGEQTY, " +
                            "W.CIRCINVENTORY, " +
                            "W.CHANGESPERWEEK, " +
                            "W.SYSTEMUSER_ID, " +
                            "W.TIMESTAMP, " +
                            "P.CODE, " +
                            getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
                            getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                            "S.CODE, " +
                            getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                            "F.CODE, " +
                            getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                            "q.code, " +
                            getCFsDescriptionSubSelect("q.qualitygrade_id", "qualitygrade") + ", " +
                            "q.priority, " +
                            "e.code, " +
                            "e.description, " +
                            "W.MAXFREEOFCHARGE, " +
                            " W.FREEOFCHARGEQTY, " +
                            "W.DATEACTIVE, " +
                            "W.DATEINACTIVE, " +
                            "W.SWINGSUITSTATUS, " +
                            "W.SEASON_ID, " +
                            "a.code, " +
                            getCFsDescriptionSubSelect("a.seasontype_id", "seasontype",
                                    getSession().getCurrentLanguage().getID() + "") + ", " +
                            "p.recordpassivestock " +
                            ", w.dispensecredit, w.personalizedgarment, " +
                            "w.returnedqty, w.qtytobereturnedreplacement ," +
                            "w.qtytobereturneddecreasemax , w.qtytobereturneddecreasefree, " +
                            "w.temporaryrentstopstartdate , w.temporaryrentstopenddate , w.remark " +
                            ", P.USEGRADECATEGORYDEFECT, P.DEFAULTRETURNGRADE_ID " +
                            " ,(SELECT CODE FROM QUALITYGRADE QG WHERE QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID) " +
                            ", (select DESCRIPTION from QUALITYGRADE_DESC where QUALITYGRADE_DESC.QUALITYGRADE_ID=P.DEFAULTRETURNGRADE_ID and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") " +
                            " , P.MINAPPROVALQTY " +
                            " FROM WEARERINVENTORY W " +
                            "       left outer join qualitygrade q on w.specialgrade_id = q.qualitygrade_id  " +
                            "       left outer join emblemtemplate e on w.emblemtemplate_id = e.emblemtemplate_id  " +
                            "       left outer join season a on w.season_id = a.season_id " +
                            "   , PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F " +
                            " WHERE W.WEAREREMPLOYMENT_ID = ? AND " +
                            "W.PRODUCT_ID = P.PRODUCT_ID AND " +
                            "W.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND " +
                            "W.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters 1 to 4 feed the product, size, finishing method and quality grade
            // description subselects in the order they appear. The employment id must stay last,
            // at parameter 5.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, getSession().getCurrentLanguage().getID());
            stmt.setLong(5, wearerEmploymentID);

            rs = stmt.executeQuery();

            DescriptionObject dobj;
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                wearerinventory = new WearerInventory(id);
                wearerinventory.setDbFlag('X');

                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));

                Product product = new Product(rs.getLong(idx++));
                wearerinventory.setProduct(product);

                SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                wearerinventory.setSizeDefinition(size);

                FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                wearerinventory.setFinishingMethod(fm);

                EmblemTemplate et = null;
                // getLong returns 0 for SQL NULL. The outer join to emblemtemplate therefore
                // yields 0 when there is no emblem, and the reference is left null.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    et = new EmblemTemplate(rs.getLong(idx));
                    wearerinventory.setEmblemTemplate(et);
                }
                // The index advances once whichever branch ran, so the next column stays aligned.
                idx++;

                // A NULL SPECIALGRADE_ID also reads as 0 and leaves the special grade null.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(idx)));
                }
                idx++;


                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setFreeOfChargerQty(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));

                wearerinventory.setSystemUserID(rs.getLong(idx++));
                wearerinventory.setTimestamp(rs.getTimestamp(idx++));


                // Position 14. The 13 inventory columns before this have all been consumed.
                product.setCode(rs.getString(idx++));

                //========================= set desc ==========================
                product.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(getSession().getCurrentLanguage());
                product.addLongDescription(dobj);


                size.setCode(rs.getString(idx++));
                //========================= set desc ==========================
                size.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));


                fm.setCode(rs.getString(idx++));
                //========================= set desc ==========================
                fm.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                // The grade columns are always selected even when the outer join found nothing. A
                // row without a grade must still step past all three of them.
                if (wearerinventory.getSpecialGrade() != null) {
                    wearerinventory.getSpecialGrade().setCode(rs.getString(idx++));
                    //========================= set desc ==========================
                    wearerinventory.getSpecialGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setPriority(rs.getInt(idx++));
                } else {
                    // skip grade code, description and priority
                    idx += 3;
                }
                // Same rule for the emblem: two columns, code and description, are skipped when
                // there is no emblem.
                if (wearerinventory.getEmblemTemplate() != null) {
                    wearerinventory.getEmblemTemplate().setCode(rs.getString(idx++));
                    wearerinventory.getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    // skip emblem code and description
                    idx += 2;
                }

                wearerinventory.setMaxFreeOfCharge(rs.getInt(idx++));
                // FREEOFCHARGEQTY appears twice in the select list. This second read overwrites
                // the value set earlier from the same column.
                wearerinventory.setFreeOfChargerQty(rs.getInt(idx++));


                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));
                wearerinventory.setSwingSuitStatus(rs.getShort(idx++));
                // With no season, the id, season code and season type description are skipped
                // together, 3 columns in all. The season branch below reads exactly those three.
                if (rs.getLong(idx) == 0) {
                    wearerinventory.setSeason(null);
                    // skip season id, code and season type description
                    idx += 3;
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(idx++)));
                    wearerinventory.getSeason().setCode(rs.getString(idx++));
                    // Only the season type's description in the current language is known here.
                    // The season type is created without an id.
                    wearerinventory.getSeason().setSeasonType(new SeasonType());
                    wearerinventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }
                wearerinventory.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
                wearerinventory.setDispenseCredit(rs.getInt(idx++));
                wearerinventory.setPersonalizedGarment(rs.getString(idx++).equals("Y"));

                wearerinventory.setReturnedQty(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(idx++));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
                wearerinventory.setRemark(rs.getString(idx++));

                // This column is compared as "Y".equals(...), so a NULL value reads as false.
                wearerinventory.getProduct().setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                // A NULL DEFAULTRETURNGRADE_ID reads as 0, so the product always gets a default
                // grade object, possibly with id 0 and null code and description.
                wearerinventory.getProduct().setDefaultQualityGrade(new QualityGrade(rs.getLong(idx++)));
                wearerinventory.getProduct().getDefaultQualityGrade().setCode(rs.getString(idx++));
                wearerinventory.getProduct().getDefaultQualityGrade().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                wearerinventory.getProduct().setMinApprovalQty(rs.getInt(idx++));

                // The price comes from one of two sources. Either it is taken through the wearer
                // function, or the stored inventory prices are loaded and the actual price is
                // taken from them. Only the second path fills the default price list.
                if (takePriceFromWearerFunction(trans, wearerinventory)) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
                }


                // Modifications are loaded per row with the same transaction, so each row costs
                // further queries on top of the pricing calls.
                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
                al.add(wearerinventory);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed on every path. The connection belongs to the
            // caller's transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * loadAll
     *
     * @param trans              Transaction
     * @param wearerEmploymentID long
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAll(Transaction trans, long wearerEmploymentID)
            throws ServerArchipelException {

        return getInfoCollection(trans, wearerEmploymentID);
    }

    /**
     * getShortWearerInventoryForCustomer
     *
     * @param customerID long
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getShortWearerInventoryForCustomer(long customerID, boolean onlyActive,
                                                        SelectionCriteria sc, boolean onlyNotCompletedChargeable,
                                                        boolean onlyNotCompletedFreeExtra, boolean showPrice)
            throws ServerArchipelException {
        // Kept null until obtained, so the finally block also runs when getTransaction itself
        // fails.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return getShortWearerInventoryForCustomer(trans, customerID, onlyActive,
                    sc, onlyNotCompletedChargeable,
                    onlyNotCompletedFreeExtra, showPrice);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	@SuppressWarnings("rawtypes")
	public ArrayList getShortWearerInventoryForCustomer(Transaction trans, long customerID,
				boolean onlyActive, SelectionCriteria sc, boolean onlyNotCompletedChargeable, boolean onlyNotCompletedFreeExtra, boolean showPrice)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ABSArrayList al = null;
		PreparedStatement stmtModif = null;
		ResultSet rsModif = null;

		// now and today both hold the current date. now feeds the product-list subselects, and
		// today feeds the remaining date placeholders.
		Date now = new Date(System.currentTimeMillis());
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		
		boolean hasContractPo = false;
		
		try {
			// If the module lookup fails, the error is only logged and the query runs as if there
			// were no contract purchase orders. In that case columns 77 to 83 are neither selected
			// nor read.
			hasContractPo = AppServer.getInstance().hasModule("CONTRACTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}

		try {
			// DISTINCT collapses duplicate rows that the joins could produce for one inventory
			// line.
			String sqlStatement = "select DISTINCT WEARER.WEARER_ID, WEARER.WEARERNUMBER" +
				", WEARER.FULLNAME, WEARER.DATEACTIVE, WEARER.DATEINACTIVE" +
				",  PRODUCT.PRODUCT_ID" +
				",  SIZEDEFINITION.SIZEDEFINITION_ID" +
				",   FINISHINGMETHOD.FINISHINGMETHOD_ID" + 
				",   WEARERINVENTORY.WEARERINVENTORY_ID" +
				", WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID" +
				", WEAREREMPLOYMENT.SEQUENCENUMBER" +
				",  WEARERINVENTORY.SYSTEMUSER_ID" +
				", WEARERINVENTORY.TIMESTAMP" + 
				",  WEARERINVENTORY.SPECIALGRADE_ID" +
				",  WEARERINVENTORY.MAXINVENTORY" +
				", WEARERINVENTORY.FREEOFCHARGEQTY" +
				", WEARERINVENTORY.CIRCINVENTORY" + 
				",  WEARERINVENTORY.CHANGESPERWEEK" +
				", WEARERINVENTORY.EMBLEMTEMPLATE_ID" +
				", WEARERINVENTORY.MAXFREEOFCHARGE" +
				", WEARERINVENTORY.DATEACTIVE" +
				",  WEARERINVENTORY.DATEINACTIVE" + 
				", WEARERINVENTORY.SWINGSUITSTATUS" +
				", WEARERINVENTORY.SEASON_ID, SEASON.CODE" +
				
				",  WEARERINVENTORY.TEMPORARYRENTSTOPSTARTDATE" +
				", WEARERINVENTORY.TEMPORARYRENTSTOPENDDATE" +
				", WEARER.SEARCHNAME" +
				", WEARERINVENTORY.REMARK" +
				",  WEARERINVENTORY.DISPENSECREDIT" +
				", WEARERINVENTORY.PERSONALIZEDGARMENT, " +
				
				" PRODUCT.CODE, " +
				getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",SIZEDEFINITION.CODE," + 
				getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",FINISHINGMETHOD.CODE," +
				getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",QUALITYGRADE.CODE," +
				getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession().getCurrentLanguage().getID())) +
				",EMBLEMTEMPLATE.CODE, EMBLEMTEMPLATE.DESCRIPTION, " +
				getCFsDescriptionSubSelect("SEASONTYPE.SEASONTYPE_ID", "SEASONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) +
				(showPrice ? ", (select t.price from wearerinvprice t where t.wearerinventory_id = WEARERINVENTORY.wearerinventory_id\n" +
				"        and t.startdate = (select max(w.startdate) from wearerinvprice w\n" +
				"                       where w.wearerinventory_id = t.wearerinventory_id and w.startdate <= ?)) " : ", null")+
				", " +
				" DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION, " +
				" DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, " +
				" DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION, " +
				" CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, " +
				" CC2.COSTCENTER_ID, CC2.CODE, CC2.DESCRIPTION, " +
				" WEARERINVENTORY.ISSUEDQUIT , " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", false, false) + ", " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", true, false) + ", " +
				getExistPLPCForWearerInventory("WEARERINVENTORY", true, true) + ", " +
				"PRODUCT.ACTIVE, FINISHINGMETHOD.ACTIVE, " +
				" WEAREREMPLOYMENT.Locker_ID," + 
				" DP2.CODE, DP2.description, " +
				" WEAREREMPLOYMENT.GarmentDispenser_ID, " +
				" DP3.CODE, DP3.description, " +
				" WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID, WEARERINVOICECATEGORY.CODE, WEARERINVOICECATEGORY.DESCRIPTION, " +
	 			" LOCKER.LOCKER_ID, " + 
				" LOCKER.BANK, " +
				" LOCKER.LOCKER " +
				(hasContractPo ? 
				", WEARERINVENTORY.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE " +
				", CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER "	: " ");
			

			sqlStatement = sqlStatement +
				" from WEARER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD, WEAREREMPLOYMENT" +
				"             left outer join DELIVERYPOINT DP on WEAREREMPLOYMENT.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID" +    
				"   left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID" +
				"  left outer join (garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on garmentdispenser.garmentdispenser_ID = WEAREREMPLOYMENT.garmentdispenser_ID" +  
				"," +
				"      DEPARTMENT, DISTRIBUTIONPOINT, COSTCENTER CC, COSTCENTER CC2, WEARERINVENTORY" +
				"             left outer join (SEASON left outer join SEASONTYPE on SEASON.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID) on SEASON.SEASON_ID = WEARERINVENTORY.SEASON_ID" +
				"             left outer join EMBLEMTEMPLATE on EMBLEMTEMPLATE.EMBLEMTEMPLATE_id = WEARERINVENTORY.EMBLEMTEMPLATE_ID" +
				"             left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_ID =  WEARERINVENTORY.SPECIALGRADE_ID" +
				"             left outer join WEARERINVOICECATEGORY on WEARERINVOICECATEGORY.WEARERINVOICECATEGORY_ID =  WEARERINVENTORY.WEARERINVOICECATEGORY_ID " +
				(hasContractPo ?
						"       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = WEARERINVENTORY.CONTRACTPURCHASEORDER_ID" +
						"        left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = WEARERINVENTORY.CONTRACTPURCHASEORDERLINE_ID "
						: "") + 
				" where" +
				" WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID and " +
				" WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
				" WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID and  " +
				" WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and " +
				" WEARERINVENTORY.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
				" AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
				" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
				" AND CC.COSTCENTER_ID = DEPARTMENT.COSTCENTER_ID " +
				" AND CC2.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID ";
			
			// These two pseudo-fields have no column, so they become fixed SQL here. They are
			// removed from sc so getSQLWhere does not render them again. The caller's sc is
			// changed by this.
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("totalcircInventory");
				if (co != null) {
					sqlStatement = sqlStatement +
					"AND ((WEARERINVENTORY.Circinventory + WEARERINVENTORY.FREEOFCHARGEQTY) > 0) ";
					sc.removeCondition(co);
				}
				co = sc.getConditionForField("totalmaxInventory");
				if (co != null) {
					sqlStatement = sqlStatement +
					"AND ((WEARERINVENTORY.Maxinventory + WEARERINVENTORY.MAXFREEOFCHARGE) > 0) ";
					sc.removeCondition(co);
				}
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			// The activity check binds today in the position right after the selection-criteria
			// values.
			if (onlyActive) {
				sqlStatement = sqlStatement + " and ? between WEARER.DATEACTIVE and WEARER.Dateinactive ";
			} 

			sqlStatement = sqlStatement.concat(" AND WEARER.CUSTOMER_ID = ? ");
			
			// Both completion filters require the inventory to be active today, and the wearer to
			// be a pool dummy or the garment to be personalized. This shared condition takes one
			// date placeholder.
			if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {			
				sqlStatement = sqlStatement +
					"and ? between WEARERINVENTORY.Dateactive and " +
					"WEARERINVENTORY.Dateinactive " +
					"AND (WEARER.DUMMYFORPOOL = 'Y' OR " +
					"(WEARER.DUMMYFORPOOL = 'N' AND " +
					"WEARERINVENTORY.PERSONALIZEDGARMENT = 'Y')) ";
			}

			// Chargeable rows are kept only if their earliest product conversion start is after
			// today. With no conversion, nvl gives the maximum date, so the row passes. The
			// customer, size-star, max-date and today values bound later belong to this subselect,
			// in that order.
			if (onlyNotCompletedChargeable) {
				sqlStatement = sqlStatement +
					"and (nvl((SELECT MIN(PC.STARTDATE) "+
					PDProductConversion.getSqlProdConvForWearerInventoryCustomer("WEARERINVENTORY", false) + 
					"),?) > ?) ";
				
				// Remaining chargeable quota is max inventory minus circulating inventory, where
				// substituted unique and non-unique items are not counted as circulating. The row
				// is kept only if this quota exceeds the open quantity (ordered minus filled minus
				// cancelled) on matching work order lines. Lines with inventory trigger 5 and the
				// two status codes bound later are excluded. Example: max 10, circ 8 of which 2
				// substituted gives quota 4, so it passes if open work order lines total 3 or
				// less.
				sqlStatement = sqlStatement +
					"and (WEARERINVENTORY.Maxinventory - (WEARERINVENTORY.Circinventory - " +
					" (select nvl(count(ui.uniqueitem_id), 0)\r\n" + 
					"  from uniqueItem ui, Uniqueitemnonpool uinp\r\n" + 
					" where ui.uniqueitem_id = uinp.uniqueitem_id\r\n" + 
					"   and uinp.wearerinventory_id = WEARERINVENTORY.wearerinventory_id \r\n" + 
					"   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null)) - " +
					"   (select nvl(count(nui.nonuniqueitem_id), 0)\r\n" + 
					"          from nonuniqueitem nui\r\n" + 
					"         where nui.wearerinventory_id =  WEARERINVENTORY.wearerinventory_id \r\n" + 
					"           and (nui.substituteforproduct_id is not null or\r\n" + 
					"               nui.substituteforsizedefinition_id is not null))\r\n" + 
					"               ) )> " +
						"(select  /*+index(WORKORDERLINE, XIE2WORKORDERLINE) */ coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - " +
					"WORKORDERLINE.QUANTITYFILLED - " +
					"WORKORDERLINE.QUANTITYCANCELLED),0) " +
					"from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
					"where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
					"WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
					" AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
					" AND WORKORDER.STATUS_ID = STATUS.STATUS_ID" +
					" AND REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
					" AND REASONCODE.INVENTORYTRIGGER <>  " + 5 +
					" AND STATUS.CODE <> ? " +
					" AND STATUS.CODE <> ? " +
					" AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
					" AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = " +
					"WEARERINVENTORY.SIZEDEFINITION_ID " +
					" AND WORKORDERLINE.FINISHINGMETHOD_ID = " +
					"WEARERINVENTORY.FINISHINGMETHOD_ID) ";
			}
			
			// The free-extra rule keeps a row while the unused free quota (max free of charge
			// minus free qty) exceeds open garment-reason work order lines. The trigger and
			// invoice-adjustment values for this subselect are bound last.
			if (onlyNotCompletedFreeExtra) {
				
				sqlStatement = sqlStatement +
					"AND (WEARERINVENTORY.MAXFREEOFCHARGE - WEARERINVENTORY.FREEOFCHARGEQTY) > " +
					"(SELECT coalesce(SUM(WORKORDERLINE.QUANTITYORDERED - " +
					"WORKORDERLINE.QUANTITYFILLED - " +
					"WORKORDERLINE.QUANTITYCANCELLED),0) " +
					"from WORKORDERLINE, WORKORDER, STATUS, REASONCODE " +
					"where WORKORDER.WEAREREMPLOYMENT_LINK_ID = " +
					"WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " +
					"AND WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
					"AND WORKORDER.STATUS_ID = STATUS.STATUS_ID " +
	   				"AND STATUS.CODE <> ? " +
					"AND STATUS.CODE <> ? " +
					"AND WORKORDERLINE.PRODUCT_LINK_ID = WEARERINVENTORY.PRODUCT_ID " +
					"AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = " +
					"WEARERINVENTORY.SIZEDEFINITION_ID " +
					"AND WORKORDERLINE.FINISHINGMETHOD_ID = " +
					"WEARERINVENTORY.FINISHINGMETHOD_ID " +
					"AND WORKORDERLINE.REASONCODE_ID = REASONCODE.REASONCODE_ID " +
					"AND REASONCODE.GARMENTREASON = 'Y' " +
					"AND REASONCODE.INVENTORYTRIGGER = ? " +
					"AND REASONCODE.INVOICEADJUSTMENT <> ? ) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

			//set parameters
			int idx = 1;
			
			// The price subselect is the first placeholder in the statement, so its date must be
			// bound before anything else. When showPrice is false, the column is the literal null,
			// which keeps every later column index unchanged.
			if(showPrice) 	stmt.setDate(idx++, today);
			
			// These eleven values fill the placeholders of the three
			// getExistPLPCForWearerInventory subselects in the select list. They must stay in the
			// order those subselects emit them and ahead of any WHERE placeholders.
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, now);
			stmt.setDate(idx++, now);

			// idx must advance by exactly the number of values doBindVariables binds. Conditions
			// with relational operator 13 or 14 are not counted, so the later bindings start at
			// the right position.
			if (sqlWhere != null) {
				int condNo = 0;
				if (sc != null && sc.getNoConditions() > 0) {
					for (int i = 0; i < sc.getNoConditions(); i++) {
						if (sc.getRelOperator(i) != 14 &&
								sc.getRelOperator(i) != 13) {
							condNo++;
						}
					}					
				}
				doBindVariables(idx, stmt, sc);
				idx += condNo;
			}
			

			if (onlyActive) {
				stmt.setDate(idx++, today);
			} 

			stmt.setLong(idx++, customerID);
			
			if (onlyNotCompletedChargeable || onlyNotCompletedFreeExtra) {			
				stmt.setDate(idx++, today);
			}
			
			// The order here must match the placeholder order in the chargeable SQL: conversion
			// subselect first, then the two status codes.
			if (onlyNotCompletedChargeable) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, sizeStarID);
				stmt.setDate(idx++, ABSUtil.getABSMaxDate());
				stmt.setDate(idx++, today);
				stmt.setString(idx++, "40");
				stmt.setString(idx++, "30");

			}
			
			// Same status codes as the chargeable filter, followed by inventory trigger 5 and
			// invoice adjustment 1.
			if (onlyNotCompletedFreeExtra) {
				stmt.setString(idx++, "40");
				stmt.setString(idx++, "30");
				stmt.setInt(idx++, 5);
				stmt.setInt(idx++, 1);
			}

			if (logger.isDebugEnabled()) {					
				logger.debug("getShortWearerInventoryForCustomer, SQL: " + sqlStatement);
			};

			rs = stmt.executeQuery();
			// The list is sized from the fetch size. Its add result decides below whether reading
			// goes on.
			al = new ABSArrayList(ExceptionHandlerServer.getErrorLog(), rs.getFetchSize());

			//prepare statement for getting modification DTOCode's 
			String sqlModif = "SELECT WIM.MODIFICATION_ID, \n" +
						   "       M.CODE, \n" +
						   "       (SELECT MD.DESCRIPTION FROM MODIFICATION_DESC MD WHERE MD.MODIFICATION_ID = M.MODIFICATION_ID AND MD.LANGUAGE_ID = ?) \n" +
						   "FROM WEARERINVENTORYMODIFICATION WIM, MODIFICATION M \n" +
						   "WHERE WIM.WEARERINVENTORY_ID = ? \n" +
						   "      AND WIM.SEQUENCENUMBER = ? \n" +
						   "      AND WIM.MODIFICATION_ID = M.MODIFICATION_ID ";

			stmtModif = con.prepareStatement(sqlModif);
			
			long id = -1;
			DTOWearer dtoWearer = null;
			DTOCode dtoSpecialGrade = null;
			DTOCode dtoEmblemTemplate = null;
			DTOWearerEmploymentSmall dtoWearerEmployment = null;
			DTOWearerInventorySmall dtoWearerInventory = null;
			DTOContractPurchaseOrder dtoContractPurchaseOrder = null;
			DTOContractPurchaseOrderLine dtoContractPurchaseOrderLine = null;
			
			Double actualPrice = null;
			
			DTOCode dtoDeliveryPoint = null;
			
			DTOCode[] wearerInventoryModification = new DTOCode[3];
			
			while (rs.next()) {
				// Column positions follow the select list exactly. Inserting a column shifts every
				// later getXxx index, including the optional price at 43 and contract columns from
				// 77.
				dtoWearer = new DTOWearer(rs.getLong(1), null, rs.getDate(5), rs.getLong(2), 
												  rs.getString(3), rs.getString(28), 
												  rs.getDate(4));
				dtoDeliveryPoint = null;
	            // A delivery point is built only for a positive, non-null id. Otherwise the field
	            // stays null for this row.
	            id = rs.getLong(44);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoDeliveryPoint = new DTOCode(id, rs.getString(45), rs.getString(46));
	            }

	            // Column 65 is the employment's locker id. Its delivery point comes from the inner
	            // join, so code and description exist whenever the id is not null.
	            long lockerID = rs.getLong(65);
	            DTOCode lockerDelPoint = null;
	            if (!rs.wasNull())
	                lockerDelPoint = new DTOCode(lockerID, rs.getString(66), rs.getString(67));
	            
	            long garmDispenserID = rs.getLong(68);
	            DTOCode garmDispenserDelPoint = null;
	            if (!rs.wasNull())
	            {
	                garmDispenserDelPoint = new DTOCode(garmDispenserID, rs.getString(69), rs.getString(70));
	            }
	            // Department, distribution point and cost center come from inner joins, so they
	            // are always present for a row.
	            dtoWearerEmployment = 
				new DTOWearerEmploymentSmall(rs.getLong(10), dtoWearer,
											 new DTONumber(rs.getLong(47), rs.getLong(48), rs.getString(49)), // department
											 rs.getShort(11),
											 null,
											 dtoDeliveryPoint,
											 new DTONumber(rs.getLong(50), rs.getLong(51), rs.getString(52)), // distribution point
											 new DTOCode(rs.getLong(56), rs.getString(57), rs.getString(58)), // cost center
											 null,
											 lockerDelPoint,
											 null,
											 garmDispenserDelPoint,
											 0,
											 null, 
											 null,
											 'X');


	            // Special grade and emblem template are outer joins. A null or non-positive id
	            // leaves the DTO null.
	            dtoSpecialGrade = null;
	            id = rs.getLong(14);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoSpecialGrade = new DTOCode(id, rs.getString(38), rs.getString(39));
	            }

	            dtoEmblemTemplate = null;
	            id = rs.getLong(19);
	            if (id > 0 && (!rs.wasNull())) {
	                dtoEmblemTemplate = new DTOCode(id, rs.getString(40), rs.getString(41));
	            }

                // The price stays null when no wearerinvprice row starts on or before today, or
                // when showPrice is false.
                actualPrice = null;
                double price = rs.getDouble(43);
                if(! rs.wasNull())
                    actualPrice = price;

				// get modifications
                long wiID = rs.getLong(9);
				
				// Up to three modifications per inventory line, keyed by sequence numbers 1 to 3.
				// Each slot is reset first, so a missing sequence gives null instead of the
				// previous row's value. Only the first matching row per sequence is used.
				for (int i = 0; i < 3; i++) {
					wearerInventoryModification[i] = null;
					stmtModif.setLong(1, getSession().getCurrentLanguage().getID());
					stmtModif.setLong(2, wiID);
					stmtModif.setInt(3, i + 1); 
					rsModif = stmtModif.executeQuery();
					if (rsModif.next()) {
						wearerInventoryModification[i] = new DTOCode(rsModif.getLong(1), rsModif.getString(2), rsModif.getString(3));
					}
				}

				// init contract purchase order
				if (hasContractPo) {
					// These objects are rebuilt per row only with the module. Without it they stay
					// null for every row.
					dtoContractPurchaseOrder = new DTOContractPurchaseOrder(rs.getLong(77), rs.getString(78), rs.getDate(79), rs.getDouble(80), rs.getDouble(81));
					dtoContractPurchaseOrderLine = new DTOContractPurchaseOrderLine(rs.getLong(82), rs.getInt(83));
				}
				// construct complete DTO
	            dtoWearerInventory = new DTOWearerInventorySmall(wiID,
																 dtoWearerEmployment,
																 rs.getInt(17), // circ inventory
																 rs.getInt(18), // changes per week
																 new DTOCode(rs.getLong(6), rs.getString(32), rs.getString(33)), // product
																 new DTOCode(rs.getLong(7), rs.getString(34), rs.getString(35)), // size definition
																 new DTOCode(rs.getLong(8), rs.getString(36), rs.getString(37)), // finishing method
																 wearerInventoryModification[0],
																 wearerInventoryModification[1],
																 wearerInventoryModification[2],
																 rs.getInt(15), // max inventory
																 rs.getInt(16), // free of charge qty
																 rs.getInt(20), // max free of charge
																 dtoSpecialGrade,
																 dtoEmblemTemplate,
																 rs.getDate(21), // from date
																 rs.getDate(22), // to date
																 rs.getString(25), // season code
																 rs.getString(42), // season type description
																 rs.getDate(26),
																 rs.getDate(27), 
																 rs.getString(29),
																 rs.getInt(30),
																 rs.getString(31).equals("Y"),
																 actualPrice,
																 dtoContractPurchaseOrder,
																 dtoContractPurchaseOrderLine);

	            dtoWearerInventory.setSystemUserID(rs.getLong(12));
	            dtoWearerInventory.setTimestamp(rs.getTimestamp(13));
	            dtoWearerInventory.setIssuedQuit(rs.getInt(59));
	            // "Defined" flags need both a product-list entry and active master data. Product
	            // defined also requires the product to be active. Size plus finishing method also
	            // requires the finishing method to be active.
	            dtoWearerInventory.setProductDefined(rs.getString(60).equals("Y") && rs.getString(63).equals("Y"));
	            dtoWearerInventory.setProductSizeDefined(rs.getString(61).equals("Y"));
	            dtoWearerInventory.setProductSizeFmDefined(rs.getString(62).equals("Y") && rs.getString(64).equals("Y"));

	            // The invoice category is an outer join, so it is set only when present.
	            id = rs.getLong(71);
	            if (!rs.wasNull()) {
	                dtoWearerInventory.setWearerInvoiceCategory(
	                        		new DTOCode(id, rs.getString(72), rs.getString(73)));
	            }	 			
	            
	            // Locker bank and number are set only when a locker row was joined. Otherwise they
	            // stay unset.
	            id = rs.getLong(74);
	            if (!rs.wasNull()) {
	            	dtoWearerInventory.setLockerBank(rs.getString(75));
	            	dtoWearerInventory.setLockerLocker(rs.getString(76));
	            }
	            
	            // With the easy-care module, an insurance price is looked up per row for today's
	            // date. This runs an extra query for each inventory line. No price found leaves
	            // the easy-care price unset.
	            if (hasEasyCareModule()) {
	                ProductListPerCustomer plpc = new ProductListPerCustomer();
	                plpc.setCustomerID(customerID);
	                plpc.setProduct(new Product(rs.getLong(6)));
	                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
	                GenericPrice gp = null;
					PricesPDHelper pdPrices = new PricesPDHelper(); 
					gp = pdPrices.findInsurancePrice(trans, customerID, rs.getLong(6), rs.getLong(7), 
							rs.getLong(8), today, false);
					if (gp != null) {
	                	dtoWearerInventory.setEasyCarePrice(gp.getPrice());
	                }
	                
	            }
	            
				// When the list refuses an element, reading stops. The caller gets the rows
				// collected so far.
				if (!al.add(dtoWearerInventory)) {
					break;
				}
			}
		} catch (SQLException e) {
			// On a SQL error the exception handler decides the outcome. If the failure happens
			// before the list is created, al is still null when returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The main result set and statement are closed first, then the last modification
			// result set and statement. A failure while closing is also passed to the handler.
			try {
				DbUtils.close(rs, stmt);
				if (rsModif != null) rsModif.close();
				if (stmtModif != null) stmtModif.close();
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return al;
	}
// end getShortWearerInventoryForCustomer



	
	@Override
	public int getMaxInventory(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{

		return getInfoFromInventory(trans, customerID, invoiceDate, 2);
	}

	
	@Override
	public int getInCircInventory(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{

		return getInfoFromInventory(trans, customerID, invoiceDate, 1);
	}

	
	/**
	 * @param trans
	 * @param customerID
	 * @param invoiceDate
	 * @param columnNo 1 = inventaris in circulatie, 2 = maximum inventaris
	 * @return
	 * @throws ServerArchipelException
	 */
	private int getInfoFromInventory(Transaction trans, long customerID, Date invoiceDate, int columnNo) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;

		try
		{
			// Both sums are always selected so one query serves both callers; columnNo picks which
			// one is read. Circulation is net of returns: 10 in circulation with 3 returned counts
			// as 7.
			String sqlStatement = "select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) ";
				sqlStatement += "from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER ";
				sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
				sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
				sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
				sqlStatement += "WINV.DATEACTIVE <= ? and ";
				sqlStatement += "WINV.DATEINACTIVE >= ? and ";
				sqlStatement += "WINV.CIRCINVENTORY != 0 and ";
				// Keeps a row unless the invoice date falls inside its temporary rent stop period:
				// the stop must start after the date or end before it, or there must be no stop at
				// all.
				sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ";
				sqlStatement += "WINV.TEMPORARYRENTSTOPENDDATE < ? or ";
				// nvl maps a null start date to the year-1 sentinel, so a missing rent stop is
				// treated the same as the sentinel date and the row is kept.
				sqlStatement += "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";
				
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);

			rs = stmt.executeQuery();
			
			// An aggregate query without group by returns one row even when nothing matches, so
			// this branch is only a guard.
			if( !rs.next() )
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

			// With no matching rows the sum is SQL null, and getInt turns that into 0.
			return rs.getInt(columnNo);
		}
		catch (Exception e)
		{
			// Errors are passed to the handler and 0 is returned, so callers cannot tell a failure
			// from an empty inventory.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate ) throws ServerArchipelException
	{
		return getInfoInventoryPerPSFM(trans, customerID, invoiceDate, 1);
	}

	
	@Override
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate ) throws ServerArchipelException
	{
		return getInfoInventoryPerPSFM(trans, customerID, invoiceDate, 2);
	}

	
	/**
	 * @param trans
	 * @param customerID
	 * @param invoiceDate
	 * @param columnNo 1 = inventaris in circulatie, 2 = maximum inventaris
	 * @return
	 * @throws ServerArchipelException
	 */
	private ArrayList<CustomerProdSizeFM> getInfoInventoryPerPSFM(Transaction trans, long customerID, Date invoiceDate, int columnNo) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;
		ArrayList<CustomerProdSizeFM> arrayList = new ArrayList<CustomerProdSizeFM>();
		
		try
		{
			String sqlStatement = "select WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, ";
				// The sum is selected as the fourth column, because the loop below reads it by
				// position 4 for both modes.
				sqlStatement += (columnNo==1)
								? "sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY) "
								: "sum(WINV.MAXINVENTORY) ";
			sqlStatement += "from WEARERINVENTORY WINV, ";
				sqlStatement += 	"WEAREREMPLOYMENT WEMP, ";
				sqlStatement += 	"WEARER ";
				sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
				sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
				sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
				// Unlike the total query, this filters on the wearer's active period, not the
				// inventory row's.
				sqlStatement += "WEARER.DATEACTIVE <= ? and ";
				sqlStatement += "WEARER.DATEINACTIVE >= ? and ";
				sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ";
				sqlStatement += "WINV.TEMPORARYRENTSTOPENDDATE < ? or ";
				// A null temporary rent stop start date is mapped through nvl to the year-1
				// sentinel, so rows that never had a rent stop still pass this filter.
				sqlStatement += "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) ";
			
			// Rows with zero circulation are dropped only in circulation mode; in the other mode
			// they stay when the exists subquery finds a matching work order line.
			if (columnNo == 1)
				sqlStatement += "and WINV.CIRCINVENTORY != 0 ";
			else
				// bij production inventory willen we ook zien als CircInv=0 en er is een wearerinvwelke nu reeds CircInv = 0 aan voet
				sqlStatement += "and (WINV.CIRCINVENTORY != 0 " +
					"or " +	
					"       (WINV.CIRCINVENTORY = 0 and " +
					"        exists " +
					"         (select wol.workorderline_id " +
					"            from wearerinventory newWinv, " +
					"                 workorderline   wol, " +
					"                 wearerinventory oldWinv " +
					"           where newWinv.wearerinventory_id = winv.wearerinventory_id " +
					"             and wol.product_link_id = newWinv.product_id " +
					"             and wol.sizedefinition_link_id = newWinv.sizedefinition_id " +
					"             and wol.finishingmethod_id = newWinv.finishingmethod_id " +
					"             and wol.oldwearerinventory_id = oldWinv.wearerinventory_id " +
					"             and newWinv.weareremployment_id = oldWinv.wearerinventory_id))) ";
			
			// Grouping must list the same three key columns as the select, or the query is
			// rejected.
			sqlStatement += "group by WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, invoiceDate);
			stmt.setDate(3, invoiceDate);
			stmt.setDate(4, invoiceDate);
			stmt.setDate(5, invoiceDate);

			rs = stmt.executeQuery();
			
			while( rs.next() ) //Zijn er actieve garmenten die aan rent staan?
			{
				// Each group becomes one object holding only ids, plus the summed quantity.
				CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(new Customer(customerID), new Product(rs.getLong(1)), new SizeDefinition(rs.getLong(2)), new FinishingMethod(rs.getLong(3)), rs.getInt(4));
				arrayList.add(custProdSizeFM);
			}
		
			return arrayList;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On error null is returned, not an empty list; callers must check for null.
			return null;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	
	/*
	 * --------------------------------------------------
	 * --------- Leasewash ------------------------------
	 * --------------------------------------------------
	 */
	
	@Override
	public ArrayList getWearerInvForLeaseWashToInvoice(Transaction trans, long customerID, Date invoiceDate) throws ServerArchipelException
	{
		return getWearerInvForLeaseWashToInvoice(trans, customerID, invoiceDate, false);
	}

	
	@Override
	public ArrayList getWearerInvForLeaseWashToInvoice(Transaction trans, long customerID, Date invoiceDate,
                                                       boolean hasDeliveredQtyPerInventory) throws ServerArchipelException
	{
		Connection 		con = trans.getConnection();
		PreparedStatement	stmt = null;
		ResultSet 		rs = null;
		
		try
		{
			String sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, ";
			sqlStatement += "WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, ";
			sqlStatement += "WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, ";
			sqlStatement += "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, ";
			sqlStatement += "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, ";
			sqlStatement += "WEARER.DATEACTIVE, WEARER.DATEINACTIVE, ";
			sqlStatement += "WEMP.SEQUENCENUMBER, ";
			sqlStatement += "WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.RETURNEDQTY, WINV.MAXINVENTORY, ";
			sqlStatement += "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR ";
			// The optional subquery adds one bind parameter ahead of all others, which is why its
			// date is set first below.
			sqlStatement += (hasDeliveredQtyPerInventory
								? ", (select --+index(DQI XIF1DELIVEREDQTYPERINVENTORY) \n sum(DQI.QUANTITY) " +
									"from DELIVEREDQTYPERINVENTORY DQI " +
									"              where WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID and " +
									"                     nvl(DQI.INVOICEHEADER_ID, 0) = 0 and DQI.DELIVERYDATE <= ?) delivQtyPerInv "
								: ", null");
			sqlStatement += " from WEARERINVENTORY WINV ";
			// On non-Oracle servers the rows are locked with table hints; on Oracle, the for
			// update clause below does this, so both branches lock the selected inventory rows.
			sqlStatement += isOracleServer() ? "" : " with (holdlock,rowlock) ";
			sqlStatement +=     ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC ";
			sqlStatement +=     ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID ";
			sqlStatement += ", FINISHINGMETHOD FM ";
			sqlStatement += "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and ";
			sqlStatement += "WEMP.WEARER_ID = WEARER.WEARER_ID and ";
			sqlStatement += "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.COSTCENTER_ID = CC.COSTCENTER_ID and ";
			sqlStatement += "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and ";
			sqlStatement += "WEARER.CUSTOMER_ID = ? and ";
			sqlStatement += "WEARER.DATEACTIVE <= ? and ";
			sqlStatement += "WEARER.DATEINACTIVE >= ? and ";
			sqlStatement += "WINV.DATEACTIVE <= ? and ";
			sqlStatement += "WINV.DATEINACTIVE >= ? ";
			// Rows come sorted by employment so the reader sees one employment's inventory
			// together.
			sqlStatement += "order by WINV.WEAREREMPLOYMENT_ID ";
			// for update must stay the last clause of the statement.
			sqlStatement += isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameter positions shift by one when the delivered quantity subquery is present, so
			// the index is counted rather than fixed.
			int index = 1;
			if (hasDeliveredQtyPerInventory)
				stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			stmt.setDate(index++, invoiceDate);
			
			rs = stmt.executeQuery();
			
			// The result set is read here before finally closes it.
			return getWInvFromRS(trans, rs, invoiceDate, false, hasDeliveredQtyPerInventory, false, false);
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally // close allways!!
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/*
	 * --------------------------------------------------
	 * ------------ Trimm & Rent -----------------------
	 * --------------------------------------------------
	 */
	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean countItemsInCirculation) throws ServerArchipelException
	{
		Date drivingDate = null;
		
		// No driving date is passed, and the PLPC-only filter is off.
		return getWearerInvToInvoice(trans, customerID, invoiceDate, false, drivingDate, countItemsInCirculation);
	}

		
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, 
                                           ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException
    {
		// Passes no driving date and leaves temporary rent stops out.
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, null, false, customerActivities, countItemsInCirculation);
	}

	
	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean countItemsInCirculation) throws ServerArchipelException
	{
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, drivingDate, false, countItemsInCirculation);
	}

	
	@Override
	public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean alsoTemporaryRentStop,
                                           boolean countItemsInCirculation) throws ServerArchipelException
	{
		return getWearerInvToInvoice(trans, customerID, invoiceDate, onlyForInactvePLPC, drivingDate, alsoTemporaryRentStop, null, countItemsInCirculation);
	}

  // public methods .............................................................................................................................
  @Override
  public ArrayList getWearerInvToInvoice(Transaction trans, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, Date drivingDate, boolean alsoTemporaryRentStop,
      ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException {
    // Null and an empty list both mean the inventory is not invoiced per activity, so PRODUCT and
    // PRODUCTGROUP are neither joined nor filtered.
    boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = 
        "select --+index(WEMP  XIF683WEAREREMPLOYMENT) \n " +
        "WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, " +
        (countItemsInCirculation ? 
         "( select count(u1.uniqueitem_id)     from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" +
         "   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
         "     and u2.status_id = ?\n" +
         "     and u2.customerowned = 'N'\n" +
         "     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
         "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
         "     and u1.chargedforloss = 'N'\n" +
         "     and u2.stay_id = s.stay_id\n" +
         "     and s.staytype = 1\n" +
         "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
         "     and u1.freeextragarment = 'N' \n" + 
         "and u1.wearerinventory_id = winv.wearerinventory_id ) + " +
         "( SELECT COUNT(A.NONUNIQUEITEM_ID)    FROM NONUNIQUEITEM A\n"+
         "   WHERE A.chargedforloss = 'N'\n"+
         "   AND A.freeitem = 'N' AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv,"
      : "WINV.CIRCINVENTORY, ") +
        "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, " +
        "WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, " +
        "WEARER.DATEACTIVE, WEARER.DATEINACTIVE, " +
        "WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.RETURNEDQTY, WINV.MAXINVENTORY, " +
        "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR " +
        (drivingDate != null ?
         ", (select --+index(DQI XIF1DELIVEREDQTYPERINVENTORY) \n sum(DQI.QUANTITY) from DELIVEREDQTYPERINVENTORY DQI" +
         "\t\t\t\t\t\t\t \twhere WINV.WEARERINVENTORY_ID = DQI.WEARERINVENTORY_ID and " +
         "\t\t\t\t\t\t\t\t\t\t\tnvl(DQI.INVOICEHEADER_ID, 0) = 0 and DQI.DELIVERYDATE <= ?) delivQtyPerInv "
        : ", null") +
        " , (select count(u1.uniqueitem_id) from uniqueitemnonpool u1, uniqueitem u2 " +
        "                where u1.wearerinventory_id = winv.wearerinventory_id " +
        "                and u1.uniqueitem_id = u2.uniqueitem_id " +
        "                and u2.status_id =  " + getStatusInCircID() +
        "                and u2.customerowned = 'Y'), " +
        "WINV.TEMPORARYRENTSTOPSTARTDATE, WINV.TEMPORARYRENTSTOPENDDATE, WINV.CONTRACTPURCHASEORDER_ID, WINV.CONTRACTPURCHASEORDERLINE_ID,  " +
        "WINV.OLD_MAXINVENTORY, WINV.OLD_CHANGESPERWEEK, WINV.REPL_STILLTOBECHARGED " +
        "from WEARERINVENTORY WINV " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + ", WEARER " +
        ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID, " +
        "DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM ";
      // These tables are only needed for the activity filter added further down.
      sqlStatement += isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ";
      sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
        "WEMP.WEARER_ID = WEARER.WEARER_ID and " +
        "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
        "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and " +
        "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and " +
        "WEARER.CUSTOMER_ID = ? and ";
      // Without an invoice date no date or rent stop filter is applied, and none of those dates
      // are bound.
      if ( invoiceDate != null ) {
        if ( onlyForInactvePLPC ) {
          // Selects inventory with no product list line active on the invoice date for the same
          // product and finishing method, where the line's size is either the inventory's size or
          // the special size bound first below.
          sqlStatement += " not exists (select plpc.productlistpercustomer_id " +
            "from productlistpercustomer plpc " +
            "where plpc.customer_id = wearer.customer_id and " +
            "plpc.product_id = winv.product_id and " +
            "plpc.finishingmethod_id = winv.finishingmethod_id and " +
            "(plpc.sizedefinition_id = winv.sizedefinition_id or " +
            "plpc.sizedefinition_id = ?) and " +
            "plpc.dateactive <= ? and " +
            "plpc.dateinactive >= ?) and ";
        } else {
          sqlStatement += "WEARER.DATEACTIVE <= ? and " +
            "WEARER.DATEINACTIVE >= ? and " +
            "WINV.DATEACTIVE <= ? and " +
            "WINV.DATEINACTIVE >= ? and ";
          // Unless temporary rent stops are wanted too, an inventory is excluded when the invoice
          // date falls inside its stop period; a missing start date, or the 01/01/0001 start date,
          // counts as no stop.
          if ( !alsoTemporaryRentStop ) {
            sqlStatement += "(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or " +
              "WINV.TEMPORARYRENTSTOPENDDATE < ? or " +
              "nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) and ";
          }
        }
      }
      // Emits one placeholder per customer activity; the loop below binds them in iterator order,
      // so the list must not change between building the SQL and binding.
      sqlStatement += isInvoicedPerActivity ? " WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " and " : " "; 

      // In AUS, wearer inventory without circulating items is also invoiced when its max inventory
      // is not 0 and an open work order triggers an inventory change for it
      if (!CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
        // Outside AUS only inventory with circulating items is invoiced.
        sqlStatement += " WINV.CIRCINVENTORY != 0 ";
      }
      else {
        sqlStatement += " (WINV.CIRCINVENTORY != 0 OR "
          + " (WINV.CIRCINVENTORY = 0 AND WINV.MAXINVENTORY != 0 AND "
          + "EXISTS (SELECT WOL.WORKORDERLINE_ID FROM WORKORDERLINE WOL, WORKORDER WO, REASONCODE RC "
          + "WHERE WOL.PRODUCT_LINK_ID=WINV.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID=WINV.SIZEDEFINITION_ID AND WOL.FINISHINGMETHOD_ID=WINV.FINISHINGMETHOD_ID AND "
          + "WOL.WORKORDER_ID=WO.WORKORDER_ID AND WO.CUSTOMER_LINK_ID=WEARER.CUSTOMER_ID AND WO.STATUS_ID IN (?,?,?) AND "
          + "WO.WEAREREMPLOYMENT_LINK_ID=WEMP.WEAREREMPLOYMENT_ID AND WO.REASONCODE_ID=RC.REASONCODE_ID AND RC.INVENTORYTRIGGER = ?))) ";
      }
      
      
      // Rows are ordered by wearer employment so callers see all inventory of one employment
      // together. On Oracle the rows are locked with for update; on other servers the
      // holdlock,rowlock hint on WEARERINVENTORY keeps the lock instead.
      sqlStatement += "order by WINV.WEAREREMPLOYMENT_ID " +
        (isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "");
      // Placeholders are bound in the order they appear in the SQL text: circulation status in the
      // select list, driving date, customer, date filters, activity IDs, then the AUS work order
      // values. Adding or moving any optional fragment means moving its binding to the matching
      // position here, or every later parameter shifts.
      stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      if ( countItemsInCirculation )
        stmt.setLong(i++, getStatusInCircID());
      if ( drivingDate != null )
        stmt.setDate(i++, drivingDate);
      stmt.setLong(i++, customerID);
      if ( invoiceDate != null ) {
        if ( onlyForInactvePLPC ) {
          // Binding order matches the not exists subquery: special size, then invoice date for
          // dateactive and dateinactive.
          stmt.setLong(i++, pdProductListPerCustomer.getSpecialSizeID());
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
        } else {
          // Four dates for the wearer and inventory active periods, then two more for the rent
          // stop window when it is part of the query.
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          stmt.setDate(i++, invoiceDate);
          if ( !alsoTemporaryRentStop ) {
            stmt.setDate(i++, invoiceDate);
            stmt.setDate(i++, invoiceDate);
          }
        }
      }

      if ( isInvoicedPerActivity ) {
        for ( Iterator cua = customerActivities.iterator(); cua.hasNext(); ) {
          stmt.setLong(i++,((CustomerActivities)cua.next()).getActivity().getID());
        }
      }

      // work order statuses and reason code inventory trigger for the AUS condition above
      if (CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())){
        stmt.setLong(i++, getStatusWONew());
        stmt.setLong(i++, getStatusWOWaitingForApproval());
        stmt.setLong(i++, getStatusWOPicked());
        stmt.setInt(i++, 6);
      }
      
      rs = stmt.executeQuery();
      // Returns null when an SQLException is passed to the handler instead of being thrown on.
      return getWInvFromRS(trans, rs, invoiceDate, false, true, true, true, true, false);
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      // Closes the result set and statement on every path; the connection belongs to the
      // transaction and stays open.
      DbUtils.close(rs, stmt);
    }
  }

  
  /**
   * Both flags take their defaults: no extra circulation condition and no activity filter.
   */
  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate, int weeksNoWarnLoss) throws ServerArchipelException {
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, false, null);
  }

  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate,
      int weeksNoWarnLoss, boolean extraConditionCircInv) throws ServerArchipelException {
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, extraConditionCircInv, null);
  }

  @Override
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long customerID, Date invoiceDate,
      int weeksNoWarnLoss, ArrayList customerActivities) throws ServerArchipelException {
    // Filters by customer activities, without the extra circulation condition.
    return getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID, invoiceDate, weeksNoWarnLoss, false, customerActivities);
  }

	@Override
	public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long pCustomerID, Date pInvoiceDate, int pWeeksNoWarnLoss, boolean checkCirculationInventory, ArrayList alActivities) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty or null activity list means no activity filter, and no activity placeholders
		// are bound.
		boolean invoicePerActivity = alActivities != null && alActivities.size() > 0;
		int chargeLossForDecreaseMax = 0;
		try {
			// If the setting cannot be read, the value stays 0, so the extra decrease-inventory
			// columns are left out of both query parts and are not read back.
			chargeLossForDecreaseMax = AppServer.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}
		try {
			// The plant ID falls back to -1 when there is no session, business unit or plant. Both
			// flags must be found, otherwise only the first query part runs.
			Flag flagRep = AppServer.getInstance().getAutoFlag( trans, 4,getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1 );
			Flag flagRepDec = AppServer.getInstance().getAutoFlag( trans, 7,getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1 );
			
			// Counts unique items in circulation that carry one of the two flags on or before the
			// invoice date and are not yet charged for loss. It is reused with its own
			// placeholders (status, flag, flag, date) wherever it appears.
			String sqlSubSelectUI = "FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, uniqueitemfixedinfo uifi " +
	    	"WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
				"AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
				"AND UI.STAY_ID = S.STAY_ID \n" +
				"AND S.STAYTYPE = 1\n" +
				"AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" +
				"AND UI.STATUS_ID = ? " +
				"AND  UI.customerowned = 'N' " +
				"AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
				"AND UIF.FLAG_ID in ( ?, ? ) AND UIF.STARTDATE <= ? " +
		    	"AND UINP.CHARGEDFORLOSS = 'N' and uifi.uniqueitem_id = ui.uniqueitem_id\n     and nvl (uifi.losschargeinvoiceline_id, 0) = 0 ";
			// Non-unique counterpart of the sub-select above, with placeholders flag, flag, date.
			String sqlSubSelectNUI = "FROM NONUNIQUEITEM A " + 
				"WHERE A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
				"AND A.FLAG_ID in ( ?, ? ) AND A.FLAGSTARTDATE <= ? " +
				"AND A.CHARGEDFORLOSS = 'N' ";  
			
			String sqlStatementWIColumns = "select /*+index (wemp XIF683WEAREREMPLOYMENT)*/ WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, ";
			String sqlStatementWIColumns2 = "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.DATEACTIVE, WEARER.DATEINACTIVE, WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE,  ";
			String sqlStatementWITableAndWhere = "from WEARERINVENTORY WINV ";
			sqlStatementWITableAndWhere += invoicePerActivity ? " , PRODUCT P, PRODUCTGROUP PG " : " ";
			sqlStatementWITableAndWhere += ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM " +
										   ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID " +
										   "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
										   "WEMP.WEARER_ID = WEARER.WEARER_ID and " +
				   						   "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
										   "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and " +
				   						   "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and " +
										   "WEARER.CUSTOMER_ID = ? and ";
			
			// One placeholder per activity, bound in list order after the customer ID.
			sqlStatementWITableAndWhere += invoicePerActivity ? " WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(alActivities.size()) + " and " : " ";
			String sqlSubSelectCOGItems = " , 0 ";
	
		    // This expression becomes column 7 (circInv). When CHARGELOSSFORDECREASEMAX is 1, a
		    // constant 0 follows it as the decrease column, so the column layout matches the union
		    // part below.
		    String sqlCircInvExceptCog = 
				"( select count(u1.uniqueitem_id) " +
				    "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" + 
				   "   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
				     "     and u2.status_id = ?\n" +
				     "     and u2.customerowned = 'N'\n" + 
				     "     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
	       			"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
				     "     and u1.chargedforloss = 'N'\n" +
				     "     and u2.stay_id = s.stay_id\n" + 
				     "     and s.staytype = 1\n" +
				     "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
				     "     and u1.freeextragarment = 'N' \n" +
					"and u1.wearerinventory_id = winv.wearerinventory_id ) + " +
					"( SELECT COUNT(A.NONUNIQUEITEM_ID) " +
					   "   FROM NONUNIQUEITEM A\n" +
                   "   WHERE A.chargedforloss = 'N'\n" +
                   "   AND A.freeitem = 'N' AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv, " +
                   (chargeLossForDecreaseMax == 1 ?  " 0 ," : " ");
	    // The first part selects wearers or inventory lines that are inactive by the invoice date.
	    // The two flag-date columns are filled with WINV.DATEACTIVE, and the decrease-date columns
	    // with nulls, to keep the layout the reader expects.
	    String sqlStatement = sqlStatementWIColumns + sqlCircInvExceptCog +
							 sqlStatementWIColumns2 +
							 " 0 /*WINV.RETURNEDQTY*/, " +
							 "WINV.MAXINVENTORY, " +
							 "WINV.DATEACTIVE, " +
							 "WINV.DATEACTIVE, " +
							 (chargeLossForDecreaseMax == 1 ? " null, null, " : "") +
							 "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null " + 
							 sqlSubSelectCOGItems +
							 sqlStatementWITableAndWhere +
							 "(WEARER.DATEINACTIVE <= ? or WINV.DATEINACTIVE <= ?) and " +
							 (checkCirculationInventory ? "WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 and " : "") +
							 "WINV.CIRCINVENTORY != 0 ";
	    // The union part selects still-active lines that have flagged items. MAXINVENTORY is -1
	    // there, and the flag-date columns hold the earliest flag start dates.
	    if ( flagRep != null && flagRepDec != null ) {
			sqlStatement += " union all " +
			sqlStatementWIColumns + "(SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + "), "
			+ (chargeLossForDecreaseMax == 1 ? "(SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + "), " : "") +
			sqlStatementWIColumns2 + 
			" 0 /*WINV.RETURNEDQTY*/, -1, " + 
			"(SELECT MIN(UIF.STARTDATE) " + sqlSubSelectUI + "), " +
			"(SELECT MIN(A.FLAGSTARTDATE) " + sqlSubSelectNUI + "), "
			+ (chargeLossForDecreaseMax == 1 ? "(SELECT MIN(UIF.STARTDATE) " + sqlSubSelectUI + "), " +
					"(SELECT MIN(A.FLAGSTARTDATE) " + sqlSubSelectNUI + "), " : "")			
			+ "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null, 0 " +
			sqlStatementWITableAndWhere +
			" WEARER.DATEINACTIVE > ? and WINV.DATEINACTIVE > ? and " +
			(checkCirculationInventory ? "WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 and " : "") +
			"((SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + ") > 0 ) ";
			}
			// Sorting by WEAREREMPLOYMENT_ID keeps rows of one employment together. getWInvFromRS
			// reuses the employment object only across consecutive rows.
			sqlStatement += "order by 2 ";

			// Placeholders are bound strictly in the textual order of the concatenated SQL. Any
			// change to the string order must be mirrored below.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;  
			// This binds the status for the circInv sub-select, which comes before the FROM
			// clause.
			stmt.setLong(i++, getStatusInCircID());
			stmt.setLong(i++, pCustomerID);
			if ( invoicePerActivity ) {
				for( Iterator cua = alActivities.iterator(); cua.hasNext();)
						stmt.setLong(i++, ((CustomerActivities) cua.next()).getActivity().getID());
			}
			stmt.setDate(i++, pInvoiceDate);
			stmt.setDate(i++, pInvoiceDate);
	        // Union part, in column order: the circInv count (unique items, then non-unique
	        // items), the optional decrease count, the two MIN date sub-selects, the optional
	        // decrease MIN dates, and then the WHERE clause.
	        if ( flagRep != null && flagRepDec != null ) {
	        	stmt.setLong(i++, getStatusInCircID());
	        	stmt.setLong(i++, flagRep.getID());
	        	// -1 fills the unused slot of IN (?, ?), so only the replacement flag is counted
	        	// here.
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	if ( chargeLossForDecreaseMax == 1 ) {
		        	stmt.setLong(i++, getStatusInCircID());
		        	// For the decrease columns the slots are swapped: -1 comes first and the
		        	// decrease flag second.
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
	        	}
	        	stmt.setLong(i++, getStatusInCircID());
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	if ( chargeLossForDecreaseMax == 1 ) {
		        	stmt.setLong(i++, getStatusInCircID());
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        }
		        // These bindings belong to the WHERE clause of the union part: the customer, the
		        // activities, and the two dates.
		        stmt.setLong(i++, pCustomerID);
				if ( invoicePerActivity ) {
					for( Iterator cua = alActivities.iterator(); cua.hasNext();)
						stmt.setLong(i++, ((CustomerActivities) cua.next()).getActivity().getID());
				}
				stmt.setDate(i++, pInvoiceDate);
				stmt.setDate(i++, pInvoiceDate);
				// The final count filter accepts both flags only when CHARGELOSSFORDECREASEMAX is
				// 1.
				stmt.setLong(i++, getStatusInCircID());
				stmt.setLong(i++, flagRep.getID());
				if ( chargeLossForDecreaseMax == 1 )
					stmt.setLong(i++, flagRepDec.getID());
				else
					stmt.setLong(i++,-1);
				stmt.setDate(i++, pInvoiceDate);
				stmt.setLong(i++, flagRep.getID());
				if ( chargeLossForDecreaseMax == 1 )
					stmt.setLong(i++, flagRepDec.getID());
				else
					stmt.setLong(i++,-1);
				stmt.setDate(i++, pInvoiceDate);
	        }
			rs = stmt.executeQuery();
			// The last argument must match whether the decrease columns were emitted. If it does
			// not, every later column index shifts.
			return getWInvFromRS(trans, rs, pInvoiceDate, true, false, true, false, false, (chargeLossForDecreaseMax == 1 ? true : false) );
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// The handler is called and null is returned, not an empty list.
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * This overload reads neither replacement info nor the decrease columns.
	 */
	private ArrayList getWInvFromRS(Transaction trans, ResultSet rs, Date pInvoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop) throws SQLException, ServerArchipelException {
		return getWInvFromRS(trans, rs, pInvoiceDate, selectAlsoReplacedItems, selectDeliveredQtyPerInventory, selectCOGUniqueItems, selectTempRentStop, false, false);
	}

	/**
	 * Reads rows positionally. Columns 1 and 2 are the inventory and employment IDs, so reading
	 * starts at 3. Every optional column the query emits must be either read or skipped here, or
	 * the indexes drift.
	 */
	private ArrayList getWInvFromRS(Transaction trans, ResultSet rs, Date pInvoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop, boolean replacementInfo, boolean selectDecreaseInventory) throws SQLException, ServerArchipelException {
		ArrayList al = new ArrayList();
		int idx = 3;
		long lastWEmpID = -1;
		WearerEmployment wEmp = null;
		WearerInventory wInv = null;
		while ( rs.next()) {
			// The index is reset for each row.
			idx = 3;
			wInv = new WearerInventory(rs.getLong(1));
			wInv.setProduct(new Product(rs.getLong(idx++)));
			wInv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			wInv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
			wInv.setChangesPerWeek(rs.getInt(idx++));
			wInv.setCircInventory(rs.getInt(idx++));
			if (selectDecreaseInventory)
				wInv.setDecreaseInventory(rs.getInt(idx++));
			long wEmpID = rs.getLong(2);
			// The employment is built only when the ID changes from the previous row. This depends
			// on the query being ordered by employment ID.
			if ( lastWEmpID != wEmpID ) {
				lastWEmpID = wEmpID;
				wEmp = new WearerEmployment(wEmpID);
				// With the left outer join, a missing locker gives a null ID. getLong returns 0
				// for it.
				wEmp.setLocker(new Locker(rs.getLong(idx++)));
				wEmp.getLocker().setBank(rs.getString(idx++));
				wEmp.getLocker().setLocker(rs.getString(idx++));
				wEmp.setWearer(new Wearer(rs.getLong(idx++)));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
				wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				wEmp.getWearer().setDateActive(rs.getDate(idx++));
				wEmp.getWearer().setDateInactive(rs.getDate(idx++));
				wEmp.setSequenceNumber(rs.getShort(idx++));
				// price stuff
				wEmp.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, wEmp.getID(), pInvoiceDate));
			}
			else {
				// same employment as the previous row: skip its columns
				idx++;
				// Ten skipped columns match the ten employment columns read in the branch above.
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
			}
			wInv.setSwingSuitStatus(rs.getShort(idx++));
			wInv.setDateActive(rs.getDate(idx++));
			wInv.setDateInActive(rs.getDate(idx++));
			wInv.setReturnedQty(rs.getInt(idx++));
			wInv.setMaxInventory(rs.getInt(idx++));
			wInv.setWearerEmployment(wEmp);
			wInv.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wInv.getID(), pInvoiceDate));
			// Rows from the replacement query carry flag dates in place of delivered-quantity and
			// rent-stop columns.
			if (selectAlsoReplacedItems) {
				Date minFlagU = rs.getDate(idx++);
				if ( rs.wasNull() )
					minFlagU = null;
				Date minFlagNU = rs.getDate(idx++);
				if ( rs.wasNull() )
					minFlagNU = null;
				Date minDate = null;
				if ( minFlagU == null ) {
					minDate = minFlagNU;
				}
				else if ( minFlagNU == null )
					minDate = minFlagU;
				else {
					// The earlier of the two dates wins. For example, 2024-03-01 and 2024-02-15
					// give 2024-02-15. On equal dates the unique-item date is taken.
					minDate = ( ABSUtil.compareSQLDates( minFlagU, minFlagNU ) <= 0 ? minFlagU : minFlagNU );
				}
				// When neither date is present, the maximum date stands in, so such lines sort or
				// compare as never flagged.
				wInv.setDummyFlagStartDate( minDate != null ? minDate : ABSUtil.getABSMaxDate() );
				if (selectDecreaseInventory) {
					Date minDecreaseFlagU = rs.getDate(idx++);
					if ( rs.wasNull() )
						minDecreaseFlagU = null;
					Date minDecreaseFlagNU = rs.getDate(idx++);
					if ( rs.wasNull() )
						minDecreaseFlagNU = null;
					Date minDecreaseDate = null;
					if ( minDecreaseFlagU == null ) {
						minDecreaseDate = minDecreaseFlagNU;
					}
					else if ( minDecreaseFlagNU == null )
						minDecreaseDate = minDecreaseFlagU;
					else {
						minDecreaseDate = ( ABSUtil.compareSQLDates( minDecreaseFlagU, minDecreaseFlagNU ) <= 0 ? minDecreaseFlagU : minDecreaseFlagNU );
					}
					// The same rule applies here: the earlier decrease date is taken, with the
					// maximum date when none is present.
					wInv.setDummyFlagDecreaseStartDate( minDecreaseDate != null ? minDecreaseDate : ABSUtil.getABSMaxDate() );
				}
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
				wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				// Skips the constant null column that follows PRICEFACTOR.
				idx++;
				// In the query above this is the constant 0 column (sqlSubSelectCOGItems or
				// literal 0).
				if ( selectCOGUniqueItems ) {
					wInv.setCircInvCOG(rs.getInt(idx++));
				}
			}
			else {
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
				wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				if ( selectDeliveredQtyPerInventory )
					wInv.setDeliveredQtyPerInventory(rs.getInt(idx++));
				else
					idx++;
				if ( selectCOGUniqueItems )
					wInv.setCircInvCOG(rs.getInt(idx++));
				else 
					idx++;
				if (selectTempRentStop) {
					wInv.setTemporaryRentStopStartDate(rs.getDate(idx++));
					wInv.setTemporaryRentStopEndDate(rs.getDate(idx++));
					// Despite its name, this first ID is used for the purchase order itself.
					// wasNull keeps the reference unset when the column is null.
					long contractPOLineID = rs.getLong(idx++);
					if (!rs.wasNull())
						wInv.setContractPurchaseOrder(new ContractPurchaseOrder (contractPOLineID));
					contractPOLineID = rs.getLong(idx++);
					if (!rs.wasNull())
						wInv.setContractPurchaseOrderLine(new ContractPurchaseOrderLine (contractPOLineID));
				}
				else {
					// Four skipped columns match the two dates and two IDs read above.
					idx++;
					idx++;
					idx++;
					idx++;
				}
				if (replacementInfo) {
					wInv.setOldMaxInventory(rs.getInt(idx++));
					wInv.setOldChangesPerWeek(rs.getInt(idx++));
					wInv.setReplStillToBeCharged(rs.getString(idx++));
				}
				else {
					idx++;
					idx++;
					idx++;
				}
			}
			al.add(wInv);
		}
		return al;
	}

	/**
	 * Opens its own transaction and always releases it afterwards.
	 */
	public PersistentObject getDefaultEmblemTemplate(long customer_id,
			long product_id, long wearerFunction_id)
			throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return getDefaultEmblemTemplate(trans, customer_id, product_id,
					wearerFunction_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getDefaultEmblemTemplate(Transaction trans,
			long customer_id, long product_id, long wearerFunction_id)
			throws ServerArchipelException {
		// The -1 ids and false mean only the wearer function and the customer's product list are
		// consulted.
		return getEmblemTemplateFromWearerFunctionOrPLPC(trans, customer_id,
				product_id, wearerFunction_id, -1L, -1L, false);
	}

	/**
	 * Opens its own transaction and always releases it, even when the query fails.
	 */
	public long existNotCompletedWorkOrderForWearerInventory(
			long wearerEmployment_id, long product_id, long size_id,
			long finishingMethod_id) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return existNotCompletedWorkOrderForWearerInventory(trans,
					wearerEmployment_id, product_id, size_id,
					finishingMethod_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns the number of the first open work order found, or 0 when none matches or the query
	 * fails.
	 */
	public long existNotCompletedWorkOrderForWearerInventory(
			Transaction trans, long wearerEmployment_id, long product_id,
			long size_id, long finishingMethod_id) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = null;

			// A work order is open when its status is a WO status other than codes 30 and 40 and
			// one of its lines still has quantity left, i.e. filled plus cancelled below ordered.
			sqlStatement = "select  w.workordernumber from workorder w, status s, workorderline l where w.weareremployment_link_id = ? and w.status_id = s.status_id and s.statustype = ? and s.code != ? and s.code != ? and w.workorder_id = l.workorder_id and l.product_link_id = ? and l.sizedefinition_link_id = ? and l.finishingmethod_id = ? and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmployment_id);
			stmt.setString(2, "WO");
			stmt.setString(3, "30");
			stmt.setString(4, "40");
			stmt.setLong(5, product_id);
			stmt.setLong(6, size_id);
			stmt.setLong(7, finishingMethod_id);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the ids of all open work-order lines matching the same criteria; on failure the list
	 * holds what was read so far.
	 */
	public ArrayList getAllNotCompletedWorkOrderLinesForWearerInventory(Transaction trans,
			long wearerEmployment_id, long product_id, long size_id,
			long finishingMethod_id) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();

		try {
			String sqlStatement = null;

			sqlStatement = "select  l.workorderline_id from workorder w, status s, workorderline l where w.weareremployment_link_id = ? and w.status_id = s.status_id and s.statustype = ? and s.code != ? and s.code != ? and w.workorder_id = l.workorder_id and l.product_link_id = ? and l.sizedefinition_link_id = ? and l.finishingmethod_id = ? and (l.quantityfilled + l.quantitycancelled) < l.quantityordered ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmployment_id);
			stmt.setString(2, "WO");
			stmt.setString(3, "30");
			stmt.setString(4, "40");
			stmt.setLong(5, product_id);
			stmt.setLong(6, size_id);
			stmt.setLong(7, finishingMethod_id);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				all.add(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
		
		return all;
	}

	/**
	 * Fills the id, finishing method, emblem template and remark of an inventory line found by
	 * wearer employment, product and size, with descriptions in the given language.
	 */
	public void loadInfoForPrintQueue(Transaction trans, WearerInventory wearerInventory, Language language) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = (new StringBuilder())
				.append("select WINV.WEARERINVENTORY_ID, WINV.FINISHINGMETHOD_ID, FM.CODE, ")
				.append(getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
				.append(", ")
				.append("WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, WINV.REMARK ")
				.append("from WEARERINVENTORY WINV left outer join EMBLEMTEMPLATE ET ")
				.append("        on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID")
				.append("   , FINISHINGMETHOD FM ")
				.append("where WINV.WEAREREMPLOYMENT_ID = ? and ")
				.append("WINV.PRODUCT_ID = ? and ")
				.append("WINV.SIZEDEFINITION_ID = ? and ")
				.append("WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").toString();
			
	    	// A known finishing method narrows the match to it; otherwise the first row found
	    	// supplies the finishing method.
	    	if (wearerInventory.getFinishingMethod() != null) {
	    		sqlStatement += " and WINV.FINISHINGMETHOD_ID = ? ";
	    	}

			stmt = con.prepareStatement(sqlStatement);

			// The SQL has five placeholders here (six with a finishing method): the language id
			// from the description sub-select comes first, so the three key ids sit at 2 to 4.
			stmt.setLong(1, language.getID());
			stmt.setLong(2, wearerInventory.getWearerEmployment().getID());
			stmt.setLong(3, wearerInventory.getProduct().getID());
			stmt.setLong(4, wearerInventory.getSizeDefinition().getID());

	    	if (wearerInventory.getFinishingMethod() != null) {
				stmt.setLong(5, wearerInventory.getFinishingMethod().getID());
	    	}
			
			rs = stmt.executeQuery();

			// A missing inventory line raises ExhaustedResultSetException, which is not an
			// SQLException and so is not caught here.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			wearerInventory.setID(rs.getLong(1));
			
	    	if (wearerInventory.getFinishingMethod() == null) {
	    		wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(2)));
	    		wearerInventory.getFinishingMethod().setCode(rs.getString(3));
	    		wearerInventory.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(4)));
	    	}
	    	
			long emblemTemplateID = rs.getLong(5);
			
			// The emblem template is outer-joined, so a null id means the line has no template and
			// any previous template is cleared.
			if (rs.wasNull()) {
				wearerInventory.setEmblemTemplate(null);
			} else {
				wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
				wearerInventory.getEmblemTemplate().setCode(rs.getString(6));
				wearerInventory.getEmblemTemplate().setDescription(rs.getString(7));
			}
			
		    wearerInventory.setRemark(rs.getString(8));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a sortable or filterable property name to its qualified column; an unknown name throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("weareremployment_id"))
			return "WEARERINVENTORY.WEAREREMPLOYMENT_ID";
		else if (property.equals("wearerNumber"))
			return "WEARER.WEARERNUMBER";
		else if (property.equals("fullName"))
			return "WEARER.FULLNAME";
		else if (property.equals("sequenceNumber"))
			return "WEAREREMPLOYMENT.SEQUENCENUMBER";
		else if (property.equals("product.code"))
			return "PRODUCT.CODE";
		else if (property.equals("sizedefinition.code"))
			return "SIZEDEFINITION.CODE";
		else if (property.equals("circInventory"))
			return "WEARERINVENTORY.CIRCINVENTORY";
		else if (property.equals("changesPerWeek"))
			return "WEARERINVENTORY.CHANGESPERWEEK";
		else if (property.equals("finishingmethod.code"))
			return "FINISHINGMETHOD.CODE";
		else if (property.equals("maxInventory"))
			return "WEARERINVENTORY.MAXINVENTORY";
		else if (property.equals("freeOfChargerQty"))
			return "WEARERINVENTORY.FREEOFCHARGEQTY";
		else if (property.equals("qualitygrade.code"))
			return "QUALITYGRADE.CODE";
		else if (property.equals("emblemtemplate.code"))
			return "EMBLEMTEMPLATE.CODE";
		else if (property.equals("wearer.dateactive"))
			return "WEARER.DATEACTIVE";
		else if (property.equals("wearer.dateinactive"))
			return "WEARER.DATEINACTIVE";
		else if (property.equals("dateActive"))
			return "WEARERINVENTORY.DATEACTIVE";
		else if (property.equals("dateInactive"))
			return "WEARERINVENTORY.DATEINACTIVE";
		else if (property.equals("emblemTemplate"))
			return "WEARERINVENTORY.EMBLEMTEMPLATE_ID";
		else if (property.equals("product"))
			return "WEARERINVENTORY.PRODUCT_ID";
		else if (property.equals("sizeDefinition"))
			return "WEARERINVENTORY.SIZEDEFINITION_ID";
		else if (property.equals("finishingMethod"))
			return "WEARERINVENTORY.FINISHINGMETHOD_ID";
		else if (property.equals("issuedQuit"))
			return "WEARERINVENTORY.ISSUEDQUIT";
		else if (property.equals("distributionPoint"))
			return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
		else if (property.equals("wearerFunction"))
			return "WEAREREMPLOYMENT.WEARERFUNCTION_ID";
		else if (property.equals("wearer_ID"))
			return "WEARER.WEARER_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	protected String getErrorMessage(PersistentObject po) {
		WearerInventory wearerinventory = (WearerInventory) po;
		return "WearerInventory" + wearerinventory.getWearerEmployment().getSequenceNumber();
	}

	protected long getParentID(PersistentObject po) {
		WearerInventory wearerinventory = (WearerInventory) po;
		return wearerinventory.getWearerEmployment().getID();
	}

	
	/**
	 * Same as the six-argument form with decreaseMaxInventory false.
	 */
	public void updateWearerInventoryForReturnToStock(Transaction trans, long uniqueitemID, boolean decreaseReplaced, boolean returnDecreaseMax, 
			boolean returnAutoDecreaseMax) throws ServerArchipelException{
		
		updateWearerInventoryForReturnToStock(trans, uniqueitemID, decreaseReplaced, returnDecreaseMax, returnAutoDecreaseMax, false);
	}

	

	/**
	 * Decrements the counters of the wearer inventory line holding the given unique item after it
	 * is returned to stock. Every stored count is floored at zero.
	 */
	public void updateWearerInventoryForReturnToStock(Transaction trans, long uniqueitemID, boolean decreaseReplaced, boolean returnDecreaseMax, 
			boolean returnAutoDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException{
		
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		Flag flagReplacement = null;
		// The replacement flag (auto flag 4) is only needed to join the item's replacement flag
		// row; a lookup failure is only logged.
		if(decreaseReplaced){
			try {
				// Without a session, business unit or plant, -1 is passed as the plant id.
				flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4, getSession()==null ||
						getSession().getCurrentBusinessUnit()==null ||
						getSession().getCurrentBusinessUnit().getPlant()==null ? -1L : 
						getSession().getCurrentBusinessUnit().getPlant().getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		
		try {

			// The result of this auto-flag lookup is not used; failures are only logged.
			AppServer.getInstance().getAutoFlag(trans, 7, getSession()==null ||
					getSession().getCurrentBusinessUnit()==null ||
					getSession().getCurrentBusinessUnit().getPlant()==null ? -1L : 
					getSession().getCurrentBusinessUnit().getPlant().getID());
		} catch (Exception e) {

			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		int weeksWarnLossCharge = AppServer.getIntSettingValue("WEEKSWARNLOSSCHARGE");
		
		
		try{
			String sqlStatement = null;
			
			// Rows of the inventory line are locked for the following update
			sqlStatement = "select wi.wearerinventory_id," +
			               "uinp.freeextragarment," +
			               "wi.circinventory," +
			               "wi.freeofchargeqty, " +
			               "wi.qtytobereturnedreplacement, " +
			               "wi.returnedqty, " +
			               "wi.qtytobereturneddecreasemax, " +
			               "wi.maxinventory, " +
			               "wi.maxfreeofcharge, " +
			               "wi.DATEINACTIVE, " +
			               "w.DATEINACTIVE, " +
			               "w.customer_id, " +
			               "wi.product_id, " +
			               "wi.sizedefinition_id, " +
			               "wi.finishingmethod_id, " +
			               "uifi.losschargeinvoiceline_id, " +
			               "uinp.chargedforloss " + 
			               (decreaseReplaced ? ",uif.STARTDATE ":"")+
			        "from wearerinventory wi "+
			                (isOracleServer()?"" : " with (holdlock,rowlock) ") +
			        		",uniqueitem ui, "+
			                "uniqueitemnonpool uinp, "+
			                "uniqueitemfixedinfo uifi, "+
			                "wearer w, "+ 
			                "weareremployment we "+
			                (decreaseReplaced ? ",uniqueitemflag uif " : "")+
			        "where ui.uniqueitem_id = ? "+ 
			        "and uinp.uniqueitem_id = ui.uniqueitem_id "+
			        "and uifi.uniqueitem_id = ui.uniqueitem_id "+
			        (decreaseReplaced? "and ui.uniqueitem_id = uif.uniqueitem_id "+
			        "and uif.flag_id = ? "		:"")+
			        "and uinp.weareremployment_id = wi.weareremployment_id "+
			        "and wi.weareremployment_id = we.weareremployment_id "+
			        "and we.wearer_id = w.wearer_id " +
			        "and wi.wearerinventory_id = uinp.wearerinventory_id "+
			        (isOracleServer()? "for update of wi.wearerinventory_id ":"");
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, uniqueitemID);
			
			// The flag placeholder exists only when decreaseReplaced added the uniqueitemflag
			// join; if the flag lookup failed above, flagReplacement is null here and the
			// exception is handled below.
			if(decreaseReplaced)
        		stmt.setLong(2, flagReplacement.getID());

			rs = stmt.executeQuery();
			
		    long id = 0;

		    boolean freeExtraGarment = false;
		    int circInventory = 0;
		    int freeOfCharge = 0;
		    int qtyReplaced = 0;
		    int qtyReturned = 0;
		    int qtytobereturneddecreasemax = 0;
		    int maxinventory = 0;
		    int maxfreeofcharge = 0;
		    java.sql.Date wiDate = null;
		    java.sql.Date wDate = null;
		    long idCust = 0, idProd = 0, idSize = 0, idFinMeth = 0;
		    boolean chargedForLoss = false;
		    java.sql.Date startDateFlagRepl = null;
		    
			if (rs.next()){
		          id = rs.getLong(1);
		          // Free-extra-garment and charged-for-loss are stored as "Y" flags; any other
		          // value reads as false.
		          freeExtraGarment = rs.getString(2).equals("Y");
		          circInventory = rs.getInt(3);
		          freeOfCharge = rs.getInt(4); 
		          qtyReplaced = rs.getInt(5); 
		          qtyReturned = rs.getInt(6);
		          qtytobereturneddecreasemax = rs.getInt(7);
		          maxinventory = rs.getInt(8);
		          maxfreeofcharge = rs.getInt(9);
		          wiDate = rs.getDate(10);
		          wDate = rs.getDate(11);
		          idCust = rs.getLong(12);
		          idProd = rs.getLong(13);
		          idSize = rs.getLong(14);
		          idFinMeth = rs.getLong(15);
		          rs.getLong(16);
		          chargedForLoss = rs.getString(17).equals("Y");
		          if(decreaseReplaced)
		        	  startDateFlagRepl = rs.getDate(18);
			} 
			
			// Update inventory
			if (id > 0){

			  sqlStatement = "update wearerinventory  "+ 
		      " set circinventory = ? "+ 
		      ", freeofchargeqty = ?"+
			  ", systemuser_id = ?"+
			  ", timestamp = ?"+
		      ",  qtytobereturnedreplacement = ?"+
		      ", returnedqty = ?"+
		      ", qtytobereturneddecreasemax  = ?"+
		      ",  maxinventory = ?"+
		      ", maxfreeofcharge = ? "+
		      "where wearerinventory_id = ?";
			 
				// The select statement is closed before reuse of the variable, while rs from it is
				// closed only in finally.
				DbUtils.close(stmt);
			
				stmt = con.prepareStatement(sqlStatement);
				
			  // A free extra garment counts against the free-of-charge quantity and leaves the
			  // circulating inventory as it was; any other garment lowers circulating inventory by
			  // one. Both values are floored at zero, e.g. circ 0 stays 0 rather than -1.
			  if (freeExtraGarment){
				  stmt.setInt(1, circInventory > 0 ? circInventory : 0);
				  stmt.setInt(2, (freeOfCharge < 1) ? 0 : (freeOfCharge - 1));
			  } else {
				  stmt.setInt(1, (circInventory < 1) ? 0 : (circInventory - 1));
				  stmt.setInt(2, (freeOfCharge > 0) ? (freeOfCharge) : 0);
			  }
			  stmt.setLong(3, trans.getSysUserID());
			  stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
			  if(decreaseReplaced)
				  qtyReplaced--;
			  stmt.setInt(5, (qtyReplaced > 0) ? (qtyReplaced) : 0);
			  java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
			  // A loss-charged item whose wearer or inventory line is already inactive always
			  // lowers the returned quantity; otherwise the current product-list entry decides.
			  if(chargedForLoss && (wiDate.before(currentDate) || wDate.before(currentDate))){
				  qtyReturned--;
			  } else {
				  ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, 
						  idCust, 
						  idProd, 
						  idSize, 
						  idFinMeth);
				  // With no product-list entry valid today, the returned quantity is lowered
				  // without further checks.
				  if(plpc == null){
					  qtyReturned--;
				  } else if (chargedForLoss && decreaseReplaced){
					  if(qtyReturned > 0){
						  // The loss-charged item only counts as returned once its replacement
						  // flag started more than WEEKSWARNLOSSCHARGE weeks ago, e.g. 2 weeks
						  // back from today is 14 days.
						  if(startDateFlagRepl.before(ABSUtil.getDatePlusDays(currentDate, -1 * weeksWarnLossCharge * 7))){
							qtyReturned--;  
						  }
					  }
				  }
			  }
			  stmt.setInt(6, (qtyReturned > 0) ? qtyReturned : 0);
			  // The pending decrease-max return is consumed only when neither flag says this
			  // return itself reduces the maximum.
			  if(qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory){
				  qtytobereturneddecreasemax--;
			  }
			  stmt.setInt(7, (qtytobereturneddecreasemax > 0) ? qtytobereturneddecreasemax : 0);
			  // Maximum inventory drops by one only for a regular garment and only while above
			  // zero; a free extra garment lowers the maximum free-of-charge quantity instead.
			  if ((decreaseMaxInventory || returnAutoDecreaseMax) && !freeExtraGarment && maxinventory > 0){
				  stmt.setInt(8, (maxinventory - 1));
			  } else {
				  stmt.setInt(8, (maxinventory > 0) ? maxinventory : 0);
			  }
			  if ((decreaseMaxInventory || returnAutoDecreaseMax) && freeExtraGarment && maxfreeofcharge > 0){
				  stmt.setInt(9, (maxfreeofcharge - 1));
			  } else {
				  stmt.setInt(9, (maxfreeofcharge > 0) ? maxfreeofcharge : 0);
			  }
			  stmt.setLong(10, id);

			  stmt.executeUpdate();
		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close all the resources opened in this try-catch block.
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getWearerInvToIssue(Transaction trans, long wEmpID, Date deliveryDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{

			sqlStatement =
					"select WINV.WEARERINVENTORY_ID, WINV.CHANGESPERWEEK, WINV.CIRCINVENTORY, WINV.FREEOFCHARGEQTY, WINV.MAXINVENTORY, WINV.MAXFREEOFCHARGE, "
							+ "WINV.DATEACTIVE, WINV.DATEINACTIVE, WINV.SWINGSUITSTATUS, WINV.SYSTEMUSER_ID, WINV.TIMESTAMP,  "
							+ "WINV.PRODUCT_ID, PROD.CODE, " + getCFsDescriptionSubSelect("WINV.PRODUCT_ID", "PRODUCT") + ", "
							+ "WINV.SIZEDEFINITION_ID, SDEF.CODE, "
							+ getCFsDescriptionSubSelect("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " + "SDEF.UNFINISHEDLENGTH, SDEF.WIDTH, SDEF.LENGTH, "
							+ "WINV.FINISHINGMETHOD_ID, FINMETH.CODE, "
							+ getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
							+ "WINV.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION, " + "WINV.SPECIALGRADE_ID, QG.CODE, "
							+ getCFsDescriptionSubSelect("WINV.SPECIALGRADE_ID", "QUALITYGRADE")
							+ ", QG.PRIORITY, " + "WINV.SEASON_ID, SEASON.CODE, "
							+ "PROD.RECORDPASSIVESTOCK, SDEF.UNFINISHEDSIZEDEFINITION_ID, USDEF.CODE, "
							+ "WINV.WEAREREMPLOYMENT_ID, WE.Garmentdispenser_Id "
						+" from WEARERINVENTORY WINV " +
				"        left outer join EMBLEMTEMPLATE ET on WINV.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
				"        left outer join QUALITYGRADE QG on WINV.SPECIALGRADE_ID = QG.QUALITYGRADE_ID " +
				"        left outer join SEASON on WINV.SEASON_ID = SEASON.SEASON_ID " +
				"      " +
				"        , PRODUCT PROD, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " +
				"    " +
				"    	, FINISHINGMETHOD FINMETH, WEAREREMPLOYMENT WE " +
				"where WINV.WEAREREMPLOYMENT_ID = ? and  " +
				" WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND  " +
				"WINV.PRODUCT_ID = PROD.PRODUCT_ID and " +
				"WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and " +
				"WINV.FINISHINGMETHOD_ID = FINMETH.FINISHINGMETHOD_ID and " +
				"WINV.DATEACTIVE <= ? and " +
				"WINV.DATEINACTIVE >= ? ";

				stmt = con.prepareStatement(sqlStatement);
				// Parameters 1-4 are the language ids consumed by the four description
				// sub-selects, in the order they appear in the select list; parameter 5 is the
				// employment id and 6-7 the delivery date. Adding or moving a sub-select shifts
				// every later index.
				stmt.setLong(1, getSession().getCurrentLanguage().getID());
				stmt.setLong(2, getSession().getCurrentLanguage().getID());
				stmt.setLong(3, getSession().getCurrentLanguage().getID());
				stmt.setLong(4, getSession().getCurrentLanguage().getID());
				stmt.setLong(5, wEmpID);
				stmt.setDate(6, deliveryDate);
				stmt.setDate(7, deliveryDate);

			rs = stmt.executeQuery();

			ArrayList result = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				wInv.setChangesPerWeek(rs.getInt(2));
				wInv.setCircInventory(rs.getInt(3));
				wInv.setFreeOfChargerQty(rs.getInt(4));
				wInv.setMaxInventory(rs.getInt(5));
				wInv.setMaxFreeOfCharge(rs.getInt(6));
				wInv.setDateActive(rs.getDate(7));
				wInv.setDateInActive(rs.getDate(8));
				wInv.setSwingSuitStatus(rs.getShort(9));
				wInv.setSystemUserID(rs.getLong(10));
				wInv.setTimestamp(rs.getTimestamp(11));

				wInv.setProduct(new Product(rs.getLong(12)));
				wInv.getProduct().setCode(rs.getString(13));
				wInv.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(14)));

				wInv.setSizeDefinition(new SizeDefinition(rs.getLong(15)));
				wInv.getSizeDefinition().setCode(rs.getString(16));
				wInv.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(17)));
				// A null UNFINISHEDLENGTH would throw here and the whole call would return null
				// through the handler, so the column is expected to be non-null.
				wInv.getSizeDefinition().setUnfinishedLength(rs.getString(18).equals("Y"));
				wInv.getSizeDefinition().setWidth(rs.getString(19));
				wInv.getSizeDefinition().setLength(rs.getString(20));

				wInv.setFinishingMethod(new FinishingMethod(rs.getLong(21)));
				wInv.getFinishingMethod().setCode(rs.getString(22));
				wInv.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(23)));

				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// emblem template from id 0; the same pattern is used for grade, season,
				// unfinished size and dispenser.
				long emblemTemplateID = rs.getLong(24);
				if (rs.wasNull())
				{
					wInv.setEmblemTemplate(null);
				}
				else
				{
					wInv.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					wInv.getEmblemTemplate().setCode(rs.getString(25));
					wInv.getEmblemTemplate().setDescription(rs.getString(26));
				}

				long qualityGradeID = rs.getLong(27);
				if (rs.wasNull())
					wInv.setSpecialGrade(null);
				else
				{
					wInv.setSpecialGrade(new QualityGrade(qualityGradeID));
					wInv.getSpecialGrade().setCode(rs.getString(28));
					wInv.getSpecialGrade().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(29)));
					wInv.getSpecialGrade().setPriority(rs.getInt(30));
				}

				long seasonID = rs.getLong(31);
				if (rs.wasNull())
				{
					wInv.setSeason(null);
				}
				else
				{
					wInv.setSeason(new Season(seasonID));
					wInv.getSeason().setCode(rs.getString(32));
				}

				// Same non-null expectation as the unfinished length flag: a null
				// RECORDPASSIVESTOCK fails the whole result.
				wInv.getProduct().setRecordPassiveStock(rs.getString(33).equals("Y"));

				long unfinishedSizeDefID = rs.getLong(34);
				if (!rs.wasNull())
				{
					wInv.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
					wInv.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(35));
				}

				wInv.setWearerEmployment(new WearerEmployment(rs.getLong(36)));

				long gdID = rs.getLong(37);
				if (!rs.wasNull())
					wInv.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));

				result.add(wInv);
			}
			return result;

		}
		catch (Exception er)
		{
			// On any failure the handler is invoked and null is returned instead of a partial
			// list, so callers must handle null.
			ExceptionHandlerServer.handle(er);

			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 *
	 * @param trans Transaction
	 * @param wInvID long
	 * @return WearerInventory
	 */
	@Override
	public WearerInventory getWearerInvInfoToIssue(Transaction trans, long wInvID) throws ServerArchipelException
	{
		WearerInventory wInv = new WearerInventory(wInvID);
		// The emblem template from load carries only what load filled in; it is loaded separately
		// so the full template is available for issuing.
		load(trans, wInv);

		// load the emblem template if needed
		if (wInv.getEmblemTemplate() != null)
		{
			pdEmblemTemplate.load(trans, wInv.getEmblemTemplate());
		}

		return wInv;
	}

	@Override
	public void updateWearerInventoryForReturnToStockNonUnique(Transaction trans, long wearerInventoryID, int freeItems, int quantity, int replaced, boolean incrementReturn, boolean returnDecreaseMax, boolean decreaseMaxInventory) throws
	ServerArchipelException
	{

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Flag flagReplacement = null;
		Flag flagDecreaseWInventory = null;
		// The replacement flag is only needed when replaced items are being returned; it is used
		// as a query parameter below.
		if (replaced > 0 && !incrementReturn)
		{
			try
			{
				// Auto flags are looked up per plant of the current business unit, with -1 when
				// there is no session, business unit or plant.
				flagReplacement = AppServer.getInstance().getAutoFlag(trans, 4,
						(getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ?
						getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
			}
			catch (Exception x)
			{
				// A lookup failure is only logged, leaving the flag null; the replacement query
				// below then fails on getID and the update is abandoned through the outer handler.
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		}
		try
		{
			flagDecreaseWInventory = AppServer.getInstance().getAutoFlag(trans, 7,
					(getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ?
					getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
		}
		catch (Exception x)
		{
			ExceptionHandlerServer.handleWithLogOnly(x, "");
		}
		int weeksWarnLossCharge = AppServer.getIntSettingValue("WEEKSWARNLOSSCHARGE");

		try
		{

			String sqlStatement = null;
			long idCust = 0;
			long idProd = 0;
			long idSize = 0;
			long idFinMeth = 0;
			Date wiDate = null;
			Date wDate = null;

			sqlStatement = "select w.customer_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, wi.DATEINACTIVE, w.DATEINACTIVE "
					+ "from wearerinventory wi, wearer w, weareremployment we " + "where wi.wearerinventory_id = ? and "
					+ "wi.weareremployment_id = we.weareremployment_id and " + "we.wearer_id = w.wearer_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			idCust = rs.getLong(1);
			idProd = rs.getLong(2);
			idSize = rs.getLong(3);
			idFinMeth = rs.getLong(4);
			wiDate = rs.getDate(5);
			wDate = rs.getDate(6);

			Date currentDate = new Date(System.currentTimeMillis());
			// Looked up for the current date, not a delivery date; a null result changes how
			// charged-for-loss returns adjust the returned quantity.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, idCust, idProd, idSize, idFinMeth,
					-1, false, true);

			/**
			 * check if the item was chargedforloss
			 */

			boolean chargedForLoss = false;
			Date startDateFlagRepl = null;

			if (!incrementReturn) //is it a return?
			{
				// With replaced items the check is limited to non-unique items carrying the
				// replacement or decrease-inventory flag and also reads the flag start date; only
				// the first matching row is used.
				sqlStatement = "select nu.chargedforloss " +
				(replaced > 0 ? ",nu.FLAGSTARTDATE ": "")+
				"from wearerinventory wi ,nonuniqueitem nu " +
				"where wi.wearerinventory_id = ? " +
				" and nu.wearerinventory_id = wi.wearerinventory_id " +
				(replaced > 0 ? " and nu.flag_id in ( ?, ?) " : "");

				DbUtils.close(stmt);
				DbUtils.close(rs);

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, wearerInventoryID);
				if (replaced > 0)
				{
					stmt.setLong(2, flagReplacement.getID());
					stmt.setLong(3, flagDecreaseWInventory.getID());
				}

				rs = stmt.executeQuery();

				if (rs.next())
				{
					String strChargedForLoss = rs.getString(1);
					if (!rs.wasNull())
					{
						chargedForLoss = "Y".equals(strChargedForLoss);
					}

					if (replaced > 0)
					{
						startDateFlagRepl = rs.getDate(2);
					}

				}
			}

			// Reads the counters with a row lock, FOR UPDATE on Oracle and a holdlock hint
			// otherwise, so concurrent returns on the same line cannot overwrite each other's
			// read-modify-write.
			sqlStatement =
					"select wi.circinventory,wi.freeofchargeqty,wi.qtytobereturnedreplacement, wi.returnedqty, wi.qtytobereturneddecreasemax, wi.maxinventory from wearerinventory wi " +
					(isOracleServer() ? "" : " with (holdlock,rowlock) ") +
					"where wi.wearerinventory_id = ? "+(isOracleServer()?"for update ": "");
			DbUtils.close(stmt);
			DbUtils.close(rs);

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			int circInventory = 0;
			int freeOfCharge = 0;
			int qtyReplaced = 0;
			int qtyReturned = 0;
			int qtytobereturneddecreasemax = 0;
			int maxinventory = 0;

			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			circInventory = rs.getInt(1);
			freeOfCharge = rs.getInt(2);
			qtyReplaced = rs.getInt(3);
			qtyReturned = rs.getInt(4);
			qtytobereturneddecreasemax = rs.getInt(5);
			maxinventory = rs.getInt(6);

			sqlStatement =
					"update wearerinventory " +
					"  set " +
					"circinventory = ? , " +
					"freeofchargeqty = ?, " +
					"systemuser_id = ?, " +
					"timestamp = ?,  " +
					"qtytobereturnedreplacement = ?, " +
					"returnedqty = ?, " +
					"qtytobereturneddecreasemax = ?,  " +
					"maxinventory = ? where wearerinventory_id = ?";

			DbUtils.close(stmt);

			stmt = con.prepareStatement(sqlStatement);

			//we always decrement

			circInventory = circInventory - (quantity -  freeItems);
			if (circInventory < 0)
				circInventory = 0;

			stmt.setInt(1, circInventory);
			freeOfCharge = freeOfCharge - freeItems;
			if (freeOfCharge < 0)
				freeOfCharge = 0;
			stmt.setInt(2, freeOfCharge);
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			qtyReplaced = qtyReplaced - replaced;
			if (qtyReplaced < 0)
				qtyReplaced = 0;
			stmt.setInt(5, qtyReplaced);

			// Different on qtyreturned
			if (incrementReturn)
			{
				qtyReturned = qtyReturned + (quantity - freeItems);
			}
			else
			{

				if (chargedForLoss)
				{
					/*
					 * if the wearerinventory or wearer is not active, we cancel the return without taking the week warn for loss charge in to account
					 */
					if (wiDate.before(currentDate) || wDate.before(currentDate))
					{
						qtyReturned = qtyReturned - (quantity - freeItems);
					}
					else
					/*
					 * Without a product list per customer record the amount is decreased; otherwise only when the replacement
					 * flag started before the week warn for loss charge period.
					 */
					if (
							plpc == null ||
							(replaced > 0 &&
							startDateFlagRepl.before(ABSUtil.getDatePlusDays(currentDate,-1*weeksWarnLossCharge*7)))
						)
					{
						qtyReturned = qtyReturned - (quantity - freeItems);
					}

				}
			}
			stmt.setInt(6, qtyReturned > 0 ? qtyReturned : 0);

			//Different on qtyToBeReturnedDecreaseMax
			if (qtytobereturneddecreasemax > 0 && !returnDecreaseMax && !decreaseMaxInventory)
			{
				qtytobereturneddecreasemax = qtytobereturneddecreasemax - quantity;
				if (qtytobereturneddecreasemax < 0)
					qtytobereturneddecreasemax = 0;
			}
			stmt.setInt(7, qtytobereturneddecreasemax > 0 ? qtytobereturneddecreasemax : 0);
			// Decrease field maxinventory by the quantity if the user
			// chose to decrease inventory of the wearerinventory record.
			if (decreaseMaxInventory && (maxinventory - quantity) > 0)
			{
				stmt.setInt(8, (maxinventory - quantity));
			}
			else
			{
				stmt.setInt(8, decreaseMaxInventory ? 0 : maxinventory);
			}
			stmt.setLong(9, wearerInventoryID);

			stmt.executeUpdate();

		}

		catch (Exception er)
		{
			// Errors go to the handler without rethrowing here; no update is made when the row is
			// missing or a lookup fails.
			ExceptionHandlerServer.handle(er);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/** Method to update qty for wearer inventory*/
	@Override
	public void updateWearerInventoryForIssueWO(Transaction trans, long wearerInventoryID, int quantity, boolean itemFreeOfCharge, boolean customerSwingSuitDelivery, long workOrderLineID, Date requestedDate, boolean increaseMaxInventory, boolean updateWearerInventoryForReplacementWO)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date today = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = null;
			int noOfIssued = 0;
			Date dateInactive = null;
			int circInventory = 0;
			int maxInventory = 0;
			int swingsuitstatus = 0;
			// Looks up the conversion for the star size; a null result means no conversion, and
			// the MERGE step is skipped.
			ProductConversion pc = pdProductConversion.getProductConversionForWearerInventory(trans, wearerInventoryID, pdSizeDefinition.getSizeStarID(trans), true);
			int noUpdatedConversion = 0;
			if (pc!=null)
			{
				// For a converted product, copies the largest changesperweek among the inventories
				// replaced by this work order line onto the target inventory. This only happens
				// while the target still has zero.
				sqlStatement = "MERGE INTO wearerinventory wi_upd\n" + 
								"USING (select wearerinventory_id, max(wi.changesperweek) changesperweek\n" +
								"         from wearerinventory wi\n" + 
							    "        where wi.wearerinventory_id in\n" + 
								"              (select uniqueitemnonpool.wearerinventory_id\n" +
								"                 from uniqueitemnonpool\n" + 
								"                where replacementworkorderline_id = ?\n" +
								"               union all\n" + 
								"               select nonuniqueitem.wearerinventory_id\n" + 
								"                 from nonuniqueitem\n" +
								"                where replacementworkorderline_id = ?\n" +
								"               union all\n" +
								"               select wi.wearerinventory_id\n" +
								"                 from uniqueitem            ui,\n" +
								"                      workorderline         wol,\n" +
								"                      workorder             wo,\n" +
								"                      wearerinventory       wi,\n" +
								"                      weareremployment_link wel\n" +
								"                where wo.weareremployment_link_id =\n" +
								"                      wel.weareremployment_link_id\n" +
								"                  and wel.weareremployment_id = wi.weareremployment_id\n" +
								"                  and wi.product_id = ui.product_id\n" +
								"                  and wi.sizedefinition_id = ui.sizedefinition_id\n" +
								"                  and wol.workorder_id = wo.workorder_id\n" +
								"                  and ui.replacementworkorder_id = wo.workorder_id\n" +
								"                  and wol.workorderline_id = ?\n" +
								"               union all\n"+
								"               select wol_old.oldwearerinventory_id\n"+
								"                 from workorderline wol_old\n"+
								"                where wol_old.workorderline_id = ?)\n"+
								"        group by wi.wearerinventory_id\n"+ 
								"       \n"+ 
								"       ) MERGE_SUBQUERY\n"+
								"ON ( wi_upd.wearerinventory_id = ? )\n"+
								"\n"+
								"WHEN MATCHED THEN\n"+
								"  update\n"+
								"     set wi_upd.changesperweek = MERGE_SUBQUERY.CHANGESPERWEEK,\n"+
								"         wi_upd.SYSTEMUSER_ID  = ?,\n"+
								"         wi_upd.TIMESTAMP      = ?\n"+
								"     WHERE  wi_upd.changesperweek = 0\n";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// The first four placeholders are the same work order line, one for each branch of
				// the UNION ALL; the fifth is the target inventory used in the ON clause.
				int index = 1;
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				noUpdatedConversion = stmt.executeUpdate();
			}
			// Runs when no conversion exists, or when a conversion exists and the MERGE updated a
			// row. A conversion whose MERGE matched nothing skips the reset of the old
			// inventories.
			if ((noUpdatedConversion!=0 && pc!=null) || pc==null)
			{
				// Sets changesperweek to zero on every other inventory replaced by this line,
				// leaving the target untouched. With a conversion, this runs only after the MERGE
				// has carried the value over to the target.
				sqlStatement = "update wearerinventory\n" + 
								"set    changesperweek = ?, systemuser_id = ?, timestamp = ? \n" + 
								"where  wearerinventory_id <> ? and changesperweek > 0 and \n" + 
								"       wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" + 
								"                               from   uniqueitemnonpool \n" + 
								"                               where  replacementworkorderline_id = ?  \n" + 
								"                               union all                                select nonuniqueitem.wearerinventory_id \n" + 
								"                               from   nonuniqueitem \n" + 
								"                               where  replacementworkorderline_id = ? \n" + 
								"\t\t\t                          union all \t\t\t                          select wi.wearerinventory_id \n" + 
								"\t\t\t                          from uniqueitem ui, workorderline wol, workorder wo, wearerinventory wi, weareremployment_link wel \n" + 
								"\t\t\t                          where wo.weareremployment_link_id = wel.weareremployment_link_id \n" + 
								"\t\t\t                          and wel.weareremployment_id = wi.weareremployment_id \n" + 
								"\t\t\t                          and wi.product_id = ui.product_id \n" + 
								"\t\t\t                          and wi.sizedefinition_id = ui.sizedefinition_id \n" + 
								"\t\t\t                          and wol.workorder_id = wo.workorder_id \n" + 
								"\t\t\t                          and ui.replacementworkorder_id = wo.workorder_id \n" + 
								"\t\t\t                          and wol.workorderline_id = ?                 "+
								"\t\t\t\t\t\t\t\tunion all\n"+
								"               \t\t\t\t\t\t\t\tselect wol_old.oldwearerinventory_id\n"+
								"                 \t\t\t\t\t\t\tfrom workorderline wol_old\n"+
								"                \t\t\t\t\t\t\t\twhere wol_old.workorderline_id = ?)\n";
				
				DbUtils.close(stmt);				
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, 0);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				int rowsUpdated = stmt.executeUpdate();
				logger.debug("updateWearerInventoryForIssueWO update wearerinventory where wearerinventory_id != " + wearerInventoryID + " , #rows updated:" + rowsUpdated);
			}
			
			// Re-reads the row after the changesperweek updates and holds it locked until the
			// transaction ends (FOR UPDATE on Oracle, HOLDLOCK/ROWLOCK otherwise), so the counts
			// read here stay valid for the update below.
			sqlStatement = "SELECT CIRCINVENTORY + FREEOFCHARGEQTY, DATEINACTIVE,  CIRCINVENTORY, MAXINVENTORY, swingsuitstatus  FROM WEARERINVENTORY "+(isOracleServer()?"":" with (holdlock,rowlock) ")+" WHERE WEARERINVENTORY_ID = ? "+(isOracleServer()?"for update ":"");
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				noOfIssued = rs.getInt(1);
				dateInactive = rs.getDate(2);
				circInventory = rs.getInt(3);
				maxInventory = rs.getInt(4);
				swingsuitstatus = rs.getInt(5);
			}
			if (itemFreeOfCharge)
			{
				sqlStatement =
					"UPDATE WEARERINVENTORY "
						+ " SET "
						+ (updateWearerInventoryForReplacementWO?" FREEOFCHARGEQTY = FREEOFCHARGEQTY + ?, ":" ")
						+ (increaseMaxInventory?" MAXFREEOFCHARGE = MAXFREEOFCHARGE + ?, ":" ")
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
				// A row with nothing issued yet, whether circulating or free of charge, gets
				// activated today; its inactive date moves to today only if it already lies in the
				// past.
				if (noOfIssued == 0)
				{
					sqlStatement = sqlStatement + ", DATEACTIVE = ? ";
					// dateInactive comes straight from the selected row; if the row is missing or
					// DATEINACTIVE is null this throws, and the handler at the end of the method
					// receives the exception.
					if (dateInactive.before(today))
						sqlStatement = sqlStatement + ", DATEINACTIVE = ? ";
				}
				sqlStatement = sqlStatement + " WHERE WEARERINVENTORY_ID = ?";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// Parameter order must match the order in which the optional SET clauses were
				// appended: quantity for the first flag, quantity for the second, user, timestamp,
				// then the dates, then the ID.
				int i = 1;
				if (updateWearerInventoryForReplacementWO)
					stmt.setInt(i++, quantity);
				if (increaseMaxInventory)
					stmt.setInt(i++, quantity);
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				if (noOfIssued == 0)
				{
					stmt.setDate(i++, today);
					if (dateInactive.before(today))
						stmt.setDate(i++, today);
				}
				stmt.setLong(i++, wearerInventoryID);
				stmt.executeUpdate();
			}
			else
			{
				sqlStatement =
					"UPDATE WEARERINVENTORY "
						+ "  SET "
						+ (updateWearerInventoryForReplacementWO?" CIRCINVENTORY = CIRCINVENTORY + ?, ":" ")
						+ (increaseMaxInventory?" MAXINVENTORY = MAXINVENTORY + ?, ":" ")
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? ";
				if (noOfIssued == 0)
				{
					sqlStatement = sqlStatement + ", DATEACTIVE = ? ";
					if (dateInactive.before(new java.sql.Date(System.currentTimeMillis())))
						sqlStatement = sqlStatement + ", DATEINACTIVE = ? ";
				}
				if (customerSwingSuitDelivery)
				{
					// The swing suit status is set to 1 once the new circulating count goes past
					// half the maximum. Integer division applies: with maxInventory 5, half is 2,
					// so circInventory 1 plus quantity 2 gives 3 and the status is set. Status 2
					// is never overwritten.
					if ((circInventory + quantity) > (maxInventory/2))
					{
						if (swingsuitstatus != 2)
							sqlStatement = sqlStatement + " , SWINGSUITSTATUS = ? ";
					}
				}
				sqlStatement = sqlStatement + " WHERE WEARERINVENTORY_ID = ?";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				// The binds repeat the same conditions used to build the SQL above, so each
				// placeholder lines up; changing a condition in one place and not the other breaks
				// the positional binding.
				int i = 1;
				if (updateWearerInventoryForReplacementWO)
					stmt.setInt(i++, quantity);
				if (increaseMaxInventory)
					stmt.setInt(i++, quantity);
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

				if (noOfIssued == 0)
				{
					stmt.setDate(i++, today);
					if (dateInactive.before(today))
						stmt.setDate(i++, today);
				}
				if (customerSwingSuitDelivery)
				{
					if ((circInventory + quantity) > (maxInventory/2))
					{
						if (swingsuitstatus != 2)
							stmt.setShort(i++, (short) 1);
					}
				}
				stmt.setLong(i++, wearerInventoryID);
				stmt.executeUpdate();
			}
			
			// Deactivate the other replaced inventories whose circulating items all carry automatic flag 4
			if (updateWearerInventoryForReplacementWO) 
			{	
				sqlStatement = "UPDATE WEARERINVENTORY WI "
								+"SET DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
								+"WHERE CIRCINVENTORY = "
								+"(SELECT COUNT(UINP.UNIQUEITEM_ID)\n"
								 +"  FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF\n"
								+" WHERE UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n"
								  +"   AND UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"
								  +"   AND UIF.FLAG_ID = "
								    +"(SELECT AF.FLAG_ID\n"
								       +"                        FROM AUTOMATICFLAG AF\n"
								      +"                       WHERE AF.AUTOMATICFLAG_ID = ?)) "
								+"AND  DATEINACTIVE > ? "
								+"AND  wearerinventory_id <> ? and  \n" + 
								" wearerinventory_id in (select uniqueitemnonpool.wearerinventory_id \n" + 
								"                              from   uniqueitemnonpool \n" + 
								"                              where  replacementworkorderline_id = ? \n" + 
								"                              union all \n" + 
								"                              select nonuniqueitem.wearerinventory_id \n" + 
								"                              from   nonuniqueitem \n" + 
								"                              where  replacementworkorderline_id = ?)";
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, today);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				// Automatic flag ID bound to the inner subquery; DATEINACTIVE > today follows it
				// in the same positional order.
				stmt.setInt(index++, 4);
				stmt.setDate(index++, today);
				stmt.setLong(index++, wearerInventoryID);
				stmt.setLong(index++, workOrderLineID);
				stmt.setLong(index++, workOrderLineID);
				stmt.execute();
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return;
	}

	@Override
	public void updateSwingSuitSetCharged(Transaction trans, ArrayList wearerInventories, short fromStatus, short toStatus) throws ServerArchipelException
	{
		// A null or empty list is a no-op, so no statement is prepared.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return;
			
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// One timestamp is shared by all rows updated in this call.
			java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
				
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				WearerInventory wInv = (WearerInventory) it.next();
				// Only inventories whose in-memory status equals fromStatus are changed; the
				// database value is not re-checked.
				if (wInv.getSwingSuitStatus() == fromStatus)
				{
					stmt.clearParameters();
					stmt.setShort(1, toStatus);
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, timestamp);
					stmt.setLong(4, wInv.getID());
					stmt.executeUpdate();
				}
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(stmt);
		}
		return;
	}

	private WorkOrder getReplacementWorkOrder(Transaction trans, long wearerInventoryID) 
	throws ServerArchipelException
	{
		return getReplacementWorkOrder(trans, wearerInventoryID, false);
	}

	private WorkOrder getReplacementWorkOrder(Transaction trans, long wearerInventoryID, boolean filterOnStatus)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;
		try {
			String sqlStatement = null;
			sqlStatement = "select distinct b.workordernumber, b.entrydate from uniqueitemnonpool a , workorder b, workorderline c where a.wearerinventory_id = ? and a.replacementworkorderline_id = c.workorderline_id and c.workorder_id = b.workorder_id ";
			// The status filter is added to both UNION branches, so both halves exclude cancelled
			// and completed orders alike.
			if(filterOnStatus)
				sqlStatement += " and b.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ") ";
			sqlStatement += " union all select distinct c.workordernumber, c.entrydate from nonuniqueitem a , workorderline b, workorder c where a.wearerinventory_id = ? and a.replacementworkorderline_id = b.workorderline_id and b.workorder_id = c.workorder_id ";
			if(filterOnStatus)
				sqlStatement += " and c.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ") ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The first row supplies the number and entry date. Any further row sets the
				// number to -1 while keeping the first date, so callers see -1 when more than one
				// replacement work order exists.
				if (wo == null)
				{
					wo = new WorkOrder();
					wo.setWorkOrderNumber(rs.getLong(1));
					wo.setEntryDate(rs.getDate(2));
				}
				else
				{
					// more than one replacement work order found
					wo.setWorkOrderNumber(-1L);
				}
			}
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return wo;
	}

	
	/**
	 * Method to save temporary rent details for wearer inventories
	 */
	@Override
	public void updateWearerInventoryTemporaryRentStop(Transaction trans, ArrayList wearerInventories, Date startDate, Date endDate)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{

			String sqlStatement = "update wearerinventory "
			  + "  set temporaryrentstopstartdate = ? , temporaryrentstopenddate = ?, systemuser_id = ?, timestamp = ?, rentstopdeactivatedbyitem_id = ? "
			  + "where wearerinventory_id in (";
			String sqlWhere = "";
			StringBuilder result = new StringBuilder();
			// The list elements must be Long; the IDs are written into the IN list as literals. An
			// empty list yields "in ()", which is invalid SQL.
			Iterator it = wearerInventories.iterator();
			while (it.hasNext())
			{
				if (!"".equals(result.toString()))
					ABSUtil.concatenateStringsToStringBuilder(result, new String[]{","});
				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{""+((Long) it.next()).longValue()});
			}
			sqlWhere = result.toString();
			sqlStatement += sqlWhere + ")";
			
			stmt = con.prepareStatement(sqlStatement);

			// A null start date clears both rent stop dates, whatever the end date is.
			if (startDate == null)
			{
				// removal
				stmt.setNull(1, java.sql.Types.DATE);
				stmt.setNull(2, java.sql.Types.DATE);
			}
			else
			{
				stmt.setDate(1, startDate);
				if (endDate == null)
					// set end date to far future
					endDate = ABSUtil.getABSMaxDate();
				stmt.setDate(2, endDate);
			}
			stmt.setLong(3, trans.getSysUserID());
			stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
			// Every call clears rentstopdeactivatedbyitem_id.
			stmt.setNull(5, java.sql.Types.NUMERIC);
			stmt.executeUpdate();
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(stmt);
		}
		return;
	}

	/**
	 * Loads the outscan info of a wearer inventory, retrying when the row is locked.
	 */
	@Override
	public WearerInventory loadInfoOutscanWearerInventory(
											Transaction trans,
											long wearerEmployment_id,
											long product_id,
											long size_id,
											long finishingMethod_id)
	throws ServerArchipelException {
		WearerInventory wi = null;
		// Up to three attempts, with a 10 second wait after each busy failure except the last.
		// That is at most about 20 seconds of waiting before the retry message is thrown.
		byte nTries = 0;
		boolean success = false;
		while (nTries < 3 && !success){
			try {
				nTries++;
				// Always passes noWait=true, so on Oracle a locked row fails fast instead of
				// blocking. Only a ResourceBusyException raised through this call triggers a
				// retry.
				wi =                 loadInfoOutscanWearerInventory(
						                                           trans,
						                                           wearerEmployment_id,
						                                           product_id,
						                                           size_id,
						                                           finishingMethod_id,
		                                                           true
		                                                           );
			      success =  true;
			}
		    catch (ResourceBusyException rbe) {
		    	success = false;
		        try {
		        	// No sleep after the third failed attempt, because the loop ends and the
		        	// exception is thrown at once.
		        	if (nTries < 3){
		        	    Thread.sleep(10000);
		        	}
				} 
		        catch (InterruptedException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		if (!success) {
			throw new ServerArchipelException(this.getResourceBundle().getString("msgRetryScan"));
		}		
		return wi;
	}

	
	public WearerInventory loadInfoOutscanWearerInventory(
			Transaction trans,
			long wearerEmployment_id,
			long product_id,
			long size_id,
			long finishingMethod_id,
			boolean noWait)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = null;
			// select with a row lock
			sqlStatement= new StringBuilder()
			.append("select a.wearerinventory_id,a.qtytobereturnedreplacement,a.qtytobereturneddecreasemax,a.losschargedate, a.qtytobereturneddecreasefree from wearerinventory a ")
			.append((isOracleServer()?"":" with (holdlock,rowlock) "))
			.append("where a.weareremployment_id = ? and ")
			.append("a.product_id = ? and ")
			.append("a.sizedefinition_id = ? ")
			.append((finishingMethod_id > 0 ? " and a.finishingmethod_id = ? ":""))
			.append((isOracleServer()?"for update of a.wearerinventory_id"+ (noWait?" NOWAIT ":""):""))
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmployment_id);
			stmt.setLong(2, product_id);
			stmt.setLong(3, size_id);
			if (finishingMethod_id > 0){
				stmt.setLong(4, finishingMethod_id);
			}
			rs =stmt.executeQuery();
			// No matching row returns null without raising any error.
			if (!rs.next()) {
				return null;
			}
			WearerInventory wi = new WearerInventory(rs.getLong(1));
			wi.setQtyToBeReturnedReplacement(rs.getInt(2));
			wi.setQtyToBeReturnedDecreaseMax(rs.getInt(3));
			wi.setLossChargeDate(rs.getDate(4));
			wi.setQtyToBeReturnedDecreaseFree(rs.getInt(5));
			return wi;
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	@Override
	public void updateWearerInventoryForOutscan(Transaction trans, long wearerInventoryID, boolean replacement, Boolean forFree)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update wearerinventory  ";
			if (replacement)
			{
				// Each call decrements exactly one counter by one; nothing in this SQL stops the
				// counter from going below zero.
				sqlStatement += "set qtytobereturnedreplacement = qtytobereturnedreplacement -1, ";
			}
			else
			{
				// A null forFree is treated as false, so the decrease-max counter is decremented.
				sqlStatement += (forFree != null && forFree ? "set qtytobereturneddecreasefree = qtytobereturneddecreasefree - 1," : "set qtytobereturneddecreasemax = qtytobereturneddecreasemax - 1,");
			}
			sqlStatement += "systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, wearerInventoryID);
			stmt.executeUpdate();
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(stmt);
		}
		return;
	}

	/**
	 * Loads the wearer, customer and both quality grades into the given inventory's employment,
	 * which must already be non-null. Returns true only when the customer's garment rent
	 * specification is 6.
	 */
	public boolean takePriceFromWearerFunction(Transaction trans, WearerInventory wearerInventory)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		boolean returnValue = false;
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			sqlStatement = "select " + 
					"w.wearer_id," + // 1
					"c.customer_id," + // 2
					"c.garmentrentspecification," + // 3
					"  c.qualitygrade_id," + // 4
					" q.priority," + // 5
					"  c.firstissuegrade_id," + // 6
					" QFIRST.priority" +//7
				" from wearerinventory wi,weareremployment we, wearer w, customer c " + 
					" LEFT OUTER JOIN  QUALITYGRADE Q ON C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID " +
					" LEFT OUTER JOIN  QUALITYGRADE QFIRST ON C.firstissuegrade_id = QFIRST.QUALITYGRADE_ID " +
				"where wi.wearerinventory_id = ? " + 
				"and wi.weareremployment_id = we.weareremployment_id " + 
				"and we.wearer_id = w.wearer_id " + 
				"and w.customer_id = c.customer_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventory.getID());
			rs = stmt.executeQuery();
			// When there is no matching row, the object is left unchanged and false is returned.
			if (rs.next())
			{
				wearerInventory.getWearerEmployment().setWearer(new Wearer(rs.getLong(1)));// wearer
				wearerInventory.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(2)));
				int rentSpecif = rs.getInt(3); // garmentRentSpecification
				long id4 = rs.getLong(4); // quality grade
				// wasNull must follow getLong directly. getLong returns 0 for SQL NULL, and a 0 id
				// would otherwise become a grade.
				if(rs.wasNull())
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(null);
				else
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setQualityGrade(new QualityGrade(id4));
				
				// Priority is set only when the grade exists. Without a grade the LEFT JOIN gives
				// NULL, which getInt would read as 0.
				if(wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade() != null)
					wearerInventory.getWearerEmployment().getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt(5));
				
				long id6 = rs.getLong(6); // first issue grade
				if(rs.wasNull())
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(null);
				else
					wearerInventory.getWearerEmployment().getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(id6));
				
				if(wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade() != null)
					wearerInventory.getWearerEmployment().getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt(7));
				
				
				// rent specification 6: price taken per wearer
				returnValue = rentSpecif == 6;
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the method returns false.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return returnValue;
	}

	
	/**
	 * Builds a price for the inventory line from the customer's product price valid today. Returns
	 * null when the customer or product is missing, when no price exists, or on error.
	 */
	public WearerInvPrice getPriceFromPLPC(Transaction trans, WearerInventory wearerInventory)
			throws ServerArchipelException
	{
		try {
				PricesPDHelper pdPrices = new PricesPDHelper();
				// An incomplete chain returns null rather than failing on a null dereference.
				if(wearerInventory.getWearerEmployment() == null || wearerInventory.getWearerEmployment().getWearer() == null ||
						wearerInventory.getWearerEmployment().getWearer().getCustomer() == null || wearerInventory.getProduct() == null)
					return null;
				double price = pdPrices.findCustomerProductPrice(trans, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer().getID(),
						wearerInventory.getProduct().getID(), 
						new Date(System.currentTimeMillis()));
				// -999 means no price was found
				if(price == -999.0)
					return null;
				WearerInvPrice defPrice = new WearerInvPrice();
				defPrice.setDbFlag('X');
				defPrice.setPrice(price);
				defPrice.setStartDate(new Date(System.currentTimeMillis()));
				return defPrice ;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}

	
	@Override
	public ArrayList getWInvForInitialUpload(Transaction trans, long wearerEmploymentID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList winv = null;
		try
		{
			sqlStatement = "select winv.wearerinventory_id, winv.dispensecredit, winv.changesperweek, " + 
					" winv.personalizedgarment, winv.product_id, p.code p_code, winv.sizedefinition_id, " +
			" s.code s_code, p.LEGACYPRODUCTCODE, S.LEGACYSIZECODE " +
			" from wearerinventory winv, product p, sizedefinition s " +
			" where winv.weareremployment_id = ? " +
					"      and winv.product_id = p.product_id " +
					"      and s.sizedefinition_id = winv.sizedefinition_id " +
					"      and winv.dateactive <= ? and winv.dateinactive >= ? ";
							  			
			stmt = con.prepareStatement(sqlStatement);
			winv = new ArrayList();
			stmt.setLong(1, wearerEmploymentID);
			// Both bounds use today, so only rows with dateactive <= today <= dateinactive are
			// returned, inclusive at both ends.
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
			{			
				WearerInventory wi = new WearerInventory(rs.getLong(1));
				wi.setDispenseCredit(rs.getInt(2));
				wi.setChangesPerWeek(rs.getInt(3));
				// A NULL personalizedgarment makes equals throw. The catch then returns null for
				// the whole list.
				wi.setPersonalizedGarment(rs.getString(4).equals("Y"));
				Product p = new Product(rs.getLong(5));
				p.setCode(rs.getString(6));
				p.setLegacyProductCode(rs.getString(9));
				wi.setProduct(p);
				SizeDefinition s = new SizeDefinition(rs.getLong(7));
				s.setCode(rs.getString(8));
				s.setLegacySizeCode(rs.getString(10));
				wi.setSizeDefinition(s);
				winv.add(wi);
			}		
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Any failure returns null, never a partial list.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return winv;
	}

	
	/**
	 * Creates one dispenser transaction for adding (50) or deleting (52) the inventory line, built
	 * from its current database state.
	 */
	public void createGDTransactionAddDeleteProduct(Transaction trans, long wearerInventoryID,
			boolean add) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + // 1
					",b.wearernumber" + // 2
					",b.searchname" + // 3
					",b.dummyforpool" + // 4							
					",a.dispensecredit" + // 5
					",a.changesperweek" + // 6
					",a.personalizedgarment" + // 7
					", p.code" + // 8
					", nvl(s.legacysizecode, s.code)" + // 9
					",d.code" + // 10
					", b.customeremployeenumber" + // 11
					", cc.code" + // 12
					", a.product_id" +//13
				" from wearerinventory a" + 
					",wearer b" + 
					",weareremployment c" + 
					", product p" + 
					",sizedefinition s" + 
					", garmentdispenser d" +
					", costcenter cc" + 
					", distributionpoint dp " + 
				" where a.wearerinventory_id = ?" + 
					" and a.weareremployment_id = c.weareremployment_id" + 
					" and c.wearer_id = b.wearer_id" + 
					" and a.product_id = p.product_id" + 
					" and a.sizedefinition_id = s.sizedefinition_id" +
					" and c.garmentdispenser_id = d.garmentdispenser_id" +
					" and cc.costcenter_id = dp.costcenter_id" + 
					" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				GDTransaction gdt = new GDTransaction();
				// The business unit is resolved from the customer (column 1) and the product
				// (column 13).
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, rs.getLong(1), rs.getLong(13));
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(rs.getLong(1)));
				// 50 = add item, 52 = delete item
				gdt.setGdTransactionType(add ? 50 : 52);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(rs.getString(10));
				gdt.setWearerNumber(rs.getLong(2));
				gdt.setWearerName(rs.getString(3));
				gdt.setProductCode(rs.getString(8));
				gdt.setSizeCode(rs.getString(9));
				gdt.setCredit(rs.getInt(5));
				gdt.setChangesPerWeek(rs.getInt(6));
				gdt.setPersonalizedItem(rs.getString(7).equals("Y"));
				gdt.setDummyForPool(rs.getString(4).equals("Y"));
				gdt.setAdminNr(rs.getString(11));
				gdt.setCostCenterCode(rs.getString(12));
				
				pdGDTransaction.create(trans, gdt);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Writes a delete transaction for prevWi and an add transaction for wi. Product, size, credit
	 * and personalization come from the objects, not the database, so prevWi must carry product
	 * and size with their codes, as getPreviousWearerInventory provides.
	 */
	public void createGDTransactionChangeProductSize(Transaction trans, WearerInventory prevWi,
			WearerInventory wi) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + ", b.wearernumber" + ", b.searchname" + 
			", b.dummyforpool" +
			", d.code" +
			", cc.code" +
			", b.customeremployeenumber" +
			" from wearerinventory a" + ", wearer b" + ", weareremployment c" + 
			", garmentdispenser d" +
			", costcenter cc" +
			", distributionpoint dp " +
			" where a.wearerinventory_id = ?" + 
			" and a.weareremployment_id = c.weareremployment_id" + 
			" and c.wearer_id = b.wearer_id" +
			" and c.garmentdispenser_id = d.garmentdispenser_id" +
			" and cc.costcenter_id = dp.costcenter_id" + 
			" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long customer_id = rs.getLong(1);
				long wearernr = rs.getLong(2);
				String wearername = rs.getString(3);
				boolean dummyforpool = rs.getString(4).equals("Y");
				String dispenserCode = rs.getString(5);
				String costCenterCode = rs.getString(6);
				String customerEmployeeNumber = rs.getString(7);
				
				// delete the previous item (52), then add the new one (50)
				GDTransaction gdt = new GDTransaction();
				// The delete transaction resolves its business unit from the previous product,
				// because the new product may belong to a different one.
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, customer_id, prevWi.getProduct().getID());
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(customer_id));
				gdt.setGdTransactionType(52);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(prevWi.getProduct().getCode());
				gdt.setSizeCode(prevWi.getSizeDefinition().getCode());
				gdt.setCredit(prevWi.getDispenseCredit());
				gdt.setChangesPerWeek(prevWi.getChangesPerWeek());
				gdt.setPersonalizedItem(prevWi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(costCenterCode);
				gdt.setAdminNr(customerEmployeeNumber);
				
				// The delete for the old product and size is created before the add for the new
				// one, so together they form a replace.
				pdGDTransaction.create(trans, gdt);

				gdt = new GDTransaction();
				// The add transaction takes the business unit of the current session instead of
				// resolving it per product.
				gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
				gdt.setCustomer(new Customer(customer_id));
				gdt.setGdTransactionType(50);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(wi.getProduct().getCode());
				gdt.setSizeCode(wi.getSizeDefinition().getCode());
				gdt.setCredit(wi.getDispenseCredit());
				gdt.setChangesPerWeek(wi.getChangesPerWeek());
				gdt.setPersonalizedItem(wi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(costCenterCode);
				gdt.setAdminNr(customerEmployeeNumber);
				pdGDTransaction.create(trans, gdt);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Writes a single change transaction (51) with the values held in wi. The wearer, dispenser
	 * and cost center data are read from the database.
	 */
	public void createGDTransactionChangeWearerInventory(Transaction trans, WearerInventory wi)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select b.customer_id" + ", b.wearernumber" + ", b.searchname" + 
			", b.dummyforpool" + 
			", d.code" +	
			", cc.code" + 
			", b.customeremployeenumber" + 
			" from wearerinventory a" + ", wearer b" + ", weareremployment c" + 
			", garmentdispenser d" + 
			", costcenter cc" + 
			", distributionpoint dp" + 
			" where a.wearerinventory_id = ?" + 
			" and a.weareremployment_id = c.weareremployment_id" + 
			" and c.wearer_id = b.wearer_id" + 
			" and c.garmentdispenser_id = d.garmentdispenser_id" + 		
			" and cc.costcenter_id = dp.costcenter_id" +
			" and c.distributionpoint_id = dp.distributionpoint_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wi.getID());
			rs = stmt.executeQuery();
			// Without a dispenser or distribution point no row comes back and nothing is written.
			if (rs.next())
			{
				long customer_id = rs.getLong(1);
				long wearernr = rs.getLong(2);
				String wearername = rs.getString(3);
				boolean dummyforpool = rs.getString(4).equals("Y");
				String dispenserCode = rs.getString(5);

				GDTransaction gdt = new GDTransaction();
				long buID = pdCustomerActivities.getProcessBUForProduct(trans, customer_id, wi.getProduct().getID());
				gdt.setBusinessUnit(new BusinessUnit(buID));
				gdt.setCustomer(new Customer(customer_id));
				// 51 = change item
				gdt.setGdTransactionType(51);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				gdt.setStatus(getStatusNewGD());
				gdt.setGarmentDispenserCode(dispenserCode);
				gdt.setWearerNumber(wearernr);
				gdt.setWearerName(wearername);
				gdt.setProductCode(wi.getProduct().getCode());
				gdt.setSizeCode(wi.getSizeDefinition().getCode());
				gdt.setCredit(wi.getDispenseCredit());
				gdt.setChangesPerWeek(wi.getChangesPerWeek());
				gdt.setPersonalizedItem(wi.isPersonalizedGarment());
				gdt.setDummyForPool(dummyforpool);
				gdt.setCostCenterCode(rs.getString(6));
				gdt.setAdminNr(rs.getString(7));
				pdGDTransaction.create(trans, gdt);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * True when the inventory line's employment has a garment dispenser assigned. Returns false
	 * for an unknown id or on error.
	 */
	public boolean hasEmploymentGarmentDispenser(Transaction trans, long wearerInventoryID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "select count(*) from weareremployment a,wearerinventory b "
					+ "where b.wearerinventory_id = ? " + 
							"and b.weareremployment_id = a.weareremployment_id "
							+ "and a.garmentdispenser_id is not null ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this branch is taken whenever the query
			// succeeds.
			if (rs.next())
				return rs.getInt(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	
	/**
	 * Reads the stored state of an inventory line, usually before it is overwritten, so that the
	 * old values can be sent as the delete half of a size change. Returns null when the line is
	 * not found or on error.
	 */
	public WearerInventory getPreviousWearerInventory(Transaction trans, long wearerInventoryID)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
				"select p.product_id,p.code,s.sizedefinition_id" +
				",s.code,a.dispensecredit,a.changesperweek" +
				",  a.personalizedgarment,a.dateactive,a.dateinactive" +
				" from wearerinventory a" +
				",product p" +
				",sizedefinition s" +
				" where a.wearerinventory_id = ? " +	
				"and a.product_id = p.product_id" +
				" and a.sizedefinition_id = s.sizedefinition_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				WearerInventory wi = new WearerInventory(wearerInventoryID);
				// Product and size carry only their id and code, which is enough for building a
				// transaction.
				wi.setProduct(new Product(rs.getLong(1)));
				wi.getProduct().setCode(rs.getString(2));
				wi.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				wi.getSizeDefinition().setCode(rs.getString(4));
				wi.setDispenseCredit(rs.getInt(5));
				wi.setChangesPerWeek(rs.getInt(6));
				// A NULL flag throws here, and the method then returns null.
				wi.setPersonalizedGarment(rs.getString(7).equals("Y"));
				wi.setDateActive(rs.getDate(8));
				wi.setDateInActive(rs.getDate(9));
				return wi;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	/**
	 * Returns the number of unique non-pool items. The result is 0 on error as well as when
	 * nothing is found.
	 */
	@Override
	public int getquantityCOG(Transaction trans, long wearerEmploymentID, boolean checkCustomerOwned)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			// With checkCustomerOwned the single parameter filters on WEARERINVENTORY_ID and
			// counts only items not owned by the customer. Without it the parameter filters on
			// WEAREREMPLOYMENT_ID and counts every item.
			sqlStatement = "SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" + 
					" WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND \n "+
					(checkCustomerOwned ?
					" UINP.WEARERINVENTORY_ID = ? AND UI.CUSTOMEROWNED = 'N' " :
					"UINP.WEAREREMPLOYMENT_ID = ?");			
			stmt = con.prepareStatement(sqlStatement);
			// The one value is bound to whichever column the chosen filter above uses.
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also reached after a handled exception, so 0 does not distinguish an error from no
		// items.
		return 0;
	}

    /**
     * Loads the current wearer inventories of a wearer employment for the web,
     * including pending and still to be ordered quantities.
     */
    @Override
    public ArrayList<WearerInventory> getCollectionForWEB(Transaction trans,
                                                          long wearerEmploymentID, long languageID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerInventory
                wi;
        String sqlStatement;
        int idx;
        long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
        Date currentdate = new Date(System.currentTimeMillis());
        int showSupplierProductCode = AppServer.getIntSettingValue("SHOWSUPPLIERPRODUCTCODE");

        try {

            // Rows qualify when still active today, or when already ended but CIRCINVENTORY is
            // above zero, so ended inventories with garments still out keep showing.
            sqlStatement = "select " +
                    "WINV.WEARERINVENTORY_ID, WINV.PRODUCT_ID, P.CODE, " +
                    "(select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID " +
                    "and PRODUCT_DESC.LANGUAGE_ID = ?), " +

                    "WINV.SIZEDEFINITION_ID, SDEF.CODE, " +
                    "WINV.FINISHINGMETHOD_ID, FM.CODE, WINV.MAXINVENTORY, WINV.CIRCINVENTORY , " +
                    "WINV.DATEACTIVE, WINV.DATEINACTIVE , WINV.FREEOFCHARGEQTY, WINV.MAXFREEOFCHARGE , "
                    + "(SELECT COUNT(*) FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n"
                    + "          WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n"
                    + "                AND UI.CUSTOMEROWNED = 'N') cogQty "
                    + ",coalesce((select PLPC.ORDERVIAWEB  "
                    + " from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W "
                    + " where WEMP.WEARER_ID = W.WEARER_ID "
                    + " and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                    + " and PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
                    + " and PLPC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + " and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
                    + " and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID "
                    + " and PLPC.DATEACTIVE <= ? "
                    + " and PLPC.DATEINACTIVE >= ?), "
                    + "  (select PLPC.ORDERVIAWEB "
                    + " from PRODUCTLISTPERCUSTOMER PLPC, WEAREREMPLOYMENT WEMP, WEARER W "
                    + " where WEMP.WEARER_ID = W.WEARER_ID "
                    + " and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                    + " and PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
                    + " and PLPC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + " and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
                    + " and PLPC.SIZEDEFINITION_ID = ? "
                    + " and PLPC.DATEACTIVE <= ? "
                    + " and PLPC.DATEINACTIVE >= ?)), "
                    + "(select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) from workorder wo, workorderline wol where \n"
                    + "          wol.workorder_id =wo.workorder_id and \n"
                    + "          wo.status_id not in (" + getStatusWOCancelled() + "," + getStatusWOCompleted() + ")\n"
                    + "          and wo.weareremployment_link_id=WINV.weareremployment_id \n"
                    + "          and wol.product_link_id = WINV.product_id\n"
                    + "          and wol.sizedefinition_link_id=WINV.sizedefinition_id\n"
                    + "          and wol.finishingmethod_id = WINV.finishingmethod_id ) as pending,\n "
                    + "  WINV.QTYTOBERETURNEDREPLACEMENT,\n"
                    + getCFsDescriptionSubSelect("WINV.SIZEDEFINITION_ID", "SIZEDEFINITION", languageID + "") + ",\n" +
                    getCFsDescriptionSubSelect("WINV.FINISHINGMETHOD_ID", "FINISHINGMETHOD", languageID + "") + ",\n" +
                    "WINV.CHANGESPERWEEK," +
                    "WINV.emblemtemplate_id, \n" +
                    "(select emb.code from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id),\n" +
                    "(select emb.description from emblemtemplate emb where emb.emblemtemplate_id = WINV.emblemtemplate_id)\n" +

                    "from WEARERINVENTORY WINV, PRODUCT P, " +
                    "SIZEDEFINITION SDEF, FINISHINGMETHOD FM " +
                    "where WINV.WEAREREMPLOYMENT_ID = ? and " +
                    "WINV.PRODUCT_ID = P.PRODUCT_ID and " +
                    "WINV.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID and " +
                    "WINV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
                    "( (WINV.DATEINACTIVE>=?)  or (WINV.CIRCINVENTORY > 0 and WINV.DATEINACTIVE <= ?))";

            // The nine placeholders are bound in text order: language, two dates for the
            // exact-size price list row, star size plus two dates for its fallback row, the wearer
            // employment, then the same date twice for the active-or-still-circulating filter.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setDate(2, currentdate);
            stmt.setDate(3, currentdate);
            stmt.setLong(4, sizeStarID);
            stmt.setDate(5, currentdate);
            stmt.setDate(6, currentdate);
            stmt.setLong(7, wearerEmploymentID);
            stmt.setDate(8, currentdate);
            stmt.setDate(9, currentdate);

            rs = stmt.executeQuery();
            SupplierProduct supplier;
            DescriptionObject dObjNew;
            int i;

            ArrayList<WearerInventory> result = new ArrayList<WearerInventory>();
            long idHolder = 0;
            String description;
            String sizeDesc;
            String finishingDesc;
            while (rs.next()) {
                // Columns are read strictly in select order through idx; adding or moving a select
                // column means shifting every later read.
                idx = 1;
                wi = new WearerInventory(rs.getLong(idx++));
                wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));

                wi.setProduct(new Product(rs.getLong(idx++)));
                if (showSupplierProductCode == 1) {
                    supplier = pdSupplierProduct.getSupplierProductForWeb(trans, wi.getProduct().getID());
                    if (supplier != null) {
                        wi.getProduct().setSupplierProductCode(supplier.getSupplierProductCode());
                    }
                }
                wi.getProduct().setCode(rs.getString(idx++));
                description = rs.getString(idx++);
                // Falls back to the description lookup in the session language when the requested
                // language has none.
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription(con, "PRODUCT", wi.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                }
                wi.getProduct().addDescription(new DescriptionObject('X', null, description));


                wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wi.getSizeDefinition().setCode(rs.getString(idx++));

                wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wi.getFinishingMethod().setCode(rs.getString(idx++));

                wi.setMaxInventory(rs.getInt(idx++));
                wi.setCircInventory(rs.getInt(idx++));

                wi.setDateActive(rs.getDate(idx++));
                wi.setDateInActive(rs.getDate(idx++));

                wi.setFreeOfChargerQty(rs.getInt(idx++));
                wi.setMaxFreeOfCharge(rs.getInt(idx++));

                // items not owned by the customer are subtracted from the delivered quantity
                wi.setCircInvCOG(rs.getInt(idx++));
                // Example: 5 circulating plus 2 free of charge with 1 item not customer owned
                // gives a delivered quantity of 6.
                wi.setDeliveredQtyPerInventory(wi.getCircInventory() + wi.getFreeOfChargerQty() - wi.getCircInvCOG());

                // ORDERVIAWEB comes from the customer product list entry for this exact size,
                // falling back to the entry for the star size; with neither, the column is null,
                // getInt gives 0 and web ordering is off.
                wi.setOrderViaWeb(rs.getInt(idx++) == 1);

                // A null sum, meaning no open work order lines, reads as 0 pending.
                wi.setPendingOrder(rs.getInt(idx++));
                wi.setQtyToBeReturnedReplacement(rs.getInt(idx++));
                sizeDesc = rs.getString(idx++);
                dObjNew = new DescriptionObject('X', null, sizeDesc == null ? wi.getSizeDefinition().getCode() : sizeDesc);
                wi.getSizeDefinition().addDescription(dObjNew);

                finishingDesc = rs.getString(idx++);
                dObjNew = new DescriptionObject('X', null, finishingDesc == null ? wi.getFinishingMethod().getCode() : finishingDesc);
                wi.getFinishingMethod().addDescription(dObjNew);

                wi.setChangesPerWeek(rs.getInt(idx++));
                // The emblem id column decides via wasNull whether the two following emblem
                // columns are read; they are the last columns, so skipping them does not shift any
                // other read.
                idHolder = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wi.setEmblemTemplate(new EmblemTemplate(idHolder));
                    wi.getEmblemTemplate().setCode(rs.getString(idx++));
                    wi.getEmblemTemplate().setDescription(rs.getString(idx++));
                }
                // Issues one extra query per row, so the cost grows with the number of
                // inventories.
                wi.setAllModifications(loadAllModifications(trans, wi.getID()));

                result.add(wi);
            }

            // Runs only after all rows are collected, since the ordered quantities are fetched for
            // the whole list at once and looked up per inventory.
            HashMap hash = getOrderedQtyForWearerInventory(trans, result);
            QuantityOrderedDTO qtyToBeOrderedDTO;
            int amount, toBeOrdered;
            for (i = 0; i < result.size(); i++) {
                wi = result.get(i);
                qtyToBeOrderedDTO = (QuantityOrderedDTO) hash.get(wi);
                wi.setWorkOrder(getReplacementWorkOrder(trans, wi.getID(), true));
                // Inventories without an entry in the map keep their default to-be-ordered value,
                // while the replacement work order is set for every row.
                if (qtyToBeOrderedDTO != null) {
                    // Amount still on order: work orders without replacement minus those marked
                    // for replacement plus replacement work orders.
                    amount = qtyToBeOrderedDTO.getQuantityWoNoReplacement()
                            - qtyToBeOrderedDTO.getQuantityMarkedForReplacement()
                            + qtyToBeOrderedDTO.getQuantityWoReplacement();

                    // Example: max 10, circulating 6 and an amount of 3 gives 1 still to be
                    // ordered; the result can be negative and is stored as is.
                    toBeOrdered = wi.getMaxInventory() - wi.getCircInventory() - amount;
                    wi.setToBeOrdered(toBeOrdered);
                }
            }
            return result;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWearerInventoriesEndDate(Transaction trans, long wearerID,
                                               Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement;

        try {
            sqlStatement = null;

            // Only inventories ending after the given date are moved back to it; those already
            // ending earlier keep their own end date.
            sqlStatement = " update WEARERINVENTORY set "
                         + "WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                         + "where WEARERINVENTORY.DATEINACTIVE > ? and " + "exists (select * "
                         + "from WEARERINVENTORY WINV, "
                         + "WEAREREMPLOYMENT WEMP "
                         + "where WINV.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID "
                         + "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
                         + "and WEMP.WEARER_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            // The same date is bound both as the new end date and as the lower bound of the
            // filter.
            stmt.setDate(1, date);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(4, date);
            stmt.setLong(5, wearerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(Transaction trans, long customerID)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement;

        try {
            sqlStatement = null;
            /**
             * Ends the inventories at the wearer's end date and puts
             * CIRCINVENTORY + FREEOFCHARGEQTY as ISSUEDQUIT.
             */
            sqlStatement = "update \n(select winv.dateinactive,  w.dateinactive thisDateInactive, "
                    + "winv.systemuser_id, winv.timestamp,\n               WINV.ISSUEDQUIT, WINV.CIRCINVENTORY + WINV.FREEOFCHARGEQTY QUITSUM \n" + "" +
                    "          from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W\n" + "" +
                    "         where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + "" +
                    "           and WEMP.WEARER_ID = W.WEARER_ID\n" + "" +
                    "           AND W.CUSTOMER_ID = ? \n" +
                    "           AND W.DATEINACTIVE < Winv.DATEINACTIVE)\n" +
                    "   set DATEINACTIVE = thisDateInactive,\n" +
                    "       SYSTEMUSER_ID                = ? ,\n" +
                    "       ISSUEDQUIT\t\t\t\t\t\t\t\t\t = QUITSUM, \n" +
                    "       TIMESTAMP                    = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The user id comes from the session profile here, not from the transaction as in the
            // other updates.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isWearerInventoryWFComplete(Transaction trans, long wearerEmpID,
                                               long wearerFunctionID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {
            // Counts standard inventory products of the function that the wearer employment has no
            // inventory for; zero means complete.
            sqlStatement = "select count(*) from STANDARDINVENTORY SI " + "where SI.WEARERFUNCTION_ID = ? " + "and not exists "
                    + "(select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI "
                    + "where WI.PRODUCT_ID = SI.PRODUCT_ID and WI.WEAREREMPLOYMENT_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, wearerEmpID);

            rs = stmt.executeQuery();
            // On a missing row or any error the handler is called and false is returned.
            if (rs.next()) {
                return rs.getInt(1) == 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Checks for a specific size if it is used in any
     * Wearer inventory.
     */
    @Override
    public boolean isSizeUsedByWearerInventory(Transaction trans, long sizeID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {

            // Only the existence of one row matters; the first row decides.
            sqlStatement = "select * from WEARERINVENTORY WI where WI.SIZEDEFINITION_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sizeID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves all products from the given customers
     */
    @Override
    public ArrayList<Product> getAllProducts(Transaction trans, ArrayList<Long> customerIDs,
                                             long languageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        ArrayList<Product> result = null;

        try {
            // The description prefers the requested language and falls back to the session
            // language via COALESCE.
            sqlStatement = "select distinct WINV.PRODUCT_ID, P.CODE, \n "
                    + "COALESCE( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + "and PRODUCT_DESC.LANGUAGE_ID = ?) \n"
                    + "         , (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = WINV.PRODUCT_ID "
                    + "and PRODUCT_DESC.LANGUAGE_ID = ?) \n"
                    + "         ) \n" + "from WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n"
                    + "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n"
                    + "      and WEMP.WEARER_ID = W.WEARER_ID \n" + "      and W.CUSTOMER_ID IN ("
                    + getParams(customerIDs.size()) + ") \n" + "      and WINV.PRODUCT_ID = P.PRODUCT_ID \n"
                    + "order by P.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, languageID);
            // fallback description in the language of the current session
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // Customer ids are bound after the two language parameters, matching their position in
            // the statement.
            for (Long l : customerIDs) {
                stmt.setLong(idx++, l.longValue());
            }

            rs = stmt.executeQuery();
            result = new ArrayList<Product>();
            Product p = null;
            while (rs.next()) {
                idx = 1;
                p = new Product(rs.getLong(idx++));
                p.setCode(rs.getString(idx++));
                p.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                // Guards against duplicates in the list on top of the distinct in the query,
                // relying on Product equality.
                if (!result.contains(p)) {
                    result.add(p);
                }
            }
        } catch (Exception e) {
            // Any failure results in null rather than a partial list.
            result = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Updates changesperweek for a product in all inventories of a wearer.
     */
    @Override
    public void updateWearerInventoryChangesPerWeek(Transaction trans, long wearerID,
                                                    long productID, int changesPerWeek) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        try {
            // Applies to every employment of the wearer, not a single one.
            sqlStatement = "update wearerinventory set changesperweek = ?, systemuser_id = ?, timestamp = ? "
                    + "where weareremployment_id in (select a.weareremployment_id from weareremployment a where a.wearer_id = ?) "
                    + "and product_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, changesPerWeek);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wearerID);
            stmt.setLong(5, productID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Checks if a wearer inventory for a function,product, max inventory already
     * exists in any of the functional wearers.
     */
    @Override
    public boolean existsWearerInventoryForWearerFunction(Transaction trans, long wearerFunctionID,
                                                          long productID, int maxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {

            // Matches on the exact max inventory value together with function and product.
            sqlStatement = "select * from weareremployment a, wearerinventory b where "
                    + "a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id "
                    + "and b.product_id = ? and b.maxinventory = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, productID);
            stmt.setInt(3, maxInventory);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads all wearer inventories for a product within a wearerfunction
     * that have the given max inventory.
     */
    @Override
    public ArrayList getAllWearerInventoriesForStandardInventory(Transaction trans, long wearerFunctionID,
                                                                 long productID, int prevMaxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;
        ArrayList all = new ArrayList();

        try {
            // Selects by the previous max inventory, so callers pass the value before any change.
            sqlStatement = "select b.wearerinventory_id from weareremployment a, wearerinventory b where "
                    + "a.wearerfunction_id = ? and a.weareremployment_id = b.weareremployment_id "
                    + "and b.product_id = ? and b.maxinventory = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerFunctionID);
            stmt.setLong(2, productID);
            stmt.setInt(3, prevMaxInventory);

            rs = stmt.executeQuery();
            WearerInventory wi;
            while (rs.next()) {
                wi = new WearerInventory(rs.getLong(1));
                // Each inventory is fully loaded with a separate call per row.
                load(trans, wi);
                all.add(wi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Counts the wearer inventories of a wearer employment.
     */
    @Override
    public int countWearerInventories(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement;

        try {
            sqlStatement = null;
            sqlStatement = "select count(1) from wearerinventory wi where wi.weareremployment_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);

            rs = stmt.executeQuery();
            // count always yields a row, so the else branch is a guard only; errors also yield 0.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

  //-----------------------------------------------------------------------------
  public int countWearerInventoryWithCircInventory(Transaction trans,long wearerEmploymentID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    int wearerInventoryCount = -1;

    try
    /*****/ {

          // This counts the inventories of one employment that still hold circulating or
          // free-of-charge pieces.
          sqlStatement = "select count(*) "
                        +"from wearerinventory wi "
                        +"where wi.weareremployment_id = ? "
                        +"and (circinventory > 0 or freeofchargeqty > 0) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerEmploymentID);
      rs = stmt.executeQuery();
      // A count query always returns a row. The 0 fallback and the 0 set in the catch block mean
      // an error reads the same as "no inventory".
      if (rs.next())
        wearerInventoryCount = rs.getInt(1);
      else
        wearerInventoryCount = 0;

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            wearerInventoryCount = 0;
    }

    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return wearerInventoryCount;
  }

  //-----------------------------------------------------------------------------
  public void updateInventoriesForGDWearer(Transaction trans,long wearerID,Date newDateActive,Date newDateInactive,Date oldDateActive,Date oldDateInactive) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try
    /*****/ {

      // All employments of the wearer are covered by the subquery. Only rows whose current
      // dateactive or dateinactive equals the old values are moved to the new dates, so rows with
      // other dates keep them.
      sqlStatement = "update wearerinventory "
                    +"set dateactive = ?, "
                    +"    dateinactive = ?, "
                    +"    systemuser_id = ?, "
                    +"    timestamp = ? "
                    +"where weareremployment_id in (select distinct weareremployment_id "
                    +"from                                weareremployment "
                    +"where wearer_id = ?) "
                    +"      and (dateactive = ? or dateinactive = ?) ";

      stmt = con.prepareStatement(sqlStatement);
      // One timestamp is taken per call, so every updated row carries the same value.
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      stmt.setDate(1,newDateActive);
      stmt.setDate(2,newDateInactive);
      stmt.setLong(3,trans.getSysUserID());
      stmt.setTimestamp(4,timestamp);
      stmt.setLong(5,wearerID);
      stmt.setDate(6,oldDateActive);
      stmt.setDate(7,oldDateInactive);
      stmt.executeUpdate();

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }

  //-----------------------------------------------------------------------------
  public boolean hasWearerInventorySubstitutes(Transaction trans,long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean hasSubstitutes = false;
    int count = 0;

    try
    /*****/ {

      // Substitutes are counted across both unique items, linked through uniqueitemnonpool, and
      // non-unique items. The two counts are added together.
      sqlStatement = "select count(a.uniqueitem_id) "
                    +"from uniqueitem a, uniqueitemnonpool b "
                    +"where a.uniqueitem_id = b.uniqueitem_id "
                    +"and b.wearerinventory_id = ? "
                    +"and a.substituteforproduct_id is not null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next())
        count = rs.getInt(1);

      // The first result set and statement are closed before the variables are reused, because
      // finally closes only the last pair.
      rs.close();stmt.close();

      sqlStatement = "select count(a.nonuniqueitem_id) "
                    +"from nonuniqueitem a "
                    +"where a.wearerinventory_id = ? "
                    +"and a.substituteforproduct_id is not null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next())
        count += rs.getInt(1);

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    // If either query fails, count keeps what was summed before the failure. The result may then
    // be false even though substitutes exist.
    if (count > 0)
      hasSubstitutes = true;
    else
      hasSubstitutes = false;

    return hasSubstitutes;
  }

  //-----------------------------------------------------------------------------
  public ArrayList getAllWInvForRagAfterGracePeriod(Transaction trans,Date lossChargeDateTill,long plantID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    int i = 1;
    ArrayList al = null;

    try
    /*****/ {

      // This selects inventories whose loss-charge date is before the given date and that still
      // have circulating pieces. The plant matches either through the customer's default business
      // unit or through a customer activity whose product group covers the inventory's product.
      // The plant id is bound twice, once for each branch.
      sqlStatement =
        "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, WEMP.DISTRIBUTIONPOINT_ID, WEMP.WEARER_ID, W.WEARERNUMBER, W.CUSTOMER_ID, C.CUSTOMERNUMBER, C.DEFAULTBUSINESSUNIT_ID "
       +"from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, BUSINESSUNIT B "
       +"where WINV.LOSSCHARGEDATE < ? "
        +"and WINV.CIRCINVENTORY > 0 "
        +"and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
        +"and WEMP.WEARER_ID = W.WEARER_ID "
        +"and W.CUSTOMER_ID = C.CUSTOMER_ID "
        +"and ((C.DEFAULTBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and B.PLANT_ID = ?)"
        +" or "
        +" exists (select 1 "
        +"        from CUSTOMERACTIVITIES CUA, PRODUCT PR, PRODUCTGROUP PRG "
        +"         where CUA.CUSTOMER_ID = C.CUSTOMER_ID and "
        +"               CUA.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and "
        +"               CUA.ACTIVITY_ID = PRG.ACTIVITY_ID and "
        +"               PRG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID and "
        +"               PR.PRODUCT_ID = WINV.PRODUCT_ID and "
        +"               B.PLANT_ID = ? )) "
        +"order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setDate(1,lossChargeDateTill);
      stmt.setLong(2,plantID);
      stmt.setLong(3,plantID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      WearerInventory wInv;
      while (rs.next())
      /***************/ {
        wInv = new WearerInventory(rs.getLong(i++));
        wInv.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
        wInv.getWearerEmployment().setSequenceNumber(rs.getShort(i++));
        wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
        wInv.getWearerEmployment().setWearer(new Wearer(rs.getLong(i++)));
        wInv.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(i++));
        wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(i++)));
        wInv.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(i++));
        wInv.getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(i++)));
        al.add(wInv);
        // The column index is reset after each row so the next row is read from column 1 again.
        // Columns are read in exactly the order of the select list.
        i = 1;
      }
    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            // A failure returns null rather than an empty list, so callers have to tell the two
            // apart.
            return null;
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return al;
  }

  //-----------------------------------------------------------------------------
  public void updateLossInvoiceLine(Transaction trans,ArrayList wearerInventories) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    updateLossInvoiceLine(trans, wearerInventories, false);    
  }

  //-----------------------------------------------------------------------------
  public void updateLossInvoiceLine(Transaction trans,ArrayList wearerInventories, boolean invoiceAgain) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    WearerInventory wInv;
    Iterator it;
    try
    /*****/ {

      // An empty or null list returns before any statement is prepared. The finally block still
      // runs and closes a null statement.
      if (wearerInventories == null || wearerInventories.size() == 0)
        return;

      sqlStatement =
        "update WEARERINVENTORY set LOSSCHARGEINVOICELINE_ID = ?, "
       +"SYSTEMUSER_ID = ?, TIMESTAMP = ? "
       +"where WEARERINVENTORY_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      it = wearerInventories.iterator();
      while (it.hasNext())
      /*****************/ {
        wInv = (WearerInventory) it.next();
        if (wInv.getLossChargeInvoiceLine() != null)
        {
          // With invoiceAgain the line id is written as 0 rather than NULL. This clears the link
          // so the loss charge can be invoiced again. Inventories with no loss invoice line are
          // skipped in both modes.
          if (!invoiceAgain)
              stmt.setLong(1,wInv.getLossChargeInvoiceLine().getID());
          else
              stmt.setLong(1,0);
          stmt.setLong(2,trans.getSysUserID());
          stmt.setTimestamp(3,timestamp);
          stmt.setLong(4,wInv.getID());
          stmt.executeUpdate();
        }
      }

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }

  //-----------------------------------------------------------------------------
  public ArrayList getAllWearerInventoriesWithCredits(Transaction trans,long customerID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long wEmpID, lastWEmpID;
    ArrayList al = null;
    WearerEmployment wEmp = null;
    WearerInventory wInv;

    try
    /*****/ {

      // This selects the inventories of one customer that still have at least one credit with a
      // non-zero amount and no invoice header. A header id of NULL or 0 both count as not yet
      // invoiced, through nvl.
      sqlStatement =
        "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, "
         +"WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CIRCINVENTORY, "
         +"WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, "
         +"WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, WEMP.SEQUENCENUMBER, "
         +"WINV.SWINGSUITSTATUS, WINV.LOSSCHARGEINVOICELINE_ID, IL.PRICE, "
         +"WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE "
         +"from WEARERINVENTORY WINV "+
         (isOracleServer() ? "" : " with (holdlock,rowlock) ")+
         " left outer join INVOICELINE IL on WINV.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID "
         +", WEARER "
         +", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID "
         + ", DISTRIBUTIONPOINT DIP, COSTCENTER CC "
         + "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
         + "WEMP.WEARER_ID = WEARER.WEARER_ID and "
         + "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
         + "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and "
         + "WEARER.CUSTOMER_ID = ? and "
         + "exists (select * from WEARERINVENTORYCREDIT WIC where "
            + "WIC.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and "
            + "nvl(WIC.INVOICEHEADER_ID, 0) = 0 and "
            + "WIC.AMOUNT <> 0)"
         + "order by WINV.WEAREREMPLOYMENT_ID "+(isOracleServer() ? "for update of WINV.WEARERINVENTORY_ID " : "");
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1,customerID);

      rs = stmt.executeQuery();

      al = new ArrayList();
      lastWEmpID = -1;
      while (rs.next())
      /****************/ {
        wInv = new WearerInventory(rs.getLong(1));
            wInv.setProduct(new Product(rs.getLong(3)));
            wInv.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
            wInv.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
            wInv.setCircInventory(rs.getInt(6));

        // Rows are ordered by wearer employment, so a new WearerEmployment is built only when the
        // id changes and every following row with the same id shares that one object. Changing the
        // ORDER BY would give duplicate employment objects for one employment.
        wEmpID = rs.getLong(2);
        // rows are ordered by wearer employment, so consecutive rows share one WearerEmployment
        if (lastWEmpID != wEmpID)
        /***********************/ {
          lastWEmpID = wEmpID;
          wEmp = new WearerEmployment(wEmpID);
          wEmp.setLocker(new Locker(rs.getLong(7)));
          wEmp.getLocker().setBank(rs.getString(8));
          wEmp.getLocker().setLocker(rs.getString(9));
          wEmp.setWearer(new Wearer(rs.getLong(10)));
          wEmp.getWearer().setWearerNumber(rs.getLong(11));
          wEmp.getWearer().setFullName(rs.getString(12));
          wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(13));
          wEmp.setSequenceNumber(rs.getShort(14));
          wEmp.setDistributionPoint(new DistributionPoint(rs.getLong(18)));
          wEmp.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(19)));
          wEmp.getDistributionPoint().getCostCenter().setCode(rs.getString(20));
        }
            wInv.setSwingSuitStatus(rs.getShort(15));
        long invLineID = rs.getLong(16);
        // A NULL LOSSCHARGEINVOICELINE_ID reads back as 0 from getLong, so wasNull and the
        // positive check together mean "no loss invoice line". Only then is the price from the
        // outer-joined INVOICELINE read.
        if (!rs.wasNull() && invLineID > 0)
        /********************************/ {
          wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(invLineID));
                wInv.getLossChargeInvoiceLine().setPrice(rs.getDouble(17));
        }
        else
        /***/ {
            wInv.setLossChargeInvoiceLine(null);
        }
        wInv.setWearerEmployment(wEmp);
        al.add(wInv);
      }
    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
            return null;
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return al;
  }

  //-----------------------------------------------------------------------------
  public ArrayList loadAllOpenCredits(Transaction trans, long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
        long statusId;

    try
    /*****/ {

      // Open credits are those with no invoice header, where NULL or 0 count the same. The rows
      // are locked so that updateOpenCredits can assign a header without another transaction
      // taking the same credits.
      stmtLoadAll = con.prepareStatement("select WEARERINVENTORYCREDIT_ID, "
                                                                                                   +" RETURNDATE, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP "
                                       +"from WEARERINVENTORYCREDIT "+
                                                                                 (isOracleServer() ? "" : " with (holdlock,rowlock) ")
                                       +"where WEARERINVENTORY_ID = ? "
                                       +"and nvl(INVOICEHEADER_ID, 0) = 0 "
                                                                                    +" and exists ( select 1 from invoiceheader ih, invoiceline il "
                                                                                    +"              where ih.invoiceheader_id = il.invoiceheader_id"
                                                                                    +"              and WEARERINVENTORYCREDIT.losschargeinvoiceline_id = il.invoiceline_id"
                                                                                    +"              and ih.status_id = ? ) "
                                                                                + (isOracleServer() ? "for update of WEARERINVENTORYCREDIT_ID " : "")
                                       );

          // The status bound here restricts the credits to those whose loss-charge invoice line
          // belongs to an invoice header in this status. The lookup uses the session locale.
          statusId = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
          
      stmtLoadAll.setLong(1, wearerInventoryID);
          stmtLoadAll.setLong(2, statusId);

      rs = stmtLoadAll.executeQuery();

      ArrayList result = new ArrayList();
      WearerInventoryCredit wic;

      while (rs.next())
      {
                wic = new WearerInventoryCredit(rs.getLong(1));
                wic.setReturnDate(rs.getDate(2));
                wic.setQuantity(rs.getInt(3));
                wic.setAmount(rs.getDouble(4));
                wic.setSystemUserID(rs.getLong(5));
                wic.setTimestamp(rs.getTimestamp(6));
                result.add(wic);
      }
      return result;

    }
        catch(Exception sqle)
        {
                ExceptionHandlerServer.handle(sqle);
        return null;
    }
        finally
        {
            // A failure while closing is only logged, so it cannot replace the returned result or
            // the exception already handled.
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null) stmtLoadAll.close();
      }
            catch(SQLException sqle)
            {
                ExceptionHandlerServer.handleWithLogOnly(sqle, "");
      }
    }

  }

  //-----------------------------------------------------------------------------
  public void updateOpenCredits(Transaction trans,ArrayList credits,long invoiceHeaderID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    // Every credit updated in this call gets the same timestamp, user and invoice header id.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    WearerInventoryCredit wic;
    Iterator it;
    try
    /*****/ {

      if (credits == null || credits.size() == 0)
        return;

      sqlStatement =
        "update WEARERINVENTORYCREDIT set INVOICEHEADER_ID = ?, "
       +"SYSTEMUSER_ID = ?, TIMESTAMP = ? "
       +"where WEARERINVENTORYCREDIT_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      it = credits.iterator();
      while (it.hasNext())
      /*****************/ {
        wic = (WearerInventoryCredit) it.next();
        // Assigning the header marks the credit as no longer open for loadAllOpenCredits and
        // getAllWearerInventoriesWithCredits.
        stmt.setLong(1,invoiceHeaderID);
        stmt.setLong(2,trans.getSysUserID());
        stmt.setTimestamp(3,timestamp);
        stmt.setLong(4,wic.getID());
        stmt.executeUpdate();
      }

    }
    /*****/ catch (Exception e)
    /*****/ {
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(stmt);
    } // end finally()

    return;
  }

  //-----------------------------------------------------------------------------
  public ArrayList loadAllWearerInventoryCredits(Transaction trans, long wearerInventoryID) throws ServerArchipelException
  //-----------------------------------------------------------------------------
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList all = null;

    try
    /*****/ {

      WearerInventoryCredit wic;
      sqlStatement = "select a.wearerinventorycredit_id, a.returndate, "
                    +"a.quantity, a.amount, a.invoiceheader_id, a.systemuser_id, a.timestamp, "
                    +"b.invoicenumber, b.invoicedate "
                    +"from wearerinventorycredit a left outer join invoiceheader b on a.invoiceheader_id = b.invoiceheader_id "
                    +"where a.wearerinventory_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,wearerInventoryID);
      long id5,invnr;

      rs = stmt.executeQuery();

      // getFetchSize is only a driver hint and is not the row count. It serves only as the
      // starting capacity of the list.
      all = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
        wic = new WearerInventoryCredit(rs.getLong(1));
        wic.setReturnDate(rs.getDate(2));
        wic.setQuantity(rs.getInt(3));
        wic.setAmount(rs.getDouble(4));
            // A NULL header id reads as 0, so any value not greater than 0 leaves the credit
            // without an invoice header.
            id5 = rs.getLong(5);
            if (id5 > 0)
      /**********/ {
              wic.setInvoiceHeader(new InvoiceHeader(id5));
            }
            else
      /***/ {
              wic.setInvoiceHeader((InvoiceHeader) null);
        }
            wic.setSystemUserID(rs.getLong(6));
            wic.setTimestamp(rs.getTimestamp(7));
            // The invoice number and date come from a left outer join. A header id with no
            // matching INVOICEHEADER row gets invoice number -1 and a null date instead of a 0
            // read from NULL.
            if (id5 > 0)
      /**********/ {
              invnr = rs.getLong(8);
              if (rs.wasNull())
        /**************/ {
                wic.getInvoiceHeader().setInvoiceNumber(-1);
                wic.getInvoiceHeader().setInvoiceDate(null);
              }
              else
        /***/ {
                wic.getInvoiceHeader().setInvoiceNumber(invnr);
                wic.getInvoiceHeader().setInvoiceDate(rs.getDate(9));
              }
            }
            all.add(wic);
          } // end while()
        }
    /*****/ catch (Exception e)
    /*****/ {
            // On failure the list built so far is returned, which may be partial, or null if the
            // query never ran.
            ExceptionHandlerServer.handle(e);
    }
    finally
    /*****/ {
      DbUtils.close(rs, stmt);
    } // end finally()

    return all;
  }

	/**
	 * Loads the wearer inventory lines affected by a mass update of emblems.
	 */
	public ArrayList getAllWearerInventoriesForUpdateEmblem(Transaction trans
			, long customerID
			, long productID
			, long sizedefinitionID
			, long finishingmethodID
			, long wearerfunctionID
			, boolean bOverwriteExistingEmblem
			, long minDepNo
			, long maxDepNo
			, boolean connectYN) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "";
			sqlStatement = "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WINV.EMBLEMTEMPLATE_ID, WEMP.SEQUENCENUMBER "
										+ (sizedefinitionID == -1L?", SIZEDEFINITION.CODE ":"")
								+ "from WEARERINVENTORY WINV, DISTRIBUTIONPOINT D, DEPARTMENT DEP  " + (isOracleServer()?"":" with (holdlock,rowlock) ")
										+ ", WEARER,  "
										+ "  WEAREREMPLOYMENT WEMP   "
										+ (sizedefinitionID == -1L?", SIZEDEFINITION ":"")
								+ "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and "
								+ "WEMP.WEARER_ID = WEARER.WEARER_ID AND "
								+ "WEARER.CUSTOMER_ID = ? AND " + "WINV.PRODUCT_ID = ? AND "
								+ "WINV.FINISHINGMETHOD_ID = ? AND "
								+ "WINV.DATEACTIVE <= ? AND WINV.DATEINACTIVE >= ? "
								+ " AND WEMP.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID "
								+ " AND D.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
								+ " AND DEP.DEPARTMENTNUMBER >= ? "
								+ " AND DEP.DEPARTMENTNUMBER <= ? ";
			if (sizedefinitionID != -1L)
				sqlStatement += " AND WINV.SIZEDEFINITION_ID = ? ";
			else
				sqlStatement += " AND WINV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";

			if (wearerfunctionID != -1L)
				sqlStatement += " AND WEMP.WEARERFUNCTION_ID = ? ";
			
			// Lines that already carry an emblem are left out only when connecting without
			// overwrite. A NULL template and a template id of 0 are both treated as "no emblem".
			if (! bOverwriteExistingEmblem && connectYN)										//connectYN = true-> Klikket på TILKOPLE
				sqlStatement += " AND nvl(WINV.EMBLEMTEMPLATE_ID, 0) = 0 ";						//null eller 0 er det samme.
			
			// The row order follows wearer number. On Oracle the rows are locked with "for update
			// of WINV.EMBLEMTEMPLATE_ID". On SQL Server the same effect comes from the
			// holdlock,rowlock hint on the FROM clause. Either way, the chosen lines stay locked
			// in the transaction until their emblem is updated.
			sqlStatement += " order by WEARER.WEARERNUMBER " + (isOracleServer()?"for update of WINV.EMBLEMTEMPLATE_ID ":"");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, finishingmethodID);
			stmt.setDate(4, ABSUtil.getTruncSysdate());
			stmt.setDate(5, ABSUtil.getTruncSysdate());
			stmt.setLong(6, minDepNo);
			stmt.setLong(7, maxDepNo);
			// Parameters 1 to 7 are always bound. The optional ones follow in the same order their
			// conditions were appended: size definition first, then wearer function. If the
			// appends at 68 and 73 are reordered, this binding must be reordered too.
			int index = 8;

			if (sizedefinitionID != -1L)
				stmt.setLong(index++, sizedefinitionID);
				
			if (wearerfunctionID != -1L)
				stmt.setLong(index++, wearerfunctionID);
			
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList();
			WearerEmployment wEmp = null;
			
			while (rs.next()) {
				WearerInventory wInv = new WearerInventory(rs.getLong(1));
				long wEmpID = rs.getLong(2);
				wEmp = new WearerEmployment(wEmpID);
				wEmp.setWearer(new Wearer(rs.getLong(3)));
				wEmp.getWearer().setWearerNumber(rs.getLong(4));
				wEmp.getWearer().setFullName(rs.getString(5));
				long wEmbID = rs.getLong(6);
				// getLong returns 0 for a NULL column, so wasNull is what tells a missing template
				// apart from id 0.
				if (rs.wasNull()) 
					wInv.setEmblemTemplate(null);
				else
					wInv.setEmblemTemplate(new EmblemTemplate(wEmbID ));
				
				wEmp.setSequenceNumber(rs.getShort(7));
				wInv.setWearerEmployment(wEmp);
				
				// Column 8 exists only when the SIZEDEFINITION join was added, which happens when
				// sizedefinitionID is -1. Reading it in any other case would fail.
				if (sizedefinitionID == -1L) {
					wInv.setSizeDefinition(new SizeDefinition());
					wInv.getSizeDefinition().setCode(rs.getString(8));
				}
				al.add(wInv);
			}
			return al;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

	/**
	 * Sets or clears the emblem template of one inventory line and stamps the session user and the
	 * current time. Passing -999 as emblemID stores NULL instead of an id.
	 */
	public boolean updateEmblem(Transaction trans,
							 	long winvID,
							 	long emblemID)
									throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(
									"update wearerinventory " +
									"	set emblemtemplate_id = ?, systemuser_id = ?, timestamp = ? " +
									"	where wearerinventory_id = ? ");
			// -999 removes the emblem
			if(emblemID == -999)
				stmt.setNull(1, Types.NUMERIC);
			else
				stmt.setLong(1, emblemID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, winvID);

			long rowsUpd = stmt.executeUpdate();
			return true;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
			
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Sets or removes the flag on the unique items of one inventory line that need emblem work. It
	 * returns their primary ids joined by "; ", and an empty string when nothing matched or an
	 * error was handled.
	 */
	public String getUniqueItemForUpdateEmblem(Transaction trans, long wearerInventoryID, long flagID, boolean connectYN) 
									throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUI = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        ResultSet rsUI = null;

        try {
           stmtUpd = 
                conn.prepareStatement(
                                     " update uniqueitemflag " +
 									 "	set startdate = ?, systemuser_id = ?, timestamp = ? " +
 									 "	where uniqueitem_id = ? and flag_id = ? ");    
            		
        	// The first half of the UNION finds items whose emblem template has at least one line
        	// that no recorded emblem on the item covers by product, size, type and quantity. The
        	// second half finds items with no recorded emblems at all. Both halves bind the same
        	// inventory id.
        	stmt = 
                conn.prepareStatement(
				" select DISTINCT uinp.uniqueitem_id, ui.primaryid " + " from uniqueitemnonpool uinp, uniqueitem ui , wearerinventory wi " +
                " where uinp.wearerinventory_id = ? and ui.uniqueitem_id = uinp.uniqueitem_id and " + 
                " wi.emblemtemplate_id is not null and wi.wearerinventory_id = uinp.wearerinventory_id " +
				" and exists " +
				" (select etl.emblemtemplateline_id " +
				"from emblemtemplateline etl " +
				"     where etl.emblemtemplate_id = wi.emblemtemplate_id and " +
                "    not exists " +
				"      (select uie.uniqueitem_link_id " +
				"from uniqueitememblem uie " +
				"where uie.uniqueitem_link_id = ui.uniqueitem_id " +
                "        and " +
				"(etl.product_id = uie.product_link_id and etl.sizedefinition_id =  uie.sizedefinition_link_id and " +
				"          etl.emblemtype =  uie.emblemtype and etl.qtypergarment >= uie.quantity))) " +
				"UNION " +
				"select DISTINCT uinp.uniqueitem_id, ui.primaryid " +
				"from uniqueitemnonpool uinp, uniqueitem ui, wearerinventory wi " +
                 " where uinp.wearerinventory_id = ? and ui.uniqueitem_id = uinp.uniqueitem_id and " + 
				"wi.emblemtemplate_id is not null " +
				" and not exists " +
				" (select uie.uniqueitem_link_id " +
				"from uniqueitememblem uie " +
				"where uie.uniqueitem_link_id = ui.uniqueitem_id)");
        	
        	stmtUI = 
                conn.prepareStatement(new StringBuilder()
							.append("select UIF.UNIQUEITEM_ID , UIF.STARTDATE  " )
							.append("from   UNIQUEITEMFLAG UIF  " ).append(isOracleServer()?"":" with (holdlock,rowlock) " )
							.append("where   UIF.UNIQUEITEM_ID = ? "  )
							.append(" AND ").append(" UIF.FLAG_ID = ?   " )
							.append(isOracleServer()?"for update of UIF.STARTDATE ":"") .toString());
        	
        	stmtCreate = 
                conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
        	stmtDelete = 
                conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
        	

		    stmt.setLong(1, wearerInventoryID);
		    stmt.setLong(2, wearerInventoryID);
            rs = stmt.executeQuery();
            StringBuilder uniqueItem = new StringBuilder();

        	java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());
			while (rs.next()) {
        		stmtUI.setLong(1, rs.getLong(1));
        		stmtUI.setLong(2, flagID);
               	rsUI = stmtUI.executeQuery();
               	// When connecting, an existing flag with a future start date is moved back to
               	// today, and a missing flag is inserted starting today. An existing flag that has
               	// already started is left as it is and is not reported.
               	if(connectYN){
               		if(rsUI.next()) {
               			if(rsUI.getDate(2).compareTo(currentdate) > 0){	//	Hvis startdato satt til denne kontrollen
                    		stmtUpd.setDate(1, currentdate);		// sette bare dato til denne periode hvis den står
        	                stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
    	                    stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
	                        stmtUpd.setLong(4, rsUI.getLong(1));
    	                    stmtUpd.setLong(5, flagID);
        	                stmtUpd.executeUpdate();
        	                ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
               			}
               		}
            		else {  //	Hvis ingen registreringer for denne prefolder kontrollen eksisterer fra før
            			stmtCreate.setLong(1, rs.getLong(1));
                        stmtCreate.setLong(2, flagID);
           	            stmtCreate.setDate(3, currentdate);
           	            stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
           	            stmtCreate.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
           	            stmtCreate.execute();
        	            ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
            		}
               	}
               	else					// Hvis det er et avkopleskall
               	{
            		stmtDelete.setLong(1, rs.getLong(1));
                    stmtDelete.setLong(2, flagID);
                    stmtDelete.execute();
        	        ABSUtil.concatenateStringsToStringBuilder(uniqueItem, new String[]{rs.getString(2) + "; "});                   
               	}
			}
        	return uniqueItem.toString();
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return "";
		
	}	finally {
		try{
			DbUtils.close(rs);
			if(rsUI != null) rsUI.close();
			DbUtils.close(stmt);
			if(stmtUpd != null) stmtUpd.close();
			if(stmtCreate != null) stmtCreate.close();
			if(stmtUI != null) stmtUI.close();
			if(stmtDelete != null) stmtDelete.close();
		}
		catch (Exception e)	{ 
       	    ExceptionHandlerServer.handle(e);
        }
	}

	}

	/**
	 * Sets or clears the flag on the non-unique items of one inventory line. It returns their ids
	 * joined by "; ", and an empty string on a handled error.
	 */
	public String getNonUniqueItemForUpdateEmblem(Transaction trans, long wearerInventoryID, long flagID, boolean connectYN) 
											throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        try {
            stmtUpd = 
                conn.prepareStatement(
                      " update NONUNIQUEITEM " + 
 					  "	set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? , FLAG_ID = ? " +
 					  "	where NONUNIQUEITEM_ID = ?");

        	// The rows are locked, with the hint on SQL Server and "for update" on Oracle, so they
        	// stay stable until the updates below run in the same transaction.
        	stmt = 
                conn.prepareStatement("select NONUNIQUEITEM_ID, FLAGSTARTDATE, FLAG_ID " + 
                					 " from NONUNIQUEITEM  " + (isOracleServer()?"":" with (holdlock,rowlock) ") +
                					 " where WEARERINVENTORY_ID = ? AND ((nvl(FLAG_ID, 0) = 0 ) OR ((FLAG_ID = ?) AND (FLAGSTARTDATE > ?)))" +
                					 (isOracleServer()?"for update of FLAGSTARTDATE , FLAG_ID ":"") );
            java.sql.Date currentdate = new java.sql.Date(System.currentTimeMillis());

		    stmt.setLong(1, wearerInventoryID);
		    stmt.setLong(2, flagID);
		    stmt.setDate(3, currentdate);

            rs = stmt.executeQuery();
            StringBuilder nonuniqueItem = new StringBuilder();
			while (rs.next()) {
   				if(connectYN){					// Hvis tilkoplingsskall - legge til ny dato
               		stmtUpd.setDate(1, currentdate);												
               		stmtUpd.setLong(4, flagID);					// sikkerhetsstiltak selv om denne er satt til null
               	}
               	else {									// Fjernes dato og flag i brukskopi hvis det er et avkopleskall
              		stmtUpd.setDate(1, null);
              		stmtUpd.setNull(4, Types.NUMERIC);
               	}
                // Parameters 2, 3 and 5 are bound on every row. Parameters 1 and 4 depend on the
                // connect/disconnect branch above, so both branches must set both of them.
                stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(5, rs.getLong(1));

       	        stmtUpd.executeUpdate();
                ABSUtil.concatenateStringsToStringBuilder(nonuniqueItem, new String[]{rs.getLong(1) + "; "});                   
			}
        	return nonuniqueItem.toString();
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return "";
		
	}	finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpd);
	}
	}

	/**
	 * Counts the standard inventory products of a wearer function that the wearer has no inventory
	 * line for under the employment with sequence number seq.
	 */
	public int getNoOfNotAddedProducts(Transaction trans, long wFunctionID, long wearerID, int seq) 
		throws ServerArchipelException {
		Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSet rsUI = null;

        try {        	
			stmt = conn.prepareStatement("select count(*) from standardinventory std where std.wearerfunction_id = ? and not exists (select * from wearerinventory wi, weareremployment we where wi.weareremployment_id = we.weareremployment_id and we.wearer_id = ? and we.sequencenumber = ? and wi.product_id = std.product_id)");
			stmt.setLong(1,wFunctionID);
			stmt.setLong(2,wearerID);
			stmt.setInt(3,seq);
            rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so next() is not checked.
            rs.next();
        	return rs.getInt(1);
         
 	} catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return 0;
		
	}	finally {
			DbUtils.close(rs, stmt);
	}
	}

	
	/**
	 * Finds the process business unit shared by all activities of the wearer's inventory products.
	 * It returns null when no unit is found, a unit with id -1 when the activities map to
	 * different units, and otherwise the loaded unit.
	 */
	public BusinessUnit getBUOfFirstInventoryLine(Transaction trans, long wearerID) throws ServerArchipelException {
    	Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
    		String sqlStatement = "select distinct pg.activity_id, w.customer_id"
							  	+ " from wearerinventory i, weareremployment we, wearer w, product p, productgroup pg"
								+ " where i.weareremployment_id = we.weareremployment_id "
							  	+ "      and we.wearer_id = w.wearer_id "
							  	+ "      and w.wearer_id = ? "
							  	+ "      and i.product_id = p.product_id "
								+ "      and p.productgroup_id = pg.productgroup_id ";
	
		    stmt = conn.prepareStatement(sqlStatement);
		    stmt.setLong(1, wearerID);
	
	        rs = stmt.executeQuery();
	        BusinessUnit bu = null;
	        long customer_id = -1;
	        String activity_ids = "";
	        StringBuilder result = new StringBuilder();

	        while (rs.next()) {
	        	ABSUtil.concatenateStringsToStringBuilder(result, new String[]{rs.getLong(1) + ","});
	        	// Every row belongs to the same wearer and so carries the same customer. The last
	        	// value read is the wearer's customer, and it stays -1 when the wearer has no
	        	// lines.
	        	customer_id = rs.getLong(2);
	        }
	        activity_ids = result.toString();
	        // The first statement is closed here because stmt and rs are reassigned to the second
	        // query. The finally block closes only that second pair.
	        DbUtils.close(rs, stmt);
	        
	        // Drops the trailing comma, e.g. "3,7," becomes "3,7". An empty list means no activity
	        // filter is added to the second query.
	        activity_ids = activity_ids.isEmpty()?"":activity_ids.substring(0, activity_ids.length()-1);
	        
	    	sqlStatement = " select ca.processbusinessunit_id"
		    			 + " from customeractivities ca "
		    			 + " where ca.customer_id = " + customer_id 
		    			 + (activity_ids.isEmpty()?"":" and ca.activity_id in ( " + activity_ids + " )");
		    stmt = conn.prepareStatement(sqlStatement);
	            	    
		    rs = stmt.executeQuery();
		    // Different business units for the activities give the unit -1
		    while (rs.next()) {
		    	long bu_id = rs.getLong(1);
		    	// The first unit is kept for as long as every row repeats the same id. The first
		    	// different id gives -1 and ends the loop.
		    	if (bu == null || bu.getID() == bu_id)
		    		bu = new BusinessUnit(bu_id);
		    	else {
		    		bu = new BusinessUnit(-1);
		    		break;
		    	}
		    }
		    // Only a real unit is loaded. The -1 marker and null are returned as they are.
		    if (bu != null && bu.getID() > 0)
		    	pdBusinessUnit.loadInfo(trans, bu);
		    return bu;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
			
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the first line matching the employment, product and size, regardless of active
	 * dates, with its details loaded. It returns null when there is none or on a handled error.
	 */
	public WearerInventory getWearerInventory(Transaction trans, long wempID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WINV.WEARERINVENTORY_ID from WEARERINVENTORY WINV" +
								 " where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			WearerInventory winv = new WearerInventory(rs.getLong(1));
			loadInfo(trans, winv);
			return winv;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

	/**
	 * Same lookup as getWearerInventory, but returns only the id, with -1 both when no line exists
	 * and on a handled error.
	 */
	public long getWearerInventoryID(Transaction trans, long wempID, long productID, long sizeDefinitionID) 
	throws ServerArchipelException {
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = "select WINV.WEARERINVENTORY_ID from WEARERINVENTORY WINV" +
							 " where WINV.WEAREREMPLOYMENT_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, wempID);
		stmt.setLong(2, productID);
		stmt.setLong(3, sizeDefinitionID);
		rs = stmt.executeQuery();
		if (!rs.next()) return -1;
		return rs.getLong(1);
	}
	catch (Exception e){
		ExceptionHandlerServer.handle(e);
		return -1;
	} 
	finally {
		DbUtils.close(rs, stmt);
		}
   	}

	
	/**
	 * Searches across all employments of the wearer and accepts only lines active today. If
	 * several match, the first row returned is used.
	 */
	public WearerInventory getFirstWearerInventory(Transaction trans, long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		String sqlStatement = "select a.wearerinventory_id from wearerinventory a, weareremployment b" +
							 " where a.weareremployment_id = b.weareremployment_id" +
							 " and b.wearer_id = ?" +
							 " and a.product_id = ?" +
							 " and a.sizedefinition_id = ?" +
							 " and a.dateactive <= ?" +
							 " and a.dateinactive >= ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			// The date is built from the current time, not from ABSUtil.getTruncSysdate as in the
			// mass update query.
			stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));			
			stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (!rs.next()) return null;
			WearerInventory winv = new WearerInventory(rs.getLong(1));
			loadInfo(trans, winv);
			return winv;
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally {
			DbUtils.close(rs, stmt);
			}
	}

  /**
   * Resets returnedqty to 0 for every inventory of the customer's wearers that matches the
   * product, finishing method and, when sizeID > -1, size. Only rows still in circulation with a
   * positive returned quantity are touched. sizeStarID is not used.
   */
  @Override
  public void updateWearerInventoryReturnedQty(Transaction trans, long customerID, long productID, long sizeID, long sizeStarID, long finishingMethodID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update wearerinventory set returnedqty = 0, systemuser_id = ?, timestamp = ? "
              + "where wearerinventory_id in (select wi.wearerinventory_id "
              + "from wearer w, weareremployment we, wearerinventory wi "
              + "where w.customer_id = ? "
              + "and w.wearer_id = we.wearer_id "
              + "and we.weareremployment_id = wi.weareremployment_id "
              + "and wi.circinventory > 0 and wi.returnedqty > 0 "
              + "and wi.product_id = ? and " + (sizeID > -1 ? "wi.sizedefinition_id = ? and " : " ")
              + "wi.finishingmethod_id = ?) ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, trans.getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));

      stmt.setLong(i++, customerID);
      stmt.setLong(i++, productID);
      if (sizeID > -1) {
        stmt.setLong(i++, sizeID);
      }
      stmt.setLong(i++, finishingMethodID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

//updateWearerInventoryReturnedQty

  /**
   * Sets DATEINACTIVE on the given wearer inventory ids, but only where the stored date is later
   * than the new one, so an earlier inactive date is never pushed later. The list must hold Long
   * values; a null or empty list returns without touching the database.
   */
  @Override
  public void updateWearerInventoriesDateInactive(Transaction trans, ArrayList inventories, Date date)
      throws ServerArchipelException {
    if (inventories == null || inventories.size() == 0) {
      return;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = null;
      StringBuilder result;

      String inClause = "";
      {
        // build IN clause
        boolean first = true;
        result = new StringBuilder(inClause);
        for (Iterator it = inventories.iterator(); it.hasNext();) {
          long wearerInventoryID = (Long) it.next();
          // inClause is rebuilt from the StringBuilder after the loop, so only the builder's
          // content reaches the SQL. The ids are numbers, so they are concatenated rather than
          // bound.
          inClause += (first ? "" : ", ") + wearerInventoryID;
          ABSUtil.concatenateStringsToStringBuilder(result, new String[]{(first ? "" : ", ") + wearerInventoryID});
          if (first) {
            first = false;
          }
          // Special processing for items that are in circulation now
          Flag flag = null;
          long plantID = -1;
          // Each level of the session chain may be null; plantID stays -1 in that case.
          if (getSession() != null) {
            if (getSession().getCurrentBusinessUnit() != null) {
              if (getSession().getCurrentBusinessUnit().getPlant() != null) {
                plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
              }
            }
          }

          // When auto flag 24 is configured for the plant, the circulating unique and non-unique
          // items of each inventory are flagged before the inventory is deactivated. This runs
          // once per id, inside the same transaction.
          if ((flag = AppServer.getInstance().getAutoFlag(trans, 24, plantID)) != null) {
            pdUniqueItem.putFlagForWInvInCirculationGarments(trans, wearerInventoryID,
                AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale()),
                flag.getID(), date);
            pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flag.getID(), -1, date, wearerInventoryID, false);
          }
        }
        inClause = result.toString();

      }
      sqlStatement = " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
          " where WEARERINVENTORY.DATEINACTIVE > ? " +
          " and WEARERINVENTORY.WEARERINVENTORY_ID in (" + inClause + ")";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setDate(i++, date);
      stmt.setLong(i++, trans.getSysUserID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setDate(i++, date);
      stmt.executeUpdate();
    } catch (SQLException | ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

//updateWearerInventoriesDateInactive


  /**
   * True when the inventory has at least one rented, in-circulation unique item that is not
   * customer-owned and not a free extra garment. Otherwise, true when it has a non-unique item
   * whose rent started on or before date. The second query is skipped once the first finds any
   * item.
   */
  @Override
  public boolean hasInvoicableItemsInCirculation(Transaction trans, long wearerInventoryID, Date date)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      String sqlStatement =
          "SELECT COUNT(A.UNIQUEITEM_ID) from UNIQUEITEM A, UNIQUEITEMNONPOOL B " +
              "WHERE A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
              "AND A.STATUS_ID = ? " +
              "AND A.CUSTOMEROWNED = 'N' " +
              "AND B.WEARERINVENTORY_ID = ? " +
              "AND B.FREEEXTRAGARMENT <> 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getStatusInCircID());
      stmt.setLong(2, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getInt(1);
      }
      if (count > 0) {
        return true;
      }
      rs.close();
      stmt.close();

      sqlStatement =
          "SELECT COUNT(NONUNIQUEITEM_ID) from NONUNIQUEITEM  " +
              "WHERE WEARERINVENTORY_ID = ? AND STARTRENTDATE <= ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setDate(2, date);
      rs = stmt.executeQuery();
      if (rs.next()) {
        count += rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return count > 0;
  }

//hasInvoicableItemsInCirculation

  /**
   * The total of loss-charged unique items still at the customer and in circulation, plus all
   * loss-charged non-unique items. The non-unique count has no stay or status filter. For example,
   * 2 unique plus 1 non-unique returns 3.
   */
  @Override
  public int loadLossChargedQty(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int cntLossUnique = 0;
    int cntLossNonUnique = 0;
    try {
      String sqlStatement = "select count(1) " +
          "from uniqueitem u, uniqueitemnonpool un " +
          "where un.wearerinventory_id = ?  " +
          "and un.chargedforloss = 'Y' " +
          " and u.uniqueitem_id = un.uniqueitem_id \n" +
          " AND U.STAY_ID = ?  AND U.STATUS_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, getStayAtCustomerID());
      stmt.setLong(3, getStatusInCircID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        cntLossUnique = rs.getInt(1);
      }
      // The first statement is closed before the variables are reused, so that the finally block
      // only has to close the second one.
      DbUtils.close(rs, stmt);

      sqlStatement = "select count(1) from nonuniqueitem nu where nu.wearerinventory_id = ? " +
          "and nu.chargedforloss = 'Y'";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        cntLossNonUnique = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return (cntLossUnique + cntLossNonUnique);
  }

//loadLossChargedQty

  /**
   * Fills the code and current-language description of the product, size and finishing method of
   * obj from the database. Each description subselect takes the language id, which is why it is
   * bound three times before the inventory id.
   */
  @Override
  public void loadAdditionalInfoForMoveUniqueItems(Transaction trans, PersistentObject obj) throws ServerArchipelException {
    WearerInventory wi = (WearerInventory) obj;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int count = 0;
    try {
      String sqlStatement =
          "SELECT P.CODE, " + PDPOChild.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
              "       S.CODE, " + PDPOChild.getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
              "       F.CODE, " + PDPOChild.getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
              " from wearerinventory wi, product p, sizedefinition s, finishingmethod f \n " +
              " where wi.product_id = p.product_id \n " +
              "      and wi.sizedefinition_id = s.sizedefinition_id \n " +
              "      and wi.finishingmethod_id = f.finishingmethod_id " +
              "      and wi.wearerinventory_id = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, wi.getID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        wi.getProduct().setCode(rs.getString(idx++));
        wi.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.getSizeDefinition().setCode(rs.getString(idx++));
        wi.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.getFinishingMethod().setCode(rs.getString(idx++));
        wi.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

//loadAdditionalInfoForMoveUniqueItems

  /**
   * Treated as a sale when the customer's active product-list entry for this inventory's product,
   * size and finishing method has automatic sales 'Y'. Otherwise it is a sale when the reason
   * code's inventory trigger is 9. Any exception is reported and yields false. wolID is a wearer
   * inventory id.
   */
  @Override
  public boolean isSales(Transaction trans, long reasonCodeID, long wolID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean resultOk = false;
    Date today = new Date(System.currentTimeMillis());

    try {
      // first check for automatic sales on the product list of the customer
      sqlStatement = " select plpc.automaticsales " +
          "   from productlistpercustomer plpc , wearerinventory winv, weareremployment wemp , wearer w " +
          "  where plpc.product_id = winv.product_id " +
          "    and plpc.sizedefinition_id = winv.sizedefinition_id " +
          "    and  plpc.finishingmethod_id = winv.finishingmethod_id " +
          "    and  wemp.weareremployment_id = winv.weareremployment_id " +
          "    and  wemp.wearer_id = w.wearer_id " +
          "    and w.customer_id = plpc.customer_id " +
          "    and  plpc.dateactive <= ? " +
          "    and plpc.dateinactive >= ? " +
          "    and  plpc.automaticsales = 'Y' " +
          "    and winv.wearerinventory_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setDate(2, today);
      stmt.setLong(3, wolID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        resultOk = (rs.getString(1) != null && rs.getString(1).equals("Y"));
      }

      // otherwise check the inventory trigger of the reason code
      if (!resultOk) {
        // The first result set and statement are closed only here, because the second query reuses
        // the same variables. When resultOk is already true, the finally block closes them.
        DbUtils.close(rs, stmt);

        sqlStatement = " select rc.inventorytrigger" +
            " from reasoncode rc" +
            " where rc.reasoncode_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, reasonCodeID);
        rs = stmt.executeQuery();

        if (rs.next()) {
          resultOk = (rs.getInt(1) == 9);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultOk;
  }

//isSales

  /**
   * Total of circulating plus free-of-charge quantity over all inventories of the employment. SUM
   * over no rows gives NULL, which getLong reads as 0.
   */
  @Override
  public long getInventoryQtyPerWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      String sqlStatement = "select sum(WINV.CIRCINVENTORY + WINV.FREEOFCHARGEQTY) " +
          "from WEARERINVENTORY WINV " +
          "where WINV.WEAREREMPLOYMENT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerEmploymentID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      } else {
        return 0;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

//getInventoryQtyPerWearerEmployment

  @Override
  public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(Transaction trans, long customer_id, long product_id, long wearerFunction_id, long size_id, long finishing_id)
      throws ServerArchipelException {
    return getEmblemTemplateFromWearerFunctionOrPLPC(trans, customer_id, product_id, wearerFunction_id, size_id, finishing_id, true);
  }

  /**
   * Resolves the emblem template: first from the standard inventory of the wearer function (only
   * when wearerFunction_id > -1), otherwise from the customer's product list. A row with a NULL
   * emblem template id does not stop the search; it falls through to the product list. Returns
   * null when neither source yields an id.
   */
  public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(Transaction trans, long customer_id, long product_id, long wearerFunction_id, long size_id, long finishing_id, boolean lookDeeperInPLPC)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EmblemTemplate emblemTemplate = null;
    boolean lookInPLPC = true;
    try {
      String sqlStatement = null;
      if (wearerFunction_id > -1) {
        sqlStatement = "select s.emblemtemplate_id, e.code, e.description from wearerfunction f, standardinventory s, emblemtemplate e where f.customer_id = ? " +
            "and f.wearerfunction_id = s.wearerfunction_id and s.product_id = ? and S.WEARERFUNCTION_ID = ? " +
            "and s.emblemtemplate_id = e.emblemtemplate_id ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customer_id);
        stmt.setLong(2, product_id);
        stmt.setLong(3, wearerFunction_id);
        rs = stmt.executeQuery();
        long id = -1;
        if (rs.next()) {
          id = rs.getLong(1);
          if (!rs.wasNull()) {
            lookInPLPC = false;
            emblemTemplate = new EmblemTemplate(id);
            emblemTemplate.setCode(rs.getString(2));
            emblemTemplate.setDescription(rs.getString(3));
          }
        }
        DbUtils.close(rs, stmt);
      }
      if (lookInPLPC) {
        // -1 stays in place when no "*" row exists, so the wildcard branch of the OR then matches
        // no product-list row.
        long allFM = -1;
        long allSizes = -1;
        if (lookDeeperInPLPC) {
          sqlStatement = "select fm.finishingmethod_id from finishingmethod fm where fm.code = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setString(1, "*");
          rs = stmt.executeQuery();
          if (rs.next()) {
            allFM = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);

          sqlStatement = "select s.sizedefinition_id from sizedefinition s where s.code = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setString(1, "*");
          rs = stmt.executeQuery();
          if (rs.next()) {
            allSizes = rs.getLong(1);
          }
          DbUtils.close(rs, stmt);
        }

        sqlStatement =
            "select p.emblemtemplate_id, e.code, e.description from productlistpercustomer p, emblemtemplate e where p.customer_id = ? and p.product_id = ? " +
                "and p.emblemtemplate_id = e.emblemtemplate_id " +
                "AND p.dateactive <= sysdate AND sysdate < p.dateinactive";
        // Each optional filter admits the exact id or the "*" wildcard id, so a wildcard row can
        // match. With lookDeeperInPLPC false, only customer and product are matched and the first
        // row returned wins.
        if (lookDeeperInPLPC) {
          if (size_id > 0) {
            sqlStatement += " and (p.SIZEDEFINITION_ID = ? or p.SIZEDEFINITION_ID = ?) ";
          }
          if (finishing_id > 0) {
            sqlStatement += " and (p.FINISHINGMETHOD_ID = ? or p.FINISHINGMETHOD_ID = ?) ";
          }
          // Ordering by distance to the requested id puts the exact match (distance 0) ahead of
          // the wildcard row. For example, with size 57 and wildcard 3, the row for 57 sorts
          // before the row for 3. Size is ordered before finishing method.
          if (size_id > 0) {
            sqlStatement += " order by abs(p.SIZEDEFINITION_ID - ?) ";
            if (finishing_id > 0) {
              sqlStatement += " , abs(p.FINISHINGMETHOD_ID - ? ) ";
            }
          } else {
            if (finishing_id > 0) {
              sqlStatement += " order by abs(p.FINISHINGMETHOD_ID - ?) ";
            }
          }
        }

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customer_id);
        stmt.setLong(2, product_id);
        if (lookDeeperInPLPC) {
          // Parameters must be bound in the same order the clauses were appended: the filter pairs
          // first, then the order-by values. Any change to the SQL building above must be mirrored
          // here.
          int idx = 3;
          if (size_id > 0) {
            stmt.setLong(idx++, size_id);
            stmt.setLong(idx++, allSizes);
          }
          if (finishing_id > 0) {
            stmt.setLong(idx++, finishing_id);
            stmt.setLong(idx++, allFM);
          }
          if (size_id > 0) {
            stmt.setLong(idx++, size_id);
          }
          if (finishing_id > 0) {
            stmt.setLong(idx++, finishing_id);
          }
        }
        // only the first (closest matching) row is used
        rs = stmt.executeQuery();
        long id = -1;
        if (rs.next()) {
          id = rs.getLong(1);
          if (!rs.wasNull()) {
            emblemTemplate = new EmblemTemplate(id);
            emblemTemplate.setCode(rs.getString(2));
            emblemTemplate.setDescription(rs.getString(3));
          }
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return emblemTemplate;
  }

//getEmblemTemplateFromWearerFunctionOrPLPC

  /**
   * Loads every matching inventory of the customer, ordered by wearer number and then employment
   * sequence. The finishing method and employment filters apply only for ids > 0. Each row
   * triggers a full load() before the employment fields from the join are set. Returns null if the
   * query fails before the list is created.
   */
  @Override
  public ArrayList getAllInventoriesForProductConversion(Transaction trans, long customer_id, long product_id, long size_id, long finm_id, long wearerEmployment_id)
      throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      String sqlStatement = "select wi.wearerinventory_id, we.sequencenumber, w.wearer_id, w.wearernumber " +
          "from wearerinventory wi, weareremployment we, wearer w " +
          "where wi.weareremployment_id = we.weareremployment_id " +
          "      and we.wearer_id = w.wearer_id " +
          "      and w.customer_id = ? " +
          "      and wi.product_id = ? " +
          "      and wi.sizedefinition_id = ? \n" +
          (finm_id > 0 ? "      and wi.finishingmethod_id = ? \n" : "\n") +
          (wearerEmployment_id > 0 ? " and wi.weareremployment_id = ?\n" : "\n") +
          "order by w.wearernumber, we.sequencenumber ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customer_id);
      stmt.setLong(index++, product_id);
      stmt.setLong(index++, size_id);
      if (finm_id > 0) {
        stmt.setLong(index++, finm_id);
      }
      if (wearerEmployment_id > 0) {
        stmt.setLong(index++, wearerEmployment_id);
      }

      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint; the list still grows as rows are added.
      result = new ArrayList(rs.getFetchSize());
      WearerInventory wi = null;
      while (rs.next()) {
        wi = new WearerInventory(rs.getLong(1));
        load(trans, wi);

        wi.getWearerEmployment().setSequenceNumber(rs.getShort(2));
        wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(3)));
        wi.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(4));

        result.add(wi);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }
//getAllInventoriesForProductConversion



    @Override
    public ArrayList getAllInventoriesForInvoiceCategory(Transaction trans, long wearerInvoiceCategoryID) throws ServerArchipelException {

        // Returns every inventory line of the invoice category with wearer, product, size and
        // finishing method; an empty list when none match and null on any error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        ArrayList result = new ArrayList();

        try {
            String sqlStatement =
                    "select wi.wearerinventory_id,\n" +
                            "       wi.dateactive,\n" +
                            "       wi.dateinactive,\n" +
                            "       w.wearer_id,\n" +
                            "       w.wearernumber,\n" +
                            "       w.fullname,\n" +
                            "       p.product_id,\n" +
                            "       p.code,\n" +
                            "       (select pd.description\n" +
                            "          from product_desc pd\n" +
                            "         where pd.product_id = p.product_id\n" +
                            "           and pd.language_id = ?),\n" +
                            "       sd.code,\n" +
                            "       (select sdd.description\n" +
                            "          from sizedefinition_desc sdd\n" +
                            "         where sdd.sizedefinition_id = sd.sizedefinition_id\n" +
                            "           and sdd.language_id = ?),\n" +
                            "       fm.code,\n" +
                            "       (select fmd.description\n" +
                            "          from product_desc fmd\n" +
                            "         where fmd.product_id = fm.finishingmethod_id\n" +
                            "           and fmd.language_id = ?)\n" +
                            "  from wearerinventory  wi,\n" +
                            "       weareremployment we,\n" +
                            "       wearer           w,\n" +
                            "       product          p,\n" +
                            "       sizedefinition   sd,\n" +
                            "       finishingmethod  fm\n" +
                            " where wi.wearerinvoicecategory_id = ?\n" +
                            "   and wi.weareremployment_id = we.weareremployment_id\n" +
                            "   and we.wearer_id = w.wearer_id\n" +
                            "   and wi.product_id = p.product_id\n" +
                            "   and wi.sizedefinition_id = sd.sizedefinition_id\n" +
                            "   and wi.finishingmethod_id = fm.finishingmethod_id\n";
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            // The same current language fills all three description subqueries.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, wearerInvoiceCategoryID);

            rs = stmt.executeQuery();

            WearerInventory wi = null;
            while (rs.next()) {
                // Reads columns in select order; a change to the select list must move these reads
                // with it.
                index = 1;
                wi = new WearerInventory(rs.getLong(index++));
                wi.setDateActive(rs.getDate(index++));
                wi.setDateInActive(rs.getDate(index++));

                WearerEmployment employment = new WearerEmployment();
                Wearer wearer = new Wearer(rs.getLong(index++));
                wearer.setWearerNumber(rs.getLong(index++));
                wearer.setFullName(rs.getString(index++));

                Product product = new Product(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setProduct(product);

                // Size and finishing method are built from code and description only, without an
                // ID.
                SizeDefinition size = new SizeDefinition();
                size.setCode(rs.getString(index++));
                size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setSizeDefinition(size);

                FinishingMethod finMethod = new FinishingMethod();
                finMethod.setCode(rs.getString(index++));
                finMethod.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                wi.setFinishingMethod(finMethod);
                employment.setWearer(wearer);
                wi.setWearerEmployment(employment);

                result.add(wi);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getInventoryForCustomerProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date invoiceDate, boolean returnMaxInventory, boolean hasImageCare) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Sums the customer's active wearers' inventory for one product, finishing method and size
        // as of invoiceDate; returns circulating minus returned, or the summed maximum when
        // returnMaxInventory is set. Returns 0 on no row or on any error.
        try {
            String sqlStatement =
                    new StringBuilder()
                            .append("select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY) ")
                            .append("from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER ")
                            .append("where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID ")
                            .append("and WEMP.WEARER_ID = WEARER.WEARER_ID ")
                            .append("and WEARER.CUSTOMER_ID = ? ")
                            .append("and WEARER.DATEACTIVE <= ? ")
                            .append("and WEARER.DATEINACTIVE >= ? ")
                            .append("and WINV.CIRCINVENTORY != 0 ")
                            .append("and WINV.PRODUCT_ID = ? ")
                            .append("and WINV.FINISHINGMETHOD_ID = ? ")
                            .append("and ")
                            .append(sizeID != pdProductListPerCustomer.getSpecialSizeID() ? "WINV.SIZEDEFINITION_ID = ? and " : "  not exists( " +
                                    "select 1" +
                                    "                 from PRODUCTLISTPERCUSTOMER PLPC" +
                                    "                where PLPC.PRODUCT_ID = WINV.PRODUCT_ID " +
                                    "                 and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID" +
                                    "                  and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID" +
                                    "                  and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID" +
                                    "                  and PLPC.DATEACTIVE <= ?" +
                                    "                  and PLPC.DATEINACTIVE >= ?" +
                                    "                  and PLPC.IMAGECARE is not null" +
                                    "                  and PLPC.IMAGECARE <> 0" +
                                    "             ) and ")
                            .append("(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or ")
                            .append("WINV.TEMPORARYRENTSTOPENDDATE < ? or ")
                            .append("nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))")
                            .toString();

            stmt = con.prepareStatement(sqlStatement);

            // Binds follow placeholder order: customer, two wearer dates, product, finishing
            // method, then either size or two product-list dates, then two rent-stop dates.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, fmID);
            if (sizeID != pdProductListPerCustomer.getSpecialSizeID()) {
                stmt.setLong(index++, sizeID);
            } else {
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
            }
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            // An aggregate always yields one row; a null sum reads as 0 through getInt.
            if (!returnMaxInventory) {
                return rs.getInt(1);
            } else {
                return rs.getInt(2);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    public void attachOrRemoveFlagUniqueItem(Transaction trans, WearerInventory wi, boolean remove, Boolean forFree) throws ServerArchipelException {
        attachOrRemoveFlagUniqueItem(trans, wi, remove, forFree, null);
    }

    @Override
    public void attachOrRemoveFlagUniqueItem(Transaction trans, WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer) throws ServerArchipelException {
        Flag flagReturnToStock = null;
        Flag flagManualReturnToStock = null;
        Flag flagAutomaticReturnToStock = null;

        try {
            // Both flags are looked up for the session's plant, or -1 when the session, business
            // unit or plant is missing.
            flagManualReturnToStock = AppServer.getInstance().getAutoFlag(trans, 7, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null?getSession().getCurrentBusinessUnit().getPlant().getID():-1L );
            flagAutomaticReturnToStock = AppServer.getInstance().getAutoFlag(trans, 16, getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null?getSession().getCurrentBusinessUnit().getPlant().getID():-1L);
            // With an inventory line the manual flag is used, without one the automatic flag.
            flagReturnToStock = (wi != null?flagManualReturnToStock:flagAutomaticReturnToStock);
        } catch (Exception ex) {
            // A failed lookup is only logged; the guard below then skips all database work.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // The manual flag is always needed, since the wearer-wide query counts items that already
        // carry it; the automatic one only when wi is null.
        if (flagManualReturnToStock != null && (wi != null || flagAutomaticReturnToStock != null)) {
            Connection conn = trans.getConnection();
            PreparedStatement stmt = null;
            PreparedStatement stmtCreate = null;
            PreparedStatement stmtDelete = null;
            ResultSet rs = null;
            int idx;

            try {
                // unique items of the inventory or wearer that carry the flag (remove) or do not carry it yet (attach)
                stmt = conn.prepareStatement(
                        new StringBuilder()
                                .append("select DISTINCT uinp.uniqueitem_id, ui.primaryid ")
                                .append(wi == null ? ",(select count(*) from uniqueitemflag uif where uif.uniqueitem_id = ui.uniqueitem_id and uif.flag_id = " + flagManualReturnToStock.getID() + ") has_manual_maxinv_flag " : "")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? ", uifi.daysincircprevissue + getdatediff(sysdate, uifi.lastissuedate) days" : wi != null && (wi.getSelectFlagReturn() == 4 || wi.getSelectFlagReturn() == 5) ? ", ui.washestotal" : "")
                                .append(wi != null && wi.getSelectFlagReturn() == 6 ? ", ui.lastscandate" : "")
                                .append(" from uniqueitemnonpool uinp, uniqueitem ui ")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? ", uniqueitemfixedinfo uifi " : "")
                                .append(" where ")
                                .append(wearer == null ? " uinp.wearerinventory_id = ?" :
                                        (wi != null ? " uinp.wearerinventory_id in (select winv.wearerinventory_id \n " +
                                                "                                  from wearer w, weareremployment we,\n " +
                                                "                                  wearerinventory winv \n " +
                                                "                                  where w.wearer_id = ? \n " +
                                                "                                  and w.wearer_id = we.wearer_id \n " +
                                                "                                  and winv.weareremployment_id=we.weareremployment_id \n " +
                                                "                                  and winv.wearerinventory_id= ? ) \n" :
                                                " uinp.weareremployment_id in (select we.weareremployment_id \n" +
                                                "                                   from wearer w, weareremployment we \n" +
                                                "                                   where w.wearer_id = ? \n" +
                                                "                                   and w.wearer_id = we.wearer_id) "
                                        )
                                )
                                .append(" and ")
                                .append(flagRemove ? " " : " not")
                                .append(" exists (select uif.uniqueitem_id ")
                                .append("                 from uniqueitemflag uif ")
                                .append("                 where uif.uniqueitem_id = ui.uniqueitem_id and uif.flag_id = ?) ")
                                .append(" and ui.uniqueitem_id = uinp.uniqueitem_id ")
                                .append(forFree != null ? " and uinp.freeextragarment = '" + (forFree ? "Y" : "N") + "' " : "")
                                .append(wi != null && (wi.getSelectFlagReturn() == 2 || wi.getSelectFlagReturn() == 3) ? " and ui.uniqueitem_id = uifi.uniqueitem_id " : "")
                                .append(" order by ")
                                .append(wi != null && wi.getSelectFlagReturn() == 2 ? (flagRemove ? "days asc," : "days desc,") : wi != null && wi.getSelectFlagReturn() == 3 ? (flagRemove ? "days desc," : "days asc,") : wi != null && wi.getSelectFlagReturn() == 4 ? (flagRemove ? "ui.washestotal asc," : "ui.washestotal desc,") : wi != null && wi.getSelectFlagReturn() == 5 ? (flagRemove ? "ui.washestotal desc," : "ui.washestotal asc,") : wi != null && wi.getSelectFlagReturn() == 6 ? (flagRemove ? "ui.lastscandate desc," : "ui.lastscandate asc,") : "")
                                .append(" uinp.uniqueitem_id asc")
                                .toString()

                );

                stmtCreate = conn.prepareStatement(
                        "insert into UNIQUEITEMFLAG " +
                                "(uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) " +
                                "values (?, ?, ?, ?, ?)"
                );
                stmtDelete = conn.prepareStatement(
                        "delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? "
                );
                // index counts handled rows for the quantity limit; idx counts bind positions.
                int index = 1;
                idx = 1;
                // Bind order must match the where clause: inventory ID alone, or wearer ID
                // followed by inventory ID when both are given, then the flag ID.
                if (wearer == null) {
                    stmt.setLong(idx++, wi.getID());
                } else {
                    stmt.setLong(idx++, wearer.getID());
                    if (wi != null)
                        stmt.setLong(idx++, wi.getID());
                }
                stmt.setLong(idx++, flagReturnToStock.getID());

                rs = stmt.executeQuery();
                Date currentdate = new Date(System.currentTimeMillis());

                boolean allFlagRemove = false;
                // -1 stays in place when wi is null; the loop then runs on wearer != null alone.
                int qtyToBeReturned = -1;

                if (wi != null) {
                    // The quantity to process comes from the free counter when forFree is true,
                    // otherwise from the maximum counter.
                    qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
                    if (forFree != null && forFree)
                        qtyToBeReturned = wi.getQtyToBeReturnedDecreaseFree();
                }

                // Removal with selection mode 0 and a zero quantity removes the flag from every
                // matching item instead of none.
                if (flagRemove && wi != null && wi.getSelectFlagReturn() == 0 && qtyToBeReturned == 0) {
                    allFlagRemove = true;
                }

                boolean createFlag = false;
                // With an inventory line the loop stops after qtyToBeReturned rows, e.g. 3 handles
                // the first three in sort order; when a wearer is given every matching row is
                // handled.
                while (rs.next() && (wi != null && (allFlagRemove || index <= qtyToBeReturned) || (wearer != null))) {
                    if (!flagRemove) {
                        createFlag = true;
                        // Column 3 exists only in the wearer-wide query, so this check is limited
                        // to wi == null.
                        if (wi == null) // items that already carry the manual flag are skipped
                            if (rs.getLong(3) > 0)
                                createFlag = false;
                        if (createFlag) {
                            stmtCreate.setLong(1, rs.getLong(1));
                            stmtCreate.setLong(2, flagReturnToStock.getID());
                            // The start date is the wearer's inactive date when a wearer is given
                            // and either no line is given or its maximum is not 0; otherwise
                            // today.
                            stmtCreate.setDate(3, (wearer != null &&
                                    (wi == null || wi.getMaxInventory() != 0) ? wearer.getDateInactive() : currentdate));
                            stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
                            stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                            stmtCreate.execute();

                        }
                    } else {
                        stmtDelete.setLong(1, rs.getLong(1));
                        stmtDelete.setLong(2, flagReturnToStock.getID());
                        stmtDelete.execute();
                    }
                    index++;

                }
                // The counter used above is reset to 0 so the same quantity is not applied again
                // on a later call with this object.
                if (wi != null) {
                    if (forFree != null && forFree)
                        wi.setQtyToBeReturnedDecreaseFree(0);
                    else
                        wi.setQtyToBeReturnedDecreaseMax(0);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                // Each statement is closed separately; close errors are passed to the handler
                // rather than thrown.
                try {
                    DbUtils.close(rs, stmt);
                    if (stmtCreate != null)
                        stmtCreate.close();
                    if (stmtDelete != null)
                        stmtDelete.close();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                }
            }
        }
    }

    @Override
    public String existsWearerInventoryWithDifferentFinishMethod(Transaction trans, long customer_id, long wearer_id, long employment_id, long product_id, long size_id, long finm_id) throws ServerArchipelException {
        String res = null;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int index;

        String sqlStatement =
                "select (select fm.code " +
                        "from finishingmethod fm " +
                        "where fm.finishingmethod_id = WINV.finishingmethod_id) " +
                        "from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER " +
                        "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
                        "and WEMP.WEARER_ID = WEARER.WEARER_ID " +
                        "and WEARER.WEARER_ID = ? " +
                        "and WEMP.WEAREREMPLOYMENT_ID = ? " +
                        "and WEARER.CUSTOMER_ID = ? " +
                        "and WINV.PRODUCT_ID = ? " +
                        "and WINV.SIZEDEFINITION_ID = ? " +
                        " and WINV.FINISHINGMETHOD_ID != ?  ";
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;

            stmt.setLong(index++, wearer_id);
            stmt.setLong(index++, employment_id);
            stmt.setLong(index++, customer_id);
            stmt.setLong(index++, product_id);
            stmt.setLong(index++, size_id);
            stmt.setLong(index++, finm_id);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            } else {
                res = rs.getString(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return res;
    }

    @Override
    public SizeDefinition getSizeFromWI(Transaction trans, long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition size = null;

        try {
            String sqlStatement =
                    "select winv.sizedefinition_id " +
                            " from wearerinventory winv, weareremployment wemp" +
                            " where winv.weareremployment_id = wemp.weareremployment_id " +
                            " and winv.product_id = ? " +
                            " and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                size = new SizeDefinition(rs.getLong(1));
                pdSizeDefinition.loadInfo(trans, size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return size;
    }

    @Override
    public FinishingMethod getFinishingMethodFromWI(Transaction trans, long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FinishingMethod fm = null;

        try {
            String sqlStatement =
                    "select winv.finishingmethod_id " +
                            " from wearerinventory winv, weareremployment wemp" +
                            " where winv.weareremployment_id = wemp.weareremployment_id " +
                            " and winv.product_id = ? " +
                            " and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                fm = new FinishingMethod(rs.getLong(1));
                pdFinishingMethod.loadInfo(trans, fm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return fm;
    }

    /**
     * Builds an OR of IN lists of at most 1000 placeholders each, e.g. size 2500 gives two lists
     * of 1000 and one of 500. substring(4) strips the leading " OR ", so size must be at least 1;
     * with 0 the string is empty and substring throws.
     */
    private String getMupltipleIDsClause(int size, String fieldName) {
        String str = "";

        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= size / 1000; i++) {
            ABSUtil.concatenateStringsToStringBuilder(result, " OR " + fieldName + " in (" + getParams(1000) + ") ");
        }
        str = result.toString();
        size = size % 1000;
        if (size > 0)
            str += " OR " + fieldName + " in (" + getParams(size) + ")";

        return "( " + str.substring(4) + " )";
    }

    @Override
    public ArrayList getInfoCollection2(Transaction trans, long wearerEmploymentID, long customerID, boolean forInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Date now = new Date(System.currentTimeMillis());
        long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
        boolean hasContractPo = false;
        try {
            // A failure to check the module is only logged and treated as "module absent", so the
            // query still runs without the contract PO columns.
            hasContractPo = AppServer.getInstance().hasModule("CONTRACTPO");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        long languageID = this.getSession().getCurrentLanguage().getID();

        // keeps the WI's whose prices are retrieved from WearerInvPrice in a separate query
        HashMap hash = new HashMap();

        try {
            /**
             * IMPORTANT: Keep the order of the fields of this query as is,
             * the columns are read by position.
             */
            String sqlStatement = "SELECT A.WEARERINVENTORY_ID, A.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID,   A.FINISHINGMETHOD_ID, A.EMBLEMTEMPLATE_ID,  A.SPECIALGRADE_ID, A.MAXINVENTORY, A.FREEOFCHARGEQTY, A.CIRCINVENTORY, A.CHANGESPERWEEK,  A.SYSTEMUSER_ID, A.TIMESTAMP, A.MAXFREEOFCHARGE, A.DATEACTIVE, A.DATEINACTIVE, A.SWINGSUITSTATUS, A.SEASON_ID, A.QTYTOBERETURNEDREPLACEMENT,A.QTYTOBERETURNEDDECREASEMAX, A.TEMPORARYRENTSTOPSTARTDATE,A.TEMPORARYRENTSTOPENDDATE , A.REMARK,  A.DISPENSECREDIT, A.PERSONALIZEDGARMENT, A.RETURNEDQTY, A.ISSUEDQUIT, a.losschargedate,  \n"
                    + "       A.Losschargeinvoiceline_Id, A.QTYTOBERETURNEDDECREASEFREE,  A.LOSSCHARGEDATE,\n"
                    + " A.LOSSCHARGEINVOICELINE_ID,"
                    + "     (select c.garmentrentspecification"
                    + "         from customer c"
                    + "        where  c.customer_id = ?) , "
                    + getExistPLPCForWearerInventory("A", false, false) + ", "
                    + getExistPLPCForWearerInventory("A", true, false) + ", "
                    + getExistPLPCForWearerInventory("A", true, true) + ","
                    + "P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
                    + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", "
                    + "P.RECORDPASSIVESTOCK, P.USEGRADECATEGORYDEFECT,  P.ACTIVE, P.DEFAULTRETURNGRADE_ID "
                    + " ,(SELECT CODE FROM QUALITYGRADE QG WHERE QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID) "
                    + ", (SELECT DESCRIPTION FROM QUALITYGRADE_DESC WHERE QUALITYGRADE_DESC.QUALITYGRADE_ID=P.DEFAULTRETURNGRADE_ID and LANGUAGE_ID = " + this.getSession().getCurrentLanguage().getID() + "), "
                    + "S.CODE, " + getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + "F.CODE, " + getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", F.ACTIVE, "
                    + "Q.CODE, " + getCFsDescriptionSubSelect("Q.QUALITYGRADE_ID", "QUALITYGRADE") + ", "
                    + "Q.PRIORITY, "
                    + "E.CODE, E.DESCRIPTION,SS.CODE, " + getCFsDescriptionSubSelect("SS.SEASONTYPE_ID", "SEASONTYPE", this.getSession().getCurrentLanguage().getID() + "") + ", "
                    + "(SELECT MIN(PC.DESTINATIONPRODUCT_ID) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("A", false) + "), "
                    + "(SELECT MIN(P.CODE) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("A", true) + "), "
                    + "(SELECT MIN(PC.STARTDATE) " + PDProductConversion.getSqlProdConvForWearerInventoryCustomer("A", false) + ") "
                    + ", (SELECT count(*) "
                    + "  FROM NONUNIQUEITEM NONUI "
                    + " WHERE A.WEARERINVENTORY_ID = NONUI.WEARERINVENTORY_ID "
                    + " and nonui.replacementworkorderline_id is null "
                    + " ) "
                    + "      + "
                    + "     (  select count(*) "
                    + "          from uniqueitemnonpool uinp "
                    + "         where  uinp.wearerinventory_id = a.wearerinventory_id "
                    + "         "
                    + "        and uinp.replacementworkorderline_id is null  "
                    + "      ) "
                    + ", WIC.WEARERINVOICECATEGORY_ID, WIC.CODE, WIC.DESCRIPTION "
                    + ", "
                    + " PIOPCODE, "
                    + getCFsDescriptionSubSelect("PIOPID", "PRODUCT") + ", "
                    + " PIOSCODE, "
                    + getCFsDescriptionSubSelect("PIOSID", "SIZEDEFINITION")
                    + (hasContractPo ? ", A.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE, \n"
                    + "  CONTRACTPURCHASEORDER.VALUE, CONTRACTPURCHASEORDER.INVOICEDAMOUNT, A.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER " : " ")
                    + " FROM WEARERINVENTORY A "
                    + "       LEFT OUTER JOIN QUALITYGRADE Q ON A.SPECIALGRADE_ID = Q.QUALITYGRADE_ID  "
                    + "       LEFT OUTER JOIN EMBLEMTEMPLATE E ON A.EMBLEMTEMPLATE_ID = E.EMBLEMTEMPLATE_ID  "
                    + "       LEFT OUTER JOIN SEASON SS ON A.SEASON_ID = SS.SEASON_ID "
                    + "       LEFT OUTER JOIN WEARERINVOICECATEGORY WIC ON WIC.WEARERINVOICECATEGORY_ID = A.WEARERINVOICECATEGORY_ID "
                    + "   LEFT OUTER JOIN (SELECT PIOOUT.PHASEOUTWEARERINVENTORY_ID, "
                    + "                          PIOP.CODE                         PIOPCODE, "
                    + "                          PIOP.PRODUCT_ID                   PIOPID, "
                    + "                          PIOS.CODE                         PIOSCODE, "
                    + "                          PIOS.SIZEDEFINITION_ID            PIOSID "
                    + "                     FROM PHASEOUTWEARERINVENTORY PIOOUT, "
                    + "                          WEARERINVENTORY         PIOIN, "
                    + "                          PRODUCT                 PIOP, "
                    + "                          SIZEDEFINITION          PIOS "
                    + "                    WHERE PIOOUT.PHASEINWEARERINVENTORY_ID = "
                    + "                          PIOIN.WEARERINVENTORY_ID "
                    + "                      AND PIOIN.PRODUCT_ID = PIOP.PRODUCT_ID "
                    + "                      AND PIOIN.SIZEDEFINITION_ID = PIOS.SIZEDEFINITION_ID) PIO "
                    + "    ON PIO.PHASEOUTWEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n "
                    + (hasContractPo ? "       left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = A.CONTRACTPURCHASEORDER_ID "
                    + "       left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = A.CONTRACTPURCHASEORDERLINE_ID " : "")
                    + "   , PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F "
                    + " WHERE "
                    + (forInventory ? "A.WEARERINVENTORY_ID = ? AND " : "A.WEAREREMPLOYMENT_ID = ? AND ")
                    + "A.PRODUCT_ID = P.PRODUCT_ID AND "
                    + "A.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND "
                    + "A.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound by position in the order the placeholders appear in the SQL
            // text, including those inside the helper subselects (three PLPC checks, the
            // language-aware descriptions, three product-conversion subselects). Adding, removing
            // or reordering any subselect above shifts every later binding.
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, now);
            stmt.setDate(idx++, now);
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, sizeStarID);
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            // This last placeholder is the filter in the WHERE clause: a wearer inventory ID when
            // forInventory is true, otherwise a wearer employment ID. The parameter keeps its name
            // in both cases.
            stmt.setLong(idx++, wearerEmploymentID);

            rs = stmt.executeQuery();
            WearerInventory wearerinventory;

            // The fetch size is only a capacity hint for the list; the list still grows for any
            // number of rows.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                wearerinventory = new WearerInventory(id);
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
                wearerinventory.setProduct(new Product(rs.getLong(3)));
                wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                // A 0 from getLong means SQL NULL here, because EMBLEMTEMPLATE_ID is never 0 for a
                // real template.
                if (rs.getLong(6) == 0) // EmblemTemplateID
                {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    wearerinventory.setEmblemTemplate(new EmblemTemplate(rs.getLong(6)));
                }
                if (rs.getLong(7) == 0) // QualityGradeID
                {
                    wearerinventory.setSpecialGrade(null);
                } else {
                    wearerinventory.setSpecialGrade(new QualityGrade(rs.getLong(7)));
                }
                wearerinventory.setMaxInventory(rs.getInt(8));
                wearerinventory.setFreeOfChargerQty(rs.getInt(9));
                wearerinventory.setCircInventory(rs.getInt(10));
                wearerinventory.setChangesPerWeek(rs.getInt(11));
                wearerinventory.setSystemUserID(rs.getLong(12));
                wearerinventory.setTimestamp((rs.getTimestamp(13)));
                wearerinventory.setMaxFreeOfCharge(rs.getInt(14));
                wearerinventory.setDateActive(rs.getDate(15));
                wearerinventory.setDateInActive(rs.getDate(16));
                wearerinventory.setSwingSuitStatus(rs.getShort(17));
                if (rs.getLong(18) == 0) // SeasonID
                {
                    wearerinventory.setSeason(null);
                } else {
                    wearerinventory.setSeason(new Season(rs.getLong(18)));
                    // Loads extra season data with another query on the same transaction while
                    // this result set is still open.
                    pdSeason.loadSeasonMinInfo(trans, wearerinventory.getSeason());
                }
                wearerinventory.setQtyToBeReturnedReplacement(rs.getInt(19));
                wearerinventory.setQtyToBeReturnedDecreaseMax(rs.getInt(20));
                wearerinventory.setTemporaryRentStopStartDate(rs.getDate(21));
                wearerinventory.setTemporaryRentStopEndDate(rs.getDate(22));
                wearerinventory.setRemark(rs.getString(23));
                wearerinventory.setDispenseCredit(rs.getInt(24));
                // The personalized garment column is compared without a null check, so it must
                // never be null.
                wearerinventory.setPersonalizedGarment(rs.getString(25).equals("Y"));
                wearerinventory.setReturnedQty(rs.getInt(26));
                wearerinventory.setIssuedQuit(rs.getInt(27));
                wearerinventory.setLossChargeDate(rs.getDate(28));
                wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(rs.getLong(29)));
                // From column 30 on, reads go through idx so each optional block below can skip
                // its columns. The skips must match the SELECT list exactly, or every later field
                // is read from the wrong column.
                idx = 30;
                wearerinventory.setQtyToBeReturnedDecreaseFree(rs.getInt(idx++));
                // LOSSCHARGEDATE and LOSSCHARGEINVOICELINE_ID are selected twice. The second read
                // uses wasNull so a null column clears the values set from columns 28 and 29, and
                // the loss invoice line becomes null rather than an object with ID 0.
                Date lossChargeDate = rs.getDate(idx++);
                if (rs.wasNull()) {
                    wearerinventory.setLossChargeDate(null);
                } else {
                    wearerinventory.setLossChargeDate(lossChargeDate);
                }

                long lossID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    wearerinventory.setLossChargeInvoiceLine(null);
                } else {
                    wearerinventory.setLossChargeInvoiceLine(new InvoiceLineProduct(lossID));
                }
                // Rows whose customer rent specification is 6 take one price from getPriceFromPLPC
                // now; every other row is put in the hash and gets its prices from WEARERINVPRICE
                // after the loop.
                boolean takePriceFromWearerFunction = (rs.getInt(idx++) == 6); // garment rent specification of the customer
                if (takePriceFromWearerFunction) {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else { // own prices from wearerinv
                    hash.put(wearerinventory.getID(), wearerinventory);
                    wearerinventory.setDefaultPrices(new ArrayList()); // later, in a second query will have prices

                }
                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));
                wearerinventory.setWorkOrder(getReplacementWorkOrder(trans, wearerinventory.getID(), true));
                // These three flags come from the PLPC subselects, in the order product, size,
                // finishing method. Each must return a non-null Y/N value.
                wearerinventory.getProduct().setProductDefined(rs.getString(idx++).equalsIgnoreCase("Y"));
                wearerinventory.getSizeDefinition().setProductSizeDefined(rs.getString(idx++).equalsIgnoreCase("Y"));
                wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(rs.getString(idx++).equalsIgnoreCase("Y"));

                wearerinventory.getProduct().setCode(rs.getString(idx++));
                wearerinventory.getProduct().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                DescriptionObject dobj = new DescriptionObject();
                dobj.setDescription(rs.getString(idx++));
                dobj.setLanguage(this.getSession().getCurrentLanguage());
                wearerinventory.getProduct().addLongDescription(dobj);
                wearerinventory.getProduct().setRecordPassiveStock((rs.getString(idx++).equals("Y")));
                wearerinventory.getProduct().setUseGradeCategoryDefect((rs.getString(idx++).equals("Y")));
                wearerinventory.getProduct().setActive((rs.getString(idx++).equals("Y")));
                wearerinventory.getProduct().setDefaultQualityGrade(new QualityGrade(rs.getLong(idx++)));
                wearerinventory.getProduct().getDefaultQualityGrade().setCode(rs.getString(idx++));
                wearerinventory.getProduct().getDefaultQualityGrade().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                // A product counts as defined only if it is also active. Column 249 sets the first
                // half of that.
                wearerinventory.getProduct().setProductDefined(wearerinventory.getProduct().isProductDefined() && wearerinventory.getProduct().isActive());
                wearerinventory.getSizeDefinition().setCode(rs.getString(idx++));
                wearerinventory.getSizeDefinition().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                wearerinventory.getFinishingMethod().setCode(rs.getString(idx++));
                wearerinventory.getFinishingMethod().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                wearerinventory.getFinishingMethod().setActive((rs.getString(idx++).equals("Y")));
                wearerinventory.getFinishingMethod().setProductFinishingMethodDefined(wearerinventory.getFinishingMethod().isProductFinishingMethodDefined() && wearerinventory.getFinishingMethod().isActive());
                if (wearerinventory.getSpecialGrade() != null) {
                    wearerinventory.getSpecialGrade().setCode(rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(idx++));
                    wearerinventory.getSpecialGrade().setPriority(rs.getInt(idx++));
                } else {
                    // No special grade means its code, description and priority columns are
                    // skipped, three columns in all.
                    idx++;
                    idx++;
                    idx++;
                }

                if (wearerinventory.getEmblemTemplate() != null) {
                    wearerinventory.getEmblemTemplate().setCode(rs.getString(idx++));
                    wearerinventory.getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    // No emblem template means its code and description columns are skipped.
                    idx++;
                    idx++;
                }

                if (wearerinventory.getSeason() != null) {
                    wearerinventory.getSeason().setCode(rs.getString(idx++));
                    wearerinventory.getSeason().setSeasonType(new SeasonType());
                    wearerinventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    // No season means its code and season type description columns are skipped.
                    idx++;
                    idx++;
                }
                // check destinationProductConversion
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setDestinationProductConversion(rs.getString(idx++));
                    wearerinventory.setStartDateProductConversion(rs.getDate(idx++));
                } else {
                    idx++;
                    idx++;
                }
                // This count comes from a separate query per row, not from the main SELECT, so idx
                // does not move here.
                wearerinventory.setNumberOfSubstitutes(getNumberOfSubstitutesForWearerInventory(trans, wearerinventory.getID()));
                // The pending order value is the sum of nonunique and unique non-pool items on
                // this inventory that have no replacement work order line yet.
                wearerinventory.setPendingOrder(rs.getInt(idx++));
                long invoiceCategoryID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wearerinventory.setWearerInvoiceCategory(new WearerInvoiceCategory(invoiceCategoryID));
                    wearerinventory.getWearerInvoiceCategory().setCode(rs.getString(idx++));
                    wearerinventory.getWearerInvoiceCategory().setDescription(rs.getString(idx++));
                } else {
                    // A null invoice category ID means its code and description columns are
                    // skipped.
                    idx++;
                    idx++;
                }
                // The phase-in product and size columns come from a left join, so they are null
                // when this inventory has no phase-out row. A description object is still always
                // built around whatever value is read.
                wearerinventory.setPhaseInProductCode(rs.getString(idx++));
                DescriptionObject dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                wearerinventory.setPhaseInProductDescriptions(descr);
                wearerinventory.setPhaseInSizeCode(rs.getString(idx++));
                dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                wearerinventory.setPhaseInSizeDescriptions(descr);
                al.add(wearerinventory);
                // The contract PO columns are in the SELECT only when the CONTRACTPO module is
                // present. If the module check failed, it stays false and these columns are
                // neither selected nor read.
                if (hasContractPo) {
                    long idContractPo = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        wearerinventory.setContractPurchaseOrder(null);
                        // A null contract PO ID means its number, expiration date, value and
                        // invoiced amount columns are skipped, four columns in all.
                        idx++;
                        idx++;
                        idx++;
                        idx++;
                    } else {
                        wearerinventory.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
                        wearerinventory.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(idx++));
                        wearerinventory.getContractPurchaseOrder().setExpirationDate(rs.getDate(idx++));
                        wearerinventory.getContractPurchaseOrder().setValue(rs.getDouble(idx++));
                        wearerinventory.getContractPurchaseOrder().setInvoicedAmount(rs.getDouble(idx++));
                    }
                    long idContractPoLine = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        wearerinventory.setContractPurchaseOrderLine(null);
                        // A null contract PO line ID means its line number column is skipped.
                        idx++;
                    } else {
                        wearerinventory.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPoLine));
                        wearerinventory.getContractPurchaseOrderLine().setLineNumber(rs.getInt(idx++));
                    }
                }

            } //while

            // ----------------------------   -------------------   ---------------------------------
            Collection allWIForPrices = hash.keySet();
            // The price queries run only when at least one row takes its own prices; with none,
            // the IN clause would be empty.
            if (allWIForPrices.size() > 0) {
                rs.close();
                stmt.close();

                // Rows are ordered by start date ascending, so each later row overwrites the
                // actual price. The price that remains is the latest one starting on or before
                // today. Example: start dates of last month and last week leave last week's price.
                sqlStatement = " SELECT WEARERINVENTORY_ID, WEARERINVPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
                        + "   FROM WEARERINVPRICE "
                        + "   where " + getMupltipleIDsClause(allWIForPrices.size(), "WEARERINVENTORY_ID")
                        + "    and STARTDATE <= ? "
                        + " ORDER BY STARTDATE ASC";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                Iterator<Long> it = allWIForPrices.iterator();
                while (it.hasNext()) {
                    stmt.setLong(idx++, it.next());
                }
                // The date is taken again here, not reused from now, so a run across midnight can
                // compare against a different day than the first query.
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                rs = stmt.executeQuery();

                while (rs.next()) {
                    idx = 1;
                    long id = rs.getLong(idx++);
                    WearerInventory wi = (WearerInventory) hash.get(id);
                    WearerInvPrice wearerInvPrice = new WearerInvPrice(rs.getLong(idx++));
                    wearerInvPrice.setWearerInventory(wi);
                    wearerInvPrice.setStartDate(rs.getDate(idx++));
                    wearerInvPrice.setPrice(rs.getDouble(idx++));
                    wearerInvPrice.setSystemUserID(rs.getLong(idx++));
                    wearerInvPrice.setTimestamp((rs.getTimestamp(idx++)));
                    wi.setActualPrice(wearerInvPrice);
                } //while next
                rs.close();
                stmt.close();

                // default prices
                sqlStatement = " select wearerinventory_id, wearerinvprice_id, startdate, price, systemuser_id, timestamp "
                        + "   from wearerinvprice"
                        + "   where " + getMupltipleIDsClause(allWIForPrices.size(), "wearerinventory_id")
                        + "  order by startdate desc";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                it = allWIForPrices.iterator();
                while (it.hasNext()) {
                    stmt.setLong(idx++, it.next());
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    idx = 1;
                    long id = rs.getLong(idx++);
                    WearerInventory wi = (WearerInventory) hash.get(id); // hash loaded previously
                    WearerInvPrice wearerInvPrice = new WearerInvPrice(rs.getLong(idx++));
                    wearerInvPrice.setWearerInventory(wi);
                    wearerInvPrice.setStartDate(rs.getDate(idx++));
                    wearerInvPrice.setPrice(rs.getDouble(idx++));
                    wearerInvPrice.setSystemUserID(rs.getLong(idx++));
                    wearerInvPrice.setTimestamp((rs.getTimestamp(idx++)));
                    wearerInvPrice.setDbFlag('X');
                    wi.getDefaultPrices().add(wearerInvPrice); // it is ordered desc ! By the Query
                } // while
            } // hash.size()
        } catch (SQLException e) {
            // SQL errors are handed to the handler here. If it does not throw, the caller gets a
            // partly filled list, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Loads one wearer inventory together with its employment, wearer, customer grades,
	 * distribution point, department, cost center, locker and dispenser in a single query.
	 */
	@Override
	public WearerInventory getWearerInventoryAndEmployment(Transaction trans, long winvID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		try {
			String sqlStatement = "";
			sqlStatement += "SELECT WEMP.WEAREREMPLOYMENT_ID,"
				+ "\t\t\t\tW.WEARER_ID," + "\n"
				+ "       W.WEARERNUMBER," + "\n"
				+ "       W.FULLNAME," + "\n"
				+ "       W.DATEACTIVE," + "\n"
				+ "       W.DATEINACTIVE," + "\n"
				+ "       W.SEARCHNAME," + "\n"
				+ "\t\t\t\tW.CUSTOMER_ID,        WEMP.SEQUENCENUMBER," + "\n"
				+ "       WEMP.DELIVERYPOINT_ID," + "\n"
				+ "       WEMP.DISTRIBUTIONPOINT_ID," + "\n"
				+ "       DELP.CODE," + "\n"
				+ "       DELP.DESCRIPTION," + "\n"
				+ "       DIP.DISTRIBUTIONPOINTNUMBER," + "\n"
				+ "       DIP.DESCRIPTION," + "\n"
				+ "       DIP.DEPARTMENT_ID," + "\n"
				+ "       DIP.COSTCENTER_ID," + "\n"
				+ "       DEP.DEPARTMENTNUMBER, DEP.ONLYRENTORSALESITEMS, " + "\n"
				+ "       DEP.DESCRIPTION," + "\n"
				+ "       CC.CODE," + "\n"
				+ "       CC.DESCRIPTION," + "\n"
				+ "\t\t\t\tC.QUALITYGRADE_ID, "
				+ "\t\t\t\tQG.PRIORITY,"
				+ "        C.FIRSTISSUEGRADE_ID,"
				+ "        QGFIRST.PRIORITY,"
				+ "        WEMP.LOCKER_ID," + "\n"
				+ "       DP2.CODE,"
				+ "        DP2.DESCRIPTION,"
				+ "        WEMP.GARMENTDISPENSER_ID," + "\n"
				+ "       DP3.CODE,"
				+ "        DP3.DESCRIPTION " + "  " 
				+ "FROM WEARER " + "\t\t\t\t\t\t"
				+ "W," + "\n"
				+ "       DISTRIBUTIONPOINT DIP," + "\n"
				+ "       DEPARTMENT        DEP," + "\n"
				+ "       COSTCENTER      CC," + "\n"
				+ "       WEARERINVENTORY WI," + "\n"
				+ "\t\t\t\tCUSTOMER C " +
								" LEFT OUTER JOIN " +
								" QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
								" LEFT OUTER JOIN " +
								" QUALITYGRADE QGFIRST ON C.firstissuegrade_id = QGFIRST.QUALITYGRADE_ID, "
				+ "WEAREREMPLOYMENT  WEMP "
				+ " left outer join" + " "
				+ "(LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID)" + " "
				+ "on LOCKER.LOCKER_ID = WEMP.LOCKER_ID "
				+ " left outer join" + " "
				+ "(garmentdispenser join DELIVERYPOINT DP3 on garmentdispenser.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID)" + " "
				+ "on garmentdispenser.garmentdispenser_ID = WEMP.garmentdispenser_ID" + " "
				+ "left outer join DELIVERYPOINT DELP on WEMP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " + " "
				+ "WHERE WEMP.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID" + "\n"
				+ "   AND WEMP.WEARER_ID = W.WEARER_ID" + "\n"
				+ "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" + "\n"
				+ "   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" + "\n"
				+ "   AND CC.COSTCENTER_ID= DIP.COSTCENTER_ID " + "\n"
				+ " \t\tAND W.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "   AND WI.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, winvID);

			rs = stmt.executeQuery();
			// No row means the inventory id does not exist or one of the inner joins found no
			// match, and this is reported as an exhausted result set.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			// Columns are read by position, so i must advance exactly once per selected column
			// even when a value is null; the skipped increments below keep later reads aligned
			// with the SELECT list.
			int i = 1;
			WearerEmployment wemp = new WearerEmployment(rs.getLong(i++));
			wemp.setWearer(new Wearer(rs.getLong(i++)));
			wemp.getWearer().setWearerNumber(rs.getLong(i++));
			wemp.getWearer().setFullName(rs.getString(i++));
			wemp.getWearer().setDateActive(rs.getDate(i++));
			wemp.getWearer().setDateInactive(rs.getDate(i++));
			wemp.getWearer().setSearchName(rs.getString(i++));
			long custID = rs.getLong(i++);
			wemp.getWearer().setCustomer(new Customer(custID));
			wemp.setSequenceNumber(rs.getShort(i++));

			// Delivery point is reached by an outer join and may be null; wasNull must be checked
			// right after getLong because getLong returns 0 for SQL NULL.
			long delPointID = rs.getLong(i++);
			if (!rs.wasNull())
				wemp.setDeliveryPoint(new DeliveryPoint(delPointID));
			wemp.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
			// Code and description are always selected, so when there is no delivery point both
			// columns are skipped rather than read.
			if (wemp.getDeliveryPoint() != null) {
				wemp.getDeliveryPoint().setCode(rs.getString(i++));
				wemp.getDeliveryPoint().setDescription(rs.getString(i++));
			} else {
				i++;
				i++;
			}
			wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
			wemp.getDistributionPoint().setDescription(rs.getString(i++));
			wemp.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
			CostCenter cc = new CostCenter(rs.getLong(i++));
			wemp.getDistributionPoint().setCostCenter(cc);
			wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
			wemp.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(i++));
			wemp.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
			cc.setCode(rs.getString(i++));
			cc.setDescription(rs.getString(i++));

			// Both quality grades come from left outer joins on the customer, so either id may be
			// null; the priority column is skipped when it is.
			long idQG = rs.getLong (i++);
			if (! rs.wasNull()){
			  wemp.getWearer().getCustomer().setQualityGrade(new QualityGrade(idQG));
			  wemp.getWearer().getCustomer().getQualityGrade().setPriority(rs.getInt (i++));
			}else{
			  wemp.getWearer().getCustomer().setQualityGrade(null);
			  i++;
			};

			idQG = rs.getLong(i++);
			if (! rs.wasNull()){
			  wemp.getWearer().getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
			  wemp.getWearer().getCustomer().getFirstIssueGrade().setPriority(rs.getInt (i++));
			}else{
			  wemp.getWearer().getCustomer().setFirstIssueGrade(null);
			  i++;
			};

			// Locker and garment dispenser are optional; their delivery points are built without
			// an id because only code and description are selected.
			long lockerID = rs.getLong(i++);
			if (!rs.wasNull()) {
				Locker locker = new Locker(lockerID);
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCode(rs.getString(i++));
				deliveryPoint.setDescription(rs.getString(i++));
				locker.setDeliveryPoint(deliveryPoint);
				wemp.setLocker(locker);
			} else {
				wemp.setLocker(null);
				i++;
				i++;
			}

			long garmDispID = rs.getLong(i++);
			if (!rs.wasNull()) {
				GarmentDispenser garmentDispenser = new GarmentDispenser(garmDispID);
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCode(rs.getString(i++));
				deliveryPoint.setDescription(rs.getString(i++));
				garmentDispenser.setDeliveryPoint(deliveryPoint);
				wemp.setGarmentDispenser(garmentDispenser);
			} else {
				wemp.setGarmentDispenser(null);
				i++;
				i++;
			}

			// The inventory itself is loaded through the collection helper and the first element
			// taken, so the helper must return at least one entry for this id.
			ArrayList wiL  = getInfoCollection2(trans,winvID,custID,true);
			wi = (WearerInventory)wiL.get(0);
			wi.setWearerEmployment(wemp);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return wi;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	/**
	 * Returns the inventory matching the employment, product and size, or null when none exists;
	 * only the first match is used.
	 */
	@Override
	public WearerInventory hasAlreadyWearerInventory(Transaction trans, long product_id, long size_id, long wearerEmployment_id)  
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		try{
			String sqlStatement = "select wi.wearerinventory_id from wearerinventory wi " +
													 "where wi.weareremployment_id = ? " +
													 "     and wi.product_id = ? " +
													 "     and wi.sizedefinition_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerEmployment_id);
			stmt.setLong(index++, product_id);
			stmt.setLong(index++, size_id);

			rs = stmt.executeQuery();
			if(rs.next()){
				wi = new WearerInventory(rs.getLong(1));
				loadInfo(trans, wi);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wi;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	@Override
	public ArrayList fillInfoForWearerInv(Transaction trans,
																			 ArrayList wearerInv) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList wearerInventory = null;
		try{
			String sqlStatement = " SELECT winv.wearerinventory_id, winv.losschargeinvoiceline_id " +
													 " FROM wearerinventory winv " +
													 " WHERE winv.wearerinventory_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// A null or empty list returns null, not an empty list.
			if(wearerInv == null || wearerInv.size()==0)return wearerInventory;
			wearerInventory = new ArrayList(wearerInv.size());
			Iterator it = wearerInv.iterator();
			while(it.hasNext()){
				// Entries must be Long ids; ids with no matching row are left out, so the result
				// can be shorter than the input.
				long wearerInvIt = ((Long)it.next()).longValue();

				stmt.setLong(1, wearerInvIt);

				rs = stmt.executeQuery();
				int index = 1;
				if (rs.next()) {
					WearerInventory wInv = new WearerInventory(rs.getLong(index++));
		
					long lossInvLineID = rs.getLong(index++);
					// A null loss charge invoice line is kept as null rather than as an id of 0.
					if (rs.wasNull()) {
						wInv.setLossChargeInvoiceLine(null);
					} else {
						wInv.setLossChargeInvoiceLine(new InvoiceLineProduct(lossInvLineID));
					}
					wearerInventory.add(wInv);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return wearerInventory;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerInventory;
	}

	@Override
	public void updateQtyToBeReturnedDecreaseMaxForOldWI(Transaction trans,
				long wearerInventoryID, WorkOrderLine workOrderLine,int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = null;

			sqlStatement = "UPDATE WEARERINVENTORY ";

			sqlStatement += " SET ";
			sqlStatement += " QTYTOBERETURNEDDECREASEMAX = QTYTOBERETURNEDDECREASEMAX + ?";
			
			sqlStatement += " , SYSTEMUSER_ID = ?, TIMESTAMP = ? ";	
			// The extra return quantity is only added while circulating inventory is above the
			// maximum; otherwise the row is left unchanged and nothing signals this.
			sqlStatement += "WHERE WEARERINVENTORY_ID = ? and CIRCINVENTORY > MAXINVENTORY";	
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setInt(i++, quantity); // new qty to be returned acc. to qtytodeliver

			stmt.setLong(i++, trans.getSysUserID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, wearerInventoryID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt);
		}
	}

	@Override
	public HashMap getOrderedQtyForWearerInventory(Transaction trans, ArrayList allWI)
					throws ServerArchipelException {
			
		WearerInventory wearerInventory;
		QuantityOrderedDTO quantityOrderedDTO;
		
		HashMap result = new HashMap();
		getAmountsCollectionWearerInventory(trans, allWI, result);

		// If the auto flag cannot be read, the map is returned with only the amounts filled in and
		// no replacement counts.
		Flag autoReplacementFlag = null;

		try {
			autoReplacementFlag = AppServer.getInstance()
							.getAutoFlag(trans,
									4,
									getSession() != null &&
									getSession().getCurrentBusinessUnit() != null &&
									getSession().getCurrentBusinessUnit().getPlant() != null ? 
											getSession().getCurrentBusinessUnit().getPlant().getID() : -1L);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		}

		for (Iterator it = allWI.iterator(); it.hasNext();) {
			wearerInventory = (WearerInventory)it.next();
			quantityOrderedDTO = (QuantityOrderedDTO)result.get(wearerInventory);
			
			// Inventories missing employment, product, size or finishing method are logged and
			// skipped, so their entries keep only the amounts.
			if (wearerInventory == null || wearerInventory.getWearerEmployment() == null ||
					wearerInventory.getProduct() == null || wearerInventory.getSizeDefinition() == null ||
					wearerInventory.getFinishingMethod() == null) {
				ExceptionHandlerServer.addToLog("Could not read quantityOrdered for WearerInventory: " + wearerInventory);
				continue;
			}
			
			// Unsaved inventories (id -1) with a saved employment are resolved to a stored row by
			// employment, product and size; the id stays -1 when none is found.
			if (wearerInventory.getID() == -1L && wearerInventory.getWearerEmployment().getID() != -1L) {
				WearerInventory wiTemp = getWearerInventory(trans, wearerInventory.getWearerEmployment().getID(),
								wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID());
				wearerInventory.setID(wiTemp != null ? wiTemp.getID() : -1L);
			}

			if (quantityOrderedDTO != null) {
				quantityOrderedDTO.setQuantityMax(wearerInventory.getMaxInventory());
				quantityOrderedDTO.setQuantityMaxFree(wearerInventory.getMaxFreeOfCharge());

				quantityOrderedDTO.setQuantityCirc(wearerInventory.getCircInventory());
				quantityOrderedDTO.setQuantityCircFree(wearerInventory.getFreeOfChargerQty());
				quantityOrderedDTO.setQuantitySubstitute(wearerInventory.getNumberOfSubstitutes());
			}

			/* unique non-pool items marked for replacement, charged and free */
			int qtyUniqueItemNonPool = (int)pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(
					trans,
					wearerInventory.getID(), true,
					Boolean.valueOf(false), false);

			int qtyUniqueItemNonPoolFree = (int)pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(
					trans,
					wearerInventory.getID(), true,
					Boolean.valueOf(true), false);

			int qtyNonUniqueItem = 0;
			int qtyNonUniqueItemFree = 0;
			// Non-unique items are only counted when the auto replacement flag exists; without it
			// both counts stay 0.
			if (autoReplacementFlag != null) {
				String sqlSelectNUI = " SELECT count (*) FROM NONUNIQUEITEM A WHERE " + " 1 = 1 ";
				SelectionCriteria sc = new SelectionCriteria();

				sc.addCondition("A.FLAG_ID", 1, Long.valueOf(autoReplacementFlag.getID()), 9);
				sc.addCondition("A.WEARERINVENTORY_ID", 1, Long.valueOf(wearerInventory.getID()), 9);
				sc.addCondition("A.FREEITEM", 1, String.valueOf("N"), 9);

				SelectionCriteria scFree = new SelectionCriteria();
				scFree.addCondition("A.FLAG_ID", 1, Long.valueOf(autoReplacementFlag.getID()), 9);
				scFree.addCondition("A.WEARERINVENTORY_ID", 1, Long.valueOf(wearerInventory.getID()), 9);
				scFree.addCondition("A.FREEITEM", 1, String.valueOf("Y"), 9);

				try {
					qtyNonUniqueItem = ABSUtil.toInt(
							selectOneColumnGeneric(trans .getConnection(),sqlSelectNUI,sc),0);

					qtyNonUniqueItemFree = ABSUtil.toInt(
							selectOneColumnGeneric(trans.getConnection(),sqlSelectNUI,scFree),0);
				} catch (Exception e) {
					// A failed count is treated as no marked items, matching the case of an empty
					// unique item list.
					ExceptionHandlerServer.handle(e);
					qtyNonUniqueItem = 0;//like UniqueItemsNonPool.size() == 0
					qtyNonUniqueItemFree = 0;//like UniqueItemsNonPool.size() == 0
				}
			}

			if (quantityOrderedDTO != null) {
				quantityOrderedDTO.setQuantityMarkedForReplacement(qtyUniqueItemNonPool + qtyNonUniqueItem);
				quantityOrderedDTO.setQuantityMarkedForReplacementFree(qtyUniqueItemNonPoolFree + qtyNonUniqueItemFree);
			}
		}

		return result;
	}

 
	/**
	 * Builds the open-quantity SUM for one wearer inventory as a correlated subquery; WI columns
	 * refer to an outer query row named by wiAlias.
	 */
	private String getSqlAmountsCollectionWearerInventory(int inventoryTriggerFree,
					int inventoryTriggerReplacement, String wiAlias) {

			// The quantity still open per work order line is ordered minus filled minus cancelled,
			// and also minus substitute unless the replacement trigger is -999; for example 10
			// ordered, 3 filled, 2 cancelled, 1 substitute gives 4, or 5 when the trigger is -999.
			String sqlStatement = "SELECT SUM(C.QUANTITYORDERED-C.QUANTITYFILLED-C.QUANTITYCANCELLED" +
									(inventoryTriggerReplacement != -999 ? "-C.QUANTITYSUBSTITUTE) " : ") ") +
									"FROM WORKORDER A,WORKORDERLINE C ";
			// A trigger of -1 leaves out the REASONCODE join and its filter altogether; the join,
			// the WHERE link and the bound parameter are added under the same test, so all three
			// must stay in step.
			if (inventoryTriggerFree != -1) {
				sqlStatement += " , REASONCODE B ";
			}

			if (inventoryTriggerReplacement != -1) {
				sqlStatement += " , REASONCODE D ";
			}

			sqlStatement += "WHERE A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
									"AND A.WORKORDER_ID = C.WORKORDER_ID " +
									"AND C.PRODUCT_LINK_ID = WI.PRODUCT_ID " +
									"AND C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " +
									"AND C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID ";
			if (inventoryTriggerFree != -1) {
				sqlStatement += "AND B.REASONCODE_ID = C.REASONCODE_ID ";
			}
			if (inventoryTriggerReplacement != -1) {
				sqlStatement += "AND D.REASONCODE_ID = A.REASONCODE_ID ";
			}
			// The two status placeholders come before any trigger placeholders, so callers must
			// bind parameters in that order: two statuses, then the free trigger if present, then
			// the replacement trigger if present.
			sqlStatement += "AND A.STATUS_ID <> ? "
										+ "AND A.STATUS_ID <> ? ";
			if (inventoryTriggerFree != -1) {
				// Only the value 5 for the free trigger and 6 for the replacement trigger select
				// rows equal to the bound trigger; every other value excludes it instead.
				if (inventoryTriggerFree != 5) {
					sqlStatement += "AND B.INVENTORYTRIGGER <> ? ";
				} else {
					sqlStatement += "AND B.INVENTORYTRIGGER = ? ";
				}
			}
			if (inventoryTriggerReplacement != -1) {
				if (inventoryTriggerReplacement != 6) {
					sqlStatement += "AND D.INVENTORYTRIGGER <> ? ";
				} else {
					sqlStatement += "AND D.INVENTORYTRIGGER = ? ";
				}
			}
			// rewrite the default "WI" alias to the caller's alias
			return sqlStatement.replaceAll("WI.", wiAlias + ".");
	}

  @Override
  @SuppressWarnings("unchecked")
  public void getAmountsCollectionWearerInventory(Transaction trans, ArrayList allWIs, HashMap hash)
      throws ServerArchipelException
  {
    Connection con = trans.getConnection();

    // A null or empty list leaves the map untouched and runs no query, which also avoids an IN
    // condition with no values.
    if (allWIs == null || allWIs.size() == 0)
    {
      return;
    }

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      long statusWOCancelled = getStatusWOCancelled();
      long statusWOCompleted = getStatusWOCompleted();

      String sql =
          "select WI.WEARERINVENTORY_ID,\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER <> ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER <> ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end),\n" +
          "       sum(case\n" +
          "             when B.INVENTORYTRIGGER = ? and D.INVENTORYTRIGGER = ? then C.QUANTITYORDERED - C.QUANTITYFILLED - C.QUANTITYCANCELLED\n" +
          "             else 0 end)\n" +
          "  from WEARERINVENTORY WI,\n" + 
          "       WORKORDER       A,\n" + 
					"       WORKORDERLINE   C,\n" + 
					"       REASONCODE      B,\n" + 
					"       REASONCODE      D\n" + 
					" where A.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID\n" + 
					"   and A.WORKORDER_ID = C.WORKORDER_ID\n" + 
					"   and C.PRODUCT_LINK_ID = WI.PRODUCT_ID\n" + 
					"   and C.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID\n" + 
					"   and C.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\n" + 
					"   and B.REASONCODE_ID = C.REASONCODE_ID\n" + 
					"   and D.REASONCODE_ID = A.REASONCODE_ID\n" + 
					"   and A.STATUS_ID <> ?\n" + 
					"   and A.STATUS_ID <> ?\n" +                    
					"\tand " + ABSUtil.prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", allWIs.size()) + "\n";
      
      sql += " group by wi.wearerinventory_id\n";

      stmt = con.prepareStatement(sql);

      int i = 1;
      // The four sums split open work-order quantity by whether the line reason code (B) and the
      // order reason code (D) equal trigger 6 or 5; the pairs must stay in the same order as the
      // placeholders in the select list.
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);
      stmt.setInt(i++, 5);
      stmt.setInt(i++, 6);     
      stmt.setLong(i++, statusWOCancelled);
      stmt.setLong(i++, statusWOCompleted);
			
			Iterator it = allWIs.iterator();
			while (it.hasNext()) 
			{
				WearerInventory wi = (WearerInventory)it.next();
				// Ids are bound after the ten fixed parameters, matching the placeholders added by
				// prepareConditionsForSqlInSplitted for allWIs.size() entries.
				stmt.setLong(i++, wi.getID());
				// Every requested inventory gets an empty DTO up front, so inventories with no
				// open work-order lines still end up in the map with zero quantities.
				hash.put(wi, new QuantityOrderedDTO());
			}      

      rs = stmt.executeQuery();

      while (rs.next())
      {
      	i = 1;
      	// The lookup builds a WearerInventory from the id alone, so it relies on WearerInventory
      	// equality and hash code being keyed on the id; rows with no match in the map are skipped.
      	QuantityOrderedDTO quantityOrderedDTO = (QuantityOrderedDTO)hash.get(new WearerInventory(rs
            .getLong(i++)));
        
        if (quantityOrderedDTO != null)
        {
          quantityOrderedDTO.setQuantityWoNoReplacement(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoReplacement(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoNoReplacementFree(rs.getInt(i++));
          quantityOrderedDTO.setQuantityWoReplacementFree(rs.getInt(i++));
          // The charge-for-free quantity is the same as the free replacement quantity, and is
          // copied after that column has been read.
          quantityOrderedDTO.setQuantityWoReplacementChargeForFree(quantityOrderedDTO.getQuantityWoReplacementFree());
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean existsOtherWearerInvEmployment(Transaction trans, long wearerEmploymentID, 
      Date invoiceDate,Date tempStartDate,Date tempEndDate) throws ServerArchipelException
  {

    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {

      String sqlStatement = "select WINV.WEARERINVENTORY_ID, " + 
                                   "WINV.WEAREREMPLOYMENT_ID, " + 
                                   "WINV.PRODUCT_ID, " + 
                                   "WINV.SIZEDEFINITION_ID, " + 
                                   "WINV.FINISHINGMETHOD_ID, " + 
                                   "WINV.CHANGESPERWEEK, " + 
                                   "WINV.CIRCINVENTORY, " +
                                   "WINV.TEMPORARYRENTSTOPSTARTDATE, " +
                                   "WINV.TEMPORARYRENTSTOPENDDATE " + 
                              " from WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP ";
      sqlStatement += " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
                           "WEMP.WEAREREMPLOYMENT_ID = ? and " +
                           "WINV.DATEACTIVE <= ? and " +
                           "WINV.DATEINACTIVE >= ? and " +
                           "WINV.CIRCINVENTORY != 0 ";


      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      stmt.setLong(i++, wearerEmploymentID);
      // The same invoice date is bound twice, once as the upper limit for DATEACTIVE and once as
      // the lower limit for DATEINACTIVE.
      stmt.setDate(i++, invoiceDate);
      stmt.setDate(i++, invoiceDate);

      rs = stmt.executeQuery();

      ArrayList<WearerInventory> wearerinventories = new ArrayList<WearerInventory>();

      while (rs.next())
      {
        long id = rs.getLong(1);
        WearerInventory wearerinventory = new WearerInventory(id);
        wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
        wearerinventory.setProduct(new Product(rs.getLong(3)));
        wearerinventory.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
        wearerinventory.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
        wearerinventory.setChangesPerWeek(rs.getInt(6));
        wearerinventory.setCircInventory(rs.getShort(7));
        wearerinventory.setTemporaryRentStopStartDate(rs.getDate(8));
        wearerinventory.setTemporaryRentStopEndDate(rs.getDate(9));
        
        wearerinventories.add(wearerinventory);
      }
      
      if (wearerinventories.size() > 0)
      {
        Iterator it = wearerinventories.iterator();
        while (it.hasNext())
        {
          WearerInventory wInventory = (WearerInventory)it.next();
          // An active line with no temporary rent stop counts as another inventory, so the method
          // returns true at once.
          if (wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)
          {
            return true;
          }
          else if (wInventory.getTemporaryRentStopStartDate() != null && wInventory.getTemporaryRentStopEndDate() != null)
          {
            // A stop period that covers the invoice date counts as another inventory unless it is
            // exactly the period given by tempStartDate and tempEndDate. A stop period that does
            // not cover the date, or a line with only one stop date set, is skipped.
            if (ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceDate) <= 0 &&
                ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(),invoiceDate) >= 0)
            {
              if (ABSUtil.compareSQLDates(tempStartDate, wInventory.getTemporaryRentStopStartDate()) == 0 &&
                  ABSUtil.compareSQLDates(tempEndDate, wInventory.getTemporaryRentStopEndDate()) == 0)
              {
                continue;
              }
              else
              {
                return true;                
              }
            }
            else
            {
              continue;
            }
          }
        }
      }
      else 
      {
        return false;
      }
      return false;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // On any error the method answers true, so callers treat the situation as though another
      // inventory exists.
      return true;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getNumberOfSubstitutesForWearerInventory(Transaction trans, long wearerInventoryID)
      throws ServerArchipelException
  {

    Connection conn = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    int noSubstitutes = 0;

    try
    {

      // Calculate total nr of substitutes for a wearerinventoryID
      String sqlStatement = "select ((select nvl(count(ui.uniqueitem_id), 0) \n" + 
                            "  from uniqueItem ui, Uniqueitemnonpool uinp \n" + 
                            " where ui.uniqueitem_id = uinp.uniqueitem_id \n" + 
                            "   and uinp.wearerinventory_id = ? \n" + 
                            "   and (ui.substituteforproduct_id is not null or ui.substituteforsizedefinition_id is not null))"
                                + "+ " + 
                                "(select nvl(count(nui.nonuniqueitem_id), 0) \n" + 
                            "          from nonuniqueitem nui \n" + 
                            "         where nui.wearerinventory_id =  ? \n" + 
                            "           and (nui.substituteforproduct_id is not null or \n" + 
                            "               nui.substituteforsizedefinition_id is not null))) " + 
                            "from dual";

      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerInventoryID);
      stmt.setLong(2, wearerInventoryID);      
      rs = stmt.executeQuery();

      // The select from dual returns exactly one row, so the loop sets the count once.
      while (rs.next())
      {
        noSubstitutes = rs.getInt(1);        
      }
      return noSubstitutes;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

  }

  
  @Override
  public void createOrUpdateWearerInventoryForLctTransaction(Transaction trans, long weareremploymentID,
      long productID, long sizedefinitionID, long finishingmethodID, String transactionCode, Date deliveryDate)
      throws ServerArchipelException
  {

    long id = -1;
    String sqlString = "SELECT nvl(WI.WEARERINVENTORY_ID, -1) FROM WEARERINVENTORY WI WHERE 0 = 0";
    SelectionCriteria sc = new SelectionCriteria();

    sc.addCondition("wi.weareremployment_id", 1, Long.valueOf(weareremploymentID),
        9);    
    
    sc.addCondition("wi.product_id", 1, Long.valueOf(productID),
        9);

    sc.addCondition("wi.sizedefinition_id", 1, Long.valueOf(sizedefinitionID),
        9);

    sc.addCondition("wi.finishingmethod_id", 1, Long.valueOf(finishingmethodID),
        9);

    // The lookup returns -1 when no row matches, so an id above zero means an inventory already
    // exists for this employment, product, size and finishing method.
    id = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
    if (id > 0)
    {
      WearerInventory wi = new WearerInventory(id);
      this.loadInfo(trans, wi);
      // An existing line has its maximum inventory raised by one and its remark replaced by the
      // transaction code. A new line starts at 1, is active from the delivery date and stays open
      // until the ABS max date.
      wi.setMaxInventory(wi.getMaxInventory() + 1);
      wi.setRemark(transactionCode);
      this.store(trans, wi);
    }
    else
    {
      WearerInventory wi = new WearerInventory(-1L);
      wi.setWearerEmployment(new WearerEmployment(weareremploymentID));
      wi.setProduct(new Product(productID));
      wi.setSizeDefinition(new SizeDefinition(sizedefinitionID));
      wi.setFinishingMethod(new FinishingMethod(finishingmethodID));
      wi.setDateActive(deliveryDate);
      wi.setDateInActive(ABSUtil.getABSMaxDate());
      wi.setMaxInventory(1);
      wi.setRemark(transactionCode);
      this.create(trans, wi);
    }
  }

  
  @Override
  public ArrayList getWearerInventoriesForIssueBagContents(Transaction trans, long wearerID)
      throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;

    try
    {

      String sqlStatement = "select wi.wearerinventory_id, p.product_id, P.CODE, "
          + PDPOChild.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
          + "sd.sizedefinition_id, sd.code, "
          + PDPOChild.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
          + "fm.finishingmethod_id, fm.code " + ", wi.maxinventory, wi.circinventory, "
          + "  wi.remark, wi.dateactive, " + " we.weareremployment_id, "
          + " w.wearer_id, c.customer_id "
          + ", sup.supplier_id, cr.currency_id, we.distributionpoint_id "
          + " from customer c ,wearer w" + " , wearerinventory wi, weareremployment we "
          + ", product p , sizedefinition sd, finishingmethod fm "
          + ", supplier sup, currency cr " + "where c.customer_id=w.customer_id "
          + "and we.wearer_id=w.wearer_id "
          + "and wi.weareremployment_id=we.weareremployment_id "
          + "and wi.product_id=p.product_id " + "and wi.sizedefinition_id=sd.sizedefinition_id "
          + "and wi.finishingmethod_id=fm.finishingmethod_id "
          + " and p.supplier_id=sup.supplier_id " + " and sup.currency_id=cr.currency_id "
          + "and w.wearernumber = ? " + "order by p.code ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The first two parameters are the language ids for the product and size description
      // sub-selects. They must come before the wearer parameter because that is the order of the
      // placeholders.
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      // This value is compared with w.wearernumber, not with a wearer id column.
      stmt.setLong(index++, wearerID);

      rs = stmt.executeQuery();

      result = new ArrayList(rs.getFetchSize());
      WearerInventory wi = null;
      while (rs.next())
      {
        // The column order here must follow the select list exactly, since every field is read by
        // position.
        int idx = 1;
        wi = new WearerInventory(rs.getLong(idx++));
        wi.setProduct(new Product(rs.getLong(idx++)));
        wi.getProduct().setCode(rs.getString(idx++));
        wi.getProduct().addDescription(
            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wi.getSizeDefinition().setCode(rs.getString(idx++));
        wi.getSizeDefinition().addDescription(
            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        wi.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        wi.getFinishingMethod().setCode(rs.getString(idx++));
        wi.setMaxInventory(rs.getInt(idx++));
        wi.setCircInventory(rs.getInt(idx++));
        wi.setRemark(rs.getString(idx++));
        wi.setDateActive(rs.getDate(idx++));
        wi.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
        wi.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
        wi.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));
        wi.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
        wi.getProduct().getSupplier().setCurrency(new Currency(rs.getLong(idx++)));
        wi.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        result.add(wi);
      }
    }
    catch (Exception e)
    {
      // After an error that handle does not rethrow, this returns null or a partly filled list.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  
  @Override
  public void updateWearerInventoryForIssuebagContentsScan(Transaction trans, long businessUnitID,
      String IDCode, WearerInventory wi) throws ServerArchipelException
  {

    int rowsUpdated = 0;

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

    // Update the invent : Decrease by one
    wi.setCircInventory(wi.getCircInventory() - 1);

    if (wi.getCircInventory() == 0)
    {
      try
      {
        this.remove(trans, wi);
      }
      catch (ServerArchipelException sae)
      {
        ExceptionHandlerServer.addToLog(sae.getMessage() + ". WearerInventory with ID "
            + wi.getID() + " does not exists. (Probably was already removed).");
      }

    }

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try
    {

      // The wearer's inactive date is set to today only when the count of joined rows for this
      // employment is zero.
      String sqlStatement = "update wearer w "
          + "  set w.dateinactive = ? " + " where ( "
          + "select count(*) " + " from wearer w, weareremployment we "
          + "left outer join wearerinventory wi on we.weareremployment_id=wi.weareremployment_id "
          + " where we.wearer_id=w.wearer_id " + " and we.weareremployment_id = ? )" + " = 0 ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setLong(2, wi.getWearerEmployment().getID());

      rowsUpdated = stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  
  /**
   * Returns the first of the given products that has no wearer inventory line yet for the given
   * wearer employment, or -1 if there is none.
   * 
   * @param trans
   * @param wearerEmpID
   * @param products comma separated product ids
   * @param exceptForProductID product to skip, or -1
   * @return
   * @throws ServerArchipelException
   */
  @Override
  public long getFirstProductWithoutInvLine(Transaction trans, long wearerEmpID, String products,
      long exceptForProductID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (products == null || products.equals(""))
    {
      return -1;
    }
    
    try
    {
      // Each comma-separated entry is trimmed and parsed. An entry that is not a number raises an
      // exception, which is handled below and gives -1.
      String[] productIDs = products.split(",");
      long[] productValues = new long[productIDs.length];
      StringBuilder placeholders = new StringBuilder();
      for (int p = 0; p < productIDs.length; p++)
      {
        productValues[p] = Long.parseLong(productIDs[p].trim());
        if (p > 0)
        {
          placeholders.append(", ");
        }
        placeholders.append("?");
      }

      // The IN list gets one placeholder for each product id. Ordering by product id makes "first"
      // mean the lowest id that has no inventory line.
      String sqlStatement = 
        "select pl.product_id from product_link pl \n" +
        "where pl.product_id in (" + placeholders + ")\n" +
        "and not exists (select 1 from wearerinventory wi where wi.weareremployment_id=? \n" + 
        "                and wi.product_id = pl.product_id)\n" +
        ((exceptForProductID != -1) ? "and pl.product_id <> ?\n" : "") +
        "order by pl.product_id";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      for (int p = 0; p < productValues.length; p++)
      {
        stmt.setLong(index++, productValues[p]);
      }
      stmt.setLong(index++, wearerEmpID);
      // The excluded product is bound only when its placeholder was added to the statement, so the
      // parameter count always matches the SQL.
      if (exceptForProductID != -1)
        stmt.setLong(index++, exceptForProductID);

      rs = stmt.executeQuery();
      if (!rs.next())
        return -1;
      else
        return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return -1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

  }

  @Override
  public ArrayList getInfoWearerInventoryForPDA(Transaction trans, long wearerEmploymentID, Date dateRoute)
      throws ServerArchipelException
  {
    // This overload passes null for the last argument of the four-argument version.
    return getInfoWearerInventoryForPDA(trans, wearerEmploymentID, dateRoute, null);
  }

    /**
     * Loads the inventory lines of one wearer employment for the PDA. Only lines still active
     * after the route date, or with pieces still circulating, are returned. Each line also needs a
     * customer product-list entry for its product whose size code is '*' and that is inactive
     * after the route date. Returns null if an exception is handled before the list is created.
     */
    @Override
    public ArrayList getInfoWearerInventoryForPDA(Transaction trans, long wearerEmploymentID, Date dateRoute, Language pdaPlantLanguage) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long customerLanguageID = getSession().getCurrentLanguage().getID();
        try {
            // The size description column is present only when a plant language is given. This
            // shifts every later column by one, so the read loop below must skip that read under
            // the same condition.
            final String sqlStatement =
                "SELECT W.WEARERINVENTORY_ID,\n" +
                        "       W.WEAREREMPLOYMENT_ID,\n" +
                        "       W.PRODUCT_ID,\n" +
                        "       W.SIZEDEFINITION_ID,\n" +
                        (pdaPlantLanguage != null ? getCFsDescriptionSubSelect("W.SIZEDEFINITION_ID","SIZEDEFINITION",
                                    String.valueOf(pdaPlantLanguage.getID())) + "," : "") +"\n" +
                        "       SD.CODE,\n" +
                        "       W.FINISHINGMETHOD_ID,\n" +
                        "       W.EMBLEMTEMPLATE_ID,\n" +
                        "       W.MAXINVENTORY,\n" +
                        "       W.CIRCINVENTORY,\n" +
                        "       W.CHANGESPERWEEK,\n" +
                        "       W.DATEACTIVE,\n" +
                        "       W.DATEINACTIVE\n" +
                        "\n" +
                        "  FROM WEAREREMPLOYMENT WEMP\n" +
                        "  LEFT OUTER JOIN WEARERINVENTORY W\n" +
                        "    ON WEMP.WEAREREMPLOYMENT_ID = W.WEAREREMPLOYMENT_ID, PRODUCT P, WEARER WE, SIZEDEFINITION SD \n" +
                        " WHERE W.WEAREREMPLOYMENT_ID = ? \n" +
                        "   AND W.PRODUCT_ID = P.PRODUCT_ID\n" +
                        "   AND W.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                        "   AND WE.WEARER_ID = WEMP.WEARER_ID\n" +
                        "   AND (W.DATEINACTIVE > ? OR W.CIRCINVENTORY > 0)\n" +
                        "      \n" +
                        "   AND EXISTS\n" +
                        " (SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                        "          FROM PRODUCTLISTPERCUSTOMER PLPC,\n" +
                        "               SIZEDEFINITION         SD,\n" +
                        "               FINISHINGMETHOD        FMD\n" +
                        "         WHERE PLPC.PRODUCT_ID = W.PRODUCT_ID\n" +
                        "           AND PLPC.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID\n" +
                        "           AND PLPC.CUSTOMER_ID = we.CUSTOMER_ID\n" +
                        "           AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
                        "           AND SD.CODE = '*'\n" +
                        "           AND PLPC.DATEINACTIVE > ? )";

            stmt = con.prepareStatement(sqlStatement);
            // Parameter order: 1 is the employment, 2 is the route date for the inventory's own
            // DATEINACTIVE, and 3 is the route date for the product-list DATEINACTIVE.
            stmt.setLong(1, wearerEmploymentID);
            stmt.setDate(2, dateRoute);
            stmt.setDate(3, dateRoute);

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            int idx;
            while (rs.next()) {
                idx = 1;
                final WearerInventory wearerinventory = new WearerInventory(rs.getLong(idx++));
                wearerinventory.setDbFlag('X');
                wearerinventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                Product product = new Product(rs.getLong(idx++));
                wearerinventory.setProduct(product);

                SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
                // This must mirror the optional column in the SELECT. Otherwise every later idx
                // read is off by one, for example the size code would be read from the description
                // column.
                if (pdaPlantLanguage != null) {
                    size.addDescription(new DescriptionObject('X', pdaPlantLanguage, rs.getString(idx++)));
                }
                size.setCode(rs.getString(idx++));
                wearerinventory.setSizeDefinition(size);
                FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
                wearerinventory.setFinishingMethod(fm);
                EmblemTemplate et = null;
                // getLong yields 0 for a SQL NULL, so 0 is treated as "no emblem template" rather
                // than as an id.
                long emblemTemplateID = rs.getLong(idx++);
                if (emblemTemplateID == 0) {
                    wearerinventory.setEmblemTemplate(null);
                } else {
                    et = new EmblemTemplate(emblemTemplateID);
                    wearerinventory.setEmblemTemplate(et);
                }

                wearerinventory.setMaxInventory(rs.getInt(idx++));
                wearerinventory.setCircInventory(rs.getInt(idx++));
                wearerinventory.setChangesPerWeek(rs.getInt(idx++));
                wearerinventory.setDateActive(rs.getDate(idx++));
                wearerinventory.setDateInActive(rs.getDate(idx++));

                // The price comes either from the customer product list, or from the line's own
                // stored default prices. Only the second branch fills the default prices.
                if (takePriceFromWearerFunction(trans, wearerinventory))
                {
                    wearerinventory.setActualPrice(getPriceFromPLPC(trans, wearerinventory));
                } else {
                    wearerinventory.setDefaultPrices(pdWearerInvPrice.loadAll(trans, wearerinventory.getID()));
                    wearerinventory.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wearerinventory.getID()));
                }
                wearerinventory.setAllModifications(loadAllModifications(trans, wearerinventory.getID()));

                al.add(wearerinventory);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void deleteModifications(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "delete from wearerinventorymodification t where t.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void deleteWearerInventory(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "delete from wearerinventory wi where wi.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getUnique(Transaction trans, WearerInventory po)
    throws ServerArchipelException {
    	WearerInventory wi = po;
    	if(wi == null || wi.getWearerEmployment() == null || wi.getProduct() == null
    			|| wi.getSizeDefinition() == null)
    		return -1;
    	
    	long id = -1;
    	
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement =
                "SELECT WI.WEARERINVENTORY_ID \n"+
                "FROM WEARERINVENTORY WI \n"+
                "WHERE WI.WEAREREMPLOYMENT_ID = ? \n"+
                "      AND WI.PRODUCT_ID = ? \n"+
                "      AND WI.SIZEDEFINITION_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wi.getWearerEmployment().getID());
            stmt.setLong(idx++, wi.getProduct().getID());
            stmt.setLong(idx++, wi.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            if(rs.next())
            {
                id = rs.getLong(1);
                if(rs.wasNull())
                    id = -1;
            }
        } catch (Exception ex) { 
        	ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }

    
	@Override
	public void updateWearerInventoryForSwingSuitInvoicing(Transaction trans, long invoiceheader_ID) throws ServerArchipelException {
		int rowsUpdated=0;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{ 
			final String sqlStatement=
				"update wearerinventory \n"
				+"   set swingsuitstatus =  ? \n"
				+" where wearerinventory_id in \n"
				+"       (select wi.wearerinventory_id \n"
				+"          from wearerinventory wi, invoiceline il, invoicelineproduct ilp \n"
				+"         where il.invoiceline_id = ilp.invoiceline_id \n"
				+"           and ilp.product_link_id = wi.product_id \n"
				+"           and ilp.sizedefinition_link_id = wi.sizedefinition_id  \n"
				+"           and ilp.finishingmethod_id = wi.finishingmethod_id \n"			// finishing method must match as well
				+"           and wi.swingsuitstatus = ? \n"
				+"           and ilp.swingsuitbilledqty = 1 \n"
				+"           and il.invoiceheader_id = ? and ilp.weareremployment_link_id=wi.weareremployment_id)";

			stmt = con.prepareStatement(sqlStatement);
			// Parameter 1 is the new status and parameter 2 is the status being replaced.
			stmt.setInt(1, 1);
			stmt.setInt(2, 2);
			stmt.setLong(3, invoiceheader_ID);

			rowsUpdated =stmt.executeUpdate();
		}
		
		catch (Exception e){ 
			ExceptionHandlerServer.handle(e);
		}
		finally	{
			DbUtils.close(stmt);
		}
	}

    @Override
    public ArrayList getWearerInventoryInfoForDefaultGrade( Transaction trans, long wearerInventoryID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
    "select qgwi.qualitygrade_id, qgwi.code, qgwi.priority,\n" +
    "       qgwf.qualitygrade_id, qgwf.code, qgwf.priority\n" +
    "  from wearerinventory wi\n" +
    "  left outer join qualitygrade qgwi on wi.specialgrade_id = qgwi.qualitygrade_id\n" +
    "  join weareremployment we on we.weareremployment_id = wi.weareremployment_id\n" +
    "  left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n" +
    "  left outer join qualitygrade qgwf on wf.specialminimumgrade_id = qgwf.qualitygrade_id\n" +
    " where wi.wearerinventory_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            ArrayList<QualityGrade> result = new ArrayList<QualityGrade>(2);
            while (rs.next()) {
                int idx = 1;
                long id = rs.getLong(idx++);
                QualityGrade qg = null;
                if ( ! rs.wasNull() ) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else idx += 2;
                result.add(qg);
                id = rs.getLong(idx++);
                qg = null;
                if ( ! rs.wasNull() ) {
                    qg = new QualityGrade(id);
                    qg.setCode(rs.getString(idx++));
                    qg.setPriority(rs.getInt(idx++));
                } else idx += 2;
                result.add(qg);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }  finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWIMaxInventory(Transaction trans, long wearerInventoryID, int maxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            final String sqlStatement =
                    "update wearerinventory wi \n" +
                    "   set wi.maxinventory = ? \n" +
                    " where wi.wearerinventory_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, maxInventory);
            stmt.setLong(2, wearerInventoryID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getReplacementWearerInventoryID(Transaction trans, long oldWearerInventoryID, boolean notCancelled) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "SELECT WI.WEARERINVENTORY_ID " +
                "FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
                "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                "AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " +
                "AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " +
                "AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " +
                "AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
                "AND WI.WEARERINVENTORY_ID <> ? " +   //is not oldWearerInventoryID
                " and (wi.maxinventory != 0 or wi.circinventory != 0) " +
                (notCancelled ? "AND WO.STATUS_ID <> ? ":"") +
                "AND WOL.OLDWEARERINVENTORY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            // The placeholder count depends on notCancelled. The cancelled status is bound only
            // when its clause is in the SQL, so the old id goes to position 2 or 3.
            int i = 1;
            stmt.setLong(i++, oldWearerInventoryID);
            if (notCancelled) stmt.setLong(i++, getStatusWOCancelled());
            stmt.setLong(i++, oldWearerInventoryID);

            rs = stmt.executeQuery();
            if (!rs.next())
               return -1;
            else
               return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateReplStillToBeCharged(Transaction trans, ArrayList wearerInventories) throws ServerArchipelException {
        if ((wearerInventories == null) || (wearerInventories.size() == 0)) return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update WEARERINVENTORY " +
                    "set REPL_STILLTOBECHARGED = ?, " +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    "where WEARERINVENTORY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // One timestamp is taken for the whole batch, so every row updated in this call
            // carries the same time.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            WearerInventory wInv;
            for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
                wInv = (WearerInventory) it.next();
                if (wInv.isStore_replStillToBeCharged()) {
                    // The statement is reused for each row, so parameters from the previous row
                    // are cleared first.
                    stmt.clearParameters();
                    // A null value is stored as SQL NULL instead of an empty string.
                    if (wInv.getReplStillToBeCharged() == null) {
                        stmt.setNull(1, Types.VARCHAR);
                    } else {
                        stmt.setString(1, wInv.getReplStillToBeCharged());
                    }
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, timestamp);
                    stmt.setLong(4, wInv.getID());
                    stmt.executeUpdate();
                }    
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<WearerInventory> getInventoryForCustomerProductSizeFM(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date invoiceDate, boolean returnMaxInventory) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    new StringBuilder("select sum(WINV.CIRCINVENTORY - WINV.RETURNEDQTY), sum(WINV.MAXINVENTORY), winv.wearerinventory_id, winv.weareremployment_id from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER ")
                    .append("where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID ")
                    .append("and WEMP.WEARER_ID = WEARER.WEARER_ID ")
                    .append("and WEARER.CUSTOMER_ID = ? ")
                    .append("and WEARER.DATEACTIVE <= ? " +
                            "and WEARER.DATEINACTIVE >= ? " +
                            "and WINV.CIRCINVENTORY != 0 " +
                            "and WINV.PRODUCT_ID = ? " +
                            "and WINV.FINISHINGMETHOD_ID = ? " +
                            "and ")
                    .append((sizeID != pdProductListPerCustomer.getSpecialSizeID() ?//тук ненапълнено 
                            ("WINV.SIZEDEFINITION_ID = ? " +
                             "and "):
                        (//тук напълнено, т.е. при специален размер pdProductListPerCustomer.getSpecialSizeID()
                        "  not exists("+
                                    " select 1 "+
                                    "                from PRODUCTLISTPERCUSTOMER PLPC "+
                                    "               where PLPC.PRODUCT_ID = WINV.PRODUCT_ID "+
                                    "                 and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "+
                                    "                 and PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID "+
                                    "                 and PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID " +
                                    "                 and PLPC.DATEACTIVE <= ? " +
                                    "                 and PLPC.DATEINACTIVE >= ? "+
                                    "                 and PLPC.IMAGECARE is not null " +
                                    "                 and PLPC.IMAGECARE <> 0"+
                                "" +
                            "             ) and "
                        )
                        //не пиши там нищо!
                     ))
                    .append("(WINV.TEMPORARYRENTSTOPSTARTDATE > ? or "+//не пиши и тука нищо!
                    		"WINV.TEMPORARYRENTSTOPENDDATE < ? or "+
                    		"nvl(WINV.TEMPORARYRENTSTOPSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) "+
                    		"group by winv.wearerinventory_id, winv.weareremployment_id")
                                		
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Binding must follow the SQL branch. An ordinary size binds 8 parameters and the
            // special size binds 9, since the invoice date is bound twice inside the not-exists
            // clause.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, fmID);
            if (sizeID != pdProductListPerCustomer.getSpecialSizeID()) {
                stmt.setLong(index++, sizeID);
            } else {
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
            }
            stmt.setDate(index++, invoiceDate);
            stmt.setDate(index++, invoiceDate);
            rs = stmt.executeQuery();
                ArrayList<WearerInventory> arResult = new ArrayList<WearerInventory>();
                while (rs.next()) {
                    // When returnMaxInventory is set, column 2 (the max inventory sum) is returned
                    // in the circulating field instead of column 1.
                    if (returnMaxInventory != true) {
                        WearerInventory winv = new WearerInventory(rs.getLong(3));
                        winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                        winv.setCircInventory(rs.getInt(1));
                        arResult.add(winv);
                    } else {
                        WearerInventory winv = new WearerInventory(rs.getLong(3));
                        winv.setWearerEmployment(new WearerEmployment(rs.getLong(4)));
                        winv.setCircInventory(rs.getInt(2));// the max inventory is passed on in the circ inventory field
                        arResult.add(winv);
                    }
               }
            return arResult;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	@Override
	public ArrayList getWearerInventoryToInvoiceDepreciationLoss(Transaction trans, ArrayList wInvLines,Date invoiceEndDate,
			long depreciationSchemeID,ProductListPerCustomer plpc)
	throws ServerArchipelException {

		// A null input list yields null, not an empty list.
		if (wInvLines == null) {
			return null;
		}

		ResidualValueScheme depreciationScheme = null;
		depreciationScheme = new ResidualValueScheme(depreciationSchemeID);


		String sqlCircInvExceptCog = " select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal " +
		"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n " +
		"  where u1.uniqueitem_id = u2.uniqueitem_id\n " +
		"    and u2.status_id = ?\n "+
		"    and u2.customerowned = 'N'\n " +
		"    and uifi.uniqueitem_id = u2.uniqueitem_id\n "+
		"    and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n "+
		"    and u1.chargedforloss = 'N'\n " +
		"    and u2.stay_id = s.stay_id\n "+
		"    and s.staytype = 1\n "+
		"    and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n "+
		"    and u1.freeextragarment = 'N' \n"+
		"and u1.wearerinventory_id = ? " ;


		String sqlCircInvExceptCogNui = "SELECT A.ISSUEDATE  "+
		"  FROM NONUNIQUEITEM A\n " +
		"  WHERE A.chargedforloss = 'N'\n "+
		"  AND A.freeitem = 'N' " +
		"AND A.WEARERINVENTORY_ID = ? ";

		String sqlSubSelectUI = "FROM UNIQUEITEMNONPOOL UINP, "+
		"UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, uniqueitemfixedinfo uifi WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "+
		" AND UI.STAY_ID = S.STAY_ID \n"+
		"AND S.STAYTYPE = 1\n"+
		"AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n"+
		"AND UI.STATUS_ID = ? AND  UI.customerowned = 'N' AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UINP.CHARGEDFORLOSS = 'N'"+
		" and uifi.uniqueitem_id = ui.uniqueitem_id\n"+
		"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0"+
		" AND UINP.WEARERINVENTORY_ID = ?";

		String sqlSubSelectNUI = "FROM NONUNIQUEITEM A "+
		"WHERE  A.FLAG_ID = ? AND A.FLAGSTARTDATE <= ? AND A.CHARGEDFORLOSS = 'N' AND A.WEARERINVENTORY_ID = ? ";


		String sqlReplacement = "SELECT uifi.daysincircprevissue,uifi.lastissuedate, ui.washestotal " + sqlSubSelectUI;

		String sqlReplacementNui = "SELECT A.ISSUEDATE " + sqlSubSelectNUI;
		try {
			// Plant ID -1 is used when there is no session, business unit or plant.
			Flag autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans,
					4,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)?
									getSession().getCurrentBusinessUnit().getPlant().getID():-1);

			Flag autoDecreaseMaxInventoryFlag = AppServer.getInstance().getAutoFlag(trans,
					7,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)?
									getSession().getCurrentBusinessUnit().getPlant().getID():-1);

			Iterator it = wInvLines.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()) {
				Hashtable hashInactiveW = new Hashtable();
				Hashtable hashReplacement = new Hashtable();
				Hashtable hashDecrease = new Hashtable();
				WearerInventory wInv  = (WearerInventory) it.next();
				// A size-star plan line matches every size of the product, so only the product and
				// finishing method must then agree.
				if (wInv.getProduct().getID()==plpc.getProduct().getID()
						&& (wInv.getSizeDefinition().getID()==plpc.getSizeDefinition().getID()
								|| plpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID() )
								&& wInv.getFinishingMethod().getID()==plpc.getFinishingMethod().getID()) {
					// Active branch: both the inventory and its wearer are inactive no earlier
					// than the invoice end date. A missing employment or wearer counts as an
					// active wearer. Otherwise the line is billed as an inactive wearer.
					if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceEndDate)>=0 &&
							( wInv.getWearerEmployment() == null || wInv.getWearerEmployment().getWearer() == null || (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),invoiceEndDate)>=0))) {
						// add the number of percentages from  depreciation table per WearerInventoryLine
						if (wInv.getDummyFlagStartDate() != null) {
							// The unique and non-unique queries fill the same hash, so the
							// quantities of both item kinds add up per percentage.
							calculatePercentage(trans,hashReplacement ,sqlReplacement, wInv.getID(), depreciationScheme, invoiceEndDate, true, autoReplacementFlag.getID(), -1);
							calculatePercentage(trans,hashReplacement ,sqlReplacementNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, autoReplacementFlag.getID(), -1);
							if (hashReplacement.size() > 0){
								wInv.setHashLossReplacement(hashReplacement);
							}
						} else if (wInv.getDummyFlagDecreaseStartDate() != null){
							calculatePercentage(trans,hashDecrease ,sqlReplacement, wInv.getID(), depreciationScheme, invoiceEndDate, true, -1, autoDecreaseMaxInventoryFlag.getID());
							calculatePercentage(trans,hashDecrease ,sqlReplacementNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, -1, autoDecreaseMaxInventoryFlag.getID());
							if (hashDecrease.size() > 0){
								wInv.setHashLossDecreaseInv(hashDecrease);
							}
						}
					} else {
						calculatePercentage(trans,hashInactiveW ,sqlCircInvExceptCog, wInv.getID(), depreciationScheme, invoiceEndDate, true, -1, -1);
						calculatePercentage(trans,hashInactiveW ,sqlCircInvExceptCogNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, -1, -1);
						if (hashInactiveW.size() > 0){
							wInv.setHashLossInactiveWearer(hashInactiveW);
						}
					}
					// Only lines matching the plan product, size and finishing method are
					// returned. The loss hashes are attached only when at least one item was
					// counted.
					result.add(wInv);
				}
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error the error is handled and null is returned instead of a partial list.
			return null;

		}
	}

	/**
	 * Counts the items of the wearer inventory found by the given query per residual value
	 * percentage into hash (percentage -> quantity).
	 */
	private void calculatePercentage(Transaction trans, Hashtable hash, String sql,
			long wInvID,ResidualValueScheme depreciationScheme,Date invoiceEndDate, boolean uniqueItem,long replacementFlagID, long decreaseFlagID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The scheme is loaded again on every call, so each inventory line triggers one load
			// per query.
			pdResidualValueScheme.load(trans, depreciationScheme);

			stmt = con.prepareStatement(sql);
			int index = 1;

			// Binds must follow the placeholder order: status (unique queries only), then flag and
			// date, then the inventory ID. At most one of the two flag IDs may be positive.
			// Otherwise the statement gets more binds than placeholders.
			if (uniqueItem) {
				stmt.setLong(index++, getStatusInCircID());
			}
			// A flag ID of -1 means the query has no flag and date placeholders.
			if (replacementFlagID > 0){
				stmt.setLong(index++, replacementFlagID);
				stmt.setDate(index++,invoiceEndDate);
			}
			if (decreaseFlagID > 0){
				stmt.setLong(index++, decreaseFlagID);
				stmt.setDate(index++,invoiceEndDate);
			}
			stmt.setLong(index++, wInvID);

			rs = stmt.executeQuery();
			index = 1;
			int daysIncircPrevIssue = 0;
			Date lastIssueDate = null;
			int washesTotal = 0;

			while (rs.next()){
				index = 1;
				if (uniqueItem) {
					daysIncircPrevIssue = rs.getInt(index++);
					lastIssueDate  = rs.getDate(index++);
					washesTotal = rs.getInt(index++);
				} else {
					lastIssueDate  = rs.getDate(index++);
				}
				// Non-unique items carry no circulation days or wash count, so 0 is passed for
				// both. Element 1 of the result holds the residual value percentage.
				ArrayList ret = depreciationScheme.determineResidualValue(invoiceEndDate, uniqueItem?daysIncircPrevIssue:0, lastIssueDate , uniqueItem?washesTotal:0);
				double calculatedPercentage = ((Double)ret.get(1)).doubleValue();
				// Items with an equal percentage share one key. For example, three items at 40 and
				// one at 60 give {40=3, 60=1}.
				Integer qty = (Integer)hash.get(calculatedPercentage);
				if (qty == null){
					qty = 1;
					hash.put(calculatedPercentage, qty);
				}else {
					qty = qty.intValue() + 1;
					hash.put(calculatedPercentage, qty);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(Transaction trans, ArrayList wInvLines,Date invoiceDate,
			long depreciationSchemeID,long productID)
	throws ServerArchipelException {

		try{
			if (wInvLines == null) {
				return null;
			}

			ResidualValueScheme depreciationScheme = null;
			depreciationScheme = new ResidualValueScheme(depreciationSchemeID);


			String sqlU = "select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal\n" +
			"    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi\n " +
			"  where  u1.uniqueitem_id = u2.uniqueitem_id\n" +
			"     and u2.status_id = ?\n" +
			"     and u2.customerowned = 'N'\n" +
			"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
			"     and u1.wearerinventory_id = ?";


			String sqlNui = "SELECT A.ISSUEDATE\n" +
			"    FROM NONUNIQUEITEM A\n" +
			"   WHERE A.chargedforloss = 'N'\n" +
			"     AND A.freeitem = 'N'\n" +
			"     AND A.WEARERINVENTORY_ID = ?";

			Iterator it = wInvLines.iterator();
			Hashtable hash = null;
			ArrayList result = new ArrayList();
			WearerInventory wInv = null;
			while (it.hasNext()) {
				hash = new Hashtable();

				wInv  = (WearerInventory) it.next();
				if (wInv.getProduct().getID() == productID) {
					// The unique query has no flag or stay conditions. Every item in circulation
					// status of the inventory is counted here.
					calculatePercentage(trans, hash ,sqlU, wInv.getID(), depreciationScheme, invoiceDate, true, -1, -1);
					calculatePercentage(trans, hash ,sqlNui, wInv.getID(), depreciationScheme, invoiceDate, false, -1, -1);
					if (hash.size() > 0){
						wInv.setHashLossInactivePLPC(hash);
					}
				}
				// Unlike the plan-matched variant, every line is returned. Only lines of the given
				// product get the inactive-plan hash.
				result.add(wInv);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;

		}
	}

	/**
	 * Attaches the automatic decrease flag with the current date to at most qty nonuniqueitem
	 * records of the WearerInventory that don't carry that flag yet.
	 * @param trans Transaction
	 * @param wInvID long the WearerInventory ID to search for
	 * @param qty int the max number of records that should be updated
	 */
	@Override
	public void attachDecreaseFlagNonUniqueItem(Transaction trans,long wInvID,int qty) throws ServerArchipelException{
		Flag flagManualReturnToStock = null;
		try {
			flagManualReturnToStock = AppServer.getInstance().getAutoFlag(trans,
					7,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)
							?getSession().getCurrentBusinessUnit().getPlant().getID():-1);

		} catch (Exception sae) {
			ExceptionHandlerServer.handleWithLogOnly(sae, "");
		}

		// If the automatic flag cannot be obtained, nothing is updated.
		if (flagManualReturnToStock == null)
			return;

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The rownum limit caps the update at qty rows, and which rows are picked is not
			// ordered. The nvl makes rows with no flag count as not yet flagged, so repeated calls
			// skip rows that already carry the flag.
			stmt = conn.prepareStatement("update nonuniqueitem nu\n" +
					"set nu.flag_id = ?, nu.flagstartdate = ?\n" +
					"where nu.wearerinventory_id = ? and  nvl(nu.flag_id, 0) <> ? and rownum <= ? ");

			int idx = 1;
			stmt.setLong(idx++,flagManualReturnToStock.getID());
			// The flag start date is the current server date, not the invoice date.
			java.sql.Date currentdate = new Date(System.currentTimeMillis());
			stmt.setDate(idx++, currentdate);
			stmt.setLong(idx++, wInvID);
			stmt.setLong(idx++, flagManualReturnToStock.getID());
			stmt.setInt(idx++, qty);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public WearerInventory getWearerInventoryForGD(Transaction trans, long customerNumber, Object personalNumber,
			String productCode, String sizeCode, long finishingMethodID,
			int useWearerIDField)
	throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		String query = null;

		try {
			query = "SELECT "+
			"WI.WEARERINVENTORY_ID\n" +
			"  FROM WEARERINVENTORY  WI,\n" +
			"       WEAREREMPLOYMENT WE,\n" +
			"       WEARER           W,\n" +
			"       CUSTOMER         C,\n" +
			"       PRODUCT          P,\n" +
			"       SIZEDEFINITION   SD\n" +
			" WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
			"   AND W.WEARER_ID = WE.WEARER_ID\n" +
			"   AND P.PRODUCT_ID = WI.PRODUCT_ID\n" +
			"   AND SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID\n" +
			"   AND C.CUSTOMER_ID = W.CUSTOMER_ID\n" +
			"   AND C.CUSTOMERNUMBER = ?\n" +
			(useWearerIDField == 0?"   AND W.WEARERNUMBER = ?\n":"   AND W.CUSTOMEREMPLOYEENUMBER = ?\n")+
			"   AND nvl(P.LEGACYPRODUCTCODE, P.Code) = ?\n" +
			"   AND nvl(SD.LEGACYSIZECODE, SD.Code) = ?" +
			"   AND WI.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(query);
			stmt.setLong(1, customerNumber);
			// The personal number must be a Long or a String. Any other type fails the cast.
			if (personalNumber instanceof Long) {
				stmt.setLong(2, ((Long)personalNumber).longValue());
			}
			else {
				stmt.setString(2, (String)personalNumber);
			}
			stmt.setString(3, productCode);
			stmt.setString(4, sizeCode);
			stmt.setLong(5, finishingMethodID);

			rs = stmt.executeQuery();

			// Only the first matching inventory is taken. The result is null when none matches.
			if (rs.next()){
				wi = new WearerInventory(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	@Override
	public void updateWearerInventoryForGD(Transaction trans,
			long wearerInventoryID, long dispenseCredit,
			String personalizedGarment) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String query = "UPDATE WEARERINVENTORY WI SET WI.DISPENSECREDIT = ?,\n" +
					" WI.PERSONALIZEDGARMENT = ?\n"+
					" WHERE WI.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(query);
			stmt.setLong(1, dispenseCredit);
			stmt.setString(2, personalizedGarment);
			stmt.setLong(3, wearerInventoryID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateWearerInventoriesDateInactiveInSettlement(Transaction trans,
			ArrayList inventories)
	throws ServerArchipelException {

		if (inventories == null || inventories.size()==0)
			return;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = null;
			String inClause = "";

			StringBuilder inClauseStringBuilder = new StringBuilder();
			Iterator it = inventories.iterator();
			boolean first = true;

			while (it.hasNext()) {
				// Each element must be a Long. The IDs are joined as text into the IN list, for
				// example "12, 15, 20".
				ABSUtil.concatenateStringsToStringBuilder ( inClauseStringBuilder, new String[]{first ? "" : ", ", ((Long)it.next()).toString()});
				if (first)
					first=false;
			}

			inClause = inClauseStringBuilder.toString();

			// Each inventory takes the inactive date of its own wearer through the employment. A
			// missing wearer row sets the date to null.
			sqlStatement = " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = (select w.dateinactive\n" +
			"  from wearer w, weareremployment we, wearerinventory wi\n" +
			" where wi.weareremployment_id = we.weareremployment_id\n" +
			"   and we.wearer_id = w.wearer_id\n" +
			"   and wi.wearerinventory_id = WEARERINVENTORY.wearerinventory_id  \n" +
			"), SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY.WEARERINVENTORY_ID in ("+inClause+")";

			stmt = con.prepareStatement(sqlStatement);
			int i=1;

			stmt.setLong(i++, trans.getSysUserID());
			stmt.setTimestamp(i++,new Timestamp(System.currentTimeMillis()));

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long addWearerInventoryWithProductConversion (Transaction trans, WearerInventory wi,  PersistentObject wiWithProductConversion, boolean createPhaseInWi)
	throws ServerArchipelException {
		try {
			try {
				create(trans, wi);
				DTOPhaseOutWearerInventory dtoPowi = (DTOPhaseOutWearerInventory)wiWithProductConversion;
				WearerInventory phaseInWi = dtoPowi.getPhaseInWearerInventory();
				// Only on the SMG database is the phase-in inventory activated with today's date.
				if ("SMG".equals(AppServer.getInstance().getDatabaseCode())) {
					phaseInWi.setDateActive(new Date(System.currentTimeMillis()));
				}

				// When no phase-in inventory is created here, phaseInWi must already be persisted,
				// because the phase-out record links to its ID.
				if (createPhaseInWi) {
					create(trans, phaseInWi);
				}
				// The phase-out record reuses the new inventory's ID, so create must have assigned
				// it first.
				PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
				phaseOutWearerInventory.setPhaseInWearerInventory(phaseInWi);
				phaseOutWearerInventory.setProductConversionSize(dtoPowi.getProductConversionSize());
				pdPhaseOutWearerInventory.create(trans, phaseOutWearerInventory);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// A return of -1 signals that creation failed after the error was handled.
				return -1;
			}
		} catch (Throwable e) {
			throw e;
		}

		return wi.getID();
	}

	@Override
	public long getProcessingBUForWI(Transaction trans, long productID, long customerID) throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays -1 when the customer has no activity for the product's group.
		long bu = -1;
		try {
			// The internal processing business unit takes precedence over the process business
			// unit.
			String sqlStatement
			= " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) "
			+ " FROM PRODUCT P, PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA "
			+ " WHERE P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
			+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID "
			+ " AND A.ACTIVITY_ID = CA.ACTIVITY_ID "
			+ " AND P.PRODUCT_ID = ? "
			+ " AND CA.CUSTOMER_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public void removeAllOtherSimilarPhaseout(Transaction trans,
			long phaseinWearerInventoryID, long phaseoutWearerInventoryID) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Removes other phase-out inventories that point to the same phase-in inventory. The
			// given phase-out inventory and any with circulation inventory are kept.
			stmt = conn.prepareStatement("delete from WEARERINVENTORY wi\n" +
					"where  exists (\n" +
					"           select powi.PHASEOUTWEARERINVENTORY_ID\n" +
					"           from   PHASEOUTWEARERINVENTORY powi\n" +
					"           where  powi.PHASEOUTWEARERINVENTORY_ID = wi.WEARERINVENTORY_ID\n" +
					"           and    powi.PHASEINWEARERINVENTORY_ID = ?)\n" +
					"and    wi.WEARERINVENTORY_ID <> ?\n" +
					"and    wi.CIRCINVENTORY = 0");

			int idx = 1;
			stmt.setLong(idx++,phaseinWearerInventoryID);
			stmt.setLong(idx++,phaseoutWearerInventoryID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public void loadRelatedInfoForInvoiceLine(Transaction trans, WearerInventory wearerInventory, Language language) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Loads the wearer, employment, product, size and finishing method data needed for an
            // invoice line in one row, using language-dependent descriptions. The inner joins mean
            // no row is returned if any link is missing, and then the object is left unchanged.
            String sqlString = new StringBuilder()
            		.append("SELECT WE.WEAREREMPLOYMENT_ID,\r\n")
            		.append("       W.WEARER_ID,\r\n")
            		.append(" \t\t\tW.WEARERNUMBER,\r\n")
            		.append("       W.FULLNAME,\r\n")
            		.append("       W.CUSTOMER_ID,\r\n")
            		.append("       W.DATEINACTIVE,\r\n")
            		.append("       WI.CIRCINVENTORY,\r\n")
            		.append("       WI.PRODUCT_ID,\r\n")
            		.append("       WI.SIZEDEFINITION_ID,\r\n")
            		.append("       WI.FINISHINGMETHOD_ID,       \r\n")
            		.append("       P.PRODUCTGROUP_ID,\r\n")
            		.append("       P.CODE,\r\n")
            		.append("       P.SHORTDESCRIPTION,\r\n")
            		.append("       (SELECT SD.CODE\r\n")
            		.append("          FROM SIZEDEFINITION SD\r\n")
            		.append("         WHERE SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID) AS SDCODE,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(" AS SDDESC,\r\n")
            		.append("       (SELECT FM.CODE\r\n")
            		.append("          FROM FINISHINGMETHOD FM\r\n")
            		.append("         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMCODE,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("WI.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(" AS FMDESC,\r\n")
            		.append("       (SELECT FM.PRICEFACTOR\r\n")
            		.append("          FROM FINISHINGMETHOD FM\r\n")
            		.append("         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMPRICEFACTOR,\r\n")
            		.append("       (SELECT PGPC.CUSTOMCODE\r\n")
            		.append("          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n")
            		.append("         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n")
            		.append("           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMCODE,\r\n")
            		.append("       (SELECT PG.CODE\r\n")
            		.append("          FROM PRODUCTGROUP PG\r\n")
            		.append("         WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID) AS PGCODE,\r\n")
            		.append("       (SELECT PGPC.CUSTOMDESCRITPION\r\n")
            		.append("          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n")
            		.append("         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n")
            		.append("           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMDESC,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", "PRODUCTGROUP")).append(" AS PGDESC\r\n")
            		.append("  FROM PRODUCT P, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W\r\n")
            		.append(" WHERE P.PRODUCT_ID = WI.PRODUCT_ID\r\n")
            		.append("   AND WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n")
            		.append("   AND WE.WEARER_ID = W.WEARER_ID\r\n")
            		.append("   AND WI.WEARERINVENTORY_ID = ?\r\n")
            		.append("").toString();

            stmt = conn.prepareStatement(sqlString);
            // Three language parameters come before the inventory ID because each
            // getCFsDescriptionSubSelect fragment adds one placeholder. The order is SDDESC,
            // FMDESC, PGDESC, then the WHERE clause; adding or moving a description subselect
            // changes these indexes.
            stmt.setLong(1, language.getID());
            stmt.setLong(2, language.getID());
            stmt.setLong(3, language.getID());
            stmt.setLong(4, wearerInventory.getID());

            rs = stmt.executeQuery();
            // At most one row is expected since WEARERINVENTORY_ID is bound; the object's fields
            // are only overwritten when the row exists.
            if (rs.next()) {
                // Reads follow the SELECT column order exactly by incrementing idx. Any column
                // added to the query must be read here at the same position, or every later value
                // shifts.
                int idx = 1;
                wearerInventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                Wearer wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setCustomer(new Customer(rs.getLong(idx++)));
                wearer.setDateInactive(rs.getDate(idx++));
                wearerInventory.getWearerEmployment().setWearer(wearer);
                wearerInventory.setCircInventory(rs.getInt(idx++));
                wearerInventory.setProduct(new Product(rs.getLong(idx++)));
                wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wearerInventory.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                wearerInventory.getProduct().setCode(rs.getString(idx++));
                wearerInventory.getProduct().setShortDescription(rs.getString(idx++));
                wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
                wearerInventory.getSizeDefinition().setDescription(rs.getString(idx++));
                wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
                wearerInventory.getFinishingMethod().setDescription(rs.getString(idx++));
                // The price factor is read as an int, so any fractional part stored in the column
                // would be lost here.
                wearerInventory.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
                // Columns come in pairs, the per-customer value first and the product group's own
                // value second. When the first is non-null the second is skipped with idx++ so the
                // cursor stays aligned; dropping that skip would shift every later read by one
                // column.
                String productGroupCode = rs.getString(idx++);
                if (productGroupCode == null){
                	productGroupCode = rs.getString(idx++);
                } else {
                	idx++;
                }
                wearerInventory.getProduct().getProductGroup().setCode(productGroupCode);
                // Same pairing for the description: PGPCCUSTOMDESC falls back to PGDESC. Both
                // columns of a pair are always consumed, so two code reads plus two description
                // reads use four of the remaining positions.
                String productGroupDesc = rs.getString(idx++);
                if (productGroupDesc == null){
                	productGroupDesc = rs.getString(idx++);
                } else {
                	idx++;
                }
                wearerInventory.getProduct().getProductGroup().setDescription(productGroupDesc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }

	
	@Override
	public void loadProdSizeFmIDs(Transaction trans, WearerInventory wearerInventory) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlString = "SELECT WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID\r\n" +
            		"  FROM WEARERINVENTORY WI\r\n" +
            		" WHERE WI.WEARERINVENTORY_ID = ?\r\n";

            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, wearerInventory.getID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                wearerInventory.setProduct(new Product(rs.getLong(idx++)));
                wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }

    
    // returns the workorder number of the replacement workorder if one exists for the workorder line
    // that replaces the given inventory line with the same product/size/finishing method combination.
    // returns -1 otherwise
    @Override
    public long getReplacementWorkOrderID(Transaction trans, long wearerInventoryID, boolean notCancelled) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // -------------------------------------------------------------------------------
            // determine the existence of a workorder and a workorderline for this inventory
            // -------------------------------------------------------------------------------
            String sqlStatement = "SELECT WO.WORKORDERNUMBER FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
                                  "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID" +
                                  " AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
                                  "AND WOL.OLDWEARERINVENTORY_ID = ?  and (wi.maxinventory != 0 or wi.circinventory != 0) " +
                                  (notCancelled? "AND WO.STATUS_ID <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, wearerInventoryID);
            if (notCancelled) {
                stmt.setLong(i++, getStatusWOCancelled());
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            // Only the first row is used; if several workorders match, which number is returned
            // depends on the database's row order.
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        // Reached only after an exception has been passed to the handler without being rethrown,
        // so the caller gets -1 just as when nothing is found.
        return -1;
    }

    // decreases the quantity still to be returned by qty, never going below 0
    @Override
    public void updateQtytoBeReturned(Transaction trans, long wearerInventoryID, boolean replacement, double qty) throws ServerArchipelException  {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuffer sqlStatementBuff = new StringBuffer("update wearerinventory  ");
            if (replacement) {
                // The case expression clamps at 0. For example, 3 still to return minus qty 5
                // gives 0 rather than -2, while 5 minus 3 gives 2.
                sqlStatementBuff.append("set qtytobereturnedreplacement = case when qtytobereturnedreplacement < ? then 0 else qtytobereturnedreplacement - ? end, ");
            } else {
                sqlStatementBuff.append("set qtytobereturneddecreasemax = case when qtytobereturneddecreasemax < ? then 0 else qtytobereturneddecreasemax - ? end, ");
            }
            // The user and timestamp columns are updated together with the quantity, so the row
            // records who changed it last.
            sqlStatementBuff.append("systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ");

            stmt = con.prepareStatement(sqlStatementBuff.toString());
            // The same qty is bound twice, once for the comparison and once for the subtraction.
            // Both placeholders must stay in front of the systemuser, timestamp and ID parameters.
            stmt.setDouble(1, qty);
            stmt.setDouble(2,qty);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, wearerInventoryID);
            // When the ID matches no row, no update happens and no error is raised.
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // A failure while closing the statement goes through the same handler, so it does not
            // replace an exception already handled in the catch block.
            try {
                DbUtils.close(stmt);
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
}
