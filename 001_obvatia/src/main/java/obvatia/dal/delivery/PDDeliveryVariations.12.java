package obvatia.dal.delivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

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
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {

    @Override
    public void updateRentBusinessUnitFromPLPC(Transaction trans, ProductListPerCustomer plpc,
            long packingNoteProcessingBuID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfProcessBU = 0;

        try {
            // A plan that already has a rent business unit is never overwritten.
            if (plpc.getRentBusinessUnit() != null) {
                return;
            }

            String sqlStatement = " select count(ca.processbusinessunit_id)" +
                    " from customeractivities ca" + " where ca.customer_id = ? " +
                    " and ca.activity_id = (select pg.activity_id from product pro, productgroup pg where pro.product_id = ? and pro.productgroup_id = pg.productgroup_id) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getCustomer().getID());
            stmt.setLong(2, plpc.getProduct().getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                numberOfProcessBU = rs.getInt(1);
            }

            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);

            // The rent unit is set only when the customer's activity for this product's group has
            // more than one processing unit; with zero or one the plan stays unchanged.
            if (numberOfProcessBU > 1) {
                // Always true here, since the method returned earlier when a rent unit was set.
                if (plpc.getRentBusinessUnit() == null) {
                    sqlStatement = " update productlistpercustomer plpc \n" + " set plpc.rentbusinessunit_id = ? \n"
                            + " where plpc.productlistpercustomer_id = ? ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, packingNoteProcessingBuID);
                    stmt.setLong(2, plpc.getID());
                    stmt.executeUpdate();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void verifyIfAnySplitedDvISNotMatching(Transaction trans, ArrayList pns) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        DeliveryVariations dv = null;
        try {
            StringBuffer inClause = new StringBuffer();

            if (pns.size() <= 0) {
                return;
            }
            // One placeholder per packing note; the first is written outright so the list never
            // starts with a comma. An empty list returns before the SQL is built, because "in ()"
            // is invalid SQL.
            inClause.append("?");
            for (int i = 1; i < pns.size(); i++)
                inClause.append(",?");

            String sqlStatement = " select pnl.packingnoteline_id, pnl.deliveredamount,pnl.product_id,\n"
                    + "       pnl.tobedeliveredamount, SUM(DV.AMOUNT), SUM(PNL.STANDARDAMOUNT),\n"
                    + "       pn.notenumber,\n" + "       pn.status_id, \n" + "       pn.deliverydate\n"
                    + "  from deliveryvariations dv, packingnote pn, packingnoteline pnl\n"
                    + " where dv.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.product_id = dv.product_id\n"
                    + "   and pnl.sizedefinition_id = dv.sizedefinition_id\n"
                    + "   and pnl.packingnote_id = pn.packingnote_id \n"
                    + ""
                    + "   and dv.origin !=  \n"
                    + 7
                    + "   and pn.packingnote_id in ("
                    + inClause.toString()
                    + ") "
                    + "\n"
                    + " group by pnl.deliveredamount,pnl.tobedeliveredamount, PNL.STANDARDAMOUNT, \n"
                    + "          pn.timestamp, pnl.product_id,\n"
                    + "          pnl.packingnoteline_id,\n"
                    + "          pn.notenumber,\n" + "          pn.status_id, \n" + "          pn.deliverydate\n"
                    + "having SUM(dv.amount) > pnl.tobedeliveredamount + PNL.STANDARDAMOUNT\n"
                    + " order by pn.timestamp desc\n ";

            String sql2 = "select dv.deliveryvariations_id \n" + "  from deliveryvariations dv, packingnote pn, packingnoteline pnl\n"
                    + " where dv.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.product_id = dv.product_id\n"
                    + "   and pnl.sizedefinition_id = dv.sizedefinition_id\n"
                    + "   and pnl.packingnote_id = pn.packingnote_id\n"
                    + "   and pnl.packingnoteline_id in (?) \n"
                    + " order by dv.amount desc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Bind order follows the list order and must match the placeholders built above; every
            // element is cast to PackingNote.
            for (Iterator it = pns.iterator(); it.hasNext();) {
                PackingNote pn = (PackingNote) it.next();
                stmt.setLong(idx++, pn.getID());
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                long pnlId = rs.getLong(1);
                int toBeDeliveredAmount = rs.getInt(4);
                int standardAmount = rs.getInt(6);

                // diff is how far the summed variation amounts exceed what the line allows; with
                // 12 summed, 8 to be delivered and 2 standard the excess is 12 - 8 - 2 = 2. Only
                // rows with a positive excess come back from the HAVING clause.
                int diff = (rs.getInt(5) - rs.getInt(4) - rs.getInt(6));

                // A new statement is prepared for every result row and closed at the end of the
                // same iteration, so at most one stmt2 is open at a time.
                stmt2 = con.prepareStatement(sql2);
                stmt2.setLong(1, pnlId);
                if (diff > 0) {
                    rs2 = stmt2.executeQuery();

                    while (rs2.next()) {
                        DeliveryVariations dvToUpdate = new DeliveryVariations(rs2.getLong(1));
                        load(trans, dvToUpdate);

                        // Variations are walked largest first; if the current one covers the
                        // remaining excess it is reduced and the walk stops, otherwise the excess
                        // is carried on. With an excess of 2 and a largest amount of 5, the new
                        // amount is 3.
                        if (dvToUpdate.getAmount() - diff > 0) {
                            int amount = dvToUpdate.getAmount() - diff;
                            // Both branches only log the intended new amount; no store is made, so
                            // the variation rows themselves are left as they are.
                            ExceptionHandlerServer.addToLogOnly("Update deliveryvariation due to wrong split up : "
                                    + dvToUpdate.getID() + " , packingnoteLineID : " + pnlId + " , oldAmount = "
                                    + dvToUpdate.getAmount() + " ,newAmount = " + amount);
                            break;
                        } else {
                            // This assigns amount minus excess, which is zero or negative here, so
                            // the value carried into the next iteration changes sign; any change
                            // to this step must keep that carried value in mind.
                            diff = dvToUpdate.getAmount() - diff;
                            ExceptionHandlerServer.addToLogOnly("Update deliveryvariation due to wrong split up : "
                                    + dvToUpdate.getID() + " , packingnoteLineID : " + pnlId + " , oldAmount = "
                                    + dvToUpdate.getAmount() + " ,newAmount = 0 ");
                        }
                    }

                }

                // rs2 keeps the result set of an earlier row when diff is not positive, so this
                // close can touch an already closed result set.
                if (rs2 != null) {
                    rs2.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }
    }

    @Override
    public long getPNForAddToExisting(Transaction trans, long distributionPointID,
            long buID, long internalBUID, Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = 0;
        try {
            // With the INTERNALCALC module the query gets one more placeholder in front, so the
            // bind index starts one later for every later parameter.
            boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");

            String sqlStatement = " select pn.packingnote_id, pn.notenumber, pn.plantdepartment_id\n"
                + "  from packingnote pn, ordeliverbusinessunit orbu\n"
                + " where pn.processbusinessunit_id = orbu.delivertobusinessunit_id\n"
                + (hasInternalCalc ? "   and pn.internalprocessingbu_id = orbu.orbusinessunit_id"
                + " and pn.internalprocessingbu_id= ? \n" : "")
                + "   and pn.processbusinessunit_id = ?\n"
                + "   and pn.distributionpoint_id = ?\n"
                + "   and pn.deliverydate = ?\n"
                + "   and pn.status_id = ?\n"
                + "   and pn.plantdepartment_id = nvl(orbu.orplantdepartment_id, pn.plantdepartment_id)"
                + " order by pn.packingnote_id asc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBUID);
            }
            stmt.setLong(idx++, buID);
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            // Only packing notes in status "10" of type "PN" qualify. The lowest id wins because
            // of the ascending order; 0 means none found.
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return packingNoteID;
    }

    @Override
    public void updateProcessedDeliveryVariationsForMoveStop(Transaction trans, long stopID,
            Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatument = null;
        int idx = 1;
        try {
            sqlStatument = " update deliveryvariations dv\n"
                    + "    set dv.deliverydate = ?,\n"
                    + "\t       dv.systemuser_id = ?,\n"
                    + "\t       dv.timestamp = ? \n"
                    + "  where dv.processed = ?\n"
                    + "    and dv.packingnote_id in (select pn.packingnote_id\n"
                    + "\t\t\t\t\t\t\t                   from packingnote pn\n"
                    + "\t\t\t\t\t\t\t                  where pn.stop_id = ?) ";

            stmt = con.prepareStatement(sqlStatument);

            idx = 1;
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, stopID);
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            // Only unique or primary key clashes fall back to the row-by-row path; any other SQL
            // error reaches the general handler through this branch's silence and is dropped
            // without handling.
            if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                try {
                    DbUtils.close(stmt);
                    sqlStatument = " select dv.deliveryvariations_id\n" + "   from deliveryvariations dv\n"
                            + "  where dv.processed = ?\n"
                            + "    and dv.packingnote_id in (select pn.packingnote_id\n"
                            + "                                from packingnote pn\n"
                            + "                               where pn.stop_id = ?) ";

                    stmt = con.prepareStatement(sqlStatument);
                    idx = 1;
                    stmt.setString(idx++, "Y");
                    stmt.setLong(idx++, stopID);
                    rs = stmt.executeQuery();
                    // The fallback moves rows one at a time so that a clashing row can be merged
                    // into the row that already holds the same key instead of failing the whole
                    // update.
                    updateDeliveryDateWithAddAmount(trans, rs, deliveryDate);
                }
                catch (Exception ex1) {
                    ExceptionHandlerServer.handle(ex1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex1) {
                ExceptionHandlerServer.handle(ex1);
            }
        }

    }

    @Override
    public void updateNotProcessedDeliveryVariationsForMoveStop(Transaction trans, long stopID,
            Date newDeliveryDate, Date oldDeliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatument = null;
        int idx = 1;

        try {

            sqlStatument = " update deliveryvariations dv\n" + "    set dv.deliverydate = ?,\n"
                    + "        dv.systemuser_id = ?,\n" + "        dv.timestamp = ? \n"
                    + "  where dv.processed = ?\n"
                    + "    and dv.origin <> ?\n"
                    + "    and dv.deliverydate = ?\n"
                    + "    and dv.distributionpoint_id in\n"
                    + "       (select dp.distributionpoint_id\n"
                    + "          from distributionpoint dp, department d, stop s\n"
                    + "         where s.stop_id = ?\n"
                    + "           and d.department_id = dp.department_id\n"
                    + "           and ((s.deliverypoint_id is null and s.customer_link_id = d.customer_id) \n"
                    + "                or\n"
                    + "                (s.deliverypoint_id = dp.deliverypoint_id))) ";

            stmt = con.prepareStatement(sqlStatument);
            idx = 1;
            stmt.setDate(idx++, newDeliveryDate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, "N");
            // Origin 3 is excluded from the move; the fallback select binds the same value and
            // must stay in step with it.
            stmt.setInt(idx++, 3);
            stmt.setDate(idx++, oldDeliveryDate);
            stmt.setLong(idx++, stopID);
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            // Same fallback as for processed variations; the select repeats the update's filter
            // exactly so the same rows are moved one by one.
            if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                try {
                    DbUtils.close(stmt);
                    sqlStatument = " select dv.deliveryvariations_id\n"
                            + "   from deliveryvariations dv\n"
                            + "  where dv.processed = ?\n"
                            + "    and dv.origin <> ?\n"
                            + "    and dv.deliverydate = ?\n"
                            + "    and dv.distributionpoint_id in\n"
                            + "       (select dp.distributionpoint_id\n"
                            + "          from distributionpoint dp, department d, stop s\n"
                            + "         where s.stop_id = ?\n"
                            + "           and d.department_id = dp.department_id\n"
                            + "           and ((s.deliverypoint_id is null and s.customer_link_id = d.customer_id) \n"
                            + "                or\n"
                            + "                (s.deliverypoint_id = dp.deliverypoint_id))) ";

                    stmt = con.prepareStatement(sqlStatument);
                    idx = 1;
                    stmt.setString(idx++, "N");
                    stmt.setInt(idx++, 3);
                    stmt.setDate(idx++, oldDeliveryDate);
                    stmt.setLong(idx++, stopID);
                    rs = stmt.executeQuery();
                    updateDeliveryDateWithAddAmount(trans, rs, newDeliveryDate);
                }
                catch (Exception ex1) {
                    ExceptionHandlerServer.handle(ex1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Updates delivery dates of delivery variations with rs ids; on a unique clash the amount
     * is added to the duplicate and the row removed.
     */
    private void updateDeliveryDateWithAddAmount(Transaction trans, ResultSet rs, Date deliveryDate) throws ServerArchipelException {
    	// A null result set means nothing to move; an SQL error while iterating stops the loop,
    	// and rows already handled stay changed.
    	if (rs == null) {
            return;
    	}
    	try {    		
			while (rs.next()) {				
				long id = rs.getLong(1);
				try {
					updateColumn(trans, "deliveryvariations", "deliverydate", id, deliveryDate);
				} catch (UniqueConstrainedException ex) {					
                    DeliveryVariations var = new DeliveryVariations(id);
                    loadInfo(trans, var);
                    
                    // look up the delivery variation that already holds the unique index values
                    DeliveryVariations duplicateDV = getDeliveryVariationsByUniqueIndex(trans,
                    		var.getDistributionPoint().getID(),
                    		var.getProduct().getID(), // product
                    		var.getSizeDefinition().getID(), // size
                    		var.getFinishingMethod().getID(),   // process
                    		var.getPackingNote() != null ? var.getPackingNote().getID() : -1,
                			var.isProcessed(),
                			deliveryDate,
                			var.getOrigin(),                			
                			var.getCauseNote() == null ? -1 : var.getCauseNote().getID(),
                			var.isUpdateRentQty(),
                			var.getSoilCountSubType(),
                			var.getReference(),
                			var.getWebOrderLine() != null ? var.getWebOrderLine().getID() : -1,
                			var.getID(),
                			var.getReasonCode() != null ? var.getReasonCode().getID() : -1,
                			var.getAdjustmentReason() != null ? var.getAdjustmentReason().getID() : -1);
                    
                    // The clashing row's amount is added to the existing row, which is stored
                    // before the clashing row is removed, so the total amount is kept. If no
                    // duplicate is found the row keeps its old date.
                    if (duplicateDV != null) {
						duplicateDV.setAmount(duplicateDV.getAmount() + var.getAmount());
						store(trans, duplicateDV);
						remove(trans, var.getID());
					} 
				}
			}		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}  
    }
    
    /**
     * Updates status of dvs with rs ids; on a unique clash the amount is added to the
     * duplicate and the row removed.
     */
	private void updateProcessedWithAddAmount(Transaction trans, ResultSet rs, String processed) throws ServerArchipelException {
		if (rs == null) {
			return;
		}
		try {
			while (rs.next()) {
				long id = rs.getLong(1);
				try {
					updateColumn(trans, "deliveryvariations", "processed",
							id, processed);
				} catch (UniqueConstrainedException ex) {
					// look up the delivery variation that already holds the unique index values
					DeliveryVariations var = new DeliveryVariations(id);
					loadInfo(trans, var);
					
					// Here the new processed flag replaces the row's own, while the delivery date
					// stays as loaded.
					DeliveryVariations duplicateDV = getDeliveryVariationsByUniqueIndex(trans,
							var.getDistributionPoint().getID(),
							var.getProduct().getID(), // product
							var.getSizeDefinition().getID(), // size
							var.getFinishingMethod().getID(), // process
							var.getPackingNote() != null ? var.getPackingNote().getID() : -1,
							("Y".equals(processed)), 
							var.getDeliveryDate(),
							var.getOrigin(),                			
							var.getCauseNote() == null ? -1 : var.getCauseNote().getID(),
							var.isUpdateRentQty(),
							var.getSoilCountSubType(), var.getReference(),
							var.getWebOrderLine() != null ? var.getWebOrderLine().getID() : -1,
							var.getID(), var.getReasonCode() != null ? var.getReasonCode().getID() : -1,
							var.getAdjustmentReason() != null ? var.getAdjustmentReason().getID() : -1);
					if (duplicateDV != null) {
						duplicateDV.setAmount(duplicateDV.getAmount() + var.getAmount());
						store(trans, duplicateDV);
						remove(trans, var.getID());
					} 
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

    @Override
    public boolean isNegativeDeliveryVariationLinkedToPN(Transaction trans, long pnID) throws ServerArchipelException {
        boolean result = false;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1 from Deliveryvariations dv where dv.packingnote_id =  ? and dv.amount < ?";

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(i++, pnID);
            // An amount below zero marks a negative variation; one such row is enough.
            stmt.setLong(i++, 0);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public DeliveryVariations getDeliveryVariationsForIssuePool(Transaction trans, long dipID, long productID,
            long sizeID, long finishingID, Date deliveryDate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryVariations dv = null;

        try {
            String sqlStatement = " select dv.deliveryvariations_id, dv.processed "
                   + " \n  from deliveryvariations dv"
                   + " \n  where dv.distributionpoint_id = ?"
                   + " \n       and dv.product_id = ?"
                   + " \n       and dv.sizedefinition_id = ?"
                   + " \n       and dv.finishingmethod_id = ?"
                   + " \n       and dv.deliverydate = ?"
                   + " \n       and dv.origin = ?"
                   + " \n       and dv.processed = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, dipID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingID);
            stmt.setDate(idx++, deliveryDate);
            // Origin 6 and unprocessed only; if several rows match, the first one returned is
            // used, and null means none.
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "N");

            rs = stmt.executeQuery();

            if (rs.next()) {
                dv = new DeliveryVariations(rs.getLong(1));
            } else {
                return dv;
            }
            loadInfo(trans, dv);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dv;
    }

}
