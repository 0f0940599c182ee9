package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDCustomerSpecialChargeTogDef;
import obvatia.dal.customer.IPDCustomerWeighingCategTogDef;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that reads invoice line data and works out how each line's amount is split
 * over turnover groups and business units. All reads use the connection of the caller's
 * Transaction and never commit or close it.
 */
@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
    private IPDCustomerProductTogDef pdCustomerProductTogDef;
    private IPDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef;
    private IPDCustomerWeighingCategTogDef pdCustomerWeighingCategTogDef;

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

}
