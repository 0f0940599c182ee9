/*
 * Stores stock count schedules and answers queries about schedules, their count days and the stock
 * count orders derived from them. The CREATE, STORE, LOAD and REMOVE strings set in the
 * constructor are the inherited header statements, and the create, store and loadInfo overrides
 * bind them. create and store also write a mirror row in STOCKCOUNTSCHEDULE_LINK, and
 * actionsAfterCreatePO/actionsAfterStorePO then rewrite the schedule's day rows and hand the
 * distribution-point and device rows to the delegates held in fields. The remaining methods run
 * joins over schedules, days, distribution points, internet orders and mobile devices, and several
 * change their device columns when the PDAPERLINTERFACE module is present.
 * updateOrdersPendingRequest and cancelPendingRequest commit or roll back the caller's transaction
 * themselves.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.bl.delivery.StockCountSchedule;
import obvatia.bl.delivery.StockCountScheduleDay;
import obvatia.bl.delivery.StockCountScheduleWeb;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Most query methods catch every exception and pass it to ExceptionHandlerServer.handle, then
 * return their result variable, so if handle returns normally a caller can receive null or a
 * partly filled list.
 */
@Repository
public class PDStockCountSchedule extends PersistenceDelegate<StockCountSchedule> implements IPDStockCountSchedule {

	/**
	 * Seven placeholders; createLink binds the schedule ID to both the link ID and
	 * STOCKCOUNTSCHEDULE_ID, so a link row always has the same ID as its schedule.
	 */
	private static final String CREATELINK = "insert into STOCKCOUNTSCHEDULE_LINK(STOCKCOUNTSCHEDULE_LINK_ID, " + 
		"STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION," +
		"                             CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
	/**
	 * Matched by STOCKCOUNTSCHEDULE_ID rather than by the link's own ID, and the parameter order
	 * here is the order storeLink binds: code, description, customer, user, timestamp, schedule
	 * ID.
	 */
	private static final String STORELINK =	"update STOCKCOUNTSCHEDULE_LINK set CODE = ?," + 
					"     DESCRIPTION = ?," +
					"     CUSTOMER_LINK_ID = ?," + 
					"     SYSTEMUSER_ID = ?," + 
					"     TIMESTAMP = ? where STOCKCOUNTSCHEDULE_ID = ? ";
	
	/**
	 * The join with DAY adds DAYNUMBER to each day row. There is no ORDER BY, so the days come
	 * back in whatever order the database chooses.
	 */
	private static final String LOAD_STOCKCOUNTSCHEDULEDAYS = "select STOCKCOUNTSCHEDULEDAY.DAY_ID, DAY.DAYNUMBER, STOCKCOUNTSCHEDULEDAY.DELIVERYDAY_ID, " +
		"STOCKCOUNTSCHEDULEDAY.ORDERINGDEADLINE from STOCKCOUNTSCHEDULEDAY, DAY where " + 
		" STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID = ? and " +
		"       STOCKCOUNTSCHEDULEDAY.DAY_ID = DAY.DAY_ID ";

	/**
	 * Column order matches the six positional bindings in storeStockCountScheduleDays.
	 */
	private static final String ADD_STOCKCOUNTSCHEDULEDAY = "insert into STOCKCOUNTSCHEDULEDAY(STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID, SYSTEMUSER_ID, TIMESTAMP, ORDERINGDEADLINE)" + 
                    "     values (?, ?, ?, ?, ?, ?)";
 
	/**
	 * Run before the days are inserted again, so a store replaces the whole day set and cannot add
	 * to it.
	 */
	private static final String REMOVEALL_STOCKCOUNTSCHEDULEDAYS = "delete from STOCKCOUNTSCHEDULEDAY where STOCKCOUNTSCHEDULE_ID = ? ";  	

	/**
	 * Loads each department found by the department queries, using the same transaction.
	 */
	private IPDDepartment pdDepartment;
	/**
	 * Fills in the schedule's customer in loadDetails.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Loads and saves the schedule's distribution-point rows. STOCKCOUNTSCHEDULEDIST is also used
	 * directly by several queries here.
	 */
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	/**
	 * Loads and saves the mobile devices allocated to the schedule.
	 */
	private IPDStockCountScheduleMobileDevice pdStockCountScheduleMobileDevice;
	/**
	 * Decides in getAllSchedulesForCustomer whether the web user's department filter is appended.
	 */
	private IPDWEBUserCustomer pdWEBUserCustomer;	

