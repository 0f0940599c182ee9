package obvatia.dal.billing;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Database access methods for invoice lines.
 */
@Repository()
public final class PDInvoiceLine extends obvatia.dal.PersistenceDelegate<obvatia.bl.billing.InvoiceLine> implements obvatia.dal.billing.IPDInvoiceLine {
    private obvatia.dal.billing.IPDInvoiceLineType pdInvoiceLineType;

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
}
