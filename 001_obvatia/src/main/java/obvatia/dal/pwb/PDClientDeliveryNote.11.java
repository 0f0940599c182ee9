package obvatia.dal.pwb;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends
		PersistenceDelegate<ClientDeliveryNote> implements
		IPDClientDeliveryNote {

	@Override
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(Transaction trans, RouteControl rc)
			throws ServerArchipelException {
		// Collects notes of this route control's customers that are not linked to a route control
		// or invoiced, for the session's plant.
		ArrayList<ClientDeliveryNote> allCDNs = new ArrayList<ClientDeliveryNote>();
		
		// Plant of the session's current business unit
		long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		long rcID = rc.getID(); 
		
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
		
		try {
			// Client Delivery Notes for residents
			sqlStatement = "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n" +
				"                CDN.CLIENTDELIVERYNOTENUMBER,\n" +
				"                CDN.DELIVERYDATE,\n" +
				"                c.CUSTOMER_ID,\n" +
				"                c.CUSTOMERNUMBER,\n" +
				"                cl.client_id,\n" +
				"                cl.clientnumber,\n" +
				"                dp.deliverypoint_id ";
			
			if (hasRESIDENTDELNOTE){
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";
			}
			sqlStatement +=
					"  from Clientdeliverynote CDN \n";
			if (hasRESIDENTDELNOTE){
				sqlStatement +=" left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " ;
			}
			sqlStatement +=
				"       ,STOP,\n" +
				"       Client             cl,\n" +
				"       clientresident     cr,\n" +
				"       departmentroom     de,\n" +
				"       department         d,\n" +
				"       distributionpoint  dp,\n" +
				"       CUSTOMER           c,\n" +
				"       BUSINESSUNIT       BU\n" +
				" where cdn.customer_link_id = c.customer_id\n" +
				"   and cdn.client_link_id = cl.client_id\n" +
				"   and cl.client_id = cr.client_id\n" +
				"   and cr.departmentroom_id = de.departmentroom_id\n" +
				"   and de.department_id = d.department_id\n" +
				"   and de.distributionpoint_id = dp.distributionpoint_id\n" +
				"   and d.customer_id = c.customer_id\n" +
				"   AND STOP.ROUTECONTROL_ID = ?\n" +
				"   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n" +
				"   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n" +
				"   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
				"   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n" +
				"       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n" +
				"   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				"   AND BU.PLANT_ID = ?\n" +
				"   AND cdn.invoiceline_id IS null" + 
				"    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
				
			if (hasRESIDENTDELNOTE){
				// Only added with the module on, because pn exists only when the packing note join
				// was added; the extra placeholder shifts every later parameter by one.
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) ";
			}
				
			// Client Delivery Notes for private persons
			sqlStatement += "union all\n" +
				"select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n" +
				"                CDN.CLIENTDELIVERYNOTENUMBER,\n" +
				"                CDN.DELIVERYDATE,\n" +
				"                c.CUSTOMER_ID,\n" +
				"                c.CUSTOMERNUMBER,\n" +
				"                cl.client_id\n,"+
				"                cl.clientnumber,\n" +
				"                dp.deliverypoint_id ";
			
			if (hasRESIDENTDELNOTE){
				sqlStatement += ",cdn.packingnote_id, pn.notenumber";
			}
			sqlStatement += "  from Clientdeliverynote  CDN \n";
			if (hasRESIDENTDELNOTE){
			sqlStatement += " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id ";
			}
			sqlStatement += "       ,STOP,\n" +
				"       client              cl,\n" +
				"       clientprivateperson cp,\n" +
				"       CUSTOMER            c,\n" +
				"       deliverypoint       dp,\n" +
				"       BUSINESSUNIT        BU\n" +
				" where cdn.customer_link_id = c.customer_id\n" +
				"   and cdn.client_link_id = cl.client_id\n" +
				"   and cl.client_id = cp.client_id\n" +
				"   and cp.deliverypoint_id = dp.deliverypoint_id\n" +
				"   AND STOP.ROUTECONTROL_ID = ?\n" +
				"   AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n" +
				"   AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n" +
				"   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
				"   AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n" +
				"       nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n" +
				"   AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
				"   AND BU.PLANT_ID = ?" +
				"    AND cdn.invoiceline_id IS null" + 
				"    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)";
			if (hasRESIDENTDELNOTE){
				sqlStatement += " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Placeholders are bound in text order: route control and plant for the resident
			// branch, then the packing-note status code when the module is on, then the same again
			// for the private-person branch; with the module on there are six, otherwise four.
			int index = 1;
			//stop.routecontrol_id
			stmt.setLong(index++, rcID);
			//businessunit.plant_id		
			stmt.setLong(index++, currentBU);
			// gereserveerd voor pakbonnen
			if (hasRESIDENTDELNOTE){			
				stmt.setString(index++, "30");
			}

			//stop.routecontrol_id
			stmt.setLong(index++, rcID);
			//businessunit.plant_id
			stmt.setLong(index++, currentBU);
			// gereserveerd voor pakbonnen
			if (hasRESIDENTDELNOTE){			
				stmt.setString(index++, "30");
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;

			// Columns are read by position, so this order must match the select lists, including
			// the two extra packing note columns when the module is on.
			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));

				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);

				Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);

				DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				
				if (hasRESIDENTDELNOTE){
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					// With the outer join a note without a packing note gives a number of 0 from
					// getLong, so the packing note is only attached when a real number was found.
					if (pn.getNoteNumber() > 0){
						cdn.setPackingNote(pn);
					}
				}
		
				allCDNs.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any failure is passed to the handler and the caller gets null instead of a partial
			// list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// An empty list means the query ran and found nothing, unlike null above.
		return allCDNs;
	}
	
	/**
	 * Links one note to the route control and stop, and sets its delivery date to the driving
	 * date.
	 */
	@Override
	public void linkCNDToRC(Transaction trans, RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());

			stmt.executeUpdate();
		} catch (SQLException e) {
			// SQL errors are passed to the handler and not rethrown from here, so the caller
			// cannot tell from this method whether the update ran.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Links every note that has this packing note to the stop's route control, so they all share
	 * the stop and driving date.
	 */
	@Override
	public void updateAllCDNsBelongingToPN(Transaction trans, Stop stop,  long pn_id)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "UPDATE clientdeliverynote cdn SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * True when the notes of the batch have more than one distinct delivery date; an empty batch
	 * gives a count of 0 and so false.
	 */
	@Override
	public boolean existMultipleDeliveryDatesInBatch(Transaction trans,
			long batchID) throws ServerArchipelException {
		
		
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select count(distinct DELIVERYDATE)  " +
					" from CLIENTDELIVERYNOTE " + 
					" where BATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) return false;
			
			return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached after a handled exception, which therefore reads as a single date.
		return false;
	}

	/**
	 * One status code per note in the batch that has a packing note; notes without one are left
	 * out by the inner join, and codes can repeat.
	 */
	@Override
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(
			Transaction trans, long batchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		
		try{
			String sqlStatement = "select S.CODE  " +
					" from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S " + 
					" where CDN.BATCH_ID = ? " + 
					"   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
					"   and PN.STATUS_ID = S.STATUS_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				result.add(rs.getString(1));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
		
	}
	

	
	/**
	 * Links unassigned notes (stop 0 or null) on the same delivery date and route to each stop,
	 * limited to the stop's customer.
	 */
	@Override
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
		
		// Nothing to bind for null or empty input, so no statement is prepared.
		if(stops == null || stops.isEmpty()) return; 
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int count = 0;
		int batchSize = 100;
			String sql = "update clientdeliverynote\r\n" + 
					"   set stop_id         = ?,\r\n" + 
					"       routecontrol_id = ?,\r\n" + 
					"       stopnumber      = ?,\r\n" + 
					"       systemuser_id   = ?,\r\n" + 
					"       timestamp       = ?\r\n" + 
					" where clientdeliverynote_id in      \r\n" +
					"       (select cdn.clientdeliverynote_id\r\n" + 
					"          from clientdeliverynote cdn, deliverypoint delp\r\n" + 
					"         where cdn.deliverydate = ?\r\n" + 
					"           and cdn.route_id = ?\r\n" + 
					"           and nvl(cdn.stop_id, 0) = 0\r\n" +
					"           and delp.deliverypoint_id =\r\n" + 
					"               (select dp.deliverypoint_id\r\n" + 
					"                  from clientresident    cr,\r\n" + 
					"                       departmentroom    de,\r\n" + 
					"                       department        d,\r\n" + 
					"                       distributionpoint dp\r\n" + 
					"                 where cdn.client_link_id = cr.client_id\r\n" + 
					"                   and cr.departmentroom_id = de.departmentroom_id\r\n" + 
					"                   and de.department_id = d.department_id\r\n" + 
					"                   and de.distributionpoint_id = dp.distributionpoint_id\r\n" + 
					"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n" +
					"                union \r\n" +
					"                select cp.deliverypoint_id\r\n" + 
					"                  from clientprivateperson cp\r\n" + 
					"                 where cdn.client_link_id = cp.client_id\r\n" +
					"\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n" +
					" and (delp.deliverypoint_id = ? OR 1 = ?) )";
		
		try {
			stmt = con.prepareStatement(sql); 
			
			for (Stop stop : stops) {
				
				// -1 marks a stop with no route stop or delivery point; such a stop is not limited
				// to one delivery point.
				long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null) ? stop.getRouteStop().getDeliveryPoint().getID() : -1L;
				
				int idx = 1;
				stmt.setLong(idx++, stop.getID());//--stop_id
				stmt.setLong(idx++, stop.getRouteControl().getID());//--routecontrol_id
				stmt.setInt(idx++, stop.getStopNumber());//--stopnumber
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());//--systemuser_id
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));//--timestamp
				
				stmt.setDate(idx++, stop.getRouteControl().getDrivingDate()); //---deliverydate
				// This still dereferences getRouteStop(), so a stop without a route stop fails
				// here even though it was allowed above.
				stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());//---route_id
				stmt.setLong(idx++, stop.getCustomer().getID()); 	 // --customer_link_id
				
				// The customer id is bound twice because it appears in both branches of the
				// delivery point union.
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, deliveryPointID); //-- deliverypoint_id
				// Binding 2 makes "1 = ?" false so only the stop's delivery point matches; binding
				// 1 makes it true so every delivery point of the customer matches.
				if(deliveryPointID > 0){
					stmt.setLong(idx++, 2); //-- 1 = 2 fails: only the stop's delivery point
				} else 	stmt.setLong(idx++, 1); //-- 1 = 1: any delivery point
				stmt.addBatch();								
				
				count++;
	
				// Sends the batch every 100 stops to limit its size; for 250 stops that is batches
				// at 100 and 200, with the last 50 sent by the call below.
				if(count % batchSize == 0) {
					stmt.executeBatch();
				} 
				
				
			}
			// Sends the remainder; when the count is an exact multiple of 100 this sends an empty
			// batch.
			stmt.executeBatch();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
		
}
