package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	@Override
	public void loadRelatedInfoForInvoiceLine(Transaction trans, WearerInventory wearerInventory, Language language) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Loads the wearer, employment, product, size and finishing method data needed for an
            // invoice line in one row, using language-dependent descriptions. The inner joins mean
            // no row is returned if any link is missing, and then the object is left unchanged.
            String sqlString = new StringBuilder()
            		.append("SELECT WE.WEAREREMPLOYMENT_ID,\r\n")
            		.append("       W.WEARER_ID,\r\n")
            		.append(" \t\t\tW.WEARERNUMBER,\r\n")
            		.append("       W.FULLNAME,\r\n")
            		.append("       W.CUSTOMER_ID,\r\n")
            		.append("       W.DATEINACTIVE,\r\n")
            		.append("       WI.CIRCINVENTORY,\r\n")
            		.append("       WI.PRODUCT_ID,\r\n")
            		.append("       WI.SIZEDEFINITION_ID,\r\n")
            		.append("       WI.FINISHINGMETHOD_ID,       \r\n")
            		.append("       P.PRODUCTGROUP_ID,\r\n")
            		.append("       P.CODE,\r\n")
            		.append("       P.SHORTDESCRIPTION,\r\n")
            		.append("       (SELECT SD.CODE\r\n")
            		.append("          FROM SIZEDEFINITION SD\r\n")
            		.append("         WHERE SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID) AS SDCODE,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(" AS SDDESC,\r\n")
            		.append("       (SELECT FM.CODE\r\n")
            		.append("          FROM FINISHINGMETHOD FM\r\n")
            		.append("         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMCODE,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("WI.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(" AS FMDESC,\r\n")
            		.append("       (SELECT FM.PRICEFACTOR\r\n")
            		.append("          FROM FINISHINGMETHOD FM\r\n")
            		.append("         WHERE FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) AS FMPRICEFACTOR,\r\n")
            		.append("       (SELECT PGPC.CUSTOMCODE\r\n")
            		.append("          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n")
            		.append("         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n")
            		.append("           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMCODE,\r\n")
            		.append("       (SELECT PG.CODE\r\n")
            		.append("          FROM PRODUCTGROUP PG\r\n")
            		.append("         WHERE PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID) AS PGCODE,\r\n")
            		.append("       (SELECT PGPC.CUSTOMDESCRITPION\r\n")
            		.append("          FROM PRODUCTGROUPPERCUSTOMER PGPC\r\n")
            		.append("         WHERE PGPC.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n")
            		.append("           AND PGPC.CUSTOMER_ID = W.CUSTOMER_ID) AS PGPCCUSTOMDESC,\r\n")
            		.append(PDPOChild.getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", "PRODUCTGROUP")).append(" AS PGDESC\r\n")
            		.append("  FROM PRODUCT P, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W\r\n")
            		.append(" WHERE P.PRODUCT_ID = WI.PRODUCT_ID\r\n")
            		.append("   AND WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n")
            		.append("   AND WE.WEARER_ID = W.WEARER_ID\r\n")
            		.append("   AND WI.WEARERINVENTORY_ID = ?\r\n")
            		.append("").toString();

            stmt = conn.prepareStatement(sqlString);
            // Three language parameters come before the inventory ID because each
            // getCFsDescriptionSubSelect fragment adds one placeholder. The order is SDDESC,
            // FMDESC, PGDESC, then the WHERE clause; adding or moving a description subselect
            // changes these indexes.
            stmt.setLong(1, language.getID());
            stmt.setLong(2, language.getID());
            stmt.setLong(3, language.getID());
            stmt.setLong(4, wearerInventory.getID());

            rs = stmt.executeQuery();
            // At most one row is expected since WEARERINVENTORY_ID is bound; the object's fields
            // are only overwritten when the row exists.
            if (rs.next()) {
                // Reads follow the SELECT column order exactly by incrementing idx. Any column
                // added to the query must be read here at the same position, or every later value
                // shifts.
                int idx = 1;
                wearerInventory.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
                Wearer wearer = new Wearer(rs.getLong(idx++));
                wearer.setWearerNumber(rs.getLong(idx++));
                wearer.setFullName(rs.getString(idx++));
                wearer.setCustomer(new Customer(rs.getLong(idx++)));
                wearer.setDateInactive(rs.getDate(idx++));
                wearerInventory.getWearerEmployment().setWearer(wearer);
                wearerInventory.setCircInventory(rs.getInt(idx++));
                wearerInventory.setProduct(new Product(rs.getLong(idx++)));
                wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wearerInventory.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
                wearerInventory.getProduct().setCode(rs.getString(idx++));
                wearerInventory.getProduct().setShortDescription(rs.getString(idx++));
                wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
                wearerInventory.getSizeDefinition().setDescription(rs.getString(idx++));
                wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
                wearerInventory.getFinishingMethod().setDescription(rs.getString(idx++));
                // The price factor is read as an int, so any fractional part stored in the column
                // would be lost here.
                wearerInventory.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
                // Columns come in pairs, the per-customer value first and the product group's own
                // value second. When the first is non-null the second is skipped with idx++ so the
                // cursor stays aligned; dropping that skip would shift every later read by one
                // column.
                String productGroupCode = rs.getString(idx++);
                if (productGroupCode == null){
                	productGroupCode = rs.getString(idx++);
                } else {
                	idx++;
                }
                wearerInventory.getProduct().getProductGroup().setCode(productGroupCode);
                // Same pairing for the description: PGPCCUSTOMDESC falls back to PGDESC. Both
                // columns of a pair are always consumed, so two code reads plus two description
                // reads use four of the remaining positions.
                String productGroupDesc = rs.getString(idx++);
                if (productGroupDesc == null){
                	productGroupDesc = rs.getString(idx++);
                } else {
                	idx++;
                }
                wearerInventory.getProduct().getProductGroup().setDescription(productGroupDesc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }
	
	@Override
	public void loadProdSizeFmIDs(Transaction trans, WearerInventory wearerInventory) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlString = "SELECT WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID\r\n" +
            		"  FROM WEARERINVENTORY WI\r\n" +
            		" WHERE WI.WEARERINVENTORY_ID = ?\r\n";

            stmt = conn.prepareStatement(sqlString);
            stmt.setLong(1, wearerInventory.getID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                wearerInventory.setProduct(new Product(rs.getLong(idx++)));
                wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
    }
    
    // returns the workorder number of the replacement workorder if one exists for the workorder line
    // that replaces the given inventory line with the same product/size/finishing method combination.
    // returns -1 otherwise
    @Override
    public long getReplacementWorkOrderID(Transaction trans, long wearerInventoryID, boolean notCancelled) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // -------------------------------------------------------------------------------
            // determine the existence of a workorder and a workorderline for this inventory
            // -------------------------------------------------------------------------------
            String sqlStatement = "SELECT WO.WORKORDERNUMBER FROM WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
                                  "WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID" +
                                  " AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
                                  "AND WOL.OLDWEARERINVENTORY_ID = ?  and (wi.maxinventory != 0 or wi.circinventory != 0) " +
                                  (notCancelled? "AND WO.STATUS_ID <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, wearerInventoryID);
            if (notCancelled) {
                stmt.setLong(i++, getStatusWOCancelled());
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            // Only the first row is used; if several workorders match, which number is returned
            // depends on the database's row order.
            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        // Reached only after an exception has been passed to the handler without being rethrown,
        // so the caller gets -1 just as when nothing is found.
        return -1;
    }

    // decreases the quantity still to be returned by qty, never going below 0
    @Override
    public void updateQtytoBeReturned(Transaction trans, long wearerInventoryID, boolean replacement, double qty) throws ServerArchipelException  {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            StringBuffer sqlStatementBuff = new StringBuffer("update wearerinventory  ");
            if (replacement) {
                // The case expression clamps at 0. For example, 3 still to return minus qty 5
                // gives 0 rather than -2, while 5 minus 3 gives 2.
                sqlStatementBuff.append("set qtytobereturnedreplacement = case when qtytobereturnedreplacement < ? then 0 else qtytobereturnedreplacement - ? end, ");
            } else {
                sqlStatementBuff.append("set qtytobereturneddecreasemax = case when qtytobereturneddecreasemax < ? then 0 else qtytobereturneddecreasemax - ? end, ");
            }
            // The user and timestamp columns are updated together with the quantity, so the row
            // records who changed it last.
            sqlStatementBuff.append("systemuser_id = ?, timestamp = ? where wearerinventory_id = ? ");

            stmt = con.prepareStatement(sqlStatementBuff.toString());
            // The same qty is bound twice, once for the comparison and once for the subtraction.
            // Both placeholders must stay in front of the systemuser, timestamp and ID parameters.
            stmt.setDouble(1, qty);
            stmt.setDouble(2,qty);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, wearerInventoryID);
            // When the ID matches no row, no update happens and no error is raised.
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // A failure while closing the statement goes through the same handler, so it does not
            // replace an exception already handled in the catch block.
            try {
                DbUtils.close(stmt);
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

}
