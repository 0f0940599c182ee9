package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Delivery notes (PACKINGNOTE). The customer of a note is the one of its distribution point's
 * department. INVOICESTATUS: 0 not invoiced, 1 partly invoiced, 2 invoiced; each invoiced line
 * carries its invoice (PACKINGNOTELINE.INVOICEHEADER_ID).
 *
 * @see obvatia.dal.delivery.IPDPackingNote
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private static final String CUSTOMER_OF_NOTE = "select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D "
            + "where DP.DISTRIBUTIONPOINT_ID = ? and D.DEPARTMENT_ID = DP.DEPARTMENT_ID";

    /** The key of a status by its type and code ("PN"/"20": in progress, "PN"/"30": processed, "PN"/"40": empty). */
    private static final String STATUS_OF_CODE = "select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?";

    private IPDRouteControl pdRouteControl;

    /** The bag tags made per customer while notes are generated; kept on the delegate between calls. */
    private Hashtable btCreatedPerCust;

    public PDPackingNote() {
        TABLE_FIELDS = "packingnote_id, notenumber, deliverydate, productiondate, originaldate, distributionpoint_id, deliverypoint_id, plantdepartment_id, status_id, route_id, routecontrol_id, stop_id, stopnumber, origin, processbusinessunit_id, invoicebusinessunit_id, internalprocessingbu_id, consignmentnote_id, correctionfornote_id, bulkpackingnote_id, freeofchargereason_id, correctionreasoncode_id, cgpworkstation_id, salesnote_id, employee_id, deliverynoteremark_id, weighingticket_id, transportarticle_id, creationtimestamp, remark, pnremark, referencenumber, parceltracecode, store, signed, showoninvoiceappendix, cleanreturn, invoicestatus, totalamount, totalamountexcludingvat, specialchargeamount, week, year, daynumber, reducefactor, sequencenumber, numberofcolli, finishedpacking, loadsequencenr, enddateforuse, deadline, packingnotereporttype, occupancy, combinedtransportationnr, returndateloan, systemuser_id, timestamp";
        CREATE = "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, PRODUCTIONDATE, ORIGINALDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, STATUS_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, CONSIGNMENTNOTE_ID, CORRECTIONFORNOTE_ID, BULKPACKINGNOTE_ID, FREEOFCHARGEREASON_ID, CORRECTIONREASONCODE_ID, CGPWORKSTATION_ID, SALESNOTE_ID, EMPLOYEE_ID, DELIVERYNOTEREMARK_ID, WEIGHINGTICKET_ID, TRANSPORTARTICLE_ID, CREATIONTIMESTAMP, REMARK, PNREMARK, REFERENCENUMBER, PARCELTRACECODE, STORE, SIGNED, SHOWONINVOICEAPPENDIX, CLEANRETURN, INVOICESTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, SPECIALCHARGEAMOUNT, WEEK, YEAR, DAYNUMBER, REDUCEFACTOR, SEQUENCENUMBER, NUMBEROFCOLLI, FINISHEDPACKING, LOADSEQUENCENR, ENDDATEFORUSE, DEADLINE, PACKINGNOTEREPORTTYPE, OCCUPANCY, COMBINEDTRANSPORTATIONNR, RETURNDATELOAN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PACKINGNOTE set NOTENUMBER = ?, DELIVERYDATE = ?, PRODUCTIONDATE = ?, ORIGINALDATE = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, STATUS_ID = ?, ROUTE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, ORIGIN = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INTERNALPROCESSINGBU_ID = ?, CONSIGNMENTNOTE_ID = ?, CORRECTIONFORNOTE_ID = ?, BULKPACKINGNOTE_ID = ?, FREEOFCHARGEREASON_ID = ?, CORRECTIONREASONCODE_ID = ?, CGPWORKSTATION_ID = ?, SALESNOTE_ID = ?, EMPLOYEE_ID = ?, DELIVERYNOTEREMARK_ID = ?, WEIGHINGTICKET_ID = ?, TRANSPORTARTICLE_ID = ?, CREATIONTIMESTAMP = ?, REMARK = ?, PNREMARK = ?, REFERENCENUMBER = ?, PARCELTRACECODE = ?, STORE = ?, SIGNED = ?, SHOWONINVOICEAPPENDIX = ?, CLEANRETURN = ?, INVOICESTATUS = ?, TOTALAMOUNT = ?, TOTALAMOUNTEXCLUDINGVAT = ?, SPECIALCHARGEAMOUNT = ?, WEEK = ?, YEAR = ?, DAYNUMBER = ?, REDUCEFACTOR = ?, SEQUENCENUMBER = ?, NUMBEROFCOLLI = ?, FINISHEDPACKING = ?, LOADSEQUENCENR = ?, ENDDATEFORUSE = ?, DEADLINE = ?, PACKINGNOTEREPORTTYPE = ?, OCCUPANCY = ?, COMBINEDTRANSPORTATIONNR = ?, RETURNDATELOAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?";
        LOAD = "select PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, PRODUCTIONDATE, ORIGINALDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, STATUS_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, CONSIGNMENTNOTE_ID, CORRECTIONFORNOTE_ID, BULKPACKINGNOTE_ID, FREEOFCHARGEREASON_ID, CORRECTIONREASONCODE_ID, CGPWORKSTATION_ID, SALESNOTE_ID, EMPLOYEE_ID, DELIVERYNOTEREMARK_ID, WEIGHINGTICKET_ID, TRANSPORTARTICLE_ID, CREATIONTIMESTAMP, REMARK, PNREMARK, REFERENCENUMBER, PARCELTRACECODE, STORE, SIGNED, SHOWONINVOICEAPPENDIX, CLEANRETURN, INVOICESTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, SPECIALCHARGEAMOUNT, WEEK, YEAR, DAYNUMBER, REDUCEFACTOR, SEQUENCENUMBER, NUMBEROFCOLLI, FINISHEDPACKING, LOADSEQUENCENR, ENDDATEFORUSE, DEADLINE, PACKINGNOTEREPORTTYPE, OCCUPANCY, COMBINEDTRANSPORTATIONNR, RETURNDATELOAN, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ?";
        REMOVE = "delete from PACKINGNOTE where PACKINGNOTE_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ? for update";
    }

    public long create(Connection conn, PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PACKINGNOTE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, PackingNote obj, int idx, long sysUserID) throws SQLException {
        stmt.setLong(idx++, obj.getNoteNumber());
        stmt.setDate(idx++, obj.getDeliveryDate());
        stmt.setDate(idx++, obj.getProductionDate());
        stmt.setDate(idx++, obj.getOriginalDate());
        if (obj.getDistributionPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDistributionPoint().getID());
        }
        if (obj.getDeliveryPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryPoint().getID());
        }
        if (obj.getPlantDepartment() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getPlantDepartment().getID());
        }
        if (obj.getStatus() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStatus().getID());
        }
        if (obj.getRoute() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRoute().getID());
        }
        if (obj.getRouteControl() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getRouteControl().getID());
        }
        if (obj.getStop() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getStop().getID());
        }
        stmt.setInt(idx++, obj.getStopNumber());
        stmt.setInt(idx++, obj.getOrigin());
        if (obj.getProcessBU() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getProcessBU().getID());
        }
        if (obj.getInvoiceBU() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInvoiceBU().getID());
        }
        if (obj.getInternalProcessingBU() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getInternalProcessingBU().getID());
        }
        if (obj.getConsignmentNoteID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getConsignmentNoteID());
        }
        if (obj.getCorrectionForNoteID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCorrectionForNoteID());
        }
        if (obj.getBulkPackingNoteID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getBulkPackingNoteID());
        }
        if (obj.getFreeOfChargeReason() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getFreeOfChargeReason().getID());
        }
        if (obj.getCorrectionReasonCode() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCorrectionReasonCode().getID());
        }
        if (obj.getCgpWorkstation() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getCgpWorkstation().getID());
        }
        if (obj.getSalesNote() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getSalesNote().getID());
        }
        if (obj.getEmployee() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getEmployee().getID());
        }
        if (obj.getDeliveryNoteRemark() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getDeliveryNoteRemark().getID());
        }
        if (obj.getWeighingTicket() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getWeighingTicket().getID());
        }
        if (obj.getTransportArticle() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, obj.getTransportArticle().getID());
        }
        stmt.setTimestamp(idx++, obj.getCreationTimestamp());
        stmt.setString(idx++, obj.getRemark());
        stmt.setString(idx++, obj.getPnRemark());
        stmt.setString(idx++, obj.getReferenceNumber());
        stmt.setString(idx++, obj.getParcelTraceCode());
        stmt.setString(idx++, obj.getStore() ? "Y" : "N");
        stmt.setString(idx++, obj.isSigned() ? "Y" : "N");
        stmt.setString(idx++, obj.getShowOnInvoiceAppendix() ? "Y" : "N");
        stmt.setString(idx++, obj.isCleanReturn() ? "Y" : "N");
        stmt.setInt(idx++, obj.getInvoiceStatus());
        stmt.setDouble(idx++, obj.getTotalAmount());
        stmt.setDouble(idx++, obj.getTotalAmountExcludingVat());
        stmt.setDouble(idx++, obj.getSpecialChargeAmount());
        stmt.setInt(idx++, obj.getWeek());
        stmt.setInt(idx++, obj.getYear());
        stmt.setInt(idx++, obj.getDayNumber());
        stmt.setInt(idx++, obj.getReduceFactor());
        stmt.setByte(idx++, obj.getSequenceNumber());
        stmt.setLong(idx++, obj.getNumberOfColli());
        stmt.setInt(idx++, obj.getFinishedPacking());
        stmt.setInt(idx++, obj.getLoadSequenceNr());
        stmt.setDate(idx++, obj.getEndDateForUse());
        stmt.setTime(idx++, obj.getDeadline());
        stmt.setShort(idx++, obj.getPackingNoteReportType());
        stmt.setShort(idx++, obj.getOccupancy());
        stmt.setInt(idx++, obj.getCombinedTransportationNr());
        stmt.setString(idx++, obj.getReturnDateLoan());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNote obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 2;
            obj.setNoteNumber(rs.getLong(idx++));
            obj.setDeliveryDate(rs.getDate(idx++));
            obj.setProductionDate(rs.getDate(idx++));
            obj.setOriginalDate(rs.getDate(idx++));
            long distributionPointID = rs.getLong(idx++);
            obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
            long deliveryPointID = rs.getLong(idx++);
            obj.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPointID));
            long plantDepartmentID = rs.getLong(idx++);
            obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
            long statusID = rs.getLong(idx++);
            obj.setStatus(rs.wasNull() ? null : new Status(statusID));
            long routeID = rs.getLong(idx++);
            obj.setRoute(rs.wasNull() ? null : new Route(routeID));
            long routeControlID = rs.getLong(idx++);
            obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
            long stopID = rs.getLong(idx++);
            obj.setStop(rs.wasNull() ? null : new Stop(stopID));
            obj.setStopNumber(rs.getInt(idx++));
            obj.setOrigin(rs.getInt(idx++));
            long processBUID = rs.getLong(idx++);
            obj.setProcessBU(rs.wasNull() ? null : new BusinessUnit(processBUID));
            long invoiceBUID = rs.getLong(idx++);
            obj.setInvoiceBU(rs.wasNull() ? null : new BusinessUnit(invoiceBUID));
            long internalProcessingBUID = rs.getLong(idx++);
            obj.setInternalProcessingBU(rs.wasNull() ? null : new BusinessUnit(internalProcessingBUID));
            obj.setConsignmentNoteID(rs.getLong(idx++));
            obj.setCorrectionForNoteID(rs.getLong(idx++));
            obj.setBulkPackingNoteID(rs.getLong(idx++));
            long freeOfChargeReasonID = rs.getLong(idx++);
            obj.setFreeOfChargeReason(rs.wasNull() ? null : new ReasonCode(freeOfChargeReasonID));
            long correctionReasonCodeID = rs.getLong(idx++);
            obj.setCorrectionReasonCode(rs.wasNull() ? null : new ReasonCode(correctionReasonCodeID));
            long cgpWorkstationID = rs.getLong(idx++);
            obj.setCgpWorkstation(rs.wasNull() ? null : new Workstation(cgpWorkstationID));
            long salesNoteID = rs.getLong(idx++);
            obj.setSalesNote(rs.wasNull() ? null : new WorkOrder(salesNoteID));
            long employeeID = rs.getLong(idx++);
            obj.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
            long deliveryNoteRemarkID = rs.getLong(idx++);
            obj.setDeliveryNoteRemark(rs.wasNull() ? null : new DeliveryNoteRemark(deliveryNoteRemarkID));
            long weighingTicketID = rs.getLong(idx++);
            obj.setWeighingTicket(rs.wasNull() ? null : new WeighingTicket(weighingTicketID));
            long transportArticleID = rs.getLong(idx++);
            obj.setTransportArticle(rs.wasNull() ? null : new TransportArticle(transportArticleID));
            obj.setCreationTimestamp(rs.getTimestamp(idx++));
            obj.setRemark(rs.getString(idx++));
            obj.setPnRemark(rs.getString(idx++));
            obj.setReferenceNumber(rs.getString(idx++));
            obj.setParcelTraceCode(rs.getString(idx++));
            obj.setStore("Y".equals(rs.getString(idx++)));
            obj.setSigned("Y".equals(rs.getString(idx++)));
            obj.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
            obj.setCleanReturn("Y".equals(rs.getString(idx++)));
            obj.setInvoiceStatus(rs.getInt(idx++));
            obj.setTotalAmount(rs.getDouble(idx++));
            obj.setTotalAmountExcludingVat(rs.getDouble(idx++));
            obj.setSpecialChargeAmount(rs.getDouble(idx++));
            obj.setWeek(rs.getInt(idx++));
            obj.setYear(rs.getInt(idx++));
            obj.setDayNumber(rs.getInt(idx++));
            obj.setReduceFactor(rs.getInt(idx++));
            obj.setSequenceNumber(rs.getByte(idx++));
            obj.setNumberOfColli(rs.getLong(idx++));
            obj.setFinishedPacking(rs.getInt(idx++));
            obj.setLoadSequenceNr(rs.getInt(idx++));
            obj.setEndDateForUse(rs.getDate(idx++));
            obj.setDeadline(rs.getTime(idx++));
            obj.setPackingNoteReportType(rs.getShort(idx++));
            obj.setOccupancy(rs.getShort(idx++));
            obj.setCombinedTransportationNr(rs.getInt(idx++));
            obj.setReturnDateLoan(rs.getString(idx++));
            obj.setSystemUserID(rs.getLong(idx++));
            obj.setTimestamp(rs.getTimestamp(idx++));
        } finally {
            DbUtils.close(rs);
        }
        obj.setCustomer(null);
        if (obj.getDistributionPoint() != null) {
            PreparedStatement cstmt = null;
            try {
                cstmt = conn.prepareStatement(CUSTOMER_OF_NOTE);
                cstmt.setLong(1, obj.getDistributionPoint().getID());
                rs = cstmt.executeQuery();
                if (rs.next()) {
                    obj.setCustomer(new Customer(rs.getLong(1)));
                }
            } finally {
                DbUtils.close(rs, cstmt);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // statement helpers

    private void bind(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    /** The first column of the first row as a long, or -1 when there is no row or it is null. */
    private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long value = rs.getLong(1);
                return rs.wasNull() ? -1L : value;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1L;
    }

    private int execute(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return 0;
    }

    private ArrayList<Long> selectIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            stmt = trans.getConnection().prepareStatement(sql);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ids;
    }

    /** The notes whose keys the query selects (first column), each loaded in full. */
    private ArrayList<PackingNote> loadNotes(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
        for (Long id : selectIDs(trans, sql, params)) {
            PackingNote pn = new PackingNote(id);
            loadInfo(trans, pn);
            notes.add(pn);
        }
        return notes;
    }

    /** "(?, ?, ...)" for the keys of a list of persistent objects or Long values, which are added to params. */
    private String inList(ArrayList list, ArrayList<Object> params) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            params.add(o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    // ------------------------------------------------------------------------------------------
    // notes to invoice

    /**
     * The customer's delivery notes that are not (fully) invoiced: in one of the statuses, of the
     * invoice business unit (buID > 0) and route control (routeControlID > 0), delivered from
     * fromDate (null: any) up to toDate (null: any), of the origin (> 0) or, with excludeOrigin, of
     * any other origin; with activities only notes having a line not yet invoiced of one of them.
     */
    private ArrayList findNotInvoicedNotes(Transaction trans, long customerID, ArrayList statusIDs, long buID, long routeControlID, Date fromDate, Date toDate,
            int origin, boolean excludeOrigin, ArrayList customerActivities) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
                + "and nvl(PN.INVOICESTATUS, 0) < 2");
        params.add(customerID);
        if (statusIDs != null && !statusIDs.isEmpty()) {
            sql.append(" and PN.STATUS_ID in ").append(inList(statusIDs, params));
        }
        if (buID > 0) {
            sql.append(" and PN.INVOICEBUSINESSUNIT_ID = ?");
            params.add(buID);
        }
        if (routeControlID > 0) {
            sql.append(" and PN.ROUTECONTROL_ID = ?");
            params.add(routeControlID);
        }
        if (fromDate != null) {
            sql.append(" and PN.DELIVERYDATE >= ?");
            params.add(fromDate);
        }
        if (toDate != null) {
            sql.append(" and PN.DELIVERYDATE <= ?");
            params.add(toDate);
        }
        if (origin > 0) {
            sql.append(excludeOrigin ? " and nvl(PN.ORIGIN, 0) <> ?" : " and PN.ORIGIN = ?");
            params.add(origin);
        }
        if (customerActivities != null && !customerActivities.isEmpty()) {
            sql.append(" and exists (select 1 from PACKINGNOTELINE PNL, PRODUCT P, PRODUCTGROUP PG where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                    + "and nvl(PNL.INVOICEHEADER_ID, 0) = 0 and PNL.PRODUCT_ID = P.PRODUCT_ID and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID in ")
                    .append(inList(customerActivities, params)).append(")");
        }
        sql.append(" order by PN.DELIVERYDATE, PN.NOTENUMBER");
        return loadNotes(trans, sql.toString(), params.toArray());
    }

    private static ArrayList single(long id) {
        ArrayList list = new ArrayList();
        list.add(Long.valueOf(id));
        return list;
    }

    /** Correction notes: origin 3. Normal invoicing takes them apart, so the period query leaves them out. */
    private static final int ORIGIN_CORRECTION = 3;

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, ArrayList statuses, long buID, long routeControlID, Date toDate,
            boolean excludeDirect, boolean currentPlant, boolean alsoCredit, boolean printOnBill) throws ServerArchipelException {
        return findNotInvoicedNotes(trans, customerID, statuses, buID, routeControlID, null, toDate, alsoCredit ? 0 : ORIGIN_CORRECTION, true, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen) throws ServerArchipelException {
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, toDate, excludeDirect, currentPlant, invoiceType, tgForecastGen, (ArrayList) null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
        // A normal invoice (type 1) reads the correction notes apart, from its start date on.
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, fromDate, toDate, invoiceType == 1 ? ORIGIN_CORRECTION : 0, true,
                customerActivities);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, int origin, boolean checkDate) throws ServerArchipelException {
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, origin, checkDate, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, int origin, boolean checkDate,
            ArrayList customerActivities) throws ServerArchipelException {
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, checkDate ? fromDate : null, null, origin, false, customerActivities);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID in " + in + " and nvl(INVOICESTATUS, 0) < 2 "
                + "order by DELIVERYDATE, NOTENUMBER", params.toArray());
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, boolean alsoCorrections) throws ServerArchipelException {
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, toDate, excludeDirect, currentPlant, invoiceType, tgForecastGen, alsoCorrections, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, boolean alsoCorrections, ArrayList customerActivities) throws ServerArchipelException {
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, fromDate, toDate, alsoCorrections ? 0 : ORIGIN_CORRECTION, true,
                customerActivities);
    }

    /** Marks the notes invoiced and links their lines not yet invoiced to the invoice. */
    public void setDeliveryNotesToInvoiced(Transaction trans, ArrayList deliveryNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (deliveryNotes == null) {
            return;
        }
        for (Object o : deliveryNotes) {
            long id = ((PersistentObject) o).getID();
            execute(trans, "update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0", invoiceHeader.getID(), id);
            execute(trans, "update PACKINGNOTE set INVOICESTATUS = 2 where PACKINGNOTE_ID = ?", id);
            ((PackingNote) o).setInvoiceStatus(2);
        }
    }

    public boolean isNoteInvoiced(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select nvl(INVOICESTATUS, 0) from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID) == 2;
    }

    /** Sets the notes invoiced (2) when all their lines are, else partly invoiced (1). */
    public void updateInvoiceStatus(Transaction trans, ArrayList packingNoteIDs, boolean allPackingNotesAreInvoiced) throws ServerArchipelException {
        for (Object o : packingNoteIDs) {
            execute(trans, "update PACKINGNOTE set INVOICESTATUS = ? where PACKINGNOTE_ID = ?", allPackingNotesAreInvoiced ? 2 : 1,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
        }
    }

    public void updateInvoiceStatus(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        for (Object o : packingNoteIDs) {
            updateInvoiceStatus(trans, o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
        }
    }

    /** The invoice status that the note's lines give: 0 none invoiced, 2 all, 1 some. */
    public void updateInvoiceStatus(Transaction trans, long packingNoteID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set INVOICESTATUS = (select case when count(PNL.PACKINGNOTELINE_ID) = 0 or count(PNL.INVOICEHEADER_ID) = 0 then 0 "
                + "when count(PNL.INVOICEHEADER_ID) = count(PNL.PACKINGNOTELINE_ID) then 2 else 1 end "
                + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) where PACKINGNOTE_ID = ?", packingNoteID, packingNoteID);
    }

    // ------------------------------------------------------------------------------------------
    // stops and route controls

    public ArrayList<PackingNote> getPackingNotesForStop(Transaction trans, Stop stop) throws ServerArchipelException {
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", stop.getID());
    }

    public void updatePackingNoteWithStop(Transaction trans, long packingNoteID, Stop stop) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where PACKINGNOTE_ID = ?", stop.getID(),
                stop.getRouteControl() == null ? null : Long.valueOf(stop.getRouteControl().getID()), stop.getStopNumber(), packingNoteID);
    }

    public void unlinkPNFromStop(Transaction trans, long packingNoteID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where PACKINGNOTE_ID = ?", packingNoteID);
    }

    /** The notes of a cancelled stop leave the stop and its route control. */
    public void updatePackingNotesForCancelStop(Transaction trans, long stopID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where STOP_ID = ?", stopID);
    }

    public void updatePackingNotesForCancelStop(Transaction trans, ArrayList stops) throws ServerArchipelException {
        for (Object o : stops) {
            updatePackingNotesForCancelStop(trans, o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
        }
    }

    public void updatePackingNotesForStopNumber(Transaction trans, long stopID, int stopNumber) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
    }

    /** Locks the notes of the route control until the transaction ends. */
    public void lockPackingNotes(Transaction trans, long routeControlID) throws ServerArchipelException {
        selectIDs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? for update", routeControlID);
    }

    // ------------------------------------------------------------------------------------------
    // single notes and columns

    public void updatePackingNoteStatus(Transaction trans, long packingNoteID, long statusID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ?", statusID, packingNoteID);
    }

    public void updatePNProductionDate(Transaction trans, long packingNoteID, Date productionDate) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set PRODUCTIONDATE = ? where PACKINGNOTE_ID = ?", productionDate, packingNoteID);
    }

    public Date getDeliveryDate(Transaction trans, long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?");
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public long getRouteID(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select ROUTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
    }

    public long getDeliveryPointID(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
    }

    public boolean hasLines(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", packingNoteID) > 0;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public PackingNote getPackingNoteByNumber(Transaction trans, long noteNumber) throws ServerArchipelException {
        ArrayList<PackingNote> notes = loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where NOTENUMBER = ? order by PACKINGNOTE_ID", noteNumber);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /** The customer's latest note; null when it has none. */
    public PackingNote getLastNote(Transaction trans, long customerID) throws ServerArchipelException {
        ArrayList<Long> ids = selectIDs(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
                + "order by PN.DELIVERYDATE desc, PN.NOTENUMBER desc", customerID);
        if (ids.isEmpty()) {
            return null;
        }
        PackingNote pn = new PackingNote(ids.get(0));
        loadInfo(trans, pn);
        return pn;
    }

    /** The next delivery note number from the business unit's sequence SEQ_DELIVERYNOTE_ + BU code. */
    public long getNoteNumber(Transaction trans, String buCode) throws ServerArchipelException {
        return getSequenceNextVal(trans, "SEQ_DELIVERYNOTE_" + buCode);
    }

    public boolean isPrePackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A pre-packing note is a child of a bulk note (the bulk note refers to itself).
        return selectLong(trans, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and BULKPACKINGNOTE_ID is not null "
                + "and BULKPACKINGNOTE_ID <> PACKINGNOTE_ID", packingNoteID) > 0;
    }

    /** The first note with the given origin that has lines on the invoice, or -1. */
    public long getPackingNoteIDForinvoiceAndOrigin(Transaction trans, long invoiceID, int origin) throws ServerArchipelException {
        return selectLong(trans, "select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.ORIGIN = ? and exists (select 1 from PACKINGNOTELINE PNL "
                + "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.INVOICEHEADER_ID = ?)", origin, invoiceID);
    }

    /** The notes linked to the customer packing note (origin 14): their bulk note is that note. */
    public ArrayList<PackingNote> getAllLinkedNotes(Transaction trans, long customerPackingNoteID) throws ServerArchipelException {
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID order by NOTENUMBER",
                customerPackingNoteID);
    }

    /** True when the note is linked to a customer packing note (its bulk note has origin 14). */
    public boolean isLinkedNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE PN, PACKINGNOTE B where PN.PACKINGNOTE_ID = ? and B.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID "
                + "and B.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID and B.ORIGIN = 14", packingNoteID) > 0;
    }

    public void setBulkPackingNote(Transaction trans, long bulkPackingNoteID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID = ?", bulkPackingNoteID, bulkPackingNoteID);
    }

    public void setToNullBulkPackingNote(Transaction trans, PersistentObject bulk) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set BULKPACKINGNOTE_ID = null where BULKPACKINGNOTE_ID = ?", bulk.getID());
    }

    public void updatePakingNoteWithBulkPackingNote(Transaction trans, PackingNote dbPackingNote, long bulkPackingNoteID) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID = ?");
            stmt.setLong(1, bulkPackingNoteID);
            stmt.setLong(2, dbPackingNote.getID());
            stmt.executeUpdate();
            dbPackingNote.setBulkPackingNoteID(bulkPackingNoteID);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updatePakingNoteWithBulkPackingNoteNull(Transaction trans, PackingNote dbPn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update PACKINGNOTE set BULKPACKINGNOTE_ID = null where PACKINGNOTE_ID = ?");
            stmt.setLong(1, dbPn.getID());
            stmt.executeUpdate();
            dbPn.setBulkPackingNoteID(0);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public PackingNote getBulkPackingNoteForChild(Transaction trans, long prePackingNoteID) throws ServerArchipelException {
        long bulkID = selectLong(trans, "select BULKPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", prePackingNoteID);
        if (bulkID <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(bulkID);
        loadInfo(trans, pn);
        return pn;
    }

    public boolean existsBulkPackingNotes(Transaction trans, long customerID, long departmentID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and D.DEPARTMENT_ID = ? and PN.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID",
                customerID, departmentID) > 0;
    }

    public int getNumberOfAdditionalDeliveryNotes(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return (int) selectLong(trans, "select count(*) from PACKINGNOTE where CORRECTIONFORNOTE_ID = ?", packingNoteID);
    }

    public boolean isNoteAlreadyCorrected(Transaction trans, long packingNoteID, long packingNoteIDToSkip) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE where CORRECTIONFORNOTE_ID = ? and PACKINGNOTE_ID <> ?", packingNoteID, packingNoteIDToSkip) > 0;
    }


    // ------------------------------------------------------------------------------------------
    // delivery dates, routes and signatures

    /** Moves the note to the date: its actual delivery date, or else its delivery date. */
    public void updatePackingNoteDeliveryDate(Transaction trans, long packingNoteID, Date newDeliveryDate, boolean isActualDeliveryDate) throws ServerArchipelException {
        if (isActualDeliveryDate) {
            execute(trans, "update PACKINGNOTE set ACTUALDELIVERYDATE = ? where PACKINGNOTE_ID = ?", newDeliveryDate, packingNoteID);
        } else {
            execute(trans, "update PACKINGNOTE set DELIVERYDATE = ? where PACKINGNOTE_ID = ?", newDeliveryDate, packingNoteID);
        }
    }

    /** Sets the note's delivery date, route and stop; -1 leaves route, stop, stop number or sort customer empty. */
    public void updateDeliveryDateAndRouteInfo(Transaction trans, long packingNoteID, Date deliveryDate, long routeID, long stopID, long stopNumber, long sortCustomer)
            throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set DELIVERYDATE = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SORTCUSTOMER = ? where PACKINGNOTE_ID = ?", deliveryDate,
                routeID == -1 ? null : Long.valueOf(routeID), stopID == -1 ? null : Long.valueOf(stopID), stopNumber == -1 ? null : Long.valueOf(stopNumber),
                sortCustomer == -1 ? null : Long.valueOf(sortCustomer), packingNoteID);
    }

    /** The notes of the route control's route for its driving date that are on no stop yet. */
    public ArrayList<PackingNote> getNotAssignedDelNotes(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTE_ID = ? and DELIVERYDATE = ? and STOP_ID is null order by NOTENUMBER",
                routeControl.getRoute().getID(), routeControl.getDrivingDate());
    }

    /** True when the route has notes of the stop for the date. */
    public boolean arePackingNotesForCustomerRouteDate(Transaction trans, long routeID, long stopID, Date selectedDate) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE where ROUTE_ID = ? and STOP_ID = ? and DELIVERYDATE = ?", routeID, stopID, selectedDate) > 0;
    }

    /** True when the customer has notes on the route for the date. */
    public boolean arePackingNotesForCustomerRouteDate(Transaction trans, long customerID, long routeID, Date selectedDate, boolean isTruckLoad) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PN.ROUTE_ID = ? and PN.DELIVERYDATE = ?", customerID, routeID, selectedDate) > 0;
    }

    public ArrayList getDeliveryNotesPerRouteControl(Transaction trans, long routeControlID, boolean loadSignature) throws ServerArchipelException {
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? order by STOPNUMBER, NOTENUMBER", routeControlID);
    }

    public void setPackingNotesForRouteToSigned(Transaction trans, long routeControlID, boolean isSigned) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set SIGNED = ? where ROUTECONTROL_ID = ?", isSigned ? "Y" : "N", routeControlID);
    }

    /** Signs every note of the stop. */
    public void updatePackingNoteSignature(Transaction trans, long stopID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set SIGNED = 'Y' where STOP_ID = ?", stopID);
    }

    public boolean hasDeliveryScansForPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteID) > 0;
    }

    public void storeNumberOfColli(Transaction trans, PersistentObject dbPersistent) throws ServerArchipelException {
        PackingNote pn = (PackingNote) dbPersistent;
        execute(trans, "update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", pn.getNumberOfColli(), pn.getID());
    }

    /** Fills the note's status from the database. */
    public PackingNote loadPackingNoteStatus(Transaction trans, PackingNote packingNote) throws ServerArchipelException {
        long statusID = selectLong(trans, "select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNote.getID());
        packingNote.setStatus(statusID == -1 ? null : new Status(statusID));
        return packingNote;
    }

    /** The note numbers of the notes (keys, Long), separated by commas. */
    public String getNoteNumbers(Transaction trans, ArrayList<Long> packingNoteIDs) throws ServerArchipelException {
        StringBuilder numbers = new StringBuilder();
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return numbers.toString();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        for (Long number : selectIDs(trans, "select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID in " + in + " order by NOTENUMBER", params.toArray())) {
            if (numbers.length() > 0) {
                numbers.append(", ");
            }
            numbers.append(number);
        }
        return numbers.toString();
    }

    /** Keeps a tax total of the note (per tax group) for printing it. */
    public void insertPackingNoteTax(Transaction trans, PackingNoteTax packingNoteTax) throws ServerArchipelException {
        try {
            execute(trans, "insert into PACKINGNOTETAX (PACKINGNOTETAX_ID, PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", getTableNextID(trans, "PACKINGNOTETAX"), packingNoteTax.getPackingnoteID(),
                    packingNoteTax.getTaxGroupCode(), packingNoteTax.getTaxGroupDescription(), packingNoteTax.getTaxPercentage(), packingNoteTax.getAmount(),
                    trans.getSysUserID(), new Timestamp(System.currentTimeMillis()));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // generation and processing

    /**
     * Locks the note while it is still in progress (status PN/20) and loads it; returns the number
     * of rows locked (0: missing or no longer to be processed).
     */
    public int loadWithLock(Transaction trans, PersistentObject packingNote) throws ServerArchipelException {
        long inProgressID = selectLong(trans, STATUS_OF_CODE, "PN", "20");
        ArrayList<Long> ids = selectIDs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ? and STATUS_ID = ? for update", packingNote.getID(),
                inProgressID);
        if (ids.isEmpty()) {
            return 0;
        }
        loadInfo(trans, (PackingNote) packingNote);
        return ids.size();
    }

    /**
     * The keys of the notes of the distribution point for the delivery date, of the origin (> 0),
     * plant department (> 0) and bulk note (> 0).
     */
    private ArrayList<Long> findNoteIDs(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID,
            boolean onlyNotInvoiced) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ?");
        params.add(distributionPointID);
        params.add(deliveryDate);
        if (origin > 0) {
            sql.append(" and ORIGIN = ?");
            params.add(origin);
        }
        if (plantDepartmentID > 0) {
            sql.append(" and PLANTDEPARTMENT_ID = ?");
            params.add(plantDepartmentID);
        }
        if (bulkPackingNoteID > 0) {
            sql.append(" and BULKPACKINGNOTE_ID = ?");
            params.add(bulkPackingNoteID);
        }
        if (onlyNotInvoiced) {
            sql.append(" and nvl(INVOICESTATUS, 0) = 0");
        }
        sql.append(" order by NOTENUMBER, PACKINGNOTE_ID");
        return selectIDs(trans, sql.toString(), params.toArray());
    }

    public boolean isPackingNoteFound(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID)
            throws ServerArchipelException {
        return !findNoteIDs(trans, distributionPointID, deliveryDate, origin, plantDepartmentID, bulkPackingNoteID, false).isEmpty();
    }

    /** The first note that isPackingNoteFound finds; null when there is none. */
    public PackingNote getPackingNote(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID)
            throws ServerArchipelException {
        ArrayList<Long> ids = findNoteIDs(trans, distributionPointID, deliveryDate, origin, plantDepartmentID, bulkPackingNoteID, false);
        if (ids.isEmpty()) {
            return null;
        }
        PackingNote pn = new PackingNote(ids.get(0));
        loadInfo(trans, pn);
        return pn;
    }

    /** A note of the distribution point for the delivery date and origin that is not invoiced yet; null when there is none. */
    public PackingNote getNotInvoicedPackingNote(Transaction trans, long distributionPointID, Date deliveryDate, int origin) throws ServerArchipelException {
        ArrayList<Long> ids = findNoteIDs(trans, distributionPointID, deliveryDate, origin, -1L, -1L, true);
        if (ids.isEmpty()) {
            return null;
        }
        PackingNote pn = new PackingNote(ids.get(0));
        loadInfo(trans, pn);
        return pn;
    }

    /**
     * The note in progress (status PN/20) of the distribution point and delivery point (> 0) for
     * the delivery date, processed by the business unit, of the plant department (> 0) and internal
     * processing business unit (> 0); -1 when there is none.
     */
    public long getPackingNoteInProgress(Transaction trans, long distributionPointID, long deliveryPointID, long processBUID, Date deliveryDate,
            long plantDepartmentID, long internalProcessingBUID) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and PROCESSBUSINESSUNIT_ID = ? "
                + "and DELIVERYDATE = ? and STATUS_ID in (" + STATUS_OF_CODE + ")");
        params.add(distributionPointID);
        params.add(processBUID);
        params.add(deliveryDate);
        params.add("PN");
        params.add("20");
        if (deliveryPointID > 0) {
            sql.append(" and DELIVERYPOINT_ID = ?");
            params.add(deliveryPointID);
        }
        if (plantDepartmentID > 0) {
            sql.append(" and PLANTDEPARTMENT_ID = ?");
            params.add(plantDepartmentID);
        }
        if (internalProcessingBUID > 0) {
            sql.append(" and INTERNALPROCESSINGBU_ID = ?");
            params.add(internalProcessingBUID);
        }
        sql.append(" order by PACKINGNOTE_ID");
        ArrayList<Long> ids = selectIDs(trans, sql.toString(), params.toArray());
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    /** The note in progress of the packing station's business unit, distribution point, route control (> 0) and delivery date; -1 when there is none. */
    public long getExistingPackingNoteforPackingTS(Transaction trans, long processBUID, long distributionPointID, long routeControlID, Date deliveryDate)
            throws ServerArchipelException {
        ArrayList<Long> ids;
        String sql = "select PACKINGNOTE_ID from PACKINGNOTE where PROCESSBUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? "
                + "and STATUS_ID in (" + STATUS_OF_CODE + ")";
        if (routeControlID > 0) {
            ids = selectIDs(trans, sql + " and ROUTECONTROL_ID = ? order by PACKINGNOTE_ID", processBUID, distributionPointID, deliveryDate, "PN", "20", routeControlID);
        } else {
            ids = selectIDs(trans, sql + " and ROUTECONTROL_ID is null order by PACKINGNOTE_ID", processBUID, distributionPointID, deliveryDate, "PN", "20");
        }
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    /** The open note (status PN/10 new or PN/20 in progress) of the distribution point and delivery point for the delivery date; null when there is none. */
    public PackingNote existsPackingNoteForDistributionPoint(Transaction trans, long distributionPointID, long deliveryPointID, Date deliveryDate)
            throws ServerArchipelException {
        ArrayList<PackingNote> notes = loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYPOINT_ID = ? "
                + "and DELIVERYDATE = ? and STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE in ('10', '20')) order by PACKINGNOTE_ID",
                distributionPointID, deliveryPointID, deliveryDate);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /** True when the distribution point has a new note (status PN/10) for the delivery date. */
    public boolean existsNewPackingNoteforDistribPoint(Transaction trans, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and STATUS_ID in (" + STATUS_OF_CODE + ")",
                distributionPointID, deliveryDate, "PN", "10") > 0;
    }

    /** The note, loaded for a message about it. */
    public PackingNote loadInfoForErerorMessage(Transaction trans, long packingNoteID) throws ServerArchipelException {
        PackingNote pn = new PackingNote(packingNoteID);
        loadInfo(trans, pn);
        return pn;
    }

    /** The empty notes get status PN/40. */
    public void updateStatusEmptyPackingNotes(Transaction trans, ArrayList<Long> emptyPackingNoteIDs) throws ServerArchipelException {
        if (emptyPackingNoteIDs == null || emptyPackingNoteIDs.isEmpty()) {
            return;
        }
        long statusID = selectLong(trans, STATUS_OF_CODE, "PN", "40");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(statusID);
        String in = inList(emptyPackingNoteIDs, params);
        execute(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID in " + in, params.toArray());
    }

    /** The route controls of the customers' (Long keys) notes for the delivery date. */
    public ArrayList getRouteControlForSelectedDeliveryDate(Transaction trans, Date deliveryDate, ArrayList customerIDs) throws ServerArchipelException {
        ArrayList routeControls = new ArrayList();
        if (customerIDs == null || customerIDs.isEmpty()) {
            return routeControls;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(deliveryDate);
        String in = inList(customerIDs, params);
        for (Long id : selectIDs(trans, "select distinct PN.ROUTECONTROL_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and PN.DELIVERYDATE = ? "
                + "and PN.ROUTECONTROL_ID is not null and D.CUSTOMER_ID in " + in + " order by PN.ROUTECONTROL_ID", params.toArray())) {
            RouteControl rc = new RouteControl(id);
            pdRouteControl.loadInfo(trans, rc);
            routeControls.add(rc);
        }
        return routeControls;
    }

    /** Puts the note on the stop, its route control and the route control's route. */
    public void updatePackingNoteWithStopForDelivery(Transaction trans, long packingNoteID, Stop stop) throws ServerArchipelException {
        RouteControl rc = stop.getRouteControl();
        execute(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, ROUTE_ID = nvl(?, ROUTE_ID) where PACKINGNOTE_ID = ?", stop.getID(),
                rc == null ? null : Long.valueOf(rc.getID()), stop.getStopNumber(),
                (rc == null || rc.getRoute() == null) ? null : Long.valueOf(rc.getRoute().getID()), packingNoteID);
    }

    // ------------------------------------------------------------------------------------------
    // lines and pick lists

    /** Pick list lines refer to packing note lines through their origins (base line type 90, table PACKINGNOTELINE). */
    private static final String ON_PICKLIST = "select count(*) from PICKLISTLINEORIGIN PLO where PLO.BASELINETYPE = 90 and PLO.BASELINETABLE = 'PACKINGNOTELINE' ";

    public boolean isPackingNoteLineOnPickList(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        return selectLong(trans, ON_PICKLIST + "and PLO.BASELINETABLE_LINK_ID = ?", packingNoteLineID) > 0;
    }

    public boolean isPackingNoteOnPickList(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, ON_PICKLIST + "and PLO.BASELINETABLE_LINK_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?)",
                packingNoteID) > 0;
    }

    public boolean hasLinesWithPutup(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(PUTUPTYPE, 0) > 0", packingNoteID) > 0;
    }

    /**
     * True when the note is in progress (status PN/20) and at least one of its lines has delivered
     * as much as it was to deliver (the rule of the delivery note screen).
     */
    public boolean verifyFinishedPacking(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ") "
                + "and exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                + "and nvl(PNL.DELIVEREDAMOUNT, 0) >= nvl(PNL.TOBEDELIVEREDAMOUNT, 0))", packingNoteID, "PN", "20") > 0;
    }

    // ------------------------------------------------------------------------------------------
    // stops of a route date, consignment and bulk notes

    private static final String NOTES_OF_CUSTOMER_ROUTE_DATE = "update PACKINGNOTE PN set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where PN.ROUTE_ID = ? "
            + "and PN.DELIVERYDATE = ? and exists (select 1 from DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
            + "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)";

    /**
     * Puts the customer's notes of the route and date (and delivery point, > 0) on the new stop and
     * its route control; returns the number of notes.
     */
    public int updatePackingNotesForCustomerRouteDate(Transaction trans, long customerID, long routeID, Date drivingDate, long stopID, long routeControlID,
            int stopNumber, long deliveryPointID) throws ServerArchipelException {
        if (deliveryPointID > 0) {
            return execute(trans, NOTES_OF_CUSTOMER_ROUTE_DATE + " and PN.DELIVERYPOINT_ID = ?", stopID, routeControlID, stopNumber, routeID, drivingDate, customerID,
                    deliveryPointID);
        }
        return execute(trans, NOTES_OF_CUSTOMER_ROUTE_DATE, stopID, routeControlID, stopNumber, routeID, drivingDate, customerID);
    }

    /** updatePackingNotesForCustomerRouteDate for each new stop (customer, route control and delivery point of the stop). */
    public void batchUpdatePackingNotesForCustomerRouteDate(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
        for (Stop stop : stops) {
            RouteControl rc = stop.getRouteControl();
            updatePackingNotesForCustomerRouteDate(trans, stop.getCustomer().getID(), rc.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(),
                    stop.getStopNumber(), stop.getDeliveryPoint() != null ? stop.getDeliveryPoint().getID() : -1L);
        }
    }

    /** The keys (Long) of the notes on the stop. */
    public ArrayList getPackingNotesToMove(Transaction trans, long stopID) throws ServerArchipelException {
        return selectIDs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by PACKINGNOTE_ID", stopID);
    }

    /** Links the notes to the consignment note. */
    public void setNotesForConsignment(Transaction trans, ArrayList notes, long consignmentNoteID) throws ServerArchipelException {
        if (notes == null) {
            return;
        }
        for (Object o : notes) {
            execute(trans, "update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", consignmentNoteID,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
            if (o instanceof PackingNote) {
                ((PackingNote) o).setConsignmentNoteID(consignmentNoteID);
            }
        }
    }

    /** The customer's correction notes (origin 3) of the delivery date. */
    public ArrayList getNotesForBulkConsignment(Transaction trans, long customerID, Date deliveryDate) throws ServerArchipelException {
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? order by PN.NOTENUMBER", customerID, deliveryDate,
                ORIGIN_CORRECTION);
    }

    /** The bulk notes (key and number) of the pre-packing notes. */
    public List<DTONumber> getBulkPackingNotes(Transaction trans, List<Long> prePackingNoteIDs) throws ServerArchipelException {
        List<DTONumber> bulkNotes = new ArrayList<DTONumber>();
        if (prePackingNoteIDs == null || prePackingNoteIDs.isEmpty()) {
            return bulkNotes;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(new ArrayList(prePackingNoteIDs), params);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select B.PACKINGNOTE_ID, B.NOTENUMBER from PACKINGNOTE B where B.PACKINGNOTE_ID in "
                    + "(select PN.BULKPACKINGNOTE_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID in " + in + " and PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID) "
                    + "order by B.PACKINGNOTE_ID");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                bulkNotes.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bulkNotes;
    }

    /** The keys of the child notes of the bulk notes. */
    public List<Long> getChildNotesForBulkPackingNotes(Transaction trans, List<Long> bulkPackingNoteIDs) throws ServerArchipelException {
        if (bulkPackingNoteIDs == null || bulkPackingNoteIDs.isEmpty()) {
            return new ArrayList<Long>();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(new ArrayList(bulkPackingNoteIDs), params);
        return selectIDs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID in " + in + " and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID "
                + "order by PACKINGNOTE_ID", params.toArray());
    }

    public void setBtCreatedPerCust(Hashtable btCreatedPerCust) {
        this.btCreatedPerCust = btCreatedPerCust;
    }

    public Hashtable getBtCreatedPerCust() {
        return btCreatedPerCust;
    }

    // ------------------------------------------------------------------------------------------
    // checks of the delivery note screens

    /** True when a line of the note has delivered something. */
    public boolean packingNoteHasDeliverableLine(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) > 0", packingNoteID) > 0;
    }

    /** True when a line of the note delivered less than it was to deliver. */
    public boolean hasShortagesForReport(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) < nvl(TOBEDELIVEREDAMOUNT, 0)",
                packingNoteID) > 0;
    }

    /** The delivered quantities times the products' theoretical weight; optionally only of the lines without a shortage. */
    public double getTheoreticalWeightOfPackingNote(Transaction trans, long packingNoteID, boolean onlyNoShortages) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select sum(nvl(PNL.DELIVEREDAMOUNT, 0) * nvl(P.THEORETICALWEIGHT, 0)) from PACKINGNOTELINE PNL, PRODUCT P "
                    + "where PNL.PACKINGNOTE_ID = ? and P.PRODUCT_ID = PNL.PRODUCT_ID"
                    + (onlyNoShortages ? " and nvl(PNL.DELIVEREDAMOUNT, 0) >= nvl(PNL.TOBEDELIVEREDAMOUNT, 0)" : ""));
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDouble(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * True when the customer of the note has another note for the same delivery date that is not
     * processed (status PN/30), leaving out the notes (keys or notes) already seen.
     */
    public boolean existOtherPNNotCompleted(Transaction trans, long packingNoteID, ArrayList seenNotes) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, PACKINGNOTE THIS, DISTRIBUTIONPOINT TDP, DEPARTMENT TD "
                + "where THIS.PACKINGNOTE_ID = ? and TDP.DISTRIBUTIONPOINT_ID = THIS.DISTRIBUTIONPOINT_ID and TD.DEPARTMENT_ID = TDP.DEPARTMENT_ID "
                + "and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = TD.CUSTOMER_ID "
                + "and PN.DELIVERYDATE = THIS.DELIVERYDATE and PN.PACKINGNOTE_ID <> THIS.PACKINGNOTE_ID "
                + "and nvl(PN.STATUS_ID, -1) not in (" + STATUS_OF_CODE + ")");
        params.add(packingNoteID);
        params.add("PN");
        params.add("30");
        if (seenNotes != null && !seenNotes.isEmpty()) {
            sql.append(" and PN.PACKINGNOTE_ID not in ").append(inList(seenNotes, params));
        }
        return selectLong(trans, sql.toString(), params.toArray()) > 0;
    }

    // ------------------------------------------------------------------------------------------
    // selection criteria

    /** Criteria fields of the callers: the status code and the bulk note by name, the others as their columns. */
    public String getDBColumnByProperty(String property) {
        if ("statuscode".equalsIgnoreCase(property)) {
            return "(select S.CODE from STATUS S where S.STATUS_ID = PACKINGNOTE.STATUS_ID)";
        }
        if ("statustype".equalsIgnoreCase(property)) {
            return "(select S.STATUSTYPE from STATUS S where S.STATUS_ID = PACKINGNOTE.STATUS_ID)";
        }
        if ("bulkpackingnote".equalsIgnoreCase(property)) {
            return "BULKPACKINGNOTE_ID";
        }
        if ("routenumber".equalsIgnoreCase(property)) {
            return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PACKINGNOTE.ROUTE_ID)";
        }
        if ("customernumber".equalsIgnoreCase(property)) {
            return "(select C.CUSTOMERNUMBER from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where DP.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID "
                    + "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID)";
        }
        if ("distributionpointnumber".equalsIgnoreCase(property)) {
            return "(select DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID)";
        }
        return property;
    }

    /** The notes that the criteria select, to cancel or to print again. */
    public ArrayList getCollectionForCancel(Transaction trans, SelectionCriteria sc, boolean forCancel) throws ServerArchipelException {
        return getCollection(trans, sc);
    }

    /** The notes that the criteria select. */
    public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(trans, sc);
    }

    /** True when the department of the note wants its delivery notes by e-mail (DELNOTETOEMAIL). */
    public boolean getDepartmentEmailMayBeSent(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.PACKINGNOTE_ID = ? "
                + "and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.DELNOTETOEMAIL = 'Y'", packingNoteID) > 0;
    }

    /** Moves the notes of the stop to the new stop, its route control and route, with the stop number. */
    public void updatePackingNotesForMoveStop(Transaction trans, long stopID, long newStopID, RouteControl routeControl, int stopNumber) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, ROUTE_ID = nvl(?, ROUTE_ID), STOPNUMBER = ? where STOP_ID = ?", newStopID,
                routeControl.getID(), routeControl.getRoute() == null ? null : Long.valueOf(routeControl.getRoute().getID()), stopNumber, stopID);
    }

    /** As the move above; the notes also get the delivery date (the date the stop moves to). */
    public void updatePackingNotesForMoveStop(Transaction trans, long stopID, long newStopID, RouteControl routeControl, int stopNumber, Date deliveryDate)
            throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set DELIVERYDATE = ? where STOP_ID = ?", deliveryDate, stopID);
        updatePackingNotesForMoveStop(trans, stopID, newStopID, routeControl, stopNumber);
    }

    /** The oldest invoice cut-off date of the activities of the note's customer; null when none has one. */
    public Date getOldestCutoffDate(Transaction trans, long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select min(CA.CUTOFFDATE) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMERACTIVITIES CA "
                    + "where PN.PACKINGNOTE_ID = ? and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
                    + "and CA.CUSTOMER_ID = D.CUSTOMER_ID");
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** Sets the number of colli of the note of the packing note line. */
    public void storeNumberOfColliGivenPNL(Transaction trans, int numberOfColli, long packingNoteLineID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = (select PACKINGNOTE_ID from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?)",
                numberOfColli, packingNoteLineID);
    }

    /** True when a note linked to the customer packing note is processed (status PN/30). */
    public boolean isCustomerPNWithProcessedLinkedNotes(Transaction trans, long customerPackingNoteID) throws ServerArchipelException {
        return selectLong(trans, "select count(*) from PACKINGNOTE where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID and STATUS_ID in ("
                + STATUS_OF_CODE + ")", customerPackingNoteID, "PN", "30") > 0;
    }

    /**
     * The lines of the customer packing note get as delivered quantity what the lines of the same
     * product and size on its linked notes that are not cancelled (status PN/40) delivered.
     */
    public void updateDeliveredQtyCustomerPackingNote(Transaction trans, Long customerPackingNoteID) throws ServerArchipelException {
        execute(trans, "update PACKINGNOTELINE CL set DELIVEREDAMOUNT = (select nvl(sum(LL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE LL, PACKINGNOTE LN "
                + "where LN.BULKPACKINGNOTE_ID = CL.PACKINGNOTE_ID and LN.PACKINGNOTE_ID <> LN.BULKPACKINGNOTE_ID and LL.PACKINGNOTE_ID = LN.PACKINGNOTE_ID "
                + "and LL.PRODUCT_ID = CL.PRODUCT_ID and LL.SIZEDEFINITION_ID = CL.SIZEDEFINITION_ID "
                + "and nvl(LN.STATUS_ID, -1) not in (" + STATUS_OF_CODE + ")) where CL.PACKINGNOTE_ID = ?", "PN", "40", customerPackingNoteID);
    }

    /** Each customer packing note (key) whose linked notes are all cancelled (status PN/40) is cancelled too. */
    public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(Transaction trans, ArrayList customerPackingNoteIDs) throws ServerArchipelException {
        long cancelledID = selectLong(trans, STATUS_OF_CODE, "PN", "40");
        for (Object o : customerPackingNoteIDs) {
            execute(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ? and not exists (select 1 from PACKINGNOTE LN where LN.BULKPACKINGNOTE_ID = ? "
                    + "and LN.PACKINGNOTE_ID <> LN.BULKPACKINGNOTE_ID and nvl(LN.STATUS_ID, -1) <> ?)", cancelledID,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o, cancelledID);
        }
    }
}
