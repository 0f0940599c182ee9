package obvatia.dal.plant;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for business units.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    private IPDPlant				pdPlant;
    private IPDPlantDepartment		pdPlantDepartment;

	/**
	 * Maps a prefix column name to the matching getter on the business unit. Names are compared
	 * exactly and are case sensitive; an unknown name gives null.
	 */
	private String getPrefixValue(BusinessUnit bu, String prefixColumn) {
		if (prefixColumn.equals("PACKNOTENUMBERPREFIX")) {
			return bu.getPackNoteNumberPrefix();
		}
		if (prefixColumn.equals("WEIGHINGTICKETNUMBERPREFIX")) {
			return bu.getWeighingTicketNumberPrefix();
		}
		if (prefixColumn.equals("CONSIGNMENTNOTENUMBERPREFIX")) {
			return bu.getConsignmentNoteNumberPrefix();
		}
		if (prefixColumn.equals("INVOICENUMBERPREFIX")) {
			return bu.getInvoiceNumberPrefix();
		}
		if (prefixColumn.equals("REMITBATCHNUMBERPREFIX")) {
			return bu.getRemitBatchNumberPrefix();
		}
		if (prefixColumn.equals("STATEMENTNUMBERPREFIX")) {
			return bu.getStatementNumberPrefix();
		}
		if (prefixColumn.equals("SOILTICKETNUMBERPREFIX")) {
			return bu.getSoilTicketNumberPrefix();
		}
		if (prefixColumn.equals("CONTACTMGRNUMBERPREFIX")) {
			return bu.getContactMgrNumberPrefix();
		}
		if (prefixColumn.equals("WORKORDERNUMBERPREFIX")) {
			return bu.getWorkOrderNumberPrefix();
		}
		if (prefixColumn.equals("PURCHASEORDERNUMBERPREFIX")) {
			return bu.getPurchaseOrderNumberPrefix();
		}
		if (prefixColumn.equals("CLIENTDELNOTENUMBERPREFIX")) {
			return bu.getClientDelNoteNumberPrefix();
		}
		if (prefixColumn.equals("CLIENTINVOICEPREFIX")) {
			return bu.getClientInvoiceNumberPrefix();
		}
		if (prefixColumn.equals("PICKLISTNUMBERPREFIX")) {
			return bu.getPickListNumberPrefix();
		}
		if (prefixColumn.equals("WEBORDERNUMBERPREFIX")) {
			return bu.getWebOrderNumberPrefix();
		}
		return null;
	}

	public String getNextBatchNrInscan(Transaction trans, long businessUnitID) throws ServerArchipelException {
		BusinessUnit businessUnit = null;
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {

			// Reads and locks the unit's counter row in one statement so two callers cannot get
			// the same batch number: SQL Server takes holdlock/rowlock hints after the table
			// alias, Oracle takes "for update" at the end. The lock lasts until the commit below.
			String sqlStatement = "select currentbatchno from businessunit b " + (isOracleServer() ?  "" 	: " with (holdlock,rowlock)" )	+ "where b.businessunit_id = ? " +
								  (isOracleServer() ?  " for update "	: "")						  ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				String nextNr;
				String currentBatchNo = rs.getString(1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

				// batch number is the current date followed by a 4-digit daily counter
				if ((currentBatchNo != null) && !currentBatchNo.equals("") && (currentBatchNo.substring(0,8).equals(sdf.format(new java.sql.Date(System.currentTimeMillis()))))){
					// Same day: keep the date and add one to the counter, left-padded to four
					// digits, e.g. "202401150041" becomes "202401150042". The counter is parsed
					// from everything after the date, so a fifth digit ("20240115" + "10000") is
					// kept as is rather than wrapped.
					nextNr = currentBatchNo.substring(0,8) + ABSUtil.LeftPad((Integer.parseInt(currentBatchNo.substring(8)) + 1) + "", 4, '0');
				} else {
					// No number yet, or the stored date is not today: the counter restarts at 0001
					// for today's date.
					nextNr = sdf.format(new java.sql.Date(System.currentTimeMillis())) + "0001";
				}

				// The new number is written back to the business unit row, which holds the next
				// caller's starting point, and copied to the current session's workstation row.
				updateColumn(trans, "BUSINESSUNIT", "CURRENTBATCHNO", businessUnitID, nextNr, Types.VARCHAR );

				updateColumn(trans, "WORKSTATION", "CURRENTBATCHNO", getSession().getWorkstation().getID(), nextNr, Types.VARCHAR );
				// Commits the caller's transaction here, which releases the row lock and also
				// commits any other work already done in that transaction.
				trans.commit();

				return nextNr;

			}
			// An empty string means no business unit row matched the id, or the SQL failed after
			// being passed to the handler.
			return "";
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}


    /**
     * Returns the business unit whose code matches, with its info and its plant's info loaded, or
     * null when no row matches or an error is handled. If several units share the code, only the
     * first row returned is used.
     */
    public BusinessUnit getMinBusinessUnitForPlantCode(Transaction trans, String buCode) throws ServerArchipelException{

    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, buCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				loadInfo(trans, bu);
				pdPlant.loadInfo(trans, bu.getPlant());
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
    }

    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(Transaction trans, long buID) throws ServerArchipelException {
    	return getBusinessUnitCodeAndDesc(trans.getConnection(), buID);
    }
    public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = "select bu.businessunit_id,bu.code, bu.description\n"+
								  "from businessunit bu where bu.businessunit_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}
   /**
    * True when the query returns any row. The SQL has no brackets around the "or", so it reads
    * (user found and user group has switchboardclients = 1) or (not exists ...). The subquery uses
    * min(), which returns one row even when nothing matches.
    */
   public boolean isInquiryAllowed(Transaction trans, long buID) throws ServerArchipelException {

    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = "select 1\n"+
								  "from systemuser su, usergroup ug\n"+
								  "where su.systemuser_id = ? \n"+
								  "and su.usergroup_id = ug.usergroup_id\n" +
								  "and ug.switchboardclients = ? or \n" +
								  "not exists \n" +
								  "(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
								  "                where bu.usergroup_id = sysu.usergroup_id \n" +
								  "                    and sysu.systemuser_id = ?\n" +
								  "                     and bu.businessunit_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long sysID = getSession().getSysUserProfile().getID();
			stmt.setLong(idx++, sysID); //su.systemuser_id = ?
			stmt.setInt(idx++, 1); //ug.switchboardclients = ?
			stmt.setLong(idx++, sysID); //sysu.systemuser_id = ?
			stmt.setLong(idx++, buID); //bu.businessunit_id = ?
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}


    /**
     * Finds the default business unit of the customer linked to the stop. Returns null when the
     * stop or its link is not found or the customer has no default unit.
     */
    @Override
	public BusinessUnit getBusinessUnitOfStop(Transaction trans, long stopID)
			throws ServerArchipelException {

		BusinessUnit businessUnit = null;
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {

			String sqlStatement = "  select c.defaultbusinessunit_id\n" +
								  "     from stop s, customer_link cl, customer c\n" +
								  "     where s.stop_id = ? and\n" +
								  "     s.customer_link_id = cl.customer_link_id and \n" +
								  "     c.customer_id = cl.customer_id  " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(trans, businessUnit);
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return businessUnit;

	}

	/**
	 * Uses the lowest stop id on the route control, and only when that customer's default unit
	 * belongs to the route control's plant; otherwise returns null.
	 */
	public BusinessUnit getBusinessUnitOfRouteControl(Transaction trans, long rcID)
		throws ServerArchipelException {

	BusinessUnit businessUnit = null;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		String sqlStatement = " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
							  "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
							  "    where s.routecontrol_id = rc.routecontrol_id and \n"+
							  "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
							  "          s.customer_link_id = cl.customer_link_id and \n"+
							  "          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and "+
							  "          bu.plant_id = rc.plant_id  and \n"+
							  "          c.defaultbusinessunit_id = bu.businessunit_id ";

		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, rcID);
		rs = stmt.executeQuery();
		if (rs.next()) {
			long id = rs.getLong(1);
			if (!rs.wasNull()){
				businessUnit = new BusinessUnit(id);
				load(trans, businessUnit);
			}

		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}
	finally{
		DbUtils.close(rs, stmt);
	}
	return businessUnit;

}
    /**
     * True when at least one ORS entry names this unit as a deliver-to unit. On error the count
     * stays 0, so the answer is false.
     */
    @Override
    public boolean isDeliverToBU(Transaction trans, long BUID) throws ServerArchipelException{
    	Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    int count = 0;
	    try{
	    	String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";

	    	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();

			// count(*) always returns one row, so the result of next() is not checked.
			rs.next();
			count = rs.getInt(1);
	    }
	    catch(Exception e){
	   	     ExceptionHandlerServer.handle(e);
	   	}
	    finally{
		   DbUtils.close(rs, stmt);
	    }
	    boolean question = count > 0;
	    return question;
    }

    /**
     * Loads every deliver-to entry for the given ORS business unit together with the deliver-to
     * unit's code, description and plant. Returns null only if the query setup fails before the
     * list is created.
     */
    @Override
	public ArrayList getAllORDeliverToBU(Transaction trans, long orBUID) throws ServerArchipelException{
	 Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    try{
	    	String sqlStatement = "SELECT A.ORBUSINESSUNIT_ID,A.DELIVERTOBUSINESSUNIT_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, B.CODE,B.DESCRIPTION,B.PLANT_ID,C.CODE, C.NAME " +
	    						  "FROM ORDELIVERBUSINESSUNIT A,BUSINESSUNIT B, PLANT C " +
	    						  "WHERE A.ORBUSINESSUNIT_ID = ? AND A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID AND B.PLANT_ID = C.PLANT_ID";
	    	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				// Reading starts at column 2 because column 1 is the ORS unit id, which is already
				// known from the parameter.
				idx = 2;
				ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBUID));
				deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
    			deliverBU.setSystemUserID(rs.getLong(idx++));
    			deliverBU.setTimestamp(rs.getTimestamp(idx++));
    			deliverBU.setServiceDays(rs.getInt(idx++));
    			long id = rs.getLong(idx++);
				// A null ORPLANTDEPARTMENT_ID leaves the entry without a department instead of
				// creating one with id 0.
				if (!rs.wasNull()) {
					deliverBU.setOrPlantDepartment(new PlantDepartment(id));
					pdPlantDepartment.loadInfo(trans, deliverBU.getOrPlantDepartment());
    			}
    			else {
    				deliverBU.setOrPlantDepartment(null);
    			}
    			//deliverToBU Code, Description, Plant
    			deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
    			deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
    			deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
    			deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
    			deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));
    			al.add(deliverBU);
			}

	    }
	    catch(Exception e){
	   	     ExceptionHandlerServer.handle(e);
	   	}
	    finally{
		   DbUtils.close(rs, stmt);
	    }
	    return al;
	}

	private static final String INSERT_ORDELIVERBU =
			"insert into ORDELIVERBUSINESSUNIT" +
    		"( " +
    		"ORBUSINESSUNIT_ID, " +
    		"DELIVERTOBUSINESSUNIT_ID, " +
    		"SERVICEDAYS, " +
    		"ORPLANTDEPARTMENT_ID, "+
    		"SYSTEMUSER_ID,"+
    		"TIMESTAMP "+
    		") " +
    		"values (" +
    		getParams(6) +
    		") ";
	/**
	 * Writes one deliver-to entry for the parent unit. Insert and update bind the same first six
	 * parameters. An update also binds the parent and deliver-to ids again to pick the row, so
	 * UPDATE_ORDELIVERBU must take its parameters in that order.
	 */
	private void insertUpdateORDeliverToBU(Transaction trans, PersistentObject po, long parentID, boolean insert) throws ServerArchipelException{

   		  ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
   		  Connection conn = null;
   		  PreparedStatement stmt = null;
   		  try{
   			  conn = trans.getConnection();
   			  long sysUserID = trans.getSysUserID();
   			  stmt = conn.prepareStatement((insert)? INSERT_ORDELIVERBU : UPDATE_ORDELIVERBU);
   			  int idx = 1;
   			  stmt.setLong(idx++, parentID);
   			  stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
   			  stmt.setInt(idx++, deliverBU.getServiceDays());
   			  // A missing department, or an id of 0 or less, is stored as SQL NULL.
   			  if ((deliverBU.getOrPlantDepartment() != null) && (deliverBU.getOrPlantDepartment().getID() > 0)) {
   				  stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
   			  }
   			  else {
   				stmt.setNull(idx++, Types.NUMERIC);
   			  }
   			  stmt.setLong(idx++, sysUserID);
   			  stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
   			  if (!insert){
   				  stmt.setLong(idx++, parentID);
   				  stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
   			  }
   			  stmt.execute();

   		  }
   		  catch(Exception ex) {
   		        ExceptionHandlerServer.handle(ex);
   		  }
   		  finally{
   				DbUtils.close(stmt);
   		  }
     }

    @Override
	public void removeORDeliverToBU(Transaction trans, long orBUID, long deliverToBUID) throws ServerArchipelException {
		    Connection conn = null;
			PreparedStatement stmt = null;
			try {
			    conn = trans.getConnection();
			    stmt = conn.prepareStatement("delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ");
			    stmt.setLong(1, orBUID);
			    stmt.setLong(2, deliverToBUID);

			    stmt.executeUpdate();

		    }
		    catch(Exception ex) {
		        ExceptionHandlerServer.handle(ex);
		    }
		    finally{
		    	DbUtils.close(stmt);
		    }

	}
	/**
	 * Applies each entry's pending change by its db flag: 'D' deletes, 'I' inserts, 'U' updates.
	 * Any other flag is skipped.
	 */
	private void storeAllORDeliverToBU(Transaction trans, PersistentObject po) throws ServerArchipelException{
		    BusinessUnit bu = (BusinessUnit) po;
		    	
		    if (((bu.getAllOrDeliverToBU() != null) && (bu.getAllOrDeliverToBU().size() > 0)) ){
		    	
			    Iterator it = bu.getAllOrDeliverToBU().iterator();
			    while (it.hasNext()) {
			    	ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit) it.next();
			    	if (deliverBU.getDbFlag() == 'D')
			    		removeORDeliverToBU(trans, bu.getID(), deliverBU.getDeliverToBU().getID());

			    	if (deliverBU.getDbFlag() == 'I')
			    		insertUpdateORDeliverToBU(trans, deliverBU, bu.getID(), true);

			    	if (deliverBU.getDbFlag() == 'U')
			    		insertUpdateORDeliverToBU(trans, deliverBU, bu.getID(), false);
			    }
		    } else {
		    	
		    	// With no entries, this deletes only the row where the unit delivers to itself;
		    	// other rows are kept.
		    	removeORDeliverToBU(trans, bu.getID(), bu.getID());
		    }
	}
    @Override
    public ArrayList getAllBusinessUnits(Transaction trans)  throws ServerArchipelException{

	   	ArrayList dataArray = new ArrayList();
   	     Connection con = trans.getConnection();
   	     PreparedStatement stmt = null;
   	     ResultSet rs = null;
   	     
   	     String sqlStatement = "SELECT B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID, P.CODE, P.NAME " +
					  "FROM BUSINESSUNIT B, PLANT P " +
					  "WHERE B.PLANT_ID = P.PLANT_ID";
   	   	     
   	   	try {
   	   		stmt = con.prepareStatement(sqlStatement);
   	   			
   	   		rs = stmt.executeQuery();
   	   			
   	   		while (rs.next()) {
   	   			BusinessUnit bu = new BusinessUnit();
   	   			bu.setID(rs.getLong(1));
   	   			bu.setCode(rs.getString(2));
   	   			bu.setDescription(rs.getString(3));
   	   			bu.setPlant(new Plant(rs.getLong(4)));
   	   			bu.getPlant().setCode(rs.getString(5));
   	   			bu.getPlant().setName(rs.getString(6));
   	   			dataArray.add(bu);
   	   		}
   	   	} catch (Exception e) {
   	   		// Errors are reported with the session user's name. Whatever rows were read before the
   	   		// error are still returned.
   	   		ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
   	   	} finally {
   	   		try {
   	   			DbUtils.close(rs, stmt);
   	   		} catch (Exception e) {
   	   			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
   	   		}
   	   	}
   	   		
       	return dataArray;
    }

    /**
     * Returns false when the module check itself throws, so a failure reads the same as ORS not
     * being installed.
     */
    private boolean hasORS(){
		boolean hasORS = false;
		try{
			hasORS = AppServer.getInstance().hasModule("ORS");
		} catch (Exception e) {
			hasORS = false;
		}
		return hasORS;
	}
    
    /**
     * Returns the plant's units ordered by code, carrying only id, code, description and a plant
     * holding just its id. If the plant has no units, the list is empty.
     */
    @Override
	public ArrayList getAllBusinessUnitsOfPlant(Transaction trans, long plantID)  throws ServerArchipelException{

   	   	ArrayList dataArray = new ArrayList();
   	   	Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n" +
	    					  " FROM businessunit b \n"+
	    					  " WHERE b.plant_id = ? \n"+
	    					  " ORDER BY b.code ";

	   	   	try {
	   	   		stmt = con.prepareStatement(sqlStatement);
	   	   		stmt.setLong(1, plantID);

	   	   		rs = stmt.executeQuery();

	   	   		while (rs.next()) {
	   	   			int index = 1;
	   	   			BusinessUnit bu = new BusinessUnit();
	   	   			bu.setID(rs.getLong(index++));
	   	   			bu.setCode(rs.getString(index++));
	   	   			bu.setDescription(rs.getString(index++));
	   	   			bu.setPlant(new Plant(rs.getLong(index++)));
	   	   			dataArray.add(bu);
	   	   		}
	   	   	} catch (Exception e) {
	   	   		ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
	   	   	} finally {
	   	   		try {
	   	   			DbUtils.close(rs, stmt);
	   	   		} catch (Exception e) {
	   	   			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
	   	   		}
	   	   	}

	       	return dataArray;
	    }


}
