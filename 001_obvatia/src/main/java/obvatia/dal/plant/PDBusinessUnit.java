/*
 * Reads and writes business-unit rows and the records tied to them, and answers many smaller
 * lookups about units for the rest of the data layer. The constructor fills the inherited CREATE,
 * LOAD, STORE and REMOVE statements, and create, store and loadInfo bind or read their
 * placeholders strictly by position. The actionsBefore and actionsAfter overrides check number
 * prefixes and maintain activities, stockrooms, OR delivery targets, scrutiny minimums, flex
 * fields and per-unit number sequences named SEQ_<type>_<unit code>. loadDetails resolves
 * referenced objects and reads each document type's last number, next number and range, by one
 * route on SQL Server and another on Oracle.
 */
package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.plant.DTOServiceChargeEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.DescriptionObject;
import java.sql.CallableStatement;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.PersistentObject;
import obvatia.util.ABSUtil;
import java.text.SimpleDateFormat;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.product.Color;
import java.sql.Date;

/**
 * Persistence delegate for business units.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{
    private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
    private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
    private static final String invoiceFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0";
    private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";
    private static final String consigFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER=0";
    private static final String statementFilter = "and a.DOCUMENTTYPE=2";
    private static final String clientInvoiceFilter = "and a.DOCUMENTTYPE=3";

    /**
     * Builds the four inherited statements; the column lists of CREATE, LOAD and STORE are kept in
     * one order so the positional code in create, loadInfo and store lines up with them.
     */
    public PDBusinessUnit()
    {
        // Seventy-five columns and getParams(75) placeholders; create binds exactly that many
        // values in this order, so adding or moving a column means changing this list, the count
        // and create together.
        CREATE =
            "insert into BUSINESSUNIT (businessunit_id, code, description, packnotenumberprefix, division_id, region_id "
            + "	, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix "
            + "	, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix "
            + "	, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength "
            + "	, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor "
            + "	, vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID,currentbatchno, clientdelnotenumberprefix, clientdelnotenumberlength "
            + " , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id "
            + " , defaultbankinstitution_id "
            + " , PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU "
            + " , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH "
            + " , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP "
            + " , SHIPMENTLISTNUMBERPREFIX, SHIPMENTLISTNUMBERLENGTH,CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID "
            + ", depositlocationorcontents, orcontentsreasoncode_id "
            + "	, SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE ) values ("
            + getParams( 75 ) + ")";

        // Same seventy-five columns in the same order, keyed by the ID; loadInfo starts reading at
        // index 2 because column 1 is the ID it already bound.
        LOAD =
            "select businessunit_id, code, description, packnotenumberprefix, division_id, region_id "
            + "	, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix "
            + "	, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix "
            + "	, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength "
            + "	, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor "
            + "	, vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID, currentbatchno,  clientdelnotenumberprefix, clientdelnotenumberlength "
            + " , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id, defaultbankinstitution_id "
            + "	, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU "
            + " , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH "
            + " , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX "
            + " , SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID, depositlocationorcontents "
            + ", orcontentsreasoncode_id "
            + " , SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE from BUSINESSUNIT where businessunit_id = ? ";

        // Seventy-five SET values plus the key as parameter 76; the first SET rewrites
        // BUSINESSUNIT_ID to its own value, which is why store binds getID() both first and last.
        STORE =
            "update BUSINESSUNIT set businessunit_id = ?, code = ?, description = ?, packnotenumberprefix = ?, division_id = ?, "
            + " 	region_id = ?, systemuser_id = ?, timestamp = ?, plant_id = ?, weighingticketnumberprefix = ?, consignmentnotenumberprefix = ?, "
            + " 	invoicenumberprefix = ?, statementnumberprefix = ?, soilticketnumberprefix = ?, remitbatchnumberprefix = ?, contactmgrnumberprefix = ?, workordernumberprefix = ?, "
            + " 	purchaseordernumberprefix = ?, packnotenumberlength = ?, weighingticketnumberlength = ?, consignmentnotenumberlength = ?, invoicenumberlength = ?, statementnumberlength = ?, "
            + " 	soilticketnumberlength = ?, remitbatchnumberlength = ?, contactmgrnumberlength = ?, workordernumberlength = ?, purchaseordernumberlength = ?, ilnnumber = ?, "
            + " 	statusbarcolor = ?, vatnumber = ?, internalvatnumber = ?, LABELLAYOUTOUTSCANACTSTOCK_ID = ?, currentbatchno = ?, "
            + " 	clientdelnotenumberprefix = ?, clientdelnotenumberlength = ? "
            + " , CLIENTINVOICEPREFIX = ?, CLIENTINVOICELENGTH = ?, proteuslaundrycode = ?, createContactCOG = ?, contactCategory_id = ?, followUpUser_id = ?, defaultbankinstitution_id = ? "
            + " , PICKLISTNUMBERPREFIX = ?, PICKLISTNUMBERLENGTH = ?, ORSERVICINGBU = ? "
            + " , ZIPPASSWORD = ?, SFTPUSERNAME = ?, SFTPPASSWORD = ?, SFTPPRIMARYADDRESS = ?, SFTPSECUNDARYADDRESS = ?, MERCHANTID = ?, WEBORDERNUMBERPREFIX = ?, WEBORDERNUMBERLENGTH = ? "
            + " , WOREFERENCENUMBERPREFIX = ?, WOREFERENCENUMBERLENGTH = ?, EXTINVOICESNUMBERPREFIX = ?, EXTINVOICESNUMBERLENGTH = ?, OLDPASSWORD = ?, PASSWORDTIMESTAMP = ?, SHIPMENTLISTNUMBERPREFIX = ? "
            + " , SHIPMENTLISTNUMBERLENGTH = ?, CLEANROOMBATCHNUMBERPREFIX = ?, CLEANROOMBATCHNUMBERLENGTH = ?, ORPLANTDEPARTMENT_ID = ? , ORPRODUCTIONLABELLAYOUT_ID = ?, "
            + " depositlocationorcontents = ?, orcontentsreasoncode_id = ? "
            + " , SENDINGEMAILADDRESS = ?, RECIPIENTEMAILADDRESSNOERRORS = ? , RECIPIENTEMAILADDRESSFAILED = ?, LEGALENTITY_ID = ?, BUNDLESORTLABELLAYOUT_ID = ?, INVOICEPDFTEMPLATE = ?, INVOICEPERIODCLOSEDATE = ?"
            + "  where businessunit_id = ?";

        // Deletes only the unit row; the unit's number sequences are removed afterwards in
        // actionsAfterRemovePO, using the code saved by actionsBeforeRemovePO.
        REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
    }

    /**
     * Delegates for referenced and child records, used by the load, create and store paths below.
     */
    private IPDPlant pdPlant;
    private IPDRegion pdRegion;
    private IPDDivision pdDivision;
    private IPDBusinessUnitActivities pdBUActivities;
    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDBankInstitution pdBankInstitution;
    private IPDLabelLayout pdLabelLayout;
    private IPDBusinessUnitInternalCalcInfo pdBusinessUnitInternalCalcInfo;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDLegalEntity pdLegalEntity;
    private IPDDialogFlexFields pdDialogFlexFields;
    private IPDInternalBUActivities pdInternalBUActivities;

    /**
     * Insert of one OR delivery row: servicing unit, target unit, service days, an optional plant
     * department and the audit pair, six placeholders in that order.
     */
    private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT( ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID,TIMESTAMP ) values ("
            + getParams( 6 ) + ") ";
    /**
     * The WHERE clause matches on the same two keys the SET writes back, so an update can change
     * only service days, plant department and the audit columns; a target unit cannot be swapped
     * in place.
     */
    private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set ORBUSINESSUNIT_ID=?, DELIVERTOBUSINESSUNIT_ID=?, SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
    private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";
    /**
     * One minimum-nominal row per unit and deliveries-per-week value.
     */
    private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
            + getParams( 3 ) + ") ";
    /**
     * Keyed by unit and deliveries per week; insertORUpdateScrutinyNominalBU binds the object's
     * current deliveries count into both SET and WHERE, so only MINIMUMNOMINAL can actually
     * change, and a row whose count was edited on the object finds no match.
     */
    private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set BUSINESSUNIT_ID = ?, DELIVERIESPERWEEK = ?, MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";

    /**
     * Returns the plant key of a unit, or -1 when the ID is not positive or no row exists.
     */
    @Override
    public long getPlantIdForBusinessUnitId( Transaction trans, long businessUnitId ) throws ServerArchipelException
    {
        long plantId = -1;

        // Non-positive IDs are treated as no unit at all and skip the query.
        if( businessUnitId <= 0 )
            return plantId;

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            con = trans.getConnection();
            String sqlStatement = "select plant_id from businessunit where businessunit_id = ? ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, businessUnitId );
            rs = stmt.executeQuery();
            // A row with a NULL PLANT_ID gives 0 here, since getLong returns 0 for SQL NULL; only
            // a missing row keeps -1.
            if( rs.next() )
                plantId = rs.getLong( 1 );
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return plantId;
    }

    /**
     * Runs the prefix uniqueness check before the row is written; with no ID yet, a match on any
     * other unit counts as a clash.
     */
    @Override
    protected void actionsBeforeCreatePO( Transaction trans, BusinessUnit obj ) throws ServerArchipelException
    {
        checkBUNoteNumberPrefix( trans, obj );
    }

    /**
     * Binds the CREATE statement prepared by the caller, executes it and returns the new key. The
     * statement and connection belong to the caller; this method neither prepares nor closes them.
     */
    @Override
    public long create( Connection conn, PreparedStatement stmt, BusinessUnit obj, long sysUserID ) throws Exception
    {
        BusinessUnit bu = obj;
        long id = 0;
        int ndx = 1;

        // --- Business Unit
        id = getTableNextID( conn, "BUSINESSUNIT" );
        // The key comes from getTableNextID on the same connection, before any binding; parameter
        // 1 is set with a literal index, so ndx is moved to 2 by hand to keep the remaining
        // positions aligned with CREATE.
        stmt.setLong( 1, id );
        ++ndx;
        stmt.setString( ndx++, bu.getCode() );
        stmt.setString( ndx++, bu.getDescription() );
        stmt.setString( ndx++, bu.getPackNoteNumberPrefix() );
        // Division, region and plant are dereferenced without a null check, so all three must be
        // set or a NullPointerException ends the create before the insert runs.
        stmt.setLong( ndx++, bu.getDivision().getID() );
        stmt.setLong( ndx++, bu.getRegion().getID() );
        stmt.setLong( ndx++, sysUserID );
        // The audit pair is the acting user passed in and the server's current time; any user or
        // timestamp already on the object is ignored.
        stmt.setTimestamp( ndx++, new Timestamp( System.currentTimeMillis() ) );
        stmt.setLong( ndx++, bu.getPlant().getID() );
        // For these nine prefixes a null or empty string is written as SQL NULL; store writes the
        // same fields as given, so a prefix emptied later is saved as an empty string rather than
        // NULL.
        if ( bu.getWeighingTicketNumberPrefix() != null && !bu.getWeighingTicketNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getWeighingTicketNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getConsignmentNoteNumberPrefix() != null && !bu.getConsignmentNoteNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getConsignmentNoteNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getInvoiceNumberPrefix() != null && !bu.getInvoiceNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getInvoiceNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getStatementNumberPrefix() != null && !bu.getStatementNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getStatementNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getSoilTicketNumberPrefix() != null && !bu.getSoilTicketNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getSoilTicketNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getRemitBatchNumberPrefix() != null && !bu.getRemitBatchNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getRemitBatchNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getContactMgrNumberPrefix() != null && !bu.getContactMgrNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getContactMgrNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getWorkOrderNumberPrefix() != null && !bu.getWorkOrderNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getWorkOrderNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        if ( bu.getPurchaseOrderNumberPrefix() != null && !bu.getPurchaseOrderNumberPrefix().equals( "" ) ) stmt.setString( ndx++, bu.getPurchaseOrderNumberPrefix() );
        else stmt.setNull( ndx++, java.sql.Types.VARCHAR );
        // Each length is the full width of a document number that getLastNoteNumber checks
        // together with the prefix; for example prefix 7 with length 8 selects numbers from
        // 70000000 to 79999999.
        stmt.setByte( ndx++, bu.getPackNoteNumberLength() );
        stmt.setByte( ndx++, bu.getWeighingTicketNumberLength() );
        stmt.setByte( ndx++, bu.getConsignmentNoteNumberLength() );
        stmt.setByte( ndx++, bu.getInvoiceNumberLength() );
        stmt.setByte( ndx++, bu.getStatementNumberLength() );
        stmt.setByte( ndx++, bu.getSoilTicketNumberLength() );
        stmt.setByte( ndx++, bu.getRemitBatchNumberLength() );
        stmt.setByte( ndx++, bu.getContactMgrNumberLength() );
        stmt.setByte( ndx++, bu.getWorkOrderNumberLength() );
        stmt.setByte( ndx++, bu.getPurchaseOrderNumberLength() );
        stmt.setLong( ndx++, bu.getILNNumber() );
        stmt.setString( ndx++, bu.getStatusBarColor() );
        stmt.setString( ndx++, bu.getVatNumber() );
        stmt.setString( ndx++, bu.getInternalVatNumber() );
        // Optional references are written as their ID or as SQL NULL; loadInfo reverses this with
        // wasNull and leaves the reference null.
        if ( bu.getLabelLayoutActiveStock() != null ) stmt.setLong( ndx++, bu.getLabelLayoutActiveStock().getID() );
        else stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        stmt.setString( ndx++, bu.getCurrentBatchNo() );
        stmt.setString( ndx++, bu.getClientDelNoteNumberPrefix() );
        stmt.setByte( ndx++, bu.getClientDelNoteNumberLength() );
        //Client Invoices
        stmt.setString( ndx++, bu.getClientInvoiceNumberPrefix() );
        stmt.setByte( ndx++, bu.getClientInvoiceNumberLength() );
        stmt.setString( ndx++, bu.getProteusLaundryCode() );
        stmt.setInt( ndx++, bu.getCreateContactCOG() );
        if ( bu.getContactCategory() != null )
            stmt.setLong( ndx++, bu.getContactCategory().getID() );
        else
            stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        if ( bu.getFollowUpUser() != null )
            stmt.setLong( ndx++, bu.getFollowUpUser().getID() );
        else
            stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        if ( bu.getDefaultBankInstitution() != null )
            stmt.setLong( ndx++, bu.getDefaultBankInstitution().getID() );
        else 
            stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        stmt.setString( ndx++, bu.getPickListNumberPrefix() );
        stmt.setByte( ndx++, bu.getPickListNumberLength() );
        // The servicing flag is stored as 1 or 0; loadInfo and the collection loaders treat only 1
        // as true.
        stmt.setInt( ndx++, bu.isOrServicingBU() ? 1 : 0 );
        // These five values and the old password further down are stored through
        // ABSCripto.encryptPassword; every reader in this class passes the same columns through
        // decryptPassword, so any new reader of them must do the same.
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getZipPassword() ) );
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getSftpUsername() ) );
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getSftpPassword() ) );
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getSftpPrimaryAddress() ) );
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getSftpSecundaryAddress() ) );
        stmt.setLong( ndx++, bu.getMerchantId() );
        stmt.setString( ndx++, bu.getWebOrderNumberPrefix() );
        stmt.setByte( ndx++, bu.getWebOrderNumberLength() );
        stmt.setString( ndx++, bu.getWorkOrderReferencePrefix() );
        stmt.setByte( ndx++, bu.getWorkOrderReferenceLength() );
        stmt.setString( ndx++, bu.getExtInvoicesNumberPrefix() );
        stmt.setByte( ndx++, bu.getExtInvoicesNumberLength() );
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getOldPassword() ) );
        // A missing password timestamp is written as a typed NULL instead of being left unbound.
        if ( bu.getPasswordTimestamp() != null ) 
             stmt.setTimestamp( ndx++, bu.getPasswordTimestamp() );
        else stmt.setNull( ndx++, Types.TIMESTAMP );
        stmt.setString( ndx++, bu.getShipmentListNumberPrefix() );
        stmt.setByte( ndx++, bu.getShipmentListNumberLength() );
        stmt.setString( ndx++, bu.getCleanroomBatchNumberPrefix() );
        stmt.setByte( ndx++, bu.getCleanroomBatchNumberLength() );
        if ( bu.getOrPlantDepartment() != null )
            stmt.setLong( ndx++, bu.getOrPlantDepartment().getID() );
        else
            stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        if ( bu.getOrProductionLabelLayout() != null ) 
             stmt.setLong( ndx++, bu.getOrProductionLabelLayout().getID() );
        else stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        stmt.setString( ndx++, bu.getDepositLocationORContents() );
        // A reason ID of zero or less is stored as NULL; loadInfo reads NULL back as 0 through
        // getLong, so 0 round-trips as 0 and, say, 14 round-trips as 14.
        if ( bu.getORContentsReasonID() > 0 ) 
             stmt.setLong( ndx++, bu.getORContentsReasonID() );
        else stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        stmt.setString( ndx++, bu.getSendingEmailAddress() );
        stmt.setString( ndx++, bu.getRecipientEmailAddressNoErros() );
        stmt.setString( ndx++, bu.getRecipientEmailAddressFailed() );
        if ( bu.getLegalEntity() != null ) 
            stmt.setLong( ndx++, bu.getLegalEntity().getID() );
        else stmt.setNull( ndx++, Types.NUMERIC );
        if ( bu.getBundleSortLabelLayout() != null )
            stmt.setLong( ndx++, bu.getBundleSortLabelLayout().getID() );
        else stmt.setNull( ndx++, Types.NUMERIC );
        stmt.setString( ndx++, bu.getInvoicePdfTemplate() );
        stmt.setDate( ndx++, bu.getInvoicePeriodCloseDate() );
        // execute is used rather than executeUpdate, so no row count is checked here; a failure
        // reaches the caller as an SQLException.
        stmt.execute();

        return id;
    }


	
	/**
	 * Writes everything that needs the new unit's ID, which exists only once create has run:
	 * activities, stockrooms, OR delivery targets, scrutiny minimums, flex fields and, with the
	 * treatment-batch module, the clean-room batch sequence.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		pdBUActivities.storeAll(trans, po.getID(), po.getAllActivities());
		pdStockRoomServicingBU.storeAll(trans, po.getID(), po.getAllStockrooms());
		// OR delivery targets are written only when the ORS module is installed and the new unit
		// is itself a servicing unit.
		if (hasORS() && po.isOrServicingBU()) {
			// Order matters: when the unit has no delivery targets, storeAllORDeliverToBU deletes
			// the unit-to-itself row, so the self row must be inserted after that call, not before
			// it.
			storeAllORDeliverToBU(trans, po);
			// a servicing BU always delivers to itself
			ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
			orbu.setDeliverToBU(po);
			// The self-delivery row gets one service day and no plant department, which
			// insertUpdateORDeliverToBU writes as NULL.
			orbu.setServiceDays(1);
			insertUpdateORDeliverToBU(trans, orbu, po.getID(), true);
		}
		
		if(hasSCRUTINY())
		{
			// In insert mode each scrutiny entry takes the new unit's ID before it is written.
			createScrutinyNominalBU(trans, po, true); //insert
		}
		
		if (hasFlexFields()) {
			// The flex-field dialog is found by its code BusinessUnit; every field is then tied to
			// that dialog and to this unit.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");	
			// Flex fields are replaced, not merged: all stored fields for this unit and dialog are
			// removed, and every field on the object is marked 'I' and written again.
			pdDialogFlexFields.removeAll(trans, po.getID(), dialogID);
			if (po.getAllDialogFlexFields() != null && po.getAllDialogFlexFields().size()>0) {
				for (Iterator<DialogFlexFields> it = po.getAllDialogFlexFields().iterator(); it.hasNext();) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(po.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, po.getID(), po.getAllDialogFlexFields());
			}
		}
		
		if (hasTreatmentBatch()) {
			// The clean-room batch sequence of this unit is created over 1 to 99999999999999;
			// createSequence validates the base name and picks the database-specific way to create
			// it.
			createSequence(trans, "SEQ_CLEANROOMBATCHNR", po.getCode(), 1L, 99999999999999L);
		}
	}

	/**
	 * Uses the same prefix check as create; now that the unit has an ID, its own row is excluded
	 * from the count.
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		actionsBeforeCreatePO(trans, po);
	}

	/**
	 * Rewrites child records after an update; unlike create it adds no self-delivery row, and it
	 * runs the OR step whenever the module is installed, whatever the unit's servicing flag.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		pdBUActivities.storeAll(trans, po.getID(), po.getAllActivities());
		ArrayList stockrooms = po.getAllStockrooms();
		if (stockrooms != null) {
			for (Iterator it = stockrooms.iterator(); it.hasNext();) {
				StockRoomServicingBU sr = (StockRoomServicingBU) it.next();
				// A changed stockroom link is handled as delete plus insert: the stored row is
				// removed and the entry re-flagged 'I' before the whole list goes to storeAll.
				if (sr.getDbFlag() == 'U') {
					sr.setDbFlag('I');
					pdStockRoomServicingBU.remove(trans, po.getID(), sr.getID());
				}
			}
			pdStockRoomServicingBU.storeAll(trans, po.getID(), stockrooms);
		}
		if (hasORS()) {
			storeAllORDeliverToBU(trans,po);
		}
		
		if(hasSCRUTINY())
		{
			// Update mode keeps each entry's unit ID and matches rows by unit and deliveries per
			// week, as described at UPDATE_SCRUTINYMINNOMINAL.
			createScrutinyNominalBU(trans, po, false); //update
		}
		
		if (hasFlexFields()) {
			// Same remove-then-reinsert of flex fields as after create.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");	
			pdDialogFlexFields.removeAll(trans, po.getID(), dialogID);
			if (po.getAllDialogFlexFields() != null && po.getAllDialogFlexFields().size()>0) {
				for (Iterator<DialogFlexFields> it = po.getAllDialogFlexFields().iterator(); it.hasNext();) {
					DialogFlexFields dff = it.next();
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(po.getID());
					dff.setDbFlag('I');
				}
				pdDialogFlexFields.storeAll(trans, po.getID(), po.getAllDialogFlexFields());
			}
		}
	}

	/**
	 * Binds STORE from the unit and runs it on the caller's statement; prefixes are written
	 * exactly as held on the object, unlike create, which turns blank ones into NULL.
	 */
	public void store(Connection conn, PreparedStatement stmt,
			BusinessUnit po, long sysUserID) throws Exception {

		int ndx=1;
		BusinessUnit bu = po;
		// The ID goes first as the rewritten key column and again as parameter 76 for the WHERE
		// clause.
		stmt.setLong(ndx++, bu.getID());
		stmt.setString(ndx++, bu.getCode());
		stmt.setString(ndx++, bu.getDescription());		
		stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
		stmt.setLong(ndx++, bu.getDivision().getID());
		stmt.setLong(ndx++, bu.getRegion().getID());
		stmt.setLong(ndx++, sysUserID);
		stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(ndx++, bu.getPlant().getID());
		stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
		stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
		stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
		stmt.setString(ndx++, bu.getStatementNumberPrefix());
		stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
		stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
		stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
		stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
		stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());
		
		stmt.setByte(ndx++, bu.getPackNoteNumberLength());
		stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
		stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
		stmt.setByte(ndx++, bu.getInvoiceNumberLength());
		stmt.setByte(ndx++, bu.getStatementNumberLength());
		stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
		stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
		stmt.setByte(ndx++, bu.getContactMgrNumberLength());
		stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
		stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());

		stmt.setLong(ndx++, bu.getILNNumber());
		
		stmt.setString(ndx++, bu.getStatusBarColor());
		stmt.setString(ndx++, bu.getVatNumber());
		stmt.setString(ndx++, bu.getInternalVatNumber());
		if (bu.getLabelLayoutActiveStock() != null) {
			stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getCurrentBatchNo());
		stmt.setString(ndx++, bu.getClientDelNoteNumberPrefix());
		stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
		stmt.setString(ndx++, bu.getClientInvoiceNumberPrefix());
		stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
		stmt.setString(ndx++, bu.getProteusLaundryCode());
		stmt.setInt(ndx++, bu.getCreateContactCOG());
		if (bu.getContactCategory() != null) {
			stmt.setLong(ndx++, bu.getContactCategory().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getFollowUpUser() != null) {
			stmt.setLong(ndx++, bu.getFollowUpUser().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getDefaultBankInstitution() != null) {
			stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getPickListNumberPrefix());
		stmt.setByte(ndx++, bu.getPickListNumberLength());
		stmt.setInt(ndx++, (bu.isOrServicingBU()?1:0));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));
		stmt.setLong(ndx++, bu.getMerchantId());
		stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
		stmt.setByte(ndx++, bu.getWebOrderNumberLength());
		stmt.setString(ndx++, bu.getWorkOrderReferencePrefix());
		stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());
		stmt.setString(ndx++, bu.getExtInvoicesNumberPrefix());
		stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));
		if (bu.getPasswordTimestamp() != null) {
			stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
		} else {
			stmt.setNull(ndx++, java.sql.Types.TIMESTAMP);
		}
		stmt.setString(ndx++, bu.getShipmentListNumberPrefix());
		stmt.setByte(ndx++, bu.getShipmentListNumberLength());
		stmt.setString(ndx++, bu.getCleanroomBatchNumberPrefix());
		stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());
		if (bu.getOrPlantDepartment() != null) {
			stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		if (bu.getOrProductionLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getDepositLocationORContents());
		if (bu.getORContentsReasonID() > 0) {
			stmt.setLong(ndx++, bu.getORContentsReasonID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		stmt.setString(ndx++, bu.getSendingEmailAddress());
		stmt.setString(ndx++, bu.getRecipientEmailAddressNoErros());
		stmt.setString(ndx++, bu.getRecipientEmailAddressFailed());
		
		if (bu.getLegalEntity() != null) { 
			stmt.setLong(ndx++, bu.getLegalEntity().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		
		if (bu.getBundleSortLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, java.sql.Types.NUMERIC);
		}
		
		stmt.setString(ndx++, bu.getInvoicePdfTemplate());
		
		stmt.setDate(ndx++, bu.getInvoicePeriodCloseDate());
		
		// Parameter 76, the key of the WHERE clause.
		stmt.setLong(ndx++, po.getID());
		
		int rows = stmt.executeUpdate();
		// No updated row means the unit no longer exists; the SQLException carries
		// ExceptionHandlerServer.NO_DATA_FOUND as its vendor code so the handler can recognise
		// that case.
		if (rows==0) {
		    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Fills an object that already carries its ID, using the LOAD statement prepared by the
	 * caller. Referenced objects get only their IDs; loadDetails loads them fully. Only the result
	 * set is closed here, the statement stays with the caller.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, BusinessUnit po) throws Exception {
		int ndx=1;
		BusinessUnit bu = po;
		stmt.setLong(ndx++, bu.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the ID already known, so reading starts at 2 and follows LOAD's
				// order.
				ndx=2;
				bu.setCode(rs.getString(ndx++));
				bu.setDescription(rs.getString(ndx++));			
				bu.setPackNoteNumberPrefix(rs.getString(ndx++));
				// Division, region and plant are created as ID-only objects even when the column
				// is NULL, giving ID 0, since these three have no wasNull check.
				Division div = new Division(rs.getLong(ndx++));
				bu.setDivision(div);
				Region reg = new Region(rs.getLong(ndx++));
				bu.setRegion(reg);
				bu.setSystemUserID(rs.getLong(ndx++));
				// The audit columns are read back so the object shows who stored it last and when.
				bu.setTimestamp(rs.getTimestamp(ndx++));
				Plant plant = new Plant(rs.getLong(ndx++));
				bu.setPlant(plant);
				bu.setWeighingTicketNumberPrefix(rs.getString(ndx++));
				bu.setConsignmentNoteNumberPrefix(rs.getString(ndx++));
				bu.setInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setStatementNumberPrefix(rs.getString(ndx++));
				bu.setSoilTicketNumberPrefix(rs.getString(ndx++));
				bu.setRemitBatchNumberPrefix(rs.getString(ndx++));
				bu.setContactMgrNumberPrefix(rs.getString(ndx++));
				bu.setWorkOrderNumberPrefix(rs.getString(ndx++));
				bu.setPurchaseOrderNumberPrefix(rs.getString(ndx++));
				
				bu.setPackNoteNumberLength(rs.getByte(ndx++));
				bu.setWeighingTicketNumberLength(rs.getByte(ndx++));
				bu.setConsignmentNoteNumberLength(rs.getByte(ndx++));
				bu.setInvoiceNumberLength(rs.getByte(ndx++));
				bu.setStatementNumberLength(rs.getByte(ndx++));
				bu.setSoilTicketNumberLength(rs.getByte(ndx++));
				bu.setRemitBatchNumberLength(rs.getByte(ndx++));
				bu.setContactMgrNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderNumberLength(rs.getByte(ndx++));
				bu.setPurchaseOrderNumberLength(rs.getByte(ndx++));
	
				bu.setILNNumber(rs.getLong(ndx++));
				
				bu.setStatusBarColor(rs.getString(ndx++));
				
				bu.setVatNumber(rs.getString(ndx++));
				bu.setInternalVatNumber(rs.getString(ndx++));
				// The reference is built first and dropped if the column was NULL: getLong returns
				// 0 for NULL and wasNull reports it, so a NULL layout ends up null rather than a
				// layout with ID 0.
				bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setLabelLayoutActiveStock(null);
				}
				bu.setCurrentBatchNo(rs.getString(ndx++));
				bu.setClientDelNoteNumberPrefix(rs.getString(ndx++));
				bu.setClientDelNoteNumberLength(rs.getByte(ndx++));
				bu.setClientInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setClientInvoiceNumberLength(rs.getByte(ndx++));
				bu.setProteusLaundryCode(rs.getString(ndx++));
				bu.setCreateContactCOG(rs.getInt(ndx++));
				bu.setContactCategory(new ContactCategory(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setContactCategory(null);
				}
				bu.setFollowUpUser(new SysUserProfile(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setFollowUpUser(null);
				}
				bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setDefaultBankInstitution(null);
				}
				bu.setPickListNumberPrefix(rs.getString(ndx++));
				bu.setPickListNumberLength(rs.getByte(ndx++));
		
				// Any value other than 1, including NULL read as 0, means not servicing.
				bu.setOrServicingBU(rs.getInt(ndx++)==1);
				// Decrypts the same six columns that create and store encrypt.
				bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				
				bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setMerchantId(rs.getLong(ndx++));
				bu.setWebOrderNumberPrefix(rs.getString(ndx++));
				bu.setWebOrderNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderReferencePrefix(rs.getString(ndx++));
				bu.setWorkOrderReferenceLength(rs.getByte(ndx++));
				bu.setExtInvoicesNumberPrefix(rs.getString(ndx++));
				bu.setExtInvoicesNumberLength(rs.getByte(ndx++));
				
				bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setPasswordTimestamp(rs.getTimestamp(ndx++));
				bu.setShipmentListNumberPrefix(rs.getString(ndx++));
				bu.setShipmentListNumberLength(rs.getByte(ndx++));
				bu.setCleanroomBatchNumberPrefix(rs.getString(ndx++));
				bu.setCleanroomBatchNumberLength(rs.getByte(ndx++));
				// From here the ID is read first and the object is created only when the column
				// was not NULL; the result equals the build-then-drop pattern used above.
				long id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setOrPlantDepartment(new PlantDepartment(id));
				} else {
					bu.setOrPlantDepartment(null);
				}
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setOrProductionLabelLayout(new LabelLayout(id));
				} else {
					bu.setOrProductionLabelLayout(null);
				}

				bu.setDepositLocationORContents(rs.getString(ndx++));
				// NULL comes back as 0, the value create turns into NULL again.
				bu.setORContentsReasonID(rs.getLong(ndx++));
				bu.setSendingEmailAddress(rs.getString(ndx++));
				bu.setRecipientEmailAddressNoErros(rs.getString(ndx++));
				bu.setRecipientEmailAddressFailed(rs.getString(ndx++));
				
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setLegalEntity(new LegalEntity(id));
				} else {
					bu.setLegalEntity(null);
				}						
				
				id = rs.getLong(ndx++);
				if (!rs.wasNull()) {
					bu.setBundleSortLabelLayout(new LabelLayout(id));
				} else {
					bu.setBundleSortLabelLayout(null);
				}						
				
				bu.setInvoicePdfTemplate(rs.getString(ndx++));
				
				bu.setInvoicePeriodCloseDate(rs.getDate(ndx++));
				
			} else {
			    // No row for the ID gives the same NO_DATA_FOUND signal as in store.
			    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the unit row through the inherited loadInfo and then its plant, without the children
	 * and sequence numbers that loadDetails reads.
	 */
	public void loadInfoForPrintQueue(Transaction trans, BusinessUnit po) throws ServerArchipelException {
		BusinessUnit bu = po;
		loadInfo(trans, bu);
	
		pdPlant.loadInfo(trans, bu.getPlant());
	}

    /**
     * Completes a unit already filled by loadInfo: referenced master records, activities with
     * their internal activities, stockrooms, optional module data, and last, next and free-range
     * figures for each numbered document type. On SQL Server these figures come from the document
     * tables and the sequence table; on Oracle from one query on the sequence dictionary.
     */
    @Override
    public void loadDetails(Transaction trans, BusinessUnit obj) throws ServerArchipelException {
        BusinessUnit bu = obj;


        // Division, region and plant are loaded without a null check because loadInfo always sets
        // them.
        pdDivision.loadInfo(trans,bu.getDivision());
        pdRegion.loadInfo(trans,bu.getRegion());
        pdPlant.loadInfo(trans,bu.getPlant());
        if(bu.getDefaultBankInstitution()!=null)
            pdBankInstitution.loadInfo(trans,bu.getDefaultBankInstitution());
        
        // Activities are loaded first; each one then gets the internal activities defined for it
        // within this unit.
        bu.setAllActivities(pdBUActivities.loadAll(trans,bu.getID()));

        if(bu.getAllActivities()!=null && !bu.getAllActivities().isEmpty()){
            Iterator it=bu.getAllActivities().iterator();
            while(it.hasNext()){
                BusinessUnitActivities bua=(BusinessUnitActivities)it.next();

                bua.setInternalBUActivities(pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(trans,
                                            bua.getID(),bu.getID()));
            }
        }
        

        bu.setAllStockrooms(pdStockRoomServicingBU.loadAll(trans,bu.getID()));
        // Internal calculation info depends on a module switched on per plant; see
        // hasInternalCalc.
        if(hasInternalCalc()) {
            bu.setAllBusinessUnitInternalCalcInfo(pdBusinessUnitInternalCalcInfo.loadAll(trans, bu.getID()));
        }

        if(bu.getLegalEntity()!=null)
            pdLegalEntity.loadInfo(trans,bu.getLegalEntity());

        // On SQL Server the last number of each type is the highest number already used in the
        // matching document table for this unit, narrowed by the unit's prefix and length.
        if(PersistenceDelegate.isMSSqlServer()) {
            long last = this.getLastNoteNumber(trans, "PACKINGNOTE", "NOTENUMBER",
                    "PROCESSBUSINESSUNIT_ID", bu.getID(), "", bu.getPackNoteNumberPrefix(),
                    bu.getPackNoteNumberLength());
            bu.setLastPackNoteNumber(last);

            // Consignment notes and invoices share INVOICEHEADER with DOCUMENTTYPE 1 and are told
            // apart through the joined INVOICEFREQUENCY row: consignments have
            // INVOICEFREQUENCYNUMBER 0, invoices any other value. The extra table name is passed
            // so getLastNoteNumber adds it to the FROM list.
            bu.setLastConsignmentNoteNumber(getLastNoteNumber(trans, "INVOICEHEADER",
                    "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID", bu.getID(),
                    "and a.DOCUMENTTYPE=1 and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and "
                            + "INVOICEFREQUENCYNUMBER=0",
                    "INVOICEFREQUENCY", bu.getConsignmentNoteNumberPrefix(),
                    bu.getConsignmentNoteNumberLength()));


            // Weighing tickets, soil tickets, pack notes and client delivery notes are counted per
            // processing unit through PROCESSBUSINESSUNIT_ID; most other document tables use
            // BUSINESSUNIT_ID.
            bu.setLastWeighingTicketNumber(getLastNoteNumber(trans, "WEIGHINGTICKET",
                    "TICKETNUMBER", "PROCESSBUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWeighingTicketNumberPrefix(),
                    bu.getWeighingTicketNumberLength()));



            bu.setLastInvoiceNumber(
                    getLastNoteNumber(
                            trans,
                            "INVOICEHEADER",
                            "INVOICENUMBER",
                            "INVOICEBUSINESSUNIT_ID",
                            bu.getID(),
                            "and a.DOCUMENTTYPE=1 and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0",
                            "INVOICEFREQUENCY",
                            bu.getInvoiceNumberPrefix(),
                            bu.getInvoiceNumberLength()));


            // Statements and client invoices are DOCUMENTTYPE 2 and 3 of the same header table and
            // need no join.
            bu.setLastStatementNumber(getLastNoteNumber(trans, "INVOICEHEADER",
                    "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID", bu.getID(),
                    "and a.DOCUMENTTYPE=2", bu.getStatementNumberPrefix(),
                    bu.getStatementNumberLength()));

            bu.setLastSoilTicketNumber(getLastNoteNumber(trans, "SOILTICKET",
                    "SOILTICKETNUMBER", "PROCESSBUSINESSUNIT_ID", bu.getID(),
                    "", bu.getSoilTicketNumberPrefix(),
                    bu.getSoilTicketNumberLength()));

            bu.setLastRemitBatchNumber(getLastNoteNumber(trans, "REMITBATCH",
                    "BATCHNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getRemitBatchNumberPrefix(),
                    bu.getRemitBatchNumberLength()));

            bu.setLastContactMgrNumber(getLastNoteNumber(trans, "CONTACT",
                    "CALLNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getContactMgrNumberPrefix(),
                    bu.getContactMgrNumberLength()));

            bu.setLastWorkOrderNumber(getLastNoteNumber(trans, "WORKORDER",
                    "WORKORDERNUMBER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWorkOrderNumberPrefix(),
                    bu.getWorkOrderNumberLength()));

            bu.setLastPurchaseOrderNumber(getLastNoteNumber(trans,
                    "PURCHASEORDERHEADER", "PURCHASEORDERNUMBER",
                    "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getPurchaseOrderNumberPrefix(),
                    bu.getPurchaseOrderNumberLength()));

            bu.setLastClientDelNoteNumber(getLastNoteNumber(trans,
                    "CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTENUMBER",
                    "PROCESSBUSINESSUNIT_ID", bu.getID(), "",
                    bu.getClientDelNoteNumberPrefix(),
                    bu.getClientDelNoteNumberLength()));

            bu.setLastClientInvoiceNumber(getLastNoteNumber(trans,
                    "INVOICEHEADER", "INVOICENUMBER", "INVOICEBUSINESSUNIT_ID",
                    bu.getID(), "and a.DOCUMENTTYPE=3",
                    bu.getClientInvoiceNumberPrefix(),
                    bu.getClientInvoiceNumberLength()));

            bu.setLastPickListNumber(getLastNoteNumber(trans, "PICKLIST",
                    "PICKLIST", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getPickListNumberPrefix(),
                    bu.getPickListNumberLength()));

            bu.setLastWebOrderNumber(getLastNoteNumber(trans, "WEBORDER",
                    "WEBORDER", "BUSINESSUNIT_ID", bu.getID(), "",
                    bu.getWebOrderNumberPrefix(),
                    bu.getWebOrderNumberLength()));

            bu.setLastWorkOrderReferenceNumber(getLastNoteNumber(trans,
                    "WOREFERENCENUMBER", "REFERENCENUMBER", "BUSINESSUNIT_ID",
                    bu.getID(), "", bu.getWorkOrderReferencePrefix(),
                    bu.getWorkOrderReferenceLength()));


            // External print runs are numbered in INVOICEHEADER's EXTERNALPRINTRUN column, without
            // a document-type filter.
            bu.setLastExtInvoicesNumber(getLastNoteNumber(trans,
                    "INVOICEHEADER", "EXTERNALPRINTRUN", "INVOICEBUSINESSUNIT_ID",
                    bu.getID(), "", bu.getExtInvoicesNumberPrefix(),
                    bu.getExtInvoicesNumberLength()));


            // Shipment lists belong to the unit they ship to, not the one that processes them.
            bu.setLastShipmentListInvoicesNumber(getLastNoteNumber(trans,
                    "SHIPMENTLIST", "SHIPMENTLISTNUMBER", "SHIPTOBUSINESSUNIT_ID",
                    bu.getID(), "", bu.getShipmentListNumberPrefix(),
                    bu.getShipmentListNumberLength()));

            bu.setLastCleanRoomBatchNumber(getLastNoteNumber(trans,
                    "CLEANROOMBATCH", "CLEANROOMBATCHNUMBER", "BUSINESSUNIT_ID",
                    bu.getID(), "", bu.getCleanroomBatchNumberPrefix(),
                    bu.getCleanroomBatchNumberLength()));
            
            // Free ranges are read from the sequence row named SEQ_<type>_<code>, for example
            // SEQ_DELIVERYNOTE_B1 for code B1; a missing sequence yields the default range of
            // MinMax.
            bu.setPackNoteFreeGap(getFreeGapSequence(trans,"SEQ_DELIVERYNOTE_"+ bu.getCode()).getDiff());

            bu.setConsignmentNoteFreeGap(getFreeGapSequence(trans,"SEQ_CONSIGNMENT_"+ bu.getCode()).getDiff());

            bu.setWeighingTicketFreeGap(getFreeGapSequence(trans,"SEQ_WEIGHINGTICKET_"+ bu.getCode()).getDiff());

            bu.setInvoiceFreeGap(getFreeGapSequence(trans,"SEQ_INVOICE_"+ bu.getCode()).getDiff());

            bu.setStatementFreeGap(getFreeGapSequence(trans,"SEQ_STATEMENT_"+ bu.getCode()).getDiff());

            bu.setSoilTicketFreeGap(getFreeGapSequence(trans,"SEQ_SOILTICKET_"+ bu.getCode()).getDiff());

            bu.setRemitBatchFreeGap(getFreeGapSequence(trans,"SEQ_REMITBATCH_"+ bu.getCode()).getDiff());

            bu.setContactMgrFreeGap(getFreeGapSequence(trans,"SEQ_CONTACTMGR_"+ bu.getCode()).getDiff());

            bu.setWorkOrderFreeGap(getFreeGapSequence(trans,"SEQ_WORKORDER_"+ bu.getCode()).getDiff());

            bu.setPurchaseOrderFreeGap(getFreeGapSequence(trans,"SEQ_PURCHASEORDER_"+ bu.getCode()).getDiff());

            bu.setClientDelNoteFreeGap(getFreeGapSequence(trans,"SEQ_CLIENTDELNOTE_"+ bu.getCode()).getDiff());

            bu.setClientInvoiceFreeGap(getFreeGapSequence(trans,"SEQ_CLIENTINVOICE_"+ bu.getCode()).getDiff());

            bu.setPickListFreeGap(getFreeGapSequence(trans,"SEQ_PICKLIST_"+ bu.getCode()).getDiff());

            bu.setWebOrderFreeGap(getFreeGapSequence(trans,"SEQ_WEBORDER_"+ bu.getCode()).getDiff());

            bu.setWorkOrderReferenceFreeGap(getFreeGapSequence(trans,"SEQ_WOREFERENCENUMBER_"+ bu.getCode()).getDiff());

            bu.setExtInvoicesFreeGap(getFreeGapSequence(trans,"SEQ_EXTPRINTINVOICES_"+ bu.getCode()).getDiff());

            bu.setShipmentListFreeGap(getFreeGapSequence(trans,"SEQ_SHIPMENTLIST_"+ bu.getCode()).getDiff());

            bu.setCleanRoomBatchFreeGap(getFreeGapSequence(trans,"SEQ_CLEANROOMBATCHNR_"+ bu.getCode()).getDiff());

            // Next numbers come from the same sequences; getSeqNextNumber gives "1" when a
            // sequence cannot be read.
            bu.setNextPackNoteNumber(getSeqNextNumber(trans, "SEQ_DELIVERYNOTE_" + bu.getCode()));

            bu.setNextConsignmentNoteNumber(getSeqNextNumber(trans, "SEQ_CONSIGNMENT_" + bu.getCode()));

            bu.setNextWeighingTicketNumber(getSeqNextNumber(trans, "SEQ_WEIGHINGTICKET_" + bu.getCode()));

            bu.setNextInvoiceNumber(getSeqNextNumber(trans, "SEQ_INVOICE_" + bu.getCode()));

            bu.setNextStatementNumber(getSeqNextNumber(trans, "SEQ_STATEMENT_" + bu.getCode()));

            bu.setNextSoilTicketNumber(getSeqNextNumber(trans, "SEQ_SOILTICKET_" + bu.getCode()));

            bu.setNextRemitBatchNumber(getSeqNextNumber(trans, "SEQ_REMITBATCH_" + bu.getCode()));

            bu.setNextContactMgrNumber(getSeqNextNumber(trans, "SEQ_CONTACTMGR_" + bu.getCode()));

            bu.setNextWorkOrderNumber(getSeqNextNumber(trans, "SEQ_WORKORDER_" + bu.getCode()));

            bu.setNextPurchaseOrderNumber(getSeqNextNumber(trans, "SEQ_PURCHASEORDER_" + bu.getCode()));

            bu.setNextClientDelNoteNumber(getSeqNextNumber(trans, "SEQ_CLIENTDELNOTE_" + bu.getCode()));

            bu.setNextClientInvoiceNumber(getSeqNextNumber(trans, "SEQ_CLIENTINVOICE_" + bu.getCode()));

            bu.setNextPickListNumber(getSeqNextNumber(trans, "SEQ_PICKLIST_" + bu.getCode()));

            bu.setNextWebOrderNumber(getSeqNextNumber(trans, "SEQ_WEBORDER_" + bu.getCode()));

            bu.setNextWorkOrderReferenceNumber(getSeqNextNumber(trans, "SEQ_WOREFERENCENUMBER_" + bu.getCode()));

            bu.setNextExtInvoicesNumber(getSeqNextNumber(trans, "SEQ_EXTPRINTINVOICES_" + bu.getCode()));

            bu.setNextShipmentListInvoicesNumber(getSeqNextNumber(trans, "SEQ_SHIPMENTLIST_" + bu.getCode()));

            bu.setNextCleanRoomBatchNumber(getSeqNextNumber(trans, "SEQ_CLEANROOMBATCHNR_" + bu.getCode()));
            
        }

        // On Oracle the eighteen sequences are read in one query, and last, next and free range
        // are all derived from the sequence, not from the document tables.
        if(isOracleServer()){
            ArrayList seqNames=new ArrayList();
            seqNames.add("SEQ_DELIVERYNOTE_" + bu.getCode());
            seqNames.add("SEQ_CONSIGNMENT_" + bu.getCode());
            seqNames.add("SEQ_WEIGHINGTICKET_" + bu.getCode());
            seqNames.add("SEQ_INVOICE_" + bu.getCode());
            seqNames.add("SEQ_STATEMENT_" + bu.getCode());
            seqNames.add("SEQ_SOILTICKET_" + bu.getCode());
            seqNames.add("SEQ_REMITBATCH_" + bu.getCode());
            seqNames.add("SEQ_CONTACTMGR_" + bu.getCode());
            seqNames.add("SEQ_WORKORDER_" + bu.getCode());
            seqNames.add("SEQ_PURCHASEORDER_" + bu.getCode());
            seqNames.add("SEQ_CLIENTDELNOTE_" + bu.getCode());
            seqNames.add("SEQ_CLIENTINVOICE_" + bu.getCode());
            seqNames.add("SEQ_PICKLIST_" + bu.getCode());
            seqNames.add("SEQ_WEBORDER_" + bu.getCode());
            seqNames.add("SEQ_WOREFERENCENUMBER_" + bu.getCode());
            seqNames.add("SEQ_EXTPRINTINVOICES_" + bu.getCode());
            seqNames.add("SEQ_SHIPMENTLIST_" + bu.getCode());
            seqNames.add("SEQ_CLEANROOMBATCHNR_" + bu.getCode());
            // The same object comes back, so bu keeps pointing at the caller's unit.
            bu=getSequenceLastAndNextNumber(trans, seqNames,bu);
        }

        
        // The active-stock label layout is loaded only when loadInfo found one.
        if(bu.getLabelLayoutActiveStock()!=null)
            pdLabelLayout.loadInfo(trans,bu.getLabelLayoutActiveStock());

        // OR delivery targets and the OR department and production layout are loaded only with the
        // ORS module.
        if (hasORS()){
            bu.setAllOrDeliverToBU(this.getAllORDeliverToBU(trans, bu.getID()));

            if(bu.getOrPlantDepartment()!=null)
                pdPlantDepartment.loadInfo(trans,bu.getOrPlantDepartment());

            if(bu.getOrProductionLabelLayout()!=null)
                pdLabelLayout.loadInfo(trans,bu.getOrProductionLabelLayout());
        }

        if(hasSCRUTINY())
        {
        	ArrayList<ScrutinyMinNominal> scmList = this.getAllScrutinyMinNominal(trans, bu.getID());
        	bu.setBusinessUnitScrutiny(scmList);
        }

       // Flex fields are loaded by dialog code BusinessUnit, matching how the create and store
       // hooks write them.
       if(this.hasFlexFields()){
            bu.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(trans,bu.getID(),"BusinessUnit"));
       }
    }

    /**
     * True when the FLEXFIELDS module is installed; any exception while asking counts as not
     * installed.
     */
    private boolean hasFlexFields(){
        boolean hasFlexFields=false;

        try{
            hasFlexFields=AppServer.getInstance().hasModule("FLEXFIELDS");
        }catch (Exception ex){
            hasFlexFields=false;
        }
        return hasFlexFields;
    }

    /**
     * Same pattern for the TREATMENTBATCH module, which decides whether the clean-room batch
     * sequence is created.
     */
    private boolean hasTreatmentBatch(){
        boolean hasTreatmentBatch=false;

        try{
            hasTreatmentBatch=AppServer.getInstance().hasModule("TREATMENTBATCH");
        }catch (Exception ex){
            hasTreatmentBatch=false;
        }
        return hasTreatmentBatch;
    }

    /**
     * Asks for INTERNALCALC at plant level. The plant is that of the session's current unit, or of
     * the workstation's unit when no current unit is set; any failure is only logged and the
     * answer is false.
     */
    private boolean hasInternalCalc(){
        boolean hasInternalCalc=false;

        try{
            String plantCode;
            if(getSession().getCurrentBusinessUnit()==null){
                plantCode=getSession().getWorkstation().getBusinessUnit().getPlant().getCode();
            }else{
                plantCode=getSession().getCurrentBusinessUnit().getPlant().getCode();
            }

            hasInternalCalc=AppServer.getInstance().hasModule(plantCode,"INTERNALCALC");
        }catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,"");
        }
        return hasInternalCalc;
    }

	//Function to get the last generated number was used to extract the last pack note number, consignment number and etc. from a set of sequences...
	private BusinessUnit getSequenceLastAndNextNumber(Transaction trans, ArrayList seqNames, BusinessUnit bu) throws ServerArchipelException
	{
		//	First check whether seqNames is null or not.
		if (seqNames != null && seqNames.size() != 0)
		{
			//Declare variable for Connection, PreparedStatement ResultSet.
			PreparedStatement stmt = null;
			ResultSet rs = null;			
			//Get the connection from transaction.
			Connection conn = trans.getConnection();
			// Builds one placeholder per name, so three names give "? ,? ,?"; the names themselves
			// are bound below, so no name text enters the SQL.
			boolean first = true;
			StringBuffer inClause = new StringBuffer();
			//Create an iterator for the arraylist.
			Iterator it  = seqNames.iterator();
			while(it.hasNext()) {
				if (!first)
					inClause = inClause.append(" ,");
				inClause = inClause.append("?");
				it.next();
				first = false;
			}
			long noteNumber = 0;
			String seqName = null;
			// user_sequences lists only sequences owned by the connected schema, so the eighteen
			// names are looked up there.
			String sqlStatement =	"select SEQUENCE_NAME, last_number, min_value, max_value from user_sequences " +
				                    "where sequence_name in (" + inClause + ")";			

			try
			{
				//Initialize the prepared statement.
				stmt = conn.prepareStatement(sqlStatement);
				//Bind the sequence names to the placeholders of the in clause.
				int index = 1;
				// String.valueOf turns each list element into its text, so the list may hold any
				// objects whose text is the sequence name.
				for (Object name : seqNames)
					stmt.setString(index++, String.valueOf(name));
			//	set the data in resultset.
				rs = stmt.executeQuery();
				// Rows arrive in no set order, so each is matched by name against the eighteen
				// expected names; a row with another name is skipped, and a sequence that does not
				// exist leaves its fields unchanged.
				while (rs.next())
				{
					seqName = rs.getString(1);
					// last_number minus one becomes the last issued number and last_number itself
					// the next; for example 1050 gives last 1049 and next "1050".
					noteNumber = rs.getLong(2);
					if(seqName.equals("SEQ_DELIVERYNOTE_" + bu.getCode()))
					{
						bu.setLastPackNoteNumber(noteNumber - 1);//last_number holds the next value of the sequence
						bu.setNextPackNoteNumber(Long.toString(noteNumber));
						// The free range is built from the sequence's min_value and max_value,
						// result columns 3 and 4.
						bu.setPackNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CONSIGNMENT_" + bu.getCode()))
					{
						bu.setLastConsignmentNoteNumber(noteNumber - 1);
						bu.setNextConsignmentNoteNumber(Long.toString(noteNumber));
						bu.setConsignmentNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WEIGHINGTICKET_" + bu.getCode()))
					{
						bu.setLastWeighingTicketNumber(noteNumber - 1);
						bu.setNextWeighingTicketNumber(Long.toString(noteNumber));
						bu.setWeighingTicketFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_INVOICE_" + bu.getCode()))
					{
						bu.setLastInvoiceNumber(noteNumber - 1);
						bu.setNextInvoiceNumber(Long.toString(noteNumber));
						bu.setInvoiceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_STATEMENT_" + bu.getCode()))
					{
						bu.setLastStatementNumber(noteNumber - 1);
						bu.setNextStatementNumber(Long.toString(noteNumber));
						bu.setStatementFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_SOILTICKET_" + bu.getCode()))
					{
						bu.setLastSoilTicketNumber(noteNumber - 1);
						bu.setNextSoilTicketNumber(Long.toString(noteNumber));
						bu.setSoilTicketFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_REMITBATCH_" + bu.getCode()))
					{
						bu.setLastRemitBatchNumber(noteNumber - 1);
						bu.setNextRemitBatchNumber(Long.toString(noteNumber));
						bu.setRemitBatchFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CONTACTMGR_" + bu.getCode()))
					{
						bu.setLastContactMgrNumber(noteNumber - 1);
						bu.setNextContactMgrNumber(Long.toString(noteNumber));
						bu.setContactMgrFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}	
					else if(seqName.equals("SEQ_WORKORDER_" + bu.getCode()))
					{
						bu.setLastWorkOrderNumber(noteNumber - 1);
						bu.setNextWorkOrderNumber(Long.toString(noteNumber));
						bu.setWorkOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_PURCHASEORDER_" + bu.getCode()))
					{
						bu.setLastPurchaseOrderNumber(noteNumber - 1);
						bu.setNextPurchaseOrderNumber(Long.toString(noteNumber));
						bu.setPurchaseOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLIENTDELNOTE_" + bu.getCode()))
					{
						bu.setLastClientDelNoteNumber(noteNumber - 1);
						bu.setNextClientDelNoteNumber(Long.toString(noteNumber));
						bu.setClientDelNoteFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLIENTINVOICE_" + bu.getCode()))
					{
						bu.setLastClientInvoiceNumber(noteNumber - 1);
						bu.setNextClientInvoiceNumber(Long.toString(noteNumber));
						bu.setClientInvoiceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_PICKLIST_" + bu.getCode()))
					{
						bu.setLastPickListNumber(noteNumber - 1);
						bu.setNextPickListNumber(Long.toString(noteNumber));
						bu.setPickListFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WEBORDER_" + bu.getCode()))
					{
						bu.setLastWebOrderNumber(noteNumber - 1);
						bu.setNextWebOrderNumber(Long.toString(noteNumber));
						bu.setWebOrderFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_WOREFERENCENUMBER_" + bu.getCode()))
					{
						bu.setLastWorkOrderReferenceNumber(noteNumber - 1);
						bu.setNextWorkOrderReferenceNumber(Long.toString(noteNumber));
						bu.setWorkOrderReferenceFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_EXTPRINTINVOICES_" + bu.getCode()))
					{
						bu.setLastExtInvoicesNumber(noteNumber - 1);
						bu.setNextExtInvoicesNumber(Long.toString(noteNumber));
						bu.setExtInvoicesFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_SHIPMENTLIST_" + bu.getCode()))
					{
						bu.setLastShipmentListInvoicesNumber(noteNumber - 1);
						bu.setNextShipmentListInvoicesNumber(Long.toString(noteNumber));
						bu.setShipmentListFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}
					else if(seqName.equals("SEQ_CLEANROOMBATCHNR_" + bu.getCode()))
					{
						bu.setLastCleanRoomBatchNumber(noteNumber - 1);
						bu.setNextCleanRoomBatchNumber(Long.toString(noteNumber));
						bu.setCleanRoomBatchFreeGap(new MinMax(this, rs.getDouble(3), rs.getDouble(4)).getDiff());
					}//if
				}//while
			}
			catch (Exception e)
			{
				// Errors are passed to the handler with the user's name and the session.
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
			finally
			{	
				try
				{
					//close the ResultSet and PreparedStatement if it open.
					DbUtils.close(rs,stmt);
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
				}
			}//finally
		}
		// A null or empty list, or a query that fails once the handler returns, leaves bu as it
		// was apart from rows already processed.
		return bu;
	}

//getSequenceLastAndNextNumber

	//Next number of the given sequence, "1" if it cannot be read.
	protected String getSeqNextNumber(Transaction trans, String seqName)
	{
		try
		{
			return getSequenceNextNumber(trans, seqName);
		}
		catch(SQLException sqle)
		{
			return "1";
		}		
	}

	/**
	 * All units for a combo box; null criteria means no filter.
	 */
	public ArrayList getCollectionForCombo(Transaction trans) throws ServerArchipelException
	{
		return getCollectionForCombo(trans, null);
	}

	/**
	 * Short unit list with ID, code, description and plant ID for combo boxes. Only two criteria
	 * are understood, plantID and ORServicingBU; both are removed from sc, so the caller's
	 * criteria object changes, and any other condition is ignored.
	 */
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		//	Declare variable for arraylist which contains the collection of business unit objects.
		ArrayList dataArray = new ArrayList();
		//Get the connection from transaction.
		Connection con = trans.getConnection();
		//Declare variable for PreparedStatement and ResultSet.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//Create the sql statement.
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID from BUSINESSUNIT B ";
		
		// 0=0 lets each optional filter be appended with a plain "and".
		String sqlWhere = " WHERE 0=0 ";
		Object plantID = null;
		boolean filterByPlant = false;
		try
		{
			// The plant ID is bound with setObject, so it keeps whatever type the condition holds;
			// it is the only parameter of the query.
			if (sc != null && sc.getConditionForField("plantID") != null) {
					sqlWhere = sqlWhere + " and B.PLANT_ID = ? ";
					plantID = sc.getConditionForField("plantID").value;
					filterByPlant = true;
					sc.removeCondition (sc.getConditionForField("plantID"));
			}
			if (sc != null && sc.getConditionForField("ORServicingBU") != null) {					
					// The condition's value is not read: its presence alone restricts the list to
					// servicing units.
					sqlWhere = sqlWhere + " and B.ORSERVICINGBU = 1 ";
					sc.removeCondition (sc.getConditionForField("ORServicingBU"));
			}
			//Initialize PreparedStatement, with the connection and sql statement.
			stmt = con.prepareStatement(sqlStatement + sqlWhere);
			if (filterByPlant)
				stmt.setObject(1, plantID);
			//Get the data to the ResultSet.
			rs = stmt.executeQuery();
			//Get the data from ResultSet until end of data.
			while (rs.next())
			{
				//Create an object of BUsinessUnit and fill with data from ResultSet.
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				//Insert the object into the collection.
				dataArray.add(bu);
			}
		}
		catch(Exception e)
		{
			// On error the rows read so far are returned, if the handler returns.
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
		}
		finally
		{
			try
			{
				//close the ResultSet and PreparedStatement.
				DbUtils.close(rs,stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
		}//finally
		//Return the collection.
		return dataArray;
	}

//getCollectionForCombo
	//get collection for Acitvity.
	public ArrayList getCollectionForActivity(Transaction trans, long activity_id) throws ServerArchipelException
	{
		//	Declare variable for arraylist which contains the collection of business unit objects.
		ArrayList dataArray = new ArrayList();
		//Get the connection from transaction.
		Connection con = trans.getConnection();
		//Declare variable for PreparedStatement and ResultSet.
		PreparedStatement stmt = null;
		// Units linked to the activity through BUSINESSUNITACTIVITIES; with no DISTINCT, a unit is
		// listed once per matching link row.
		ResultSet rs = null;
		//Create the sql statement.
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION from BUSINESSUNIT B,BUSINESSUNITACTIVITIES A where B.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID and A.ACTIVITY_ID = ?";
		
		try
		{
			//Initialize PreparedStatement,with the connection and sql statement.
			stmt = con.prepareStatement(sqlStatement);
			//activity_id for the whereclause.
			stmt.setLong(1, activity_id);
			//Get the data to the ResultSet.
			rs = stmt.executeQuery();
			//Get the data from ResultSet until end of data.
			while (rs.next())
			{
				//Create an object of BUsinessUnit and fill with data from ResultSet.
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				//Insert the object into the collection.
				dataArray.add(bu);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
		}
		finally
		{
			try
			{
				//close the ResultSet and PreparedStatement.
				DbUtils.close(rs,stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e,getSession().getSysUserProfile().getName(), getSession());
			}
		}//finally
		//	Return the collection.
		return dataArray;
	}
//getCollectionForActivity


    /**
     * Draws more than one BusinessUnit from the persistence storage
     * based on some criteria. A single "activity_id" condition, or a leading
     * "combo" condition, is delegated to the specialised loaders.
     *
     * @param trans the current transaction
     * @param sc SelectionCriteria that will be used as the WHERE part of the
     * SELECT sql sentence
     * @return the list of BusinessUnit instances found
     * @throws ServerArchipelException the operation could not be performed
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
        ArrayList data;
        // Three shortcuts come first. A single activity_id condition, whose value must be a Long
        // because it is cast, goes to getCollectionForActivity; a single combo condition returns
        // every unit through getCollectionForCombo; combo followed by more conditions is removed
        // and the rest handed to the filtered combo loader, so conditions combo and plantID=3
        // become a combo query on plant 3.
        if (sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("activity_id")) {
            data = getCollectionForActivity(trans, ((Long)sc.getValue(0)).longValue());
            return data;
        }
        if (sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("combo")) {
            data = getCollectionForCombo(trans);
            return data;
        }
        if (sc != null && sc.getNoConditions() > 1 && sc.getField(0).equals("combo")) {
            sc.removeCondition(sc.getConditionForField("combo"));
            data = getCollectionForCombo(trans, sc);
            return data;
        }
        trans.getSysUserID();
        // Region and division descriptions are taken in the session's current language.
        long languageID = this.getSession().getCurrentLanguage().getID();
        ArrayList dataArray = new ArrayList();
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Sixty columns read back by position below; region and division descriptions come from
        // subselects in the session language, and PLANT is joined so that plant name and code are
        // available and so that getDBColumnByProperty's PLANT.NAME resolves.
        String sqlStatement = "select B.BUSINESSUNIT_ID," +
                                        "B.CODE," +
                                        "B.DESCRIPTION," +
                                        "B.PACKNOTENUMBERPREFIX," +
                                        "  B.REGION_ID," +
                                        this.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(languageID)) +" REGION_DESCRIPTION, " +
                                        " B.DIVISION_ID," +
                                        this.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(languageID)) +" DIVISION_DESCRIPTION, " +
                                        " B.PLANT_ID, PLANT.NAME, " +
                                        " B.SYSTEMUSER_ID, B.TIMESTAMP, " +
                                        " B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, " +
                                        " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, " +
                                        " B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX," +
                                        " B.PACKNOTENUMBERLENGTH, B.WEIGHINGTICKETNUMBERLENGTH, " +
                                        " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, " +
                                        " B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, B.REMITBATCHNUMBERLENGTH,B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, " +
                                        " B.PURCHASEORDERNUMBERLENGTH, " +
                                        " B.ILNNUMBER, B.STATUSBARCOLOR, B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID,B.currentbatchno, B.proteuslaundrycode, B.createContactCOG " +
                                        " , B.CONTACTCATEGORY_ID, B.FOLLOWUPUSER_ID "+
                                        " , PLANT.CODE " +
                                        " , B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH "+
                                        " , B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH  "+
                                       " , B.SHIPMENTLISTNUMBERPREFIX,B.SHIPMENTLISTNUMBERLENGTH"+
                                      " , B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, B.ORPLANTDEPARTMENT_ID, B.ORPRODUCTIONLABELLAYOUT_ID, b.depositlocationorcontents, b.orcontentsreasoncode_id " +
                                    " , B.LEGALENTITY_ID, B.INVOICEPDFTEMPLATE, B.INVOICEPERIODCLOSEDATE "+
                                        "from BUSINESSUNIT B,PLANT "+
                                        "where B.PLANT_ID = PLANT.PLANT_ID ";
        try{
            // getSQLWhere turns the criteria into a condition whose columns come from
            // getDBColumnByProperty; null means no extra condition, and every unit with a plant is
            // returned.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null){
                sqlStatement += "AND " + sqlWhere;
            }
          stmt = con.prepareStatement(sqlStatement);
          if (sqlWhere != null){
               // Values are bound only when a condition was added, so the placeholder count
               // matches the SQL.
               doBindVariables(stmt, sc);
          }
          rs = stmt.executeQuery();

          BusinessUnit bu = null;
          while (rs.next()){
            bu = new BusinessUnit();
            bu.setID(rs.getLong(1));
            bu.setCode(rs.getString(2));
            bu.setDescription(rs.getString(3));
            bu.setPackNoteNumberPrefix(rs.getString(4));
              Region reg = new Region();
              reg.setID(rs.getLong(5));
              // Description objects are flagged 'U' and tied to the current language.
              reg.addDescription(new DescriptionObject('U',
                      this.getSession().getCurrentLanguage(), rs.getString(6)));
              bu.setRegion(reg);
              Division div = new Division();
              div.setID(rs.getLong(7));
              div.addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(8)));
              bu.setDivision(div);
            Plant plant = new Plant();
            plant.setID(rs.getLong(9));
            plant.setName(rs.getString(10));
            bu.setPlant(plant);
            bu.setSystemUserID(rs.getLong(11));
            bu.setTimestamp(rs.getTimestamp(12));
            bu.setWeighingTicketNumberPrefix(rs.getString(13));
            bu.setConsignmentNoteNumberPrefix(rs.getString(14));
            bu.setInvoiceNumberPrefix(rs.getString(15));
            bu.setStatementNumberPrefix(rs.getString(16));
            bu.setSoilTicketNumberPrefix(rs.getString(17));
            bu.setRemitBatchNumberPrefix(rs.getString(18));
            bu.setContactMgrNumberPrefix(rs.getString(19));
            bu.setWorkOrderNumberPrefix(rs.getString(20));
            bu.setPurchaseOrderNumberPrefix(rs.getString(21));
            bu.setPackNoteNumberLength(rs.getByte(22));
            bu.setWeighingTicketNumberLength(rs.getByte(23));
            bu.setConsignmentNoteNumberLength(rs.getByte(24));
            bu.setInvoiceNumberLength(rs.getByte(25));
            bu.setStatementNumberLength(rs.getByte(26));
            bu.setSoilTicketNumberLength(rs.getByte(27));
            bu.setRemitBatchNumberLength(rs.getByte(28));
            bu.setContactMgrNumberLength(rs.getByte(29));
            bu.setWorkOrderNumberLength(rs.getByte(30));
            bu.setPurchaseOrderNumberLength(rs.getByte(31));
            bu.setILNNumber(rs.getLong(32));
            bu.setStatusBarColor(rs.getString (33));
            bu.setVatNumber(rs.getString (34));
            bu.setInternalVatNumber(rs.getString (35));            
            // Unlike loadInfo, this list calls loadInfo on the active-stock layout, OR plant
            // department, OR production layout and legal entity for each row, each with its own
            // query.
            bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(36)));             
              if (rs.wasNull()){
                  bu.setLabelLayoutActiveStock(null);
              }else{
                  this.pdLabelLayout.loadInfo(trans, bu.getLabelLayoutActiveStock());
              } 
              bu.setCurrentBatchNo(rs.getString (37));
              bu.setProteusLaundryCode(rs.getString (38));
              bu.setCreateContactCOG(rs.getInt (39));
              // Contact category and follow-up user are set without a wasNull check, so a NULL
              // column becomes an object with ID 0.
              bu.setContactCategory(new ContactCategory(rs.getLong(40)));
              bu.setFollowUpUser(new SysUserProfile(rs.getLong(41)));
              plant.setCode(rs.getString(42));
              bu.setPickListNumberPrefix(rs.getString(43));
              bu.setPickListNumberLength(rs.getByte(44));

              // Only 1 counts as servicing, as in loadInfo.
              bu.setOrServicingBU(rs.getInt(45)==1);
              
              bu.setWebOrderNumberPrefix(rs.getString(46));
              bu.setWebOrderNumberLength(rs.getByte(47));

              bu.setExtInvoicesNumberPrefix(rs.getString(48));
              bu.setExtInvoicesNumberLength(rs.getByte(49));
              bu.setShipmentListNumberPrefix(rs.getString(50));
              bu.setShipmentListNumberLength(rs.getByte(51));

              
            bu.setCleanroomBatchNumberPrefix(rs.getString(52));
            bu.setCleanroomBatchNumberLength(rs.getByte(53)); 
            long id=rs.getLong(54);            
              if (!rs.wasNull()){
                  bu.setOrPlantDepartment(new PlantDepartment(id));
                  this.pdPlantDepartment.loadInfo(trans, bu.getOrPlantDepartment());
              }else{
                  bu.setOrPlantDepartment(null);
              }              
            id = rs.getLong(55);             
              if (!rs.wasNull()){
                  bu.setOrProductionLabelLayout(new LabelLayout(id));
                  this.pdLabelLayout.loadInfo(trans, bu.getOrProductionLabelLayout());
              }else{
                  bu.setOrProductionLabelLayout(null);
              } 
            bu.setDepositLocationORContents(rs.getString(56));
            bu.setORContentsReasonID(rs.getLong(57));
            id = rs.getLong(58);             
              if (!rs.wasNull()){
                  bu.setLegalEntity(new LegalEntity(id));
                  this.pdLegalEntity.loadInfo(trans, bu.getLegalEntity());
              }else{
                  bu.setLegalEntity(null);
              }
            // Flex fields are loaded for every row, with no module check.
            bu.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(trans, bu.getID(), "BusinessUnit"));
            bu.setInvoicePdfTemplate(rs.getString(59));
            bu.setInvoicePeriodCloseDate(rs.getDate(60));
            dataArray.add(bu);
          }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
        }  finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
            }
        }
        return dataArray;
      }

    /**
     * Returns all the BusinessUnit the user of the transaction has access to
     * as an array of BusinessUnit instances
     *
     * @param trans the current transaction
     * @throws ServerArchipelException the operation could not be performed
     * @return Collection array of BusinessUnit instances
     */
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans) throws ServerArchipelException{
        // Accessible units without the servicing filter.
        return getCollectionPerSystemUser(trans, false);
    }

    /**
     * Returns all the BusinessUnit the user of the transaction has access to
     * as an array of BusinessUnit instances
     *
     * @param trans the current transaction
     * @param checkForOR when true, only business units flagged as OR servicing are returned
     * @throws ServerArchipelException the operation could not be performed
     * @return Collection array of BusinessUnit instances
     */
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(Transaction trans, boolean checkForOR) throws ServerArchipelException{
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BusinessUnit> dataArray = new ArrayList<>();

        try {
          long sysUserID = trans.getSysUserID();
          Connection con = trans.getConnection();
          // Units reachable through the user's group in BUSINESSUNITSPERUSERGROUP, each with its
          // plant code, sorted by code; fifty-seven columns are read by position below.
          String sqlStatement =
        		  "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PACKNOTENUMBERPREFIX, B.PLANT_ID, B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, " +
        	        " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX," +
        	        " B.PACKNOTENUMBERLENGTH, B.WEIGHINGTICKETNUMBERLENGTH, " +
        	        " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, " +
        	        " B.REMITBATCHNUMBERLENGTH, B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, B.PURCHASEORDERNUMBERLENGTH, B.ILNNUMBER, B.STATUSBARCOLOR, " +
        	        " B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID, B.currentbatchno, B.proteuslaundrycode, B.createContactCOG, B.defaultbankinstitution_id " +
        	         " , B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU,   B.ZIPPASSWORD,  B.SFTPUSERNAME,  B.SFTPPASSWORD,  B.SFTPPRIMARYADDRESS,  B.SFTPSECUNDARYADDRESS,  B.MERCHANTID, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH " +
        	         " , B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH, B.SHIPMENTLISTNUMBERPREFIX, B.SHIPMENTLISTNUMBERLENGTH, B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, p.code " +
        	          " , b.depositlocationorcontents, b.orcontentsreasoncode_id "+
        	          " , b.SENDINGEMAILADDRESS, b.RECIPIENTEMAILADDRESSNOERRORS, b.RECIPIENTEMAILADDRESSFAILED, B.INVOICEPERIODCLOSEDATE "+
        	        " from BUSINESSUNIT B, plant p," + 
        	        "BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S " +
        	        " where S.SYSTEMUSER_ID = ? " +
        	        " and S.USERGROUP_ID = BB.USERGROUP_ID " +
        	        " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID " +
        	        " and p.plant_id = b.plant_id ";

          // With checkForOR only servicing units remain; the flag is bound as parameter 2 with the
          // value 1.
          if (checkForOR){
              sqlStatement += " and B.ORSERVICINGBU = ? ";
          }

          sqlStatement += "order by B.CODE ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1,sysUserID);
          if (checkForOR){
                stmt.setLong(2,1);
          }
          rs = stmt.executeQuery();

          BusinessUnit bu = null;
          while (rs.next()){
            bu = new BusinessUnit();
            bu.setID(rs.getLong(1));
            bu.setCode(rs.getString(2));
            bu.setDescription(rs.getString(3));
            bu.setPackNoteNumberPrefix(rs.getString(4));
            bu.setPlant(new Plant(rs.getLong(5)));
            bu.setWeighingTicketNumberPrefix(rs.getString(6));
            bu.setConsignmentNoteNumberPrefix(rs.getString(7));
            bu.setInvoiceNumberPrefix(rs.getString(8));
            bu.setStatementNumberPrefix(rs.getString(9));
            bu.setSoilTicketNumberPrefix(rs.getString(10));
            bu.setRemitBatchNumberPrefix(rs.getString(11));
            bu.setContactMgrNumberPrefix(rs.getString(12));
            bu.setWorkOrderNumberPrefix(rs.getString(13));
            bu.setPurchaseOrderNumberPrefix(rs.getString(14));
            bu.setPackNoteNumberLength(rs.getByte(15));
            bu.setWeighingTicketNumberLength(rs.getByte(16));
            bu.setConsignmentNoteNumberLength(rs.getByte(17));
            bu.setInvoiceNumberLength(rs.getByte(18));
            bu.setStatementNumberLength(rs.getByte(19));
            bu.setSoilTicketNumberLength(rs.getByte(20));
            bu.setRemitBatchNumberLength(rs.getByte(21));
            bu.setContactMgrNumberLength(rs.getByte(22));
            bu.setWorkOrderNumberLength(rs.getByte(23));
            bu.setPurchaseOrderNumberLength(rs.getByte(24));
            bu.setILNNumber(rs.getLong(25));
            bu.setStatusBarColor(rs.getString (26));
            bu.setVatNumber(rs.getString (27));
            bu.setInternalVatNumber(rs.getString (28));
            bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong (29)));
            if (rs.wasNull()){
                bu.setLabelLayoutActiveStock(null);
            }
            bu.setCurrentBatchNo(rs.getString(30));
            bu.setProteusLaundryCode(rs.getString(31));
            bu.setCreateContactCOG(rs.getInt (32));
            // The bank institution uses the wasNull pattern, as does the active-stock layout
            // above; contact category and follow-up user are not read by this query.
            bu.setDefaultBankInstitution(new BankInstitution(rs.getLong (33)));
            if (rs.wasNull()){
                bu.setDefaultBankInstitution(null);
            }
            bu.setPickListNumberPrefix(rs.getString(34));
            bu.setPickListNumberLength(rs.getByte(35));
            bu.setOrServicingBU(rs.getInt(36)==1);
            
            // Credentials are decrypted as in loadInfo.
            bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(37)));            
            bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(38)));
            bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(39)));
            bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(40)));
            bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(41)));               
            bu.setMerchantId(rs.getLong(42));
              
            bu.setWebOrderNumberPrefix(rs.getString(43));
            bu.setWebOrderNumberLength(rs.getByte(44));
                
            bu.setExtInvoicesNumberPrefix(rs.getString(45));
            bu.setExtInvoicesNumberLength(rs.getByte(46));

            bu.setShipmentListNumberPrefix(rs.getString(47));
            bu.setShipmentListNumberLength(rs.getByte(48));
        
            bu.setCleanroomBatchNumberPrefix(rs.getString(49));
            bu.setCleanroomBatchNumberLength(rs.getByte(50));
            // Plant code comes from the joined plant row; the rest of the plant is loaded after the loop.
            bu.getPlant().setCode(rs.getString(51));
            bu.setDepositLocationORContents(rs.getString(52));
            bu.setORContentsReasonID(rs.getLong(53));        
            bu.setSendingEmailAddress(rs.getString(54));
            bu.setRecipientEmailAddressNoErros(rs.getString(55));
            bu.setRecipientEmailAddressFailed(rs.getString(56));
            bu.setInvoicePeriodCloseDate( rs.getDate(57));
            dataArray.add(bu);
          }
          // The client keeps the unit's plant for its session and reads its country.
          for (BusinessUnit unit : dataArray)
            pdPlant.loadInfo(trans, unit.getPlant());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
        }  finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName(), this.getSession());
            }
        }
        return dataArray;

      }

    /**
     * ID, code and description of each unit the user's group grants, sorted by code; on error an
     * empty or partial list is returned.
     */
    public ArrayList getCollectionPerSystemUserForSelectionField(Transaction trans) throws ServerArchipelException
    {
        PreparedStatement  stmt   = null;
        ResultSet          rs     = null;
        ArrayList          dataArray = new ArrayList();
        
        try
        {   long sysUserID = trans.getSysUserID();

            Connection con = trans.getConnection();
            
            String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION " +
                                  "from BUSINESSUNIT B,BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S " +
                                  " where S.SYSTEMUSER_ID = ? "+
                                  " and S.USERGROUP_ID = BB.USERGROUP_ID " +
                                  " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "+
                                  "order by B.CODE ";
                      
            stmt = con.prepareStatement( sqlStatement );
            
            stmt.setLong( 1, sysUserID );
            
            rs = stmt.executeQuery();
            
            while( rs.next()) 
            {   BusinessUnit  bu = new BusinessUnit();
                          
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                
                dataArray.add(bu);
            }

        }
        catch (Exception e)
        {               
            ExceptionHandlerServer.handle (e , getSession().getSysUserProfile().getName(), getSession() );
            return dataArray;
        }
        finally
        {
            try
            {
                DbUtils.close( rs, stmt );
            }
             catch( Exception e )
             {
                ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
             }
        }
        return dataArray;
    }

 
    
    /**
     * Same access join narrowed to one plant, also returning the plant ID and laundry code.
     */
    public ArrayList getCollectionPerSystemUserAndPlant(Transaction trans, long plantID) throws ServerArchipelException
    {
        PreparedStatement  stmt   = null;
        ResultSet          rs     = null;
        ArrayList          dataArray = new ArrayList();
        
        try
        {   long sysUserID = trans.getSysUserID();

            Connection con = trans.getConnection();
            
            String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, B.proteuslaundrycode " +
                                  "from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S " +
                                  "where S.SYSTEMUSER_ID = ? "+
                                  "and S.USERGROUP_ID = BB.USERGROUP_ID " +
                                  "and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "+
                                  "and B.PLANT_ID = ? " +
                                  "order by B.CODE ";
                                      
            stmt = con.prepareStatement( sqlStatement );
            
            stmt.setLong( 1, sysUserID );
            stmt.setLong( 2, plantID );
            
            rs = stmt.executeQuery();
            
            while( rs.next()) 
            {   BusinessUnit  bu = new BusinessUnit();
                          
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                bu.setPlant(new Plant(rs.getLong(4)));
                bu.setProteusLaundryCode(rs.getString(5));
                dataArray.add(bu);
            }

        }
        catch (Exception e)
        {               
            ExceptionHandlerServer.handle (e , getSession().getSysUserProfile().getName(), getSession() );
            return dataArray;
        }
        finally
        {
            try
            {
                DbUtils.close( rs, stmt );
            }
             catch( Exception e )
             {
                ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
             }
        }
        return dataArray;
    }

    // Removes all activities of the given business unit
	public void removeBusinessUnitActivities (Transaction trans , long businessUnitID) throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Deletes every activity link of the unit; no other table is touched.
            stmt = con.prepareStatement("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?");
            stmt.setLong(1,businessUnitID);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        }
        catch (SQLException sqle)
        {
        	ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }	
	}

	
	/**
	 * Overload for document tables that need no joined table.
	 */
	private long getLastNoteNumber(Transaction trans, String tableName, String columnName, String businessUnitColumnName, long businessUnitID, String filter, String prefix, int length) throws ServerArchipelException
	{
		return getLastNoteNumber( trans,  tableName,  columnName,  businessUnitColumnName,  businessUnitID,  filter, "",  prefix,  length);
	}

	
	/**
	 * Returns the highest number in columnName for the unit, optionally narrowed by a filter, one
	 * joined table and a prefix with width, or 0 when nothing matches or the query fails.
	 */
	private long getLastNoteNumber(Transaction trans, String tableName, String columnName, String businessUnitColumnName, long businessUnitID, String filter, String otherTableName, String prefix, int length) throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        
		if( otherTableName == null)
			otherTableName = "";
			
        // A joined table name gets a leading comma so it lands in the FROM list after the alias a;
        // INVOICEFREQUENCY becomes ",INVOICEFREQUENCY".
        if( otherTableName.length() > 0)
        	otherTableName = "," + otherTableName;


        try
        {
            if( isOracleServer()) {
				sql = " select max(" + columnName + ") " +
	                      "from " + tableName + " a " + otherTableName + " " +
	                      "where " + businessUnitColumnName + "=? " + filter;
				// The prefix condition compares the first characters of the number as text, and
				// the width condition applies only together with a prefix. Example on Oracle:
				// column NOTENUMBER, prefix 7, length 8 adds substr(to_char(NOTENUMBER),1,1)=7 and
				// length(to_char(NOTENUMBER))=8.
				if( prefix != null && prefix.length() > 0)
				{
					sql += " and substr(to_char(" + columnName + "),1," + prefix.length() + ")="+prefix;
					if( length > 0)
						sql += " and length(to_char(" + columnName + "))="+length;
				}
			}
			if( isMSSqlServer()) {
				sql = " select max(" + columnName + ") " +
	                      "from " + tableName + " a " + otherTableName + " " +
	                      "where " + businessUnitColumnName + "=? " + filter;
				if( prefix != null && prefix.length() > 0)
				{
					// Same conditions in SQL Server syntax, using substring, cast and len.
					sql += " and substring(cast(" + columnName + " as varchar),1," + prefix.length() + ")="+prefix;
					if( length > 0)
						sql += " and len(cast(" + columnName + " as varchar))="+length;
				}
			}

            stmt = con.prepareStatement( sql );
            stmt.setLong( 1, businessUnitID );
            rs = stmt.executeQuery();

            if( rs.next())
            {
                // MAX always returns one row; when no row matched it is NULL and getLong turns it
                // into 0.
                return rs.getLong(1);
            }
            return 0;
        }
        catch (Exception e)
        {
        	ExceptionHandlerServer.handle (e , getSession().getSysUserProfile().getName() + " sql=" + sql, getSession() );
            return 0;
        }
        finally
        {
            try
            {
                DbUtils.close( rs, stmt );
            }
             catch( Exception e )
             {
                ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
             }
        }
	}

	// Reads the value range of the named sequence; a default range when it is not found
	private MinMax getFreeGapSequence(Transaction trans, String seqName) throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
	        String sqlStatement = "";
			// Oracle keeps the range in its sequence dictionary, SQL Server in the MSSQL_SEQUENCE
			// table that createNoteSequenceMSSql fills.
			if( isOracleServer())
				sqlStatement = "SELECT min_value, max_value FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?";
			else 
				sqlStatement = "SELECT min_value, max_value FROM MSSQL_SEQUENCE WHERE SEQUENCE_NAME = ?";
			
	        stmt = con.prepareStatement( sqlStatement );
	        stmt.setString( 1, seqName );
			rs = stmt.executeQuery();
			// Not found, like a handled failure, gives the no-argument MinMax, which callers
			// receive as the default range.
			if( rs.next())
				return new MinMax(rs.getDouble(1),rs.getDouble(2));
			else
				return new MinMax();
	    }
	    catch( Exception e )
	    {
	       ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
		   return new MinMax();
	    }
		finally
		{
			try
            {
                DbUtils.close( rs, stmt );
            }
             catch( Exception e )
             {
                ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
             }
		}
	}

    /**
     * Creates the number sequence of one document type for a unit over minSeqValue to maxSeqValue.
     * The base name selects the document table, number column, unit column and filter that the
     * database side uses to test the range; any other base name is rejected with an exception
     * before any database work.
     */
    @Override
    public void createSequence(Transaction trans, String sequenceName, String buCode, long minSeqValue, long maxSeqValue) throws ServerArchipelException
    {
        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        if (sequenceName.equals("SEQ_CONSIGNMENT"))
        {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            // Consignments and invoices both use DOCUMENTTYPE=1 here; statements and client
            // invoices get no filter, so their range test covers every header of the unit.
            filter = " and a.DOCUMENTTYPE=1";
        }
        else
	    if (sequenceName.equals("SEQ_INVOICE"))
        {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        }
        else
        if (sequenceName.equals("SEQ_STATEMENT"))
        {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        }
        else
        if (sequenceName.equals("SEQ_SOILTICKET"))
        {
            tableName = "SOILTICKET";
            columnName = "SOILTICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        }
        else
        if (sequenceName.equals("SEQ_DELIVERYNOTE"))
        {
            tableName = "PACKINGNOTE";
            columnName = "NOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        }
        else
        if (sequenceName.equals("SEQ_WEIGHINGTICKET"))
        {
            tableName = "WEIGHINGTICKET";
            columnName = "TICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        }
        else
        if (sequenceName.equals("SEQ_REMITBATCH"))
        {
            tableName = "REMITBATCH";
            columnName = "BATCHNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }        
        else        
        if (sequenceName.equals("SEQ_CONTACTMGR"))
        {
            tableName = "CONTACT";
            columnName = "CALLNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }   
		else
        if (sequenceName.equals("SEQ_WORKORDER"))
        {
            tableName = "WORKORDER";
            columnName = "WORKORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }   
		else
        if (sequenceName.equals("SEQ_PURCHASEORDER"))
        {
            tableName = "PURCHASEORDERHEADER";
            columnName = "PURCHASEORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_CLIENTDELNOTE"))
        {
            tableName = "CLIENTDELIVERYNOTE";
            columnName = "CLIENTDELIVERYNOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_CLIENTINVOICE"))
        {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_PICKLIST"))
        {
            tableName = "PICKLIST";
            columnName = "PICKLISTNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_WEBORDER"))
        {
            tableName = "WEBORDER";
            columnName = "WEBORDERNUMBER";
            businessUnitIDcolumnName = "processingbusinessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_WOREFERENCENUMBER"))
        {
            tableName = "WOREFERENCENUMBER";
            columnName = "REFERENCENUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_EXTPRINTINVOICES"))
        {
            tableName = "INVOICEHEADER";
            columnName = "EXTERNALPRINTRUN";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        }
		else
        if (sequenceName.equals("SEQ_SHIPMENTLIST"))
        {
            tableName = "SHIPMENTLIST";
            columnName = "SHIPMENTLISTNUMBER";
            businessUnitIDcolumnName = "SHIPTOBUSINESSUNIT_ID";
        }
        else
        if (sequenceName.equals("SEQ_CLEANROOMBATCHNR"))
        {
            tableName = "CLEANROOMBATCH";
            columnName = "CLEANROOMBATCHNUMBER";
            businessUnitIDcolumnName = "BUSINESSUNIT_ID";
        }
        else
        {
            throw new ServerArchipelException("Sequence not created! " ,
                            "Wrong sequence name: "+sequenceName+" !");
        }

        Connection conn = null;
        CallableStatement stmt = null;
        long sysUserID = 0;
        boolean settlementActive = false;
        // SETTLEMENTACTIVE decides whether consignment and invoice ranges must stay apart; a
        // setting that cannot be read counts as false.
        try
        {	settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
		
			} catch ( Exception e) {
				settlementActive = false;		
			}
				
        try 
        {
        	// With settlement active, the consignment and invoice sequences of one unit may not
        	// share numbers: with SEQ_INVOICE_B1 over 1000 to 1999, a new consignment range of
        	// 1500 to 2500 is refused when intersect finds the ranges overlapping.
        	if( settlementActive)
      		{
		        if (sequenceName.equals("SEQ_CONSIGNMENT"))
		        {
		        	MinMax mm = getFreeGapSequence( trans, "SEQ_INVOICE_" + buCode);
					if( mm.intersect( minSeqValue, maxSeqValue))
						throw new ServerArchipelException("\nThe sequence SEQ_CONSIGNMENT_" + buCode + " overlaps with sequence numbers of " + "SEQ_INVOICE" + "_" + buCode, "");
		        }
		        else
				if (sequenceName.equals("SEQ_INVOICE"))
		        {
		        	MinMax mm = getFreeGapSequence( trans, "SEQ_CONSIGNMENT_" + buCode);
					if( mm.intersect( minSeqValue, maxSeqValue))
						throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode + " overlaps with sequence numbers of " + "SEQ_CONSIGNMENT" + "_" + buCode, "");
		        }
        	}
        	// Invoice and client-invoice ranges are always checked against each other, whatever
        	// the setting.
        	if (sequenceName.equals("SEQ_INVOICE"))
	        {
	        	MinMax mm = getFreeGapSequence( trans, "SEQ_CLIENTINVOICE_" + buCode);
	        	if( mm.intersect( minSeqValue, maxSeqValue))
	        		throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode + " overlaps with sequence numbers of " + "SEQ_CLIENTINVOICE" + "_" + buCode, "");
	        }
	        else
			if (sequenceName.equals("SEQ_CLIENTINVOICE"))
	        {
	        	MinMax mm = getFreeGapSequence( trans, "SEQ_INVOICE_" + buCode);
				if( mm.intersect( minSeqValue, maxSeqValue))
					throw new ServerArchipelException("\nThe sequence SEQ_CLIENTINVOICE_" + buCode + " overlaps with sequence numbers of " + "SEQ_INVOICE" + "_" + buCode, "");
	        }
        			
        	if( isOracleServer())
			{	
	            // Nine parameters: base name, a NULL second argument, table, column, unit code,
	            // both range ends, unit column and filter; the procedure receives the code
	            // separately rather than a full sequence name.
	            String sqlStr = "{call PACK_UTILITIES.CREATENOTESEQUENCE("+getParams(9)+")} ";
	            
	            conn = trans.getConnection();          
	            stmt = conn.prepareCall( sqlStr );
	            
	            stmt.setString(1, sequenceName);
	            stmt.setNull(2, java.sql.Types.VARCHAR);
	            stmt.setString(3, tableName);
	            stmt.setString(4, columnName);
	            stmt.setString(5, buCode);
	            stmt.setLong(6, minSeqValue);
	            stmt.setLong(7, maxSeqValue);
	            stmt.setString(8, businessUnitIDcolumnName);
	            stmt.setString(9, filter);
	            stmt.execute();
			}
			else
			{
		        // On SQL Server the sequence is a row in MSSQL_SEQUENCE, written by
		        // createNoteSequenceMSSql.
		        createNoteSequenceMSSql(trans, sequenceName, tableName, columnName, buCode,
                    				minSeqValue, maxSeqValue, businessUnitIDcolumnName, filter);
			}
        }
        catch (SQLException ex)
        {
           	// SQL failures, such as the procedure refusing the range, are logged and rethrown with
           	// the database message; other exceptions, including the overlap errors above, go to
           	// ExceptionHandlerServer.handle.
           	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			throw new ServerArchipelException("", ex.getMessage());
        }
		catch ( Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
        finally
        {
            DbUtils.close( stmt );
        }
    }

    /**
     * SQL Server form of creating a sequence: refuses when documents of the unit already hold
     * numbers in the range, then replaces any existing row of that name with a fresh one.
     */
    public void createNoteSequenceMSSql(Transaction trans, String sequenceName, String tableName,
								String noteColumnName, String businessUnitCode, long minValue,
								long maxValue, String businessUnitColumnName, String filter )
					throws SQLException, ServerArchipelException
    {
        PreparedStatement stmt = null;
    	Connection conn = trans.getConnection();
    	ResultSet rs = null;
    	
    	try
        {
        	// The stored name is base plus unit code, so SEQ_INVOICE with code B1 becomes
        	// SEQ_INVOICE_B1.
        	sequenceName += "_"+businessUnitCode;
            // Counts the unit's documents inside the range; both ends are written into the SQL as
            // numbers, the filter is appended as given, and the unit is matched by code through
            // BUSINESSUNIT. Example: range 1000 to 1999 with three invoices numbered 1200 to 1202
            // gives 3, and the creation is refused.
            String selectStatement
                    = "select COUNT(a." + noteColumnName + ") "
                    + "from " + tableName + " a, businessunit b "
                    + "where a." + businessUnitColumnName + " = b.businessunit_id "
                    + " and b.code = ? "
                    + " and a." + noteColumnName + ">=" + minValue
                    + " and a." + noteColumnName + "<=" + maxValue + filter ;

            stmt = conn.prepareStatement( selectStatement );
            stmt.setString( 1, businessUnitCode );

            rs = stmt.executeQuery();
            if (rs.next())
            {
                long numberNotesFound = rs.getLong( 1 );
                if (numberNotesFound > 0)
                {
                    String errorMessage = "Cannot create "+sequenceName+" sequence inside range( "
                                            +minValue+", "+maxValue+")!  "+numberNotesFound +
                                            " "+tableName+"'s exist in this range !";
                    Exception ex = new Exception(errorMessage);
                	// The conflict is logged and then thrown as a ServerArchipelException carrying
                	// the same message.
                	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					throw new ServerArchipelException("", ex.getMessage());
                }
            }
			rs.close();
            stmt.close();
            
			// Any earlier row of the same name is deleted first, so creating a sequence again
			// resets it.
			selectStatement = "delete from mssql_sequence where sequence_name = ?";
            stmt = conn.prepareStatement( selectStatement );
            stmt.setString( 1, sequenceName );

            stmt.executeUpdate();
            stmt.close();
            
            // last_number starts at 0 for the new range.
            selectStatement = "insert into mssql_sequence (sequence_name,min_value,max_value,last_number) values (?,?,?,?)";
            stmt = conn.prepareStatement( selectStatement );
            
            stmt.setString(1,sequenceName);
            stmt.setLong(2,minValue);
            stmt.setLong(3,maxValue);
			stmt.setLong(4,0);

            int rows = stmt.executeUpdate();
            
            // An insert that reports no row is treated as a failure.
            if( rows <= 0)
            {
            	String errorMessage = "Failed to create "+sequenceName;
                Exception ex = new Exception(errorMessage);
               	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				throw new ServerArchipelException("", ex.getMessage());
            }
        }
        finally
        {
			try
            {
                DbUtils.close( rs, stmt );
            }
             catch( Exception e )
             {
                ExceptionHandlerServer.handle( e  , getSession().getSysUserProfile().getName(), getSession() );
             }
        }
    }

  /**
   * Saves the unit's code in a session variable before the row is deleted, because
   * actionsAfterRemovePO needs the code to name the sequences and can no longer read it from the
   * table.
   */
  protected void actionsBeforeRemovePO(Transaction trans, long id) throws
      ServerArchipelException {
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement(
          "SELECT CODE FROM BUSINESSUNIT WHERE " +
          "BUSINESSUNIT_ID = ? ");
      stmt.setLong(1, id);

      //Execute the sql statement
      rs = stmt.executeQuery();

      if (rs.next()) {
        // When no row is found the session variable is left as it was.
        setSessionVariable("businessUnitCode",
                           rs.getString(1)
          );
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());

    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
  }

  /**
   * Removes the unit's number sequences after its row is gone: on Oracle each is dropped, on SQL
   * Server its MSSQL_SEQUENCE row is deleted. The names are SEQ_<type>_<code>, with the code taken
   * from the session variable saved before removal.
   */
  protected void actionsAfterRemovePO(Transaction trans, long id) throws
      ServerArchipelException {

    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;

    try {

      String sqlStr = "";
      String endStr = "";

      // Oracle's form names the sequence directly, so it needs no closing quote; SQL Server's
      // compares against a quoted name.
      if (isOracleServer()) {
        sqlStr = "drop sequence ";
        endStr = "";
      }
      else {
        sqlStr = "delete from mssql_sequence where sequence_name = '";
        endStr = "'";
      }

      // An empty default gives names that end in an underscore when the variable was never set.
      String buCode = (String) getSessionVariable("businessUnitCode", "");
      // Escape quotes so the code cannot break out of the SQL literal
      if (buCode != null) {
        buCode = buCode.replace("'", "''");
      }

      //Drop delivery note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_DELIVERYNOTE" + "_" + buCode + endStr);
      // For code B1 this runs drop sequence SEQ_DELIVERYNOTE_B1 on Oracle, or deletes the row
      // named SEQ_DELIVERYNOTE_B1 on SQL Server.
      stmt.executeUpdate();
      stmt.close();

      //Drop consignment sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_CONSIGNMENT" + "_" + buCode + endStr);
      // All removals share one try block, so the first SQLException skips the remaining ones.
      stmt.executeUpdate();
      stmt.close();

      //Drop weighing ticket sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_WEIGHINGTICKET" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop invoice note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_INVOICE" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop statement note sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_STATEMENT" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop soil ticket sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_SOILTICKET" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop remittance batch sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_REMITBATCH" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop contact manager sequence
      stmt = con.prepareStatement(sqlStr +
                                  "SEQ_CONTACTMGR" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Workorder sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WORKORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Purchaseorder sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_PURCHASEORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Clientinvoice sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_CLIENTINVOICE" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Pick list sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_PICKLIST" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Web order sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WEBORDER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Reference number sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_WOREFERENCENUMBER" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Print invoices infile sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_EXTPRINTINVOICES" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

      //Drop Shipment list sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_SHIPMENTLIST" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();
      
      //Drop clean room batch number sequence
      stmt = con.prepareStatement(sqlStr +
          "SEQ_CLEANROOMBATCHNR" + "_" + buCode + endStr);
      stmt.executeUpdate();
      stmt.close();

    }
    catch (java.sql.SQLException se) {
      // SQL errors while removing the sequences are ignored
    }
    finally {

      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }

  }

  /**
   * Maps a criteria property name to the SQL expression used in getCollection's WHERE clause;
   * names must match exactly, and division and region map to description subselects in the session
   * language, so they filter by text rather than by ID.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("code")) { // Do not replace with .equalsIgnoreCase
      return "B.CODE";
    }

    if (property.equals("description")) { // Do not replace with .equalsIgnoreCase
      return "B.DESCRIPTION";
    }

    if (property.equals("packnotenumberprefix")) { // Do not replace with .equalsIgnoreCase
        return "B.PACKNOTENUMBERPREFIX";
     }

    if (property.equals("division")) { // Do not replace with .equalsIgnoreCase
      return PersistenceDelegate.getCFsDescriptionSubSelect(
          "B.DIVISION_ID",
          "DIVISION",
          String.valueOf(
          getSession().getCurrentLanguage().getID()));
    }

    if (property.equals("region")) { // Do not replace with .equalsIgnoreCase
      return PersistenceDelegate.getCFsDescriptionSubSelect(
          "B.REGION_ID",
          "REGION",
          String.valueOf(
          getSession().getCurrentLanguage().getID()));
    }

    // Relies on PLANT being joined, as it is in getCollection.
    if (property.equals("plant")) { // Do not replace with .equalsIgnoreCase
      return "PLANT.NAME";
    }

    if (property.equals("plantID")) { // Do not replace with .equalsIgnoreCase
      return "B.PLANT_ID";
    }

    if (property.equals("orservicingbu")) { // Do not replace with .equalsIgnoreCase
      return "B.orservicingbu";
    }

    // Any other property raises IllegalArgumentException.
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Returns the unit with the lowest ID in the plant, with its code and the plant's code and name,
   * or null when the plant has none.
   */
  @Override
  public BusinessUnit getFirstBusinessUnitOfPlant(Transaction trans,
                                                   long plantID) throws
      ServerArchipelException {

    BusinessUnit businessUnit = null;
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      // Ordered by ID so that the first row read is the lowest ID.
      String sqlStatement =
          "select b.businessunit_id, b.code, p.code, p.name \n" +
          "  from businessunit b, plant p\n" +
          " where b.plant_id = ?\n" +
          "   and b.plant_id = p.plant_id\n" +
          " order by b.businessunit_id\n";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, plantID);

      rs = stmt.executeQuery();

      if (rs.next()) {

        //Set nullable ID
        int index = 1;
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          businessUnit = new BusinessUnit(id);
          businessUnit.setPlant(new Plant(plantID));
        } else {
          return businessUnit;
        }

        businessUnit.setCode(rs.getString(index++));
        businessUnit.getPlant().setCode(rs.getString(index++));
        businessUnit.getPlant().setName(rs.getString(index++));
      } else {
        return businessUnit;
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnit;

  }

  
  /**
   * Tells whether any of the unit's number sequences exists, by testing nineteen names in one
   * EXISTS query against Oracle's user_sequences or the MSSQL_SEQUENCE table.
   */
  public boolean hasSequences(Transaction trans, String buCode) throws
      ServerArchipelException {
    java.sql.Connection con = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "";
      if (isOracleServer()) {
        sqlStatement =
            " SELECT 1 FROM DUAL WHERE EXISTS( select * from user_sequences s where ";
      }
      else {
        sqlStatement = " SELECT 1 FROM BUSINESSUNIT WHERE EXISTS( select * from mssql_sequence s where ";
      }

      // Escape quotes so the code cannot break out of the SQL literals
      if (buCode != null) {
        // Quotes in the code are doubled because here the code is written inside SQL string
        // literals.
        buCode = buCode.replace("'", "''");
      }

      //Delivery note
      String hlpStr = "s.sequence_name = ";
      // Each name adds an OR term; for code B1 the first is s.sequence_name =
      // 'SEQ_DELIVERYNOTE_B1'. The list also includes SEQ_UNIQUEITEM, which the other sequence
      // methods of this class do not handle.
      sqlStatement += hlpStr + "'" + "SEQ_DELIVERYNOTE" + "_" + buCode + "' OR ";

      //Consignment note
      sqlStatement += hlpStr + "'" + "SEQ_CONSIGNMENT" + "_" + buCode + "' OR ";

      //Weighing ticket
      sqlStatement += hlpStr + "'" + "SEQ_WEIGHINGTICKET" + "_" + buCode + "' OR ";

      //Invoices
      sqlStatement += hlpStr + "'" + "SEQ_INVOICE" + "_" + buCode + "' OR ";

      //Statement
      sqlStatement += hlpStr + "'" + "SEQ_STATEMENT" + "_" + buCode + "' OR ";

      //Soil ticket
      sqlStatement += hlpStr + "'" + "SEQ_SOILTICKET" + "_" + buCode + "' OR ";

      //Remittance batch
      sqlStatement += hlpStr + "'" + "SEQ_REMITBATCH" + "_" + buCode + "' OR ";

      //ContactMgr
      sqlStatement += hlpStr + "'" + "SEQ_CONTACTMGR" + "_" + buCode + "' OR ";

      //Work order
      sqlStatement += hlpStr + "'" + "SEQ_WORKORDER" + "_" + buCode + "' OR ";
      
      //Unique item
      sqlStatement +=hlpStr + "'SEQ_UNIQUEITEM_" + buCode + "' OR ";
      
      //Purchase order
      sqlStatement += hlpStr + "'" + "SEQ_PURCHASEORDER" + "_" +
          buCode + "' OR ";

      //Client invoice
      sqlStatement += hlpStr + "'" + "SEQ_CLIENTINVOICE" + "_" +
          buCode + "' OR ";

      //Client delivery note
      sqlStatement += hlpStr + "'" + "SEQ_CLIENTDELNOTE" + "_" +
          buCode + "' OR ";

      //Pick list
      sqlStatement += hlpStr + "'" + "SEQ_PICKLIST" + "_" +
          buCode + "' OR ";

      //Web order
      sqlStatement += hlpStr + "'" + "SEQ_WEBORDER" + "_" +
          buCode + "' OR ";

      //Reference number
      sqlStatement += hlpStr + "'" + "SEQ_WOREFERENCENUMBER" + "_" +
          buCode + "' OR ";

      //Print invoices infile
      sqlStatement += hlpStr + "'" + "SEQ_EXTPRINTINVOICES" + "_" +
          buCode + "' OR ";

      //Shipment list
      sqlStatement += hlpStr + "'" + "SEQ_SHIPMENTLIST" + "_" +
          buCode + "' OR ";
      
      //Cleanroombatchnumber
      sqlStatement += hlpStr + "'" + "SEQ_CLEANROOMBATCHNR" + "_" +
          buCode + "' )";

      stmt = con.prepareStatement(sqlStatement);

      //Execute the sql statement
      rs = stmt.executeQuery();

      // Any row means at least one of the names exists.
      if (rs.next()) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }

  /**
   * Accessible units whose plant code and unit code both lie in inclusive text ranges, sorted by
   * plant code and then unit code. The comparison is on strings: with a unit range from A to C,
   * code B2 is included and C1 is not, because C1 sorts after C.
   */
  public java.util.ArrayList getAllBUPerSystemUser(Transaction trans, String minPlantCode,
                                                  String maxPlantCode, String minBUCode,
                                                  String maxBUCode) throws
      ServerArchipelException {
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.ArrayList dataArray = new java.util.ArrayList();

    try {
      long sysUserID = trans.getSysUserID();
      java.sql.Connection con = trans.getConnection();

      String sqlStatement =
          "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, "
          + "P.CODE, P.NAME from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, "
          + "SYSTEMUSER S, PLANT P where S.SYSTEMUSER_ID = ? "
          + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
          + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
          + "       and B.PLANT_ID = P.PLANT_ID "
          + "      AND P.CODE >= ? AND P.CODE <= ? "
          + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sysUserID);
      stmt.setString(2, minPlantCode);
      stmt.setString(3, maxPlantCode);
      stmt.setString(4, minBUCode);
      stmt.setString(5, maxBUCode);

      rs = stmt.executeQuery();

      while (rs.next()) {
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit();

        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));

        obvatia.bl.plant.Plant p = new obvatia.bl.plant.Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);

        dataArray.add(bu);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
    return dataArray;
  }

  /**
   * Units of the plant that some activity row names as its invoicing unit; DISTINCT keeps each
   * unit once however many activities point to it.
   */
  public java.util.ArrayList getAllBUDefinedAsInvoiceForPlant(Transaction trans, long plantID)
      throws
      ServerArchipelException {
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    java.util.ArrayList dataArray = new java.util.ArrayList();

    try {
      trans.getSysUserID();
      java.sql.Connection con = trans.getConnection();

      String sqlStatement = "select distinct b.businessunit_id, b.code, b.description, b.plant_id, p.code, p.name " +
          "from businessunitactivities ba, businessunit b, plant p " +
          "where ba.invoicedbybusinessunit_id = b.businessunit_id " +
          "and b.plant_id = p.plant_id " +
          "and b.plant_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit();

        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));

        obvatia.bl.plant.Plant p = new obvatia.bl.plant.Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);

        dataArray.add(bu);
      }

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          getSession().getSysUserProfile().getName(),
          getSession());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e,
            getSession().getSysUserProfile().getName(),
            getSession());
      }
    }
    return dataArray;
  }

  /**
   * Refuses a unit when any of fourteen prefix columns already holds the same value on another
   * unit, throwing UniqueConstrainedException that names the column. A null prefix never matches,
   * since a comparison with NULL is never true in SQL, so units without a given prefix do not
   * clash.
   */
  private void checkBUNoteNumberPrefix(Transaction trans,
                                    BusinessUnit bu) throws
      ServerArchipelException {

    Connection conn = trans.getConnection();
    java.sql.PreparedStatement stmt = null;
    ResultSet rs = null;
    String prefixValue = null;

    String[] prefix = {"PACKNOTENUMBERPREFIX",
    				   "WEIGHINGTICKETNUMBERPREFIX",
    				   "CONSIGNMENTNOTENUMBERPREFIX",
    				   "INVOICENUMBERPREFIX",
    				   "REMITBATCHNUMBERPREFIX",
    				   "STATEMENTNUMBERPREFIX",
    				   "SOILTICKETNUMBERPREFIX",
    				   "CONTACTMGRNUMBERPREFIX",
    				   "WORKORDERNUMBERPREFIX",
    				   "PURCHASEORDERNUMBERPREFIX",
    				   "CLIENTDELNOTENUMBERPREFIX",
    				   "CLIENTINVOICEPREFIX",
    				   "PICKLISTNUMBERPREFIX",
    				   "WEBORDERNUMBERPREFIX"
    				   };
    
    // Verify that each prefix is not used by another business unit
    try {
    	// One count query per column; the previous round's statement is closed at the start of
    	// each round.
    	for (int i=0; i < prefix.length; i++) {
    		// Close the previous statement
    		DbUtils.close(stmt);
    		
    		// For a stored unit the query reads, for example, select count(*) from businessunit
    		// where INVOICENUMBERPREFIX = ? and businessunit_id != ?, so the unit's own row does
    		// not count.
    		stmt = conn.prepareStatement(
    				"select count(*) from businessunit where " + 
    				prefix[i] + " = ? "
    				+ ((bu.getID() > 0) ?	"and businessunit_id != ?" : ""));
    			prefixValue = getPrefixValue(bu, prefix[i]);
    			stmt.setString(1, prefixValue);
    	
        if (bu.getID() > 0) {
      	stmt.setLong(2, bu.getID());
        }

        rs = stmt.executeQuery();

      if (rs.next()) {
        // A count above zero means another unit uses the prefix; the first clash ends the loop.
        if (rs.getLong(1) > 0) {
          throw new UniqueConstrainedException("",
                                               getResourceBundle().getString(
              "msgA_combination_of") + " (" + prefix[i] + ") " +
                                               getResourceBundle().getString(
              "msgAlready_exists"));
        }
      }
      else {
        // count(*) should always return a row
        throw new ExhaustedResultSetException(getResourceBundle().getString(
            "No_data_found")
            );
      }
    }
  }  catch (java.sql.SQLException sqle) {
    ExceptionHandlerServer.handle(sqle);
  }
  finally {
    try {
      DbUtils.close(rs, stmt);
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
  }
  }

	/**
	 * Returns the object's value for one of the fourteen checked prefix columns; any other column
	 * name gives null.
	 */
	private String getPrefixValue(BusinessUnit bu, String prefixColumn) {
		if (prefixColumn.equals("PACKNOTENUMBERPREFIX")) {
			return bu.getPackNoteNumberPrefix();
		}
		if (prefixColumn.equals("WEIGHINGTICKETNUMBERPREFIX")) {
			return bu.getWeighingTicketNumberPrefix();
		}
		if (prefixColumn.equals("CONSIGNMENTNOTENUMBERPREFIX")) {
			return bu.getConsignmentNoteNumberPrefix();
		}
		if (prefixColumn.equals("INVOICENUMBERPREFIX")) {
			return bu.getInvoiceNumberPrefix();
		}
		if (prefixColumn.equals("REMITBATCHNUMBERPREFIX")) {
			return bu.getRemitBatchNumberPrefix();
		}
		if (prefixColumn.equals("STATEMENTNUMBERPREFIX")) {
			return bu.getStatementNumberPrefix();
		}
		if (prefixColumn.equals("SOILTICKETNUMBERPREFIX")) {
			return bu.getSoilTicketNumberPrefix();
		}
		if (prefixColumn.equals("CONTACTMGRNUMBERPREFIX")) {
			return bu.getContactMgrNumberPrefix();
		}
		if (prefixColumn.equals("WORKORDERNUMBERPREFIX")) {
			return bu.getWorkOrderNumberPrefix();
		}
		if (prefixColumn.equals("PURCHASEORDERNUMBERPREFIX")) {
			return bu.getPurchaseOrderNumberPrefix();
		}
		if (prefixColumn.equals("CLIENTDELNOTENUMBERPREFIX")) {
			return bu.getClientDelNoteNumberPrefix();
		}
		if (prefixColumn.equals("CLIENTINVOICEPREFIX")) {
			return bu.getClientInvoiceNumberPrefix();
		}
		if (prefixColumn.equals("PICKLISTNUMBERPREFIX")) {
			return bu.getPickListNumberPrefix();
		}
		if (prefixColumn.equals("WEBORDERNUMBERPREFIX")) {
			return bu.getWebOrderNumberPrefix();
		}
		return null;
	}

	/**
	 * Issues the next inscan batch number, eight date digits in yyyyMMdd form followed by a
	 * four-digit counter, saves it on the unit and on the session's workstation, and commits.
	 * Returns an empty string when the unit does not exist or an SQL error was handled.
	 */
	public String getNextBatchNrInscan(Transaction trans, long businessUnitID) throws ServerArchipelException {
		BusinessUnit businessUnit = null;
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {

			// The row is locked while the number is computed, with FOR UPDATE on Oracle and
			// HOLDLOCK, ROWLOCK on SQL Server, so two callers cannot derive the same next value.
			String sqlStatement = "select currentbatchno from businessunit b " + (isOracleServer() ?  "" 	: " with (holdlock,rowlock)" )	+ "where b.businessunit_id = ? " +
								  (isOracleServer() ?  " for update "	: "")						  ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				String nextNr;
				String currentBatchNo = rs.getString(1);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

				// batch number is the current date followed by a 4-digit daily counter
				if ((currentBatchNo != null) && !currentBatchNo.equals("") && (currentBatchNo.substring(0,8).equals(sdf.format(new java.sql.Date(System.currentTimeMillis()))))){
					// Same day: the counter after the eight date digits is increased. If today
					// formats as D and the stored value is D0007, the result is D0008; a value
					// from another day, or a null or empty one, starts at D0001. A non-empty
					// stored value must have at least eight characters and a numeric remainder.
					nextNr = currentBatchNo.substring(0,8) + ABSUtil.LeftPad((Integer.parseInt(currentBatchNo.substring(8)) + 1) + "", 4, '0');
				} else {
					nextNr = sdf.format(new java.sql.Date(System.currentTimeMillis())) + "0001";
				}

				// The new number is written to the unit and, through its ID, to the current
				// workstation.
				updateColumn(trans, "BUSINESSUNIT", "CURRENTBATCHNO", businessUnitID, nextNr, Types.VARCHAR );

				updateColumn(trans, "WORKSTATION", "CURRENTBATCHNO", getSession().getWorkstation().getID(), nextNr, Types.VARCHAR );
				// Commits the caller's transaction, which makes both updates final and ends the
				// row lock taken by the select.
				trans.commit();

				return nextNr;

			}
			return "";
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return "";
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Finds the unit whose code equals buCode, loads it with loadInfo plus its plant, and returns
     * it, or null when no unit has that code.
     */
    public BusinessUnit getMinBusinessUnitForPlantCode(Transaction trans, String buCode) throws ServerArchipelException{

    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, buCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				loadInfo(trans, bu);
				pdPlant.loadInfo(trans, bu.getPlant());
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
    }

    /**
     * Overload that runs on the transaction's connection.
     */
    @Override
    public BusinessUnit getBusinessUnitCodeAndDesc(Transaction trans, long buID) throws ServerArchipelException {
    	return getBusinessUnitCodeAndDesc(trans.getConnection(), buID);
    }

    /**
     * ID, code and description only, or null when the ID does not exist.
     */
    public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = "select bu.businessunit_id,bu.code, bu.description\n"+
								  "from businessunit bu where bu.businessunit_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

   /**
    * Runs an access query for the session's user rather than the transaction's, binding the user
    * ID, the flag value 1, the user ID again and the unit ID in that order, and returns whether
    * any row comes back; a handled error gives false.
    */
   public boolean isInquiryAllowed(Transaction trans, long buID) throws ServerArchipelException {

    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BusinessUnit bu=null;
		try {
			String sqlStatement = "select 1\n"+
								  "from systemuser su, usergroup ug\n"+
								  "where su.systemuser_id = ? \n"+
								  "and su.usergroup_id = ug.usergroup_id\n" +
								  "and ug.switchboardclients = ? or \n" +
								  "not exists \n" +
								  "(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
								  "                where bu.usergroup_id = sysu.usergroup_id \n" +
								  "                    and sysu.systemuser_id = ?\n" +
								  "                     and bu.businessunit_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long sysID = getSession().getSysUserProfile().getID();
			stmt.setLong(idx++, sysID); //su.systemuser_id = ?
			stmt.setInt(idx++, 1); //ug.switchboardclients = ?
			stmt.setLong(idx++, sysID); //sysu.systemuser_id = ?
			stmt.setLong(idx++, buID); //bu.businessunit_id = ?
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}

    /**
     * Finds the customer behind a stop through its customer link and fully loads that customer's
     * default unit; null when the stop is unknown or the customer has no default unit.
     */
    @Override
	public BusinessUnit getBusinessUnitOfStop(Transaction trans, long stopID)
			throws ServerArchipelException {

		BusinessUnit businessUnit = null;
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {

			String sqlStatement = "  select c.defaultbusinessunit_id\n" +
								  "     from stop s, customer_link cl, customer c\n" +
								  "     where s.stop_id = ? and\n" +
								  "     s.customer_link_id = cl.customer_link_id and \n" +
								  "     c.customer_id = cl.customer_id  " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(trans, businessUnit);
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return businessUnit;

	}

	public BusinessUnit getBusinessUnitOfRouteControl(Transaction trans, long rcID)
		throws ServerArchipelException {

	BusinessUnit businessUnit = null;
	Connection con = trans.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
		// Takes the route control's lowest stop ID, follows it to the customer, and returns the
		// customer's default unit only if that unit belongs to the route control's plant.
		String sqlStatement = " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
							  "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
							  "    where s.routecontrol_id = rc.routecontrol_id and \n"+
							  "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
							  "          s.customer_link_id = cl.customer_link_id and \n"+
							  "          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and "+
							  "          bu.plant_id = rc.plant_id  and \n"+
							  "          c.defaultbusinessunit_id = bu.businessunit_id ";

		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, rcID);
		rs = stmt.executeQuery();
		if (rs.next()) {
			long id = rs.getLong(1);
			if (!rs.wasNull()){
				businessUnit = new BusinessUnit(id);
				load(trans, businessUnit);
			}

		}
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	}
	finally{
		DbUtils.close(rs, stmt);
	}
	return businessUnit;

}

    /**
     * True when at least one servicing unit has a delivery row to the given unit, self-delivery
     * rows included.
     */
    @Override
    public boolean isDeliverToBU(Transaction trans, long BUID) throws ServerArchipelException{
    	Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    int count = 0;
	    try{
	    	String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";

	    	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();

			// COUNT always returns one row, so the result of next is not checked.
			rs.next();
			count = rs.getInt(1);
	    }
	    catch(Exception e){
	   	     ExceptionHandlerServer.handle(e);
	   	}
	    finally{
		   DbUtils.close(rs, stmt);
	    }
	    return count > 0;
    }

    /**
     * Delivery targets of one servicing unit, each with the target's code, description and plant
     * code and name, and with the department loaded when set.
     */
    @Override
	public ArrayList getAllORDeliverToBU(Transaction trans, long orBUID) throws ServerArchipelException{
	 Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    try{
	    	String sqlStatement = "SELECT A.ORBUSINESSUNIT_ID,A.DELIVERTOBUSINESSUNIT_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, B.CODE,B.DESCRIPTION,B.PLANT_ID,C.CODE, C.NAME " +
	    						  "FROM ORDELIVERBUSINESSUNIT A,BUSINESSUNIT B, PLANT C " +
	    						  "WHERE A.ORBUSINESSUNIT_ID = ? AND A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID AND B.PLANT_ID = C.PLANT_ID";
	    	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);

			rs = stmt.executeQuery();
			// The fetch size serves only as the list's initial capacity.
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				// Column 1 is the servicing unit ID already known, so every row is read from index
				// 2.
				idx = 2;
				ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBUID));
				deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
    			deliverBU.setSystemUserID(rs.getLong(idx++));
    			deliverBU.setTimestamp(rs.getTimestamp(idx++));
    			deliverBU.setServiceDays(rs.getInt(idx++));
    			long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliverBU.setOrPlantDepartment(new PlantDepartment(id));
					pdPlantDepartment.loadInfo(trans, deliverBU.getOrPlantDepartment());
    			}
    			else {
    				deliverBU.setOrPlantDepartment(null);
    			}
    			//deliverToBU Code, Description, Plant
    			deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
    			deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
    			deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
    			deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
    			deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));
    			al.add(deliverBU);
			}

	    }
	    catch(Exception e){
	   	     ExceptionHandlerServer.handle(e);
	   	}
	    finally{
		   DbUtils.close(rs, stmt);
	    }
	    return al;
	}

	/**
	 * Writes one delivery row under parentID with the session's user and the current time; insert
	 * uses six parameters, update adds the two keys for its WHERE clause.
	 */
	private void insertUpdateORDeliverToBU(Transaction trans, PersistentObject po, long parentID, boolean insert) throws ServerArchipelException{

   		  ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
   		  Connection conn = null;
   		  PreparedStatement stmt = null;
   		  try{
   			  conn = trans.getConnection();
   			  long sysUserID = trans.getSysUserID();
   			  // The insert flag picks the statement; the first six bindings are the same for both.
   			  stmt = conn.prepareStatement((insert)? INSERT_ORDELIVERBU : UPDATE_ORDELIVERBU);
   			  int idx = 1;
   			  stmt.setLong(idx++, parentID);
   			  stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
   			  stmt.setInt(idx++, deliverBU.getServiceDays());
   			  // A department that is absent or has no positive ID is written as NULL.
   			  if ((deliverBU.getOrPlantDepartment() != null) && (deliverBU.getOrPlantDepartment().getID() > 0)) {
   				  stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
   			  }
   			  else {
   				stmt.setNull(idx++, Types.NUMERIC);
   			  }
   			  stmt.setLong(idx++, sysUserID);
   			  stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
   			  if (!insert){
   				  stmt.setLong(idx++, parentID);
   				  stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
   			  }
   			  stmt.execute();

   		  }
   		  catch(Exception ex) {
   		        ExceptionHandlerServer.handle(ex);
   		  }
   		  finally{
   				DbUtils.close(stmt);
   		  }
     }

    /**
     * Deletes the delivery row for one servicing unit and target pair; a missing row is not an
     * error.
     */
    @Override
	public void removeORDeliverToBU(Transaction trans, long orBUID, long deliverToBUID) throws ServerArchipelException {
		    Connection conn = null;
			PreparedStatement stmt = null;
			try {
			    conn = trans.getConnection();
			    stmt = conn.prepareStatement("delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ");
			    stmt.setLong(1, orBUID);
			    stmt.setLong(2, deliverToBUID);

			    stmt.executeUpdate();

		    }
		    catch(Exception ex) {
		        ExceptionHandlerServer.handle(ex);
		    }
		    finally{
		    	DbUtils.close(stmt);
		    }

	}

	/**
	 * Applies each target's flag: 'D' deletes, 'I' inserts, 'U' updates, any other flag is
	 * skipped. A null or empty list deletes only the unit's row pointing to itself, leaving other
	 * stored targets in place.
	 */
	private void storeAllORDeliverToBU(Transaction trans, PersistentObject po) throws ServerArchipelException{
		    BusinessUnit bu = (BusinessUnit) po;
		    	
		    if (((bu.getAllOrDeliverToBU() != null) && (bu.getAllOrDeliverToBU().size() > 0)) ){
		    	
			    Iterator it = bu.getAllOrDeliverToBU().iterator();
			    while (it.hasNext()) {
			    	ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit) it.next();
			    	// A deleted entry is removed by its target's ID.
			    	if (deliverBU.getDbFlag() == 'D')
			    		removeORDeliverToBU(trans, bu.getID(), deliverBU.getDeliverToBU().getID());

			    	if (deliverBU.getDbFlag() == 'I')
			    		insertUpdateORDeliverToBU(trans, deliverBU, bu.getID(), true);

			    	if (deliverBU.getDbFlag() == 'U')
			    		insertUpdateORDeliverToBU(trans, deliverBU, bu.getID(), false);
			    }
		    } else {
		    	
		    	removeORDeliverToBU(trans, bu.getID(), bu.getID());
		    }
	}

    /**
     * Every unit with its plant code and name, unfiltered and unsorted.
     */
    @Override
    public ArrayList getAllBusinessUnits(Transaction trans)  throws ServerArchipelException{

	   	ArrayList dataArray = new ArrayList();
   	     Connection con = trans.getConnection();
   	     PreparedStatement stmt = null;
   	     ResultSet rs = null;
   	     
   	     String sqlStatement = "SELECT B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID, P.CODE, P.NAME " +
					  "FROM BUSINESSUNIT B, PLANT P " +
					  "WHERE B.PLANT_ID = P.PLANT_ID";
   	   	     
   	   	try {
   	   		stmt = con.prepareStatement(sqlStatement);
   	   			
   	   		rs = stmt.executeQuery();
   	   			
   	   		while (rs.next()) {
   	   			BusinessUnit bu = new BusinessUnit();
   	   			bu.setID(rs.getLong(1));
   	   			bu.setCode(rs.getString(2));
   	   			bu.setDescription(rs.getString(3));
   	   			bu.setPlant(new Plant(rs.getLong(4)));
   	   			bu.getPlant().setCode(rs.getString(5));
   	   			bu.getPlant().setName(rs.getString(6));
   	   			dataArray.add(bu);
   	   		}
   	   	} catch (Exception e) {
   	   		ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
   	   	} finally {
   	   		try {
   	   			DbUtils.close(rs, stmt);
   	   		} catch (Exception e) {
   	   			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
   	   		}
   	   	}
   	   		
       	return dataArray;
    }

    /**
     * True when the ORS module is installed; any exception while asking counts as not installed.
     */
    private boolean hasORS(){
		boolean hasORS = false;
		try{
			hasORS = AppServer.getInstance().hasModule("ORS");
		} catch (Exception e) {
			hasORS = false;
		}
		return hasORS;
	}

    
    /**
     * ID, code, description and plant ID of the plant's units, sorted by code.
     */
    @Override
	public ArrayList getAllBusinessUnitsOfPlant(Transaction trans, long plantID)  throws ServerArchipelException{

   	   	ArrayList dataArray = new ArrayList();
   	   	Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n" +
	    					  " FROM businessunit b \n"+
	    					  " WHERE b.plant_id = ? \n"+
	    					  " ORDER BY b.code ";

	   	   	try {
	   	   		stmt = con.prepareStatement(sqlStatement);
	   	   		stmt.setLong(1, plantID);

	   	   		rs = stmt.executeQuery();

	   	   		while (rs.next()) {
	   	   			int index = 1;
	   	   			BusinessUnit bu = new BusinessUnit();
	   	   			bu.setID(rs.getLong(index++));
	   	   			bu.setCode(rs.getString(index++));
	   	   			bu.setDescription(rs.getString(index++));
	   	   			bu.setPlant(new Plant(rs.getLong(index++)));
	   	   			dataArray.add(bu);
	   	   		}
	   	   	} catch (Exception e) {
	   	   		ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
	   	   	} finally {
	   	   		try {
	   	   			DbUtils.close(rs, stmt);
	   	   		} catch (Exception e) {
	   	   			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
	   	   		}
	   	   	}

	       	return dataArray;
	    }

    /**
     * Stores a new SFTP password, encrypted, with the user and time of the change. When
     * oldPassword is given, the previous password, also encrypted, and currentTimestamp are kept
     * too: six parameters then, four otherwise. Returns false after a handled error, and true
     * after the update even when no row matched.
     */
    @Override
    public boolean changePasswordForSFTPAccount(Transaction trans,
            long bu_id,
            String password,
            String oldPassword, Timestamp currentTimestamp)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            if (oldPassword != null) {
                sqlStatement = "update businessunit \n"
                        + "   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? "
                        + "where businessunit_id = ? ";
            } else {
                sqlStatement = "update businessunit \n"
                        + "   set sftppassword = ?, systemuser_id = ?, timestamp = ? "
                        + "where businessunit_id = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            // set each statement parameter, using one-based integer indexes
            int index = 1;

            // Binding order follows the two SQL texts: the old password comes first only in the
            // long form, and the password timestamp only after the new password.
            if (oldPassword != null) {
                stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
            }
            stmt.setString(index++, ABSCripto.encryptPassword(password));
            if (oldPassword != null) {
                stmt.setTimestamp(index++, currentTimestamp);
            }
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, bu_id);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    /**
     * Goes from a distribution point through its department and customer to the customer's
     * activities, and fully loads the processing unit of the first row returned; the query has no
     * ORDER BY, so with several activities the database decides which one.
     */
    public BusinessUnit getBusinessUnitOfDistrPoint(Transaction trans,
            long distrPointID)
            throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "  select ca.processbusinessunit_id "
                    + " from distributionpoint_link dpLink, "
                    + " distributionpoint dp, department d, customer c, "
                    + "   customeractivities ca, businessunit bu  "
                    + "where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n"
                    + "            dp.department_id = d.department_id and\n"
                    + "            d.customer_id = c.customer_id \n"
                    + "           and  dpLink.distributionpoint_id = ? "
                    + " and c.customer_id = ca.customer_id "
                    + "  and ca.processbusinessunit_id = bu.businessunit_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distrPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    load(trans, businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return businessUnit;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;
    }

    /**
     * Units of the plant with all five SFTP and zip fields filled, each fully loaded. Returns null
     * rather than an empty list when the plant has no units, and an empty list when none of them
     * qualifies.
     */
    public ArrayList getBUWithSFTPSettingsFilled(Transaction trans,
            long plant_id)
            throws ServerArchipelException {
        ArrayList arr = new ArrayList();
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            ArrayList allBuPerPlant = getAllBusinessUnitsOfPlant(trans, plant_id);
            if (allBuPerPlant == null || allBuPerPlant.size() == 0) {
                return null;
            }

            String sqlStatement = " select bu.businessunit_id from Businessunit bu\n"
                    + "where bu.sftpprimaryaddress is not null\n"
                    + "  and bu.sftpsecundaryaddress is not null\n"
                    + "  and bu.sftpusername is not null\n"
                    + "  and bu.sftppassword is not null\n"
                    + "  and bu.zippassword is not null\n"
                    + "  and bu.businessunit_id = ? ";

            // One prepared statement is reused, rebinding the unit ID for each unit of the plant.
            stmt = con.prepareStatement(sqlStatement);
            for (Iterator itVar = allBuPerPlant.iterator(); itVar.hasNext();) {
                long id;
                stmt.setLong(1, ((BusinessUnit) itVar.next()).getID());
                rs = stmt.executeQuery();
                while (rs.next()) {
                    id = rs.getLong(1);
                    if (!rs.wasNull()) {
                        businessUnit = new BusinessUnit(id);
                        load(trans, businessUnit);
                        arr.add(businessUnit);
                        // Each ID yields at most one row, so the loop stops after adding the unit.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return arr;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arr;
    }

    /**
     * Returns a unit holding only its ID and merchant ID, or null when the ID does not exist.
     */
    @Override
    public BusinessUnit loadBUforCreditCard(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.merchantid "
                    + "from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                bu.setMerchantId(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);

        }
        return bu;
    }

    /**
     * Units sharing at least one activity with the given unit, including the given unit itself
     * when it has activities; DISTINCT removes repeats.
     */
    public ArrayList getAllBUDefinedForActivity(Transaction trans,
            long buID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            String sqlStatement = "select distinct(bu.businessunit_id), bu.code, bu.description\n"
                    + "from businessunitactivities ba, businessunit bu\n"
                    + "where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n"
                    + "and bu.businessunit_id = ba.businessunit_id\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /**
     * Every unit named as MANAGEDBYBU_ID by at least one stockroom; the query does not involve the
     * session user.
     */
    public ArrayList getAllBUsManagingStockForSysUser(Transaction trans)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            String sqlStatement = "SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
                    + "  FROM BUSINESSUNIT BU, STOCKROOM S "
                    + "  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dataArray;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    @Override
    public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(Transaction trans, long rcID)
            throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Units of the plant of the route control's route, ordered by code; the first, the
            // lowest code, is loaded in full.
            String sqlStatement = " select bu.businessunit_id \n"
                    + "   from plant pl, businessunit bu, route r, routecontrol rc \n"
                    + "  where pl.plant_id = bu.plant_id \n"
                    + "    and r.plant_id = pl.plant_id \n"
                    + "    and rc.route_id = r.route_id \n"
                    + "    and rc.routecontrol_id = ? \n"
                    + "  order by bu.code";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    load(trans, businessUnit);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return businessUnit;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnit;

    }

    /**
     * Division ID and code only; null when the ID does not exist.
     */
    @Override
    public BusinessUnit loadMinimalInfo(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.division_id, bu.code"
                    + " from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                bu.setDivision(new Division(rs.getLong(1)));
                bu.setCode(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);

        }
        return bu;
    }

    /**
     * As loadMinimalInfo, plus the description.
     */
    @Override
    public BusinessUnit loadMinimalInfoWithDescription(Transaction trans, long bu_ID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = " select "
                    + "bu.division_id, bu.code, bu.description"
                    + " from businessunit bu where bu.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bu_ID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(bu_ID);
                bu.setDivision(new Division(rs.getLong(1)));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    /**
     * Units linked to a colour, returned as BusinessUnitsPerColor entries whose ID is the unit ID;
     * it works on the given connection directly, not on a transaction.
     */
    @Override
    public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select bupc.color_id,\n"
                    + "       bupc.businessunit_id,\n"
                    + "       bupc.systemuser_id,\n"
                    + "       bupc.timestamp,\n"
                    + "       bu.code,\n"
                    + "       bu.description\n"
                    + "  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n"
                    + " where bupc.businessunit_id = bu.businessunit_id\n"
                    + " and bupc.color_id = ?";

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, colorID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {

                BusinessUnitsPerColor businessUnitPerColor = new BusinessUnitsPerColor();
                businessUnitPerColor.setColor(new Color(rs.getLong(1)));
                businessUnitPerColor.setID(rs.getLong(2));
                businessUnitPerColor.setSystemUserID(rs.getLong(3));
                businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
                businessUnitPerColor.setCode(rs.getString(5));
                businessUnitPerColor.setDescription(rs.getString(6));

                al.add(businessUnitPerColor);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Minimum-nominal rows of the unit, each tagged with the unit ID.
     */
    public ArrayList getAllScrutinyMinNominal(Transaction trans, long BUID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL "
                    + "FROM SCRUTINYMINNOMINAL SCM "
                    + "WHERE SCM.BUSINESSUNIT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, BUID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {

                ScrutinyMinNominal scm = new ScrutinyMinNominal();
                scm.setBUID(BUID);
                scm.setDelPerWeek(rs.getInt(1));
                scm.setMinNominal(rs.getInt(2));

                al.add(scm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * True when the SCRUTINY module is installed; any exception while asking counts as false.
     */
    private boolean hasSCRUTINY() {
        boolean hasSCRUTINY = false;
        try {
            hasSCRUTINY = (AppServer.getInstance()).hasModule("SCRUTINY");
        } catch (Exception ex) {
            hasSCRUTINY = false;
        }
        return hasSCRUTINY;
    }

    /**
     * Writes each scrutiny entry of the unit; in insert mode each first takes the unit's ID, in
     * update mode the stored ID is used.
     */
    private void createScrutinyNominalBU(Transaction trans, PersistentObject po, boolean insert)
            throws ServerArchipelException {
        BusinessUnit bu = (BusinessUnit) po;
        if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
            for (Iterator it = bu.getBusinessUnitScrutiny().iterator(); it.hasNext();) {
                ScrutinyMinNominal scm = (ScrutinyMinNominal) it.next();
                if (insert) {
                    scm.setBUID(bu.getID());
                }
                insertORUpdateScrutinyNominalBU(trans, scm, insert);
            }
        }
    }

    private void insertORUpdateScrutinyNominalBU(Transaction trans, PersistentObject po, boolean insert)
            throws ServerArchipelException {

        ScrutinyMinNominal scm = (ScrutinyMinNominal) po;
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement(insert ? INSERT_SCRUTINYMINNOMINAL : UPDATE_SCRUTINYMINNOMINAL);

            stmt.setLong(1, scm.getBUID());
            stmt.setInt(2, scm.getDelPerWeek());
            stmt.setInt(3, scm.getMinNominal());

            // Update adds unit and deliveries per week as WHERE keys, parameters 4 and 5.
            if (!insert) {
                stmt.setLong(4, scm.getBUID());
                stmt.setLong(5, scm.getDelPerWeek());
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when the session user's group grants at least one of the two units. If either ID is
     * positive, both are bound into IN (?, ?), a non-positive one included; if neither is, the
     * query only asks whether the user has any unit at all.
     */
    @Override
    public boolean checkBUForUserGroup(Transaction trans, long processBU, long internalBU)
            throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;
        try {
            long sysUserID = trans.getSysUserID();
            Connection con = trans.getConnection();
            String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION "
                    + "from BUSINESSUNIT B,BUSINESSUNITSPERUSERGROUP BB,SYSTEMUSER S "
                    + " where S.SYSTEMUSER_ID = ? "
                    + " and S.USERGROUP_ID = BB.USERGROUP_ID "
                    + " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
            if (processBU > 0 || internalBU > 0) {
                sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";
            }
            sqlStatement += "order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, sysUserID);
            if (processBU > 0 || internalBU > 0) {
                stmt.setLong(2, processBU);
                stmt.setLong(3, internalBU);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
            }
        }
        return ret;
    }

    /**
     * Writes the given password, encrypted, as the SFTP password and changes no other column;
     * returns false after a handled error.
     */
    public boolean updateSFTPPasswordWithOldPassword(Transaction trans,
            long businessUnitID,
            String oldPassword) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update businessunit \n"
                    + "   set sftppassword = ?  "
                    + "where businessunit_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            // set each statement parameter, using one-based integer indexes
            int index = 1;

            stmt.setString(index++, ABSCripto.encryptPassword(oldPassword));
            stmt.setLong(index++, businessUnitID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return true;
    }

    /**
     * Distinct processing units named in the customer's activities.
     */
    public ArrayList getBUsFromCustomerActivities(Transaction trans, long customerID)
            throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            Connection con = trans.getConnection();
            String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n"
                    + "  from customeractivities ca, businessunit bu\n"
                    + " where ca.processbusinessunit_id = bu.businessunit_id\n"
                    + "   and ca.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
            }
        }
        return dataArray;
    }

	 public ArrayList getBUsForResidentialRent(Transaction trans, long customerID, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList dataArray = new ArrayList();
		try {
			Connection con = trans.getConnection();
			// Processing units of the customer's activities for the activity of the product's
			// product group; the subquery must yield a single activity, or the query fails.
			String sqlStatement = 
					"select distinct ca.processbusinessunit_id, \n" + 
					"       bu.code,\n" + 
					"       bu.description\n" + 
					"  from customeractivities ca, \n" + 
					"       businessunit bu\n" + 
					" where ca.processbusinessunit_id = bu.businessunit_id\n" + 
					"   and ca.customer_id = ?\n" + 
					"   and ca.activity_id = (select pg.activity_id\n" + 
					"                           from productgroup pg, product pro\n" + 
					"                          where pg.productgroup_id = pro.productgroup_id\n" + 
					"                            and pro.product_id = ?)\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));

				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession()
					.getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession()
						.getSysUserProfile().getName(), getSession());
			}
		}

		return dataArray;
	}

	/**
	 * True when the unit is the customer's default unit or the processing or invoicing unit of any
	 * of its activities; at least one activity row is needed because CUSTOMERACTIVITIES is joined,
	 * so a customer without activities gives false.
	 */
	public boolean isBusinessUnitForCustomer(Transaction trans, long bu_ID,
			long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		BusinessUnit bu = null;

		try {
			String sqlStatement = "SELECT 1" + "   FROM CUSTOMER C, CUSTOMERACTIVITIES CA "
					+ " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " + "   AND C.CUSTOMER_ID = ? "
					+ "   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);

			rs = stmt.executeQuery();

			if (rs.next() == false)
				return false;
			else
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Distinct processing units of a customer's activities, optionally limited to a given internal
	 * unit, and optionally to activities in which the session's current unit takes part.
	 */
	public ArrayList getProcessingBUsFromCustomerActivities(Transaction trans, long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		// The current unit is read before the try, so a session without a current unit fails here
		// rather than reaching the handler.
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			// The optional clauses and the bindings below test the same conditions, so the
			// placeholder count always matches. Example: customer 5, internalBUID 0, current unit
			// 12, checkDefaultBU true binds 5, 12, 12, 12; with internalBUID 12 the role clause is
			// left out and 5, 12 are bound.
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " +
								  " where ca.processbusinessunit_id = bu.businessunit_id " +
								  "   and ca.customer_id = ? " +
								  (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "" ) +
								  (checkDefaultBU && (internalBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  
								  ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (internalBUID > 0) {
			    stmt.setLong(idx++, internalBUID);
			}
		    if (checkDefaultBU && (internalBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   

			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}

	
	/**
	 * Mirror of the processing list: distinct internal units of the customer's activities,
	 * optionally limited to a processing unit, and to activities involving the current unit when
	 * that unit is not the given processing unit.
	 */
	public ArrayList getInternalBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " +
								  " where ca.internalprocessingbu_id = bu.businessunit_id " +
								  "   and ca.customer_id = ? " +
								  (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "" ) +
								  (checkDefaultBU && (processingBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  								 
								  ;
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) {
			    stmt.setLong(idx++, processingBUID);
			}
		    if (checkDefaultBU && (processingBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   			
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}

	
	/**
	 * Distinct invoicing units of the customer's activities, optionally limited by processing and
	 * internal unit; the current-unit clause is added only when neither given unit is the current
	 * unit.
	 */
	public ArrayList getInvoiceBUsFromCustomerActivities(Transaction trans, long customerID, long processingBUID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		/**
		 * Vecteur pour construire la liste de business units renvoyées
		 */
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description\n" +
					              "  from customeractivities ca, businessunit bu " +
					              " where ca.invoicebusinessunit_id = bu.businessunit_id " +
					              "   and ca.customer_id = ? " +
					              (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "" ) +
					              (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "" ) +
					              (checkDefaultBU && (processingBUID != currentBUID) && (internalBUID != currentBUID) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "")						  								
					              ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) {
			    stmt.setLong(idx++, processingBUID);
			}
			if (internalBUID > 0) {
			    stmt.setLong(idx++, internalBUID);
			}
		    if (checkDefaultBU && (processingBUID != currentBUID) && (internalBUID != currentBUID)) {
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	            stmt.setLong(idx++, currentBUID);
	        }   
			rs = stmt.executeQuery();

			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				int index = 1;
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				dataArray.add(bu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}

	/**
	 * DEPOSITLOCATIONORCONTENTS of the unit, or null when the ID does not exist or the column is
	 * NULL.
	 */
	@Override
	public String getDepositStockLocationForBU(final Transaction trans, final long businessUnitID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
        String result = null;
        try {
            final String sqlStatement = 
                            "SELECT BU.DEPOSITLOCATIONORCONTENTS\n" + 
                            "  FROM BUSINESSUNIT BU\n" + 
                            " WHERE BU.BUSINESSUNIT_ID = ?";
            stmt = con.prepareStatement(sqlStatement); 
            stmt.setLong(1, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next() == true) {
                result = rs.getString(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	
	/*
	 * Get businessUnit category 'Subcontractor' inside plant
	 */
	public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(Transaction trans,int subcontractorValue) throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Units whose plant has SUBCONTRACTOR equal to the given value.
		String sqlStatement = "select bu.businessunit_id, bu.code, bu.description, bu.plant_id " + 
				              "  from businessunit bu " + 
				              " where bu.plant_id in " + 
				              "       (select p.plant_id from plant p where p.subcontractor = ?)"
				              ;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, subcontractorValue);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName(), getSession());
			}
		}
		return dataArray;
	}

	
	/***
	 * return the number of prewash days authorized for the day of week that
	 * corresponds to the given dayID inside the business unit with the
	 * given businessUnitID.
	 */
	public int getPrewashDays(Transaction trans, long businessUnitID, int dayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int prewashDays = 0;
		try {
			// The newest definition starting on or before today applies; only its first row is
			// read.
			final String sqlStatement = 
					 			 " SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4,"
                               + "         B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7 "
                               + " FROM BUPREWASHDAYSDEFINITION B "
                               + " WHERE B.BUSINESSUNIT_ID = ? "
                               + " AND B.STARTDATE <= ? "
                               + " ORDER BY B.STARTDATE DESC ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			if (rs.next()) {
				// dayID 1 to 7 selects PREWASH_DAY1 to PREWASH_DAY7, so 3 reads column 3; any
				// other value gives 0, as does having no definition at all.
				switch (dayID) {
    				case 1: {
    					prewashDays = rs.getInt(1);
    					break;
    				}
    				case 2: {
                        prewashDays = rs.getInt(2);
                        break;
                    }
    				case 3: {
                        prewashDays = rs.getInt(3);
                        break;
                    }
    				case 4: {
                        prewashDays = rs.getInt(4);
                        break;
                    }
    				case 5: {
                        prewashDays = rs.getInt(5);
                        break;
                    }
    				case 6: {
                        prewashDays = rs.getInt(6);
                        break;
                    }
    				case 7: {
                        prewashDays = rs.getInt(7);
                        break;
                    }
    				default: {
    				    prewashDays = 0;
    				    break;
    				}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return prewashDays;
	}

	
	/**
	 * Sets only the unit's invoice period close date; the audit columns are left unchanged.
	 */
	@Override
    public void updateBusinessUnitInvoicePeriodCloseDate(final Transaction trans, final long buId, final Date invoicePeriodCloseDate) throws ServerArchipelException {
	    final Connection con = trans.getConnection();
	    final String sqlStatement = 
	           "update businessunit \n"
              +"   set INVOICEPERIODCLOSEDATE = ? "
	          + " where businessunit_id = ? "
	          ;
	    try {
            // try-with-resources closes the statement; errors go to the handler.
            try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
                stmt.setDate(1, invoicePeriodCloseDate);
                stmt.setLong(2, buId);
                stmt.executeUpdate();
            }
	    } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }	    
	}

    /**
     * Load all business units for the activity with given ID. 
     */
    public ArrayList<BusinessUnit> getAllBUsForActivity(Transaction trans, long activityID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            // Units linked to the activity; with no DISTINCT, duplicate links give duplicate
            // entries.
            String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n"
                                + "  from businessunitactivities ba, businessunit bu\n" 
                                + " where ba.activity_id = ?\n" 
                                + "   and bu.businessunit_id = ba.businessunit_id\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, activityID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int i = 1;
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(i++));
                bu.setCode(rs.getString(i++));
                bu.setDescription(rs.getString(i++));
                dataArray.add(bu);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dataArray;
    }

    
    /**
     * Load all business units together with their plant, division and region codes.
     */
	public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow(Transaction trans) throws ServerArchipelException {
		ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Inner joins drop units whose division, region or plant row is missing; division and
		// region are built with their code only.
		String sqlStatement 
			= "select B.BUSINESSUNIT_ID,\r\n"
			+ "       B.CODE,\r\n"
			+ "       B.DESCRIPTION,\r\n"
			+ "       B.PLANT_ID,\r\n"
			+ "       B.SYSTEMUSER_ID,\r\n"
			+ "       B.TIMESTAMP,\r\n"
			+ "       P.CODE,\r\n"
			+ "       DV.CODE,\r\n"
			+ "       REG.CODE\r\n"
			+ "  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P\r\n"
			+ " where B.DIVISION_ID = DV.DIVISION_ID\r\n"
			+ "   and B.REGION_ID = REG.REGION_ID\r\n"
			+ "   and B.PLANT_ID = P.PLANT_ID\r\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(i++));
				bu.setCode(rs.getString(i++));
				bu.setDescription(rs.getString(i++));
				bu.setPlant(new Plant(rs.getLong(i++)));
				bu.setSystemUserID(rs.getLong(i++));
				bu.setTimestamp(rs.getTimestamp(i++));
				bu.getPlant().setCode(rs.getString(i++));
				bu.setDivision(new Division());
				bu.getDivision().setCode(rs.getString(i++));
				bu.setRegion(new Region());
				bu.getRegion().setCode(rs.getString(i++));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	/**
	 * One entry per repair type, sorted by code, with its description in the given language and a
	 * charged flag that is true when the unit has at least one BUSERVICECHARGEEVENT row for that
	 * type.
	 */
	@Override
	public ArrayList<DTOServiceChargeEvent> getServiceChargeEvents(Transaction trans, long businessUnitID, long languageID) throws ServerArchipelException {
		ArrayList<DTOServiceChargeEvent> events = new ArrayList<DTOServiceChargeEvent>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select RT.REPAIRTYPE_ID, RT.CODE, "
					+ "(select D.DESCRIPTION from REPAIRTYPE_DESC D where D.REPAIRTYPE_ID = RT.REPAIRTYPE_ID and D.LANGUAGE_ID = ?), "
					+ "(select count(*) from BUSERVICECHARGEEVENT E where E.REPAIRTYPE_ID = RT.REPAIRTYPE_ID and E.BUSINESSUNIT_ID = ?) "
					+ "from REPAIRTYPE RT order by RT.CODE");
			stmt.setLong(1, languageID);
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				events.add(new DTOServiceChargeEvent(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getInt(4) > 0));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return events;
	}

	/**
	 * Replaces the unit's charged repair types: all rows are deleted, then one row is inserted per
	 * event marked charged. A null list just clears them.
	 */
	@Override
	public void storeServiceChargeEvents(Transaction trans, long businessUnitID, ArrayList<DTOServiceChargeEvent> events) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from BUSERVICECHARGEEVENT where BUSINESSUNIT_ID = ?");
			stmt.setLong(1, businessUnitID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = trans.getConnection().prepareStatement("insert into BUSERVICECHARGEEVENT (BUSINESSUNIT_ID, REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			// One timestamp for the whole batch, so every inserted row shows the same time.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (events != null) {
				for (DTOServiceChargeEvent event : events) {
					if (!event.isCharged())
						continue;
					stmt.setLong(1, businessUnitID);
					stmt.setLong(2, event.getID());
					stmt.setLong(3, trans.getSysUserID());
					stmt.setTimestamp(4, now);
					stmt.executeUpdate();
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
