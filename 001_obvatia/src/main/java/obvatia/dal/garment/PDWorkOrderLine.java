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
}
