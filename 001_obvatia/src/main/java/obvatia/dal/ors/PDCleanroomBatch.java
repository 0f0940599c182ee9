/*
 * Reads and writes cleanroom batches through JDBC, using the connection held by the caller's
 * Transaction. The tables involved are CLEANROOMBATCH and its content, count-content and
 * batch-customer tables. The generic persistence path uses the statement texts set up in the
 * constructor: create and store bind a CleanroomBatch into the insert or update by position, and
 * loadInfo fills one from the single-row select, so the column lists and the binding order must
 * stay in step. The remaining methods run their own SQL: list queries whose WHERE clause comes
 * partly from hand-built fragments and partly from SelectionCriteria, status updates over lists of
 * batch ids, and yes/no validation queries. Many methods pass caught exceptions to
 * ExceptionHandlerServer and then return a default value, while some let SQLException reach the
 * caller.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDMachineCompartment;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository component. It extends the generic PersistenceDelegate for
 * CleanroomBatch, whose inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO texts the
 * constructor fills, and it implements the batch-specific queries declared by IPDCleanroomBatch.
 */
@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {
	
	/**
	 * These four delegates are used only by loadDetails, which calls loadInfo on them to fill the
	 * washing process, machine compartment, employees and internal cart that a freshly read batch
	 * holds only by id.
	 */
	private IPDWashingProcess pdWashingProcess;
	private IPDMachineCompartment pdMachineCompartment;
	private IPDEmployee pdEmployee;
	private IPDCart pdCart;
	/**
	 * Used only by validateWashingProcessForBatchItems, which binds the id from getSizeStarID so
	 * that a product-list row carrying that size matches items of any size.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	
	/**
	 * Fills the inherited statement texts once per instance. create, store and loadInfo bind
	 * parameters and read columns by position, so the statements handed to them must be prepared
	 * from exactly these texts. isOracleServer is consulted only here, so the dialect of the lock
	 * statement is fixed when the object is built.
	 */
	public PDCleanroomBatch() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Returns full CleanroomBatch objects for the criteria. Two kinds of condition are handled
	 * here before the generic WHERE is built. An "idcode" condition always gets its own clause.
	 * "status" conditions are OR-grouped only when there is no idcode; otherwise they stay in sc
	 * and are left to getSQLWhere. Conditions are removed from sc as they are consumed, so the
	 * caller's SelectionCriteria is changed by this call.
	 */
	@Override
	public ArrayList<CleanroomBatch> getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanroomBatch> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			
			ConditionObject co = null;
			String idCode = null;
			// One idcode condition is taken and removed here. Its value is used as text through
			// toString, so the condition value may be of any type.
			if((co = sc.getConditionForField("idcode")) != null){
				idCode = co.value.toString();
				sc.removeCondition(co);
			}
			List<Object> statusValues = new ArrayList<Object>();
			// Each status condition is consumed in the loop below. Each one appends "BATCHSTATUS =
			// ? OR " and adds its value to statusValues. Those values are bound later in the same
			// order, ahead of every other placeholder.
			if(idCode == null && sc.getConditionForField("status") != null){
				sqlStatement += " AND (";
				StringBuilder sb = new StringBuilder(sqlStatement);
				while((co = sc.getConditionForField("status")) != null){
					ABSUtil.concatenateStringsToStringBuilder(sb,
							"BATCHSTATUS", " = ", "?", " OR ");
					statusValues.add(co.value);
					sc.removeCondition(co);
				}
				// Drops the trailing " OR " (four characters) left by the last status term before
				// closing the group. With two status conditions the text ends "BATCHSTATUS = ? OR
				// BATCHSTATUS = ? " and then " ) " is appended. The block is skipped when there is
				// no status condition, so the group is never empty.
				sqlStatement = sb.toString().substring(0, sb.toString().length()-4);
				sqlStatement += " ) ";
			}
			
			// The idcode matches a batch in two ways: by its batch number, or by holding a unique
			// item whose PRIMARYID equals the code. This is why the same value is bound twice
			// below. For example, idcode "5001" finds batch number 5001 as well as any batch
			// containing an item with primary id "5001".
			if(idCode != null){
				sqlStatement += " AND (CLEANROOMBATCHNUMBER = ? OR CLEANROOMBATCH_ID IN\n"+
				"       (SELECT CB.CLEANROOMBATCH_ID\n"+
				"          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n"+
				"         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n"+
				"         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"+
				"         AND UI.PRIMARYID = ?\n"+
				"         ))";
			}
			
			// Whatever conditions are still in sc are rendered here. A null result means nothing
			// is left, and doBindVariables is then skipped.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			// Placeholders are bound in the order their SQL fragments were appended: status values
			// first, then the two idcode copies, then the generic criteria from the next free
			// index. A new fragment added above needs its bind at the matching spot here.
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			for(Object statusValue : statusValues)
				stmt.setObject(i++, statusValue);
			if(idCode != null){
				stmt.setString(i++,idCode);
				stmt.setString(i++,idCode);
			}
			if (sqlWhere != null)
				doBindVariables(i, stmt, sc);
			
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; it does not limit how many
			// rows are read.
			al = new ArrayList<CleanroomBatch>(rs.getFetchSize());
			CleanroomBatch cleanroombatch = null;
			while (rs.next()) {
				// Columns are read by position in the order of getSQLSelectAll, so that select
				// list and this sequence of reads must change together.
				i = 1;
				long id1 = rs.getLong(i++);
				cleanroombatch = new CleanroomBatch(id1);
				// Business unit, plant department and creation workstation are wrapped without a
				// null check. getLong returns 0 for a NULL column, so a missing value yields an
				// object with id 0. The nullable references further down use wasNull and store
				// null instead.
				BusinessUnit businessunit_ = new BusinessUnit(rs.getLong(i++));
				cleanroombatch.setBusinessUnit(businessunit_);
				PlantDepartment plantdepartment_ = new PlantDepartment(rs.getLong(i++));
				cleanroombatch.setPlantDepartment(plantdepartment_);
				cleanroombatch.setCleanRoomBatchNumber(rs.getLong(i++));
				cleanroombatch.setBatchStatus(rs.getInt(i++));
				cleanroombatch.setCreationDate(rs.getTimestamp(i++));
				cleanroombatch.setClosingDate(rs.getTimestamp(i++));
				cleanroombatch.setRemark(rs.getString(i++));
				// wasNull reports on the column read just before it, so each check must follow its
				// getLong directly, with no other read in between.
				long id8 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setTreatmentType(null);
				else{
					TreatmentType treatmenttype_ = new TreatmentType(id8);
					cleanroombatch.setTreatmentType(treatmenttype_);
				}
				Workstation workstation_ = new Workstation(rs.getLong(i++));
				cleanroombatch.setWorkstation(workstation_);
				long id10 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setRejectionReasonCode(null);
				else{
					ReasonCode reasoncode_ = new ReasonCode(id10);
					cleanroombatch.setRejectionReasonCode(reasoncode_);
				}
				cleanroombatch.setCharacteristicsFile(rs.getString(i++));
				cleanroombatch.setCreationUser(rs.getLong(i++));
				cleanroombatch.setClosingUser(rs.getLong(i++));
				long id13 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setClosingWorkstation(null);
				else{
					Workstation workstation_1 = new Workstation(id13);
					cleanroombatch.setClosingWorkstation(workstation_1);
				}
				cleanroombatch.setCompletionUser(rs.getLong(i++));
				cleanroombatch.setCompletionDate(rs.getTimestamp(i++));
				long id15 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setCompletionWorkstation(null);
				else{
					Workstation workstation_2 = new Workstation(id15);
					cleanroombatch.setCompletionWorkstation(workstation_2);
				}
				cleanroombatch.setWashCycleNumber(rs.getString(i++));
				long id17 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setInternalCart(null);
				else{
					Cart cart_ = new Cart(id17);
					cleanroombatch.setInternalCart(cart_);
				}
				long id18 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setMachineCompartment(null);
				else{
					MachineCompartment machinecompartment_ = new MachineCompartment(id18);
					cleanroombatch.setMachineCompartment(machinecompartment_);
				}
				long id19 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setWashingProcess(null);
				else{
					WashingProcess washingprocess_ = new WashingProcess(id19);
					cleanroombatch.setWashingProcess(washingprocess_);
				}
				// REPAIRBATCH is a "Y"/"N" flag. Any other text, including NULL, reads as false.
				cleanroombatch.setRepairBatch("Y".equals(rs.getString(i++)));
				long id21 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setRejectedEmployee(null);
				else{
					Employee employee_ = new Employee(id21);
					cleanroombatch.setRejectedEmployee(employee_);
				}
				cleanroombatch.setRejectedDate(rs.getTimestamp(i++));
				cleanroombatch.setWashedUser(rs.getLong(i++));
				cleanroombatch.setWashedDate(rs.getTimestamp(i++));
				cleanroombatch.setDriedUser(rs.getLong(i++));
				cleanroombatch.setDriedDate(rs.getTimestamp(i++));
				long id23 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setBatchCardPrintedEmployee(null);
				else{
					Employee employee_1 = new Employee(id23);
					cleanroombatch.setBatchCardPrintedEmployee(employee_1);
				}
				cleanroombatch.setBatchCardPrintedDate(rs.getTimestamp(i++));
				cleanroombatch.setFoldedUser(rs.getLong(i++));
				cleanroombatch.setFoldedDate(rs.getTimestamp(i++));
				cleanroombatch.setOutOfCleanroomUser(rs.getLong(i++));
				cleanroombatch.setOutOfCleanroomDate(rs.getTimestamp(i++));
				long id25 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setClonedFromBatch(null);
				else{
					CleanroomBatch cleanroombatch_ = new CleanroomBatch(id25);
					cleanroombatch.setClonedFromBatch(cleanroombatch_);
				}
				long id26 = rs.getLong(i++);
				if(rs.wasNull())
					cleanroombatch.setCancelledEmployee(null);
				else{
					Employee employee_2 = new Employee(id26);
					cleanroombatch.setCancelledEmployee(employee_2);
				}
				cleanroombatch.setCancelledDate(rs.getTimestamp(i++));
				// The last three references reuse id26 and are set only when the column is
				// present. A NULL leaves the new object's default in place, whereas loadInfo sets
				// these three to null explicitly.
				id26 = rs.getLong(i++);
				if(!rs.wasNull()){
					Workstation workstation_3 = new Workstation(id26);
					cleanroombatch.setLastUpdatedWorkstation(workstation_3);
				}
				id26 = rs.getLong(i++);
				if(!rs.wasNull()){
					Employee employee_2 = new Employee(id26);
					cleanroombatch.setCreationEmployee(employee_2);
				}
				id26 = rs.getLong(i++);
				if(!rs.wasNull()){
					Employee employee_2 = new Employee(id26);
					cleanroombatch.setClosingEmployee(employee_2);
				}
				// SYSTEMUSER_ID and TIMESTAMP are read last. They carry the row's last writer and
				// write time, which createOrStore and most of the update methods below refresh.
				cleanroombatch.setSystemUserID(rs.getLong(i++));
				cleanroombatch.setTimestamp(rs.getTimestamp(i++));
				al.add(cleanroombatch);
			}
		} catch (Exception e) {
			// Any failure, including one while mapping a row, goes to ExceptionHandlerServer. If
			// that handler returns, the method returns null when the failure came before the list
			// was created, or otherwise the rows gathered so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing runs in its own try, so a failure while closing is also passed to the
			// handler and does not replace the result.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
	/**
	 * Fills an existing CleanroomBatch from the single-row select, which the caller prepares from
	 * LOAD. Only the result set is closed here; the statement stays the caller's. A missing row
	 * raises an SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt,
			CleanroomBatch cleanroombatch) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, cleanroombatch.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reading starts at column 2 to skip CLEANROOMBATCH_ID, which the object already holds
			// and which was bound as the only parameter.
			index = 2;
			BusinessUnit businessunit_ = new BusinessUnit(rs.getLong(index++));
			cleanroombatch.setBusinessUnit(businessunit_);
			PlantDepartment plantdepartment_ = new PlantDepartment(rs.getLong(index++));
			cleanroombatch.setPlantDepartment(plantdepartment_);
			cleanroombatch.setCleanRoomBatchNumber(rs.getLong(index++));
			cleanroombatch.setBatchStatus(rs.getInt(index++));
			cleanroombatch.setCreationDate(rs.getTimestamp(index++));
			cleanroombatch.setClosingDate(rs.getTimestamp(index++));
			cleanroombatch.setRemark(rs.getString(index++));
			long id16 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setTreatmentType(null);
			else{
				TreatmentType treatmenttype_ = new TreatmentType(id16);
				cleanroombatch.setTreatmentType(treatmenttype_);
			}
			Workstation workstation_ = new Workstation(rs.getLong(index++));
			cleanroombatch.setWorkstation(workstation_);
			long id18 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setRejectionReasonCode(null);
			else{
				ReasonCode reasoncode_ = new ReasonCode(id18);
				cleanroombatch.setRejectionReasonCode(reasoncode_);
			}
			cleanroombatch.setCharacteristicsFile(rs.getString(index++));
			cleanroombatch.setCreationUser(rs.getLong(index++));
			cleanroombatch.setClosingUser(rs.getLong(index++));
			long id19 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setClosingWorkstation(null);
			else{
				Workstation workstation_1 = new Workstation(id19);
				cleanroombatch.setClosingWorkstation(workstation_1);
			}
			cleanroombatch.setCompletionUser(rs.getLong(index++));
			cleanroombatch.setCompletionDate(rs.getTimestamp(index++));
			long id20 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setCompletionWorkstation(null);
			else{
				Workstation workstation_2 = new Workstation(id20);
				cleanroombatch.setCompletionWorkstation(workstation_2);
			}
			cleanroombatch.setWashCycleNumber(rs.getString(index++));
			long id21 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setInternalCart(null);
			else{
				Cart cart_ = new Cart(id21);
				cleanroombatch.setInternalCart(cart_);
			}
			long id22 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setMachineCompartment(null);
			else{
				MachineCompartment machinecompartment_ = new MachineCompartment(id22);
				cleanroombatch.setMachineCompartment(machinecompartment_);
			}
			long id23 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setWashingProcess(null);
			else{
				WashingProcess washingprocess_ = new WashingProcess(id23);
				cleanroombatch.setWashingProcess(washingprocess_);
			}
			cleanroombatch.setRepairBatch("Y".equals(rs.getString(index++)));
			long id24 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setRejectedEmployee(null);
			else{
				Employee employee_ = new Employee(id24);
				cleanroombatch.setRejectedEmployee(employee_);
			}
			cleanroombatch.setRejectedDate(rs.getTimestamp(index++));
			cleanroombatch.setWashedUser(rs.getLong(index++));
			cleanroombatch.setWashedDate(rs.getTimestamp(index++));
			cleanroombatch.setDriedUser(rs.getLong(index++));
			cleanroombatch.setDriedDate(rs.getTimestamp(index++));
			long id25 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setBatchCardPrintedEmployee(null);
			else{
				Employee employee_1 = new Employee(id25);
				cleanroombatch.setBatchCardPrintedEmployee(employee_1);
			}
			cleanroombatch.setBatchCardPrintedDate(rs.getTimestamp(index++));
			cleanroombatch.setFoldedUser(rs.getLong(index++));
			cleanroombatch.setFoldedDate(rs.getTimestamp(index++));
			cleanroombatch.setOutOfCleanroomUser(rs.getLong(index++));
			cleanroombatch.setOutOfCleanroomDate(rs.getTimestamp(index++));
			long id26 = rs.getLong(index++);
			if(rs.wasNull()){
				cleanroombatch.setClonedFromBatch(null);
			}
			else{
				CleanroomBatch cleanroombatch_ = new CleanroomBatch(id26);
				cleanroombatch.setClonedFromBatch(cleanroombatch_);
			}
			long id27 = rs.getLong(index++);
			if(rs.wasNull())
				cleanroombatch.setCancelledEmployee(null);
			else{
				Employee employee_2 = new Employee(id27);
				cleanroombatch.setCancelledEmployee(employee_2);
			}
			cleanroombatch.setCancelledDate(rs.getTimestamp(index++));
			id27 = rs.getLong(index++);
			// Here the last three optional references are set to null when their column is NULL,
			// so reloading an existing object also clears values it held before.
			if(!rs.wasNull()){
				Workstation workstation_3 = new Workstation(id27);
				cleanroombatch.setLastUpdatedWorkstation(workstation_3);
			}
			else
				cleanroombatch.setLastUpdatedWorkstation(null);
			id27 = rs.getLong(index++);
			if(!rs.wasNull()){
				Employee employee_3 = new Employee(id27);
				cleanroombatch.setCreationEmployee(employee_3);
			}
			else
				cleanroombatch.setCreationEmployee(null);
			id27 = rs.getLong(index++);
			if(!rs.wasNull()){
				Employee employee_4 = new Employee(id27);
				cleanroombatch.setClosingEmployee(employee_4);
			}
			else
				cleanroombatch.setClosingEmployee(null);
			cleanroombatch.setSystemUserID(rs.getLong(index++));
			cleanroombatch.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the full data of referenced objects that the batch holds only by id, each through its
	 * own delegate and in the same transaction. Null references are skipped. Only the seven
	 * references named here are loaded; others, such as the closing employee or treatment type,
	 * keep just their ids.
	 */
	@Override
	public void loadDetails(Transaction trans,
			CleanroomBatch cleanroombatch) throws ServerArchipelException {
		if(cleanroombatch.getWashingProcess() != null)
			pdWashingProcess.loadInfo(trans, cleanroombatch.getWashingProcess());
		if(cleanroombatch.getMachineCompartment() != null)
			pdMachineCompartment.loadInfo(trans, cleanroombatch.getMachineCompartment());
		if(cleanroombatch.getBatchCardPrintedEmployee() != null)
			pdEmployee.loadInfo(trans, cleanroombatch.getBatchCardPrintedEmployee());
		if(cleanroombatch.getCancelledEmployee() != null)
			pdEmployee.loadInfo(trans, cleanroombatch.getCancelledEmployee());
		if(cleanroombatch.getRejectedEmployee() != null)
			pdEmployee.loadInfo(trans, cleanroombatch.getRejectedEmployee());
		if(cleanroombatch.getCreationEmployee() != null)
			pdEmployee.loadInfo(trans, cleanroombatch.getCreationEmployee());
		if(cleanroombatch.getInternalCart() != null)
			pdCart.loadInfo(trans, cleanroombatch.getInternalCart());
	}
	
	/**
	 * Method used for inserting and updating data
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
			CleanroomBatch cleanroombatch, long sysUserID,
			boolean createOperation) throws Exception {
		// Binds every column of the batch by position. For an insert, the new id goes to parameter
		// 1 and the fields follow from 2. For an update, the fields start at 1 and the id is bound
		// last for the WHERE clause. Both statements have 43 placeholders, so the field order here
		// must match getSQLInsert and getSQLUpdate column for column.
		long id = 0;
		int index = 1;
		
		// On insert, the id comes from getTableNextID for CLEANROOMBATCH and is written into the
		// object before binding, so after a successful create the caller's batch carries its new
		// id. A failure to get the id is replaced by an SQLException built from the
		// "msgFail_to_get_nextID" resource text.
		if(createOperation){
			try {
				id = getTableNextID(conn, "CLEANROOMBATCH");
			}
			catch (Exception ex) {
				throw new SQLException(getResourceBundle()
						.getString("msgFail_to_get_nextID"));
			}
			cleanroombatch.setID(id);
			stmt.setLong(1, cleanroombatch.getID());
			index++;
		}
		// Business unit and plant department are dereferenced without a null check, so both must
		// be set. The optional references below are written as typed NULLs when absent.
		stmt.setLong(index++, cleanroombatch.getBusinessUnit().getID());
		stmt.setLong(index++, cleanroombatch.getPlantDepartment().getID());
		stmt.setLong(index++, cleanroombatch.getCleanRoomBatchNumber());
		stmt.setInt(index++, cleanroombatch.getBatchStatus());
		stmt.setTimestamp(index++, cleanroombatch.getCreationDate());
		stmt.setTimestamp(index++, cleanroombatch.getClosingDate());
		stmt.setString(index++, cleanroombatch.getRemark());
		if(cleanroombatch.getTreatmentType() == null)
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatch.getTreatmentType().getID());
		// The batch's workstation is written to CREATIONWORKSTATION_ID, the same column the
		// readers map back to setWorkstation.
		if(cleanroombatch.getWorkstation() == null)
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatch.getWorkstation().getID());
		if(cleanroombatch.getRejectionReasonCode() == null)
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, cleanroombatch.getRejectionReasonCode().getID());
		if(cleanroombatch.getCharacteristicsFile() == null){
			stmt.setNull(index++,java.sql.Types.VARCHAR);
		}
		else{
			stmt.setString(index++,
					cleanroombatch.getCharacteristicsFile());
		}
		stmt.setLong(index++, cleanroombatch.getCreationUser());
		stmt.setLong(index++, cleanroombatch.getClosingUser());
		if(cleanroombatch.getClosingWorkstation() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getClosingWorkstation().getID());
		}
		stmt.setLong(index++, cleanroombatch.getCompletionUser());
		stmt.setTimestamp(index++, cleanroombatch.getCompletionDate());
		if(cleanroombatch.getCompletionWorkstation() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getCompletionWorkstation().getID());
		}
		stmt.setString(index++, cleanroombatch.getWashCycleNumber());
		if(cleanroombatch.getInternalCart() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getInternalCart().getID());
		}
		if(cleanroombatch.getMachineCompartment() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getMachineCompartment().getID());
		}
		if(cleanroombatch.getWashingProcess() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getWashingProcess().getID());
		}
		// The repair flag is stored as "Y" or "N", matching the "Y" test used when reading.
		stmt.setString(index++, cleanroombatch.isRepairBatch() ? "Y" : "N");
		if(cleanroombatch.getRejectedEmployee() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getRejectedEmployee().getID());
		}
		stmt.setTimestamp(index++, cleanroombatch.getRejectedDate());
		stmt.setLong(index++, cleanroombatch.getWashedUser());
		stmt.setTimestamp(index++, cleanroombatch.getWashedDate());
		stmt.setLong(index++, cleanroombatch.getDriedUser());
		stmt.setTimestamp(index++, cleanroombatch.getDriedDate());
		if(cleanroombatch.getBatchCardPrintedEmployee() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getBatchCardPrintedEmployee().getID());
		}
		stmt.setTimestamp(index++, cleanroombatch.getBatchCardPrintedDate());
		stmt.setLong(index++, cleanroombatch.getFoldedUser());
		stmt.setTimestamp(index++, cleanroombatch.getFoldedDate());
		stmt.setLong(index++, cleanroombatch.getOutOfCleanroomUser());
		stmt.setTimestamp(index++, cleanroombatch.getOutOfCleanroomDate());
		if(cleanroombatch.getClonedFromBatch() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getClonedFromBatch().getID());
		}
		if(cleanroombatch.getCancelledEmployee() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getCancelledEmployee().getID());
		}
		stmt.setTimestamp(index++, cleanroombatch.getCancelledDate());
		if(cleanroombatch.getLastUpdatedWorkstation() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getLastUpdatedWorkstation().getID());
		}
		if(cleanroombatch.getCreationEmployee() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getCreationEmployee().getID());
		}
		if(cleanroombatch.getClosingEmployee() == null){
			stmt.setNull(index++,java.sql.Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, cleanroombatch.getClosingEmployee().getID());
		}
		// SYSTEMUSER_ID comes from the sysUserID argument and TIMESTAMP from the current clock,
		// not from the object. The in-memory batch therefore keeps its old timestamp after the
		// write.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if(!createOperation)
			stmt.setLong(index++, cleanroombatch.getID());
		
		// A store that updates no row raises SQLException with NO_DATA_FOUND as its vendor code;
		// an insert does not check the count. The return value is the new id for an insert and 0
		// for an update.
		int rows = stmt.executeUpdate();
		if(!createOperation && rows == 0)
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}
	
	/**
	 * Insert path of createOrStore; returns the id drawn from the table's next-id source.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt,
			CleanroomBatch cleanroombatch, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, cleanroombatch, sysUserID, true);
	}
	
	/**
	 * Update path; the id returned by createOrStore is 0 on this path and is discarded.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt,
			CleanroomBatch cleanroombatch, long sysUserID) throws Exception {
		createOrStore(conn, stmt, cleanroombatch, sysUserID, false);
	}
	
	/**
	 * Returns the next value of a per-business-unit sequence, whose name is built from the
	 * session's current business unit code. For example, code "B1" reads SEQ_CLEANROOMBATCHNR_B1.
	 */
	@Override
	public long getMaxBatchNumber(Transaction trans) throws SQLException, ServerArchipelException{
		return getCleanroomBatchNumber(trans, getSession().getCurrentBusinessUnit().getCode());
	}
	
	/**
	 * The business unit code is concatenated into the sequence name, so each business unit numbers
	 * its batches from its own sequence.
	 */
	private long getCleanroomBatchNumber(Transaction trans, String buCode) throws ServerArchipelException{
		return super.getSequenceNextVal(trans, "SEQ_CLEANROOMBATCHNR_" + buCode);
	}
	
	/**
	 * Writes only the batch's status, plus the audit columns taken from the session user and the
	 * current time. SQLException is not caught and reaches the caller; try-with-resources closes
	 * the statement either way. No row count is checked, so an unknown id changes nothing without
	 * any error.
	 */
	@Override
	public void changeCleanroomBatchStatus(Transaction trans, CleanroomBatch batch) throws SQLException{
		Connection con = trans.getConnection();
		String sql = "UPDATE CLEANROOMBATCH CB "
					+"SET CB.BATCHSTATUS = ?, "
					+"CB.SYSTEMUSER_ID = ?, "
					+"CB.TIMESTAMP = ? "
					+"WHERE CB.CLEANROOMBATCH_ID = ?";
		
		try (PreparedStatement stmt = con.prepareStatement(sql)){
			int i = 1;
			stmt.setInt(i++, batch.getBatchStatus());
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, batch.getID());
			stmt.executeUpdate();
		}
	}
	
	/**
	 * Stamps CLOSINGDATE with the current time, and the closing user and workstation from the
	 * session. The closing employee comes from the batch and is written as NULL when absent. The
	 * same session user id goes into both CLOSINGUSER_ID and SYSTEMUSER_ID. BATCHSTATUS is not
	 * changed here.
	 */
	@Override
	public void setClosingDate(Transaction trans,
			CleanroomBatch batch) throws SQLException{
		Connection con = trans.getConnection();
		String sql = "UPDATE CLEANROOMBATCH CB "
					+"SET CB.CLOSINGDATE = ?, "
					+"CB.CLOSINGUSER_ID = ?, "
					+"CB.CLOSINGWORKSTATION_ID = ?, "
					+" CB.CLOSINGEMPLOYEE_ID = ?, "
					+"CB.SYSTEMUSER_ID = ?, "
					+"CB.TIMESTAMP = ? "
					+"WHERE CB.CLEANROOMBATCH_ID = ?";
		
		try (PreparedStatement stmt = con.prepareStatement(sql)){
			int i = 1;
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setLong(i++, getSession().getWorkstation().getID());
			if(batch.getClosingEmployee() != null)
				stmt.setLong(i++, batch.getClosingEmployee().getID());
			else
				stmt.setNull(i++, java.sql.Types.NUMERIC);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, batch.getID());
			
			stmt.executeUpdate();
		} 
	}
	
	/**
	 * Sets BATCHSTATUS to 2 in the same update that stamps the completion date, completion user
	 * and completion workstation from the session. The batch object is read only for its id, so
	 * its in-memory status stays as it was.
	 */
	@Override
	public void setCompletionDate(Transaction trans,
			CleanroomBatch batch) throws ServerArchipelException{
		Connection con = trans.getConnection();
		String sql = "UPDATE CLEANROOMBATCH CB "
					+"SET CB.BATCHSTATUS = ?, "
					+"CB.COMPLETIONDATE = ?, "
					+"CB.COMPLETIONUSER_ID = ?, "
					+"CB.COMPLETIONWORKSTATION_ID = ?,"
					+"CB.SYSTEMUSER_ID = ?, "
					+"CB.TIMESTAMP = ? "
					+"WHERE CB.CLEANROOMBATCH_ID = ?";
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			// The inner try closes the statement even when binding or executing fails. The outer
			// catch then passes the SQLException to the handler.
			try {
				int i = 1;
				stmt.setLong(i++, 2);
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setLong(i++, getSession().getWorkstation().getID());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} finally {
				if(stmt != null)
					stmt.close();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Finds batches in the given status that contain the unique item with the given primary id. It
	 * returns stub objects holding only the id and batch number. There is no DISTINCT, so a batch
	 * appears once per matching content row. The returned list is never null; after a handled
	 * error it holds whatever was read so far.
	 */
	@Override
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(Transaction trans, int batchstatus, String primaryid) throws ServerArchipelException{
		List<CleanroomBatch> list = new ArrayList<CleanroomBatch>();
		CleanroomBatch crBatch = null;
		Connection con = trans.getConnection();
		String sql = "SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER\n"+
		"  FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n"+
		" WHERE CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"+
		"   AND UI.UNIQUEITEM_ID = CBC.UNIQUEITEM_ID\n"+
		"   AND CB.BATCHSTATUS = ?\n"+
		"   AND UI.PRIMARYID = ?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, batchstatus);
			stmt.setString(2, primaryid);
			rs = stmt.executeQuery();
			while(rs.next()){
				int i = 1;
				crBatch = new CleanroomBatch(rs.getLong(i++));
				crBatch.setCleanRoomBatchNumber(rs.getLong(i++));
				list.add(crBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The statement is closed before the result set here. Both closes sit in one try, so a
			// failure while closing goes to the handler.
			try {
				DbUtils.close(stmt);
				if(rs != null)
					rs.close();
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}
	
	/**
	 * Overwrites CHARACTERISTICSFILE, the column the readers map to characteristicsFile, with the
	 * given file name, and refreshes the audit columns from the session.
	 */
	@Override
	public void changeTreatmentDocumentFileName(Transaction trans, CleanroomBatch batch, String fileName) throws ServerArchipelException{
		Connection con = trans.getConnection();
		String sql = 
				"UPDATE cleanroombatch cb " +
				"SET cb.characteristicsfile = ?, " +
				"cb.systemuser_id = ? ," +
				"cb.timestamp = ? " +
				"WHERE cb.cleanroombatch_id = ?";
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			try {
				int i = 1;
				stmt.setString(i++, fileName);
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(i++, batch.getID());
				stmt.executeUpdate();
			} finally {
				if(stmt!=null)
					stmt.close();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Returns one treatment scan id reached through the batch's scanned items, or -1 if there is
	 * none. The scan must carry the batch number as text and the batch's business unit, the batch
	 * status must be at least 1, and the scan needs at least one characteristic row. Oracle
	 * applies rownum < 2 before GROUP BY, so at most one row is grouped. Exceptions propagate;
	 * finally closes both resources.
	 */
	@Override
	public long findTreatmentScanForCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws SQLException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT ts.treatmentscan_id\n"+
		"  FROM TREATMENTSCAN               TS,\n"+
		"       SCAN                        S,\n"+
		"       UNIQUEITEM                  UI,\n"+
		"       CLEANROOMBATCHCONTENT       CBC,\n"+
		"       CLEANROOMBATCH              CB,\n"+
		"       TREATMENTSCANCHARACTERISTIC TSC\n"+
		" WHERE S.SCAN_ID = TS.SCAN_ID\n"+
		"   AND UI.PRIMARYID = S.PRIMARYID\n"+
		"   AND CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"+
		"   AND CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID\n"+
		"   AND TS.TREATMENTSCAN_ID = TSC.TREATMENTSCAN_ID\n"+
"   AND S.BATCHNUMBER = ? \n"+
"		AND S.BUSINESSUNIT_ID = ?\n"+
		"   AND CB.BATCHSTATUS >= ?\n"+
		"   AND CB.Cleanroombatch_Id = ?\n"+
		"   AND rownum < 2\n"+
		" group by CB.CLEANROOMBATCH_ID, ts.treatmentscan_id" ;
		try{
			stmt = con.prepareStatement(sql);
			int index = 1;
			// The batch number is bound as a string because it is compared with S.BATCHNUMBER. For
			// example, batch 1234 is matched as "1234".
			stmt.setString(index++,String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
			stmt.setLong(index++,cleanroomBatch.getBusinessUnit().getID());
			stmt.setLong(index++,1L);
			stmt.setLong(index++,cleanroomBatch.getID());
			rs = stmt.executeQuery();
			if(rs.next())
				return rs.getLong(1);
			return -1;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Maps a criteria property name to the SQL column or expression used for it. Matching is exact
	 * and case-sensitive, so "status" and "STATUS" are different names. An unknown name throws
	 * IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("businessUnit"))
			return "CB.BUSINESSUNIT_ID";
		if (property.equals("plantDepartment"))
			return "PLANTDEPARTMENT_ID";
		if (property.equals("cleanroombatchnumber"))
			return "CLEANROOMBATCHNUMBER";
		if (property.equals("status"))
			return "CB.BATCHSTATUS";
		// idcode maps to empty text. getCollection and getCollectionForCleanroomBatchControl
		// remove that condition from sc and build their own clause for it.
		if (property.equals("idcode"))
			return "";
		if (property.equals("TREATMENTTYPE"))
			return "TREATMENTTYPE_ID";
		if (property.equals("CREATIONDATE"))
			return "CREATIONDATE";
		if (property.equals("DELIVERYDATE"))
			return "DELIVERYDATE";
		if (property.equals("CLOSINGDATE"))
			return "CLOSINGDATE";
		if (property.equals("WASHEDATE"))
			return "WASHEDATE";
		if (property.equals("DRIEDDATE"))
			return "DRIEDDATE";
		if (property.equals("OUTOFCLEANROOMDATE"))
			return "OUTOFCLEANROOMDATE";
		if (property.equals("FOLDEDDATE"))
			return "FOLDEDDATE";
		// The user properties map to scalar subqueries that return the user name, so a filter on
		// them compares names, not user ids.
		if (property.equals("CREATIONUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CREATIONUSER_ID) ";
		if (property.equals("CLOSINGUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CLOSINGUSER_ID) ";
		if (property.equals("OUTOFCLEANROOMUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = OUTOFCLEANROOMUSER_ID) ";
		if (property.equals("FOLDEDUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = FOLDEDUSER_ID) ";
		if (property.equals("WASHEDUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = WASHEDUSER_ID) ";
		if (property.equals("DRIEDUSER"))
			return "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = DRIEDUSER_ID) ";
		if (property.equals("REPAIRBATCH"))
			return "REPAIRBATCH";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * The CB alias lets criteria columns such as CB.BUSINESSUNIT_ID resolve, and "where 0=0" lets
	 * every filter be appended as " AND ...". The column order is the one getCollection reads by
	 * position.
	 */
	private static String getSQLSelectAll(){
		return " select CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, WASHCYCLENUMBER, INTERNALCART_ID,  MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP "+
		" from CLEANROOMBATCH CB "+
		" where 0=0";
	}
	
	/**
	 * Same column order as getSQLSelectAll, with no alias and keyed by CLEANROOMBATCH_ID. loadInfo
	 * binds the id and reads from column 2 onward.
	 */
	private static String getSQLSelectOneRecord(){
		return " select CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, WASHCYCLENUMBER, INTERNALCART_ID, MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID,  SYSTEMUSER_ID, TIMESTAMP "+
		" from CLEANROOMBATCH "+
		" where CLEANROOMBATCH_ID = ? ";
	}
	
	/**
	 * The column list and the 43 passed to getParams must agree with each other and with the
	 * binding order in createOrStore. The order is the id, then 40 data columns, then
	 * SYSTEMUSER_ID and TIMESTAMP.
	 */
	private static String getSQLInsert(){
		return " insert into CLEANROOMBATCH  (CLEANROOMBATCH_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS,  CREATIONDATE, CLOSINGDATE, REMARK, TREATMENTTYPE_ID, CREATIONWORKSTATION_ID, REJECTIONREASONCODE_ID, CHARACTERISTICSFILE, CREATIONUSER_ID, CLOSINGUSER_ID, CLOSINGWORKSTATION_ID, COMPLETIONUSER_ID, COMPLETIONDATE, COMPLETIONWORKSTATION_ID, WASHCYCLENUMBER, INTERNALCART_ID, MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, REPAIRBATCH, REJECTEDEMPLOYEE_ID, REJECTEDDATE, WASHEDUSER_ID, WASHEDDATE, DRIEDUSER_ID, DRIEDDATE, BATCHCARDPRINTEDEMPLOYEE_ID, BATCHCARDPRINTEDDATE, FOLDEDUSER_ID, FOLDEDDATE, OUTOFCLEANROOMUSER_ID, OUTOFCLEANROOMDATE, CLONEDFROMBATCH_ID, CANCELLEDEMPLOYEE_ID, CANCELLEDDATE, LASTUPDATEDWORKSTATION_ID, CREATIONEMPLOYEE_ID, CLOSINGEMPLOYEE_ID,  SYSTEMUSER_ID, TIMESTAMP)  values ( "+getParams(43)+" )";
	}
	
	/**
	 * Has 42 SET placeholders followed by the id in the WHERE clause, matching createOrStore when
	 * createOperation is false.
	 */
	private static String getSQLUpdate(){
		return " update CLEANROOMBATCH  set  BUSINESSUNIT_ID = ?, PLANTDEPARTMENT_ID = ?, CLEANROOMBATCHNUMBER = ?, BATCHSTATUS = ?, CREATIONDATE = ?, CLOSINGDATE = ?, REMARK = ?, TREATMENTTYPE_ID = ?, CREATIONWORKSTATION_ID = ?, REJECTIONREASONCODE_ID = ?, CHARACTERISTICSFILE = ?, CREATIONUSER_ID = ?, CLOSINGUSER_ID = ?,  CLOSINGWORKSTATION_ID = ?, COMPLETIONUSER_ID = ?, COMPLETIONDATE = ?, COMPLETIONWORKSTATION_ID = ?, WASHCYCLENUMBER = ?, INTERNALCART_ID = ?, MACHINECOMPARTMENT_ID = ?, WASHINGPROCESS_ID = ?, REPAIRBATCH = ?, REJECTEDEMPLOYEE_ID = ?, REJECTEDDATE = ?, WASHEDUSER_ID = ?, WASHEDDATE = ?, DRIEDUSER_ID = ?, DRIEDDATE = ?, BATCHCARDPRINTEDEMPLOYEE_ID = ?, BATCHCARDPRINTEDDATE = ?, FOLDEDUSER_ID = ?, FOLDEDDATE = ?, OUTOFCLEANROOMUSER_ID = ?, OUTOFCLEANROOMDATE = ?, CLONEDFROMBATCH_ID = ?, CANCELLEDEMPLOYEE_ID = ?, CANCELLEDDATE = ?,   LASTUPDATEDWORKSTATION_ID = ?, CREATIONEMPLOYEE_ID = ?, CLOSINGEMPLOYEE_ID = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CLEANROOMBATCH_ID = ? ";
	}
	
	private static String getSQLDelete(){
		return " delete from CLEANROOMBATCH where CLEANROOMBATCH_ID = ? ";
	}
	
	/**
	 * Reads the row's audit columns while locking the row. On Oracle it uses FOR UPDATE; otherwise
	 * it uses the holdlock and rowlock table hints. In both cases the lock is held until the
	 * transaction ends.
	 */
	private static String getLockAndGetUpdateInfo(){
		if(isOracleServer())
			return " select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH where CLEANROOMBATCH_ID = ? for update ";
		else
			return " select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH with (holdlock,rowlock) where CLEANROOMBATCH_ID = ? ";
	}
	
	/**
	 * Writes only the wash cycle number and the audit columns for the given id. prepareStatement
	 * sits outside the try, so a failure there propagates with no statement to close. Any
	 * SQLException reaches the caller.
	 */
	@Override
	public void storeWashCycleNumber(Transaction trans, long batchID,
			String washCycleNumber) throws SQLException {
		Connection con = trans.getConnection();
		String sql = "UPDATE CLEANROOMBATCH CB "
					+"SET CB.WASHCYCLENUMBER = ?, "
					+"CB.SYSTEMUSER_ID = ?, " 
					+" CB.TIMESTAMP = ? "
					+" WHERE CB.CLEANROOMBATCH_ID = ?";
		PreparedStatement stmt = con.prepareStatement(sql);
		try {
			int i = 1;
			stmt.setString(i++, washCycleNumber);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++,new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, batchID);
			stmt.executeUpdate();
		} finally {
			if(stmt!=null)
				stmt.close();
		}
	}

	/**
	 * Summarizes a batch's content per customer, delivery date, route, parent product, size,
	 * finishing method, container, department and distribution point. The first branch counts
	 * scanned items one per row; the second sums QUANTITY over counted rows. UNION ALL keeps both
	 * branches, so the same grouping can appear once from each.
	 */
	@Override
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCleanroomBatchContent> al = null;
		try {
			String sqlStatement = "select C.CUSTOMER_ID,\n"+
			"       C.CUSTOMERNUMBER,\n"+
			"       C.NAME,\n"+
			"       CBCUST.DELIVERYDATE,\n"+
			"       (select R.ROUTENUMBER\n"+
			"          from ROUTE R\n"+
			"         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID),\n"+
			"       (select PP.CODE\n"+
			"          from PRODUCT PP\n"+
			"         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID),\n"+
									getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", "?") + ",\n"+
			"       (select S.CODE\n"+
			"          from SIZEDEFINITION S\n"+
			"         where S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID),\n"+
			"       (select FM.CODE\n"+
			"          from FINISHINGMETHOD FM\n"+
			"         where FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID),\n"+
			"       count(1), \n"+
			"       CBCONT.CUSTOMERCONTAINER, \n"+
			"       D.DEPARTMENT_ID, \n"+
			"\t\t\t\tD.DEPARTMENTNUMBER, \n"+
			"\t\t\t\tD.DESCRIPTION, \n"+
			"       DP.DISTRIBUTIONPOINT_ID, \n"+
			"\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, \n"+
			"\t\t\t\tDP.DESCRIPTION, \n"+
			"       CBCUST.CLEANROOMBATCHCUSTOMER_ID "+
			"  from CLEANROOMBATCHCONTENT CBCONT\n"+
			"  join CLEANROOMBATCHCUSTOMER CBCUST\n"+
			"    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID\n"+
			"  join DISTRIBUTIONPOINT_LINK DP\n"+
			"    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID\n"+
			"  join DEPARTMENT_LINK D\n"+
			"    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n"+
			"  join CUSTOMER_LINK C\n"+
			"    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID\n"+
			"  join UNIQUEITEM UI\n"+
			"    on CBCONT.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"+
			"  join PRODUCT P\n"+
			"    on UI.PRODUCT_ID = P.PRODUCT_ID\n"+
			" where CBCONT.CLEANROOMBATCH_ID = ?\n"+
			" group by C.CUSTOMER_ID,\n"+
			"          C.CUSTOMERNUMBER,\n"+
			"          C.NAME,\n"+
			"          CBCUST.DELIVERYDATE,\n"+
			"          CBCUST.DELIVERYROUTE_ID,\n"+
			"          P.PARENTPRODUCT_ID,\n"+
			"          UI.SIZEDEFINITION_ID,\n"+
			"          UI.FINISHINGMETHOD_ID,\n"+
			"          CBCONT.CUSTOMERCONTAINER,\n"+
			"       \t D.DEPARTMENT_ID, \n"+
			"\t\t\t\t\t D.DEPARTMENTNUMBER, \n"+
			"\t\t\t\t\t D.DESCRIPTION, \n"+
			"       DP.DISTRIBUTIONPOINT_ID, \n"+
			"\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, \n"+
			"\t\t\t\t\t DP.DESCRIPTION, \n"+
			"       CBCUST.CLEANROOMBATCHCUSTOMER_ID "+
			" union all "
			+ "select C.CUSTOMER_ID,\n" +
			"       C.CUSTOMERNUMBER,\n" +
			"       C.NAME,\n" +
			"       CBCUST.DELIVERYDATE,\n" +
			"       (select R.ROUTENUMBER\n" +
			"          from ROUTE R\n" +
			"         where R.ROUTE_ID = CBCUST.DELIVERYROUTE_ID),\n" +
			"       (select PP.CODE\n" +
			"          from PRODUCT PP\n" +
			"         where PP.PRODUCT_ID = P.PARENTPRODUCT_ID),\n" +
			getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT", "?") + ",\n" +
			"       (select S.CODE\n" +
			"          from SIZEDEFINITION_LINK S\n" +
			"         where S.SIZEDEFINITION_LINK_ID = CBCONT.SIZEDEFINITION_LINK_ID),\n" +
			"       (select FM.CODE\n" +
			"          from FINISHINGMETHOD FM\n" +
			"         where FM.FINISHINGMETHOD_ID = CBCONT.FINISHINGMETHOD_ID),\n" +
			"       sum(CBCONT.QUANTITY), \n" +
			"       CBCONT.CUSTOMERCONTAINER, \n" +
			"       \t D.DEPARTMENT_ID, \n" +
			"\t\t\t\tD.DEPARTMENTNUMBER, \n" +
			"\t\t\t\tD.DESCRIPTION, \n" +
			"       DP.DISTRIBUTIONPOINT_ID, \n" +
			"\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, \n" +
			"\t\t\t\tDP.DESCRIPTION, \n" +
			"       CBCUST.CLEANROOMBATCHCUSTOMER_ID "+
			"  from CLEANROOMBATCHCOUNTCONTENT CBCONT\n" +
			"  join CLEANROOMBATCHCUSTOMER CBCUST\n" +
			"    on CBCONT.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
			"  join DISTRIBUTIONPOINT_LINK DP\n" +
			"    on CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID\n" +
			"  join DEPARTMENT_LINK D\n" +
			"    on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n" +
			"  join CUSTOMER_LINK C\n" +
			"    on D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID\n" +
			"  join PRODUCT P\n" +
			"    on CBCONT.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
			" where CBCUST.CLEANROOMBATCH_ID = ?\n" +
			" group by C.CUSTOMER_ID,\n" +
			"          C.CUSTOMERNUMBER,\n" +
			"          C.NAME,\n" +
			"          CBCUST.DELIVERYDATE,\n" +
			"          CBCUST.DELIVERYROUTE_ID,\n" +
			"          P.PARENTPRODUCT_ID,\n" +
			"          CBCONT.SIZEDEFINITION_LINK_ID,\n" +
			"          CBCONT.FINISHINGMETHOD_ID,\n" +
			"          CBCONT.CUSTOMERCONTAINER,\n" +
			"       \t D.DEPARTMENT_ID, \n" +
			"\t\t\t\t\t D.DEPARTMENTNUMBER, \n" +
			"\t\t\t\t\t D.DESCRIPTION, \n" +
			"       DP.DISTRIBUTIONPOINT_ID, \n" +
			"\t\t\t\t\t DP.DISTRIBUTIONPOINTNUMBER, \n" +
			"\t\t\t\t\t DP.DESCRIPTION, \n" +
			"       \t CBCUST.CLEANROOMBATCHCUSTOMER_ID ";
			// Each branch has the language placeholder from getCFsDescriptionSubSelect in its
			// select list, ahead of its batch-id placeholder in WHERE. That gives the binding
			// order: language, batch, language, batch.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, cleanroomBatchID);
			
			rs = stmt.executeQuery();
			al = new ArrayList<DTOCleanroomBatchContent>();
			DTOCleanroomBatchContent dto = null;
			// Columns map by position. The route number is read with getInt, so a batch customer
			// with no route yields 0. The last column, CLEANROOMBATCHCUSTOMER_ID, becomes the DTO
			// id.
			while (rs.next()) {
				index = 1;
				dto = new DTOCleanroomBatchContent();
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setDeliveryDate(rs.getDate(index++));
				dto.setRouteNumber(rs.getInt(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setFinishingMethodCode(rs.getString(index++));
				dto.setQuantity(rs.getInt(index++));
				dto.setCustomerContainer(rs.getString(index++));
				dto.setDepartmentID(rs.getLong(index++));
				dto.setDepartmentNo(rs.getLong(index++));
				dto.setDepartmentName(rs.getString(index++));
				dto.setConsPointID(rs.getLong(index++));
				dto.setConsPointNo(rs.getLong(index++));
				dto.setConsPointName(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				al.add(dto);
			}
		} catch (Exception e) {
			// If the handler returns, the method returns null when the failure came before the
			// list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Adds up pieces and weight from both content kinds. Counted rows contribute SUM(QUANTITY) and
	 * SUM(QUANTITY * PRODUCTWEIGHT); scanned rows contribute COUNT and SUM(PRODUCTWEIGHT). With
	 * onlyWeight, the piece column is left out of both selects, so number stays 0 and the weight
	 * is read from column 1.
	 */
	@Override
	public DTODouble getPiecesAndWeight(Transaction trans, long cleanroomBatchID, boolean onlyWeight) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Both totals start at zero so the two query results can be added in turn.
		DTODouble result = new DTODouble(0L, 0L, 0.0, null);
		try {
			String sqlStatement = (onlyWeight?"select ":"select sum(QUANTITY), ")
								+" sum(QUANTITY * CBCC.PRODUCTWEIGHT)\n"+
								"  from CLEANROOMBATCHCOUNTCONTENT CBCC\n"+
								"  join CLEANROOMBATCHCUSTOMER C\n"+
								"    on CBCC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n"+
								" where C.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY returns exactly one row. When nothing matches, the
			// sums are NULL, and getLong and getDouble return 0, so an empty branch adds nothing.
			// Example: 10 counted pieces at 0.5 each plus 3 scanned items weighing 1.3 in total
			// give 13 pieces and 6.3.
			if (rs.next()) {
				int index = 1;
				if(!onlyWeight)
					result.setNumber(result.getNumber() + rs.getLong(index++));
				result.setNumber2(result.getNumber2() + rs.getDouble(index++));
			}
			// The first statement and result set are closed before the variables are reused for
			// the second query. The finally block closes only the second pair.
			DbUtils.close(rs, stmt);
			
			sqlStatement = (onlyWeight?"select ":"select count(1), ")
								+" sum(CBC.PRODUCTWEIGHT)\n"+
								"  from CLEANROOMBATCHCONTENT CBC\n"+
								" where CBC.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				if(!onlyWeight)
					result.setNumber(result.getNumber() + rs.getLong(index++));
				result.setNumber2(result.getNumber2() + rs.getDouble(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Builds batch overview DTOs. Several conditions are taken out of sc and turned into
	 * hand-written clauses with their own placeholders; the rest go through getSQLWhere. Each row
	 * then triggers follow-up queries for machine codes, pieces and weight, routes, delivery dates
	 * and containers, which comes to up to six extra queries per batch.
	 */
	@Override
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCleanroomBatch> dtoCleanroomBatchList = null;
		try {
			String sqlStatement = getSQLSelectAllForDTOCleanroomBatch();
			
			ConditionObject co = null;
			String idCode = null;
			// idcode, CLEANROOMBATCH_ID and batchnumber are removed from sc and kept as text. The
			// id and the number are parsed back with Long.parseLong when bound, so non-numeric
			// values fail at that point.
			if((co = sc.getConditionForField("idcode")) != null){
				idCode = co.value.toString();
				sc.removeCondition(co);
			}
			String cleanroomBatchID = null;
			if((co = sc.getConditionForField("CLEANROOMBATCH_ID")) != null){
				cleanroomBatchID = co.value.toString();
				sc.removeCondition(co);
			}
			String batchNumber = null;
			if((co = sc.getConditionForField("batchnumber")) != null){
				batchNumber = co.value.toString();
				sc.removeCondition(co);
			}
			List<Object> statusValues = new ArrayList<Object>();
			// Status conditions are OR-grouped only when neither a batch id nor a batch number is
			// given; otherwise they stay in sc for getSQLWhere. The trailing " OR " is dropped the
			// same way as in getCollection.
			if(batchNumber == null && cleanroomBatchID == null && sc.getConditionForField("status") != null){
				String and = " AND ";
				sqlStatement += and +"(";
				StringBuilder sb = new StringBuilder(sqlStatement);
				while((co= sc.getConditionForField("status")) != null){
					ABSUtil.concatenateStringsToStringBuilder(sb,
						"BATCHSTATUS", " = ", "?", " OR ");
					statusValues.add(co.value);
					sc.removeCondition(co);
				}
				sqlStatement = sb.toString().substring(0, sb.toString().length()-4);
				sqlStatement += " ) ";
			}
			// A statusForOutscan condition adds a fixed filter on statuses 7 and 8, whatever its
			// value, and needs no bind.
			if((co = sc.getConditionForField("statusForOutscan")) != null){
				sqlStatement += " AND (BATCHSTATUS = 7 OR BATCHSTATUS = 8) ";
				sc.removeCondition(co);
			}
			
			// Unlike in getCollection, idcode here matches only batches holding an item with that
			// primary id, not the batch number, so it is bound once.
			if(idCode != null){
				sqlStatement += " AND (CLEANROOMBATCH_ID IN\n"+
				"       (SELECT CB.CLEANROOMBATCH_ID\n"+
				"          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n"+
				"         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n"+
				"         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"+
				"         AND UI.PRIMARYID = ? ))";
			}
			
			if(cleanroomBatchID != null)
				sqlStatement += " AND CB.CLEANROOMBATCH_ID = ? ";
			
			if(batchNumber != null)
				sqlStatement += " AND CB.CLEANROOMBATCHNUMBER = ? ";
			
			// CREATIONDATE is read twice so that a range can be given as two conditions, each with
			// its own operator. A from-day and a to-day condition add two TRUNC comparisons, and
			// both dates are bound in that order. Values must be java.sql.Date, and TRUNC drops
			// the time of day on both sides.
			ConditionObject cond = sc.get_removeCondition("CREATIONDATE");
			java.sql.Date creationDate1 = null;
			if (cond != null) {
				creationDate1 = (java.sql.Date)cond.value;
				sqlStatement = sqlStatement + " and TRUNC(CREATIONDATE) " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			cond = sc.get_removeCondition("CREATIONDATE");
			java.sql.Date creationDate2 = null;
			if (cond != null) {
				creationDate2 = (java.sql.Date)cond.value;
				sqlStatement = sqlStatement + " and TRUNC(CREATIONDATE) " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			// Batch number bounds work the same way: the value is kept as text and parsed to long
			// when bound.
			cond = sc.get_removeCondition("cleanroombatchnumber");
			String cleanroomBatchNumber1 = null;
			if (cond != null) {
				cleanroomBatchNumber1 = cond.value.toString();
				sqlStatement = sqlStatement + " and CLEANROOMBATCHNUMBER " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			cond = sc.get_removeCondition("cleanroombatchnumber");
			String cleanroomBatchNumber2 = null;
			if (cond != null) {
				cleanroomBatchNumber2 = cond.value.toString();
				sqlStatement = sqlStatement + " and CLEANROOMBATCHNUMBER " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			// A plant department condition is removed from sc and compared against its own
			// placeholder, using the condition's operator.
			cond = sc.get_removeCondition("plantDepartment");
			String plantDepartmentID = null;
			if (cond != null) {
				plantDepartmentID = cond.value.toString();
				sqlStatement = sqlStatement + " and PLANTDEPARTMENT_ID " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			// A distribution point condition keeps only batches with at least one batch customer
			// on that distribution point link id.
			cond = sc.get_removeCondition("distributionPoint");
			String distributionPointID = null;
			if (cond != null) {
				distributionPointID = cond.value+"";
				sqlStatement = sqlStatement + " and exists \n (select 1 \n"+
						"          from CLEANROOMBATCHCUSTOMER CBC \n"+
						"         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
						"           and CBC.DISTRIBUTIONPOINT_LINK_ID = ?) ";
			}
			
			// A proof-of-visit barcode keeps only batches with a batch customer whose distribution
			// point carries that barcode.
			cond = sc.get_removeCondition("consumptionPointProofOfVisit");
			String proofOfVisit = null;
			if (cond != null) {
				proofOfVisit = cond.value+"";
				sqlStatement = sqlStatement + " and exists\n"+
						" (select 1\n"+
						"          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n"+
						"         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"+
						"           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"+
						"           and DP.Proofofvisitbarcode = ?) ";
			}
			
			// delivery date, customer and route are only filtered when both bounds are given
			cond = sc.get_removeCondition("DELIVERYDATE");
			// A lone bound is still removed from sc, so it is dropped rather than passed on to
			// getSQLWhere. Customer values must be Long and route values Integer, or the cast
			// fails. A value of 0 or less counts as absent, since -1 marks an unset number.
			java.sql.Date deliveryDate1 = null;
			String date1Operator = null;
			if (cond != null) {
				deliveryDate1 = (java.sql.Date)cond.value;
				date1Operator = getRelationalOperator(cond.relOperator);
			}
			cond = sc.get_removeCondition("DELIVERYDATE");
			java.sql.Date deliveryDate2 = null;
			String date2Operator = null;
			if (cond != null) {
				deliveryDate2 = (java.sql.Date)cond.value;
				date2Operator = getRelationalOperator(cond.relOperator);
			}
			cond = sc.get_removeCondition("CUSTOMER");
			long customerNumber1 = -1;
			String customerNumber1Operator = null;
			if (cond != null) {
				customerNumber1 = (Long)(cond.value);
				customerNumber1Operator = getRelationalOperator(cond.relOperator);
			}
			cond = sc.get_removeCondition("CUSTOMER");
			long customerNumber2 = -1;
			String customerNumber2Operator = null;
			if (cond != null) {
				customerNumber2 = (Long)(cond.value);
				customerNumber2Operator = getRelationalOperator(cond.relOperator);
			}
			cond = sc.get_removeCondition("ROUTENUMBER");
			long routeNumber1 = -1;
			String routeNumber1Operator = null;
			if (cond != null) {
				routeNumber1 = (Integer)(cond.value);
				routeNumber1Operator = getRelationalOperator(cond.relOperator);
			}
			cond = sc.get_removeCondition("ROUTENUMBER");
			long routeNumber2 = -1;
			String routeNumber2Operator = null;
			if (cond != null) {
				routeNumber2 = (Integer)(cond.value);
				routeNumber2Operator = getRelationalOperator(cond.relOperator);
			}
			if(deliveryDate1 != null && deliveryDate2 != null)
				sqlStatement = sqlStatement + " and exists \n"+
						"       (select 1 \n"+
						"          from CLEANROOMBATCHCUSTOMER CBC \n"+
						"         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
						" and CBC.DELIVERYDATE " + date1Operator + " ? "+
						" and CBC.DELIVERYDATE " + date2Operator + " ? )";
			// The customer pair filters on CUSTOMERNUMBER through the distribution point,
			// department and customer links. For example, bounds >= 100 and <= 199 keep batches
			// with any customer numbered 100 to 199.
			if(customerNumber1 > 0 && customerNumber2 > 0)
				sqlStatement += " and exists \n"+
						"       ( select 1 \n"+
						"\tfrom CLEANROOMBATCHCUSTOMER CBC, \n"+
						"\tDISTRIBUTIONPOINT_LINK DP, \n"+
						"\tDEPARTMENT_LINK        D, \n"+
						"\tCUSTOMER_LINK          C \n"+   
						"  where CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID \n"+
						" and DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID \n"+
						" and C.CUSTOMER_ID = D.CUSTOMER_LINK_ID \n"+ 
						" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
						"\t\t\t\t\tand C.CUSTOMERNUMBER " + customerNumber1Operator + " ? "+
						" \t\t\t\t\tand C.CUSTOMERNUMBER " + customerNumber2Operator + " ? )";
			// The route pair works the same way, on ROUTENUMBER of the batch customers' delivery
			// routes.
			if(routeNumber1 > 0 && routeNumber2 > 0)
				sqlStatement += " and exists \n"+
						"       ( select 1 \n"+
						"\tfrom CLEANROOMBATCHCUSTOMER CBC, \n"+
						"\tROUTE R \n"+
						"  where CBC.DELIVERYROUTE_ID = R.ROUTE_ID \n"+
						" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
						"\t\t\t\t\tand R.ROUTENUMBER " + routeNumber1Operator + " ? "+
						" \t\t\t\t\tand R.ROUTENUMBER " + routeNumber2Operator + " ? )";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Binding follows the order in which the fragments were appended. It begins with the
			// two language ids that the select list's description subselects need.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(i++, languageID); // LANGUAGE_ID 1
			stmt.setLong(i++, languageID); // LANGUAGE_ID 2
			for(Object statusValue : statusValues)
				stmt.setObject(i++, statusValue);
			if(idCode != null)
				stmt.setString(i++, idCode);
			if(cleanroomBatchID != null)
				stmt.setLong(i++, Long.parseLong(cleanroomBatchID));
			if(batchNumber != null)
				stmt.setLong(i++, Long.parseLong(batchNumber));
			if(creationDate1 != null)
				stmt.setDate(i++, creationDate1);
			if(creationDate2 != null)
				stmt.setDate(i++, creationDate2);
			if(cleanroomBatchNumber1 != null)
				stmt.setLong(i++, Long.parseLong(cleanroomBatchNumber1));
			if(cleanroomBatchNumber2 != null)
				stmt.setLong(i++, Long.parseLong(cleanroomBatchNumber2));
			if(plantDepartmentID != null)
				stmt.setLong(i++, Long.parseLong(plantDepartmentID));
			if(distributionPointID != null)
				stmt.setLong(i++, Long.parseLong(distributionPointID));
			if(proofOfVisit != null)
				stmt.setString(i++, proofOfVisit);
			// Delivery dates are bound only as a pair, just as their exists clause is added only
			// for a pair.
			if(deliveryDate1 != null && deliveryDate2 != null)
				stmt.setDate(i++, deliveryDate1);
			if(deliveryDate1 != null && deliveryDate2 != null)
				stmt.setDate(i++, deliveryDate2);
			// Customer and route numbers are bound only as pairs, matching the placeholders added
			// above.
			if(customerNumber1 > 0 && customerNumber2 > 0)
				stmt.setLong(i++, customerNumber1);
			if(customerNumber1 > 0 && customerNumber2 > 0)
				stmt.setLong(i++, customerNumber2);
			if(routeNumber1 > 0 && routeNumber2 > 0)
				stmt.setLong(i++, routeNumber1);
			if(routeNumber1 > 0 && routeNumber2 > 0)
				stmt.setLong(i++, routeNumber2);
			if (sqlWhere != null)
				doBindVariables(i, stmt, sc);

			rs = stmt.executeQuery();
			dtoCleanroomBatchList = new ArrayList<DTOCleanroomBatch>(rs.getFetchSize());
			
			while (rs.next()) {
				i = 1;
				long id1 = rs.getLong(i++);
				DTOCleanroomBatch cleanroomBatchDTO = new DTOCleanroomBatch(id1);
				cleanroomBatchDTO.setBatchNumber(rs.getLong(i++));
				cleanroomBatchDTO.setCreationDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setCreationUserName(rs.getString(i++));
				cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(i++));
				cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(i++));
				cleanroomBatchDTO.setBatchStatus(rs.getInt(i++));
				// MACHINECOMPARTMENT_ID is stored as read, which is 0 when NULL. Machine codes are
				// looked up only when the column was not NULL.
				long id = rs.getLong(i++);
				cleanroomBatchDTO.setMachineCompartmentID(id);
				if (!rs.wasNull()) {
					loadMachineCompartmentInfo(con, cleanroomBatchDTO, id);
				}
				cleanroomBatchDTO.setClosedUser(rs.getString(i++));
				cleanroomBatchDTO.setClosedDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setWashingUser(rs.getString(i++));
				cleanroomBatchDTO.setWashingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setDryingUser(rs.getString(i++));
				cleanroomBatchDTO.setDryingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setFoldingUser(rs.getString(i++));
				cleanroomBatchDTO.setFoldingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setOutOfCleanroomUser(rs.getString(i++));
				cleanroomBatchDTO.setOutOfCleanroomDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setCompletionUser(rs.getString(i++));
				cleanroomBatchDTO.setCompletionDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setRejectedEmployee(rs.getString(i++));
				cleanroomBatchDTO.setRejectedDate(rs.getTimestamp(i++));
				// INTERNALCART_ID feeds internalBatchCardID, the same value updateCleanroomBatch
				// writes back to that column.
				cleanroomBatchDTO.setInternalBatchCardID(rs.getLong(i++));
				cleanroomBatchDTO.setBatchCardPrintedDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setRemark(rs.getString(i++));
				cleanroomBatchDTO.setWashingProcessDescription(rs.getString(i++));
				cleanroomBatchDTO.setWashingProcessID(rs.getLong(i++));
				cleanroomBatchDTO.setBatchCardEmployeeName(rs.getString(i++));
				cleanroomBatchDTO.setBatchCardEmployeeID(rs.getLong(i++));
				cleanroomBatchDTO.setRejectedReasonDescription(rs.getString(i++));
				cleanroomBatchDTO.setClonedBatchNumber(rs.getLong(i++));
				cleanroomBatchDTO.setWashingProcessDuration(rs.getInt(i++));
				cleanroomBatchDTO.setRepairBatch("Y".equals(rs.getString(i++)));
				
				cleanroomBatchDTO.setCancelledEmployee(rs.getString(i++));
				cleanroomBatchDTO.setCancelledDate(rs.getTimestamp(i++));
				AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
				cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(i++));
				cleanroomBatchDTO.setSystemUserID(rs.getLong(i++));
				cleanroomBatchDTO.setTimestamp(rs.getTimestamp(i++));
				
				// Pieces and weight come from getPiecesAndWeight in the same transaction, which is
				// two extra queries per row. A failure inside it is handled there and leaves
				// whatever totals were reached.
				DTODouble quantityAndWeightForBatch = getPiecesAndWeight(trans, cleanroomBatchDTO.getID(), false);
				cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
				cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

				// Each loader runs its own statement on the same connection while the outer result
				// set stays open.
				loadRoute(con, cleanroomBatchDTO);
				loadDeliveryDate(con, cleanroomBatchDTO);
				loadCustomerContainerNumber(con, cleanroomBatchDTO);
				dtoCleanroomBatchList.add(cleanroomBatchDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dtoCleanroomBatchList;
	}
	
	/**
	 * Public entry point that delegates unchanged to the base class.
	 */
	@Override
	public String getSQLWhere(SelectionCriteria sc) {
		return super.getSQLWhere(sc);
	}
	
	/**
	 * The two-argument form binds from the first index. The list queries here call a
	 * three-argument overload with a start index, so that the criteria values follow the
	 * hand-bound ones.
	 */
	@Override
	public void doBindVariables(PreparedStatement stmt,
			SelectionCriteria sc) throws SQLException {
		super.doBindVariables(stmt, sc);
	}
	
	/**
	 * Uses the same DTO mapping and follow-up loads as getCollectionForCleanroomBatchControl, but
	 * every condition goes through getSQLWhere, so only the two language ids are bound by hand.
	 */
	@Override
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCleanroomBatch> dtoCleanroomBatchList = null;
		try {
			String sqlStatement = getSQLSelectAllForDTOCleanroomBatch();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) 
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(i++, languageID); // LANGUAGE_ID 1
			stmt.setLong(i++, languageID); // LANGUAGE_ID 2
			if (sqlWhere != null)
				doBindVariables(i, stmt, sc);

			rs = stmt.executeQuery();
			dtoCleanroomBatchList = new ArrayList<DTOCleanroomBatch>(rs.getFetchSize());
			
			while (rs.next()) {
				i = 1;
				long id1 = rs.getLong(i++);
				DTOCleanroomBatch cleanroomBatchDTO = new DTOCleanroomBatch(id1);
				cleanroomBatchDTO.setBatchNumber(rs.getLong(i++));
				cleanroomBatchDTO.setCreationDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setCreationUserName(rs.getString(i++));
				cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(i++));
				cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(i++));
				cleanroomBatchDTO.setBatchStatus(rs.getInt(i++));
				long id = rs.getLong(i++);
				cleanroomBatchDTO.setMachineCompartmentID(id);
				if (!rs.wasNull()) {
					loadMachineCompartmentInfo(con, cleanroomBatchDTO, id);
				}
				cleanroomBatchDTO.setClosedUser(rs.getString(i++));
				cleanroomBatchDTO.setClosedDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setWashingUser(rs.getString(i++));
				cleanroomBatchDTO.setWashingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setDryingUser(rs.getString(i++));
				cleanroomBatchDTO.setDryingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setFoldingUser(rs.getString(i++));
				cleanroomBatchDTO.setFoldingDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setOutOfCleanroomUser(rs.getString(i++));
				cleanroomBatchDTO.setOutOfCleanroomDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setCompletionUser(rs.getString(i++));
				cleanroomBatchDTO.setCompletionDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setRejectedEmployee(rs.getString(i++));
				cleanroomBatchDTO.setRejectedDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setInternalBatchCardID(rs.getLong(i++));
				cleanroomBatchDTO.setBatchCardPrintedDate(rs.getTimestamp(i++));
				cleanroomBatchDTO.setRemark(rs.getString(i++));
				cleanroomBatchDTO.setWashingProcessDescription(rs.getString(i++));
				cleanroomBatchDTO.setWashingProcessID(rs.getLong(i++));
				cleanroomBatchDTO.setBatchCardEmployeeName(rs.getString(i++));
				cleanroomBatchDTO.setBatchCardEmployeeID(rs.getLong(i++));
				cleanroomBatchDTO.setRejectedReasonDescription(rs.getString(i++));
				cleanroomBatchDTO.setClonedBatchNumber(rs.getLong(i++));
				cleanroomBatchDTO.setWashingProcessDuration(rs.getInt(i++));
				cleanroomBatchDTO.setRepairBatch("Y".equals(rs.getString(i++)));
				
				cleanroomBatchDTO.setCancelledEmployee(rs.getString(i++));
				cleanroomBatchDTO.setCancelledDate(rs.getTimestamp(i++));
				AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
				cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(i++));
				cleanroomBatchDTO.setSystemUserID(rs.getLong(i++));
				cleanroomBatchDTO.setTimestamp(rs.getTimestamp(i++));
				
				DTODouble quantityAndWeightForBatch = getPiecesAndWeight(trans, cleanroomBatchDTO.getID(), false);
				cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
				cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

				loadRoute(con, cleanroomBatchDTO);
				loadDeliveryDate(con, cleanroomBatchDTO);
				loadCustomerContainerNumber(con, cleanroomBatchDTO);
				dtoCleanroomBatchList.add(cleanroomBatchDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dtoCleanroomBatchList;
	}
	
	/**
	 * Shared select for the DTO lists. It holds two language placeholders, in the washing process
	 * and rejection reason descriptions, which callers bind first. Both DTO mappers read its
	 * columns by position, so they must change together with it.
	 */
	private static String getSQLSelectAllForDTOCleanroomBatch() {
		return " SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER, CB.CREATIONDATE, " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID),  " +
				"(SELECT PD.CODE FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), " +
				"(SELECT PD.DESCRIPTION FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), " +
				"CB.BATCHSTATUS, CB.MACHINECOMPARTMENT_ID,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID),  " +
				"CB.CLOSINGDATE,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.WASHEDUSER_ID),  " +
				"CB.WASHEDDATE,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.DRIEDUSER_ID),  " +
				"CB.DRIEDDATE,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.FOLDEDUSER_ID),  " +
				"CB.FOLDEDDATE,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.OUTOFCLEANROOMUSER_ID),  " +
				"CB.OUTOFCLEANROOMDATE,  " +
				"(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.COMPLETIONUSER_ID),  " +
				"CB.COMPLETIONDATE,  " +
				"(SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.REJECTEDEMPLOYEE_ID),  " +
				"CB.REJECTEDDATE,  " +
				"CB.INTERNALCART_ID,  " +
				"CB.BATCHCARDPRINTEDDATE,  " +
				"CB.REMARK, "+
				getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS", "?") + ","+
				" CB.WASHINGPROCESS_ID, "+
				" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.BATCHCARDPRINTEDEMPLOYEE_ID), "+
				" CB.BATCHCARDPRINTEDEMPLOYEE_ID, "+
				getCFsDescriptionSubSelect("CB.REJECTIONREASONCODE_ID", "REASONCODE", "?") + ","+
				" (SELECT CB1.CLEANROOMBATCHNUMBER FROM CLEANROOMBATCH CB1 WHERE CB1.CLEANROOMBATCH_ID = CB.CLONEDFROMBATCH_ID), "+
				" (SELECT WP.DURATION FROM WASHINGPROCESS WP WHERE WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID), "+
				" CB.REPAIRBATCH, "+
				" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.CANCELLEDEMPLOYEE_ID), "+
				" CB.CANCELLEDDATE, "+
				" (SELECT WS.DESCRIPTION FROM WORKSTATION WS WHERE WS.WORKSTATION_ID = CB.LASTUPDATEDWORKSTATION_ID), "+
				" CB.SYSTEMUSER_ID, "+
				" CB.TIMESTAMP "+
				" FROM CLEANROOMBATCH CB"+
				" where 0 = 0 ";
	}
	
	/**
	 * Returns a reduced column set per batch, plus route, delivery date and container lists.
	 * Creation date and proof-of-visit get their own clauses. Delivery date, customer and
	 * distribution point are folded into one EXISTS on the batch customers, which joins the
	 * customer links only when a customer is given.
	 */
	@Override
	public ArrayList<DTOCleanroomBatch> getCollectionForSearchField(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOCleanroomBatch> collection = null;
		try {
			String sqlStatement = 
					"select CB.CLEANROOMBATCH_ID,\n"+
					"       CB.CLEANROOMBATCHNUMBER,\n"+
					"       CB.CREATIONDATE,\n"+
					"       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID),\n"+
					"       (select PD.CODE\n"+
					"          from PLANTDEPARTMENT PD\n"+
					"         where PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID),\n"+
					"       CB.BATCHSTATUS,\n"+
					"       CB.REPAIRBATCH,\n"+
					"       CB.MACHINECOMPARTMENT_ID,\n"+
					"       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID),\n"+
					"       CB.CLOSINGDATE,\n"+
					"       (select WP.DURATION\n"+
					"          from WASHINGPROCESS WP\n"+
					"         where WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID),\n"+
					getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS", "?") +
					"  from CLEANROOMBATCH CB\n"+
					"\twhere 0 = 0\n";
			
			ConditionObject cond = sc.get_removeCondition("CREATIONDATE");
			java.sql.Date creationDate = null;
			if (cond != null) {
				creationDate = (java.sql.Date)cond.value;
				sqlStatement = sqlStatement + " and TRUNC(CREATIONDATE) " + getRelationalOperator(cond.relOperator) + " TRUNC(?) ";
			}
			cond = sc.get_removeCondition("DELIVERYDATE");
			java.sql.Date deliveryDate = null;
			// relationalOperatorForDeliveryDate is read only when a delivery date was given, so
			// its initial 1 never reaches the SQL.
			int relationalOperatorForDeliveryDate = 1;
			if (cond != null) {
				deliveryDate = (java.sql.Date)cond.value;
				relationalOperatorForDeliveryDate = cond.relOperator;
			}
			// CUSTOMER and DISTRIBUTIONPOINT values must be Long. -1 marks them absent, and only
			// positive ids add a filter.
			cond = sc.get_removeCondition("CUSTOMER");
			long customerID = -1;
			if (cond != null)
				customerID = (Long)cond.value;
			cond = sc.get_removeCondition("DISTRIBUTIONPOINT");
			long distributionPointID = -1;
			if (cond != null)
				distributionPointID = (Long)cond.value;
			
			cond = sc.get_removeCondition("consumptionPointProofOfVisit");
			String proofOfVisit = null;
			if (cond != null) {
				proofOfVisit = cond.value+"";
				sqlStatement = sqlStatement + " and exists\n"+
						" (select 1\n"+
						"          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n"+
						"         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"+
						"           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"+
						"           and DP.Proofofvisitbarcode = ?) ";
			}
			
			// The customer id placeholder sits in the join's ON clause, ahead of the WHERE text.
			// It is therefore bound before the delivery date and distribution point, even though
			// those are tested later in the same EXISTS.
			if(deliveryDate != null || customerID > 0 || distributionPointID > 0){
				sqlStatement = sqlStatement + " and exists "
								+"       (select 1 "
								+"          from CLEANROOMBATCHCUSTOMER CBC "
								+(customerID>0?
										"          join DISTRIBUTIONPOINT_LINK DP "
										+"            on CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
										+"          join DEPARTMENT_LINK D "
										+"            on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
										+ " \t\t\t\t\tand D.CUSTOMER_LINK_ID = ? ":"" )
								+"         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID "
								+(deliveryDate != null?" and CBC.DELIVERYDATE " + getRelationalOperator(relationalOperatorForDeliveryDate) + " ? ":"")
								+(distributionPointID >0? " and CBC.DISTRIBUTIONPOINT_LINK_ID = ? ":"")
								+"\t\t\t\t) ";
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement + " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding follows the text order: language id, creation date, proof-of-visit barcode,
			// customer id, delivery date, distribution point, then the generic criteria.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());	// LANGUAGE_ID
			if (creationDate != null)
				stmt.setDate(index++, creationDate);
			if(proofOfVisit != null)
				stmt.setString(index++, proofOfVisit);
			if(customerID > 0)
				stmt.setLong(index++,customerID);
			if (deliveryDate != null)
				stmt.setDate(index++, deliveryDate);
			if(distributionPointID > 0)
				stmt.setLong(index++,distributionPointID);
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			
			rs = stmt.executeQuery();
			collection = new ArrayList<DTOCleanroomBatch>();
			while (rs.next()) {
				index = 1;
				
				DTOCleanroomBatch dto = new DTOCleanroomBatch(rs.getLong(index++)); //cleanroombatch id
				dto.setBatchNumber(rs.getLong(index++));
				dto.setCreationDate(rs.getTimestamp(index++));
				dto.setCreationUserName(rs.getString(index++));
				dto.setPlantDepartmentCode(rs.getString(index++));
				dto.setBatchStatus(rs.getInt(index++));
				dto.setRepairBatch("Y".equals(rs.getString(index++)));
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					loadMachineCompartmentInfo(con, dto, id);
				}
				String closingUserName = rs.getString(index++);
				if(!rs.wasNull())
					dto.setClosedUser(closingUserName);
				Timestamp closingDate = rs.getTimestamp(index++);
				if(!rs.wasNull())
					dto.setClosedDate(closingDate);
				// Duration and description are the last two columns. The description is read only
				// when the duration is not NULL; otherwise the index is stepped past it, so a
				// batch without a washing process gets no description.
				int washingProcessDuration = rs.getInt(index++);
				if(!rs.wasNull()){
					dto.setWashingProcessDuration(washingProcessDuration);
					dto.setWashingProcessDescription(rs.getString(index++));
				}else{
					index++;
				}
				
				loadRoute(con, dto);
				loadDeliveryDate(con, dto);
				loadCustomerContainerNumber(con, dto);
				collection.add(dto);
			}
			// Runs when there are no hits and an equality condition (operator code 1) on the batch
			// number. The batch is then looked up by number alone. If it exists but its status is
			// not among the equality status conditions, a WarningException is raised, built from
			// the "srfMsgStatusIs" text and CleanroomBatch.getStatusDescription. For example,
			// searching for number 1234 restricted to status 1, while that batch has status 4,
			// raises the warning with status 4's description.
			if(ABSUtil.isEmpty(collection)){
				ConditionObject conditionForCleanroomBatchNumber = sc.getConditionForField("cleanroombatchnumber");
				if(conditionForCleanroomBatchNumber != null && conditionForCleanroomBatchNumber.relOperator == 1){
					// The number condition's value must be a String here, and it is bound as one.
					// The condition is only read, not removed.
					String cleanroomBatchNumber = (String) conditionForCleanroomBatchNumber.value;
					sqlStatement = "select CB.BATCHSTATUS from CLEANROOMBATCH CB where CB.CLEANROOMBATCHNUMBER = ?";
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setString(1, cleanroomBatchNumber);
					rs = stmt.executeQuery();
					if(rs.next()){
						int status = rs.getInt(1);
						boolean found = false;
						List<ConditionObject> conditionsForStatus = sc.getConditionsForField("status");
						for(ConditionObject co:conditionsForStatus){
							// Unboxing co.value requires each status condition to hold an Integer.
							if(status == (Integer)co.value && co.relOperator == 1){
								found = true;
								break;
							}
						}
						if(!found){
							throw new WarningException(getResourceBundle("CleanroomBatch_Res").getString("srfMsgStatusIs") + " " + CleanroomBatch.getStatusDescription(status), "");
						}
					}
				}
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return collection;
	}
	
	/**
	 * Returns the customer container recorded on the batch's counted content for the scanned
	 * item's customer number, product, finishing method and size. Both a missing row and a NULL
	 * container give an empty string; with several rows, the first one returned wins.
	 */
	@Override
	public String getCustomerContainerForOutscan(Transaction trans,
			UniqueItemScanInfo uisi, long cbId) throws ServerArchipelException, SQLException {
		String sqlStatement = 
				"SELECT CRBCC.CUSTOMERCONTAINER\n"+
				"  FROM CLEANROOMBATCHCOUNTCONTENT CRBCC\n"+
				"  JOIN CLEANROOMBATCHCUSTOMER CRBCUST\n"+
				"    ON CRBCUST.CLEANROOMBATCHCUSTOMER_ID = CRBCC.CLEANROOMBATCHCUSTOMER_ID\n"+
				"  JOIN CLEANROOMBATCH CB\n"+
				"    ON CB.CLEANROOMBATCH_ID = CRBCUST.CLEANROOMBATCH_ID\n"+
				"  JOIN DISTRIBUTIONPOINT_LINK DP\n"+
				"    ON CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID\n"+
				"  JOIN DEPARTMENT_LINK D\n"+
				"    ON DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n"+
				"    JOIN CUSTOMER_LINK CUST\n"+
				"    ON CUST.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID\n"+
				" WHERE CB.CLEANROOMBATCH_ID = ?\n"+
				" AND CUST.CUSTOMERNUMBER = ?\n"+
				" AND CRBCC.PRODUCT_LINK_ID = ?\n"+
				" AND CRBCC.FINISHINGMETHOD_ID = ?\n"+
				" AND CRBCC.SIZEDEFINITION_LINK_ID = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, uisi.getCustomerNumber());
			stmt.setLong(3, uisi.getProductID());
			stmt.setLong(4, uisi.getFinishingMethodID());
			stmt.setLong(5, uisi.getSizeID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			else 
				return rs.getString(1) == null ? "" : rs.getString(1);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Same as getCustomerContainerForOutscan, but for scanned content, matching the unique item id
	 * from the scan info instead of product attributes.
	 */
	@Override
	public String getCustomerContainerForOutscanFromContent(Transaction trans, UniqueItemScanInfo uisi, long cbId) throws ServerArchipelException, SQLException {
		String sqlStatement = 
				"select CRBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CRBC \n"+
				"join CLEANROOMBATCHCUSTOMER CRBCUST on CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" join DISTRIBUTIONPOINT_LINK DPL\n" +
				"    on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  join DEPARTMENT_LINK DEPL\n" +
				"    on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  join CUSTOMER_LINK CUSTL\n" +
				"    on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"where CRBC.CLEANROOMBATCH_ID = ? "+
				" and CUSTL.CUSTOMERNUMBER = ? \n"+
				"and  CRBC.UNIQUEITEM_ID = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbId);
			stmt.setLong(2, uisi.getCustomerNumber());
			stmt.setLong(3, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			else 
				return rs.getString(1) == null ? "" : rs.getString(1);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the container of the most recent scanned content row, ordered by row TIMESTAMP, for
	 * the given customer number in the batch. Returns empty text when there is none.
	 */
	@Override
	public String getCustomerContainerForCleanroombatch(Transaction trans, long cleanroomBatchId, long customerNo) throws SQLException {
		String sqlStatement = 
				"SELECT CRBC.CUSTOMERCONTAINER FROM CLEANROOMBATCHCONTENT CRBC \n"+
				"JOIN CLEANROOMBATCHCUSTOMER CRBCUST ON CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID\n" +
				" JOIN DISTRIBUTIONPOINT_LINK DPL\n" +
				"    ON DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID\n" +
				"  JOIN DEPARTMENT_LINK DEPL\n" +
				"    ON DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID\n" +
				"  JOIN CUSTOMER_LINK CUSTL\n" +
				"    ON CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID\n" +
				"WHERE CRBC.CLEANROOMBATCH_ID = ? "+
				" AND CUSTL.CUSTOMERNUMBER = ? \n"+
				"ORDER BY CRBC.TIMESTAMP DESC";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchId);
			stmt.setLong(2, customerNo);
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			else 
				return rs.getString(1) == null ? "" : rs.getString(1);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Looks up a batch id by batch number. Returns -1 when no batch matches, and also after the
	 * handler deals with an error. If two batches share a number, the first row returned wins.
	 */
	@Override
	public long getCleanroomBatchID(Transaction trans, long cleanroomBatchNo) throws ServerArchipelException {
		String sqlStatement = "	SELECT CRB.CLEANROOMBATCH_ID FROM CLEANROOMBATCH CRB WHERE CRB.CLEANROOMBATCHNUMBER = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchNo);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			else
				return rs.getLong(1);
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Answers true when the scanned unique item is already part of this batch's scanned content.
	 * Errors go to ExceptionHandler rather than ExceptionHandlerServer, and the method then
	 * answers false.
	 */
	@Override
	public boolean validateScanInGarmentInCleanroomBatchScanned(Transaction trans, UniqueItemScanInfo uisi, CleanroomBatch cb) throws SQLException {
		String sqlStatement = "select 1 \n"+
				"  from CLEANROOMBATCHCONTENT CBCONT\n"+
				" where CBCONT.CLEANROOMBATCH_ID = ? \n"+
				"   and CBCONT.UNIQUEITEM_ID = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cb.getID());
			stmt.setLong(2, uisi.getId());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return true;
		} catch(Exception e){
			ExceptionHandler.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Answers true when counted content with the scanned item's distribution point, product,
	 * finishing method and size exists. No batch id is bound, so the check spans every batch.
	 * Errors are handled and answer false.
	 */
	@Override
	public boolean validateScanInGarmentInCleanroomBatchCounted(Transaction trans, UniqueItemScanInfo uisi) throws SQLException {
		String sqlStatement = "select 1 \n"+
				"  from CLEANROOMBATCHCOUNTCONTENT CBCOUNT \n"+
				"			join CLEANROOMBATCHCUSTOMER CRBC \n"+
				"				on CRBC.CLEANROOMBATCHCUSTOMER_ID = CBCOUNT.CLEANROOMBATCHCUSTOMER_ID  \n"+
				"					 where CRBC.DISTRIBUTIONPOINT_LINK_ID = ? \n "+   
				"   and CBCOUNT.PRODUCT_LINK_ID = ? \n "+
				"   and CBCOUNT.FINISHINGMETHOD_ID = ? \n "+
				"  	 and CBCOUNT.SIZEDEFINITION_LINK_ID = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uisi.getDistributionPointID());
			stmt.setLong(2, uisi.getProductID());
			stmt.setLong(3, uisi.getFinishingMethodID());
			stmt.setLong(4, uisi.getSizeID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else
				return true;
		} catch(Exception e){
			ExceptionHandler.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Collects the batch's container values from both scanned and counted content. UNION removes
	 * duplicates across the two sources, and a NULL container can appear as one entry.
	 */
	private void loadCustomerContainerNumber(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement = "select distinct CBC.CUSTOMERCONTAINER\n"+
				"  from CLEANROOMBATCHCONTENT CBC\n"+
				" where CBC.CLEANROOMBATCH_ID = ? \n " +
				"union select distinct CBC.CUSTOMERCONTAINER\n"+
				"  from CLEANROOMBATCHCOUNTCONTENT CBC, CLEANROOMBATCHCUSTOMER C\n"+
				" where CBC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n"+
				"   and C.CLEANROOMBATCH_ID = ? ";
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			stmt2.setLong(2, dto.getID());
			rs2 = stmt2.executeQuery();
			List<String> customerContainerNumberList = new ArrayList<String>();
			while(rs2.next())
				customerContainerNumberList.add(rs2.getString(1));
			dto.setCustomerContainerNumberList(customerContainerNumberList);
		}finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * Collects the distinct delivery dates of the batch's customers. The list is empty when the
	 * batch has none.
	 */
	private void loadDeliveryDate(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement = "select distinct C.DELIVERYDATE\n"+
				"  from CLEANROOMBATCHCUSTOMER C\n"+
				" where C.CLEANROOMBATCH_ID = ?\n";
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Date> deliveryDateList = new ArrayList<Date>();
			while(rs2.next())
				deliveryDateList.add(rs2.getDate(1));
			dto.setDeliveryDateList(deliveryDateList);
		}finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * Collects the distinct route numbers of the batch's customers. Customers without a delivery
	 * route drop out in the join.
	 */
	private void loadRoute(Connection con, DTOCleanroomBatch dto) throws SQLException {
		String sqlStatement = "select distinct R.ROUTENUMBER\n"+
				"  from CLEANROOMBATCHCUSTOMER C, ROUTE R\n"+
				" where C.CLEANROOMBATCH_ID = ?\n"+
				"   and C.DELIVERYROUTE_ID = R.ROUTE_ID ";
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		try {
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, dto.getID());
			rs2 = stmt2.executeQuery();
			List<Integer> routeNumberList = new ArrayList<Integer>();
			while(rs2.next())
				routeNumberList.add(rs2.getInt(1));
			dto.setRouteNumberList(routeNumberList);
		}finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * Looks up the machine and compartment codes. When the compartment id has no row, both codes
	 * are left unset on the DTO.
	 */
	private void loadMachineCompartmentInfo(Connection con, DTOCleanroomBatch dto, long machineCompartmentID) throws SQLException {
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		String sqlStatement = "select M.CODE, MC.CODE\n"+
				"  from MACHINE M, MACHINECOMPARTMENT MC\n"+
				" where M.MACHINE_ID = MC.MACHINE_ID\n"+
				"   and MC.MACHINECOMPARTMENT_ID = ? ";
		try{
			stmt2 = con.prepareStatement(sqlStatement);
			stmt2.setLong(1, machineCompartmentID);
			rs2 = stmt2.executeQuery();
			if(rs2.next()){
				dto.setMachineCode(rs2.getString(1));
				dto.setMachineCompartmentCode(rs2.getString(2));
			}
		}
		finally {
			DbUtils.close(rs2, stmt2);
		}
	}
	
	/**
	 * Overwrites compartment, remark and internal cart from the DTO. An id of 0 (unset) is
	 * written as NULL.
	 */
	@Override
	public void updateCleanroomBatch(Transaction trans, DTOCleanroomBatch cleanroomBatchDto) throws ServerArchipelException{
		// internalBatchCardID is written to INTERNALCART_ID, and SYSTEMUSER_ID comes from the
		// session. Errors are handled rather than thrown, and no row count is checked.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET"
							+ " MACHINECOMPARTMENT_ID = ?, "
							+ " CB.REMARK = ?, "
							+ " CB.INTERNALCART_ID = ?, "
							+ " CB.TIMESTAMP = ?, "
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if(cleanroomBatchDto.getMachineCompartmentID() == 0)
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++, cleanroomBatchDto.getMachineCompartmentID());
			stmt.setString(index++, cleanroomBatchDto.getRemark());
			if(cleanroomBatchDto.getInternalBatchCardID() == 0)
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++, cleanroomBatchDto.getInternalBatchCardID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchDto.getID());
			
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets only LASTUPDATEDWORKSTATION_ID. Unlike the other updates, it leaves TIMESTAMP and
	 * SYSTEMUSER_ID as they were.
	 */
	public void updateCleanroomBatchWorkstation(Transaction trans, long cleanroomBatchid, long workstationId) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = " UPDATE CLEANROOMBATCH CB\n"
								+ "   SET CB.LASTUPDATEDWORKSTATION_ID = ?\n"
								+ " WHERE CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, workstationId);
			stmt.setLong(index++, cleanroomBatchid);
			
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets BATCHSTATUS to 3 and stamps the rejection with the current time, the batch's rejected
	 * employee and its reason code, then detaches the internal cart. Both references must be set:
	 * a null one fails while binding, the exception goes to the handler, and nothing is written.
	 */
	@Override
	public void updateRejectedCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = " UPDATE CLEANROOMBATCH CB SET"
							+ " CB.BATCHSTATUS = ?, "
							+ " CB.REJECTEDEMPLOYEE_ID = ?, "
							+ " CB.REJECTEDDATE = ?, "
							+ " CB.REJECTIONREASONCODE_ID = ?, "
							+ " CB.INTERNALCART_ID = NULL , "
							+ " CB.TIMESTAMP = ?, "
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 3);
			stmt.setLong(index++, cleanroomBatch.getRejectedEmployee().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, cleanroomBatch.getRejectionReasonCode().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatch.getID());
			
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Updates the CART row, not the batch. The batch's internal cart gets the status id that
	 * AppServer resolves for "CA" and "10" in the session locale, and loses its batch link. The
	 * batch must have an internal cart; the batch's own INTERNALCART_ID is not changed here.
	 */
	@Override
	public void clearInternalCartForCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			// The status id is resolved before the statement is prepared, so a lookup failure also
			// goes to the handler and nothing is written.
			long statusAvailableCart = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale());
			String sqlStatement = 
					"UPDATE CART C SET C.STATUS_ID = ?, C.CLEANROOMBATCH_ID = NULL , C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? \n"+
					"WHERE C.CART_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusAvailableCart);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Clears INTERNALCART_ID only if it still holds cartID, so a batch already on another cart is
	 * left alone. Answers true once the statement has run, even when no row matched, and false
	 * after a handled error.
	 */
	public boolean removeCartFromCleanroomBatch(Transaction trans, long cleanRoomBatchID, long cartID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = " UPDATE CLEANROOMBATCH CB"
							+ " SET CB.INTERNALCART_ID = ?, "
							+ " CB.TIMESTAMP = ?, "
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID = ? "
							+ " and CB.INTERNALCART_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanRoomBatchID);
			stmt.setLong(index++, cartID);
			
			stmt.execute();
			
			return true;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		return false;
	}
	
	/**
	 * Records the batch card print with the current time, the batch's printed employee and
	 * internal cart, and the session workstation. Both references must be set; a missing one fails
	 * before the update and goes to the handler.
	 */
	@Override
	public void updatePrintedCleanroomBatch(Transaction trans, CleanroomBatch cleanroomBatch) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.BATCHCARDPRINTEDDATE = ?, "
							+ "CB.BATCHCARDPRINTEDEMPLOYEE_ID = ?, "
							+ "CB.INTERNALCART_ID = ? , "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, cleanroomBatch.getBatchCardPrintedEmployee().getID());
			stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatch.getID());
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Applies only when the customer's market segment has BATCHCHECK "Y". The batch is then
	 * invalid if any other customer in it belongs to the same segment. An unknown customer, a
	 * segment without the check, or a handled error all answer true.
	 */
	@Override
	public boolean validateMarketSegment(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean valid = true;
		try{
			String sqlStatement = "select M.BATCHCHECK, M.MARKETSEGMENT_ID \n"+
			"  from CUSTOMER C, MARKETSEGMENT M\n"+
			" where M.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID\n"+
			"   and C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				boolean batchCheck = "Y".equals(rs.getString(1));
				long marketSegmentID = rs.getLong(2);
				if(batchCheck){
					sqlStatement = "select C.MARKETSEGMENT_ID\n"+
							"  from CLEANROOMBATCHCUSTOMER CBC,\n"+
							"       DISTRIBUTIONPOINT      DP,\n"+
							"       DEPARTMENT             DEP,\n"+
							"       CUSTOMER               C\n"+
							" where CBC.CLEANROOMBATCH_ID = ?\n"+
							"   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"+
							"   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
							"   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n"+
							"   and C.CUSTOMER_ID <> ?\n"+
							"   and C.MARKETSEGMENT_ID = ? ";
					// The first statement is closed before the variables are reused. The finally
					// block closes whichever pair is open last.
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, cleanroomBatchID);
					stmt.setLong(2, customerID);
					stmt.setLong(3, marketSegmentID);
					rs = stmt.executeQuery();
					if(rs.next())
						valid = false;
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return valid;
	}

	/**
	 * A customer with OWNBATCH "Y" must be alone in the batch; finding any other customer makes it
	 * invalid. Customers without the flag, unknown customers and handled errors answer true. For
	 * example, customer 10 flagged "Y", in a batch that already holds customer 11, gives false.
	 */
	@Override
	public boolean validateOwnBatchCustomer(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean valid = true;
		try{
			String sqlStatement = "select C.OWNBATCH \n"+
			"  from CUSTOMER C\n"+
			" where C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				boolean ownBatch = "Y".equals(rs.getString(1));
				if(ownBatch){
					sqlStatement = "select 1\n"+
							"  from CLEANROOMBATCHCUSTOMER CBC,\n"+
							"       DISTRIBUTIONPOINT      DP,\n"+
							"       DEPARTMENT             DEP,\n"+
							"       CUSTOMER               C\n"+
							" where CBC.CLEANROOMBATCH_ID = ?\n"+
							"   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"+
							"   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
							"   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n"+
							"   and C.CUSTOMER_ID <> ? ";
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, cleanroomBatchID);
					stmt.setLong(2, customerID);
					rs = stmt.executeQuery();
					if(rs.next())
						valid = false;
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return valid;
	}

	/**
	 * The mirror case: a customer with OWNBATCH "N" may not join a batch that already holds
	 * another customer flagged "Y". The local ownBatch is true when the flag is "N". Customers
	 * flagged "Y", unknown customers and handled errors answer true.
	 */
	@Override
	public boolean validateNotOwnBatchCustomer(Transaction trans, long customerID, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean valid = true;
		try{
			String sqlStatement = "select C.OWNBATCH \n"+
			"  from CUSTOMER C\n"+
			" where C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				boolean ownBatch = "N".equals(rs.getString(1));
				if(ownBatch){
					sqlStatement = "select 1\n"+
							"  from CLEANROOMBATCHCUSTOMER CBC,\n"+
							"       DISTRIBUTIONPOINT      DP,\n"+
							"       DEPARTMENT             DEP,\n"+
							"       CUSTOMER               C\n"+
							" where CBC.CLEANROOMBATCH_ID = ?\n"+
							"   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"+
							"   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
							"   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n"+
							"   and C.OWNBATCH = 'Y'\n"+
							"   and C.CUSTOMER_ID <> ? ";
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, cleanroomBatchID);
					stmt.setLong(2, customerID);
					rs = stmt.executeQuery();
					if(rs.next())
						valid = false;
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return valid;
	}
	
	/**
	 * Looks up the batch's washing process by cleanroomBatchWashingProcessCode. Answers true only
	 * if washingProcessCode is one of that process's listed alternatives. An unknown batch code,
	 * no matching alternative, or a handled error answers false. An identical code counts only if
	 * it is listed as its own alternative.
	 */
	@Override
	public boolean validateWashingProcess(Transaction trans, String washingProcessCode, String cleanroomBatchWashingProcessCode) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean valid = false;
		try{
			String sqlStatement = "SELECT WP.WASHINGPROCESS_ID FROM WASHINGPROCESS WP WHERE WP.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, cleanroomBatchWashingProcessCode);
			rs = stmt.executeQuery();
			if(rs.next()){
				long washProcessId = rs.getLong(1);
				sqlStatement ="SELECT WP.CODE\n"+
				"  FROM WASHINGPROCESSALTERNATIVE WPA\n"+
				"  JOIN WASHINGPROCESS WP\n"+
				"    ON WPA.ALTERNATIVEWASHINGPROCESS_ID = WP.WASHINGPROCESS_ID\n"+
				" WHERE WPA.WASHINGPROCESS_ID = ?\n ";
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, washProcessId);
				rs = stmt.executeQuery();
				// The early return inside the loop still runs the finally block, so the second
				// statement is closed.
				while(rs.next())
					if(rs.getString(1).equals(washingProcessCode))
						return true;
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return valid;
	}
	
	/**
	 * Updates every listed batch in one statement: BATCHSTATUS 4, WASHEDDATE set to now, and the
	 * washed user and last-updated workstation from the session. A null or empty list returns
	 * before any SQL runs, which also keeps argumentsListForStatusUpdate from receiving an empty
	 * list.
	 */
	@Override
	public void updateCleanroomBatchStatusToWashed(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.WASHEDDATE = ?, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.WASHEDUSER_ID = ?, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersForNextStatus(cleanroomBatchIDList, stmt, 4);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Same pattern as the washed update, with BATCHSTATUS 5 and the dried date and user.
	 */
	@Override
	public void updateCleanroomBatchStatusToDried(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.DRIEDDATE = ?, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.DRIEDUSER_ID = ?, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersForNextStatus(cleanroomBatchIDList, stmt, 5);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Same pattern, with BATCHSTATUS 6 and the folded date and user.
	 */
	@Override
	public void updateCleanroomBatchStatusToFolded(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.FOLDEDDATE = ?, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.FOLDEDUSER_ID = ?, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersForNextStatus(cleanroomBatchIDList, stmt, 6);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Binds by hand because this update also sets COMPLETIONWORKSTATION_ID, one column more than
	 * setParametersForNextStatus covers. Status 2 is written, and the session workstation goes in
	 * twice, as completion and as last-updated workstation. Batch ids start at parameter 8.
	 */
	@Override
	public void updateCleanroomBatchStatusToCompleted(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.COMPLETIONDATE = ?, "
							+ "CB.COMPLETIONWORKSTATION_ID = ?, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.COMPLETIONUSER_ID = ?, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			for(Long cleanroomBatchID : cleanroomBatchIDList)
				stmt.setLong(index++, cleanroomBatchID);
			
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds the IN-list placeholders, one " ?, " per id, then trims the final ", ". For example,
	 * three ids give " ?,  ?,  ?". The list must not be empty, because trimming two characters
	 * from an empty builder throws; every caller returns early on an empty list.
	 */
	private String argumentsListForStatusUpdate(
			List<Long> cleanroomBatchIDList) {
		StringBuilder batchIds = new StringBuilder();
		for(Long cleanroomBatchID : cleanroomBatchIDList)
			batchIds.append(" ?, ");
		return batchIds.substring(0, batchIds.length()-2);
	}

	/**
	 * Same pattern, with BATCHSTATUS 7 and the out-of-cleanroom date and user.
	 */
	@Override
	public void updateCleanroomBatchStatusToOutOfCleanroom(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.OUTOFCLEANROOMDATE = ?, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.OUTOFCLEANROOMUSER_ID = ?, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersForNextStatus(cleanroomBatchIDList, stmt, 7);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Binds the six leading parameters shared by the forward status updates, in their SET order:
	 * date now, status, acting user, session workstation, timestamp now, and system user. The
	 * batch ids follow from parameter 7 in list order, matching the IN list. The acting user
	 * column and SYSTEMUSER_ID both get the session user's id.
	 */
	private void setParametersForNextStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt, int status) throws SQLException {
		int index = 1;
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, status);
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		stmt.setLong(index++, getSession().getWorkstationID());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		for(Long cleanroomBatchID : cleanroomBatchIDList)
			stmt.setLong(index++, cleanroomBatchID);
	}
	
	/**
	 * Writes BATCHSTATUS 4 and clears the dried date and user, leaving the washed columns as they
	 * are.
	 */
	@Override
	public void updateCleanroomBatchStatusBackToWashed(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.DRIEDDATE = NULL, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.DRIEDUSER_ID = NULL, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 4);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Writes BATCHSTATUS 5 and clears the folded date and user.
	 */
	@Override
	public void updateCleanroomBatchStatusBackToDried(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.FOLDEDDATE = NULL, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.FOLDEDUSER_ID = NULL, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			stmt = con.prepareStatement(sqlStatement);
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 5);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Writes BATCHSTATUS 0 and clears all closing columns, closing date included. By contrast,
	 * updateBatchWhenReopen keeps CLOSINGDATE.
	 */
	@Override
	public void updateCleanroomBatchStatusBackToOpen(Transaction trans,
			List<Long> cleanroomBatchIDList) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty())
				return;
			
			String list = argumentsListForStatusUpdate(cleanroomBatchIDList);
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
							+ "  SET CB.CLOSINGDATE = NULL, "
							+ "CB.BATCHSTATUS = ?, "
							+ "CB.CLOSINGUSER_ID = NULL, "
							+ " CB.CLOSINGEMPLOYEE_ID = NULL, "
							+ " CB.CLOSINGWORKSTATION_ID = NULL, "
							+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
							+ " CB.TIMESTAMP = ?,"
							+ " CB.SYSTEMUSER_ID = ? "
							+ " WHERE "
							+ " CB.CLEANROOMBATCH_ID in ( " + list + " )";
			
			stmt = con.prepareStatement(sqlStatement);
			setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 0);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Binds the four leading parameters of the backward updates: status, session workstation,
	 * timestamp now, and system user. The batch ids follow from parameter 5.
	 */
	private void setParametersforPreviousStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt, int status) throws SQLException {
		int index = 1;
		stmt.setInt(index++, status);
		stmt.setLong(index++, getSession().getWorkstationID());
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, getSession().getSysUserProfile().getID());
		for(Long cleanroomBatchID : cleanroomBatchIDList)
			stmt.setLong(index++, cleanroomBatchID);
	}
	
	/**
	 * Stores the repair flag as "Y" or "N", together with the session workstation and the audit
	 * columns.
	 */
	@Override
	public void updateRepairBatch(Transaction trans,
			long cleanroomBatchID, boolean isRepairBatch) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE CLEANROOMBATCH CB "
				+ "  SET CB.REPAIRBATCH = ?, "
				+ " CB.LASTUPDATEDWORKSTATION_ID = ?,"
				+ " CB.TIMESTAMP = ?,"
				+ " CB.SYSTEMUSER_ID = ? "
				+ " WHERE "
				+ " CB.CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index =1;
			stmt.setString(index++, isRepairBatch?"Y":"N");
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets status 0 on a single batch, bound through setLong, and clears the closing user,
	 * workstation and employee. CLOSINGDATE is not in the SET list and keeps its value.
	 */
	@Override
	public void updateBatchWhenReopen(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
					" update CLEANROOMBATCH CB "+
					"    set CB.BATCHSTATUS               = ?, "+
					"       CB.CLOSINGUSER_ID            = ?, "+
					"       CB.CLOSINGWORKSTATION_ID     = ?, "+
					"       CB.CLOSINGEMPLOYEE_ID        = ?, "+
					"       CB.LASTUPDATEDWORKSTATION_ID = ?, "+
					"				CB.TIMESTAMP                 = ?, "+
					"				CB.SYSTEMUSER_ID             = ? "+
					" where CB.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index =1;
			stmt.setLong(index++, 0L);
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, cleanroomBatchID);
			
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Checks that every item of the batch can go through the target washing process. The target is
	 * washingProcessID when positive, otherwise the batch's own WASHINGPROCESS_ID inlined in the
	 * SQL. An item's process is the customer's product-list value, falling back to the product's
	 * own through NVL. An item fails when that process differs from the target and the target is
	 * not listed in WASHINGPROCESSALTERNATIVE for it. Scanned items are checked first, then
	 * counted rows.
	 */
	@Override
	public boolean validateWashingProcessForBatchItems(Transaction trans, long cleanroomBatchID, long washingProcessID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			// check normal scanned items
			String sqlStatement = new StringBuilder()
			.append("select CBC.UNIQUEITEM_ID \n")
			.append(" from  CLEANROOMBATCHCONTENT  CBC, \n")
			.append("			UNIQUEITEM             UI, \n")
			.append("			PRODUCTLISTPERCUSTOMER PLPC, \n")
			.append("			PRODUCT                P, \n")
			.append("			CLEANROOMBATCHCUSTOMER CBCUST, \n")
			.append("			DISTRIBUTIONPOINT DP, \n")
			.append("				DEPARTMENT        D, \n ")
			.append("			CLEANROOMBATCH    CB \n")
			.append(" where CBC.CLEANROOMBATCH_ID = ? \n ")
			.append("	and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ").append("\n")
			.append("	and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID").append("\n")
			.append("		and UI.PRODUCT_ID = PLPC.PRODUCT_ID \n")
			.append("	and P.PRODUCT_ID = PLPC.PRODUCT_ID  ").append("\n")
			.append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ").append("\n")
			.append("		and CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ").append("\n")
			.append("		and DP.DEPARTMENT_ID = D.DEPARTMENT_ID ").append("\n")
			.append("		and D.CUSTOMER_ID= PLPC.CUSTOMER_ID ").append("\n")
			.append("	and (UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) ")
											.append("\n")
			.append("	and UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ").append(" ").append("\n")
			.append("	and ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
				.append(washingProcessID > 0 ? "?)":"CB.WASHINGPROCESS_ID)")
				.append(" ").append("\n")
			.append("	and ").append(washingProcessID > 0 ? "?":"CB.WASHINGPROCESS_ID")
				.append(" not in").append(" ").append("\n")
			.append("	(select WPA.WASHINGPROCESS_ID")
				.append(" ").append("\n")
			.append("  	from WASHINGPROCESSALTERNATIVE WPA").append(" ").append("\n")
			.append(" 		where WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
			.toString();
			// Parameters are the batch id, then the size id from getSizeStarID, which lets a
			// product-list row with that size match any item size. The target id is bound twice
			// only when it is positive, because otherwise both spots hold CB.WASHINGPROCESS_ID
			// rather than a placeholder.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if(washingProcessID > 0){
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			// One offending scanned item is enough to answer false. The first statement is closed
			// before the counted query reuses the variables.
			if (rs.next())
				return false;
			DbUtils.close(rs, stmt);
			
			// check counted items 
			sqlStatement = new StringBuilder()
			.append("select CBC.CLEANROOMBATCHCOUNTCONTENT_ID \n")
			.append(" from  CLEANROOMBATCHCOUNTCONTENT  CBC, \n")
			.append("			PRODUCTLISTPERCUSTOMER PLPC, \n")
			.append("			PRODUCT                P, \n")
			.append("			CLEANROOMBATCHCUSTOMER CBCUST, \n")
			.append("			DISTRIBUTIONPOINT DP, \n")
			.append("				DEPARTMENT        D, \n ")
			.append("			CLEANROOMBATCH    CB \n")
			.append(" where CB.CLEANROOMBATCH_ID = ?").append("\n")
			.append("		and CBC.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n")
			.append("	and P.PRODUCT_ID = PLPC.PRODUCT_ID  ").append("\n")
			.append(" and CBCUST.CLEANROOMBATCHCUSTOMER_ID = CBC.CLEANROOMBATCHCUSTOMER_ID ")
			.append("\n		and CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID").append("\n")
			.append("		and CBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ").append("\n")
			.append("		and DP.DEPARTMENT_ID = D.DEPARTMENT_ID ").append("\n")
			.append("		and D.CUSTOMER_ID= PLPC.CUSTOMER_ID ").append("\n")
			.append("	and (CBC.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) ")
			.append("\n")
			.append("	and CBC.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID ").append(" ").append("\n")
			.append("	and ((NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) != ")
				.append(washingProcessID > 0 ? "?)":"CB.WASHINGPROCESS_ID)")
				.append(" ").append("\n")
			.append("	and ").append(washingProcessID > 0 ? "?":"CB.WASHINGPROCESS_ID")
				.append(" not in").append(" ").append("\n")
			.append("	(select WPA.WASHINGPROCESS_ID")
				.append(" ").append("\n")
			.append("  	from WASHINGPROCESSALTERNATIVE WPA").append(" ").append("\n")
			.append(" 		where WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)))")
			.toString();
			// The counted query reads size and finishing method from the count row's own columns
			// and reaches the batch through the batch customer, but it binds in the same way.
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, cleanroomBatchID);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if(washingProcessID > 0){
				stmt.setLong(index++, washingProcessID);
				stmt.setLong(index++, washingProcessID);
			}
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
			return false;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQLException, in which case the check
		// answers true.
		return true;
	}

	/**
	 * Returns the batch number for an id. Returns 0 when no row exists or after a handled error.
	 */
	@Override
	public long getNumber(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long number = 0;
		try {
			String sqlStatement = "select CLEANROOMBATCHNUMBER \n"+
			"  from CLEANROOMBATCH\n"+
			" where CLEANROOMBATCH_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			rs = stmt.executeQuery();
			if(rs.next())
				number = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return number;
	}
	
	/**
	 * Removes every DELIVERYVARIATIONS row of the batch. Errors go to the handler, so the caller
	 * is not told whether anything was deleted.
	 */
	public void deleteDeliveryVariations(Transaction trans, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " DELETE FROM DELIVERYVARIATIONS DV "
				+ " where DV.CLEANROOMBATCH_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Looks for the same unique item in a different batch whose status is neither 2 nor 3, and
	 * returns that batch's number, or -1 if there is none. Only the first row is used when several
	 * batches qualify.
	 */
	@Override
	public long isItemOutscanedInOtherBatch(Transaction trans, long uisiId, long cleanroomBatchID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CB.CLEANROOMBATCHNUMBER \n"+
			"  from CLEANROOMBATCHCONTENT CRBC, CLEANROOMBATCH CB\n"+
			" where CRBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
			"   and CRBC.CLEANROOMBATCH_ID <> ?\n"+
			"   and CRBC.UNIQUEITEM_ID = ?\n"+
			"   and CB.BATCHSTATUS <> ?\n"+
			"   and CB.BATCHSTATUS <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cleanroomBatchID);
			stmt.setLong(2, uisiId);
			stmt.setLong(3, 2L);
			stmt.setLong(4, 3L);
			rs = stmt.executeQuery();
			if(!rs.next())
				return -1;
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * Lists the batches holding the unique item as stubs with id and status. There is one entry
	 * per content row, and the list is empty when there are none or after a handled error.
	 */
	@Override
	public List<CleanroomBatch> getCleanroomBatchForUniqueItem(Transaction trans, long uisiId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS \n"+
			"  from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC\n"+
			" where   " +
			"  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
			"   and CBC.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uisiId);
			rs = stmt.executeQuery();
			int index = 1;
			while(rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}
	
	/**
	 * Same as getCleanroomBatchForUniqueItem, but matches content rows by RAGGEDITEM_ID.
	 */
	@Override
	public List<CleanroomBatch> getCleanroomBatchForRaggedItem(Transaction trans, long raggedItemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatch> cleanroomBatchList = new ArrayList<CleanroomBatch>();
		try {
			String sqlStatement = "select CB.CLEANROOMBATCH_ID, CB.BATCHSTATUS \n"+
			"  from CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC\n"+
			" where   " +
			"  CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n"+
			"   and CBC.RAGGEDITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, raggedItemID);
			rs = stmt.executeQuery();
			int index = 1;
			while(rs.next()) {
				index = 1;
				CleanroomBatch cleanroomBatch = new CleanroomBatch(rs.getLong(index++));
				cleanroomBatch.setBatchStatus(rs.getInt(index++));
				cleanroomBatchList.add(cleanroomBatch);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cleanroomBatchList;
	}
	
}
