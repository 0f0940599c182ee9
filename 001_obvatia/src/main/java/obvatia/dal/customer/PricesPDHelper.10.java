package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class PricesPDHelper
extends MethodObject
implements IPricesPDHelper
{
	private boolean hasUnderUse;

	/**
	 * Finds a rental price or discount (flavor), for a given product list and date.
	 * Returns the first object found
	 * @see CustomerRentPrice
	 * @see CustomerRentDiscount
	 * @param trans Transaction
	 * @param plpc ProductListPerCustomer
	 * @param date Date
	 * @param price boolean
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param exactMatchPLPC boolean
	 * @param orderStartDateDesc boolean
	 * @param exactMatchStartDate boolean
	 * @return PersistentObject
	 * @throws ServerArchipelException
	 */
	public PersistentObject findCustomerRentPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// The rent type depends on the under-use flag of this helper, so the flag must be set
		// before the search runs.
		int typeOfRent = plpc.getRentType(this.hasUnderUse());
		try {
			// The value -999 is passed through unchanged to the select for the remaining
			// criterion.
			stmt = this.selectCustomerRentPriceDiscount(trans, plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
			rs = stmt.executeQuery();

			PersistentObject po = null;

			while(rs.next())
			{
				// when an exact product list match is required, skip records of other product lists
				long plpcID = rs.getLong(6);
				// This filter is needed because the query can return rows of other product lists,
				// whose ID is in column 6.
				if(exactMatchPLPC && plpcID != plpc.getID()) continue;

				if(price)
				{
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));

					// keep the given product list, unless the record belongs to another one
					if(plpcID != plpc.getID())
					{
						crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					}
					else
					{
						crp.setProductListPerCustomer(plpc);
					}
					crp.setTypeOfRent((byte)typeOfRent);
					crp.setInvoiceFrequencyNumber(rs.getInt(8));
					crp.setCoefficient(rs.getDouble(9));
					po = crp;
				}
				else
				{
					CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));

					// keep the given product list, unless the record belongs to another one
					if(plpcID != plpc.getID())
					{
						crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					}
					else
					{
						crd.setProductListPerCustomer(plpc);
					}
					crd.setTypeOfRent((byte)typeOfRent);
					po = crd;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				// Only the first qualifying row in query order is returned, so the select's
				// ordering decides which price or discount wins.
				return po;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		// Null means that either no row qualified or an exception was handled.
		return null;
	}

	/**
	 * Finds rental prices or discounts (flavor), for a given product list and period.
	 * Returns a list of the objects with start dates up to the end date, down to the first one prior to the given date
	 * @see CustomerRentPrice
	 * @see CustomerRentDiscount
	 * @param trans Transaction
	 * @param plpc ProductListPerCustomer
	 * @param date Date
	 * @param price boolean
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param endDate Date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList findCustomerRentPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, Date endDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		int typeOfRent = plpc.getRentType(this.hasUnderUse());
		try {
			try {
				// The query runs against the end date in descending start-date order, so
				// collection starts with the latest record in the period.
				stmt = this.selectCustomerRentPriceDiscount(trans, plpc, endDate, price, searchPriorTo, searchAny, typeOfRent, true);
				rs = stmt.executeQuery();

				PersistentObject po = null;
				ArrayList result = new ArrayList();
				boolean found = false;

				while(rs.next() && !found)
				{
					if(price)
					{
						CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
						crp.setPrice(rs.getDouble(2));
						crp.setStartDate(rs.getDate(3));
						long plpcID = rs.getLong(6);
						if(plpcID != plpc.getID())
						{
							crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						}
						else
						{
							crp.setProductListPerCustomer(plpc);
						}
						crp.setTypeOfRent((byte)typeOfRent);
						crp.setInvoiceFrequencyNumber(rs.getInt(8));
						crp.setCoefficient(rs.getDouble(9));
						// we are using the && condition here, because we want to capture the first priceRecord that has a starting date prior to the date of the transaction
						if(ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0) found = true;
						po = crp;
					}
					else
					{
						// For discounts only the newest row is taken, unlike prices, which cover
						// the whole period.
						found = true;
						CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
						crd.setDiscount(rs.getDouble(2));
						crd.setStartDate(rs.getDate(3));
						long plpcID = rs.getLong(6);
						if(plpcID != plpc.getID())
						{
							crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
						}
						else
						{
							crd.setProductListPerCustomer(plpc);
						}

						crd.setTypeOfRent((byte)typeOfRent);
						po = crd;
					}

					po.setSystemUserID(rs.getLong(4));
					po.setTimestamp(rs.getTimestamp(5));

					result.add(po);
				}
				return result;
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		} finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception; an empty list means no records were found.
		return null;
	}

	private PreparedStatement selectGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;

		try {
		// search for generalPrice with productID, sizeDefinition1, FinishingMethod1
		String sqlStatement = "select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 1" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition2, FinishingMethod1
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 2" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition1, FinishingMethod2
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 3" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "   and CHANGESPERWEEK <= ? ") +
		// search for generalPrice with productID, sizeDefinition2, FinishingMethod2
		" UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 4" +
		" from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? "+
		(orderStartDateDesc ? " and STARTDATE <= ? " : (exactMatchStartDate ? " and STARTDATE = ? " : " "))+
		(!findBestFitPriceForGivenNoOfChanges ? (useSysSettingSetPricePerChange ? "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) " : "   and CHANGESPERWEEK = ? ") : "");
			if(!findBestFitPriceForGivenNoOfChanges)
			{
				// Each branch of the union is tagged 1 to 4 in column 7, so sorting on column 7
				// first puts the exact size and finishing combination ahead of the special size,
				// then the special finishing, then both special; start date only breaks ties
				// within one branch.
				sqlStatement += " order by 7 asc, 3 "+(orderStartDateDesc ? "desc " : "asc ")+(useSysSettingSetPricePerChange ? ", 6 desc" : "");
			}
			else
			{
				// there will be records that fullfill more than the giver noOfChanges -> e.g. size 1 and finishing 1 will fullfil if the price is for 3 changes, BUT same would be true for size 2 - finishing 1
				// so we need the best fitting price first and THEN the startDate
				sqlStatement += "   and CHANGESPERWEEK <= ? order by 7 asc, 6 desc,  3 "+(orderStartDateDesc ? "desc " : "asc ");
			}

			stmt = con.prepareStatement(sqlStatement);

			// Parameters must be bound in the same order as the placeholders of the four union
			// branches: price list, product, size, finishing, rent type, an optional date, then
			// changes per week. Adding a condition to one branch means adding a bind in every set.
			int index = 1;
			//first set, search for productID, sizeDefinition1, finishingmethod1 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++,  typeOfRent);
			// The date placeholder only exists when the query filters on start date, either up to
			// the date or exactly on it; binding it in any other case would shift every later
			// index.
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//second set, search for productID, sizeDefinition2, finishingMethod1 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//third set, search for productID, sizeDefinition1, finishingMethod2 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);

			//fourth set, search for productID, sizeDefinition2, finishingMethod2 and noOfChanges
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++,  typeOfRent);
			if(orderStartDateDesc || exactMatchStartDate)
			{
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, noOfChanges);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returning null here makes the caller fail on executeQuery, so that failure goes
			// through the caller's own exception handling as well.
			return null;
		}

		return stmt;
	}

	/**
	 * Finds the general price for a product, based on the changes per week
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param orderStartDateDesc boolean
	 * @return GeneralRentPrice
	 * @throws ServerArchipelException
	 */
	private GeneralRentPrice findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc)
	throws ServerArchipelException
	{

		return findGeneralCWPrice( trans,  typeOfRent,  noOfChanges,  priceList,  productID,  sizeDefinitionID,  finishingMethodID,  date,  orderStartDateDesc, false, false, false);
	}
	/**
	 * Finds the general price for a product, based on the changes per week
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param orderStartDateDesc boolean
	 * @param findBestFitPriceForGivenNoOfChanges boolean
	 * @param useSysSettingSetPricePerChange boolean
	 * @param exactMatchStartDate boolean
	 * @return GeneralRentPrice
	 * @throws ServerArchipelException
	 */
	private GeneralRentPrice findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;

		GeneralRentPrice price = null;
		GeneralRentPrice firstFound = null;
		try {
			stmt = this.selectGeneralCWPrice(trans, typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactMatchStartDate);

			rs = stmt.executeQuery();

			// make sure a price is returned whenever a record is found, even when no record matches the changes per week exactly
			// the firstFound is the first record in query order, used in case of not finding anything else
			while(rs.next())
			{
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setStartDate(rs.getDate(3));
				grp.setProduct(new Product(productID));
				grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
				grp.setGeneralPriceList(priceList);
				grp.setSystemUserID(rs.getLong(4));
				grp.setTimestamp(rs.getTimestamp(5));
				grp.setChangesPerWeek(rs.getInt(6));

				// remember the first found item
				if(firstFound == null)
				{
					firstFound = grp;
					// With the system setting and an exact match required, the sort already puts
					// rows of the requested count or of -1 highest first, so the first row is
					// taken without checking further.
					if(!findBestFitPriceForGivenNoOfChanges && useSysSettingSetPricePerChange)
					{
						//exit out, as the first price will be the one we are looking for
						break;
					}
				}
				// in case, we have changesPerWeek exactly matching the noOfChanges, or changesPerWeek == -1, take that discription
				if(noOfChanges == grp.getChangesPerWeek() || grp.getChangesPerWeek() == -1)
				{
					price = grp;
					break;
				}
			}
			// If nothing matched exactly, fall back to the first row in query order, which in
			// best-fit mode is the highest count not above the request. Null is returned only when
			// the query gives no rows.
			if(price == null)
			{
				price = firstFound;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		return price;
	}

	/**
	 * Finds the general prices for a product, based on the changes per week and a period
	 * @param trans Transaction
	 * @param noOfChanges int
	 * @param priceList GeneralPriceList
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param endDate Date
	 * @param priority int
	 * @param useSysSettingSetPricePerChange boolean
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	private ArrayList findGeneralCWPrice(Transaction trans, int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Date endDate, int priority, boolean useSysSettingSetPricePerChange)
	throws ServerArchipelException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			try {
				// The date passed to the query is the end date, and orderStartDateDesc is true, so
				// the query keeps start dates up to the end of the period in descending order; the
				// period start is only used when reading the rows.
				stmt = this.selectGeneralCWPrice(trans, typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, endDate, true, false, useSysSettingSetPricePerChange, false);

				rs = stmt.executeQuery();
				GeneralRentPrice grp = null;
				ArrayList result = new ArrayList();

				boolean found = false;
				// Rows arrive newest start date first, limited to start dates up to the end date.
				// Collection stops after the first row that starts before the period start,
				// because that row is the one still in force on the first day. For example, with a
				// period of March to June and prices starting in May, February and January, the
				// May and February rows are returned and January is not.
				while(rs.next() && !found)
				{
					grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));

					grp.setProduct(new Product(productID));
					grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
					grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
					grp.setGeneralPriceList(priceList);
					grp.setSystemUserID(rs.getLong(4));
					grp.setTimestamp(rs.getTimestamp(5));
					// Every row in the list gets the same given priority, so the caller can rank
					// lists that come from different product, size or finishing combinations.
					grp.setPriority(priority);

					result.add(grp);

					// we are using the && condition here, because we want to capture the first priceRecord that has a starting date prior to the date of the transaction
					if(ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0) found = true;
				}
				return result;
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception; an empty list means no price record was found.
		return null;
	}

	private PreparedStatement selectGeneralRentPriceDiscount(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int typeOfRent, boolean orderStartDateDesc ) throws ServerArchipelException
	{
		// The value -999 and false are passed unchanged for the remaining criteria of the full
		// select.
		return selectGeneralRentPriceDiscount(trans,  priceDiscountList,  plpc, date,  price,  typeOfRent,  orderStartDateDesc,  -999, false);
	}
}
