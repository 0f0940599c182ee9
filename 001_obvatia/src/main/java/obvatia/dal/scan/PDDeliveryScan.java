/*
 * Reads and writes DELIVERYSCAN rows and builds the summaries and assignments that put unpacked
 * scans on packing notes; each row is a scan of a unique item, keyed by business unit, scan
 * timestamp and unique item. A scan counts as unpacked while packingnote_id is NULL or 0.
 * setDeliveryScansToProcess and updatePNDeliveryScans fill that column, and the cancel, outscan
 * and repair methods clear, update or delete rows. getAllNotProcessedDeliveryScans gathers
 * settings, license modules and criteria, then hands shared SQL fragments to one of four private
 * tab builders. Each positional bind must follow the order in which its SQL text was assembled.
 */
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
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import java.sql.Date;
import java.util.Iterator;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Address;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.bl.session.AppServer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import java.text.SimpleDateFormat;
import obvatia.bl.POUpdateInfo;
import obvatia.exceptions.RecordChangedException;

/**
 * Final Spring repository bean for DELIVERYSCAN. The LOAD, STORE and REMOVE statements identify a
 * row by businessunit_id, scantimestamp and uniqueitem_link_id, in that order. createStatament,
 * loadInfo and updatePNDeliveryScans bind the scan timestamp through ABSUtil.removeMilliseconds,
 * so their lookups match what was written. Several other methods bind the timestamp exactly as an
 * object read from the database holds it.
 */
