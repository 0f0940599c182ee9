package obvatia.dal.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items.
 */
@Repository
final public class PDUniqueItem extends PersistenceDelegate<UniqueItem>
        implements IPDUniqueItem {

    private IPDUniqueItemFlag pdUniqueItemFlag;

    ////////////////////// METHODS THAT OPERATE ON ALL RELEVANT INFORMATION //

    /** Updates some fields of a unique item for a lease (item review). */
    @Override
    public void updateResidualValueForLease(Transaction trans, UniqueItem ui)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Only the lease fields and the audit columns (user id and timestamp) change; the record
        // version is left alone, so this write does not take part in version-based concurrency
        // checks on the row.
        try {
            // note the fields which are modified!!
            // note that there is no update of the record version.
            stmt = con.prepareStatement("update uniqueitem " +
                    "\tset residualvalueamount = ?, residualvalue = ?, " +
                    "      customerowned = ?, leaseweeks = ?, lastsqleasedate = ?," +
                    "      systemuser_id = ?, timestamp = ? " +
                    "\twhere uniqueitem_id = ?");
            stmt.setDouble(1, ui.getResidualValueAmount());
            stmt.setDouble(2, ui.getResidualValue());
            // The flag is stored as the character "Y" or "N"; the reader below checks for "Y".
            stmt.setString(3, (ui.isCustomerOwned() ? "Y" : "N"));
            // A missing lease-weeks value or last lease date is written as SQL null instead of
            // zero or a default date.
            if (ui.getLeaseWeeks() == null) {
                stmt.setNull(4, Types.NUMERIC);
            } else {
                stmt.setInt(4, ui.getLeaseWeeks().intValue());
            }
            if (ui.getLastSQLeaseDate() == null) {
                stmt.setNull(5, Types.DATE);
            } else {
                stmt.setDate(5, ui.getLastSQLeaseDate());
            }
            stmt.setLong(6, trans.getSysUserID());
            // The timestamp comes from the application server clock, not from the database.
            stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(8, ui.getID());
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closing is wrapped separately so that a failure to close the statement is also
            // passed to the handler instead of escaping the finally block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getAllForLeaseBuyOutReport(Transaction trans,
            long customerID,
            boolean allDepartments, long minDepartment, long maxDepartment,
            boolean allWearers, long minWearer, long maxWearer,
            boolean allEmployments, int minEmployment, int maxEmployment,
            boolean allFunctions, String minFunction, String maxFunction,
            boolean allProducts, String minProduct, String maxProduct,
            boolean allFinishing, String minFinishing, String maxFinishing,
            boolean allFlags, String minFlag, String maxFlag)
            throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = trans.getConnection();
            // now it becomes quite messy, but we need to do this in one call, so
            // we need a dynamic generation of the sql statement depending on the
            // selected values :-((
            // First: items on the payroll!!
            // we need three lots of conditions:
            //    - conditions regarding the wearer (department, wearer or employment)
            //    - conditions regarding the unique item data (product,finishing,flag)
            //    - conditions regarding the function code if this is chosen.
            // define the first parts
            boolean onlyNonPool = false;
            String sqlTables = "uniqueitem a, uniqueitemnonpool b, " +
                    "uniqueitemfixedinfo uif, " +
                    "weareremployment c, wearer d ";
            String sqlWhere = "where a.leaseweeks is not null and a.uniqueitem_id = b.uniqueitem_id and " +
                    "a.uniqueitem_id = uif.uniqueitem_id and " +
                    "b.weareremployment_id  = c.weareremployment_id  and c.wearer_id = d.wearer_id and " +
                    "d.customer_id = ? ";
            if (!allDepartments) {
                sqlTables = sqlTables + ",department f,distributionpoint dip ";
                sqlWhere = sqlWhere + "and c.distributionpoint_id = dip.distributionpoint_id " +
                        "and dip.department_id = f.department_id and " +
                        "f.departmentnumber >= ? and f.departmentnumber <= ? ";
            }
            if (!allWearers) {
                // Any wearer, employment or function restriction only has meaning for items issued
                // to a wearer, so it sets onlyNonPool and the stock and unlinked branches below
                // are left out of the query.
                onlyNonPool = true;
                sqlWhere = sqlWhere + " and d.wearernumber >= ? and d.wearernumber <= ? ";
            }
            if (!allEmployments) {
                onlyNonPool = true;
                sqlWhere = sqlWhere + "and c.sequencenumber >= ? and c.sequencenumber <= ? ";
            }
            if (!allFunctions) {
                onlyNonPool = true;
                sqlTables = sqlTables + ",wearerfunction g ";
                sqlWhere = sqlWhere + "and c.wearerfunction_id = g.wearerfunction_id and " +
                        "g.code >= ? and g.code <= ? ";
            }
            if (!allProducts) {
                sqlTables = sqlTables + ",product p ";
                sqlWhere = sqlWhere + "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
            }
            if (!allFinishing) {
                sqlTables = sqlTables + ",finishingmethod fin ";
                sqlWhere = sqlWhere + "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
            }
            if (!allFlags) {
                sqlTables = sqlTables + ",uniqueitemflag i, flag j ";
                sqlWhere = sqlWhere + " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
            }
            String sqlStatement = "select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id," +
                    "a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables + sqlWhere;
            // When nothing wearer-specific is filtered, four more branches are appended with union
            // all, one for each other place an item can belong to the customer. Because union all
            // keeps duplicates, an item matching more than one branch can appear more than once,
            // even though each branch uses distinct.
            if (!onlyNonPool) {
                // items that are in stock -> we only need another where clause
                String sqlTables2 = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint b, department c ";
                String sqlWhere2 = "where a.leaseweeks is not null and " +
                        "a.poolitem = 1 and a.uniqueitem_id = uif.uniqueitem_id and " +
                        "a.distributionpoint_id = b.distributionpoint_id and " +
                        "b.department_id = c.department_id and c.customer_id = ? ";
                if (!allDepartments) {
                    sqlWhere2 = sqlWhere2 + "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables2 = sqlTables2 + ",product p ";
                    sqlWhere2 = sqlWhere2 + "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables2 = sqlTables2 + ",finishingmethod fin ";
                    sqlWhere2 = sqlWhere2 + "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables2 = sqlTables2 + ",uniqueitemflag i, flag j ";
                    sqlWhere2 = sqlWhere2 + " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                String sqlStatement2 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id," +
                        "a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables2 + sqlWhere2;

                sqlStatement = sqlStatement + sqlStatement2;

                // items that are in stock -> we only need another where clause
                String sqlTables3 = "uniqueitem a, uniqueitemfixedinfo uif, distributionpoint_link b, department_link c ";
                String sqlWhere3 = "where a.leaseweeks is not null and " +
                        "a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and " +
                        "a.lastdistributionpoint_link_id = b.distributionpoint_link_id and " +
                        "b.department_link_id = c.department_link_id and c.customer_link_id = ? ";
                if (!allDepartments) {
                    sqlWhere3 = sqlWhere3 + "and c.departmentnumber >= ? and c.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables3 = sqlTables3 + ",product p ";
                    sqlWhere3 = sqlWhere3 + "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables3 = sqlTables3 + ",finishingmethod fin ";
                    sqlWhere3 = sqlWhere3 + "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables3 = sqlTables3 + ",uniqueitemflag i, flag j ";
                    sqlWhere3 = sqlWhere3 + " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                String sqlStatement3 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id," +
                        "a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables3 + sqlWhere3;

                sqlStatement = sqlStatement + sqlStatement3;

                // items that are in stock -> we only need another where clause
                String sqlTables4 = "uniqueitem a, uniqueitemfixedinfo uif , weareremployment_link c, distributionpoint_link d, department_link e ";
                String sqlWhere4 = "where a.leaseweeks is not null and " +
                        "a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and " +
                        "a.lastweareremployment_link_id  = c.weareremployment_link_id  and " +
                        "c.distributionpoint_link_id = d.distributionpoint_link_id and d.department_link_id = e.department_link_id and " +
                        "e.customer_link_id = ? ";
                if (!allDepartments) {
                    sqlWhere4 = sqlWhere4 + "and e.departmentnumber >= ? and e.departmentnumber <= ? ";
                }
                if (!allProducts) {
                    sqlTables4 = sqlTables4 + ",product p ";
                    sqlWhere4 = sqlWhere4 + "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables4 = sqlTables4 + ",finishingmethod fin ";
                    sqlWhere4 = sqlWhere4 + "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables4 = sqlTables4 + ",uniqueitemflag i, flag j ";
                    sqlWhere4 = sqlWhere4 + " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                String sqlStatement4 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id," +
                        "a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables4 + sqlWhere4;

                sqlStatement = sqlStatement + sqlStatement4;

                // items that are in stock -> we only need another where clause
                // items for which no WE or DP is present!
                String sqlTables5 = "uniqueitem a, uniqueitemfixedinfo uif ";
                // nvl(..., 0) = 0 treats a null link id and a zero link id alike as absent; such
                // items can only be tied to the customer through relatedcustomer_id, so no
                // department range applies to them.
                String sqlWhere5 = "where a.leaseweeks is not null and " +
                        "a.poolitem = 0 and a.uniqueitem_id = uif.uniqueitem_id and " +
                        "nvl(a.lastweareremployment_link_id, 0) = 0 and " +
                        "nvl(a.lastdistributionpoint_link_id, 0) = 0 and " +
                        "a.relatedcustomer_id = ? ";
                if (!allProducts) {
                    sqlTables5 = sqlTables5 + ",product p ";
                    sqlWhere5 = sqlWhere5 + "and a.product_id = p.product_id and p.code >= ? and p.code <= ? ";
                }
                if (!allFinishing) {
                    sqlTables5 = sqlTables5 + ",finishingmethod fin ";
                    sqlWhere5 = sqlWhere5 + "and a.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
                }
                if (!allFlags) {
                    sqlTables5 = sqlTables5 + ",uniqueitemflag i, flag j ";
                    sqlWhere5 = sqlWhere5 + " and a.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
                }
                String sqlStatement5 = "union all select distinct a.uniqueitem_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id," +
                        "a.washestotal,uif.daysincircprevissue,uif.lastissuedate,a.residualvalue,a.residualvalueamount from " + sqlTables5 + sqlWhere5;

                sqlStatement = sqlStatement + sqlStatement5;

            }
            // Placeholders are bound strictly in the order the clauses were appended above:
            // customer id first, then each enabled range as a min/max pair. Reordering any clause
            // without reordering its bind shifts every later parameter.
            stmt = con.prepareStatement(sqlStatement);
            // we will reuse minMax variables
            int index = 1;
            stmt.setLong(index++, customerID);
            if (!allDepartments) {
                stmt.setLong(index++, minDepartment);
                stmt.setLong(index++, maxDepartment);
            }
            if (!allWearers) {
                stmt.setLong(index++, minWearer);
                stmt.setLong(index++, maxWearer);
            }
            if (!allEmployments) {
                stmt.setInt(index++, minEmployment);
                stmt.setInt(index++, maxEmployment);
            }
            if (!allFunctions) {
                stmt.setString(index++, minFunction);
                stmt.setString(index++, maxFunction);
            }
            if (!allProducts) {
                stmt.setString(index++, minProduct);
                stmt.setString(index++, maxProduct);
            }
            if (!allFinishing) {
                stmt.setString(index++, minFinishing);
                stmt.setString(index++, maxFinishing);
            }
            if (!allFlags) {
                stmt.setString(index++, minFlag);
                stmt.setString(index++, maxFlag);
            }
            if (!onlyNonPool) {
                // The three linked-table branches (pool items, non-pool by last distribution
                // point, non-pool by last wearer employment) each take the customer id, then the
                // department, product, finishing and flag ranges, in the same order as their
                // placeholders; this loop binds all three, so their placeholder layout must stay
                // identical.
                for (int i = 1; i <= 3; i++) {
                    stmt.setLong(index++, customerID);
                    if (!allDepartments) {
                        stmt.setLong(index++, minDepartment);
                        stmt.setLong(index++, maxDepartment);
                    }
                    if (!allProducts) {
                        stmt.setString(index++, minProduct);
                        stmt.setString(index++, maxProduct);
                    }
                    if (!allFinishing) {
                        stmt.setString(index++, minFinishing);
                        stmt.setString(index++, maxFinishing);
                    }
                    if (!allFlags) {
                        stmt.setString(index++, minFlag);
                        stmt.setString(index++, maxFlag);
                    }
                }
                // The last branch has no department filter, so only the customer id and the
                // product, finishing and flag ranges are bound here; adding a department clause to
                // that branch needs a matching bind.
                stmt.setLong(index++, customerID);
                if (!allProducts) {
                    stmt.setString(index++, minProduct);
                    stmt.setString(index++, maxProduct);
                }
                if (!allFinishing) {
                    stmt.setString(index++, minFinishing);
                    stmt.setString(index++, maxFinishing);
                }
                if (!allFlags) {
                    stmt.setString(index++, minFlag);
                    stmt.setString(index++, maxFlag);
                }
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as needed, and an
            // empty result gives an empty list, not null.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Every row becomes a UniqueItemNonPool, including rows from the stock branches;
                // the employment, wearer and customer objects are placeholders holding only the
                // requested customer id.
                UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
                ui.setProduct(new Product(rs.getLong(2)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                ui.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                ui.setWashesTotal(rs.getInt(5));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(6));
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(7));
                // The flags of each item are loaded with a separate call per row inside the same
                // transaction, so a large result costs one extra query per item.
                ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, ui.getID(), true));
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
                ui.setResidualValue(rs.getDouble(8));
                ui.setResidualValueAmount(rs.getDouble(9));
                al.add(ui);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** Returns the unique items relevant for lease buy-out for the given wearer inventory,
     * or else for the given product list per customer. Returns null if both are null. */
    @Override
    public ArrayList getUniqueItemsForBuyOut(Transaction trans,
            ProductListPerCustomer plpc,
            WearerInventory wi) throws Exception {
        if (plpc == null && wi == null) {
            return null;
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList items = null;
        // Both status ids are looked up before the query is built; the inventory variant uses only
        // the circulation status, while the product list variant also takes the stock status.
        long statusUICirc = AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale());
        long statusUIStock = AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale());
        try {
            // we might have a wearer inventory or a customer and product list per customer object:
            
            if (wi != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, wi, statusUICirc); 
            } else if (plpc != null) {
                stmt = prepareGetUniqueItemsForBuyOut(con, plpc, statusUICirc, statusUIStock);  
            }
            rs = stmt.executeQuery();
            // note that we should get only one relevant row for each item!
            items = new ArrayList();
            while (rs.next()) {
                UniqueItem ui;
                // The first column picks the item kind: 2 means an item issued to a wearer
                // employment, and every other value is read as a pool item tied to a distribution
                // point.
                if (rs.getInt(1) == 2) {
                    ui = new UniqueItemNonPool(rs.getLong(6));
                    WearerEmployment we = new WearerEmployment(rs.getLong(4));
                    we.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                    ((UniqueItemNonPool) ui).setWearerEmployment(we);
                } else {
                    ui = new UniqueItemPool(rs.getLong(6));
                    ((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                }
                ui.setProduct(new Product(rs.getLong(5)));
                ui.setPrimaryID(rs.getString(7));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(8)));
                UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
                ui.setUniqueItemFixedInfo(uifi);
                uifi.setLastIssueDate(rs.getDate(9));
                uifi.setReasonCode(new ReasonCode(rs.getLong(10)));
                uifi.setDaysInCircPrevIssue(rs.getInt(11));
                uifi.setEndDateFullRent(rs.getDate(12));
                ui.setResidualValue(rs.getDouble(13));
                ui.setResidualValueAmount(rs.getDouble(14));
                // This assumes the customer-owned column is never null; a null value would throw
                // here and end the load through the handler.
                ui.setCustomerOwned(rs.getString(15).equals("Y"));
                // rs could possibly be NULL for this!
                long id = rs.getLong(16);
                if (!rs.wasNull()) {
                    ui.setRelatedCustomer(new Customer(id));
                }

                uifi.setCurrency(new Currency(rs.getLong(17)));

                id = rs.getLong(18);
                if (!rs.wasNull()) {
                    uifi.setStockRoomLocation(new StockRoomLocation(id));
                }
                ui.setStatus(new Status(rs.getLong(19)));

                // A stock room is set only when a stock room location was read for this row, since
                // it hangs off that location.
                id = rs.getLong(20);
                // possible NULL!!
                if (!rs.wasNull() && uifi.getStockRoomLocation() != null) {
                    uifi.getStockRoomLocation().setStockRoom(new StockRoom(id));
                }
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(21)));

                id = rs.getLong(22);
                if (!rs.wasNull()) {
                    ui.setFinishingMethod(new FinishingMethod(id));
                }

                items.add(ui);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return items;

    }


}
