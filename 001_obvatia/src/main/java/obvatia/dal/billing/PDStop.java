package obvatia.dal.billing;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    private static final String STOREBLOB = "update DELIVERYSIGNATURE set SIGNATURE = ? where STOP_ID = ? ";
    private final String STORESIGNATURE_ORACLE = "update DELIVERYSIGNATURE set PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?,BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ?  where STOP_ID = ? ";
    private final String STORESIGNATURE_SQLSERVER = "update DELIVERYSIGNATURE set SIGNATURE = ?, PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?, BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ? where STOP_ID = ? ";
    private static final String LOADBLOB = "select SIGNATURE from DELIVERYSIGNATURE where STOP_ID = ? ";

    private final String CREATE_ORACLE = "insert into DELIVERYSIGNATURE"
            + "(STOP_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP,  GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) "
            + "values (?, ?, empty_blob(), ?, ?, ?, ?, ?, ?, ?, ?)";
    private final String CREATE_SQLSERVER = "insert into DELIVERYSIGNATURE"
            + "(STOP_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP, GPSTIME, GPSWIDTH, GPSLENGTH, SIGNATURE, BARCODE, SCANNEDYN, SCANTIMESTAMP) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

    /**
     * The CREATE, STORE and LOAD column lists must stay in the same order as the bind code in the
     * base class. The stop id comes first in CREATE and LOAD, and last in STORE.
     */
    public PDStop() {
        CREATE
                = "insert into STOP (stop_id, routecontrol_id, routestop_id, customer_link_id, stopnumber, arrivaltime "
                + "\t, departuretime, travelminutes, visitminutes, routelistinstructions, systemuser_id, timestamp "
                + "\t, movedtostop_id, status, chargedeliveryfee, reasoncode_id, containerno, soilcountstartdate"
                + ", inscanStartDate  , services, deliverypoint_id, contactperson_id, stoptype, scrutinystatus"
                + ", emailstatuscntusagerpt, pdfdoccntrpt) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?)";

        STORE
                = "update STOP set routecontrol_id = ?, routestop_id = ?, customer_link_id = ?, stopnumber = ?, "
                + " \tarrivaltime = ?, departuretime = ?, travelminutes = ?, visitminutes = ?, routelistinstructions = ?, systemuser_id = ?, "
                + " \ttimestamp = ?, movedtostop_id = ?, status = ?, chargedeliveryfee = ?, reasoncode_id = ? "
                + ", containerno = ?, soilcountstartdate = ?, inscanStartDate = ?, services = ?, "
                + " deliverypoint_id = ?, contactperson_id = ?, stoptype = ?, scrutinystatus = ?, emailstatuscntusagerpt = ?, pdfdoccntrpt = ? "
                + " where stop_id = ?";

        LOAD
                = "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime "
                + "\t, A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp "
                + "\t, A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate "
                + " , A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus"
                + ", A.emailstatuscntusagerpt, A.pdfdoccntrpt "
                + " from STOP A where stop_id = ? ";

        REMOVE = "delete from STOP where stop_id = ?";

        // The row lock used before updates is dialect-specific. Oracle uses for update, and SQL
        // Server uses holdlock and rowlock hints.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP where stop_id = ? for update";
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP with (holdlock,rowlock) where stop_id = ? ";
        }

        // The blob helper reads and writes DELIVERYSIGNATURE.SIGNATURE keyed by STOP_ID.
        pdBlob = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }

    private IPDRouteStop pdRouteStop;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDCustomer pdCustomer;
    private IPDRoute pdRoute;
    private IPDContactPersonFunction pdContactPersonFunction;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDContactPerson pdContactPerson;
    private IPDReportParam pdReportParam;
    private IPDPackingNote pdPackingNote;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private final BlobPDHelper pdBlob;

    /**
     * Creates a DeliverySignature signed by the system user handled by Trans.
     *
     * @param trans persistence context
     * @param stopID id of stop
     * @param personIdentification identification of the person who signed the delivery
     * @param signature image of the signature
     */
    public void createStopSignature(Transaction trans, long stopID, String personIdentification, InternalImage signature) throws ServerArchipelException {

        // Only the stop id, person identification and image are filled. GPS fields and barcode
        // stay null and are stored as NULL.
        DeliverySignature ds = new DeliverySignature();
        ds.setStop(new Stop(stopID));
        ds.setPersonIdentification(personIdentification);
        ds.setSignature(signature);

        createStopSignature(trans, ds);
    }

    @Override
    public void createStopSignature(Transaction trans, DeliverySignature delivSig) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = trans.getConnection();

            boolean isOracleConn = true;
            int idx = 1;
            try {

                // The dialect is taken from the blob helper here, so the statement text and the
                // blob handling always follow the same choice.
                isOracleConn = pdBlob.isOracleConnection();

                //================================================
                //  Try to insert the signature in the signature table
                //================================================
                stmt = conn.prepareStatement(isOracleConn ? CREATE_ORACLE : CREATE_SQLSERVER);

                // Binding order must follow the column list of the chosen create statement. For
                // Oracle the fourth placeholder is the timestamp, because SIGNATURE is a literal
                // there.
                stmt.setLong(idx++, delivSig.getStop().getID());
                stmt.setString(idx++, delivSig.getPersonIdentification());
                stmt.setLong(idx++, trans.getSysUserID());
                // The row timestamp is the server's current time, not a value carried by the
                // signature.
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

                // SQL Server binds the image bytes directly in the statement. Oracle inserts
                // empty_blob() instead and writes the bytes afterwards through pdBlob.
                if (!isOracleConn) {
                    // specific code for MS SQL:
                    if (delivSig.getSignature() != null) {
                        stmt.setBytes(idx++, delivSig.getSignature().getInternalImageData());
                    } else {
                        // A NULL is bound so the placeholder count still matches when there is no
                        // image.
                        stmt.setNull(idx++, java.sql.Types.BLOB);//satisfy signature requirement
                    }
                }
                // Each absent GPS or barcode value is stored as an explicit NULL of type VARCHAR.
                if (delivSig.getGpsTime() != null) {
                    stmt.setString(idx++, delivSig.getGpsTime());
                } else {
                    stmt.setNull(idx++, java.sql.Types.VARCHAR);
                }

                if (delivSig.getGpsWidth() != null) {
                    stmt.setString(idx++, delivSig.getGpsWidth());
                } else {
                    stmt.setNull(idx++, java.sql.Types.VARCHAR);
                }

                if (delivSig.getGpsLength() != null) {
                    stmt.setString(idx++, delivSig.getGpsLength());
                } else {
                    stmt.setNull(idx++, java.sql.Types.VARCHAR);
                }

                if (delivSig.getBarcode() != null) {
                    stmt.setString(idx++, delivSig.getBarcode());
                } else {
                    stmt.setNull(idx++, java.sql.Types.VARCHAR);
                }

                // The scanned flag is stored as the single character Y or N.
                stmt.setString(idx++, delivSig.isScannedYN() ? "Y" : "N");
                stmt.setTimestamp(idx++, delivSig.getScanTimestamp());

                stmt.execute();

            } catch (SQLException sqle) {
                //================================================
                //  There was already a signature: replace it.
                //================================================
                try {
                    // The insert statement is closed before stmt is reassigned. Otherwise the
                    // finally block would only close the update statement.
                    stmt.close();
                    stmt = conn.prepareStatement(isOracleConn ? STORESIGNATURE_ORACLE : STORESIGNATURE_SQLSERVER);
                    // Parameter numbering restarts, because the update statement has its own
                    // placeholder order.
                    idx = 1;
                    stmt.setString(idx++, delivSig.getPersonIdentification());

                    if (!isOracleConn) {
                        // specific code for MS SQL:
                        if (delivSig.getSignature() != null) {
                            stmt.setBytes(idx++, delivSig.getSignature().getInternalImageData());
                        } else {
                            stmt.setNull(idx++, java.sql.Types.BLOB);//satisfy signature requirement
                        }
                    }
                    if (delivSig.getGpsTime() != null) {
                        stmt.setString(idx++, delivSig.getGpsTime());
                    } else {
                        stmt.setNull(idx++, java.sql.Types.VARCHAR);
                    }

                    if (delivSig.getGpsWidth() != null) {
                        stmt.setString(idx++, delivSig.getGpsWidth());
                    } else {
                        stmt.setNull(idx++, java.sql.Types.VARCHAR);
                    }

                    if (delivSig.getGpsLength() != null) {
                        stmt.setString(idx++, delivSig.getGpsLength());
                    } else {
                        stmt.setNull(idx++, java.sql.Types.VARCHAR);
                    }

                    if (delivSig.getBarcode() != null) {
                        stmt.setString(idx++, delivSig.getBarcode());
                    } else {
                        stmt.setNull(idx++, java.sql.Types.VARCHAR);
                    }

                    stmt.setString(idx++, delivSig.isScannedYN() ? "Y" : "N");
                    stmt.setTimestamp(idx++, delivSig.getScanTimestamp());

                    // The stop id is bound last because it fills the where clause, which comes
                    // after all the set columns.
                    stmt.setLong(idx++, delivSig.getStop().getID());
                    stmt.execute();
                } catch (SQLException sqle1) {
                    throw sqle1;
                }
                // The update has already succeeded by this point. The original insert error is
                // swallowed only when it is a duplicate-index or primary-key violation, meaning a
                // signature row already existed. Any other insert error is rethrown even though
                // the row was updated.
                if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                        || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                    // query worked but this signature is already present
                } else {
                    throw sqle;
                }
            }
            //================================================
            //  Store the signature in BLOB field (Oracle)
            //================================================
            if (isOracleConn && delivSig.getSignature() != null) {
                pdBlob.storeBlob(trans, delivSig.getStop().getID(), delivSig.getSignature().getInternalImageData());
            }
        } catch (SQLException | ServerArchipelException ex) {
            // Both SQL and persistence errors are passed to the shared server handler rather than
            // propagated directly.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the statement is closed here. The connection belongs to the transaction and
            // stays open.
            DbUtils.close(stmt);
        }
        return;
    }

    @Override
    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        this.pdStraightEvenReturn.updateRecordsForDeletedStop(trans, id);
    }

    @Override
    public ArrayList loadStopInfoForHHT(Transaction trans, RouteControl rc, boolean loadInfoPDAEU) throws ServerArchipelException {

        // This overload always passes false for the final flag.
        return loadStopInfoForHHT(trans, rc, loadInfoPDAEU, false);
    }

}
