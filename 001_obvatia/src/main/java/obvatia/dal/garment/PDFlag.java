/*
 * Reads and writes garment flags in the FLAG table, together with their descriptions in FLAG_DESC,
 * per-plant sort addresses, sounds, default reason codes and automatic-flag information. The
 * constructor builds the CREATE, LOAD, STORE and REMOVE statements, and create, loadInfo and store
 * bind their parameters in matching order. readDataIntoObject decodes the shared TABLE_FIELDS
 * column list, and loadDetails then fills the related objects that were left as bare ids. The
 * actionsBefore and actionsAfter hooks create a new sound before the flag row is written and save
 * the sort address once the flag id exists. The remaining queries build flag lists for dialogs,
 * plants, the web application, PDA export and garment dispensing; most use a caller's Transaction,
 * a few open and release their own, and many depend on the session's current plant and language.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Sound;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dto.id.ItemDispenseFlagDTO;
import obvatia.dto.ra.FlagDTO;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Flag persistence
 */
@Repository
public class PDFlag extends PersistenceDelegate<Flag> implements IPDFlag
{
    /** {@inheritDoc} */
    @Override
    public void store(Connection conn, PreparedStatement stmt, Flag obj, long sysUserID) throws Exception
    {
        // Binds the twenty SET values of the STORE statement in column order, then the flag id
        // again for its WHERE clause, so 21 placeholders in all. Booleans are written as "Y" or
        // "N", and a missing sound or default reason code becomes a NUMERIC null instead of an id.
        // The timestamp comes from the server clock at bind time, not from the flag object, so
        // every store refreshes it.
        Flag flag = obj;
        int col = 1;

        stmt.setLong( col++, flag.getID() );
        stmt.setShort( col++, flag.getFlagType() );
        stmt.setString( col++, flag.getCode() );
        stmt.setShort( col++, flag.getPriority() );
        stmt.setString( col++, flag.getColor() );
        stmt.setString( col++, flag.isIncludeInCompletnessCheck() ? "Y" : "N" );
        stmt.setLong( col++, sysUserID );
        stmt.setTimestamp( col++, new Timestamp( System.currentTimeMillis() ) );
        if ( flag.getSound() == null )
        {
            stmt.setNull( col++, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( col++, flag.getSound().getID() );
        }
        stmt.setString( col++, flag.isShowAlways() ? "Y" : "N" );

        stmt.setString( col++, flag.isExportToGarmentDispenser() ? "Y" : "N" );
        stmt.setString( col++, flag.getExportGDCode() );
        stmt.setString( col++, flag.isUseInWebApplication() ? "Y" : "N" );
        stmt.setString( col++, flag.isExportToPDA() ? "Y" : "N" );
        stmt.setString( col++, flag.isPrintOnWashList() ? "Y" : "N" );
        stmt.setString( col++, flag.isRecallItemsFromGD() ? "Y" : "N" );
        stmt.setString( col++, flag.isAssignFlagCancelScan() ? "Y" : "N" );

        if ( flag.getDefaultReasonCode() == null )
        {
            stmt.setNull( col++, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( col++, flag.getDefaultReasonCode().getID() );
        }

        stmt.setString( col++, flag.isProhibitDelivery() ? "Y" : "N" );
        stmt.setInt( col++, flag.getTransfer() );

        stmt.setLong( col++, obj.getID() ); // WHERE
        // An update that matches no row means no flag has this id; it is raised as an SQLException
        // carrying ExceptionHandlerServer.NO_DATA_FOUND, and because it is thrown before the
        // description step, no descriptions are written for a missing flag.
        int rows = stmt.executeUpdate();
        if ( rows == 0 )
        {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }

        // Description
        pdDescriptionObject.storeDescriptions( conn, flag.getID(), sysUserID, flag.getAllDescriptions() );
    }

    /**
     * Retrieves information of flags
     * 
     * @param trans the transaction
     * @param sc selection criteria
     * @return the list of flags
     * @throws ServerArchipelException any errors
     */
    @Override
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
    {
        // The WHERE clause combines the generic criteria from getSQLWhere with hand-built clauses
        // for three pseudo fields that are not FLAG columns. Each pseudo condition is read and
        // then removed from sc before getSQLWhere runs, otherwise it would be turned into a column
        // filter. Every returned row then triggers further lookups on the same transaction for
        // sort address, descriptions, sound, reason code and, optionally, the attached automatic
        // flag.
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlWhereStatement = null;
        boolean onlyNonAutoFlags = false;
        boolean selectAutoFlag = false;
        try
        {
            // this condition is not a flag property, so it is removed from the criteria
            if ( sc != null && sc.getConditionForField( "selectAutoFlag" ) != null )
            {
                // This only records the request; the attached automatic flag is fetched per row at
                // the end of the loop, and only when excludeNoSelectableAutoFlags was not also
                // given.
                selectAutoFlag = true;
                sc.removeCondition( "selectAutoFlag", 1, "null", 9 );
            }

            // The column order here fixes the read order in the loop and differs from
            // TABLE_FIELDS: showalways comes before sound_id, and the automatic-flag subquery
            // comes before prohibitdelivery and transfer. min(selectable) is null when the flag
            // has no automaticflag row, and is 'N' whenever any of its rows is 'N', because 'N'
            // sorts before 'Y'.
            String sqlStatement = "SELECT FLAG_ID, " +
                "FLAGTYPE, CODE, PRIORITY, COLOR, " +
                " INCLUDEINCOMPLETNESSCHECK, SYSTEMUSER_ID" +
                ", TIMESTAMP, showalways, sound_id" +
                ",  EXPORTTOGARMENTDISPENSER,EXPORTGDCODE,USEINWEBAPPLICATION, EXPORTTOPDA" +
                ", SHOWONWASHLIST " +
                " , RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN" +
                ", DEFAULTREASONCODE_ID " +
                ", (select min(selectable) from automaticflag where automaticflag.flag_id = FLAG.flag_id)" +
                ", prohibitdelivery, transfer " +
                " FROM FLAG ";

            // Optionally exclude not selectable autoflags
            if ( sc != null && sc.getConditionForField( "excludeNoSelectableAutoFlags" ) != null )
            {
                // Keeps flags that have no automaticflag row at all, plus automatic flags whose
                // rows are all selectable.
                sqlWhereStatement = "  NOT EXISTS (SELECT * FROM AUTOMATICFLAG AF " +
                    " WHERE AF.FLAG_ID = FLAG.FLAG_ID AND" +
                    "   AF.SELECTABLE = 'N' ) ";

                onlyNonAutoFlags = true;
                sc.removeCondition( "excludeNoSelectableAutoFlags", 1, "null", 9 );
            }

            String sqlWhere;
            SelectionCriteria.ConditionObject co = null;
            if ( sc != null )
            {
                // filtering by possible dialog
                co = sc.getConditionForField( "plantFlagOptionsDefinedForPlant" );
                if ( co != null )
                {
                    // The plant id is written into the SQL text, so doBindVariables later only
                    // sees the placeholders produced by getSQLWhere. relOperator 1 yields EXISTS,
                    // keeping flags that have plant flag options for that plant; any other
                    // operator yields NOT EXISTS. For example, plant 7 with relOperator 1 adds
                    // "EXISTS (... PFO.PLANT_ID = 7)".
                    long plantID = (Long) co.value;
                    // When an earlier custom clause exists the new one is joined with AND;
                    // otherwise the string is started as empty, because concatenating onto a null
                    // String in Java would produce the text "null".
                    sqlWhereStatement = ( sqlWhereStatement == null ) ? "" : sqlWhereStatement + " AND ";
                    sqlWhereStatement += ( co.relOperator == 1 ) ? " "
                                                                : " NOT ";
                    sqlWhereStatement +=
                        " EXISTS (SELECT PFO.DIALOG_ID FROM PLANTFLAGOPTIONS PFO " +
                            "                 WHERE PFO.FLAG_ID = FLAG.FLAG_ID AND " +
                            "                       PFO.PLANT_ID = " + plantID + ") ";

                    sc.removeCondition( co );
                }
            }

            // Returns null when no generic conditions remain, which is the case when sc is null or
            // held only the pseudo fields removed above.
            sqlWhere = getSQLWhere( sc );
            if ( sqlWhere != null )
            {
                // Generic criteria come first; the custom clauses are then joined with AND, or
                // open the WHERE themselves when there are no generic criteria. For example, with
                // only excludeNoSelectableAutoFlags the statement ends in "FROM FLAG WHERE NOT
                // EXISTS (...)".
                sqlStatement = sqlStatement.concat( " WHERE " + sqlWhere );
            }
            if ( sqlWhereStatement != null )
            {
                if ( sqlWhere != null )
                {
                    sqlStatement += " AND " + sqlWhereStatement;
                }
                else
                {
                    sqlStatement += " WHERE " + sqlWhereStatement;
                }
            }

            stmt = conn.prepareStatement( sqlStatement );
            // Only the generic part contains placeholders, so binding is skipped when getSQLWhere
            // returned null; the custom clauses carry literal values.
            if ( sqlWhere != null )
            {
                doBindVariables( stmt, sc );
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the initial capacity of the list; the list still grows with
            // every row added.
            al = new ArrayList( rs.getFetchSize() );
            while ( rs.next() )
            {
                Flag flag;
                int col = 1;

                long id = rs.getLong( col++ );
                flag = new Flag( id );
                flag.setFlagType( rs.getShort( col++ ) );
                flag.setCode( rs.getString( col++ ) );
                flag.setPriority( rs.getShort( col++ ) );

                // SortAddress
                flag.setSortAddress( pdSortAddressFlag.getSortAddress( trans, id ) );

                flag.setColor( rs.getString( col++ ) );
                flag.setIncludeInCompletnessCheck( rs.getString( col++ ).equals( "Y" ) );
                flag.setSystemUserID( rs.getLong( col++ ) );
                flag.setTimestamp( rs.getTimestamp( col++ ) );
                flag.setShowAlways( rs.getString( col++ ).equals( "Y" ) );
                // getLong returns 0 for a SQL null, so wasNull is what tells a missing sound from
                // an id; the same id variable is reused later for the reason code.
                id = rs.getLong( col++ );
                if ( rs.wasNull() )
                {
                    flag.setSound( null );
                }
                else
                {
                    flag.setSound( new Sound( id ) );
                }

                // Description
                flag.setAllDescriptions( pdDescriptionObject.loadDescriptions( conn, flag.getID() ) );

                if ( flag.getSound() != null )
                {
                    // Only the sound id comes from this row; pdSound.load fills the rest of the
                    // Sound within the same transaction.
                    pdSound.load( trans, flag.getSound() );
                }

                flag.setExportToGarmentDispenser( rs.getString( col++ ).equals( "Y" ) );
                flag.setExportGDCode( rs.getString( col++ ) );

                flag.setUseInWebApplication( rs.getString( col++ ).equals( "Y" ) );
                flag.setExportToPDA( rs.getString( col++ ).equals( "Y" ) );
                flag.setPrintOnWashList( rs.getString( col++ ).equals( "Y" ) );

                flag.setRecallItemsFromGD( rs.getString( col++ ).equals( "Y" ) );

                flag.setAssignFlagCancelScan( rs.getString( col++ ).equals( "Y" ) );

                // Default ReasonCode
                id = rs.getLong( col++ );
                if ( rs.wasNull() )
                {
                    flag.setDefaultReasonCode( null );
                }
                else
                {
                    flag.setDefaultReasonCode( new ReasonCode( id ) );
                    // Here the default reason code is loaded in full, whereas readDataIntoObject
                    // leaves it as an id-only object for loadDetails to fill.
                    pdReasonCode.loadInfo( trans, flag.getDefaultReasonCode() );
                }

                // AutoFlag info
                String selectable = rs.getString( col++ );
                // wasNull checks the min(selectable) subquery: a value means at least one
                // automaticflag row exists, so the flag is automatic, and it is marked not
                // selectable when that minimum is 'N'.
                if ( !rs.wasNull() )
                {
                    flag.setAutoFlag( true );
                    flag.setAutoNotSelectableFlag( selectable.equals( "N" ) );
                }
                else
                {
                    flag.setAutoFlag( false );
                    flag.setAutoNotSelectableFlag( false );
                }

                flag.setProhibitDelivery( rs.getString( col++ ).equals( "Y" ) );
                flag.setTransfer( rs.getInt( col++ ) );

                // The attached automatic flag costs one more query per row, so it is loaded only
                // when selectAutoFlag was requested and the list was not limited by
                // excludeNoSelectableAutoFlags.
                if ( !onlyNonAutoFlags && selectAutoFlag )
                {
                    flag.setAttachedAutoFlag( getAttachedAutoFlag( trans, flag.getID() ) );
                }

                al.add( flag );
            }
        }
        catch ( SQLException e )
        {
            // Statement and result set are closed in finally either way; if the handler returns
            // normally, whatever al holds at that point is returned.
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );

        }
        return al;
    }

    /**
     * Retrieves all NON automatic flags.
     * The flagID is used to specify if an autoflag with the same ID
     * should be included into resultset
     * 
     * @param trans the transaction
     * @param sc selection criteria
     * @param flagID the flag identifier
     * @return the list of flag
     * @throws ServerArchipelException any errors
     */
    @Override
    public ArrayList getNoAutomaticFlagCollection(Transaction trans, SelectionCriteria sc, long flagID)
            throws ServerArchipelException
    {
        // The first placeholder is always flagID, so generic criteria are bound from index 2. A
        // flag is excluded when it appears in AUTOMATICFLAG, unless its id equals flagID, and also
        // when a detail row of an active treatment check scheme references it. For example, with
        // flagID 12, automatic flag 12 stays in the list while automatic flag 15 is dropped. Only
        // id, type, code and descriptions are filled.
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {

            String sqlStatement = "SELECT " +
                "FLAG.FLAG_ID, FLAG.FLAGTYPE, FLAG.CODE " +
                "  FROM FLAG WHERE " +
                "  (" + "FLAG.FLAG_ID NOT IN " +
                "(SELECT AUTOMATICFLAG.FLAG_ID FROM AUTOMATICFLAG " +
                " WHERE AUTOMATICFLAG.FLAG_ID <> ?))" +
                // EXCLUDE ALL FLAGS WHICH ARE DEFINED IN ACTIVE TREATMENT CHECK SCHEMES
                "AND (FLAG.FLAG_ID NOT IN\n" +
                "  (SELECT F.FLAG_ID\n" +
                "  FROM FLAG F,\n" +
                "    TREATMENTCHECKSCHEMEDETAIL tcsd, treatmentcheckscheme t\n" +
                "  WHERE tcsd.flag_id = f.flag_id\n" +
                "  and t.treatmentcheckscheme_id = tcsd.treatmentcheckscheme_id\n" +
                "  and t.active = \'Y\'\n" +
                "  ))";

            String sqlWhere = getSQLWhere( sc );
            if ( sqlWhere != null )
            {
                // Appended with AND because the base statement already has its WHERE clause.
                sqlStatement = sqlStatement.concat( "AND " + sqlWhere );
            }

            stmt = conn.prepareStatement( sqlStatement );

            stmt.setLong( 1, flagID );
            if ( sqlWhere != null )
            {
                doBindVariables( 2, stmt, sc );
            }

            rs = stmt.executeQuery();
            al = new ArrayList( rs.getFetchSize() );
            while ( rs.next() )
            {
                Flag flag;
                int col = 1;

                long id = rs.getLong( col++ );
                flag = new Flag( id );
                flag.setFlagType( rs.getShort( col++ ) );
                flag.setCode( rs.getString( col++ ) );

                // Description
                flag.setAllDescriptions( pdDescriptionObject.loadDescriptions( conn, flag.getID() ) );
                al.add( flag );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return al;
    }

    /**
     * Returns the dialog with the FLAGOPTIONS
     * 
     * @param flagType - type of the FLAG
     * @return ALARRAY with the FLAGOPTIONS
     * @throws ServerArchipelException in case of some error
     */
    public ArrayList getAllDialogsForFlag(short flagType) throws ServerArchipelException
    {
        new SelectionCriteria();
        Transaction trans = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try
        {
            // Unlike the methods that receive a Transaction, this one obtains its own transaction
            // from the session and releases it in finally.
            trans = TransactionManager.getInstance().getTransaction( getSession() );
            conn = trans.getConnection();
            String sqlStatement = "SELECT FLAG_ID, " +
                "FLAGOPTIONS.DIALOG_ID, SHOW, REMOVE, SELECTABLE, CONFIRM, " + " FLAGOPTIONS.SYSTEMUSER_ID, FLAGOPTIONS.TIMESTAMP, ASKACCEPT " +
                " FROM FLAGOPTIONS, DIALOGS " + " WHERE FLAGOPTIONS.DIALOG_ID=DIALOGS.DIALOG_ID AND ";
            // flagType picks which DIALOGS column must be 'Y': 1 GARMENTSCAN, 2 ORPACKSCAN, 3
            // CONTAINERSCAN, 4 RESIDENTIALITEMSCAN.
            switch ( flagType )
            {
                case 1:

                    sqlStatement = sqlStatement.concat( " GARMENTSCAN='Y'" );
                    break;

                case 2:

                    sqlStatement = sqlStatement.concat( " ORPACKSCAN='Y'" );
                    break;

                case 3:

                    sqlStatement = sqlStatement.concat( " CONTAINERSCAN='Y'" );
                    break;

                case 4:

                    sqlStatement = sqlStatement.concat( " RESIDENTIALITEMSCAN='Y'" );
                    break;
                default:
                    break;
            }

            stmt = conn.prepareStatement( sqlStatement );
            rs = stmt.executeQuery();
            al = new ArrayList( rs.getFetchSize() );
            while ( rs.next() )
            {
                // Column 1 is FLAG_ID, so each FlagOptions is built on the flag id, its dialog is
                // loaded by id, and the Y/N columns are compared with "Y".equals, which turns null
                // or any other value into false.
                long id = rs.getLong( 1 );
                FlagOptions flagOptions = new FlagOptions( id );
                flagOptions.setDialogs( new Dialogs( rs.getLong( 2 ) ) );
                pdDialogs.loadInfo( trans, flagOptions.getDialogs() );
                flagOptions.setShow( "Y".equals( rs.getString( 3 ) ) );
                flagOptions.setRemove( "Y".equals( rs.getString( 4 ) ) );
                flagOptions.setSelectable( "Y".equals( rs.getString( 5 ) ) );
                flagOptions.setConfirm( "Y".equals( rs.getString( 6 ) ) );
                flagOptions.setSystemUserID( rs.getLong( 7 ) );
                flagOptions.setTimestamp( rs.getTimestamp( 8 ) );
                flagOptions.setAskAccept( "Y".equals( rs.getString( 9 ) ) );
                al.add( flagOptions );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
            TransactionManager.getInstance().releaseTransaction( trans );
        }
        return al;
    }

    /**
     * Get all flags of given flagType which are selectable on given Dialog
     * 
     * @param flagType Type of flag
     * @param dialogCode dialog code
     * @param selectable selectable YES/NO
     * @param getAllDialogsWhereSelectable whether to load PlantFlag/FlagOptions
     * @return flags if it is selectable in Dialog.
     * @throws ServerArchipelException any errors
     */
    @Override
    public ArrayList getAllSelectableFlagsForDialog(short flagType, String dialogCode, boolean selectable,
            boolean getAllDialogsWhereSelectable) throws ServerArchipelException
    {
        // Wraps the single code in a one-element list and delegates, so both overloads share one
        // query and one binding scheme.
        ArrayList dialogCodes = new ArrayList();
        dialogCodes.add( dialogCode );
        return getAllSelectableFlagsForDialog( flagType, dialogCodes, selectable, getAllDialogsWhereSelectable );
    }

    /**
     * Get all flags of given flagType which are selectable on given Dialog
     * 
     * @param flagType Type of flag
     * @param dialogCode dialog code
     * @param selectable selectable YES/NO
     * @param getAllDialogsWhereSelectable whether to load PlantFlag/FlagOptions
     * @return flags if it is selectable in Dialog.
     * @throws ServerArchipelException any errors
     */
    @Override
    public ArrayList getAllSelectableFlagsForDialog(short flagType, ArrayList dialogCode, boolean selectable,
            boolean getAllDialogsWhereSelectable) throws ServerArchipelException
    {
        new SelectionCriteria();
        Transaction trans = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // size sets how many placeholders each IN list gets; the two binding loops below bind one
        // code per placeholder in each branch, so the list must keep the same length until binding
        // is done.
        int size = dialogCode.size();

        try
        {
            trans = TransactionManager.getInstance().getTransaction( getSession() );
            conn = trans.getConnection();
            // Two branches are combined with UNION. Branch 1, record type 1, takes global
            // FLAGOPTIONS rows but skips a dialog when the current plant has PLANTFLAGOPTIONS for
            // that flag and dialog, so plant settings replace the global ones dialog by dialog.
            // Branch 2, record type 2, takes the current plant's PLANTFLAGOPTIONS rows. Both drop
            // automatic flags having a non-selectable row, and "order by 2" sorts by flag_id, the
            // second select column.
            String sqlStatement = "select 1, " +
                TABLE_FIELDS +
                ", (select fd.description from flag_desc fd where fd.flag_id = flag.flag_id and fd.language_id = ?) " +
                "from flag, flagoptions o, dialogs d " +
                "where flag.flagtype = ? and " +
                "      flag.flag_id = o.flag_id and " +
                "      o.selectable = ? and " +
                "      o.dialog_id = d.dialog_id and " +
                "      d.code in (" +
                getParams( size ) + ")" +
                "      and not exists (select af.automaticflag_id from automaticflag af " +
                "                      where af.flag_id = flag.flag_id and af.Selectable = 'N') " +
                "      and not exists (select pfo.flag_id from plantflagoptions pfo \n" +
                "                      where pfo.plant_id = ? and \n" +
                "                            pfo.flag_id = flag.flag_id and \n" +
                "                            pfo.dialog_id = d.dialog_id) \n" +
                "UNION \n" +
                "select 2, " +
                TABLE_FIELDS +
                ", (select fd.description from flag_desc fd where fd.flag_id = flag.flag_id and fd.language_id = ?) " +
                "from flag, plantflagoptions o, dialogs d \n" +
                "where flag.flagtype = ? \n" +
                "      and flag.flag_id = o.flag_id \n" +
                "      and o.selectable = ? \n" +
                "      and o.dialog_id = d.dialog_id \n" +
                "      and d.code in (" +
                getParams( size ) +
                ")" +
                "      and o.plant_id = ? \n" +
                "      and not exists (select af.automaticflag_id from automaticflag af \n" +
                "                      where af.flag_id = flag.flag_id and af.Selectable = 'N')" +
                " order by 2 ";
            stmt = conn.prepareStatement( sqlStatement );
            int idx = 1;
            // Needs a current business unit with a plant and a current language on the session;
            // both ids are bound in each branch.
            long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            long langID = getSession().getCurrentLanguage().getID();
            // first select
            stmt.setLong( idx++, plantID );
            stmt.setLong( idx++, langID );
            stmt.setShort( idx++, flagType );
            stmt.setString( idx++, selectable ? "Y"
                                             : "N" );
            for ( int i = 0; i < dialogCode.size(); i++ )
            {
                stmt.setString( idx++, (String) dialogCode.get( i ) );
            }
            stmt.setLong( idx++, plantID );

            // second select
            stmt.setLong( idx++, plantID );
            stmt.setLong( idx++, langID );
            stmt.setShort( idx++, flagType );
            stmt.setString( idx++, selectable ? "Y"
                                             : "N" );
            for ( int i = 0; i < dialogCode.size(); i++ )
            {
                stmt.setString( idx++, (String) dialogCode.get( i ) );
            }
            stmt.setLong( idx++, plantID );

            rs = stmt.executeQuery();
            al = new ArrayList( rs.getFetchSize() );
            while ( rs.next() )
            {
                idx = 1;
                // Column 1 is the branch marker and column 2 the flag id; readDataIntoObject
                // starts at column 3 and returns the index just past transfer, which is where the
                // description column sits.
                int recType = rs.getInt( idx++ );
                long id = rs.getLong( idx++ );
                Flag flag = new Flag( id );
                idx = readDataIntoObject( rs, flag, idx );
                // Only the description in the session language from this row is attached here,
                // without a separate descriptions query per flag.
                flag.addDescription( new DescriptionObject( 'X',
                        getSession().getCurrentLanguage(), rs.getString( idx++ ) ) );

                // The flag options are read from the same source as the row's branch: FlagOptions
                // for record type 1, and PlantFlagOptions limited to the current plant for type 2.
                if ( getAllDialogsWhereSelectable )
                {
                    try
                    {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition( "selectable", 1, "Y", 9 );
                        sc.addCondition( "flag_id", 1, Long.valueOf( id ), 9 );

                        // load the flag options or the plant flag options where the flag is selectable
                        ArrayList allDialogs = null;
                        if ( recType == 1 )
                        {
                            allDialogs = pdFlagOptions.getCollection( trans, sc );
                        }
                        else
                        {
                            sc.addCondition( "PLANT", 1, Long.valueOf( plantID ), 9 );
                            allDialogs = pdPlantFlagOptions.getCollection( trans, sc );
                        }
                        flag.setAllFlagOptions( allDialogs );
                    }
                    catch ( Exception ex )
                    {
                        // A failure while loading flag options is only logged, so the flag is
                        // still added to the list without them instead of the whole query failing.
                        ExceptionHandlerServer.handleWithLogOnly( ex, "Cannot load dialogs for flag " + flag.getCode() );
                    }
                }

                al.add( flag );
            }
        }
        catch ( SQLException e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
            TransactionManager.getInstance().releaseTransaction( trans );
        }
        return al;
    }

    /** {@inheritDoc} */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, Flag obj) throws Exception
    {
        // Binds the LOAD parameters: first the current plant id for the sort address subquery in
        // TABLE_FIELDS, or -1 when the session has no business unit or plant, then the flag id.
        // Only the result set is closed here; the statement is passed in by the caller.
        Flag flag = obj;
        int col = 1;

        if ( getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null )
        {
            stmt.setLong( col++, getSession().getCurrentBusinessUnit().getPlant().getID() );
        }
        else
        {
            stmt.setLong( col++, -1 );
        }
        stmt.setLong( col++, flag.getID() );
        ResultSet rs = null;
        try
        {
            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                // column 1 is the flag id
                readDataIntoObject( rs, flag, 2 );
                flag.setAllDescriptions( pdDescriptionObject.loadDescriptions( conn, flag.getID() ) );
            }
            else
            {
                // No row for this id is reported as NO_DATA_FOUND, the same signal store uses for
                // a missing flag.
                throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
            }
        }
        finally
        {
            DbUtils.close( rs );
        }
    }

    /** {@inheritDoc} */
    @Override
    public int readDataIntoObject(ResultSet rs, Flag obj, int col) throws SQLException
    {
        // Reads the TABLE_FIELDS columns that follow flag_id, in their fixed order, starting at
        // col, and returns the index just past transfer so callers can read columns appended after
        // TABLE_FIELDS. Called with 2 it reads 21 columns and returns 23. Sound and default reason
        // code are set as id-only objects for loadDetails to complete.
        Flag flag = obj;
        flag.setFlagType( rs.getShort( col++ ) );
        flag.setCode( rs.getString( col++ ) );
        flag.setPriority( rs.getShort( col++ ) );
        flag.setColor( rs.getString( col++ ) );
        flag.setIncludeInCompletnessCheck( rs.getString( col++ ).equals( "Y" ) );
        flag.setSystemUserID( rs.getLong( col++ ) );
        flag.setTimestamp( rs.getTimestamp( col++ ) );
        // A sound id of 0 is treated the same as a null column, because getLong yields 0 for SQL
        // null; the same column is read twice, so col is advanced once afterwards.
        if ( rs.getLong( col ) == 0 )
        {
            flag.setSound( null );
        }
        else
        {
            flag.setSound( new Sound( rs.getLong( col ) ) );
        }
        col++;
        flag.setShowAlways( rs.getString( col++ ).equals( "Y" ) );

        flag.setExportToGarmentDispenser( rs.getString( col++ ).equals( "Y" ) );
        flag.setExportGDCode( rs.getString( col++ ) );

        flag.setUseInWebApplication( rs.getString( col++ ).equals( "Y" ) );
        flag.setExportToPDA( rs.getString( col++ ).equals( "Y" ) );
        flag.setPrintOnWashList( rs.getString( col++ ).equals( "Y" ) );
        // The sort address comes from the sortaddressperflag subquery for the plant bound in the
        // statement, and is null when that plant has none for this flag.
        flag.setSortAddress( rs.getString( col++ ) );

        flag.setRecallItemsFromGD( rs.getString( col++ ).equals( "Y" ) );

        flag.setAssignFlagCancelScan( rs.getString( col++ ).equals( "Y" ) );

        // Default ReasonCode
        long id = rs.getLong( col++ );
        if ( rs.wasNull() )
        {
            flag.setDefaultReasonCode( null );
        }
        else
        {
            flag.setDefaultReasonCode( new ReasonCode( id ) );
        }

        flag.setProhibitDelivery( rs.getString( col++ ).equals( "Y" ) );
        // AutoFlag info
        String selectable = rs.getString( col++ );
        if ( !rs.wasNull() )
        {
            flag.setAutoFlag( true );
            flag.setAutoNotSelectableFlag( selectable.equals( "N" ) );
        }
        else
        {
            flag.setAutoFlag( false );
            flag.setAutoNotSelectableFlag( false );
        }

        flag.setTransfer( rs.getInt( col++ ) );

        return col;
    }

    /** {@inheritDoc} */
    @Override
    public void loadDetails(Transaction trans, Flag obj) throws ServerArchipelException
    {
        // Completes what readDataIntoObject left as ids, then checks for plant-specific flag
        // options of the session's current plant, which must be set because its id is read without
        // a null check. The attached automatic flag is queried only if it is still null, for
        // example when getCollection was not asked for it.
        Flag flag = obj;
        if ( flag.getSound() != null )
        {
            pdSound.load( trans, flag.getSound() );
        }

        if ( flag.getDefaultReasonCode() != null )
        {
            pdReasonCode.loadInfo( trans, flag.getDefaultReasonCode() );
        }

        // update flag - does this flag have additional settings for current plant
        flag.setHasSpecificPlantFlagOptionsForCurrentPlant( hasSpecificPlantFlagOptionsForCurrentPlant( trans,
                getSession().getCurrentBusinessUnit().getPlant().getID(), flag.getID() ) );

        // load the attached auto flag if it was not loaded yet
        if ( flag.getAttachedAutoFlag() == null )
        {
            flag.setAttachedAutoFlag( getAttachedAutoFlag( trans, flag.getID() ) );
        }
    }

    /** {@inheritDoc} */
    @Override
    public long create(Connection conn, PreparedStatement stmt, Flag obj, long sysUserID) throws Exception
    {
        // Takes the next FLAG id before binding and writes it into obj at once, so later steps
        // that read flag.getID(), such as actionsAfterCreatePO, see the new id. The twenty values
        // follow the CREATE column list with the same Y/N and null rules as store; descriptions
        // are then stored under the new id, which is returned.
        Flag flag = obj;
        long id = 0;

        id = getTableNextID( conn, TABLE_NAME );

        int col = 1;
        stmt.setLong( col++, id );
        obj.setID( id );
        stmt.setShort( col++, flag.getFlagType() );
        stmt.setString( col++, flag.getCode() );
        stmt.setShort( col++, flag.getPriority() );
        stmt.setString( col++, flag.getColor() );
        stmt.setString( col++, flag.isIncludeInCompletnessCheck() ? "Y" : "N" );
        stmt.setLong( col++, sysUserID );
        stmt.setTimestamp( col++, new Timestamp( System.currentTimeMillis() ) );
        if ( flag.getSound() == null )
        {
            stmt.setNull( col++, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( col++, flag.getSound().getID() );
        }
        stmt.setString( col++, flag.isShowAlways() ? "Y" : "N" );

        stmt.setString( col++, flag.isExportToGarmentDispenser() ? "Y" : "N" );
        stmt.setString( col++, flag.getExportGDCode() );

        stmt.setString( col++, flag.isUseInWebApplication() ? "Y" : "N" );
        stmt.setString( col++, flag.isExportToPDA() ? "Y" : "N" );
        stmt.setString( col++, flag.isPrintOnWashList() ? "Y" : "N" );

        stmt.setString( col++, flag.isRecallItemsFromGD() ? "Y" : "N" );

        stmt.setString( col++, flag.isAssignFlagCancelScan() ? "Y" : "N" );

        if ( flag.getDefaultReasonCode() == null )
        {
            stmt.setNull( col++, Types.NUMERIC );
        }
        else
        {
            stmt.setLong( col++, flag.getDefaultReasonCode().getID() );
        }

        stmt.setString( col++, flag.isProhibitDelivery() ? "Y" : "N" );
        stmt.setInt( col++, flag.getTransfer() );

        stmt.execute();

        // Description
        pdDescriptionObject.storeDescriptions( conn, id, sysUserID, flag.getAllDescriptions() );

        return id;
    }

    /**
     * Get all flags of given FLAGTYPE which are not AUTOMATIC
     * 
     * @param trans Transaction
     * @param flagType Type of FLAG
     * @param exportToPDA exportToPDA FLAGS recovered OR all FLAGS
     * @return AL all flags with FLAGTYPE = flagType and automaticFlag='N'
     * @throws ServerArchipelException any errors
     */
    @Override
    public ArrayList getAllFlagsNoAutomatic(Transaction trans, short flagType, boolean exportToPDA)
            throws ServerArchipelException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            conn = trans.getConnection();

            // Selects only flags of the given type with no AUTOMATICFLAG row at all, sorted by
            // code; with exportToPDA set, only those marked for PDA export.
            String sqlStatement = "select f.flag_id from flag f " +
                " where f.flagtype = ? " +
                " and not exists (select * from automaticflag af where af.flag_id = f.flag_id) ";

            // Only eligible PDA-flags?
            if ( exportToPDA )
            {
                sqlStatement += " and f.exporttopda = 'Y' ";
            }

            sqlStatement += " order by f.code ";
            stmt = conn.prepareStatement( sqlStatement );
            stmt.setShort( 1, flagType );

            rs = stmt.executeQuery();
            al = new ArrayList( rs.getFetchSize() );
            while ( rs.next() )
            {
                long id = rs.getLong( 1 );
                Flag flag = new Flag( id );
                // Only the id comes from this query; each flag is then loaded by its own query and
                // its descriptions by another, so the work grows with the number of flags.
                loadInfo( trans, flag );
                // Description
                flag.setAllDescriptions( pdDescriptionObject.loadDescriptions( conn, flag.getID() ) );
                al.add( flag );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return al;
    }

    /**
     * Variant without a transaction: it obtains one from the session, delegates to the overload
     * above, and releases the transaction in finally whether or not the query failed.
     */
    @Override
    public ArrayList getAllFlagsNoAutomatic(short flagType, boolean exportToPDA) throws ServerArchipelException
    {
        Transaction trans = null;
        ArrayList aList = null;

        try
        {
            trans = TransactionManager.getInstance().getTransaction( getSession() );
            aList = getAllFlagsNoAutomatic( trans, flagType, exportToPDA );
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction( trans );
        }
        return aList;
    }

    /** {@inheritDoc} */
    @Override
    protected void actionsBeforeStorePO(Transaction trans, Flag obj) throws ServerArchipelException
    {
        // A sound whose id is -1 is treated as new and created first, so that the flag's sound_id
        // column can refer to an existing row. For example, a new Sound with id -1 gets the id
        // returned by pdSound.create, say 40, and store then binds 40. Flags without a sound skip
        // this step.
        long ids;
        Flag flag = obj;

        if ( flag.getSound() == null )
        {
            return;
        }

        ids = flag.getSound().getID();
        if ( ids == -1 )
        {
            ids = pdSound.create( trans, flag.getSound() );
        }
        flag.getSound().setID( ids );
    }

    /** {@inheritDoc} */
    @Override
    protected void actionsBeforeCreatePO(Transaction trans, Flag obj) throws ServerArchipelException
    {
        // Same handling as before a store, so a new sound attached to a new flag is also created
        // before the insert binds its id.
        long ids;
        Flag flag = obj;

        if ( flag.getSound() == null )
        {
            return;
        }

        ids = flag.getSound().getID();
        if ( ids == -1 )
        {
            ids = pdSound.create( trans, flag.getSound() );
        }
        flag.getSound().setID( ids );
    }

    /** {@inheritDoc} */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, Flag obj) throws ServerArchipelException
    {
        // The sort address lives in its own table keyed by flag id, so it is written only after
        // the flag row, and with it the id, exists.
        Flag flag = obj;

        pdSortAddressFlag.storeSortAddress( trans, flag.getID(), flag.getSortAddress() );
    }

    /** {@inheritDoc} */
    @Override
    protected void actionsAfterStorePO(Transaction trans, Flag obj) throws ServerArchipelException
    {
        // Reuses the create hook, so the sort address is written again on every store.
        actionsAfterCreatePO( trans, obj );
    }

    /**
     * Maps the few property names that differ from their FLAG column, for example
     * "printonwashlist" to FLAG.SHOWONWASHLIST. Matching is exact and case-sensitive, and any
     * other name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property)
    {
        // when property has different name than in db
        if ( property.equals( "flagType" ) )
        {
            return "FLAG.FLAGTYPE";
        }
        if ( property.equals( "useinwebapplication" ) )
        {
            return "FLAG.USEINWEBAPPLICATION";
        }
        if ( property.equals( "exporttopda" ) )
        {
            return "FLAG.EXPORTTOPDA";
        }
        if ( property.equals( "printonwashlist" ) )
        {
            return "FLAG.SHOWONWASHLIST";
        }
        if ( property.equals( "DEFAULTREASONCODE_ID" ) )
        {
            return "FLAG.DEFAULTREASONCODE_ID";
        }
        throw new IllegalArgumentException( "Wrong property : " + property );
    }

    /**
     * Does given flag has specific plant flag settings (dialogs) for given plant
     * 
     * @param trans Transaction
     * @param plantID plant identifier
     * @param flagID flag identifier
     * @return true if flag has plant flag settings for given plant
     * @throws ServerArchipelException any errors
     */
    private boolean hasSpecificPlantFlagOptionsForCurrentPlant(Transaction trans, long plantID, long flagID)
            throws ServerArchipelException
    {
        // The answer is true as soon as one PLANTFLAGOPTIONS row exists for the plant and flag;
        // the dialog id itself is not used.
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasSettings = false;

        try
        {
            String sqlStatement = "select p.dialog_id from PLANTFLAGOPTIONS p where p.plant_id = ? and p.flag_id = ?";
            stmt = conn.prepareStatement( sqlStatement );
            stmt.setLong( 1, plantID );
            stmt.setLong( 2, flagID );

            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                hasSettings = true;
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return hasSettings;
    }

    /** {@inheritDoc} */
    @Override
    public ArrayList<Flag> getAllFlagsForWeb(Transaction trans, int flatType, long webUserLanguageId, boolean isMoveEmp)
            throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Flag f = null;
        ArrayList<Flag> ret = null;
        try
        {
            // The type filter and its placeholder appear only when flatType is above 0, so 0 or a
            // negative value returns every type; isMoveEmp drops automatic flags with a
            // non-selectable row. The language is always parameter 1, and the type, when present,
            // parameter 2.
            String sqlStatement = "SELECT f.flag_id, f.flagtype, f.code, f.priority, " +
                "(SELECT fd.description FROM flag_desc fd " +
                "WHERE fd.language_id = ? " +
                "AND fd.flag_id = f.flag_id)\n" +
                "FROM flag f\n" +
                "WHERE f.useinwebapplication = \'Y\' \n" +
                (flatType > 0 ? " AND f.flagtype = ? "
                             : " ") +
                (isMoveEmp ? ( "and (not exists (select 1 from automaticflag af where f.flag_id = af.flag_id and " +
                "af.selectable='N'))" )
                          : " ") +
                " ORDER BY f.code ";
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, webUserLanguageId );
            if ( flatType > 0 )
            {
                stmt.setInt( idx++, flatType );
            }
            ret = new ArrayList<Flag>();
            rs = stmt.executeQuery();
            while ( rs.next() )
            {
                // Only id, type, code and priority are read from the row; descriptions are loaded
                // for each flag through pdDescriptionObject.
                idx = 1;
                f = new Flag( rs.getLong( idx++ ) );
                f.setFlagType( rs.getShort( idx++ ) );
                f.setCode( rs.getString( idx++ ) );
                f.setPriority( rs.getShort( idx++ ) );
                f.setAllDescriptions( pdDescriptionObject.loadDescriptions( con, f.getID() ) );
                ret.add( f );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public boolean areFlagsForWebAvailable(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Counts flags used in the web application with flag type 4 and no non-selectable
            // automatic row; the result is true when that count is above zero.
            String sqlStatement = "select count(*)\n" +
                "  from flag f\n" +
                " where f.useinwebapplication = ?\n" +
                "   and f.flagtype = ?\n" +
                "   and not exists (select 1\n" +
                "          from automaticflag af\n" +
                "         where af.selectable = ?\n" +
                "           and af.flag_id = f.flag_id)";
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setString( idx++, "Y" );
            stmt.setInt( idx++, 4 );
            stmt.setString( idx++, "N" );
            rs = stmt.executeQuery();
            if ( !rs.next() )
            {
                return false;
            }
            else
            {
                return rs.getInt( 1 ) > 0;
            }
        }
        catch ( Exception e )
        {
            // If the handler returns normally, an error yields false rather than an exception.
            ExceptionHandlerServer.handle( e );
            return false;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
    }

    /**
     * Aggregates all PLANTFLAGOPTIONS rows of the flag across plants and dialogs into one group,
     * taking the highest system user id and the latest timestamp. With no such rows no group is
     * returned and the method returns null.
     */
    @Override
    public Flag getFlagForPlantFlagSettings(Transaction trans, long flagID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Flag f = null;
        try
        {
            String sqlStatement = "SELECT PLANTFLAGOPTIONS.FLAG_ID, \n" +
                "       MAX(PLANTFLAGOPTIONS.SYSTEMUSER_ID), MAX(PLANTFLAGOPTIONS.TIMESTAMP) \n" +
                "FROM PLANTFLAGOPTIONS \n" +
                "WHERE PLANTFLAGOPTIONS.FLAG_ID = ? \n" +
                "GROUP BY PLANTFLAGOPTIONS.FLAG_ID ";
            stmt = con.prepareStatement( sqlStatement );
            getSession().getCurrentLanguage();
            int index = 1;
            stmt.setLong( index++, flagID );

            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                index = 1;
                f = new Flag( rs.getLong( index++ ) );
                // The flag is loaded in full first, then its audit fields are overwritten, so the
                // result carries the plant options' maximum user id and timestamp instead of those
                // of the flag row.
                loadInfo( trans, f );
                f.setSystemUserID( rs.getLong( index++ ) );
                f.setTimestamp( rs.getTimestamp( index++ ) );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return f;
    }

    /** {@inheritDoc} */
    @Override
    public long getFlagForFlagGarments(String flagCode) throws ServerArchipelException
    {
        Transaction trans = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;
        try
        {
            trans = TransactionManager.getInstance().getTransaction( getSession() );
            conn = trans.getConnection();
            // Looks for a type 1 flag used in the web application with the given code that either
            // has no automatic row or has a selectable one; the first matching id is returned, and
            // 0 when nothing matches.
            String sqlStatement = "select f.flag_id \n" + "from flag f \n"
                + "where f.flagtype = ? \n" + "      and f.useinwebapplication = ? \n"
                + "      and f.code = ? \n"
                + "      and (not exists (select 1 from automaticflag af where af.flag_id = f.flag_id) \n"
                + "             or \n" + "           exists (select 1 from automaticflag af where af.flag_id = f.flag_id and af.Selectable = ?) ) \n";
            stmt = conn.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setInt( idx++, 1 );
            stmt.setString( idx++, "Y" );
            stmt.setString( idx++, flagCode );
            stmt.setString( idx++, "Y" );

            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                id = rs.getLong( 1 );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
            TransactionManager.getInstance().releaseTransaction( trans );
        }
        return id;
    }

    /**
     * Gets the attached auto flag
     * 
     * @param trans the transaction
     * @param flagID the flag identifier
     * @return the automatic flag
     * @throws ServerArchipelException any errors
     */
    private AutomaticFlag getAttachedAutoFlag(Transaction trans, long flagID) throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The flag id is written into the SQL text; only the first row is read, so if several
        // automaticflag rows exist for the flag just one is returned, and null when there is none.
        String sqlStatement = "SELECT a.automaticflag_id, a.event, a.flag_id, a.systemuser_id," +
            "a.timestamp,a.selectable,a.plant_id,a.deletable,a.transferable" +
            " FROM automaticflag a" +
            " WHERE a.flag_id = " + flagID;
        AutomaticFlag autoFlag = null;

        try
        {
            stmt = conn.prepareStatement( sqlStatement );
            rs = stmt.executeQuery();
            if ( rs.next() )
            {
                int index = 1;
                autoFlag = new AutomaticFlag( rs.getLong( index++ ) );
                autoFlag.setEvent( rs.getString( index++ ) );
                autoFlag.setFlag( new Flag( rs.getLong( index++ ) ) );
                autoFlag.setSystemUserID( rs.getLong( index++ ) );
                autoFlag.setTimestamp( rs.getTimestamp( index++ ) );
                // The Y/N columns are compared ignoring case, and a null value gives false.
                autoFlag.setSelectable( "Y".equalsIgnoreCase( rs.getString( index++ ) ) );
                autoFlag.setPlantID( rs.getLong( index++ ) );
                autoFlag.setDeletable( "Y".equalsIgnoreCase( rs.getString( index++ ) ) );
                autoFlag.setTransferable( "Y".equalsIgnoreCase( rs.getString( index++ ) ) );
            }
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            // Errors raised while closing the statement are passed to the handler as well.
            try
            {
                DbUtils.close( rs, stmt );
            }
            catch ( Exception ex1 )
            {
                ExceptionHandlerServer.handle( ex1 );
            }
        }
        return autoFlag;
    }

    /** {@inheritDoc} */
    @Override
    public Flag getFlagForAutomaticFlagID(Transaction trans, long autoFlagID) throws ServerArchipelException
    {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT a.flag_id FROM automaticflag a" +
            " WHERE a.automaticflag_id = " + autoFlagID;
        Flag flag = null;

        try
        {
            stmt = conn.prepareStatement( sqlStatement );
            rs = stmt.executeQuery();
            // A flag id of 0, or a null one since getLong returns 0, leaves the result null;
            // otherwise the flag is filled through the inherited load.
            if ( rs.next() && rs.getLong( 1 ) > 0 )
            {
                flag = new Flag( rs.getLong( 1 ) );
                load( trans, flag );
            }
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            try
            {
                DbUtils.close( rs, stmt );
            }
            catch ( Exception ex1 )
            {
                ExceptionHandlerServer.handle( ex1 );
            }
        }
        return flag;
    }

    /** {@inheritDoc} */
    @Override
    public short getFlagOptsForPackingAssistantPoolScan(Transaction trans, long flag_ID) throws ServerArchipelException
    {
        // Result codes: 3 when delivery is prohibited, else 2 when ask-accept is 'Y', else 1 when
        // confirm is 'Y', else 0. For the OutScan dialog the plant's option wins when not null,
        // otherwise the global option is used via NVL. For example, prohibitdelivery 'N', plant
        // ASKACCEPT null and global ASKACCEPT 'Y' gives 2.
        short action = 0;

        // Check if garment flag has any flag options defined for OutScan on packing assistant
        // profile.
        // Prohibit delivery yields 3, otherwise ask accept yields 2 and confirm yields 1.
        String sqlString = " SELECT DECODE(F.PROHIBITDELIVERY,               'Y'" +
            ",               3,               " +
            "DECODE(NVL(PFO.ASKACCEPT, FO.ASKACCEPT),                      'Y'" +
            ",                      '2',                      DECODE(NVL(PFO.CONFIRM, FO.CONFIRM), 'Y'" +
            ", '1', 0)))   FROM FLAG F   LEFT OUTER JOIN (" +
            "SELECT PLANTFLAGOPTIONS.FLAG_ID," +
            " PLANTFLAGOPTIONS.DIALOG_ID," +
            " PLANTFLAGOPTIONS.CONFIRM," +
            " PLANTFLAGOPTIONS.ASKACCEPT," +
            " D.CODE" +
            " FROM PLANTFLAGOPTIONS, DIALOGS D" +
            " WHERE D.DIALOG_ID = PLANTFLAGOPTIONS.DIALOG_ID" +
            " AND PLANTFLAGOPTIONS.PLANT_ID = ?" +
            " AND UPPER(D.CODE) = UPPER('OutScan') ) PFO ON PFO.FLAG_ID " +
            "=     F.FLAG_ID    LEFT OUTER JOIN (" +
            "SELECT FLAGOPTIONS.FLAG_ID," +
            " FLAGOPTIONS.DIALOG_ID," +
            " FLAGOPTIONS.CONFIRM," +
            " FLAGOPTIONS.ASKACCEPT," +
            " D.CODE" +
            " FROM FLAGOPTIONS, DIALOGS D" +
            " WHERE D.DIALOG_ID = FLAGOPTIONS.DIALOG_ID" +
            " AND UPPER(D.CODE) = UPPER('OutScan') ) FO ON FO.FLAG_ID " +
            "=     F.FLAG_ID  WHERE 0 = 0 AND F.FLAG_ID = ? ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = trans.getConnection().prepareStatement( sqlString );
            // Parameter 1 is the current plant for the plant options join and parameter 2 the
            // flag; the session must have a business unit with a plant.
            stmt.setLong( 1, getSession().getCurrentBusinessUnit().getPlant().getID() );
            stmt.setLong( 2, flag_ID );
            rs = stmt.executeQuery();
            // The column is read as an Object because the DECODE branches mix numbers and text; it
            // is passed to ABSUtil.toInt with 0 as the second argument, and no row leaves action
            // at 0.
            if ( rs.next() )
                action = (short) ABSUtil.toInt( rs.getObject( 1 ), 0 );
        }
        catch ( Exception ex )
        {
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return action;
    }

    /**
     * Lists type 1 flags marked for PDA export that have no non-selectable automatic row, with the
     * description in the session language or, when missing, the flag code.
     */
    @Override
    public ArrayList<FlagDTO> getAllFlagsForRA(Transaction trans) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<FlagDTO> list = null;
        String sqlStatement = null;

        try
        {
            sqlStatement =
                "select f.flag_id, f.flagtype, \n" +
                    "       nvl((select description \n" +
                    "        from flag_desc fd \n" + "             where fd.flag_id=f.flag_id \n" +
                    "               and fd.language_id = ?), f.code) flagdescription\n" + "from flag f\n" +
                    "where f.exporttopda='Y'\n" +
                    "  and f.flagtype=1\n" +
                    "  and not exists (select 1 from automaticflag a where a.flag_id=f.flag_id and a.selectable='N')\n";

            stmt = con.prepareStatement( sqlStatement );

            stmt.setLong( 1, getSession().getCurrentLanguage().getID() );

            rs = stmt.executeQuery();
            list = new ArrayList<FlagDTO>( rs.getFetchSize() );

            while ( rs.next() )
            {

                FlagDTO flDTO = new FlagDTO();
                flDTO.setId( rs.getLong( 1 ) );
                flDTO.setFlagType( rs.getInt( 2 ) );
                flDTO.setFlagDescription( rs.getString( 3 ) );
                list.add( flDTO );
            }
        }
        catch ( SQLException sqle )
        {
            // If the handler returns normally, an SQL error makes this method return null instead
            // of a list.
            ExceptionHandlerServer.handle( sqle );
            return null;
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return list;
    }

    /** {@inheritDoc} */
    @Override
    public List<ItemDispenseFlagDTO> getAllFlagsForGarments(Transaction trans, long languageId)
            throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ItemDispenseFlagDTO> flagList = new ArrayList<ItemDispenseFlagDTO>();

        try
        {
            // Lists all type 1 flags with the description in the given language, falling back to
            // the code via NVL; the list is created before the query, so on an error it is
            // returned empty or partly filled rather than null.
            String sqlStatement = "select F.FLAG_ID, \r\n" +
                "       NVL((select FD.DESCRIPTION \r\n" +
                "             from FLAG_DESC FD \r\n" + "            where FD.LANGUAGE_ID = ? \r\n" +
                "              and FD.FLAG_ID = F.FLAG_ID), \r\n" +
                "           F.CODE) \r\n" + "  from FLAG F \r\n"
                + " where F.FLAGTYPE = ? \r\n";

            stmt = con.prepareStatement( sqlStatement );

            stmt.setLong( 1, languageId );
            stmt.setInt( 2, 1 );

            rs = stmt.executeQuery();
            ItemDispenseFlagDTO flag;
            while ( rs.next() )
            {
                flag = new ItemDispenseFlagDTO();
                flag.setId( rs.getLong( 1 ) );
                flag.setDescription( rs.getString( 2 ) );
                flagList.add( flag );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
        return flagList;
    }

    // ------------------------------------------------------------------------
    // PROPERTIES
    // ------------------------------------------------------------------------

    /** The table */
    private static final String TABLE_NAME = "FLAG";

    /**
     * Constructor
     */
    public PDFlag()
    {
        // getParams(20) supplies the twenty placeholders that create binds, in the order of this
        // column list.
        CREATE =
            "insert into " +
                TABLE_NAME +
                " (flag_id, flagtype, code, priority,"+
                " color,"+
                "includeincompletnesscheck, systemuser_id, timestamp, "+
                "sound_id, showalways, exporttogarmentdispenser, exportgdcode, "+
                "useinwebapplication, exporttopda, showonwashlist, "+
                "recallitemfromgarmdisp, assignFlagCancelScan,"+
                "DEFAULTREASONCODE_ID, prohibitdelivery, transfer) values (" +
                getParams( 20 ) +
                 ")";
        // Holds one placeholder, the plant id for the sort address subquery, so every statement
        // built from it, such as LOAD and the dialog query, must bind a plant id before the flag
        // id. The column order must stay in step with readDataIntoObject.
        TABLE_FIELDS = "FLAG.flag_id, FLAG.flagtype, FLAG.code, "+
             "FLAG.priority, FLAG.color, " +
            "FLAG.includeincompletnesscheck, FLAG.systemuser_id, FLAG.timestamp, "+
            "FLAG.sound_id, FLAG.showalways, FLAG.exporttogarmentdispenser, "+
            "FLAG.exportgdcode, "+
            "FLAG.useinwebapplication, FLAG.exporttopda, FLAG.showonwashlist "+
            " , (select saf.sortaddress from sortaddressperflag saf where saf.plant_id = ? and saf.flag_id = " +
            "FLAG.flag_id) "+ // SORTADDRESS FROM SORTADDRESSPERFLAG
             ", FLAG.recallitemfromgarmdisp, FLAG.assignFlagCancelScan,"+
            "FLAG.DEFAULTREASONCODE_ID, FLAG.prohibitdelivery"+
            ", (select min(selectable) from automaticflag where automaticflag.flag_id = FLAG.flag_id), FLAG.transfer ";
        // Parameters are the plant id from TABLE_FIELDS, then the flag id, as bound in loadInfo.
        LOAD =
            "select " +
                TABLE_FIELDS +
                "from " +
                TABLE_NAME +
                " where " +
                TABLE_NAME +
                ".flag_id = ? ";
        // flag_id appears in the SET list as well as in the WHERE clause, which is why store binds
        // the id twice.
        STORE =
            "update " + TABLE_NAME + " set flag_id = ?, flagtype = ?, code = ?, priority = ?," +
                " color = ?, includeincompletnesscheck = ?, systemuser_id = ?," +
                " timestamp = ?, sound_id = ?, showalways = ?," +
                " exporttogarmentdispenser = ?, exportgdcode = ?, useinwebapplication = ? " +
                ", exporttopda = ?, showonwashlist = ?" +
                ", recallitemfromgarmdisp = ?, assignFlagCancelScan = ?" +
                ", DEFAULTREASONCODE_ID = ?, prohibitdelivery = ?" +
                ", transfer = ?" +
                " where flag_id = ? ";
        REMOVE =
            "delete from " +
                TABLE_NAME +
                " where flag_id = ? ";
        // Descriptions for flags are kept in FLAG_DESC, keyed by flag id.
        pdDescriptionObject = new DescriptionObjectPDHelper( "FLAG_DESC" );
    }

    /**
     * Description Persistence Delegate
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    /**
     * Persistence delegate to database storage for dialogs
     */
    private IPDDialogs pdDialogs;

    /**
     * Persistence delegate to database storage for sounds
     */
    private IPDSound pdSound;

    /**
     * Persistence delegate to database storage for sortaddress per flag
     */
    private PDSortAddressFlag pdSortAddressFlag;

    /**
     * Persistence delegate to database storage of garment flag options
     */
    private IPDFlagOptions pdFlagOptions;

    /**
     * Persistence delegate to database storage of plant flag options
     */
    private IPDPlantFlagOptions pdPlantFlagOptions;

    /**
     * Persistence delegate to database storage for reason code
     */
    private IPDReasonCode pdReasonCode;
}
