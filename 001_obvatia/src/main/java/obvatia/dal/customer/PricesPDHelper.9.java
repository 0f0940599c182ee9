package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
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

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc) throws ServerArchipelException {
		// Overloads chain down to the full variant, defaulting extra flags to false.
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, false);
	}

	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges)
			throws ServerArchipelException {
		// findBestFitPriceForGivenNoOfChanges is not passed on here; false is passed in its place.
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, false, false);
	}
	
	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange)
			throws ServerArchipelException {
		return findCustomerCWPrice(trans, typeOfRent, noOfChanges, customerID,
				productID, sizeDefinitionID, finishingMethodID, date,
				searchPriorTo, searchAny, orderStartDateDesc, 
				findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange,
				false);
	}

	/**
	 * Returns the first row of the price query, or null when there is no row or an error occurs;
	 * column order follows selectCustomerCWPrice.
	 */
	public GenericRentPrice findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny,
			boolean orderStartDateDesc,
			boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange,
			boolean exactMatchStartDate) throws ServerArchipelException {
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement stmt = null;
		try {
			stmt = this.selectCustomerCWPrice(trans, typeOfRent, noOfChanges,
					customerID, productID, sizeDefinitionID, finishingMethodID,
					date, searchPriorTo, searchAny, orderStartDateDesc,
					findBestFitPriceForGivenNoOfChanges,useSysSettingSetPricePerChange,
					exactMatchStartDate);
			rs = stmt.executeQuery();
			// Only the first row is used, so the ordering chosen by orderStartDateDesc decides
			// which price wins.
			if (!rs.next())
				return null;
			CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
			crp.setPrice(rs.getDouble(2));
			crp.setStartDate(rs.getDate(3));
			crp.setTypeOfRent(typeOfRent);
			crp.setSystemUserID(rs.getLong(4));
			crp.setTimestamp(rs.getTimestamp(5));
			crp.setProductListPerCustomer(new ProductListPerCustomer(rs
					.getLong(6)));
			crp.setChangesPerWeek(rs.getInt(7));
			// Column 8 is read as the coefficient, so the price query must return at least eight
			// columns.
			crp.setCoefficient(rs.getDouble(8));
			return crp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * findCustomerCWPrice - finds all CustomerCWPrice's and provides a list of such prices.
	 * The list is collected up to and including the first price whose startDate is prior
	 * to the date provided in parameters; each price gets the given priority.
	 * @param trans Transaction
	 * @param typeOfRent int
	 * @param noOfChanges int
	 * @param customerID long
	 * @param productID long
	 * @param sizeDefinitionID long
	 * @param finishingMethodID long
	 * @param date Date
	 * @param searchPriorTo boolean
	 * @param searchAny boolean
	 * @param endDate Date
	 * @param priority int
	 * @throws ServerArchipelException
	 * @return ArrayList
	 */
	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority) throws ServerArchipelException {
		// Defaults to ordering by start date descending.
		return findCustomerCWPrice(trans,typeOfRent,noOfChanges,customerID,productID,
			sizeDefinitionID,finishingMethodID,date,searchPriorTo,searchAny,endDate,
			priority,true);
	}

	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority, boolean orderStartDateDesc) throws ServerArchipelException {
		return findCustomerCWPrice(trans,typeOfRent,noOfChanges,customerID,productID,
				sizeDefinitionID,finishingMethodID,date,searchPriorTo,searchAny,endDate,
				priority,orderStartDateDesc,false) ;
	}
		
	/**
	 * Collects prices starting on or before endDate, stopping after the first one that starts
	 * before date, so the list covers the range plus the price already in force at its start.
	 */
	public ArrayList findCustomerCWPrice(
			Transaction trans, int typeOfRent, int noOfChanges,
			long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, java.sql.Date date,
			boolean searchPriorTo, boolean searchAny, java.sql.Date endDate,
			int priority, boolean orderStartDateDesc,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		java.sql.ResultSet rs = null;
		java.sql.PreparedStatement stmt = null;
		try {
			// search up to the end date
			stmt = this.selectCustomerCWPrice(trans, typeOfRent,
											  noOfChanges, customerID, productID,
											  sizeDefinitionID, finishingMethodID,
											  endDate, searchPriorTo, searchAny, 
											  orderStartDateDesc,false,useSysSettingSetPricePerChange,
											  false );
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			CustomerRentPrice crp = null;

			boolean found = false;
			// The found check runs after rs.next(), so once found is set one more row is advanced
			// but not added.
			while (rs.next() && !found) {
				crp = new CustomerRentPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setTypeOfRent(typeOfRent);
				crp.setSystemUserID(rs.getLong(4));
				crp.setTimestamp(rs.getTimestamp(5));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				// Unlike the single-price variant, changes per week (column 7) is not set here;
				// each price carries the caller's priority instead.
				crp.setPriority(priority);
				crp.setCoefficient(rs.getDouble(8));
				// add price/date to the resulting list
				result.add(crp);
				// stop once a price starts before the given date
				if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0)
					found = true;
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Null rather than an empty list signals an error; an empty list means no matching
			// price.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private PersistentObject findCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price) throws ServerArchipelException {
		// Searches on or before date and includes the fallback branches.
		return findCustomerRentPriceDiscount(trans, plpc, date, price, true,
				true);
	}

	private PreparedStatement selectCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny,
			int typeOfRent, boolean orderStartDateDesc)
			throws ServerArchipelException {
		// -999: no invoice frequency filter
		return selectCustomerRentPriceDiscount(trans, plpc, date, price,
				searchPriorTo, searchAny, typeOfRent, orderStartDateDesc,
				-999, false );
	}

	/**
	 * Builds the rent-price or rent-discount lookup; bind order below must mirror, branch for
	 * branch, the order in which placeholders are appended to the SQL text, or values land on the
	 * wrong columns.
	 */
	private PreparedStatement selectCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny,
			int typeOfRent, boolean orderStartDateDesc,
			int invoiceFrequencyNumber,
			boolean exactMatchStartDate )
			throws ServerArchipelException {

		java.sql.PreparedStatement stmt = null;
		java.sql.Connection con = trans.getConnection();

		String text = price ? "PRICE" : "DISCOUNT";
		// For discounts with rent type 7 or 1 the filter covers both types at once and no type
		// parameter is bound, which is why every later typeOfRent bind checks specialDiscount.
		boolean specialDiscount = !price
				&& (typeOfRent == 7 || typeOfRent == 1);
		try {
			String sqlStatement = "select CRP.CUSTOMERRENT"
					+ text
					+ "_ID, CRP."
					+ text
					+ ", CRP.STARTDATE, "
					+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 "
					+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
					+ "from CUSTOMERRENT" + text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
					+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
					+ "PLPC.CUSTOMER_ID = ? and "
					+ "PLPC.PRODUCT_ID = ? and "
					+ "PLPC.SIZEDEFINITION_ID = ? and "
					+ ((plpc.getFinishingMethod() == null && plpc
							.getDTOFinMethod() == null) ? ""
							: "PLPC.FINISHINGMETHOD_ID = ? and ")
					+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
					+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ": " ");
			if (searchPriorTo)
				sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
			// A plpc id of 0 or below adds no id filter, so every product list entry of the
			// customer, product and size matches.
			if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
			if (searchAny) {
				sqlStatement += " UNION ALL "
						+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
						+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 2  "
						+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
						+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
						+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
						+ "PLPC.CUSTOMER_ID = ? and "
						+ "PLPC.PRODUCT_ID = ? and "
						+ "PLPC.SIZEDEFINITION_ID = ? and "
						+ ((plpc.getFinishingMethod() == null && plpc
								.getDTOFinMethod() == null) ? ""
								: "PLPC.FINISHINGMETHOD_ID = ? and ")
						+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
						+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
				if (searchPriorTo)
					sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
				if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

				if (plpc.getFinishingMethod() != null 
						|| plpc.getDTOFinMethod() != null) {
					sqlStatement += " UNION ALL "
							+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
							+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 3  "
							+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
							+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
							+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
							+ "PLPC.CUSTOMER_ID = ? and "
							+ "PLPC.PRODUCT_ID = ? and "
							+ "PLPC.SIZEDEFINITION_ID = ? and "
							+ ((plpc.getFinishingMethod() == null && plpc
									.getDTOFinMethod() == null) ? ""
									: "PLPC.FINISHINGMETHOD_ID = ? and ")
							+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
							+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
					if (searchPriorTo)
						sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
					if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

					sqlStatement += " UNION ALL "
							+ "select CRP.CUSTOMERRENT"+ text + "_ID, CRP." +text+", CRP.STARTDATE, "
							+"CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 4 "
							+ (price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")
							+ "from CUSTOMERRENT"+ text + " CRP, PRODUCTLISTPERCUSTOMER PLPC "
							+ "where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and "
							+ "PLPC.CUSTOMER_ID = ? and "
							+ "PLPC.PRODUCT_ID = ? and "
							+ "PLPC.SIZEDEFINITION_ID = ? and "
							+ ((plpc.getFinishingMethod() == null && plpc
									.getDTOFinMethod() == null) ? ""
									: "PLPC.FINISHINGMETHOD_ID = ? and ")
							+ (specialDiscount?" CRP.TYPEOFRENT in ( 7, 1) ":" CRP.TYPEOFRENT = ? ")
							+ ((price && invoiceFrequencyNumber != -999)?" and CRP.INVOICEFREQUENCYNUMBER = ? ":" ");
					if (searchPriorTo)
						sqlStatement += "and CRP.STARTDATE "+(exactMatchStartDate?"=":"<=")+" ? ";
					if( plpc.getID() > 0 )sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
				}
				// Column 7 is the literal branch number (1 exact, 2 special size, 3 special
				// finishing method, 4 both special), so exact matches sort first and start date
				// breaks ties within a branch.
				sqlStatement += "order by 7 asc, 3 "
						+ (orderStartDateDesc ? "desc " : "asc ");
			} else
				sqlStatement += "order by CRP.STARTDATE "
						+ (orderStartDateDesc ? "desc " : "asc ");
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct()
					.getID() : plpc.getDTOProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc
					.getSizeDefinition().getID() : plpc.getDTOSizeDefinition()
					.getID());
			// Finishing method is bound only when the SQL added its clause, i.e. when either the
			// domain or the DTO finishing method is non-null; the same null test guards both
			// places.
			if (plpc.getFinishingMethod() != null) {
				stmt.setLong(index++, plpc.getFinishingMethod().getID());
			} else if (plpc.getDTOFinMethod() != null) {
				stmt.setLong(index++, plpc.getDTOFinMethod().getID());
			}
			if (!specialDiscount)
				stmt.setInt(index++, typeOfRent);
			if( price && invoiceFrequencyNumber != -999 )
				stmt.setInt(index++,
					InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct() != null ? plpc
						.getProduct().getID() : plpc.getDTOProduct().getID());
				// Branch 2 binds the special "star" size id in place of the real size definition,
				// so the second SELECT picks up the generic-size row of the same product.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (plpc.getFinishingMethod() != null) {
					stmt
							.setLong(index++, plpc.getFinishingMethod()
									.getID());
				} else if (plpc.getDTOFinMethod() != null) {
					stmt.setLong(index++, plpc.getDTOFinMethod().getID());
				}
				if (!specialDiscount)
					stmt.setInt(index++, typeOfRent);
				if( price && invoiceFrequencyNumber != -999 )
					stmt.setInt(index++,
					InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
				if (searchPriorTo)
					stmt.setDate(index++, date);
				if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

				// Branches 3 and 4 exist only when a finishing method is present, matching the SQL
				// built above; without this guard the placeholder count would differ from the
				// statement.
				if (plpc.getFinishingMethod() != null
						|| plpc.getDTOFinMethod() != null) {
					stmt.setLong(index++, plpc.getCustomerID());
					stmt.setLong(index++, plpc.getProduct() != null ? plpc
							.getProduct().getID() : plpc.getDTOProduct()
							.getID());
					stmt
							.setLong(index++,
									plpc.getSizeDefinition() != null ? plpc
											.getSizeDefinition().getID() : plpc
											.getDTOSizeDefinition().getID());
					// Branch 3 keeps the real size but binds the special finishing method id;
					// branch 4 below uses both special ids, making it the most generic fallback.
					stmt.setLong(index++, getSpecialFinishingMethodID());
					if (!specialDiscount)
						stmt.setInt(index++, typeOfRent);
					if( price && invoiceFrequencyNumber != -999 )
						stmt.setInt(index++,
								InvoiceFrequency
										.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
					if (searchPriorTo)
						stmt.setDate(index++, date);
					if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

					stmt.setLong(index++, plpc.getCustomerID());
					stmt.setLong(index++, plpc.getProduct() != null ? plpc
							.getProduct().getID() : plpc.getDTOProduct()
							.getID());
					stmt.setLong(index++, getSpecialSizeStarID());
					stmt.setLong(index++, getSpecialFinishingMethodID());
					if (!specialDiscount)
						stmt.setInt(index++, typeOfRent);
					if( price && invoiceFrequencyNumber != -999 )
						stmt.setInt(index++,
								InvoiceFrequency
										.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
					if (searchPriorTo)
						stmt.setDate(index++, date);
					if( plpc.getID() > 0 )stmt.setLong(index++, plpc.getID());

				}
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the exception is passed to the handler and null is returned, so callers
			// must cope with a null statement.
			return null;
		}
	}

	public PersistentObject findCustomerRentPriceDiscount(
			Transaction trans, ProductListPerCustomer plpc, java.sql.Date date,
			boolean price, boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {
		// Passes fixed values for the remaining flags of the full variant.
		return findCustomerRentPriceDiscount(trans, plpc, date, price,
				searchPriorTo, searchAny, false, true, false);
	}

}
