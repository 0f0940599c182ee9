package obvatia.dal.pwb;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

	/**
	 * Opdateert de leveringsbonnetjes van {@link clientdeliverynote.packingnote_id} met de opgegeven {@param packingNoteID}
	 * De {@param batchID}, {@param customerID}, {@param distributionPointID}, {@param deliveryPointID}, {@param processBuID} en {@param internalBuID}
	 * worden ook nog gebruikt als selectiecriteria.
	 *
	 * @throws ServerArchipelException
	 *
	 */
	  @Override
	public void setPackingNoteForClientDeliveryNotes(Transaction trans,
			long packingNoteID, long batchID, long customerID,
			long distributionPointID, long deliveryPointID,
			long processBuID, long internalBuID, int presortNumber) throws ServerArchipelException {
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		// One timestamp is shared by all rows updated by this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// The status is looked up before the statement is built so it can be bound as the packing
		// note status to skip.
		long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set packingnote_id = ?, " +
				"       systemuser_id = ?, " +
				"       timestamp = ? " +
				" where clientdeliverynote_id in " +
				"       (select cdn.clientdeliverynote_id " +
				"          from clientdeliverynote cdn " +
				"         left outer join packingnote pn\n" +
				"             on cdn.packingnote_id = pn.packingnote_id, " +
				"          client c " +
				"          left outer join(clientresident cr " +
				"          join(departmentroom dr " +
				"          join distributionpoint dp1 " +
				"            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"          left outer join(clientprivateperson cpp " +
				"          join distributionpoint dp2 " +
				"            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				"         where cdn.client_link_id = c.client_id " +
				"           and cdn.batch_id = ? " +
				"           and cdn.customer_link_id = ? " +
				"           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? " +
				"           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? " +
				"           and cdn.processbusinessunit_id = ? " +
				(internalBuID>0?
				"           and cdn.internalprocessingbu_id = ? ":
				"           and cdn.internalprocessingbu_id is null ") +
				"           and (cdn.packingnote_id is null or\n" +
				"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
				"           and (nvl((select pb.closed\n" +
				"                      from presortbatch pb\n" +
				"                     where pb.batch_id = cdn.batch_id\n" +
				"                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"                 or nvl((select pb.rdncreated " +
				"                          from presortbatch pb " +
				"                         where pb.batch_id = cdn.batch_id " +
				"                          and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"                 or cdn.presortnumber = ?)) "
			;
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, processBuID);
			// The internal business unit placeholder exists only when internalBuID is above 0, so
			// it is bound under the same test; binding it otherwise shifts every later index and
			// breaks the status and presort parameters.
			if(internalBuID>0)
				stmt.setLong(idx++, internalBuID);
			stmt.setLong(idx++, statusPNProcessed);
			stmt.setInt(idx++, presortNumber);
			stmt.executeUpdate();
		}catch (Exception ex) {
			// The handler may log or rethrow; when it returns, the method ends without any sign
			// that nothing was updated.
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Update een aantal velden van de tabel CLIENTDELIVERYNOTE die te maken hebben met de leveringsdatum,
	 * de rit en de Stop
	 * In de where-clause wordet naast de PK ook gebruik gemaakt van de business-keys
	 *
	 * @throws ServerArchipelException
	 */
	  @Override
	public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(Transaction trans, Date delDate, long routeID, 
			int stopNumber, 
	        long routeControlID, long stopID,
	        long batchID, long customerID, long distributionPointID, long deliveryPointID, 
			long processBuID, long internalBuID, int presortNumber) throws ServerArchipelException {
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set deliverydate  \t= ?, " +
				"       route_id      \t= ?, " +
				"       stopnumber    \t= ?, " +
				"       routecontrol_id = ?, " +
				"       stop_id    \t\t\t= ?, " +
				"       systemuser_id \t= ?, " +
				"       timestamp     \t= ? " +
				" where clientdeliverynote_id in " +
				"       (select cdn.clientdeliverynote_id " +
				"          from clientdeliverynote cdn " +
				"         left outer join packingnote pn\n" +
				"             on cdn.packingnote_id = pn.packingnote_id, " +
				"          client c " +
				"          left outer join(clientresident cr " +
				"          join(departmentroom dr " +
				"          join distributionpoint dp1 " +
				"            on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"          left outer join(clientprivateperson cpp " +
				"          join distributionpoint dp2 " +
				"            on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				"         where cdn.client_link_id = c.client_id " +
				"           and cdn.batch_id = ? " +
				"           and cdn.customer_link_id = ? " +
				"           and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ? " +
				"           and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ? " +
				"           and cdn.processbusinessunit_id = ? " +
				(internalBuID>0?
				"           and cdn.internalprocessingbu_id = ? ":
				"           and cdn.internalprocessingbu_id is null ") +
				"           and (cdn.packingnote_id is null or\n" +
				"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
				"           and (nvl((select pb.closed " +
				"                  from presortbatch pb " +
				"                 where pb.batch_id = cdn.batch_id " +
				"                   and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"                or nvl((select pb.rdncreated " + 
				"                  from presortbatch pb " +
				"                 where pb.batch_id = cdn.batch_id " +
				"                   and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"                or cdn.presortnumber = ?)) "
			;
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, delDate);
			// An id of 0 or less is written as SQL NULL instead of 0, so an unset route, stop
			// number, route control or stop clears the column.
			if(routeID>0)	stmt.setLong(idx++, routeID);
			else		stmt.setNull(idx++, Types.NUMERIC); 
			if(stopNumber>0)stmt.setInt(idx++, stopNumber);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			if(routeControlID>0)stmt.setLong(idx++, routeControlID);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			if(stopID>0)	stmt.setLong(idx++, stopID);
			else		    stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, distributionPointID);
			stmt.setLong(idx++, deliveryPointID);
			stmt.setLong(idx++, processBuID);
			// Must mirror the condition that built the query: with internalBuID 0 or less the
			// query says "is null" and has no placeholder here.
			if(internalBuID>0)
				stmt.setLong(idx++, internalBuID);
			stmt.setLong(idx++, statusPNProcessed);
			stmt.setInt(idx++, presortNumber);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Zet de leveringsdatum van het aanwezigheidsbonnetje waaraan het opgegeven klantbonnetje gekoppeld is.
	 *
	 * @throws ServerArchipelException
	 */ 
	@Override
	public void syncDeliveryDateWithResidentialDeliveryNote(Transaction trans, long clientDeliveryNoteId, Date newDeliveryDate) throws ServerArchipelException {
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"UPDATE packingnote n \n" +
				"SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
				"WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
				"                          WHERE cdn.clientdeliverynote_id = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, newDeliveryDate);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, clientDeliveryNoteId);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Haalt de aanwezigheidsbonnetjes op die aan de klantbonnetjes van een batch gekoppeld zijn
     * (bij een presortNumber groter dan 0 alleen die van dat presortnummer).
     * Geeft een ArrayList van aanwezigheidsbonnetjes terug (hierin hebben we de klant van het klantbonnetje bewaard)
     * 
	 * @throws ServerArchipelException 
     */
    @Override
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
    	  Connection con = trans.getConnection();
    	  PreparedStatement stmt = null;
          ResultSet rs = null;
          ArrayList<PackingNote> rdns = new ArrayList<PackingNote>(); 
          PackingNote pn = null;
          String sqlStatement = null;

          try {
            sqlStatement = "select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id\n"+
            "  from clientdeliverynote cdn, \n"+
            "       packingnote pn\n"+
            " where cdn.batch_id = ?\n" +
            			(presortNumber>0? "   and cdn.presortnumber = ?\n":"")+
            "   and cdn.packingnote_id = pn.packingnote_id";
              stmt = con.prepareStatement(sqlStatement);
              int index = 1;
              stmt.setLong(index++, batchID);
              if(presortNumber>0) {
              	stmt.setInt(index++, presortNumber);
              }
              rs = stmt.executeQuery();
              while (rs.next()) {
            	  	// distinct is over packing note and customer, so a packing note shared by two
            	  	// customers appears once per customer.
            	  	pn = new PackingNote(rs.getLong(1));
            	  	pn.setNoteNumber(rs.getLong(2));
            	  	pn.setDistributionPoint(new DistributionPoint());
            	  	pn.getDistributionPoint().setDepartment(new Department());
            	  	// Only the customer id is filled in; the distribution point and department
            	  	// exist just to carry that customer.
            	  	pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                    rdns.add(pn);
              }

              return rdns;
          }catch(Exception ex){
              ExceptionHandlerServer.handle(ex);
              // Returns null, not an empty list, when the handler does not rethrow.
              return null;
          }finally{
              DbUtils.close(rs, stmt);
          }
    }


    /**
     * Updates the Date and routeinfo in the delivery note with the given id
     * @param trans
     * @param cdnID
     * @param newDate
     * @throws ServerArchipelException
     */
	@Override
	public void updateDelDateAndRouteInfo(Transaction trans, long cdnID, 
			Date newDate, 
			long routeID, 
			int stopNumber, 
	        long routeControlID, 
	        long stopID) throws ServerArchipelException {
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"update clientdeliverynote " +
				"   set deliverydate  	= ?, " +
				"       route_id      	= ?, " +
				"       stopnumber    	= ?, " +
				"       routecontrol_id = ?, " +
				"       stop_id    		= ?, " +
				"       systemuser_id 	= ?, " +
				"       timestamp     	= ? " +
				" where clientdeliverynote_id = ?";
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, newDate);
			// Same rule as the batch variant: values of 0 or less become NULL, keeping the four
			// placeholders in a fixed order.
			if (routeID>0) 		stmt.setLong(idx++, routeID); 		else stmt.setNull(idx++, Types.NUMERIC); 
			if (stopNumber>0) 	stmt.setInt(idx++, stopNumber); 	else stmt.setNull(idx++, Types.NUMERIC);
			if (routeControlID>0)stmt.setLong(idx++, routeControlID);else stmt.setNull(idx++, Types.NUMERIC);
			if (stopID>0) 		stmt.setLong(idx++, stopID); 		else stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, cdnID);
			stmt.executeUpdate();
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}		
	}	

	/**
	 * Zet de sluitingsdatum op alle klantbonnetjes van de batch die nog geen sluitingsdatum hebben.
	 *
	 * @param trans
	 * @param batchID
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateClosingDate(Transaction trans, long batchID) throws ServerArchipelException {
		// -1 selects every presort number of the batch.
		updateClosingDate(trans, batchID, -1);
	}

	/**
	 * Zet de sluitingsdatum op de klantbonnetjes van de batch die nog geen sluitingsdatum hebben;
	 * bij een presortNumber groter dan 0 alleen voor dat presortnummer.
	 */
	@Override
	public void updateClosingDate(Transaction trans, long batchID, long presortNumber) throws ServerArchipelException {
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		try{
			String sqlStatement =
				"update clientdeliverynote cdn\n" +
				"   set cdn.closingdate = ?\n" +
				" where cdn.batch_id = ?\n"+
				"   and cdn.closingdate is null";
			// A presort number of 0 or less, such as the -1 used by the two-argument overload,
			// closes all open notes of the batch.
			if (presortNumber>0) {
				sqlStatement+=" and cdn.presortnumber = ?";
			}
			stmt=con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, batchID);
			if (presortNumber>0) {
				stmt.setLong(idx++, presortNumber);
			}
			// Only notes still without closing date are touched, so repeated calls change nothing
			// and log nothing.
			int numberOfUpdates = stmt.executeUpdate();
			if(numberOfUpdates>0){
				ExceptionHandlerServer.addToLogOnly("A number of "+numberOfUpdates+" client delivery notes have been updated for closing date!");
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		}finally {
			DbUtils.close(stmt);
		}
    }

	/**
	 * Maakt op de cdn's een nieuwe koppeling met de nieuwe stop
	 * @param trans
	 * @param oldStopID
	 * @param newStopID
	 * @param rc
	 * @param stopnr
	 * @throws ServerArchipelException
	 */
	  @Override
	public void updateClientDeliveryNotesForMoveStop(Transaction trans, 
			long oldStopID,
	        long newStopID,
	        RouteControl rc,
	        int stopnr, Date newDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update clientdeliverynote set stop_id = ?, routecontrol_id = ?, stopnumber = ?, route_id = ?, " +
					"systemuser_id = ?, timestamp = ? ";
			// The delivery date is only overwritten when a new one is given; with null the
			// existing date stays and the placeholder is left out.
			if (newDate!=null)
				sqlStatement += ", deliverydate = ? ";
			sqlStatement += "where " +
			                "stop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,newStopID);
			stmt.setLong(idx++,rc.getID());
			// The stop number is bound with setLong although the parameter is an int; the value is
			// the same.
			stmt.setLong(idx++,stopnr);
			stmt.setLong(idx++,rc.getRoute().getID());
			stmt.setLong(idx++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis()));
			if (newDate!=null)
				stmt.setDate(idx++,newDate);
			// The old stop id is always the last placeholder, after the optional delivery date.
			stmt.setLong(idx++,oldStopID);
			stmt.executeUpdate();
		}catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Verwijdert de koppeling van de opgegeven stop met alle gekoppelde cdn's
	 * @param trans
	 * @param stopID
	 * @throws ServerArchipelException
	 */
	  @Override
	public void updateClientDeliveryNotesForCancelStop(Transaction trans, 
			long stopID) throws ServerArchipelException {
		ArrayList stopList = new ArrayList();
		stopList.add( new Stop(stopID));
		updateClientDeliveryNotesForCancelStop(trans, stopList);
	}

	@Override
	public void updateClientDeliveryNotesForCancelStop(Transaction trans,
			ArrayList stopList) throws ServerArchipelException {
		// A null or empty list returns before any SQL, since "in ()" is not valid.
		if (stopList==null || stopList.size()==0) return;
		Connection con=trans.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement = null;
		try{
			sqlStatement =
				"update clientdeliverynote " +
				"set stop_id = null, routecontrol_id = null, stopnumber = 0, route_id = null, " +
				"systemuser_id = ?, timestamp = ? " +
				"where stop_id in ("+getParams(stopList.size())+")";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			Stop l_st;
			for (int i=0;i<stopList.size();i++){
				l_st=(Stop)stopList.get(i);
				// The IN list holds one placeholder per stop, after the user id and timestamp at
				// positions 1 and 2; three stops give placeholders 3, 4 and 5.
				stmt.setLong(i+3,l_st.getID());
			}
			stmt.executeUpdate();
		}catch (SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				DbUtils.close(stmt);
			}catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Veranderd het stopnummer van de CDN's die gekoppeld zijn aan de opgegeven stop
	 * @param trans
	 * @param stopID
	 * @param stopnr
	 * @throws ServerArchipelException
	 */
  	  @Override
	public void updateClientDeliveryNotesForStopNumber(Transaction trans, 
            long stopID,
            int stopnr) throws ServerArchipelException {
    	Connection con=trans.getConnection();
    	PreparedStatement stmt=null;
    	String sqlStatement = null;
    	try{
    		sqlStatement =
    			"update clientdeliverynote " +
    			"set stopnumber = ?," +
    			"systemuser_id = ?," +
    			"timestamp = ? " +
    			"where stop_id = ? ";
    		stmt=con.prepareStatement(sqlStatement);
    		stmt.setInt(1,stopnr);
    		stmt.setLong(2,getSession().getSysUserProfile().getID());
    		stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(4,stopID);
    		stmt.executeUpdate();
    	}catch (SQLException ex){
    		ExceptionHandlerServer.handle(ex);
    	}finally {
    		try {
    			DbUtils.close(stmt);
    		}catch (Exception ex){
    			ExceptionHandlerServer.handle(ex);
    		}
    	}
    }

    	/**
    	 * Koppelt de nog niet aan een stop gekoppelde cdn's van de klant op de opgegeven rit en leveringsdatum
    	 * aan de opgegeven stop; bij een deliveryPointID verschillend van -1 alleen die van dat leveringspunt.
    	 * Geeft het aantal aangepaste cdn's terug.
    	 */
    	@Override
		public int updateClientDeliveryNotesForCustomerRouteDate(Transaction trans,
				long customerID,
				long routeID,
				java.sql.Date deliveryDate,
				long stopID,
				long routeControlID,
				int stopnr,
				long deliveryPointID) throws ServerArchipelException{
			Connection con=trans.getConnection();
			PreparedStatement stmt=null;
			String sqlStatement = null;
			int result = 0;
			try{
				sqlStatement =""+
					"update clientdeliverynote"+
					"   set stop_id         = ?,"+
					"       routecontrol_id = ?,"+
					"       stopnumber      = ?,"+
					"       systemuser_id   = ?,"+
					"       timestamp       = ?"+
					" where clientdeliverynote_id in "+
					"       (select cdn.clientdeliverynote_id"+
					"          from clientdeliverynote cdn, deliverypoint delp"+
					"         where cdn.deliverydate = ?"+
					"           and cdn.route_id = ?"+
					"           and nvl(cdn.stop_id, 0) = 0"+
					"           and delp.deliverypoint_id ="+
					"               (select dp.deliverypoint_id"+
					"                  from clientresident    cr,"+
					"                       departmentroom    de,"+
					"                       department        d,"+
					"                       distributionpoint dp"+
					"                 where cdn.client_link_id = cr.client_id"+
					"                   and cr.departmentroom_id = de.departmentroom_id"+
					"                   and de.department_id = d.department_id"+
					"                   and de.distributionpoint_id = dp.distributionpoint_id"+
					"						and cdn.customer_link_id = ?"+
					"                union "+
					"                select cp.deliverypoint_id"+
					"                  from clientprivateperson cp"+
					"                 where cdn.client_link_id = cp.client_id"+
					"						and cdn.customer_link_id = ?)"+
					(deliveryPointID!=-1 ? "and delp.deliverypoint_id = ?)":")");
				stmt=con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++,stopID);
				stmt.setLong(idx++, routeControlID);
				stmt.setInt(idx++, stopnr);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setDate(idx++, deliveryDate);
				stmt.setLong(idx++, routeID);
				// The customer id is bound twice, once for each branch of the union.
				stmt.setLong(idx++,customerID);
				stmt.setLong(idx++,customerID);
				if (deliveryPointID!=-1)
					stmt.setLong(idx++,deliveryPointID);
				// The number of rows changed is returned; it stays 0 when a SQLException is
				// handled.
				result = stmt.executeUpdate();
			}catch (SQLException ex){
				ExceptionHandlerServer.handle(ex);
			}finally {
				DbUtils.close(stmt);
			}
			return result;
		}
}
