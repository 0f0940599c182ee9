/*
 * Stores residential item scans in RESIDENTIALITEMSCAN and their flags in RESIDENTIALITEMSCANFLAG,
 * and runs the read queries that list, date and trace those scans. The constructor fills the
 * inherited CREATE, STORE, LOAD and REMOVE strings. create, store and loadInfo bind against their
 * placeholder order through createOrStore and setFieldsFromRS, which share one 26-column layout.
 * After each create or store, the hook methods replace all flag rows of the scan by a delete
 * followed by inserts. getCollection joins the scan to its reference tables and appends criteria
 * from getSQLWhere. The property-to-column methods return expressions written against that query's
 * table aliases.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.ResidentialScanFlag;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.ScanFlagVO;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOResidentialItemScan;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring registers it as a repository bean; it specializes PersistenceDelegate for
 * ResidentialItemScan and adds the scan-specific queries of IPDResidentialItemScan.
 */
@Repository
public final class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> implements IPDResidentialItemScan {

    /**
     * All four statements use the same 26 columns in the same order. Any column added or moved
     * here must be moved in createOrStore and setFieldsFromRS too, or values land in the wrong
     * columns.
     */
    public PDResidentialItemScan() {
        // 26 placeholders; the first receives the id that createOrStore draws from getTableNextID.
        CREATE = "insert into RESIDENTIALITEMSCAN (RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, PRIMARYID,  "
                + "CUSTOMER_LINK_ID, CLIENT_ID, DEPARTMENTROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + " STATUS_ID, STAY_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNUMBER, EMPLOYEENUMBER, "
                + " UNIQUERESIDENTIALITEM_LINK_ID, TRANSACTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, "
                + " BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CLIENTDELIVERYNOTELINE_ID) values (?, ?, ?, ?, "
                + " ?, ?, ?, ?, ?, ?, "
                + " ?, ?, ?, ?, ?, ?, ?, ?, "
                + " ?, ?, ?, ?, "
                + " ?, ?, ?, ?)";

        // 27 placeholders: the key column is rewritten with the current id at position 1 and
        // matched again at position 27, so the key itself never changes.
        STORE = "update RESIDENTIALITEMSCAN set RESIDENTIALITEMSCAN_ID = ?, SCANTIMESTAMP = ?, BUSINESSUNIT_ID = ?, PRIMARYID = ?, "
                + "CUSTOMER_LINK_ID = ?, "
                + " CLIENT_ID = ?, DEPARTMENTROOM_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, "
                + " STATUS_ID = ?, STAY_ID = ?, SCANSTATION = ?, ROUTE_ID = ?, YEAR = ?, WEEK = ?, DAYNUMBER = ?, EMPLOYEENUMBER = ?, "
                + " UNIQUERESIDENTIALITEM_LINK_ID = ?, TRANSACTIONTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                + " BATCHNUMBER = ?, CLIENTDELIVERYNOTENUMBER = ?, BATCH_ID = ?, CLIENTDELIVERYNOTELINE_ID = ? "
                + "  where RESIDENTIALITEMSCAN_ID = ?";

        // Returns only the bare scan columns, in exactly the order setFieldsFromRS reads them,
        // with no joins.
        LOAD = "SELECT RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_LINK_ID, "
                + " CLIENT_ID, DEPARTMENTROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, "
                + " STATUS_ID, STAY_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNUMBER, EMPLOYEENUMBER, "
                + " UNIQUERESIDENTIALITEM_LINK_ID, TRANSACTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, "
                + " BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, BATCH_ID, CLIENTDELIVERYNOTELINE_ID "
                + " FROM RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ? ";

        REMOVE = "delete from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
    }

    /**
     * Runs after the insert; createOrStore has already written the new id back into the object, so
     * the flag rows point at the new scan.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, ResidentialItemScan obj) throws ServerArchipelException {
        ResidentialItemScan scan = obj;
        storeAllFlags(trans, scan.getID(), scan.getAllFlags());
    }

    /**
     * Flags are replaced wholesale on every store, so a flag dropped from the object's list is
     * deleted from the table as well.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, ResidentialItemScan obj) throws ServerArchipelException {
        ResidentialItemScan scan = obj;
        storeAllFlags(trans, scan.getID(), scan.getAllFlags());
    }

    /**
     * To correctly retrieve the scanned date, a virtual attribute,
     * GETDATEONLY(SCANTIMESTAMP), could be used. This attribute will be
     * evaluated as well.
     */
    public ArrayList<ResidentialItemScan> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // Builds one joined query, maps each row into a scan with its reference objects partly
        // filled in, then attaches the scan's flags. Column reading is positional, so the select
        // list order and the idx steps below must match one to one.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;

