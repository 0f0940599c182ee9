package obvatia.dal.delivery;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {

	private DeliveryService deliveryService;
	private IPDSizeDefinition pdSizeDefinition;
	private static long sizeStarID = -999;

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ArrayList getPNLforPackingTS(Transaction trans, long pnID, long languageID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {

			// Lines are rebuilt from delivery scans: each distinct product, description, size and
			// finishing method on the packing note becomes one line, and the number of its scans
			// is the delivered amount.
			String sqlStatement = "select p.code, p_desc.description, sd.code, fm.code, count(1)"
				+ "\n  from deliveryscan ds, sizedefinition sd, finishingmethod fm, product p"
				+ "\n  left outer join product_desc p_desc"
				+ "\n    on p_desc.product_id = p.product_id"
				+ "\n    and p_desc.language_id = ?"
				+ "\n where ds.product_link_id = p.product_id"
				+ "\n   and ds.sizedefinition_link_id = sd.sizedefinition_id"
				+ "\n   and ds.finishingmethod_id = fm.finishingmethod_id"
				+ "\n   and ds.packingnote_id = ?"
				+ "\n   group by(p.code,p_desc.description, sd.code, fm.code)"
				+ "\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, pnID);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are added. If the
			// handler does not rethrow, null is returned on error.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				PackingNoteLine pnl = new PackingNoteLine();
				Product p = new Product();
				SizeDefinition sd = new SizeDefinition();
				FinishingMethod fm = new FinishingMethod();
				p.setCode(rs.getString(idx++));
				p.setDescription(rs.getString(idx++));
				pnl.setProduct(p);

				sd.setCode(rs.getString(idx++));
				pnl.setSizeDefinition(sd);

				fm.setCode(rs.getString(idx++));
				pnl.setFinishingMethod(fm);

				pnl.setDeliveredAmount(rs.getInt(idx++));
				// Origin 2 marks these lines as built from scans.
				pnl.setOrigin(2);
				al.add(pnl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
  public PackingNoteLine getSubstituteItemForPNLProduct(Transaction trans, long productID, long sdID) throws ServerArchipelException {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  String sqlStatement = null;
	  ResultSet rs = null;
	  PackingNoteLine pnl = null;
	  try {
		// Finds the product and size that the item most recently issued as this product and size
		// was substituting for. Rows are sorted newest first and only the first row is read.
		sqlStatement = "select ih.substituteforproduct_id, ih.substituteforsizedefinition_id"
			+ "\n  from DELIVERYSCAN ds, packingnote pn, issuehistory ih"
			+ "\n where ds.packingnote_id = pn.packingnote_id"
			+ "\n   and ds.uniqueitem_link_id = ih.uniqueitem_link_id"
			+ "\n   and ds.customer_link_id = ih.customer_link_id"
			+ "\n   and ih.substituteforproduct_id is not null"
			+ "\n   and ih.substituteforsizedefinition_id is not null"
			+ "\n   and ih.product_link_id = ?"
			+ "\n   and ih.sizedefinition_link_id = ?"
			+ "\n order by ih.issuehistory_id desc ";

	  stmt = con.prepareStatement(sqlStatement);
	  int index = 1;
	  stmt.setLong(index++, productID);
	  stmt.setLong(index++, sdID);
	  rs = stmt.executeQuery();
	  if (rs.next()) {
		  long substituteProductID = rs.getLong(1);
		  long substituteSizeID = rs.getLong(2);
		  // Zero ids are what getLong returns for SQL null, so a line is built only when both ids
		  // are real; otherwise null is returned.
		  if (substituteProductID > 0 && substituteSizeID > 0) {
			  pnl = new PackingNoteLine();
			  pnl.setProduct(new Product(substituteProductID));
			  pnl.setSizeDefinition(new SizeDefinition(substituteSizeID));
		  }
	  }
	} catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	} finally {
		DbUtils.close(rs, stmt);
	}
   return pnl;
 }

	@Override
	public void createPackingNoteLineContents(Transaction trans, PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int amount) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "insert into PACKINGNOTELINECONTENT(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, pnl.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
			stmt.setInt(index++, amount);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updatePackingNoteLineContentsQuantity(Transaction trans, PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int quantity) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "update packingnotelinecontent pnlc"
				+ "\n   set pnlc.quantity = ?, pnlc.systemuser_id = ?, pnlc.timestamp = ?"
				+ "\n where pnlc.packingnoteline_id = ?"
				+ "\n   and pnlc.product_id = ?"
				+ "\n   and pnlc.sizedefinition_id = ?"
				+ "\n   and pnlc.finishingmethod_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, quantity);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, pnl.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
  public boolean existsPackingNoteLineContentForPNL(Transaction trans, long packingnotelineID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {

			String sqlStatement = "select 1"
				+ "\n from packingnotelinecontent pnlc "
				+ " where pnlc.packingnoteline_id = ?"
				+ "\n   and pnlc.product_id = ?"
				+ "\n   and pnlc.sizedefinition_id = ?"
				+ "\n   and pnlc.finishingmethod_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingnotelineID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
			stmt.setLong(index++, finMethodID);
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
	public int getAssembledQtyForPNL(Transaction trans, long pnId)
					throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT PNL.ASSEMBLEDQUANTITY"
							+ "\n  FROM PACKINGNOTELINE PNL"
							+ "\n WHERE PNL.PACKINGNOTELINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnId);

			rs = stmt.executeQuery();
			// Returns 0 when the line does not exist, and also when the handler does not rethrow
			// after an error.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public void updateCustomerPNline(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			// The packing note line's amounts are subtracted from the matching line of the bulk
			// packing note, so the same line is taken off the bulk totals. Nothing stops the
			// values from going negative.
			String sqlUpdate = "update PACKINGNOTELINE"
					+ "\t\t set ACTUALDELIVERY = ACTUALDELIVERY - ?,"
					+ "\t\t \t\t TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT - ?,"
					+ "\t\t \t\t STANDARDAMOUNT = STANDARDAMOUNT - ?,"
					+ "\t\t \t\t VARIATIONAMOUNT = VARIATIONAMOUNT - ?,"
					+ "\t\t\t\t SYSTEMUSER_ID = ?, "
					+ "\t\t\t\t TIMESTAMP = ?"
					+ "  where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ?";

			stmtUpdate = con.prepareStatement(sqlUpdate);
			int idx = 1;
			stmtUpdate.setInt(idx++, pnl.getActualDelivery());
			stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
			stmtUpdate.setInt(idx++, pnl.getStandardAmount());
			stmtUpdate.setInt(idx++, pnl.getVariationAmount());
			stmtUpdate.setLong(idx++, trans.getSysUserID());
			stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmtUpdate.setLong(idx++, pnl.getProduct().getID());
			stmtUpdate.setLong(idx++, pnl.getSizeDefinition().getID());
			stmtUpdate.setLong(idx++, pnl.getFinishingMethod().getID());
			// The line is matched by product, size, finishing method and the bulk note id; if no
			// such line exists, no row changes and no error is raised.
			stmtUpdate.setLong(idx++, pnl.getPackingNote().getBulkPackingNoteID());

			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	@Override
	public void updateDeliveredQtyOnLinkedPNline(Transaction trans, long pnID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			// resolve the id of the star size once and keep it for later calls
			if (sizeStarID == -999) {
				// The check outside the lock is not repeated inside it, so two threads arriving
				// together may both run the lookup; each stores the same id, so the result is
				// unchanged.
				synchronized(PDPackingNoteLine.class) {
					sizeStarID = pdSizeDefinition.getSizeStarID(trans);
				}
			}
			Date currentDate = new Date(System.currentTimeMillis());
			// DELIVEREDAMOUNT is always copied from ACTUALDELIVERY. DELIVEREDCOGQTY also takes
			// ACTUALDELIVERY when the customer's product list has an active entry for the line's
			// exact size, or else for the star size, with a matching billing method and COG flag;
			// when neither entry exists it becomes 0.
			String sqlUpdate = "UPDATE PACKINGNOTELINE PNL"
					+ "    SET PNL.DELIVEREDAMOUNT = PNL.ACTUALDELIVERY, "
					+ "       PNL.DELIVEREDCOGQTY = (coalesce ( "
					+ "(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " \t\t\t\t\tWHERE PLPC.CUSTOMER_ID = "
					+ " \t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ " \t\t\t\t\t \t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )"
					+ "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
					+ "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ?"
					+ " OR PLPC.BILLINGMETHOD = ?)"
					+ "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG = "
					+ " ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?) , "
					+ "\t\t\t\t\t(SELECT PNL.ACTUALDELIVERY FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " \t\t\t\t\t\tWHERE PLPC.CUSTOMER_ID = "
					+ " \t\t\t\t\t\t\t\t\t(SELECT D.CUSTOMER_ID FROM PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ " \t\t\t\t\t \t\t\t\tWHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID AND PN.DISTRIBUTIONPOINT_ID=DP.DISTRIBUTIONPOINT_ID"
					+ " AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID )"
					+ "\t\t\t\t\t\tAND PLPC.PRODUCT_ID = PNL.PRODUCT_ID AND PLPC.SIZEDEFINITION_ID = ? "
					+ "           AND PLPC.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID AND (PLPC.BILLINGMETHOD = ?"
					+ " OR PLPC.BILLINGMETHOD = ?) "
					+ "\t\t\t\t\t\tAND (PLPC.CHARGEWASHESONLYFORCOG = ? OR PLPC.CHARGEWASHESONLYFORCOG = "
					+ " ?) AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE >= ?), "
					+ " 0) ) ,"
					+ "        PNL.SYSTEMUSER_ID   = ?,"
					+ "        PNL.TIMESTAMP       = ?"
					+ "  WHERE PNL.PACKINGNOTE_ID = ? "
					+ "\t\tAND NOT EXISTS (SELECT 1"
					+ "            FROM DELIVERYSCAN DS"
					+ "          WHERE DS.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
					+ "            AND DS.PRODUCT_LINK_ID = PNL.PRODUCT_ID"
					+ "            AND DS.SIZEDEFINITION_LINK_ID = PNL.SIZEDEFINITION_ID"
					+ "            AND DS.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)"
					+ "    AND PNL.SCANNEDBUNDLES = ?"
					;

			// The parameter order must follow the placeholders: billing methods, COG flags and the
			// two active dates for the exact-size lookup, then the star size id and the same six
			// values for the fallback, then user, timestamp, packing note and bundle count.
			stmtUpdate = con.prepareStatement(sqlUpdate);
			int idx = 1;
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setInt(idx++, 4);
			stmtUpdate.setInt(idx++, 1);
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setLong(idx++, sizeStarID);
			stmtUpdate.setInt(idx++, 3);
			stmtUpdate.setInt(idx++, 4);
			stmtUpdate.setInt(idx++, 1);
			stmtUpdate.setInt(idx++, 3);

			stmtUpdate.setDate(idx++, currentDate);
			stmtUpdate.setDate(idx++, currentDate);

			stmtUpdate.setLong(idx++, trans.getSysUserID());
			stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmtUpdate.setLong(idx++, pnID);
			// Only lines with no delivery scan for the same product, size and finishing method,
			// and with zero scanned bundles, are updated, so lines already filled from scans are
			// left unchanged.
			stmtUpdate.setInt(idx++, 0);
			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public boolean sameBundleQtyOnAllLinkedNotes(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		try {

			// Collects every line for the same product, size and finishing method across the
			// packing notes grouped under the given bulk note, leaving out notes with origin 14
			// and notes in status "40".
			String sqlSelect
					= "select PNL.BUNDLEQTY, DEP.STANDARDPACKAMOUNT "
					+ " from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ " where PN.DISTRIBUTIONPOINT_ID=DIP.DISTRIBUTIONPOINT_ID AND DIP.DEPARTMENT_ID=DEP.DEPARTMENT_ID "
					+ " and PNL.PRODUCT_ID = ? "
					+ " and PNL.SIZEDEFINITION_ID = ?"
					+ " and PNL.FINISHINGMETHOD_ID = ?"
					+ " and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ?"
					+ " and PN.ORIGIN <> ? and PN.STATUS_ID <> ? ";

			stmtSelect = con.prepareStatement(sqlSelect);
			int idx = 1;
			stmtSelect.setLong(idx++, pnl.getProduct().getID());
			stmtSelect.setLong(idx++, pnl.getSizeDefinition().getID());
			stmtSelect.setLong(idx++, pnl.getFinishingMethod().getID());
			// The note's own id is matched against BULKPACKINGNOTE_ID, so pnl's packing note must
			// be the bulk note.
			stmtSelect.setLong(idx++, pnl.getPackingNote().getID());
			stmtSelect.setInt(idx++, 14);
			stmtSelect.setLong(idx++, deliveryService.getStatus(trans, "PN", "40").getID());

			rs = stmtSelect.executeQuery();
			boolean firstPNL = true;
			boolean standardPackAmount = true;
			int prevBundle = 0;
			// Rows with a bundle quantity of 0 or 1 are skipped in the comparison. Otherwise the
			// result is false as soon as a bundle quantity or standard pack flag differs from the
			// earlier rows. An empty result, or an error passed to the handler, returns true.
			while (rs.next()) {
				if (firstPNL) {
					firstPNL = false;
					if (rs.getInt(1) > 1) {
						prevBundle = rs.getInt(1);
					}

					standardPackAmount = "Y".equals(rs.getString(2));
				}

				// On the first row with a bundle quantity above 1, prevBundle is 0 only when that
				// first row had 1 or less, so that row returns false at once.
				if (rs.getInt(1) > 1 && (prevBundle != rs.getInt(1) || standardPackAmount != ("Y".equals(rs.getString(2))))) {
					return false;
				} else if (rs.getInt(1) > 1) {
					prevBundle = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSelect != null) {
					stmtSelect.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}

  /**
   * Returns false when the module check throws, after the error is logged.
   */
  private boolean hasCustomerPackingNote() {
    boolean hasCustomerPackingNote = false;
    try {
      hasCustomerPackingNote = AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Generate_packing"));
    }
    return hasCustomerPackingNote;
  }
}
