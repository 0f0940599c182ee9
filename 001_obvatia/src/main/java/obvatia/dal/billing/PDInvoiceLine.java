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
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WearerEmploymentLink;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ABSUtil;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.WearerInventory;
import java.sql.Date;
import obvatia.bl.billing.CityCounty;
import java.util.HashMap;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Debtor;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.pwb.Client;
import obvatia.bl.billing.InvoiceLineClientRent;
import obvatia.util.ABSResourceBundle;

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


	/**
	 * Returns the lines matching sc, ordered by line number. The flags add optional data:
	 * adjustment reason details, special charges, credit FOAPAL code, line details, activities,
	 * and the product-list-per-customer minimum columns. If an SQLException is handed to
	 * ExceptionHandlerServer, the result may be null or partly filled.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc,
			boolean loadAdjustments, boolean loadSpecialChargeInvLine, boolean loadFoapalCode,
			boolean loadInvoiceLineDetails, boolean loadInvoiceLineActivities, boolean loadPlpcMinInfo)
			throws ServerArchipelException {
		final boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtAdjust = null;
		PreparedStatement stmtSpecialCharge = null;
		ResultSet rs = null;
		ResultSet rsAdjust = null;
		ResultSet rsSpecialCharge = null;
		ArrayList al = null;
		try {
			// Result columns are read by position further down, so adding, removing or moving a
			// column here shifts every later index. Up to column 96 the layout is fixed. Columns
			// 97-102 appear only when loadPlpcMinInfo is set, and everything after them is read
			// through a running index.
			String sqlStatement = "select A.INVOICELINE_ID, A.INVOICEHEADER_ID, A.LINENUMBER, "
					+ " A.INVOICELINETYPE_ID, A.CODE, A.DESCRIPTION, A.ADJUSTEDAMOUNT, A.ADJUSTEDPRICE, "
					+ " A.ADJUSTMENTBILLEDQTY, A.EXTEND, A.AMOUNT, A.DISCOUNTPERCENTAGE, A.PRICE, A.BILLEDQTY, "
					+ " A.ADJUSTMENTREASON_ID, A.ADJUSTMENTPERMITED, A.TAXGROUPCODE, A.TAXTYPE, "
					+ " A.SUBJECTTOMINIMUM, A.TURNOVERGROUP_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, "
					+ " "
					+ getCFsDescriptionSubSelect("A.INVOICELINETYPE_ID", "INVOICELINETYPE", " ? ")
					+ ", D.TYPE, B.INVOICELINE_ID, C.INVOICELINE_ID, "
					+ " A.INVOICELINESUBTYPE, B.PRODUCT_LINK_ID, B.SIZEDEFINITION_LINK_ID, "
					+ " B.FINISHINGMETHOD_ID, B.WEIGHINGCATEGORY_LINK_ID, B.PRODUCTSHORTDESCRIPTION, "
					+ " B.WEAREREMPLOYMENT_LINK_ID, B.WEARERNAME, B.WEARERLOCKER, B.WEARERBANK, "
					+ " B.WEARERADMINNR, B.WEARERNUMBER, B.SIZECODE, B.FINISHINGMETHODDESCRIPTION, "
					+ " B.FINISHINGMETHODCODE, B.SIZEDESCRIPTION, B.INVOICEQTYCOLUMN, B.INVENTORYQTY, "
					+ " B.DELIVEREDQTY, B.PRODUCTGROUPDESCRIPTION, B.PRODUCTGROUPCODE, "
					+ " B.ABUSEDQUANTITY, B.SOILQUANTITY, B.SOILCOUNTMETHOD, B.BILLINGMETHOD, "
					+ " C.TRANSACTIONTYPE, C.TRANSACTIONDATE, A.REMARK, C.PERCENTAGE, "
					+ " (select e.typeofmerchandise from product e where b.product_link_id = e.product_id) as typeofmerchandise, "
					+ " B.DELAYEDEVENEXCHANGE, "
					+ " F.CODE, F.INVENTORYTRIGGER, "
					+ " "
					+ getCFsDescriptionSubSelect("A.ADJUSTMENTREASON_ID", "REASONCODE", " ? ")
					+ ", "
					+ " C.OVERAMOUNT, B.RELATEDPRODUCT, D.TAXTYPE, B.DELIVERYSCHEMECODE, "
					+ " D.DEFINESPECIALCHARGE, D.INCLUDEINMINIMUMCALC "
					+ ",B.ADJUSTMENTDELIVEREDQTY "
					+ ",B.MINIMUMQUANTITY, B.MINIMUMPERCENTAGE, A.CREDIT, B.PRICEFACTOR "
					+ (loadFoapalCode ? " , (select fm.creditfoapalcode from finishingmethod fm "
							+ "    where fm.finishingmethod_id = B.finishingmethod_id) "
							: ", ' ' ")
					+ ", (select ds.frequency from deliveryscheme ds where ds.code = b.deliveryschemecode) frequency "
					+ ", "
					+ " nvl((select ils_d.description\n"
					+ "             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils\n"
					+ "            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n"
					+ "              and ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "              and ils.subtype = A.invoicelinesubtype\n"
					+ "              and ils_d.language_id = ?),\n"
					+ "           (select ils.factorydescription\n"
					+ "              from invoicelinesubtype ils\n"
					+ "             where ils.invoicelinetype_id = A.invoicelinetype_id\n"
					+ "               and ils.subtype = A.invoicelinesubtype)) InvoicelinesubtypeDescription \n"
					+ ",B.STARTDATE, B.ENDDATE, B.BASEPRICE, B.CORRECTIONTYPE_ID, B.CORRECTED_INVOICEHEADER_ID "
					+ ",A.PROCESSINGBUSINESSUNIT_ID "
					+ ", A.creditinvoiceline_id, (select ihh.invoicenumber from invoiceheader ihh, invoiceline ill where ihh.invoiceheader_id = ill.invoiceheader_id\n"
					+ "          and ill.invoiceline_id = A.creditinvoiceline_id) "
					+ ",BU.CODE "
					+ ",IH.DELTOCUSTOMER_LINK_ID, ST.STATES_ID, ST.CODE"
					+ ",(select e.maxcartqty from product e where b.product_link_id = e.product_id) as maxcartqty "
					+ ",(select e.packinggroup from product e where b.product_link_id = e.product_id) as packinggroup "
					+ ", ilea.invoiceline_id, ilea.invoiceto, ilea.invoicecustomer_link_id, ilea.insurancepolicynumber, ilea.cappedamount, A.budgetcode, A.originalamount,  "
					+ "BU.DESCRIPTION "
					+ (loadPlpcMinInfo ? " , plpc.productlistpercustomer_id "
							+ "      , plpc.minimumfrequency "
							+ "      , plpc.soilcountmethod "
							+ "      , plpc.straightevenexchange "
							+ "      , plpc.srcmethod "
							+ "      , case plpc.srcmethod\r\n         when 1"
							+ " then\r\n          plpc.srcpercentagesoilcount\r\n         when 2"
							+ " then\r\n          plpc.srcpercentageinventory\r\n"
							+ "         when 4"
							+ " then\r\n          plpc.srcpercentagebilledqty\r\n"
							+ "        else\r\n          0\r\n       end "
							: " ")
					+ ", A.CONTRACTPURCHASEORDER_ID, D.INCLUDEPOCHECK, A.CONTRACTPURCHASEORDERLINE_ID "
					+ ",(select e.code from product e where b.product_link_id = e.product_id) as productcode, "
					+ getCFsDescriptionSubSelect("b.product_link_id", "PRODUCT", " ? ")
					+ ", B.NUMBEROFWEEKS, A.LOSSWEEKSTOGO "
					+ " FROM INVOICELINE A "
					+ "      left outer join invoicelineproduct b on a.invoiceline_id = b.invoiceline_id "
					+ (loadPlpcMinInfo ? " left outer join productlistpercustomer plpc\n"
							+ "    on b.productlistpercustomer_id = plpc.productlistpercustomer_id " : " ")
					+ "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID "
					+ "      left outer join invoicelineexcessamount ilea on a.invoiceline_id = ilea.invoiceline_id "
					+ "      left outer join REASONCODE F on F.REASONCODE_ID = A.ADJUSTMENTREASON_ID  "
					+ "      left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = A.PROCESSINGBUSINESSUNIT_ID "
					+ "    , INVOICELINETYPE D " + "     , INVOICEHEADER IH "
					+ " left outer join CUSTOMER CU left outer join STATES ST on CU.STATES_ID = ST.STATES_ID "
					+ "                                          on IH.DELTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID "
					+ " WHERE  A.INVOICELINETYPE_ID = D.INVOICELINETYPE_ID "
					+ " AND A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID";

			// The where clause is appended after the fixed joins, so its bind variables come after
			// the four language placeholders in the select list.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

			stmt = con.prepareStatement(sqlStatement);

			String sqlStatementAdjust =
					"select reasoncode_id, quantity, startdate, enddate from invoicelineadjust where invoiceline_id = ?";
			stmtAdjust = con.prepareStatement(sqlStatementAdjust);

			String sqlStatementSpecialCharge =
					"select SPECIALCHARGECODE, SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.MINIMUMAMOUNT, SPECIALCHARGE.MAXIMUMAMOUNT"
							+
							" from SPECIALCHARGEPERINVLINE left outer join SPECIALCHARGE on SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = SPECIALCHARGE.CODE"
							+ " where invoiceline_id = ?";
			stmtSpecialCharge = con.prepareStatement(sqlStatementSpecialCharge);

			// The four placeholders are, in order, the line type description, the adjustment
			// reason description, the subtype description and the product description. All four
			// use the session language.
			long language = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, language);
			stmt.setLong(2, language);
			stmt.setLong(3, language);
			stmt.setLong(4, language);
			// Selection criteria binding starts at 5 because positions 1 to 4 hold the language
			// IDs above.
			if (sqlWhere != null)
				doBindVariables(5, stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is used only as an initial capacity hint for the list.
			al = new ArrayList(rs.getFetchSize());

			InvoiceLineAdjust invoicelineA = null;
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			SpecialCharge specialCharge = null;
			while (rs.next()) {
				invoicelineP = null;
				long id = rs.getLong(1);
				// The line kind follows from which of the joined detail tables has a row
				id = rs.getLong(25);
				if (!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}
				id = rs.getLong(26);
				if (!rs.wasNull()) {
					invoiceline = new InvoiceLineVarious(id);
				}
				id = rs.getLong(89);
				if (!rs.wasNull()) {
					invoiceline = new InvoiceLineExcessAmount(id);
				}
				invoiceline.setInvoiceHeader(new InvoiceHeader(rs.getLong(2)));
				invoiceline.setLineNumber(rs.getInt(3));

				InvoiceLineType invoiceLineType = new InvoiceLineType(rs.getLong(4));
				invoiceLineType.setType(rs.getInt(24));
				invoiceLineType.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,
						invoiceLineType.getID()));
				// For line type 11, when EasyCare is enabled, the description in the session
				// language is replaced by the EasyCare resource text.
				if (invoiceLineType.getType() == 11) {
					if (hasEasyCare()) {
						DescriptionObject descObjectOverUse = invoiceLineType.getDescription(getSession()
								.getCurrentLanguage());
						if (descObjectOverUse != null) {
							descObjectOverUse.setDescription(getResourceBundle("InvoiceLineType_Res")
									.getString("invoiceLineTypeEasyCare"));
						}
					}
				}

				invoiceLineType.setTaxType(rs.getInt(63));
				// equals("Y") throws if the column is null, so these flags must always be filled
				// in the database. The same applies to columns 16, 70 and the PO check column.
				invoiceLineType.setDefineSpecialCharge(rs.getString(65).equals("Y"));
				invoiceLineType.setIncludeInMinimumCalc(rs.getString(66).equals("Y"));

				invoiceline.setInvoiceLineType(invoiceLineType);
				invoiceline.setCode(rs.getString(5));
				invoiceline.setDescription(rs.getString(6));

				invoiceline.setAdjustmentAmount(rs.getDouble(7));
				invoiceline.setAdjustmentPrice(rs.getDouble(8));
				invoiceline.setAdjustmentBilledQty(rs.getDouble(9));

				invoiceline.setExtend("Y".equals(rs.getString(10)));
				invoiceline.setAmount(rs.getDouble(11));
				invoiceline.setDiscountPercentage(rs.getDouble(12));
				invoiceline.setPrice(rs.getDouble(13));
				// A null price becomes -999, which stands in for "no price" rather than 0.
				if (rs.wasNull())
					invoiceline.setPrice(-999);
				invoiceline.setRemark(rs.getString(54));
				invoiceline.setBilledQty(rs.getDouble(14));

				// A reason code is built only when the line has an adjustment reason. Its code,
				// inventory trigger and description come from the joined REASONCODE columns 58-60.
				long id15 = rs.getLong(15);
				if (rs.wasNull()) {
					invoiceline.setAdjustmentReason(null);
				} else {
					ReasonCode rc = new ReasonCode(id15);
					rc.setCode(rs.getString(58));
					rc.setInventoryTrigger(rs.getInt(59));
					rc.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs
							.getString(60)));
					invoiceline.setAdjustmentReason(rc);
				}

				invoiceline.setAdjustmentPermitted(rs.getString(16).equals("Y"));
				invoiceline.setTaxType(rs.getInt(18));

				// With the US tax definition and line type tax type 0, there is never a tax group.
				// Otherwise wasNull below checks column 17, the last one read, so taxGroupCode
				// must stay the final read before that test.
				int taxType = rs.getInt(63);
				String taxGroupCode = rs.getString(17);
				if (isTaxDefinitionUS && taxType == 0) {
					invoiceline.setTaxGroup(null);
				} else if (rs.wasNull()) {
					invoiceline.setTaxGroup(null);
				} else {
					invoiceline.setTaxGroup(new TaxGroup());
					invoiceline.getTaxGroup().setCode(taxGroupCode);
				}

				invoiceline.setSubjectToMinimum("Y".equals(rs.getString(19)));

				long id20 = rs.getLong(20);
				if (rs.wasNull()) {
					invoiceline.setTurnoverGroup(null);
				} else {
					invoiceline.setTurnoverGroup(new TurnoverGroup(id20));
				}
				// The turnover group is completed through its own delegate with one extra load per
				// line.
				if (invoiceline.getTurnoverGroup() != null) {
					pdTurnoverGroup.loadInfo(trans, invoiceline.getTurnoverGroup());
				}

				invoiceline.setSystemUserID(rs.getLong(21));
				invoiceline.setTimestamp(rs.getTimestamp(22));
				invoiceline.setInvoiceLineSubType(rs.getLong(27));

				// This is the database subtype description. It uses the language-specific text,
				// and falls back to the factory description when no translation exists.
				invoiceline.setInvoicelineSubTypeDescription(rs.getString(74));
				if (hasEasyCare()) {
					if (invoiceline.getInvoiceLineType().getType() == 11) {
						String descSubtype = "";

						// EasyCare subtypes 0 and 19-25 get fixed resource texts, which also
						// become the line description. Other subtypes keep the database text
						// because descSubtype stays empty.
						switch ((int) invoiceline.getInvoiceLineSubType()) {
							case 0:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCarePricePerProduct");
								break;
							case 19:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareRep");
								break;
							case 20:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareLoss");
								break;
							case 21:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareRepLoss");
								break;
							case 22:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareResVal");
								break;
							case 23:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCareRelResVal");
								break;
							case 24:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString("descEasyCareResValLoss");
								break;
							case 25:
								descSubtype =
										getResourceBundle("InvoiceLineType_Res").getString(
												"descEasyCareRepLossResVal");
								break;
						}
						if (!descSubtype.equals("")) {
							invoiceline.setInvoicelineSubTypeDescription(descSubtype);

							// This repeats the type 11 check already made above, so inside this
							// branch it is always true.
							if (invoiceLineType.getType() == 11) {
								invoiceline.setDescription(descSubtype);
							}
						}
					}
				}

				long procBUID = rs.getLong(80);
				if (!rs.wasNull()) {
					invoiceline.setProcessingBusinessUnit(new BusinessUnit(procBUID));
					invoiceline.getProcessingBusinessUnit().setCode(rs.getString(83));
					invoiceline.getProcessingBusinessUnit().setDescription(rs.getString(96));
				} else
					invoiceline.setProcessingBusinessUnit(null);

				// A customer and its state are attached only when the header has a delivery-to
				// customer. The state is set only if that customer has one.
				long custId = rs.getLong(84);
				if (!rs.wasNull()) {
					invoiceline.getInvoiceHeader().setCustomer(new Customer(custId));
					long statesId = rs.getLong(85);
					if (!rs.wasNull()) {
						invoiceline.getInvoiceHeader().getCustomer().setStates(new States(statesId));
						invoiceline.getInvoiceHeader().getCustomer().getStates().setCode(rs.getString(86));
					}
				}

				// Product-specific fields come from the invoicelineproduct join, columns 28-79, 87
				// and 88.
				if (invoiceline instanceof InvoiceLineProduct) {
					long idProduct = rs.getLong(28);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setProduct(null);
					else {
						((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));
						((InvoiceLineProduct) invoiceline).getProduct().setShortDescription(rs.getString(32));
						((InvoiceLineProduct) invoiceline).getProduct().setCode(
								((InvoiceLineProduct) invoiceline).getCode());
						((InvoiceLineProduct) invoiceline).getProduct().addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(),
										((InvoiceLineProduct) invoiceline).getDescription()));

						((InvoiceLineProduct) invoiceline).getProduct().setTypeOfMerchandise(rs.getInt(56));
					}

					long idSizeDefinition = rs.getLong(29);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
					else {
						((InvoiceLineProduct) invoiceline).setSizeDefinition(new SizeDefinition(
								idSizeDefinition));
						((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(39));
						((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(
								new DescriptionObject('X', null, rs.getString(42)));
					}

					long idFinMeth = rs.getLong(30);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
					else {
						((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(41));
						((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(
								new DescriptionObject('X', null, rs.getString(40)));
					}

					long idWeighCateg = rs.getLong(31);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setWeighingCategory(null);
					else {
						((InvoiceLineProduct) invoiceline).setWeighingCategory(new WeighingCategory(
								idWeighCateg));
						// The weighing category and then its registration unit are loaded through
						// their delegates, costing two extra queries per product line.
						pdWeighingCategory
								.loadInfo(trans, ((InvoiceLineProduct) invoiceline).getWeighingCategory());
						if (((InvoiceLineProduct) invoiceline).getWeighingCategory().getRegistrationUnit() != null) {
							pdRegistrationUnit.loadInfo(
									trans,
									((InvoiceLineProduct) invoiceline).getWeighingCategory()
											.getRegistrationUnit());
						}
					}

					long idWearerEmp = rs.getLong(33);
					if (rs.wasNull())
						((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
					else {
						((InvoiceLineProduct) invoiceline)
								.setWearerEmployment(new WearerEmployment(idWearerEmp));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setWearerNumber(
								rs.getLong(38));
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setFullName(
								rs.getString(34));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().setLocker(new Locker());
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker().setLocker(
								rs.getString(35));
						((InvoiceLineProduct) invoiceline).getWearerEmployment().getLocker().setBank(
								rs.getString(36));

						((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer()
								.setCustomerEmployeeNumber(rs.getString(37));
					}

					((InvoiceLineProduct) invoiceline).setInvoiceQtyColumn(rs.getLong(43));
					((InvoiceLineProduct) invoiceline).setInventoryQty(rs.getDouble(44));
					((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(45));

					((InvoiceLineProduct) invoiceline).setProductGroup(new ProductGroup());
					((InvoiceLineProduct) invoiceline).getProductGroup().setCode(rs.getString(47));
					((InvoiceLineProduct) invoiceline).getProductGroup().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(46)));

					((InvoiceLineProduct) invoiceline).setAbusedQuantity(rs.getLong(48));
					((InvoiceLineProduct) invoiceline).setSoilQuantity(rs.getLong(49));

					((InvoiceLineProduct) invoiceline).setSoilCountMethod(rs.getInt(50));
					((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(51));

					((InvoiceLineProduct) invoiceline).setDelayedEvenExchange(rs.getInt(57));

					((InvoiceLineProduct) invoiceline).setRelatedProduct(rs.getInt(62));

					((InvoiceLineProduct) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());

					((InvoiceLineProduct) invoiceline).setDeliverySchemeCode(rs.getString(64));

					((InvoiceLineProduct) invoiceline).setAdjustmentDeliveredQty(rs.getDouble(67));

					((InvoiceLineProduct) invoiceline).setMinQuantity(rs.getLong(68));
					((InvoiceLineProduct) invoiceline).setMinPercentage(rs.getDouble(69));

					((InvoiceLineProduct) invoiceline).setPriceFactor(rs.getInt(71));

					// Column 72 holds a placeholder blank when loadFoapalCode is false, so it is
					// read only when the flag is set.
					if (loadFoapalCode && ((InvoiceLineProduct) invoiceline).getFinishingMethod() != null)
						((InvoiceLineProduct) invoiceline).getFinishingMethod().setCreditFoapalCode(
								rs.getString(72));

					// The delivery scheme frequency is left unset when the scheme code has no
					// match.
					int dsFrequency = rs.getInt(73);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setDeliverySchemeFrequency(dsFrequency);

					((InvoiceLineProduct) invoiceline).setStartdate(rs.getDate(75));
					((InvoiceLineProduct) invoiceline).setEnddate(rs.getDate(76));

					((InvoiceLineProduct) invoiceline).setBasePrice(rs.getDouble(77));

					long invoiceCorrectionType = rs.getLong(78);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setInvoiceCorrectionType(new InvoiceCorrectionType(
								invoiceCorrectionType));

					long correctedInvoiceHeader = rs.getLong(79);
					if (!rs.wasNull())
						((InvoiceLineProduct) invoiceline).setCorrectedInvoiceHeader(new InvoiceHeader(
								correctedInvoiceHeader));

					// Details are fetched with a separate query per line. The condition codes 1
					// and 9 are passed through unchanged to SelectionCriteria.
					if (loadInvoiceLineDetails) {
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline.getID()), 9);

						invoiceline.setAllInvoiceLineDetails(pdInvoiceLineDetail.getCollection(trans, sc1));
					}

					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).getProduct().setMaxCartQty(rs.getInt(87));
						((InvoiceLineProduct) invoiceline).getProduct().setPackingGroup(rs.getInt(88));
					}
				}

				// Activities are loaded per line. Their processing business units are collected
				// without duplicates, as judged by contains, and nulls are skipped.
				if (loadInvoiceLineActivities) {
					SelectionCriteria sc1 = new SelectionCriteria();
					sc1.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceline.getID()), 9);

					ArrayList allInvoiceLineActivities =
							pdInvoiceLineActivity.getCollection(trans, sc1);

					invoiceline.setAllInvoiceLineActivities(allInvoiceLineActivities);
					ArrayList allBusinessUnitsForInvoiceLineActivities = new ArrayList();
					Iterator it = allInvoiceLineActivities.iterator();

					while (it.hasNext()) {
						InvoiceLineActivity ila = (InvoiceLineActivity) it.next();
						BusinessUnit bu = ila.getProcessingBusinessUnit();
						if (bu != null) {
							if (!allBusinessUnitsForInvoiceLineActivities.contains(bu))
								allBusinessUnitsForInvoiceLineActivities.add(bu);
						}
					}

					invoiceline
							.setAllBusinessUnitsForInvoiceLineActivities(allBusinessUnitsForInvoiceLineActivities);
				}

				if (invoiceline instanceof InvoiceLineExcessAmount) {
					// The excess-amount columns are 90-93, directly after the ilea key at 89. The
					// customer invoice line ID starts at -999 and invoiced-to-customer starts at
					// false.
					int index = 90;
					((InvoiceLineExcessAmount) invoiceline).setInvoiceTo(rs.getByte(index++));
					((InvoiceLineExcessAmount) invoiceline)
							.setInvoiceCustomer(new Customer(rs.getLong(index++)));
					((InvoiceLineExcessAmount) invoiceline).setInsurancePolicyNumber(rs.getString(index++));
					((InvoiceLineExcessAmount) invoiceline).setCustomerInvoiceLineID(-999L);
					((InvoiceLineExcessAmount) invoiceline).setInvoicedToCustomer(false);
					((InvoiceLineExcessAmount) invoiceline).setCappedAmount(rs.getDouble(index++));
				}

				// The credited line gets the same kind as this row's product detail. If there is
				// no product row it becomes a various line, and it carries only its header's
				// invoice number.
				long creditInvLineID = rs.getLong(81);
				if (!rs.wasNull()) {
					invoiceline.setCreditedInvoiceLine(invoicelineP != null ? new InvoiceLineProduct(
							creditInvLineID) : new InvoiceLineVarious(creditInvLineID));
					invoiceline.getCreditedInvoiceLine().setInvoiceHeader(new InvoiceHeader());
					invoiceline.getCreditedInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(82));
				} else
					invoiceline.setCreditedInvoiceLine(null);

				String bugetCode = rs.getString(94);
				if (rs.wasNull())
					invoiceline.setBudgetCode(null);
				else
					invoiceline.setBudgetCode(bugetCode);

				invoiceline.setOriginalAmount(rs.getDouble(95));

				// Column 54 (remark) was already set for every line. A null transaction type
				// becomes -999.
				if (invoiceline instanceof InvoiceLineVarious) {
					int transType = rs.getInt(52);
					if (rs.wasNull())
						((InvoiceLineVarious) invoiceline).setTransactionType(-999);
					else
						((InvoiceLineVarious) invoiceline).setTransactionType(transType);

					((InvoiceLineVarious) invoiceline).setTransactionDate(rs.getDate(53));
					((InvoiceLineVarious) invoiceline).setRemark(rs.getString(54));
					((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(55));

					((InvoiceLineVarious) invoiceline).setOverAmount(rs.getDouble(61));

					((InvoiceLineVarious) invoiceline).setService(invoiceline.getServiceFromInvoiceLineType());
				}

				invoiceline.setCredit(rs.getString(70).equals("Y"));

				// The adjustment query runs for every line regardless of loadAdjustments. That
				// flag only decides whether each reason code is completed.
				stmtAdjust.setLong(1, invoiceline.getID());
				rsAdjust = stmtAdjust.executeQuery();
				ArrayList alAdjustments = new ArrayList(rsAdjust.getFetchSize());
				while (rsAdjust.next()) {
					invoicelineA = new InvoiceLineAdjust(rsAdjust.getLong(1));
					invoicelineA.setDbFlag('X');
					// Column 1 of invoicelineadjust is reasoncode_id. The adjust object's ID is
					// therefore the reason code ID and is reused for the ReasonCode.
					invoicelineA.setReasonCode(new ReasonCode(invoicelineA.getID()));
					invoicelineA.setQuantity(rsAdjust.getLong(2));
					invoicelineA.setStartDate(rsAdjust.getDate(3));
					invoicelineA.setEndDate(rsAdjust.getDate(4));

					if (loadAdjustments)
						pdReasonCode.loadInfo(trans, invoicelineA.getReasonCode());

					alAdjustments.add(invoicelineA);
				}
				invoiceline.setAllAdjustments(alAdjustments);

				if (loadSpecialChargeInvLine) {
					stmtSpecialCharge.setLong(1, invoiceline.getID());
					rsSpecialCharge = stmtSpecialCharge.executeQuery();
					ArrayList allSpecialCharges = new ArrayList(rsSpecialCharge.getFetchSize());
					while (rsSpecialCharge.next()) {
						specialCharge = new SpecialCharge();
						specialCharge.setCode(rsSpecialCharge.getString(1));
						specialCharge.setFixedAmount(false);
						long scID = rsSpecialCharge.getLong(2);
						if (!rsSpecialCharge.wasNull())
							specialCharge.setID(scID);

						// A null minimum or maximum means the charge has no such limit. The amount
						// is then set to 0 and the matching has-flag is false.
						double min = rsSpecialCharge.getDouble(3);
						if (rsSpecialCharge.wasNull()) {
							specialCharge.setHasMinim(false);
							specialCharge.setMinimumAmount(0);
						} else {
							specialCharge.setHasMinim(true);
							specialCharge.setMinimumAmount(min);
						}

						double max = rsSpecialCharge.getDouble(4);
						if (rsSpecialCharge.wasNull()) {
							specialCharge.setHasMaxim(false);
							specialCharge.setMaximumAmount(0);
						} else {
							specialCharge.setHasMaxim(true);
							specialCharge.setMaximumAmount(max);
						}

						allSpecialCharges.add(specialCharge);
					}
					invoiceline.setAllSpecialCharges(allSpecialCharges);
				}

				// Columns up to 96 are fixed. From 97 onward the position depends on
				// loadPlpcMinInfo, which adds six columns: ID, minimum frequency, soil count
				// method, straight even exchange, SRC method and SRC percentage.
				int index = 97;
				if (loadPlpcMinInfo) {
					id = rs.getLong(index);
					if (!rs.wasNull()) {
						if (invoicelineP != null) {
							invoicelineP.setProductListPerCustomer(new ProductListPerCustomer(id));
							invoicelineP.getProductListPerCustomer().setMinFrequency(rs.getInt(index + 1));
							invoicelineP.getProductListPerCustomer().setSoilCountMethod(
									rs.getInt(index + 2));
							invoicelineP.getProductListPerCustomer().setStraightEvenExchange(
									"Y".equals(rs.getString(index + 3)));
							invoicelineP.getProductListPerCustomer().setSrcMethod(rs.getInt(index + 4));
							// The SQL case already picks the percentage for SRC methods 1, 2 and 4
							// into one column, so the same column feeds the setter that matches
							// the method. Any other method yields 0 and is not stored.
							switch (invoicelineP.getProductListPerCustomer().getSrcMethod()) {
								case 1:
									invoicelineP.getProductListPerCustomer().setSrcPercentageSoilCount(
											rs.getFloat(index + 5));
									break;
								case 2:
									invoicelineP.getProductListPerCustomer().setSrcPercentageInventory(
											rs.getFloat(index + 5));
									break;
								case 4:
									invoicelineP.getProductListPerCustomer().setSrcPercentageBilledQty(
											rs.getFloat(index + 5));
									break;
								default:
									break;
							}
						}
					}
					// The six plpc columns are always skipped when loaded, even if the row has no
					// product list or is not a product line.
					index += 6;
				}

				long contractPOID = rs.getLong(index++);
				if (rs.wasNull()) {
					invoiceline.setContractPO(null);
				} else {
					invoiceline.setContractPO(new ContractPurchaseOrder(contractPOID));
					pdContractPurchaseOrder.load(trans, invoiceline.getContractPO());
				}

				// This value comes from the line type (D.INCLUDEPOCHECK), not from the line.
				invoiceline.getInvoiceLineType().setIncludePOCheck(rs.getString(index++).equals("Y"));

				contractPOID = rs.getLong(index++);
				if (rs.wasNull()) {
					invoiceline.setContractPOLine(null);
				} else {
					invoiceline.setContractPOLine(new ContractPurchaseOrderLine(contractPOID));
					pdContractPurchaseOrderLine.load(trans, invoiceline.getContractPOLine());
				}

				// Product code, product description and number of weeks are three columns that
				// must be consumed in every case. Skipping them keeps the loss-weeks column at the
				// right index.
				if (invoiceline instanceof InvoiceLineProduct) {
					if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
						((InvoiceLineProduct) invoiceline).setLaundryProductCode(rs.getString(index++));
						((InvoiceLineProduct) invoiceline).setLaundryProductDescription(rs.getString(index++));
					} else
						index += 2;
					((InvoiceLineProduct) invoiceline).setNumberOfWeeks(rs.getInt(index++));
				} else
					index += 3;
				invoiceline.setLossWeeksToGo(rs.getInt(index++));

				al.add(invoiceline);
			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close failures are passed to the exception handler instead of propagating, so the
			// return value is still reached.
			try {
				DbUtils.close(rs);
				if (rsAdjust != null)
					rsAdjust.close();

				if (rsSpecialCharge != null)
					rsSpecialCharge.close();

				DbUtils.close(stmt);
				if (stmtAdjust != null)
					stmtAdjust.close();

				if (stmtSpecialCharge != null)
					stmtSpecialCharge.close();
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

    /**
     * Loads information about a persistent object
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object
     * @throws ServerArchipelException
     */
    @Override
    public void loadInfo(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;

        long sysUserID = 0;
        try {
            conn = trans.getConnection();
            // The base LOAD query runs for every line; subtype queries then add the fields of the
            // matching subclass.
            stmt = conn.prepareStatement(LOAD);

            loadInfo(conn, stmt, obj);

            // Each subtype reuses the one stmt variable, so the previous statement is closed
            // before a new one is prepared; the finally block closes only the last one.
            if (obj instanceof InvoiceLineProduct) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_PRODUCT_LINE);
                loadProductInfo(stmt, obj);
            }

            if (obj instanceof InvoiceLineVarious) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_VAR_LINE);
                loadVarInfo(stmt, obj);
            }

            if (obj instanceof InvoiceLineExcessAmount) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_EXCESS_AMOUNT_LINE);
                // Unlike the other subtype loaders, this one also gets the transaction.
                loadExcesssAmountInfo(trans, stmt, obj);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Loads information about a persistent object
     *
     * @param conn the Connection object representing the JDBC connection to be
     * used
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt,
            InvoiceLine po) throws Exception {
        ResultSet rs = null;

        try {
            InvoiceLine invoiceline = po;

            stmt.setLong(1, invoiceline.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                long invoiceHeaderID = rs.getLong(2);
                if (rs.wasNull()) {
                    invoiceline.setInvoiceHeader(null);
                } else {
                    invoiceline.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                }

                invoiceline.setLineNumber(rs.getInt(3));

                long lineTypeID = rs.getLong(4);
                if (rs.wasNull()) {
                    invoiceline.setInvoiceLineType(null);
                } else {
                    invoiceline.setInvoiceLineType(new InvoiceLineType(lineTypeID));
                }

                invoiceline.setCode(rs.getString(5));
                invoiceline.setDescription(rs.getString(6));
                invoiceline.setAdjustmentAmount(rs.getDouble(7));
                invoiceline.setAdjustmentPrice(rs.getDouble(8));
                invoiceline.setAdjustmentBilledQty(rs.getDouble(9));

                invoiceline.setExtend(("Y".equals(rs.getString(10)) ? true
                        : false));
                invoiceline.setAmount(rs.getDouble(11));

                invoiceline.setDiscountPercentage(rs.getDouble(12));

                // A NULL price is stored as the sentinel -999.0 rather than 0, so a line with no
                // price can be told apart from a zero price.
                double price = rs.getDouble(13);
                if (rs.wasNull()) {
                    invoiceline.setPrice(-999.0d);
                } else {
                    invoiceline.setPrice(price);
                }

                invoiceline.setBilledQty(rs.getDouble(14));

                long reasonCodeID = rs.getLong(15);
                if (rs.wasNull()) {
                    invoiceline.setAdjustmentReason(null);
                } else {
                    invoiceline.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }

                // Columns are read out of order (18 before 17); the column 16 slot is not read
                // here. The positions must match the LOAD query's select list, not the order of
                // setters.
                invoiceline.setTaxType(rs.getInt(18));

                // A NULL tax group code leaves the existing tax group untouched instead of
                // clearing it, unlike the other nullable references.
                String taxGroupCode = rs.getString(17);
                if (!rs.wasNull()) {
                    invoiceline.setTaxGroup(new TaxGroup());
                    invoiceline.getTaxGroup().setCode(taxGroupCode);
                }

                // Only the exact string "Y" sets the flag; null, lowercase or any other value
                // reads as false.
                invoiceline.setSubjectToMinimum("Y".equals(rs.getString(19)) ? true
                        : false);

                long turnoverGroupID = rs.getLong(20);
                if (rs.wasNull()) {
                    invoiceline.setTurnoverGroup(null);
                } else {
                    invoiceline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                }

                invoiceline.setSystemUserID(rs.getLong(21));
                invoiceline.setTimestamp(rs.getTimestamp(22));
                invoiceline.setRemark(rs.getString(23));
                // Unlike the ternaries above, this calls equals on the column value, so the column
                // must never be NULL or a NullPointerException is raised.
                invoiceline.setGenerated(rs.getString(24).equals("Y"));
                invoiceline.setInvoiceLineSubType(rs.getLong(25));
                invoiceline.setLossWeeksToGo(rs.getInt(26));
                invoiceline.setCredit(rs.getString(27).equals("Y"));

                // From column 28 on, positions come from a running index, so a column added to the
                // LOAD query in this range shifts every later read; the order of the reads below
                // must follow the select list exactly.
                int idx = 28;

                long processingBusinessUnitID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setProcessingBusinessUnit(null);
                } else {
                    invoiceline.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitID));
                }

                long creditInvLineID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setCreditedInvoiceLine(null);
                } else {
                    // The credited line is always built as a product line, whatever the subtype of
                    // the row it points to; only its ID is set.
                    invoiceline.setCreditedInvoiceLine(new InvoiceLineProduct(creditInvLineID));
                }

                invoiceline.setInventoryCategoryID(rs.getLong(idx++));
                invoiceline.setInventoryCategoryCode(rs.getString(idx++));
                String budgetCode = rs.getString(idx++);
                if (rs.wasNull()) {
                    invoiceline.setBudgetCode(null);
                } else {
                    invoiceline.setBudgetCode(budgetCode);
                }

                invoiceline.setOriginalAmount(rs.getDouble(idx++));

                long contractPOID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractPO(null);
                } else {
                    invoiceline.setContractPO(new ContractPurchaseOrder(contractPOID));
                }

                // The variable is reused for the purchase-order line id; it holds the line's id
                // here, not the order's.
                contractPOID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractPOLine(null);
                } else {
                    invoiceline.setContractPOLine(new ContractPurchaseOrderLine(contractPOID));
                }

                invoiceline.setRepairNumberOfMinutes(rs.getInt(idx++));
                invoiceline.setRepairPricePerMinute(rs.getDouble(idx++));
                // As with price, a NULL coefficient becomes the sentinel -999.0 so that a missing
                // coefficient differs from zero.
                double contractCoefficient = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractCoefficient(-999.0d);
                } else {
                    invoiceline.setContractCoefficient(contractCoefficient);
                }

            } else {
                // No row for the ID is an error rather than an empty result; the object is left
                // partly unset.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Loads additional information about product invoice lines
     *
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    private void loadProductInfo(PreparedStatement stmt, PersistentObject po)
            throws Exception {
        ResultSet rs = null;

        try {
            // The caller selects this method by instanceof, so the cast holds.
            InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;

            // Parameter 1 is the session language, so the names returned in this query are in the
            // current user's language.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, invoicelineproduct.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                long idProduct = rs.getLong(2);
                if (rs.wasNull()) {
                    invoicelineproduct.setProduct(null);
                } else {
                    invoicelineproduct.setProduct(new Product(idProduct));
                    // Column 6 is only read when a product exists; the product's code and
                    // current-language description are copied from the base line, so loadInfo must
                    // have run first.
                    invoicelineproduct.getProduct().setShortDescription(rs.getString(6));
                    invoicelineproduct.getProduct().setCode(invoicelineproduct.getCode());
                    invoicelineproduct.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), invoicelineproduct.getDescription()));
                }

                long idSizeDefinition = rs.getLong(3);
                if (rs.wasNull()) {
                    invoicelineproduct.setSizeDefinition(null);
                } else {
                    invoicelineproduct.setSizeDefinition(new SizeDefinition(idSizeDefinition));
                    invoicelineproduct.getSizeDefinition().setCode(rs.getString(13));
                    invoicelineproduct.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(16)));
                }
                long idFinMeth = rs.getLong(4);
                if (rs.wasNull()) {
                    invoicelineproduct.setFinishingMethod(null);
                } else {
                    invoicelineproduct.setFinishingMethod(new FinishingMethod(idFinMeth));
                    invoicelineproduct.getFinishingMethod().setCode(rs.getString(15));
                    invoicelineproduct.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(14)));
                }
                long idWeighCateg = rs.getLong(5);
                if (rs.wasNull()) {
                    invoicelineproduct.setWeighingCategory(null);
                } else {
                    invoicelineproduct.setWeighingCategory(new WeighingCategory(idWeighCateg));
                }

                long idWearerEmp = rs.getLong(7);
                if (rs.wasNull()) {
                    invoicelineproduct.setWearerEmployment(null);
                } else {
                    invoicelineproduct.setWearerEmployment(new WearerEmployment(idWearerEmp));
                    invoicelineproduct.getWearerEmployment().setWearer(new Wearer());
                    // A wearer and locker are built from the flat columns of this row; they carry
                    // only the fields set here, not fully loaded objects.
                    invoicelineproduct.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(12));
                    invoicelineproduct.getWearerEmployment().getWearer().setFullName(rs.getString(8));
                    invoicelineproduct.getWearerEmployment().setLocker(new Locker());
                    invoicelineproduct.getWearerEmployment().getLocker().setLocker(rs.getString(9));
                    invoicelineproduct.getWearerEmployment().getLocker().setBank(rs.getString(10));
                    invoicelineproduct.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(11));
                }
                invoicelineproduct.setInvoiceQtyColumn(rs.getLong(17));
                invoicelineproduct.setInventoryQty(rs.getDouble(18));
                invoicelineproduct.setDeliveredQty(rs.getDouble(19));
                // A product group is always created, even when both columns are NULL, so callers
                // never see a null group from this load.
                invoicelineproduct.setProductGroup(new ProductGroup());
                invoicelineproduct.getProductGroup().setCode(rs.getString(21));
                invoicelineproduct.getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(20)));

                invoicelineproduct.setAbusedQuantity(rs.getLong(22));
                invoicelineproduct.setSoilQuantity(rs.getLong(23));
                invoicelineproduct.setSoilCountMethod(rs.getInt(24));
                invoicelineproduct.setBillingMethod(rs.getInt(25));
                invoicelineproduct.setSystemUserID(rs.getLong(26));
                invoicelineproduct.setTimestamp(rs.getTimestamp(27));
                invoicelineproduct.setDelayedEvenExchange(rs.getInt(28));
                // getDouble returns 0 for a NULL column, so wasNull is checked right after and the
                // 0 is replaced by the sentinel -999.0.
                invoicelineproduct.setReplacementPrice(rs.getDouble(29));
                if (rs.wasNull()) {
                    invoicelineproduct.setReplacementPrice(-999.0d);
                }

                invoicelineproduct.setRelatedProduct(rs.getInt(30));
                invoicelineproduct.setDeliverySchemeCode(rs.getString(31));
                invoicelineproduct.setSoil1(rs.getLong(32));
                invoicelineproduct.setSoil2(rs.getLong(33));
                invoicelineproduct.setSoilAverage(rs.getDouble(34));
                invoicelineproduct.setMinQuantity(rs.getLong(35));
                invoicelineproduct.setMinPercentage(rs.getDouble(36));
                double qtyUnder = rs.getDouble(37);
                if (!rs.wasNull()) {
                    invoicelineproduct.setQtyOverUnderUse(qtyUnder);
                } else {
                    invoicelineproduct.setQtyOverUnderUse(null);
                }

                invoicelineproduct.setAdjustmentDeliveredQty(rs.getDouble(38));
                invoicelineproduct.setPriceFactor(rs.getInt(39));
                invoicelineproduct.setStartdate(rs.getDate(40));
                invoicelineproduct.setEnddate(rs.getDate(41));
                invoicelineproduct.setBasePrice(rs.getDouble(42));

                long invoiceCorrectionType = rs.getLong(43);
                if (rs.wasNull()) {
                    invoicelineproduct.setInvoiceCorrectionType(null);
                } else {
                    invoicelineproduct.setInvoiceCorrectionType(new InvoiceCorrectionType(invoiceCorrectionType));
                }

                long correctedInvoiceHeader = rs.getLong(44);
                if (rs.wasNull()) {
                    invoicelineproduct.setCorrectedInvoiceHeader(null);
                } else {
                    invoicelineproduct.setCorrectedInvoiceHeader(new InvoiceHeader(correctedInvoiceHeader));
                }
                // Column 46 is read before 45; each wasNull check must follow its own get call, so
                // the get and its check must stay adjacent when reordering.
                long plpcID = rs.getLong(46);
                if (rs.wasNull()) {
                    invoicelineproduct.setProductListPerCustomer(null);
                } else {
                    invoicelineproduct.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                }

                invoicelineproduct.setNumberOfWeeks(rs.getInt(45));
                invoicelineproduct.setSwingSuitBilledQty(rs.getLong(47));

                // The laundry product code and description are only taken when a product is set,
                // so a line without a product keeps its previous values.
                if (invoicelineproduct.getProduct() != null) {
                    invoicelineproduct.setLaundryProductCode(rs.getString(48));
                    invoicelineproduct.setLaundryProductDescription(rs.getString(49));
                }
            } else {
                // A base line with no matching row in the product query is reported as not found.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads additional information about various invoice lines
     *
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    private void loadVarInfo(PreparedStatement stmt, PersistentObject po)
            throws Exception {
        ResultSet rs = null;

        try {
            InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;

            stmt.setLong(1, invoicelinevarious.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {

                // A NULL transaction type becomes the sentinel -999, since getInt would otherwise
                // report 0.
                int transType = rs.getInt(2);
                if (rs.wasNull()) {
                    invoicelinevarious.setTransactionType(-999);
                } else {
                    invoicelinevarious.setTransactionType(transType);
                }
                invoicelinevarious.setTransactionDate(rs.getDate(3));
                invoicelinevarious.setPercentage(rs.getDouble(4));
                invoicelinevarious.setOverAmount(rs.getDouble(5));
                invoicelinevarious.setSystemUserID(rs.getLong(6));
                invoicelinevarious.setTimestamp(rs.getTimestamp(7));

                invoicelinevarious.setMinimumAmount(rs.getDouble(8));
                invoicelinevarious.setMaximumAmount(rs.getDouble(9));

            } else {
                // A base line with no matching row in the various-line query is reported as not
                // found.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads all detail objects of a persistent object.
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param po The persistent object
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(Transaction trans, InvoiceLine po)
            throws ServerArchipelException {

        InvoiceLine invoiceLine = po;

        // The line type is loaded without a null check, so every line must have a type here; a
        // NULL type column from loadInfo would reach this call as null.
        pdInvoiceLineType.loadInfo(trans, invoiceLine.getInvoiceLineType());

        if (invoiceLine.getProcessingBusinessUnit() != null) {
            pdBusinessUnit.loadInfo(trans, invoiceLine.getProcessingBusinessUnit());
        }

        // Adjustments are always reloaded and replace whatever collection the line held before.
        invoiceLine.setAllAdjustments(pdInvoiceLineAdjust.loadAll(trans, po.getID()));

        // Contract purchase order and its line are only loaded when set with a positive ID;
        // loadInfo builds them from the ID alone.
        if (invoiceLine.getContractPO() != null && invoiceLine.getContractPO().getID() > 0) {
            pdContractPurchaseOrder.load(trans, invoiceLine.getContractPO());
        }

        if (invoiceLine.getContractPOLine() != null && invoiceLine.getContractPOLine().getID() > 0) {
            pdContractPurchaseOrderLine.load(trans, invoiceLine.getContractPOLine());
        }

        // Client rest amounts are looked up only for excess amount lines that have an invoice
        // customer with a positive ID.
        if ((invoiceLine instanceof InvoiceLineExcessAmount)
                && (((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer() != null)
                && (((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID() > 0)) {

            SelectionCriteria scr = new SelectionCriteria();
            // The meaning of the numeric arguments 1 and 9 is defined by SelectionCriteria.
            scr.addCondition("invoicecustomer_link_id", 1,
                    ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID(), 9);

            ((InvoiceLineExcessAmount) invoiceLine).setAllClientRestAmounts(
                    getCollectionForClientRestExcessAmounts(trans, scr));
        }
    }

    /**
     * Creates information about a persistent object
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object
     * @return The assigned unique ID for the object
     * @throws ServerArchipelException
     */
    @Override
    public long createInfo(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {
        try {
            // Only integrity constraint failures are handled here; every other exception from the
            // base insert passes through unchanged.
            return super.createInfo(trans, obj);
        } catch (IntegrityConstraintException ice) {
            String addMessage = null;
            if (obj instanceof InvoiceLineProduct) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) obj;

                // The message lists the key fields of a product line, writing the word null for
                // each one missing, so the clashing line can be identified. The wearer number is
                // read only when an employment exists, and that employment must then have a
                // wearer.
                addMessage = getServerResourceBundle().getString("msgProduct") + " "
                        + (ilp.getProduct() != null ? ilp.getProduct().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Size") + " "
                        + (ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Fin_Meth") + " "
                        + (ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Weighing_Category") + " "
                        + (ilp.getWeighingCategory() != null ? ilp.getWeighingCategory().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Wearer_Employment") + " "
                        + (ilp.getWearerEmployment() != null ? String.valueOf(ilp.getWearerEmployment().getWearer().getWearerNumber()) : "null");

            }
            // Product and various are separate subclasses here; for any other subtype addMessage
            // stays null and the string "null" is appended to the message.
            if (obj instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) obj;
                addMessage = getServerResourceBundle().getString("msgVarious_invoice_line");
            }

            // The original database message is kept as the second argument while the visible
            // message gets the line details appended.
            throw new IntegrityConstraintException(ice.getMessage() + addMessage, ice.getOriginalMessage());
        }
    }

    /**
     * Method for persistence delegate specific operations, that must be
     * performed after a persistent object has been successfully stored to the
     * database
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object to be processed
     * @throws ServerArchipelException
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {

        InvoiceLine invoiceLine = obj;

        // Adjustments are stored after the line itself, so the line's ID is known when they are
        // written.
        pdInvoiceLineAdjust.storeAll(trans, invoiceLine.getID(), invoiceLine.getAllAdjustments());

    }

	
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {
		
		final boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		final boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		
		long id = 0;

		InvoiceLine invoiceline = (InvoiceLine) po;
		// Blank or null code and description become "-" so the stored row always carries a
		// non-empty value.
		if (invoiceline.getCode() == null || invoiceline.getCode().trim().equals("")) {
			invoiceline.setCode("-");
		}
		if (invoiceline.getDescription() == null || invoiceline.getDescription().trim().equals("")) {
			invoiceline.setDescription("-");
		}
		// Line type 18 keeps whatever tax type it already has; every other type gets its tax type
		// recalculated here.
		if(invoiceline.getInvoiceLineType().getType() != 18) {
			// Without a tax group, or outside the US tax definition, the tax type is forced to 0.
			if((invoiceline.getTaxGroup() != null) && isTaxDefinitionUS) {
				// AMM: special tax type for invoice customers located in Alabama
				if(isAMM && (invoiceline.getInvoiceHeader().getCustomer().getStates() != null) && (invoiceline.getInvoiceHeader().getCustomer().getStates().getCode() != null) &&
						invoiceline.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")) { 
					if((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode().equals("05") || invoiceline.getTaxGroup().getCode().equals("09") || invoiceline.getTaxGroup().getCode().equals("11"))) {
						// Only line type ID 1 with subtype 0 to 5 gets tax type 3 for Alabama
						// customers with tax group 05, 09 or 11; every other case inherits the
						// line type's own tax type.
						if((invoiceline.getInvoiceLineType().getID() == 1L) && 
								((invoiceline.getInvoiceLineSubType() == 0L) || 
								( invoiceline.getInvoiceLineSubType() == 1L) || 
								( invoiceline.getInvoiceLineSubType() == 2L) || 
								( invoiceline.getInvoiceLineSubType() == 3L) || 
								( invoiceline.getInvoiceLineSubType() == 4L) ||
								( invoiceline.getInvoiceLineSubType() == 5L))) {
							invoiceline.setTaxType(3);
						}
						else {
							invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
						}
					}
					else {
						invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
					}
				}
				else {
					invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
				}
			}
			else {
				invoiceline.setTaxType(0);
			}
		}
		// Parameters are bound strictly in column order through idx, so adding, removing or
		// reordering a field here shifts every later placeholder and must match the SQL text
		// exactly.
		int idx = 1;
		if (createOperation) {
			// The ID is taken from the INVOICELINE sequence before any parameter is bound and
			// written back to po, so create() can pass the same value to the subtype row and to
			// every special charge row.
			id = getTableNextID(conn, "INVOICELINE");
			stmt.setLong(idx++, id);
			po.setID(id);
		} else {
			// When storing, the first parameter receives the existing ID again; the WHERE clause
			// ID is bound separately as the last parameter below.
			stmt.setLong(idx++, invoiceline.getID());
		}
		stmt.setLong(idx++, invoiceline.getInvoiceHeader().getID());
		stmt.setLong(idx++, invoiceline.getLineNumber());
		stmt.setLong(idx++, invoiceline.getInvoiceLineType().getID());
		// Text fields are cut to fixed lengths before binding, and the shortened value is written
		// back to the object, so the caller sees the stored text. A 20-character code, for
		// example, keeps only its first 16 characters.
		if (invoiceline.getCode() != null && invoiceline.getCode().length() > 16) {
			invoiceline.setCode(invoiceline.getCode().substring(0, 16) );
		}
		stmt.setString(idx++, invoiceline.getCode());
		if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 40) {
			invoiceline.setDescription(invoiceline.getDescription().substring(0, 40));
		}
		stmt.setString(idx++, invoiceline.getDescription());
		stmt.setDouble(idx++, invoiceline.getAdjustmentAmount());
		stmt.setDouble(idx++, invoiceline.getAdjustmentPrice());
		stmt.setDouble(idx++, invoiceline.getAdjustmentBilledQty());
		stmt.setString(idx++, invoiceline.isExtend() ? "Y" : "N");
		stmt.setDouble(idx++, invoiceline.getAmount());
		stmt.setDouble(idx++, invoiceline.getDiscountPercentage());
		// A price of -999 marks "no price" and is stored as NULL rather than as a number; the same
		// sentinel applies to the contract coefficient below.
		if (invoiceline.getPrice() == -999) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, invoiceline.getPrice());
		}
		stmt.setDouble(idx++, invoiceline.getBilledQty());
		if (invoiceline.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getAdjustmentReason().getID());
		}
		stmt.setString(idx++, invoiceline.isAdjustmentPermitted() ? "Y" : "N");
		// Cutting the tax group code changes the shared tax group object itself, not only the
		// value bound here.
		if((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode() != null) && invoiceline.getTaxGroup().getCode().length() > 6) {
			invoiceline.getTaxGroup().setCode(invoiceline.getTaxGroup().getCode().substring(0, 6));
		}
		stmt.setString(idx++, (invoiceline.getTaxGroup() == null) ? null : invoiceline.getTaxGroup().getCode());
		stmt.setInt(idx++, invoiceline.getTaxType());
		stmt.setString(idx++, invoiceline.isSubjectToMinimum() ? "Y" : "N");
		if (invoiceline.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getTurnoverGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if(invoiceline.getRemark() != null && invoiceline.getRemark().length() > 300) {
			invoiceline.setRemark(invoiceline.getRemark().substring(0, 300));
		}
		stmt.setString(idx++, invoiceline.getRemark());
		stmt.setString(idx++, invoiceline.isGenerated() ? "Y" : "N");
		stmt.setLong(idx++, invoiceline.getInvoiceLineSubType());
		stmt.setInt(idx++, invoiceline.getLossWeeksToGo());
		stmt.setString(idx++, invoiceline.isCredit() ? "Y" : "N");
		// an ID of -1 means the current business unit of the session
		if(invoiceline.getProcessingBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else if(invoiceline.getProcessingBusinessUnit().getID() == -1) {
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
		} else {
			stmt.setLong(idx++, invoiceline.getProcessingBusinessUnit().getID());
		}
		if(invoiceline.getCreditedInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getCreditedInvoiceLine().getID());
		}
		stmt.setLong(idx++, invoiceline.getInventoryCategoryID());
		stmt.setString(idx++, invoiceline.getInventoryCategoryCode());
		if(invoiceline.getBudgetCode() == null) {
			stmt.setNull(idx++, Types.VARCHAR);
		} else {
			stmt.setString(idx++, invoiceline.getBudgetCode());
		}
		stmt.setDouble(idx++, invoiceline.getOriginalAmount());
		if(invoiceline.getContractPO() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getContractPO().getID());
		}
		if(invoiceline.getContractPOLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getContractPOLine().getID());		
		}
		stmt.setInt(idx++, invoiceline.getRepairNumberOfMinutes());
		stmt.setDouble(idx++, invoiceline.getRepairPricePerMinute());
		if(invoiceline.getContractCoefficient() == -999) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, invoiceline.getContractCoefficient());
		}
		// On store, a zero row count means no line with this ID existed and is reported as
		// NoDataFoundException; on create, no row count is checked.
		if(!createOperation) {
			stmt.setLong(idx++, po.getID());
			int rows = stmt.executeUpdate();
			if (rows == 0) {
				throw new NoDataFoundException("Error", "");
			}
		}
		else
			stmt.execute();
		// Stays 0 on store, because id is only assigned in the create branch.
		return id;
	}

	
	/**
	 * Fills the product detail statement by fixed parameter positions rather than a running
	 * counter, so each index must match the column list of the SQL; on store, position 48 holds
	 * the WHERE ID.
	 */
	private long createOrStoreProductInfo(
			PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {

		long id = 0;
		
		InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;
		
		// The product row shares its ID with the invoice line, so createOrStore must have assigned
		// the ID first.
		stmt.setLong(1, invoicelineproduct.getID());

		if(invoicelineproduct.getProduct() == null) {
			stmt.setNull(2, Types.NUMERIC);
			stmt.setNull(6, Types.VARCHAR);		//PRODUCTSHORTDESCR
		} else {
			stmt.setLong(2, invoicelineproduct.getProduct().getID());
			String productShortDescr = invoicelineproduct.getProduct().getShortDescription();
			// Denormalised copies of codes and descriptions are cut to their column widths, for
			// example 6 characters for the product short description and 12 for the size code.
			if(productShortDescr != null && productShortDescr.length() > 6) {
				productShortDescr = productShortDescr.substring(0, 6);
			}
			stmt.setString(6, productShortDescr);		//PRODUCTSHORTDESCR
		}
		
		if(invoicelineproduct.getSizeDefinition() == null) {
			stmt.setNull(3, Types.NUMERIC);
			stmt.setNull(13, Types.VARCHAR);
			stmt.setNull(16, Types.VARCHAR);
		} else {
			stmt.setLong(3, invoicelineproduct.getSizeDefinition().getID());
			String sizeCode = invoicelineproduct.getSizeDefinition().getCode();
			if(sizeCode != null && sizeCode.length() > 12) {
				sizeCode = sizeCode.substring(0, 12);
			}
			String sizeDescription = invoicelineproduct.getSizeDefinition().getStrDescription();
			if(sizeDescription != null && sizeDescription.length() > 30) {
				sizeDescription= sizeDescription.substring(0, 30);
			}
			stmt.setString(13, sizeCode);
			stmt.setString(16, sizeDescription);
		}

		if(invoicelineproduct.getFinishingMethod() == null) {
			stmt.setNull(4, Types.NUMERIC);
			stmt.setNull(15, Types.VARCHAR);
			stmt.setNull(14, Types.VARCHAR);
		} else {
			stmt.setLong(4, invoicelineproduct.getFinishingMethod().getID());
			String fmCode = invoicelineproduct.getFinishingMethod().getCode(); 
			if(fmCode != null && fmCode.length() > 6) {
				fmCode = fmCode.substring(0, 6);
			}
			String fmDescription = invoicelineproduct.getFinishingMethod().getStrDescription();
			if(fmDescription != null && fmDescription.length() > 30) {
				fmDescription = fmDescription.substring(0, 30);
			}
			stmt.setString(15, fmCode);
			stmt.setString(14, fmDescription);
		}

		if(invoicelineproduct.getWeighingCategory() == null) {
			stmt.setNull(5, Types.NUMERIC);
		} else {
			stmt.setLong(5, invoicelineproduct.getWeighingCategory().getID());
		}

		if(invoicelineproduct.getWearerEmployment() == null) {
			stmt.setNull(7, Types.NUMERIC);		// WEAR_EMPLOYMENTID
			stmt.setNull(12, Types.NUMERIC);	// WEARERNR
			stmt.setNull(8, Types.VARCHAR);		// WEARERNAME
			stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
			stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
			stmt.setNull(11, Types.NUMERIC);		// ADMINISTRATIVNUMBER
		} else {
			stmt.setLong(7, invoicelineproduct.getWearerEmployment().getID());		// WEAR_EMPLOYMENTID
			// When the wearer is not loaded, the wearer number and name are read from the
			// employment link, and the locker and administrative number stay NULL.
			if(invoicelineproduct.getWearerEmployment().getWearer() == null) {
				
				// The wearer is not loaded: take wearer number and name from the wearer employment link instead.
				ExceptionHandlerServer.addToLogOnly("WearerEmplyment should not be null during this invoice generation." +
						" LineType = " + (invoicelineproduct.getInvoiceLineType() != null ? invoicelineproduct.getInvoiceLineType().getID() : -1L) +
						"weEmploymentID = " + invoicelineproduct.getWearerEmployment().getID());
				// This test repeats the enclosing one and is always true here, so the link lookup
				// is the branch that runs.
				if(invoicelineproduct.getWearerEmployment().getWearer() == null) {
					
					WearerEmploymentLink wlink = new WearerEmploymentLink(invoicelineproduct.getWearerEmployment().getID());
					pdWearerEmploymentLink.loadRelatedInfo(stmt.getConnection(), wlink);
					stmt.setLong(12, wlink.getWearerNumber());		// WEARERNR
					stmt.setString(8, wlink.getWearerName());								// WEARERNAME
					stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
					stmt.setNull(11, Types.NUMERIC);		// ADMINISTRATIVNUMBER
				} else {
					stmt.setNull(12, Types.NUMERIC);		// WEARERNR
					stmt.setNull(8, Types.VARCHAR);			// WEARERNAME
					stmt.setNull(9, Types.VARCHAR);			// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);			// LOCKERBANK
					stmt.setNull(11, Types.NUMERIC);			// ADMINISTRATIVNUMBER
				}
			} else {
				stmt.setLong(12, invoicelineproduct.getWearerEmployment().getWearer().getWearerNumber());	// WEARERNR
				String wFullName = invoicelineproduct.getWearerEmployment().getWearer().getFullName();
				if(wFullName != null && wFullName.length() > 40) {
					wFullName = wFullName.substring(0, 40);
				}
				stmt.setString(8, wFullName);							// WEARERNAME
				if(invoicelineproduct.getWearerEmployment().getLocker() != null) {
					String locker = invoicelineproduct.getWearerEmployment().getLocker().getLocker();
					if(locker != null && locker.length() > 6) {
						locker = locker.substring(0, 6);
					}
					String bank = invoicelineproduct.getWearerEmployment().getLocker().getBank();
					if(bank != null && bank.length() > 6) {
						bank = bank.substring(0, 6);
					}
					stmt.setString(9, locker);				// LOCKERLOCKER
					stmt.setString(10, bank);				// LOCKERBANK
				} else {
					stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
				}
				String adminNr = invoicelineproduct.getWearerEmployment().getWearer().getCustomerEmployeeNumber();
				if(adminNr != null && adminNr.length() > 10) {
					adminNr = adminNr.substring(0, 10);
				}
				stmt.setString(11, adminNr);				// ADMINISTRATIVNUMBER
			}
		}

		stmt.setLong(17, invoicelineproduct.getInvoiceQtyColumn());		// INVOICE_QTY_COLUMN
		stmt.setDouble(18, invoicelineproduct.getInventoryQty());			// INVENTORY_QTY

		// A delivered quantity of -999 is stored as 0, not NULL, and the object is updated to 0 as
		// well.
		if(invoicelineproduct.getDeliveredQty() == -999) {
			invoicelineproduct.setDeliveredQty(0);
		}
		stmt.setDouble(19, invoicelineproduct.getDeliveredQty());			// DELIVERED_QTY

		if(invoicelineproduct.getProductGroup() == null) {
			stmt.setNull(20, Types.VARCHAR);		// PRODUCTGROUPSHORTDESCR
			stmt.setNull(21, Types.VARCHAR);		// PRODUCTGROUPCODE
		} else {
			String pgDescr = invoicelineproduct.getProductGroup().getStrDescription();
			if(pgDescr != null && pgDescr.length() > 30) {
				pgDescr = pgDescr.substring(0, 30);
			}
			String pgCode = invoicelineproduct.getProductGroup().getCode();
			if(pgCode != null && pgCode.length() > 12) {
				pgCode = pgCode.substring(0, 12);
			}
			stmt.setString(20, pgDescr);			// PRODUCTGROUPSHORTDESCR
			stmt.setString(21, pgCode);			// PRODUCTGROUPCODE
		}
		
		stmt.setLong(22, invoicelineproduct.getAbusedQuantity());		// ABUSED_QUANTITY
		
		stmt.setLong(23, invoicelineproduct.getSoilQuantity());			// SOIL_QUANTITY
		stmt.setInt(24, invoicelineproduct.getSoilCountMethod());		// SOIL_COUNT_METHOD
		stmt.setInt(25, invoicelineproduct.getBillingMethod());			// BILLING_METHOD
		
		stmt.setLong(26, sysUserID);
		stmt.setTimestamp(27, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(28, invoicelineproduct.getDelayedEvenExchange());

		// A -999 replacement price or base price means no value and is written as NULL.
		if(invoicelineproduct.getReplacementPrice() == -999) {
			stmt.setNull(29, Types.NUMERIC);
		} else {
			stmt.setDouble(29, invoicelineproduct.getReplacementPrice());
		}
		stmt.setInt(30, invoicelineproduct.getRelatedProduct());

		if(invoicelineproduct.getDeliverySchemeCode() != null  && invoicelineproduct.getDeliverySchemeCode().length() > 6) {
			invoicelineproduct.setDeliverySchemeCode(invoicelineproduct.getDeliverySchemeCode().substring(0, 6));
		}
		stmt.setString(31, invoicelineproduct.getDeliverySchemeCode());	// DELIVERY_SCHEME_CODE
		stmt.setLong(32, invoicelineproduct.getSoil1());			// SOIL1		
		stmt.setLong(33, invoicelineproduct.getSoil2());			// SOIL2		
		stmt.setDouble(34, invoicelineproduct.getSoilAverage());	// SOIL_AVERAGE		
		stmt.setLong(35, invoicelineproduct.getMinQuantity());		// MIN_QUANTITY
		stmt.setDouble(36, invoicelineproduct.getMinPercentage());	// MIN_PERCENTAGE
		// The over/under use quantity is a nullable wrapper; a null value becomes a database NULL.
		if(invoicelineproduct.getQtyOverUnderUse() != null) {
			stmt.setDouble(37, invoicelineproduct.getQtyOverUnderUse());	// QTY_OVER_UNDER_USE
		} else {
			stmt.setNull(37, Types.NUMERIC);
		}
		//AdjustmentDeliveredQty
		stmt.setDouble(38, invoicelineproduct.getAdjustmentDeliveredQty());
		//PriceFactor
		stmt.setInt(39, invoicelineproduct.getPriceFactor());
		if (invoicelineproduct.getStartdate() != null)
			stmt.setDate(40, invoicelineproduct.getStartdate());
		else
			stmt.setNull(40, Types.DATE);				// START_DATE
		if (invoicelineproduct.getEnddate() != null)
			stmt.setDate(41, invoicelineproduct.getEnddate());
		else
			stmt.setNull(41, Types.DATE);				// END_DATE
		if(invoicelineproduct.getBasePrice() == -999) {
			stmt.setNull(42, Types.NUMERIC);
		} else {
			stmt.setDouble(42, invoicelineproduct.getBasePrice());
		}
		
		//InvoiceCorrectionType
		if (invoicelineproduct.getInvoiceCorrectionType() != null)
			stmt.setLong(43, invoicelineproduct.getInvoiceCorrectionType().getID());
		else
			stmt.setNull(43, Types.NUMERIC);				// INVOICE_CORRECTION_TYPE
		
		//CorrectedInvoiceHeader
		if (invoicelineproduct.getCorrectedInvoiceHeader() != null)
			stmt.setLong(44, invoicelineproduct.getCorrectedInvoiceHeader().getID());
		else
			stmt.setNull(44, Types.NUMERIC);				// CORRECTED_INVOICE_HEADER
		
		stmt.setInt(45, invoicelineproduct.getNumberOfWeeks());
		
		if(invoicelineproduct.getProductListPerCustomer() != null) {
			stmt.setLong(46, invoicelineproduct.getProductListPerCustomer().getID());
		} else {
			stmt.setNull(46, Types.NUMERIC);
		}
		stmt.setLong(47, invoicelineproduct.getSwingSuitBilledQty());				
		// Parameter 48 is bound only for updates, so the create SQL must have 47 placeholders and
		// the update SQL 48.
		if (!createOperation) {
			stmt.setLong(48, invoicelineproduct.getID());
		}
		stmt.execute();
		
		return invoicelineproduct.getID();
	}

	/**
	 * Binds the detail row for various lines, keyed by the invoice line ID; on store, position 10
	 * holds the WHERE ID.
	 */
	private long createOrStoreVarInfo(
			PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {

		long id = 0;
		
		InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;
		
		stmt.setLong(1, invoicelinevarious.getID());
		// -999 marks a missing transaction type or percentage and is stored as NULL.
		if (invoicelinevarious.getTransactionType() == -999) {
			stmt.setNull(2, Types.NUMERIC);
		} else {
			stmt.setInt(2, invoicelinevarious.getTransactionType());
		}
		stmt.setDate(3, invoicelinevarious.getTransactionDate());
		
		if (invoicelinevarious.getPercentage() == -999) {
			stmt.setNull(4, Types.NUMERIC);
		} else {
			stmt.setDouble(4, invoicelinevarious.getPercentage());
		}
		stmt.setDouble(5, invoicelinevarious.getOverAmount());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setDouble(8, invoicelinevarious.getMinimumAmount());			//MINIMUM_AMOUNT
		stmt.setDouble(9, invoicelinevarious.getMaximumAmount());			//MAXIMUM_AMOUNT
		// Parameter 10 is bound only for updates, matching the extra WHERE placeholder.
		if (!createOperation) {
			stmt.setLong(10, invoicelinevarious.getID());
		}

		stmt.execute();

		return invoicelinevarious.getID();
	}

	/**
	 * Inserts the base invoice line through the caller's statement, then the subtype row and any
	 * special charges, all on the same connection.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
		long id = createOrStore(conn, stmt, po, sysUserID, true);
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		// All special charge rows of this line get one shared timestamp.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			// The instanceof checks are separate, so an object matching more than one subtype
			// would prepare a second statement, and only the last one would be closed in finally.
			if (po instanceof InvoiceLineProduct) {
				stmt1 = conn.prepareStatement(CREATE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, true);
			}
			if (po instanceof InvoiceLineVarious) {
				stmt1 = conn.prepareStatement(CREATE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, true);
			}
			if (po instanceof InvoiceLineExcessAmount) {
				stmt1 = conn.prepareStatement(CREATE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, true);
			}
			InvoiceLine il = po;
			// A null or empty special charge list writes no charge rows and prepares no statement.
			if (il.getAllSpecialCharges() != null && il.getAllSpecialCharges().size() != 0) {
				stmt2 = conn.prepareStatement(ADD_SPEC_CHARGE);
				for (Iterator it = il.getAllSpecialCharges().iterator();it.hasNext();)  {
					SpecialCharge sc = (SpecialCharge)it.next();
					// Each charge is linked to the ID just generated for this line.
					stmt2.setLong(1, id);
					stmt2.setString(2, sc.getCode());
					stmt2.setLong(3, sysUserID);
					stmt2.setTimestamp(4, timestamp);
					stmt2.execute();
				}	
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Both statements are closed in finally, whether or not an exception occurred.
			if (stmt1 != null) {
				stmt1.close();
			}
			if (stmt2 != null) {
				stmt2.close();
			}
		}
		
		return id;
	}

    
    @Override
    public void store(Connection conn, PreparedStatement stmt, InvoiceLine po,
        long sysUserID) throws Exception {
        
        // The base INVOICELINE row is written first, then the row of the matching subtype table.
        // The three instanceof checks are independent, so a line matching none of them only gets
        // its base row.
        createOrStore(conn, stmt, po, sysUserID, false);
        PreparedStatement stmt1 = null;
        try {
            if (po instanceof InvoiceLineProduct) {
                stmt1 = conn.prepareStatement(STORE_PRODUCT_LINE);
                createOrStoreProductInfo(stmt1, po, sysUserID, false);
            }
            if (po instanceof InvoiceLineVarious) {
                stmt1 = conn.prepareStatement(STORE_VAR_LINE);
                createOrStoreVarInfo(stmt1, po, sysUserID, false);
            }
            if (po instanceof InvoiceLineExcessAmount) {
                stmt1 = conn.prepareStatement(STORE_EXCESS_AMOUNT_LINE);
                createOrStoreExcessAmountInfo(stmt1, po, sysUserID, false);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
    }

    
    /**
     * Maps a property name used in a SelectionCriteria to a column. The result carries a table
     * alias (A, D or ilea), so it only works in queries that declare that alias. Any unknown
     * property throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("invoiceHeader")) {
            return "A.INVOICEHEADER_ID";
        } else if (property.equals("subjectToMinimum")) {
            return "A.SUBJECTTOMINIMUM";
        } else if (property.equals("invoiceLineType")) {
            return "D." + "TYPE";
        } else if (property.equals("invoiceLine_id")) {
            return "A.INVOICELINE_ID";
        } else if (property.equals("code")) {
            return "A.CODE";
        } else if (property.equals("extend")) {
            return "A.EXTEND";
        } else if (property.equals("taxGroup")) {
            return "A.TAXGROUPCODE";
        } else if (property.equals("taxType")) {
            return "A.TAXTYPE";
        } else if (property.equals("invoiceLineType_id")) {
        	return "A.INVOICELINETYPE_ID";
        } else if(property.equals("invoiceLineSubType")) {
        	return "A.INVOICELINESUBTYPE";
        } else if (property.equals("invoicecustomer_link_id")) {
        	return "ilea" + ".invoicecustomer_link_id";
        	}
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

   
    @Override
    public int getMaxLineNumber(Transaction trans, long invoiceHeaderID, int minStartRange,
        int maxStartRange) throws ServerArchipelException {
		int nextVal;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The range bounds are plain ints added to the SQL text, while the header id is bound.
            // The lower bound is inclusive and the upper bound exclusive.
            String sqlStatement = "select max(LINENUMBER) from INVOICELINE "
                + " WHERE LINENUMBER >= " + String.valueOf(minStartRange) 
                + " AND LINENUMBER < " + String.valueOf(maxStartRange)
                + " and INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);            
            stmt.setLong(1, invoiceHeaderID);
            
            rs = stmt.executeQuery();
            
            // An aggregate query always returns one row. When no line lies in the range, MAX is
            // SQL NULL and JDBC getInt returns 0 for it, so the nextVal == 0 branch handles both
            // cases.
            if (rs.next()) {
                nextVal = rs.getInt(1);
                
                // The range is full once its last usable number is taken. For example, with range
                // 1000..2000, a max of 1999 throws, a max of 1500 gives 1501, and no lines gives
                // 1001. The first line number is always minStartRange + 1.
                if (nextVal == (maxStartRange - 1)) {
                	throw new SeqNextValFailure(getServerResourceBundle().
                    getString("msgInvoice_line_cannot"), 
                    getServerResourceBundle().getString("msgMaximum_possible"));
                } else if (nextVal == 0){
                	return (minStartRange + 1);
                } else {
                	return nextVal + 1;
                }
            } else {
                return (minStartRange + 1);
            }
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // The method returns -1 only when the handler returns instead of throwing.
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public InvoiceLineType getInvoiceLineTypeForInvoiceLine(Transaction trans, long invoiceLineID)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceLineType invoiceLineType = null;
		
		try {
			// The method returns null when no line has this id. Otherwise the type is loaded with
			// its full info, not just its id.
			stmt = con.prepareStatement("select INVOICELINETYPE_ID from INVOICELINE where INVOICELINE_ID = ? ");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				invoiceLineType = new InvoiceLineType(rs.getLong(1));
				pdInvoiceLineType.loadInfo(trans, invoiceLineType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return invoiceLineType;
	}

    
    /** 
     * Returns sum of the invoiceline amounts satisfying the given criteria
     */
    @Override
    public double getSumOfInvoiceLineAmounts(Transaction trans, SelectionCriteria sc) 
        throws ServerArchipelException {
        return getSumAmount(trans, "A.AMOUNT", "INVOICELINE A", sc);
    }

    
    @Override
    public void updateAmount(Transaction trans, long invoiceLineID, double amount)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;        
        
        try {
            stmt = con.prepareStatement("UPDATE INVOICELINE SET AMOUNT = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE INVOICELINE.INVOICELINE_ID = ? ");
            stmt.setDouble(1, amount);
            stmt.setLong(2, trans.getSysUserID());
            // Every amount write also stamps the acting user and the current server time.
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, invoiceLineID);
            stmt.execute(); 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
          DbUtils.close(stmt);
        }
    }

    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
        InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge) throws ServerArchipelException {
    	updateAmountForSpecialChargeInvoiceLine(trans, invoiceLineVarious, custSpecialCharge, 0);
    }

    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
            InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, int roundTotalAmntInvoice)
    throws ServerArchipelException {
    	updateAmountForSpecialChargeInvoiceLine(trans, invoiceLineVarious, custSpecialCharge, roundTotalAmntInvoice, null);
    }

    
    @Override
    public void updateAmountForSpecialChargeInvoiceLine(Transaction trans, 
    		InvoiceLineVarious invoiceLineVarious, SpecialCharge custSpecialCharge, 
    		int roundTotalAmntInvoice, GenericSpecialChargePrice currentPrice) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The currency's decimal count sets the rounding of the computed charge, unless rounding
        // mode 3 forces whole units.
        int decimals = invoiceLineVarious.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
        try {
            //determine the over amount related to the actual invoice line
            double overAmount = 0;
            // overAmount is the sum of the extended lines on this invoice that are linked to this
            // special charge code. SUM over no rows is NULL, which getDouble reads as 0, and that
            // leads to the delete below.
            String sqlStatement =
            	" SELECT SUM(A.AMOUNT) FROM INVOICELINE A, SPECIALCHARGEPERINVLINE " + 
                " where SPECIALCHARGEPERINVLINE.INVOICELINE_ID = A.INVOICELINE_ID AND "+
                " SPECIALCHARGEPERINVLINE.SPECIALCHARGECODE = ? AND A.INVOICEHEADER_ID = ? AND A.EXTEND = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, invoiceLineVarious.getCode());
            stmt.setLong(2, invoiceLineVarious.getInvoiceHeader().getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                overAmount = rs.getDouble(1);             
            }
            
            double spcMinAmount = 0.0;
            double spcMaxAmount = 0.0;
            
            // rounding mode 3 rounds the amount to an integral value
            double amount = (roundTotalAmntInvoice == 3)?
                            ABSUtil.round(invoiceLineVarious.getPercentage() * overAmount / 100, 0):
                            ABSUtil.round(invoiceLineVarious.getPercentage() * overAmount / 100, decimals);
            
            //if the customer special charge price has values for the special charge to take into consideration - concatenate
            //the generic special charge area
            if (currentPrice != null) {
            	//check if the current customer special charge price has minim value , if not check the generic special charge area
            	if (currentPrice.getMinimumAmount() != -999) {
            		spcMinAmount = currentPrice.getMinimumAmount();
            		custSpecialCharge.setHasMinim(true);
            	} else {
            		spcMinAmount = custSpecialCharge.getMinimumAmount();
            	}
            	
            	//check if the current customer special charge price has maxim value , if not check the generic special charge area
            	if (currentPrice.getMaximumAmount() != -999) {
            		spcMaxAmount = currentPrice.getMaximumAmount();
            		custSpecialCharge.setHasMaxim(true);
            	} else {
            		spcMaxAmount = custSpecialCharge.getMaximumAmount();
            	}
            } else {
            	// With no customer price, a limit stays 0 unless the special charge itself is
            	// flagged as having it. A limit of 0 disables the clamp below.
            	if (custSpecialCharge.isHasMinim()) {
            		spcMinAmount = custSpecialCharge.getMinimumAmount();
            	}
            	
            	if (custSpecialCharge.isHasMaxim()) {
            		spcMaxAmount = custSpecialCharge.getMaximumAmount();
            	}
            }
            
            //check for minimum only if custSpecialCharge has minim property.
            //check just if the spcMinAmount is greater than zero, cannot calculate   
            if (custSpecialCharge.isHasMinim() && amount < spcMinAmount && spcMinAmount > 0 && amount > 0) 
                amount = spcMinAmount;
            
            //check for maximum only if custSpecialCharge has maxim property
            //check just if the spcMaxAmount is greater than zero, cannot calculate
            if (custSpecialCharge.isHasMaxim() && amount > spcMaxAmount && spcMaxAmount > 0 && amount > 0) 
                amount = spcMaxAmount;
                        
            //if the overAmount is zero, the invoice line can not be stored and it will be deleted from 
            //the invoice
            if (overAmount == 0) {
                sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceLineVarious.getID());
                stmt.execute();
                return;
            }
                            
            DbUtils.close(stmt);
            // The basis amount is written to INVOICELINEVARIOUS, and the computed charge is
            // written to INVOICELINE. The object is updated only after both statements have run.
            sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?, " + 
                " INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  WHERE " + 
                "INVOICELINEVARIOUS.INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setDouble(3, overAmount);            
            stmt.setLong(4, invoiceLineVarious.getID());
            stmt.execute();  
            DbUtils.close(stmt);
            sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?, " + 
                " INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  WHERE " + 
                "INVOICELINE.INVOICELINE_ID = ? ";            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setDouble(3, amount);
            stmt.setLong(4, invoiceLineVarious.getID());
            stmt.execute();  
            invoiceLineVarious.setAmount(amount);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {  
            DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public InvoiceLineVarious getSpecialChargeInvoiceLine(Transaction trans, String specialChargeCode,
        long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = 
                " SELECT A.INVOICELINE_ID, B.PERCENTAGE " +
                " FROM INVOICELINE A, INVOICELINETYPE, INVOICELINEVARIOUS B " +
                " where A.CODE = ? AND A.INVOICELINETYPE_ID = INVOICELINETYPE.INVOICELINETYPE_ID  " +
                " AND INVOICELINETYPE.TYPE = ? AND A.INVOICEHEADER_ID = ?  " +
                " and B.INVOICELINE_ID = A.INVOICELINE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, specialChargeCode);
            // invoice line type of special charge lines
            stmt.setInt(2, 16);
            stmt.setLong(3, invoiceHeaderID);
            rs = stmt.executeQuery();
            
            // The method returns null when this invoice has no special charge line with the code.
            // If several match, only the first row is used.
            if (!rs.next()) {
                return null;
            }
            InvoiceLineVarious ilv = new InvoiceLineVarious(rs.getLong(1));
            // The type's details are loaded separately after the line info. The code is then set
            // from the argument, so the returned line carries the code that was searched for.
            this.loadInfo(trans, ilv);
            pdInvoiceLineType.loadInfo(trans, ilv.getInvoiceLineType());
			ilv.setCode(specialChargeCode);
            return ilv;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public ArrayList getSoilCountInvLines(Transaction trans, long invoiceHeaderID)
        throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;       
        
        try {
            //for the inv lines for all products - from all inv groups of an inv header, 
            //retrieve the inv qty
            String sqlStatement = 
                "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, INVLINEPROD.SIZEDEFINITION_LINK_ID, " +
                "INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, INVLINEPROD.DELAYEDEVENEXCHANGE " +
                "from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
                "where INVLINE.INVOICEHEADER_ID = ? and INVLINE.INVOICELINETYPE_ID = 1 " +
                "and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID and INVLINEPROD.BILLINGMETHOD != 0 " +
                "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
                "union all " +
                "select INVLINE.LINENUMBER, INVLINEPROD.PRODUCT_LINK_ID, INVLINEPROD.SIZEDEFINITION_LINK_ID, " +
                "INVLINEPROD.FINISHINGMETHOD_ID, INVLINEPROD.INVENTORYQTY, INVLINEPROD.DELAYEDEVENEXCHANGE " +
                "from INVOICELINE INVLINE, INVOICELINEPRODUCT INVLINEPROD " +
                "where INVLINE.INVOICEHEADER_ID = ? and INVLINE.INVOICELINETYPE_ID = 2 " +
                "and INVLINE.INVOICELINE_ID = INVLINEPROD.INVOICELINE_ID and INVLINEPROD.BILLINGMETHOD != 0 " +
                "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) " +
                "and not exists " +
                "(select * " +
                "from INVOICELINE INVLINE1, INVOICELINEPRODUCT INVLINEPROD1 " +
                "where INVLINE1.INVOICEHEADER_ID = ? and INVLINE1.INVOICELINETYPE_ID = 1 " +
                "and INVLINE1.INVOICELINE_ID = INVLINEPROD1.INVOICELINE_ID and INVLINEPROD1.BILLINGMETHOD != 0 " +
                "and INVLINEPROD1.PRODUCT_LINK_ID = INVLINEPROD.PRODUCT_LINK_ID " + 
                "and INVLINEPROD1.SIZEDEFINITION_LINK_ID = INVLINEPROD.SIZEDEFINITION_LINK_ID "
                + "and INVLINEPROD1.FINISHINGMETHOD_ID = INVLINEPROD.FINISHINGMETHOD_ID "
                + "and INVLINEPROD.SOILCOUNTMETHOD in (1, 3) )"				
                + "order by 2, 4, 3";
            stmt = con.prepareStatement(sqlStatement);
            // The same header id is bound three times, once for each placeholder: the first
            // branch, the second branch and the subquery.
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, invoiceHeaderID);
            stmt.setLong(3, invoiceHeaderID);
            rs = stmt.executeQuery();
            // The fetch size is only used as the list's starting capacity. The list grows as rows
            // are read.
            al = new ArrayList(rs.getFetchSize());
            
            while (rs.next()) {
                // The returned lines are not loaded from the database. They hold only the selected
                // columns and objects that carry nothing but an id.
                InvoiceLineProduct invLineProduct = new InvoiceLineProduct();
                invLineProduct.setLineNumber(rs.getInt(1));
                invLineProduct.setProduct(new Product(rs.getLong(2)));
                invLineProduct.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                invLineProduct.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                invLineProduct.setInventoryQty(rs.getDouble(5));
                invLineProduct.setDelayedEvenExchange(rs.getInt(6));
                al.add(invLineProduct);
            }            
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
          DbUtils.close(rs, stmt);          
        }
    }

    
    @Override
    public double getSumOfAmountsOrAdjustments(Transaction trans, long invoiceHeaderID)
        throws ServerArchipelException {     
        SelectionCriteria sc = new SelectionCriteria();
        // This limits the sum to extended lines of this invoice, with an extra condition on
        // invoice line type 14.
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        sc.addCondition("extend", 1, "Y", 9);        
        sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 
            9);
               
        return getSumOfAmountsOrAdjustments(trans, sc);
    }

    
    /**
     * For the invoicelines from the selection criteria that have the extend property with value
     * 'Y' the method returns a sum: if the amounts are not equal to zero and the adjusted fld 
     * has value - the sum is the sum of the adjusted else the sum will be the sum of the amnt 
     * fld, for the lines that have the amnt fld value zero the sum of the lines will be the sum
     * of the adjusted amounts 
     */
    @Override
    public double getSumOfAmountsOrAdjustments(Transaction trans, SelectionCriteria sc)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;
        double totalAmounts = 0.0;
        
        try {
            //the total amount for the lines with extend property 'Y', for the lines that 
            //are marked for adjustments or whose amnt fld is zero(reference the slip amnts)
            String sqlStatement = " select SUM(A.ADJUSTEDAMOUNT) from INVOICELINE A WHERE 0 = 0 ";
            
            // The same WHERE text and the same criteria feed both queries, so the bind values
            // match the placeholders in number and order both times.
            String sqlWhere = getSQLWhere(sc);                         
            if(sqlWhere != null)
                sqlStatement += "AND" +  sqlWhere;
            
            // Lines with a zero amount or an adjustment reason add their adjusted amount.
            String sqlWhereTemp = sqlStatement + " AND ( A.AMOUNT = 0 OR A.adjustmentreason_id is not null) ";
            stmt = con.prepareStatement(sqlWhereTemp);
            
            if (sc != null)
                doBindVariables(stmt, sc); 
            
            rs = stmt.executeQuery();
           
            if (rs.next()) 
                totalAmounts = rs.getDouble(1);
            
            // The first statement is closed here because the variables are reused for the second
            // query. The finally block closes only the last ones.
            rs.close();
            stmt.close();
            
            //the total amount for the lines with extend property 'Y', for the lines that 
            //have the amnt fld validated 
            sqlStatement = " select SUM(A.AMOUNT) from INVOICELINE A WHERE 0 = 0 ";
            
            //the conditions for the sc has to be concatenated to the query because the 
            //ArrayList parameter values of type(name and value) must be identical in number 
            //and order to correspond to the '?' characters in the sql query 
            if (sqlWhere != null)
                sqlStatement += "AND" +  sqlWhere;                    
           
            // Lines with a nonzero amount and no adjustment reason add their own amount. nvl
            // treats a missing reason as 0.
            sqlWhereTemp = sqlStatement + " AND A.AMOUNT != 0 AND nvl(A.adjustmentreason_id, 0) = 0 ";
                      
            stmt = con.prepareStatement(sqlWhereTemp);
            if (sc != null)
                doBindVariables(stmt, sc); 
            rs = stmt.executeQuery();
           
            if (rs.next()) 
                totalAmounts += rs.getDouble(1);
            
            return totalAmounts;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        } finally {
            DbUtils.close(rs, stmt);          
        }
    }

    
    /**
     * for the invoicelines of an invoice for that the minim amount calc flag is set
     * the total sum should be calculated; for the current invoicelines that are 
     * subject to minim calculation the minim amount line will be added or not to
     * the current invoicelines
     */
    @Override
    public boolean shouldAddMinInvAmountLine(Transaction trans, double minInvoiceAmountPerCustomer, 
        InvoiceLine invoiceLine, boolean isCalledForDelete)
        throws ServerArchipelException {     
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
        ArrayList al = null;
        String sqlStatement = "";
        
        try {
            double totalAmount = 0.0;
            
            sqlStatement = 
            	" select SUM(IL.AMOUNT) from INVOICELINE IL WHERE " +
                	" IL.INVOICEHEADER_ID = ? AND IL.SUBJECTTOMINIMUM = 'Y' and " +
                	" IL.EXTEND = 'Y' ";
            
            // A line already stored is excluded from the database sum, so its old amount is not
            // counted. Its current amount is added below instead.
            if (invoiceLine.getID() > 0)
            	sqlStatement += " AND IL.INVOICELINE_ID <> ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, invoiceLine.getInvoiceHeader().getID());
            if (invoiceLine.getID() > 0)
            	stmt.setLong(2, invoiceLine.getID());
            
            rs = stmt.executeQuery();
            
            if (rs.next())
                totalAmount = rs.getDouble(1);
            
            // The line's own amount counts only if its type is included in the minimum calculation
            // and the call is not for a delete.
            if (invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc() && !isCalledForDelete)
            	totalAmount += invoiceLine.getAmount();
            
            // For example, with a minimum of 50, other lines summing to 30 and this line at 15,
            // the total is 45, so the method returns true. A negative total never adds the minimum
            // line.
            if (totalAmount >= 0 && totalAmount < minInvoiceAmountPerCustomer) 
                return true;
            else 
        		return false;
              
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	// When the handler returns instead of throwing, the method answers false, so no
        	// minimum line is added.
        	return false;
        } finally {
            DbUtils.close(rs, stmt);          
        }
    }

    /**
     * Sums only the upward adjustments (adjusted amount above amount) of extended lines with an
     * adjustment reason, leaving out line type 14. SUM over no matching rows yields SQL NULL,
     * which getDouble reads as 0, so an invoice without such lines returns 0. Example: lines
     * adjusted 100→120 and 50→40 give 20, since the second difference is negative and filtered
     * out.
     */
    @Override
    public double getSumOfInvoiceLinePlusAdjustments(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(new StringBuilder()
                    .append(" select SUM(IL.ADJUSTEDAMOUNT-IL.AMOUNT)")
                    .append(" from INVOICELINE IL")
                    .append(" WHERE  IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and  IL.ADJUSTEDAMOUNT-IL.AMOUNT > 0")
                    .append(" and IL.EXTEND = 'Y' ")
                    .append("  AND IL.INVOICELINETYPE_ID != ").append(String.valueOf(14))
                    .toString());
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            // An aggregate query always returns one row, so the 0 branch covers only a driver that
            // returns none.
            if (!(rs.next())) return 0d; else return rs.getDouble(1);
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return 0d;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts lines of type 16 with the given code whose header has a status of type "IN" and code
     * "1". Returns true when at least one such line exists.
     */
    @Override
    public boolean hasUnSettledInvoiceLine(Transaction trans, String specialChargeCode) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasUnSettledInvoiceLine = false;
        try {
            stmt = con.prepareStatement(new StringBuilder()
                    .append(" select COUNT(*)")
                    .append(" from INVOICEHEADER IH, STATUS S, INVOICELINE IL")
                    .append(" WHERE  IH.STATUS_ID = S.STATUS_ID")
                    .append(" AND S.STATUSTYPE = ? ")
                    .append(" AND S.CODE = ? ")
                    .append(" AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID")
                    .append(" AND IL.INVOICELINETYPE_ID = ? ")
                    .append(" AND IL.CODE = ? ")
                    .toString());
            stmt.setString(1, "IN");
            stmt.setString(2, "1");
            // The type id is bound as a string here, while the other queries put it into the SQL
            // as a literal.
            stmt.setString(3, String.valueOf(16));
            stmt.setString(4, specialChargeCode);
            rs = stmt.executeQuery();
            // COUNT always yields a row, so this throw is reached only if the driver returns no
            // row at all.
            if (!(rs.next())) throw new SQLException("", "", obvatia.exceptions.ExceptionHandlerServer.NO_DATA_FOUND);
            long rows = rs.getLong(1);
            hasUnSettledInvoiceLine = (rows > 0);
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return hasUnSettledInvoiceLine;
    }

    /**
     * Mirror of getSumOfInvoiceLinePlusAdjustments for downward adjustments: only lines whose
     * amount exceeds the adjusted amount count. Example: 100→80 and 50→60 give 20.
     */
    @Override
    public double getSumOfInvoiceLineMinusAdjustments(Transaction trans, long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(new StringBuilder()
                    .append(" select SUM(IL.AMOUNT-IL.ADJUSTEDAMOUNT)")
                    .append(" from INVOICELINE IL")
                    .append(" WHERE  IL.INVOICEHEADER_ID = ? AND IL.adjustmentreason_id is not null and  IL.AMOUNT-IL.ADJUSTEDAMOUNT > 0")
                    .append(" and IL.EXTEND = 'Y' ")
                    .append(" AND IL.INVOICELINETYPE_ID != ").append(String.valueOf(14))
                    .toString());
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            if (!(rs.next())) return 0d; else return rs.getDouble(1);
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return 0d;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Inserts one COSTREPORTINFO row per element, all tied to invoiceLineID. Every element must be
     * a CostCenterReport with a non-null cost center, or the cast or getID call fails. An empty
     * list inserts nothing.
     */
    @Override
    public void createCostCenterReport(Transaction trans, long invoiceLineID, java.util.ArrayList costReportInfoLines) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Taken once so every row written by this call carries the same timestamp.
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "insert into COSTREPORTINFO(INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP, MINIMUMQTY, DELIVEREDQTY) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            java.util.Iterator it = costReportInfoLines.iterator();
            while (it.hasNext()) {
                obvatia.bl.billing.CostCenterReport cri = (obvatia.bl.billing.CostCenterReport) it.next();
                // The statement is reused for every element, so old parameters are cleared before
                // each row is bound.
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                stmt.setLong(2, cri.getCostCenter().getID());
                stmt.setLong(3, cri.getWeek());
                stmt.setLong(4, cri.getYear());
                stmt.setDouble(5, cri.getQuantity());
                stmt.setDouble(6, cri.getAmount());
                stmt.setLong(7, trans.getSysUserID());
                stmt.setTimestamp(8, timestamp);
                stmt.setDouble(9, cri.getMinimumQty());
                stmt.setDouble(10, cri.getDeliveredQty());
                stmt.execute();
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(stmt);
        }
    }

    /**
     * Inserts one COSTCENTERINVOICELINE row per CostCenterInvoiceLine, keeping the original amount
     * next to the current amount.
     */
    @Override
    public void createCostCenterInvoiceLines(Transaction trans, long invoiceLineID, java.util.ArrayList costCenterInvoiceLines) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "insert into COSTCENTERINVOICELINE(INVOICELINE_ID, COSTCENTER_LINK_ID, QUANTITY, AMOUNT,ORIGINALAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            java.util.Iterator it = costCenterInvoiceLines.iterator();
            int idx = 1;
            while (it.hasNext()) {
                // Reset for each row so the parameters always start at position 1 in column order.
                idx = 1;
                obvatia.bl.billing.CostCenterInvoiceLine cri = (obvatia.bl.billing.CostCenterInvoiceLine) it.next();
                stmt.clearParameters();
                stmt.setLong(idx++, invoiceLineID);
                stmt.setLong(idx++, cri.getCostCenter().getID());
                stmt.setDouble(idx++, cri.getQuantity());
                stmt.setDouble(idx++, cri.getAmount());
                stmt.setDouble(idx++, cri.getOriginalAmount());
                stmt.setLong(idx++, trans.getSysUserID());
                stmt.setTimestamp(idx++, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(stmt);
        }
    }

    /**
     * Inserts INVOICELINEADDITION rows. An addition without a wearer employment is stored with a
     * NULL link instead of failing.
     */
    @Override
    public void createInvoiceLineAddition(Transaction trans, long invoiceLineID, java.util.ArrayList invoiceLineAdditions) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "insert into INVOICELINEADDITION(INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID, WEEK, YEAR, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, SEQUENCENUMBER) values (?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            java.util.Iterator it = invoiceLineAdditions.iterator();
            while (it.hasNext()) {
                obvatia.bl.billing.InvoiceLineAddition ila = (obvatia.bl.billing.InvoiceLineAddition) it.next();
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                if (ila.getWearerEmployment() != null) {
                    stmt.setLong(2, ila.getWearerEmployment().getID());
                } else {
                    stmt.setNull(2, java.sql.Types.NUMERIC);
                }
                stmt.setLong(3, ila.getWeek());
                stmt.setLong(4, ila.getYear());
                stmt.setDouble(5, ila.getQuantity());
                stmt.setLong(6, trans.getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.setLong(8, ila.getSequenceNumber());
                stmt.execute();
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(stmt);
        }
    }

    /**
     * Returns a mixed list: first four Integers in the order min year, max year, min week of the
     * min year, max week of the max year. After them comes one CostCenterInvoiceAmounts per cost
     * center, in cost center code order. Callers must read the first four entries by position
     * before the amount objects.
     */
    @Override
    public java.util.ArrayList getCostCenterReports(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.util.ArrayList costReportInfoLines = new java.util.ArrayList();
        try {
            String sqlStatement = "SELECT MIN(YEAR), MAX(YEAR) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            // MIN/MAX over no rows still return one row with NULLs, which getInt reads as 0. So an
            // invoice line without report rows yields years and weeks of 0, not an early return.
            if (!(rs.next())) return costReportInfoLines;
            int minYear = rs.getInt(1);
            int maxYear = rs.getInt(2);
            // The statement variable is reused, so each statement is closed before the next one is
            // prepared.
            obvatia.dal.DbUtils.close(stmt);
            sqlStatement = "SELECT MIN(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            stmt.setInt(2, minYear);
            rs = stmt.executeQuery();
            if (!(rs.next())) return costReportInfoLines;
            int minWeek = rs.getInt(1);
            obvatia.dal.DbUtils.close(stmt);
            sqlStatement = "SELECT MAX(WEEK) FROM COSTREPORTINFO WHERE INVOICELINE_ID = ? AND YEAR = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            stmt.setInt(2, maxYear);
            rs = stmt.executeQuery();
            if (!(rs.next())) return null;
            int maxWeek = rs.getInt(1);
            costReportInfoLines.add(Integer.valueOf(minYear));
            costReportInfoLines.add(Integer.valueOf(maxYear));
            costReportInfoLines.add(Integer.valueOf(minWeek));
            costReportInfoLines.add(Integer.valueOf(maxWeek));
            obvatia.dal.DbUtils.close(stmt);
            sqlStatement = new StringBuilder()
                    .append(" SELECT COSTREPORTINFO.COSTCENTER_LINK_ID, CODE, DESCRIPTION, WEEK, YEAR, QUANTITY, MINIMUMQTY, DELIVEREDQTY ")
                    .append(" FROM COSTREPORTINFO, COSTCENTER_LINK")
                    .append(" WHERE INVOICELINE_ID = ?")
                    .append(" AND  COSTREPORTINFO.COSTCENTER_LINK_ID = COSTCENTER_LINK.COSTCENTER_LINK_ID ")
                    .append(" ORDER BY CODE, YEAR, WEEK ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            // -1 never matches a real id, so the first row always starts a new cost center.
            long previousCCID = -1L;
            obvatia.bl.billing.CostCenterInvoiceAmounts ccia = null;
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            boolean newCostCenter = false;
            while (rs.next()) {
                newCostCenter = false;
                obvatia.bl.customer.CostCenter cc = new obvatia.bl.customer.CostCenter(rs.getLong(1));
                cc.setCode(rs.getString(2));
                cc.setDescription(rs.getString(3));
                // Rows arrive ordered by code, so all rows of one cost center are adjacent. A new
                // amounts object starts only when the id changes.
                if (cc.getID() != previousCCID) {
                    previousCCID = cc.getID();
                    ccia = new obvatia.bl.billing.CostCenterInvoiceAmounts(cc, minYear, maxYear);
                    newCostCenter = true;
                }
                int crtWeek = rs.getInt(4);
                int crtYear = rs.getInt(5);
                // Column 6 is QUANTITY in the select list, and that value is what goes into
                // setAmount.
                double amount = rs.getDouble(6);
                ccia.setAmount(crtYear, crtWeek, amount);
                // The object is added to the list once, when first created. Later rows of the same
                // cost center update it through the reference already in the list.
                if (newCostCenter) {
                    costReportInfoLines.add(ccia);
                }
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            try {
                obvatia.dal.DbUtils.close(stmt);
                obvatia.dal.DbUtils.close(rs);
            } catch (Exception e) {
                obvatia.exceptions.ExceptionHandlerServer.handle(e);
            }
        }
        return costReportInfoLines;
    }

    /**
     * Removes all cost center report rows, cost center lines and line additions of one invoice
     * line.
     */
    @Override
    public void deleteCostCenterInfo(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();
            // Each statement is closed before the variable takes the next one. The finally block
            // closes only the last.
            obvatia.dal.DbUtils.close(stmt);
            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();
            obvatia.dal.DbUtils.close(stmt);
            stmt = con.prepareStatement("delete INVOICELINEADDITION where INVOICELINE_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.execute();
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(stmt);
        }
    }

    /**
     * Removes report and cost center rows for one cost center of the line. Unlike the overload
     * above, invoice line additions are left in place.
     */
    @Override
    public void deleteCostCenterInfo(Transaction trans, long invoiceLineID, long costCenterID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("delete COSTREPORTINFO where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();
            obvatia.dal.DbUtils.close(stmt);
            stmt = con.prepareStatement("delete COSTCENTERINVOICELINE where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ? ");
            stmt.setLong(1, invoiceLineID);
            stmt.setLong(2, costCenterID);
            stmt.execute();
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
        } finally {
            obvatia.dal.DbUtils.close(stmt);
        }
    }

    /**
     * Looks at no more than two distinct cost center ids used by the line. The first becomes the
     * returned CostCenter's id. The second, if present, is carried in its system user id field;
     * -999 there means only one id was found. With no rows the id stays -1.
     */
    @Override
    public obvatia.bl.customer.CostCenter getCostCenter(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT DISTINCT COSTCENTER_LINK_ID FROM COSTREPORTINFO WHERE INVOICELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            long id1 = -1L;
            long id2 = -1L;
            boolean gata = false;
            // gata stops the loop once the second id is read, so further ids are never inspected.
            while (rs.next() && !gata) {
                if (id1 == -1) {
                    id1 = rs.getLong(1);
                } else {
                    id2 = rs.getLong(1);
                    gata = true;
                }
            }
            obvatia.bl.customer.CostCenter cc = new obvatia.bl.customer.CostCenter(id1);
            if (id2 == -1L) {
                cc.setSystemUserID(Long.valueOf(-999));
            } else {
                cc.setSystemUserID(id2);
            }
            return cc;
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sums the amounts of extended lines of the invoice except tax lines (line type 18), filtered
     * by taxType when the session uses the US tax definition and by taxGroupCode otherwise. The
     * unused argument of the two is ignored.
     */
    @Override
    public double getAmountForTax(Transaction trans, long invoiceHeaderID, int taxType, String taxGroupCode) throws ServerArchipelException {
        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The tax line type is looked up by type 18 and its id is put into the SQL, not the
            // type number itself.
            obvatia.bl.billing.InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);
            double overAmount = 0d;
            String sqlStatement = new StringBuilder()
                    .append(" SELECT SUM(AMOUNT)")
                    .append(" FROM INVOICELINE ")
                    .append(" where INVOICELINE.INVOICEHEADER_ID = ? ")
                    .append("AND INVOICELINE.EXTEND = 'Y' ")
                    .append("AND INVOICELINE.INVOICELINETYPE_ID <> ")
                    .append(String.valueOf(invoiceLineTypeTax.getID()))
                    .toString();
            if (isTaxDefinitionUS) {
                sqlStatement += " AND INVOICELINE.TAXTYPE = ? ";
            } else {
                sqlStatement += " AND INVOICELINE.TAXGROUPCODE = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            // Parameter 2 must match the column chosen above: an int for TAXTYPE, a string for
            // TAXGROUPCODE.
            if (isTaxDefinitionUS) {
                stmt.setInt(2, taxType);
            } else {
                stmt.setString(2, taxGroupCode);
            }
            rs = stmt.executeQuery();
            // SUM over no matching lines yields NULL, read here as 0.
            if (rs.next()) {
                overAmount = rs.getDouble(1);
            }
            return overAmount;
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return 0d;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same sum as getAmountForTax, but always filtered by tax group code, whatever the session's
     * tax definition.
     */
    @Override
    public double getAmountForStatesForTaxEU(Transaction trans, long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            obvatia.bl.billing.InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);
            double overAmount = 0d;
            String sqlStatement = new StringBuilder()
                    .append(" SELECT SUM(AMOUNT)")
                    .append(" FROM INVOICELINE ")
                    .append(" where INVOICELINE.INVOICEHEADER_ID = ? ")
                    .append("AND INVOICELINE.EXTEND = 'Y' ")
                    .append("AND INVOICELINE.INVOICELINETYPE_ID <> ")
                    .append(String.valueOf(invoiceLineTypeTax.getID()))
                    .append(" AND ")
                    .append(" INVOICELINE.TAXGROUPCODE = ? ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, invoiceHeaderID);
            stmt.setString(index++, taxGroupCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                overAmount = rs.getDouble(1);
            }
            return overAmount;
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return 0d;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

	@Override
	public double getAmountForStatesForTaxUS(final Transaction trans, final long invoiceHeaderID, final int taxType, final long taxGroupID, final long statesID)
			throws ServerArchipelException {

		// check if Tax Definition is US
		AppServer.getInstance().isTaxDefinitionUS(getSession());

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Line type 18 is excluded from the sum, so existing tax lines never count toward
			// their own taxable base.
			InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);
			double overAmount = 0.0;

			String sqlStatement = new StringBuilder().append(" SELECT SUM(AMOUNT) FROM INVOICELINE ")
					.append(" where INVOICELINE.INVOICEHEADER_ID = ?")
					.append(" AND INVOICELINE.EXTEND = 'Y'")
					.append(" AND INVOICELINE.INVOICELINETYPE_ID <> ")
					.append(String.valueOf(invoiceLineTypeTax.getID()))
					.append(" AND ")

					// to find out if the taxgroup from INVOICELINE is the same
					// as suppressStates
					// this mean we should out of the sum Statetax for this
					// taxgroup
					.append("not exists (select stg.states_id from statetaxgroup stg, statestaxrate str, TAXGROUP TG \n")
					.append(" where stg.states_id = str.states_id and str.taxtype = INVOICELINE.TAXTYPE and\n")
					.append(" stg.taxgroup_id = TG.TAXGROUP_ID \n")
					.append(" and INVOICELINE.TAXGROUPCODE = TG.CODE and stg.suppressstatetax = 'Y' and stg.states_id = ? ) ")
					.append(" AND INVOICELINE.TAXTYPE = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, invoiceHeaderID);
			stmt.setLong(index++, statesID);
			stmt.setInt(index++, taxType);
			rs = stmt.executeQuery();

			// SUM over no rows returns SQL NULL, which getDouble reads as 0.0, so an empty invoice
			// gives 0.
			if (rs.next()) {
				overAmount = rs.getDouble(1);
			}
			return overAmount;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are handled by the exception handler and 0.0 is returned, which callers
			// cannot tell apart from an empty sum.
			return 0.0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long updateAmountForTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final int taxType, final String taxGroupCode)
			throws ServerArchipelException {
		return updateAmountForTaxInvoiceLine(trans, taxInvoiceLine, taxType, taxGroupCode, 0);
	}

	@Override
	public long updateAmountForTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final int taxType, final String taxGroupCode,
			final int roundTotalAmntInvoice) throws ServerArchipelException {

		AppServer.getInstance().isTaxDefinitionUS(getSession());

		double overAmount;
		// The taxable base is computed before the rounding below. For example, a base of 250.00 at
		// 8.25% with 2 decimals gives 20.63; in mode 3 it gives 21.
		overAmount = getAmountForTax(trans, taxInvoiceLine.getInvoiceHeader().getID(), taxType, taxGroupCode);

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();

			// rounding mode 3 rounds the result to whole units
			double amount = (roundTotalAmntInvoice == 3) ? ABSUtil.round((overAmount * taxInvoiceLine.getPercentage() / 100), 0)
					: ABSUtil.round((overAmount * taxInvoiceLine.getPercentage() / 100), decimals);

			// A tax amount that rounds to zero deletes the tax line and returns -1 in place of the
			// line id, so callers must not keep using the id. The INVOICELINEVARIOUS row is not
			// touched on this path.
			if (amount == 0.0) {
				// delete invoice line
				final String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, taxInvoiceLine.getID());

				stmt.execute();
				return -1;
			} else {
				// update amount of inv line
				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?,  INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  "
						+ "WHERE INVOICELINE.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, amount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();

				// The statement is closed before it is reused, because the finally block only
				// closes the last statement.
				DbUtils.close(stmt);

				// update overamount of invoice line various
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?,  INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  "
						+ "WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmount);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();

			}
			return taxInvoiceLine.getID();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On error the line id is still returned, so success cannot be detected from the
			// return value.
			return taxInvoiceLine.getID();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final double tmpOverAmountForStates)
			throws ServerArchipelException {
		return updateAmountForStatesTaxInvoiceLine(trans, taxInvoiceLine, tmpOverAmountForStates, 0);
	}

	@Override
	public long updateAmountForStatesTaxInvoiceLine(final Transaction trans, final InvoiceLineVarious taxInvoiceLine, final double overAmountForStatesParam,
			final int roundTotalAmntInvoice) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		double overAmountForStates = overAmountForStatesParam;

		try {
			int decimals = taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();

			// rounding mode 3 rounds the result to whole units
			overAmountForStates = (roundTotalAmntInvoice == 3) ? ABSUtil.round(overAmountForStates, 0) : ABSUtil.round(
					overAmountForStates, decimals);

			if (overAmountForStates == 0.0) {
				final String sqlStatement = "DELETE INVOICELINE WHERE INVOICELINE.INVOICELINE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, taxInvoiceLine.getID());
				stmt.execute();
				return -1;
			} else {

				String sqlStatement = "UPDATE INVOICELINE SET INVOICELINE.SYSTEMUSER_ID = ?,  INVOICELINE.TIMESTAMP = ?, INVOICELINE.AMOUNT = ?  "
						+ "WHERE INVOICELINE.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

				// The stored line amount is the rounded base times the percentage, rounded again.
				// For example, a base of 100.004 at 2 decimals becomes 100.00, and at 6% gives
				// 6.00. OVERAMOUNT stores the rounded base.
				stmt.setDouble(3, (roundTotalAmntInvoice == 3) ? ABSUtil.round(
						(overAmountForStates * taxInvoiceLine.getPercentage() / 100), 0) : ABSUtil.round(
						(overAmountForStates * taxInvoiceLine.getPercentage() / 100), decimals));

				stmt.setLong(4, taxInvoiceLine.getID());

				stmt.execute();

				DbUtils.close(stmt);

				// update overamount of invoice line various
				sqlStatement = "UPDATE INVOICELINEVARIOUS SET INVOICELINEVARIOUS.SYSTEMUSER_ID = ?,  INVOICELINEVARIOUS.TIMESTAMP = ?, INVOICELINEVARIOUS.OVERAMOUNT = ?  "
						+ "WHERE INVOICELINEVARIOUS.INVOICELINE_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, trans.getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setDouble(3, overAmountForStates);
				stmt.setLong(4, taxInvoiceLine.getID());
				stmt.execute();
			}
			return taxInvoiceLine.getID();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return taxInvoiceLine.getID();
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public ArrayList processPossibleLossInvoiceLine(final Transaction trans, final long customerID, final Date invoiceDate, final int garmentInsurance,
			final int weeksWarnLossCharge, final boolean processLossInSettlement) throws ServerArchipelException {
		ArrayList wiLines = null;
		// Only garmentInsurance modes 2 and 3 are processed; every other mode returns null. The
		// inventories to invoice are selected from the date weeksWarnLossCharge weeks before
		// invoiceDate, e.g. 2 weeks gives invoiceDate minus 14 days.
		if (garmentInsurance == 2 || garmentInsurance == 3) {
			ArrayList wiList = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(trans, customerID,
					ABSUtil.getDatePlusDays(invoiceDate, (-1) * weeksWarnLossCharge * 7), weeksWarnLossCharge, true);
			// An empty or null list returns null, even when processLossInSettlement is true.
			if (wiList == null || wiList.size() < 1) {
				return wiLines;
			}

			// The result list is built only in settlement mode; in any other case the method
			// returns null after the updates.
			if (processLossInSettlement) {
				wiLines = new ArrayList(wiList.size());
			}
			Iterator it = wiList.iterator();
			while (it.hasNext()) {
				WearerInventory wi = (WearerInventory) it.next();
				// set the returned quantity to the circulating inventory (column type 4: integer)
				updateColumn(trans, "WEARERINVENTORY", "RETURNEDQTY", wi.getID(), Integer.valueOf(wi.getCircInventory()), 4);
				if (processLossInSettlement) {
					wiLines.add(wi);
				}
			}

		}
		return wiLines;
	}

	// for processLossInSettlement mode values are:
	// 0- PROCESS_LOSS_BEFORE_SETTLEMENT
	// 1- PROCESS_LOSS_FULL_DISCHARGE
	// 2- PROCESS_LOSS_DISCHARGE_UP_TO_FULL_LOSS_CHARGE
	// if processLossInSettlement > 0 (or within the weeks loss charge period) the returned
	// collection contains the ids of the processed wearer inventories
	@Override
	public ArrayList processLossInvoiceLine(final Transaction trans, final long customerID, final long productID, final long sizeID, final long finMethID,
			final long wearerEmploymentID, final Date invoiceDate, final double billedQty, final long subType, final int relatedProduct,
			final String referenceNumber, final int processLossInSettlement, final boolean weeksLossChargePeriod, final boolean isManualInvoice,
			final long invoiceLineID) throws ServerArchipelException {

		ArrayList wiLines = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int rows = 0;
		int processLossManualInvoice = 0;
		try {
			// A missing or unreadable setting is logged only and treated as 0, which means the
			// product list is always adjusted.
			processLossManualInvoice = AppServer.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			processLossManualInvoice = 0;
		}
		try {
			// The product list is adjusted only for plain lines (subType 0, relatedProduct 0).
			// With PROCESSLOSSMANUALINVOICE = 1, a manual invoice is included only when its line
			// has been credited; any other setting value skips this block.
			if (subType == 0L
					&& relatedProduct == 0
					&& (processLossManualInvoice == 0 || (processLossManualInvoice == 1 && (!isManualInvoice || (isManualInvoice && isInvoiceLineCredited(trans,
							invoiceLineID)))))) {
				// Adds billedQty to quantityreturned only on the row with the greatest
				// dateinactive for this customer/product/size/finishing method, and only if that
				// date lies before invoiceDate; if the latest row is not yet inactive at
				// invoiceDate, no row is changed.
				stmt = con.prepareStatement("update productlistpercustomer " + "\tset quantityreturned = quantityreturned + ?, "
						+ "systemuser_id = ?, " + "timestamp = ? " + "\twhere customer_id = ? and "
						+ "       product_id = ? and " + "       sizedefinition_id = ? and "
						+ "       finishingmethod_id = ? and " + "\t\t\t\tdateinactive < ? and "
						+ "       dateinactive = (select max(dateinactive) "
						+ "                       from productlistpercustomer "
						+ "                       where customer_id = ? and "
						+ "                             product_id = ? and "
						+ "                             sizedefinition_id = ? and "
						+ "                             finishingmethod_id = ?) ");

				stmt.setDouble(1, billedQty);
				stmt.setLong(2, trans.getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, customerID);
				stmt.setLong(5, productID);
				stmt.setLong(6, sizeID);
				stmt.setLong(7, finMethID);
				stmt.setDate(8, invoiceDate);
				stmt.setLong(9, customerID);
				stmt.setLong(10, productID);
				stmt.setLong(11, sizeID);
				stmt.setLong(12, finMethID);

				rows = stmt.executeUpdate();
				stmt.close();

				// Clamp pass: the increment above can push quantityreturned below zero when
				// billedQty is negative, so any negative value on the latest inactive row before
				// the invoice date is reset to 0.
				stmt = con.prepareStatement("update productlistpercustomer " + "\tset quantityreturned = 0 "
						+ "\twhere customer_id = ? and " + "       product_id = ? and "
						+ "       sizedefinition_id = ? and " + "       finishingmethod_id = ? and "
						+ "       quantityreturned < 0 and " + "\t\t\t\tdateinactive < ? and "
						+ "       dateinactive = (select max(dateinactive) "
						+ "                       from productlistpercustomer "
						+ "                       where customer_id = ? and "
						+ "                             product_id = ? and "
						+ "                             sizedefinition_id = ? and "
						+ "                             finishingmethod_id = ?) ");
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeID);
				stmt.setLong(4, finMethID);
				stmt.setDate(5, invoiceDate);
				stmt.setLong(6, customerID);
				stmt.setLong(7, productID);
				stmt.setLong(8, sizeID);
				stmt.setLong(9, finMethID);

				rows = stmt.executeUpdate();
				stmt.close();
			}

			if ((subType == 33L
					|| subType == 36L
					|| subType == 35L
					|| subType == 34L
					|| subType == 39L || subType == 1L)
					&& relatedProduct == 0) {

				// Update Circulation in Wearerinventory
				stmt = con.prepareStatement(new StringBuilder().append("update wearerinventory  ").append("\tset returnedqty = returnedqty + ")
						.append(processLossInSettlement == 2 && subType != 36L
								&& subType != 39L ? " CIRCINVENTORY " : " ? ")
						.append(", systemuser_id = ?, timestamp = ? ")
						.append(subType != 36L ? " " : "")
						.append("  where exists (select 1\n").append("          from uniqueitemfixedinfo, uniqueitemnonpool unp\n")
						.append("         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n")
						.append("         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n")
						.append("         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n")
						.append("        union\n").append("        select 1\n").append("          from nonuniqueitem non\n")
						.append("         where non.losschargeinvoiceline_id = ?\n")
						.append("         and non.wearerinventory_id = wearerinventory.wearerinventory_id ) ").toString());

				int i = 1;

				// Binding for the returnedqty increment: mode 0 adds billedQty, mode 1 adds 0. In
				// mode 2 a value is bound only for subTypes 36 and 39; for the other subTypes the
				// SQL uses CIRCINVENTORY and i stays at 1.
				if (processLossInSettlement == 0) {
					stmt.setDouble(i++, billedQty);
				} else if (processLossInSettlement == 1) {
					stmt.setDouble(i++, 0.0);
				} else {
					if (subType == 36L
							|| subType == 39L) {

						// process of all loss record for this garment is equal to a full discharge
						// (overwriting processLossInSettlement == 2)

						stmt.setDouble(i++, 0.0);
					}
				}

				// Either the user id or the increment is the first bound parameter, depending on
				// the branch above. Both losschargeinvoiceline_id placeholders (unique-item and
				// non-unique-item parts of the UNION) get the same invoiceLineID.
				stmt.setLong(i++, trans.getSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);
				rows = stmt.executeUpdate();
				stmt.close();

				i = 1;
				// update UIF
				if (weeksLossChargePeriod
						&& (subType != 36L && subType != 39L)) {

					// Records invoiceDate as the loss charge date on the unique items charged by
					// this invoice line; this runs only inside the weeks loss charge period and
					// never for subTypes 36 and 39.
					String updateUIF = "update uniqueitemfixedinfo\nset systemuser_id = ?, "
							+ "timestamp = ? , losschargedate = ?  where uniqueitemfixedinfo.losschargeinvoiceline_id = ?";

					stmt = con.prepareStatement(updateUIF);

					stmt.setLong(i++, trans.getSysUserID());
					stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
					stmt.setDate(i++, invoiceDate);
					stmt.setLong(i++, invoiceLineID);
					rows = stmt.executeUpdate();
					stmt.close();
				}

				// update if discharge should not be larger than circulation
				stmt = con
						.prepareStatement("update wearerinventory  "
								+ "\tset returnedqty = circinventory "
								+ "\twhere returnedqty > circinventory and   exists (select 1\n          from uniqueitemfixedinfo, uniqueitemnonpool unp\n         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n        union\n        select 1\n          from nonuniqueitem non\n         where non.losschargeinvoiceline_id = ?\n         and non.wearerinventory_id = wearerinventory.wearerinventory_id) ");

				i = 1;
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);

				rows = stmt.executeUpdate();
				stmt.close();

				// update if discharge should not be < 0
				stmt = con
						.prepareStatement("update wearerinventory  " + "\tset returnedqty = 0 "
								+ "\twhere returnedqty < 0 and   exists (select 1\n          from uniqueitemfixedinfo, uniqueitemnonpool unp\n         where uniqueitemfixedinfo.losschargeinvoiceline_id = ?\n         and uniqueitemfixedinfo.uniqueitem_id = unp.uniqueitem_id\n         and unp.wearerinventory_id = wearerinventory.wearerinventory_id\n        union\n        select 1\n          from nonuniqueitem non\n         where non.losschargeinvoiceline_id = ?\n         and non.wearerinventory_id = wearerinventory.wearerinventory_id)");

				i = 1;
				stmt.setLong(i++, invoiceLineID);
				stmt.setLong(i++, invoiceLineID);

				rows = stmt.executeUpdate();
				stmt.close();

				// collect the wearer inventories of the wearer for this product and size
				if (processLossInSettlement > 0
						|| (weeksLossChargePeriod
								&& (subType != 36L && subType != 39L))) {
					stmt = con
							.prepareStatement("select wi.wearerinventory_id "
									+ "\tfrom weareremployment we, wearerinventory wi "
									+ "\twhere we.weareremployment_id = wi.weareremployment_id and "
									+ "\twe.weareremployment_id = ? and "
									+ "\twi.product_id = ? and "
									+ "\twi.sizedefinition_id = ? ");
					stmt.setLong(1, wearerEmploymentID);
					stmt.setLong(2, productID);
					stmt.setLong(3, sizeID);

					rs = stmt.executeQuery();

					wiLines = new ArrayList();
					while (rs.next()) {
						wiLines.add(Long.valueOf(rs.getLong(1)));
					}
				}
			}

			// only unrelated products (relatedProduct == 2) are updated directly here
			if (relatedProduct == 2) {
				pdUnrelatedLoan.processUnrelatedLoan(trans, customerID, productID, sizeID, billedQty, referenceNumber, "billedforlossqty", true);
			}

		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// If an exception is handled, the updates already run on the caller's transaction
		// connection are not rolled back here.
		return wiLines;
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel) throws ServerArchipelException {

		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, true);
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel, final boolean updateInvoiceLine) throws ServerArchipelException {

		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, updateInvoiceLine, null);
	}

	@Override
	public void updateTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final ArrayList taxes, final boolean isTaxDefinitionUS,
			final TurnoverGroup[] turnoverGroups, final Customer customer, final Currency currency, final boolean turnoverGroupObligated,
			final boolean getTurnoverGroupOnCustomerLevel, final boolean updateInvoiceLine, final ArrayList taxAuthoritiesUS) throws ServerArchipelException {
		updateTurnoverGroupForInvoiceLine(trans, invoiceline, taxes, isTaxDefinitionUS, turnoverGroups, customer, currency, turnoverGroupObligated,
				getTurnoverGroupOnCustomerLevel, updateInvoiceLine, taxAuthoritiesUS, null);
	}

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
            Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair) throws ServerArchipelException {
        // Overloads supply null for each optional per-subtype table in turn; a null table makes
        // that line type use its entry in turnoverGroups.
        updateTurnoverGroupForInvoiceLine(trans,invoiceline,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair
                                                , TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(trans,invoiceline ,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesServiceCosts, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair
            , TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts,HashMap turnoverGroupsPerSubtypesLoss) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(trans,invoiceline ,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesServiceCosts,turnoverGroupsPerSubtypesLoss, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,
                                                  ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair,TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts, 
                                                  HashMap turnoverGroupsPerSubtypesLoss,TurnoverGroup[] turnoverGroupsPerSubtypesBudget) throws ServerArchipelException {

        boolean skip = false;
        Product product = null;
        WeighingCategory weighingCategory = null;
        TurnoverGroup tgSC = null;
        
        boolean hasEasyCare = false;
        try {
            // A failing module lookup is treated as "no EASYCARE", which only changes the overuse
            // label for type 11.
            hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
        }
        catch (Exception e) {
        	// module check failed: treat as not available
        }
        
        
        try {
	        // The first pass only loads what the second switch reads: the product (with its info
	        // loaded) for product-based types, the weighing category for types 3 and 4, and the
	        // special-charge turnover group for type 16. A line type whose object is not an
	        // InvoiceLineProduct surfaces here as a ClassCastException.
	        switch ((int)invoiceline.getInvoiceLineType().getID()) {
	        case 1 :
	            case 2 :
	            case 5 :
	            case 7 :
	            case 8 :
	            case 9 :
	            case 26 :
	            case 30 :
	            	// With trade enabled, a sale line (type 5) of subtype 5 takes its turnover
	            	// group from the subtype table in the second switch, so no product is loaded.
	            	// For those lines the product stays null, and the product code is then never
	            	// read.
	            	if(hasTrade() && invoiceline.getInvoiceLineType().getID() == 5L 
	            			&& invoiceline.getInvoiceLineSubType() == 5L) {
	            		break;
	            	}
	                product = ((InvoiceLineProduct)invoiceline).getProduct();
	                if (product != null) {
	                    pdProduct.loadInfo(trans, product);
	                    // A model product is replaced by its parent, so all turnover groups below
	                    // come from the parent product rather than the model.
	                    if (product.isModel()) {
	                        product = product.getParentProduct();
	                        pdProduct.loadInfo(trans, product);
	                    }
	                }
	                break;
	            case 3 :
	            case 4 :
	                weighingCategory = ((InvoiceLineProduct)invoiceline).getWeighingCategory();
	                pdWeighingCategory.loadInfo(trans, weighingCategory);
	                break;
	            case 16 :
	            	// With trade enabled, special charges of subtype 2 use the subtype-specific
	            	// turnover group, or the type-16 default when none is defined. The line is set
	            	// here already, and tgSC then carries the same value into case 16 of the
	            	// second switch.
	            	if(hasTrade() && invoiceline.getInvoiceLineSubType() == 2) {
	            		tgSC = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 16L, 2);
	            		if (tgSC != null) {
	                        invoiceline.setTurnoverGroup(tgSC);
	                    } else {
	                        // turnoverGroups is indexed by line-type ID, so it must be long enough
	                        // for every type ID used.
	                        invoiceline.setTurnoverGroup(turnoverGroups[16]);
	                    }
	            		break;
	            	}
	                // For all other special charges the turnover group is looked up by the line's
	                // code; the second switch assigns it to the line.
	                tgSC = getTGOfSpecialCharge(trans, invoiceline.getCode());
	                break;
	            default:
	                break;
	        }
        }
        catch (ClassCastException cce) {
            // Raised when a product or weighing-category line type is paired with an invoice line
            // that is not an InvoiceLineProduct.
            throw new ServerArchipelException(getSettlementResourceBundle().getString("msgCompleteSettlement_20"),
                "");

        }

        // lineType and message only build the error text thrown below when a turnover group is
        // obligatory but none was found.
        String lineType = "";
        String message = "";
        switch ((int)invoiceline.getInvoiceLineType().getID()) {
        case 1 :
            if (product != null) {
                lineType = product.getCode();
                message = getServerResourceBundle().getString("msqTg_notdef_for_product");
                // Subtype 7 is an advance invoice (see the inline note). Subtype 8, or subtype 4
                // or 0 on a header with a next-period start date, uses the corrections turnover
                // group. Subtypes 41 and 42 use the loan group, and subtype 44 the
                // rent-not-returned group. Everything else uses the plain rent group.
                if (invoiceline.getInvoiceLineSubType() == 7) { //advance invoice
                    invoiceline.setTurnoverGroup(product.getAdvanceTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 8 || ((invoiceline.getInvoiceLineSubType() == 4 || invoiceline.getInvoiceLineSubType() == 0) && invoiceline.getInvoiceHeader() != null && invoiceline.getInvoiceHeader().getNextPeriodStartDate() != null) ) {
                    invoiceline.setTurnoverGroup(product.getCorrectionsTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 41 || invoiceline.getInvoiceLineSubType() == 42) {
                	invoiceline.setTurnoverGroup(product.getLoanTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 44) {
                	invoiceline.setTurnoverGroup(product.getRentNotRetTurnoverGroup());
                } else {
                    invoiceline.setTurnoverGroup(product.getRentTurnoverGroup());
                }
            }
            else {
                lineType = getServerResourceBundle().getString("msgRENT");
                message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
                invoiceline.setTurnoverGroup(turnoverGroups[1]);
            }
            break;
        case 2 :
        	if(invoiceline.getInvoiceLineSubType() == 15) {
	        	lineType = product.getCode();
	            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
	            invoiceline.setTurnoverGroup(product.getWashCOGTurnoverGroup());
	        	break;
        	}
        // Type 2 lines whose subtype is not 15 fall through from case 2 and get the wash turnover
        // group here, just like type 26 lines.
        case 26 :
            lineType = product.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
            invoiceline.setTurnoverGroup(product.getWashTurnoverGroup());
            break;
        case 3 :
            lineType = weighingCategory.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_weighing_category");
            invoiceline.setTurnoverGroup(weighingCategory.getTurnoverGroup());
            break;
        case 4 :
            lineType = weighingCategory.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_weighing_category");
            invoiceline.setTurnoverGroup(weighingCategory.getTurnoverGroup());
            break;
        case 5 :
        	
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
        	if(hasTrade() && invoiceline.getInvoiceLineSubType() == 5L) {
        		TurnoverGroup tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 5L, 5);
        		if (tg != null) {
        			invoiceline.setTurnoverGroup(tg);
        		}
        		else {
        			if (product != null) {
                        lineType = product.getCode();
                    }
                    invoiceline.setTurnoverGroup(turnoverGroups[5]);
        		}
        	}
        	else {
	            lineType = product.getCode();
	            invoiceline.setTurnoverGroup(product.getSalesTurnoverGroup());
        	}
            break;
        case 6 :
            lineType = getServerResourceBundle().getString("msgREPAIR");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // The repair subtype is used directly as an array index, so the subtype must lie
            // within the array bounds whenever the array is passed. A null entry falls back to the
            // type-6 default.
            if (turnoverGroupsPerSubtypesRepair != null && turnoverGroupsPerSubtypesRepair[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesRepair[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[6]);
            }
            break;
        case 7 :
            lineType = product.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
            invoiceline.setTurnoverGroup(product.getReplacementTurnoverGroup());
            // A replacement line with subtype 1 does not stop here: it falls through into case 9,
            // so the loss turnover group of the product overwrites the replacement turnover group
            // set just above.
            if (invoiceline.getInvoiceLineSubType() != 1L) {
                break;
            }
        case 9:
        	if(product!=null){
        		lineType = product.getCode();
        		invoiceline.setTurnoverGroup(product.getLossTurnoverGroup());
        		message = getServerResourceBundle().getString("msqTg_notdef_for_product");
        	}
        	else{
	            lineType = getServerResourceBundle().getString("msgLOSS");
	            // Loss lines without a product are looked up by subtype in the map, with the
	            // subtype boxed as a Long key. A missing entry falls back to the type-9 default.
	            if (turnoverGroupsPerSubtypesLoss != null && turnoverGroupsPerSubtypesLoss.get(((Long)invoiceline.getInvoiceLineSubType())) != null) {
	            	invoiceline.setTurnoverGroup((TurnoverGroup)turnoverGroupsPerSubtypesLoss.get(((Long)invoiceline.getInvoiceLineSubType())));
	            }
	            else {
	            	invoiceline.setTurnoverGroup(turnoverGroups[9]);
	            }
        	}
            
            break;
        case 8 :
            if (product != null) {
                lineType = product.getCode();
                message = getServerResourceBundle().getString("msqTg_notdef_for_product");
                invoiceline.setTurnoverGroup(product.getReplacementTurnoverGroup());
            }
            else {
                lineType = getServerResourceBundle().getString("msgAUTOREPLACEMENT");
                message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
                invoiceline.setTurnoverGroup(turnoverGroups[8]);
            }
            break;
        case 10 :
            lineType = getServerResourceBundle().getString("msgRESIDUALVALUE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[10]);
            break;
        case 11 :
            lineType = hasEasyCare ? getServerResourceBundle().getString("msgOVERUSEEasyCare") : getServerResourceBundle().getString("msgOVERUSE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[11]);
            break;
        case 12 :
            lineType = getServerResourceBundle().getString("msgPREPEMBLEM");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[12]);
            break;
        case 13 :
            lineType = getServerResourceBundle().getString("msgFINANCE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[13]);
            break;
        case 14 : // no turnover group needed
            skip = true;
            break;
        case 15 :
            lineType = getServerResourceBundle().getString("msgMISCELLANEOUS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // A miscellaneous line keeps a turnover group it already has. Without one, it gets the
            // default only when its amount is non-zero; a zero-amount line without one is skipped,
            // so it is neither checked nor written.
            if (invoiceline.getTurnoverGroup() == null &&
                invoiceline.getAmount() != 0) {
                invoiceline.setTurnoverGroup(turnoverGroups[15]);
            }
            if (invoiceline.getTurnoverGroup() == null &&
                invoiceline.getAmount() == 0) {
                skip = true;
            }
            break;
        case 16 :
            lineType = getServerResourceBundle().getString("msgSPECIALCHARGE") + " " +
                invoiceline.getCode();
            if(invoiceline.getInvoiceLineSubType() == 2){
            	lineType = getServerResourceBundle().getString("msgSPECIALCHARGE") + " " +
            			"SUBTYPE POSTAGE TRANSPORT COSTS";
            }
            message = getServerResourceBundle().getString("msqTg_notdef_for");
            invoiceline.setTurnoverGroup(tgSC);
            break;
        case 17 :
            lineType = getServerResourceBundle().getString("msgMINIMUMINVOICEAMOUNT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[17]);
            break;
        case 18 :
            message = getServerResourceBundle().getString("msqTg_notdef_for");
            // Outside the US tax definition, the tax code is first resolved with the flag false
            // and, if that yields nothing, again with the flag true.
            if (! isTaxDefinitionUS) {
                lineType = getServerResourceBundle().getString("msgTAX") + " " +
                    invoiceline.getCode();
                invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getCode(),
                     false));

                if (invoiceline.getTurnoverGroup() == null) {
                    invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getCode(), true));
                }
            }
            else {
                lineType = getServerResourceBundle().getString("msgSTATE") + "/" +
                    getServerResourceBundle().getString("msgCITY") + "/" +
                    getServerResourceBundle().getString("msgCOUNTY");
                // Under the US tax definition the group is cleared first, so a code that matches
                // none of state, city or county leaves the line without a group. taxAuthoritiesUS
                // is read by position: index 0 is the state, 1 the city and 2 the county, and they
                // are tested in that order.
                invoiceline.setTurnoverGroup(null);
                if (taxAuthoritiesUS != null) {
                    States state = (States)taxAuthoritiesUS.get(0);
                    CityCounty city = (CityCounty)taxAuthoritiesUS.get(1);
                    CityCounty county = (CityCounty)taxAuthoritiesUS.get(2);

                    if (state != null &&
                        state.getCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgSTATE") + " " +
                            state.getCode();
                        invoiceline.setTurnoverGroup(state.getTurnoverGroup());
                    }
                    else if (city != null &&
                             city.getTaxAuthorityCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgCITY") + " " +
                            city.getName();
                        invoiceline.setTurnoverGroup(city.getTurnoverGroup());
                    }
                    else if (county != null &&
                             county.getTaxAuthorityCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgCOUNTY") + " " +
                            county.getName();
                        invoiceline.setTurnoverGroup(county.getTurnoverGroup());
                    }
                }
            }
            break;
        case 19 :
            lineType = getServerResourceBundle().getString("msgEMBLEMRENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[19]);
            break;
        case 20 :
            lineType = getServerResourceBundle().getString("msgLOCKERRENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[20]);
            break;
        case 21 :
            lineType = getServerResourceBundle().getString("msgLOCKERSERVICE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[21]);
            break;
        case 22 :
            lineType = getServerResourceBundle().getString("msgLEASE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[22]);
            break;
        case 23 :
            lineType = getServerResourceBundle().getString("msgSTOCKCHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[23]);
            break;
        case 24 :
            lineType = getServerResourceBundle().getString("msgLOST_CUST_RESVAL_CHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[24]);
            break;
        case 25 :
            lineType = getServerResourceBundle().getString("msgLOST_REVENUE_CHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[25]);
            break;

        case 27 :
            lineType = getServerResourceBundle().getString("msgRESIDENTIAL_LABELS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[27]);
            break;
        case 28 :
            lineType = getServerResourceBundle().getString("msgSERVICECOSTS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // Same subtype-indexed lookup as for repair: the subtype must be a valid index, and a
            // null entry falls back to the type-28 default.
            if (turnoverGroupsPerSubtypesServiceCosts != null && turnoverGroupsPerSubtypesServiceCosts[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesServiceCosts[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[28]);
            }
            break;
        case 29 :
            lineType = getServerResourceBundle().getString("msgCAPPED_EXCESS_AMOUNTS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[29]);
            break;
        case 30 :
            lineType = getServerResourceBundle().getString("msgCLIENT_RENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(product.getRentTurnoverGroup());
            break;
        case 31:
            lineType = getServerResourceBundle().getString("msgBUDGET");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // Same subtype-indexed lookup as for repair: the subtype must be a valid index, and a
            // null entry falls back to the type-31 default.
            if (turnoverGroupsPerSubtypesBudget != null && turnoverGroupsPerSubtypesBudget[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesBudget[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[31]);
            }
            break;
        case 32:
            lineType = getServerResourceBundle().getString("msgDOWN_PAYMENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[32]);
            break;
            
        // Unhandled line types end up without a turnover group. The message then reports that
        // finalization is not implemented if a group is obligatory.
        default :
            message = getServerResourceBundle().getString("msgInvoice_not_finalized_not_implemented");
            invoiceline.setTurnoverGroup(null);
        }

        // As a last resort, lines other than special charges and taxes take the turnover group of
        // their tax group. Types 16 and 18 are excluded because their group comes from the code
        // lookup only.
        if (invoiceline.getInvoiceLineType().getID() != 16L && invoiceline.getInvoiceLineType().getID() != 18L &&
            skip == false &&
            invoiceline.getTurnoverGroup() == null && invoiceline.getTaxGroup() != null) {
            invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getTaxGroup().getCode(), true));
        }

        // Skipped lines (type 14, and zero-amount miscellaneous lines without a group) are neither
        // validated, adjusted to the customer, nor written to the database.
        if (skip == false) {
            if (turnoverGroupObligated == true && invoiceline.getTurnoverGroup() == null) {
                throw new ServerArchipelException(message + " " + lineType + ".",
                                                  message + " " + lineType +
                                                  ".");
            } else {
            	// Traded sale lines keep the subtype group chosen above instead of taking the
            	// customer-level turnover group.
            	if(hasTrade() && invoiceline.getInvoiceLineType().getID() == 5L 
            			&& invoiceline.getInvoiceLineSubType() == 5L ) {
            		//do not overwrite traded turnovergroups
            	}
            	else {
            		fillCustomerTurnoverGroupForInvoiceLine(trans, invoiceline, customer, currency,isTaxDefinitionUS, getTurnoverGroupOnCustomerLevel);
        		}
            }

            // Only the turnover group is persisted, stamped with the transaction's system user and
            // the current time. A failure goes to the exception handler instead of being thrown to
            // the caller.
            if (updateInvoiceLine) {
                Connection conn = trans.getConnection();
                PreparedStatement stmt = null;
                try {
                    stmt =
                            conn.prepareStatement("update invoiceline " +
                                                  " set turnovergroup_id = ?, systemuser_id = ?, " +
                                                  "timestamp = ? " +
                                                  " where invoiceline_id = ?");
                    // This dereference needs a turnover group on the line. When
                    // turnoverGroupObligated is false, a line may reach this point with none.
                    stmt.setLong(1, invoiceline.getTurnoverGroup().getID());
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3,
                                      new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, invoiceline.getID());
                    stmt.executeUpdate();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                } finally {
                    DbUtils.close(stmt);
                }
            }
		}

    }

    /**
     * Looks up the turnover group of a special charge by its code. An unknown code raises
     * NO_DATA_FOUND, which goes to the exception handler.
     */
    private TurnoverGroup getTGOfSpecialCharge(final Transaction trans, final String specialChargeCode) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TurnoverGroup tg = null;
        try {
            stmt = conn.prepareStatement("select turnovergroup_id from specialcharge where code = ?");
            stmt.setString(1, specialChargeCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                tg = new TurnoverGroup(rs.getLong(1));
                // wasNull is only meaningful after the getLong call. A NULL turnovergroup_id
                // therefore gives null rather than a group with id 0.
                if (rs.wasNull()) {
                    return null;
                }
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            // Every failure, including the missing-row case, goes to the central handler. Whether
            // the caller gets an exception or a null depends on that handler.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return tg;
    }

    /**
     * Fills the invoice line's map of amounts keyed by "turnoverGroupID||businessUnitID".
     * Customer-level definitions are tried first; if they give no map, the line's own turnover
     * group is used.
     */
    @Override
    public void fillCustomerTurnoverGroupForInvoiceLine(final Transaction trans, final InvoiceLine invoiceline, final Customer customer, final Currency currency, final boolean isTaxDefinitionUS, final boolean getTurnoverGroupOnCustomerLevel) throws ServerArchipelException {

        if (isTaxDefinitionUS) {
            // US tax definition: a single amount for the line's turnover group and the current business unit
            HashMap map = new HashMap(1);
            // The key joins the two ids with "||", so group 7 and unit 3 give "7||3". Readers of
            // this map must split on the same separator.
            map.put(invoiceline.getTurnoverGroup().getID() + "||" + getSession().getCurrentBusinessUnit().getID(), invoiceline.getAmount());
            invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
        } else {
            if (getTurnoverGroupOnCustomerLevel) {

                switch ((int) invoiceline.getInvoiceLineType().getID()) {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                    case 8:
                        // Lines whose header has a next period start date and whose subtype is 8,
                        // 4 or 0 get no customer-level split here. They drop through to the
                        // default map built below.
                        if (invoiceline.getInvoiceHeader().getNextPeriodStartDate() != null && (invoiceline.getInvoiceLineSubType() == 8L || invoiceline.getInvoiceLineSubType() == 4L || invoiceline.getInvoiceLineSubType() == 0L)) {
                            invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
                        } else {
                            // These line types are cast to InvoiceLineProduct, so every line of
                            // types 1, 2, 5, 7 and 8 must be one. With no product, the map is left
                            // as it was on entry.
                            if (((InvoiceLineProduct) invoiceline).getProduct() != null) {
                                invoiceline.setAmountPerCustomerTurnoverGroupAndBU(
                                            pdCustomerProductTogDef.getCustomerProductTogForInvoiceLine(trans, customer.getID(), ((InvoiceLineProduct) invoiceline).getProduct().isModel() ? ((InvoiceLineProduct) invoiceline).getProduct().getParentProduct().getID() : ((InvoiceLineProduct) invoiceline).getProduct().getID(), invoiceline.getInvoiceLineType().getID(),
                                                        invoiceline.getAmount(), currency.getInvoiceAmountDecimals(),
                                                        invoiceline.getInvoiceLineSubType(), invoiceline.getAllInvoiceLineActivities(), invoiceline));
                            }
                        }
                        break;

                    case 3:
                    case 4:
                        invoiceline.setAmountPerCustomerTurnoverGroupAndBU(

                                    pdCustomerWeighingCategTogDef.getCustomerProductTogForInvoiceLine(trans, customer.getID(), ((InvoiceLineProduct) invoiceline).getWeighingCategory().getID(),
                                                invoiceline.getAmount(), currency.getInvoiceAmountDecimals(), invoiceline.getAllInvoiceLineActivities()));
                        break;

                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        invoiceline.setAmountPerCustomerTurnoverGroupAndBU(

                                    pdCustomerInvLineTypeTogDef.getCustomerProductTogForInvoiceLine(trans, customer.getID(), invoiceline.getInvoiceLineType().getID(),
                                                invoiceline.getAmount(), currency.getInvoiceAmountDecimals(), invoiceline.getAllInvoiceLineActivities()));
                        break;

                    case 16:

                        invoiceline.setAmountPerCustomerTurnoverGroupAndBU(
                                    pdCustomerSpecialChargeTogDef.getCustomerProductTogForInvoiceLine(trans, customer.getID(), invoiceline.getCode(), invoiceline.getAmount(), currency.getInvoiceAmountDecimals(), invoiceline.getAllInvoiceLineActivities()));
                        break;

                    // These types, and any type not listed, have no customer-level definition. A
                    // null map sends them to the default split below.
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                    case 18:
                    case 25:
                    case 26:
                    case 27:
                    default:
                        invoiceline.setAmountPerCustomerTurnoverGroupAndBU(null);
                        break;
                }
            }
            // Runs when no customer-level map was set (including the US branch being skipped) and
            // the line has a turnover group. Without a turnover group the map stays null.
            if (invoiceline.getAmountPerCustomerTurnoverGroupAndBU() == null && invoiceline.getTurnoverGroup() != null) {
                long buID = -1;
                if (invoiceline.getProcessingBusinessUnit() != null) {
                    buID = invoiceline.getProcessingBusinessUnit().getID();
                }
                // Both -1 and 0 mean "no processing business unit", so the session's current unit
                // is used instead.
                if (buID == -1 || buID == 0) {
                    buID = getSession().getCurrentBusinessUnit().getID();
                }
                // amounts keyed by "turnoverGroupID||businessUnitID", summed per activity business unit
                HashMap map = new HashMap();
                ArrayList invoiceLineActivities = invoiceline.getAllInvoiceLineActivities();
                if (invoiceLineActivities != null && invoiceLineActivities.size() > 0) {
                    Iterator it = invoiceLineActivities.iterator();
                    InvoiceLineActivity ilA = null;
                    while (it.hasNext()) {
                        ilA = (InvoiceLineActivity) it.next();
                        // An activity's own processing business unit replaces the line-level one.
                        // The line-level buID is used only when the line has no activities. Every
                        // activity must have a processing business unit.
                        buID = ilA.getProcessingBusinessUnit().getID();
                        // Activities sharing a business unit are summed. With group 7 and
                        // activities (unit 3, 10.0), (unit 3, 5.0), (unit 4, 2.0), the map becomes
                        // {"7||3"=15.0, "7||4"=2.0}.
                        if (map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID) != null) {
                            map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, (Double) ilA.getAmount() + ((Double) map.get(invoiceline.getTurnoverGroup().getID() + "||" + buID)));
                        } else {
                            map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, ilA.getAmount());
                        }
                    }
                } else {
                    // With no activities, the whole line amount goes to one key built from the
                    // line's group and the chosen unit.
                    map.put(invoiceline.getTurnoverGroup().getID() + "||" + buID, invoiceline.getAmount());
                }
                invoiceline.setAmountPerCustomerTurnoverGroupAndBU(map);
            }
        }
    }

    /**
     * Returns a two-element list: code first, then description. Line types 1, 2, 5, 7, 9, 11, 26
     * and 30 are resolved through the customer's product list and then the product. Types 3 and 4
     * are resolved through the weighing category. Any other type yields two empty strings.
     */
    @Override
    public ArrayList getInvoiceLineCodeAndDescription(final Transaction trans, final int type, final long itemID, final long plpcID, final long customerLanguageID, final long plantLanguageID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList codeAndDescr = new ArrayList();
        String code = "";
        String description = "";
        try {
            if (type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11 || type == 26 || type == 30) {
                // -1 means there is no customer product list entry, so the lookup goes straight to
                // the product.
                if (plpcID != -1L) {
                    // 1st step
                    sqlStatement = "select CUSTOMCODE, CUSTOMDESCRIPTION from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, plpcID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        code = rs.getString(1);
                        description = rs.getString(2);
                        rs.close();
                    }
                }
                // The product lookup fills only the parts that are still blank. A custom code or
                // description from the customer's product list always wins.
                if (code == null || code.trim().equals("") || description == null || description.trim().equals("")) {
                    // 2nd step
                    DbUtils.close(stmt);
                    sqlStatement = "select PRODUCT.CODE, " + getCFsDescriptionSubSelect(
                                "PRODUCT.PRODUCT_ID",
                                "PRODUCT", String.valueOf(customerLanguageID)) + ", "
                                + getCFsDescriptionSubSelect(
                                            "PRODUCT.PRODUCT_ID",
                                            "PRODUCT", String.valueOf(plantLanguageID)) + "  "
                                + " from PRODUCT  where PRODUCT.PRODUCT_ID = ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, itemID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        // Code and description are filled independently, so a custom description
                        // can be combined with the product's own code.
                        if (code == null || code.trim().equals("")) {
                            code = rs.getString(1);
                        }
                        if (description == null || description.trim().equals("")) {
                            description = rs.getString(2); // customer language
                        }
                        // The customer's language is preferred. The plant's language is the
                        // fallback when the customer-language text is blank.
                        if (description == null || description.trim().equals("")) {
                            description = rs.getString(3); // plant language
                        }
                        if (description == null || description.trim().equals("")) {
                            // A single space marks a product with no description in either
                            // language, so callers never get an empty description from a found
                            // product.
                            description = " ";
                        }
                    }
                }
            } else if (type == 3 || type == 4) {
                DbUtils.close(stmt);
                sqlStatement = "select  WEIGHINGCATEGORY.CODE, "
                            + getCFsDescriptionSubSelect(
                                        "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID",
                                        "WEIGHINGCATEGORY", String.valueOf(customerLanguageID)) + ", "
                            + getCFsDescriptionSubSelect(
                                        "WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID",
                                        "WEIGHINGCATEGORY", String.valueOf(plantLanguageID)) + " "
                            + " from WEIGHINGCATEGORY  where WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, itemID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    code = rs.getString(1);
                    description = rs.getString(2); // customer language
                    if (description == null || description.trim().equals("")) {
                        description = rs.getString(3); // plant language
                    }
                    if (description == null || description.equals("")) {
                        description = " ";
                    }

                }
            }
            // If no row is found, the values stay as they were: empty strings, or whatever step 1
            // found.
            codeAndDescr.add(code);
            codeAndDescr.add(description);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the list still has two elements, both single spaces, so callers can index
            // 0 and 1 without a size check.
            codeAndDescr.add(" ");
            codeAndDescr.add(" ");
        } finally {
            DbUtils.close(rs, stmt);
        }
        return codeAndDescr;
    }

    /**
     * Sums delivered quantities on invoice lines of type 1 for one product, size, finishing method
     * and delivery customer, with invoice dates in [startDate, endDate] inclusive. Invoices with
     * the cancelled status are excluded.
     */
    @Override
    public int getBilledAmountRentGenerated(final Transaction trans,
                final long delToCustomerID, final long productID, final long sizeDefinitionID,
                final long finishingMethodID, final Date startDate, final Date endDate, final boolean extend) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The comment after select is an optimizer index hint, so it must stay directly after
            // the keyword. The extend flag is written into the SQL as the literal 'Y' or 'N' and
            // is not a bind parameter.
            stmt = conn.prepareStatement("select --+index(ih XSPINVOICEHEADER_DELTO) \n  sum(ILP.DELIVEREDQTY)"
                        + " from INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH"
                        + " where IL.INVOICELINE_ID = ILP.INVOICELINE_ID"
                        + " and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                        + " and IH.DOCUMENTTYPE = 1"
                        + " and IH.INVOICETYPE = 1"
                        + " and IH.STATUS_ID <> ?"
                        + " and IL.INVOICELINETYPE_ID = 1"
                        + " and IL.EXTEND = " + (extend ? "'Y'" : "'N'")
                        + " and " + "ILP.PRODUCT_LINK_ID = ? and "
                        + "ILP.SIZEDEFINITION_LINK_ID = ? and "
                        + "ILP.FINISHINGMETHOD_ID = ? and "
                        + "IH.DELTOCUSTOMER_LINK_ID = ? and "
                        + "IH.INVOICEDATE >= ? and "
                        + "IH.INVOICEDATE <= ? ");
            // The bind order must match the placeholders: status, product, size, finishing method,
            // customer, start date, end date.
            int idx = 1;
            stmt.setLong(idx++, getCancelledInvoiceStatusID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, delToCustomerID);
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // The sum over zero rows is SQL NULL, and getInt turns that into 0. A fractional
                // sum is truncated to an int.
                return rs.getInt(1);
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Same filter as the date-range version, but quantities come from cost report info for one
     * year and week. Only extended lines are counted, and the cancelled statuses are found through
     * a subselect on STATUS rather than a bound id.
     */
    @Override
    public int getBilledAmountRentGenerated(final Transaction trans,
                final long delToCustomerID, final long productID, final long sizeDefinitionID,
                final long finishingMethodID, final int year, final int week) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("select sum(CRI.QUANTITY)"
                        + " from INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH, COSTREPORTINFO CRI"
                        + " where CRI.INVOICELINE_ID = IL.INVOICELINE_ID"
                        + " and IL.INVOICELINE_ID = ILP.INVOICELINE_ID"
                        + " and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                        + " and IH.DOCUMENTTYPE = 1"
                        + " and IH.INVOICETYPE = 1"
                        + " and IH.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = 3 )"
                        + " and IL.INVOICELINETYPE_ID = 1"
                        + " and IL.EXTEND = 'Y'"
                        + " and " + "ILP.PRODUCT_LINK_ID = ? and "
                        + "ILP.SIZEDEFINITION_LINK_ID = ? and "
                        + "ILP.FINISHINGMETHOD_ID = ? and "
                        + "IH.DELTOCUSTOMER_LINK_ID = ? and "
                        + "CRI.YEAR = ? and "
                        + "CRI.WEEK = ? ");

            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefinitionID);
            stmt.setLong(3, finishingMethodID);
            stmt.setLong(4, delToCustomerID);
            stmt.setInt(5, year);
            stmt.setInt(6, week);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns the distinct special charge codes on one invoice line, sorted by code. It is empty
     * when the line has none and null after a handled failure.
     */
    @Override
    public ArrayList getSpecChargeCodes(final Transaction trans, final long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct SIL.SPECIALCHARGECODE from SPECIALCHARGEPERINVLINE SIL where SIL.INVOICELINE_ID = ? order by SIL.SPECIALCHARGECODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(rs.getString(1));
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Same query as getSpecChargeCodes, but each code is wrapped in a SpecialCharge that has only
     * its code set.
     */
    public ArrayList getSpecialChargesPerInvoiceLine(final Transaction trans, final long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct SIL.SPECIALCHARGECODE from SPECIALCHARGEPERINVLINE SIL where SIL.INVOICELINE_ID = ? order by SIL.SPECIALCHARGECODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            ArrayList al = new ArrayList();
            SpecialCharge sc = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                sc = new SpecialCharge();
                sc.setCode(rs.getString(1));
                al.add(sc);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the cost center split of one invoice line, with each cost center's code and
     * description. Lines whose cost center id has no COSTCENTER row are dropped by the join.
     * Returns null after a handled failure.
     */
    @Override
    public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(final Transaction trans, final long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CCIL.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, "
                        + "CCIL.QUANTITY, CCIL.AMOUNT,CCIL.ORIGINALAMOUNT, CCIL.SYSTEMUSER_ID, CCIL.TIMESTAMP "
                        + "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC "
                        + "where CCIL.INVOICELINE_ID = ? "
                        + "and CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            CostCenterInvoiceLine ccil = null;
            while (rs.next()) {
                ccil = new CostCenterInvoiceLine();
                ccil.setCostCenter(new CostCenter(rs.getLong(1)));
                ccil.getCostCenter().setCode(rs.getString(2));
                ccil.getCostCenter().setDescription(rs.getString(3));
                ccil.setQuantity(rs.getDouble(4));
                ccil.setAmount(rs.getDouble(5));
                ccil.setOriginalAmount(rs.getDouble(6));
                ccil.setSystemUserID(rs.getLong(7));
                ccil.setTimestamp(rs.getTimestamp(8));
                result.add(ccil);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns a cost center id only when every cost center line of the invoice header points to
     * the same one. It returns -1 when there are none, when they differ, or on failure.
     */
    @Override
    public long getCostCenterIdFromCostCenterInvoiceLines(final Transaction trans, final long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CCIL.COSTCENTER_LINK_ID from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "
                        + "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID "
                        + "and IL.INVOICEHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            long costCenterID = -1L;
            while (rs.next()) {
                // The same id repeated across several lines still counts as a single cost center.
                // Only a differing id ends the scan early.
                if (costCenterID == -1L) {
                    costCenterID = rs.getLong(1);
                } else {
                    if (costCenterID != rs.getLong(1)) {
                        return -1L; // different CC -> cannot use this costcenter
                    }
                }
            }
            return costCenterID; // the single costcenter for this invoiceheader, or -1 if none
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1L;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the weekly cost report entries of one invoice line, ordered by year and then week,
     * with each cost center's code and description. Returns null after a handled failure.
     */
    @Override
    public ArrayList getCostCenterReportLines(final Transaction trans, final long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CRI.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, "
                        + "CRI.QUANTITY, CRI.YEAR, CRI.WEEK, CRI.SYSTEMUSER_ID, "
                        + "CRI.TIMESTAMP, CRI.AMOUNT, CRI.MINIMUMQTY, CRI.DELIVEREDQTY "
                        + "from COSTREPORTINFO CRI, COSTCENTER CC "
                        + "where CRI.INVOICELINE_ID = ? "
                        + "and CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID order by CRI.YEAR, CRI.WEEK ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            CostCenterReport cri = null;
            while (rs.next()) {
                cri = new CostCenterReport();
                cri.setCostCenter(new CostCenter(rs.getLong(1)));
                cri.getCostCenter().setCode(rs.getString(2));
                cri.getCostCenter().setDescription(rs.getString(3));
                cri.setQuantity(rs.getDouble(4));
                cri.setYear(rs.getInt(5));
                cri.setWeek(rs.getInt(6));
                cri.setSystemUserID(rs.getLong(7));
                cri.setTimestamp(rs.getTimestamp(8));
                cri.setAmount(rs.getDouble(9));
                cri.setMinimumQty(rs.getDouble(10));
                cri.setDeliveredQty(rs.getDouble(11));
                result.add(cri);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInvoiceLinesAddition( Transaction trans, long invoiceLineID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select ILA.WEAREREMPLOYMENT_LINK_ID, ILA.QUANTITY, " +
                    "ILA.YEAR, ILA.WEEK, ILA.SYSTEMUSER_ID, ILA.TIMESTAMP, ILA.SEQUENCENUMBER " +
                    "from INVOICELINEADDITION ILA " +
                    "where ILA.INVOICELINE_ID = ? ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceLineID );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();

                while ( rs.next() ) {
                    InvoiceLineAddition ila = new InvoiceLineAddition();
                    long weID = rs.getLong( 1 );
                    // A null employment link leaves the addition without a wearer employment. All
                    // other columns are copied even when they are null, in which case primitives
                    // read as 0 and the timestamp as null.
                    if ( !rs.wasNull() ) {
                        ila.setWearerEmployment( new WearerEmployment( weID ) );
                    }
                    ila.setQuantity( rs.getDouble( 2 ) );
                    ila.setYear( rs.getInt( 3 ) );
                    ila.setWeek( rs.getInt( 4 ) );
                    ila.setSystemUserID( rs.getLong( 5 ) );
                    ila.setTimestamp( rs.getTimestamp( 6 ) );
                    ila.setSequenceNumber( rs.getInt( 7 ) );

                    result.add( ila );
                }
                return result;
            } catch ( Exception e ) {
                // Any failure is passed to the handler and null is returned instead of a partial
                // list. The statement and result set are still closed in the finally block.
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public ArrayList getLinesForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, " +
                    "IL.TAXGROUPCODE, sum(CRI.QUANTITY), sum(CRI.AMOUNT) " +
                    "from COSTREPORTINFO CRI, INVOICELINE IL, INVOICELINEPRODUCT ILP " +
                    "where CRI.INVOICELINE_ID = IL.INVOICELINE_ID " +
                    "and IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
                    "and IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID in ( 1, 2, 5 ) " +
                    "group by CRI.YEAR, CRI.WEEK, " +
                    "IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, " +
                    "IL.TAXGROUPCODE " +
                    "order by 1, 2 ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;

                while ( rs.next() ) {

                    double qty = rs.getDouble( 14 );
                    // lines without quantity are skipped, except lines of type 10
                    if ( qty == 0 && 10L != rs.getLong( 4 ) )
                        continue;

                    int year = rs.getInt( 1 );
                    int week = rs.getInt( 2 );

                    // one invoice copy per year/week
                    if ( year != lastYear || week != lastWeek ) {
                        lastYear = year;
                        lastWeek = week;
                        // Each copy starts with its own empty line list, so lines of one week
                        // never land on the original header or on another week's copy.
                        ih = (InvoiceHeader)invoiceHeader.makeCopy();
                        // The copy is dated on day 2 of the grouped year/week, so every line in
                        // the copy shares that date.
                        ih.setInvoiceDate( ABSUtil.getDateFromYearWeekDay( year, week, 2 ) );
                        ih.setInvoiceLines( new ArrayList() );
                        result.add( ih );
                    }

                    InvoiceLineProduct ilp = new InvoiceLineProduct( rs.getLong( 3 ) );
                    ilp.setInvoiceLineType( new InvoiceLineType( rs.getLong( 4 ) ) );
                    ilp.setLineNumber( rs.getInt( 5 ) );
                    ilp.setCode( rs.getString( 6 ) );
                    ilp.setDescription( rs.getString( 7 ) );
                    ilp.setPrice( rs.getDouble( 8 ) );
                    ilp.setDiscountPercentage( rs.getDouble( 9 ) );

                    long id = rs.getLong( 10 );
                    ilp.setProduct( ( rs.wasNull() ) ? null : new Product( id ) );
                    id = rs.getLong( 11 );
                    ilp.setSizeDefinition( ( rs.wasNull() ) ? null : new SizeDefinition( id ) );
                    id = rs.getLong( 12 );
                    ilp.setFinishingMethod( ( rs.wasNull() ) ? null : new FinishingMethod( id ) );
                    String taxGroupCode = rs.getString( 13 );
                    if ( ! rs.wasNull() ) {
                        ilp.setTaxGroup( new TaxGroup() );
                        ilp.getTaxGroup().setCode( taxGroupCode );
                    }
                    ilp.setBilledQty( qty );
                    ilp.setAmount( rs.getDouble( 15 ) );

                    // Type-10 lines reach this point only with a non-zero summed quantity or
                    // through the skip exception above. They are reported as one unit priced at
                    // their summed amount. For example, an amount of 37.50 becomes price 37.50
                    // with quantity 1, whatever the summed quantity was.
                    if ( ilp.getInvoiceLineType().getID() == 10L ) {
                        ilp.setPrice( ilp.getAmount() );
                        ilp.setBilledQty( 1 );
                    }
                    ih.getInvoiceLines().add( ilp );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public InvoiceLineProduct getResidualLineForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "select IL.INVOICELINE_ID, IL.INVOICELINETYPE_ID, IL.LINENUMBER, " +
                    "IL.CODE, IL.DESCRIPTION, IL.PRICE, IL.DISCOUNTPERCENTAGE, " +
                    "IL.TAXGROUPCODE, IL.AMOUNT " +
                    "from INVOICELINE IL " +
                    "where IL.INVOICEHEADER_ID = ? " +
                    "and IL.EXTEND = 'Y' " +
                    "and IL.INVOICELINETYPE_ID = 10 ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                InvoiceLineProduct ilp = null;
                // Only the first type-10 line is read. Any further matching rows are ignored, and
                // null is returned when there are none.
                if ( rs.next() ) {
                    ilp = new InvoiceLineProduct( rs.getLong( 1 ) );
                    ilp.setInvoiceLineType( new InvoiceLineType( rs.getLong( 2 ) ) );
                    ilp.setLineNumber( rs.getInt( 3 ) );
                    ilp.setCode( rs.getString( 4 ) );
                    ilp.setDescription( rs.getString( 5 ) );
                    ilp.setPrice( rs.getDouble( 6 ) );
                    ilp.setDiscountPercentage( rs.getDouble( 7 ) );
                    String taxGroupCode = rs.getString( 8 );
                    if ( ! rs.wasNull() ) {
                        ilp.setTaxGroup( new TaxGroup() );
                        ilp.getTaxGroup().setCode( taxGroupCode );
                    }

                    ilp.setAmount( rs.getDouble( 9 ) );
                    // The residual line is reported as one unit priced at its full amount. Its
                    // stored price and billed quantity are overwritten.
                    ilp.setPrice( ilp.getAmount() );
                    ilp.setBilledQty( 1 );
                }
                return ilp;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public ArrayList getResValueLinesForEDIFaktSeeburger( Transaction trans, InvoiceHeader invoiceHeader, long plantLanguageID ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            try {
                String sqlStatement =
                    "SELECT och.outofcircyear, och.outofcircweek, och.outofcircdate, och.outofcirculationhistory_id, " +
                    "       och.quantity, och.amount, och.residualvalue, " +
                    "       och.product_link_id, p.code , (select pd.description from product_link_desc pd, languages l " +
                    "                where pd.product_link_id = p.product_link_id and pd.language_id = l.language_id and l.code = cl.languagecode) c_desc , " +
                    "(select pd.description from product_link_desc pd " +
                    "where pd.product_link_id = p.product_link_id and pd.language_id = " + plantLanguageID + ") p_desc " +
                    ", sl.sizedefinition_link_id, sl.code " +
                    ", cu.currency_id, cu.decimals, cu.invoiceamountdecimals " +
                    ", och.weareremployment_link_id, we.wearer_id, wel.wearername " +
                    "FROM outofcirculationhistory och " +
                    " left outer join (weareremployment_link wel " +
                    "        left outer join weareremployment we on we.weareremployment_id = wel.weareremployment_id) " +
                    "        on wel.weareremployment_link_id = och.weareremployment_link_id " +
                    ", product_link p, customer_link cl, sizedefinition_link sl, currency cu " +
                    ", invoiceheader ih " +
                    "where och.invoiceheader_id = ? and  " +
                    "      och.status = 0 and och.chargetype = 1 and " +
                    "      p.product_link_id = och.product_link_id and  " +
                    "      sl.sizedefinition_link_id = och.sizedefinition_link_id and " +
                    "      cl.customer_link_id = och.customer_link_id " +
                    "      and cu.currency_id = ih.currency_id " +
                    "      and ih.invoiceheader_id = och.invoiceheader_id " +
                    "      and och.amount > 0 " +
                    "order by 1, 2 ";

                // The parameter binds only the invoice header. Only rows with status 0, charge
                // type 1 and a positive amount are returned, and they are ordered by year and week
                // so the grouping below works.
                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );

                rs = stmt.executeQuery();
                ArrayList result = new ArrayList();
                int lastYear = 0;
                int lastWeek = 0;
                InvoiceHeader ih = null;

                while ( rs.next() ) {
                    int year = rs.getInt( 1 );
                    int week = rs.getInt( 2 );

                    // one invoice copy per year/week
                    if ( year != lastYear || week != lastWeek ) {
                        lastYear = year;
                        lastWeek = week;
                        ih = (InvoiceHeader)invoiceHeader.makeCopy();
                        java.sql.Date ocdate = rs.getDate( 3 );
                        // This date comes from the out-of-circulation date of the first row of the
                        // week, not from the grouped year/week columns. Later rows of the same
                        // week do not change it.
                        ih.setInvoiceDate( ABSUtil.getDateFromYearWeekDay( ABSUtil.getYearNumberOfWeek( ocdate ), ABSUtil.getWeekNumber( ocdate ), 2 ) );
                        ih.setInvoiceLines( new ArrayList() );
                        result.add( ih );
                    }

                    OutOfCirculationHistory och = new OutOfCirculationHistory( rs.getLong( 4 ) );

                    och.setOutOfCircYear( year );
                    och.setOutOfCircWeek( week );
                    och.setOutOfCircDate( rs.getTimestamp( 3 ) );
                    och.setQuantity( rs.getInt( 5 ) );
                    och.setAmount( rs.getDouble( 6 ) );
                    och.setResidualValue( rs.getDouble( 7 ) );

                    Product p = new Product( rs.getLong( 8 ) );
                    p.setCode( rs.getString( 9 ) );
                    String hlpDesc = rs.getString( 10 );
                    // The description prefers the customer-language text (column 10), then falls
                    // back to the plant-language text (column 11), then to "". The second wasNull
                    // check refers to column 11, because that was the last column read.
                    if ( rs.wasNull() || hlpDesc == null || hlpDesc.equals( "" ) ) {
                        hlpDesc = rs.getString( 11 );
                    }
                    if ( rs.wasNull() || hlpDesc == null || hlpDesc.equals( "" ) ) {
                        hlpDesc = "";
                    }
                    // The description is always stored under plantLanguageID, even when the
                    // customer-language text was chosen.
                    p.addDescription( new DescriptionObject( 'X', new Language( plantLanguageID ), hlpDesc ) );
                    och.setProduct( p );

                    SizeDefinition s = new SizeDefinition( rs.getLong( 12 ) );
                    s.setCode( rs.getString( 13 ) );
                    och.setSizeDefinition( s );

                    Currency cu = new Currency( rs.getLong( 14 ) );
                    cu.setInvoiceAmountDecimals( rs.getInt( 16 ) );
                    cu.setDecimals( rs.getInt( 15 ) );
                    och.setCurrency( cu );

                    // When no employment link is present, the wearer employment is left unset and
                    // columns 18 and 19 are not read.
                    long id = rs.getLong( 17 );
                    if ( !rs.wasNull() ) {
                        och.setWearerEmployment( new WearerEmployment( id ) );
                        // Column 18 comes from a nested left join, so it can be null when the
                        // employment link exists. In that case the wearer id is set to -1 rather
                        // than left as null, while the name is still read from column 19.
                        id = rs.getLong( 18 );
                        if ( rs.wasNull() ) {
                            id = -1;
                        }
                        och.getWearerEmployment().setWearer( new Wearer( id ) );
                        och.getWearerEmployment().getWearer().setFullName( rs.getString( 19 ) );
                    }

                    ih.getInvoiceLines().add( och );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

    @Override
    public double getTaxPercForEDIFaktSeeburger( Transaction trans, long masterAccountID, java.sql.Date startDate, java.sql.Date endDate ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // This returns 0 when nothing matches. max() over zero rows gives SQL NULL, and getDouble
        // reads that as 0. On an exception the handler runs and the value read so far, initially
        // 0, is returned.
        double perc = 0;
        try {
            String sqlStatement =
                "select max(ILV.PERCENTAGE) " +
                "from INVOICELINE IL, INVOICELINEVARIOUS ILV, INVOICEHEADER IH, CUSTOMER DEBT, STATUS " +
                "where ILV.INVOICELINE_ID = IL.INVOICELINE_ID " +
                "and IL.INVOICELINETYPE_ID = 18 " +
                "and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID " +
                "and IH.INVOICEBUSINESSUNIT_ID = ? " +
                "and IH.INVOICEDATE >= ? " +
                "and IH.INVOICEDATE <= ? " +
                "and IH.STATUS_ID = STATUS.STATUS_ID " +
                "and STATUS.CODE = '2' " +
                "and IH.BILLTOCUSTOMER_LINK_ID = DEBT.CUSTOMER_ID " +
                "and DEBT.MASTERACCOUNT_ID = ? " +
                "and DEBT.MASTERACCOUNT <> 1 ";

            stmt = con.prepareStatement( sqlStatement );
            // The business unit comes from the current session, not from a parameter. The dates
            // bound at positions 2 and 3 are inclusive bounds on the invoice date.
            stmt.setLong( 1, getSession().getCurrentBusinessUnit().getID() );
            stmt.setDate( 2, startDate );
            stmt.setDate( 3, endDate );
            stmt.setLong( 4, masterAccountID );
            rs = stmt.executeQuery();

            // An aggregate query always returns one row, so this branch is reached only if the
            // driver returns none.
            if ( !rs.next() ) {
                return 0;
            }
            perc = rs.getDouble( 1 );
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close( rs, stmt );
        }
        return perc;
    }

    @Override
    public ArrayList getLinesForEDIFaktRipplinger( Transaction trans, InvoiceHeader invoiceHeader ) throws ServerArchipelException {

        Connection con = trans.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            try {
                String sqlStatement =
                    "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
                    "       il.price, il.billedqty, il.code, il.description,  " +
                    "       ilp.inventoryqty, ilp.wearernumber, ilp.wearername, " +
                    "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
                    "       where cl.costcenter_link_id = cil.costcenter_link_id  " +
                    "             and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
                    "       ilp.sizedefinition_link_id, ilp.sizecode,  " +
                    "       ilp.finishingmethod_id, ilp.finishingmethodcode, " +
                    "       ilp.weighingcategory_link_id, ilt.eannumber ilt_ean, ilp.PRODUCT_LINK_ID  " +
                    "from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt  " +
                    "where il.invoicelinetype_id = ilt.invoicelinetype_id " +
                    "       and il.invoiceline_id = ilp.invoiceline_id " +
                    "       and il.extend = 'Y' and il.amount <> 0 " +
                    "      and il.invoiceheader_id = ? " +
                    "       and ((ilt.type = 1)  " +
                    "          or (ilt.type = 2)  " +
                    "          or (ilt.type = 5))  " +
                    "UNION " +
                    "select il.invoiceline_id, il.linenumber, il.invoicelinetype_id, ilt.type, il.amount, " +
                    "       il.amount, 1, il.code, il.description,  " +
                    "       0, 0, '', " +
                    "       (select MIN(cl.code) from costcenterinvoiceline cil, costcenter_link cl " +
                    "       where cl.costcenter_link_id = cil.costcenter_link_id  " +
                    "             and cil.invoiceline_id = il.invoiceline_id) cc_code, " +
                    "       null, '', null, '', null, ilt.eannumber ilt_ean, null " +
                    "from invoiceline il, invoicelinetype ilt " +
                    "where il.invoicelinetype_id = ilt.invoicelinetype_id  " +
                    "      and il.extend = 'Y' and il.amount <> 0 " +
                    "      and il.invoiceheader_id = ?  " +
                    "      and (ilt.type = 10)  " +
                    "order by 2 asc ";

                stmt = con.prepareStatement( sqlStatement );
                stmt.setLong( 1, invoiceHeader.getID() );
                // The same header id is bound once for each branch of the UNION.
                stmt.setLong( 2, invoiceHeader.getID() );

                rs = stmt.executeQuery();

                InvoiceLine il = null;
                InvoiceLineProduct ilp = null;
                InvoiceLineVarious ilv = null;
                ArrayList result = new ArrayList();

                while ( rs.next() ) {

                    int lineType = rs.getInt( 4 );
                    long lineID = rs.getLong( 1 );
                    // Type-10 rows become InvoiceLineVarious and carry no product details. Every
                    // other type becomes InvoiceLineProduct.
                    if ( lineType == 10 ) {
                        ilv = new InvoiceLineVarious( lineID );
                        il = ilv;
                    } else {
                        ilp = new InvoiceLineProduct( lineID );
                        il = ilp;
                    }

                    il.setLineNumber( rs.getInt( 2 ) );
                    il.setInvoiceLineType( new InvoiceLineType( rs.getLong( 3 ) ) );
                    il.getInvoiceLineType().setType( lineType );
                    il.setAmount( rs.getDouble( 5 ) );

                    // product lines keep their own price and quantity, other lines are billed once at their amount
                    boolean nullPrice = il instanceof InvoiceLineProduct;
                    // For type-10 rows the second SQL branch already returns price equal to amount
                    // and quantity 1, and this line applies the same rule again on the Java side.
                    il.setPrice( nullPrice ? rs.getDouble( 6 ) : il.getAmount() );
                    il.setBilledQty( nullPrice ? rs.getDouble( 7 ) : 1 );

                    il.setCode( rs.getString( 8 ) );
                    il.setDescription( rs.getString( 9 ) );

                    if ( il instanceof InvoiceLineProduct ) {
                        ( (InvoiceLineProduct)il ).setInventoryQty( rs.getDouble( 10 ) );
                        // only wearer number and name are filled in
                        ( (InvoiceLineProduct)il ).setWearerEmployment( new WearerEmployment() );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().setWearer( new Wearer() );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().getWearer().setWearerNumber( rs.getLong( 11 ) );
                        ( (InvoiceLineProduct)il ).getWearerEmployment().getWearer().setFullName( rs.getString( 12 ) );

                        // A null id leaves the size, finishing method or weighing category
                        // explicitly null, and its code column is not read.
                        long idSizeDefinition = rs.getLong( 14 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setSizeDefinition( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setSizeDefinition( new SizeDefinition( idSizeDefinition ) );
                            ( (InvoiceLineProduct)il ).getSizeDefinition().setCode( rs.getString( 15 ) );
                        }

                        long idFinMeth = rs.getLong( 16 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setFinishingMethod( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setFinishingMethod( new FinishingMethod( idFinMeth ) );
                            ( (InvoiceLineProduct)il ).getFinishingMethod().setCode( rs.getString( 17 ) );
                        }

                        long idWeighCateg = rs.getLong( 18 );
                        if ( rs.wasNull() ) {
                            ( (InvoiceLineProduct)il ).setWeighingCategory( null );
                        } else {
                            ( (InvoiceLineProduct)il ).setWeighingCategory( new WeighingCategory( idWeighCateg ) );
                        }
                        ( (InvoiceLineProduct)il ).setProduct( new Product( rs.getLong( 20 ) ) );
                    }

                    il.getInvoiceLineType().setEANNumber( rs.getLong( 19 ) );

                    // Each line gets exactly one cost-center entry, built from the smallest
                    // cost-center code (MIN). The code may be null when the line has no cost
                    // centers.
                    ArrayList c = new ArrayList();
                    CostCenterInvoiceLine cil = new CostCenterInvoiceLine();
                    cil.setCostCenter( new CostCenter() );
                    cil.getCostCenter().setCode( rs.getString( 13 ) );
                    c.add( cil );
                    il.setAllCostCenterInvoiceLines( c );

                    // Every returned line points to the same header instance that was passed in.
                    il.setInvoiceHeader( invoiceHeader );
                    result.add( il );
                }
                return result;
            } catch ( Exception e ) {
                ExceptionHandlerServer.handle( e );
                return null;
            }
        } finally {
            DbUtils.close( rs, stmt );
        }
    }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return the delivered qty for the Soilticketline of a Maintenance Order.
   *
   * @param trans
   * @param int_SoilticketLineID
   * @return double
   */
  @Override
  public double getDeliveryQtyForSoilTicketLine(Transaction trans, long int_SoilticketLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select ilp.deliveredqty " +
          "from invoiceline il, invoicelineproduct ilp, invoiceheader ih, soilticketline sl, soilticket sh " +
          "where sh.soilticket_id = sl.soilticket_id " +
          "      and sh.invoicenumber = ih.invoicenumber " +
          "      and ih.invoiceheader_id = il.invoiceheader_id " +
          "      and il.linenumber = sl.invoicelinenumber " +
          "      and ilp.invoiceline_id = il.invoiceline_id " +
          "      and sl.soilticketline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_SoilticketLineID);
      rs = stmt.executeQuery();
      // If no invoice line is linked to the soil ticket line, the result is 0, the same as a real
      // zero delivery.
      if (!rs.next()){
        return 0;
      }
      return rs.getDouble(1);
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return 0;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return the total of overAmount for normal invoicelines + special normal.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_CrtSpecialChargeCode
   * @return double
   */
  @Override
  public double getOverAmountForInvAmtDependentSpecialCharge(
          Transaction trans
          , long long_InvoiceHeaderID
          , String str_CrtSpecialChargeCode) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      double dblOverAmountNormalLines = 0;
      String sqlStatement = "select SUM(A.AMOUNT) FROM INVOICELINE A WHERE A.INVOICEHEADER_ID = ? and " +
          " A.EXTEND = 'Y' AND A.INVOICELINETYPE_ID <> ? AND " +
          " A.INVOICELINETYPE_ID <> ? and A.INVOICELINETYPE_ID <> ? " ;
      // This counts special-charge lines only when the charge has no min or max invoice amount
      // (both null or 0). A charge with a limit is counted only when its line type is linked to
      // exactly one charge carrying the given code.
      String sqlStatement2 = "select SUM(A.AMOUNT) FROM INVOICELINE A,SPECIALCHARGE SP where A.INVOICEHEADER_ID = ? and " +
          "A.EXTEND = 'Y' and A.INVOICELINETYPE_ID = ? AND " +
          " A.CODE = SP.CODE AND (nvl(SP.MININVOICEAMOUNT, 0) = 0 AND nvl(SP.MAXINVOICEAMOUNT, 0) = 0 or " +
          " ((SP.MININVOICEAMOUNT IS NOT NULL or SP.MAXINVOICEAMOUNT IS NOT NULL) AND " +
          "  (select count(1) from INVOICELINETYPECHARGE ILTC, SPECIALCHARGE SC " +
          " \twhere ILTC.INVOICELINETYPE_ID = A.INVOICELINETYPE_ID and " +
          "ILTC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.CODE = ?) = 1)) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, long_InvoiceHeaderID);
      stmt.setInt(index++, 16);
      stmt.setInt(index++, 18);
      stmt.setInt(index++, 17);
      rs = stmt.executeQuery();
      // SUM over no rows returns one row holding NULL. The wasNull check keeps that from being
      // added as 0 by accident and leaves the total unchanged.
      if (rs.next()){
        long overAmountNormalLines = rs.getLong(1);
        if (!rs.wasNull()){
          dblOverAmountNormalLines = dblOverAmountNormalLines + overAmountNormalLines;
        }
      }
      //overamount for rysing normal challenge, taking into account min/max invoice amount.
      stmt.close();
      stmt = con.prepareStatement(sqlStatement2);
      index = 1;
      stmt.setLong(index++, long_InvoiceHeaderID);
      stmt.setInt(index++, 16);
      // The third placeholder is the code used in the correlated count subquery.
      stmt.setString(index++, str_CrtSpecialChargeCode);
      rs = stmt.executeQuery();
      if (rs.next()){
        long overAmountNormalLines = rs.getLong(1);
        if (!rs.wasNull()){
          dblOverAmountNormalLines = dblOverAmountNormalLines + overAmountNormalLines;
        }
      }
      // The result is the sum of both queries. Either part contributes nothing when it has no
      // rows.
      return dblOverAmountNormalLines;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return 0;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the cost center invoice line of an invoice line for a cost center.
   *
   * @param trans
   */
  @Override
  public CostCenterInvoiceLine getCostCenterInvoiceLine(Transaction trans, long int_InvoiceLineID, long int_CostCenter_ID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select CCIL.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CCIL.QUANTITY, CCIL.AMOUNT, CCIL.ORIGINALAMOUNT, CCIL.SYSTEMUSER_ID, CCIL.TIMESTAMP " +
          "from COSTCENTERINVOICELINE CCIL, COSTCENTER CC where CCIL.INVOICELINE_ID = ? and " +
          "CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID and CC.COSTCENTER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_InvoiceLineID);
      stmt.setLong(2, int_CostCenter_ID);
      rs = stmt.executeQuery();
      ArrayList costCenterInvoiceLineList = new ArrayList();
      // Only the first matching row is used. The method returns null when the line has no
      // allocation for this cost center.
      if (rs.next()){
        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
        ccil.setCostCenter(new CostCenter(rs.getLong(1)));
        ccil.getCostCenter().setCode(rs.getString(2));
        ccil.getCostCenter().setDescription(rs.getString(3));
        ccil.setQuantity(rs.getDouble(4));
        ccil.setAmount(rs.getDouble(5));
        ccil.setOriginalAmount(rs.getDouble(6));
        ccil.setSystemUserID(rs.getLong(7));
        ccil.setTimestamp(rs.getTimestamp(8));
        return ccil;
      }else{
        return null;
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the cost report info of an invoice line for a cost center.
   *
   * @param trans
   */
  @Override
  public CostCenterReport getCostCenterReportLine(Transaction trans, long int_InvoiceLineID, long int_CostCenter_ID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      String sqlStatement = "select CRI.COSTCENTER_LINK_ID, CC.CODE, CC.DESCRIPTION, CRI.QUANTITY, CRI.YEAR, CRI.WEEK, CRI.SYSTEMUSER_ID, CRI.TIMESTAMP, " +
          "CRI.AMOUNT, CRI.MINIMUMQTY, CRI.DELIVEREDQTY " +
          "from COSTREPORTINFO CRI, COSTCENTER CC where CRI.INVOICELINE_ID = ? and " +
          "CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID and CC.COSTCENTER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, int_InvoiceLineID);
      stmt.setLong(2, int_CostCenter_ID);
      rs = stmt.executeQuery();
      // Only the first row is mapped. Null means no cost report info exists for this line and cost
      // center.
      if (rs.next()){
        CostCenterReport cri = new CostCenterReport();
        cri.setCostCenter(new CostCenter(rs.getLong(1)));
        cri.getCostCenter().setCode(rs.getString(2));
        cri.getCostCenter().setDescription(rs.getString(3));
        cri.setQuantity(rs.getDouble(4));
        cri.setYear(rs.getInt(5));
        cri.setWeek(rs.getInt(6));
        cri.setSystemUserID(rs.getLong(7));
        cri.setTimestamp(rs.getTimestamp(8));
        cri.setAmount(rs.getDouble(9));
        cri.setMinimumQty(rs.getDouble(10));
        cri.setDeliveredQty(rs.getDouble(11));
        return cri;
      }else{
        return null;
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the sum of amounts & quantities for all invoice lines related to a specific tax
   * and a specific cost center with an alternative tax
   * Note that this is is costcenterReportinfo.
   * We return null if not found.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_TaxGroupCode
   * @param long_CostCenterID
   */
  @Override
  public ArrayList getSumAmountAndQtyForTaxAndCostCenter(
      Transaction trans
      , long long_InvoiceHeaderID
      , String str_TaxGroupCode
      , long long_CostCenterID
      , int int_Year
      , int int_Week) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // The count runs first because SUM over no rows gives NULL, which getDouble reads as 0. A
      // zero count returns null instead, so "no lines" stays distinct from "lines summing to
      // zero".
      String sqlStatement =  "select count(CRI.INVOICELINE_ID) " +
          "from COSTREPORTINFO CRI, INVOICELINE IL where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
          + "     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      stmt.setInt(4, int_Year);
      stmt.setInt(5, int_Week);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }
      if (rs.getInt(1) == 0){
        return null;
      }
      stmt.close();
      sqlStatement =  "select sum(CRI.AMOUNT), SUM(CRI.QUANTITY) " +
          "from COSTREPORTINFO CRI, INVOICELINE IL where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
          + "     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      stmt.setInt(4, int_Year);
      stmt.setInt(5, int_Week);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }

      // The list always holds exactly two Doubles: the amount at index 0 and the quantity at index
      // 1.
      ArrayList amtAndQty = new ArrayList();
      amtAndQty.add(Double.valueOf(rs.getDouble(1)));
      amtAndQty.add(Double.valueOf(rs.getDouble(2)));
      return amtAndQty;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve the sum of amounts & quantities for all invoice lines related to a specific tax
   * and a specific cost center with an alternative tax
   * Note that this is is costcenterInvoiceLine.
   * We return null if not found.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param str_TaxGroupCode
   * @param long_CostCenterID
   */
  @Override
  public ArrayList getSumAmountAndQtyForTaxAndCostCenter(
      Transaction trans
      , long long_InvoiceHeaderID
      , String str_TaxGroupCode
      , long long_CostCenterID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // The count runs first for the same reason as the cost report version: no matching lines
      // returns null rather than two zeros.
      String sqlStatement =  "select count(CCIL.INVOICELINE_ID) " +
          " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "
          + "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }
      if (rs.getInt(1) == 0){
        return null;
      }
      stmt.close();
      sqlStatement =  "select sum(CCIL.AMOUNT), SUM(CCIL.QUANTITY) " +
          "from COSTCENTERINVOICELINE CCIL, INVOICELINE IL where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "
          + "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "
          + "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, long_InvoiceHeaderID);
      stmt.setLong(2, long_CostCenterID);
      stmt.setString(3, str_TaxGroupCode);
      rs = stmt.executeQuery();
      if (!rs.next()){
        return null;
      }

      // Index 0 is the summed amount and index 1 is the summed quantity.
      ArrayList amtAndQty = new ArrayList();
      amtAndQty.add(Double.valueOf(rs.getDouble(1)));
      amtAndQty.add(Double.valueOf(rs.getDouble(2)));
      return amtAndQty;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Retrieve per product the invoiced amount and the first and last year-week
   * of the cost report lines of the past year for a customer.
   * Needed while recording a lost customer.
   *
   * @param trans
   * @param customerID
   * @return
   */
  @Override
  public ArrayList getLinesToRecordLostCustomer(Transaction trans, long customerID) throws ServerArchipelException{
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList invLines = new ArrayList();
    Date today = new java.sql.Date( System.currentTimeMillis() );
    // Year-weeks are encoded as 100 * year + week, so they sort in time order. Taking one off the
    // year gives the same week one year back. For example, year 5, week 7 gives (5 - 1) * 100 + 7
    // = 407.
    int yearWeek_OneYearInThePast = (ABSUtil.getYearNumberOfWeek(today)-1)*100 + ABSUtil.getWeekNumber(today);
    try{
      // Each line is valued as quantity * (price / pricefactor) * (100 - discount) / 100. For
      // example, qty 10, price 50, pricefactor 5 and 20% discount give 10 * 10 * 80 / 100 = 80.
      // The MIN and MAX use the same 100 * year + week encoding as the cutoff.
      String sqlStatement = "select ILP.PRODUCT_LINK_ID, P.CODE, SUM(CRI.QUANTITY * (IL.PRICE / ILP.PRICEFACTOR) * (100 - IL.DISCOUNTPERCENTAGE)/100), " +
          "MIN(100 * CRI.YEAR + CRI.WEEK), MAX(100 * CRI.YEAR + CRI.WEEK) " +
          "from INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI,  INVOICEHEADER IH, PRODUCT P " +
          "where IH.DOCUMENTTYPE = ? AND  IH.DELTOCUSTOMER_LINK_ID = ? AND IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND  IL.INVOICELINETYPE_ID = ? " +
          "AND  IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND  IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND  ILP.PRODUCT_LINK_ID = P.PRODUCT_ID " +
          "AND IL.PRICE is not null AND 100 * CRI.YEAR + CRI.WEEK >= ? " +
          "GROUP BY ILP.PRODUCT_LINK_ID, P.CODE" +
          "\t ORDER BY P.CODE ";
      // Lines with a null price are excluded, so they add nothing to a product's amount.
      stmt  = con.prepareStatement(sqlStatement);
      // Set parameters
      int index = 1;
      // The bind order must follow the placeholders: document type, customer, line type, then the
      // year-week cutoff.
      stmt.setInt(index++, 1);
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, 2L);
      stmt.setInt(index++, yearWeek_OneYearInThePast);
      rs = stmt.executeQuery();
      while (rs.next()){
        InvoiceLineProduct invoiceLineProduct = new InvoiceLineProduct();
        invoiceLineProduct.setProduct(new Product(rs.getLong(1)));
        invoiceLineProduct.getProduct().setCode(rs.getString(2));
        invoiceLineProduct.setAmount(rs.getDouble(3));
        // first and last year-week are kept in these fields
        invoiceLineProduct.setAbusedQuantity(rs.getInt(4));
        invoiceLineProduct.setBillingMethod(rs.getInt(5));
        invLines.add(invoiceLineProduct);
      }
      // An empty list means no lines matched. Null is returned only after a handled error.
      return invLines;
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }finally{
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * If the module lookup fails, the module is treated as absent and the stored type description is
   * used.
   */
  private boolean hasEasyCare() {
    try {
      return AppServer.getInstance().hasModule("EASYCARE");
    }catch(Exception e) {
     return false;
    }
  }

  // ****************************************************************************************
  // ****************************************************************************************
  /**
   * Return all invoicelines of a normal invoice, except those of type 18,
   * for the Rotaform export.
   *
   * @param trans
   * @param long_InvoiceHeaderID
   * @param language
   * @return ArrayList
   */
  @Override
  public ArrayList getLinesRotaformExport_NormalInvoice(
      Transaction trans, long long_InvoiceHeaderID, Language language)
      throws ServerArchipelException{
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList invLines = new ArrayList();
    try{
      // The left outer join keeps lines that have no product row. Their pricefactor comes back
      // NULL. The last column is the plant's suppressprinting flag for the line type, taken from
      // the business unit of the invoice.
      String sqlStatement =
          "select il.invoiceline_id, il.linenumber, il.code, il.description, " +
          "       il.invoicelinetype_id, ilt.type, " +
          "        (select iltd.description from invoicelinetype_desc iltd " +
          "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
          "        il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage" +
          "        , ilp.pricefactor," +
          "        (select pli.suppressprinting \n" +
          "                      from plantinvoicelinetype pli, businessunit bu,invoiceheader h  \n" +
          "                      where h.invoicebusinessunit_id=bu.businessunit_id \n" +
          "                      and bu.plant_id=pli.plant_id \n" +
          "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n" +
          "                     and h.invoiceheader_id=il.invoiceheader_id)" +
          "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id   " +
          "   , invoicelinetype ilt " +
          "where il.invoiceheader_id = ? " +
          "      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
          "      and ilT.Type <> 18 " +
          "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The language is bound first because the description subquery in the select list comes
      // before the invoice header placeholder.
      stmt.setLong(idx++, language.getID());
      stmt.setLong(idx++, long_InvoiceHeaderID);
      int pf = 0;
      InvoiceLineProduct line = null;
      rs = stmt.executeQuery();
      while (rs.next()){
        // The column index restarts for every row. All reads below depend on the select column
        // order.
        idx = 1;
        line = new InvoiceLineProduct(rs.getLong(idx++));
        line.setLineNumber(rs.getInt(idx++));
        line.setCode(rs.getString(idx++));
        line.setDescription(rs.getString(idx++));
        line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
        line.getInvoiceLineType().setType(rs.getInt(idx++));
        // For type 11, when the module is present, the description comes from the resource bundle
        // instead of the query. The index is still advanced so the following columns stay aligned.
        if (line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
        	line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
        	idx++;
        }else{
          line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
        }
        line.setInvoiceLineSubType(rs.getLong(idx++));
        line.setBilledQty(rs.getDouble(idx++));
        line.setPrice(rs.getDouble(idx++));
        line.setAmount(rs.getDouble(idx++));
        line.setDiscountPercentage(rs.getDouble(idx++));
        // A NULL pricefactor, meaning no product row was joined, is marked with -999 so callers
        // can tell it apart from a real factor of 0.
        pf = rs.getInt(idx++);
        if (rs.wasNull()){
          line.setPriceFactor(-999);
        } else {
          line.setPriceFactor(pf);
        }
        // The suppressprinting value from the subquery is stored as the service field. A NULL
        // value reads as 0.
        line.setService(rs.getInt(idx++));
        invLines.add(line);
      }
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }finally{
      DbUtils.close(rs, stmt);
    }
    // On an error, the lines collected so far are returned rather than null.
    return invLines;
  }

	@Override
	public ArrayList getLinesRotaformExport_ConsInvoice(Transaction trans, long invoiceHeaderID, Language language) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList invLines = new ArrayList();

		try{
			String sqlStatement =
					"select il.invoiceline_id, il.linenumber, il.code, il.description, " +
					"       il.invoicelinetype_id, ilt.type, " +
					"        (select iltd.description from invoicelinetype_desc iltd " +
					"           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
					"       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage " +
					"       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks " +
					"       , h.startweek, h.endweek " +
					"       , ilp.pricefactor, " +
					"       (select pli.suppressprinting " +
					"                      from plantinvoicelinetype pli, businessunit bu " +
					"                      where h.invoicebusinessunit_id=bu.businessunit_id " +
					"                      and bu.plant_id=pli.plant_id " +
					"                      and pli.invoicelinetype_id=il.invoicelinetype_id " +
					"                      and h.invoiceheader_id=il.invoiceheader_id)" +
					"from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id " +
					"     , invoicelinetype ilt, invoiceheader h " +
					"where il.invoiceheader_id = h.invoiceheader_id " +
					"      and h.parentinvoiceheader_id = ? " +
					"      and h.parentinvoiceheader_id <> h.invoiceheader_id " +
					"      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
					"      and ilT.Type <> 18 order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, language.getID());			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			Date dDate = null;
			int pf = 0;
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				// Column order is positional: every getter here must match the select list
				// exactly, so adding or reordering a selected column means shifting every later
				// read.
				line = new InvoiceLineProduct(rs.getLong(idx++));
				line.setLineNumber(rs.getInt(idx++));
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				line.getInvoiceLineType().setType(rs.getInt(idx++));
				if(line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
					line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
					// The description column is still consumed so the following reads stay aligned
					// with the select list; type 11 lines take their label from the resource
					// bundle instead.
					idx ++;
				}
				else line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				line.setInvoiceLineSubType(rs.getLong(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setPrice(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				line.setDiscountPercentage(rs.getDouble(idx++));
				// The header is built from the parent ID passed in, not from the child header each
				// row actually belongs to, so the period and week fields vary per row while the
				// header ID stays the same.
				line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
				dDate = rs.getDate(idx++);
				// getDate already returns null for SQL null, so both branches store the same
				// value; wasNull is checked only after the read.
				if(rs.wasNull()) line.getInvoiceHeader().setNextPeriodStartDate(null);
				else line.getInvoiceHeader().setNextPeriodStartDate(dDate);
				line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));
				line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));
				// The suppressprinting subquery result is stored through setService; it is null
				// when the plant has no row for this line type, and getInt then yields 0.
				line.setService(rs.getInt(idx++));
				// The price factor comes from a left outer join, so lines without an
				// invoicelineproduct row read as SQL null; those get -999 rather than the 0 that
				// getInt would return.
				pf = rs.getInt(idx++);
				if(rs.wasNull()) line.setPriceFactor(-999);
				else line.setPriceFactor(pf);
				invLines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return invLines;	
	}

	@Override
	public ArrayList getLinesRotaformExport_ConsInvoiceLayout3(Transaction trans, long invoiceHeaderID, Language language) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList invLines = new ArrayList();

		try{
			String sqlStatement =
					"select il.invoiceline_id, il.linenumber, il.code, il.description, " +
					"       il.invoicelinetype_id, ilt.type, " +
					"        (select iltd.description from invoicelinetype_desc iltd " +
					"           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)," +
					"       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage " +
					"       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks " +
					"       , h.startweek, h.endweek " +
					"       , ilp.pricefactor " +
					"from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id " +
					"     , invoicelinetype ilt, invoiceheader h " +
					"where il.invoiceheader_id = h.invoiceheader_id " +
					"      and h.invoiceheader_id = ? " +
					"      and il.invoicelinetype_id = ilt.invoicelinetype_id " +
					"      and ilT.Type <> 18 order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, language.getID());			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			Date dDate = null;
			int pf = 0;
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineProduct(rs.getLong(idx++));
				line.setLineNumber(rs.getInt(idx++));
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				line.getInvoiceLineType().setType(rs.getInt(idx++));
				if(line.getInvoiceLineType().getType() == 11 && hasEasyCare()){
					line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
					idx ++;
				}
				else line.getInvoiceLineType().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				line.setInvoiceLineSubType(rs.getLong(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setPrice(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
				dDate = rs.getDate(idx++);
				if(rs.wasNull()) line.getInvoiceHeader().setNextPeriodStartDate(null);
				else line.getInvoiceHeader().setNextPeriodStartDate(dDate);
				line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));
				line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
				line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));
				// Here the price factor is the last column, directly after the end week.
				pf = rs.getInt(idx++);
				if(rs.wasNull()) line.setPriceFactor(-999);
				else line.setPriceFactor(pf);
				invLines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return invLines;	
	}

			
	@Override
	public ArrayList getLinesRotaformExport_Additions(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList additions = new ArrayList();

		try{
			String sqlStatement =
					"select il.linenumber, ILADD.weareremployment_link_id, " +
					"       (CASE WHEN (welk.wearername is null) THEN ''" +
					"               ELSE welk.wearername END) wearername, " +
					"        il.code, il.description, iladd.minyearweek, iladd.year, iladd.week, ILADD.NO_OF_WEEKS, " + 
					"        iladd.quantity, il.price, ILADD.sequencenumber, " +
					"				(select pli.suppressprinting " +
					"                                        from plantinvoicelinetype pli, invoiceheader ih, businessunit bu " +
					"                     where ih.invoicebusinessunit_id=bu.businessunit_id " +
					"                      and bu.plant_id=pli.plant_id " +
					"                      and pli.invoicelinetype_id=il.invoicelinetype_id " +
					"                      and ih.invoiceheader_id=il.invoiceheader_id), il.extend " +
					"from invoiceline il, " +
					"     (select ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber, " +
					"	      MIN(ia.year) YEAR, MIN(ia.week) WEEK, MIN(ia.year*100+ia.week) minyearweek, " +
					"       MIN(ia.quantity) QUANTITY, COUNT(distinct (IA.YEAR*100+IA.WEEK)) NO_OF_WEEKS " +
					"      from invoicelineaddition ia " +
					"       group by ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber)" +
					"      iladd " +
					"    left outer join weareremployment_link welk " +
					"          on iladd.weareremployment_link_id = welk.weareremployment_link_id " +
					"where il.invoiceheader_id = ? and il.invoiceline_id = iladd.invoiceline_id order by 3, 2, 4, 6, 7, 10 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1, minyearweek = 0, year = 0, week = 0;
			long id = -1;
			
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineAddition line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineAddition();
				line.setInvoiceLine(new InvoiceLineProduct());
				line.getInvoiceLine().setLineNumber(rs.getInt(idx++));
				line.setWearerEmployment(new WearerEmployment());
				id = rs.getLong(idx++);
				// A missing wearer employment link becomes -1; the wearer name is already turned
				// into an empty string by the CASE in the query.
				if(rs.wasNull()) id = -1;				
				line.getWearerEmployment().setID(id);				
				line.getWearerEmployment().setWearer(new Wearer());
				line.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));							
				line.getInvoiceLine().setCode(rs.getString(idx++));
				line.getInvoiceLine().setDescription(rs.getString(idx++));
				
				// minyearweek is encoded as year*100+week
				minyearweek = rs.getInt(idx++);
				// For example 202407 gives week 7 and year 2024; this relies on weeks never
				// exceeding 99.
				week = minyearweek % 100;
				year = (minyearweek - week) / 100;
				
				// The separate year and week columns are skipped because they are the minimum of
				// each on its own and need not belong to the same row, unlike minyearweek.
				line.setYear(year);idx++;
				line.setWeek(week);idx++;
				line.setNumberOfDistinctWeeks(rs.getInt(idx++));
				line.setQuantity(rs.getDouble(idx++));
				line.getInvoiceLine().setPrice(rs.getDouble(idx++));
				line.setSequenceNumber(rs.getInt(idx++));
				line.setPlantSuppressPrinting(rs.getInt(idx++));
				line.setExtended("Y".equals(rs.getString(idx++)));
				
				additions.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return additions;	
	}

	@Override
	public ArrayList getAllLinesForConsolidatedVolvoExport(Transaction trans, long parentInvoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select il.code, il.description, il.price, il.discountpercentage, " + 
					"        sum(il.billedqty), sum(il.amount), " + 
					"        il.taxgroupcode " +
					" from invoiceheader ih, invoiceline il, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type <> ? " +
					"       and il.extend = 'Y' " + 
					"       and ih.parentinvoiceheader_id = ? " +
					"group by il.invoicelinetype_id, il.invoicelinesubtype, il.code, il.description, il.taxgroupcode, il.price, il.discountpercentage ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, parentInvoiceHeaderID);
			InvoiceLineProduct line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineProduct();
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				price = rs.getDouble(idx++);
				// A null price becomes 0; a null tax group code leaves the line without a tax
				// group.
				if (!rs.wasNull()){
					line.setPrice(price);
				}else line.setPrice(0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				str = rs.getString(idx++);
				if (!rs.wasNull() && str!=null){
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				}else line.setTaxGroup(null);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public ArrayList getAllLinesForVolvoExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select ilp.invoiceline_id, ilp.product_link_ID, ilp.sizedefinition_link_id, ilp.finishingmethod_id, il.code, il.description, il.price, il.discountpercentage, " + 
					"        il.billedqty, il.amount, " + 
					"        il.taxgroupcode " +
					" from invoiceheader ih, invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type <> ? " +
					"       and il.extend = 'Y' " + 
					"       and ih.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineProduct line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				// The line ID from the outer join decides whether the product columns are read;
				// when it is null the four product columns are skipped to keep idx aligned.
				if (rs.getString(idx) != null){
					// The ID is parsed through int, so IDs above Integer.MAX_VALUE throw and end
					// the read through the exception handler.
					line = new InvoiceLineProduct(Integer.parseInt(rs.getString(idx++)));
					line.setProduct(new Product(rs.getLong(idx++)));
					line.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					line.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				}
				else{
					line = new InvoiceLineProduct();
					idx += 4;
				}
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setPrice(price);
				}else line.setPrice(0);
				line.setDiscountPercentage(rs.getDouble(idx++));
				line.setBilledQty(rs.getDouble(idx++));
				line.setAmount(rs.getDouble(idx++));
				str = rs.getString(idx++);
				if (!rs.wasNull() && str!=null){
					line.setTaxGroup(new TaxGroup());
					line.getTaxGroup().setCode(str);
				}else line.setTaxGroup(null);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public ArrayList getAllTaxLinesForVolvoExport(Transaction trans, long invoiceHeaderID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		ArrayList lines = new ArrayList();

		try{
			String sqlStatement =
					"select il.code, il.description, il.amount, ilv.overamount, ilv.percentage " + 
					" from invoiceheader ih, invoiceline il, invoicelinevarious ilv, invoicelinetype ilt " +
					" where ih.invoiceheader_id = il.invoiceheader_id " + 
					"       and il.invoiceline_id = ilv.invoiceline_id " + 
					"       and il.invoicelinetype_id = ilt.invoicelinetype_id " + 
					"       and ilt.type = ? " +
					"       and ih.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			double price = 0;
			String str = null;
			stmt.setInt(idx++, 18);
			stmt.setLong(idx++, invoiceHeaderID);
			InvoiceLineVarious line = null;
			
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				line = new InvoiceLineVarious();
				line.setCode(rs.getString(idx++));
				line.setDescription(rs.getString(idx++));
				line.setAmount(rs.getDouble(idx++));
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setOverAmount(price);
				}else line.setOverAmount(0);
				price = rs.getDouble(idx++);
				if (!rs.wasNull()){
					line.setPercentage(price);
				}else line.setPercentage(0);
				lines.add(line);
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		return lines;		
	}

	@Override
	public long getInvoiceLineForLossCharge(Transaction trans, long wiID) throws ServerArchipelException{
		Connection con = trans.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;				
		long invoiceID = 0;

		try{
			String sqlStatement =
				" select  uifi.losschargeinvoiceline_id from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi " +
				" where uinp.wearerinventory_id = ? and " +
				"   uinp.uniqueitem_id = uifi.uniqueitem_id and uifi.losschargeinvoiceline_id > 0 " +
				"UNION \n" +
				" select nu.losschargeinvoiceline_id from nonuniqueitem nu where nu.wearerinventory_id = ? and nu.losschargeinvoiceline_id > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wiID);
			stmt.setLong(idx++, wiID);
			rs = stmt.executeQuery();
			// more than one loss charge line is reported as -1
			if (rs.next()){
				// UNION removes duplicates, so two rows here mean two different invoice lines.
				invoiceID = rs.getLong(1);
				if (rs.next()){
					invoiceID = -1;
					return invoiceID;
				}
			}
			// The first cursor and statement are closed before reuse of the variables; the finally
			// block only closes the last pair.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			sqlStatement =
				" select distinct ri.losschargeinvoiceline_id from raggeditem ri, weareremployment_link wel, wearerinventory wi " +
				"  where ri.losschargeinvoiceline_id <> 0 and ri.weareremployment_link_id = wel.weareremployment_link_id and " +
				" wel.weareremployment_id = wi.weareremployment_id " +
				" and wi.wearerinventory_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, wiID);
			rs = stmt.executeQuery();
			if (rs.next()){
				// A ragged item line on top of one already found counts as ambiguous, even if it
				// is the same ID.
				if (invoiceID > 0){
					invoiceID = -1;
					return invoiceID;
				}
				invoiceID = rs.getLong(1);
				if (rs.next()){
					invoiceID = -1;
					return invoiceID;
				}
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
			
		}finally{
			DbUtils.close(rs,stmt);			
		}
		// Early returns still run the finally block, so resources are closed on every path.
		return invoiceID;			
	}

    /**
     * Collects product lines of settled type 6 invoices for the same delivery customer, business
     * unit and period as the given header. Invoices whose credited invoice is a credited invoice
     * for the same customer and period are left out. One line is returned per group of product,
     * size, finishing method, scheme, cost center, year, week and price, and each line carries a
     * single cost report row with the summed quantity.
     */
    @Override
    public ArrayList getInvoiceLinesCorrection(Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = new ArrayList();

        // Status id looked up for the session locale, bound as the header status filter.
        long settledStatusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());

        try {
            String sqlStatement =
                    "select ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
                    "       ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price, SUM(CRI.QUANTITY)\n" +
                    "from INVOICELINEPRODUCT ILP, INVOICELINE IL, COSTREPORTINFO CRI, INVOICEHEADER correctionIH\n" +
                    "WHERE IL.INVOICEHEADER_ID  = correctionIH.INVOICEHEADER_ID AND \n" +
                    "      correctionIH.INVOICETYPE = ? AND correctionIH.DELTOCUSTOMER_LINK_ID = ? AND\n" +
                    "      correctionIH.INVOICEBUSINESSUNIT_ID = ? AND correctionIH.STATUS_ID = ? AND\n" +
                    "      correctionIH.STARTDATE = ? AND correctionIH.ENDDATE = ? AND\n" +
                    "      not EXISTS (select finalCreditedIH.INVOICEHEADER_ID from INVOICEHEADER finalCreditedIH \n" +
                    "              where finalCreditedIH.INVOICEHEADER_ID = correctionIH.creditedINVOICEHEADER_ID AND finalCreditedIH.CREDITED > 0 AND \n" +
                    "              finalCreditedIH.DELTOCUSTOMER_LINK_ID = correctionIH.DELTOCUSTOMER_LINK_ID and\n" +
                    "              finalCreditedIH.startdate  = correctionIH.startdate and finalCreditedIH.enddate = correctionIH.enddate) AND\n" +
                    "     \n" +
                    "     ILP.INVOICELINE_ID = IL.INVOICELINE_ID AND \n" +
                    "     CRI.INVOICELINE_ID = IL.INVOICELINE_ID AND IL.INVOICELINETYPE_ID = ? \n" +
                    "    -- AND IL.INVOICELINESUBTYPE = 7 \n" +
                    "          \n" +
                    "\n" +
                    "GROUP BY ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
                    "ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price\n" +
                    "ORDER BY ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID,\n" +
                    "ILP.DELIVERYSCHEMECODE, CRI.COSTCENTER_LINK_ID, CRI.YEAR, CRI.WEEK, il.price";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholders bound in query order: invoice type 6, customer, business unit, status,
            // start date, end date, then line type 1.
            stmt.setInt(1, 6);
            stmt.setLong(2,invoiceHeader.getCustomer().getID());
            stmt.setLong(3,invoiceHeader.getInvoiceBusinessUnit().getID());
            stmt.setLong(4,settledStatusID);
            stmt.setDate(5,invoiceHeader.getStartDate());
            stmt.setDate(6,invoiceHeader.getEndDate());
            stmt.setInt(7, 1);

            rs = stmt.executeQuery();
            while(rs.next())
            {
                // The objects carry only ids from the result row. Other fields are left unset.
                InvoiceLineProduct line2 = new InvoiceLineProduct();
                line2.setProduct(new Product(rs.getLong(1)));
                line2.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                line2.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                line2.setDeliverySchemeCode(rs.getString(4));
                CostCenterReport ccr2 = new CostCenterReport();
                ccr2.setCostCenter(new CostCenter(rs.getLong(5)));
                ccr2.setYear(rs.getInt(6));
                ccr2.setWeek(rs.getInt(7));
                line2.setPrice(rs.getDouble(8));
                ccr2.setQuantity(rs.getLong(9));

                // Each result row gets its own list holding exactly one cost report row.
                line2.setAllCostCenterReportLines(new ArrayList<CostCenterReport>());
                line2.getAllCostCenterReportLines().add(ccr2);
                lines.add(line2);
            } ;

        } catch (Exception e) {
            // Any exception is passed to the handler, and the lines read so far are returned.
            ExceptionHandlerServer.handle(e);
            return lines;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return lines;
    }

    /**
     * Same as the overload below with sumUpLines false, so no lines are folded.
     */
    @Override
    public ArrayList getAllInvoiceLinesForStralforsExport(Transaction trans, long invoiceHeaderID,
                                                          long parentInvoiceHeaderID, boolean isLayout2,
                                                          int selectType, Language lang, boolean loadCostReportLines)
            throws ServerArchipelException {
        return getAllInvoiceLinesForStralforsExport(trans, invoiceHeaderID, parentInvoiceHeaderID,isLayout2,selectType,lang,loadCostReportLines, false);
    }

    /**
     * Loads the lines of one invoice, or of the child invoices of a parent invoice, with their
     * type, subtype and product details in the given language. When sumUpLines is set, matching
     * product lines that follow each other are folded together. The resulting order is fixed by
     * the ORDER BY built below.
     */
    @Override
    public ArrayList getAllInvoiceLinesForStralforsExport(Transaction trans, long invoiceHeaderID,
                                                          long parentInvoiceHeaderID, boolean isLayout2,
                                                          int selectType, Language lang, boolean loadCostReportLines, boolean sumUpLines)
                                                          throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = new ArrayList();

        InvoiceLine line = null;
        InvoiceLine prevLine = null;
        int idx;
        long id = -1;
        double price = 0;
        long prevCustID = -1;

        try {
            String sqlStatement =
                    new StringBuilder()
                        .append("select ilp.invoiceline_id, ilv.invoiceline_id, ih.invoiceheader_id, \n")
                        .append("        il.code, il.description, ilt.invoicelinetype_id, ilt.type, il.invoicelinesubtype,  \n")
                        .append("        il.billedqty, il.price, il.discountpercentage, il.amount  \n")
                        .append("        , (case when il.invoicelinetype_id = 12  or il.invoicelinetype_id = 6 then \n" +
                               "            (select coalesce(ilstd.description, ilst.factorydescription)\n" +
                               "                    from  invoicelinesubtype ilst, invoicelinesubtype_desc ilstd\n" +
                               "                    where il.invoicelinesubtype = ilst.subtype\n" +
                               "                          and ilst.invoicelinesubtype_id = ilstd.invoicelinesubtype_id\n" +
                               "\t\t\t\t\t\t\t\t\t\t\t\t\t and il.invoicelinetype_id = ilst.invoicelinetype_id\n" +
                               "                          and ilstd.Language_Id = ? )\n" +
                               "            else (select iltd.description from invoicelinetype_desc iltd \n" +
                               "                            where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)  \n" +
                               "          end)  \n" +
                               "        , (select iltd.description from invoicelinetype_desc iltd \n" +
                               "                                    where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?)" +
                               "        , ilv.percentage  \n" +
                               "        , ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod  \n" +
                               "        , ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription  \n" +
                               "        , ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription  \n" +
                               "        , ilp.deliveryschemecode \n" +
                               "        , (select MAX(tiv.percentage) from invoiceheader tih, invoiceline til, invoicelinevarious tiv \n" +
                               "          where ").append(invoiceHeaderID>0?
                               "                tih.invoiceheader_id = " + invoiceHeaderID + " and \n ":
                               "                tih.parentinvoiceheader_id = " + parentInvoiceHeaderID + " and \n ")
                               .append("                tih.invoiceheader_id = til.invoiceheader_id and \n ")
                               .append("                til.invoiceline_id = tiv.invoiceline_id and \n ")
                               .append("                til.code = il.taxgroupcode and \n ")
                               .append("                til.invoicelinetype_id = ").append(18).append(" ) ")
                               .append("\t\t\t\t, delto.customer_id ")
                               .append("from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n ")
                               .append("                    left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id \n ")
                               .append("     , invoiceheader ih, businessunit ibu \n ")
                               .append("     , plantinvoicelinetype pilt, invoicelinetype ilt \n ")
                               .append("     , customer delto, businessunit bu \n ")
                               .append("where il.invoiceheader_id = ih.invoiceheader_id \n ")
                               .append("      and ih.invoicebusinessunit_id = ibu.businessunit_id \n ")
                               .append("      and ibu.plant_id = pilt.plant_id \n ")
                               .append("      and pilt.invoicelinetype_id = il.invoicelinetype_id \n ")
                               .append("      and ilt.invoicelinetype_id = il.invoicelinetype_id \n ")
                               .append("      and delto.customer_id = ih.deltocustomer_link_id \n ")
                               .append("      and delto.defaultbusinessunit_id = bu.businessunit_id \n ")
                               .toString();

            // A positive invoiceHeaderID selects that single invoice. Otherwise the lines of the
            // parent's children are selected, and the parent itself is left out.
            if (invoiceHeaderID > 0) {
                sqlStatement += " and ih.invoiceheader_id = ? ";
                // selectType > 0 keeps only that line type, selectType < 0 excludes it, and 0 adds
                // no type filter. The binding below relies on this: a type is bound only when
                // selectType != 0.
                if (selectType > 0)
                    sqlStatement += "      and ilt.type = ? \n ";
                if (selectType < 0)
                    sqlStatement += "      and ilt.type <> ? \n ";
            }
            else
            {
                // With selectType 18 the query has two placeholders, header id and type. Both are
                // bound from parentInvoiceHeaderID and selectType, so here the parent's own
                // invoice is matched by its id rather than by its children.
                if (selectType == 18)
                    sqlStatement += " and ih.invoiceheader_id = ? and ilt.type = ? \n ";
                else {
                    // Excludes the parent invoice so that only its children are selected.
                    sqlStatement += " and ih.parentinvoiceheader_id = ? and ih.invoiceheader_id <> ih.parentinvoiceheader_id ";
                    if (selectType > 0)
                        sqlStatement += "      and ilt.type = ? \n ";
                    if (selectType < 0)
                        sqlStatement += "      and ilt.type <> ? \n ";
                }

            }
            // The ORDER BY decides which lines are adjacent, and folding only compares each line
            // with the previous one. Changing the sort keys changes which lines get summed up. The
            // split-up code is a sort key only for invoiceHeaderID < 0, not for 0.
            sqlStatement = new StringBuilder().append(sqlStatement)

                               .append("order by ").append(isLayout2? " ih.invoicenumber, ":" ")
                               .append("   bu.code, ih.deltocustomernumber,")
                               .append(invoiceHeaderID <0 ? "ih.splitupcode," : "")
                               .append(" pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode ")
                               .append(" , (select min(cri.year*100 + cri.week) from costreportinfo cri where cri.invoiceline_id = il.invoiceline_id) ")
                               .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in text order: the three language ids from the select list
            // come first, then the header id, then the optional type.
            idx = 1;
            stmt.setLong(idx++,lang.getID());
            stmt.setLong(idx++,lang.getID());
            stmt.setLong(idx++,lang.getID());
            if (invoiceHeaderID > 0)
                stmt.setLong(idx++,invoiceHeaderID);
            else
                stmt.setLong(idx++,parentInvoiceHeaderID);
            if(selectType != 0)
                stmt.setInt(idx++,selectType);

            rs = stmt.executeQuery();
            while(rs.next())
            {
                // Every column is read by position through idx. Each branch below must advance idx
                // by the same number of columns whether a value is used or skipped, or all later
                // reads shift.
                idx = 1;
                // A line without an invoicelineproduct row is a various line
                id = rs.getLong(idx++);
                // The first column is null when the line has no product row. The second column
                // then holds the id of the various line. For product lines that column is skipped.
                if(rs.wasNull())
                {
                    id = rs.getLong(idx++);
                    line = new InvoiceLineVarious(id);
                }
                else
                {
                    line = new InvoiceLineProduct(id);
                    idx++;
                }
                line.setInvoiceHeader(new InvoiceHeader(rs.getLong(idx++)));
                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.setInvoiceLineSubType(rs.getLong(idx++));
                line.setBilledQty(rs.getDouble(idx++));

                // A null price becomes 0, because getDouble returns 0 for null anyway and the
                // explicit check keeps that visible.
                price = rs.getDouble(idx++);
                if(!rs.wasNull())
                    line.setPrice(price);
                else
                    line.setPrice(0);

                line.setDiscountPercentage(rs.getDouble(idx++));
                line.setAmount(rs.getDouble(idx++));

                // Lines of type 11 get the Easy Care description when Easy Care applies
                if (line.getInvoiceLineType().getType() == 11 && hasEasyCare()) {
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X',lang,getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
                    idx++;
                } else {
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
                }

                line.setInvoicelineSubTypeDescription(rs.getString(idx++));
                // The percentage column is consumed for every line but applied only to various
                // lines.
                if(line instanceof InvoiceLineVarious)
                    ((InvoiceLineVarious)line).setPercentage(rs.getDouble(idx++));
                else
                    idx++;

                // Product columns are read only for product lines. For various lines the twelve
                // product columns are not consumed, so the adjustment and customer columns must be
                // read through the same idx sequence in both cases only if these columns stay at
                // the end of the select list.
                if(line instanceof InvoiceLineProduct)
                {
                    id = rs.getLong(idx++);
                    if(!rs.wasNull())
                        ((InvoiceLineProduct)line).setProduct(new Product(id));
                    else
                        ((InvoiceLineProduct)line).setProduct(null);
                    ((InvoiceLineProduct)line).setProductGroup(new ProductGroup());
                    ((InvoiceLineProduct)line).getProductGroup().setCode(rs.getString(idx++));
                    ((InvoiceLineProduct)line).getProductGroup().addDescription(new DescriptionObject('X',lang, rs.getString(idx++)));
                    ((InvoiceLineProduct)line).setBillingMethod(rs.getInt(idx++));

                    // A null size or finishing method id still occupies its code and description
                    // columns, so both are skipped with two increments.
                    id = rs.getLong(idx++);
                    if(!rs.wasNull())
                    {
                        ((InvoiceLineProduct)line).setSizeDefinition(new SizeDefinition(id));
                        ((InvoiceLineProduct)line).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct)line).getSizeDefinition().addDescription(new DescriptionObject('X',lang, rs.getString(idx++)));
                    }
                    else
                    {
                        idx++;
                        idx++;
                    }
                    id = rs.getLong(idx++);
                    if(!rs.wasNull())
                    {
                        ((InvoiceLineProduct)line).setFinishingMethod(new FinishingMethod(id));
                        ((InvoiceLineProduct)line).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct)line).getFinishingMethod().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
                    }
                    else
                    {
                        idx++;
                        idx++;
                    }
                    ((InvoiceLineProduct)line).setDeliverySchemeCode(rs.getString(idx++));
                }
                // Highest tax percentage among type 18 lines of the same invoice scope whose code
                // equals this line's tax group code. It is 0 when there is none.
                double prc = rs.getDouble(idx++);
                if(rs.wasNull())
                    line.setAdjustmentBilledQty(0);
                else
                    line.setAdjustmentBilledQty(prc);

                // The delivery customer id is read last and used only to decide folding.
                long custID = rs.getLong(idx++);

                if(loadCostReportLines)
                    line.setAllCostCenterReportLines(getCostReportInfoInvoiceLineRecordsForStralforsExport(trans, line.getID()));
                else
                    line.setAllCostCenterReportLines(null);

                // Fold a product line into the previous one when customer, type, product, scheme, price and discount match
                boolean changed = true;
                // Folding needs both the previous and the current line to be product lines. It
                // also needs the same customer, line type, product, delivery scheme code, price
                // and discount. A null product or scheme code never folds. Price and discount are
                // compared with exact double equality.
                if (sumUpLines && prevLine != null && prevLine instanceof InvoiceLineProduct
                        && line instanceof InvoiceLineProduct) {
                    InvoiceLineProduct prevILP = (InvoiceLineProduct) prevLine;
                    InvoiceLineProduct nowILP = (InvoiceLineProduct) line;
                    if (prevCustID == custID &&
                            prevILP.getInvoiceLineType().getID() == nowILP.getInvoiceLineType().getID()
                            && prevILP.getProduct() != null && nowILP.getProduct() != null
                            && prevILP.getProduct().getID() == nowILP.getProduct().getID()
                            && prevILP.getDeliverySchemeCode() != null && nowILP.getDeliverySchemeCode() != null
                            && prevILP.getDeliverySchemeCode().equals(nowILP.getDeliverySchemeCode())
                            && prevILP.getPrice() == nowILP.getPrice()
                            && prevILP.getDiscountPercentage() == nowILP.getDiscountPercentage()) {
                        // Quantity, amount and cost report rows of the current line are added to
                        // the first line of the run. For example, two adjacent lines of 5 and 3
                        // leave 8 on the first line.
                        prevLine.setBilledQty(prevLine.getBilledQty() + line.getBilledQty());
                        prevLine.setAmount(prevLine.getAmount() + line.getAmount());
                        prevLine.getAllCostCenterReportLines().addAll(line.getAllCostCenterReportLines());
                        // The absorbed line is still returned, marked with id -1 so callers can
                        // tell it has been merged.
                        line.setID(-1);
                        changed = false;
                    }
                }
                // Only a line that was not absorbed starts a new run. A chain of matching lines
                // therefore all fold into the first line of that chain.
                if (changed) {
                    prevLine = line;
                    prevCustID = custID;
                }
                lines.add(line);
            } ;

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return lines;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return lines;

    }

            /**
             * Sums the cost report rows of one invoice line per year and week, in ascending year
             * and week order. Returns an empty list when the line has no cost report rows, and
             * whatever was read so far if reading fails.
             */
            private ArrayList<CostCenterReport> getCostReportInfoInvoiceLineRecordsForStralforsExport(Transaction trans, long invoicelineID)
                    throws ServerArchipelException
            {
                Connection con = trans.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                ArrayList<CostCenterReport> lines = new ArrayList<CostCenterReport>();

                CostCenterReport ccr = null;
                int idx;

                try {
                    String sqlStatement = "select cri.year, cri.week, sum(cri.quantity), sum(cri.amount) \n" +
                                          " from costreportinfo cri \n" +
                                          " where cri.invoiceline_id = ? \n" +
                                          " group by cri.year, cri.week \n" +
                                          " order by cri.year, cri.week ";

                    stmt = con.prepareStatement(sqlStatement);

                    idx = 1;
                    stmt.setLong(idx++,invoicelineID);

                    rs = stmt.executeQuery();
                    while(rs.next())
                    {
                        idx = 1;
                        ccr = new CostCenterReport();
                        // Columns are read by position: year, week, summed quantity, summed
                        // amount, matching the select list.
                        ccr.setYear(rs.getInt(idx++));
                        ccr.setWeek(rs.getInt(idx++));
                        ccr.setQuantity(rs.getDouble(idx++));
                        ccr.setAmount(rs.getDouble(idx++));
                        lines.add(ccr);
                    } ;

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return lines;
                } finally {
                    DbUtils.close(rs, stmt);
                }

                return lines;
            }

	/**
	 * Retrieve all invoicelines for given invoiceheader in a specific format needed for the ExportCost Stralfors
	 *
	 * @param trans a Transaction object
	 * @param invoiceheaderID invoiceHeaderID
	 * @param parentInvoiceHeaderID parentInvoiceHeaderID
	 * @param lang language for description fields
	 * @return an ArrayList with CostCenterReport objects
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 */
	@Override
    public  ArrayList getAllInvoiceLinesForStralforsExportCostReport(Transaction trans, long invoiceheaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException
    {
		// Builds one CostCenterReport per cost report row, so a single invoice line can appear
		// once per cost center, year and week. Columns are read by position with a running index.
		// Every branch below must consume exactly as many columns as the select lists, or all
		// later fields shift.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList lines = new ArrayList();

		try
		{
			String sqlStatement =
				new StringBuilder()
				.append("select \n")
				.append("        ilp.invoiceline_id, ilv.invoiceline_id,  \n")
				.append("        ih.invoiceheader_id, ih.billtocustomer_link_id, ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n")
				.append("        ih.totalamountexclvat, ih.paythisamount, \n")
				.append("        ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, \n")
				.append("        ih.invoicecomments, ih.splitupcode, ih.splitupdescription, \n")
				.append("        ih.invoicefrequency_id, ifq.invoicefrequencynumber, \n")
				.append("        cri.costcenter_link_id, ccl.code, ccl.description, \n")
				.append("        il.invoicelinetype_id, ilt.type, \n")
				.append("        (select iltd.description from invoicelinetype_desc iltd where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), \n")
				.append("        nvl((select ils_d.description \n")
				.append("             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils \n")
				.append("            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id \n")
				.append("              and ils.invoicelinetype_id = il.invoicelinetype_id \n")
				.append("              and ils.subtype = il.invoicelinesubtype \n")
				.append("              and ils_d.language_id = ?), \n")
				.append("           (select ils.factorydescription \n")
				.append("              from invoicelinesubtype ils \n")
				.append("             where ils.invoicelinetype_id = il.invoicelinetype_id \n")
				.append("               and ils.subtype = il.invoicelinesubtype))")
				.append(" InvoicelineSubtypeDescription, \n")
				.append("       il.code, il.description, il.invoicelinesubtype, \n")
				.append("        il.price, \n")
				.append("        ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod, \n")
				.append("        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription, \n")
				.append("        ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription, \n")
				.append("        ilp.deliveryschemecode, \n")
				.append("        cri.quantity, cri.week, cri.year, cri.amount \n")
				.append(" from invoiceheader ih, businessunit bu, invoicefrequency ifq, \n")
				.append("      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n")
				.append("                     left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id, \n")
				.append("      invoicelinetype ilt, plantinvoicelinetype pilt, \n")
				.append("      costreportinfo cri, costcenter_link ccl \n")
				.append(" where ih.invoiceheader_id = il.invoiceheader_id \n ")
				.append((parentInvoiceHeaderID > 0) ? "      and ih.parentinvoiceheader_id = ? \n ":"      and ih.invoiceheader_id = ? \n ")
				.append("      and ih.invoicebusinessunit_id = bu.businessunit_id \n ")
				.append("      and ih.invoicefrequency_id = ifq.invoicefrequency_id \n ")
				.append("      and il.invoicelinetype_id = ilt.invoicelinetype_id \n ")
				.append("      and pilt.plant_id = bu.plant_id \n ")
				.append("      and pilt.invoicelinetype_id = il.invoicelinetype_id \n ")
				.append("      and il.invoiceline_id = cri.invoiceline_id \n ")
				.append("      and cri.costcenter_link_id = ccl.costcenter_link_id \n ")
				.append("      and ilt.type <> 18 \n ")
				.toString();

			// The sort keeps rows grouped by business unit, delivery customer and plant line-type
			// sequence, and puts each line's cost rows in year then week order.
			sqlStatement += "order by " +
			                "  bu.code, ih.deltocustomernumber, pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode " +
			                " , cri.year, cri.week ";

			// Parameters are bound in placeholder order: the language id twice for the two
			// description subqueries, then the header filter.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,lang.getID());
			stmt.setLong(idx++,lang.getID());
			// A positive parent id selects every header under that parent; otherwise only the
			// given header is selected.
			if (parentInvoiceHeaderID > 0)
				stmt.setLong(idx++,parentInvoiceHeaderID);
			else
				stmt.setLong(idx++,invoiceheaderID);


			CostCenterReport ccr = null;
			InvoiceHeader ih = null;

			long id = -1;
			rs = stmt.executeQuery();
			while( rs.next() )
			{
				idx = 1;
				ccr = new CostCenterReport();
				// Column 1 is the product line id and column 2 the various line id. A product line
				// skips column 2; otherwise column 2 is read. Either way both columns are consumed
				// and the index lands on column 3.
				id = rs.getLong(idx++); if( !rs.wasNull() )
				{
					ccr.setInvoiceLine(new InvoiceLineProduct(id));
					idx++;
				}else
				{
					ccr.setInvoiceLine(new InvoiceLineVarious(rs.getLong(idx++)));
				}

				// The bill-to customer link id becomes the debtor, which takes the requested
				// language so the descriptions read below match it.
				ih = new InvoiceHeader(rs.getLong(idx++));
					ih.setDebtor( new Debtor(rs.getLong(idx++)) );
					ih.getDebtor().setLanguage(lang);
				ccr.getInvoiceLine().setInvoiceHeader(ih);

				// With no delivery customer link, the customer stays null and its number and name
				// columns are skipped to keep the index aligned.
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
	   				ih.setCustomer( new Customer(id) );
	   					ih.getCustomer().setNumber(rs.getLong(idx++));
	   					ih.getCustomer().setName(rs.getString(idx++));
	   			}else
	   			{
	   				ih.setCustomer(null);
	   				idx++;
	   				idx++;
	   			}
	   				   			
				// getDouble yields 0 for a NULL amount, so a missing total or pay amount reads as
				// 0.
				ih.setTotalAmountExclVAT( rs.getDouble(idx++) );
				ih.setPayThisAmount( rs.getDouble(idx++) );
				ih.setDeliveryAddress( new Address() );
					ih.getDeliveryAddress().setStreet(rs.getString(idx++));
					ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
					ih.getDeliveryAddress().setCity(rs.getString(idx++));
					ih.getDeliveryAddress().setCounty(rs.getString(idx++));
					ih.getDeliveryAddress().setState(rs.getString(idx++));
					// A NULL zip code is stored as an empty string, so it is never null on the
					// address.
					String zipCode = rs.getString(idx++);
					if( rs.wasNull() )
						ih.getDeliveryAddress().setZipCode("");
					else
						ih.getDeliveryAddress().setZipCode(zipCode);
				ih.setInvoiceComments( rs.getString(idx++) );
				ih.setSplitUpCode( rs.getString(idx++) );
				ih.setSplitUpDesc( rs.getString(idx++) );
				ih.setInvoiceFrequency( new InvoiceFrequency(rs.getLong(idx++)) );
					ih.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(idx++));
				ccr.setCostCenter(new CostCenter(rs.getLong(idx++)));
					ccr.getCostCenter().setCode(rs.getString(idx++));
					ccr.getCostCenter().setDescription(rs.getString(idx++));
				ccr.getInvoiceLine().setInvoiceLineType( new InvoiceLineType(rs.getLong(idx++)) );
					ccr.getInvoiceLine().getInvoiceLineType().setType(rs.getInt(idx++));
					// For type 11 lines with EasyCare active, the description comes from the
					// resource bundle instead of the query. The query's description column is
					// still skipped so the index stays aligned.
					if ((ccr.getInvoiceLine().getInvoiceLineType().getType() == 11) && this.hasEasyCare())
					{
						ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare")));
						idx++;
					}else
					{
						ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
					}
				
				// This is the subtype description from the query: the language-specific text, or
				// the factory description when no translation exists.
				ccr.getInvoiceLine().setInvoicelineSubTypeDescription(rs.getString(idx++));
				ccr.getInvoiceLine().setCode(rs.getString(idx++));
				ccr.getInvoiceLine().setDescription(rs.getString(idx++));

				// getLong yields 0 for a NULL subtype.
				ccr.getInvoiceLine().setInvoiceLineSubType(rs.getLong(idx++));
				ccr.getInvoiceLine().setPrice(rs.getDouble(idx++));

				// The product columns are only populated for product lines. Various lines skip all
				// eleven of them in the else branch.
				if( ccr.getInvoiceLine() instanceof InvoiceLineProduct)
				{
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setProduct( new Product(id) );
					}else
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setProduct( null );
					}
						
					((InvoiceLineProduct)ccr.getInvoiceLine()).setProductGroup( new ProductGroup() );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getProductGroup().setCode( rs.getString(idx++) );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getProductGroup().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					((InvoiceLineProduct)ccr.getInvoiceLine()).setBillingMethod( rs.getInt(idx++) );
					// With no size definition, its code and description columns are skipped and
					// the size stays unset.
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setSizeDefinition(new SizeDefinition(id));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getSizeDefinition().setCode( rs.getString(idx++) );
						((InvoiceLineProduct)ccr.getInvoiceLine()).getSizeDefinition().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					}else
					{
						idx++;
						idx++;
					}
						
					// With no finishing method, its code and description columns are skipped and
					// the method stays unset.
					id = rs.getLong(idx++);if( !rs.wasNull() )
					{
						((InvoiceLineProduct)ccr.getInvoiceLine()).setFinishingMethod(new FinishingMethod(id));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getFinishingMethod().setCode(rs.getString(idx++));
						((InvoiceLineProduct)ccr.getInvoiceLine()).getFinishingMethod().addDescription(new DescriptionObject('X',lang,rs.getString(idx++)));
					}else
					{
						idx++;
						idx++;
					}
					((InvoiceLineProduct)ccr.getInvoiceLine()).setDeliverySchemeCode( rs.getString(idx++) );
				}else
				{
					// These eleven skips match the eleven ilp columns: product link, group code,
					// group description, billing method, size link, size code, size description,
					// finishing method id, its code and description, and delivery scheme code.
					idx++;
					idx++;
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
				ccr.setQuantity(rs.getDouble(idx++));
				ccr.setWeek(rs.getInt(idx++));
				ccr.setYear(rs.getInt(idx++));
				ccr.setAmount(rs.getDouble(idx++));
				
				lines.add(ccr);
			}
		}
		catch (Exception e)
		{
			// On error the handler runs instead of propagating here; if it returns, the rows
			// collected so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return lines;
    }

	/**
	 * Retrieve cummulated quantities by cost centre, product, productsize and finishingmethod for the given invoice frequency for daily/weekly invoicing
	 * This function is used when creating the daily/weekly invoice
	 *
	 * @param trans a Transaction object
	 * @param customerID customerID
	 * @param date needed date
	 * @return an ArrayList with InvoiceLineProduct objects,
	   						 with cummulated quantitiy, costcentercode, productcode, productsizecode, finishingmethodcode
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 */
	@Override
    public  ArrayList getCummulatedInvoiceLineInfo(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList lines = new ArrayList();

        //Determine the week of the given date
        java.sql.Date firstDayOfDate = ABSUtil.getDateFirstDayOfWeek(date);
        java.sql.Date lastDayOfDate = ABSUtil.getDateLastDayOfWeek(date);
        int year = ABSUtil.getYearNumberOfWeek(date);
        int week = ABSUtil.getWeekNumber(date);

		try
		{
			String sqlStatement =
								"  SELECT SUM(CRI.QUANTITY), CRI.COSTCENTER_LINK_ID, " +
								"         ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID " +
								"  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI " +
								"  WHERE IL.INVOICELINETYPE_ID = ? and IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND " +
								"        IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND " +
								"        IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND " +
								"        IH.INVOICEFREQUENCY_ID = ? AND IH.DELTOCUSTOMER_LINK_ID = ? AND " +
								"        IH.INVOICETYPE = ? AND " +
								"         IH.INVOICEDATE >= ? AND IH.INVOICEDATE <= ? AND " +
								"        IH.STATUS_ID != ? and IH.DOCUMENTTYPE = ? AND " +
								"        (nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0 or " +
								"        IH.PARENTINVOICEHEADER_ID <> IH.INVOICEHEADER_ID) AND " +
								"        nvl(IH.CREDITEDINVOICEHEADER_ID, 0) = 0 AND " +
								"        ih.credited = 0 AND " +
								"        CRI.YEAR = ? AND CRI.WEEK = ? " +
								"  GROUP BY CRI.COSTCENTER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Values are bound in placeholder order: line type, invoice frequency, customer,
			// invoice type, first and last day, excluded status, document type, then year and
			// week.
			stmt.setLong(idx++,1);
			stmt.setLong(idx++,0);
			stmt.setLong(idx++,customerID);
			stmt.setLong(idx++,1);
			stmt.setDate(idx++,firstDayOfDate);
			stmt.setDate(idx++,lastDayOfDate);
			// The excluded status id is looked up per call using the session locale.
			stmt.setLong(idx++,AppServer.getInstance().getStatusID("IN","3",getSession().getLocale()));
			stmt.setLong(idx++,1);
			stmt.setInt(idx++, year);
			stmt.setInt(idx++, week);

			rs = stmt.executeQuery();
			
			while( rs.next() )
			{
				double qty = rs.getDouble(1);
				// Groups whose quantities cancel out are dropped. For example, +5 and -5 sum to 0
				// and produce no line.
				if (qty == 0) continue;
				CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
					ccil.setQuantity(qty);
					ccil.setCostCenter(new CostCenter(rs.getLong(2)));

				// Each grouped row becomes its own InvoiceLineProduct holding a single cost center
				// line. The same product in two cost centers therefore gives two entries.
				InvoiceLineProduct sumILP = new InvoiceLineProduct();
					sumILP.setProduct(new Product(rs.getLong(3)));
					sumILP.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					sumILP.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
					// Ids read as 0 from NULL group columns still produce Product, SizeDefinition
					// and FinishingMethod objects with id 0.
					ArrayList ccils = new ArrayList();
					ccils.add(ccil);
					sumILP.setAllCostCenterInvoiceLines(ccils);

				lines.add(sumILP);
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

		return lines;
    }

	/**
	 * Retrieve all invoicelines that satifies the criteria, but only the ID's!!!
	 *
	 * @param trans a Transaction object
	 * @param sc a SelectionCriteria object
	 * @return an ArrayList with InvoiceLine objects
	 * @exception ServerArchipelException in case of errors
	 * @see obvatia.bl.billing.InvoiceLine
	 * @see obvatia.util.SelectionCriteria
	 */
	@Override
    public  ArrayList getCollectionSimple(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
    {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;

		try
		{
			// The subtype is decided by which outer join matched: a product id gives
			// InvoiceLineProduct and a various id gives InvoiceLineVarious.
			String sqlStatement = "select A.INVOICELINE_ID, B.INVOICELINE_ID, C.INVOICELINE_ID "+
								  "FROM INVOICELINE A "+
								  "      left outer join  INVOICELINEPRODUCT B on A.INVOICELINE_ID = B.INVOICELINE_ID "+
								  "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID " +
								  " WHERE 0=0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was produced, since without one the
			// statement has no placeholders.
			if (sqlWhere != null) doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only the initial capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			int i=1;
			InvoiceLine invoiceline = null;
			while( rs.next() )
			{
				long id = rs.getLong(1);
				id = rs.getLong(2);if( !rs.wasNull() )invoiceline = new InvoiceLineProduct(id);
				id = rs.getLong(3);if( !rs.wasNull() )invoiceline = new InvoiceLineVarious(id);

				al.add(invoiceline);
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

		// The result is null when the error handler returns before the list is created.
		return al;
	}

	/**
	 * Create invoiceline details in the database
	 *
	 * @param trans a Transaction object
	 * @param invoiceLine invoiceLine
	 * @param invoiceLineDetails an ArrayList with InvoiceLineDetail objects
	 * @exception ServerArchipelException in case of errors
	 */
	@Override
    public void createInvoiceLineDetail(Transaction trans, InvoiceLine invoiceLine, ArrayList invoiceLineDetails) throws ServerArchipelException
	{
		try
		{
			// Each detail is linked to the line and to that line's header before it is stored. An
			// empty list creates nothing.
			Iterator it = invoiceLineDetails.iterator();
			while (it.hasNext())
			{
				InvoiceLineDetail ild = (InvoiceLineDetail)it.next();
				ild.setInvoiceLine(invoiceLine);
				ild.setInvoiceHeader(invoiceLine.getInvoiceHeader());
				pdInvoiceLineDetail.create(trans,ild);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Retrieve the total invoice amount.
	 *
	 * @param trans a Transaction object
	 * @param invoiceHeaderID a invoiceHeader ID
	 * @return total invoice amount
	 * @exception ServerArchipelException
	 */
	@Override
    public double getTotalInvoiceAmount( Transaction trans,long invoiceHeaderID ) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		String sqlStatement = null;

        try 
        {
            double tia = 0;

			// Only lines with EXTEND = 'Y' count. SUM over no rows gives NULL, which getDouble
			// reads as 0.
			sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE " +
						   " where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,invoiceHeaderID);

			rs = stmt.executeQuery();
			if(rs.next())
				tia = rs.getDouble(1);
			return tia;
		}
        catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// After a handled error the total is reported as 0, the same value as for a header
			// with no counted lines.
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Retrieve whether the PLPC for the given product was already invoiced in the same week
	 * for the given invoiceheader (Image Care + PLPC's only)
	 *
	 * @param trans a Transaction object
	 * @param minDate lower bound for invoicedate
	 * @param maxDate upper bound for invoicedate
	 * @param delToCustomerID delivery-to Customer ID
	 * @param productID productID
	 * @param sizeID productsizeID
	 * @param finishingMethodID finishingmethodID
	 * @return true if the PLPC was invoiced, else false
	 * @exception ServerArchipelException
	 */
	@Override
    public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Transaction trans, java.sql.Date minDate, java.sql.Date maxDate,
													           long delToCustomerID,
													           long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		boolean exists = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		String sqlStatement = null;

		try
		{
		    // Cancelled headers are excluded, and the invoice date bounds are inclusive on both
		    // ends.
		    sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber \n"+
			               "from invoicelineproduct ilp, invoiceline il, invoiceheader ih \n"+
			               "where ilp.invoiceline_id = il.invoiceline_id \n"+
			               "      and il.invoiceheader_id = ih.invoiceheader_id \n"+
			               "      and ih.status_id <> ? \n"+
			               "      and ih.deltocustomer_link_id = ? \n"+
			               "      and ih.invoicedate >= ? and ih.invoicedate <= ? \n"+
			               "      and ilp.product_link_id = ? \n"+
			               "      and ilp.sizedefinition_link_id = ? \n"+
			               "      and ilp.finishingmethod_id = ? \n"+
			               "      and il.invoicelinetype_id = 11 \n"+
			               "      and il.invoicelinesubtype >= 19 \n"+ //Image Care
			               "      and il.invoicelinesubtype <= 25 \n";
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, getCancelledInvoiceStatusID());
		    stmt.setLong(idx++,delToCustomerID);
		    stmt.setDate(idx++,minDate);
		    stmt.setDate(idx++,maxDate);
		    stmt.setLong(idx++,productID);
		    stmt.setLong(idx++,sizeID);
		    stmt.setLong(idx++,finishingMethodID);

		    rs = stmt.executeQuery();
		    // One matching row is enough, so the result is true as soon as any header has this
		    // product, size and finishing method in the range.
		    exists = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// The result stays false if the handler returns after an error.
		return exists;

	}

	/**
	 * Reteive the Cost Center(first) from an Invoice Header invoice lines if any
	 *
	 * @param trans a Transaction object
	 * @param invoiceHeader a InvoiceHeader
	 * @return CostCenter
	 * @exception ServerArchipelException
	 */
	@Override
    public CostCenter getFirstCostCenterInvLineForInvHeader(Transaction trans,InvoiceHeader invoiceHeader) throws ServerArchipelException
	{

		ArrayList costCenterAr = new ArrayList();
		CostCenter costCenter = null;
		InvoiceLine invoiceLine = null;
		try
		{
			// Lines are checked in list order, and the first one that has any cost center lines
			// supplies the result. With no lines, or none that has a cost center, the result is
			// null.
			ArrayList invLine = invoiceHeader.getInvoiceLines();
			if(invLine != null){
				for (Iterator invLineIt = invLine.iterator(); invLineIt.hasNext();)
				{
					invoiceLine = (InvoiceLine)(invLineIt.next());
					costCenterAr = getCostCenterInvoiceLines(trans,invoiceLine.getID());
					if (costCenterAr != null && costCenterAr.size() > 0)
					{
						costCenter = ((CostCenterInvoiceLine)(costCenterAr.get(0))).getCostCenter();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		return costCenter;
	}

    
    
    @Override
    public void updateCostCenterInvLines(Transaction trans, long invoiceHeaderID, long costCenterID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try{
            // Moves every cost-center invoice line of the given header to the new cost center in a
            // single statement.
            String sqlStatement = " UPDATE Costcenterinvoiceline ccil \n" +
                                " SET ccil.costcenter_link_id = ? \n" +
                                " WHERE ccil.invoiceline_id IN (SELECT il.invoiceline_id \n" +
                                                               " FROM invoiceline il,invoiceheader ih \n" +
                                                               " WHERE il.invoiceheader_id=ih.invoiceheader_id \n" +
                                                               " AND ih.invoiceheader_id = ? ) ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            
            // The cost center is bound first, because its placeholder comes before the header id
            // in the text.
            int idx = 1;
            stmt.setLong(idx++, costCenterID);
            stmt.setLong(idx++, invoiceHeaderID);
                    
            stmt.execute();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            try{
                DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    
    @Override
    public String getInvoiceLineSubTypeDescription(Transaction trans, long invoiceLineID) 
        throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = -1; String invoiceLineSubTypeDescription = null;
        try{
            String sqlStatement = " SELECT ils_d.description\n" +
                                " FROM invoicelinesubtype_desc ils_d, invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n" +
                                "   AND ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND ils_d.language_id = ? \n" +
                                "   AND il.invoiceline_id = ?";
        
            
            stmt = con.prepareStatement(sqlStatement);          
            index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, invoiceLineID);
            
            rs = stmt.executeQuery();
            // The translated description for the session language is preferred.
            if(rs.next()){                
                invoiceLineSubTypeDescription = rs.getString(1);
            }
            else{
                // No translation for the current language: fall back to the factory description
                rs.close();
                // The first statement is closed before its variable is reused. The finally block
                // only closes the second one.
                stmt.close();
                sqlStatement = " SELECT ils.factorydescription\n" +
                                " FROM invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND il.invoiceline_id = ?";
                stmt = con.prepareStatement(sqlStatement);          
                index = 1;
                stmt.setLong(index++, invoiceLineID);
                
                rs = stmt.executeQuery();
                if(rs.next()){                
                    invoiceLineSubTypeDescription = rs.getString(1);
                }
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        // This returns null when neither the translation nor the factory description exists, or
        // after a handled error.
        return invoiceLineSubTypeDescription;
    }

    
    
    @Override
    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(Transaction trans, long invoiceLineID) 
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineProduct ilp = null;
        
        try{
          

            // Inner joins through the header and route control: a line with no route control
            // yields no row and gives null.
            String sqlStatement = " SELECT IH.DELTOCUSTOMER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, \n"+
 "                        RC.DRIVINGDATE \n"+
 "                        FROM INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICEHEADER IH, ROUTECONTROL RC\n"+
 "                       WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID  \n"+
 "                       AND IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"+
 "                       AND IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"+
 "                       AND ILP.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);          
            stmt.setLong(1, invoiceLineID);
            
            rs = stmt.executeQuery();
            
            if (!rs.next()){
                return null;
            }
            // Only ids are filled in. The referenced objects are not loaded.
            ilp = new InvoiceLineProduct(invoiceLineID);
            ilp.setInvoiceHeader(new InvoiceHeader());
            ilp.getInvoiceHeader().setCustomer(new Customer(rs.getLong(1)));
            ilp.setProduct(new Product(rs.getLong(2)));
            ilp.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            ilp.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            ilp.getInvoiceHeader().setRouteControl(new RouteControl());
            ilp.getInvoiceHeader().getRouteControl().setDrivingDate(rs.getDate(5));
            
        }
        catch(SQLException sqle){
            ExceptionHandlerServer.handle(sqle);
            // After a handled SQLException the method returns null, the same as not found.
            return null;
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return ilp;    
    }

    
        @Override
    public void updateCreditInvoiceLine(Transaction trans, long origInvLineID, long creditInvLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try{
            // The original line is marked with the id of the line that credits it. This is what
            // isInvoiceLineCredited queries.
            String sqlStatement = " update invoiceline set creditinvoiceline_id = ? where invoiceline_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            
            int idx = 1;
            stmt.setLong(idx++, creditInvLineID);
            stmt.setLong(idx++, origInvLineID);
            
                    
            stmt.execute();
            
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            try{
                DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    
    @Override
    public boolean isInvoiceLineCredited(Transaction trans, long invLineID)
        throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // A line counts as credited when some other invoice line points to it through
            // creditinvoiceline_id.
            String sqlStatement = " select 1\n" +
                                " from invoiceline il\n" +
                                " where il.creditinvoiceline_id = ?";
        
            stmt = con.prepareStatement(sqlStatement);          
            int idx=1;
            stmt.setLong(idx++, invLineID);
            
            rs = stmt.executeQuery();
            if(!rs.next()){       
                return false;
            }
            else{
                return true;
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        // This is reached only after a handled exception, which is then reported as not credited.
        return false;
    }

    
    
    @Override
    public void createCostReportExtraInfo(Transaction trans, long invoiceLineID, ArrayList costReportExtraInfoLines)
            throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        CostReportExtraInfo cri;

        // One timestamp is taken before the loop, so all rows of the batch share it.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try{
            String sqlStatement = "insert into COSTREPORTEXTRAINFO(INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, STANDARDQUANTITY, SYSTEMUSER_ID, " +
                            "TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
        
            stmt = con.prepareStatement(sqlStatement);
            
            Iterator it = costReportExtraInfoLines.iterator();
            
            while (it.hasNext()) {
            
                // Every element must be a CostReportExtraInfo. Its getID() is written as the cost
                // center link.
                cri = (CostReportExtraInfo) it.next();
                
               // The same statement is reused for every element, so the previous row's values are
               // cleared first.
               stmt.clearParameters();
                
               stmt.setLong(1, invoiceLineID);
               stmt.setLong(2, cri.getID());
               stmt.setLong(3, cri.getWeek());
               stmt.setLong(4, cri.getYear());
               stmt.setDouble(5, cri.getStandardQuantity());
               
               stmt.setLong(6, trans.getSysUserID());
   
               stmt.setTimestamp(7, timestamp);
               
               stmt.execute();
            }
    
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }

    
   
    /**
     * Binds parameters in a fixed order that the caller's INSERT or UPDATE text must match: id,
     * invoice-to, customer, policy, customer line, flag, capped amount, user, timestamp, and the
     * key only for updates.
     */
    public long createOrStoreExcessAmountInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
        throws Exception {
        
        long id = 0;
        int index = 1;
        InvoiceLineExcessAmount ilea = (InvoiceLineExcessAmount)po;
               
        stmt.setLong(index++, ilea.getID());
        stmt.setByte(index++, ilea.getInvoiceTo());
        stmt.setLong(index++, ilea.getInvoiceCustomer().getID());
        stmt.setString(index++, ilea.getInsurancePolicyNumber());
        // -999 marks an excess amount without a customer invoice line
        if (ilea.getCustomerInvoiceLineID() == -999){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        else{                       
            stmt.setLong(index++,ilea.getCustomerInvoiceLineID());
        }
        stmt.setString(index++, ilea.isInvoicedToCustomer()?"Y":"N");
        stmt.setDouble(index++, ilea.getCappedAmount());
        
        stmt.setLong(index++,sysUserID);
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        
        // For an update, the trailing WHERE key is bound last, after the audit columns.
        if(!createOperation){
            stmt.setLong(index++, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that touches no row is reported as NO_DATA_FOUND. A create with zero rows is
        // not checked.
        if(!createOperation){
            if (rows == 0){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);            
            }
        }        
        // The returned id is always 0.
        return id;                

    }

    /**
     * Column 1 of the caller's SELECT is skipped. Reading starts at column 2, in the same order
     * that storing binds them.
     */
    private void loadExcesssAmountInfo(Transaction trans, PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try{
            int index = 1;
            InvoiceLineExcessAmount ilea = (InvoiceLineExcessAmount)po;
            
            stmt.setLong(1, ilea.getID());
                                    
            rs = stmt.executeQuery();
            if (!rs.next()){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
            index = 2;
            ilea.setInvoiceTo(rs.getByte(index++));
            ilea.setInvoiceCustomer(new Customer(rs.getLong(index++)));
            // The Customer built from the id is replaced at once by a full lookup of that id.
            ilea.setInvoiceCustomer(getCustomerForInvoiceLineExcessAmount(trans,ilea.getInvoiceCustomer().getID()));
            ilea.setInsurancePolicyNumber(rs.getString(index++));
            long id = rs.getLong(index++);
            // A NULL customer invoice line is kept in memory as -1.
            if (rs.wasNull()){
                ilea.setCustomerInvoiceLineID(-1);
            }
            else{
                ilea.setCustomerInvoiceLineID(id);
            }
            ilea.setInvoicedToCustomer("Y".equals(rs.getString(index++)));
            ilea.setCappedAmount(rs.getDouble(index++));
            
            ilea.setSystemUserID(rs.getLong(index++));
            ilea.setTimestamp(rs.getTimestamp(index++));
        }
        finally{
            DbUtils.close(rs);
        }
    }

    
    
    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(Transaction trans, long ihID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineExcessAmount ilea = null;
        try{
            // Aggregates all uncredited excess-amount lines of a single header into one row. The
            // negated sum becomes the adjustment price, e.g. lines of -30 and -20 give 50.
            String sqlStatement = " select "+
            " min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) , "+
            " min(ilea.systemuser_id), min(ilea.timestamp) , (-1) * sum (il.amount)" +
            " from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n" +
            "where ilea.invoiceline_id = il.invoiceline_id\n" +
            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
            "and ihc.invoiceheader_id = ih.invoiceheader_id\n"+
            "and ilea.customerinvoiceline_id is null \n"+
            "and ih.invoiceheader_id =  ?";
        
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, ihID);

            rs = stmt.executeQuery();
            // Because of the aggregates, a row usually comes back even when nothing matches, with
            // null or zero values, so a non-null result does not prove that excess amounts exist.
            if(rs.next()){
                idx = 1;
                ilea = new InvoiceLineExcessAmount(rs.getLong(idx++));
                ilea.setInsurancePolicyNumber(rs.getString(idx++));
                ilea.setSystemUserID(rs.getLong(idx++));
                ilea.setTimestamp(rs.getTimestamp(idx++));
                ilea.setAdjustmentPrice(rs.getDouble(idx++));

            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return ilea;
    }

    
    @Override
    public ArrayList getCollectionForClientRestExcessAmounts(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try{
            // Rows are grouped by invoice number, so each min() picks one representative value per
            // invoice. The sum is negated, so lines of -50 and -25 give 75.
            String sqlStatement = " select min(ih.invoiceheader_id), ih.invoicenumber, min(ih.invoicedate), min(ih.deltocustomer_link_id) , min(ih.deltocustomername), min(ih.deltocustomernumber),(-1) * sum (il.amount), min(ihc.client_link_id), min(ihc.clientnumber), min(ihc.name), min(ihc.roomnumber), \n"+
"min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) ,  min(ilea.systemuser_id), min(ilea.timestamp)\n"+
"from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"+
"where ilea.invoiceline_id = il.invoiceline_id\n"+
"and ih.invoiceheader_id = il.invoiceheader_id\n"+
"and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
"and ilea.customerinvoiceline_id is null and ih.status_id = ? \n";
        
            // Extra filters from the selection criteria are appended after the fixed status
            // filter, so their bind values start at index 2.
            String sqlWhere = getSQLWhere(sc);
        
            if (sqlWhere != null){
                sqlStatement += " and " + sqlWhere;
            }
        
            // The GROUP BY must come after every appended WHERE condition.
            sqlStatement = sqlStatement.concat(" group by ih.invoicenumber ");
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // The status placeholder is bound first, because it comes before any criteria
            // placeholder in the text.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
           
            if (sqlWhere != null){
                doBindVariables(index, stmt, sc);
            }
             
            
            rs = stmt.executeQuery();
            
            // The fetch size only sets the initial capacity. A value of 0 still gives a list that
            // grows.
            al = new ArrayList(rs.getFetchSize());
            
            while (rs.next()){
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                ih.setInvoiceNumber(rs.getLong(index++));
                ih.setInvoiceDate(rs.getDate(index++));
                ih.setCustomer(new Customer(rs.getLong(index++)));
                ih.getCustomer().setName(rs.getString(index++));
                ih.getCustomer().setNumber(rs.getLong(index++));
                // This runs one extra customer lookup per row, inside the same transaction.
                ih.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(trans, ih.getCustomer().getID()));
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                
                InvoiceHeaderClient ihc = new InvoiceHeaderClient();
                Client client = new Client(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setName(rs.getString(index++));
                ihc.setClient(client);
                ihc.setRoomNumber(rs.getString(index++));
                ih.setInvoiceHeaderClient(ihc);
                
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                ilea.setInsurancePolicyNumber(rs.getString(index++));
                ilea.setSystemUserID(rs.getLong(index++));
                ilea.setTimestamp(rs.getTimestamp(index++));
                ih.setInvoicelineExcess(ilea);
                al.add(ih);
            }
        }catch(SQLException e){
            // Only SQLException is handled here. If an earlier handled error leaves al unset, null
            // is returned.
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void updateInvoiceLineExcessAmount(Transaction trans, ArrayList invoiceLines, long invoiceLineID)
            throws ServerArchipelException {
       Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try{
            // One placeholder per element of invoiceLines follows the two SET values. An empty
            // list yields "in ()", which the database rejects.
            String sqlStatement = " update invoicelineexcessamount ilea set ilea.customerinvoiceline_id = ? , ilea.invoicedtocustomer_yn = ? where ilea.invoiceline_id  in (" +
                                    getParams(invoiceLines.size()) + ") ";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, invoiceLineID);
            stmt.setString(idx++, "Y");
                    
            // Each element is unboxed as a Long, so the list must hold only non-null Long ids.
            for (int i = 0 ; i < invoiceLines.size(); ++i){
                stmt.setLong(idx++, (Long)invoiceLines.get(i));
            }      
            stmt.execute();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(stmt);
        }        
    }

    

    @Override
    public ArrayList getCollectionInvoiceLineExcessAmount(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The business unit is read before the try block, so a failure here is not passed to
        // ExceptionHandlerServer.
        long buID = getSession().getCurrentBusinessUnit().getID();
        try{
            // Groups open excess amounts per customer number: only lines with no customer invoice
            // line, not yet invoiced to the customer ('N'), in the current business unit and in
            // status ("IN", "2"). The index hint names XIE1INVOICEEXCESSAMOUNT and must still
            // match that index's name.
            String sqlStatement = " select /*+index(i XIE1INVOICEEXCESSAMOUNT)*/ min(i.invoiceline_id), min(c.customer_id), c.customernumber, min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id))  \n"+
                    "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"+
                    "                    where c.customer_id = i.invoicecustomer_link_id\n"+
                    "                    and il.invoiceline_id = i.invoiceline_id\n"+
                    "                    and ih.invoiceheader_id = il.invoiceheader_id\n"+
                    "                    and i.customerinvoiceline_id is null\n"+
                    "                    and i.invoicedtocustomer_yn = ? \n" + 
                    "                    and ih.invoicebusinessunit_id = ? \n"+
                    "                    and ih.status_id = ? \n"+
                    "                    group by c.customernumber \n"+
                    "                    order by c.customernumber\n"+
                    "                    ";
        
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // Bind order follows the placeholders: invoiced flag, business unit, status.
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
           
            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());
            
            // Columns are read in select order: id, customer id, number, name, then the negated
            // sum and the distinct header count.
            while (rs.next()){
                index = 1;
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                Customer cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
                ilea.setInvoiceCustomer(cust);
                al.add(ilea);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the customer's open, not-yet-invoiced excess amount and invoice count, packed into a
     * Customer object. On error the handler is invoked and null may be returned.
     */
    public Customer getCustomerForInvoiceLineExcessAmount(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        // The business unit comes from the session, so the result depends on which unit the caller
        // is logged into.
        long buID = getSession().getCurrentBusinessUnit().getID();

        try {
            // Every select column is an aggregate and there is no group by, so the query always
            // returns exactly one row. When nothing matches, that row has a null customer_id, so
            // getLong gives 0 and a Customer with ID 0 is returned rather than null.
            String sqlStatement =
                "select  min(c.customer_id), min(c.customernumber), min(c.name), " +
                "(-1) * sum(il.amount) ," +
                "count(distinct(ih.invoiceheader_id)) " + '\n' +
                "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih" + '\n' +

                "                    where c.customer_id = i.invoicecustomer_link_id" + '\n' +
                "                    and il.invoiceline_id = i.invoiceline_id" + '\n' +
                "                    and ih.invoiceheader_id = il.invoiceheader_id" + '\n' +
                "                    and i.customerinvoiceline_id is null" + '\n' +
                "                    and i.invoicedtocustomer_yn = ?  " + '\n' +
                "                    and ih.invoicebusinessunit_id = ? " + '\n' +
                "                    and ih.status_id = ?" + '\n' +
                "                    and i.invoicecustomer_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Only excess amounts not yet invoiced to the customer are counted, so this flag must
            // stay "N".
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            // Restricts the sum to invoice headers in the status that AppServer resolves for the
            // "IN"/"2" pair under the session locale.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
            stmt.setLong(index++, custID);

            rs = stmt.executeQuery();

            // The query is aggregated and returns one row at most, so this loop sets cust once at
            // most.
            while (rs.next()) {
                index = 1;
                cust = new Customer(rs.getLong(index++)); // customer ID
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                // The minimum invoice amount field is reused to carry the excess total to the
                // caller. It does not hold the customer's real minimum.
                cust.setMinimumInvoiceAmount(rs.getDouble(index++)); // AMOUNT for compute purpose
                // The allocation method field is reused to carry the number of distinct invoices
                // that contain excess amounts.
                cust.setAllocationMethod(rs.getInt(index++)); // count of invoices with excess amount
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return cust;
    }

    @Override
    public ArrayList getCostReportExtraInfoLines(Transaction trans, long invoiceLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "select " + "INVOICELINE_ID, " + "COSTCENTER_LINK_ID, " + "WEEK, " + "YEAR, " + "STANDARDQUANTITY, "
                + "SYSTEMUSER_ID, " + "TIMESTAMP " + "from COSTREPORTEXTRAINFO CREI " + "where INVOICELINE_ID = ? " +
                "order by YEAR, WEEK ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceLineID);

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();

            while (rs.next()) {
                CostReportExtraInfo cri = new CostReportExtraInfo();
                // The ID is taken from COSTCENTER_LINK_ID, not INVOICELINE_ID. Column 1 is
                // selected but never read.
                cri.setID(rs.getLong(2));
                cri.setWeek(rs.getInt(3));
                cri.setYear(rs.getInt(4));
                cri.setStandardQuantity(rs.getDouble(5));
                cri.setSystemUserID(rs.getLong(6));
                cri.setTimestamp(rs.getTimestamp(7));
                result.add(cri);
            }

            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on failure instead of an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns false when the module lookup throws. The failure is only logged.
     */
    private boolean hasTrade() {
        boolean hasTrade = false;

        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return hasTrade;
    }

    @Override
    public void createInvoiceLineClientRents(Transaction trans, long invoiceLineID,
                                             ArrayList invoiceLineClientRents) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is shared by all client rent rows inserted in this call.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            // insert the list of invoiceline clientrents
            String sqlStatement =
                "insert into INVOICELINECLIENTRENT(INVOICELINE_ID, CLIENT_LINK_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) " +
                "values (?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            // An empty list inserts nothing. The statement is still prepared and closed.
            Iterator it = invoiceLineClientRents.iterator();

            while (it.hasNext()) {
                InvoiceLineClientRent ilcr = (InvoiceLineClientRent)it.next();
                // The statement is reused for each row, so parameters are cleared before
                // rebinding.
                stmt.clearParameters();
                stmt.setLong(1, invoiceLineID);
                stmt.setLong(2, ilcr.getClient().getID());
                stmt.setDouble(3, ilcr.getQuantity());
                stmt.setLong(4, trans.getSysUserID());
                stmt.setTimestamp(5, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void createInvoiceLineActivitiesPerProcBU(Transaction trans, long invoiceLineID,
                                                     ArrayList invoiceLineActivitiesPerProcBU) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // One timestamp is shared by every row of this batch, so all inserted activities carry the
        // same time.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            // insert the list of activities for invoiceline
            String sqlStatement =
                "insert into INVOICELINEACTIVITY(INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, YEAR, WEEK, " +
                "BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) " + "values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);

            long id = 0;
            // Activities are collapsed before insert so that no two inserted rows collide on the
            // table's unique constraint. The collapsed list replaces the parameter.
            invoiceLineActivitiesPerProcBU = collapsLinesForUniqueConstraint(invoiceLineActivitiesPerProcBU);

            Iterator it = invoiceLineActivitiesPerProcBU.iterator();

            while (it.hasNext()) {
                InvoiceLineActivity ilA = (InvoiceLineActivity)it.next();
                stmt.clearParameters();

                // A missing processing business unit is only logged. The row is still inserted,
                // using the session's current business unit.
                if (ilA.getProcessingBusinessUnit() == null) {
                    ExceptionHandlerServer.addToLogOnly("InvoiceGeneration error : ProcessBu is not set up on the " +
                                                        "invoicelineactivity, default is taken!!!! invoicelineID : " + invoiceLineID);
                }
                //get the id from invoicelineactivity table
                try {
                    id = getTableNextID(con, "INVOICELINEACTIVITY");
                } catch (Exception ex) {
                    // Turns any ID lookup failure into an SQLException, so the outer handler
                    // reports a message from the resource bundle.
                    throw new SQLException(getResourceBundle("InvoiceLineType_Res").getString("msgFail_to_get_nextID"));
                }

                stmt.setLong(1, id);
                stmt.setLong(2, invoiceLineID);
                stmt.setLong(3,
                             (ilA.getProcessingBusinessUnit() != null ?
                              ilA.getProcessingBusinessUnit().getID() :
                              getSession().getCurrentBusinessUnit().getID()));
                stmt.setInt(4, ilA.getYear());
                stmt.setInt(5, ilA.getWeek());
                stmt.setDouble(6, ilA.getBilledQty());
                stmt.setDouble(7, ilA.getAmount());
                stmt.setLong(8, trans.getSysUserID());
                stmt.setTimestamp(9, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getWearerInventoriesToCreditLossChargeLine(Transaction trans, long productID, long sizeID,
                                                                long wearerEmploymentID) throws ServerArchipelException {
        ArrayList wiLines = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement("select wi.wearerinventory_id " + " from weareremployment we, wearerinventory wi " +
                                         " where we.weareremployment_id = wi.weareremployment_id" + " and  we.weareremployment_id = ?" +
                                         " and  wi.product_id = ?" + " and  wi.sizedefinition_id = ? ");

            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            rs = stmt.executeQuery();

            // The list is created only after the query succeeds. If execution fails first, null is
            // returned.
            wiLines = new ArrayList();

            while (rs.next()) {
                // Each ID is stored as a boxed Long in a raw list.
                wiLines.add(rs.getLong(1));
            }

            return wiLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return wiLines;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getDeliveredQtyForSoilTicketLine(Transaction trans, long soilTicketLineID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    conn.prepareStatement("select decode(stl.invoicelinenumber, 0, 0, ilp.deliveredqty)\n" +
                                          "  from soilticket         st,\n" + "       invoiceheader      ih,\n" +
                                          "       soilticketline     stl,\n" + "       invoiceline        il,\n" +
                                          "       invoicelineproduct ilp\n" + " where st.processbusinessunit_id = ih.invoicebusinessunit_id\n" +
                                          "   and st.invoicenumber = ih.invoicenumber\n" +
                                          "   and stl.soilticket_id = st.soilticket_id\n" +
                                          "   and ih.invoiceheader_id = il.invoiceheader_id\n" +
                                          "   and stl.product_id = ilp.product_link_id\n" +
                                          "   and stl.sizedefinition_id = ilp.sizedefinition_link_id\n" +
                                          "   and stl.finishingmethod_id = ilp.finishingmethod_id\n" +
                                          "   and il.invoiceline_id = ilp.invoiceline_id\n" + "   and stl.soilticketline_id = ?");

            stmt.setLong(1, soilTicketLineID);
            rs = stmt.executeQuery();

            // No matching invoice line means nothing was delivered, so 0 is returned instead of an
            // error.
            if (!rs.next()) {
                return 0;
            }

            // Only the first row is read. If several invoice lines match, the others are ignored.
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void removeAllInvoiceLineAdjustments(Transaction trans, long invoiceID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // update invoiceline
            stmt =
                    con.prepareStatement("UPDATE INVOICELINE INV " + "SET INV.ADJUSTEDAMOUNT = 0, " +
                                         "INV.ADJUSTMENTBILLEDQTY = 0, " + "INV.ADJUSTMENTREASON_ID = NULL, " +
                                         "INV.SYSTEMUSER_ID = ?, " + "INV.TIMESTAMP = ?  " + "WHERE INV.INVOICEHEADER_ID = ? ");

            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, invoiceID);
            stmt.executeUpdate();
            // Closes the first statement before stmt is reassigned. The finally block only closes
            // the last one.
            stmt.close();

            // update invoicelineproduct
            stmt =
                    con.prepareStatement("UPDATE INVOICELINEPRODUCT INVP " + "SET INVP.ADJUSTMENTDELIVEREDQTY = 0, " +
                                         "INVP.SYSTEMUSER_ID = ?, " + "INVP.TIMESTAMP = ? " +
                                         "WHERE INVP.INVOICELINE_ID IN (SELECT INL.INVOICELINE_ID " + "FROM INVOICELINE INL " +
                                         "WHERE INL.INVOICEHEADER_ID = ?) ");

            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, invoiceID);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(Transaction trans, long invoiceHeaderID,
                                                                       long productID, long sizeID, long fmID,
                                                                       int lineNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select il.invoiceline_id " + " from invoiceline il, invoicelineproduct ilp, invoicelinetype ilt " +
                                         " where il.invoiceheader_id = ? " + "  and il.invoicelinetype_id = ilt.invoicelinetype_id " +
                                         " and ilt.type = 8 " + " and ilp.invoiceline_id = il.invoiceline_id " +
                                         " and ilp.product_link_id = ? " + " and ilp.sizedefinition_link_id = ? " +
                                         " and ilp.finishingmethod_id = ?" + " and il.linenumber = ? ");

            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, fmID);
            stmt.setInt(5, lineNumber);
            rs = stmt.executeQuery();

            // Returns null when no such auto-replacement line exists on the invoice.
            if (!rs.next()) {
                return null;
            }

            // Only the ID is read here. load fills in the rest of the product line.
            InvoiceLineProduct ilp = new InvoiceLineProduct(rs.getLong(1));
            load(trans, ilp);

            return ilp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getBilledAmountReplacementGenerated(Transaction trans, long delToCustomerID, long productID,
                                                   long sizeDefinitionID, long finishingMethodID, int invoiceLineSubType,
                                                   Date startDate, Date endDate,
                                                   boolean extend) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    conn.prepareStatement("select --+index(ih XSPINVOICEHEADER_DELTO) " + '\n' +
                                          "  sum(ILP.DELIVEREDQTY) from INVOICELINE IL, INVOICELINEPRODUCT ILP, INVOICEHEADER IH where IL.INVOICELINE_ID = ILP.INVOICELINE_ID and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and IH.DOCUMENTTYPE = 1 and IH.INVOICETYPE = 1 and IH.STATUS_ID <> ? and IL.INVOICELINETYPE_ID = 7 and IL.INVOICELINESUBTYPE = ? " +
                                          "and IL.EXTEND = " + (extend ? "'Y'" : "'N'") + " and " + "ILP.PRODUCT_LINK_ID = ? and " +
                                          "ILP.SIZEDEFINITION_LINK_ID = ? and " + "ILP.FINISHINGMETHOD_ID = ? and " +
                                          "IH.DELTOCUSTOMER_LINK_ID = ? and " + "IH.INVOICEDATE >= ? and " + "IH.INVOICEDATE <= ? ");

            int idx = 1;
            // Cancelled invoices are excluded from the delivered quantity sum.
            stmt.setLong(idx++, getCancelledInvoiceStatusID());
            stmt.setInt(idx++, invoiceLineSubType);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, delToCustomerID);
            // Both date bounds are inclusive.
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);

            rs = stmt.executeQuery();

            // A sum with no group by always returns one row, so this branch does not fire on empty
            // data. A null sum reads as 0 through getInt.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getLastInvoicedBillingDateForPLPC(Transaction trans, long delToCustomerID, long productID,
                                                  long sizeDefinitionID,
                                                  long finishingMethodID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date lastInvoicedBillingDateForPLPC = null;

        try {
            stmt =
                    conn.prepareStatement("SELECT MAX(IH.INVOICEDATE)\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP\n" +
                                          " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
                                          "   AND IL.INVOICELINE_ID = ILP.INVOICELINE_ID\n" + "   AND IH.DOCUMENTTYPE = 1\n" +
                                          "   AND IH.INVOICETYPE = 1\n" + "   AND IH.INVOICEFREQUENCY_ID = ? " + '\n' +
                                          "   AND IH.STATUS_ID <> ?\n" + "   AND IL.INVOICELINETYPE_ID = 7\n" +
                                          "   AND IL.EXTEND = ?\n" + "   AND ILP.PRODUCT_LINK_ID = ?\n" +
                                          "   AND ILP.SIZEDEFINITION_LINK_ID = ?\n" + "   AND ILP.FINISHINGMETHOD_ID = ?\n" +
                                          "   AND IH.DELTOCUSTOMER_LINK_ID = ?");

            int idx = 1;
            // Only headers with invoice frequency ID 0 are considered.
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, getCancelledInvoiceStatusID());
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, delToCustomerID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Returns null through getDate when no invoice matches, because MAX then yields null.
            return rs.getDate(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public boolean existsInvoiceLineForContractPOCustomer(Transaction trans, long contractPurchaseOrderID,
                                                          long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih " +
                                         " where il.invoiceheader_id = ih.invoiceheader_id " + " and il.contractpurchaseorder_id = ? " +
                                         " and ih.deltocustomer_link_id = ? ");
            stmt.setLong(1, contractPurchaseOrderID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();

            // Any single matching row is enough. Its selected value is never read.
            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public double getSumInvoiceLineAmountWithoutPO(Transaction trans,
                                                   long invoiceHeaderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double totalAmounts = 0;

        try {
            String sqlStatement =
                " SELECT SUM(A.AMOUNT)" + " FROM INVOICELINE A, INVOICELINETYPE ILT" + " WHERE A.INVOICEHEADER_ID = ?" +
                " AND A.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID" + " AND ILT.INCLUDEPOCHECK = 'Y'" +
                " AND CONTRACTPURCHASEORDER_ID IS NULL" + " AND A.EXTEND = 'Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);

            rs = stmt.executeQuery();

            // SUM over no rows gives null, and getDouble turns that into 0.
            if (rs.next()) { // sum of the amounts of lines without PO
                totalAmounts = totalAmounts + rs.getDouble(1);
            }

            return totalAmounts;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsInvoiceLineWithoutContractPO(Transaction trans, long invoiceHeaderID,
                                                      long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                    con.prepareStatement(" select 1 " + " from invoiceline il, invoiceheader ih " +
                                         " where il.invoiceheader_id = ih.invoiceheader_id and ih.invoiceheader_id = ? " +
                                         " and il.contractpurchaseorder_id is null" + " and il.extend = 'Y' " +
                                         " and il.invoicelinetype_id <> ?" + " and il.invoicelinetype_id <> ? " +
                                         " and ih.deltocustomer_link_id = ?");
            stmt.setLong(1, invoiceHeaderID);
            // Line types 14 and 18 are excluded from the check for lines without a PO.
            stmt.setLong(2, 14L);
            stmt.setLong(3, 18L);
            stmt.setLong(4, customerID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private ABSResourceBundle getServerResourceBundle() {
        return getResourceBundle("ServerMessages_Res");
    }

    private ABSResourceBundle getSettlementResourceBundle() {
        return getResourceBundle("CompleteSettlement_Res");
    }

	@Override
	public boolean hasSpecialChargeLinePercForLoss(Transaction trans, long invoiceLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select 1\r\n" //$NON-NLS-1$
											+ "  from invoiceline             il,\r\n" //$NON-NLS-1$
											+ "       specialchargeperinvline spl,\r\n" //$NON-NLS-1$
											+ "       specialcharge           sp,\r\n" //$NON-NLS-1$
											+ "       invoicelinetypecharge   ilc\r\n" //$NON-NLS-1$
											+ " where il.invoiceline_id = ?\r\n" //$NON-NLS-1$
											+ "   and spl.invoiceline_id = il.invoiceline_id\r\n" //$NON-NLS-1$
											+ "   and spl.specialchargecode = sp.code\r\n" //$NON-NLS-1$
											+ "   and sp.fixedamount = 'N'\r\n" //$NON-NLS-1$
											+ "   and ilc.specialcharge_id = sp.specialcharge_id\r\n" //$NON-NLS-1$
											+ "   and ilc.invoicelinetype_id = ?\r\n"); //$NON-NLS-1$

			stmt.setLong(1, invoiceLineID);
			// invoice line type id of the percentage loss charge
			stmt.setLong(2, 9L);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Runs on every path, including the early return, so the result set and statement are
			// always released; the connection stays with the transaction.
			DbUtils.close(rs, stmt);
		}
		// Reached both when no row matches and after a handled exception, so false does not prove
		// the query ran.
		return false;
	}

	@Override
	public long getWearerInventoryIdForInvoiceLine(Transaction trans, long invoiceLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String stmtString = "select WI.WEARERINVENTORY_ID\r\n" + "  from INVOICELINE IL, INVOICELINEPRODUCT ILP, WEARERINVENTORY WI\r\n" + " where IL.INVOICELINE_ID = ILP.INVOICELINE_ID\r\n" //$NON-NLS-1$
									+ "   and WI.PRODUCT_ID = ILP.PRODUCT_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and WI.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and WI.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID\r\n" //$NON-NLS-1$
									+ "   and WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID\r\n" //$NON-NLS-1$
									+ "   and IL.INVOICELINE_ID = ? \r\n";//$NON-NLS-1$

			stmt = con.prepareStatement(stmtString);
			stmt.setLong(1, invoiceLineID);

			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Only the first matching row is read; if several inventory rows match, which one
				// is returned depends on database order.
				return rs.getLong(1);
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
		// Returned when no matching inventory row exists or when the handler does not rethrow, so
		// callers must treat -1 as no result.
		return -1;
	}

	/**
	 * Merges activities sharing business unit, week, year and invoice line into one entry, summing
	 * billed quantity and amount, so the result fits the unique key. Null or empty input returns
	 * null, not an empty list.
	 */
	private ArrayList<InvoiceLineActivity> collapsLinesForUniqueConstraint(ArrayList<InvoiceLineActivity> invoiceLineActivities)
	{

		if (invoiceLineActivities == null || invoiceLineActivities.size() == 0)
		{
			return null;
		}

		
		boolean removed = false;

		ArrayList<InvoiceLineActivity> lineCollapsed = new ArrayList<InvoiceLineActivity>();
		Iterator it = invoiceLineActivities.iterator();
		InvoiceLineActivity ila;
		while (it.hasNext())
		{
			ila = (InvoiceLineActivity) it.next();
			boolean found = false;
			for (InvoiceLineActivity il : lineCollapsed)
			{
				// The check runs against every collapsed entry, so input with n activities costs
				// up to n squared comparisons.
				if ((ila.getProcessingBusinessUnit().getID() == il.getProcessingBusinessUnit().getID()) && (ila.getWeek() == il.getWeek()) && (ila.getYear() == il.getYear()) && (ila.getInvoiceLine().getID() == il.getInvoiceLine().getID()))
				{
					// ! unique key
					il.setBilledQty(il.getBilledQty() + ila.getBilledQty());
					il.setAmount(il.getAmount() + ila.getAmount());
					found = true;
				}


			}
			if (found == false)
			{
				// Only the first activity of each key is kept, and later duplicates are added onto
				// it, so the input objects themselves are changed.
				lineCollapsed.add(ila);
			}
		}
		return lineCollapsed;
	}
}
