package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for delivery variations: reads, sums and updates rows of DELIVERYVARIATIONS
 * using the connection of the Transaction it is given.
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {
    private IPDReasonCode pdReasonCode;

    /**
     * updateNotProcessedStockCountDeliveryVariation
     * <p>
     * Finds the not processed stock count adjustment matching the given
     * delivery variation, marks it as processed and stores the given
     * delivery variation under its ID.
     *
     * @param trans
     * @param po
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public void updateNotProcessedStockCountDeliveryVariation(
            Transaction trans, PersistentObject po)
            throws ServerArchipelException {

        DeliveryVariations dv = (DeliveryVariations) po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select "
                    + "DELIVERYVARIATIONS_ID, "   // row[0]
                    + "PRODUCT_ID, "              // row[1]
                    + "DELIVERYDATE, "            // row[2]
                    + "FINISHINGMETHOD_ID, "      // row[3]
                    + "FIXEDAMOUNT, "             // row[4]
                    + " DISTRIBUTIONPOINT_ID, "    // row[5]
                    + "SIZEDEFINITION_ID, "        // row[6]
                    + " REFERENCE, "                // row[7]
                    + "AMOUNT, "                   // row[8]
                    + "SYSTEMUSER_ID, "            // row[9]
                    + "TIMESTAMP, "                // row[10]
                    + "UPDATERENTQTY, "            // row[11]
                    + "ADJUSTMENTREASON_ID, "      // row[12]
                    + "PLANTDEPARTMENT_ID, "       // row[13]
                    + "OLDPLANTDEPARTMENT_ID "    // row[14]
                    + "from DELIVERYVARIATIONS where "
                    + "DISTRIBUTIONPOINT_ID = ? "
                    + "and PRODUCT_ID = ? "
                    + "and SIZEDEFINITION_ID = ? "
                    + "and  FINISHINGMETHOD_ID = ? "
                    + "and nvl(PACKINGNOTE_ID, 0) = 0 "
                    + "and PROCESSED = 'N' "
                    + "and DELIVERYDATE = ? "
                    + "and ORIGIN = 2 "
                    + "and nvl(CAUSENOTE_ID, 0) = 0 "
                    + "and UPDATERENTQTY = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

            rs = stmt.executeQuery();

            // Only the first matching row is used; if several unprocessed adjustments match, the
            // others stay unprocessed. With no match nothing is marked and dv is not stored.
            if (rs.next()) {
                DeliveryVariations dvu = new DeliveryVariations(rs.getLong(1));

                dvu.setProduct(new Product(rs.getLong(2)));
                dvu.setPackingNote(null);
                dvu.setCauseNote(null);
                dvu.setDeliveryDate(rs.getDate(3));

                dvu.setOrigin(2);

                dvu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                // A NULL FIXEDAMOUNT or UPDATERENTQTY column makes getString return null and this
                // call throw, which ends in the handler and nothing is stored.
                dvu.setFixedAmount(rs.getString(5).equals("Y"));
                dvu.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
                dvu.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                dvu.setReference(rs.getString(8));
                dvu.setAmount(rs.getInt(9));
                dvu.setSystemUserID(rs.getLong(10));
                dvu.setTimestamp(rs.getTimestamp(11));
                // These fields are read from the matched row but written onto dv, the variation
                // being stored, not onto dvu; dv therefore takes the update-rent flag, adjustment
                // reason and plant departments of the matched row.
                dv.setUpdateRentQty(rs.getString(12).equals("Y"));

                long id13 = rs.getLong(13);

                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // reason from ID 0; the same holds for the two plant department columns below.
                if (rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id13));
                }
                
                long idPlantDepartment = rs.getLong(14);
		if(rs.wasNull()) dv.setPlantDepartment(null);
		else dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                
                long idOldPlantDepartment = rs.getLong(15);
		if(rs.wasNull()) dv.setOldPlantDepartment(null);
		else dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));

                // The matched row is closed as processed before dv is stored, so the same
                // adjustment is not matched again on a later call.
                dvu.setProcessed(true);

                this.updateProcessedStockCountDeliveryVariation(trans, dvu);

                // The amount is saved before the ID lookup and restored afterwards, so the stored
                // row keeps the caller's amount even if getDeliveryVariationID alters the object.
                int amnt = dv.getAmount();
		
                long id = this.getDeliveryVariationID(trans, dv);
                
                dv.setID(id);
		dv.setAmount(amnt);
		this.store(trans,dv);
            }
        } catch (Exception ex) {
            // Errors are passed to the handler and the method returns normally; callers cannot
            // tell from the return value whether anything was stored.
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    
    /**
     * getFutureAdjustments
     *
     * @param distributionPointID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param populateShowOption A species the type of adjustments to select int
     * values: 0 - all; 1 - exclude stock count; 2 - non Delivery Items; 3 -
     * stock count only;
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList getFutureAdjustments(long distributionPointID,
            long productID, long sizeDefinitionID, long finishingMethodID,
            int populateShowOption) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // The transaction is always released in finally, also when the lookup throws; trans
            // may still be null there if getTransaction failed.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            
            return getFutureAdjustments(trans, distributionPointID, 
                    productID, sizeDefinitionID, finishingMethodID, populateShowOption);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }  
    
    /**
     * getFutureAdjustments
     *
     * @param trans
     * @param distributionPointID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param populateShowOption A species the type of adjustments to select int
     * values: 0 - all; 1 - exclude stock count; 2 - non Delivery Items; 3 -
     * stock count only;
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList getFutureAdjustments(Transaction trans, long distributionPointID,
            long productID, long sizeDefinitionID, long finishingMethodID,
            int populateShowOption) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String additionalWhere = "";

        ArrayList all = new ArrayList();

        try {

            String sqlStatement
                    = "select DV.DELIVERYVARIATIONS_ID, " // row[0]
                    + "DV.DELIVERYDATE, "               // row[1]
                    + "DV.ADJUSTMENTREASON_ID, "        // row[2]
                    + "DV.AMOUNT, "                     // row[3]
                    + "DV.REFERENCE, "                  // row[4]
                    + "DV.ORIGIN,"                      // row[5]
                    + "DV.PACKINGNOTE_ID, "              // row[6]
                    + "PN.NOTENUMBER, "                 // row[7]
                    + "DV.SYSTEMUSER_ID, "              // row[8]
                    + "DV.TIMESTAMP, "                  // row[9]
                    + "DV.CHARGESTARTDATE, "             // row[10]
                    + "RCS.SAMPLEISSUE " // row[11]
                    + "FROM DELIVERYVARIATIONS DV "
                    + "LEFT OUTER JOIN REASONCODE RCS ON RCS.REASONCODE_ID = DV.REASONCODE_ID "
                    + " left outer join "
                    + "(PACKINGNOTE PN left outer join STATUS on PN.STATUS_ID = STATUS.STATUS_ID) "
                    + "on DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
                    + (populateShowOption == 2 ? ", REASONCODE RC " : "")
                    + " WHERE "
                    + "DV.DISTRIBUTIONPOINT_ID = ? AND "
                    + "DV.PRODUCT_ID = ? AND DV.SIZEDEFINITION_ID = ? AND DV.FINISHINGMETHOD_ID = ? AND "
                    + "DV.UPDATERENTQTY = 'Y' AND DV.ADDTOEXISTINGPN = 'N' AND "
                    + "((nvl(DV.PACKINGNOTE_ID, 0) = 0 AND DV.PROCESSED = 'N') ";

            // check packing notes with status if settlement is inactive
            if (!AppServer.getBooleanSettingValue("SETTLEMENTACTIVE")) {
                sqlStatement += " OR (DV.PACKINGNOTE_ID IS NOT NULL AND STATUS.CODE <> '30'"
                        + " AND STATUS.CODE <> '40' AND DV.AMOUNT > 0)";
            }

            sqlStatement += ")";

            switch (populateShowOption) {
                case 1:
                    // Option 1 keeps rows whose reason is missing or not an inventory trigger 3
                    // reason; option 3 keeps only rows with such a reason. Any other value,
                    // including 0, adds no filter.
                    sqlStatement += " AND NOT EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3)";
                    break;
                case 2:
                    sqlStatement += " AND DV.ENDDATE IS NULL AND DV.ADJUSTMENTREASON_ID = RC.REASONCODE_ID AND RC.SAMPLEISSUE = 'N' ";
                    break;
                case 3:
                    sqlStatement += " AND EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3) ";
                    break;
                default:
                    break;
            }

            // Results are ordered by delivery date, so callers receive the adjustments oldest
            // first.
            sqlStatement += " ORDER BY DV.DELIVERYDATE";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                DeliveryVariations dv = new DeliveryVariations(rs.getLong(1));

                dv.setDeliveryDate(rs.getDate(2));
                // A NULL ADJUSTMENTREASON_ID is read as 0, so every row gets a ReasonCode, with ID
                // 0 when none is set.
                dv.setAdjustmentReason(new ReasonCode(rs.getLong(3)));
                dv.setAmount(rs.getInt(4));
                dv.setReference(rs.getString(5));
                dv.setOrigin(rs.getInt(6));
                long id6 = rs.getLong(7);
                if (rs.wasNull()) {
                    dv.setPackingNote(null);
                } else {
                    dv.setPackingNote(new PackingNote(id6));
                    dv.getPackingNote().setNoteNumber(rs.getLong(8));
                }
                dv.setSystemUserID(rs.getLong(9));
                dv.setTimestamp(rs.getTimestamp(10));

                dv.setChargeStartDate(rs.getDate(11));

                String sampleItem = rs.getString(12);
                // The sample issue reason is only attached when the left outer join found a reason
                // code row; otherwise getReasonCode stays as it was.
                if (!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode());
                    dv.getReasonCode().setSampleIssue("Y".equals(sampleItem));
                }
                
                // One extra lookup runs for each row to fill the adjustment reason, so cost grows
                // with the number of rows returned.
                pdReasonCode.loadInfo(trans, dv.getAdjustmentReason());

                all.add(dv);
            }
        } catch (Exception e) {
            // On an error the rows read so far are returned, so the list may be partial rather
            // than empty.
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }
    
    /**
     * Maps a property key to its column name; some names carry the DV alias and so only work in
     * queries that alias DELIVERYVARIATIONS as DV. Keys are case-sensitive; unknown keys throw
     * IllegalArgumentException.
     */
    public String getDBColumnByProperty(String key) {
        if (key.equals("distributionpoint_id")) {
            return "DV.DISTRIBUTIONPOINT_ID";
        } else if (key.equals("origin")) {
            return "ORIGIN";
        } else if (key.equals("packingnote_id")) {
            return "PACKINGNOTE_ID";
        } else if (key.equals("causenote_id")) {
            return "CAUSENOTE_ID";
        } else if (key.equals("processed")) {
            return "PROCESSED";
        } else if (key.equals("dv.processed")) {
            return "DV.PROCESSED";
        } else if (key.equals("deliverydate")) {
            return "DELIVERYDATE";
        } else if (key.equals("amount")) {
            return "AMOUNT";
        } else if (key.equals("updateRentQty")) {
            return "DV.UPDATERENTQTY";
        } else if (key.equals("product")) {
            return "DV.PRODUCT_ID";
        } else if (key.equals("finishingMethod")) {
            return "DV.FINISHINGMETHOD_ID";
        } else if (key.equals("sizeDefinition")) {
            return "DV.SIZEDEFINITION_ID";
        } 

        throw new IllegalArgumentException("Wrong property : " + key);
    }

    /**
     * getQuantityOutstandingDeliveryVariations
     * 
     * @param trans the Transaction;
     * @param customerID ID of the customer;
     * @param productID ID of the Product;
     * @param sizeID ID of the Size definition;
     * @param finishingID ID of the Finishing method;
     * @param startDate not null
     * @param endDate not null
     * @param excludingID ID of a Delivery variation to exclude from the
     * calculation; ignored if not greater than 0
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getQuantityOutstandingDeliveryVariations(Transaction trans,
            long customerID, long productID, long sizeID, long finishingID,
            Date startDate, Date endDate, long excludingID) 
            throws ServerArchipelException {
        // An origin of -1 disables the origin filter, so variations of every origin are summed.
        return getQuantityOutstandingDeliveryVariations(trans, customerID, 
                productID, sizeID, finishingID, startDate, endDate, excludingID, -1);
    }

    /**
     * getQuantityOutstandingDeliveryVariations
     * 
     * @param trans the Transaction;
     * @param customerID ID of the customer;
     * @param productID ID of the Product;
     * @param sizeID ID of the Size definition;
     * @param finishingID ID of the Finishing method;
     * @param startDate not null
     * @param endDate not null
     * @param excludingID ID of a Delivery variation to exclude from the
     * calculation; ignored if not greater than 0
     * @param origin origin of the Delivery variations to consider; ignored if
     * not greater than 0
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getQuantityOutstandingDeliveryVariations(Transaction trans,
            long customerID, long productID, long sizeID, long finishingID,
            Date startDate, Date endDate, long excludingID, int origin) 
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select sum(dv.amount) "
                    + " from deliveryvariations dv,distributionpoint b ,department c "
                    + " where dv.distributionpoint_id = b.distributionpoint_id "
                    + " and b.department_id = c.department_id "
                    + " and c.customer_id = ? "
                    + " and dv.product_id = ? "
                    + " and dv.sizedefinition_id = ? "
                    + " and dv.finishingmethod_id = ? "
                    + " and dv.deliverydate >= ? "
                    + " and dv.deliverydate <= ? "
                    + " and dv.processed = 'N' and nvl(dv.packingnote_id, 0) = 0 ";
            // The optional conditions are appended in the same order as their parameters are bound
            // below; the running index i keeps the two in step.
            if (excludingID > 0) {
                sqlStatement += " and dv.deliveryvariations_id <> ? ";
            }
            if (origin > 0) {
                sqlStatement += " and dv.origin = ? ";
            }

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, finishingID);
            stmt.setDate(i++, startDate);
            stmt.setDate(i++, endDate);
            if (excludingID > 0) {
                stmt.setLong(i++, excludingID);
            }
            if (origin > 0) {
                stmt.setLong(i++, origin);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            // sum() over no rows yields NULL, which getInt reads as 0, so an empty match returns
            // 0.
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * existsOutstandingDeliveryVariations
     *
     * @param trans
     * @param customerID
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public boolean existsOutstandingDeliveryVariations(Transaction trans,
            long customerID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(*) from "
                    + "DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where "
                    + "DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
                    + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                    + "DEP.CUSTOMER_ID = ? and DV.PROCESSED = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // count(*) always yields one row, so this branch is reached only if the driver returns
            // none.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }

            return rs.getInt(1) != 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Reads the audit columns while locking the row, with FOR UPDATE on Oracle and lock hints
     * otherwise, so the row cannot change until the transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select systemuser_id, timestamp from DELIVERYVARIATIONS where deliveryvariations_id = ? for update";
        } else {
            return "select systemuser_id, timestamp from DELIVERYVARIATIONS with (holdlock,rowlock) where deliveryvariations_id = ? ";
        }
    }

    /**
     * Moves every delivery variation without a packing note from the source finishing method to
     * the destination one. Returns [updated count, not-updated count], or null if an error was
     * handled.
     */
    @Override
    public ArrayList changeFinishingMethod(Transaction trans, long dipID,
            long productID, long sizeID,
            long sourceFinMethID, long destinationFinMethID, long sizeStarID)
            throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null, stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try {
            stmt = conn.prepareStatement("select d.deliveryvariations_id "
                    + "\tfrom deliveryvariations d "
                    + "\twhere d.distributionpoint_id = ? and "
                    + "\t\t\t\td.product_id = ? and "
                    + ((sizeID != sizeStarID) ? "\t\t\t\td.sizedefinition_id = ? and " : "")
                    + "\t\t\t\td.finishingmethod_id = ? and "
                    + "       nvl(d.packingnote_id, 0) = 0");

            stmtUpd = conn.prepareStatement("update deliveryvariations "
                    + "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? "
                    + "\twhere deliveryvariations_id = ?");

            int i = 1;
            stmt.setLong(i++, dipID);

            stmt.setLong(i++, productID);

            if (sizeID != sizeStarID) {
                stmt.setLong(i++, sizeID);
            }

            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                try {
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    // Each updated row is stamped with the session user and the current time.
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, rs.getLong(1));

                    stmtUpd.executeUpdate();
                    countUpdated++;
                } catch (Exception ex) { // dup_val_on_index
                    if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                        countNotUpdated++;
                    } else {
                        DbUtils.close(rs, stmt);

                        if (stmtUpd != null) {
                            stmtUpd.close();
                        }

                        throw ex;
                    }
                }
            }

            result = new ArrayList(2);
            result.add(countUpdated);
            result.add(countNotUpdated);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

        return result;
    }

   
    @Override
    public int getNumberOfDeliveries(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select count(distinct a.deliverydate) "
                    + "from deliveryhistory a "
                    + "where a.distributionpoint_link_id = ? and a.deliverydate >= ? - 24*7 and a.deliverydate <= ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            // Counts distinct delivery dates, so several history rows on the same day count as one
            // delivery.
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getDeliveredQty(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select sum(a.amountdelivered) "
                    + "from deliveryhistory a "
                    + "where a.distributionpoint_link_id = ? and a.deliverydate >= ? - 24*7 and a.deliverydate <= ? and a.product_link_id = ? and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());
            stmt.setLong(4, dv.getProduct().getID());
            stmt.setLong(5, dv.getSizeDefinition().getID());
            stmt.setLong(6, dv.getFinishingMethod().getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            // A window with no deliveries gives a NULL sum, read as 0.
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Returns [ID, amount] of the first matching unprocessed variation, or null when none matches.
     * After a handled error it also returns null.
     */
    @Override
    public ArrayList getDeliveryVariationsQtyForCompleteSettlement(
            Transaction trans,
            long dipID, long productID, long sizeID, long finishingID,
            Date deliveryDate, int origin, boolean updRentQty)
            throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int qty = 0;
        long id = 0;

        ArrayList al = null;

        try {

            String sqlStatement = "select "
                    + "x.deliveryvariations_id, x.amount "
                    + " from deliveryvariations x "
                    + " where x.distributionpoint_id = ? "
                    + "   and x.product_id = ? "
                    + "   and x.sizedefinition_id = ? "
                    + "   and x.finishingmethod_id = ? "
                    + "   and x.deliverydate = ? "
                    + "   and x.origin = ? "
                    + "   and x.updaterentqty = ? "
                    + "   and x.processed = 'N' "
                    + "and nvl(x.packingnote_id, 0) = 0 "
                    + "and nvl(x.causenote_id, 0) = 0";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dipID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            stmt.setDate(5, deliveryDate);
            stmt.setInt(6, origin);
            stmt.setString(7, updRentQty ? "Y" : "N");

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            al = new ArrayList(2);

            id = rs.getLong(1);
            qty = rs.getInt(2);

            al.add(id);
            al.add(qty);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
    
}
