package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>
    implements
      IPDDeliveryScan {

	private IPDPackingNote pdPackingNote;
	
	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID)
			throws ServerArchipelException {
		this.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitemID, -1);
	}

	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID, long packingNoteID)
			throws ServerArchipelException {
		this.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitemID, packingNoteID, false);		
	}
	
	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID, long packingNoteID, boolean exceptOutscanNoDelivery8)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// packingNoteID -1 restricts the delete to scans with no packing note (null or 0); any
			// other value, including 0, binds it as a parameter.
			String sqlStatement = "delete FROM DELIVERYSCAN where UNIQUEITEM_LINK_ID = ?  " +
					(packingNoteID != -1 ? " and nvl(PACKINGNOTE_ID, 0) = ? ": " and nvl(PACKINGNOTE_ID, 0) = 0  ");
			
			// Delivery scans with outscannodelivery(8) are not taken into account.
			if(exceptOutscanNoDelivery8) {
				sqlStatement += " and OUTSCANNODELIVERY <> ? ";
			};
			
			stmt = con.prepareStatement(sqlStatement);

			// Parameters are bound in the order their clauses were appended to the statement text.
			int idx = 1;
			stmt.setLong(idx++, uniqueitemID);
			if (packingNoteID != -1) {
				stmt.setLong(idx++, packingNoteID);
			}
			
			// Go and set the ParamValue for the query.
			if(exceptOutscanNoDelivery8){
				stmt.setInt(idx++,8);
			}
			
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList getDeliveryScansStatusNotAssigned(Transaction trans, long businessUnitID,
			long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID) 
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Value is read and discarded.
		getSession().getCurrentLanguage().getID();

		String sqlStatement = "select u.uniqueitem_id "
				+ "from deliveryscan d, uniqueitem u, status s "
				+ "where d.uniqueitem_link_id = u.uniqueitem_id "
				+ "and nvl(d.packingnote_id, 0) = 0 " 
				+ "and d.businessunit_id = ? "
				+ "and d.distributionpoint_link_id = ? "
				+ "and d.deliverypoint_link_id = ? "
				+ "and d.fromstock = 'Y' "
				+ "and u.status_id = s.status_id "
				+ "and s.statustype = 'UI' "
				+ "and s.code = '30' ";
		
		try {
			// A route control ID of 0 or less selects only scans without a route control rather
			// than skipping the filter.
			if(routeControlID > 0) {
				sqlStatement += "and d.routecontrol_id = ? ";
			} else {
				sqlStatement += "and nvl(d.routecontrol_id, 0) = 0 ";
			}
			
			if(plantDepartmentID > 0) {
				sqlStatement += "and d.plantdepartment_id = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			stmt.setLong(2, distributionPointID);
			stmt.setLong(3, deliveryPointID);
			
			// Placeholder positions shift with the optional clauses: the plant department takes
			// position 5 when a route control clause is bound, otherwise position 4.
			if(routeControlID > 0) {
				stmt.setLong(4, routeControlID);
				if(plantDepartmentID > 0) {
					stmt.setLong(5, plantDepartmentID);
				}
			} else if(plantDepartmentID > 0) {
				stmt.setLong(4, plantDepartmentID);
			}
			
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return null;
	}
	
	@Override
	public PersistentObject getDeliveryScanInfoForDispatchCards(
			Transaction trans, long routeControlID, long langID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Route r = null;

		try {
			String sqlStatement = "select r.route_id, r.routenumber, " +
					" r.drivingday_id, " +
					" (select dd.code from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " + 
					"from routecontrol rc, route r " +
					"where rc.routecontrol_id = ? and r.route_id = rc.route_id ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, langID);
			stmt.setLong(2, routeControlID);

			rs = stmt.executeQuery();

			// Returns null when the route control has no route.
			if (!rs.next()) {
				return r;
			}
			r = new Route(rs.getLong(1));
			r.setRouteNumber(rs.getInt(2));
			Day d = new Day(rs.getLong(3));
			// The driving day code is attached for the requested language only; the subquery
			// yields null when no description exists in that language.
			d.addCode(new DescriptionObject('X', new Language(langID), rs
					.getString(4)));
			r.setDrivingDay(d);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return r;
	}

	@Override
	public int getNoOfGarmentsInLocker(Transaction trans, long packingnoteID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Counts scans placed in a locker that are not marked as outscan without delivery.
			String sqlStatement = "select count(*) from deliveryscan where packingnote_id = ? "
					+ "and locker_id is not null and outscannodelivery = 0";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;

	}

	@Override
	public int getNoOfLockers(Transaction trans, long packingnoteID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Counts distinct lockers, regardless of the outscan marker.
			String sqlStatement = "select count(distinct locker_id) from deliveryscan where packingnote_id = ? "
					+ "and locker_id is not null ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;

	}

	/**
	 * Maps a property name to its DELIVERYSCAN column; both "packingNote" and "PACKINGNOTE_ID" map
	 * to the same column, and unknown names throw.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("packingNote"))
			return "PACKINGNOTE_ID";
		if (property.equals("batchnumber"))
			return "BATCHNUMBER";
		if (property.equals("PRODUCT_LINK_ID"))
			return "PRODUCT_LINK_ID";
		if (property.equals("UNIQUEITEM_LINK_ID"))
			return "UNIQUEITEM_LINK_ID";
		if (property.equals("PACKINGNOTE_ID"))
			return "PACKINGNOTE_ID";

		throw new IllegalArgumentException("Wrong property : " + property);

	}

	@Override
	public void restoreAllForCancelPackingNote(Transaction trans,
			long packingNoteID, long uniqueItemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// Detaches scans from the packing note and stamps the current user and time; only
			// scans with a wearer employment are released. A uniqueItemID of 0 or less releases
			// all such scans of the note.
			String sqlStatement = "UPDATE deliveryscan SET packingnote_id = NULL, systemuser_id = ?, timestamp = ? WHERE packingnote_id = ? AND weareremployment_link_id IS NOT NULL "
					+ (uniqueItemID > 0 ? " AND uniqueitem_link_id = ? " : "");

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(
					System.currentTimeMillis()));
			stmt.setLong(3, packingNoteID);

			if (uniqueItemID > 0) {
				stmt.setLong(4, uniqueItemID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void removeAllForPackingNote(Transaction trans,
			long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// Removes every scan of the packing note, with or without a wearer employment.
			String sqlStatement = "delete from deliveryscan where packingnote_id = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, packingNoteID);

			stmt.executeUpdate();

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
	
	@Override
	public int getRealDeliveredQty(Transaction trans, long wEmplID,
			long customerID, long productID, long sizeDefID, long finMethID,
			boolean checkForChargeWashing, ArrayList deliveryNotes) 
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			int totalDeliveryScans = 0;
			
			// Null or empty packing note list returns 0 without touching the database.
			if(deliveryNotes == null || deliveryNotes.size() <= 0) {
				return totalDeliveryScans;
			}
			
			String sqlStatement = "select count(*) "
					+ "from DELIVERYSCAN A "
					+ "WHERE A.PRODUCT_LINK_ID = ? "
					+ "AND A.SIZEDEFINITION_LINK_ID = ? "
					+ "AND A.FINISHINGMETHOD_ID = ? "
					+ "AND (A.WEAREREMPLOYMENT_LINK_ID = ? "
					+ (customerID == -1 ? " ) " :
					" or nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) "
					+ "= 0 AND  A.DISTRIBUTIONPOINT_LINK_ID in "
					+ "(select dip.DISTRIBUTIONPOINT_ID "
					+ "from DISTRIBUTIONPOINT dip, DEPARTMENT dep  "
					+ "where dip.DEPARTMENT_ID = dep.DEPARTMENT_ID "
					+ "and dep.CUSTOMER_ID = ? )) ")
					+ (checkForChargeWashing ? " AND A.CHARGEWASHING = 'Y' " : " ")
					+ " AND A.PACKINGNOTE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			// One prepared statement is reused for every packing note; all parameters are rebound
			// per iteration, and the counts of all notes are summed.
			for (int i=0; i < deliveryNotes.size(); i++) {
				int index = 1;
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefID);
				stmt.setLong(index++, finMethID);
				stmt.setLong(index++, wEmplID);
				if(customerID != -1) {
					stmt.setLong(index++, customerID);
				}
				// Each element of deliveryNotes must be a PackingNote.
				long pnID = ((PackingNote)deliveryNotes.get(i)).getID();
				stmt.setLong(index++, pnID);
				
				rs = stmt.executeQuery();
	
				if (rs.next()) {
					totalDeliveryScans += rs.getInt(1);
				}
				
			}
			return totalDeliveryScans;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public boolean existsDeliveryScanforProduct(Transaction trans, long productID,
			long sizeDefID, long finMethID, long pnID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsDS = false;
		
		try {
			// Each ID of -1 or less drops its filter; the trailing AND of one clause is only
			// completed by the next present clause.
			String sqlStatement = "select * " + 
					"from DELIVERYSCAN A " +
					"WHERE " + (productID > -1 ?
					"A.PRODUCT_LINK_ID = ? and \n" : "") + 
					(sizeDefID > -1 ? "A.SIZEDEFINITION_LINK_ID = ? AND \n" : "")+
					(finMethID > -1 ? "A.FINISHINGMETHOD_ID = ? AND \n" : "") + 
					(pnID > -1 ? "A.PACKINGNOTE_ID = ? " : "");
					
			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
						
				if(productID > -1) stmt.setLong(index++, productID);
				if(sizeDefID > -1) stmt.setLong(index++, sizeDefID);
				if(finMethID > -1) stmt.setLong(index++, finMethID);
				if(pnID > -1) stmt.setLong(index++, pnID);
				
				rs = stmt.executeQuery();
	
				// True as soon as the query yields one row.
				if (rs.next()) {
					existsDS = true;
				}

				return existsDS;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsDS;
	}	
	
	@Override
	public ArrayList getOutstandingRecords(Transaction trans, long customerID, long buID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		try
		{
			// Each result row is a list of department number, product code and count of scans not
			// yet on a packing note, sorted by department then product.
			String sqlStatement = 
				"select D.DEPARTMENTNUMBER, E.CODE, COUNT(*) " + 
				"from DELIVERYSCAN A, DISTRIBUTIONPOINT C, DEPARTMENT D, PRODUCT E, UNIQUEITEM U " +
				"WHERE A.BUSINESSUNIT_ID = ? " + 
				"AND A.CUSTOMER_LINK_ID = ? " + 
				"AND A.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID " +
				"AND nvl(A.PACKINGNOTE_ID, 0) = 0 " +				
				"AND U.PRODUCT_ID = E.PRODUCT_ID " + 				
				"AND A.DISTRIBUTIONPOINT_LINK_ID = C.DISTRIBUTIONPOINT_ID " + 
				"AND C.DEPARTMENT_ID = D.DEPARTMENT_ID " +				
				" group by D.DEPARTMENTNUMBER, E.CODE " + 
				" order by D.DEPARTMENTNUMBER, E.CODE ";
			
			stmt = con.prepareStatement(sqlStatement);
				
			int index = 1;
			
			stmt.setLong(index++, buID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				ArrayList line = new ArrayList();
				
				line.add(rs.getInt(1)); //deptNO
				line.add(rs.getString(2)); //product
				line.add(rs.getInt(3)); //noOf
				
				result.add(line);
			}
			
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	@Override
	public void deleteOrUpdateDeliveryScansFromOutscanSortBatch(
			Transaction trans, long uniqueitemID, Timestamp scanTime, int outScanNoDelivery)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			
			String sqlStatement = null;
			// outScanNoDelivery 0 deletes the matching scans; any other value marks them with that
			// value instead. The update parameters are bound only when the value is above zero, so
			// a negative value leaves the three SET placeholders unbound.
			if(outScanNoDelivery == 0) {
				sqlStatement = "DELETE FROM DELIVERYSCAN ";
			} else {
				sqlStatement = "UPDATE DELIVERYSCAN SET OUTSCANNODELIVERY = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? ";
			}
			
			sqlStatement += " where uniqueitem_link_id = ?"
						+ " and GETDATEONLY(scantimestamp) = ?" 
						+ " and nvl(packingnote_id, 0) = 0";
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			if(outScanNoDelivery > 0) {
				stmt.setInt(idx++, outScanNoDelivery);
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, trans.getSysUserID());			
			}
			
			stmt.setLong(idx++, uniqueitemID);
			
			// A null scanTime matches scans from the current day; otherwise the timestamp's
			// milliseconds plus its sub-millisecond nanos fix the day compared against
			// GETDATEONLY(scantimestamp).
			java.sql.Date scanTimestamp = 
				(scanTime == null ? new java.sql.Date(System.currentTimeMillis())
				: new java.sql.Date(scanTime.getTime() + scanTime.getNanos() / 1000000));
			
			stmt.setDate(idx++, scanTimestamp);
			
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public Date getDeliveryDateForDeliveryNoteOnDeliveryScans(Transaction trans, long uniqueitemID, long uniqueItemBUID)  throws ServerArchipelException {
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Date deliveryDate = null;
			
			try {
				// A positive uniqueItemBUID overrides the session business unit; with neither, the
				// business unit filter is left out of both query levels.
				long buID = -1;
				String sqlStatement = null;
				if(getSession().getCurrentBusinessUnit() != null) {
					buID = getSession().getCurrentBusinessUnit().getID();
				}
				if(uniqueItemBUID > 0) {
					buID = uniqueItemBUID;
				}
				
				// Picks the packing note of the item's latest scan; several scans sharing that
				// timestamp yield several rows.
				sqlStatement = 
				" select ds.packingnote_id from deliveryscan ds " + 
				" where ds.uniqueitem_link_id = ? " + 
				(buID < 0 ? "" : " and ds.businessunit_id = ? ") +
				" and ds.scantimestamp = " + 
				"  (select max(d2.scantimestamp) " +
				"      from deliveryscan d2 " +
				"      where d2.uniqueitem_link_id = ? " +
				(buID < 0 ? "" : " and d2.businessunit_id = ? ") +
				")" ;
				stmt = con.prepareStatement(sqlStatement);

				int idx = 1; 
				stmt.setLong(idx++, uniqueitemID);
				if(buID >= 0) {
					stmt.setLong(idx++, buID);
				}
				stmt.setLong(idx++, uniqueitemID);
				if(buID >= 0) {
					stmt.setLong(idx++, buID);
				}
				
				rs = stmt.executeQuery();
				// With several rows the last non-null packing note decides; null packing notes are
				// skipped, leaving the date null if none remains.
				while(rs.next()) {
					long id = rs.getLong(1); 
					if(!rs.wasNull()) {
						deliveryDate = pdPackingNote.getDeliveryDate(trans, id);
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return deliveryDate;
		}

}
