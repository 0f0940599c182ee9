/*
 * Maps rows of the ROUTETRANSACTION table to RouteTransaction objects and back, filling the
 * inherited statement fields (CREATE, STORE, REMOVE, LOAD, LOCK_AND_GET_UPD_INFO) in the
 * constructor from the SQL builders at the end of the class. Generic reads go through
 * getCollection and loadInfo, and writes go through createOrStore. The signature image is left out
 * of the insert, update and single-row select, and the after-create and after-store hooks write it
 * afterwards through a BlobPDHelper. The other methods serve the route check-in work: two screen
 * queries flatten transactions with stops, customers, invoice lines, wearers and product lists,
 * and several bulk updates set approval and processing status for the transactions of one route
 * control. Each order-screen row gets a frequency from determineFrequency, which may consult the
 * delivery-scheme delegate and run further queries on the same connection.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean, declared final. The generic parameter fixes the persistent object to
 * RouteTransaction, so loadInfo, create and store receive it typed, while createOrStore takes a
 * PersistentObject and casts it.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    /**
     * Created once in the constructor from LOADBLOB and STOREBLOB, so blob access for this table
     * goes by ROUTETRANSACTION_ID against the SIGNATUREIMAGE column only; the after-create and
     * after-store hooks are its users in this class.
     */
    private final BlobPDHelper pdBlob;

    /**
     * Both statements touch only SIGNATUREIMAGE, keyed by the primary key: STOREBLOB binds the
     * image first and the ID second, and LOADBLOB binds the ID alone. The insert, update and
     * single-row select leave this column out, so the image reaches the row only through
     * STOREBLOB, while getCollection's select-all reads it inline.
     */
    private final static String STOREBLOB = "update ROUTETRANSACTION set SIGNATUREIMAGE = ? where ROUTETRANSACTION_ID = ?  ";
    private final static String LOADBLOB = "select SIGNATUREIMAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";

    /**
     * Delivery-scheme delegate used by determineFrequency, both for the highest-frequency scheme
     * lookup and for loading the delivery scheme of a product list entry.
     */
    private IPDDeliveryScheme pdDeliveryScheme;

    /**
     * Statement texts are built once here and stored in the inherited fields. The column order
     * fixed in getSQLInsert, getSQLUpdate and getSQLSelectOneRecord is therefore the order in
     * which createOrStore and loadInfo must bind and read, and a column added to one builder needs
     * the matching change in the mapping code.
     */
    public PDRouteTransaction() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        pdBlob = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }

    /**
     * Runs the select-all query, optionally narrowed by the where clause that getSQLWhere derives
     * from the criteria, and maps each row into a new RouteTransaction. Variables are bound only
     * when such a clause exists, because without one the statement has no placeholders. Failures
     * are passed to ExceptionHandlerServer.handle; if that returns, the method returns the list
     * built so far, or null if the failure came before the list was created.
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity; a driver that reports 0 just
            // starts with an empty list that grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Column 1 is the primary key. Reading the data from column 2 onward lines up the
                // remaining 62 columns of getSQLSelectAll (63 in all, SIGNATUREIMAGE included) one
                // by one with the setters below.
                long id = rs.getLong(1);
                int index = 1;
                index++; // column 1 is the ID read above
                RouteTransaction routetransaction = new RouteTransaction(id);

                routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
                long routeControlId = rs.getLong(index++); // ROUTECONTROL_ID
                // wasNull reports on the most recent getter only, so it must follow its getLong
                // directly. Because getLong returns 0 for SQL NULL, this check turns a missing
                // link into a null reference instead of an object with ID 0; the same pattern
                // repeats for every link column below.
                if (rs.wasNull()) {
                    routetransaction.setRouteControl(null);
                } else {
                    routetransaction.setRouteControl(new RouteControl(routeControlId));
                }
                long stopId = rs.getLong(index++); // STOP_ID
                if (rs.wasNull()) {
                    routetransaction.setStop(null);
                } else {
                    routetransaction.setStop(new Stop(stopId));
                }
                long routeTransactionTypeId = rs.getLong(index++); // ROUTETRANSACTIONTYPE_ID
                if (rs.wasNull()) {
                    routetransaction.setRouteTransactionType(null);
                } else {
                    routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
                }
                long wearerId = rs.getLong(index++); // WEARER_ID
                if (rs.wasNull()) {
                    routetransaction.setWearer(null);
                } else {
                    routetransaction.setWearer(new Wearer(wearerId));
                }
                long wearerInventoryId = rs.getLong(index++); // WEARERINVENTORY_ID
                if (rs.wasNull()) {
                    routetransaction.setWearerInventory(null);
                } else {
                    routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
                }
                long invoiceHeaderId = rs.getLong(index++); // INVOICEHEADER_ID
                if (rs.wasNull()) {
                    routetransaction.setInvoiceHeader(null);
                } else {
                    routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
                }
                long invoiceLineId = rs.getLong(index++); // INVOICELINE_ID
                if (rs.wasNull()) {
                    routetransaction.setInvoiceLine(null);
                } else {
                    // Whatever the real subtype of the linked invoice line, it is built here as an
                    // InvoiceLineProduct that carries only its ID.
                    routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
                }
                long reasonCodeId = rs.getLong(index++); // REASONCODE_ID
                if (rs.wasNull()) {
                    routetransaction.setReasonCode(null);
                } else {
                    routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
                }
                // DATEVALUE1 to 3 are read as dates and DATEVALUE4 and 5 as times, matching the
                // setDate and setTime calls in createOrStore; changing only one side would drop
                // the date or the time part.
                routetransaction.setDateValue1(rs.getDate(index++)); // DATEVALUE1
                routetransaction.setDateValue2(rs.getDate(index++)); // DATEVALUE2
                routetransaction.setDateValue3(rs.getDate(index++)); // DATEVALUE3
                routetransaction.setDateValue4(rs.getTime(index++)); // DATEVALUE4
                routetransaction.setDateValue5(rs.getTime(index++)); // DATEVALUE5
                routetransaction.setStringValue1(rs.getString(index++)); // STRINGVALUE1
                routetransaction.setStringValue2(rs.getString(index++)); // STRINGVALUE2
                routetransaction.setStringValue3(rs.getString(index++)); // STRINGVALUE3
                routetransaction.setStringValue4(rs.getString(index++)); // STRINGVALUE4
                routetransaction.setStringValue5(rs.getString(index++)); // STRINGVALUE5
                routetransaction.setStringValue6(rs.getString(index++)); // STRINGVALUE6
                routetransaction.setStringValue7(rs.getString(index++)); // STRINGVALUE7
                routetransaction.setStringValue8(rs.getString(index++)); // STRINGVALUE8
                routetransaction.setStringValue9(rs.getString(index++)); // STRINGVALUE9
                routetransaction.setStringValue10(rs.getString(index++)); // STRINGVALUE10
                // The number, double and status columns go into primitives, so a NULL in any of
                // them arrives as 0 or 0.0 and cannot be told apart from a stored zero.
                routetransaction.setNumberValue1(rs.getLong(index++)); // NUMBERVALUE1
                routetransaction.setNumberValue2(rs.getLong(index++)); // NUMBERVALUE2
                routetransaction.setNumberValue3(rs.getLong(index++)); // NUMBERVALUE3
                routetransaction.setNumberValue4(rs.getLong(index++)); // NUMBERVALUE4
                routetransaction.setNumberValue5(rs.getLong(index++)); // NUMBERVALUE5
                routetransaction.setNumberValue6(rs.getLong(index++)); // NUMBERVALUE6
                routetransaction.setNumberValue7(rs.getLong(index++)); // NUMBERVALUE7
                routetransaction.setNumberValue8(rs.getLong(index++)); // NUMBERVALUE8
                routetransaction.setNumberValue9(rs.getLong(index++)); // NUMBERVALUE9
                routetransaction.setNumberValue10(rs.getLong(index++)); // NUMBERVALUE10
                routetransaction.setDoubleValue1(rs.getDouble(index++)); // DOUBLEVALUE1
                routetransaction.setDoubleValue2(rs.getDouble(index++)); // DOUBLEVALUE2
                routetransaction.setDoubleValue3(rs.getDouble(index++)); // DOUBLEVALUE3
                routetransaction.setDoubleValue4(rs.getDouble(index++)); // DOUBLEVALUE4
                routetransaction.setDoubleValue5(rs.getDouble(index++)); // DOUBLEVALUE5
                routetransaction.setDoubleValue6(rs.getDouble(index++)); // DOUBLEVALUE6
                routetransaction.setDoubleValue7(rs.getDouble(index++)); // DOUBLEVALUE7
                routetransaction.setDoubleValue8(rs.getDouble(index++)); // DOUBLEVALUE8
                routetransaction.setDoubleValue9(rs.getDouble(index++)); // DOUBLEVALUE9
                routetransaction.setDoubleValue10(rs.getDouble(index++)); // DOUBLEVALUE10
                routetransaction.setApprovalStatus(rs.getInt(index++)); // APPROVALSTATUS
                routetransaction.setCreationSystemUserID(rs.getLong(index++)); // CREATIONSYSTEMUSER_ID
                routetransaction.setApprovedBySystemUserID(rs.getLong(index++)); // APPROVEDBYSYSTEMUSER_ID
                routetransaction.setImportedTimestamp(rs.getTimestamp(index++)); // IMPORTEDTIMESTAMP
                routetransaction.setPdaCreationTimestamp(rs.getTimestamp(index++)); // PDACREATIONTIMESTAMP
                routetransaction.setApprovalTimestamp(rs.getTimestamp(index++)); // APPROVALTIMESTAMP
                long mobileDeviceId = rs.getLong(index++); // MOBILEDEVICE_ID
                if (rs.wasNull()) {
                    routetransaction.setMobileDevice(null);
                } else {
                    routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
                }
                long masterRouteTransactionId = rs.getLong(index++); // MASTERROUTETRANSACTION_ID
                if (rs.wasNull()) {
                    routetransaction.setMasterRouteTransaction(null);
                } else {
                    routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
                }
                long plpcId = rs.getLong(index++); // PLPC_ID
                if (rs.wasNull()) {
                    routetransaction.setPlpc(null);
                } else {
                    routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
                }
                long oldPlpcId = rs.getLong(index++); // OLDPLPC_ID
                if (rs.wasNull()) {
                    routetransaction.setOldPlpc(null);
                } else {
                    routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
                }
                // Only this select-all query returns the signature bytes inline; the single-row
                // select used by loadInfo leaves the column out.
                routetransaction.setSignatureImage(rs.getBytes(index++)); // SIGNATUREIMAGE -- BLOB
                routetransaction.setProcessedBySystemUserID(rs.getLong(index++)); // PROCESSEDBYUSER_ID
                routetransaction.setProcessedTimestamp(rs.getTimestamp(index++)); // PROCESSEDTIMESTAMP
                routetransaction.setProcessStatus(rs.getInt(index++)); // PROCESSEDSTATUS
                routetransaction.setProcessErrorMessage(rs.getString(index++)); // PROCESSERRORMESSAGE
                routetransaction.setWorkOrderNumber(rs.getLong(index++)); // WORKORDERNUMBER
                // SYSTEMUSER_ID and TIMESTAMP are columns 62 and 63, the last two. createOrStore
                // overwrites them on every insert and update with the writing user and the current
                // time.
                routetransaction.setSystemUserID(rs.getLong(index++));           // [06]
                routetransaction.setTimestamp(rs.getTimestamp(index++));         // [07]
                al.add(routetransaction);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // The result set and statement are created in this method, so both are closed
                // here; a failure while closing goes to the same handler as a query failure.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Receives a statement already prepared with the single-row LOAD text and binds the object's
     * ID as its only parameter. It then copies columns 2 to 62 onto the object passed in, so the
     * caller's own instance is filled. Only the result set is closed in finally, because the
     * statement belongs to the caller.
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, RouteTransaction po) throws Exception {
        int index = 1; // STATEMENT INDEX
        RouteTransaction routetransaction = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, routetransaction.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Starting at 2 skips the ID column, whose value the object already holds.
                index = 2; // Value 1 is the ID already known
            } else {
                // Thrown with ExceptionHandlerServer.NO_DATA_FOUND as the vendor code before any
                // setter runs, so when the row is missing the object keeps all its previous
                // values.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
            long routeControlId = rs.getLong(index++); // ROUTECONTROL_ID
            if (rs.wasNull()) {
                routetransaction.setRouteControl(null);
            } else {
                routetransaction.setRouteControl(new RouteControl(routeControlId));
            }
            long stopId = rs.getLong(index++); // STOP_ID
            if (rs.wasNull()) {
                routetransaction.setStop(null);
            } else {
                routetransaction.setStop(new Stop(stopId));
            }
            long routeTransactionTypeId = rs.getLong(index++); // ROUTETRANSACTIONTYPE_ID
            if (rs.wasNull()) {
                routetransaction.setRouteTransactionType(null);
            } else {
                routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
            }
            long wearerId = rs.getLong(index++); // WEARER_ID
            if (rs.wasNull()) {
                routetransaction.setWearer(null);
            } else {
                routetransaction.setWearer(new Wearer(wearerId));
            }
            long wearerInventoryId = rs.getLong(index++); // WEARERINVENTORY_ID
            if (rs.wasNull()) {
                routetransaction.setWearerInventory(null);
            } else {
                routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
            }
            long invoiceHeaderId = rs.getLong(index++); // INVOICEHEADER_ID
            if (rs.wasNull()) {
                routetransaction.setInvoiceHeader(null);
            } else {
                routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
            }
            long invoiceLineId = rs.getLong(index++); // INVOICELINE_ID
            if (rs.wasNull()) {
                routetransaction.setInvoiceLine(null);
            } else {
                routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
            }
            long reasonCodeId = rs.getLong(index++); // REASONCODE_ID
            if (rs.wasNull()) {
                routetransaction.setReasonCode(null);
            } else {
                routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
            }
            routetransaction.setDateValue1(rs.getDate(index++)); // DATEVALUE1
            routetransaction.setDateValue2(rs.getDate(index++)); // DATEVALUE2
            routetransaction.setDateValue3(rs.getDate(index++)); // DATEVALUE3
            routetransaction.setDateValue4(rs.getTime(index++)); // DATEVALUE4
            routetransaction.setDateValue5(rs.getTime(index++)); // DATEVALUE5
            routetransaction.setStringValue1(rs.getString(index++)); // STRINGVALUE1
            routetransaction.setStringValue2(rs.getString(index++)); // STRINGVALUE2
            routetransaction.setStringValue3(rs.getString(index++)); // STRINGVALUE3
            routetransaction.setStringValue4(rs.getString(index++)); // STRINGVALUE4
            routetransaction.setStringValue5(rs.getString(index++)); // STRINGVALUE5
            routetransaction.setStringValue6(rs.getString(index++)); // STRINGVALUE6
            routetransaction.setStringValue7(rs.getString(index++)); // STRINGVALUE7
            routetransaction.setStringValue8(rs.getString(index++)); // STRINGVALUE8
            routetransaction.setStringValue9(rs.getString(index++)); // STRINGVALUE9
            routetransaction.setStringValue10(rs.getString(index++)); // STRINGVALUE10
            routetransaction.setNumberValue1(rs.getLong(index++)); // NUMBERVALUE1
            routetransaction.setNumberValue2(rs.getLong(index++)); // NUMBERVALUE2
            routetransaction.setNumberValue3(rs.getLong(index++)); // NUMBERVALUE3
            routetransaction.setNumberValue4(rs.getLong(index++)); // NUMBERVALUE4
            routetransaction.setNumberValue5(rs.getLong(index++)); // NUMBERVALUE5
            routetransaction.setNumberValue6(rs.getLong(index++)); // NUMBERVALUE6
            routetransaction.setNumberValue7(rs.getLong(index++)); // NUMBERVALUE7
            routetransaction.setNumberValue8(rs.getLong(index++)); // NUMBERVALUE8
            routetransaction.setNumberValue9(rs.getLong(index++)); // NUMBERVALUE9
            routetransaction.setNumberValue10(rs.getLong(index++)); // NUMBERVALUE10
            routetransaction.setDoubleValue1(rs.getDouble(index++)); // DOUBLEVALUE1
            routetransaction.setDoubleValue2(rs.getDouble(index++)); // DOUBLEVALUE2
            routetransaction.setDoubleValue3(rs.getDouble(index++)); // DOUBLEVALUE3
            routetransaction.setDoubleValue4(rs.getDouble(index++)); // DOUBLEVALUE4
            routetransaction.setDoubleValue5(rs.getDouble(index++)); // DOUBLEVALUE5
            routetransaction.setDoubleValue6(rs.getDouble(index++)); // DOUBLEVALUE6
            routetransaction.setDoubleValue7(rs.getDouble(index++)); // DOUBLEVALUE7
            routetransaction.setDoubleValue8(rs.getDouble(index++)); // DOUBLEVALUE8
            routetransaction.setDoubleValue9(rs.getDouble(index++)); // DOUBLEVALUE9
            routetransaction.setDoubleValue10(rs.getDouble(index++)); // DOUBLEVALUE10
            routetransaction.setApprovalStatus(rs.getInt(index++)); // APPROVALSTATUS
            routetransaction.setCreationSystemUserID(rs.getLong(index++)); // CREATIONSYSTEMUSER_ID
            routetransaction.setApprovedBySystemUserID(rs.getLong(index++)); // APPROVEDBYSYSTEMUSER_ID
            routetransaction.setImportedTimestamp(rs.getTimestamp(index++)); // IMPORTEDTIMESTAMP
            routetransaction.setPdaCreationTimestamp(rs.getTimestamp(index++)); // PDACREATIONTIMESTAMP
            routetransaction.setApprovalTimestamp(rs.getTimestamp(index++)); // APPROVALTIMESTAMP
            long mobileDeviceId = rs.getLong(index++); // MOBILEDEVICE_ID
            if (rs.wasNull()) {
                routetransaction.setMobileDevice(null);
            } else {
                routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
            }
            long masterRouteTransactionId = rs.getLong(index++); // MASTERROUTETRANSACTION_ID
            if (rs.wasNull()) {
                routetransaction.setMasterRouteTransaction(null);
            } else {
                routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
            }
            long plpcId = rs.getLong(index++); // PLPC_ID
            if (rs.wasNull()) {
                routetransaction.setPlpc(null);
            } else {
                routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
            }
            long oldPlpcId = rs.getLong(index++); // OLDPLPC_ID
            if (rs.wasNull()) {
                routetransaction.setOldPlpc(null);
            } else {
                routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
            }
            // SIGNATUREIMAGE is not part of this select; the blob is loaded separately
            routetransaction.setProcessedBySystemUserID(rs.getLong(index++)); // PROCESSEDBYUSER_ID
            routetransaction.setProcessedTimestamp(rs.getTimestamp(index++)); // PROCESSEDTIMESTAMP
            routetransaction.setProcessStatus(rs.getInt(index++)); // PROCESSEDSTATUS
            routetransaction.setProcessErrorMessage(rs.getString(index++)); // PROCESSERRORMESSAGE
            routetransaction.setWorkOrderNumber(rs.getLong(index++)); // WORKORDERNUMBER
            // These are columns 61 and 62 here, one position earlier than in getCollection,
            // because this select does not include SIGNATUREIMAGE.
            routetransaction.setSystemUserID(rs.getLong(index++));           // [06]
            routetransaction.setTimestamp(rs.getTimestamp(index++));         // [07]
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Inserts through createOrStore and returns the new primary key allocated there; the signature
     * image is written afterwards by actionsAfterCreatePO.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    /**
     * Updates through createOrStore; the 0 that it returns for updates is discarded.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Binds every column of the insert or update statement in the exact order of getSQLInsert or
     * getSQLUpdate and executes it. On create a new key from getTableNextID goes to parameter 1,
     * so the 61 data columns fill slots 2 to 62. On store the same 61 columns fill slots 1 to 61
     * and the key goes to slot 62 for the where clause. For example, DEVICETRANSACTION_ID lands in
     * slot 2 on insert and in slot 1 on update. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        RouteTransaction routetransaction = (RouteTransaction) po;

        if (createOperation) {
            try {
                // Any failure of the key lookup is replaced by an SQLException with the localized
                // "msgFail_to_get_nextID" text, so the detail of the original exception is not
                // passed on.
                id = getTableNextID(conn, "ROUTETRANSACTION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is set on the object before the insert runs, so the object still carries the
            // allocated key if the insert then fails.
            routetransaction.setID(id);
            stmt.setLong(1, routetransaction.getID());
            index++;
        }

        stmt.setLong(index++, routetransaction.getDeviceTransaction_ID()); // DEVICETRANSACTION_ID
        // ROUTECONTROL_ID
        if (routetransaction.getRouteControl() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getRouteControl().getID());
        }
        index++;
        // STOP_ID
        if (routetransaction.getStop() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getStop().getID());
        }
        index++;
        // ROUTETRANSACTIONTYPE_ID
        if (routetransaction.getRouteTransactionType() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getRouteTransactionType().getID());
        }
        index++;
        // WEARER_ID
        if (routetransaction.getWearer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getWearer().getID());
        }
        index++;
        // WEARERINVENTORY_ID
        if (routetransaction.getWearerInventory() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getWearerInventory().getID());
        }
        index++;
        // INVOICEHEADER_ID
        if (routetransaction.getInvoiceHeader() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getInvoiceHeader().getID());
        }
        index++;
        // INVOICELINE_ID
        if (routetransaction.getInvoiceLine() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getInvoiceLine().getID());
        }
        index++;
        // REASONCODE_ID
        if (routetransaction.getReasonCode() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getReasonCode().getID());
        }
        index++;
        // The getter values go straight to setDate and setTime, so the getters for DATEVALUE1 to 3
        // and 4 to 5 must return the matching java.sql types.
        stmt.setDate(index++, routetransaction.getDateValue1()); // DATEVALUE1
        stmt.setDate(index++, routetransaction.getDateValue2()); // DATEVALUE2
        stmt.setDate(index++, routetransaction.getDateValue3()); // DATEVALUE3
        stmt.setTime(index++, routetransaction.getDateValue4()); // DATEVALUE4
        stmt.setTime(index++, routetransaction.getDateValue5()); // DATEVALUE5
        stmt.setString(index++, routetransaction.getStringValue1()); // STRINGVALUE1
        stmt.setString(index++, routetransaction.getStringValue2()); // STRINGVALUE2
        stmt.setString(index++, routetransaction.getStringValue3()); // STRINGVALUE3
        stmt.setString(index++, routetransaction.getStringValue4()); // STRINGVALUE4
        stmt.setString(index++, routetransaction.getStringValue5()); // STRINGVALUE5
        stmt.setString(index++, routetransaction.getStringValue6()); // STRINGVALUE6
        stmt.setString(index++, routetransaction.getStringValue7()); // STRINGVALUE7
        stmt.setString(index++, routetransaction.getStringValue8()); // STRINGVALUE8
        stmt.setString(index++, routetransaction.getStringValue9()); // STRINGVALUE9
        stmt.setString(index++, routetransaction.getStringValue10()); // STRINGVALUE10
        stmt.setLong(index++, routetransaction.getNumberValue1()); // NUMBERVALUE1
        stmt.setLong(index++, routetransaction.getNumberValue2()); // NUMBERVALUE2
        stmt.setLong(index++, routetransaction.getNumberValue3()); // NUMBERVALUE3
        stmt.setLong(index++, routetransaction.getNumberValue4()); // NUMBERVALUE4
        stmt.setLong(index++, routetransaction.getNumberValue5()); // NUMBERVALUE5
        stmt.setLong(index++, routetransaction.getNumberValue6()); // NUMBERVALUE6
        stmt.setLong(index++, routetransaction.getNumberValue7()); // NUMBERVALUE7
        stmt.setLong(index++, routetransaction.getNumberValue8()); // NUMBERVALUE8
        stmt.setLong(index++, routetransaction.getNumberValue9()); // NUMBERVALUE9
        stmt.setLong(index++, routetransaction.getNumberValue10()); // NUMBERVALUE10
        stmt.setDouble(index++, routetransaction.getDoubleValue1()); // DOUBLEVALUE1
        stmt.setDouble(index++, routetransaction.getDoubleValue2()); // DOUBLEVALUE2
        stmt.setDouble(index++, routetransaction.getDoubleValue3()); // DOUBLEVALUE3
        stmt.setDouble(index++, routetransaction.getDoubleValue4()); // DOUBLEVALUE4
        stmt.setDouble(index++, routetransaction.getDoubleValue5()); // DOUBLEVALUE5
        stmt.setDouble(index++, routetransaction.getDoubleValue6()); // DOUBLEVALUE6
        stmt.setDouble(index++, routetransaction.getDoubleValue7()); // DOUBLEVALUE7
        stmt.setDouble(index++, routetransaction.getDoubleValue8()); // DOUBLEVALUE8
        stmt.setDouble(index++, routetransaction.getDoubleValue9()); // DOUBLEVALUE9
        stmt.setDouble(index++, routetransaction.getDoubleValue10()); // DOUBLEVALUE10
        stmt.setInt(index++, routetransaction.getApprovalStatus()); // APPROVALSTATUS
        stmt.setLong(index++, routetransaction.getCreationSystemUserID()); // CREATIONSYSTEMUSER_ID
        stmt.setLong(index++, routetransaction.getApprovedBySystemUserID()); // APPROVEDBYSYSTEMUSER_ID
        stmt.setTimestamp(index++, routetransaction.getImportedTimestamp()); // IMPORTEDTIMESTAMP
        stmt.setTimestamp(index++, routetransaction.getPdaCreationTimestamp()); // PDACREATIONTIMESTAMP
        stmt.setTimestamp(index++, routetransaction.getApprovalTimestamp()); // APPROVALTIMESTAMP

        // MOBILEDEVICE_ID
        if (routetransaction.getMobileDevice() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getMobileDevice().getID());
        }
        index++;
        // MASTERROUTETRANSACTION_ID
        if (routetransaction.getMasterRouteTransaction() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getMasterRouteTransaction().getID());
        }
        index++;
        // PLPC_ID
        if (routetransaction.getPlpc() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getPlpc().getID());
        }
        index++;
        // OLDPLPC_ID
        if (routetransaction.getOldPlpc() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, routetransaction.getOldPlpc().getID());
        }
        index++;
        // SIGNATUREIMAGE is not bound here; it is written after create/store

        stmt.setLong(index++, routetransaction.getProcessedBySystemUserID()); // PROCESSEDBYUSER_ID
        stmt.setTimestamp(index++, routetransaction.getProcessedTimestamp()); // PROCESSEDTIMESTAMP
        stmt.setInt(index++, routetransaction.getProcessStatus()); // PROCESSEDSTATUS
        stmt.setString(index++, routetransaction.getProcessErrorMessage()); // PROCESSERRORMESSAGE
        stmt.setLong(index++, routetransaction.getWorkOrderNumber()); // WORKORDERNUMBER

        // The user comes from the sysUserID argument and the time from the current clock, not from
        // the object's own SystemUserID and Timestamp, so the row always records the writer of
        // this call.
        stmt.setLong(index++, sysUserID);           // [06]
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); // [07] MODIFICATION TS

        // Only the update has a where-clause placeholder; for an insert all 62 slots are already
        // filled at this point.
        if (!createOperation) {
            stmt.setLong(index++, po.getID()); // WHERE CLAUSE - Set the PK value
        }

        int rows = stmt.executeUpdate();

        // An update that matched no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }// Ends createOrStore()

    /**
     * This method process the blob to the permanent datasource
     * if exist RouteTransaction. SignatureImage
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, RouteTransaction obj) throws ServerArchipelException {
        RouteTransaction rt = obj;
        // A null image skips the write, and because the insert does not name SIGNATUREIMAGE, the
        // new row then keeps whatever the database puts in that column by itself.
        if (rt != null && rt.getSignatureImage() != null) {
            pdBlob.storeBlob(trans, rt.getID(), rt.getSignatureImage());
        }
    }

    /**
     * This method process the blob to the permanent datasource
     * if exist RouteTransaction. SignatureImage
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, RouteTransaction obj) throws ServerArchipelException {
        RouteTransaction rt = obj;
        // A null image skips the write. Because the update statement does not list SIGNATUREIMAGE,
        // storing an object without an image leaves the image already in the row unchanged.
        if (rt != null && rt.getSignatureImage() != null) {
            pdBlob.storeBlob(trans, rt.getID(), rt.getSignatureImage());
        }
    }

    /**
     * Lists 63 columns, with SIGNATUREIMAGE at position 56 and SYSTEMUSER_ID and TIMESTAMP last.
     * The RT alias matches getDBColumnByProperty, and the trailing "where 0=0" lets getCollection
     * append " AND " plus a derived clause without checking whether a where already exists.
     */
    private static String getSQLSelectAll() {
        return " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
                + "       INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
                + "        STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
                + "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
                + "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
                + "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, "
                + "       MOBILEDEVICE_ID, MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
                + "        SIGNATUREIMAGE, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP "
                + " from ROUTETRANSACTION RT where 0=0";
    }

    /**
     * Selects the same columns without SIGNATUREIMAGE, 62 in all, filtered by the primary key as
     * the single parameter; loadInfo reads the result by position.
     */
    private static String getSQLSelectOneRecord() {
        return " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
                + "        INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
                + "       STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
                + "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
                + "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
                + "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "
                + "       MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
                + "        PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP "
                + " from ROUTETRANSACTION " + " where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Names 62 columns, the key plus every data column except SIGNATUREIMAGE, and getParams(62)
     * supplies one placeholder for each. That count has to change together with the column list
     * and with the binding order in createOrStore.
     */
    private static String getSQLInsert() {
        return " insert into ROUTETRANSACTION  (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
                + " INVOICELINE_ID, REASONCODE_ID, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
                + " STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
                + " NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
                + "DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
                + "APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "
                + " MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
                + "PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP ) "
                + " values ( "
                + getParams(62) + " )";
    }

    /**
     * Sets the 61 non-key columns other than SIGNATUREIMAGE and ends with the key placeholder, 62
     * placeholders in all, in the order createOrStore binds them when createOperation is false.
     */
    private static String getSQLUpdate() {
        return " update ROUTETRANSACTION  set  DEVICETRANSACTION_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTETRANSACTIONTYPE_ID = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, INVOICEHEADER_ID = ?, "
                + "      INVOICELINE_ID = ?, REASONCODE_ID = ?, DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, "
                + "      STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?, "
                + "     NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?, "
                + "     DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, "
                + "      APPROVALSTATUS = ?, CREATIONSYSTEMUSER_ID = ?, APPROVEDBYSYSTEMUSER_ID = ?, IMPORTEDTIMESTAMP = ?, PDACREATIONTIMESTAMP = ?, APPROVALTIMESTAMP = ?, "
                + "      MOBILEDEVICE_ID = ?, MASTERROUTETRANSACTION_ID = ?, PLPC_ID = ?, OLDPLPC_ID = ?, "
                + "      PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?, PROCESSEDSTATUS = ?, PROCESSERRORMESSAGE = ?, WORKORDERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where ROUTETRANSACTION_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Reads the audit pair while locking the row: on Oracle with "for update", elsewhere with the
     * holdlock and rowlock table hints. In both cases the lock lasts until the surrounding
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION "
                    + "where ROUTETRANSACTION_ID = ? for update ";
        }
        return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION with (holdlock,rowlock) "
                + "where ROUTETRANSACTION_ID = ? ";
    }

    /**
     * Lists category 1 transactions that are tied to a stop, a transaction type and an invoice
     * line, one row per transaction, with the customer, optional reason code, optional delivery
     * point and the invoice line flattened in. Three condition fields are read from the criteria
     * and removed from it, which changes the caller's SelectionCriteria. routeControl narrows the
     * result to one route control, and two boolean flags decide whether invoice line types 16 and
     * 18 are included. Each invoice line is built as a product line, a various line or a plain
     * InvoiceLine.
     */
    @Override
    public ArrayList<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean showAdjustedSpecialChargeLines = false;
        boolean showAdjustedTaxLines = false;
        try {
            // Missing or empty criteria raise IllegalArgumentException inside the try, so it
            // reaches ExceptionHandlerServer.handle like any query failure, and the method may
            // then return null.
            if ((conditions == null) || (conditions.getConditions() == null) || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = trans.getConnection();

            // nvl falls back to the type's factory description when no translated description
            // exists for the language. The reason, line type, size and finishing method
            // descriptions have no such fallback and can be null.
            sqlStatement = "select rt.routetransaction_id,\n"
                    + "       rtt.routetransactiontype_id,\n"
                    + " nvl(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + ",rtt.factorydescription) ,"
                    + "       s.stop_id,\n"
                    + "       s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       rcode.reasoncode_id,rcode.code,\n"
                    + " " + getCFsDescriptionSubSelect("rcode.REASONCODE_ID", "REASONCODE", " ? ") + " ,"
                    + "       dp.deliverypoint_id,\n"
                    + "       dp.code,\n"
                    + "       dp.description, \n"
                    + "       rt.numbervalue1 adjQty,\n"
                    + "       rt.numbervalue2 adjustmentDelQty,\n"
                    + "       rt.doublevalue1 adjAmt,\n"
                    + "       rt.doublevalue2 baseAmt,\n"
                    + "       ilp.INVOICELINE_ID,\n"
                    + "       ilv.INVOICELINE_ID,\n"
                    + "       il.code, il.description,\n"
                    + "       il.price,\n"
                    + "       il.invoicelinetype_id,\n"
                    + " " + getCFsDescriptionSubSelect("il.INVOICELINETYPE_ID", "INVOICELINETYPE", " ? ") + " ,"
                    + "       il.billedqty,\n"
                    + "       il.amount,\n"
                    + "       ilp.PRODUCT_LINK_ID, \n"
                    + "       ilp.SIZEDEFINITION_LINK_ID, ilp.sizecode,"
                    + " " + getCFsDescriptionSubSelect("ILP.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION", " ? ") + " ,"
                    + "       ilp.FINISHINGMETHOD_ID, ilp.finishingmethodcode, "
                    + " " + getCFsDescriptionSubSelect("ILP.FINISHINGMETHOD_ID", "FINISHINGMETHOD", " ? ") + " ,"
                    + "       ilp.WEAREREMPLOYMENT_LINK_ID,  ilp.wearername, ilp.wearernumber, \n"
                    + "       ilp.deliveredqty, ilp.billingmethod, \n"
                    + "       ilv.percentage, \n"
                    + "       rt.systemuser_id,\n"
                    + "       rt.timestamp    \n"
                    + "  from routetransaction rt\n"
                    + "    left outer join reasoncode rcode on rt.reasoncode_id = rcode.reasoncode_id\n"
                    + "  , routetransactiontype rtt\n"
                    + "  , stop s\n"
                    + "  left outer join deliverypoint dp  on s.deliverypoint_id = dp.deliverypoint_id,\n"
                    + "  customer c, \n"
                    + "  invoiceline il\n"
                    + "  left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id\n"
                    + "  left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id\n"
                    + " where rt.stop_id = s.stop_id and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "  and rt.invoiceline_id = il.invoiceline_id "
                    + "   and rtt.routetransactioncategory_id =  \n"
                    + "1"
                    + "   and s.customer_link_id = c.customer_id ";

            SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
            if (co != null) {
                // The route control ID is concatenated into the SQL text as a long literal instead
                // of being bound, so it adds no placeholder and does not shift the five language
                // bindings below. The cast expects a Long and throws ClassCastException for any
                // other value type.
                sqlStatement = sqlStatement.concat(" and s.routecontrol_id = " + ((Long) co.value).longValue());
                // we remove that filter, getStatment can't load data from routecontrol
                conditions.removeCondition(co);
            }
            co = conditions.getConditionForField("showAdjustedSpecialChargeLines");
            if (co != null) {
                showAdjustedSpecialChargeLines = ((Boolean) co.value).booleanValue();
                // we remove that filter
                conditions.removeCondition(co);
            }
            co = conditions.getConditionForField("showAdjustedTaxLines");
            if (co != null) {
                showAdjustedTaxLines = ((Boolean) co.value).booleanValue();
                // we remove that filter
                conditions.removeCondition(co);
            }
            // When neither flag is given, both filters apply. With only routeControl in the
            // criteria, lines of type 16 and 18 are hidden; with showAdjustedTaxLines=true alone,
            // type 18 is shown but type 16 stays hidden.
            if (!showAdjustedSpecialChargeLines) {
                sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 16 ");
            }
            if (!showAdjustedTaxLines) {
                sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 18  ");
            }

            stmt = con.prepareStatement(sqlStatement);
            // The five placeholders are the language arguments of the five description subselects,
            // in text order: transaction type, reason code, invoice line type, size and finishing
            // method. All five get the same ID, so their order would matter only if one were given
            // a different value.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, getSession().getCurrentLanguage().getID());
            stmt.setLong(5, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();

            int idx = 1;
            long id;
            RouteTransaction rt = null;
            ret = new ArrayList<RouteTransaction>();
            InvoiceLine invoiceline = null;
            InvoiceLineProduct invoicelineP = null;
            InvoiceLineVarious invoicelineV = null;
            while (rs.next()) {
                // idx is reset for each row because the reads are positional. Columns 1 to 18 hold
                // the transaction, type, stop, customer, reason code, delivery point and
                // adjustment values; 19 and 20 the two subtype keys; 21 to 27 the shared invoice
                // line fields; 28 to 39 the product part; 40 the percentage; 41 and 42 the audit
                // pair.
                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++)); //"1-rt.routetransaction_id
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++))); //"2-rtt.routetransactiontype_id, "
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // routetransactiontype description
                rt.setStop(new Stop(rs.getLong(idx++))); //"3-s.stop_id, "
                rt.getStop().setStopNumber(rs.getInt(idx++)); //"4-s.stopnumber, "
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++))); //"c.customer_id, "
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++)); //"5-c.customernumber, "
                rt.getStop().getCustomer().setName(rs.getString(idx++)); //"6-c.name, " 
                // When the reason code is NULL, its code and description are both skipped so that
                // idx still lands on the delivery point ID; the delivery point block below skips
                // two columns for the same reason.
                long reasonCodeID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setReasonCode(new ReasonCode(reasonCodeID)); //"7-rcode.reasoncode_id, " 
                    rt.getReasonCode().setCode(rs.getString(idx++));
                    rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    idx++;//"rcode.code, "
                    idx++;//"rcode.description, "
                }
                long deliveryPointID = rs.getLong(idx++); //"9-dp.deliverypoint_id, "
                if (!rs.wasNull()) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++)); //"10-dp.code, "
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++)); //"11-dp.description, " 
                } else {
                    idx++;//"dp.code, ";
                    idx++;//"dp.description, ";
                }
                rt.setNumberValue1(rs.getLong(idx++)); //"12-adjQty ", 
                rt.setNumberValue2(rs.getLong(idx++)); //"rt.numbervalue2 adjustmentDelQty ",
                rt.setDoubleValue1(rs.getDouble(idx++)); //"rt.doublevalue1 adjAmt, "                     
                rt.setDoubleValue2(rs.getDouble(idx++)); //"rt.doublevalue2 baseAmt,
                // When both the product and the various join match, the various line is kept
                // because it is assigned second. When neither matches, invoiceline is a new plain
                // line, since it is reset for each row.
                invoiceline = new InvoiceLine();
                // The subtype keys come from the outer joins on invoicelineproduct and
                // invoicelinevarious, so a non-null key means the line has a row in that table.
                id = rs.getLong(idx++); //"ilp.INVOICELINE_ID, ", 
                if (!rs.wasNull()) {
                    invoicelineP = new InvoiceLineProduct(id);
                    invoiceline = invoicelineP;
                }
                id = rs.getLong(idx++); //"ilv.INVOICELINE_ID, ", 
                if (!rs.wasNull()) {
                    invoicelineV = new InvoiceLineVarious(id);
                    invoiceline = invoicelineV;
                }
                rt.setInvoiceLine(invoiceline);
                // An invoice line is always set here, a plain one when the row matches neither subtype.
                rt.getInvoiceLine().setCode(rs.getString(idx++)); //"13-il.code, ", 
                rt.getInvoiceLine().setDescription(rs.getString(idx++)); //"14-il.description, ", 
                rt.getInvoiceLine().setPrice(rs.getDouble(idx++)); //"15-il.price, "
                rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++))); //"16-il.invoicelinetype_id,                   
                rt.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // invoicelinetype description
                rt.getInvoiceLine().setBilledQty(rs.getInt(idx++)); //"17-il.billedqty, "
                rt.getInvoiceLine().setAmount(rs.getDouble(idx++)); //"18-il.amount, " 

                // For a product line idx is 28 here. The branch reads columns 28 to 39 and skips
                // the percentage at 40, so the audit pair is read at 41 and 42: 28 plus 12 product
                // columns gives 40, and one skip gives 41.
                if (invoiceline instanceof InvoiceLineProduct) {
                    long idProduct = rs.getLong(idx++); //"ilp.PRODUCT_LINK_ID, ", 
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setProduct(null);
                    } else {
                        ((InvoiceLineProduct) invoiceline).setProduct(new Product(idProduct));
                    }
                    long idSizeDefinition = rs.getLong(idx++); //"ilp.SIZEDEFINITION_LINK_ID -> sizecode, ", 
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition(null);
                        // A missing size also skips its code and description, so the finishing
                        // method is still read from its own column; the finishing method and
                        // wearer employment branches skip two columns for the same reason.
                        idx++;//"sizecode, ";
                        idx++;//size description
                    } else {
                        ((InvoiceLineProduct) invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // size description
                    }
                    long idFinMeth = rs.getLong(idx++); //"ilp.FINISHINGMETHOD_ID, ",
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(null);
                        idx++;//"finishingmethodcode, ";
                        idx++;//finishing method description
                    } else {
                        ((InvoiceLineProduct) invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // finishing method description
                    }
                    long idWearerEmp = rs.getLong(idx++); //"ilp.WEAREREMPLOYMENT_LINK_ID, relates to wearer ... ",
                    if (rs.wasNull()) {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment(null);
                        idx++;//"ilp.wearername, ";
                        idx++;//"ilp.wearernumber, ";
                    } else {
                        ((InvoiceLineProduct) invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().setWearer(new Wearer());
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                        ((InvoiceLineProduct) invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                    }
                    ((InvoiceLineProduct) invoiceline).setDeliveredQty(rs.getDouble(idx++));
                    ((InvoiceLineProduct) invoiceline).setBillingMethod(rs.getInt(idx++));
                    idx++; //"ilv.percentage, "; //Ignore
                } else if (invoiceline instanceof InvoiceLineVarious) {
                    // A various line jumps from 28 over the twelve product columns straight to the
                    // percentage at 40, and the audit pair then follows at 41 and 42.
                    idx = idx + 12; //Ignore the product columns
                    ((InvoiceLineVarious) invoiceline).setPercentage(rs.getDouble(idx++));
                }
                rt.setSystemUserID(rs.getLong(idx++)); //User
                rt.setTimestamp(rs.getTimestamp(idx++)); //Date
                ret.add(rt);
            }//while

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);

            }
        }

        // Null when an exception was handled before the list was created. Otherwise the list has
        // one entry per row, in whatever order the database returns them, since the query has no
        // order by.
        return ret;

    }

    /**
     * Lists category 2 transactions with their stop, customer, reason code, wearer, wearer
     * inventory, emblem template, old and new product list entries, and the product, size and
     * finishing method whose IDs are kept in NUMBERVALUE3, 4 and 5. Those three are inner-joined,
     * so a transaction without matching product, size and finishing method rows is not returned.
     * Rent prices come from pack_price.rent_price at sysdate: the old price with the inventory's
     * changes per week, the new price with NUMBERVALUE2. Each mapped row then gets a frequency
     * from determineFrequency.
     */
    @Override
    public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        boolean showAdjustedSpecialChargeLines = false;
        boolean showAdjustedTaxLines = false;
        try {
            if ((conditions == null) || (conditions.getConditions() == null) || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }
            con = trans.getConnection();

            // For transaction type 300, the wearer number, names, remark, employee number, bank
            // and locker come from the transaction's own NUMBERVALUE7 and STRINGVALUE1 to 5, 8, 9
            // and 10 instead of the wearer and locker tables. The Java mapping can therefore read
            // the same columns for both cases.
            sqlStatement = "select rt.routetransaction_id,\n"
                    + "       rt.oldplpc_id,\n"
                    + "       oldproduct.product_id,\n"
                    + "       oldproduct.typeofmerchandise,\n"
                    + "       oldplpc.billingmethod, \n"
                    + "       oldplpc.minimumturnaround,\n"
                    + "       pack_price.rent_price(oldplpc.customer_id,\n"
                    + "                             oldplpc.product_id,\n"
                    + "                             oldplpc.sizedefinition_id,\n"
                    + "                             oldplpc.finishingmethod_id,\n"
                    + "                             sysdate,\n"
                    + "                             winv.changesperweek) oldrentprice,\n"
                    + "       rtt.routetransactiontype_id,\n"
                    + "       nvl((select DESCRIPTION\n"
                    + "             from ROUTETRANSACTIONTYPE_DESC\n"
                    + "            where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID =\n"
                    + "                  RT.ROUTETRANSACTIONTYPE_ID\n"
                    + "              and LANGUAGE_ID = ?),\n"
                    + "           rtt.factorydescription),\n"
                    + "       rt.approvalstatus,\n"
                    + "       rtt.approvemanually_yn,\n"
                    + "       s.stop_id,\n"
                    + "       s.stopnumber,\n"
                    + "       c.customer_id,\n"
                    + "       c.customernumber,\n"
                    + "       c.name,\n"
                    + "       rcode.reasoncode_id,\n"
                    + "       rcode.code,\n"
                    + "       (select DESCRIPTION\n"
                    + "          from REASONCODE_DESC\n"
                    + "         where REASONCODE_DESC.REASONCODE_ID = rcode.REASONCODE_ID\n"
                    + "           and LANGUAGE_ID = ?),\n"
                    + "       dp.deliverypoint_id,\n"
                    + "       dp.code,\n"
                    + "       dp.description,\n"
                    + "       w.wearer_id,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.numbervalue7\n"
                    + "         else\n"
                    + "          w.wearernumber\n"
                    + "       end) wearerNumber,\n"
                    + "       rt.numbervalue1 qtyEditable,\n"
                    + "       rt.numbervalue2 chgEditable,\n"
                    + "       pack_price.rent_price(newplpc.customer_id,\n"
                    + "                             newplpc.product_id,\n"
                    + "                             newplpc.sizedefinition_id,\n"
                    + "                             newplpc.finishingmethod_id,\n"
                    + "                             sysdate,\n"
                    + "                              rt.numbervalue2) newrentprice,\n"
                    + "       winv.wearerinventory_id,\n"
                    + "       winv.changesperweek,\n"
                    + "       winv.circinventory,\n"
                    + "       rt.numbervalue6 emblemtemplate_id,\n"
                    + "       rt.doublevalue1 adjAmt,\n"
                    + "       rt.doublevalue2 baseAmt,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue1\n"
                    + "         else\n"
                    + "          w.fullname\n"
                    + "       end) wearerFullName,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue2\n"
                    + "         else\n"
                    + "          w.emblemname\n"
                    + "       end) wearerEmblemName,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue3\n"
                    + "         else\n"
                    + "          w.searchname\n"
                    + "       end) wearerSearchName,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue4\n"
                    + "         else\n"
                    + "          w.firstname\n"
                    + "       end) wearerFirstName,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue5\n"
                    + "         else\n"
                    + "          w.remark\n"
                    + "       end) wearerRemark,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue8\n"
                    + "         else\n"
                    + "          w.customeremployeenumber\n"
                    + "       end) customeremployeenumber,\n"
                    + "       rt.numbervalue9,\n"
                    + "       w.sex,\n"
                    + "       rt.stringValue6 workOrderRef,\n"
                    + "       rt.stringValue7 workOrderremark,\n"
                    + "       we.weareremployment_id,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue9\n"
                    + "         else\n"
                    + "          lo.bank\n"
                    + "       end) wearerBank,\n"
                    + "       (case\n"
                    + "         when (rt.routetransactiontype_id = 300) then\n"
                    + "          rt.stringvalue10\n"
                    + "         else\n"
                    + "          lo.locker\n"
                    + "       end) wearerLocker,\n"
                    + "       et.code,\n"
                    + "       et.description,\n"
                    + "       newplpc.productlistpercustomer_id,\n"
                    + "       newplpc.minimumturnaround,\n"
                    + "       newplpc.straightevenexchange,\n"
                    + "       newplpc.deedeliveryscheme_id,\n"
                    + "       rt.numbervalue3 product_id,\n"
                    + "       rt.numbervalue4 sizeDefinition_id,\n"
                    + "       rt.numbervalue5 finishingMethod_id,\n"
                    + "       p.code,\n"
                    + "       p.typeofmerchandise,\n"
                    + "       (select pd.description\n"
                    + "          from product_desc pd\n"
                    + "         where pd.product_id = p.product_id\n"
                    + "           and pd.language_id = ?),\n"
                    + "       sd.code,\n"
                    + "       (select sdd.description\n"
                    + "          from sizedefinition_desc sdd\n"
                    + "         where sdd.sizedefinition_id = sd.sizedefinition_id\n"
                    + "           and sdd.language_id = ?),\n"
                    + "       fm.code,\n"
                    + "       (select fdd.description\n"
                    + "          from finishingmethod_desc fdd\n"
                    + "         where fdd.finishingmethod_id = fm.finishingmethod_id\n"
                    + "           and fdd.language_id = ?),\n"
                    + "       rt.creationsystemuser_id,\n"
                    + "       rt.pdacreationtimestamp,\n"
                    + "       rt.importedtimestamp,\n"
                    + "       rt.approvedbysystemuser_id,\n"
                    + "       rt.approvaltimestamp,\n"
                    + "       rt.systemuser_id,\n"
                    + "       rt.timestamp,\n"
                    + "       rt.processedbyuser_id,\n"
                    + "       rt.processedtimestamp,\n"
                    + "       rt.processedstatus,\n"
                    + "       rt.processerrormessage,\n"
                    + "       rt.workordernumber\n"
                    + "  from routetransaction rt\n"
                    + "  left outer join reasoncode rcode\n"
                    + "    on rt.reasoncode_id = rcode.reasoncode_id\n"
                    + "  left outer join wearer w\n"
                    + "    on rt.wearer_id = w.wearer_id\n"
                    + "  left outer join wearerinventory winv\n"
                    + "    on rt.wearerinventory_id = winv.wearerinventory_id\n"
                    + "  left outer join weareremployment we\n"
                    + "    on we.weareremployment_id = winv.weareremployment_id\n"
                    + "  left outer join locker lo\n"
                    + "    on lo.locker_id = we.locker_id\n"
                    + "  left outer join emblemtemplate et\n"
                    + "    on et.emblemtemplate_id = rt.numbervalue6\n"
                    + "  left outer join productlistpercustomer newplpc\n"
                    + "    on newplpc.productlistpercustomer_id = rt.plpc_id\n"
                    + "  left outer join productlistpercustomer oldplpc\n"
                    + "    on oldplpc.productlistpercustomer_id = rt.oldplpc_id\n"
                    + "  left outer join product oldproduct\n"
                    + "    on oldproduct.product_id = oldplpc.product_id, product p,\n"
                    + " sizedefinition sd, finishingmethod fm, routetransactiontype rtt\n"
                    + "  left outer join routetransactiontype_desc rtt_d\n"
                    + "    on rtt_d.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "   and rtt_d.language_id = ?, stop s\n"
                    + "  left outer join deliverypoint dp\n"
                    + "    on s.deliverypoint_id = dp.deliverypoint_id, customer c\n "
                    + "where rt.stop_id = s.stop_id\n "
                    + "  and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "   and rtt.routetransactioncategory_id = 2\n"
                    + "   and s.customer_link_id = c.customer_id\n "
                    + "  and p.product_id = rt.numbervalue3\n "
                    + "  and sd.sizedefinition_id = rt.numbervalue4\n "
                    + "  and fm.finishingmethod_id = rt.numbervalue5 \n";

            // Only routeControl is taken from the criteria and removed from it; this query has no
            // show flags. The ID is concatenated as a literal, so the six language placeholders
            // keep their positions.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
            if (co != null) {
                sqlStatement = sqlStatement.concat(" and s.routecontrol_id = " + ((Long) co.value).longValue());
                conditions.removeCondition(co);
            }

            stmt = con.prepareStatement(sqlStatement);
            // The six placeholders are the transaction type, reason code, product, size and
            // finishing method descriptions, followed by the language condition of the
            // routetransactiontype_desc join. All six get the session's current language.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());
            stmt.setLong(4, getSession().getCurrentLanguage().getID());
            stmt.setLong(5, getSession().getCurrentLanguage().getID());
            stmt.setLong(6, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();

            int idx = 1;
            long id;
            RouteTransaction rt = null;
            ret = new ArrayList<RouteTransaction>();
            InvoiceLine invoiceline = null;
            InvoiceLineProduct invoicelineP = null;
            InvoiceLineVarious invoicelineV = null;
            while (rs.next()) {
                idx = 1;
                // Positions in this row: 1 key; 2 to 7 old product list; 8 to 11 type and
                // approval; 12 to 16 stop and customer; 17 to 19 reason code; 20 to 22 delivery
                // point; 23 to 27 wearer number, editable values and new price; 28 to 31 inventory
                // and emblem ID; 32 to 46 amounts, wearer, work order and locker; 47 and 48 emblem
                // text; 49 to 62 new product list and product details; 63 to 74 audit and
                // processing columns.
                rt = new RouteTransaction(rs.getLong(idx++)); // rt.routetransaction_id

                long oldPlpcId = rs.getLong(idx++); // rt.oldplpc_id
                if (!rs.wasNull()) {
                    rt.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
                    rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++))); // oldproduct.product_id
                    rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // oldproduct.typeofmerchandise
                    rt.getOldPlpc().setBillingMethod(rs.getInt(idx++)); // oldplpc.billingmethod
                    rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // oldplpc.minimumturnaround
                    rt.setOldProductPrice(rs.getDouble(idx++));// rentprice
                } else {
                    rt.setOldPlpc(null);
                    rt.setOldProductPrice(0d);
                    // Without an old product list, the five dependent columns 3 to 7 are skipped,
                    // moving idx from 3 to 8, and the old price is stored as 0 explicitly.
                    idx = idx + 5;
                }
                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++))); // rtt.routetransactiontype_id
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++))); // rtt.description
                rt.setApprovalStatus(rs.getInt(idx++)); // rt.approvalstatus
                rt.getRouteTransactionType().setApproveManually_YN(rs.getString(idx++).equalsIgnoreCase("Y")); // rtt.approvemanually_yn
                rt.setStop(new Stop(rs.getLong(idx++))); // s.stop_id
                rt.getStop().setStopNumber(rs.getInt(idx++)); // s.stopnumber
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++))); // c.customer_id
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++)); // c.customernumber
                rt.getStop().getCustomer().setName(rs.getString(idx++)); // c.name
                // Unlike the adjustments query, there is no wasNull check here: a NULL
                // reasoncode_id arrives from getLong as 0, so a ReasonCode with ID 0 is attached
                // and its code and description come back as null.
                rt.setReasonCode(new ReasonCode(rs.getLong(idx++))); // reasoncode_id
                rt.getReasonCode().setCode(rs.getString(idx++)); // reason_code
                rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));// reason_descript
                long deliveryPointID = rs.getLong(idx++); // dp.deliverypoint_id
                if (!rs.wasNull()) {
                    rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++)); // dp.code
                    rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++)); // dp.description
                } else {
                    idx++;//get dp.code
                    idx++;//get dp.description
                }
                // A Wearer without an ID is still created when there is no wearer row, because
                // column 24 can come from NUMBERVALUE7 for type 300 rows; both branches read that
                // column.
                long wearerID = rs.getLong(idx++); // wearer id
                if (!rs.wasNull()) {
                    rt.setWearer(new Wearer(wearerID));
                    rt.getWearer().setWearerNumber(rs.getLong(idx++)); // wearer number
                } else {
                    rt.setWearer(new Wearer());
                    rt.getWearer().setWearerNumber(rs.getLong(idx++)); // wearer number for project
                }
                rt.setNumberValue1(rs.getLong(idx++)); // editable quantity
                rt.setNumberValue2(rs.getLong(idx++)); // editable change
                rt.setNewProductPrice(rs.getDouble(idx++)); //  newrentprice
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.setWearerInventory(new WearerInventory(id));
                    rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++)); // winv.changesperweek
                    rt.getWearerInventory().setCircInventory(rs.getInt(idx++)); // winv.circinventory
                } else {
                    // An empty WearerInventory is created when none is linked, so the emblem
                    // template step below never finds a null inventory; changes per week and
                    // circulating inventory are skipped.
                    rt.setWearerInventory(new WearerInventory());
                    idx++;
                    idx++;
                }
                // Column 31 is NUMBERVALUE6, the emblem template ID. The template stays null when
                // the column is NULL, and that null later decides whether columns 47 and 48 are
                // read or skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id));
                } else {
                    rt.getWearerInventory().setEmblemTemplate(null);
                }
                rt.setDoubleValue1(rs.getDouble(idx++)); // adjAmt
                rt.setDoubleValue2(rs.getDouble(idx++)); // baseAmt
                // wearer data
                rt.getWearer().setFullName(rs.getString(idx++)); // w.fullname
                rt.getWearer().setEmblemName(rs.getString(idx++)); // w.emblemname
                rt.getWearer().setSearchName(rs.getString(idx++)); // w.searchname
                rt.getWearer().setFirstName(rs.getString(idx++)); // w.firstname
                rt.getWearer().setRemark(rs.getString(idx++)); // w.remark
                rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++)); // w.customeremployeenumber
                rt.setNumberValue9(rs.getLong(idx++));// rt.numbervalue9
                String wearerSex = rs.getString(idx++);// sex
                // Only the first character of the sex column is stored, and only when the column
                // is not NULL; otherwise the wearer keeps the value it was constructed with.
                if (!rs.wasNull()) {
                    rt.getWearer().setSex(wearerSex.charAt(0));
                }
                rt.setStringValue6(rs.getString(idx++)); // work order reference
                rt.setStringValue7(rs.getString(idx++)); // work order remark
                // wearer employment
                id = rs.getLong(idx++);
                // A WearerEmployment is attached to every row, with an ID only when column 44 is
                // non-null, and it gets a Locker holding the bank and locker from columns 45 and
                // 46. The wearer's employment list is replaced by a new list with just this entry.
                WearerEmployment we = null;
                if (!rs.wasNull()) {
                    we = new WearerEmployment(id);
                } else {
                    we = new WearerEmployment();
                }
                we.setLocker(new Locker());
                we.getLocker().setBank(rs.getString(idx++)); // lo.bank
                we.getLocker().setLocker(rs.getString(idx++)); // lo.locker
                rt.getWearer().setWearerEmployments(new ArrayList<WearerEmployment>());
                rt.getWearer().getWearerEmployments().add(we);

                if (rt.getWearerInventory().getEmblemTemplate() != null) {
                    // et.code 
                    rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++));
                    // et.description
                    rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++));
                } else {
                    idx++; // et.code
                    idx++; // et.description
                }
                // Columns 50 to 52 belong to the new product list and are read only when its key
                // in column 49 is non-null. equalsIgnoreCase turns the exchange flag into a
                // boolean, so only y or Y reads as true.
                id = rs.getLong(idx++); // newplpc.productlistpercustomer_id
                if (!rs.wasNull()) {
                    rt.setPlpc(new ProductListPerCustomer(id));
                    rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // plpc.minmumturnaround
                    rt.getPlpc().setStraightEvenExchange(rs.getString(idx++).equalsIgnoreCase("Y")); // plpc.straightevenexchange
                    rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++))); // plpc.deedeliveryscheme_id
                } else {
                    // Without a linked new product list, an empty one is created so that the
                    // product, size and finishing method from NUMBERVALUE3 to 5 can still be
                    // attached to it; these are the values determineFrequency reads.
                    rt.setPlpc(new ProductListPerCustomer());
                    idx++; // plpc.minmumturnaround
                    idx++; // plpc.straightevenexchange
                    idx++; // plpc.deedeliveryscheme_id
                }

                // These three IDs cannot be NULL here, because the where clause inner-joins them
                // to product, sizedefinition and finishingmethod.
                rt.getPlpc().setProduct(new Product(rs.getLong(idx++))); // rt.numbervalue3 product_id
                rt.getPlpc().setSizeDefinition(new SizeDefinition(rs.getLong(idx++))); // rt.numbervalue4 sizeDefinition_id
                rt.getPlpc().setFinishingMethod(new FinishingMethod(rs.getLong(idx++))); // rt.numbervalue5 finishingMethod_id
                rt.getPlpc().getProduct().setCode(rs.getString(idx++)); // product code
                rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // product typeofmerchandise
                rt.getPlpc().getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));// product descript
                rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++)); // size code
                rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));// sizedescript
                rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++)); // finishmeth code
                rt.getPlpc().getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));// finishmeth descript
                //Load system info
                rt.setCreationSystemUserID(rs.getLong(idx++));                // [08]
                rt.setPdaCreationTimestamp(rs.getTimestamp(idx++));           // [09]
                rt.setImportedTimestamp(rs.getTimestamp(idx++));           // [09]
                rt.setApprovedBySystemUserID(rs.getLong(idx++));              // [10]
                rt.setApprovalTimestamp(rs.getTimestamp(idx++));                 // [11]
                rt.setSystemUserID(rs.getLong(idx++));                           // [06]
                rt.setTimestamp(rs.getTimestamp(idx++));                         // [07]
                rt.setProcessedBySystemUserID(rs.getLong(idx++));             // [12]
                rt.setProcessedTimestamp(rs.getTimestamp(idx++));             // [13]
                rt.setProcessStatus(rs.getInt(idx++));                        // [14]
                rt.setProcessErrorMessage(rs.getString(idx++));               // [15]
                rt.setWorkOrderNumber(rs.getLong(idx++));                     // [16]
                // determineFrequency runs while this result set is still open and may run further
                // queries on the same connection for each row.
                int freq = determineFrequency(trans, rt);
                rt.setFrequency(freq);
                ret.add(rt);
            }//while

        } catch (RuntimeException re) {
            // Runtime exceptions, including the IllegalArgumentException for empty criteria, are
            // rethrown to the caller instead of going to ExceptionHandlerServer; checked failures
            // still go to the handler.
            throw re;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);

            }
        }

        return ret;

    }

    /**
     * Counts the distinct transactions of one route control whose type belongs to the given
     * category and whose type's approve-manually flag matches the boolean, passed as "Y" or "N". A
     * count query returns one row, so 0 comes either from no matches or from a handled error, and
     * the caller cannot tell the two apart. The finally block closes both resources even after the
     * returns.
     */
    @Override
    public int countRouteTransPerCategory(Transaction trans, long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "select count(distinct rt.routetransaction_id)\n"
                    + "  from routetransaction rt, routetransactiontype rtt\n"
                    + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "   and rtt.routetransactioncategory_id = ? \n"
                    + "   and rt.routecontrol_id = ? "
                    + " and rtt.approvemanually_yn = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            stmt.setString(3, approveManually ? "Y" : "N");

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Writes the approval and processing outcome of one transaction back to its row: approval
     * status, approver, approval time, processing status, optionally the reason code, the editable
     * NUMBERVALUE1 and NUMBERVALUE2, and the audit pair. A null transaction does nothing. The
     * approver comes from trans.getSysUserID and the audit user from the session profile, and a
     * single timestamp serves as both approval time and modification time.
     */
    @Override
    public void updateRouteTransaction(Transaction trans, RouteTransaction rt) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (rt != null) {
            long sysUserID = getSession().getSysUserProfile().getID();
            java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
            try {
                // The reason code assignment is included only for a reason code with a positive
                // ID, and the binding below tests the same condition. With it the statement has 10
                // placeholders and the key is bound in slot 10; without it there are 9 and the key
                // goes in slot 9.
                String sqlStatement = "UPDATE routetransaction rt\n   "
                        + "SET rt.approvalstatus = ?,\n "
                        + "rt.approvedbysystemuser_id = ?,\n "
                        + "rt.approvaltimestamp = ?,\n "
                        + "rt.processedstatus = ?,\n"
                        + ((rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) ? " rt.reasoncode_id  = ?,\n" : " ")
                        + " rt.numbervalue1   = ?,\n"
                        + " rt.numbervalue2   = ?,\n"
                        + " rt.systemuser_id = ?, \n"
                        + " rt.timestamp = ? "
                        + " where rt.routetransaction_id = ?\n";

                stmt = conn.prepareStatement(sqlStatement);

                int index = 1;
                stmt.setInt(index++, rt.getApprovalStatus());
                stmt.setLong(index++, trans.getSysUserID());
                stmt.setTimestamp(index++, timestamp);
                stmt.setInt(index++, rt.getProcessStatus());
                if (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) {
                    stmt.setLong(index++, rt.getReasonCode().getID());
                }
                stmt.setLong(index++, rt.getNumberValue1());
                stmt.setLong(index++, rt.getNumberValue2());
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, rt.getID()); // WHERE CLAUSE - Set the PK value

                // The row count is not checked, so an unknown ID updates nothing and raises no
                // error.
                stmt.executeUpdate();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Derives a delivery frequency for an order row from its new product list entry. It returns 1
     * when the entry, wearer inventory, product or size is missing, or when the product's type of
     * merchandise is not 1. Otherwise the delayed-even-exchange value picks the rule: 0 uses the
     * customer's highest-frequency scheme for that product, size and finishing method; 5 gives 2;
     * 6 gives 4; 7 loads the entry's dee delivery scheme and uses its frequency; other values go
     * to getFrequencyForOtherDeliverySchemes. Any exception is handled and answered with 1.
     */
    private int determineFrequency(Transaction trans, RouteTransaction rt) throws ServerArchipelException {
        try {
            ProductListPerCustomer newPLPC = rt.getPlpc();
            // This reads product and size from the new product list entry, which
            // getOrderTransactionsForCheckInScreen fills from the transaction's number values.
            if ((newPLPC == null) || (rt.getWearerInventory() == null) || (newPLPC.getProduct() == null)
                    || (newPLPC.getSizeDefinition() == null)) {
                return 1;
            }
            Product prod = newPLPC.getProduct();
            SizeDefinition sizeDef = newPLPC.getSizeDefinition();
            FinishingMethod fm = newPLPC.getFinishingMethod();
            if (prod.getTypeOfMerchandise() != 1) {
                return 1;
            }

            int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
            if (delayedEvenExchange == 0) { //use delivery scheme
                DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(trans, rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
                // When the lookup finds no scheme, the default of 1 is returned, the same value as
                // the other fallbacks in this method.
                return highestDS != null ? highestDS.getFrequency() : 1;
            } else if (delayedEvenExchange == 5) {
                return 2;
            } else if (delayedEvenExchange == 6) {
                return 4;
            }//dee del scheme
            else if (delayedEvenExchange == 7) {
                DeliveryScheme ds = newPLPC.getDeeDeliveryScheme();
                // The scheme is loaded through the delivery-scheme delegate before its frequency
                // is read; its ID is the deedeliveryscheme_id that
                // getOrderTransactionsForCheckInScreen mapped.
                pdDeliveryScheme.loadInfo(trans, ds);
                return ds.getFrequency();
            } else {
                return getFrequencyForOtherDeliverySchemes(trans, rt.getStop().getCustomer().getID());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        }
    }

    /**
     * Translates a criteria property name into a column qualified with the RT alias declared in
     * getSQLSelectAll. Matching is exact and case-sensitive: "ROUTECONTROL_ID" must be upper case,
     * while the other three names are camel case. Any other name raises IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTECONTROL_ID")) {
            return "RT.ROUTECONTROL_ID";
        }
        if (property.equals("approvalStatus")) {
            return "RT.APPROVALSTATUS";
        }
        if (property.equals("processedStatus")) {
            return "RT.PROCESSEDSTATUS";
        }
        if (property.equals("routeTransactionType")) {
            return "RT.ROUTETRANSACTIONTYPE_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }    // getDBColumnByProperty 

    /**
     * Returns the spread between the largest and smallest frequency of the delivery schemes linked
     * to the customer. For example, schemes with frequencies 1, 2 and 5 give 5 - 1 = 4, and a
     * single scheme gives 0. An aggregate without group by still yields one row when no scheme is
     * linked; the difference is then NULL, which getInt reports as 0. Errors are handled and
     * answered with 1.
     */
    private int getFrequencyForOtherDeliverySchemes(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select max(d.frequency) - min(d.frequency)\n"
                    + "      from customerdeliveryscheme cd, deliveryscheme d    \n"
                    + "      where cd.customer_id = ?\n"
                    + "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // The fallback of 1 applies only if the driver returns no row at all.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Marks as processed each transaction of the route control whose approval status is 2. It sets
     * processing status 2, records the session user as both processor and last modifier, and sets
     * the processing and modification times to the current time. Transactions with any other
     * approval status are left alone, and failures go to ExceptionHandlerServer.handle.
     */
    @Override
    public void processRejectedTransForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        try {
            sqlStatement = "update routetransaction rt\n"
                    + "   set rt.processedstatus    = ?,\n"
                    + "       rt.systemuser_id      = ?,\n"
                    + "       rt.processedbyuser_id = ?,\n"
                    + "       rt.processedtimestamp = ?,\n"
                    + "       rt.timestamp          = ?\n"
                    + " where rt.approvalstatus = ?\n"
                    + "   and rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Fills missing cross-references between transactions of one route control, taking the value
     * from a type 214 transaction at the same stop. The first update gives type 216 rows a
     * NUMBERVALUE3 equal to that row's NUMBERVALUE1 when both share NUMBERVALUE2. The second gives
     * type 204 rows a NUMBERVALUE8 equal to its NUMBERVALUE1 when the 214 row's NUMBERVALUE2
     * equals the 204 row's NUMBERVALUE1. Only targets that are null or not positive are touched,
     * so a rerun keeps values already set.
     */
    @Override
    public void UpdateTransactionsForNewlyAddedPerson(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        String sqlStatement;
        try {
            sqlStatement = "update Routetransaction RTa\n"
                    + "   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n"
                    + "                             from RouteTransaction RTb\n"
                    + "                            where RTb.Routetransactiontype_Id = ?\n"
                    + "                              and RTb.Stop_ID = RTa.Stop_ID\n"
                    + "                              and RTa.NumberValue2 = RTb.Numbervalue2)\n"
                    + " where RTa.Routetransactiontype_Id = ?\n"
                    + "   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n"
                    + "   and RTa.routecontrol_id = ?";
            // Each subquery is scalar: with no matching type 214 row the target becomes NULL, and
            // with more than one match the database rejects the update. Neither statement writes a
            // column the other reads, so their order does not change the result, but a failure in
            // the first skips the second because both share one try.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first bound type, 214, is the source type inside the subquery, and the second,
            // 216, is the type of the rows being updated; the second statement repeats this order
            // with 214 and 204.
            stmt.setInt(idx++, 214);
            stmt.setInt(idx++, 216);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();

            sqlStatement = "update Routetransaction RTa"
                    + "   set RTa.NumberValue8 = (select Rtb.Numbervalue1"
                    + "                        from RouteTransaction RTb"
                    + "                       where RTb.Routetransactiontype_Id = ?"
                    + "                           and RTb.Stop_ID = RTa.Stop_ID"
                    + "                           and RTa.NumberValue1 = RTb. NumberValue2)"
                    + "  where RTa.Routetransactiontype_Id = ?"
                    + "     and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))"
                    + "      and RTa.NumberValue1 is not null"
                    + "    and RTa.routecontrol_id = ?";
            stmt1 = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt1.setInt(idx++, 214);
            stmt1.setInt(idx++, 204);
            stmt1.setLong(idx++, routeControlID);
            stmt1.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt1);
        }
    }

    /**
     * Counts the distinct transactions of the route control whose type belongs to the given
     * category and whose approval status is 0. The result is a count rather than a yes/no flag,
     * and 0 is also returned after a handled error.
     */
    @Override
    public int hasOrdersPending(Transaction trans, long routeControl_id, long routeTransCategory_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            sqlStatement = "select count(distinct rt.routetransaction_id)\n"
                    + "  from routetransaction rt, routetransactiontype rtt\n"
                    + " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
                    + "   and rtt.routetransactioncategory_id = ?\n"
                    + "   and rt.routecontrol_id = ?\n"
                    + "   and rt.approvalstatus = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransCategory_id);
            stmt.setLong(2, routeControl_id);
            stmt.setInt(3, 0);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Finds the other transactions related to the given one, never including the given one itself.
     * With transAddWearer the relation is a shared master transaction; without it, the same wearer
     * and a transaction type of 302 or 307. The given transaction must carry a master or a wearer
     * to match the flag, since that ID is read directly. Each result is a new RouteTransaction
     * holding only its ID.
     */
    @Override
    public ArrayList<RouteTransaction> getRouteTransactionsWithSameMaster(Transaction trans, RouteTransaction routeTransaction, boolean transAddWearer) throws ServerArchipelException {
        ArrayList<RouteTransaction> transactionList = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            // The placeholder layout depends on the flag: two placeholders for the master variant
            // and four for the wearer variant, and the binding below branches on the same flag.
            sqlStatement = "select rt.routetransaction_id\n"
                    + "  from routetransaction rt\n"
                    + " where rt.routetransaction_id != ?\n"
                    + ((transAddWearer) ? " and rt.masterroutetransaction_id = ?\n"
                            : " and rt.wearer_id = ?\n"
                            + " and rt.routetransactiontype_id in (?,?)\n");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeTransaction.getID());

            if (transAddWearer) {
                stmt.setLong(2, routeTransaction.getMasterRouteTransaction().getID());
            } else {
                stmt.setLong(2, routeTransaction.getWearer().getID());
                stmt.setLong(3, 302L);
                stmt.setLong(4, 307L);
            }
            rs = stmt.executeQuery();
            transactionList = new ArrayList<RouteTransaction>();

            while (rs.next()) {
                RouteTransaction rt = new RouteTransaction();
                rt.setID(rs.getLong(1));
                transactionList.add(rt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Null if an exception was handled before the list was created; otherwise the list may be
        // empty.
        return transactionList;
    }

    /**
     * Looks up an unprocessed transaction (processed status 0) of the given type that points to
     * both the invoice and the invoice line, and passes it to load. With no order by, when several
     * rows match, the first one the database returns is used. Returns null when nothing matches or
     * after a handled error.
     */
    @Override
    public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(Transaction trans, InvoiceHeader invoice,
            InvoiceLine invoiceLine, int transactionType) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        RouteTransaction routetransaction = null;
        try {
            sqlStatement = "select rt.routetransaction_id\n"
                    + "  from routetransaction rt\n"
                    + " where rt.invoiceheader_id = ?\n"
                    + "   and rt.invoiceline_id = ?\n"
                    + "   and rt.routetransactiontype_id = ?\n"
                    + "   and rt.processedstatus = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoice.getID());
            stmt.setLong(2, invoiceLine.getID());
            stmt.setInt(3, transactionType);
            stmt.setInt(4, 0);

            rs = stmt.executeQuery();
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                load(trans, routetransaction);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    /**
     * Follows the same pattern for a transaction type within one route control, with no filter on
     * processed status: the first matching row is loaded and returned, or null when there is none.
     */
    @Override
    public RouteTransaction getRouteTansactionForRouteControl(Transaction trans, int transactionType, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        RouteTransaction routetransaction = null;
        try {
            sqlStatement = "select rt.routetransaction_id\n"
                    + "  from routetransaction rt\n"
                    + " where rt.routetransactiontype_id = ?\n"
                    + "   and rt.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, transactionType);
            stmt.setLong(2, routeControlID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                routetransaction = new RouteTransaction(rs.getLong(1));
                load(trans, routetransaction);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routetransaction;
    }

    /**
     * Sets approval status 1 on every transaction of the route control, whatever its current
     * status, and stamps the session user and the current time as the last modification. Unlike
     * updateRouteTransaction, it leaves the approver and approval time columns untouched.
     */
    @Override
    public void approveAllTransForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        try {
            sqlStatement = "update routetransaction rt\n"
                    + "   set rt.approvalstatus    = ?,\n"
                    + "       rt.systemuser_id      = ?,\n"
                    + "       rt.timestamp          = ?\n"
                    + " where rt.routecontrol_id = ?\n ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the earliest unprocessed type 300 transaction at the same route control and stop whose
     * NUMBERVALUE7 equals the DTO's getLong7 value, by ordering on TIMESTAMP ascending and taking
     * the first row. Returns -1 when there is none or after a handled error.
     */
    @Override
    public long getOldMasterRouteTransactionID(Transaction trans,
            TransactionDTO garmentTrans) throws ServerArchipelException {

        long masterRouteTransaction_ID = -1;
        ResultSet rs = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "select RT.ROUTETRANSACTION_ID from ROUTETRANSACTION RT \n"
                    + "where RT.ROUTECONTROL_ID = ? \n"
                    + "and RT.STOP_ID = ? \n"
                    + "and RT.NUMBERVALUE7 = ? \n"
                    + "and RT.ROUTETRANSACTIONTYPE_ID = ? \n"
                    + "and RT.PROCESSEDSTATUS = ? \n"
                    + "order by RT.TIMESTAMP asc \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, garmentTrans.getRouteID());
            stmt.setLong(idx++, garmentTrans.getStopID());
            stmt.setLong(idx++, garmentTrans.getLong7());//Master
            stmt.setLong(idx++, 300L);
            stmt.setInt(idx++, 0);

            rs = stmt.executeQuery();

            // Load the information related to the previous record

            if (rs.next()) {
                masterRouteTransaction_ID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement directly rather than through DbUtils; a failure
            // while closing goes to the same handler.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception q) {
                ExceptionHandlerServer.handle(q);
            }
        }
        return masterRouteTransaction_ID;
    }
}
