package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment
{
	private IPDDistributionPoint pdDistributionPoint;
	private IPDWearerFunction pdWearerFunction;
	private IPDFlag pdFlag;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDWearerEmpPrice pdWearerEmpPrice;
    private IPDWearerBudgetTransaction pdWearerBudgetTransacrion;

    public void storeGarmentBudgetTransaction(Transaction trans, WearerEmployment obj) throws ServerArchipelException
    {
        WearerBudgetTransaction wbt = new WearerBudgetTransaction();

        if (obj.getWearerFunction() != null)
        {
            // This loads the function details first, because the initial wearer budget read below
            // comes from the loaded function.
            pdWearerFunction.loadInfo(trans, obj.getWearerFunction());
        }

        // Both bounds of the budget window are set to the current date. The numbers fall back to 0
        // when the lookup returns null, whether from no row or from a failure.
        long[] budget = getWearerActualBudget(trans, obj.getID(), new Date(System.currentTimeMillis()),  new Date(System.currentTimeMillis()));
        // Index 1 of the returned array is the actual budget. Narrowing it to int truncates any
        // value outside the int range.
        int prevActualBudget = budget != null ? (int)budget[1] : 0;

        wbt.setWearerEmployment(obj);
        wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
        // The adjustment is the difference that brings the balance up to the function's initial
        // budget. For example, an initial budget of 500 with a current actual of 120 gives an
        // adjustment of 380. It is 0 when the employment has no wearer function.
        wbt.setBudgetAdjustment(obj.getWearerFunction() == null ? 0 :obj.getWearerFunction().getInitialWearerBudget()- prevActualBudget);
        // This uses the same expression as the adjustment, not the initial budget itself, so the
        // stored actual budget equals the adjustment. Keep the two lines in step.
        wbt.setActualBudget(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
        wbt.setReservedAdjustment(0);
        wbt.setActualReserved(0);
        // Origin 1 marks this entry as a budget set from the wearer function. The quit case below
        // uses 9.
        wbt.setOrigin((byte) 1);
        // A web user is attached only for positive IDs. Zero or a negative ID leaves the
        // transaction without one.
        if (obj.getWebUserID() > 0)
        {
            wbt.setWebUser(new WEBUser(obj.getWebUserID()));
        }

        pdWearerBudgetTransacrion.create(trans, wbt, true);
    }

    public void storeGarmentBudgetTransactionForQuitWearer(Transaction trans, WearerEmployment obj, long webUserID) throws ServerArchipelException
    {
        WearerBudgetTransaction wbt = new WearerBudgetTransaction();

        // Reset budget to zero
        long[] budget = getWearerActualBudget(trans, obj.getID(), new Date(System.currentTimeMillis()),  new Date(System.currentTimeMillis()));
        int prevActualBudget = budget != null ? (int)budget[1] : 0;
        // Index 2 of the returned array is the reserved budget. It is carried over unchanged,
        // while only the actual budget is zeroed.
        int prevReservedBudget = budget != null ? (int)budget[2] : 0;

        wbt.setWearerEmployment(obj);
        wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
        // This is a negative adjustment equal to the whole current balance. For example, an actual
        // of 120 gives -120, leaving 0.
        wbt.setBudgetAdjustment(-prevActualBudget);
        wbt.setActualBudget(0);
        wbt.setReservedAdjustment(0);
        wbt.setActualReserved(prevReservedBudget);
        wbt.setOrigin((byte) 9);

        if (webUserID > 0)
        {
            wbt.setWebUser(new WEBUser(webUserID));
        }

        pdWearerBudgetTransacrion.create(trans, wbt, true);
    }

    @Override
    public long[] getWearerActualBudget(Transaction trans, long wearerEmploymentID, java.sql.Date refDateMin, java.sql.Date refDateMax)
    {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long[] result = new long[4];
        try
        {
            //Execute database function
            String sqlStatement = "SELECT getactualwearerbudget(?, ?, ?) FROM dual";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerEmploymentID);
            stmt.setDate(2, refDateMin);
            stmt.setDate(3, refDateMax);

            rs = stmt.executeQuery();

        	if (rs != null && rs.next())
	        {
		        Struct jdbcStruct = (Struct) rs.getObject(1);

		        //Get all attributes of retrieved object
		        Object[] obj = jdbcStruct.getAttributes();
		        // Each attribute is parsed from its string form. A null attribute throws here and
		        // turns the whole result into null.
		        result[0] = Long.parseLong(obj[0].toString());
		        result[1] = Long.parseLong(obj[1].toString());
		        result[2] = Long.parseLong(obj[2].toString());
		        result[3] = Long.parseLong(obj[3].toString());
	        }
        	else
	        {
		        //Set result to null if there has been no result
		        result = null;
	        }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
	        result = null;	        
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

	/**
	 * Uses the transaction's connection and system user.
	 */
	public void createLink( Transaction trans, WearerEmployment wearerEmployment   ) throws ServerArchipelException
	{
		createLink( trans.getConnection() , wearerEmployment , trans.getSysUserID() );
	}


	/**
	 * Inserts one weareremployment_link row. Any failure goes to ExceptionHandlerServer.handle
	 * instead of being thrown as SQLException.
	 */
	public void createLink( Connection con , WearerEmployment wearerEmployment , long sysUserID   ) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement( "insert into weareremployment_link (   " +
			"\tweareremployment_link_id,     " +
			"weareremployment_id,      " +
			"distributionpoint_link_id,      " +
			"sequencenumber,      " +
			"wearernumber,      " +
			"wearername,      " +
			"wearersearchname,      " +
			"systemuser_id,      " +
			"timestamp) " +
			"\tvalues ( "  +
			"? , ? , ? , ? , ? , ? , ? , ? , ? ) ");

			createLink( stmt , wearerEmployment , sysUserID );
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}

	}

	/**
	 * Binds and runs the nine placeholders of the insert above, in column order. The statement is
	 * closed after a single execute, so it cannot be reused for a batch.
	 */
	public void createLink( PreparedStatement stmt , WearerEmployment wearerEmployment , long sysUserID   ) throws SQLException
	{
		// The link ID and the employment ID are both set to the employment's own ID.
		stmt.setLong( 1 , wearerEmployment.getID() );   
		stmt.setLong( 2, wearerEmployment.getID() );   
		// The distribution point and the wearer must both be set, or this throws a
		// NullPointerException.
		stmt.setLong( 3, wearerEmployment.getDistributionPoint().getID() );   
		stmt.setShort( 4, wearerEmployment.getSequenceNumber() );   
		stmt.setLong( 5, wearerEmployment.getWearer().getWearerNumber() );   
		stmt.setString( 6, wearerEmployment.getWearer().getFullName() );   
		stmt.setString( 7, wearerEmployment.getWearer().getSearchName() );   
		stmt.setLong( 8, sysUserID );   
		stmt.setTimestamp( 9, new java.sql.Timestamp(System.currentTimeMillis()) );   
		stmt.executeUpdate();
		stmt.close();
	}

    @Override
    public ArrayList getInfoCollection( Transaction trans, long wearerID  ) throws ServerArchipelException
    {
    	return getInfoCollection(trans, wearerID, false);
    }

	public ArrayList getInfoCollection( Transaction trans, long wearerID, boolean loadMainCustDP  ) throws ServerArchipelException
    {
		return getInfoCollection(trans, wearerID, loadMainCustDP, null);
	}

	/**
	 * Loads every employment of the wearer, ordered by sequence number, and then fills in each
	 * referenced entity with further queries per row. The given customer, which may be null, is
	 * set on every Wearer that is built. On error the exception is handed to
	 * ExceptionHandlerServer.handle, and the list built so far, or null, is returned.
	 */
	public ArrayList getInfoCollection( Transaction trans, long wearerID, boolean loadMainCustDP, Customer customer  ) throws ServerArchipelException
	{
		Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, " +
					"FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, EXTERNALLOCKER_ID FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1 , wearerID );

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint. It does not limit how many rows are read.
			al = new ArrayList( rs.getFetchSize() );

			// This holds the external locker ID, so that wasNull can tell a NULL column apart from
			// 0.
			long idVar = -1;
			while ( rs.next() )
			{
                long id =  rs.getLong(1);                WearerEmployment weareremployment =  new WearerEmployment( id );
				weareremployment.setDbFlag('X');
                Wearer wearer =  new Wearer(rs.getLong(2));
                wearer.setCustomer(customer);
                weareremployment.setWearer(wearer );
                weareremployment.setSequenceNumber(rs.getShort(3));
                DistributionPoint dip = new DistributionPoint( rs.getLong(4) );
                weareremployment.setDistributionPoint(dip);
                // An ID of 0 in these columns stands for no reference, so the field stays null and
                // is skipped when details are loaded below.
                if (rs.getLong(5) == 0) { weareremployment.setWearerFunction(null); } else { weareremployment.setWearerFunction(new WearerFunction( rs.getLong(5) )); }
                if (rs.getLong(6) == 0) { weareremployment.setFlag(null); } else { weareremployment.setFlag(new Flag( rs.getLong(6) )); }
                if (rs.getLong(7) == 0) { weareremployment.setDeliveryPoint(null); } else { weareremployment.setDeliveryPoint(new DeliveryPoint( rs.getLong(7) )); }
                if (rs.getLong(8) == 0) { weareremployment.setLocker(null); } else { weareremployment.setLocker(new Locker( rs.getLong(8) )); }
                // The current dispenser is also kept as the previous one. Card numbers are handled
                // the same way, so later changes can be compared against the loaded values.
                if (rs.getLong(9) == 0) { weareremployment.setGarmentDispenser(null); } else { weareremployment.setGarmentDispenser(new GarmentDispenser( rs.getLong(9) )); weareremployment.setPrevGarmentDispenser(new GarmentDispenser( rs.getLong(9) )); }
                weareremployment.setDispenseCredit(rs.getInt(10));
				java.sql.Date date = rs.getDate(11);
				// wasNull must be called right after the getDate of the same column.
				if ( rs.wasNull() ) weareremployment.setFlagStartDate(null);
				else  weareremployment.setFlagStartDate( date );
                weareremployment.setSystemUserID(rs.getLong(12));
                weareremployment.setTimestamp(rs.getTimestamp(13));
                weareremployment.setCardNumber(rs.getString(14));
                weareremployment.setPrevCardNumber(rs.getString(14));

                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
                idVar = rs.getLong(19);
                if ( rs.wasNull() ) weareremployment.setExternalLocker(null);
                else weareremployment.setExternalLocker( new Locker(idVar) );

                pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint() );
                pdDistributionPoint.loadDepartmentInfo(trans, weareremployment.getDistributionPoint() );
                if ( weareremployment.getWearerFunction() != null )	pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction() );
                if ( weareremployment.getFlag() != null )	pdFlag.loadInfo(trans, weareremployment.getFlag() );
                if ( weareremployment.getDeliveryPoint() != null )	pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint() );
                if ( weareremployment.getLocker() != null )	pdLocker.loadInfo(trans, weareremployment.getLocker() );
                if ( weareremployment.getGarmentDispenser() != null ) pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser() );
                if ( weareremployment.getExternalLocker() != null ) pdLocker.loadInfo(trans, weareremployment.getExternalLocker() );
				weareremployment.setActualPrice( pdWearerEmpPrice.getActualPrice( trans, weareremployment.getID() ) );
				weareremployment.setDefaultPrices( pdWearerEmpPrice.loadAll( trans, weareremployment.getID() ) );

                //Budget values - load only if the module is available
                boolean hasWearerGarmentsBudget = false;
                // Any failure while checking the module is treated as the module being absent, so
                // budgets are skipped and loading does not fail.
                try
		        {
		        	hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		        }
		        catch (Exception e)
		        {
			        hasWearerGarmentsBudget = false;
		        }

				if ( hasWearerGarmentsBudget )
                {
                    WearerEmployment we = loadWEBudgetInfo(trans, weareremployment.getID());
                    if (we != null)
                    {
	                    weareremployment.setActualBudget( we.getActualBudget() );
                        weareremployment.setReservedBudget( we.getReservedBudget() );
	                    weareremployment.setAnnualBudgetIncrease( we.getAnnualBudgetIncrease() );
	                    weareremployment.setAnnualBudgetDueDate( we.getAnnualBudgetDueDate() );
                    }
                }

                if (loadMainCustDP)
                {
	               long mainCustDelPoint = getMainCustomerDeliveryPointID( trans, weareremployment.getID() );

	               // Only a positive ID is taken as a main customer delivery point. Otherwise the
	               // field is set explicitly to null.
	               if (mainCustDelPoint > 0)
	               {
	                   weareremployment.setMainCustDeliveryPoint( new DeliveryPoint( mainCustDelPoint ) );
	               }
	               else
	               {
	            	   weareremployment.setMainCustDeliveryPoint( null );
	               }

                }
                al.add( weareremployment );
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public ArrayList loadAll(Transaction trans, long wearerID)
			throws ServerArchipelException {
		return getInfoCollection(trans, wearerID);
	}

	/**
	 * Opens its own transaction for the delegated call and always releases it in finally, even
	 * when the call throws.
	 */
	@Override
	public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getShortWearerEmploymentsForCustomer(trans, customerID, onlyActive, sc);

		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
