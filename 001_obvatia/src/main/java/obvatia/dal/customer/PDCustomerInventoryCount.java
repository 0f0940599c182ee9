/*
 * Stores and reads customer inventory counts, one row per distribution point, product, size and
 * finishing method on a count date, and builds the count lines for a customer on that date. The
 * constructor fills the SQL templates. create and store share createOrStore, which binds values in
 * the templates' column order, and loadInfo reads them back in LOAD's order, so these three must
 * change together. getLast6BagTagsDatesForCustomer returns one delivery date followed by up to
 * five pickup dates, the layout getCustomerInventoryCountForDates expects in its dates list.
 * saveCustomerInventoryCount writes edited counts back, first creating any customer product list,
 * distribution point product list and standard delivery line an item still needs.
 */
package obvatia.dal.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CustomerInventoryCount. The overrides receive a statement that is
 * already prepared, so each binding or reading method here must keep to the column order of the
 * matching SQL template set in the constructor.
 */
@Repository
public class PDCustomerInventoryCount extends PersistenceDelegate<CustomerInventoryCount> implements IPDCustomerInventoryCount{
    
    /**
     * Delegates for related entities. loadDetails uses the first four and
     * saveCustomerInventoryCount uses the rest, so they must be non-null before those methods run.
     */
    private IPDDistributionPoint pdDistributionPoint;
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    
    public PDCustomerInventoryCount(){
        super();
        // createOrStore binds these twenty columns in exactly this order. delivery and pickup1 to
        // pickup5 are filled from the six checked-dates entries, and adjustmentCPL comes last.
        CREATE = "insert into CustomerInventoryCount (customerinventorycount_id, " +
                                                    "productlistperdistribpoint_id, " +
                                                    "distributionpoint_id, " +
                                                    "product_id, " +
                                                    "sizedefinition_id, " +
                                                    "finishingmethod_id, " +
                                                    "count, " +
                                                    "action, " +
                                                    "adjustmentDV, " +
                                                    "processed, " +
                                                    "countdate, " +
                                                    "systemuser_id, " +
                                                    "timestamp, " +
                                                    " delivery, " +
                                                    "pickup1, " +
                                                    "pickup2, " +
                                                    "pickup3, " +
                                                    "pickup4, " +
                                                    "pickup5, "+
                                                    "adjustmentCPL" +
                                                    ")" +
                                                      "  values ("+getParams(20)+") ";

        // The column order must match the sequential reads in loadInfo, which walks the row with a
        // running index; inserting a column anywhere shifts every later read.
        LOAD = "select customerinventorycount_id, " +
                       "productlistperdistribpoint_id, " +
                       "distributionpoint_id, " +
                       " product_id, " +
                       "sizedefinition_id, " +
                       "finishingmethod_id, " +
                       "count, " +
                       "action, " +
                       "adjustmentDV, " +
                       "processed, " +
                       "countdate, " +
                       "systemuser_id, " +
                       "timestamp, " +
                       " delivery, " +
                       "pickup1, " +
                       "pickup2, " +
                       "pickup3, " +
                       "pickup4, " +
                       "pickup5, " +
                       "adjustmentCPL " +
               "from CustomerInventoryCount where customerinventorycount_id = ? ";

        
        // Twenty SET placeholders plus the key in the WHERE clause make 21. createOrStore binds
        // the id first for the SET list and binds it again at position 21 when updating.
        STORE = "update CustomerInventoryCount  set customerinventorycount_id = ?, "+
                                                           "productlistperdistribpoint_id = ?, "+
                                                           "distributionpoint_id = ?, "+
                                                           " product_id = ?, "+
                                                           "sizedefinition_id = ?, "+
                                                           "finishingmethod_id = ?, "+
                                                           "count = ?, "+
                                                           "action = ?, "+
                                                           "adjustmentDV = ?, "+
                                                           "processed = ?, "+
                                                           "countdate = ?,  "+                                                           
                                                           "systemuser_id = ?, "+
                                                           "timestamp = ?, " +
                                                           "delivery = ?, "+
                                                           "pickup1 = ?, "+
                                                           "pickup2 = ?, "+
                                                           "pickup3 = ?, "+
                                                           "pickup4 = ?, "+
                                                           "pickup5 = ?, "+
                                                           "adjustmentCPL = ? " +                                                           
                               "  where customerinventorycount_id = ? ";
        // Takes only the id parameter.
        REMOVE = "delete from CustomerInventoryCount where customerinventorycount_id = ? ";
    }