@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>  implements IPDDeliveryScan {
	
	/**
	 * Delegate whose loadAll supplies the packing note lines that setDeliveryScansToProcess walks;
	 * each line gives one update of the matching unpacked scans.
	 */
	private IPDPackingNoteLine pdPackingNoteLine;
	/**
	 * Delegate used by getDeliveryScansPerWearerToInvoice to fetch a size description in the plant
	 * language when the language-specific subselect yields NULL.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Delegate that resolves the plant of a business unit. getDeliveryScansForDeliveryNote uses it
	 * for the processing plant and, with internal calculation, for the internal plant.
	 */
	private IPDBusinessUnit pdBusinessUnit;
	/**
	 * Delegate that returns the delivery date of a packing note, called once the latest scan of an
	 * item is found to be packed.
	 */
	private IPDPackingNote pdPackingNote;
	
	/**
	 * Fills the four inherited statement texts. CREATE lists 25 columns in the same order in which
	 * createStatament binds positions 1 to 25.
	 */
	public PDDeliveryScan(){ 
		CREATE = "insert into DELIVERYSCAN (businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id " +
		"	, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id " +
		"	, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id " +
		"	, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
		"	, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 

		// Sets the same 25 columns as CREATE and adds the three key columns as positions 26 to 28.
		// createStatament binds those three only when createOperation is false.
		STORE = "update DELIVERYSCAN set businessunit_id = ?, scantimestamp = ?, uniqueitem_link_id = ?, customer_link_id = ?, weareremployment_link_id = ?,  " +
		"	distributionpoint_link_id = ?, deliverypoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, routecontrol_id = ?,  " +
		"	packingnote_id = ?, fromstock = ?, previousstay_id = ?, systemuser_id = ?, timestamp = ?, reasoncode_id = ?,  " +
		"	plantdepartment_id = ?, chargewashing = ?, locker_id = ?, batchnumber = ?, outscannodelivery = ?, internalprocessingbu_id = ?, PLANNEDDELIVERYDATE = ?, SCANSTATION = ?   where businessunit_id = ? and  " +
		"        scantimestamp = ? and  " +
		"        uniqueitem_link_id = ? ";
		
		// Same 25 columns as CREATE, in the same order, so loadInfo reads position n as the column
		// createStatament binds at n. The three placeholders are the key, and loadInfo binds them
		// from the object.
		LOAD = "select businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id " +
		"	, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id " +
		"	, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id " +
		"	, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION from DELIVERYSCAN where businessunit_id = ?  and " +
		"	scantimestamp = ?  and " +
		"	uniqueitem_link_id = ? ";
		
		// Deletes one row by the full three-column key.
		REMOVE = "delete from DELIVERYSCAN where businessunit_id = ? and scantimestamp = ? and uniqueitem_link_id = ?";
	}
	
	/**
	 * Returns the scans that match the criteria, mapped by setDeliveryScansFields. The select
	 * carries 24 columns, the CREATE list without SCANSTATION, and their positions must match what
	 * the mapper reads. Criteria come from the inherited getSQLWhere and doBindVariables; with no
	 * criteria, every row of the table is read. If an exception is raised before the list is
	 * created, null is returned after the handler runs.
	 */
	@Override
	public ArrayList<DeliveryScan> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> scans =  null;
		try {
			// The always-true 0=0 lets the optional criteria text be joined with a plain AND.
			String sqlStatement =  "SELECT BUSINESSUNIT_ID, SCANTIMESTAMP, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, " +
			"       DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, " +
			"       ROUTECONTROL_ID, PACKINGNOTE_ID, FROMSTOCK, PREVIOUSSTAY_ID, " +
			"       SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID,  PLANTDEPARTMENT_ID, CHARGEWASHING, LOCKER_ID, BATCHNUMBER, OUTSCANNODELIVERY, INTERNALPROCESSINGBU_ID, PLANNEDDELIVERYDATE" +
			" FROM DELIVERYSCAN" +
			" WHERE 0=0 ";
			// A null where text means no criteria. In that case neither the order by nor any bind
			// variable is added, and unfiltered rows come back in database order.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null){
				sqlStatement =  sqlStatement.concat(" AND " + sqlWhere);
				sqlStatement =  sqlStatement.concat("order by DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, " +
						"SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID");
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only gives the list its initial capacity; the mapper appends every
			// row regardless of it.
			scans =  new ArrayList<DeliveryScan>(rs.getFetchSize());
			setDeliveryScansFields(rs, scans);		
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return scans;
	}

	/**
	 * Appends one DeliveryScan for each remaining row of rs, reading positions 1 to 24 as listed
	 * in getCollection. Nullable link columns are read with getLong and then wasNull, because
	 * getLong returns 0 for SQL NULL. This keeps a NULL route control, packing note, stay, reason
	 * code, plant department, locker or internal business unit as a null reference rather than an
	 * object with id 0. Columns 1 to 4, 6 and 8 to 10 are wrapped without that check. The caller
	 * owns and closes rs.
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
			// fromstock is read with "Y".equals, so NULL or any other value gives false.
			// chargewashing at position 19 calls equals on the string it reads, so that column
			// needs a value.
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
			// Position 24 is the planned delivery date and the last column this mapper reads, so
			// scanStation stays unset on the objects it builds.
			int idx = 24;
			deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
			scans.add(deliveryscan);
			
		}
	}

	/**
	 * Fills an existing scan from the LOAD statement the caller prepared. The key is bound from
	 * the object itself, with the scan timestamp passed through the same millisecond removal that
	 * createStatament uses. Every column, including SCANSTATION at 25, is then copied back over
	 * the object's fields. A missing row raises an SQLException whose error code is
	 * ExceptionHandlerServer.NO_DATA_FOUND. Only the result set is closed here; the statement
	 * stays with the caller.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryScan po) throws Exception {
		ResultSet rs = null;
		try {
			DeliveryScan deliveryscan = po;
			stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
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
				int idx = 24;
				deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
				deliveryscan.setScanStation(rs.getString(idx++));
			} else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * No related objects are read for a delivery scan; the call leaves both the database and the
	 * object untouched.
	 */
	@Override
	public void loadDetails(Transaction trans, DeliveryScan po) throws ServerArchipelException{
		DeliveryScan deliveryscan = po;
	}
	
	/**
	 * Shared body of create and store: binds every column through createStatament and runs the
	 * statement. An update that touches no row raises SQLException with the NO_DATA_FOUND code, so
	 * a store on a key that does not exist fails rather than passing silently; an insert gets no
	 * such check. The key is composite and supplied by the caller, so 0 is returned in place of a
	 * generated id.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		DeliveryScan deliveryscan = (DeliveryScan)po;
		createStatament(stmt, sysUserID, createOperation, deliveryscan);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return 0;
	}

	/**
	 * Binds a scan to CREATE or STORE by position. Optional links are written with setNull of type
	 * NUMERIC when absent, and flags are written as the strings Y and N. The planned delivery date
	 * and scan station take positions 24 and 25 through idx. Mandatory links (business unit,
	 * unique item, customer, distribution point, product, size, finishing method) are dereferenced
	 * directly, so the scan must carry them. batchInsertDeliveryScans also uses this method with
	 * CREATE.
	 */
	private void createStatament(PreparedStatement stmt, long sysUserID,
			boolean createOperation, DeliveryScan deliveryscan)
			throws SQLException {
		stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
		// stored without milliseconds, as the key lookups (loadInfo, store) bind it
		stmt.setTimestamp(2, ABSUtil.removeMilliseconds(deliveryscan.getScanTimeStamp()));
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
		stmt.setString(13, deliveryscan.isFromStock() ? "Y" : "N");
		if ( deliveryscan.getPreviousStay() != null ) stmt.setLong(14, deliveryscan.getPreviousStay().getID());
		else stmt.setNull(14, Types.NUMERIC);
		// Columns 15 and 16 record the writing user and the wall-clock time of the write, not
		// values held on the scan object; the moment of the scan stays in column 2.
		stmt.setLong(15, sysUserID);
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
			stmt.setTimestamp(idx++, ABSUtil.removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}	
	}

	/**
	 * Insert path. Failures of the insert surface from executeUpdate, and the return value is 0.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Update path keyed by business unit, millisecond-free scan timestamp and unique item; when no
	 * row matches, NO_DATA_FOUND is raised.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * Overload without a date, so the condition on the unique item's planned delivery date is not
	 * added.
	 */
	@Override
	public void setDeliveryScansToProcess(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long packingNoteID, long plantDepartmentID) throws ServerArchipelException {
			setDeliveryScansToProcess(trans, businessUnitID, distributionPointID, deliveryPointID,
			routeControlID, packingNoteID, plantDepartmentID, null);
	}	
	

    /**
     * Assigns unpacked scans to packing note packingNoteID, with one update per line that
     * pdPackingNoteLine loads. Each update matches business unit, distribution point, delivery
     * point and the line's product, size and finishing method, plus the optional filters. A null
     * or empty line list leaves every scan untouched. Both statements are prepared once and
     * rebound for each line.
     */
    @Override
    public void setDeliveryScansToProcess(Transaction trans, long businessUnitID,
                                          long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID,
                                          long plantDepartmentID, Date date) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt1 = null, stmt2 = null;

        try {

            ArrayList pnl = pdPackingNoteLine.loadAll(trans, packingNoteID);
            PackingNoteLine pl = null;

            int idx;

            if (pnl != null && pnl.size() > 0) {

                String sqlStatement1 = "update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ "
                        + "deliveryscan set packingnote_id = ?, "
                        + "timestamp = ?, "
                        + "SYSTEMUSER_ID = ? "
                        + "where "
                        + "businessunit_id = ? "
                        + "and nvl(packingnote_id, 0) = 0 "
                        + "and distributionpoint_link_id = ? "
                        + "and deliverypoint_link_id = ? "
                        + "and product_link_id = ? "
                        + "and sizedefinition_link_id = ? "
                        + "and finishingmethod_id = ? ";

                String sqlStatement2 = "update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ "
                        + "deliveryscan set packingnote_id = ?, "
                        + "timestamp = ?, "
                        + "SYSTEMUSER_ID = ?, "
                        + "chargewashing = ? "
                        + "where "
                        + "businessunit_id = ? "
                        + "and nvl(packingnote_id, 0) = 0 "
                        + "and distributionpoint_link_id = ? "
                        + "and deliverypoint_link_id = ? "
                        + "and product_link_id = ? "
                        + "and sizedefinition_link_id = ? "
                        + "and finishingmethod_id = ? ";

                // Optional filters are appended in a fixed order: plant department, route control,
                // date. The loop binds them in that same order from position 10 (stmt1) or 11
                // (stmt2). A route control of -2 adds a NULL-or-0 test with no placeholder.
                // Example: plant department 5, route control -2 and a date give stmt1 the value 5
                // at position 10 and the date at position 11.
                if (plantDepartmentID > 0) {
                    sqlStatement1 += "and plantdepartment_id = ? ";
                    sqlStatement2 += "and plantdepartment_id = ? ";
                }

                if (routeControlID > 0) {
                    sqlStatement1 += "and routecontrol_id = ? ";
                    sqlStatement2 += "and routecontrol_id = ? ";
                }

                if (routeControlID == -2) {
                    sqlStatement1 += "and nvl(routecontrol_id, 0) = 0 ";
                    sqlStatement2 += "and nvl(routecontrol_id, 0) = 0 ";
                }

                // With a date, scans whose unique item has a planned delivery date after it are
                // left unassigned.
                if (date != null) {
                    sqlStatement1 += " and not exists" + "(select 1 from uniqueitem ui"
                            + " where ui.uniqueitem_id = uniqueitem_link_id"
                            + " and ui.planneddeliverydate > ?) ";
                    sqlStatement2 += " and not exists" + "(select 1 from uniqueitem ui"
                            + " where ui.uniqueitem_id = uniqueitem_link_id"
                            + " and ui.planneddeliverydate > ?) ";
                }

                stmt1 = con.prepareStatement(sqlStatement1);
                stmt2 = con.prepareStatement(sqlStatement2);

                Iterator it = pnl.iterator();
                while (it.hasNext()) {
                    pl = (PackingNoteLine) it.next();

                    // When all three no-charge counts are 0 or below, the scans are assigned and
                    // keep their charge-washing flag.
                    if (pl.getNoChargeActiveSeason() <= 0
                            && pl.getNoChargeFirstIssue() <= 0
                            && pl.getNoChargeFirstIssueCog() <= 0) {
                        stmt1.setLong(1, packingNoteID);
                        stmt1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt1.setLong(3, trans.getSysUserID());
                        stmt1.setLong(4, businessUnitID);
                        stmt1.setLong(5, distributionPointID);
                        stmt1.setLong(6, deliveryPointID);
                        stmt1.setLong(7, pl.getProduct().getID());
                        stmt1.setLong(8, pl.getSizeDefinition().getID());
                        stmt1.setLong(9, pl.getFinishingMethod().getID());

                        idx = 10;
                        if (plantDepartmentID > 0)
                            stmt1.setLong(idx++, plantDepartmentID);
                        if (routeControlID > 0)
                            stmt1.setLong(idx++, routeControlID);
                        if (date != null) {
                            stmt1.setDate(idx++, date);
                        }

                        stmt1.executeUpdate();
                    } else {
                        // A line with any no-charge count above 0 assigns its scans and also
                        // writes chargewashing N on them.
                        stmt2.setLong(1, packingNoteID);
                        stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt2.setLong(3, trans.getSysUserID());
                        stmt2.setString(4, "N");
                        stmt2.setLong(5, businessUnitID);
                        stmt2.setLong(6, distributionPointID);
                        stmt2.setLong(7, deliveryPointID);
                        stmt2.setLong(8, pl.getProduct().getID());
                        stmt2.setLong(9, pl.getSizeDefinition().getID());
                        stmt2.setLong(10, pl.getFinishingMethod().getID());
                        idx = 11;
                        if (plantDepartmentID > 0)
                            stmt2.setLong(idx++, plantDepartmentID);
                        if (routeControlID > 0)
                            stmt2.setLong(idx++, routeControlID);
                        if (date != null)
                            stmt2.setDate(idx++, date);

                        stmt2.executeUpdate();
                    }

                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt1 != null)
                    stmt1.close();
                if (stmt2 != null)
                    stmt2.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns five SQL fragments in a fixed order: select columns, from tables, where conditions,
     * group by and order by. With perProduct false all five are empty strings, so callers can
     * concatenate them unconditionally. The where fragment adds placeholders for customer, route
     * control, department, distribution point and delivery point, each only when its id is above
     * 0. Callers must bind them in exactly that order, after their other parameters.
     */
    private String[] getProductSqlStrings(Language language, boolean perProduct,
                                          long routeControlId, long customerId, long departmentId,
                                          long distributionPointId, long deliveryPointId) {

        String sqlProductsColumns = "";
        String sqlProductsTables = "";
        String sqlProductsWhere = "";
        String sqlProductsGroupBy = "";
        String sqlProductsOrderBy = "";

        if (perProduct) {
            // The product description comes from the inherited description subselect with the
            // language id inlined as text, so it adds no placeholder.
            sqlProductsColumns = "       , d.product_link_id,  p.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("d.product_link_id", "PRODUCT", language.getID() + "")
                    + " proddesc \n ";
            // The department filter needs DISTRIBUTIONPOINT_LINK to reach the department, so that
            // table is joined only when departmentId is above 0.
            sqlProductsTables = " , product p "
                    + (departmentId > 0 ? ", DISTRIBUTIONPOINT_LINK dLink " : "") + "\n";
            sqlProductsWhere = "      and d.product_link_id = p.product_id \n";
            if (customerId > 0) {
                sqlProductsWhere += "      and d.customer_link_id = ? \n";
            }
            if (routeControlId > 0) {
                sqlProductsWhere += "      and d.routecontrol_id = ? \n";
            }

            // A route control of -2 selects scans without a route control and adds no placeholder;
            // any value above 0 filters on that route control.
            if (routeControlId == -2) {
                sqlProductsWhere += "      and nvl(d.routecontrol_id, 0) = 0 \n";
            }

            if (departmentId > 0) {
                sqlProductsWhere += "      and d.DISTRIBUTIONPOINT_LINK_ID = dLink.DISTRIBUTIONPOINT_LINK_ID \n";
                sqlProductsWhere += "      and dLink.DEPARTMENT_LINK_ID = ? \n";
            }

            if (distributionPointId > 0) {
                sqlProductsWhere += "      and d.distributionpoint_link_id = ? \n";
            }

            if (deliveryPointId > 0) {
                sqlProductsWhere += "      and d.deliverypoint_link_id = ? \n";
            }
            sqlProductsGroupBy = "      , d.product_link_id, p.code \n";
            sqlProductsOrderBy = "      , d.product_link_id \n";

        }

        String[] str = new String[5];
        str[0] = sqlProductsColumns;
        str[1] = sqlProductsTables;
        str[2] = sqlProductsWhere;
        str[3] = sqlProductsGroupBy;
        str[4] = sqlProductsOrderBy;

        return str;

    }

    /**
     * Builds the tab that groups unpacked scans by customer, distribution point and delivery
     * point, and with scanByRoute also by route. Inner query x groups deliveryscan rows using the
     * counts from the caller's fragments. The outer query joins customer, distribution point,
     * department and delivery point for numbers and descriptions, ordered by customer number.
     * Placeholders are bound in text order: business unit, internal business unit, plant
     * department filter, optional date pair, then per-product filters. Returns null after an
     * error.
     */
    private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_All(Transaction trans,
                                                                            boolean scanByRoute, boolean hasInternalCalc,
                                                                            String sqlTotalNumberOfPieces,
                                                                            String sqlTotalNotDelivered,
                                                                            String sqlNotDeliveredCOG,
                                                                            String sqlBusinessUnits,
                                                                            String sqlDepartments,
                                                                            Date date,
                                                                            long processingBusinessUnitID,
                                                                            long internalBusinessUnitID,
                                                                            long processingPlantID,
                                                                            long internalPlantID,
                                                                            long plantDepartmentID,
                                                                            int plantDepartmentSelection,
                                                                            boolean perProduct,
                                                                            long routeControlId,
                                                                            long customerId,
                                                                            long departmentId,
                                                                            long distributionPointId,
                                                                            long deliveryPointId) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<DeliveryScan> ret = new ArrayList<>();

        try {

            String sqlStatement = "";
            int idx;
            long id;

            Language language = getSession().getCurrentLanguage();

            String[] sqlProducts = getProductSqlStrings(language, perProduct,
                    routeControlId, customerId, departmentId,
                    distributionPointId, deliveryPointId);

            String sqlProductsColumns = sqlProducts[0];
            String sqlProductsTables = sqlProducts[1];
            String sqlProductsWhere = sqlProducts[2];
            String sqlProductsGroupBy = sqlProducts[3];

            sqlStatement = "select x.customer_link_id, c.customernumber, c.name, \n"
                    + "       x.calcdeldate, \n"
                    + "       x.distributionpoint_link_id, \n"
                    + "       dp.distributionpointnumber, \n"
                    + "       dp.description, \n"
                    + "       dep.department_id, \n"
                    + "       dep.departmentnumber, \n"
                    + "       dep.description,\n"
                    + "       x.deliverypoint_link_id, \n"
                    + "       dlp.code, \n"
                    + "       dlp.description \n";

            if (scanByRoute) {
                sqlStatement += "       , x.routecontrol_id \n"
                        + "       ,x.routenumber\n"
                        + "       ,x.rdescription \n";
            }

            sqlStatement += "       , x.TotalNumberOfPieces \n"
                    + "       , x.TotalNotDelivered \n"
                    + "       , x.TotalNotDeliveredCOG \n"
                    + (perProduct ? ", x.product_link_id, x.code, x.proddesc \n" : "");

            // The calculated delivery date is the scan's planned date, or the driving date of its
            // route control when the scan has none. Route control and route are outer-joined, so
            // unrouted scans stay in the result.
            sqlStatement += "from   (select d.customer_link_id, \n"
                    + "                coalesce(d.planneddeliverydate, rc.drivingdate) calcdeldate,\n"
                    + "                d.distributionpoint_link_id, d.deliverypoint_link_id "
                    + (scanByRoute ? ", d.routecontrol_id, r.routenumber, max(r.description) rdescription\n" : "")
                    + sqlTotalNumberOfPieces
                    + " TotalNumberOfPieces \n"
                    + sqlTotalNotDelivered
                    + " TotalNotDelivered \n"
                    + sqlNotDeliveredCOG
                    + " TotalNotDeliveredCOG \n"
                    + sqlProductsColumns
                    + "         from   deliveryscan d\n"
                    + "         left   outer join(routecontrol rc\n"
                    + "         join   route r\n"
                    + "         on     r.route_id = rc.route_id) on rc.routecontrol_id = d.routecontrol_id\n"
                    + sqlProductsTables
                    + " where nvl(d.packingnote_id, 0) = 0 \n"
                    + sqlBusinessUnits
                    + sqlDepartments;

            // if scan by route then an additional filter is needed to filter the delivery date
            if (scanByRoute && date != null) {
                // The third coalesce argument is bound to ABSUtil.getABSMinDate, so a scan with
                // neither a planned nor a driving date passes any date bound.
                sqlStatement += "\n" + "     and  coalesce(d.planneddeliverydate, rc.drivingdate, ?) <= ? \n";
            }

            // The group by also lists d.planneddeliverydate and rc.drivingdate, so one location
            // can yield several rows, one per distinct pair of those dates.
            sqlStatement += sqlProductsWhere
                    + "         group  by d.customer_link_id, d.distributionpoint_link_id, d.deliverypoint_link_id,\n"
                    + "                   d.routecontrol_id, r.routenumber, d.planneddeliverydate, rc.drivingdate\n"
                    + (perProduct ? sqlProductsGroupBy : "") + " ) x \n";

            sqlStatement += " join deliverypoint dlp on dlp.deliverypoint_id = x.deliverypoint_link_id\n"
                    + " join customer_link c on c.customer_link_id = x.customer_link_id\n"
                    + " join distributionpoint dp\n"
                    + "    on dp.distributionpoint_id = x.distributionpoint_link_id\n"
                    + " join department dep\n"
                    + "    on dep.department_id = dp.department_id\n"
                    + "order by c.customernumber, x.distributionpoint_link_id, x.deliverypoint_link_id \n"
                    + (perProduct ? ", x.code" : "");

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, processingBusinessUnitID);
            if (hasInternalCalc)
                stmt.setLong(idx++, internalBusinessUnitID);

            // PDUniqueItem.bindVariablesForPlantDepartmentFilter binds the placeholders of the
            // sqlDepartments fragment and returns the next free index. A selection of -1 means the
            // caller built no department fragment, so nothing is bound.
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, idx,
                        plantDepartmentSelection, hasInternalCalc, plantDepartmentID,
                        plantDepartmentID, processingPlantID, internalPlantID,
                        this.getSession().getCurrentBusinessUnit().getPlant().getID());
            }

            // if scan by route then an additional filter is needed to filter the delivery date
            if (scanByRoute && date != null) {
                stmt.setDate(idx++, ABSUtil.getABSMinDate());
                stmt.setDate(idx++, date);
            }

            // These binds follow the order in which getProductSqlStrings appended its conditions;
            // that where fragment is non-empty only when perProduct is set.
            if (perProduct) {
                if (customerId > 0)
                    stmt.setLong(idx++, customerId);
                if (routeControlId > 0)
                    stmt.setLong(idx++, routeControlId);
                if (departmentId > 0)
                    stmt.setLong(idx++, departmentId);
                if (distributionPointId > 0)
                    stmt.setLong(idx++, distributionPointId);
                if (deliveryPointId > 0)
                    stmt.setLong(idx++, deliveryPointId);
            }

            DeliveryScan ds = null;
            DistributionPointLink dpl = null;
            DistributionPoint dp = null;
            Department d = null;
            DepartmentLink dl = null;
            DeliveryPoint dlp = null;

            // The update part of the for statement adds each scan after its row is mapped, so
            // every row read becomes one list element.
            for (rs = stmt.executeQuery(); rs.next(); ret.add(ds)) {

                id = -1;

                idx = 1;
                ds = new DeliveryScan();
                ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
                ds.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
                ds.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
                ds.getCustomerLink().setName(rs.getString(idx++));
                // No single item stands behind a summary row, so a placeholder unique item link
                // with id -1 carries the planned delivery date.
                ds.setUniqueItemLink(new UniqueItemLink(-1));
                // the calculated delivery date column fills both the calculated and the planned date
                ds.setCalculatedPlannedDeliveryDate(rs.getDate(idx));
                ds.getUniqueItemLink().setPlannedDeliveryDate(rs.getDate(idx++));

                id = rs.getLong(idx++);
                dpl = new DistributionPointLink(id);
                ds.setDistributionPointLink(dpl);

                dp = new DistributionPoint(id);
                dp.setDistributionPointNumber(rs.getLong(idx++));
                dp.setDescription(rs.getString(idx++));

                dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                dpl.setDescription(dp.getDescription());

                d = new Department(rs.getLong(idx++));
                d.setNumber(rs.getLong(idx++));
                d.setDescription(rs.getString(idx++));
                dp.setDepartment(d);

                dl = new DepartmentLink(d.getID());
                dl.setDepartmentNumber(d.getNumber());
                dl.setDescription(d.getDescription());

                dpl.setDepartmentLink(dl);
                ds.setDepartmentLink(dl);

                id = rs.getLong(idx++);
                ds.setDeliveryPointLink(new DeliveryPointLink(id));
                dlp = new DeliveryPoint(id);
                dlp.setCode(rs.getString(idx++));
                dlp.setDescription(rs.getString(idx++));
                ds.getDeliveryPointLink().setCode(dlp.getCode());
                ds.getDeliveryPointLink().setDescription(dlp.getDescription());

                if (scanByRoute) {
                    // With scanByRoute, the route control's driving date is taken from the
                    // calculated date column rather than read separately.
                    ds.setRouteControl(new RouteControl(rs.getLong(idx++)));
                    ds.getRouteControl().setDrivingDate(ds.getUniqueItemLink().getPlannedDeliveryDate());
                    ds.getRouteControl().setRoute(new Route());
                    ds.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                    ds.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                }

                ds.setTotalNumberOfPieces(rs.getInt(idx++));

                // Each optional count is read only when its fragment is non-blank, matching the
                // columns the caller put in the select.
                if (sqlTotalNotDelivered != null && !"".equalsIgnoreCase(sqlTotalNotDelivered.trim())) {
                    ds.setTotalNotDelivered(rs.getInt(idx++));
                }

                if (sqlNotDeliveredCOG != null && !"".equalsIgnoreCase(sqlNotDeliveredCOG.trim())) {
                    ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
                }

                if (perProduct) {
                    ProductLink prodLink = new ProductLink(rs.getLong(idx++));
                    prodLink.setCode(rs.getString(idx++));
                    prodLink.setAllDescriptions(language, rs.getString(idx++));
                    ds.setProductLink(prodLink);
                }
            }

        } catch (Exception e) {
            ret = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

	
	/**
	 * Builds the day tab for routes driving on drivingDate. Inner query f groups unpacked routed
	 * scans planned on or before drivingDate by distribution point, customer and delivery point.
	 * Query e lists stops with status 0 or 3 on routes driving that day, grouped per route
	 * control, route, delivery point and customer. The two join on customer, and a stop without a
	 * delivery point matches every delivery point of that customer. Descriptive tables are joined
	 * outside, and rows are mapped by the first mapResultSetToDeliveryScan.
	 */
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Day(
			Transaction trans, boolean hasInternalCalc, boolean hasDispatchCards,
			String sqlTotalNumberOfPieces, String sqlTotalNotDelivered, String sqlNotDeliveredCOG,
			String sqlBusinessUnits, String sqlDepartments, 
			java.sql.Date drivingDate, 
			long processingBusinessUnitId, long internalBusinessUnitId, 
			long processingPlantID, long internalPlantID,
			long plantDepartmentID, int plantDepartmentSelection, 
			boolean perProduct, long customerId) throws ServerArchipelException {
		
		Connection con = trans.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		try {
			Language language = getSession().getCurrentLanguage();
			// The product where fragment starts with WHERE here because the outermost query has no
			// where clause of its own.
			String sqlProductsColumns = perProduct ? "       , ds.product_link_id, " +
					" p.code, \n"+       				
					PersistenceDelegate.getCFsDescriptionSubSelect(
    						"ds.product_link_id", "PRODUCT", String.valueOf(language.getID())) + " \n " : "";
			String sqlProductsTables = perProduct ? " , product p \n" : "";	 		
			String sqlProductsWhere = perProduct ? "      where ds.product_link_id = p.product_id \n" : "";
			
			String sqlStatement = 	"select dp.distributionpoint_id, \n" + 
					"       dp.distributionpointnumber, \n" + 
					"       dp.description, \n" + 
					"       dep.departmentnumber, \n" + 
					"       dep.description, \n" + 
					"       ds.dsDelPoint, \n" + 
					"       dlp.code, \n" + 
					"       dlp.description, \n" + 
					"       ds.stopnumber, \n" + 
					"       ds.routecontrol_id, \n" + 
					"       ds.route_id, \n" + 
					"       r.routenumber, \n" + 
					"       r.description, \n" + 
					"       ds.customer_link_id, \n" + 
					"       c.customernumber, \n" + 
					"       c.name, \n" + 
					"       ds.sDelPoint, \n" +
					
					(hasDispatchCards ? "       ds.soiltickets, \n" : "") +
					"       ds.TotalNumberOfPieces, \n"+
					"       ds.TotalNotDelivered, \n"+
					"       ds.TotalNotDeliveredCOG \n"+
					sqlProductsColumns +
					"  from (select f.distributionpoint_link_id, \n" + 
					"               f.customer_link_id, \n" + 
					"               f.deliverypoint_link_id dsDelPoint,\n" + 
					"               f.TotalNumberOfPieces, \n"+ 
		  		    "               f.TotalNotDelivered, \n"+ 
		  		    "               f.TotalNotDeliveredCOG, \n"+ 
					
					"               e.routecontrol_id, \n" + 
					"               e.route_id,\n" + 
					"               nvl(e.deliverypoint_id, 0) sDelPoint , \n" + 
					
					(hasDispatchCards ? "               e.soiltickets, \n" : "") +
					
					"               e.stopnumber\n" + 
					(perProduct ? "        , f.product_link_id \n" : "")+
					"               from   (select d.distributionpoint_link_id, \n" +
					"                              d.customer_link_id, \n" +
					
					"                              d.deliverypoint_link_id"+(perProduct ?
					                                  "                              , d.product_link_id" : "")+sqlTotalNumberOfPieces+" TotalNumberOfPieces \n"+
					sqlTotalNotDelivered+" TotalNotDelivered \n"+
					sqlNotDeliveredCOG+" TotalNotDeliveredCOG \n"+
					
					"from   deliveryscan d \n" +
					"                  where  nvl(d.packingnote_id, 0) = 0 \n" + 
					"                  and    d.routecontrol_id > 0 \n" + 
					"                  and    d.planneddeliverydate <=? \n" +
					
					sqlBusinessUnits+					
		  		    sqlDepartments+
					
					"                  group  by d.distributionpoint_link_id, d.customer_link_id, " +
					    		"d.deliverypoint_link_id"+(perProduct ? ", d.product_link_id " : "")+") f \n" + 
					"         join   (select rc.routecontrol_id, \n" + 
					"                        rc.route_id, \n" + 
					"                        s.deliverypoint_id, \n" +
					"                        s.customer_link_id, \n" + 
					"                        max(s.stopnumber) stopnumber \n"+					    
				    
					   (hasDispatchCards ? "                        , coalesce((select rs.soiltickets from routestop rs where rs.routestop_id = s.routestop_id ), 0) soiltickets \n"
							   : "")+
					"                  from   routecontrol rc \n" +
					"                  join   stop s \n" +
					"                  on     s.routecontrol_id = rc.routecontrol_id \n" + 
					"                  where  rc.drivingdate = ? \n" + 
					"                  and    s.status in (?, ?) \n" + 
					"                  group  by rc.routecontrol_id, rc.route_id, s.deliverypoint_id, s.customer_link_id \n" +
					(hasDispatchCards ? 
							" , s.routestop_id " : "")+
							
					" ) e \n" + 
					"         on     e.customer_link_id = f.customer_link_id \n" +
					"         where  nvl(e.deliverypoint_id, f.deliverypoint_link_id) = f.deliverypoint_link_id) ds \n" + 
					" join distributionpoint dp \n" + 
					"    on dp.distributionpoint_id = ds.distributionpoint_link_id \n" + 
					" join department dep \n" + 
					"    on dep.department_id = dp.department_id \n" + 
					" join deliverypoint dlp \n" + 
					"    on dlp.deliverypoint_id = ds.dsDelPoint \n" + 
					" join customer c \n" + 
					"    on c.customer_id = ds.customer_link_id \n" + 
					" join route r \n" + 
					"    on r.route_id = ds.route_id \n" +
					
		  		    sqlProductsTables+						
		  		  
					sqlProductsWhere;
			
			// Binds follow the text: drivingDate for the planned-date bound, the business unit
			// fragment, the plant department fragment, then drivingDate again for the route's
			// driving date, and 0 and 3 for the two stop statuses.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, processingBusinessUnitId);
			
			if (hasInternalCalc) {
				stmt.setLong(idx++, internalBusinessUnitId);
			}
			
			if (plantDepartmentSelection != -1){
				idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(
						stmt, idx, plantDepartmentSelection, hasInternalCalc, 
						plantDepartmentID, plantDepartmentID, 
						processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());	
			}
			
			stmt.setDate(idx++, drivingDate);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			
			rs = stmt.executeQuery();
			// Rows are mapped only when the driver reports a fetch size above 0; otherwise the
			// empty list created above is returned.
			if (rs.getFetchSize() > 0) ret = mapResultSetToDeliveryScan(rs, hasDispatchCards, processingBusinessUnitId, perProduct, language,
					sqlTotalNotDelivered, sqlNotDeliveredCOG);
			
		} catch (SQLException ex) {
			// Only SQLException is caught here; ret becomes null and the handler runs.
			ret = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return ret;
	}

	/**
	 * Lists the stops with status 0 or 3 on routes driving on drivingDate, optionally limited to
	 * one route control and one customer, with the highest stop number per route control, customer
	 * and delivery point. Rows are ordered so that, within each route control and customer, the
	 * stop without a delivery point comes first; the loop relies on this. Example: rows for
	 * customer 7 with delivery points null, 12 and 15 keep only the first, while customer 8 with
	 * 12 and 15 keeps both. Returns null after an error.
	 */
	private ArrayList<Stop> getAllStopsForRoute(Transaction trans,
			boolean hasDispatchCards,
			Date drivingDate, long routeControlId, long customerId) throws ServerArchipelException {
		
		Connection con = trans.getConnection();	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Stop> ret = new ArrayList<Stop>();
		
		try {
			
			String sqlStatement = 	"SELECT MAX(s.stopnumber), rc.routecontrol_id, r.routenumber, r.description, s.customer_link_id," +
					                     " c.customernumber, c.name, s.deliverypoint_id \n" +
		  		    (hasDispatchCards ? "       , coalesce(rs.soiltickets, 0) \n" : "")+
		  		    "FROM routecontrol rc join ROUTE r on r.route_id = rc.route_id \n"+
				    "     , STOP s LEFT OUTER JOIN routestop rs ON rs.routestop_id = s.routestop_id \n"+
				    "     , customer c \n"+
				    "WHERE s.routecontrol_id = rc.routecontrol_id\n" + 
				    "      AND rc.drivingdate = ? \n" + 
				    (routeControlId > 0 ? 
				    "      AND rc.routecontrol_id = ? \n" : "")+ 				    
				    "      AND s.status IN (?, ?) \n" +
				    "      AND s.customer_link_id = c.customer_id \n"+
				    
				    (customerId > 0 ? 
					"      AND s.customer_link_id = ? \n" : "") + 
				    
				    "group by rc.routecontrol_id, r.routenumber, r.description, s.customer_link_id," +
				         " c.customernumber, c.name, s.deliverypoint_id \n" +
		  		    (hasDispatchCards ? "       , coalesce(rs.soiltickets, 0) \n" : "")+
				    "ORDER BY rc.routecontrol_id, r.routenumber, r.description, " +
				          "s.customer_link_id, s.deliverypoint_id ASC NULLS FIRST ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setDate(idx++, drivingDate);
			
			// Placeholders are bound in text order: date, route control if above 0, the two
			// statuses, customer if above 0.
			if (routeControlId > 0) stmt.setLong(idx++, routeControlId);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			
			if (customerId > 0) stmt.setLong(idx++, customerId);
			
			long prevCustId = -1;
			boolean delpointWasNull = false;
			
			rs = stmt.executeQuery();
			Stop s = null;
			while (rs.next()){
				
				s = new Stop();
				
				idx = 1;
				
				s.setStopNumber(rs.getInt(idx++));
				s.setRouteControl(new RouteControl(rs.getLong(idx++)));
				s.getRouteControl().setRoute(new Route());
				s.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
				s.getRouteControl().getRoute().setDescription(rs.getString(idx++));
				s.setCustomer(new Customer(rs.getLong(idx++)));
				
				// a stop without delivery point (sorted first) already covers the rest of this customer's stops
				if (prevCustId == s.getCustomer().getID() && delpointWasNull) continue;
				
				// The skip compares against the customer of the last kept row and the flag that
				// row left. Later rows of a customer whose first stop had no delivery point are
				// therefore dropped.
				prevCustId = s.getCustomer().getID();
				s.getCustomer().setNumber(rs.getLong(idx++));
				s.getCustomer().setName(rs.getString(idx++));
				s.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				if (rs.wasNull()) {
					s.setDeliveryPoint(null);
					delpointWasNull = true;
				} else delpointWasNull = false;
					
				// The soil-ticket count, 0 when the route stop has none, is stored as the number
				// of bags to sort.
				if (hasDispatchCards) s.setNoOfBagsToSort(rs.getInt(idx++));
				
				ret.add(s);
			}
			
		} catch (Exception ex) {
			ret = null;
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ret;
	
	}

	/**
	 * Maps the day tab's result columns by position. Positions 1 to 3 are the distribution point,
	 * 4 and 5 the department number and description, and 6 to 8 the scan's delivery point. Then
	 * come stop number at 9, route control at 10, route at 11 to 13, customer at 14 to 16 and stop
	 * delivery point at 17, followed by optional soil tickets, the counts and the product columns.
	 * The department link gets id -1 because its id is not selected. The stop number is stored in
	 * delNotAdjustment and the stop delivery point in the customer link's systemUserID.
	 */
	private ArrayList<DeliveryScan> mapResultSetToDeliveryScan(ResultSet rs, boolean hasDispatchCards,
			long processingBusinessUnitId, boolean perProduct, Language language, 
			String sqlTotalNotDelivered, String sqlNotDeliveredCOG) 
					throws SQLException, ServerArchipelException{
		
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		DeliveryScan ds = null;
		while (rs.next()){
			long id = -1;
			int idx = 1;
			
			ds = new DeliveryScan(id);
			ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			
			id =  rs.getLong(idx++);
			DistributionPointLink dpl = new DistributionPointLink(id);
			dpl.setDistributionPointNumber(rs.getLong(idx++));
			dpl.setDescription(rs.getString(idx++));
			
			ds.setDistributionPointLink(dpl);
			
			DepartmentLink dl = new DepartmentLink(-1L);
			dl.setDepartmentNumber(rs.getLong(idx++));
			dl.setDescription(rs.getString(idx++));
			
			dpl.setDepartmentLink(dl);
			ds.setDepartmentLink(dl);
			
			id = rs.getLong(idx++);
			DeliveryPointLink dlp = new DeliveryPointLink(id);
			dlp.setCode(rs.getString(idx++));
			dlp.setDescription(rs.getString(idx++));
			
			ds.setDeliveryPointLink(dlp);
			
			ds.setDelNotAdjustment(rs.getInt(idx++));
			
			id = rs.getLong(idx++);
			RouteControl rc = new RouteControl(id);			
			id = rs.getLong(idx++);
			Route r = new Route(id);
			r.setRouteNumber(rs.getInt(idx++));
			r.setDescription(rs.getString(idx++));
			
			rc.setRoute(r);
			
			ds.setRouteControl(rc);
			
			id = rs.getLong(idx++);
			CustomerLink cl = new CustomerLink(id);
			cl.setCustomerNumber(rs.getLong(idx++));
			cl.setName(rs.getString(idx++));
			
			id = rs.getLong(idx++);
			
			if (!rs.wasNull()) cl.setSystemUserID(id);
			else cl.setSystemUserID(-1);
			
			ds.setCustomerLink(cl);
			
			if (hasDispatchCards) ds.setNumberOfDispatchCards(rs.getInt(idx++));
			
			ds.setTotalNumberOfPieces(rs.getInt(idx++));
			
			// Here each count column is read whenever its fragment is non-null, without the blank
			// check the other mappers apply.
			if (sqlTotalNotDelivered != null)
			  ds.setTotalNotDelivered(rs.getInt(idx++));
			
			if (sqlNotDeliveredCOG != null)
			  ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
			
			if (perProduct){
			  id = rs.getLong(idx++);
			  ProductLink prodLink = new ProductLink(id);
			  prodLink.setCode(rs.getString(idx++));
			  prodLink.setAllDescriptions(language, rs.getString(idx++));
			  ds.setProductLink(prodLink);
			}
			
			ret.add(ds);
		}
		
		return ret;
	}

	
	/**
	 * Maps the route tab's rows for one stop. Route control, stop number, customer, dispatch-card
	 * count and stop delivery point are copied from stop into every scan. The stop number goes
	 * into delNotAdjustment, and the stop's delivery point id, or -1 when it has none, into the
	 * customer link's systemUserID. Result columns 1 to 8 give distribution point, department and
	 * delivery point, followed by the counts and the optional product columns. The department link
	 * is attached to the distribution point link, not to the scan itself.
	 */
	private ArrayList<DeliveryScan> mapResultSetToDeliveryScan(ResultSet rs,
			Stop stop, boolean hasDispatchCards, 
			String sqlTotalNotDelivered, String sqlNotDeliveredCOG,
			long processingBusinessUnitId, boolean perProduct, Language language) throws SQLException, ServerArchipelException {
		
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		DeliveryScan ds = null;
		while (rs.next()){
			long id = -1;
			
			ds = new DeliveryScan();
			ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitId));
			ds.setRouteControl(stop.getRouteControl());
			ds.setDelNotAdjustment(stop.getStopNumber());
			
			ds.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
			ds.getCustomerLink().setCustomerNumber(stop.getCustomer().getNumber());
			ds.getCustomerLink().setName(stop.getCustomer().getName());
			
			if (stop.getDeliveryPoint() == null){
			    ds.getCustomerLink().setSystemUserID(-1);	
			}else{
			    ds.getCustomerLink().setSystemUserID(stop.getDeliveryPoint().getID());
			}
			
			if (hasDispatchCards)
				ds.setNumberOfDispatchCards(stop.getNoOfBagsToSort());
			
			int idx = 1;
			
			id =  rs.getLong(idx++);
			DistributionPointLink dpl = new DistributionPointLink(id);
			ds.setDistributionPointLink(dpl);
			
			DistributionPoint dp = new DistributionPoint(id);
			dp.setDistributionPointNumber(rs.getLong(idx++));
			dp.setDescription(rs.getString(idx++));
			
			dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
			dpl.setDescription(dp.getDescription());
			
			Department d = new Department();
			d.setNumber(rs.getLong(idx++));
			d.setDescription(rs.getString(idx++));
			
			dp.setDepartment(d);
			
			DepartmentLink dl = new DepartmentLink(d.getID());
			dl.setDepartmentNumber(d.getNumber());
			dl.setDescription(d.getDescription());
			
			dpl.setDepartmentLink(dl);
			
			id = rs.getLong(idx++);
			ds.setDeliveryPointLink(new DeliveryPointLink(id));
			
			DeliveryPoint dlp = new DeliveryPoint(id);
			dlp.setCode(rs.getString(idx++));
			dlp.setDescription(rs.getString(idx++));
			
			ds.getDeliveryPointLink().setCode(dlp.getCode());
			ds.getDeliveryPointLink().setDescription(dlp.getDescription());
			
			ds.setTotalNumberOfPieces(rs.getInt(idx++));
			if (sqlTotalNotDelivered != null && 
				!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))
			   ds.setTotalNotDelivered(rs.getInt(idx++));
			
			if (sqlNotDeliveredCOG != null && !"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))
			  ds.setTotalNotDeliveredCOG(rs.getInt(idx++));
			
			if (perProduct){
			  ProductLink prodLink = new ProductLink(rs.getLong(idx++));
			  prodLink.setCode(rs.getString(idx++));
			  prodLink.setAllDescriptions(language, rs.getString(idx++));
			  ds.setProductLink(prodLink);
			}
			
			ret.add(ds);
		}
		
		return ret;
	}

	/**
	 * Reads all the deliveryscans for the given period or before for route control.
	 */
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Route(Transaction trans,
																			  boolean hasInternalCalc, 
																			  boolean hasDispatchCards, 
																			  String sqlTotalNumberOfPieces,
																			  String sqlTotalNotDelivered, 
																			  String sqlNotDeliveredCOG,
																			  String sqlBusinessUnits, 
																			  String sqlDepartments, 
																			  Date drivingDate, 
																			  long routeControlId, 
																			  long processingBusinessUnitId,
																			  long internalBusinessUnitId, 
																			  long processingPlantID, 
																			  long internalPlantID, 
																			  long plantDepartmentID,
																			  int plantDepartmentSelection, 
																			  boolean perProduct, 
																			  long customerId) 
																			  throws ServerArchipelException{
		// Fetches the stops first and returns the empty list when there are none or the lookup
		// failed. It then runs one query per stop, in two passes. Stops with a delivery point
		// filter on customer and that delivery point; stops without one filter on customer only,
		// so they cover all of that customer's delivery points. Each pass reuses one prepared
		// statement, binding customer, the delivery point (first pass only), date, the business
		// unit fragment and the plant department fragment. Results are appended in stop order.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//result
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		try{
			
			ArrayList<Stop> stops = getAllStopsForRoute(trans, hasDispatchCards, drivingDate, routeControlId, customerId);
			if(stops == null || stops.size() == 0){
				//no result, stop here;
				return ret;
			}
			
			Language language = getSession().getCurrentLanguage();
			// These product fragments, unlike those of getProductSqlStrings, add no placeholders,
			// so the per-stop binds end with the plant department filter.
			String sqlProductsColumns = perProduct?					       							
					  "       , d.product_link_id,  p.code, \n" + 
					  PersistenceDelegate.getCFsDescriptionSubSelect("d.product_link_id", "PRODUCT", String.valueOf(language.getID())) + " \n " : "";
					  
			String sqlProductsTables = perProduct?										
					  " , product p \n" : "";
			
			String sqlProductsWhere = perProduct?
					  "      and d.product_link_id = p.product_id \n" : "";
					 
			String sqlProductsGroupBy = perProduct?
					  "      , d.product_link_id, p.code \n" : "";

			int idx = 1;

			String sqlStatement =
				  "SELECT d.distributionpoint_link_id, " + "\n" +
				  "        dp.distributionpointnumber, " + "\n" +
				  "       dp.description, " + "\n" +
				  "       dep.departmentnumber, " + "\n" +
				  "       dep.description, " + "\n" +
				  "       d.deliverypoint_link_id, " + "\n" +
				  "       dlp.code, " + "\n" +
				  "       dlp.description " + "\n" +
				  sqlTotalNumberOfPieces +
				  sqlTotalNotDelivered +
				  sqlNotDeliveredCOG +
				  sqlProductsColumns +
	              " " +
				  "FROM deliveryscan d " + "\n" +				  
				  " join distributionpoint dp\n" +
				  "    on dp.distributionpoint_id = d.distributionpoint_link_id\n" +
				  " join department dep\n" +
				  "    on dep.department_id = dp.department_id\n" +			  
				  " join deliverypoint dlp\n" +
				  "    on dlp.deliverypoint_id = d.deliverypoint_link_id " + "\n" +
				  //product tables
				  sqlProductsTables +
				  //dispatchcard tables
				  ", uniqueitem ui " + 
				  "WHERE nvl(d.packingnote_id, 0) = 0 and d.uniqueitem_link_id = ui.uniqueitem_id " + "\n" +
				  "      AND d.customer_link_id = ? " + "\n" +
				  "      AND d.deliverypoint_link_id = ? " + "\n" +
				  "      AND d.planneddeliverydate <= ? and d.routecontrol_id is not null " + "\n" +
				  //extra where for businessunits
				  sqlBusinessUnits +
				  //extra where for departments
				  sqlDepartments +
				  //extra where for products
				  sqlProductsWhere +
				  " GROUP BY d.customer_link_id, d.distributionpoint_link_id, dp.distributionpointnumber, dp.description, dep.departmentnumber, dep.description, d.deliverypoint_link_id, dlp.code, dlp.description " + "\n" +
				  sqlProductsGroupBy +
				  " ";
			stmt = con.prepareStatement(sqlStatement);
			Stop stop;
			// prev holds the list size after the last stop that added rows, so each
			// standard-output line shows how many rows that stop contributed.
			long prev = 0;
			//first get the routecontrols with delivery point
			Iterator<Stop> iter = stops.iterator();
			while (iter.hasNext()){
				stop = iter.next();
				if(stop.getDeliveryPoint() == null){
					continue;
				}
				idx = 1;
				// clearParameters drops the previous stop's values before rebinding.
				stmt.clearParameters();
				//where
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, stop.getDeliveryPoint().getID());
				stmt.setDate(idx++, drivingDate);
				//extra where for business units
				stmt.setLong(idx++, processingBusinessUnitId) ;
				if(hasInternalCalc){
					stmt.setLong(idx++, internalBusinessUnitId) ;
				}
				//extra where per processingplant active for all bu's (filter for plant department)
				if(plantDepartmentSelection != -1){
					idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																			 idx,
																			 plantDepartmentSelection, 
																			 hasInternalCalc, 
																			 plantDepartmentID, 
																			 plantDepartmentID, 
																			 processingPlantID, 
																			 internalPlantID,
																			 getSession().getCurrentBusinessUnit().getPlant().getID());
				}
				rs = stmt.executeQuery();
				ret.addAll(mapResultSetToDeliveryScan(rs, stop, hasDispatchCards, sqlTotalNotDelivered,
						                              sqlNotDeliveredCOG, processingBusinessUnitId, perProduct, language));
				if(ret.size() != prev){
					System.out.println("del point " + stop.getCustomer().getNumber()+ " / " + stop.getDeliveryPoint().getID()+ " = " + (ret.size()-prev));
					prev = ret.size();
				}
				
				DbUtils.close(rs);
			}

			//now do the same with customer without delivery point
			DbUtils.close(rs, stmt);			
			
			sqlStatement =
				  "SELECT d.distributionpoint_link_id, " + "\n" +
				  "        dp.distributionpointnumber, " + "\n" +
				  "       dp.description, " + "\n" +
				  "       dep.departmentnumber, " + "\n" +
				  "       dep.description, " + "\n" +
				  "       d.deliverypoint_link_id, " + "\n" +
				  "       dlp.code, " + "\n" +
				  "       dlp.description " + "\n" +
				  sqlTotalNumberOfPieces +
				  sqlTotalNotDelivered +
				  sqlNotDeliveredCOG +
				  sqlProductsColumns +
	              " " +
				  "FROM deliveryscan d " + "\n" +				  
				  " join distributionpoint dp\n" +
				  "    on dp.distributionpoint_id = d.distributionpoint_link_id\n" +
				  " join department dep\n" +
				  "    on dep.department_id = dp.department_id\n" +			                    
				  " join deliverypoint dlp\n" +
				  "    on dlp.deliverypoint_id = d.deliverypoint_link_id " + "\n" +
				  //product tables
				  sqlProductsTables +
				  //dispatchcard tables
				  ", uniqueitem ui " + 
				  "WHERE nvl(d.packingnote_id, 0) = 0 and d.uniqueitem_link_id = ui.uniqueitem_id " + "\n" +
				  "      AND d.customer_link_id = ? " + "\n" +
				  "      AND d.planneddeliverydate <= ? and d.routecontrol_id is not null  " + "\n" +
				  //extra where for businessunits
				  sqlBusinessUnits +
				  //extra where for departments
				  sqlDepartments +
				  //extra where for products
				  sqlProductsWhere +
				  " GROUP BY d.customer_link_id, d.distributionpoint_link_id, dp.distributionpointnumber, dp.description, dep.departmentnumber, dep.description, d.deliverypoint_link_id, dlp.code, dlp.description " + "\n" +
				  sqlProductsGroupBy +
				  " ";
			stmt = con.prepareStatement(sqlStatement);
			iter = stops.iterator();
			while (iter.hasNext()){
				stop = iter.next();
				if(stop.getDeliveryPoint() != null){
					continue;
				}
				
				idx = 1;
				stmt.clearParameters();
				//where
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setDate(idx++, drivingDate);
				//extra where for business units
				stmt.setLong(idx++, processingBusinessUnitId) ;
				if(hasInternalCalc){
					stmt.setLong(idx++, internalBusinessUnitId) ;
				}
				//extra where per processingplant active for all bu's (filter for plant department)
				if(plantDepartmentSelection != -1){
					idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																			 idx,
																			 plantDepartmentSelection, 
																			 hasInternalCalc, 
																			 plantDepartmentID, 
																			 plantDepartmentID, 
																			 processingPlantID, 
																			 internalPlantID,
																			 getSession().getCurrentBusinessUnit().getPlant().getID());
				}
				rs = stmt.executeQuery();
				ret.addAll(mapResultSetToDeliveryScan(rs, stop, hasDispatchCards, sqlTotalNotDelivered,
                        							  sqlNotDeliveredCOG, processingBusinessUnitId, perProduct, language));
				if(ret.size() != prev){
					System.out.println("del point " + stop.getCustomer().getNumber()+ " / null " + " = " + (ret.size()-prev));
					prev = ret.size();
				}
				
				DbUtils.close(rs);
			}		
		}catch (SQLException e){
			// Only SQLException is caught; ret becomes null, and the finally block closes the open
			// result set and statement.
			ret = null;
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return(ret);
	}

	
	/**
	 * Builds the customer tab: unpacked scans of one customer, grouped by department, distribution
	 * point and delivery point. Each row carries the delivery address, the calculated delivery
	 * date and the transport article of the distribution point's standard delivery with the lowest
	 * sequence number. With a date, route control and route are added to the select and the group
	 * by, and a coalesce bound caps the calculated date. Placeholders are bound in text order:
	 * customer, business unit fragment, plant department fragment, date pair, per-product filters.
	 * The per-product customer condition binds customerId a second time.
	 */
	private ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans_Tab_Customer(Transaction trans,
																				 boolean hasInternalCalc, 
																				 boolean hasDispatchCards, 
																				 String sqlTotalNumberOfPieces,
																				 String sqlTotalNotDelivered, 
																				 String sqlNotDeliveredCOG, 
																				 String sqlBusinessUnits, 
																				 String sqlDepartments,
																				 long customerId, 
																				 Date date, 
																				 long processingBusinessUnitID, 
																				 long internalBusinessUnitID, 
																				 long processingPlantID, 
																				 long internalPlantID, 
																				 long plantDepartmentID, 
																				 int plantDepartmentSelection,
																				 boolean perProduct, 
																				 long routeControlId,
																				 long departmentId,
																				 long distributionPointId,
																				 long deliveryPointId) 
																				 throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//result
		ArrayList<DeliveryScan> ret = new ArrayList<DeliveryScan>();
		
		try{
			DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("TRANSPORTARTICLE_DESC");
			Language language = getSession().getCurrentLanguage();
			String[] sqlProducts = getProductSqlStrings(language, perProduct, routeControlId, customerId, departmentId, distributionPointId, deliveryPointId);
			String sqlProductsColumns = sqlProducts[0];
			String sqlProductsTables = sqlProducts[1];
			String sqlProductsWhere = sqlProducts[2];
			String sqlProductsGroupBy = sqlProducts[3];
			String sqlProductsOrderBy = sqlProducts[4];
			
			String sqlStatement = 
			      "SELECT d.customer_link_id,  c.customernumber, c.name, t.department_id, t.departmentnumber, t.description \n" + 
			      "       , d.distributionpoint_link_id, p.distributionpointnumber, p.description, dp.deliverypoint_id, dp.code \n" + 
			      "       , dp.description, address.street, address.zipcode, address.city \n" +
			      "       , coalesce(d.planneddeliverydate, rc.drivingdate) calcdate \n" +
			      (date != null ? "       , d.routecontrol_id, rc.route_id \n" : "") +
			      sqlTotalNumberOfPieces + 
			      sqlTotalNotDelivered + 
			      sqlNotDeliveredCOG + 
			      "       , tr.transportarticle_id, tr.code \n" +
			      sqlProductsColumns + 
			      "FROM deliveryscan d \n" + 
			      "     join deliverypoint dp join address on dp.deliveryaddress_id = address.address_id \n" +
			      "       on dp.deliverypoint_id = d.deliverypoint_link_id \n" +
			      "     left outer join routecontrol rc on d.routecontrol_id = rc.routecontrol_id \n" +
			      "     , distributionpoint_link p \n" +
			      "       left outer join (standarddelivery std join transportarticle tr on std.transportarticle_id = tr.transportarticle_id \n" +
			      "                        and std.sequencenumber = (select min(std1.sequencenumber) from standarddelivery std1 where std1.distributionpoint_id = std.distributionpoint_id)) \n" +
			      "       on p.distributionpoint_link_id = std.distributionpoint_id \n" +
			      "     , department_link t, customer_link c \n" + 
			      sqlProductsTables + 
			      "WHERE nvl(d.packingnote_id, 0) = 0 \n" + 
			      "      and d.customer_link_id = ? \n" + 
			      sqlBusinessUnits + 
			      sqlDepartments;
			if(date != null){
				// The third coalesce argument is bound to ABSUtil.getABSMinDate, so scans with
				// neither a planned nor a driving date pass this bound.
				sqlStatement += "      and coalesce(d.planneddeliverydate, rc.drivingdate, ?) <= ? \n";
			}
			sqlStatement +=
			      sqlProductsWhere + 
			      "      and d.customer_link_id = c.customer_link_id \n" + 
			      "      and d.distributionpoint_link_id = p.distributionpoint_link_id \n" + 
			      "      and p.department_link_id = t.department_link_id \n" +
			      "GROUP BY d.customer_link_id,  c.customernumber, c.name, \n" + 
			      "         d.distributionpoint_link_id, p.distributionpointnumber, p.description, \n" +
			      "         dp.code, dp.deliverypoint_id, dp.description,address.street,address.zipcode,address.city, \n" +
			      "         t.department_id, t.departmentnumber, t.description \n" +
			      (date != null ? "         , d.routecontrol_id, rc.route_id \n" : "") + 
			      "         , tr.transportarticle_id, tr.code, d.planneddeliverydate, rc.drivingdate  \n" +
			      sqlProductsGroupBy +
			      "ORDER BY t.departmentnumber, p.distributionpointnumber, dp.code \n" +
			      sqlProductsOrderBy +
			      "";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			//where
			stmt.setLong(idx++, customerId);
			
			stmt.setLong(idx++, processingBusinessUnitID) ;
			if(hasInternalCalc){
				stmt.setLong(idx++, internalBusinessUnitID) ;
			}		
			//extra where per processingplant active for all bu's (filter for plant department)
			if(plantDepartmentSelection != -1){
				idx = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, 
																		 idx,
																		 plantDepartmentSelection, 
																		 hasInternalCalc, 
																		 plantDepartmentID, 
																		 plantDepartmentID, 
																		 processingPlantID, 
																		 internalPlantID,
																		 getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			if(date != null){
				stmt.setDate(idx++, ABSUtil.getABSMinDate());
				stmt.setDate(idx++, date);
			}
			//extra where for perproduct
			if(perProduct){
				if(customerId > 0){
					stmt.setLong(idx++, customerId);
				}
				if(routeControlId > 0){
					stmt.setLong(idx++, routeControlId);
				}
				if(departmentId > 0){
					stmt.setLong(idx++, departmentId);
				}
				if(distributionPointId > 0){
					stmt.setLong(idx++, distributionPointId);
				}
				if(deliveryPointId > 0){
					stmt.setLong(idx++, deliveryPointId);
				}
			}
			
			rs = stmt.executeQuery();

			DeliveryScan ds = null;
			while(rs.next()){
				ds = new DeliveryScan();
				ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
				idx = 1;
				ds.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
				ds.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
				ds.getCustomerLink().setName(rs.getString(idx++));
				ds.setDepartmentLink(new DepartmentLink(rs.getLong(idx++)));
				ds.getDepartmentLink().setDepartmentNumber(rs.getLong(idx++));
				ds.getDepartmentLink().setDescription(rs.getString(idx++));
				ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(idx++)));
				ds.getDistributionPointLink().setDistributionPointNumber(rs.getLong(idx++));
				ds.getDistributionPointLink().setDescription(rs.getString(idx++));
				ds.getDistributionPointLink().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				ds.getDistributionPointLink().getDeliveryPoint().setCode(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().setDescription(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().setDeliveryAddress(new Address());
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
				ds.getDistributionPointLink().getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
				// When the scan has no delivery point link yet, one is built from the delivery
				// point read for the distribution point link.
				if(ds.getDeliveryPointLink() == null){
					ds.setDeliveryPointLink(new DeliveryPointLink(ds.getDistributionPointLink().getDeliveryPoint().getID()));
					ds.getDeliveryPointLink().setCode(ds.getDistributionPointLink().getDeliveryPoint().getCode());
					ds.getDeliveryPointLink().setDescription(ds.getDistributionPointLink().getDeliveryPoint().getDescription());
				}
				ds.setCalculatedPlannedDeliveryDate(rs.getDate(idx++));				
				RouteControl rc = null;
				Route route = null;
				if(date != null){
					rc = new RouteControl(rs.getLong(idx++));
					route = new Route(rs.getLong(idx++));					
				}
				// The counts go into locals first because their column positions depend on which
				// fragments are non-blank; the transport article columns follow them.
				int totalNumberOfPieces = rs.getInt(idx++);
				int totalNotDelivered = 0;
				if((sqlTotalNotDelivered!=null) && (!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))){
					totalNotDelivered = rs.getInt(idx++);
				}
				int totalNotDeliveredCOG = 0;
				if((sqlNotDeliveredCOG!=null) && (!"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))){
					totalNotDeliveredCOG = rs.getInt(idx++);
				}
				
				long transportArticleId = rs.getLong(idx++);
				String transportArticleCode = rs.getString(idx++);
				if(perProduct){
					ProductLink prodLink = new ProductLink(rs.getLong(idx++));
					prodLink.setCode(rs.getString(idx++));
					prodLink.setAllDescriptions(language, rs.getString(idx++));
					ds.setProductLink(prodLink);
				}
				
				// The route is set on the first entry of getAllRouteControls. That entry is the
				// control just added only when the new scan started with no route controls.
				if(date != null){
					ds.addRouteControl(rc);
					((RouteControl) ds.getAllRouteControls().get(0)).setRoute(route);
				}
				// Each count is added onto the total already held by the scan rather than
				// assigned.
				ds.setTotalNumberOfPieces(ds.getTotalNumberOfPieces() + totalNumberOfPieces);
				if((sqlTotalNotDelivered!=null) && (!"".equalsIgnoreCase(sqlTotalNotDelivered.trim()))){
					ds.setTotalNotDelivered(ds.getTotalNotDelivered() + totalNotDelivered);
				}
				if((sqlNotDeliveredCOG!=null) && (!"".equalsIgnoreCase(sqlNotDeliveredCOG.trim()))){
					ds.setTotalNotDeliveredCOG(ds.getTotalNotDeliveredCOG() + totalNotDeliveredCOG);
				}
			           	
				// The transport article description is fetched with a separate lookup per row, in
				// the session language, through DescriptionObjectPDHelper on
				// TRANSPORTARTICLE_DESC.
				ds.setTransportArticleDesc(pdDescriptionObject.getDescription(
						                        trans.getConnection(),
						                        transportArticleId, 
						                        getSession().getCurrentLanguage().getID()));
				ds.setTransportArticleCode(transportArticleCode);
				ret.add(ds);
			}
		}catch (Exception e){
			ret = null;
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return(ret);
	}

    // --------------------------------------------------------
    /**
     * Get all not processed delivery scans for the given table type and selection criteria
     */
    // --------------------------------------------------------
    @Override
    public synchronized ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans(Transaction trans, int tableType, SelectionCriteria conditions)
            throws ServerArchipelException {

        // Dispatches to one of four tab builders after gathering shared inputs. The method is
        // synchronized, so concurrent calls on this bean run one after another. Each license
        // module and setting is read in its own try block; a failure only logs and keeps the
        // default false or 0. Criteria values are cast to Long, Date or Boolean as each field
        // expects, so a value of another type raises ClassCastException.
        ArrayList<DeliveryScan> ret = null;

        // read license flags
        boolean hasOutscanNoDelivery = false;
        try {
            hasOutscanNoDelivery = AppServer.getInstance().hasModule("OUTSCANNODELIVERY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module OUTSCANNODELIVERY");
        }

        boolean scanByRoute = false;
        try {
            scanByRoute = AppServer.getBooleanSettingValue("SCANBYROUTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");
        }

        boolean hasInternalCalc = false;
        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");
        }

        boolean hasDispatchCards = false;
        try {
            hasDispatchCards = AppServer.getInstance().hasModule("DISPATCHCARDS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module DISPATCHCARDS");
        }

        // read system setting for delivery date determination
        int deliveryDateDetermination = 0;
        try {
            deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
        }

        // read customer setting, is database customer code is EUT
        boolean isCustomerEUT = false;
        try {
            // Only the exact database code EUT switches the not-delivered count; a null code or a
            // failure to read it keeps the default.
            String customerCode = AppServer.getInstance().getDatabaseCode();
            if (customerCode != null && customerCode.equals("EUT")) {
                isCustomerEUT = true;
            }
        } catch (Exception e) {
            // no customercode read
            isCustomerEUT = false;
        }

        // default values
        long routeControlId = -1;
        long customerId = -1;
        Date date = null;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        boolean isProcessingPlantDepartment = true;
        long plantDepartmentID = -1;
        Boolean showFromCurrentPlant = null;
        boolean perProduct = false;
        long departmentId = -1;
        long distributionPointId = -1;
        long deliveryPointId = -1;

        // read filter criteria from selection criteria
        if (conditions != null) {
            // get route control id
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("BDN_ROUTE_CONTROL_ID");
            if (co != null) {
                routeControlId = (((Long) co.value).longValue());
            }

            // get customer id
            co = conditions.getConditionForField("BDN_CUSTOMER_ID");
            if (co != null) {
                customerId = (((Long) co.value).longValue());
            }

            // get delivery date
            co = conditions.getConditionForField("BDN_DATE");
            if (co != null) {
                date = ((Date) co.value);
            }

            // get processing plant and business unit ids
            co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
            if (co != null) {
                processingBusinessUnitID = (((Long) co.value).longValue());
            }
            co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
            if (co != null) {
                processingPlantID = (((Long) co.value).longValue());
            }

            // if using internal calculations, get internal plant and business unit ids
            if (hasInternalCalc) {
                co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
                if (co != null) {
                    internalPlantID = (((Long) co.value).longValue());
                }
                co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
                if (co != null) {
                    internalBusinessUnitID = (((Long) co.value).longValue());
                }
            }

            // get 'processing plant department selection' flag
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
            if (co != null) {
                isProcessingPlantDepartment = ((Boolean) co.value).booleanValue();
            }
            
             // get plant department id
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
            if (co != null) {
                plantDepartmentID = (((Long) co.value).longValue());
            }

            // get 'show delivery notes for current plant only' flag
            co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
            if (co != null) {
                showFromCurrentPlant = ((Boolean) co.value);
            }

            // get 'per product' flag
            co = conditions.getConditionForField("BDN_PER_PRODUCT");
            // BDN_PER_PRODUCT acts as a presence flag; its value is never read.
            if (co != null) {
                perProduct = true;
            }

            // get department id
            co = conditions.getConditionForField("BDN_DEPARTMENT_ID");
            if (co != null) {
                departmentId = (((Long) co.value).longValue());
            }

            // get distribution point id
            co = conditions.getConditionForField("BDN_DISTRIBUTIONPOINT_ID");
            if (co != null) {
                distributionPointId = (((Long) co.value).longValue());
            }

            // get delivery point id
            co = conditions.getConditionForField("BDN_DELIVERYPOINT_ID");
            if (co != null) {
                deliveryPointId = (((Long) co.value).longValue());
            }

        }

        // default values for quantity calculations of total, not delivered, not delivered/COG
        String sqlTotalNumberOfPieces = ", count(case when d.outscannodelivery in (0, 2) then 1 end) ";
        // Each count fragment starts with a comma so a builder can append it directly after a
        // select column.
        String sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) then 1 end) ";
        String sqlNotDeliveredCOG = ", count(case when d.outscannodelivery not in (0, 2) "
                + "and 'Y' = (select ui.customerowned from uniqueitem ui where ui.uniqueitem_id = d.uniqueitem_link_id) then 1 end) ";

        // for EUT, not delivered only counts pieces that are not customer owned
        if (isCustomerEUT) {
            sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) "
                    + "and 'N' = (select ui.customerowned from uniqueitem ui where ui.uniqueitem_id = d.uniqueitem_link_id) then 1 end) ";
        }

        // Worked cases: plantDepartmentID 9 gives 0. With no id, BDN_SHOW_CURRENT_PLANT true gives
        // 6. With that flag false, the result is 7, or 4 when
        // BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING was false. With no id and no flag, the result
        // is -1. The value goes unchanged to PDUniqueItem for both the SQL text and the binding.
        int plantDepartmentSelection = 0;

        String sqlDepartments = "";

        // determine plant department selection mode from selection criteria; -1 means no department filter
        if (plantDepartmentID > 0) {
            plantDepartmentSelection = 0;
        } else if (showFromCurrentPlant != null) {
            if (showFromCurrentPlant) {
                plantDepartmentSelection = 6;
            } else {
                if (isProcessingPlantDepartment) {
                    plantDepartmentSelection = 7;
                } else {
                    plantDepartmentSelection = 4;
                }
            }
        }else{
            plantDepartmentSelection = -1;
        }

        if (plantDepartmentSelection != -1) {
            // The same plantDepartmentID is passed for both the internal and the processing
            // department argument.
            sqlDepartments = PDUniqueItem.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, plantDepartmentID, plantDepartmentID, plantDepartmentSelection);
        } else {
            sqlDepartments = " ";
        }

        // filter on processing business unit
        String sqlBusinessUnits = " and d.businessunit_id = ? \n";

        // when doing internal calculations, filter on internal business unit
        if (hasInternalCalc) {
            // With internal calculation the fragment carries a second placeholder. Each builder
            // binds these one or two values right after whatever precedes the fragment in its
            // text.
            sqlBusinessUnits += " and d.internalprocessingbu_id = ? \n";
        }

        // customer delivery day check, excluding delivery type 'P'
        String sqlCustomerDeliveryDaysCheck
                = " AND EXISTS (SELECT 1 FROM customerdeliveryday cdd \n"
                + "             WHERE cdd.customer_id = d.customer_link_id \n"
                + "                   AND cdd.typeofmerchadise = ? \n"
                + "                   AND cdd.deliverytype <> 'P' \n"
                + "                   AND cdd.day_id = ? \n"
                + "                   AND NOT EXISTS (SELECT 1 FROM deliveryday dd \n"
                + "                                   WHERE dd.department_id = dp.department_id \n"
                + "                                   AND dd.day_id = cdd.day_id)\n"
                + "             ) \n";

        // no customer delivery day check for delivery date determination 1
        if (deliveryDateDetermination == 1) {
            sqlCustomerDeliveryDaysCheck = " ";
        }

        // select the right builder method: 1 = all, 2 = day, 3 = route, 4 = customer
        switch (tableType) {
            case 1: {
                ret = getAllNotProcessedDeliveryScans_Tab_All(trans, scanByRoute, hasInternalCalc,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct, routeControlId,
                        customerId, departmentId, distributionPointId, deliveryPointId);
            }
            break;
            case 2: {
                ret = getAllNotProcessedDeliveryScans_Tab_Day(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID, internalPlantID,
                        plantDepartmentID, plantDepartmentSelection, perProduct, customerId);
            }
            break;
            case 3: {
                ret = getAllNotProcessedDeliveryScans_Tab_Route(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, routeControlId, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct, customerId);
            }
            break;
            case 4: {
                ret = getAllNotProcessedDeliveryScans_Tab_Customer(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        customerId, date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct,
                        routeControlId, departmentId, distributionPointId, deliveryPointId);
            }
            break;
            default:
                // The assert fires only when assertions are enabled; otherwise an unknown
                // tableType leaves ret null.
                assert (false);
        }

        return ret;
    }

    // --------------------------------------------------------
    /**
     * Return the list of delivery scans for a delivery note with the given filters
     *
     */
    // --------------------------------------------------------
    @Override
    public ArrayList getDeliveryScansForDeliveryNote(Transaction trans,
            long processingBusinessUnitID,
            long customerID,
            long departmentID,
            long distributionPointID,
            long routeControlID,
            long processingPlantDepartmentID,
            boolean calledFromScansAndCountsDialog,
            boolean calledFromBatchDNDialog,
            boolean calledFromOutscanDialog,
            long deliveryPointID,
            boolean soilAndClean,
            Date deliveryDate,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            int plantDepartmentSelection,
            int deliveryDateSelectionMode,
            ArrayList<Long> deliveryPoints,
            boolean useRouteDateOnly,
            long garmentBatchID) throws ServerArchipelException {
        // Overload without search criteria; forwards with searchCriteria null.
        return getDeliveryScansForDeliveryNote(trans, processingBusinessUnitID, customerID, departmentID, distributionPointID, routeControlID,
                processingPlantDepartmentID, calledFromScansAndCountsDialog, calledFromBatchDNDialog, calledFromOutscanDialog, deliveryPointID,
                soilAndClean, deliveryDate, internalBusinessUnitId, internalPlantDepartmentId, plantDepartmentSelection, deliveryDateSelectionMode, deliveryPoints, useRouteDateOnly, garmentBatchID, null);
    }

    
        // --------------------------------------------------------

    /**
     * Return the list of delivery scans for a delivery note with the given filters
     *
     */
    // --------------------------------------------------------
    @Override
    public ArrayList getDeliveryScansForDeliveryNote(Transaction trans,
            long processingBusinessUnitID,
            long customerID,
            long departmentID,
            long distributionPointID,
            long routeControlID,
            long processingPlantDepartmentID,
            boolean calledFromScansAndCountsDialog,
            boolean calledFromBatchDNDialog,
            boolean calledFromOutscanDialog,
            long deliveryPointID,
            boolean soilAndClean,
            Date deliveryDate,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            int plantDepartmentSelection,
            int deliveryDateSelectionMode,
            ArrayList<Long> deliveryPoints,
            boolean useRouteDateOnly,
            long garmentBatchID,
            SelectionCriteria deliveryScanSc) throws ServerArchipelException {
        // Overload with search criteria; forwards with fromOSB false, so no bound on the unique
        // item's planned date is added.
        return getDeliveryScansForDeliveryNote(trans, processingBusinessUnitID, customerID, departmentID, distributionPointID, routeControlID,
                processingPlantDepartmentID, calledFromScansAndCountsDialog, calledFromBatchDNDialog, calledFromOutscanDialog, deliveryPointID,
                soilAndClean, deliveryDate, internalBusinessUnitId, internalPlantDepartmentId, plantDepartmentSelection, deliveryDateSelectionMode, deliveryPoints, useRouteDateOnly, garmentBatchID, deliveryScanSc, false);
    }

	/**
	 * This method retrieves the not yet packed DeliveryScan objects from the database, filtered on the passed in
	 * values. An id filter is only applied if its value is greater than 0. If soilAndClean equals true delivery
	 * variations and clean count deliveries will be retrieved as well.
	 * 
	 * @param trans
	 *            Current transaction
	 * @param processingBusinessUnitID
	 *            Identification of the business unit from which the delivery scans shall be retrieved
	 * @param customerID
	 *            Identification of the customer were the delivery scan took place
	 * @param departmentID
	 *            To filter on department ID
	 * @param distributionPointID
	 *            To filter on distribution point ID
	 * @param routeControlID
	 *            To filter on route control ID or use -2 for unrouted delivery scans
	 * @param soilAndClean
	 *            Flag to indicate process the soil and clean delivery variations
	 * @param pdeliveryDate
	 *            The date to filter on delivery date
	 * @param internalBusinessUnitId
	 *            Identification of the internal processing business unit
	 * @return List with DeliveryScan objects
	 * @throws ServerArchipelException
	 *             If an error occurs during the DB interaction
	 */
	@Override
	public ArrayList getDeliveryScansForDeliveryNote(final Transaction trans, final long processingBusinessUnitID, final long customerID, final long departmentID, final long distributionPointID,
			final long routeControlID, final long processingPlantDepartmentID, final boolean calledFromScansAndCountsDialog, final boolean calledFromBatchDNDialog, final boolean calledFromOutscanDialog,
			final long deliveryPointID, final boolean soilAndClean, final Date pdeliveryDate, final long internalBusinessUnitId, final long internalPlantDepartmentId, int plantDepartmentSelection, 
			final int deliveryDateSelectionMode, final ArrayList <Long> deliveryPointIDsClause, final boolean useRouteDateOnly, final long garmentBatchID, 
			final SelectionCriteria searchCriteria, final boolean fromOSB) throws ServerArchipelException {
		// Declare object needed to perform interaction with database
		Connection con = trans.getConnection();
		// Builds one select of unpacked scans joined to distribution point, product, department,
		// customer and both delivery points, appending optional filters and binding them later in
		// the same order. With soilAndClean it adds a union of delivery variations and clean count
		// deliveries. Rows become DeliveryScan objects with summary data in reused fields. Locking
		// differs by server. Outside Oracle, a holdlock hint sits on the unique item join. On
		// Oracle, the plain query ends in for update nowait; with soilAndClean, a separate lock
		// query runs after reading. After an error, the list gathered so far is returned.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement, lockStatement;
		lockStatement = "";

		// Return list with DeliveryScan objects
		final ArrayList deliveryScans = new ArrayList();
		// Set when the criteria carry a TSPacking condition. That condition is removed from the
		// criteria, and the query is then limited to the current workstation's scan station.
		boolean calledFromTSPacking = false;
		try {
			final boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			// The planned-delivery bound on scans applies only for the three dialog callers, with
			// the SCANBYROUTE setting on and selection mode 1. When present, it is the first
			// placeholder.
			final boolean applyRouteDateFilter = (calledFromScansAndCountsDialog || calledFromBatchDNDialog || calledFromOutscanDialog)
					&& AppServer.getBooleanSettingValue("SCANBYROUTE") && deliveryDateSelectionMode == 1;
			final long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitID);
			final long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(trans, internalBusinessUnitId) : -1;		

			ArrayList<Long> shipmentListLineIDsClause = null;
			if (searchCriteria != null) {
				SelectionCriteria.ConditionObject co = searchCriteria.getConditionForField("TSPacking");
				if (co != null) {
					calledFromTSPacking = true;
					searchCriteria.removeCondition(co);
				}
				
				// A shipmentlistline_id condition supplies a list of ids and is removed from the
				// criteria. Nothing is bound for it below, so the fragment built from it must
				// carry no placeholder.
				co = searchCriteria.getConditionForField("shipmentlistline_id");
				if (co != null) {
					shipmentListLineIDsClause = (ArrayList<Long>) co.value;
					searchCriteria.removeCondition(co);
				}
				
			}
			// Prepare SQL statement to retrieve DeliveryScan objects that have not been packed yet.
			// In order to obtain the needed information we need to join the deliveryscan table
			// with the uniqueitem table
			sqlStatement = "select d.customer_link_id, d.distributionpoint_link_id, d.routecontrol_id, d.scantimestamp, d.uniqueitem_link_id \n"
					+ "       , d.deliverypoint_link_id, ddpy.code, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id \n"
					+ "       , s.deliverypoint_id, sdpy.code, p.packingsequence, s.distributionpointnumber ,s.remarkondeliverynote, s.remarkonpackingnote \n"
					+ "       , e.departmentnumber, c.customernumber, d.chargewashing, d.fromstock, u.customerowned, 0, d.outscannodelivery \n"
					+ "from deliveryscan d left outer join uniqueitem u "
					+ " on d.uniqueitem_link_id = u.uniqueitem_id "
					+ (isOracleServer() ? "" : " with (holdlock,rowlock) ") + " \n"
					+ "     , distributionpoint s, product p, department e, customer c,  deliverypoint_link ddpy, deliverypoint sdpy \n"
					+ "where nvl(d.packingnote_id, 0) = 0 \n" + "      and s.department_id = e.department_id \n"
					+ "      and e.customer_id = c.customer_id \n"
					+ "      and d.deliverypoint_link_id = ddpy.deliverypoint_link_id \n"
					+ "      and s.deliverypoint_id = sdpy.deliverypoint_id \n"
					+ (applyRouteDateFilter ? " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n" : "")
					+ "      and d.businessunit_id = ? \n" + (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) ? "      and d.internalprocessingbu_id = ? " : "") + "\n";

			// Add optional filter on customer id
			if (customerID > 0) {
				// Filters are appended in this order: customer, route control, distribution point,
				// department, plant department, delivery point, delivery point list, garment
				// batch, scan station, shipment lines, planned date. The binding section follows
				// the same order. Example without internal calculation, with the route date filter
				// on, customer 42 and distribution point 7: placeholder 1 is the date, 2 the
				// business unit, 3 is 42 and 4 is 7.
				sqlStatement += "      and d.customer_link_id = ? \n";
			}

			// Add optional filter on route control id
			if ((routeControlID > 0) && (!useRouteDateOnly)) {
				// With useRouteDateOnly the route control id is ignored, and any routed scan
				// qualifies.
				sqlStatement += "      and d.routecontrol_id = ? \n";
			}

			if (useRouteDateOnly) {
				// filter on routed customers only
				sqlStatement += "      and d.routecontrol_id is not null \n";
			}

			if (routeControlID == -2) {
				// DN's without route documents
				sqlStatement += "      and nvl(d.routecontrol_id, 0) = 0 \n";
			}
			// Add optional filter on distribution point id
			if (distributionPointID > 0) {
				sqlStatement += "      and d.distributionpoint_link_id = ? \n";
			}

			// Add optional filter on department id
			if (departmentID > 0) {
				sqlStatement += "      and s.department_id = ? \n";
			}
			// Add optional filter on plant department id
			if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {	// Only apply plant department id filter if not called from Scans&Counts or the batch DN dialog
				if (processingPlantDepartmentID > 0) {
					sqlStatement += "      and d.plantdepartment_id = ? \n";
				}
			} else {
				// Enforce department selection when internal calculation is on and we are called from Scans&Counts.
				if (calledFromScansAndCountsDialog && (internalPlantId != -1) && (internalPlantDepartmentId == -1)) {
					// A Scans&Counts call with internal calculation active and no internal plant
					// department forces selection mode 4. This overrides the caller's value for
					// both the text and the binding.
					plantDepartmentSelection = 4; 
				}				
				// Add optional filter on plant department depending on selection mode and value
				sqlStatement += PDUniqueItem.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, internalPlantDepartmentId, processingPlantDepartmentID, plantDepartmentSelection);
			}

			// Add optional filter on delivery point id
			if (deliveryPointID > 0) {
				sqlStatement += "      and d.deliverypoint_link_id = ? \n";
			}
			
			// Add optional filter on a list of delivery point ids
			if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
				// One placeholder per list element, bound in list order after the single delivery
				// point id.
				sqlStatement += "      and d.deliverypoint_link_id in (" + PersistenceDelegate.getParams(deliveryPointIDsClause.size()) + ") \n";
			}

			sqlStatement += "      and d.distributionpoint_link_id = s.distributionpoint_id \n" + "      and d.product_link_id = p.product_id \n";

			// If we're searching for delivery scans linked to a garment batch:
			if (garmentBatchID > 0) {
				// The garment batch id and scan type 1 are written into the text as literals, so
				// they need no binding.
				sqlStatement += "and exists (select 1 from garmentbatchscan gbsc where\n" + "gbsc.uniqueitem_id = d.uniqueitem_link_id\n" + "and gbsc.scantype="
						+ 1 + "\n" + "and gbsc.garmentbatch_id = " + String.valueOf(garmentBatchID) + ")\n";

			}

			if(calledFromTSPacking) {
				sqlStatement += " and d.scanstation = ?";
			}
			
			if (shipmentListLineIDsClause != null) {
				sqlStatement += " and exists (select 1 \n"
						+ "          from issuehistory ih \n"
						+ "          join shipmentlistline shl \n"
						+ "            on shl.shipmentlistline_id = ih.shipmentlistline_id \n"
						+ "         where ih.uniqueitem_link_id = u.uniqueitem_id \n"
						+ "           and " + ABSUtil.prepareConditionsForOptimizedSqlIn("shl.shipmentlistline_id", shipmentListLineIDsClause) + ")";
			}

			// Copies the text before the planned-date condition and any union are added. The
			// Oracle lock query after reading is built from this copy, so it locks only scan rows.
			lockStatement = sqlStatement.substring(0);
			if(fromOSB) {
				sqlStatement += "      and (u.planneddeliverydate <= ? or u.planneddeliverydate is null)\n";
			}

			// Also retrieve delivery variations and clean count deliveries
			if (soilAndClean) {
				// The union rows supply the same 23 columns: NULL route control and unique item, Y
				// for charge washing, N for the stock and customer-owned flags, -1 at 22 and 0 at
				// 23. The mapper therefore reads them unchanged.
				sqlStatement += " UNION \n"
						+ "select d1.customer_id, a1.distributionpoint_id, null,a1.deliverydate,null,b1.deliverypoint_id, dpy.code,a1.product_id, a1.sizedefinition_id, \n"
						+ "       a1.finishingmethod_id, b1.deliverypoint_id, dpy.code,p1.packingsequence, b1.distributionpointnumber, b1.remarkondeliverynote, b1.remarkonpackingnote, \n"
						+ "       c1.departmentnumber, d1.customernumber, 'Y', 'N', 'N', -1, 0 \n"
						+ "from deliveryvariations a1, distributionpoint b1, department c1, customer d1, product p1, deliverypoint dpy \n"
						+ "where a1.origin in ( " + 1 + ", " + 5 + ") and nvl(a1.packingnote_id, 0) = 0 \n"
						+ "      and a1.distributionpoint_id = b1.distributionpoint_id \n" + "      and b1.department_id = c1.department_id \n"
						+ "      and dpy.deliverypoint_id = b1.deliverypoint_id \n" + "      and c1.customer_id = d1.customer_id \n"
						+ "      and a1.product_id = p1.product_id \n";

				// Add optional filter on customer id
				if (customerID > 0) {
					sqlStatement += "      and d1.customer_id = ? ";
				}

				// Add optional filter on department id
				if (departmentID > 0) {
					sqlStatement += "      and c1.department_id = ? ";
				}

				sqlStatement += " AND a1.deliverydate <= ? ";

				if(hasInternalCalc){
					if (internalPlantDepartmentId > 0) {
						sqlStatement += "                            and a1.plantdepartment_id = ? \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						sqlStatement += "                            and (NVL(a1.plantdepartment_id, 0) = 0 OR a1.plantdepartment_id = ?) \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND (NVL(a1.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id)) ) \n";
					}
				}
				
				if(calledFromScansAndCountsDialog) {
					sqlStatement += " \n"
					+ "      and EXISTS (SELECT ca.processbusinessunit_id \n"
					+ "                  FROM customeractivities ca, productgroup pg \n"
					+ "                  WHERE ca.customer_id = d1.customer_id \n"
					+ "                        AND ca.activity_id = pg.activity_id \n"
					+ "                        AND pg.productgroup_id = p1.productgroup_id \n"
					+ "                        AND ca.processbusinessunit_id = ?";
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						sqlStatement += "                        AND ca.internalprocessingbu_id = ?";
					}
					sqlStatement += "                 ) \n"; 
				}

				// A variation is left out when its distribution point already has unpacked scans
				// in the business unit for the same product, size and finishing method; the plant
				// filter applies to those scans.
				sqlStatement +=	"      and not exists (select 1 from deliveryscan ds, uniqueitem ui \n"
						+ "                      where ds.distributionpoint_link_id = a1.distributionpoint_id \n" 
						+ "                            and nvl(ds.packingnote_id, 0) = 0 \n";

				if (processingPlantDepartmentID > 0) {
					sqlStatement += "                            and ds.plantdepartment_id = ? \n";
				} else if (calledFromScansAndCountsDialog) {
					sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
				}

				sqlStatement += "                            and ds.businessunit_id = ? \n" + (calledFromScansAndCountsDialog && hasInternalCalc ? "      and ds.internalprocessingbu_id = ? \n" : "")
						+ "                            and ds.uniqueitem_link_id = ui.uniqueitem_id \n" + "                            and ui.product_id = a1.product_id \n"
						+ "                            and ui.sizedefinition_id = a1.sizedefinition_id \n"
						+ "                            and ui.finishingmethod_id = a1.finishingmethod_id) \n";

				// Add optional filter on distribution point id
				if (distributionPointID > 0) {
					sqlStatement += "      and a1.distributionpoint_id = ? ";
				}

				sqlStatement += " UNION \n"
						+ "select d2.customer_id, a2.distributionpoint_id, null,a2.deliverydate,null,b2.deliverypoint_id, dpy.code,a2.product_id, a2.sizedefinition_id, \n"
						+ "       a2.finishingmethod_id, b2.deliverypoint_id, dpy.code,p2.packingsequence, b2.distributionpointnumber, b2.remarkondeliverynote, b2.remarkonpackingnote, \n"
						+ "       c2.departmentnumber, d2.customernumber, 'Y', 'N', 'N', -1, 0 \n"
						+ "from cleancountdelivery a2, distributionpoint b2, department c2, customer d2, product p2, deliverypoint dpy \n"
						+ "where nvl(a2.packingnote_id, 0) = 0 \n" + "      and a2.distributionpoint_id = b2.distributionpoint_id \n" + "      and b2.department_id = c2.department_id \n"
						+ "      and dpy.deliverypoint_id = b2.deliverypoint_id \n" + "      and c2.customer_id = d2.customer_id \n"
						+ "      and a2.product_id = p2.product_id \n";

				// Add optional filter on customer id
				if (customerID > 0) {
					sqlStatement += "      and d2.customer_id = ? \n";
				}

				// Add optional filter on department id
				if (departmentID > 0) {
					sqlStatement += "      and c2.department_id = ? \n";
				}

				sqlStatement += "      and a2.deliverydate <= ? \n";

				
					sqlStatement +=	"      and not exists (select 1 from deliveryscan ds2, uniqueitem ui2 \n"
							+ "                      where ds2.distributionpoint_link_id = a2.distributionpoint_id \n" 
							+ "                            and nvl(ds2.packingnote_id, 0) = 0 \n";

					if (processingPlantDepartmentID > 0) {
						sqlStatement += "                            and ds2.plantdepartment_id = ? \n";
					} else if (calledFromScansAndCountsDialog) {
						sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds2.plantdepartment_id) \n";
					}

					sqlStatement += "                            and ds2.businessunit_id = ? \n" + (calledFromScansAndCountsDialog && hasInternalCalc ? "      and ds2.internalprocessingbu_id = ? " : "")
							+ "                            and ds2.uniqueitem_link_id = ui2.uniqueitem_id \n" + "                            and ui2.product_id = a2.product_id \n"
							+ "                            and ui2.sizedefinition_id = a2.sizedefinition_id \n"
							+ "                            and ui2.finishingmethod_id = a2.finishingmethod_id) \n";

				// Add optional filter on distribution point id
				if (distributionPointID > 0) {
					sqlStatement += "      and a2.distributionpoint_id = ? \n";
				}
				
				if(calledFromScansAndCountsDialog) {
					sqlStatement += " \n"
							+ "      and EXISTS (SELECT ca.processbusinessunit_id \n"
							+ "                  FROM customeractivities ca, productgroup pg, product p \n"
							+ "                  WHERE ca.customer_id = d2.customer_id \n"
							+ "                        AND ca.activity_id = pg.activity_id \n"
							+ "                        AND pg.productgroup_id = p.productgroup_id \n"
							+ "                        AND p.product_id = a2.product_id \n"
							+ "                        AND ca.processbusinessunit_id = ? \n";
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						sqlStatement += "                        AND ca.internalprocessingbu_id = ? \n";
					}
					sqlStatement += "                 ) \n"; 
				}
				
				// Union results are ordered by position: distribution point, delivery point,
				// finishing method, delivery point code, product, size, unique item.
				sqlStatement += " order by 2, 6, 10, 7, 8, 9, 5 ";

			}

			else {
				/* adding "for update" clause here to allow cursor to work for updates */
				sqlStatement += (isOracleServer() ? " for update of d.packingnote_id nowait \n" : "")
						+ "order by  d.distributionpoint_link_id, d.deliverypoint_link_id, s.deliverypoint_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";
			}

			// Prepare SQL statement
			stmt = con.prepareStatement(sqlStatement);
			// Bind input parameters
			int index = 1;

			// If we filter on route date, bind delivery date for delivery scans
			if (applyRouteDateFilter) {
				stmt.setDate(index++, pdeliveryDate);
			}
			// Bind delivery scan's business unit id
			stmt.setLong(index++, processingBusinessUnitID);

			if (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc)) {
				stmt.setLong(index++, internalBusinessUnitId);
			}

			// Bind customer link id
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			// Bind route control id
			if ((routeControlID > 0) && (!useRouteDateOnly)) {
				stmt.setLong(index++, routeControlID);
			}
			// Bind distributionPoint id
			if (distributionPointID > 0) {
				stmt.setLong(index++, distributionPointID);
			}

			// Bind department id
			if (departmentID > 0) {
				stmt.setLong(index++, departmentID);
			}

			// Bind plant department id
			if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} 
			} else {
				// Bind plant department filter depending on selection mode and value
				index = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
						processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
			}

			// Bind deliveryPoint id
			if (deliveryPointID > 0) {
				stmt.setLong(index++, deliveryPointID);
			} 
			
			if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
				for (Long delPointId : deliveryPointIDsClause) {
					stmt.setLong(index++, delPointId);					
				}
			}

			if(calledFromTSPacking) {
				stmt.setString(index++, getSession().getWorkstationCode());
			}
			
			if(fromOSB) {
				stmt.setDate(index++, pdeliveryDate);
			}
			
			// If we are processing the delivery variations also bind these parameters
			// in the second part of the query
			if (soilAndClean) {
				// The union binds follow its text part by part. Delivery variations: customer,
				// department, date, plant filter, Scans&Counts activity check, not-exists check,
				// distribution point. Clean count deliveries: customer, department, date,
				// not-exists check, distribution point, activity check. Any change to the union
				// text needs the matching change here.
				if (customerID > 0) {
					stmt.setLong(index++, customerID);
				}

				// Bind department id
				if (departmentID > 0) {
					stmt.setLong(index++, departmentID);
				}

				stmt.setDate(index++, pdeliveryDate);

				if(hasInternalCalc){
					if (internalPlantDepartmentId > 0) {
						stmt.setLong(index++, internalPlantDepartmentId);
					} else if (calledFromScansAndCountsDialog) {
						stmt.setLong(index++, internalPlantId);
					}
				} else {
					if (processingPlantDepartmentID > 0) {
						stmt.setLong(index++, processingPlantDepartmentID);
					} else if (calledFromScansAndCountsDialog) {
						stmt.setLong(index++, processingPlantID);
					}
				}
				
				if(calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingBusinessUnitID);
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						stmt.setLong(index++, internalBusinessUnitId);
					}
				}

				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingPlantID);
				}
				
				stmt.setLong(index++, processingBusinessUnitID);

				if (calledFromScansAndCountsDialog && hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitId);
				}

				if (distributionPointID > 0) {
					stmt.setLong(index++, distributionPointID);
				}

				if (customerID > 0) {
					stmt.setLong(index++, customerID);
				}

				// Bind department id
				if (departmentID > 0) {
					stmt.setLong(index++, departmentID);
				}

				stmt.setDate(index++, pdeliveryDate);

				if (processingPlantDepartmentID > 0) {
					stmt.setLong(index++, processingPlantDepartmentID);
				} else if (calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingPlantID);
				}
				
				stmt.setLong(index++, processingBusinessUnitID);

				if (calledFromScansAndCountsDialog && hasInternalCalc) {
					stmt.setLong(index++, internalBusinessUnitId);
				}

				if (distributionPointID > 0) {
					stmt.setLong(index++, distributionPointID);

				}
				
				if(calledFromScansAndCountsDialog) {
					stmt.setLong(index++, processingBusinessUnitID);
					if ((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc) {
						stmt.setLong(index++, internalBusinessUnitId);
					}
				}

			}

			boolean isNull = false;
			DeliveryScan ds = null;
			CustomerLink cl = null;
			DistributionPointLink dpl = null;
			DepartmentLink dl = null;
			long id;
			// Execute SQL statement
			rs = stmt.executeQuery();
			// Retrieve results
			while (rs.next()) {
				// Each row is read from index 1 in select order. Position 7 is the scan delivery
				// point's code; 11 and 12 are the distribution point's delivery point and code;
				// 13, packingsequence, fills totalNumberOfPieces. Positions 14 to 16, the number
				// and the two remarks, fill the distribution point number, description and legacy
				// number. The constant 0 at 22 fills delNotAdjustment.
				index = 1;
				ds = new DeliveryScan();

				cl = new CustomerLink(rs.getLong(index++));
				ds.setCustomerLink(cl);
				dpl = new DistributionPointLink(rs.getLong(index++));

				id = rs.getLong(index++);
				if (rs.wasNull()) {
					ds.setRouteControl(null);
				} else {
					ds.setRouteControl(new RouteControl(id));
				}

				ds.setScanTimeStamp(rs.getTimestamp(index++));
				// Get uniqueitem link attribute
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));

				id = rs.getLong(index++);
				if (rs.wasNull()) {
					ds.setDeliveryPointLink(null);
					isNull = true;
				} else {
					ds.setDeliveryPointLink(new DeliveryPointLink(id));
					isNull = false;
				}

				String code = rs.getString(index++);
				if (ds.getDeliveryPointLink() != null) {
					ds.getDeliveryPointLink().setCode(code);
				}
				ds.setProductLink(new ProductLink(rs.getLong(index++)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));

				id = rs.getLong(index++);

				// Fall back to the distribution point's delivery point if the scan has none
				if (isNull) {
					ds.setDeliveryPointLink(new DeliveryPointLink(id));
					ds.getDeliveryPointLink().setCode(rs.getString(index++));
				} else {
					// The fallback code column is skipped so the next read is position 13.
					index++;
				}

				ds.setTotalNumberOfPieces(rs.getInt(index++));
				dpl.setDistributionPointNumber(rs.getLong(index++));

				dpl.setDescription(rs.getString(index++));
				dpl.setLegacyDistributionPointNumber(rs.getString(index++));

				dl = new DepartmentLink(-1);
				dl.setDepartmentNumber(rs.getLong(index++));

				cl.setCustomerNumber(rs.getLong(index++));
				dl.setCustomerLink(cl);
				dpl.setDepartmentLink(dl);
				ds.setDistributionPointLink(dpl);
				// chargewashing and fromstock call equals on the string read, so they need a
				// value; the union rows supply constants there.
				ds.setChargeWashing(rs.getString(index++).equals("Y"));
				ds.setFromStock(rs.getString(index++).equals("Y"));
				ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));
				ds.setDelNotAdjustment(rs.getInt(index++));
				ds.setOutScanNoDelivery(rs.getInt(index++));
				ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
				// Add DeliveryScan object to the list
				deliveryScans.add(ds);

			}
			if (soilAndClean) {
				// The Oracle lock query rebinds the parameters of the scan part. Its result is not
				// read; only the row locks it takes with nowait matter. A row already locked by
				// another session raises an error at once.
				if (isOracleServer()) {
					// Lock the selected delivery scans for update
					stmt.close();
					stmt = con.prepareStatement(lockStatement + " for update of d.packingnote_id nowait ");

					index = 1;
					// If we filter on route date, bind delivery date for delivery scans
					if (applyRouteDateFilter) {
						stmt.setDate(index++, pdeliveryDate);
					}
					// Bind delivery scan's business unit id
					stmt.setLong(index++, processingBusinessUnitID);

					if (((calledFromScansAndCountsDialog || calledFromBatchDNDialog) && hasInternalCalc)) {
						stmt.setLong(index++, internalBusinessUnitId);
					}

					// Bind customer link id
					if (customerID > 0) {
						stmt.setLong(index++, customerID);
					}
					// Bind route control id
					if ((routeControlID > 0) && (!useRouteDateOnly)) {
						stmt.setLong(index++, routeControlID);
					}

					// Bind distributionPoint id
					if (distributionPointID > 0) {
						stmt.setLong(index++, distributionPointID);
					}

					// Bind department id
					if (departmentID > 0) {
						stmt.setLong(index++, departmentID);
					}

					// Bind plant department id
					if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
						if (processingPlantDepartmentID > 0) {
							stmt.setLong(index++, processingPlantDepartmentID);
						}
					} else {
						// Bind plant department filter depending on selection mode and value
						index = PDUniqueItem.bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
								processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
					}

					// Bind deliveryPoint id
					if (deliveryPointID > 0) {
						stmt.setLong(index++, deliveryPointID);
					}
					
					if (deliveryPointIDsClause != null && deliveryPointIDsClause.size() > 0) {
						for (Long delPointId : deliveryPointIDsClause) {
							stmt.setLong(index++, delPointId);					
						}
					}

					stmt.executeQuery();

				}
			}

		} catch (SQLException | ServerArchipelException se) { // Exception occurred

			// Handle exception
			ExceptionHandlerServer.handle(se);
			// The list holds the rows mapped before the failure.
			return deliveryScans;

		} finally {
			DbUtils.close(rs,stmt);
		}

		return deliveryScans;

	}

	
	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID)
			throws ServerArchipelException {
		// Deletes only the item's unpacked scans, since -1 stands for no packing note.
		this.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitemID, -1);
	}

	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID, long packingNoteID)
			throws ServerArchipelException {
		// Keeps scans of every outscannodelivery value in scope.
		this.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitemID, packingNoteID, false);		
	}

	
	/**
	 * Deletes one item's scans: the unpacked ones or, given a packing note id, those on that note.
	 * The packing note is compared through nvl(...,0), so passing 0 also matches unpacked scans.
	 * Example: item 5, packing note 12 and exceptOutscanNoDelivery8 true bind 5, 12 and 8.
	 */
	@Override
	public void deleteAllDeliveryScansConectedToUniqueItem(
			Transaction trans, long uniqueitemID, long packingNoteID, boolean exceptOutscanNoDelivery8)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "delete FROM DELIVERYSCAN where UNIQUEITEM_LINK_ID = ?  " +
					(packingNoteID != -1 ? " and nvl(PACKINGNOTE_ID, 0) = ? ": " and nvl(PACKINGNOTE_ID, 0) = 0  ");
			
			// Delivery scans with outscannodelivery(8) are not taken into account.
			if(exceptOutscanNoDelivery8) {
				sqlStatement += " and OUTSCANNODELIVERY <> ? ";
			};
			
			stmt = con.prepareStatement(sqlStatement);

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

	
	/**
	 * Returns, as Long values, the unique item ids of unpacked from-stock scans at one business
	 * unit, distribution point and delivery point whose item status has type UI and code 30. A
	 * route control above 0 filters on that route control; any other value, including -2, limits
	 * the result to unrouted scans. Returns null after an error.
	 */
	@Override
	public ArrayList getDeliveryScansStatusNotAssigned(Transaction trans, long businessUnitID,
			long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID) 
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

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
			
			// Positions shift with the route filter: with a route control it takes 4 and the plant
			// department 5; without one the plant department takes 4.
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
		return null;
	}

	
	/**
	 * Loads the route of a route control with its driving day and that day's code in language
	 * langID. The language is the first placeholder because the day subselect precedes the where
	 * clause. Returns null when the route control has no row.
	 */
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

			if (!rs.next()) {
				return r;
			}
			r = new Route(rs.getLong(1));
			r.setRouteNumber(rs.getInt(2));
			Day d = new Day(rs.getLong(3));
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

	/**
	 * Counts the scans on a packing note that have a locker and outscannodelivery 0; returns 0
	 * when there are none.
	 */
	@Override
	public int getNoOfGarmentsInLocker(Transaction trans, long packingnoteID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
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

	/**
	 * Counts the distinct lockers used by the scans of a packing note; NULL lockers are excluded.
	 */
	@Override
	public int getNoOfLockers(Transaction trans, long packingnoteID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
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
	 * Maps a property name used in criteria to its column. Both packingNote and PACKINGNOTE_ID
	 * give PACKINGNOTE_ID. Any other name throws IllegalArgumentException, and property must not
	 * be null because equals is called on it.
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

	/**
	 * Unlinks the wearer-bound scans of a packing note so they count as unpacked again, optionally
	 * for one item when uniqueItemID is above 0. deleteAllDeliveryScansForCancelPackingNote
	 * removes the scans without a wearer employment, so between them the two cover every scan of
	 * the note.
	 */
	@Override
	public void restoreAllForCancelPackingNote(Transaction trans,
			long packingNoteID, long uniqueItemID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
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

	/**
	 * Deletes every scan assigned to the packing note, with or without a wearer employment.
	 */
	@Override
	public void removeAllForPackingNote(Transaction trans,
			long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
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

	
	/**
	 * Counts the scans of one product, size and finishing method on each packing note in
	 * deliveryNotes and sums the counts; a null or empty list returns 0. Elements must be
	 * PackingNote objects. With customerID -1, only the wearer employment's scans count.
	 * Otherwise, scans without a wearer employment at distribution points of the customer's
	 * departments count too. Example: two notes with counts 3 and 2 give 5.
	 */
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
			
			if(deliveryNotes == null || deliveryNotes.size() <= 0) {
				return totalDeliveryScans;
			}
			
			// AND binds tighter than OR, so the added branch reads: no wearer employment and a
			// distribution point of the customer.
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

			// The statement runs once per note, with every parameter rebound.
			for (int i=0; i < deliveryNotes.size(); i++) {
				int index = 1;
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefID);
				stmt.setLong(index++, finMethID);
				stmt.setLong(index++, wEmplID);
				if(customerID != -1) {
					stmt.setLong(index++, customerID);
				}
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

	/**
	 * Returns true when any scan matches. With all four ids at -1 or below only 1 = 1 remains, so
	 * any row in the table makes it true.
	 */
	@Override
	public boolean existsDeliveryScanforProduct(Transaction trans, long productID,
			long sizeDefID, long finMethID, long pnID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsDS = false;
		
		try {
			// Each ID of -1 or less drops its filter; every present clause starts with its own
			// AND after the always-true 1 = 1.
			String sqlStatement = "select * " + 
					"from DELIVERYSCAN A " +
					"WHERE 1 = 1 \n" + (productID > -1 ?
					"AND A.PRODUCT_LINK_ID = ? \n" : "") + 
					(sizeDefID > -1 ? "AND A.SIZEDEFINITION_LINK_ID = ? \n" : "")+
					(finMethID > -1 ? "AND A.FINISHINGMETHOD_ID = ? \n" : "") + 
					(pnID > -1 ? "AND A.PACKINGNOTE_ID = ? " : "");
					
			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
						
				if(productID > -1) stmt.setLong(index++, productID);
				if(sizeDefID > -1) stmt.setLong(index++, sizeDefID);
				if(finMethID > -1) stmt.setLong(index++, finMethID);
				if(pnID > -1) stmt.setLong(index++, pnID);
				
				rs = stmt.executeQuery();
	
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

	
	/**
	 * Counts unpacked scans of a customer in a business unit per department number and product
	 * code, ordered the same way. Each result element is a three-element list: department number
	 * as Integer, product code, and count as Integer. The product comes from the unique item, not
	 * from the scan's product link.
	 */
	@Override
	public ArrayList getOutstandingRecords(Transaction trans, long customerID, long buID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		try
		{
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

	
	/**
	 * Acts on the item's unpacked scans whose date part, taken through the database function
	 * GETDATEONLY, equals the scan date. outScanNoDelivery 0 deletes them; a value above 0 is
	 * written to outscannodelivery together with the current time and user. The scan date comes
	 * from scanTime, or is today when scanTime is null.
	 */
	@Override
	public void deleteOrUpdateDeliveryScansFromOutscanSortBatch(
			Transaction trans, long uniqueitemID, Timestamp scanTime, int outScanNoDelivery)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			
			String sqlStatement = null;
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
			
			// The three update values come first because the SET clause precedes the where clause.
			if(outScanNoDelivery > 0) {
				stmt.setInt(idx++, outScanNoDelivery);
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, trans.getSysUserID());			
			}
			
			stmt.setLong(idx++, uniqueitemID);
			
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

	/**
	 * Returns the delivery date of the packing note that holds the item's latest scan, or null
	 * when there is no scan or that scan is unpacked. The business unit is the session's current
	 * one, replaced by uniqueItemBUID when that is above 0. With neither, buID stays -1 and both
	 * business unit conditions are left out. If several rows share the latest timestamp, each
	 * looks up a date and the last one read wins.
	 */
	@Override
	public Date getDeliveryDateForDeliveryNoteOnDeliveryScans(Transaction trans, long uniqueitemID, long uniqueItemBUID)  throws ServerArchipelException {
			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			Date deliveryDate = null;
			
			try {
				long buID = -1;
				String sqlStatement = null;
				if(getSession().getCurrentBusinessUnit() != null) {
					buID = getSession().getCurrentBusinessUnit().getID();
				}
				if(uniqueItemBUID > 0) {
					buID = uniqueItemBUID;
				}
				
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

   /**
    * Acts on the item's latest scan among those with no packing note, in a business unit chosen as
    * in getDeliveryDateForDeliveryNoteOnDeliveryScans. A value of 0 deletes it; any other value
    * updates outscannodelivery, time and user. The packing note test sits only in the subselect,
    * so the outer row is picked by the timestamp it returns.
    */
   @Override
   public void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(Transaction trans, long uniqueitemID, int outScanNoDelivery,   long uniqueItemBUID)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         long buID = -1;
         String sqlStatement = null;

         if (getSession().getCurrentBusinessUnit() != null)
            buID = getSession().getCurrentBusinessUnit().getID();
         if (uniqueItemBUID > 0)
            buID = uniqueItemBUID;


         if (outScanNoDelivery == 0)
         {
            // only latest scan will be removed
            sqlStatement = "DELETE FROM DELIVERYSCAN DS ";
         }
         else{

            sqlStatement = "UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? ";
         }

         // Where statement
         sqlStatement = sqlStatement + " where ds.uniqueitem_link_id = ? "
               + (buID < 0 ? "" : " and ds.businessunit_id = ? ")
               + "   and ds.scantimestamp = "
               + "       (select max(d2.scantimestamp)\n" + "          from deliveryscan d2\n" + "         where d2.uniqueitem_link_id = ? "
               + (buID < 0 ? "" : " and d2.businessunit_id = ? ") + "           and d2.packingnote_id is null)";

         stmt = con.prepareStatement(sqlStatement);

         int idx = 1;

         // Update values come first, then item and business unit for the outer row, then both
         // again for the subselect.
         if (outScanNoDelivery != 0)
         {
            stmt.setInt(idx++, outScanNoDelivery);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, trans.getSysUserID());
         }
         stmt.setLong(idx++, uniqueitemID);
         if (buID >= 0)
            stmt.setLong(idx++, buID);

         stmt.setLong(idx++, uniqueitemID);
         if (buID >= 0)
            stmt.setLong(idx++, buID);

         stmt.executeUpdate();
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(stmt);
      }
   }

   /**
    * Groups the charge-washed, wearer-bound scans of the given packing notes by product, size,
    * finishing method, wearer employment, customer-owned flag and size code, with the count as
    * totalNumberOfPieces. Returns null when the list is null or empty, and elements must be
    * PackingNote. The description subselect holds the only placeholder, bound to the customer's
    * language. When it yields NULL, the size description is fetched through pdSizeDefinition in
    * the plant language.
    */
   @Override
   public ArrayList getDeliveryScansPerWearerToInvoice(Transaction trans, ArrayList deliveryNotes, long plantLanguageID, Customer cust)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList delScans = new ArrayList();
      try
      {
         if ((deliveryNotes != null) && (deliveryNotes.size() > 0))
         {
            Iterator itdel = deliveryNotes.iterator();
            // Packing note ids are numeric, so they are joined into the IN list text directly, for
            // example (11,12), without placeholders.
            String inClause = "(";
            boolean first = true;
            PackingNote packNote = null;
            StringBuilder sb = new StringBuilder();
            while (itdel.hasNext())
            {
               packNote = (PackingNote) itdel.next();
               if (first)
               {
                  sb.append(packNote.getID());
                  first = false;
               }
               else
               {
                  sb.append("," + packNote.getID());
               }
            }
            inClause = inClause + sb + ")";
            String sqlStatement = "select A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, " + "A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, "
                  + "ui.customerowned, SD.CODE, " + getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", "
                  + "count(*) " + "from DELIVERYSCAN A, uniqueitem ui, SIZEDEFINITION SD " + "WHERE A.CHARGEWASHING = 'Y' AND "
                  + "A.Weareremployment_Link_Id is not null AND " + "a.uniqueitem_link_id = ui.uniqueitem_id and "
                  + "A.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID and " + "A.PACKINGNOTE_ID in " + inClause
                  + "group by A.PRODUCT_LINK_ID, " + "A.SIZEDEFINITION_LINK_ID, " + "A.FINISHINGMETHOD_ID, " + "A.WEAREREMPLOYMENT_LINK_ID, "
                  + "ui.customerowned, SD.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getLanguage().getID());

            rs = stmt.executeQuery();

            DeliveryScan ds = null;
            while (rs.next())
            {
               ds = new DeliveryScan();
               ds.setProductLink(new ProductLink(rs.getLong(1)));
               ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
               ds.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
               ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(4)));
               // Column 5 is ui.customerowned, and it is the value passed to setChargeWashing.
               ds.setChargeWashing(rs.getString(5).equals("Y") ? true : false);
               ds.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ds.getSizeDefinitionLink().getID()));
               ds.getSizeDefinitionLink().getSizeDefinition().setCode(rs.getString(6));
               String sizeDesc = rs.getString(7);
               if (sizeDesc == null)
               {
                  sizeDesc = pdSizeDefinition.getDescription(trans, ds.getSizeDefinitionLink().getID(), plantLanguageID);
               }
               ds.getSizeDefinitionLink().getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));

               ds.setTotalNumberOfPieces(rs.getInt(8));
               delScans.add(ds);
            }
         }
         else
         {
            return null;
         }

      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }

      finally
      {
         DbUtils.close(rs, stmt);
      }

      return delScans;
   }

   /**
    * Lists, as sparse DeliveryScan objects, the unpacked scans in a business unit whose item was
    * issued by the given work order; with firstRecord only the first row is kept. The item's
    * status id from column 8 is stored as the id of a Stay in previousStay. Returns null after an
    * error.
    */
   @Override
   public ArrayList getDeliveryScansForWorkOrder(Transaction trans, long businessUnitID, long workOrderID, boolean firstRecord)
         throws ServerArchipelException
   {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
         String sqlStatement = "SELECT DS.PRODUCT_LINK_ID, " + "DS.SIZEDEFINITION_LINK_ID, " + "DS.FINISHINGMETHOD_ID, "
               + "DS.UNIQUEITEM_LINK_ID, " + "UI.CUSTOMEROWNED, " + "DS.chargewashing, " + "DS.FROMSTOCK, " + "UI.STATUS_ID "
               + "FROM DELIVERYSCAN DS, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
               + "where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " + "AND nvl(DS.PACKINGNOTE_ID, 0) = 0 " + "AND DS.BUSINESSUNIT_ID = ? "
               + "AND UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " + "AND UIFI.ISSUEDBYWORKORDER_ID = ? ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, businessUnitID);
         stmt.setLong(2, workOrderID);

         ArrayList al = new ArrayList();

         rs = stmt.executeQuery();
         while (rs.next())
         {
            DeliveryScan deliveryScan = new DeliveryScan();
            deliveryScan.setProductLink(new ProductLink(rs.getLong(1)));
            deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
            deliveryScan.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
            deliveryScan.setUniqueItemLink(new UniqueItemLink(rs.getLong(4)));
            deliveryScan.getUniqueItemLink().setCustomerOwned(rs.getString(5).equals("Y") ? true : false);
            deliveryScan.setChargeWashing(rs.getString(6).equals("Y") ? true : false);
            deliveryScan.setFromStock(rs.getString(7).equals("Y") ? true : false);
            deliveryScan.setPreviousStay(new Stay(rs.getLong(8)));
            al.add(deliveryScan);
            if (firstRecord)
               break;
         }

         return al;

      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
      return null;
   }

   /**
    * Assigns to the packing note every unpacked scan in the business unit whose item was issued by
    * workOrderLineID, matched against ISSUEDBYWORKORDER_ID.
    */
   @Override
   public void setDeliveryScansToProcess(Transaction trans, long businessUnitID, long packingNoteID, long workOrderLineID)
         throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      try
      {
         String sqlStatement1 = "UPDATE DELIVERYSCAN SET PACKINGNOTE_ID = ?, TIMESTAMP = ?, " + "SYSTEMUSER_ID = ? WHERE BUSINESSUNIT_ID = ? "
               + "AND nvl(PACKINGNOTE_ID, 0) = 0 "
               + "AND UNIQUEITEM_LINK_ID in (SELECT UIFI.UNIQUEITEM_ID FROM UNIQUEITEMFIXEDINFO UIFI "
               + "  WHERE UIFI.ISSUEDBYWORKORDER_ID = ? ) ";
         stmt = con.prepareStatement(sqlStatement1);
         stmt.setLong(1, packingNoteID);
         stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
         stmt.setLong(3, trans.getSysUserID());
         stmt.setLong(4, businessUnitID);
         stmt.setLong(5, workOrderLineID);

         stmt.executeUpdate();
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(stmt);
      }
   }

   /**
    * Finds the entry of all that summarises the same customer, department, distribution point and
    * distribution point delivery point as ds, and with perProduct the same product. With
    * untilRouteDate and no perProduct, the calculated planned dates must also be equal. Without
    * untilRouteDate, the first match is marked as having several dates and keeps the later of the
    * two; an entry on day 3 meeting ds on day 5 ends on day 5. Both objects must carry these
    * links. Returns null when nothing matches.
    */
   private DeliveryScan getMatchDeliveryScan(ArrayList all, DeliveryScan ds, Date untilRouteDate, boolean perProduct)
   {
      Iterator it = all.iterator();
      while (it.hasNext())
      {
         DeliveryScan ds2 = (DeliveryScan) it.next();

         if (untilRouteDate != null)
         {
            if (ds2.getCustomerLink().getID() == ds.getCustomerLink().getID() && ds2.getDepartmentLink().getID() == ds.getDepartmentLink().getID()
                  && ds2.getDistributionPointLink().getID() == ds.getDistributionPointLink().getID()
                  && ds2.getDistributionPointLink().getDeliveryPoint().getID() == ds.getDistributionPointLink().getDeliveryPoint().getID()
                  && ((perProduct && ds2.getProductLink().getID() == ds.getProductLink().getID()) || (!perProduct && ABSUtil.compareSQLDates(
                  ds2.getCalculatedPlannedDeliveryDate(), ds.getCalculatedPlannedDeliveryDate()) == 0)))
               return ds2;
         }
         else
         {
            // without an until date the match keeps the latest planned delivery date
            if (ds2.getCustomerLink().getID() == ds.getCustomerLink().getID() && ds2.getDepartmentLink().getID() == ds.getDepartmentLink().getID()
                  && ds2.getDistributionPointLink().getDeliveryPoint().getID() == ds.getDistributionPointLink().getDeliveryPoint().getID()
                  && ds2.getDistributionPointLink().getID() == ds.getDistributionPointLink().getID()
                  && ((perProduct && ds2.getProductLink().getID() == ds.getProductLink().getID()) || (!perProduct)))
            {
               ds2.setMultipleCalculatedPlannedDeliveryDate(true);
               ds2.setCalculatedPlannedDeliveryDate(ABSUtil.compareSQLDates(ds2.getCalculatedPlannedDeliveryDate(), ds.getCalculatedPlannedDeliveryDate()) > 0 ? ds2
                     .getCalculatedPlannedDeliveryDate()
                     : ds.getCalculatedPlannedDeliveryDate());
               return ds2;
            }
         }
      }
      return null;
   }

   /**
    * Lists the unpacked scans of one route control with the route stop they belong to. Part one
    * covers scans matched to a stop with no route stop where no route stop of the customer covers
    * their delivery point; it takes the route through the route control. Part two matches stops
    * whose route stop and delivery point agree with the scan. Part three uses route stops without
    * a delivery point, only when the customer has neither a route stop with one nor a stop without
    * a route stop. rcID is bound once per part.
    */
   @Override
   public ArrayList getOutstandingRecordsForRouteControl(Transaction trans, long rcID) throws ServerArchipelException
   {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList result = new ArrayList();
      try
      {
         String sqlStatement = "select null, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, product p, route r, routecontrol rc "
               + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 "
               + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = rc.routecontrol_id "
               + "   and rc.route_id = r.route_id "
               + "   and d.routecontrol_id = s.routecontrol_id "
               + "   and d.customer_link_id = s.customer_link_id "
               + "   and nvl(s.routestop_id, 0) = 0 "
               + // stop part of control but not of route
               "   and not exists  (select 1 " + "          from Stop s1, routestop rs " + "         where s1.routecontrol_id = d.routecontrol_id "
               + "           and s1.customer_link_id = d.customer_link_id " + "           and s1.routestop_id = rs.routestop_id "
               + "           and rs.customer_id = d.customer_link_id " + "           and (nvl(s1.deliverypoint_id, 0) = 0 or "
               + "               s1.deliverypoint_id = d.deliverypoint_link_id)) " + "union all "
               + "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r " + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 " + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = s.routecontrol_id " + "   and d.customer_link_id = s.customer_link_id "
               + "   and s.routestop_id = rs.routestop_id " + "   and rs.customer_id = d.customer_link_id "
               + "   and s.deliverypoint_id = d.deliverypoint_link_id " + "   and rs.route_id = r.route_id " + "union all "
               + "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, "
               + "d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, "
               + "d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
               + "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r " + " WHERE D.ROUTECONTROL_ID = ? "
               + "   AND nvl(d.packingnote_id, 0) = 0 " + "   and d.product_link_id = p.product_id "
               + "   and d.routecontrol_id = s.routecontrol_id " + "   and d.customer_link_id = s.customer_link_id "
               + "   and s.routestop_id = rs.routestop_id " + "   and rs.customer_id = d.customer_link_id " + "   and rs.route_id = r.route_id "
               + "   and nvl(rs.deliverypoint_id, 0) = 0 "
               + "   and not exists (select 1 " + "           from stop s1, routestop rs1 " + "          where s1.routecontrol_id = d.routecontrol_id "
               + "            and s1.customer_link_id = d.customer_link_id " + "            and s1.routestop_id = rs1.routestop_id "
               + "            and rs1.customer_id = d.customer_link_id " + "            and rs1.deliverypoint_id is not null) "
               + "   and not exists (select 1 " + "           from stop s2 " + "          where s2.routecontrol_id = d.routecontrol_id "
               + "            and s2.customer_link_id = d.customer_link_id " + "            and nvl(s2.routestop_id, 0) = 0) "
               + "order by 1 desc, 2 ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setLong(index ++, rcID);
         stmt.setLong(index ++, rcID);
         stmt.setLong(index ++, rcID);

         rs = stmt.executeQuery();

         // A NULL first column, which marks the part-one rows, gives no route stop. The wearer
         // employment link is built from column 8 even when that column is NULL, giving id 0.
         long id = -1;
         while (rs.next())
         {
            DeliveryScan ds = new DeliveryScan();
            id = rs.getLong(1);
            if (rs.wasNull())
            {
               ds.setRouteStop(null);
            }
            else
            {
               ds.setRouteStop(new RouteStop(id));
            }
            ds.setCustomerLink(new CustomerLink(rs.getLong(2)));
            ds.setDeliveryPointLink(new DeliveryPointLink(rs.getLong(3)));
            ds.setProductLink(new ProductLink(rs.getLong(4)));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(5)));
            ds.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
            ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(7)));
            ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(8)));
            ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(9)));
            ds.getProductLink().setProduct(new Product(ds.getProductLink().getID()));
            ds.getProductLink().getProduct().setTypeOfMerchandise(rs.getInt(10));
            ds.setRouteControl(new RouteControl(rcID));
            ds.getRouteControl().setRoute(new Route(rs.getLong(11)));
            ds.setBusinessUnit(new BusinessUnit(rs.getLong(12)));
            ds.setScanTimeStamp(rs.getTimestamp(13));
            result.add(ds);
         }

         return result;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }

      return result;
   }

    /**
     * Rewrites only the route control (NULL when the scan has none), the time and the user on the
     * row keyed by business unit, unique item and scan timestamp. The timestamp is bound as the
     * object holds it, without removing milliseconds.
     */
    @Override
    public void updateRouteControlOnly(Transaction trans,DeliveryScan ds)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement1 = "UPDATE DELIVERYSCAN "
                + "SET routecontrol_id = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
                + "WHERE BUSINESSUNIT_ID = ? AND UNIQUEITEM_LINK_ID = ? "
                + "AND scantimestamp = ? ";
            stmt = con.prepareStatement(sqlStatement1);
            if (ds.getRouteControl() == null)
            {
                stmt.setNull(1, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(1, ds.getRouteControl().getID());
            }

            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, trans.getSysUserID());
            stmt.setLong(4, ds.getBusinessUnit().getID());
            stmt.setLong(5, ds.getUniqueItemLink().getID());
            stmt.setTimestamp(6, ds.getScanTimeStamp());
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes packed delivery scans of the process plant that are older than the given number of weeks.
     */
    @Override
    public void cleanUpDeliveryScans(Transaction trans, PlantProcess plantprocess, int cleanUpdeliveryScans)
        throws ServerArchipelException
    {
        // The log goes to destination 2 when the job also writes to file, 0 otherwise, and 1 when
        // there is no job. The cutoff is ABSUtil.getDatePlusDays of today with 1 minus seven days
        // per week, for example -27 for 4 weeks. The first query returns the oldest packed scan of
        // the plant plus 35, which Oracle date arithmetic counts in days. If that lies before the
        // cutoff, it replaces the cutoff. With the oldest packed scan 100 days old, only scans
        // older than 65 days go, so one run removes at most 35 days of history.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        String sqlStatement1 = null;
        ResultSet rs = null;
        boolean tooOldData = false;

        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int  systemSettingLogDestination = 1;
        ScheduledProcessLogFile logOk = null;
        try
        {
            if(absLogProcessJob != null)
            {
                absLogProcessJobID = absLogProcessJob.getID();
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0 ;
            }
            logOk = new ScheduledProcessLogFile(
                    plantprocess.getProcess().getLogFileName(), 
                    ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
                    null,
                    3,
                    absLogProcessJobID,
                    systemSettingLogDestination);

            logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpScans_1"), 40, ' ') 
                    + ": " + plantprocess.getPlant().getCode() );
            sqlStatement1 = 
                    " select " +
                    "\n   min(ds.scantimestamp) " +
                    "+" +
                       " 35   " +
                    " from deliveryscan ds " +
                    "   where exists " +
                    "(select 1 " +
                    "          from businessunit b " +
                    "         where b.businessunit_id = ds.businessunit_id " +
                    "           and b.plant_id = ? ) " +
                    "   and ds.packingnote_id is not null";

		    stmt = con.prepareStatement(sqlStatement1);
		    stmt.setLong(1, plantprocess.getPlant().getID());
		    rs = stmt.executeQuery();
		    Date minDate = null;
		    Date currentDate = new Date(System.currentTimeMillis());
		    if (rs.next())
		    {
		         minDate = rs.getDate(1);
		    }
            DbUtils.close(rs, stmt);

		    // With no packed scans for the plant, only a message is logged and nothing is deleted.
		    if (minDate == null)
		    {
		        logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_5"), 40, ' '));
		    }
		    else
		    {
		        Date cleanUpDate = ABSUtil.getDatePlusDays(currentDate, 1 -cleanUpdeliveryScans*7);


		        if (minDate.compareTo(cleanUpDate) < 0 )
		        {
		            tooOldData = true;
		        }

                sqlStatement =
                  " delete " +
                   "/*";
                sqlStatement += "+";
                sqlStatement +=
                    " index(ds, XSP1DELIVERYSCAN) */ deliveryscan ds " +
                    " where exists (select 1 from businessunit b where b.businessunit_id = ds.businessunit_id and b.plant_id = ?)" +
                    "        and  ds.packingnote_id is not null" +
                    "        and ds.scantimestamp < ?  ";


                stmt = con.prepareStatement(sqlStatement);
                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_1"), 40, ' ') 
                        + ": " + String.valueOf(cleanUpdeliveryScans));

                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                stmt.setLong(1, plantprocess.getPlant().getID());

                String logDate ;

                if (tooOldData == false)
                {
                    stmt.setDate(2, cleanUpDate);
                    logDate = df.format(cleanUpDate);
                }
                else
                {
                    stmt.setDate(2, minDate);
                    logDate = df.format(minDate);

                    logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_4"), 40, ' '));
                }

                int x = stmt.executeUpdate();

                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_3"), 40, ' ') 
                        + ": " + logDate);
                logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgCleanUpDeliveryScans_2"), 40, ' ') + ": " + String.valueOf(x));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
                logOk.end();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /** 
     * Returns a list with delivery scans for packing note
     * @param packingNoteID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllDeliveryScansForRestoreORPacks(
        Transaction trans,
        long packingNoteID,
        int poolItem)
        throws ServerArchipelException
    {
        // Returns the distinct unique items on a packing note whose poolitem column equals
        // poolItem. Each comes with customer and distribution point, plus the route control and
        // route when the scan has one.
        Connection con      = trans.getConnection();
        PreparedStatement stmt  = null;
        ResultSet rs            = null;

        String sqlStatement = 
            "SELECT DISTINCT UI.UNIQUEITEM_ID,\n"
            +
            "                DS.CUSTOMER_LINK_ID,\n"
            +
            "                DS.DISTRIBUTIONPOINT_LINK_ID,\n"
            +
            "                RC.ROUTECONTROL_ID,\n"
            + 
            "                RC.ROUTE_ID \n"
            +
            "  FROM PACKINGNOTE PN, UNIQUEITEM UI , DELIVERYSCAN DS\n"
            +
          "  left outer join ROUTECONTROL RC on DS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n"
            +
            " WHERE DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"
            +
            "   AND PN.PACKINGNOTE_ID = ? \n"
            +
            "   AND UI.POOLITEM = ? \n"
            +
            "   AND DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID";

        ArrayList al = new ArrayList();
        
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setInt(2,  poolItem);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                DeliveryScan deliveryscan = new DeliveryScan();
                deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
                deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(2)));
                deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(3)));
                long id = rs.getLong(4);
                if (rs.wasNull()) deliveryscan.setRouteControl(null);
                else 
                {
                    deliveryscan.setRouteControl(new RouteControl(id));
                    deliveryscan.getRouteControl().setRoute(new Route(rs.getLong(5)));
                }
                   
                al.add(deliveryscan);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Marks today's delivery scan of the item in the batch plant department, or creates one if none exists.
     */
    @Override
    public void createOrUpdateDeliveryScansFromOutscanSortBatch(final Transaction trans, final UniqueItem uniqueItem)
        throws ServerArchipelException
    {
     	// Updates the item's scans from today in the plant department of the session's current
     	// batch job: outscannodelivery 0 becomes 1, 3 becomes 2, and any other value becomes 0,
     	// with time and user. When no row matches, makeDeliveryScan builds a new scan and the
     	// inherited create inserts it. The batch job and its plant department must be set.
     	final Connection con      = trans.getConnection();
     	PreparedStatement stmt  = null;
		
        try
		{
            long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;

			sqlStatement =
            "UPDATE DELIVERYSCAN DS SET " +
            "DS.OUTSCANNODELIVERY = ( CASE WHEN DS.OUTSCANNODELIVERY = 0 THEN " +
                                                "1                                                    \t\t\t\t\t\t\t\t" +
                                "ELSE " +
                                                "DECODE " +
                                                    "( DS.OUTSCANNODELIVERY, 3, 2, 0 ) END )\t"+
            ",TIMESTAMP = ?, SYSTEMUSER_ID = ? " +    
            " WHERE TRUNC (DS.SCANTIMESTAMP) = ? AND DS.UNIQUEITEM_LINK_ID = ? AND DS.PLANTDEPARTMENT_ID = ? ";
			
			stmt = con.prepareStatement ( sqlStatement );
			int idx = 1;
			
			stmt.setTimestamp ( idx++, new java.sql.Timestamp ( System.currentTimeMillis()));
            stmt.setLong  ( idx++, trans.getSysUserID() );
			// TRUNC on the scan timestamp compares its day with ABSUtil.getTruncSysdate.
			stmt.setDate  ( idx++, ABSUtil.getTruncSysdate() );
			stmt.setLong  ( idx++, uniqueItem.getID());
			stmt.setLong ( idx++, plantDepID);
			int rows = stmt.executeUpdate();
			
			if ( rows < 1 )
			{
				DeliveryScan ds = makeDeliveryScan ( trans, uniqueItem );
				create ( trans, ds);
			}
		}
        catch ( Exception e )
		{
            ExceptionHandlerServer.handle(e);
        }
		finally
		{
			DbUtils.close ( stmt );
         }
    }

       
    /**
     * Builds an unsaved scan for a non-pool item from its wearer employment. Distribution point,
     * delivery point, locker and wearer employment come from that employment; product, size and
     * finishing method from the item; business unit and time from the session and the clock.
     * uniqueItem must be a UniqueItemNonPool with a wearer employment, or the cast or the calls
     * fail. Route control, packing note and reason code start null.
     */
    @Override
    public DeliveryScan makeDeliveryScan ( final Transaction trans, final UniqueItem uniqueItem ) 
    throws ServerArchipelException 
    {
        DeliveryScan deliveryScan = new DeliveryScan ();
        UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
        Timestamp timestamp                 = new Timestamp ( System.currentTimeMillis() );

        deliveryScan.setBusinessUnit ( getSession().getCurrentBusinessUnit() );
        deliveryScan.setScanTimeStamp ( timestamp );
        deliveryScan.setUniqueItemLink ( new UniqueItemLink ( uniqueItem.getID() ) );
        deliveryScan.setWearerEmploymentLink ( new WearerEmploymentLink ( uinp.getWearerEmployment().getID() ) ); 
        deliveryScan.setDistributionPointLink ( new DistributionPointLink ( uinp.getWearerEmployment().getDistributionPoint().getID() ) ); 
        // The delivery point id is -1 when getDeliveryPointForMakeDeliveryScan finds none.
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(getDeliveryPointForMakeDeliveryScan(trans, uinp.getWearerEmployment().getID())));
        deliveryScan.setProductLink ( new ProductLink ( uniqueItem.getProduct().getID() ) );
        deliveryScan.setSizeDefinitionLink ( new SizeDefinitionLink ( uniqueItem.getSizeDefinition().getID() ) ); 
        deliveryScan.setFinishingMethod ( uniqueItem.getFinishingMethod() );
        deliveryScan.setRouteControl(null);
        deliveryScan.setPackingNote(null);
        // A stock delivery gets no previous stay. Otherwise the item's previous stay is kept, and
        // fromStock is left as the new object holds it.
        if ( uniqueItem.isDeliveryFromStock() )
        {
            deliveryScan.setFromStock ( true );
            deliveryScan.setPreviousStay(null);
        }
        else
        {
            deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
        }
        deliveryScan.setReasonCode(null);

        long plantDepartmentID = -1;
        // The plant department comes from the current batch job when it has one, else from the
        // session.
        if (getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null)
        {
            plantDepartmentID  = getSession().getCurrentBatchJob().getPlantDepartment().getID();
        }
        else
        {
            plantDepartmentID = getSession().getCurrentPlantDepartmentID();
        }
        deliveryScan.setPlantDepartment ( new PlantDepartment ( plantDepartmentID ) ); 
        
        // Charge washing is off only for a stock delivery to a customer that does not charge
        // washing on first issue; every other case charges it.
        if ( deliveryScan.isFromStock() && ! uniqueItem.getCustomer().isChargeWashFirstIssue() )
        {
        	deliveryScan.setChargeWashing ( false );
        }
        else
        {
        	deliveryScan.setChargeWashing ( true );
        }
        deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
        return deliveryScan;
   }

    /**
     * Returns the delivery point found for a wearer employment, reading only the first row, or -1
     * when the query returns no row or fails. The candidate delivery point must equal that of the
     * employment's locker, its garment dispenser or its own delivery point.
     */
    public long getDeliveryPointForMakeDeliveryScan ( final Transaction trans, final long wearerEmployment_id ) throws ServerArchipelException
    {
        final Connection con      = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        ArrayList al              = new ArrayList();
        long deliverypointId      = -1;
        
        try
        {
            String sqlStatement = null;

            // delivery point of the locker, dispenser or wearer, else that of the distribution point
            sqlStatement =
                "SELECT COALESCE(WEDP.DELIVERYPOINT_ID, DIP.DELIVERYPOINT_ID) " +
                "FROM  DELIVERYPOINT WEDP, DISTRIBUTIONPOINT DIP, WEAREREMPLOYMENT WE " +
                "LEFT OUTER JOIN LOCKER L ON L.LOCKER_ID = WE.LOCKER_ID " +
                "    LEFT OUTER JOIN GARMENTDISPENSER G ON G.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID " +
                "    LEFT OUTER JOIN DELIVERYPOINT D ON D.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID " +
                "WHERE WE.WEAREREMPLOYMENT_ID = ? AND " +
                "      (WEDP.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = G.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID)  " +
                "     AND WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID ";
            
            stmt = con.prepareStatement ( sqlStatement );
            stmt.setLong(1, wearerEmployment_id);
            rs = stmt.executeQuery ();
            if ( rs.next() )
            {
                deliverypointId = rs.getLong( 1 );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close ( rs, stmt );
        }
        return deliverypointId;

    }

    
    /**
     * Counts today's scans of the item with outscannodelivery 0 or 2 through the inherited
     * selectOneColumnGeneric, adding the item and the date as criteria. The date criterion goes
     * through the database function GETDATEONLY. ABSUtil.toInt converts the result, with -1 as its
     * fallback.
     */
    @Override
    public long getDeliveryScanCountForNoDeliveryReason(Transaction trans, long uniqueItemID, long plantDepartmentID) throws ServerArchipelException
    {
        long countNormal = 0;
        String sqlString = 
        " SELECT  COUNT (0) " +
   		"FROM DELIVERYSCAN DS " +
   		"WHERE DS.OUTSCANNODELIVERY in ( 0, 2 ) ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("DS.UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
        sc.addCondition("GETDATEONLY(DS.SCANTIMESTAMP)", 1, new java.sql.Date(System.currentTimeMillis()), 9);
        
        Object result = this.selectOneColumnGeneric(trans.getConnection(), sqlString, sc);
        
        countNormal = ABSUtil.toInt(result, -1);
        return countNormal;
    }

    /**
     * Wraps a single stop id in a list for the list overload.
     */
    @Override
    public void updateDeliveryScansForCancelOrMoveStop(Transaction trans, long stopID, long newRouteControlId) throws ServerArchipelException
    {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updateDeliveryScansForCancelOrMoveStop(trans, stopList, newRouteControlId);
    }

  /**
   * Moves or clears the route control of unpacked scans tied to the given stops. It first selects
   * them by route control, customer, and a stop delivery point that is empty or equal to theirs,
   * then updates each by its key. A newRouteControlId above 0 is written; any other value writes
   * NULL. The user comes from the session profile, not the transaction. A null or empty list
   * returns without database access.
   */
  @Override
  public void updateDeliveryScansForCancelOrMoveStop(Transaction trans, ArrayList stopList,
                                                     long newRouteControlId) throws
      ServerArchipelException {
    if (stopList == null || stopList.size() == 0) {
      return;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpdate = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      //Find all matching deliveryscans
      sqlStatement = "SELECT ds.businessunit_id, ds.uniqueitem_link_id, ds.scantimestamp " +
          "FROM deliveryscan ds, STOP s " +
          "WHERE ds.routecontrol_id = s.routecontrol_id " +
          "      AND NVL(DS.PACKINGNOTE_ID, 0) = 0 " +
          "      AND ds.customer_link_id = s.customer_link_id " +
          "      AND (NVL(s.deliverypoint_id, 0) = 0 OR s.deliverypoint_id = ds.deliverypoint_link_id) " +
          "      AND s.stop_id IN (" + getParams(stopList.size()) + ") ";
      stmt = con.prepareStatement(sqlStatement);
      // One placeholder per stop, bound in list order from 1.
      for (int i = 0; i < stopList.size(); i++) {
        stmt.setLong(i + 1, ( (Stop) stopList.get(i)).getID());
      }
      rs = stmt.executeQuery();

      //Do the update
      sqlStatement = "UPDATE deliveryscan ds " +
          "SET ds.routecontrol_id = ?, ds.systemuser_id = ?, ds.timestamp = ? " +
          "WHERE ds.businessunit_id = ? " +
          "      AND ds.uniqueitem_link_id = ? " +
          "      AND ds.scantimestamp = ? ";
      stmtUpdate = con.prepareStatement(sqlStatement);
      int idx = 1;
      long businessUnitId = -1;
      long uniqueItemId = -1;
      Timestamp scanTimestamp = null;
      while (rs.next()) {
        idx = 1;
        businessUnitId = rs.getLong(idx++);
        uniqueItemId = rs.getLong(idx++);
        scanTimestamp = rs.getTimestamp(idx++);
        idx = 1;
        stmtUpdate.clearParameters();
        if (newRouteControlId > 0) {
          stmtUpdate.setLong(idx++, newRouteControlId);
        }
        else {
          stmtUpdate.setNull(idx++, Types.NUMERIC);
        }
        stmtUpdate.setLong(idx++, getSession().getSysUserProfile().getID());
        stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmtUpdate.setLong(idx++, businessUnitId);
        stmtUpdate.setLong(idx++, uniqueItemId);
        stmtUpdate.setTimestamp(idx++, scanTimestamp);
        stmtUpdate.executeUpdate();
      }
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
        if (stmtUpdate != null) {
          stmtUpdate.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Updates at most one of today's scans of the item in the batch job's plant department whose
   * outscannodelivery is not 0 or 2, through rownum = 1. A value of 3 becomes 2, any other becomes
   * 0, and the scan timestamp is replaced by the one on ds. When a row changed, ds is refreshed
   * from the day's latest scan of the item. Returns the number of rows updated, or 0 after an
   * error.
   */
  @Override
  public int updateDeliveryScansForRejectedOutscanSortBatch(Transaction trans,
      UniqueItem uniqueItem, DeliveryScan ds) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int rows = 0;
    try {
      long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
      String sqlString = null;
      String sqlStatement = null;

      sqlStatement =
              " UPDATE DELIVERYSCAN DS " +
              " SET DS.OUTSCANNODELIVERY = DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 ) "+
              " ,TIMESTAMP = ?, SYSTEMUSER_ID = ?, DS.SCANTIMESTAMP = ? " +
              " WHERE TRUNC (DS.SCANTIMESTAMP) = ? " +
              " AND DS.UNIQUEITEM_LINK_ID = ? " +
              " AND DS.PLANTDEPARTMENT_ID = ? " +
              " AND DS.OUTSCANNODELIVERY NOT IN (0, 2) "+
              " AND rownum = 1";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      Timestamp executionTime = new Timestamp(System.currentTimeMillis());
      stmt.setTimestamp(idx++, executionTime);
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, ds.getScanTimeStamp());
      stmt.setDate(idx++ , ABSUtil.getTruncSysdate());
      stmt.setLong(idx++, uniqueItem.getID());
      stmt.setLong(idx++, plantDepID);
      rows = stmt.executeUpdate();

      if (rows > 0) {
        DbUtils.close(stmt);
        // Ordered newest first, so the first row read is the day's latest scan.
        sqlString = " select DS.SCANTIMESTAMP, DS.OUTSCANNODELIVERY "+
                " from DELIVERYSCAN DS " +
                " WHERE TRUNC (DS.SCANTIMESTAMP) = ? " +
                " AND DS.UNIQUEITEM_LINK_ID = ? " +
                " AND DS.PLANTDEPARTMENT_ID = ? " +
                " order by SCANTIMESTAMP desc";
        stmt = con.prepareStatement(sqlString);
        idx = 1;
        stmt.setDate(idx++, ABSUtil.getTruncSysdate());
        stmt.setLong(idx++, uniqueItem.getID());
        stmt.setLong(idx++, plantDepID);
        rs = stmt.executeQuery();
        if (rs.next()){
          ds.setScanTimeStamp(rs.getTimestamp(1));
          ds.setOutScanNoDelivery(rs.getInt(2));
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("updated deliveryscans for unique item " +
                     uniqueItem.getPrimaryID() + ": " + rows + " rows");
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rows;
  }

  /**
   * Assigns each listed scan to the packing note after locking its row with nowait; a null list is
   * only logged, with a stack trace. If a row already carries another packing note, a
   * RecordChangedException with that row's user and timestamp goes to the handler, and rows
   * updated earlier in the list stay updated. A scan whose lock query finds no row is skipped. The
   * business unit falls back to the session's when a scan has none.
   */
  @Override
  public void updatePNDeliveryScans(Transaction trans, ArrayList deliveryScans,
                                    long packingNoteID, boolean chargeWashingUpdate) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpd1 = null;
    PreparedStatement stmtUpd2 = null;
    DeliveryScan ds = null;

    if(deliveryScans == null) {
      ExceptionHandlerServer.addToLogOnly(" updatePNDeliveryScans, deliveryScans was null for packingNoteID=" + packingNoteID + ", please check...\n");
      ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(0, -1));
      return;
    }
    try {

      /* A deliveryscan that is not charge-washed clears the charge-washing flag of the earlier
       * deliveryscans with the same product, size and finishing method. */
      if(chargeWashingUpdate){
        // Example: scans A, B and C of one product, size and finishing method, in that order, with
        // only C not charge-washed. A and B are cleared too, so all three go through the second
        // update.
        for (int i = 0; i < deliveryScans.size(); i++){
          ds = (DeliveryScan) deliveryScans.get(i);
          if(!ds.isChargeWashing()){
            for (int j = 0; j < i; j++){
              DeliveryScan dss = (DeliveryScan) deliveryScans.get(j);
              if(ds.getProductLink().getID() == dss.getProductLink().getID()
                  && ds.getSizeDefinitionLink().getID() == dss.getSizeDefinitionLink().getID()
                  && ds.getFinishingMethod().getID() == dss.getFinishingMethod().getID()){
                dss.setChargeWashing(false);
              }
            }
          }
        }
      }
      /* The second update also resets the chargeWashing flag; it is used for scans that are
         not charge-washed when chargeWashingUpdate is set. */
      String sqlStatement =
          "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan set " +
          "packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ? " +
          "where businessunit_id = ? and  " +
          "uniqueitem_link_id = ? and  " +
          "scantimestamp = ? ";
      stmtUpd1 = con.prepareStatement(sqlStatement);

      String sqlStatement1 =
          "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan set " +
          "packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ?, chargewashing = 'N' " +
          "where businessunit_id = ? and  " +
          "uniqueitem_link_id = ? and  " +
          "scantimestamp = ? ";
      stmtUpd2 = con.prepareStatement(sqlStatement1);

      String sqlLockStmt =
          "select " +
          "/*+ index(DS, XPKDELIVERYSCAN) */ " +
          "DS.PACKINGNOTE_ID,DS.TIMESTAMP,DS.SYSTEMUSER_ID " +
          "from deliveryscan DS " +
          "where DS.businessunit_id = ? and  " +
          "DS.uniqueitem_link_id = ? and  " +
          "DS.scantimestamp = ? " +
          " for update nowait";
      stmt = con.prepareStatement(sqlLockStmt);
      ds = null;
      Iterator it = deliveryScans.iterator();
      while (it.hasNext()) {
        ds = (DeliveryScan) it.next();
        stmt.setLong(1, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(2, ds.getUniqueItemLink().getID());
        stmt.setTimestamp(3, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));

        ResultSet sqlRes = stmt.executeQuery();
        if (sqlRes.next()) {
          long dbPackingNoteId = sqlRes.getLong(1);
          // A NULL packing note, or the same note, counts as free to assign; any other note means
          // another packing note took the row.
          if (!sqlRes.wasNull() && dbPackingNoteId != packingNoteID) {
            POUpdateInfo updateInfo = new POUpdateInfo(sqlRes.getLong(3),
                sqlRes.getTimestamp(2));
            throw new RecordChangedException(updateInfo);
          }
          else {
            if(!ds.isChargeWashing() && chargeWashingUpdate) {
              stmtUpd2.setLong(1, packingNoteID);
              stmtUpd2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
              stmtUpd2.setLong(3, trans.getSysUserID());
              stmtUpd2.setLong(4, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
              stmtUpd2.setLong(5, ds.getUniqueItemLink().getID());
              stmtUpd2.setTimestamp(6, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));
              stmtUpd2.executeUpdate();
            }
            else {
              stmtUpd1.setLong(1, packingNoteID);
              stmtUpd1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
              stmtUpd1.setLong(3, trans.getSysUserID());
              stmtUpd1.setLong(4, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
              stmtUpd1.setLong(5, ds.getUniqueItemLink().getID());
              stmtUpd1.setTimestamp(6, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));
              stmtUpd1.executeUpdate();
            }
          }
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
        if (stmtUpd1 != null) {
          stmtUpd1.close();
        }
        if (stmtUpd2 != null) {
          stmtUpd2.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Deletes the item's scans whose packing note is NULL; rows with packing note 0 are kept, unlike
   * the nvl tests elsewhere.
   */
  @Override
  public void removeDeliveryScanNoPackingNote(Transaction trans, long uniqueitemID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "delete " +
                            "FROM DELIVERYSCAN " +
                            "where PACKINGNOTE_ID is null " +
                            "and UNIQUEITEM_LINK_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueitemID);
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
   * Deletes unpacked scans of items that have a wearer-bound scan with an earlier scan timestamp
   * on packing note pnID, optionally for one item only. Example: an item packed from a scan at
   * 08:00 loses a later unpacked scan at 09:00, while an unpacked scan at 07:00 stays.
   */
  @Override
  public void deleteDeliveryscanDuplicates(Transaction trans, long pnID, long uniqueItemID) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    try {
	      
	      String sqlStatement = "delete  from deliveryscan ds \n"
			  + "where\n ds.packingnote_id is null \n"
			  + " and ds.uniqueitem_link_id in \n "
			  + "(select dsc.uniqueitem_link_id \n"
			  + "    from deliveryscan dsc \n "
			  + "   where dsc.packingnote_id = ? \n" //pnId
			  + (uniqueItemID > 0 ? "     and dsc.uniqueitem_link_id = ? \n" : "")
			  + "     and dsc.weareremployment_link_id is not null \n "
			  + "     and dsc.scantimestamp < ds.scantimestamp) \n";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, pnID); 
	      if(uniqueItemID > 0){
	    	  stmt.setLong(2, uniqueItemID);
	      }
	      
	      int rowsDeleted = stmt.executeUpdate();
	      stmt.close();
	      if(rowsDeleted > 0){
	    	  logger.debug("DELIVERYSCAN.deleteDeliveryDay: deleted " + rowsDeleted + " rows.");
	      }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally {
	      DbUtils.close(stmt);
	    }
	  }

  /**
   * Lists scans with their item, product, size, wearer and garment dispenser code, filtered by
   * criteria through the inherited getSQLWhere. The item's total washes go into totalNotDelivered,
   * and the dispenser code into transportArticleCode. When the wearer employment is NULL, the two
   * wearer columns are skipped by advancing index by 2. Returns null after an early error.
   */
  @Override
  public ArrayList getCollectionForGDTransSendToGD(Transaction trans, SelectionCriteria sc) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, ui.washestotal, " +
                            "p.product_id, p.code, " +
                            "sd.sizedefinition_id, sd.code, " +
                            "we.weareremployment_id, " +
                            "w.wearernumber, w.fullname, " +
                            "(select gd.code from garmentdispenser gd where gd.garmentdispenser_id = we.garmentdispenser_id) " +
                            "from deliveryscan        ds, " +
                            "weareremployment    we, " +
                            "wearer              w, " +
                            "uniqueitem          ui, " +
                            "product             p, " +
                            "sizedefinition      sd " +
                            "where ds.weareremployment_link_id = we.weareremployment_id " +
                            "and we.wearer_id = w.wearer_id " +
                            "and ds.uniqueitem_link_id = ui.uniqueitem_id " +
                            "and ds.product_link_id = p.product_id " +
                            "and ds.sizedefinition_link_id = sd.sizedefinition_id " + "\n";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        DeliveryScan deliveryscan = new DeliveryScan();
        int index = 1;

        UniqueItemLink uil = new UniqueItemLink(rs.getLong(index++));
        uil.setPrimaryID(rs.getString(index++));
        deliveryscan.setUniqueItemLink(uil);

        deliveryscan.setTotalNotDelivered(rs.getInt(index++));

        ProductLink pl = new ProductLink(rs.getLong(index++));
        pl.setCode(rs.getString(index++));
        deliveryscan.setProductLink(pl);

        SizeDefinitionLink sdl = new SizeDefinitionLink(rs.getLong(index++));
        sdl.setCode(rs.getString(index++));
        deliveryscan.setSizeDefinitionLink(sdl);

        long weID = rs.getLong(index++);
        if (rs.wasNull()) {
          deliveryscan.setWearerEmploymentLink(null);
          index += 2;
        }
        else {
          WearerEmploymentLink wel = new WearerEmploymentLink(weID);
          wel.setWearerNumber(rs.getLong(index++));
          wel.setWearerName(rs.getString(index++));
          deliveryscan.setWearerEmploymentLink(wel);
        }
        String gdCode = rs.getString(index++);
        if (rs.wasNull()) {
          deliveryscan.setTransportArticleCode(null);
        }
        else {
          deliveryscan.setTransportArticleCode(gdCode);
        }
        al.add(deliveryscan);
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
     * Reads the first row of view V_TSPACKING for the workstation and business unit. When the
     * workstation's delNoteAllPlantDepartments is 0, the row is also limited to the workstation's
     * plant department. Column 1 becomes both the scan id and the unique item id; business unit,
     * scan timestamp and department follow. The inherited two-argument loadInfo fills the rest in
     * the finally block. Returns null when the view has no row.
     */
    @Override
    public DeliveryScan getOldestDSnotOnDN(Transaction trans, String workstationCode, long buID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryScan ds = null;
        
        try {
            String sqlStatement = "select * from V_TSPACKING v\n" +
                                  " where v.scanstation = ?\n" +       
                                  "   and v.businessunit_id = ?\n" +                                           
                                  "   and rownum < 2 "; 
            
            if (getSession().getWorkstation().getDelNoteAllPlantDepartments()==0) {
                sqlStatement += "   and v.plantdepartment_id = ? ";
            }                        
                                           
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, workstationCode);
            stmt.setLong(index++, buID);
            if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
                stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
            }                                                 
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                ds = new DeliveryScan(rs.getLong(1));
                ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
                ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                ds.setScanTimeStamp(rs.getTimestamp(3));
                ds.setDepartmentLink(new DepartmentLink(rs.getLong(4)));
            }
            else {
                return null;
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(rs, stmt);
                if (ds != null) {
                    loadInfo(trans, ds);
                }                
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }               
        }
        
        return ds;
        
    }

    
    /**
     * Writes outscannodelivery on one row. dsID is bound as the unique item id, and the timestamp
     * is bound as given, without removing milliseconds.
     */
    @Override
    public void updateDS_Outscannodelivery(Transaction trans, long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtUpd = null; 
        
        try {

            String sqlStatement = "update deliveryscan ds set \n" +
                                  "ds.outscannodelivery = ?\n" +
                                  "where ds.businessunit_id = ? and ds.uniqueitem_link_id = ? and ds.scantimestamp = ?";            
                        
            stmtUpd = con.prepareStatement(sqlStatement);
            int index = 1;
            stmtUpd.setInt(index++, value);
            stmtUpd.setLong(index++, buID);
            stmtUpd.setLong(index++, dsID);               
            stmtUpd.setTimestamp(index++, scanTimestamp);                   
            stmtUpd.executeUpdate();
            
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            try {
                if (stmtUpd != null) {
                    stmtUpd.close();
                }
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }                
        }        
        
    }

    
    /**
     * Returns true when the packing note holds a scan of the item whose primary id equals IDCode.
     */
    @Override
    public boolean existsDeliveryScanForPackingNoteAndUniqueItem(Transaction trans, long packingNoteID, String IDCode) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;

        try {
            String sqlStatement = "select count(ds.uniqueitem_link_id) from deliveryscan ds, packingnote pn, uniqueitem ui\n" +
                                  "where ds.packingnote_id = pn.packingnote_id\n" +
                                  "and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
                                  "and pn.packingnote_id = ? \n" +
                                  "and ui.primaryid = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingNoteID);
            stmt.setString(2, IDCode);
            
            ArrayList deliveryscans = new ArrayList();

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    exists = true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

    
    /**
     * Returns true when an earlier scan of the item with outscannodelivery 0 or 2 falls in the
     * same week and week-year as scanTimestamp, both computed by ABSUtil. uniqueItemID -1 drops
     * the item filter, so a scan of any item counts. Rows are checked one by one in Java, stopping
     * at the first hit.
     */
    @Override
    public boolean existsDeliveryScanForFreeCleanChange(Transaction trans, long uniqueItemID, Timestamp scanTimestamp) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select DS.SCANTIMESTAMP from DELIVERYSCAN DS WHERE " + 
                                  (uniqueItemID > -1 ? "DS.UNIQUEITEM_LINK_ID = ? AND \n " : "") +
                                  " DS.SCANTIMESTAMP < ? AND \n " +
                                  " DS.OUTSCANNODELIVERY in ( 0, 2 ) ";
            
            int index = 1;           

            stmt = con.prepareStatement(sqlStatement);

            if (uniqueItemID > -1) {
                stmt.setLong(index++, uniqueItemID);
            }
            stmt.setTimestamp(index++, scanTimestamp);

            rs = stmt.executeQuery();

            Timestamp scanTime = null;
            
            while (rs.next()) {
                scanTime = rs.getTimestamp(1);
                
                if (ABSUtil.getYearNumberOfWeek(scanTime) == ABSUtil.getYearNumberOfWeek(scanTimestamp)
                        && ABSUtil.getWeekNumber(scanTime) == ABSUtil.getWeekNumber(scanTimestamp)) {
                    return true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Returns true only when the item's latest scan overall is unpacked and has Y in fromstock.
     * The max aggregate returns exactly one row, and nvl turns the no-match case into N, so the
     * single next call finds a row.
     */
    @Override
    public boolean isFromStock(Transaction trans, long uniqueitemID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isFromStock = false;

        try {
            String sqlStatement = "select nvl(max(ds.FROMSTOCK),'N')\n" +
                                  "from   DELIVERYSCAN ds\n" +
                                  "where  ds.UNIQUEITEM_LINK_ID = ?\n" +
                                  "and    ds.PACKINGNOTE_ID is null\n" +
                                  "and    ds.SCANTIMESTAMP = (select max(ds2.SCANTIMESTAMP) from DELIVERYSCAN ds2 where ds2.UNIQUEITEM_LINK_ID = ds.UNIQUEITEM_LINK_ID)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueitemID);

            rs = stmt.executeQuery();
            rs.next();

            isFromStock = ("Y".equals(rs.getString(1)));
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return isFromStock;
    }

    /**
     * Returns true when the first row read has a wearer employment. The newest-first ordering sits
     * inside the unpacked branch of the ternary, so it applies only when packingNoteID is 0 or
     * below.
     */
    @Override
    public boolean existsWearerEmploymentForDeliveryScan(Transaction trans, long uniqueItemID, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement = "select ds.weareremployment_link_id " +
                                  "  from deliveryscan ds\n" +
                                  " where uniqueitem_link_id = ? " +
                                  (packingNoteID > 0 ? 
                                  "   and nvl(packingnote_id, 0) = ? " :
                                  "   and nvl(packingnote_id, 0) = 0 " +
                                  " order by ds.scantimestamp desc ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            if (packingNoteID > 0) {
                stmt.setLong(index++, packingNoteID);   
            }

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                rs.getLong(1);
                result = !rs.wasNull();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Deletes the scans of a packing note that have no wearer employment;
     * restoreAllForCancelPackingNote handles the wearer-bound ones.
     */
    @Override
    public void deleteAllDeliveryScansForCancelPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "DELETE from deliveryscan WHERE packingnote_id = ? AND weareremployment_link_id IS NULL ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);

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
     * Inserts the scans with the CREATE statement and createStatament, using the session user as
     * the writer. A batch is sent every 100 rows and the rest at the end. Example: 250 scans send
     * batches of 100, 100 and 50; with exactly 200, the final executeBatch runs on an empty batch.
     */
    @Override
    public void batchInsertDeliveryScans( Transaction trans, ArrayList<DeliveryScan> deliveryScans ) throws ServerArchipelException {
    	
    	Connection con = trans.getConnection();    	
        PreparedStatement stmt = null;
        
        try {          	
        	
        	// Use stmt.executeBatch to write delivery scans to database
            //
            // States of Stmt :
            // 1. Prepared statement 
            // 2. Statement filled with values
            // 3. Statement send and cleared 
            
            stmt= con.prepareStatement(CREATE);
            
            int count = 0;
            int batchSize = 100;
            
            for (DeliveryScan ds: deliveryScans ) {
            	
            	createStatament(stmt, getSession().getSysUserProfile().getID(), true, ds);
    	        stmt.addBatch();
            	count++;
                                
               if (count % batchSize == 0) {
                  stmt.executeBatch();
                  stmt.clearBatch();
               }
            }	
            
            stmt.executeBatch();
     
          
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
 
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }               
            } catch (Exception e) { 
              ExceptionHandlerServer.handle(e);
            }

        }    	
    
    }

	/**
	 * Returns the unpacked scans (NULL packing note) of one batch number and distribution point
	 * through setDeliveryScansFields, so the select keeps its 24 columns in that mapper's order.
	 * Results are ordered by distribution point, product, size and finishing method; null is
	 * returned after an error.
	 */
	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(Transaction trans,
			long batchNumber, long distributionPointLinkId) throws ServerArchipelException {
		
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScan> deliveryScanList = new ArrayList();

        try {
        	String sqlStatement = "";
        	
        	sqlStatement = "SELECT " + 
    				"DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP, DS.UNIQUEITEM_LINK_ID, DS.CUSTOMER_LINK_ID, DS.WEAREREMPLOYMENT_LINK_ID,        " + 
    				"DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID,        " + 
    				"DS.ROUTECONTROL_ID, DS.PACKINGNOTE_ID, DS.FROMSTOCK, DS.PREVIOUSSTAY_ID,        " + 
    				"DS.SYSTEMUSER_ID, DS.TIMESTAMP, DS.REASONCODE_ID,  DS.PLANTDEPARTMENT_ID, " +
    				"\t\t\t\tDS.CHARGEWASHING, DS.LOCKER_ID, DS.BATCHNUMBER, DS.OUTSCANNODELIVERY, DS.INTERNALPROCESSINGBU_ID, DS.PLANNEDDELIVERYDATE " + 
    				" from DELIVERYSCAN DS where " +
    		        " DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ? " + 
					" and DS.PACKINGNOTE_ID is null " +
    				" order by DS.DISTRIBUTIONPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID";

    		
        	stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		stmt.setLong(idx++, batchNumber);
    		stmt.setLong(idx++, distributionPointLinkId);
    		
    		rs = stmt.executeQuery(); 


    		 setDeliveryScansFields(rs, deliveryScanList);
        } 
        catch (Exception e) {
        	deliveryScanList = null;
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        
        
        
        return deliveryScanList;
		
	}
}
