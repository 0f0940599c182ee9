package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit>
				implements IPDBusinessUnit
{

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
	 * Overload without a joined table; passes an empty string so the main overload adds no extra
	 * FROM entry.
	 */
	private long getLastNoteNumber(Transaction trans, String tableName, String columnName, String businessUnitColumnName, long businessUnitID, String filter, String prefix, int length) throws ServerArchipelException
	{
		return getLastNoteNumber( trans,  tableName,  columnName,  businessUnitColumnName,  businessUnitID,  filter, "",  prefix,  length);
	}
	
	/**
	 * Returns the highest note number of one business unit, or 0 when no row matches or the query
	 * fails. Table, column, filter and prefix are concatenated into the SQL text, so they must be
	 * plain identifiers or fragments; only the business unit ID is bound.
	 */
	private long getLastNoteNumber(Transaction trans, String tableName, String columnName, String businessUnitColumnName, long businessUnitID, String filter, String otherTableName, String prefix, int length) throws ServerArchipelException
	{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        
		// A null joined table is treated like an empty one, so the comma is only added when there
		// is a name.
		if( otherTableName == null)
			otherTableName = "";
			
        // The comma turns the extra table into a second FROM entry next to alias "a", e.g. "from
        // INVOICEHEADER a ,CLIENT".
        if( otherTableName.length() > 0)
        	otherTableName = "," + otherTableName;


        try
        {
            // Both branches build the same query with dialect-specific string functions. If the
            // server is neither Oracle nor MS SQL, sql stays empty and the prepare fails, so the
            // method returns 0 from the catch block.
            if( isOracleServer()) {
				sql = " select max(" + columnName + ") " +
	                      "from " + tableName + " a " + otherTableName + " " +
	                      "where " + businessUnitColumnName + "=? " + filter;
				if( prefix != null && prefix.length() > 0)
				{
					// The prefix is compared unquoted against the text form of the number, so it
					// must be numeric. With prefix "12" and length 6, only numbers such as 120001
					// to 129999 count.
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
					// MS SQL equivalent of the Oracle prefix and length check, using
					// substring/cast and len instead of substr/to_char and length.
					sql += " and substring(cast(" + columnName + " as varchar),1," + prefix.length() + ")="+prefix;
					if( length > 0)
						sql += " and len(cast(" + columnName + " as varchar))="+length;
				}
			}

            stmt = con.prepareStatement( sql );
            stmt.setLong( 1, businessUnitID );
            rs = stmt.executeQuery();

            // max() over no rows yields one row holding NULL; getLong turns that into 0, so an
            // empty table also gives 0.
            if( rs.next())
            {
                long result = rs.getLong(1);
                return result;
            }
            return 0;
        }
        catch (Exception e)
        {
        	// The failing SQL text is added to the logged user name so the generated statement can
        	// be seen in the log.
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
			// Any server that is not Oracle reads the range from the MSSQL_SEQUENCE table that
			// createNoteSequenceMSSql fills.
			if( isOracleServer())
				sqlStatement = "SELECT min_value, max_value FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?";
			else 
				sqlStatement = "SELECT min_value, max_value FROM MSSQL_SEQUENCE WHERE SEQUENCE_NAME = ?";
			
	        stmt = con.prepareStatement( sqlStatement );
	        stmt.setString( 1, seqName );
			rs = stmt.executeQuery();
			// A missing sequence or a failed read yields the default MinMax, and the overlap
			// checks in createSequence rely on that.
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
     * Maps each known sequence name to the note table, number column and business unit column it
     * numbers. An unknown name is rejected before any database work is done.
     */
    @Override
    public void createSequence(Transaction trans, String sequenceName, String buCode, long minSeqValue, long maxSeqValue) throws ServerArchipelException
    {
        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        // SEQ_CONSIGNMENT and SEQ_INVOICE share INVOICEHEADER with the DOCUMENTTYPE=1 filter, so
        // their ranges are checked against each other below when settlement is active.
        if (sequenceName.equals("SEQ_CONSIGNMENT"))
        {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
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
        // If the setting cannot be read, settlement is treated as inactive and only the invoice
        // and client invoice overlap check runs.
        try
        {	settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
		
			} catch ( Exception e) {
				settlementActive = false;		
			}
				
        try 
        {
        	// With settlement active, consignment and invoice ranges of the same business unit
        	// code must not intersect the other's existing range.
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
        	// SEQ_INVOICE and SEQ_CLIENTINVOICE both number INVOICEHEADER.INVOICENUMBER without a
        	// document type filter on the client side, so their ranges must never overlap,
        	// whatever the settlement setting.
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
	            // The procedure takes nine parameters in this fixed order. Parameter 2 is always
	            // passed as NULL here.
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
		        createNoteSequenceMSSql(trans, sequenceName, tableName, columnName, buCode,
                    				minSeqValue, maxSeqValue, businessUnitIDcolumnName, filter);
			}
        }
        catch (SQLException ex)
        {
           	// SQL errors are only logged and then rethrown with the driver message. Any other
           	// exception, including an overlap ServerArchipelException thrown above, goes to the
           	// general handler instead.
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
     * Builds the named sequence on MS SQL as a row in MSSQL_SEQUENCE. The stored name is the
     * sequence name plus "_" plus the business unit code, e.g. SEQ_INVOICE_01, which is the same
     * key getFreeGapSequence looks up.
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
        	// Only the stored name gets the suffix. The count query below matches the business
        	// unit by its code.
        	sequenceName += "_"+businessUnitCode;
            // Counts existing notes of this business unit inside [minValue, maxValue], both ends
            // inclusive. The filter is appended as is, so it must begin with " and".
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
                // The sequence may not be created over numbers already in use, because it could
                // hand out duplicates.
                if (numberNotesFound > 0)
                {
                    String errorMessage = "Cannot create "+sequenceName+" sequence inside range( "
                                            +minValue+", "+maxValue+")!  "+numberNotesFound +
                                            " "+tableName+"'s exist in this range !";
                    Exception ex = new Exception(errorMessage);
                	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					throw new ServerArchipelException("", ex.getMessage());
                }
            }
			rs.close();
            stmt.close();
            
			// Delete then insert: an existing row with this name is replaced, so its range is
			// overwritten and last_number starts again from 0.
			selectStatement = "delete from mssql_sequence where sequence_name = ?";
            stmt = conn.prepareStatement( selectStatement );
            stmt.setString( 1, sequenceName );

            stmt.executeUpdate();
            stmt.close();
            
            selectStatement = "insert into mssql_sequence (sequence_name,min_value,max_value,last_number) values (?,?,?,?)";
            stmt = conn.prepareStatement( selectStatement );
            
            stmt.setString(1,sequenceName);
            stmt.setLong(2,minValue);
            stmt.setLong(3,maxValue);
			stmt.setLong(4,0);

            int rows = stmt.executeUpdate();
            
            // An insert that reports no row is treated as failure and surfaces as a
            // ServerArchipelException.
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
}
