package obvatia.dal.customer;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper extends obvatia.bl.MethodObject implements obvatia.dal.customer.IPricesPDHelper {
	ABSResourceBundle resServer=null;
	
	private Session session;

	private obvatia.bl.applicationaccess.PlantProcess plantProcess;

	private ArrayList findCustomerWashPrices(obvatia.dal.Transaction trans, 
		obvatia.bl.customer.ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result)
		throws obvatia.exceptions.ServerArchipelException {
		
		// Returns null, not an empty list, when COG is off for this entry or billing method is 1.
		// Callers must treat null as "no customer prices".
		if(!(plpc.isCOGEnabled(this.hasSsCogEnabled())) || plpc.getBillingMethod() == 1)
			return null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? "
				+ "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, plpc.getID());
			stmt.setDate(2, date);
				
			rs = stmt.executeQuery();
			
			// The incoming list is discarded, so prices collected by earlier calls do not affect
			// this one. The caller gets back a fresh list holding only customer wash prices.
			result = new java.util.ArrayList();
			
			while(rs.next()) {
				CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(1));
				crp.setPriceType(rs.getInt(2));
				crp.setPrice(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setProductListPerCustomer(plpc);
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));
				
				// Rows come newest first, so per price type only the latest price on or before the
				// date is kept. Later, older rows of a type already in the list are skipped.
				if(!this.isWashPriceFound(crp, result)) {
					crp.setPriority(priority);
					result.add(crp);
				}
			}
			
			return result;
		} catch (Exception e) {						
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}
	/*
	Workings: the same query is run for the exact size and finishing method, then with the
	special size, the special finishing method and both; per price type the first price found is kept
	*/
	private ArrayList findGeneralWashPrices(obvatia.dal.Transaction trans, 
		obvatia.bl.PersistentObject priceDiscountList, obvatia.bl.customer.ProductListPerCustomer plpc,
		java.sql.Date date, int priority, ArrayList result) 
		throws obvatia.exceptions.ServerArchipelException {
			
		if(!(plpc.isCOGEnabled(this.hasSsCogEnabled())))
			return null;
		
		// plantProcess, when set, takes precedence over the session's business unit. A null
		// plantProcess requires a session with a current business unit.
		obvatia.bl.plant.Plant plant = plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		int bill3PriceType = 0;	
		try {
			bill3PriceType = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");
		} catch (Exception ex) {
			// If the setting cannot be read, bill3PriceType stays 0, so findSplitPrice is false
			// and type 4 prices are excluded.
			obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		boolean findSplitPrice = (bill3PriceType != 0 && plpc.getPriceUsage() == 1);
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Unlike findCustomerWashPrices, this keeps the caller's list. A price type already
		// present, perhaps from a higher-priority source, blocks general prices of that type.
		if(result == null) {
			result = new ArrayList();
		}
		
		try {				
			String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and FINISHINGMETHOD_ID = ? and STARTDATE <= ? and PRICETYPE "
				+ (findSplitPrice ? "=" : " != ") + " ? " 
				+ "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			// Parameter 6 is bound only here and keeps the value 4 for all four runs, because
			// setters are not repeated below. Depending on findSplitPrice the clause either
			// matches type 4 only or excludes it.
			stmt.setInt(6, 4);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				// A price type found by an earlier, more specific search is never replaced by a
				// later one. With two types present, both may come from different searches.
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
				
			// The same statement is reused; only parameters 3 and 4 change between runs, while 1,
			// 2, 5 and 6 are rebound or kept as set.
			rs.close();
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, this.getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}			

			rs.close();

			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, this.getSpecialFinishingMethodID());
			stmt.setDate(5, date);
					
			rs = stmt.executeQuery();
			
			while(rs.next()) {			
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}

			rs.close();
			
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, this.getSpecialSizeStarID());
			stmt.setLong(4, this.getSpecialFinishingMethodID());
			stmt.setDate(5, date);
			
			rs = stmt.executeQuery();
											
			while(rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				
				if(!this.isWashPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}			
			return result;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
	}	
	/**
	 * A match means the same price type only; the price, date and source are not compared. A null
	 * list counts as empty.
	 */
	private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
		if(result == null)
			return false;
		java.util.Iterator it = result.iterator();
		while(it.hasNext()) {
			GenericWashPrice gwp1 = (GenericWashPrice)it.next();
			if(gwp1.getPriceType() == gwp.getPriceType())
				return true;
		}
		return false;
	}		
	/**
	 * Try to find a customerwashprice
	 * @param obvatia.dal.Transaction trans the database connection to use
	 * @param int priceType the type of price to search for
	 * @param long customerID the ID of the customer for whom to find the price
	 * @param long productID the ID of the product for which to find the price
	 * @param long sizeDefinitionID the ID of the size definition for which to find the price
	 * @param long finishingMethodID the ID of the finishing method for which to find the price
	 * @param java.sql.Date date the date as of which the price is to apply
	 * @param boolean searchPriorTo if true the price has to have a startdate <= date, if false the startdate
	 * 								is not restricted
	 * @param boolean searchAny if true and no price is found for the given size, try to find a price for SSTAR size
	 * @param boolean priceCOG selects the price type to search for when priceType is 4
	 * @param long plpcID if > -1, only this product list entry is searched
	 * @return the CustomerWashPrice found, or null if none is found
	 * @throws ServerArchipelException
	 */
	public GenericWashPrice findCustomerWashPrice(Transaction trans,
		int priceType,
		long customerID, 
		long productID, 
		long sizeDefinitionID, 
		long finishingMethodID,
		Date date,
		boolean searchPriorTo,
		boolean searchAny,
		boolean priceCOG,
		long plpcID)
		throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Price type 4 is resolved before binding: priceCOG true searches type 2, false type
			// 1. The returned price carries this resolved type, never 4.
			if(priceType == 4)
				priceType = priceCOG ? 2 : 1;
				
			Connection con = trans.getConnection();
				
			String sqlStatement =
				"select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
				"from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP " +
				"where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? " +
					"and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
					"and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID " +
					"and " + (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
					"CWP.PRICETYPE = ? ";
			
			if(searchPriorTo)
				sqlStatement += "and CWP.STARTDATE <= ? ";
			
			sqlStatement += "order by CWP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// With plpcID -1 or lower no placeholder exists, so skipping the bind keeps later
			// indexes correct.
			if(plpcID > -1)
				stmt.setLong(index++, plpcID);
			stmt.setInt(index++, priceType);
			if(searchPriorTo)
				stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			// Only the first row is used, which is the newest price because of the descending
			// order. With searchPriorTo false this can be a price starting after date.
			if(!rs.next()) {
				rs.close();
				if(!searchAny)
					return null;
				
				// The fallback swaps only the size for the SSTAR id; every other bind is repeated
				// in the same order so placeholders match.
				stmt.clearParameters();
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
				if(plpcID > -1)
					stmt.setLong(index++, plpcID);
				stmt.setInt(index++, priceType);
				if(searchPriorTo)
					stmt.setDate(index++, date);
				
				rs = stmt.executeQuery();
				
				if(!rs.next()) {
					return null;
				}	
			}
								
			CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
			cwp.setPrice(rs.getDouble(2));
			cwp.setStartDate(rs.getDate(3));
			cwp.setPriceType(priceType);
			cwp.setSystemUserID(rs.getLong(4));
			cwp.setTimestamp(rs.getTimestamp(5));
			cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
			
			return cwp;		
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}	
	}
	
	/*
	Workings: search the given size and finishing method first, then the SSTAR size,
	then the special finishing method, then both; the first price found is returned
	*/
	private GeneralWashPrice findGeneralWashPrice(obvatia.dal.Transaction trans, int priceType,
		obvatia.bl.customer.GeneralPriceList priceList, long productID, long sizeDefinitionID,
		long finishingMethodID, java.sql.Date date)
		throws obvatia.exceptions.ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {				
			// The fifth column tags each branch 1 to 4; ordering by it first and by STARTDATE
			// second makes the first row the newest price from the most specific branch that has
			// one. Only that first row is read, so moving a branch changes which price wins.
			String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				" UNION ALL select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4 " +
				"from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
					"and FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
				"order by 6 asc, 3 desc";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
				
			rs = stmt.executeQuery();
				
			// No row in any of the four branches gives null; callers cannot distinguish this from
			// a handled exception, which also returns null.
			if(!rs.next()) {				
				return null;
			}
				
			GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
			gwp.setPrice(rs.getDouble(2));
			gwp.setStartDate(rs.getDate(3));
			gwp.setProduct(new obvatia.bl.product.Product(productID));
			gwp.setSizeDefinition(new obvatia.bl.product.SizeDefinition(sizeDefinitionID));
			gwp.setFinishingMethod(new obvatia.bl.product.FinishingMethod(finishingMethodID));
			gwp.setGeneralPriceList(priceList);
			// The price type is taken from the argument, not the row, and product, size and
			// finishing method are the requested ids even when a wildcard row matched.
			gwp.setPriceType(priceType);
			gwp.setSystemUserID(rs.getLong(4));
			gwp.setTimestamp(rs.getTimestamp(5));
			
			return gwp;		
		} catch (Exception e) {					
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}
	}

	public GenericPrice findImageCarePrice(Transaction trans, long customerID, long productID,
			long sizeDefinitionID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			Connection con = trans.getConnection();
			String sqlStatement =
				"select  CP.PRICE \n"+
				"from CUSTOMERIMAGECAREPRICE CP\n"+
				"where CP.CUSTOMER_ID = ?\n"+
				"AND CP.PRODUCT_ID = ?\n"+
				"AND CP.SIZEDEFINITION_ID = ?\n"+
				"AND CP.STARTDATE <= ? \n"+
				"ORDER BY CP.STARTDATE DESC";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) {				
				return null;
			}	
			
			// The id -1 marks a price not tied to a stored row; only the price is filled.
			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}

	/**
	 * Finds the general insurance price as of a certain date for a combination of customer - product - size definition - finishing method
	 * 
	 * @param trans Transaction
	 * @param customerID Customer ID
	 * @param productID Product ID
	 * @param sizeDefinitionID Size definition ID
	 * @param finishingMethodID Finishing method ID
	 * @param date Date
	 * @return GenericPrice using GeneralPriceList object or null if no price found
	 * @throws ServerArchipelException
	 */
	private GenericPrice findGeneralInsurancePrice(Transaction trans, 
			long customerID, long productID, long sizeDefinitionID, 
			long finishingMethodID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			Connection con = trans.getConnection();
			String sqlStatement =
				"SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID \n" +
				"    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" + 
				"    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
				"    WHERE GPL.PRICETYPE = ? \n" + 
				"    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
				"    AND PRLPC.CUSTOMER_ID = ? \n" +
				"    AND GIP.PRODUCT_ID = ? \n" +
				"    AND GIP.SIZEDEFINITION_ID = ? \n" +
				"    AND GIP.FINISHINGMETHOD_ID = ? \n" +
				"    AND GIP.STARTDATE <= ? " +
				"    order by GIP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The price list type is bound as a long constant 9; this filters which customer price
			// lists are searched.
			stmt.setLong(index++, 9L);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if(!rs.next()) {				
				return null;
			}	
			
			// Only the newest matching row is read. If the customer has several lists of this
			// type, the newest start date across them wins.
			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
			return cp;
		} catch (Exception e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}
	public int getNoOfPricesOutsidePLPCLifespan(obvatia.dal.Transaction trans, obvatia.bl.customer.ProductListPerCustomer plpc,
		boolean rent) throws obvatia.exceptions.ServerArchipelException {
			
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = trans.getConnection();
			String sqlStatement = 
				"select count(*) from CUSTOMER" + (rent ? "RENT" : "WASH") + "PRICE CWP "
				+ "where CWP.PRODUCTLISTPERCUSTOMER_ID = ? and "
				+ "(CWP.STARTDATE < ? or CWP.STARTDATE > ?) ";
			stmt = con.prepareStatement(sqlStatement);		
			
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			// The count covers prices starting before the active date or after the inactive date.
			// If either date is null, comparison with it is never true in SQL, so that side adds
			// nothing.
			stmt.setDate(index++, plpc.getDateActive());
			stmt.setDate(index++, plpc.getDateInactive());
				
			rs = stmt.executeQuery();
				
			// count(*) always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {						
			ExceptionHandlerServer.handle(e);
			// Errors report 0, the same value as "no prices outside the lifespan".
			return 0;
		} finally {
			obvatia.dal.DbUtils.close(rs, stmt);
		}		
	}
	public long getAverageTurnoverOverLast26Weeks(obvatia.dal.Transaction trans, long customerID)
	throws obvatia.exceptions.ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		try {
			con = trans.getConnection();
			// Invoices with status type "IN" and code "2" delivered to the customer and dated
			// within the last 26 weeks up to today are summed.
			String sqlStatement = 
				"select sum(a.totalamountexclvat) from invoiceheader a, status s where a.status_id = s.status_id and s.statustype = ? and s.code = ? "
				+ "and a.invoicedate >= ? and a.invoicedate <= ? and a.deltocustomer_link_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setString(1, "IN");
			stmt.setString(2, "2");
			// The window is computed from the server clock at call time, and both ends are
			// inclusive.
			stmt.setDate(3, ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -26));
			stmt.setDate(4, new Date(System.currentTimeMillis()));
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return 0;
			// The sum is averaged per week over a fixed 26, even for newer customers. For example,
			// 13000.0 gives 500. No invoices give a SQL null sum, read as 0.0, so the result is 0.
			return Math.round(rs.getDouble(1)/26.0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