    /**
     * Binds one inventory count into the CREATE or STORE statement and runs it. On create, a new
     * key comes from the table's next ID and is written into the object before binding. On store,
     * the existing id is bound twice. Returns the new id on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {       
        long id=0;
        CustomerInventoryCount cic = (CustomerInventoryCount) po;
        // One timestamp per call goes into the timestamp column, so each insert or update records
        // the server time of the write, not the count date.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        int i = 1;
        if (createOperation){
             try{
                // Any failure to get the next ID is replaced by an SQLException that carries only
                // a localized message; the original exception is not attached.
                id = getTableNextID(conn,"CustomerInventoryCount"); 
            }catch (Exception ex)
            {
               throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
             // The id must be on the object before position 1 is bound, because the binding reads
             // it back through po.getID().
             po.setID(id);
        }
        stmt.setLong(i++, po.getID());
        // The product list link is optional: counts for items with no distribution point product
        // list row are saved with NULL here.
        if (cic.getProductListPerDistributionPoint() != null){
            stmt.setLong(i++, cic.getProductListPerDistributionPoint().getID());            
        }
        else{
            stmt.setNull(i++, Types.NUMERIC);
        }
        // Distribution point, product, size definition and finishing method must all be non-null;
        // unlike the product list link, they have no NULL fallback.
        stmt.setLong(i++, cic.getDistributionPoint().getID());
        stmt.setLong(i++, cic.getProduct().getID());
        stmt.setLong(i++, cic.getSizeDefinition().getID());
        stmt.setLong(i++, cic.getFinishingMethod().getID());
        stmt.setLong(i++, cic.getCount());
        stmt.setInt(i++, cic.getAction());
        stmt.setLong(i++, cic.getAdjustmentDV());
        // Stored as a one-character flag; loadInfo treats only "Y" as true.
        stmt.setString(i++, (cic.isProcessed()? "Y" : "N"));
        stmt.setDate(i++, cic.getCountDate());        
        // The system user and the timestamp come from the caller and the clock, not from the
        // object, so whatever the object holds for them is replaced in the row.
        stmt.setLong(i++, sysUserID);
        stmt.setTimestamp(i++, timestamp);
        
        // checkedDates must hold at least six Integer entries: index 0 goes to delivery and
        // indexes 1 to 5 go to pickup1 to pickup5. Fewer entries throw IndexOutOfBoundsException,
        // and a null entry fails on unboxing.
        for (int j = 0; j < 6; j++) {
            stmt.setInt(i++, (Integer) cic.getCheckedDates().get(j));            
        }
        stmt.setLong(i++, cic.getAdjustmentCPL());
        // Only the update statement has a WHERE key, at position 21; the insert stops after
        // adjustmentCPL.
        if (!createOperation){
            stmt.setLong(i++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that changes no row means the id no longer exists. It is reported with the
        // NO_DATA_FOUND code so it is handled as missing data instead of passing silently. Inserts
        // skip this check.
        if (!createOperation && rows == 0) {
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    /**
     * Returns fully loaded counts that match the selection criteria. One query fetches the
     * matching ids, then loadInfo loads each id on its own within the same transaction, so n
     * matches cost n+1 queries.
     */
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
          String sqlStatement = "SELECT customerinventorycount_id FROM customerinventorycount ";
          String sqlWhere = getSQLWhere(sc);
          // When sc yields no conditions, getSQLWhere returns null and the query returns every row
          // of the table.
          if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
          }

          stmt = con.prepareStatement(sqlStatement);
          if (sqlWhere != null) {
              // Binds only when a WHERE clause was added; otherwise the statement has no
              // placeholders.
              doBindVariables(stmt, sc);
          }
          rs = stmt.executeQuery();
          // The fetch size only sets the starting capacity; the list grows as rows are added.
          al  = new ArrayList(rs.getFetchSize());
          while (rs.next()) {
            CustomerInventoryCount cic = new CustomerInventoryCount(rs.getLong(1));
            loadInfo(trans, cic);      
            al.add(cic);
          }
        }
        catch (Exception e) {
          // Any exception, including one from loadInfo, goes to the central handler. The result
          // set and statement are closed in finally either way.
          ExceptionHandlerServer.handle(e);
        }
        finally {
          DbUtils.close(rs, stmt);
        }
        return al;
       }

    /**
     * Insert path: createOrStore with createOperation true, returning the generated id.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, CustomerInventoryCount po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);        
    }

    /**
     * Update path: the id returned by createOrStore (0) is ignored.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, CustomerInventoryCount po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Fills an object whose id is already set, using the LOAD statement. The statement belongs to
     * the caller, so only the result set is closed here.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInventoryCount obj) throws Exception {
        CustomerInventoryCount cic = obj;
        // Binds the key of the object being loaded; the id is also read back from the row.
        stmt.setLong(1, cic.getID());                
        ResultSet rs = null;
        try{
            rs = stmt.executeQuery();
                 // A missing row is reported with the NO_DATA_FOUND code, the same code
                 // createOrStore uses for an update that finds nothing.
                 if (!rs.next()) {
                     throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
                   }
                 int i = 1;
                 cic.setID(rs.getLong(i++));
                 // getLong returns 0 for SQL NULL, so the link is first built and then dropped
                 // when wasNull shows the column was empty. This keeps a null product list link
                 // null instead of turning it into a reference with id 0.
                 cic.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(i++)));
                 if (rs.wasNull()){
                     cic.setProductListPerDistributionPoint(null);
                 }
                 // Related entities are created with their ids only; loadDetails fills in the
                 // rest.
                 cic.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
                 cic.setProduct(new Product(rs.getLong(i++)));
                 cic.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                 cic.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                 cic.setCount(rs.getLong(i++));
                 cic.setAction(rs.getInt(i++));
                 // The flag is derived, not stored: actions 5, 7 and 8 set it, and any other
                 // action clears it. getCustomerInventoryCountForDates applies the same rule.
                 cic.setCircInvProcessed(cic.getAction() == 5 || cic.getAction() == 7 || cic.getAction() == 8);
                 cic.setAdjustmentDV(rs.getLong(i++));
                 cic.setProcessed((rs.getString(i++)).equals("Y"));
                 cic.setCountDate(rs.getDate(i++)); 
                 cic.setSystemUserID(rs.getLong(i++));                 
                 cic.setTimestamp(rs.getTimestamp(i++));
                 // Reads the six trailing ints in the order createOrStore writes them: delivery
                 // first, then pickup1 to pickup5.
                 ArrayList checkedDates = new ArrayList();
                 for (int j = 0; j < 6; j++) {
                     checkedDates.add(rs.getInt(i++));
                 }
                 cic.setCheckedDates(checkedDates);
                 cic.setAdjustmentCPL(rs.getLong(i++));
        }finally{            
            DbUtils.close(rs);
        }
    }

    /**
     * Completes the entities that loadInfo left as id-only references by asking each delegate to
     * load them. Call it after loadInfo, because all four references must already be present.
     */
    @Override
    public void loadDetails(Transaction trans, CustomerInventoryCount obj)  throws ServerArchipelException {
        CustomerInventoryCount cic = obj;
        // For the distribution point, only the department details are loaded, through
        // loadDepartmentInfo.
        pdDistributionPoint.loadDepartmentInfo(trans, cic.getDistributionPoint());
        pdProduct.loadInfo(trans, cic.getProduct());
        pdSizeDefinition.loadInfo(trans, cic.getSizeDefinition());
        pdFinishingMethod.loadInfo(trans, cic.getFinishingMethod());
    }

    /**
     * No property name maps to a column: every call throws IllegalArgumentException naming the
     * property.
     */
    public String getDBColumnByProperty(String propertyName) {
        throw new IllegalArgumentException("Wrong property : " + propertyName);
    }

    /**
     * Returns up to six dates for a customer, all on or before countDate: the most recent delivery
     * date first, then up to five most recent distinct pickup dates, newest first. Dates are
     * compared after trunc, so a bag tag dated later on countDate itself still counts.
     */
    public ArrayList<Date> getLast6BagTagsDatesForCustomer(Transaction trans, long customerID, Date countDate) throws ServerArchipelException {     
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Date> result = null;
        
        try{
            // Each branch sorts inside its subquery and then limits with rownum, so it keeps the
            // newest values rather than arbitrary ones: rownum < 2 keeps one delivery date and
            // rownum < 6 keeps five pickup dates. Distinct applies to the full pickup value, so
            // two pickups on one day at different times are separate entries. Example: with
            // countDate on day 10, deliveries on days 3 and 8, and pickups on days 2, 4, 6, 9 and
            // 12, the result is day 8, then days 9, 6, 4 and 2.
            stmt = con.prepareStatement("select * " +
                                          "  from (select bt.deliverydate " +
                                          "          from bagtag bt, distributionpoint dp, department d " +
                                          "         where bt.distributionpoint_id = dp.distributionpoint_id " +
                                          "           and dp.department_id = d.department_id " +
                                          "           and bt.deliverydate is not null " +
                                          "           and trunc(bt.deliverydate) <= ? " +
                                          "           and d.customer_id = ? " +
                                          "         order by bt.deliverydate desc) " +
                                          " where rownum < 2 " +
                                          "union all " +
                                          "select * " +
                                          "  from (select distinct bt.pickupdate " +
                                          "          from bagtag bt, distributionpoint dp, department d " +
                                          "         where bt.distributionpoint_id = dp.distributionpoint_id " +
                                          "           and dp.department_id = d.department_id " +
                                          "           and bt.pickupdate is not null " +
                                          "           and trunc(bt.pickupdate) <= ? " +
                                          "           and d.customer_id = ? " +
                                          "         order by bt.pickupdate desc) " +
                                          " where rownum < 6 ");
            // Positions 1 and 2 filter the delivery branch and positions 3 and 4 filter the pickup
            // branch; both branches get the same date and customer.
            stmt.setDate(1, countDate);
            stmt.setLong(2, customerID);
            stmt.setDate(3, countDate);
            stmt.setLong(4, customerID);            
            rs = stmt.executeQuery();            
            // If the customer has no qualifying delivery, the first branch adds nothing, and the
            // first entry is then the newest pickup date.
            result = new ArrayList<Date>(rs.getFetchSize());
            while (rs.next()){
                result.add(rs.getDate(1));
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Builds one count line per distribution point, product, size and finishing method for a
     * customer on countDate. dates[0] is the delivery date used for delivered quantities, and
     * dates[1] to dates[5] are the pickup dates whose soil count quantities fill five pickup
     * slots. A union query gathers product list lines with and without soil counts, plus saved
     * counts that have no product list line, and merges adjacent rows with the same four ids. A
     * second query then replaces shortage and delivery for lines that have no soil count line at
     * all.
     */
    public ArrayList getCustomerInventoryCountForDates(Transaction trans, ArrayList dates, long customerId, Date countDate, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            try{
                // The three UNION ALL branches share one column layout, numbered in the trailing
                // comments. The first branch returns one row per soil count line whose bag tag
                // pickup date is one of dates[1] to dates[5], with the keypad, heavy soil and
                // clean return counts summed as the pickup quantity. The second branch returns
                // each product list line once with pickup 0 and no date, so lines with no matching
                // soil count still appear. Both keep only lines that have a standard delivery line
                // and an active customer product list entry for the exact size or for the size
                // coded "*".
                String sqlStatement = 
                "select /*+index(plpd TIDXPRODUCTLISTPERDISTRIBPOINT)*/ nvl(cic.customerinventorycount_id, -1), " + //1
                "       plpd.productlistperdistribpoint_id, " +//2
                "       d.department_id, " +//3
                "       dp.distributionpoint_id, " +//4
                "       p.product_id, " +//5
                "       sd.sizedefinition_id, " +//6
                "       fm.finishingmethod_id, " +//7
                "       (scl.countkeypad + scl.countheavysoil + scl.countcleanreturn) pickup1Q, BT.PICKUPDATE, " + //8 9
                "        (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin != ?) circ, " +
                "        (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin != ? and rqa.sampleitem = 'N') chargeable, " +
                "        (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin = ?) loan, " +
                "        (select /*+index(dv XSPEEDDELIVERYVARIATIONS)*/ sum(dv.amount) from deliveryvariations dv " +
                "         where dv.origin = ? and dv.amount > 0 and dv.processed = 'N' " +
                "           and dv.distributionpoint_id = dp.distributionpoint_id " +
                "           and dv.product_id = p.product_id " +
                "           and dv.sizedefinition_id = sd.sizedefinition_id " +
                "           and dv.finishingmethod_id = fm.finishingmethod_id " +
                "           and trunc(dv.deliverydate) <= ?) shortage, " +
                "        (select /*+index(dh XSPEEDDELIVERYHISTORY)*/ sum(dh.amountdelivered) from deliveryhistory dh " +
                "         where dh.customer_link_id = ? " +
                "           and dh.department_link_id = d.department_id " +
                "           and dh.distributionpoint_link_id = dp.distributionpoint_id " +
                "           and dh.product_link_id = p.product_id " +
                "           and dh.sizedefinition_link_id = sd.sizedefinition_id " + 
                "           and dh.finishingmethod_id = fm.finishingmethod_id " +
                "           and trunc(dh.deliverydate) = ?) deliveryQ, " +
                " nvl(cic.count, 0), nvl(cic.action, 1), nvl(cic.adjustmentDV, 0), nvl(cic.adjustmentCPL, 0)," +
                "       d.departmentnumber, " +
                "       d.description, " +
                "       dp.distributionpointnumber, " +
                "       dp.description, " +
                "       p.code pcode, " +
                "       (select t.description from product_desc t where t.product_id = p.product_id and t.language_id = ?) pdesc, " +
                "       sd.code scode, " +
                "       (select t.description from sizedefinition_desc t where t.sizedefinition_id = sd.sizedefinition_id and t.language_id = ?) sddesc, " +
                "       fm.code, " +
                "       (select t.description from finishingmethod_desc t where t.finishingmethod_id = fm.finishingmethod_id and t.language_id = ?) fmdesc, " +
                " nvl(cic.processed, 'N'), " +
                " nvl(cic.delivery, 0), nvl(cic.pickup1, 0), nvl(cic.pickup2, 0), nvl(cic.pickup3, 0), nvl(cic.pickup4, 0), nvl(cic.pickup5, 0) " +
                " from productlistperdistribpoint plpd " +
                " left outer join customerinventorycount cic " +
                " on cic.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                " and cic.countdate = ?, " +
                " distributionpoint dp, department d, product p, sizedefinition sd, " + 
                " finishingmethod fm, soilcount sc, soilcountline scl, bagtag bt " +
                " where plpd.distributionpoint_id = dp.distributionpoint_id " +
                "   and dp.department_id = d.department_id " +
                "   and d.customer_id = ? " +
                "   and plpd.product_id = p.product_id " +
                "   and plpd.sizedefinition_id = sd.sizedefinition_id " +
                "   and plpd.finishingmethod_id = fm.finishingmethod_id " +
                "   and sc.distributionpoint_link_id = dp.distributionpoint_id " +
                "   and sc.bagtag_id = bt.bagtag_id " +
                "   and (trunc(bt.pickupdate) = ?\n" + 
                "    or trunc(bt.pickupdate) = ?\n" + 
                "    or trunc(bt.pickupdate) = ?\n" + 
                "    or trunc(bt.pickupdate) = ?\n" + 
                "    or trunc(bt.pickupdate) = ? ) \n" +
                "    and scl.soilcount_id = sc.soilcount_id\n" + 
                "    and scl.product_link_id = p.product_id\n" + 
                "    and scl.sizedefinition_link_id = sd.sizedefinition_id\n" + 
                "    and scl.finishingmethod_id = fm.finishingmethod_id\n" + 
                "    and exists (select 1 from standarddeliveryline sdl where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id)" +
                "    and exists (select 1 from productlistpercustomer plpc where" +
                "    plpc.customer_id = ? and plpc.product_id = plpd.product_id and plpc.finishingmethod_id = plpd.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive > ?" +
                "    and (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = (select sizedefinition_id from sizedefinition where code = ?)))" +
                "  union all " +
                " select nvl(cic.customerinventorycount_id, -1),\n" + 
                "  plpd.productlistperdistribpoint_id,\n" + 
                "  d.department_id,\n" + 
                "  dp.distributionpoint_id,\n" + 
                "  p.product_id,\n" + 
                "  sd.sizedefinition_id,\n" + 
                "  fm.finishingmethod_id,\n" + 
                " 0 pickup1Q, NULL, \n" + 
                "       (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin != ?) circ, " +
                "        (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin != ? and rqa.sampleitem = 'N') chargeable, " +
                "        (select sum(rqa.quantity) from rentalqtyadjustment rqa " +
                "         where rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id " +
                "           and rqa.adjustmentdate <= ? and rqa.origin = ?) loan, " +
                "        (select /*+index(dv XSPEEDDELIVERYVARIATIONS)*/ sum(dv.amount) from deliveryvariations dv " +
                "         where dv.origin = ? and dv.amount > 0 and dv.processed = 'N' " +
                "           and dv.distributionpoint_id = dp.distributionpoint_id " +
                "           and dv.product_id = p.product_id " +
                "           and dv.sizedefinition_id = sd.sizedefinition_id " +
                "           and dv.finishingmethod_id = fm.finishingmethod_id " +
                "           and trunc(dv.deliverydate) <= ?) shortage, " +
                "        (select /*+index(dh XSPEEDDELIVERYHISTORY)*/ sum(dh.amountdelivered) from deliveryhistory dh " +
                "         where dh.customer_link_id = ? " +
                "           and dh.department_link_id = d.department_id " +
                "           and dh.distributionpoint_link_id = dp.distributionpoint_id " +
                "           and dh.product_link_id = p.product_id " +
                "           and dh.sizedefinition_link_id = sd.sizedefinition_id " + 
                "           and dh.finishingmethod_id = fm.finishingmethod_id " +
                "           and trunc(dh.deliverydate) = ?) deliveryQ, " +
                " nvl(cic.count, 0), nvl(cic.action, 1), nvl(cic.adjustmentDV, 0), nvl(cic.adjustmentCPL, 0), d.departmentnumber,\n" + 
                "  d.description,\n" +                 
                "  dp.distributionpointnumber," + 
                "  dp.description," + 
                "  p.code pcode," +
                " (select t.description from product_desc t where t.product_id = p.product_id and t.language_id = ?) pdesc," + 
                "  sd.code scode," + 
                "  (select t.description from sizedefinition_desc t where t.sizedefinition_id = sd.sizedefinition_id and t.language_id = ?) sddesc," + 
                "  fm.code," + 
                "  (select t.description from finishingmethod_desc t where t.finishingmethod_id = fm.finishingmethod_id and t.language_id = ?) fmdesc," +
                "  nvl(cic.processed, 'N'), " +
                " nvl(cic.delivery, 0), nvl(cic.pickup1, 0), nvl(cic.pickup2, 0), nvl(cic.pickup3, 0), nvl(cic.pickup4, 0), nvl(cic.pickup5, 0) " +
                " from productlistperdistribpoint plpd" + 
                "  left outer join customerinventorycount cic" + 
                "  on cic.productlistperdistribpoint_id =  plpd.productlistperdistribpoint_id" + 
                "  and cic.countdate = ?," +
                "  distributionpoint dp, department d, product p, sizedefinition sd, finishingmethod fm" + 
                "  where plpd.distributionpoint_id = dp.distributionpoint_id" + 
                "  and dp.department_id = d.department_id" + 
                "  and d.customer_id = ?" +
                "  and plpd.product_id = p.product_id" + 
                "  and plpd.sizedefinition_id = sd.sizedefinition_id" + 
                "  and plpd.finishingmethod_id = fm.finishingmethod_id" + 
                "  and exists (select 1 from standarddeliveryline sdl where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id)" + 
                "  and exists (select 1" + 
                "  from productlistpercustomer plpc where plpc.customer_id = ? and plpc.product_id = plpd.product_id" +
                "   and plpc.finishingmethod_id = plpd.finishingmethod_id" + 
                "  and plpc.dateactive <= ? and plpc.dateinactive > ? and (plpc.sizedefinition_id = plpd.sizedefinition_id or " + 
                "  plpc.sizedefinition_id = (select sizedefinition_id from sizedefinition where code = ?)))";
                // Extra conditions from sc are appended to the second branch only, because that
                // branch's WHERE clause is the last one in the string so far; the first branch
                // gets none.
                String sqlWhere = getSQLWhere(sc);
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" and " + sqlWhere);
                }
                // Additional query for leftovers - needed in case when inventory is counted for the first time and there are no entries in the 
                // productListPerDistributionPoint table.
                sqlStatement += (" union all " +
                " select cic.customerinventorycount_id, " + //1
                "       -1, " +//2
                "       d.department_id, " +//3
                "       dp.distributionpoint_id, " +//4
                "       p.product_id, " +//5
                "       sd.sizedefinition_id, " +//6
                "       fm.finishingmethod_id, " +//7
                "       0 pickup1Q, NULL, " + //8 9
                "       0 circ, " + //10
                "       0 chargeable, " + //11
                "       0 loan, " + //12 
                "       0 shortage, " + //13
                "       0 deliveryQ, " + //14
                "       cic.count, " +
                "      cic.action, " +
                "      cic.adjustmentDV, " +
                "cic.adjustmentCPL, " +                 
                "       d.departmentnumber, " +
                "       d.description, " +
                "       dp.distributionpointnumber, " +
                "       dp.description, " +
                "       p.code pcode, " +
                "       (select t.description " +
                "          from product_desc t " +
                "         where t.product_id = p.product_id " +
                "           and t.language_id = ?) pdesc, " +
                "       sd.code scode, " +
                "       (select t.description " +
                "          from sizedefinition_desc t " +
                "         where t.sizedefinition_id = sd.sizedefinition_id " +
                "           and t.language_id = ?) sddesc, " +
                "       fm.code, " +
                "       (select t.description " +
                "          from finishingmethod_desc t " +
                "         where t.finishingmethod_id = fm.finishingmethod_id " +
                "           and t.language_id = ?) fmdesc, " +
                "       cic.processed, " +
                "       cic.delivery, cic.pickup1, cic.pickup2, cic.pickup3, cic.pickup4, cic.pickup5 " +
                "  from customerinventorycount     cic, " +
                "       distributionpoint          dp, " +
                "       department                 d, " +
                "       product                    p, " +
                "       sizedefinition             sd, " +
                "       finishingmethod            fm " +
                " where cic.distributionpoint_id = dp.distributionpoint_id " + 
                "   and dp.department_id = d.department_id " +
                "   and d.customer_id = ? " +
                "   and cic.product_id = p.product_id " + 
                "   and cic.sizedefinition_id = sd.sizedefinition_id " + 
                "   and cic.finishingmethod_id = fm.finishingmethod_id " + 
                "   and cic.countdate = ? " + 
                "   and cic.productlistperdistribpoint_id is null");
                
                // The same conditions are appended to the third branch, so their values are bound
                // twice further down.
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" and " + sqlWhere);
                }
                // Sorting by the four ids brings all rows of one line together across the three
                // branches. The merge loop below relies on rows with equal ids being adjacent.
                sqlStatement =  sqlStatement.concat
                (" order by distributionpoint_id, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID ");
                
                stmt = con.prepareStatement(sqlStatement);
                int i = 1;
                // The session language selects the product, size and finishing method
                // descriptions, and it is attached to the description objects built below.
                Language lang = getSession().getCurrentLanguage();
                
                // Bindings follow the placeholder order of the first branch. Each of the three
                // adjustment subqueries takes countDate and origin 2: circulating and chargeable
                // exclude that origin, and loans take only that origin. Then the shortage subquery
                // takes origin 5 and countDate, and the delivery history subquery takes customerId
                // and dates[0].
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setLong(i++, 5);
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                
                // When dates is null or empty, ABSUtil.getABSMaxDate() is bound here instead, so
                // every placeholder gets a value; each missing pickup date below gets the same
                // value.
                stmt.setDate(i++, (dates != null && dates.size() > 0) ? (Date)dates.get(0) : ABSUtil.getABSMaxDate());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                // countDate joins only the saved counts of that date. A line without one gets the
                // nvl defaults: id -1, count 0, action 1 and zeros elsewhere.
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                // Pickup slots 1 to 5 take dates[1] to dates[5]. With three dates, for example,
                // only dates[1] and dates[2] are real, and the positions for slots 3 to 5 get the
                // maximum date.
                stmt.setDate(i++, (dates != null && dates.size() > 1) ? (Date)dates.get(1) : ABSUtil.getABSMaxDate());
                stmt.setDate(i++, (dates != null && dates.size() > 2) ? (Date)dates.get(2) : ABSUtil.getABSMaxDate());
                stmt.setDate(i++, (dates != null && dates.size() > 3) ? (Date)dates.get(3) : ABSUtil.getABSMaxDate());
                stmt.setDate(i++, (dates != null && dates.size() > 4) ? (Date)dates.get(4) : ABSUtil.getABSMaxDate());
                stmt.setDate(i++, (dates != null && dates.size() > 5) ? (Date)dates.get(5) : ABSUtil.getABSMaxDate());
                // Customer product list check: the customer, countDate for both dateactive and
                // dateinactive, and the size code "*" as the size alternative.
                stmt.setLong(i++, customerId);
                stmt.setDate(i++, countDate);
                stmt.setDate(i++, countDate);
                stmt.setString(i++, "*");                       
                
                // Second branch: the same ten aggregate parameters, three languages, count date
                // and customer as the first branch, but no pickup dates, because this branch has
                // no soil count join.
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setLong(i++, 5);
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                
                stmt.setDate(i++, (dates != null && dates.size() > 0) ? (Date)dates.get(0) : ABSUtil.getABSMaxDate());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                stmt.setLong(i++, customerId);
                stmt.setDate(i++, countDate);
                stmt.setDate(i++, countDate);
                stmt.setString(i++, "*");                
                // Conditions for the second branch are bound from position i, and i then moves on
                // by the number of conditions. The later positions line up only if each condition
                // has exactly one placeholder.
                if (sqlWhere != null) {                              
                    doBindVariables(i, stmt, sc);     
                    i += sc.getConditions().size();                    
                }   
                
                // Third branch: three languages, then the customer and the count date, in that
                // order.
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, customerId);
                stmt.setDate(i++, countDate);
                
                // The same conditions again, for the copy appended after the third branch.
                if (sqlWhere != null) {                              
                    doBindVariables(i, stmt, sc);     
                    i += sc.getConditions().size();
                }   
                
                rs = stmt.executeQuery();
                ArrayList counts = new ArrayList(rs.getFetchSize());
                
                // The keys of the line being built; -1 means no line has been started yet.
                long prev_distributionPointId = -1;
                long prev_prodId = -1;
                long prev_sizeId = -1;
                long prev_fmId = -1;
                long distributionPointId = -1;
                long prodId = -1;
                long sizeId = -1;
                long fmId = -1;
                Date bagTagDate = null;
                
                CustomerInventoryCount cic = null;
                
                // Each row either continues the current line, when its four ids equal the previous
                // ones, or closes that line and starts a new one.
                while (rs.next()){
                    i = 1;
                    distributionPointId = rs.getLong(4);
                    prodId  = rs.getLong(5);
                    sizeId = rs.getLong(6);
                    fmId = rs.getLong(7);
                    if ((distributionPointId == prev_distributionPointId) && (prodId == prev_prodId) && //check if current aggregate
                        (sizeId == prev_sizeId) && (fmId == prev_fmId)){ // the same as previous                        
                        // Example: dates holds a delivery date and pickup dates P1 to P5, and slot
                        // 1 already holds 7 from a row dated P2. A further row for the same line
                        // dated P2 with quantity 3 adds 3 to slot 1, making it 10.
                        int pickupQty = rs.getInt(8);
                        bagTagDate = rs.getDate(9);
                        ArrayList pickUpQtys = cic.getPickUpQty();                        
                        for (int j = 0; j < 5; j++) {                            
                            // A pickup slot j is added to only when dates has more than j+1
                            // entries and the bag tag date equals dates[j+1]. Quantities from
                            // several soil counts on the same date are summed into the slot.
                            if (((dates != null) && (dates.size() > j + 1)) && (ABSUtil.compareSQLDates(bagTagDate, (Date)dates.get(j + 1)) == 0)){                
                                    pickUpQtys.set(j, pickupQty + (Long)pickUpQtys.get(j));
                            }
                        }
                        // Re-reads column 9, then walks columns 10 to 18 (circulating through
                        // adjustmentCPL) with the same running index as the first-row path.
                        i = 9;
                        bagTagDate = rs.getDate(i++);
                        // only fill in the quantities that are still empty for this aggregate
                        if (cic.getCirculatingQty() == 0) {
                            // The i++ in each else part skips a column that is not read, so the
                            // next read stays on its own column.
                            cic.setCirculatingQty(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getChargeableInvQty() == 0) {
                            cic.setChargeableInvQty(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getLoansQty() == 0) {
                            cic.setLoansQty(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getShortage() == 0) {
                            cic.setShortage(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getDeliveryQty() == 0) {
                            cic.setDeliveryQty(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        // Count, action and the two adjustments follow the same rule. Because of
                        // nvl in the SQL, rows of an unsaved line bring count 0 and action 1.
                        if (cic.getCount() == 0) {
                            cic.setCount(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getAction() == 0) {
                            cic.setAction(rs.getInt(i++));
                        } else {
                            i++;
                        }
                        if (cic.getAdjustmentDV() == 0) {
                            cic.setAdjustmentDV(rs.getLong(i++));
                        } else {
                            i++;
                        }
                        if (cic.getAdjustmentCPL() == 0) {
                            cic.setAdjustmentCPL(rs.getLong(i++));
                        } else {
                            i++;
                        }
                    }
                    else{
                        // A finished line is added only when a different key appears, so each line
                        // is added once, after all its rows are merged.
                        if (cic != null)
                            counts.add(cic);
                        // Column 1 is the saved count's id, or -1 when none exists.
                        // saveCustomerInventoryCount inserts ids of 0 or less and updates the
                        // rest.
                        cic = new CustomerInventoryCount(rs.getLong(i++));
                        // Third-branch rows carry -1 here, not NULL, so wasNull is false and the
                        // line gets a product list reference with id -1. On save, a positive count
                        // id with such a reference takes the path that finds or creates the
                        // product list entries first.
                        cic.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(i++)));
                        if (rs.wasNull()){
                            cic.setProductListPerDistributionPoint(null);
                        }
                        Department dep = new Department(rs.getLong(i++));
                        DistributionPoint dp = new DistributionPoint(rs.getLong(i++));
                        Product prod = new Product(rs.getLong(i++));
                        SizeDefinition sd = new SizeDefinition(rs.getLong(i++));
                        FinishingMethod fm = new FinishingMethod(rs.getLong(i++));
                        
                        // Five pickup slots start at zero as Long values; slot j corresponds to
                        // dates[j+1].
                        ArrayList pickUpQtys = new ArrayList();  
                        for (int j = 0; j < 5; j++) {
                            pickUpQtys.add(0l);                            
                        }
                        cic.setPickUpQty(pickUpQtys);
                        // Example: with dates [D, P1, P2], a first row dated P1 with quantity 7
                        // fills slot 0, and a row dated P2 would fill slot 1. Slots 2 to 4 stay 0,
                        // because the loop tests dates.size() > j + 1 and that holds only for j of
                        // 0 and 1.
                        long pickupQty = rs.getLong(i++);
                        bagTagDate = rs.getDate(i++);
                        for (int j = 0; j < 5; j++) {
                            if (((dates != null) && (dates.size() > j + 1)) && (ABSUtil.compareSQLDates(bagTagDate, (Date)dates.get(j + 1)) == 0)){                
                                    pickUpQtys.set(j, pickupQty);
                            }
                        }

                        // Columns 10 to 14 hold circulating, chargeable, loans, shortage and
                        // delivery; the second query below may replace the last two.
                        cic.setCirculatingQty(rs.getLong(i++));
                        cic.setChargeableInvQty(rs.getLong(i++));
                        cic.setLoansQty(rs.getLong(i++));
                        cic.setShortage(rs.getLong(i++));
                        cic.setDeliveryQty(rs.getLong(i++));
                        cic.setCount(rs.getLong(i++));
                        cic.setAction(rs.getInt(i++));
                        // The same derived flag as in loadInfo.
                        cic.setCircInvProcessed(cic.getAction() == 5 || cic.getAction() == 7 || cic.getAction() == 8);
                        cic.setAdjustmentDV(rs.getLong(i++));  
                        cic.setAdjustmentCPL(rs.getLong(i++));  
                        // The department and distribution point get their numbers and descriptions
                        // here, and the department is attached to the distribution point, so
                        // callers have them without calling loadDetails.
                        dep.setNumber(rs.getLong(i++));
                        dep.setDescription(rs.getString(i++));
                        dp.setDistributionPointNumber(rs.getLong(i++));
                        dp.setDescription(rs.getString(i++));
                        dp.setDepartment(dep);
                        cic.setDistributionPoint(dp);
                        prod.setCode(rs.getString(i++));
                        // Each description is stored for the session language only.
                        prod.addDescription(new DescriptionObject('X', lang, rs.getString(i++)));                    
                        cic.setProduct(prod);

                        sd.setCode(rs.getString(i++));
                        sd.addDescription(new DescriptionObject('X', lang, rs.getString(i++)));
                        cic.setSizeDefinition(sd);
                        fm.setCode(rs.getString(i++));
                        fm.addDescription(new DescriptionObject('X', lang, rs.getString(i++)));
                        cic.setFinishingMethod(fm);
                        // In the first two branches, processed comes with the nvl default N.
                        cic.setProcessed((rs.getString(i++)).equals("Y"));
                        // The last six columns are delivery and pickup1 to pickup5 as saved, in
                        // the layout that createOrStore writes back.
                        ArrayList checkedDates = new ArrayList();
                        for (int j = 0; j < 6; j++) {
                            checkedDates.add(rs.getInt(i++));
                        }
                        cic.setCheckedDates(checkedDates);
                        // The previous ids are updated only when a new line starts, because merged
                        // rows have the same ids anyway.
                        prev_distributionPointId = distributionPointId;
                        prev_prodId = prodId;
                        prev_sizeId = sizeId;
                        prev_fmId = fmId;  
                    }
                }//end while (rs.next())
                
                // The last line is never followed by a different key, so it is added after the
                // loop.
                counts.add(cic);
                
                // now run query for shortage and delivery and add it to those CustomerInvetoryCount objects
                sqlStatement =
               "select nvl(cic.customerinventorycount_id, -1),\n" + 
               "       plpd.productlistperdistribpoint_id,\n" + 
               "       d.department_id,\n" + 
               "       dp.distributionpoint_id,\n" + 
               "       p.product_id,\n" + 
               "       sd.sizedefinition_id,\n" + 
               "       fm.finishingmethod_id,\n" + 
               "       d.departmentnumber,\n" + 
               "       d.description,\n" + 
               "       dp.distributionpointnumber,\n" + 
               "       dp.description,\n" + 
               "       p.code pcode,\n" + 
               "       (select t.description\n" + 
               "          from product_desc t\n" + 
               "         where t.product_id = p.product_id\n" + 
               "           and t.language_id = ?) pdesc,\n" + 
               "       sd.code scode,\n" + 
               "       (select t.description\n" + 
               "          from sizedefinition_desc t\n" + 
               "         where t.sizedefinition_id = sd.sizedefinition_id\n" + 
               "           and t.language_id = ?) sddesc,\n" + 
               "       fm.code,\n" + 
               "       (select t.description\n" + 
               "          from finishingmethod_desc t\n" + 
               "         where t.finishingmethod_id = fm.finishingmethod_id\n" + 
               "           and t.language_id = ?) fmdesc,\n" + 
               "       (select sum(rqa.quantity)\n" + 
               "          from rentalqtyadjustment rqa\n" + 
               "         where rqa.productlistperdistribpoint_id =\n" + 
               "               plpd.productlistperdistribpoint_id\n" + 
               "           and rqa.adjustmentdate <=\n" + 
               "               ? \n" + 
               "           and rqa.origin != ?) circ,\n" + 
               "       (select sum(rqa.quantity)\n" + 
               "          from rentalqtyadjustment rqa\n" + 
               "         where rqa.productlistperdistribpoint_id =\n" + 
               "               plpd.productlistperdistribpoint_id\n" + 
               "           and rqa.adjustmentdate <=\n" + 
               "               ? \n" + 
               "           and rqa.origin != ? \n" + 
               "           and rqa.sampleitem = 'N') chargeable,\n" + 
               "       (select sum(rqa.quantity)\n" + 
               "          from rentalqtyadjustment rqa\n" + 
               "         where rqa.productlistperdistribpoint_id =\n" + 
               "               plpd.productlistperdistribpoint_id\n" + 
               "           and rqa.adjustmentdate <=\n" + 
               "               ? \n" + 
               "           and rqa.origin = ?) loan,\n" + 
               "       (select sum(dv.amount)\n" + 
               "          from deliveryvariations dv\n" + 
               "         where dv.origin = ? \n" + 
               "           and dv.amount > 0\n" + 
               "           and dv.processed = 'N'\n" + 
               "           and dv.distributionpoint_id = dp.distributionpoint_id\n" + 
               "           and dv.product_id = p.product_id\n" + 
               "           and dv.sizedefinition_id = sd.sizedefinition_id\n" + 
               "           and dv.finishingmethod_id = fm.finishingmethod_id\n" + 
               "           and trunc(dv.deliverydate) <=\n" + 
               "               ? ) shortage,\n" + 
               "       (select sum(dh.amountdelivered)\n" + 
               "          from deliveryhistory dh\n" + 
               "         where dh.customer_link_id = ? \n" + 
               "           and dh.department_link_id = d.department_id\n" + 
               "           and dh.distributionpoint_link_id = dp.distributionpoint_id\n" + 
               "           and dh.product_link_id = p.product_id\n" + 
               "           and dh.sizedefinition_link_id = sd.sizedefinition_id\n" + 
               "           and dh.finishingmethod_id = fm.finishingmethod_id\n" + 
               "           and trunc(dh.deliverydate) =\n" + 
               "               ? ) deliveryQ,\n" + 
               "       0 pickup1Q,\n" + 
               "       0 pickup2Q,\n" + 
               "       0 pickup3Q,\n" + 
               "       0 pickup4Q,\n" + 
               "       0 pickup5Q,\n" + 
               "       nvl(cic.count, 0),\n" + 
               "       nvl(cic.action, 1),\n" + 
               "       nvl(cic.adjustmentDV, 0),\n" + 
               "       nvl(cic.adjustmentCPL, 0),\n" +  
               "       nvl(cic.processed, 'N'),\n" + 
               "       nvl(cic.delivery, 0),\n" + 
               "       nvl(cic.pickup1, 0),\n" + 
               "       nvl(cic.pickup2, 0),\n" + 
               "       nvl(cic.pickup3, 0),\n" + 
               "       nvl(cic.pickup4, 0),\n" + 
               "       nvl(cic.pickup5, 0)\n" + 
               "  from productlistperdistribpoint plpd\n" + 
               "  left outer join customerinventorycount cic\n" + 
               "    on cic.productlistperdistribpoint_id =\n" + 
               "       plpd.productlistperdistribpoint_id\n" + 
               "   and cic.countdate =\n" + 
               "       ? ,\n" + 
               " distributionpoint dp, department d, product p, sizedefinition sd,\n" + 
               " finishingmethod fm\n" + 
               " where plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
               "   and dp.department_id = d.department_id\n" + 
               "   and d.customer_id = ? \n" + 
               "   and plpd.product_id = p.product_id\n" + 
               "   and plpd.sizedefinition_id = sd.sizedefinition_id\n" + 
               "   and plpd.finishingmethod_id = fm.finishingmethod_id\n" + 
               "   and exists (select 1\n" + 
               "          from standarddeliveryline sdl\n" + 
               "         where sdl.productlistperdistribpoint_id =\n" + 
               "               plpd.productlistperdistribpoint_id)\n" + 
               "   and exists\n" + 
               " (select 1\n" + 
               "          from productlistpercustomer plpc\n" + 
               "         where plpc.customer_id = ? \n" + 
               "           and plpc.product_id = plpd.product_id\n" + 
               "           and plpc.finishingmethod_id = plpd.finishingmethod_id\n" + 
               "           and plpc.dateactive <=\n" + 
               "               ? \n" + 
               "           and plpc.dateinactive >\n" + 
               "               ? \n" + 
               "           and (plpc.sizedefinition_id = plpd.sizedefinition_id or\n" + 
               "               plpc.sizedefinition_id =\n" + 
               "               (select sizedefinition_id\n" + 
               "                   from sizedefinition\n" + 
               "                  where code = '*')))\n" + 
               "   and (select scl.soilcountline_id\n" + 
               "          from soilcount sc, soilcountline scl, bagtag bt\n" + 
               "         where sc.distributionpoint_link_id = dp.distributionpoint_id\n" + 
               "           and sc.bagtag_id = bt.bagtag_id\n" + 
               "           and scl.soilcount_id = sc.soilcount_id\n" + 
               "           and scl.product_link_id = p.product_id\n" + 
               "           and scl.sizedefinition_link_id = sd.sizedefinition_id\n" + 
               "           and scl.finishingmethod_id = fm.finishingmethod_id\n" + 
               "           and rownum = 1) is null\n" + 
               " order by departmentnumber, distributionpointnumber, pcode, scode";
                
                // Second query: the customer's product list lines that have no soil count line at
                // all for their distribution point, product, size and finishing method. It selects
                // all aggregates, but only shortage and delivery are used. The first statement and
                // result set are closed before the variables are reused, and the new ones are
                // closed in finally. The size code "*" is written into this SQL instead of being
                // bound, and the criteria in sc are not applied.
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);
                i = 1;
                
                // There are 19 bindings, in placeholder order. Three languages go to the
                // description subqueries, then the three adjustment pairs with origin 2, then
                // origin 5 and countDate for shortage, then customerId and dates[0] for delivery
                // history. Last come countDate for the count join, customerId for the department
                // and again for the product list check, and countDate twice for its active range.
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setLong(i++, lang.getID());
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setDate(i++, countDate);
                stmt.setInt(i++, 2);
                stmt.setLong(i++, 5L);
                
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                stmt.setDate(i++, (dates != null && dates.size() > 0) ? (Date)dates.get(0) : ABSUtil.getABSMaxDate());
                stmt.setDate(i++, countDate);
                stmt.setLong(i++, customerId);
                stmt.setLong(i++, customerId);
                stmt.setDate(i++, countDate);
                stmt.setDate(i++, countDate);
                
                rs = stmt.executeQuery();
                
                CustomerInventoryCount cic2 = new CustomerInventoryCount();
                
                // Each row becomes a count that holds only the four keys, shortage and delivery.
                ArrayList deliveryRows = new ArrayList(rs.getFetchSize());
                while (rs.next()){
                    cic2 = new CustomerInventoryCount();
                    // Columns 4 to 7 are the four ids; columns 21 and 22, read by position, are
                    // shortage and deliveryQ.
                    i = 4;
                    DistributionPoint dp = new DistributionPoint(rs.getLong(i++));
                    Product prod = new Product(rs.getLong(i++));
                    SizeDefinition sd = new SizeDefinition(rs.getLong(i++));
                    FinishingMethod fm = new FinishingMethod(rs.getLong(i++));
                    cic2.setDistributionPoint(dp);
                    cic2.setProduct(prod);
                    cic2.setSizeDefinition(sd);
                    cic2.setFinishingMethod(fm);
                    cic2.setShortage(rs.getLong(21));
                    cic2.setDeliveryQty(rs.getLong(22));
                    deliveryRows.add(cic2);
                }
                
                Iterator ita = counts.iterator();
                Iterator itb = deliveryRows.iterator();
                CustomerInventoryCount c1, c2;
                // Rows are matched on all four ids, and the two values replace what the first
                // query already set. A matched row is removed so it is never counted twice. Rows
                // with no matching aggregate are dropped, not returned.
                while (ita.hasNext()){
                // A new iterator for each line scans only the rows still unmatched; the previous
                // iterator is already exhausted.
                itb = deliveryRows.iterator();
                    c1 = (CustomerInventoryCount) ita.next();
                    while(itb.hasNext()){
                        c2 = (CustomerInventoryCount) itb.next();
                        if ((c1.getDistributionPoint().getID() == c2.getDistributionPoint().getID()) && 
                            (c1.getProduct().getID() == c2.getProduct().getID()) &&
                            (c1.getSizeDefinition().getID() == c2.getSizeDefinition().getID()) &&
                            (c1.getFinishingMethod().getID() == c2.getFinishingMethod().getID())){
                                // These replace the values set from the first query for the same
                                // line.
                                c1.setShortage(c2.getShortage());
                                c1.setDeliveryQty(c2.getDeliveryQty());
                                itb.remove();
                        }
                    }
                }

                // The lines keep the order of the first query: by distribution point, product,
                // size and finishing method ids.
                return counts;
            }catch(SQLException e){
                // Only SQLException is caught here. Other exceptions, such as a ClassCastException
                // from a non-Date entry in dates, pass to the caller after finally closes the
                // statement.
                ExceptionHandlerServer.handle(e);
            }
        }finally{
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without throwing.
        return null;
    }

    /**
     * Writes each count for the customer's countDate. New counts (id 0 or less) are inserted as
     * they are. Saved counts linked to a product list entry with a positive id are updated. Saved
     * counts without such a link first get a customer product list entry and a distribution point
     * product list entry, each created when missing, and are then linked and updated.
     */
    public void saveCustomerInventoryCount(Transaction trans, long customerID, Date countDate, ArrayList<CustomerInventoryCount> cicArray) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            Iterator<CustomerInventoryCount> it = cicArray.iterator();
            while (it.hasNext()){
                CustomerInventoryCount cic = it.next(); 
                // The count date is set on every item before writing, replacing any date it
                // already carried.
                cic.setCountDate(countDate);
                // getCustomerInventoryCountForDates gives id -1 to lines with no saved count, so
                // those lines are inserted here.
                if ((cic.getID() <= 0)){
                    // CIC needs to be inserted into DB:
                    create(trans, cic);  //insert data into inventoryCount table for new Entry                    
                }else{
                    // This test sends both a null link and the id -1 reference of third-branch
                    // lines to the path below.
                    if (cic.getProductListPerDistributionPoint()!= null && cic.getProductListPerDistributionPoint().getID() > 0){                        
                        store(trans, cic);
                    }else{
                        // create the customer product list entry if it does not exist yet
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, countDate, customerID, 
                                                                                                         cic.getProduct().getID(), 
                                                                                                         cic.getSizeDefinition().getID(), 
                                                                                                         cic.getFinishingMethod().getID());
                        // The lookup uses countDate, product, size and finishing method. When it
                        // returns null, a new entry is created for the customer, active from
                        // countDate up to the maximum date.
                        if (plpc == null){
                            // The defaults are read by position: index 0 is the billing method, 1
                            // the minimum turnaround, 2 the soil count method and 3 charge excess.
                            // The list must hold all four as Integers.
                            ArrayList defaultVals = pdProductListPerCustomer.getDefaultValuesForStockTakeInsert(trans, customerID, cic.getProduct().getID());
                            // The entry starts with id -1. create returns the generated id, which
                            // is written back below because the standard delivery line later needs
                            // it.
                            plpc = new ProductListPerCustomer(-1);
                            plpc.setCustomer(new Customer(customerID));
                            
                            plpc.setProduct(new Product(cic.getProduct().getID()));
                            plpc.setSizeDefinition(new SizeDefinition(cic.getSizeDefinition().getID()));
                            plpc.setFinishingMethod(new FinishingMethod(cic.getFinishingMethod().getID()));
                            plpc.setDateActive(countDate);
                            plpc.setDateInactive(ABSUtil.getABSMaxDate()); 
                            plpc.setBillingMethod((Integer)defaultVals.get(0));
                            plpc.setSoilCountMethod((Integer)defaultVals.get(2));
                            plpc.setMinimumTurnAround(((Integer)defaultVals.get(1)).intValue());
                            plpc.setChargeExcess((Integer)defaultVals.get(3));
                            plpc.setCodeUniquely(false);
                            plpc.setOnSiteInventoryCount(true);
                            plpc.setPercentageAfterDepreciation(0);
                            plpc.setSrcMethod(0);
                            plpc.setCleanCount(false);
                            plpc.setSrcPercentageInventory(0);
                            plpc.setSrcPercentageSoilCount(0);
                            plpc.setSrcFrequency(0);
                            plpc.setSrcQuantity(0);
                            plpc.setChargeStockRoomInventory(false);
                            plpc.setMinimumQuantity(0);
                            plpc.setQtyFreeOfCharge(0);
                            plpc.setCustomBundleSize(0);
                            plpc.setDelayedEvenExchange(4);
                            plpc.setChargeOverUse(false);
                            plpc.setChangesPerWeek(false);
                            plpc.setDeliverReplaceQty(false);
                            plpc.setMinFrequency(1);
                            plpc.setAutoReplAfterLifeTime(false);
                            plpc.setAutomaticSales(false);
                            plpc.setCustomerRelated(false);
                            plpc.setRentPriceFrequency(false);
                            plpc.setChargeRentInactiveSeason(false);
                            plpc.setQuantityReturned(0);
                            plpc.setStraightEvenExchange(false);
                            plpc.setSpecificPutUpType(0);
                            plpc.setInventoryBillingType(0);
                            plpc.setFreeQtyFrequency(0);
                            plpc.setReturnStockAllowed(false);
                            plpc.setMaxWashes(0);
                            long plpcid = pdProductListPerCustomer.create(trans, plpc);
                            plpc.setID(plpcid);
                        }
                                                                                                                       
                        // Looked up by the count's distribution point, product, size and finishing
                        // method, whether or not the customer entry above was just created.
                        ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getPLPD(trans, cic.getDistributionPoint().getID(), cic.getProduct().getID(), cic.getSizeDefinition().getID(), cic.getFinishingMethod().getID());
                                                                                                
                        // Only a newly created distribution point product list entry leads to the
                        // standard delivery check below; an existing entry is linked as found.
                        if (plpd == null ){
                            plpd = new ProductListPerDistributionPoint(-1);
                            plpd.setDistributionPoint(new DistributionPoint(cic.getDistributionPoint().getID()));
                            plpd.setProduct(new Product(cic.getProduct().getID()));
                            plpd.setSizeDefinition(new SizeDefinition(cic.getSizeDefinition().getID()));
                            plpd.setFinishingMethod(new FinishingMethod(cic.getFinishingMethod().getID()));
                            plpd.setOrderingMethod((byte) 2);
                            plpd.setHolydayUsageFactor(100);      
                            // figure out max sequence
                            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(trans,cic.getDistributionPoint().getID()) + 1;
                            // The new entry goes after the distribution point's highest count
                            // sequence: a current maximum of 12 gives 13.
                            plpd.setCountSequence((short)seq);
                            // The generated id is written back so that the standard delivery line
                            // and the count link below refer to the saved row.
                            long plpdid = pdProductListPerDistributionPoint.create(trans, plpd);
                            plpd.setID(plpdid);
                           // check delivery schemes
                            StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(trans, cic.getDistributionPoint().getID(), cic.getProduct().getID(), cic.getSizeDefinition().getID(), cic.getFinishingMethod().getID(), countDate);
                            // A standard delivery line is created only when none exists for these
                            // ids at countDate and the distribution point has a standard delivery,
                            // that is, when getDeliveryStandardForDistributionPoint returns a
                            // positive id.
                            if (sdl == null){                        
                                long sdId = pdStandardDelivery.getDeliveryStandardForDistributionPoint(trans, cic.getDistributionPoint().getID());
                                if (sdId > 0){
                                    sdl = new StandardDeliveryLine(-1);
                                    sdl.setStandardDelivery(new StandardDelivery(sdId));
                                    sdl.setProductListPerDistrPoint(plpd);
                                    sdl.setFixedRentQuantity(0);
                                    // Links the line to the customer product list entry found or
                                    // created above; plpc is non-null here in both cases.
                                    sdl.setProductListPerCustomerID(plpc.getID());
                                    sdl.setRenewalStandardDeliveryLineID(0);
                                    sdl.setDateActive(countDate);
                                    sdl.setDateInactive(ABSUtil.getABSMaxDate());
                                    // When the customer has delivery schemes, the first one in the
                                    // returned list supplies the weekly scheme. Otherwise the line
                                    // is created without a scheme and without amounts.
                                    ArrayList cdschemes = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(trans, customerID);
                                    if ((cdschemes != null) && (cdschemes.size() > 0)){
                                        CustomerDeliverySchemePerWeek cds = pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(trans, customerID, ((DeliveryScheme)cdschemes.get(0)).getID(), false);
                                        sdl.setDeliveryScheme(cds);
                                        // The amount lists are created if the line has none, so
                                        // the loop below can add to them.
                                        if (sdl.getAllAmounts() == null){
                                           sdl.setAllAmounts(new ArrayList());
                                        }
                                        if (sdl.getAllAmountsDetails() == null){
                                           sdl.setAllAmountsDetails(new ArrayList());
                                        }
                                        // Adds one zero amount for each day of the scheme, both as
                                        // an AmountPerDay and as a detail row keyed by the day
                                        // number, so the line starts with nothing scheduled.
                                        if ((cds != null) && (cds.getAllDays() != null)) {
                                            Iterator itAm = cds.getAllDays().iterator();                            
                                            while (itAm.hasNext()){
                                                 Day d = (Day)itAm.next();
                                                 AmountPerDay amountPerDay =  new AmountPerDay(d, 0);
                                                 amountPerDay.setDayNumber(d.getDayNumber());
                                                 sdl.getAllAmounts().add(amountPerDay);
                                                 StandardDeliveryAmntDetails sda =  new StandardDeliveryAmntDetails(Byte.valueOf(d.getDayNumber()).intValue(), 0);
                                                 sda.setStandardDeliveryLine(sdl);
                                                 sdl.getAllAmountsDetails().add(sda);
                                             }
                                        }
                                    }
                                    // The line is saved whether or not a delivery scheme was
                                    // found.
                                    pdStandardDeliveryLine.create(trans, sdl);                            
                                }
                            }
                        }
                        // Whether found or created, the entry is linked to the count before the
                        // update, so the stored row gets its product list id.
                        cic.setProductListPerDistributionPoint(plpd);
                        store(trans, cic);
                    } 
                }
            }
        }catch(Exception e){
            // The loop stops at the first failure, and the error goes to the handler. Counts
            // before that item have already been written through trans.
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }        
    }    
}
