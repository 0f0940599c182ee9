/*
 * Maps rows of the MULTIREADSCANBATCHCONTENTS table, each carrying an ID code within a multi-read
 * scan batch, to MultiReadScanBatchContents objects and back. It also runs summary queries over a
 * batch for the inscan, stack-check, outscan, pool and rewash views. The constructor gives the
 * inherited PersistenceDelegate its insert, update, delete, single-load and lock statements, and
 * loadInfo, create and store work on statements prepared from them, so their bind and column
 * orders must match the SQL builders at the bottom. The other methods build their own SQL on the
 * Transaction's connection, filter localized descriptions by the session's current language, and
 * pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> implements IPDMultiReadScanBatchContents {

    /**
     * Fills the five inherited statement fields from the static builders below; the bind order in
     * createOrStore and the column order read in loadInfo are tied to the INSERT and single-record
     * SELECT chosen here, so changing one side means changing the other.
     */
    public PDMultiReadScanBatchContents() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Loads the contents rows matching the criteria by appending the criteria's WHERE fragment to
     * the select-all query. Variables are bound only when a fragment exists, because otherwise the
     * statement has no placeholders. Each row is read in the same column order as loadInfo, and
     * related entities are created as shells holding only their ID, not loaded. If a failure
     * happens before the list is made and the handler returns instead of throwing, null is
     * returned.
     */
    @Override
    public ArrayList<MultiReadScanBatchContents> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadScanBatchContents> al = null;
        try {
            // SQL Template is appended by Criteria
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint, used here as the list's starting capacity; it
            // does not limit how many rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long contentsId = rs.getLong(1); // First Column is always skipped
                int index = 1;
                // Moves past the ID column so reading starts at SUBBATCHNUMBER, column 2, matching
                // loadInfo.
                index++;
                MultiReadScanBatchContents contents = new MultiReadScanBatchContents(contentsId);
                contents.setSubBatchNumber(rs.getInt(index++));
                contents.setIDCode(rs.getString(index++));
                // getLong returns 0 for SQL NULL, so wasNull is what separates a missing reference
                // from ID 0; the same check guards each nullable reference below.
                long uniqueItemId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setUniqueItem(null);
                } else {
                    contents.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
                }
                long exceptionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setMultiReadException(null);
                } else {
                    contents.setMultiReadException(new MultiReadExceptionReason(exceptionId));
                }
                long customerId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setCustomer(null);
                } else {
                    contents.setCustomer(new Customer(customerId));
                }
                long productId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setProduct(null);
                } else {
                    contents.setProduct(new Product(productId));
                }
                long sizeDefinitionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setSizeDefinition(null);
                } else {
                    contents.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                }
                contents.setScan(new Scan(rs.getLong(index++)));
                // POOLITEMYN must be exactly uppercase "Y" to count as true, while ORPACKITEMYN on
                // the next line also accepts "y"; any other value, including NULL, gives false.
                contents.setPoolItem("Y".equals(rs.getString(index++)));
                contents.setORPackItem("Y".equalsIgnoreCase(rs.getString(index++)));
                long stayId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setStay(null);
                } else {
                    contents.setStay(new Stay(stayId));
                }
                long statusId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setStatus(null);
                } else {
                    contents.setStatus(new Status(statusId));
                }
                contents.setLastScanTimestamp(rs.getTimestamp(index++));
                long finishingMethodId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setFinishingMethod(null);
                } else {
                    contents.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }
                long productListPerCustomerId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setProductListPerCustomer(null);
                } else {
                    contents.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerId));
                }
                // CUSTOMEROWNED follows the same case-sensitive "Y" test as the pool flag.
                contents.setCustomerOwned("Y".equals(rs.getString(index++)));
                long qualityGradeId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setQualityGrade(null);
                } else {
                    contents.setQualityGrade(new QualityGrade(qualityGradeId));
                }
                long lastInRouteId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setLastInRoute(null);
                } else {
                    contents.setLastInRoute(new Route(lastInRouteId));
                }
                long unrelatedLoanId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setUnrelatedLoan(null);
                } else {
                    contents.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanId));
                }
                // Reads TYPEOFMERCHANDIZE; getInt gives 0 when the column is NULL.
                contents.setTypePfMerchandise(rs.getInt(index++));
                contents.setSecondaryID(rs.getString(index++));
                // getDate yields a java.sql.Date, unlike the two timestamp columns, which keep
                // their time of day.
                contents.setLastIssueDate(rs.getDate(index++));
                long wearerEmploymentId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setWearerEmployment(null);
                } else {
                    contents.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
                }
                // SYSTEMUSER_ID and TIMESTAMP are the last two columns, the same pair the lock
                // statement selects.
                contents.setSystemUserID(rs.getLong(index++));
                contents.setTimestamp(rs.getTimestamp(index++));
                al.add(contents);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the partly filled list, or null, is
            // returned to the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Closing runs after both success and failure; an error while closing goes to the
                // same handler.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Counts a batch's entries that have no multi-read exception in two parts joined by UNION ALL:
     * garment rows from MULTIREADSCANBATCHCONTENTS grouped by product, and also by size when
     * groupBySize is set, then rows from MULTIREADSCANBATCHCONTKNT grouped by container type.
     * Product, size and container descriptions are joined in the session language. Each result row
     * becomes one line holding code, description, the optional size description and the count.
     */
    @Override
    public List<MultiReadInscanBatchContents> getBatchContentsForInscan(Transaction trans, long multiScanBatchID, boolean groupBySize)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadInscanBatchContents> al = null;
        try {
            String sqlStatement = "select p.code         prodcode,\n" //
                    + "       pd.description proddesc,\n"; //
            // The size column, its table, the inner GROUP BY and the extra bind all depend on
            // groupBySize, so all four must change together.
            if (groupBySize) {
                sqlStatement += " sd.description sizedesc,\n";
            }
            sqlStatement += "       x.qty\n" //
                    + "  from product p,\n" //
                    + "       product_desc pd,\n"; //
            if (groupBySize) {
                sqlStatement += "       sizedefinition_desc sd,\n";
                sqlStatement += "       (select t.product_id, t.sizedefinition_id, count(*) qty\n";
            } else {
                sqlStatement += "       (select t.product_id , count(*) qty\n";
            }
            sqlStatement += "          from multireadscanbatchcontents t\n"//
                    + "         where t.multireadscanbatch_id = ?\n" //
                    + "           and t.multireadexception_id is null\n";
            if (groupBySize) {
                sqlStatement += " group by t.product_id, t.sizedefinition_id ) x\n";
            } else {
                sqlStatement += " group by t.product_id ) x\n";
            }
            sqlStatement += " where p.product_id = x.product_id\n" //
                    + "   and pd.product_id = x.product_id\n" //
                    + "   and pd.language_id = ?\n";
            if (groupBySize) {
                sqlStatement += "   and sd.sizedefinition_id = x.sizedefinition_id \n";
                sqlStatement += "   and sd.language_id = ? \n";
            }
            sqlStatement += " union all\n" //
                    + " select c.code prodcode,\n" //
                    + "       cd.description proddesc,\n";
            if (groupBySize) {
                // UNION ALL needs both halves to have the same number of columns, so the container
                // half supplies a NULL size description whenever the product half selects one.
                sqlStatement += "  null sizedesc,\n";
            }
            sqlStatement += "       x.qty\n" //
                    + "  from containertype c,\n" //
                    + "       containertype_desc cd,\n" //
                    + "       (select tk.containertype_id, count(*) qty\n" //
                    + "          from multireadscanbatchcontknt tk\n" //
                    + "         where tk.multireadscanbatch_id = ?\n" //
                    + "           and tk.multireadexception_id is null\n" //
                    + "         group by tk.containertype_id) x\n" //
                    + " where c.containertype_id = x.containertype_id\n" //
                    + "   and cd.containertype_id = x.containertype_id\n" //
                    + "   and cd.language_id = ?\n " //
            ;
            stmt = con.prepareStatement(sqlStatement);
            // Bind order with groupBySize false: 1 batch, 2 language, 3 batch, 4 language. With it
            // true the size language takes slot 3, moving the container half to 4 batch and 5
            // language.
            stmt.setLong(1, multiScanBatchID);
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            // the size description language parameter is only present when grouping by size
            int paramIndex = 3;
            if (groupBySize) {
                stmt.setLong(paramIndex++, getSession().getCurrentLanguage().getID());
            }
            stmt.setLong(paramIndex++, multiScanBatchID);
            stmt.setLong(paramIndex, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadInscanBatchContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadInscanBatchContents();
                line.setProductCode(rs.getString(idx++));
                line.setProductDescription(rs.getString(idx++));
                // The size column is read only when it was selected, so the quantity sits in
                // column 3 without sizes and column 4 with them.
                if (groupBySize) {
                    line.setSizeDescription(rs.getString(idx++));
                }
                line.setQuantity(rs.getLong(idx++));
                al.add(line);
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
        return al;
    }

    /**
     * Reads the V_MULTIREADSTACK view for one sub-batch of a batch in the session language,
     * copying the ten selected columns of each row into a stack-check line in select order.
     */
    @Override
    public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(Transaction trans, long multiScanBatchID, int subBatchNumber)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadStackCheckStackContents> al = null;
        try {
            String sqlStatement = "select v.multireadscanbatch_id, v.subbatchnumber, v.idcode, v.language_id, \n" //
                    + "      v.customer_id, v.product_id, v.sizedefinition_id, v.stacksize, v.multireadexception_id, v.message\n"
                    + "from v_multireadstack v\n" //
                    + "where v.multireadscanbatch_id = ?\n" //
                    + "and v.subbatchnumber = ?\n" //
                    + "and v.language_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            // subBatchNumber is an int but bound with setLong; the same column is read back as a
            // string.
            stmt.setLong(2, subBatchNumber);
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadStackCheckStackContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadStackCheckStackContents();
                line.setMultiReadScanBatchID(rs.getLong(idx++));
                line.setSubBatchNumber(rs.getString(idx++));
                line.setIDCode(rs.getString(idx++));
                line.setLanguageID(rs.getLong(idx++));
                line.setCustomerID(rs.getLong(idx++));
                line.setProductID(rs.getLong(idx++));
                line.setSizeDefinitionID(rs.getLong(idx++));
                line.setStackSize(rs.getInt(idx++));
                // getLong yields 0 when the exception ID is NULL, so lines without an exception
                // carry 0.
                line.setMultiReadExceptionID(rs.getLong(idx++));
                line.setMessage(rs.getString(idx++));
                al.add(line);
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
        return al;
    }

    /**
     * Reads the V_MULTIREADPOOLBATCH view for a batch in the session language; each row's ten
     * columns (three descriptions, then ordered, delivered, balance, approved, actual delivery,
     * balance on actual delivery and scanned quantities) are copied into a pool line in select
     * order. A NULL quantity arrives as 0 through getLong.
     */
    @Override
    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(Transaction trans, long multiScanBatchID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadOutscanPoolBatchContents> al = null;
        try {
            String sqlStatement = "select v.proddesc, v.sizedesc, v.finmdesc, v.orderedqty, v.deliveredqty, v.balance, v.approvedqty, v.actualdelivery, v.balancebasedonactualdelivery, v.scannedqty \n" //
                    + "from v_multireadpoolbatch v\n" //
                    + "where v.multireadscanbatch_id = ?\n" //
                    + "and v.language_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadOutscanPoolBatchContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadOutscanPoolBatchContents();
                line.setProductDescription(rs.getString(idx++));
                line.setSizeDescription(rs.getString(idx++));
                line.setFinishingMethodDescription(rs.getString(idx++));
                line.setQuantityOrdered(rs.getLong(idx++));
                line.setQuantityDelivered(rs.getLong(idx++));
                line.setBalance(rs.getLong(idx++));
                line.setApprovedQuantity(rs.getLong(idx++));
                line.setActualDelivery(rs.getLong(idx++));
                line.setBalanceBasedOnActualDelivery(rs.getLong(idx++));
                line.setQuantityScanned(rs.getLong(idx++));
                al.add(line);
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
        return al;
    }

    /**
     * Returns at most the 100 latest entries of a batch from V_MULTIREADINSCANCONT, newest first,
     * and stamps every line with one count of approved entries over the whole batch. The ordering
     * sits in a subquery because Oracle assigns ROWNUM before an ORDER BY at the same level;
     * filtering outside keeps the 100 newest rather than 100 arbitrary rows. Entries count as
     * approved when their exception ID is NULL or not positive.
     */
    @Override
    public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(Transaction trans, long multiScanBatchID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        int noOfApprovedItems = 0;
        ArrayList<MultiReadInscanContinuousBatchContents> al = null;
        try {
            String sqlStatement = "select *\n" //
                    + "  from (select v.scantimestamp, v.idcode, v.multireadexception_id, v.info\n" //
                    + "          from v_multireadinscancont v\n" //
                    + "         where v.multireadscanbatch_id = ?\n" //
                    + "           and v.language_id = ?\n" //
                    + "         order by v.scantimestamp desc)\n" //
                    + " where rownum <= 100";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // The count is not limited to 100 rows: a batch with 250 entries, 240 of them
            // approved, returns 100 lines that each report 240.
            String sqlStatement2 = "select count(*)\n" //
                    + "  from v_multireadinscancont v\n" //
                    + " where v.multireadscanbatch_id = ?\n" //
                    + "   and v.language_id = ? AND (v.multireadexception_id IS NULL OR v.multireadexception_id<=0)";
            stmt2 = con.prepareStatement(sqlStatement2);
            stmt2.setLong(1, multiScanBatchID);
            stmt2.setLong(2, getSession().getCurrentLanguage().getID());
            rs2 = stmt2.executeQuery();
            // count(*) yields one row; if none came back, the approved count would stay 0.
            if (rs2.next()) {
                noOfApprovedItems = rs2.getInt(1);
            }

            MultiReadInscanContinuousBatchContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadInscanContinuousBatchContents();
                line.setScanTimestamp(rs.getTimestamp(idx++));
                line.setIDCode(rs.getString(idx++));
                // A NULL exception ID is stored as 0 by getLong, the same value the count's <= 0
                // test treats as approved.
                line.setMultiReadEceptionID(rs.getLong(idx++));
                line.setInfo(rs.getString(idx++));
                line.setApprovedItems(noOfApprovedItems);
                al.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // The count statement and its result set are closed after the main pair, each only
                // if it was created before any failure.
                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Uses the same line type and column mapping as the continuous inscan read, but from
     * V_MULTIREADREWASHSCANCONT, with no row limit, no ORDER BY and no approved-item count, so
     * setApprovedItems is not called for these lines.
     */
    @Override
    public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(Transaction trans, long multiScanBatchID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadInscanContinuousBatchContents> al = null;
        try {
            String sqlStatement = "select v.scantimestamp, v.idcode, v.multireadexception_id, v.info\n" //
                    + "from v_multireadrewashscancont v\n" //
                    + "where v.multireadscanbatch_id = ?\n" //
                    + "and v.language_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadInscanContinuousBatchContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadInscanContinuousBatchContents();
                line.setScanTimestamp(rs.getTimestamp(idx++));
                line.setIDCode(rs.getString(idx++));
                line.setMultiReadEceptionID(rs.getLong(idx++));
                line.setInfo(rs.getString(idx++));
                al.add(line);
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
        return al;
    }

    /**
     * Groups a batch's entries without a multi-read exception by planned out date and customer,
     * and optionally by planned route, department and wearer, then counts each group. Each flag
     * adds its pieces to the outer select, inner select, FROM list, joins and GROUP BY together,
     * so the reader below must test the same flags in the same order. Route uses a left outer
     * join, so groups without a planned route still appear; department and wearer use inner joins,
     * so entries lacking a distribution point or wearer employment drop out when those flags are
     * set.
     */
    @Override
    public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(Transaction trans, long multiScanBatchID, boolean scanByRoute,
            boolean showDepartment, boolean showWearer) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadOutscanBatchContentsLine> al = null;
        try {

            String sqlStatement = "select x.deliverydate,\n" //
                    + (scanByRoute ? "       r.route_id, r.routenumber, r.description,\n" : "")
                    + "       c.customer_id, c.customernumber, c.name,\n" //
                    + (showDepartment ? "       d.department_id, d.departmentnumber, d.description,\n" : "")
                    + (showWearer ? "       w.fullname wearer,\n" : "")
                    + "       x.qty\n" //
                    + "  from customer c,\n" //
                    + (showDepartment ? "       department d,\n" : "")
                    + (showWearer ? "       wearer w,\n" : "")
                    + "       (select t.plannedoutdate deliverydate,\n" //
                    + (scanByRoute ? "               t.plannedoutroute_id route_id,\n" : "")
                    + "               t.customer_id,\n"//
                    + (showDepartment ? "               dp.department_id,\n" : "")
                    + (showWearer ? "               we.wearer_id,\n" : "")
                    + "               count(*) qty\n" //
                    + "          from multireadscanbatchcontents t\n" //
                    + (showDepartment ? "               ,distributionpoint dp\n" : "")
                    + (showWearer ? "               ,weareremployment we\n" : "")
                    + "         where t.multireadscanbatch_id = ?\n" //
                    + (showDepartment ? "           and dp.distributionpoint_id = t.distributionpoint_id\n" : "")
                    + (showWearer ? "           and we.weareremployment_id = t.weareremployment_id\n" : "")
                    + "           and t.multireadexception_id is null\n" //
                    + "      group by t.plannedoutdate,\n" //
                    + (scanByRoute ? "               t.plannedoutroute_id,\n" : "")
                    + "               t.customer_id\n" //
                    + (showDepartment ? "               ,dp.department_id\n" : "")
                    + (showWearer ? "               ,we.wearer_id\n" : "")
                    + "      ) x\n" //
                    + (scanByRoute ? "   left outer join route r on r.route_id = x.route_id\n" : "")
                    + " where c.customer_id = x.customer_id\n" //
                    + (showDepartment ? "   and d.department_id = x.department_id\n" : "")
                    + (showWearer ? "   and w.wearer_id = x.wearer_id\n" : "");

            stmt = con.prepareStatement(sqlStatement);
            // The batch ID is the only placeholder, whichever flags are set.
            stmt.setLong(1, multiScanBatchID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadOutscanBatchContentsLine line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadOutscanBatchContentsLine();
                // Column positions move with the flags: with all three set, the date is 1, route 2
                // to 4, customer 5 to 7, department 8 to 10, wearer 11 and quantity 12; with none
                // set, the date is 1, customer 2 to 4 and quantity 5.
                line.setDeliveryDate(rs.getDate(idx++));
                if (scanByRoute) {
                    // For a group with no planned route the left join leaves these NULL, read as
                    // ID 0, number 0 and a null description.
                    line.setRouteID(rs.getLong(idx++));
                    line.setRouteNumber(rs.getInt(idx++));
                    line.setRouteDescription(rs.getString(idx++));
                }
                line.setCustomerID(rs.getLong(idx++));
                line.setCustomerNumber(rs.getLong(idx++));
                line.setCustomerName(rs.getString(idx++));
                if (showDepartment) {
                    line.setDepartmentID(rs.getLong(idx++));
                    line.setDepartmentNumber(rs.getInt(idx++));
                    line.setDepartmentDescription(rs.getString(idx++));
                }
                if (showWearer) {
                    // Only the wearer's name is selected; the wearer ID is grouped on inside the
                    // subquery but not returned.
                    line.setWearerName(rs.getString(idx++));
                }
                line.setQuantity(rs.getLong(idx++));
                al.add(line);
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
        return al;
    }

    /**
     * Fills an existing object from the caller's prepared statement: the object's ID is bound as
     * parameter 1, and columns are read from 2 onward in the same order as getCollection. An empty
     * result raises an SQLException carrying NO_DATA_FOUND. Only the result set is closed here;
     * the statement is left open for the caller.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, MultiReadScanBatchContents po) throws Exception {
        int index = 1;
        MultiReadScanBatchContents contents = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index++, contents.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 holds the contents ID, already known from the object, so reading starts
                // at column 2.
                index = 2;
                contents.setSubBatchNumber(rs.getInt(index++));
                contents.setIDCode(rs.getString(index++));
                long uniqueItemId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setUniqueItem(null);
                } else {
                    contents.setUniqueItem(new UniqueItemNonPool(uniqueItemId));
                }
                long exceptionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setMultiReadException(null);
                } else {
                    contents.setMultiReadException(new MultiReadExceptionReason(exceptionId));
                }
                long customerId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setCustomer(null);
                } else {
                    contents.setCustomer(new Customer(customerId));
                }
                long productId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setProduct(null);
                } else {
                    contents.setProduct(new Product(productId));
                }
                long sizeDefinitionId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setSizeDefinition(null);
                } else {
                    contents.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
                }
                contents.setScan(new Scan(rs.getLong(index++)));
                contents.setPoolItem("Y".equals(rs.getString(index++)));
                contents.setORPackItem("Y".equalsIgnoreCase(rs.getString(index++)));
                long stayId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setStay(null);
                } else {
                    contents.setStay(new Stay(stayId));
                }
                long statusId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setStatus(null);
                } else {
                    contents.setStatus(new Status(statusId));
                }
                contents.setLastScanTimestamp(rs.getTimestamp(index++));
                long finishingMethodId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setFinishingMethod(null);
                } else {
                    contents.setFinishingMethod(new FinishingMethod(finishingMethodId));
                }

                long productListPerCustomerId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setProductListPerCustomer(null);
                } else {
                    contents.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerId));
                }
                contents.setCustomerOwned("Y".equals(rs.getString(index++)));

                long qualityGradeId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setQualityGrade(null);
                } else {
                    contents.setQualityGrade(new QualityGrade(qualityGradeId));
                }
                long lastInRouteId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setLastInRoute(null);
                } else {
                    contents.setLastInRoute(new Route(lastInRouteId));
                }
                long unrelatedLoanId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setUnrelatedLoan(null);
                } else {
                    contents.setUnrelatedLoan(new UnrelatedLoan(unrelatedLoanId));
                }
                contents.setTypePfMerchandise(rs.getInt(index++));
                contents.setSecondaryID(rs.getString(index++));
                contents.setLastIssueDate(rs.getDate(index++));
                long wearerEmploymentId = rs.getLong(index++);
                if (rs.wasNull()) {
                    contents.setWearerEmployment(null);
                } else {
                    contents.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
                }
                contents.setSystemUserID(rs.getLong(index++));
                contents.setTimestamp(rs.getTimestamp(index++));
            } else {
                // The SQL state and message are empty; the NO_DATA_FOUND vendor code is what
                // callers can test for.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds the object into the caller's insert or update statement and runs it. The 27 values
     * follow the INSERT column list, which differs from the SELECT order: the object's timestamp
     * fills slot 9 (SCANTIMESTAMP), SCAN_ID is 24th, DISTRIBUTIONPOINT_ID 26th and the user ID
     * 27th. Null references are bound as NUMERIC NULL so the column stays empty.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception {
        long id = 0;
        int index = 1;
        MultiReadScanBatchContents contents = (MultiReadScanBatchContents) po;
        stmt.setLong(index++, contents.getMultiReadScanBatch().getID());
        stmt.setInt(index++, contents.getSubBatchNumber());
        stmt.setString(index++, contents.getIDCode());
        if (contents.getUniqueItem() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getUniqueItem().getID());
        }
        if (contents.getMultiReadException() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getMultiReadException().getID());
        }
        if (contents.getCustomer() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getCustomer().getID());
        }
        if (contents.getProduct() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getProduct().getID());
        }
        if (contents.getSizeDefinition() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getSizeDefinition().getID());
        }
        stmt.setTimestamp(index++, contents.getTimestamp());
        // Booleans are stored as "Y" or "N", the values the readers compare against.
        stmt.setString(index++, contents.isPoolItem() ? "Y" : "N");
        stmt.setString(index++, contents.isORPackItem() ? "Y" : "N");
        if (contents.getStay() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getStay().getID());
        }
        if (contents.getStatus() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getStatus().getID());
        }
        stmt.setTimestamp(index++, contents.getLastScanTimestamp());
        if (contents.getFinishingMethod() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getFinishingMethod().getID());
        }
        if (contents.getProductListPerCustomer() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getProductListPerCustomer().getID());
        }
        stmt.setString(index++, contents.isCustomerOwned() ? "Y" : "N");
        if (contents.getQualityGrade() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getQualityGrade().getID());
        }
        if (contents.getLastInRoute() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getLastInRoute().getID());
        }
        if (contents.getUnrelatedLoan() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getUnrelatedLoan().getID());
        }

        stmt.setInt(index++, contents.getTypePfMerchandise());
        stmt.setString(index++, contents.getSecondaryID());
        stmt.setDate(index++, contents.getLastIssueDate());
        // SCAN_ID is bound in slot 24 here, although the readers take it straight after the size
        // definition; when adding a column, keep the insert order and the select order separately
        // in step.
        if (contents.getScan() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getScan().getID());
        }
        if (contents.getWearerEmployment() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getWearerEmployment().getID());
        }
        if (contents.getDistributionPoint() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contents.getDistributionPoint().getID());
        }
        // For a store, the row's ID follows the user ID as the last placeholder.
        stmt.setLong(index++, sysUserID);
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that changes no row is reported as NO_DATA_FOUND; a create's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Delegates to createOrStore in insert mode, so no ID is bound after the user ID.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    /**
     * Delegates in update mode, which also binds the object's ID and raises NO_DATA_FOUND when no
     * row changed.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    // Queries
    private static String getSQLSelectAll() {
        // This column order fixes the getCollection reader; the trailing "where 0=0" is always
        // true, so getCollection can add criteria with " AND " without checking whether a WHERE
        // already exists.
        return " select MULTIREADSCANBATCHCONTENTS_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID,"
                + " PRODUCT_ID, SIZEDEFINITION_ID, SCAN_ID, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP,"
                + " FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE,"
                + " SECONDARYID, LASTISSUEDATE, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from MULTIREADSCANBATCHCONTENTS " //
                + " where 0=0";
    }

    /**
     * Same 26 columns as the select-all query but without a WHERE clause; loadInfo reads them in
     * this order.
     */
    private static String getSQLSelectOneRecord() {
        return " select MULTIREADSCANBATCHCONTENTS_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID,"
                + " PRODUCT_ID, SIZEDEFINITION_ID, SCAN_ID, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP,"
                + " FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE,"
                + " SECONDARYID, LASTISSUEDATE, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP "
                + " from MULTIREADSCANBATCHCONTENTS ";
    }

    /**
     * getParams(27) supplies one placeholder per listed column; MULTIREADSCANBATCHCONTENTS_ID and
     * TIMESTAMP are not in the list, so this statement sets neither.
     */
    private static String getSQLInsert() {
        return " insert into MULTIREADSCANBATCHCONTENTS " //
                + " (MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, UNIQUEITEM_ID, MULTIREADEXCEPTION_ID, CUSTOMER_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, SCANTIMESTAMP, POOLITEMYN, ORPACKITEMYN, STAY_ID, STATUS_ID, LASTSCANTIMESTAMP, "
                + "FINISHINGMETHOD_ID, PLPC_ID, CUSTOMEROWNED, QUALITYGRADE_ID, LASTINROUTE_ID, UNRELATEDLOAN_ID, TYPEOFMERCHANDIZE, "
                + "SECONDARYID, LASTISSUEDATE, SCAN_ID, WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID ) " //
                + " values ( " //
                + getParams(27) + " )";
    }

    /**
     * Sets the same 27 columns in the same order as the insert, which lets createOrStore bind both
     * statements with one sequence.
     */
    private static String getSQLUpdate() {
        return " update MULTIREADSCANBATCHCONTENTS " //
                + " set " //
                + " MULTIREADSCANBATCH_ID = ?, SUBBATCHNUMBER = ?, IDCODE = ?, UNIQUEITEM_ID = ?, MULTIREADEXCEPTION_ID = ?, "
                + "CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SCANTIMESTAMP = ?, POOLITEMYN = ?, ORPACKITEMYN = ?, "
                + "STAY_ID = ?, STATUS_ID = ?, LASTSCANTIMESTAMP = ?, FINISHINGMETHOD_ID = ?, PLPC_ID = ?, CUSTOMEROWNED = ?, "
                + "QUALITYGRADE_ID = ?, LASTINROUTE_ID = ?, UNRELATEDLOAN_ID = ?, TYPEOFMERCHANDIZE = ?, SECONDARYID = ?, "
                + "LASTISSUEDATE = ?, SCAN_ID = ?, WEAREREMPLOYMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ? " // NO
                // LOCK
                // STRATEGY
                + " where null ";
    }

    private static String getSQLDelete() {
        return " delete " //
                + "from MULTIREADSCANBATCHCONTENTS " //
                + "where null ";
    }

    /**
     * Chooses the row-locking syntax by server: Oracle's FOR UPDATE, otherwise the HOLDLOCK and
     * ROWLOCK table hints of SQL Server; both forms select the same two columns.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTENTS where null for update ";
        }
        return " select SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCHCONTENTS with (holdlock,rowlock) where null ";
    }

    /**
     * Keeps only the listed ID codes in a batch by deleting every other row of that batch. A null
     * or empty list does nothing, so this never clears a whole batch. Example: for codes A, B and
     * C the placeholder text becomes "?,?,?", the batch ID is bound at 1 and the codes at 2 to 4.
     */
    @Override
    public void deleteContentsForBatch(Connection con, long multiReadScanBatchId, ArrayList<String> idCodes) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            if (idCodes != null && idCodes.size() != 0) {
                // one bind placeholder per id code
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < idCodes.size(); i++) {
                    sb.append("?,");
                }
                // Drops the trailing comma; the list has at least one entry here, so the builder
                // is never empty.
                String items = sb.substring(0, sb.length()-1);
                stmt = con.prepareStatement("DELETE FROM MULTIREADSCANBATCHCONTENTS M "
                        + "WHERE M.MULTIREADSCANBATCH_ID = ? "
                        + "AND M.IDCODE NOT IN (" + items + ")");
                stmt.setLong(1, multiReadScanBatchId);
                int paramIndex = 2;
                for (String idCode : idCodes) {
                    stmt.setString(paramIndex++, idCode);
                }
                stmt.executeUpdate();
            }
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
     * Upserts one ID code into a batch with a single MERGE: if the batch already holds that code,
     * only VIRTUALYN is set to 'N' and every other column is left as it was; otherwise a row is
     * inserted with just batch, sub-batch, code, the current time as scan timestamp and the
     * session user. Selecting the inputs from Oracle's DUAL ties the statement to Oracle. Errors
     * are thrown as SQLException rather than passed to ExceptionHandlerServer, and
     * try-with-resources closes the statement either way.
     */
    @Override
    public void createOrUpdateContentsForVirtualBundles(Transaction trans, MultiReadScanBatchContents contents) throws SQLException {
        String sql = "MERGE INTO MULTIREADSCANBATCHCONTENTS M\r\n" //
                + "USING (SELECT ? AS BATCH_ID,\r\n" //
                + "              ? AS SUBBATCH,\r\n" //
                + "              ? AS IDCODE,\r\n" //
                + "              ? AS SCANTIMESTAMP,\r\n" //
                + "              ? AS SYSTEMUSER_ID\r\n" //
                + "         FROM DUAL) MERGE_QUERY\r\n" //
                + "ON (M.MULTIREADSCANBATCH_ID = MERGE_QUERY.BATCH_ID AND M.IDCODE = MERGE_QUERY.IDCODE)\r\n" //
                + "WHEN MATCHED THEN\r\n" //
                + "  UPDATE SET M.VIRTUALYN = 'N'\r\n" //
                + "WHEN NOT MATCHED THEN\r\n" //
                + "  INSERT\r\n" //
                + "    (MULTIREADSCANBATCH_ID,\r\n" //
                + "     SUBBATCHNUMBER,\r\n" //
                + "     IDCODE,\r\n" //
                + "     SCANTIMESTAMP,\r\n" //
                + "     SYSTEMUSER_ID)\r\n" //
                + "  VALUES\r\n" //
                + "    (MERGE_QUERY.BATCH_ID,\r\n" //
                + "     MERGE_QUERY.SUBBATCH,\r\n" //
                + "     MERGE_QUERY.IDCODE,\r\n" //
                + "     MERGE_QUERY.SCANTIMESTAMP,\r\n" //
                + "     MERGE_QUERY.SYSTEMUSER_ID)";
        Connection con = trans.getConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            int index = 1;
            stmt.setLong(index++, contents.getMultiReadScanBatch().getID());
            stmt.setInt(index++, contents.getSubBatchNumber());
            stmt.setString(index++, contents.getIDCode());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            // The user comes from the session profile here, whereas registerIDCodes takes it from
            // the transaction.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.executeUpdate();
        }
    }
    
    /**
     * Reads V_MULTIREADPOOLBATCH_TRACKONLY for a batch in the session language with six columns:
     * product code, three descriptions, scanned and approved quantities. Unlike the full pool
     * query, ordered, delivered and balance values are not set on these lines.
     */
    @Override
    public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(Transaction trans, long multiScanBatchID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<MultiReadOutscanPoolBatchContents> al = null;
        try {
            String sqlStatement = "select v.code,\r\n" + 
                                  "       v.proddesc,\r\n" + 
                                  "       v.sizedesc,\r\n" + 
                                  "       v.finmdesc,\r\n" + 
                                  "       v.scannedqty,\r\n" + 
                                  "       v.approvedqty\r\n" + 
                                  "  from v_multireadpoolbatch_trackonly v\r\n" + 
                                  " where v.multireadscanbatch_id = ?\r\n" + 
                                  "   and v.language_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            MultiReadOutscanPoolBatchContents line = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                line = new MultiReadOutscanPoolBatchContents();
                line.setProductCode(rs.getString(idx++));
                line.setProductDescription(rs.getString(idx++));
                line.setSizeDescription(rs.getString(idx++));
                line.setFinishingMethodDescription(rs.getString(idx++));
                line.setQuantityScanned(rs.getLong(idx++));
                line.setApprovedQuantity(rs.getLong(idx++));
                al.add(line);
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
        return al;
    }
    
    /**
     * Counts rows for the batch and ID code and answers whether there is at least one, so
     * duplicate rows still give true. If a failure occurs and the handler returns, the method
     * falls through to false.
     */
    @Override
    public boolean alreadyExistsScanBatchContent(Transaction trans, long multiScanBatchID, String idCode) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*)\r\n" + 
                                  "  from MULTIREADSCANBATCHCONTENTS C\r\n" + 
                                  " where C.MULTIREADSCANBATCH_ID = ?\r\n" + 
                                  "   and C.IDCODE = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, multiScanBatchID);
            stmt.setString(2,  idCode);
            rs = stmt.executeQuery();
            // count(*) returns one row, so rs.next() is true whenever the query runs.
            if(rs.next()) {
                return rs.getInt(1) >0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Adds (operationOnIDCodes == 1) or removes (any other value) each ID code of a batch with one
     * reused statement and returns how many codes were refused. On adding, a code already in the
     * batch is refused; on removing, a code with no row to delete is refused. Example: adding A,
     * B, C where A exists refuses 1 and inserts B and C; removing the same list where only B
     * exists refuses 2.
     */
    @Override
    public int registerIDCodes(Transaction trans, long batchID, int subBatchNumber, List<String> idCodes, int operationOnIDCodes) throws ServerArchipelException {
        int refused = 0;
        PreparedStatement stmt = null;
        try {
            Connection con = trans.getConnection();
            if (operationOnIDCodes == 1) {
                stmt = con.prepareStatement("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, SUBBATCHNUMBER, IDCODE, "
                        + "SCANTIMESTAMP, VIRTUALYN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 'N', ?, ?)");
            } else {
                // Deletion matches only batch and ID code, so the sub-batch number is ignored when
                // removing.
                stmt = con.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = ?");
            }
            // One timestamp serves the whole call, used as both SCANTIMESTAMP and TIMESTAMP of
            // every inserted row.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            for (String idCode : idCodes) {
                if (operationOnIDCodes == 1) {
                    // The existence check runs its own query on the same transaction before each
                    // insert.
                    if (alreadyExistsScanBatchContent(trans, batchID, idCode)) {
                        refused++;
                        continue;
                    }
                    int index = 1;
                    // The row ID is taken per code from getTableNextID, because this insert lists
                    // the ID column, unlike the CREATE statement.
                    stmt.setLong(index++, getTableNextID(con, "MULTIREADSCANBATCHCONTENTS"));
                    stmt.setLong(index++, batchID);
                    stmt.setInt(index++, subBatchNumber);
                    stmt.setString(index++, idCode);
                    stmt.setTimestamp(index++, now);
                    // The user comes from the transaction here.
                    stmt.setLong(index++, trans.getSysUserID());
                    stmt.setTimestamp(index++, now);
                    stmt.executeUpdate();
                } else {
                    // Parameters are rebound on each pass; executeUpdate returns the number of
                    // rows removed, so 0 means the code was not in the batch.
                    stmt.setLong(1, batchID);
                    stmt.setString(2, idCode);
                    if (stmt.executeUpdate() == 0) {
                        refused++;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        // If the handler returns after a failure, the count reached so far is returned.
        return refused;
    }

    /**
     * Counts the batch's rows flagged VIRTUALYN = 'Y'; rows inserted by registerIDCodes and rows
     * matched by the MERGE carry 'N' and are not counted. Returns 0 when no row comes back or when
     * the handler returns after a failure.
     */
    @Override
    public int getNumberOfVirtualContents(Transaction trans, long batchID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and VIRTUALYN = 'Y'");
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }
}
