package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    private IPDSizeDefinition pdSizeDefinition;

    private IPDSeason pdSeason;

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

}
