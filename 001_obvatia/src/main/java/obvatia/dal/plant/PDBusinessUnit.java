package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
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

/**
 * Persistence delegate for business units.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit
{
    /**
     * Deletes every activity row of one business unit, keyed only by BUSINESSUNIT_ID.
     */
    private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
    /**
     * Each filter starts with "and", so it can only be appended after an existing where clause.
     */
    private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
    /**
     * Needs INVOICEFREQUENCY in the from clause. A nonzero INVOICEFREQUENCYNUMBER separates these
     * rows from consigFilter2, which takes the same document type with a number of 0.
     */
    private static final String invoiceFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0";
    private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";
    /**
     * Same join as invoiceFilter2 but with INVOICEFREQUENCYNUMBER=0, so the two filters never
     * select the same row.
     */
    private static final String consigFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER=0";
    private static final String statementFilter = "and a.DOCUMENTTYPE=2";
    private static final String clientInvoiceFilter = "and a.DOCUMENTTYPE=3";

    public PDBusinessUnit()
    {
        // The column order here must match, one for one, the binding order in create(). Inserting
        // a column anywhere means shifting every later bind call and the getParams count.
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

        // Result columns are read by position, so this order is the contract for whoever maps the
        // result set. Keep it aligned with CREATE and STORE.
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

        // The trailing where placeholder comes after all set placeholders, so the business unit id
        // is bound twice: once as the new value and once as the key.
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

        // Deletes only the BUSINESSUNIT row. Related rows such as BUSINESSUNITACTIVITIES have a
        // separate statement.
        REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
    }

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

    private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT( ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID,TIMESTAMP ) values ("
            + getParams( 6 ) + ") ";
    /**
     * The where clause uses the old key pair and the set clause the new one, so an update can move
     * a row to a different business unit pair.
     */
    private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set ORBUSINESSUNIT_ID=?, DELIVERTOBUSINESSUNIT_ID=?, SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
    private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";
    private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
            + getParams( 3 ) + ") ";
    /**
     * Like UPDATE_ORDELIVERBU: the old BUSINESSUNIT_ID and DELIVERIESPERWEEK identify the row, so
     * both key columns can be rewritten.
     */
    private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set BUSINESSUNIT_ID = ?, DELIVERIESPERWEEK = ?, MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";

    @Override
    public long getPlantIdForBusinessUnitId( Transaction trans, long businessUnitId ) throws ServerArchipelException
    {
        // -1 is the "not found" value, returned for a non-positive id, for no matching row, and
        // whenever no row value was read.
        long plantId = -1;

        // Ids of zero or below skip the query entirely and return -1.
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
            // Only the first row is read; one row is expected per business unit id.
            if( rs.next() )
                plantId = rs.getLong( 1 );
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            // Only the result set and statement are closed. The connection belongs to the
            // transaction and stays open.
            DbUtils.close( rs, stmt );
        }
        return plantId;
    }

    @Override
    protected void actionsBeforeCreatePO( Transaction trans, BusinessUnit obj ) throws ServerArchipelException
    {
        // Prefixes are checked before the insert runs, so a rejected prefix never reaches
        // create().
        checkBUNoteNumberPrefix( trans, obj );
    }

    @Override
    public long create( Connection conn, PreparedStatement stmt, BusinessUnit obj, long sysUserID ) throws Exception
    {
        BusinessUnit bu = obj;
        long id = 0;
        int ndx = 1;

        // --- Business Unit
        id = getTableNextID( conn, "BUSINESSUNIT" );
        // The id goes into slot 1 directly, and ndx is then stepped to 2 so the remaining binds
        // follow the CREATE column order.
        stmt.setLong( 1, id );
        ++ndx;
        stmt.setString( ndx++, bu.getCode() );
        stmt.setString( ndx++, bu.getDescription() );
        stmt.setString( ndx++, bu.getPackNoteNumberPrefix() );
        // Division, region and plant are dereferenced without a null check, so all three must be
        // set before create.
        stmt.setLong( ndx++, bu.getDivision().getID() );
        stmt.setLong( ndx++, bu.getRegion().getID() );
        stmt.setLong( ndx++, sysUserID );
        // The row timestamp comes from the server clock at insert time, not from the object.
        stmt.setTimestamp( ndx++, new Timestamp( System.currentTimeMillis() ) );
        stmt.setLong( ndx++, bu.getPlant().getID() );
        // For these nine prefixes an empty string is stored as NULL. The later prefixes, such as
        // client del note and pick list, are stored exactly as given.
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
        // Lengths are bound as bytes, so each must fit -128..127.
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
        // Optional references are stored as NULL when absent. Otherwise only their id is written.
        if ( bu.getLabelLayoutActiveStock() != null ) stmt.setLong( ndx++, bu.getLabelLayoutActiveStock().getID() );
        else stmt.setNull( ndx++, java.sql.Types.NUMERIC );
        stmt.setString( ndx++, bu.getCurrentBatchNo() );
        stmt.setString( ndx++, bu.getClientDelNoteNumberPrefix() );
        stmt.setByte( ndx++, bu.getClientDelNoteNumberLength() );
        //Client Invoices
        stmt.setString( ndx++, bu.getClientInvoiceNumberPrefix() );
        stmt.setByte( ndx++, bu.getClientInvoiceNumberLength() );
        stmt.setString( ndx++, bu.getProteusLaundryCode() );
        // The flag is stored as an int exactly as the object holds it.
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
        // The boolean is persisted as 1 or 0.
        stmt.setInt( ndx++, bu.isOrServicingBU() ? 1 : 0 );
        // The zip password, SFTP username, SFTP password and both SFTP addresses all pass through
        // ABSCripto.encryptPassword, so the loading side must reverse it for each of these
        // columns.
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
        // OLDPASSWORD is encrypted the same way as the other credential columns.
        stmt.setString( ndx++, ABSCripto.encryptPassword( bu.getOldPassword() ) );
        // A missing password timestamp is stored as a typed NULL.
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
        // A reason id of zero or below counts as "none" and is stored as NULL, not as 0.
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
        // The close date is passed as is. A null here goes straight to the driver.
        stmt.setDate( ndx++, bu.getInvoicePeriodCloseDate() );
        // Executes the prepared insert. The statement itself is owned and closed by the caller.
        stmt.execute();

        return id;
    }

}