	/**
	 * Fills the inherited statement strings. The numbered markers give the bind position that
	 * create and store use for each column.
	 */
	public PDStockCountSchedule() {
		CREATE = "insert into STOCKCOUNTSCHEDULE " +
				"(stockcountschedule_id, customer_id, code, description, packoncountday, replenishmenttype, deliverydaydetermination, systemuser_id, timestamp) " +
				"values (" +
		/*1*/		"?, " +
		/*2*/		"?, " +
		/*3*/		"?, " +
		/*4*/		"?, " +
		/*5*/		"?, " +
		/*6*/		"?, " +
		/*7*/		"?, " +
		/*8*/		"?, " + 
		/*9*/		"?)";

		// Ten placeholders: position 1 overwrites the ID with its own value, and the trailing
		// WHERE ID is position 10, so store binds the ID twice.
		STORE = "update STOCKCOUNTSCHEDULE set " +
		/*1*/	"stockcountschedule_id = ?, " +
		/*2*/	"customer_id = ?, " +
		/*3*/	"code = ?, " +                
		/*4*/	"description = ?, " +                
		/*5*/	"packoncountday = ?, " +
		/*6*/	"replenishmenttype = ?, " + 
		/*7*/	"deliverydaydetermination = ?," +  
		/*8*/	"\tsystemuser_id = ?, " +
		/*9*/	"timestamp = ?   "   +              
				"where stockcountschedule_id = ?"; // ID

		// The ID is selected as column 1 even though the caller already knows it, which is why
		// loadInfo starts reading at column 2.
		LOAD = "select stockcountschedule_id, customer_id, code, description, packoncountday, replenishmenttype, deliverydaydetermination, systemuser_id " +
				"\t, timestamp from STOCKCOUNTSCHEDULE where " +
				"stockcountschedule_id = ? "; 
		
		REMOVE = "delete from STOCKCOUNTSCHEDULE where " +
		/*1*/	"stockcountschedule_id = ?"; // ID
				
		// auxiliary statement for locking
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Asks the application server on every call, with no caching. Any exception is only logged,
	 * and the module is then treated as absent (false).
	 */
	private boolean hasPDAPERLInterface() {
		boolean hasPDAPERLInterface = false;
		try {
			hasPDAPERLInterface = AppServer.getInstance().hasModule("PDAPERLINTERFACE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

		return hasPDAPERLInterface;
	}


	/**
	 * stmt is the prepared STORE statement. The ten bindings follow the numbered markers in the
	 * constructor.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, StockCountSchedule obj, long sysUserID) throws Exception {
		StockCountSchedule scs = obj;
		int idx = 1;

		stmt.setLong(idx++, scs.getID());
		stmt.setLong(idx++, scs.getCustomer().getID());
		stmt.setString(idx++, scs.getCode());
		stmt.setString(idx++, scs.getDescription());
		
		// The boolean is kept as the string Y or N. Every reader here converts back with
		// equals("Y"), so any other stored value reads as false.
		if(scs.isPackOnCountDay()){
			stmt.setString(idx++, "Y");
		}else{
			stmt.setString(idx++, "N");
		}
		
		stmt.setInt(idx++, scs.getReplenishmentType());		
		stmt.setInt(idx++, scs.getDeliveryDayDetermination());
		stmt.setLong(idx++, sysUserID);
		// The row timestamp comes from the application server's clock, not from the database.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Position 10 is the WHERE key. It takes the same ID as position 1, so the primary key
		// never changes.
		stmt.setLong(idx++, obj.getID()); // WHERE

		int rows = stmt.executeUpdate();

		// Zero updated rows means the schedule no longer exists. Throwing here stops before the
		// link row is touched.
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		//store the link table too
		PreparedStatement stmtLink = null;
		
		try {
			// Runs on the same connection as the header update, so it belongs to the same
			// transaction. storeLink closes the statement itself, and the finally block closes it
			// again without harm.
			stmtLink = stmt.getConnection().prepareStatement(STORELINK);
			storeLink(stmtLink, scs, sysUserID);
		}
		finally {
			if (stmtLink != null) {
				stmtLink.close();
			}
		}
	}

	/**
	 * Reads the schedule headers that match the selection criteria and attaches each one's day
	 * list. This costs one extra query per schedule.
	 */
	public java.util.ArrayList getCollection(obvatia.dal.Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			String sqlStatement = "SELECT STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DESCRIPTION, PACKONCOUNTDAY, REPLENISHMENTTYPE, " + 
						"SYSTEMUSER_ID, TIMESTAMP  FROM STOCKCOUNTSCHEDULE ";

			// Comes from the base class. A null result means there are no criteria and every
			// schedule is returned.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a WHERE clause was added, because without one the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint, used as the initial capacity. The list grows as
			// rows are added.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				StockCountSchedule scs = new StockCountSchedule(id);
				scs.setCustomer(new Customer(rs.getLong(idx++)));
				scs.setCode(rs.getString(idx++));
				scs.setDescription(rs.getString(idx++));
				// A null PACKONCOUNTDAY makes this throw NullPointerException, and the catch below
				// hands that to the handler.
				scs.setPackOnCountDay(rs.getString(idx++).equals("Y"));
				scs.setReplenishmentType(rs.getInt(idx++));
				scs.setSystemUserID(rs.getLong(idx++));
				scs.setTimestamp(rs.getTimestamp(idx++));
				// Passes the transaction's connection so the day rows are read inside the same
				// transaction as the headers.
				scs.setAllStockCountScheduleDays(loadStockCountScheduleDays(trans.getConnection(), scs.getID()));
				al.add(scs);
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * stmt is the prepared LOAD statement and obj arrives with only its ID set. A missing row is
	 * reported as an SQLException carrying NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockCountSchedule obj) throws Exception {
		ResultSet rs = null;

		try {
			StockCountSchedule scs = obj;

			stmt.setLong(1, scs.getID());
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
	
			// Starts at column 2 because column 1 is the ID already held by obj.
			int idx = 2;
			scs.setCustomer(new Customer(rs.getLong(idx++)));
			scs.setCode(rs.getString(idx++));
			scs.setDescription(rs.getString(idx++));							
			scs.setPackOnCountDay(rs.getString(idx++).equals("Y"));
			scs.setReplenishmentType(rs.getInt(idx++));
			scs.setDeliveryDayDetermination(rs.getInt(idx++));
			scs.setSystemUserID(rs.getLong(idx++));
			scs.setTimestamp(rs.getTimestamp(idx++));
			// Runs a second query on the same connection for the day rows. This is the only place
			// the day list is filled when a single schedule is loaded.
			scs.setAllStockCountScheduleDays(loadStockCountScheduleDays(conn, scs.getID()));
		}
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Fills what loadInfo leaves out: the full customer record and the distribution-point and
	 * device lists, each loaded through its delegate inside the caller's transaction.
	 */
	@Override
	public void loadDetails(Transaction trans, StockCountSchedule obj) throws ServerArchipelException {
		StockCountSchedule scs = obj;
		pdCustomer.loadInfo(trans, scs.getCustomer());
		scs.setAllStockCountScheduleDist(pdStockCountScheduleDist.loadAll(trans, scs.getID()));
		scs.setAllStockCountScheduleDevices(pdStockCountScheduleMobileDevice.loadAll(trans, scs.getID()));
	}

	/**
	 * A new schedule needs the same child-row writes as an update. This only works because create
	 * has already put the generated ID on obj.
	 */
	@Override
	public void actionsAfterCreatePO(Transaction trans, StockCountSchedule obj) throws ServerArchipelException {
		this.actionsAfterStorePO(trans, obj);
	}

	/**
	 * Each child set is saved as a whole for the schedule ID: days first, then distribution
	 * points, then devices. Each step replaces what was stored before.
	 */
	@Override
	public void actionsAfterStorePO(Transaction trans, StockCountSchedule obj) throws ServerArchipelException {
		StockCountSchedule scs = obj;
		storeStockCountScheduleDays(trans, scs.getID(), scs.getAllStockCountScheduleDays());
		pdStockCountScheduleDist.storeAll(trans, scs.getID(), scs.getAllStockCountScheduleDist());
		pdStockCountScheduleMobileDevice.storeAll(trans, scs.getID(), scs.getAllStockCountScheduleDevices());
	}

	/**
	 * Gets the next ID, inserts the header, then inserts the link row that carries the same ID.
	 * The new ID is returned and also written into obj.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, StockCountSchedule obj, long sysUserID) throws Exception {
		StockCountSchedule scs = obj;
		long id = 0;

		// The ID comes from a base-class helper keyed by table name, not from a database sequence,
		// and is set before any other binding.
		id = getTableNextID(conn, "STOCKCOUNTSCHEDULE");

		int idx = 1;
		stmt.setLong(idx++, id);
		// Set immediately so that createLink and the later actionsAfterCreatePO calls use the new
		// ID.
		obj.setID(id);
		stmt.setLong(idx++, scs.getCustomer().getID());
		stmt.setString(idx++, scs.getCode());
		stmt.setString(idx++, scs.getDescription());
                                
		if(scs.isPackOnCountDay()){
			stmt.setString(idx++, "Y");
		}else{
			stmt.setString(idx++, "N");
		}

		stmt.setInt(idx++, scs.getReplenishmentType());
		stmt.setInt(idx++, scs.getDeliveryDayDetermination());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));		

		// execute is used instead of executeUpdate, so the inserted row count is not checked.
		stmt.execute();
	
		//store the link table too
		PreparedStatement stmtLink = null;
		
		try {
			stmtLink = stmt.getConnection().prepareStatement(CREATELINK);
			createLink(stmtLink, scs, sysUserID);
		}
		finally {
			if (stmtLink != null) {
				stmtLink.close();
			}
		}

		return id;
	}
	/**
	 * Returns each department that has at least one distribution point in any of the customer's
	 * schedules. DISTINCT means a department with several points appears once.
	 */
	@Override
	public ArrayList<Department> getAllDeptForCustomer(Transaction trans, long customer_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> al = null;
		try {
		        String sqlStatement = "SELECT DISTINCT dp.department_id " +
                                              "FROM STOCKCOUNTSCHEDULE A, " + 
					      "STOCKCOUNTSCHEDULEDIST B , " +
                                              "distributionpoint dp " + 
					      "WHERE A.CUSTOMER_ID = ? AND " +
                                              "A.STOCKCOUNTSCHEDULE_ID = B.STOCKCOUNTSCHEDULE_ID and " +
                                              "dp.distributionpoint_id = b.distributionpoint_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer_id);
			rs = stmt.executeQuery();
			// Only a size hint. An empty result returns an empty list, not null.
			al = new ArrayList<Department>(rs.getFetchSize());
			Department dep = null;
			while (rs.next()) {
			    long id = rs.getLong(1);
			    dep = new Department(id);        
                            // Runs one extra load per department within the same transaction.
                            pdDepartment.load(trans, dep);
			    al.add(dep);    
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Opens a transaction for the current session and releases it in finally, even when the query
	 * fails.
	 */
	public ArrayList<Department> getAllDeptForCustomer(long customer_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getAllDeptForCustomer(trans, customer_id);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Code bounds are inclusive and compared as strings, so for example code 10 falls between 1
	 * and 2. DISTINCT covers the pair (department, COUNTSEQUENCE), so a department whose points
	 * have sequences 1 and 3 is returned twice, once at each position of the ordering.
	 */
	public ArrayList getAllDeptScheduledForCustomer(Transaction trans, long customer_id, String minStockCountSchedule, String maxStockCountSchedule,
                        long day_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " SELECT DISTINCT dp.department_id , B.COUNTSEQUENCE" +
						"   FROM STOCKCOUNTSCHEDULE A, " +
						"STOCKCOUNTSCHEDULEDIST B, " +
						"STOCKCOUNTSCHEDULEDAY C ," +
                                                " distributionpoint dp " + 
						" WHERE A.CUSTOMER_ID = ? AND" +
						" A.STOCKCOUNTSCHEDULE_ID = B.STOCKCOUNTSCHEDULE_ID AND" +
						"   A.CODE >= ? AND" + 
						" A.CODE <= ? AND" +
						"    A.STOCKCOUNTSCHEDULE_ID = C.STOCKCOUNTSCHEDULE_ID AND " +
						"C.DAY_ID = ?" + 
                                                "   and dp.distributionpoint_id = b.distributionpoint_id " +
						" ORDER BY B.COUNTSEQUENCE ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customer_id);
			stmt.setString(idx++, minStockCountSchedule);
			stmt.setString(idx++, maxStockCountSchedule);
			// The last placeholder is compared with STOCKCOUNTSCHEDULEDAY.DAY_ID, so the caller
			// must pass a day ID.
			stmt.setLong(idx++, day_id);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
			    long id = rs.getLong(1);
			    Department dep = new Department(id);
			    pdDepartment.load(trans, dep);
			    al.add(dep);    
			}
			
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds one StockCountScheduleDay per stored row with its day, day number, delivery day and
	 * ordering deadline. On failure it returns null, provided the handler returns.
	 */
	private ArrayList loadStockCountScheduleDays(Connection con, long stockCountScheduleID) throws ServerArchipelException {
		
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try{
			stmtLoadAll = con.prepareStatement(LOAD_STOCKCOUNTSCHEDULEDAYS);
			stmtLoadAll.setLong(1, stockCountScheduleID);
			rs = stmtLoadAll.executeQuery();

			ArrayList days = new ArrayList();
			StockCountScheduleDay scsd;
			while ( rs.next() ) {
				scsd = new StockCountScheduleDay();
				scsd.setDay(new Day(rs.getLong(1)));
				// DAYNUMBER is read as a byte, so values must fit the range -128 to 127.
				scsd.getDay().setDayNumber(rs.getByte(2));				
				scsd.setDeliveryDay(new Day(rs.getLong(3)));
				scsd.setOrderingDeadline(rs.getTime(4));
				days.add(scsd);
			}
			return days;

		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			try{

				// The statement is closed before the result set, and both closes sit inside their
				// own try so a close failure is only handled.
				if ( stmtLoadAll != null ) stmtLoadAll.close();
				DbUtils.close(rs);
			
			}catch(Exception ex1){
				ExceptionHandlerServer.handle(ex1);
			}		
		}
	}

	/**
	 * Replaces the schedule's day rows: all existing rows are deleted first and the given list is
	 * then inserted. All rows in one call share the same timestamp.
	 */
	private void storeStockCountScheduleDays(Transaction trans, long stockCountScheduleID, ArrayList days) 
		throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		// Taken once so every inserted day row carries the same timestamp.
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
	
		try{

			// delete all
			stmt = con.prepareStatement(REMOVEALL_STOCKCOUNTSCHEDULEDAYS);
			stmt.setLong(1, stockCountScheduleID); // to filter
			stmt.execute();
			// The delete statement is closed here because the variable is reused for the insert.
			// The finally block then closes only the insert statement.
			DbUtils.close(stmt);

			// With a null list the delete still runs, so the schedule ends up with no days. An
			// empty list gives the same result through the loop.
			if (days == null) {
				return;
			}

			// create again
			
			stmt = con.prepareStatement(ADD_STOCKCOUNTSCHEDULEDAY);
			Iterator it = days.iterator();
			StockCountScheduleDay scsd;
			// One insert per day, each executed on its own. Only SQLException is caught, so a day
			// with a null Day or delivery Day throws NullPointerException to the caller.
			while ( it.hasNext() ) {
				scsd = (StockCountScheduleDay)it.next();
				stmt.setLong(1, stockCountScheduleID);
				stmt.setLong(2, scsd.getDay().getID());
				stmt.setLong(3, scsd.getDeliveryDay().getID());
				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, sysDate);
				stmt.setTime(6, scsd.getOrderingDeadline());
				stmt.execute();
			}
		
		}catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(stmt);		
		}	
	}

	/**
	 * Only customer_id is mapped. Any other property name throws IllegalArgumentException instead
	 * of returning null.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer_id")) {
			return "CUSTOMER_ID";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Lists the distinct day and delivery-day pairs used by the customer's schedules. It opens and
	 * releases its own session transaction and returns null on error.
	 */
	public ArrayList getScheduledDays(long customerID, long stockCountScheduleID) throws ServerArchipelException {
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList days = new ArrayList();
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();

			String sqlStatement = " SELECT DISTINCT STOCKCOUNTSCHEDULEDAY.DAY_ID, STOCKCOUNTSCHEDULEDAY.DELIVERYDAY_ID" +
						" FROM STOCKCOUNTSCHEDULE, STOCKCOUNTSCHEDULEDAY " + 
					"  WHERE STOCKCOUNTSCHEDULE.CUSTOMER_ID = ? AND " +
					" STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID ";
			
				// -1 means exclude nothing. Any other value leaves that schedule out, so a
				// schedule being edited can be compared with the customer's other schedules.
				if (stockCountScheduleID != -1) {
					sqlStatement += " AND STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID <> ? ";
					
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, stockCountScheduleID);
				}
				else {
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
				}
		
				rs = stmt.executeQuery();
		
				while (rs.next()) {
					StockCountScheduleDay scsd = new StockCountScheduleDay();
					scsd.setDay(new Day(rs.getLong(1)));
					scsd.setDeliveryDay(new Day(rs.getLong(2)));
					days.add(scsd);
				}		
			}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			return null;
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return days;
	}


	/**
	 * Returns true if another schedule of the customer counts on the given day, has a
	 * REPLENISHMENTTYPE other than 1, and includes the distribution point. It uses its own session
	 * transaction.
	 */
	public boolean isDistribuionPointAlreadyScheduled(long customerID, long stockCountScheduleID, long distribPointID, 
			long dayID) throws ServerArchipelException {
		Transaction trans = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean deptAlreadyScheduletForDay = false;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			con = trans.getConnection();

			String sqlStatement = " SELECT * FROM STOCKCOUNTSCHEDULE, STOCKCOUNTSCHEDULEDAY " + 
					"  WHERE STOCKCOUNTSCHEDULE.CUSTOMER_ID = ? AND " + 
					" STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULEDAY.STOCKCOUNTSCHEDULE_ID AND " + 
					" STOCKCOUNTSCHEDULEDAY.DAY_ID = ? AND " +
					"  STOCKCOUNTSCHEDULE.REPLENISHMENTTYPE != 1 AND " + 
					" EXISTS (SELECT * FROM STOCKCOUNTSCHEDULEDIST WHERE STOCKCOUNTSCHEDULE_ID = STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID AND " + 
					" DISTRIBUTIONPOINT_ID = ? ) ";
			
				// As in getScheduledDays, -1 disables the exclusion. Otherwise the extra
				// placeholder becomes position 4, after the three shared bindings.
				if (stockCountScheduleID != -1) {
					sqlStatement += " AND STOCKCOUNTSCHEDULE.STOCKCOUNTSCHEDULE_ID <> ? ";
					
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, dayID);
					stmt.setLong(3, distribPointID);
					stmt.setLong(4, stockCountScheduleID);
				}
				else {
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, dayID);
					stmt.setLong(3, distribPointID);
				}
		
				rs = stmt.executeQuery();
		
				// Only whether a row exists matters. The selected columns are never read.
				if (rs.next()) {
					deptAlreadyScheduletForDay = true;
				}		
			}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			// On failure the method returns false, the initial value, unless the handler throws.
			return deptAlreadyScheduletForDay;
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return deptAlreadyScheduletForDay;
	}

