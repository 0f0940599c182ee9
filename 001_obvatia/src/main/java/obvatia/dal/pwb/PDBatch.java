/*
 * Maps Batch objects to rows of the BATCH table through JDBC, using the connection of a caller's
 * Transaction. The constructor puts the insert, update, delete, single-row select and lock SQL
 * into statement fields of the PersistenceDelegate base class. The base class runs those
 * statements through create, store and loadInfo, which bind and read columns by position, so each
 * SQL text and its bind or read sequence must stay in the same order. Other methods run their own
 * queries for lists, counts, batch number allocation, print checks and a status summary. Many of
 * them pass a failure to ExceptionHandlerServer.handle and then return a default such as 0, false,
 * null or the list built so far.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PresortBatch;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this final class as a repository bean. It fills the base class's statement
 * fields and implements the IPDBatch queries, and it calls other delegates for customer, route,
 * colour, presort and delivery-note data.
 */
@Repository
public final class PDBatch extends PersistenceDelegate<Batch> implements IPDBatch
{
  /**
   * pdCustomer, pdRoute, pdCustomerResidentialSettings and pdBatchColor are used only by
   * loadDetails, to replace the id-only objects that the row mapping leaves on a Batch.
   */
  private IPDCustomer pdCustomer;
  private IPDRoute pdRoute;
  private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
  private IPDBatchColor pdBatchColor;
  /**
   * pdPresortBatch and pdClientDeliveryNote are used only by getRDNStatus, which summarises
   * presort batches or packing-note statuses into one number.
   */
  private IPDPresortBatch pdPresortBatch;
  private IPDClientDeliveryNote pdClientDeliveryNote;

  /**
   * The five SQL texts are built once per instance and kept in base-class fields. The lock query
   * depends on isOracleServer() at construction time, so the database type must be known before
   * this delegate is created.
   */
  public PDBatch()
  {
    CREATE = getSQLInsert( );
    STORE = getSQLUpdate( );
    REMOVE = getSQLDelete( );
    LOAD = getSQLSelectOneRecord( );
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo( );
  }

  /**
   * Runs before the BATCH row with this id is deleted. It loads the batch to find its bulk master
   * batch and removes that master first through this delegate's own remove.
   */
  protected void actionsBeforeRemovePO( final Transaction trans, final long id ) throws ServerArchipelException
  {
    final Batch batch = new Batch( id );
    // This calls the Transaction overload of loadInfo, which also counts the batch's client
    // delivery notes. Only the bulk master reference is used here.
    loadInfo( trans, batch );
    // The id comparison stops a batch that names itself as its own bulk master from calling remove
    // on itself again.
    if ( batch.getBulkMasterBatch( ) != null && batch.getBulkMasterBatch( ).getID( ) != id )
    {
      this.remove( trans, batch.getBulkMasterBatch( ).getID( ) );
    }
  }

  /**
   * Returns every batch that matches sc, joined with customer, colour, day, closing user,
   * employee, route and bulk master data. Each row then runs extra queries: a delivery-note count,
   * three scan counts and, with the RESIDENTDELNOTE module, the RDN status. The cost therefore
   * grows with the number of rows.
   */
  public ArrayList<Batch> getCollection( final Transaction trans, final SelectionCriteria sc ) throws ServerArchipelException
  {
    // The module check runs once per call, not once per row. If it throws, the error is logged and
    // the module is treated as absent, so RDN status is left unset.
    boolean hasRESIDENTDELNOTE = false;
    try
    {
      hasRESIDENTDELNOTE = AppServer.getInstance( ).hasModule( "RESIDENTDELNOTE" );
    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // hasRESIDENTDELNOTE

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Batch> al = null;
    try
    {
      String sqlStatement = getSQLSelectAll( );
      // A "batchForPresortCustomer" condition carries a customer id as a Long. It is read before
      // getSQLWhere builds the clause from sc. Without this condition, customerID stays -1 and no
      // presort clause is added.
      final SelectionCriteria.ConditionObject co = sc == null ? null : sc.get_removeCondition( "batchForPresortCustomer" );
      long customerID = -1;
      if ( co != null ) // was called from customer presort
      {
        customerID = ( Long ) co.value;
      } // if
      String sqlWhere = getSQLWhere( sc );

      // The presort clause has five placeholders. They are filled after the sc variables, in the
      // exact order of the setInt and setLong calls below.
      if ( customerID > 0 ) // was called from customer presort
      {
        // -> special case
        sqlWhere =
          ( sqlWhere == null ? "" : sqlWhere + " AND " ) +
          "(" +
          "(A.STATUS = ?"
          + " AND NVL(A.CUSTOMER_LINK_ID, ?) = ?)\n" +
          "       OR\n" +
          "       (A.STATUS = ?"
          + " AND A.CUSTOMER_LINK_ID = ?)" +
          ") ";
      } // if

      // The base select ends with "where 0 = 0", so a further condition can always be joined with
      // " AND ".
      if ( sqlWhere != null )
      {
        sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
      } // if

      stmt = con.prepareStatement( sqlStatement );
      if ( sqlWhere != null )
      {
        // The sc values are bound from position 1, matching the placeholders that getSQLWhere put
        // into the clause.
        doBindVariables( stmt, sc );
      } // if

      // The presort values start right after one position per condition in sc. If sc is null they
      // start at 1.
      int idx = sc == null ? 1 : sc.getNoConditions( ) + 1;
      if ( customerID > 0 ) // was called from customer presort
      {
        // Example with customerID 42: the first branch matches status 0 with CUSTOMER_LINK_ID null
        // or 42, because NVL turns null into 42. The second branch matches status 1 only when
        // CUSTOMER_LINK_ID is 42. Status-1 batches of other customers, or with no customer, are
        // left out.
        stmt.setInt( idx++, 0 );
        stmt.setLong( idx++, customerID );
        stmt.setLong( idx++, customerID );
        stmt.setInt( idx++, 1 );
        stmt.setLong( idx++, customerID );
      } // if

      rs = stmt.executeQuery( );
      // The fetch size is only used as the starting capacity of the list. It does not limit how
      // many rows are read.
      al = new ArrayList( rs.getFetchSize( ) );

      while ( rs.next( ) )
      {
        // The reads follow the column order of getSQLSelectAll: the BATCH columns first, then the
        // joined names and descriptions, then the delivery and delivery-note summary columns.
        int index = 1;
        final Batch batch = new Batch( rs.getLong( index++ ) );

        final long businessUnitID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setBusinessUnit( null );
        }
        else
        {
          batch.setBusinessUnit( new BusinessUnit( businessUnitID ) );
        } // if

        batch.setYear( rs.getInt( index++ ) );
        batch.setWeek( rs.getInt( index++ ) );
        batch.setBatchNumber( rs.getLong( index++ ) );
        batch.setBatchCode( rs.getString( index++ ) );

        final long dayID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setDay( null );
        }
        else
        {
          batch.setDay( new Day( dayID ) );
        } // if

        batch.setBatchDate( rs.getDate( index++ ) );
        batch.setOrigin( rs.getInt( index++ ) );
        batch.setStatus( rs.getInt( index++ ) );
        // Only the exact string "Y" gives true. "N", other values and SQL NULL all give false.
        batch.setExtrahandling( "Y".equals( rs.getString( index++ ) ) );

        final long bulkMasterBatchID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setBulkMasterBatch( null );
        }
        else
        {
          batch.setBulkMasterBatch( new Batch( bulkMasterBatchID ) );
        } // if

        batch.setClosingDate( rs.getDate( index++ ) );

        final long closingUserID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setClosingUser( null );
        }
        else
        {
          batch.setClosingUser( new SysUserProfile( closingUserID ) );
        } // if

