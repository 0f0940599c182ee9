package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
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
}
