package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem{

    /**
     * Used to load each item's flags while the report rows are read.
     */
    private IPDUniqueItemFlag pdUniqueItemFlag;

    @Override
    public ArrayList getExpectedItemsForActiveOutscan(Transaction trans,
    		long productID, long sizeID, long customerID) 
    		throws ServerArchipelException {

    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		con = trans.getConnection();

    		long flagID = 0;
    		// When no flag is found, flagID stays 0, so the not-exists clause matches only flag
    		// rows with ID 0.
    		Flag flag = getAutoFlag(trans, 13);
    		if( flag != null ) { 
    			flagID = flag.getID();
    		}
    		String sqlStatement = 
    			"select a.uniqueitem_id, a.primaryid, b.activestocklocation_id, b.section, b.location from uniqueitem a, activestocklocation b " +
    			"where a.product_id = ? and a.sizedefinition_id = ? and a.activestocklocation_id = b.activestocklocation_id " +
    			"and not exists (select c.uniqueitem_id from uniqueitemflag c where  c.uniqueitem_id = a.uniqueitem_id and " +
    			"c.flag_id = ? and c.startdate <= ? )";
    		
    		// With a customer, only items tied to that customer qualify; without one, only items
    		// with no related customer qualify, with null treated as 0.
    		if( customerID > 0 ) {
    			sqlStatement += " and a.relatedcustomer_id = ? ";
    		}
    		else {
    			sqlStatement += " and nvl(a.relatedcustomer_id, 0) = 0 ";
    		}
    		// Results come back ordered by location priority, then section and location, so
    		// callers see the preferred pick order.
    		sqlStatement += " order by b.priority,b.section,b.location ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, productID);
    		stmt.setLong(2, sizeID);
    		stmt.setLong(3, flagID);
    		// Use current date as start date
    		stmt.setDate(4, new Date(System.currentTimeMillis()));
    		// The fifth placeholder exists only in the customer branch above, so it is bound under
    		// the same condition.
    		if( customerID > 0 ) {
    			stmt.setLong(5, customerID);    		
    		}

    		rs = stmt.executeQuery();

    		// The fetch size is only an initial capacity hint; the list still grows as rows are
    		// added.
    		ArrayList al = new ArrayList(rs.getFetchSize());

    		while (rs.next()) {
    			UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
    			ui.setPrimaryID(rs.getString(2));
    			
    			ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
    			ui.getActiveStockLocation().setSection(rs.getString(4));
    			ui.getActiveStockLocation().setLocation(rs.getString(5));
    			al.add(ui);
    		}
    		return al;
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
    	// Reached only when the exception handler returns instead of throwing; callers then get
    	// null rather than an empty list.
    	return null;
    }

    @Override
    public ArrayList getAllForResValuePerWearerReport(Transaction trans,
    		String natAccountCode, String chainCode, long masterAccountID, long debtorID,
    		long minCustNo, long maxCustNo,
    		boolean allDepartments,long minDepartment, long maxDepartment, 
    		boolean allWearers,long minWearer, long maxWearer,
    		boolean allEmployments,int minEmployment, int maxEmployment,  
    		boolean allFunctions,String minFunction, String maxFunction,
    		boolean allProducts,String minProduct, String maxProduct,
    		boolean allFinishing,String minFinishing, String maxFinishing, 
    		boolean allFlags, String minFlag, String maxFlag,
    		boolean onlyInactiveWearers) 
    throws ServerArchipelException {

    	Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		con = trans.getConnection();

				// Required select statement parts
				String sqlTables =
					"UNIQUEITEM             UI,\n" +
    			"       UNIQUEITEMNONPOOL      UINP,\n" +
    			"       UNIQUEITEMFIXEDINFO    UIF,\n" +
    			"       WEAREREMPLOYMENT       WE,\n" +
    			"       WEARER                 W\n";

				// Where statement
				String sqlWhere = 
					"WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
					"   AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n" +
    			"   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
    			"   AND WE.WEARER_ID = W.WEARER_ID\n" +
    			"   AND W.CUSTOMER_ID IN (SELECT CUSTOMER.CUSTOMER_ID\n" +
    			"           FROM CUSTOMER CUSTOMER\n";

				// Customer selection: national account, chain, master account or debtor
				String sqlSelection = "";
				if( natAccountCode != null ) {
					sqlSelection = " WHERE CUSTOMER.NATIONALACCOUNT_ID =\n" +
					"       (SELECT NA.NATIONALACCOUNT_ID\n" +
					"          FROM NATIONALACCOUNT NA\n" +
					"         WHERE NA.CODE = ?)"; 
				}
				else if( chainCode != null) {
					sqlSelection = " WHERE CUSTOMER.CHAIN_ID =\n" +
					"       (SELECT CH.CHAIN_ID FROM CHAIN CH WHERE CH.CODE = ?)";
				}
				else if( masterAccountID > 0 ) {
					sqlSelection = " WHERE CUSTOMER.MASTERACCOUNT_ID =\n" +
						"       (SELECT CUST.MASTERACCOUNT_ID\n" +
						"          FROM CUSTOMER CUST\n" +
						"         WHERE CUST.CUSTOMERNUMBER = ?)"; 
				}
				else if( debtorID > 0 ) {
					sqlSelection = " WHERE CUSTOMER.DEBTOR_ID =\n" +
							"       (SELECT CUST.DEBTOR_ID\n" +
							"          FROM CUSTOMER CUST\n" +
							"         WHERE CUST.CUSTOMERNUMBER = ?)"; 
				}
				// Each appended fragment closes the customer subquery with ")", so exactly one of
				// these two branches must run after the selection fragment is chosen.
				if( maxCustNo <= 0 )
					sqlSelection += " WHERE CUSTOMER.CUSTOMERNUMBER >= ? AND CUSTOMER.CUSTOMERNUMBER <= ? )";
				else
					sqlSelection += " AND CUSTOMER.CUSTOMERNUMBER >= ? AND CUSTOMER.CUSTOMERNUMBER <= ? )";

    		sqlWhere += sqlSelection;
    		// Order by
				String sqlOrder = 
					"ORDER BY UI.PRODUCT_ID,\n" +
					"          UI.SIZEDEFINITION_ID,\n" +
					"          UI.FINISHINGMETHOD_ID\n";

				// Each optional filter adds its table to sqlTables and its join plus a ">= ? and
				// <= ?" range to sqlWhere, so both strings must change together.
				if( ! allDepartments ) {
					sqlTables  += ",department f,distributionpoint dip ";
					sqlWhere +=  "and we.distributionpoint_id = dip.distributionpoint_id " +
					"and dip.department_id = f.department_id and f.departmentnumber >= ? and f.departmentnumber <= ? ";
				}					
				if( ! allWearers )
					sqlWhere += " and w.wearernumber >= ? and w.wearernumber <= ? ";

				if( ! allEmployments )
					sqlWhere += "and we.sequencenumber >= ? and we.sequencenumber <= ? ";

				if( ! allFunctions ) {
					sqlTables = sqlTables + ",wearerfunction g ";
					sqlWhere = sqlWhere + "and we.wearerfunction_id = g.wearerfunction_id and g.code >= ? and g.code <= ? ";
				}
				if( ! allProducts ) {
					sqlTables += ",product p ";
					sqlWhere += "and ui.product_id = p.product_id and p.code >= ? and p.code <= ? ";
				}
				if( ! allFinishing ) {
					sqlTables += ",finishingmethod fin ";
					sqlWhere += "and ui.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
				}
				// Joining uniqueitemflag can return one row per matching flag; the DISTINCT in the
				// select keeps each unique item once.
				if( ! allFlags ) {
					sqlTables += ",uniqueitemflag i, flag j ";
					sqlWhere += " and ui.uniqueitem_id = i.uniqueitem_id and i.flag_id = j.flag_id and j.code >= ? and j.code <= ?";
				}
				// A wearer counts as inactive when today is before its active date or after its
				// inactive date; the same current date is bound to both placeholders.
				if( onlyInactiveWearers ) {
					sqlWhere += " and (w.dateactive > ? or w.dateinactive < ? ) ";
				}

    		// The column order here fixes the read order in the result loop below, which advances
    		// idx one column at a time.
    		String sqlStatement = 
    			"SELECT DISTINCT UI.UNIQUEITEM_ID,\n" +
    			"                UI.PRODUCT_ID,\n" +
    			"                UI.SIZEDEFINITION_ID,\n" +
    			"                UI.FINISHINGMETHOD_ID,\n" +
    			"                UI.WASHESTOTAL,\n" +
    			"                UIF.DAYSINCIRCPREVISSUE,\n" +
    			"                UIF.LASTISSUEDATE,\n" +
    			"                UI.RESIDUALVALUE,\n" +
    			"                UI.RESIDUALVALUEAMOUNT,\n" +
    			"                UIF.ENDDATEFULLRENT,\n" +
    			"                UIF.FIRSTISSUEDATE," +
    			"                W.CUSTOMER_ID " + 
    			"                FROM " + sqlTables + sqlWhere + sqlOrder;

    		stmt = con.prepareStatement(sqlStatement);

				// Placeholders are bound in the same order their SQL fragments were appended
				// above; adding or reordering a filter means moving its binding to the matching
				// position.
				int index = 1;
    		if( natAccountCode != null)
    			stmt.setString(index++, natAccountCode);

				if( chainCode != null)
					stmt.setString(index++, chainCode);

				if( masterAccountID > 0 )
					stmt.setLong(index++, masterAccountID);

				if( debtorID > 0 )
					stmt.setLong(index++, debtorID);
				
				stmt.setLong(index++, minCustNo);
				if( maxCustNo > 0 )
					stmt.setLong(index++, maxCustNo);
				else if( minCustNo > 0 )
					stmt.setLong(index++, minCustNo);

				if( ! allDepartments ) {
					stmt.setLong(index++, minDepartment);
					stmt.setLong(index++, maxDepartment);
				}

				if( ! allWearers ) {
					stmt.setLong(index++, minWearer);
					stmt.setLong(index++, maxWearer);
				}

				if( ! allEmployments ) {
					stmt.setInt(index++, minEmployment);
					stmt.setInt(index++, maxEmployment);
				}
				if( ! allFunctions) {
					stmt.setString(index++, minFunction);
					stmt.setString(index++, maxFunction);
				}
				if( ! allProducts) {
					stmt.setString(index++, minProduct);
					stmt.setString(index++, maxProduct);
				}
				if( ! allFinishing) {
					stmt.setString(index++, minFinishing);
					stmt.setString(index++, maxFinishing);
				}
				if( ! allFlags ) {
					stmt.setString(index++, minFlag);
					stmt.setString(index++, maxFlag);
				}
				if( onlyInactiveWearers ) {
					stmt.setDate(index++, new Date(System.currentTimeMillis()));
					stmt.setDate(index++, new Date(System.currentTimeMillis()));
				}

    		rs = stmt.executeQuery();
    		ArrayList al = new ArrayList(rs.getFetchSize());

    		while (rs.next()) {

    			int idx = 1;
    			UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(idx++));
    			ui.setProduct(new Product(rs.getLong(idx++))); 
    			ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++))); 
    			ui.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
    			ui.setWashesTotal(rs.getInt(idx++));
    			ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
    			ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(idx++));
    			ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(idx++));
    			// Load unique item flags
    			ui.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(trans, ui.getID(), true));
					// Empty employment and wearer objects are created only so the customer ID from
					// the last column has somewhere to go.
					ui.setWearerEmployment(new WearerEmployment());
					ui.getWearerEmployment().setWearer(new Wearer());

					ui.setResidualValue(rs.getDouble(idx++));
					ui.setResidualValueAmount(rs.getDouble(idx++));
    			ui.getUniqueItemFixedInfo().setEndDateFullRent(rs.getDate(idx++));
    			ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(idx++));

					ui.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));

    			al.add(ui);
    		}
    		return al;
    	}
    	catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	}
    	finally {
    		DbUtils.close(rs, stmt);
    	}
    	// Reached only when the exception handler returns instead of throwing; callers then get
    	// null rather than an empty list.
    	return null;
    }
    
    @Override
    public ArrayList getLeaseGarmentsToInvoice(Transaction trans, long customerID, long productID, long sizeDefID, long finMethodID ) 
    throws ServerArchipelException {


    	Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      ArrayList al = new ArrayList();

      int noOfLostItems = 0;
      double residualValueAmount = 0.0;
      
    	try { 
    		// A size equal to the star size acts as a wildcard: the size condition is left out of
    		// the SQL and its placeholder is not bound.
    		long sizeStarID = getSizeStarID(trans);
    		
    		String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), A.RESIDUALVALUEAMOUNT," +
    			" A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID " +
    			" from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D " +
    			"where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and A.STATUS_ID = ? " +
    			"and A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND " +
    			"B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and C.WEARER_ID = D.WEARER_ID " +
    			"AND D.CUSTOMER_ID = ? and A.PRODUCT_ID = ? and " + 
    			(sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "") + "A.FINISHINGMETHOD_ID = ? " +
    			"group by A.RESIDUALVALUEAMOUNT, C.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, " +
    			"A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID ";   

    		stmt = con.prepareStatement(sqlStatement);

    		int index = 1;
    		// This binds the POOLITEM value that selects the items this method counts; the
    		// NON-garment variant binds 1 instead.
    		stmt.setInt(index++, 2); 
    		stmt.setLong(index++, getStatusInCirculationID());  
    		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
    		stmt.setLong(index++, customerID);
    		stmt.setLong(index++, productID);
    		if (sizeDefID != sizeStarID) {
    			stmt.setLong(index++, sizeDefID);
    		}
    		stmt.setLong(index++, finMethodID);
    		rs = stmt.executeQuery();
 
    		// Each row is one group of residual value and wearer employment; only groups with at
    		// least one item and a positive residual value are returned.
    		while( rs.next() ) {
					// First is count
					noOfLostItems = rs.getInt(1);
					// Second is residual value
					residualValueAmount = rs.getDouble(2);
					// Each returned entry is a two-element list of count and residual value, for
					// example [3, 12.5] for three items worth 12.5 each.
					if( noOfLostItems > 0 && residualValueAmount > 0.0 ) {
						ArrayList lostLeaseInfo = new ArrayList();
						lostLeaseInfo.add(Integer.valueOf(noOfLostItems));
						lostLeaseInfo.add(Double.valueOf(residualValueAmount));
						al.add(lostLeaseInfo);
					}
    		}
     }
     catch(Exception e) {
       ExceptionHandlerServer.handle(e);
     }
     finally {
       DbUtils.close(rs, stmt);
     }
     // Unlike the report methods, this returns the list even after a handled exception, possibly
     // empty or partly filled.
     return al;
    }

    @Override
    public void updateResidualValueForLease(Transaction trans, int itemType, long customerID, 
    		long productID, long sizeDefID, long finMethodID)
      throws ServerArchipelException {

    	Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	// The star size is looked up before the try block, so a failure here is not passed to the
    	// exception handler.
    	long sizeStarID = getSizeStarID(trans);
    	try {
    		String sqlStatement = "update UNIQUEITEM set RESIDUALVALUEAMOUNT = ?, RESIDUALVALUE = ?, " +
    		"CUSTOMEROWNED = ?, " +
    		"    LEASEWEEKS = ?, " +
    		"     systemuser_id = ?, timestamp = ? " +
    		"where UNIQUEITEM_ID IN  " ;
    		// itemType decides which subquery is appended and is also bound as the POOLITEM value;
    		// any other value leaves the statement ending at "IN".
    		if( itemType == 2 ) {
    			sqlStatement +=	"( SELECT a.UNIQUEITEM_ID " +
    			"from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, " +
    			"WEARER D " +
    			"where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and " +
    			"A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and " +
    			"A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND " +
    			"B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and " +
    			"C.WEARER_ID = D.WEARER_ID AND D.CUSTOMER_ID = ? and " +
    			"A.PRODUCT_ID = ? and " + 
    			(sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "") + 
    			"A.FINISHINGMETHOD_ID = ? " +
    			" ) "; 
    		}
    		else if( itemType == 1 ) {
    			sqlStatement +=	"( SELECT a.UNIQUEITEM_ID " +
    			"from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D " +
    			"where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and " +
    			"A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and " +
    			"A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and " +
    			"A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and " +
    			"E.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and " +
    			"A.PRODUCT_ID = ? and " + 
    			(sizeDefID != sizeStarID ? "  A.SIZEDEFINITION_ID = ? and " : "") + 
    			"A.FINISHINGMETHOD_ID = ? " +
    			" ) "; 
    		}
    		stmt = con.prepareStatement(sqlStatement);

    		int index = 1;
    		// Setting residual value to zero, marking the item customer-owned and clearing lease
    		// weeks removes it from the lease queries above, which require LEASEWEEKS IS NOT NULL.
    		stmt.setDouble(index++, 0);
    		stmt.setLong(index++, 0);
    		stmt.setString(index++, "Y");
    		stmt.setNull(index++, Types.NUMERIC);
    		stmt.setLong(index++, trans.getSysUserID());
    		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    		// From here on the bindings follow the subquery's placeholders, including the optional
    		// size one.
    		stmt.setInt(index++, itemType);
    		stmt.setLong(index++, getStatusInCirculationID());
    		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
    		stmt.setLong(index++, customerID);
    		stmt.setLong(index++, productID);
    		if (sizeDefID != sizeStarID) {
    			stmt.setLong(index++, sizeDefID);
    		}
    		stmt.setLong(index++, finMethodID);
    		stmt.executeUpdate();

    	}
    	catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    	finally {
    		// Closing errors are handled separately so they do not mask or skip handling of the
    		// main exception.
    		try {
    			DbUtils.close(stmt);
    		} 
    		catch (Exception e) {
    			ExceptionHandlerServer.handle(e);
    		}
    	}
    }

    @Override
    public ArrayList getLeaseNONGarmentsToInvoice(Transaction trans, long customerID, long productID, long sizeDefID, long finMethodID ) 
    throws ServerArchipelException {

    	Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      ArrayList al = new ArrayList();

      int noOfLostItems = 0;
      double residualValueAmount = 0.0;
      // The in-circulation status is looked up before the try block, unlike the garment variant,
      // so a failure here is not handled here.
      long statusIDInCirc = getStatusInCirculationID();
      
    	try {
    		long sizeStarID = getSizeStarID(trans);
    		
    		
    		String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), A.RESIDUALVALUEAMOUNT, " + 
    		" A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID  " +
    		"from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D " +
    		"where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and " +
    		"A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and " +
    		"A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and " +
    		"A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and " +
    		"E.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and " +
    		"A.PRODUCT_ID = ? and  " +
    		(sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "" ) + 
    		"A.FINISHINGMETHOD_ID = ? " +
    		"group by A.RESIDUALVALUEAMOUNT, A.PRODUCT_ID , A.SIZEDEFINITION_ID , " +
    		"C.WEAREREMPLOYMENT_ID  " ;

    		stmt = con.prepareStatement(sqlStatement);

    		int index = 1;
    		// This binds the POOLITEM value for the items this method counts; the garment variant
    		// binds 2.
    		stmt.setInt(index++, 1); 
    		stmt.setLong(index++, statusIDInCirc);
    		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
    		stmt.setLong(index++, customerID);
    		stmt.setLong(index++, productID);
    		if (sizeDefID != sizeStarID) {
    			stmt.setLong(index++, sizeDefID);
    		}
    		stmt.setLong(index++, finMethodID);
    		rs = stmt.executeQuery();

    		// Each row is counted as in the garment variant: only groups with a positive count and
    		// residual value are returned.
    		while( rs.next() ) {
					// First is count
					noOfLostItems = rs.getInt(1);
					// Second is residual value
					residualValueAmount = rs.getDouble(2);
					if( noOfLostItems > 0 && residualValueAmount > 0.0 ) {
						ArrayList lostLeaseInfo = new ArrayList();
						lostLeaseInfo.add(Integer.valueOf(noOfLostItems));
						lostLeaseInfo.add(Double.valueOf(residualValueAmount));
						al.add(lostLeaseInfo);
					}
    		}
     }
     catch(Exception e) {
       ExceptionHandlerServer.handle(e);
     }
     finally {
       DbUtils.close(rs, stmt);
     }
     // The list is returned even after a handled exception, so an empty result does not show
     // whether the query ran.
     return al;
    }
}
