/*
 * Reads and writes rows of UNIQUEITEMFLAG. Each row links a unique item to a flag with a start
 * date, optional free text, the user and time of the change and an optional treatment type, and is
 * addressed by the pair of unique item ID and flag ID. The parent class's generic create, store
 * and remove paths run through createOrStore and remove, using the statements given to the
 * constructor; the other methods run their own SQL on the connection of the Transaction passed in.
 * putUniqueItemsFlag builds a filtered item query with getUniqueItemsCollectionExtended and
 * buildWhereClauseFromFilter, then adds or removes one flag per item while reporting progress and
 * committing in batches. Several methods treat a start date equal to ABSUtil.getABSMaxDate() as a
 * flag not yet in force: they later give it a real date or delete companion flags during
 * replacement, substitute and delivery-note processing. Most methods hand failures to
 * ExceptionHandlerServer.handle instead of throwing them directly.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The type argument ties the generic parent logic to UniqueItemFlag, and
 * getParentID reports the unique item as the parent of each row.
 */
@Repository
public final class PDUniqueItemFlag extends PDPOChild<UniqueItemFlag> implements IPDUniqueItemFlag {
	/**
	 * Selects the flags of one unique item whose start date is not after the bound date. The FLAG
	 * join is there to order the result: lowest PRIORITY first and, within equal priority, the
	 * most recently stamped flag first. The column order must match the fixed indexes read in
	 * loadAll.
	 */
	private static final String LOAD_ACTIVE_FLAGS = "select " + 
	    "UNIQUEITEMFLAG.UNIQUEITEM_ID, " + 
	    "UNIQUEITEMFLAG.FLAG_ID, " + 
	    "UNIQUEITEMFLAG.STARTDATE, " + 
	    "        UNIQUEITEMFLAG.FREETEXTITEM, " + 
	    "UNIQUEITEMFLAG.SYSTEMUSER_ID, " + 
	    "UNIQUEITEMFLAG.TIMESTAMP, " + 
	    "UNIQUEITEMFLAG.TREATMENTTYPE_ID " +
	    "    from UNIQUEITEMFLAG, FLAG " + 
	    "    where UNIQUEITEM_ID = ? and " + 
	    "            FLAG.FLAG_ID = UNIQUEITEMFLAG.FLAG_ID and " +
	    "            UNIQUEITEMFLAG.STARTDATE <= ? " + 
	    "     order by FLAG.PRIORITY asc, FLAG.TIMESTAMP desc";
	
	/**
	 * Fills code and descriptions of each loaded UniqueItemFlag from the flag master data; used by
	 * loadAll and getUniqueItemFlag.
	 */
	private IPDFlag pdFlag;
	/**
	 * Resolves the flag ID linked to an automatic flag number for the customer-wide and
	 * product-wide flag methods below.
	 */
	private IPDAutomaticFlag pdAutomaticFlag;
	/**
	 * Completes each repair type read in getAllRepairPointers.
	 */
	private IPDRepairType pdRepairType;
	
	/**
	 * This constructor sets the statements needed
	 */
	public PDUniqueItemFlag() {
		// the create, store and remove statements
		super("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id) " +
				 "values (?, ?, ?, ?, ?, ?, ?)",
				"update UNIQUEITEMFLAG set " +
				"startdate = ?, freetextitem = ?, systemuser_id = ?, " + 
				"timestamp = ?, treatmenttype_id = ? " + 
				" where uniqueitem_id = ? and flag_id = ?",
				"delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
		// the LOAD statement
		LOAD   = "select startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id "
				 + " from uniqueitemflag where uniqueitem_id = ? ";
	}

	/**
	 * Two-argument form used by the parent class. It delegates with justActive true, so only flags
	 * whose start date is today or earlier come back, in flag priority order.
	 */
	public ArrayList<UniqueItemFlag> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
	    // returns a list of collection with all the active unique item flags
	    return loadAll(trans, parentID, true);
	}

	/**
	 * Builds one UniqueItemFlag per UNIQUEITEMFLAG row of the item, using the flag ID as the
	 * object's ID. It returns an empty list when the item has no flags and null when any statement
	 * or read fails, so callers must tell these two cases apart.
	 */
	@Override
	public ArrayList<UniqueItemFlag> loadAll(Transaction trans, long parentID, boolean justActive) throws ServerArchipelException {
		// returns a list of collection with all the unique item flags
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<UniqueItemFlag> uniqueItemFlags;
		try {
            // Both queries return the same seven columns in the same order, which lets the read
            // loop use fixed indexes for either. Only the active query has a second placeholder
            // and an order by.
            if (justActive) {
                // load just the flags that are active (startdate <= today)
                stmtLoadAll = con.prepareStatement(LOAD_ACTIVE_FLAGS);
                                
            } else {
                // load all the flags from UNIQUEITEMFLAG table
                stmtLoadAll = con.prepareStatement("select uif.uniqueitem_id, uif.flag_id, uif.startdate, uif.freetextitem, uif.systemuser_id, uif.timestamp, uif.treatmenttype_id " +
                                                   "  from uniqueitemflag uif, flag f where uniqueitem_id = ? and f.flag_id = uif.flag_id");
            }
            stmtLoadAll.setLong(1, parentID); // set the parentID-uniqueItemID
            // The date placeholder exists only in LOAD_ACTIVE_FLAGS, so binding index 2 for the
            // unfiltered query would fail with an invalid parameter index. The current time is
            // bound as a java.sql.Date.
            if (justActive) {
                // set the startDate
                stmtLoadAll.setDate(2, new Date(System.currentTimeMillis()));
            }
			rs = stmtLoadAll.executeQuery();
			// get all of them in a collection
			uniqueItemFlags = new ArrayList<UniqueItemFlag>();
			// Column 1, the unique item ID, is not read because it always equals parentID; the
			// object is keyed by FLAG_ID from column 2.
			while (rs.next()) {
				// move to another unqueItemFlag object
				UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
				// retrieve the necessary info
				try {
					// A failure to load flag details is reported but does not drop the row. The
					// flag is still returned with its row data, possibly without code or
					// descriptions.
					pdFlag.loadInfo(trans, uif);
				} catch (ServerArchipelException sae) {
					ExceptionHandlerServer.handle(sae);
				}
				uif.setStartDate(rs.getDate(3));
				uif.setFreeText(rs.getString(4));
				uif.setSystemUserID(rs.getLong(5));
				uif.setTimestamp(rs.getTimestamp(6));
				long treatmentTypeID = rs.getLong(7);
				// getLong returns 0 for SQL NULL, so wasNull is checked right after it. This keeps
				// a missing treatment type as null instead of a TreatmentType with ID 0.
				uif.setTreatmentType( rs.wasNull() ? null : new TreatmentType(treatmentTypeID) );
				uniqueItemFlags.add(uif);
			}
		} catch (Exception sqle) {
			// Any failure, including one inside the loop, ends with null rather than the partly
			// filled list. The finally block still closes the result set and the statement.
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			try {
        		// close them
        		DbUtils.close(rs);
        		if (stmtLoadAll != null)
        			stmtLoadAll.close();
        	} catch (SQLException sqle) {
        		ExceptionHandlerServer.handle(sqle);
        	}
		}
		return uniqueItemFlags;
	}

	/**
	 * Empty: rows are read through loadAll, which builds the objects itself, so the parent's
	 * single-object load hook has nothing to fill.
	 */
	public void load(Connection con, PreparedStatement stmt, PersistentObject po) throws Exception {
		// do nothing
	}

