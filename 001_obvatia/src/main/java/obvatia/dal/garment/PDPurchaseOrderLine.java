/*
 * Reads and writes purchase order lines in PURCHASEORDERLINE and turns result rows into
 * PurchaseOrderLine, WorkOrderLine and DTOPurchaseOrderLine objects. Lists come from
 * getCollection, which builds a criteria-driven join with codes, descriptions and optional
 * reservation and out-of-service columns. Single lines come from load, which runs the fixed select
 * in loadInfo and then resolves related objects through the delegate fields in loadDetails. Writes
 * go through createOrStore, whose bind order must match the insert and update statements given to
 * the superclass in the constructor, followed by the create and store hooks. Quantity helpers
 * adjust cancelled or direct-issue counts and recompute the header ORDERAMOUNT; failures go to
 * ExceptionHandlerServer and usually end in a fallback value.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ExpectedDeliveryDateHelper;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierModel;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Retrieves and stores the purchase order lines: the products which are ordered at or received from a certain
 * supplier.
 */
@Repository
public final class PDPurchaseOrderLine extends PDPOChild<PurchaseOrderLine>
        implements IPDPurchaseOrderLine {
    /**
     * Single-row select keyed by line ID. It does not select the line ID itself, and it places
     * SYSTEMUSER_ID and TIMESTAMP after UNIQUEITEM, so loadInfo reads it with its own index
     * sequence rather than the one getCollection uses. The constructor copies this statement into
     * the inherited LOAD field.
     */
    private static final String LOAD = getSQLSelectOneRecord();
    /**
     * Delegates used by loadDetails: product and size definition are loaded for every line, and
     * turnover group and quality grade only when the line references one.
     */
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDTurnoverGroup pdTurnoverGroup;
    private IPDQualityGrade pdQualityGrade;

    /**
     * Used only by getExportInformation, to load the sort address of the work order line's
     * finishing method once its ID is known.
     */
    private IPDFinishingMethod pdFinishingMethod;

    /**
     * Used by updateQuantityCancelled to fetch the reservation for the line's stockroom, product,
     * size, owner and grade, and to store it after the ordered counts are lowered.
     */
    private IPDStockReservationPerGrade pdStockReservationPerGrade;

    /**
     * Used by loadDetails, and only when the line carries a market segment.
     */
    private IPDMarketSegment pdMarketSegment;

    /**
     * loadDetails walks these three as a chain: the product size first, then its aggregated
     * supplier product, then that product's supplier model, each step only when the one before
     * produced a non-null object.
     */
    private IPDAggSupplierProductSize pdAggSupplierProductSize;
    private IPDAggSupplierProduct pdAggSupplierProduct;
    private IPDSupplierModel pdSupplierModel;

    /**
     * Line details, loaded by loadDetails only when the line already holds a detail collection.
     */
    private IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
    /**
     * Ordering and price terms are loaded by loadDetails only when the line references them.
     */
    private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
    private IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;
    /**
     * Stores the line's confirmations after create and after store, only when the
     * ADVANCEDPURCHASING module is present.
     */
    private IPDPOLineConfirmation pdPOLineConfirmation;

    /**
     * Makes all the fixed queries
     */
    public PDPurchaseOrderLine() {
        // The insert, update and delete statements are built once per instance; createOrStore
        // binds its parameters in exactly the column order of the insert and update texts, so a
        // column added to one must be added to the others and to the binding.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // This class's static LOAD shadows the inherited field; copying it across lets superclass
        // code that reads the inherited field use the same single-row select.
        super.LOAD = LOAD;
        // The lock query depends on the database type; see getLockAndGetUpdateInfo.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Gets a number of PurchaseOrderLines
     *
     * @param trans connection object
     * @param sc the search criteria
     *
     * @return the collection with PurchaseOrderLines
     *
     * @exception ServerArchipelException should not occur
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Passes false for orderByLineID, so the rows come sorted by product ID and then by the
        // size's SEQUENCENUMBER in PRODUCTSIZE.
        return getCollection(trans, sc, false);
    }

    /**
     * Gets a number of PurchaseOrderLines
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean orderByLineID) throws ServerArchipelException {
        // True only when the company short name equals the POS customer code, ignoring case. A
        // failure to read it is only logged and leaves the flag false, which selects the non-POS
        // handling of columns 53 and 54 in the row loop.
        boolean isPOS = false;
        try {
            isPOS = CustomerCode.POS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean justFirstRecord = false;

        // Both values decide which optional columns the select contains. hasPSPOOS adds the
        // out-of-service status and restriction sub-selects and two extra bind parameters; without
        // it literal 0 and empty-string columns take their places.
        int settingSHOWWORESERVEDUPONRECEIPT = 0;
        boolean hasPSPOOS = false;
        try {
            try {
                settingSHOWWORESERVEDUPONRECEIPT =
                        AppServer.getIntSettingValue("SHOWWORESERVEDUPONRECEIPT");
                hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            settingSHOWWORESERVEDUPONRECEIPT = 1;
            // get bool param 'justFirstRecord'
            SelectionCriteria.ConditionObject co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                sc.removeCondition(co);
                justFirstRecord = true;
            }
            // remove param 'filterForSupplierProducts'
            co = sc.getConditionForField("filterForSupplierProducts");
            if (co != null) {
                sc.removeCondition(co);
                ((Long)co.value).longValue();
            }

            getSession().getCurrentLanguage().getID();
            // WHERE text for the remaining criteria, or null when none are left; then only the
            // join conditions restrict the rows.
            String sqlWhere = getSQLWhere(sc);
            // The column list is the contract for the row loop, where each index++ consumes one
            // column. The optional blocks keep the width fixed: two reservation sums or two zeros,
            // one status or 0, one restriction text or empty string, giving 56 columns whatever
            // the flags. The PRODUCTSIZE outer join only supplies the sort key.
            String sqlStatement =
                    "SELECT A.PURCHASEORDERLINE_ID, A.PURCHASEORDERHEADER_ID ,A.PRODUCT_LINK_ID,A.SIZEDEFINITION_LINK_ID,A.LASTRECEIVEDDATE,A.QUANTITYORDERED,A.QUANTITYRECEIVED,A.QUANTITYCANCELLED,A.SYSTEMUSER_ID,A.TIMESTAMP, PRODUCT.CODE, SIZEDEFINITION.CODE,  A.SUPPLIERPRODUCTCODE, A.SUPPLIERSIZECODE, A.QUANTITYORDEREDSTOCK,A.QUANTITYORDEREDDIRECTISSUE, A.QUANTITYRECEIVEDDIRECTISSUE, A.QUANTITYCONFIRMED,A.PURCHASEPRICE, A.CONFIRMEDDATE, A.CONFIRMATIONUSER_ID, A.UNIQUEITEM, PRODUCT.VOLUMEUNITS,PRODUCT.RECORDPASSIVESTOCK, "
                            + PDPOChild.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
                                    "PRODUCT") + ",PRODUCT.TYPEOFMERCHANDISE, "
                            + " A.REMARK , A.TAXCODE, A.TURNOVERGROUP_ID, TG.CODE , "
                            + PDPOChild.getCFsDescriptionSubSelect("A.TURNOVERGROUP_ID",
                                    "TURNOVERGROUP")
                            + ", A.PACKING, A.FINEXPDATE, A.FINEXPQTYORDERED, A.FINEXPQTYCANCELLED,PRODUCT.USEGRADECATEGORYDEFECT "
                            + ", A.REQUESTEDGRADE_ID, QC.CODE, QC.PRIORITY, "
                            + PDPOChild.getCFsDescriptionSubSelect("A.REQUESTEDGRADE_ID",
                                    "QUALITYGRADE") + " , PRODUCT.LOTNUMBERREQUIRED "
                            + " , A.MARKETSEGMENT_ID, MS.CODE, MSD.DESCRIPTION"
                            + ", A.PREWASHBYSUPPLIER, A.MODIFICATION1_ID, A.MODIFICATION2_ID, A.MODIFICATION3_ID, A.AGGSUPPLIERPRODUCTSIZE_ID, A.SUPPLIERORDERINGTERMS_ID, A.SUPPLIERPRICETERMS_ID, A.SUPPLIERDELIVERYDAYS "
                            + (settingSHOWWORESERVEDUPONRECEIPT == 1
                                    ? "  , (select sum(srg.qtyuniquereserved + srg.qtynonuniquereserved +\n                srg.qtyuniquewiithmodifreserved)           from stockdefinitionperitem sdi, stockreservationpergrade srg, qualitygrade q          where         q.qualitygrade_id=srg.qualitygrade_id         and q.newgarment='Y' and           sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id       and PURCHASEORDERHEaDER.stockroom_id = sdi.stockroom_id       and sdi.product_id = a.product_link_id              and sdi.sizedefinition_id = a.sizedefinition_link_id       and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and          sdi.customer_id = PURCHASEORDERHEaDER.customer_link_id) or          (sdi.customerowned = 'N' and sdi.customer_id is null and          PURCHASEORDERHEaDER.customer_link_id is null))         ),  (select sum(srg.qtyuniquereserved + srg.qtynonuniquereserved +                srg.qtyuniquewiithmodifreserved)           from stockdefinitionperitem sdi, stockreservationpergrade srg, qualitygrade q          where         q.qualitygrade_id=srg.qualitygrade_id         and q.newgarment='N' and           sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id       and PURCHASEORDERHEaDER.stockroom_id = sdi.stockroom_id       and sdi.product_id = a.product_link_id              and sdi.sizedefinition_id = a.sizedefinition_link_id       and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and          sdi.customer_id = PURCHASEORDERHEaDER.customer_link_id) or          (sdi.customerowned = 'N' and sdi.customer_id is null and          PURCHASEORDERHEaDER.customer_link_id is null))         ) "
                                    : " , 0, 0 ")
                            // out of service status of the line
                            + (hasPSPOOS
                                    ? " ,(\nselect max( nvl(oosp.status, 0) )\n  from stockdefinitionperitem sdi, stockreservationpergrade srg\n  left outer join outofserviceproduct oosp\n    on srg.stockreservationpergrade_id = oosp.stockreservationpergrade_id,\n qualitygrade q\n WHERE \n    a.requestedgrade_id = q.qualitygrade_id\n   and q.qualitygrade_id = srg.qualitygrade_id\n   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n   and PURCHASEORDERHEADER.stockroom_id = sdi.stockroom_id\n   and sdi.product_id = a.product_link_id\n   and sdi.sizedefinition_id = a.sizedefinition_link_id\n   and ((sdi.customerowned = 'Y' and sdi.customer_id is not null and\n       sdi.customer_id = PURCHASEORDERHEADER.customer_link_id) or\n       (sdi.customerowned = 'N' and sdi.customer_id is null and\n       PURCHASEORDERHEADER.customer_link_id is null))\n and (oosp.sequencenumber is null or\n       oosp.sequencenumber =\n       (select max(oosp1.sequencenumber)\n           from outofserviceproduct oosp1\n          where oosp1.stockreservationpergrade_id =\n                srg.stockreservationpergrade_id))\n) "
                                    : " , 0 ")
                            // out of service restriction for receiving items on stock
                            + (hasPSPOOS
                                    ? " ,(select oor_desc.description\n     from stockroomoosactions sooa, oosrestriction_desc oor_desc\n    where sooa.stockroom_id = PURCHASEORDERHEADER.stockroom_id\n      and sooa.oosaction_id = ?\n      and oor_desc.oosrestriction_id = sooa.oosrestriction_id\n      and oor_desc.language_id =?\n) "
                                    : " , '' ")
                            + " FROM PURCHASEORDERLINE A LEFT OUTER JOIN TURNOVERGROUP TG ON TG.TURNOVERGROUP_ID = A.TURNOVERGROUP_ID "
                            + " LEFT OUTER JOIN (MARKETSEGMENT MS LEFT OUTER JOIN MARKETSEGMENT_DESC MSD ON MS.MARKETSEGMENT_ID = MSD.MARKETSEGMENT_ID AND MSD.LANGUAGE_ID = ?) ON A.MARKETSEGMENT_ID = MS.MARKETSEGMENT_ID "
                            + " LEFT OUTER JOIN PRODUCTSIZE PS ON A.PRODUCT_LINK_ID = PS.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = PS.SIZEDEFINITION_ID, PRODUCT, SIZEDEFINITION, QUALITYGRADE QC ";

            // The reserved-quantity sub-selects refer to PURCHASEORDERHEADER, as do criteria on
            // header columns such as status, customer, stockroom and priority, so the header table
            // joins the FROM list in either case. The same test below adds the join condition; the
            // two must stay identical or the header becomes a cross join or an unknown table.
            if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0
                    || settingSHOWWORESERVEDUPONRECEIPT == 1) {
                sqlStatement += ", PURCHASEORDERHEADER ";
            }

            // Inner joins to PRODUCT, SIZEDEFINITION and QUALITYGRADE keep only lines whose
            // product, size and requested grade exist. So every row has non-null IDs in columns 3,
            // 4 and 37, which is why the loop can call getProduct and getSizeDefinition without
            // null checks.
            sqlStatement =
                    sqlStatement
                            + "WHERE A.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
                            + " AND A.REQUESTEDGRADE_ID = QC.QUALITYGRADE_ID  ";

            if (sqlWhere != null && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0
                    || settingSHOWWORESERVEDUPONRECEIPT == 1) {
                sqlStatement = sqlStatement
                        + " AND A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID ";
            }
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // Ordering by line ID gives creation order when IDs come from the sequence; otherwise
            // lines are grouped by product and sized in PRODUCTSIZE order.
            if (orderByLineID) {
                sqlStatement = sqlStatement.concat(" ORDER BY A.PURCHASEORDERLINE_ID ");
            } else {
                sqlStatement =
                        sqlStatement.concat(" ORDER BY A.PRODUCT_LINK_ID, PS.SEQUENCENUMBER ");
            }

            // Placeholders are bound in text order: three language IDs for the description
            // sub-selects in the column list, then with hasPSPOOS the receive-on-stock action and
            // the language of the restriction description, then the market segment description
            // language in the FROM clause, and last the criteria values.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            if (hasPSPOOS) {
                stmt.setLong(idx++, OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }
            // language of the market segment description
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

            // idx now points at the first criteria placeholder, so doBindVariables continues the
            // numbering; the post-increment result is not used afterwards.
            if (sqlWhere != null) {
                doBindVariables(idx++, stmt, sc);
            }
            rs = stmt.executeQuery();
            // The driver's fetch size only sets the initial capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long lineID;
                int index = 1;
                lineID = rs.getLong(index++);
                // Columns 1 to 4 are line ID, header ID, product ID and size ID; a NULL link gives
                // a null reference instead of an object with ID 0.
                PurchaseOrderLine purchaseorderline = new PurchaseOrderLine(lineID);
                long linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setPurchaseOrderHeader(null);
                } else {
                    purchaseorderline.setPurchaseOrderHeader(new PurchaseOrderHeader(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setProduct(null);
                } else {
                    purchaseorderline.setProduct(new Product(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSizeDefinition(null);
                } else {
                    purchaseorderline.setSizeDefinition(new SizeDefinition(linkID));
                }
                purchaseorderline.setLastReceiveDate(rs.getDate(index++));
                purchaseorderline.setQuantityOrdered(rs.getInt(index++));
                purchaseorderline.setQuantityReceived(rs.getInt(index++));
                purchaseorderline.setQuantityCancelled(rs.getInt(index++));
                purchaseorderline.setSystemUserID(rs.getLong(index++));
                purchaseorderline.setTimestamp(rs.getTimestamp(index++));
                // Product and size objects were just created from columns 3 and 4, which the inner
                // joins keep non-null, so their codes in columns 11 and 12 can be set directly.
                purchaseorderline.getProduct().setCode(rs.getString(index++));
                purchaseorderline.getSizeDefinition().setCode(rs.getString(index++));
                purchaseorderline.setSupplierProductCode(rs.getString(index++));
                purchaseorderline.setSupplierSizeCode(rs.getString(index++));
                purchaseorderline.setQuantityOrderedStock(rs.getInt(index++));
                purchaseorderline.setQuantityOrderedDirrectIssue(rs.getInt(index++));
                purchaseorderline.setQuantityReceivedDirectIssue(rs.getInt(index++));
                purchaseorderline.setQuantityConfirmed(rs.getInt(index++));
                purchaseorderline.setPurchasePrice(rs.getDouble(index++));
                purchaseorderline.setConfirmedDate(rs.getDate(index++));
                // -999 marks a line without a confirmation user; createOrStore turns that value
                // back into a database NULL, so the two methods must keep the same marker.
                purchaseorderline.setConfirmationUser_id(rs.getLong(index++));
                if (rs.wasNull()) {
                    purchaseorderline.setConfirmationUser_id(-999);
                }

                // Only the exact text "Y" gives true; "N", any other text and NULL give false.
                purchaseorderline.setUniqueitem("Y".equals(rs.getString(index++)));
                purchaseorderline.getProduct().setVolumeUnits(rs.getFloat(index++));
                purchaseorderline.getProduct().setRecordPassiveStock(
                        rs.getString(index++).equals("Y") ? true : false);
                purchaseorderline.getProduct().addDescription(
                        new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(index++)));
                purchaseorderline.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                purchaseorderline.setRemark(rs.getString(index++));
                purchaseorderline.setTaxCode(rs.getString(index++));
                // TURNOVERGROUP_ID is column 29. When it is NULL the code and description columns
                // 30 and 31 are still in the row, so index skips both; either way the packing read
                // that follows lands on column 32.
                long turnoverGroupID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setTurnoverGroup(null);
                    index++;
                    index++;
                } else {
                    purchaseorderline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                    purchaseorderline.getTurnoverGroup().setCode(rs.getString(index++));
                    purchaseorderline.getTurnoverGroup().addDescription(
                            new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), rs.getString(index++)));
                }
                purchaseorderline.setPacking(rs.getInt(index++));
                purchaseorderline.setFinExpDate(rs.getTimestamp(index++));
                purchaseorderline.setFinExpQtyOrdered(rs.getLong(index++));
                purchaseorderline.setFinExpQtyCancelled(rs.getLong(index++));
                purchaseorderline.getProduct().setUseGradeCategoryDefect(
                        rs.getString(index++).equals("Y") ? true : false);
                // Column 37 comes through the inner join on QC, so it is non-null in these rows
                // and the grade's code, priority and description in columns 38 to 40 are read in
                // the else branch.
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setQualityGrade(null);
                } else {
                    QualityGrade qualityGrade = new QualityGrade(linkID);
                    purchaseorderline.setQualityGrade(qualityGrade);
                    purchaseorderline.getQualityGrade().setCode(rs.getString(index++));
                    purchaseorderline.getQualityGrade().setPriority(rs.getInt(index++));
                    purchaseorderline.getQualityGrade().addDescription(
                            new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), rs.getString(index++)));
                }

                purchaseorderline.getProduct().setLotNumberRequired(
                        "Y".equals(rs.getString(index++)));
                // MARKETSEGMENT_ID is column 42. A NULL skips the code and description in columns
                // 43 and 44, so prewash stays at column 45.
                long marketSegmentID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setMarketSegment(null);
                    index++;
                    index++;
                } else {
                    purchaseorderline.setMarketSegment(new MarketSegment(marketSegmentID));
                    purchaseorderline.getMarketSegment().setCode(rs.getString(index++));
                    purchaseorderline.getMarketSegment().addDescription(
                            new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), rs.getString(index++)));
                }
                purchaseorderline.setPrewashBySupplier(rs.getInt(index++));
                // Columns 46 to 51 are three modifications, the aggregated product size and the
                // ordering and price terms; each NULL becomes a null reference and each value
                // becomes an object holding only its ID.
                long modification1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification1(null);
                } else {
                    purchaseorderline.setModification1(new Modification(modification1));
                }
                long modification2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification2(null);
                } else {
                    purchaseorderline.setModification2(new Modification(modification2));
                }
                long modification3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification3(null);
                } else {
                    purchaseorderline.setModification3(new Modification(modification3));
                }
                long aggSupplierProductSizeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setAggSupplierProductSize(null);
                } else {
                    purchaseorderline
                            .setAggSupplierProductSize(new AggSupplierProductSize(
                                    aggSupplierProductSizeID));
                }
                long aggSupplierOrderingTermsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSupplierOrderingTerms(null);
                } else {
                    purchaseorderline
                            .setSupplierOrderingTerms(new AggSupplierOrderingTerms(
                                    aggSupplierOrderingTermsID));
                }
                long aggSupplierPriceTermsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSupplierPriceTerms(null);
                } else {
                    purchaseorderline
                            .setSupplierPriceTerms(new AggSupplierPriceTerms(aggSupplierPriceTermsID));
                }
                purchaseorderline.setSupplierDeliveryDays(rs.getInt(index++));

                // Columns 53 and 54 hold the reservation sums for new-garment and non-new-garment
                // grades, or two zeros. Both branches consume exactly these two columns, leaving
                // index at 55 for the out-of-service status.
                if (!isPOS) {
                    purchaseorderline.setFinExpQtyOrdered(rs.getLong(index++));
                    purchaseorderline.setFinExpQtyCancelled(rs.getLong(index++));
                } else {
                    index = index + 2;
                }

                // The status column is the highest status over the latest out-of-service record of
                // each matching reservation, with a NULL status counted as 0. Only a value of
                // exactly 1 sets the flag; without PSPOOS the literal 0 gives false.
                purchaseorderline.setOutOfService((1 == rs.getInt(index++)));
                // Restriction description for the receive-on-stock action in the header's
                // stockroom, or the empty-string column when PSPOOS is absent.
                purchaseorderline.setOutOfServiceRestriction(rs.getString(index++));

                al.add(purchaseorderline);
                if (justFirstRecord) {
                    break;
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Load parent ServerPersObject with given key from db
     *
     * @param trans current transaction
     * @param po parent ServerPersObject to fill in and with key to load from db
     *
     * @exception ServerArchipelException
     */
    @Override
    public void load(Transaction trans, PurchaseOrderLine po) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = trans.getConnection();
            // loadInfo fills plain fields and bare ID objects, and loadDetails then loads those
            // objects, so the order of the two calls matters.
            stmt = conn.prepareStatement(LOAD);
            loadInfo(conn, stmt, po);
            loadDetails(trans, po);
        } catch (NoDataFoundException ndfex) {
            ExceptionHandlerServer.handle(ndfex);
            return;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Fill-in parent ServerPersObject info fields from db, except any sub collections
     *
     * @param conn database connection * @param stmt sql select statement * @param po parent ServerPersObject to
     *            fill-in data for
     *
     * @exception java.lang.Exception
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseOrderLine po)
            throws Exception {
        PurchaseOrderLine purchaseorderline = po;
        // LOAD has a single placeholder, the line ID, so po must already carry its ID.
        stmt.setLong(1, purchaseorderline.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at column 1 with the header ID because LOAD does not select the
                // line ID; from here the indices follow LOAD, not the getCollection layout.
                int index = 1;
                long linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setPurchaseOrderHeader(null);
                } else {
                    purchaseorderline.setPurchaseOrderHeader(new PurchaseOrderHeader(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setProduct(null);
                } else {
                    purchaseorderline.setProduct(new Product(linkID));
                }
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSizeDefinition(null);
                } else {
                    purchaseorderline.setSizeDefinition(new SizeDefinition(linkID));
                }
                purchaseorderline.setLastReceiveDate(rs.getDate(index++));
                purchaseorderline.setQuantityOrdered(rs.getInt(index++));
                purchaseorderline.setQuantityReceived(rs.getInt(index++));
                purchaseorderline.setQuantityCancelled(rs.getInt(index++));
                purchaseorderline.setSupplierProductCode(rs.getString(index++));
                purchaseorderline.setSupplierSizeCode(rs.getString(index++));
                purchaseorderline.setQuantityOrderedStock(rs.getInt(index++));
                purchaseorderline.setQuantityOrderedDirrectIssue(rs.getInt(index++));
                purchaseorderline.setQuantityReceivedDirectIssue(rs.getInt(index++));
                purchaseorderline.setQuantityConfirmed(rs.getInt(index++));
                purchaseorderline.setPurchasePrice(rs.getDouble(index++));
                purchaseorderline.setConfirmedDate(rs.getDate(index++));
                purchaseorderline.setConfirmationUser_id(rs.getLong(index++));
                if (rs.wasNull()) {
                    purchaseorderline.setConfirmationUser_id(-999);
                }
                // UNIQUEITEM precedes the audit columns in LOAD, so unique flag, SYSTEMUSER_ID and
                // TIMESTAMP are read in that order here.
                purchaseorderline.setUniqueitem("Y".equals(rs.getString(index++)));
                purchaseorderline.setSystemUserID(rs.getLong(index++));
                purchaseorderline.setTimestamp(rs.getTimestamp(index++));
                purchaseorderline.setRemark(rs.getString(index++));
                purchaseorderline.setTaxCode(rs.getString(index++));
                // Only IDs are set for turnover group, quality grade and market segment; their
                // codes and descriptions are filled by loadDetails through the delegates.
                long turnoverGroupID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setTurnoverGroup(null);
                } else {
                    purchaseorderline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                }
                purchaseorderline.setPacking(rs.getInt(index++));
                purchaseorderline.setFinExpDate(rs.getTimestamp(index++));
                purchaseorderline.setFinExpQtyOrdered(rs.getInt(index++));
                purchaseorderline.setFinExpQtyCancelled(rs.getInt(index++));
                linkID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setQualityGrade(null);
                } else {
                    purchaseorderline.setQualityGrade(new QualityGrade(linkID));
                }
                long marketSegmentID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setMarketSegment(null);
                } else {
                    purchaseorderline.setMarketSegment(new MarketSegment(marketSegmentID));
                }
                purchaseorderline.setPrewashBySupplier(rs.getInt(index++));
                long modification1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification1(null);
                } else {
                    purchaseorderline.setModification1(new Modification(modification1));
                }
                long modification2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification2(null);
                } else {
                    purchaseorderline.setModification2(new Modification(modification2));
                }
                long modification3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setModification3(null);
                } else {
                    purchaseorderline.setModification3(new Modification(modification3));
                }
                long aggSupplierProductSizeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setAggSupplierProductSize(null);
                } else {
                    purchaseorderline
                            .setAggSupplierProductSize(new AggSupplierProductSize(
                                    aggSupplierProductSizeID));
                }
                long aggSupplierOrderingTermsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSupplierOrderingTerms(null);
                } else {
                    purchaseorderline
                            .setSupplierOrderingTerms(new AggSupplierOrderingTerms(
                                    aggSupplierOrderingTermsID));
                }
                long aggSupplierPriceTermsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    purchaseorderline.setSupplierPriceTerms(null);
                } else {
                    purchaseorderline
                            .setSupplierPriceTerms(new AggSupplierPriceTerms(aggSupplierPriceTermsID));
                }
                purchaseorderline.setSupplierDeliveryDays(rs.getInt(index++));

            } else {
                // No row for the ID is reported as an SQLException whose vendor code is
                // NO_DATA_FOUND; load catches it. The finally block closes the result set, and
                // load closes the statement.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Fill-in parent ServerPersObject subcollections through load of each child delegate within a transaction
     *
     * @param trans current transaction * @param po parent ServerPersObject to fill-in relational data for
     *
     * @exception obvatia.exceptions.ServerArchipelException
     */
    @Override
    public void loadDetails(Transaction trans, PurchaseOrderLine po) throws ServerArchipelException {
        PurchaseOrderLine purchaseorderline = po;
        // Product and size definition are loaded without a null check, so po must hold both. The
        // product also receives every modification group found for its ID.
        pdProduct.loadInfo(trans, purchaseorderline.getProduct());
        purchaseorderline.getProduct().setAllModificationGroups(
                pdProduct.loadAllModificationGroups(trans, purchaseorderline.getProduct().getID()));
        pdSizeDefinition.loadInfo(trans, purchaseorderline.getSizeDefinition());
        // Each optional reference is loaded only when set, so a line without grade, turnover group
        // or market segment keeps a null there.
        if (purchaseorderline.getQualityGrade() != null) {
            pdQualityGrade.loadInfo(trans, purchaseorderline.getQualityGrade());
        }
        if (purchaseorderline.getTurnoverGroup() != null) {
            pdTurnoverGroup.loadInfo(trans, purchaseorderline.getTurnoverGroup());
        }

        if (purchaseorderline.getMarketSegment() != null) {
            pdMarketSegment.loadInfo(trans, purchaseorderline.getMarketSegment());
        }

        // Each level of the supplier chain is checked for null before its delegate runs, so a
        // product size without a supplier product, or a supplier product without a model, ends the
        // walk at that level.
        if (purchaseorderline.getAggSupplierProductSize() != null) {
            pdAggSupplierProductSize.load(trans, purchaseorderline.getAggSupplierProductSize());
            if (purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct() != null) {
                pdAggSupplierProduct.loadInfo(trans, purchaseorderline
                        .getAggSupplierProductSize().getAggSupplierProduct());
                if (purchaseorderline.getAggSupplierProductSize().getAggSupplierProduct()
                        .getSupplierModel() != null) {
                    pdSupplierModel.loadInfo(trans, purchaseorderline.getAggSupplierProductSize()
                            .getAggSupplierProduct().getSupplierModel());
                }
            }
        }

        if (purchaseorderline.getSupplierOrderingTerms() != null) {
            pdAggSupplierOrderingTerms.loadInfo(trans, purchaseorderline.getSupplierOrderingTerms());
        }
        if (purchaseorderline.getSupplierPriceTerms() != null) {
            pdAggSupplierPriceTerms.loadInfo(trans, purchaseorderline.getSupplierPriceTerms());
        }

        if (purchaseorderline.getAllPurchaseOrderLineDetail() != null) {
            pdPurchaseOrderLineDetail.loadAll(trans, purchaseorderline.getID());
        }
    }

    /**
     * Create (when True) or Update (when False) ServerPersObject using given prepared SQL statement
     *
     * @param stmt prepared SQL statement * @param parentID parent object ID * @param po ServerPersObject to
     *            create or store * @param sysUserID sysUserID to lock the record * @param createOperation True when
     *            Create , False when Store
     *
     * @exception SQLException
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po,
            long sysUserID, boolean createOperation) throws SQLException {
        // One positional binding serves both statements. On create the new ID takes placeholder 1
        // of the insert and 36 values follow in the insert's column order. On store the same 36
        // values fill the update's SET list and the ID goes last, into the WHERE clause.
        long id = 0;
        Connection conn = stmt.getConnection();
        PurchaseOrderLine purchaseorderline = (PurchaseOrderLine)po;
        int index = 1;
        if (createOperation) {
            // The ID is taken from SEQ_PURCHASEORDERLINE and written back to the object, so the
            // caller and the after-create hook see it.
            id = getSequenceNextVal(conn, "SEQ_PURCHASEORDERLINE");
            purchaseorderline.setID(id);
            stmt.setLong(index++, purchaseorderline.getID());
        }
        // parentID from the caller becomes PURCHASEORDERHEADER_ID; the object's own header
        // reference is not read here.
        stmt.setLong(index++, parentID);
        // A null product or size is written as a NUMERIC NULL; otherwise the referenced object's
        // ID is written. The later optional references follow the same rule.
        if (purchaseorderline.getProduct() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, purchaseorderline.getProduct().getID());
        }
        index++;
        if (purchaseorderline.getSizeDefinition() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, purchaseorderline.getSizeDefinition().getID());
        }
        index++;
        stmt.setDate(index++, purchaseorderline.getLastReceiveDate());
        stmt.setInt(index++, purchaseorderline.getQuantityOrdered());
        stmt.setInt(index++, purchaseorderline.getQuantityReceived());
        stmt.setInt(index++, purchaseorderline.getQuantityCancelled());
        stmt.setString(index++, purchaseorderline.getSupplierProductCode());
        stmt.setString(index++, purchaseorderline.getSupplierSizeCode());
        stmt.setInt(index++, purchaseorderline.getQuantityOrderedStock());
        stmt.setInt(index++, purchaseorderline.getQuantityOrderedDirrectIssue());
        stmt.setInt(index++, purchaseorderline.getQuantityReceivedDirectIssue());
        stmt.setInt(index++, purchaseorderline.getQuantityConfirmed());
        stmt.setDouble(index++, purchaseorderline.getPurchasePrice());
        stmt.setDate(index++, purchaseorderline.getConfirmedDate());
        // -999, set by the loaders for a NULL column, is written back as NULL, so a value read and
        // then stored unchanged stays NULL.
        if (purchaseorderline.getConfirmationUser_id() != -999) {
            stmt.setLong(index++, purchaseorderline.getConfirmationUser_id());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        // Stored as Y or N, the form the loaders test with "Y".equals.
        stmt.setString(index++, (purchaseorderline.isUniqueitem() ? "Y" : "N"));
        // The audit columns receive the sysUserID argument and the current server time rather than
        // the object's own user and timestamp.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, purchaseorderline.getRemark());
        stmt.setString(index++, purchaseorderline.getTaxCode());
        if (purchaseorderline.getTurnoverGroup() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getTurnoverGroup().getID());
        }
        stmt.setInt(index++, purchaseorderline.getPacking());
        stmt.setTimestamp(index++, purchaseorderline.getFinExpDate());
        stmt.setLong(index++, purchaseorderline.getFinExpQtyOrdered());
        stmt.setLong(index++, purchaseorderline.getFinExpQtyCancelled());
        if (purchaseorderline.getQualityGrade() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getQualityGrade().getID());
        }

        if (purchaseorderline.getMarketSegment() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getMarketSegment().getID());
        }
        stmt.setInt(index++, purchaseorderline.getPrewashBySupplier());
        if (purchaseorderline.getModification1() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getModification1().getID());
        }
        if (purchaseorderline.getModification2() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getModification2().getID());
        }
        if (purchaseorderline.getModification3() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getModification3().getID());
        }
        if (purchaseorderline.getAggSupplierProductSize() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getAggSupplierProductSize().getID());
        }
        if (purchaseorderline.getSupplierOrderingTerms() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getSupplierOrderingTerms().getID());
        }
        if (purchaseorderline.getSupplierPriceTerms() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, purchaseorderline.getSupplierPriceTerms().getID());
        }
        stmt.setInt(index++, purchaseorderline.getSupplierDeliveryDays());

        // Only the update has the trailing WHERE placeholder, so the ID is bound after all 36
        // column values.
        if (!createOperation) {
            stmt.setLong(index++, purchaseorderline.getID());
        }
        int rows = stmt.executeUpdate();
        // For an update, zero affected rows means the line no longer exists; this is reported as
        // an SQLException with the NO_DATA_FOUND code. The count is not checked for an insert.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        // The sequence ID on create, 0 on store.
        return id;
    }

    /**
     * Create ServerPersObject using given prepared SQL statement
     *
     * @param stmt prepared SQL statement * @param parentID parent object ID * @param po ServerPersObject
     *            to create * @param sysUserID sysUserID to lock the record
     *
     * @exception SQLException
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, PurchaseOrderLine po, long sysUserID)
            throws SQLException {
        // Returns the ID that createOrStore drew from the sequence.
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     * Update ServerPersObject using given prepared SQL statement
     *
     * @param stmt prepared SQL statement * @param parentID parent object ID * @param po ServerPersObject
     *            to store * @param sysUserID sysUserID to lock the record
     *
     * @exception SQLException
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, PurchaseOrderLine po, long sysUserID)
            throws SQLException {
        // The 0 returned by createOrStore for an update is discarded.
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Perform actions on related entities needed after ServerPersObject store to database, within a transaction
     *
     * @param trans current transaction * @param po parent ServerPersObject to store relational data for
     *
     * @exception obvatia.exceptions.ServerArchipelException
     */
    @Override
    public void actionsAfterStore(Transaction trans, PurchaseOrderLine po)
            throws ServerArchipelException {
        PurchaseOrderLine pol = po;
        // With ADVANCEDPURCHASING, the line's confirmations are stored under its ID and the
        // ExpectedDeliveryDateHelper then updates the expected date for this line; without the
        // module neither happens.
        if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
            ArrayList<POLineConfirmation> poLineConfirmations = po.getPoLineConfirmations();
            // Store confirmations:
            pdPOLineConfirmation.storeAll(trans, po.getID(), poLineConfirmations);

            new ExpectedDeliveryDateHelper(getSession())
                    .updateExpectedDateForPOLConfirmationAdvancedPurchasing(trans, pol);
        }

        // Any exception from the transfer comparison is only logged with its message, so it does
        // not make the store fail. A line without a quality grade, for example, raises a
        // NullPointerException at the grade comparison, and that is only logged.
        try {

            boolean hasTransfer = AppServer.getInstance().hasModule("TRANSFERSTOCK");
            if (hasTransfer) {
                // When this order line is part of a stock transfer, differences with the
                // stock transfer line are logged and copied onto that line.
                StockTransferLine stl = getCollectionForStockTransferHeader_Product_Size(trans, pol);
                // stl is null when the header has no candidate transfer lines; otherwise it is the
                // matching line, or the last candidate read when none matched.
                if (stl != null) {
                    // Example: line grade 3 and transfer grade 5, ordered 10, shipped 8. This
                    // block logs and sets shipped to 10, so the next check finds 10 equal to 10
                    // and logs nothing more.
                    if (pol.getQualityGrade().getID() != stl.getQualityGrade().getID()) {
                        ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ","
                                + " PurchaseOrderID : " + pol.getPurchaseOrderHeader().getID()
                                + " Pol.qualityGrade = " + pol.getQualityGrade().getID()
                                + " pol.user/timestamp : " + pol.getSystemUserID() + " / "
                                + pol.getTimestamp() + " StockTransferLine: " + stl.getID()
                                + " StockLineTransfer.qualityGrade : "
                                + stl.getQualityGrade().getID());
                        stl.setQtyShipped(pol.getQuantityOrdered());
                    }
                    if (pol.getQuantityOrdered() != stl.getQtyShipped()) {
                        ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ","
                                + " PurchaseOrderID : " + pol.getPurchaseOrderHeader().getID()
                                + " Pol.qtyReceived = " + pol.getQuantityOrdered()
                                + " pol.user/timestamp : " + pol.getSystemUserID() + " / "
                                + pol.getTimestamp() + " StockTransferLine: " + stl.getID()
                                + " StockLineTransfer.qtyAccepted() : " + stl.getQtyShipped());
                        stl.setQtyShipped(pol.getQuantityOrdered());
                    }

                    // Received is compared with accepted and cancelled with rejected; for example
                    // received 7 against accepted 5 logs and sets accepted to 7.
                    if (pol.getQuantityReceived() != stl.getQtyAccepted()) {
                        ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ","
                                + " PurchaseOrderID : " + pol.getPurchaseOrderHeader().getID()
                                + " Pol.qtyReceived = " + pol.getQuantityReceived()
                                + " pol.user/timestamp : " + pol.getSystemUserID() + " / "
                                + pol.getTimestamp() + " StockTransferLine: " + stl.getID()
                                + " StockLineTransfer.qtyAccepted() : " + stl.getQtyAccepted());
                        stl.setQtyAccepted(pol.getQuantityReceived());
                    }

                    if (pol.getQuantityCancelled() != stl.getQtyRejected()) {
                        ExceptionHandlerServer.addToLog("Purchase OrderLineID :" + pol.getID() + ","
                                + " PurchaseOrderID : " + pol.getPurchaseOrderHeader().getID()
                                + " Pol.qtyReceived = " + pol.getQuantityCancelled()
                                + " pol.user/timestamp : " + pol.getSystemUserID() + " / "
                                + pol.getTimestamp() + " StockTransferLine: " + stl.getID()
                                + " StockLineTransfer.qtyAccepted() : " + stl.getQtyRejected());
                        stl.setQtyRejected(pol.getQuantityCancelled());
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.addToLog(e.getMessage());
        }

    }

    @Override
    protected void actionsAfterCreate(Transaction trans, PurchaseOrderLine po)
            throws ServerArchipelException {
        // The superclass hook runs first, then confirmations are stored as after a store, but the
        // expected delivery date is not updated here.
        super.actionsAfterCreate(trans, po);
        if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
            ArrayList<POLineConfirmation> poLineConfirmations = po.getPoLineConfirmations();
            // Store confirmations:
            pdPOLineConfirmation.storeAll(trans, po.getID(), poLineConfirmations);
        }
    }

    /**
     * Returns parent object ID for given po
     *
     * @param po ServerPersObject
     *
     * @return parent object ID
     *
     */
    public long getParentID(PersistentObject po) {
        PurchaseOrderLine purchaseorderline = (PurchaseOrderLine)po;
        // Requires a header reference; a line without one raises a NullPointerException.
        return purchaseorderline.getPurchaseOrderHeader().getID();
    }

    /**
     * Returns appropriate error message for given po
     *
     * @param po ServerPersObject
     *
     * @return error message
     *
     */
    public String getErrorMessage(PersistentObject po) {
        PurchaseOrderLine purchaseorderline = (PurchaseOrderLine)po;
        // The error message is whatever the line's toString produces.
        return purchaseorderline.toString();
    }

    /*
     * MISC SQL's
     */
    private static String getSQLSelectOneRecord() {
        // Column order here defines the read order in loadInfo.
        return "select PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, LASTRECEIVEDDATE, QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, QUANTITYORDEREDSTOCK, QUANTITYORDEREDDIRECTISSUE, QUANTITYRECEIVEDDIRECTISSUE, QUANTITYCONFIRMED, PURCHASEPRICE, CONFIRMEDDATE, CONFIRMATIONUSER_ID, UNIQUEITEM,  SYSTEMUSER_ID, TIMESTAMP, REMARK,  TAXCODE, TURNOVERGROUP_ID,  PACKING, FINEXPDATE, FINEXPQTYORDERED, FINEXPQTYCANCELLED, REQUESTEDGRADE_ID, MARKETSEGMENT_ID, PREWASHBYSUPPLIER, MODIFICATION1_ID, MODIFICATION2_ID, MODIFICATION3_ID, AGGSUPPLIERPRODUCTSIZE_ID, SUPPLIERORDERINGTERMS_ID, SUPPLIERPRICETERMS_ID, SUPPLIERDELIVERYDAYS from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(37) supplies the placeholders for the 37 listed columns, the first being the
        // sequence ID bound by createOrStore.
        return "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, LASTRECEIVEDDATE, QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, QUANTITYORDEREDSTOCK, QUANTITYORDEREDDIRECTISSUE, QUANTITYRECEIVEDDIRECTISSUE, QUANTITYCONFIRMED, PURCHASEPRICE, CONFIRMEDDATE, CONFIRMATIONUSER_ID, UNIQUEITEM, SYSTEMUSER_ID, TIMESTAMP, REMARK, TAXCODE, TURNOVERGROUP_ID, PACKING,  FINEXPDATE, FINEXPQTYORDERED, FINEXPQTYCANCELLED, REQUESTEDGRADE_ID, MARKETSEGMENT_ID, PREWASHBYSUPPLIER, MODIFICATION1_ID, MODIFICATION2_ID, MODIFICATION3_ID, AGGSUPPLIERPRODUCTSIZE_ID, SUPPLIERORDERINGTERMS_ID, SUPPLIERPRICETERMS_ID, SUPPLIERDELIVERYDAYS ) values ( "
                + getParams(37) + " )";
    }

    private static String getSQLUpdate() {
        // The 36 SET columns share their order with the insert after its ID column, which is what
        // lets createOrStore bind both with one sequence.
        return "update PURCHASEORDERLINE set PURCHASEORDERHEADER_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, LASTRECEIVEDDATE = ?, QUANTITYORDERED = ?, QUANTITYRECEIVED = ?, QUANTITYCANCELLED = ?, SUPPLIERPRODUCTCODE = ?, SUPPLIERSIZECODE = ?, QUANTITYORDEREDSTOCK = ?, QUANTITYORDEREDDIRECTISSUE = ?, QUANTITYRECEIVEDDIRECTISSUE = ?, QUANTITYCONFIRMED = ?, PURCHASEPRICE = ?, CONFIRMEDDATE = ?, CONFIRMATIONUSER_ID = ?, UNIQUEITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?,  TAXCODE = ? , TURNOVERGROUP_ID = ? , PACKING = ? , FINEXPDATE = ? , FINEXPQTYORDERED = ? , FINEXPQTYCANCELLED = ?, REQUESTEDGRADE_ID = ?, MARKETSEGMENT_ID = ?,   PREWASHBYSUPPLIER = ?, MODIFICATION1_ID = ?, MODIFICATION2_ID = ?, MODIFICATION3_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?, SUPPLIERORDERINGTERMS_ID = ?, SUPPLIERPRICETERMS_ID = ?, SUPPLIERDELIVERYDAYS = ?  where PURCHASEORDERLINE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // On Oracle the row is locked with FOR UPDATE; otherwise the holdlock and rowlock table
        // hints keep a row lock until the transaction ends. Both forms return the row's
        // SYSTEMUSER_ID and TIMESTAMP.
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? for update ";
        } else {
            return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINE with (holdlock,rowlock) where PURCHASEORDERLINE_ID = ? ";
        }
    }

    /**
     * For the specified <code>property</code>, returns the corresponding database <code>column</code>.
     * 
     * @param property The property which db column value is required for.
     * @return the property database column. E.g. for property <code>purchaseOrderHeader</code> it would return
     *         <code>A.PURCHASEORDERHEADER_ID</code>.
     */
    public String getDBColumnByProperty(String property) {
        // Property names match exactly and case-sensitively. Most map to the line alias A, but
        // status, customer, stockRoom and priority map to PURCHASEORDERHEADER columns, and once
        // these appear in the WHERE text getCollection and getSumOrderedNotDirect add the header
        // join. Any other name throws IllegalArgumentException.
        if (property.equals("purchaseOrderHeader")) {
            return "A.PURCHASEORDERHEADER_ID";
        } else if (property.equals("product")) {
            return "A.PRODUCT_LINK_ID";
        } else if (property.equals("sizeDefinition")) {
            return "A.SIZEDEFINITION_LINK_ID";
        } else if (property.equals("status")) {
            return "PURCHASEORDERHEADER.STATUS_ID";
        } else if (property.equals("customer")) {
            return "PURCHASEORDERHEADER.CUSTOMER_LINK_ID";
        } else if (property.equals("stockRoom")) {
            return "PURCHASEORDERHEADER.STOCKROOM_ID";
        } else if (property.equals("taxcode")) {
            return "A.TAXCODE";
        } else if (property.equals("turnovergroup_id")) {
            return "A.TURNOVERGROUP_ID";
        } else if (property.equals("packing")) {
            return "A.PACKING";
        } else if (property.equals("finexpdate")) {
            return "A.FINEXPDATE";
        } else if (property.equals("finexpqtyordered")) {
            return "A.FINEXPQTYORDERED";
        } else if (property.equals("finexpqtycancelled")) {
            return "A.FINEXPQTYCANCELLED";
        } else if (property.equals("priority")) {
            return "PURCHASEORDERHEADER.PRIORITY";
        } else if (property.equals("requestedgrade_id")) {
            return "A.REQUESTEDGRADE_ID";
        } else if (property.equals("uniqueitem")) {
            return "A.UNIQUEITEM";
        } else if (property.equals("purchaseorderline_id")) {
            return "A.PURCHASEORDERLINE_ID";
        } else if (property.equals("prewashbysupplier")) {
            return "A.PREWASHBYSUPPLIER";
        } else if (property.equals("modification1")) {
            return "A.MODIFICATION1_ID";
        } else if (property.equals("modification2")) {
            return "A.MODIFICATION2_ID";
        } else if (property.equals("modification3")) {
            return "A.MODIFICATION3_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Filters on the purchaseOrderHeader property, that is A.PURCHASEORDERHEADER_ID, and goes
        // through getCollection with the product and size-sequence ordering.
        sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(parentID), 9);
        return getCollection(trans, sc);
    }

    /**
     * Fills only the info needed for an export. This to prevent an overhead in computing and communication.
     * 
     */
    @Override
    public WorkOrderLine getExportInformation(Transaction trans, long purchaseOrderLineID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner joins require a work order line for this purchase order line, together
            // with its work order, reason code, customer, visit address, department link,
            // finishing method, product and requested grade. Route and the wearer employment chain
            // come from outer joins.
            stmt =
                    con.prepareStatement(
                            "select c.workorder_id,c.workordernumber,b.workorderline_id,c.customer_link_id,c.requestdate,d.routenumber,e.code, "
                                    + "f.customernumber,f.searchname,f.name,f.customermarkinggarment, g.street,g.city,g.zipcode, "
                                    + "h.wearernumber,h.wearername, j.departmentnumber,g.state,l.code,b.product_link_id, b.sizedefinition_link_id, "
                                    + "b.finishingmethod_id,b.codeuniquely, m.finishingcode_id,f.debtor_id, d.route_id, d.drivingday_id, "
                                    + "f.dateactive , qg.qualitygrade_id, qg.code, b.instructions, c.remark, w.emblemname "
                                    + "from purchaseorderline a,workorderline b "
                                    + ",workorder c "
                                    + "     left outer join route d on c.route_id = d.route_id "
                                    + "    left outer join "
                                    + "             (weareremployment_link h left outer join distributionpoint_link i "
                                    + "                      on h.distributionpoint_link_id = i.distributionpoint_link_id "
                                    + "                          left outer join weareremployment k left outer join wearer w "
                                    + "                                           on k.wearer_id = w.wearer_id "
                                    + "            on h.weareremployment_id = k.weareremployment_id) "
                                    + "          on c.weareremployment_link_id = h.weareremployment_link_id "
                                    + ", reasoncode e, customer f, address g , department_link j, finishingmethod l, product m, "
                                    + "qualitygrade qg " + "where a.purchaseorderline_id = ? "
                                    + "and a.purchaseorderline_id = b.purchaseorderline_id "
                                    + "and b.workorder_id = c.workorder_id "
                                    + "and b.reasoncode_id = e.reasoncode_id "
                                    + "and c.customer_link_id = f.customer_id "
                                    + "and f.visitaddress_id = g.address_id "
                                    + "and i.department_link_id = j.department_link_id "
                                    + "and b.finishingmethod_id = l.finishingmethod_id "
                                    + "and b.product_link_id = m.product_id " + "and b.requestedgrade_id = qg.qualitygrade_id ");

            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            // Only the first row is mapped; null means no joined row exists for this purchase
            // order line.
            if (!rs.next()) {
                return null;
            }
            // Reads follow the select order. Wearer number and name are columns 15 and 16, and the
            // name is stored as the wearer's first name. The address state is column 18, after the
            // department number, and the finishing method code in column 19 precedes the product
            // and size IDs.
            int idx = 1;
            WorkOrder wo = new WorkOrder(rs.getLong(idx++));
            wo.setWorkOrderNumber(rs.getLong(idx++));
            WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
            wo.setCustomer(new Customer(rs.getLong(idx++)));
            wo.setRequestDate(rs.getDate(idx++));
            // The route object is created even without a route; the number of a missing
            // outer-joined route reads as 0, and the route ID and driving day are set only when
            // their columns are not NULL.
            wo.setRoute(new Route());
            wo.getRoute().setRouteNumber(rs.getInt(idx++));
            wol.setReasonCode(new ReasonCode());
            wol.getReasonCode().setCode(rs.getString(idx++));
            wo.getCustomer().setNumber(rs.getLong(idx++));
            wo.getCustomer().setSearchName(rs.getString(idx++));
            wo.getCustomer().setName(rs.getString(idx++));
            wo.getCustomer().setMarkingGarment(rs.getString(idx++));
            wo.getCustomer().setVisitAddress(new Address());
            wo.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
            wo.getCustomer().getVisitAddress().setCity(rs.getString(idx++));

            wo.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
            wo.setWearerEmployment(new WearerEmployment());
            wo.getWearerEmployment().setWearer(new Wearer());
            wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
            wo.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
            wo.getWearerEmployment().setDistributionPoint(new DistributionPoint());
            wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department());
            wo.getWearerEmployment().getDistributionPoint().getDepartment()
                    .setNumber(rs.getLong(idx++));
            wo.getCustomer().getVisitAddress().setState(rs.getString(idx++));
            wol.setFinishingMethod(new FinishingMethod());
            wol.getFinishingMethod().setCode((rs.getString(idx++)));
            wol.setProduct(new Product(rs.getLong(idx++)));
            wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            // The finishing method ID from column 22 must be set before loadSortAddress, which
            // receives this same object.
            wol.getFinishingMethod().setID(rs.getLong(idx++));

            pdFinishingMethod.loadSortAddress(trans, wol.getFinishingMethod());
            // codeuniquely must be non-null for equals to run; a NULL raises an exception that the
            // catch below passes to the handler.
            wol.setCodeUniquely(rs.getString(idx++).equals("Y"));
            long finishingCodeID = rs.getLong(idx++);

            if (rs.wasNull()) {
                wol.getProduct().setFinishingCode(null);
            } else {
                wol.getProduct().setFinishingCode(new FinishingCode(finishingCodeID));
            }
            wo.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
            long routeID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                wo.getRoute().setID(routeID);

            }
            long drivingDayID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                wo.getRoute().setDrivingDay(new Day(drivingDayID));
            }
            wo.getCustomer().setDateActive(rs.getDate(idx++));
            wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
            wol.getRequestedGrade().setCode(rs.getString(idx++));
            wol.setInstructions(rs.getString(idx++));
            // Null instructions and work order remark are replaced by empty strings, so the export
            // never receives null text for them.
            if (wol.getInstructions() == null) {
                wol.setInstructions("");
            }

            wol.setWorkOrder(wo);

            wol.getWorkOrder().setRemark(rs.getString(idx++));
            if (wol.getWorkOrder().getRemark() == null) {
                wol.getWorkOrder().setRemark("");
            }
            wol.getWorkOrder().getWearerEmployment().getWearer().setEmblemName(rs.getString(idx++));

            return wol;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns after an error.
        return null;
    }

    @Override
    public long getSumOrderedNotDirect(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement =
                    "SELECT SUM(A.QUANTITYORDERED - A.QUANTITYORDEREDDIRECTISSUE) FROM PURCHASEORDERLINE A ";
            if (sqlWhere != null
                    && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0)
               {
                sqlStatement += ", PURCHASEORDERHEADER ";
            }
            // WHERE 0=0 lets every later condition start with AND whether or not criteria exist.
            sqlStatement += " WHERE 0=0";
            if (sqlWhere != null
                    && sqlWhere.indexOf("PURCHASEORDERHEADER.") >= 0) {
                sqlStatement = sqlStatement
                        + " AND A.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID ";
            }
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // No fixed placeholders precede the criteria here, so the overload without a start
                // index is used.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // An aggregate returns one row even when no line matches; SUM over no lines is NULL,
            // which getLong reads as 0.
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public boolean existsLinesNotCompleted(Transaction trans, long purchaseOrderID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A line counts as not completed while ordered exceeds received plus cancelled; for
            // example 10 ordered, 6 received and 3 cancelled is still open, because 10 is greater
            // than 9.
            stmt =
                    con.prepareStatement("select count(*) from purchaseorderline "
                            + "where purchaseorderheader_id = ? "
                            + "and quantityordered > (quantityreceived + quantitycancelled)");

            stmt.setLong(1, purchaseOrderID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing count row, like a handled error below, gives true.
                return true;
            }
            return rs.getInt(1) > 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * Updates the quantity cancelled for the corresponding purchaseorderline
     * 
     * @param trans connection object
     * @param purchaseOrderLineID the purchaseorderline
     * @param qty the quantity to be added to the quantityCancelled
     */
    @Override
    public int updateQuantityOrderedDirectIssue(Transaction trans, long purchaseOrderLineID, int qty)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int quantityCancelled = 0;
        int qtyCancelledForUpdateOrdered = qty;
        long pohID = -1;
        try {
            // One row supplies the current cancelled quantity, the quantity not yet received
            // (ordered minus received) and the header ID.
            String sqlStatement =
                    "select QuantityCancelled, QuantityOrdered - QuantityReceived, PURCHASEORDERHEADER_ID "
                            + " from PurchaseOrderLine where purchaseorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // New cancelled equals old plus qty, kept between 0 and ordered minus received.
                // Example: old 2, ordered 10, received 5, qty 6 gives 8, which exceeds 5, so
                // cancelled becomes 5 and the adjustment returned becomes 5 minus 2, that is 3.
                quantityCancelled = rs.getInt(1) + qty;
                int orderedMinusReceived = rs.getInt(2);
                // A result at or below 0 sets cancelled to 0 but leaves the adjustment at qty; for
                // example old 2 and qty -5 give cancelled 0 and an adjustment of -5.
                if (quantityCancelled <= 0) {
                    quantityCancelled = 0;
                } else {
                    if (quantityCancelled > orderedMinusReceived) {
                        quantityCancelled = orderedMinusReceived;
                        qtyCancelledForUpdateOrdered = orderedMinusReceived - rs.getInt(1);
                    }
                }
                pohID = rs.getLong(3);
            }
            // Direct-issue quantity drops by the adjustment and is floored at 0 by the CASE; for
            // example 4 minus 3 gives 1 and 2 minus 3 gives 0. A negative adjustment raises it.
            // The same value fills the first three placeholders.
            sqlStatement =
                    " update purchaseorderline set quantityordereddirectissue = (case when (quantityordereddirectissue-?)<=0 then 0 when (quantityordereddirectissue-?)>0 then quantityordereddirectissue-? end), "
                            + " quantitycancelled = ?, "
                            + " timestamp = ?, systemuser_id = ? "
                            + " where purchaseorderline_id = ? ";

            // Closing the select statement also closes rs, so every column is read above before
            // this call.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, qtyCancelledForUpdateOrdered);
            stmt.setInt(2, qtyCancelledForUpdateOrdered);
            stmt.setInt(3, qtyCancelledForUpdateOrdered);
            stmt.setInt(4, quantityCancelled);
            // The audit timestamp is bound as a java.sql.Date of the current time, and the user ID
            // comes from the session.
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(6, getSession().getSysUserProfile().getID());
            stmt.setLong(7, purchaseOrderLineID);
            stmt.executeUpdate();

            // update orderamount (price * Qty)
            sqlStatement =
                    " UPDATE PURCHASEORDERHEADER POH_1 "
                            + "SET POH_1.ORDERAMOUNT =  "
                            + "( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * "
                            + "POL.PURCHASEPRICE ) "
                            + " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
                            + "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                            + "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
                            + "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";

            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);

            // Set parameters
            stmt.setLong(1, pohID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The amount actually applied to the direct-issue quantity, which differs from qty only
        // when the cancelled quantity was capped.
        return qtyCancelledForUpdateOrdered;
    }

    protected void actionsBeforeRemovePO(Transaction trans, long id)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = trans.getConnection();
            // Clears the link on every work order line that points at the given purchase order
            // line, so no work order line keeps referencing it.
            String sqlStatement =
                    "update workorderline set purchaseorderline_id = null where purchaseorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<PurchaseOrderLine> getLinesForRedKapVFastExport(Transaction trans, long purchaseOrderID,
            byte fileLayout) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PurchaseOrderLine> lines = new ArrayList<PurchaseOrderLine>();
        try {
            // fileLayout is appended to the SQL text as a number; the header ID is the only bound
            // value. Only lines with ordered above cancelled count, and their open quantities are
            // summed per supplier product and size code, so two lines with the same codes and 10
            // minus 2 and 5 minus 0 give one entry of 13.
            String sqlStatement =
                    new StringBuilder("select h.purchaseorderheader_id, h.purchaseordernumber, ").append("       sum(l.quantityordered - l.quantitycancelled) qty, ")
                            .append("l.supplierproductcode, ").append("        l.suppliersizecode ")
                            .append("from purchaseorderheader h, purchaseorderline l, supplier s ")
                            .append("where s.supplier_id = h.supplier_id ")
                            .append("      and h.purchaseorderheader_id = l.purchaseorderheader_id ")
                            .append("      and s.sendpurchaseorder = 4 ")
                            .append("      and s.filelayout = ").append(fileLayout).append(" ")
                            .append("      and l.quantityordered > l.quantitycancelled ")
                            .append("      and h.purchaseorderheader_id = ? ")
                            .append("group by h.purchaseorderheader_id, h.purchaseordernumber, ")
                            .append("      l.supplierproductcode, ").append(" l.suppliersizecode ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The result objects carry no line ID; each stands for one supplier code pair,
                // with the summed open quantity in quantityOrdered.
                PurchaseOrderLine l = new PurchaseOrderLine();
                l.setPurchaseOrderHeader(new PurchaseOrderHeader(rs.getLong(1)));
                l.getPurchaseOrderHeader().setPurchaseOrderNumber(rs.getLong(2));
                l.setQuantityOrdered(rs.getInt(3));
                l.setSupplierProductCode(rs.getString(4));
                l.setSupplierSizeCode(rs.getString(5));
                lines.add(l);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public boolean existsActivePOLForSupplierProduct(Transaction trans, long supplierProductID)
            throws ServerArchipelException {
        AppServer.getInstance();
        // Resolves, in the session locale, the header status IDs for PO codes 05, 40 and 50; lines
        // on headers in any of these three statuses do not count.
        long statusWaiting = AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale());
        long statusCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
        long statusCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Lines are tied to the supplier product through PRODUCTSIZEPERSUPPRODUCT, matching
            // both product and size.
            String sqlStatement =
                    "SELECT A.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE A, PRODUCTSIZEPERSUPPRODUCT pspsp, PURCHASEORDERHEADER poh "
                            + "WHERE A.PRODUCT_LINK_ID = pspsp.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = pspsp.SIZEDEFINITION_ID "
                            + " AND pspsp.SUPPLIERPRODUCT_ID = ? and A.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID and "
                            + " poh.STATUS_ID <> ? and poh.STATUS_ID <> ? and poh.STATUS_ID <> ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, supplierProductID);
            stmt.setLong(2, statusWaiting);
            stmt.setLong(3, statusCompleted);
            stmt.setLong(4, statusCancelled);
            rs = stmt.executeQuery();
            // The first row decides; a positive line ID gives true.
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    return true;
                } else {
                    return false;
                }
            } else { // no purchase order lines found
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Updates the taxcodes of the purchaseorderlines; <code>pol_taxes</code> holds pairs of line ID and taxcode.
     */
    @Override
    public void updateTaxeCodes(Transaction trans, ArrayList pol_taxes)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtUptTaxNull = null;
        PreparedStatement stmtUpt = null;
        String taxCode = "";
        int idx = 1;
        try {
            // Both updates are prepared once and re-bound for every pair; the null variant avoids
            // binding a string for an empty tax code.
            stmtUptTaxNull =
                    con.prepareStatement(" update purchaseorderline set taxcode = null, "
                            + " timestamp = ?, systemuser_id = ? "
                            + " where purchaseorderline_id = ? ");
            stmtUpt =
                    con.prepareStatement(" update purchaseorderline set taxcode = ?, "
                            + " timestamp = ?, systemuser_id = ? "
                            + " where purchaseorderline_id = ? ");
            Iterator itPOL = pol_taxes.iterator();
            while (itPOL.hasNext()) {
                // pol_taxes alternates Long line ID and String tax code, and each pass takes two
                // elements. An odd-length list ends in NoSuchElementException, which the catch
                // passes to the handler after the earlier pairs are already updated.
                idx = 1;
                // add taxcode
                long polID = ((Long)itPOL.next()).longValue();
                taxCode = (String)itPOL.next();
                // Null or empty tax codes are stored as NULL; any other text is stored as given.
                if (taxCode == null || taxCode.equals("")) {
                    stmtUptTaxNull.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
                    stmtUptTaxNull.setLong(idx++, getSession().getSysUserProfile().getID());
                    stmtUptTaxNull.setLong(idx++, polID);
                    stmtUptTaxNull.executeUpdate();
                } else {
                    stmtUpt.setString(idx++, taxCode);
                    stmtUpt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
                    stmtUpt.setLong(idx++, getSession().getSysUserProfile().getID());
                    stmtUpt.setLong(idx++, polID);
                    stmtUpt.executeUpdate();
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmtUpt);
            DbUtils.close(stmtUptTaxNull);
        }
    }

    /**
     * method to store the finexpdate and quantities into the purchaseorderline table
     * 
     */
    @Override
    public void updatePOLForPosExport(Transaction trans, PurchaseOrderLine pol)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        // One user ID and one timestamp are taken before the update so the audit values are fixed
        // for the call; the affected row count is not checked.
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement =
                    "UPDATE PURCHASEORDERLINE "
                            + " SET FINEXPDATE = ?, FINEXPQTYORDERED = ? , FINEXPQTYCANCELLED = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                            + " WHERE PURCHASEORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, pol.getFinExpDate());
            stmt.setLong(index++, pol.getFinExpQtyOrdered());
            stmt.setLong(index++, pol.getFinExpQtyCancelled());
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, pol.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getPurchaseOrderLinesForExportKardexShuttle(Transaction trans, long poID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        Product pr = null;
        SizeDefinition sz = null;
        try {

            Connection con = trans.getConnection();
            // Legacy product and size codes are preferred when present. Only lines with a positive
            // open quantity, ordered minus cancelled minus received, on active products that
            // record passive stock and have positive volume units are returned, ordered by order
            // number, product code and size code.
            String sqlStatement =
                    "select coalesce(pr.legacyproductcode,pr.code), coalesce(sz.legacysizecode,sz.code),\n"
                            + "       \t\t\t\t\t\t\t\tpol.quantityordered - pol.quantitycancelled - pol.quantityreceived , \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\t(select prd.description \n"
                            + "                       from product_desc prd\n"
                            + "                       where prd.product_id=pr.product_id\n"
                            + "                       and prd.language_id = ? ) \n "
                            + "\t\t\t\t\t\t\t\t\t\t\t\tfrom purchaseorderline pol, purchaseorderheader po, product pr, sizedefinition sz\n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\twhere pol.purchaseorderheader_id=po.purchaseorderheader_id\n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand po.purchaseorderheader_id = ? \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pr.product_id=pol.product_link_id \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pr.recordpassivestock = 'Y' \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pr.active = 'Y' \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pr.volumeunits > 0 \n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pol.quantityordered - pol.quantitycancelled - pol.quantityreceived > 0\n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\tand pol.sizedefinition_link_id=sz.sizedefinition_id\n"
                            + "\t\t\t\t\t\t\t\t\t\t\t\torder by po.purchaseordernumber, pr.code, sz.code";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, poID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                PurchaseOrderLine pol = new PurchaseOrderLine();
                pr = new Product();
                sz = new SizeDefinition();
                pr.setCode(rs.getString(idx++));
                sz.setCode(rs.getString(idx++));
                // quantityOrdered carries the open quantity, for example 10 ordered, 2 cancelled
                // and 3 received gives 5.
                pol.setQuantityOrdered(rs.getInt(idx++));
                // The product description in the current language is stored for all descriptions
                // of the product object.
                pr.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                pol.setProduct(pr);
                pol.setSizeDefinition(sz);
                al.add(pol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Updates the quantity cancelled for the corresponding purchaseorderline
     * 
     * @param trans connection object
     * @param workOrderLineID the workorderline
     * @param qty the quantity to be added to the quantityCancelled
     */
    @Override
    public void updateQuantityCancelled(Transaction trans, long workOrderLineID, int qty)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Finds the purchase order line behind a work order line. The work order must have
            // ORIGIN 8 and a REFERENCENUMBER equal, as a number, to the header's order number, and
            // the lines must agree on product, size, requested grade and the unique flag. Columns
            // 2 and 10 both hold QUANTITYCANCELLED, and column 11 holds the direct-issue ordered
            // quantity.
            String sqlStatement =
                    " SELECT \tPOL.PURCHASEORDERLINE_ID, POL.QUANTITYCANCELLED, "
                            + " \t\t\t\tPOH.STOCKROOM_ID, POL.PRODUCT_LINK_ID, "
                            + "\t\t\t\t\tPOL.SIZEDEFINITION_LINK_ID, POH.CUSTOMER_LINK_ID, "
                            + "\t\t\t\t\tPOL.REQUESTEDGRADE_ID, POL.UNIQUEITEM, "
                            + "\t\t\t\t\tPOL.QUANTITYORDERED, POL.QUANTITYCANCELLED, "
                            + "\t\t\t\t\tPOL.QUANTITYORDEREDDIRECTISSUE, POH.PURCHASEORDERHEADER_ID "
                            + "\tFROM WORKORDER WO, PURCHASEORDERHEADER POH, WORKORDERLINE WOL, PURCHASEORDERLINE POL "
                            + " WHERE WO.ORIGIN = 8 "
                            + "  AND TO_NUMBER(WO.REFERENCENUMBER) = POH.PURCHASEORDERNUMBER "
                            + "  AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
                            + " AND POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                            + "  AND WOL.PRODUCT_LINK_ID = POL.PRODUCT_LINK_ID "
                            + "  AND WOL.SIZEDEFINITION_LINK_ID = POL.SIZEDEFINITION_LINK_ID "
                            + "  AND WOL.REQUESTEDGRADE_ID = POL.REQUESTEDGRADE_ID "
                            + "  AND WOL.CODEUNIQUELY = POL.UNIQUEITEM " + "  AND WOL.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            // Only the first matching row is processed.
            if (rs.next()) {
                long polID = rs.getLong(1);
                int qty1 = rs.getInt(2);
                // New cancelled quantity is old plus qty, floored at 0; for example old 1 and qty
                // 3 give 4, and old 1 and qty -3 give 0.
                int qtyCanc = (qty + qty1 > 0 ? qty + qty1 : 0);
                int m_cancelled = qty;
                // Direct-issue share of the cancellation is qty capped at the line's direct-issue
                // ordered quantity, or 0 for a negative qty; for example qty 3 against 2 gives 2.
                int m_cancelledDirectIssue =
                        (m_cancelled >= 0 ? Math.min(m_cancelled, rs.getInt(11)) : 0);
                long stockRoomID = rs.getLong(3);
                long productID = rs.getLong(4);
                long sizeID = rs.getLong(5);
                long customerId = rs.getLong(6);
                // -1 marks a line without a customer; the reservation lookup then gets false for
                // the customer-owned flag.
                if (rs.wasNull()) {
                    customerId = -1;
                }
                long gradeID = rs.getLong(7);
                boolean isUnique = "Y".equals(rs.getString(8));
                long purchaseOrderHeaderID = rs.getLong(12);
                sqlStatement =
                        "UPDATE PURCHASEORDERLINE POL SET POL.QUANTITYCANCELLED = ? WHERE POL.PURCHASEORDERLINE_ID = ?";
                // Every needed column has been read above, because closing the select statement
                // also closes rs.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, qtyCanc);
                stmt.setLong(2, polID);
                stmt.executeUpdate();
                // Looks up the reservation for the header's stockroom and the line's product,
                // size, owner and grade; when none exists the line is still updated but no
                // reservation changes.
                StockReservationPerGrade srg =
                        (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, stockRoomID,
                                productID, sizeID, (customerId != -1), customerId, gradeID);
                if (srg != null) {
                    if (isUnique) {
                        // Ordered counts drop by qty and the direct-issue counts by its share,
                        // neither going below 0. Example: qty 3 with share 2 takes unique ordered
                        // from 10 to 7 and unique direct-issue from 5 to 3. A negative qty raises
                        // the ordered count and leaves the direct-issue count unchanged.
                        srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled, 0L));
                        srg.setQtyUniqueOrderedDirectIssue(Math.max(srg
                                .getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
                    } else {
                        srg.setQtyNonUniqueOrdered(Math
                                .max(srg.getQtyNonUniqueOrdered() - m_cancelled, 0L));
                        srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg
                                .getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
                    }
                    pdStockReservationPerGrade.store(trans, srg);
                }
                // update orderamount (price * Qty)
                sqlStatement =
                        " UPDATE PURCHASEORDERHEADER POH_1 "
                                + "SET POH_1.ORDERAMOUNT =  "
                                + "( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * "
                                + "POL.PURCHASEPRICE ) "
                                + " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
                                + "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                                + "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
                                + "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";

                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, purchaseOrderHeaderID);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public long getQtyOrderedWithPriorityForSRPG(Transaction trans, long srpgID)
            throws ServerArchipelException {
        // Sums ordered quantity over lines on priority-1 headers whose status is not PO code 40 or
        // 50, tied to a stock reservation per grade through the header's stockroom and the line's
        // product, size and requested grade.
        String sqlString =
                " SELECT SUM(POL.QUANTITYORDERED) FROM PURCHASEORDERLINE POL, PURCHASEORDERHEADER PO, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG "
                        + " WHERE PO.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                        + "AND PO.STATUS_ID NOT IN\t(SELECT T.STATUS_ID FROM STATUS T WHERE T.STATUSTYPE = 'PO' AND T.CODE IN ('40','50') ) "
                        + "AND PO.PRIORITY = 1 AND SDI.STOCKROOM_ID = PO.STOCKROOM_ID "
                        + "AND SDI.PRODUCT_ID = POL.PRODUCT_LINK_ID AND SDI.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID "
                        + "AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SRG.QUALITYGRADE_ID = POL.REQUESTEDGRADE_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        // The reservation ID becomes a condition on SRG.STOCKRESERVATIONPERGRADE_ID that
        // selectOneColumnGeneric adds to the statement.
        sc.addCondition("SRG.STOCKRESERVATIONPERGRADE_ID", 1, Long.valueOf(srpgID), 9);
        // The single value is converted with ABSUtil.toInt, with 0 passed as its second argument,
        // and widened to long on return.
        return ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), 0);
    }

    @Override
    public int updateQuantityCancelledDeliverFromStock(Transaction trans, long purchaseOrderLineID,
            int qty) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtSelect = null;
        ResultSet rs = null;
        int quantityCancelled = 0;
        int qtyCancelledForUpdateOrdered = qty;
        long pohID = -1;
        try {
            // Same cap as updateQuantityOrderedDirectIssue, cancelled kept between 0 and ordered
            // minus received, but only QUANTITYCANCELLED changes here; the direct-issue quantity
            // is left untouched.
            String sqlString =
                    "select QuantityCancelled, QuantityOrdered - QuantityReceived, PURCHASEORDERHEADER_ID "
                            + " from PurchaseOrderLine where purchaseorderline_id = ?";
            // The select has its own statement, so rs stays open while stmt is reused for the two
            // updates.
            stmtSelect = con.prepareStatement(sqlString);
            stmtSelect.setLong(1, purchaseOrderLineID);
            rs = stmtSelect.executeQuery();
            if (rs.next()) {
                quantityCancelled = rs.getInt(1) + qty;
                int orderedMinusReceived = rs.getInt(2);
                // Example: old 1, ordered 8, received 6, qty 4 gives 5, over the open 2, so
                // cancelled becomes 2 and the returned adjustment 2 minus 1, that is 1.
                if (quantityCancelled <= 0) {
                    quantityCancelled = 0;
                } else {
                    if (quantityCancelled > orderedMinusReceived) {
                        quantityCancelled = orderedMinusReceived;
                        qtyCancelledForUpdateOrdered = orderedMinusReceived - rs.getInt(1);
                    }
                }
                pohID = rs.getLong(3);
            }
            // update quantity cancelled
            String sqlStatement =
                    " update purchaseorderline set quantitycancelled = ?, "
                            + " timestamp = ?, systemuser_id = ? "
                            + " where purchaseorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantityCancelled);
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, purchaseOrderLineID);
            stmt.executeUpdate();
            // update orderamount (price * Qty)
            sqlStatement =
                    " UPDATE PURCHASEORDERHEADER POH_1 "
                            + "SET POH_1.ORDERAMOUNT =  "
                            + "( SELECT SUM ( ( POL.QUANTITYORDERED - POL.QUANTITYCANCELLED ) * "
                            + "POL.PURCHASEPRICE ) "
                            + " FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
                            + "WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID "
                            + "AND POH.PURCHASEORDERHEADER_ID = POH_1.PURCHASEORDERHEADER_ID ) "
                            + "WHERE POH_1.PURCHASEORDERHEADER_ID = ? ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pohID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // stmtSelect is closed separately because DbUtils.close only receives rs and stmt
                // here.
                if (stmtSelect != null) {
                    stmtSelect.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return qtyCancelledForUpdateOrdered;
    }

    /**
     * Finds the PurchaseOrderNumber for a given PurchaseOrderLine_id
     * 
     * @param trans connection object
     * @param lineID ID of purchaseorderline used for filter
     */
    @Override
    public long getPurchaseOrderNumber(Transaction trans, long lineID)
            throws ServerArchipelException {
        long pohNumber = -1;
        String sqlString =
                " SELECT POH.PURCHASEORDERNUMBER FROM PURCHASEORDERHEADER POH, PURCHASEORDERLINE POL "
                        + " WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        // The line ID becomes a condition on pol.purchaseorderline_id that selectOneColumnGeneric
        // adds to the join.
        sc.addCondition("pol.purchaseorderline_id", 1, Long.valueOf(lineID), 9);
        // The -1 start value is replaced by the converted result on every path that gets here.
        pohNumber = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), 0);
        return pohNumber;
    }

    /**
     * Adds a quantity to the given column of the corresponding purchaseorderline, not going below zero
     * 
     * @param trans connection object
     * @param purchaseOrderLineID the purchaseorderline
     * @param column the quantity column to update
     * @param qty the quantity to be added to the column
     */
    @Override
    public void updateQuantity(Transaction trans, long purchaseOrderLineID, String column, int qty)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // column is placed into the statement text, not bound, so it must be a
            // PURCHASEORDERLINE column name. The CASE adds qty and floors at 0; for example 3 plus
            // -5 gives 0 and 3 plus 4 gives 7. The three first placeholders all take qty.
            sqlStatement =
                    " update purchaseorderline set "
                            + column
                            + " = "
                            + " (case when  "
                            + column
                            + " + ? "
                            + " <= 0 then 0 "
                            + " when  "
                            + column
                            + " + ? "
                            + " > 0 then "
                            + column
                            + " + ? end ) , "
                            + " timestamp = ?, systemuser_id = ? "
                            + " where purchaseorderline_id = ? ";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, qty);
            stmt.setInt(2, qty);
            stmt.setInt(3, qty);
            stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
            // The audit user comes from the transaction here, not from the session profile used by
            // the other quantity updates, and the timestamp keeps the time of day.
            stmt.setLong(5, trans.getSysUserID());
            stmt.setLong(6, purchaseOrderLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the StockTransferLine matching the purchase order line; when none matches the last one read is
     * returned, or null when no StockTransferLine is related to the purchase order line
     * 
     * @param trans connection object
     * @param pol - Object PurchaseOrderLine to match the StockTransferLine
     */
    public StockTransferLine getCollectionForStockTransferHeader_Product_Size(Transaction trans,
            PurchaseOrderLine pol) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockTransferLine stl = null;
        try {
            // Candidates are the lines of the newest stock transfer header not yet accepted for
            // this internal purchase order (purchaseordertype 1). A transfer line qualifies when
            // its product and size equal those of any line on the header, not only those of pol.
            String sqlStatement =
                    " select s.STOCKTRANSFERLINE_ID,\n"
                            + "       S.QTYACCEPTED, S.QTYREJECTED, S.QTYSHIPPED, s.QUALITYGRADE_ID \n"
                            + "       \n"
                            + "  from STOCKTRANSFERLINE s, purchaseorderline pol, purchaseorderheader poh\n"
                            + " where s.STOCKTRANSFERHEADER_ID = (select max(STOCKTRANSFERHEADER_ID)\n"
                            + "                                  from STOCKTRANSFERHEADER STH\n"
                            + "                                 where STH.INTERNALPURCHASEORDERHEADER_ID =  poh.purchaseorderheader_id \n"
                            + "                                   and STH.ACCEPTED = 'N')\n"
                            + "   AND s.PRODUCT_LINK_ID = pol.product_link_id\n"
                            + "   AND s.SIZEDEFINITION_LINK_ID = pol.sizedefinition_link_id\n"
                            + "   AND pol.purchaseorderheader_id = poh.purchaseorderheader_id\n"
                            + "   AND "
                            + " poh.purchaseorderheader_id = ? "
                            + "   and poh.purchaseordertype = 1";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pol.getPurchaseOrderHeader().getID());
            rs = stmt.executeQuery();
            int count = 0;
            while (rs.next()) {
                stl = new StockTransferLine(rs.getLong(1));
                stl.setQtyAccepted(rs.getLong(2));
                stl.setQtyRejected(rs.getLong(3));
                stl.setQtyShipped(rs.getLong(4));
                stl.setQualityGrade(new QualityGrade(rs.getLong(5)));

                // A candidate is returned at once when its shipped quantity equals pol's ordered
                // quantity and its grade equals pol's grade; for example shipped 10 and grade 3
                // against ordered 10 and grade 3 matches.
                if (stl.getQtyShipped() == pol.getQuantityOrdered()
                        && pol.getQualityGrade().getID() == stl.getQualityGrade().getID()) {
                    return stl;
                } else {
                    count += 1;
                }
            }
            pol.getPurchaseOrderHeader();
            if (pol.getPurchaseOrderHeader() != null
                    && pol.getPurchaseOrderHeader().getPurchaseorderType() == 1) {
                logger.debug(" Count =" + count + ". No stocktransaction found to match  "
                        + "pol.getQuantityOrdered() &&  pol.getQualityGrade().getID()"
                        + pol.getID());
            }
            // No candidate matched, so the last candidate read is returned, or null when there was
            // none.
            return stl;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stl;
    }

    @Override
    public boolean isPOlineUnique(Transaction trans, long lineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "SELECT pol.uniqueitem FROM purchaseorderline pol "
                            + "WHERE pol.purchaseorderline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, lineID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only "Y" counts as unique; a missing row and a handled error give false.
                if ("Y".equals(rs.getString(1))) {
                    return true; // unique
                } else {
                    return false; // not unique!
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Gets the collection of DTOPurchaseOrderLines for a purchase order header
     * 
     * @param trans connection object
     * @param purchaseOrderHeaderID the purchase order header
     * @param showIncomplete when false, only lines with a quantity still open are returned
     * @return the collection with PurchaseOrderLines
     * @throws ServerArchipelException Should not occur
     */
    @Override
    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(Transaction trans,
            long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPurchaseOrderLine> result = Collections.emptyList();
        try {
            // Product, size, grade and each of the three modifications take three columns: ID,
            // code and description. The six description sub-selects are why the current language
            // is bound six times before the header ID.
            String sqlStatement =
                    new StringBuilder().append("select pol.purchaseorderline_id,\r\n")
                            .append("       p.product_id,\r\n").append("       p.code,\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("p.product_id", "product"))
                            .append(",\r\n").append("       sd.sizedefinition_id,\r\n")
                            .append("       sd.code,\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect(
                                    "sd.sizedefinition_id", "sizedefinition")).append(",\r\n")
                            .append("       qg.qualitygrade_id,\r\n")
                            .append("       qg.code,\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("qg.qualitygrade_id",
                                    "qualitygrade")).append(",\r\n")
                            .append("       pol.uniqueitem,\r\n")
                            .append("       pol.prewashbysupplier,\r\n")
                            .append("\t\t\t\tpol.modification1_id,\r\n")
                            .append("       (select m.code\r\n")
                            .append("          from modification m\r\n")
                            .append("         where m.modification_id = pol.modification1_id),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("pol.modification1_id",
                                    "modification")).append(",\r\n")
                            .append("\t\t\t\tpol.modification2_id,\r\n")
                            .append("       (select m.code\r\n")
                            .append("          from modification m\r\n")
                            .append("         where m.modification_id = pol.modification2_id),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("pol.modification2_id",
                                    "modification")).append(",\r\n")
                            .append("\t\t\t\tpol.modification3_id,\r\n")
                            .append("       (select m.code\r\n")
                            .append("          from modification m\r\n")
                            .append("         where m.modification_id = pol.modification3_id),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("pol.modification3_id",
                                    "modification")).append(",\r\n")
                            .append("       pol.quantityordered,\r\n")
                            .append("       pol.quantityreceived,\r\n")
                            .append("       pol.quantitycancelled,\r\n")
                            .append("       pol.quantityconfirmed,\r\n")
                            .append("       pol.confirmationuser_id,\r\n")
                            .append("       pol.confirmeddate,\r\n")
                            .append("       pol.remark,\r\n")
                            .append("       pol.timestamp,\r\n")
                            .append("       pol.systemuser_id\r\n")
                            .append("  from purchaseorderline pol, \r\n")
                            .append("       product p, \r\n")
                            .append("       sizedefinition sd, \r\n")
                            .append("       qualitygrade qg\r\n")
                            .append(" where pol.purchaseorderheader_id =?\r\n")
                            .append("   and pol.product_link_id = p.product_id\r\n")
                            .append("   and pol.sizedefinition_link_id = sd.sizedefinition_id\r\n")
                            .append("   and pol.requestedgrade_id = qg.qualitygrade_id\r\n")
                            .toString();

            // Without showIncomplete only open lines are kept; for example 10 ordered, 4 received
            // and 6 cancelled is dropped because 10 is not greater than 10.
            if (!showIncomplete) {
                sqlStatement +=
                    (" and pol.quantityordered > (pol.quantitycancelled + POL.quantityreceived) ");
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setLong(index++, purchaseOrderHeaderID);

            rs = stmt.executeQuery();
            // Until this point result is the immutable empty list, which a failure before the
            // query returns; afterwards it holds the rows read so far.
            result = new ArrayList<DTOPurchaseOrderLine>();
            while (rs.next()) {
                index = 1;
                DTOPurchaseOrderLine line = new DTOPurchaseOrderLine();
                line.setID(rs.getLong(index++));
                line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setUniqueItem("Y".equals(rs.getString(index++)));
                line.setPrewashedBySupplier(1 == rs.getInt(index++));
                // A missing modification reads as ID 0 with null code and description, since the
                // sub-selects find no row and getLong gives 0 for NULL.
                line.setModification1(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setModification2(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setModification3(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityReceived(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityConfirmed(rs.getInt(index++));
                line.setConfirmationUserID(rs.getLong(index++));
                line.setConfirmedDate(rs.getDate(index++));
                line.setRemark(rs.getString(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.setSystemUserID(rs.getLong(index++));
                result.add(line);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(Transaction trans,
            long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPurchaseOrderLine> result = Collections.emptyList();
        try {
            // The grade here is the grade of the stock reservation used by the shipping
            // transactions, not the requested grade. The sub-select for received quantity sums
            // receive-in-stock history of this line for that grade only.
            String sqlStatement =
                    new StringBuilder().append("SELECT POL.PURCHASEORDERLINE_ID,\r\n")
                            .append("      POL.PRODUCT_LINK_ID,\r\n")
                            .append("       (SELECT P.CODE\r\n          FROM PRODUCT P\r\n         ")
                            .append("WHERE P.PRODUCT_ID = POL.PRODUCT_LINK_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("POL.PRODUCT_LINK_ID",
                                    "PRODUCT")).append(",\r\n")
                            .append("        POL.SIZEDEFINITION_LINK_ID,\r\n")
                            .append("       (SELECT SD.CODE\r\n")
                            .append("          FROM SIZEDEFINITION SD\r\n")
                            .append("         WHERE SD.SIZEDEFINITION_ID = POL.SIZEDEFINITION_LINK_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect(
                                    "POL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")).append(",\r\n")
                            .append("      SRG.QUALITYGRADE_ID,\r\n")
                            .append("       (SELECT QG.CODE\r\n")
                            .append("          FROM QUALITYGRADE QG\r\n")
                            .append("         WHERE QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect("SRG.QUALITYGRADE_ID",
                                    "QUALITYGRADE")).append(",\r\n")
                            .append("       POL.UNIQUEITEM,\r\n")
                            .append("       POL.PREWASHBYSUPPLIER,\r\n")
                            .append("       POL.MODIFICATION1_ID,\r\n")
                            .append("       (SELECT M.CODE\r\n")
                            .append("          FROM MODIFICATION M\r\n")
                            .append("         WHERE M.MODIFICATION_ID = POL.MODIFICATION1_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect(
                                    "POL.MODIFICATION1_ID", "MODIFICATION")).append(",\r\n")
                            .append("\t\t\t\tPOL.MODIFICATION2_ID,\r\n")
                            .append("       (SELECT M.CODE\r\n")
                            .append("          FROM MODIFICATION M\r\n")
                            .append("         WHERE M.MODIFICATION_ID = POL.MODIFICATION2_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect(
                                    "POL.MODIFICATION2_ID", "MODIFICATION")).append(",\r\n")
                            .append("\t\t\t\tPOL.MODIFICATION3_ID,\r\n")
                            .append("       (SELECT M.CODE\r\n")
                            .append("          FROM MODIFICATION M\r\n")
                            .append("         WHERE M.MODIFICATION_ID = POL.MODIFICATION3_ID),\r\n")
                            .append(PDPOChild.getCFsDescriptionSubSelect(
                                    "POL.MODIFICATION3_ID", "MODIFICATION")).append(",\r\n")
                            .append("       -SUM(WOST.QUANTITY) SHIPQTY,\r\n")
                            .append("       (SELECT SUM(RSH.QUANTITY)\r\n")
                            .append("  \t\t\t\t FROM RECEIVEINSTOCKHISTORY RSH, STOCKRESERVATIONPERGRADE SRGLOC\r\n")
                            .append("         WHERE RSH.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n")
                            .append("   \t\t\t\tAND RSH.STOCKRESERVATIONPERGRADE_ID = SRGLOC.STOCKRESERVATIONPERGRADE_ID\r\n")
                            .append("   \t\t\t\tAND SRGLOC.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID),\r\n")
                            .append("       POL.QUANTITYCANCELLED,\r\n")
                            .append("       POL.QUANTITYCONFIRMED,\r\n")
                            .append("       POL.CONFIRMATIONUSER_ID,\r\n")
                            .append("       POL.CONFIRMEDDATE,\r\n")
                            .append("       POL.REMARK,\r\n")
                            .append("       POL.TIMESTAMP,\r\n")
                            .append("       POL.SYSTEMUSER_ID\r\n")
                            .append("  FROM PURCHASEORDERHEADER       POH,\r\n")
                            .append("       PURCHASEORDERLINE         POL,\r\n")
                            .append("       IPOLINESDOLINE            IPOL,\r\n")
                            .append("       WORKORDERLINE             WOL,\r\n")
                            .append("       WORKORDERSTOCKTRANSACTION WOST,\r\n")
                            .append("       STOCKTRANSACTION          ST,\r\n")
                            .append("       STOCKRESERVATIONPERGRADE  SRG\r\n")
                            .append(" WHERE POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID\r\n")
                            .append("   AND IPOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n")
                            .append("   AND IPOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n")
                            .append("   AND WOST.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n")
                            .append("   AND WOST.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID\r\n")
                            .append("   AND ST.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\r\n")
                            .append("   AND POH.PURCHASEORDERTYPE = ?\r\n")
                            .append("   AND POH.PURCHASEORDERHEADER_ID = ?\r\n")
                            .toString();

            if (!showIncomplete) {
                sqlStatement +=
                    " AND POL.QUANTITYORDERED > (POL.QUANTITYCANCELLED + POL.QUANTITYRECEIVED) ";
            }

            // Grouping is by line and stock grade, so a line whose shipments drew on two grades
            // gives two result rows.
            sqlStatement +=
                " GROUP BY POH.PURCHASEORDERHEADER_ID,\r\n" +
                "          POL.PURCHASEORDERLINE_ID,\r\n" +
                "          POL.UNIQUEITEM,\r\n" +
                "          POL.PREWASHBYSUPPLIER,\r\n" +
                "          SRG.QUALITYGRADE_ID,\r\n" +
                "          POL.PRODUCT_LINK_ID,\r\n" +
                "          POL.SIZEDEFINITION_LINK_ID,\r\n" +
                "          POL.REQUESTEDGRADE_ID,\r\n" +
                "          POL.UNIQUEITEM,\r\n" +
                "          POL.PREWASHBYSUPPLIER,\r\n" +
                "          POL.MODIFICATION1_ID,\r\n" +
                "          POL.MODIFICATION2_ID,\r\n" +
                "          POL.MODIFICATION3_ID,\r\n" +
                "          POL.QUANTITYRECEIVED,\r\n" +
                "          POL.QUANTITYCANCELLED,\r\n" +
                "          POL.QUANTITYCONFIRMED,\r\n" +
                "          POL.CONFIRMATIONUSER_ID,\r\n" +
                "          POL.CONFIRMEDDATE,\r\n" +
                "          POL.REMARK,\r\n" +
                "          POL.TIMESTAMP,\r\n" +
                "          POL.SYSTEMUSER_ID\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            // 1 is bound for PURCHASEORDERTYPE, so only headers of that type return lines.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, purchaseOrderHeaderID);

            rs = stmt.executeQuery();
            result = new ArrayList<DTOPurchaseOrderLine>();
            while (rs.next()) {
                index = 1;
                DTOPurchaseOrderLine line = new DTOPurchaseOrderLine();
                line.setID(rs.getLong(index++));
                line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs
                        .getString(index++)));
                line.setUniqueItem("Y".equals(rs.getString(index++)));
                line.setPrewashedBySupplier(1 == rs.getInt(index++));
                line.setModification1(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setModification2(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                line.setModification3(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
                // quantityOrdered here is the shipped quantity, the negated sum of the work order
                // stock transaction quantities; for example -4 and -2 give 6.
                line.setQuantityOrdered(rs.getInt(index++));
                // Received quantity is the history sum for the line and grade; with no history
                // rows it is NULL, which getInt reads as 0.
                line.setQuantityReceived(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityConfirmed(rs.getInt(index++));
                line.setConfirmationUserID(rs.getLong(index++));
                line.setConfirmedDate(rs.getDate(index++));
                line.setRemark(rs.getString(index++));
                line.setTimestamp(rs.getTimestamp(index++));
                line.setSystemUserID(rs.getLong(index++));
                result.add(line);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList<PurchaseOrderLine> getPurchaseOrderLineForPOH(Transaction trans, long pohID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PurchaseOrderLine> result = new ArrayList<PurchaseOrderLine>();
        try {
            // Codes come from scalar sub-selects, and the grade is the line's requested grade; the
            // open quantity is ordered minus cancelled.
            String sqlStatement =
                    "SELECT POL.PURCHASEORDERLINE_ID,\r\n"
                            + "       POL.PRODUCT_LINK_ID,\r\n"
                            + "       (SELECT P.CODE\r\n          FROM PRODUCT P\r\n         WHERE POL.PRODUCT_LINK_ID = P.PRODUCT_ID),\r\n"
                            + "       POL.SIZEDEFINITION_LINK_ID,\r\n"
                            + "       (SELECT SD.CODE\r\n          FROM SIZEDEFINITION SD\r\n         WHERE POL.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID),\r\n"
                            + "       POL.REQUESTEDGRADE_ID,\r\n"
                            + "       (SELECT QG.CODE\r\n          FROM QUALITYGRADE QG\r\n         WHERE POL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID), \r\n"
                            + "\t\t\t\tPOL.UNIQUEITEM,\r\n"
                            + "       POL.QUANTITYORDERED - POL.QUANTITYCANCELLED,\r\n"
                            + "       POL.REMARK,\r\n"
                            + "       POL.PREWASHBYSUPPLIER,\r\n"
                            + "       POL.MODIFICATION1_ID,\r\n"
                            + "       POL.MODIFICATION2_ID,\r\n"
                            + "       POL.MODIFICATION3_ID\r\n"
                            + "  FROM PURCHASEORDERLINE POL\r\n"
                            + " WHERE POL.PURCHASEORDERHEADER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pohID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                PurchaseOrderLine pol = new PurchaseOrderLine(rs.getLong(index++));
                pol.setProduct(new Product(rs.getLong(index++)));
                (pol.getProduct()).setCode(rs.getString(index++));
                pol.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                (pol.getSizeDefinition()).setCode(rs.getString(index++));
                pol.setQualityGrade(new QualityGrade(rs.getLong(index++)));
                (pol.getQualityGrade()).setCode(rs.getString(index++));
                pol.setUniqueitem("Y".equals(rs.getString(index++)));
                // quantityOrderedStock carries the open quantity, for example 10 ordered and 3
                // cancelled gives 7.
                pol.setQuantityOrderedStock(rs.getInt(index++));
                pol.setRemark(rs.getString(index++));
                pol.setPrewashBySupplier(rs.getInt(index++));
                long modification1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    pol.setModification1(null);
                } else {
                    pol.setModification1(new Modification(modification1));
                }
                long modification2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    pol.setModification2(null);
                } else {
                    pol.setModification2(new Modification(modification2));
                }
                long modification3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    pol.setModification3(null);
                } else {
                    pol.setModification3(new Modification(modification3));
                }
                result.add(pol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void loadModificationsForPOL(Transaction trans, PurchaseOrderLine pol)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select (select MD1.CODE \n"
                            + "          from MODIFICATION MD1 \n"
                            + "         where MD1.MODIFICATION_ID = POL.MODIFICATION1_ID), \n"
                            + "       (select MD2.CODE \n"
                            + "          from MODIFICATION MD2 \n"
                            + "         where MD2.MODIFICATION_ID = POL.MODIFICATION2_ID), \n"
                            + "       (select MD3.CODE \n"
                            + "          from MODIFICATION MD3 \n"
                            + "         where MD3.MODIFICATION_ID = POL.MODIFICATION3_ID) \n"
                            + "  from PURCHASEORDERLINE POL \n"
                            + " where POL.PURCHASEORDERLINE_ID = ? \n ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pol.getID());
            rs = stmt.executeQuery();
            // At most one row, since the filter is the line ID. wasNull refers to the column just
            // read, and a code is set only on a modification object the line already holds; no new
            // objects are created here.
            while (rs.next()) {
                int index = 1;
                String modification_1 = rs.getString(index++);
                if (pol.getModification1() != null && !rs.wasNull()) {
                    pol.getModification1().setCode(modification_1);
                }
                String modification_2 = rs.getString(index++);
                if (pol.getModification2() != null && !rs.wasNull()) {
                    pol.getModification2().setCode(modification_2);
                }
                String modification_3 = rs.getString(index++);
                if (pol.getModification3() != null && !rs.wasNull()) {
                    pol.getModification3().setCode(modification_3);
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