        // Assigned only after executeQuery succeeds, so a failure before that which the handler
        // does not rethrow ends in a null return rather than an empty list.
        ArrayList<ResidentialItemScan> al = null;
        // get the current language
        long languageID = getSession().getCurrentLanguage().getID();
        // The language id is spliced into the description subselects as text rather than bound, so
        // those subselects need no bind calls.
        String strLanguage = String.valueOf(languageID);

        try {
            // Finishing method, route and department room are outer joined, so a scan whose key is
            // NULL there still appears, with NULL in those joined columns. Every other table is
            // inner joined through the WHERE clause, so a scan with no matching business unit,
            // customer, client, product, size, status, stay or transaction type row is left out.
            // Positions 1 to 26 are the scan columns, then 27 to 29 business unit, 30 to 32
            // customer, 33 to 35 client, and so on in select order.
            sqlStatement = "SELECT --+ index(rs XIF11RESIDENTIALITEMSCAN) \n" +
                    "        rs.RESIDENTIALITEMSCAN_ID, rs.SCANTIMESTAMP, rs.BUSINESSUNIT_ID, rs.PRIMARYID, rs.CUSTOMER_LINK_ID, " +
                    "       rs.CLIENT_ID, rs.DEPARTMENTROOM_ID, rs.PRODUCT_LINK_ID, rs.SIZEDEFINITION_LINK_ID, rs.FINISHINGMETHOD_ID, " +
                    "        rs.STATUS_ID, rs.STAY_ID, rs.SCANSTATION, rs.ROUTE_ID, rs.YEAR, rs.WEEK, rs.DAYNUMBER, rs.EMPLOYEENUMBER, " +
                    "        rs.UNIQUERESIDENTIALITEM_LINK_ID, rs.TRANSACTIONTYPE_ID, rs.SYSTEMUSER_ID, rs.TIMESTAMP, " +
                    "        rs.BATCHNUMBER, rs.CLIENTDELIVERYNOTENUMBER, rs.BATCH_ID, rs.CLIENTDELIVERYNOTELINE_ID " +
                    "       , bu.code, bu.description, bu.plant_id " +
                    "       , cl.customernumber, cl.name, cl.languagecode " +
                    "       , c.customer_id, c.clientnumber, c.name " +
                    "       , dr.department_id, dr.distributionpoint_id, dr.roomnumber " +
                    "       , p.code, " + getCFsDescriptionSubSelect("RS.PRODUCT_LINK_ID", "PRODUCT_LINK", strLanguage) + " " +
                    "       , sz.code, " + getCFsDescriptionSubSelect("RS.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", strLanguage) + " " +
                    "       , f.code, " + getCFsDescriptionSubSelect("RS.FINISHINGMETHOD_ID", "FINISHINGMETHOD", strLanguage) + " " +
                    "       , st.statustype, st.code, " + getCFsDescriptionSubSelect("RS.STATUS_ID", "STATUS", strLanguage) + " " +
                    "       , sy.staytype, sy.staynr, " + getCFsDescriptionSubSelect("RS.STAY_ID", "STAY", strLanguage) + " " +
                    "       , r.routenumber, r.drivingday_id, r.description " +
                    "       , " + getCFsDescriptionSubSelect("RS.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", strLanguage) + " " +
                    "FROM RESIDENTIALITEMSCAN rs  " +
                    "         left outer join finishingmethod f on rs.finishingmethod_id = f.finishingmethod_id " +
                    "         left outer join route r on rs.route_id = r.route_id  " +
                    "         left outer join departmentroom dr on rs.departmentroom_id = dr.departmentroom_id, " +
                    "     businessunit bu, customer_link cl, client c, " +
                    "     product_link p, sizedefinition_link sz, status st, stay sy, transactiontype tt " +
                    "where rs.businessunit_id = bu.businessunit_id " +
                    "      and rs.customer_link_id = cl.customer_link_id " +
                    "      and rs.client_id = c.client_id " +
                    "      and rs.product_link_id = p.product_link_id " +
                    "      and rs.sizedefinition_link_id = sz.sizedefinition_link_id " +
                    "      and rs.status_id = st.status_id " +
                    "      and rs.stay_id = sy.stay_id " +
                    "      and rs.transactiontype_id = tt.transactiontype_id  ";

            // The base WHERE already holds conditions, so any criteria are joined with AND; a null
            // result means no extra filter.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria were appended, since those are the only
            // placeholders this method binds.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; it may be 0 and the list still grows as rows
            // are added.
            al = new ArrayList<ResidentialItemScan>(rs.getFetchSize());
            int idx = 1;
            while (rs.next()) {
                ResidentialItemScan scan = new ResidentialItemScan();
                // setFieldsFromRS consumes columns 1 to 26 and returns 27, so the next read starts
                // at bu.code.
                idx = setFieldsFromRS(rs, scan);

                // business unit
                scan.getBusinessUnit().setCode(rs.getString(idx++));
                scan.getBusinessUnit().setDescription(rs.getString(idx++));
                scan.getBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));

