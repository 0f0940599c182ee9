package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Looks up the rent and repair prices that apply on a given date, first from a customer's own
 * product list and then from a general price list.
 */
public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

	private IPDInvoiceFrequency pdInvoiceFrequency;
	private boolean hasUnderUse;

	/**
	 * Returns the single repair price with the latest start date on or before the given date, or
	 * null when none has started yet or the query fails.
	 */
	private GenericRepairPrice findGeneralRepairPrice(Transaction trans, GeneralPriceList generalPriceList, RepairType repairType, java.sql.Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ? and REPAIRTYPE_ID = ? and STARTDATE <= ? order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, repairType.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			// Only the first row is read. The descending STARTDATE order makes it the price
			// currently in force.
			if (rs.next()) {
				GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPricePerMinute(rs.getDouble(3));
				grp.setStartDate(rs.getDate(4));
				grp.setGeneralPriceList(generalPriceList);
				grp.setRepairType(repairType);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				return grp;
			} else {
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Adds the customer's rent prices valid on the date to the caller's list and returns that same
	 * list. Returns null, not an empty list, when the billing settings do not use changes-per-week
	 * or frequency prices, or when the query fails.
	 */
	private ArrayList findCustomerChangesPerWeekPrices(Transaction trans, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result, boolean checkFreq) throws ServerArchipelException {
		// Billing method 1 needs changes-per-week or a rent price frequency, and method 3 needs an
		// invoice-frequency related rent price. Any other combination has no prices here.
		if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Connection con = trans.getConnection();
				String sqlStatement =
					"select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT from CUSTOMERRENTPRICE " + "where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? "
					// the price per change (-1) is only included when price per change is set
					+ ((isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) ? "" : " and CHANGESPERWEEK <> -1 ") +
					// order by puts the priorities
					"order by STARTDATE desc ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpc.getID());
				// The same rent type is bound here and set on each row below, so the returned
				// prices match the filter that was used.
				stmt.setInt(2, plpc.getRentType(hasUnderUse()));
				stmt.setDate(3, date);
				rs = stmt.executeQuery();
				// Rows arrive newest first, so when isChangesPerWeekPriceFound rejects a later row
				// with the same key, the most recent start date is the one kept.
				while (rs.next()) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setChangesPerWeek(rs.getInt(2));
					crp.setPrice(rs.getDouble(3));
					crp.setStartDate(rs.getDate(4));
					crp.setProductListPerCustomer(plpc);
					crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
					crp.setSystemUserID(rs.getLong(5));
					crp.setTimestamp(rs.getTimestamp(6));
					crp.setInvoiceFrequencyNumber(rs.getInt(7));
					crp.setCoefficient(rs.getDouble(8));
					if (!isChangesPerWeekPriceFound(crp, result, checkFreq)) {
						// The priority tells these entries apart from ones added to the same list
						// by other lookups.
						crp.setPriority(priority);
						result.add(crp);
					}
				}
				return result;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
		} else {
			return null;
		}
	}

	/**
	 * Adds general-list rent prices to the caller's list, trying four matches from most specific
	 * to least: exact size and finishing method, any size, any finishing method, then both
	 * wildcards. It stops at the first step that leaves the list non-empty.
	 */
	private ArrayList findGeneralChangesPerWeekPrices(Transaction trans, PersistentObject priceDiscountList, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
			// checks customer's invoiceFrequency
			int customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForPLPC(trans, plpc.getCustomerID(), plpc.getProduct().getID());
			// The exact invoice frequency filter is kept only if a price with that frequency
			// exists. Otherwise it is dropped so rows with any frequency can still be found.
			if (matchExactCustomerFrequency) {
				matchExactCustomerFrequency = matchExactCustomerFrequency && existsExactCustomerFrequency(trans, priceDiscountList, plpc, date, matchExactCustomerFrequency, customerInvoiceFreq);
			}

			Connection con = trans.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sqlStatement =
					"select GENERALRENTPRICE_ID, PRICE, CHANGESPERWEEK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? and STARTDATE <= ?" +
					// checks the invoiceFrequency
					(matchExactCustomerFrequency ? "  and INVOICEFREQUENCYNUMBER = ? " : " ") +
					// the price per change (-1) is only included when price per change is set
					((isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek()) ? "" : " and CHANGESPERWEEK <> -1 ") +
					// order by puts the priorities
					"order by STARTDATE desc";
				// One prepared statement is reused for all four steps, and only the size and
				// finishing method parameters change. Closing rs before each re-execution releases
				// the previous cursor.
				stmt = con.prepareStatement(sqlStatement);
				// 1. searches explicity product, size, finishing_method
				stmt.setLong(1, priceDiscountList.getID());
				stmt.setLong(2, plpc.getProduct().getID());
				stmt.setLong(3, plpc.getSizeDefinition().getID());
				stmt.setLong(4, plpc.getFinishingMethod().getID());
				stmt.setLong(5, plpc.getRentType(hasUnderUse()));
				stmt.setDate(6, date);
				// checks the invoiceFrequency
				if (matchExactCustomerFrequency) {
					stmt.setInt(7, customerInvoiceFreq);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setChangesPerWeek(rs.getInt(3));
					grp.setStartDate(rs.getDate(4));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(plpc.getSizeDefinition());
					grp.setFinishingMethod(plpc.getFinishingMethod());
					grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
					grp.setSystemUserID(rs.getLong(5));
					grp.setTimestamp(rs.getTimestamp(6));
					grp.setInvoiceFrequencyNumber(rs.getInt(7));
					// This overload takes no frequency flag, unlike the customer lookup.
					if (!isChangesPerWeekPriceFound(grp, result)) {
						grp.setPriority(priority);
						result.add(grp);
					}
				}
				// The list comes from the caller. If it already held entries, this returns after
				// step 1 even when step 1 added nothing.
				if (result != null && result.size() > 0) {
					return result;
				} else {
					rs.close();
					// 2. searches explicity product, finishing method (size *)
					stmt.setLong(1, priceDiscountList.getID());
					stmt.setLong(2, plpc.getProduct().getID());
					stmt.setLong(3, getSpecialSizeStarID());
					stmt.setLong(4, plpc.getFinishingMethod().getID());
					stmt.setLong(5, plpc.getRentType(hasUnderUse()));
					stmt.setDate(6, date);
					// checks the invoiceFrequency
					if (matchExactCustomerFrequency) {
						stmt.setInt(7, customerInvoiceFreq);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
						grp.setPrice(rs.getDouble(2));
						grp.setChangesPerWeek(rs.getInt(3));
						grp.setStartDate(rs.getDate(4));
						grp.setProduct(plpc.getProduct());
						grp.setSizeDefinition(plpc.getSizeDefinition());
						grp.setFinishingMethod(plpc.getFinishingMethod());
						grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
						grp.setSystemUserID(rs.getLong(5));
						grp.setTimestamp(rs.getTimestamp(6));
						grp.setInvoiceFrequencyNumber(rs.getInt(7));
						if (!isChangesPerWeekPriceFound(grp, result)) {
							grp.setPriority(priority);
							result.add(grp);
						}
					}
					if (result != null && result.size() > 0) {
						return result;
					} else {
						rs.close();
						// 3. searches explicity product, size (finishing method *)
						stmt.setLong(1, priceDiscountList.getID());
						stmt.setLong(2, plpc.getProduct().getID());
						stmt.setLong(3, plpc.getSizeDefinition().getID());
						stmt.setLong(4, getSpecialFinishingMethodID());
						stmt.setLong(5, plpc.getRentType(hasUnderUse()));
						stmt.setDate(6, date);
						// checks the invoiceFrequency
						if (matchExactCustomerFrequency) {
							stmt.setInt(7, customerInvoiceFreq);
						}
						rs = stmt.executeQuery();
						while (rs.next()) {
							GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
							grp.setPrice(rs.getDouble(2));
							grp.setChangesPerWeek(rs.getInt(3));
							grp.setStartDate(rs.getDate(4));
							grp.setProduct(plpc.getProduct());
							grp.setSizeDefinition(plpc.getSizeDefinition());
							grp.setFinishingMethod(plpc.getFinishingMethod());
							grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
							grp.setSystemUserID(rs.getLong(5));
							grp.setTimestamp(rs.getTimestamp(6));
							grp.setInvoiceFrequencyNumber(rs.getInt(7));
							if (!isChangesPerWeekPriceFound(grp, result)) {
								grp.setPriority(priority);
								result.add(grp);
							}
						}
						if (result != null && result.size() > 0) {
							return result;
						} else {
							rs.close();
							// 4. searches explicity product (size *, finishing method *)
							stmt.setLong(1, priceDiscountList.getID());
							stmt.setLong(2, plpc.getProduct().getID());
							stmt.setLong(3, getSpecialSizeStarID());
							stmt.setLong(4, getSpecialFinishingMethodID());
							stmt.setLong(5, plpc.getRentType(hasUnderUse()));
							stmt.setDate(6, date);
							// checks the invoiceFrequency
							if (matchExactCustomerFrequency) {
								stmt.setInt(7, customerInvoiceFreq);
							}
							rs = stmt.executeQuery();
							while (rs.next()) {
								GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
								grp.setPrice(rs.getDouble(2));
								grp.setChangesPerWeek(rs.getInt(3));
								grp.setStartDate(rs.getDate(4));
								grp.setProduct(plpc.getProduct());
								grp.setSizeDefinition(plpc.getSizeDefinition());
								grp.setFinishingMethod(plpc.getFinishingMethod());
								grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
								grp.setSystemUserID(rs.getLong(5));
								grp.setTimestamp(rs.getTimestamp(6));
								grp.setInvoiceFrequencyNumber(rs.getInt(7));
								if (!isChangesPerWeekPriceFound(grp, result)) {
									grp.setPriority(priority);
									result.add(grp);
								}
							}
							// After the last fallback the list is returned even if it is empty.
							return result;
						}
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
		} else {
			return null;
		}
	}

	/**
	 * Builds a prepared statement for customer changes-per-week prices but does not execute it.
	 * The caller must execute and close it. Returns null if building fails.
	 */
	private PreparedStatement selectCustomerCWPrice(
		Transaction trans,
		int typeOfRent,
		int noOfChanges,
		long customerID,
		long productID,
		long sizeDefinitionID,
		long finishingMethodID,
		java.sql.Date date,
		boolean searchPriorTo,
		boolean searchAny,
		boolean orderStartDateDesc,
		boolean findBestFitPriceForGivenNoOfChanges,
		boolean useSysSettingSetPricePerChange,
		boolean exactMatchStartDate)
		throws ServerArchipelException {
		// Up to four SELECTs are joined with UNION ALL: the exact size part, its price-per-change
		// part, the any-size part, and that part's price-per-change part. Each one tags its rows
		// with a constant in column 9.
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try {

			// ninth column numbers each union part, used for ordering
			int idx = 1;

			String sqlStatement =
				"select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + " where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " +
					"PLPC.FINISHINGMETHOD_ID = ? and ";

			if (date != null) {
				sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
			}

			sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = ? " +
			// CW specific
				" ";

			// CW specific
			if (findBestFitPriceForGivenNoOfChanges) {
				// A best-fit search accepts any tier up to the requested count. Descending
				// CHANGESPERWEEK then puts the closest lower tier first, so a request for 3
				// changes can return the tier for 2.
				sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK <= ? ";
			} else
				sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK = ? ";

			if (searchPriorTo)
				sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";

			if (useSysSettingSetPricePerChange) {
				idx++;
				sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

				if (date != null) {
					sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
				}

				// The price-per-change rows are matched by literal values and bind no rent type or
				// change count. Their parameter block below is therefore shorter than the main
				// part's.
				sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = 2 and " + "CRP.CHANGESPERWEEK = -1 ";

				if (searchPriorTo)
					sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
			}

			if (searchAny) {
				idx++;
				sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

				if (date != null) {
					sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
				}

				sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = ? ";
				// CW specific
				if (findBestFitPriceForGivenNoOfChanges) {
					sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK <= ? ";
				} else
					sqlStatement = sqlStatement + " and CRP.CHANGESPERWEEK = ? ";

				if (searchPriorTo)
					sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";

				if (useSysSettingSetPricePerChange) {
					idx++;
					sqlStatement = sqlStatement + "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " + "CRP.PRICE, " + "CRP.STARTDATE, " + "CRP.SYSTEMUSER_ID, " + "CRP.TIMESTAMP, " + "PLPC.PRODUCTLISTPERCUSTOMER_ID, " + "CRP.CHANGESPERWEEK, " + "CRP.CONTRACTCOEFFICIENT, " + idx + " " + "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " + "where PLPC.CUSTOMER_ID = ? and " + "PLPC.PRODUCT_ID = ? and " + "PLPC.SIZEDEFINITION_ID = ? and " + "PLPC.FINISHINGMETHOD_ID = ? and ";

					if (date != null) {
						sqlStatement = sqlStatement + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
					}

					sqlStatement = sqlStatement + "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " + "CRP.TYPEOFRENT = 2 and " + "CRP.CHANGESPERWEEK = -1 ";

					if (searchPriorTo)
						sqlStatement = sqlStatement + "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
				}

				// A UNION needs ordering by column position. Column 9 is the part number, 7 is
				// CHANGESPERWEEK, and 3 is STARTDATE.
				if (findBestFitPriceForGivenNoOfChanges) {
					// CW specific
					sqlStatement = sqlStatement + "order by 9 asc, 7 desc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
				} else {
					sqlStatement = sqlStatement + "order by 9 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
				}
			} else {
				// Without searchAny the columns can still be named, because in that case only one
				// or two parts share the same aliases.
				if (findBestFitPriceForGivenNoOfChanges) {
					sqlStatement = sqlStatement + "order by CRP.CHANGESPERWEEK desc, CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
				} else
					sqlStatement = sqlStatement + "order by CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
			}

			// Parameters are bound in exactly the order the placeholders were appended. Any change
			// to the SQL branches above must be mirrored here, flag for flag.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The same date fills both the DATEACTIVE and DATEINACTIVE bounds, so the product list
			// entry must be active on that day.
			if (date != null) {
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
			}
			stmt.setInt(index++, typeOfRent);
			stmt.setInt(index++, noOfChanges);
			if (searchPriorTo)
				stmt.setDate(index++, date);

			if (useSysSettingSetPricePerChange) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeDefinitionID);
				stmt.setLong(index++, finishingMethodID);
				if (date != null) {
					stmt.setDate(index++, date);
					stmt.setDate(index++, date);
				}
				if (searchPriorTo)
					stmt.setDate(index++, date);
			}

			if (searchAny) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				// any size
				stmt.setLong(index++, getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
				if (date != null) {
					stmt.setDate(index++, date);
					stmt.setDate(index++, date);
				}
				stmt.setInt(index++, typeOfRent);
				stmt.setInt(index++, noOfChanges);
				if (searchPriorTo)
					stmt.setDate(index++, date);

				if (useSysSettingSetPricePerChange) {
					stmt.setLong(index++, customerID);
					stmt.setLong(index++, productID);
					// any size
					stmt.setLong(index++, getSpecialSizeStarID());
					stmt.setLong(index++, finishingMethodID);
					if (date != null) {
						stmt.setDate(index++, date);
						stmt.setDate(index++, date);
					}
					if (searchPriorTo)
						stmt.setDate(index++, date);
				}
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

}
