package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

	private IPDDistributionPoint pdDistributionPoint;	
	private IPDWearerFunction pdWearerFunction;
	private IPDFlag pdFlag;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDLocker pdLocker;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDWearerInventory pdWearerInventory;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDDepartment pdDepartment;
	private IPDCostCenter pdCostCenter;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	
	/**
	 * Load the WearerEmployment data and all subprimary related objects as DeliveryPoint and
	 * all its related objects.
	 * 
	 * @param trans
	 * @param wearerID
	 * 
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList loadEveryting(Transaction trans, long wearerID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT "
					+ "WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, "
					+ "FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, "
					+ "SYSTEMUSER_ID, "
					+ "TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, "
					+ "EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3 "
					+ "FROM WEAREREMPLOYMENT " + "WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and may be 0. The list still grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);

				WearerEmployment weareremployment = new WearerEmployment(id);

				weareremployment.setDbFlag('X');
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
				// getLong returns 0 for SQL NULL, so 0 is read as no reference. The same rule
				// applies to columns 6 to 9.
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
				} else {
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// The dispenser is kept a second time as the previous one, so
					// actionsAfterStore can detect a change against what was loaded.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}

				weareremployment.setDispenseCredit(rs.getInt(10));
				// wasNull must be called straight after getDate, because it reports on the last
				// column read.
				Date date = rs.getDate(11);
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				weareremployment.setCardNumber(rs.getString(14));
				// The loaded card number is also kept as the previous value for later comparison.
				weareremployment.setPrevCardNumber(rs.getString(14));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
				pdDistributionPoint.loadInfo(trans, weareremployment.getDistributionPoint());
				// The department comes from the distribution point, so the point must be loaded
				// first.
				pdDepartment.loadInfo(trans, weareremployment.getDistributionPoint().getDepartment());

				if (weareremployment.getWearerFunction() != null) {
					pdWearerFunction.loadInfo(trans, weareremployment.getWearerFunction());
				}
				if (weareremployment.getFlag() != null) {
					pdFlag.loadInfo(trans, weareremployment.getFlag());
				}
				if (weareremployment.getDeliveryPoint() != null) {
					pdDeliveryPoint.loadInfo(trans, weareremployment.getDeliveryPoint());
				}
				if (weareremployment.getLocker() != null) {
					pdLocker.loadInfo(trans, weareremployment.getLocker());
					if (weareremployment.getLocker().getDeliveryPoint() != null) {
						// The locker's delivery point is only known after the locker itself is
						// loaded.
						pdDeliveryPoint.loadInfo(trans, weareremployment.getLocker().getDeliveryPoint());
					}

				}
				if (weareremployment.getGarmentDispenser() != null) {
					pdGarmentDispenser.loadInfo(trans, weareremployment.getGarmentDispenser());
				}

				// LOAD WEARER INVENTORIES
				weareremployment.setWearerInventories(pdWearerInventory.loadAll(trans, weareremployment.getID()));
				// LOAD ACTUAL COSTTYPE.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, weareremployment.getID()));
				// LOAD DEFAULT PRICES
				weareremployment.setDefaultPrices(pdWearerEmpPrice.loadAll(trans, weareremployment.getID()));
				
				al.add(weareremployment);
			}

		} catch (Exception e) {
			// If the handler returns, the list is returned as far as it got, or null when the
			// failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Binds parameters in the statement's column order. On create, the new ID is parameter 1. On
	 * store, the row ID is the last parameter and feeds the WHERE clause. The statement passed in
	 * must match that layout.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {

		long id = 0;
		WearerEmployment weareremployment = (WearerEmployment) po;

		int idx = 1;
		if (createOperation) {
			// The ID is taken before binding and written back into the object, so the link row and
			// later child rows can use it.
			id = getTableNextID(conn, "WEAREREMPLOYMENT");
			stmt.setLong(idx++, id);
			po.setID(id);
		}
        
		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());
		if (weareremployment.getWearerFunction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getWearerFunction().getID());
		}
		if (weareremployment.getFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getFlag().getID());
		}
		if (weareremployment.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getDeliveryPoint().getID());
		}
        
		if (weareremployment.getLocker() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getLocker().getID());
		}
        
		if (weareremployment.getGarmentDispenser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getGarmentDispenser().getID());
		}

		stmt.setInt(idx++, weareremployment.getDispenseCredit());
		if (weareremployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, weareremployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the current server time, not a value taken from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}

		int rows = stmt.executeUpdate();
        
		// An update that matches no row is raised as NO_DATA_FOUND. On create, the row count is
		// not checked.
		if (!createOperation && rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}

		// Create or store Link Data 
		if (createOperation) {
			PreparedStatement stmtLink = conn.prepareStatement("insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink (stmtLink, weareremployment, sysUserID);
			stmtLink.close();
		} else {
			PreparedStatement stmtLink = conn.prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			storeLink(stmtLink, weareremployment, sysUserID);
			stmtLink.close();
		}
		
		return id;
	}
	
	@Override
	public long create(Connection conn, PreparedStatement stmtCreate, WearerEmployment po, long sysUserID) throws Exception {
		return createOrStore(conn, stmtCreate, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmtStore, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(conn, stmtStore, po, sysUserID, false);
	}
	
	
	/**
	 * Same layout as the other overload, plus card number, budget change date, the three
	 * embroidery lines and the external locker. Here the statement must have those extra
	 * parameters, placed before the trailing ID on store.
	 */
	public long createOrStore(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		WearerEmployment weareremployment = po;

		int idx = 1;
		if (createOperation) {
			try {
				id = getTableNextID(stmt.getConnection(), "WEAREREMPLOYMENT");
			} catch (Exception ex){
				// Any failure to get the next ID becomes an SQLException carrying only the
				// resource message.
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			stmt.setLong(idx++, id);
			po.setID(id);
		}
        
		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());
		if (weareremployment.getWearerFunction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getWearerFunction().getID());
		}
		if (weareremployment.getFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getFlag().getID());
		}
		if (weareremployment.getDeliveryPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getDeliveryPoint().getID());
		}
        
		if (weareremployment.getLocker() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getLocker().getID());
		}
        
		if (weareremployment.getGarmentDispenser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, weareremployment.getGarmentDispenser().getID());
		}

		stmt.setInt(idx++, weareremployment.getDispenseCredit());
		if (weareremployment.getFlagStartDate() == null) {
			stmt.setNull(idx++, Types.DATE);
		} else {
			stmt.setDate(idx++, weareremployment.getFlagStartDate());
		}
		stmt.setLong(idx++, sysUserID); 
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		stmt.setString(idx++, weareremployment.getCardNumber());
		// A null budget change date is passed as is to setDate.
		stmt.setDate(idx++, weareremployment.getGarmentsBudgetChangeDate());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine3());

		// The external locker is only set when one with a valid ID is present
		if (weareremployment.getExternalLocker() != null && weareremployment.getExternalLocker().getID() > 0) {
			stmt.setLong(idx++, weareremployment.getExternalLocker().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
        
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
        
		// Same rule as above: an update that touches no row fails with NO_DATA_FOUND.
		if (!createOperation && rows == 0) {throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);}

		// Create or store Link Data
		PreparedStatement stmtLink = null;
		
		try {
		if (createOperation) {
			stmtLink = stmt.getConnection().prepareStatement("insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink(stmtLink, weareremployment, sysUserID);
		} else {
			stmtLink = stmt.getConnection().prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			storeLink(stmtLink, weareremployment, sysUserID);
			
		}
		} finally {
			// The link statement is closed even when createLink or storeLink throws.
			if (stmtLink != null) {stmtLink.close();}
		}
		
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		return createOrStore(stmt, wearerID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, wearerID, po, sysUserID, false);
	}
	
	@Override
	protected void actionsAfterStore(Transaction trans, WearerEmployment obj) throws ServerArchipelException{
		WearerEmployment wearerEmployment = obj;		
		
		// True only when the dispenser link changed: one side is null and the other is not, or
		// both are set with different IDs. For example, prev 7 and now 7 skips the block, prev 7
		// and now 9 runs it, prev null and now 9 runs it.
		if ((wearerEmployment.getPrevGarmentDispenser()!= null || wearerEmployment.getGarmentDispenser()!= null) &&
			(wearerEmployment.getPrevGarmentDispenser() == null || wearerEmployment.getGarmentDispenser() == null || 
			 wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())){
		
			
			// Each step reads an object loaded by the step before it: the distribution point gives
			// the department, and the department gives the cost center.
			pdDistributionPoint.loadInfo(trans, wearerEmployment.getDistributionPoint());
			pdDepartment.loadInfo(trans, wearerEmployment.getDistributionPoint().getDepartment());
			pdCostCenter.loadInfo(trans, wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());
			
			boolean isGDStandardInterface;
			CustomerGarmentDispenser custGarmentDispenser = 
				new CustomerGarmentDispenser(wearerEmployment.getWearer().getCustomer().getID()); 
			// The customer dispenser settings are looked up by the wearer's customer ID.
			pdCustomerGarmentDispenser.load(custGarmentDispenser);
			
			isGDStandardInterface = (custGarmentDispenser.getInterfaceI() == 5) && (custGarmentDispenser.getInterfaceI() == 6) ? true : false;

			
			// The previous dispenser is loaded first, so the disconnect transactions refer to the
			// dispenser the wearer is leaving.
			if (wearerEmployment.getPrevGarmentDispenser()!= null){				
				pdGarmentDispenser.loadInfo(trans, wearerEmployment.getPrevGarmentDispenser());
				// The wearer is set on this instance before any GD transaction is created.
				this.setWearer(wearerEmployment.getWearer());
				
				createGDTransactionsRagOrDisconnectUniqueItems(trans, wearerEmployment, !isGDStandardInterface);
				
				createGDTransactionsForDeleteOrDisconnect(trans, wearerEmployment, !isGDStandardInterface);
				
				createGDTransactionsProductWearerInventory(trans, wearerEmployment, !isGDStandardInterface);
			}
			// Runs for a new dispenser and for a move between dispensers. In a move, the
			// previous-dispenser block above has already run.
			if (wearerEmployment.getGarmentDispenser()!= null){
				this.setWearer(wearerEmployment.getWearer());
				createGDTransactionsForInsert(trans, wearerEmployment, !isGDStandardInterface);
								
				createGDTransactionsProductWearerInventory(trans, wearerEmployment, isGDStandardInterface);
				
				createGDTransactionsIssueUniqueItems(trans, wearerEmployment);
			}
			
			// A wearer who had a dispenser and now has none has been disconnected, as opposed to
			// moved to another dispenser.
			if (wearerEmployment.getPrevGarmentDispenser() != null && wearerEmployment.getGarmentDispenser() == null){
				// Once disconnected from the garment dispenser, the inventories become personalized garments
		        if (wearerEmployment.getWearerInventories() != null)
		        {
		            for (Iterator it = wearerEmployment.getWearerInventories().iterator(); it.hasNext();)
		            {
		                WearerInventory wi = (WearerInventory) it.next();
		                wi.setPersonalizedGarment(true);
		                // Rows already marked 'I' or 'D' keep their flag, so a pending insert or
		                // delete is not turned into an update.
		                if ((wi.getDbFlag() != 'I') && (wi.getDbFlag() != 'D'))
		                {
		                    wi.setDbFlag('U');
		                }
		            }
		        }
			}
		}
	    // Runs on every store, whether or not the dispenser changed, and after the personalization
	    // flags above have been set.
	    pdWearerInventory.storeAll(trans, obj.getID(), wearerEmployment.getWearerInventories());
	    pdWearerEmpPrice.storeAll(trans, wearerEmployment.getID(), wearerEmployment.getDefaultPrices());		
	}
	
	
	/**
	 * Update WEAREREMPLOYMENT_link object.
	 * 
	 * @param trans
	 * @param wearerEmployment
	 * @throws ServerArchipelException
	 */
	public void storeLink (Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Uses the transaction's connection and its system user.
		storeLink(trans.getConnection(), wearerEmployment, trans.getSysUserID());
	}
	
	
	
	/**
	 * Update WEAREREMPLOYMENT_link object.
	 * 
	 * @param con
	 * @param wearerEmployment
	 * @throws ServerArchipelException
	 */
	public void storeLink (Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ");
			
			storeLink(stmt, wearerEmployment, sysUserID);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt);} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		
	}
	
	/**
	 * Base method for updating the weareremplyoment_link object. 
	 *
	 * @param stmt
	 * @param wearerEmployment
	 * @param sysUserID
	 * @throws SQLException
	 */
	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {
		
		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, wearerEmployment.getID());
		stmt.executeUpdate();
		stmt.close();
	}
	
	@Override
	protected void actionsAfterCreate(Transaction trans, WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		
		if (wearerEmployment.getGarmentDispenser() != null){
			// A new employment that has a dispenser gets its insert transactions at once. There is
			// no previous dispenser to disconnect from.
			createGDTransactionsForInsert(trans, wearerEmployment, true);
		}
				
		boolean hasWearerGarmentsBudget;
		try {
			// If the module check fails, the module is treated as absent.
			hasWearerGarmentsBudget = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			hasWearerGarmentsBudget = false;
		}
		hasWearerGarmentsBudget = false;
        if (hasWearerGarmentsBudget) {
            if (wearerEmployment.isCreateBudgetTransAfterInsert()) {
            	storeGarmentBudgetTransaction(trans, obj);
            }
        }
        
	    // Child rows are stored only after the employment row exists, keyed by its ID.
	    pdWearerInventory.storeAll(trans, obj.getID(), wearerEmployment.getWearerInventories());
	    pdWearerEmpPrice.storeAll(trans, wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}
}
