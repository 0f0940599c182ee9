package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private ScanService scanService = null;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo = null;
    private IPDUniqueItemNonPool pdUniqueItemNonPool = null;
    private IPDStatus pdStatus = null;
    private IPDWearerEmployment pdWearerEmployment = null;

    // ---------------------------------------------------------------------
    // IPDUniqueItem implementation
    @Override
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            // Stays 0 when the auto flag with code 13 is not found, so the flag condition then
            // matches no flag row with a real ID.
            long flagID = 0; // Quit Mat Flag
            Flag flag = getAutoFlag(trans, 13);
            if (null != flag) {
                flagID = flag.getID();
            }

            String sqlStatement = "select a.uniqueitem_id," +
                    "a.primaryid," +
                    "a.relatedcustomer_id," +
                    "a.product_id, " +
                    "a.sizedefinition_id," +
                    "a.finishingmethod_id," +
                    "p.packingsequence," +
                    "(select min(pn.packingnote_id) " +
                    "from packingnote pn, distributionpoint dp, department dep, status s " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "and dp.department_id = dep.department_id " +
                    "and dep.customer_id = a.relatedcustomer_id " +
                    "and pn.status_id = s.status_id " +
                    "and (s.code = ? or s.code = ?)), " +
                    "(select min(pnl.packingnoteline_id) " +
                    "from packingnote pn, distributionpoint dp, department dep, status s, packingnoteline pnl " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "and dp.department_id = dep.department_id " +
                    "and dep.customer_id = a.relatedcustomer_id " +
                    "and pn.status_id = s.status_id " +
                    "and (s.code = ? or s.code = ?) " +
                    "and pn.packingnote_id = pnl.packingnote_id " +
                    "and pnl.product_id = a.product_id " +
                    "and pnl.sizedefinition_id = a.sizedefinition_id) " +
                    "from uniqueitem a , " +
                    "uniqueitemflag b, " +
                    "product p " +
                    "where a.businessunit_id = ? " +
                    "and a.customerowned = 'Y' " +
                    "and a.relatedcustomer_id is not null " +
                    "and a.activestocklocation_id is not null  " +
                    "and a.uniqueitem_id = b.uniqueitem_id " +
                    "and b.flag_id = ? " +
                    "and b.startdate <= ? " +
                    "and a.product_id = p.product_id " +
                    "and exists (select * " +
                    "from routestop rs, routecontrol rc " +
                    "where rs.customer_id = a.relatedcustomer_id " +
                    "and rs.route_id = rc.route_id " +
                    "and rc.routecontrol_id = ?) " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd " +
                    "where asdd.uniqueid = a.primaryid " +
                    "and asdd.activestocklocation_id = a.activestocklocation_id " +
                    "and asdd.activestockdelivery_id = asd.activestockdelivery_id " +
                    "and asd.routecontrol_id = ?) " +
                    "order by a.relatedcustomer_id,a.product_id,a.sizedefinition_id";
            stmt = con.prepareStatement(sqlStatement);
            // Status codes "10" and "20" are bound twice, once for each correlated subquery, which
            // pick the lowest matching packing note and packing note line for the item's customer.
            stmt.setString(1, "10");
            stmt.setString(2, "20");
            stmt.setString(3, "10");
            stmt.setString(4, "20");
            stmt.setLong(5, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(6, flagID);
            // Only flags whose start date is today or earlier count; the date has day precision
            // from the current time.
            stmt.setDate(7, new Date(System.currentTimeMillis()));
            // The same route control ID restricts items to customers served by that route and
            // excludes items already delivered on it.
            stmt.setLong(8, routeControlID);
            stmt.setLong(9, routeControlID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setRelatedCustomer(new Customer(rs.getLong(3)));
                ui.setProduct(new Product(rs.getLong(4)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                long id = rs.getLong(6);
                // Finishing method is optional; wasNull turns a SQL null into a null reference
                // instead of an ID of 0.
                ui.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
                ui.getProduct().setPackingSequence(rs.getInt(7));
                // Each result element is a three-element list: the item, the lowest packing note
                // ID and the lowest packing note line ID, where 0 stands for SQL null from
                // getLong. Callers depend on this order. Rows are sorted by customer, product and
                // size.
                ArrayList obj = new ArrayList();
                obj.add(ui);
                obj.add(rs.getLong(8));
                obj.add(rs.getLong(9));
                al.add(obj);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On any error the handler is called and null is returned instead of a list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(Transaction trans, long routeControlID, long productID, long sizeID, long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            long flagID = 0; // Quit Mat Flag
            Flag flag = getAutoFlag(trans, 13);
            if (null != flag) {
                flagID = flag.getID();
            }

            String sqlStatement = "select a.uniqueitem_id," +
                    "a.primaryid," +
                    "a.activestocklocation_id, " +
                    "loc.section," +
                    "loc.location " +
                    "from uniqueitem a , " +
                    "uniqueitemflag b, " +
                    "activestocklocation loc " +
                    "where a.businessunit_id = ? " +
                    "and a.customerowned = 'Y' " +
                    "and a.relatedcustomer_id is not null " +
                    "and a.activestocklocation_id is not null " +
                    "and a.uniqueitem_id = b.uniqueitem_id " +
                    "and b.flag_id = ? " +
                    "and b.startdate <= ? " +
                    "and a.relatedcustomer_id = ? " +
                    "and a.product_id = ? " +
                    "and a.sizedefinition_id = ? " +
                    "and a.activestocklocation_id = loc.activestocklocation_id " +
                    "and exists (select * " +
                    "from routestop rs, routecontrol rc " +
                    "where rs.customer_id = a.relatedcustomer_id " +
                    "and rs.route_id = rc.route_id " +
                    "and rc.routecontrol_id = ?) " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd " +
                    "where asdd.uniqueid = a.primaryid " +
                    "and asdd.activestocklocation_id = a.activestocklocation_id " +
                    "and asdd.activestockdelivery_id = asd.activestockdelivery_id " +
                    "and asd.routecontrol_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, flagID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            stmt.setLong(4, customerID);
            stmt.setLong(5, productID);
            stmt.setLong(6, sizeID);
            stmt.setLong(7, routeControlID);
            stmt.setLong(8, routeControlID);
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
                ui.getActiveStockLocation().setSection(rs.getString(4));
                ui.getActiveStockLocation().setLocation(rs.getString(5));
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

    @Override
    public ArrayList getUniqueItemsForActiveOutscanAlternativeProcedure(Transaction trans, long productID, long sizeID, long customerID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = trans.getConnection();
            String sqlStatement = "select a.uniqueitem_id," +
                    "a.primaryid," +
                    "a.activestocklocation_id, " +
                    "loc.section," +
                    "loc.location " +
                    "from uniqueitem a , " +
                    "activestocklocation loc " +
                    "where a.businessunit_id = ? " +
                    "and a.activestocklocation_id is not null " +
                    "and a.relatedcustomer_id = ? " +
                    "and a.product_id = ? " +
                    "and a.sizedefinition_id = ? " +
                    "and a.activestocklocation_id = loc.activestocklocation_id " +
                    "and not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd, routecontrol rc " +
                    "where asdd.uniqueid = a.primaryid " +
                    "and asdd.activestocklocation_id = a.activestocklocation_id " +
                    "and asdd.activestockdelivery_id = asd.activestockdelivery_id " +
                    "and asd.routecontrol_id = rc.routecontrol_id " +
                    "and rc.activestockcompleted <> 'Y') " +
                    "order by loc.priority, loc.section, loc.location ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, customerID);
            stmt.setLong(3, productID);
            stmt.setLong(4, sizeID);
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                ui.setPrimaryID(rs.getString(2));
                ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
                ui.getActiveStockLocation().setSection(rs.getString(4));
                ui.getActiveStockLocation().setLocation(rs.getString(5));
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

    /**
     * This method ragInBatch rags the items charged for loss of each wearer inventory in the list
     *
     * @throws ServerArchipelException all exceptions are encapsulated in this class
     */
    @Override
    public void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason) throws ServerArchipelException {
        ragInBatch(trans, wiList, adjustmentReason, ragReason, false, null);

    }

    /**
     * This method ragInBatch rags the items charged for loss of each wearer inventory in the list
     *
     * @throws ServerArchipelException all exceptions are encapsulated in this class
     */
    @Override
    public void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException {
        // A null or empty list returns without opening a statement.
        if (wiList == null || wiList.size() < 1) {
            return;
        } else {
            Connection conn;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // One item object is reused for every row; ragUniqueItem reloads it from its ID each
            // time, so only the ID is set here.
            UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
            Flag autoReplacementFlag = null;
            Flag autoDecreaseFlag = null;
            try {
                ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
                conn = trans.getConnection();
                // The flag and date filter applies only when an invoice date is given;
                // onlyReplacedItems alone still uses the unfiltered query, although the flags are
                // then looked up.
                if (onlyReplacedItems && invoiceDate != null) {
                    stmt = conn.prepareStatement("select DISTINCT uinp.uniqueitem_id " +
                            "	from uniqueitemnonpool uinp, uniqueitem ui, uniqueitemflag uf " +
                            "	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
                            "       uinp.wearerinventory_id = ? /*and ui.status_id = ?*/ and " +
                            "       ui.uniqueitem_id = uf.uniqueitem_id and uf.flag_id in (?, ?) and " +
                            "       uf.startdate <= ? and uinp.chargedforloss = 'Y' ");
                } else {
                    stmt = conn.prepareStatement("select DISTINCT uinp.uniqueitem_id " +
                            "	from uniqueitemnonpool uinp, uniqueitem ui " +
                            "	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
                            "       uinp.wearerinventory_id = ? /*and ui.status_id = ?*/ and uinp.chargedforloss = 'Y' ");

                }
                if (onlyReplacedItems) {
                    autoReplacementFlag = getAutoFlag(trans, 4);
                    autoDecreaseFlag = getAutoFlag(trans, 7);
                }

                for (Iterator it = wiList.iterator(); it.hasNext(); ) {
                    long wiID = ((Long) it.next()).longValue();
                    int index = 1;
                    stmt.setLong(index++, wiID);
                    // Parameters must be bound in the order of the chosen query: wearer inventory,
                    // then the two flags and the invoice date only for the filtered query.
                    if (onlyReplacedItems && invoiceDate != null) {
                        stmt.setLong(index++, autoReplacementFlag.getID());
                        stmt.setLong(index++, autoDecreaseFlag.getID());
                        stmt.setDate(index++, invoiceDate);
                    }
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        uniqueItem.setID(rs.getLong(1));
                        ragUniqueItem(trans, uniqueItem, adjustmentReason, ragReason, scanProcedures);
                    }

                    // The result set is closed per wearer inventory before the statement is
                    // re-executed; the finally block closes only the last one.
                    rs.close();
                }

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(rs, stmt);
            }

        }
    }

    /**
     * This method ragInBatch rags the items in circulation of a wearerInventory
     *
     * @throws ServerArchipelException all exceptions are encapsulated in this class
     */
    @Override
    public int ragInBatch(Transaction trans, WearerInventory wInv, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException {
        Connection conn;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement("select uinp.uniqueitem_id " +
                    "	from uniqueitemnonpool uinp, uniqueitem ui " +
                    "	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
                    "       uinp.wearerinventory_id = ? and ui.status_id = ?");
            stmt.setLong(1, wInv.getID());
            stmt.setLong(2, getStatusInCirculationID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                UniqueItemNonPool uniqueItem = new UniqueItemNonPool(rs.getLong(1));
                ragUniqueItem(trans, uniqueItem, adjustmentReason, ragReason, scanProcedures);
                count++;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;//ragInBatch error
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return count;
    }

    /**
     * This method ragUniqueItem loads the item's details and rags it at its residual value
     *
     * @throws ServerArchipelException all exceptions are encapsulated in this class
     */
    @Override
    public void ragUniqueItem(Transaction trans, UniqueItemNonPool uniqueItem, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures sp) throws ServerArchipelException {
        loadInfo(trans, uniqueItem);
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
        if (uniqueItem.getPrevStatus() != null) {
            pdStatus.loadInfo(trans, uniqueItem.getPrevStatus());
        }
        pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
        pdUniqueItemNonPool.loadInfo(trans, uniqueItem);
        pdWearerEmployment.loadRelatedInfo(trans, uniqueItem.getWearerEmployment());
        // The result list holds the norm lifetime as an Integer at index 0 and the calculated
        // percentage as a Double at index 1; the casts fail if that order changes.
        ArrayList normValueAndResValue = sp.determineResidualValue(trans, uniqueItem, new Date(System.currentTimeMillis()));
        int normLifeTime = ((Integer) normValueAndResValue.get(0)).intValue();
        double calculatedPercentage = ((Double) normValueAndResValue.get(1)).doubleValue();
        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
        // The same percentage is passed twice, and the quality grade comes from the fixed info
        // loaded above.
        sp.ragUniqueItem(trans, true, uniqueItem, uniqueItem.getSizeDefinition(),
                calculatedPercentage, calculatedPercentage, normLifeTime,
                ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null);
    }

    @Override
    public void makeCOGFromCompleteSettlement(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason) throws ServerArchipelException {
        makeCOGFromCompleteSettlement(trans, wiList, adjustmentReason, false, null);
    }

    @Override
    public void makeCOGFromCompleteSettlement(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException {
        if (wiList == null || wiList.size() < 1) {
            return;
        } else {
            Connection conn = null;
            PreparedStatement stmt = null;
            PreparedStatement stmt1 = null;
            PreparedStatement stmt2 = null;
            ResultSet rs = null;
            // One item object is reused for every row of every wearer inventory, so each iteration
            // must set the ID and reload all details before use; fields not overwritten by the
            // loads carry over from the previous item.
            UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
            Flag autoReplacementFlag = null;
            Flag autoDecreaseFlag = null;

            // Both flags are looked up once before the loop; if either lookup returns null, the
            // getID() calls in the loop throw a NullPointerException, which the SQLException
            // handler below does not catch.
            if (onlyReplacedItems && invoiceDate != null) {
                autoReplacementFlag = getAutoFlag(trans, 4);
                autoDecreaseFlag = getAutoFlag(trans, 7);
            }


            try {
                conn = trans.getConnection();
                if (onlyReplacedItems && invoiceDate != null) {
                    stmt = conn.prepareStatement("select uinp.uniqueitem_id " +
                            "	from uniqueitemnonpool uinp, uniqueitem ui, uniqueitemflag uf " +
                            "	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
                            "       uinp.wearerinventory_id = ? and ui.customerowned = 'N' and " +
                            "       ui.uniqueitem_id = uf.uniqueitem_id and uf.flag_id in (?, ?) and " +
                            "       uf.startdate <= ? and uinp.chargedforloss = 'Y'  and ui.status_id <> ? ");
                    // This delete statement is prepared only in the invoice-date branch and stays
                    // null otherwise; it is used only under the same condition.
                    stmt2 = conn.prepareStatement("delete from uniqueitemflag where uniqueitem_id = ? and flag_id = ? ");
                } else {
                    stmt = conn.prepareStatement("select uinp.uniqueitem_id " +
                            "	from uniqueitemnonpool uinp, uniqueitem ui " +
                            "	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
                            "       uinp.wearerinventory_id = ? and ui.customerowned = 'N' and uinp.chargedforloss = 'Y'  and ui.status_id <> ? ");
                }

                stmt1 = conn.prepareStatement("update wearerinventory "
                        + "  set returnedqty = ? , systemuser_id = ?, timestamp = ? "
                        + " where wearerinventory_id = ?");

                for (Iterator it = wiList.iterator(); it.hasNext(); ) {
                    long wiID = ((Long) it.next()).longValue();
                    int index = 1;
                    stmt.setLong(index++, wiID);
                    if (onlyReplacedItems && invoiceDate != null) {
                        stmt.setLong(index++, autoReplacementFlag.getID());
                        stmt.setLong(index++, autoDecreaseFlag.getID());
                        stmt.setDate(index++, invoiceDate);
                    }
                    // The status parameter is always the last one bound, so its index moves from 2
                    // to 5 when the flag filter and invoice date are present; items already in
                    // stock are excluded.
                    stmt.setLong(index++, getStatusInStockID());

                    rs = stmt.executeQuery();



                    int noItems = 0;
                    while (rs.next()) {
                        uniqueItem.setID(rs.getLong(1));
                        loadInfo(trans, uniqueItem);

                        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));

                        pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
                        pdUniqueItemNonPool.loadInfo(trans, uniqueItem);
                        pdWearerEmployment.loadRelatedInfo(trans, uniqueItem.getWearerEmployment());
                        pdStatus.loadInfo(trans, uniqueItem.getStatus());
                        // The wearer's customer decides which customer becomes the related
                        // customer of the converted item; the chain
                        // getWearerEmployment().getWearer().getCustomer() relies on
                        // loadRelatedInfo having filled it in.
                        int customerRelated = uniqueItem.getWearerEmployment().getWearer().getCustomer().getCustomerRelated();
                        Customer customer = uniqueItem.getWearerEmployment().getWearer().getCustomer();
                        // the related customer is the debtor (2), master account (3), common customer (4),
                        // other customer (5) or else the wearer's own customer
                        if (customerRelated == 2) {
                            uniqueItem.setRelatedCustomer(new Customer(customer.getDebtor().getID()));
                        } else if (customerRelated == 3) {
                            uniqueItem.setRelatedCustomer(new Customer(customer.getMasterAccount().getID()));
                        } else if (customerRelated == 4) {
                            uniqueItem.setRelatedCustomer(new Customer(customer.getCommonCustomer().getID()));
                        } else if (customerRelated == 5) {
                            uniqueItem.setRelatedCustomer(new Customer(customer.getOtherCustomer().getID()));
                        } else {
                            uniqueItem.setRelatedCustomer(new Customer(customer.getID()));
                        }

                        uniqueItem.setCustomerOwned(true);
                        uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                        scanService.updateUniqueItemAndStockInfo(trans, uniqueItem);
                        //delete the flag if existent
                        if (onlyReplacedItems && invoiceDate != null) {
                            stmt2.setLong(1, uniqueItem.getID());
                            stmt2.setLong(2, autoReplacementFlag.getID());
                            stmt2.executeUpdate();
                        }
                        noItems++;
                    }
                    rs.close();
                    // When only replaced items are processed without an invoice date, the returned
                    // quantity is written as the count of items just converted; with neither flag
                    // set, the wearer inventory row is left untouched.
                    boolean doUpdateWearerInventory = (noItems > 0 && onlyReplacedItems) ? true : false;
                    // With an invoice date the returned quantity is always reset to zero, even
                    // when no item matched, so every listed wearer inventory row is stamped with
                    // the current user and time.
                    if (onlyReplacedItems && invoiceDate != null) {
                        noItems = 0;
                        //Make always the update
                        doUpdateWearerInventory = true;
                    }

                    if (doUpdateWearerInventory) {
                        //update wearerinventory ReturnedQty

                        stmt1.setInt(1, noItems);
                        stmt1.setLong(2, trans.getSysUserID());
                        stmt1.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        stmt1.setLong(4, wiID);
                        stmt1.executeUpdate();


                    }
                }
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(rs, stmt);
                DbUtils.close(stmt1);
                DbUtils.close(stmt2);
            }

        }
    }


}
