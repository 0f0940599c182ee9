/*
 * Maps rows of the STOP table, and the one DELIVERYSIGNATURE row kept per stop, to and from Stop
 * objects through plain JDBC on the connection of the Transaction that each method receives. The
 * constructor fills the inherited CREATE, STORE, LOAD, REMOVE and LOCK_AND_GET_UPD_INFO
 * statements, which createOrStore and loadInfo bind and read by column position. The overridden
 * actionsAfterCreatePO, actionsAfterStorePO and actionsAfterRemovePO hooks recalculate the route
 * control's scrutiny status. The remaining methods are hand-written queries that load stops for
 * route controls, customers, delivery points and dates, generate or batch-insert the stops of a
 * route control from its route stops, follow move chains through MOVEDTOSTOP_ID, and set status
 * and report flags in bulk. Most methods pass caught exceptions to ExceptionHandlerServer.handle
 * and, where that returns, fall back to null, an empty or partial list, false or -1, so callers
 * must check what they get back.
 */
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
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.util.SelectionCriteria;
import java.sql.ResultSet;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.exceptions.ExhaustedResultSetException;
import java.io.StringReader;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSResourceBundle;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.pwb.ClientDeliveryNote;

/**
 * Spring repository implementing IPDStop on top of PersistenceDelegate<Stop>. Its per-instance
 * state is the statement strings, the blob helper and the collaborator fields below. Every query
 * takes its connection from the Transaction argument, so no connection is held between calls.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    /**
     * Blob write statement handed to BlobPDHelper. On Oracle the insert only puts empty_blob()
     * into SIGNATURE, and the image bytes are written afterwards through this statement by
     * pdBlob.storeBlob.
     */
    private static final String STOREBLOB = "update DELIVERYSIGNATURE set SIGNATURE = ? where STOP_ID = ? ";
    /**
     * Oracle replacement update, run when the insert fails. It leaves SIGNATURE out, so an Oracle
     * update with no new image keeps the stored blob, and a new image is written afterwards
     * through pdBlob.
     */
    private final String STORESIGNATURE_ORACLE = "update DELIVERYSIGNATURE set PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?,BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ?  where STOP_ID = ? ";
    /**
     * SQL Server replacement update. SIGNATURE is its first placeholder, so every later position
     * is one higher than in the Oracle update, and createStopSignature binds the image first only
     * for this dialect.
     */
    private final String STORESIGNATURE_SQLSERVER = "update DELIVERYSIGNATURE set SIGNATURE = ?, PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, GPSLENGTH = ?, BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ? where STOP_ID = ? ";
    /**
     * Read counterpart of STOREBLOB for the signature image of one stop, handed to the same
     * BlobPDHelper.
     */
    private static final String LOADBLOB = "select SIGNATURE from DELIVERYSIGNATURE where STOP_ID = ? ";

    /**
     * Oracle insert that puts empty_blob() into SIGNATURE so the new row has a blob to write into.
     * The real bytes follow through pdBlob.storeBlob in the same createStopSignature call.
     */
    private final String CREATE_ORACLE = "insert into DELIVERYSIGNATURE"
            + "(STOP_ID, PERSONIDENTIFICATION, SIGNATURE, SYSTEMUSER_ID, TIMESTAMP,  GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) "
            + "values (?, ?, empty_blob(), ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * SQL Server insert that binds SIGNATURE as the fifth placeholder, right after TIMESTAMP. This
     * is why createStopSignature slots the image in between the timestamp and the GPS values only
     * when the connection is not Oracle.
     */
    private final String CREATE_SQLSERVER = "insert into DELIVERYSIGNATURE"
            + "(STOP_ID, PERSONIDENTIFICATION, SYSTEMUSER_ID, TIMESTAMP, SIGNATURE, GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Formats the start time of the AddCustomerToExistingRoutes log into its name: four-digit
     * year, month and day, an underscore, the hour, the letter h, then minutes. Because the field
     * is static, one formatter instance is shared by all calls of createStopForCustomer.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

    /**
     * Fills the statements that the inherited persistence flow runs. CREATE and STORE list the
     * same 25 data columns in the same order, so createOrStore can bind both; CREATE has the key
     * first and STORE has it as its last placeholder.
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

        // LOAD returns the 26 columns of CREATE in the same order. loadInfo reads them by position
        // from column 2 on, and its bag-tag variant appends eight more columns after them.
        LOAD
                = "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime "
                + "\t, A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp "
                + "\t, A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate "
                + " , A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus"
                + ", A.emailstatuscntusagerpt, A.pdfdoccntrpt "
                + " from STOP A where stop_id = ? ";

        // Plain single-row delete. The straight-even-return records of the stop are handled first,
        // in actionsBeforeRemovePO.
        REMOVE = "delete from STOP where stop_id = ?";

        // Locking read of the row's update info. On Oracle the row is locked with FOR UPDATE, on
        // SQL Server with the holdlock and rowlock hints. Both variants return SYSTEMUSER_ID and
        // TIMESTAMP of the stop.
        if (isOracleServer()) {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP where stop_id = ? for update";
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP with (holdlock,rowlock) where stop_id = ? ";
        }

        // The blob helper receives the signature blob statements. createStopSignature asks it
        // whether the connection is Oracle and, on Oracle, uses it to write the image.
        pdBlob = new BlobPDHelper(LOADBLOB, STOREBLOB);
    }

    /**
     * Route-stop access for createStopsForRouteControl: the route stops of a route and the
     * delivery scheme of each route stop.
     */
    private IPDRouteStop pdRouteStop;
    /**
     * Straight-even-return access. It is called before a stop is removed, and in
     * createStopsForRouteControl to decide the extra stops for customers that are not visited.
     */
    private IPDStraightEvenReturn pdStraightEvenReturn;
    /**
     * Used by loadDetails to fill the short customer info of a stop.
     */
    private IPDCustomer pdCustomer;
    /**
     * Used by getStopDeliveryNotesForExportPDS to load the route, so that the route's plant can be
     * bound in the signature lookup.
     */
    private IPDRoute pdRoute;
    /**
     * Loads the function of each contact person in loadStopInfoForHHT when loadInfoPDAEU is set.
     * This costs one query per contact person.
     */
    private IPDContactPersonFunction pdContactPersonFunction;
    /**
     * Loads the full invoice header in getInvoiceHeaderForStopAndCustomer.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    /**
     * Loads delivery point info in loadDetails.
     */
    private IPDDeliveryPoint pdDeliveryPoint;
    /**
     * Loads contact person info in loadDetails and in getStopsForContainerUsageReport.
     */
    private IPDContactPerson pdContactPerson;
    /**
     * Creates and removes REPORTPARAM rows when getStopsForLinkOrdersToRouteControl gets more than
     * 900 route control ids.
     */
    private IPDReportParam pdReportParam;
    /**
     * Packing-note access for createStopsForRouteControl. It checks whether a customer has packing
     * notes and relinks them to new stops, either one by one or as a batch.
     */
    private IPDPackingNote pdPackingNote;
    /**
     * Relinks client delivery notes to newly created stops, in step with the packing-note updates.
     */
    private IPDClientDeliveryNote pdClientDeliveryNote;
    /**
     * Final and set in the constructor, so the blob statements cannot change after construction.
     */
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

        // Only the stop, the person identification and the image are filled here. GPS values,
        // barcode and scan fields reach the full overload with whatever DeliverySignature holds by
        // default.
        DeliverySignature ds = new DeliverySignature();
        ds.setStop(new Stop(stopID));
        ds.setPersonIdentification(personIdentification);
        ds.setSignature(signature);

        createStopSignature(trans, ds);
    }

    /**
     * Writes the signature row of delivSig's stop as an insert-or-replace. It tries the INSERT
     * first, and any SQLException from it switches to the matching UPDATE by STOP_ID. After a
     * successful update, the insert error is dropped only when its code is DUP_VAL_ON_INDEX or
     * PRIMARY_KEY_VIOLATED; any other insert error is thrown as the original exception even though
     * the update ran. On Oracle the image is then written through pdBlob, so a null image leaves
     * the empty blob of a new row, or the existing blob of an updated row, untouched.
     */
    @Override
    public void createStopSignature(Transaction trans, DeliverySignature delivSig) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = trans.getConnection();

            boolean isOracleConn = true;
            // idx walks the placeholders, so the SQL Server-only SIGNATURE bind can be slotted in
            // without renumbering the binds after it.
            int idx = 1;
            try {

                isOracleConn = pdBlob.isOracleConnection();

                //================================================
                //  Try to insert the signature in the signature table
                //================================================
                stmt = conn.prepareStatement(isOracleConn ? CREATE_ORACLE : CREATE_SQLSERVER);

                // Bind order follows the column lists: stop id, person identification, the
                // transaction's system user, then the insert time from the application server's
                // clock.
                stmt.setLong(idx++, delivSig.getStop().getID());
                stmt.setString(idx++, delivSig.getPersonIdentification());
                stmt.setLong(idx++, trans.getSysUserID());
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

                // Only the SQL Server insert has a SIGNATURE placeholder at this position. A
                // missing image still has to fill it, so it is bound as a typed BLOB null.
                if (!isOracleConn) {
                    // specific code for MS SQL:
                    if (delivSig.getSignature() != null) {
                        stmt.setBytes(idx++, delivSig.getSignature().getInternalImageData());
                    } else {
                        stmt.setNull(idx++, java.sql.Types.BLOB);//satisfy signature requirement
                    }
                }
                // GPS time, width, length and barcode are stored as strings. Each null is bound
                // with setNull of type VARCHAR, keeping the typed null explicit for both dialects.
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

                // The scanned flag is stored as the single character Y or N. The scan timestamp is
                // passed as it is, null included.
                stmt.setString(idx++, delivSig.isScannedYN() ? "Y" : "N");
                stmt.setTimestamp(idx++, delivSig.getScanTimestamp());

                stmt.execute();

            } catch (SQLException sqle) {
                //================================================
                //  There was already a signature: replace it.
                //================================================
                try {
                    // The failed insert statement is closed before the same variable is reused for
                    // the update.
                    stmt.close();
                    stmt = conn.prepareStatement(isOracleConn ? STORESIGNATURE_ORACLE : STORESIGNATURE_SQLSERVER);
                    // Numbering restarts because the UPDATE puts STOP_ID last, in its WHERE
                    // clause, instead of first.
                    idx = 1;

                    if (!isOracleConn) {
                        // specific code for MS SQL:
                        if (delivSig.getSignature() != null) {
                            stmt.setBytes(idx++, delivSig.getSignature().getInternalImageData());
                        } else {
                            stmt.setNull(idx++, java.sql.Types.BLOB);//satisfy signature requirement
                        }
                    }
                    // In the SQL Server update the image was bound first, so from here on both
                    // dialects bind the same values in the same order.
                    stmt.setString(idx++, delivSig.getPersonIdentification());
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

                    stmt.setLong(idx++, delivSig.getStop().getID());
                    stmt.execute();
                } catch (SQLException sqle1) {
                    throw sqle1;
                }
                // Checked only after the update succeeded. A duplicate-key insert error means the
                // row already existed and has just been replaced, so nothing is reported.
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
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return;
    }

    @Override
    protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
        // Hands the stop id to pdStraightEvenReturn.updateRecordsForDeletedStop before the row is
        // deleted, inside the same transaction as the delete.
        this.pdStraightEvenReturn.updateRecordsForDeletedStop(trans, id);
    }

    @Override
    public ArrayList loadStopInfoForHHT(Transaction trans, RouteControl rc, boolean loadInfoPDAEU) throws ServerArchipelException {

        // Loads without the navigation columns.
        return loadStopInfoForHHT(trans, rc, loadInfoPDAEU, false);
    }


	/**
	 * Loads the stops of the route control, leaving out statuses 1 and 2, in stop-number order,
	 * with customer, address, contact and flag data from one joined query. With loadInfoPDAEU,
	 * three further statements run once per stop: a survey check, the active contact persons and
	 * the open calls of that customer, so the cost grows with the number of stops. With
	 * loadNavFields, four computed columns are inserted after column 43. Returns the list, or null
	 * if the main query failed before the list was created.
	 */
	@Override
	public ArrayList loadStopInfoForHHT(final Transaction trans,
	                                    final RouteControl rc,
	                                    final boolean loadInfoPDAEU,
	                                    final boolean loadNavFields) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtDetail = null;
		PreparedStatement stmtCP = null;
		PreparedStatement stmtCall = null;
		ResultSet rs = null;
		ResultSet rsDetail = null;
		ResultSet rsCP = null;
		ResultSet rsCall = null;
		ArrayList al = null;
		try {
			// Columns are read by number below. S.DELIVERYPOINT_ID is column 30,
			// DP.DELIVERYADDRESS_ID 34, CC.CODE 40, RS.STOPTYPE 41 and the route-assistant soil
			// scan flag 43. The navigation block adds 44 to 47 and pushes customer state, loss
			// charge and payment method from 44–46 to 48–50. A column added in the middle shifts
			// every index after it.
			String sqlStatement =
			        "select S.STOP_ID, " +
			        "S.ROUTESTOP_ID, " +
			        "S.STOPNUMBER, " +
			        "S.ARRIVALTIME, " +
			        "S.DEPARTURETIME, " +
			        "S.TRAVELMINUTES, " +
			        "S.VISITMINUTES, " +
			        "S.ROUTELISTINSTRUCTIONS, " +
			        "S.SYSTEMUSER_ID, " +
			        "S.TIMESTAMP, " +
			        "S.CUSTOMER_LINK_ID, " +
			        "CUST.CUSTOMERNUMBER, " +
			        "CUST.NAME, " +
			        "CUST.VISITADDRESS_ID, " +
			        "ADDR.STREET, " +
			        "ADDR.STREET2, " +
			        "ADDR.CITY, " +
			        "ADDR.STATE, " +
			        "ADDR.ZIPCODE, " +
			        "CP.CONTACTPERSON_ID, " +
			        "CP.NAME, " +
			        "CP.PHONE, " +
			        "CP.MOBILEPHONE, " +
			        "CUST.SIGNATUREREQUIRED, " +
			        "CUST.LOCKERMANAGEMENT , " +
			        "RS.ROUTELISTINSTRUCTIONS, " +
			        "S.STATUS,  " +
			        "CR.CUSTOMERRANKING_ID, " +
			        "CR.RANKING , " +
			        "S.DELIVERYPOINT_ID , " +
			        "CRI.ROUTEDESCRIPTION , " +
			        "S.REASONCODE_ID  , " +
			        "CUST.SUPPRESSPRINTDELNOTE, " +
			        "DP.DELIVERYADDRESS_ID, ADRD.STREET, ADRD.STREET2, ADRD.CITY, ADRD.STATE, ADRD.ZIPCODE,  " +
			        "CC.CODE , RS.STOPTYPE,  cust.phoneno, routeassistantonsitesoilscan " +
					(loadNavFields
							?   ", rtrim(substr(extract_housenr(ADDR.address_id," +
					            "CC.code),1,30)),  " +
					            " rtrim(substr(extract_housenr(ADDR.address_id,CC.code),31," +
					            "5)) ||  rtrim(substr(extract_housenr(ADDR.address_id,CC.code),36" +
								",6)),  " +
					            "rtrim(substr(extract_housenr(ADRD.address_id,CC.code),1,30)),  " +
					            " rtrim(substr(extract_housenr(ADRD.address_id,CC.code),31,5)) ||  rtrim(substr(extract_housenr(ADRD.address_id,CC.code),36,6))"
							: "" ) +
					" , CUST.states_id, CUST.chargelosscharge, CUST.paymentmethod " +

					"  from STOP S\n" +
			        "    left outer join (ROUTESTOP RS \n" +
			        "    left outer join CONTACTPERSON CP  \n" +
			        "         on (RS.CONTACTPERSON_ID = CP.CONTACTPERSON_ID) )\n" +
			        "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID \n" +
			        "  left outer join(DELIVERYPOINT DP\n" +
			        "  left outer join ADDRESS ADRD\n" +
			        "    on DP.DELIVERYADDRESS_ID = ADRD.ADDRESS_ID) on DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID, CUSTOMER CUST\n" +
			        "  left outer join customerrouteinfo cri\n" +
			        "    on cri.customer_id = cust.customer_id\n" +
			        "  left outer join customerranking cr\n" +
			        "    on cr.customerranking_id = cust.customerranking_id, ADDRESS ADDR,\n" +
			        " COUNTRY CC\n" +
			        " where S.ROUTECONTROL_ID = ?\n" +
			        "   and S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n" +
			        "   and CUST.VISITADDRESS_ID = ADDR.ADDRESS_ID\n" +
			        "   and S.STATUS != ?\n" +
			        "   and S.STATUS != ?\n" +
			        "   AND CC.COUNTRY_ID = CUST.COUNTRY_ID\n" +
			        " order by S.STOPNUMBER\n";

			// The FROM clause mixes ANSI outer joins (route stop with its contact person, delivery
			// point with its address, route info, ranking) with comma joins to CUSTOMER, the visit
			// ADDRESS and COUNTRY. A stop whose customer, visit address or country row is missing
			// therefore drops out of the result.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			// The two status placeholders exclude stops in status 1 and in status 2.
			stmt.setLong(2, 1L);
			stmt.setLong(3, 2L);

			// The three detail statements are prepared once, before the loop. They are then
			// re-executed for every stop with that stop's customer and the driving date.
			if (loadInfoPDAEU) {
				// Matches survey types of the customer that are due on or before the driving date
				// and whose survey type has EXPORTTOROUTEASSISTANT set to Y. Only whether such a
				// row exists is used.
				stmtDetail = con.prepareStatement("select  " +
						"CST.CUSTOMERSURVEYTYPE_ID  " +
						"from CUSTOMERSURVEYTYPE CST , " +
						"surveyType " +
						"where  CST.CUSTOMER_ID = ? and " +
						"  CST.NEXTSURVEYDATE <= ? and " +
						"surveyType.surveyType_id = CST.surveyType_id and  " +
						"  surveyType.EXPORTTOROUTEASSISTANT = 'Y' ");

				// Active contact persons of the customer, each with its function id.
				stmtCP = con.prepareStatement(" SELECT CP.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, CP.PHONE, CP.MOBILEPHONE, \n" +
						"       CPF.CONTACTPERSONFUNCTION_ID\n" +
						"       FROM CONTACTPERSON CP , CONTACTPERSONFUNCTION CPF WHERE\n" +
						"       CP.CONTACTPERSONFUNCTION_ID = CPF.CONTACTPERSONFUNCTION_ID \n" +
						"       AND CP.ACTIVE = 'Y' \n" +
						"       AND CP.CUSTOMER_ID  = ?");

				// CONTACT rows of the customer that are flagged to show on the route list, are not
				// in status 4, and have a new date on or before the driving date. The contact
				// person join is outer, so calls without a contact person are kept.
				stmtCall = con.prepareStatement(" SELECT C.CALLNUMBER, C.FOLLOWUPNOTES, C.NEWDATE, C.STATUS, C.CONTACTNOTES , C.CONTACTPERSON_ID,\n" +
							" C.CONTACTCATEGORY_ID , CC.CODE, CP.CONTACTPERSONNUMBER \n" +
							" FROM CONTACT C left outer join contactperson cp on (cp.contactperson_id = c.contactperson_id )\n" +
							"     , CONTACTCATEGORY CC  WHERE \n" +
							"     C.CONTACTCATEGORY_ID = CC.CONTACTCATEGORY_ID AND \n" +
							"     C.CUSTOMER_LINK_ID  = ? AND \n" +
							"       C.STATUS <> 4 AND C.SHOWONROUTELIST = ? and C.NEWDATE <= ? ");
			}

			rs = stmt.executeQuery();

			// The fetch size only sets the list's starting capacity. The list still grows to any
			// number of rows.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));
				long id = rs.getLong(2);
				// wasNull is needed because getLong returns 0 for SQL NULL. A null ROUTESTOP_ID
				// therefore leaves the stop without a route stop instead of creating RouteStop(0).
				if (rs.wasNull()) {
					stop.setRouteStop(null);
				} else {
					stop.setRouteStop(new RouteStop(id));
				}

				stop.setStopNumber(rs.getInt(3));
				stop.setArrivalTime(rs.getTime(4));
				stop.setDepartureTime(rs.getTime(5));
				stop.setTravelMinutes(rs.getInt(6));
				stop.setVisitMinutes(rs.getInt(7));
				// The instructions are read as a character stream and turned into a String by
				// getStrFromReader. The same column is written as a character stream or a typed
				// CLOB null in createOrStore.
				stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
				stop.setSystemUserID(rs.getLong(9));
				stop.setTimestamp(rs.getTimestamp(10));
				stop.setCustomer(new Customer(rs.getLong(11)));
				stop.getCustomer().setNumber(rs.getLong(12));
				stop.getCustomer().setName(rs.getString(13));

				// RS.STOPTYPE is copied only when a route stop exists, because column 41 is null
				// otherwise.
				if (stop.getRouteStop() != null) {
					stop.getRouteStop().setStopType(rs.getInt(41));
				}

				long idDP = rs.getLong(30);
				if (rs.wasNull()) {
					stop.setDeliveryPoint(null);
				} else {
					stop.setDeliveryPoint(new DeliveryPoint(idDP));
				}
				// When the stop's delivery point has a delivery address (column 34 not null), that
				// address is loaded onto the delivery point; otherwise the customer's visit
				// address is loaded. Column 34 can only be set when column 30 is, because DP is
				// joined on the stop's own delivery point, so getDeliveryPoint() is not null in
				// the else branch.
				if (rs.getString(34) == null) {
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(14)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(15));
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(16));
					stop.getCustomer().getVisitAddress().setCity(rs.getString(17));
					stop.getCustomer().getVisitAddress().setState(rs.getString(18));
					// A null zip code becomes an empty string, so the chosen address never carries
					// a null zip code.
					String zipCode = rs.getString(19);
					if (rs.wasNull()) {
						stop.getCustomer().getVisitAddress().setZipCode("");
					} else {
						stop.getCustomer().getVisitAddress().setZipCode(zipCode);
					}

					// Navigation text for the visit address: column 44 holds characters 1 to 30 of
					// extract_housenr for that address and country code, and column 45 holds
					// characters 31 to 35 joined with 36 to 41.
					if(loadNavFields) {
						stop.setStreetNav(rs.getString(44));
						stop.setHouseNav(rs.getString(45));
					}
				} else {
					stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(34)));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(35));
					stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(36));
					stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(37));
					stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(38));
					String zipCode = rs.getString(39);
					if (rs.wasNull()) {
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode("");
					} else {
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(zipCode);
					}

					// The same split as above, taken from the delivery address in columns 46 and
					// 47.
					if (loadNavFields) {
						stop.setStreetNav(rs.getString(46));
						stop.setHouseNav(rs.getString(47));
					}
				}
				// The contact person comes from the route stop's CONTACTPERSON join, not from the
				// stop's own CONTACTPERSON_ID, so a stop without a route stop gets no contact
				// person here.
				id = rs.getLong(20);
				if (!rs.wasNull()) {
					stop.setContactPerson(new ContactPerson(id));
					stop.getContactPerson().setName(rs.getString(21));
					stop.getContactPerson().setPhone(rs.getString(22));
					stop.getContactPerson().setMobilePhone(rs.getString(23));
				}

				if (loadInfoPDAEU) {
					stmtDetail.setLong(1, stop.getCustomer().getID());
					stmtDetail.setDate(2, rc.getDrivingDate());
					// The previous customer's result set is closed before the statement is
					// re-executed, so at most one result per detail statement is open at a time.
					if (rsDetail != null) {
						rsDetail.close();
					}
					rsDetail = stmtDetail.executeQuery();
					if (rsDetail.next()) {
						stop.setSatisfacSurvey(true);
					} else {
						stop.setSatisfacSurvey(false);
					}

					// Contact persons are rebuilt for each stop, so two stops of the same customer
					// receive separate but equal lists.
					stmtCP.setLong(1, stop.getCustomer().getID());
					if (rsCP != null) {
						rsCP.close();
					}
					rsCP = stmtCP.executeQuery();
					ArrayList<ContactPerson> cpList = new ArrayList<ContactPerson>();
					while (rsCP.next()) {
						ContactPerson cp = new ContactPerson(rsCP.getLong(1));
						cp.setContactPersonNumber(rsCP.getInt(2));
						cp.setName(rsCP.getString(3));
						cp.setPhone(rsCP.getString(4));
						cp.setMobilePhone(rsCP.getString(5));
						cp.setContactPersonFunction(new ContactPersonFunction(rsCP.getLong(6)));
						// Loads each contact person's function with one further query per contact
						// person.
						pdContactPersonFunction.loadInfo(trans, cp.getContactPersonFunction());
						cpList.add(cp);
					}
					stop.setContactPersons(cpList);

					stmtCall.setLong(1, stop.getCustomer().getID());
					stmtCall.setString(2, "Y");
					stmtCall.setDate(3, rc.getDrivingDate());
					if (rsCall != null) {
						rsCall.close();
					}
					rsCall = stmtCall.executeQuery();
					ArrayList<Contact> callList = new ArrayList<Contact>();
					while (rsCall.next()) {
						Contact call = new Contact();
						call.setCallNumber(rsCall.getLong(1));
						call.setFollowUpNotes(rsCall.getString(2));
						call.setNewDate(rsCall.getDate(3));
						call.setStatus(rsCall.getInt(4));
						call.setContactNotes(rsCall.getString(5));
						long cpID = rsCall.getLong(6);
						// A call without a contact person keeps null. CP.CONTACTPERSONNUMBER in
						// column 9 is read only when a contact person is linked.
						if (!rsCall.wasNull()) {
							call.setContactPerson(new ContactPerson(cpID));
							call.getContactPerson().setContactPersonNumber(rsCall.getInt(9));
						} else {
							call.setContactPerson(null);
						}
						// The category always comes from an inner join to CONTACTCATEGORY; the
						// null branch only guards a missing id.
						long ccID = rsCall.getLong(7);
						if (!rsCall.wasNull()) {
							call.setContactCategory(new ContactCategory(ccID));
							call.getContactCategory().setCode(rsCall.getString(8));
						} else {
							call.setContactCategory(null);
						}
						callList.add(call);
					}
					stop.setCalls(callList);

					// Ranking is filled only in the loadInfoPDAEU mode, although columns 28 and 29
					// are selected in both modes.
					long idRanking = rs.getLong(28);
					if (!rs.wasNull()) {
						// filling customer ranking
						stop.getCustomer().setCustomerRanking(new CustomerRanking(idRanking));
						stop.getCustomer().getCustomerRanking().setRanking(rs.getString(29));
					}
				}

				// Y flags are compared with a case-sensitive equals, so a lower-case y or a null
				// reads as false.
				stop.getCustomer().setSignatureRequired("Y".equals(rs.getString(24)));
				stop.getCustomer().setLockerManagement("Y".equals(rs.getString(25)));
				stop.setStatus(rs.getInt(27));

				// The CustomerRouteInfo is created with id -1, and only its route description is
				// set, from column 31.
				stop.getCustomer().setCustomerRouteInfo(new CustomerRouteInfo(-1));
				stop.getCustomer().getCustomerRouteInfo().setRouteDescription(rs.getString(31));

				long idReason = rs.getLong(32);
				if (!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(idReason));
				} else {
					stop.setReasonCode(null);
				}
				stop.getCustomer().setSuppressPrintDelNote("Y".equals(rs.getString(33)));

				// The country is created with id -1, its code from column 40 and an empty third
				// argument.
				stop.getCustomer().setCountry(new Country(-1, rs.getString(40), ""));
				stop.getCustomer().setPhoneNo(rs.getString(42));

				stop.getCustomer().setRouteAssistantOnSiteSoilScan(
			        "Y".equals(rs.getString(43)));

				// the four navigation columns shift the trailing customer columns
				if(loadNavFields) {
					stop.getCustomer().setStates(new States(rs.getLong(48)));
					stop.getCustomer().setChargeLossCharge(
				        "Y".equals(rs.getString(49)));
					stop.getCustomer().setPaymentMethod(rs.getInt(50));
				} else {
					stop.getCustomer().setStates(new States(rs.getLong(44)));

					stop.getCustomer().setChargeLossCharge(
				        "Y".equals(rs.getString(45)));
					stop.getCustomer().setPaymentMethod(rs.getInt(46));
				}

				al.add(stop);
			}
		} catch (Exception e) {
			// On any failure, al holds the stops added before it, if ExceptionHandlerServer.handle
			// returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The detail statements and result sets are closed one by one because they stay null
			// when loadInfoPDAEU is false.
			try {
				DbUtils.close(rs, stmt);
				if (rsDetail != null) {
					rsDetail.close();
				}
				if (stmtDetail != null) {
					stmtDetail.close();
				}
				if (rsCP != null) {
					rsCP.close();
				}
				if (stmtCP != null) {
					stmtCP.close();
				}
				if (rsCall != null) {
					rsCall.close();
				}
				if (stmtCall != null) {
					stmtCall.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public ArrayList loadStopInfoForHHT(final Transaction trans,
	                                    final long routeControlID) throws ServerArchipelException {
		// Loads by route-control id, without the loadInfoPDAEU details and without navigation
		// columns.
		return loadStopInfoForHHT(trans, new RouteControl(routeControlID), false);
	}

	@Override
	public ArrayList getCollection(final Transaction trans,
	                               final SelectionCriteria sc) throws ServerArchipelException {
		// Full-info variant without delivery filtering. A route control id of -1 disables the
		// driving-date lookup and the to-be-delivered predicate.
		return getCollection(trans, sc, false, -1, false);
	}

	@Override
	public ArrayList getCollection(final Transaction trans,
	                               final SelectionCriteria sc,
	                               final boolean minimalInfo,
	                               final long deliveredForRcID,
	                               final boolean isToBeDeliveredStop)
	throws ServerArchipelException
	{
		// Same as the full variant, with the invoice-count column left out.
		return getCollection(trans, sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, false);
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID
			, boolean isToBeDeliveredStop, boolean isSettlementActive)
			throws ServerArchipelException
	{
		// Builds one select over STOP with route, delivery point, contact person, reason code,
		// customer, ranking, communication method and visit address. It then adds optional columns
		// in a fixed order: the invoice count when isSettlementActive, the non-business-day flag
		// when deliveredForRcID > -1, and the e-mail status when the KNT module is present.
		// Optionally it keeps the stops to be delivered, or not to be delivered, on that route
		// control's driving date, and it appends the SelectionCriteria WHERE. Each row is read
		// into a StopVO (minimalInfo) or a full Stop. The readers must walk the columns in exactly
		// this order.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date drivingDate = null;
		long yearNo = 0;
		long weekNo = 0;
		long dayNo = 0;
		long pnStatusID  = -1;
		long woStatusID  = -1;
		long inStatusID = -1;
		
		// With a route control id, isToBeDeliveredStop picks which side of the not-to-be-visited
		// predicate is kept. With -1 neither filter applies.
		boolean filterToBeDelivered = ((deliveredForRcID > -1) && isToBeDeliveredStop);
		boolean filterNotToBeDelivered = ((deliveredForRcID > -1) && ! isToBeDeliveredStop);			

		// settlementActive comes from the application setting and governs the invoice-header part
		// of the filter. The isSettlementActive argument governs the invoice-count column. The two
		// can differ.
		boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean hasKNT = AppServer.getInstance().hasModule("KNT");
		
		try
		{
			// DELETENOTVISITEDSTOPS picks which standard-delivery-line test goes into the filter:
			// 3 selects the two-count test, any other value the temporary-stop test.
			int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			
			if (deliveredForRcID > -1)
			{
				SelectionCriteria mySc = new SelectionCriteria();
				mySc.addCondition("ROUTECONTROL_ID", 1, deliveredForRcID, 9);
				String sqlStatement = " SELECT DRIVINGDATE" +
						"    FROM ROUTECONTROL RC" +
						"   WHERE RC.ROUTECONTROL_ID = ? ";
				
	
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, deliveredForRcID);
				rs = stmt.executeQuery();
				
				// When the route control row is missing, the method fails with NO_DATA_FOUND
				// instead of querying with a null date.
				if (!rs.next())
				{
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
				
				drivingDate = rs.getDate(1);
				// Day of week, week number and year of the driving date feed the
				// customer-delivery-day and temporary-stop parameters bound later.
				dayNo = ABSUtil.getABSDayOfWeek(drivingDate);
				weekNo = ABSUtil.getWeekNumber(drivingDate);
				yearNo = ABSUtil.getYearNumber(drivingDate);
			
				DbUtils.close(rs, stmt);
				
				// Status ids for PN code 40, WO code 40 and IN code 3 in the session locale. The
				// filter's NOT EXISTS clauses look for packing notes, work orders and invoice
				// headers whose status differs from these ids.
				pnStatusID = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
				woStatusID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
				inStatusID = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());
			}
			
			String sqlStatement  = null;
			if(minimalInfo == true)
			{
				// The reader below takes columns 2 to 4 from this list and then the
				// non-business-day flag when it is selected.
				sqlStatement = "SELECT "
						+ " A.STOP_ID, A.STOPNUMBER, B.CUSTOMERNUMBER, B.NAME " 
						  ;
			}
			else
			{
				// Column order that the full reader mirrors: stop fields 1–12, customer and visit
				// address 13–22, moved-to stop, status and fee 23–25, route stop and route 26–30,
				// delivery point with its address 31–39, reason code 40–41, communication method
				// 42–43, container number, the two start dates, ranking and services 44–48,
				// unloading and sorting status 49–50, six bag counts 51–56, stop type and scrutiny
				// 57–58, contact person 59–61, packing-note count 62.
				sqlStatement = "SELECT "
					+ " A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS," 
					+ "A.SYSTEMUSER_ID, A.TIMESTAMP, B.CUSTOMERNUMBER, B.NAME, B.DATEINACTIVE, B.routeassistantonsitesoilscan, B.visitaddress_id, C.STREET, C.CITY, C.ZIPCODE, C.COUNTY, C.STREET2, "
					+ "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, RS.DATEACTIVE, RS.DATEINACTIVE, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.DELIVERYPOINT_ID, "
					+ " DP.CODE ,"
					+ "DP.DESCRIPTION, D.ADDRESS_ID,D.STREET, D.CITY, D.ZIPCODE, D.COUNTY, D.STREET2 , "
					+ "A.REASONCODE_ID , RC.CODE , "
					+ "B.COMMUNICATIONMETHOD_ID, CM.CODE, "
					+ "A.CONTAINERNO, A.SOILCOUNTSTARTDATE, "
					+ "A.INSCANSTARTDATE, CR.RANKING, "
					+ "A.SERVICES , "
					+ "A.UNLOADINGSTATUS, A.SORTINGSTATUS, "
					+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' ), "
					+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') AND BT.EXTRABAG = 'N' )"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID)"
					+ ", (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)"
					+ ", NVL(RS.STOPTYPE, A.STOPTYPE), A.SCRUTINYSTATUS"
					+ ", A.CONTACTPERSON_ID, CP.CONTACTPERSONNUMBER, CP.NAME, (select count(1) from packingnote pn where pn.stop_id = A.stop_id) "
					;
			}
			
			// Appended after the base columns and before the non-business-day flag. Both readers
			// skip or read it at exactly this position.
			if (isSettlementActive)
			{
				sqlStatement = new StringBuilder(sqlStatement)
						.append(", (SELECT COUNT(*) " )
						.append("          FROM INVOICEHEADER IH ")
						.append("         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID ")
						.append("           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ").toString();
			}
			
			// This flag column binds two parameters, the driving date and close status 3. They
			// come first in the parameter list, before any placeholder of the WHERE clause.
			if (deliveredForRcID > -1)
			{
				sqlStatement = new StringBuilder(sqlStatement)
						.append(", CASE WHEN EXISTS(")
						.append("     SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?")
						.append("  ) THEN 'Y' ELSE 'N' END ").toString();
			}
			
			if(hasKNT)
			{
				// Last optional column. The full reader takes it after the flag, and the minimal
				// reader ignores it.
				sqlStatement += ", A.EMAILSTATUSCNTUSAGERPT ";
			}

			// Comma joins to CUSTOMER, COMMUNICATIONMETHOD and the visit ADDRESS drop stops whose
			// customer lacks either of the latter. The route stop join is outer but joins ROUTE
			// inside, so a route stop is returned only together with its route.
			sqlStatement = new StringBuilder(sqlStatement)
		        .append("FROM STOP A ")
				.append("  left outer join  ")
				.append("    ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) ")
				.append("        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID ")
				.append(" left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ")
				.append(" left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID ")
				.append("  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  ")
				.append(" , CUSTOMER B LEFT OUTER JOIN CUSTOMERRANKING CR ON B.CUSTOMERRANKING_ID=CR.CUSTOMERRANKING_ID, COMMUNICATIONMETHOD CM , ADDRESS C ")
				.append("WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID ")
				.append(" AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ")
					.toString();
				
			// A stop counts as not to be visited when its customer has a NONBUSINESSDAY row on the
			// driving date whose CLOSESTATUS is not 3. It also counts when it has a route stop and
			// none of these exist: a packing note or work order with a status other than the
			// looked-up ids, the other items appended below. The "OR(" opened here is closed only
			// by the last fragment appended further down.
			String sqlStatementNotToBeVisitedStops = 
				    "("
					+ "      EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "
					+ ") OR("
					+ "     ("
				    + "       A.ROUTESTOP_ID IS NOT NULL"
				    + "     )"        
					+ "      AND("
					+ "       NOT EXISTS( SELECT 1"
					+ "                     FROM PACKINGNOTE PN"
					+ "                     WHERE PN.STOP_ID = A.STOP_ID"
					+ "                       AND PN.STATUS_ID <> ?)"
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1"
					+ "                     FROM WORKORDER WO"
					+ "                    WHERE WO.STOP_ID = A.STOP_ID"
					+ "                      AND WO.STATUS_ID <> ?)"
					+ "           )"
					+ "     ) ";
			
			// Uses the application setting, not the isSettlementActive argument. It adds one
			// parameter, which is bound under the same condition.
			if (settlementActive)
			{
				sqlStatementNotToBeVisitedStops = new StringBuilder(sqlStatementNotToBeVisitedStops)
															.append("    AND( ")
															.append("      NOT EXISTS( SELECT 1 ")
															.append("                    FROM INVOICEHEADER IH ")
															.append("                   WHERE IH.STOP_ID = A.STOP_ID ")
															.append("                     AND IH.STATUS_ID <> ?) ")
															.append("    ) ").toString();
			}
			
			// A stop with any STRAIGHTEVENRETURN record is never in the not-to-be-visited set.
			sqlStatementNotToBeVisitedStops = new StringBuilder(sqlStatementNotToBeVisitedStops)
								                    .append("    AND( ")
								                    .append("         NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID) ")
								                    .append("    )  ").toString();
			
			// Unless DELETENOTVISITEDSTOPS is 3: no active standard delivery line without a temporary stop
			if (deleteNotVisitedStops != 3)
			{
				// For any setting other than 3, a stop is a candidate only when the customer has
				// no standard delivery line active on the driving date at the stop's delivery
				// point (or at any point when the stop has none), apart from lines covered by a
				// temporary delivery stop. A temporary stop covers the date by a plain week range,
				// by a range that wraps over the year end (start 50, end 2 covers weeks 51 and 1),
				// by start and end year with week, or by start and end date.
				sqlStatementNotToBeVisitedStops +=
					"    AND(      NOT EXISTS("
					+ "       SELECT 1"
					+ "         FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO"
					+ "        WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ "          AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ "          AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID" 
					+ "          AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID" 
					+ "          AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)"
					+ "          AND(SDL.DATEACTIVE <= ?)"
					+ "          AND(SDL.DATEINACTIVE > ?)"
					+ "          AND NOT EXISTS("
					+ "                  SELECT 1"
					+ "                  FROM TEMPORARYDELIVERYSTOP TDS"
					+ "                  WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"
					+ "                  AND("
					// week range, possibly wrapping over the year end
					+ "                     ("
					+ "                       ("
					+ "                         TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek"
					+ "                         AND ? <= TDS.TemporaryStopEndWeek"
					+ "                       ) OR ("
					+ "                         TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek"
					+ "                         AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek)"
					+ "                       )"
					+ "                     )" 
					+ "                     OR"
					// range given as year and week
					+ "                     ("
					+ "                       ("
					+ "                          (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear)"
					+ "                         OR ? > TDS.TemporaryStopStartYear"
					+ "                       )"
					+ "                       AND" 
					+ "                        ("
					+ "                         (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear)"
					+ "                         OR ? < TDS.TemporaryStopEndYear"
					+ "                       )"
					+ "                     )"
					+ "                     OR" 
					+ "                     (" 
					+ "                        (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?)" 
					+ "                     )"
					+ "                  )"
					+ "                )"
					+ "            )" 
					+ "    ) ";
			}
			// DELETENOTVISITEDSTOPS is 3: check the fixed-price standard delivery lines
			else
			{
				// With setting 3, a stop is a candidate only when the customer has at least one
				// standard delivery line active on the driving date at the route stop's delivery
				// point (or at any point when the route stop has none), and none of those lines is
				// season-free or falls in a season week of weekNo with a positive summed amount.
				// This branch matches on RS.DELIVERYPOINT_ID, the other branch on
				// A.DELIVERYPOINT_ID.
				sqlStatementNotToBeVisitedStops +=
						"   AND   ((SELECT count(1)\n" +
						"             FROM STANDARDDELIVERYLINE       SDL,\n" +
						"                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
						"                  DISTRIBUTIONPOINT          DIP,\n" +
						"                  DELIVERYPOINT              DPO\n" +
						"            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
						"                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
						"              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
						"              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
						"              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n " +
						"\t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
						"              AND (SDL.DATEACTIVE <= ? )\n" +
						"              AND (SDL.DATEINACTIVE > ?)) > 0) AND \n" +
						"        ((SELECT count(1)\n" +
						"             FROM STANDARDDELIVERYLINE       SDL,\n" +
						"                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
						"                  DISTRIBUTIONPOINT          DIP,\n" +
						"                  DELIVERYPOINT              DPO\n" +
						"            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
						"                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
						"              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
						"              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
						"              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
						"              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n" +
						"                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
						"              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n" +
						"                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n" +
						"                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n" +
						"                                AND SK.WEEKNUMBER = ? )) AND\n" +
						"                  ((Select sum(SDA.Amount)\n" +
						"                       from StandardDeliveryAmount SDA\n" +
						"                      Where SDA.StandardDeliveryLine_ID =\n" +
						"                            SDL.StandardDeliveryLine_ID) > 0))))  = 0) ";
			}
			
			// Customer delivery day and wearer inventory
			sqlStatementNotToBeVisitedStops +=
					"    AND(" +
					"       NOT EXISTS(" +
					"             SELECT 1" +
					"               FROM CUSTOMERDELIVERYDAY CDD" +
					"              WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                AND CDD.TYPEOFMERCHADISE = 2" +
					"                AND CDD.DAY_ID = ?" +
					"           )" +
					"       OR NOT EXISTS(" +
					"             SELECT 1" +
					"               FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE" +
					"                    left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID" +
					"                    left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID" +
					"              WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
					"                AND WE.WEARER_ID = W.WEARER_ID" +
					"                AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                AND (" +
					"                    nvl(A.DELIVERYPOINT_ID, 0) = 0" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID" +
					"                    OR" +
					"                    A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID" +
					"                    )" +
					"               AND WI.CIRCINVENTORY > 0" +
					"       )" +
					"     )"; 

			// Product list per customer with soil count
			sqlStatementNotToBeVisitedStops +=
					"     AND(" +
					"       NOT EXISTS( SELECT 1" +
					"                      FROM PRODUCTLISTPERCUSTOMER PLPC" +
					"                     WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
					"                      AND PLPC.DATEACTIVE <= ?" +
					"                      AND PLPC.DATEINACTIVE > ?" +
					"                      AND PLPC.SOILCOUNTMETHOD <> 0" +
					"                 )" +
					"     ) ) ";
			
			// Before this point the predicate also requires that the customer has either no
			// CUSTOMERDELIVERYDAY of merchandise type 2 on the driving weekday or no circulating
			// wearer inventory for the stop's delivery point, and no product list with a soil
			// count method active on the driving date. Stops to be delivered are those for which
			// the whole predicate is false.
			if (filterToBeDelivered)
			{
				sqlStatement = sqlStatement.concat(" AND NOT( " + sqlStatementNotToBeVisitedStops + " ) ");
			}
			
			if (filterNotToBeDelivered)
			{
				// Stops kept as not to be delivered must also not be in status 4. That number is
				// appended into the SQL text as a literal.
				sqlStatement = sqlStatement.concat(
						new StringBuilder(" AND ( ")
						                           .append(sqlStatementNotToBeVisitedStops)
						                           .append(" ) ")
						                           .append(" AND  A.status != ")
						                           .append(4)
						                           .append(" ").toString());
			}
			
			// The SelectionCriteria condition comes last, so doBindVariables starts at the first
			// index after all filter parameters.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			// Binding follows placeholder order in the final text: two for the flag column, then
			// the filter's non-business-day pair, the packing-note and work-order statuses, the
			// optional invoice status, the standard-delivery-line group, the weekday and the
			// product-list pair. With deliveredForRcID > -1 exactly one of the two filters was
			// appended, so all these placeholders exist.
			if(deliveredForRcID > -1)
			{
				stmt.setDate(idx++, drivingDate);
				stmt.setLong(idx++, 3L);
				
				stmt.setDate(idx++, drivingDate);
				stmt.setLong(idx++, 3L);
				
				stmt.setLong(idx++, pnStatusID);
				stmt.setLong(idx++, woStatusID);
				
				if (settlementActive)
				{
					stmt.setLong(idx++, inStatusID);
				}
				
				// Parameters for the standard delivery line and temporary stop check
				if (deleteNotVisitedStops != 3)
				{
					// Temporary-stop group in placeholder order: active and inactive date, four
					// week values for the plain and wrapping ranges, year, week and year for the
					// start bound, year, week and year for the end bound, then start and end date.
					stmt.setDate(idx++, drivingDate); 
					stmt.setDate(idx++, drivingDate); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo);
					stmt.setLong(idx++, yearNo); 
					stmt.setLong(idx++, weekNo); 
					stmt.setLong(idx++, yearNo); 
					stmt.setDate(idx++, drivingDate); 
					stmt.setDate(idx++, drivingDate);
				}
				// Parameters for the fixed-price standard delivery line check
				else
				{
					stmt.setDate(idx++, drivingDate); //SDL
					stmt.setDate(idx++, drivingDate); //SDL
					
					// Second count, including the season week
					stmt.setDate(idx++, drivingDate); //SDL
					stmt.setDate(idx++, drivingDate); //SDL
					// Week number for the season-week lookup of the second count.
					stmt.setLong(idx++, weekNo);
				}
				
				// Customer delivery day
				stmt.setLong(idx++, dayNo);
				
				// Product list per customer
				stmt.setDate(idx++, drivingDate); //PLPC
				stmt.setDate(idx++, drivingDate); //PLPC
			}
			
			if (sqlWhere != null)
			{
				doBindVariables(idx, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			al =  new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				// Required parameters
				long id = rs.getLong(1); // ID
				// Column 1, the stop id, has already been read, so index starts at 2. Each branch
				// then walks the remaining columns in select order.
				int index = 1;
				index++;
				// Minimal info
				if(minimalInfo == true)
				{
					// The StopVO carries only the stop number, customer number and name, plus the
					// non-business-day flag when that column was selected.
					StopVO stopVO = new StopVO(id);
					stopVO.setStopNo(rs.getInt(index++)); // Stop number
					stopVO.setCustomerNo(rs.getLong(index++)); // Customer number
					stopVO.setCustomerName(rs.getString(index++)); // Customer Name
					// The invoice count, when selected, comes before the flag.
					if (isSettlementActive)
					{
						index++;
					}
					// This column exists only when deliveredForRcID > -1.
					if (deliveredForRcID > -1)
					{
						// The CASE in the select always yields Y or N, so equalsIgnoreCase
						// receives a non-null string.
						stopVO.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y")); // On non-business day
					}
					al.add(stopVO);
				}
				else // Full info
				{
					Stop stop = new Stop(id);
					long routeControlID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setRouteControl(null);
					}
					else
					{
						stop.setRouteControl(new RouteControl(routeControlID));
					}
					long routeStopID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setRouteStop(null);
					}
					else
					{
						stop.setRouteStop(new RouteStop(routeStopID));
					}
					long customerID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setCustomer(null);
					}
					else
					{
						stop.setCustomer(new Customer(customerID));
					}
					stop.setStopNumber(rs.getInt(index++)); // Stop number
					stop.setArrivalTime(rs.getTime(index++));
					stop.setDepartureTime(rs.getTime(index++));
					stop.setTravelMinutes(rs.getInt(index++));
					stop.setVisitMinutes(rs.getInt(index++));
					stop.setRouteListInstructions(
							getStrFromReader(rs.getCharacterStream(index++)));
					stop.setSystemUserID(rs.getLong(index++));
					stop.setTimestamp(rs.getTimestamp(index++));
					stop.getCustomer().setNumber(rs.getLong(index++)); // Customer No
					stop.getCustomer().setName(rs.getString(index++)); // Customer Name
					stop.getCustomer().setDateInactive(rs.getDate(index++));
					stop.getCustomer().setRouteAssistantOnSiteSoilScan((rs.getString(index++).equalsIgnoreCase("Y")? true : false));
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++)); // Address - street
					stop.getCustomer().getVisitAddress().setCity(rs.getString(index++)); // Address - city
					stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++)); // Address - Zip code
					stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++)); // Address - county
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++)); // Address - street 2
					// A moved-to stop is loaded fully, and its route control's route and date are
					// filled. This costs two extra queries for each moved row.
					long moveToStopID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setMoveToStop(null);
					}
					else
					{
						stop.setMoveToStop(new Stop(moveToStopID));
						loadInfo(trans, stop.getMoveToStop());
						getRouteControlInfo(trans, stop.getMoveToStop().getRouteControl());
					}
					// The move-out stop is the stop whose MOVEDTOSTOP_ID points to this one. It is
					// looked up with another query for every row, moved or not.
					stop.setMoveOutStop(getMoveOutStop(trans, stop.getID()));
					if(stop.getMoveOutStop() != null)
					{
						getRouteControlInfo(trans, stop.getMoveOutStop().getRouteControl());
					}
					stop.setStatus(rs.getInt(index++)); // Status
					stop.setDeliveryFee(rs.getInt(index++)); // Charge for delivery fee

					// Without a route stop, the five route-stop and route columns (26–30) are
					// skipped so later positions stay aligned.
					if(stop.getRouteStop() != null)
					{
						stop.getRouteStop().setActiveDate(rs.getDate(index++)); // Route stop - date active
						stop.getRouteStop().setInactiveDate(rs.getDate(index++)); // Route stop - date inactive
						stop.getRouteStop().setRoute(new Route(rs.getLong(index++))); // Route ID
						stop.getRouteStop().getRoute().setRouteNumber(rs.getInt(index++)); // Route - Route No
						stop.getRouteStop().getRoute().setDescription(rs.getString(index++)); // Route - Desc. 
					}
					else
					{
						index++;
						index++;
						index++;
						index++;
						index++;
					}
					long deliveryPointID = rs.getLong(index++);
					// Without a delivery point, its eight columns, from code to second street
					// line, are skipped.
					if (rs.wasNull())
					{
						stop.setDeliveryPoint(null);
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					}
					else
					{
						stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++)); // Address - street
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++)); // Address - city
						stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++)); // Address - Zip code
						stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++)); // Address - county
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++)); // Address - street 2
					}
					// The reason-code column 41 is skipped when no reason code is linked.
					long reasonCodeID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setReasonCode(null);
						index++;
					}
					else
					{
						stop.setReasonCode(new ReasonCode(reasonCodeID));
						stop.getReasonCode().setCode(rs.getString(index++));
					}
					stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
					stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));
					stop.setContainerNumber(rs.getString(index++));
					stop.setSoilCountStartDate(rs.getTimestamp(index++));
					
					stop.setInscanStartDate(rs.getTimestamp(index++));
					// A customer ranking with id -1 is attached only when the ranking text is not
					// null.
					String ranking =  rs.getString(index++);
					if(!rs.wasNull())
					{
						stop.getCustomer().setCustomerRanking(new CustomerRanking(-1));
						stop.getCustomer().getCustomerRanking().setRanking(ranking);
					}
					stop.setServices(rs.getInt(index++));
					
					stop.setUnloadingStatus(rs.getInt(index++));
					stop.setSortingStatusBag(rs.getInt(index++));
					// The six counters are: non-extra bags on the stop's packing notes whose
					// primary id ends in 00; non-extra bags on packing notes with PN status code
					// 30; bags picked up at the stop; those with status 1; bags linked to the
					// stop; those with status 1. The differences give the open amounts, e.g. 10
					// generated and 7 processed leave 3 not processed.
					stop.setNoOfBagsGenerated(rs.getInt(index++));
					stop.setNoOfBagsProcessed(rs.getInt(index++));
					stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());

					stop.setNoOfBagsReceived(rs.getInt(index++));
					stop.setNoOfBagsSorted(rs.getInt(index++));
					stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
					
					stop.setNoOfBagsToBeReturned(rs.getInt(index++));
					stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
					stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned()
							                         - stop.getNoOfBagsToBeReturnedSorted());
					// Stop type is the route stop's type when one exists, otherwise the stop's
					// own, through NVL in the select.
					stop.setStopType(rs.getInt(index++));
					stop.setScrutinyStatus(rs.getInt(index++));
					long contactPersonID = rs.getLong(index++);
					if (rs.wasNull())
					{
						stop.setContactPerson(null);
						index++;
						index++;
					}
					else
					{
						stop.setContactPerson(new ContactPerson(contactPersonID));
						stop.getContactPerson().setContactPersonNumber(rs.getInt(index++));
						stop.getContactPerson().setName(rs.getString(index++));
					}
					
					// True when at least one packing note references the stop.
					stop.setPackingNoteGenerated(rs.getInt(index++) > 0);
					
					if (isSettlementActive)
					{
						// When the count is exactly 1, that invoice header is loaded fully through
						// getInvoiceHeaderForStopAndCustomer and attached. With several invoices
						// only the count is kept.
						stop.setNoOfInvoices(rs.getInt(index++));
						if ((stop.getNoOfInvoices() == 1)
							&& (stop != null)
							&& (stop.getRouteControl() != null)
							&& (stop.getCustomer() != null))
						{
							// check if the stop has an invoice header (we know there is single invoice 
							// for this stop)
							InvoiceHeader ih = getInvoiceHeaderForStopAndCustomer(
									trans, stop.getRouteControl().getID(), stop.getCustomer().getID());
							if (ih != null)
							{
								stop.setInvoiceHeaders(new ArrayList<InvoiceHeader>());
								stop.getInvoiceHeaders().add(ih);
							}
						}
					}
					
					if(deliveredForRcID > -1)
					{
						stop.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y"));
					}
					if(hasKNT)
					{
						// Read last, because the KNT column was appended after every other
						// optional column.
						stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
					}
					al.add(stop);
				}
			}
		}
		catch (SQLException e)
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
     * Fills po from the LOAD row of its id. With the BAGTAGS module, the incoming statement is
     * closed and replaced by a variant that appends unloading and sorting status and six bag
     * counters. A missing row throws NO_DATA_FOUND. Linked objects (route control, route stop,
     * customer, moved-to stop, reason code, delivery point, contact person) get their ids only;
     * loadDetails loads some of them further. The statement in use, original or replaced, is
     * closed in finally.
     */
    @Override
    public void loadInfo(final Connection conn, PreparedStatement stmt, Stop po) throws Exception  {                        
        ResultSet rs = null;
      
        boolean hasBagTag = hasBagTag();            
        try  {
            if(hasBagTag)  {
                // Unlike getCollection, these bag counts use no extra-bag or primary-id filter, so
                // the generated and processed numbers can differ from that list for the same stop.
                final String LOAD_BAGTAG = ""
                    + "select "
                        + "A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime  "
                        + ", A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp  "
                        + ", A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate, A.services"
                        + ", A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt "
                        + ", A.UNLOADINGSTATUS, A.SORTINGSTATUS"
                        + ", (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)"
                        + " from STOP A"
                        + " where stop_id = ? "; 
                    
                if(stmt != null)
                    stmt.close();
                stmt = conn.prepareStatement(LOAD_BAGTAG);
            }
        
            int  index = 1;
            Stop stop = po;

            stmt.setLong(1, stop.getID());index++;

            rs = stmt.executeQuery();
            if(!rs.next())
                 throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);   

            // Column 1 is the stop id already held by po, so reading starts at column 2.
            index = 2;
          
            long id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setRouteControl(null);
            else
                stop.setRouteControl(new RouteControl(id));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setRouteStop(null);
            else
                stop.setRouteStop(new RouteStop(id));

            id  = rs.getLong(index++);
            if (rs.wasNull())
                stop.setCustomer(null);
            else
                stop.setCustomer(new Customer(id));

            stop.setStopNumber(rs.getInt(index++));
            stop.setArrivalTime(rs.getTime(index++));
            stop.setDepartureTime(rs.getTime(index++));
            stop.setTravelMinutes(rs.getInt(index++));
            stop.setVisitMinutes(rs.getInt(index++));
            stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
            stop.setSystemUserID(rs.getLong(index++));

            stop.setTimestamp(rs.getTimestamp(index++));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setMoveToStop(null);
            else
                stop.setMoveToStop(new Stop(id));

            stop.setStatus(rs.getInt(index++));
            stop.setDeliveryFee(rs.getInt(index++));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setReasonCode(null);
            else
                stop.setReasonCode(new ReasonCode(id));

            stop.setContainerNumber(rs.getString(index++));
            stop.setSoilCountStartDate(rs.getTimestamp(index++));
            stop.setInscanStartDate(rs.getTimestamp(index++));
            stop.setServices(rs.getInt(index++));
                            
            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setDeliveryPoint(null);
            else
                stop.setDeliveryPoint(new DeliveryPoint(id));

            id = rs.getLong(index++);
            if (rs.wasNull())
                stop.setContactPerson(null);
            else
                stop.setContactPerson(new ContactPerson(id));

            stop.setStopType(rs.getInt(index++));            
            stop.setScrutinyStatus(rs.getInt(index++));
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
        
            // A null PDF document name leaves the stop's current value in place instead of
            // clearing it.
            String pdfDocCntRpt = rs.getString(index++);
            if(!rs.wasNull())
                stop.setPdfDocCntRpt(pdfDocCntRpt );
            
            // The same derived values as in getCollection: not processed = generated − processed,
            // to sort = received − sorted, to be returned to sort = to be returned − sorted.
            if(hasBagTag)  {
                stop.setUnloadingStatus(rs.getInt(index++));
                stop.setSortingStatusBag(rs.getInt(index++));
                
                stop.setNoOfBagsGenerated(rs.getInt(index++));
                stop.setNoOfBagsProcessed(rs.getInt(index++));
                stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
                
                stop.setNoOfBagsReceived(rs.getInt(index++));
                stop.setNoOfBagsSorted(rs.getInt(index++));
                stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
                
                stop.setNoOfBagsToBeReturned(rs.getInt(index++));                
                stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
            }
        }
        finally  {
            try  {
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)  {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }
    }

    
    @Override
    public void loadDetails(final Transaction trans, Stop po) throws ServerArchipelException  {            
        // Completes a stop already filled by loadInfo: the moved-to stop with full info, the
        // move-out stop found through the reverse link, short customer info, and the delivery
        // point and contact person when linked. The customer is passed on as loadInfo left it.
        Stop stop = po;
          
        if(stop.getMoveToStop() != null)
            loadInfo(trans, stop.getMoveToStop());    
        stop.setMoveOutStop(getMoveOutStop(trans, stop.getID()));
        pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
        if(stop.getDeliveryPoint() != null)
            pdDeliveryPoint.loadInfo(trans, stop.getDeliveryPoint());
        if(stop.getContactPerson() != null)
            pdContactPerson.loadInfo(trans, stop.getContactPerson());
    }

    
    /**
     * Binds every STOP column for CREATE or STORE in the shared order and executes. On create it
     * takes the next id from getTableNextID, writes it to po and binds it first, and sets the
     * stop's container number from its route stop, or to null. TIMESTAMP is the current time and
     * SYSTEMUSER_ID the sysUserID argument, whatever the stop holds. Store binds the id last and
     * throws NO_DATA_FOUND when no row was updated. Create returns the new id; store returns 0.
     */
    public long createOrStore(final Connection conn, final PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception  {
    
        long id = 0;
        int index = 1;
        Stop  stop = (Stop)po;
        
        if (createOperation)  {                                
            id = getTableNextID(conn, "STOP");
            stmt.setLong(index++, id);   
            po.setID(id);
            if(stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber()!= null)
                 stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
            else
                stop.setContainerNumber(null);
        }
      
        if (stop.getRouteControl() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getRouteControl().getID());  
        }                    

        if (stop.getRouteStop() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getRouteStop().getID());  
        } 

        if (stop.getCustomer() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getCustomer().getID());  
        }     
        
        stmt.setInt(index++, stop.getStopNumber());
        stmt.setTime(index++, stop.getArrivalTime());
        stmt.setTime(index++, stop.getDepartureTime());
        stmt.setInt(index++, stop.getTravelMinutes());
        stmt.setInt(index++, stop.getVisitMinutes());
        // Instructions go as a character stream with their length, or as a typed CLOB null.
        if(stop.getRouteListInstructions() != null)
            stmt.setCharacterStream(index++, new StringReader(stop.getRouteListInstructions()), stop.getRouteListInstructions().length());
        else
            stmt.setNull(index++, Types.CLOB);
        stmt.setLong(index++, sysUserID);   
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
              
        if (stop.getMoveToStop() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getMoveToStop().getID());  
        }                
        
        stmt.setInt(index++, stop.getStatus());
        
        stmt.setInt(index++, stop.getDeliveryFee());

        if (stop.getReasonCode() == null)  {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else  {
            stmt.setLong(index++, stop.getReasonCode().getID());  
        }
        
        stmt.setString(index++, stop.getContainerNumber());
        stmt.setTimestamp(index++, stop.getSoilCountStartDate());
        
        stmt.setTimestamp(index++, stop.getInscanStartDate());
        stmt.setInt(index++, stop.getServices());
                
        if(stop.getDeliveryPoint() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, stop.getDeliveryPoint().getID());
        // Delivery point and contact person are bound as typed NUMERIC nulls when they are not
        // linked.
        if(stop.getContactPerson() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, stop.getContactPerson().getID());

        stmt.setInt(index++, stop.getStopType() );        
        stmt.setInt(index++, stop.getScrutinyStatus());
        stmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());
        if(stop.getPdfDocCntRpt() == null)
            stmt.setNull(index++, Types.VARCHAR);
        else
            stmt.setString(index++, stop.getPdfDocCntRpt());
           
        // Only STORE has the trailing WHERE placeholder for the id.
        if (!createOperation)        
             stmt.setLong(index++, po.getID());  

        int rows = stmt.executeUpdate();
        if ((!createOperation) && (rows == 0))
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);  
        return id;
    }

    
    @Override
    public long create(final Connection conn, final PreparedStatement stmt, Stop po, long sysUserID) throws Exception  {
        // Creates through the shared binder. The returned id has already been stored in po.
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    
    @Override
    public void store(final Connection conn, final PreparedStatement stmt, Stop po, long sysUserID) throws Exception  {
        // Updates through the shared binder. A missing row surfaces as NO_DATA_FOUND.
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    
  
    /**
     * Translates Stop property names used in SelectionCriteria into SQL expressions. The aliases
     * A, r, rc, rs, povh and emp must exist in the query that takes the criteria through
     * getSQLWhere, with the table the expression expects. Matching is case-sensitive, and an
     * unknown name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        
                
            if (property.equals("routeControl"))  {
                return "A.ROUTECONTROL_ID";
            }            
            if (property.equals("customer"))  {
                return "A.CUSTOMER_LINK_ID";
            }  
            if (property.equals("status"))  {
                return "A.STATUS";
            }     
            if (property.equals("routeStop"))  {
                return "A.ROUTESTOP_ID";
            }        
            if (property.equals("departureTime"))  {
                return "A.DEPARTURETIME";
            }  
            if (property.equals("routeListInstructions"))  {
                return "A.ROUTELISTINSTRUCTIONS";
            }  
            if (property.equals("arrivalTime"))  {
                return "A.ARRIVALTIME";
            } 
            if (property.equals("departureTime"))  {
                return "A.DEPARTURETIME";
            } 
            if (property.equals("visitMinutes"))  {
                return "A.VISITMINUTES";
            } 
            if (property.equals("soilcountstartdate"))  {
                return "A.SOILCOUNTSTARTDATE";
            }          
            if (property.equals("inscanStartDate"))  {
                return "A.INSCANSTARTDATE";
            }
            if (property.equals("stopNumber"))  {
                return "A.STOPNUMBER";
            }
            if (property.equals("routeNumber"))  {
                return "r.routenumber";
            }
            if (property.equals("routeDescription"))  {
                return "r.description";
            }
            if (property.equals("drivingDayDescription"))  {
                return "r.DRIVINGDAY_ID";
            }
            if (property.equals("drivingDate"))  {
                return "rc.drivingdate";
            }
            if (property.equals("reasoncodeDesc")) {
                // The reason-code description is a sub-select in the session's current language.
                return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode", String.valueOf(getSession().getCurrentLanguage().getID()));
            }   
            if (property.equals("povhVisitDate")) {
                return "povh.visitdatetime";
            } 
            if (property.equals("povhBarcode")) {
                return "povh.barcode";
            } 
            if (property.equals("povhIsScanned")) {
                return " povh.scanned";
            } 
            if (property.equals("driverName")) {
                return "emp.name";
            }
            if (property.equals("routeStopType")) {
                return "rs.stoptype";
            }
            
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    
    /**
     * Caches pdPackingNote's answer per customer id in the caller's map. Route and date are not
     * part of the key, so a map may only be reused for one route and driving date, as in
     * createStopsForRouteControl.
     */
    private boolean arePackingNotesForCustomerRouteDate(Transaction trans, long customerID, long routeID, Date drivingDate, HashMap<Long, Boolean> hmCustPN) throws ServerArchipelException{
        if (hmCustPN.containsKey(customerID)) {
            return hmCustPN.get(customerID);
        }
        else {
            boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(trans, customerID, routeID, drivingDate);
            hmCustPN.put(customerID, result);
            
            return result;
        }
    }

    
    @Override
    public void createStopsForRouteControl(Transaction trans, RouteControl rc) throws ServerArchipelException {

        // Generates the stops of a route control from the route stops of its route. A route stop
        // becomes a stop when the customer is active and visited on the driving date, the route
        // stop is active, the driving date is in its delivery scheme, and, for stop type 4,
        // packing notes exist for the customer, route and date. Otherwise a stop can still be made
        // for straight-even-return pickups. With the SCRUTINY module each stop is created at once;
        // without it the stops are batch-inserted at the end.
        try {
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(trans, rc.getRoute().getID());            
            DeliverySchemeProcedures dsProcedures = new DeliverySchemeProcedures();            
            // Read once per call. The values 2 and 3 enable the straight-even-return stops below.
            int intPICKUPSTREVENATTEMPSTOP = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
            boolean hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");
            
            ArrayList<Stop> stops = new ArrayList<>();
            // Per-customer cache of isCustomerVisited, since several route stops can belong to one
            // customer.
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<>();
            // Per-customer cache for the stop-type-4 packing-note check, valid because route and
            // date stay fixed in this call.
            HashMap<Long, Boolean> customersHavePackingNotes = new HashMap<>();
            
            if (routestops != null) {
                Iterator<RouteStop> it = routestops.iterator();
                RouteStop rs = null;
                while (it.hasNext()) {
                    rs = it.next();

                    boolean isCustomerVisited = false;                                        
                    boolean isCustomerActive = rs.getCustomer().isActive();
                    // Decides the status only: when compareSQLDates(driving date, inactive date)
                    // is at most 0, the stop gets status 0, otherwise status 4.
                    boolean isCustomerActiveForDrivingDate = ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getCustomer().getDateInactive()) <= 0;
                    long customerID = rs.getCustomer().getID();

                    if (isCustomerActive) {
                        if (listCustomersVisited.containsKey(customerID)) {
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        }
                        else {
                            // A failure is only logged. isCustomerVisited stays false and nothing
                            // is cached, so the check is tried again for the customer's next route
                            // stop.
                            try {
                                isCustomerVisited = dsProcedures.isCustomerVisited(trans, rc.getDrivingDate(), customerID, true);                                
                                listCustomersVisited.put(customerID, isCustomerVisited);   
                            }
                            catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }

                    // The route stop must be active on the driving date: active date ≤ driving
                    // date < inactive date. The delivery-scheme and packing-note lookups run only
                    // when the earlier conditions hold, because && short-circuits.
                    if (
                        isCustomerActive
                        && isCustomerVisited
                        && ABSUtil.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0
                        && ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0
                        && dsProcedures.isDateInDelSchemeList(
                                        rc.getDrivingDate(),
                                        pdRouteStop.getDeliverySchemePerStop(trans, rs.getID())
                        )
                        && (rs.getStopType() != 4 || arePackingNotesForCustomerRouteDate(trans, customerID, rc.getRoute().getID(), rc.getDrivingDate(), customersHavePackingNotes))
                    ) {
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        // Instructions are copied only when the driving date lies within the route
                        // stop's instruction period, both ends included.
                        if (ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0
                            && ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                            stop.setRouteListInstructions(rs.getRoutListInstructions());
                        }
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());
                        // With SCRUTINY each stop is created through create, which triggers
                        // actionsAfterCreatePO. Its packing notes and client delivery notes for
                        // customer, route and date are relinked at once, with -1 passed when the
                        // route stop has no delivery point.
                        if (hasScrutiny) {
                            stop.setID(create(trans, stop));

                            pdPackingNote.updatePackingNotesForCustomerRouteDate(trans, customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(), rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(trans, customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(), rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);                            
                        }
                        else {
                            // Without SCRUTINY the stop is flagged with setHasContact(true) and
                            // collected for the batch. The flag lets the filter after the insert
                            // keep it for the note updates.
                            stop.setHasContact(true);
                            stops.add(stop);
                        }
                    }                    
                    else {
                        //Straight even return stop                     
                        if (
                            (intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3)
                            && (!isCustomerActive || !isCustomerVisited)
                            && pdStraightEvenReturn.existsRecordsInYearlyStop(trans, customerID, rc.getDrivingDate(), rs.getDeliveryPoint())
                        ) {
                            // Straight-even-return fallback, reached only when the setting is 2 or
                            // 3, the customer is inactive or not visited, and yearly-stop records
                            // exist for the driving date and delivery point. These stops get no
                            // delivery fee, no instructions and no setHasContact flag.
                            Stop stop = new Stop();
                            stop.setRouteControl(rc);
                            stop.setRouteStop(rs);
                            stop.setCustomer(new Customer(customerID));
                            stop.setStopNumber(rs.getStopNumber());
                            stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4);

                            stop.setDeliveryPoint(rs.getDeliveryPoint());
                            stop.setContactPerson(rs.getContactPerson());
                            stop.setStopType(rs.getStopType());
                            if (hasScrutiny) {
                                stop.setID(create(trans, stop));
                            }
                            else {
                                stops.add(stop);
                            }
                        }
                    }
                }
                
                if (!hasScrutiny) {                    
                    // The batch insert fills in the stop ids, which the note updates need.
                    batchInsertStops(trans, stops);
                    
                    // Keeps only stops flagged by the regular branch. The straight-even-return
                    // branch sets no flag, so its stops take no part in the packing-note and
                    // client-delivery-note relinking.
                    stops.removeIf(p -> !p.isHasContact());                    
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(trans, stops);                                                  
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(trans, stops);                    
                }
            }
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

        
    @Override
    public boolean existsActiveStop(final Transaction trans, long routeStopID) throws ServerArchipelException {
        // True when any stop of the route stop lies on a route control whose driving date is today
        // or later. A failed query ends in the exception handler and false.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = "select count(*) from STOP S, ROUTECONTROL RC"
                    + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
                    + " and S.ROUTESTOP_ID = ?"
                    + " and RC.DRIVINGDATE >= ? "; 
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            return rs.getInt(1) != 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public Stop getMoveOutStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Finds the stop whose MOVEDTOSTOP_ID equals stopID, whatever its status, and loads it
        // fully. Returns null when there is none; only the first row is used when several point to
        // the same stop.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            loadInfo(trans, stop);
            return stop;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllMoveInStops(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException {
        // Returns the customer's status-3 stops on route controls of the driving date, each fully
        // loaded. The delivery point from the query is set again only when it is not null. Returns
        // null after a failure.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            try {
                sqlStatement = "select S.STOP_ID, s.deliverypoint_id "
                        + "from STOP S , ROUTECONTROL RC "
                        + "where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                        + "S.CUSTOMER_LINK_ID = ? and "
                        + "RC.DRIVINGDATE = ? and "
                        + "S.STATUS = 3";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setDate(2, drivingDate);
                rs = stmt.executeQuery();
                
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    Stop stop = new Stop(rs.getLong(1));
                    loadInfo(trans, stop);
                    long delivPointID = rs.getLong(2);
                    if (!rs.wasNull()) {
                        stop.setDeliveryPoint(new DeliveryPoint(delivPointID));
                    }
                    result.add(stop);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void getRouteControlInfo(Transaction trans, RouteControl rc) throws ServerArchipelException {

        // Fills rc with its route (id, number, description) and its driving date. When no row is
        // found, rc is left unchanged.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE from ROUTECONTROL A, ROUTE B "
                    + "where A.ROUTECONTROL_ID = ? and A.ROUTE_ID = B.ROUTE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                rc.setRoute(new Route(rs.getLong(1)));
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.getRoute().setDescription(rs.getString(3));

                rc.setDrivingDate(rs.getDate(4));

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Stop> getCollectionToAutoOrder(Transaction trans, long routeControlID, boolean orderByStopNumber) throws ServerArchipelException {

        // Loads all stops of a route control, whatever their status, ordered by stop number or by
        // customer number. The delivery point is the route stop's when set, else the stop's own
        // (NVL), and it is copied to both the stop and its route stop.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        String sqlStatement = "";

        try {
            sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS,"
                    + "A.SYSTEMUSER_ID, A.TIMESTAMP,A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, C.CUSTOMERNUMBER, NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), DP.DESCRIPTION "
                    + "FROM STOP A   left outer join     ( ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ) "
                    + "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID , CUSTOMER C "
                    + "WHERE A.ROUTECONTROL_ID = ? AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
            if (orderByStopNumber) {
                sqlStatement = sqlStatement + " ORDER BY A.STOPNUMBER ";
            } else {
                sqlStatement = sqlStatement + " ORDER BY C.CUSTOMERNUMBER ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                index++;

                Stop stop = new Stop(id);

                long id1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteControl(null);
                } else {
                    stop.setRouteControl(new RouteControl(id1));
                }

                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id2));
                }

                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setCustomer(null);
                } else {
                    stop.setCustomer(new Customer(id3));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setArrivalTime(rs.getTime(index++));
                stop.setDepartureTime(rs.getTime(index++));
                stop.setTravelMinutes(rs.getInt(index++));
                stop.setVisitMinutes(rs.getInt(index++));

                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
                stop.setSystemUserID(rs.getLong(index++));
                stop.setTimestamp(rs.getTimestamp(index++));

                long id4 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setMoveToStop(null);
                } else {
                    stop.setMoveToStop(new Stop(id4));
                }

                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                stop.getCustomer().setNumber(rs.getLong(index++));

                long id5 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(null);
                    }
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(id5));
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id5));
                    }
                }
                al.add(stop);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID) throws ServerArchipelException {
        // A delivery point id of -1 turns off the delivery point filter.
        return getStopsPerRouteStop(trans, routeStopID, routeControlID, customerID, -1);
    }

    @Override
    public ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Selects the customer's stops on a route control. A positive routeStopID keeps only that
        // route stop's stops; otherwise only stops without a route stop are kept. A positive
        // delivery point also admits stops without one. Only id, status and stop number are
        // filled.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";
            if (routeStopID > 0) {
                sqlStatement += "and ROUTESTOP_ID = ? ";
            } else {
                sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0";
            }
            if (deliveryPointID > 0) {
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (routeStopID > 0) {
                stmt.setLong(index++, routeStopID);
            }
            if(deliveryPointID > 0){
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException {
        // checkRouteStop true limits the search to stops without a route stop.
        return getStopForCustomerForDate(trans, customerID, drivingDate, true);
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop) throws ServerArchipelException {
        // -1 for the delivery point and for the business unit disables both filters.
        return getStopForCustomerForDate(trans, customerID, drivingDate, checkRouteStop, -1, -1);
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop, long deliveryPointID, long processBuID) throws ServerArchipelException {

        // Finds one stop of the customer on a route control of the driving date with status 0 or
        // 3. It can be limited to stops without a route stop, to stops at a given delivery point
        // or without one, and to routes of the plant of processBuID. With no ORDER BY, the first
        // row returned is used. The route id and the route's packing deadline come along.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, STOP.SERVICES, ROUTECONTROL.ROUTE_ID, ROUTE.PACKINGDEADLINE  "
                    + ", STOP.STATUS "
                    + "from STOP, ROUTECONTROL, ROUTE "
                    + "where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and "
                    + "ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID and "
                    + "ROUTECONTROL.DRIVINGDATE = ? and "
                    + "STOP.CUSTOMER_LINK_ID = ? and "
                    + (checkRouteStop ? "nvl(STOP.ROUTESTOP_ID, 0) = 0 and " : "")
                    + "((STOP.STATUS = " + 0 + ") or "
                    + "(STOP.STATUS = " + 3 + "))";
            if ( deliveryPointID > 0 ) {
                sqlStatement += 
                " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
            }
            if (processBuID > 0) {
                sqlStatement += " and route.plant_id = (select bup.plant_id                            from businessunit bup                            where bup.businessunit_id = ?)  ";
            }    
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, drivingDate);
            stmt.setLong(idx++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(idx++, deliveryPointID);
            }
            if (processBuID > 0) {    
                stmt.setLong(idx++, processBuID);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            stop.setRouteControl(new RouteControl(rs.getLong(2)));
            stop.setStopNumber(rs.getInt(3));
            stop.setServices(rs.getInt(4));
            stop.getRouteControl().setRoute(new Route(rs.getLong(5)));
            stop.getRouteControl().getRoute().setPackingDeadLine(rs.getTime(6));
            stop.setStatus(rs.getInt(7));
            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // filters the returned list of stops for route.plant and deliverypoint
    @Override
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(final Transaction trans, final long processingPlantId, final long routeId, final long customerId, final Date date, final long deliverypointId) throws ServerArchipelException {
        // Returns RouteStop objects, not stops, carrying stop number and route. Only status 0 and
        // 3 count. A non-positive delivery point matches only stops without one. Rows are sorted
        // by route number, then stop number.
        final Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList<RouteStop> al = null;
        try {
            sqlStatement = "SELECT s.stopnumber, r.route_id, r.routenumber \n"
                    + "FROM routecontrol rc, route r, \n"
                    + "     STOP s \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND rc.route_id = r.route_id \n";
            // routeId > 0 adds the route filter. Placeholder order depends on it, so the binds
            // below test the same condition.
            if (routeId > 0) {
                sqlStatement += "      AND r.route_id = ? \n";
            }
            sqlStatement += "      AND rc.drivingdate = ? \n"
                    + "      AND s.customer_link_id = ? \n"
                    + "      AND s.status IN (?, ?) \n";
            if (deliverypointId > 0) {
                sqlStatement += "      AND s.deliverypoint_id = ? \n";
            } else {
                sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
            }

            sqlStatement += "      AND r.plant_id = ? \n";

            sqlStatement += "ORDER BY r.routenumber, s.stopnumber";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (routeId > 0) {
                stmt.setLong(idx++, routeId);
            }
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 3);
            if (deliverypointId > 0) {
                stmt.setLong(idx++, deliverypointId);
            }
            stmt.setLong(idx++, processingPlantId);

            RouteStop routeStop = null;
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                routeStop = new RouteStop();
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));

                al.add(routeStop);
            }

        } catch (Exception e) {
            al = null;
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getStopsForCustomerAndPlant(Transaction trans, long customerID, long plantID) throws ServerArchipelException {

        // Returns all stops of the customer on routes of the plant, highest status first, each
        // with its route control's packing status. Returns null after a failure.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try {
            String sqlStatement = "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS"
                    + " from STOP S, ROUTECONTROL RC, ROUTE R "
                    + " where S.CUSTOMER_LINK_ID = ? AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID AND RC.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? order by S.STATUS desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.getRouteControl().setPackingstatus(rs.getInt(4));

                long routeStopID = rs.getLong(5);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                } else {
                    stop.setRouteStop(null);
                }
                stop.setStatus(rs.getInt(6));
                stops.add(stop);
            }
            return stops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Stop getFirstStopForCostCenter(Transaction trans, long customerID, long costCenterID, long routeControlID) throws ServerArchipelException {

        // Makes three tries, each only when the previous one found nothing. First: stops whose
        // route stop's delivery point belongs to a distribution point of the cost center, lowest
        // delivery point code and distribution point number first. Second: stops whose route stop
        // has no delivery point. Third: stops without a route stop. Only status 0 and 3 count;
        // returns null when none is found.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                    + "FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP "
                    + "WHERE STOP.CUSTOMER_LINK_ID = ? "
                    + "AND STOP.ROUTECONTROL_ID = ? "
                    + "AND       STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + "AND RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "AND       DIP.COSTCENTER_ID = ? "
                    + "AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "AND      ((STOP.STATUS = 0) or "
                    + "     (STOP.STATUS = 3)) "
                    + "ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            stmt.setLong(3, costCenterID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                stmt.close();
                sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                        + "from STOP, ROUTESTOP RS "
                        + "where STOP.CUSTOMER_LINK_ID = ? and "
                        + "STOP.ROUTECONTROL_ID = ? and "
                        + "STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND "
                        + "nvl(RS.DELIVERYPOINT_ID, 0) = 0 AND "
                        + "((STOP.STATUS = 0) or "
                        + " (STOP.STATUS = 3)) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, routeControlID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    stmt.close();
                    sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                            + "from STOP "
                            + "where STOP.CUSTOMER_LINK_ID = ? and "
                            + "STOP.ROUTECONTROL_ID = ? and "
                            + "nvl(STOP.ROUTESTOP_ID, 0) = 0 AND "
                            + "((STOP.STATUS = 0) or "
                            + " (STOP.STATUS = 3)) ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, customerID);
                    stmt.setLong(2, routeControlID);
                    rs = stmt.executeQuery();
                    if (!rs.next()) {
                        return null;
                    }
                }
            }
            Stop stop = new Stop(rs.getLong(1));
            long routeStopID = rs.getLong(2);
            if (!rs.wasNull()) {
                stop.setRouteStop(new RouteStop(routeStopID));
            }
            stop.setStopNumber(rs.getInt(3));
            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    // Loads the stops for the ASCII order form without restricting them to given stop IDs.
    public ArrayList getStopsForASCIIOrderForm(Transaction trans, long routeControlID, long langaugeID, int sortOrder) throws ServerArchipelException {
        // Passes null for stopIDs, which disables the IN clause.
        return getStopsForASCIIOrderForm(trans, routeControlID, langaugeID, sortOrder, null);
    }

	
	/**
	 * gets all stops within a routeControl that are ordered by order form
	 * @param tr						transaction
	 * @param routeControlID			route control
	 * @param langaugeID				language of the day codes and descriptions
	 * @param sortOrder					1 sorts by stop number ascending, anything else descending
	 * @param stopIDs					ArrayList of Long; if filled, only these stops are read,
	 * 									otherwise all stops within the given routeControl
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getStopsForASCIIOrderForm(Transaction tr, long routeControlID, long langaugeID, int sortOrder, ArrayList stopIDs) throws ServerArchipelException {
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			// Stop ids are written into the SQL text as literal numbers: ids 5 and 8 give " and
			// s.stop_id in ( 5, 8  ) ". Each list element is cast to Long, so another element type
			// throws.
			String inClause = "";
			if (stopIDs != null && stopIDs.size() > 0) {
				inClause = " and s.stop_id in ( ";
				StringBuilder sb = new StringBuilder("");
				for(int i = 0; i < stopIDs.size(); i++) {
					sb.append(((Long)stopIDs.get(i)).longValue() + (i == stopIDs.size()-1 ? " " : ", "));
				}
				inClause = inClause + sb.toString() + " ) ";
			}
			
			// Only stops not in status 1 or 2, of customers whose communication method code is
			// ORDER. The route stop is joined together with its return route, that route's driving
			// day and its optional driver as one unit. Route-stop columns are therefore non-null
			// only when the route stop has a return route whose driving day has a DAY row.
			String sqlStatement = "SELECT s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, " +
														"        s.stopnumber, s.routelistinstructions, s.deliverypoint_id, " + 
														"        R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION, " + 
														"        r1.driver_id, drv.employeenumber, drv.name, " + 
														"        r1.depot_id, dpt.code, dpt.description, " + 
														"        cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER, " + 
														"        RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions " + 
														"        , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id " + 
														"        , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION " +
														"        , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC " + 
														"                                   WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE " +
														"        , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, " +
														"				" + getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") + ", RR.PACKINGDEADLINE " +
														"FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM, " +
														"     ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id" +
														"              left outer join depot dpt on dpt.depot_id = R1.depot_id,  " + 
														"     STOP S  " +  						 
														"          LEFT OUTER JOIN (ROUTESTOP RS  " +  
														"               JOIN (ROUTE RR  " + 
														"                    JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID " + 
														"                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id) " +  
														"               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
														"         left outer join deliverypoint dp  " +
														"               on dp.deliverypoint_id = s.deliverypoint_id " +
														"WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
														"      and s.status <> " + 1 + 
														" and s.status <>  " + 2 + " " +
														"      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
														"      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' " +
														"      AND RC.ROUTECONTROL_ID = ? "  +
														"      AND RC.ROUTE_ID = R1.ROUTE_ID " +
														" " + inClause + " " +
														"ORDER BY S.STOPNUMBER ";
			// sortOrder 1 sorts by stop number ascending; any other value sorts descending.
			if (sortOrder == 1) {
				sqlStatement += " asc ";
			} else {
				sqlStatement += " desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The language id is bound twice, first for RDAY_CODE, then once more ahead of the
			// route control id. That second binding presumes that the packing-day description
			// sub-select adds one placeholder.
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, langaugeID);
			stmt.setLong(idx++, routeControlID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while (rs.next()) {
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				stop.setStopNumber(rs.getInt(index++));
				stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
				// This is the stop's own delivery point id. Its code, description and address are
				// read later, inside the route-stop branch only.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(id));
				}
				stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
				stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
				stop.getRouteControl().getRoute().setDescription(rs.getString(index++));
				// A missing driver, and below a missing depot, skips the two columns that follow,
				// so positions stay aligned.
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.getRouteControl().getRoute().setDriver(new Employee(id));
					stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
					stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
				} else {
					stop.getRouteControl().getRoute().setDriver(null);
					index++;
					index++;
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.getRouteControl().getRoute().setDepot(new Depot(id));
					stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
					stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
				} else {
					stop.getRouteControl().getRoute().setDepot(null);
					index++;
					index++;
				}
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				stop.getCustomer().setName(rs.getString(index++));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					stop.setRouteStop(new RouteStop(id));
					stop.getRouteStop().setStopNumber(rs.getInt(index++));
					stop.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream(index++)));					
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
					} else {
						stop.getRouteStop().setDeliveryPoint(null);
					}
					// Delivery point details are stored on the stop's delivery point, not on the
					// route stop's, and only when the stop has one.
					if (stop.getDeliveryPoint() != null) {
						stop.getDeliveryPoint().setCode(rs.getString(index++));
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
					} else {
						index++;
						index++;
						index++;
					}
					id = rs.getLong(index++);
					if (!rs.wasNull()) {
						stop.getRouteStop().setReturnRoute(new Route(id));
						stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
						stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
						stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));
						stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
						// Day code and, later, packing-day description are stored as
						// DescriptionObject entries for the given language.
						stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
						id = rs.getLong(index++);
						if (!rs.wasNull()) {
							stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
							stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
							stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
						} else {
							stop.getRouteStop().getReturnRoute().setDriver(null);
							index = index + 2;
						}
					} else {
						stop.getRouteStop().setReturnRoute(null);
						index = index + 9;
					}
				} else {
					stop.setRouteStop(null);
					index = index + 14;
				}
				// The last two columns, packing-day description and packing deadline, belong to
				// the return route and are read only when it was found.
				if (stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null) {
					stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
					stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
					stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
				} else {
					index = index + 2;
				}
				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	

	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.billing.IPDStop#getStopsForCustomer(obvatia.dal.Transaction, long, int, java.sql.Date, java.sql.Date)
	 */
	@Override
	public ArrayList getStopsForCustomer(Transaction tr, long customerID, int deliveryFee, Date fromDate, Date toDate) throws ServerArchipelException {
		// Stops of the customer on route controls driving between fromDate and toDate, both
		// included (BETWEEN), in status 0 or 3 and with CHARGEDELIVERYFEE equal to deliveryFee.
		// Each stop carries its route control id and driving date.
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
														"  FROM ROUTECONTROL RC, STOP \n" +
														" WHERE RC.DRIVINGDATE BETWEEN ? AND ?" +
														"    AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
														"   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? AND STOP.CHARGEDELIVERYFEE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, fromDate);
			stmt.setDate(idx++, toDate);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 3);
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, deliveryFee);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int index = 1;
			while (rs.next()) {
				index = 1;
				Stop stop = new Stop(rs.getLong(index++));
				stop.setRouteControl(new RouteControl(rs.getLong(index++)));
				stop.getRouteControl().setDrivingDate(rs.getDate(index++));
				al.add(stop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	
	@Override
	public ArrayList<Stop> getStopsForCustomerInRouteControl(Transaction tr, long customerID, long routeControlID, boolean firstRecordOnly) throws ServerArchipelException{
		// The customer's status 0 and 3 stops on the route control in stop-number order, with
		// name, extra name and visit address. firstRecordOnly stops after the lowest stop number.
		// Returns null after a failure.
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop;
		long routeStopID;
		ArrayList<Stop> stops = new ArrayList<Stop>();
		
		try{
			String sql =  "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME " + 
			                             "       , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
			                             "FROM STOP, CUSTOMER, address visitaddress " + 
			                             "WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
			                             "and CUSTOMER.CUSTOMER_ID = ? AND " +
			                             "      STOP.ROUTECONTROL_ID = ? AND " + 
			                             "      CUSTOMER.visitaddress_id = visitaddress.address_id AND "+
			                             "     ((STOP.STATUS = 0) or "+ 
			                             "     (STOP.STATUS = 3)) ORDER BY STOP.STOPNUMBER  ";
			
			stmt = con.prepareStatement(sql);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			
			while (rs.next()){
				stop = new Stop(rs.getLong(1));
				
				routeStopID = rs.getLong(2);
				
				if(!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				
				stops.add(stop);
				
				if(firstRecordOnly)
					break;				
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally {
			 DbUtils.close(rs, stmt);
		}
		return stops;
	}

	
	
	@Override
	public Stop getFirstStopForDeliveryPoint(Transaction tr, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException {
		
		// Like getStopsForCustomerInRouteControl with firstRecordOnly, but only stops whose
		// delivery point equals deliveryPointID. Stops without a delivery point are not matched.
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		try{
			
			String sql =  "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER,"
			        + " CUSTOMER.NAME        , CUSTOMER.visitaddress_id, visitaddress.street, visitaddress.city, visitaddress.street2, CUSTOMER.EXTRANAME1 " +
			                             "FROM STOP, address visitaddress,CUSTOMER " + 
			                             "WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " + 
			                             "and CUSTOMER.CUSTOMER_ID = ? AND " +
			                             "      STOP.ROUTECONTROL_ID = ? AND " + 
			                             
			                             "      CUSTOMER.visitaddress_id = visitaddress.address_id AND "+
			                              "      STOP.DELIVERYPOINT_ID = ? AND "+    
			                             "     ((STOP.STATUS = 0) or "+ 
			                             "     (STOP.STATUS = 3)) ORDER BY STOP.STOPNUMBER  ";
			
			stmt = con.prepareStatement(sql);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			
			if ( ! rs.next() ){ return null;}
				Stop stop = new Stop(rs.getLong(1));
				
				long routeStopID = rs.getLong(2);
				
				if(!rs.wasNull())
					stop.setRouteStop(new RouteStop(routeStopID));
				
				stop.setStopNumber(rs.getInt(3));
				stop.setCustomer(new Customer(customerID));
				stop.getCustomer().setNumber(rs.getLong(4));
				stop.getCustomer().setName(rs.getString(5));
				stop.getCustomer().setVisitAddress(new Address(rs.getLong(6)));
				stop.getCustomer().getVisitAddress().setStreet(rs.getString(7));
				stop.getCustomer().getVisitAddress().setCity(rs.getString(8));
				stop.getCustomer().getVisitAddress().setStreet2(rs.getString(9));
				stop.getCustomer().setExtraname1(rs.getString(10));
				
				return stop;
							
			
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		}finally {
			 DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Transaction tr, Customer customer, Date inactiveDate) throws SQLException {
		// Sets status 4, with the session user and one shared timestamp, on every status-0 stop of
		// the customer whose route control drives after inactiveDate and has packing status 1 or
		// 2. The update goes through an inline view that joins STOP and ROUTECONTROL. An
		// SQLException is not handled here but passed to the caller, and the progress bar advances
		// one step for the whole update.
		Connection con = tr.getConnection();
		PreparedStatement stmt = null;
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = con.prepareStatement("update (select s.status, s.systemuser_id, s.timestamp\n" + 
																	"				from stop s, routecontrol rc\n" +
																  "      	where s.routecontrol_id = rc.routecontrol_id and\n" +
							 												"      				s.customer_link_id = ? and\n" + 
																	"      				s.status = ? and\n" + 
							 												"      				rc.drivingdate > ? and\n" +
																	"	     				rc.packingstatus in (?, ?))\n" + 
																	"set status = ?, systemuser_id = ?, timestamp = ?");
			int i = 1;
			stmt.setLong(i++, customer.getID());
			stmt.setInt(i++, 0);
			stmt.setDate(i++, inactiveDate);
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 2);
			stmt.setInt(i++, 4);
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, timeStamp);
			stmt.execute();
			proxyPL.incrementBar();
		} finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * Loads the stops in status 0, 3 or 4 on route controls of the plant for one driving date,
     * with optimizing status 0 and packing status 2, 3 or 4. Route, customer, debtor, market
     * segment, return route, delivery point and service employee are attached. Customers without a
     * market segment row or debtor row fall out through the inner joins. Rows are sorted by route
     * number, then stop number.
     */
    public ArrayList getAllStopsForExternalRouteOptimization(Transaction trans, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try{
            String sqlStatement = ""
                    + "SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n"
                    + "        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n"
                    + "        s.stopnumber, s.routelistinstructions, \n"
                    + "        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n"
                    + "        c.debtor_id, d.name, d.extraname1, \n"
                    + "        c.marketsegment_id, m.code, \n"
                    + "        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n"
                    + "        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n"
                    + "        (select dep.departmentnumber from department dep \n"
                    + "         where dep.customer_id=c.customer_id and rownum<=1), \n"
                    + "         (select dep.description from department dep \n"
                    + "         where dep.customer_id=c.customer_id and rownum<=1), \n"
                    + "        e.employee_id,e.name,  \n"                                 
                    + "         cp.contactperson_id, cp.name, cp.phone \n"                       
                    + "FROM ROUTE A, ROUTECONTROL rc, plant pl \n"
                    + "      , STOP s left outer join routestop rs \n"
                    + "                    join route rr \n"
                    + "                      on rs.returnroute_id = rr.route_id \n"
                    + "                on s.routestop_id = rs.routestop_id \n"
                    + "                left outer join deliverypoint dp \n"
                    + "                      on dp.deliverypoint_id = s.deliverypoint_id \n"
                    + "                         left outer join contactperson cp \n"
                    + "                           on s.contactperson_id = cp.contactperson_id \n"
                    + "      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n" 
                    + " WHERE rc.plant_id = ? \n"
                    + "       and rc.plant_id = pl.plant_id \n"
                    + "       and rc.OptimizingStatus = 0 \n"
                    + "       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n"
                    + "       and rc.drivingdate = ? \n"
                    + "       and rc.ROUTE_ID = A.ROUTE_ID \n "
                    + (allRoutes ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ")
                    + "      and s.routecontrol_id = rc.routecontrol_id \n "
                    + "      and s.customer_link_id = c.customer_id \n "
                    + "      and s.status in (0, 3, 4) \n "
                    + "      and c.marketsegment_id = m.marketsegment_id \n "
                    + "      and c.debtor_id = d.customer_id \n "
                    + " order by A.ROUTENUMBER, s.stopnumber ";  
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 4L);
            stmt.setDate(idx++, drivingDate);
            // Route numbers are inclusive limits, applied only when allRoutes is false. The SQL
            // text leaves out their two placeholders otherwise.
            if(!allRoutes){
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            Stop stop = null;
            long id = -1;
            rs = stmt.executeQuery();
            while(rs.next()){
                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
                stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
                // The driving date is set a second time from the argument; both values are equal
                // because the query filters on it.
                stop.getRouteControl().setDrivingDate(drivingDate);
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setDateInactive(rs.getDate(idx++));
                stop.getCustomer().setRemark(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                stop.getCustomer().getDebtor().setName(rs.getString(idx++));      
                stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++)); 
                stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
                // The route stop is joined together with its return route, so a route stop without
                // a return route comes back as null here and its two columns are skipped.
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setRouteStop(new RouteStop(id));
                    stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
                    stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
                }
                else{
                    stop.setRouteStop(null);
                    idx++;
                    idx++;
                }  
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++));
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
                }
                else{
                    idx++;
                    idx++;
                    idx++;
                }
                // The first department's number (rownum 1) is stored through setAllocationMethod
                // and its description through setExtraname2. The contact-person columns at the end
                // of the select are not read.
                stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                id=rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.getCustomer().setServiceEmployee(new Employee(id));
                    stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
                }
                else{
                    idx++;
                }
   
                stops.add(stop);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return stops;       
    }

    public Stop getStopForOptimizingStatusImport(Transaction trans, long routeControlID, int stopNr) throws ServerArchipelException{
        // Finds the stop with the given number on the route control, ignoring statuses 1 and 2,
        // and loads it fully. If several match, each is loaded and the last one read is returned;
        // null when none matches.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        try{
            String sqlStatement = ""
                    + "select s.stop_id \n"
                    + " from stop s \n"
                    + " where s.routecontrol_id = ? \n"
                    + "       and s.stopnumber = ? \n"
                    + "       and s.status <> ? \n"
                    + "       and s.status <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopNr);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            while(rs.next()){
                idx = 1;
                s = new Stop(rs.getLong(idx++));      
                loadInfo(trans, s);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return s;
    }

    
    @Override
    public void updateStopForInscan(Transaction trans, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException{
        // Stamps INSCANSTARTDATE with the current time on the customer's stops of the route
        // control that have no start date yet and no delivery point of their own. NVL maps a null
        // start date to the same constant it compares with, so null counts as not started.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try{
            String sqlStatement = ""
                    + "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, STOP.deliverypoint_id "
                    + "FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? AND "
                    + "      STOP.ROUTECONTROL_ID = ? AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            while(rs.next()){
                Stop stop = new Stop(rs.getLong(1));
                long routeStopID = rs.getLong(2);
                if(!rs.wasNull()) stop.setRouteStop(new RouteStop(routeStopID));
                stop.setStopNumber(rs.getInt(3));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(4));
                stop.getCustomer().setName(rs.getString(5));
                rs.getLong(6);
                // only stops without a delivery point of their own
                // are marked for inscan
                if(rs.wasNull()) stops.add(stop);
            }
            
            // The update statement is prepared once and executed per collected stop.
            if(stops != null){
                Iterator it = stops.iterator();
                sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                while(it.hasNext()){
                    Stop stop = (Stop)it.next();
                    // Each row gets its own current timestamp, so stops updated in one call can
                    // differ by milliseconds.
                    stmt2.setObject(1, new Timestamp(System.currentTimeMillis()));
                    stmt2.setLong(2, stop.getID());
                    stmt2.executeUpdate();
                }
                if(stmt2 != null) stmt2.close();
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            try{
                DbUtils.close(rs, stmt);

                if(stmt2 != null)stmt2.close();
            }catch(Exception sqle){
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

 
    @Override
    public void updateStopsForCompleteSoilCount(Transaction trans, long distributionPointID) throws ServerArchipelException{
        // Starts the soil count on stops in status 0, 3 or 4 without SOILCOUNTSTARTDATE, for the
        // customer that owns the distribution point through its department, across all route
        // controls. A stop with a delivery point is skipped unless that point is the distribution
        // point's. The value set is today's date, with the transaction user and a fresh timestamp
        // for each row.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        Stop stop = null;
        try{
            String sqlStatement = ""
                    + "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n"
                    + "from distributionpoint dp, department d, customer c, \n"
                    + "     stop s where dp.distributionpoint_id = ? \n"
                    + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = c.customer_id \n"
                    + "      and s.status in (0, 3, 4) \n"
                    + "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n"
                    + "      and s.customer_link_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            rs = stmt.executeQuery();
            long delivPointID = -1, id = -1;
            while(rs.next()){
                delivPointID = rs.getLong(1);
                stop = new Stop(rs.getLong(2));
                id = rs.getLong(3);
                // only update soil count for stops without a delivery point,
                // or with the delivery point of the distribution point
                if(!rs.wasNull() && delivPointID != id) continue;
                stops.add(stop);
            }
            if(stops != null && stops.size() > 0){
                // The select is closed before the same variable is reused for the update
                // statement.
                DbUtils.close(rs, stmt);
                Iterator it = stops.iterator();
                Date date = new Date(System.currentTimeMillis());
                sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                while(it.hasNext()){
                    stop = (Stop)it.next();
                    stmt.setDate(1, date);
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, stop.getID());
                    stmt.executeUpdate();
                }
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * A weekNumberOfDrivingDate condition in the selection criteria is taken out and applied
     * as a filter on the week number of the driving date.
     */
    @Override
    public ArrayList getStopsForVisits(Transaction trans, SelectionCriteria sc, StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops;
        String sqlStatement;
        Stop stop;
        stops = new ArrayList();
        stop = null;
        int idx = 1;
        int index;
        // A positive stop_id switches to single-stop mode: sd and cust are not used, and
        // proof-of-visit history is joined without the distribution point condition.
        boolean loadInfoForOneStop = false;
        if (stop_id > 0)
        	loadInfoForOneStop = true;
        int filterForWeekNumberOfDrivingDate = -1;
        String sqlWhere;
        // The week condition is removed from the caller's SelectionCriteria object itself, so that
        // object no longer holds it after this call. Its value is appended to the SQL as a literal
        // number compared with getweeknumber of the driving date.
        final SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("weekNumberOfDrivingDate") : null;
        if (co != null)
        {
        	filterForWeekNumberOfDrivingDate = (Integer)co.value;
        	sc.removeCondition(co);
        }
        try {
            // Column positions are fixed: the reader jumps to 22 for the proof-of-visit id and to
            // 26 when there is none. Only stops in status 0, 3 or 4 are listed.
            sqlStatement = "       select A.stop_id, A.stopnumber, \n       A.arrivaltime, A.status,\n       A.departuretime, A.travelminutes, A.visitminutes,\n       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n       rc.routecontrol_id, rc.drivingdate, \n       r.route_id, r.routenumber, r.description, r.drivingday_id,        (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n           and LANGUAGE_ID = ?),        povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n       emp.employee_id, emp.employeenumber, emp.name,\n       A.reasoncode_id, " + PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") + "       , r.active " + "  from stop A";
            sqlStatement += "  left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";
            if (!loadInfoForOneStop)
                sqlStatement += "  and povh.distributionpoint_link_id = ? \n";
            sqlStatement += "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n";
            sqlStatement += "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n";
            sqlStatement += "                                      A.deliverypoint_id, ";
            sqlStatement = sqlStatement + "  route r, routecontrol rc, day, \n";
            // Derived table x resolves one driver per route control: first the employee of the
            // route control's plant with its driver number, else the lowest employee id with that
            // number, else the route's driver.
            sqlStatement += " (select rc2.routecontrol_ID, ";
            sqlStatement += "              coalesce((select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), ";
            sqlStatement += "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), ";
            sqlStatement += "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id ";
            sqlStatement += "       from routecontrol rc2 ";
            sqlStatement += "      ) x left outer join employee emp on x.emp_id = emp.employee_id ";

            sqlStatement += " where A.status in (0, 3, 4) \n";
            sqlStatement += "   and A.routecontrol_id = rc.routecontrol_id \n";
            sqlStatement += "   and rc.route_id = r.route_id \n ";
            sqlStatement += "   and x.routecontrol_id = rc.routecontrol_id ";
            if (!loadInfoForOneStop) {
                sqlStatement += " and A.customer_link_id = ? \n";
                // Stops without a delivery point are included along with those at the standard
                // delivery's delivery point.
                sqlStatement += " and ( nvl(A.deliverypoint_id, 0) = 0 or A.deliverypoint_id = ? ) \n";
            } else {
                sqlStatement += " and A.Stop_Id = ? \n";
            }
            sqlStatement += " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            
            if (filterForWeekNumberOfDrivingDate > -1)
            	sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " + filterForWeekNumberOfDrivingDate);sqlStatement = sqlStatement.concat(" order by rc.drivingdate, r.routenumber, r.description ");
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The language id is bound twice: for the day code sub-select, and once more on the
            // presumption that the reason-code description sub-select adds one placeholder.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            if (!loadInfoForOneStop) {
                stmt.setLong(index++, sd.getDistributionPoint().getID());
                stmt.setLong(index++, cust.getID());
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID());
            } else {
                stmt.setLong(index++, stop_id);
            }
            if (sqlWhere != null)
                doBindVariables(index, stmt, sc);
            rs = stmt.executeQuery();
            for (; rs.next(); stops.add(stop)) {
                stop = new Stop();
                idx = 1;
                stop.setID(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setArrivalTime(rs.getTime(idx++));
                stop.setStatus(rs.getInt(idx++));
                stop.setDepartureTime(rs.getTime(idx++));
                stop.setTravelMinutes(rs.getInt(idx++));
                stop.setVisitMinutes(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setDeliveryFee(rs.getInt(idx++));
                stop.setContainerNumber(rs.getString(idx++));
                stop.setSoilCountStartDate(rs.getTimestamp(idx++));
                stop.setInscanStartDate(rs.getTimestamp(idx++));
                stop.setTimestamp(rs.getTimestamp(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // Columns 1 to 21 have been read; the proof-of-visit block starts at 22 whatever
                // path came before.
                idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    stop.getProofOfVisitHistory().setScanned(rs.getString(idx++).equals("Y"));
                } else {
                    stop.setProofOfVisitHistory(null);
                    idx = 26;
                }
                // Only whether the stop has any CONTACT row (through the lowest contact id) is
                // kept.
                rs.getLong(idx++);
                if (!rs.wasNull())
                    stop.setHasContact(true);
                else
                    stop.setHasContact(false);
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	stop.getRouteControl().setDriver(new Employee(emp_id));
                	stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                	stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                	}
                else {
                    stop.getRouteControl().getRoute().setDriver(null);
                	idx +=2;
                	}
                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	stop.setReasonCode(new ReasonCode(reasonCode_id));
                	stop.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    }
                	else{
                		stop.setReasonCode(null);
                		idx++;
                	}
                // The route's active flag is read case-insensitively.
                stop.getRouteControl().getRoute().setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return stops;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException {
        // Defaults to joining the distribution point.
        return getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        // Lists the customer's stops on route controls of the given calendar year whose driving
        // date is no more than 31 days before today, for the plant of processingBusinessUnitID or
        // of the session. Unless checkStopsWihtoutDistributionPoint is set, it joins the
        // distribution point and keeps only stops without a delivery point or at the distribution
        // point's one. A route stop is attached only when the driving date lies in its active
        // period, start included, end excluded.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result;
        String sqlStatement;
        result = new ArrayList();
        int index;
        try {
            sqlStatement = "  select rc.routecontrol_id, rc.drivingdate, rc.originaldrivingdate, s.stop_id, s.status, s.routestop_id, rs.Dateactive,rs.Dateinactive" + "   from stop s" + "  left outer join routestop rs on s.routestop_id = rs.routestop_id, " + " routecontrol rc ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += ", distributionpoint dp ";
            sqlStatement += "  where  " + " s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "  and dp.distributionpoint_id = ? ";
            sqlStatement += "  and rc.drivingdate >= (trunc(sysdate) - 31)  " + " and year(rc.drivingdate) = ?  " + " and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "                                            and (  nvl(s.deliverypoint_id, 0) = 0                                               or\n                                              s.deliverypoint_id = dp.deliverypoint_id                                             ) ";
            if (processingBusinessUnitID > 0)
                sqlStatement += " and rc.plant_id = (select bup.plant_id from businessunit bup where bup.businessunit_id = ?)  order by rc.drivingdate, s.status ";
            else
                sqlStatement += " and rc.plant_id = ?  order by rc.drivingdate, s.status ";
            if (checkStopsWihtoutDistributionPoint)
                sqlStatement += ", decode (s.status,1, 999,2, 999, s.status) desc";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            if (!checkStopsWihtoutDistributionPoint)
                stmt.setLong(index++, distributionPointID);
            stmt.setInt(index++, year);
            stmt.setLong(index++, customerIDOfDistribPoint);
            // A positive processing business unit id is resolved to its plant in the SQL. Otherwise
            // the plant of the session's current business unit is used.
            if (processingBusinessUnitID > 0)
                stmt.setLong(index++, processingBusinessUnitID);
            else
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            RouteControl rc = null;
            Stop stop = null;
            for (; rs.next(); result.add(stop)) {
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                Date drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    // Example: a route stop active from week 10 up to week 20 is kept for a
                    // driving date in week 19 but dropped for one in week 20 or later.
                    if (ABSUtil.compareSQLDates(drivingDate, activeDate) >= 0 && ABSUtil.compareSQLDates(drivingDate, inactiveDate) < 0)
                        stop.setRouteStop(new RouteStop(id));
                    else
                        stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(null);
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return result;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public Stop getRecentStopForPDA(Transaction trans, long customerID) throws ServerArchipelException {
        // Returns the customer's stop with the highest stop id among stops in status 0, 3 or 4 on
        // route controls with POCKETPCSTATUS 1 and a driving date up to today. Null when there is
        // none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        try {
            Date today = new Date(System.currentTimeMillis());
            sqlStatement = "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER " + " from STOP S , ROUTECONTROL RC " + " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and " + " RC.DRIVINGDATE <= ? and " + " S.CUSTOMER_LINK_ID = ? and " + " ((S.STATUS = 0) or " + " (S.STATUS = 3) or " + " (S.STATUS = 4)  ) " + " and RC.POCKETPCSTATUS = 1" + " order by 1 desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, today);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                return stop;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getStopsForPendingDeliveries(Transaction trans, Date deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        // Distinct stop numbers, with status, of the customer's stops on the delivery date. When
        // there are none, it falls back to the stop numbers of the customer's route-stop stops on
        // routes whose driving day is the ABS weekday of that date, limited to stops without a
        // delivery point or at the given one. The fallback fills stop numbers only.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
            String sqlStatement = "select distinct(s.stopnumber),s.status from routecontrol rc, stop s\n" + " where s.routecontrol_id = rc.routecontrol_id and s.customer_link_id = ? \n" + "  and rc.drivingdate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_ID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            for (allStops = new ArrayList(); rs.next(); allStops.add(stop)) {
                stop = new Stop();
                stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
            }

            if (allStops.size() == 0) {
                DbUtils.close(stmt);
                sqlStatement = "select distinct(s.stopnumber) \n   from routestop rs, route r, stop s\n     where rs.route_id = r.route_id \n       and r.drivingday_id = ? \n       and rs.customer_id = ?  \n       and ((nvl(s.deliverypoint_id, 0) = 0) or (s.deliverypoint_id = ?))\n       and s.routestop_id = rs.routestop_id  ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, ABSUtil.getABSDayOfWeek(deliveryDate));
                stmt.setLong(2, customer_ID);
                stmt.setLong(3, deliveryPoint_ID);
                rs = stmt.executeQuery();
                for (allStops = new ArrayList(); rs.next(); allStops.add(stop)) {
                    stop = new Stop();
                    stop.setStopNumber(rs.getInt(1));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return allStops;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public void unlinkFromStop(Transaction trans, long stopID, String tableName) throws ServerArchipelException {
        // Single-stop form of the list variant.
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(trans, stopList, tableName);
    }

    @Override
    public void unlinkFromStop(Transaction trans, ArrayList stopList, String tableName) throws ServerArchipelException {
        // Clears STOP_ID in the named table on all rows linked to the listed stops and stamps user
        // and time. The table name goes into the SQL text unbound, so only known table names may
        // be passed. Stop ids are bound from parameter 3 on, after user and timestamp.
        if (stopList == null || stopList.size() == 0)
            return;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " UPDATE " + tableName + "    SET STOP_ID = NULL, " + "        SYSTEMUSER_ID = ?, " + "        TIMESTAMP = ? " + "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());

            rs = stmt.executeQuery();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }

    public ArrayList getStopsForLinkOrdersToRouteControl(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException {
        // Lists status 0 and 3 stops of the given route controls with route, customer link, route
        // stop and delivery point, sorted by date, route, stop and customer number. More than 900
        // ids are passed through REPORTPARAM rows created for this call; up to 900 are written as
        // literals into an IN list. Returns null for a null or empty list.
        if (routeControlIds == null || routeControlIds.size() == 0)
            return null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        try {
            boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1L;
            if (useTempTable) {
                String sqlStatementTemp = "";
                ArrayList params = new ArrayList();
                ReportParam rp = null;
                for (Iterator it = routeControlIds.iterator(); it.hasNext(); params.add(rp)) {
                    Long co_id = (Long)it.next();
                    rp = new ReportParam(co_id.longValue());
                }

                if (params.size() > 0)
                    reportParamID = pdReportParam.createReportParams(trans, params);
            } else {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < routeControlIds.size(); i++)
                    sb.append((Long)routeControlIds.get(i)).append(i >= routeControlIds.size() - 1 ? " " : ", ");

                sqlIn = sqlIn + sb.toString();
            }
            String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, \n       rc.route_id, r.routenumber, r.description, \n       st.stop_id, st.stopnumber, st.status, \n       st.customer_link_id, c.customernumber, c.name, \n       st.routestop_id, st.deliverypoint_id\nfrom routecontrol rc, route r, \n     stop st      , customer_link c \n" + (useTempTable ? ", REPORTPARAM RP " : "") + "where rc.route_id = r.route_id \n" + "      and rc.routecontrol_id = st.routecontrol_id \n" + "      and st.customer_link_id = c.customer_id \n" + (useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND RP.REPORTPARAM_ID = ? " : " and rc.routecontrol_id in (" + sqlIn + ") ") + "\n" + "      and st.status in (" + 0 + ", " + 3 + ") \n" + "order by rc.drivingdate, r.routenumber, st.stopnumber, c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (useTempTable)
                stmt.setLong(idx++, reportParamID);
            long id = -1L;
            rs = stmt.executeQuery();
            Stop s = null;
            RouteControl rc = null;
            for (; rs.next(); data.add(s)) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    s.setDeliveryPoint(new DeliveryPoint(id));
                } else {
                    s.setDeliveryPoint(null);
                }
                s.setRouteControl(rc);
            }

            // The report-parameter rows are removed only after a successful read.
            if (useTempTable)
                pdReportParam.remove(reportParamID);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return data;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    /**
     * Returns the stop (status 2) that was moved to the given stop, together with its route control.
     */
    public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(Transaction trans, long stopID)
            throws ServerArchipelException {
        // When several status-2 stops point to stopID, the last row read wins. The delivery point
        // column is read only when the route stop is set.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;

        try {
            String sqlStatement =
                "select rc.routecontrol_id, rc.drivingdate, \n" +
                "       rc.route_id, r.routenumber, r.description, \n" +
                "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n" +
                "       st.routestop_id, st.deliverypoint_id \n" +
                "from routecontrol rc, route r, \n" +
                "     stop st where rc.route_id = r.route_id \n" +
                "      and rc.routecontrol_id = st.routecontrol_id \n" +
                "      and st.movedtostop_id = ? \n" +
                "      and st.status = 2 ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            long id = -1;

            stmt.setLong(idx++, stopID);
            rs = stmt.executeQuery();

            RouteControl rc = null;
            while (rs.next()) {
                idx = 1;

                rc = new RouteControl(rs.getLong(idx++)); // ID
                rc.setDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));

                stop = new Stop(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));

                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.setStatus(rs.getInt(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(id));
                    id = rs.getLong(idx++);

                    if (!rs.wasNull()) {
                        stop.setDeliveryPoint(new DeliveryPoint(id));
                    } else {
                        stop.setDeliveryPoint(null);
                    }
                } else {
                    stop.setRouteStop(null);
                    idx++;
                }

                stop.setRouteControl(rc);
            }
        } catch (Exception e) {
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return stop;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stop;
    }

    /**
     * Navigates through a RouteControl to find a stop with given parameters. The
     * caller is responsible for making sure they are correct and valid.
     * @param trans 
     * @param routeId
     * @param date
     * @param customerId
     * @param deliveryPointId
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getActiveStop(Transaction trans, long routeId, Date date,
            long customerId, long deliveryPointId) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // -1 means no stop of status 3, 0 or 2 was found, or a failure was handled. A positive
        // delivery point also admits stops without one.
        long id = -1;
        try {
            String sqlStatement =
                "SELECT s.stop_id \n" +
                "FROM routecontrol rc, STOP s WHERE rc.route_id = ? \n" +
                "      AND rc.drivingdate = ? \n" +
                "      AND rc.routecontrol_id = s.routecontrol_id \n" +
                "      AND s.customer_link_id = ? \n" +
                (deliveryPointId > 0 ? "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n" : "      AND s.deliverypoint_id IS NULL \n") +
                "      AND (s.status = ? OR s.status = ? OR s.status = ?) ";

            stmt = con.prepareStatement(sqlStatement);
                        
            int idx = 1;
            stmt.setLong(idx++, routeId);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);
            if (deliveryPointId > 0) {
                stmt.setLong(idx++, deliveryPointId);
            }
            stmt.setInt(idx++, 3);
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 2);

            rs = stmt.executeQuery();

            if (rs.next()) {
                id = rs.getLong(1); // Assuming that the query will return 1 row max
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return id;
    }

    /**
     * Return the stop for customer-deliverypoint on given route, or create one if not existent yet.
     * @param trans
     * @param routeControlID
     * @param customerID
     * @param deliveryPointID
     * @param contactPersonID
     * @param deliveryFee
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public Stop getStopForCustomerForRoute(Transaction trans, long routeControlID, long customerID, long deliveryPointID, long contactPersonID, int deliveryFee) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Stop stop = null;
        // The lowest stop number wins among stops not in status 1 or 2 with no delivery point or
        // the given one. A non-positive deliveryPointID can match only stops without one.
        try {
            // find stop for customer
            String sqlStatement =
                    "select S.STOP_ID, S.ROUTECONTROL_ID, S.STOPNUMBER from STOP S " +
                    "where S.ROUTECONTROL_ID = ? " +
                    "and S.STATUS <> 1 " +
                    "and  S.STATUS <> 2 " +
                    "and  S.CUSTOMER_LINK_ID = ? " +
                    "and  (nvl(S.DELIVERYPOINT_ID, 0) = 0 or  S.DELIVERYPOINT_ID = ? ) " +
                    "order by S.STOPNUMBER asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            //create new stop if needed
            if( !rs.next()){
                //create new stop
                stop = new Stop();
                stop.setRouteControl(new RouteControl(routeControlID));
                stop.setRouteStop(null);
                stop.setCustomer(new Customer(customerID));
                stop.setStopNumber(0);
                stop.setTravelMinutes(0);
                stop.setVisitMinutes(0);
                stop.setStatus(0);
                stop.setDeliveryFee(deliveryFee);
                if(deliveryPointID > 0){
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                }else{
                    stop.setDeliveryPoint(null);
                }
                if(contactPersonID > 0){
                   stop.setContactPerson(new ContactPerson(contactPersonID));
                }else{
                    stop.setContactPerson(null);
                }

                stop.setStopType(4);
                stop.setID(this.create(trans, stop));
            }else{
                stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt( 3));
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
       
        return stop;
    }

    /**
     * Returns the most recent Person Identification Signature linked to given deliveryPoint.
     * If this Person Identification Signature isn't found it will search to a Person Identification Signature
     * linked tot the customer.
     *
     * @param deliveryPointID
     * @return
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(Transaction trans, long deliveryPointID, long customerID) throws ServerArchipelException {
        // Arrival time is not required in this overload.
        return getMostRecentDelivSignature(trans, deliveryPointID, customerID, false);
    }

    /**
     * Returns the most recent Person Identification Signature linked to given deliveryPoint.
     * If this Person Identification Signature isn't found it will search to a Person Identification Signature
     * linked tot the customer.
     *
     * @param trans
     * @param deliveryPointID
     * @param customerID
     * @param arrivalTimeFilled
     * @return
     * @throws ServerArchipelException 
     */
    @Override
    public DeliverySignature getMostRecentDelivSignature(Transaction trans,
            long deliveryPointID, long customerID, boolean arrivalTimeFilled) 
            throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        DeliverySignature deliverySignature = null;

        // First query: the newest signature (highest stop id) at the delivery point that has both
        // GPS parts. arrivalTimeFilled also requires the stop's arrival time.
        try {
            String sqlStatement =
                "  select ds.personidentification, " +
                "         ds.systemuser_id, " +
                "         ds.timestamp, " +
                "         ds.gpstime, " +
                "         ds.gpswidth, " +
                "         ds.gpslength " +
                "    from deliverysignature ds, stop s " +
                "   where ds.stop_id = s.stop_id " +
                "     and s.deliverypoint_id = ? " +
                "     and ds.gpswidth is not null " +
                "     and ds.gpslength is not null " +
                (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") +
                "   order by ds.stop_id desc ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliveryPointID);
            rs = stmt.executeQuery();
            boolean found = true;

            // Without a delivery-point match, the search falls back to the customer's stops that
            // have no delivery point.
            if (!rs.next()) {
                DbUtils.close(rs, stmt);

                sqlStatement =
                    "  select ds.personidentification, " +
                    "         ds.systemuser_id, " +
                    "         ds.timestamp, " +
                    "         ds.gpstime, " +
                    "         ds.gpswidth, " +
                    "         ds.gpslength " +
                    "    from deliverysignature ds, stop s " +
                    "   where ds.stop_id = s.stop_id " +
                    "     and nvl(s.deliverypoint_id, 0) = 0 " +
                    "     and s.customer_link_id = ? " +
                    "     and ds.gpswidth is not null " +
                    "     and ds.gpslength is not null " +
                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") +
                    "   order by ds.stop_id desc ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                found = false;
            }

            // found is true when the first query already sits on its row; otherwise the fallback's
            // first row is needed. The result is null when neither query has a row.
            if (found || rs.next()) {
                deliverySignature = new DeliverySignature();
                int idx = 1;

                deliverySignature.setPersonIdentification(rs.getString(idx++));
                deliverySignature.setSystemUserID(rs.getLong(idx++));
                deliverySignature.setTimestamp(rs.getTimestamp(idx++));

                deliverySignature.setGpsTime(rs.getString(idx++));
                deliverySignature.setGpsWidth(rs.getString(idx++));
                deliverySignature.setGpsLength(rs.getString(idx++));
            }

            return deliverySignature;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Recalculates the visit and travel minutes of the stops of the route control
     * that do not have status 1 or 2.
     */
    public void updateVisitAndTranvelMinutesForRC(Transaction trans, long rcID) throws Exception{
        PreparedStatement stmt = null;
        Connection con = trans.getConnection();

        try{
            // Minutes come from date arithmetic: the difference of two date values in days, times
            // 24 * 60, truncated. E.g. arrival 08:00 and departure 08:45 give 0.03125 days, that
            // is 45 visit minutes. Travel minutes count from the latest departure of an
            // earlier-arriving stop of the same route control, or from the route control's start
            // time for the first stop. Missing times give 0.
            String sqlStatement =
                    "update stop s " +
                    "   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), " +
                    "       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( " +
                    "                                  (select max(s2.departuretime) " +
                    "                                     from stop s2 " +
                    "                                    where s2.routecontrol_id = s.routecontrol_id " +
                    "                                      and s2.status <> ? " +
                    "                                      and s2.status <> ? " +
                    "                                      and s2.arrivaltime < s.arrivaltime), " +
                    "                                  (select rc.starttime " +
                    "                                     from routecontrol rc " +
                    "                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) " +
                    "  where s.routecontrol_id = ? " +
                    "    and s.status <> ? " +
                    "    and s.status <> ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Statuses 1 and 2 are bound twice: first for the inner sub-select, then for the outer
            // filter, following placeholder order.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);

            stmt.setLong(idx++, rcID);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            
            stmt.execute();
      }finally{
          DbUtils.close(stmt);
      }
    }

  /**
   * Get all stops that are active for the routeControl.
   * Needed extra information are also added.
   *
   * @param trans : transaction with the connection to the DB with the information.
   * @param routeControl	: object to which the stops belong.
   */
  public ArrayList getStopDeliveryNotesForExportPDS(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList allStops = null;
      
      // Status ids of PN codes 40 and 30. Packing notes with either id are left out of the export.
      long pnCancelledID = AppServer.getInstance().getStatusID("PN", "40", this.getSession().getLocale());
      long pnCompletedID = AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale());
      Route route = new Route(routeControl.getRoute().getID());
     
      pdRoute.load(trans, route);
      try {
          // One row per packing note on the route control's stops not in status 1 or 2. The
          // delivery point is the stop's own, else the customer's active point with the lowest
          // code (lowest id on ties). The person identification comes from the newest signed stop
          // of the same route stop, else from that delivery point on routes with the same driving
          // day and plant. Opening hours are those of the route's driving day.
          String sqlStatement =
                  "select pn.packingnote_id, " +
                  "				pn.notenumber, " +
                  "        s.routecontrol_id, " +
                  "        s.stopnumber, " +
                  "        c.customernumber, " +
                  "        dp.code, " +
                  "        c.name, " +
                  "        c.extraname1, " +
                  "        (select dip2.description " +
                  "           from distributionpoint dip2 " +
                  "         where dip2.distributionpoint_id = pn.distributionpoint_id), " +
                  "				coalesce(a.street, va.street), " +
                  "        coalesce(a.zipcode, va.zipcode), " +
                  "        coalesce(a.city, va.city), " +
                  "        c.phoneno, " +
                  "        ( " +
                  "         select ds.personidentification " +
                  "           from deliverysignature ds " +
                  "          where ds.stop_id = coalesce(( " +
                  "                                         select max(s2.stop_id) " +
                  "                                          from stop s2, deliverysignature ds2 " +
                  "                                         where ds2.stop_id = s2.stop_id " +
                  "                                           and s2.routestop_id = s.routestop_id" +
                  "                                      ),  " +
                  "                                      ( " +
                  "                                        select max(s2.stop_id) " +
                  "                                          from stop s2, deliverysignature ds2, " +
                  "                                               routestop rs2, route r2 " +
                  "                                         where ds2.stop_id = s2.stop_id \n" +
                  "                                           and s2.routestop_id = rs2.routestop_id " +
                  "                                           and rs2.route_id = r2.route_id " +
                  "                                           and s2.deliverypoint_id = dp.deliverypoint_id " +
                  "                                           and r2.drivingday_id = ? " +
                  "                                           and r2.plant_id = ?),\n" +
                  "										-1)" +
                  "       )," +
                  "       (       select d.customernumber " +
                  "          from customer d " +
                  "         where d.customer_id = c.debtor_id" +
                  "       )," +
                  "       dpoh.starttime, " +
                  "       dp.breakstarttime, " +
                  "       dp.breakendtime, " +
                  "       dpoh.endtime, " +
                  "       s.routelistinstructions, " +
                  "        (select dip2.driverinstruction " +
                  "           from distributionpoint dip2" +
                  "          where dip2.distributionpoint_id = pn.distributionpoint_id)," +
                  "       (select bu.code" +
                  "          from businessunit bu" +
                  "         where bu.businessunit_id = pn.processbusinessunit_id" +
                  "       )," +
                  "       case when exists( " +
                  "            select 1 " +
                  "              from productlistpercustomer plpc, product p " +
                  "             where plpc.customer_id = c.customer_id" +
                  "               and plpc.product_id = p.product_id" +
                  "               and p.mountingproduct = 'Y'" +
                  "       ) then 'Y' else 'N' end," +
                  "       rs.stoptype," +
                  "       c.signaturerequired" +
                  "  from stop                         s" +
                  "       left outer join routestop rs on rs.routestop_id = s.routestop_id," +
                  "       packingnote                   pn," +
                  "       customer                      c," +
                  "       deliverypoint                 dp" +
                  "       left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id" +
                  "                                                    and dpoh.day_id = ?" +
                  "       left outer join address a on a.address_id = dp.deliveryaddress_id," +
                  "				address                       va where s.routecontrol_id = ?" +
                  "   and s.status <> 1" +
                  "   and s.status <> 2" +
                  "   and pn.stop_id = s.stop_id" +
                  "   and s.customer_link_id = c.customer_id" +
                  "   and dp.deliverypoint_id =" +
                  "       coalesce(s.deliverypoint_id," +
                  "                (select min(dp2.deliverypoint_id)" +
                  "                   from deliverypoint dp2" +
                  "                  where dp2.active = 'Y'" +
                  "                    and dp2.customer_id = s.customer_link_id" +
                  "                    and dp2.code =" +
                  "                          (select min(dp3.code)" +
                  "                             from deliverypoint dp3" +
                  "                            where dp3.active = 'Y'" +
                  "                              and dp3.customer_id = s.customer_link_id)" +
                  "                )" +
                  "       )" +
                  "   and va.address_id = c.visitaddress_id" +
                  "   and pn.status_id <> ?" +
                  "   and pn.status_id <> ?" +
                  " order by pn.packingnote_id ";
          stmt = con.prepareStatement(sqlStatement);

          int param = 1;

          // Parameter order: driving day and plant for the signature fallback, driving day for the
          // opening hours, the route control, then the two packing-note status ids.
          stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
          stmt.setLong(param++, route.getPlant().getID());
          stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
          stmt.setLong(param++, routeControl.getID());
          stmt.setLong(param++, pnCancelledID);
          stmt.setLong(param++, pnCompletedID);
          rs = stmt.executeQuery();

          allStops = new ArrayList<>();

          while (rs.next()) {
              // The stop's setters carry the export columns: packing-note id as route stop id,
              // note number as stop id, route control id as system user id, distribution point
              // description as extraname2, person identification as e-mail, debtor number as
              // bill-to customer, opening start and end as arrival and departure time, driver
              // instruction as sold-to customer, business unit code as container number,
              // mounting-product flag as hasContact.
              Stop stop = new Stop();
              RouteStop routeStop = new RouteStop();
              DeliveryPoint dp = new DeliveryPoint();

              stop.setRouteStop(routeStop);
              stop.setCustomer(new Customer());
              stop.getCustomer().setVisitAddress(new Address());
              routeStop.setDeliveryPoint(dp);

              int idx = 1;
              stop.getRouteStop().setID(rs.getLong(idx++));
              stop.setID( rs.getLong(idx++));
              stop.setSystemUserID(rs.getLong(idx++));
              stop.setStopNumber( rs.getInt(idx++)); // STOP NUMBER
              stop.getCustomer().setNumber( rs.getLong(idx++)); // CUSTOMERNR
              dp.setCode( rs.getString(idx++)); // DPCODE
              stop.getCustomer().setName( rs.getString(idx++)); // NAME
              stop.getCustomer().setExtraname1( rs.getString(idx++)); // EXTRANAAM1
              stop.getCustomer().setExtraname2(rs.getString(idx++)); // DISTR POINT DESC
              // Street, zip code and city are taken field by field from the delivery address,
              // falling back to the visit address where a field is null.
              stop.getCustomer().getVisitAddress().setStreet( rs.getString(idx++)); // Street---------------------------------
              stop.getCustomer().getVisitAddress().setZipCodeNotNull( rs.getString(idx++)); // Zipcode------------------------------
              stop.getCustomer().getVisitAddress().setCity( rs.getString(idx++)); // City--------------------------------------
              stop.getCustomer().setPhoneNo (rs.getString(idx++)); // PHONENO
              stop.getCustomer().setEMail (rs.getString(idx++)); // PERSON IDENTIFICATION
              stop.getCustomer().setBillToCustomer (rs.getString(idx++));
              stop.setArrivalTime( rs.getTime(idx++));
              dp.setBreakStartTime( rs.getTime(idx++));
              dp.setBreakEndTime( rs.getTime(idx++));
              stop.setDepartureTime( rs.getTime(idx++));
              //replace all newlines with a space
              String ax = rs.getString(idx++);
              stop.setRouteListInstructions( ax != null ? ax.replaceAll("\n", " ") : "");
              // The driver instruction gets the same newline replacement, and a null value becomes
              // an empty string.
              ax = rs.getString(idx++);
              stop.getCustomer().setSoldToCustomer (ax != null ? ax.replaceAll("\n", " ") : "");
              stop.setContainerNumber( rs.getString(idx++));
              stop.setHasContact( rs.getString(idx++).equalsIgnoreCase("Y"));
              stop.getRouteStop().setStopType (rs.getInt(idx++));
              stop.getCustomer().setSignatureRequired (rs.getString(idx++).equalsIgnoreCase("Y"));

              allStops.add(stop);
          }
      } catch (Exception e) {
          obvatia.exceptions.ExceptionHandlerServer.handle(e);
          return allStops;
      } finally {
          DbUtils.close(rs, stmt);
      }

      return allStops;
  }

  
    /*
    * Sets the routestop_id of all stops from a fromRoute to null for
    * the given routestop id.
    */
   public void updateStopForMovedRouteStop(Transaction trans, long fromRouteStopID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;

       try {
           // Touches every stop of that route stop, on past and future route controls alike.
           String sqlStatement =
               " update stop " +
               "   set routestop_id = null, " +
               "       systemuser_id = ?, " +
               "       timestamp = ? " +
               " where routestop_id = ? ";

           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           stmt.setLong(i++, getSession().getSysUserProfile().getID ());
           stmt.setTimestamp (i++, new Timestamp (System.currentTimeMillis ()));
           stmt.setLong (i++, fromRouteStopID);

           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
    }

   /**
    * Sets the e-mail status of the count usage report for all stops of the route control,
    * depending on the e-mail setting of the delivery point or, for stops without one,
    * of the customer.
    * @param trans 
    * @param routeControlID
    * @throws obvatia.exceptions.ServerArchipelException 
    */
   
   @Override
   public void updateEmailStatusForStops(Transaction trans, long routeControlID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
      
       try {
           // A stop with a delivery point takes 0 when the point's flag is N and 1 when it is Y; a
           // stop without one takes the customer's flag the same way. The CASE has no ELSE, so any
           // other flag value sets the column to NULL.
           String sqlStatement = "UPDATE stop s\n" +
"   SET s.emailstatuscntusagerpt = CASE\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                            LEFT OUTER JOIN customer c\n" +
"                                              ON c.customer_id =\n" +
"                                                 st.customer_link_id\n" +
"                                           WHERE st.deliverypoint_id IS NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
"                                     ?\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
"                                              ON dp.deliverypoint_id =\n" +
"                                                 st.deliverypoint_id\n" +
"                                            LEFT OUTER JOIN customer c\n" +
"                                              ON c.customer_id =\n" +
"                                                 st.customer_link_id\n" +
"                                           WHERE st.deliverypoint_id IS NULL\n" +
"                                             AND s.stop_id = st.stop_id\n" +
"                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
"                                     ?\n" +
"                                  END\n" +
" WHERE s.routecontrol_id = ?" ;
           
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           // Bound in WHEN order: 0, 1, 0, 1.
           stmt.setLong(idx++, 0L);
           stmt.setLong(idx++, 1L);
           stmt.setLong(idx++, 0L);
           stmt.setLong(idx++, 1L);
           stmt.setLong (idx++, routeControlID);

           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
    }

   /**
    * Sets the e-mail status of the count usage report of each stop of the route control:
    * 1 for a stop with a reason code filled in, otherwise 0.
    * @param trans
    * @param routeControlID
    * @throws ServerArchipelException 
    */
   public void updateAllStopsWithReasonCode(Transaction trans, long routeControlID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
      
       try {
           // Every stop of the route control is rewritten, so earlier values of the column are
           // lost.
           String sqlStatement = "UPDATE stop s\n" +
"   SET s.emailstatuscntusagerpt = CASE\n" +
"                                    WHEN EXISTS\n" +
"                                     (SELECT st.stop_id\n" +
"                                            FROM stop st\n" +
"                                           WHERE s.stop_id = st.stop_id\n" +
"                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
"                                     ?\n" +
"                                    ELSE\n" +
"                                     ?\n" +
"                                  END\n" +
"\n" +
" WHERE s.routecontrol_id = ?";
           
           stmt = con.prepareStatement(sqlStatement);
           int idx = 1;
           stmt.setLong(idx++, 1L);
           stmt.setLong(idx++, 0L);
           stmt.setLong (idx++, routeControlID);

           stmt.executeUpdate();

       } catch (Exception e) {
           obvatia.exceptions.ExceptionHandlerServer.handle(e);
           return;
       } finally {
           DbUtils.close(stmt);
       }
   }

	@Override
	public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(final Transaction trans, final long routeControlID) throws ServerArchipelException {
		// True when at least one stop of the route control has EMAILSTATUSCNTUSAGERPT 1, the value
		// set for a Y flag by updateEmailStatusForStops. updateStopForPDFCntUsageReportGeneration
		// later moves a stop to 2.
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT count(*)\n" +
					"  FROM stop s\n" +
					" WHERE s.routecontrol_id = ?\n" +
					"   AND s.emailstatuscntusagerpt = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, 1L);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}

			return rs.getInt(1) > 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	@Override
	public void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number) throws ServerArchipelException {
		// New-customer defaults: route controls that already have a stop for the route stop are
		// not skipped.
		createStopForCustomer(pl, trans, customerID, serviceStartDate, number, false, true);
	}

	@Override
	public void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number, final boolean forExistingCustomer, final boolean forNewCustomer) throws ServerArchipelException {
		// Adds the customer to route controls driving from serviceStartDate on where one of its
		// route stops is active on the driving date. For each row it checks whether the customer
		// is visited that day, and creates a stop only when packing status and invoicesgenerated
		// are both 1; other visited rows are logged as in progress. forExistingCustomer skips
		// route controls that already have a stop for the route stop. With a callback, progress
		// and messages go to a scheduled-process log.
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ScheduledProcessLogFile logProcessing = null;
		long absLogProcessJobID = -1;

		// Without a callback object there is no progress listener, and neither the log file nor
		// the log job is created.
		final ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		final ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
		final ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
		final DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		// Route-list instructions come through only when the driving date lies within the route
		// stop's instruction period, both ends included. Fee and container number are copied from
		// the route stop.
		sqlStatement = "select rc.packingstatus, rc.invoicesgenerated,       rc.routecontrol_id,       rs.routestop_id,       rs.deliverypoint_id,        rs.stopnumber,       case         when rc.drivingdate >= rs.instructionsstartdate and              rc.drivingdate <= rs.instructionsenddate then          rs.routelistinstructions         else          null       end case,       rs.chargedeliveryfee,       rs.containerno,       r.routenumber,       rc.drivingdate  from routestop rs, routecontrol rc, route r where rc.route_id = rs.route_id   and r.route_id = rc.route_id   and (rs.dateactive <= rc.drivingdate and rc.drivingdate < rs.dateinactive)   and rs.customer_id = ?   and rc.drivingdate >= ?";

		if (forExistingCustomer) {
			sqlStatement += " and not exists (select s2.stop_id from stop s2 where s2.routestop_id = rs.routestop_id and s2.routecontrol_id = rc.routecontrol_id)";
		}

		try {
			// A scrollable result set lets the method count the rows for the progress bar and then
			// rewind.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, customerID);
			stmt.setDate(2, serviceStartDate);
			rs = stmt.executeQuery();

			String msg = null;

			Stop stop = null;
			if (proxyPL != null) {
				// count the rows for the progress bar, then rewind
				rs.last();
				final int unitsBar = rs.getRow();
				// setNoOfUnitsBar is called only for a non-empty result.
				if (unitsBar > 0) {
					proxyPL.setNoOfUnitsBar(unitsBar);
				}
				rs.beforeFirst();

				final int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
				// A log-process job row is created only for a configured destination other than
				// the plain file. Its id links the log, and the job gets its end timestamp in
				// finally.
				if (settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE) {
					final long workstation_id = getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
					final long systemUser_ID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
					final AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("Customer", getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
					if (absLogProcessJob != null) {
						absLogProcessJobID = absLogProcessJob.getID();
					}
				}
				final String name = "AddCustomerToExistingRoutes";
				logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
				if (forNewCustomer) {
					msg = resCustomer.getString("msgAddCustomer") + " " + number;
				} else {
					msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;
				}
				addToLog(proxyPL, logProcessing, msg, 1);
			}

			while (rs.next()) {
				int index = 1;
				final int packingStatus = rs.getInt(index++);
				final int invoicesgenerated = rs.getInt(index++);
				final long routeControlID = rs.getLong(index++);
				final long routeStopID = rs.getLong(index++);
				long deliveryPointId = rs.getLong(index++);
				if (rs.wasNull()) {
					deliveryPointId = -1;
				}
				final int stopNumber = rs.getInt(index++);
				final String routeListInstructions = rs.getString(index++);
				final int deliveryFee = rs.getInt(index++);
				final String containerNr = rs.getString(index++);
				final int routeNumber = rs.getInt(index++);
				final Date drivingDate = rs.getDate(index++);

				boolean isCustomerVisited = false;
				// A failure whose message equals the no-delivery-scheme text is logged with route
				// number and driving date. Any other failure is dropped, and the row counts as not
				// visited.
				try {
					isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(trans, drivingDate, customerID, true);
				} catch (final ServerArchipelException e) {
					final String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");
					final String exceptionMessage = e.getMessage();
					if (noDeliverySchemeForCustomerMessage != null && noDeliverySchemeForCustomerMessage.equals(exceptionMessage)) {
						final String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
						final MessageFormat messageForm = new MessageFormat("");
						messageForm.applyPattern(pattern);
						final String message = messageForm.format(new String[]{String.valueOf(routeNumber), String.valueOf(drivingDate)});
						if (proxyPL != null) {
							addToLog(proxyPL, logProcessing, message, 1);
						}
					}
				}

				if (isCustomerVisited) {
					// Stops are created only for route controls with packing status 1 and
					// invoicesgenerated 1.
					if (packingStatus == 1 && invoicesgenerated == 1) {
						stop = new Stop();
						stop.setRouteControl(new RouteControl(routeControlID));
						stop.setRouteStop(new RouteStop(routeStopID));
						if (deliveryPointId > 0) {
							stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));
						}
						stop.setCustomer(new Customer(customerID));

						stop.setStopNumber(stopNumber);
						stop.setTravelMinutes(0);
						stop.setVisitMinutes(0);
						stop.setRouteListInstructions(routeListInstructions);
						stop.setSystemUserID(trans.getSysUserID());
						stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
						stop.setMoveToStop(null);
						stop.setStatus(0);
						stop.setDeliveryFee(deliveryFee);
						stop.setReasonCode(null);
						stop.setContainerNumber(containerNr);
						stop.setSoilCountStartDate(null);
						stop.setInscanStartDate(null);
						// create assigns the id. The Stop object is reused for the next row, so
						// only the log message reads it afterwards.
						create(trans, stop);
						if (proxyPL != null) {
							msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " + resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " + resCustomer.getString("msgDate") + " " + drivingDate;
							addToLog(proxyPL, logProcessing, msg, 1);
						}
					} else {
						if (proxyPL != null) {
							msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " + resCustomer.getString("msgDate") + " " + drivingDate + " " + resCustomer.getString("msgRoutecontrolInProgress");
							addToLog(proxyPL, logProcessing, msg, 1);
						}
					}
				}
				// The bar advances once per row, created or not.
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		} catch (IOException | ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);

				// endProcess and the log end run also after failures, and the job's end timestamp
				// is written when a job was created.
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
			if (logProcessing != null) {
				logProcessing.end();
			}
			if (absLogProcessJobID > -1) {
				try {
					AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
				} catch (final Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "AddCustomerToExistingRoutes");
				}
			}
		}
	}

	private void addToLog(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile fw, final String message, final int priority) throws IOException {
		// Sends the message to the progress listener when there is one and appends it to the log
		// at the given priority. A ServerArchipelException from the log write is only logged,
		// while an IOException still propagates.
		try {
			if (proxyPL != null) {
				proxyPL.setMessage(message);
			}
			fw.addMessageLine(message, priority, true);
		} catch (final ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	@Override
	public void removeStops(final Transaction trans, final ArrayList stopList) throws ServerArchipelException {
		// Deletes the listed stops in one statement with one placeholder per stop; a null or empty
		// list does nothing. actionsBeforeRemovePO and actionsAfterRemovePO are not called here.
		if (stopList == null || stopList.size() == 0) {
			return;
		}

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;


		try {
			sqlStatement = "delete from STOP where stop_id in (" + getParams(stopList.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);

			for (int i = 0; i < stopList.size(); i++) {
				stmt.setLong(i + 1, ((Stop) stopList.get(i)).getID());
			}

			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	@Override
	public void updateStopsStatus(final Transaction trans, final ArrayList stopList, final int status) throws ServerArchipelException {
		// Sets one status on all listed stops with the session user and time. Stop ids are bound
		// from parameter 4 on.
		if (stopList == null || stopList.size() == 0) {
			return;
		}

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;


		try {
			sqlStatement = "update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (" + getParams(stopList.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, status);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				stmt.setLong(i + 4, ((Stop) stopList.get(i)).getID());
			}

			stmt.executeUpdate();
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	@Override
	public Stop getStopForContainerShippingScan(Transaction trans, long customerID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		// Returns the first stop found for the customer on the driving date, not in status 1 or 2,
		// with no delivery point or the given one, carrying route control, number and route id.
		// With no ORDER BY, any one of several matches can come back.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
							"  from STOP, ROUTECONTROL\n" +
							" where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
							"   and ROUTECONTROL.DRIVINGDATE = ?\n" +
							"   and STOP.CUSTOMER_LINK_ID = ? and\n" +
							"    ( nvl(stop.deliverypoint_id ,0)=0 or\n" +
							"      stop.deliverypoint_id  = ? )\n" +
							" and STOP.STATUS <> 1\n" +
							"  and STOP.STATUS <> 2";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, drivingDate);
			stmt.setLong(2, customerID);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Stop stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.getRouteControl().setRoute(new Route(rs.getLong(4)));
				return stop;
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
		// -1 turns off the delivery point filter.
		return getStopForCustomerForRoute(trans, customerID, routeID, drivingDate, -1L);
	}

	@Override
	public Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException {
		// Returns the lowest-numbered stop of the customer on the route's route control for the
		// date, excluding statuses 1 and 2. A positive delivery point also admits stops without
		// one. Null when none is found.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Stop stop = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select S.Stop_Id,RC.ROUTECONTROL_ID, S.Stopnumber, S.services             from STOP S,             routeControl RC,             Route R            where S.Customer_Link_Id = ?            and R.route_id=RC.route_ID              and R.ROUTE_ID = ?              and S.ROUTECONTROL_ID = RC.Routecontrol_ID              and rc.drivingdate = ?              and S.STATUS <> 1             and S.STATUS <> 2";

			if (deliveryPointID > 0) {
				sqlStatement += " and ((nvl(S.DELIVERYPOINT_ID, 0) = 0) or (S.DELIVERYPOINT_ID = ?)) ";
			}

			sqlStatement += " order by S.STOPNUMBER asc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, routeID);
			stmt.setDate(3, drivingDate);

			if (deliveryPointID > 0) {
				stmt.setLong(4, deliveryPointID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				stop = new Stop(rs.getLong(1));
				stop.setRouteControl(new RouteControl(rs.getLong(2)));
				stop.setStopNumber(rs.getInt(3));
				stop.setServices(rs.getInt(4));
			}
			return stop;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(Transaction trans, long routeID, Date deldate) throws ServerArchipelException {
		// Stops of a route on a date, not in status 1 or 2, whose customer has a consignment-note
		// level above 0 and activities in the session's business unit or that unit as default.
		// When the stop has a delivery point, an empty RouteStop is attached next to it.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select s.stopnumber,\n" +
					"       c.customer_id,\n" +
					"       c.customernumber,\n" +
					"       c.name,\n" +
					"       c.consignmentnotelevel, c.communicationmethod_id, (select cm.code from communicationmethod cm where cm.communicationmethod_id = c.communicationmethod_id), \n" +
					"       c.consignmentnotetoemail, dp.deliverypoint_id\n" +
					"  from routecontrol rc, stop s\n" +
					"  left outer join deliverypoint dp\n" +
					"    on s.deliverypoint_id = dp.deliverypoint_id , customer c \n" +
					" where rc.route_id = ?\n" +
					"   and rc.drivingdate = ?\n" +
					"   and rc.routecontrol_id = s.routecontrol_id\n" +
					"   and s.status <> ?\n" +
					"   and s.status <> ?\n" +
					"   and s.customer_link_id = c.customer_id\n" +
					"   and c.consignmentnotelevel > ?\n" +
					"   and (exists (select 1\n" +
					"                  from customeractivities ca\n" +
					"                 where ca.customer_id = c.customer_id\n" +
					"                   and ca.processbusinessunit_id = ?) or\n" +
					"        c.defaultbusinessunit_id = ?)\n" +
					" order by s.stopnumber\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeID);
			stmt.setDate(index++, deldate);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 0);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();

			ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
			Stop stop = null;
			Customer customer = null;
			RouteStop routeStop = null;
			while (rs.next()) {
				index = 1;
				stop = new Stop();
				stop.setStopNumber(rs.getInt(index++));
				customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setConsignmentNoteLevel(rs.getInt(index++));
				customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
				customer.getCommunicationMethod().setCode(rs.getString(index++));
				customer.setConsignmentnoteToEmail("Y".equals(rs.getString(index++)));
				stop.setCustomer(customer);
				long deliveryPointID = rs.getLong(index++);
				if (!rs.wasNull()) {
					routeStop = new RouteStop();
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					stop.setRouteStop(routeStop);
				}

				allStops.add(stop);
			}
			return allStops;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    @Override
    public void processScanBagTag(Transaction trans, long bagTagID) throws ServerArchipelException {

        // The bagTagID argument is bound as STOP_ID. Sets sorting status 2 and, when still empty,
        // today's date as soil count start date, with the transaction user and time.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = 
                                "update stop s\n"
                                   + "   set s.sortingstatus      = ?,\n"
                                   + "       s.soilcountstartdate =\n"
                                   + "       (nvl(s.soilcountstartdate, ?)),\n"
                                   + "       s.timestamp = ?,\n"
                                   + "       s.systemuser_id = ?\n"
                                   + " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 2);
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setLong(index++, bagTagID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public void quitScanBagTag(Transaction trans, Date pickUpDate, long workstationID) throws ServerArchipelException {

        // Sets unloading status 3 on all stops linked to bag tags of the workstation with the
        // given pickup date. TIMESTAMP is bound with a java.sql.Date of today.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = 
                                "UPDATE STOP S"
                                   + "    SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?"
                                   + "  WHERE S.STOP_ID IN (SELECT BT.STOP_ID"
                                   + "                        FROM BAGTAG BT"
                                   + "                       WHERE BT.WORKSTATION_ID = ?"
                                   + "                         AND BT.PICKUPDATE = ?)";


            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    public boolean hasBagTag() {
        // Any failure of the module check counts as no BAGTAGS module.
        boolean hasBagTag = false;
        try {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        } catch (Exception e) {
            hasBagTag = false;
        }

        return hasBagTag;
    }

    @Override
    public Stop getNextAvailableStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate,
                                                       long deliveryPointID) throws ServerArchipelException {
        // Returns the customer's first stop found on or after the driving date, not in status 1 or
        // 2, with no route stop, a route stop without delivery point, or one at deliveryPointID.
        // No match returns new Stop(0L) and a failure returns null, so callers must tell id 0
        // apart from null. No ORDER BY is applied.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate"
                                   + "   from stop s, routecontrol rc"
                                   + "  where s.routecontrol_id = rc.routecontrol_id"
                                   + "    and s.customer_link_id = ?"
                                   + "    and s.status <> ?"
                                   + "    and s.status <> ?"
                                   + "    and rc.drivingdate >= ?"
                                   + "    and (nvl(s.routestop_id, 0) = 0 or"
                                   + "        (select nvl(rs.deliverypoint_id, 0)"
                                   + "            from routestop rs"
                                   + "           where rs.routestop_id = s.routestop_id) = 0 or"
                                   + "        (select nvl(rs.deliverypoint_id, 0)"
                                   + "            from routestop rs"
                                   + "           where rs.routestop_id = s.routestop_id) = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                return new Stop(0L);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    // Follows the move chain backwards (via movedtostop_id) and returns the stop it started from
    @Override
    public long getOriginalMovedOutStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Example: A moved to B and B to C, both in status 2. Starting at C, the loop finds B,
        // then A, then nothing, and returns A. A stop that nothing moved to returns itself, and a
        // failure returns -1. One prepared statement is re-executed for each step.
        long longType = -1L;

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select rc.originaldrivingdate, st.stop_id, 1 \n"
                                   + "  from stop st, routecontrol rc \n"
                                   + " where rc.routecontrol_id = st.routecontrol_id \n"
                                   + "   and st.status = 2 \n"
                                   + "   and st.movedtostop_id = ? \n ";

            stmt = con.prepareStatement(sqlStatement);
            int movedStop = 1;
            long actualizedStopID = stopID;
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    actualizedStopID = rs.getLong(2);
                    movedStop = 1;
                }
                DbUtils.close(rs);
                rs = null;
            }
            longType = actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return longType;
    }

    // Follows the move chain forwards (via movedtostop_id) and returns the last stop it reaches
    @Override
    public long getFinalMovedInStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Example: A moved to B and B to C. Starting at A it returns C, stopping when
        // MOVEDTOSTOP_ID is null (read as 0) or the row is missing. Status is not checked. A
        // failure returns -1.
        long longType = -1L;

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select st.movedtostop_id \n" + "   from stop st, routecontrol rc \n"
                                   + "  where rc.routecontrol_id = st.routecontrol_id \n"
                                   + "    and st.stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int movedStop = 1;
            long actualizedStopID = stopID;
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    if (rs.getLong(1) > 0) {
                        actualizedStopID = rs.getLong(1);
                        movedStop = 1;
                    }
                } else
                    movedStop = 0;
                DbUtils.close(rs);
                rs = null;
            }
            longType = actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return longType;
    }

    @Override
    public String getRouteDescAndRCDrivingDateForStop(Transaction trans, long stopID) throws ServerArchipelException {

        // Returns stop number, driving date and route number joined by six spaces each, e.g. "12",
        // six spaces, the date, six spaces, "305". Null when the stop, its route control or its
        // route is missing.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;

        try {
            String sqlStatement = 
                                " select st.stopnumber, rc.drivingdate, r.routenumber \n"
                                   + "   from route r, routecontrol rc, stop st \n"
                                   + "  where st.routecontrol_id = rc.routecontrol_id \n"
                                   + "    and r.route_id = rc.route_id \n"
                                   + "    and st.stop_id = ? \n ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getStopsForMoveStopLogging(Transaction trans, Date startDate, long customerNumber,
                                                String deliveryPointCode, int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
        // Ids of stops with the given status for the customer with that number and that customer's
        // delivery point with the given code: on the start date when isMovedInOrOut, otherwise
        // after it. Returns Long values, or null after a failure.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        try {
            String sqlStatement = 
                                " select st.stop_id \n" + "   from routecontrol rc, route r, stop st \n"
                                   + "  where rc.route_id = r.route_id \n"
                                   + "    and rc.routecontrol_id = st.routecontrol_id \n" + "    and rc.drivingdate "
                                   + (isMovedInOrOut ? " = " : ">") + " ? \n" + "    and st.routecontrol_id = rc.routecontrol_id \n"
                                   + "    and st.status = ? \n" + "    and st.customer_link_id = \n"
                                   + "        (select c.customer_id from customer c where c.customernumber = ?) \n"
                                   + "    and st.deliverypoint_id = \n"
                                   + "        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, startDate);
            stmt.setInt(2, stopStatus);
            stmt.setLong(3, customerNumber);
            stmt.setString(4, deliveryPointCode);
            stmt.setLong(5, customerNumber);
            rs = stmt.executeQuery();

            while (rs.next()) {
                long stopid = rs.getLong(1);
                result.add(Long.valueOf(stopid));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(Transaction trans, Date deliveryDate,
                                                                 long customerID, long delpID, boolean active) throws ServerArchipelException {
        // Returns at most two elements, the stop number as Integer and the route id as Long, of
        // the first stop on the date through a route stop of the customer at delpID. active also
        // requires the route stop to be active today. Empty when none is found.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());

        ArrayList result = new ArrayList();

        try {
            String sqlStatement = 
                                " select st.stopnumber, rc.route_id \n"
                                   + "   from stop st, routecontrol rc, routestop rs \n" + "  where st.routestop_id = rs.routestop_id \n"
                                   + "    and st.routecontrol_id = rc.routecontrol_id \n" + "    and rc.drivingdate = ? \n"
                                   + "    and rs.deliverypoint_id = ?\n" + "    and rs.customer_id = ? \n ";

            if (active)
                sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, deliveryDate);
            stmt.setLong(2, delpID);
            stmt.setLong(3, customerID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }

            rs = stmt.executeQuery();

            int stopnumber = -1;
            long routeid = -1L;
            if (rs.next()) {
                stopnumber = rs.getInt(1);
                result.add(Integer.valueOf(stopnumber));
                routeid = rs.getLong(2);
                result.add(Long.valueOf(routeid));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean isStopMovedOutForDrivingDate(Transaction trans, long routeStopID, int stopNumber,
                                                Date drivingDate) throws ServerArchipelException {
        // True when a status-2 stop exists for the route stop and stop number on that driving
        // date.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select 1 \n" + "  from stop st, routecontrol rc \n" + " where st.routestop_id = ? \n"
                                   + "   and st.stopnumber = ? \n" + "   and st.routecontrol_id = rc.routecontrol_id \n"
                                   + "   and rc.drivingdate = ? \n" + "   and st.status = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setInt(2, stopNumber);
            stmt.setDate(3, drivingDate);
            stmt.setInt(4, 2);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else
                return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    public ArrayList getMovedInStopsPerRouteControl(Transaction trans, long routeControlID, long customerID,
                                                    long deliveryPointID) throws ServerArchipelException {
        // Status-3 stops of the customer on the route control; a positive delivery point also
        // admits stops without one. A null route stop id comes back as RouteStop(0).
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = 
                                  "select STOP_ID,STATUS,stopnumber, routestop_id "
                                     + " from STOP"
                                     + " where STOP.status = ? and ROUTECONTROL_ID = ?"
                                     + " and CUSTOMER_LINK_ID = ? ";
            if (deliveryPointID > 0) {
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setInt(index++, 3);

            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList getNormalOrMovedInStopsPerRouteControl(Transaction trans, long routeControlID,
                                                            long customerID, long deliveryPointID) throws ServerArchipelException {
        // Same as getMovedInStopsPerRouteControl with status 3 or 0; the descending sort puts
        // status 3 first.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = ("SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID "
                                      + " FROM STOP WHERE (STATUS = ? OR STATUS = ?) AND ROUTECONTROL_ID = ? AND CUSTOMER_LINK_ID = ? ");
            if (deliveryPointID > 0) {
                sqlStatement += "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))";
            }

            sqlStatement += " ORDER BY STATUS DESC ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);

            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
                al.add(stop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public boolean existsMovedStopsForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException {
        // True when the route control has any stop in status 2 or 3.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select STOP_ID from STOP where STATUS in (3,2) and ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public ArrayList getInactiveStopsForInactiveCustomers(Transaction trans, RouteControl routeControl,
                                                          boolean sortAsc) throws ServerArchipelException {

        // this method returns all the inactive stops on the :routeControl which has inactive customer after
        // the :routeControl.drivingdate
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Stops in status 4 whose customer is inactive on the driving date (inactive on or
            // before it, active only after it, or flagged N), has activities in the session's
            // business unit, and has straight-even-return records with status code 10, no stop yet
            // and a pickup date up to the driving date.
            final String sqlStatement = 
                                      "SELECT STOP.STOP_ID,\n"
                                         + "       STOP.DELIVERYPOINT_ID,\n"
                                         + "       STOP.CUSTOMER_LINK_ID\n"
                                         + "  FROM STOP, CUSTOMER C\n"
                                         + " WHERE STOP.ROUTECONTROL_ID = ?\n"
                                         + "   AND ((C.DATEINACTIVE <= ?) OR\n"
                                         + "       (C.DATEACTIVE > ?) OR (C.ACTIVE = 'N'))\n"
                                         + "   AND STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
                                         + "   AND EXISTS\n"
                                         + " (SELECT CUSTOMERACTIVITIES.CUSTOMER_ID\n"
                                         + "          FROM CUSTOMERACTIVITIES\n"
                                         + "         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID\n"
                                         + "           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)\n"
                                         + "   AND STOP.STATUS = ?\n"
                                         + "   AND EXISTS\n"
                                         + " (SELECT 1\n"
                                         + "          FROM STRAIGHTEVENRETURN SR,\n"
                                         + "               STATUS             ST,\n"
                                         + "               DISTRIBUTIONPOINT  DP,\n"
                                         + "               DEPARTMENT         DT\n"
                                         + "         WHERE SR.STATUS_ID = ST.STATUS_ID\n"
                                         + "           AND ST.CODE = ?\n"
                                         + "           AND SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                                         + "           AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                                         + "           AND DT.CUSTOMER_ID = C.CUSTOMER_ID\n"
                                         + "           AND NVL(SR.STOP_ID, 0) = 0\n"
                                         + "           AND SR.PICKUPDATE <= ?)";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControl.getID());
            stmt.setDate(index++, routeControl.getDrivingDate());
            stmt.setDate(index++, routeControl.getDrivingDate());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(index++, 4);
            stmt.setString(index++, "10");
            stmt.setDate(index++, routeControl.getDrivingDate());

            rs = stmt.executeQuery();

            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                Stop stop = new Stop(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // a null delivery point leaves the stop without a route stop
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.setRouteStop(routeStop);
                }
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                al.add(stop);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * This method is called after an object has been stored.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, Stop obj) 
    throws ServerArchipelException {

        // Runs the scrutiny recalculation for the stored stop only when the SCRUTINY module is
        // present.
        Stop stop = obj;

        // check if there is an extra module installed
        if (AppServer.getInstance().hasModule("SCRUTINY")) {

            // update the scrutiny status of the routecontrol
            this.updateRouteControlScrutinyStatus(trans,stop.getID());
        }
    }

    /**
     * This method is called after a new object has been created.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, Stop obj) 
    throws ServerArchipelException {

        // Same check as after store, for a newly created stop.
        Stop stop = obj;

        // check if there is an extra module installed
        if (AppServer.getInstance().hasModule("SCRUTINY")) {

            // update the scrutiny status of the routecontrol
            this.updateRouteControlScrutinyStatus(trans,stop.getID());
        }
    }

    protected void actionsAfterRemovePO(Transaction trans, PersistentObject obj)
            throws ServerArchipelException {

        // Recalculates without the SCRUTINY module check that the create and store hooks apply.
        Stop stop = (Stop) obj;

        // update the scrutiny status of the routecontrol
        this.updateRouteControlScrutinyStatus(trans,stop.getID());
    }

    /**
     * After saving or removing a stop, update the scrutiny status of its route control
     * according to all the stops of that route control.
     *
     * @param trans transaction
     * @param stopID stop
     */
    private void updateRouteControlScrutinyStatus(Transaction trans,long stopID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;

        try {

            // Looks for any stop of the same route control, the stop itself included, with a
            // scrutiny status other than 30 or 10 and a status other than 1 or 4. When none is
            // found the route control gets 30, otherwise 20. E.g. stops with scrutiny 30, 10 and 0
            // give 20; stops with only 30 and 10 give 30.
            String sqlStatement = "select distinct s1.routecontrol_id " +
                                  "from stop s1, stop s2  " +
                                  "where s1.routecontrol_id = s2.routecontrol_id  " +
                                  "and s2.stop_id = ? " +
                                  "and s1.scrutinystatus != ? " +
                                  "and s1.scrutinystatus != ? " +
                                  "and s1.status not in (?, ?) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++,stopID);
            stmt.setInt(idx++,30);
            stmt.setInt(idx++,10);
            stmt.setInt(idx++,1);
            stmt.setInt(idx++,4);

            rs = stmt.executeQuery();

            if (!rs.next()) { // no stop of this route control is left to check

                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? " +
                               "where rc.routecontrol_id = (select s.routecontrol_id from stop s where s.stop_id = ?)";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 30);
                stmt2.setLong(2, stopID);
                stmt2.execute();

            } else {

                long rcId = rs.getLong(1);

                sqlStatement = "update routecontrol rc set rc.scrutinystatus = ? where rc.routecontrol_id = ?";
                stmt2 = con.prepareStatement(sqlStatement);
                stmt2.setInt(1, 20);
                stmt2.setLong(2, rcId);
                stmt2.execute();
            }
        }

        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        finally {
            try {
                DbUtils.close(rs);
                if (stmt2 != null) stmt2.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Deletes the stops of a customer on the route controls of the given routes
     * that have a driving date after the given date.
     *
     * @param trans transaction
     * @param today date after which the stops are deleted
     * @param customerID customer
     * @param routeIDs route stops whose routes are used
     * @throws ServerArchipelException
     */
    @Override
    public void deleteStopsForCustomer(Transaction trans, Date today, long customerID, ArrayList routeIDs) throws ServerArchipelException {

        // sanity test
        if (routeIDs==null || routeIDs.size()==0) return;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        // routeIDs holds RouteStop objects. Each one's route is used, and entries without a route
        // are skipped. The deletes bypass the remove hooks.
        Iterator it = routeIDs.iterator();
        RouteStop rs = null;
        Route route = null;

        try {

            while (it.hasNext()) {

                rs = (RouteStop) it.next();
                route = rs.getRoute();
                if (route == null)
                    continue;

                sqlStatement = "delete from STOP s \n" +
                               "where s.routecontrol_id in (select rc.routecontrol_id\n" +
                               "                         from routecontrol rc\n" +
                               "                         where rc.route_id = ? \n" +
                               "                         and rc.drivingdate > ?)\n" +
                               "and s.customer_link_id = ?";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, route.getID());
                stmt.setDate(2, today);
                stmt.setLong(3, customerID);
                stmt.executeUpdate();
                stmt.close();
            }
        }

        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Get all the stops of a route control for the check-in screen.
     *
     * @param trans  transaction
     * @param conditions selectioncriteria
     * @return arraylist of stops
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Stop> getStopsPerRouteForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The routeControl condition is taken out of the criteria, so the caller's object no
        // longer holds it afterwards. -1 remains when no such condition exists.
        long routeControl_ID = -1;

        try {

            if (conditions != null) {
                SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
                if (co != null) {
                    routeControl_ID = ((Long) co.value).longValue();
                    conditions.removeCondition(co);
                }
            }

            // Two levels of grouping: the inner select aggregates route transactions per stop, and
            // only then are invoice headers of document type 1 joined and summed. Joining both at
            // one level would repeat each transaction row once per invoice header and inflate the
            // counts and sums.
            String sqlStatement =
                    "select stopsPerRC.stop_id,\n" +
                    "       stopsPerRC.stopnumber,\n" +
                    "       stopsPerRC.arrivaltime,\n" +
                    "       stopsPerRC.departuretime,\n" +
                    "       stopsPerRC.customer_id,\n" +
                    "       stopsPerRC.customernumber,\n" +
                    "       stopsPerRC.cName,\n" +
                    "       stopsPerRC.cPaymentmethod,\n" +
                    "       stopsPerRC.vId,\n" +
                    "       stopsPerRC.vStreet,\n" +
                    "       stopsPerRC.vStreet2,\n" +
                    "       stopsPerRC.vCity,\n" +
                    "       stopsPerRC.vZipcode,\n" +
                    "       stopsPerRC.vState,\n" +
                    "       stopsPerRC.reasoncode_id,\n" +
                    "       stopsPerRC.reasonDesc,\n" +
                    "       stopsPerRC.deliverypoint_id,\n" +
                    "       stopsPerRC.dpCode,\n" +
                    "       stopsPerRC.dpDescription,\n" +
                    "       stopsPerRC.dId,\n" +
                    "       stopsPerRC.dStreet,\n" +
                    "       stopsPerRC.dStreet2,\n" +
                    "       stopsPerRC.dCity,\n" +
                    "       stopsPerRC.dZipcode,\n" +
                    "       stopsPerRC.dState,\n" +
                    "       stopsPerRC.stoptype,\n" +
                    "       stopsPerRC.status,\n" +
                    "       stopsPerRC.chargedeliveryfee,\n" +
                    "       stopsPerRC.travelminutes,\n" +
                    "       stopsPerRC.visitminutes,\n" +
                    "       stopsPerRC.totalTransactions,\n" +
                    "       stopsPerRC.transactionsForApproval,\n" +
                    "       stopsPerRC.rejectedTransactions,\n" +
                    "       stopsPerRC.invoiceLineAdjTransactions,\n" +
                    "       stopsPerRC.ordersTransactions,\n" +
                    "       sum(ih.cashcollected) cashCollected,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.prebillamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) prebilledAmtCOD,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.prebillamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) prebilledAmtCharge,\n" +
                    "       sum(ih.totalplusadjustment) totalPlusAdj,\n" +
                    "       sum(ih.Totalminusadjustment) totalMinusAdj,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.paythisamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) totalAmtCOD,\n" +
                    "       sum(case\n" +
                    "             when (ih.realcollectiontype = ?) then\n" +
                    "              ih.paythisamount\n" +
                    "             else\n" +
                    "              0\n" +
                    "           end) totalAmtCharge,\n" +
                    "       stopsPerRC.loss_ruin_amt,\n" +
                    "        stopsPerRC.systemuser_id,\n" +
                    "       stopsPerRC.timestamp\n" +
                    "  from (select s.stop_id,\n" +
                    "               s.stopnumber,\n" +
                    "               s.arrivaltime,\n" +
                    "               s.departuretime,\n" +
                    "               c.customer_id,\n" +
                    "               c.customernumber,\n" +
                    "               c.name cName,\n" +
                    "               c.paymentmethod cPaymentMethod,\n" +
                    "               visitAddress.Address_Id vId,\n" +
                    "               visitAddress.Street vStreet,\n" +
                    "               visitAddress.Street2 vStreet2,\n" +
                    "               visitAddress.City vCity,\n" +
                    "               visitAddress.Zipcode vZipCode,\n" +
                    "               visitAddress.State vState,\n" +
                    "               s.reasoncode_id,\n" +
                    "               rcode_d.description reasonDesc,\n" +
                    "               dp.deliverypoint_id,\n" +
                    "               dp.code dpCode,\n" +
                    "               dp.description dpDescription,\n" +
                    "               delAddress.Address_Id dId,\n" +
                    "               delAddress.Street dStreet,\n" +
                    "               delAddress.Street2 dStreet2,\n" +
                    "               delAddress.City dCity,\n" +
                    "               delAddress.Zipcode dZipcode,\n" +
                    "               delAddress.State dState,\n" +
                    "               s.stoptype,\n" +
                    "               s.status,\n" +
                    "               s.chargedeliveryfee,\n" +
                    "               s.travelminutes,\n" +
                    "               s.visitminutes,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id <> 0) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) totalTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rt.approvalstatus = ?) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) transactionsForApproval,\n" +
                    "               sum(case\n" +
                    "                     when (rt.approvalstatus = ?) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) rejectedTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id = 1) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) invoiceLineAdjTransactions,\n" +
                    "               sum(case\n" +
                    "                     when (rtt.routetransactioncategory_id = 2) then\n" +
                    "                      1\n" +
                    "                     else\n" +
                    "                      0\n" +
                    "                   end) ordersTransactions,\n" +
                    "                (select sum(CASE\n" +
                    "                             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                    "                              nvl(il.amount, 0)\n" +
                    "                             ELSE\n" +
                    "                              nvl(il.adjustedamount, 0)\n" +
                    "                           END)\n" +
                    "                  from invoiceline il, invoiceheader ih\n" +
                    "                 where il.invoiceheader_id = ih.invoiceheader_id\n" +
                    "                   and il.extend = 'Y'\n" +
                    "                   and il.invoicelinetype_id in (7, 9, 10)\n" +
                    "                   and ih.stop_id = s.stop_id) loss_ruin_amt,\n" +
                    "                s.systemuser_id,\n" +
                    "               s.timestamp\n" +
                    "          from stop s\n" +
                    "          left outer join routetransaction rt\n" +
                    "            on rt.stop_id = s.stop_id\n" +
                    "          left outer join routetransactiontype rtt\n" +
                    "            on rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                    "          left outer join deliverypoint dp\n" +
                    "            on s.deliverypoint_id = dp.deliverypoint_id\n" +
                    "          left outer join address delAddress\n" +
                    "            on dp.deliveryaddress_id = delAddress.Address_Id\n" +
                    "          left outer join reasoncode_desc rcode_d\n" +
                    "            on s.reasoncode_id = rcode_d.reasoncode_id\n" +
                    "           and rcode_d.language_id = ?, customer c\n" +
                    "          left outer join address visitAddress\n" +
                    "            on c.visitaddress_id = visitAddress.Address_Id\n" +
                    "         where s.routecontrol_id = ?\n" +
                    "           and s.customer_link_id = c.customer_id\n" +
                    "         group by s.stop_id,\n" +
                    "                  s.stopnumber,\n" +
                    "                  s.arrivaltime,\n" +
                    "                  s.departuretime,\n" +
                    "                  c.customer_id,\n" +
                    "                  c.customernumber,\n" +
                    "                  c.name,\n" +
                    "                  c.paymentmethod,\n" +
                    "                  visitAddress.Address_Id,\n" +
                    "                  visitAddress.Street,\n" +
                    "                  visitAddress.Street2,\n" +
                    "                  visitAddress.City,\n" +
                    "                  visitAddress.Zipcode,\n" +
                    "                  visitAddress.State,\n" +
                    "                  s.reasoncode_id,\n" +
                    "                  rcode_d.description,\n" +
                    "                  dp.deliverypoint_id,\n" +
                    "                  dp.code,\n" +
                    "                  dp.description,\n" +
                    "                  delAddress.Address_Id,\n" +
                    "                  delAddress.Street,\n" +
                    "                  delAddress.Street2,\n" +
                    "                  delAddress.City,\n" +
                    "                  delAddress.Zipcode,\n" +
                    "                  delAddress.State,\n" +
                    "                  s.stoptype,\n" +
                    "                  s.status,\n" +
                    "                  s.chargedeliveryfee,\n" +
                    "                  s.travelminutes,\n" +
                    "                  s.visitminutes,\n" +
                    "                  s.systemuser_id,\n" +
                    "                  s.timestamp) stopsPerRC\n" +
                    "  left outer join invoiceheader ih\n" +
                    "    on ih.stop_id = stopsPerRC.stop_id\n" +
                    "   and ih.documenttype = 1\n" +
                    " group by stopsPerRC.stop_id,\n" +
                    "          stopsPerRC.stopnumber,\n" +
                    "          stopsPerRC.arrivaltime,\n" +
                    "          stopsPerRC.departuretime,\n" +
                    "          stopsPerRC.customer_id,\n" +
                    "          stopsPerRC.customernumber,\n" +
                    "          stopsPerRC.cName,\n" +
                    "          stopsPerRC.cPaymentmethod,\n" +
                    "          stopsPerRC.vId,\n" +
                    "          stopsPerRC.vStreet,\n" +
                    "          stopsPerRC.vStreet2,\n" +
                    "          stopsPerRC.vCity,\n" +
                    "          stopsPerRC.vZipcode,\n" +
                    "          stopsPerRC.vState,\n" +
                    "          stopsPerRC.reasoncode_id,\n" +
                    "          stopsPerRC.reasonDesc,\n" +
                    "          stopsPerRC.deliverypoint_id,\n" +
                    "          stopsPerRC.dpCode,\n" +
                    "          stopsPerRC.dpDescription,\n" +
                    "          stopsPerRC.dId,\n" +
                    "          stopsPerRC.dStreet,\n" +
                    "          stopsPerRC.dStreet2,\n" +
                    "          stopsPerRC.dCity,\n" +
                    "          stopsPerRC.dZipcode,\n" +
                    "          stopsPerRC.dState,\n" +
                    "          stopsPerRC.stoptype,\n" +
                    "          stopsPerRC.status,\n" +
                    "          stopsPerRC.chargedeliveryfee,\n" +
                    "          stopsPerRC.travelminutes,\n" +
                    "          stopsPerRC.visitminutes,\n" +
                    "          stopsPerRC.totalTransactions,\n" +
                    "          stopsPerRC.transactionsForApproval,\n" +
                    "          stopsPerRC.rejectedTransactions,\n" +
                    "          stopsPerRC.invoiceLineAdjTransactions,\n" +
                    "          stopsPerRC.ordersTransactions,\n" +
                    "          stopsPerRC.loss_ruin_amt,\n" +
                    "          stopsPerRC.systemuser_id,\n" +
                    "          stopsPerRC.timestamp\n";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 1); // prebilled amount COD
            stmt.setInt(2, 2); // prebilled amount charge

            stmt.setInt(3, 1); // total amount COD
            stmt.setInt(4, 2); // total amount charge

            stmt.setInt(5, 0); // transactions for approval
            stmt.setInt(6, 2); // rejected transactions

            stmt.setLong(7, getSession().getCurrentLanguage().getID());

            stmt.setLong(8, routeControl_ID);
            rs = stmt.executeQuery();

            ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
            Stop stop = null;
            int idx = 1;

            while (rs.next()) {

                idx = 1;

                stop = new Stop(rs.getLong(idx++)); // stop_ID
                stop.setStopNumber(rs.getInt(idx++));
                stop.setArrivalTime(rs.getTime(idx++));
                stop.setDepartureTime(rs.getTime(idx++));

                Customer customer = new Customer(rs.getLong(idx++)); // cID
                customer.setNumber(rs.getLong(idx++)); // cNumber
                customer.setName(rs.getString(idx++)); // cName
                customer.setPaymentMethod(rs.getInt(idx++)); // cPM

                // A missing visit address skips its five detail columns. A missing reason code,
                // delivery point or delivery address skips 1, 8 and 5 columns in the same way.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    customer.setVisitAddress(new Address(id)); // vId
                    customer.getVisitAddress().setStreet(rs.getString(idx++)); // vStreet
                    customer.getVisitAddress().setStreet2(rs.getString(idx++)); // vStreet2
                    customer.getVisitAddress().setCity(rs.getString(idx++)); // vCity
                    customer.getVisitAddress().setZipCode(rs.getString(idx++)); // vZipCode
                    customer.getVisitAddress().setState(rs.getString(idx++)); // vState
                } else
                    idx += 5;

                stop.setCustomer(customer);

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(id)); // reason
                    stop.getReasonCode().setDescription(rs.getString(idx++)); // reason description
                } else
                    idx += 1;

                long deliveryPointID = rs.getLong(idx++); // delPoint
                if (!rs.wasNull()) {
                    stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++)); // dpcode
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++)); // dp description

                    id = rs.getLong(idx++); // dAddress
                    if (!rs.wasNull()) {
                        stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
                        stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++)); // dStreet
                        stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++)); // dStreet2
                        stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++)); // dCity
                        stop.getDeliveryPoint().getDeliveryAddress().setZipCode(rs.getString(idx++)); // dZipCode
                        stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++)); // dState
                    } else
                        idx += 5;
                } else
                    idx += 8;

                stop.setStopType(rs.getInt(idx++));
                stop.setStatus(rs.getInt(idx++));
                stop.setDeliveryFee(rs.getInt(idx++));
                stop.setTravelMinutes(rs.getInt(idx++));
                stop.setVisitMinutes(rs.getInt(idx++));

                stop.setNoOfTotalTransactions(rs.getInt(idx++));
                stop.setNoOfTransactionsForApproval(rs.getInt(idx++));
                stop.setNoOfRejectedTransactions(rs.getInt(idx++));
                stop.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
                stop.setNoOfOrderTransactions(rs.getInt(idx++));

                stop.setCashCollected(rs.getDouble(idx++));
                stop.setPrebilledAmountCOD(rs.getDouble(idx++));
                stop.setPrebilledAmountCharge(rs.getDouble(idx++));
                stop.setTotalPlusAdjustments(rs.getDouble(idx++));
                stop.setTotalMinusAdjustments(rs.getDouble(idx++));
                stop.setTotalAmountCOD(rs.getDouble(idx++));
                stop.setTotalAmountCharge(rs.getDouble(idx++));

                stop.setLossAndRuinAmnt(rs.getDouble(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setTimestamp(rs.getTimestamp(idx++));

                // Undelivered amounts equal the prebilled amounts when the stop has a reason code,
                // else 0.0.
                stop.setTotalAmountUndeliveredCOD((stop.getReasonCode() != null) ? stop.getPrebilledAmountCOD() : 0.0);
                stop.setTotalAmountUndeliveredCharge((stop.getReasonCode() != null) ? stop.getPrebilledAmountCharge() : 0.0);

                allStops.add(stop);
            }

            return allStops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the first stop (lowest id) of a customer on a route control.
     *
     * @param trans transaction
     * @param customerID customer
     * @param routeControlID route control
     * @return the stop with its number, or null if there is none
     * @throws ServerArchipelException
     */
    public Stop getFirstStopForRouteControlAndCustomer(Transaction trans, long customerID, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select st.stop_id, st.stopnumber\n" +
                    "  from stop st, routecontrol rc\n" +
                    " where st.routecontrol_id = rc.routecontrol_id\n" +
                    "   and st.customer_link_id = ?\n" +
                    "   and rc.routecontrol_id = ?\n" +
                    " order by st.stop_id\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            Stop stop = new Stop(rs.getLong(1));
            stop.setStopNumber(rs.getInt(2));

            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the stop number and the customer of a stop.
     *
     * @param trans transaction
     * @param stopID stop
     * @return the stop with its customer, or null if it is not found
     * @throws ServerArchipelException
     */
    @Override
    public Stop getCustomerForStop(Transaction trans, long stopID) throws ServerArchipelException {

        // A non-positive id returns null without running a query.
        if (stopID <= 0) return null;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Reads from CUSTOMER_LINK, whose CUSTOMER_LINK_ID the stop's column refers to.
            String sqlStatement =
                    "select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
                    "where st.customer_link_id = cl.customer_link_id\n" +
                    "and st.customer_link_id = cl.customer_link_id\n" +
                    "and st.stop_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);

            rs = stmt.executeQuery();

            if (!rs.next()) return null;

            Stop st = new Stop(stopID);
            st.setStopNumber(rs.getInt(1));
            st.setCustomer(new Customer(rs.getLong(2)));
            st.getCustomer().setNumber(rs.getLong(3));
            st.getCustomer().setName(rs.getString(4));
            return st;
        }

        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }

        finally {
            DbUtils.close(rs, stmt);
        }
    }

  public boolean isStopVisited(Transaction trans, long routeControlID, long stopID) throws ServerArchipelException {
    // True when the stop belongs to the route control and has an arrival time.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stopList = null;
    try {
      String sqlStatement = "" +
          "SELECT S.STOP_ID\n" +
          "FROM STOP S\n" +
          "WHERE S.ROUTECONTROL_ID = ?\n" +
          "AND S.STOP_ID = ?\n" +
          "AND S.ARRIVALTIME IS NOT NULL";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      stmt.setLong(2, stopID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateStopsForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
    // Replaces the contact person on stops of route controls driving after today; earlier stops
    // keep the old one.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try {
      sqlStatement = "update stop r\n" +
          "   set r.contactperson_id = ?\n" +
          " where r.contactperson_id = ?\n" +
          "   and r.routecontrol_id in\n" +
          "       (select routecontrol_id\n" +
          "          from routecontrol r\n" +
          "         where r.drivingdate > trunc(sysdate))";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, replaceContactPersonID);
      stmt.setLong(2, contactPersonID);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  public InvoiceHeader getInvoiceHeaderForStopAndCustomer(Transaction trans, long routeControlID, long customerID) throws ServerArchipelException {
    // Loads the first invoice header of the route control delivered to the customer fully; null
    // when there is none.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InvoiceHeader invoiceHeader = null;
    try {
      String sqlStatement = "" +
          "SELECT IH.INVOICEHEADER_ID " +
          "  FROM INVOICEHEADER IH " +
          " WHERE IH.ROUTECONTROL_ID = ? " +
          "   AND IH.DELTOCUSTOMER_LINK_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      stmt.setLong(2, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        invoiceHeader = new InvoiceHeader(rs.getLong(1));
        pdInvoiceHeader.load(trans, invoiceHeader);
      }
      return invoiceHeader;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Stop getStopForCDN(Transaction trans, RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException {
    // A UNION of the stop at the note's delivery point and the customer's stops without one; the
    // first row is taken. No row raises an exception that is handled here, and null is returned.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "" +
          "SELECT s.stop_id, s.stopnumber\r\n" +
          "  FROM stop s\r\n" +
          " WHERE s.routecontrol_id = ?\r\n" +
          "   AND S.CUSTOMER_LINK_ID = ?\r\n" +
          "   AND S.DELIVERYPOINT_ID = ?\r\n" +
          "UNION\r\n" +
          "SELECT s.stop_id, s.stopnumber\r\n" +
          "  FROM stop s\r\n" +
          " WHERE s.routecontrol_id = ?\r\n" +
          "   AND S.CUSTOMER_LINK_ID = ?\r\n" +
          "   AND S.DELIVERYPOINT_ID IS NULL\r\n";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, cdn.getCustomer().getID());
      stmt.setLong(idx++, cdn.getDeliveryPoint().getID());
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, cdn.getCustomer().getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        Stop stop = new Stop(rs.getLong(1));
        stop.setStopNumber(rs.getInt(2));
        return stop;
      } else
        throw new Exception("Could not find stop for cdn");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public ArrayList<SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(Transaction trans, long plantID) throws ServerArchipelException {
    // Stops with e-mail status 1 or 2 on route controls of the plant with POCKETPCSTATUS 2 and
    // e-mail status 1 or 2, excluding stop statuses 1 and 2, sorted by date, route and stop. The
    // contact is the delivery point's, else the customer's usage-report contact, loaded fully;
    // without one, number -999 and null name and e-mail are passed. The boolean argument is true
    // for status 2.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SendReportsByEmail.POEmailEntity> stops = new ArrayList<SendReportsByEmail.POEmailEntity>();
    try {
      String sqlStatement = "" +
          "select s.stop_id,\r\n" +
          "       s.stopnumber,\r\n" +
          "       s.emailstatuscntusagerpt,\r\n" +
          "       nvl(dp.contactperson_id, c.cntusagereportcontactperson_id),\r\n" +
          "       rc.routecontrol_id,\r\n" +
          "\t\t\t\tc.customer_id,\r\n" +
          "       c.customernumber,\r\n" +
          "       c.name\r\n" +
          "  from stop s\r\n" +
          "  left outer join deliverypoint dp on s.deliverypoint_id = dp.deliverypoint_id\r\n" +
          "  , routecontrol rc, route r, customer c\r\n" +
          " where s.routecontrol_id = rc.routecontrol_id\r\n" +
          "   and rc.route_id = r.route_id\r\n" +
          "   and s.customer_link_id = c.customer_id\r\n" +
          "   and s.emailstatuscntusagerpt in (?, ?)\r\n" +
          "   and rc.pocketpcstatus = ?\r\n" +
          "   and rc.emailstatuscntusagerpt in (?, ?)\r\n" +
          "   and s.status not in (?, ?)\r\n" +
          "   and rc.plant_id = ?\r\n" +
          " order by rc.drivingdate, r.routenumber, s.stopnumber";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setLong(idx++, plantID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        long id = rs.getLong(idx++);
        int stopNumber = rs.getInt(idx++);
        int emailStatusCNTUsageRpt = rs.getInt(idx++);
        long contactPersonId = rs.getLong(idx++);
        ContactPerson contactPerson = null;
        if (!rs.wasNull()) {
          contactPerson = new ContactPerson(contactPersonId);
          pdContactPerson.loadInfo(trans, contactPerson);
        }
        long routeControlID = rs.getLong(idx++);
				long customerID=rs.getLong(idx++);
        long customerNumber = rs.getLong(idx++);
        String customerName = rs.getString(idx++);
        SendReportsByEmail.POEmailEntity stopEmailEntity = new SendReportsByEmail.POEmailEntity(id, stopNumber, customerNumber, customerName,
            contactPerson == null ? -999L : contactPerson.getContactPersonNumber(), contactPerson == null ? null : contactPerson.getName(), contactPerson == null ? null : contactPerson.getEMail(), emailStatusCNTUsageRpt == 2, -1);
        stopEmailEntity.setRouteControlID(routeControlID);
				stopEmailEntity.setCustomerID(customerID);
        stops.add(stopEmailEntity);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return stops;
  }

  @Override
  public void updateStopForPDFCntUsageReportGeneration(Transaction trans, long stopId, String pdfDocCntRpt) throws ServerArchipelException {
    // Moves the stop's e-mail status to 2 and records the PDF document name with user and time.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try {
      sqlStatement = "update stop s\r\n" +
          "   set s.emailstatuscntusagerpt = ?,\r\n" +
          "       s.pdfdoccntrpt = ?,\r\n" +
          "       s.systemuser_id = ?,\r\n" +
          "       s.timestamp =? \r\n" +
          " where s.stop_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setInt(idx++, 2);
      stmt.setString(idx++, pdfDocCntRpt);
      stmt.setLong(idx++, trans.getSysUserID());
      stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, stopId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public boolean existsManualStopForRouteStop(Transaction trans, long routeStopID, long routeControlID) throws ServerArchipelException {
    // True when any stop links the route stop to the route control, whatever its status.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "" +
          "select 1\n" +
          " from stop s " +
          " join routecontrol rc on s.routecontrol_id=rc.routecontrol_id " +
          " and s.routestop_id = ? " +
          " and s.routecontrol_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeStopID);
      stmt.setLong(2, routeControlID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public boolean routeControlHasOnlyPickUpStops(Transaction trans, long routeControlID) throws ServerArchipelException {
    // True when every stop not in status 1, 2 or 4 has stop type 2, including when there is no
    // such stop. Returns false at the first other type or after a failure.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "SELECT ST.STOPTYPE\r\n" +
              "  FROM STOP ST\r\n" +
              " WHERE ST.ROUTECONTROL_ID = ?\r\n" +
              "   AND ST.STATUS NOT IN (?, ?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, routeControlID);
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 2);
      stmt.setInt(index++, 4);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int stopType = rs.getInt(1);
        if (stopType != 2) return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public void batchInsertStops(Transaction trans, ArrayList<Stop> stops) throws ServerArchipelException {
    // Inserts the stops with ids from seq_STOP.nextval, running the batch every 100 rows. Ids are
    // then read back for the first stop's route control in ascending order and assigned in list
    // order. This presumes that all stops share that route control, that it had no other stops,
    // and that the sequence hands out rising values. When the first stop has no route control, no
    // ids are assigned.
    if (stops == null || stops.isEmpty())
      return;
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long rc_id = stops.get(0).getRouteControl() != null ? stops.get(0).getRouteControl().getID() : -1;
    int count = 0;
    int batchSize = 100;
    String sql = "INSERT INTO stop(stop_id, routecontrol_id, routestop_id, customer_link_id, routelistinstructions, deliverypoint_id,\n" +
        "                          contactperson_id, stopnumber, status, stoptype, travelminutes, visitminutes, systemuser_id, timestamp) \n" +
        "\t\t\t\t  VALUES(seq_STOP.nextval,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    try {
      stmt = con.prepareStatement(sql);
      for (Stop stop : stops) {
        int idx = 1;
        if (stop.getRouteControl() != null)
          stmt.setLong(idx++, stop.getRouteControl().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getRouteStop() != null)
          stmt.setLong(idx++, stop.getRouteStop().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getCustomer() != null)
          stmt.setLong(idx++, stop.getCustomer().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getRouteListInstructions() != null)
          stmt.setCharacterStream(idx++, new StringReader(stop.getRouteListInstructions()), stop.getRouteListInstructions().length());
        else stmt.setNull(idx++, Types.CLOB);
        if (stop.getDeliveryPoint() != null)
          stmt.setLong(idx++, stop.getDeliveryPoint().getID());
        else stmt.setNull(idx++, Types.NUMERIC);
        if (stop.getContactPerson() != null)
          stmt.setLong(idx++, stop.getContactPerson().getID());
        else
          stmt.setNull(idx++, Types.NUMERIC);
        stmt.setInt(idx++, stop.getStopNumber());
        stmt.setInt(idx++, stop.getStatus());
        stmt.setInt(idx++, stop.getStopType());
        stmt.setInt(idx++, stop.getTravelMinutes());
        stmt.setInt(idx++, stop.getVisitMinutes());
        stmt.setLong(idx++, trans.getSysUserID());
        stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.addBatch();
        count++;
        // Example: 250 stops send batches after 100 and after 200, and the final executeBatch
        // sends the last 50.
        if (count % batchSize == 0) {
          stmt.executeBatch();
        }
      }
      stmt.executeBatch();
      if (rc_id > 0) {
        DbUtils.close(rs, stmt);
        // read the generated ids back in insertion order
        sql = "SELECT s.stop_id FROM stop s WHERE s.routecontrol_id = ? ORDER BY s.stop_id ASC";
        stmt = con.prepareStatement(sql);
        stmt.setLong(1, rc_id);
        rs = stmt.executeQuery();
        for (Stop stop : stops) {
          if (rs.next())
            stop.setID(rs.getLong(1));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
}
