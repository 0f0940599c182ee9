package obvatia.dal.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
    // Instances and variables
    private IPDUniqueItemFixedInfo      pdUniqueItemFixedInfo;
    private IPDUniqueItemNonPool        pdUniqueItemNonPool;

    private IPDDistributionPoint        pdDistributionPoint;
    private IPDDepartment               pdDepartment;
    private IPDWearerEmployment         pdWearerEmployment;
    private IPDWearer                   pdWearer;
    /**
     * This method does a join over the UniqueItem, UniqueItemNonPool and UniqueItemFixedInfo tables
     * and returns all non-pooled, non-customer-owned items in circulation whose
     * wearer belongs to the customer.
     *
     * @param customerID customer the wearers belong to
     * @return All non-pooled unique items of wearers of this customer
     */
    @Override
    public ArrayList getItemsForRecordLostCustomer(Transaction trans, long customerID)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        String            sqlStatement;
        ArrayList         items = new ArrayList();

        try
        {
            // construct the statement
            sqlStatement    = "select A.UNIQUEITEM_ID, A.PRODUCT_ID, " +
                              "A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, " +
                              " E.FIRSTISSUEDATE, E.DAYSINCIRCPREVISSUE, " +
                              "E.LASTISSUEDATE, C.WEAREREMPLOYMENT_ID,  " +
                              " A.WASHESTOTAL, E.CURRENCY_ID, F.DECIMALS, P.CODE, " +
                              "A.PRIMARYID from UNIQUEITEM A, UNIQUEITEMNONPOOL" +
                              " B, WEAREREMPLOYMENT C, WEARER D, UNIQUEITEMFIXEDINFO " +
                              "E, CURRENCY F, PRODUCT P " +
                              "where A.POOLITEM = ? and nvl(A.LEASEWEEKS, 0) = 0 and A.STATUS_ID = ? and A.CUSTOMEROWNED = 'N' " +
                              "and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and " +
                              "C.WEARER_ID = D.WEARER_ID AND D.CUSTOMER_ID = ? and " +
                              "A.UNIQUEITEM_ID = E.UNIQUEITEM_ID AND  E.UNIQUEITEM_ID =  B.UNIQUEITEM_ID and E.CURRENCY_ID = F.CURRENCY_ID " +
                              "AND P.PRODUCT_ID = A.PRODUCT_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // pass the selection-criteria's as variables to the statement

            int index = 1;
            // 2 is the POOLITEM value these rows must have; the query also excludes leased items
            // (a null LEASEWEEKS counts as 0) and customer-owned items.
            stmt.setInt(index++,  2);
            stmt.setLong(index++,  getStatusInCirculationID());
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();
            while (rs.next())
            {
                UniqueItemNonPool   uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));

                uniqueItemNonPool.setProduct   (new Product   (rs.getLong(2)));
                uniqueItemNonPool.setSizeDefinition(new SizeDefinition (rs.getLong(3)));
                // The finishing method is optional: a SQL NULL reads as 0, so wasNull is checked
                // and no FinishingMethod is set for such rows.
                long fmID                    = rs.getLong(4);
                if (rs.wasNull() == false)
                {
                    uniqueItemNonPool.setFinishingMethod(new FinishingMethod(fmID));
                }

                // The fixed info shares the unique item's ID, which is also its join key.
                uniqueItemNonPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemNonPool.getID()));

                uniqueItemNonPool.getUniqueItemFixedInfo().setFirstIssueDate  (rs.getDate(5));
                uniqueItemNonPool.getUniqueItemFixedInfo().setDaysInCircPrevIssue  (rs.getInt(6));
                uniqueItemNonPool.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));
                uniqueItemNonPool.setWearerEmployment(new WearerEmployment (rs.getLong(8)));
                uniqueItemNonPool.setWashesTotal(rs.getInt(9));

                uniqueItemNonPool.getUniqueItemFixedInfo().setCurrency(new Currency(rs.getLong(10)));
                uniqueItemNonPool.getUniqueItemFixedInfo().getCurrency().setDecimals(rs.getInt(11));
                uniqueItemNonPool.getProduct().setCode(rs.getString(12));
                uniqueItemNonPool.setPrimaryID(rs.getString(13));
                items.add(uniqueItemNonPool);
            }
        }
        catch(Exception e)
        {
            // Errors are passed to the handler; if it returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return items;
    }


    /**
     * This method will return all the non pooled items for Unimat
     *
     * @param sc      customer selection criteria
     * @return  items per item primary ID, dispenser code and secondary ID, in one flat ArrayList
     */
    @Override
    public ArrayList getNonPoolItemsForUnimat(Transaction trans, SelectionCriteria sc, long cust_id)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        String            sqlStatement;
        long              statusIDInCirc = getStatusInCirculationID();
        Date              today = new Date(System.currentTimeMillis());
        ArrayList         items = new ArrayList();

        try
        {
            // construct the statement
            sqlStatement    = "select distinct u.primaryID, gd.code, d.secondaryid from uniqueitem u " +
                              " left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id " +
                              " , uniqueitemnonpool uip, weareremployment we, garmentdispenser gd, flag f, uniqueitemflag uif " +
                              " where u.uniqueitem_id = uip.uniqueitem_id and u.status_id = ? and " +
                              "uip.weareremployment_id = we.weareremployment_id and gd.customer_id = ?  and  we.garmentdispenser_id = gd.garmentdispenser_id and " +
                              " uif.uniqueitem_id = u.uniqueitem_id and uif.flag_id = f.flag_id and f.recallitemfromgarmdisp = 'Y'" +
                              " and uif.startdate <= ? ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null)
            {
                sqlStatement += " AND " + sqlWhere;
            }
            // The leading space of "order by" keeps it separate from the appended criteria; the
            // clause before it ends in a space only when no criteria follow, because sqlWhere is
            // joined without a trailing space.
            sqlStatement += "order by u.primaryid ";

            stmt = con.prepareStatement(sqlStatement);
            // pass the selection-criteria's as variables to the statement

            int index = 1;
            stmt.setLong(index++,  statusIDInCirc);
            stmt.setLong(index++, cust_id);
            // Only flags whose start date is today or earlier recall the item from the garment
            // dispenser.
            stmt.setDate(index++, today);

            // doBindVariables starts at the first placeholder after the three fixed ones (index
            // 4); the increment after it is not read again.
            if (sqlWhere != null)
            {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Each row adds exactly three entries (primary ID, dispenser code, secondary ID),
                // so callers read the flat list in steps of three.
                items.add (rs.getString(1));
                items.add (rs.getString(2));
                String secID = rs.getString(3);
                if (rs.wasNull() == true)
                {
                   // To make sure we return same number columns if null result
                   items.add ("");
                }
                else
                {
                   items.add (secID);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return items;
    }

    /**
     * Builds a new formatter on every call because SimpleDateFormat is not thread-safe.
     */
    public String getDateFormatted(Date date)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(date);
    }
    /**
     * This method will return all the non pooled items for Unimat check-in
     *
     * @param sc      customer selection criteria
     * @return  items per item primary ID, dispenser code, last outscan date and secondary ID, in one flat ArrayList
     */
    @Override
    public ArrayList getNonPoolItemsForUnimatCheckIn(Transaction trans, SelectionCriteria sc, long cust_id)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        String            sqlStatement;
        long              statusIDInCirc = getStatusInCirculationID();
        long              stayOutscanID  = getStayAtCustomerID();
        ArrayList         items = new ArrayList();

        try
        {
            // construct the statement
            sqlStatement    = "select distinct u.primaryID, u.lastoutscandate, gd.code, d.secondaryid " +
                              " from uniqueitem u " +
                              " left outer join SECONDARYUNIQUEITEM d on u.uniqueitem_id = d.uniqueitem_id, " +
                              " uniqueitemnonpool uinp, weareremployment we, garmentdispenser gd " +
                              " where u.uniqueitem_id = uinp.uniqueitem_id and " +
                              " u.status_id = ? and " +
                              " uinp.weareremployment_id = we.weareremployment_id and " +
                              " gd.customer_id = ? and u.stay_id = ? " +
                              " and we.garmentdispenser_id = gd.garmentdispenser_id ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null)
            {
                sqlStatement += " AND " + sqlWhere;
            }

            stmt = con.prepareStatement(sqlStatement);
            // pass the selection-criteria's as variables to the statement

            int index = 1;
            stmt.setLong(index++,  statusIDInCirc);
            stmt.setLong(index++, cust_id);
            stmt.setLong(index++, stayOutscanID);

            if (sqlWhere != null)
            {
                doBindVariables(index++, stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next())
            {
                // Each row adds four entries in a fixed order that differs from the select order:
                // primary ID (column 1), dispenser code (column 3), outscan date (column 2),
                // secondary ID (column 4). Callers read the flat list in steps of four.
                items.add (rs.getString(1));
                items.add (rs.getString(3));
                Date outscanDate = rs.getDate(2);
                if (outscanDate != null)
                {
                    // The date is written as yyyyMMdd, for example 20240131; a missing date
                    // becomes an empty string so that the four-entry step is kept.
                    items.add (getDateFormatted(rs.getDate(2)));
                }
                else
                {
                    items.add ("");
                }
                String sSecID = rs.getString(4);
                if (rs.wasNull() == true)
                {
                    // To make sure we return same number columns if null result
                    items.add ("");
                }
                else
                {
                    items.add (sSecID);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return items;
    }

    /**
     * Sets all non pooled items of the customer's garment dispensers that stay
     * at the customer to the clean stay.
     *
     * @param customerID      customer of the garment dispensers
     */
    @Override
    public void updateToCleanInGarmDisp(Transaction trans, long customerID)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet         rs   = null;
        String            sqlStatement;
        String            sqlStatementUpdate;
        long              stayOutScanID = getStayAtCustomerID();
        // Looks up the clean stay for the session locale; the meaning of arguments 1 and 22 is
        // defined by AppServer.getStayID.
        long              stayCleanID = AppServer.getInstance().getStayID(1, 22, getSession().getLocale());

        try
        {
            // construct the statement
            sqlStatement    = " select u.uniqueitem_id from uniqueitem u " +
                              ((isOracleServer() == true) ? "" : " with (holdlock,rowlock) ") +
                              " , uniqueitemnonpool uinp, weareremployment we, garmentdispenser gd " +
                              "where u.uniqueitem_id = uinp.uniqueitem_id and " +
                              "uinp.weareremployment_id = we.weareremployment_id and " +
                              "gd.customer_id = ?  and u.stay_id = ? and we.garmentdispenser_id = gd.garmentdispenser_id " +
                              ((isOracleServer() == true) ? "for update of u.stay_id" : "");
            sqlStatementUpdate = "UPDATE UNIQUEITEM SET STAY_ID = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE UNIQUEITEM_ID = ?";

            // The update is prepared once and re-bound for each selected item, all inside the
            // caller's transaction.
            stmtUpd = con.prepareStatement(sqlStatementUpdate);
            stmt = con.prepareStatement(sqlStatement);

            // pass the selection-criteria's as variables to the statement
            int index = 1;
            // Fixed positions are used here; index is only used for the update statement.
            stmt.setLong(1, customerID);
            stmt.setLong(2, stayOutScanID);

            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                stmtUpd.setLong(index++,  stayCleanID );
                stmtUpd.setLong(index++, trans.getSysUserID() );
                // Each row gets its own current timestamp, so rows updated in the same run can
                // differ slightly.
                stmtUpd.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                stmtUpd.setLong(index++, rs.getLong(1));
                stmtUpd.executeUpdate();
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

        return;
    }

    /**
     * Returns the unique items of a business unit and customer that are to be
     * converted, limited by the given product, size, finishing method and wearer ranges.
     *
     * @return  items                All unique items in ArrayList
     */
    @Override
    public ArrayList getAllUniqueItemsForConversionItemsOwned(Transaction trans,
                                                              long        cust_id,
                                                              long        businessunit_id,
                                                              int         uniqueItemType,
                                                              String      convertFrom,
                                                              String      minProductCode,
                                                              String      maxProductCode,
                                                              boolean     allProducts,
                                                              String      minSizeCode,
                                                              String      maxSizeCode,
                                                              boolean     allSizes,
                                                              String      minFinMethCode,
                                                              String      maxFinMethCode,
                                                              boolean     allFinMethods,
                                                              long        minWearerNr,
                                                              long        maxWearerNr,
                                                              boolean     allWearers,
                                                              String      minWearerFunctionCode,
                                                              String      maxWearerFunctionCode,
                                                              boolean     allWearerFunctions,
                                                              boolean     onlyActiveWearers)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        String            sqlStatement;
        Date              today = new Date(System.currentTimeMillis());
        ArrayList         items = new ArrayList();

        try
        {
            // construct the statement
            sqlStatement    = "select ui.uniqueitem_id from uniqueitem ui " +
                              "left outer join finishingmethod f on ui.finishingmethod_id = f.finishingmethod_id, " +
                              "     product p, sizedefinition s ";
            // uniqueItemType 1 selects non-pooled items and joins the wearer tables; any other
            // value selects pooled items. The same test must stay in step in the FROM clause, the
            // WHERE clause, the ORDER BY, the binding and the reading loop.
            if (uniqueItemType == 1)
            {
                sqlStatement += "     , uniqueitemnonpool uinp " +
                                "     , weareremployment we left outer join wearerfunction wf on wf.wearerfunction_id = we.wearerfunction_id " +
                                "     , wearer w ";
            }
            sqlStatement += "where ui.product_id = p.product_id " +
                            "      and ui.sizedefinition_id = s.sizedefinition_id " +
                            "      and ui.businessunit_id = ? " +
                            "      and ui.customerowned = ? ";
            if (allProducts == false)
            {
                sqlStatement += "      and p.code >= ? and p.code <= ? ";
            }
            if (allSizes == false)
            {
                sqlStatement += "      and s.code >= ? and s.code <= ? ";
            }
            // Finishing method comes from a left outer join, so a range on f.code drops items
            // without a finishing method, because the comparison against null is never true.
            if (allFinMethods == false)
            {
                sqlStatement += "      and f.code >= ? and f.code <= ? ";
            }
            if (uniqueItemType == 1)
            {
                // The status IDs are concatenated into the SQL text rather than bound, so they add
                // no placeholders to the bind sequence below.
                sqlStatement += "     and (ui.status_id = " + getStatusInCirculationID() + " or ui.status_id = " + getStatusAssignedID() + ") " +
                                "     and ui.uniqueitem_id = uinp.uniqueitem_id " +
                                "     and uinp.weareremployment_id = we.weareremployment_id " +
                                "     and we.wearer_id = w.wearer_id " +
                                "     and w.customer_id = ? ";
                if (allWearers == false)
                {
                    sqlStatement += "     and w.wearernumber >= ? and w.wearernumber <= ? ";
                }
                if (allWearerFunctions == false)
                {
                    sqlStatement += "     and wf.code >= ? and wf.code <= ? ";
                }
                // Active means active on or before today and not yet inactive today; both
                // placeholders are bound with the same date.
                if (onlyActiveWearers == true)
                {
                    sqlStatement += "     and w.dateactive <= ? and w.dateinactive > ? ";
                }
            }
            else
            {
                sqlStatement += "     and ui.status_id = " + getStatusInCirculationID() + " " +
                                "     and ui.poolitem = " + 1 + " " +
                                "     and ui.relatedcustomer_id = ? ";
            }
            // The trailing comma after w.wearernumber relies on the
            // product/size/finishing/primary-ID keys always being appended afterwards.
            sqlStatement += "order by  ";
            if (uniqueItemType == 1)
            {
                sqlStatement += "      w.wearernumber, ";
            }
            sqlStatement += "      p.code, s.code, f.code, ui.primaryid ";

            stmt = con.prepareStatement(sqlStatement);
            // pass the selection-criteria's as variables to the statement

            int index = 1;
            // Bind order must mirror the order in which the optional range clauses were appended
            // above; each skipped range consumes no placeholders. For example, with all products
            // and all sizes but a finishing-method range, the finishing-method codes go to indexes
            // 3 and 4.
            stmt.setLong(index++, businessunit_id);
            stmt.setString(index++, convertFrom);
            if (allProducts == false)
            {
                stmt.setString(index++, minProductCode);
                stmt.setString(index++, maxProductCode);
            }
            if (allSizes == false)
            {
                stmt.setString(index++, minSizeCode);
                stmt.setString(index++, maxSizeCode);
            }
            if (allFinMethods == false)
            {
                stmt.setString(index++, minFinMethCode);
                stmt.setString(index++, maxFinMethCode);
            }
            if (uniqueItemType == 1)
            {
                stmt.setLong(index++, cust_id);
                if (allWearers == false)
                {
                    stmt.setLong(index++, minWearerNr);
                    stmt.setLong(index++, maxWearerNr);
                }
                if (allWearerFunctions == false)
                {
                    stmt.setString(index++, minWearerFunctionCode);
                    stmt.setString(index++, maxWearerFunctionCode);
                }
                if (onlyActiveWearers == true)
                {
                    stmt.setDate(index++, today);
                    stmt.setDate(index++, today);
                }
            }
            else
            {
                stmt.setLong(index++, cust_id);
            }

            rs = stmt.executeQuery();
            // The two holders are reused each row; each iteration assigns a new object before it
            // is added, so the list never shares instances.
            UniqueItemPool    uip = null;
            UniqueItemNonPool uinp = null;
            while (rs.next())
            {
                if (uniqueItemType == 1)
                {
                    uinp = new UniqueItemNonPool(rs.getLong(1));
                    load(trans, uinp);
                    // Each row triggers several further loads, so the cost grows with the number
                    // of rows matched.
                    pdUniqueItemNonPool.loadInfo(trans, uinp);
                    pdWearerEmployment.loadInfo(trans, uinp.getWearerEmployment());
                    pdWearer.loadInfo(trans, uinp.getWearerEmployment().getWearer());
                    items.add (uinp);
                }
                else
                {
                    uip = new UniqueItemPool(rs.getLong(1));
                    load(trans, uip);
                    // A pool item may have no distribution point; the department is only loaded
                    // through an existing distribution point.
                    if (uip.getDistributionPoint() != null)
                    {
                        pdDistributionPoint.loadInfo(trans, uip.getDistributionPoint());
                        pdDepartment.loadInfo(trans, uip.getDistributionPoint().getDepartment());
                    }
                    items.add (uip);
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return items;
    }


    /**
     * This method will return the unique item IDs associated with the
     * wearer inventory given in the parameter
     *
     * @param trans - transaction
     * @param wearerInventoryID - ID of wearer inventory
     * @return list of unique items IDs
     */
    @Override
    public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(Transaction trans, long wearerInventoryID) throws ServerArchipelException
    {
        ArrayList<Long>     ret = null;
        Connection          con  = trans.getConnection();
        PreparedStatement   stmt = null;
        ResultSet           rs   = null;

        String sqlStatement = 
                "select UI.UNIQUEITEM_ID \n" +
                "from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI \n" +
                "where UINP.WEARERINVENTORY_ID = ? \n" +
                "      and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n";
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint, so its value has no effect on the result.
            ret = new ArrayList<Long>(rs.getFetchSize());
            while (rs.next())
            {
                ret.add(rs.getLong(1));
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // The result is null if the handler returns after a failure before the list is created.
        return ret;
    }
    
    /**
     * This method will return the unique items associated with the
     * wearer inventory given in the parameter
     *
     * @param trans   Transaction
     * @param wInvID  ID of the wearer inventory
     * @param lock    boolean for locking the related records
     * @return        ArrayList of the related unique items or null if error occur
     */
    @Override
    public ArrayList getAllUniqueItemsPerWearerInv(Transaction trans, long wInvID, boolean lock)
        throws ServerArchipelException
    {
        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        String            sqlStatement;

        try
        {
            sqlStatement = "select UI.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI ";
            // With lock set, the rows are locked against concurrent change: a SQL Server hint
            // after the table name, or Oracle FOR UPDATE appended after the WHERE clause.
            if (lock == true && isOracleServer() == false)
            {
                sqlStatement += " with (holdlock,rowlock) ";
            }
            sqlStatement += "where UINP.WEARERINVENTORY_ID = ? and " +
                "UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ";
            if (lock == true && isOracleServer() == true)
            {
                sqlStatement += " for update of UI.UNIQUEITEM_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wInvID);
            rs = stmt.executeQuery();
            ArrayList items = new ArrayList(rs.getFetchSize());

            while (rs.next())
            {
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
                loadInfo(trans, ui);
                // Each item is completed by several separate loads. The fixed info gets a new
                // object keyed by the item's own ID before it is loaded.
                loadDetails(trans, ui);
                pdUniqueItemNonPool.loadInfo(trans, ui);
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                pdUniqueItemFixedInfo.loadInfo(trans, ui.getUniqueItemFixedInfo());
                items.add(ui);
            }

            return items;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Returns null on error rather than an empty list, so callers must tell the two apart.
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
}