     /**
      * Returns the free text of the item's row for the flag that getAutoFlag returns for number 3,
      * provided that row's start date is today or earlier. It returns null when that automatic
      * flag is not configured, when the item has no such active row, or when the query fails.
      */
     @Override
	public String getFreeTextRepairFlag(Transaction trans, long uniqueItemId) throws ServerArchipelException {
         Connection con = trans.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         // get the automatic flag repair pointer
         Flag autoFlagRepairPointer = getAutoFlag(trans, 3);
         // Without a configured automatic flag there is no flag ID to bind, so the method stops
         // before touching the database.
         if (autoFlagRepairPointer == null)
         return null;
         String retData = null;
         try {
             String sqlStatement = "SELECT uif.freetextitem " + 
             "FROM uniqueitemflag uif " + 
             "WHERE uif.uniqueitem_id = ? " + 
             "AND uif.startdate <= ? " + 
             "AND uif.flag_id = ?";
            // create the statement
            stmt = con.prepareStatement(sqlStatement);
            // set the params
            int idx = 1;
            stmt.setLong(idx++, uniqueItemId);
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, autoFlagRepairPointer.getID());
            rs = stmt.executeQuery();
            // Only the first row is read; its free text may itself be null, which is returned as
            // is.
            if (rs.next())
                retData = rs.getString(1);
          } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
          }
          finally {
              DbUtils.close(rs, stmt);
          }
          return retData;
    }
    /* The createOrStore method either creates a new uniqueitemflag (when createOperation is true),
     * or stores the changes of an existing one (when createOperation is false).
     * 
     * @param stmt The prepared create or store statement
     * @param parentID The ID of the uniqueitem to which this uniqueitemflag is linked
     * @param po The uniqueitemflag to be created/stored
     * @param sysUserID The SystemUser ID that is doing the create/store operation. This value
     *        is stored in the uniqueitemflag.SYSTEMUSER_ID field
     * @param createOperation Boolean that indicates whether the uniqueitemflag will be newly
     *        created (true) or only stored (false).
     * @return The ID of the flag of the created/stored uniqueitemflag
     */
    public long createOrStore(PreparedStatement stmt,
            long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        // cast the PersistentObject to UniqueItemFlag
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag)po;
        // set the values in the statement
        int idx = 1;
        // The placeholder order differs between the two statements: CREATE starts with the two key
        // columns, while STORE ends with them in its where clause. So the keys are bound first
        // only for a create and last only for a store. For example, a store binds the values at
        // indexes 1 to 5 and unique item and flag ID at 6 and 7.
        if (createOperation) {
            stmt.setLong(idx++, parentID); // set 1 = UNIQUEITEM_ID
            stmt.setLong(idx++, uniqueitemflag.getID()); // set 2 = FLAG_ID
        }
        stmt.setDate(idx++, uniqueitemflag.getStartDate()); // set STARTDATE
        // A null free text is bound with setNull and VARCHAR, so the column is written as NULL in
        // both statements.
        String freeText = uniqueitemflag.getFreeText();
        if (freeText != null)
            stmt.setString(idx++, freeText);
        else
            stmt.setNull(idx++, Types.VARCHAR);
        // The stored user is the one passed in, not one taken from the UniqueItemFlag. The
        // timestamp is the server's current time at binding.
        stmt.setLong(idx++, sysUserID); // set SYSTEMUSER_ID
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis())); // set TIMESTAMP
        // A missing treatment type becomes a NUMERIC NULL, which loadAll reads back as null
        // through its wasNull check.
        TreatmentType tt = uniqueitemflag.getTreatmentType();
        if (tt != null) {
            stmt.setLong(idx++, tt.getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (!createOperation) {
            stmt.setLong(idx++, parentID);
            stmt.setLong(idx++, uniqueitemflag.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row raises an SQLException whose vendor code is
        // ExceptionHandlerServer.NO_DATA_FOUND, the code putUniqueItemsFlag tests for. An insert
        // reports its failures through the driver's own exception.
        if (!createOperation) {
            if (rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // The returned ID is the flag ID, because a UniqueItemFlag's ID is the ID of its flag.
        return uniqueitemflag.getID();
    }

    /**
     * Hook used by the parent class for inserts. stmtCreate must be prepared from the CREATE
     * statement of the constructor so the placeholder order matches createOrStore.
     */
    @Override
    public long create(PreparedStatement stmtCreate, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException {
        // create the new uniqueitemflag and return the ID
        return createOrStore(stmtCreate, parentID, po, sysUserID, true);
    }

    /**
     * Hook used by the parent class for updates. A missing row surfaces as the NO_DATA_FOUND
     * SQLException raised in createOrStore.
     */
    @Override
    public void store(PreparedStatement stmtStore, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException {
       // store the changes made into the uniqueitemflag
    	createOrStore(stmtStore, parentID, po, sysUserID, false);
    }

    /**
     * Tells the parent class which unique item a UniqueItemFlag belongs to. The cast fails with
     * ClassCastException for any other PersistentObject.
     */
    public long getParentID(PersistentObject po) {
        // cast the PersistentObject to UniqueItemFlag
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag)po;
        return uniqueitemflag.getUniqueItemID();
    }

    /**
     * Binds the key in the order of the REMOVE statement, unique item first and flag ID second.
     * execute does not check the affected row count, so removing a row that does not exist ends
     * without an error.
     */
    @Override
	protected void remove(PreparedStatement stmtRem, long parentID, UniqueItemFlag po) throws SQLException {
            int idx = 1;
            stmtRem.setLong(idx++, parentID);
            stmtRem.setLong(idx++, po.getID());
        // remove the uniqueitemflag
        stmtRem.execute();
    }

	/**
	 * Builds the message shown when a flag cannot be saved, inserting the flag code into the
	 * bundle pattern as its first format argument.
	 */
	public String getErrorMessage(PersistentObject po) {
        // cast the PersistentObject to UniqueItemFlag
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag)po;
        String errorMessage = getPutRemoveFlagsInBatchResourceBundle().getString("msgFlagCannotBeSaved");
        MessageFormat messageFormat = new MessageFormat(errorMessage);
        String[] values = new String[1];
        // A null code becomes an empty string, so MessageFormat does not print the word null.
        values[0] = (uniqueitemflag.getCode() != null ? uniqueitemflag.getCode() : "");
        errorMessage = messageFormat.format(values);
        return errorMessage;
    }

    /**
     * Counts the items that putUniqueItemsFlag would visit for the same filter, direction and flag
     * by running the identical query. Flag remark and date do not affect the count. It returns 0
     * when the query text is empty or any step fails.
     */
    @Override
	public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag,
            String flagRemark, Date flagDate, UniqueItemsSelectFilter filter, Transaction trans) throws Exception {
        int uniqueItemsNr = 0;
        ResultSet rs = null;
        Connection con = trans.getConnection(); /** the DB connection used */
        PreparedStatement stmt = null;

        ArrayList bindVariables = new ArrayList();
        try {            
            // The builder fills bindVariables in placeholder order; the loop below relies on this
            // when it binds element i to index i+1.
            String sqlStatement = getUniqueItemsCollectionExtended(filter, bPutFlag, flag.getID(), bindVariables);
            if (sqlStatement != null && !sqlStatement.equals("")) {
   
                stmt = con.prepareStatement(sqlStatement , ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   
                for (int i=0;i<bindVariables.size();i++){
                   stmt.setObject(i+1, bindVariables.get(i));
                }
                rs = stmt.executeQuery();
            }
            // rs stays null when the builder returned an empty statement, so this is the exit for
            // an empty query.
            if (rs == null)
                return 0;
            // get the number of unique items to be processed
            rs.last();
            // last() moves to the final row and getRow gives its 1-based number, which is the row
            // count: 250 rows give 250. With no rows, last() returns false and getRow returns 0.
            // This needs the scroll-insensitive cursor requested when the statement was prepared.
            uniqueItemsNr = rs.getRow();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemsNr;
    }

    /**
     * Adds (bPutFlag true) or removes one flag on every item returned by the filtered query, and
     * writes a header, one line per item and a final total to the progress listener. Each row is
     * read into shared holder objects, turned into log text, possibly skipped by the
     * per-wearer-inventory limits, then passed to create or remove. Work is committed in batches
     * and at the end. A cancel rolls back the open batch and is rethrown.
     */
    @Override
	public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag,
            String flagRemark, Date flagDate, UniqueItemsSelectFilter filter, Transaction trans) throws Exception {
        final String TAB="\t";
        final String BLANK=" ";
        PreparedStatement stmtAdd = null;
        PreparedStatement stmtRemove = null;
        int uniqueItemsNr = 0;
        int counter = 0;
        ResultSet rs = null;
        Connection con = trans.getConnection(); /** the DB connection used */
        PreparedStatement stmt = null;
        // Wraps the caller's callback. All messages, the bar size and endProcess go through this
        // proxy.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ArrayList bindVariables = new ArrayList();

        // set the messages
        setMessagesPutUniqueItemsFlag(proxyPL, filter, bPutFlag, flag, flagRemark, flagDate);
        // The header is written before this try, so a failure there reaches the caller directly,
        // without rollback or endProcess.
        try {          
            
            String sqlStatement = getUniqueItemsCollectionExtended(filter, bPutFlag, flag.getID(), bindVariables);
            
            // Prepared scroll-insensitive so the code can first jump to the last row to get the
            // total and then rewind with beforeFirst.
            stmt = con.prepareStatement(sqlStatement , ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   
            for (int i=0;i<bindVariables.size();i++){
               stmt.setObject(i+1, bindVariables.get(i));
            }
                   
            rs = stmt.executeQuery();
            // get the appropriate statement
            stmtAdd = con.prepareStatement(CREATE);
            // CREATE and REMOVE are the parent's statements from the constructor. Both are
            // prepared once and rebound for every item.
            stmtRemove = con.prepareStatement(REMOVE);
            // get the number of unique items to be processed
            rs.last();
            // The row count sizes the progress bar; beforeFirst then moves the cursor back so the
            // while loop starts at the first row.
            uniqueItemsNr = rs.getRow();
            rs.beforeFirst();
            // start the progress bar
            proxyPL.setNoOfUnitsBar(uniqueItemsNr);
            // temporary variables
            int commit = 0;
            int i = 1;
        	// One holder of the right subtype is reused for every row, and its type drives the
        	// instanceof checks below: non-pool for personalized garments, pool otherwise. The -1
        	// ID is replaced by each row's ID.
        	UniqueItem uniqueitem = null;
            if (filter.personalizedGarments)
            	uniqueitem = new UniqueItemNonPool(-1);
            else
            	uniqueitem = new UniqueItemPool(-1);
            // These holders are also shared across rows. Each row overwrites the fields it uses,
            // so any reference kept to these objects would change on the next row.
            Product p = new Product();
            SizeDefinition sd = new SizeDefinition();
            FinishingMethod fm = new FinishingMethod();
            Customer c = new Customer();
            Department d = new Department();
            DistributionPoint dp = new DistributionPoint();
            WearerEmployment we =new WearerEmployment();
            Wearer w = new Wearer();
            
            // remember the last wearerinventory
            long prevWearerInventoryID = -1;
            // Tracks the position of the current item within its wearer inventory for the
            // number-of-flags filter. Rows arrive grouped by wearer inventory because that filter
            // adds ORDER BY unp.wearerinventory_id.
            long noOfItemsPerWI = 0;
            String itemText;
            // Column layout: 1 item ID, 2-3 product ID and code, 4-5 size ID and code, 6-7
            // finishing method ID and code, 8-9 primary and secondary ID. Depending on the filter,
            // these may follow: 10-11 customer ID and number, 12-13 department ID and number, 14
            // distribution point ID, 15 wearer employment ID, 16-17 wearer ID and number, 18
            // wearer inventory ID.
            while (rs.next()) {
                long id = rs.getLong(1);
            	uniqueitem.setID(id);
            	p.setID(rs.getLong(2));
            	p.setCode(rs.getString(3));
            	uniqueitem.setProduct(p);
            	sd.setID(rs.getLong(4));
            	sd.setCode(rs.getString(5));
            	uniqueitem.setSizeDefinition(sd);
            	id = rs.getLong(6);
            	// The finishing method comes from a left outer join, so a NULL ID means the item
            	// has none. The item then gets null, and its log text shows an empty field.
            	if (rs.wasNull())
            	{
            	    uniqueitem.setFinishingMethod(null);
            	    fm.setCode(null);
            	}
            	else
            	{	
            	    fm.setID(id);
	            	fm.setCode(rs.getString(7));
	            	uniqueitem.setFinishingMethod(fm);
            	}
            	uniqueitem.setPrimaryID(rs.getString(8));
            	uniqueitem.setSecondaryID(rs.getString(9));
        
            	
            	// A NULL employment ID in column 15 means the join found no employment. Employment
            	// and inventory are then cleared, so the log text falls back to empty fields.
            	if (uniqueitem instanceof UniqueItemNonPool){
            		id = rs.getLong(15);
            		if  (rs.wasNull()){
            			((UniqueItemNonPool)uniqueitem).setWearerInventory(null);
            			((UniqueItemNonPool)uniqueitem).setWearerEmployment(null);          		
            		}else{
	            			we.setID(id);
	            			
	            			((UniqueItemNonPool)uniqueitem).setWearerEmployment(we);
	            			w.setID(rs.getLong(16));
	            			w.setWearerNumber(rs.getLong(17));
	            			// filter on number of flags: the wearer inventory is selected too
	            			if (filter.filterType == 3 )
	            			{
	            				// Column 18 exists only when filterType is 3, because only then
	            				// does the builder add unp.wearerinventory_id to the select list.
	            				id = rs.getLong(18);
	            				if (!rs.wasNull())
	            					((UniqueItemNonPool)uniqueitem).setWearerInventory(new WearerInventory(id));
	            				else
	            					((UniqueItemNonPool)uniqueitem).setWearerInventory(null);
	            			}
	            			we.setWearer(w);       			
	            			c.setID(rs.getLong(10));
	            			c.setNumber(rs.getLong(11));
	            			w.setCustomer(c);       			       			
	            			d.setID(rs.getLong(12));           			
	            			d.setNumber(rs.getLong(13));           			
	            			dp.setDepartment(d);
	            			dp.setID(rs.getLong(14));
	            			we.setDistributionPoint(dp);
	            			((UniqueItemNonPool)uniqueitem).setWearerEmployment(we);
            		}
            	}else{ 
             	
            		// poolItemsType decides which customer columns the builder added: type 1 adds
            		// none, type 2 adds the related customer in columns 10-11, and type 3 adds
            		// customer, department and distribution point in columns 10-14.
            		if (filter.poolItemsType == 1){
            			// neutral pool items have no customer or distribution point
            		}else if (filter.poolItemsType == 2){	
            			c.setID(rs.getLong(10));
            			c.setNumber(rs.getLong(11));
            			((UniqueItemPool)uniqueitem).setRelatedCustomer(c);
            		}else if (filter.poolItemsType == 3){
            			c.setID(rs.getLong(10));
            			c.setNumber(rs.getLong(11));
            			d.setID(rs.getLong(12));           			
            			d.setNumber(rs.getLong(13));
            			dp.setID(rs.getLong(14));
            			dp.setDepartment(d);
            			d.setCustomer(c);            			
            			((UniqueItemPool)uniqueitem).setDistributionPoint(dp);
            		}    		
            	}
            	
            	    // Builds the comma-separated log line. For example, a personalized item of
            	    // customer 12, department 3 and wearer 45, with product P1, size M, no
            	    // finishing method and primary ID X9, gives 12,3,45,P1,M,,X9.
            	    itemText="";	
            		if (uniqueitem instanceof UniqueItemNonPool){
            			UniqueItemNonPool ui = (UniqueItemNonPool)uniqueitem;
		            		if (ui.getWearerEmployment()!=null){
		            				itemText+=ui.getWearerEmployment().getWearer().getCustomer().getNumber()+","
		            			 	+ ui.getWearerEmployment().getDistributionPoint().getDepartment().getNumber() + ","
		            	   		 	+ ui.getWearerEmployment().getWearer().getWearerNumber()+",";	
		            		}else{
	            				itemText+=",,,";
		            	}
            		}else{
            			UniqueItemPool ui = (UniqueItemPool)uniqueitem;
		            		if (filter.poolItemsType == 2){
		            			itemText+= ui.getRelatedCustomer().getNumber()+",";       	   		 	
		            		}else if (filter.poolItemsType == 3) {
		            			itemText+=ui.getDistributionPoint().getDepartment().getCustomer().getNumber()+","
		            	   		+ ui.getDistributionPoint().getDepartment().getNumber() + ","; 
		            		}
            		}           		
            		// Product, size and finishing method fields follow for every item type.
            		// Neutral pool items (type 1) have no leading customer fields.
            		itemText+=uniqueitem.getProduct().getCode()+","
            	   		 + uniqueitem.getSizeDefinition().getCode()+",";           	               		  
            		itemText+=uniqueitem.getFinishingMethod() ==null?",":uniqueitem.getFinishingMethod().getCode()+",";
            		itemText+=uniqueitem.getPrimaryID();
            
            	// when filtering on number of flags, skip the items beyond the limits per wearer inventory
            		if (    uniqueitem instanceof UniqueItemNonPool 
            				 && filter.filterType == 3  
            				  )
            				{
            						// Items without a wearer inventory keep idWI -1 and bypass
            						// both limits below.
            						long idWI = -1;
            			    		if (((UniqueItemNonPool)uniqueitem).getWearerInventory() != null)
            			    		    idWI = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getID();
            			    		if (idWI != -1){
            			    			if (idWI != prevWearerInventoryID)
            			    			{
            			    				prevWearerInventoryID 	= idWI;
            			    				noOfItemsPerWI				= 1;
            			    			}
            			    			else
            			    			{
            			    				noOfItemsPerWI+=1;
            			    			}
            							// Limit on flagged items: with flagFilterItemsPerWearer 2,
            							// the third and later items of an inventory are skipped.
            							// Skipped items still advance the bar but do not count
            							// toward counter or the commit batch.
            							if (filter.flagFilterItemsPerWearer > 0 && noOfItemsPerWI > filter.flagFilterItemsPerWearer)
            							{	proxyPL.incrementBar();
            								continue;
            							}
            							// Leave-unflagged rule: the first flagFilterItemsUnFlagged
            							// items of each inventory are skipped. An item that
            							// already carries the flag lowers the position by one, so
            							// it is not counted. For example, with limit 1 and items A
            							// (already flagged), B and C: A drops to position 0 and is
            							// skipped, B reaches position 1 and is skipped, and C
            							// reaches 2 and is processed.
            							if (    filter.flagFilterItemsUnFlagged > 0 
	            									 && noOfItemsPerWI <= filter.flagFilterItemsUnFlagged)
	            							{        								  
											  	// The lookup skips loading flag details because only
											  	// existence matters. A lookup failure is only
											  	// logged, and the item is still skipped.
											  	try {
			    							  		// an item that already has the flag is not counted as left unflagged
		                								UniqueItemFlag uifex = getUniqueItemFlag(trans, uniqueitem.getID(), flag.getID(), false);
			                							if (uifex != null)
			                							{
			                								noOfItemsPerWI-=1;
			                							}
											  		}catch (Exception ex){
			                							ExceptionHandlerServer.handleWithLogOnly(ex, "");
			                						}
	            								   proxyPL.incrementBar();	            								  
	            								   continue;            								
            							}
            			    		}
            				}          				
            		
            		// The UniqueItemFlag carries only the flag, date and remark; the item ID is
            		// passed separately to create or remove.
            		try
            		{
            			
	            		
	            		// create a new uniqueitemflag for allowing the flag to be set
	    	            UniqueItemFlag uif = new UniqueItemFlag(flag, flagDate, flagRemark);
	                    if (bPutFlag)
	                    {
	                        // add the uniqueitemflag to the database
	                        create(stmtAdd, uniqueitem.getID(), uif, trans.getSysUserID());
	                    	// set the message
	        	            proxyPL.setMessage(itemText);
	                    }
	                    else
	                    {
	                        // remove the uniqueitemflag from the database
	                        remove(stmtRemove, uniqueitem.getID(), uif);
	                        // set the message
	                        proxyPL.setMessage(itemText);
	                    }
	                    
	                } catch (SQLException sqle) {
	                    // Duplicate-key errors and the NO_DATA_FOUND code become a note on the
	                    // item's log line, and the loop goes on. Any other SQLException leaves the
	                    // loop and reaches the outer catch, which rolls back.
	                    if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
	                            sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
	                    {
	                    	itemText+=TAB+getPutRemoveFlagsInBatchResourceBundle().getString("msbItem_already_has_the");
	                    	proxyPL.setMessage(itemText);
	                    }
	                    else
	                    if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND)
	                    {
	                    	itemText+=TAB+getPutRemoveFlagsInBatchResourceBundle().getString("msbItem_does_not_have");
	                    	proxyPL.setMessage(itemText);
	                    }
	                    else
	                    {
	                       	throw sqle;	                       
	                    }
	                    
	                }
	            counter++;            
	            proxyPL.incrementBar();
	            // The batch commit fires when the incremented counter exceeds 1000, that is, on
	            // the 1001st processed item since the last reset. Skipped items do not count.
	            if (++commit > 1000)
	            {
	            	// commit every 1000 processed items
	                trans.commit();
	                commit = 0;
	            } 
            } // end while
            // commit all changes done
            trans.commit();
			
		} catch(ProcessCancelledException pce) {
	        // rollback
            if (trans != null)
                trans.rollback();
	        // A cancel undoes only the work since the last batch commit; earlier batches stay
	        // committed. The exception is rethrown after the rollback so the caller sees the
	        // cancel.
	        throw pce;		
		}catch (Exception e)
		{
		    // rollback
            if (trans != null)
                trans.rollback();            
			// Other failures are rolled back the same way but are handed to
			// ExceptionHandlerServer.handle instead of being rethrown here.
			ExceptionHandlerServer.handle(e);
		}
		finally {
            // close them
            DbUtils.close(stmt);
            DbUtils.close(rs);
            // The finally block reports the total reached so far and ends the progress process
            // after success, cancel or failure alike.
            if (stmtAdd != null)
                stmtAdd.close();
            if (stmtRemove != null)
                stmtRemove.close();
            // set the number of flags put
            proxyPL.setMessage( (bPutFlag ? getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Total_flags_put") : getPutRemoveFlagsInBatchResourceBundle()
                    .getString("lblTitle_Total_flags_removed")) + ": " + counter);
	        proxyPL.endProcess(getSession());
        }
    }
    
    
    
    /**
     * Writes the run header. It shows the action, one line per filter range with labels padded to
     * 35 characters, and the options for the chosen filter type. It then shows the flag, start
     * date and remark, a blank line, and column titles that match the item lines written by
     * putUniqueItemsFlag.
     */
    private void setMessagesPutUniqueItemsFlag(ProxyCallbackProgressListener proxyPL, 
            UniqueItemsSelectFilter filter,
            boolean bPutFlag,
            Flag flag,
            String flagRemark,
            Date flagDate
            )throws Exception {
        // LEN is the pad width for every label, so the colons line up in a fixed-width display.
        final int LEN = 35;
        final int LEN1 = 12;
        final String BLANK=" ";
        final String TAB="";
        if (bPutFlag)
        	proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_put"));
        else proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_remove"));

        // Each range line uses the filter's own string forms for its from and to values.
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Action"),LEN,' ')
                +":"+BLANK+(filter.personalizedGarments ? getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Personalized_garm") : getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Pool_items")));
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Customer"),LEN,' ')
                +":"+BLANK+filter.toStringFromCustomer()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToCustomer());
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Department"),LEN,' ')
                +":"+BLANK+filter.toStringFromDepartment()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToDepartment());
        if (filter.personalizedGarments)
        {
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Wearer"),LEN,' ')
                    +":"+BLANK+filter.toStringFromWearer()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToWearer());
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Employment"),LEN,' ')
                    +":"+BLANK+filter.toStringFromEmployment()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToEmployment());
                            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Function"),LEN,' ')
                    +":"+BLANK+filter.toStringFromFunction()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToFunction());
        }
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Product"),LEN,' ')
                +":"+BLANK+filter.toStringFromProduct()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToProduct());
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Size"),LEN,' ')
                +":"+BLANK+filter.toStringFromSize()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToSize());
        proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_FinMeth"),LEN,' ')
                +":"+BLANK+filter.toStringFromFinishingMethod()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToFinishingMethod());

        // filterType picks the extra section. Type 1 only states that there is no extra filter;
        // type 2 lists the washes, scan, issue, flag and inactive date ranges; type 3 lists the
        // number-of-flags options.
        if (filter.filterType == 1)
        {
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"),LEN,' ')
                    +":"+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("rbNoAddFilter"));
        }
        if (filter.filterType == 2)
        {
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"),LEN,' ')
                    +":"+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterDateWashes"));            
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_NoWashes"),LEN,' ')
                    +":"+BLANK+filter.toStringFromNrOfWashes()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringToNrOfWashes());
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Not_Scanned_From"),LEN,' ')
                    +":"+BLANK+filter.toStringNotScannedFrom()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringNotScannedTo());
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Last_issue_date"),LEN,' ')
                    +":"+BLANK+filter.toStringIssueDateFrom()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringIssueDateTo());
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Date_flag_put"),LEN,' ')
                    +":"+BLANK+filter.toStringFlagDateFrom()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringFlagDateTo());
            if (filter.personalizedGarments) 
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitleWearerDateInactive"),LEN,' ')
                    +":"+BLANK+filter.toStringdateInactivFrom()+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")+filter.toStringdateInactiveTo());
        }
        if (filter.filterType == 3)
        {
            proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"),LEN,' ')
                    +":"+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterOnNrOfFlags"));            
            // flagFilterType chooses which count is shown: items to flag per wearer (1) or items
            // to leave unflagged (2).
            if (filter.flagFilterType == 1)            
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleFlagOnlyNumberOfItems"),LEN,' ')
                    +":"+BLANK+filter.toStringFlagFilterItemsPerWearer());
            if (filter.flagFilterType == 2)
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleLeaveNumberOfItemsUnFlagged"),LEN,' ')
                        +":"+BLANK+filter.toStringFlagFilterItemsUnFlagged());
            if (filter.onlyInvLinesWithMaxInventory > 0)
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleOnlyMaxInventory"),LEN,' ')
                        +":"+BLANK+filter.toStringOnlyInvLinesWithMaxInventory());
            if (filter.processFlagType == 1)
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"),LEN,' ')
                        +":"+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("titleOldestItems"));
            if (filter.processFlagType == 2)
                proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"),LEN,' ')
                        +":"+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("titleYoungestItems"));
        }
        
       // The flag line shows the code and, when present, the description in the session's current
       // language. A null flag prints nothing after the colon.
       proxyPL.setMessage((bPutFlag
               ? ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_put"),LEN,' ') 
               : ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_removed"),LEN,' '))
                +":"+BLANK+(flag == null ? "" : flag.getCode()+BLANK+(flag.getDescription(getSession().getCurrentLanguage()) != null ? ""+ flag.getDescription(getSession().getCurrentLanguage()) : "")));
       // The start date uses the default locale's medium date format.
       proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Start_date"),LEN,' ')
                +":"+BLANK+( flagDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(flagDate)));
       proxyPL.setMessage(ABSUtil.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Remark"),LEN,' ')
                +":"+BLANK+(flagRemark == null ? "" : flagRemark));
       proxyPL.setMessage(" ");
              
       // Column titles follow the same order as the item text: three leading titles for
       // personalized garments, one for pool type 2, two for pool type 3 and none for neutral pool
       // items, each followed by the common title.
       if (filter.personalizedGarments)
       {	
		  proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1")+BLANK+
		              getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2")+BLANK+
		              getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title3")+BLANK+
		              getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
		}else{
			if (filter.poolItemsType == 1)
				proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
			if (filter.poolItemsType == 2)
    			proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1")+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));	
    		if (filter.poolItemsType == 3)
    			proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1")+BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2")+
    					BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));	
		}
    }
    
    /**
     * Returns the SQL text that selects the items to flag or unflag, and appends the values for
     * its placeholders to bindVariables in placeholder order. The select always starts with the
     * nine base columns. Extra columns, tables, outer joins and where terms depend on personalized
     * versus pool items, the filter type and the put or remove direction.
     */
    public String getUniqueItemsCollectionExtended(UniqueItemsSelectFilter filter, boolean bPutFlag, long flagID, ArrayList bindVariables) throws Exception 
    {
        StringBuilder leftOuterJoin = new StringBuilder();
        StringBuilder sqlTables = new StringBuilder();
        StringBuilder sqlWhere = new StringBuilder();
        String sqlColumns = "";
        int iParameter = 1;
        String sAND = " and ";
        String sqlStatement = "";
        try {
        //	build all the necessary clauses
        if (filter.personalizedGarments) {
            // build the from table
            sqlColumns = ", c.customer_id, c.customernumber, " + 
                         "d.department_id, d.departmentnumber, " + 
                         "dp.distributionpoint_id, we.weareremployment_id " +
                         ", w.wearer_id, w.wearernumber " + 
                         (filter.filterType == 3 ? " , unp.wearerinventory_id " : " ");
            // Inner joins to employment, wearer, customer, department and distribution point are
            // used when a customer range is given or when filterType 3 restricts to a max
            // inventory. Otherwise the same tables are reached through left outer joins, so items
            // without an employment are still selected.
            if ( (filter.fromCustomer != null && filter.toCustomer != null) || (filter.filterType == 3 && filter.onlyInvLinesWithMaxInventory > 0) ){
           
	            // build the table
	            sqlTables.append(", uniqueitemnonpool unp, " +
	                                 "weareremployment we, wearer w, " +
	                                 "customer c, department d, distributionpoint dp " +
	                                 (filter.filterType == 3 ? " , uniqueitemfixedinfo uifx " : " "));
	            // build the where clause
	            sqlWhere.append(" and  u.uniqueitem_id = unp.uniqueitem_id and " + (filter.filterType == 3 ? " uifx.uniqueitem_id = u.uniqueitem_id and " : "") +                     
	                            " unp.weareremployment_id = we.weareremployment_id and  " +
	                            " we.wearer_id = w.wearer_id and " +
	                            " we.distributionpoint_id = dp.distributionpoint_id and " +
	                            " dp.department_id = d.department_id and " +
	                            " d.customer_id = c.customer_id " +                        
	                            " "+ (( filter.fromCustomer != null && filter.toCustomer != null ) ? " and c.customernumber >=? and c.customernumber<=? " : " ") + " ");
	            // The customer range placeholders appear in the where text just above, so their
	            // values are added before any later ones.
	            if (filter.fromCustomer != null && filter.toCustomer != null) {
	            	bindVariables.add(Long.valueOf(filter.fromCustomer.getNumber()));
	                iParameter++;
	            	bindVariables.add(Long.valueOf(filter.toCustomer.getNumber()));
	                iParameter++;
	            }
	            // Adds an equality on max inventory; for example, onlyInvLinesWithMaxInventory 2
	            // keeps only items of inventory lines whose max inventory is 2.
	            if (filter.filterType == 3 && filter.onlyInvLinesWithMaxInventory > 0) {
	               sqlTables.append(" , wearerInventory winv ");
	               sqlWhere.append(" and unp.wearerinventory_id = winv.wearerinventory_id and  winv.maxinventory = ? ");
	            	bindVariables.add(Integer.valueOf(filter.onlyInvLinesWithMaxInventory));
	                iParameter++;
	            }
            } else {
                // Nested outer joins attached to UNIQUEITEM u in the from clause. The aliases
                // match the inner-join branch, so columns 10 to 18 have one layout in both cases.
                leftOuterJoin.append (
                "left outer join ( " +
                  "uniqueitemnonpool unp    " + 
                  "left outer join    ( weareremployment we           " + 
                             "left outer join wearer w on we.wearer_id = w.wearer_id            " +
                             "left outer join (               " +
                             "distributionpoint dp                           " +
                             "left outer join (department d " +
                                              "left outer join customer c on d.customer_id = c.customer_id                                            " + 
                             ")" +
                             "on dp.department_id = d.department_id                        " +
                             ")" +
                             "on we.distributionpoint_id = dp.distributionpoint_id      ) " +
                             "on unp.weareremployment_id = we.weareremployment_id " +
                             ")   " +
                "on u.uniqueitem_id = unp.uniqueitem_id ");
                // The fixed-info table is still joined for filterType 3 because the ORDER BY uses
                // uifx.lastissuedate.
                if (filter.filterType == 3){
                    sqlTables.append(", uniqueitemfixedinfo uifx ");
                    sqlWhere.append(" and uifx.uniqueitem_id = u.uniqueitem_id ");
                }
            }
        	
        } else {
	        // pools 
	        if (filter.poolItemsType == 1) {
	            // just no related_to_customer_id
	            sqlWhere.append(" and  nvl(u.relatedcustomer_id, 0) = 0 ");
	        }else   if ( filter.poolItemsType == 2) {
	            // Pool type 2 matches a single related customer. Only fromCustomer is used, and a
	            // null fromCustomer fails on getNumber.
	            sqlColumns = ", c.customer_id, c.customernumber ";            
	            sqlTables.append(", customer c ");
	            sqlWhere.append(" and  u.relatedcustomer_id = c.customer_id and  c.customernumber =?  ");
            	bindVariables.add(Long.valueOf(filter.fromCustomer.getNumber()));
                iParameter++;
	        }else  if ( filter.poolItemsType == 3 ) {
	            // Pool type 3 joins through the distribution point up to the customer and keeps a
	            // customer number range from fromCustomer to toCustomer.
	            sqlColumns = ", c.customer_id, c.customernumber, d.department_id, d.departmentnumber, " +
	                                 "dp.distributionpoint_id ";
	            // customer, department, distributionpoint
	            sqlTables.append(", customer c, department d, distributionpoint dp ");
	            // customer, department, distributionpoint
	            sqlWhere.append(" and  u.distributionpoint_id = dp.distributionpoint_id and  dp.department_id = d.department_id " +
	                                 "and  d.customer_id = c.customer_id and    c.customernumber >=? and c.customernumber<=? ");
            	bindVariables.add(Long.valueOf( filter.fromCustomer.getNumber() ));
                iParameter++;
            	bindVariables.add(Long.valueOf(filter.toCustomer.getNumber()));
                iParameter++;
	        }       
        }
    // a flag to remove
    if (!bPutFlag) {
        // For removal, only items that currently carry the flag are selected, which is why the
        // flag ID is bound here. Put has no such term, so items already carrying the flag reach
        // create and are reported through the duplicate-key path when the insert is refused.
        sqlWhere.append(" and  exists (select uif.uniqueitem_id from uniqueitemflag uif " + 
                        "\t\t\t\t\t\twhere u.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ?) ");
    	bindVariables.add(Long.valueOf(flagID));
        iParameter++;
    }

  //  build where filter
    buildWhereClauseFromFilter(filter, bindVariables, iParameter, sqlTables,leftOuterJoin, sqlWhere);
    
    // build the statement
    sqlStatement = 
        "SELECT u.uniqueitem_id,  p.product_id, p.code, s.sizedefinition_id " +
        ", s.code, f.finishingmethod_id , f.code, u.primaryid , sui.secondaryid " +
        sqlColumns + "\n" +
        "FROM UNIQUEITEM u left outer join secondaryuniqueitem sui on u.uniqueitem_id = sui.uniqueitem_id "+leftOuterJoin.toString()+", product p, sizedefinition s  " + sqlTables.toString() + "\n" +
        "WHERE u.product_id = p.product_id and " +
        " u.businessunit_id = " + getSession().getCurrentBusinessUnit().getID() +  " and " +
        (filter.personalizedGarments ?  " u.poolitem = 2 and " : " u.poolitem = 1 and ") +
        " u.sizedefinition_id = s.sizedefinition_id " +
        sqlWhere.toString();
    	// For filterType 3, rows are grouped by wearer inventory and, within each inventory,
    	// ordered by last issue date and item ID: ascending when processFlagType is 1, descending
    	// otherwise. putUniqueItemsFlag counts positions per inventory in this order.
    	if (filter.filterType == 3)
            sqlStatement = sqlStatement + " ORDER BY unp.wearerinventory_id, uifx.lastissuedate " + (filter.processFlagType == 1 ? " ASC " : " DESC ") +
            			   "          , u.uniqueitem_id " + (filter.processFlagType == 1 ? " ASC " : " DESC ");

  }
  catch (Exception e) {
      // On failure the text becomes empty. The return inside finally hands back whatever
      // sqlStatement holds and discards any exception from the try.
      sqlStatement = "";
      ExceptionHandlerServer.handle(e);
        } finally {
          // the statement built so far is returned whatever happens
          return sqlStatement;
         }
	}
    
    /**
     * Appends the range filters to sqlWhere, sqlTables or leftOuterJoin, and adds their values to
     * bindVariables in the same order. Each range applies only when both of its ends are set.
     */
    private void buildWhereClauseFromFilter(UniqueItemsSelectFilter filter, ArrayList bindVariables, int iParameter, StringBuilder sqlTables, StringBuilder leftOuterJoin, StringBuilder sqlWhere){
         // move to filter parameters
    	// where clause for department, wearer, employment, function, product, size, finishing method,
    	// number of washes, date of last scan, date of issue, flag date and date inactive
    	
    	String[] excludedScans = {"0", "41", "43", "77", "78", "79", "80", "81", "82", "83", "87"};
        // The department and wearer ranges use aliases d and w, which exist only where the builder
        // joined them: d for personalized items and pool type 3, w for personalized items only.
        if (filter.fromDepartment != null && filter.toDepartment != null) {
            sqlWhere.append(" and d.departmentnumber >=? and d.departmentnumber <=? ");
            bindVariables.add(Long.valueOf(filter.fromDepartment.getNumber()));
            iParameter++;
            bindVariables.add(Long.valueOf(filter.toDepartment.getNumber()));
            iParameter++;
        }
         if (filter.fromWearer != null && filter.toWearer != null) {
             sqlWhere.append(" and w.wearernumber >=? and w.wearernumber <=? ");
             bindVariables.add(Long.valueOf(filter.fromWearer.getWearerNumber()));
             iParameter++;
             bindVariables.add(Long.valueOf(filter.toWearer.getWearerNumber()));
             iParameter++;
         }
         // A value below 1 on either end switches the employment range off.
         if (filter.fromEmployment >= 1 && filter.toEmployment >= 1) {
             sqlWhere.append(" AND we.SEQUENCENUMBER >=? and  we.SEQUENCENUMBER <=?");
             bindVariables.add(Long.valueOf(filter.fromEmployment));
                 iParameter++;
             bindVariables.add(Long.valueOf(filter.toEmployment));
                 iParameter++;
         }
         // The function code range needs the wearerfunction table, joined here through the
         // employment.
         if (filter.fromFunction != null && filter.toFunction != null) {
             sqlTables.append(" , wearerfunction wf ");
             sqlWhere.append(" and we.wearerfunction_id = wf.wearerfunction_id and  wf.code >= ? and  wf.code <= ? ");
             bindVariables.add(filter.fromFunction.getCode());
                 iParameter++;
             bindVariables.add(filter.toFunction.getCode());
                 iParameter++;
         }
         if (filter.fromProduct != null && filter.toProduct != null) {
             sqlWhere.append(" and p.code >= ? and p.code <= ? ");
             bindVariables.add(filter.fromProduct.getCode());
                 iParameter++;
             bindVariables.add(filter.toProduct.getCode());
                 iParameter++;
         } 
         if (filter.fromSize != null && filter.toSize != null) {
             sqlWhere.append(" and s.code >= ? and s.code <= ? ");
             bindVariables.add(filter.fromSize.getCode());
                 iParameter++;
             bindVariables.add(filter.toSize.getCode());
                 iParameter++;
         }
         
         // With a finishing method range, f is inner-joined, so items without a finishing method
         // drop out. Without a range, f is outer-joined so the base select can still read
         // f.finishingmethod_id and f.code, which are NULL for items without one.
         if (filter.fromFinishingMethod != null && filter.toFinishingMethod != null) {
             sqlTables.append(" , finishingmethod f ");
             sqlWhere.append(" and u.finishingmethod_id = f.finishingmethod_id and  f.code >= ? and f.code <= ? ");
             bindVariables.add(filter.fromFinishingMethod.getCode());
                 iParameter++;
             bindVariables.add(filter.toFinishingMethod.getCode());
                 iParameter++;
         } else {
         	  
             leftOuterJoin.append(" left outer join finishingmethod f on u.finishingmethod_id = f.finishingmethod_id ");
         }
         // other filters
         if (filter.filterType == 2) {
             // Used only for filterType 2. A negative from or to value switches the washes range
             // off, while 0 is a valid bound.
             if (filter.fromNrOfWashes >= 0 && filter.toNrOfWashes >= 0) {
                 sqlWhere.append(" and u.washestotal >= ? and u.washestotal <= ? ");
            	 bindVariables.add(Integer.valueOf(filter.fromNrOfWashes));
                     iParameter++;
            	 bindVariables.add(Integer.valueOf(filter.toNrOfWashes));
                     iParameter++;
             }
             if (filter.notScannedFrom != null && filter.notScannedTo != null) {
                 // An item qualifies when it has no scan in the range (ignoring the listed
                 // transaction types) and its last scan date is at or before the start, at or
                 // after the end, or null.
                 sqlWhere.append(" and ((select count(1)  from scan "+
                 		             " where scan.uniqueitem_link_id = u.uniqueitem_id and " +
                 		             " scan.scantimestamp >= ? and scan.scantimestamp <= ? ");
            	 		// The transaction type IDs are written into the SQL as a literal list. The
            	 		// loop adds a comma after every entry but the last, so three entries a, b,
            	 		// c give not in ( a, b, c).
            	 		if (excludedScans != null && excludedScans.length > 0)
            			{	sqlWhere.append(" and scan.transactiontype_ID not in ("); // scans that do not count as scanned
            				for (int i=0;i<excludedScans.length-1;i++)
            					sqlWhere.append(" "+excludedScans[i]+",");	
            				sqlWhere.append(" "+excludedScans[excludedScans.length-1]);
            				 sqlWhere.append(") ");
            			} 
             	    sqlWhere.append(") = 0 and (u.lastscandate <= ? OR u.lastscandate >= ? OR u.lastscandate is null))");
                 
                 
                     // Four values in text order: the range for the scan count, then the same
                     // range again for lastscandate.
                     bindVariables.add(filter.notScannedFrom);
                     iParameter++;
                     bindVariables.add(filter.notScannedTo);
                     iParameter++;
                     bindVariables.add(filter.notScannedFrom);
                     iParameter++;
                     bindVariables.add(filter.notScannedTo);
                     iParameter++;
             }
             // Joins the fixed info under its own alias uf, separate from the uifx alias used for
             // filterType 3 ordering.
             if (filter.issueDateFrom != null && filter.issueDateTo != null) {
                 sqlTables.append(" , uniqueitemfixedinfo uf ");
                 sqlWhere.append(" and u.uniqueitem_id = uf.uniqueitem_id and uf.lastissuedate >= ? and uf.lastissuedate <= ? ");
                 
                     bindVariables.add(filter.issueDateFrom);
                     iParameter++;
                     bindVariables.add(filter.issueDateTo);
                     iParameter++;
             }
             // The flag date range also requires a row for filter.flagToBeRemoved, which must be
             // set whenever both dates are set.
             if (filter.flagDateFrom != null && filter.flagDateTo != null) {
                 sqlTables.append(" , uniqueitemflag uif ");
                 sqlWhere.append(" and u.uniqueitem_id = uif.uniqueitem_id and  uif.startdate >= ? and uif.startdate <= ? and  uif.FLAG_ID = ? ");
                                      bindVariables.add(filter.flagDateFrom);
                                      iParameter++;
                                      bindVariables.add(filter.flagDateTo);
                                      iParameter++;
                                      bindVariables.add(Long.valueOf(filter.flagToBeRemoved.getID()));
                                      iParameter++;
                 }
                 // Inactive dates are read from wearer alias w, which is present only for
                 // personalized items.
                 if (filter.dateInactiveFrom != null && filter.dateInactiveTo != null) {
                     sqlWhere.append(" and w.dateinactive >=? and w.dateinactive <=? ");
                                          bindVariables.add(filter.dateInactiveFrom);
                                          iParameter++;
                                          bindVariables.add(filter.dateInactiveTo);
                                          iParameter++;
                 }
         }
        
        
    }

    /**
     * Method updates unique item flag when not processed replacement wearerinventory lines are replaced.
     * @param trans Transaction
     * @param replacementWorkOrderLineID ID of replacement workorderline
     * @param replacementWorkOrderID ID of replacement workorder (if replacementWorkOrderLineID is -1)
     * @param quantity Quantity of replacements
     * @throws ServerArchipelException This exception is thrown if transaction 
     *         handling goes wrong.
     * @return No of replaced items
     */
    @Override
    public int updateUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity) throws ServerArchipelException {
        // Short form: takes the connection from the transaction; inscan stays false through the
        // overload chain.
        Connection con = trans.getConnection();
        return updateUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID,
                replacementWorkOrderID,
                quantity);
    }

	/**
	 * Same as above, with an explicit inscan.
	 */
	@Override
	 public int updateUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity, boolean inscan) throws ServerArchipelException {
        Connection con = trans.getConnection();
        return updateUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID,
                replacementWorkOrderID,
                quantity, inscan);   	
    }

    /**
     * Method updates unique item flag when not processed replacement wearerinventory lines are replaced.
     * @param trans Transaction
     * @param con DB connection
     * @param replacementWorkOrderLineID ID of replacement workorderline
     * @param replacementWorkOrderID ID of replacement workorder (if replacementWorkOrderLineID is -1)
     * @param quantity Quantity of replacements
     * @throws ServerArchipelException This exception is thrown if transaction 
     *         handling goes wrong.
     * @return No of replaced items
     */
    public int updateUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity) throws ServerArchipelException {
    	
    	// Defaults inscan to false.
    	return updateUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID, replacementWorkOrderID, quantity, false);
    }
    /**
     * Method updates unique item flag when not processed replacement wearerinventory lines are replaced.
     * @param trans Transaction
     * @param con DB connection
     * @param replacementWorkOrderLineID ID of replacement workorderline
     * @param replacementWorkOrderID ID of replacement workorder (if replacementWorkOrderLineID is -1)
     * @param quantity Quantity of replacements
     * @throws ServerArchipelException This exception is thrown if transaction 
     *         handling goes wrong.
     * @return No of replaced items
     */
    public int updateUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity, boolean inscan) throws ServerArchipelException {
     	// Defaults startRentFrom to 1 and startRentDate to today.
     	return updateUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID, replacementWorkOrderID,
                quantity, inscan, 1, new Date(System.currentTimeMillis()));
    }
    /**
     * Method updates unique item flag when not processed replacement wearerinventory lines are replaced.
     * @param trans   Transaction
     * @param con     DB connection
     * @param replacementWorkOrderLineID    ID of replacement workorderline
     * @param replacementWorkOrderID        ID of replacement workorder (if replacementWorkOrderLineID is -1)
     * @param quantity                      Quantity of replacements
     * @throws ServerArchipelException This exception is thrown if transaction 
     *         handling goes wrong.
     * @return No of replaced items
     */
    public int updateUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity, boolean inscan, int startRentFrom, Date startRentDate) throws ServerArchipelException {
    	// Defaults both detStartRentNotAtMomentOfGenerationWO and
    	// removeUniqueItemFlagBeforeReplacement to false.
    	return updateUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID, replacementWorkOrderID, quantity,inscan, startRentFrom,startRentDate,false,false);
    }
    /**
     * Method updates unique item flag when not processed replacement wearerinventory lines are replaced.
     * @param trans   Transaction
     * @param con     DB connection
     * @param replacementWorkOrderLineID    ID of replacement workorderline
     * @param replacementWorkOrderID        ID of replacement workorder (if replacementWorkOrderLineID is -1)
     * @param quantity                      Quantity of replacements
     * @param detStartRentNotAtMomentOfGenerationWO, if true then the activation date will be
     *        created depending also on the StartRentFrom option
     * @throws	ServerArchipelException 
     * 			This exception is thrown if transaction handling goes wrong.
     * @return No of replaced items
     */
    @Override
    public int updateUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID,
            int quantity, boolean inscan, int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement) throws ServerArchipelException {
        // Walks items marked for replacement on one work order line, or on a whole work order when
        // the line ID is -1, that carry the flag from getAutoFlag(trans, 4) with a qualifying
        // start date. For up to quantity items (-1 means all), it may set that flag's start date
        // and raise the wearer inventory's QTYTOBERETURNEDREPLACEMENT by one. With
        // removeUniqueItemFlagBeforeReplacement, it then deletes the flag from getAutoFlag(trans,
        // 20) from the queued items. It returns the number of rows visited, whether or not an
        // update ran, and 0 when the flag is not configured.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        PreparedStatement stmtDelete = null;

        // Keeps the caller's value before it may be replaced by the work order's STARTRENTFROM.
        long startRentFromOrig = startRentFrom;
        // take the start rent option from the workorder
        if (detStartRentNotAtMomentOfGenerationWO) {
            try {
		    	// Reads the option from the WORKORDER row of replacementWorkOrderID. Any failure
		    	// is ignored, and the passed value stays.
		    	startRentFrom = (int)HelperService.getIDByCode(trans, "WORKORDER", "WORKORDER_ID",
		            "STARTRENTFROM", Long.valueOf(replacementWorkOrderID)) ;
		    } catch (Exception e) {
		        
		    }
        }
        // In both branches this equals the value passed in: when the flag is true it takes the
        // saved original, and when it is false startRentFrom was never changed. This value decides
        // below whether the flag update runs, while startRentFrom drives the query, the dates and
        // the removal queue.
        long startRentFromCalculated = detStartRentNotAtMomentOfGenerationWO ? startRentFromOrig : startRentFrom;
     
        // get the replacement flag
        Flag autoReplacementFlag = getAutoFlag(trans, 4);
		
        // Without this automatic flag there is nothing to select, so no row is visited and 0 is
        // returned.
        if (autoReplacementFlag == null)
            return 0;
        int noOfItemsReplaced = 0;
        ArrayList arrayUIFlagsToBeRemoved= new ArrayList();
        Date currentDate = new Date(System.currentTimeMillis());
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        try {
            // get the uniqueitems that will be replaced
            String sqlStatement = "SELECT UNIQUEITEMNONPOOL.UNIQUEITEM_ID, " +
                "UNIQUEITEMNONPOOL.WEARERINVENTORY_ID, " +
                "WORKORDER.ACTIVATEREPLACEMENTFLAG " +
                "FROM " +
                "UNIQUEITEMNONPOOL, " +
                "UNIQUEITEMFIXEDINFO, " +
                "UNIQUEITEMFLAG      , " +
                "WORKORDERLINE, " +
                "WORKORDER " +
                "WHERE " +
                "UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID       and " +
                "WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID " +
                (replacementWorkOrderLineID == -1 ?
                        "      AND WORKORDER.WORKORDER_ID = " :
                        "      AND WORKORDERLINE.WORKORDERLINE_ID = ") + " ? AND ";
            // Outside an in-scan, work orders with ACTIVATEREPLACEMENTFLAG 1 are left out. Value 3
            // is kept only when the order's STARTRENTFROM equals the option in use. The option is
            // written into the SQL text, not bound.
            if (!inscan) {
                sqlStatement += // replacement activation flag does not allow booking flag OR it will be booked exactly on this date
                            " ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> " + 3 + " " +
                			"   AND WORKORDER.ACTIVATEREPLACEMENTFLAG <> " + 1 + ") " +
                            " OR " +
                            "   (WORKORDER.ACTIVATEREPLACEMENTFLAG = " + 3 + " " +
                            "    AND WORKORDER.STARTRENTFROM = " + startRentFrom + ") " +
                            " ) AND ";
            } else if (detStartRentNotAtMomentOfGenerationWO) {
                // In an in-scan with the work order option, ACTIVATEREPLACEMENTFLAG 1 is left out,
                // and value 3 is kept only when the option is neither 2 nor 3. An in-scan without
                // the work order option adds no condition on the activation flag.
                sqlStatement += // replacement activation flag does not allow booking flag OR it will be booked exactly on this date
                	" ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> " + 3 + " " +
                	"   AND WORKORDER.ACTIVATEREPLACEMENTFLAG <> " + 1 + ") " +
                	" OR " +
                	"   (WORKORDER.ACTIVATEREPLACEMENTFLAG = " + 3 + " " +
                	"    AND " + startRentFrom + " <> " + 2 + " " +
                	"    AND " + startRentFrom + " <> " + 3 + ") " +
                	" ) AND ";
            }
            // With removal, the flag must still carry the max start date; otherwise its start date
            // must be on or after the bound date. Ordering by last issue date and item ID makes a
            // quantity limit take the earliest issued items first.
            sqlStatement += " UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " +
                			" UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID AND " + 
                			" UNIQUEITEMFLAG.FLAG_ID = ? AND " +
                			"UNIQUEITEMFLAG.STARTDATE " + 
                			(removeUniqueItemFlagBeforeReplacement? "= ? ": " >= ? ") + 
                			"ORDER BY UNIQUEITEMFIXEDINFO.LASTISSUEDATE, UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID ";
                 
            stmt = con.prepareStatement(sqlStatement);
            // Three placeholders in text order: the work order line or work order ID, the flag ID
            // and the date.
            stmt.setLong(1, replacementWorkOrderLineID != -1 ? replacementWorkOrderLineID : replacementWorkOrderID);
            stmt.setLong(2, autoReplacementFlag.getID());
            // The date is the max date when removing. Otherwise it is startRentDate when the work
            // order option is used and equals 4, and today in every other case.
            if (removeUniqueItemFlagBeforeReplacement )
            	stmt.setDate(3, ABSUtil.getABSMaxDate());
            else if ((!detStartRentNotAtMomentOfGenerationWO) ||
        	        (detStartRentNotAtMomentOfGenerationWO && startRentFrom != 4))
            		stmt.setDate(3, currentDate);
            else
            	stmt.setDate(3, startRentDate);
            	
            rs = stmt.executeQuery();
            // the update
            sqlStatement = "UPDATE UNIQUEITEMFLAG " +
                "SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
                " WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?";
            stmt2 = con.prepareStatement(sqlStatement);
            // the update 2
            sqlStatement = "UPDATE WEARERINVENTORY SET " +
            		"QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, TIMESTAMP = ?, " + 
                "SYSTEMUSER_ID = ? " +
                " WHERE WEARERINVENTORY_ID = ? ";
            stmt3 = con.prepareStatement(sqlStatement);
            long uniqueItemToBeReplacedID;
            long wearerInventoryID;
            int activateReplacementFlag;

            // quantity -1 means no limit; for example, quantity 2 stops after the second visited
            // row.
            while (rs.next() && (quantity == -1 || noOfItemsReplaced<quantity)) {
                uniqueItemToBeReplacedID = rs.getLong(1);
                wearerInventoryID = rs.getLong(2);
                activateReplacementFlag = rs.getInt(3);
                // The new start date is today when ACTIVATEREPLACEMENTFLAG is 2, or when the work
                // order option is not used or is not 4. Otherwise it is startRentDate.
                if (activateReplacementFlag == 2) {
                    stmt2.setDate(1, currentDate);
                } else if ((!detStartRentNotAtMomentOfGenerationWO) ||
                     	  (detStartRentNotAtMomentOfGenerationWO && startRentFrom != 4)) {
                     stmt2.setDate(1, currentDate);
                } else {
                    // start rent on the defined date
                	stmt2.setDate(1, startRentDate);
                }
                stmt2.setTimestamp(2, currentTime);
                stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, uniqueItemToBeReplacedID);
				stmt2.setLong(5, autoReplacementFlag.getID());

				// the flag is not activated for the start rent options 0, 2 and 3, unless activation flag is 2
				if ( (activateReplacementFlag == 2) 
						||
				     (!(startRentFromCalculated == 0
            	         || startRentFromCalculated == 3
            	         || startRentFromCalculated == 2)
		)
				  )
				{	
				   // The update runs when ACTIVATEREPLACEMENTFLAG is 2, or when the passed
				   // start-rent option is not 0, 2 or 3. For example, activation 1 with option 2
				   // leaves the flag as it is, but the inventory counter below still rises and the
				   // row is still counted.
				   stmt2.execute();
				   
				    // An item is queued for the later delete only after its flag was updated.
				    // Removal must be requested, and the start-rent option must not be 3. If
				    // option 4 came from the work order, ABSUtil.compareSQLDates of startRentDate
				    // against today must also not be positive.
				    if ( removeUniqueItemFlagBeforeReplacement &&
				    					( !detStartRentNotAtMomentOfGenerationWO	
				    					|| startRentFrom != 4 
				    					|| ABSUtil.compareSQLDates(startRentDate, currentDate) <= 0) &&
										startRentFrom != 3)
				    {
				    	arrayUIFlagsToBeRemoved.add(Long.valueOf(uniqueItemToBeReplacedID));
				    }
			    }
				
				// ACTIVATEREPLACEMENTFLAG 3 leaves the inventory counter alone; every other value
				// adds one to QTYTOBERETURNEDREPLACEMENT of the item's wearer inventory.
				if (activateReplacementFlag != 3)
				{
					stmt3.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
		            stmt3.setLong(2, getSession().getSysUserProfile().getID());
		            stmt3.setLong(3, wearerInventoryID);
		            stmt3.execute();
				}
				
            	
                noOfItemsReplaced++;
            }
            
            // The deletion runs once, after the loop, for all queued items in one statement.
            if (removeUniqueItemFlagBeforeReplacement && arrayUIFlagsToBeRemoved.size() > 0)
            {
            	// we have to remove the 'show replacement before replacement' flags when removeUniqueItemFlagBeforeReplacement
            	Flag autoShowReplacementFlag = getAutoFlag(trans, 20); 
            	if (autoShowReplacementFlag != null)
            	{
                   	// prepareConditionsForSqlInSplitted builds the item ID condition for the given
                   	// count. The flag ID takes placeholder 1, so item IDs are bound from 2 on.
                   	String sqlStatementDelete = "Delete from uniqueitemflag UF where UF.FLAG_ID = ? and " + 
                   		ABSUtil.prepareConditionsForSqlInSplitted("uf.uniqueitem_id", arrayUIFlagsToBeRemoved.size());
                	stmtDelete = con.prepareStatement(sqlStatementDelete);
	                stmtDelete.setLong(1, autoShowReplacementFlag.getID());	
	                for (int j = 0; j < arrayUIFlagsToBeRemoved.size(); j++) {
	                    stmtDelete.setLong(j+2, ((Long)arrayUIFlagsToBeRemoved.get(j)).longValue());
	                }	
	               	stmtDelete.executeUpdate();
            	}
            }
        }
		
		catch (Exception e)
		{
			// A failure ends the loop and goes to ExceptionHandlerServer.handle; once handle
			// returns, the count reached so far is returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
            try {
                DbUtils.close(stmt);            
                if (stmt2 != null)
                    stmt2.close();
                if (stmt3 != null)
                    stmt3.close();
    			if (stmtDelete != null)
                    stmtDelete.close();
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return noOfItemsReplaced;
    }
    
    /**
     * Deletes the flag from getAutoFlag(trans, 20) from up to quantity items marked for
     * replacement on a work order line, or on the whole issuing work order. Unless cancelWO is
     * true, only items whose flag from getAutoFlag(trans, 4) still has the max start date qualify;
     * with cancelWO, every marked item does. Nothing changes when either automatic flag is missing
     * or no item qualifies.
     */
    @Override
	public void removeUniqueItemFlagWhenReplaced(Transaction trans, long issuedByWorkOrderID, long workOrderLineID,
    		int quantity, boolean cancelWO) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		// the list of unique items
		ArrayList array = new ArrayList();
		ArrayList arrayWO  = new ArrayList();
		ResultSet rs = null;
		// get the flag for showing that it s not replaced
		Flag autoShowReplacementFlag = getAutoFlag(trans, 20); 
		if (autoShowReplacementFlag == null)
			return;
		// we also need the following flag: after replacement		
		Flag autoReplacement = getAutoFlag(trans, 4); 
		if (autoReplacement == null)
			return;
		
		try {
			// get the uniqueitems that will be replaced
			String sqlStatement = "select up.UNIQUEITEM_ID \n" + 
								  "from uniqueitemnonpool up, workorder wo, workorderline wl, uniqueitemfixedinfo inf "+(!cancelWO ? ", uniqueitemflag uf  \n" : "")+ 
								  "where up.REPLACEMENTWORKORDERLINE_ID = wl.WORKORDERLINE_ID\n" + 
								  "and wo.WORKORDER_ID = wl.WORKORDER_ID\n" + 
								  (workOrderLineID == -1 ? "and wo.WORKORDER_ID = ? " : "and wl.WORKORDERLINE_ID = ? ") + 
								  "and inf.uniqueitem_id = up.uniqueitem_id \n" +						
								  (!cancelWO ? "and uf.uniqueitem_id = up.uniqueitem_id \n" : "") +
								  
								  (!cancelWO ? "and uf.flag_id = ? \n" : "")+
								  (!cancelWO ? "and uf.startdate =  ? " : "")+
								  
								  
								  "order by inf.lastissuedate, inf.uniqueitem_id " ;
			stmt = con.prepareStatement(sqlStatement);
			// The single ID placeholder gets the line ID when it is positive, otherwise the
			// issuing work order ID.
			if (workOrderLineID > 0)
			    stmt.setLong(1, workOrderLineID);
			else
				stmt.setLong(1, issuedByWorkOrderID);			
			// The flag and max-date placeholders exist only when cancelWO is false.
			if (!cancelWO)
			{
				stmt.setLong(2, autoReplacement.getID());
				stmt.setDate(3, ABSUtil.getABSMaxDate());
			}
			rs = stmt.executeQuery();
			int noOfItemsReplaced = 0;
			// quantity -1 takes all rows; the earliest issued items come first because of the
			// ORDER BY.
			while (rs.next() && (quantity == -1 || noOfItemsReplaced<quantity)) {
				long uniqueItemToBeReplacedID = rs.getLong(1);
				array.add(Long.valueOf(uniqueItemToBeReplacedID));				
				noOfItemsReplaced++;
				
			}
			// The select statement is closed here because the variable is reused, and finally
			// closes only the last statement assigned.
			stmt.close();
			// If no item qualifies, no delete statement is prepared.
			if (array.size()==0) return;
			// remove the flag from the selected unique items
			sqlStatement = "Delete from uniqueitemflag UF \n" +
			  			   "where UF.FLAG_ID = ? and UF.UniqueItem_ID in  ("+getParams(array.size())+")";
			
			// getParams supplies one placeholder per collected ID for the IN list. The flag ID is
			// placeholder 1, so items are bound from 2 on.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, autoShowReplacementFlag.getID());
			for (int j = 0; j < array.size(); j++) {
	            stmt.setLong(j+2, ((Long)array.get(j)).longValue());
	        }		
			stmt.executeUpdate();
			
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, stmt);
        }
    }
	 
     /**
      * Returns the item's flags that have FLAGTYPE 1 and are marked for the web application,
      * whatever their start date, each with code, one description and automatic-flag state. It
      * returns null on failure.
      */
     @Override
	public List<UniqueItemFlag> loadAllForWEB(Transaction trans, long uiID, long languageID) throws ServerArchipelException {
	   	Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// the result of the select statement
		List<UniqueItemFlag> al = null;
		Date today = new Date(System.currentTimeMillis());
		try {
			// create the statement
			String sqlStatement = "select UIF.FLAG_ID, UIF.STARTDATE, UIF.FREETEXTITEM, FLAG.CODE, " + getCFsDescriptionSubSelect("UIF.FLAG_ID", "FLAG") + " " +
			",(select min(selectable) from automaticflag where automaticflag.flag_id = FLAG.flag_id)\n" +
		    "from UNIQUEITEMFLAG UIF, FLAG " + 
		    "where UIF.UNIQUEITEM_ID = ? and " + 
		    "UIF.FLAG_ID = FLAG.FLAG_ID and " + 
		    "FLAG.FLAGTYPE = "+1+" and "+
		    "FLAG.USEINWEBAPPLICATION = 'Y' ";

			
			// set  the parameters in the statement
			stmt = con.prepareStatement(sqlStatement);
			// The language ID is bound first, ahead of the unique item ID used in the where
			// clause.
			stmt.setLong(1,languageID);
			stmt.setLong(2, uiID);
			// do the select
			rs = stmt.executeQuery();
			// get the number of rows that are to be fetched
			int rows = rs.getFetchSize();
			// initialize the flags list
            al = new ArrayList<UniqueItemFlag>(rows);
			while (rs.next()) {
				// make the assignment of the result to the array (collection)
				UniqueItemFlag flag = new UniqueItemFlag(rs.getLong(1));
				flag.setStartDate(rs.getDate(2));
				flag.setFreeText(rs.getString(3));
				flag.setCode(rs.getString(4));
				String description = rs.getString(5);
				// When the sub-select yields no description, it is looked up through
				// DescriptionObjectPDHelper in the session's current language and locale.
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription(con, "FLAG",
	                	flag.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				flag.addDescription(new DescriptionObject('X', null, description));

				// Column 6 is the lowest SELECTABLE among the automatic flags linked to this flag.
				// NULL means there are none, so the flag is not automatic; otherwise the flag is
				// not selectable when that value is N.
				String selectable = rs.getString(6);
				if ( !rs.wasNull() )
				{	
					flag.setAutoFlag(true);
					flag.setAutoNotSelectableFlag(selectable.equals("N"));
				}
				else
				{
					flag.setAutoFlag(false);
					flag.setAutoNotSelectableFlag(false);
				}
				al.add(flag);
			}
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
            DbUtils.close(rs, stmt);
        }
		return al;
    }
    
    /**
     * Loads the row including flag details.
     */
    @Override
	public UniqueItemFlag getUniqueItemFlag(Transaction trans, long uniqueItemID, long flagID)
        throws ServerArchipelException {
        return getUniqueItemFlag(trans, uniqueItemID, flagID, true);
    }
    
    /**
     * Returns the row for the given item and flag, or null when none exists or on failure. With
     * loadInfo false, only the flag ID is set, which is enough for existence checks such as the
     * one in putUniqueItemsFlag.
     */
    @Override
	public UniqueItemFlag getUniqueItemFlag(Transaction trans, long uniqueItemID, long flagID, boolean loadInfo)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // select the uniqueitemflag of the unique item and flag
            String sqlStatement = "select uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp " + 
                "from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ? ";
            // create the statement
            stmt = con.prepareStatement(sqlStatement);
            // bound the id to the statement
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
            if (!loadInfo)
                return uif;
            // retrieve the necessary info
            try {
                // As in loadAll, a failure to load flag details is reported and the remaining
                // columns are still set. The treatment type is not read here.
                pdFlag.loadInfo(trans, uif);
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handle(sae);
            }
            uif.setStartDate(rs.getDate(3));
            uif.setFreeText(rs.getString(4));
            uif.setSystemUserID(rs.getLong(5));
            uif.setTimestamp(rs.getTimestamp(6));
            return uif;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }        
        return null;
    }

    /**
     * Gives today's start date to substitute flags (the flag from getAutoFlag(trans, 12)) that
     * still have the max start date. This covers items tied to one substitute work order line, or
     * to every line of a work order when the line ID is -1. With quantity -1, all matches are
     * updated in one statement and -1 is returned instead of a count. Otherwise up to quantity
     * items, earliest last issue first, are updated one at a time, and their number is returned.
     */
    @Override
	public int activateUniqueItemFlagForSubstitute(Transaction trans, long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException{
        Connection con = trans.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null; 
        Flag autoSubstituteFlag = getAutoFlag(trans, 12);
        if (autoSubstituteFlag == null)
            return 0;
        int qtyActivated = 0;
        try {
            if (quantity == -1) { //if no quantity is given activate substitute flag on all unique items for substitute.                
                sqlStatement = 
                	"update uniqueitemflag " +
                    " set startdate = ?, systemuser_id = ?, timestamp = ? " +                    
                    "where exists (select u.uniqueitem_id from uniqueitem u " +
                    		(substituteWorkOrderLineID == -1 ?
                      				", workorder wo, workorderline wol " :
                                    "") + 
                             "where u.uniqueitem_id = uniqueitemflag.uniqueitem_id and " +
                                   (substituteWorkOrderLineID == -1 ?
                                     "u.substituteworkorderline_id = wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ?) " :
                                     "u.substituteworkorderline_id = ? ) ") + 
                    			" and flag_id = ? " +
                    			" and startdate = ? ";
                stmt = con.prepareStatement(sqlStatement);
                // Placeholders in text order: new date, user, timestamp, the order or line ID
                // inside the exists, the flag ID and the max date.
                int line = 1;
                stmt.setDate(line++, new Date(System.currentTimeMillis()));
                stmt.setLong(line++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
                if (substituteWorkOrderLineID == -1)
                    stmt.setLong(line++, substituteWorkOrderID);
                else
                    stmt.setLong(line++, substituteWorkOrderLineID);
                stmt.setLong(line++, autoSubstituteFlag.getID());
                stmt.setDate(line++, ABSUtil.getABSMaxDate());
                
               stmt.execute();
               // The bulk path does not count rows, so -1 tells the caller that all matches were
               // handled.
               qtyActivated = -1;
           } else { // if a quantity is given: activate substitutestatus on first n items with longest in stock.
		        long id = -1;
		        // Lists candidate items ordered by last issue date, so the earliest issued are
		        // activated first.
		        sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemflag uf, uniqueitemfixedinfo ui "+
		            (substituteWorkOrderLineID == -1 ?
		          				", workorder wo, workorderline wol " :
		                                "") + 
		        	"where u.uniqueitem_id = uf.uniqueitem_id " +				   
	                  "and u.uniqueitem_id = ui.uniqueitem_id " +
	                  "and uf.flag_id =  ? " +
	                  "and uf.startdate = ? " +
	                  "and u.substituteworkorderline_id =  " + (substituteWorkOrderLineID == -1 ?
		                      " wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ? " :
		                      " ? ") + 
		        	"order by ui.lastissuedate ";                	

               stmt2 = con.prepareStatement(sqlStatement);
	           sqlStatement = "update uniqueitemflag " +
                   " set startdate = ?, systemuser_id = ?, timestamp = ? " +
                   "where uniqueitem_id = ? and flag_id = ? ";                                       
	           stmt3 = con.prepareStatement(sqlStatement);
	           int line = 1;
	           // Binding follows the text order: flag ID, max date, then the order or line ID.
	           stmt2.setLong(line++, autoSubstituteFlag.getID());
	           stmt2.setDate(line++, ABSUtil.getABSMaxDate());
               if (substituteWorkOrderLineID == -1)
 	               	stmt2.setLong(line++, substituteWorkOrderID);
               else
               		stmt2.setLong(line++, substituteWorkOrderLineID);
               
	           rs = stmt2.executeQuery();
	           // For example, quantity 3 with five candidates activates the first three; with
	           // fewer candidates, all of them are activated.
	           while (rs.next() && qtyActivated < quantity) {	               
               		id = rs.getLong(1);
               		line = 1;
               		stmt3.setDate(line++, new Date(System.currentTimeMillis()));
               		stmt3.setLong(line++, getSession().getSysUserProfile().getID());
	               	stmt3.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
	               	stmt3.setLong(line++, id);
	               	stmt3.setLong(line++, autoSubstituteFlag.getID());
	               	stmt3.execute();
	               	qtyActivated++;
               }
	       }
		
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            try {
                DbUtils.close(stmt);            
                if (stmt2 != null)
                    stmt2.close();
                if (stmt3 != null)
                    stmt3.close();
                
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return qtyActivated;
    }

    /**
     * Gives today's start date to the substitute flag for up to quantity items of one substitute
     * work order line whose flag still carries the max date; quantity -1 means all. It returns the
     * number updated (or reached before a failure), and 0 when the flag is not configured.
     */
    @Override
	public int updateUniqueItemFlagWhenSubstitute(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        // get the automatic flag
        Flag autoSubstituteFlag = getAutoFlag(trans, 12);
        if (autoSubstituteFlag == null)
            return 0;
        int noOfItems = 0;
        try {
            // get the uniqueitems
            String sqlStatement = "SELECT UNIQUEITEM.UNIQUEITEM_ID " + 
                                  "FROM UNIQUEITEM , " +
                                  " UNIQUEITEMFIXEDINFO ,UNIQUEITEMFLAG " +
                                  "WHERE UNIQUEITEM.SUBSTITUTEWORKORDERLINE_ID = ? " +
                                  "AND  UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID " +
                                  "AND  UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID " +
                                  "AND  UNIQUEITEMFLAG.FLAG_ID = ? " +
                                  "AND TRUNC(UNIQUEITEMFLAG.STARTDATE) = TRUNC(?) " +
                                  "ORDER BY UNIQUEITEMFIXEDINFO.LASTISSUEDATE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setLong(2, autoSubstituteFlag.getID());
            // TRUNC on both sides compares whole days, so a stored max date with any time of day
            // still matches.
            stmt.setDate(3, ABSUtil.getABSMaxDate());
            rs = stmt.executeQuery();
            // the update
            sqlStatement = "UPDATE UNIQUEITEMFLAG " +
                "SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
                " WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?";
            stmt2 = con.prepareStatement(sqlStatement);
            //update the status
            long uniqueItemToBeReplacedID;
            // The earliest issued items are updated first because of the ORDER BY.
            while (rs.next() && (quantity == -1 || noOfItems<quantity)) {
                uniqueItemToBeReplacedID = rs.getLong(1);
                stmt2.setDate(1, new Date(System.currentTimeMillis()));
                stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmt2.setLong(3, getSession().getSysUserProfile().getID());
                stmt2.setLong(4, uniqueItemToBeReplacedID);
                stmt2.setLong(5, autoSubstituteFlag.getID());
                stmt2.execute();
                noOfItems++;
            }
		} catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
            try {
                DbUtils.close(stmt);            
                if (stmt2 != null)
                    stmt2.close();
                
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }    
        return noOfItems;
    }	
	
    /**
     * For each wearer inventory ID in wiList, inserts the flag, with the invoice date as start
     * date, on the inventory's items marked CHARGEDFORLOSS 'Y' that do not yet have it. The list
     * elements must be Long.
     */
    @Override
	public void createUniqueItemFlagWhenMakeCOG(Transaction trans,
            ArrayList wiList,
            long flagID,
            Date invoiceDate) throws ServerArchipelException {
        // A null or empty list means there is nothing to insert, so no statement is prepared.
        if (wiList == null || (wiList != null && wiList.size() < 1))
            return;
        
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        
        try {
            conn = trans.getConnection();
            // The not exists term keeps repeated calls from adding a second row for the same item
            // and flag.
            stmt = conn.prepareStatement(
            "insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) " +
            " select uinp.uniqueitem_id, ?, ?, ?, ? " +
            " from uniqueitemnonpool uinp, uniqueitem ui " +
            " where ui.uniqueitem_id = uinp.uniqueitem_id and " +
            "         uinp.wearerinventory_id = ? and uinp.chargedforloss = 'Y' and " +
            "         not exists (select uif.uniqueitem_id from uniqueitemflag uif " +
            " \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = ui.uniqueitem_id and " +
            "                           uif.flag_id = ?)");
            long wiID;
            Iterator it = wiList.iterator();
            // insert the flags for each wearer inventory
            while (it.hasNext()) {
                // A non-Long element throws ClassCastException inside the try, which stops
                // processing of the remaining inventories.
                wiID = ((Long)it.next()).longValue();
                stmt.setLong(1, flagID);
                stmt.setDate(2, invoiceDate);
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(5, wiID);
                stmt.setLong(6, flagID);
                stmt.executeUpdate();                
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            DbUtils.close(stmt);
        }
    }
    
    
    /**
     * Deletes one row by unique item and flag ID with the REMOVE statement; a missing row is not
     * reported.
     */
    @Override
	public void remove(Transaction trans, long uniqueItemID, long uifID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, uifID);
            stmt.executeUpdate();                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // close them
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }        
        
    }
    
    
    /**
     * In one statement, inserts the flag, with the invoice date as start date, on every item whose
     * fixed info points at the loss charge invoice line and that does not yet have the flag.
     */
    @Override
	public void createUniqueItemFlagWhenForReplacedItems(Transaction trans,
            long lossChargeInvoiceLineID,
            long flagID,
            Date invoiceDate) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        
        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement(
            "insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) " +
            " select uifi.uniqueitem_id, ?, ?, ?, ? " +
            " from uniqueitemfixedinfo uifi " +
            " where uifi.losschargeinvoiceline_id = ? and " +
            "         not exists (select uif.uniqueitem_id from uniqueitemflag uif " +
            " \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = uifi.uniqueitem_id and " +
            "                           uif.flag_id = ?)");
            stmt.setLong(1, flagID);
            stmt.setDate(2, invoiceDate);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, lossChargeInvoiceLineID);
            stmt.setLong(6, flagID);
            stmt.executeUpdate();                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    /**
     * Activates replacement flags when a packing note's delivery scans include items that earlier
     * replacement work orders will replace. For each issued item, it gives the first replacement
     * not yet handled the delivery date as start date and raises its wearer inventory counter. It
     * marks an old inventory line inactive when its circulating inventory minus the quantity to be
     * returned reaches 0. Next, for fully filled replacement lines, it activates the remaining
     * flagged items. Finally it deletes the flag from getAutoFlag(trans, 20) from every activated
     * item.
     */
    @Override
	public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(Transaction trans, long packingNoteID,
            Date deliveryDate) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtFlag = null;
        PreparedStatement stmtWI = null;
        PreparedStatement stmtRemoveFlag = null;
        PreparedStatement stmtExtraReplacedItems = null;
        PreparedStatement stmtCheckIssuedItems = null;
        PreparedStatement stmtUpdateWearerInvDateInactive = null;
        PreparedStatement stmtVerifyReplacementOfEntireWI = null;
        ResultSet rs = null;
        // get the replacement flag
        Flag autoReplacementFlag = getAutoFlag(trans, 4);
        if (autoReplacementFlag == null)
            return;
        
        // Status IDs are looked up by type and code in the session locale and bound in the checks
        // below.
        long uiStatusInCirc = AppServer.getInstance().getStatusID("UI", "20", getSession().getLocale());
        // get the workorder completed and workorder cancelled status ids
        long woCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        long woCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        try {
            // Prepared once and rebound for every activation in both phases.
            stmtFlag = conn.prepareStatement("UPDATE UNIQUEITEMFLAG " + 
                " SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
                " WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
            // the query for updating the wearerinventory
            stmtWI = conn.prepareStatement("UPDATE WEARERINVENTORY " + 
                " SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, " + 
                     " TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
                " WHERE WEARERINVENTORY_ID = ? ");

            
            // query is checking if the whole WI which is being replaced is being replaced within this WO
            stmtVerifyReplacementOfEntireWI = conn.prepareStatement("select " + 
            		"WI.CIRCINVENTORY " +
            		" - WI.QTYTOBERETURNEDREPLACEMENT " + 
            		" FROM WEARERINVENTORY WI " + 
            		" WHERE WI.WEARERINVENTORY_ID in " + 
            		"        (select wol.oldwearerinventory_id " + 
            		"          from workorder         wo, " + 
            		"                issuehistory      ih, " + 
            		"                uniqueitem        ui, " + 
            		"                uniqueitemnonpool uinp, " + 
            		"                workorderline     wol, " + 
            		"                wearerinventory   wi2 " + 
            		"         where wo.workorder_id = ih.workorder_id " + 
            		"           and ih.uniqueitem_link_id = ui.uniqueitem_id " + 
            		"           and (wo.status_id = ? or " + 
            		"               (wo.status_id = ? and wol.quantityfilled > 0)) " + 
            		"           and wo.activatereplacementflag = ? " + 
                    "           and ui.uniqueitem_id = uinp.uniqueitem_id " + 
                    "           and ui.uniqueitem_id = ? " + 
            		"           and wol.workorder_id = wo.workorder_id " + 
            		"           and wi2.wearerinventory_id = wol.oldwearerinventory_id " + 
            		"           and wi2.dateinactive > ?) ");
            
            
            // Uses the same sub-select as the check above. After the date, user and timestamp,
            // both statements take the same five values in the same order.
            stmtUpdateWearerInvDateInactive = conn.prepareStatement("update wearerinventory wi " + 
            		"   set wi.dateinactive = ?, wi.systemuser_id = ?, wi.timestamp = ? " + 
            		" where wi.wearerinventory_id in " + 
            		"       (select wol.oldwearerinventory_id " + 
            	    "          from workorder         wo, " + 
            	    "                issuehistory      ih, " + 
            	    "                uniqueitem        ui, " + 
            	    "                uniqueitemnonpool uinp, " + 
            	    "                workorderline     wol, " + 
            	    "                wearerinventory   wi2 " + 
            	    "         where wo.workorder_id = ih.workorder_id " + 
            	    "           and ih.uniqueitem_link_id = ui.uniqueitem_id " + 
            	    "           and (wo.status_id = ? or " + 
            	    "               (wo.status_id = ? and wol.quantityfilled > 0)) " + 
            	    "           and wo.activatereplacementflag = ? " + 
                    "           and ui.uniqueitem_id = uinp.uniqueitem_id " + 
                    "           and ui.uniqueitem_id = ? " + 
            	    "           and wol.workorder_id = wo.workorder_id " + 
            	    "           and wi2.wearerinventory_id = wol.oldwearerinventory_id " + 
            	    "           and wi2.dateinactive > ?) ");
            
            // first get all the uniqueItems issued with packingnote that were previously replaced - by this query we process normal replacements
            stmt = conn.prepareStatement("select  " +
            		"ds.uniqueitem_link_id, replUINP.Uniqueitem_Id, " +
			        "replUINP.Wearerinventory_Id, replUIFI.Lastissuedate, replUINP.Replacementworkorderline_Id, " +
			        "(replWOL.QUANTITYORDERED - replWOL.QUANTITYFILLED - replWOL.QUANTITYCANCELLED) " +
					"from deliveryscan        ds, " + // refers to the original issued uniqueitems
					"uniqueitemfixedinfo issueUIFI, " + // the issue of the item to be replaced
					"workorder           replWO, " + 
	                "reasoncode          rc, " +					
					"workorderline       replWOL, " +
					"uniqueitemflag      replUIF, " +// the new replacement uniqueitemflag, referred in deliveryscan
					"uniqueitemnonpool   replUINP, " +// the new replacement unique item, referred in deliveryscan
                    "uniqueitemfixedinfo replUIFI " + // the issue of the new replacement uniqueitem
					"where " +
					"ds.packingnote_id = ? and " +// filter the deliveryscan
			        "issueUIFI.Uniqueitem_Id = ds.uniqueitem_link_id and " + 
	                "issueUIFI.Issuedbyworkorder_Id = replWO.Workorder_Id and " + 
	                "replWO.reasoncode_id = rc.reasoncode_id and " + 
	                "rc.inventorytrigger = ? and " + 					
					"replWO.activatereplacementflag = ? and " + 
					"replWO.startrentfrom <= ? and " + 
					"replWOL.Workorder_Id = replWO.Workorder_Id and " + // the new replacement workorderline
					"replWOL.Product_Link_Id = ds.product_link_id and " + // by product...
					"replWOL.Sizedefinition_Link_Id = ds.sizedefinition_link_id and " + // ... and sizedefinition and ...
					"replWOL.Finishingmethod_Id = ds.finishingmethod_id and " + // ... and finishingmethod and ...
					"replUINP.Replacementworkorderline_Id = replWOL.Workorderline_Id and " + // the new replacement unique item
					"replUIF.Uniqueitem_Id = replUINP.Uniqueitem_Id and " + // the new replacement uniqueitemflag
					"replUIF.Flag_Id = ? and " + // flag It is replaced
					"replUIF.startdate = ? and " + // with activation date equals to max date
                    "replUINP.Uniqueitem_Id = replUIFI.Uniqueitem_Id " + // the issue of the new replacement uniqueitem
					"order by ds.uniqueitem_link_id " + // to process properly the replacement lines including wearer inventory maintenance
                    ", replUIFI.Lastissuedate asc ");
            // set the params
            int i = 1;
            // Placeholders in order: packing note, reason code inventory trigger, activation flag
            // value, highest start-rent option, flag ID and max date.
            stmt.setLong(i++, packingNoteID);
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 3);
            stmt.setInt(i++, 2);
            // activate it
            stmt.setLong(i++, autoReplacementFlag.getID());
            // only the not yet activated flags (max date) are taken into consideration
            Date dt = ABSUtil.getABSMaxDate();
            stmt.setDate(i++, dt);
            // get the issued uniqueitems
            rs = stmt.executeQuery();
            // the remembered last uniqueitem_link_id
            long prevIssueID = -1;
            // the current issued uniqueitem link that was replaced
            long issuedID = -1;
            // the current replaced uniqueitem id
            long replacedID = -1;
            // process the wearer inventory
            long wiID = -1;
            // the list of replaced uniqueitems
            ArrayList replacedIDs = new ArrayList();
            // list if replacement workorder lines
            ArrayList replWOLIDs = new ArrayList();
            // process the replaced items
            Long id = null;
            // Rows come ordered by issued item, then by replacement issue date; the duplicate
            // checks below rely on this order.
            while (rs.next()) {
                // get the issuedid
                issuedID = rs.getLong(1);
                // the replaced id
                replacedID = rs.getLong(2);
                // retrieve the wearer inventory id
                wiID = rs.getLong(3);
                // the replWOL
                long replWOL = rs.getLong(5);
                // if a replacementwol is completed it will be treated separatly at the end of this query: to find other replacements
                // replacements that are not in the dln now
                boolean replWOLcompleted = rs.getInt(6) <= 0;
                Long wolID = Long.valueOf(replWOL);
                // A line whose ordered minus filled minus cancelled quantity is 0 or less is
                // remembered once for the second phase.
                if (replWOLcompleted && !replWOLIDs.contains(wolID))
                    replWOLIDs.add(wolID);
                // modify only for the moment when replaced is different than previously    
                if (prevIssueID != issuedID) {
                    // Each issued item activates at most one replacement, and no replacement is
                    // activated twice. For example, with rows (A,R1), (A,R2), (B,R1), (B,R3): A
                    // activates R1, A's second row is skipped, B's row with R1 is skipped because
                    // R1 is done, and B then activates R3.
                    id = Long.valueOf(replacedID);
                    // do not process the same replacement if encountered more than once
                    if (!replacedIDs.contains(id)) {
	                    // now activate the replacement flag
	                    stmtFlag.setDate(1, deliveryDate);
	                    // get the timestamp
	                    stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
	                    stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
	                    stmtFlag.setLong(4, replacedID);
	                    stmtFlag.setLong(5, autoReplacementFlag.getID());
	                    stmtFlag.executeUpdate();
	                    // do the same thing for the wearerinventory
	                    stmtWI.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
	                    stmtWI.setLong(2, getSession().getSysUserProfile().getID());
	                    stmtWI.setLong(3, wiID);
	                    stmtWI.executeUpdate();
	                    replacedIDs.add(id);
                    	// prevIssueID moves only after an activation, so an issued item whose
                    	// first replacement was already used can still take its next one.
                    	prevIssueID = issuedID;
                    }
                }
                
                // if the wearer inventory line is replaced to zero inventory, make it inactive
                int index = 1;
				// This check runs for every row, whether or not it activated anything, with the
				// issued item ID and the delivery date.
				stmtVerifyReplacementOfEntireWI.setLong(index++, woCompletedID);
				stmtVerifyReplacementOfEntireWI.setLong(index++, woCancelledID);
				stmtVerifyReplacementOfEntireWI.setInt(index++, 3);
				stmtVerifyReplacementOfEntireWI.setLong(index++, issuedID);
				stmtVerifyReplacementOfEntireWI.setDate(index++, deliveryDate);
				// Only the first row is examined; a value of 0 means circulating inventory equals
				// the quantity to be returned.
				ResultSet rsWI = stmtVerifyReplacementOfEntireWI.executeQuery();
				// we just wanna verify if the zero status was reached
				if (rsWI.next() && rsWI.getInt(1) == 0) {
					index = 1;
					stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
					stmtUpdateWearerInvDateInactive.setLong(index++, getSession().getSysUserProfile().getID());
					stmtUpdateWearerInvDateInactive.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmtUpdateWearerInvDateInactive.setLong(index++, woCompletedID);
					stmtUpdateWearerInvDateInactive.setLong(index++, woCancelledID);
					stmtUpdateWearerInvDateInactive.setInt(index++, 3);
					stmtUpdateWearerInvDateInactive.setLong(index++, issuedID);
					stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
					stmtUpdateWearerInvDateInactive.executeUpdate();
				}
				// Closed on every row because a new result set is opened for each row.
				rsWI.close();
            } // end while (rs.next()) -> the replacement of issued items
            
            // now find the completed replacement lines whose replaced items are not on this packing note
            String sqlCheckIssuedItems;
            // Second phase, for lines counted as completed above, whose replaced items may not be
            // on this packing note.
            if (replWOLIDs.size() > 0) {
                Iterator wolIt = replWOLIDs.iterator();
                // compare the issued items with the quantity ordered for each replacement workorder line
                sqlCheckIssuedItems = "SELECT COUNT(A.UNIQUEITEM_ID)- MAX(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) " +
                				  "  FROM WORKORDER         WO, " +
								  "       WORKORDERLINE     WOL, " +
								  "       WEARERINVENTORY   WI, " +
								  "       UNIQUEITEM        A, " +
								  "       UNIQUEITEMNONPOOL B " +
								  " WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " +
								  "   AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " +
								  "   AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " +
								  "   AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " +
								  "   AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " +
								  "   AND WI.WEARERINVENTORY_ID <> WOL.OLDWEARERINVENTORY_ID " +
								  "   and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
								  "   AND B.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +
								  "   AND A.STATUS_ID = ? " +
								  "   AND A.CUSTOMEROWNED = ? " +
								  "   AND B.FREEEXTRAGARMENT <> ? " +
								  "   AND WOL.WORKORDERLINE_ID = ?";
                // this query retrieves the replaced uniqueitems of a replacement work order line
                // whose flag is not activated yet
                stmtExtraReplacedItems = conn.prepareStatement("SELECT   UINP.UNIQUEITEM_ID, " +
												    "WOL.OLDWEARERINVENTORY_ID, " +
                                                    "UF.STARTDATE, " +
												    "WOL.QUANTITYORDERED- WOL.QUANTITYCANCELLED QTY " +
												    " FROM UNIQUEITEMNONPOOL UINP, " +
												    "      WORKORDERLINE     WOL, " +
												    "      WEARERINVENTORY   WI, " +
												    "      UNIQUEITEMFLAG    UF, " +
                    								"      FLAG F " +
												    " WHERE UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
												    "   AND WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID " +
												    "   AND WI.MAXINVENTORY = 0 " +
												    "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED = 0 " +
												    "   AND UINP.UNIQUEITEM_ID = UF.UNIQUEITEM_ID " +
                    								"   AND UF.FLAG_ID  = F.FLAG_ID " +
												    "   AND F.FLAG_ID = ? " +
                                                    "   AND UF.STARTDATE = ? " +
												    "   AND UINP.REPLACEMENTWORKORDERLINE_ID = ? ORDER BY UF.STARTDATE"
                    );
               
                // Prepared once and rebound per line with the in-circulation status ID,
                // customer-owned N, free extra garment not Y, and the line ID.
                stmtCheckIssuedItems = conn.prepareStatement(sqlCheckIssuedItems);
                while (wolIt.hasNext()) {
                    i = 1;
                    long wolId = ((Long)wolIt.next()).longValue();
                    stmtCheckIssuedItems.setLong(i++, uiStatusInCirc);
                    stmtCheckIssuedItems.setString(i++, "N");
                    stmtCheckIssuedItems.setString(i++, "Y");
                    stmtCheckIssuedItems.setLong(i++, wolId);
                    
                    // Closes the previous result set before rs is reassigned.
                    DbUtils.close(rs);
                    // get the replacement items
                    rs = stmtCheckIssuedItems.executeQuery();
                    // count the issued ones
                    rs.next();
                    // The result is the count of matching in-circulation items minus the line's
                    // ordered minus cancelled quantity. For example, 5 items against 5 ordered and
                    // 0 cancelled gives 0, which triggers activation.
                    int noNotIssued = rs.getInt(1);
                    // if all the lines have been issued this means that a replacement in stock has occurred
                    i = 1;
                    // Only lines where that count reaches the ordered quantity activate their
                    // remaining items; a negative value skips the line.
                    if (noNotIssued >= 0) {
                       // activate the flags of the items that are still to be replaced
                        stmtExtraReplacedItems.setLong(i++, autoReplacementFlag.getID());
                        stmtExtraReplacedItems.setDate(i++, dt);
                        stmtExtraReplacedItems.setLong(i++, wolId);
                       // execute        
                       rs = stmtExtraReplacedItems.executeQuery();
                       // Each remaining item whose flag still has the max date gets the delivery
                       // date, and its old inventory line is counted.
                       while (rs.next()) {
                            replacedID = rs.getLong(1);
                            wiID = rs.getLong(2);
           	                // now activate the replacement flag
                            stmtFlag.setDate(1, deliveryDate);
                           //  get the timestamp
                            stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
                            stmtFlag.setLong(4, replacedID);
                            stmtFlag.setLong(5, autoReplacementFlag.getID());
                            stmtFlag.executeUpdate();
                            // do the same thing for the wearerinventory
                            stmtWI.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                            stmtWI.setLong(2, getSession().getSysUserProfile().getID());
                            stmtWI.setLong(3, wiID);
                            stmtWI.executeUpdate();
                            replacedIDs.add(Long.valueOf(replacedID));
                       }            
                    }
                } // end replwolids
            } // end if (replwolids.size() > 0)
            // nothing more to do when no items were replaced
            if (replacedIDs.size() == 0)
                return;
            // get the flag after which the show before replacement flag should be removed
            Flag autoReplacement = getAutoFlag(trans, 20);
            // If that automatic flag is not configured, the deletion is skipped and the
            // activations stay in place.
            if (autoReplacement == null)
                return;
            // remove the show replacement flag for all the replacedIDs 
            stmtRemoveFlag = conn.prepareStatement("delete" + "\n" + 
                    "from uniqueitemflag uf" + "\n" +
                    "where uf.flag_id = ?" + "\n" +
                    "and " + ABSUtil.prepareConditionsForSqlInSplitted("uf.uniqueitem_id", replacedIDs.size()));
            // Placeholder 1 is the flag, so item IDs are bound from 2 on, in list order.
            stmtRemoveFlag.setLong(1, autoReplacement.getID());
            for (int j = 0; j < replacedIDs.size(); j++) {
                stmtRemoveFlag.setLong(j+2, ((Long)replacedIDs.get(j)).longValue());
            }
            stmtRemoveFlag.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtFlag);
            DbUtils.close(stmtWI);
            DbUtils.close(stmtRemoveFlag);
            DbUtils.close(stmtExtraReplacedItems);
            DbUtils.close(stmtCheckIssuedItems);
            DbUtils.close(stmtUpdateWearerInvDateInactive);
            DbUtils.close(stmtVerifyReplacementOfEntireWI);
        }
    }

    /**
     * Gives the flag linked to automatic flag 17 the start date flagStartDate on a customer's
     * personalized items of one product and finishing method, and of one size unless sdID is -1.
     * Existing rows are updated and committed first; then missing rows are inserted and committed.
     * A failure rolls back the part still open.
     */
    @Override
	public void createOrUpdateUniqueItemFlagForPLPC(Transaction trans, long customer_ID, long prodID, long fmID, 
    		long sdID, Date flagStartDate) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // update if flag already assigned

        try {
            long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(trans, 17L);
            String sqlUpdate = " UPDATE UNIQUEITEMFLAG " + 
			                    "SET STARTDATE = ?, TIMESTAMP = ? , SYSTEMUSER_ID = ? " +
			                    " WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " +
			                     " from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif " + 
			                     ", uniqueitem u" + 
			                    " where w.customer_id  = ? and w.wearer_id = we.wearer_id and " +
			                    " we.weareremployment_id = ui.weareremployment_id  and " + 
			                    " ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? and " +
                                " u.uniqueitem_id = ui.uniqueitem_id and " + 
                                " u.product_id = ? and u.finishingmethod_id = ? ";
                                
            // With sdID -1, the size term and its placeholder are left out, so every index after 7
            // shifts down by one.
            if (sdID != -1) {
                sqlUpdate +=  " and u.sizedefinition_id = ? ) ";
            } else {
                sqlUpdate +=  " )";
            }
                                sqlUpdate +=   " and flag_id = ? ";
			stmt = conn.prepareStatement(sqlUpdate);
            
            stmt.setDate(1, flagStartDate);
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, customer_ID);
            stmt.setLong(5, flag_id);
            stmt.setLong(6, prodID);
            stmt.setLong(7, fmID);
            // For example, sdID 5 binds the size at 8 and the outer flag ID at 9, while sdID -1
            // binds the outer flag ID at 8.
            if (sdID != -1) {
                stmt.setLong(8, sdID);
                stmt.setLong(9, flag_id);
            } else {
                stmt.setLong(8, flag_id);
            }
            // The update is committed only when it changed rows; the insert that follows is
            // committed separately.
            int rows = stmt.executeUpdate();
            if (rows > 0)
                trans.commit();
            // create if not already assigned

            sqlUpdate = "insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) " + 
            "   select ui.uniqueitem_id, ?, ?, ?, ? " + 
            " from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitem u" +
            "  where w.customer_id  = ? and w.wearer_id = we.wearer_id and " + 
            "      we.weareremployment_id = ui.weareremployment_id  and " + 
            "      u.uniqueitem_id = ui.uniqueitem_id and " +
            "      u.product_id = ? and u.finishingmethod_id = ? "; 
            // The insert uses the same joins without the flag table; not exists skips items that
            // already carry the flag, including those just updated.
            if (sdID != -1) {
                sqlUpdate +=  " and u.sizedefinition_id = ?  ";
            }
            sqlUpdate += " and not exists(select uif.uniqueitem_id  from uniqueitemflag uif " + 
            "       where ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? )"; 
            DbUtils.close(stmt);
            stmt = conn.prepareStatement(sqlUpdate);
            stmt.setLong(1, flag_id);
            stmt.setDate(2, flagStartDate);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            
            stmt.setLong(5, customer_ID);
            stmt.setLong(6, prodID);
            stmt.setLong(7, fmID);
            if (sdID != -1) {
                stmt.setLong(8, sdID);
                stmt.setLong(9, flag_id);
            } else {
                stmt.setLong(8, flag_id);
            }
            rows = stmt.executeUpdate();
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // The rollback affects only work after the last commit, so a committed update stays
            // when the insert fails.
            trans.rollback();
        } finally {
            DbUtils.close(stmt);
        }
        
    }

    /**
     * Deletes the automatic flag 17 rows for the same customer, product, finishing method and
     * optional size selection as createOrUpdateUniqueItemFlagForPLPC. It does not commit.
     */
    @Override
	public void removeUniqueItemFlagForPLPC(Transaction trans, long customer_ID, long prodID, long fmID, long sdID) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;

        // delete flag
        try {
            long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(trans, 17L);
            String sqlDelete = " delete from uniqueitemflag " +
                             "WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " +
                                     " from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif " + 
                                     ", uniqueItem u" + 
                                    " where w.customer_id  = ? and w.wearer_id = we.wearer_id and " +
                                           "we.weareremployment_id = ui.weareremployment_id  and " + 
                                           "ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? and " + 
                                           "u.uniqueitem_id = ui.uniqueitem_id and " + 
                                           "u.product_id = ? and u.finishingmethod_id = ? ";
            if (sdID != -1) {
                sqlDelete +=  " and u.sizedefinition_id = ? ) ";
            } else {
                sqlDelete +=  " )";
            }            
            sqlDelete +=  " and flag_id = ? ";
           stmt = conn.prepareStatement(sqlDelete);
            stmt.setLong(1, customer_ID);
            stmt.setLong(2, flag_id);
            stmt.setLong(3, prodID);
            stmt.setLong(4, fmID);
            if (sdID != -1) {
                stmt.setLong(5, sdID);
                stmt.setLong(6, flag_id);
            } else {
                stmt.setLong(5, flag_id);
            }
            stmt.executeUpdate();

            
        } catch (Exception ex) {            
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }    

    /**
     * Applies the flag linked to automatic flag 18 to all personalized items of every wearer of
     * the customer, passing -1 as the wearer.
     */
    @Override
	public void createOrUpdateUniqueItemFlag(Transaction trans, long customer_ID, Date flagStartDate) throws ServerArchipelException {
        //flag to be put on all garments of a cardholder
        long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(trans, 18L);
        // id for cardholder (all) is -1
        createOrUpdateUniqueItemFlag(trans, customer_ID, -1, flag_id, flagStartDate);
    }
    
    /**
     * Delegates without free text.
     */
    public void createOrUpdateUniqueItemFlag(Transaction trans, long customer_ID, long wearer_id, long flag_id, Date flagStartDate) throws ServerArchipelException {
        createOrUpdateUniqueItemFlag(trans, customer_ID, wearer_id, flag_id, flagStartDate, null);
    }
    
    /**
     * Delegates without restricting employments.
     */
    public void createOrUpdateUniqueItemFlag(Transaction trans, long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText) throws ServerArchipelException {
        createOrUpdateUniqueItemFlag(trans, customer_ID, wearer_id, flag_id, flagStartDate, freeText, null);
    }
    
    /**
     * Updates, then inserts, rows of flag_id for a customer's personalized items. These can be
     * limited to one wearer (wearer_id other than -1) and to the employment IDs in
     * changedEmployments, which must be Long. Start date and free text are written in both steps,
     * and each step is committed separately.
     */
    public void createOrUpdateUniqueItemFlag(Transaction trans, long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText, ArrayList changedEmployments) throws ServerArchipelException{
        
        // A flag ID of -1 is logged and ignored, so no statement runs.
        if (flag_id == -1) {
            logger.error("createOrUpdateUniqueItemFlag called with a wrong flag_id: " + flag_id);
            return;
        }        
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // update if flag already assigned
            stmt = conn.prepareStatement(
                    " UPDATE UNIQUEITEMFLAG " + 
                    "SET STARTDATE = ?, TIMESTAMP = ? , SYSTEMUSER_ID = ? , FREETEXTITEM = ? " +
                    " WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " +
                     " from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif " +
                    " where w.customer_id  = ? and w.wearer_id = we.wearer_id and " + 
                    (changedEmployments != null ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "") +
                    " we.weareremployment_id = ui.weareremployment_id  and " +
                    (wearer_id != -1 ? 
                      " w.wearer_id = ? and " : " ") + 
                      "           ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) " +
                      "           and flag_id = ? ");
            // Placeholder order follows the text: date, timestamp, user, free text, customer, each
            // employment ID, the wearer if given, then the flag ID for the sub-select and again
            // for the outer term. For example, two employments and wearer 7 use indexes 1 to 10.
            int idx = 1;
            stmt.setDate(idx++, flagStartDate);
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setString(idx++, freeText);
            stmt.setLong(idx++, customer_ID);
            if (changedEmployments != null)
                for (int i = 0; i < changedEmployments.size(); i++) {
                stmt.setLong(idx++, ((Long)changedEmployments.get(i)).longValue());
                }
            if (wearer_id != -1)
                stmt.setLong(idx++, wearer_id);
            stmt.setLong(idx++, flag_id);
            stmt.setLong(idx++, flag_id);
            // Commits only when rows changed; the insert below runs either way.
            int rows = stmt.executeUpdate();
            if (rows > 0)
                trans.commit();
            DbUtils.close(stmt);
            // create if not already assigned
            stmt = conn.prepareStatement("insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp, freetextitem) " + 
                    "   select ui.uniqueitem_id, ?, ?, ?, ?, ? " + 
                    " from wearer w, weareremployment we, uniqueitemnonpool ui " + 
                    " where w.customer_id  = ? and w.wearer_id = we.wearer_id and " + 
                    (changedEmployments != null ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "") +
                    " we.weareremployment_id = ui.weareremployment_id  and " + 
                    (wearer_id != -1 ? 
                      " w.wearer_id = ? and " : " ") +
                    "     not exists(select uif.uniqueitem_id  from uniqueitemflag uif " + 
                    "       where ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? )");
            // Insert binding order: flag, date, user, timestamp, free text, customer, employments,
            // the wearer if given, and the flag again for the not exists.
            idx = 1;
            stmt.setLong(idx++, flag_id);
            stmt.setDate(idx++, flagStartDate);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, freeText);
            stmt.setLong(idx++, customer_ID);
            if (changedEmployments != null)
                for (int i = 0; i < changedEmployments.size(); i++) {
                    stmt.setLong(idx++, ((Long)changedEmployments.get(i)).longValue());
                }
             if (wearer_id != -1)
                 stmt.setLong(idx++, wearer_id);
            stmt.setLong(idx++, flag_id);
            rows = stmt.executeUpdate();
            // A failure in either step rolls back only the part not yet committed.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            trans.rollback();
        } finally {
            DbUtils.close(stmt);
        }
        
    }

    /**
     * Deletes the automatic flag 18 rows from all personalized items of the customer's wearers. It
     * does not commit.
     */
    @Override
	public void removeUniqueItemFlag(Transaction trans, long customer_ID) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList uniqueItems=null;

        // delete flag
        try {
            long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(trans, 18L);
            stmt = conn.prepareStatement("delete from uniqueitemflag " +
                    "WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " +
                    "         from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif " + 
                    "       where w.customer_id  = ? and w.wearer_id = we.wearer_id and " +
                    "              we.weareremployment_id = ui.weareremployment_id  and " + 
                    "              ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) " + 
                    "               and flag_id = ? ");
            stmt.setLong(1, customer_ID);
            stmt.setLong(2, flag_id);
            stmt.setLong(3, flag_id);
            
            stmt.executeUpdate();
        
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        
}
	
    /**
     * Writes start date, free text, the current user and the current time to the row for uif's
     * unique item and flag ID.
     */
    public void updateUniqueItemFlagForWS(Transaction trans, UniqueItemFlag uif) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmtFlag = null;
        
        try {
            stmtFlag = conn.prepareStatement("UPDATE UNIQUEITEMFLAG " + 
                " SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?, FREETEXTITEM = ? " + 
                " WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
                stmtFlag.setDate(1, uif.getStartDate());
                // get the timestamp
                stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
                stmtFlag.setString(4, uif.getFreeText());
                stmtFlag.setLong(5, uif.getUniqueItemID());
                stmtFlag.setLong(6, uif.getID());
                stmtFlag.executeUpdate();

                // if no updates were done throw a no data found exception
                int rows = stmtFlag.executeUpdate();
                // Zero rows raise the NO_DATA_FOUND SQLException, which the catch below hands to
                // ExceptionHandlerServer.handle.
                if (rows == 0)
                    throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            try {
                if (stmtFlag != null)
                    stmtFlag.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    /**
     * Deletes the row for one item and flag; a missing row shows only as 0 in the debug log.
     */
    @Override
	public void removeUniqueItemFlagForFlag(Transaction trans, long uniqueItemId, long flagId) throws ServerArchipelException{
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;    
        try {
            stmt = conn.prepareStatement("delete uniqueitemflag ui" +
                    "\nwhere ui.uniqueitem_id = ? " + "\nand ui.flag_id = ? ");
            
            stmt.setLong(1, uniqueItemId);
            stmt.setLong(2, flagId);
            int rows = stmt.executeUpdate();
            logger.debug("deleted " + rows + "from  UNIQUEITEMFLAG ( having flagId = " + flagId + " ) ");
        } catch (Exception e) {            
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }        
    }

    /**
     * Returns the distinct non-null treatment types on the item's flags, each with only its ID
     * set. The list is empty when there are none or on failure.
     */
    @Override
	public ArrayList getAllTreatmentTypesForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList treatmentTypes = new ArrayList();
        TreatmentType tt = null;
        try {
            // The ID is a long, so the concatenated text holds only digits and an optional minus
            // sign.
            stmt = conn.prepareStatement("select distinct treatmenttype_id from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and treatmenttype_id is not null");
            rs = stmt.executeQuery();
            while (rs.next()) {
                tt = new TreatmentType(rs.getLong(1));
                treatmentTypes.add(tt);
            }
        } catch (Exception e) {            
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            try {
            DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return treatmentTypes;
    }

    /**
     * Deletes the item's flag rows whose treatment type is in toBeRemoved, a list of Long IDs. A
     * null or empty list does nothing.
     */
    @Override
	public void removeForTreatmentTypeIDs(Transaction trans, long uniqueItemID, ArrayList toBeRemoved) throws ServerArchipelException {
        if (toBeRemoved == null || (toBeRemoved != null && toBeRemoved.isEmpty()))
            return;
        StringBuffer str = new StringBuffer();
        // Joins the IDs with commas; for example, [4, 9] gives 4,9. This runs before the try, so a
        // non-Long element throws ClassCastException straight to the caller.
        int j = toBeRemoved.size();
        for (int i = 0; i < j; i++) {
            str.append(((Long)toBeRemoved.get(i)).longValue());
            if (i < j - 1)
                str.append(",");
        }
        PreparedStatement stmt = null;
        try {
            Connection conn = trans.getConnection();
            stmt = conn.prepareStatement("delete from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and treatmenttype_id in (" +
                    str.toString() + ")");
            stmt.executeUpdate();
        } catch (Exception e) { 
            ExceptionHandlerServer.handle(e);
        } finally {
            // close them
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    /**
     * Deletes the item's flags whose remove option for dialog code OutScan is Y, with codes
     * compared case-insensitively. Both sub-selects keep only rows with remove Y, so a flag is
     * deleted when either the plant option for the session's plant or the general option says Y. A
     * plant option of N does not block the general one.
     */
    @Override
	public void deleteUPUCRemovableFlags(Transaction trans, long uniqueItemID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlString = "delete from uniqueitemflag uif\n" + 
            " where uif.uniqueitem_id = ?\n" + 
            "   and 'Y' = upper(nvl((select pfo.remove\n" + 
            "                         from plantflagoptions pfo, dialogs d\n" + 
            "                        where pfo.plant_id = ?\n" + 
            "                          and pfo.remove = 'Y'\n" + 
            "                          and pfo.dialog_id = d.dialog_id\n" + 
            "                          and upper(d.code) = upper(?)\n" + 
            "                          and pfo.flag_id = uif.flag_id),\n" + 
            "                       \n" + 
            "                       (select fo.remove\n" + 
            "                          from flagoptions fo, dialogs d\n" + 
            "                         where fo.remove = 'Y'\n" + 
            "                           and fo.dialog_id = d.dialog_id\n" + 
            "                           and upper(d.code) = upper(?)\n" + 
            "                           and fo.flag_id = uif.flag_id)))";

            stmt = con.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            // The plant comes from the session's current business unit. The dialog code is bound
            // twice, once for each sub-select.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setString(index++, "OutScan");
            stmt.setString(index++, "OutScan");
            stmt.executeUpdate();
        } catch (Exception ex) {            
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the free text of the item's flag from getAutoFlag(trans, 4) when its start date is
     * after today and the item has no row for the flag from getAutoFlag(trans, 20). Otherwise it
     * returns null, as it also does when either flag is missing or on failure.
     */
    @Override
	public String getFreeTextReplacementFlagFutureDate(Transaction trans, long uiID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // get the show replacement flag
        Flag autoShowReplacementFlag = getAutoFlag(trans, 4);
        if (autoShowReplacementFlag == null)
        return null;
        // get the show flag before replacement
        Flag autoShowBeforeReplacementFlag = getAutoFlag(trans, 20);
        if (autoShowBeforeReplacementFlag == null)
        return null;
        Date today = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = " select uf.freetextitem \n" +
                               "from uniqueitemflag uf\n" + 
                               "where uf.uniqueitem_id = ? \n" + 
                               "and uf.flag_id = ? and uf.startdate > ? and not exists (select 1 from uniqueitemflag uflag where uflag.uniqueitem_id = uf.uniqueitem_id " +
                               " and uflag.flag_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);
            stmt.setLong(2, autoShowReplacementFlag.getID());
            stmt.setDate(3, today);
            stmt.setLong(4, autoShowBeforeReplacementFlag.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;            
            return rs.getString(1);            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Lists the repair pointers of the item given by the uniqueItemID condition in selections,
     * ordered by sequence and type code. Each comes with its repair type, a description in the
     * current language and the further type data.
     */
    @Override
	public ArrayList<RepairPointerInfo> getAllRepairPointers(Transaction trans, SelectionCriteria selections)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RepairPointerInfo> allRepairPointer = new ArrayList<RepairPointerInfo>();
        try {
            String sqlStatement = "select rp.front, " + 
                "       rt.repairtype_id, " + 
                "       rt.code, " + 
                "       rp.sequencenumber, " +
                getCFsDescriptionSubSelect("rt.repairtype_id", "repairtype", "" + 
                getSession().getCurrentLanguage().getID()) + " " + 
                  " from repairpointer rp, repairtype rt " +
                " where rp.uniqueitem_id = ? " +
                "   and rp.repairtype_id = rt.repairtype_id " + 
                " order by rp.sequencenumber, rt.code";
        
            stmt = con.prepareStatement(sqlStatement);
            // the unique item id is given as selection condition
            long uniqueItemId = -1;
            // The condition value must be a Long; when the condition is missing, -1 is bound.
            SelectionCriteria.ConditionObject co = selections.getConditionForField("uniqueItemID");
            if (co != null)
                uniqueItemId = ((Long)co.value).longValue();
            stmt.setLong(1, uniqueItemId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                RepairPointerInfo repairPointer = new RepairPointerInfo();
                // front: true if front of unique item, false otherwise
                repairPointer.setFront("Y".equals(rs.getString(index++)));
                repairPointer.setRepairType(new RepairType(rs.getLong(index++)));
                repairPointer.getRepairType().setCode(rs.getString(index++));
                repairPointer.setSequence(rs.getInt(index++));
                repairPointer.getRepairType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                // Loads further repair type data for each row. A failure ends the loop, and the
                // pointers read so far are returned.
                pdRepairType.loadInfo(trans, repairPointer.getRepairType());
                allRepairPointer.add(repairPointer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allRepairPointer;
    }
    
    /**
     * True when the item has any flag linked to the given automatic flag number; false when it has
     * none or on failure.
     */
    @Override
    public boolean existsAutomaticFlagForUnique(Transaction trans, int automaticFlag, long uniqueItem_ID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select af.flag_id\n" + 
               "  from uniqueitemflag uiqf, flag f, automaticflag af \n" +
               " where uiqf.flag_id = f.flag_id \n" +
               "   and af.flag_id = f.flag_id \n" +
               "   and af.automaticflag_id =? \n" +
               "   and uiqf.uniqueitem_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, automaticFlag);
            stmt.setLong(2, uniqueItem_ID);
			rs = stmt.executeQuery();
			if(rs.next())
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return false;
    }
    
    
	/**
	 * Deletes flagId from every item assigned to the wearer inventory.
	 */
	@Override
	public void removeUniqueItemFlagsForWearerInv(Transaction trans,
			long wearerInventoryId, long flagId)
			throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement("DELETE FROM UNIQUEITEMFLAG UF WHERE UF.UNIQUEITEM_ID IN (SELECT UI.UNIQUEITEM_ID "
							+ "FROM UNIQUEITEM UI, "
							+ "UNIQUEITEMNONPOOL UINP "
							+ "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
							+ "AND UINP.WEARERINVENTORY_ID = ?)  AND UF.FLAG_ID = ? ");

			stmt.setLong(1, wearerInventoryId);
			stmt.setLong(2, flagId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/** checks if flag already assigned to a unique item 
	 * @param trans
	 * @param flagID
	 * @param uniqueItem_ID
	 * @return true if the flag is already assigned
	 * @throws ServerArchipelException
	 */
	public boolean existsFlagForUniqueItem(Transaction trans, long flagID, long uniqueItem_ID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only rows whose flag still exists in FLAG count, because of the join. It returns
            // false on failure.
            String sqlStatement = "select uiqf.*\n" + 
               "  from uniqueitemflag uiqf, flag f\n" +
               " where uiqf.flag_id = f.flag_id\n" +
               "   and uiqf.uniqueitem_id = ?\n" +
               "   and uiqf.flag_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem_ID);
            stmt.setLong(2, flagID);
			rs = stmt.executeQuery();
			if(rs.next())
				return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return false;
    }
    
	/**
	 * Inserts one row with the session user and the current time, leaving the treatment type
	 * unset. A duplicate key or any other failure goes to ExceptionHandlerServer.handle.
	 */
	@Override
	public void addUniqueItemFlagRA(Transaction trans,
			long uniqueItem_ID, long flagID, Date startDate, String freeTextItem)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
		try {
			String sqlStatement = "INSERT INTO UNIQUEITEMFLAG " +
							"(uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp) " +
							"VALUES (?, ?, ?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem_ID);
            stmt.setLong(2, flagID);
            stmt.setDate(3, startDate);
            stmt.setString(4, freeTextItem);
            stmt.setLong(5, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();	
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
	}
	
	/**
	 * Returns the start date of the item's row for the given automatic flag in the driver's string
	 * form, or null when there is none or on failure. With several matches, the first row is used.
	 */
	@Override
	public String getStartDateForUniqueItemAutomaticFlag(
			Transaction transaction, int automaticFlagID, long uniqueItemID)
			throws ServerArchipelException {
        Connection con     = transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select uif.startdate\n" + 
               "  from uniqueitemflag uif, flag f, automaticflag af \n" +
               " where uif.flag_id = f.flag_id \n" +
               "   and af.flag_id = f.flag_id \n" +
               "   and af.automaticflag_id =? \n" +
               "   and uif.uniqueitem_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, automaticFlagID);
            stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				String startDate = rs.getString(1);
				return startDate;
			}
		} catch (Exception exception) {
			ExceptionHandlerServer.handle(exception);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception exception) {
				ExceptionHandlerServer.handle(exception);
			}
		}
		return null;
	}
	
    /**
     * Method to access an ABSResourceBundle
     * @return ABSResourceBundle
     */
    private ABSResourceBundle getPutRemoveFlagsInBatchResourceBundle() {
        // Resource bundle for the batch put/remove texts and the save error message.
        return getResourceBundle("PutRemoveFlagsInBatch_Res");
    }
    
    
    /**
     * Lists item, flag and start date for items whose related customer is linked to the web user;
     * distinct removes duplicate rows. On failure it returns the rows read so far.
     */
    public List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(Transaction trans, long webUserId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ItemDispenseUIFlagDTO> uiFlags = new ArrayList<ItemDispenseUIFlagDTO>();
        try {
            String sqlStatement = "select distinct UIF.UNIQUEITEM_ID, UIF.FLAG_ID, UIF.STARTDATE \r\n" +
                "  from UNIQUEITEMFLAG UIF \r\n" + 
                " where UIF.UNIQUEITEM_ID in \r\n" + 
                "       (select UI.UNIQUEITEM_ID \r\n" + 
                "          from UNIQUEITEM UI \r\n" + 
                "         where UI.RELATEDCUSTOMER_ID in \r\n" + 
                "               (select W.CUSTOMER_ID \r\n" + 
                "                  from WEBUSERCUSTOMER W \r\n" +  
                "                 where W.WEBUSER_ID = ?))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserId);
            rs = stmt.executeQuery();
            while(rs.next()) {
            	ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
            	uiFlag.setUniqueItemId(rs.getLong(1));
            	uiFlag.setFlagId(rs.getLong(2));
            	// The start date is converted with ABSUtil.fromDateToLong for the DTO.
            	uiFlag.setRaisedDate(ABSUtil.fromDateToLong(rs.getDate(3)));
            	uiFlags.add(uiFlag);
            }
        } catch (Exception exception) {
            ExceptionHandlerServer.handle(exception);
        }
        finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }
        return uiFlags;
    }
    
}