	/**
	 * Returns the distinct days on which the customer has a schedule with at least one
	 * distribution point, ordered by day number. Each Day carries its ID and its day number.
	 */
	public ArrayList<Day> getAllCountDaysForCustomer(Transaction trans, long customerID) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Day> al = null;
		try {
		        String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER " +
				"from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, DAY " +
				"where SCS.CUSTOMER_ID = ? and " +
				"SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and " +
				"SCSDAY.DAY_ID = DAY.DAY_ID and " + 
				"exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT " + 
				"where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID) " + 
				" ORDER BY DAY.DAYNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList<Day>(rs.getFetchSize());
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				al.add(day);    
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * -1 fills the replenishmentType slot so the overload below skips the type filter.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException {
		return this.getAllSchedulesForCustomerForDay(trans, customerID, dayID, -1);
	}

	/**
	 * The dayID argument is compared with DAY.DAYNUMBER, not with DAY_ID, so callers must pass a
	 * day number. Only schedules with at least one distribution point are returned, with ID, code,
	 * description and pack flag.
	 */
	public ArrayList getAllSchedulesForCustomerForDay(Transaction trans, long customerID, long dayID, int replenishmentType) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
		        String sqlStatement = "select SCS.STOCKCOUNTSCHEDULE_ID, " +
				"SCS.CODE, " + 
				"SCS.DESCRIPTION, " + 
				"SCS.PACKONCOUNTDAY " +
				"from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, DAY " +
				"where SCS.CUSTOMER_ID = ? and " +
				"SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and " +
				"SCSDAY.DAY_ID = DAY.DAY_ID and " + 
				"DAY.DAYNUMBER = ? and " + 
				"exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT " + 
				"where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID)";

		    // Any negative value means no type filter. The same test decides whether the third
		    // placeholder is bound, so the SQL text and the bindings stay in step.
		    if (replenishmentType >= 0) {
		        sqlStatement += " and SCS.REPLENISHMENTTYPE = ? ";
		    }
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, dayID);

