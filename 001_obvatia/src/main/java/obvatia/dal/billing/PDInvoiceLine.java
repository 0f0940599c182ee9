package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDCustomerSpecialChargeTogDef;
import obvatia.dal.customer.IPDCustomerWeighingCategTogDef;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDRegistrationUnit;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine>  implements IPDInvoiceLine  {

    /**
     * The column list and the placeholders are both forty-seven long and must stay paired in
     * order. A column added here also needs a "?" added here, a matching entry in
     * STORE_PRODUCT_LINE and LOAD_PRODUCT_LINE, and a matching bind in the same position.
     */
    private final String CREATE_PRODUCT_LINE = "insert into INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
    + "   WEIGHINGCATEGORY_LINK_ID, PRODUCTSHORTDESCRIPTION, WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERLOCKER, WEARERBANK, WEARERADMINNR, WEARERNUMBER, "
    + "   SIZECODE, FINISHINGMETHODDESCRIPTION, FINISHINGMETHODCODE, SIZEDESCRIPTION, INVOICEQTYCOLUMN, INVENTORYQTY, DELIVEREDQTY, PRODUCTGROUPDESCRIPTION, "
    + "   PRODUCTGROUPCODE, ABUSEDQUANTITY, SOILQUANTITY, SOILCOUNTMETHOD, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP, DELAYEDEVENEXCHANGE, REPLACEMENTPRICE, "
    + "   RELATEDPRODUCT, DELIVERYSCHEMECODE, SOIL1, SOIL2, SOILAVERAGE, MINIMUMQUANTITY, MINIMUMPERCENTAGE, QTYOVERUNDERUSE, ADJUSTMENTDELIVEREDQTY, PRICEFACTOR, "
    + "   STARTDATE, ENDDATE, BASEPRICE, CORRECTIONTYPE_ID, CORRECTED_INVOICEHEADER_ID, NUMBEROFWEEKS, PRODUCTLISTPERCUSTOMER_ID, SWINGSUITBILLEDQTY) "
    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Forty-seven set placeholders are followed by the where key as the forty-eighth parameter.
     * INVOICELINE_ID is also rewritten with the key, so the same id must be bound both first and
     * last.
     */
    private final String STORE_PRODUCT_LINE = "update INVOICELINEPRODUCT set INVOICELINE_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, "
    + "   WEIGHINGCATEGORY_LINK_ID = ?, PRODUCTSHORTDESCRIPTION = ?, WEAREREMPLOYMENT_LINK_ID = ?, WEARERNAME = ?, WEARERLOCKER = ?, WEARERBANK = ?, WEARERADMINNR = ?, "
    + "   WEARERNUMBER = ?, SIZECODE = ?, FINISHINGMETHODDESCRIPTION = ?, FINISHINGMETHODCODE = ?, SIZEDESCRIPTION = ?, INVOICEQTYCOLUMN = ?, INVENTORYQTY = ?, DELIVEREDQTY = ?, "
    + "   PRODUCTGROUPDESCRIPTION = ?, PRODUCTGROUPCODE = ?, ABUSEDQUANTITY = ?, SOILQUANTITY = ?, SOILCOUNTMETHOD = ?, BILLINGMETHOD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
    + "   DELAYEDEVENEXCHANGE = ?, REPLACEMENTPRICE = ?, RELATEDPRODUCT = ?, DELIVERYSCHEMECODE = ?, SOIL1 = ?, SOIL2 = ?, SOILAVERAGE = ?, MINIMUMQUANTITY = ?, MINIMUMPERCENTAGE = ?, "
    + "   QTYOVERUNDERUSE = ? , ADJUSTMENTDELIVEREDQTY = ?, PRICEFACTOR = ?, STARTDATE = ?, ENDDATE = ?, BASEPRICE = ?, CORRECTIONTYPE_ID = ?, CORRECTED_INVOICEHEADER_ID = ?, "
    + "   NUMBEROFWEEKS = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SWINGSUITBILLEDQTY = ? "
    + " where INVOICELINE_ID = ? ";

    /**
     * Two placeholders must be bound in text order: first the " ? " passed into
     * getCFsDescriptionSubSelect, then INVOICELINE_ID in the where clause. Adding a column before
     * the sub-select does not shift them, but any new placeholder in the select list does.
     */
    private final String LOAD_PRODUCT_LINE = "select INVOICELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, WEIGHINGCATEGORY_LINK_ID, PRODUCTSHORTDESCRIPTION, "
    + "   WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERLOCKER, WEARERBANK, WEARERADMINNR, WEARERNUMBER, SIZECODE, FINISHINGMETHODDESCRIPTION, FINISHINGMETHODCODE, SIZEDESCRIPTION, "
    + "   INVOICEQTYCOLUMN, INVENTORYQTY, DELIVEREDQTY, PRODUCTGROUPDESCRIPTION, PRODUCTGROUPCODE, ABUSEDQUANTITY, SOILQUANTITY, SOILCOUNTMETHOD, BILLINGMETHOD, SYSTEMUSER_ID, TIMESTAMP, "
    + "   DELAYEDEVENEXCHANGE, REPLACEMENTPRICE, RELATEDPRODUCT, DELIVERYSCHEMECODE, SOIL1, SOIL2, SOILAVERAGE, MINIMUMQUANTITY, MINIMUMPERCENTAGE, QTYOVERUNDERUSE, ADJUSTMENTDELIVEREDQTY, "
    + "   PRICEFACTOR, STARTDATE, ENDDATE, BASEPRICE, CORRECTIONTYPE_ID, CORRECTED_INVOICEHEADER_ID, NUMBEROFWEEKS, PRODUCTLISTPERCUSTOMER_ID, SWINGSUITBILLEDQTY "
    + ",(select e.code from product e where product_link_id = e.product_id) as productcode, " + getCFsDescriptionSubSelect("PRODUCT_LINK_ID", "PRODUCT", " ? ") + " from INVOICELINEPRODUCT where INVOICELINE_ID = ? ";

    /**
     * Product, various and excess-amount rows are each keyed by INVOICELINE_ID alone, so one
     * delete clears every row of that kind for the line.
     */
    private final String REMOVE_PRODUCT_LINE = "delete from INVOICELINEPRODUCT where INVOICELINE_ID = ? ";


    /**
     * There are nine columns and nine placeholders. The order must match the binds and
     * LOAD_VAR_LINE.
     */
    private final String CREATE_VAR_LINE = "insert into INVOICELINEVARIOUS (INVOICELINE_ID, TRANSACTIONTYPE, TRANSACTIONDATE, PERCENTAGE, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP, MINIMUMAMOUNT, MAXIMUMAMOUNT) "
    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Nine set parameters are followed by the key as parameter ten, in the same column order as
     * CREATE_VAR_LINE.
     */
    private final String STORE_VAR_LINE = "update INVOICELINEVARIOUS set INVOICELINE_ID = ?, TRANSACTIONTYPE = ?, TRANSACTIONDATE = ?, "
    + "   PERCENTAGE = ?, OVERAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ? "
    + " where INVOICELINE_ID = ? ";

    private final String LOAD_VAR_LINE = "select INVOICELINE_ID, TRANSACTIONTYPE, TRANSACTIONDATE, PERCENTAGE, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP, MINIMUMAMOUNT, MAXIMUMAMOUNT  "
    + " from INVOICELINEVARIOUS where INVOICELINE_ID = ? ";

    private final String REMOVE_VAR_LINE = "delete from INVOICELINEVARIOUS where INVOICELINE_ID = ?";


    /**
     * getParams(9) supplies one placeholder per listed column, nine in all. The count must be
     * changed whenever a column is added or dropped.
     */
    private final String CREATE_EXCESS_AMOUNT_LINE = "insert into INVOICELINEEXCESSAMOUNT (INVOICELINE_ID, INVOICETO, INVOICECUSTOMER_LINK_ID, INSURANCEPOLICYNUMBER, CUSTOMERINVOICELINE_ID, INVOICEDTOCUSTOMER_YN, CAPPEDAMOUNT,\n"
    + "SYSTEMUSER_ID, TIMESTAMP) "
    + " values ( " + getParams(9) + " )";

    /**
     * Nine set parameters are followed by the key as parameter ten, in the same column order as
     * CREATE_EXCESS_AMOUNT_LINE.
     */
    private final String STORE_EXCESS_AMOUNT_LINE = "update INVOICELINEEXCESSAMOUNT set INVOICELINE_ID = ?, INVOICETO = ?, INVOICECUSTOMER_LINK_ID = ?, INSURANCEPOLICYNUMBER = ?, "
    + "    CUSTOMERINVOICELINE_ID = ?, INVOICEDTOCUSTOMER_YN = ?, CAPPEDAMOUNT = ?,\n"
    + "    SYSTEMUSER_ID = ?, TIMESTAMP = ?"
    + "where INVOICELINE_ID = ?";

    private final String LOAD_EXCESS_AMOUNT_LINE = "select INVOICELINE_ID, INVOICETO, INVOICECUSTOMER_LINK_ID, INSURANCEPOLICYNUMBER, CUSTOMERINVOICELINE_ID, INVOICEDTOCUSTOMER_YN, CAPPEDAMOUNT,\n"
    + "       SYSTEMUSER_ID, TIMESTAMP from INVOICELINEEXCESSAMOUNT where invoiceline_id = ? ";

    private final String REMOVE_EXCESS_AMOUNT_LINE = "delete from INVOICELINEEXCESSAMOUNT where invoiceline_id = ?";

    /**
     * There are four placeholders: line id, charge code, user and timestamp, in that order.
     */
    private final String ADD_SPEC_CHARGE = "insert into SPECIALCHARGEPERINVLINE (INVOICELINE_ID, SPECIALCHARGECODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";

    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDReasonCode pdReasonCode;
    private IPDWeighingCategory pdWeighingCategory;
    private IPDProduct pdProduct;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDTaxGroup pdTaxGroup;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerEmploymentLink pdWearerEmploymentLink;
    private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
    private IPDCustomerProductTogDef pdCustomerProductTogDef;
    private IPDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef;
    private IPDCustomerWeighingCategTogDef pdCustomerWeighingCategTogDef;
    private IPDInvoiceLineDetail pdInvoiceLineDetail;
    private IPDRegistrationUnit pdRegistrationUnit;
    private IPDCustomer pdCustomer;
    private IPDTurnoverGroup pdTurnoverGroup;
    private IPDInvoiceLineActivity pdInvoiceLineActivity;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    /**
     * This helper reads descriptions from INVOICELINETYPE_DESC, so it is bound to the line type
     * and not to the invoice line itself.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("INVOICELINETYPE_DESC");
    private static final String SP = " ";

    public PDInvoiceLine() {
        super();


        // This assigns the inherited CREATE statement. There are thirty-eight columns and
        // thirty-eight placeholders, and their order fixes the bind order for every insert of an
        // invoice line.
        CREATE = "insert into INVOICELINE (invoiceline_id, invoiceheader_id, linenumber, invoicelinetype_id, code, description \t, adjustedamount, " +
        "adjustedprice, adjustmentbilledqty, extend, amount, discountpercentage \t, price, billedqty, adjustmentreason_id, adjustmentpermited, " +
        "taxgroupcode, taxtype \t, subjecttominimum, turnovergroup_id, systemuser_id, timestamp, remark, generated, INVOICELINESUBTYPE " +
        " , LOSSWEEKSTOGO, Credit, processingbusinessunit_id, creditinvoiceline_id, inventorycategory_id, inventorycategorycode, budgetcode, originalamount " +
        ", contractpurchaseorder_id, contractpurchaseorderline_id, repairnumberofminutes, repairpriceperminute, contractcoefficient) " +
        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";



        // Thirty-eight set parameters are followed by invoiceline_id as the thirty-ninth parameter
        // in the where clause. The set list keeps the same order as CREATE.
        STORE = "update INVOICELINE set invoiceline_id = ?, invoiceheader_id = ?, linenumber = ?, invoicelinetype_id = ?, code = ?,  " +
        "\tdescription = ?, adjustedamount = ?, adjustedprice = ?, adjustmentbilledqty = ?, extend = ?, amount = ?,  " +
        "\tdiscountpercentage = ?, price = ?, billedqty = ?, adjustmentreason_id = ?, adjustmentpermited = ?, taxgroupcode = ?,  " +
        "\ttaxtype = ?, subjecttominimum = ?, turnovergroup_id = ?, systemuser_id = ?, timestamp = ?, remark = ?,  " +
        "\tgenerated = ?, INVOICELINESUBTYPE = ?, LOSSWEEKSTOGO = ?, Credit = ?, processingbusinessunit_id = ?, creditinvoiceline_id = ?, " +
        " inventorycategory_id = ?, inventorycategorycode = ?, budgetcode = ?, originalamount = ?, " +
        " contractpurchaseorder_id = ?, contractpurchaseorderline_id = ? " +
        ", repairnumberofminutes = ?, repairpriceperminute = ?, contractcoefficient = ? " +
        " where invoiceline_id = ?";

        REMOVE = "delete from INVOICELINE where invoiceline_id = ?";



        // The select list follows the CREATE column order, so result columns can be read by the
        // same positions that are used when binding.
        LOAD = "select invoiceline_id, invoiceheader_id, linenumber, invoicelinetype_id, code, description " +
        "\t, adjustedamount, adjustedprice, adjustmentbilledqty, extend, amount, discountpercentage " +
        "\t, price, billedqty, adjustmentreason_id, adjustmentpermited, taxgroupcode, taxtype " +
        "\t, subjecttominimum, turnovergroup_id, systemuser_id, timestamp, remark, generated, INVOICELINESUBTYPE" +
        ", LOSSWEEKSTOGO, Credit " +
        " , processingbusinessunit_id, creditinvoiceline_id, inventorycategory_id, inventorycategorycode, budgetcode, originalamount " +
        ", contractpurchaseorder_id, contractpurchaseorderline_id " +
        ", repairnumberofminutes, repairpriceperminute, contractcoefficient " +
        " from INVOICELINE where invoiceline_id = ? ";
    }

    /**
     * This returns the id looked up for status group "IN" with code "3" in the session locale. If
     * the lookup throws, the exception is only logged and 0 is returned, so callers can receive 0
     * instead of an exception.
     */
    private long getCancelledInvoiceStatusID() {

        long invoiceStatusID_Cancelled = 0;

        try {
            invoiceStatusID_Cancelled = AppServer.getInstance().getStatusID("IN","3", this.getSession().getLocale());
        } catch (Exception ex) {
             ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return invoiceStatusID_Cancelled;
    }

    /**
     * Each shorter getCollection overload fills in the next flag and delegates until the
     * eight-argument form is reached. Adjustments, special charges, foapal codes, details and the
     * final flag all default to false.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return this.getCollection(trans, sc, false);
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadAdjustments) throws ServerArchipelException {
        return this.getCollection(trans, sc, loadAdjustments, false);
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine) throws ServerArchipelException {
        return this.getCollection(trans, sc, loadAdjustments, loadSpecialChargeInvLine, false);
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode) throws ServerArchipelException {
        return this.getCollection(trans, sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, false);
    }


    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode, boolean loadInvoiceLineDetails) throws ServerArchipelException {
        // Invoice line activities default to true here, unlike every other flag. Callers using any
        // shorter overload therefore load activities.
        return this.getCollection(trans, sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, loadInvoiceLineDetails, true);
    }

    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode, boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities) throws ServerArchipelException {

        // The trailing false is the eighth flag passed to the full overload.
        return this.getCollection(trans, sc, loadAdjustments, loadSpecialChargeInvLine, loadFoapalCode, loadInvoiceLineDetails, loadInvoiceLineActivities, false);
    }

}
