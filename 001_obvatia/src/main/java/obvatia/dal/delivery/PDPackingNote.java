/*
 * Persists delivery notes (PACKINGNOTE rows) for the persistence framework and answers the queries
 * that routing, invoicing, printing, export and packing code make about them. The constructor
 * fills the inherited statement strings. create, store and the connection-level loadInfo then bind
 * or read columns in one fixed order, and the create and store hooks number new notes, give them a
 * default status and write their lines through pdPackingNoteLine. Most other methods build SQL
 * with a parallel params list: inList fills IN lists, and STATUS_OF_CODE resolves status keys
 * inline by type and code. They then either run the statement through StatementPDHelper or load
 * each selected key in full with loadNotes. Print and export paths use the lighter readPrintNotes
 * instead, optionally followed by loadStickerInfo and loadPrintLines, while the injected delegates
 * and btCreatedPerCust are state the instance keeps between calls.
 */
package obvatia.dal.delivery;

import obvatia.dal.customer.StatementPDHelper;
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
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.delivery.BagTag;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import java.util.HashMap;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.bl.webservice.LinenAssist.PackingNoteStruct;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.ra.DeliveryPickUpDTO;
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

    /**
     * Finds the note's customer through the department of its distribution point. One key is
     * bound, and loadInfo reads only the first row, so a distribution point without a department
     * row leaves the customer unset and the delivery-point lookup is tried next.
     */
    private static final String CUSTOMER_OF_NOTE = "select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D "
            + "where DP.DISTRIBUTIONPOINT_ID = ? and D.DEPARTMENT_ID = DP.DEPARTMENT_ID";
    /**
     * A left join, so a delivery point whose CUSTOMER_ID has no CUSTOMER row still returns the
     * key. In that case getLong gives 0 for the number and getString gives null for the name.
     */
    private static final String CUSTOMER_OF_DELIVERYPOINT = "select DP.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from DELIVERYPOINT DP "
            + "left join CUSTOMER C on C.CUSTOMER_ID = DP.CUSTOMER_ID where DP.DELIVERYPOINT_ID = ?";

    /** The key of a status by its type and code ("PN"/"20": in progress, "PN"/"30": processed, "PN"/"40": empty). */
    private static final String STATUS_OF_CODE = "select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?";

    /**
     * None of these delegates is assigned in the code here. The methods that use them call them
     * without a null check, so each must be set on the instance before a method that reaches it
     * runs.
     */
    private IPDRouteControl pdRouteControl;
    private obvatia.dal.customer.IPDDistributionPoint pdDistributionPoint;
    private obvatia.dal.customer.IPDDepartment pdDepartment;
    private obvatia.dal.customer.IPDCustomer pdCustomer;
    private obvatia.dal.customer.IPDDeliveryPoint pdDeliveryPoint;
    private obvatia.dal.plant.IPDBusinessUnit pdBusinessUnit;
    private IPDStatus pdStatus;
    private IPDRoute pdRoute;
    /**
     * Writes and reads the note's lines. storeLines passes it the note key together with the
     * note's in-memory lines, and withLines uses it to reload a note's lines from the database.
     */
    private IPDPackingNoteLine pdPackingNoteLine;

    /** The bag tags made per customer while notes are generated; kept on the delegate between calls. */
    private Hashtable btCreatedPerCust;

    /**
     * TABLE_FIELDS, CREATE, STORE and LOAD list the same 57 columns in the same order. bindFields
     * and the connection-level loadInfo walk that order index by index, so a column added or moved
     * in one string must be changed in all four strings and in both methods, or every later value
     * shifts one place.
     */
    public PDPackingNote() {
        TABLE_FIELDS = "packingnote_id, notenumber, deliverydate, productiondate, originaldate, distributionpoint_id, deliverypoint_id, plantdepartment_id, status_id, route_id, routecontrol_id, stop_id, stopnumber, origin, processbusinessunit_id, invoicebusinessunit_id, internalprocessingbu_id, consignmentnote_id, correctionfornote_id, bulkpackingnote_id, freeofchargereason_id, correctionreasoncode_id, cgpworkstation_id, salesnote_id, employee_id, deliverynoteremark_id, weighingticket_id, transportarticle_id, creationtimestamp, remark, pnremark, referencenumber, parceltracecode, store, signed, showoninvoiceappendix, cleanreturn, invoicestatus, totalamount, totalamountexcludingvat, specialchargeamount, week, year, daynumber, reducefactor, sequencenumber, numberofcolli, finishedpacking, loadsequencenr, enddateforuse, deadline, packingnotereporttype, occupancy, combinedtransportationnr, returndateloan, systemuser_id, timestamp";
        CREATE = "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, PRODUCTIONDATE, ORIGINALDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, STATUS_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, CONSIGNMENTNOTE_ID, CORRECTIONFORNOTE_ID, BULKPACKINGNOTE_ID, FREEOFCHARGEREASON_ID, CORRECTIONREASONCODE_ID, CGPWORKSTATION_ID, SALESNOTE_ID, EMPLOYEE_ID, DELIVERYNOTEREMARK_ID, WEIGHINGTICKET_ID, TRANSPORTARTICLE_ID, CREATIONTIMESTAMP, REMARK, PNREMARK, REFERENCENUMBER, PARCELTRACECODE, STORE, SIGNED, SHOWONINVOICEAPPENDIX, CLEANRETURN, INVOICESTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, SPECIALCHARGEAMOUNT, WEEK, YEAR, DAYNUMBER, REDUCEFACTOR, SEQUENCENUMBER, NUMBEROFCOLLI, FINISHEDPACKING, LOADSEQUENCENR, ENDDATEFORUSE, DEADLINE, PACKINGNOTEREPORTTYPE, OCCUPANCY, COMBINEDTRANSPORTATIONNR, RETURNDATELOAN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PACKINGNOTE set NOTENUMBER = ?, DELIVERYDATE = ?, PRODUCTIONDATE = ?, ORIGINALDATE = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, STATUS_ID = ?, ROUTE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, ORIGIN = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, INTERNALPROCESSINGBU_ID = ?, CONSIGNMENTNOTE_ID = ?, CORRECTIONFORNOTE_ID = ?, BULKPACKINGNOTE_ID = ?, FREEOFCHARGEREASON_ID = ?, CORRECTIONREASONCODE_ID = ?, CGPWORKSTATION_ID = ?, SALESNOTE_ID = ?, EMPLOYEE_ID = ?, DELIVERYNOTEREMARK_ID = ?, WEIGHINGTICKET_ID = ?, TRANSPORTARTICLE_ID = ?, CREATIONTIMESTAMP = ?, REMARK = ?, PNREMARK = ?, REFERENCENUMBER = ?, PARCELTRACECODE = ?, STORE = ?, SIGNED = ?, SHOWONINVOICEAPPENDIX = ?, CLEANRETURN = ?, INVOICESTATUS = ?, TOTALAMOUNT = ?, TOTALAMOUNTEXCLUDINGVAT = ?, SPECIALCHARGEAMOUNT = ?, WEEK = ?, YEAR = ?, DAYNUMBER = ?, REDUCEFACTOR = ?, SEQUENCENUMBER = ?, NUMBEROFCOLLI = ?, FINISHEDPACKING = ?, LOADSEQUENCENR = ?, ENDDATEFORUSE = ?, DEADLINE = ?, PACKINGNOTEREPORTTYPE = ?, OCCUPANCY = ?, COMBINEDTRANSPORTATIONNR = ?, RETURNDATELOAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?";
        LOAD = "select PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, PRODUCTIONDATE, ORIGINALDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, STATUS_ID, ROUTE_ID, ROUTECONTROL_ID, STOP_ID, STOPNUMBER, ORIGIN, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, INTERNALPROCESSINGBU_ID, CONSIGNMENTNOTE_ID, CORRECTIONFORNOTE_ID, BULKPACKINGNOTE_ID, FREEOFCHARGEREASON_ID, CORRECTIONREASONCODE_ID, CGPWORKSTATION_ID, SALESNOTE_ID, EMPLOYEE_ID, DELIVERYNOTEREMARK_ID, WEIGHINGTICKET_ID, TRANSPORTARTICLE_ID, CREATIONTIMESTAMP, REMARK, PNREMARK, REFERENCENUMBER, PARCELTRACECODE, STORE, SIGNED, SHOWONINVOICEAPPENDIX, CLEANRETURN, INVOICESTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, SPECIALCHARGEAMOUNT, WEEK, YEAR, DAYNUMBER, REDUCEFACTOR, SEQUENCENUMBER, NUMBEROFCOLLI, FINISHEDPACKING, LOADSEQUENCENR, ENDDATEFORUSE, DEADLINE, PACKINGNOTEREPORTTYPE, OCCUPANCY, COMBINEDTRANSPORTATIONNR, RETURNDATELOAN, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ?";
        REMOVE = "delete from PACKINGNOTE where PACKINGNOTE_ID = ?";
        // A row-locking read of the last writer and timestamp, the two columns bindFields always
        // writes last. The lock holds until the transaction that ran it ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ? for update";
    }

    /**
     * The key is drawn from getTableNextID and set on the object before anything is bound.
     * Position 1 takes the key, and bindFields fills positions 2 to 57. The object therefore keeps
     * the new key even when executeUpdate then fails.
     */
    public long create(Connection conn, PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
        long id = getTableNextID(conn, "PACKINGNOTE");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    /**
     * A new note without a number (0) gets the next one of its process business unit's sequence
     * (the callers hold the SEQ_DELIVERYNOTE lock of the business unit around create).
     */
    @Override
    protected void actionsBeforeCreatePO(Transaction trans, PackingNote obj) throws ServerArchipelException {
        // The superclass hook runs first, so whatever it does to obj happens before the number and
        // status below are filled.
        super.actionsBeforeCreatePO(trans, obj);
        // Only a number of 0 is replaced. A caller that already set a number keeps it, and this
        // method makes no check for duplicates.
        if (obj.getNoteNumber() == 0) {
            String buCode;
            if (obj.getProcessBU() != null) {
                // A process business unit whose code was not loaded (null or empty) has its code
                // read by key through pdBusinessUnit. The code picks the sequence: a unit coded
                // "A1" draws from SEQ_DELIVERYNOTE_A1.
                buCode = obj.getProcessBU().getCode() == null || obj.getProcessBU().getCode().length() == 0
                        ? pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, obj.getProcessBU().getID()).getCode() : obj.getProcessBU().getCode();
            } else {
                // Without a process business unit, the session's current business unit decides
                // which sequence is used.
                buCode = getSession().getCurrentBusinessUnit().getCode();
            }
            obj.setNoteNumber(getNoteNumber(trans, buCode));
        }
        // a note made without a status (DeliveryMgr.addPackingNote) is new (PN/10), as the other ways of making one set it
        if (obj.getStatus() == null) {
            // The key is looked up by type and code at every such create rather than held as a
            // constant, so the note gets whatever key PN/10 has in this database.
            obj.setStatus(new Status(StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", "10")));
        }
    }

    /** The lines a new note brings along (those marked for insertion, as the correction ticket screen adds them) are stored with it. */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, PackingNote obj) throws ServerArchipelException {
        // The lines are written after the superclass hook, when obj already has the key that
        // create assigned. storeAll receives obj.getID() as the parent key for every line.
        super.actionsAfterCreatePO(trans, obj);
        storeLines(trans, obj);
    }

    /** A stored note writes the lines marked for insertion or change too (the clean counts of a cleanroom batch, lines merged from scans). */
    @Override
    protected void actionsAfterStorePO(Transaction trans, PackingNote obj) throws ServerArchipelException {
        // Storing the header and then its flagged lines happen in the same transaction, so a
        // failure in the lines reaches the caller of the store.
        super.actionsAfterStorePO(trans, obj);
        storeLines(trans, obj);
    }

    /** Writes the lines as their flags say; a written line is marked 'X' (done), so storing the note again does not write it twice. */
    private void storeLines(Transaction trans, PackingNote obj) throws ServerArchipelException {
        // A null or empty line list skips storeAll entirely, so storing a header alone never
        // touches PACKINGNOTELINE.
        if (obj.getAllPackingNoteLines() != null && !obj.getAllPackingNoteLines().isEmpty()) {
            pdPackingNoteLine.storeAll(trans, obj.getID(), obj.getAllPackingNoteLines());
            // Only the 'I' and 'U' flags move to 'X'. Lines with any other flag keep the flag
            // storeAll saw, so a second store hands them to storeAll again unchanged.
            for (Object line : obj.getAllPackingNoteLines()) {
                if (((PackingNoteLine) line).getDbFlag() == 'I' || ((PackingNoteLine) line).getDbFlag() == 'U') {
                    ((PackingNoteLine) line).setDbFlag('X');
                }
            }
        }
    }

    /**
     * Binds the 56 columns from position 1 and then the key at the index bindFields returns (57).
     * Zero rows updated means the row no longer exists, and that is raised as NO_DATA_FOUND rather
     * than passing silently.
     */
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
        // An absent reference is written as a NUMERIC NULL, so the foreign key stays empty instead
        // of holding 0. Each reference after this follows the same pattern.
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
        // The stop number and origin are primitives and are always written, 0 included. An origin
        // of 0 is therefore stored as 0, not as NULL.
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
        // The consignment, correction and bulk IDs are plain longs. A value of 0 or less, such as
        // the -999 marker set by getCollectionForCleanUp, is written as NULL, so those markers
        // never reach the column.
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
        // The four flags are stored as 'Y' or 'N'. loadInfo reads anything other than 'Y', NULL
        // included, as false.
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
        // The sequence number is bound as a byte, so only values from -128 to 127 travel through
        // this column on this path.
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
        // The audit columns take the caller's user key and the current time at every create and
        // store, whatever obj holds for them.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        // The returned index is 58 after create and 57 after store. For store it is the position
        // of the WHERE key.
        return idx;
    }

    /**
     * stmt must select the columns in LOAD's order with the key at parameter 1. After the row is
     * read, the customer is resolved with separate statements on the same connection.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, PackingNote obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises NO_DATA_FOUND instead of leaving obj half filled.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Column 1 is the key that obj already holds, so reading starts at column 2.
            int idx = 2;
            obj.setNoteNumber(rs.getLong(idx++));
            obj.setDeliveryDate(rs.getDate(idx++));
            obj.setProductionDate(rs.getDate(idx++));
            obj.setOriginalDate(rs.getDate(idx++));
            long distributionPointID = rs.getLong(idx++);
            // getLong returns 0 for NULL, so wasNull, not the value itself, decides whether a
            // reference object is built.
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
            // The three ID columns are read with getLong, so NULL becomes 0. This mirrors
            // bindFields, which writes 0 or less as NULL.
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
            // Read back as a byte, matching bindFields.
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
            // The result set is closed before the customer queries below reuse the variable rs.
            DbUtils.close(rs);
        }
        // Cleared first, so a customer left on obj from an earlier load never survives. It is set
        // again only by one of the two queries below.
        obj.setCustomer(null);
        if (obj.getDistributionPoint() != null) {
            PreparedStatement cstmt = null;
            try {
                // The department of the distribution point gives the customer. If no row comes
                // back, the customer stays null and the delivery-point query below is tried.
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
        // a note for a delivery point only (no distribution point) is of the delivery point's customer
        if (obj.getCustomer() == null && obj.getDeliveryPoint() != null) {
            PreparedStatement cstmt = null;
            try {
                cstmt = conn.prepareStatement(CUSTOMER_OF_DELIVERYPOINT);
                cstmt.setLong(1, obj.getDeliveryPoint().getID());
                rs = cstmt.executeQuery();
                // Only the first row counts. Unlike the distribution-point path, this one also
                // fills the customer's number and name.
                if (rs.next()) {
                    obj.setCustomer(new Customer(rs.getLong(1)));
                    // the delivery note screen shows the customer's number and name
                    obj.getCustomer().setNumber(rs.getLong(2));
                    obj.getCustomer().setName(rs.getString(3));
                }
            } finally {
                DbUtils.close(rs, cstmt);
            }
        }
    }

    /**
     * The note's row with its status, route, process and invoice business units, its distribution
     * point, that one's department and the department's customer, and the delivery point (with the
     * note's customer) loaded; the note's department and customer are the distribution point's (a
     * note of a delivery point only has the number and name of that one's customer).
     */
    @Override
    public void loadInfo(Transaction trans, PackingNote obj) throws ServerArchipelException {
        // After super.loadInfo the references read from the row hold only their keys. Each
        // non-null one is filled below by its own delegate, and a null one is skipped.
        super.loadInfo(trans, obj);
        if (obj.getStatus() != null) {
            pdStatus.loadInfo(trans, obj.getStatus());
        }
        if (obj.getRoute() != null) {
            pdRoute.loadInfo(trans, obj.getRoute());
        }
        if (obj.getProcessBU() != null) {
            pdBusinessUnit.loadInfo(trans, obj.getProcessBU());
        }
        if (obj.getInvoiceBU() != null) {
            pdBusinessUnit.loadInfo(trans, obj.getInvoiceBU());
        }
        // a correction ticket names the note it corrects by that note's number
        if (obj.getCorrectionForNoteID() > 0) {
            // Looks up the number of the note being corrected by its key. A correction whose
            // CORRECTIONFORNOTE_ID points at key 5001 shows the NOTENUMBER of that row.
            obj.setCorrectedNoteNumber(StatementPDHelper.selectLong(trans, "select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", obj.getCorrectionForNoteID()));
        }
        if (obj.getDeliveryPoint() != null) {
            pdDeliveryPoint.loadInfo(trans, obj.getDeliveryPoint());
            // When the delivery point's own customer is the same record as the note's customer,
            // the note's instance replaces it. Both then share one object, so the customer filled
            // later for the department also shows through the delivery point.
            if (obj.getCustomer() != null && obj.getDeliveryPoint().getCustomer() != null
                    && obj.getDeliveryPoint().getCustomer().getID() == obj.getCustomer().getID()) {
                obj.getDeliveryPoint().setCustomer(obj.getCustomer());
            }
        }
        // Without a distribution point, the department stays unset and the customer keeps only the
        // key, number and name that the row reading gave.
        DistributionPoint dp = obj.getDistributionPoint();
        if (dp == null) {
            return;
        }
        pdDistributionPoint.loadInfo(trans, dp);
        Department department = dp.getDepartment();
        // A department key of 0 or less counts as no department.
        if (department != null && department.getID() > 0) {
            pdDepartment.loadInfo(trans, department);
            if (obj.getCustomer() != null) {
                // The customer is loaded only here and then attached to the department. The note,
                // its department and the department's customer therefore share one object.
                pdCustomer.loadInfo(trans, obj.getCustomer());
                department.setCustomer(obj.getCustomer());
            }
            obj.setDepartment(department);
        }
    }

    // ------------------------------------------------------------------------------------------
    // statement helpers

    private void bind(PreparedStatement stmt, Object[] params) throws SQLException {
        // Binds with setObject at position i + 1, so params must be in exactly the order of the ?
        // marks in the SQL text built alongside them.
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
    }

    /** The notes whose keys the query selects (first column), each loaded in full. */
    private ArrayList<PackingNote> loadNotes(Transaction trans, String sql, Object... params) throws ServerArchipelException {
        // One query for the keys, then a full loadInfo per key. A list of n notes therefore costs
        // one query plus the queries of n loadInfo calls, and the notes keep the order the query
        // gave.
        ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
        for (Long id : StatementPDHelper.selectLongs(trans, sql, params)) {
            PackingNote pn = new PackingNote(id);
            loadInfo(trans, pn);
            notes.add(pn);
        }
        return notes;
    }

    /** "(?, ?, ...)" for the keys of a list of persistent objects or Long values, which are added to params. */
    private String inList(ArrayList list, ArrayList<Object> params) {
        // Builds the placeholders and adds the values to params in the same step, so it must be
        // called at the point where its "(?...)" appears in the SQL. Keys 7 and 9 give "(?, ?)"
        // and add 7 and 9 to params.
        StringBuilder sb = new StringBuilder("(");
        // An empty list would give "()", which is not a valid IN list, so each caller here checks
        // for an empty list before calling.
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // Persistent objects contribute their key, and anything else, such as a Long key, is
            // passed through unchanged.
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
        // params grows in the same order as the conditions are appended below, which is the order
        // bind relies on.
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
                + "and nvl(PN.INVOICESTATUS, 0) < 2");
        params.add(customerID);
        // A null or empty status list puts no condition on the status.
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
            // excludeOrigin turns the origin into an exclusion, and nvl keeps notes with a NULL
            // origin in that case. With origin 3 and excludeOrigin, notes of NULL origin and of
            // every origin other than 3 remain. An origin of 0 or less adds no origin condition at
            // all.
            sql.append(excludeOrigin ? " and nvl(PN.ORIGIN, 0) <> ?" : " and PN.ORIGIN = ?");
            params.add(origin);
        }
        if (customerActivities != null && !customerActivities.isEmpty()) {
            // A line counts only while its INVOICEHEADER_ID is NULL or 0, and its product's group
            // must belong to one of the given activities. One such line is enough to keep the
            // note.
            sql.append(" and exists (select 1 from PACKINGNOTELINE PNL, PRODUCT P, PRODUCTGROUP PG where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                    + "and nvl(PNL.INVOICEHEADER_ID, 0) = 0 and PNL.PRODUCT_ID = P.PRODUCT_ID and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID in ")
                    .append(inList(customerActivities, params)).append(")");
        }
        // Notes come ordered by delivery date and then note number, and loadNotes keeps that
        // order.
        sql.append(" order by PN.DELIVERYDATE, PN.NOTENUMBER");
        return loadNotes(trans, sql.toString(), params.toArray());
    }

    /**
     * Wraps one status key in a list so the single-status overloads can reuse the IN filter of
     * findNotInvoicedNotes.
     */
    private static ArrayList single(long id) {
        ArrayList list = new ArrayList();
        list.add(Long.valueOf(id));
        return list;
    }

    /** Correction notes: origin 3. Normal invoicing takes them apart, so the period query leaves them out. */
    private static final int ORIGIN_CORRECTION = 3;

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, ArrayList statuses, long buID, long routeControlID, Date toDate,
            boolean excludeDirect, boolean currentPlant, boolean alsoCredit, boolean printOnBill) throws ServerArchipelException {
        // Filters on the route control as well. With alsoCredit the origin argument is 0, so no
        // origin condition is added; otherwise correction notes (origin 3) are left out.
        return findNotInvoicedNotes(trans, customerID, statuses, buID, routeControlID, null, toDate, alsoCredit ? 0 : ORIGIN_CORRECTION, true, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen) throws ServerArchipelException {
        // Delegates with no activity restriction (null).
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, toDate, excludeDirect, currentPlant, invoiceType, tgForecastGen, (ArrayList) null);
    }

    /**
     * Type 1 excludes correction notes. Any other type passes origin 0 and so takes every origin.
     * No route control filter applies here (-1).
     */
    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException {
        // A normal invoice (type 1) reads the correction notes apart, from its start date on.
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, fromDate, toDate, invoiceType == 1 ? ORIGIN_CORRECTION : 0, true,
                customerActivities);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, int origin, boolean checkDate) throws ServerArchipelException {
        // Delegates with no activity restriction (null).
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, origin, checkDate, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, int origin, boolean checkDate,
            ArrayList customerActivities) throws ServerArchipelException {
        // Here the origin is matched, not excluded (excludeOrigin false), and no upper date is
        // set. checkDate false also drops the from date, so origin 3 with checkDate false returns
        // every correction note of the status and unit that is not fully invoiced.
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, checkDate ? fromDate : null, null, origin, false, customerActivities);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        // Null or empty input returns an empty list without a query. The keys are not tied to any
        // one customer here.
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        // The result is ordered by delivery date and number, not in the order of the given keys,
        // and notes that are fully invoiced are dropped.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID in " + in + " and nvl(INVOICESTATUS, 0) < 2 "
                + "order by DELIVERYDATE, NOTENUMBER", params.toArray());
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, boolean alsoCorrections) throws ServerArchipelException {
        return getNotInvoicedNotes(trans, customerID, statusID, buID, fromDate, toDate, excludeDirect, currentPlant, invoiceType, tgForecastGen, alsoCorrections, null);
    }

    public ArrayList getNotInvoicedNotes(Transaction trans, long customerID, long statusID, long buID, Date fromDate, Date toDate, boolean excludeDirect,
            boolean currentPlant, int invoiceType, boolean tgForecastGen, boolean alsoCorrections, ArrayList customerActivities) throws ServerArchipelException {
        // alsoCorrections chooses origin 0 (every origin) or the exclusion of correction notes
        // (origin 3).
        return findNotInvoicedNotes(trans, customerID, single(statusID), buID, -1L, fromDate, toDate, alsoCorrections ? 0 : ORIGIN_CORRECTION, true,
                customerActivities);
    }

    /** Marks the notes invoiced and links their lines not yet invoiced to the invoice. */
    public void setDeliveryNotesToInvoiced(Transaction trans, ArrayList deliveryNotes, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // A null list is a no-op. Every element is also cast to PackingNote to set its status in
        // memory, so the list must hold notes, not keys.
        if (deliveryNotes == null) {
            return;
        }
        for (Object o : deliveryNotes) {
            long id = ((PersistentObject) o).getID();
            // Only lines without an invoice (NULL or 0) are linked, so lines already on another
            // invoice keep that invoice.
            StatementPDHelper.update(trans, "update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0", invoiceHeader.getID(), id);
            // After the line update every line of the note carries an invoice, so 2 here agrees
            // with what updateInvoiceStatus(trans, id) would compute.
            StatementPDHelper.update(trans, "update PACKINGNOTE set INVOICESTATUS = 2 where PACKINGNOTE_ID = ?", id);
            ((PackingNote) o).setInvoiceStatus(2);
        }
    }

    public boolean isNoteInvoiced(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // nvl makes a NULL status count as 0. Only exactly 2 returns true, so a partly invoiced
        // note (1) returns false.
        return StatementPDHelper.selectLong(trans, "select nvl(INVOICESTATUS, 0) from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID) == 2;
    }

    /** Sets the notes invoiced (2) when all their lines are, else partly invoiced (1). */
    public void updateInvoiceStatus(Transaction trans, ArrayList packingNoteIDs, boolean allPackingNotesAreInvoiced) throws ServerArchipelException {
        // Elements may be persistent objects or keys. The flag sets every note alike to 2 or 1,
        // without looking at the lines.
        for (Object o : packingNoteIDs) {
            StatementPDHelper.update(trans, "update PACKINGNOTE set INVOICESTATUS = ? where PACKINGNOTE_ID = ?", allPackingNotesAreInvoiced ? 2 : 1,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
        }
    }

    public void updateInvoiceStatus(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        for (Object o : packingNoteIDs) {
            // Numeric keys of any type are accepted through Number.longValue, and each note is
            // recounted from its own lines.
            updateInvoiceStatus(trans, o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
        }
    }

    /** The invoice status that the note's lines give: 0 none invoiced, 2 all, 1 some. */
    public void updateInvoiceStatus(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // count(INVOICEHEADER_ID) counts only non-NULL headers. Four lines with four headers give
        // 2, four lines with one header give 1, and no headers or no lines at all give 0.
        StatementPDHelper.update(trans, "update PACKINGNOTE set INVOICESTATUS = (select case when count(PNL.PACKINGNOTELINE_ID) = 0 or count(PNL.INVOICEHEADER_ID) = 0 then 0 "
                + "when count(PNL.INVOICEHEADER_ID) = count(PNL.PACKINGNOTELINE_ID) then 2 else 1 end "
                + "from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ?) where PACKINGNOTE_ID = ?", packingNoteID, packingNoteID);
    }

    // ------------------------------------------------------------------------------------------
    // stops and route controls

    public ArrayList<PackingNote> getPackingNotesForStop(Transaction trans, Stop stop) throws ServerArchipelException {
        // Every note on the stop, loaded in full, in note number order.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", stop.getID());
    }

    public void updatePackingNoteWithStop(Transaction trans, long packingNoteID, Stop stop) throws ServerArchipelException {
        // The note also takes the stop's route control and stop number. A stop without a route
        // control clears ROUTECONTROL_ID.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ? where PACKINGNOTE_ID = ?", stop.getID(),
                stop.getRouteControl() == null ? null : Long.valueOf(stop.getRouteControl().getID()), stop.getStopNumber(), packingNoteID);
    }

    public void unlinkPNFromStop(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // All three stop columns are cleared together, so the note is not left with a route
        // control or stop number after leaving its stop.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where PACKINGNOTE_ID = ?", packingNoteID);
    }

    /** The notes of a cancelled stop leave the stop and its route control. */
    public void updatePackingNotesForCancelStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Works by stop key, so every note on the stop is released in one statement.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOP_ID = null, ROUTECONTROL_ID = null, STOPNUMBER = null where STOP_ID = ?", stopID);
    }

    public void updatePackingNotesForCancelStop(Transaction trans, ArrayList stops) throws ServerArchipelException {
        for (Object o : stops) {
            // Elements may be persistent objects or numeric keys.
            updatePackingNotesForCancelStop(trans, o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue());
        }
    }

    public void updatePackingNotesForStopNumber(Transaction trans, long stopID, int stopNumber) throws ServerArchipelException {
        // The notes hold their own copy of the stop number. Renumbering a stop must pass through
        // here, or ordering by PN.STOPNUMBER in the print queries shows the old number.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
    }

    /** Locks the notes of the route control until the transaction ends. */
    public void lockPackingNotes(Transaction trans, long routeControlID) throws ServerArchipelException {
        // The selected keys are discarded, because only the row locks matter. Another transaction
        // asking for the same rows with for update waits until this transaction ends.
        StatementPDHelper.selectLongs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? for update", routeControlID);
    }

    // ------------------------------------------------------------------------------------------
    // single notes and columns

    public void updatePackingNoteStatus(Transaction trans, long packingNoteID, long statusID) throws ServerArchipelException {
        // Writes only the status key, without the audit columns that bindFields sets.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ?", statusID, packingNoteID);
    }

    public void updatePNProductionDate(Transaction trans, long packingNoteID, Date productionDate) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update PACKINGNOTE set PRODUCTIONDATE = ? where PACKINGNOTE_ID = ?", productionDate, packingNoteID);
    }

    /**
     * Returns null when no row has the key. An SQL failure is passed to
     * ExceptionHandlerServer.handle, and null follows if handle returns.
     */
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
        return StatementPDHelper.selectLong(trans, "select ROUTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
    }

    public long getDeliveryPointID(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return StatementPDHelper.selectLong(trans, "select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
    }

    /**
     * Takes no transaction argument: it gets one from the TransactionManager for the session and
     * releases it in finally, even when the count fails.
     */
    public boolean hasLines(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", packingNoteID) > 0;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public PackingNote getPackingNoteByNumber(Transaction trans, long noteNumber) throws ServerArchipelException {
        // Note numbers are not taken as unique. The lowest key with the number wins and is loaded
        // in full, and null comes back when none has it.
        ArrayList<PackingNote> notes = loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where NOTENUMBER = ? order by PACKINGNOTE_ID", noteNumber);
        return notes.isEmpty() ? null : notes.get(0);
    }

    /** The customer's latest note; null when it has none. */
    public PackingNote getLastNote(Transaction trans, long customerID) throws ServerArchipelException {
        // Latest by delivery date, with ties broken by the highest note number. Only the first key
        // is loaded.
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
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
        // The sequence name is built from the code, so a business unit coded "NL01" draws from
        // SEQ_DELIVERYNOTE_NL01.
        return getSequenceNextVal(trans, "SEQ_DELIVERYNOTE_" + buCode);
    }

    public boolean isPrePackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A pre-packing note is a child of a bulk note (the bulk note refers to itself).
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and BULKPACKINGNOTE_ID is not null "
                + "and BULKPACKINGNOTE_ID <> PACKINGNOTE_ID", packingNoteID) > 0;
    }

    /** The first note with the given origin that has lines on the invoice, or -1. */
    public long getPackingNoteIDForinvoiceAndOrigin(Transaction trans, long invoiceID, int origin) throws ServerArchipelException {
        // A note qualifies as soon as at least one of its lines is on the invoice, and the lowest
        // such key is returned.
        return StatementPDHelper.selectLong(trans, "select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.ORIGIN = ? and exists (select 1 from PACKINGNOTELINE PNL "
                + "where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.INVOICEHEADER_ID = ?)", origin, invoiceID);
    }

    /** The notes linked to the customer packing note (origin 14): their bulk note is that note. */
    public ArrayList<PackingNote> getAllLinkedNotes(Transaction trans, long customerPackingNoteID) throws ServerArchipelException {
        // The bulk note itself is excluded, because it refers to itself in BULKPACKINGNOTE_ID.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID order by NOTENUMBER",
                customerPackingNoteID);
    }

    /** True when the note is linked to a customer packing note (its bulk note has origin 14). */
    public boolean isLinkedNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Self-join of the note with its bulk note. A note that is its own bulk note is never
        // counted as linked.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN, PACKINGNOTE B where PN.PACKINGNOTE_ID = ? and B.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID "
                + "and B.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID and B.ORIGIN = 14", packingNoteID) > 0;
    }

    public void setBulkPackingNote(Transaction trans, long bulkPackingNoteID) throws ServerArchipelException {
        // Makes the note its own bulk note. That self-reference (BULKPACKINGNOTE_ID =
        // PACKINGNOTE_ID) is the marker the other bulk queries test.
        StatementPDHelper.update(trans, "update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID = ?", bulkPackingNoteID, bulkPackingNoteID);
    }

    public void setToNullBulkPackingNote(Transaction trans, PersistentObject bulk) throws ServerArchipelException {
        // Detaches every note pointing at the bulk note, the bulk note's own self-reference
        // included.
        StatementPDHelper.update(trans, "update PACKINGNOTE set BULKPACKINGNOTE_ID = null where BULKPACKINGNOTE_ID = ?", bulk.getID());
    }

    /**
     * Runs on the raw connection and throws SQLException instead of going through
     * ExceptionHandlerServer. The in-memory key changes only after executeUpdate returned.
     */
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

    /**
     * The in-memory key becomes 0, which bindFields writes back as NULL, so a later store of the
     * object keeps the column empty.
     */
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
        // A NULL or missing bulk key (0 or less) gives null. Passing a bulk note's own key returns
        // that bulk note, since it refers to itself.
        long bulkID = StatementPDHelper.selectLong(trans, "select BULKPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", prePackingNoteID);
        if (bulkID <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(bulkID);
        loadInfo(trans, pn);
        return pn;
    }

    public boolean existsBulkPackingNotes(Transaction trans, long customerID, long departmentID) throws ServerArchipelException {
        // Counts only bulk notes, that is self-referencing ones, of the customer's given
        // department.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and D.DEPARTMENT_ID = ? and PN.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID",
                customerID, departmentID) > 0;
    }

    /** The bulk notes (their own bulk note) of the customer, by note number. */
    public ArrayList getBulkPackingNotesForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        // Loads every self-referencing note of the customer in full.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PN.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID order by PN.NOTENUMBER", customerID);
    }

    public int getNumberOfAdditionalDeliveryNotes(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Counts the notes that name this one as the note they correct.
        return (int) StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where CORRECTIONFORNOTE_ID = ?", packingNoteID);
    }

    public boolean isNoteAlreadyCorrected(Transaction trans, long packingNoteID, long packingNoteIDToSkip) throws ServerArchipelException {
        // packingNoteIDToSkip lets a correction that is being saved ignore itself. Saving
        // correction 11 for note 10 with skip 11 returns true only if another correction of note
        // 10 exists.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where CORRECTIONFORNOTE_ID = ? and PACKINGNOTE_ID <> ?", packingNoteID, packingNoteIDToSkip) > 0;
    }


    // ------------------------------------------------------------------------------------------
    // delivery dates, routes and signatures

    /** Moves the note to the date: its actual delivery date, or else its delivery date. */
    public void updatePackingNoteDeliveryDate(Transaction trans, long packingNoteID, Date newDeliveryDate, boolean isActualDeliveryDate) throws ServerArchipelException {
        // The flag picks the column, ACTUALDELIVERYDATE or DELIVERYDATE; the other column is left
        // as it was.
        if (isActualDeliveryDate) {
            StatementPDHelper.update(trans, "update PACKINGNOTE set ACTUALDELIVERYDATE = ? where PACKINGNOTE_ID = ?", newDeliveryDate, packingNoteID);
        } else {
            StatementPDHelper.update(trans, "update PACKINGNOTE set DELIVERYDATE = ? where PACKINGNOTE_ID = ?", newDeliveryDate, packingNoteID);
        }
    }

    /** Sets the note's delivery date, route and stop; -1 leaves route, stop, stop number or sort customer empty. */
    public void updateDeliveryDateAndRouteInfo(Transaction trans, long packingNoteID, Date deliveryDate, long routeID, long stopID, long stopNumber, long sortCustomer)
            throws ServerArchipelException {
        // Each of the four arguments maps -1 to NULL. Any other value, 0 included, is written as
        // given, and the delivery date is always written.
        StatementPDHelper.update(trans, "update PACKINGNOTE set DELIVERYDATE = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SORTCUSTOMER = ? where PACKINGNOTE_ID = ?", deliveryDate,
                routeID == -1 ? null : Long.valueOf(routeID), stopID == -1 ? null : Long.valueOf(stopID), stopNumber == -1 ? null : Long.valueOf(stopNumber),
                sortCustomer == -1 ? null : Long.valueOf(sortCustomer), packingNoteID);
    }

    /** The notes of the route control's route for its driving date that are on no stop yet. */
    public ArrayList<PackingNote> getNotAssignedDelNotes(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        // Uses the route control's route and driving date, so the route control must have a route.
        // Only notes on no stop at all are returned, loaded in full.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTE_ID = ? and DELIVERYDATE = ? and STOP_ID is null order by NOTENUMBER",
                routeControl.getRoute().getID(), routeControl.getDrivingDate());
    }

    /** True when the route has notes of the stop for the date. */
    public boolean arePackingNotesForCustomerRouteDate(Transaction trans, long routeID, long stopID, Date selectedDate) throws ServerArchipelException {
        // Any one matching note makes it true.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where ROUTE_ID = ? and STOP_ID = ? and DELIVERYDATE = ?", routeID, stopID, selectedDate) > 0;
    }

    /** True when the customer has notes on the route for the date. */
    public boolean arePackingNotesForCustomerRouteDate(Transaction trans, long customerID, long routeID, Date selectedDate, boolean isTruckLoad) throws ServerArchipelException {
        // The customer is reached through distribution point and department, so notes without a
        // distribution point never count.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PN.ROUTE_ID = ? and PN.DELIVERYDATE = ?", customerID, routeID, selectedDate) > 0;
    }

    public ArrayList getDeliveryNotesPerRouteControl(Transaction trans, long routeControlID, boolean loadSignature) throws ServerArchipelException {
        // Ordered by stop number and then note number, each note loaded in full.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? order by STOPNUMBER, NOTENUMBER", routeControlID);
    }

    public void setPackingNotesForRouteToSigned(Transaction trans, long routeControlID, boolean isSigned) throws ServerArchipelException {
        // Every note of the route control gets the same flag, signed or not.
        StatementPDHelper.update(trans, "update PACKINGNOTE set SIGNED = ? where ROUTECONTROL_ID = ?", isSigned ? "Y" : "N", routeControlID);
    }

    /** Signs every note of the stop. */
    public void updatePackingNoteSignature(Transaction trans, long stopID) throws ServerArchipelException {
        StatementPDHelper.update(trans, "update PACKINGNOTE set SIGNED = 'Y' where STOP_ID = ?", stopID);
    }

    /** The note is signed with the signature document. */
    public void updatePackingNoteSignature(Transaction trans, long documentID, long packingNoteID) throws ServerArchipelException {
        // Stores the document key next to the flag, in the same statement.
        StatementPDHelper.update(trans, "update PACKINGNOTE set SIGNED = 'Y', SIGNATUREDOCUMENT_ID = ? where PACKINGNOTE_ID = ?", documentID, packingNoteID);
    }

    /**
     * As the overload above; started from the scans and counts, a note that is still new
     * (status PN/10) is taken as well when none is in progress.
     */
    public long getPackingNoteInProgress(Transaction trans, long distributionPointID, long deliveryPointID, long processBUID, Date deliveryDate,
            long plantDepartmentID, long internalProcessingBUID, boolean startedFromScansAndCounts) throws ServerArchipelException {
        // The stricter in-progress search (PN/20) runs first. Only when it finds nothing and the
        // call comes from scans and counts is a new note (PN/10) looked for.
        long id = getPackingNoteInProgress(trans, distributionPointID, deliveryPointID, processBUID, deliveryDate, plantDepartmentID, internalProcessingBUID);
        if (id > 0 || !startedFromScansAndCounts) {
            return id;
        }
        // The (? <= 0 or ...) form binds each optional filter twice, so one statement serves a
        // given filter and an absent one: deliveryPointID -1 makes the first test true. Correction
        // notes are excluded, and the lowest key wins.
        id = StatementPDHelper.selectLong(trans, "select min(PACKINGNOTE_ID) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and PROCESSBUSINESSUNIT_ID = ? and DELIVERYDATE = ? "
                + "and (? <= 0 or DELIVERYPOINT_ID = ?) and (? <= 0 or PLANTDEPARTMENT_ID = ?) and STATUS_ID in (" + STATUS_OF_CODE + ") and NVL(ORIGIN, 0) <> 3", distributionPointID,
                processBUID, deliveryDate, deliveryPointID, deliveryPointID, plantDepartmentID, plantDepartmentID, "PN", "10");
        // Any result that is not positive is returned as -1.
        return id > 0 ? id : -1L;
    }

    public boolean hasDeliveryScansForPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        return StatementPDHelper.selectLong(trans, "select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteID) > 0;
    }

    public void storeNumberOfColli(Transaction trans, PersistentObject dbPersistent) throws ServerArchipelException {
        PackingNote pn = (PackingNote) dbPersistent;
        // Writes only the colli count and leaves SYSTEMUSER_ID and TIMESTAMP as the last full
        // store left them.
        StatementPDHelper.update(trans, "update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", pn.getNumberOfColli(), pn.getID());
    }

    /** Fills the note's status from the database. */
    public PackingNote loadPackingNoteStatus(Transaction trans, PackingNote packingNote) throws ServerArchipelException {
        long statusID = StatementPDHelper.selectLong(trans, "select STATUS_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNote.getID());
        // -1 from selectLong is read as no status. The same object is returned so calls can be
        // chained.
        packingNote.setStatus(statusID == -1 ? null : new Status(statusID));
        return packingNote;
    }

    /** The note numbers of the notes (keys, Long), separated by commas. */
    public String getNoteNumbers(Transaction trans, ArrayList<Long> packingNoteIDs) throws ServerArchipelException {
        // Null or empty input gives an empty string without a query. Otherwise the numbers come in
        // ascending order: notes numbered 120 and 118 give "118, 120".
        StringBuilder numbers = new StringBuilder();
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return numbers.toString();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        for (Long number : StatementPDHelper.selectLongs(trans, "select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID in " + in + " order by NOTENUMBER", params.toArray())) {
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
            // The key is drawn from getTableNextID while the arguments are evaluated, before the
            // insert runs, so it is used up even when the insert fails. The audit columns take the
            // transaction's user and the current time.
            StatementPDHelper.update(trans, "insert into PACKINGNOTETAX (PACKINGNOTETAX_ID, PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT, "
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
        // The status key is read first, so the locking query compares keys. A note in any other
        // status is neither locked nor loaded, and 0 is returned.
        long inProgressID = StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", "20");
        // for update locks the row until the transaction ends. Another transaction locking the
        // same note waits for this one.
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ? and STATUS_ID = ? for update", packingNote.getID(),
                inProgressID);
        if (ids.isEmpty()) {
            return 0;
        }
        loadInfo(trans, (PackingNote) packingNote);
        // At most one row has the key, so this returns 1 after loading the note.
        return ids.size();
    }

    /**
     * The keys of the notes of the distribution point for the delivery date, of the origin (> 0),
     * plant department (> 0) and bulk note (> 0).
     */
    private ArrayList<Long> findNoteIDs(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID,
            boolean onlyNotInvoiced) throws ServerArchipelException {
        // Each optional filter appends its condition and its value together, which keeps params
        // aligned with the ? marks.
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
            // Only never-invoiced notes (0 or NULL) pass. Partly invoiced notes are left out here,
            // unlike in findNotInvoicedNotes.
            sql.append(" and nvl(INVOICESTATUS, 0) = 0");
        }
        // Lowest note number first, with ties by key, so the first element is chosen the same way
        // on every call.
        sql.append(" order by NOTENUMBER, PACKINGNOTE_ID");
        return StatementPDHelper.selectLongs(trans, sql.toString(), params.toArray());
    }

    public boolean isPackingNoteFound(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID)
            throws ServerArchipelException {
        // Only keys are read; no note is loaded.
        return !findNoteIDs(trans, distributionPointID, deliveryDate, origin, plantDepartmentID, bulkPackingNoteID, false).isEmpty();
    }

    /** The first note that isPackingNoteFound finds; null when there is none. */
    public PackingNote getPackingNote(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID)
            throws ServerArchipelException {
        // The same search with no invoice filter, and only the first key is loaded in full.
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
        // -1 for the plant department and the bulk note means no filter on either.
        ArrayList<Long> ids = findNoteIDs(trans, distributionPointID, deliveryDate, origin, -1L, -1L, true);
        if (ids.isEmpty()) {
            return null;
        }
        PackingNote pn = new PackingNote(ids.get(0));
        loadInfo(trans, pn);
        return pn;
    }

    /**
     * The note in progress (status PN/20; a correction ticket, origin 3, is none) of the distribution
     * point and delivery point (> 0) for the delivery date, processed by the business unit, of the
     * plant department (> 0) and internal processing business unit (> 0); -1 when there is none.
     */
    public long getPackingNoteInProgress(Transaction trans, long distributionPointID, long deliveryPointID, long processBUID, Date deliveryDate,
            long plantDepartmentID, long internalProcessingBUID) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // STATUS_OF_CODE is inlined as a subquery, so its two parameters ("PN", "20") must follow
        // the delivery date in params, in the order of the ? marks.
        StringBuilder sql = new StringBuilder("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and PROCESSBUSINESSUNIT_ID = ? "
                + "and DELIVERYDATE = ? and STATUS_ID in (" + STATUS_OF_CODE + ") and NVL(ORIGIN, 0) <> 3");
        params.add(distributionPointID);
        params.add(processBUID);
        params.add(deliveryDate);
        params.add("PN");
        params.add("20");
        // A value of 0 or less means no filter for each of these three.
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
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, sql.toString(), params.toArray());
        // When several notes are in progress, the lowest key wins.
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    /** The note in progress of the packing station's business unit, distribution point, route control (> 0) and delivery date; -1 when there is none. */
    public long getExistingPackingNoteforPackingTS(Transaction trans, long processBUID, long distributionPointID, long routeControlID, Date deliveryDate)
            throws ServerArchipelException {
        ArrayList<Long> ids;
        // Shared prefix of both queries. The route control is then matched either by equality or
        // by IS NULL, so with routeControlID 0 or less a note that has a route control is not
        // found.
        String sql = "select PACKINGNOTE_ID from PACKINGNOTE where PROCESSBUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? "
                + "and STATUS_ID in (" + STATUS_OF_CODE + ")";
        if (routeControlID > 0) {
            ids = StatementPDHelper.selectLongs(trans, sql + " and ROUTECONTROL_ID = ? order by PACKINGNOTE_ID", processBUID, distributionPointID, deliveryDate, "PN", "20", routeControlID);
        } else {
            ids = StatementPDHelper.selectLongs(trans, sql + " and ROUTECONTROL_ID is null order by PACKINGNOTE_ID", processBUID, distributionPointID, deliveryDate, "PN", "20");
        }
        return ids.isEmpty() ? -1L : ids.get(0);
    }

    /** The open note (status PN/10 new or PN/20 in progress; a correction ticket, origin 3, is none) of the distribution point and delivery point for the delivery date; null when there is none. */
    public PackingNote existsPackingNoteForDistributionPoint(Transaction trans, long distributionPointID, long deliveryPointID, Date deliveryDate)
            throws ServerArchipelException {
        // The status codes are literals here rather than parameters. The delivery point is
        // compared with =, so a note whose DELIVERYPOINT_ID is NULL never matches.
        ArrayList<PackingNote> notes = loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYPOINT_ID = ? "
                + "and DELIVERYDATE = ? and STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE in ('10', '20')) and NVL(ORIGIN, 0) <> 3 order by PACKINGNOTE_ID",
                distributionPointID, deliveryPointID, deliveryDate);
        return withLines(trans, notes);
    }

    /** As the overload above; with includePrinted processed notes (status PN/30) count as well. */
    public PackingNote existsPackingNoteForDistributionPoint(Transaction trans, long distributionPointID, long deliveryPointID, Date deliveryDate,
            boolean includePrinted) throws ServerArchipelException {
        // Without includePrinted the three-argument overload decides.
        if (!includePrinted) {
            return existsPackingNoteForDistributionPoint(trans, distributionPointID, deliveryPointID, deliveryDate);
        }
        ArrayList<PackingNote> notes = loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYPOINT_ID = ? "
                + "and DELIVERYDATE = ? and STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE in ('10', '20', '30')) and NVL(ORIGIN, 0) <> 3 order by PACKINGNOTE_ID",
                distributionPointID, deliveryPointID, deliveryDate);
        return withLines(trans, notes);
    }

    /** The first of the notes with its lines (the delivery note generation merges the lines it makes into the note's own), null when none. */
    private PackingNote withLines(Transaction trans, ArrayList<PackingNote> notes) throws ServerArchipelException {
        if (notes.isEmpty()) {
            return null;
        }
        // The note's lines are replaced by a fresh load from the database, whatever lines it held
        // before.
        notes.get(0).setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, notes.get(0).getID()));
        return notes.get(0);
    }

    /** True when the distribution point has a new note (status PN/10) for the delivery date. */
    public boolean existsNewPackingNoteforDistribPoint(Transaction trans, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
        // Any new note of the distribution point for the date makes it true.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and STATUS_ID in (" + STATUS_OF_CODE + ")",
                distributionPointID, deliveryDate, "PN", "10") > 0;
    }

    /** The note, loaded for a message about it. */
    public PackingNote loadInfoForErerorMessage(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A full loadInfo of the single note.
        PackingNote pn = new PackingNote(packingNoteID);
        loadInfo(trans, pn);
        return pn;
    }

    /** The empty notes get status PN/40. */
    public void updateStatusEmptyPackingNotes(Transaction trans, ArrayList<Long> emptyPackingNoteIDs) throws ServerArchipelException {
        // Nothing is done for a null or empty list.
        if (emptyPackingNoteIDs == null || emptyPackingNoteIDs.isEmpty()) {
            return;
        }
        // The status key is added before the IN list values, because its ? comes first in the
        // UPDATE text.
        long statusID = StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", "40");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(statusID);
        String in = inList(emptyPackingNoteIDs, params);
        StatementPDHelper.update(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID in " + in, params.toArray());
    }

    /** The route controls of the customers' (Long keys) notes for the delivery date. */
    public ArrayList getRouteControlForSelectedDeliveryDate(Transaction trans, Date deliveryDate, ArrayList customerIDs) throws ServerArchipelException {
        ArrayList routeControls = new ArrayList();
        // Null or empty customer lists give an empty list without a query.
        if (customerIDs == null || customerIDs.isEmpty()) {
            return routeControls;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The date goes first because its ? precedes the IN list.
        params.add(deliveryDate);
        String in = inList(customerIDs, params);
        for (Long id : StatementPDHelper.selectLongs(trans, "select distinct PN.ROUTECONTROL_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and PN.DELIVERYDATE = ? "
                + "and PN.ROUTECONTROL_ID is not null and D.CUSTOMER_ID in " + in + " order by PN.ROUTECONTROL_ID", params.toArray())) {
            RouteControl rc = new RouteControl(id);
            // Each distinct route control is loaded in full through pdRouteControl, in key order.
            pdRouteControl.loadInfo(trans, rc);
            routeControls.add(rc);
        }
        return routeControls;
    }

    /** Puts the note on the stop, its route control and the route control's route. */
    public void updatePackingNoteWithStopForDelivery(Transaction trans, long packingNoteID, Stop stop) throws ServerArchipelException {
        RouteControl rc = stop.getRouteControl();
        // A stop without a route control clears ROUTECONTROL_ID but keeps the route. nvl keeps the
        // current ROUTE_ID when the route control has no route.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, STOPNUMBER = ?, ROUTE_ID = nvl(?, ROUTE_ID) where PACKINGNOTE_ID = ?", stop.getID(),
                rc == null ? null : Long.valueOf(rc.getID()), stop.getStopNumber(),
                (rc == null || rc.getRoute() == null) ? null : Long.valueOf(rc.getRoute().getID()), packingNoteID);
    }

    // ------------------------------------------------------------------------------------------
    // lines and pick lists

    /** Pick list lines refer to packing note lines through their origins (base line type 90, table PACKINGNOTELINE). */
    private static final String ON_PICKLIST = "select count(*) from PICKLISTLINEORIGIN PLO where PLO.BASELINETYPE = 90 and PLO.BASELINETABLE = 'PACKINGNOTELINE' ";

    public boolean isPackingNoteLineOnPickList(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
        // The shared prefix ends with a space, so the appended condition joins it directly.
        return StatementPDHelper.selectLong(trans, ON_PICKLIST + "and PLO.BASELINETABLE_LINK_ID = ?", packingNoteLineID) > 0;
    }

    public boolean isPackingNoteOnPickList(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // One line of the note on a pick list is enough for the note to count.
        return StatementPDHelper.selectLong(trans, ON_PICKLIST + "and PLO.BASELINETABLE_LINK_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?)",
                packingNoteID) > 0;
    }

    public boolean hasLinesWithPutup(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A NULL put-up type counts as 0, so only lines with a positive type count.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(PUTUPTYPE, 0) > 0", packingNoteID) > 0;
    }

    /**
     * True when the note is in progress (status PN/20) and at least one of its lines has delivered
     * as much as it was to deliver (the rule of the delivery note screen).
     */
    public boolean verifyFinishedPacking(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // nvl makes missing amounts 0, so a line with nothing to deliver and nothing delivered
        // counts as finished (0 >= 0).
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ") "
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
        // With a delivery point, the extra condition and its value are appended last, matching
        // their place in the text. Returns the number of notes updated.
        if (deliveryPointID > 0) {
            return StatementPDHelper.update(trans, NOTES_OF_CUSTOMER_ROUTE_DATE + " and PN.DELIVERYPOINT_ID = ?", stopID, routeControlID, stopNumber, routeID, drivingDate, customerID,
                    deliveryPointID);
        }
        return StatementPDHelper.update(trans, NOTES_OF_CUSTOMER_ROUTE_DATE, stopID, routeControlID, stopNumber, routeID, drivingDate, customerID);
    }

    /** updatePackingNotesForCustomerRouteDate for each new stop (customer, route control and delivery point of the stop). */
    public void batchUpdatePackingNotesForCustomerRouteDate(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
        // Each stop must have a customer and a route control with a route, because all three are
        // dereferenced. A stop without a delivery point passes -1, which matches every delivery
        // point.
        for (Stop stop : stops) {
            RouteControl rc = stop.getRouteControl();
            updatePackingNotesForCustomerRouteDate(trans, stop.getCustomer().getID(), rc.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(),
                    stop.getStopNumber(), stop.getDeliveryPoint() != null ? stop.getDeliveryPoint().getID() : -1L);
        }
    }

    /** The keys (Long) of the notes on the stop. */
    public ArrayList getPackingNotesToMove(Transaction trans, long stopID) throws ServerArchipelException {
        // Keys only, without loading, in key order.
        return StatementPDHelper.selectLongs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by PACKINGNOTE_ID", stopID);
    }

    /** Links the notes to the consignment note. */
    public void setNotesForConsignment(Transaction trans, ArrayList notes, long consignmentNoteID) throws ServerArchipelException {
        // A null list is a no-op. Elements that are not persistent objects are passed through as
        // keys.
        if (notes == null) {
            return;
        }
        for (Object o : notes) {
            StatementPDHelper.update(trans, "update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", consignmentNoteID,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
            // Only real note objects get the consignment key in memory; key elements are updated
            // only in the database.
            if (o instanceof PackingNote) {
                ((PackingNote) o).setConsignmentNoteID(consignmentNoteID);
            }
        }
    }

    /** The customer's correction notes (origin 3) of the delivery date. */
    public ArrayList getNotesForBulkConsignment(Transaction trans, long customerID, Date deliveryDate) throws ServerArchipelException {
        // Only correction notes (origin 3) of the customer delivered on the date, loaded in full.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PN.DELIVERYDATE = ? and PN.ORIGIN = ? order by PN.NOTENUMBER", customerID, deliveryDate,
                ORIGIN_CORRECTION);
    }

    /** The bulk notes (key and number) of the pre-packing notes. */
    public List<DTONumber> getBulkPackingNotes(Transaction trans, List<Long> prePackingNoteIDs) throws ServerArchipelException {
        List<DTONumber> bulkNotes = new ArrayList<DTONumber>();
        // Null or empty input returns an empty list without a query.
        if (prePackingNoteIDs == null || prePackingNoteIDs.isEmpty()) {
            return bulkNotes;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // Copied into a raw ArrayList because inList takes one. The Long elements pass through
        // unchanged.
        String in = inList(new ArrayList(prePackingNoteIDs), params);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Self-notes are excluded in the subquery, so a bulk note passed in does not report
            // itself. Each bulk note appears once, however many of its children are listed.
            stmt = trans.getConnection().prepareStatement("select B.PACKINGNOTE_ID, B.NOTENUMBER from PACKINGNOTE B where B.PACKINGNOTE_ID in "
                    + "(select PN.BULKPACKINGNOTE_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID in " + in + " and PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID) "
                    + "order by B.PACKINGNOTE_ID");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each entry pairs the bulk note's key with its note number.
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
        // Self-referencing bulk notes are excluded, so only children come back.
        return StatementPDHelper.selectLongs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID in " + in + " and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID "
                + "order by PACKINGNOTE_ID", params.toArray());
    }

    public void setBtCreatedPerCust(Hashtable btCreatedPerCust) {
        // Only the reference is stored. Changes made later through the caller's table are seen
        // here too, and the table stays on the delegate until it is replaced.
        this.btCreatedPerCust = btCreatedPerCust;
    }

    public Hashtable getBtCreatedPerCust() {
        return btCreatedPerCust;
    }

    // ------------------------------------------------------------------------------------------
    // checks of the delivery note screens

    /** True when a line of the note has delivered something. */
    public boolean packingNoteHasDeliverableLine(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // nvl makes a NULL delivered amount 0, so only lines with a positive amount count.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) > 0", packingNoteID) > 0;
    }

    /** True when a line of the note delivered less than it was to deliver. */
    public boolean hasShortagesForReport(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // nvl makes missing amounts 0, so a line with a NULL delivered amount and a positive
        // amount to deliver counts as short.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(DELIVEREDAMOUNT, 0) < nvl(TOBEDELIVEREDAMOUNT, 0)",
                packingNoteID) > 0;
    }

    /** The delivered quantities times the products' theoretical weight; optionally only of the lines without a shortage. */
    public double getTheoreticalWeightOfPackingNote(Transaction trans, long packingNoteID, boolean onlyNoShortages) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Sums delivered amount times theoretical weight: 10 pieces at 0.5 and 4 pieces at
            // 0.25 give 6.0. With onlyNoShortages, a short line adds nothing.
            stmt = trans.getConnection().prepareStatement("select sum(nvl(PNL.DELIVEREDAMOUNT, 0) * nvl(P.THEORETICALWEIGHT, 0)) from PACKINGNOTELINE PNL, PRODUCT P "
                    + "where PNL.PACKINGNOTE_ID = ? and P.PRODUCT_ID = PNL.PRODUCT_ID"
                    + (onlyNoShortages ? " and nvl(PNL.DELIVEREDAMOUNT, 0) >= nvl(PNL.TOBEDELIVEREDAMOUNT, 0)" : ""));
            stmt.setLong(1, packingNoteID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A sum over no rows is NULL, which getDouble returns as 0.
                return rs.getDouble(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached when the statement failed and handle returned.
        return 0;
    }

    /**
     * True when the customer of the note has another note for the same delivery date that is not
     * processed (status PN/30), leaving out the notes (keys or notes) already seen.
     */
    public boolean existOtherPNNotCompleted(Transaction trans, long packingNoteID, ArrayList seenNotes) throws ServerArchipelException {
        // THIS is the given note. The other notes share its customer through both departments and
        // its delivery date, and THIS never counts itself.
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, PACKINGNOTE THIS, DISTRIBUTIONPOINT TDP, DEPARTMENT TD "
                + "where THIS.PACKINGNOTE_ID = ? and TDP.DISTRIBUTIONPOINT_ID = THIS.DISTRIBUTIONPOINT_ID and TD.DEPARTMENT_ID = TDP.DEPARTMENT_ID "
                + "and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = TD.CUSTOMER_ID "
                + "and PN.DELIVERYDATE = THIS.DELIVERYDATE and PN.PACKINGNOTE_ID <> THIS.PACKINGNOTE_ID "
                + "and nvl(PN.STATUS_ID, -1) not in (" + STATUS_OF_CODE + ")");
        // The status parameters follow the key because the subquery comes after it. nvl with -1
        // keeps notes without a status among those not processed.
        params.add(packingNoteID);
        params.add("PN");
        params.add("30");
        // seenNotes may hold keys or note objects, and inList turns both into keys.
        if (seenNotes != null && !seenNotes.isEmpty()) {
            sql.append(" and PN.PACKINGNOTE_ID not in ").append(inList(seenNotes, params));
        }
        return StatementPDHelper.selectLong(trans, sql.toString(), params.toArray()) > 0;
    }

    // ------------------------------------------------------------------------------------------
    // selection criteria

    /** Criteria fields of the callers: the status code and the bulk note by name, the others as their columns. */
    public String getDBColumnByProperty(String property) {
        // Property names match case-insensitively. The returned SQL refers to PACKINGNOTE by its
        // table name, so the criteria must run against the unaliased table. Unknown names are
        // returned unchanged as column names.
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
        // the history the workstation may consult: the notes delivered from the given date on
        if ("filterForHistoryConsult".equalsIgnoreCase(property)) {
            // Maps to the delivery date column; the comparison itself comes from the criteria.
            return "DELIVERYDATE";
        }
        return property;
    }

    /** The notes that the criteria select, to cancel or to print again. */
    public ArrayList getCollectionForCancel(Transaction trans, SelectionCriteria sc, boolean forCancel) throws ServerArchipelException {
        // Delegates to the inherited getCollection.
        return getCollection(trans, sc);
    }

    /** The notes that the criteria select. */
    public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(trans, sc);
    }

    /** True when the department of the note wants its delivery notes by e-mail (DELNOTETOEMAIL). */
    public boolean getDepartmentEmailMayBeSent(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Only 'Y' counts; NULL or 'N' gives false.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.PACKINGNOTE_ID = ? "
                + "and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.DELNOTETOEMAIL = 'Y'", packingNoteID) > 0;
    }

    /** Moves the notes of the stop to the new stop, its route control and route, with the stop number. */
    public void updatePackingNotesForMoveStop(Transaction trans, long stopID, long newStopID, RouteControl routeControl, int stopNumber) throws ServerArchipelException {
        // routeControl must not be null. Its route, when set, replaces ROUTE_ID, and otherwise nvl
        // keeps the current route.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, ROUTE_ID = nvl(?, ROUTE_ID), STOPNUMBER = ? where STOP_ID = ?", newStopID,
                routeControl.getID(), routeControl.getRoute() == null ? null : Long.valueOf(routeControl.getRoute().getID()), stopNumber, stopID);
    }

    /** As the move above; the notes also get the delivery date (the date the stop moves to). */
    public void updatePackingNotesForMoveStop(Transaction trans, long stopID, long newStopID, RouteControl routeControl, int stopNumber, Date deliveryDate)
            throws ServerArchipelException {
        // The date is moved first, while the notes still carry the old stop key. After the move
        // the old key no longer finds them.
        StatementPDHelper.update(trans, "update PACKINGNOTE set DELIVERYDATE = ? where STOP_ID = ?", deliveryDate, stopID);
        updatePackingNotesForMoveStop(trans, stopID, newStopID, routeControl, stopNumber);
    }

    /** The oldest invoice cut-off date of the activities of the note's customer; null when none has one. */
    public Date getOldestCutoffDate(Transaction trans, long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // min over all of the customer's activity rows. A customer without rows gives NULL,
            // which getDate returns as null.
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
        // The note is found through the line's PACKINGNOTE_ID. An unknown line key makes the
        // subquery NULL, and no note changes.
        StatementPDHelper.update(trans, "update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = (select PACKINGNOTE_ID from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?)",
                numberOfColli, packingNoteLineID);
    }

    /** True when a note linked to the customer packing note is processed (status PN/30). */
    public boolean isCustomerPNWithProcessedLinkedNotes(Transaction trans, long customerPackingNoteID) throws ServerArchipelException {
        // Only linked notes count; the customer packing note itself is excluded.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> BULKPACKINGNOTE_ID and STATUS_ID in ("
                + STATUS_OF_CODE + ")", customerPackingNoteID, "PN", "30") > 0;
    }

    /**
     * The lines of the customer packing note get as delivered quantity what the lines of the same
     * product and size on its linked notes that are not cancelled (status PN/40) delivered.
     */
    public void updateDeliveredQtyCustomerPackingNote(Transaction trans, Long customerPackingNoteID) throws ServerArchipelException {
        // Correlated per customer line CL: it sums the delivered amounts of linked lines with the
        // same product and size, and nvl gives 0 when none match. Linked lines of 5 and 3, the 3
        // on a cancelled note, leave 5 on CL. A NULL size never equals another NULL size.
        StatementPDHelper.update(trans, "update PACKINGNOTELINE CL set DELIVEREDAMOUNT = (select nvl(sum(LL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE LL, PACKINGNOTE LN "
                + "where LN.BULKPACKINGNOTE_ID = CL.PACKINGNOTE_ID and LN.PACKINGNOTE_ID <> LN.BULKPACKINGNOTE_ID and LL.PACKINGNOTE_ID = LN.PACKINGNOTE_ID "
                + "and LL.PRODUCT_ID = CL.PRODUCT_ID and LL.SIZEDEFINITION_ID = CL.SIZEDEFINITION_ID "
                + "and nvl(LN.STATUS_ID, -1) not in (" + STATUS_OF_CODE + ")) where CL.PACKINGNOTE_ID = ?", "PN", "40", customerPackingNoteID);
    }

    /** Each customer packing note (key) whose linked notes are all cancelled (status PN/40) is cancelled too. */
    public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(Transaction trans, ArrayList customerPackingNoteIDs) throws ServerArchipelException {
        // The cancelled status key is read once for all the notes.
        long cancelledID = StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", "40");
        for (Object o : customerPackingNoteIDs) {
            // The same key is bound twice: once to set, once to compare. A customer packing note
            // with no linked notes has no uncancelled one either, so it is cancelled too, and nvl
            // makes a linked note without status count as not cancelled.
            StatementPDHelper.update(trans, "update PACKINGNOTE set STATUS_ID = ? where PACKINGNOTE_ID = ? and not exists (select 1 from PACKINGNOTE LN where LN.BULKPACKINGNOTE_ID = ? "
                    + "and LN.PACKINGNOTE_ID <> LN.BULKPACKINGNOTE_ID and nvl(LN.STATUS_ID, -1) <> ?)", cancelledID,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o, cancelledID);
        }
    }

    // ------------------------------------------------------------------------------------------
    // export

    /**
     * Passes to the exporter one row per line of the notes, in note and packing sequence order,
     * with the values of ExportDeliveryNoteToCSV.COLUMNS.
     */
    public void loadAndExportPackingNotesToCSV(Transaction trans, ArrayList packingNoteIDs, ExportDeliveryNoteToCSV exporter) throws ServerArchipelException {
        // Null or empty input exports nothing, and the exporter is never called.
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The language key is the first parameter because the description subquery's ? precedes
        // the IN list.
        params.add(getSession().getCurrentLanguage().getID());
        String in = inList(packingNoteIDs, params);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Inner joins to distribution point, department, customer and product: a line without
            // any of them yields no row. Size and finishing method may be missing, and then their
            // codes come back null.
            stmt = trans.getConnection().prepareStatement("select PN.NOTENUMBER, PN.DELIVERYDATE, C.CUSTOMERNUMBER, C.NAME, D.DEPARTMENTNUMBER, "
                    + "DP.DISTRIBUTIONPOINTNUMBER, PN.REFERENCENUMBER, P.CODE, "
                    + "(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), "
                    + "SD.CODE, FM.CODE, PNL.STANDARDAMOUNT, PNL.VARIATIONAMOUNT, PNL.DELIVEREDAMOUNT, PNL.PRICE "
                    + "from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                    + "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                    + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
                    + "join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
                    + "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
                    + "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID "
                    + "where PN.PACKINGNOTE_ID in " + in + " order by PN.NOTENUMBER, PNL.PACKINGSEQUENCE, P.CODE, SD.CODE");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The array is as long as the exporter's column list. Positions 0 to 14 are filled
                // in the order of the select.
                Object[] values = new Object[ExportDeliveryNoteToCSV.COLUMNS.length];
                int idx = 1;
                values[0] = Long.valueOf(rs.getLong(idx++));
                values[1] = rs.getDate(idx++);
                values[2] = Long.valueOf(rs.getLong(idx++));
                values[3] = rs.getString(idx++);
                values[4] = Long.valueOf(rs.getLong(idx++));
                values[5] = Long.valueOf(rs.getLong(idx++));
                values[6] = rs.getString(idx++);
                values[7] = rs.getString(idx++);
                values[8] = rs.getString(idx++);
                values[9] = rs.getString(idx++);
                values[10] = rs.getString(idx++);
                // getInt turns NULL amounts into 0.
                values[11] = Integer.valueOf(rs.getInt(idx++));
                values[12] = Integer.valueOf(rs.getInt(idx++));
                values[13] = Integer.valueOf(rs.getInt(idx++));
                double price = rs.getDouble(idx++);
                // Only the price keeps NULL as null, so the exporter can tell a missing price from
                // 0.
                values[14] = rs.wasNull() ? null : Double.valueOf(price);
                exporter.exportLine(values);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // ------------------------------------------------------------------------------------------
    // notes for printing and exports

    /** The columns readPrintNotes reads, from PACKINGNOTE PN and its joins (PRINT_NOTES_FROM). */
    private static final String PRINT_NOTES_SELECT = "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE, PN.STOPNUMBER, PN.ROUTECONTROL_ID, "
            + "C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, "
            + "D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, R.ROUTE_ID, R.ROUTENUMBER, R.BUNDLETAGSFLATW, R.BUNDLETAGSGARM, "
            + "PDP.PLANTDEPARTMENT_ID, PDP.CODE, PN.NUMBEROFCOLLI, PN.REFERENCENUMBER, PN.ORIGIN, PN.REMARK, PN.STOP_ID ";

    /**
     * Inner joins to distribution point, department and customer, so a note without them is never
     * read here. Route and plant department may be missing.
     */
    private static final String PRINT_NOTES_FROM = "from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
            + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
            + "left outer join ROUTE R on R.ROUTE_ID = PN.ROUTE_ID "
            + "left outer join PLANTDEPARTMENT PDP on PDP.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID ";

    /**
     * The notes the condition selects (PN: PACKINGNOTE, DP, D, C, R: ROUTE, PDP: PLANTDEPARTMENT),
     * with what a printed note shows: number, dates, stop, customer, department, distribution
     * point, route with its bundle tag numbers, plant department, colli, reference, origin, remark,
     * stop.
     */
    private ArrayList<PackingNote> readPrintNotes(Transaction trans, String where, String orderBy, Object... params) throws ServerArchipelException {
        // where and orderBy are pasted into the SQL text and only params are bound, so params must
        // follow the ? marks in where, in order.
        ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement(PRINT_NOTES_SELECT + PRINT_NOTES_FROM + "where " + where + " order by " + orderBy);
            bind(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                // Columns are read strictly in PRINT_NOTES_SELECT order with one moving index.
                PackingNote pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setStopNumber(rs.getInt(idx++));
                long rcID = rs.getLong(idx++);
                pn.setRouteControl(rs.wasNull() ? null : new RouteControl(rcID));
                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
                // Customer, distribution point and department are always built, because the inner
                // joins guarantee them.
                pn.setCustomer(customer);
                DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
                dp.setDistributionPointNumber(rs.getLong(idx++));
                dp.setDescription(rs.getString(idx++));
                pn.setDistributionPoint(dp);
                Department dep = new Department(rs.getLong(idx++));
                dep.setNumber(rs.getLong(idx++));
                dep.setDescription(rs.getString(idx++));
                pn.setDepartment(dep);
                // The department is set on both the note and its distribution point.
                dp.setDepartment(dep);
                long routeID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    // A NULL route skips its three columns, so the index lands on the plant
                    // department key.
                    idx += 3;
                } else {
                    Route route = new Route(routeID);
                    route.setRouteNumber(rs.getInt(idx++));
                    route.setBundleTagsFlatw(rs.getInt(idx++));
                    route.setBundleTagsGarm(rs.getInt(idx++));
                    pn.setRoute(route);
                }
                long plantDepartmentID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    // Likewise, a NULL plant department skips its code column.
                    idx++;
                } else {
                    PlantDepartment pdep = new PlantDepartment(plantDepartmentID);
                    pdep.setCode(rs.getString(idx++));
                    pn.setPlantDepartment(pdep);
                }
                pn.setNumberOfColli(rs.getLong(idx++));
                pn.setReferenceNumber(rs.getString(idx++));
                pn.setOrigin(rs.getInt(idx++));
                pn.setRemark(rs.getString(idx++));
                long stopID = rs.getLong(idx++);
                // A NULL stop key leaves the note without a stop.
                pn.setStop(rs.wasNull() ? null : new Stop(stopID));
                notes.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return notes;
    }

    /** Cancelled notes (status PN/40) are left out of prints. */
    private static final String NOT_CANCELLED = "nvl(PN.STATUS_ID, -1) not in (" + STATUS_OF_CODE + ")";

    /**
     * The notes of the route controls (keys or RouteControl objects) packed in a plant department
     * whose code lies between unionStart and unionEnd (null: no bound), by route control and stop,
     * for printing bundle tags.
     */
    public ArrayList getBundlePackingNotesForRouteControls(Transaction trans, ArrayList routeControlOIDs, String unionStart, String unionEnd) throws ServerArchipelException {
        if (routeControlOIDs == null || routeControlOIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The route control keys come first, then the optional code bounds, then the two status
        // parameters of NOT_CANCELLED, in text order.
        StringBuilder where = new StringBuilder("PN.ROUTECONTROL_ID in ").append(inList(routeControlOIDs, params));
        if (unionStart != null && unionStart.length() > 0) {
            where.append(" and PDP.CODE >= ?");
            params.add(unionStart);
        }
        if (unionEnd != null && unionEnd.length() > 0) {
            where.append(" and PDP.CODE <= ?");
            params.add(unionEnd);
        }
        where.append(" and ").append(NOT_CANCELLED);
        params.add("PN");
        params.add("40");
        // Ordered by route control, stop, customer number and note.
        return readPrintNotes(trans, where.toString(), "PN.ROUTECONTROL_ID, PN.STOPNUMBER, C.CUSTOMERNUMBER, PN.NOTENUMBER", params.toArray());
    }

    /**
     * Adds to the note what its container stickers show besides: the customer's extra name and
     * visit address and the district of the route.
     */
    private void loadStickerInfo(Transaction trans, PackingNote pn) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Left joins for address, route and district, so a customer without a visit address
            // still gets its extra name. A missing address gives an Address with key 0 and null
            // fields.
            stmt = trans.getConnection().prepareStatement("select C.EXTRANAME1, A.ADDRESS_ID, A.STREET, A.STREET2, A.CITY, DIS.DISTRICTPLANT_ID, DIS.CODE "
                    + "from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                    + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
                    + "left outer join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID left outer join ROUTE R on R.ROUTE_ID = PN.ROUTE_ID "
                    + "left outer join DISTRICTPLANT DIS on DIS.DISTRICTPLANT_ID = R.DISTRICT_ID where PN.PACKINGNOTE_ID = ?");
            stmt.setLong(1, pn.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // pn.getCustomer() must already be set, as readPrintNotes always does.
                pn.getCustomer().setExtraname1(rs.getString(1));
                Address address = new Address(rs.getLong(2));
                address.setStreet(rs.getString(3));
                address.setStreet2(rs.getString(4));
                address.setCity(rs.getString(5));
                pn.getCustomer().setVisitAddress(address);
                long districtID = rs.getLong(6);
                // The district is attached only to a route the note already has.
                if (!rs.wasNull() && pn.getRoute() != null) {
                    DistrictPlant district = new DistrictPlant(districtID);
                    district.setCode(rs.getString(7));
                    pn.getRoute().setDistrictPlant(district);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The note with what its container stickers show, or null when there is no such note. */
    public PackingNote getPackingNoteForContainerStickerLST(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Reads the single note through readPrintNotes, so it carries the fields the prints use
        // rather than a full load.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID = ?", "PN.NOTENUMBER", packingNoteID);
        if (notes.isEmpty()) {
            return null;
        }
        loadStickerInfo(trans, notes.get(0));
        return notes.get(0);
    }

    /** The notes (keys) with what their container stickers show, by route, stop and note number. */
    public ArrayList getPackingNotesForContainerStickerLST(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID in " + in, "R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
        // One extra query per note for the sticker fields.
        for (PackingNote pn : notes) {
            loadStickerInfo(trans, pn);
        }
        return notes;
    }

    /**
     * Fills the note's lines with what a printed note shows: product code and description (in
     * the session's language), size and finishing method codes, standard, variation and
     * delivered amounts, in packing sequence.
     */
    private void loadPrintLines(Transaction trans, PackingNote pn) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Binds the language first and the note key second.
            stmt = trans.getConnection().prepareStatement("select PNL.PACKINGNOTELINE_ID, P.PRODUCT_ID, P.CODE, "
                    + "(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?), "
                    + "SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, PNL.STANDARDAMOUNT, PNL.VARIATIONAMOUNT, PNL.DELIVEREDAMOUNT "
                    + "from PACKINGNOTELINE PNL join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
                    + "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID "
                    + "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID "
                    + "where PNL.PACKINGNOTE_ID = ? order by PNL.PACKINGSEQUENCE, P.CODE, SD.CODE");
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, pn.getID());
            rs = stmt.executeQuery();
            // Set after the query has run, so the previous lines are replaced only once rows can
            // be read. A failure while reading leaves the lines read so far.
            pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
            while (rs.next()) {
                int idx = 1;
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(idx++));
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                // The description is attached as a description object for the session language.
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                pnl.setProduct(product);
                long sizeID = rs.getLong(idx++);
                String sizeCode = rs.getString(idx++);
                // The size code, not the key, decides whether a size was joined. The left join
                // gives a NULL code, and getLong a 0 key, when the line has no size.
                if (sizeCode != null) {
                    SizeDefinition size = new SizeDefinition(sizeID);
                    size.setCode(sizeCode);
                    pnl.setSizeDefinition(size);
                }
                long finishingMethodID = rs.getLong(idx++);
                String finishingMethodCode = rs.getString(idx++);
                if (finishingMethodCode != null) {
                    FinishingMethod fm = new FinishingMethod(finishingMethodID);
                    fm.setCode(finishingMethodCode);
                    pnl.setFinishingMethod(fm);
                }
                // getInt reads NULL amounts as 0.
                pnl.setStandardAmount(rs.getInt(idx++));
                pnl.setVariationAmount(rs.getInt(idx++));
                pnl.setDeliveredAmount(rs.getInt(idx++));
                pn.addPackingNoteLine(pnl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The notes (keys) of the list, not cancelled, each with its customer's visit address and
     * its lines, by customer number or else by route, stop and note number, for printing.
     */
    public ArrayList getDeliveryNotesForAsciiPrinting(Transaction trans, ArrayList packingNoteIDs, boolean orderByCustomerNumber) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The NOT_CANCELLED parameters are added after the IN list, matching their place in the
        // text.
        String where = "PN.PACKINGNOTE_ID in " + inList(packingNoteIDs, params) + " and " + NOT_CANCELLED;
        params.add("PN");
        params.add("40");
        ArrayList<PackingNote> notes = readPrintNotes(trans, where,
                orderByCustomerNumber ? "C.CUSTOMERNUMBER, PN.NOTENUMBER" : "R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
        // Two extra queries per note, one for the sticker fields and one for the lines.
        for (PackingNote pn : notes) {
            loadStickerInfo(trans, pn);
            loadPrintLines(trans, pn);
        }
        return notes;
    }

    /**
     * The notes of the route controls (keys or RouteControl objects) packed in a plant department
     * whose code lies between unionStart and unionEnd (null: no bound), not cancelled, by route
     * control, stop and note number; for printing only the notes that have lines.
     */
    public ArrayList getPackingNotesForRouteControls(Transaction trans, ArrayList routeControlOIDs, String unionStart, String unionEnd, boolean isPrinting)
            throws ServerArchipelException {
        if (routeControlOIDs == null || routeControlOIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // Same parameter order as in the bundle query: keys, optional bounds, then the status
        // parameters.
        StringBuilder where = new StringBuilder("PN.ROUTECONTROL_ID in ").append(inList(routeControlOIDs, params));
        if (unionStart != null && unionStart.length() > 0) {
            where.append(" and PDP.CODE >= ?");
            params.add(unionStart);
        }
        if (unionEnd != null && unionEnd.length() > 0) {
            where.append(" and PDP.CODE <= ?");
            params.add(unionEnd);
        }
        // While printing, notes without lines are left out.
        if (isPrinting) {
            where.append(" and exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)");
        }
        where.append(" and ").append(NOT_CANCELLED);
        params.add("PN");
        params.add("40");
        return readPrintNotes(trans, where.toString(), "PN.ROUTECONTROL_ID, PN.STOPNUMBER, C.CUSTOMERNUMBER, PN.NOTENUMBER", params.toArray());
    }

    /**
     * The carts the note fills per transport article: {code (String), carts (Double)}, the
     * delivered quantity of every line divided by the product's maximum cart quantity, of the
     * plant when it has one.
     */
    public ArrayList getTransportArticlesForExternalRouteOptimization(Transaction trans, long packingNoteID, long plantID) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A plant setting with MAXCARTQTY above 0 overrides the product's value. Lines where
            // neither is above 0 are left out, so nothing is divided by 0. All lines sum under the
            // note's single transport article: 120 delivered with 60 per cart add 2 carts.
            stmt = trans.getConnection().prepareStatement("select TA.CODE, sum(PNL.DELIVEREDAMOUNT / coalesce(PPS.MAXCARTQTY, P.MAXCARTQTY)) "
                    + "from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                    + "join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID join TRANSPORTARTICLE TA on TA.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID "
                    + "left outer join PLANTPRODUCTSETTINGS PPS on PPS.PLANT_ID = ? and PPS.PRODUCT_ID = P.PRODUCT_ID and PPS.MAXCARTQTY > 0 "
                    + "where PN.PACKINGNOTE_ID = ? and coalesce(PPS.MAXCARTQTY, P.MAXCARTQTY) > 0 group by TA.CODE order by TA.CODE");
            stmt.setLong(1, plantID);
            stmt.setLong(2, packingNoteID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new Object[] { rs.getString(1), Double.valueOf(rs.getDouble(2)) });
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Puts the note, and the note to move with it (> 0), on the stop, stop number and route the
     * external route optimization planned.
     */
    public void updateForExternalOptimizing(Transaction trans, long packingNoteID, long packingNoteIDToMove, long stopID, int externalStopNumber,
            long externalRouteID) throws ServerArchipelException {
        // One statement serves both notes, so the note to move gets exactly the same stop, number,
        // route and audit time.
        String sql = "update PACKINGNOTE set STOP_ID = ?, STOPNUMBER = ?, ROUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // A stopID of 0 or less writes NULL. The stop number and route are always written as
        // given.
        StatementPDHelper.update(trans, sql, stopID > 0 ? Long.valueOf(stopID) : null, externalStopNumber, externalRouteID, trans.getSysUserID(), now, packingNoteID);
        if (packingNoteIDToMove > 0) {
            StatementPDHelper.update(trans, sql, stopID > 0 ? Long.valueOf(stopID) : null, externalStopNumber, externalRouteID, trans.getSysUserID(), now,
                    packingNoteIDToMove);
        }
    }

    /**
     * The notes delivered from fromDate to toDate that are not cancelled, each with its lines,
     * by delivery date and note number, for the export to Passe-Partout.
     */
    public ArrayList getAllForExportToPassePartout(Transaction trans, Date fromDate, Date toDate) throws ServerArchipelException {
        // The NOT_CANCELLED parameters follow the two dates.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and " + NOT_CANCELLED,
                "PN.DELIVERYDATE, PN.NOTENUMBER", fromDate, toDate, "PN", "40");
        for (PackingNote pn : notes) {
            loadPrintLines(trans, pn);
        }
        return notes;
    }

    /**
     * Gives the notes (keys), in the order of the list, load sequence numbers 1, 2, ...; returns
     * the number of notes updated.
     */
    public int updatePackingNoteForTruckLoadList(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        int updated = 0;
        // Each key gets its list position plus one: [k7, k3] gives k7 1 and k3 2. The sum counts
        // rows actually updated, so keys with no row lower it.
        for (int i = 0; i < packingNoteIDs.size(); i++) {
            Object o = packingNoteIDs.get(i);
            updated += StatementPDHelper.update(trans, "update PACKINGNOTE set LOADSEQUENCENR = ? where PACKINGNOTE_ID = ?", i + 1,
                    o instanceof PersistentObject ? Long.valueOf(((PersistentObject) o).getID()) : o);
        }
        return updated;
    }

    /** Processed notes (status PN/30) of the plant's plant departments that were not exported yet. */
    private static final String NOTES_TO_EXPORT = "PN.EXPORTDATE is null and PN.STATUS_ID in (" + STATUS_OF_CODE + ") "
            + "and PN.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where PLANT_ID = ?)";

    /**
     * Writes the processed notes of the plant not exported yet: a row per note to the note file
     * (note number, delivery date, customer number and name, department, distribution point,
     * route, stop) and a row per line to the line file (note number, product and size code,
     * delivered quantity), separated by ';'. Returns the number of notes written.
     */
    public long getPackingNotesForExportToDelNote(Transaction trans, Plant plant, OutputStreamWriter noteWriter, FileWriter lineWriter)
            throws ServerArchipelException {
        // Parameters follow the text order: status type and code, then the plant.
        ArrayList<PackingNote> notes = readPrintNotes(trans, NOTES_TO_EXPORT, "PN.NOTENUMBER", "PN", "30", plant.getID());
        // Delivery dates are written as yyyyMMdd, for example 20240105.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            for (PackingNote pn : notes) {
                // Semicolons in the customer name become spaces so the fields still split. A note
                // without a route writes 0, and each row ends with CR LF.
                noteWriter.write(pn.getNoteNumber() + ";" + dateFormat.format(pn.getDeliveryDate()) + ";" + pn.getCustomer().getNumber() + ";"
                        + nvl(pn.getCustomer().getName()).replace(';', ' ') + ";" + pn.getDepartment().getNumber() + ";"
                        + pn.getDistributionPoint().getDistributionPointNumber() + ";" + (pn.getRoute() != null ? pn.getRoute().getRouteNumber() : 0)
                        + ";" + pn.getStopNumber() + "\r\n");
                // The lines are read per note, right after its row is written.
                loadPrintLines(trans, pn);
                for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                    lineWriter.write(pn.getNoteNumber() + ";" + pnl.getProduct().getCode() + ";"
                            + (pnl.getSizeDefinition() != null ? pnl.getSizeDefinition().getCode() : "") + ";" + pnl.getDeliveredAmount() + "\r\n");
                }
            }
        } catch (Exception e) {
            // A write or read failure goes to handle. If handle returns, notes.size() is still
            // returned, even if writing stopped part way.
            ExceptionHandlerServer.handle(e);
        }
        return notes.size();
    }

    /**
     * Turns null into an empty string for writing.
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    /** The notes getPackingNotesForExportToDelNote writes get today as export date. */
    public void updateExportedPackingNotes(Transaction trans, Plant plant) throws ServerArchipelException {
        // The same condition as the export, so any note matching it now gets today as its export
        // date. A note that became processed between the export and this call matches too.
        StatementPDHelper.update(trans, "update PACKINGNOTE PN set EXPORTDATE = ? where " + NOTES_TO_EXPORT, new Date(System.currentTimeMillis()), "PN", "30", plant.getID());
    }

    // ------------------------------------------------------------------------------------------
    // packing at workstations, status and links

    /** True when another workstation than the given one is packing the note. */
    public boolean isPackingNoteLockedByAnotherWorkstation(Transaction trans, long workstationID, long packingNoteID) throws ServerArchipelException {
        // A note that no workstation holds returns false.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and INPROCESSWORKSTATION_ID is not null "
                + "and INPROCESSWORKSTATION_ID <> ?", packingNoteID, workstationID) > 0;
    }

    /**
     * Puts the note in process at the workstation (inProcess) or releases it. When another
     * workstation has it in process, nothing changes and that workstation is returned; else null.
     */
    public Workstation updateInProcessAtWorkstation(Transaction trans, long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException {
        // The holder is read first, and a value of 0 or less counts as no holder.
        long holderID = StatementPDHelper.selectLong(trans, "select INPROCESSWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
        // The workstation that holds the note may itself re-take or release it.
        if (holderID > 0 && holderID != workstationID) {
            Workstation holder = new Workstation(holderID);
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = trans.getConnection().prepareStatement("select CODE from WORKSTATION where WORKSTATION_ID = ?");
                stmt.setLong(1, holderID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    holder.setCode(rs.getString(1));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            // The holder comes back with its code when that is found, and the note is not changed.
            return holder;
        }
        // inProcess false writes NULL, which releases the note.
        StatementPDHelper.update(trans, "update PACKINGNOTE set INPROCESSWORKSTATION_ID = ? where PACKINGNOTE_ID = ?", inProcess ? Long.valueOf(workstationID) : null,
                packingNoteID);
        return null;
    }

    /** Releases every note the workstation (or mobile device) has in process. */
    public void unlockPackingNote(Transaction trans, long workstationID) throws ServerArchipelException {
        // Releases by workstation, so every note it held is freed at once.
        StatementPDHelper.update(trans, "update PACKINGNOTE set INPROCESSWORKSTATION_ID = null where INPROCESSWORKSTATION_ID = ?", workstationID);
    }

    /** The keys (Long) of the notes with lines on the invoices (keys or InvoiceHeader objects). */
    public ArrayList<Long> getPackingNotesForDeletedTestInvoices(Transaction trans, ArrayList invoiceIDs) throws ServerArchipelException {
        if (invoiceIDs == null || invoiceIDs.isEmpty()) {
            return new ArrayList<Long>();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(invoiceIDs, params);
        // distinct, because many lines of one note can share an invoice.
        return StatementPDHelper.selectLongs(trans, "select distinct PACKINGNOTE_ID from PACKINGNOTELINE where INVOICEHEADER_ID in " + in + " order by PACKINGNOTE_ID",
                params.toArray());
    }

    /** The customer packing note is processed (status PN/30). */
    public void updateStatusCustomerPackingNote(Transaction trans, Long packingNoteID) throws ServerArchipelException {
        // The status key is a subquery in the SET clause, so its two parameters come first.
        StatementPDHelper.update(trans, "update PACKINGNOTE set STATUS_ID = (" + STATUS_OF_CODE + "), SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", "PN", "30",
                trans.getSysUserID(), new Timestamp(System.currentTimeMillis()), packingNoteID);
    }

    /** The notes of the stop with one of the note numbers (separated by ',' or ';') are signed. */
    public void updatePackingNoteSignatureForDelNotes(Transaction trans, long stopID, String noteNumbers) throws ServerArchipelException {
        // Splits on commas and semicolons, trims each piece and skips blanks: "101, 102;;103"
        // signs 101, 102 and 103. A piece that is not a number makes Long.valueOf throw
        // NumberFormatException.
        for (String number : noteNumbers.split("[,;]")) {
            if (number.trim().length() > 0) {
                StatementPDHelper.update(trans, "update PACKINGNOTE set SIGNED = 'Y' where STOP_ID = ? and NOTENUMBER = ?", stopID, Long.valueOf(number.trim()));
            }
        }
    }

    /**
     * Sets whether the note, and the notes linked to it as customer packing note, show on the
     * invoice appendix; returns the keys (Long) of the notes changed.
     */
    public ArrayList updatePackingNoteForShowOnInvoiceAppendix(Transaction trans, long packingNoteID, boolean showOnInvoiceAppendix) throws ServerArchipelException {
        // Selects the note and every note whose bulk note it is, then updates them one by one with
        // the same flag and audit values.
        ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ? or BULKPACKINGNOTE_ID = ? order by PACKINGNOTE_ID",
                packingNoteID, packingNoteID);
        for (Long id : ids) {
            StatementPDHelper.update(trans, "update PACKINGNOTE set SHOWONINVOICEAPPENDIX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?",
                    showOnInvoiceAppendix ? "Y" : "N", trans.getSysUserID(), new Timestamp(System.currentTimeMillis()), id);
        }
        return ids;
    }

    /** The notes linked to the customer packing note get its delivery date, route, route control and stop. */
    public void updateLinkedNotes(Transaction trans, PackingNote pn) throws ServerArchipelException {
        // Each linked note takes the customer note's values, and a null reference on pn clears the
        // matching column.
        StatementPDHelper.update(trans, "update PACKINGNOTE set DELIVERYDATE = ?, ROUTE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where BULKPACKINGNOTE_ID = ? and PACKINGNOTE_ID <> ?", pn.getDeliveryDate(), pn.getRoute() == null ? null : Long.valueOf(pn.getRoute().getID()),
                pn.getRouteControl() == null ? null : Long.valueOf(pn.getRouteControl().getID()), pn.getStop() == null ? null : Long.valueOf(pn.getStop().getID()),
                pn.getStopNumber(), trans.getSysUserID(), new Timestamp(System.currentTimeMillis()), pn.getID(), pn.getID());
    }

    /** The customer packing note of the note gets the quantities its linked notes delivered. */
    public void updateCustomerPN(Transaction trans, PackingNote pn) throws ServerArchipelException {
        // Only a note with a positive bulk key triggers the recount, so 0 and -999 do nothing.
        if (pn.getBulkPackingNoteID() > 0) {
            updateDeliveredQtyCustomerPackingNote(trans, Long.valueOf(pn.getBulkPackingNoteID()));
        }
    }

    /** The pre-packing notes the linen smoothener reduced become new notes again (status PN/10). */
    public void updatePrePackingNotes(Transaction trans, List<Long> packingNoteIDs) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return;
        }
        // Status parameters come first (SET subquery), then the audit values, then the IN list, in
        // text order.
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("PN");
        params.add("10");
        params.add(trans.getSysUserID());
        params.add(new Timestamp(System.currentTimeMillis()));
        String in = inList(new ArrayList(packingNoteIDs), params);
        StatementPDHelper.update(trans, "update PACKINGNOTE set STATUS_ID = (" + STATUS_OF_CODE + "), SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID in " + in,
                params.toArray());
    }

    /**
     * The sort batch contents of the note's customer on the note's route stop expect what the
     * note delivers.
     */
    public void updateSortBatchesForPN(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // The three subqueries bind the same note key. If the note has no stop or no customer, the
        // subquery gives NULL and no SBC row matches, so nothing changes.
        StatementPDHelper.update(trans, "update SORTBATCHCONTENTS SBC set EXPECTATIONLEVEL = (select nvl(sum(PNL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE PNL "
                + "where PNL.PACKINGNOTE_ID = ?) where SBC.ROUTESTOP_ID = (select S.ROUTESTOP_ID from PACKINGNOTE PN, STOP S where PN.PACKINGNOTE_ID = ? "
                + "and S.STOP_ID = PN.STOP_ID) and SBC.CUSTOMER_ID = (select D.CUSTOMER_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D "
                + "where PN.PACKINGNOTE_ID = ? and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID)",
                packingNoteID, packingNoteID, packingNoteID);
    }

    /**
     * The out of circulation history of the note's distribution point not linked to a note yet,
     * up to the note's delivery date, goes with the note.
     */
    public void updateOutOfCirculationHistoryForPackingNote(Transaction trans, PackingNote pn, int numberOfColli) throws ServerArchipelException {
        // The cut-off is the delivery date plus 24 hours in milliseconds, so entries of the
        // delivery day itself are included: a delivery on the 5th takes entries before 00:00 on
        // the 6th. The note needs a distribution point and a delivery date.
        StatementPDHelper.update(trans, "update OUTOFCIRCULATIONHISTORY set PACKINGNOTE_ID = ? where PACKINGNOTE_ID is null and DISTRIBUTIONPOINT_ID = ? and OUTOFCIRCDATE < ?",
                pn.getID(), pn.getDistributionPoint().getID(), new Timestamp(pn.getDeliveryDate().getTime() + 24L * 60L * 60L * 1000L));
    }

    // ------------------------------------------------------------------------------------------
    // clean-up

    /** Origin of the notes of bins. */
    private static final int ORIGIN_BIN = 7;

    /** "PN.STATUS_ID in (...)" for the statuses processed (PN/30), in progress (PN/20) and cancelled (PN/40) chosen; false when none. */
    private String cleanUpStatuses(boolean processed, boolean inProgress, boolean cancelled, ArrayList<Object> params) {
        // Each chosen status adds its own STATUS_OF_CODE test, joined by or, with two parameters.
        // Processed and cancelled give "(PN.STATUS_ID in (...) or PN.STATUS_ID in (...))" and add
        // PN, 30, PN, 40.
        StringBuilder sb = new StringBuilder();
        String[] codes = { processed ? "30" : null, inProgress ? "20" : null, cancelled ? "40" : null };
        for (String code : codes) {
            if (code != null) {
                sb.append(sb.length() == 0 ? "" : " or ").append("PN.STATUS_ID in (" + STATUS_OF_CODE + ")");
                params.add("PN");
                params.add(code);
            }
        }
        // "1 = 0" makes the query select nothing when no status is chosen, rather than any status.
        return sb.length() == 0 ? "1 = 0" : "(" + sb + ")";
    }

    /**
     * The notes to clean up: delivered up to the date, in one of the statuses chosen and not
     * invoiced; notes of a customer packing note only with deleteBulk, notes of bins only with
     * deleteBin. A note without customer packing note has -999 as its key; the notes come grouped
     * by customer packing note.
     */
    public ArrayList getCollectionForCleanUp(Transaction trans, boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate,
            boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // Only never-invoiced notes (0 or NULL) are cleaned up.
        StringBuilder sql = new StringBuilder("select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.DELIVERYDATE <= ? and nvl(PN.INVOICESTATUS, 0) = 0 and ");
        params.add(deliveryDate);
        sql.append(cleanUpStatuses(processed, inProgress, cancelled, params));
        if (!deleteBulk) {
            // Without deleteBulk, every note with a bulk note is kept out, the bulk notes
            // themselves included.
            sql.append(" and PN.BULKPACKINGNOTE_ID is null");
        }
        if (!deleteBin) {
            sql.append(" and nvl(PN.ORIGIN, 0) <> ").append(ORIGIN_BIN);
        }
        // nvl groups all notes without a bulk note under -999, which sorts before positive keys.
        sql.append(" order by nvl(PN.BULKPACKINGNOTE_ID, -999), PN.NOTENUMBER");
        ArrayList<PackingNote> notes = loadNotes(trans, sql.toString(), params.toArray());
        for (PackingNote pn : notes) {
            if (pn.getBulkPackingNoteID() <= 0) {
                // The marker is set in memory only. bindFields would write it back as NULL,
                // because it is 0 or less.
                pn.setBulkPackingNoteID(-999);
            }
        }
        return notes;
    }

    /** True when a note of the origin, delivered up to the date and in one of the statuses chosen, exists. */
    public boolean isAnyBulkOrBinForCleanUp(Transaction trans, int origin, boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate)
            throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // Origin and date come first, because their ? marks precede the status condition.
        params.add(origin);
        params.add(deliveryDate);
        String statuses = cleanUpStatuses(processed, inProgress, cancelled, params);
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.ORIGIN = ? and PN.DELIVERYDATE <= ? and " + statuses, params.toArray()) > 0;
    }

    // ------------------------------------------------------------------------------------------
    // consignment notes

    /**
     * The customer's notes without consignment note for a consignment note: delivered on the date
     * (onDeliveryDateOnly) or up to it, of the departments numbered from minDepartmentNr to
     * maxDepartmentNr (0: no bound) and the delivery points coded from minDelPoint to maxDelPoint
     * (null: no bound), of the delivery point (> 0) and route (> 0), without correction notes when
     * excludeCorrections, not cancelled; skipping the note skipID; each with its department.
     */
    private ArrayList<PackingNote> findNotesForConsignment(Transaction trans, long customerID, long departmentID, long skipID, Date deliveryDate,
            boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, boolean onDeliveryDateOnly,
            long deliveryPointID, long routeID) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        // A left join to the delivery point, so notes without one remain. The delivery point code
        // bounds then drop them, because a NULL code fails both >= and <=.
        StringBuilder sql = new StringBuilder("select PN.PACKINGNOTE_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left outer join DELIVERYPOINT DEL on DEL.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID "
                + "where D.CUSTOMER_ID = ? and PN.CONSIGNMENTNOTE_ID is null and ");
        params.add(customerID);
        // Either exactly the date, or up to and including it.
        sql.append(onDeliveryDateOnly ? "PN.DELIVERYDATE = ?" : "PN.DELIVERYDATE <= ?");
        params.add(deliveryDate);
        sql.append(" and ").append(NOT_CANCELLED);
        params.add("PN");
        params.add("40");
        if (excludeCorrections) {
            sql.append(" and nvl(PN.ORIGIN, 0) <> ").append(ORIGIN_CORRECTION);
        }
        if (departmentID > 0) {
            sql.append(" and D.DEPARTMENT_ID = ?");
            params.add(departmentID);
        }
        if (skipID > 0) {
            sql.append(" and PN.PACKINGNOTE_ID <> ?");
            params.add(skipID);
        }
        // 0 or less means no bound on the department numbers.
        if (minDepartmentNr > 0) {
            sql.append(" and D.DEPARTMENTNUMBER >= ?");
            params.add(minDepartmentNr);
        }
        if (maxDepartmentNr > 0) {
            sql.append(" and D.DEPARTMENTNUMBER <= ?");
            params.add(maxDepartmentNr);
        }
        if (minDelPoint != null && minDelPoint.length() > 0) {
            sql.append(" and DEL.CODE >= ?");
            params.add(minDelPoint);
        }
        if (maxDelPoint != null && maxDelPoint.length() > 0) {
            sql.append(" and DEL.CODE <= ?");
            params.add(maxDelPoint);
        }
        if (deliveryPointID > 0) {
            sql.append(" and PN.DELIVERYPOINT_ID = ?");
            params.add(deliveryPointID);
        }
        if (routeID > 0) {
            sql.append(" and PN.ROUTE_ID = ?");
            params.add(routeID);
        }
        // Sorted by department number, delivery point code and note number.
        sql.append(" order by D.DEPARTMENTNUMBER, DEL.CODE, PN.NOTENUMBER");
        ArrayList<PackingNote> notes = loadNotes(trans, sql.toString(), params.toArray());
        for (PackingNote pn : notes) {
            if (pn.getDistributionPoint() != null) {
                // The department key is read again per note. This replaces the loaded department
                // that loadInfo may have set with an object holding only the key.
                pn.setDepartment(new Department(StatementPDHelper.selectLong(trans, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
                        pn.getDistributionPoint().getID())));
            }
        }
        return notes;
    }

    public ArrayList getNotesForConsignment(Transaction trans, long customerID, Date deliveryDate, boolean excludeCorrections) throws ServerArchipelException {
        // Exact delivery date, no department or delivery point bounds, no delivery point or route.
        return findNotesForConsignment(trans, customerID, -1L, -1L, deliveryDate, excludeCorrections, 0, 0, null, null, true, -1L, -1L);
    }

    /** The consignment note level does not narrow the selection; it groups the notes the caller gets. */
    public ArrayList getNotesForConsignment(Transaction trans, long customerID, Date deliveryDate, boolean excludeCorrections, long minDepartmentNr,
            long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel, boolean onDeliveryDateOnly) throws ServerArchipelException {
        // All selection filters pass through, but not the delivery point and route (-1).
        return findNotesForConsignment(trans, customerID, -1L, -1L, deliveryDate, excludeCorrections, minDepartmentNr, maxDepartmentNr, minDelPoint,
                maxDelPoint, onDeliveryDateOnly, -1L, -1L);
    }

    public ArrayList getNotesForConsignment(Transaction trans, long customerID, Date deliveryDate, boolean excludeCorrections, long minDepartmentNr,
            long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID,
            long routeID) throws ServerArchipelException {
        return findNotesForConsignment(trans, customerID, -1L, -1L, deliveryDate, excludeCorrections, minDepartmentNr, maxDepartmentNr, minDelPoint,
                maxDelPoint, onDeliveryDateOnly, deliveryPointID, routeID);
    }

    /** How many other notes of the department the consignment note selection still leaves without consignment note. */
    public int getRemainingPNNotesForNotConsignment(Transaction trans, long customerID, long departmentID, long skipID, Date deliveryDate,
            boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel,
            boolean onDeliveryDateOnly, long deliveryPointID) throws ServerArchipelException {
        // Counts by loading every matching note in full and taking the list size.
        return findNotesForConsignment(trans, customerID, departmentID, skipID, deliveryDate, excludeCorrections, minDepartmentNr, maxDepartmentNr,
                minDelPoint, maxDelPoint, onDeliveryDateOnly, deliveryPointID, -1L).size();
    }

    // ------------------------------------------------------------------------------------------
    // lookups

    /** The note of the plant department with the next higher note number, or null. */
    public PersistentObject getNextNoteNumber(Transaction trans, long noteNumber, long plantDepartmentID) throws ServerArchipelException {
        // Finds the smallest note number above the given one within the plant department, then the
        // note with that number. With numbers 10, 12 and 15 and 12 given, the note numbered 15
        // comes back.
        long id = StatementPDHelper.selectLong(trans, "select PACKINGNOTE_ID from PACKINGNOTE where PLANTDEPARTMENT_ID = ? and NOTENUMBER = (select min(NOTENUMBER) "
                + "from PACKINGNOTE where PLANTDEPARTMENT_ID = ? and NOTENUMBER > ?)", plantDepartmentID, plantDepartmentID, noteNumber);
        if (id <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(id);
        loadInfo(trans, pn);
        return pn;
    }

    /** The customer's notes in one of the statuses that are not (fully) invoiced, of the invoice business unit (> 0), delivered in the period. */
    public ArrayList getNotesInfo(Transaction trans, long customerID, ArrayList statusIDs, long buID, Date fromDate, Date toDate, boolean alsoAppendices)
            throws ServerArchipelException {
        // Origin 0 and no exclusion, so every origin counts, including correction notes.
        return findNotInvoicedNotes(trans, customerID, statusIDs, buID, -1L, fromDate, toDate, 0, false, null);
    }

    /**
     * A note of the distribution point for the delivery date and origin of the plant department
     * that is still new (status PN/10); one a workstation has in process only with
     * doNotSkipLocked. Null when there is none.
     */
    public PackingNote getPackingNoteFound(Transaction trans, long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID,
            boolean doNotSkipLocked) throws ServerArchipelException {
        // nvl(ORIGIN, 0) = ? lets origin 0 find notes with a NULL origin. Without doNotSkipLocked,
        // notes a workstation holds are skipped, and the lowest key wins.
        long id = StatementPDHelper.selectLong(trans, "select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN where PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? "
                + "and nvl(PN.ORIGIN, 0) = ? and PN.PLANTDEPARTMENT_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ")"
                + (doNotSkipLocked ? "" : " and PN.INPROCESSWORKSTATION_ID is null"), distributionPointID, deliveryDate, origin, plantDepartmentID, "PN", "10");
        if (id <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(id);
        loadInfo(trans, pn);
        return pn;
    }

    /**
     * The extra bags the business unit adds for a number of regular bags: those of its rule with
     * the highest number of regular bags not above it (EXTRABAGRULE); 0 without rule.
     */
    public long getNumberOfExtraBags(Transaction trans, long businessUnitID, int noRegularBags) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The rule used is the one with the largest MINREGULARBAGS not above the count: with
            // rules at 0, 10 and 20, 15 bags use the rule at 10. Fewer bags than any rule give no
            // row, and so 0.
            stmt = trans.getConnection().prepareStatement("select EXTRABAGS from EXTRABAGRULE where BUSINESSUNIT_ID = ? and MINREGULARBAGS = (select max(MINREGULARBAGS) "
                    + "from EXTRABAGRULE where BUSINESSUNIT_ID = ? and MINREGULARBAGS <= ?)");
            stmt.setLong(1, businessUnitID);
            stmt.setLong(2, businessUnitID);
            stmt.setInt(3, noRegularBags);
            rs = stmt.executeQuery();
            // A negative EXTRABAGS is raised to 0.
            return rs.next() ? Math.max(rs.getLong(1), 0) : 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /** The service days of the stock rooms that serve the note's processing business unit (the most of them); 0 without. */
    public int getServiceDaysForPackingNoteProdDate(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Math.max keeps the result at 0 or more, whatever selectLong gives when no stock room
        // matches.
        long days = StatementPDHelper.selectLong(trans, "select max(SSB.SERVICEDAYS) from STOCKROOMSSERVICINGBU SSB, PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? "
                + "and SSB.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID", packingNoteID);
        return (int) Math.max(days, 0);
    }

    /** True when the note has a line that is not put up in bulk (put-up type 1). */
    public boolean hasAnyLinesNotBulk(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // A NULL put-up type counts as 0, and so as not bulk.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(PUTUPTYPE, 0) <> 1", packingNoteID) > 0;
    }

    /** Transport costs go with the first processed note (status PN/30) of a work order (sales note): true when it has one. */
    public boolean isTransportCostCalculated(Transaction trans, long workOrderID) throws ServerArchipelException {
        // Any processed note on the work order makes it true.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.SALESNOTE_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ")", workOrderID,
                "PN", "30") > 0;
    }

    /**
     * The notes of the work orders (keys) delivered in the period that carry transport costs:
     * the first processed note (status PN/30) of each work order.
     */
    public ArrayList getPackingNotesForTransportCost(Transaction trans, ArrayList workOrderIDs, Date fromDate, Date toDate) throws ServerArchipelException {
        if (workOrderIDs == null || workOrderIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The IN list comes first in the text, then the dates, then the status parameters of the
        // subquery.
        String in = inList(workOrderIDs, params);
        params.add(fromDate);
        params.add(toDate);
        params.add("PN");
        params.add("30");
        // PN must be the lowest-keyed processed note of its work order. A work order whose first
        // processed note lies outside the period gives no note.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.SALESNOTE_ID in " + in + " and PN.DELIVERYDATE >= ? "
                + "and PN.DELIVERYDATE <= ? and PN.PACKINGNOTE_ID = (select min(P2.PACKINGNOTE_ID) from PACKINGNOTE P2 where P2.SALESNOTE_ID = PN.SALESNOTE_ID "
                + "and P2.STATUS_ID in (" + STATUS_OF_CODE + ")) order by PN.DELIVERYDATE, PN.NOTENUMBER", params.toArray());
    }

    /** A note can be printed when it is not cancelled (status PN/40) and has lines. */
    public boolean canPrintPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // The key comes first, then the two NOT_CANCELLED parameters.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and " + NOT_CANCELLED
                + " and exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)", packingNoteID, "PN", "40") > 0;
    }

    /**
     * The notes the criteria select as the packing note grids show them (DTOPackingNote: with status code,
     * customer number and name, route and distribution point number); loaded in full first with loadCollection.
     */
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc, boolean loadCollection) throws ServerArchipelException {
        // Gets the selection first, then runs one prepared statement per note for the grid
        // columns. The statement is reused, and only its result set is closed each round.
        ArrayList notes = getCollection(trans, sc);
        ArrayList result = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select S.CODE, C.CUSTOMERNUMBER, C.NAME, R.ROUTENUMBER, DP.DISTRIBUTIONPOINTNUMBER from PACKINGNOTE PN "
                    + "left join STATUS S on S.STATUS_ID = PN.STATUS_ID left join CUSTOMER C on C.CUSTOMER_ID = ? left join ROUTE R on R.ROUTE_ID = PN.ROUTE_ID "
                    + "left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID where PN.PACKINGNOTE_ID = ?");
            for (Object o : notes) {
                PackingNote pn = (PackingNote) o;
                if (loadCollection) {
                    // Details are loaded only when asked for.
                    loadDetails(trans, pn);
                }
                // The DTO is built from the note before the grid columns are set on it.
                DTOPackingNote dto = DTOPackingNoteAssembler.createDTOPackingNote(pn, 0);
                stmt.setLong(1, pn.getCustomer() == null ? -1 : pn.getCustomer().getID());
                stmt.setLong(2, pn.getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    dto.setStatusCode(rs.getString(1));
                    dto.setCustomerNumber(rs.getLong(2));
                    dto.setCustomerName(rs.getString(3));
                    dto.setRouteNumber(rs.getInt(4));
                    dto.setDistributionPointNumber(rs.getLong(5));
                }
                // Closed per note. The finally then closes the last one again together with the
                // statement.
                DbUtils.close(rs);
                result.add(dto);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The sales notes' delivery notes (with a sales note) the criteria select. */
    public ArrayList getCollectionForSalesOrders(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object o : getCollection(trans, sc)) {
            // Filters in memory after the whole selection is loaded.
            if (((PackingNote) o).getSalesNote() != null) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * The notes the criteria select in one of the statuses (Status objects, keys or codes of
     * type PN; none: any) and origins (Integer; none: any), for the search field.
     */
    public ArrayList getCollectionForSearchField(CallbackObject callbackObject, Transaction trans, SelectionCriteria sc, ArrayList possibleStatuses,
            ArrayList possibleOrigins) throws ServerArchipelException {
        ArrayList<Long> statusIDs = new ArrayList<Long>();
        if (possibleStatuses != null) {
            for (Object o : possibleStatuses) {
                // Statuses may be Status objects, numeric keys or codes. Codes are looked up with
                // type PN, so "30" gives the key of PN/30.
                statusIDs.add(o instanceof PersistentObject ? ((PersistentObject) o).getID()
                        : o instanceof Number ? ((Number) o).longValue() : StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", String.valueOf(o)));
            }
        }
        ArrayList result = new ArrayList();
        for (Object o : getCollection(trans, sc)) {
            PackingNote pn = (PackingNote) o;
            // An empty status list accepts any note, and a note without a status fails a non-empty
            // list.
            boolean statusOK = statusIDs.isEmpty() || (pn.getStatus() != null && statusIDs.contains(pn.getStatus().getID()));
            // Origins are compared as Integer values, so a list holding Long values never matches.
            boolean originOK = possibleOrigins == null || possibleOrigins.isEmpty() || possibleOrigins.contains(Integer.valueOf(pn.getOrigin()));
            if (statusOK && originOK) {
                result.add(pn);
            }
        }
        return result;
    }

    /** The notes the criteria select with their details (lines, containers); with bulk only customer packing notes (origin 14). */
    public ArrayList getDetailsCollection(Transaction trans, SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (Object o : getCollection(trans, sc)) {
            PackingNote pn = (PackingNote) o;
            // With bulk true only origin 14 passes, and details are loaded only for the notes
            // kept.
            if (!bulk || pn.getOrigin() == 14) {
                loadDetails(trans, pn);
                result.add(pn);
            }
        }
        return result;
    }

    /** The notes the criteria select with their details; for the billing sheet ("Y") only those not cancelled. */
    public ArrayList getDetailsCollection(String isForBillingSheet, Transaction trans, SelectionCriteria sc, boolean isForPrinting) throws ServerArchipelException {
        // Read once, and used only when isForBillingSheet is "Y".
        long cancelledID = StatementPDHelper.selectLong(trans, STATUS_OF_CODE, "PN", "40");
        ArrayList result = new ArrayList();
        for (Object o : getCollection(trans, sc)) {
            PackingNote pn = (PackingNote) o;
            if ("Y".equals(isForBillingSheet) && pn.getStatus() != null && pn.getStatus().getID() == cancelledID) {
                continue;
            }
            loadDetails(trans, pn);
            result.add(pn);
        }
        return result;
    }

    /** The key of the last note the workstation (code) packed for the business unit, or -1. */
    public long getLatestPNForPackingTS(Transaction trans, String workstationCode, long businessUnitID) throws ServerArchipelException {
        // The highest key counts as the latest. The workstation is matched by its code.
        return StatementPDHelper.selectLong(trans, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, WORKSTATION W where W.CODE = ? and PN.CGPWORKSTATION_ID = W.WORKSTATION_ID "
                + "and PN.PROCESSBUSINESSUNIT_ID = ?", workstationCode, businessUnitID);
    }

    /** For cancelling the stop: whether it has notes, and whether one of them is processed (status PN/30). */
    public ArrayList<Boolean> existNotesForCancelStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Two entries: whether the stop has notes, then whether one of them is processed.
        ArrayList<Boolean> result = new ArrayList<Boolean>();
        result.add(StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE where STOP_ID = ?", stopID) > 0);
        result.add(StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.STOP_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ")", stopID, "PN", "30") > 0);
        return result;
    }

    /** The note of the number with its lines and containers, for shipping its containers; null when there is none. */
    public PackingNote loadPackingNoteForContainerShipping(Transaction trans, long noteNumber) throws ServerArchipelException {
        // Note numbers may repeat, so the highest key wins. load, not loadInfo, is used.
        long id = StatementPDHelper.selectLong(trans, "select max(PACKINGNOTE_ID) from PACKINGNOTE where NOTENUMBER = ?", noteNumber);
        if (id <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(id);
        load(trans, pn);
        return pn;
    }

    /** The notes (keys) with their lines, by plant department, route, stop and note number, for the packers' lists. */
    public ArrayList getPackingNotesForPrintingPackers(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        // Ordered by plant department code, route, stop and note number; the lines follow in print
        // form.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID in " + in, "PDP.CODE, R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
        for (PackingNote pn : notes) {
            loadPrintLines(trans, pn);
        }
        return notes;
    }

    /**
     * The notes of the route control in the status given (key) packed in the plant department,
     * by stop number, that no workstation has in process, for the packing assistant.
     */
    public ArrayList<PackingNote> getPackingNotesForPackingAssistant(Transaction trans, RouteControl routeControl, long statusID, long plantDepartmentID)
            throws ServerArchipelException {
        // Only the route control's key is used. Ordered by stop, then note number.
        return loadNotes(trans, "select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? and STATUS_ID = ? and PLANTDEPARTMENT_ID = ? "
                + "and INPROCESSWORKSTATION_ID is null order by STOPNUMBER, NOTENUMBER", routeControl.getID(), statusID, plantDepartmentID);
    }

    /** Fills the note for the packing assistant: all of it with its lines in the language, and its distribution point with department and customer. */
    public void fillPackingNotesForPackingAssistant(Transaction trans, PackingNote pn, long languageID, long plantDepartmentID) throws ServerArchipelException {
        // load fills the note in full. readPrintNotes then supplies distribution point, department
        // and customer with their numbers and names, which replace those load set.
        load(trans, pn);
        ArrayList<PackingNote> printed = readPrintNotes(trans, "PN.PACKINGNOTE_ID = ?", "PN.NOTENUMBER", pn.getID());
        if (!printed.isEmpty()) {
            PackingNote p = printed.get(0);
            // Links the customer to the department, so note, department and customer share one
            // object.
            p.getDepartment().setCustomer(p.getCustomer());
            pn.setDistributionPoint(p.getDistributionPoint());
            pn.setDepartment(p.getDepartment());
            pn.setCustomer(p.getCustomer());
        }
        // The lines are replaced by the print lines in the session language.
        loadPrintLines(trans, pn);
    }

    /**
     * On complete settlement of the route control, its notes that are still new or in progress
     * (status PN/10, PN/20) are processed with the delivery note processing.
     */
    public void processDeliveryNotesOnCompleteSettlement(Transaction trans, long routeControlID, Date deliveryDate, DeliveryNoteProcessing dnp)
            throws ServerArchipelException {
        // Two status subqueries, each with its own parameter pair in text order.
        ArrayList<PackingNote> notes = loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ? and (PN.STATUS_ID in ("
                + STATUS_OF_CODE + ") or PN.STATUS_ID in (" + STATUS_OF_CODE + ")) order by PN.NOTENUMBER", routeControlID, "PN", "10", "PN", "20");
        for (PackingNote pn : notes) {
            try {
                // Each note is processed with the plant of the session's current business unit. A
                // ServerArchipelException stops the loop and reaches the caller; any other
                // exception goes to handle, and the loop goes on only if handle returns.
                dnp.processDeliveryNote(trans, pn.getID(), getSession().getCurrentBusinessUnit().getPlant(), false, false);
            } catch (ServerArchipelException e) {
                throw e;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // bag tags, wiper boxes, automatic replacement

    /** The bag tags of the notes the condition selects (PN, DP, D, C, R, PDP as in readPrintNotes), each with its note. */
    private ArrayList readBagTags(Transaction trans, String where, String orderBy, Object... params) throws ServerArchipelException {
        // Only notes with at least one bag tag are read. The condition is appended to the caller's
        // where clause and has no parameters of its own, so params need no change.
        ArrayList<PackingNote> notes = readPrintNotes(trans, where + " and exists (select 1 from BAGTAG BT where BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)",
                orderBy, params);
        ArrayList bagTags = new ArrayList();
        for (PackingNote pn : notes) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // One bag tag query per note.
                stmt = trans.getConnection().prepareStatement("select BAGTAG_ID, PRIMARYID, STATUS, EXTRABAG, STOP_ID, DELIVERYDATE from BAGTAG "
                        + "where PACKINGNOTE_ID = ? order by PRIMARYID");
                stmt.setLong(1, pn.getID());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    BagTag bt = new BagTag(rs.getLong(1));
                    bt.setPrimaryID(rs.getString(2));
                    bt.setStatus(rs.getInt(3));
                    // 'Y' marks an extra bag; any other value, NULL included, is false.
                    bt.setExtraBag("Y".equals(rs.getString(4)));
                    long stopID = rs.getLong(5);
                    // A bag tag without its own stop takes the note's stop.
                    bt.setStop(rs.wasNull() ? pn.getStop() : new Stop(stopID));
                    bt.setDeliveryDate(rs.getDate(6));
                    bt.setPackingNote(pn);
                    bt.setDistributionPoint(pn.getDistributionPoint());
                    bt.setRoute(pn.getRoute());
                    bagTags.add(bt);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
        return bagTags;
    }

    /** The bag tags of the route control's notes packed in the plant departments coded from from to to (null: no bound). */
    public ArrayList getBagTagsForRouteControl(Transaction trans, RouteControl routeControl, String from, String to) throws ServerArchipelException {
        ArrayList routeControls = new ArrayList();
        // Wraps the one route control in a list.
        routeControls.add(routeControl);
        return getBagTagsForRouteControls(trans, routeControls, from, to);
    }

    /** The bag tags of the notes of the route controls (keys or RouteControl objects) packed in the plant departments coded from from to to. */
    public ArrayList getBagTagsForRouteControls(Transaction trans, ArrayList routeControls, String from, String to) throws ServerArchipelException {
        if (routeControls == null || routeControls.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // Keys first, then the optional bounds, then the status parameters.
        StringBuilder where = new StringBuilder("PN.ROUTECONTROL_ID in ").append(inList(routeControls, params));
        if (from != null && from.length() > 0) {
            where.append(" and PDP.CODE >= ?");
            params.add(from);
        }
        if (to != null && to.length() > 0) {
            where.append(" and PDP.CODE <= ?");
            params.add(to);
        }
        where.append(" and ").append(NOT_CANCELLED);
        params.add("PN");
        params.add("40");
        return readBagTags(trans, where.toString(), "PN.ROUTECONTROL_ID, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
    }

    /**
     * The bag tags of the notes (keys); from the generation of the notes only those of notes still
     * new (status PN/10).
     */
    public ArrayList getBagTagsForPackingNotes(Transaction trans, ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder where = new StringBuilder("PN.PACKINGNOTE_ID in ").append(inList(packingNoteIDs, params));
        // From the generation, only notes still new are taken.
        if (fromGeneration) {
            where.append(" and PN.STATUS_ID in (" + STATUS_OF_CODE + ")");
            params.add("PN");
            params.add("10");
        }
        return readBagTags(trans, where.toString(), "R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
    }

    /** A line of a wiper box is one of a product marked as wiper box (PRODUCT.WIPERBOX = 'Y'). */
    private static final String WIPER_LINE = "select 1 from PACKINGNOTELINE PNL, PRODUCT P where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
            + "and P.PRODUCT_ID = PNL.PRODUCT_ID and P.WIPERBOX = 'Y'";

    /** True when the note has a wiper box line; with onlyCountWiperBoxes only when all its lines are wiper boxes. */
    public boolean containsWiperBox(Transaction trans, long packingNoteID, boolean onlyCountWiperBoxes) throws ServerArchipelException {
        // With onlyCountWiperBoxes, a line whose product has a NULL WIPERBOX counts, through nvl,
        // as not a wiper box.
        return StatementPDHelper.selectLong(trans, "select count(*) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and exists (" + WIPER_LINE + ")"
                + (onlyCountWiperBoxes ? " and not exists (select 1 from PACKINGNOTELINE PNL, PRODUCT P where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                        + "and P.PRODUCT_ID = PNL.PRODUCT_ID and nvl(P.WIPERBOX, 'N') <> 'Y')" : ""), packingNoteID) > 0;
    }

    /** The notes (keys) with wiper box lines, each with only those lines. */
    private ArrayList<PackingNote> getWiperNotes(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList<PackingNote>();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID in " + in + " and exists (" + WIPER_LINE + ")",
                "R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
        for (PackingNote pn : notes) {
            loadPrintLines(trans, pn);
            // The wiper product keys are read again for each note and used to keep only the wiper
            // lines.
            ArrayList<Long> wiperProducts = StatementPDHelper.selectLongs(trans, "select PRODUCT_ID from PRODUCT where WIPERBOX = 'Y'");
            ArrayList<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
            for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                // The product key is boxed and compared through contains.
                if (wiperProducts.contains(pnl.getProduct().getID())) {
                    lines.add(pnl);
                }
            }
            // The note keeps only its wiper lines, so later sums see wiper boxes alone.
            pn.setAllPackingNoteLines(lines);
        }
        return notes;
    }

    /** The notes (keys) with wiper boxes and their wiper box lines, for one sticker per note. */
    public ArrayList getPackingNotesForWiperStickerBNL(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        return getWiperNotes(trans, packingNoteIDs);
    }

    /** The notes (keys) with wiper boxes, a note for each wiper box delivered, for one sticker per box. */
    public ArrayList getPackingNotesForWiperStickerBDE(Transaction trans, ArrayList packingNoteIDs) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        for (PackingNote pn : getWiperNotes(trans, packingNoteIDs)) {
            int boxes = 0;
            for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                // Sums the delivered amounts of the wiper lines: lines of 2 and 3 put the same
                // note object into the result 5 times.
                boxes += pnl.getDeliveredAmount();
            }
            for (int i = 0; i < boxes; i++) {
                result.add(pn);
            }
        }
        return result;
    }

    /**
     * Automatic replacement: the lines of the route controls' notes (keys or RouteControl
     * objects) that are still new (status PN/10) are to deliver their standard quantity plus their
     * automatic replacement quantity.
     */
    public void automaticReplacementUnitex(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        if (routeControls == null || routeControls.isEmpty()) {
            return;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // Audit values first, then the route control keys, then the status parameters, in text
        // order.
        params.add(trans.getSysUserID());
        params.add(new Timestamp(System.currentTimeMillis()));
        String in = inList(routeControls, params);
        params.add("PN");
        params.add("10");
        // Only lines with a non-zero replacement quantity change. Standard 20 and replacement 5
        // set 25 to deliver, and a negative replacement lowers the amount.
        StatementPDHelper.update(trans, "update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = nvl(STANDARDAMOUNT, 0) + nvl(AUTOREPLACEMENTQTY, 0), SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where nvl(AUTOREPLACEMENTQTY, 0) <> 0 and PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID in " + in
                + " and PN.STATUS_ID in (" + STATUS_OF_CODE + "))", params.toArray());
    }

    // ------------------------------------------------------------------------------------------
    // linen smoothener

    /** The pre-packing notes the criteria select, as the linen smoothener lists them. */
    public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<DTOPackingNote> result = new ArrayList<DTOPackingNote>();
        ArrayList ids = new ArrayList();
        // The criteria pick the notes, and their keys then feed readPrintNotes for the customer
        // columns. The order becomes customer number, then note number.
        for (Object o : getCollection(trans, sc)) {
            ids.add(Long.valueOf(((PackingNote) o).getID()));
        }
        if (ids.isEmpty()) {
            return result;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(ids, params);
        for (PackingNote pn : readPrintNotes(trans, "PN.PACKINGNOTE_ID in " + in, "C.CUSTOMERNUMBER, PN.NOTENUMBER", params.toArray())) {
            DTOPackingNote dto = new DTOPackingNote(pn.getID());
            dto.setNoteNumber(pn.getNoteNumber());
            dto.setDeliveryDate(pn.getDeliveryDate());
            dto.setCustomerID(pn.getCustomer().getID());
            dto.setCustomerNumber(pn.getCustomer().getNumber());
            dto.setCustomerName(pn.getCustomer().getName());
            dto.setOrigin(pn.getOrigin());
            dto.setRemark(pn.getRemark());
            result.add(dto);
        }
        return result;
    }

    /**
     * Per product and size of the pre-packing notes (keys): the quantity to deliver, the part of
     * it on notes that may not be reduced (reduce factor 0), and -999 as available quantity (not
     * known here).
     */
    public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(Transaction trans, ArrayList<Long> prePackingNoteIDs,
            SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<DTOLinenSmoothenerQuantities> result = new ArrayList<DTOLinenSmoothenerQuantities>();
        if (prePackingNoteIDs == null || prePackingNoteIDs.isEmpty()) {
            return result;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(prePackingNoteIDs, params);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inner join to size leaves out lines without a size. The second sum counts only
            // notes whose reduce factor is 0 or NULL: two notes of 10, one of them with factor 0,
            // give 20 to deliver and 10 not reducible.
            stmt = trans.getConnection().prepareStatement("select P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, sum(nvl(PNL.TOBEDELIVEREDAMOUNT, 0)), "
                    + "sum(case when nvl(PN.REDUCEFACTOR, 0) = 0 then nvl(PNL.TOBEDELIVEREDAMOUNT, 0) else 0 end) "
                    + "from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID "
                    + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID where PN.PACKINGNOTE_ID in " + in
                    + " group by P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE order by P.CODE, SD.CODE");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                DTOLinenSmoothenerQuantities dto = new DTOLinenSmoothenerQuantities();
                dto.setProductID(rs.getLong(1));
                dto.setProductCode(rs.getString(2));
                dto.setSizeID(rs.getLong(3));
                dto.setSizeCode(rs.getString(4));
                dto.setQtyToDeliver(rs.getInt(5));
                dto.setQtyNotReducible(rs.getInt(6));
                dto.setQtyAvailable(-999);
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The customers (numbers, separated by ", ") of the pre-packing notes whose reduce factor does
     * not fit the default: outside 0 to 4, or, when the default works without factors (above 4),
     * a factor from 1 to 3. Null when all fit.
     */
    public String getCustomerWithWrongReduceFactor(Transaction trans, ArrayList<Long> prePackingNoteIDs, int defaultReduceFactor) throws ServerArchipelException {
        if (prePackingNoteIDs == null || prePackingNoteIDs.isEmpty()) {
            return null;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(prePackingNoteIDs, params);
        // Outside 0 to 4 is always wrong, and with a default above 4 factors 1 to 3 are wrong too.
        // Default 5 passes factors 0 and 4 but fails 2 and 7; default 3 fails only 7.
        String wrong = defaultReduceFactor > 4 ? "nvl(PN.REDUCEFACTOR, 0) between 1 and 3 or nvl(PN.REDUCEFACTOR, 0) not between 0 and 4"
                : "nvl(PN.REDUCEFACTOR, 0) not between 0 and 4";
        ArrayList<Long> numbers = StatementPDHelper.selectLongs(trans, "select distinct C.CUSTOMERNUMBER from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C "
                + "where PN.PACKINGNOTE_ID in " + in + " and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
                + "and C.CUSTOMER_ID = D.CUSTOMER_ID and (" + wrong + ") order by C.CUSTOMERNUMBER", params.toArray());
        if (numbers.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Long n : numbers) {
            // Numbers are joined with ", " in ascending order.
            sb.append(sb.length() == 0 ? "" : ", ").append(n);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // email

    /**
     * The notes to send by email: those of the list (keys), or else the processed notes (status
     * PN/30) of the plant not sent yet whose department takes its delivery notes by email; with
     * the department's contact person as addressee.
     */
    public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(Transaction trans, long plantID, ArrayList packingNoteIDs)
            throws ServerArchipelException {
        ArrayList<SendReportsByEmail.POEmailEntity> result = new ArrayList<SendReportsByEmail.POEmailEntity>();
        ArrayList<Object> params = new ArrayList<Object>();
        String where;
        // A given list, even an empty one, means that list only, and an empty one returns at once.
        // Null means the automatic selection.
        if (packingNoteIDs != null) {
            if (packingNoteIDs.isEmpty()) {
                return result;
            }
            where = "PN.PACKINGNOTE_ID in " + inList(packingNoteIDs, params);
        } else {
            where = "PN.STATUS_ID in (" + STATUS_OF_CODE + ") and nvl(PN.EMAILSTATUS, 0) = 0 and D.DELNOTETOEMAIL = 'Y' "
                    + "and PN.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where PLANT_ID = ?)";
            // Status parameters, then the plant, in text order.
            params.add("PN");
            params.add("30");
            params.add(plantID);
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A left join to the contact person, so notes whose department has none still come
            // back, with 0 and nulls in those fields.
            stmt = trans.getConnection().prepareStatement("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, CP.CONTACTPERSONNUMBER, CP.NAME, "
                    + "CP.EMAIL, D.DELNOTETOEMAIL, PN.ORIGIN from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                    + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
                    + "left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = D.CONTACTPERSON_ID where " + where + " order by C.CUSTOMERNUMBER, PN.NOTENUMBER");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The department's email flag is passed as a boolean, 'Y' being true.
                result.add(new SendReportsByEmail.POEmailEntity(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getLong(5), rs.getString(6),
                        rs.getString(7), "Y".equals(rs.getString(8)), rs.getInt(9)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // further selections

    /** The note with what its order form shows: header, customer address and lines; null when there is none. */
    public PackingNote loadInfoForOrderForm(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Reads the single note in print form; the sticker fields and the print lines follow.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID = ?", "PN.NOTENUMBER", packingNoteID);
        if (notes.isEmpty()) {
            return null;
        }
        loadStickerInfo(trans, notes.get(0));
        loadPrintLines(trans, notes.get(0));
        return notes.get(0);
    }

    /** The notes (keys) for bundle printing, by route, stop and note number; with loadCustomers with the customer's visit address. */
    public ArrayList getBundlePackingNotes(Transaction trans, ArrayList packingNoteIDs, boolean loadCustomers) throws ServerArchipelException {
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return new ArrayList();
        }
        ArrayList<Object> params = new ArrayList<Object>();
        String in = inList(packingNoteIDs, params);
        // Ordered by route, stop and note number.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.PACKINGNOTE_ID in " + in, "R.ROUTENUMBER, PN.STOPNUMBER, PN.NOTENUMBER", params.toArray());
        if (loadCustomers) {
            for (PackingNote pn : notes) {
                loadStickerInfo(trans, pn);
            }
        }
        return notes;
    }

    /** The customer's notes (of the delivery point, > 0) in one of the statuses (codes of type PN), by delivery date and number. */
    private ArrayList<PackingNote> notesOfCustomerInStatus(Transaction trans, long customerID, long deliveryPointID, String extraCondition, Object[] extraParams,
            String... statusCodes) throws ServerArchipelException {
        ArrayList<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select PN.PACKINGNOTE_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
                + "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and (");
        params.add(customerID);
        // Two parameters per code: codes 10 and 20 add PN, 10, PN, 20.
        for (int i = 0; i < statusCodes.length; i++) {
            sql.append(i == 0 ? "" : " or ").append("PN.STATUS_ID in (" + STATUS_OF_CODE + ")");
            params.add("PN");
            params.add(statusCodes[i]);
        }
        sql.append(")");
        if (deliveryPointID > 0) {
            sql.append(" and PN.DELIVERYPOINT_ID = ?");
            params.add(deliveryPointID);
        }
        // extraCondition is pasted as SQL. Its values must be in extraParams in the order of its ?
        // marks, and they are added after the delivery point.
        if (extraCondition != null) {
            sql.append(" and ").append(extraCondition);
            for (Object p : extraParams) {
                params.add(p);
            }
        }
        sql.append(" order by PN.DELIVERYDATE, PN.NOTENUMBER");
        return loadNotes(trans, sql.toString(), params.toArray());
    }

    /** The customer's notes (of the delivery point, > 0) that are still new or in progress (status PN/10, PN/20). */
    public ArrayList getOutstandingNotes(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {
        return notesOfCustomerInStatus(trans, customerID, deliveryPointID, null, null, "10", "20");
    }

    /** The customer's processed notes (of the delivery point, > 0) that are not (fully) invoiced. */
    public ArrayList getOutstandingNotInvoicedNotes(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {
        // An empty array, since the condition has no ? marks.
        return notesOfCustomerInStatus(trans, customerID, deliveryPointID, "nvl(PN.INVOICESTATUS, 0) < 2", new Object[0], "30");
    }

    /** The note with what its container labels show; null when there is none. */
    public PackingNote getPackingNoteInfoForPrintingContainerLabels(Transaction trans, long packingNoteID) throws ServerArchipelException {
        // Same result as the container sticker read.
        return getPackingNoteForContainerStickerLST(trans, packingNoteID);
    }

    /**
     * What the hand-held shows of the stop's deliveries on the route control: a line per note
     * that is not cancelled, "note number;customer number;customer name;cases", the cases being
     * the theoretical weight delivered divided by the weight per case, rounded up.
     */
    public String getDelInfoForPDAEU(Transaction trans, Stop stop, Plant plant, RouteControl routeControl, double weightPerCase) throws ServerArchipelException {
        StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Left joins to lines and products, so a note without lines still gives a row with
            // weight 0 through nvl.
            stmt = trans.getConnection().prepareStatement("select PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, sum(nvl(PNL.DELIVEREDAMOUNT, 0) * nvl(P.THEORETICALWEIGHT, 0)) "
                    + "from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
                    + "join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID left outer join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                    + "left outer join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID where PN.STOP_ID = ? and PN.ROUTECONTROL_ID = ? and " + NOT_CANCELLED
                    + " group by PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME order by PN.NOTENUMBER");
            // Stop, route control, then the two NOT_CANCELLED parameters.
            bind(stmt, new Object[] { stop.getID(), routeControl.getID(), "PN", "40" });
            rs = stmt.executeQuery();
            while (rs.next()) {
                double weight = rs.getDouble(4);
                // Cases round up: a weight of 23 at 10 per case gives 3. A weight per case of 0 or
                // less gives 0 cases.
                long cases = weightPerCase > 0 ? (long) Math.ceil(weight / weightPerCase) : 0;
                // Semicolons in the name become spaces, and each row ends with a line feed.
                sb.append(rs.getLong(1)).append(';').append(rs.getLong(2)).append(';').append(nvl(rs.getString(3)).replace(';', ' ')).append(';').append(cases)
                        .append("\n");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sb.toString();
    }

    /** The note's number, delivery date and distribution point for the hand-held when it is a note of the customer; null otherwise. */
    public PackingNoteStruct getNoteNumber_PDAInfo(Transaction trans, long customerID, long packingNoteID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The customer check is part of the query, so a note of another customer gives no row
            // and null.
            stmt = trans.getConnection().prepareStatement("select PN.NOTENUMBER, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, "
                    + "DEPARTMENT D where PN.PACKINGNOTE_ID = ? and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID "
                    + "and D.CUSTOMER_ID = ?");
            bind(stmt, new Object[] { packingNoteID, customerID });
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            PackingNoteStruct struct = new PackingNoteStruct();
            struct.setPackingNoteID(packingNoteID);
            struct.setNoteNumber(rs.getLong(1));
            struct.setDeliveryDate(rs.getDate(2));
            struct.setDistributionPointID(rs.getLong(3));
            return struct;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The notes of the route that are still new (status PN/10), for the pick list of the residential stock centre. */
    public ArrayList getCollectionFromVCreatePickListRscPnas(Transaction trans, long routeID) throws ServerArchipelException {
        // Ordered by stop, then note number, each note loaded in full.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTE_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ") "
                + "order by PN.STOPNUMBER, PN.NOTENUMBER", routeID, "PN", "10");
    }

    /** As getCollectionFromVCreatePickListRscPnas, only the notes packed in the plant that delivers. */
    public ArrayList getCollectionFromVCreatePickListRscPnps(Transaction trans, long routeID, long deliveryPlantID) throws ServerArchipelException {
        // Inner join to the plant department, so notes without one are left out.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, PLANTDEPARTMENT PDP where PN.ROUTE_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE
                + ") and PDP.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID and PDP.PLANT_ID = ? order by PN.STOPNUMBER, PN.NOTENUMBER", routeID, "PN", "10",
                deliveryPlantID);
    }

    /** The processed notes (status PN/30) that are not (fully) invoiced. */
    public ArrayList getPackingNotesForInvoices(Transaction trans) throws ServerArchipelException {
        // Spans all customers, and every note is loaded in full.
        return loadNotes(trans, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.STATUS_ID in (" + STATUS_OF_CODE + ") and nvl(PN.INVOICESTATUS, 0) < 2 "
                + "order by PN.DELIVERYDATE, PN.NOTENUMBER", "PN", "30");
    }

    /** The notes of the route control that are not cancelled, by stop, for the route assistant (PDS). */
    public ArrayList getPackingNotesForExportPDS(Transaction trans, long routeControlID) throws ServerArchipelException {
        // Print form, ordered by stop and note number.
        return readPrintNotes(trans, "PN.ROUTECONTROL_ID = ? and " + NOT_CANCELLED, "PN.STOPNUMBER, PN.NOTENUMBER", routeControlID, "PN", "40");
    }

    /** The notes the criteria select that are packed in the plant. */
    public ArrayList<PackingNote> getPackingNotesForWeb(Transaction trans, SelectionCriteria sc, long plantID) throws ServerArchipelException {
        // Filters in memory after the whole selection is loaded. Notes without a plant department
        // never pass.
        ArrayList<Long> plantDepartments = StatementPDHelper.selectLongs(trans, "select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where PLANT_ID = ?", plantID);
        ArrayList<PackingNote> result = new ArrayList<PackingNote>();
        for (Object o : getCollection(trans, sc)) {
            PackingNote pn = (PackingNote) o;
            if (pn.getPlantDepartment() != null && plantDepartments.contains(pn.getPlantDepartment().getID())) {
                result.add(pn);
            }
        }
        return result;
    }

    /**
     * Archives the processed notes (status PN/30) of the plant that are not archived yet as PDF
     * with the process; each archived note is marked and committed.
     */
    public void exportToSaperionPDFArchiving(Transaction trans, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
        // A NULL PDFARCHIVED counts as not archived. PDP is readPrintNotes' left-joined plant
        // department, so a note without one never matches the plant.
        ArrayList<PackingNote> notes = readPrintNotes(trans, "PN.STATUS_ID in (" + STATUS_OF_CODE + ") and nvl(PN.PDFARCHIVED, 'N') = 'N' "
                + "and PDP.PLANT_ID = ?", "PN.NOTENUMBER", "PN", "30", plantID);
        for (PackingNote pn : notes) {
            process.exportPackingNote(pn);
            StatementPDHelper.update(trans, "update PACKINGNOTE set PDFARCHIVED = 'Y' where PACKINGNOTE_ID = ?", pn.getID());
            // Committing after each note keeps its mark even when a later note fails to export.
            trans.commit();
        }
    }

    /**
     * The days the route control's stop was visited: per delivery date (java.sql.Date) the number
     * of notes delivered at the stop's route stop, of the department (> 0).
     */
    public HashMap getVisitedDays(Transaction trans, long stopID, long routeControlID, long plantID, long departmentID) throws ServerArchipelException {
        HashMap days = new HashMap();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Every stop sharing the given stop's route stop counts, so days under other stops of
            // that route stop are found. departmentID is bound twice for the (? <= 0 or ...) form.
            stmt = trans.getConnection().prepareStatement("select PN.DELIVERYDATE, count(*) from PACKINGNOTE PN, STOP S, STOP S2, DISTRIBUTIONPOINT DP "
                    + "where S.STOP_ID = ? and S2.ROUTESTOP_ID = S.ROUTESTOP_ID and PN.STOP_ID = S2.STOP_ID and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                    + "and (? <= 0 or DP.DEPARTMENT_ID = ?) group by PN.DELIVERYDATE order by PN.DELIVERYDATE");
            bind(stmt, new Object[] { stopID, departmentID, departmentID });
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The keys are the dates the driver returns, and the values are the note counts
                // per day as Long.
                days.put(rs.getDate(1), Long.valueOf(rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return days;
    }

    /** The key of a note of the distribution point still new (status PN/10) packed in the plant, or -1. */
    public long existsPackingNoteForDistribPoint(Transaction trans, long distributionPointID, long plantID) throws ServerArchipelException {
        // The lowest key among the new notes packed in the plant.
        return StatementPDHelper.selectLong(trans, "select min(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, PLANTDEPARTMENT PDP where PN.DISTRIBUTIONPOINT_ID = ? "
                + "and PDP.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID and PDP.PLANT_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ")", distributionPointID, plantID,
                "PN", "10");
    }

    /** The note of the plant department the workstation has in process, or null. */
    public PackingNote getPNForCRBLWorkstationPlantDep(Transaction trans, long workstationID, long plantDepartmentID) throws ServerArchipelException {
        // The highest key, when the workstation holds several notes of the plant department.
        long id = StatementPDHelper.selectLong(trans, "select max(PACKINGNOTE_ID) from PACKINGNOTE where INPROCESSWORKSTATION_ID = ? and PLANTDEPARTMENT_ID = ?", workstationID,
                plantDepartmentID);
        if (id <= 0) {
            return null;
        }
        PackingNote pn = new PackingNote(id);
        loadInfo(trans, pn);
        return pn;
    }

    /** The days (java.sql.Date) in the period with notes at the delivery point that are not in the status given (key). */
    public ArrayList getVisitedDaysForDeliveryPoint(Transaction trans, long deliveryPointID, Date fromDate, Date toDate, long excludedStatusID)
            throws ServerArchipelException {
        ArrayList days = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nvl with -1 keeps notes without a status. The distinct days come back ascending.
            stmt = trans.getConnection().prepareStatement("select distinct DELIVERYDATE from PACKINGNOTE where DELIVERYPOINT_ID = ? and DELIVERYDATE >= ? "
                    + "and DELIVERYDATE <= ? and nvl(STATUS_ID, -1) <> ? order by DELIVERYDATE");
            bind(stmt, new Object[] { deliveryPointID, fromDate, toDate, excludedStatusID });
            rs = stmt.executeQuery();
            while (rs.next()) {
                days.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return days;
    }

    /**
     * The customer's notes in progress (status PN/20) produced after the date, of the
     * distribution point (> 0), other than the two notes given.
     */
    public ArrayList<PackingNote> getNotesInProgressAfterDate(Transaction trans, long customerID, Date productionDate, long skipID, long distributionPointID,
            long skipID2) throws ServerArchipelException {
        // Without a distribution point the condition becomes "? <= 0", which still takes the
        // value, so the parameter array keeps four entries: -1 binds -1 <= 0, which is true.
        return notesOfCustomerInStatus(trans, customerID, -1L, "PN.PRODUCTIONDATE > ? and PN.PACKINGNOTE_ID <> ? and PN.PACKINGNOTE_ID <> ?"
                + (distributionPointID > 0 ? " and PN.DISTRIBUTIONPOINT_ID = ?" : " and ? <= 0"), new Object[] { productionDate, skipID, skipID2, distributionPointID },
                "20");
    }

    /**
     * One entry per line of today's notes of the company's plants (business unit code): what is
     * delivered at the stop and what of the article is still to be picked up there (outstanding
     * straight even returns of the stop).
     */
    public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(Transaction trans, String company) throws ServerArchipelException {
        List<DeliveryPickUpDTO> result = new ArrayList<DeliveryPickUpDTO>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The pick-up quantity is a correlated sum of STRAIGHTEVENRETURN rows of the same
            // stop, distribution point, product, size and finishing method in one status, and
            // coalesce gives 0 when none match. The equality tests drop rows where size or
            // finishing method is NULL.
            stmt = trans.getConnection().prepareStatement("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.STOP_ID, PN.DISTRIBUTIONPOINT_ID, PNL.PRODUCT_ID, "
                    + "PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PNL.DELIVEREDAMOUNT, (select coalesce(sum(SER.QTYEXPECTED), 0) from STRAIGHTEVENRETURN SER "
                    + "where SER.STOP_ID = PN.STOP_ID and SER.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and SER.PRODUCT_ID = PNL.PRODUCT_ID "
                    + "and SER.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and SER.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID and SER.STATUS_ID in (" + STATUS_OF_CODE + ")) "
                    + "from PACKINGNOTE PN, PACKINGNOTELINE PNL, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID and BU.CODE = ? "
                    + "and PN.DELIVERYDATE = ? and PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID order by PN.STOPNUMBER, PN.NOTENUMBER, PNL.PACKINGNOTELINE_ID");
            // The subquery's status type and code come first because its ? marks precede the
            // others; then the business unit code and today's date.
            bind(stmt, new Object[] { "SR", "10", company, new Date(System.currentTimeMillis()) });
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPickUpDTO dto = new DeliveryPickUpDTO();
                dto.setPackingNoteID(rs.getLong(1));
                dto.setNoteNumber(rs.getLong(2));
                dto.setStopID(rs.getLong(3));
                dto.setDistributionPointID(rs.getLong(4));
                dto.setProductID(rs.getLong(5));
                dto.setSizeDefinitionID(rs.getLong(6));
                dto.setFinishingMethodID(rs.getLong(7));
                dto.setDeliveredAmount(rs.getInt(8));
                dto.setQtyToPickUp(rs.getInt(9));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * The contents of the line's pack (its product) active on the note's delivery date, each with
     * the quantity the line delivers of it (pack amount times delivered amount).
     */
    public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(Transaction trans, PackingNoteLine pnl) throws SQLException {
        ArrayList<RecallPNLCBean> result = new ArrayList<RecallPNLCBean>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // PC.PACK_ID is matched with the line's product, so only products that are packs have
            // contents. A content is valid from DATEACTIVE inclusive to DATEINACTIVE exclusive,
            // and 3 per pack on a line delivering 4 gives 12.
            stmt = trans.getConnection().prepareStatement("select PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID, PC.AMOUNT * PNL.DELIVEREDAMOUNT "
                    + "from PACKCONTENTS PC, PACKINGNOTELINE PNL, PACKINGNOTE PN where PNL.PACKINGNOTELINE_ID = ? and PC.PACK_ID = PNL.PRODUCT_ID "
                    + "and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and (PC.DATEACTIVE is null or PC.DATEACTIVE <= PN.DELIVERYDATE) "
                    + "and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > PN.DELIVERYDATE) order by PC.PACKSEQUENCE, PC.PACKCONTENTS_ID");
            stmt.setLong(1, pnl.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                RecallPNLCBean bean = new RecallPNLCBean();
                bean.setPackingNoteLineID(pnl.getID());
                bean.setProductID(rs.getLong(1));
                bean.setSizeDefinitionID(rs.getLong(2));
                bean.setFinishingMethodID(rs.getLong(3));
                // Each bean carries the line key, so it can be stored back with the update or
                // insert below.
                bean.setQuantity(rs.getInt(4));
                result.add(bean);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Stores the quantity of the content in the line's content row; returns how many rows changed (0: there is none yet). */
    public int updatePackContentsForCreatePackingNote(Transaction trans, RecallPNLCBean old) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // The row is found by line, product, size and finishing method. 0 rows updated tells
            // the caller to insert instead.
            stmt = trans.getConnection().prepareStatement("update PACKINGNOTELINECONTENT set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ? "
                    + "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?");
            bind(stmt, new Object[] { old.getQuantity(), trans.getSysUserID(), new Timestamp(System.currentTimeMillis()), old.getPackingNoteLineID(), old.getProductID(),
                    old.getSizeDefinitionID(), old.getFinishingMethodID() });
            return stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /** Adds the content row of the line with its quantity. */
    public void insertPackContentsForCreatePackingNote(Transaction trans, RecallPNLCBean old) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("insert into PACKINGNOTELINECONTENT (PACKINGNOTELINECONTENT_ID, PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)");
            // Draws a key from getTableNextID for each insert. The audit columns take the
            // transaction's user and the current time.
            bind(stmt, new Object[] { getTableNextID(trans, "PACKINGNOTELINECONTENT"), old.getPackingNoteLineID(), old.getProductID(), old.getSizeDefinitionID(),
                    old.getFinishingMethodID(), old.getQuantity(), trans.getSysUserID(), new Timestamp(System.currentTimeMillis()) });
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The customer's notes that are not (fully) invoiced, delivered from the date, of the active
     * company (invoice business unit, > 0) and of any route control; correction notes only with
     * showCredits.
     */
    public ArrayList getNotInvoicedNotesAlsoFromOtherRC(Transaction trans, long customerID, ArrayList addressIDs, long activeCompanyID, long plantID, Date fromDate,
            boolean showCredits, boolean isFirstEuroPrinting, boolean aggregateBulkNotDelivered, boolean aggregateTransportArticle) throws ServerArchipelException {
        // Correction notes are left out unless showCredits is set. No route control filter
        // applies, so notes of every route control come back.
        return findNotInvoicedNotes(trans, customerID, null, activeCompanyID, -1L, fromDate, null, showCredits ? 0 : ORIGIN_CORRECTION, true, null);
    }

    // ------------------------------------------------------------------------------------------
    // linen assistant

    /** A header per note of the customer's last delivery date. */
    public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        List<LAPackingNoteHeaderDTO> result = new ArrayList<LAPackingNoteHeaderDTO>();
        // The note's date must equal the latest delivery date of any note, in any status, of its
        // distribution point. A distribution point whose latest note is not processed gives
        // nothing.
        ArrayList<PackingNote> notes = notesOfCustomerInStatus(trans, customerID, -1L, "PN.DELIVERYDATE = (select max(P2.DELIVERYDATE) from PACKINGNOTE P2 "
                + "where P2.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID)", new Object[0], "30");
        for (PackingNote pn : notes) {
            result.add(toHeader(pn));
        }
        return result;
    }

    /**
     * A note without a distribution point gets -1 as its key in the header.
     */
    private static LAPackingNoteHeaderDTO toHeader(PackingNote pn) {
        LAPackingNoteHeaderDTO dto = new LAPackingNoteHeaderDTO();
        dto.setPackingNoteID(pn.getID());
        dto.setNoteNumber(pn.getNoteNumber());
        dto.setDeliveryDate(pn.getDeliveryDate());
        dto.setDistributionPointID(pn.getDistributionPoint() == null ? -1L : pn.getDistributionPoint().getID());
        dto.setOrigin(pn.getOrigin());
        return dto;
    }

    /** The customer's last two delivery dates of processed notes (status PN/30) packed in the plant, latest first. */
    public List<Date> getLastTwoDeliveryDaysForCustomer(Transaction trans, long customerID, long plantID) throws ServerArchipelException {
        List<Date> days = new ArrayList<Date>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Distinct dates, newest first, read until two are held.
            stmt = trans.getConnection().prepareStatement("select distinct PN.DELIVERYDATE from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, PLANTDEPARTMENT PDP "
                    + "where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
                    + "and PDP.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID and PDP.PLANT_ID = ? and PN.STATUS_ID in (" + STATUS_OF_CODE + ") "
                    + "order by PN.DELIVERYDATE desc");
            bind(stmt, new Object[] { customerID, plantID, "PN", "30" });
            rs = stmt.executeQuery();
            while (rs.next() && days.size() < 2) {
                days.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return days;
    }

    /** A header per processed note of the customer on either of the two delivery dates. */
    public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(Transaction trans, Date actualDeliveryDate, Date otherActualDeliveryDate,
            long customerID, long plantID) throws ServerArchipelException {
        List<LAPackingNoteHeaderDTO> result = new ArrayList<LAPackingNoteHeaderDTO>();
        ArrayList<PackingNote> notes = notesOfCustomerInStatus(trans, customerID, -1L, "(PN.DELIVERYDATE = ? or PN.DELIVERYDATE = ?)",
                new Object[] { actualDeliveryDate, otherActualDeliveryDate != null ? otherActualDeliveryDate : actualDeliveryDate }, "30");
        for (PackingNote pn : notes) {
            result.add(toHeader(pn));
        }
        return result;
    }

    /** An item per line of the customer's notes (keys). */
    public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(Transaction trans, long customerID, ArrayList packingNoteIDs)
            throws ServerArchipelException {
        List<LAPackingNoteItemDTO> result = new ArrayList<LAPackingNoteItemDTO>();
        if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
            return result;
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The IN list comes first, then the customer, in text order.
        String in = inList(packingNoteIDs, params);
        params.add(customerID);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = trans.getConnection().prepareStatement("select PNL.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID, PNL.PRODUCT_ID, P.CODE, PNL.SIZEDEFINITION_ID, "
                    + "PNL.FINISHINGMETHOD_ID, PNL.DELIVEREDAMOUNT from PACKINGNOTELINE PNL, PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT D, PRODUCT P "
                    + "where PNL.PACKINGNOTE_ID in " + in + " and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID "
                    + "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and P.PRODUCT_ID = PNL.PRODUCT_ID order by PNL.PACKINGNOTE_ID, PNL.PACKINGNOTELINE_ID");
            bind(stmt, params.toArray());
            rs = stmt.executeQuery();
            while (rs.next()) {
                LAPackingNoteItemDTO dto = new LAPackingNoteItemDTO();
                dto.setPackingNoteID(rs.getLong(1));
                dto.setPackingNoteLineID(rs.getLong(2));
                dto.setProductID(rs.getLong(3));
                dto.setProductCode(rs.getString(4));
                dto.setSizeDefinitionID(rs.getLong(5));
                dto.setFinishingMethodID(rs.getLong(6));
                dto.setDeliveredAmount(rs.getInt(7));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
