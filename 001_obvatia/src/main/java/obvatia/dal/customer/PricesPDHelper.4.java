package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDCustomerMinResValueAmount;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDEmblemTemplatePrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

/** 
 * Implementation for IPricesPDHelper for Oracle Platform. Supervising PersistenceDelegate for all prices and discounts related transactions.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {
	
	/**
	 * IPersistenceDelegate to be used for GeneralPriceList classes
	 */
	private IPDGeneralPriceList pdGeneralPriceList;
   
	/**
	 * IPersistenceDelegate to be used for GeneralDiscountList classes
	 */
	private IPDGeneralDiscountList pdGeneralDiscountList;

	/**
	 * IPersistenceDelegate to be used for CustomerWashPrice classes
	 */
	private IPDCustomerWashPrice pdCustomerWashPrice;

	/**
	 * IPersistenceDelegate to be used for CustomerRentPrice classes
	 */
	private IPDCustomerRentPrice pdCustomerRentPrice;
	
	/**
	 * IPersistenceDelegate to be used for CustomerReplacementPrice classes
	 */
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	
	/**
	 * IPersistenceDelegate to be used for CustomerSalesPrice classes
	 */
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	
	/**
	 * IPersistenceDelegate to be used for CustomerWeightPrice classes
	 */
	private IPDCustomerWeightPrice pdCustomerWeightPrice;

	/**
	 * PersistenceDelegate to be used for CustomerWashDiscount classes
	 */
	private IPDCustomerWashDiscount pdCustomerWashDiscount;

	/**
	 * PersistenceDelegate to be used for CustomerRentDiscount classes
	 */
	private IPDCustomerRentDiscount pdCustomerRentDiscount;
	
	/**
	 * PersistenceDelegate to be used for CustomerWeightDiscount classes
	 */
	private IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	
	/**
	 * PersistenceDelegate to be used for EmblemTemplateLinePrice classes
	 */
	private IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
	
	/**
	 * PersistenceDelegate to be used for EmblemTemplatePrice classes
	 */
	private IPDEmblemTemplatePrice pdEmblemTemplatePrice;
	
	     

    /**
     * PersistenceDelegate to be used for CustomerImageCarePrice classes
     */
    private IPDCustomerImageCarePrice pdCustomerImageCarePrice;

    /**
     * PersistenceDelegate to be used for CustomerEasyCarePrice classes
     */
    private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
    
    /**
     * PersistenceDelegate to be used for PLPCInsurancePrice classes
     */
    private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
    
    /**
     * PersistenceDelegate to be used for CustomerSpecialChargePrice classes
     */
    private IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
    
	/**
	 * PersistenceDelegate that keeps call for CustomerResidentialRentPrice classes
	 */
	private IPDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
	

	/**
	 * PersistenceDelegate that keeps call for ProductListPerCustomer classes
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	
	private IPDCustomerMinResValueAmount pdCustomerMinResValueAmount;
	
	private boolean hasPriceRatification;
	
	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#deleteCustomerDiscount(obvatia.dal.Transaction, int, obvatia.bl.customer.GenericDiscount)
	 */
	@Override
	public void deleteCustomerDiscount(Transaction trans, int priceType, GenericDiscount discount) throws ServerArchipelException {
		// Only types 1, 2 and 5 have a discount delegate. Any other type gives a null delegate
		// here.
		IPersistenceDelegate pd = getDiscountPDForType (priceType);
		pd.remove (trans, discount.getID());
	}

	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#getSpecificPriceListPriorities (obvatia.dal.Transaction, long, java.sql.Date)
	 */
	@Override
	public Hashtable getSpecificPriceListPriorities (Transaction trans, long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities (trans, customerID, date, true);
	}

	
	/* (non-Javadoc)
	 * @see obvatia.dal.customer.IPricesPDHelper#getSpecificDiscountListPriorities (obvatia.dal.Transaction, long, java.sql.Date)
	 */
	@Override
	public Hashtable getSpecificDiscountListPriorities (Transaction trans, long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities (trans, customerID, date, false);
	}

	
	/**
	 * Searches for ProductListPerCustomer object in order to find first relative price for the given product and customer.<br>
	 * If no finishing method is found (meaning that the given customer-product pair is not defined) or no price is found (meaning not defined), -999 returned.
	 * @param trans
	 * @param customerID
	 * @param productID
	 * @param date
	 * @return Price for the given customer, product and current date
	 * @throws ServerArchipelException
	 */
	@Override
	public double findCustomerProductPrice (Transaction trans, long customerID, long productID, Date date) throws ServerArchipelException {
		// Returns -1 when the customer has no finishing method for the product on that date. That
		// case maps to the -999 result.
		long finishingMethodID = pdProductListPerCustomer.getFirstFinishingMethodForProduct (trans, customerID, productID, date, 3, true);
		if (finishingMethodID==-1) return -999;
		
		ProductListPerCustomer plpc = new ProductListPerCustomer ();
		plpc.setCustomer (new Customer (customerID));
		plpc.setProduct (new Product (productID));
		plpc.setSizeDefinition (new SizeDefinition (getSpecialSizeStarID())); // get the privileged ID of special SizeDefinition "STAR"
		plpc.setFinishingMethod (new FinishingMethod (finishingMethodID));
		plpc.setBillingMethod (1);
		plpc.setChangesPerWeek (false);
		// Looks up a rent price (type 2) for the star size, billing method 1 and no weekly
		// changes. A missing price also gives -999, so callers cannot tell the two misses apart.
		GenericPrice gp = findPrice (trans, 2, plpc, date);
		if (gp==null) return -999;
		
		return gp.getPrice();
	}
	
	
	/**
	 * Extracting PriceLists' and DiscountLists' priorities currently active for a Customer, based on flag parameter.<br>
	 * Priorities are retreived as a Hashtable, which is keyed with PriceType and whose values are the priorities of lists for that type.<br>
	 * null value returned in case of an exception
	 * @param trans
	 * @param customerID
	 * @param date
	 * @param price true for price lists, false for discount lists
	 * @return priorities of existing lists
	 * @throws ServerArchipelException
	 */
	private Hashtable getSpecificListPriorities (Transaction trans, long customerID, Date date, boolean price) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hashtable = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select distinct PRICETYPE, PRIORITY from " + text + "LISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and " +
				"nvl(GENERAL" + text + "LIST_ID, 0) = 0 and " +
				"DATEACTIVE <= ? and " +
				"DATEINACTIVE >= ? " ;
			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setDate (2, date);
			stmt.setDate (3, date);
			rs = stmt.executeQuery ();
			hashtable = new Hashtable();
			while (rs.next ()) {
				// Keys are price types. If a type has several distinct priorities, the row read
				// last overwrites the earlier ones.
				hashtable.put (rs.getInt (1), rs.getInt (2));
			}
		}
		catch (Exception ex) {
			// If the handler returns instead of throwing, the result is null when the failure
			// happened before the table was created, or a partly filled table otherwise.
			ExceptionHandlerServer.handle (ex); 
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return hashtable;
	}
	
	
	
	/**
	 * Chooses the delegate responsible for the prices of the given price type.<br>
	 * null returned for an unknown price type.
	 */
	private IPersistenceDelegate getPricePDForType (int priceType) {
		IPersistenceDelegate pd = null;
		
		switch (priceType) {
			case 1 :
			case 100 :
			// Types 1, 100 and 105 share the wash price delegate.
			case 105 : pd = (IPersistenceDelegate) pdCustomerWashPrice; break;
			case 2 :
			// Types 2 and 104 share the rent price delegate.
			case 104 : pd = (IPersistenceDelegate) pdCustomerRentPrice; break;
			case 3 : pd = (IPersistenceDelegate) pdCustomerReplacementPrice; break;
			case 4 : pd = (IPersistenceDelegate) pdCustomerSalesPrice; break;
			case 5 : pd = (IPersistenceDelegate) pdCustomerWeightPrice; break;
			case 7 : pd = (IPersistenceDelegate) pdEmblemTemplateLinePrice; break;
			case 8 : pd = (IPersistenceDelegate) pdEmblemTemplatePrice; break;
			case 9 : 
				
				// The order is image care, then easy care, then insurance. The first variant that
				// applies wins, and if none applies, the case falls through to type 10.
				if (hasImageCare())
					return (IPersistenceDelegate) pdCustomerImageCarePrice; 
				else
					if (hasEasyCare())
						return (IPersistenceDelegate) pdCustomerEasyCarePrice;
					else
						if (hasCustomerInsurancePriceProduct ())
							return (IPersistenceDelegate) pdPLPCInsurancePrice;
				// none of the insurance variants applies: falls through to the special charge delegate
			case 10 : return (IPersistenceDelegate) pdCustomerSpecialChargePrice; 
			case 106 :
				return (IPersistenceDelegate) pdCustomerResidentialRentPrice;
			case 108 : return (IPersistenceDelegate) pdCustomerMinResValueAmount;
		}
		// Unknown types leave pd null.
		return pd;
	}



	/**
	 * Chooses the delegate responsible for the discounts of the given price type.<br>
	 * null returned for a price type without discounts.
	 */
	private IPersistenceDelegate getDiscountPDForType (int priceType) {
		IPersistenceDelegate pd = null;
		
		switch (priceType) {
			// Type 100 is not mapped here, unlike in the price switch.
			case 1 : pd = (IPersistenceDelegate) pdCustomerWashDiscount; break;
			case 2 : pd = (IPersistenceDelegate) pdCustomerRentDiscount; break;
			case 5 : pd = (IPersistenceDelegate) pdCustomerWeightDiscount; break;
		}
		return pd;
	}



	/**
	 * Implementation for IPricesPDHelper.getAllActivePriceLists(Transaction, Customer, int, Date, boolean).
	 */
	@Override
	public ArrayList getAllActivePriceLists (Transaction trans, Customer customer, int priceType, Date date,
		boolean price) throws ServerArchipelException {
		if (customer==null) return null;
		// Price type 100 shares the list rows of type 1.
		if (priceType==100) priceType = 1;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList alist = null;
		String sqlStatement = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			sqlStatement = "select " + text + "LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL" + 
				text + "LIST_ID " +
				"from " + text + "LISTPERCUSTOMER " +
				"where CUSTOMER_ID = ? and " +
				"PRICETYPE = ? and " +
				"DATEACTIVE <= ? and " +
				"DATEINACTIVE >= ? " +
				"order by PRIORITY asc";
			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, customer.getID());
			stmt.setInt (2, priceType);
			stmt.setDate (3, date);
			stmt.setDate (4, date);
			rs = stmt.executeQuery ();
			// The fetch size only sets the initial capacity and does not limit how many rows are
			// read.
			alist = new ArrayList (rs.getFetchSize());
			while (rs.next ()) {
				if (price) {
					PriceListPerCustomer priceList = new PriceListPerCustomer (rs.getLong(1), (short)priceType,
						rs.getShort (2), rs.getDate (3), rs.getDate (4), customer);
					long generalListID = rs.getLong (5);
					// A linked general price list counts only when its id is greater than zero.
					// Such a list is kept only if it is active; lists with no link are always
					// kept.
					if (!rs.wasNull() && generalListID>0) {
						priceList.setGeneralPriceList (new GeneralPriceList (generalListID));
						pdGeneralPriceList.loadInfo (trans, priceList.getGeneralPriceList());
						if (priceList.getGeneralPriceList().isActive())
							alist.add (priceList);
					}
					else alist.add (priceList);
				}
				else {
					DiscountListPerCustomer discountList = new DiscountListPerCustomer (rs.getLong(1), (short)priceType,
						rs.getShort (2), rs.getDate (3), rs.getDate (4), customer);
					long generalListID = rs.getLong (5);
					// For discounts any non-null general list id counts as a link, including zero.
					// The list is kept only if that general list is active.
					if (!rs.wasNull()) {
						discountList.setGeneralDiscountList (new GeneralDiscountList (generalListID));
						pdGeneralDiscountList.loadInfo (trans, discountList.getGeneralDiscountList());
						if (discountList.getGeneralDiscountList().isActive())
							alist.add (discountList);
					}
					else alist.add (discountList);
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return alist;
	}
	
	
	/**
	 * find the customer's weight prices/discounts covering the date range given
	 * @param trans
	 * @param weighCategPerCustomer
	 * @param date
	 * @param price 
	 * @param endDate 
	 * @return 
	 * @throws ServerArchipelException
	 */
	private ArrayList findCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		// Restricts to rows starting on or before endDate.
		return findCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, true, endDate);
	}
	
	
	/**
	 * get the latest weight price/discount <u>prior</u> to the date given
	 * @param trans
	 * @param weighCategPerCustomer
	 * @param date
	 * @param price 
	 * @return 
	 * @throws ServerArchipelException
	 */
	private PersistentObject findCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price) throws ServerArchipelException {
		// Always searches prior to date, so only the newest row not after date is returned.
		return findCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, true);
	}
	
	
	private PreparedStatement selectCustomerWeightPriceDiscount (Transaction trans,
		WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, boolean soil)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select CUSTOMERWEIGHT" + text + "_ID, " + text + ", " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				" , CREATIONUSER_ID " + "\n" +
				" , CREATIONTIMESTAMP " + "\n" +
				((hasPriceRatification())?" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"") +
				"from CUSTOMERWEIGHT" + text + " " +
				"where WEIGHINGCATEGPERCUSTOMER_ID = ? ";
			// Without this filter the newest row is returned regardless of date.
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "and SOIL = ? ";
			// Newest start date first, so the first row is the latest version.
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement (sqlStatement);
			// The parameter order must follow the placeholders: category id, then the optional
			// date, then the soil flag.
			int i=1;
			stmt.setLong (i++, weighCategPerCustomer.getID());
			if (searchPriorTo)
				stmt.setDate (i++, date);
			// SOIL is stored as 'Y' or 'N'.
			stmt.setString (i++, soil ? "Y" : "N");
			return stmt;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		// Returns null when the statement could not be prepared.
		return null;
	}


	public PersistentObject findCustomerWeightPriceDiscount (Transaction trans, WeighingCategoryPerCustomer weighCategPerCustomer,
		Date date, boolean price, boolean searchPriorTo) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Only invoice methods 2 and 4 read the soil rows. Every other method reads the rows with
		// SOIL = 'N'.
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 ||
			weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			stmt = selectCustomerWeightPriceDiscount (trans, weighCategPerCustomer, date, price, searchPriorTo, soil);
			// Column indexes below follow the select list. Columns 6 and 7 are the creation
			// fields, and 8 to 10 exist only with ratification.
			rs = stmt.executeQuery ();
			// No matching row gives null, not an empty object.
			if (!rs.next ())
				return null;
			PersistentObject po = null;
			if (price) {
				if (hasPriceRatification())
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
						rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
				else
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
							weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
			} else {
				if (hasPriceRatification())
					po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
						rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); else				
				po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
			}
			// Columns 4 and 5 are the last editor and timestamp, which are set separately from the
			// constructor.
			po.setSystemUserID (rs.getLong (4));
			po.setTimestamp (rs.getTimestamp (5));
			return po;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return null;
	}
	
	
	public ArrayList findCustomerWeightPriceDiscount (Transaction trans, WeighingCategoryPerCustomer weighCategPerCustomer,
		Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 ||
			weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			// The upper bound of the query is endDate, not date. Date is used only as the stop
			// condition in the loop below.
			stmt = selectCustomerWeightPriceDiscount (trans, weighCategPerCustomer, endDate, price, searchPriorTo, soil);
			rs = stmt.executeQuery ();
			PersistentObject po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Rows arrive newest first. Discounts keep only the first row. Prices keep collecting
			// until the first row whose start date is strictly before date, so that row is the
			// price already in force when the range begins. For example, with rows starting 1 Mar,
			// 1 Feb and 1 Jan and a date of 15 Feb, the result is the 1 Mar and 1 Feb rows.
			while (rs.next() && !found) {
				dt = rs.getDate (3);
				if (price) {
					if (hasPriceRatification())
						po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), dt,
							weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
							rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					else							
					po = new CustomerWeightPrice (rs.getLong (1), rs.getDouble (2), dt,
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
					// A start date equal to date does not stop the loop, so the row before it is
					// also collected.
					if (ABSUtil.compareSQLDates (dt, date) < 0)
						found = true;
				} else {
					found = true;
					if (hasPriceRatification())
						po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), dt,
								weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7), 
								rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); else					
					po = new CustomerWeightDiscount (rs.getLong (1), rs.getDouble (2), dt,
						weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp (7));
				}
				po.setSystemUserID (rs.getLong (4));
				po.setTimestamp (rs.getTimestamp (5));
				result.add (po);
			}
			// An empty list means no row matched. Null is returned only after a handled failure.
			return result;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		return null;
	}



	/**
	 * get the latest general weight price/discount <u>prior</u> to the date given
	 * @param trans
	 * @param priceDiscountList
	 * @param weighCategPerCust
	 * @param date
	 * @param price
	 * @return the weight price or discount if found, otherwise null
	 * @throws ServerArchipelException
	 */
	private PersistentObject findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price) throws ServerArchipelException {
		// Searches prior to date and returns only the newest matching row.
		return findGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust, date, price, true); 
	}
	
	
	/**
	 * find the general weight prices/discounts for the date range given, without restricting to dates prior to it
	 * @param trans
	 * @param priceDiscountList
	 * @param weighCategPerCust
	 * @param date
	 * @param price
	 * @param endDate
	 * @return the weight prices or discounts found
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, Date endDate) throws ServerArchipelException {
		// Searches without the prior-to filter.
		return findGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust, date, price, false, endDate); 
	}
	
	
	private PreparedStatement selectGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, boolean soil)
		throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		try {
			String sqlStatement = "select GENERALWEIGHT" + text + "_ID, " + text + ", " +
				"STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALWEIGHT" + text + " " +
				"where GENERAL" + text + "LIST_ID = ? and " +
				"WEIGHINGCATEGORY_ID = ? and " +
				"SOIL = ? ";
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement (sqlStatement);
			// This statement puts the soil flag before the optional date, which is the reverse of
			// the customer query, to match its own placeholder order.
			int index = 1;
			stmt.setLong (index++, priceDiscountList.getID());
			// The general table is keyed by the weighing category itself, not by the customer's
			// category row.
			stmt.setLong (index++, weighCategPerCust.getWeighingCategory().getID());
			stmt.setString (index++, soil ? "Y" : "N");
			if (searchPriorTo)
				stmt.setDate (index++, date);
			return stmt;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex); //catchers will return null
		}
		return null;
	}


	public PersistentObject findGeneralWeightPriceDiscount (Transaction trans, PersistentObject priceDiscountList,
		WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo)
		throws ServerArchipelException 
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 ||
			weighCategPerCust.getInvoiceMethod() == 4;
		try {
			stmt = selectGeneralWeightPriceDiscount (trans, priceDiscountList, weighCategPerCust,
				date, price, searchPriorTo, soil);
			rs = stmt.executeQuery ();
			if (!rs.next ())
				return null;
			PersistentObject po = null;
			if (price) {
				// The list is cast by price flag, so priceDiscountList must be a general price
				// list when price is true and a general discount list otherwise.
				po = new GeneralWeightPrice (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
			}
			else {
				po = new GeneralWeightDiscount (rs.getLong (1), rs.getDouble (2), rs.getDate (3),
					weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);
			}
			po.setSystemUserID (rs.getLong (4));
			po.setTimestamp (rs.getTimestamp (5));
			return po;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally {
			DbUtils.close (rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return null;
	}


}