                // customer
                scan.getCustomer().setNumber(rs.getLong(idx++));
                scan.getCustomer().setName(rs.getString(idx++));
                scan.getCustomer().setLanguage(new Language());
                scan.getCustomer().getLanguage().setCode(rs.getString(idx++));

                // client
                scan.getClient().setCustomer(new Customer(rs.getLong(idx++)));
                scan.getClient().setClientNumber(rs.getLong(idx++));
                scan.getClient().setName(rs.getString(idx++));

                // departementroom
                if (scan.getDepartmentRoom() != null) {
                    // A room object exists only when DEPARTMENTROOM_ID was not NULL, as
                    // setFieldsFromRS decides, so its three joined columns are read only then.
                    scan.getDepartmentRoom().setDepartment(new Department(rs.getLong(idx++)));
                    scan.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    scan.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
                } else {
                    // The three room columns are still in the row as NULLs, so idx must skip all
                    // three to keep later reads aligned; skipping two would put the room number
                    // into the product code.
                    idx++;
                    idx++;
                    idx++;
                }

                // product
                scan.getProduct().setCode(rs.getString(idx++));
                // Each description subselect yields one column, stored as a description in the
                // session's current language.
                scan.getProduct().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));

                // size definition
                scan.getSizeDefinition().setCode(rs.getString(idx++));
                scan.getSizeDefinition().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));

                // finishing method
                if (scan.getFinishingMethod() != null) {
                    // Reads f.code and the finishing method description together; both come as a
                    // pair after the size definition columns.
                    scan.getFinishingMethod().setCode(rs.getString(idx++));
                    scan.getFinishingMethod().addDescription(new DescriptionObject(' ',
                            getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    // Two columns skipped: f.code from the outer join and the description
                    // subselect, which sits in the select list whether or not a method is set.
                    idx++;
                    idx++;
                }

                // status
                scan.getStatus().setStatusType(rs.getString(idx++));
                scan.getStatus().setCode(rs.getString(idx++));
                scan.getStatus().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));

                // stay
                scan.getStay().setStayType(rs.getShort(idx++));
                // Stay type is read as a short and stay number as an int, matching the setters'
                // types.
                scan.getStay().setStayNr(rs.getInt(idx++));
                scan.getStay().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));

                // route
                if (scan.getRoute() != null) {
                    // Route number, driving day id and description are the last three joined
                    // columns before the transaction type description.
                    scan.getRoute().setRouteNumber(rs.getInt(idx++));
                    scan.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                    scan.getRoute().setDescription(rs.getString(idx++));
                } else {
                    // Skips routenumber, drivingday_id and description so the final read still
                    // lands on the transaction type description.
                    idx++;
                    idx++;
                    idx++;
                }

                // transaction Type
                scan.getTransactionType().addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));

                // load the residential scan flags  
                scan.setAllFlags(loadAllFlags(trans, scan.getID()));

                // The scan's flags were loaded just above with one extra query on the same
                // transaction, so a result of N rows costs N+1 queries.
                al.add(scan);
            }
        } catch (SQLException e) {
            // Only SQLException is caught here; exceptions thrown by loadAllFlags propagate
            // unchanged.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on success and failure, closing the result set and statement but not the
            // transaction's connection.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills the flat scan fields from columns 1 to 26 and returns the next free column index, 27,
     * so callers can keep reading joined columns. getLong returns 0 for SQL NULL, so nullable keys
     * are checked with wasNull and mapped to null references; required keys are wrapped even if
     * their value is 0.
     */
    private int setFieldsFromRS(ResultSet rs, ResidentialItemScan scan) throws SQLException {
        int idx = 1;
        long id;

        scan.setID(rs.getLong(idx++));
        scan.setScanTimestamp(rs.getTimestamp(idx++));
        scan.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
        scan.setPrimaryID(rs.getString(idx++));
        scan.setCustomer(new Customer(rs.getLong(idx++)));
        scan.setClient(new Client(rs.getLong(idx++)));
        // wasNull reports only on the most recent getter, so it must come straight after reading
        // this column.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setDepartmentRoom(null);
        } else {
            scan.setDepartmentRoom(new DepartmentRoom(id));
        }
        scan.setProduct(new Product(rs.getLong(idx++)));
        scan.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setFinishingMethod(null);
        } else {
            scan.setFinishingMethod(new FinishingMethod(id));
        }
        scan.setStatus(new Status(rs.getLong(idx++)));
        scan.setStay(new Stay(rs.getLong(idx++)));
        scan.setScanStation(rs.getString(idx++));
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setRoute(null);
        } else {
            scan.setRoute(new Route(id));
        }
        scan.setYear(rs.getInt(idx++));
        scan.setWeek(rs.getInt(idx++));
        scan.setDayNo(rs.getInt(idx++));
        scan.setEmployeeNumber(rs.getLong(idx++));
        scan.setUniqueResidentialItem(new UniqueResidentialItem(rs.getLong(idx++)));
        scan.setTransactionType(new TransactionType(rs.getLong(idx++)));
        scan.setSystemUserID(rs.getLong(idx++));
        scan.setTimestamp(rs.getTimestamp(idx++));
        // Batch number and delivery note number are kept as nullable numbers rather than as
        // referenced objects.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setBatchNumber(null);
        } else {
            scan.setBatchNumber(id);
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setClientDeliveryNoteNumber(null);
        } else {
            scan.setClientDeliveryNoteNumber(id);
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setBatch(null);
        } else {
            scan.setBatch(new Batch(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            scan.setClientDeliveryNoteLine(null);
        } else {
            scan.setClientDeliveryNoteLine(new ClientDeliveryNoteLine(id));
        }
        // Returns 27 after reading 26 columns, one past the last read.
        return idx;
    }

    /**
     * Uses the statement prepared from LOAD, binding the scan id as its only parameter. A missing
     * row raises an SQLException with NO_DATA_FOUND as its vendor code; only the flat fields are
     * set, and the returned index is not used.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, ResidentialItemScan po) throws Exception {
        ResidentialItemScan scan = po;
        ResultSet rs = null;

        try {
            stmt.setLong(1, scan.getID());

            rs = stmt.executeQuery();

            // no records found 
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            setFieldsFromRS(rs, scan);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Shared by create and store: binds placeholders in the CREATE/STORE column order and runs the
     * statement. Example: a create binds positions 1 to 26; a store binds the same 26 and then the
     * key again at 27.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
        throws Exception {
        long id = 0;
        int rows;
        int idx = 1;
        ResidentialItemScan scan = (ResidentialItemScan) po;

        // The new id is taken from the table sequence and written back into the object before
        // execution, which the after-create hook relies on for flag rows.
        if (createOperation) {
            id = getTableNextID(conn, "RESIDENTIALITEMSCAN");
            stmt.setLong(idx++, id);
            po.setID(id);
        } else {
            // For an update, position 1 rewrites the key with its current value.
            stmt.setLong(idx++, scan.getID());
        }
        stmt.setTimestamp(idx++, scan.getScanTimestamp());
        stmt.setLong(idx++, scan.getBusinessUnit().getID());
        stmt.setString(idx++, scan.getPrimaryID());
        stmt.setLong(idx++, scan.getCustomer().getID());
        stmt.setLong(idx++, scan.getClient().getID());
        // A null reference is bound as SQL NULL; setFieldsFromRS turns that NULL back into a null
        // reference, so the round trip keeps it.
        if (scan.getDepartmentRoom() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getDepartmentRoom().getID());
        }
        stmt.setLong(idx++, scan.getProduct().getID());
        stmt.setLong(idx++, scan.getSizeDefinition().getID());
        if (scan.getFinishingMethod() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getFinishingMethod().getID());
        }
        stmt.setLong(idx++, scan.getStatus().getID());
        stmt.setLong(idx++, scan.getStay().getID());
        stmt.setString(idx++, scan.getScanStation());
        if (scan.getRoute() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getRoute().getID());
        }
        stmt.setInt(idx++, scan.getYear());
        stmt.setInt(idx++, scan.getWeek());
        stmt.setInt(idx++, scan.getDayNo());
        stmt.setLong(idx++, scan.getEmployeeNumber());
        stmt.setLong(idx++, scan.getUniqueResidentialItem().getID());
        stmt.setLong(idx++, scan.getTransactionType().getID());
        // The system user and change timestamp come from the caller and the server clock, not from
        // the object, and the object's own timestamp is not updated here.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        if (scan.getBatchNumber() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getBatchNumber());
        }
        if (scan.getClientDeliveryNoteNumber() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getClientDeliveryNoteNumber());
        }
        if (scan.getBatch() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getBatch().getID());
        }
        if (scan.getClientDeliveryNoteLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, scan.getClientDeliveryNoteLine().getID());
        }

        // Only STORE has the 27th placeholder, the key in its WHERE clause.
        if (!createOperation) {
            stmt.setLong(idx++, po.getID());
        }

        rows = stmt.executeUpdate();
        // An update that matched no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // The new id on create, 0 on store.
        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    // CRUD methods for the residential scan flag    
    private static final String ADD_FLAG = "insert into RESIDENTIALITEMSCANFLAG(RESIDENTIALITEMSCAN_ID, FLAG_ID, FLAGRESPONSE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    /**
     * Clears every flag row of one scan; storeAllFlags runs it before reinserting.
     */
    private static final String DELETE_FLAG = "delete from RESIDENTIALITEMSCANFLAG where RESIDENTIALITEMSCAN_ID = ?";

    /*
     * Before storing/creating the residential item scan flags, all flags connected to this scan
     * are deleted.
     */
    private void storeAllFlags(Transaction trans, long scanID, ArrayList allFlags) throws ServerArchipelException {
        // One timestamp is shared by all flag rows written in a single call.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        Connection con = trans.getConnection();
        long sysUserID = trans.getSysUserID();
        PreparedStatement stmtCreate = null, stmtRemove = null;

        try {
            stmtCreate = con.prepareStatement(ADD_FLAG);
            stmtRemove = con.prepareStatement(DELETE_FLAG);

            // first remove all the flags (delete statement) 
            stmtRemove.setLong(1, scanID);
            // The delete runs before the empty check, so a null or empty list still removes every
            // stored flag of the scan.
            stmtRemove.executeUpdate();

            // Returning from inside try still runs the finally block, so both statements are
            // closed.
            if (allFlags == null || allFlags.size() < 1)
                return;

            for (Iterator it = allFlags.iterator(); it.hasNext();) {
                final Object obj = it.next();
                final ScanFlagVO sf;
                // Entries may be ScanFlag objects, converted by createVO, or ScanFlagVO values. A
                // null entry fails the instanceof test, casts to null and is skipped below. Any
                // other type throws ClassCastException, which lands in the catch.
                if (obj instanceof ScanFlag) {
                    sf = ((ScanFlag) obj).createVO();
                } else {
                    sf = (ScanFlagVO) obj;
                }

                // A null value object, from a null entry or a null createVO result, writes no row.
                if (sf != null) {
                    stmtCreate.setLong(1, scanID);
                    stmtCreate.setLong(2, sf.getID());
                    stmtCreate.setString(3, sf.getFlagResponse());
                    stmtCreate.setLong(4, sysUserID);
                    stmtCreate.setTimestamp(5, sysDate);
                    stmtCreate.executeUpdate();
                }
            }
        } catch (Exception sqle) {
            // No commit or rollback happens here; rows already deleted or inserted stay in the
            // caller's transaction.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // Errors while closing are only logged, so they never hide the outcome of the work
            // above.
            try {
                if (stmtCreate != null)
                    stmtCreate.close();
                if (stmtRemove != null)
                    stmtRemove.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Built once when the class loads, using the two-argument description subselect. loadAllFlags
     * binds the language as parameter 1 and the scan id as parameter 2, so the subselect's single
     * language placeholder must precede RESIDENTIALITEMSCAN_ID = ?.
     */
    private static final String LOAD_FLAGS = "select RESIDENTIALITEMSCAN_ID, RESIDENTIALITEMSCANFLAG.FLAG_ID," +
            "     FLAG.CODE, "+getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG")+", " +
            "     FLAGRESPONSE, RESIDENTIALITEMSCANFLAG.SYSTEMUSER_ID, "+
            "RESIDENTIALITEMSCANFLAG.TIMESTAMP "+         
            "from RESIDENTIALITEMSCANFLAG, FLAG "+
            "where RESIDENTIALITEMSCAN_ID = ? "+
            "and FLAG.FLAG_ID = RESIDENTIALITEMSCANFLAG.FLAG_ID";

    /**
     * Returns the scan's flags as ResidentialScanFlag objects with code, description in the
     * current language, response, user and timestamp. The list is empty when the scan has none,
     * and null when an error is handled without rethrow.
     */
    public ArrayList loadAllFlags(Transaction trans, long scanID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            stmtLoadAll = con.prepareStatement(LOAD_FLAGS);
            // Order matters: the language placeholder sits in the description subselect, ahead of
            // the scan id placeholder.
            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, scanID);
            rs = stmtLoadAll.executeQuery();

            ArrayList flags = new ArrayList();

            while (rs.next()) {
                // Column 1, the scan id, is not read; the flag is built from FLAG_ID.
                ResidentialScanFlag scanFlag = new ResidentialScanFlag(rs.getLong(2));
                scanFlag.setCode(rs.getString(3));
                scanFlag.addDescription(new DescriptionObject(' ',
                        getSession().getCurrentLanguage(), rs.getString(4)));
                scanFlag.setFlagResponse(rs.getString(5));
                scanFlag.setSystemUserID(rs.getLong(6));
                scanFlag.setTimestamp(rs.getTimestamp(7));
                flags.add(scanFlag);                
            }

            return flags;
        } catch (Exception sqle) {
            // If the handler returns instead of throwing, control passes the finally block and
            // ends in the null return below.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
                // The statement is closed before its result set; both are closed whether or not
                // the query succeeded.
                DbUtils.close(rs);
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }

        // something went wrong
        return null;
    }

    /**
     * Maps a sort or filter property key to the SQL expression it refers to. The table prefixes
     * are the aliases of getCollection's query, so these expressions only fit that query. A null
     * key throws NullPointerException from equals.
     */
    public static String getDBColumnByPropertyName(String property) {
        if (property.equals("UNIQUERESIDENTIALITEM")) {
            return "rs.UNIQUERESIDENTIALITEM_LINK_ID";
        } else if (property.equals("PRIMARY_ID")) {
            return "RS.PRIMARYID";
        } else if (property.equals("EMPLOYEE_NR")) {
            return "RS.EMPLOYEENUMBER";
        } else if (property.equals("SCANSTATION")) {
            return "rs.SCANSTATION";
        } else if (property.equals("SCANTIMESTAMP")) {
            // Compares the scan's date without its time. On servers other than Oracle the function
            // needs the dbo schema prefix, e.g. dbo.GETDATEONLY(rs.SCANTIMESTAMP).
            return (isOracleServer()?"":"dbo.") + "GETDATEONLY(rs.SCANTIMESTAMP)";
        } else if (property.equals("ROUTE")) {
            // Name-like properties map to joined display columns rather than to the scan's key
            // columns.
            return "r.description";
        } else if (property.equals("CLIENT")) {
            return "c.name";
        } else if (property.equals("CUSTOMER")) {
            return "cl.name";
        } else if (property.equals("BUSINESSUNIT")) {
            return "bu.description";
        } else if (property.equals("BUSINESSUNIT__NR")) {
            return "bu.code";
        } else if (property.equals("CLIENT_NR")) {
            return "c.clientnumber";
        } else if (property.equals("CUSTOMER_NR")) {
            return "cl.customernumber";
        } else if (property.equals("DEPARTMENTROOM_NR")) {
            return "dr.roomnumber";
        } else if (property.equals("FINISHINGMETHOD_NR")) {
            return "f.code";
        } else if (property.equals("PRODUCT_NR")) {
            return "p.code";
        } else if (property.equals("ROUTE_NR")) {
            return "r.routenumber";
        } else if (property.equals("SIZEDEFINITION_NR")) {
            return "sz.code";
        } else if (property.equals("STATUS_NR")) {
            return "st.code";
        } else if (property.equals("STAY_NR")) {
            return "sy.staynr";
        } else if (property.equals("TRANSACTIONTYPE_NR")) {
            // Compared on the raw transaction type id, not on a code column.
            return "rs.TRANSACTIONTYPE_ID";
        } else if (property.equals("YEAR")) {
            return "RS.YEAR";
        } else if (property.equals("WEEK")) {
            return "RS.WEEK";
        } else if (property.equals("DAY_OF_WEEK")) {
            return "RS.DAYNUMBER";
        } else if (property.equals("BATCHNUMBER")) {
            return "RS.BATCHNUMBER";
        } else if (property.equals("CLIENTDELIVERYNOTENUMBER")) {
            return "RS.CLIENTDELIVERYNOTENUMBER";
        } else {
            // Any key not listed fails fast rather than producing an empty column.
            throw new IllegalArgumentException("Wrong column property " + property);
        }
    }

    /**
     * Instance version of the mapping: properties whose display value is a translated description
     * become a subselect in the session's current language; every other key goes to the static
     * mapping, unknown ones included.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("STATUS")) {
            return getCFsDescriptionSubSelect("RS.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("STAY")) {
            return getCFsDescriptionSubSelect("RS.STAY_ID", "STAY", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("TRANSACTIONTYPE")) {
            return getCFsDescriptionSubSelect("RS.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("PRODUCT")) {
            return getCFsDescriptionSubSelect("RS.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("SIZEDEFINITION")) {
            return getCFsDescriptionSubSelect("RS.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("FINISHINGMETHOD")) {
            return getCFsDescriptionSubSelect("RS.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID()));
        } else {
            return getDBColumnByPropertyName(property);
        }
    }

    /*
     * param residentialItemID -  id (not primary_id!) of uniqueResidential Item
     */
    @Override
    public Timestamp getLastResidentialItemScanDate(Transaction trans, long residentialItemID) throws ServerArchipelException {
        // Returns the latest scan time recorded for the unique item id, or null when it has none
        // or when an error is handled.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        final String sqlStatement;
        ResultSet rs = null;

        Timestamp ts = null;

        try {
            // An aggregate without GROUP BY always yields one row, so rs.next() succeeds and
            // getTimestamp gives null when no scans match.
            sqlStatement = "select max(ris.scantimestamp) from residentialitemscan ris where ris.uniqueresidentialitem_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, residentialItemID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                ts = rs.getTimestamp(1);
            }
        } catch (Exception sqle) {
            // Returns null when the handler does not rethrow; the finally block still closes both
            // resources.
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ts;
    }

    /*
     * Returns the id of the scan with the given timestamp, business unit and primary id, or -1 if none is found
     */
    public long getResidentialItemScanDate(Transaction trans, long buID, String primaryID, Timestamp scanTimestamp) throws ServerArchipelException {
        // Despite its name, returns a scan id: the first row whose scan time equals scanTimestamp
        // exactly and whose business unit and primary id match.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        final String sqlStatement;
        ResultSet rs = null;

        Timestamp ts = null;
        long risID = -1;

        try {
            sqlStatement = " select RESIDENTIALITEMSCAN_ID" +
                    " from residentialitemscan ris" +
                    " where ris.scantimestamp = ? " +
                    " and ris.businessunit_id = ? and " +
                    " ris.primaryid = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(1, scanTimestamp);
            stmt.setLong(2, buID);
            stmt.setString(3, primaryID);

            rs = stmt.executeQuery();

            // No ORDER BY, so if several scans match, which id is returned is not defined by the
            // query; -1 stays when none match.
            if (rs.next()) {
                risID = rs.getLong(1);
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return risID;
    }

    /*
     * update records in residentialitemscan - set deliveryNoteLine = null
     */
    public void updateResidentialItemScanClientDeliveryNoteLine(Transaction trans, long clienDeliveryNoteID, String primaryid) throws ServerArchipelException {
        // Unlinks the latest scan of a primary id from a delivery note line, but only when that
        // latest scan links to the line id given in clienDeliveryNoteID.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        final String sqlStatement;

        try {
            sqlStatement =      " update residentialitemscan r set r.clientdeliverynoteline_id = ? \n" +
     		                    "where r.clientdeliverynoteline_id = ? \n" +
                                "and r.primaryid = ? \n" +
                                "and r.scantimestamp = ( select max(r1.scantimestamp) from residentialitemscan r1\n" +
                                "                       where r1.primaryid = r.primaryid) " ;       

            stmt = con.prepareStatement(sqlStatement);

            // Parameter 1 is the new value, always NULL; parameters 2 and 3 select the row.
            stmt.setNull(1, Types.NUMERIC);          
            stmt.setLong(2, clienDeliveryNoteID);
            stmt.setString(3, primaryid);

            stmt.executeUpdate();

        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(Transaction trans, long residentialItemID) throws ServerArchipelException {
        // Lists the scans of one unique item within a date window ending on the last day of the
        // current week, newest first. Transaction type and stay descriptions come in the session
        // language, along with a shared flag summary.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        final String sqlStatement;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();

        try {
            // The window starts at the first day of the current week. A setting of 0 keeps only
            // the current week. A value above 1 goes back that many weeks, e.g. 4 means four weeks
            // before this week's first day. A value of 1 or below zero falls to the fixed 13-week
            // window.
            int CLIENTSCANHISTORY = AppServer.getIntSettingValue("CLIENTSCANHISTORY");
            Date startdate = new Date(System.currentTimeMillis());
            Date endDate = ABSUtil.getDateLastDayOfWeek(startdate);
            startdate = ABSUtil.getDateFirstDayOfWeek(startdate);
            if (CLIENTSCANHISTORY != 0) {
                if (CLIENTSCANHISTORY > 1) {
                    startdate = ABSUtil.getDatePlusWeeks(startdate, -CLIENTSCANHISTORY);
                } else {
                    // startdate already holds the first day of the week, so this reassignment
                    // leaves it unchanged before the 13-week step.
                    startdate = ABSUtil.getDateFirstDayOfWeek(startdate);
                    startdate = ABSUtil.getDatePlusWeeks(startdate, -13);
                }
            }
            // The flag count and flag description subselects depend only on the unique item, not
            // on the scan, so every returned row carries the same flag summary. The description is
            // taken for the highest qualifying flag id.
            sqlStatement = " select ris.residentialitemscan_id,"+
                    "       ris.scantimestamp, ris.transactiontype_id,\n"+
                    "       (select ttd.description from transactiontype_desc ttd where ttd.transactiontype_id = ris.transactiontype_id\n"+
                    "        and ttd.language_id=?),\n"+
                    "       (select sd.description from stay_desc sd where sd.stay_id = ris.stay_id\n"+
                    "        and sd.language_id=?),\n"+
                    "        ris.clientdeliverynotenumber,\n"+
                    "        (select count(f.flag_id)  \n" +
                    "           from uniqueresidentialitemflag urif,flag f  \n" +
                    "           where urif.uniqueresidentialitem_id = ris.uniqueresidentialitem_link_id \n" +
                    "           and f.flag_id = urif.flag_id \n" +
                    "           and urif.startdate <= sysdate  \n" +
                    "           and f.useinwebapplication = 'Y'),  \n" +
                    "        (select fdesc.description from flag_desc fdesc\n"+
                    "          where fdesc.language_id=? \n" +
                    "          and fdesc.flag_id = (select max(f.flag_id)  \n" +
                    "                              from uniqueresidentialitemflag urif,flag f  \n" +
                    "                              where urif.uniqueresidentialitem_id = ris.uniqueresidentialitem_link_id \n" +
                    "                              and f.flag_id = urif.flag_id \n" +
                    "                              and urif.startdate <= sysdate  \n" +
                    "                              and f.useinwebapplication = 'Y'))                     \n"+
                    "from residentialitemscan ris,uniqueresidentialitem uri\n"+
                    "where uri.uniqueresidentialitem_id = ris.uniqueresidentialitem_link_id\n"+
                    "and ris.uniqueresidentialitem_link_id=? \n"+
                    "and ris.scantimestamp >= ? \n"+
                    "and ris.scantimestamp <= ? \n"+
                    "order by ris.scantimestamp desc";
            stmt = con.prepareStatement(sqlStatement);

            // Three language placeholders come first, in select-list order, then the item id and
            // the two window bounds.
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, residentialItemID);
            stmt.setDate(5, startdate);
            stmt.setDate(6, endDate);

            rs = stmt.executeQuery();

            ArrayList<DTOResidentialItemScan> list = new ArrayList<DTOResidentialItemScan>();
            while (rs.next()) {
                DTOResidentialItemScan scan = new DTOResidentialItemScan(rs.getLong(1));

                scan.setScanTimestamp(rs.getTimestamp(2));
                scan.setTransactionTypeId(rs.getLong(3));
                scan.setTransactionType(rs.getString(4));
                scan.setStayDescription(rs.getString(5));
                // A NULL delivery note number stays null; otherwise it is converted to its decimal
                // text.
                long id = rs.getLong(6);
                if (rs.wasNull()) {
                    scan.setDeliveryNoteNumber(null);
                } else {
                    scan.setDeliveryNoteNumber(String.valueOf(id));
                }
                // One active flag shows its own description; more than one shows the resource text
                // for "Multiple"; none leaves the description null.
                int count = rs.getInt(7);
                if (count == 1) {
                    scan.setFlagDescription(rs.getString(8));
                } else if (count > 1) {
                    scan.setFlagDescription(getResourceBundle().getString("Multiple"));
                } else {
                    scan.setFlagDescription(null);
                }
                list.add(scan);
            }
            // An empty list means no scans in the window; null is returned only after a handled
            // error.
            return list;
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }   
    
    
    @Override
    public ArrayList<String> getOutscanWorkstationsCodes(Transaction trans, long clientDelNoteID) throws ServerArchipelException {
        // Collects the distinct scan station codes of scans with transaction type id 2 that are
        // linked, through their delivery note lines, to the given client delivery note.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        final String sqlStatement;
        ResultSet rs = null;
        ArrayList list;
        list = new ArrayList<String>();
        try {
            // The note is reached only through its lines, so scans without a delivery note line
            // are never counted.
            sqlStatement = " select distinct ris.scanstation " +
                    "  from residentialitemscan   " +
                    "  ris, " +
                    "       clientdeliverynoteline cdnl, " +
                    "       clientdeliverynote     cdn " +
                    " where ris.clientdeliverynoteline_id = cdnl.clientdeliverynoteline_id " +
                    "   and cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id " +
                    "   and cdn.clientdeliverynote_id = ? " +
                    "   and ris.transactiontype_id = 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDelNoteID);
            rs = stmt.executeQuery();
            {
                while (rs.next()) {
                    String code = rs.getString(1);
                    list.add(code);
                }
                // An empty list when no scans match; null is returned only from the catch path.
                return list;
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }    
}