		    if (replenishmentType >= 0) {
		        stmt.setInt(idx++, replenishmentType);
		    }
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				StockCountSchedule scs = new StockCountSchedule(rs.getLong(1));
				scs.setCode(rs.getString(2));
				scs.setDescription(rs.getString(3));
				scs.setPackOnCountDay(rs.getString(4).equals("Y"));
				al.add(scs);    
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Lists the customer's schedules with REPLENISHMENTTYPE 1 that have distribution points,
	 * sorted by description. Only ID, code and description are filled.
	 */
	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(Transaction trans, long customerID) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountSchedule> data = null;
		try {
			String sqlStatement = 	"select t.stockcountschedule_id, t.code, t.description \n" + 
							"from STOCKCOUNTSCHEDULE t \n" + 
							"WHERE t.customer_id = ? \n"	+
							"      AND t.replenishmenttype = 1\n" + 
							"      AND EXISTS (SELECT 1 FROM stockcountscheduledist scsd WHERE scsd.stockcountschedule_id = t.stockcountschedule_id) \n" +
							"ORDER BY t.description ASC ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();
			data = new ArrayList<StockCountSchedule>(rs.getFetchSize());
			StockCountSchedule scs = null;
			while (rs.next()) {
				idx = 1;
				scs = new StockCountSchedule(rs.getLong(idx++));
				scs.setCode(rs.getString(idx++));
				scs.setDescription(rs.getString(idx++));		
				data.add(scs);    
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	/**
	 * Produces one row per upcoming date and type-0 schedule, with counts of eligible points and
	 * of internet orders by status. Rows with no eligible points are dropped.
	 */
	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(Transaction trans, long customerID, long languageID, long webUserID) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountScheduleWeb> al = null;
		try {
			// When the web user has departments for this customer, the EXISTS clause keeps only
			// schedules that contain a point in one of those departments.
			boolean hasDepartments = pdWEBUserCustomer.hasWEBUserDepartments(trans, webUserID, customerID);
			
		    // The inline view d turns each DAY row into trunc(sysdate)+day_id-1. With day IDs 1 to
		    // 7 that gives today and the next six dates. A schedule row joins to a date only where
		    // getabsdaynumber of that date equals the schedule's day_id, so each scheduled day
		    // appears once in that span. The three status counts join internetorder on
		    // io.orderdate = d.countdate.
		    String sqlStatement = "select d.countdate, " +
					"dd.description, " + 
					"scs.code, " + 
					"scs.description, " + 
					"scs.stockcountschedule_id," +
					"scsd.day_id, " + 
					"(select count(1) " + 
					"   from stockcountscheduledist scsdpt, " + 
					"        distributionpoint      dip, " + 
					"        department             dpt " + 
					"  where dip.distributionpoint_id = scsdpt.distributionpoint_id " + 
					"    and dpt.department_id = dip.department_id " + 
					"    and dpt.customer_id = scs.customer_id " + 
					"    and scsdpt.stockcountschedule_id = scs.stockcountschedule_id " + 
					"    and dpt.active = 'Y' " +
					"    and dip.active = 'Y' " +
					"    and exists " + 
					"  (select 1 " + 
					"           from productlistperdistribpoint plpd " + 
					"          where plpd.distributionpoint_id = dip.distributionpoint_id)) diptstobecounted, " + 
					"(select count(1) " + 
					"  from internetorder io, stockcountscheduledist scsdip " + 
					"  where scsdip.distributionpoint_id = io.distributionpoint_link_id " + 
					"    and io.status = 1 " + 
					"    and io.orderdate = d.countdate " + 
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id " + 
					"    and exists (select 1 " + 
					"           from productlistperdistribpoint plpd " + 
					"          where plpd.distributionpoint_id = " + 
					"                scsdip.distributionpoint_id)) diptsnotcounted, " + 
					"(select count(1) " + 
					"   from internetorder io, stockcountscheduledist scsdip " + 
					"  where scsdip.distributionpoint_id = io.distributionpoint_link_id " + 
					"    and io.status = 2 " + 
					"    and io.orderdate = d.countdate " + 
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id " + 
					"    and exists (select 1 " + 
					"           from productlistperdistribpoint plpd " + 
					"          where plpd.distributionpoint_id = " + 
					"                scsdip.distributionpoint_id)) diptscounted, " + 
					"(select count(1) " + 
					"   from internetorder io, stockcountscheduledist scsdip " + 
					"  where scsdip.distributionpoint_id = io.distributionpoint_link_id " + 
					"    and io.status = 3 " + 
					"    and io.orderdate = d.countdate " + 
					"    and scsdip.stockcountschedule_id = scs.stockcountschedule_id " + 
					"    and exists (select 1 " + 
					"           from productlistperdistribpoint plpd " + 
					"          where plpd.distributionpoint_id = " + 	
					"                scsdip.distributionpoint_id)) diptsconfirmed " + 
					" from (select trunc(sysdate) + day_id - 1 countdate " + 
					"         from day " + 
					"        order by day_id) d," + 
					"       stockcountschedule scs," + 
					"       stockcountscheduleday scsd," + 
					"       day_desc dd " + 
					" where scsd.stockcountschedule_id = scs.stockcountschedule_id " + 
					"       and dd.day_id = scsd.day_id " + 
					"       and dd.language_id = ? " + 
					"       and scs.customer_id = ? " + 
					"       and scs.replenishmenttype = 0 " + 
					"       and getabsdaynumber(countdate) = scsd.day_id \r\n" + 
					(!hasDepartments ? "" : "     AND EXISTS (SELECT 1 FROM stockcountscheduledist d, distributionpoint dip \r\n" + 
							"                  WHERE d.stockcountschedule_id = scs.stockcountschedule_id \r\n" + 
							"                        AND d.distributionpoint_id = dip.distributionpoint_id \r\n" + 
							"                        AND dip.department_id IN (SELECT wd.department_id FROM webuserdepartment wd, webusercustomer wc \r\n" + 
							"                                                  WHERE wd.webusercustomer_id = wc.webusercustomer_id \r\n" + 
							"                                                        AND wc.webuser_id = ? \r\n" + 
							"                                                        AND wc.customer_id = ?) \r\n" + 
							"                 ) \r\n") + 
					" order by d.countdate, scs.code";
			
			// Placeholders are bound in SQL order: language, customer, and then, only with the
			// department clause, web user and customer again.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, customerID);

			if (hasDepartments) {
				stmt.setLong(idx++, webUserID);
				stmt.setLong(idx++, customerID);
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList<StockCountScheduleWeb>(rs.getFetchSize());
			// Rows have no key of their own, so each gets a counter value. These IDs are distinct
			// within one result list only.
			long dummyId = 171236L;
			while (rs.next()) {
				idx = 1;
				long scheduleWebID = dummyId;
				dummyId++;
				StockCountScheduleWeb scs = new StockCountScheduleWeb(scheduleWebID);
				scs.setCountDate(rs.getDate(idx++));
				scs.setCountDay(rs.getString(idx++));
				scs.setCode(rs.getString(idx++));
				scs.setDescription(rs.getString(idx++));
				scs.setScheduleID(rs.getLong(idx++));
				scs.setDayID(rs.getLong(idx++));
				// Set from the first subquery, the number of active points in active departments
				// of the customer that have a product list.
				scs.setDeptsToBeCalculated(rs.getInt(idx++));
				idx++; // diptsnotcounted is derived from the other counts below
				scs.setDeptsCounted(rs.getInt(idx++));
				scs.setDeptsConfirmed(rs.getInt(idx++));
				// Derived instead of read. For example, 10 eligible points with 4 counted and 3
				// confirmed gives 10 - 4 - 3 = 3 not counted.
				scs.setDeptsNotCounted(scs.getDeptsToBeCalculated() - scs.getDeptsCounted() - scs.getDeptsConfirmed());
				
				if (scs.getDeptsToBeCalculated() > 0) { // filter
					al.add(scs);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists the distribution points expected to send a stock count on the given date: points in
	 * type-0 schedules that count on that weekday, for active customers of the session's business
	 * unit. Points that already have a status-3 order, or an order with PDAEXPORTSTATUS above 0,
	 * on that date are excluded.
	 */
	public ArrayList<StockCountOrder> getExpectedStockCountOrders(Transaction trans, java.sql.Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountOrder> al = null;
		try {
			// The date is turned into the schedule day number that the f.day_id placeholder is
			// compared with.
			int daynr = ABSUtil.getABSDayOfWeek(date);
		        String sqlStatement = 

				"SELECT a.customernumber, a.name, b.departmentnumber, b.description, " +
				"c.distributionpoint_id, c.distributionpointnumber, c.description, a.customer_id, " +

				"       (  select count(1) " + 
				"            from mobiledevice md, stockcountdevice scd " + 
				"           where scd.stockcountschedule_id = d.stockcountschedule_id " + 
				"             and md.mobiledevice_id = scd.mobiledevice_id), " + 
				"       (  select min(md.code) " +
				"            from mobiledevice md, stockcountdevice scd " +
				"           where scd.stockcountschedule_id = d.stockcountschedule_id " +
				"             and md.mobiledevice_id = scd.mobiledevice_id), " +
				"       (  select min(md.description) " +
				"            from mobiledevice md, stockcountdevice scd " +
				"           where scd.stockcountschedule_id = d.stockcountschedule_id " +
				"             and md.mobiledevice_id = scd.mobiledevice_id), " +

				"       d.packoncountday, f.orderingdeadline" +

				" FROM customer a, " +
				"department b, " +
				"distributionpoint c," + 
				"stockcountschedule d," + 
				"stockcountscheduledist e," + 
				"stockcountscheduleday f" +
				" WHERE d.replenishmenttype = 0" +
				       " AND f.day_id = ?" +
				       " AND f.stockcountschedule_id = d.stockcountschedule_id" +
				       " AND e.stockcountschedule_id = d.stockcountschedule_id" +
				       " AND e.distributionpoint_id = c.distributionpoint_id" +
				       " AND b.customer_id = a.customer_id" +
				       " AND b.active = 'Y' and c.active = 'Y' and a.defaultbusinessunit_id = ?" +   
				       " AND b.department_id = c.department_id" +
				       " AND a.dateactive  <= ?" +
				       " AND a.dateinactive > ?" + 
				       " AND not exists (select distributionpoint_link_id " + 
				       " from internetorder " + 
				       " where orderdate = ? " +	
				       "AND (status = 3 OR PDAEXPORTSTATUS > 0)" +
				       "AND distributionpoint_link_id = c.distributionpoint_id)" +
				       " ORDER BY a.name, b.departmentnumber, c.distributionpointnumber";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, daynr);
			// Only customers whose default business unit is the session's current one are
			// included.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			// The same date is bound three times: active from, inactive after, and the date of the
			// existing orders checked by the NOT EXISTS.
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			stmt.setDate(5, date);

			rs = stmt.executeQuery();
			al = new ArrayList<StockCountOrder>(rs.getFetchSize());
			while (rs.next()) {
				// -1 because no internet order exists yet for an expected count. The status is
				// fixed at 1 for the same reason.
				StockCountOrder sco = new StockCountOrder(-1L);
				sco.setCustomerNumber(rs.getLong(1));
				sco.setCustomerName(rs.getString(2));
				sco.setDepartmentNumber(rs.getLong(3));
				sco.setDepartmentDescription(rs.getString(4));
				sco.setDpointID(rs.getLong(5));
				sco.setDpointNumber(rs.getLong(6));
				sco.setDpointDescription(rs.getString(7));
				sco.setStatus(1);
				sco.setCustomerID(rs.getLong(8));
				// Read by fixed column number, unlike the index-driven device columns, and
				// null-safe because the literal comes first.
				sco.setPackOnCountDay("Y".equals(rs.getString(12)));

				int idx = 9;
				// The device count decides which DTO is built. With the PDAPERLINTERFACE module
				// the code and description are always used, and can be null when there is no
				// device. Without it they are used only for exactly one device, more than one
				// gives the DTOCodeDesc(0L) marker, and none leaves the device info unset.
				long mobileCount = rs.getLong(idx++);
				// This is checked again for every row, and each check asks the application server.
				if(hasPDAPERLInterface()){
					sco.setMobileDeviceInfo(
						new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++))
					);
				}else if(mobileCount == 1){
					sco.setMobileDeviceInfo(
						// code and description of the mobile device used for planning
						new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++))
					);
				}else if(mobileCount > 1){
					sco.setMobileDeviceInfo(
						// more devices allocated 
						new DTOCodeDesc(0L)
					);
					idx++; // code skip
					idx++; // description skip
				}

				// Read by its fixed position 13, so the deadline is correct whichever device
				// branch moved idx.
				sco.setOrderingDeadline(
					rs.getTime(13)
				);

				al.add(sco);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads one order's display details. The order's point must be in a schedule that counts on
	 * the weekday of orderDate; otherwise there is no row and null is returned.
	 */
	public StockCountOrder getStockCountOrderDetails(Transaction trans, long internetOrderId, java.sql.Date orderDate)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockCountOrder sco = null;
		try {

			// By default the device columns describe the schedule's allocated devices.
			String sqlMobileDevice =
                "       (  select count(1) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), " +
                "       (  select min(md.code) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), " +
                "       (  select min(md.description) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), ";
                                // With the module present, the three device columns describe only
                                // the device stored on the order, so the count is 0 or 1.
                                if(hasPDAPERLInterface()){
                                    sqlMobileDevice =
                    " (select count(1) from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), " +
					" (select md.code from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), "+
					" (select md.description from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), ";

				}


			// The select list is 11 fixed columns, three device columns, then PDA export status
			// and status, which is why the two status reads follow the device branch.
			String sqlStatement =
					"SELECT io.internetorder_id, cust.customernumber, cust.name, dep.departmentnumber, dep.description, " +
					"       dip.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"       io.timestamp, scs.packoncountday, dep.customer_id, " +
					sqlMobileDevice +
					"       io.pdaexportstatus, io.status " +
					"FROM internetorder io, distributionpoint dip, department dep, customer cust, "+
					"     stockcountschedule scs, stockcountscheduledist scdep, stockcountscheduleday scday "+
					"WHERE io.internetorder_id = ? AND "+
					"      io.distributionpoint_link_id = dip.distributionpoint_id AND "+
					"      dip.department_id = dep.department_id AND "+
					"      dep.customer_id = cust.customer_id AND "+
					"      dip.distributionpoint_id = scdep.distributionpoint_id AND "+
					"      scdep.stockcountschedule_id = scday.stockcountschedule_id AND "+
					"      scday.day_id = ? AND "+
					"      scdep.stockcountschedule_id = scs.stockcountschedule_id ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// ID
			stmt.setLong(idx++, internetOrderId);
			// sets the day id
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(orderDate));

			rs = stmt.executeQuery();
			
			// If the point is in several schedules that count on this day, several rows come back
			// and only the first is used.
			if (rs.next()) {
				idx = 1; // reset the index
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));

				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));

				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));

				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay(rs.getString(idx++).equals("Y"));
				sco.setCustomerID(rs.getLong(idx++)); // customer ID

				long mobileCount = rs.getLong(idx++);
				// Same decoding as in the other order lists: exactly one device gives its code and
				// description, several give the DTOCodeDesc(0L) marker, and none leaves the device
				// info unset. Every branch moves idx past both device columns.
				if(mobileCount == 1){
					// one device allocated
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				}else if(mobileCount > 1){
					// more devices allocated 
					sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					idx++;
					idx++;
				}else{
					idx += 2; // no device: skip code and description
				}
				sco.setPDAExportStatus(rs.getInt(idx++));
				sco.setStatus(rs.getInt(idx++));
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return sco;
	}

	/**
	 * Returns status-3 orders received on the date for points scheduled that weekday, leaving out
	 * orders with a line linked to a packing note. Without onlyReceived, orders from points not
	 * expected that day are appended.
	 */
	public ArrayList<StockCountOrder> getReceivedAndNotExpectedStockCountOrders(Transaction trans, 
							java.sql.Date date, 
							boolean onlyReceived) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountOrder> al = null;
		try {

			// Same device-column choice as in getStockCountOrderDetails; the fragment is placed
			// into both halves of the UNION ALL.
			String sqlMobileDevice =
                "       (  select count(1) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), " +
                "       (  select min(md.code) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), " +
                "       (  select min(md.description) " +
                "            from mobiledevice md, stockcountdevice scd " +
                "           where scd.stockcountschedule_id = scs.stockcountschedule_id " +
                "             and md.mobiledevice_id = scd.mobiledevice_id), ";

                                if(hasPDAPERLInterface()){
                                    sqlMobileDevice =
                    		" (select count(1) from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), "+
					" (select md.code from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), "+
					" (select md.description from mobiledevice md where md.mobiledevice_id = io.mobiledevice_id), ";

				}

		    // Both halves select the same columns. They differ only in the literal status in
		    // column 11 (2 or 4) and in whether a packing note for the point exists with
		    // production date on or after the date, origin 0, and creation before the order
		    // timestamp.
		    String sqlStatement =
					"SELECT io.internetorder_id, cust.customernumber, cust.name, dep.departmentnumber, dep.description, " +
					"dip.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"io.timestamp, scs.packoncountday, " + "2, dep.customer_id, " + sqlMobileDevice +
					"\t\t\t\tscday.orderingdeadline , " +
					" io.pdaexportstatus " +
					"FROM internetorder io, distributionpoint dip, department dep, customer cust, "+
					"stockcountschedule scs, stockcountscheduledist scdep, stockcountscheduleday scday "+
					"WHERE io.orderdate = ? and " +
					"io.status = 3 AND "+
					"io.distributionpoint_link_id = dip.distributionpoint_id AND "+
					"dip.department_id = dep.department_id AND "+
					"dep.customer_id = cust.customer_id AND "+
					"cust.defaultbusinessunit_id = ? AND "+
					"dip.distributionpoint_id = scdep.distributionpoint_id AND "+
					"scdep.stockcountschedule_id = scday.stockcountschedule_id AND "+
					"scday.day_id = ? AND "+
					"scdep.stockcountschedule_id = scs.stockcountschedule_id AND "+

					"not exists (SELECT 1 " +
					" FROM internetorderline iol, deliveryvariations dv " +
					" WHERE (dv.deliveryvariations_id = iol.deliveryvariations_id AND " +
					" nvl(dv.packingnote_id, 0) > 0 AND " +
					" iol.internetorder_id = io.internetorder_id )) AND " +

					" not exists (select 1 from packingnote pn " +
				    	    "where (dip.distributionpoint_id = pn.distributionpoint_id AND "+
						"pn.productiondate >= ? AND " +
						"pn.origin = 0 AND " +
						"pn.creationtimestamp < io.timestamp "+
						"AND pn.creationtimestamp IS NOT NULL)) "+

					// orders for which a packing note was already created before the order time
					"UNION ALL "+
					"SELECT io.internetorder_id, cust.customernumber, cust.name, dep.departmentnumber, dep.description, "+
					"dip.distributionpoint_id, dip.distributionpointnumber, dip.description, "+
					"io.timestamp, scs.packoncountday, " +
					"4, dep.customer_id, " +
					sqlMobileDevice +
					"\t\t\t\tscday.orderingdeadline , " +
					" io.pdaexportstatus " +
					"FROM internetorder io, distributionpoint dip, department dep, customer cust, "+
					"stockcountschedule scs, stockcountscheduledist scdep, stockcountscheduleday scday "+
					"WHERE io.orderdate = ? AND " +
					"io.status = 3 AND "+
					"io.distributionpoint_link_id = dip.distributionpoint_id AND "+
					"dip.department_id = dep.department_id AND "+
					"dep.customer_id = cust.customer_id AND "+
					"cust.defaultbusinessunit_id = ? AND "+
					"dip.distributionpoint_id = scdep.distributionpoint_id AND "+
					"scdep.stockcountschedule_id = scday.stockcountschedule_id AND "+
					"scday.day_id = ? AND "+
					"scdep.stockcountschedule_id = scs.stockcountschedule_id AND " +

					"not exists (SELECT 1 " +
					" FROM internetorderline iol, deliveryvariations dv " +
					" WHERE (dv.deliveryvariations_id = iol.deliveryvariations_id AND " +
					" nvl(dv.packingnote_id, 0) > 0 AND " +
					" iol.internetorder_id = io.internetorder_id )) AND " +

					"exists (select 1 from packingnote pn " +
				    	    "where (dip.distributionpoint_id = pn.distributionpoint_id AND "+
						"pn.productiondate >= ? AND " +
						"pn.origin = 0 AND " +
						"pn.creationtimestamp < io.timestamp " +
						"AND pn.creationtimestamp IS NOT NULL)" + ") ";
			// Each half has four placeholders bound in the same order: order date, business unit,
			// weekday number, packing-note date. The second block repeats the first.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
			stmt.setDate(idx++, date);

			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
			stmt.setDate(idx++, date);

			rs = stmt.executeQuery();

			al = new ArrayList<StockCountOrder>(rs.getFetchSize());
			StockCountOrder sco = null;
			while (rs.next()) {
				
				idx = 1;
				
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay(rs.getString(idx++).equals("Y"));
				// This status is the literal 2 or 4 from whichever half produced the row, not the
				// order's stored status.
				sco.setStatus(rs.getInt(idx++));
				sco.setCustomerID(rs.getLong(idx++));

				long mobileCount = rs.getLong(idx++);
				if(mobileCount == 1){
					// one device allocated
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				}else if(mobileCount > 1){
					// more devices allocated
					sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					idx++;
					idx++;
				}else{
					// The ordering deadline and export status follow the device columns, so every
					// device branch must step past the code and description.
					idx += 2; // no device: skip code and description
				}
				sco.setOrderingDeadline(rs.getTime(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				al.add(sco);				
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(rs, stmt);
		}

		// Done after the first result set is closed, in the same transaction. The not-expected
		// orders are appended after all received ones.
		if (!onlyReceived) {
			//get stock count orders not expected
			al.addAll(getNotExpectedStockCountOrders(trans, date));
		}

		return al;
	}

	/**
	 * Returns status-3 orders on the date for the current business unit whose point has no
	 * origin-0 packing note produced on or after that date and is not in any type-0 schedule
	 * counting on that weekday.
	 */
	public ArrayList getNotExpectedStockCountOrders(Transaction trans, java.sql.Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
		        String sqlStatement = "SELECT io.internetorder_id, cust.customernumber, cust.name, dep.departmentnumber, dep.description, " +
					"dip.distributionpoint_id, dip.distributionpointnumber, dip.description, " +
					"io.timestamp, dep.customer_id, io.pdaexportstatus " +
					"FROM customer cust, department dep, distributionpoint dip, internetorder io WHERE " +
					"io.orderdate = ? AND io.status = 3 AND io.distributionpoint_link_id = dip.distributionpoint_id AND "+
					"dip.department_id = dep.department_id AND "+
					"dep.customer_id = cust.customer_id AND "+
					"cust.defaultbusinessunit_id = ? AND "+
					"not exists (SELECT distributionpoint_id FROM packingnote " +
					"WHERE productiondate >= ? AND origin = 0 AND distributionpoint_id = dip.distributionpoint_id) AND " +
					"not exists (SELECT scsdep.stockcountschedule_id\n" + 
					"  FROM stockcountscheduledist scsdep, stockcountscheduleday scsday, stockcountschedule scd\n" + 
					" WHERE scsday.day_id = ?\n" + 
					"   AND scd.stockcountschedule_id = scsdep.stockcountschedule_id\n" + 
					"   AND scd.replenishmenttype = 0\n" + 
					"   AND scsday.stockcountschedule_id = scsdep.stockcountschedule_id\n" + 
					"   AND scsdep.distributionpoint_id = dip.distributionpoint_id) ";

			stmt = con.prepareStatement(sqlStatement);
			// Binding order follows the SQL: order date, business unit, packing-note date, weekday
			// number.
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));

			rs = stmt.executeQuery();

			al = new ArrayList<StockCountOrder>(rs.getFetchSize());
			StockCountOrder sco = null;
			while (rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));
				// Fixed at 3 because the query selects only status-3 orders and does not return
				// the status column.
				sco.setStatus(3);
				sco.setTime(rs.getTimestamp(idx++));
				sco.setCustomerID(rs.getLong(idx++));
				sco.setPDAExportStatus(rs.getInt(idx++));
				al.add(sco);

			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Static, so it is computed once per constructor call. On Oracle the row is locked with FOR
	 * UPDATE. On any other server the code uses table hints holding a row lock until the
	 * transaction ends. Both return the systemuser_id and timestamp of the locked schedule.
	 */
	private static String getLockAndGetUpdateInfo() {
		if (isOracleServer()) {

		    return "select systemuser_id, timestamp from STOCKCOUNTSCHEDULE where stockcountschedule_id = ? for update";
		}
		else {
		    return "select systemuser_id, timestamp from STOCKCOUNTSCHEDULE with (holdlock,rowlock) where stockcountschedule_id = ?";
		}
	}

	/**
	 * True if the customer has at least one schedule with REPLENISHMENTTYPE 0. On an exception it
	 * returns false, provided the handler returns.
	 */
	public boolean existsStockCountScheduleForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();
			String sql = "select sc.stockcountschedule_id from stockcountschedule sc where sc.customer_id = ? and sc.replenishmenttype = 0";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds the earliest date on or after today that falls on one of the customer's scheduled
	 * count days, with an optional type filter (negative means none). It returns null when nothing
	 * matches or on error.
	 */
	public java.sql.Date getNextCountDateForCustomer(Transaction trans, long customerID, int replenismentType) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date date = null;
		try {
			String sqlStatement = "select distinct DAY.DAY_ID, DAY.DAYNUMBER " +
				"from STOCKCOUNTSCHEDULE SCS, STOCKCOUNTSCHEDULEDAY SCSDAY, DAY " +
				"where SCS.CUSTOMER_ID = ? and " +
				"SCS.STOCKCOUNTSCHEDULE_ID = SCSDAY.STOCKCOUNTSCHEDULE_ID and " +
				"SCSDAY.DAY_ID = DAY.DAY_ID and " +
				"exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSDEPT "+
				"where SCSDEPT.STOCKCOUNTSCHEDULE_ID = SCS.STOCKCOUNTSCHEDULE_ID) ";
			// The type test and the second binding use the same condition, so the placeholder
			// exists only when it is bound.
			if (replenismentType >= 0) {
				sqlStatement += " and SCS.REPLENISHMENTTYPE = ? ";
			}
			sqlStatement += "ORDER BY DAY.DAYNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (replenismentType >= 0) {
				stmt.setInt(2, replenismentType);
			}
			rs = stmt.executeQuery();

			// Day number, week, weeks in year and week-based year all come from ABSUtil, so the
			// weeks used below are that helper's weeks, not the Calendar's own.
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			int currentDayNumber = ABSUtil.getABSDayOfWeek(today);
			int currentWeek = ABSUtil.getWeekNumber(today);
			int weeksInyear = ABSUtil.getWeeksInYear(today);
			int currentYear = ABSUtil.getYearNumberOfWeek(today);
			// One Calendar is reused for every row. Each branch resets the year, week and day
			// before reading the time, so earlier rows leave nothing behind.
			Calendar cal = Calendar.getInstance();
			java.sql.Date selectedDate = null;
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				// A day number not below today's is placed in the current week; a smaller one is
				// placed in the next week. For example, with today's number 3 and scheduled
				// numbers 1 and 5, number 5 lands in this week, number 1 lands in next week, and
				// the earlier of the two, the number 5 date, is kept.
				if (currentDayNumber <= day.getDayNumber()) {
					cal.set(Calendar.YEAR, currentYear);
					// When the Calendar's week starts on Sunday (value 1), day number 7 would
					// otherwise land before the rest of the current week, so it is moved into the
					// following Calendar week.
					if (day.getDayNumber() == 7 && cal.getFirstDayOfWeek() == 1) {
						// sunday on the next week 
						cal.set(Calendar.WEEK_OF_YEAR, (currentWeek + 1));
					}
					else {
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek);
					}
					cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new java.sql.Date(cal.getTimeInMillis());
					
					// Keeps the smallest date not before today. Because the && short-circuits,
					// date is never null when it is compared in the else branch.
					if (date == null && ABSUtil.compareSQLDates(selectedDate, today) >= 0) {
						date = selectedDate;
					}
					else if (ABSUtil.compareSQLDates(selectedDate, today) >= 0 && ABSUtil.compareSQLDates(selectedDate, date) < 0) {
						date = selectedDate;
					}
				}
				else {
					cal.set(Calendar.YEAR, currentYear);
					
					// In the last week of the year, next week becomes week 1 of the following year
					// instead of a week number past the end.
					if (currentWeek == weeksInyear) {
						cal.set(Calendar.YEAR, currentYear + 1);
						cal.set(Calendar.WEEK_OF_YEAR, 1);
					}
					else {
						cal.set(Calendar.WEEK_OF_YEAR, currentWeek + 1);
						cal.set(Calendar.YEAR, currentYear);
					}

					cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(day.getDayNumber()));
					selectedDate = new java.sql.Date(cal.getTimeInMillis());
					if (date == null && ABSUtil.compareSQLDates(selectedDate, today) >= 0) {
						date = selectedDate;
					}
					else if (ABSUtil.compareSQLDates(selectedDate, today) >= 0 && ABSUtil.compareSQLDates(selectedDate, date) < 0) {
						date = selectedDate;
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return date;
	}

	/**
	 * Returns one flat DTO per schedule of the customer with seven Y/N flags. Each scalar subquery
	 * returns 'Y' when the schedule has that day_id, and nvl turns no row into 'N'.
	 */
	@Override
	public ArrayList<LAReplenishmentScheduleDTO> getReplenishmentScheduleForCustomerLA(Transaction trans, long customerID) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDTO> list = new ArrayList<LAReplenishmentScheduleDTO>();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = trans.getConnection();

			String sql =
					"select s.stockcountschedule_id replenishmentschedule_id,\n" +
					"       s.customer_id,\n" +
					"       s.code,\n" +
					"       s.description,\n" +
					"       s.replenishmenttype,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 1),\n" +
					"           'N') mo,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 2),\n" +
					"           'N') tu,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 3),\n" +
					"           'N') we,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 4),\n" +
					"           'N') th,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 5),\n" +
					"           'N') fr,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 6),\n" +
					"           'N') sa,\n" +
					"       nvl((select 'Y'\n" +
					"             from stockcountscheduleday d\n" +
					"            where d.stockcountschedule_id = s.stockcountschedule_id\n" +
					"              and d.day_id = 7),\n" +
					"           'N') su\n" +
					"  from stockcountschedule s\n" +
					" where s.customer_id = ?";

			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int index = 1;
			LAReplenishmentScheduleDTO replenishmentScheduleDTO = null;

			while (rs.next()) {
				index = 1;
				replenishmentScheduleDTO = new LAReplenishmentScheduleDTO();
				replenishmentScheduleDTO.setReplenishmentScheduleId(rs.getLong(index++));
				replenishmentScheduleDTO.setCustomerId(rs.getLong(index++));
				replenishmentScheduleDTO.setCode(rs.getString(index++));
				replenishmentScheduleDTO.setDescription(rs.getString(index++));
				replenishmentScheduleDTO.setReplenishmentType(rs.getInt(index++));
				// The flags are read in column order, so day_id 1 feeds setMonday and so on
				// through day_id 7, which feeds setSunday. equalsIgnoreCase also accepts a
				// lowercase y.
				replenishmentScheduleDTO.setMonday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setTuesday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setWednesday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setThursday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setFriday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setSaturday("Y".equalsIgnoreCase(rs.getString(index++)));
				replenishmentScheduleDTO.setSunday("Y".equalsIgnoreCase(rs.getString(index++)));
				list.add(replenishmentScheduleDTO);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns one DTO per distribution-point row in any of the customer's schedules, carrying the
	 * row ID, schedule, point and count sequence.
	 */
	@Override
	public ArrayList<LAReplenishmentScheduleDeptDTO> getReplenishmentScheduleDeptForCustomerLA(Transaction trans, long customerID) throws ServerArchipelException {
		ArrayList<LAReplenishmentScheduleDeptDTO> list = new ArrayList<LAReplenishmentScheduleDeptDTO>();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();
			String sql =
					"select sd.stockcountscheduledist_id replscheddepartment_id,\n" +
					"       s.customer_id,\n" +
					"       sd.stockcountschedule_id replenishmentschedule_id,\n" +
					"       sd.distributionpoint_id,\n" +
					"       sd.countsequence\n" +
					"  from stockcountscheduledist sd,\n" +
					"       stockcountschedule s\n" +
					" where s.customer_id = ? AND s.stockcountschedule_id = sd.stockcountschedule_id";

			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			int index = 1;
			LAReplenishmentScheduleDeptDTO replenishmentScheduleDTO = null;

			while (rs.next()) {
				index = 1;
				replenishmentScheduleDTO = new LAReplenishmentScheduleDeptDTO();
				replenishmentScheduleDTO.setReplenishmentScheduleDeptId(rs.getLong(index++));
				replenishmentScheduleDTO.setCustomerId(rs.getLong(index++));
				replenishmentScheduleDTO.setReplenishmentScheduleId(rs.getLong(index++));
				replenishmentScheduleDTO.setDistributionPointId(rs.getLong(index++));
				replenishmentScheduleDTO.setCountsequence(rs.getLong(index++));
				list.add(replenishmentScheduleDTO);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	/**
	 * Before a schedule is removed, its link rows are detached by setting their
	 * STOCKCOUNTSCHEDULE_ID to null and stamping user and time. The link rows themselves are kept.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
		    String sqlStatement = "update STOCKCOUNTSCHEDULE_LINK set STOCKCOUNTSCHEDULE_ID = null, " +
                                                "SYSTEMUSER_ID = ? , " +
                                                "TIMESTAMP = ? where STOCKCOUNTSCHEDULE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis())); 
			stmt.setLong(3, id);

			stmt.executeUpdate();

			// Closed explicitly and again through DbUtils in finally. Any failure only goes to the
			// handler and does not stop the removal.
			stmt.close();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Uses the transaction's connection and user, so the link update joins that transaction.
	 */
	public void storeLink(Transaction trans, obvatia.bl.delivery.StockCountSchedule cc) throws ServerArchipelException {
		storeLink(trans.getConnection(), cc, trans.getSysUserID());
	}


	/**
	 * Prepares STORELINK on the given connection. Every exception, including a failed update, is
	 * passed to the handler instead of being thrown.
	 */
	public void storeLink(Connection con, StockCountSchedule cc, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(STORELINK);
			storeLink(stmt, cc, sysUserID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Closes the statement it is given, so callers must not use it again. A link row missing for
	 * the schedule updates zero rows without any error.
	 */
	public void storeLink(PreparedStatement stmt, StockCountSchedule cc, long sysUserID) throws SQLException{
	
		int idx = 1;
		stmt.setString(idx++, cc.getCode());
		stmt.setString(idx++, cc.getDescription());
		stmt.setLong(idx++, cc.getCustomer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis())); 
		stmt.setLong(idx++, cc.getID());
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Same as the storeLink overload, but inserts the link row instead of updating it.
	 */
	public void createLink(Transaction trans, StockCountSchedule cc) throws ServerArchipelException {
		createLink(trans.getConnection(), cc, trans.getSysUserID());
	}


	public void createLink(Connection con, StockCountSchedule cc, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, cc, sysUserID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * The schedule's ID is bound twice: as the link row's own ID and as its schedule reference.
	 * Like storeLink, this closes the statement it is given.
	 */
	public void createLink(PreparedStatement stmt, StockCountSchedule cc, long sysUserID) throws SQLException{
		
		int idx = 1;
		stmt.setLong(idx++, cc.getID());
		stmt.setLong(idx++, cc.getID());
		stmt.setString(idx++, cc.getCode());
		stmt.setString(idx++, cc.getDescription());
		stmt.setLong(idx++, cc.getCustomer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis())); 
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Takes a device (by code and plant) and a date. It first creates missing orders for the
	 * device's scheduled points for that weekday, then assigns the device to their pending orders.
	 * Each step commits or rolls back the caller's transaction separately, so a failed first step
	 * does not stop the second.
	 */
	public void updateOrdersPendingRequest(Transaction trans, long plantID, String mobileDeviceCode, java.sql.Date orderDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int daynr = ABSUtil.getABSDayOfWeek(orderDate);

		// 1. insert orders for the device's schedules that have not been retrieved yet
		try {
		    
		    // Inserts one order per distribution point of the device's schedules for that day
		    // where no order exists yet on that date. It uses the Oracle sequence and sysdate,
		    // status 1 and PDA export status 2.
		    String sqlStatement = "insert into internetorder\r\n" +
					  "  (internetorder_id,\r\n" +
					  "   orderdate,\r\n" +
					  "   status,\r\n" +
					  "   distributionpoint_link_id,\r\n" +
					  "   systemuser_id,\r\n" +
					  "   timestamp,\r\n" +
					  "   pdaexportstatus,\r\n" +
					  "   mobiledevice_id)\r\n" +
					  "  select seq_internetorder.nextval,\r\n" +
					  "         ?,\r\n" +
					  "         1,         ssd.distributionpoint_id,\r\n" +
					  "         ?,\r\n" +
					  "         sysdate,          2,\r\n" +
					  "         m.mobiledevice_id\r\n" +
					  "    from stockcountschedule     ss,\r\n" +

					  "         stockcountdevice       sd,\r\n" +
					  "         mobiledevice           m,\r\n" +
					  "         stockcountscheduledist ssd,\r\n" +
					  "         stockcountscheduleday  sday\r\n" +
					  "   where sd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					  "     and sd.mobiledevice_id = m.mobiledevice_id\r\n" +

					  "     and m.code = ?\r\n" +
					  "     and m.plant_id = ?\r\n" +
					  "     and ssd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					  "     and sday.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
					  "     and sday.day_id = ?\r\n" +
					  "     and not exists\r\n" +
					  "   (select 1\r\n" +
					  "            from internetorder io\r\n" +
					  "           where io.orderdate = ?\r\n" +
					  "             and io.distributionpoint_link_id = ssd.distributionpoint_id)";
		    
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			stmt.setDate(idx++, orderDate);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setString(idx++, mobileDeviceCode);
			stmt.setLong(idx++, plantID);
			stmt.setInt(idx++, daynr);
			stmt.setDate(idx++, orderDate);
		
			stmt.executeUpdate();
			stmt.close();
			// Committed at once, so the inserted orders stay even if the update below fails.
			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Rolls back only work since the last commit. Execution then continues with the update
			// step.
			trans.rollback();
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}


		// 2. update the retrieved stock count orders by assigning the device
		try {

		    	// Also touches the orders inserted above. Orders on the date with PDA export
		    	// status below 3 for those points are set to status 1, export status 2 and this
		    	// device, so orders at status 3 or higher are left alone.
		    	String sqlStatement = "update internetorder i\r\n" +
				      "   set i.status          = 1,\r\n" +
				      "        i.pdaexportstatus = 2," + 
				      "        i.mobiledevice_id = (select md.mobiledevice_id from mobiledevice md where md.code = ? and md.plant_id = ?),\r\n" +
				      "       i.systemuser_id   = ?,\r\n" +
				      "       i.timestamp       = sysdate\r\n" +
				      " where i.orderdate = ?\r\n" +
				      "   and i.pdaexportstatus < 3 " +
				      "   and i.distributionpoint_link_id in\r\n" +
				      "       (select ssd.distributionpoint_id\r\n" +
				      "          from stockcountschedule     ss,\r\n" +
				      "               stockcountdevice       sd,\r\n" +
				      "               mobiledevice           m,\r\n" +
				      "               stockcountscheduledist ssd,\r\n" +
				      "               stockcountscheduleday  sday\r\n" +
				      "         where sd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
				      "           and sd.mobiledevice_id = m.mobiledevice_id\r\n" +
				      "           and m.code = ?\r\n" +
				      "           and m.plant_id = ?\r\n" +
				      "           and ssd.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
				      "           and sday.stockcountschedule_id = ss.stockcountschedule_id\r\n" +
				      "           and sday.day_id = ?)";

            
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			
			// The device code and plant are bound twice: once for the device id to assign, once
			// for the schedule filter.
			stmt.setString(idx++, mobileDeviceCode);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setDate(idx++, orderDate);
			stmt.setString(idx++, mobileDeviceCode);
			stmt.setLong(idx++, plantID);
			// The weekday number limits the subquery to schedules of this device that count on
			// that day.
			stmt.setInt(idx++, daynr);

			stmt.executeUpdate();
			stmt.close();
			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			trans.rollback();
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Lists orders on the date with PDA export status 1 or 2 for the current business unit, whose
	 * points are in a schedule counting on that weekday. Device details come from the order's own
	 * device, so the count column is 0 or 1.
	 */
	public ArrayList<StockCountOrder> getPDAPERLStockCountOrders(Transaction trans, java.sql.Date date) 
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountOrder> al = null;
		try {

		        String sqlStatement = "select i.internetorder_id, c.customernumber,\r\n" +
					      "       c.name,\r\n" +
					      "       d.departmentnumber,\r\n" +
					      "       d.description,\r\n" +
					      "       dp.distributionpoint_id,\r\n" +
					      "       dp.distributionpointnumber,\r\n" +
					      "       dp.description,\r\n" +
					      "  i.timestamp, scs.packoncountday, i.status, c.customer_id, " +
					"       (select count(1)\r\n" + 
					"          from mobiledevice md\r\n" + 
					"         where md.mobiledevice_id = i.mobiledevice_id),\r\n" + 
					"       (select md.code\r\n" + 
					"          from mobiledevice md\r\n" + 
					"         where md.mobiledevice_id = i.mobiledevice_id),\r\n" + 
					"       (select md.description\r\n" + 
					"          from mobiledevice md\r\n" + 
					"         where md.mobiledevice_id = i.mobiledevice_id), \r\n" +
					"\t\t\t\tscday.orderingdeadline , " +

					"  i.pdaexportstatus " +

					      "  from internetorder i, distributionpoint dp, department d, customer c, stockcountschedule scs, stockcountscheduledist scdep, stockcountscheduleday scday " +
					      " where i.pdaexportstatus in (1,2) " +
					      "   and i.orderdate = ? and c.defaultbusinessunit_id = ? " +
					      "   and dp.distributionpoint_id = i.distributionpoint_link_id\r\n" +
					      "   and d.department_id = dp.department_id\r\n" +
					      "   and dp.distributionpoint_id = scdep.distributionpoint_id " +
					      "   and scdep.stockcountschedule_id = scday.stockcountschedule_id " +
					      "   and scday.day_id = ? " +
					      "   and scdep.stockcountschedule_id = scs.stockcountschedule_id "+
					      "   and c.customer_id = d.customer_id";

			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));

			rs = stmt.executeQuery();
			// If a point is in more than one schedule for that weekday, the join repeats the same
			// order once per schedule.
			al = new ArrayList<StockCountOrder>(rs.getFetchSize());
			StockCountOrder sco = null;
			while (rs.next()) {
				idx = 1;
				sco = new StockCountOrder(rs.getLong(idx++));
				sco.setCustomerNumber(rs.getLong(idx++));
				sco.setCustomerName(rs.getString(idx++));
				sco.setDepartmentNumber(rs.getLong(idx++));
				sco.setDepartmentDescription(rs.getString(idx++));
				sco.setDpointID(rs.getLong(idx++));
				sco.setDpointNumber(rs.getLong(idx++));
				sco.setDpointDescription(rs.getString(idx++));

				sco.setTime(rs.getTimestamp(idx++));
				sco.setPackOnCountDay(rs.getString(idx++).equals("Y"));
				sco.setStatus(rs.getInt(idx++));
				sco.setCustomerID(rs.getLong(idx++)); // customer ID


				// Same device decoding as the other order lists. Because the count comes from the
				// order's single device, only the none and one branches occur in practice here.
				long mobileCount = rs.getLong(idx++);
				if(mobileCount == 1){
					// one device allocated
					sco.setMobileDeviceInfo(new DTOCodeDesc(-1L, rs.getString(idx++), rs.getString(idx++)));
				}else if(mobileCount > 1){
					// more devices allocated 
					sco.setMobileDeviceInfo(new DTOCodeDesc(0L));
					idx++;
					idx++;
				}else{
					idx += 2; // no device: skip code and description
				}
				sco.setOrderingDeadline(rs.getTime(idx++));

				sco.setPDAExportStatus(rs.getInt(idx++));
				al.add(sco);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Resets every order of the current business unit with PDA export status 1 to status 2, then
	 * commits. Orders at other statuses are not touched, and a failure is handled and rolled back.
	 */
	public void cancelPendingRequest(Transaction trans) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {

		    	String sqlStatement = "update internetorder i\r\n" +
				      "   set i.pdaexportstatus = 2\r\n" +
				      " where i.pdaexportstatus = 1\r\n" +
				      "   and exists\r\n" +
				      " (select 1\r\n" +
				      "          from distributionpoint dp, department d, customer c\r\n" +
				      "         where i.distributionpoint_link_id = dp.distributionpoint_id\r\n" +
				      "           and d.department_id = dp.department_id\r\n" +
				      "           and c.customer_id = d.customer_id\r\n" +
				      "           and c.defaultbusinessunit_id = ?)";
		      
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

			stmt.executeUpdate();
			stmt.close();
			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			trans.rollback();
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


}
