package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>  implements IPDDeliveryScan {
	
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDPackingNote pdPackingNote;
	
	public PDDeliveryScan(){ 
		// The 25 placeholders follow this column order. createStatament binds them by position, so
		// any column added here must be added there at the same position.
		CREATE = "insert into DELIVERYSCAN (businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id " +
		"	, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id " +
		"	, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id " +
		"	, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
		"	, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 

		// Positions 1 to 25 match CREATE. The three key placeholders in the where clause follow at
		// 26 to 28.
		STORE = "update DELIVERYSCAN set businessunit_id = ?, scantimestamp = ?, uniqueitem_link_id = ?, customer_link_id = ?, weareremployment_link_id = ?,  " +
		"	distributionpoint_link_id = ?, deliverypoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, routecontrol_id = ?,  " +
		"	packingnote_id = ?, fromstock = ?, previousstay_id = ?, systemuser_id = ?, timestamp = ?, reasoncode_id = ?,  " +
		"	plantdepartment_id = ?, chargewashing = ?, locker_id = ?, batchnumber = ?, outscannodelivery = ?, internalprocessingbu_id = ?, PLANNEDDELIVERYDATE = ?, SCANSTATION = ?   where businessunit_id = ? and  " +
		"        scantimestamp = ? and  " +
		"        uniqueitem_link_id = ? ";
		
		LOAD = "select businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id " +
		"	, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id " +
		"	, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id " +
		"	, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION from DELIVERYSCAN where businessunit_id = ?  and " +
		"	scantimestamp = ?  and " +
		"	uniqueitem_link_id = ? ";
		
		// A row is identified by business unit, scan timestamp and unique item link together.
		REMOVE = "delete from DELIVERYSCAN where businessunit_id = ? and scantimestamp = ? and uniqueitem_link_id = ?";
	}
	
	@Override
	public ArrayList<DeliveryScan> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> scans =  null;
		try {
			// WHERE 0=0 lets every criterion be appended with AND, whether or not any criteria are
			// present.
			String sqlStatement =  "SELECT BUSINESSUNIT_ID, SCANTIMESTAMP, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, " +
			"       DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, " +
			"       ROUTECONTROL_ID, PACKINGNOTE_ID, FROMSTOCK, PREVIOUSSTAY_ID, " +
			"       SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID,  PLANTDEPARTMENT_ID, CHARGEWASHING, LOCKER_ID, BATCHNUMBER, OUTSCANNODELIVERY, INTERNALPROCESSINGBU_ID, PLANNEDDELIVERYDATE" +
			" FROM DELIVERYSCAN" +
			" WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			// Ordering and variable binding apply only when criteria are given. Without criteria
			// every row is returned in no defined order.
			if (sqlWhere != null){
				sqlStatement =  sqlStatement.concat(" AND " + sqlWhere);
				sqlStatement =  sqlStatement.concat("order by DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, " +
						"SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID");
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only serves as the initial capacity. The list still grows to hold
			// every row.
			scans =  new ArrayList<DeliveryScan>(rs.getFetchSize());
			setDeliveryScansFields(rs, scans);		
		} catch (Exception e) {	
			// Errors are passed to the handler. If it returns, scans may still be null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return scans;
	}

	/**
	 * Maps each row of the getCollection query to a new DeliveryScan, by column position, and
	 * appends it to scans.
	 */
	private void setDeliveryScansFields(ResultSet rs, ArrayList<DeliveryScan> scans)
			throws SQLException {
		while (rs.next()) {
			long id = rs.getLong(1);
			DeliveryScan deliveryscan = new DeliveryScan();
			deliveryscan.setBusinessUnit(new BusinessUnit(rs.getLong(1)));
			deliveryscan.setScanTimeStamp(rs.getTimestamp(2));
			deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(3)));
			deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(4)));
			id = rs.getLong(5);
			// wasNull must be checked right after the getLong it refers to, because getLong
			// returns 0 for SQL NULL. Optional links become null instead of a link with id 0.
			if (rs.wasNull()) deliveryscan.setWearerEmploymentLink(null);
			else deliveryscan.setWearerEmploymentLink(new WearerEmploymentLink(id));				
			deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(6)));
			id = rs.getLong(7);
			if (rs.wasNull()) deliveryscan.setDeliveryPointLink(null);
			else deliveryscan.setDeliveryPointLink(new DeliveryPointLink(id));				
			deliveryscan.setProductLink(new ProductLink(rs.getLong(8)));
			deliveryscan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(9)));
			deliveryscan.setFinishingMethod(new FinishingMethod(rs.getLong(10)));
			long routeControlID = rs.getLong(11);
			if (rs.wasNull()) deliveryscan.setRouteControl(null);
			else deliveryscan.setRouteControl(new RouteControl(routeControlID));
			long packingNoteID = rs.getLong(12);
			if (rs.wasNull()) deliveryscan.setPackingNote(null);
			else deliveryscan.setPackingNote(new PackingNote(packingNoteID));
			// A null or non-"Y" value in column 13 yields false.
			deliveryscan.setFromStock("Y".equals(rs.getString(13)));
			long linkID = rs.getLong(14);
			if ( rs.wasNull() ) deliveryscan.setPreviousStay(null);
			else deliveryscan.setPreviousStay(new Stay(linkID));
			deliveryscan.setSystemUserID(rs.getLong(15));
			deliveryscan.setTimestamp(rs.getTimestamp(16));
			linkID = rs.getLong(17);
			if(rs.wasNull()) deliveryscan.setReasonCode(null);
			else deliveryscan.setReasonCode(new ReasonCode(linkID));
			linkID = rs.getLong(18);			
			if ( rs.wasNull() ) deliveryscan.setPlantDepartment(null);
			else deliveryscan.setPlantDepartment(new PlantDepartment(linkID));
			deliveryscan.setChargeWashing(rs.getString(19).equals("Y"));
			long lockerID = rs.getLong(20);
			if (rs.wasNull()) deliveryscan.setLocker(null);
			else deliveryscan.setLocker(new Locker(lockerID));
  			deliveryscan.setBatchnumber(rs.getString(21));
  			deliveryscan.setOutScanNoDelivery(rs.getInt(22));
  			long internalProcessingBUID = rs.getLong(23);
  			if (rs.wasNull()) deliveryscan.setInternalProcessingBU(null);
  			else deliveryscan.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
			// Columns from 24 on are read with a running index so that later columns can be added
			// in order.
			int idx = 24;
			deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
			scans.add(deliveryscan);
			
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryScan po) throws Exception {
		ResultSet rs = null;
		try {
			DeliveryScan deliveryscan = (DeliveryScan)po;
			stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
			// Key columns are bound in the same order as the where clause of LOAD: business unit,
			// scan timestamp, unique item. The scan timestamp has its milliseconds removed before
			// it is compared.
			stmt.setTimestamp(2, ABSUtil.removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(3, deliveryscan.getUniqueItemLink().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				deliveryscan.setBusinessUnit(new BusinessUnit(id));
				deliveryscan.setScanTimeStamp(rs.getTimestamp(2));
				deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(3)));
				deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(4)));
				id = rs.getLong(5);
				if (rs.wasNull()) deliveryscan.setWearerEmploymentLink(null);
				else deliveryscan.setWearerEmploymentLink(new WearerEmploymentLink(id));				
				deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(6)));
				id = rs.getLong(7);
				if (rs.wasNull()) deliveryscan.setDeliveryPointLink(null);
				else deliveryscan.setDeliveryPointLink(new DeliveryPointLink(id));				
				deliveryscan.setProductLink(new ProductLink(rs.getLong(8)));
				deliveryscan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(9)));
				deliveryscan.setFinishingMethod(new FinishingMethod(rs.getLong(10)));
				long routeControlID = rs.getLong(11);
				if (rs.wasNull()) deliveryscan.setRouteControl(null);
				else deliveryscan.setRouteControl(new RouteControl(routeControlID));
				long packingNoteID = rs.getLong(12);
				if ( rs.wasNull() ) deliveryscan.setPackingNote(null);
				else deliveryscan.setPackingNote(new PackingNote(packingNoteID));
				deliveryscan.setFromStock("Y".equals(rs.getString(13)));
				long linkID = rs.getLong(14);
				if ( rs.wasNull() ) deliveryscan.setPreviousStay(null);
				else deliveryscan.setPreviousStay(new Stay(linkID));				
				deliveryscan.setSystemUserID(rs.getLong(15));
				deliveryscan.setTimestamp(rs.getTimestamp(16));
				linkID = rs.getLong(17);
				if(rs.wasNull()) deliveryscan.setReasonCode(null);
				else deliveryscan.setReasonCode(new ReasonCode(linkID));
				linkID = rs.getLong(18);			
				if ( rs.wasNull() ) deliveryscan.setPlantDepartment(null);
				else deliveryscan.setPlantDepartment(new PlantDepartment(linkID));
				deliveryscan.setChargeWashing(rs.getString(19).equals("Y"));
				long lockerID = rs.getLong(20);
				if (rs.wasNull()) deliveryscan.setLocker(null);
				else deliveryscan.setLocker(new Locker(lockerID));
				deliveryscan.setBatchnumber(rs.getString(21));
				deliveryscan.setOutScanNoDelivery(rs.getInt(22));
				long internalProcessingBUID = rs.getLong(23);
				if (rs.wasNull()) deliveryscan.setInternalProcessingBU(null);
				else deliveryscan.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
				// Columns from 24 on are read with a running index. Here it also reads SCANSTATION
				// at position 25, which LOAD selects.
				int idx = 24;
				deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
				deliveryscan.setScanStation(rs.getString(idx++));
			} else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(Transaction trans, DeliveryScan po) throws ServerArchipelException{
		DeliveryScan deliveryscan = (DeliveryScan)po;
	}
	
	/**
	 * Shared by create and store. createOperation decides whether the key where clause is bound
	 * and whether zero updated rows is an error.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		DeliveryScan deliveryscan = (DeliveryScan)po;
		createStatament(stmt, sysUserID, createOperation, deliveryscan);
		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND, so storing a scan whose key
		// is not in the table fails. An insert never takes this path.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The key is made of values the caller supplies, so there is no generated id to return and
		// 0 is always returned.
		return 0;
	}

	/**
	 * Binds the 25 column values by position in CREATE/STORE order. Nullable links are bound as
	 * NUMERIC nulls.
	 */
	private void createStatament(PreparedStatement stmt, long sysUserID,
			boolean createOperation, DeliveryScan deliveryscan)
			throws SQLException {
		stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
		stmt.setTimestamp(2, deliveryscan.getScanTimeStamp());
		stmt.setLong(3, deliveryscan.getUniqueItemLink().getID());
		stmt.setLong(4, deliveryscan.getCustomerLink().getID());
		if (deliveryscan.getWearerEmploymentLink() != null) stmt.setLong(5, deliveryscan.getWearerEmploymentLink().getID());
		else stmt.setNull(5, Types.NUMERIC);
		stmt.setLong(6, deliveryscan.getDistributionPointLink().getID());
		if (deliveryscan.getDeliveryPointLink() != null) stmt.setLong(7, deliveryscan.getDeliveryPointLink().getID());
		else stmt.setNull(7, Types.NUMERIC);
		stmt.setLong(8, deliveryscan.getProductLink().getID());
		stmt.setLong(9, deliveryscan.getSizeDefinitionLink().getID());
		stmt.setLong(10, deliveryscan.getFinishingMethod().getID());
		if (deliveryscan.getRouteControl() != null) stmt.setLong(11, deliveryscan.getRouteControl().getID());
		else stmt.setNull(11, Types.NUMERIC);
		if (deliveryscan.getPackingNote() != null) stmt.setLong(12, deliveryscan.getPackingNote().getID());
		else stmt.setNull(12, Types.NUMERIC);
		// Booleans are stored as "Y"/"N". Reading treats anything other than "Y" as false.
		stmt.setString(13, deliveryscan.isFromStock() ? "Y" : "N");
		if ( deliveryscan.getPreviousStay() != null ) stmt.setLong(14, deliveryscan.getPreviousStay().getID());
		else stmt.setNull(14, Types.NUMERIC);
		// The writing user comes from the caller, not from the object, so a store overwrites the
		// previous user.
		stmt.setLong(15, sysUserID);
		// The row timestamp is always taken from the server clock at write time. Any timestamp
		// held on the object is ignored on create and on update.
		stmt.setTimestamp(16, new Timestamp(System.currentTimeMillis()));
		if (deliveryscan.getReasonCode() == null) stmt.setNull(17, Types.NUMERIC);
		else stmt.setLong(17, deliveryscan.getReasonCode().getID());
		if (deliveryscan.getPlantDepartment() == null) stmt.setNull(18, Types.NUMERIC);
		else stmt.setLong(18, deliveryscan.getPlantDepartment().getID());
		stmt.setString(19, deliveryscan.isChargeWashing() ? "Y" : "N");
		if (deliveryscan.getLocker() == null) stmt.setNull(20, Types.NUMERIC);
		else stmt.setLong(20, deliveryscan.getLocker().getID());
		stmt.setString(21, deliveryscan.getBathcnumber());
		stmt.setInt(22, deliveryscan.getOutScanNoDelivery());
		if (deliveryscan.getInternalProcessingBU() == null) stmt.setNull(23, Types.NUMERIC);
		else stmt.setLong(23, deliveryscan.getInternalProcessingBU().getID());
		int idx = 24;
		stmt.setDate(idx++, deliveryscan.getPlannedDeliveryDate());
		stmt.setString(idx++, deliveryscan.getScanStation());

		// an update also binds the key columns of its where clause
		if (!createOperation) {
			stmt.setLong(idx++, deliveryscan.getBusinessUnit().getID());
			// The key timestamp goes through the same millisecond removal as in loadInfo, so an
			// update finds the row that a load of the same object would find.
			stmt.setTimestamp(idx++, ABSUtil.removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}	
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	@Override
	public void setDeliveryScansToProcess(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long packingNoteID, long plantDepartmentID) throws ServerArchipelException {
			// Delegates with a null final argument.
			setDeliveryScansToProcess(trans, businessUnitID, distributionPointID, deliveryPointID,
			routeControlID, packingNoteID, plantDepartmentID, null);
	}	
	
}
