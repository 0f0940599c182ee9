package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductLink;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeDefinitionLink;
import obvatia.dal.product.IPDSupplier;

import org.springframework.stereotype.Repository;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLineModification;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.DescriptionObject;
import java.util.Iterator;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.OrderPriority;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.bl.customer.CustomerActivities;
import obvatia.util.ABSUtil;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.HelperService;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.util.ExceptionHandler;
import java.util.Locale;
import obvatia.bl.customer.Department;
import java.util.List;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
    /**
     * The inner join to MODIFICATION skips link rows whose modification no longer exists.
     */
    private static final String LOAD_MODIFICATION =
    "select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, " +
    "W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE " +
    "from WORKORDERLINEMODIFICATION W, MODIFICATION M " +
	"where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID";

    /**
     * Columns are bound in the listed order: line, modification, sequence number, user, timestamp.
     */
    private static final String ADD_MODIFICATION =
    "insert into WORKORDERLINEMODIFICATION( " +
    "WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) "
    + "values (" + getParams(5) + ") ";

    /**
     * Removes every modification of the line at once, not a single one.
     */
    private static final String DELETE_MODIFICATION =
    "delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?";


    /**
     * Seven parameters in the listed order, starting with the link row's own id.
     */
    private static final String INSERT_WOLPR =
    "insert into WORKORDERLINEPURCHREQ " +
    "(WORKORDERLINEPURCHREQ_ID, WORKORDERLINE_ID, PURCHASEREQUEST_ID, " +
    "REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) " +
    "values (" + getParams(7) + ") ";


    /**
     * Same layout as INSERT_WOLPR, but keyed on the work order line emblem instead of the work
     * order line.
     */
    private static final String INSERT_WOLEPR =
    "insert into WORKORDERLINEEMBPURCHREQ " +
    "(WORKORDERLINEEMBPURCHREQ_ID, WORKORDERLINEEMBLEM_ID, PURCHASEREQUEST_ID, " +
    "REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) " +
    "values (" + getParams(7) + ") ";

    private final String loadAllColumns;
    private final String loadAllFrom;
    private final String loadAllWhere;

    private IPDProductLink pdProductLink;
    private IPDProduct pdProduct;
    private IPDSizeDefinitionLink pdSizeDefinitionLink;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDReasonCode pdReasonCode;
    private IPDQualityGrade pdQualityGrade;
    private IPDModification pdModification;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDCustomer pdCustomer;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDEmployee pdEmployee;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDProductSize pdProductSize;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDSupplier pdSupplier;
    private GarmentService garmentService;
    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;

    public PDWorkOrderLine() {
        // The insert lists 50 columns and getParams(50) must match that count. Values are bound by
        // position, so adding a column means changing the list, the count and the binding code
        // together.
        super(
        "insert into WORKORDERLINE (" +
        "WORKORDERLINE_ID, WORKORDER_ID," +
        "PRODUCT_LINK_ID," +
        "SIZEDEFINITION_LINK_ID," +
        "FINISHINGMETHOD_ID, " +
        "REQUESTEDGRADE_ID," +
        "REASONCODE_ID," +
        "QUANTITYORDERED," +
        "COMPLETIONDATE," +
        "CODEUNIQUELY," +
        "INSTRUCTIONS, " +
        "QUANTITYFILLED," +
        "QUANTITYPENDINGORDER," +
        "QUANTITYCANCELLED," +
        "SYSTEMUSER_ID," +
        "TIMESTAMP," +
        "PURCHASEORDERLINE_ID, " +
        "EMBLEMTEMPLATE_ID, " +
        "Quantitypicked, " +
        "ExpectedDate, " +
        "QUANTITYSUBSTITUTE, " +
        "salesprice, quantitytobecredited," +
        "quantityreturned, sladeliverydate, WEARERGARMENTSBUDGETVALUE," +
        " DiscountPercentage," +
            "SALESITEM,STARTSERVICE,TOBEMOUNTED,QUANTITYFIRSTDELIVERY,QUANTITYMOUNTED,RENTALQTYADJUSTMENT_ID, " +
            "SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID, " +
        "AVAILABILITY, SALESPRICEORIGIN, MANUALPRICECHANGE, QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, " +
        "EXECUTEDBY, DEFAULTSUPPLIER_ID, INITIALISSUED, PREWASH, INTERNALSHIPPINGDATE, " +
        "REPLENISHMENTSEQUENCENUMBER, POLSEQUENCENUMBER, STARTRENTDATE " +
        ") values (" + getParams(50) +
        ")",
        "update WORKORDERLINE set "+
        "WORKORDER_ID= ?," +
        "PRODUCT_LINK_ID= ?, " +
        "SIZEDEFINITION_LINK_ID= ?," +
        "FINISHINGMETHOD_ID= ?," +
        "REQUESTEDGRADE_ID= ?," +
        "REASONCODE_ID= ?, " +
        "QUANTITYORDERED= ?," +
        "COMPLETIONDATE= ?," +
        "CODEUNIQUELY= ?," +
        "INSTRUCTIONS= ?," +
        "QUANTITYFILLED= ?, " +
        "QUANTITYPENDINGORDER= ?," +
        "QUANTITYCANCELLED= ?," +
        "SYSTEMUSER_ID= ?," +
        "TIMESTAMP= ?, " +
        "PURCHASEORDERLINE_ID= ?," +
        "EMBLEMTEMPLATE_ID= ?," +
        "QUANTITYPICKED= ?, " +

        "EXPECTEDDATE = ? , " +
        "QUANTITYSUBSTITUTE = ?, "+
        "salesprice = ?, "+

         "quantitytobecredited = ? , "+
         "quantityreturned = ?, "+
         "sladeliverydate = ?, "+
         "WEARERGARMENTSBUDGETVALUE = ?, " +
        "DISCOUNTPERCENTAGE = ? ,"+
            "SALESITEM = ?, " +
            "STARTSERVICE = ? ,"+
            "TOBEMOUNTED = ?, " +
            "QUANTITYFIRSTDELIVERY = ?, "+
            "QUANTITYMOUNTED = ?, "+
            "RENTALQTYADJUSTMENT_ID = ?,"+
            "    SALESEMPLOYEE1_ID = ? , "+
            "SALESEMPLOYEE2_ID = ?, "+
            "REPLACEOPTION = ?, " +
            "OLDWEARERINVENTORY_ID = ?, "+
        "AVAILABILITY = ?, " +
        "SALESPRICEORIGIN = ?, " +
        "MANUALPRICECHANGE = ?  , " +
        "QUANTITYPHASEIN = ? , " +
        "PHASEINWEARERINVENTORY_ID = ?, " +
        "EXECUTEDBY = ?, " +
        "DEFAULTSUPPLIER_ID = ?, " +
        "INITIALISSUED = ?, " +
        "PREWASH = ?, " +
        "INTERNALSHIPPINGDATE = ?, " +
            "REPLENISHMENTSEQUENCENUMBER = ?  , " +
            "POLSEQUENCENUMBER = ?, " +
	        "STARTRENTDATE = ?  "+
        "where WORKORDERLINE_ID = ? ",
        "delete from WORKORDERLINE where WORKORDERLINE_ID=? " );

        // The column order here differs from the insert and update: expecteddate follows
        // sladeliverydate. Readers must follow this select's own positions.
        LOAD = "select workorderline_id, workorder_id, product_link_id, sizedefinition_link_id, " +
        "finishingmethod_id, requestedgrade_id "+
        "\t, reasoncode_id, quantityordered, completiondate, codeuniquely, instructions, quantityfilled "+
        "\t, quantitypendingorder, quantitycancelled, systemuser_id, timestamp, purchaseorderline_id, emblemtemplate_id "+
        "\t, quantitypicked, QUANTITYSUBSTITUTE, salesprice, quantitytobecredited, quantityreturned," +
        " sladeliverydate, expecteddate, wearergarmentsbudgetvalue, DiscountPercentage " +
           " , SALESITEM,STARTSERVICE,TOBEMOUNTED,QUANTITYFIRSTDELIVERY,QUANTITYMOUNTED,RENTALQTYADJUSTMENT_ID " +
        ", SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID " +
        ", REPLACEOPTION, OLDWEARERINVENTORY_ID, "   +
        "AVAILABILITY, SALESPRICEORIGIN, MANUALPRICECHANGE, QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, " +
        "EXECUTEDBY, DEFAULTSUPPLIER_ID " +
        ", INITIALISSUED, PREWASH, INTERNALSHIPPINGDATE, " +
        "REPLENISHMENTSEQUENCENUMBER, POLSEQUENCENUMBER, STARTRENTDATE  "+
        "from WORKORDERLINE where workorderline_id = ? ";

        // E1 and E2 return identically named EMPLOYEENUMBER and NAME columns, so they can only be
        // read by position. QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID and DEFAULTSUPPLIER_ID are
        // unqualified. They resolve only while no joined table has a column of the same name.
        loadAllColumns =
        "select A.WORKORDERLINE_ID, A.WORKORDER_ID, A.PRODUCT_LINK_ID, " +
               "A.SIZEDEFINITION_LINK_ID,  A.FINISHINGMETHOD_ID, A.REQUESTEDGRADE_ID, " +
               "A.REASONCODE_ID, A.QUANTITYORDERED, A.COMPLETIONDATE, A.CODEUNIQUELY,  " +
               "A.INSTRUCTIONS, A.QUANTITYFILLED, A.QUANTITYPENDINGORDER, A.QUANTITYCANCELLED,  " +
               "A.SYSTEMUSER_ID, A.TIMESTAMP, A.PURCHASEORDERLINE_ID, A.EMBLEMTEMPLATE_ID, " +
               "A.QUANTITYPICKED, A.QUANTITYSUBSTITUTE, A.salesprice, A.quantitytobecredited, A.quantityreturned, " +
               " B.ORIGIN, P.TYPEOFMERCHANDISE, P.RECORDPASSIVESTOCK, a.sladeliverydate, a.expecteddate " +
        ", a.wearergarmentsbudgetvalue, A.DiscountPercentage  " +
        ",A.SALESITEM,A.STARTSERVICE,A.TOBEMOUNTED,A.QUANTITYFIRSTDELIVERY,A.QUANTITYMOUNTED," +
            "A.RENTALQTYADJUSTMENT_ID, P.USEGRADECATEGORYDEFECT, " +
            "P.DELIVERFROMONPICKLISTRSC,P.DELIVERFROMONPICKLISTRSC_MO, P.DELIVERFROMONPICKLISTRSC_SN,  P.SHOWONPICKLISTRSC, " +
            "A.SALESEMPLOYEE1_ID, E1.EMPLOYEENUMBER, E1.NAME,  A.SALESEMPLOYEE2_ID , E2.EMPLOYEENUMBER, " +
            "E2.NAME, A.AVAILABILITY, A.SALESPRICEORIGIN, A.MANUALPRICECHANGE " +
        ", QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, A.EXECUTEDBY, DEFAULTSUPPLIER_ID, A.INITIALISSUED, " +
        "A.PREWASH, " +
        "A.INTERNALSHIPPINGDATE, " +
            "A.REPLENISHMENTSEQUENCENUMBER, A.POLSEQUENCENUMBER, A.OLDWEARERINVENTORY_ID, A.STARTRENTDATE ";

        // WORKORDER B is comma-joined after the outer joins. Its join condition lives in
        // loadAllWhere, and B supplies ORIGIN. Both employee joins are outer, so lines without
        // sales employees still load.
        loadAllFrom =  " from WORKORDERLINE A left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID  " +
                "left outer join employee e1 on e1.employee_id = a.salesemployee1_id  " +
                 "left  outer join employee e2 on e2.employee_id = a.salesemployee2_id, " +
               "\tWORKORDER B ";

        // The single ? is the work order id. The B join keeps only lines whose work order row
        // exists.
        loadAllWhere = " where A.WORKORDER_ID= ? AND A.WORKORDER_ID = B.WORKORDER_ID ";

        // Reads the user and timestamp of one line, as stored by the insert and update.
        LOCK_AND_GET_UPD_INFO =
        "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINE where WORKORDERLINE_ID = ?";
    }//end default constructor

    /**
     * Builds the issue query for one work order. Parameter order depends on the branch: when the
     * lines are not linked, a purchase order line filter is set and the receive option is not 1,
     * the first ? is the purchase order line id inside the join, followed by WORKORDER_ID and then
     * the same purchase order line id again. In every other case WORKORDER_ID comes first,
     * followed by at most one purchase order line or purchase order header id.
     */
    protected String getSelectAllForIssue(boolean filterForPurchaseOrderLine, boolean filterForPurchaseOrder, boolean linked, int poReceiveOption){
        StringBuffer sqlStatement = new StringBuffer();
        sqlStatement.append("select WORKORDERLINE.WORKORDERLINE_ID, WORKORDER_ID, WORKORDERLINE.PRODUCT_LINK_ID, ");
        sqlStatement.append(" WORKORDERLINE.SIZEDEFINITION_LINK_ID, WORKORDERLINE.FINISHINGMETHOD_ID, ");
        sqlStatement.append(" WORKORDERLINE.REQUESTEDGRADE_ID, WORKORDERLINE.REASONCODE_ID, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYORDERED, ");
        sqlStatement.append(" WORKORDERLINE.COMPLETIONDATE, WORKORDERLINE.STARTRENTDATE, ");
        sqlStatement.append(" WORKORDERLINE.CODEUNIQUELY, ");
        sqlStatement.append(" WORKORDERLINE.INSTRUCTIONS, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYFILLED, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYPENDINGORDER, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYCANCELLED,");
        sqlStatement.append(" WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, ");

        sqlStatement.append(" PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, ");
        sqlStatement.append(" SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, ");
        sqlStatement.append(" FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, ");

        sqlStatement.append(" QUALITYGRADE.CODE, QUALITYGRADE_DESC.DESCRIPTION, QUALITYGRADE.PRIORITY, ");
        sqlStatement.append(" REASONCODE.CODE, REASONCODE_DESC.DESCRIPTION, ");
        sqlStatement.append(" REASONCODE.INVENTORYTRIGGER, ");
        sqlStatement.append(" WORKORDERLINE.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.PRINTNAMELABEL,");
        sqlStatement.append(" WORKORDERLINE.QUANTITYPICKED, WORKORDERLINE.PURCHASEORDERLINE_ID, ");
        sqlStatement.append(" pol_slow_mov.PURCHASEORDERLINE_ID  WOLPOLID, ");
        // The direct purchase order line wins over the one reached through
        // WORKORDERLINEPURCHORDLINE. With neither present, the unique-item flag reads as 'N'.
        sqlStatement.append(" case  when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n"+
"          PURCHASEORDERLINE.UNIQUEITEM\n"+
"         when pol_slow_mov.Purchaseorderline_Id is not null then\n"+
"          pol_slow_mov.UNIQUEITEM\n"+
"         else\n"+
"          'N'\n"+
"       end case, ");
        sqlStatement.append("SDEF.LENGTH, SDEF.UNFINISHEDSIZEDEFINITION_ID, ");
        sqlStatement.append(" USDEF.CODE, PRODUCT.RECORDPASSIVESTOCK, WORKORDERLINE.QUANTITYSUBSTITUTE ,");
        sqlStatement.append(" WORKORDERLINE.WEARERGARMENTSBUDGETVALUE, ");
        sqlStatement.append(" WORKORDERLINE.SalesPrice, WORKORDERLINE.DiscountPercentage, PRODUCT.ALTERNATIVESIZERESERVATION, ");
        // Open quantity is ordered minus cancelled minus received on the chosen purchase order
        // line, e.g. 10 - 2 - 3 = 5. It is 0 when there is no purchase order line.
        sqlStatement.append(" case when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n"+
"          PURCHASEORDERLINE.QUANTITYORDERED -\n"+
"          PURCHASEORDERLINE.QUANTITYCANCELLED -\n"+
"          PURCHASEORDERLINE.QUANTITYRECEIVED\n"+
"         when pol_slow_mov.Purchaseorderline_Id is not null then\n"+
"          pol_slow_mov.QUANTITYORDERED - pol_slow_mov.QUANTITYCANCELLED -\n"+
"          pol_slow_mov.QUANTITYRECEIVED\n"+
"         else\n"+
"          0\n"+
"       end case  ");
        sqlStatement.append("from WORKORDERLINE ");
        // Each call adds the description join for one code table. These joins must come before the
        // purchase order line joins that follow.
        sqlStatement.append(getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE"));

        sqlStatement.append(" left outer join EMBLEMTEMPLATE on WORKORDERLINE.EMBLEMTEMPLATE_ID = ");
        sqlStatement.append(" EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID ");

        // Unless receive option 1 is used or the lines are linked, a purchase order line filter
        // joins the unlinked work order lines matching that purchase order line's product and size.
       if ((poReceiveOption == 1) || (linked == true)) {
           // pol_slow_mov is reached through WORKORDERLINEPURCHORDLINE. It only feeds the CASE
           // columns when the direct purchase order line is missing.
           sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = WORKORDERLINE.purchaseorderline_id \n");
           sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n ");
           sqlStatement.append("  on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");

       } else {
           if ((linked == false) && (filterForPurchaseOrderLine)){
                // This inner join keeps only lines with the same product and size as the given
                // purchase order line. It excludes lines already pointing at that purchase order
                // line, directly or through WORKORDERLINEPURCHORDLINE. nvl maps a null link to 0
                // so unlinked lines still pass the <> test.
                sqlStatement.append("join PURCHASEORDERLINE\n"+
"    on (\n"+
"        PURCHASEORDERLINE.PURCHASEORDERLINE_Id = ? and\n"+
"        WorkOrderLine.Product_Link_Id = PurchaseOrderLine.Product_Link_Id and\n"+
"        WorkOrderLine.Sizedefinition_Link_Id =\n"+
"        PurchaseOrderLine.Sizedefinition_Link_Id and\n"+
"        nvl(WorkOrderLine.PurchaseOrderLine_ID, 0) <>\n"+
"        PurchaseOrderLine.PurchaseOrderLine_ID and Not exists\n"+
"        (select wlpl.WORKORDERLINE_ID\n"+
"           from WORKORDERLINEPURCHORDLINE wlpl\n"+
"          where WLPL.WorkOrderLine_ID = WorkOrderLine.WorkOrderLine_ID\n"+
"            and WLPL.PurchaseOrderLine_ID =\n"+
"                PurchaseOrderLine.PurchaseOrderLine_ID)\n"+
"       )");
                // pol_slow_mov is joined to the same row, so both CASE expressions read from the
                // filtered purchase order line.
                sqlStatement.append(" join PURCHASEORDERLINE pol_slow_mov on pol_slow_mov.PURCHASEORDERLINE_Id = PURCHASEORDERLINE.PURCHASEORDERLINE_id ");
           } else {
               // Same joins as the receive option 1 / linked branch. Keep the two in step.
               sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = WORKORDERLINE.purchaseorderline_id \n");
               sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n ");
               sqlStatement.append("  on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");
           }
       }
        // The comma joins are inner joins completed by the where clause. A line whose product,
        // size definition, finishing method, grade or reason code row is missing is left out.
        // USDEF is outer-joined, so a missing unfinished size definition keeps the line.
        sqlStatement.append(", PRODUCT, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) ");
        sqlStatement.append(", FINISHINGMETHOD, QUALITYGRADE, REASONCODE ");
        sqlStatement.append("where WORKORDER_ID = ? ");
        sqlStatement.append("AND  PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID ");
        sqlStatement.append("AND  SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID ");
        sqlStatement.append("AND  FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID ");
        sqlStatement.append("AND  QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID ");
        sqlStatement.append("AND  REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID ");
        // The purchase order line filter takes precedence over the purchase order filter. On the
        // outer-join branches this condition also drops work order lines that have no direct
        // purchase order line.
        if (filterForPurchaseOrderLine){
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERLINE_ID = ? ");
        } else if (filterForPurchaseOrder){
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = ? ");

        }

        // Rows come back sorted by product, size and finishing method codes, not by line id.
        sqlStatement.append(" order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ");
        return sqlStatement.toString();

    }

    /**
     * Builds the line query for one work order. A stockTransferHeaderID of -1 or below leaves out
     * the stock transfer join and its bind parameter.
     */
    protected String getSelectAllForIssuePush(long stockTransferHeaderID) {
        String sqlStatement;

        sqlStatement = "select " +
                "WORKORDERLINE_ID, " +
                "WORKORDER.WORKORDER_ID, " +
                "WORKORDERLINE.PRODUCT_LINK_ID, " +
                " WORKORDERLINE.SIZEDEFINITION_LINK_ID, " +
                "WORKORDERLINE.FINISHINGMETHOD_ID, " +
                " WORKORDERLINE.REQUESTEDGRADE_ID, " +
                "WORKORDERLINE.REASONCODE_ID, " +
                " WORKORDERLINE.QUANTITYORDERED, " +
                " WORKORDERLINE.COMPLETIONDATE, " +
                " WORKORDERLINE.CODEUNIQUELY, " +
                " WORKORDERLINE.INSTRUCTIONS, " +
                " WORKORDERLINE.QUANTITYFILLED, " +
                " WORKORDERLINE.QUANTITYPENDINGORDER, " +
                " WORKORDERLINE.QUANTITYCANCELLED, " +
                "WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, " +
                " PRODUCT.CODE, " +
                "PRODUCT_DESC.DESCRIPTION, " +
                " SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, " +
                " FINISHINGMETHOD.CODE, " +
                "FINISHINGMETHOD_DESC.DESCRIPTION, " +
                " QUALITYGRADE.CODE, " +
                "QUALITYGRADE_DESC.DESCRIPTION, " +
                " REASONCODE.CODE, " +
                "REASONCODE_DESC.DESCRIPTION, " +
                " QUALITYGRADE.PRIORITY, " +
                "REASONCODE.INVENTORYTRIGGER " +
                " , PRODUCT.RECORDPASSIVESTOCK" +
                ", PRODUCT.typeofmerchandise" +
                ",(select sr.usegradecategorydefect from " +
                        "stockroom sr, " +
                        "workorder wo where " +
                        "sr.stockroom_id = wo.processingstockroom_id " +
                        "and wo.workorder_id=WORKORDERLINE.Workorder_Id) " +
                " , product.usegradecategorydefect ";

        // stock transfer columns are only available when a stock transfer header is given
        if (stockTransferHeaderID > -1L) {
            // The second value is the quantity still open on the transfer line: shipped minus
            // accepted minus rejected, e.g. 10 shipped, 6 accepted, 1 rejected gives 3.
            sqlStatement += " ,STL.QTYACCEPTED, " +
                    "STL.QTYSHIPPED-" +
                    "STL.QTYACCEPTED-" +
                    "STL.QTYREJECTED, " +
                    "STL.STOCKTRANSFERLINE_ID, " +
                    "STL.UNIQUELYCODED, " +
                    "STL.QUALITYGRADE_ID, " +
                    "STL.CODE ";
        } else {
            // Six nulls keep the column count and positions the same as the six stock transfer
            // columns, so the row reader can use one fixed layout whether or not a header is
            // given.
            sqlStatement += " , null, null, null, null, null, null ";
        }

        sqlStatement += " ,CUSTOMER.CUSTOMER_ID, " +
                "CUSTOMER.MASTERACCOUNT_ID, " +
                "CUSTOMER.DEBTOR_ID, " +
                "CUSTOMER.COMMONCUSTOMER_ID, " +
                "CUSTOMER.OTHERCUSTOMER_ID " +
                " from WORKORDERLINE " +
                getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") +
                getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
                getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE");

                if (stockTransferHeaderID > -1L) {
                    sqlStatement += " LEFT OUTER JOIN ( " +
                            "SELECT " +
                            "STL_IN.QTYACCEPTED, " +
                            "STL_IN.QTYSHIPPED, " +
                            "STL_IN.QTYREJECTED, " +
                            "STL_IN.STOCKTRANSFERLINE_ID, " +
                            "STL_IN.UNIQUELYCODED, " +
                            "STL_IN.QUALITYGRADE_ID, " +
                            "QG_IN.CODE, " +
                            "STL_IN.SIZEDEFINITION_LINK_ID, " +
                            "STL_IN.PRODUCT_LINK_ID, " +
                            "STL_IN.STOCKTRANSFERHEADER_ID " +
                            " FROM " +
                            "STOCKTRANSFERLINE STL_IN, " +
                            "QUALITYGRADE QG_IN " +
                            " WHERE " +
                            "STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID " +
                            " )STL ON ";
                } else {
                    sqlStatement += " " ;
                }

                // The ON condition is appended separately and must follow the derived table
                // directly, because the previous block ends with "STL ON".
                if (stockTransferHeaderID > -1L) {
                    // The first ? is bound to the stock transfer header only when this branch
                    // runs; otherwise the work order ID is the first and only parameter.
                    sqlStatement += "  STL.STOCKTRANSFERHEADER_ID = ? " +
                            " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID " +
                            " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID " ;
                }
                // The outer join binds only WORKORDERLINE to STL; the remaining tables are comma
                // joins filtered in the WHERE clause.
                sqlStatement += ", " +
                "PRODUCT, " +
                "SIZEDEFINITION" +
                " SDEF left outer join " +
                "SIZEDEFINITION USDEF on (" +
                "SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) " +
                ", " +
                "FINISHINGMETHOD, " +
                "QUALITYGRADE, " +
                "REASONCODE, " +
                "WORKORDER, " +
                "CUSTOMER  " +
                "where " +
                "WORKORDERLINE.WORKORDER_ID = ? " +
                "AND " +
                " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                "AND " +
                " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                "AND " +
                " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID " +
                "AND " +
                " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID " +
                "AND " +
                " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID " +
                " AND " +
                "WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID " +
                " AND " +
                "WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID" +
                ""
                + (stockTransferHeaderID > -1L ? " AND STL.UNIQUELYCODED = DECODE (" +
                "WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " : " ");

        // Lines come back ordered by product, size and finishing method codes.
        sqlStatement += " order by " +
                "PRODUCT.CODE, " +
                "SDEF.CODE, " +
                "FINISHINGMETHOD.CODE ";

        return sqlStatement;
    }

    @Override
    protected void actionsAfterCreate(Transaction trans, WorkOrderLine po) throws ServerArchipelException {
        WorkOrderLine wo;

        wo = po;

        // Modifications and emblems are stored under the line ID, so this must run after the line
        // has its ID.
        storeAllModifications(trans, wo.getID(), wo.getAllWorkOrderLineModification());
        updateWorkOrderLineExecutedBy(trans, wo.getID());
        // Any failure while updating the parent work order is swallowed, so the remaining steps
        // still run.
        try {
            garmentService.updateWorkOrderExecutedBy(trans, wo.getWorkOrder().getID());
        } catch (Exception e) {
        }
        pdWorkOrderLineEmblem.storeAll(trans, wo.getID(), wo.getAllEmblems());
        // Internal business unit lookup applies only to work orders of origin 1 or 2 when internal
        // calculation is enabled.
        if (hasInternalCalc() && wo.getWorkOrder() != null &&
                (wo.getWorkOrder().getOrigin() == 2 ||
                wo.getWorkOrder().getOrigin() == 1)) {
            int noLines;
            
            noLines = getNoWOLines(trans, wo.getWorkOrder().getID());
            // the internal business unit is set only when the first line is added
            if (noLines == 1) {
                WorkOrder parentWO;

                parentWO = getWorkOrderMinInfo(trans, wo.getWorkOrder().getID());
                if (parentWO != null) {
                    BusinessUnit internalBU;

                    // Fallback order: customer, product and the work order's business unit; then
                    // customer and product with -1 for any unit; then the session's current
                    // business unit. A null or ID 0 moves on to the next step.
                    internalBU = pdCustomerActivities.getInternalBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());

                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = pdCustomerActivities.getInternalBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), -1L);
                    }

                    if (internalBU == null || internalBU.getID() == 0) {
                        internalBU = getSession().getCurrentBusinessUnit();
                    }

                    // The session unit is the last fallback and is not checked, so it is assumed
                    // to be present here.
                    updateWorkOrderInternalBU(trans, wo.getWorkOrder().getID(), internalBU.getID());
                }
            }
        }

        // Invoice business unit lookup applies only to work orders of origin 4 when trade is
        // enabled.
        if (hasTrade() && wo.getWorkOrder() != null &&
                wo.getWorkOrder().getOrigin() == 4) {
            int noLines;
            
            noLines = getNoWOLines(trans, wo.getWorkOrder().getID());
            // the invoice business unit is set only when the first line is added
            if (noLines == 1) {
                WorkOrder parentWO;

                parentWO = getWorkOrderMinInfo(trans, wo.getWorkOrder().getID());
                if (parentWO != null) {
                    long invoiceBU;
                    
                    invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());

                    // A value of zero or below means no match and moves on to the next source.
                    if (invoiceBU <= 0) {
                        invoiceBU = pdCustomerActivities.getInvoiceBUForProduct(trans, parentWO.getCustomer().getID(), wo.getProduct().getID());
                    }
                    
                    if (invoiceBU <= 0) {
                        invoiceBU = getSession().getCurrentBusinessUnit().getID();
                    }

                    updateWorkOrderInvoiceBU(trans, wo.getWorkOrder().getID(), invoiceBU);
                }
            }
        }
    }

    @Override
    protected void actionsAfterStore(Transaction trans, WorkOrderLine po) throws ServerArchipelException {
        // A store repeats every step of a create, so the first-line checks run again after each
        // update.
        this.actionsAfterCreate(trans, po);
    }

    /**
     * Each overload fills the missing flags with false and calls the next longer form.
     */
    @Override
    public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        return this.loadAll(trans, parentID, false, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo) throws ServerArchipelException {
        return this.loadAll(trans, parentID, loadProductInfo, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo) throws ServerArchipelException {
        return loadAll(trans, parentID, loadProductInfo, loadFulfillmentGroupInfo, false);
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales) throws ServerArchipelException {
        return this.loadAll(trans, parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false);
    }

	/**
	 * Returns every line of the work order given by parentID. At most one optional column block is
	 * added. The fulfillment block wins over the sales block when both flags are set, so forSales
	 * has no effect when loadFulfillmentGroupInfo is true.
	 */
	@Override
	public ArrayList loadAll( Transaction trans
			, long parentID
			, boolean loadProductInfo
			, boolean loadFulfillmentGroupInfo
			, boolean forSales
			, boolean loadEmblems ) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		int settingEmblemsOnSalesNote = 0;

		// If the setting cannot be read, the error is only logged and the value stays 0. This
		// turns the emblem totals for sales off instead of failing the load.
		try
	    {
			settingEmblemsOnSalesNote =  AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
	    }
		catch( Exception e )
		{
		    ExceptionHandlerServer.handleWithLogOnly( e, "" );
		}


		String sql = "";

		// Takes the fulfillment group from the plant's product settings and falls back to the
		// product's own group. It also counts the line's emblems; a count above zero is later read
		// as direct embroidery.
		String loadAllColumnsFulfill = ", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) "
				+ " , (SELECT COUNT(*) "
				+ " FROM WORKORDERLINEEMBLEM WOLE "
				+ " WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )";

		// The (+) outer join keeps the business unit row even when its plant has no settings for
		// the product. In that case nvl falls back to P.FULFILLMENTGROUP.
		String loadAllFromFulfill = "   from WORKORDERLINE A"
				+ "   left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID"
				+ "   left outer join employee e1 on e1.employee_id = a.salesemployee1_id"
				+ "   left outer join employee e2 on e2.employee_id = a.salesemployee2_id"
				+ "   left outer join"
				+ "   ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP"
				+ "     FROM BUSINESSUNIT         BU,          PLANTPRODUCTSETTINGS PPS_1"
				+ "    WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID"
				+ "    AND BU.BUSINESSUNIT_ID = ? )"
				+ "    FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID,"
				+ "   WORKORDER B ";

		// Gives the net line amount, round(price * (100 - discount) / 100, currency decimals) *
		// (ordered - cancelled). For example, price 12.50, discount 20 and 2 decimals give 10.00;
		// 5 ordered and 1 cancelled give 40.00. Emblems use the line's discount with their own
		// price and QTYREQUESTED, and only emblems with both product and size are counted.
		String loadAllColumnsForSales =  ", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
						"              CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED)),\n" +
						"       (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
						"                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
						"          FROM WORKORDERLINEEMBLEM WOLE\n" +
						"         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" +
						"           AND WOLE.PRODUCT_ID IS NOT NULL\n" +
						"           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";

		// The currency decimals come through the work order's customer, so this join needs the
		// WORKORDER alias B from loadAllFrom.
		String loadAllFromSales = " LEFT OUTER JOIN(CUSTOMER\n" +
						"  JOIN CURRENCY CR\n" +
						"    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID";


		try
		{
			if (loadFulfillmentGroupInfo)
			{
				sql =  loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill +  loadAllWhere;
			}
			else
			{
				if( forSales && settingEmblemsOnSalesNote == 1 )
				{
					sql = loadAllColumns + loadAllColumnsForSales + loadAllFrom + loadAllFromSales + loadAllWhere;
				}
				else
				{
					sql =  loadAllColumns + loadAllFrom + loadAllWhere;
				}
			}

			stmtLoadAll = con.prepareStatement( sql );

			// The order of the placeholders follows the SQL text. The business unit placeholder
			// sits inside the fulfillment subquery, before the parent id in loadAllWhere, so it
			// must be bound first.
			int index = 1;
			if (loadFulfillmentGroupInfo)
				stmtLoadAll.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmtLoadAll.setLong( index++, parentID );

			rs = stmtLoadAll.executeQuery();

			al = new ArrayList();

			while( rs.next() )
			{
				int idx = 1;

				// getLong returns 0 for SQL NULL. Nullable foreign keys are therefore checked with
				// wasNull, and a null key leaves the reference null instead of pointing to id 0.
				long id = rs.getLong( idx++ );
				WorkOrderLine workorderline = new WorkOrderLine( id );


				long id2 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setWorkOrder( null );
				} else {
					workorderline.setWorkOrder( new WorkOrder( id2 ) );
				}

				workorderline.setProduct( new Product( rs.getLong( idx++ ) ) );
				workorderline.setSizeDefinition( new SizeDefinition( rs.getLong( idx++ ) ) );

				long id5 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setFinishingMethod( null );
				} else {
					workorderline.setFinishingMethod( new FinishingMethod( id5 ) );
				}

				workorderline.setRequestedGrade( new QualityGrade( rs.getLong( idx++ ) ) );

				long id7 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setReasonCode( null );
				} else {
					workorderline.setReasonCode( new ReasonCode( id7 ) );
				}

				workorderline.setQuantityOrdered( rs.getInt( idx++ ) );
				workorderline.setCompletionDate( rs.getDate( idx++ ) );
				workorderline.setCodeUniquely( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setInstructions( rs.getString( idx++ ) );
				workorderline.setQuantityFilled( rs.getInt( idx++ ) );
				workorderline.setQuantityPendingOrder( rs.getInt( idx++ ) );
				workorderline.setQuantityCancelled( rs.getInt( idx++ ) );
				workorderline.setSystemUserID( rs.getLong( idx++ ) );
				workorderline.setTimestamp( rs.getTimestamp( idx++ ) );

				long id17 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setPurchaseOrderLine( null );
				} else {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine ( id17 ) );
				}

				long id18 = rs.getLong( idx++ );
				if( rs.wasNull() ) {
					workorderline.setEmblemTemplate( null );
				} else {
					workorderline.setEmblemTemplate( new EmblemTemplate( id18 ) );
				}

				workorderline.setQuantityPicked( rs.getInt( idx++ ) );
				workorderline.setQuantitySubstitute( rs.getInt( idx++ ) );
				workorderline.setSalesPrice( rs.getDouble( idx++ ) );
				workorderline.setQuantityToBeCredited( rs.getInt( idx++ ) );
				workorderline.setQuantityReturned( rs.getInt( idx++ ) );

				workorderline.getWorkOrder().setOrigin( rs.getInt( idx++ ) );
				workorderline.getProduct().setTypeOfMerchandise( rs.getInt( idx++ ) );
				workorderline.getProduct().setRecordPassiveStock( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setSLADeliveryDate( rs.getDate( idx++ ) );
				workorderline.setExpectedDate( rs.getDate( idx++ ) );
				workorderline.setWearerGarmentBudgetValue( rs.getInt( idx++ ) );
				workorderline.setDiscount( rs.getDouble( idx++ ) );
				workorderline.setSalesItem( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setStartService( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setToBeMounted( "Y".equals( rs.getString( idx++ ) ) );
				workorderline.setQtyFirstDelivery( rs.getInt( idx++ ) );
				workorderline.setQtyMounted( rs.getInt( idx++ ) );

				long rentID = rs.getLong( idx++ );
				if (!rs.wasNull())
				{
					workorderline.setRentalQuantityAdjustment( new RentalQuantityAdjustment( rentID) );
				}

				// This reads no column, so it does not shift the column index.
				if( loadProductInfo )
				{
					pdProduct.loadInfo( trans, workorderline.getProduct() );
				}

				workorderline.getProduct().setUseGradeCategoryDefect( rs.getString( idx++ ).equals( "Y" ) );

				workorderline.getProduct().setDeliverFromOnPickListRSC( rs.getInt( idx++ ) );
				workorderline.getProduct().setDeliverFromOnPickListRSCMO( rs.getInt( idx++ ) );
				workorderline.getProduct().setDeliverFromOnPickListRSCSN( rs.getInt( idx++ ) );
				workorderline.getProduct().setShowOnPickListRsc( rs.getString( idx++ ).equalsIgnoreCase( "Y" ) );

				// When there is no sales employee, the index still advances past the number and
				// name columns. Without this, every later column would be read one or two
				// positions off.
				long salesEmplID = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					workorderline.setSalesEmployee1( new Employee( salesEmplID ) );
					workorderline.getSalesEmployee1().setEmployeeNumber( rs.getLong( idx++ ) );
					workorderline.getSalesEmployee1().setName( rs.getString( idx++ ) );

				}
				else
				{
					// skip employee number and name
					idx++;
					idx++;
				}

				salesEmplID = rs.getLong( idx++ );
				if( !rs.wasNull() ) {
					workorderline.setSalesEmployee2( new Employee( salesEmplID ) );
					workorderline.getSalesEmployee2().setEmployeeNumber( rs.getLong( idx++ ) );
					workorderline.getSalesEmployee2().setName( rs.getString( idx++ ) );
				}
				else
				{
					// skip employee number and name
					idx++;
					idx++;
				}

				// These per-line lookups run on the same transaction while the result set is still
				// open.
				workorderline.setAllWorkOrderLineModification( loadAllModifications( trans, workorderline.getID() ) );

				ProductLink pl = new ProductLink( workorderline.getProduct().getID() );
				pdProductLink.loadInfo( trans, pl );
				workorderline.getProduct().setCode( pl.getCode() );
				workorderline.getProduct().setAllDescriptions( pl.getAllDescriptions() );

				SizeDefinitionLink sl = new SizeDefinitionLink( workorderline.getSizeDefinition().getID() );
				pdSizeDefinitionLink.loadInfo( trans, sl );
				workorderline.getSizeDefinition().setCode( sl.getCode() );
				workorderline.getSizeDefinition().setAllDescriptions( sl.getAllDescriptions() );

				pdFinishingMethod.loadInfo( trans, workorderline.getFinishingMethod() );

				pdQualityGrade.loadInfo( trans, workorderline.getRequestedGrade() );
				pdReasonCode.loadInfo( trans, workorderline.getReasonCode() );

				workorderline.setAllStockRooms( loadStockrooms( trans, id ) );

				if ( workorderline.getEmblemTemplate() != null )
				{
					pdEmblemTemplate.loadInfo( trans, workorderline.getEmblemTemplate() );
				}

				workorderline.setAvailability( rs.getInt( idx++ ) );
				workorderline.setSalesPriceOrigin( rs.getInt( idx++ ) );
				workorderline.setManualPriceChange( rs.getInt( idx++ ) );

				workorderline.setQuantityPhaseIn( rs.getInt( idx++ ) );
				long idPhaseInWearerInventory = rs.getLong( idx++ );
				if (!rs.wasNull())
					workorderline.setPhaseInWearerInventory( new WearerInventory( idPhaseInWearerInventory ) );

				workorderline.setExecutedBy( rs.getInt( idx++ ) );

				// The supplier is loaded only when the line has a default supplier. Otherwise the
				// default supplier is left unset.
				int supplier_id = rs.getInt( idx++ );
				if (!rs.wasNull()){
					Supplier supplier = new Supplier( supplier_id );
					pdSupplier.loadInfo( trans, supplier );
					workorderline.setDefaultSupplier(supplier);
				}

				workorderline.setInitialIssued( rs.getInt( idx++) );
				workorderline.setPrewash( rs.getInt( idx++ ) );
				workorderline.setInternalShippingDate( rs.getDate( idx++ ) );
				workorderline.setReplenishmentSequenceNumber( rs.getInt( idx++ ) );
				workorderline.setPolSequenceNumber( rs.getInt( idx++ ) );
				long oldWIID = rs.getLong( idx++ );
				if ( !rs.wasNull() )
					workorderline.setOldWearerInventory( new WearerInventory( oldWIID ) );
				Date startRentDate = rs.getDate( idx++ );
				if ( !rs.wasNull() )
					workorderline.setStartRentDate( startRentDate );

				// These two columns exist only in the sales variant, so reading them must use the
				// same condition that built the SQL. With no qualifying emblems, SUM yields NULL,
				// which getDouble reads as 0, so the net amount is then the line amount alone.
				if( forSales && settingEmblemsOnSalesNote == 1 )
				{
					double totalAmount = rs.getDouble( idx++ );
					double totalEmblemAmount = rs.getDouble( idx++ );

					double totalNetAmount = totalAmount + totalEmblemAmount ;
					workorderline.setTotalNetAmount( totalNetAmount ) ;
				}

				// The fulfillment columns come last, after all base columns, matching the order in
				// which the SQL was built.
				if (loadFulfillmentGroupInfo)
				{
					int fulfill = rs.getInt( idx++ );

					if ( !rs.wasNull() )
						workorderline.setFulfillmentGroup( fulfill );
					else
						workorderline.setFulfillmentGroup( null );

					workorderline.setDirectEmbroidery( rs.getInt( idx++ ) > 0 );
				}

				// This goes through pdWorkOrderLineEmblem.loadAll, which takes no transaction
				// argument.
				if ( loadEmblems )
				{
					workorderline.setAllEmblems( pdWorkOrderLineEmblem.loadAll(  workorderline.getID() ) );
				}
				al.add( workorderline );
			}
		}
		catch( Exception e )
		{
			// If handle returns instead of throwing, the method returns either null, when the
			// failure happened before the list was created, or the lines read so far.
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			// clean up
			try
			{
				// The result set is closed before its statement, and both are closed whether or
				// not the load succeeded.
				DbUtils.close( rs );
				if( stmtLoadAll!=null) stmtLoadAll.close();

			}
			catch( Exception ign )
			{
				ExceptionHandlerServer.handle( ign );
			}
		}

		return al;
	}

	@Override
	public void load(Transaction trans, WorkOrderLine po) throws ServerArchipelException {//NOPMD

		final Connection conn;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement(LOAD);

			final WorkOrderLine workorderline = po;

			stmt.setLong(1, workorderline.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 of the LOAD row is the line's own ID, already known from the caller, so
			// reading starts at column 2. Every getter below consumes the next column in order, so
			// the select list and this sequence must change together.
			int index = 2;

			final long workOrderID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setWorkOrder(null);
			} else {
				workorderline.setWorkOrder(new WorkOrder(workOrderID));
			}

			workorderline.setProduct(new Product(rs.getLong(index++)));
			pdProduct.loadInfo(trans, workorderline.getProduct());

			workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			final SizeDefinitionLink sizeDefinitionLink = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());

			pdSizeDefinitionLink.loadInfo(trans, sizeDefinitionLink);

			workorderline.getSizeDefinition().setCode(sizeDefinitionLink.getCode());
			workorderline.getSizeDefinition().setAllDescriptions(sizeDefinitionLink.getAllDescriptions());

			workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			pdFinishingMethod.loadInfo(trans, workorderline.getFinishingMethod());

			workorderline.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			pdQualityGrade.loadInfo(trans, workorderline.getRequestedGrade());

			final long reasonCodeID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setReasonCode(null);
			} else {
				workorderline.setReasonCode(new ReasonCode(reasonCodeID));
			}
			// loadInfo is called even when the reason code was set to null just above, so it
			// receives a null object for lines without a reason code.
			pdReasonCode.loadInfo(trans, workorderline.getReasonCode());

			// All reads from here through column 31 depend on the exact column order of LOAD;
			// inserting a column anywhere shifts every later value into the wrong field without
			// any error.
			workorderline.setQuantityOrdered(rs.getInt(index++));
			workorderline.setCompletionDate(rs.getDate(index++));
			workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));
			workorderline.setInstructions(rs.getString(index++));
			workorderline.setQuantityFilled(rs.getInt(index++));
			workorderline.setQuantityPendingOrder(rs.getInt(index++));
			workorderline.setQuantityCancelled(rs.getInt(index++));
			workorderline.setSystemUserID(rs.getLong(index++));
			workorderline.setTimestamp(rs.getTimestamp(index++));

			final long purchaseOrderLineID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setPurchaseOrderLine(null);
			} else {
				workorderline.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
			}

			final long emblemTemplateID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setEmblemTemplate(null);
			} else {
				workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
			}

			workorderline.setQuantityPicked(rs.getInt(index++));
			workorderline.setQuantitySubstitute(rs.getInt(index++));
			workorderline.setSalesPrice(rs.getDouble(index++));
			workorderline.setQuantityToBeCredited(rs.getInt(index++));
			workorderline.setQuantityReturned(rs.getInt(index++));
			workorderline.setSLADeliveryDate(rs.getDate(index++));
			workorderline.setExpectedDate(rs.getDate(index++));

			// These three calls run extra queries on the same transaction while this result set is
			// still open, and the remaining columns of the current row are read only after they
			// return.
			workorderline.setAllWorkOrderLineModification(loadAllModifications(trans, workorderline.getID()));
			workorderline.setAllEmblems(pdWorkOrderLineEmblem.loadAll(trans, workorderline.getID()));
			workorderline.setFromPLPC(isWorkOrderLineFromPLPC(trans, workorderline.getID()));

			// The wearer garment budget value is read as an int, so any fractional part stored in
			// that column is dropped.
			workorderline.setWearerGarmentBudgetValue(rs.getInt(index++));
			workorderline.setDiscount(rs.getDouble(index++));

			workorderline.setSalesItem("Y".equals(rs.getString(index++)));
			workorderline.setStartService("Y".equals(rs.getString(index++)));
			workorderline.setToBeMounted("Y".equals(rs.getString(index++)));
			workorderline.setQtyFirstDelivery(rs.getInt(index++));
			workorderline.setQtyMounted(rs.getInt(index++));

			// A null rental adjustment, sales employee, old wearer inventory or phase-in inventory
			// simply leaves the field untouched instead of setting it to null, so a reused object
			// keeps its previous value.
			long rentID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
			}

			long emplID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setSalesEmployee1(new Employee(emplID));
				pdEmployee.loadInfo(trans, workorderline.getSalesEmployee1());
			}

			emplID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setSalesEmployee2(new Employee(emplID));
				pdEmployee.loadInfo(trans, workorderline.getSalesEmployee2());
			}

			workorderline.setReplaceOption(rs.getInt(index++));

			long oldWearerInventoryID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
			}

			workorderline.setAvailability(rs.getInt(index++));
			workorderline.setSalesPriceOrigin(rs.getInt(index++));
			workorderline.setManualPriceChange(rs.getInt(index++));
			workorderline.setQuantityPhaseIn(rs.getInt(index++));

			long idPhaseInWearerInventory = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));
			}

			workorderline.setExecutedBy(rs.getInt(index++));
			
			// The supplier ID is read as an int although other IDs are read as longs; the supplier
			// details are loaded before the supplier is attached.
			int supplierID = rs.getInt(index++);
			if(!rs.wasNull()){
				final Supplier supplier = new Supplier(supplierID);
				pdSupplier.loadInfo(trans, supplier);
				workorderline.setDefaultSupplier(supplier);
			}
			workorderline.setInitialIssued(rs.getInt(index++));
			workorderline.setPrewash(rs.getInt(index++));
			workorderline.setInternalShippingDate(rs.getDate(index++));
			workorderline.setReplenishmentSequenceNumber(rs.getInt(index++));
			
			/* Do not move this line: the order of the index is important */
			workorderline.setPolSequenceNumber(rs.getInt(index++));
			
			// A null start rent date leaves the field as it was rather than clearing it.
			final Date startRentDate = rs.getDate(index++);
			if(!rs.wasNull()){
				workorderline.setStartRentDate(startRentDate);
			}
			
			// The reserved quantity is not a column of this row; it is summed through the
			// reservation data access for this line ID.
			workorderline.setQtyReserved(pdWorkOrderLineReservation.getQuantityReservedPerWOL(trans, workorderline.getID()));
				
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Shared body of create and store. The caller's statement must bind parameters in exactly this
	 * order: the new ID first only when creating, then the parent ID and all fields, and the
	 * line's own ID last only when storing, for the WHERE clause.
	 */
	@Override
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
			throws SQLException {

		final WorkOrderLine workorderline;
		long id = 0;
		int index = 1;

		workorderline = (WorkOrderLine) po;

		if (createOperation) {
			try {
				// The new ID is taken from the table's ID source before the insert and written
				// back into the object, so the caller sees it even if the insert later fails.
				id = getTableNextID(stmt.getConnection(), "WORKORDERLINE");

			} catch (Exception ex) {
				// The original cause is dropped here; only a localized message is carried in the
				// new SQLException.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, parentID);
		// Product, size definition, finishing method and requested grade are required; a null one
		// raises a NullPointerException here.
		stmt.setLong(index++, workorderline.getProduct().getID());
		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
		stmt.setLong(index++, workorderline.getRequestedGrade().getID());

		if (workorderline.getReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getReasonCode().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityOrdered());
		stmt.setDate(index++, workorderline.getCompletionDate());

		stmt.setString(index++, workorderline.isCodeUniquely() ? "Y" : "N");
		stmt.setString(index++, workorderline.getInstructions());

		stmt.setInt(index++, workorderline.getQuantityFilled());
		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
		stmt.setInt(index++, workorderline.getQuantityCancelled());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time, never the value held on the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));


		if (workorderline.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
		}

		if (workorderline.getEmblemTemplate() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityPicked());
		// The parameter order here differs from the load column order: the expected date is bound
		// right after the quantity picked. The statement's parameter list, not LOAD, defines this
		// order.
		stmt.setDate(index++, workorderline.getExpectedDate());

		stmt.setInt(index++, workorderline.getQuantitySubstitute());

		stmt.setDouble(index++, workorderline.getSalesPrice());
		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
		stmt.setInt(index++, workorderline.getQuantityReturned());
		stmt.setDate(index++, workorderline.getSLADeliveryDate());

		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
		stmt.setDouble(index++, workorderline.getDiscount());

		stmt.setString(index++, workorderline.isSalesItem() ? "Y" : "N");
		stmt.setString(index++, workorderline.isStartService() ? "Y" : "N");
		stmt.setString(index++, workorderline.isToBeMounted() ? "Y" : "N");
		stmt.setInt(index++, workorderline.getQtyFirstDelivery());
		stmt.setInt(index++, workorderline.getQtyMounted());

		if (workorderline.getRentalQuantityAdjustment() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getRentalQuantityAdjustment().getID());
		}

		if (workorderline.getSalesEmployee1() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee1().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (workorderline.getSalesEmployee2() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee2().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setLong(index++, workorderline.getReplaceOption());

		if (workorderline.getOldWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getOldWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getAvailability());
		stmt.setInt(index++, workorderline.getSalesPriceOrigin());
		stmt.setInt(index++, workorderline.getManualPriceChange());
		stmt.setInt(index++, workorderline.getQuantityPhaseIn());

		if (workorderline.getPhaseInWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getExecutedBy());
		
		if (workorderline.getDefaultSupplier() != null){
            stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
            stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
		stmt.setDate(index++, workorderline.getInternalShippingDate());
		// Zero or negative replenishment and POL sequence numbers are stored as NULL, so a line
		// with no sequence is saved as 0 but loaded back as 0 from NULL via getInt.
		if(workorderline.getReplenishmentSequenceNumber() > 0) {
			stmt.setInt(index++, workorderline.getReplenishmentSequenceNumber());
		} else {
            stmt.setNull(index++, Types.NUMERIC);
		}
		
		/* Do not move this line: the order of the index is important */
		if(workorderline.getPolSequenceNumber() > 0) {
			stmt.setInt(index++, workorderline.getPolSequenceNumber());		
		}else {
            stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setDate(index++, workorderline.getStartRentDate());

		// When storing, the last parameter is the ID of the row to update.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row is reported as missing data; an insert is not checked this
		// way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Returns 0 when storing; only a create returns the new ID.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	public long getParentID(PersistentObject po) {

		final WorkOrderLine workorderline = (WorkOrderLine) po;

		// Lines without a work order cause a NullPointerException here.
		return workorderline.getWorkOrder().getID();
	}

	public String getErrorMessage(PersistentObject po) {

		final WorkOrderLine workorderline = (WorkOrderLine) po;

		return workorderline.toString();
	}

	// affects: Returns all WorkOrderLineModification objects for the specified WOL
	@Override
	public ArrayList loadAllModifications(Transaction trans, long workOrderLineID) throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			// This is an inner join, so a line modification whose modification row no longer
			// exists is left out of the list. No ORDER BY is used, so the list order is whatever
			// the database returns.
			stmtLoadAll = con
					.prepareStatement("select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE"
							+ " from WORKORDERLINEMODIFICATION W, MODIFICATION M"
							+ " where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);

			rs = stmtLoadAll.executeQuery();

			final ArrayList all = new ArrayList();

			while (rs.next()) {

				// Column 2 is the modification ID; column 1 is only the line ID that was passed
				// in.
				final WorkOrderLineModification pmg = new WorkOrderLineModification(rs.getLong(2));
				pdModification.loadInfo(trans, pmg);

				// The sequence number is read as a short, matching the short used when creating
				// and updating.
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));

				all.add(pmg);
			}

			return all;
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			// On any failure the error is passed to the handler and null is returned if the
			// handler does not throw, so callers must allow for a null list.
			return null;
		} finally {
			try {
				DbUtils.close(rs);

				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handleWithLogOnly(sqle, "");
			}
		}
	}

	// affects: Creates a new WorkOrderLineModification object into the database
	@Override
	public void createWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber, long modificationId)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			final String sqlStatement = ADD_MODIFICATION;

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, workOrderLineId);
			stmt.setLong(idx++, modificationId);
			stmt.setShort(idx++, sequenceNumber);
			stmt.setLong(idx++, trans.getSysUserID());
			// The timestamp is the current server time and the user is taken from the transaction,
			// not from any argument.
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.execute();

		} catch (Exception sqle) {
			// Failures, including a duplicate line and sequence pair, are passed to the handler,
			// and nothing signals success to the caller.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// affects: Updates the WorkOrderLineModification object into the database
	@Override
	public void updateWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber, long modificationId)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// A row is identified by line ID plus sequence number; only the modification, user and
			// timestamp change.
			final String sqlStatement = "UPDATE workorderlinemodification wolm \n"
										+"SET wolm.modification_id = ?, "
											 +"wolm.systemuser_id = ?, " 
											 +"wolm.timestamp = ?\n"
										+"WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, modificationId);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			// The number of updated rows is ignored, so updating a pair that does not exist does
			// nothing without reporting it.
			stmt.executeUpdate();

		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// affects: Retrieves a WorkOrderLineModification object from the database using the work order line id and the sequence number
	@Override
	public WorkOrderLineModification getUniqueWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;

		try {
			final String sqlStatement = "SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n"
										+"FROM Workorderlinemodification wolm \n"
										+"WHERE wolm.workorderline_id = ? \n"
										+"      AND wolm.sequencenumber = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			rs = stmt.executeQuery();

			// Only the first matching row is used; when none matches, null is returned.
			if (rs.next()) {
				idx = 1;

				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// The object is flagged 'X' so it is treated as already stored in the database.
				workOrderLineModification.setDbFlag('X');
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrderLineModification;
	}

	@Override
	public void storeAllModifications(Transaction trans,
		long workOrderLineID, ArrayList allModifications)
		throws ServerArchipelException
	{
		// One timestamp and user are shared by every inserted row, so a single call stamps all
		// modifications identically.
		Timestamp sysDate = new Timestamp( System.currentTimeMillis());
		Connection con = trans.getConnection();
		long sysUserID = trans.getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		try
		{
			stmtCreate = con.prepareStatement( 
				ADD_MODIFICATION);
			// Delete-then-insert replaces the whole modification set. An empty or null list
			// therefore clears every modification of the line.
			stmtRemove = con.prepareStatement("delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");
			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();
			if (allModifications == null || allModifications.size() < 1)
				return;

			WorkOrderLineModification pmg;
			for (Iterator it = allModifications.iterator(); it.hasNext(); )
			{
				pmg = (WorkOrderLineModification) it.next();
				// Null entries are skipped rather than failing the batch.
				if (pmg == null)
					continue;
				stmtCreate.setLong(	1, workOrderLineID);
				stmtCreate.setLong(	2, pmg.getID());
				stmtCreate.setShort(3, pmg.getSequenceNumber());
				stmtCreate.setLong(	4, sysUserID);
				stmtCreate.setTimestamp(5, sysDate);
				stmtCreate.execute();
			}
		}
		catch( Exception sqle)
		{
			ExceptionHandlerServer.handle( sqle);
		}
		finally
		{
			DbUtils.close( stmtCreate);
			DbUtils.close( stmtRemove);
		}
	}

	
	
	@Override
	public void updateQuantity( Transaction trans, long workOrderLineID, int quantity)
		throws ServerArchipelException
	{		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// QUANTITYFILLED is changed relative to its stored value, so quantity is a delta. A
			// negative value lowers it, and repeating the call adds it again.
			String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?,  " + 
				" WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ?  WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";	
			stmt = con.prepareStatement( sqlStatement);
			stmt.setInt( 1, quantity);
			stmt.setTimestamp( 2, new Timestamp( System.currentTimeMillis()));
			// The user comes from the session rather than from the transaction, unlike
			// storeAllModifications.
			stmt.setLong( 3, getSession().getSysUserProfile().getID());
			stmt.setLong( 4, workOrderLineID);
			stmt.execute();
		}
		catch( Exception e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close( stmt);
			}
			catch( Exception e)
			{
				ExceptionHandlerServer.handle( e);
			}
		}
		return;
	}

	
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID)
		throws ServerArchipelException
	{
		// -1 means no purchase order line or purchase order filter. linked=false and option 0 pick
		// the default statement shape.
		return loadAllForIssue(trans, parentID, purchaseOrderLineID, -1,false, 0);
	}

	
	@Override
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID, long purchaseOrderID)
		throws ServerArchipelException
	{
		return loadAllForIssue(trans, parentID, purchaseOrderLineID, purchaseOrderID,false, 0);
	}

	
	@Override
	public ArrayList loadAllForIssue( Transaction trans, long parentID , long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption )
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = getSelectAllForIssue(purchaseOrderLineID != -1,purchaseOrderID != -1, linked, poReceiveOption );
			stmtLoadAll = con.prepareStatement( sqlStatement);
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(2, getSession().getCurrentLanguage().getID() );
			stmtLoadAll.setLong(3, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(4, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(5, getSession().getCurrentLanguage().getID());
			
			// Parameters 1 to 5 are the current language ID for the five description lookups. The
			// rest are bound in the order their placeholders appear in the statement built by
			// getSelectAllForIssue, so both must change together.
			int idx = 6;
			// The purchase order line ID is bound before the parent ID only when the receive
			// option is not 1, the lines are not linked and a line ID was given. In every other
			// case the parent ID goes into parameter 6.
			if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1)
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			stmtLoadAll.setLong(idx++, parentID);
			if (purchaseOrderLineID != -1)
				stmtLoadAll.setLong(idx++, purchaseOrderLineID);
			else if (purchaseOrderID != -1)
				stmtLoadAll.setLong(7, purchaseOrderID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			WorkOrderLine workorderline;
			Date startRentDate;
			while( rs.next())
			{
				// Columns are read strictly by position through i. Every optional column must
				// still advance i when it is null, or every later value shifts by one.
				int i = 1;
				long id = rs.getLong(i++);
				workorderline = new WorkOrderLine( id);
				long id2 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setWorkOrder(null);
				else
					workorderline.setWorkOrder(new WorkOrder(id2));
				workorderline.setProduct(new Product( rs.getLong( i++)));
				workorderline.setSizeDefinition(new SizeDefinition( rs.getLong( i++)));
				long id5 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setFinishingMethod(null);
				else
					workorderline.setFinishingMethod(new FinishingMethod( id5));
				workorderline.setRequestedGrade(new QualityGrade( rs.getLong( i++)));
				long id7 = rs.getLong( i++);
				if( rs.wasNull())
					workorderline.setReasonCode(null);
				else
					workorderline.setReasonCode(new ReasonCode( id7));
				workorderline.setQuantityOrdered( rs.getInt( i++));
				workorderline.setCompletionDate( rs.getDate( i++));
				startRentDate = rs.getDate( i++);
				if( !rs.wasNull())
					workorderline.setStartRentDate( startRentDate);
				workorderline.setCodeUniquely( "Y".equals( rs.getString( i++)));
				workorderline.setInstructions( rs.getString( i++));
				workorderline.setQuantityFilled( rs.getInt( i++));
				workorderline.setQuantityPendingOrder( rs.getInt( i++));
				workorderline.setQuantityCancelled( rs.getInt( i++));
				workorderline.setSystemUserID( rs.getLong( i++));
				workorderline.setTimestamp( rs.getTimestamp( i++));
				workorderline.getProduct().setCode( rs.getString( i++));
				workorderline.getProduct().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getSizeDefinition().setCode( rs.getString( i++));
				workorderline.getSizeDefinition().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				// Finishing method, reason code and requested grade are dereferenced without a
				// check. A row whose finishing method or reason code column is null sets that
				// object to null above and throws here.
				workorderline.getFinishingMethod().setCode( rs.getString( i++));
				workorderline.getFinishingMethod().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getRequestedGrade().setCode( rs.getString( i++));
				workorderline.getRequestedGrade().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );		
				workorderline.getRequestedGrade().setPriority(  rs.getInt( i++) );
				workorderline.getReasonCode().setCode( rs.getString( i++));
				workorderline.getReasonCode().addDescription( 
						new DescriptionObject( ' ', getSession().getCurrentLanguage(), rs.getString( i++)) );	
				workorderline.getReasonCode().setInventoryTrigger( rs.getInt( i++) );
				long emblemTemplateID = rs.getLong( i++);
				if( !rs.wasNull()) {
					workorderline.setEmblemTemplate( new EmblemTemplate( emblemTemplateID) );
					// The print-name flag is read only when an emblem template exists. Otherwise
					// the else branch skips its column to keep positions aligned.
					workorderline.getEmblemTemplate().setPrintNameLabel( rs.getString( i++).equals( "Y"));
				} else {
					i++;
				}
				workorderline.setQuantityPicked( rs.getInt( i++));
				// Each row runs two further loads for modifications and emblems on the same
				// transaction. A result of n rows costs at least 2n extra queries, more when a
				// purchase order line is loaded too.
				workorderline.setAllWorkOrderLineModification( this.loadAllModifications( trans, workorderline.getID() ));
				workorderline.setAllEmblems( this.pdWorkOrderLineEmblem.loadAll( trans, workorderline.getID() ) );
				long polID = rs.getLong( i++);
				long wolpolID = rs.getLong( i++);
				// The direct purchase order line column wins over the one reached through the work
				// order line link. Either is used only when greater than 0, and with neither the
				// line has no purchase order line.
				if( polID > 0) {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine( polID) );
					pdPurchaseOrderLine.load( trans, workorderline.getPurchaseOrderLine());
				} else if( wolpolID > 0) {
					workorderline.setPurchaseOrderLine( new PurchaseOrderLine( wolpolID) );
					pdPurchaseOrderLine.load( trans, workorderline.getPurchaseOrderLine());
				} else {
					workorderline.setPurchaseOrderLine( null);
				}
				String uniqueItem = rs.getString( i++);
				if( uniqueItem != null &&  workorderline.getPurchaseOrderLine() != null) {
					workorderline.getPurchaseOrderLine().setUniqueitem( uniqueItem.equals("Y"));
				}
				// The unfinished size code column follows its ID only when the ID is not null, and
				// is skipped otherwise.
				workorderline.getSizeDefinition().setLength( rs.getString( i++));
				long unfinishedSizeDefID = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID) );
					workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(i++));
				} else {
					i++;
				}
				workorderline.getProduct().setRecordPassiveStock(rs.getString( i++).equals( "Y"));
				workorderline.setQuantitySubstitute( rs.getInt( i++));
				workorderline.setWearerGarmentBudgetValue( rs.getInt( i++));
				workorderline.setSalesPrice( rs.getDouble( i++));
				workorderline.setDiscount( rs.getDouble( i++));
				workorderline.getProduct().setAlternativeSizeReservation(rs.getString( i++).equals("Y"));
				// The received column is always consumed so the column count stays fixed. A value
				// of 0 or less marks the purchase order line as received.
				if (workorderline.getPurchaseOrderLine() != null)
					workorderline.getPurchaseOrderLine().setReceived(rs.getInt(i++) <= 0);
				else
					i++;
				al.add( workorderline);
			}
		}
		catch( SQLException e)
		{
			ExceptionHandlerServer.handle( e);
		}
		finally
		{
			try
			{
				DbUtils.close( rs);
				if (stmtLoadAll != null) stmtLoadAll.close();
			}
			catch( Exception e1)
			{
				ExceptionHandlerServer.handle( e1);
			}
		}
		return al;
	}

	
	public ArrayList loadStockrooms( Transaction trans, long workOrderLineID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// distinct removes duplicate stockroom names when several reservations map to the same
			// stockroom.
			String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d where a.workorderline_id = ? " +
									"and a.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.stockroom_id = d.stockroom_id ";
			stmt = con.prepareStatement( sqlStatement);
			stmt.setLong( 1, workOrderLineID);
			rs = stmt.executeQuery();
			while( rs.next())
			{
				// The list is created lazily, so with no matching rows, or on a handled error, the
				// result is null rather than an empty list.
				if( al == null)
					al = new ArrayList();
				al.add( rs.getString( 1));
			}
		}
		catch( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt);
		}
		return al;
	}

    /**
     * This method returns an arraylist of records (col 0: code of stockroom, col 1: code
     * of quality grade, col 2: # unique in stock, col 3: # non-unique in stock, col 4: # reserved
     * with stock type other than 1, col 5: # reserved with stock type 1, ...)
     */
    @Override
    public ArrayList getReservationsPerWorkOrderLine(Transaction trans, long workOrderLineID, boolean billToCustomerRelated,
            long customerID, boolean storeNonUniquePerLocation, long productID, long sizeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtPLPC = null;
        ResultSet rs = null;
        ResultSet rsPLPC = null;
        ArrayList al = new ArrayList();
        boolean plpcCustomerRelated = false;
        boolean hasPSPOOS = false;

        // A failed module check is handled and leaves the POOS filter off.
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        try {
            long starSizeID = pdSizeDefinition.getSizeStarID(trans);

            long standardSizeID = -1L;
            boolean allowAlternativeSizes = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
            if (allowAlternativeSizes) {
                ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(trans, productID, sizeID);
                if (standardSize != null)
                    standardSizeID = standardSize.getID();
            }
            AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");

            // Extra select is needed to see if a record was found in
            // ProductListPerCustomer (1) and that one is to be preferred or not

            stmtPLPC = con.prepareStatement("select plpc.customerrelated, 1 as prio_size "
                    + "	from productlistpercustomer plpc, workorderline wol " + " where plpc.customer_id = ? and "
                    + "				plpc.product_id = wol.product_link_id and "
                    + "				plpc.sizedefinition_id = wol.sizedefinition_link_id and "
                    + "				plpc.finishingmethod_id = wol.finishingmethod_id and "
                    + "				wol.workorderline_id = ? and "
                    + "				? between plpc.dateactive and plpc.dateinactive UNION select plpc.customerrelated, 2 as prio_size  "
                    + "from productlistpercustomer plpc, workorderline wol  " + "where plpc.customer_id = ? and "
                    + "      plpc.product_id = wol.product_link_id and " + "      plpc.sizedefinition_id = ? and "
                    + "      plpc.finishingmethod_id = wol.finishingmethod_id and " + "      wol.workorderline_id = ? and "
                    + "      ? between plpc.dateactive and plpc.dateinactive ORDER BY prio_size");

            int indexPLPC = 1;

            stmtPLPC.setLong(indexPLPC++, customerID);
            stmtPLPC.setLong(indexPLPC++, workOrderLineID);
            // The same current date is bound for both halves of the UNION, so the list entry must
            // be active today.
            stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));

            stmtPLPC.setLong(indexPLPC++, customerID);
            // The second half of the UNION looks up the star size instead of the line's size.
            stmtPLPC.setLong(indexPLPC++, starSizeID);
            stmtPLPC.setLong(indexPLPC++, workOrderLineID);
            stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));

            rsPLPC = stmtPLPC.executeQuery();
            // Only the first row counts; ORDER BY prio_size makes a match on the line's own size
            // win over a match on the star size.
            if (rsPLPC.next()) {
                plpcCustomerRelated = rsPLPC.getString(1).equals("Y");
            }

            String s = "select g.code,"// 1
                    + "q2.code,"// 2
                    // 3
                    + "(select sum(sq.qtyunique)+sum(sq.qtyuniquewithmodifications)  from stockquantity sq,stockroomlocation sl ";

            // Optionally add Location type; in this case we only want to pick from Picking Lanes.
            if (storeNonUniquePerLocation) {
                s += ", locationtype lt ";
            }

            s += " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
                    + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id ";

            if (storeNonUniquePerLocation) {
                s += " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y' ";
            }

            s += "),"
                    // 4
                    + " b.qtynonunique, "
                    // 5
                    + "(select sum(quantity) from workorderlinereservation d "
                    + "where d.workorderline_id = a.workorderline_id "
                    + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype <> 1), "
                    // 6
                    + "(select sum(quantity) from workorderlinereservation d "
                    + "where d.workorderline_id = a.workorderline_id "
                    + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype = 1), " 
                    // 7
                    + "size1.code, "
                    // 8
                    + "size1.unfinishedlength, "
                    // 9
                    + "c.customerowned ";

            // 10
            s += ", c.customer_id ";

            // 11
            s += ", DECODE ( C.SIZEDEFINITION_ID, "
                    + " (SELECT ASD.ALTERNATIVESIZEDEFINITION_ID "
                    + " FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD "
                    + " WHERE ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND "
                    + " ASD.ALTERNATIVESIZEDEFINITION_ID = C.SIZEDEFINITION_ID AND "
                    + " ASD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID )," + " 'Y', " + " 'N' ) AS ALTERNATIVE_SIZE ";
            // 12
            s += (allowAlternativeSizes ? ", (select ps.standardlength from productsize ps where ps.product_id=c.product_id and ps.sizedefinition_id=c.sizedefinition_id ) "
                    : ", 'N' ");

            // Optionally add non-unique quantities in case location type is pick location
            if (storeNonUniquePerLocation) {
                s += ", (select sum(sq.qtynonunique) "
                        + " from stockquantity sq,stockroomlocation sl, locationtype lt "
                        + " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
                        + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id "

                        + " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y')";
            }
            // Add product code and stock type
            s += " ,p.code, wolr.stocktype ";

            s += "from workorderline a, workorderlinereservation wolr, stockreservationpergrade b, stockdefinitionperitem c, "
                    + "stockroom g, product p , workorder w left outer join customer on w.customer_link_id = customer.customer_id , qualitygrade q1, qualitygrade q2, stockroomsservicingbu f, "
                    + "sizedefinition size1 " + "where a.workorderline_id = ? " 
                    + "and w.workorder_id = a.workorder_id " 
                    + "and a.workorderline_id = wolr.workorderline_id " 
                    + "and wolr.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id " 
                    + "and c.product_id = p.product_id "
                    + "and ((c.sizedefinition_id = a.sizedefinition_link_id) " 
                    + "or c.sizedefinition_id = (select ss.unfinishedsizedefinition_id from sizedefinition ss where ss.sizedefinition_id = a.sizedefinition_link_id) "
                    + (allowAlternativeSizes ? " OR " + "  c.sizedefinition_id = ( SELECT Asd.ALTERNATIVESIZEDEFINITION_id" + "\nFROM ALTERNATIVESIZEDEFINITION asd, SIZEDEFINITION sd"
                            + "\nWHERE" + "\nAsd.SIZEDEFINITION_ID = sd.SIZEDEFINITION_ID and"
                            + "\nAsd.ALTERNATIVESIZEDEFINITION_id = c.sizedefinition_id AND" + "\nasd.sizedefinition_id = a.sizedefinition_link_id"
                            + "\n)" + " OR C.SIZEDEFINITION_ID = ?"
                    : " ")
                    + ") "
                    + "and "

                    + "a.requestedgrade_id = q1.qualitygrade_id and " 
                    + "b.qualitygrade_id = q2.qualitygrade_id and "
                    + "((b.qualitygrade_id = a.requestedgrade_id) or (q1.priority > q2.priority)) and " 
                    + "f.businessunit_id = w.businessunit_id and " 
                    + "f.stockroom_id = g.stockroom_id and "
                    + "c.stockroom_id = g.stockroom_id and " 
                    + "c.sizedefinition_id = size1.sizedefinition_id ";

            // Without a customer-related list entry, only stock with no customer and not
            // customer-owned is eligible.
            if (plpcCustomerRelated == false) {
                s += " and nvl(c.customer_id, 0) = 0 and c.customerowned = 'N' ";
            } else {
                int customerrelated = 0;
                // If the lookup fails, the error is handled and customerrelated stays 0, so the
                // customer itself is used.
                try {
                    customerrelated = pdCustomer.getCustomerRelatedValue(trans, customerID);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // The value chooses which customer column of the work order's customer must own
                // the stock; 0 and 1 both use the customer itself.
                switch (customerrelated) {
                case 0:
                case 1:
                    s += " and ((c.customer_id =  customer.customer_id) ";
                    break;
                case 2:
                    s += " and ((c.customer_id =  customer.debtor_id) ";
                    break;
                case 3:
                    s += " and ((c.customer_id =  customer.masteraccount_id) ";
                    break;
                case 4:
                    s += " and ((c.customer_id =  customer.commoncustomer_id) ";
                    break;
                case 5:
                    s += " and ((c.customer_id =  customer.othercustomer_id) ";
                    break;
                // An unknown value adds no opening clause, yet the "or" clause below is still
                // appended when the value is non-negative, which leaves the parentheses
                // unbalanced.
                default:
                    break;
                }

                // A negative value adds neither clause, so no customer filter is applied.
                if (customerrelated >= 0)
                    s += " or( nvl(c.customer_id, 0) = 0 and c.customerowned = 'N')) ";
            }

            // PS POOS MODULE
            if (hasPSPOOS)
                s += " AND (NOT exists\n" + "        (SELECT osp.status\n" + "           FROM outofserviceproduct osp\n"
                        + "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n"
                        + "                b.stockreservationpergrade_id\n" + "            AND osp.sequencenumber =\n"
                        + "                (SELECT max(osp.sequencenumber)\n" + "                   FROM outofserviceproduct osp\n"
                        + "                  WHERE osp.stockreservationpergrade_id =\n"
                        + "                        b.stockreservationpergrade_id)) OR not exists\n"
                        + "        (SELECT sa.oosrestriction_id\n" + "           FROM stockroomoosactions sa\n"
                        + "          WHERE sa.stockroom_id = c.stockroom_id\n" + "            AND sa.oosaction_id =  ?\n"
                        + "            AND sa.oosrestriction_id = ?)) ";
            // PS POOS MODULE

            s += " group by g.code,\n" + "         q2.code,\n" + "         b.stockreservationpergrade_id,\n"
                    + "         wolr.stocktype,\n" + "         b.qtynonunique,\n" + "         size1.code,\n"
                    + "         size1.unfinishedlength,\n" + "         c.customerowned,\n" + "         c.customer_id,\n"
                    + "         C.SIZEDEFINITION_ID,\n" + "         p.code,\n" + "         f.priority,\n"
                    + "         g.stockroom_id,\n" + "         a.workorderline_id,\n" + "         A.SIZEDEFINITION_LINK_ID,\n"
                    + "         c.product_id";

            // Rows come back in the servicing stockroom's priority order, which callers see as the
            // list order.
            s += " order by "

                    // Priority first
                    + "f.priority ";

            stmt = con.prepareStatement(s);

            int index = 1;

            // Bind order must follow the placeholders in the built text: the work order line
            // first, then the standard size (only present when alternative sizes are allowed),
            // then the three POOS values.
            stmt.setLong(index++, workOrderLineID);

            // Without alternative sizes the "OR C.SIZEDEFINITION_ID = ?" placeholder is not in the
            // text, so binding here would shift every later index. When no standard size is found,
            // -1 is bound.
            if (allowAlternativeSizes)
                stmt.setLong(index++, standardSizeID);

            // PS POOS MODULE
            if (hasPSPOOS) {
                // Binds the out-of-service status compared against the latest outofserviceproduct
                // row for the grade, then the stockroom action and restriction ids, in that
                // placeholder order.
                stmt.setLong(index++, 1);
                stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(index++, 2);
            }
            // PS POOS MODULE

            rs = stmt.executeQuery();

            while (rs.next()) {
                ArrayList record = new ArrayList();
                // Result columns are read by position, so this order must match the select list
                // built above. Columns 12 and 13 are read only when storeNonUniquePerLocation adds
                // the picking-lane non-unique sum.
                int idx = 1;

                record.add(rs.getString(idx++));
                record.add(rs.getString(idx++));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(Long.valueOf(rs.getLong(idx++)));
                record.add(rs.getString(idx++));
                // Column 8 (size1.unfinishedlength) is compared to "Y"; a null value here would
                // throw and end the loop through the catch below, returning the rows collected so
                // far.
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                // Column 10 (c.customer_id) is read only to test for SQL NULL; the record stores
                // whether a customer is set, not the id. For example, a null customer_id gives
                // false.
                rs.getInt(idx++);
                record.add(Boolean.valueOf(!rs.wasNull()));
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));
                // Column 12 is the standard length when alternative sizes are allowed, or the
                // literal 'N' (always false) when they are not.
                record.add(Boolean.valueOf(rs.getString(idx++).equals("Y")));

                if (storeNonUniquePerLocation)
                    record.add(Long.valueOf(rs.getLong(idx++)));

                record.add(rs.getString(idx++));

                record.add(Integer.valueOf(rs.getInt(idx++)));

                al.add(record);
            }
        } catch (Exception e) {
            // Any failure is passed to the handler; the list returned may be empty or partly
            // filled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rsPLPC, stmtPLPC);
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    // Returns true when at least one reservation of the line uses a quality grade with the given
    // priority; a count query always returns a row, so the no-data branch is defensive.
    @Override
    public boolean isPriorityFound(Transaction trans, long workOrderLineID, int priorityID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(*) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
                    + "where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "
                    + "and QG.PRIORITY = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setInt(2, priorityID);
            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getInt(1) != 0;
            else
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (Exception e) {
            // After the handler returns, the method answers false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    // Subtracts difference from the quantity ordered on every line matching the status, wearer,
    // product, size and finishing method, stamping the user and time. A negative difference
    // increases the quantity.
    @Override
    public void updateWorkOrders(Transaction trans, long statusID, long wearerEmploymentID, long productID,
            long sizeDefinitionID, long finishingMethodID, int difference) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update WORKORDERLINE " + "set WORKORDERLINE.QUANTITYORDERED = "
                    + "WORKORDERLINE.QUANTITYORDERED - ?, " + "WORKORDERLINE.SYSTEMUSER_ID = ?, "
                    + "WORKORDERLINE.TIMESTAMP = ? " + "where exists (select WO.WORKORDERLINE_ID from WORKORDERLINE WO, WORKORDER W "
                    + "where WO.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " + "and WO.WORKORDER_ID = W.WORKORDER_ID "
                    + "and W.STATUS_ID = ? " + "and W.WEAREREMPLOYMENT_LINK_ID = ? " + "and WO.PRODUCT_LINK_ID = ? "
                    + "and WO.SIZEDEFINITION_LINK_ID = ? " + "and WO.FINISHINGMETHOD_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);
            // Binding order follows the placeholders: difference, user, timestamp, then the five
            // match values.
            stmt.setInt(1, difference);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, statusID);
            stmt.setLong(5, wearerEmploymentID);
            stmt.setLong(6, productID);
            stmt.setLong(7, sizeDefinitionID);
            stmt.setLong(8, finishingMethodID);

            stmt.execute();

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

    // Unlinks every work order line from purchase requests of the given stockroom and stamps the
    // session user and time.
    @Override
    public void clearPurchaseRequestInfo(Transaction trans, long stockRoomID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();
        try {
            String sqlStatement = "update workorderline wol\n" + "      set    wol.purchaserequest_id = null, "
                    + "wol.systemuser_id = ?, " + "wol.timestamp = ?\n" + "      where  exists (select po.purchaserequest_id\n"
                    + "              from   purchaserequest po\n" + "              where  po.stockroom_id = ?\n"
                    + "              and    wol.purchaserequest_id = po.purchaserequest_id)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, stockRoomID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
	 * clear the purchase order line link of the work order lines of a purchase order header
	 * 
	 * @param trans
	 * @param purchaseOrderHeaderID
	 * @throws ServerArchipelException
	 */
	@Override
	public void clearPurchaseOrderLineInfo(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException {
		// Lines linked to any line of the header are unlinked; a header with no lines changes
		// nothing.
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {
			String sqlStatement = "UPDATE WORKORDERLINE set PURCHASEORDERLINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "WHERE PURCHASEORDERLINE_ID IN (SELECT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE WHERE PURCHASEORDERHEADER_ID = ? ) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, purchaseOrderHeaderID);

			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * get select workorder / orderline, with 'has been linked to stock purchase order.
     * 
     * @param onlyDirectIssue
     * @param getWorkOrderEmblem
     * @param sc
     * @return the select statement
     */
    private String getPurchaseWorkOrderLinesLinkedSelectUnion1(boolean onlyDirectIssue,
            boolean getWorkOrderEmblem,
            SelectionCriteria sc) {

        // Selected by distinct because the emblem joins below can repeat a work order line.
        String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                + "a.requestdate, a.referencenumber , a.neededdate, "
                + PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
                + " , a.origin, b.requestedgrade_id,"
                + "(select q.code from qualitygrade q "
                + "where q.qualitygrade_id = b.requestedgrade_id) "
                + " ,b.purchaseorderline_id ";

        // Placeholder column so this select keeps the same column count as the other union parts.
        sqlStatement += ", null ";

        sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

        sqlStatement += " from workorder a "
                + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                + "left outer join customer c on a.customer_link_id = c.customer_id "
                + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                + "workorderline b ";

        if (getWorkOrderEmblem) {
            // The nested join puts the inner ON after the emblem PO-line join so both emblem
            // tables join to the work order line.
            sqlStatement += " left outer join " + " workorderlineemblem e ";

            sqlStatement += " left outer join " + " workorderlineemblempoline wolepol ";
            sqlStatement += " on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";

            sqlStatement += " on e.workorderline_id = b.workorderline_id ";
        }

        sqlStatement += " where (a.workorder_id = b.workorder_id) ";

        // Callers must bind the purchase order line id once, three times when emblems are
        // included, then deliverFrom when onlyDirectIssue is set.
        sqlStatement += "and ( (b.purchaseorderline_id = ?)";

        if (getWorkOrderEmblem) {
            sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
        }
        sqlStatement += ")";

        if (onlyDirectIssue)
            sqlStatement += " and (a.deliverfrom = ?) ";

        return sqlStatement;
    }

	/**
	 * Second half of the linked query: lines tied to the purchase order line through
	 * workorderlinepurchordline. Column 21 is wolpol.purchaseorderline_id, where the other half of
	 * the UNION must supply a matching column.
	 */
	private String getPurchaseWorkOrderLinesLinkedSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," + 
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id "; 
		// Column 21 in this half. The row reader only uses it when column 20,
		// b.purchaseorderline_id, reads as 0.
		sqlStatement = sqlStatement + ", wolpol.purchaseorderline_id ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id," +
				"workorderline b ";
		sqlStatement = sqlStatement + " inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		if(getWorkOrderEmblem){
			// Nested join syntax: the ON for e comes after the join to wolepol. This lets emblem
			// rows with no purchase order line link still match.
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		// The placeholders must stay in this order: line id, then the two emblem ids, then the
		// direct issue flag. The caller binds them in that sequence.
		sqlStatement = sqlStatement + "and ( (wolpol.purchaseorderline_id = ?)";
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}

	
	
	/**
	 * Reads every work order line linked to the purchase order line, directly or through its
	 * emblems when getWorkOrderEmblem is set. The result holds one entry per distinct row returned
	 * by the UNION.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesLinked(Transaction trans, long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesLinkedSelectUnion1(onlyDirectIssue, getWorkOrderEmblem, sc);
			// Both halves get the same extra filter from sc, so its variables appear twice in the
			// combined statement.
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			} 
			String sqlStatement2 = getPurchaseWorkOrderLinesLinkedSelectUnion2(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}
			// UNION drops rows that are identical in all columns. A line found by both halves is
			// kept twice if column 21 differs between them.
			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);
			
			int i = 1;
			
			// The first placeholder of each half is bound to the current language id, followed by
			// the line id. Keep this sequence in step with the SQL builders.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// Bindings for the second half of the UNION start at whatever position i has reached
			// here.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position. Worked order: 1 workorder_id, 2 workorderline_id,
				// 3 to 7 work order, customer and wearer, 8 to 12 quantities and audit fields, 13
				// to 19 dates, status, origin and grade, 20 and 21 the two purchase order line
				// ids, 22 deliverFrom, 23 to 25 approval user, 26 approval timestamp.
				WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
				line.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				line.getWorkOrder().setCustomer(new Customer());
				line.getWorkOrder().getCustomer().setName(rs.getString(index++));
				line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				line.getWorkOrder().setWearerEmployment(new WearerEmployment());
				line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
				line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityFilled(rs.getInt(index++));
				line.setSystemUserID(rs.getLong(index++));
				line.setTimestamp(rs.getTimestamp(index++));

				line.getWorkOrder().setRequestDate(rs.getDate(index++));
				line.getWorkOrder().setReferenceNumber(rs.getString(index++));
				line.getWorkOrder().setNeededDate(rs.getDate(index++));
				line.getWorkOrder().setStatus(new Status());
				line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				line.getWorkOrder().setOrigin(rs.getInt(index++));
				line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				line.getRequestedGrade().setCode(rs.getString(index++));
				// getLong returns 0 for SQL NULL, so 0 here means the line has no direct purchase
				// order line.
				long polId = rs.getLong(index++);
				line.setPurchaseOrderLine(new PurchaseOrderLine(polId));
				long wolpolId = rs.getLong(index++); 
				// The link-table id is used only when the direct id is absent. For example, polId
				// 0 and wolpolId 57 gives purchase order line 57, while polId 12 keeps 12.
				if(polId == 0 && wolpolId > 0){
					line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));
				
				// wasNull must be checked right after this getLong, before any other column is
				// read.
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));

				}else{
					// skip the approval user's name columns
					index = index + 2;
				}
				line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

				
				al.add(line);
			}
		} catch (SQLException e) {
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and failure alike. The connection belongs to the transaction and is
			// left open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	/**
	 * First half of the "all" query: lines that match the purchase order line by product, size,
	 * stockroom and delivery source, or that reference it directly on the line or its emblems.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," +
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id " ; 
		// A literal null fills column 21 so this half has the same column count as the second
		// half, which selects wolpol.purchaseorderline_id there.
		sqlStatement = sqlStatement + ", null ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"+
				"workorderline b ";
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
        // POL_LINK yields at most one row, the given purchase order line with its header's
        // stockroom. If the id does not exist it yields none, and the comma join returns nothing
        // for this half.
        sqlStatement +=  " ," +
		"(select pol.purchaseorderheader_id," +
		"          pol.purchaseorderline_id," +
		"          poh.stockroom_id," +
		"          pol.product_link_id," +
		"          pol.sizedefinition_link_id" +
		"     from purchaseorderline pol, purchaseorderheader poh" +
		"    where poh.purchaseorderheader_id = pol.purchaseorderheader_id" +
		"      and pol.purchaseorderline_id = ? ) POL_LINK ";
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		// Placeholder order in this half: POL_LINK id, then deliverfrom, then the line id. The
		// caller binds them in this sequence.
		sqlStatement = sqlStatement + " and ( (" +
		"   b.product_link_id=POL_LINK.product_link_id " +
		"   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " +
		"   and a.deliverfrom = ? " +
		"   and a.processingstockroom_id = POL_LINK.stockroom_id "+
		" )  or (b.purchaseorderline_id = ?) ";

		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";

		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}

	/**
	 * Second half of the "all" query. It matches the same product, size and stockroom lines, or
	 * lines linked through workorderlinepurchordline.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, " +
				"a.workordernumber,c.name,c.customernumber,d.wearername,d.wearernumber," +
				"b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp," + 
				"a.requestdate, a.referencenumber , a.neededdate, " + 
				PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id," +
				"(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " +
				" ,b.purchaseorderline_id " ; 
		sqlStatement = sqlStatement + ", wolpol.purchaseorderline_id ";
		sqlStatement = sqlStatement + " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " +
				" from workorder a " +
				"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " +
				"left outer join customer c on a.customer_link_id = c.customer_id " +
				"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"+
				"workorderline b ";
		// An inner join, so this half only returns lines that have a row in the link table, even
		// for the product match branch.
		sqlStatement = sqlStatement + "inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		
		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " left outer join  workorderlineemblem e ";
			sqlStatement = sqlStatement + " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement = sqlStatement + " on e.workorderline_id = b.workorderline_id ";
		}
        sqlStatement +=  " ," +
		"(select pol.purchaseorderheader_id," +
		"          pol.purchaseorderline_id," +
		"          poh.stockroom_id," +
		"          pol.product_link_id," +
		"          pol.sizedefinition_link_id" +
		"     from purchaseorderline pol, purchaseorderheader poh" +
		"    where poh.purchaseorderheader_id = pol.purchaseorderheader_id" +
		"      and pol.purchaseorderline_id = ? ) POL_LINK ";
		sqlStatement = sqlStatement + " where (a.workorder_id = b.workorder_id) ";
		sqlStatement = sqlStatement + " and ( (" +
		"   b.product_link_id=POL_LINK.product_link_id " +
		"   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id " +
		"   and a.deliverfrom = ? " +
		"   and a.processingstockroom_id = POL_LINK.stockroom_id "+
		" )  or (wolpol.purchaseorderline_id = ?) ";

		if(getWorkOrderEmblem){
			sqlStatement = sqlStatement + " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}
		sqlStatement = sqlStatement + ")";
		if (onlyDirectIssue) {
			sqlStatement += " and (a.deliverfrom = ?) ";
		}
		return sqlStatement;
	}

	
	/**
	 * Reads work order lines matching the purchase order line either by link or by product, size
	 * and stockroom. It uses the same column layout and row mapping as
	 * getPurchaseWorkOrderLinesLinked.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesAll(Transaction trans, long purchaseOrderLineID, boolean onlyDirectIssue,  boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		
		try {
			String sqlStatement1 = getPurchaseWorkOrderLinesAllSelectUnion1(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere1 = getSQLWhere(sc);
			if (sqlWhere1 != null) {
				sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
			} 
			String sqlStatement2 = getPurchaseWorkOrderLinesAllSelectUnion2(onlyDirectIssue, getWorkOrderEmblem, sc);
			String sqlWhere2 = getSQLWhere(sc);
			if (sqlWhere2 != null) {
				sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);
			}
			stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);
			
			int i = 1;
			
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			// Bound to the "a.deliverfrom = ?" inside the product match condition. This is
			// separate from the onlyDirectIssue filter, which binds 1.
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
			if (sqlWhere1 != null) {
				doBindVariables(i, stmt, sc);
			}

			// The second half repeats the same binding sequence: language id, POL_LINK id, 2, line
			// id, then the optional values.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, purchaseOrderLineID);
            if(getWorkOrderEmblem){
				stmt.setLong(i++, purchaseOrderLineID);
				stmt.setLong(i++, purchaseOrderLineID);
			}
			if (onlyDirectIssue) {
				stmt.setLong(i++, 1);
			}
	
			if (sqlWhere2 != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
				line.setWorkOrder(new WorkOrder(rs.getLong(1)));
				int index = 3;
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
				line.getWorkOrder().setCustomer(new Customer());
				line.getWorkOrder().getCustomer().setName(rs.getString(index++));
				line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
				line.getWorkOrder().setWearerEmployment(new WearerEmployment());
				line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
				line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

				line.setQuantityOrdered(rs.getInt(index++));
				line.setQuantityCancelled(rs.getInt(index++));
				line.setQuantityFilled(rs.getInt(index++));
				line.setSystemUserID(rs.getLong(index++));
				line.setTimestamp(rs.getTimestamp(index++));

				line.getWorkOrder().setRequestDate(rs.getDate(index++));
				line.getWorkOrder().setReferenceNumber(rs.getString(index++));
				line.getWorkOrder().setNeededDate(rs.getDate(index++));
				line.getWorkOrder().setStatus(new Status());
				line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				line.getWorkOrder().setOrigin(rs.getInt(index++));
				line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				line.getRequestedGrade().setCode(rs.getString(index++));
				// Same fallback as the linked query. In the first half of the UNION column 21 is
				// always null, so only rows from the second half can supply a link-table id.
				long polId = rs.getLong(index++);
				line.setPurchaseOrderLine(new PurchaseOrderLine(polId));	
				long wolpolId = rs.getLong(index++); 
				if(polId == 0 && wolpolId > 0){
					line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
				}
				line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
				line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));
				// Column 23. Its wasNull result decides whether columns 24 and 25 are read or
				// skipped.
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
					line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
					line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
				}else{
					// skip the approval user's name columns
					index = index + 2;
				}

				line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

				al.add(line);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * Finds work order lines that could be linked to the given purchase order line but are not
     * linked yet. A line qualifies when it has the same product and size, deliver-from value 2,
     * and the processing stockroom of the purchase order header, and it is linked neither directly
     * nor through workorderlinepurchordline. With getWorkOrderEmblem, lines whose emblem points at
     * the purchase order line also qualify.
     */
    private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesNotLinked(Transaction trans, long purchaseOrderLineID,
            boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();

        try {
            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                    + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                    + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                    + "a.requestdate, a.referencenumber , a.neededdate, ";

            sqlStatement += PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS");

            sqlStatement += " , a.origin, b.requestedgrade_id,"
                    + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                    + " ,b.purchaseorderline_id ";
            // delivery information
            sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

            sqlStatement += " from workorder a "
                    + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                    + "left outer join customer c on a.customer_link_id = c.customer_id "
                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                    + "workorderline b ";

            if (getWorkOrderEmblem) {
                // The emblem join is nested: the inner join to workorderlineemblempoline comes
                // first, and the trailing ON ties e to b. Reordering these three strings changes
                // which ON belongs to which join.
                sqlStatement += " left outer join  workorderlineemblem e ";
                // The emblem may be also linked to a po line ,so we join the workorderlineemblempoline

                sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
                sqlStatement += " on e.workorderline_id = b.workorderline_id ";
            }

            // inline view containing our own poline , source for the WO

            sqlStatement += " ,(select pol.purchaseorderheader_id, "
                    + "         pol.purchaseorderline_id, "
                    + "         poh.stockroom_id, "
                    + "         pol.product_link_id, "
                    + "         pol.sizedefinition_link_id "
                    + "    from purchaseorderline pol, purchaseorderheader poh "
                    + "   where poh.purchaseorderheader_id = pol.purchaseorderheader_id "
                    + "     and pol.purchaseorderline_id = ? ) POL_LINK ";

            sqlStatement += " where (a.workorder_id = b.workorder_id) ";

            // This block and the emblem OR below are closed by one bracket, so an emblem match
            // bypasses every product, size, stockroom and link condition.
            sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id "
                    + "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
                    + "   and a.deliverfrom = ? "
                    + "   and a.processingstockroom_id = POL_LINK.stockroom_id  " + ")"
                    // WO line must not already be linked to this PO line
                    + "  \tand nvl ( b.purchaseorderline_id , 0 ) != ?"
                    + "  \tand not exists (select 1 from workorderlinepurchordline wolpol where wolpol.workorderline_id = b.workorderline_id and wolpol.purchaseorderline_id = ?) ";

            // These two placeholders exist only when the emblem join was added, because e and
            // wolepol are unknown otherwise.
            if (getWorkOrderEmblem) {
                sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
            }

            sqlStatement += ")";

            if (onlyDirectIssue) {
                sqlStatement += " and (a.deliverfrom = ?) ";
            }

            // Append selection criteria SQL statement
            String sqlWhere = getSQLWhere(sc);
            // The selection criteria are ANDed after the closing bracket, so they also limit the
            // emblem matches.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);
            // Bind variables

            int i = 1;
            // Bind order must follow the placeholders in the text. The status description
            // subselect comes first, then POL_LINK, the deliver-from value, the two link
            // exclusions, the optional emblem pair, the optional direct issue value, and last the
            // selection criteria.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderLineID); // POL_LINK
            // The value 2 for a.deliverfrom inside the main matching branch.
            stmt.setLong(i++, 2L);
            stmt.setLong(i++, purchaseOrderLineID);
            stmt.setLong(i++, purchaseOrderLineID);

            if (getWorkOrderEmblem) {
                stmt.setLong(i++, purchaseOrderLineID);
                stmt.setLong(i++, purchaseOrderLineID);
            }

            // The value 1 for deliver-from, as in the direct issue filter described for the public
            // method.
            if (onlyDirectIssue) {
                stmt.setLong(i++, 1L);
            }

            // Bind bind variables
            if (sqlWhere != null) {
                // Criteria placeholders start at the next free index, so i must already count
                // every bind above.
                doBindVariables(i, stmt, sc);
            }
            // Execute statement
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));
                // Columns are read by position from 3 on. Adding or moving a select column means
                // shifting every later read, in both query methods.
                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus()
                        .setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                // Additional WO attribute
                line.getWorkOrder().setOrigin(rs.getInt(index++));

                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));
                // getLong gives 0 when the column is null, so 0 stands for no direct link.
                long polId = rs.getLong(index++); // linked garment POL or 0
                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));

                // Compose delivery information
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));
                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

                // getLong returns 0 for a null approval user. wasNull is what separates a missing
                // approver from id 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    // Skips username and fullname so the approval timestamp is still read from its
                    // own column.
                    index += 2;
                }

                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Add complete record
                al.add(line);
            }
        } catch (SQLException e) {
            // If the handler returns without throwing, the list returned below holds the rows read
            // before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Gets the work order lines for a purchase order line.
     * 
     * @param trans               the transaction
     * @param purchaseOrderLineID the purchase order line
     * @param onlyDirectIssue     if true, only work orders with deliver-from value 1 are returned
     * @param getWorkOrderEmblem  if true, the purchase order lines of the work order line emblems are
     *                            also searched
     * @param showWorkorders      1 for linked, 2 for not linked, 3 for all work order lines
     * @param sc                  additional selection criteria
     * @return ArrayList of WorkOrderLines, or null for any other value of showWorkorders
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(Transaction trans, long purchaseOrderLineID,
            boolean onlyDirectIssue, boolean getWorkOrderEmblem, int showWorkorders, SelectionCriteria sc)
            throws ServerArchipelException {
        // Only 1, 2 and 3 are accepted. Callers must be ready for null with any other value.
        if (showWorkorders == 1) {
            return getPurchaseWorkOrderLinesLinked(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
        } else if (showWorkorders == 2) {
            return getPurchaseWorkOrderLinesNotLinked(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem,
                    sc);
        } else if (showWorkorders == 3) {
            return getPurchaseWorkOrderLinesAll(trans, purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
        } else {
            return null;
        }
    }

    /**
     * Returns the lines of one work order that are linked to any line of one purchase order
     * header. A link may be direct through b.purchaseorderline_id or go through
     * workorderlinepurchordline. The list is raw-typed but holds only WorkOrderLine objects.
     */
    @Override
    public ArrayList getPurchaseWorkOrderLines(Transaction trans, long purchaseOrderHeaderID, long workOrderID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<WorkOrderLine>();

        try {
            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,"
                    + "c.name,c.customernumber,d.wearername,d.wearernumber,"
                    + "b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
                    + "a.requestdate, a.referencenumber , a.neededdate, ";

            sqlStatement += PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS");

            // The two link columns come next to each other, and the reading code below depends on
            // that order.
            sqlStatement += " , a.origin, b.requestedgrade_id,"
                    + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                    + " ,b.purchaseorderline_id, wolpol.purchaseorderline_id "; // one of these two is populated
            // delivery information
            sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";

            // The left join on wolpol keeps lines without an indirect link, so a direct link on b
            // alone is enough to match.
            sqlStatement += " from workorder a " + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                    + "left outer join customer c on a.customer_link_id = c.customer_id "
                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                    + "workorderline b "
                    + "left outer join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id "
                    + " , purchaseorderline pol " + " , purchaseorderheader poh "
                    + " where a.workorder_id = b.workorder_id " + " and poh.purchaseorderheader_id = pol.purchaseorderheader_id "
                    + " and (b.purchaseorderline_id = pol.purchaseorderline_id"
                    + " or wolpol.purchaseorderline_id = pol.purchaseorderline_id) "
                    + " and poh.purchaseorderheader_id = ? " + " and a.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Bind variables

            int i = 1;
            // The first bind belongs to the status description subselect, ahead of the header and
            // work order ids.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderHeaderID);
            stmt.setLong(i++, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));
                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));
                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));
                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));

                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus()
                        .setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));

                // Additional WO attribute
                line.getWorkOrder().setOrigin(rs.getInt(index++));

                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));

                // First attribute may be one of these two
                line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                // When the direct link is null, the indirect link column is used. Otherwise that
                // column is skipped so later reads stay aligned.
                if (rs.wasNull()) {
                    line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                } else {
                    index++;
                }
                // Compose delivery information
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

                // As above, a null approval user leaves no approval user set and skips two
                // columns.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else {
                    index += 2;
                }

                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                // Add complete record
                al.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void updateExpectedDate(Transaction trans, long purchaseOrderLineID, Date date,
            int ssUpdateEddOnConfirmPO) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Only settings 2 and 3 add a deliver-from filter. Any other value updates without regard
        // to deliver-from.
        boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3);
        try {
            // Updates only open lines, where ordered is more than filled plus cancelled. For
            // example, ordered 10, filled 6 and cancelled 4 is not updated, while ordered 10 and
            // filled 6 is. Each line must also belong to a customer work order whose status and
            // origin are not in the excluded lists. The second branch covers lines linked through
            // workorderlinepurchordline and requires no direct link. IN handles a line that
            // appears in both branches.
            String sqlStatement = "" +
                    " UPDATE WORKORDERLINE" +
                    "    SET EXPECTEDDATE                = ?," +
                    "        WORKORDERLINE.TIMESTAMP     = ?," +
                    "        WORKORDERLINE.SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDERLINE.WORKORDERLINE_ID IN (" +
                    "SELECT WOL.WORKORDERLINE_ID \n" +
                    "  FROM WORKORDERLINE WOL \n" +
                    "  JOIN WORKORDER WO \n" +
                    "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    " WHERE WOL.PURCHASEORDERLINE_ID = ? \n" +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                    (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                    "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                    "   AND WO.ORIGIN NOT IN (?, ?, ?) \n" +
                    "UNION ALL \n" +
                    "SELECT WOL.WORKORDERLINE_ID \n" +
                    "  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n" +
                    "  JOIN WORKORDERLINE WOL \n" +
                    "    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n" +
                    "  JOIN WORKORDER WO \n" +
                    "    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    " WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n" +
                    "   AND WOL.PURCHASEORDERLINE_ID IS NULL \n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n" +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n" +
                    (checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : "") +
                    "   AND WO.STATUS_ID NOT IN (?, ?) \n" +
                    "   AND WO.ORIGIN NOT IN (?, ?, ?)" +
                    ")";
            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            int index = 1;

            // The three SET values come before the placeholders of the subquery.
            stmt.setDate(index++, date);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());

            // Same bindings for both parts of the UNION
            for (int i = 0; i < 2; i++) {
                // Each UNION branch has the same placeholder order: purchase order line, the
                // optional deliver-from, two statuses, then three origins. The loop binds that
                // order twice, so both branches must keep it.
                stmt.setLong(index++, purchaseOrderLineID);
                if (checkWoDeliverFrom) {
                    // Setting 2 matches deliver-from 2, and setting 3 matches deliver-from 1.
                    if (ssUpdateEddOnConfirmPO == 2) {
                        stmt.setLong(index++, 2L);
                    } else if (ssUpdateEddOnConfirmPO == 3) {
                        stmt.setLong(index++, 1L);
                    }
                }
                // Status ids are looked up by the codes "WO" "40" and "30" for the session locale
                // and excluded.
                stmt.setLong(index++, AppServer.getInstance().getStatusID(
                        "WO", "40", getSession().getLocale()));
                stmt.setLong(index++, AppServer.getInstance().getStatusID(
                        "WO", "30", getSession().getLocale()));
                // Origins 8, 9 and 12 are excluded. Both branches use the same three values.
                stmt.setInt(index++, 8);
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }

            // Execute statement
            stmt.execute();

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

    @Override
    public void updateExpectedDateForWorkOrder(Transaction trans, long workOrderID, Date date)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Sets the expected date on every line of the work order, with no check on quantities
            // or status.
            String sqlStatement = " UPDATE " + "WORKORDERLINE" + " SET " + "EXPECTEDDATE = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?," + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDER_ID = ?";

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            stmt.setDate(1, date);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            // Execute statement
            stmt.execute();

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

    @Override
    public void updateStartRentDateForWorkOrder(Transaction trans, long workOrderID, Date date,
            boolean onlyIfNull) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // With onlyIfNull, lines that already have a start rent date keep it. Without it, all
            // lines of the work order are overwritten.
            String sqlStatement = " UPDATE " + "WORKORDERLINE" + " SET " + "STARTRENTDATE = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?," + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDER_ID = ? " + (onlyIfNull ? " AND STARTRENTDATE IS NULL" : "");

            // Prepare statement
            stmt = con.prepareStatement(sqlStatement);

            // Bind variables
            stmt.setDate(1, date);
            // The timestamp and user are written only on rows the WHERE clause matches, so skipped
            // lines keep their old audit values.
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            // Execute statement
            stmt.execute();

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

	
	@Override
	public void updateInternalShippingDateForWorkOrder(Transaction trans, long workOrderID, Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {			
			// Every line of the work order gets the same internal shipping date, and each line is
			// stamped with the current time and user.
			String sqlStatement = " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ?,  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ?  WHERE "
					+ "WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();
		} catch (Exception e) {
			// Errors go to the shared handler, not to the caller directly. Whether this method
			// then throws depends on that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public int updatePurchaseRequest(Transaction trans, long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdWOL = 0, rowsUpdWOLE = 0;
		try {
			// These are status IDs for PO codes "40" and "50", resolved for the session locale.
			// They are read as completed and cancelled.
			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
			// A line is re-pointed only if it has no purchase order line yet (NULL or 0 via nvl),
			// or its PO line is stale. Stale means either an open remainder on a completed or
			// cancelled PO delivered from 2, or a PO line on a live header that was partly
			// cancelled with nothing received, or that has nothing left to receive.
			String sqlStatement = " UPDATE WORKORDERLINE SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in "
					+ "        (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER "
					+ "         WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
					+ "         WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND "
					+ "             ( "
					+ "               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
					+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "             ) "
					+ "         ) "
					+ "        ) AND "
					+ "        WORKORDERLINE_ID IN " 
					+ " (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID\n" + 
							"          FROM WORKORDERLINERESERVATION"
							+ " join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id\n" + 
							"          join workorder wo on wo.workorder_id=wol_progress.workorder_id\n" + 
							"         WHERE STOCKRESERVATIONPERGRADE_ID = ? \n" + 
							"         and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID\n" + 
							"         and wo.status_id not in (?,?)\n" + 
							"         ) ";
			// Priority 1 keeps only lines whose reason code has INVENTORYTRIGGER = 6, and priority
			// 2 keeps only those where it differs. Any other value, 0 or negative included, adds
			// no reason-code filter, so every line in scope is updated.
			if (priority > 0 && priority <= 2) {
				sqlStatement += "   AND REASONCODE_ID IN "
						+ "       (SELECT RC.REASONCODE_ID "
						+ "          FROM REASONCODE RC "
						+ "         WHERE RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + 6 + "  ) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseRequestID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			// The binds must follow the order of the ? marks exactly: purchase request, timestamp,
			// user, then completed/cancelled for the PO header test, DELIVERFROM, the two NOT IN
			// pairs, the reservation ID, and last the work order status pair. The priority clause
			// adds no marks, so the count of 13 never changes.
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, 2L); // WORKORDER.DELIVERFROM
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, stockReservationPerGradeID);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			rowsUpdWOL = stmt.executeUpdate();

			// The first statement is closed here so the variable can be reused. The finally block
			// closes only the second one.
			stmt.close();
			// The emblem update repeats the same staleness test, but it joins through the emblem's
			// work order line. It has no work order status filter, so it binds two fewer values
			// (11 instead of 13).
			sqlStatement = " UPDATE WORKORDERLINEEMBLEM SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in "
					+ "        (SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE "
					+ "               WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
					+ "               WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND "
					+ "               WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND "
					+ "               ( "
					+ "               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
					+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               )) "
					+ ") "
					+ "        AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN "
					+ "           (SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION "
					+ "           WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";
			// For emblems, the reason-code filter applies to the parent work order line's reason
			// code.
			if (priority > 0 && priority <= 2) {
				sqlStatement += "   AND WORKORDERLINE_ID IN "
						+ "       (SELECT WOL.WORKORDERLINE_ID "
						+ "          FROM WORKORDERLINE WOL, REASONCODE RC "
						+ "         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER"
						+ (priority == 1 ? " = " : " != ") + 6 + "  ) ";
			}
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			stmt.setLong(idx++, purchaseRequestID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, 2L); // WORKORDER.DELIVERFROM
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, stockReservationPerGradeID);
			rowsUpdWOLE = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// The return value is the number of work order lines plus emblem rows updated. It stays 0
		// for any part that failed, because the handler is called instead of rethrowing here.
		return rowsUpdWOL + rowsUpdWOLE;
	}

	@Override
	public void updatePurchaseOrderLine(Transaction trans, long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;		
		try {
			// A single timestamp is shared, so both tables record the same change time.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			// This moves every row from the purchase request to the given PO line and clears
			// PURCHASEREQUEST_ID. Rows linked to the request afterwards will not be picked up by a
			// second call.
			String sqlStatement = " UPDATE WORKORDERLINE SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE PURCHASEREQUEST_ID = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;	
			stmt.setLong(idx++, purchaseOrderLineID);
			// NULL is bound as NUMERIC to detach the row from its purchase request.
			stmt.setNull(idx++, java.sql.Types.NUMERIC); // PurchaseRequestID
			stmt.setTimestamp(idx++, today);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, purchaseRequestID);
			stmt.executeUpdate();

			DbUtils.close(stmt);
			// Emblem rows tied to the same request are switched over the same way.
			sqlStatement = " UPDATE WORKORDERLINEEMBLEM SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE PURCHASEREQUEST_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setNull(idx++, java.sql.Types.NUMERIC); // PurchaseRequestID
			stmt.setTimestamp(idx++, today);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, purchaseRequestID);			
			stmt.executeUpdate();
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

	/**
	 * @see IPDWorkOrderLine#getCollectionWithWOInfo(Transaction, SelectionCriteria)
	 */
	@Override
	public ArrayList<WorkOrderLine> getCollectionWithWOInfo(final Transaction trans,
			final SelectionCriteria sc) throws ServerArchipelException 
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = null;
		try 
		{
			boolean includeEmblems = false;
			long requestID = -1l;
			
			if (sc != null)
			{
    			// includeEmblems is not a database field: its value is the purchase request id,
    		    // and the condition is removed from sc before the where clause is built
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
        		if (co != null)
        		{
        			// The condition value must be a Long; any other type fails the cast here,
        			// before anything is queried.
        			requestID = (Long) co.value;
        			// Removing the condition keeps getSQLWhere from turning it into a column
        			// filter and keeps it out of the conditions bound later.
        			sc.removeCondition(co);
        			
        			includeEmblems = true;
        		}
			}
			
    		// getSQLWhere can return null, and each place that appends or binds the where clause
    		// checks for that.
    		String sqlWhere = getSQLWhere(sc);

    		String sqlStatement = 
		        "SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " + 
    		    "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " + 
    		    "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " + 
    		    "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " + 
    		    "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, " +
    			"        ORDERPRIORITY.ORDERPRIORITY_ID,\n" + 
    			"       ORDERPRIORITY.SEQUENCENUMBER,\n" + 
    			"       ORDERPRIORITY.PRIORITYCODE,\n" +
    			"       ORDERPRIORITY_DESC.DESCRIPTION,\n" + 
    			"       ORDERPRIORITY.PRIORITYCOLOR,\n" + 
    			"       WO.EXECUTEDBY,\n" + 
				"       WO.ALLOWPHASEDELIVERY,\n" +
				"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
				"       WO.BUSINESSUNIT_ID,\n" + 
				"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)" +
				" FROM WORKORDERLINE   " +
				 (includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
    			"     , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +   
    			"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +   
    			"                                   on WE.WEARER_ID = W.WEARER_ID)  " +   
    			"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +   
    			"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", 
    			        getSession().getCurrentLanguage().getID()) +
    			"   , ORDERPRIORITY " + getCFsDescription(
    			        "ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", 
    			        getSession().getCurrentLanguage().getID())+
    			(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
    		    "WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
    		    "      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
				"      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
				"      ORDERPRIORITY.ORDERTYPE = ? AND " +
				"      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";

    		// The request filter is added to the first SELECT before the caller's where clause, so
    		// its placeholders come first, in this order: order type, request id, then the sc
    		// conditions.
    		if(includeEmblems) {
				sqlStatement = sqlStatement +
					"      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
					"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
					"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
					"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
					"      AND PR.PURCHASEREQUEST_ID = ? ";
    		}

    		if (sqlWhere != null)
    			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    		
    		// With emblems, a second SELECT over WORKORDERLINEEMBLEM is appended with UNION ALL;
    		// its columns must match the first SELECT in count, order and type, since rows from
    		// both halves are read by the same loop below.
    		if (includeEmblems) {
				sqlStatement = sqlStatement +  "UNION ALL " +
					"SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty,  " +
					"       WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM,  " +
					"       WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID,  " +
					"       C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME,  " +
					"       STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
					"       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
					"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
					"       ORDERPRIORITY.PRIORITYCODE,\n" +
					"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
					"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
					"       WO.EXECUTEDBY,\n" +
					"       WO.ALLOWPHASEDELIVERY,\n" +
					"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
					"       WO.BUSINESSUNIT_ID,\n" + 
					"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
					"FROM WORKORDERLINE  " +
					"   LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
					"   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
					"    , WORKORDERLINEEMBLEM WOLE left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
					"    , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
					"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
					"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,  " +
					"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", 
							getSession().getCurrentLanguage().getID()) +
					"   , ORDERPRIORITY " + getCFsDescription(
							"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", 
							getSession().getCurrentLanguage().getID())+
					"   , PURCHASEREQUEST PR " +
					"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
					"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
					"      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
					"      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
					"\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
					"      ORDERPRIORITY.ORDERTYPE = ? " +
					"   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
					"   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
					"   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
					"   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
					"   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
					"   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
					"   AND PR.PURCHASEREQUEST_ID = ? ";


				if (sqlWhere != null)
					sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			}
			
    	    stmt = con.prepareStatement(sqlStatement);
    	 
    		int idx = 1;
    		
    		if (includeEmblems) {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
	    		stmt.setLong(idx++, requestID);

				if (sqlWhere != null)
	        		doBindVariables(idx, stmt, sc);
	    		
				// skip the parameters bound for the first part of the union
				idx += sc.getNoOfConditionsUsedToBindVariables();

				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);

				if (sqlWhere != null)
					doBindVariables(idx, stmt, sc);

    		}
    		
    		
    		else{
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
    		
    		if (sqlWhere != null)
        		doBindVariables(idx, stmt, sc);
    		}
    		
    		rs = stmt.executeQuery();
    		// The fetch size is only an initial capacity hint; the list grows as rows are added.
    		al = new ArrayList<WorkOrderLine>(rs.getFetchSize());
    		WorkOrderLine wol;
    		while (rs.next()) 
    		{
    			idx = 1;
    			// Columns are read strictly by position, so this sequence must follow the SELECT
    			// column order exactly; any column added to the query must be read here in the
    			// same place in both halves.
    			wol = new WorkOrderLine(rs.getLong(idx++));
    			wol.setQuantityOrdered(rs.getInt(idx++));
    			wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
    			wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
    			wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
    			wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
    			wol.getWorkOrder().setWearerEmployment(
    					new WearerEmployment(rs.getLong(idx++)));
    			// wasNull applies to the last column read, so it must come straight after the
    			// getLong it checks; a NULL link id would otherwise leave a WearerEmployment with
    			// id 0.
    			if (rs.wasNull())
    				wol.getWorkOrder().setWearerEmployment(null);
    			wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
    			if (rs.wasNull())
    				wol.getWorkOrder().setCustomer(null);
    			wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
    			
    			// Customer number and name are read only when the customer link was not NULL, but
    			// their positions are always consumed so later columns stay aligned.
    			if (wol.getWorkOrder().getCustomer() != null)
    			{
	    			wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
	    			wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
    			}
    			else 
    			{
    				// Two columns are skipped to keep the position in step with the SELECT list.
    				idx++; // Customer.number
    				idx++; // Customer.name
    			}
    			
    			// The wearer comes from an outer join through the employment, so its three columns
    			// are skipped together when there is no employment.
    			if (wol.getWorkOrder().getWearerEmployment() != null) 
    			{
	    			wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
	    			wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
	    			wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));	
    			}
    			else
    			{
    				idx++; // Wearer.ID
    				idx++; // Wearer.number
    				idx++; // Wearer.name
    			}
    			wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
    			wol.getWorkOrder().getStatus().addDescription(
    					new DescriptionObject(' ', getSession().getCurrentLanguage(), 
    							rs.getString(idx++)));
    			wol.getWorkOrder().setOrigin(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
				wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
				wol.getWorkOrder().getOrderPriority().addDescription(
	                    new DescriptionObject('X', getSession().getCurrentLanguage(),
	                            rs.getString(idx++)));
				wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
				wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
				// A NULL ALLOWPHASEDELIVERY value makes equals throw here; only "Y" counts as
				// allowed.
				wol.getWorkOrder().setAllowPhasedDelivery(rs.getString(idx++).equals("Y"));
                // getInt returns 0 for NULL, so wasNull is what decides whether a default supplier
                // exists.
                int supplier_id = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    Supplier supplier = new Supplier(supplier_id);
                    try
                    {
                        // Loading the supplier runs another query on the same transaction for each
                        // row that has a default supplier.
                        pdSupplier.loadInfo(trans, supplier);
                        wol.setDefaultSupplier(supplier);
                    }
                    catch(NoDataFoundException e)
                    {
                        // the default supplier is left unset when it cannot be loaded
                    }
                }
				// Java evaluates the arguments left to right, so the business unit id is read
				// before the code returned by the subquery.
				wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));
    			al.add(wol);
    		}
    	} 
    	catch (SQLException e)
    	{
    		// SQL errors are passed to the handler; if it returns without throwing, the method
    		// returns null or a partly filled list.
    		ExceptionHandlerServer.handle(e);
    	} 
    	finally
    	{
    		// The result set and statement are closed here whether or not the query failed; the
    		// connection belongs to the transaction and stays open.
    		DbUtils.close(rs, stmt);
    	}
    	return al;
	}

	@Override
	public ArrayList getWOLForPRGeneration(Transaction trans, SelectionCriteria sc, boolean forPickedWorkOrders) throws ServerArchipelException
{	
  Connection con = trans.getConnection();
  PreparedStatement stmt = null;
  ResultSet rs = null;
  ArrayList al = null;
  // -1 means "no filter"; stockroom uses > -1 while the other ID filters use > 0, so a stockroom
  // ID of 0 still filters.
  long stockRoomID = -1;
  
  try
  {
      ArrayList allowedStatuses = null;
      // Each special condition is read and then removed from the criteria so that getSQLWhere
      // below builds the generic clause only from the remaining conditions; these must stay ahead
      // of that call.
      SelectionCriteria.ConditionObject co = sc.getConditionForField("allowedStatuses");

      if (co != null)
      {
          allowedStatuses = (ArrayList) co.value;
          sc.removeCondition(co);
      }

      co = sc.getConditionForField("stockRoomID");

      if (co != null)
      {
          stockRoomID = (Long) co.value;
          sc.removeCondition(co);
      }

      long supplierID = -1;
      co = sc.getConditionForField("filterOnSupplierID");

      if (co != null)
      {
          sc.removeCondition(co);
          supplierID = (Long) co.value;
      }

      String productGroups = null;
      co = sc.getConditionForField("filterOnProductGroupMultiple");

      if (co != null)
      {
          sc.removeCondition(co);
          productGroups = (String) co.value;
      }

      long productID = -1;
      co = sc.getConditionForField("filterProductID");

      if (co != null)
      {
          sc.removeCondition(co);
          productID = (Long) co.value;
      }

      long productRankingID = -1;
      co = sc.getConditionForField("filterProductRankingID");

      if (co != null)
      {
          sc.removeCondition(co);
          productRankingID = (Long) co.value;
      }

      long MRPCodeID = -1;
      co = sc.getConditionForField("filterMRPCodeID");

      if (co != null)
      {
          sc.removeCondition(co);
          MRPCodeID = (Long) co.value;
      }

      long customerRankingID = -1;
      co = sc.getConditionForField("filterForCustomerRanking");

      if (co != null)
      {
          sc.removeCondition(co);
          customerRankingID = (Long) co.value;
      }

      String filterOrigin = null;
      co = sc.getConditionForField("filterOrigin");

      if (co != null)
      {
          sc.removeCondition(co);
          filterOrigin = (String) co.value;
      }

      long customerID = -1;
      co = sc.getConditionForField("customer_link_id");

      if (co != null)
      {
          sc.removeCondition(co);
          customerID = (Long) co.value;
      }

      // Status codes "40" and "50" resolve to the completed and cancelled purchase order statuses
      // used in the SQL.
      long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
      long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
      String sqlWhere = getSQLWhere(sc);

      long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
      String sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
                            "       WORKORDERLINE.QUANTITYORDERED,\n" +
                            "       WORKORDERLINE.QUANTITYCANCELLED,\n" +
                            "       WORKORDERLINE.QUANTITYFILLED,\n" +
                            "       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
                            "       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
                            "       PRODUCT.CODE,\n" +
                            "       SIZEDEFINITION.CODE,\n" +
                            "       WO.WORKORDER_ID,\n" +
                            "       WO.NEEDEDDATE,\n" +
                            "       WO.WORKORDERNUMBER,\n" +
                            "       WO.CUSTOMER_LINK_ID,\n" +
                            "       WO.CUSTOMEROWNED,\n" +
                            "       PRODUCT.SUPPLIER_ID,\n" +
                            "       QUANTITYPICKED,\n" +
                            "       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
                            "       QG.CODE,\n" +
                            getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                            ", " + "       WORKORDERLINE.SYSTEMUSER_ID,\n" +
                            "       WORKORDERLINE.TIMESTAMP,\n" +
                            "       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
                            "       POL.QUANTITYORDERED,\n" +
                            "       POL.QUANTITYRECEIVED,\n" +
                            "       POL.QUANTITYCANCELLED,\n" +
                            "       POH.PURCHASEORDERHEADER_ID,\n" +
                            "       POH.STATUS_ID   \n" +
                            "  FROM WORKORDERLINE\n" +
                            "  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
                            "       WORKORDER WO,\n" + "       PRODUCT,\n" + "       SIZEDEFINITION,\n";

      // Stockroom filtering needs this extra table in the FROM list; its join conditions are added
      // only under the same stockRoomID test further down.
      if (stockRoomID > -1)
      {
          sqlStatement += " STOCKROOMSSERVICINGBU, ";
      }

      sqlStatement += "       QUALITYGRADE QG " +
                      " WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                      "   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                      "   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                      "   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                      "   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR " +
                      "       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
                      "            AND (" +
                      "                 (POH.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " +
                      (forPickedWorkOrders ? " - WORKORDERLINE.QUANTITYPICKED " :
                       "") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 AND WO.DELIVERFROM = ? ) " +
                       
                      "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
                      "                     AND POH.STATUS_ID NOT IN (?, ?)" + ") " +
                      "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
                      "                     AND POH.STATUS_ID NOT IN (?, ?)) " + "                 )" + ")) ";

      if (stockRoomID > -1)
      {
          sqlStatement += " AND WO.PROCESSINGSTOCKROOM_ID = ? ";
          sqlStatement += 
                          " AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID AND ";
          // Unlike the other filters, the stockroom ID is written into the text rather than bound,
          // so it takes no parameter index.
          sqlStatement += 
                          " STOCKROOMSSERVICINGBU.STOCKROOM_ID =  " + 
                          String.valueOf(stockRoomID);
      }

      if (supplierID > 0)
      {
          sqlStatement += "AND PRODUCT.PRODUCT_ID IN\n" + 
                          " (SELECT PSPSP.PRODUCT_ID\n" + 
                          "    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" + 
                          "   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" + 
                          "        (SELECT SP.SUPPLIERPRODUCT_ID\n" + 
                          "           FROM SUPPLIERPRODUCT SP\n" + 
                          "          WHERE SP.SUPPLIER_ID = ?))";
      }

      String[] productGroupValues = null;

      if (productGroups != null)
      {
          // Each value gets its own placeholder, e.g. "'A', 'B'" becomes two values A and B bound
          // as strings, so the IN list never carries raw text.
          productGroupValues = splitInList(productGroups);
          sqlStatement += " and PRODUCT.PRODUCTGROUP_ID in (" + inPlaceholders(productGroupValues.length) + ") ";
      }

      if (productID > 0)
      {
          sqlStatement += " and PRODUCT.PRODUCT_ID = ? ";
      }

      if (productRankingID > 0)
      {
          sqlStatement += " and PRODUCT.PRODUCTRANKING_ID = ? ";
      }

      if (MRPCodeID > 0)
      {
          sqlStatement += " and PRODUCT.MRPCODE_ID = ? ";
      }

      if (customerRankingID > 0)
      {
          // Refers to CUSTOMER, which is not in this query's FROM list, so the statement relies on
          // that table being joinable by name.
          sqlStatement += " and WO." + "CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
                          "and CUSTOMER." + "CUSTOMERRANKING_ID = ? ";
      }

      if (customerID > 0)
      {
          sqlStatement += " and WO.CUSTOMER_LINK_ID = ? ";
      }

      String[] originValues = null;

      if ((filterOrigin != null) && (filterOrigin.length() > 0))
      {
          originValues = splitInList(filterOrigin);
          // An empty origin string is treated the same as no origin filter.
          sqlStatement += " and WO.ORIGIN in (" + inPlaceholders(originValues.length) + ") ";
      }

      if (sqlWhere != null)
      {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      if (allowedStatuses != null)
      {
          sqlStatement = sqlStatement.concat(" AND " + getEquivalentINStatement("WO.STATUS_ID", allowedStatuses,
                  false));
      }

      stmt = con.prepareStatement(sqlStatement);

      // Parameter indexes start at 1 and advance with every bind, so each optional filter below
      // shifts the index of all later ones; binding under a different condition than the one that
      // appended the "?" misaligns every later parameter.
      int i = 1;
      stmt.setLong(i++, languageID);
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);

      // DELIVERFROM value the work orders must have
      if (forPickedWorkOrders)
      {
          // Picked work orders must have DELIVERFROM 2 and also subtract QUANTITYPICKED from the
          // open quantity; otherwise DELIVERFROM must be 1.
          stmt.setLong(i++, 2);
      }
      else
      {
          stmt.setLong(i++, 1);
      }

      // Second and third pairs bind the NOT IN lists for the partly cancelled and fully covered
      // purchase order line cases.
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);
      stmt.setLong(i++, statusIDCompleted);
      stmt.setLong(i++, statusIDCancelled);

      if (stockRoomID > -1)
      {
          stmt.setLong(i++, stockRoomID);
      }

      if (supplierID > 0)
      {
          stmt.setLong(i++, supplierID);
      }

      if (productGroupValues != null)
      {
          for (String value : productGroupValues)
          {
              stmt.setString(i++, value);
          }
      }

      if (productID > 0)
      {
          stmt.setLong(i++, productID);
      }

      if (productRankingID > 0)
      {
          stmt.setLong(i++, productRankingID);
      }

      if (MRPCodeID > 0)
      {
          stmt.setLong(i++, MRPCodeID);
      }

      if (customerRankingID > 0)
      {
          stmt.setLong(i++, customerRankingID);
      }

      if (customerID > 0)
      {
          stmt.setLong(i++, customerID);
      }

      if (originValues != null)
      {
          for (String value : originValues)
          {
              stmt.setString(i++, value);
          }
      }

      if (sqlWhere != null)
      {
          // Bound last because the generic WHERE clause was appended after every explicit filter;
          // i already points past them.
          doBindVariables(i, stmt, sc);
      }

      int idx = 1;
      rs = stmt.executeQuery();
      // getFetchSize is only an initial capacity hint; the list still grows with every row.
      al = new ArrayList(rs.getFetchSize());

      while (rs.next())
      {
          idx = 1;

          WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
          wol.setQuantityOrdered(rs.getInt(idx++));
          wol.setQuantityCancelled(rs.getInt(idx++));
          wol.setQuantityFilled(rs.getInt(idx++));
          wol.setProduct(new Product(rs.getLong(idx++)));
          wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
          wol.getProduct().setCode(rs.getString(idx++));
          wol.getSizeDefinition().setCode(rs.getString(idx++));
          wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
          wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
          wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
          wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));

          // wasNull refers to the customer column just read; a NULL customer yields null instead
          // of a customer with ID 0.
          if (rs.wasNull() == true)
          {
              wol.getWorkOrder().setCustomer(null);
          }

          // Throws if CUSTOMEROWNED is NULL; only "Y" maps to true.
          wol.getWorkOrder().setCustomerOwned((rs.getString(idx++).equals("Y")) ? true : false);
          wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
          wol.setQuantityPicked(rs.getInt(idx++));
          wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
          wol.getRequestedGrade().setCode(rs.getString(idx++));
          wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
          wol.setSystemUserID(rs.getLong(idx++));
          wol.setTimestamp(rs.getTimestamp(idx++));

          // A NULL purchase order line ID means the outer join found nothing, so the five purchase
          // order columns are skipped and the line keeps no purchase order line.
          long idPol = rs.getLong(idx++);

          if (rs.wasNull() == false)
          {
              PurchaseOrderLine pol = new PurchaseOrderLine(idPol);
              pol.setQuantityOrdered(rs.getInt(idx++));
              pol.setQuantityReceived(rs.getInt(idx++));
              pol.setQuantityCancelled(rs.getInt(idx++));

              PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(idx++));
              poh.setStatus(new Status(rs.getLong(idx++)));
              pol.setPurchaseOrderHeader(poh);

              wol.setPurchaseOrderLine(pol);
          }

          al.add(wol);
      }
  }
  catch (SQLException e)
  {
      ExceptionHandlerServer.handle(e);
  }
  finally
  {
      DbUtils.close(rs, stmt);
  }

  // Returns null when a SQLException is handled without being rethrown.
  return al;
}

	/**
	 * Splits a comma list, trims each entry and strips one pair of surrounding single quotes;
	 * "'x'" becomes x, while a lone "'" stays as it is.
	 */
	private static String[] splitInList(String list) {
		String[] values = list.split(",");
		for (int k = 0; k < values.length; k++) {
			String value = values[k].trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			values[k] = value;
		}
		return values;
	}

	/**
	 * Builds count comma-separated placeholders, e.g. 3 gives "?, ?, ?"; 0 gives an empty string.
	 */
	private static String inPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < count; k++) {
			sb.append(k == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	@Override
	public ArrayList<WorkOrderLine> getCollectionForWEB(Transaction trans, long workOrderID, long languageID) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	  	PreparedStatement stmt = null;
	  	ResultSet rs = null;
	  	
		try {
			try {
				String sqlStatement =
					"select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, P.CODE, " +
				    getCFsDescriptionSubSelect("WOL.PRODUCT_LINK_ID", "PRODUCT") +
				    ", " +
					"WOL.SIZEDEFINITION_LINK_ID, SDEF.CODE, " +
					getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") +
					", " +
					"WOL.FINISHINGMETHOD_ID, FM.CODE, " +
					getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
					", " +
					"WOL.REQUESTEDGRADE_ID, QG.CODE, " +
					getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE") +
					", " +
					"WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " +
					"from WORKORDERLINE WOL, PRODUCT P, " +
					"SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
					"where WOL.WORKORDER_ID = ? and " +
					"WOL.PRODUCT_LINK_ID = P.PRODUCT_ID and " +
					"WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID and " +
					"WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
					"WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";
                
                stmt= con.prepareStatement(sqlStatement);
                // The four language bindings feed the four description sub-selects, which precede
                // the work order ID in the statement text.
                stmt.setLong(1, languageID);
                stmt.setLong(2, languageID);
                stmt.setLong(3, languageID);
                stmt.setLong(4, languageID);
                stmt.setLong(5, workOrderID);
                
                rs = stmt.executeQuery();
                ArrayList<WorkOrderLine> result = new ArrayList<WorkOrderLine>();
                while (rs.next()) {
                	WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
                	wol.setProduct(new Product(rs.getLong(2)));
                	wol.getProduct().setCode(rs.getString(3));
                	String description = rs.getString(4);
                	// When no description exists in the session language's sub-select, a fallback
                	// lookup uses the current language of the session.
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getProduct().addDescription(new DescriptionObject('X', null, description));
                	wol.getProduct().setABCCode(description);  // ABCCode of product carries the product description

                	wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                	wol.getSizeDefinition().setCode(rs.getString(6));
                	description = rs.getString(7);
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "SIZEDEFINITION", wol.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                	
                	wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                	wol.getFinishingMethod().setCode(rs.getString(9));
                	description = rs.getString(10);
                	if (description == null)
                		description = DescriptionObjectPDHelper.getDescription(con, "FINISHINGMETHOD", wol.getFinishingMethod().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                	wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));

                	wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
                	wol.getRequestedGrade().setCode(rs.getString(12));
                	// The grade description gets no fallback, so it may stay null.
                	wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));

                	wol.setQuantityOrdered(rs.getInt(14));
                	wol.setQuantityFilled(rs.getInt(15));
                	wol.setQuantityCancelled(rs.getInt(16));
                	result.add(wol);
                }
                
                return result;
			} catch (SQLException e) {
			    ExceptionHandlerServer.handle(e);
			    return null;
			}
		} finally {
		  	 DbUtils.close(rs, stmt);
		}
	}

	

	/**
	 * Maps a criteria property to its column for the generic WHERE clause; the WO prefix matches
	 * the alias used in getWOLForPRGeneration. Unknown properties throw rather than producing an
	 * unfiltered query.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("purchaseRequestID")) {
			return "PURCHASEREQUEST_ID";
		}
		else
		if (property.equals("purchaseOrderLineID")) {
			return "PURCHASEORDERLINE_ID";
		}
	    else
	    if (property.equals("customer_link_id")) {
	       return "CUSTOMER_LINK_ID";
	    } else         
	    if (property.equals("customernumber"))
	    {
            return "CUSTOMER.CUSTOMERNUMBER";
        }

		// Reached only when none of the first three properties matched, since each of those
		// returns.
		if (property.equals("workOrderNumber")) {
			return "WO.WORKORDERNUMBER";
		} else
		if (property.equals("neededDate")) {
			return "WO.NEEDEDDATE";
		} else
		if (property.equals("referenceNumber")) {
			return "WO.REFERENCENUMBER";
		} else
		if (property.equals("deliverFrom")) {
			return "WO.DELIVERFROM";
		} else
		if (property.equals("status")) {
			return "WO.STATUS_ID";
		} else
		if (property.equals("origin")) {
			return "WO.ORIGIN";
		} else
		if (property.equals("WORKORDER")) {
			return "A.WORKORDER_ID";
		} else
		if (property.equals("product")) {
			return "PRODUCT_LINK_ID";
		} else
		if (property.equals("sizeDefinition")) {
			return "SIZEDEFINITION_LINK_ID";
		} else
		if (property.equals("qualityGrade")) {
			return "REQUESTEDGRADE_ID";
		} else
		if (property.equals("codeUniquely")) {
			return "CODEUNIQUELY";
		}else
		if (property.equals("processingstockroom_id")) {
			return "WO.PROCESSINGSTOCKROOM_ID";
		}else        
	    if (property.equals("APPROVALUSERNAME")) {
		    return "SYSTEMUSER.USERNAME";
		}	else
	    if (property.equals("APPROVALFULLUSERNAME")) {
		    return "SYSTEMUSER.FULLNAME";
	    }
		 
		throw new IllegalArgumentException("Wrong property : " + property);
	}

  /**
   * Moves matching lines from the source to the destination finishing method, but only on work
   * orders in status "10" or "20". Returns a two-element list: [updated count, count skipped on
   * duplicate index].
   */
  @Override
  public ArrayList changeFinishingMethod(Transaction trans, long dipID,
    long customerID, long productID, long sizeID, long sourceFinMethID,
    long destinationFinMethID, long sizeStarID) throws
    ServerArchipelException {

    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpd = null;
    ResultSet rs = null;
    int countUpdated = 0;
    int countNotUpdated = 0;
    ArrayList result = null;
    try {
      // Two branches are combined with union all. The first finds lines on work orders linked to a
      // wearer employment at distribution point dipID. The second finds lines on work orders with
      // no wearer employment (null or 0) that belong to customerID. When sizeID equals sizeStarID
      // the size condition is left out of both branches, so lines of every size match.
      stmt = conn.prepareStatement(
          "select wl.workorderline_id " +
          "\tfrom workorder w, workorderline wl, weareremployment we " +
          "\twhere w.workorder_id = wl.workorder_id and " +
          "\t\t\t\tw.weareremployment_link_id = we.weareremployment_id and " +
          "\t\t\t\twe.distributionpoint_id = ? and " +
          "\t\t\t\twl.product_link_id = ? and " +
          (sizeID != sizeStarID ? "\t\t\t\twl.sizedefinition_link_id = ? and " : "") +
          "\t\t\t\twl.finishingmethod_id = ? and " +
          "\t\t\t\tw.status_id in (?, ?) " +
          "union all " +
          "select wl.workorderline_id " +
          "\tfrom workorder w, workorderline wl " +
          "\twhere w.workorder_id = wl.workorder_id and " +
          "\t\t\t\tnvl(w.weareremployment_link_id, 0) = 0 and " +
          "\t\t\t\tw.customer_link_id = ? and " +
          "\t\t\t\twl.product_link_id = ? and " +
          (sizeID != sizeStarID ? "\t\t\t\twl.sizedefinition_link_id = ? and " : "") +
          "\t\t\t\twl.finishingmethod_id = ? and " +
          "\t\t\t\tw.status_id in (?, ?)");
      stmtUpd = conn.prepareStatement(
          "update workorderline " +
          "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
          "\twhere workorderline_id = ?");
      // Parameters are bound in the order the placeholders appear in the SQL. The optional size
      // value must be bound in each branch exactly when its condition was added, or every later
      // index shifts by one.
      int i = 1;
      stmt.setLong(i++, dipID);
      stmt.setLong(i++, productID);
      if (sizeID != sizeStarID)
        stmt.setLong(i++, sizeID);
      stmt.setLong(i++, sourceFinMethID);
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
      stmt.setLong(i++, customerID);
      stmt.setLong(i++, productID);
      if (sizeID != sizeStarID)
        stmt.setLong(i++, sizeID);
      stmt.setLong(i++, sourceFinMethID);
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
      stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
      //EXECUTE
      rs = stmt.executeQuery();
      while (rs.next()) {
        try {
          stmtUpd.setLong(1, destinationFinMethID);
          stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
          stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          stmtUpd.setLong(4, rs.getLong(1));
          stmtUpd.executeUpdate();
          countUpdated++;
        } catch (Exception ex) {
          // A duplicate-index error means the target combination already exists for that line. The
          // line is counted as not updated and the loop continues with the next row.
          if (ex instanceof SQLException &&
              ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
            countNotUpdated++;
          } else {
            // Any other error closes the cursor and both statements before rethrowing. The finally
            // block closes them again.
            DbUtils.close(rs, stmt);
            if (stmtUpd != null) {
              stmtUpd.close();
            }
            throw ex;
          }
        }
      }

      // The counts are stored only after every selected row has been processed.
      result = new ArrayList(2);
      result.add(Integer.valueOf(countUpdated));
      result.add(Integer.valueOf(countNotUpdated));
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(stmtUpd);
    }
    return result;
  }

  @Override
  public void updateSubstituteQuantity(Transaction trans, long workOrderLineID, int quantity) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      // Subtracts quantity from QUANTITYSUBSTITUTE, but never lets it go below zero. With 8 and
      // quantity 5 it becomes 3; with 3 and quantity 5 it becomes 0. The same value is therefore
      // bound to both the comparison and the subtraction.
      String sqlStatement =
          " UPDATE WORKORDERLINE " +
          " SET WORKORDERLINE.QUANTITYSUBSTITUTE = (case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? then 0 else WORKORDERLINE.QUANTITYSUBSTITUTE - ? end), " +
          " WORKORDERLINE.TIMESTAMP          = ?, " +
          " WORKORDERLINE.SYSTEMUSER_ID      = ? " +
          " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setInt(1, quantity);
      stmt.setInt(2, quantity);
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, getSession().getSysUserProfile().getID());
      stmt.setLong(5, workOrderLineID);
      stmt.execute();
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

  @Override
  public WorkOrderLine getWorkOrderLineForReplacement(Transaction trans, long workOrderID, long productID, long sizeID, long finishingMethodID, long reasonCodeID) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select a.workorderline_id from workorderline a where a.workorder_id = ? and a.product_link_id = ? and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? and a.reasoncode_id = ? ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, workOrderID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finishingMethodID);
      stmt.setLong(5, reasonCodeID);
      rs = stmt.executeQuery();

      // Only the first matching row is loaded; any further matches are ignored.
      if (!rs.next())
        return null;
      WorkOrderLine o = new WorkOrderLine(rs.getLong(1));
      load(trans, o);
      return o;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public boolean isWorkOrderLineFromPLPC(Transaction trans, long workOrderLineID) throws ServerArchipelException
  {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
          // A product list entry matches on customer, product and finishing method. Its size must
          // equal the line's size, unless the entry's size code is '*', which matches any size.
          // The entry must be active today, with both date bounds inclusive.
          String sqlStatement = "select a.productlistpercustomer_id from productlistpercustomer a, workorderline b, sizedefinition c, workorder d where b.workorderline_id = ? and b.workorder_id = d.workorder_id and d.customer_link_id = a.customer_id and a.sizedefinition_id = c.sizedefinition_id and b.product_link_id = a.product_id and ((b.sizedefinition_link_id = a.sizedefinition_id) or (c.code = '*')) and b.finishingmethod_id = a.finishingmethod_id and a.dateactive <= ? and a.dateinactive >= ? ";

          stmt = con.prepareStatement(sqlStatement);

          stmt.setLong(1, workOrderLineID);
          stmt.setDate(2, new Date(System.currentTimeMillis()));
          stmt.setDate(3, new Date(System.currentTimeMillis()));

          rs = stmt.executeQuery();
          if(!rs.next()) return false;
          return true;
      } catch(Exception e){
          ExceptionHandlerServer.handle(e);
          return false;
      } finally
      {
          DbUtils.close(rs, stmt);
      }
  }

  /**
   *
   * @param invoiceBU BusinessUnit
   * @param customer Customer
   * @param startDate Date
   * @param endDate Date
   * @param tgForecastGen If invoice forecast is generated from server
   * @param customerActivities Activities the customer is invoiced for.
   *                           if null or empty, the customer is invoiced for all activities.
   * @return ArrayList of the work order lines to invoice
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction
      trans, BusinessUnit invoiceBU, Customer customer, Date startDate,
      Date endDate, boolean tgForecastGen, ArrayList customerActivities, boolean loadWOLE
      ) throws
      ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList wols = null;
    // A null or empty activity list means no activity filter is added and no activity parameters
    // are bound.
    boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;

    try {
      String sqlStatement =
        "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE,  " +
        "WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
        (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
        "from WORKORDER WO ";
      // Outside forecast generation the work order rows are locked so they cannot be invoiced
      // twice: with holdlock/rowlock hints on non-Oracle servers, and with "for update" on Oracle.
      if (!tgForecastGen) {
        sqlStatement += (isOracleServer() ? "" : " with (holdlock,rowlock) ");
      }
      sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
              (loadWOLE ? "left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" : "") +
              (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
              " where " +
              (isInvoicedPerActivity ? 
                      " PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and  PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " and " : " ") +
              (invoiceBU != null ? " (WO.INVOICEBUSINESSUNIT_ID = ? or WO.BUSINESSUNIT_ID = ? or WO.INTERNALPROCESSINGBU_ID = ?) and " : "") +
              " WO.CUSTOMER_LINK_ID = ? and " +
              (isOracleServer() ? (" ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or (WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and " +
               " TRUNC(WO.COMPLETIONDATE) <= ? and ") :
               (" CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,WO.COMPLETIONDATE))) >= ? AND " +
                " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,WO.COMPLETIONDATE))) <= ? AND "));
      // Outside forecast generation only work orders not yet attached to an invoice header are
      // selected. A forecast also includes work orders that are already invoiced.
      if (!tgForecastGen) {
        sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
      }
      // Origin 6 lines count only when their filled quantity is positive, and origin 7 lines only
      // when their returned quantity is positive. Direct-invoice work orders are excluded.
      sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
          "WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
          "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
          "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
          "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
      if (!tgForecastGen) {
        sqlStatement += (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");
      }
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // One activity ID is bound per placeholder generated for customerActivities, in iteration
      // order.
      if (isInvoicedPerActivity) {
        Iterator cua = customerActivities.iterator();
        while (cua.hasNext()) {
          stmt.setLong(index++, ((CustomerActivities)cua.next()).getActivity().getID());
        }
      }
      // The same business unit is bound three times, so a work order matches if it is the invoice,
      // owning or internal processing business unit.
      if (invoiceBU!=null) {
          stmt.setLong(index++, invoiceBU.getID());
          stmt.setLong(index++, invoiceBU.getID());
          stmt.setLong(index++, invoiceBU.getID());
      }
      // Binding order follows the Oracle date clause: customer, flag 0, startDate, flag 1,
      // endDate, endDate.
      stmt.setLong(index++, customer.getID());
      stmt.setLong(index++, 0);
      stmt.setDate(index++, startDate);
      stmt.setLong(index++, 1);
      stmt.setDate(index++, endDate);
      stmt.setDate(index++, endDate);
      // These are the two origin values, in the same order as the origin conditions in the SQL.
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);
      stmt.setLong(index++,
                   AppServer.getInstance().getStatusID("WO", "30",
          getSession().getLocale()));

      rs = stmt.executeQuery();

      wols = getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
      return wols;
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
     *
     * @param invoiceBU BusinessUnit
     * @param customer Customer
     * @param routeID long
     * @param tgForecastGen If invoice forecast is generated from server
     * @return ArrayList of the work order lines to invoice
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans,
            BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE) throws ServerArchipelException {
        // Delegates with the route check enabled.
        return getLinesToInvoiceForSalesCreditNotes(trans, invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
    }

    @Override
    public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans,
            BusinessUnit invoiceBU, Customer customer, long routeID, boolean tgForecastGen, boolean loadWOLE, boolean shouldCheckRoute)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList wols = null;

        try {
            String sqlStatement =
                    "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, WOL.SALESPRICE, "
                    + " WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID "
                    + (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
                    "from WORKORDER WO ";
            if (!tgForecastGen) {
                sqlStatement += (isOracleServer() ? "" : " with (holdlock,rowlock) ");
            }

            sqlStatement += ", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL "
                    + (loadWOLE ? "left outer join WORKORDERLINEEMBLEM WOLE    on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null) " : "")
                    + "where "
                    + "WO.INVOICEBUSINESSUNIT_ID = ? and "
                    + "WO.CUSTOMER_LINK_ID = ? and ";
            if (shouldCheckRoute) {
                // A work order with no route (null or 0) matches any routeID. Otherwise its route
                // must equal routeID.
                sqlStatement += "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
            }
            if (!tgForecastGen) {
                sqlStatement += "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
            }
            sqlStatement += "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND "
                    + "WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND "
                    + "WO.WORKORDER_ID = WOL.WORKORDER_ID AND "
                    + "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "order by WO.ORIGIN, WO.WORKORDERNUMBER, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
            if (!tgForecastGen) {
                sqlStatement += (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // invoiceBU is dereferenced here without a null check, so this variant needs a
            // business unit. Unlike the date-based variant, it always filters on the invoice
            // business unit.
            stmt.setLong(index++, invoiceBU.getID());
            stmt.setLong(index++, customer.getID());
            // The route value is bound only when its condition was added, keeping the origin and
            // status indexes in line.
            if (shouldCheckRoute) {
                stmt.setLong(index++, routeID);
            }
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

            rs = stmt.executeQuery();

            wols = getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);
            return wols;
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

  /**
   * Get all the workOrderLines ready for invoice by creating a sales credit note.
   * @param	invoiceBU The invoice business unit to which the current sales credit note belongs
   */
  @Override
  public ArrayList getLinesToInvoiceForSalesCreditNotes(Transaction trans, BusinessUnit invoiceBU, Customer customer,
          ArrayList workOrders, boolean loadWOLE) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The column order here is what getWOLinesFromRS reads by position: columns 1-14 are always
      // read, 15-24 are the extended columns, 25-26 are discount and business unit, and 27-30 are
      // the emblem columns that exist only when loadWOLE is true. Adding or moving a column means
      // shifting every index after it. The emblem join is a left outer join, so a line without a
      // matching emblem still comes back, with null emblem columns. On Oracle the rows are locked
      // with "for update", so the locks last until the transaction ends.
      String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, "
              + "WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, "
              + "WOL.SALESPRICE,  WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, "
              + "DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, WO.WORKORDERNUMBER, "
              + "WOL.QUANTITYRETURNED, WO.REMARK, WO.ROUTECONTROL_ID, WO.MOUNTINGORDER_ID, "
              + "WO.PROCESSINGSTOCKROOM_ID, WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, "
              + "WOL.REASONCODE_ID, WO.NEEDEDDATE, WO.DRIVERSALES, WO.WORKORDERPICKED, P.DELIVERFROMONPICKLISTRSC_SN, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID "
              + (loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "")
              + "from WORKORDER WO, DISTRIBUTIONPOINT DIP, "
              + "WORKORDERLINE WOL"
              + (loadWOLE
              ? " left outer join WORKORDERLINEEMBLEM WOLE on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND WOLE.PRODUCT_ID is not null AND WOLE.SIZEDEFINITION_ID is not null)" : "")
              + ", PRODUCT P "
              + "where WO.CUSTOMER_LINK_ID = ? and "
              + getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false) + " AND "
              + "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND "
              + "WO.WORKORDER_ID = WOL.WORKORDER_ID AND "
              + "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
              + "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID "
              + "order by WO.ORIGIN, WO.WORKORDERNUMBER, "
              + "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID "
              + (isOracleServer() ? "for update of WO.WORKORDER_ID " : "");

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The bind order must follow the placeholders: customer first, then the two origin values.
      // getEquivalentINStatement is built into the SQL text and takes no bind here.
      stmt.setLong(index++, customer.getID());
      // origin codes: lines with filled quantity, lines with returned quantity
      stmt.setInt(index++, 6);
      stmt.setInt(index++, 7);

      rs = stmt.executeQuery();

      // loadExtended must be true here because this query selects the extended columns 15-24
      // before discount.
      return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Constructs an ArrayList of WorkOrderLines from a ResultSet
   * @param	rs The ResultSet
   * @return An ArrayList of WorkOrderLines
   */
  private ArrayList getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU,
          boolean loadExtended, boolean loadWOLE) throws SQLException, ServerArchipelException {
    // The fetch size is only a starting capacity. It may be 0, and the list still grows as rows
    // are added.
    ArrayList al = new ArrayList(rs.getFetchSize());
    ArrayList allEmblems = null;
    while (rs.next()) {
      // A new WorkOrderLine is created for every row. With loadWOLE, a line that has several
      // emblems therefore comes back as several WorkOrderLine objects with the same ID, each
      // holding one emblem.
      WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
      wol.setProduct(new Product(rs.getLong(2)));
      wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
      wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
      wol.setQuantityFilled(rs.getInt(5));
      wol.setSalesPrice(rs.getDouble(6));
      wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
      wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
      wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
      wol.getWorkOrder().setOrigin(rs.getInt(10));
      wol.getWorkOrder().setCompletionDate(rs.getDate(11));
      wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
      wol.getWorkOrder().setCustomer(customer);
      wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
      wol.getWorkOrder().setRemark(rs.getString(14));
      // Columns are read by index, so reading 13 after 14 does not matter.
      wol.setQuantityReturned(rs.getInt(13));

      // When loadExtended is false, discount and business unit are read starting at column 15.
      // When it is true, they start at 25. The query must select columns to match.
      int index = 15;
      if (loadExtended) {
        // wasNull must be checked right after each getLong, because getLong returns 0 for SQL
        // NULL. Without the check, a null route control, mounting order or stock room would become
        // an object with ID 0.
        long routeControlID = rs.getLong(15);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
        }

        long mountingOrderID = rs.getLong(16);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
        }

        long stockRoomID = rs.getLong(17);
        if (!rs.wasNull()) {
          wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
        }

        wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
        // A NULL in CODEUNIQUELY or DRIVERSALES (line 140) throws a NullPointerException here.
        // That fails the whole call, because these reads sit outside the inner try.
        wol.setCodeUniquely(rs.getString(19).equalsIgnoreCase("Y"));
        wol.setReasonCode(new ReasonCode(rs.getLong(20)));
        wol.getWorkOrder().setNeededDate(rs.getDate(21));
        wol.getWorkOrder().setDriverSales(rs.getString(22).equalsIgnoreCase("Y"));
        try {
          // The constant is on the left so a NULL WORKORDERPICKED reads as false. If either of
          // these two reads throws, the other values already set on the line are kept.
          wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
          wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
        } catch (Exception e) {
          // failures on these two columns are ignored
        }

        index = 25;
      }
      wol.setDiscount(rs.getDouble(index++));
      wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

      if (loadWOLE) {
        allEmblems = wol.getAllEmblems();
        // Because wol is new on every row, getAllEmblems is expected to return null here. The list
        // then always starts empty.
        if (allEmblems == null) {
          allEmblems = new ArrayList<WorkOrderLineEmblem>();
        }
        // -1 marks an emblem built from the query rather than one loaded by its own ID.
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1L);
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          wole.setProduct(new Product(id));
        } else {
          wole.setProduct(null);
        }
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          wole.setSizeDefinition(new SizeDefinition(id));
        } else {
          wole.setSizeDefinition(null);
        }
        wole.setQtyIssued(rs.getInt(index++));
        wole.setSalesPrice(rs.getDouble(index++));
        allEmblems.add(wole);
        wol.setAllEmblems(allEmblems);
      }
      al.add(wol);
    }
    return al;

  }

  @Override
  public int getHighestPriorityReserved(Transaction trans, long workOrderLineID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // min(PRIORITY) gives the highest priority, which means a lower number ranks higher. An
      // aggregate without group by always returns one row, so when there are no reservations the
      // result is SQL NULL and getInt gives 0. The "No_data_found" branch does not fire in that
      // case.
      String sqlStatement = "select min(QG.PRIORITY) "
              + "from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG "
              + "where WOLR.WORKORDERLINE_ID = ? "
              + "and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
              + "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderLineID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
      }
      return rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int updateWorkOrderLineFromAxapta(Transaction trans, long woNumber, String productCode,
          String sizeCode, String modifCode, String reasonCode, Date slaDeliveryDate,
          Date expectedCompletedDate) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    String sqlStatement = "";
    int i;
    int rows = 0;
    try {
      // An empty or "0" modification code selects the second statement. Any other code must match
      // the modification at sequence number 3. The two conditions are exact complements, so
      // exactly one statement is built. A null modifCode throws a NullPointerException here, and
      // that is reported as a failure with 0 rows returned.
      if (!modifCode.equals("") && !modifCode.equals("0")) {
        sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, "
                + (expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
                + "     systemuser_id = ?, timestamp = ? "
                + "where workorderline_id in (select wol.workorderline_id "
                + "                           from workorder wo, workorderline wol, workorderlinemodification wolm, "
                + "                                 product p, sizedefinition s, modification m, reasoncode r "
                + "                           where wo.workorder_id = wol.workorder_id and "
                + "                           \t\t\twol.workorderline_id = wolm.workorderline_id and "
                + "                           \t\t\twol.product_link_id = p.product_id and "
                + "                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and "
                + "                           \t\t\twolm.modification_id = m.modification_id and "
                + "                           \t\t\twol.reasoncode_id = r.reasoncode_id and "
                + "                           \t\t\two.workordernumber = ? and "
                + "                           \t\t\tp.code = ? and "
                + "                           \t\t\ts.code = ? and "
                + "                           \t\t\tr.code = ? and "
                + "                           \t\t\tm.code = ? and "
                + "                           \t\t\twolm.sequencenumber = 3)";
      }
      if (modifCode.equals("") || modifCode.equals("0")) {
        // With no modification code, only lines that have no modification at sequence number 3 are
        // updated. Lines with no modifications at all also count.
        sqlStatement = "update workorderline set workorderline.sladeliverydate = ?, "
                + (expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
                + "     systemuser_id = ?, timestamp = ? "
                + "where workorderline_id in (select wol.workorderline_id "
                + "                           from workorder wo, workorderline wol,  "
                + "                           \t\t\tproduct p, sizedefinition s, reasoncode r "
                + "                           where wo.workorder_id = wol.workorder_id and "
                + "                           \t\t\twol.product_link_id = p.product_id and "
                + "                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and "
                + "                           \t\t\twol.reasoncode_id = r.reasoncode_id and "
                + "                           \t\t\two.workordernumber = ? and "
                + "                           \t\t\tp.code = ? and "
                + "                           \t\t\ts.code = ? and "
                + "                           \t\t\tr.code = ? and "
                + "                           \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm "
                + "                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or "
                + "                           \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm "
                + "                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id and "
                + "                           \t\t\t                    wolm.sequencenumber = 3) ) )";
      }
      stmt = con.prepareStatement(sqlStatement);
      i = 1;
      // Placeholders are counted with i because the expected-date column is optional. The extra
      // modification code bind must stay last, matching m.code at the end of the first statement.
      stmt.setDate(i++, slaDeliveryDate);
      if (expectedCompletedDate != null) {
        stmt.setDate(i++, expectedCompletedDate);
      }
      stmt.setLong(i++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(i++, woNumber);
      stmt.setString(i++, productCode);
      stmt.setString(i++, sizeCode);
      stmt.setString(i++, reasonCode);
      if (!modifCode.equals("") && !modifCode.equals("0")) {
        stmt.setString(i++, modifCode);
      }
      rows = stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    // Returns the number of updated lines. This is 0 both when nothing matched and when the update
    // failed.
    return rows;
  }

  /**
   * Get a work order line for rental quantity adjustment view.
   * @param	trans An archipel transaction (with active connection to RDBMS).
   * @param	workOrderID The work order id of the work order line to get
   * @param	rentalQuantityAdjustmentID The id of the rentalQuantityAdjustment from which the wol is parent
   * @return	WorkOrderLine A work order line containing the queried data
   */
  @Override
  public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(Transaction trans,
          long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    int idx;
    WorkOrderLine wol = null;
    try {
      String sqlStatement
              = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery "
              + "from workorderline wol, product p where wol.product_link_id=p.product_id and "
              + "\t\t\t wol.workorder_id = ? "
              + "      and wol.rentalqtyadjustment_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setLong(idx++, rentalQuantityAdjustmentID);

      rs = stmt.executeQuery();
      // Only the first matching row is used. The result is null when nothing matches or the query
      // fails.
      if (rs.next()) {
        idx = 1;
        wol = new WorkOrderLine(rs.getLong(idx++));
        wol.setQtyMounted(rs.getInt(idx++));
        wol.setQuantityOrdered(rs.getInt(idx++));
        wol.setQtyFirstDelivery(rs.getInt(idx++));
        wol.setProduct(new Product(rs.getLong(idx++)));
        wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wol;
  }

  @Override
  public boolean isSales(Transaction trans, long reasonCodeID, long wolID)
          throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean resultOk = false;
    // The same date is bound for both ends of the active period, so the product list entry must be
    // active today, inclusive. java.sql.Date built from the current time keeps the time of day, so
    // how it compares to stored dates depends on the database driver.
    Date today = new Date(System.currentTimeMillis());

    try {
      sqlStatement = " select plpc.automaticsales "
              + "  from productlistpercustomer plpc , workorderline wol "
              + "  ,   workorder wo, sizedefinition sd "
              + "  where plpc.product_id = wol.product_link_id and  "
              + "(sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   "
              + "plpc.finishingmethod_id = wol.finishingmethod_id and  "
              + "plpc.sizedefinition_id=sd.sizedefinition_id and   "
              + "wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and plpc.dateactive <= ? and plpc.dateinactive >= ? and   "
              + "plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, today);
      stmt.setDate(2, today);
      stmt.setLong(3, wolID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        resultOk = rs.getString(1) != null && rs.getString(1).equals("Y");
      }

      // The statement and result set are closed before being replaced, so the first pair is not
      // leaked. The finally block closes only the second pair.
      if (!resultOk) { // we check if the reason code is a sales code
        DbUtils.close(rs, stmt);
        stmt = con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
        stmt.setLong(1, reasonCodeID);

        rs = stmt.executeQuery();

        if (rs.next()) {
          // The line counts as a sale when the reason code's inventory trigger is 9. This check
          // runs only when no automatic-sales product list entry applies.
          resultOk = rs.getInt(1) == 9;
        }
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultOk;
  }

  @Override
  public void updatePriceAndDiscount(Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;

    try {
      String sqlStatement = " UPDATE WORKORDERLINE "
              + "SET  SALESPRICE = ?, "
              + " DISCOUNTPERCENTAGE= ?, "
              + " WORKORDERLINE.TIMESTAMP = ?, "
              + " WORKORDERLINE.SYSTEMUSER_ID = ? "
              + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDouble(1, wol.getSalesPrice());
      stmt.setDouble(2, wol.getDiscount());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, getSession().getSysUserProfile().getID());
      stmt.setLong(5, wol.getID());

      // The update affects no row if the ID does not exist, and nothing reports that.
      stmt.execute();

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

  @Override
  public int getParentOrigin(Transaction trans, long wolID) throws ServerArchipelException {
    Connection con = trans.getConnection();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    // -1 is returned when the line is not found or the query fails.
    int origin = -1;
    try {
      sqlStatement = " select wo.origin "
              + "  from workorderline wol, workorder wo "
              + "  where wol.workorder_id = wo.workorder_id "
              + "  and wol.workorderline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wolID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        origin = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return origin;
  }

  @Override
  public ArrayList getWorkOrderLinesForMountingOrder(Transaction trans, long pickListLineID)  throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    WorkOrderLine wol = null;
    int idx;
    long id;
    try {
      // Matches active work order lines of origin 10 or 6 linked to the given pick list line,
      // limited to pick lists of origin 2. The line with the most still to pick comes first.
      String sqlStatement = 
           " SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID,  "+
           "\t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "+
           " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "+
           " WHERE PLO.PICKLISTLINE_ID = ? "+
           "        AND PLO.BASELINETABLE = ? " +
           "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
           "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
           "        AND PL.PICKLIST_ID = P.PICKLIST_ID "+
           "        AND PLO.BASELINETYPE = WO.ORIGIN " +
           "        AND WO.ORIGIN IN( 10, 6 )" +
           "   \t\t\tAND P.ORIGIN =  2" +
           "        AND WO.WORKORDER_ID = WOL.WORKORDER_ID "+
           " ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, pickListLineID);
      stmt.setString(idx++, "WORKORDERLINE");

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      while (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        id = rs.getLong(index++);
        wol.setID(id);
        wol.setQtyFirstDelivery(rs.getInt(index++));
        wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
        wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
        wol.getWorkOrder().setOrigin(rs.getInt(index++));
        wol.setQuantityOrdered(rs.getInt(index++));
        wol.setQuantityCancelled(rs.getInt(index++));
        result.add(wol);
      }
    } catch (Exception e){
      // Errors are passed to the handler and the rows read so far are returned instead of a
      // failure.
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  
  @Override
  public ArrayList getWOLsForRegisterStockMovements(Transaction trans, long woID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    WorkOrderLine wol = null;
    int idx;
    try {
      String sqlStatement =
              "select t.stockroomlocation_id, " +
              "       pl.stockreservationpergrade_id, " +
              "       wol.workorderline_id, " +
              "       wol.quantityfirstdelivery, " +
              "       wol.reasoncode_id, " +
              "       wol.codeuniquely,"+
              " \t\t\t\twol.salesitem,"+
              "\t\t\t\twol.quantitymounted "+
              "  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc "+
              "  left outer join truck t on t.code = rc.truckcode"+
              "                          and t.plant_id = rc.plant_id "+
              " where wo.workorder_id = ? "+
              "   and wol.workorder_id = wo.workorder_id "+
              "   and rc.routecontrol_id = wo.routecontrol_id "+
              "   and r.route_id = rc.route_id "+
              "   and po.baselinetype = 10 " +
              "  and po.baselinetable_link_id=wol.workorderline_id "+
              "   and po.baselinetable='WORKORDERLINE' "+
              "   and pl.picklistline_id = po.picklistline_id ";
      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, woID);

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      while (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        // The truck is outer-joined, so its location may be null; wasNull tells a missing truck
        // apart from an ID of 0, and only then is a size definition set.
        long locID = rs.getLong(index++);
        if(!rs.wasNull())
        {        	
          wol.setSizeDefinition(new SizeDefinition(locID));
        }
        // The reservation-per-grade ID is carried in the finishing method object.
        wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        wol.setID(rs.getLong(index++));
        wol.setQtyFirstDelivery(rs.getInt(index++));
        wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
        // Any value other than "Y", in any case, maps to false; a null column throws here and the
        // list built so far is returned.
        wol.setCodeUniquely(rs.getString(index++).equalsIgnoreCase("Y"));
        wol.setSalesItem(rs.getString(index++).equalsIgnoreCase("Y"));
        wol.setQtyMounted(rs.getInt(index++));
        result.add(wol);
      }
    } catch (Exception e){
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  
  @Override
  public boolean existsWOsForPurchaseOrderHeaders(Transaction trans, ArrayList purchaseOrderHeaders) throws ServerArchipelException
  {
    // A null or empty list returns false without a query, which also avoids an empty IN clause.
    if(purchaseOrderHeaders==null || purchaseOrderHeaders.size() == 0)
    {
		return false;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    try
    {
      sqlStatement = "   select count(1) "+
                     "    from workorderline wol, purchaseorderline pol, purchaseorderheader poh "+
                     "   where wol.purchaseorderline_id = pol.purchaseorderline_id "+
                     "     and pol.purchaseorderheader_id = poh.purchaseorderheader_id "+
                     "     and poh.purchaseorderheader_id in ("+
                     getParams(purchaseOrderHeaders.size())+
                     ") ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      Iterator it = purchaseOrderHeaders.iterator();
      while(it.hasNext())
      {
        // Each element must be a Long; any other type throws and the method returns false.
        stmt.setLong(index++, ((Long)it.next()).longValue());
      }
      rs = stmt.executeQuery();
      if(rs.next())
      {
        // The count query always returns one row, so the else branch is not reached in practice.
        return rs.getInt(1) != 0;
      }
      else
      {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally{
      DbUtils.close(rs, stmt);
    }
  }

  
  @Override
  public ArrayList getPurchaseWorkOrderLinesWebSrv( Transaction trans, long purchaseOrderLineID) throws ServerArchipelException
  {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList al = new ArrayList();
	  try {				
		  // Only IDs are loaded; all other fields of each line are left unset.
		  String sqlStatement = "select w.workorderline_id from workorderline w where w.purchaseorderline_id = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, purchaseOrderLineID);
		  rs = stmt.executeQuery();
		  WorkOrderLine line;
		  while(rs.next())
		  {
			  line = new WorkOrderLine();
			  line.setID(rs.getLong(1));
			  al.add(line);
		  }
	  } catch (Exception e) {
		  // On error the handler runs and whatever lines were collected are still returned.
		  ExceptionHandlerServer.handle(e);
	  } finally{
		  DbUtils.close(rs, stmt);
	  }
	  return al;
	}

  
  @Override
  public int updateIssuedQuantitiesForActiveStockPicking(Transaction trans, long pickListID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    int noOfRecs = 0;
    try
    {
      // For work orders of origin 10 the filled quantity becomes the first-delivery quantity; for
      // any other origin it becomes ordered minus cancelled, e.g. 20 ordered and 5 cancelled gives
      // 15.
      String sqlStatement = " UPDATE WORKORDERLINE WOL  "+
                            " SET"+
                            "   WOL.QUANTITYFILLED = DECODE( "+
                            "                      (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), 10, "+
                            "                        WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) ) "+
                            " WHERE WOL.WORKORDERLINE_ID IN "+
                            " (SELECT WOL.WORKORDERLINE_ID "+
                            " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO    "+
                            " WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID"+
                            "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID "+
                            " AND PLLAS.PICKLIST_ID = ? "+
                            "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) "+
                            "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                            "   AND PLOAS.BASELINETYPE = WO.ORIGIN "+
                            ")  ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");
      // Returns the number of lines changed, 0 when nothing matched or the update failed.
      noOfRecs = stmt.executeUpdate();
      if (logger.isDebugEnabled())
          logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
	}
	catch(Exception e)
	{
	  ExceptionHandlerServer.handle(e);
	  return noOfRecs;
	}
	finally
	{
      DbUtils.close(stmt);
	}
	return noOfRecs;
  }

  
  @Override
  public ArrayList getSRGForPickedSN(Transaction trans, long woID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      String sqlStatement =
              "select pl.stockreservationpergrade_id, po.qtypicked "+
              "  from  workorderline wol, picklistlineorigin po, picklistline pl "+
              " where  po.baselinetype = 6"+
              "   and po.baselinetable_link_id=wol.workorderline_id "+
              "   and po.baselinetable='WORKORDERLINE' "+
              "   and pl.picklistline_id = po.picklistline_id "+
              "   and wol.workorderline_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The ID is matched against the work order line ID, not the work order ID.
      stmt.setLong(idx++, woID);
      rs = stmt.executeQuery();
      if(rs.next())
      {
        // Only the first row is read; the pair holds the reservation-per-grade ID and the picked
        // quantity, so the result has zero or one entry.
        ArrayList result1 = new ArrayList(2);
        result1.add(Long.valueOf(rs.getLong(1)));
        result1.add(Integer.valueOf(rs.getInt(2)));
        result.add(result1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return result;
    } finally{
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  
  @Override
  public boolean isWorkOrderLineLinkedToPickList(Transaction trans, long workOrderLineID,  ArrayList possibleStatuses) throws ServerArchipelException
  {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean result = false;
      try {
    	  String sqlStatement=  
                  " SELECT COUNT(*)  FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "+
                  (possibleStatuses!=null ? ", STATUS S " : "")+
                  " WHERE WOL.WORKORDERLINE_ID = ? "+
                  "        AND PLO.BASELINETABLE = ? " +
                  "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
                  "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                  "        AND PL.PICKLIST_ID = P.PICKLIST_ID " +
                  (possibleStatuses!=null ? 
                          " AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND "+ ABSUtil.prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size()) 
                        : "");
          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;
          stmt.setLong(idx++, workOrderLineID);
          stmt.setString(idx++, "WORKORDERLINE");
		  if(possibleStatuses!=null)
		  {
			  for(int i=0;i<possibleStatuses.size();i++)
			  {
                  // Status parameters are bound after the line ID and table name, in list order,
                  // each turned into a string.
                  stmt.setString(idx++, possibleStatuses.get(i) + "");
			  }
		  }
          rs = stmt.executeQuery();
		  // COUNT always returns one row, so no check of next() is needed.
		  rs.next();
		  if(rs.getInt(1)>0)
		  {
              result = true;
		  }
	  } catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		  return result;
	  } finally{
		  DbUtils.close(rs, stmt);
	  }
	  return result;
  }

  
  @Override
  public WorkOrderLine getStockDeliveryLine(Transaction trans, long workOrderID, long productID,
          long sizeDefinitionID, long qualityGradeID )  throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderLine wol=null;
    int idx;
    long id;
    try {
		// The requested grade is loaded first so its priority can bound the search.
		QualityGrade qq=new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(trans, qq);
      String sqlStatement =  

                  " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY "+
                  " FROM WORKORDERLINE WOL, QUALITYGRADE Q "+
                  " WHERE "+
                  " WOL.WORKORDER_ID = ? "+
                  " AND WOL.PRODUCT_LINK_ID = ? "+
                  " AND WOL.SIZEDEFINITION_LINK_ID = ? "+
                  " AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID "+
                  " AND Q.PRIORITY >= ? "+
                  " ORDER BY Q.PRIORITY ASC";

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeDefinitionID);
      // Only lines whose requested grade has at least this priority value qualify.
      stmt.setInt(idx++, qq.getPriority());

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      // Take the line with the lowest matching priority
      if (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        id = rs.getLong(index++);
        wol.setID(id);
        wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
      }
    } catch (Exception e){
      ExceptionHandlerServer.handle(e);
      return wol;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wol;
  }

  
	@Override
	public int updateQtyFilledForActiveStock(
			Transaction trans,
			ArrayList workOrderLineIDs
	)  throws ServerArchipelException 
	{
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    int noOfRecs = 0;
	    try
	    {
	      // The filled quantity becomes the total still to pick on active-stock origins of type 6,
	      // or 0 when none exist. The IDs are written into the SQL text by the helper, so nothing
	      // is bound below.
	      String sqlStatement = new StringBuilder()
	              .append(" UPDATE WORKORDERLINE WOL")
	              .append(" SET WOL.QUANTITYFILLED = ")
	              .append(" (SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0)")
	              .append(" FROM PICKLISTLINEORIGINAS PLLOAS ")
	              .append("   WHERE ")
	              .append(ABSUtil.prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs))
	              .append("     AND PLLOAS.BASELINETABLE='").append("WORKORDERLINE").append("' ")
	              .append("     AND PLLOAS.BASELINETYPE=").append(6).append("  ) ")
	              .append("WHERE ")
	              .append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs))
	              .toString();
	                     	
	      stmt = con.prepareStatement(sqlStatement);
	      noOfRecs = stmt.executeUpdate();
        if (logger.isDebugEnabled())
          logger.debug(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = " + noOfRecs);
	    }
	    catch(Exception e)
	    {
	      ExceptionHandlerServer.handle(e);
	      return noOfRecs;
	    }
	    finally
	    {
	      DbUtils.close(stmt);
	    }
	    return noOfRecs;
	  }

	
	/**
	 * Reduction the quantity only for the types: Non Unique Conf, Unique Conf, Unique Conf with modification
	*/
	@Override
	public void removeWorkOrderlineReservationsForWOL(Transaction trans, long workOrderLineID)  throws ServerArchipelException {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  PreparedStatement stmtUpdate = null;
	  ResultSet rs = null;
	  try
	  {
        String sqlSrg = "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"+
              "FROM WORKORDERLINERESERVATION WOLR \n"+
              "WHERE WOLR.WORKORDERLINE_ID = ? \n"+
              "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";
	    stmt = con.prepareStatement(sqlSrg);
	    stmt.setLong(1, workOrderLineID);
	    rs = stmt.executeQuery();
	    // Rows arrive grouped by reservation and stock type; the update statement is rebuilt only
	    // when the type differs from the previous row, so rows of the same type reuse one prepared
	    // statement. Starting at 0 forces a build on the first row.
	    int previousType = 0;
	    // a line on a confirmed pick list (status 30 or 50) had the reserved count lowered when it was picked
	    boolean picked = isWorkOrderLineLinkedToPickList(trans, workOrderLineID, new ArrayList(java.util.Arrays.asList(30, 50)));
	    while(!picked && rs.next()) //for each reservation
	    {
	      int type = rs.getInt(2);
	      if(previousType != type)
	      {
	        String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
	        // Type 1 lowers the non-unique reserved quantity and type 2 the unique one; every
	        // other type value lowers the unique-with-modification column.
	        if(type == 1)
	        {
	          sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
	        }
	        else if(type == 2)
	        {
	          sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
	        }
	        else
	        {
	          sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
	        }
	        sqlQuantity += " WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
	        // Closes the statement prepared for the previous type before replacing it, so only one
	        // update statement is open at a time.
	        DbUtils.close(stmtUpdate);
	        stmtUpdate = con.prepareStatement(sqlQuantity);
	        previousType = type;
	      }
	      // Binds the summed reserved quantity for this reservation and type, e.g. two rows of 3
	      // and 4 subtract 7 in one update.
	      stmtUpdate.setInt(1, rs.getInt(3));
	      stmtUpdate.setLong(2, rs.getLong(1));
	      stmtUpdate.executeUpdate();
	    }
	    // Grade quantities are reduced before the reservation rows are deleted, because the sums
	    // are read from those rows.
	    DbUtils.close(rs, stmt);
	    String sqlStatement = "DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, workOrderLineID);
	    stmt.executeUpdate();
	  }
	  catch(Exception e){
	    ExceptionHandlerServer.handle(e);
	    return;
	  } finally {
	    // Closing again here covers the paths where the exception left the reader or the delete
	    // statement open.
	    DbUtils.close(rs, stmt);
	    DbUtils.close(stmtUpdate);
	  }
	}

    @Override
    public long getParentWONumber(Transaction trans, long wolID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    // -1 is returned when the line is not found or the query fails.
	    long woNumber = -1;
		try{
			sqlStatement = " select wo.workordernumber "+
			               "  from workorderline wol, workorder wo "+
			               "  where wol.workorder_id = wo.workorder_id "+
			               "  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				woNumber = rs.getLong(1);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return woNumber;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woNumber;
    }

    
    @Override
    public long getParentWOID(Transaction trans, long wolID) throws ServerArchipelException{
        Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // -1 is returned when the line is not found or the query fails.
        long woID = -1;
		try{
			sqlStatement = " select wo.workorder_id "+
			               "  from workorderline wol, workorder wo "+
			               "  where wol.workorder_id = wo.workorder_id "+
			               "  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				woID = rs.getLong(1);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return woID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woID;
    }

	@Override
	public Employee findSalesEmployeeForCredit(Transaction trans, long p_woID, long p_prodID, long p_sizeID,
			long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long salesEmplID = -1L;
		Employee employee;

		try {
			// Any -1 argument means the line cannot be identified, so no query is run.
			if (p_prodID == -1L || p_sizeID == -1L || p_fmID == -1L || p_RegGradeID == -1L || p_woID == -1L) {
				return null;
			}

			// The column name is built from p_idx, for example 1 gives salesemployee1_id. Only the
			// first matching line is read.
			sqlStatement = new StringBuilder()
				.append(" select wol.salesemployee").append(p_idx).append("_id  ")
				.append("        from workorderline wol   ")
				.append("        where wol.workorder_id = ? ")
				.append("        and wol.product_link_id  = ? ")
				.append("        and wol.sizedefinition_link_id = ? ")
				.append("        and wol.finishingmethod_id = ?")
				.append("        and wol.requestedgrade_id = ? ")
				.toString();

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, p_woID);
			stmt.setLong(2, p_prodID);
			stmt.setLong(3, p_sizeID);
			stmt.setLong(4, p_fmID);
			stmt.setLong(5, p_RegGradeID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			salesEmplID = rs.getLong(1);
			// A null column reads back as 0, so zero or less means no employee is set on the line.
			if (salesEmplID <= 0L) {
				return null;
			}

			try {
				Employee emp = new Employee(salesEmplID);
				pdEmployee.load(trans, emp);
				employee = emp;
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
				return null;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return employee;
	}

	/*
	 * Looks up the sales employee step by step: rental quantity adjustment (1),
	 * product list per customer (2), customer activity (3), customer (4),
	 * postal code activity (5) and postal code (6). The level that gave the
	 * result is stored as the PDA number of the returned employee.
	 */
	@Override
	public Employee findSalesEmployee(Transaction trans, long p_RentQtyAdjID, long p_custID, long p_prodID,
			long p_sizeID, long p_fmID, int p_idx) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long salesEmplID = -1L;
		long custID = p_custID;
		long prodID = p_prodID;
		long sizeID = p_sizeID;
		long fmID = p_fmID;
		int level = 0;
		long activityID = -1L;
		Date today = new Date(System.currentTimeMillis());

		try {
			if (p_RentQtyAdjID != -1L) {
				// The column is salesemployee_id for index 1 and salesemployee2_id for any other
				// index. The later steps append the index itself, as in salesemployee1_id.
				sqlStatement = " select rq.productlistperdistribpoint_id, rq.salesemployee" + (p_idx == 1 ? "" : "2")
						+ "_id from rentalqtyadjustment rq where rq.rentalqtyadjustment_id = ?   ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, p_RentQtyAdjID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(2);
					// A non-null employee on the adjustment ends the search at level 1. Otherwise
					// customer, product, size and finishing method come from the adjustment's
					// product list line, through its distribution point and department.
					if (!rs.wasNull()) {
						level = 1;
					} else {
						long rqaPLPDID = rs.getLong(1);
						// The first result set is closed before the statement variable is reused,
						// so only one statement is open at a time.
						DbUtils.close(rs, stmt);

						sqlStatement = " select d.customer_id, plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id from productlistperdistribpoint plpd, distributionpoint dp, department d  where plpd.productlistperdistribpoint_id = ? and  plpd.distributionpoint_id = dp.distributionpoint_id and  d.department_id = dp.department_id   ";

						stmt = con.prepareStatement(sqlStatement);
						stmt.setLong(1, rqaPLPDID);
						rs = stmt.executeQuery();

						if (rs.next()) {
							custID = rs.getLong(1);
							prodID = rs.getLong(2);
							sizeID = rs.getLong(3);
							fmID = rs.getLong(4);
						}
					}
				}
			}

			// Runs with either the caller's ids or the ids taken from the adjustment's product
			// list line. If that lookup found no row, the caller's ids are used unchanged.
			if (level == 0 && custID != -1L && prodID != -1L && sizeID != -1L && fmID != -1L) {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, custID,
						prodID, sizeID, fmID);
				// Clears any value read at level 1, so a level that finds nothing leaves -1 and is
				// not mistaken for a hit.
				salesEmplID = -1L;
				if (plpc != null) {
					if (p_idx == 1 && plpc.getSalesPerson() != null) {
						salesEmplID = plpc.getSalesPerson().getID();
						level = 2;
					} else if (p_idx == 2 && plpc.getSalesEmployee2() != null) {
						salesEmplID = plpc.getSalesEmployee2().getID();
						level = 2;
					}
				}
			}

			// Level 3 also records the activity of the product group when the employee column is
			// null. Level 5 needs that activity, so this query must keep running before level 5
			// even when level 4 finds nothing.
			if (level == 0 && prodID != -1L && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select  ca.salesemployee").append(p_idx)
					.append("_id, ca.activity_id from productgroup pg , product p, customeractivities ca \n")
					.append("  where p.productgroup_id = pg.productgroup_id and \n")
					.append("  p.product_id = ? and ca.customer_id = ? and ca.activity_id = pg.activity_id ")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, prodID);
				stmt.setLong(2, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					activityID = rs.getLong(2);
					salesEmplID = rs.getLong(1);
					if (!rs.wasNull()) {
						level = 3;
					} else {
						// A null employee column reads back as 0, and without this reset it would
						// pass the id check below as a valid id.
						salesEmplID = -1L;
					}
				}
			}

			if (level == 0 && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" SELECT C.SALESEMPLOYEE").append(p_idx)
					.append("_id FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? AND")
					.append(" C.SALESEMPLOYEE").append(p_idx).append("_ID IS NOT NULL")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 4;
				}
			}

			if (level == 0 && activityID != -1L && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select pca.salesemployee").append(p_idx)
					.append("_id from customer c, customer d, address a,")
					.append(" postalcode pc, postalcodeactivities pca ")
					.append(" where ")
					.append(" c.customer_id = ? and c.debtor_id = d.customer_id and ")
					.append(" a.address_id = d.invoiceaddress_id  and ")
					.append(" pca.activity_id = ? and ")
					.append(" pc.postalcode_id = pca.postalcode_id and ")
					.append(" pc.postalcode = a.zipcode and pc.country_id = d.country_id ")
					.append(" and pca.salesemployee").append(p_idx).append("_id is not null ")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				stmt.setLong(2, activityID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 5;
				}
			}

			if (level == 0 && custID != -1L) {
				DbUtils.close(rs, stmt);

				sqlStatement = new StringBuilder()
					.append(" select pc.salesemployee").append(p_idx)
					.append("_id  from customer c , customer d, address a ,")
					.append(" postalcode pc  ")
					.append(" where c.customer_id = ? and c.debtor_id = d.customer_id and \n")
					.append(" a.address_id = d.invoiceaddress_id  and \n")
					.append(" pc.postalcode = a.zipcode and d.country_id = pc.country_id and ")
					.append(" pc.salesemployee").append(p_idx).append("_id is not null")
					.toString();

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custID);
				rs = stmt.executeQuery();

				if (rs.next()) {
					salesEmplID = rs.getLong(1);
					level = 6;
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Any id of zero or more is loaded, so a zero read from a null column in levels 4 to 6
		// still counts; -1 means no level found anything. The level ends up as the PDA number of
		// the returned employee.
		if (salesEmplID >= 0L) {
			try {
				Employee emp = new Employee(salesEmplID);
				pdEmployee.load(trans, emp);
				emp.setPDANumber(level);
				return emp;
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog("\n not found employee : for  salesEmplID = " + salesEmplID);
				return null;
			}
		}

		return null;
	}

	@Override
	public long getOutstandingQuantitiesForCancelWOL(Transaction trans, long wolID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long qtyOutstanding = 0L;

		try {
			// The subquery sums the cancelled quantity over all origins of the pick list line, not
			// only this work order line. For example, 10 to pick, 4 picked and 1 cancelled gives
			// 5.
			sqlStatement = "         SELECT  PLL.QTYTOPICK, PLL.QTYPICKED, ( SELECT SUM(PLO_SUM.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO_SUM WHERE PLO_SUM.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID )          ,WOL.WORKORDERLINE_ID FROM PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL  WHERE PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID  AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE' AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID  AND WOL.WORKORDERLINE_ID=? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wolID);

			rs = stmt.executeQuery();

			// Only the first pick list line is used. With no pick list the result is 0, and a null
			// sum reads as 0.
			if (rs.next()) {
				qtyOutstanding = rs.getLong(1) - rs.getLong(2) - rs.getLong(3);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return qtyOutstanding;
	}

	@Override
	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(Transaction trans, long poID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		ArrayList wolIDs = new ArrayList();

		try {

			// Despite the variable name, the list holds work order ids in work order number order,
			// one per work order.
			sqlStatement =
				"  select distinct pol.workorder_id, pol.workordernumber " + 
				"    from V_PURCHASEORDERLINE pol  " +
				"  where pol.purchaseorderheader_id = ?" + 
				"  order by pol.workordernumber ";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, poID);
			
			rs = stmt.executeQuery();


			while (rs.next()) {

				wolIDs.add(Long.valueOf(rs.getLong(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wolIDs;
	}

	@Override
	public ArrayList getWorkOrderIDsForReport(Transaction trans, long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		ArrayList wolIDs = new ArrayList();

		try {
			sqlStatement = new StringBuilder()
				.append("select distinct x.workorder_id, x.uniqueyn, x.pickingsequence, x.rowcode, x.locationcode, ")
				.append("\t\t\t\t\t\tx.productcode,  x.sizedefinitioncode, x.routenumber, x.daycode,  x.wearernumber, x.workordernumber ")
				.append(" from (select v.workorder_id, " )
				.append("               v.uniqueyn, ")
				.append("               v.pickingsequence, ")
				.append("               v.rowcode, ")
				.append("               v.locationcode, ")
				.append("               v.productcode, ")
				.append("               v.sizedefinitioncode, ")
				.append("               v.routenumber, ")
				.append("               v.daycode, ")
				.append("               v.wearernumber, ")
				.append("               v.workordernumber ")
				.append("         from v_stockroompicklist_amm v, stockroom s ")
				.append("         where v.stockroomcode = s.code ")
				.append("           and s.stockroom_id = ? ")
				.append("           and v.languagecode = ? ")
				.append("           and v.workordernumber in (").append(getParams(worders.size())).append(") ")
				.append("           ) x ")
				.append(" order by x.uniqueyn, ")
				.append("          x.pickingsequence, ")
				.append("          x.rowcode, ")
				.append("          x.locationcode, ")
				.append("          x.productcode, ")
				.append("          x.sizedefinitioncode desc, ")
				.append("          x.routenumber, ")
				.append("          x.daycode, ")
				.append("          x.wearernumber, ")
				.append("          x.workordernumber ")
				.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;

			stmt.setLong(idx++, stockRoomID);
			stmt.setString(idx++, languageCode);
			
			WorkOrder workOrder;
			for(Iterator it=worders.iterator();it.hasNext();) {
				workOrder = (WorkOrder)it.next();
				stmt.setLong(idx++, workOrder.getWorkOrderNumber());
			}
		
			rs = stmt.executeQuery();

			Object obj = null;
			// A work order id can come back in several sorted rows. Only its first appearance is
			// kept, so the ids stay in picking order.
			while (rs.next()) {
				obj = Long.valueOf(rs.getLong(1));
				if (!wolIDs.contains(obj))
					wolIDs.add(obj);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wolIDs;
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			// The reads below take these columns by position, so columns must be added or
			// reordered in both places together.
			String sqlStatement =
				"select WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID "+
				" , REASONCODE_ID, QUANTITYORDERED, COMPLETIONDATE, CODEUNIQUELY, INSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP, QUANTITYFILLED "+
				" , QUANTITYPENDINGORDER, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID, PURCHASEREQUEST_ID "+
				" , QUANTITYPICKED, EXPECTEDDATE, AUXILIARYSTATUS, QUANTITYSUBSTITUTE, SALESPRICE, QUANTITYTOBECREDITED, QUANTITYRETURNED "+
				" , SLADELIVERYDATE, WEARERGARMENTSBUDGETVALUE, DISCOUNTPERCENTAGE, SALESITEM, STARTSERVICE, TOBEMOUNTED, QUANTITYFIRSTDELIVERY "+
				" , QUANTITYMOUNTED, RENTALQTYADJUSTMENT_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID "+
				" from WORKORDERLINE A" +
				" where 0=0 ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint. On an exception null is returned, not an
			// empty list.
			al = new ArrayList(rs.getFetchSize());

			WorkOrderLine workorderline;
			long id;
			while (rs.next()) {

				int i = 1;
				workorderline = new WorkOrderLine (rs.getLong(i++));
				workorderline.setWorkOrder(new WorkOrder (rs.getLong(i++)));
				workorderline.setProduct (new Product (rs.getLong(i++)));
				pdProduct.loadInfo(trans, workorderline.getProduct());
				workorderline.setSizeDefinition (new SizeDefinition (rs.getLong(i++)));
				pdSizeDefinition.loadInfo(trans, workorderline.getSizeDefinition());
				workorderline.setFinishingMethod (new FinishingMethod (rs.getLong(i++)));
				pdFinishingMethod.loadInfo(trans, workorderline.getFinishingMethod());
				workorderline.setRequestedGrade (new QualityGrade (rs.getLong(i++)));
				pdQualityGrade.loadInfo(trans, workorderline.getRequestedGrade());
				workorderline.setReasonCode (new ReasonCode (rs.getLong(i++)));
				workorderline.setQuantityOrdered (rs.getInt(i++));
				workorderline.setCompletionDate (rs.getDate(i++));
				workorderline.setCodeUniquely ("Y".equals(rs.getString(i++)));
				workorderline.setInstructions (rs.getString(i++));
				workorderline.setSystemUserID (rs.getLong(i++));
				workorderline.setTimestamp (rs.getTimestamp(i++));
				workorderline.setQuantityFilled (rs.getInt(i++));
				workorderline.setQuantityPendingOrder (rs.getInt(i++));
				workorderline.setQuantityCancelled (rs.getInt(i++));
				// Nullable foreign keys are set only when the column is not null, otherwise the
				// reference stays unset.
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setPurchaseOrderLine (new PurchaseOrderLine (id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setEmblemTemplate (new EmblemTemplate (id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setPurchaseRequestID (new PurchaseRequest (id));
				}
				workorderline.setQuantityPicked (rs.getInt(i++));
				workorderline.setExpectedDate (rs.getDate(i++));
				workorderline.setAuxiliaryStatus (rs.getInt(i++));
				workorderline.setQuantitySubstitute (rs.getInt(i++));
				workorderline.setSalesPrice (rs.getDouble(i++));
				workorderline.setQuantityToBeCredited (rs.getInt(i++));
				workorderline.setQuantityReturned (rs.getInt(i++));
				workorderline.setSLADeliveryDate (rs.getDate(i++));
				workorderline.setWearerGarmentBudgetValue (rs.getInt(i++));
				workorderline.setDiscount (rs.getDouble(i++));
				workorderline.setSalesItem ("Y".equals(rs.getString(i++)));
				workorderline.setStartService ("Y".equals(rs.getString(i++)));
				workorderline.setToBeMounted ("Y".equals(rs.getString(i++)));
				workorderline.setQtyFirstDelivery (rs.getInt(i++));
				workorderline.setQtyMounted (rs.getInt(i++));

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment (id));
				}

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setSalesEmployee1(new Employee (id));
					pdEmployee.loadInfo(trans, workorderline.getSalesEmployee1());
				}

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setSalesEmployee2 (new Employee (id));
					pdEmployee.loadInfo(trans, workorderline.getSalesEmployee2());
				}

				workorderline.setReplaceOption(rs.getInt(i++));

				id = rs.getLong(i++);
				if (!rs.wasNull()) {
					workorderline.setOldWearerInventory(new WearerInventory (id));
				}

				// Runs a separate lookup for each line, along with the product, size, finishing
				// method, grade and employee loads above.
				workorderline.setQtyPrepared(pdWorkOrderLinePreparation.getQuantityPrepared(trans, true, workorderline.getID()));

				al.add(workorderline);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	
	@Override
	public ArrayList<Long> getOtstandingWorkOrderLineIDs(final Transaction trans, final long wearerEmploymentId, final long productId, final long sizeDefinitionId) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> al = null;
		try{
			// A line is outstanding while ordered exceeds filled plus cancelled, and only work
			// orders whose status has one of the five codes bound below are included.
			String sqlStatement = 	"SELECT wol.workorderline_id \n" + 
									"FROM workorderline wol, workorder w, status s \n" + 
									"WHERE wol.workorder_id = w.workorder_id \n" + 
									"      AND w.weareremployment_link_id = ? \n" +
									"      AND w.status_id = s.status_id \n" + 
									"      AND s.statustype = ? \n" + 
									"      AND s.code IN (?, ?, ?, ?, ?) \n" + 
									"      AND wol.product_link_id = ? \n" + 
									"      AND wol.sizedefinition_link_id = ? \n" + 
									"      AND wol.quantityordered > wol.quantityfilled + wol.quantitycancelled \n" 
									;
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerEmploymentId);
			stmt.setString(idx++, "WO");
			stmt.setString(idx++, "05");
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "15");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows arrive. The list
			// stays null if the query fails before this point.
			al = new ArrayList<Long>(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getLong(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	@Override
	public WorkOrderLine createOrUpdateWOLForPushOrder(final Transaction trans, final WorkOrder wo, final int nrIssuedItems, final long productID, final long sizeID, long finMethID, final long gradeID, final boolean codeUniquely, final long rentalQtyAdjustmentId) throws ServerArchipelException{		
		final Connection con = trans.getConnection();
		WorkOrderLine wol = null;
		int linesUpdated = 0;
		PreparedStatement  stmt = null;
		try{
			// Try to add the issued quantity to an existing line with the same unique key first; a
			// new line is created only when no row matches. The issued items are counted as both
			// ordered and filled, so the line stays fully filled. Example: ordered 4 and filled 4,
			// plus 2 issued, gives ordered 6 and filled 6.
			String sqlStatement = " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.SYSTEMUSER_ID = ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.TIMESTAMP = ? "
										+ "\t\t\t\t\t\t\t\t\t\t\t    WHERE WOL.WORKORDER_ID = ?  "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.PRODUCT_LINK_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.SIZEDEFINITION_LINK_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.REQUESTEDGRADE_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND  WOL.REASONCODE_ID = ?  "
										+ "                            \tAND WOL.CODEUNIQUELY = ?   "
										+ (rentalQtyAdjustmentId > 0 ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ")
									;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, nrIssuedItems);
			stmt.setInt(idx++, nrIssuedItems);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, wo.getID());
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, gradeID);
			stmt.setLong(idx++, wo.getReasonCode().getID());
			// The key compares the caller's codeUniquely flag, but a newly created line is always
			// stored with codeUniquely true.
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			if(rentalQtyAdjustmentId > 0) {
				stmt.setLong(idx++, rentalQtyAdjustmentId);
			}
			
			linesUpdated = stmt.executeUpdate();
			// No existing line matched, so build a new line. It starts fully filled and its
			// completion date is the max date, so it never shows as outstanding.
			if(linesUpdated < 1){
				wol = new WorkOrderLine (-1);
				wol.setWorkOrder(wo);
				wol.setProduct(new Product(productID));
				wol.setSizeDefinition(new SizeDefinition(sizeID));
				// if finMethID == -1 take the finishing method with the lowest ID
				finMethID = finMethID == -1 ? pdFinishingMethod.getFinishingMethodMinID(trans) : finMethID;
				wol.setFinishingMethod(new FinishingMethod (finMethID));
				wol.setRequestedGrade(new QualityGrade(gradeID));
				wol.setReasonCode(wo.getReasonCode());
				wol.setCodeUniquely(true);
				wol.setQuantityOrdered(nrIssuedItems);
				wol.setQuantityFilled(nrIssuedItems);
				wol.setCompletionDate(ABSUtil.getABSMaxDate()); //when automatically created set completion date to the max date
				
				if(rentalQtyAdjustmentId > 0) {
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));	
				}
				
				wol.setExpectedDate(wo.getExpectedCompleteDate());
				try{
					create(trans, wol);
				}catch(ServerArchipelException sae){
					ExceptionHandlerServer.handle(sae);
				}
			}else{
				// Reload the updated line with the same key so the caller gets the stored
				// quantities; with several matching rows only the first is returned.
				wol = getWorkOrderLineByUniqueIndex(trans, wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(), codeUniquely, rentalQtyAdjustmentId);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{if(stmt != null) stmt.close();}catch(Exception e){ExceptionHandlerServer.handle(e);}		
		}
		return wol;
	}

	
	public WorkOrderLine getWorkOrderLineByUniqueIndex(final Transaction trans, final long workOrderID, final long productID, final long sizeID, final long gradeID, final long reasonCodeID, final boolean codeUniquely, final long rentalQtyAdjustmentId) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID " 
					+ " FROM WORKORDERLINE WOL "
					+ "     WHERE WOL.WORKORDER_ID = ? "
					+ "      AND WOL.PRODUCT_LINK_ID = ?  "
					+ "       AND WOL.SIZEDEFINITION_LINK_ID = ?  "
					+ "       AND WOL.REQUESTEDGRADE_ID = ?  "
					+ "       AND  WOL.REASONCODE_ID = ? "
					+ "     AND WOL.CODEUNIQUELY = ?   "
					+ (rentalQtyAdjustmentId > 0 ? " AND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ")
					;
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, gradeID);
			stmt.setLong(idx++, reasonCodeID);
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			if (rentalQtyAdjustmentId > 0)
				stmt.setLong(idx++, rentalQtyAdjustmentId);

			rs = stmt.executeQuery();
			// Only the first matching row is loaded; null is returned when nothing matches or when
			// the query fails.
			if (rs.next()) {
				WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
				load(trans, line);
				return line;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<WorkOrderLine> getLinesForPushNU(final Transaction trans, final long parentID, final long sthID)throws ServerArchipelException {
		final Connection con = trans.getConnection();
		int index =  1;
		int idx = 0;
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();	
		try{
			String sqlStatement = getSelectAllForIssuePush(sthID);
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			// The issue push SQL carries an extra parameter only when a real sthID is given, so
			// this binding must stay in step with getSelectAllForIssuePush; the five language
			// bindings always come first and the parent id always last.
			if(sthID > -1L){
				stmtLoadAll.setLong(index++, sthID);
			}
			stmtLoadAll.setLong(index++, parentID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				// Columns are read strictly by position, so any change to the select list in
				// getSelectAllForIssuePush must keep this order exactly.
				idx = 1;
				long id = rs.getLong(idx++);
				WorkOrderLine workorderline = new WorkOrderLine(id);
				long id2 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(id2));
				}
				workorderline.setProduct(new Product(rs.getLong(idx++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				long id5 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setFinishingMethod(null);
				} else {
					workorderline.setFinishingMethod(new FinishingMethod(id5));
				}
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				long id7 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(id7));
				}
				workorderline.setQuantityOrdered(rs.getInt(idx++));
				workorderline.setCompletionDate(rs.getDate(idx++));
				// Only the exact string "Y" counts as coded uniquely; NULL or any other value
				// reads as false.
				workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)) ? true : false);
				workorderline.setInstructions(rs.getString(idx++));
				workorderline.setQuantityFilled(rs.getInt(idx++));
				workorderline.setQuantityPendingOrder(rs.getInt(idx++));
				workorderline.setQuantityCancelled(rs.getInt(idx++));
				workorderline.setSystemUserID(rs.getLong(idx++));
				workorderline.setTimestamp(rs.getTimestamp(idx++));
				// description text
				workorderline.getProduct().setCode(rs.getString(idx++));
				workorderline.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getSizeDefinition().setCode(rs.getString(idx++));
				workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				// Finishing method and reason code were set to null above when their ids were
				// NULL, so these calls throw for such rows; the query must return non-null ids for
				// them.
				workorderline.getFinishingMethod().setCode(rs.getString(idx++));
				workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getRequestedGrade().setCode(rs.getString(idx++));
				workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getReasonCode().setCode(rs.getString(idx++));
				workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
				workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));

				workorderline.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
				workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				String stockCategoryDefect = rs.getString(idx++);
				String prodCategoryDefect = rs.getString(idx++);
				// Grade category defects are used only when both the stock flag and the product
				// flag are "Y"; either string being NULL throws here and ends the whole load.
				workorderline.getProduct().setUseGradeCategoryDefect(stockCategoryDefect.equals("Y") && prodCategoryDefect.equals("Y"));
				int received = rs.getInt(idx++);
				// A NULL received count is stored as -999 instead of 0, so callers can tell "no
				// stock transfer data" apart from zero received; the same sentinel is used for the
				// to-receive count in the returned quantity below.
				workorderline.setQuantityPendingOrder(rs.wasNull() ? -999 : received);
				int toReceive = rs.getInt(idx++);
				workorderline.setQuantityReturned(rs.wasNull() ? -999 : toReceive);
				// stock transfer line id
				long stockTransferLineID = rs.getLong(idx++);
				// if null, set as newly created
				workorderline.setPurchaseOrderLine(rs.wasNull() ? new PurchaseOrderLine(-1L) : new PurchaseOrderLine(stockTransferLineID));
				// A zero in this column marks the purchase order line as a unique item; any other
				// value means it is not.
				workorderline.getPurchaseOrderLine().setUniqueitem((rs.getInt(idx++))==0 ? true : false);

				workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));
				// customer
				workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				long debtorID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1L : debtorID));
				long masterAccountID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1L : masterAccountID));
				long commonCustID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setCommonCustomer(new Customer(rs.wasNull() ? -1L : commonCustID));
				long otherCustID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setOtherCustomer(new Customer(rs.wasNull() ? -1L : otherCustID));
				al.add(workorderline);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{DbUtils.close(rs); if(stmtLoadAll != null) stmtLoadAll.close();}catch(Exception e){ExceptionHandlerServer.handle(e);}
		}
		return al;
	}

	
	private int getNoWOLines(final Transaction trans, final long workOrderID ) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noLines = 0;
		try{
			String sqlStatement = "select COUNT(A.WORKORDERLINE_ID)  from WORKORDERLINE A " 
					+ " where A.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID); 
			rs = stmt.executeQuery();
			// COUNT always returns exactly one row, so next() is called without checking its
			// result.
			rs.next();
			noLines = rs.getInt(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return noLines;
	}

	
	private WorkOrder getWorkOrderMinInfo(final Transaction trans, final long workOrderID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = new WorkOrder(workOrderID);
		try{
			String sqlStatement = "SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID); 
			rs = stmt.executeQuery();
			if(rs.next()){
				wo.setCustomer(new Customer(rs.getLong(1)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
			}else{
				// Returns null when the work order does not exist, so callers must check before
				// using it.
				wo = null;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return wo;
	}

	
	private void updateWorkOrderInternalBU(final Transaction trans, final long workOrderID, final long internalBUID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = 	" UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? "
									+ " WHERE WO.WORKORDER_ID = ? " ;
			
			stmt = con.prepareStatement (sqlStatement); 
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, workOrderID);
			stmt.execute();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{DbUtils.close(stmt);}catch(Exception e){ExceptionHandlerServer.handle(e);}
		}
	}

	
	private void updateWorkOrderInvoiceBU(final Transaction trans, final long workOrderID, final long invoiceBUID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = 	" UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? "
									+ " WHERE WO.WORKORDER_ID = ? " ;
			
			stmt = con.prepareStatement (sqlStatement); 
			stmt.setLong(1, invoiceBUID);
			stmt.setLong(2, workOrderID);
			stmt.execute();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * A failure while checking the module is treated as the module being absent.
	 */
	public boolean hasInternalCalc()  {		
		boolean hasInternalCalc = false;
		try {
			hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
		} catch(Exception e) {
			hasInternalCalc = false;
		}
		return hasInternalCalc;
	}

		
	/**
	 * A failure while checking the module is treated as the module being absent.
	 */
	public boolean hasTrade() {
		boolean hasTrade = false;
		try {
			hasTrade = AppServer.getInstance().hasModule("TRADE");
		} catch(Exception e) {
			hasTrade = false;
		}
		return hasTrade;
	}

	
	@Override
	public void updateReasonCode(final Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement  stmt = null;
		try{
			String sqlStatement = "" +
					" UPDATE WORKORDERLINE SET " +
					" REASONCODE_ID = ?, " +
					" WORKORDERLINE.TIMESTAMP = ?, " +
					" WORKORDERLINE.SYSTEMUSER_ID = ? " +
					" WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wol.getReasonCode().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, wol.getID());
			stmt.execute();  
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

    /**
     * <p>Loads all workorderlines which are elegible for invoicing.</p>
     * <ul>
     * <li>for the customer specified</li>
     * <li>for the invoice business unit specified. If Invoice BU is Null, no
     * Business Unit is considered for invoicing</li>
     * <li>for the route specified (or without a route), unless routeID is -1</li>
     * <li>only workorders which are not blocked for invoicing and not yet
     * invoiced</li>
     * </ul> 
     *
     * @param trans Transaction : transaction
     * @param invoiceBU BusinessUnit : the business unit to charge
     * @param customer Customer : the customer
     * @param routeID long : the route, -1 for any route
     * @param loadWOLE boolean : load the emlem lines too ?
     * @return ArrayList : the workorder lines to invoice
     * @exception ServerArchipelException : db exception
     */
    @Override
    public ArrayList getLinesToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU,
            Customer customer, long routeID, boolean loadWOLE) throws ServerArchipelException {
        // The connection comes from the caller's transaction, so the row locks taken below belong
        // to that transaction.
        Connection       con     = trans.getConnection();
        PreparedStatement   stmt    = null;
        ResultSet           rs      = null;
        String sqlStatement;
        ArrayList            arWol   = new ArrayList();
        try {

            /** load the workorderlines */
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
                           "       WOL.PRODUCT_LINK_ID,\n" +
                           "       WOL.SIZEDEFINITION_LINK_ID,\n" +
                           "       WOL.FINISHINGMETHOD_ID,\n" +
                           "       WOL.DISCOUNTPERCENTAGE,\n" +
                           "       WOL.SALESPRICE,\n" +
                           "       WO.WORKORDER_ID,\n" +
                           "       WO.COMPLETIONDATE,\n" +
                           "       WO.ORIGIN,\n" +
                           "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                           "       (SELECT DP.COSTCENTER_ID\n" +
                           "          FROM DISTRIBUTIONPOINT DP\n" +
                           "         WHERE DP.DISTRIBUTIONPOINT_ID = " +
                                       "WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                           "       WO.WORKORDERNUMBER,\n" +
                           "       WO.BUSINESSUNIT_ID,\n" +
                           "       WO.DISCOUNTPERCENTAGE,\n" +
                           "       WO.DELIVERYTERM_ID,\n" +
                           "       WO.REQUESTDATE,\n" +
                           "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
                           "       GSH.GARMENTSALESHISTORY_ID,\n" +
                           "       GSH.QUANTITY\n" +
                           "  FROM GARMENTSALESHISTORY GSH,\n" +
                           "       WORKORDER           WO,\n" +
                           "       PACKINGNOTELINE     PNL,\n" +
                           "       PACKINGNOTE         PN,\n" +
                           "       WORKORDERLINE       WOL\n" +
                           " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                           "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                           "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                           "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                           "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                           "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                           "   AND PN.STATUS_ID = ? \n" +
                           "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                           "   AND WO.DIRECTINVOICE = 'N'\n" +
                           "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +      // means still to be invoiced
                           "   AND WO.CUSTOMER_LINK_ID = ? \n" +             // the customer is the specified one
                           (invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                           "       WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +  // if the invoice BU is specified then only this one is invoiced
                           "   AND WO.STATUS_ID IN (?, ?, ?)\n" +
                           "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" +         // allows partial invoicing
                            (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                           " ORDER BY 1, 16\n" +
                           "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // Placeholders are bound by position, so the set calls below must follow the SQL
            // order: two origins, packing note status, customer, three invoice BU copies only when
            // invoiceBU is non-null, three workorder statuses, then the route only when routeID is
            // not -1. Changing a condition in one place without the other shifts every later
            // value.
            stmt    = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 7);
            stmt.setLong(i++, AppServer.getInstance().getStatusID(
                             "PN", "30", getSession().getLocale()));
            stmt.setLong(i++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
            }
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "20", getSession().getLocale()));
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "25", getSession().getLocale()));
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "30", getSession().getLocale()));
            if (routeID != -1){
                stmt.setLong(i++, routeID);
            }
            rs = stmt.executeQuery();
            /**
             * where we store the billed quantity for
             * the workorder lines
             */
            int billedQty        = 0;
            // -1 stands for no previous line, so the first row always starts a new WorkOrderLine.
            long prevWolID        = -1;
            WorkOrderLine wol    = null;
            long wolID;
            while (rs.next()) {
                i        = 1;
                wolID    = rs.getLong(i++);

                // Rows arrive sorted by workorderline id, so all rows of one line are adjacent and
                // reuse the same object. One WorkOrderLine collects every sales history row of its
                // line; a new object starts only when the id changes.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(i++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                wol.setDiscount(rs.getDouble(i++));
                wol.setSalesPrice(rs.getDouble(i++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(i++));
                int origin = rs.getInt(i++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                // The workorder keeps the caller's customer and invoice BU objects, not copies
                // loaded from the row. When invoiceBU is null, the invoice BU is set to null.
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(i++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(i++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(i++));
                // A NULL theoretical weight is stored as -999 so that it can be told apart from a
                // real zero; getDouble alone would return 0.
                double celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(celsius);
                else
                     wol.getWorkOrder().setTheoreticalWeight(-999d);
                // Transport costs use the same rule: NULL becomes -999, not 0.
                celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(celsius);
                else
                     wol.getWorkOrder().setTransportCosts(-999d);

                long gshID = rs.getLong(i++);
                // Every sales history id is kept on the line so that the rows locked by FOR UPDATE
                // can be tied to the invoice later.
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(i++);
                // Quantities add up per line across its sales history rows. For example, rows of 3
                // and 5 for the same line give 8, and the next line starts again from its own
                // first row.
                if (prevWolID == wolID) {
                    billedQty = billedQty + gshQty;
                } else {
                    billedQty = gshQty;
                }
                // Origin 6 rows bill the filled quantity; every other row here can only be origin
                // 7, as the query allows, and bills the returned quantity.
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                
                // Emblems are cleared here; they are loaded only at the end when loadWOLE is true.
                wol.setAllEmblems(null);

                prevWolID = wolID;

                // The same line object shows up on each of its rows, but it is added to the result
                // only once. contains relies on WorkOrderLine equality; if equality is by id, a
                // line that comes back from the second query is not added twice.
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
               }
            }
            // The first cursor is closed before stmt and rs are reused. The finally block closes
            // only the last pair.
            rs.close();
            stmt.close();

            /**
             * Now the lines of workorders which do not allow partial
             * invoicing, where no packing note has another status
             */
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
                           "       WOL.PRODUCT_LINK_ID,\n" +
                           "       WOL.SIZEDEFINITION_LINK_ID,\n" +
                           "       WOL.FINISHINGMETHOD_ID,\n" +
                           "       WOL.DISCOUNTPERCENTAGE,\n" +
                           "       WOL.SALESPRICE,\n" +
                           "       WO.WORKORDER_ID,\n" +
                           "       WO.COMPLETIONDATE,\n" +
                           "       WO.ORIGIN,\n" +
                           "       WO.DISTRIBUTIONPOINT_LINK_ID,\n" +
                           "       (SELECT DP.COSTCENTER_ID\n" +
                           "          FROM DISTRIBUTIONPOINT DP\n" +
                           "         WHERE DP.DISTRIBUTIONPOINT_ID = " +
                                       "WO.DISTRIBUTIONPOINT_LINK_ID),\n" +
                           "       WO.WORKORDERNUMBER,\n" +
                           "       WO.BUSINESSUNIT_ID,\n" +
                           "       WO.DISCOUNTPERCENTAGE,\n" +
                           "       WO.DELIVERYTERM_ID,\n" +
                           "       WO.REQUESTDATE,\n" +
                           "       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, " +
                           "       GSH.GARMENTSALESHISTORY_ID,\n" +
                           "       GSH.QUANTITY\n" +
                           "  FROM GARMENTSALESHISTORY GSH,\n" +
                           "       WORKORDER           WO,\n" +
                           "       PACKINGNOTELINE     PNL,\n" +
                           "       WORKORDERLINE       WOL\n" +
                           " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                           "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                           "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                           "   AND NOT EXISTS\n" +
                           " (SELECT PN.PACKINGNOTE_ID\n" +
                           "          FROM PACKINGNOTE PN\n" +
                           "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                           "           AND PN.STATUS_ID <> ?)\n" +
                           "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                           "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                           "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                           "   AND WO.DIRECTINVOICE = 'N'\n" +
                           "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                           "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +      // means still to be invoiced
                           "   AND WO.CUSTOMER_LINK_ID = ? \n" +             // the customer is the specified one
                           (invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" +
                           "       WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +  // if the invoice BU is specified then only this one is invoiced
                           "   AND WO.STATUS_ID = ? \n" +
                           "   AND WO.ALLOWPARTIALINVOICING = 'N'\n" +   // no partial invoicing
                            (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                           " ORDER BY 1, 16\n" +
                           "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID\n" ;

            // This query binds in a different order than the first one. The packing note status
            // comes first because its placeholder sits in the NOT EXISTS subquery ahead of the
            // origin test, and there is only one workorder status.
            stmt    = con.prepareStatement(sqlStatement);
            i = 1;
            // The status is used as "no packing note of this line has any other status". Lines
            // whose workorder does not allow partial invoicing are returned only when all their
            // packing notes have reached it.
            stmt.setLong(i++, AppServer.getInstance().getStatusID(
                             "PN", "30", getSession().getLocale()));
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 7);
            stmt.setLong(i++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
                stmt.setLong(i++, invoiceBU.getID());
            }
            stmt.setLong(i++,AppServer.getInstance().getStatusID(
                    "WO", "30", getSession().getLocale()));
            if (routeID != -1){
                stmt.setLong(i++, routeID);
            }
            rs = stmt.executeQuery();

            /**
             * where we store the billed quantity for
             * the workorder lines
             */
            billedQty        = 0;
            prevWolID        = -1;
            wol    = null;

            while (rs.next()) {
                i        = 1;
                wolID    = rs.getLong(i++);

                // The same grouping rule as in the first loop applies, and it relies on the ORDER
                // BY 1 in this query.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(i++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                wol.setDiscount(rs.getDouble(i++));
                wol.setSalesPrice(rs.getDouble(i++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(i++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(i++));
                int origin = rs.getInt(i++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(i++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(i++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(i++));
                double celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(celsius);
                else
                     wol.getWorkOrder().setTheoreticalWeight(-999d);
                celsius = rs.getDouble(i++);
                if (!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(celsius);
                else
                     wol.getWorkOrder().setTransportCosts(-999d);

                long gshID = rs.getLong(i++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(i++);
                if (prevWolID == wolID) {
                    billedQty = billedQty + gshQty;
                } else {
                    billedQty = gshQty;
                }
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                wol.setAllEmblems(null);
                prevWolID = wolID;
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
               }
            }

            // Without emblem lines, the combined result of both queries is returned as is.
            // Otherwise it is handed on to be extended with the emblem lines linked to these
            // workorderlines.
            if (!loadWOLE)
                return arWol;

            /** we also need to load all emblem lines that are linked with the workorderlines */
            return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(trans, invoiceBU, customer, arWol, routeID);
        } catch (Exception e) {
            // Any failure, SQL or otherwise, goes to the server exception handler, and the method
            // then returns null instead of a list. Callers must therefore handle a null result.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the most recent statement and result set are closed here. The connection
            // belongs to the transaction and is left open, so the FOR UPDATE locks last until the
            // transaction ends.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Collects, for one customer, the emblem lines and their sales-history rows that are still
     * uninvoiced, and merges them into the work order lines the caller passes in. Lines not
     * already in arWorkOrderLines get nothing. The same list is returned, or null if an exception
     * was handled.
     */
    @Override
    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU, Customer customer, ArrayList arWorkOrderLines, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // First pass covers only work orders that allow partial invoicing. A row qualifies
            // once its own packing note has the given status, even if other packing notes of the
            // order do not.
            String sqlStatement
                    = "SELECT WOL.WORKORDERLINE_ID,\n"
                    + "       WOLE.WORKORDERLINEEMBLEM_ID,\n"
                    + "       WOLE.PRODUCT_ID,\n"
                    + "       WOLE.SIZEDEFINITION_ID,\n"
                    + "       WOLE.SALESPRICE, \n"
                    + "       GSH.GARMENTSALESHISTORY_ID, \n"
                    + "       GSH.QUANTITY \n"
                    + "   FROM WORKORDERLINEEMBLEM WOLE,\n"
                    + "       GARMENTSALESHISTORY GSH,\n"
                    + "       WORKORDER           WO,\n"
                    + "       PACKINGNOTELINE     PNL,\n"
                    + "       PACKINGNOTE         PN,\n"
                    + "       WORKORDERLINE       WOL\n"
                    + " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n"
                    + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                    + "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n"
                    + "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n"
                    + "   AND PN.STATUS_ID = ? \n"
                    + "   AND WO.BLOCKEDFORINVOICING = 'N'\n"
                    + "   AND WO.DIRECTINVOICE = 'N'\n"
                    + "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND WO.CUSTOMER_LINK_ID = ? \n";

            if (invoiceBU != null) {
                sqlStatement += "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? )\n";
            }
            sqlStatement += "   AND WO.STATUS_ID IN (?, ?, ?)\n";
            sqlStatement += "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n";
            // A routeID of -1 turns the route filter off. Otherwise orders with no route (null or
            // 0) are kept as well as orders on that route.
            sqlStatement += (routeID != -1 ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "");
            // The sort on line and emblem ID keeps all rows of one emblem together, which the
            // running quantity in the loop depends on. FOR UPDATE locks the matched sales-history
            // rows until the transaction ends.
            sqlStatement += " ORDER BY 1, 2\n"
                    + "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholder order exactly, including the three optional
            // business-unit slots and the trailing optional route slot.
            int index = 1;
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            if (routeID != -1) {
                stmt.setLong(index++, routeID);
            }
            rs = stmt.executeQuery();

            // Start at -1 so the first row always counts as a new line and a new emblem.
            long prevWolID = -1, prevWolEmbID = -1;
            long wolID;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                wolID = rs.getLong(idx++);//WOL.WORKORDERLINE_ID,
                // A new WorkOrderLine is made only when the line ID changes, so consecutive rows
                // of one line share one lookup key.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                // A null product or size ID maps to a null reference, not to an object with ID 0.
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(gshID);
                int gshQty = rs.getInt(idx++);
                // Quantities add up over consecutive rows of the same line and emblem. For
                // example, rows with quantities 3 and 2 for one emblem give a qty issued of 5. A
                // different emblem restarts from its own row quantity.
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // contains and indexOf rely on WorkOrderLine equality. The freshly built wol only
                // matches an entry the caller already supplied.
                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            // The new emblem object carries the current row's history ID plus all
                            // IDs gathered so far, then takes the old entry's place. Each later
                            // row of the same emblem therefore replaces it with a larger set and a
                            // higher running quantity.
                            if (emb.getID() == wole.getID()) {
                                // join wo lines emblemlines gshid's
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                }
                                // replace the existing emblem line with the merged one
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                    }
                }
                // remember current ids for joining quantities of following rows
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }

            // Closed before the statement variables are reused for the second query. The finally
            // block only closes the last pair.
            rs.close();
            stmt.close();

            // Second pass covers work orders that do not allow partial invoicing. NOT EXISTS keeps
            // a row only if its packing note has no status other than the given one, and the order
            // must be in a single status.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n"
                    + "       WOLE.WORKORDERLINEEMBLEM_ID,\n"
                    + "       WOLE.PRODUCT_ID,\n"
                    + "       WOLE.SIZEDEFINITION_ID,\n"
                    + "       WOLE.SALESPRICE, \n"
                    + "       GSH.GARMENTSALESHISTORY_ID, \n"
                    + "       GSH.QUANTITY \n"
                    + "   FROM GARMENTSALESHISTORY GSH,\n"
                    + "       WORKORDER           WO,\n"
                    + "       PACKINGNOTELINE     PNL,\n"
                    + "       WORKORDERLINE       WOL,\n"
                    + "       WORKORDERLINEEMBLEM WOLE\n"
                    + " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n"
                    + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "   AND NOT EXISTS\n"
                    + " (SELECT PN.PACKINGNOTE_ID\n"
                    + "          FROM PACKINGNOTE PN\n"
                    + "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
                    + "           AND PN.STATUS_ID <> ?)\n"
                    + "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n"
                    + "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n"
                    + "   AND WO.BLOCKEDFORINVOICING = 'N'\n"
                    + "   AND WO.DIRECTINVOICE = 'N'\n"
                    + "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n"
                    + "   AND WO.CUSTOMER_LINK_ID = ? \n";

            if (invoiceBU != null) {
                sqlStatement += "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?)\n";
            }
            sqlStatement += "   AND WO.STATUS_ID = ? \n";
            sqlStatement += "   AND WO.ALLOWPARTIALINVOICING = 'N'\n";
            sqlStatement += (routeID != -1 ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "");
            sqlStatement += " ORDER BY 1, 2\n"
                    + "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID ";

            // The placeholder order differs from the first query: the packing note status comes
            // first here, ahead of the two origin values.
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setInt(index1++, 6);
            stmt.setInt(index1++, 7);
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            if (routeID != -1) {
                stmt.setLong(index1++, routeID);
            }
            rs = stmt.executeQuery();

            WorkOrderLine wol1 = null;
            // Reset the grouping state so rows from the first query never add to quantities here.
            prevWolID = -1;
            prevWolEmbID = -1;
            billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                wolID = rs.getLong(idx++);//WOL.WORKORDERLINE_ID,
                if (wolID != prevWolID) {
                    wol1 = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs().add(gshID);
                int gshQty = rs.getInt(idx++);
                if (prevWolID == wolID && prevWolEmbID == woleID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // Same merge as in the first pass, applied to the same caller list. Emblems
                // already filled by the first pass can gain further history IDs here.
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().contains(wole)) {
                        ArrayList arEmblem = new ArrayList();
                        ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                // join wo lines emblemlines gshid's
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
                                    wole.getGarmentSalesHistoryIDs().add(emb.getGarmentSalesHistoryIDs().get(i));
                                }
                                // replace the existing emblem line with the merged one
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems().add(wole);
                    }
                }
                // remember current ids for joining quantities of following rows
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            return arWorkOrderLines;
        } catch (Exception e) {
            // Errors go to the shared handler and the caller receives null rather than a partly
            // updated list. The caller's list may still have been changed before the failure.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Collects uninvoiced work order lines of one customer in two passes: lines of work orders
	 * that allow partial invoicing, then lines of work orders that don't. The
	 * ALLOWPARTIALINVOICING 'Y'/'N' filters keep the two passes apart, so no line comes from both.
	 * Each line gets the quantity summed over its matching garment sales history rows. Returns
	 * null if anything fails.
	 */
	@Override
	public ArrayList getLinesToInvoiceForSalesOrder(Transaction trans, BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, boolean loadWOLE)
			throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arWol = new ArrayList();
		try
		{
			// Lines of work orders that allow partial invoicing
			String sqlIn = "";
			StringBuilder sb = new StringBuilder(sqlIn);
			String data[];
            // A null or empty list adds no packing note filter, so every matching packing note of
            // the customer is included. Elements are cast to Long, so any other element type fails
            // the call.
            if(arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0)
            {
                data = (new String[] {
                    " AND PN.PACKINGNOTE_ID IN ("
                });
                ABSUtil.concatenateStringsToStringBuilder(sb, data);
                for(int i = 0; i < arDeliveryNoteIDs.size(); i++)
                {
                    data = (new String[] {
                    	(new StringBuilder(String.valueOf(((Long)arDeliveryNoteIDs.get(i)).longValue()))).append(i != arDeliveryNoteIDs.size() - 1 ? ", " : "").toString()
                    });
                    ABSUtil.concatenateStringsToStringBuilder(sb, data);
                }

                data = (new String[] {
                    ") "
                });
                ABSUtil.concatenateStringsToStringBuilder(sb, data);
            }
            
            sqlIn = sb.toString();
            // ORDER BY 1 keeps all rows of one work order line next to each other. The loop below
            // depends on that to sum quantities into a single WorkOrderLine. FOR UPDATE locks the
            // selected sales history rows for the rest of the transaction. A zero
            // INVOICEHEADER_ID, or a null one through NVL, marks a row not yet invoiced.
            String sqlStatement = (new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n")).append("               WOL.PRODUCT_LINK_ID,\n").append("               WOL.SIZEDEFINITION_LINK_ID,\n").append("               WOL.FINISHINGMETHOD_ID,\n").append("               WOL.DISCOUNTPERCENTAGE,\n").append("               WOL.SALESPRICE,\n").append("               WO.WORKORDER_ID,\n").append("               WO.COMPLETIONDATE,\n").append("               WO.ORIGIN,\n").append("               WO.DISTRIBUTIONPOINT_LINK_ID,\n").append("               (SELECT DP.COSTCENTER_ID\n").append("                  FROM DISTRIBUTIONPOINT DP\n").append("                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n").append("               WO.WORKORDERNUMBER,\n").append("               WO.BUSINESSUNIT_ID,\n").append("               WO.DISCOUNTPERCENTAGE,\n").append("               WO.DELIVERYTERM_ID,\n").append("               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,   ").append("             GSH.GARMENTSALESHISTORY_ID,\n").append("               GSH.QUANTITY\n").append("          FROM GARMENTSALESHISTORY GSH,\n").append("               WORKORDER           WO,\n").append("               PACKINGNOTELINE     PNL,\n").append("               PACKINGNOTE         PN,\n").append("               WORKORDERLINE       WOL\n").append("         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n").append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n").append("           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n").append("           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n").append("           AND PN.STATUS_ID = ? \n").append("           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n").append("           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n").append("           AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n").append("           AND WO.CUSTOMER_LINK_ID = ? \n").append(invoiceBU == null ? "" : "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n               WO.INTERNALPROCESSINGBU_ID = ?) \n").append("           AND WO.ALLOWPARTIALINVOICING = 'Y'\n").append(sqlIn).append("         ORDER BY 1, 16\n").append("           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow placeholder order: packing note status, customer, then the
            // business unit three times, but only when that clause was appended.
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if(invoiceBU != null)
            {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            // These carry over between rows. A new line ID restarts the sum, and a repeated ID
            // adds to it.
            int billedQty = 0;
            long prevWolID = -1L;
            WorkOrderLine wol = null;
            while(rs.next())
            {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                // A new object is made only when the line ID changes. Rows with the same ID refill
                // the same object, so its header fields end up from the last row.
                if(wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                // A null weight or transport cost is stored as -999 instead of 0, so a missing
                // value can be told apart from a real zero.
                double weight = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                else
                    wol.getWorkOrder().setTheoreticalWeight(-999D);
                double transportCost = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol.getWorkOrder().setTransportCosts(transportCost);
                else
                    wol.getWorkOrder().setTransportCosts(-999D);
                long gshID = rs.getLong(idx++);
                // Every sales history row of the line is kept, so all of them can be linked to the
                // invoice later.
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // Example: rows with quantities 3 and 2 for the same line leave billedQty at 5.
                // The running total is written again after each row.
                if(prevWolID == wolID)
                    billedQty += gshQty;
                else
                    billedQty = gshQty;
                // Origin 6 stores the sum as the filled quantity. Every other origin stores it as
                // the returned quantity.
                if(origin == 6)
                    wol.setQuantityFilled(billedQty);
                else
                    wol.setQuantityReturned(billedQty);
                wol.setAllEmblems(null);
                prevWolID = wolID;
                // The same object passes here once for each of its rows. This check adds it to the
                // list only once.
                if(!arWol.contains(wol))
                    arWol.add(wol);
            }

            // Closed here because stmt and rs are reused for the second query. The finally block
            // closes only the last pair.
            rs.close();
            stmt.close();
            
            // Lines of completed work orders that do not allow partial invoicing
            String sqlIn1 = "";
            StringBuilder sb1 = new StringBuilder(sqlIn1);

            if(arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0)
            {
                // This filter uses PNL.PACKINGNOTE_ID because PN is not joined in the second
                // query.
                data = (new String[] {
                    " AND PNL.PACKINGNOTE_ID IN ("
                });
                ABSUtil.concatenateStringsToStringBuilder(sb1, data);
                for(int i = 0; i < arDeliveryNoteIDs.size(); i++)
                {
                    data = (new String[] {
                    	(new StringBuilder(String.valueOf(((Long)arDeliveryNoteIDs.get(i)).longValue()))).append(i != arDeliveryNoteIDs.size() - 1 ? ", " : "").toString()
                    });
                    ABSUtil.concatenateStringsToStringBuilder(sb1, data);
                }

                data = (new String[] {
                    ") "
                });
                ABSUtil.concatenateStringsToStringBuilder(sb1, data);
            }
            sqlIn1 = sb1.toString();
            // The NOT EXISTS keeps only packing note lines whose packing note has no status other
            // than the bound one. The work order itself must also have the status bound last.
            sqlStatement = (new StringBuilder("SELECT WOL.WORKORDERLINE_ID, \n                     WOL.PRODUCT_LINK_ID, \n                     WOL.SIZEDEFINITION_LINK_ID, \n                     WOL.FINISHINGMETHOD_ID, \n                     WOL.DISCOUNTPERCENTAGE, \n                     WOL.SALESPRICE, \n                     WO.WORKORDER_ID, \n                     WO.COMPLETIONDATE, \n                     WO.ORIGIN, \n                     WO.DISTRIBUTIONPOINT_LINK_ID, \n                     (SELECT DP.COSTCENTER_ID \n                        FROM DISTRIBUTIONPOINT DP \n                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n                     WO.WORKORDERNUMBER, \n                     WO.BUSINESSUNIT_ID, \n                     WO.DISCOUNTPERCENTAGE, \n                     WO.DELIVERYTERM_ID,\n                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,  ")).append("                     GSH.GARMENTSALESHISTORY_ID, \n                     GSH.QUANTITY \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL \n               WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?) \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n").append(invoiceBU == null ? "" : "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n                     WO.INTERNALPROCESSINGBU_ID = ?) \n").append("                 AND WO.STATUS_ID = ?  \n").append("                 AND WO.ALLOWPARTIALINVOICING = 'N' \n").append(sqlIn1).append("               ORDER BY 1, 16 \n").append("                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index1 = 1;
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if(invoiceBU != null)
            {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            // The work order status placeholder comes after the business unit clause in the SQL,
            // so it is bound last.
            stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            rs = stmt.executeQuery();
            // Same grouping and summing as the first pass. The counters start fresh so totals from
            // the first pass don't carry into this one.
            int billedQty1 = 0;
            long prevWolID1 = -1L;
            WorkOrderLine wol1 = null;
            while(rs.next())
            {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if(wolID != prevWolID1)
                    wol1 = new WorkOrderLine(wolID);
                wol1.setProduct(new Product(rs.getLong(idx++)));
                wol1.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol1.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol1.setDiscount(rs.getDouble(idx++));
                wol1.setSalesPrice(rs.getDouble(idx++));
                wol1.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol1.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol1.getWorkOrder().setOrigin(origin);
                wol1.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol1.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol1.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol1.getWorkOrder().setCustomer(customer);
                wol1.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol1.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol1.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol1.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                double weight = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol1.getWorkOrder().setTheoreticalWeight(weight);
                else
                    wol1.getWorkOrder().setTheoreticalWeight(-999D);
                double transportCost = rs.getDouble(idx++);
                if(!rs.wasNull())
                    wol1.getWorkOrder().setTransportCosts(transportCost);
                else
                    wol1.getWorkOrder().setTransportCosts(-999D);
                long gshID = rs.getLong(idx++);
                wol1.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                if(prevWolID1 == wolID)
                    billedQty1 += gshQty;
                else
                    billedQty1 = gshQty;
                if(origin == 6)
                    wol1.setQuantityFilled(billedQty1);
                else
                    wol1.setQuantityReturned(billedQty1);
                wol1.setAllEmblems(null);
                prevWolID1 = wolID;
                // Lines from this pass go into the same list after the first pass's lines.
                if(!arWol.contains(wol1))
                    arWol.add(wol1);
            }

            // With loadWOLE set, the collected lines go on to the emblem loader, which receives
            // the same filters.
            if(!loadWOLE)
                return arWol;
            else
                return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(trans, invoiceBU, customer, arDeliveryNoteIDs, arWol);
		}
		catch(Exception e)
		{
			// The handler gets the exception, and the caller sees null instead of a partial list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Collects uninvoiced embellishment sales-history rows for a customer and merges them into the
     * matching entries of arWorkOrderLines, which is changed in place and returned. Work order
     * lines not already in that list are read but dropped. Returns null only when
     * ExceptionHandlerServer.handle returns instead of throwing.
     */
    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(Transaction trans,
                                                                       BusinessUnit invoiceBU,
                                                                       Customer customer,
                                                                       ArrayList arDeliveryNoteIDs,
                                                                       ArrayList arWorkOrderLines)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlIn = "";
            StringBuilder sb = new StringBuilder(sqlIn);
            // A null or empty arDeliveryNoteIDs adds no packing-note filter, so every qualifying
            // packing note for the customer is included. Each element must be a Long or the cast
            // throws.
            if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{" AND PN.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    // The IDs are written into the SQL text, not bound, so the statement text
                    // changes with each distinct ID list. For IDs 5, 7 and 9 the clause reads "
                    // AND PN.PACKINGNOTE_ID IN (5, 7, 9) ".
                    ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{String.valueOf(((Long) arDeliveryNoteIDs.get(
                            i)).longValue()) + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{") "});
            }
            sqlIn = sb.toString();
            // The first pass covers only work orders that allow partial invoicing. A row qualifies
            // only when the packing note status is bound below and none of the sales-history row,
            // packing note line or work order carries an invoice header (a null counts as 0).
            // ORDER BY 1, 2 groups rows by line and then by emblem, which the running total below
            // depends on. FOR UPDATE locks the selected sales-history rows until the caller's
            // transaction ends.
            String sqlStatement =
                    "SELECT WOL.WORKORDERLINE_ID, \n               WOLE.WORKORDERLINEEMBLEM_ID, \n               WOLE.PRODUCT_ID, \n               WOLE.SIZEDEFINITION_ID, \n               WOLE.SALESPRICE,  \n               GSH.GARMENTSALESHISTORY_ID,  \n               GSH.QUANTITY \n          FROM WORKORDERLINEEMBLEM WOLE, \n               GARMENTSALESHISTORY GSH, \n               WORKORDER           WO, \n               PACKINGNOTELINE     PNL, \n               PACKINGNOTE         PN, \n               WORKORDERLINE       WOL \n         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n           AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  \n           AND PN.STATUS_ID = ?  \n           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n           AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n           AND WO.CUSTOMER_LINK_ID = ?  \n" +
                            (invoiceBU != null ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) \n" : "") +
                            "           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" +
                            sqlIn +
                            "         ORDER BY 1, 2 \n" +
                            "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            // Binding order must follow the placeholders: packing note status, customer, then
            // three business-unit IDs only when invoiceBU is given. Adding the optional clause
            // without its three binds shifts every later index.
            int index = 1;
            stmt.setLong(index++,
                    AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            long prevWolID = -1L,
                    prevWolEmbID = -1L;
            WorkOrderLine wol = null;
            int billedQty = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                // A new WorkOrderLine is built only when the line ID changes. List lookups through
                // contains and indexOf then find the caller's instance by equality, not this one.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs()
                        .add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // The running total restarts whenever the line or emblem changes. This is correct
                // only because of the ORDER BY. For three history rows on one emblem with
                // quantities 4, 2 and 1, qtyIssued ends at 7.
                if ((prevWolID == wolID) && (prevWolEmbID == woleID)) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                wole.setQtyIssued(billedQty);
                // A fresh emblem object is built for every row. When the caller's line already
                // holds an equal emblem, that emblem's sales-history IDs are appended to the new
                // one, and the new one replaces it at the same position. In this way IDs from
                // earlier rows and earlier calls build up on the latest object.
                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                            .contains(wole)) {
                        ArrayList allEmblems =
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs()
                                        .size(); i++) {
                                    wole.getGarmentSalesHistoryIDs()
                                            .add(emb.getGarmentSalesHistoryIDs()
                                                    .get(i));
                                }
                                // Only set is called on the list being iterated, never add or
                                // remove, so the iterator stays valid.
                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                        .indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                        .set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(
                                allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems()
                                .add(wole);
                    }
                }
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }
            rs.close();
            stmt.close();

            //work orders that don't allow partial invoicing, attached to the delivery note,
            //and their embellishments' quantities
            String sqlIn1 = "";
            // The second query filters on PNL rather than PN because PN is referenced only inside
            // the NOT EXISTS subquery.
            StringBuilder sb1 = new StringBuilder(sqlIn1);
            if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
                ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{" AND PNL.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{String.valueOf(((Long) arDeliveryNoteIDs.get(
                            i)).longValue()) + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb1, new String[]{") "});
            }
            sqlIn1 = sb1.toString();
            // The second pass covers only work orders that do not allow partial invoicing and that
            // have the work order status bound last. NOT EXISTS keeps packing note lines whose
            // packing note has no other status. It also keeps lines that have no packing note row
            // at all, which the inner join in the first query would drop.
            sqlStatement =
                    "SELECT WOL.WORKORDERLINE_ID, \n                     WOLE.WORKORDERLINEEMBLEM_ID, \n                     WOLE.PRODUCT_ID, \n                     WOLE.SIZEDEFINITION_ID, \n                     WOLE.SALESPRICE,  \n                     GSH.GARMENTSALESHISTORY_ID,  \n                     GSH.QUANTITY \n                FROM GARMENTSALESHISTORY GSH, \n                     WORKORDER           WO, \n                     PACKINGNOTELINE     PNL, \n                     WORKORDERLINE       WOL, \n                     WORKORDERLINEEMBLEM WOLE \n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID \n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n                 AND NOT EXISTS \n               (SELECT PN.PACKINGNOTE_ID \n                        FROM PACKINGNOTE PN \n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n                         AND PN.STATUS_ID <> ?)  \n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 \n                 AND WO.CUSTOMER_LINK_ID = ?  \n" +
                            (invoiceBU != null ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) \n" : "") +
                            "                 AND WO.STATUS_ID = ?  \n" +
                            "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" +
                            sqlIn1 + "               ORDER BY 1, 2 \n" +
                            "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";
            stmt = con.prepareStatement(sqlStatement);
            // This query has one more bind than the first one: the work order status comes after
            // the optional business-unit IDs, matching where WO.STATUS_ID sits in the text.
            int index1 = 1;

            stmt.setLong(index1++,
                    AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index1++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }
            stmt.setLong(index1++,
                    AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

            rs = stmt.executeQuery();

            // The same merge is applied to the same caller list. An emblem already filled by the
            // first pass gains more IDs here, but its qtyIssued is overwritten by this pass's
            // running total, not added to.
            WorkOrderLine wol1 = null;
            long prevWolID1 = -1L,
                    prevWolEmbID1 = -1L;
            int billedQty1 = 0;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID1) {
                    wol1 = new WorkOrderLine(wolID);
                }
                WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(idx++));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setProduct(new Product(id));
                } else {
                    wole.setProduct(null);
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wole.setSizeDefinition(new SizeDefinition(id));
                } else {
                    wole.setSizeDefinition(null);
                }
                wole.setSalesPrice(rs.getDouble(idx++));
                long gshID = rs.getLong(idx++);
                wole.getGarmentSalesHistoryIDs()
                        .add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                if ((prevWolID1 == wolID) && (prevWolEmbID1 == woleID)) {
                    billedQty1 += gshQty;
                } else {
                    billedQty1 = gshQty;
                }
                wole.setQtyIssued(billedQty1);
                if (arWorkOrderLines.contains(wol1)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                            .contains(wole)) {
                        ArrayList allEmblems = new ArrayList();
                        allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems();
                        Iterator it = allEmblems.iterator();
                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs()
                                        .size(); i++) {
                                    wole.getGarmentSalesHistoryIDs()
                                            .add(emb.getGarmentSalesHistoryIDs()
                                                    .get(i));
                                }
                                int pos =
                                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                                .indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                        .set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).setAllEmblems(allEmblems);
                    } else {
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol1))).getAllEmblems()
                                .add(wole);
                    }
                }
                prevWolID1 = wolID;
                prevWolEmbID1 = woleID;
            }
            return arWorkOrderLines;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The first statement and result set are closed explicitly before being reassigned, so
            // only the last pair is left for this close.
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns true when at least one workorderlinemodification row references the line. It also
     * returns false when ExceptionHandlerServer.handle returns without throwing.
     */
    @Override
    public boolean existsWorkOrderLineModification(Transaction trans, long workOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select 1 " +
                            "from workorderlinemodification wom   " +
                            "where wom.workorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Links a purchase request to open work order lines and emblems reserved against
     * stockReservationPerGradeID. One row is inserted per line and per emblem, carrying the summed
     * reserved quantity. Returns the combined insert count.
     */
    @Override
    public int updateWOLPurchaseRequest(Transaction trans, long stockReservationPerGradeID,
                                        long purchaseRequestID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtSel = null; //select
        PreparedStatement stmtIns = null; //insert
        ResultSet rs = null;
        int linesInserted = 0;
        try {
            // The two purchase-order status codes stand for completed and cancelled. The three
            // work-order codes stand for new, in progress and in-progress priority, matching the
            // comment inside the SQL.
            long statusIDPOCompleted =
                    AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
            long statusIDPOCancelled =
                    AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
            long statusIDWONew =
                    AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
            long statusIDWOInProgress =
                    AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
            long statusIDWOInProgressPrio =
                    AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());

            // A line is chosen only when it is not fully cancelled or filled, has deliverfrom 2,
            // and has an open work order status. It must also either have no purchase-order link,
            // or have a linked purchase order or line that is done, over-received or cancelled.
            // The left outer joins keep lines with no purchase-order link, so the count(1) = 0
            // branch can match them. A line with several linked purchase-order lines can join more
            // than once, and its reservation quantities are then summed once per join.
            final String sqlStatement =
                    "select wol.workorderline_id, sum(wolr.quantity)   " +
                            "from workorder wo, workorderline wol   " +
                            "left outer join purchaseorderline pol   " +
                            "left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id        " +
                            "on pol.purchaseorderline_id in           " +
                            "(select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id),  " +
                            "workorderlinereservation wolr  " +
                            "where wo.workorder_id = wol.workorder_id    " +
                            "and wol.workorderline_id = wolr.workorderline_id    " +
                            "and wolr.stockreservationpergrade_id = ?   " +
                            "and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled    " +
                            "and wo.deliverfrom = 2    " +
                            "and wo.status_id in (?, ?, ?)    " + //new, in progress, in progress prio
                            "and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0        " +
                            "or po.status_id in (?, ?)        " +
                            "or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived)        " +
                            "or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0))    " +
                            "group by wol.workorderline_id";

            stmtSel = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order follows the placeholders: reservation, then the three work order
            // statuses, then the two purchase order statuses.
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);

            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);

            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLPR);
            while (rs.next()) {
                // Each row takes its own sequence value, so the next query runs once per inserted
                // row. Column 5 is always written as 0.
                stmtIns.setLong(1, getSequenceNextVal(trans, "SEQ_WORKORDERLINEPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, trans.getSysUserID());
                stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                stmtIns.execute();
                linesInserted++;
            }
            // The first statement pair is closed here because stmtSel, stmtIns and rs are
            // reassigned for the emblem pass, and the finally block closes only the last pair.
            DbUtils.close(rs);
            if (stmtSel != null) {
                stmtSel.close();
            }
            if (stmtIns != null) {
                stmtIns.close();
            }
            //embellishments
            final String sqlStatement1 =
                    "select wole.workorderlineemblem_id, sum(woler.quantity)   " +
                            "from workorder wo, workorderline wol   " +
                            "left outer join purchaseorderline pol   "
                            +
                            "left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id        "
                            +
                            "on pol.purchaseorderline_id in           " +
                            "(select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id),  "
                            +
                            "workorderlineemblemreservation woler, workorderlineemblem wole  "
                            +
                            "where wo.workorder_id = wol.workorder_id    " +
                            "and wol.workorderline_id = wole.workorderline_id    " +
                            "and wole.workorderlineemblem_id = woler.workorderlineemblem_id    " +
                            "and woler.stockreservationpergrade_id = ?    " +
                            "and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled    " +
                            "and wo.deliverfrom = 2    " +
                            "and wo.status_id in (?, ?, ?)    " + //new, in progress, in progress prio
                            "and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0        " +
                            "or po.status_id in (?, ?)        " +
                            "or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived)        " +
                            "or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0))    " +
                            "group by wole.workorderlineemblem_id";

            stmtSel = con.prepareStatement(sqlStatement1);
            idx = 1;
            stmtSel.setLong(idx++, stockReservationPerGradeID);
            stmtSel.setLong(idx++, statusIDWONew);
            stmtSel.setLong(idx++, statusIDWOInProgress);
            stmtSel.setLong(idx++, statusIDWOInProgressPrio);

            stmtSel.setLong(idx++, statusIDPOCompleted);
            stmtSel.setLong(idx++, statusIDPOCancelled);

            rs = stmtSel.executeQuery();
            stmtIns = con.prepareStatement(INSERT_WOLEPR);
            while (rs.next()) {
                stmtIns.setLong(1, getSequenceNextVal(trans, "SEQ_WORKORDERLINEEMBPURCHREQ"));
                stmtIns.setLong(2, rs.getLong(1));
                stmtIns.setLong(3, purchaseRequestID);
                stmtIns.setInt(4, rs.getInt(2));
                stmtIns.setInt(5, 0);
                stmtIns.setLong(6, trans.getSysUserID());
                stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                stmtIns.execute();
                linesInserted++;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtSel != null) {
                    stmtSel.close();
                }
                if (stmtIns != null) {
                    stmtIns.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return linesInserted;
    }

	@Override
	public void updateWOLPurchaseOrderLine(Transaction trans, long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			// Taken once so both inserts carry the same timestamp.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			String sqlStatement = "insert into workorderlinepurchordline" + "(workorderlinepurchordline_id, workorderline_id, purchaseorderline_id, "
					+ "qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) " + "  (select seq_workorderlinepurchordline.nextval, "
					+ "          wolpr.workorderline_id, " + "          ?, " + "          wolpr.requestedstock, " + "          0, "
					+ "          ?, " + "          ? " + "     from workorderlinepurchreq wolpr "
					+ "    where wolpr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, today);

			stmt.setLong(4, purchaseRequestID);
			stmt.executeUpdate();
			DbUtils.close(stmt);

			// Emblem links take the same order line and requested stock, but the direct issue
			// quantity is stored as NULL here, while the plain line insert above writes 0.
			sqlStatement = "insert into workorderlineemblempoline" + "(workorderlineemblempoline_id, " + "workorderlineemblem_id, purchaseorderline_id, " + "qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
					+ "  (select seq_workorderlineemblempoline.nextval, " + "          wolepr.workorderlineemblem_id, " + "          ?, " + "          wolepr.requestedstock, "
					+ "          ?, " + "          ?, " + "          ? " + "     from workorderlineembpurchreq wolepr "
					+ "    where wolepr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setNull(2, java.sql.Types.NUMERIC);
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(4, today);
			stmt.setLong(5, purchaseRequestID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsUniqueWorkOrderLineForPR(Transaction trans, long purchaseRequestID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True as soon as any line of the request is coded uniquely.
			String sqlStatement = "select count(1) from workorderlinepurchreq wolpr, workorderline wol" + " where wolpr.workorderline_id = wol.workorderline_id"
					+ " and wol.codeuniquely = 'Y'" + " and wolpr.purchaserequest_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseRequestID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0)
					return true;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public int getDifferenceToPickForWorkOrderLine(Transaction trans, long workOrderLineID, int stockType, long qgId, long srpgId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int toBePicked = 0;
		try {
			// Rows still open on live pick lists are subtracted from the requested quantity, so
			// the result is what is left to pick; e.g. a quantity of 100 with 30 to pick and 10
			// already issued leaves 80. Pick lists whose status code is one of the two excluded
			// codes are not counted.
			String sqlStatement = "select t.QUANTITY - " + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
					+ "          from picklist pl, picklistline pll, picklistlineorigin plo " + "         where pll.picklist_id = pl.picklist_id "
					+ "           and plo.picklistline_id = pll.picklistline_id " + "           and plo.baselinetype = t.origin "
					+ "           and plo.baselinetable = ? " + "           and plo.baselinetable_link_id = t.workorderline_id "
					+ "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?)) "
					+ "           and pll.stocktype = t.STOCKTYPE " + "           and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID)  " + " from v_createpicklist t " + " where t.workorderline_id = ? "
					+ " and t.STOCKTYPE = ? " + " and t.QUALITYGRADE_ID = ? " + " and t.STOCKRESERVATIONPERGRADE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "WORKORDERLINE");
			stmt.setString(index++, "PL");
			stmt.setString(index++, "40");
			stmt.setString(index++, "60");
			stmt.setLong(index++, workOrderLineID);
			stmt.setInt(index++, stockType);
			stmt.setLong(index++, qgId);
			stmt.setLong(index++, srpgId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				toBePicked = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return toBePicked;
	}

	@Override
	public ArrayList<Long> getWorkOrderLineIDs(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = null;
		try {
			// 0 = 0 lets any criteria be appended with AND without checking whether a WHERE
			// already exists.
			String sqlStatement = "SELECT WORKORDERLINE_ID" + "\n" + "  FROM WORKORDERLINE A" + "\n" + " WHERE 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding must follow the same condition as the concatenation; binding without the
			// placeholders in the text would fail.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Long>();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Stores on the line the executedby value derived from its modifications and its product size.
	 */
	private void updateWorkOrderLineExecutedBy(Transaction trans, long workOrderlineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			int execBy = 1;
			// Builds two candidate values and sorts them descending, so the first row read is the
			// larger of the highest modification executedby and the product size executedby. A
			// product size executedby of 0 falls back to the size definition value, floored at 1.
			String sqlExec = new StringBuilder()
					.append("(select nvl(max(m.executedby), ")
					.append(1)
					.append(")    from workorderlinemodification wolm, modification m    where  wolm.workorderline_id =   ")
					.append(workOrderlineID)
					.append("   and m.modification_id = wolm.modification_id) ")
					.append(" ")
					.append("union ")
					.append("( ")
					.append(" select decode ( ps.executedby, ")
					.append(0)
					.append(" , greatest (sd.executedby, ")
					.append(1)
					.append("),  ps.executedby ) ")
					.append(" from workorderline wol, productsize ps, sizedefinition sd ")
					.append(" where wol.product_link_id=ps.product_id ")
					.append(" and ps.sizedefinition_id=wol.sizedefinition_link_id  ")
					.append(" and ps.sizedefinition_id=sd.sizedefinition_id ")
					.append(" and wol.workorderline_id =   ")
					.append(workOrderlineID)
					.append(" ) ")
					.append("order by 1 desc ")
					.toString();
			// Falls back to 1 when the query gives no usable value, e.g. a line with no
			// modifications and no matching product size.
			execBy = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlExec), 1);

			String sqlStatement = " update workorderline wolupd" + "    set wolupd.executedby = ?" + "  where wolupd.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, execBy);
			stmt.setLong(2, workOrderlineID);
			stmt.execute();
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

	/**
	 * A negative woID or wolID drops that filter, so both negative checks every line of every work
	 * order. Without checkBoth any requested link suffices; with checkBoth both a PO and a PR link
	 * are needed.
	 */
	@Override
	public boolean linkedToPurchReqOrPurchOrder(Transaction trans, long woID, long wolID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// First checks the direct foreign keys on the line; max over nvl(...,0) turns "any
			// line linked" into a non-zero value.
			String sqlStatement = "select max(nvl(wol.purchaseorderline_id, 0)), " + " max(nvl(wol.purchaserequest_id, 0)) " + " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id " + (woID >= 0 ? " and wo.workorder_id = ? " : "") + (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			if (woID >= 0)
				stmt.setLong(i++, woID);
			if (wolID >= 0)
				stmt.setLong(i++, wolID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if (checkPOLink && rs.getLong(1) != 0)
						return true;
					if (checkPRLink && rs.getLong(2) != 0)
						return true;
				} else if (rs.getLong(1) != 0 && rs.getLong(2) != 0)
					return true;
			}
			rs.close();
			stmt.close();

			// Falls back to the link tables, which can relate a line to several orders or
			// requests. Only the first returned row is examined when several lines match.
			sqlStatement = "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
					+ " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) " + " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id " + (woID >= 0 ? " and wo.workorder_id = ? " : "") + (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			i = 1;
			if (woID >= 0)
				stmt.setLong(i++, woID);
			if (wolID >= 0)
				stmt.setLong(i++, wolID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if (checkPOLink && rs.getLong(1) != 0)
						return true;
					if (checkPRLink && rs.getLong(2) != 0)
						return true;
					return false;
				} else if (rs.getLong(1) == 0 || rs.getLong(2) == 0)
					return false;
				else
					return true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Only lines whose reason code equals the work order's own reason code qualify; the first
	 * match is returned, or null if none.
	 */
	@Override
	public WorkOrderLine getWOLForCancelPO(Transaction trans, long workOrderID, long productID, long sizeDefinitionID, boolean codeUniquely, long qualityGradeID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {

			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " + " FROM WORKORDERLINE WOL, WORKORDER WO "
					+ " WHERE  WOL.WORKORDER_ID = ? " + " AND WOL.PRODUCT_LINK_ID = ? " + " AND WOL.SIZEDEFINITION_LINK_ID = ? " + " AND WOL.REASONCODE_ID = WO.REASONCODE_ID "
					+ " AND WOL.WORKORDER_ID=WO.WORKORDER_ID " + " AND WOL.CODEUNIQUELY =? " + " AND WOL.REQUESTEDGRADE_ID = ?\t";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			// The flag is stored as a Y/N character column.
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			stmt.setLong(idx++, qualityGradeID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;
				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityFilled(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	@Override
	public long getProcessingBusinessUnitForWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long buID = -1;
		try {
			// An internal processing business unit takes precedence over the regular processing
			// business unit when set.
			String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) " + " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, "
					+ "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA " + " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " + " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
					+ " AND C.CUSTOMER_ID = CA.CUSTOMER_ID " + " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " + " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
					+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID " + " AND A.ACTIVITY_ID = CA.ACTIVITY_ID " + " AND WOL.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				buID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return buID;
	}

	/**
	 * Decides the line's prewash allowance in stages: setting, then customer product list, then
	 * product. Without a customer only the product value counts, and a missing product value gives
	 * 0.
	 */
	@Override
	public int calculateWOLPrewash(Transaction trans, long woOrigin, Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		int wolPrewash = 0;
		int productPrewash = 0;
		int prewashForGarments = AppServer.getIntSettingValue("PREWASHFORGARMENTS");
		boolean isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
		if (customerID > 0) {// there is a customer
			ProductListPerCustomer plpc = null;

			// Stage 1: check the settings table
			if (prewashForGarments == 0 && isPrewashForGarmentsDefault == false) {
				return wolPrewash;
			}

			// Stage 2: PL/CS
			try {
				// A matching customer product list entry wins over the product's own value.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, wolExpectedDate, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
				if (plpc != null) {
					wolPrewash = plpc.getAllowPreWash();
					return wolPrewash;
				}

				// Stage 3: Product
				productPrewash = ABSUtil.toInt(HelperService.getObjectByCode(trans, "PRODUCT", "ALLOWPREWASH", 1, new String[] { "PRODUCT_ID" }, new Long[] { productID }), 0);
				return productPrewash;
			} catch (ServerArchipelException e) {// no PL/CS
				ExceptionHandler.handleWithLogOnly(e, "");
				return wolPrewash;
			}

		} else {
			// Product
			productPrewash = ABSUtil.toInt(HelperService.getObjectByCode(trans, "PRODUCT", "ALLOWPREWASH", 1, new String[] { "PRODUCT_ID" }, new Long[] { productID }), 0);
			return productPrewash;
		}
	}

	@Override
	public long getBackOrderQtyForWOL(Transaction trans, long wolID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long backOrderQty = 0;
		try {
			String sqlStatement = "SELECT SUM(bo.quantity) FROM backorderwol bo WHERE bo.workorderline_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				backOrderQty = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return backOrderQty;
	}

	@Override
	public boolean isWOLLinkedToPurchaseRequisition(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean linked = false;
		try {
			// Linked only if a back order of the line has an execution that itself has a
			// requisition row.
			String sqlStatement = " SELECT COUNT(1) " + "\n" + "  FROM BACKORDERWOL            BO, " + "\n" + "       BACKORDEREXECUTIONWOL   BOE, " + "\n"
					+ "       BACKORDERREQUISITIONWOL BOR " + "\n" + " WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID " + "\n"
					+ "   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID " + "\n" + "   AND BO.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				linked = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linked;
	}

	/**
	 * Builds a new replenishment line from the requisition's product, size and grade with the
	 * adjustment as quantity. Its sequence number is one above the highest already on the work
	 * order.
	 */
	@Override
	public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(Transaction trans, PurchaseRequisition pr, WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID)
			throws ServerArchipelException {
		WorkOrderLine wol = null;
		try {
			wol = new WorkOrderLine();
			wol.setProduct(pr.getProduct());
			wol.setSizeDefinition(pr.getSizeDefinition());
			wol.setRequestedGrade(pr.getRequestedGrade());
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID)); // Replenishment FM
			wol.setQuantityOrdered(qtyAdjustment);
			wol.setReasonCode(wo.getReasonCode());
			wol.setWorkOrder(wo);
			// Must be read before create so the new line does not count itself.
			int replenishmentSeq = getMaxReplenishmentSeq(trans, wol.getWorkOrder().getID());
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setID(create(trans, wol));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}

	/**
	 * Mutates and persists the passed line: grade, finishing method, reason code and sequence are
	 * overwritten with the replenishment values, and it is returned with its new ID.
	 */
	@Override
	public WorkOrderLine createWOLForReplenishment(Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
		try {
			long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment(trans);
			long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment(trans);
			QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
			int replenishmentSeq = getMaxReplenishmentSeq(trans, wol.getWorkOrder().getID());

			wol.setRequestedGrade(gradeNew);
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID)); // Replenishment FM
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setReasonCode(new ReasonCode(reasonCodeID));
			wol.setID(create(trans, wol));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}

	
	@Override
	public int getMaxReplenishmentSeq(
			Transaction trans
	      , long workOrderID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// When the work order has no lines, MAX returns NULL, which getInt reads as 0.
		final String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER) "
				  + " FROM WORKORDERLINE A "
				  + " WHERE A.WORKORDER_ID = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				replSeq = rs.getInt(1); 
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return replSeq;
	}

	public int getMaxPolSeq(
			Transaction trans
	      , WorkOrderLine wol) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The key here is work order, product, size, requested grade, reason code and the
		// unique-item flag. The finishing method and prewash are not part of it. When no line
		// matches, MAX yields NULL, getInt returns 0, and the next sequence starts at 1.
		final String sqlStatement = " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" + 
				"  FROM WORKORDERLINE WOL\r\n" + 
				" WHERE WOL.WORKORDER_ID = ?\r\n" + 
				"   AND WOL.PRODUCT_LINK_ID = ?\r\n" + 
				"   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
				"   AND WOL.REQUESTEDGRADE_ID = ?\r\n" + 
				"   AND WOL.REASONCODE_ID = ?\r\n" + 
				"   AND WOL.CODEUNIQUELY = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement); 
			int index = 1;
			stmt.setLong(index++, wol.getWorkOrder().getID());
			stmt.setLong(index++, wol.getProduct().getID());
			stmt.setLong(index++, wol.getSizeDefinition().getID());
			stmt.setLong(index++, wol.getRequestedGrade().getID());
			// getReasonCode() is dereferenced without a check, so a line built without a reason
			// code makes this throw. The exception handler then receives the error.
			stmt.setLong(index++, wol.getReasonCode().getID());
			stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				replSeq = rs.getInt(1); 
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return replSeq;
	}

	
	
	@Override
	public WorkOrderLine loadWOLForReplenishment(Transaction trans, long workOrderID, long productID, long sizeID) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        WorkOrderLine workorderline = null;
        // Only lines not yet tied to a backorder requisition or backorder purchase order are
        // candidates. The descending order makes the first row the one with the highest
        // replenishment sequence number. Only that row is loaded, and null is returned if there is
        // none.
        final String sqlStatement = "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.REQUESTEDGRADE_ID, "
        + " A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED, A.REPLENISHMENTSEQUENCENUMBER, "
        + " A.SYSTEMUSER_ID, A.TIMESTAMP "
        + " FROM WORKORDERLINE A "
        // exclude workorderlines which are already connected to backorders
        + " WHERE NOT EXISTS\n"
        + " (SELECT 1\n"
        + "          FROM BACKORDERREQUISITIONWOL BR,\n"
        + "               BACKORDEREXECUTIONWOL   BOE,\n"
        + "               BACKORDERWOL            BW\n"
        + "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n"
        + "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n"
        + "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n"
        + "   AND NOT EXISTS\n"
        + " (SELECT 1\n"
        + "          FROM BACKORDERPURCHASEORDERWOL BP,\n"
        + "               BACKORDEREXECUTIONWOL     BOE,\n"
        + "               BACKORDERWOL              BW\n"
        + "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n"
        + "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n"
        + "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n"
        + " AND A.PRODUCT_LINK_ID = ? " 
        + " AND A.SIZEDEFINITION_LINK_ID = ? " 
        + " AND A.WORKORDER_ID = ? " ;
       
        // the highest replenishment sequence number wins
        final String orderByPred = "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";
        try {
        	stmtLoad = con.prepareStatement(sqlStatement + orderByPred);
        	int i = 1;
            stmtLoad.setLong(i++, productID);
            stmtLoad.setLong(i++, sizeID);
            stmtLoad.setLong(i++, workOrderID);
            rs = stmtLoad.executeQuery();
            if (rs.next()) {
            	int idx = 1;
                long workOrderLineID = rs.getLong(idx++);
                workorderline = new WorkOrderLine(workOrderLineID);
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setReplenishmentSequenceNumber(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));
            }
        } catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
    		try {
    			DbUtils.close(rs);
                if (stmtLoad != null) {
                    stmtLoad.close();
                }
    		} catch(final Exception e) {
    			ExceptionHandlerServer.handle(e);
    		}
        }
        return workorderline;
    }

	
	@Override
	public void updateQuantityOrdered(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// quantity is added to the stored value, not assigned. A negative value reduces the
			// ordered quantity.
			final String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?,"
					 + "  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " 
					 + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantity);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderLineID);
			stmt.execute();
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch(final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

    
    // creates the modification records of a work order line
    // returns false if a problem occurs; the problem is passed to the exception handler
    @Override
    public boolean createWorkOrderLineModifications(
			Transaction trans
          , long woID
          , long wolID
          , long modification1ID
          , long modification2ID
          , long modification3ID) throws ServerArchipelException {
    	// Errors are reported to the handler and turned into false instead of propagating. Callers
    	// must check the result.
    	boolean result = true;
        try {
            // construct temp modification array
            final ArrayList modifications = new ArrayList();
            // Only positive IDs are stored. Each slot keeps its own sequence number, 1 to 3, even
            // if an earlier slot is empty, so getWorkOrderLineForPOL can match by slot.
            if (modification1ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification1ID);
                wolm.setSequenceNumber((short)1);
                modifications.add(wolm);
            }
            if (modification2ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification2ID);
                wolm.setSequenceNumber((short)2);
                modifications.add(wolm);
            }
            if (modification3ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification3ID);
                wolm.setSequenceNumber((short)3);
                modifications.add(wolm);
            }
            // When all three IDs are zero or negative, nothing is written and true is returned.
            if (modifications.size() > 0){ 
                // store the modifications in the database
                storeAllModifications(trans, wolID, modifications);
            }
        } catch(final Exception ex) {
            result = false;
            ExceptionHandlerServer.handle(ex, " ",null,Locale.getDefault());
        }
        return result;
    }

    
    @Override
    public WorkOrderLine createWOLForInternalPO(
    		Transaction trans
    	  , long            woID
          , long            prodID
          , long            sizeID
          , long            fmID
          , long            reqGradeID
          , long            reasonCodeID
          , String          uniqueItem
          , int             qrtOrdered
          , String          instructions
          , int             prewash) throws ServerArchipelException {
        final WorkOrderLine wol = new  WorkOrderLine();
        wol.setWorkOrder(new WorkOrder(woID));
        wol.setProduct(new Product(prodID));
        wol.setSizeDefinition(new SizeDefinition(sizeID));
        wol.setFinishingMethod(new FinishingMethod(fmID));
        wol.setRequestedGrade(new QualityGrade(reqGradeID));
        // A reasonCodeID of -1 leaves the reason code unset. Because getMaxPolSeq below reads it
        // unconditionally, that case reaches the exception handler during the sequence lookup.
        if (reasonCodeID != -1){
            wol.setReasonCode(new ReasonCode(reasonCodeID));
            
        }
        // uniqueItem must not be null. Any value other than "Y" counts as not unique.
        wol.setCodeUniquely(uniqueItem.equals("Y"));
        // The completion date starts at the maximum date and is only moved to the real date once
        // the line is fully filled or cancelled (see updateQuantityFilledAndCompletionDate).
        wol.setCompletionDate(ABSUtil.getABSMaxDate());
        wol.setQuantityOrdered(qrtOrdered);
        wol.setInstructions(instructions);
        wol.setPrewash(prewash);
        
        // The sequence number is read and then written in two separate statements. Two concurrent
        // inserts with the same key can therefore get the same number, unless the transaction or
        // the database prevents it.
        final int maxPolSeq = getMaxPolSeq(trans, wol);
        wol.setPolSequenceNumber(maxPolSeq + 1);
        wol.setID(create(trans, wol));
        return wol;
    }

       
    @Override
    public WorkOrderLine getWorkOrderLineForPOL(
    		Transaction trans
          , long workOrderID, long finMethodID, long reasonCodeID, PurchaseOrderLine pol) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        WorkOrderLine workorderline = null;
        final StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED \n")
	        .append("  FROM WORKORDERLINE WOL \n")
	        .append(" WHERE WOL.WORKORDER_ID = ? \n")
	        .append("   AND WOL.PRODUCT_LINK_ID = ? \n")
	        .append("   AND WOL.SIZEDEFINITION_LINK_ID = ? \n")
	        .append("   AND WOL.FINISHINGMETHOD_ID = ? \n")
	        .append("   AND WOL.REQUESTEDGRADE_ID = ? \n")
	        .append("   AND WOL.REASONCODE_ID = ? \n")
	        .append("   AND WOL.CODEUNIQUELY = ? \n")
	        .append("   AND WOL.PREWASH = ? \n")
	        .append("   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL \n")
	        .append("   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL \n");
        
        // The line to reuse must carry exactly the purchase order line's modifications. With none,
        // any line that has modification rows is excluded. Otherwise each given slot must match
        // its modification at that sequence number. A slot that is null on the purchase order line
        // is not checked, so a line with an extra modification in that slot can still match.
        if(pol.getModification1() == null && pol.getModification2() == null && pol.getModification3() == null){
            sqlStatement.append(" AND NOT EXISTS (SELECT 1 \n")
            .append("             FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) \n");
        } else {
            if(pol.getModification1() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 1) \n");
            }
            if(pol.getModification2() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 2) \n");
            }
            if(pol.getModification3() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 3) \n");
            }
        }
        
        
        try {
        	stmtLoad = con.prepareStatement(sqlStatement.toString());
            
            int index = 1;
            stmtLoad.setLong(index++, workOrderID);
            stmtLoad.setLong(index++, pol.getProduct().getID());
            stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
            stmtLoad.setLong(index++, finMethodID);
            stmtLoad.setLong(index++, pol.getQualityGrade().getID());
            stmtLoad.setLong(index++, reasonCodeID);
            stmtLoad.setString(index++, (pol.isUniqueitem() ? "Y":"N") );
            stmtLoad.setInt(index++, pol.getPrewashBySupplier());
            
            // These binds must be added in the same order, and under the same null tests, as the
            // EXISTS clauses above. Otherwise the placeholder indexes shift.
            if(pol.getModification1() != null){
                stmtLoad.setLong(index++, pol.getModification1().getID());
            }
            if(pol.getModification2() != null){
                stmtLoad.setLong(index++, pol.getModification2().getID());
            }
            if(pol.getModification3() != null){
                stmtLoad.setLong(index++, pol.getModification3().getID());
            }
            
            rs = stmtLoad.executeQuery();
            // Only the first matching row is read, and no ORDER BY is given, so if several lines
            // match, which one is returned is not fixed.
            if (rs.next()) {
            	int idx = 1;
                long workOrderLineID = rs.getLong(idx++);
                workorderline = new WorkOrderLine(workOrderLineID);
                workorderline.setQuantityOrdered(rs.getInt(idx));
            }
            
        } catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
    		DbUtils.close(rs, stmtLoad);
        }
        return workorderline;
    }

    
    @Override
    public void updateQuantityFilledAndCompletionDate(
    		Transaction trans
          , long workOrderLineID, int quantity) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 try {
			 // The CASE reads WOL.QUANTITYFILLED before this update adds to it, so the new
			 // quantity is subtracted again explicitly. For example, ordered 100, filled 60,
			 // cancelled 10, quantity 30 gives 100 - 60 - 30 - 10 = 0, so the completion date is
			 // set to the database time; with quantity 20 the result is 10 and the date stays as
			 // it was.
			 final String sqlStatement = 
					 "update workorderline wol\r\n" + 
					 "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n" + 
					 "       wol.completiondate = case\r\n" + 
					 "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n" + 
					 "                                   wol.quantitycancelled <= 0 then\r\n" + 
					 "                               sysdate\r\n" + 
					 "                              else\r\n" + 
					 "                               wol.completiondate\r\n" + 
					 "                            end,\r\n" + 
					 "       wol.systemuser_id  = ?,\r\n" + 
					 "       wol.timestamp      = ? \r\n" + 
					 " where wol.workorderline_id = ? ";
			 stmt = con.prepareStatement(sqlStatement);
			 int index = 1;
			 // The same quantity is bound twice: once for the increment and once for the
			 // remaining-quantity check in the CASE.
			 stmt.setInt(index++, quantity);
			 stmt.setInt(index++, quantity);
			 stmt.setLong(index++, getSession().getSysUserProfile().getID());
			 stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			 stmt.setLong(index++, workOrderLineID);
			 stmt.execute();
		 } catch(final Exception e) {
			 ExceptionHandlerServer.handle(e);
		 } finally {
			 try {
				 DbUtils.close(stmt);
			 } catch(final Exception e) {
	    			ExceptionHandlerServer.handle(e);
			 }
		 }
     }

    
    @Override
    public void updateExpectedDateForAdvancedPurchasing(Transaction trans, long workOrderLineID, Date expectedDeliveryDate) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	try {
    		final String sqlStatement = " UPDATE WORKORDERLINE WOL \n"
    				+ "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n"
    				+ " WHERE WOL.WORKORDERLINE_ID = ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		int index = 1;
    		// A null expectedDeliveryDate is bound as SQL NULL, which clears the expected date.
    		stmt.setDate(index++, expectedDeliveryDate);
    		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(index++, getSession().getSysUserProfile().getID());
    		stmt.setLong(index++, workOrderLineID);
    		stmt.execute();
    	} catch(final Exception e) {
    		ExceptionHandlerServer.handle(e);
 		} finally {
			 try {
				 DbUtils.close(stmt);
			 } catch(final Exception e) {
	    			ExceptionHandlerServer.handle(e);
			 }
		 }
    }

	@Override
	public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(Transaction trans, long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con                  = trans.getConnection();
		PreparedStatement stmt          = null;
		ResultSet         rs            = null;
		List<WorkOrderLine> woLines     = new ArrayList<WorkOrderLine>();
		// Settings 2 and 3 add an extra DELIVERFROM placeholder, so every later bind index shifts
		// by one. Bindings must follow the placeholder order in the SQL text.
		boolean checkWoDeliverFrom      = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3);
		try {
			// Only lines with quantity still open are returned. For example, ordered 10, filled 6
			// and cancelled 2 gives 10 > 4, so the line is kept. Customer and wearer employment
			// are left joins, so either ID may come back NULL.
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
					"       WOL.PREWASH,\n" +
					"       P.PRODUCT_ID,\n" +
					"       P.TYPEOFMERCHANDISE,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       WE.WEARER_ID,\n" +
					"       WE.DISTRIBUTIONPOINT_ID,\n" +
					"       (SELECT DEP.DEPARTMENT_ID\n" +
					"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
					"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
					"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
					"       S.STOCKROOM_ID,\n" +
					"       WO.BUSINESSUNIT_ID\n" +
					"  FROM PURCHASEORDERLINEDETAIL   POLD,\n" +
					"       BACKORDERPURCHASEORDERWOL BOPO,\n" +
					"       BACKORDEREXECUTIONWOL     BOE,\n" +
					"       BACKORDERWOL              BO,\n" +
					"       WORKORDERLINE             WOL,\n" +
					"       PRODUCT                   P,\n" +
					"       WORKORDER                 WO\n" +
					"  LEFT JOIN CUSTOMER C\n" +
					"    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"  LEFT JOIN WEAREREMPLOYMENT WE\n" +
					"    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" +
					"       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" +
					" WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" +
					"   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
					"   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" +
					"   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
					"   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
					"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
					"   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" +
					"   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" +
					"   AND WO.STATUS_ID <> ? " +
					"   AND WO.STATUS_ID <> ? " +
					"   AND WO.CUSTOMER_LINK_ID IS NOT NULL " +
					"   AND WO.ORIGIN <> ? " +
					"   AND WO.ORIGIN <> ? " +
					"   AND WO.ORIGIN <> ? " + 
					(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "" ) +
					"   AND POLD.PURCHASEORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The two status IDs are looked up by code in the session locale. They fill the two
			// STATUS_ID placeholders in this order.
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			// work order origins left out of the confirmation
			stmt.setInt(idx++, 8);
			stmt.setInt(idx++, 9);
			stmt.setInt(idx++, 12);
			if (checkWoDeliverFrom) {
				if (ssUpdateEddOnConfirmPO == 2) {
					stmt.setLong(idx++, 2L);
				}
				else if (ssUpdateEddOnConfirmPO == 3) {
					// The mapping is crossed on purpose: setting 2 binds 2 and setting 3 binds 1.
					// Keep this pairing if the branches are reordered.
					stmt.setLong(idx++, 1L);
				}
			}
			stmt.setLong(idx++, purchaseOrderLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column reading restarts at 1 for every row.
				idx=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(idx++));
				wol.setPrewash(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read
				// to tell a missing customer from ID 0.
				if (!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				long wemID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// skip the wearer, distribution point and department columns
					idx+=3;
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	@Override
	public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(Transaction trans, long purchaseOrderLineID, long workorderID) throws ServerArchipelException {
		Connection con                  = trans.getConnection();
		PreparedStatement stmt          = null;
		ResultSet         rs            = null;
		List<WorkOrderLine> woLines     = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       WE.WEARER_ID,\n" +
					"       WE.DISTRIBUTIONPOINT_ID,\n" +
					"       (SELECT DEP.DEPARTMENT_ID\n" +
					"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
					"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
					"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
					"       S.STOCKROOM_ID,\n" +
					"       WO.BUSINESSUNIT_ID\n" +
					"  FROM PURCHASEORDERLINE     POL,\n" +
					"       WORKORDERLINE         WOL,\n" +
					"       WORKORDER             WO,\n" +
					"       CUSTOMER              C,\n" +
					"       STOCKROOM             S,\n" +
					"       STOCKROOMSSERVICINGBU SRBU,\n" +
					"       WEAREREMPLOYMENT      WE\n" +
					" WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
					"   AND POL.PURCHASEORDERLINE_ID = ?\n" +
					"   AND WO.WORKORDER_ID = ?\n" +
					"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
					"   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" +
					"   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" +
					"   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
					"   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" +
					"   AND WO.STATUS_ID <> ?\n" +
					"   AND WO.STATUS_ID <> ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setLong(idx++, workorderID);
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				// The wasNull branch keeps the same column layout as the first query, even though
				// the inner join already excludes missing wearer employments.
				long wemID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// skip the wearer, distribution point and department columns
					idx+=3;
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	@Override
	public void updateInternalShippingDateAndExpectedDeliveryDate(Transaction trans, long workOrderLineID, Date isd, Date edd) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE " +
					"    SET INTERNALSHIPPINGDATE = ?, " +
					"\t\t\t\t EXPECTEDDATE = ?, " +
					"        TIMESTAMP = ?, " +
					"        SYSTEMUSER_ID = ? " +
					" WHERE WORKORDERLINE_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, isd);
			stmt.setDate(2, edd);
			// The timestamp comes from the application server clock, not the database.
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, workOrderLineID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Closing runs in its own try so that a failure while closing also goes through
				// the handler.
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateCancelledQuantity(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		int index               = 1;
		try {
			String sqlStatement = "UPDATE WORKORDERLINE \n" +
					"   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" +
					"       WORKORDERLINE.TIMESTAMP      = ?, \n" +
					"       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" +
					" WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, workOrderLineID);
			stmt.execute();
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

	@Override
	public int getOrderedQuantity(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs            = null;
		int orderedQty          = 0;
		try {
			String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
					"  from WORKORDERLINE WOL \n" +
					" where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				orderedQty = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return orderedQty;
	}

	
	@Override
	public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(Transaction trans, long pohID) throws ServerArchipelException {
		Connection con              = trans.getConnection();
		PreparedStatement stmt      = null;
		ResultSet         rs        = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID \n" +
					"  from PURCHASEORDERHEADER       POH, \n" +
					"       PURCHASEORDERLINE         POL, \n" +
					"       PURCHASEORDERLINEDETAIL   POLD, \n" +
					"       BACKORDERPURCHASEORDERWOL BOPO, \n" +
					"       BACKORDEREXECUTIONWOL     BOE, \n" +
					"       BACKORDERWOL              BO, \n" +
					"       WORKORDERLINE             WOL, \n" +
					"       WORKORDER                 WO \n" +
					" where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" +
					"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" +
					"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" +
					"   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" +
					"   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" +
					"   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
					"   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
					"   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" +
					"   and WO.ORIGIN = ? \n" +
					"   and POH.PURCHASEORDERHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Here origin 12 is the only one selected, while the confirmation query excludes it.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, pohID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(index++));
				// loadInfo runs once per row on the same transaction, so large orders mean one
				// extra load per line.
				loadInfo(trans, wol);
				woLines.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}
}
