package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persists WearerInventory rows and their modification entries. After a create or store, it also
 * writes default prices, modifications, and any dispenser transactions or flags that follow from
 * the change.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory
{
  private IPDWearerInvPrice pdWearerInvPrice;
  private IPDUniqueItem pdUniqueItem;
  IPDNonUniqueItem pdNonUniqueItem;
  
	/**
	 * The five placeholders are bound in this column order: inventory id, modification id,
	 * sequence number, user id, timestamp.
	 */
	private static final String ADD_MODIFICATION = "insert into WEARERINVENTORYMODIFICATION" +
			"( WEARERINVENTORY_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)" +
			" values (" + getParams(5) + ")";
	
  /**
   * Creates or updates a wearerInventory.
   * @param conn Connection
   * @param stmt PreparedStatement where to create or update
   * @param po Persistent object
   * @param sysUserID long
   * @param createOperation true to create, false to update
   * @return long
   * @throws Exception
   */
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, 
      long sysUserID, boolean createOperation) throws Exception
  {
    // Stays 0 on an update, so store callers get 0 back and not the row id.
    long id = 0;
    int i = 1;
    WearerInventory wearerInventory = (WearerInventory)po;
    
    // On create, the new id is bound as the first parameter. On update, the id is bound last for
    // the WHERE clause. The prepared SQL must follow the same layout.
    if (createOperation)
    {
      id = getTableNextID(conn, "WEARERINVENTORY");
      stmt.setLong(i++, id);
      // The object gets its id before the insert runs. If the insert fails, the object still
      // carries the new id.
      po.setID(id);
    }
    
    // Wearer employment, product, size definition and finishing method must be non-null here. Only
    // the optional references below are null-checked.
    stmt.setLong(i++, wearerInventory.getWearerEmployment().getID());
    stmt.setLong(i++, wearerInventory.getProduct().getID());
    stmt.setLong(i++, wearerInventory.getSizeDefinition().getID());
    stmt.setLong(i++, wearerInventory.getFinishingMethod().getID());
    
    // Every branch advances i, including the NULL branches. This keeps all later parameters at
    // fixed positions whether or not an optional value is present.
    if (wearerInventory.getEmblemTemplate() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getEmblemTemplate().getID());  
    
    if (wearerInventory.getSpecialGrade() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSpecialGrade().getID());  
    
    stmt.setInt(i++, wearerInventory.getMaxInventory());
    stmt.setInt(i++, wearerInventory.getFreeOfChargerQty());
    stmt.setInt(i++, wearerInventory.getCircInventory());
    stmt.setInt(i++, wearerInventory.getChangesPerWeek());
    stmt.setLong(i++, sysUserID);
    // The last-change time is taken from this server's clock, not from the database.
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis())); // last change
    stmt.setInt(i++, wearerInventory.getMaxFreeOfCharge());
    stmt.setDate(i++, wearerInventory.getDateActive());
    stmt.setDate(i++, wearerInventory.getDateInActive());
    stmt.setShort(i++, wearerInventory.getSwingSuitStatus());
    
    if (wearerInventory.getSeason() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSeason().getID());
    
    stmt.setInt(i++,    wearerInventory.getReturnedQty());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedReplacement());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedDecreaseMax());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopStartDate());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopEndDate());
    stmt.setString(i++, wearerInventory.getRemark());
    stmt.setInt(i++,    wearerInventory.getDispenseCredit());
    // The boolean is stored as the character "Y" or "N".
    stmt.setString(i++, wearerInventory.isPersonalizedGarment() ? "Y" : "N");
    stmt.setDate(i++,   wearerInventory.getLossChargeDate());
    // A missing loss-charge invoice line is written as 0, not as NULL, unlike the other optional
    // references.
    stmt.setLong(i++,   wearerInventory.getLossChargeInvoiceLine() == null ? 0 : wearerInventory.getLossChargeInvoiceLine().getID());
    stmt.setLong(i++, wearerInventory.getIssuedQuit());
    // Only positive values are stored. Zero or negative becomes NULL.
    if (wearerInventory.getSelectFlagReturn() > 0)
      stmt.setInt(i++, wearerInventory.getSelectFlagReturn());
    else
      stmt.setNull(i++, Types.NUMERIC);

    if (wearerInventory.getContractPurchaseOrder() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrder().getID());
  
    if (wearerInventory.getContractPurchaseOrderLine() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrderLine().getID());
  
    if (wearerInventory.getWearerInvoiceCategory() != null)
      stmt.setLong(i++, wearerInventory.getWearerInvoiceCategory().getID());
    else
      stmt.setNull(i++, Types.NUMERIC);
  
    // Negative values mean "no old value" and are written as NULL. Zero is kept as a real value.
    if (wearerInventory.getOldMaxInventory() >= 0)    
      stmt.setInt(i++, wearerInventory.getOldMaxInventory());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getOldChangesPerWeek() >= 0)
      stmt.setInt(i++, wearerInventory.getOldChangesPerWeek());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getReplStillToBeCharged() != null)
      stmt.setString(i++, wearerInventory.getReplStillToBeCharged());
    else
      stmt.setNull(i++, Types.VARCHAR);
    
    stmt.setInt(i++, wearerInventory.getQtyToBeReturnedDecreaseFree());
    
    // -1 or lower means no item and is written as NULL. Zero and above are stored.
    if (wearerInventory.getRentStopDeactivatedByItem_ID()  > -1)
      stmt.setLong(i++, wearerInventory.getRentStopDeactivatedByItem_ID()); 
    else  
      stmt.setNull(i++, Types.NUMERIC);
      
    // The WHERE id is bound only for updates. It must come after the last column parameter.
    if (!createOperation)
      stmt.setLong(i++, po.getID()); 

    int rows = stmt.executeUpdate();
    
    // An update that matched no row is reported as an SQLException carrying the NO_DATA_FOUND
    // code. An insert that affects no row is not checked.
    if (!createOperation && rows == 0)
      throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
    return id;
  }
  
  @Override
  public long create(Connection conn, PreparedStatement stmt, WearerInventory po, long sysUserID)
      throws Exception
  {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }
  
  @Override
  public void store(Connection conn, PreparedStatement stmt, WearerInventory po, long sysUserID) throws Exception
  {
    createOrStore(conn, stmt, po, sysUserID, false);
  }

  /**
   * Same binding as the Connection-based variant, but the wearer employment id comes from the
   * argument instead of from the object's employment. The parameter order must stay identical to
   * the other method.
   */
  public long createOrStore(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, 
      long sysUserID, boolean createOperation) throws SQLException
  {
    long id = 0;
    int i = 1;
    WearerInventory wearerInventory = po;
    
    if (createOperation)
    {
      try
      {
        // The connection is taken from the statement, so the id lookup runs on the same connection
        // as the insert.
        id = getTableNextID(stmt.getConnection(), "WEARERINVENTORY");
      }
      catch (Exception ex)
      {
        // Any failure to get the next id is turned into an SQLException so this method can keep
        // its narrower throws clause. The original cause is not passed along.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }  
      stmt.setLong(i++, id);
      po.setID(id);
      // On create, the in-memory employment is given the id that is actually written. This happens
      // only when the employment object is present.
      if (wearerInventory.getWearerEmployment()!= null)
        wearerInventory.getWearerEmployment().setID(wearerEmploymentID);
    }
    
    // The argument is bound here, even on update, whatever id the object's employment holds.
    stmt.setLong(i++, wearerEmploymentID);
    stmt.setLong(i++, wearerInventory.getProduct().getID());
    stmt.setLong(i++, wearerInventory.getSizeDefinition().getID());
    stmt.setLong(i++, wearerInventory.getFinishingMethod().getID());
    
    if (wearerInventory.getEmblemTemplate() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getEmblemTemplate().getID());  
    
    if (wearerInventory.getSpecialGrade() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSpecialGrade().getID());  
    
    stmt.setInt(i++, wearerInventory.getMaxInventory());
    stmt.setInt(i++, wearerInventory.getFreeOfChargerQty());
    stmt.setInt(i++, wearerInventory.getCircInventory());
    stmt.setInt(i++, wearerInventory.getChangesPerWeek());
    stmt.setLong(i++, sysUserID);
    stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis())); // last change
    stmt.setInt(i++, wearerInventory.getMaxFreeOfCharge());
    stmt.setDate(i++, wearerInventory.getDateActive());
    stmt.setDate(i++, wearerInventory.getDateInActive());
    stmt.setShort(i++, wearerInventory.getSwingSuitStatus());
    
    if (wearerInventory.getSeason() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getSeason().getID());
    
    stmt.setInt(i++,    wearerInventory.getReturnedQty());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedReplacement());
    stmt.setInt(i++,    wearerInventory.getQtyToBeReturnedDecreaseMax());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopStartDate());
    stmt.setDate(i++,   wearerInventory.getTemporaryRentStopEndDate());
    stmt.setString(i++, wearerInventory.getRemark());
    stmt.setInt(i++,    wearerInventory.getDispenseCredit());
    stmt.setString(i++, wearerInventory.isPersonalizedGarment() ? "Y" : "N");
    stmt.setDate(i++,   wearerInventory.getLossChargeDate());
    // As in the other variant, a missing loss-charge invoice line is written as 0.
    stmt.setLong(i++,   wearerInventory.getLossChargeInvoiceLine() == null ? 0 : wearerInventory.getLossChargeInvoiceLine().getID());
    stmt.setLong(i++, wearerInventory.getIssuedQuit());

    if (wearerInventory.getSelectFlagReturn() > 0)
      stmt.setInt(i++, wearerInventory.getSelectFlagReturn());
    else
      stmt.setNull(i++, Types.NUMERIC);

    if (wearerInventory.getContractPurchaseOrder() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrder().getID());
  
    if (wearerInventory.getContractPurchaseOrderLine() == null)
      stmt.setNull(i++, Types.NUMERIC);
    else
      stmt.setLong(i++, wearerInventory.getContractPurchaseOrderLine().getID());
  
    if (wearerInventory.getWearerInvoiceCategory() != null)
      stmt.setLong(i++, wearerInventory.getWearerInvoiceCategory().getID());
    else
      stmt.setNull(i++, Types.NUMERIC);
  
    if (wearerInventory.getOldMaxInventory() >= 0)    
      stmt.setInt(i++, wearerInventory.getOldMaxInventory());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getOldChangesPerWeek() >= 0)
      stmt.setInt(i++, wearerInventory.getOldChangesPerWeek());
    else
      stmt.setNull(i++, Types.NUMERIC);
    
    if (wearerInventory.getReplStillToBeCharged() != null)
      stmt.setString(i++, wearerInventory.getReplStillToBeCharged());
    else
      stmt.setNull(i++, Types.VARCHAR);
    
    stmt.setInt(i++, wearerInventory.getQtyToBeReturnedDecreaseFree());
    
    // -1 or lower means no item and becomes NULL.
    if (wearerInventory.getRentStopDeactivatedByItem_ID()  > -1)
      stmt.setLong(i++, wearerInventory.getRentStopDeactivatedByItem_ID()); 
    else  
      stmt.setNull(i++, Types.NUMERIC);
      
    if (!createOperation)
      stmt.setLong(i++, po.getID()); 

    int rows = stmt.executeUpdate();
    
    // A zero-row update raises NO_DATA_FOUND, as in the Connection-based variant.
    if (!createOperation && rows == 0)
      throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      
    return id;
  }
  
  @Override
  public long create(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID)
      throws SQLException
  {
    return createOrStore(stmt, wearerEmploymentID, po, sysUserID, true);
  }
  
  @Override
  public void store(PreparedStatement stmt, long wearerEmploymentID, WearerInventory po, long sysUserID) 
      throws SQLException
  {
    createOrStore(stmt, wearerEmploymentID, po, sysUserID, false);
  }
  
  /**
   * Runs after the row has been inserted, so the generated id is available for the child rows.
   */
  @Override
  protected void actionsAfterCreate(Transaction trans, WearerInventory obj)
     throws ServerArchipelException
  {
     WearerInventory wearerInventory = obj;
          
     // Prices and modifications are written under the inventory id. They need the parent row to
     // exist first.
     pdWearerInvPrice.storeAll(trans, wearerInventory.getID(),
                               wearerInventory.getDefaultPrices());
        
     storeAllModifications(trans, wearerInventory.getID(),
                           wearerInventory.getAllModifications());
                           
     // Create garment dispenser transaction for the added product
     if (wearerInventory.getWearerEmployment().getGarmentDispenser() != null)
       createGDTransactionAddDeleteProduct(trans, wearerInventory.getID(), true);

  }

  /**
   * Runs after the row update and rewrites prices and modifications in the same transaction.
   */
  @Override
  protected void actionsAfterStore(Transaction trans, WearerInventory obj)
    throws ServerArchipelException
  {
    WearerInventory wearerInventory = obj;
          
    pdWearerInvPrice.storeAll(trans, wearerInventory.getID(),
                              wearerInventory.getDefaultPrices());
        
    storeAllModifications(trans, wearerInventory.getID(),
                          wearerInventory.getAllModifications());
    
    // A flag is set only when an inactive date exists and differs from the system maximum date.
    // The maximum date means the entry is still open-ended.
    if (wearerInventory.getDateInActive() != null && ABSUtil.compareSQLDates(wearerInventory.getDateInActive(), ABSUtil.getABSMaxDate()) != 0) // end date of active, put flag automatic
    {
      Flag flag = null;
                
      try
      {
        // Flag 24 is looked up for the session's plant. When there is no session, business unit or
        // plant, -1 is passed.
        flag = AppServer.getInstance().getAutoFlag(trans, 24, 
           getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
           getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
      }
      catch (Exception e)
      {
        // A failed flag lookup is only logged. The store still succeeds and the flag updates below
        // are skipped.
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
      // Flag for WInv in circulation Garments -> status '20'
      if (flag != null)
      {
         // Unique and non-unique items are flagged with the inventory's inactive date. Both calls
         // are skipped together when no flag is found.
         pdUniqueItem.putFlagForWInvInCirculationGarments(trans, wearerInventory.getID(), 
                          AppServer.getInstance().getStatusID("UI", 
                          "20", getSession().getLocale()), flag.getID(), wearerInventory.getDateInActive());
         
        pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(trans, flag.getID(), -1, wearerInventory.getDateInActive(), wearerInventory.getID(), false);
      }
    }
  }
  
  /**
   * Deletes the WearerInventoryModification with the given sequence number.
   * @param trans Transaction
   * @param wearerInventoryId long
   * @param sequenceNumber short
   * @throws ServerArchipelException
   */
  @Override
  public void deleteWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber) throws ServerArchipelException
  {
  	// Uses the transaction's connection, so the delete commits or rolls back with the rest of the
  	// transaction.
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	sqlStatement = "DELETE wearerinventorymodification wim WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);    	  
     	// Deleting a sequence number that does not exist raises no error.
     	stmt.execute();
    } catch (Exception sqle) {
        // Exceptions are passed to the central handler, and the statement is always closed in the
        // finally block.
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }
  
	/**
	 * Creates the given WearerInventoryModification in the table wearerinventorymodification.
	 * @param trans
	 * @param wearerInventoryId
	 * @param sequenceNumber
	 * @param modificationId
	 * @throws ServerArchipelException
	 */
	@Override
	public void createWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber, 
	                                              long modificationId) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	// The transaction's user and the current server time are recorded with each new entry.
    	sqlStatement = ADD_MODIFICATION;
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setLong(idx++, modificationId);
    	stmt.setShort(idx++, sequenceNumber);
    	stmt.setLong(idx++, trans.getSysUserID());
    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.execute();
    } catch (Exception sqle) {
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }
	
	/**
	 * Updates the modification of the WearerInventoryModification with the given sequence number.
	 * @param trans
	 * @param wearerInventoryId
	 * @param sequenceNumber
	 * @param modificationId
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber, 
	                                              long modificationId) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	String sqlStatement;
  	int idx;
    try {
    	sqlStatement = "UPDATE wearerinventorymodification wim " +
    		             "\nSET wim.modification_id = ?, wim.systemuser_id = ?, wim.timestamp = ? " +
    		             "\nWHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ? ";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, modificationId);
    	stmt.setLong(idx++, trans.getSysUserID());
    	stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);
      // The affected row count is ignored. An unknown inventory id or sequence number updates
      // nothing and raises no error.
      stmt.executeUpdate();
    } catch (Exception sqle) {
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(stmt);
    }  	
  }
  
	/**
	 * @param trans 
	 * @param wearerInventoryId 
	 * @param sequenceNumber 
	 * @return WearerInventoryModification 
	 * @throws ServerArchipelException 
	 */
	@Override
	public WearerInventoryModification getUniqueWearerInventoryModification(Transaction trans, long wearerInventoryId, short sequenceNumber) throws ServerArchipelException
  {
  	Connection con = trans.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	String sqlStatement;
  	WearerInventoryModification wearerInventoryModification = null;
  	int idx;
    try {
    	// Read positions in the result set depend on this column order: modification id, user id,
    	// timestamp.
    	sqlStatement = "SELECT wim.modification_id, wim.systemuser_id, wim.timestamp \n" +
    	               "FROM wearerinventorymodification wim \n" +
    	  						 "WHERE wim.wearerinventory_id = ? AND wim.sequencenumber = ?";
    	stmt = con.prepareStatement(sqlStatement);
    	idx = 1;
    	stmt.setLong(idx++, wearerInventoryId);
    	stmt.setShort(idx++, sequenceNumber);
    	rs = stmt.executeQuery();
    	// Only the first matching row is read. When there is none, null is returned.
    	if (rs.next())
    	{
    		idx = 1;
    		wearerInventoryModification = new WearerInventoryModification(rs.getLong(idx++));
    		wearerInventoryModification.setSequenceNumber(sequenceNumber);
    		wearerInventoryModification.setSystemUserID(rs.getLong(idx++));
    		wearerInventoryModification.setTimestamp(rs.getTimestamp(idx++));
    		// The result is marked with db flag 'X' before it is returned.
    		wearerInventoryModification.setDbFlag('X');
    	}
    } catch (Exception sqle) {
        // Errors go to the handler. If the handler returns, this method returns whatever was
        // built, possibly null.
        ExceptionHandlerServer.handle(sqle);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return wearerInventoryModification;    	
  }
  
}
