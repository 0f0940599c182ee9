/*
 * Maps distribution points, the rows of the DISTRIBUTIONPOINT table, between JDBC and
 * DistributionPoint objects, and keeps each point's mirror row in distributionpoint_link in step
 * with it. The constructor supplies the insert, update and delete SQL to PDPOChild and fills the
 * inherited TABLE_FIELDS, LOAD and LOCK_AND_GET_UPD_INFO strings. create and store bind columns
 * through setStoreCreate and then write the link row on the same connection, while
 * readDataIntoObject reads them back in the same column order. The query methods run on the
 * caller's Transaction connection and close their result set and statement in finally. On error
 * they pass the exception to ExceptionHandlerServer.handle and, if that returns, hand back
 * whatever they have built so far, which may be null, partial or a default such as -1.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dto.id.ItemDispenseDistributionPointDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDistributionPoint extends PDPOChild<DistributionPoint> implements IPDDistributionPoint {
    /**
     * Helper DAOs: cost center and delivery point details are filled in through these when a load
     * method is asked for more, and the label layout DAO supplies a default code label layout in
     * loadRelatedInfo. None of them is assigned in this class.
     */
    private IPDCostCenter pdCostCenter;
	private IPDDeliveryPoint pdDeliveryPoint;
    private IPDLabelLayout pdLabelLayout;
    /**
     * Inserts one link row with eight placeholders. createLink binds the point's own ID to both
     * the first and second columns, so a link row's ID equals the ID of the distribution point it
     * mirrors.
     */
    private static final String CREATELINK = 
            "insert into distributionpoint_link ( " +
            "\t\tdistributionpoint_link_id,  " +
            "\t\tdistributionpoint_id,  " +
            "\t\tdepartment_link_id,  " +
            "\t\tdistributionpointnumber,  " +
            "\t\tdescription,  " +
            "\t\tlegacydistributionpointnumber,  " +
            "\t\tsystemuser_id,  " +
            "\t\ttimestamp)" +
            " \tvalues " +
            "( ? , ? , ? , ? , ? , ? , ? , ? )";
	/**
	 * Updates every link row whose distributionpoint_id matches the last placeholder. Its five SET
	 * values are bound in the order number, description, system user, timestamp, legacy number by
	 * storeLink, so that order and this string must change together.
	 */
	private static final String STORELINK = 
            "update distributionpoint_link " +
            "\t\t\tset distributionpointnumber = ?, description = ?,            SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? " +
            "\t\t\twhere distributionpoint_id = ? ";
    
    /**
     * Hands the base class its insert (22 placeholders), update (21 SET values plus the ID) and
     * delete statements, then sets the inherited SQL strings that depend on the column list.
     */
    public PDDistributionPoint() {
        // The insert's column order is ID first and then the same 21 columns that setStoreCreate
        // binds from position 2. The update lists those 21 columns in the same order from position
        // 1 and puts the ID last, at position 22, which is why store binds the ID at 22.
        super(
                 
                 "insert into DISTRIBUTIONPOINT (" +
                 " distributionpoint_id, distributionpointnumber,  description, remarkonpackingnote, remarkondeliverynote, packremarkenddate " +
                 "\t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber " +
                 "\t, systemuser_id, timestamp, proofofvisitbarcode, driverinstruction, labelcolor, internalRemarkForTranspLabel, transpLabInternalRemarkEndDate" +
                 ", externalRemarkForTranspLabel, transpLabExternalRemarkEndDate, " +

                 " NoOfTransportLabels " +
                 "   ) " +
                " values (" + getParams(22) + ")",
                
                 "update DISTRIBUTIONPOINT set " +
                 "  distributionpointnumber = ?, description = ?, remarkonpackingnote = ?, remarkondeliverynote = ?,  " +
                 "\tpackremarkenddate = ?, deliverremarkenddate = ?, active = ?, department_id = ?, deliverypoint_id = ?, costcenter_id = ?,  " +
                 "\tlegacydistributionpointnumber = ?, systemuser_id = ?, timestamp = ?,  proofofvisitbarcode = ? ,  driverinstruction = ?, labelcolor = ?" +
                 ",   internalRemarkForTranspLabel = ?, transpLabInternalRemarkEndDate = ? " +

                 ", externalRemarkForTranspLabel = ? " +
                 ",  transpLabExternalRemarkEndDate = ?, noOfTransportLabels =? " +
                 " where distributionpoint_id = ? ",

                  " delete from DISTRIBUTIONPOINT where distributionpoint_id = ? ");
        
        // The single column list that LOAD, getTableFields, getTableFieldsCount and
        // readDataIntoObject all depend on. It holds 22 comma-separated names, and
        // readDataIntoObject reads exactly that many columns in this order, so adding a column
        // means changing both.
        TABLE_FIELDS = 
                 " distributionpoint_id, distributionpointnumber, description, remarkonpackingnote, remarkondeliverynote, packremarkenddate "+
                 " " + "\t \t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber " +
                 " " + "\t\t , systemuser_id, timestamp, proofofvisitbarcode , driverinstruction, labelcolor, "+
				 "   internalRemarkForTranspLabel, transpLabInternalRemarkEndDate, externalRemarkForTranspLabel, "+
				 "    transpLabExternalRemarkEndDate, noOfTransportLabels ";
        
        // Loads one full row by ID. load reads it with readDataIntoObject starting at column 1.
        LOAD = 
            "select  " + TABLE_FIELDS + " " + 
                 "from DISTRIBUTIONPOINT where distributionpoint_id = ? ";
        
        // The row-lock read for optimistic update checks needs different syntax per database.
        // Oracle locks with FOR UPDATE, while the other branch uses the holdlock and rowlock table
        // hints inside the FROM clause.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO =  "select systemuser_id, timestamp from DISTRIBUTIONPOINT where distributionpoint_id = ? for update";
        }
        else
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DISTRIBUTIONPOINT with (holdlock,rowlock) where distributionpoint_id = ? ";
        
    }
    
    /**
     * This lookup is not supported here; every call throws UnsupportedOperationException and no
     * query runs.
     */
    @Override
    public ArrayList<DistributionPoint> getCollection(Transaction trans, SelectionCriteria obj) throws ServerArchipelException {
        throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
    }
    /**
     * Updates the DISTRIBUTIONPOINT row and then its link rows, both through the connection of the
     * statement passed in, so the two writes share one transaction.
     */
    @Override
    public void store(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID) throws SQLException {
        DistributionPoint dp = obj;
        // Binds positions 1 to 21. Before binding it may write defaults back into dp: black for a
        // missing label color and ABSUtil.getABSMaxDate() for missing transport label end dates.
        setStoreCreate(stmt, departmentID, dp, sysUserID, 1);
        // The WHERE placeholder follows the 21 SET values, so it is position 22.
        stmt.setLong(22, dp.getID());
        int rows = stmt.executeUpdate();
        // A zero row count means no row has this ID. The NO_DATA_FOUND code is passed as the
        // vendor error code so that the caller's error handling can tell it apart from other SQL
        // failures.
        if (rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        PreparedStatement stmtLink = null;
        try {
            // A separate statement is needed for the link update. storeLink binds and executes it,
            // and finally closes it even when the update fails.
            stmtLink = stmt.getConnection().prepareStatement(
 STORELINK);
            storeLink(stmtLink, dp, sysUserID);
        }
        finally {
            if (stmtLink != null)
                stmtLink.close();
        }
        
    }
    /**
     * The columns of TABLE_FIELDS, each after the table alias given.
     */
    public String getTableFields(String alias) {
        String[] fields = TABLE_FIELDS.split(",");
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < fields.length; i++)
            sb.append(i == 0 ? "" : ", ").append(alias).append('.').append(fields[i].trim());
        return sb.append(' ').toString();
    }

    /**
     * The number of columns of TABLE_FIELDS that readDataIntoObject reads.
     */
    public int getTableFieldsCount() {
        return TABLE_FIELDS.split(",").length;
    }

    /**
     * Fills po from rs, starting at column idx and reading the 22 TABLE_FIELDS columns in order,
     * and returns the index just past them. With idx 1 it reads columns 1 to 22 and returns 23.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, DistributionPoint po, int idx) throws SQLException {
        DistributionPoint dp = po;
        
        dp.setID(rs.getLong(idx++));
        dp.setDistributionPointNumber(rs.getLong(idx++));
        dp.setDescription(rs.getString(idx++));
        dp.setRemarkOnPackingNote(rs.getString(idx++));
        dp.setRemarkOnDeliveryNote(rs.getString(idx++));
        dp.setPackRemarkEndDate(rs.getDate(idx++));
        dp.setDeliverRemarkEndDate(rs.getDate(idx++));
        // Only the exact string Y counts as active; any other stored value makes the point
        // inactive.
        dp.setActive(rs.getString(idx++).equals("Y"));
        // Department, delivery point and cost center are ID-only shells; their other fields stay
        // unset until something like loadRelatedInfo or the helper DAOs fill them.
        dp.setDepartment(new Department(rs.getLong(idx++)));
        dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
        dp.setLegacyDistributionPointNumber(rs.getString(idx++));
        dp.setSystemUserID(rs.getLong(idx++));
        dp.setTimestamp(rs.getTimestamp(idx++));
        dp.setProofOfVisitBarcode(rs.getString(idx++));
        dp.setDriverInstruction(rs.getString(idx++));
        dp.setLabelColor(rs.getString(idx++));
		dp.setInternalRemarkForTranspLabel(rs.getString(idx++));
		dp.setTransLabInternalRemarkEndDate(rs.getDate(idx++));
		dp.setExternalRemarkForTranspLabel(rs.getString(idx++));
		dp.setTransLabExternalRemarkEndDate(rs.getDate(idx++));
        dp.setNoOfTransportLabels(rs.getInt(idx++));
        return idx;
    }
    /**
     * Reads the full row for obj's ID into obj itself. A missing row raises NO_DATA_FOUND, which
     * goes to ExceptionHandlerServer.handle like any other failure.
     */
    @Override
    public void load(Transaction trans, DistributionPoint obj) throws ServerArchipelException {
        DistributionPoint dp = obj;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, dp.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) 
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            readDataIntoObject(rs, dp, 1);
        }

        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Binds the 21 data columns shared by insert and update, starting at idx: store passes 1, and
     * create passes 2 because the ID takes position 1. For create this ends at 22 and for store at
     * 21.
     */
    private void setStoreCreate(PreparedStatement stmt, long departmentID, DistributionPoint dp, long sysUserID, int idx) throws SQLException {
        stmt.setLong(idx++, dp.getDistributionPointNumber());
        stmt.setString(idx++, dp.getDescription());
        stmt.setString(idx++, dp.getRemarkOnPackingNote());
        stmt.setString(idx++, dp.getRemarkOnDeliveryNote());
        stmt.setDate(idx++, dp.getPackRemarkEndDate());
        stmt.setDate(idx++, dp.getDeliverRemarkEndDate());
        stmt.setString(idx++, dp.isActive() ? "Y" : "N");
        // The department comes from the departmentID argument, not from dp.getDepartment(), so the
        // caller decides which department the row belongs to.
        stmt.setLong(idx++, departmentID);
        // Both delivery point and cost center must be set on dp; their IDs are read directly
        // without a null check.
        stmt.setLong(idx++, dp.getDeliveryPoint().getID());
        stmt.setLong(idx++, dp.getCostCenter().getID());
        stmt.setString(idx++, dp.getLegacyDistributionPointNumber());
        stmt.setLong(idx++, sysUserID);
        // The stored timestamp is the current server time, not dp.getTimestamp(), so every write
        // stamps a fresh time.
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(idx++, dp.getProofOfVisitBarcode());
        stmt.setString(idx++, dp.getDriverInstruction());
        // A point saved without a label color gets black's hex code. The default is written back
        // into dp, so the caller's object matches what was stored.
        if (dp.getLabelColor() == null) {
            dp.setLabelColor(ABSUtil.getHexaCodeColor(Color.BLACK));
        }
        stmt.setString(idx++, dp.getLabelColor());
		stmt.setString(idx++, dp.getInternalRemarkForTranspLabel());
		// A missing end date for a transport label remark is stored as ABSUtil.getABSMaxDate()
		// rather than null. The same default is applied to the external remark date two lines
		// below.
		if(dp.getTransLabInternalRemarkEndDate() == null)
			dp.setTransLabInternalRemarkEndDate(ABSUtil.getABSMaxDate());
		stmt.setDate(idx++, dp.getTransLabInternalRemarkEndDate());
		stmt.setString(idx++, dp.getExternalRemarkForTranspLabel());
		if(dp.getTransLabExternalRemarkEndDate() == null)
			dp.setTransLabExternalRemarkEndDate(ABSUtil.getABSMaxDate());
		stmt.setDate(idx++, dp.getTransLabExternalRemarkEndDate());
        stmt.setInt(idx++, dp.getNoOfTransportLabels());
	}
    @Override
    public long create(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID) throws SQLException {
        DistributionPoint dp = obj;
       
        long id = 0;
        try {	
            id =getTableNextID(stmt.getConnection(), "DISTRIBUTIONPOINT");
        }
        catch (Exception ex) {
            // Any failure while getting the next ID surfaces as an SQLException carrying the
            // msgFail_to_get_nextID bundle text. Nothing has been inserted at that point.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        stmt.setLong(1, id);
        obj.setID(id);
        // Position 1 already holds the ID, so the shared columns start at 2 and end at 22.
        setStoreCreate(stmt, departmentID, dp, sysUserID, 2);
        stmt.execute();
        PreparedStatement stmtLink = null;
        try {
            stmtLink = stmt.getConnection().prepareStatement(
 CREATELINK);
            // The link row takes its department ID from dp.getDepartment(), while the main row
            // used the departmentID argument. dp's department must therefore be set and should be
            // the same department.
            createLink(stmtLink, dp, sysUserID);
        }
        finally {
            if (stmtLink != null)
                stmtLink.close();
                
        }
        return dp.getID();
    }
    @Override
    public long getNextAvailableDistributionPointNumber(Transaction trans, long departmentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long id = 0;
        sqlStatement = 	"select max(t.distributionpointnumber) from distributionpoint t where t.department_id = ?";
        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID);
            rs = stmt.executeQuery();
           
            if (rs.next()) {
                 id = rs.getLong(1);

            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // If the query failed and the handler returned, id is still 0 here and the method returns
        // 1.
        return ++id;
    }
    /**
     * Shortcut that loads cost center and delivery point details and includes standard delivery
     * data.
     */
    @Override
    public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive) throws ServerArchipelException {
        return loadAll(trans, departmentID, onlyActive, true);
    }
    public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException {
        return loadAll(trans, departmentID, onlyActive, bLoadMore, false);
    }
    /**
     * Lists a department's distribution points together with the department's number and
     * description. Unless fromSalesOrder is set, the query also joins standarddelivery, and when
     * bLoadMore is set every row costs two extra lookups.
     */
    @Override
    public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID, boolean onlyActive, boolean bLoadMore, boolean fromSalesOrder) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionPoint> resultArrayList = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE, DP.ACTIVE, " +
                                " DP.DELIVERYPOINT_ID, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.LABELCOLOR, DP.NOOFTRANSPORTLABELS ";
            // Without fromSalesOrder the standarddelivery join is an inner join written in the
            // WHERE clause. Points with no standarddelivery row are left out, and a point with
            // several such rows appears once per row.
            if (!fromSalesOrder)
                sqlStatement = sqlStatement + ", sd.standarddelivery_id, sd.combinedtransportationnr ";
            sqlStatement = sqlStatement + "FROM DISTRIBUTIONPOINT DP JOIN DEPARTMENT D ON DP.DEPARTMENT_ID = D.DEPARTMENT_ID ";
            if (!fromSalesOrder)
                sqlStatement = sqlStatement + ",standarddelivery sd ";
            sqlStatement = sqlStatement + " WHERE DP.DEPARTMENT_ID = ? ";
            if (!fromSalesOrder)
                sqlStatement = sqlStatement + " AND dp.distributionpoint_id = sd.distributionpoint_id ";
            if (onlyActive) {
                // The filter is appended after the optional join condition, and each fragment
                // starts or ends with a space, so the pieces stay separated.
                sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID);
            rs = stmt.executeQuery();
            // The fetch size only serves as the list's initial capacity; the list grows as rows
            // are added.
            resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint dp = new DistributionPoint(rs.getLong(1));
                dp.setDistributionPointNumber(rs.getLong(2));
                dp.setDescription(rs.getString(3));
                dp.setRemarkOnPackingNote(rs.getString(4));
                dp.setPackRemarkEndDate(rs.getDate(5));
                dp.setRemarkOnDeliveryNote(rs.getString(6));
                dp.setDeliverRemarkEndDate(rs.getDate(7));
                dp.setActive(rs.getString(8).equals("Y"));
                dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
                dp.setCostCenter(new CostCenter(rs.getLong(10)));
                dp.setLegacyDistributionPointNumber(rs.getString(11));
                dp.setSystemUserID(rs.getLong(12));
                dp.setTimestamp(rs.getTimestamp(13));
                dp.setDriverInstruction(rs.getString(14));
                dp.setDepartment(new Department(rs.getLong(15)));
                dp.getDepartment().setNumber(rs.getLong(16));
                dp.getDepartment().setDescription(rs.getString(17));
                dp.setLabelColor(rs.getString(18));
                dp.setNoOfTransportLabels(rs.getInt(19));
                // Columns 20 and 21 exist only when standarddelivery was joined, so they must not
                // be read in the sales order variant.
                if (!fromSalesOrder) {
                    dp.setStandardDeliveryID(rs.getLong(20));
                    int nr = rs.getInt(21);
                    // A null combined transportation number leaves the point's own value unchanged
                    // instead of setting 0, because getInt returns 0 for SQL null.
                    if (!rs.wasNull())
                        dp.setCombinedTransportationNr(nr);
                }
                // Fills cost center and delivery point details through the helper DAOs on the same
                // transaction, costing two further queries per row.
                if (bLoadMore) {
                    pdCostCenter.loadInfo(trans, dp.getCostCenter());
                    pdDeliveryPoint.loadInfo(trans, dp.getDeliveryPoint());
                }
                resultArrayList.add(dp);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
    public ArrayList<DistributionPoint> loadAll(Transaction trans, long departmentID) throws ServerArchipelException {
        return loadAll(trans, departmentID, false);
    }
    /**
     * Like the standarddelivery form of loadAll, but for several departments at once through an IN
     * list with one placeholder per list element.
     */
    @Override
    public ArrayList<DistributionPoint> getDistributionPointsforMultipleDepartments(Transaction trans, ArrayList departmentIDs, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException {
    	Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionPoint> resultArrayList = null;
        String sqlStatement = null;
        try {
        	sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE, DP.ACTIVE, " +
                           " DP.DELIVERYPOINT_ID, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.LABELCOLOR, DP.NOOFTRANSPORTLABELS, sd.standarddelivery_id " +
                           "FROM DISTRIBUTIONPOINT DP JOIN DEPARTMENT D ON DP.DEPARTMENT_ID = D.DEPARTMENT_ID ,standarddelivery sd " +
                           "WHERE DP.DEPARTMENT_ID in ("+getParams(departmentIDs.size())+") AND dp.distributionpoint_id = sd.distributionpoint_id ";
            if (onlyActive) {
                sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Each element is converted with toString and Long.parseLong, so Long, Integer or
            // numeric String values all bind. A non-numeric element throws NumberFormatException,
            // which reaches the catch below.
            for(Object departmentID : departmentIDs) {
            	stmt.setLong(index++,Long.parseLong(departmentID.toString()));
            }
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
            while (rs.next()) {
            	int idx = 1;
                DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
                dp.setDistributionPointNumber(rs.getLong(idx++));
                dp.setDescription(rs.getString(idx++));
                dp.setRemarkOnPackingNote(rs.getString(idx++));
                dp.setPackRemarkEndDate(rs.getDate(idx++));
                dp.setRemarkOnDeliveryNote(rs.getString(idx++));
                dp.setDeliverRemarkEndDate(rs.getDate(idx++));
                dp.setActive(rs.getString(idx++).equals("Y"));
                dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
                dp.setLegacyDistributionPointNumber(rs.getString(idx++));
                dp.setSystemUserID(rs.getLong(idx++));
                dp.setTimestamp(rs.getTimestamp(idx++));
                dp.setDriverInstruction(rs.getString(idx++));
                dp.setDepartment(new Department(rs.getLong(idx++)));
                dp.getDepartment().setNumber(rs.getLong(idx++));
                dp.getDepartment().setDescription(rs.getString(idx++));
                dp.setLabelColor(rs.getString(idx++));
                dp.setNoOfTransportLabels(rs.getInt(idx++));
                // Column 20 is the standarddelivery ID. No combined transportation number is read
                // in this variant.
                dp.setStandardDeliveryID(rs.getLong(idx++)); 
                if (bLoadMore) {
                    pdCostCenter.loadInfo(trans, dp.getCostCenter());
                    pdDeliveryPoint.loadInfo(trans, dp.getDeliveryPoint());
                }
                resultArrayList.add(dp);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
    /**
     * Builds the bundle text for msgDistributionPoint followed by a space and the point number.
     * For number 12 the result is that text followed by " 12".
     */
    protected String getErrorMessage(PersistentObject po) {
        DistributionPoint dp = (DistributionPoint)po;
        return getResourceBundle().getString("msgDistributionPoint") + " " + dp.getDistributionPointNumber();
        
    }
    /**
     * The parent of a distribution point is its department, so this returns the department ID of
     * the point's Department, which must not be null.
     */
    protected long getParentID(PersistentObject po) {
        DistributionPoint dp = (DistributionPoint)po;
        return dp.getDepartment().getID();
    }

    @Override
    public long getFirstDistributionPointOfDepartment(Transaction trans, long departmentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long id = 0;
        try {	
            sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT WHERE DEPARTMENT_ID = ? ORDER BY DISTRIBUTIONPOINTNUMBER "; 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID);
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            id = rs.getLong(1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return id;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return id;
    }

    /**
     * Lists the link-table distribution points for a customer number and department number, which
     * are business numbers, not IDs. Rows come sorted by distribution point number, and only the
     * first row of each number is kept.
     */
    public ArrayList getAllLinkDistributionPointsForDepartment(Transaction trans, long customerNumber, long departmentNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Starts at -1 so that the first row is always kept, since no row's number matches it.
        long lastDip = - 1;
        try {
           
            String sqlStatement =   "SELECT DISTINCT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION  " +
                                    " FROM DISTRIBUTIONPOINT_LINK DIP, DEPARTMENT_LINK D, CUSTOMER_LINK C, COSTCENTER CC " +
                                    "WHERE DIP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID AND D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
                                    "    AND C.CUSTOMERNUMBER = ? " +
                                    " AND D.DEPARTMENTNUMBER = ? " +
                                    "ORDER BY DIP.DISTRIBUTIONPOINTNUMBER ASC ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            stmt.setLong(2, departmentNumber);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDescription(rs.getString(3));
                dip.setDepartment(new Department(rs.getLong(4)));
                dip.getDepartment().setNumber(rs.getLong(5));
                dip.getDepartment().setDescription(rs.getString(6));
                
                // rows are sorted by number, so only the first row of each number is kept
                if (lastDip != dip.getDistributionPointNumber()) {
                    al.add(dip);
                    lastDip = dip.getDistributionPointNumber();
                }
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    @Override
    public ArrayList getAllLinkDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getAllLinkDistributionPointsForDepartment(trans, customerNumber, departmentNumber);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Selects the customer's distribution points for one date from departments that have no
     * DELIVERYDAY entry for the date's weekday and no NONBUSINESSDAY equal to the date. The list
     * can be narrowed by unprocessed delivery variations and by department or point number ranges.
     * Results are ordered by delivery point code, department number and point number.
     */
    public ArrayList buildDistributionPointsList(Transaction trans, long customerID, java.sql.Date date, boolean skipSCNotReceived, long minDepartmentNumber, long maxDepartmentNumber, long minDistributionPointNo, long maxDistributionPointNo) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            try {
                con = trans.getConnection();
                stmt = null;
                rs = null;
                String sqlStatement = "select DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DELIVERYPOINT_ID, " +

                                                    "DISTRIBUTIONPOINT.REMARKONPACKINGNOTE, DISTRIBUTIONPOINT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER " +
                                                    ", DEPARTMENT.OCCUPANCY  " +
                                                    "from DISTRIBUTIONPOINT, DEPARTMENT, DELIVERYPOINT " +
                                                    "where DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                                                    "DEPARTMENT.CUSTOMER_ID = ? and " +
                                                    "DISTRIBUTIONPOINT.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID and " +
                                                    "not exists " +
                                                    "(select * from DELIVERYDAY, DAY " +
                                                    "where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                                                    "DELIVERYDAY.DAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ?) and " +
                                                    "not exists " +
                                                    "(select * from NONBUSINESSDAY " +
                                                    "where NONBUSINESSDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                                                    "NONBUSINESSDAY = ?) ";

                // The inner DISTRIBUTIONPOINT in this subquery is unaliased and hides the outer
                // one, so the test is whether any point of the same department has an unprocessed
                // variation with no packing note, origin 2 and this delivery date.
                if (skipSCNotReceived) {
                    sqlStatement = sqlStatement + 
                                                            " and exists (select * " +

                                                            "from DELIVERYVARIATIONS, DISTRIBUTIONPOINT " +
                                                            "where DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
                                                            "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                                                            "nvl(DELIVERYVARIATIONS.PACKINGNOTE_ID, 0) = 0 and DELIVERYVARIATIONS.PROCESSED = 'N' and " +
                                                            "DELIVERYVARIATIONS.DELIVERYDATE = ? and " +
                                                            "DELIVERYVARIATIONS.ORIGIN = 2)";
                }
                // A minDepartmentNumber of -1 turns range filtering off. The else belongs to the
                // inner equality test, so with -1 nothing at all is appended. With one department,
                // the point number range applies too; with a span of departments, the point range
                // is ignored.
                if (minDepartmentNumber != -1) 
                    if (minDepartmentNumber == maxDepartmentNumber) {
                        sqlStatement = sqlStatement + 
                                " and DEPARTMENT.DEPARTMENTNUMBER = ? " +
                                " and DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER >= ? " +
                                " and DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER <= ? ";
                    }
                    else {
                        sqlStatement = sqlStatement + 
                                " and DEPARTMENT.DEPARTMENTNUMBER >= ? " +
                                " and DEPARTMENT.DEPARTMENTNUMBER <= ? ";
                    }
                sqlStatement = sqlStatement + " order by DELIVERYPOINT.CODE, DEPARTMENT.DEPARTMENTNUMBER, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                // Placeholders 1 to 3 are always customer, weekday number from
                // ABSUtil.getABSDayOfWeek(date) and the date itself, and an optional fourth is the
                // variation date. The range values follow from nextBind, which tracks the appended
                // clauses.
                stmt.setLong(2, ABSUtil.getABSDayOfWeek(date));
                stmt.setDate(3, date);
                int nextBind = 4;
                if (skipSCNotReceived) {
                    stmt.setDate(4, date);
                    nextBind = 5;
                }    
                // The binding must mirror the clause choice above. For example, with
                // skipSCNotReceived set and department 5 only, with points 1 to 3, the binds are 5
                // to 5, 6 to 1 and 7 to 3.
                if (minDepartmentNumber != -1) {
                    if (minDepartmentNumber == maxDepartmentNumber) {
                        stmt.setLong(nextBind, minDepartmentNumber);
                        nextBind ++;
                        stmt.setLong(nextBind, minDistributionPointNo);
                        nextBind ++;
                        stmt.setLong(nextBind, maxDistributionPointNo);
                        nextBind ++;
                    }
                    else {
                        stmt.setLong(nextBind, minDepartmentNumber);
                        nextBind ++;
                        stmt.setLong(nextBind, maxDepartmentNumber);
                        nextBind ++;
                    }
                }
                
                rs = stmt.executeQuery();
                // All results share one Customer instance holding only the ID, attached to each
                // point's department.
                Customer customer = new Customer(customerID);
                al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                    dip.setDistributionPointNumber(rs.getLong(2));
                    dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(3)));
                    dip.setRemarkOnPackingNote(rs.getString(4));
                    dip.setDepartment(new Department(rs.getLong(5)));
                    dip.getDepartment().setNumber(rs.getLong(6));
                    dip.getDepartment().setOccupancy(rs.getShort(7));
                    dip.getDepartment().setCustomer(customer); 
                    al.add(dip);
                }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return al;
            }
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Shortcut that keeps the schedule's count sequence order and applies no department range.
     */
    public ArrayList getAllActiveDistrPointsInSCS(Transaction trans, long stockCountScheduleID, long webUserID) throws ServerArchipelException {
        return getAllActiveDistrPointsInSCS(trans, stockCountScheduleID, webUserID, false);
    }
    public ArrayList getAllActiveDistrPointsInSCS(Transaction trans, long stockCountScheduleID, long webUserID, boolean sortOnDepDip) throws ServerArchipelException {
        return getAllActiveDistrPointsInSCS(trans, stockCountScheduleID, webUserID, sortOnDepDip, -1, -1);
    }
    /**
     * Lists the active points in active departments that belong to a stock count schedule, with
     * each customer's basic data and internet options. A webUserID of -1 means no web user
     * restriction, and a from or to department number of -1 leaves that bound open.
     */
    public ArrayList getAllActiveDistrPointsInSCS(Transaction trans, long stockCountScheduleID, long webUserID, boolean sortOnDepDip, long fromDepartmentNo, long toDepartmentNo) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =   "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, " +
                                        "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.STANDARDQTYDEFINITION, CIO.ORDERSALESITEMS, CIO.ORDERGARMENTS, CIO.ORDERLINEN, " +
                                        "CIO.MAINTAINSTOCKLEVELS, CIO.MAINTAINSTDDEL, CIO.GARMENTSUSEFUNCTIONS " +
                                        "from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, STOCKCOUNTSCHEDULEDIST SCSDEP," +
                                        " CUSTOMER C LEFT OUTER JOIN CUSTOMERINTERNETOPTIONS CIO ON CIO.CUSTOMER_ID = C.CUSTOMER_ID " + 
                                        "where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                                        "DIP.ACTIVE = 'Y' and " +
                                        "SCSDEP.STOCKCOUNTSCHEDULE_ID = ? and " +
                                        "DIP.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID and " +
                                        "DEP.ACTIVE = 'Y' " +
                                        "and dep.customer_id = c.customer_id ";
            // A web user sees only departments explicitly assigned to them through
            // WEBUSERDEPARTMENT for that customer.
            if (webUserID != -1) {
                sqlStatement = sqlStatement +
                                        " and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
                                        "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                                        "WCUST.WEBUSER_ID = ? and " +
                                        "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                                        "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
            }
            if (fromDepartmentNo != -1)
                sqlStatement += " and DEP.DEPARTMENTNUMBER >= ? ";
            if (toDepartmentNo != -1)
                sqlStatement += " and DEP.DEPARTMENTNUMBER <= ? ";
            // Sorting on department and point numbers replaces the schedule's COUNTSEQUENCE order.
            if (sortOnDepDip)
                sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER "; 
            else 
                sqlStatement += " order by SCSDEP.COUNTSEQUENCE, DIP.DISTRIBUTIONPOINTNUMBER "; 
            stmt = con.prepareStatement(sqlStatement);
            // The binds follow the same optional clauses in the same order: schedule, then web
            // user, from and to department. For example, webUserID -1 with a from number of 10
            // binds 10 at position 2.
            int idx = 1;
            stmt.setLong(idx ++, stockCountScheduleID);
            if (webUserID != -1) 
                stmt.setLong(idx ++, webUserID);
            if (fromDepartmentNo != -1)
                stmt.setLong(idx ++, fromDepartmentNo);
            if (toDepartmentNo != -1)
                stmt.setLong(idx ++, toDepartmentNo);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDescription(rs.getString(3));
                dip.setDepartment(new Department(rs.getLong(4)));
                dip.getDepartment().setNumber(rs.getLong(5));
                dip.getDepartment().setDescription(rs.getString(6));
                dip.getDepartment().setOccupancy(rs.getShort(7));
                dip.getDepartment().setCustomer(new Customer(rs.getLong(8)));
                dip.getDepartment().getCustomer().setNumber(rs.getLong(9));
                dip.getDepartment().getCustomer().setName(rs.getString(10));
                dip.getDepartment().getCustomer().setStandardQtyDefinition(rs.getInt(11));
                // The internet options come from a left outer join, so a customer without an
                // options row yields nulls. Each null flag defaults to true, while a stored value
                // counts as true only when it is Y.
                CustomerInternetOptions co = new CustomerInternetOptions();
                co.setID(dip.getDepartment().getCustomer().getID());
                String s = rs.getString(12);
                if (rs.wasNull())
                    co.setOrderSalesItems(true);
                else
                    co.setOrderSalesItems(s.equals("Y"));
                s = rs.getString(13);
                if (rs.wasNull())
                    co.setOrderGarments(true);
                else
                    co.setOrderGarments(s.equals("Y"));
                s = rs.getString(14);
                if (rs.wasNull())
                    co.setOrderLinen(true);
                else
                    co.setOrderLinen(s.equals("Y"));
                s = rs.getString(15);
                if (rs.wasNull())
                    co.setMaintainStockLevels(true);
                else
                    co.setMaintainStockLevels(s.equals("Y"));
                s = rs.getString(16);
                if (rs.wasNull())
                    co.setMaintainStdDeliv(true);
                else
                    co.setMaintainStdDeliv(s.equals("Y"));
                s = rs.getString(17);
                if (rs.wasNull())
                    co.setGarmentsUseFunctions(true);
                else
                    co.setGarmentsUseFunctions(s.equals("Y"));
                dip.getDepartment().getCustomer().setCustomerInternetOptions(co);
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Shortcut with no budget filter and sorting by department and point number.
     */
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, 
                                                                    long customerID, 
                                                                    long webUserID) throws ServerArchipelException {
        return getAllActiveDistrPointsForCust(trans, customerID, webUserID, false, false);
    }
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, 
                                                                    long customerID, 
                                                                    long webUserID, boolean onlyBudgetRelevant) throws ServerArchipelException {
        return getAllActiveDistrPointsForCust(trans, customerID, webUserID, onlyBudgetRelevant, false);
    }

    /**
     * Shortcut that also leaves the department range open and skips the stock relevance filter.
     */
    @Override
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans,
                                                    long customerID, 
                                                    long webUserID, boolean onlyBudgetRelevant,
                                                    boolean sortOnDescription) throws ServerArchipelException {
       return getAllActiveDistrPointsForCust(trans, customerID, webUserID, onlyBudgetRelevant, sortOnDescription, -1, -1, false);
    }
        
    @Override
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, 
                                                                    long customerID, 
                                                                    long webUserID, boolean onlyBudgetRelevant,
                                                                    boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException {
        return getAllActiveDistrPointsForCust(trans, customerID, webUserID, onlyBudgetRelevant, sortOnDescription, -1, -1, stockRelevant);
    }
    /**
     * Shortcut that filters only on customer and department, with no cost center filter and active
     * points and departments only.
     */
    @Override
    public  ArrayList getAllDistrPontsForCustomerAndDepartment(Transaction trans, long customerID, long departmentId) throws ServerArchipelException {
    	return getAllDistrPontsForCustomerAndDepartment(trans, customerID, departmentId, -1, true);
    }
    @Override
    public  ArrayList getAllDistrPontsForCustomerAndDepartment(Transaction trans, long customerID, long departmentId, long costCenterID, boolean activeOnly) throws ServerArchipelException {
    	ArrayList al = null;
    	Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try 
    	{
    		// Each optional clause is paired with a bind below in the same order: department,
    		// customer, cost center. For example, departmentId -1, customerID 10 and costCenterID
    		// 4 bind 10 at position 1 and 4 at position 2.
    		String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, " +
                    "CC.COSTCENTER_ID, CC.CODE," +
                    "DIP.DELIVERYPOINT_ID  " +//END OF SELECT
    	                "FROM DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC "+
   		                "WHERE DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID "+
   				(departmentId >= 0 ? "AND DIP.DEPARTMENT_ID = ? " : "") + 
   		        (activeOnly ? "AND DIP.ACTIVE = 'Y' " : "")+ //only active distribution points
   						(customerID >= 0 ? "AND DEP.CUSTOMER_ID = ?  " : "") +
   		        (activeOnly ? "AND DEP.ACTIVE = 'Y' " : "")+ //only from active departments
   	    		(costCenterID >= 0 ? " AND CC.COSTCENTER_ID = ?" : "") +
    		(" order by DIP.DISTRIBUTIONPOINTNUMBER");
    		stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
   		if (departmentId >= 0) stmt.setLong(idx++, departmentId);
   		if (customerID >= 0)stmt.setLong(idx++, customerID);
   		if (costCenterID >= 0) stmt.setLong(idx++, costCenterID);
    		rs = stmt.executeQuery();
    		al = new ArrayList(rs.getFetchSize());
    		while (rs.next()) 
    	    {
    		    DistributionPoint dip = new DistributionPoint(rs.getLong(1));
    		    dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDescription(rs.getString(3));
                dip.setCostCenter(new CostCenter(rs.getLong(4)));
                dip.getCostCenter().setCode(rs.getString(5));
                dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
                al.add(dip);
    	    }
    	}
    	catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    	    return al;		
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
    	return al;
    }
    
    /**
     * Lists the active points of one department and cost center that a web user may see for a
     * customer. All four IDs are required filters.
     */
    @Override
    public ArrayList<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(Transaction trans, long customerID, long departmentId, long webUserId, long costCenterId) throws ServerArchipelException {
        ArrayList al = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try 
        {
            // The department passes when the web user has an explicit WEBUSERDEPARTMENT entry for
            // it, or has no department entries at all for this customer. The second case counts as
            // access to every department.
            String sqlStatement = "select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, cc.costcenter_id, cc.code \n" +
                          "  from distributionpoint dp, webusercustomer wuc, department dpt, costcenter cc \n" +
                          " where dpt.customer_id = wuc.customer_id\n" +
                          "   and dp.department_id = dpt.department_id\n" +
                          " and cc.costcenter_id = dp.costcenter_id" +
                          "   and dpt.active = \'Y\'\n" +
                          "   and dp.active = \'Y\'\n" +
                          "   and wuc.customer_id = ?\n" +
                          "   and wuc.webuser_id = ?\n" +
                          "   and dpt.department_id = ?\n" +
                          "   and cc.costcenter_id = ?\n" +
                          "   and ((dpt.department_id in\n" +
                          "       (select wd.department_id\n" +
                          "            from webusercustomer wc, webuserdepartment wd\n" +
                          "           where wd.webusercustomer_id = wc.webusercustomer_id\n" +
                          "             and wc.customer_id = ?\n" +
                          "             and wc.webuser_id = ?))\n" +
                          "   or  (not exists (select 1\n" +
                          "                      from webusercustomer wc, webuserdepartment wd\n" +
                          "                     where wd.webusercustomer_id = wc.webusercustomer_id\n" +
                          "                       and wc.customer_id = ?\n" +
                          "                       and wc.webuser_id = ?)))\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Eight binds: customer, web user, department, cost center, and then the customer and
            // web user pair once for each of the two subqueries.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, webUserId);
            stmt.setLong(idx++, departmentId);
            stmt.setLong(idx++, costCenterId);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, webUserId);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, webUserId);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) 
            {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDescription(rs.getString(3));
                dip.setCostCenter(new CostCenter(rs.getLong(4)));
                dip.getCostCenter().setCode(rs.getString(5));
                al.add(dip);
            }
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return al;		
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * The full form behind the getAllActiveDistrPointsForCust shortcuts. It lists active points of
     * active departments for one customer, with department, cost center, customer and internet
     * options data. Optional filters cover budget-relevant cost centers, web user access,
     * department number bounds (-1 for open) and stock relevance.
     */
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(Transaction trans, 
                                                    long customerID, 
                                                    long webUserID, boolean onlyBudgetRelevant,
                                                    boolean sortOnDescription, long fromDepartmentNo, long toDepartmentNo, boolean stockRelevant) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionPoint> al = null;
        try {
            
            String sqlStatement =   "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, " +
                                        "DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.BULKDELIVERIESDEPT, DIP.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, " +
                                        "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, " +
                                        "C.STANDARDQTYDEFINITION, CIO.ORDERSALESITEMS, CIO.ORDERGARMENTS, CIO.ORDERLINEN, " +
                                        "CIO.MAINTAINSTOCKLEVELS, CIO.MAINTAINSTDDEL, CIO.GARMENTSUSEFUNCTIONS from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC," +
                                        " CUSTOMER C LEFT OUTER JOIN CUSTOMERINTERNETOPTIONS CIO ON CIO.CUSTOMER_ID = C.CUSTOMER_ID " +
                                        "where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                        "and DIP.COSTCENTER_ID = CC.COSTCENTER_ID " + //join with costcenter table
                                        "and DIP.ACTIVE = 'Y' " +
                                        "and DEP.CUSTOMER_ID = ? " +
                                        "and DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
                                        "and DEP.ACTIVE = 'Y' ";
            if (onlyBudgetRelevant)
                sqlStatement += " AND CC.BUDGETRELEVANT = 'Y' ";
            
            // As in the schedule query, a webUserID other than -1 keeps only departments
            // explicitly assigned to that user for the customer.
            if (webUserID != -1) {
                sqlStatement = sqlStatement +
                                        " and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
                                        "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                                        "WCUST.WEBUSER_ID = ? and " +
                                        "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                                        "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
            }
            if (fromDepartmentNo != -1)
                sqlStatement += " and DEP.DEPARTMENTNUMBER >= ? ";
            if (toDepartmentNo != -1)
                sqlStatement += " and DEP.DEPARTMENTNUMBER <= ? ";

            // A point counts as stock relevant when it has a product list entry with ordering
            // method 2, or with ordering method 1 and at least one normstockamount row. This
            // clause adds no placeholders.
            if(stockRelevant)
				sqlStatement = sqlStatement +
						"and exists\n"+
						" (SELECT 1\n"+
						"          FROM productlistperdistribpoint plpd,\n"+
						"               product                    p,\n"+
						"               sizedefinition             s,\n"+
						"               finishingmethod            fm\n"+
						"         WHERE plpd.distributionpoint_id = DIP.Distributionpoint_Id\n"+
						"           AND plpd.product_id = p.product_id\n"+
						"           AND plpd.sizedefinition_id = s.sizedefinition_id\n"+
						"           AND plpd.finishingmethod_id = fm.finishingmethod_id\n"+
						"           AND ((plpd.orderingmethod = 2) OR\n"+
						"               ((plpd.orderingmethod = 1) AND\n"+
						"               (EXISTS (SELECT 1\n"+
						"                            FROM normstockamount n\n"+
						"                           WHERE n.productlistperdistribpoint_id =\n"+
						"                                 plpd.productlistperdistribpoint_id)))))\n";
               
            if (sortOnDescription)
                sqlStatement += " order by DEP.DESCRIPTION, DIP.DESCRIPTION ";
            else 
                sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER "; 
            stmt = con.prepareStatement(sqlStatement);
            // The bind order is customer, then web user, from and to department, each present only
            // when its clause was appended.
            int idx = 1;
            stmt.setLong(idx ++, customerID);
            if (webUserID != -1) 
                stmt.setLong(idx ++, webUserID);
            if (fromDepartmentNo != -1) 
                stmt.setLong(idx ++, fromDepartmentNo);
            if (toDepartmentNo != -1) 
                stmt.setLong(idx ++, toDepartmentNo);
            rs = stmt.executeQuery();
            al = new ArrayList<DistributionPoint>(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDescription(rs.getString(3));
                dip.setDepartment(new Department(rs.getLong(4)));
                dip.getDepartment().setNumber(rs.getLong(5));
                dip.getDepartment().setDescription(rs.getString(6));
                dip.getDepartment().setOccupancy(rs.getShort(7));
                // Only the exact value Y marks the department for bulk deliveries.
                dip.getDepartment().setBulkDeliveries(rs.getString(8).equals("Y"));
                dip.setCostCenter(new CostCenter(rs.getLong(9)));
                dip.getCostCenter().setCode(rs.getString(10));
                dip.getCostCenter().setDescription(rs.getString(11));
                dip.getDepartment().setCustomer(new Customer(rs.getLong(12)));
                dip.getDepartment().getCustomer().setNumber(rs.getLong(13));
                dip.getDepartment().getCustomer().setName(rs.getString(14));
                dip.getDepartment().getCustomer().setStandardQtyDefinition(rs.getInt(15));
                CustomerInternetOptions co = new CustomerInternetOptions();
                co.setID(dip.getDepartment().getCustomer().getID());
                // Null internet option flags from the outer join default to true, as in the stock
                // count schedule query.
                String s = rs.getString(16);
                if (rs.wasNull())
                    co.setOrderSalesItems(true);
                else
                    co.setOrderSalesItems(s.equals("Y"));
                s = rs.getString(17);
                if (rs.wasNull())
                    co.setOrderGarments(true);
                else
                    co.setOrderGarments(s.equals("Y"));
                s = rs.getString(18);
                if (rs.wasNull())
                    co.setOrderLinen(true);
                else
                    co.setOrderLinen(s.equals("Y"));
                s = rs.getString(19);
                if (rs.wasNull())
                    co.setMaintainStockLevels(true);
                else
                    co.setMaintainStockLevels(s.equals("Y"));
                s = rs.getString(20);
                if (rs.wasNull())
                    co.setMaintainStdDeliv(true);
                else
                    co.setMaintainStdDeliv(s.equals("Y"));
                s = rs.getString(21);
                if (rs.wasNull())
                    co.setGarmentsUseFunctions(true);
                else
                    co.setGarmentsUseFunctions(s.equals("Y"));
                dip.getDepartment().getCustomer().setCustomerInternetOptions(co);
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
     }
    /**
     * Fills number, description and department number and description into dip from its ID,
     * replacing dip's department with a new Department object. With no matching row dip is left
     * unchanged, and a null dip returns at once.
     */
    @Override
    public void loadDepartmentInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException {
        if (dip == null)
            return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =   "select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, \n" +
                                    "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n" +
                                    "from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n" +
                                    "where DIP.DISTRIBUTIONPOINT_ID = ? \n" +
                                    "      and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dip.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                dip.setDistributionPointNumber(rs.getLong(idx ++));
                dip.setDescription(rs.getString(idx ++));
                dip.setDepartment(new Department(rs.getLong(idx ++)));
                dip.getDepartment().setNumber(rs.getLong(idx ++));
                dip.getDepartment().setDescription(rs.getString(idx ++));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }   
    @Override
    public void loadRelatedInfo(Transaction trans, DistributionPoint dip) throws ServerArchipelException {
        if (dip == null)
            return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =   "select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, " +
                                    "DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID, " +
                                    "CUST.CUSTOMERNUMBER, CUST.NAME, CUST.RETURNGARMENTS, CUST.CODELABELLAYOUT_ID, LLCUSTCODE.CODE, LLCUSTCODE.DESCRIPTION, " +
                                    "DIP.DELIVERYPOINT_ID, CUST.GARMENTINSURANCE, CUST.DELNOTEFORBULKPUTUPITEMS," +
                                    " CUST.LANGUAGE_ID, CUST.VARIABLESERVICES, DEP.ACTIVE, DIP.ACTIVE," +
                                    " CUST.ACTIVE, CUST.DATEACTIVE, CUST.DATEINACTIVE " +
                                    " from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +

                                    ", CUSTOMER CUST left outer join  LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID " +
                                    "where DIP.DISTRIBUTIONPOINT_ID = ? " +
                                    "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                    "and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dip.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                dip.setDistributionPointNumber(rs.getLong(1));
                dip.setDescription(rs.getString(2));
                dip.setDepartment(new Department(rs.getLong(3)));
                dip.getDepartment().setNumber(rs.getLong(4));
                dip.getDepartment().setDescription(rs.getString(5));
                dip.getDepartment().setCustomer(new Customer(rs.getLong(6)));
                dip.getDepartment().getCustomer().setNumber(rs.getLong(7));
                dip.getDepartment().getCustomer().setName(rs.getString(8));
                dip.getDepartment().getCustomer().setReturnGarments(rs.getInt(9));
                LabelLayout codeLabelLayout = null;
                // The label layout comes from a left join. wasNull on its ID tells a customer
                // without a code label layout apart from one with ID 0.
                long id = rs.getLong(10);
                if (!rs.wasNull())
                    codeLabelLayout = new LabelLayout(id, rs.getString(11), rs.getString(12));
                // Without a customer-specific layout, pdLabelLayout supplies a default, fetched
                // with the argument 1 on the same transaction.
                if (codeLabelLayout == null) {
                    codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(trans, 1);
                }
                dip.getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
                dip.getDepartment().getCustomer().setGarmentInsurance(rs.getInt(14));
                dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(13)));
                dip.getDepartment().getCustomer().setDelnoteForBulkputupItems(rs.getInt(15));

                dip.getDepartment().getCustomer().setLanguage(new Language(rs.getLong(16)));
                dip.getDepartment().getCustomer().setVariableServices(rs.getInt(17));
                // "Y".equals treats a null flag as inactive instead of failing.
                dip.getDepartment().setActive("Y".equals(rs.getString(18)));
                dip.setActive("Y".equals(rs.getString(19)));
                dip.getDepartment().getCustomer().setActive("Y".equals(rs.getString(20)));
                dip.getDepartment().getCustomer().setDateActive(rs.getDate(21));
                dip.getDepartment().getCustomer().setDateInactive(rs.getDate(22));
            } 
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    
    @Override
    public void loadRelatedInfoLink(Transaction trans, DistributionPointLink dipLink) throws ServerArchipelException {
        if (dipLink == null)
            return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =   "select DIP.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_LINK_ID, " +
                                    "DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_LINK_ID, " +
                                    "CUST.CUSTOMERNUMBER, CUST.NAME, CUSTOMER.GARMENTINSURANCE  , CUSTOMER.VARIABLESERVICES from DISTRIBUTIONPOINT_LINK DIP, " +
                                    "DEPARTMENT_LINK DEP , CUSTOMER_LINK CUST left outer join CUSTOMER on CUSTOMER.CUSTOMER_ID = CUST.CUSTOMER_LINK_ID " +
                                    "where DIP.DISTRIBUTIONPOINT_LINK_ID  = ? " +
                                    "and DIP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID " +
                                    "and DEP.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dipLink.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            dipLink.setDistributionPointNumber(rs.getLong(2));
            dipLink.setDescription(rs.getString(3));
            DepartmentLink deptLink = new DepartmentLink(rs.getLong(4));
            deptLink.setDepartmentNumber(rs.getLong(5));
            deptLink.setDescription(rs.getString(6));
            CustomerLink custLink = new CustomerLink(rs.getLong(7));
            custLink.setCustomerNumber(rs.getLong(8));
            custLink.setName(rs.getString(9));
            // Variable services come from the outer-joined CUSTOMER table, so a link customer with
            // no matching customer row gets 0 from getInt.
            custLink.setVariableServices(rs.getInt(11));
            deptLink.setCustomerLink(custLink);
            dipLink.setDepartmentLink(deptLink);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Runs before a point is deleted. It refuses the deletion when the department has no other
     * point, and otherwise detaches the point's link rows so they remain after the delete.
     */
    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // a distribution point can only be removed when its department has another one
            stmt =conn.prepareStatement(
     "select b.distributionpoint_id " +
     "\tfrom distributionpoint a, distributionpoint b " +
     "\twhere a.distributionpoint_id != b.distributionpoint_id and " + 
     "\t\t\t\ta.department_id = b.department_id and  " +
     "\t\t\t\ta.distributionpoint_id = ?");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // The refusal is raised as ExhaustedResultSetException with the msgError_delete_DIP
            // text, and the specific catch below rethrows it to the caller instead of passing it
            // to the handler.
            if (!rs.next()) 
                throw new ExhaustedResultSetException(getResourceBundle().getString("msgError_delete_DIP")); 
            rs.getLong(1);
            rs.close();
            stmt.close();
            // Link rows are not deleted. Their distributionpoint_id is set to null and they are
            // stamped with the transaction's system user and the current time.
            String sqlStatement =
                    "update distributionpoint_link set distributionpoint_id = null, " +
                    "SYSTEMUSER_ID = ? , TIMESTAMP = ? where distributionpoint_id = ?";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
            stmt.close();
            
        }
        catch (ExhaustedResultSetException erse) {
            throw erse;
        }

        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }

    }
    
    @Override
    public int getNoDistrPointsPerCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        return getNoDistrPointsPerCustomer(trans, customerID, false);
    }

    @Override
    public int getNoDistrPointsPerCustomer(Transaction trans, long customerID, boolean isDistrPointActive) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "select count(*) " +
                    "\tfrom DISTRIBUTIONPOINT, DEPARTMENT " +
                    "\twhere DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
                    "\t\t\t\tDEPARTMENT.CUSTOMER_ID = ?";
            if (isDistrPointActive)
                sqlStatement = sqlStatement + " AND DISTRIBUTIONPOINT.ACTIVE = 'Y' ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) 
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found")); 
            return rs.getInt(1);
            
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Shortcut that sorts by department and point number with no delivery point or active filter.
     */
    @Override
    public  DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        return getFirstDistributionPointOfCustomer(trans, customerID, false, 0);
        
    }
    
    public  DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID, boolean noSorting) throws ServerArchipelException {
        return getFirstDistributionPointOfCustomer(trans, customerID, noSorting, 0);
    }
    
    @Override
    public  DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID, boolean noSorting, long deliveryPointID) throws ServerArchipelException {
        return getFirstDistributionPointOfCustomer(trans, customerID, noSorting, deliveryPointID, false);
    }
    
    @Override
    public  DistributionPoint getFirstDistributionPointOfCustomer(Transaction trans, long customerID, boolean noSorting, long deliveryPointID, boolean onlyActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
        try {	
            
            sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT, DEPARTMENT " +
                                    "WHERE DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID AND DEPARTMENT.CUSTOMER_ID = ? ";
            if (deliveryPointID > 0) {
                sqlStatement += " AND DISTRIBUTIONPOINT.DELIVERYPOINT_ID = ? ";
                
            }
            if (onlyActive)
                sqlStatement += " AND DISTRIBUTIONPOINT.ACTIVE = 'Y' AND DEPARTMENT.ACTIVE = 'Y' ";
            if (!noSorting) 
                sqlStatement += "ORDER BY DEPARTMENTNUMBER, DISTRIBUTIONPOINTNUMBER "; 
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // The delivery point placeholder exists only when its clause was appended, and it is
            // always position 2 because the active filter binds nothing.
            if (deliveryPointID > 0)
                stmt.setLong(2, deliveryPointID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            DistributionPoint dip = new DistributionPoint(rs.getLong(1));
            loadInfo(trans, dip);
            return dip;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public long getCustomerOfDistributionPoint(Transaction trans, long dipID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = -1;
        try {
            stmt = con.prepareStatement(
                "select dep.customer_id from distributionpoint dip, department dep  " +
                "where dip.department_id = dep.department_id and dip.distributionpoint_id = ?");
            stmt.setLong(1, dipID);
            rs = stmt.executeQuery();
            if (rs.next())
                customerID = rs.getLong(1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerID;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return customerID;
    }
    /**
     * Writes the point's link rows using the transaction's connection and system user.
     */
    public void storeLink(Transaction trans, DistributionPoint dp) throws ServerArchipelException {
        storeLink(trans.getConnection(), dp, trans.getSysUserID());
    }
    /**
     * Prepares STORELINK on the given connection. Failures while binding, executing or closing all
     * go to ExceptionHandlerServer.handle instead of being thrown as SQLException.
     */
    public void storeLink(Connection con, DistributionPoint dp, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
 STORELINK);
            storeLink(stmt, dp, sysUserID);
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
     * Binds the five SET values and the point ID in STORELINK's order, executes, and closes the
     * statement. The update count is not checked, so a point without link rows updates nothing
     * without an error.
     */
    public void storeLink(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws SQLException {
        stmt.setLong(1, dp.getDistributionPointNumber());
        stmt.setString(2, dp.getDescription());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.setString(5, dp.getLegacyDistributionPointNumber());
        stmt.setLong(6, dp.getID());
        stmt.executeUpdate();
        stmt.close();
        
    }
    /**
     * Inserts the point's link row using the transaction's connection and system user. dp must
     * already carry its ID and department.
     */
    public void createLink(Transaction trans, DistributionPoint dp) 
                        throws ServerArchipelException {
        createLink(trans.getConnection(), dp, trans.getSysUserID());
    }

    public void createLink(Connection con, DistributionPoint dp, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
 CREATELINK);
            createLink(stmt, dp, sysUserID);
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
     * The link row reuses the point's ID as its own ID in position 1, so a second link row for the
     * same point would repeat that ID.
     */
    public void createLink(PreparedStatement stmt, DistributionPoint dp, long sysUserID) 
                throws SQLException {
        stmt.setLong(1, dp.getID());
        stmt.setLong(2, dp.getID());
        stmt.setLong(3, dp.getDepartment().getID());
        stmt.setLong(4, dp.getDistributionPointNumber());
        stmt.setString(5, dp.getDescription());
        stmt.setString(6, dp.getLegacyDistributionPointNumber());
        stmt.setLong(7, sysUserID);
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();
        
    }

    @Override
    public DistributionPoint getFirstActiveDistrbutionPoints(Transaction trans, long customerID) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, " +
                                    "dip.costcenter_id, dip.deliverypoint_id " +
                                    " from department dep, distributionpoint dip " +
                                    " where dep.department_id = dip.department_id and " +
                                    "       dep.active = 'Y' and dip.active = 'Y' and " +
                                    "       dep.customer_id = ? " +
                                    " order by dep.departmentnumber, dip.distributionpointnumber ";

            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i ++, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) 
                return null;
            DistributionPoint  dip= new DistributionPoint(rs.getLong(1));
            dip.setDistributionPointNumber(rs.getLong(2));
            dip.setDepartment(new Department(rs.getLong(3)));
            dip.getDepartment().setNumber(rs.getLong(4));
            dip.setCostCenter(new CostCenter(rs.getLong(5)));
            dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
            return dip;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

   @Override
   public ArrayList getAllActiveDistrbutionPointsForSelection(Transaction trans, long customerID, long minDepID, long maxDepID,
                            long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id" +
                                    ", dep.departmentnumber, dip.costcenter_id, dip.deliverypoint_id " +
                                    "\tfrom department dep, distributionpoint dip " +
                                    "\twhere dep.department_id = dip.department_id and " +
                                    "\t\t\t\tdep.active = 'Y' and dip.active = 'Y' and " +
                                    "\t\t\t\tdep.customer_id = ? " + 
                                    (minDepID > -1 && maxDepID > -1 ? 
                                            "and dep.departmentnumber between ? and ? " : 
                                            "") +
                                    (minDipID > -1 && maxDipID > -1 ? 
                                            "and dip.distributionpointnumber between ? and ? " : 
                                            "") + "\t" +
                                    "order by dep.departmentnumber, dip.distributionpointnumber";

            
            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i ++, customerID);
            if (minDepID > -1 && maxDepID > -1) {
                stmt.setLong(i ++, minDepCode);
                stmt.setLong(i ++, maxDepCode);
            }
            if (minDipID > -1 && maxDipID > -1) {
                stmt.setLong(i ++, minDipCode);
                stmt.setLong(i ++, maxDipCode);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint  dip= new DistributionPoint(rs.getLong(1));
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDepartment(new Department(rs.getLong(3)));
                dip.getDepartment().setNumber(rs.getLong(4));
                dip.setCostCenter(new CostCenter(rs.getLong(5)));
                dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;


   } 

    @Override
    public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(Transaction trans, long routeControlID, long stop_id) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionPoint> al = null;
        try {
            
            String sqlStatement = "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, " +
                                    "dep.departmentnumber, dep.customer_id, " +
                                    "       dep.description, dip.description, dip.deliverypoint_id " +
                                    " from department dep, distributionpoint dip, stop, routestop " +
                                    " where dep.department_id = dip.department_id and " +
                                    "       dep.active = 'Y' and dip.active = 'Y' and " +
                                    "       dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and " +
                                    "      ((STOP.STATUS = " + 0 + ") or " +
                                    "       (STOP.STATUS = " + 3 + ")) and " +
                                    "       stop.routestop_id = routestop.routestop_id and " +
                                    "       (stop.deliverypoint_id = dip.deliverypoint_id or nvl(stop.deliverypoint_id, 0) = 0) ";
            if (stop_id != -1)
                sqlStatement += " and stop.stop_id = " + stop_id;
            sqlStatement += 
                                    " union all " +
                                    "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, " +
                                    "dep.departmentnumber, dep.customer_id, " +
                                    "       dep.description, dip.description, dip.deliverypoint_id " +
                                    " from department dep, distributionpoint dip, stop " +
                                    " where dep.department_id = dip.department_id and " +
                                    "       dep.active = 'Y' and dip.active = 'Y' and " +
                                    "       dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and " +
                                    "      ((STOP.STATUS = " + 0 + ") or " +
                                    "       (STOP.STATUS = " + 3 + ")) and nvl(stop.routestop_id, 0) = 0 ";
                                    if (stop_id != -1)
                                        sqlStatement += " and stop.stop_id = " + stop_id;
                                    // Ordering by output positions 5, 4 and 2 sorts the combined
                                    // rows by customer ID, department number and point number.
                                    sqlStatement += " order by 5, 4, 2 ";

            
            stmt = conn.prepareStatement(sqlStatement);
            int i = 1;
            // routeControlID is bound twice, once for each branch of the union.
            stmt.setLong(i ++, routeControlID);
            stmt.setLong(i ++, routeControlID);
            rs = stmt.executeQuery();
            al = new ArrayList<DistributionPoint>(rs.getFetchSize());
            while (rs.next()) {
                DistributionPoint  dip= new DistributionPoint(rs.getLong(1));
                // UNION ALL can return the same point from both branches. Rows for a point already
                // in the list, by DistributionPoint.equals, are skipped before any further columns
                // are read.
                if (al.contains(dip)) continue;
                dip.setDistributionPointNumber(rs.getLong(2));
                dip.setDepartment(new Department(rs.getLong(3)));
                dip.getDepartment().setNumber(rs.getLong(4));
                dip.getDepartment().setCustomer(new Customer(rs.getLong(5)));
                dip.getDepartment().setDescription(rs.getString(6));
                dip.setDescription(rs.getString(7));
                dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;


   } 
    /**
     * Finds the link ID of the point with the given point number in the department with the given
     * department number, limited to the customer of the given stop. It returns -1 when nothing
     * matches or on a handled error.
     */
    public long getDistributionPointForPDA(Transaction trans,long stopID, long deptNr,long distributionpointNr) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
                                                                     
        try {

            sqlStatement =  " SELECT  DISTINCT   DPL.DISTRIBUTIONPOINT_LINK_ID " +
                                    " FROM DISTRIBUTIONPOINT DP, DISTRIBUTIONPOINT_LINK DPL, " +
                                    " DEPARTMENT DPT, DEPARTMENT_LINK DPTL, STOP S " +
                                    " WHERE  " +
                                    " DP.DISTRIBUTIONPOINT_ID = DPL.DISTRIBUTIONPOINT_ID AND  " +
                                    " DP.DEPARTMENT_ID = DPT.DEPARTMENT_ID AND  "+
                                    "  DPTL.DEPARTMENT_ID = DPT.DEPARTMENT_ID AND  " +
                                    "      DPL.DEPARTMENT_LINK_ID = DPTL.DEPARTMENT_LINK_ID AND  " +
                                    " S.CUSTOMER_LINK_ID = DPTL.CUSTOMER_LINK_ID AND  " +
                                    " DP.DISTRIBUTIONPOINTNUMBER = ? AND  " +
                                    " DPT.DEPARTMENTNUMBER = ? AND  " +
                                    " S.STOP_ID = ? " + 
                                    "  ";
            
        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionpointNr);
            stmt.setLong(2, deptNr);
            stmt.setLong(3, stopID);
           
            rs = stmt.executeQuery();
            if (!rs.next()) return -1;
            return rs.getLong(1);
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        }
        finally {
                DbUtils.close(rs, stmt);
            
        }
        
    }
    @Override
    public DistributionPoint getDistributionPointForProofOfVisitBarcode(Transaction trans, String barcode, boolean onlyActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        DistributionPoint dip = null;
        try {
            sqlStatement = "select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, \n" +
                                    "       d.department_id, d.departmentnumber, d.description, \n" +
                                    "       c.customer_id, c.customernumber, c.name \n" +
                                    "from distributionpoint dp, department d, customer c \n" +
                                    "where dp.department_id = d.department_id \n" +
                                    "      and d.customer_id = c.customer_id \n" +
                                    (onlyActive ? "      and dp.active = 'Y' \n" : "") +
                                    "      and dp.proofofvisitbarcode = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, barcode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                dip = new DistributionPoint(rs.getLong(idx ++));
                dip.setDistributionPointNumber(rs.getLong(idx ++));
                dip.setDescription(rs.getString(idx ++));
                dip.setDepartment(new Department(rs.getLong(idx ++)));
                dip.getDepartment().setNumber(rs.getLong(idx ++));
                dip.getDepartment().setDescription(rs.getString(idx ++));
                dip.getDepartment().setCustomer(new Customer(rs.getLong(idx ++)));
                dip.getDepartment().getCustomer().setNumber(rs.getLong(idx ++));
                dip.getDepartment().getCustomer().setName(rs.getString(idx ++));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            dip = null;
            return dip;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return dip;
    }

    @Override
    public ArrayList getDistributionPointForCustomerDelivPoint(Transaction trans, long custID, long  delivPointID, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try 
        {
            sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION \n" +
                                    "       , DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE \n" +
                                    "       , DP.ACTIVE, DP.DELIVERYPOINT_ID, dpy.code, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER \n" +
                                    "       , DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, DP.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION \n" +
                                    "FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, deliverypoint dpy \n" +
                                    "WHERE DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n" +
                                    "      AND D.CUSTOMER_ID = C.CUSTOMER_ID \n" +
                                    "      AND C.CUSTOMER_ID = ? \n" +
                                    "      AND dp.deliverypoint_id = dpy.deliverypoint_id \n" +
                                    (delivPointID > 0 ? "      AND DP.DELIVERYPOINT_ID = ? \n" : " ");
            if (onlyActive)
                sqlStatement = sqlStatement.concat("      AND DP.ACTIVE = 'Y' \n");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx ++, custID);
            if (delivPointID > 0)
                stmt.setLong(idx ++, delivPointID);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
            DistributionPoint dp = null;
            while (rs.next()) 
            {
                idx = 1;
                dp = new DistributionPoint(rs.getLong(idx ++));
                dp.setDistributionPointNumber(rs.getLong(idx ++));
                dp.setDescription(rs.getString(idx ++));
                dp.setRemarkOnPackingNote(rs.getString(idx ++));
                dp.setPackRemarkEndDate(rs.getDate(idx ++));
                dp.setRemarkOnDeliveryNote(rs.getString(idx ++));
                dp.setDeliverRemarkEndDate(rs.getDate(idx ++));
                dp.setActive(rs.getString(idx ++).equals("Y"));
                dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx ++)));
                dp.getDeliveryPoint().setCode(rs.getString(idx ++));
                dp.setCostCenter(new CostCenter(rs.getLong(idx ++)));
                dp.setLegacyDistributionPointNumber(rs.getString(idx ++));
                dp.setSystemUserID(rs.getLong(idx ++));
                dp.setTimestamp(rs.getTimestamp(idx ++));
                dp.setDriverInstruction(rs.getString(idx ++));
                dp.setDepartment(new Department(rs.getLong(idx ++)));
                dp.getDepartment().setNumber(rs.getLong(idx ++));
                dp.getDepartment().setDescription(rs.getString(idx ++));
                if (bLoadMore) 
                {
                   pdCostCenter.loadInfo(trans, dp.getCostCenter());
                   pdDeliveryPoint.loadInfo(trans, dp.getDeliveryPoint());
                }
               
                resultArrayList.add(dp);
            }
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
    @Override
    public ArrayList getAllDistrPointsForPLPC(Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
    	Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList al = null;
    	try 
    	{
    		String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  "+
                 "where PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                 "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                 "and DEP.CUSTOMER_ID = ? " +
                 "and PLPDP.PRODUCT_ID = ? " +
                 "and PLPDP.SIZEDEFINITION_ID = ? " +
                 "and PLPDP.FINISHINGMETHOD_ID = ? ";

    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, plpc.getCustomerID());
	     	stmt.setLong(2, plpc.getProduct().getID());
	     	stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
    		rs = stmt.executeQuery();
    		al = new ArrayList(rs.getFetchSize());
    		while (rs.next()) 
    	    {
    		    DistributionPoint dip = new DistributionPoint(rs.getLong(1));
    		    dip.setCostCenter(new CostCenter(rs.getLong(2)));
    		    al.add(dip);
    	    }
    	}
    	catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    	    return al;		
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
    	return al;
    }

    @Override
    public ArrayList getAllDistributionPointPerCostCenter(Transaction trans, long costCenterID, boolean onlyActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try 
        {
            sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION,  DP.DEPARTMENT_ID,  " +
                        "DP.ACTIVE,  DP.DELIVERYPOINT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION,   D.OCCUPANCY, " +
                        "D.STANDARDPACKAMOUNT, D.ACTIVE, D.LEGACYDEPARTMENTCODE , D.SORTADDRESS  " +
                        "FROM DISTRIBUTIONPOINT DP , DEPARTMENT D  " +
                        "WHERE DP.COSTCENTER_ID = ? " +
                        "AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ";
            if (onlyActive)
                sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, costCenterID);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
            while (rs.next()) 
            {
                DistributionPoint dp = new DistributionPoint(rs.getLong(1));
                dp.setDistributionPointNumber(rs.getLong(2));
                dp.setDescription(rs.getString(3));
                dp.setDepartment(new Department(rs.getLong(4)));
                dp.setActive(rs.getString(5).equals("Y"));
                dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
                dp.getDepartment().setNumber(rs.getLong(7));
                dp.getDepartment().setDescription(rs.getString(8));
                dp.getDepartment().setOccupancy(rs.getShort(9));
                dp.getDepartment().setStandardPackAmount(rs.getString(10).equals("Y"));
                dp.getDepartment().setActive(rs.getString(11).equals("Y"));
                dp.getDepartment().setLegacyDepartmentCode(rs.getString(12));
                dp.getDepartment().setSortAddress(rs.getString(13));

                resultArrayList.add(dp);
            }
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
    
    @Override
    public ArrayList getDistributionPointForDeliveryScan(Transaction trans,long custID,long delivPointID,
                            Date drivingDate,long routecontrolId, long processingBusinessUnitId ) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try 
        {
            // The packing note status ID is looked up by the codes "PN" and "20" in the session
            // locale, and then used as a bind value below.
            long statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
            DeliveryPoint deliveryPoint = new DeliveryPoint(delivPointID);
            // The delivery point is loaded once, and this same instance is attached to every
            // returned point.
            pdDeliveryPoint.loadInfo(trans, deliveryPoint);
            sqlStatement = "select \n " +
               "  distinct DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID, DIPL.DISTRIBUTIONPOINTNUMBER, DIPL.DESCRIPTION " +
                          "          , DIPL.DEPARTMENT_LINK_ID, DEPL.DEPARTMENTNUMBER, DEPL.DESCRIPTION \n " +
               "   FROM DELIVERYSCAN," +
               " routecontrol rc \n" +
                          "         , DISTRIBUTIONPOINT_LINK DIPL, DEPARTMENT_LINK DEPL \n" +
                          "   WHERE DELIVERYSCAN.routecontrol_id = rc.routecontrol_id " +
                            "\n" +
               "     and rc.drivingdate <= ? " +
               "\n" +
               (routecontrolId > 0 ?
                       " and rc.route_id = (select route_id from routecontrol where routecontrol_id = ?) \n" :
                       " ") +
               "     AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN " +
                "\n" +
               "           (select 0 from dual " +
                "\n" +
               "             UNION ALL " +
                "\n" +
               "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? " +
                "\n" +
               "                 AND PN2.ORIGIN = 2 " + 
               "\n" +
               "                 AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.distributionpoint_link_id " +
                "\n" +
               "                 AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID " +
                "\n" +
               "                 AND PN2.DELIVERYDATE = ?) " +
                "\n" +
               "         ) " +
                "\n" +
               "     AND deliveryscan.businessunit_id = ? " +
                "\n" +
               "     and DELIVERYSCAN.CUSTOMER_LINK_ID = ? " +
                "\n" +
               "     AND DELIVERYSCAN.DELIVERYPOINT_LINK_ID = ? " +
                "\n" +
               "     AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID " +
                "\n" +
               "     AND DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // drivingDate is bound twice, once for the route control date and once for the packing
            // note date. With a route control above 0 there are seven binds, otherwise six.
            int idx = 1;
            stmt.setDate(idx ++, drivingDate);
            if (routecontrolId > 0)
                stmt.setLong(idx ++, routecontrolId);
            stmt.setLong(idx ++, statusPackingNoteInProgress);
            stmt.setDate(idx ++, drivingDate);
            stmt.setLong(idx ++, processingBusinessUnitId);
            stmt.setLong(idx ++, custID);
            stmt.setLong(idx ++, delivPointID);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
            DistributionPoint dp = null;
            while (rs.next()) 
            {
                idx = 1;
                dp = new DistributionPoint(rs.getLong(idx ++));
                dp.setDistributionPointNumber(rs.getLong(idx ++));
                dp.setDescription(rs.getString(idx ++));
                dp.setDepartment(new Department(rs.getLong(idx ++)));
                dp.getDepartment().setNumber(rs.getLong(idx ++));
                dp.getDepartment().setDescription(rs.getString(idx ++));
                dp.setDeliveryPoint(deliveryPoint);
                
                resultArrayList.add(dp);
            }
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
            return resultArrayList;
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }
    
    /**
     * Returns the department ID of the point, or -1 when the point does not exist.
     */
    public long getDepartmentOfDistributionPoint(Transaction trans, long dipID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long depID = -1;
        try {
            stmt = con.prepareStatement(
                "select dip.department_id from distributionpoint dip " + 
                " where " + 
                " dip.distributionpoint_id = ?");
            stmt.setLong(1, dipID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                depID = rs.getLong(1);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return depID;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return depID;
    }    
    
    
    /**
     * Lists the ID, number and description of every point on a delivery point, active or not, in
     * no set order.
     */
    @Override
    public ArrayList getAllDistributionPointsForDeliveryPoint(Transaction trans, long deliveryPointID) 
                        throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long lastDip = - 1;
        try {
            String sqlStatement =   "SELECT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n" +
                                    "FROM DISTRIBUTIONPOINT DIP\n" +
                                    "WHERE DIP.DELIVERYPOINT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliveryPointID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) 
            {
                idx = 1;
                DistributionPoint dip = new DistributionPoint(rs.getLong(idx ++));
                dip.setDistributionPointNumber(rs.getLong(idx ++));
                dip.setDescription(rs.getString(idx ++));
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }    

    /**
     * Shortcut with no department description filter and departments of any status.
     */
    @Override
    public  ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        return getAllDistributionPointsForCustomer(trans, customerID, null, false);
    }
    
    @Override
    public  ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID, String departemntDesc) throws ServerArchipelException {
        return getAllDistributionPointsForCustomer(trans, customerID, departemntDesc, false);
    }
    
    @Override
    public  ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(Transaction trans, long customerID, String departemntDesc, boolean onlyFromActiveDepartment) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionPoint> al = null;
        try {
            String sqlStatement =   "SELECT DIP.DISTRIBUTIONPOINT_ID,\n" +
                                         "       DIP.DISTRIBUTIONPOINTNUMBER,\n" +
                                         "       DIP.DESCRIPTION,\n" +
                                         "       DIP.DEPARTMENT_ID,\n" +
                                         "       DIP.DELIVERYPOINT_ID,\n" +
                                         "       DIP.PROOFOFVISITBARCODE,\n" +
                                         "       DIP.DRIVERINSTRUCTION,\n" +
                                         "       DIP.ACTIVE, D.DEPARTMENTNUMBER, D.DESCRIPTION \n" +
                                         "  FROM DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" +
                                         " WHERE DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
                                         "   AND D.CUSTOMER_ID = ?\n" +
                                         (onlyFromActiveDepartment ? " AND D.ACTIVE = 'Y'  " : " ") +
                                         (departemntDesc != null ? " and UPPER(d.description) like UPPER(?)" : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            if (departemntDesc != null)
                stmt.setString(2, "%" + departemntDesc + "%");
            rs = stmt.executeQuery();
            al = new ArrayList<DistributionPoint>(rs.getFetchSize());
            int idx = 1;
            while (rs.next()){
                idx = 1;
                DistributionPoint dip = new DistributionPoint(rs.getLong(idx ++));
                dip.setDistributionPointNumber(rs.getLong(idx ++));
                dip.setDescription(rs.getString(idx ++));
                dip.setDepartment(new Department(rs.getLong(idx ++)));
                dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx ++)));
                dip.setProofOfVisitBarcode(rs.getString(idx ++));
                dip.setDriverInstruction(rs.getString(idx ++));
                dip.setActive("Y".equals(rs.getString(idx ++)));
                dip.getDepartment().setNumber(rs.getLong(idx ++));
                dip.getDepartment().setDescription(rs.getString(idx ++));
                al.add(dip);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }    
    @Override
    public ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(Transaction trans, long customerID) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LAConsumptionPointDTO> al = new ArrayList<LAConsumptionPointDTO>();
        try {
            String sqlStatement = "select dp.distributionpoint_id conspoint_id,\n" +
                                               "       d.customer_id,\n" +
                                               "       dp.department_id,\n" +
                                               "       d.departmentnumber,\n" +
                                               "       d.description departmentname,\n" +
                                               "       dp.distributionpointnumber conspointnumber,\n" +
                                               "       dp.description conspointname,\n" +
                                               "       to_char(d.departmentnumber,'FM00000') || to_char(dp.distributionpointnumber,'FM000') Scan_ID_Code,\n" +
                                               "       d.bulkdeliveriesdept isbulkdepartmentYN\n" +
                                               " from distributionpoint dp, \n" +
                                               "      department d\n" +
                                               "where d.department_id = dp.department_id\n" +
                                               "  and dp.active='Y'\n" +
                                               "  and d.active='Y'\n" +
                                               "  and d.customer_id = ?";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);     
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                LAConsumptionPointDTO consumptionPoint = new LAConsumptionPointDTO();
                consumptionPoint.setConsumptionPointID(rs.getLong(index ++));
                consumptionPoint.setCustomerID(rs.getLong(index ++));
                consumptionPoint.setDepartmentID(rs.getLong(index ++));
                consumptionPoint.setDepartmentNumber(rs.getLong(index ++));
                consumptionPoint.setDepartmentName(rs.getString(index ++));
                consumptionPoint.setConsumptionPointNumber(rs.getLong(index ++));
                consumptionPoint.setConsumptionPointName(rs.getString(index ++));
                consumptionPoint.setScanIDCode(rs.getString(index ++));
                consumptionPoint.setBulkDepartmentYN("Y".equalsIgnoreCase(rs.getString(index ++)));
                al.add(consumptionPoint);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }    

    @Override
    public DistributionPoint getDistributionPointForUniqueItemCRBL(Transaction trans, long uniqueItemID) 
	        throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dip = null;
		try {
			try {
				String sqlStatement =
					"select dp.distributionpoint_id\n" +
					"  from distributionpoint dp, uniqueitemnonpool ui, weareremployment we\n" +
					" where we.weareremployment_id = ui.weareremployment_id\n" +
					"   and we.distributionpoint_id = dp.distributionpoint_id\n" +
					"   and ui.uniqueitem_id =\n" +
					"       (select ui.uniqueitem_id\n" +
					"          from uniqueitem ui\n" +
					"         where ui.uniqueitem_id = ?)\n";
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setLong(1, uniqueItemID);
				rs = stmt.executeQuery();
				if (rs.next()){
					dip = new DistributionPoint(rs.getLong(1));
					load(trans, dip);
				}
				return dip;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return dip;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	/**
	 * The argument is a department ID. The result is either empty or holds exactly two objects
	 * from the department's first row: the fully loaded DistributionPoint at index 0 and an
	 * ID-only Customer at index 1.
	 */
	public ArrayList getDistributionPointAndCustomerForDeliveryPoint(Transaction trans, long departmentID)
			throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try {
			String sqlStatement =
				"select dp.distributionpoint_id, d.customer_id\n" +
					"  from department d, distributionpoint dp\n" +
					" where d.department_id = dp.department_id\n" +
					"   and d.department_id = ?\n";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			result = new ArrayList();
			if (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				load(trans, dip);
				result.add(dip);

				Customer c = new Customer(rs.getLong(2));
				result.add(c);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
    /**
     * Builds one web stock count row per active point in the schedule that has an internet order
     * with lines on orderdate and at least one product list entry, including that order's status.
     */
    public ArrayList<DepartmentStockForWeb> getDistribPointsForWebStockCount(Transaction trans, long stockCountID, long customerID, long webUserID, Date orderdate) throws ServerArchipelException{
        PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList<DepartmentStockForWeb> al = new ArrayList<DepartmentStockForWeb>();
         try {
           
             Connection con = trans.getConnection();
            String sqlStatement = "select dep.department_id," +
                       "       dp.distributionpoint_id," +
                       "       dep.departmentnumber," +
                       "       dep.description," +
                       "       dep.occupancy," +
                       "       dp.distributionpointnumber," +
                       "       dp.description," +
                       "       (select io.status" +
                       "           from internetorder io" +
                       "          where io.distributionpoint_link_id = dp.distributionpoint_id" +
                       "           and io.orderdate = ?) orderStatus," +
                       "       scsd.countsequence " +
                       "  from department dep, stockcountscheduledist scsd, distributionpoint dp " +
                       " where dp.distributionpoint_id = scsd.distributionpoint_id " +
                       " and dp.department_id = dep.department_id " +
                       " and dp.active = 'Y' " +
                       " and scsd.stockcountschedule_id = ? " +
                       " and exists " +
                       " (select 1 " +
                       "          from internetorder io" +
                       "          where io.orderdate = ?" +
                       "            and io.distributionpoint_link_id = dp.distributionpoint_id" +
                       "            and exists" +
                       "          (select 1" +
                       "                   from internetorderline iol" +
                       "                  where iol.internetorder_id = io.internetorder_id))" +
                       "    and exists " +
                       " (select 1" +
                       "           from productlistperdistribpoint plpd"+
                       "          where plpd.distributionpoint_id = dp.distributionpoint_id)"+ 
                       "\n";
            // A webUserID above 0 keeps only departments assigned to that user for the customer.
            // Otherwise the other branch applies. Both branches have the same two placeholders, so
            // positions 4 and 5 always take webUserID and customerID.
            if (webUserID > 0) 
                sqlStatement += "   and dep.department_id in\n" + "       (select wud.department_id\n"
                                +
                              "          from webuserdepartment wud, webusercustomer wuc\n" +
                              "         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
                              "           and wuc.webuser_id = ?\n" + "           and wuc.customer_id = ?)\n";
            else 
                sqlStatement += "   and not exists\n" + " (select wud.department_id\n" +
                                   "          from webuserdepartment wud, webusercustomer wuc\n" +

                                    "         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
                                   "           and wuc.webuser_id = ?\n" + "           and wuc.customer_id = ?)\n";
            // Positions 9 and 6 sort by the schedule's count sequence and then by point number.
            sqlStatement += "      ORDER BY 9, 6";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setDate(1, orderdate);
             stmt.setLong(2, stockCountID);
             stmt.setDate(3, orderdate);
             stmt.setLong(4, webUserID);
             stmt.setLong(5, customerID);
             rs = stmt.executeQuery();
             // Rows get consecutive IDs starting at 1 in result order, not database IDs.
             int ID = 1;
             while (rs.next()) {
                 int idx = 1;
                 DepartmentStockForWeb dep = new DepartmentStockForWeb();
                 dep.setID(ID++);
                 dep.setDepartmentID(rs.getLong(idx++));
                 dep.setDistributionPointID(rs.getLong(idx++));
                 dep.setDepartmentNumber(rs.getLong(idx++));
                 dep.setDepartmentDescription(rs.getString(idx++));
                 dep.setOccupancy(rs.getInt(idx++));
                 dep.setDistributionNumber(rs.getLong(idx++));
                 dep.setDistributionDescription(rs.getString(idx++));
                 // A null order status leaves the row's status unset. Otherwise the description
                 // comes from the bundle key "internetOrderStatus_" plus the status, for example
                 // internetOrderStatus_3 for status 3.
                 int sta = rs.getInt(idx++); 
                 if (rs.wasNull()) 
                     sta = -1;
                 else {
                     dep.setStatus(sta);
                     dep.setStatusDescription(getResourceBundle("WebApplicationResources_Res").
                                                                                getString("internetOrderStatus_" + sta));
                 }
                 al.add(dep);
             }
         }
         catch (Exception e) {
             ExceptionHandlerServer.handle(e);
             return al;
         }
         finally {
             DbUtils.close(rs, stmt);
         }
         return al;
     }    
    /**
     * Returns the active distribution points of a customer together with the web user
     * allocation status for the given date; points without an allocation get the "to do" status.
     */
    @Override
    public ArrayList<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(
            Transaction trans,
            long customerID,
            long stockCountScheduleId,
            Date allocationDate) throws ServerArchipelException {
        // The three status texts are read once before the query and shared by all rows.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DepartmentStockForWeb> al = null;
        String statusToDo =
                getResourceBundle("WebApplicationResources_Res")
                        .getString("column.allocatedeliveries.statusToDo");

        String statusInProgress =
            getResourceBundle("WebApplicationResources_Res")
                    .getString("column.allocatedeliveries.statusInProgress");

        String statusDone =
            getResourceBundle("WebApplicationResources_Res")
                    .getString("column.allocatedeliveries.statusDone");
                
        try {
            // The allocation date is part of the left join condition, not the WHERE clause, so
            // points with no allocation on that date still appear, with null allocation columns.
            String sqlStatement =
                    "select DIP.DISTRIBUTIONPOINT_ID, " +
                                                "      DIP.DISTRIBUTIONPOINTNUMBER, " +
                                                "      DIP.DESCRIPTION, " +
                                                "      DIP.DEPARTMENT_ID, " +
                                                "      DEP.DEPARTMENTNUMBER, " +
                                                "      DEP.DESCRIPTION," +
                                                "\t\t\t\tDEP.BULKDELIVERIESDEPT, " +
                                                "\t\t\t\tAL.WEBUSER_ID, "+
                                                "       W.LOGINNAME, " +
                                                "      AL.status," +
                                                "      SCSD.stockcountschedule_id " +
                                                "  from DISTRIBUTIONPOINT      DIP, " +
                                                "      DEPARTMENT             DEP, " +
                                                "      STOCKCOUNTSCHEDULEDIST SCSD " +
                                                " left join ALLOCATIONSTATUS AL  " +
                                                "  on AL.stockcountschedule_link_id = SCSD.stockcountschedule_id  " +
                                                "  and al.distributionpoint_link_id = scsd.distributionpoint_id  " +
                                                "   and al.allocationdate = ? " +
                                                "   left join WEBUSER W  " +
                                                "  on AL.WEBUSER_ID = W.Webuser_Id " +
                                                "  and AL.distributionpoint_link_id = SCSD.distributionpoint_id" +
                                                " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                                                "  and DIP.distributionpoint_id = SCSD.distributionpoint_id " +
                                                "  and DIP.ACTIVE = 'Y' " +
                                                "  and DEP.CUSTOMER_ID = ? " +
                                                "  and DEP.ACTIVE = 'Y' ";
            
            // With a schedule ID above 0, the schedule is filtered and its ID is bound twice, and
            // rows are ordered by count sequence. Otherwise points of every schedule appear,
            // ordered by department and point number.
            if(stockCountScheduleId > 0 ) 
                sqlStatement += " and scsd.stockcountschedule_id = ? "+
                                                " and exists "+
                                                "(select 1 "+
                                                "         from stockcountscheduledist scsd "+
                                                "        where scsd.stockcountschedule_id = ? "+
                                                "          and scsd.distributionpoint_id = dip.distributionpoint_id) "+
                                                "order by scsd.countsequence";
            else 
                sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The date comes first because its placeholder sits in the join, ahead of the customer
            // placeholder in the WHERE clause.
            stmt.setDate(idx ++, allocationDate);
            stmt.setLong(idx ++, customerID);
            if (stockCountScheduleId > 0)  {
                stmt.setLong(idx++, stockCountScheduleId);
                stmt.setLong(idx++, stockCountScheduleId);
            }
                
            rs = stmt.executeQuery();
            al = new ArrayList<DepartmentStockForWeb>(rs.getFetchSize());
            while (rs.next()) {
                 DepartmentStockForWeb dip = new DepartmentStockForWeb();
                    dip.setDistributionPointID(rs.getLong(1));
                    dip.setDistributionNumber(rs.getLong(2));
                    dip.setDistributionDescription(rs.getString(3));
                    dip.setDepartmentID(rs.getLong(4));
                    dip.setDepartmentNumber(rs.getLong(5));
                    dip.setDepartmentDescription(rs.getString(6));
                    dip.setBulkDeliveriesDept(rs.getString(7).equals("Y"));
                    dip.setWebUserId(rs.getLong(8));
                    dip.setWebUserLoginName(rs.getString(9));
                    // A missing allocation reads as 0 through getInt, so it gets the to-do text.
                    // Status 1 gives in progress and 2 gives done, and any other positive value
                    // gets no description.
                    dip.setStatus(rs.getInt(10));
                    if(dip.getStatus() >0) {
                        if(dip.getStatus() == 1) 
                            dip.setStatusDescription(statusInProgress);
                        if(dip.getStatus() == 2) 
                            dip.setStatusDescription(statusDone);
                    } else 
                        dip.setStatusDescription(statusToDo);
                   // Column 11 is read only when a schedule filter was given, so without one the
                   // row's schedule ID stays unset.
                   if(stockCountScheduleId > 0 ) 
                     dip.setStockCountScheduleId(rs.getLong(11));

                    
                    al.add(dip);

            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
     @Override
     public List<Long> getAllActiveDistrPointIdsAndUpdateWebUser(Transaction trans, ItemDispenseWebUserDTO webUserDTO)
             throws ServerArchipelException {
         List<ItemDispenseDistributionPointDTO> activeDistrPoints = new ArrayList<ItemDispenseDistributionPointDTO>();
         List<Long> distributionPointIds = new ArrayList<Long>();
         Connection con = trans.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         try {
             String sqlStatement =
                     "select DIP.DISTRIBUTIONPOINT_ID, WUC.CUSTOMER_ID, DIP.DESCRIPTION \r\n" +
                                                 "  from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, WEBUSERCUSTOMER WUC, WEBUSER WU \r\n" +
                                                 " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \r\n" +
                                                 "   and DEP.CUSTOMER_ID = WUC.CUSTOMER_ID \r\n" +
                                                 "   and ((exists (select 1 \r\n" +
                                                 "                   from WEBUSERDEPARTMENT WUD \r\n" +
                                                 "                  where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID \r\n" +
                                                 "                    and WUD.DEPARTMENT_ID = DEP.DEPARTMENT_ID)) or \r\n" +
                                                 "       (not exists \r\n" +
                                                 "        (select 1 \r\n" +
                                                 "            from WEBUSERDEPARTMENT WUD \r\n" +
                                                 "           where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID))) \r\n" +
                                                 "   and DIP.ACTIVE = ? \r\n" +
                                                 "   and (DEP.ACTIVE = ? OR WU.ITEMDISPENSEDEFAULTDP_ID = DIP.DISTRIBUTIONPOINT_ID) \r\n" +
                                                 "   and WUC.WEBUSER_ID = ? \r\n" +
                                                 "   AND WU.WEBUSER_ID = WUC.WEBUSER_ID \r\n" +
                                                 " order by DIP.DISTRIBUTIONPOINT_ID, DIP.DESCRIPTION \r\n";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setString(1, String.valueOf('Y'));
             stmt.setString(2, String.valueOf('Y'));
             stmt.setLong(3, webUserDTO.getWebUserID());
             rs = stmt.executeQuery();
             while (rs.next()) {
                 ItemDispenseDistributionPointDTO distrPoint = new ItemDispenseDistributionPointDTO();
                 distrPoint.setId(rs.getLong(1));
                 distrPoint.setCustomerId(rs.getLong(2));
                 distrPoint.setDescription(rs.getString(3));
                 activeDistrPoints.add(distrPoint);
                 distributionPointIds.add(distrPoint.getId());
             }
             webUserDTO.setDistributionPointList(activeDistrPoints);
         } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
             return distributionPointIds;
         } finally {
             DbUtils.close(rs, stmt);

         }
         return distributionPointIds;
     }
     
     @Override
     public List<DistributionPoint> getCollectionForSearchField(Transaction trans, 
                                                           SelectionCriteria sc) throws ServerArchipelException {
         // Searches points across customers of the session's current business unit, either as
         // default business unit or through a customer activity. The optional SelectionCriteria
         // conditions customer, active, active_YN and description are checked in the same order
         // when building and when binding, and the two sequences must stay parallel.
         Connection con = trans.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         List<DistributionPoint> list = new ArrayList<DistributionPoint>();
         DistributionPoint dp= null;
         String sql =
             "select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, c.customernumber, c.name, d.departmentnumber, d.description, c.customer_id, d.department_id \n" +
             "  from distributionpoint dp, department d, customer c \n" +
             " where dp.department_id = d.department_id \n" +
             "   and d.customer_id = c.customer_id \n" +
             "   and (c.defaultbusinessunit_id = ? or exists \n" +
             "        (select 1 \n" +
             "           from customeractivities ca \n" +
             "          where ca.customer_id = c.customer_id \n" +
             "            and ca.processbusinessunit_id = ? \n" + 
             "         ))";
         if (sc != null){
             SelectionCriteria.ConditionObject co;
             co = sc.getConditionForField("customer");
                 if (co != null) {
                     sql += " and c.customer_id = ? ";
                 } 
                 co = sc.getConditionForField("active");
                 if (co != null) {
                     // The active conditions only switch these clauses on; their values are
                     // ignored and Y is always bound.
                     sql += " and d.active = ? and dp.active= ? ";
                 } 
                             co = sc.getConditionForField("active_YN");
                 if (co != null) {
                     sql += " and c.active = ? ";
                 } 
                 co = sc.getConditionForField("description");
                 if (co != null) {
                     sql += " and lower(dp.description) like ? ";
                 }
         }
         
         try {
             stmt = con.prepareStatement(sql);
             int index = 1;
             // The business unit ID fills both the default business unit placeholder and the
             // customer activities placeholder.
             stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
             stmt.setLong(index++,getSession().getCurrentBusinessUnit().getID());
             if(sc != null){
                 SelectionCriteria.ConditionObject co;
                 co = sc.getConditionForField("customer");
                 if (co != null) {
                     // The customer condition's value must be a Long; only SQLException is caught
                     // here, so a failed cast reaches the caller.
                     stmt.setLong(index++, (Long) co.value);
                 }
                 co = sc.getConditionForField("active");
                 if (co != null) {
                     stmt.setString(index++, "Y");
                     stmt.setString(index++, "Y");

                 } 
                 co = sc.getConditionForField("active_YN");
                 if (co != null) {
                     stmt.setString(index++, "Y");
                 } 
                 co = sc.getConditionForField("description");
                 if (co != null) {
                     // The description is lowercased to match lower(dp.description). Operator 11
                     // makes a prefix pattern and 12 a contains pattern, and any other operator
                     // uses the text as given: "Ward" with 12 becomes "%ward%".
                     if(co.relOperator == 11){
                         stmt.setString(index++, String.valueOf(co.value).toLowerCase() + "%");
                     }else if(co.relOperator == 12) {
                         stmt.setString(index++, "%"+String.valueOf(co.value).toLowerCase() + "%");
                     }else{
                         stmt.setString(index++, String.valueOf(co.value).toLowerCase());
                     }
                 } 
             }
             rs = stmt.executeQuery();
             while (rs.next()){
                 dp = new DistributionPoint(rs.getLong(1));
                 dp.setDistributionPointNumber(rs.getLong(2));
                 dp.setDescription(rs.getString(3));
                 // Department and customer are built with default constructors and get their IDs
                 // from columns 9 and 8 afterwards.
                 Department dep = new Department();
                 dep.setCustomer(new Customer());
                 dep.getCustomer().setNumber(rs.getLong(4));
                 dep.getCustomer().setName(rs.getString(5));
                 dep.setNumber(rs.getLong(6));
                 dep.setDescription(rs.getString(7));
                  dep.getCustomer().setID(rs.getLong(8));
                  dep.setID(rs.getLong(9));
                 dp.setDepartment(dep);
                 list.add(dp);
             }
         } catch (SQLException e) {
             ExceptionHandlerServer.handle(e);
             return list;
         } finally {
             DbUtils.close(rs, stmt);
         }
         return list;
     }
     
     /**
      * Returns the delivery point id of the given distribution point, or -1 when none is found.
      */
     @Override
     public long getDeliveryPointForDistributionPoint(Transaction trans, long distributionPointId)
               throws ServerArchipelException {
            Connection con = trans.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // Stays -1 when no row matches or when the handler returns after an error.
            long deliveryPointId = -1;
            try {
                String sqlStatement = "SELECT DIP.DELIVERYPOINT_ID \n" +
                                        "FROM DISTRIBUTIONPOINT DIP \n" +
                                        "WHERE DIP.DISTRIBUTIONPOINT_ID= ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, distributionPointId);
                rs = stmt.executeQuery();
                if (rs.next())
                    deliveryPointId = rs.getLong(1);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return deliveryPointId;
            }
            finally {
                DbUtils.close(rs, stmt);
            }
            return deliveryPointId;
       }
}
