package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Customer persistence. Every method works on the connection of the caller's Transaction and
 * closes only its own statements and result sets. Errors are passed to ExceptionHandlerServer, and
 * the method then falls back to a default value.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	private IPDAddress pdAddress;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;

	/**
	 * updateInfo holds the customer number as text at 0, the payment terms code at 1, the payment
	 * method code at 2 and the bank account at 3. Any failure is written to logFailed and gives
	 * false, so one bad record does not stop the caller's batch.
	 */
	public boolean importPaymentConditionsFromFromAxapta(Transaction trans, ArrayList updateInfo,
			ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long customerNumber;

			try {
				customerNumber = Long.valueOf((String) updateInfo.get(0)).intValue();
			} catch (NumberFormatException nfe) {
				throw new Exception(getResourceBundle().getString("msgImportFromAxapta_5"));
			}

			String paymentCode = (String) updateInfo.get(1);

			// Default payment type comes from the system setting DEFAULTPAYMENTTYPE
			int defaultPaymentType = 1;
			// A failed settings lookup is only logged, and the default payment type stays 1. With
			// a plant process the plant's own setting is read, otherwise the global one.
			try {
				if (plantprocess == null) {
					defaultPaymentType = AppServer.getIntSettingValue("DEFAULTPAYMENTTYPE");
				} else {
					defaultPaymentType = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEFAULTPAYMENTTYPE");
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting DEFAULTPAYMENTTYPE");
			}

			// "INCC" maps to payment type 6 and any other code to the default. A null code throws
			// here and is logged by the outer catch.
			int paymentType = ((String) updateInfo.get(2)).equals("INCC") ? 6 : defaultPaymentType; //incollation or default
			String bankAccount = (String) updateInfo.get(3);

			conn = trans.getConnection();
			stmt = conn.prepareStatement("select customer_id, debtor_id from customer where customernumber = ?");
			stmt.setLong(1, customerNumber);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				logFailed.addMessageLine(getResourceBundle().getString("Customer") + " " + customerNumber + " " + getResourceBundle().getString("msgImportFromAxapta_6"));
				return false;
			}

			long customerID = rs.getLong(1);
			long debtorID = rs.getLong(2);

			// Payment conditions are only imported for debtor accounts, whose customer_id equals
			// their debtor_id. For example, customer 100 billed through debtor 90 is rejected and
			// logged.
			if (customerID != debtorID) {
				logFailed.addMessageLine(getResourceBundle().getString("Customer") + " " + customerNumber + " " + getResourceBundle().getString("msgImportFromAxapta_7"));
				return false;
			}

			// The lookup statement is closed here because the finally block only closes the last
			// statement held in stmt.
			stmt.close();

			//update payment type
			long sysUserID = getSession().getSysUserProfile().getID();
			// Both updates are stamped with the same user and the same timestamp.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			stmt = conn.prepareStatement("update customer set paymenttype = ?, systemuser_id = ?, timestamp = ? where customer_id = ?");
			stmt.setInt(1, paymentType);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
			stmt.close();

			//update paymentconditions
			stmt = conn.prepareStatement(
					"update customerbillinginfo " +
							"\tset paymentterms_id = (select paymentterms_id from paymentterms where code = ?), " +
							"\t\t\tbankaccount = ?, systemuser_id = ?, timestamp = ? " +
							"\twhere customer_id = ?");
			// An unknown payment code sets paymentterms_id to NULL, because the scalar subquery
			// then returns no row.
			stmt.setString(1, paymentCode);
			stmt.setString(2, bankAccount);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, customerID);
			stmt.executeUpdate();

			return true;
		} catch (Exception ex) {
			// The raw text of element 0 is logged, so an unparsable number still identifies its
			// record.
			logFailed.addMessageLine("ACCOUNTNR " + (String) updateInfo.get(0) + ": " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * 	Get the split invoices setting of the customer, 0 if the customer is not found
	 * @param customerID
	 */
	@Override
	public int getCustomerSplitInvoices(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select splitinvoices from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A missing customer and an error both give 0, and a SQL NULL also reads as 0, so
			// callers cannot tell these cases apart.
			if (!rs.next())
				return 0;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	checking is it allow for all products or not
	 * @param customerID
	 */
	@Override
	public boolean isCustomerAcceptAllProducts(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT acceptallproduct FROM customerresidentialsettings WHERE customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// A NULL column throws here and ends in the catch, so it yields false. Only an exact
			// "Y" counts as true.
			return rs.getString(1).equals("Y");

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * 	get the maximum legacy customer number from the database function getmaxlegacycustomernumber
	 * @param trans having transaction
	 * @throws ServerArchipelException
	 */
	@Override
	public long getMaxLegacyCustomerNumber(Transaction trans)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Oracle calls the function without a schema, while the other server needs the dbo
			// prefix.
			if (isOracleServer())
				sqlStatement = "select getmaxlegacycustomernumber() from dual ";
			else
				sqlStatement = "select dbo.getmaxlegacycustomernumber() from dual ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			// If the function returns NULL, getLong reads it as 0.
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	//inheritmapricelist
	/**
	 * 	checking is master account inherit price list or not
	 * @param customerID
	 */
	@Override
	public boolean isMasterAccountInheritPriceList(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT inheritmapricelist FROM customer WHERE customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			// A NULL column yields false through the catch, and only an exact "Y" counts as true.
			return rs.getString(1).equals("Y");

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public void updateCustomerForRecordLost(Transaction trans, Customer customer) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		//parameters
		int index = 1;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

		try {
			//prepare
			sqlStatement = "UPDATE CUSTOMER SET " +
					"LOSTDATE = ?, " +
					"CONTRACTWEEKSLEFT = ?, " +
					"LOSTREVENUEAMOUNT = ? , " +
					"SYSTEMUSER_ID = ?, " +
					"TIMESTAMP = ? " +
					" WHERE CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			//set
			stmt.setDate(index++, customer.getLostDate());
			stmt.setLong(index++, customer.getContractWeeksLeft());
			stmt.setDouble(index++, customer.getLostRevenueAmount());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, (customer.getID()));

			//execute!
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * 	getCustomerContainerOwner is customer or debtor as the receiver to packaging service
	 * @param customerID id of any customer that we want to know the rights as container owner
	 * @return long customer id
	 */
	public long getCustomerContainerOwner(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select a.ownedcontainer, a.debtor_id, a.masteraccount_id, a.commoncustomer_id, a.othercustomer_id from customer a where a.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// A missing customer is handled like any other error in the catch below.
			if (!rs.next())
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

			int ownedContainer = rs.getInt(1);
			// Codes 1 to 5 select the owner column. Any other code leaves the switch and 0 is
			// returned. A NULL owner column also reads as 0.
			switch (ownedContainer) {
				case 1:
					// own by customer
					return customerID;
				case 2:
					// own by debtor
					return rs.getLong(2);
				case 3:
					// own by master account
					return rs.getLong(3);
				case 4:
					// own by common customer
					return rs.getLong(4);
				case 5:
					// own by other customer
					return rs.getLong(5);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	get maximum priority given the price type for any customer
	 * @param trans having transaction
	 * @param customerID
	 * @param priceType
	 * @return the highest priority, 0 if none is found
	 * @throws ServerArchipelException
	 */
	private int getMaxPriorityPriceList(Transaction trans, long customerID, int priceType) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// max() over no matching rows still returns one row holding NULL, which getInt reads
			// as 0, so a customer's first list gets priority 1.
			sqlStatement = "select max(priority) from pricelistpercustomer where customer_id = ? and pricetype = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * 	create general price for COG price using table setting COGPRICETABLECODE
	 * @param trans
	 * @param customerID id of customer to add COG general price list as its price list per customer
	 * @throws ServerArchipelException
	 */
	@Override
	public void createCogPriceListPerCustomer(Transaction trans, long customerID) throws ServerArchipelException {
		long cogGenPriceID = 0;
		try {
			// A failed lookup leaves the id at 0, which the check below treats as no COG list.
			cogGenPriceID = HelperService.getIDByCode(trans, "GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE",
					AppServer.getStringSettingValue("COGPRICETABLECODE"), "PRICETYPE", 1);
		} catch (ServerArchipelException | IllegalArgumentException e) {
			// Ignore error
		}

		// no COG price list found, skip
		if (cogGenPriceID <= 0)
			return;

		// place after the highest existing priority
		int priority = getMaxPriorityPriceList(trans, customerID, 1) + 1;

		PriceListPerCustomer plpc = new PriceListPerCustomer();
		plpc.setCustomer(new Customer(customerID));
		plpc.setPriceType((short) 1);
		// For example, existing type-1 lists with priorities 1, 2 and 3 give this list priority 4,
		// cast to short.
		plpc.setPriority((short) priority);
		plpc.setGeneralPriceList(new GeneralPriceList(cogGenPriceID));
		// The list is active from today and stays open-ended until the ABS maximum date.
		plpc.setDateActive(new java.sql.Date(System.currentTimeMillis()));
		plpc.setDateInactive(ABSUtil.getABSMaxDate());

		// The insert is skipped when the customer already has this COG list for price type 1, so
		// repeated calls do not create duplicates.
		if (!pdPriceListPerCustomer.existsCustAndPriceTypeAndPriceListCodeCombination(trans, customerID, 1, cogGenPriceID))
			pdPriceListPerCustomer.create(trans, plpc);
	}

	/**
	 * Returns customers that are not their own debtor and belong to a cluster whose code lies in
	 * the inclusive range from minClusterCode to maxClusterCode, ordered by customer number.
	 * DISTINCT keeps a customer that sits in several clusters in the range from being listed
	 * twice. The market segment description is NULL when none exists in lang.
	 */
	public ArrayList getCustomerForCobraExport(Transaction trans, String minClusterCode, String maxClusterCode, Language lang)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList all = new ArrayList();

		try {
			sqlStatement = "select DISTINCT c.customer_id, d.customer_id, d.customernumber, d.name, d.invoiceaddress_id, " +
					"       c.customernumber, c.name, c.visitaddress_id, " +
					"       c.phoneno, c.faxno, c.dateactive, c.dateinactive, " +
					"       c.marketsegment_id, mg.code, " +
					"       (select mgd.description from marketsegment_desc mgd " +
					"        where mgd.marketsegment_id = mg.marketsegment_id " +
					"              and mgd.language_id = ?) " +
					"from customer c, customer d, customercluster cc, marketsegment mg, customerspercluster cpc " +
					"where cpc.customer_id = c.customer_id and cpc.cluster_id = cc.cluster_id " +
					"      and cc.code >= ? and cc.code <= ? " +
					"      and c.debtor_id <> c.customer_id " +
					"      and c.debtor_id = d.customer_id " +
					"      and c.marketsegment_id = mg.marketsegment_id ORDER BY c.customernumber";

			stmt = con.prepareStatement(sqlStatement);

			// idx restarts at 1 for every row, so the getters below must follow the order of the
			// select list.
			int idx = 1;
			stmt.setLong(idx++, lang.getID());
			stmt.setString(idx++, minClusterCode);
			stmt.setString(idx++, maxClusterCode);

			long id;
			Customer cust = null;

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;

				// Customer
				cust = new Customer(rs.getLong(idx++));

				// Debtor
				cust.setDebtor(new Debtor(rs.getLong(idx++)));
				cust.getDebtor().setNumber(rs.getLong(idx++));
				cust.getDebtor().setName(rs.getString(idx++));

				// InvoiceAddress
				id = rs.getLong(idx++);
				// wasNull separates a NULL invoice address from id 0. The visit address gets no
				// such check and is always created and loaded.
				if (rs.wasNull())
					cust.getDebtor().setInvoiceAddress(null);
				else
					cust.getDebtor().setInvoiceAddress(new Address(id));

				// Invoice Address
				if (cust.getDebtor().getInvoiceAddress() != null)
					pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());

				// Customer
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));

				// Visit Address
				cust.setVisitAddress(new Address(rs.getLong(idx++)));

				// Visit Address
				pdAddress.loadInfo(trans, cust.getVisitAddress());

				// Customer
				cust.setPhoneNo(rs.getString(idx++));
				cust.setFaxNo(rs.getString(idx++));
				cust.setDateActive(rs.getDate(idx++));
				cust.setDateInactive(rs.getDate(idx++));

				// Market Segment
				cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
				cust.getMarketSegment().setCode(rs.getString(idx++));
				cust.getMarketSegment().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

				all.add(cust);
			}

			return all;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// After a handled error, the customers read before the failure are returned.
		return all;
	}

	/** Returns an arraylist with all active customers of the plant whose standards are based
	 *  on a standard delivery setting, or null on error
	 * @return ArrayList with customers
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList getAllCustomersForAverageCalcDelStd(Transaction trans, long plantID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			ArrayList result = new ArrayList();
			// A customer belongs to the plant through its default business unit or through any
			// activity processed by one of the plant's business units. DISTINCT collapses
			// customers matched by several units. Only customers with STANDARDSBASEDON above 0 are
			// returned.
			sqlStatement = "select DISTINCT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.STANDARDSBASEDON " +
					"from CUSTOMER, PLANT, BUSINESSUNIT " +
					"where CUSTOMER.ACTIVE = 'Y' " +
					"AND PLANT.PLANT_ID = ? " +
					"AND BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID " +
					"AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID " +
					"or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " +
					"WHERE CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID)) " +
					"AND CUSTOMER.STANDARDSBASEDON > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				cust.setName(rs.getString(3));
				cust.setStandardsBasedOn(rs.getInt(4));
				result.add(cust);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns -1 when the customer is not found or an error is handled. A SQL NULL reads as 0.
	 */
	@Override
	public int getScansOnDeliveryNoteForCustomer(Transaction trans, long customerID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = " select c.scansondeliverynote from customer c where c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * True as soon as the customer has at least one delivery-day row with TYPEOFMERCHADISE 2.
	 */
	@Override
	public boolean isGarmentCust(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "  SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2   and cd.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public void updateCustomerEdiMethod(Transaction trans, long customer_id, int value)
			throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			sqlStatement = "update customer set edimethod = ? where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, value);
			stmt.setLong(2, customer_id);
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

}