        final long customerLinkID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setCustomer( null );
        }
        else
        {
          batch.setCustomer( new Customer( customerLinkID ) );
        } // if

        final long batchColorID = rs.getLong( index++ );
        if ( rs.wasNull( ) )
        {
          batch.setBatchColor( null );
        }
        else
        {
          batch.setBatchColor( new BatchColor( batchColorID ) );
        } // if

        batch.setSystemUserID( rs.getLong( index++ ) );
        batch.setTimestamp( rs.getTimestamp( index++ ) );

        final long employeeID = rs.getLong( index++ );
        if ( !rs.wasNull( ) )
        {
          batch.setEmployee( new Employee( employeeID ) );
        }
        else
        {
          batch.setEmployee( null );
        }

        final long routeID = rs.getLong( index++ );
        if ( !rs.wasNull( ) )
        {
          batch.setRoute( new Route( routeID ) );
        }
        else
        {
          batch.setRoute( null );
        }

        // The customer name and number columns are read only when CUSTOMER_LINK_ID was not null.
        // Otherwise index is still moved on twice, so the following columns stay at their right
        // positions.
        if ( batch.getCustomer( ) != null )
        {
          batch.getCustomer( ).setName( rs.getString( index++ ) );
          batch.getCustomer( ).setNumber( rs.getLong( index++ ) );
        }
        else
        {
          index++; // customer name
          index++; // customer number
        }
        // BATCHCOLOR and DAY are inner joins in the select, so every row returned has a batch
        // colour id and a day id. The colour and day objects built above therefore exist here.
        batch.getBatchColor( ).setBatchColorNumber( rs.getInt( index++ ) );
        batch.getBatchColor( ).setDescription( rs.getString( index++ ) );
        batch.getDay( ).setDayNumber( rs.getByte( index++ ) );
        // The day description and day code are stored under the session's current language, the
        // same language id that the select used in its description subqueries.
        batch.getDay( ).addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( index++ ) ) );
        batch.getDay( ).addCode( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( index++ ) ) );
        if ( batch.getClosingUser( ) != null )
        {
          batch.getClosingUser( ).setName( rs.getString( index++ ) );
        }
        else
        {
          // Each optional joined value (closing user, employee, route, bulk master number) is read
          // only when its id was present. The index is advanced in both branches so that the
          // positions stay fixed.
          index++; // closing user name
        } // if

        if ( batch.getEmployee( ) != null )
        {
          batch.getEmployee( ).setName( rs.getString( index++ ) ); // employee name
        }
        else
        {
          index++; // employee name
        } // if

        if ( batch.getRoute( ) != null )
        {
          batch.getRoute( ).setDescription( rs.getString( index++ ) );
        }
        else
        {
          index++;
        } // if

        if ( batch.getBulkMasterBatch( ) != null )
        {
          batch.getBulkMasterBatch( ).setBatchNumber( rs.getLong( index++ ) ); // bulkmasterbatchnumber
        }
        else
        {
          index++; // bulkmasterbatchnumber
        } // if

        batch.setDirectInvoiceTimestamp( rs.getTimestamp( index++ ) );

        batch.setDeliveryDate( rs.getDate( index++ ) );

        batch.setSequenceNumber( rs.getInt( index++ ) );

        batch.setRemark( rs.getString( index++ ) );

        batch.setInfection( "Y".equals( rs.getString( index++ ) ) );

        // The delivery-note count runs as a separate query and reads no column of this result set.
        // The next column read is still the distinct delivery-date count.
        batch.setCountDelNote( getCountDelNote( trans, batch.getID( ) ) );

        batch.setNoOfDistinctClientDeliveryNoteDeliveryDates( rs.getInt( index++ ) );
        batch.setMinClientDeliveryNoteDeliveryDate( rs.getDate( index++ ) );

        // Three separate counts of residentialitemscan rows for this batch, with transaction types
        // 1, 6 and 2. Example: 200 of type 1, 150 of type 6 and 50 of type 2 give 75.0 sorted and
        // 25.0 outscanned.
        final long inscans = getCountScans( trans, batch.getID( ),
                                            Long.parseLong( "1" ) );
        final long sortscans = getCountScans( trans, batch.getID( ),
                                              Long.parseLong( "6" ) );
        final long outscans = getCountScans( trans, batch.getID( ),
                                             Long.parseLong( "2" ) );
        double percentageSorted = 0;
        // With no type-1 scans, both percentages stay 0 instead of dividing by zero. The result is
        // not capped, so more type-6 or type-2 scans than type-1 scans give a value above 100.
        if ( inscans > 0 )
        {
          percentageSorted = ( ( double ) sortscans / ( double ) inscans ) * 100;
        }
        double percentageOutscanned = 0;
        if ( inscans > 0 )
        {
          percentageOutscanned = ( ( double ) outscans / ( double ) inscans ) * 100;
        }
        batch.setPercentageSorted( percentageSorted );
        batch.setPercentageOutscanned( percentageOutscanned );

        if ( hasRESIDENTDELNOTE )
        {
          batch.setRdnStatus( getRDNStatus( trans, batch.getID( ) ) );
        } // if

        al.add( batch );
      } // while
    } catch ( final SQLException e )
    {
      // On an SQLException the list is returned after handling. It is null if the failure came
      // before the query ran, and otherwise it holds the batches read so far.
      ExceptionHandlerServer.handle( e );
      return al;
    } // try
    finally
    {
      DbUtils.close( rs, stmt );
    } // try/finally

    // returns the collection
    return al;
  }

  /**
   * Fills po from the single-row LOAD statement that the base class prepared, binding the batch id
   * as the only parameter. Columns are read in the order of getSQLSelectOneRecord. Names,
   * descriptions and counts are not loaded here.
   */
  @Override
  public void loadInfo( final Connection conn, final PreparedStatement stmt, final Batch po ) throws Exception
  {
    // initialisations
    int index = 1;
    final Batch batch = po;
    ResultSet rs = null;

    try
    {
      // sets the bind variables
      stmt.setLong( 1, batch.getID( ) );

      // processes resultset
      rs = stmt.executeQuery( );
      // A missing row becomes an SQLException with the NO_DATA_FOUND error code, which lets
      // callers tell "not found" apart from other SQL errors.
      if ( !rs.next( ) )
      {
        throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
      } // if

      // Reading starts at column 2 because column 1 is BATCH_ID, which po already holds.
      index = 2;

      final long businessUnitID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setBusinessUnit( null );
      }
      else
      {
        batch.setBusinessUnit( new BusinessUnit( businessUnitID ) );
      } // if

      batch.setYear( rs.getInt( index++ ) );
      batch.setWeek( rs.getInt( index++ ) );
      batch.setBatchNumber( rs.getLong( index++ ) );
      batch.setBatchCode( rs.getString( index++ ) );

      final long dayID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setDay( null );
      }
      else
      {
        batch.setDay( new Day( dayID ) );
      } // if

      batch.setBatchDate( rs.getDate( index++ ) );
      batch.setOrigin( rs.getInt( index++ ) );
      batch.setStatus( rs.getInt( index++ ) );
      batch.setExtrahandling( "Y".equals( rs.getString( index++ ) ) );

      final long bulkMasterBatchID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setBulkMasterBatch( null );
      }
      else
      {
        batch.setBulkMasterBatch( new Batch( bulkMasterBatchID ) );
      } // if

      batch.setClosingDate( rs.getDate( index++ ) );

      final long closingUserID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setClosingUser( null );
      }
      else
      {
        batch.setClosingUser( new SysUserProfile( closingUserID ) );
      } // if

      final long customerLinkID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setCustomer( null );
      }
      else
      {
        batch.setCustomer( new Customer( customerLinkID ) );
      } // if

      final long batchColorID = rs.getLong( index++ );
      if ( rs.wasNull( ) )
      {
        batch.setBatchColor( null );
      }
      else
      {
        batch.setBatchColor( new BatchColor( batchColorID ) );
      } // if

      batch.setSystemUserID( rs.getLong( index++ ) );
      batch.setTimestamp( rs.getTimestamp( index++ ) );

      final long employeeID = rs.getLong( index++ );
      if ( !rs.wasNull( ) )
      {
        batch.setEmployee( new Employee( employeeID ) );
      }
      else
      {
        batch.setEmployee( null );
      }

      final long routeID = rs.getLong( index++ );
      if ( !rs.wasNull( ) )
      {
        batch.setRoute( new Route( routeID ) );
      }
      else
      {
        batch.setRoute( null );
      }

      // The last seven columns match the end of getSQLSelectOneRecord: the five plain columns and
      // the two delivery-note subselects.
      batch.setDirectInvoiceTimestamp( rs.getTimestamp( index++ ) );

      batch.setDeliveryDate( rs.getDate( index++ ) );

      batch.setSequenceNumber( rs.getInt( index++ ) );

      batch.setRemark( rs.getString( index++ ) );

      batch.setInfection( "Y".equals( rs.getString( index++ ) ) );

      batch.setNoOfDistinctClientDeliveryNoteDeliveryDates( rs.getInt( index++ ) );
      batch.setMinClientDeliveryNoteDeliveryDate( rs.getDate( index++ ) );
    } finally
    {
      // closes resultset
      DbUtils.close( rs );
    } // try/finally
  }

  /**
   * Replaces the id-only related objects that the row mapping set with fully loaded ones, using
   * the related delegates. Each reference is followed only when it is not null, so a batch without
   * a customer, master, colour or route skips that step.
   */
  @Override
  public void loadDetails( final Transaction trans, final Batch po ) throws ServerArchipelException
  {
    // initialisations
    final Batch batch = po;

    if ( batch.getCustomer( ) != null )
    {
      // The customer is replaced by a minimal-info customer, and its residential settings are then
      // loaded by customer id and attached to it.
      batch.setCustomer( pdCustomer.getCustomerMinimalInfo( trans, batch.getCustomer( ).getID( ) ) );
      CustomerResidentialSettings crs = new CustomerResidentialSettings( batch.getCustomer( ).getID( ) );
      pdCustomerResidentialSettings.loadInfo( trans, crs );
      batch.getCustomer( ).setCustomerResidentialSettings( crs );
    } // if

    if ( batch.getBulkMasterBatch( ) != null )
    {
      // The bulk master goes through this class's Transaction loadInfo, so it also gets its
      // delivery-note count but none of these details.
      loadInfo( trans, batch.getBulkMasterBatch( ) );
    } // if

    if ( batch.getBatchColor( ) != null )
    {
      pdBatchColor.loadInfo( trans, batch.getBatchColor( ) );
    } // if

    if ( batch.getRoute( ) != null )
    {
      // pdRoute.loadInfo fills the route, including its driving day. The next step then derives
      // that day's number from its id.
      pdRoute.loadInfo( trans, batch.getRoute( ) );
      // the day number of the driving day is taken from its id
      batch.getRoute( ).getDrivingDay( ).setDayNumber( ( byte ) batch.getRoute( ).getDrivingDay( ).getID( ) );
    } // if
  }

  /**
   * Shared body of create and store. It binds the same 24 batch values in the same order for the
   * insert and the update. For an insert it first takes a new BATCH_ID and binds it in front. For
   * an update it binds the id last, for the WHERE clause. It returns the new id on create and 0 on
   * store.
   */
  public long createOrStore( final Connection conn, final PreparedStatement stmt, final PersistentObject po,
                             final long sysUserID, final boolean createOperation ) throws Exception
  {
    // initialisations
    long id = 0;
    int index = 1;
    final Batch batch = ( Batch ) po;

    // The new id is written into the Batch before the insert runs, so the caller's object already
    // has it when the statement succeeds.
    if ( createOperation )
    {
      // gets next id
      try
      {
        // Any failure to get the next id is turned into an SQLException whose text comes from the
        // resource bundle. The original cause is not kept.
        id = getTableNextID( conn, "BATCH" );
      } catch ( final Exception ex )
      {
        throw new SQLException( getResourceBundle( ).getString( "msgFail_to_get_nextID" ) );
      } // try/catch
      batch.setID( id );
      stmt.setLong( 1, batch.getID( ) );
      // After this step, index is 2 on create and 1 on store. Example: BUSINESSUNIT_ID is
      // placeholder 2 of the insert but placeholder 1 of the update.
      index++;
    }

    // sets the bind variables
    if ( batch.getBusinessUnit( ) == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setLong( index, batch.getBusinessUnit( ).getID( ) );
    } // if

    // Nullable foreign keys are bound either as NUMERIC NULL or as the related id. index is moved
    // on once afterwards, so both branches use one position.
    index++;
    stmt.setInt( index++, batch.getYear( ) );
    stmt.setInt( index++, batch.getWeek( ) );
    stmt.setLong( index++, batch.getBatchNumber( ) );
    stmt.setString( index++, batch.getBatchCode( ) );

    if ( batch.getDay( ) == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setLong( index, batch.getDay( ).getID( ) );
    } // if

    index++;
    stmt.setDate( index++, batch.getBatchDate( ) );
    stmt.setInt( index++, batch.getOrigin( ) );
    stmt.setInt( index++, batch.getStatus( ) );
    stmt.setString( index++, batch.isExtrahandling( ) ? "Y" : "N" );

    if ( batch.getBulkMasterBatch( ) == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setLong( index, batch.getBulkMasterBatch( ).getID( ) );
    } // if

    index++;
    stmt.setDate( index++, batch.getClosingDate( ) );

    if ( batch.getClosingUser( ) == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setLong( index, batch.getClosingUser( ).getID( ) );
    } // if

    index++;
    if ( batch.getCustomer( ) != null )
    {
      stmt.setLong( index++, batch.getCustomer( ).getID( ) );
    }
    else
    {
      stmt.setNull( index++, Types.NUMERIC );
    }

    if ( batch.getBatchColor( ) == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setLong( index, batch.getBatchColor( ).getID( ) );
    } // if

    index++;
    stmt.setLong( index++, sysUserID );
    // TIMESTAMP always gets the current server time on create and on store. The Batch object's own
    // timestamp value is not bound and is not updated here.
    stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis( ) ) );
    if ( batch.getEmployee( ) != null )
    {
      stmt.setLong( index++, batch.getEmployee( ).getID( ) );
    }
    else
    {
      stmt.setNull( index++, Types.NUMERIC );
    }
    if ( batch.getRoute( ) != null )
    {
      stmt.setLong( index++, batch.getRoute( ).getID( ) );
    }
    else
    {
      stmt.setNull( index++, Types.NUMERIC );
    }
    stmt.setTimestamp( index++, batch.getDirectInvoiceTimestamp( ) );

    if ( batch.getDeliveryDate( ) == null )
    {
      stmt.setNull( index++, Types.DATE );
    }
    else
    {
      stmt.setDate( index++, batch.getDeliveryDate( ) );
    } // if

    stmt.setInt( index++, batch.getSequenceNumber( ) );

    stmt.setString( index++, batch.getRemark( ) );

    stmt.setString( index++, batch.isInfection( ) ? "Y" : "N" );

    // Only an update has the trailing WHERE placeholder. It is position 25, after the 24 set
    // values.
    if ( !createOperation )
    {
      stmt.setLong( index++, po.getID( ) );
    }

    // executes the statement
    int rows = 0;
    try
    {
      rows = stmt.executeUpdate( );
    } catch ( final Exception e )
    {

      // A duplicate-key error is retried only on create. Store errors and other SQL errors are
      // rethrown unchanged.
      if ( ( e instanceof SQLException ) && createOperation &&
         ( ExceptionHandlerServer.DUP_VAL_ON_INDEX == ( ( SQLException ) e ).getErrorCode( ) ) )
      {
        // the batch number is already used: the next available number is taken
        // and the save is tried again, unless the batch number is 1

        if ( batch.getBatchNumber( ) == 1 )
        {
          // A clash on batch number 1 is not retried. It becomes an SQLException with the
          // INVALID_NUMBER code.
          final String errorMessage = "Batch no 1 already exists, no other number available " +
            "for the same week, year";
          throw new SQLException( errorMessage, "", ExceptionHandlerServer.INVALID_NUMBER );
        } // if

        ExceptionHandlerServer.addToLogOnly( "Batch number is already used, is changed in " +
                                             "the save method to next number : " );
        // The replacement number is computed per week from the batch's year and week. The
        // connection overload uses the session's current business unit, not the batch's own
        // business unit.
        final long nextNumber = getNextAvailableBatchNumber( conn, true, batch.getYear( ), batch.getWeek( ) );
        batch.setBatchNumber( nextNumber );
        ExceptionHandlerServer.addToLogOnly( " " + batch.getBatchNumber( ) );
        // The retry reuses the same prepared statement and binds every parameter again. On create
        // it also takes a fresh BATCH_ID from getTableNextID, so a retried insert ends up with a
        // different id from the first try.
        return createOrStore( conn, stmt, batch, sysUserID, createOperation );
      } // if
      throw e;
    } // try/catch

    // checks if something was really stored
    if ( !createOperation && rows == 0 )
    {
      // An update that touched no row means the BATCH_ID no longer exists. That is reported as
      // NO_DATA_FOUND instead of being ignored.
      throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
    } // if

    // returns the id
    return id;
  }

  // -------------------------------------------------//
  // inherited from Persistence Delegate              //
  // -------------------------------------------------//

  @Override
  public long create( final Connection conn, final PreparedStatement stmt, final Batch po, final long sysUserID ) throws Exception
  {
    // Binds and runs the base class's insert statement, and returns the generated BATCH_ID.
    return createOrStore( conn, stmt, po, sysUserID, true );
  }

  @Override
  public void store( final Connection conn, final PreparedStatement stmt, final Batch po, final long sysUserID ) throws Exception
  {
    // Binds and runs the base class's update statement. The 0 that createOrStore returns on store
    // is ignored.
    createOrStore( conn, stmt, po, sysUserID, false );
  }

  /**
   * Builds the list query used by getCollection. Its column order is the read order of
   * getCollection: 20 BATCH columns, customer name and number, colour number and description, day
   * number, day description, day code, closing user name, employee name, route description, master
   * batch number, five more BATCH columns and two delivery-note aggregates.
   */
  private String getSQLSelectAll( )
  {
    final StringBuilder sql = new StringBuilder( );
    // begin sql
    sql.append( "select A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, A.BATCHCODE, " ).append( "A.DAY_ID, A.BATCHDATE, A.ORIGIN, A.STATUS, A.EXTRAHANDLING, A.BULKMASTERBATCH_ID, " ).
             append( "A.CLOSINGDATE, A.CLOSINGUSER_ID, A.CUSTOMER_LINK_ID, A.BATCHCOLOR_ID, A.SYSTEMUSER_ID, " ).
             append( "A.TIMESTAMP, A.EMPLOYEE_ID, A.ROUTE_ID, " ).
             append( "C.NAME, C.CUSTOMERNUMBER, B.BATCHCOLORNUMBER, B.DESCRIPTION, D.DAYNUMBER, " ).
        // cf description
             append( getCFsDescriptionSubSelect( "A.DAY_ID", "DAY", getSession( ).getCurrentLanguage( ).getID( ) + "" ) )
       ;
    // The language id is written into the SQL text rather than bound, so the statement text
    // changes with the session language.
    sql.append( ",(select code from day_desc where day_desc.day_id = a.day_id " ).
             append( "and day_desc.language_id = " ).append( getSession( ).getCurrentLanguage( ).getID( ) ).append( ")" );

    sql.append( ",S.USERNAME" ).
           append( ",E.NAME" ).
           append( ",R.DESCRIPTION" ).
           append( ",A2.BATCHNUMBER" ).
           append( ", A.DIRECTINVOICETIMESTAMP, A.deliverydate, A.sequencenumber, A.remark, A.infection, \n" ).
           append( "       (SELECT COUNT(DISTINCT cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) ddates, \n" ).
           append( "       (SELECT MIN(cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = A.BATCH_ID) minDelDate \n" );
    // Customer, closing user, employee, route and bulk master are outer joins and may be missing.
    // BATCHCOLOR and DAY are inner joins, so a batch without a valid colour or day never appears
    // in this list.
    sql.append( "from BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID " ).
           append( "left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID " ).
           append( "left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID " ).
           append( "left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID " ).
           append( "left outer join BATCH A2 on A.BULKMASTERBATCH_ID = A2.BATCH_ID " ).
           append( "join BATCHCOLOR B on A.BATCHCOLOR_ID = B.BATCHCOLOR_ID " ).
           append( "join DAY D on A.DAY_ID = D.DAY_ID " );
    // The always-true condition gives callers a WHERE clause to which they can always add " AND
    // ..." without checking whether one exists.
    sql.append( "where 0 = 0 " );
    // returns the sql statement
    return sql.toString( );
  }

  /**
   * Single-row select for the base class's LOAD statement. Its 27 columns are read in this order
   * by loadInfo, and BATCH_ID = ? is its only parameter.
   */
  private static String getSQLSelectOneRecord( )
  {
    final StringBuilder SQL_SELECT = new StringBuilder( );
    // begin sql
    SQL_SELECT.append( "select BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, BATCHCODE, " ).
    append( "DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BULKMASTERBATCH_ID, " ).
                 append( " CLOSINGDATE, CLOSINGUSER_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, SYSTEMUSER_ID, " ).
    append( " TIMESTAMP, EMPLOYEE_ID, ROUTE_ID, " ).
        append( "DIRECTINVOICETIMESTAMP, DELIVERYDATE, SEQUENCENUMBER, REMARK, INFECTION, (SELECT COUNT(DISTINCT cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = Batch.BATCH_ID), " +
            "(SELECT MIN(cdn.deliverydate) FROM clientdeliverynote cdn WHERE cdn.batch_id = Batch.BATCH_ID) " );
    SQL_SELECT.append( "from BATCH where BATCH_ID = ?" );

    // returns the sql statement
    return SQL_SELECT.toString( );
  }

  /**
   * Insert with 25 placeholders. createOrStore binds BATCH_ID first and then the 24 values in the
   * listed column order.
   */
  private static String getSQLInsert( )
  {
    return "insert into BATCH ( BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, " + // +5
           " BATCHCODE, DAY_ID, BATCHDATE, ORIGIN, STATUS, EXTRAHANDLING, BULKMASTERBATCH_ID, " + // +7
           " CLOSINGDATE, CLOSINGUSER_ID, CUSTOMER_LINK_ID, BATCHCOLOR_ID, SYSTEMUSER_ID, " + // +5
           " TIMESTAMP, EMPLOYEE_ID, ROUTE_ID, DIRECTINVOICETIMESTAMP, DELIVERYDATE, SEQUENCENUMBER, REMARK, INFECTION ) values ( " + getParams( 25 ) + " )";
  }

  /**
   * Update with 24 SET placeholders followed by the BATCH_ID placeholder in the WHERE clause, 25
   * in all, bound by createOrStore in this order.
   */
  private static String getSQLUpdate( )
  {
    return "update BATCH set BUSINESSUNIT_ID = ?, YEAR = ?, WEEK = ?, BATCHNUMBER = ?, " +
           "BATCHCODE = ?, DAY_ID = ?, BATCHDATE = ?, ORIGIN = ?, STATUS = ?, " +
           "EXTRAHANDLING = ?, BULKMASTERBATCH_ID = ?, CLOSINGDATE = ?,  " +
           "CLOSINGUSER_ID = ?, CUSTOMER_LINK_ID = ?, BATCHCOLOR_ID = ?, SYSTEMUSER_ID = ?, " +
           "TIMESTAMP = ?, EMPLOYEE_ID = ?, ROUTE_ID = ?" +
           ", DIRECTINVOICETIMESTAMP = ?" +
           ", DELIVERYDATE = ?" +
           ", SEQUENCENUMBER = ?" +
           ", REMARK = ?" +
           ", INFECTION = ? " +
           " where BATCH_ID = ? ";
  }

  private static String getSQLDelete( )
  {
    return "delete from BATCH where BATCH_ID = ? ";
  }

  /**
   * Lock statement used by the base class. It reads SYSTEMUSER_ID and TIMESTAMP and locks the row
   * until the transaction ends. Oracle uses FOR UPDATE, and the other branch uses SQL Server's
   * holdlock and rowlock table hints.
   */
  private static String getLockAndGetUpdateInfo( )
  {
    if ( isOracleServer( ) )
    {
      return "select SYSTEMUSER_ID, TIMESTAMP from BATCH where BATCH_ID = ? for update ";
    } // if - oracle server

    // SQL SERVER
    return "select SYSTEMUSER_ID, TIMESTAMP from BATCH with ( holdlock, rowlock ) where BATCH_ID = ? ";
  }

  /**
   * Maps a property name from SelectionCriteria to a column expression, mostly under alias A. Any
   * name not listed throws IllegalArgumentException. getCollectionForSearchField uses it to build
   * its diagnostic query, so a field used there must be listed here.
   */
  public String getDBColumnByProperty( final String property )
  {
    if ( property.equals( "year" ) )
    {
      return "A.YEAR";
    }
    else
    {
      if ( property.equals( "week" ) )
      {
        return "A.WEEK";
      }
      else
      {
        if ( property.equals( "batchDate" ) )
        {
          return "A.BATCHDATE";
        }
        else
        {
          if ( property.equals( "batchNumber" ) )
          {
            return "A.BATCHNUMBER";
          }
          else
          {
            if ( property.equals( "businessUnit" ) )
            {
              return "A.BUSINESSUNIT_ID";
            }
            else
            {
              if ( property.equals( "bulkMasterBatch" ) )
              {
                return "A.Bulkmasterbatch_Id";
              }
              else
              {
                if ( property.equals( "origin" ) )
                {
                  return "A.Origin";
                }
                else
                {
                  if ( property.equals( "status" ) )
                  {
                    return "A.STATUS";
                  }
                  else
                  {
                    if ( property.equals( "batchTS" ) )
                    {
                      return "B.Origin";
                    }
                    else
                    {
                      throw new IllegalArgumentException( "Wrong property : " + property );
                    } // if
                  } // if
                } // if
              } // if
            } // if
          } // if
        } // if
      } // if
    } // if
  }

  // -------------------//
  // Implementation IPD //
  // -------------------//

  @Override
  public int getCountDelNote( final Transaction trans, final long batchID ) throws ServerArchipelException
  {
    // preparation
    final Connection con = trans.getConnection( );
    // Counts the clientdeliverynote rows that point at batchID with a separate statement on the
    // transaction's connection. getCollection calls it once per row, and the Transaction loadInfo
    // calls it once per load.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement = "select count(1) from clientdeliverynote a " + "where a.batch_id = ? ";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      stmt.setLong( 1, batchID );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      if ( !rs.next( ) )
      {
        // COUNT always returns one row, so the zero branch is only a guard.
        return 0;
      }
      return rs.getInt( 1 );

    } catch ( final Exception e )
    {
      // Any exception is handled and turned into 0, so a caller cannot tell a failed count from a
      // batch that has no delivery notes.
      ExceptionHandlerServer.handle( e );
      return 0;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
  }

  /**
   * Counts residentialitemscan rows for one batch and one transaction type id. Callers pass 1, 6
   * and 2 to get the three counts behind the sorted and outscanned percentages. It returns 0 when
   * no row is found or when an error was handled.
   */
  public long getCountScans( final Transaction trans, final long batchID, final long transactionTypeID ) throws ServerArchipelException
  {
    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement = "select count(*) from residentialitemscan a " + "where a.batch_id = ? and a.transactiontype_id = ?";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      stmt.setLong( 1, batchID );
      stmt.setLong( 2, transactionTypeID );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      if ( !rs.next( ) )
      {
        return 0;
      }
      return rs.getLong( 1 );

    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return 0;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
  }

  /**
   * Returns one row per product, size and finishing method found on the delivery-note lines of the
   * batch. Each row holds the summed scanned and counted quantities and a count of type-6 scans
   * for the same product, size and finishing method in the batch. Rows come back as untyped lists
   * rather than as objects.
   */
  @SuppressWarnings( "rawtypes" )
  @Override
  public ArrayList getProductsInBatch( final Transaction trans, final long batchID ) throws ServerArchipelException
  {
    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ArrayList<Object>> all = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement = "select a.product_link_id, p.code," + getCFsDescriptionSubSelect( "a.product_link_id", "product_link", getSession( ).getCurrentLanguage( ).getID( ) + "" ) + ",a.sizedefinition_link_id, " + "s.code," + getCFsDescriptionSubSelect( "a.sizedefinition_link_id", "sizedefinition_link", getSession( ).getCurrentLanguage( ).getID( ) + "" )
                     + ",a.finishingmethod_id," + "f.code," + getCFsDescriptionSubSelect( "a.finishingmethod_id", "finishingmethod", getSession( ).getCurrentLanguage( ).getID( ) + "" ) + ",sum(a.qtyscannedin), sum(a.qtycountedin)," + "sum(a.qtyscannedout), sum(a.qtycountedout)," + "(select count(*) from residentialitemscan c where c.product_link_id = a.product_link_id " + "and c.sizedefinition_link_id = a.sizedefinition_link_id and " + "a.finishingmethod_id = c.finishingmethod_id " + "and c.transactiontype_id = ? and c.batch_id = ? ) " + "from clientdeliverynoteline a , clientdeliverynote b, product_link p, sizedefinition_link s, " + "finishingmethod f "
                     // where
                     + "where a.clientdeliverinote_id = b.clientdeliverynote_id " + "and b.batch_id = ? and a.product_link_id = p.product_link_id " + "and a.sizedefinition_link_id = s.sizedefinition_link_id " + "and a.finishingmethod_id = f.finishingmethod_id " + "group by a.product_link_id, " + "p.code," + "a.sizedefinition_link_id, " + "s.code," + "a.finishingmethod_id," + "f.code";
      // Placeholders in text order: transaction type 6 and batch id inside the correlated scan
      // count in the select list, then the batch id in the WHERE clause. That is why the batch id
      // is bound twice.
      stmt = con.prepareStatement( sqlStatement );

      // binds
      stmt.setLong( 1, Long.parseLong( "6" ) );
      stmt.setLong( 2, batchID );
      stmt.setLong( 3, batchID );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      all = new ArrayList<ArrayList<Object>>( );
      while ( rs.next( ) )
      {
        // Record layout: Product, SizeDefinition and FinishingMethod with code and
        // current-language description, then five Longs: sum of qtyscannedin, qtycountedin,
        // qtyscannedout, qtycountedout, and the type-6 scan count.
        final ArrayList<Object> record = new ArrayList<Object>( );
        final Product p = new Product( rs.getLong( 1 ) );
        p.setCode( rs.getString( 2 ) );
        p.addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( 3 ) ) );
        final SizeDefinition s = new SizeDefinition( rs.getLong( 4 ) );
        s.setCode( rs.getString( 5 ) );
        s.addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( 6 ) ) );
        final FinishingMethod fin = new FinishingMethod( rs.getLong( 7 ) );
        fin.setCode( rs.getString( 8 ) );
        fin.addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( 9 ) ) );
        record.add( p );
        record.add( s );
        record.add( fin );
        record.add( Long.valueOf( rs.getLong( 10 ) ) );
        record.add( Long.valueOf( rs.getLong( 11 ) ) );
        record.add( Long.valueOf( rs.getLong( 12 ) ) );
        record.add( Long.valueOf( rs.getLong( 13 ) ) );
        record.add( Long.valueOf( rs.getLong( 14 ) ) );
        all.add( record );
      } // while
    } catch ( final SQLException e )
    {
      // After a handled SQLException the method returns null if the list was never created, or the
      // records read so far.
      ExceptionHandlerServer.handle( e );
      return all;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns the products
    return all;
  }

  /**
   * Shortcut with no extra selection criteria. It goes through the next overload with no customer
   * filter and forSoilScanID false.
   */
  public ArrayList getAllBatchesForTS( final Transaction trans, final long businessUnitID, final int year,
                                       final int week, final int absDayOfWeek, final ArrayList possibleStatuses ) throws ServerArchipelException
  {
    return getAllBatchesForTS( trans, businessUnitID, year, week, absDayOfWeek, possibleStatuses, null );
  } // getAllBatchesForTS()

  /**
   * Shortcut that sets customerID to -1, so there is no customer filter and no newest-first order,
   * and that does not apply the soil-scan exclusion.
   */
  @Override
  public ArrayList getAllBatchesForTS( final Transaction trans, final long businessUnitID, final int year,
                                       final int week, final int absDayOfWeek, final ArrayList possibleStatuses, final SelectionCriteria sc ) throws ServerArchipelException
  {
    return getAllBatchesForTS( trans, businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc, -1, false );
  } // getAllBatchesForTS()

  /**
   * Lists the batches of one business unit in a short form, with colour, customer, route, master
   * number, delivery-note count and day code. Year/week, customer, day and status filters are
   * optional. Batches with origin 6 are always left out.
   */
  @Override
  public ArrayList getAllBatchesForTS( final Transaction trans, final long businessUnitID,
                                       final int year, final int week, final int absDayOfWeek, final ArrayList possibleStatuses,
                                       final SelectionCriteria sc, final long customerID,
                                       final boolean forSoilScanID ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Batch> result = null;
    Batch b;
    long id;
    long idMaster;

    try
    {
      // execute statement
      String sqlStatus = getEquivalentORStatement( "B.STATUS", possibleStatuses, false );
      // The business unit and the language for the day-code subselect are always bound, as
      // positions 1 and 2.
      String sqlStatement =
        "select b.batch_id, b.day_id, b.batchcode, b.batchnumber, b.batchdate, b.year, b.week, \n" +
        "       b.batchcolor_id, bc.batchcolornumber, bc.description, bc.screencolor, \n" +
        "       b.customer_link_id, c.customernumber, c.name, \n" +
        "       b.status, (select count(1) from clientdeliverynote cdn where cdn.batch_id = b.batch_id), \n" +
        "       (select code from day_desc where day_desc.day_id = b.day_id and day_desc.language_id = ?) \n" +
        "       , b.BULKMASTERBATCH_ID, A2.BATCHNUMBER, b.route_id, br.routenumber, br.description, br.drivingday_id \n" +
        "from batch b left outer join customer c on b.customer_link_id = c.customer_id \n" +
        "             left outer join BATCH A2 on b.BULKMASTERBATCH_ID = A2.BATCH_ID \n" +
        "             left outer join route br on br.route_id = b.route_id, \n" +
        "batchcolor bc \n" +
        "where b.batchcolor_id = bc.batchcolor_id \n" +
        "      and b.businessunit_id = ? \n";

      // The year and week filter is added only when both are positive. A year with week 0, for
      // example, filters on neither value, and the binding below follows the same test.
      sqlStatement = sqlStatement +
                     ( ( year > 0 && week > 0 ) ? "      and b.year = ? and b.week = ? \n" : "" ) +
                     "      and b.origin != " + 6 + " \n";

      // only the batches of the given customer
      if ( customerID > -1 )
      {
        // Filtering on C.CUSTOMER_ID keeps only batches linked to that customer, even though
        // customer is an outer join.
        sqlStatement = sqlStatement + "      and c.customer_id = ? \n";
      } // if

      // for the soil scan id, the batches with outscanned lines are left out
      if ( forSoilScanID )
      {
        // The correlated NOT EXISTS leaves out any batch that has a delivery-note line referenced
        // as the outscan line of a clientdelnotelinescan row. It adds no bind variables.
        sqlStatement = sqlStatement +
                       // subquery
                       "      and not exists \n" +
                       " (select cdnls.clientdelnotelinescan_id \n" +
                       "          from clientdeliverynote     cdn, \n" +
                       "               clientdeliverynoteline cdnl, \n" +
                       "               clientdelnotelinescan  cdnls \n" +
                       "         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id \n" +
                       "           and cdnl.clientdeliverynoteline_id = cdnls.outscanclientdelnoteline_id \n" +
                       "           and cdn.batch_id = b.batch_id) \n";
      } // if

      // absDayOfWeek is compared with DAY_ID itself, and -1 means no day filter.
      if ( absDayOfWeek != -1 )
      {
        sqlStatement = sqlStatement + "      and b.day_id = ? \n";
      } // if
      if ( sqlStatus != null )
      {
        // No value is bound for the status fragment below, so the text from
        // getEquivalentORStatement must carry its values inline. A null result adds no status
        // filter.
        sqlStatement = sqlStatement + "      and " + sqlStatus + " \n";
      } // if
      // additional where conditions on batch
      String sqlWhere = null;
      // The sc clause is appended last, after every fixed placeholder, so its variables are bound
      // from the running idx at the end.
      if ( sc != null )
      {
        sqlWhere = getSQLWhere( sc );
        if ( sqlWhere != null )
        {
          sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
        }
      } // if

      // newest batches of the customer first
      if ( customerID > -1 )
      {
        sqlStatement = sqlStatement + " order by b.batch_id desc";
      } // if

      // The bind order must follow the order in which the text was built: language, business unit,
      // year and week, customer, day, then sc. Each optional value is bound under the same test
      // that added its placeholder.
      stmt = con.prepareStatement( sqlStatement );
      int idx = 1;

      stmt.setLong( idx++, getSession( ).getCurrentLanguage( ).getID( ) );
      stmt.setLong( idx++, businessUnitID );
      if ( year > 0 && week > 0 )
      {
        stmt.setInt( idx++, year );
        stmt.setInt( idx++, week );
      } // if

      if ( customerID > -1 )
      {
        stmt.setLong( idx++, customerID );
      } // if

      if ( absDayOfWeek != -1 )
      {
        stmt.setLong( idx++, absDayOfWeek );
      } // if

      // bind variables for the additional where conditions
      if ( sqlWhere != null )
      {
        doBindVariables( idx, stmt, sc );
      } // if

      // process resultset
      rs = stmt.executeQuery( );

      // stores data
      result = new ArrayList<Batch>( );

      while ( rs.next( ) )
      {
        // Each row has 23 columns. The skips in the null branches (two for customer, one for
        // master, three for route) keep the later columns aligned.
        idx = 1;
        b = new Batch( rs.getLong( idx++ ) );
        b.setDay( new Day( rs.getLong( idx++ ) ) );
        b.setBatchCode( rs.getString( idx++ ) );
        b.setBatchNumber( rs.getLong( idx++ ) );
        b.setBatchDate( rs.getDate( idx++ ) );
        b.setYear( rs.getInt( idx++ ) );
        b.setWeek( rs.getInt( idx++ ) );
        b.setBatchColor( new BatchColor( rs.getLong( idx++ ) ) );
        b.getBatchColor( ).setBatchColorNumber( rs.getInt( idx++ ) );
        b.getBatchColor( ).setDescription( rs.getString( idx++ ) );
        b.getBatchColor( ).setScreenColor( rs.getString( idx++ ) );
        id = rs.getLong( idx++ );
        if ( rs.wasNull( ) )
        {
          b.setCustomer( null );
          idx++; // customer number
          idx++; // customer name
        }
        else
        {
          b.setCustomer( new Customer( id ) );
          b.getCustomer( ).setNumber( rs.getLong( idx++ ) );
          b.getCustomer( ).setName( rs.getString( idx++ ) );
        }
        b.setStatus( rs.getInt( idx++ ) );
        b.setCountDelNote( rs.getInt( idx++ ) );
        b.getDay( ).addCode( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( idx++ ) ) );
        idMaster = rs.getLong( idx++ );
        if ( rs.wasNull( ) )
        {
          b.setBulkMasterBatch( null );
          idx++; // bulkmasterbatchnumber
        }
        else
        {
          b.setBulkMasterBatch( new Batch( idMaster ) );
          b.getBulkMasterBatch( ).setBatchNumber( rs.getLong( idx++ ) ); // bulkmasterbatchnumber
        } // if

        id = rs.getLong( idx++ );
        if ( !rs.wasNull( ) )
        {
          // route
          b.setRoute( new Route( id ) );
          b.getRoute( ).setRouteNumber( rs.getInt( idx++ ) );
          b.getRoute( ).setDescription( rs.getString( idx++ ) );
          b.getRoute( ).setDrivingDay( new Day( rs.getLong( idx++ ) ) );
          // The driving day is built from its id only, and its day number is taken from that same
          // id cast to byte. No description is loaded.
          b.getRoute( ).getDrivingDay( ).setDayNumber( ( byte ) b.getRoute( ).getDrivingDay( ).getID( ) );
        }
        else
        {
          // no route
          b.setRoute( null );
          idx++;
          idx++;
          idx++;
        } // if

        result.add( b );
      } // while
    } catch ( final SQLException e )
    {
      ExceptionHandlerServer.handle( e );
      return result;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns the batches
    return result;
  } // getAllBatchesForTS()

  /**
   * Search-field list of batches, with optional progress reporting through pl. If no batch is
   * found and the criteria filter on batch number, a second query looks up that batch number alone
   * and explains which other criterion did not match, by throwing a WarningException with one line
   * per mismatch.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  @Override
  public ArrayList getCollectionForSearchField( final CallbackObject pl, final Transaction trans,
                                                final SelectionCriteria sc, final ArrayList possibleStatuses, final ArrayList possibleOrigins ) throws ServerArchipelException
  {

    // The Batch_Res bundle is used only to turn status and origin codes into text in the warning
    // message.
    final ABSResourceBundle resBatch = ABSResourceBundle.getBundle( "Batch_Res" );

    // preparations
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    final long idLang = getSession( ).getCurrentLanguage( ).getID( );
    ProxyCallbackProgressListener proxyPL = null;
    boolean oneRecordFound = false;

    try
    {
      // Without a callback object, no progress listener is created, and every progress call below
      // is skipped.
      if ( pl != null )
      {
        proxyPL = new ProxyCallbackProgressListener( pl );
        proxyPL.setNoOfUnitsBar( 100 );
        proxyPL.startProcess( );
        proxyPL.setMessage( "" ); // resetMessage
      } // if

      con = trans.getConnection( );

      // Status and origin fragments are added only when getEquivalentORStatement returns text.
      // They bind nothing, so the sc variables still start at position 1.
      String sqlStatus = getEquivalentORStatement( "A.STATUS", possibleStatuses, false );
      String sqlOrigins = getEquivalentORStatement( "A.ORIGIN", possibleOrigins, false );

      String sqlStatement =
        "select A.BATCH_ID, A.BUSINESSUNIT_ID, A.YEAR, A.WEEK, A.BATCHNUMBER, A.BATCHCODE, A.DAY_ID, A.BATCHDATE," +
        " A.ORIGIN, A.STATUS, A.EXTRAHANDLING,  A.CLOSINGDATE," +
        "A.CUSTOMER_LINK_ID, A.BATCHCOLOR_ID, C.NAME, B.BATCHCOLORNUMBER, B.DESCRIPTION, B.SCREENCOLOR, D.DAYNUMBER, " +
        getCFsDescriptionSubSelect( "A.DAY_ID", "DAY", getSession( ).getCurrentLanguage( ).getID( ) + "" ) +
        ", (select count(*) from clientdeliverynote cdn where cdn.batch_id = a.batch_id), C.Customernumber " +
        ", A.route_id, br.routenumber, br.description, br.drivingday_id " +
        " from BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
        "              left outer join route br on br.route_id = A.route_id " +
        ",BATCHCOLOR B , DAY D " +
        "where A.BATCHCOLOR_ID = B.BATCHCOLOR_ID AND A.DAY_ID = D.DAY_ID ";

      if ( sqlStatus != null )
      {
        sqlStatement = sqlStatement + " AND " + sqlStatus;
      } // if
      if ( sqlOrigins != null )
      {
        sqlStatement = sqlStatement + " AND " + sqlOrigins;
      } // if

      // gets the where clause and adds it to the sql statement if necessary
      final String sqlWhere = getSQLWhere( sc );
      if ( sqlWhere != null )
      {
        sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
      } // if

      // Sorting by batch number fixes the order of the list and of the progress bar steps.
      sqlStatement = sqlStatement.concat( " ORDER BY A.BATCHNUMBER " );

      // processes select statement
      stmt = con.prepareStatement( sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                   ResultSet.CONCUR_READ_ONLY );
      // The statement is scroll-insensitive so that the progress bar can be sized by jumping to
      // the last row and back to before the first.
      int startBindingPosition = 1;
      if ( sqlWhere != null )
      {
        doBindVariables( startBindingPosition, stmt, sc );
      }

      rs = stmt.executeQuery( );

      // stores data
      Batch batch;

      // process resultset
      al = new ArrayList( rs.getFetchSize( ) );
      if ( proxyPL != null )
      {
        // With rows present, the bar length becomes the row count. rs.beforeFirst() must run
        // before the loop so that no row is missed. With no rows, the default of 100 units set
        // earlier stays.
        if ( rs.last( ) )
        {
          final int unitsBar = rs.getRow( );
          if ( unitsBar > 0 )
          {
            proxyPL.setNoOfUnitsBar( unitsBar );
          } // if
          rs.beforeFirst( );
        } // if
      } // if

      while ( rs.next( ) )
      {

        int index = 1;
        batch = new Batch( rs.getLong( index++ ) );

        batch.setBusinessUnit( new BusinessUnit( rs.getLong( index++ ) ) );
        batch.setYear( rs.getInt( index++ ) );
        batch.setWeek( rs.getInt( index++ ) );
        batch.setBatchNumber( rs.getLong( index++ ) );
        batch.setBatchCode( rs.getString( index++ ) );
        // Here the business unit, day and batch colour objects are built without a wasNull check,
        // so a null id becomes an object with id 0.
        batch.setDay( new Day( rs.getInt( index++ ) ) );
        batch.setBatchDate( rs.getDate( index++ ) );
        batch.setOrigin( rs.getInt( index++ ) );
        batch.setStatus( rs.getInt( index++ ) );
        batch.setExtrahandling( "Y".equals( rs.getString( index++ ) ) );
        batch.setClosingDate( rs.getDate( index++ ) );
        // The customer stays unset when CUSTOMER_LINK_ID is null. The name and number columns are
        // then skipped to keep the positions right.
        final long idCust = rs.getLong( index++ );
        if ( !rs.wasNull( ) )
        {
          batch.setCustomer( new Customer( idCust ) );
        } // if
        batch.setBatchColor( new BatchColor( rs.getLong( index++ ) ) );
        if ( batch.getCustomer( ) != null )
        {
          batch.getCustomer( ).setName( rs.getString( index++ ) );
        }
        else
        {
          index++; // customer name
        }
        batch.getBatchColor( ).setBatchColorNumber( rs.getInt( index++ ) );
        batch.getBatchColor( ).setDescription( rs.getString( index++ ) );
        batch.getBatchColor( ).setScreenColor( rs.getString( index++ ) );
        batch.getDay( ).setDayNumber( rs.getByte( index++ ) );
        batch.getDay( ).addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( index++ ) ) );
        // The delivery-note count comes from a subselect in the same row, not from
        // getCountDelNote.
        batch.setCountDelNote( rs.getInt( index++ ) );

        if ( batch.getCustomer( ) != null )
        {
          batch.getCustomer( ).setNumber( rs.getLong( index++ ) );
        }
        else
        {
          index++; // customer number
        }

        final long id = rs.getLong( index++ );
        if ( !rs.wasNull( ) )
        {
          batch.setRoute( new Route( id ) );
          batch.getRoute( ).setRouteNumber( rs.getInt( index++ ) );
          batch.getRoute( ).setDescription( rs.getString( index++ ) );
          batch.getRoute( ).setDrivingDay( new Day( rs.getLong( index++ ) ) );
          batch.getRoute( ).getDrivingDay( ).setDayNumber( ( byte ) batch.getRoute( ).getDrivingDay( ).getID( ) );
        }
        else
        {
          // no route
          batch.setRoute( null );
          index++;
          index++;
          index++;
        } // if

        // saves data
        al.add( batch );
        // This flag is what triggers the diagnostic query below, which runs only when the main
        // query returned no rows.
        oneRecordFound = true;

        if ( proxyPL != null )
        {
          proxyPL.incrementBar( );
          proxyPL.setMessage( "" ); // resetMessage
        } // if

      } // while

      // if nothing was found, find out which restriction failed and throw a warning
      if ( !oneRecordFound && sqlWhere != null && sqlWhere.indexOf( "A.BATCHNUMBER" + " = ?" ) >= 0 )
      {
        // The diagnostic runs only when the where clause contains the literal text "A.BATCHNUMBER
        // = ?", which is the column text getDBColumnByProperty gives for batchNumber.
        String errorMsg = "";
        try
        {
          // The diagnostic select starts with A.STATUS and adds one column for each criterion
          // other than batchNumber, in sc order. Example: fields year, batchNumber, week give
          // STATUS, A.YEAR and A.WEEK.
          StringBuilder newSql = new StringBuilder( "SELECT distinct A.STATUS " );
          final int noOfCond = sc.getNoConditions( );
          int saveIndexBatchNumber = 0;
          int i;
          for ( i = 0; i < noOfCond; i++ )
          {
            if ( sc.getField( i ).equals( "batchNumber" ) )
            {
              saveIndexBatchNumber = i;
            } // if
            else
            { // add to sql a where condition or a field for return
              ABSUtil.concatenateStringsToStringBuilder( newSql, new String[] {
              ", ", getDBColumnByProperty( sc.getField( i ) ) } );
            } // else
          } // for

          // The diagnostic query filters only on the batch number. It shows what the batch with
          // that number actually holds, whatever the other criteria asked for.
          final String newSqlTables =
            " FROM BATCH A left outer join CUSTOMER C on A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

          final String newSqlWhere =
            " WHERE " + getDBColumnByProperty( "batchNumber" ) + " = ? ";

          ABSUtil.concatenateStringsToStringBuilder( newSql, new String[] {
          newSqlTables, newSqlWhere } );

          // now finalize
          DbUtils.close( stmt ); // close it first
          // The first statement is closed before this one replaces it. The finally block then
          // closes only the diagnostic statement and its result set.
          stmt = con.prepareStatement( newSql.toString( ) );

          // The batch number value is taken from sc at the index saved in the first loop and bound
          // as an untyped object.
          stmt.setObject( 1, sc.getValue( saveIndexBatchNumber ) ); // batchNumber
          rs = stmt.executeQuery( );
          if ( rs.next( ) )
          {
            final int status = rs.getInt( 1 );

            // Only the first row returned is checked. Its status is reported when a status list
            // was given and the status is not in it.
            if ( ( possibleStatuses != null ) && ( !possibleStatuses.contains( status ) ) )
            {
              errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch1" ) + " " +
                          Batch.getStatusDescription( status, resBatch );
            } // if
            String wantedValue = "";
            String existingValue = "";
            // Column 1 holds the status, so the criterion values start at column 2. The loop skips
            // the batchNumber index, just as the column-building loop did, so each criterion lines
            // up with its column.
            int posToTakeObject = 2;
            for ( i = 0; i < noOfCond; i++ )
            {
              if ( i == saveIndexBatchNumber )
              {
                continue; // don't be interested
              } // if

              // Dates are compared through realValueMatchWantedValue with the criterion's
              // relational operator. The other typed fields below use only operators 1 and 2.
              if ( sc.getField( i ).equals( "closingDate" ) )
              {
                final Date wantedClosingDate = ( Date ) sc.getValue( i );
                final Date realClosingDate = rs.getDate( posToTakeObject );
                if ( !realValueMatchWantedValue( sc.getRelOperator( i ), wantedClosingDate, realClosingDate ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch2" ) + " " + realClosingDate;
                } // if

              } // if

              else if ( sc.getField( i ).equals( "batchDate" ) )
              {
                final Date wantedDate = ( Date ) sc.getValue( i );
                final Date realDate = rs.getDate( posToTakeObject );
                if ( !realValueMatchWantedValue( sc.getRelOperator( i ), wantedDate, realDate ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch6" ) + " " + realDate;
                } // if

              } // if

              else if ( sc.getField( i ).equals( "businessUnit" ) )
              {
                final int wantedBU_ID = ( ( Long ) sc.getValue( i ) ).intValue( );
                final long realBU_ID = rs.getLong( posToTakeObject );

                // With operator 1 a mismatch is reported when the values differ. With operator 2
                // it is reported when they are equal. Any other operator reports nothing for this
                // field.
                if ( ( wantedBU_ID != realBU_ID && sc.getRelOperator( i ) == 1 ) || ( wantedBU_ID == realBU_ID && sc.getRelOperator( i ) == 2 ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch3" ) + " " + realBU_ID;
                } // if

              } // if

              else if ( sc.getField( i ).equals( "year" ) )
              {
                final int wanted_year = ( ( Integer ) sc.getValue( i ) ).intValue( );
                final long real_year = rs.getInt( posToTakeObject );

                if ( ( wanted_year != real_year && sc.getRelOperator( i ) == 1 ) || ( wanted_year == real_year && sc.getRelOperator( i ) == 2 ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch4" ) + " " + real_year;
                } // if

              } // if

              else if ( sc.getField( i ).equals( "week" ) )
              {
                final int wanted_WEEK = ( ( Integer ) sc.getValue( i ) ).intValue( );
                final long real_WEEK = rs.getInt( posToTakeObject );

                if ( ( wanted_WEEK != real_WEEK && sc.getRelOperator( i ) == 1 ) || ( wanted_WEEK == real_WEEK && sc.getRelOperator( i ) == 2 ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch5" ) + " " + real_WEEK;
                } // if

              } // if

              else if ( sc.getField( i ).equals( "origin" ) )
              {
                final int wanted_ID = ( ( Integer ) sc.getValue( i ) ).intValue( );
                final int real_ID = rs.getInt( posToTakeObject );

                if ( ( wanted_ID != real_ID && sc.getRelOperator( i ) == 1 ) || ( wanted_ID == real_ID && sc.getRelOperator( i ) == 2 ) )
                {
                  errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDBatch7" ) + " " + Batch.getOriginDescription( real_ID, resBatch );
                } // if

              } // if

              else
              {
                // Any other criterion field is reported with its column expression and the stored
                // value, without comparing it to the wanted value.
                errorMsg += "\n -  " + getResourceBundle( ).getString( "msgPDProduct13" ) + " " + getDBColumnByProperty( sc.getField( i ) ) + ":" + rs.getObject( posToTakeObject );
              } // if

              posToTakeObject++;
            } // for i

          } // if
          else
          {
            // only the batch number is restricted here, so it doesn't exist
            errorMsg = "\n - " + getResourceBundle( ).getString( "msgPDCustomer16" );
          } // else
        } // try
        catch ( final Exception exx )
        {
          // A failure while building the diagnosis is only handled. The warning is still thrown,
          // possibly with an empty or partial message.
          ExceptionHandlerServer.handle( exx );
        } // catch
        final String title = "";
        throw new WarningException( errorMsg, title );
      } // if

    } // try
    catch ( final ProcessCancelledException pce )
    {
      // da nichts zu tun
    } // catch
    catch ( final Exception e )
    {
      // Any other exception is handled and the method returns null instead of a partial list. A
      // ProcessCancelledException is caught above and keeps the list built so far.
      ExceptionHandlerServer.handle( e );
      al = null;
    } // catch
    finally
    {
      // perform cleanup on objects created within the method
      try
      {
        // Cleanup handles its own errors, so closing the statement or ending the progress process
        // cannot hide the value being returned.
        DbUtils.close( rs, stmt );
        if ( proxyPL != null )
        {
          proxyPL.endProcess( getSession( ) );
        } // if
      } catch ( final Exception e )
      {
        ExceptionHandlerServer.handle( e );
      } // try/catch

    } // try/finally
    // returns the batches
    return al;
  } // getCollectionForSearchField()

  /**
   * Uses the transaction's connection and delegates to the connection overload, which picks the
   * number.
   */
  @Override
  public long getNextAvailableBatchNumber( final Transaction trans, final boolean perWeek,
                                           final int year, final int week ) throws ServerArchipelException
  {
    final Connection con = trans.getConnection( );

    return getNextAvailableBatchNumber( con, perWeek, year, week );

  }

  /**
   * Chooses the next batch number for the session's current business unit. The BATCHNUMBERING
   * setting picks the rule: with 0 it takes the lowest free number. Otherwise it takes one above
   * the highest number of the year, skipping numbers held by origin 6 or 8 batches. It returns 1
   * when no batch exists yet or after a handled error.
   */
  public long getNextAvailableBatchNumber( final Connection con, final boolean perWeek, final int year, final int week ) throws ServerArchipelException
  {

    // preparation
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    String sqlStatement = null;
    int idx = 1;

    try
    {
      final int batchNumbering = AppServer.getIntSettingValue( "BATCHNUMBERING" );
      if ( batchNumbering == 0 )
      {
        return getLowestFreeBatchNumber( con, perWeek, year, week );
      } // if

      // per branch/unit, lost package batches are left out
      sqlStatement =
        "SELECT MAX(b.batchnumber) + 1\n" +
        "  FROM batch b\n" +
        " WHERE b.businessunit_id = ?\n" +
        "   AND origin <> 6" +
        "   AND origin <> 8" +
        "   AND b.year = ?";

      // The MAX query looks only at the business unit and the year, not the week, whatever perWeek
      // says. Batches of origins 6 and 8 do not count toward the maximum.
      idx = 1;
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( idx++, getSession( ).getCurrentBusinessUnit( ).getID( ) );
      stmt.setInt( idx++, year );

      rs = stmt.executeQuery( );
      long foundNumber = 1;

      if ( rs.next( ) )
      {
        foundNumber = rs.getLong( 1 );

      } // if
      // MAX over no rows gives SQL NULL, which getLong reads as 0, so wasNull marks a year with no
      // batches and gives 1.
      if ( rs.wasNull( ) )
      {
        return 1;
      } // if

      // search for a batch number not used by a lost package batch of the year
      boolean freeBatchNo = false;
      // This statement is prepared once and run again for each candidate number. The previous rs2
      // is closed before each new query.
      sqlStatement =
        "SELECT 1 FROM batch b1\n" +
        "  WHERE b1.businessunit_id = ?\n" +
        "    AND (b1.origin = 6" +
        "     OR b1.origin = 8 )\n" +
        "    AND b1.year = ? " +
        "    AND b1.batchnumber = ? ";
      // prepare statement
      stmt2 = con.prepareStatement( sqlStatement );

      // Example: highest number 41 gives candidate 42. If an origin-6 or origin-8 batch of the
      // same unit and year uses 42, the loop tries 43, and so on. The first number with no such
      // batch is kept.
      while ( foundNumber < 9999 && !freeBatchNo )
      {
        idx = 1;
        stmt2.setLong( idx++, getSession( ).getCurrentBusinessUnit( ).getID( ) );
        stmt2.setInt( idx++, year );
        stmt2.setLong( idx++, foundNumber );
        // closes the previous result
        DbUtils.close( rs2 );
        rs2 = stmt2.executeQuery( );
        if ( !rs2.next( ) )
        {
          freeBatchNo = true;
        }
        if ( !freeBatchNo )
        {
          // next candidate
          foundNumber++;
        } // if
      } // while

      // found number is free - but not greater than 9999
      // use if so
      if ( foundNumber <= 9999 )
      {
        // A candidate of 9999 or less is used. A larger one falls back to the lowest free number,
        // for example when the highest number in use is already 9999.
        return foundNumber;
      }
      else
      {
        // getLowestFreeBatchNumber
        return getLowestFreeBatchNumber( con, perWeek, year, week );
      }
    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
      DbUtils.close( rs2, stmt2 );
    } // try/finally
    return 1;
  }

  @Override
  public long getNextBatchNumber( final Transaction trans, final boolean perWeek, final int year, final int week ) throws ServerArchipelException
  {

    // returns the next batch number
    return getNextAvailableBatchNumber( trans, perWeek, year, week );

  } // getNextBatchNumber()

  /**
   * Finds the smallest number n such that n+1 is not yet used by the current business unit in that
   * year, and in that week when perWeek is true, and returns n+1. A synthetic row with number 0
   * lets 1 be picked when it is free.
   */
  private long getLowestFreeBatchNumber( final Connection con, final boolean perWeek, final int year, final int week ) throws ServerArchipelException
  {

    // preparation
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement =
        "SELECT MIN(b.batchnumber) + 1\n" +
        "  FROM (SELECT batch.batchnumber, batch.businessunit_id, batch.year" +
        ( perWeek ? ", batch.week" : "" ) +
        " FROM batch " +
        "         UNION " +
        "        SELECT 0, " + getSession( ).getCurrentBusinessUnit( ).getID( ) + ", " + year +
        ( perWeek ? ", " + week : "" ) + " FROM batch) b\n" +
        " WHERE b.businessunit_id = ?\n" +
        "   AND b.year = ?\n" +
        ( perWeek ? "   AND b.week = ?\n" : "" ) +
        "   AND NOT EXISTS\n" +
        "           (SELECT 1\n" +
        "              FROM batch b2\n" +
        "             WHERE b2.businessunit_id = b.businessunit_id\n" +
        "               AND b2.year = b.year\n" +
        ( perWeek ? "               AND b2.week = b.week\n" : "" ) +
        "               AND b2.batchnumber = b.batchnumber + 1)";
      // Example: numbers 1, 2 and 4 in use. The candidates are 0, 1, 2 and 4. Since 1 and 2 exist,
      // 0 and 1 drop out. Both 2 and 4 have no successor, and the minimum is 2, so the result is
      // 3.
      int idx = 1;
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( idx++, getSession( ).getCurrentBusinessUnit( ).getID( ) );
      stmt.setInt( idx++, year );
      if ( perWeek )
      {
        stmt.setInt( idx++, week );
      } // if
      // processes select statement
      rs = stmt.executeQuery( );
      // stores data
      if ( !rs.next( ) )
      {
        // The aggregate always returns a row, so this branch only guards the result. A handled
        // error also gives 1.
        return 1;
      }
      else
      {
        return rs.getLong( 1 );
      } // if
    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns batch number failed
    return 1;
  } // getLowestFreeBatchNumber()

  /**
   * Loads the row through the base class and then adds the delivery-note count, which the
   * single-row select does not hold.
   */
  @Override
  public void loadInfo( final Transaction trans, final Batch obj ) throws ServerArchipelException
  {
    super.loadInfo( trans, obj );
    final Batch b = obj;
    b.setCountDelNote( getCountDelNote( trans, b.getID( ) ) );
  }

  /**
   * Reports whether any residentialitemscan row links this batch to the given unique residential
   * item id. A handled error gives false.
   */
  public boolean isUIScannedInBatch( final Transaction trans, final long batchID, final long uriID ) throws ServerArchipelException
  {
    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement = "select count(*) from residentialitemscan a " +
                     "where a.batch_id = ? and a.uniqueresidentialitem_link_id = ? ";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      stmt.setLong( 1, batchID );
      stmt.setLong( 2, uriID );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      rs.next( );
      // COUNT always yields one row, so the result of rs.next() does not need checking here.
      return ( rs.getLong( 1 ) > 0 );

    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return false;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
  }

  /**
   * Reports whether the batch row has status 4. A missing batch and a handled error both give
   * false.
   */
  @Override
  public boolean isBatchClosed( final Transaction trans, final long batchID ) throws ServerArchipelException
  {
    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try
    {
      // prepare statement
      sqlStatement = "select count(1) from batch b " +
                     "where b.batch_id = ? and b.status = ?";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      stmt.setLong( 1, batchID );
      stmt.setInt( 2, 4 );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      rs.next( );
      return ( rs.getLong( 1 ) > 0 );

    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return false;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
  }

  /**
   * Looks up a batch by business unit, year, week and batch number and fully loads the first match
   * with loadInfo. It returns null when nothing matches or when an error was handled.
   */
  public Batch getBatchForLabelPrinting( final Transaction trans, final long buID,
                                         final int year, final int week, final long batchNr ) throws ServerArchipelException
  {
    // initialisation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Batch b = null;
    try
    {
      // prepare statement
      sqlStatement = " select b.batch_id from batch b \n" +
                     "  where b.businessunit_id = ? and \n" +
                     "      b.year = ? and b.week = ? and \n" +
                     "      b.batchnumber = ? ";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      int idx = 1;
      stmt.setLong( idx++, buID );
      stmt.setInt( idx++, year );
      stmt.setInt( idx++, week );
      stmt.setLong( idx++, batchNr );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      if ( rs.next( ) )
      {
        b = new Batch( rs.getLong( 1 ) );
        // load now all data
        loadInfo( trans, b );
      } // if

    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally

    return b;
  }

  /**
   * Returns the batch with the highest BATCH_ID among all batches whose number is at least
   * batchNr, across every business unit. With no such batch, it returns a placeholder batch with
   * id -1 that carries only the lowest active batch colour id, or null if no colour is active.
   */
  public Batch getMaxBatchForLabelPrinting( final Transaction trans, final long batchNr ) throws ServerArchipelException
  {
    // initialisation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Batch b = null;
    try
    {
      // prepare statement
      sqlStatement = " select max(b.batch_id) from batch b where b.batchnumber >= ? ";
      stmt = con.prepareStatement( sqlStatement );

      // binds
      int idx = 1;
      stmt.setLong( idx++, batchNr );

      // executes query
      rs = stmt.executeQuery( );
      // stores data
      if ( rs.next( ) )
      {
        final long id = rs.getLong( 1 );
        // MAX over no rows yields SQL NULL. wasNull is what tells the "no batch" case apart from a
        // real id.
        if ( !rs.wasNull( ) )
        {
          b = new Batch( id );
          // load all infos
          loadInfo( trans, b );

        }
        else
        {
          // no batch found: take batchcolor that is active
          // close first rs and statement
          DbUtils.close( rs, stmt );

          // The first statement and result set are closed before the variables are reused, and the
          // finally block closes only the second pair.
          sqlStatement = " select min(bc.batchcolor_id) from batchcolor bc where bc.active = 'Y' ";
          stmt = con.prepareStatement( sqlStatement );

          // executes query
          rs = stmt.executeQuery( );
          if ( rs.next( ) )
          {
            final long batchColorID = rs.getLong( 1 );
            if ( !rs.wasNull( ) )
            {
              // initialise batch
              b = new Batch( -1 );
              b.setBatchColor( new BatchColor( batchColorID ) );

            }

          }
        } // if

      } // if

    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    return b;
  }

  /**
   * Sets DIRECTINVOICETIMESTAMP on every batch in the list, using IN lists of at most 1000 ids per
   * statement. Each batch gets the same timestamp, taken once when the method starts. A null or
   * empty list does nothing.
   */
  @Override
  public void updateDirectInvoiceTimestamp( final Transaction trans, final ArrayList batches ) throws ServerArchipelException
  {
    // preparations
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    long batchID;
    int index;
    String sqlStatement = null;
    final Timestamp directInvoiceTimestamp = new Timestamp( System.currentTimeMillis( ) );

    try
    {

      if ( batches != null && batches.size( ) > 0 )
      {

        int nrBatches = batches.size( );
        int j = 0;
        // countIterator only paces the loop, running one element ahead, while valueIterator hands
        // out the ids when a statement is executed. nrBatches counts the batches still waiting and
        // ends the loop when it reaches 0.
        for ( Iterator countIterator = batches.iterator( ), valueIterator = batches.iterator( ); countIterator.hasNext( ) && nrBatches > 0; )
        {
          // When j is 0, a new statement text is started with one placeholder already counted.
          // Each later pass adds ", ?" while more than one batch is left, so j ends one
          // placeholder ahead of the elements counted.
          if ( j % 1000 == 0 )
          {
            DbUtils.close( stmt );
            sqlStatement = "update BATCH set DIRECTINVOICETIMESTAMP = ? where Batch_Id in (? ";
            // first parameter was added
            j++; // 1
          } // if
          countIterator.next( );

          if ( nrBatches != 1 )
          {
            sqlStatement = sqlStatement + ", ? ";
            j++; // 1 or more
          } // if

          // Example with 1500 batches: the first statement runs when j reaches 1000 and binds 1000
          // ids, leaving 500. The second runs when j equals the 500 left. With a single batch, j
          // is 1, which equals nrBatches, so it runs at once.
          if ( ( j != 0 ) && ( ( nrBatches < 1000 && j == nrBatches ) || ( j % 1000 == 0 ) ) )
          {
            sqlStatement = sqlStatement + ")";
            if ( logger.isDebugEnabled( ) )
            {
              logger.debug( "sqlStatement = " + sqlStatement );
            } // if
            stmt = con.prepareStatement( sqlStatement );

            index = 1;
            stmt.setTimestamp( index++, directInvoiceTimestamp );
            // Exactly j ids are taken from valueIterator, the same count as the placeholders in
            // the text, so the two stay in step across statements.
            for ( int i = 0; i < j; i++ )
            {
              batchID = ( ( Batch ) valueIterator.next( ) ).getID( );
              // sets the bind variable
              stmt.setLong( index++, batchID );
            } // for

            stmt.executeUpdate( );
            nrBatches -= j;
            j = 0;
          } // if
        } // for
      } // if

      DbUtils.close( stmt );

    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( stmt );
    } // try/finally
  }

  /**
   * Lists the batches of the session's business unit that are linked to one customer and have
   * status 1 or 2, newest BATCH_ID first. Each carries colour, customer, delivery-note count, day
   * code and week. A handled error gives null.
   */
  @Override
  public ArrayList getAllBatchesForSortDeviceScan( final Transaction trans, final long customerID ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Batch b;
    ArrayList result = null;
    try
    {
      // execute statement
      final String sqlStatement =
        "SELECT B.BATCH_ID, B.DAY_ID, B.BATCHCODE, B.BATCHNUMBER, B.BATCHDATE, B.BATCHCOLOR_ID, BC.BATCHCOLORNUMBER, BC.DESCRIPTION, BC.SCREENCOLOR, B.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, B.STATUS, (SELECT COUNT(*) FROM CLIENTDELIVERYNOTE CDN WHERE CDN.BATCH_ID = B.BATCH_ID), (SELECT CODE FROM DAY_DESC WHERE DAY_DESC.DAY_ID = B.DAY_ID AND DAY_DESC.LANGUAGE_ID = ?),B.WEEK FROM BATCH B LEFT OUTER JOIN CUSTOMER C ON B.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
        "\t\t\t, BATCHCOLOR BC WHERE B.BUSINESSUNIT_ID = ? AND " +
        "\tC.CUSTOMER_ID = ? " +
        " AND B.BATCHCOLOR_ID = BC.BATCHCOLOR_ID " +
        " AND B.STATUS IN ( ?, ? ) " +
        " ORDER BY B.BATCH_ID DESC";

      stmt = con.prepareStatement( sqlStatement );

      // The five parameters are the language for the day-code subselect, the business unit, the
      // customer and the two status values, in text order.
      stmt.setLong( 1, getSession( ).getCurrentLanguage( ).getID( ) );
      stmt.setLong( 2, getSession( ).getCurrentBusinessUnit( ).getID( ) );
      stmt.setLong( 3, customerID );
      stmt.setLong( 4, 1L );
      stmt.setLong( 5, 2L );

      // process resultset
      rs = stmt.executeQuery( );

      // process resultset
      result = new ArrayList( );
      while ( rs.next( ) )
      {
        int idx = 1;
        b = new Batch( rs.getLong( idx++ ) );
        b.setDay( new Day( rs.getLong( idx++ ) ) );
        b.setBatchCode( rs.getString( idx++ ) );
        b.setBatchNumber( rs.getLong( idx++ ) );
        b.setBatchDate( rs.getDate( idx++ ) );
        b.setBatchColor( new BatchColor( rs.getLong( idx++ ) ) );
        b.getBatchColor( ).setBatchColorNumber( rs.getInt( idx++ ) );
        b.getBatchColor( ).setDescription( rs.getString( idx++ ) );
        b.getBatchColor( ).setScreenColor( rs.getString( idx++ ) );
        // A null CUSTOMER_LINK_ID skips the number and name columns so that the status and the
        // later columns stay aligned.
        final long id = rs.getLong( idx++ );
        if ( rs.wasNull( ) )
        {
          b.setCustomer( null );
          idx++; // customer number
          idx++; // customer name
        }
        else
        {
          b.setCustomer( new Customer( id ) );
          b.getCustomer( ).setNumber( rs.getLong( idx++ ) );
          b.getCustomer( ).setName( rs.getString( idx++ ) );
        }
        b.setStatus( rs.getInt( idx++ ) );
        b.setCountDelNote( rs.getInt( idx++ ) );
        b.getDay( ).addCode( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( idx++ ) ) );
        b.setWeek( rs.getInt( idx++ ) );
        result.add( b );
      } // while
    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return null;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns the batches
    return result;
  } // getAllBatchesForSortDeviceScan()

  /**
   * Reports whether any delivery note of the batch belongs to a customer whose
   * printclientdeliverynote value is one of printCDN. A null or empty array returns false without
   * running a query.
   */
  @Override
  public boolean existsCustomersInBatchForDeliveryNotePrinting( final Transaction trans,
                                                                final long batchID,
                                                                final int[] printCDN ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    if ( printCDN == null || printCDN.length == 0 )
    {
      return false;
    } // if

    try
    {
      sqlStatement = "select cdn.clientdeliverynote_id\n" +
                     "          from clientdeliverynote cdn, customerresidentialsettings c\n" +
                     "         where cdn.customer_link_id = c.customer_id\n" +
                     "           and cdn.batch_id = ?\n" +
                     "           and c.printclientdeliverynote in  ";
      // The print modes are written into the SQL as integer literals, not bound. Example: {1, 3}
      // gives "in (1,3)".
      StringBuilder printModes = new StringBuilder( "(" );
      for ( int i = 0; i < printCDN.length; i++ )
      {
        printModes.append( String.valueOf( printCDN[i] ) );
        if ( i < printCDN.length - 1 )
        {
          printModes.append( "," );
        } // if
      } // for
      printModes.append( ")" );
      sqlStatement = sqlStatement + printModes.toString( );
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, batchID );

      rs = stmt.executeQuery( );

      if ( !rs.next( ) )
      {
        return false;
      } // if

      // Any row found means a match, since the selected id comes from an equality join and cannot
      // be null.
      rs.getLong( 1 );
      if ( !rs.wasNull( ) )
      {
        return true;
      }
      else
      {
        return false;
      } // if

    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns false
    return false;
  } // existsCustomersInBatchForDeliveryNotePrinting()

  /**
   * For the given batch and every batch whose bulk master is that batch, sets DELIVERYDATE to the
   * batch's earliest client delivery note date. It sets SEQUENCENUMBER to one above the highest
   * number already used on that date in the session's business unit. It returns id-only Batch
   * objects for the rows changed.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  @Override
  public ArrayList<Batch> updateBatchesForPrintBatchCards( final Transaction trans,
                                                           final long batchID ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    PreparedStatement stmtUpdate = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Date deliveryDate;
    long batchIDToUpdate;
    final ArrayList<Batch> result = new ArrayList<Batch>( );

    try
    {
      // Grouping by batch_id gives one row per batch that has delivery notes. Batches without any
      // notes do not appear and are left unchanged.
      sqlStatement = "select min(cdn.deliverydate), cdn.batch_id\n" +
                     "  from clientdeliverynote cdn\n" +
                     " where cdn.batch_id in (select b.batch_id\n" +
                     "                          from batch b\n" +
                     "                         where b.batch_id = ?\n" +
                     "                            or b.bulkmasterbatch_id = ?)\n" +
                     " group by cdn.batch_id";

      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, batchID );
      stmt.setLong( 2, batchID );

      rs = stmt.executeQuery( );

      // NVL makes the first batch on a date get 1. Example: numbers 1 and 2 already used on that
      // date give 3. Each update runs on its own, so a later batch in the loop sees the number
      // given to an earlier one.
      stmtUpdate = con.prepareStatement( "update batch\n" +
                                         "   set deliverydate   = ?,\n" +
                                         "       sequencenumber =\n" +
                                         "       (select nvl(max(b2.sequencenumber), 0) + 1\n" +
                                         "          from batch b2\n" +
                                         "         where b2.businessunit_id = ?\n" +
                                         "           and b2.deliverydate = ?)\n" +
                                         " where batch_id = ?" );

      while ( rs.next( ) )
      {
        deliveryDate = rs.getDate( 1 );
        batchIDToUpdate = rs.getLong( 2 );

        stmtUpdate.setDate( 1, deliveryDate );
        stmtUpdate.setLong( 2, getSession( ).getCurrentBusinessUnit( ).getID( ) );
        stmtUpdate.setDate( 3, deliveryDate );
        stmtUpdate.setLong( 4, batchIDToUpdate );
        // A batch is added to the result only when the update changed a row. A handled error
        // returns the batches updated before it.
        if ( stmtUpdate.executeUpdate( ) > 0 )
        {
          result.add( new Batch( batchIDToUpdate ) );
        } // if

      } // while

    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      try
      {
        DbUtils.close( rs, stmt );
        if ( stmtUpdate != null )
        {
          stmtUpdate.close( );
        }
      } catch ( final Exception e )
      {
        ExceptionHandlerServer.handle( e );
      } // try/catch
    }

    return result;
  }

  /**
   * Lists batches of the session's business unit with only id, day, code, number, colour, date,
   * status and week, filtered further by sc. A handled error gives null.
   */
  @SuppressWarnings( "rawtypes" )
  @Override
  public ArrayList getAllBatchesMinInfo( final Transaction trans, final SelectionCriteria sc ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;

    Batch b;
    ArrayList result = null;
    try
    {
      // filtered on the current business unit
      String sqlStatement = "SELECT A.BATCH_ID, A.DAY_ID, A.BATCHCODE, " +
                            "A.BATCHNUMBER, A.BATCHCOLOR_ID, " +
                            "A.BATCHDATE, A.STATUS, A.WEEK " +
                            "FROM BATCH A " +
                            "WHERE A.BUSINESSUNIT_ID = ? ";

      // gets the where clause and adds it to the sql statement if necessary
      final String sqlWhere = getSQLWhere( sc );
      if ( sqlWhere != null )
      {
        sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
      }

      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, getSession( ).getCurrentBusinessUnit( ).getID( ) );
      if ( sqlWhere != null )
      {
        // Position 1 is taken by the business unit, so the sc variables are bound from position 2.
        doBindVariables( 2, stmt, sc );
      }

      // process resultset
      rs = stmt.executeQuery( );

      // process resultset
      result = new ArrayList( );
      while ( rs.next( ) )
      {
        int idx = 1;
        b = new Batch( rs.getLong( idx++ ) );
        b.setDay( new Day( rs.getLong( idx++ ) ) );
        b.setBatchCode( rs.getString( idx++ ) );
        b.setBatchNumber( rs.getLong( idx++ ) );
        b.setBatchColor( new BatchColor( rs.getLong( idx++ ) ) );
        b.setBatchDate( rs.getDate( idx++ ) );
        b.setStatus( rs.getInt( idx++ ) );
        b.setWeek( rs.getInt( idx++ ) );
        result.add( b );
      } // while
    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
      return null;
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns the batches
    return result;
  } // getAllBatchesMinInfo()

  /**
   * Reports whether any delivery note of the batch belongs to a customer with
   * printstickeratpackingstation 'Y'. A handled error gives false.
   */
  @Override
  public boolean existsCustomersInBatchForCustomerStickersPrinting( final Transaction trans,
                                                                    final long batchID ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try
    {
      sqlStatement = "select cdn.clientdeliverynote_id\n" +
                     "          from clientdeliverynote cdn, customerresidentialsettings c\n" +
                     "         where cdn.customer_link_id = c.customer_id\n" +
                     "           and cdn.batch_id = ?\n" +
                     "           and c.printstickeratpackingstation = 'Y' ";
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, batchID );

      rs = stmt.executeQuery( );

      if ( !rs.next( ) )
      {
        return false;
      } // if

      rs.getLong( 1 );
      if ( !rs.wasNull( ) )
      {
        return true;
      }
      else
      {
        return false;
      } // if

    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns false
    return false;
  } // existsCustomersInBatchForCustomerStickersPrinting()

  /**
   * Sums up the RDN state of a batch as 0, 1, 2 or 3. When presort batches exist, it is based on
   * their RdnCreated values. Otherwise it is based on the packing-note statuses of the batch's
   * client delivery notes. With neither, it returns 0.
   */
  public int getRDNStatus( final Transaction trans, final long batchID ) throws ServerArchipelException
  {
    // presorted
    final SelectionCriteria sc = new SelectionCriteria( );
    // Selects the presort batches whose "batch" field matches batchID, passing operator 1 and type
    // 9 to SelectionCriteria as they are.
    sc.addCondition( "batch", 1, Long.valueOf( batchID ), 9 );
    final ArrayList<PresortBatch> presortBatches = pdPresortBatch.getCollection( trans, sc );
    if ( presortBatches != null && presortBatches.size( ) > 0 )
    {
      // Each presort batch is counted under RdnCreated value 0, 1 or 2. Any other value is counted
      // nowhere, but it still counts toward the list size in the tests below.
      int noRdnCreatedNr = 0;
      int rdnInProgressNr = 0;
      int rdnFinalizedNr = 0;
      for ( final PresortBatch pb : presortBatches )
      {
        switch ( pb.getRdnCreated( ) )
        {
          case 0:
            noRdnCreatedNr++;
            break;
          case 1:
            rdnInProgressNr++;
            break;
          case 2:
            rdnFinalizedNr++;
            break;
          default:
            break;
        } // switch

      } // for pb
      // The order of the tests matters. Examples: [0,0] gives 0; [1,1] and [1,0] give 1; [2,2]
      // gives 3; [0,1,2] and [2,0] give 2. A list of only unknown values falls through to 0.
      if ( presortBatches.size( ) == noRdnCreatedNr )
      {
        return 0; // No
      } // if
      else if ( presortBatches.size( ) == rdnInProgressNr ||
              ( rdnInProgressNr > 0 && noRdnCreatedNr > 0 && rdnFinalizedNr == 0 ) )
      {
        return 1; // in progress
      } // else if
      else if ( presortBatches.size( ) == rdnFinalizedNr )
      {
        return 3; // all yes
      } // else if
      else if ( rdnFinalizedNr > 0 )
      {
        return 2; // partial yes
      } // else if

      // good fallback
      return 0;

    } // if

    // This is reached only when no presort batch exists. A null or empty status list then means no
    // packing notes, which gives 0.
    final List<String> pnStatusesForCDNsInBatch = pdClientDeliveryNote.getPackingNoteStatusForClientDelNotesInBatch( trans, batchID );
    if ( pnStatusesForCDNsInBatch != null && pnStatusesForCDNsInBatch.size( ) > 0 )
    {
      boolean inProgress = false;
      for ( final String statusCode : pnStatusesForCDNsInBatch )
      {
        // One status code "10" or "20" is enough for 1. If none of the codes is one of these, the
        // result is 3.
        if ( "10".equals( statusCode ) || "20".equals( statusCode ) )
        {
          inProgress = true;
          break;
        } // if
      } // for statusCode
      if ( inProgress )
      {
        return 1; // partial
      } // if
      else
      {
        return 3; // all synced
      } // return
    } // if
    return 0; // no pn connected to batch
  } // getRDNStatus

  /**
   * Adds the derived values that a plain load leaves out: sorted and outscanned percentages, RDN
   * status when the module is present, and day, closing user and employee names from one extra
   * query. The batch must already have its day, closing user and employee ids set, because the
   * names are attached to those objects.
   */
  @Override
  public void loadExtraInfo( final Transaction trans, final PersistentObject po ) throws ServerArchipelException
  {
    // The percentages use the same three scan counts and zero guard as getCollection. Example: 80
    // type-1 scans and 20 type-2 scans give 25.0 outscanned.
    final Batch batch = ( Batch ) po;
    // percentage sorted
    // percentage outscanned
    final long inscans = getCountScans( trans, batch.getID( ),
                                        Long.parseLong( "1" ) );
    final long sortscans = getCountScans( trans, batch.getID( ),
                                          Long.parseLong( "6" ) );
    final long outscans = getCountScans( trans, batch.getID( ),
                                         Long.parseLong( "2" ) );
    double percentageSorted = 0;
    if ( inscans > 0 )
    {
      percentageSorted = ( ( double ) sortscans / ( double ) inscans ) * 100;
    }
    double percentageOutscanned = 0;
    if ( inscans > 0 )
    {
      percentageOutscanned = ( ( double ) outscans / ( double ) inscans ) * 100;
    }
    batch.setPercentageSorted( percentageSorted );
    batch.setPercentageOutscanned( percentageOutscanned );

    // If the module check fails, the error is handled and RDN status is left unchanged.
    boolean hasRESIDENTDELNOTE = false;
    // try gathering infos about modules
    try
    {
      hasRESIDENTDELNOTE = AppServer.getInstance( ).hasModule( "RESIDENTDELNOTE" );
    } catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // hasRESIDENTDELNOTE
    if ( hasRESIDENTDELNOTE )
    {
      batch.setRdnStatus( getRDNStatus( trans, batch.getID( ) ) );
    } // if

    // now do rest
    // same as load but not all

    final StringBuilder sql = new StringBuilder( );
    // The columns follow the read order below: day number, day description, day code, closing user
    // name and employee name. DAY is an inner join, so a batch without a valid day returns no row
    // and none of these values are set.
    sql.append( "select D.DAYNUMBER, " );
    sql.append( getCFsDescriptionSubSelect( "A.DAY_ID", "DAY", getSession( ).getCurrentLanguage( ).getID( ) + "" ) );
    sql.append( ",(select code from day_desc where day_desc.day_id = a.day_id " );
    sql.append( "and day_desc.language_id = " ).append( getSession( ).getCurrentLanguage( ).getID( ) ).append( ")" );
    sql.append( ",S.USERNAME" ).
           append( ",E.NAME " ).
           append( "from BATCH A " ).
           append( "left outer join SYSTEMUSER S on A.CLOSINGUSER_ID = S.SYSTEMUSER_ID " );
    sql.append( "left outer join EMPLOYEE E on A.EMPLOYEE_ID = E.EMPLOYEE_ID " ).
           append( "join DAY D on A.DAY_ID = D.DAY_ID " );
    sql.append( "where A.BATCH_ID = ? " );

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = trans.getConnection( );

      // creates a prepared statement
      stmt = con.prepareStatement( sql.toString( ) );

      stmt.setLong( 1, batch.getID( ) );

      rs = stmt.executeQuery( );

      if ( rs.next( ) )
      {
        int index = 1;
        // Day values are filled only when the batch already has a day object. The closing user and
        // employee names are read only when those objects exist, and are skipped otherwise.
        if ( batch.getDay( ) != null )
        {
          batch.getDay( ).setDayNumber( rs.getByte( index++ ) );
          batch.getDay( ).addDescription( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( index++ ) ) );
          batch.getDay( ).addCode( new DescriptionObject( 'X', getSession( ).getCurrentLanguage( ), rs.getString( index++ ) ) );
        } // if
        if ( batch.getClosingUser( ) != null )
        {
          batch.getClosingUser( ).setName( rs.getString( index++ ) );
        }
        else
        {
          index++; // closing user name
        } // if
        if ( batch.getEmployee( ) != null )
        {
          batch.getEmployee( ).setName( rs.getString( index++ ) ); // employee name
        }
        else
        {
          index++; // employee name
        } // if
      } // if

    } catch ( final SQLException e )
    {
      ExceptionHandlerServer.handle( e );
      return;
    } // try/catch
    finally
    {
      DbUtils.close( rs, stmt );
    } // try/finally
  }

  /**
   * Reports whether any of the given delivery notes of the batch belongs to a customer with
   * printstickeratpackingstation 'Y'. A null or empty id list returns false without running a
   * query.
   */
  @Override
  public boolean shouldPrintCustomerStickersForClientDeliveryNote( final Transaction trans,
                                                                   final long batchID,
                                                                   final List<Long> deliveryNoteIDs ) throws ServerArchipelException
  {

    // preparation
    final Connection con = trans.getConnection( );
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    if ( deliveryNoteIDs == null || deliveryNoteIDs.isEmpty( ) )
    {
      return false;
    } // if

    try
    {
      sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID \n" +
                     "  from CLIENTDELIVERYNOTE CDN, CUSTOMERRESIDENTIALSETTINGS C \n" +
                     " where CDN.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
                     "   and CDN.BATCH_ID = ? \n" +
                     "   and C.PRINTSTICKERATPACKINGSTATION = ? \n" +
                     "   and CDN.CLIENTDELIVERYNOTE_ID in ";

      // The delivery note ids are written into the IN list as literals. Example: ids 5 and 9 give
      // "(5,9)". Only the batch id and the flag are bound.
      StringBuilder deliveryNoteIDBuilfer = new StringBuilder( "(" );
      for ( int i = 0; i < deliveryNoteIDs.size( ); i++ )
      {
        deliveryNoteIDBuilfer.append( String.valueOf( deliveryNoteIDs.get( i ) ) );
        if ( i < deliveryNoteIDs.size( ) - 1 )
        {
          deliveryNoteIDBuilfer.append( "," );
        } // if
      } // for
      deliveryNoteIDBuilfer.append( ")" );
      sqlStatement = sqlStatement + deliveryNoteIDBuilfer.toString( );
      stmt = con.prepareStatement( sqlStatement );
      stmt.setLong( 1, batchID );
      // The flag is bound as the string "Y", the same value that
      // existsCustomersInBatchForCustomerStickersPrinting writes inline.
      stmt.setString( 2, "Y" );

      rs = stmt.executeQuery( );

      if ( !rs.next( ) )
      {
        return false;
      } // if

      rs.getLong( 1 );
      if ( !rs.wasNull( ) )
      {
        return true;
      }
      else
      {
        return false;
      } // if

    } // try
    catch ( final Exception e )
    {
      ExceptionHandlerServer.handle( e );
    } // try/catch
    finally
    {
      // perform cleanup on objects created within the method
      DbUtils.close( rs, stmt );
    } // try/finally
    // returns false
    return false;
  } // shouldPrintCustomerStickersForClientDeliveryNote()
}
