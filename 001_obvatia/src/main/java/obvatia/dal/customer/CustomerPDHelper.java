/*
 * Builds the customer search statement of the search fields and reads its rows into customers.
 * createAndPrepareStatement takes the filter pseudo-fields out of the criteria one by one and
 * turns each into an AND condition with its own parameter list. It passes what is left to
 * PDCustomer's where builder and can add a union with the customer links that have no customer.
 * The select list and fillCustomer_ForAllColumns both follow the same feature flags, so the caller
 * must pass the same values to both. getArrayCollection walks the result, and the helper's caches
 * share business units, currencies and delivery terms across the rows.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Builds and reads the customer search of the search fields (PDCustomer.getCollectionForSearchField
 * and loadCustForSearchField). The filter pseudo-fields of the criteria are taken out of the
 * criteria here and turned into SQL of their own; the remaining conditions go through the where
 * builder of PDCustomer. The select list and the reading of a row are built from the same flags,
 * so the positions stay in step.
 */
public class CustomerPDHelper extends MethodObject {

	// the future date of the CUSTOMERFUTUREACTIVE condition of the last statement built
	private Date futureDate = null;
	// the where clause of the criteria of the last statement built
	private String sqlWhere = "";

	// business units, currencies and delivery terms already read, shared by the customers of one search
	private final HashMap loadedBusinessUnits = new HashMap();
	/**
	 * Keyed by the id as a Long, as the load methods below look entries up; this class never
	 * clears the maps, so a helper used for several searches keeps its entries.
	 */
	private final HashMap loadedCurrencies = new HashMap();
	private final HashMap loadedDeliveryTerms = new HashMap();

	/**
	 * Only createAndPrepareStatement sets this; it is null when the last statement built had no
	 * CUSTOMERFUTUREACTIVE condition.
	 */
	public Date getFutureDate() {
		return futureDate;
	}

	/**
	 * Empty rather than null when the criteria left no condition for the where builder.
	 */
	public String getSqlWhere() {
		return sqlWhere;
	}

	/**
	 * The select list of the search field customer. With notExisting the list is the second part
	 * of a union over CUSTOMER_LINK: the first column is the link's customer id (0 when none), the
	 * number and name come from the link and every other column is null.
	 */
	public String getAllSqlColumnsSearchField(boolean withPayByCustomer, boolean hasBDE, boolean hasMasterAccountManagement,
			boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean allowCustLockerSharing,
			boolean notExisting, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData) {
		// The column list is built once: the customer part prints it, while the link part uses
		// only its length, so both parts of the union have the same number of columns.
		ArrayList columns = getColumns(withPayByCustomer, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
				loadInformPriceUpdate, allowCustLockerSharing, hasCUSTOMERBONUS, hasWebPlannedData);
		// distinct collapses the repeated rows that a join to a table with several rows per
		// customer, such as CUSTOMERACTIVITIES, can produce.
		StringBuilder sb = new StringBuilder(notExisting ? " union all select " : "select distinct ");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0)
				sb.append(", ");
			// In the link part, column 1 is the link's customer id or 0, which getArrayCollection
			// reads as the mark of a link row. Columns 2 and 3 line up with the customer number
			// and name, and the rest is null. With no flags that is three columns and 30 nulls.
			if (!notExisting)
				sb.append(columns.get(i));
			else if (i == 0)
				sb.append("nvl(CUSTOMER_LINK.CUSTOMER_ID, 0)");
			else if (i == 1)
				sb.append("CUSTOMER_LINK.CUSTOMERNUMBER");
			else if (i == 2)
				sb.append("CUSTOMER_LINK.NAME");
			else
				sb.append("null");
		}
		// The trailing space lets the caller append the from clause directly.
		return sb.append(" ").toString();
	}

	/**
	 * The columns in the order fillCustomer_ForAllColumns reads them.
	 */
	private ArrayList getColumns(boolean withPayByCustomer, boolean hasBDE, boolean hasMasterAccountManagement,
			boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean allowCustLockerSharing,
			boolean hasCUSTOMERBONUS, boolean hasWebPlannedData) {
		ArrayList columns = new ArrayList();
		// There are 33 fixed columns, ending with the send-invoice-by column. Each flag then adds
		// its block in the order fillCustomer_ForAllColumns checks the flags. With only
		// withPayByCustomer and hasBDE, pay-by takes columns 34 to 37 and the common customer 38
		// to 40.
		String[] fixed = {"CUSTOMER.CUSTOMER_ID", "CUSTOMER.CUSTOMERNUMBER", "CUSTOMER.NAME", "CUSTOMER.SEARCHNAME",
				"CUSTOMER.ACTIVE", "CUSTOMER.DATEACTIVE", "CUSTOMER.DATEINACTIVE", "CUSTOMER.PHONENO", "CUSTOMER.CUSTOMERTYPE",
				"CUSTOMER.CUSTOMERRELATED", "CUSTOMER.PAYMENTTYPE", "CUSTOMER.EDIMETHOD", "CUSTOMER.OWNEDCONTAINER",
				"CUSTOMER.GARMENTINSURANCE", "CUSTOMER.CURRENCY_ID", "CUSTOMER.DELIVERYTERM_ID",
				"CUSTOMER.DEBTOR_ID", "A.CUSTOMERNUMBER", "A.NAME",
				"CUSTOMER.MASTERACCOUNT_ID", "B.CUSTOMERNUMBER", "B.NAME",
				"CUSTOMER.DEFAULTBUSINESSUNIT_ID", "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID",
				"ADDRESS.ADDRESS_ID", "ADDRESS.STREET", "ADDRESS.HOUSENUMBER", "ADDRESS.HOUSENUMBEREXT", "ADDRESS.ZIPCODE",
				"ADDRESS.CITY", "ADDRESS.STATE", "ADDRESS.COUNTY",
				"CBI.SENDINVOICEBY"};
		for (int i = 0; i < fixed.length; i++)
			columns.add(fixed[i]);
		// C1 and C2 are aliases from the from clause of createAndPrepareStatement: C1 is always
		// joined there, C2 only with hasBDE, so hasBDE here must match the value given there.
		if (withPayByCustomer) {
			columns.add("CBI.PAYBYCUSTOMER");
			columns.add("CBI.PAYBYCUSTOMER_LINK_ID");
			columns.add("C1.CUSTOMERNUMBER");
			columns.add("C1.NAME");
		}
		if (hasBDE) {
			columns.add("CUSTOMER.COMMONCUSTOMER_ID");
			columns.add("C2.CUSTOMERNUMBER");
			columns.add("C2.NAME");
		}
		if (hasMasterAccountManagement) {
			columns.add("CUSTOMER.INHERITMAPRICELIST");
			columns.add("CUSTOMER.RESTRICTONMAPRODUCTS");
			columns.add("CUSTOMER.MASTERACCOUNTRELATION");
		}
		if (hasDirectInvoiceAllServices)
			columns.add("CUSTOMER.DIRECTINVALLSERVICES");
		if (loadInformPriceUpdate)
			columns.add("CUSTOMER.INFORMPRICEUPDATE");
		if (allowCustLockerSharing) {
			columns.add("CUSTOMER.LOCKERMANAGEMENT");
			columns.add("CUSTOMER.MAINCUSTOMERTYPE");
		}
		if (hasCUSTOMERBONUS) {
			columns.add("CUSTOMER.BONUS");
			columns.add("CUSTOMER.BONUSINTERVAL");
			columns.add("CUSTOMER.BONUSPAYABLE");
			columns.add("CUSTOMER.BONUSPAIDTO");
		}
		if (hasWebPlannedData)
			columns.add("CUSTOMER.ALLOWRECALCPLANNEDDATA");
		return columns;
	}

	/**
	 * Reads the customer of the current row, in the order of getAllSqlColumnsSearchField with the
	 * same flags. The default and invoice business units and the currency are read through their persistence
	 * delegates, the delivery term too when the trade module is present.
	 */
	public Customer fillCustomer_ForAllColumns(ResultSet rs, Session session, IPDBusinessUnit pdBusinessUnit,
			IPDCurrency pdCurrency, IPDDeliveryTerm pdDeliveryTerm, Transaction trans, boolean withPayByCustomer,
			boolean hasBDE, boolean hasMasterAccountManagement, boolean hasDirectInvoiceAllServices,
			boolean loadInformPriceUpdate, boolean hasTrade, boolean allowCustLockerSharing,
			boolean hasCUSTOMERBONUS, boolean hasWebPlannedData) throws SQLException, ServerArchipelException {
		// Positions follow getColumns: the fixed part is read as 1 to 33, and each optional block
		// only when its flag is on. A flag that differs from the one used for the select list
		// shifts every later column.
		int idx = 1;
		Customer cust = new Customer(rs.getLong(idx++));
		cust.setNumber(rs.getLong(idx++));
		cust.setName(rs.getString(idx++));
		cust.setSearchName(rs.getString(idx++));
		// "Y" in any case means active; anything else, NULL included, means inactive.
		cust.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
		cust.setDateActive(rs.getDate(idx++));
		cust.setDateInactive(rs.getDate(idx++));
		cust.setPhoneNo(rs.getString(idx++));
		cust.setCustomerType(rs.getInt(idx++));
		cust.setCustomerRelated(rs.getInt(idx++));
		cust.setPaymentType(rs.getInt(idx++));
		cust.setEdiMethod(rs.getInt(idx++));
		cust.setOwnedContainer(rs.getInt(idx++));
		cust.setGarmentInsurance(rs.getInt(idx++));

		// Currency, business units and, with trade, the delivery term are loaded in full through
		// the caches below, so each distinct id costs one load per helper.
		long currencyID = rs.getLong(idx++);
		if (!rs.wasNull())
			cust.setCurrency(loadCurrency(trans, pdCurrency, currencyID));
		long deliveryTermID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// Without the trade module the delivery term carries only its id.
			if (hasTrade)
				cust.setDeliveryTerm(loadDeliveryTerm(trans, pdDeliveryTerm, deliveryTermID));
			else
				cust.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
		}

		// The debtor and master account come from CUSTOMER A and B, which the from clause joins as
		// inner tables, so every customer row carries their ids.
		Debtor debtor = new Debtor(rs.getLong(idx++));
		debtor.setNumber(rs.getLong(idx++));
		debtor.setName(rs.getString(idx++));
		cust.setDebtor(debtor);

		MasterAccount masterAccount = new MasterAccount(rs.getLong(idx++));
		masterAccount.setNumber(rs.getLong(idx++));
		masterAccount.setName(rs.getString(idx++));
		cust.setMasterAccount(masterAccount);

		long defaultBUID = rs.getLong(idx++);
		if (!rs.wasNull())
			cust.setDefaultBU(loadBusinessUnit(trans, pdBusinessUnit, defaultBUID));
		long defaultInvoiceBUID = rs.getLong(idx++);
		if (!rs.wasNull())
			cust.setDefaultInvoiceBU(loadBusinessUnit(trans, pdBusinessUnit, defaultInvoiceBUID));

		// Seven columns (street to county) follow the address id; when the id is NULL they are
		// skipped together, so the billing column is still read at 33.
		long addressID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			Address address = new Address(addressID);
			address.setStreet(rs.getString(idx++));
			address.setHouseNr(rs.getLong(idx++));
			address.setHouseNrExt(rs.getString(idx++));
			address.setZipCodeNotNull(rs.getString(idx++));
			address.setCity(rs.getString(idx++));
			address.setState(rs.getString(idx++));
			address.setCounty(rs.getString(idx++));
			cust.setVisitAddress(address);
		} else
			idx += 7;

		CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
		// The billing info object is always created; for a NULL column getInt gives 0.
		cbi.setSendInvoiceBy(rs.getInt(idx++));
		cust.setCustomerBillingInfo(cbi);
		if (withPayByCustomer) {
			cbi.setPayByCustomerType(rs.getInt(idx++));
			// When the pay-by link is NULL, its number and name are skipped as a pair, as for the
			// common customer below.
			long payByID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				Customer payBy = new Customer(payByID);
				payBy.setNumber(rs.getLong(idx++));
				payBy.setName(rs.getString(idx++));
				cbi.setPayByCustomer(payBy);
			} else
				idx += 2;
		}
		if (hasBDE) {
			long commonID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				Customer common = new Customer(commonID);
				common.setNumber(rs.getLong(idx++));
				common.setName(rs.getString(idx++));
				cust.setCommonCustomer(common);
			} else
				idx += 2;
		}
		if (hasMasterAccountManagement) {
			cust.setInheritMaPriceList("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.setRestrictOnMAProducts("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.setMasterAccountRelation(rs.getInt(idx++));
		}
		if (hasDirectInvoiceAllServices)
			cust.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(idx++)));
		if (loadInformPriceUpdate)
			cust.setInformPriceUpdate("Y".equalsIgnoreCase(rs.getString(idx++)));
		if (allowCustLockerSharing) {
			cust.setLockerManagement("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.setMainCustomerType(rs.getInt(idx++));
		}
		if (hasCUSTOMERBONUS) {
			// The bonus amount is read as a double; the other bonus fields are ints or the Y flag.
			cust.setBonus(rs.getDouble(idx++));
			cust.setBonusInterval(rs.getInt(idx++));
			cust.setBonusPayable("Y".equalsIgnoreCase(rs.getString(idx++)));
			cust.setBonusPaidTo(rs.getInt(idx++));
		}
		if (hasWebPlannedData)
			cust.setAllowRecalcPlannedData(rs.getInt(idx++));
		return cust;
	}

	private BusinessUnit loadBusinessUnit(Transaction trans, IPDBusinessUnit pdBusinessUnit, long id) throws ServerArchipelException {
		// Customers with the same unit share one object from the map; only a unit not yet seen
		// costs a loadInfo call.
		Long key = Long.valueOf(id);
		BusinessUnit bu = (BusinessUnit) loadedBusinessUnits.get(key);
		if (bu == null) {
			bu = new BusinessUnit(id);
			pdBusinessUnit.loadInfo(trans, bu);
			loadedBusinessUnits.put(key, bu);
		}
		return bu;
	}

	private Currency loadCurrency(Transaction trans, IPDCurrency pdCurrency, long id) throws ServerArchipelException {
		// Same caching as for business units: one load per distinct currency id, one shared object
		// per id.
		Long key = Long.valueOf(id);
		Currency currency = (Currency) loadedCurrencies.get(key);
		if (currency == null) {
			currency = new Currency(id);
			pdCurrency.loadInfo(trans, currency);
			loadedCurrencies.put(key, currency);
		}
		return currency;
	}

	private DeliveryTerm loadDeliveryTerm(Transaction trans, IPDDeliveryTerm pdDeliveryTerm, long id) throws ServerArchipelException {
		// Only used with the trade module; cached per id like the units and currencies.
		Long key = Long.valueOf(id);
		DeliveryTerm deliveryTerm = (DeliveryTerm) loadedDeliveryTerms.get(key);
		if (deliveryTerm == null) {
			deliveryTerm = new DeliveryTerm(id);
			pdDeliveryTerm.loadInfo(trans, deliveryTerm);
			loadedDeliveryTerms.put(key, deliveryTerm);
		}
		return deliveryTerm;
	}

	/**
	 * The search statement (the data form).
	 */
	public PreparedStatement createAndPrepareStatement(Transaction trans, PDCustomer pdCustomer, SelectionCriteria sc,
			Session session, String visibleColumnsSpecification, boolean onlyDebtors, boolean haveSoilWCateg,
			boolean haveCleanWCateg, boolean alsoNotExisting, boolean hasBDE, boolean hasMasterAccountManagement,
			boolean hasInternalCalc, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate,
			boolean allowCustLockerSharing, boolean hasCUSTOMERBONUS, boolean hasGarmentsWearersPortal,
			boolean hasWebPlannedData, ArrayList allowedGarmentInsurances) throws SQLException {
		// The full-rows form: the same build with countOnly false, so it gives a count statement
		// only when the criteria's visible columns ask for one.
		return createAndPrepareStatement(trans, pdCustomer, sc, session, visibleColumnsSpecification, onlyDebtors,
				haveSoilWCateg, haveCleanWCateg, alsoNotExisting, hasBDE, hasMasterAccountManagement, hasInternalCalc,
				hasDirectInvoiceAllServices, loadInformPriceUpdate, allowCustLockerSharing, hasCUSTOMERBONUS,
				hasGarmentsWearersPortal, hasWebPlannedData, allowedGarmentInsurances, false);
	}

	/**
	 * The search statement. The filter pseudo-fields are removed from sc. In the counting form the
	 * statement gives the number of customers, followed by the number of links without customer
	 * when alsoNotExisting; a count select of the criteria gives the number of customers only.
	 */
	public PreparedStatement createAndPrepareStatement(Transaction trans, PDCustomer pdCustomer, SelectionCriteria sc,
			Session session, String visibleColumnsSpecification, boolean onlyDebtors, boolean haveSoilWCateg,
			boolean haveCleanWCateg, boolean alsoNotExisting, boolean hasBDE, boolean hasMasterAccountManagement,
			boolean hasInternalCalc, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate,
			boolean allowCustLockerSharing, boolean hasCUSTOMERBONUS, boolean hasGarmentsWearersPortal,
			boolean hasWebPlannedData, ArrayList allowedGarmentInsurances, boolean countOnly) throws SQLException {
		Connection con = trans.getConnection();
		ArrayList params = new ArrayList();
		StringBuilder filters = new StringBuilder();
		SelectionCriteria.ConditionObject co;
		// Reset on every build, so getFutureDate reports only this statement's condition.
		futureDate = null;

		// Checked before any pseudo-field is taken out: a paybycustomer condition puts the pay-by
		// columns into the select list, and the condition itself stays in the criteria for the
		// where builder.
		boolean payBy = sc.getConditionForField("paybycustomer") != null;
		// Without countOnly, a count select from the criteria's visible columns counts customers
		// only and never includes the links.
		boolean countSelect = countOnly || (sc.getVisibleColumns() != null && PersistenceDelegate.isCountSelect(sc));

		// read by getArrayCollection through its own argument
		take(sc, "justFirstRecord");
		// Every pseudo-field below is taken out with take, whether or not it adds SQL, so
		// PDCustomer's where builder never sees it. Most filters apply only to a positive id, and
		// a null value counts as -1.
		if (onlyDebtors)
			filters.append(" AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID");
		if ((co = take(sc, "filterForNotDebtors")) != null)
			filters.append(" AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID");
		if ((co = take(sc, "searchForDebtor")) != null)
			filters.append(" AND (CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)");

		// business units: the default business unit of the customer or one of its activities
		if ((co = take(sc, "businessunit_id")) != null)
			addBUFilter(filters, params, true, false, "CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?", 2, co.value);
		// This filter opens the parenthesis itself for the default invoice unit and lets
		// addBUFilter continue with open set. The result has four parameters, all the same id: the
		// default invoice unit, the default unit, and the activity's invoice and process units.
		if ((co = take(sc, "EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU")) != null && longValue(co) > 0) {
			filters.append(" AND (CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? OR ");
			params.add(co.value);
			addBUFilter(filters, params, true, true, "CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?", 2, co.value);
			filters.append(")");
		}
		// With withDefault false only an activity with the unit matches; the customer's default
		// business unit plays no part.
		if ((co = take(sc, "PIbusinessunit_id")) != null && longValue(co) > 0)
			addBUFilter(filters, params, false, false, "CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?", 2, co.value);
		if ((co = take(sc, "DIbusinessunit_id")) != null && longValue(co) > 0)
			addBUFilter(filters, params, true, false, "CA.INVOICEBUSINESSUNIT_ID = ?", 1, co.value);
		if ((co = take(sc, "DPbusinessunit_id")) != null && longValue(co) > 0)
			addBUFilter(filters, params, true, false, "CA.PROCESSBUSINESSUNIT_ID = ?", 1, co.value);
		// The plant department comes from the session, not from the criteria value.
		if ((co = take(sc, "DPbusinessunit_idAndPlantDepartment")) != null && longValue(co) > 0) {
			addBUFilter(filters, params, true, false, "CA.PROCESSBUSINESSUNIT_ID = ?", 1, co.value);
			filters.append(" AND CUSTOMER.PLANTDEPARTMENT_ID = ?");
			params.add(Long.valueOf(session.getCurrentPlantDepartmentID()));
		}
		if ((co = take(sc, "DPbusinessunit_id_sr")) != null && longValue(co) > 0)
			addBUFilter(filters, params, true, false, "CA.PROCESSBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID IN "
					+ "(select SRSBU.BUSINESSUNIT_ID from STOCKROOMSSERVICINGBU SRSBU, STOCKROOM SR "
					+ "where SRSBU.STOCKROOM_ID = SR.STOCKROOM_ID and SR.MANAGEDBYBU_ID = ?)", 2, co.value);
		// Three parameters, all the unit id: the default unit, then the activity's invoice and
		// process units.
		if ((co = take(sc, "CPInotCAbusinessunit_id")) != null && longValue(co) > 0) {
			// without activities the default business unit counts, otherwise an activity of the unit is needed
			filters.append(" AND ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? AND NOT EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID))"
					+ " OR EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)))");
			params.add(co.value);
			params.add(co.value);
			params.add(co.value);
		}
		// Like the filter above, except that the activity must have the unit as its invoice unit;
		// two parameters.
		if ((co = take(sc, "BUSSINESSUNIT_ID_AndNotCA")) != null && longValue(co) > 0) {
			filters.append(" AND ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? AND NOT EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID))"
					+ " OR EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?))");
			params.add(co.value);
			params.add(co.value);
		}
		if ((co = take(sc, "CAPBUinORDBUforBUbusinessunit_id")) != null && longValue(co) > 0)
			addBUFilter(filters, params, false, false, "CA.PROCESSBUSINESSUNIT_ID IN (select ORBU.DELIVERTOBUSINESSUNIT_ID "
					+ "from ORDELIVERBUSINESSUNIT ORBU where ORBU.ORBUSINESSUNIT_ID = ?)", 1, co.value);
		if ((co = take(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern")) != null && longValue(co) > 0)
			addBUFilter(filters, params, true, false, "CA.INTERNALPROCESSINGBU_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?", 3, co.value);
		if ((co = take(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv")) != null && longValue(co) > 0)
			addBUFilter(filters, params, true, false, "CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?", 2, co.value);
		// These three pseudo-fields build the same filter; when more than one is present, the
		// condition repeats with one parameter each.
		String[] internalProcessing = {"CAinternalprocesssingbu_id", "CAinternalProcesssBU_id", "CAinternalProcesssBU_id_StandAlone"};
		for (int i = 0; i < internalProcessing.length; i++) {
			if ((co = take(sc, internalProcessing[i])) != null && longValue(co) > 0)
				addBUFilter(filters, params, false, false, "CA.INTERNALPROCESSINGBU_ID = ?", 1, co.value);
		}
		if ((co = take(sc, "CAinternalOrProcesssBU_id")) != null && longValue(co) > 0)
			addBUFilter(filters, params, false, false, "CA.INTERNALPROCESSINGBU_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?", 2, co.value);
		// Applies from -1 up, and a null value counts as -1. With internal calculation, -1 allows
		// any internal processing unit that delivers through an OR delivery unit, and a higher
		// value fixes that unit. Without internal calculation the value is bound even when it is
		// -1.
		if ((co = take(sc, "filterForORDeliveryBU")) != null && longValue(co) >= -1) {
			long orBU = longValue(co);
			filters.append(" AND EXISTS (select 1 from CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"
					+ " and CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID");
			if (hasInternalCalc) {
				filters.append(" and CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID");
				if (orBU > -1) {
					filters.append(" and CA.INTERNALPROCESSINGBU_ID = ?");
					params.add(Long.valueOf(orBU));
				}
			} else {
				filters.append(" and OD.ORBUSINESSUNIT_ID = ?");
				params.add(Long.valueOf(orBU));
			}
			filters.append(")");
		}

		// plants
		if ((co = take(sc, "DPplant_id")) != null && longValue(co) > 0) {
			filters.append(" AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID IN (select BUP.BUSINESSUNIT_ID from BUSINESSUNIT BUP where BUP.PLANT_ID = ?)"
					+ " OR EXISTS (select 1 from CUSTOMERACTIVITIES CA, BUSINESSUNIT BUP where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"
					+ " and CA.PROCESSBUSINESSUNIT_ID = BUP.BUSINESSUNIT_ID and BUP.PLANT_ID = ?))");
			params.add(co.value);
			params.add(co.value);
		}
		// Only the default unit counts here, not the activities.
		if ((co = take(sc, "DefaultPlant_id")) != null && longValue(co) > 0) {
			filters.append(" AND CUSTOMER.DEFAULTBUSINESSUNIT_ID IN (select BUP.BUSINESSUNIT_ID from BUSINESSUNIT BUP where BUP.PLANT_ID = ?)");
			params.add(co.value);
		}

		// business units of the user group of the session's user
		String userGroupBUs = "(select BUUG.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BUUG where BUUG.USERGROUP_ID = ?)";
		// The user group comes from the session's user profile; the criteria value is not used.
		if ((co = take(sc, "userGroupForFilterBU")) != null) {
			filters.append(" AND CUSTOMER.DEFAULTBUSINESSUNIT_ID IN " + userGroupBUs);
			params.add(Long.valueOf(session.getSysUserProfile().getUserGroup().getID()));
		}
		// addUserGroupFilter binds the user group id once more than activityParams: once for the
		// default unit's list and once for each list in the activity condition.
		if ((co = take(sc, "userGroupForFilterBU_orPBU_orI")) != null)
			addUserGroupFilter(filters, params, session, userGroupBUs, "CA.PROCESSBUSINESSUNIT_ID IN " + userGroupBUs
					+ " OR CA.INVOICEBUSINESSUNIT_ID IN " + userGroupBUs, 2);
		if ((co = take(sc, "userGroupForFilterBU_orPBU")) != null)
			addUserGroupFilter(filters, params, session, userGroupBUs, "CA.PROCESSBUSINESSUNIT_ID IN " + userGroupBUs, 1);
		if ((co = take(sc, "userGroupForFilterBU_orIBU")) != null)
			addUserGroupFilter(filters, params, session, userGroupBUs, "CA.INVOICEBUSINESSUNIT_ID IN " + userGroupBUs, 1);

		// other filters
		if ((co = take(sc, "filterForEDIFAKTOIO")) != null)
			filters.append(" AND (CBI.SENDINVOICEBY = 3 OR EXISTS (select 1 from CUSTOMERBILLINGINFO PBCBI"
					+ " where PBCBI.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID and PBCBI.SENDINVOICEBY = 3))");
		// A null value binds -1 as both frequency numbers.
		if ((co = take(sc, "INVOICEFREQUENCYPERACTIVITY")) != null) {
			// the invoice frequency of the customer, or of one of its activities when it splits its invoices per activity
			Object number = co.value != null ? co.value : Long.valueOf(-1);
			filters.append(" AND ((nvl(CUSTOMER.SPLITINVOICESPERACTIVITY, 'N') <> 'Y' AND CUSTOMER.INVOICEFREQUENCY_ID IN"
					+ " (select IFQ.INVOICEFREQUENCY_ID from INVOICEFREQUENCY IFQ where IFQ.INVOICEFREQUENCYNUMBER = ?))"
					+ " OR (CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (select 1 from CUSTOMERACTIVITIES CA, INVOICEFREQUENCY IFQ"
					+ " where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CA.INVOICEFREQUENCY_ID = IFQ.INVOICEFREQUENCY_ID"
					+ " and IFQ.INVOICEFREQUENCYNUMBER = ?)))");
			params.add(number);
			params.add(number);
		}
		// The remit identification is searched only within the session's current business unit; a
		// null value leaves the filter out, although the pseudo-field is still removed.
		if ((co = take(sc, "filterForRemitIdentification")) != null && co.value != null) {
			filters.append(" AND CUSTOMER.CUSTOMER_ID IN (select AR.BILLTOCUSTOMER_LINK_ID from ARTRANSACTION AR"
					+ " where AR.BUSINESSUNIT_ID = ? and AR.REMITIDENTIFICATION = ?)");
			params.add(Long.valueOf(session.getCurrentBusinessUnit().getID()));
			params.add(co.value);
		}
		if ((co = take(sc, "filterForMasterAgreement")) != null && co.value != null) {
			filters.append(" AND CUSTOMER.CUSTOMER_ID IN (select CT.CUSTOMER_ID from CONTRACT CT where CT.MASTERAGREEMENT = ?)");
			params.add(co.value);
		}
		// Parameters bind in text order: the reference first, then the system user id from the
		// session's profile, which picks the user's business units.
		if ((co = take(sc, "filterForReferenceNoPayByOrBillToCust")) != null && co.value != null) {
			// the bill-to or pay-by customers of the receivables with the reference, within the
			// business units of the user's group
			String userBUs = "(select BUPUG.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BUPUG, SYSTEMUSER SU"
					+ " where BUPUG.USERGROUP_ID = SU.USERGROUP_ID and SU.SYSTEMUSER_ID = ?)";
			filters.append(" AND CUSTOMER.CUSTOMER_ID IN (select nvl(IEX.PAYBYCUSTOMER_LINK_ID, AR.BILLTOCUSTOMER_LINK_ID)"
					+ " from ARTRANSACTION AR left outer join INVOICEHEADEREXTRAINFO IEX on IEX.INVOICEHEADER_ID = AR.INVOICEHEADER_ID"
					+ " where AR.REMITIDENTIFICATION = ?) AND CUSTOMER.DEFAULTBUSINESSUNIT_ID IN " + userBUs);
			params.add(co.value);
			params.add(Long.valueOf(session.getSysUserProfile().getID()));
		}
		if ((co = take(sc, "ExistsInSortBatchContents")) != null)
			filters.append(" AND CUSTOMER.CUSTOMER_ID IN (select S.CUSTOMER_ID from SORTBATCHCONTENTS S)");
		if ((co = take(sc, "IsLinkedToWebUser")) != null)
			filters.append(" AND CUSTOMER.CUSTOMER_ID IN (select WUC.CUSTOMER_ID from WEBUSERCUSTOMER WUC)");
		if ((co = take(sc, "consolidatedinvoice")) != null) {
			// the consolidated invoice flag of the debtor
			filters.append(" AND EXISTS (select 1 from CUSTOMERBILLINGINFO DCBI where DCBI.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and DCBI.CONSOLIDATEDINVOICE = ?)");
			params.add(co.value);
		}
		if ((co = take(sc, "selectgarmentcustomers")) != null)
			filters.append(" AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))");
		// The date fills all three placeholders and is kept in futureDate: the customer is active
		// on that date or becomes active from it on.
		if ((co = take(sc, "CUSTOMERFUTUREACTIVE")) != null) {
			futureDate = (Date) co.value;
			filters.append(" AND ((CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE <= ? AND CUSTOMER.DATEINACTIVE >= ?)"
					+ " OR (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ?))");
			params.add(futureDate);
			params.add(futureDate);
			params.add(futureDate);
		}
		// The value must be a Boolean; the filter applies only when it is true.
		if ((co = take(sc, "hassurveytype")) != null && ((Boolean) co.value).booleanValue())
			filters.append(" AND EXISTS (select 1 from CUSTOMERSURVEYTYPE CST where CST.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)");
		// true keeps customers with residential settings, false keeps customers without them, and
		// null adds no filter.
		if ((co = take(sc, "filterForPWB")) != null && co.value != null)
			filters.append(" AND " + (((Boolean) co.value).booleanValue() ? "" : "NOT ")
					+ "EXISTS (select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)");
		if ((co = take(sc, "filterForPWBScannedOut")) != null && co.value != null) {
			filters.append(" AND NOT EXISTS (select 1 from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CRS.OUTREGISTRATION <> ?)");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForRegularOrInternalCustomersOnly")) != null && ((Boolean) co.value).booleanValue())
			filters.append(" AND CUSTOMER.CUSTOMERTYPE IN (0, 1)");
		// Applies only to a positive driving day id: the customer must be a stop on a route driven
		// on that day.
		if ((co = take(sc, "filterForDeliveryDayID")) != null && longValue(co) > 0) {
			filters.append(" AND EXISTS (select 1 from ROUTESTOP RS, ROUTE R where RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = ? and RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForPackingDayID")) != null && longValue(co) > 0) {
			filters.append(" AND EXISTS (select 1 from ROUTESTOP RS, ROUTE R where RS.ROUTE_ID = R.ROUTE_ID and R.PACKINGDAY_ID = ? and RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForNationalAccount")) != null && co.value != null) {
			filters.append(" AND CUSTOMER.NATIONALACCOUNT_ID IN (select NA.NATIONALACCOUNT_ID from NATIONALACCOUNT NA where NA.CODE = ?)");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForChain")) != null && co.value != null) {
			filters.append(" AND CUSTOMER.CHAIN_ID IN (select CH.CHAIN_ID from CHAIN CH where CH.CODE = ?)");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForBelongsToMA")) != null && longValue(co) > 0) {
			filters.append(" AND CUSTOMER.MASTERACCOUNT_ID = ?");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForBelongsToDebtor")) != null && longValue(co) > 0) {
			filters.append(" AND CUSTOMER.DEBTOR_ID = ?");
			params.add(co.value);
		}
		if ((co = take(sc, "filterForExistInvoiceHeaderForBusinessUnitID")) != null && longValue(co) > 0) {
			filters.append(" AND EXISTS (select 1 from INVOICEHEADER H where H.BILLTOCUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and H.INVOICEBUSINESSUNIT_ID = ?)");
			params.add(co.value);
		}
		// All three are taken out even when the product filter is not built, so none of them
		// reaches the where builder; the customer-related flag only narrows that filter.
		SelectionCriteria.ConditionObject coPLPCRelated = take(sc, "filterForPLPCCustomerRelated");
		SelectionCriteria.ConditionObject coProduct = take(sc, "filterForRelatedPLPCProductID");
		SelectionCriteria.ConditionObject coSize = take(sc, "filterForRelatedPLPCSizeID");
		if (coProduct != null && coSize != null && longValue(coProduct) > 0 && longValue(coSize) > 0) {
			// the product in the size asked for or in the size "*", active today
			filters.append(" AND EXISTS (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"
					+ " and PLPC.PRODUCT_ID = ? and (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID IN"
					+ " (select SD.SIZEDEFINITION_ID from SIZEDEFINITION SD where SD.CODE = '*'))"
					+ " and PLPC.DATEACTIVE <= SYSDATE and PLPC.DATEINACTIVE > SYSDATE"
					+ (coPLPCRelated != null && ((Boolean) coPLPCRelated.value).booleanValue() ? " and PLPC.CUSTOMERRELATED = 'Y'" : "") + ")");
			params.add(coProduct.value);
			params.add(coSize.value);
		}
		if ((co = take(sc, "filterForReferenceWeighingSoilAndClean")) != null && ((Boolean) co.value).booleanValue())
			filters.append(" AND EXISTS (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"
					+ " and ((WCPC.WEIGHTCLEAN = 'Y' and WCPC.REFERENCEWEIGHING = 'Y') or (WCPC.WEIGHTSOILED = 'Y' and WCPC.REFERENCEWEIGHINGSOIL = 'Y')))");
		// This is only removed: the wearers portal filter depends on the hasGarmentsWearersPortal
		// argument, not on the criteria.
		take(sc, "ALLOWWEBWEARERS");
		if (hasGarmentsWearersPortal)
			filters.append(" AND EXISTS (select 1 from CUSTOMERINTERNETOPTIONS CIO where CIO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CIO.ALLOWWEBWEARERS = 'Y')");
		if (haveSoilWCateg)
			filters.append(" AND EXISTS (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y')");
		if (haveCleanWCateg)
			filters.append(" AND EXISTS (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y')");
		// One placeholder per allowed value: three values give "GARMENTINSURANCE IN (?, ?, ?)",
		// bound in list order; a null or empty list adds nothing.
		if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()) {
			filters.append(" AND CUSTOMER.GARMENTINSURANCE IN (");
			for (int i = 0; i < allowedGarmentInsurances.size(); i++) {
				filters.append(i > 0 ? ", ?" : "?");
				params.add(allowedGarmentInsurances.get(i));
			}
			filters.append(")");
		}

		// the conditions left are fields of the customer and its joined tables
		String whereClause = pdCustomer.getSQLWhere(sc);
		sqlWhere = whereClause == null ? "" : whereClause;

		// CBI and its pay-by customer C1 are always outer joins, so the pay-by columns work
		// whenever the flag is set; C2 is joined only with hasBDE.
		String sqlTables = " from CUSTOMER "
				+ " left outer join ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1 on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID )"
				+ " on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
		if (hasBDE)
			sqlTables += " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";
		// A join is added only for an alias that the where clause mentions.
		sqlTables += getJoinsForWhereClause(sqlWhere);
		// The address, debtor A, master account B and default business unit are joined in the
		// where part, so a customer that lacks any of them is left out.
		sqlTables += " , ADDRESS, CUSTOMER A, CUSTOMER B, BUSINESSUNIT BU "
				+ " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID "
				+ " AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID "
				+ " AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID "
				+ " AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID ";
		// Each filter starts with " AND", so the filters follow the join conditions directly.
		sqlTables += filters.toString();
		// PDCustomer's where clause starts with AND when it holds only its subcontractor condition
		if (!sqlWhere.equals(""))
			sqlTables += sqlWhere.trim().toUpperCase().startsWith("AND ") ? " " + sqlWhere : " AND " + sqlWhere;

		// the links without customer are matched on the number and name conditions only
		ArrayList linkParams = new ArrayList();
		// Links with no customer (NULL or 0) whose number no customer has.
		String linkWhere = " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and "
				+ " CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
		// Only number, name and search name conditions apply to links, and both name conditions go
		// against the link's name. A clause with a placeholder adds its binding, so linkParams
		// lines up with the placeholders of linkWhere.
		for (int i = 0; i < sc.getNoConditions(); i++) {
			String linkColumn = null;
			if (sc.getField(i).equals("customernumber"))
				linkColumn = "CUSTOMER_LINK.CUSTOMERNUMBER";
			else if (sc.getField(i).equals("name") || sc.getField(i).equals("searchname"))
				linkColumn = "CUSTOMER_LINK.NAME";
			if (linkColumn != null) {
				String clause = pdCustomer.getOneWhereClause(sc.getField(i), linkColumn, sc.getRelOperator(i));
				linkWhere += " and " + clause;
				if (clause.indexOf('?') >= 0)
					linkParams.add(pdCustomer.getBinding(i, sc));
			}
		}

		String sqlStatement;
		if (countSelect) {
			// count(distinct) counts each customer once, however many joined rows it has.
			sqlStatement = "select count(distinct CUSTOMER.CUSTOMER_ID) " + sqlTables;
			// With alsoNotExisting the counting form returns two rows: the customer count, then
			// the link count.
			if (countOnly && alsoNotExisting)
				sqlStatement += " union all select count(*) " + linkWhere;
		} else {
			sqlStatement = getAllSqlColumnsSearchField(payBy, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
					loadInformPriceUpdate, allowCustLockerSharing, false, hasCUSTOMERBONUS, hasWebPlannedData) + sqlTables;
			// The link part comes last in the text, so its parameters are the last placeholders of
			// the statement.
			if (alsoNotExisting)
				sqlStatement += getAllSqlColumnsSearchField(payBy, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices,
						loadInformPriceUpdate, allowCustLockerSharing, true, hasCUSTOMERBONUS, hasWebPlannedData) + linkWhere;
			// the customer number is the second column of both parts
			sqlStatement += " order by 2";
		}

		PreparedStatement pstmt = con.prepareStatement(sqlStatement);
		int idx = 1;
		// Binding follows the text: the filter parameters first, then the where clause's variables
		// from the next index, then the link parameters.
		for (Iterator it = params.iterator(); it.hasNext();)
			pstmt.setObject(idx++, it.next());
		pdCustomer.doBindVariables(idx, pstmt, sc);
		// Link parameters exist only when linkWhere is in the statement: in the full-rows form, or
		// in the counting form with countOnly. They fill the last positions: with 10 placeholders
		// and 2 link parameters they go to 9 and 10.
		if (alsoNotExisting && (!countSelect || countOnly)) {
			int linkIdx = pstmt.getParameterMetaData().getParameterCount() - linkParams.size() + 1;
			for (Iterator it = linkParams.iterator(); it.hasNext();)
				pstmt.setObject(linkIdx++, it.next());
		}
		return pstmt;
	}

	/**
	 * Takes the condition of the pseudo-field out of the criteria; null when there is none.
	 */
	private static SelectionCriteria.ConditionObject take(SelectionCriteria sc, String field) {
		// Removing the condition keeps later steps, the where builder included, from seeing it
		// again.
		SelectionCriteria.ConditionObject co = sc.getConditionForField(field);
		if (co != null)
			sc.removeCondition(co);
		return co;
	}

	private static long longValue(SelectionCriteria.ConditionObject co) {
		// A null value counts as -1, so the "> 0" checks above leave such a filter out; a value
		// that is not a Number fails the cast.
		return co.value == null ? -1 : ((Number) co.value).longValue();
	}

	/**
	 * Appends " AND (default business unit = ? OR an activity matching activityCondition)"; with
	 * withDefault false only the activity part. With open the leading " AND (" is left to the caller.
	 */
	private static void addBUFilter(StringBuilder filters, ArrayList params, boolean withDefault, boolean open,
			String activityCondition, int activityParams, Object buID) {
		// All parameters are the same id: one for the default unit when withDefault is set, then
		// activityParams more, so withDefault with 2 adds three.
		if (!open)
			filters.append(" AND (");
		if (withDefault) {
			filters.append("CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR ");
			params.add(buID);
		}
		filters.append("EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and (")
				.append(activityCondition).append("))");
		for (int i = 0; i < activityParams; i++)
			params.add(buID);
		// With open set, the caller also closes the parenthesis.
		if (!open)
			filters.append(")");
	}

	private static void addUserGroupFilter(StringBuilder filters, ArrayList params, Session session, String userGroupBUs,
			String activityCondition, int activityParams) {
		// The id is bound activityParams + 1 times: once for the default unit's list and once per
		// userGroupBUs in activityCondition; the invoice-or-process condition (2) binds it three
		// times.
		Long userGroupID = Long.valueOf(session.getSysUserProfile().getUserGroup().getID());
		filters.append(" AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID IN ").append(userGroupBUs)
				.append(" OR EXISTS (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and (")
				.append(activityCondition).append(")))");
		for (int i = 0; i <= activityParams; i++)
			params.add(userGroupID);
	}

	/**
	 * The joins of the tables that the where clause of the criteria refers to (the aliases of
	 * PDCustomer.getDBColumnByPropertyName).
	 */
	private static String getJoinsForWhereClause(String where) {
		// Each entry pairs an alias prefix with its join, and the joins are added in array order.
		// A where clause containing "CHAIN.CODE", for example, adds the CHAIN join.
		String[][] joins = {
				{"CUSTOMERACTIVITIESP.", " left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESP on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESP.CUSTOMER_ID "},
				{"CUSTOMERACTIVITIESI.", " left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESI on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESI.CUSTOMER_ID "},
				{"V_CUSTOMERSPERBUSINESSUNIT.", " left outer join V_CUSTOMERSPERBUSINESSUNIT on CUSTOMER.CUSTOMER_ID = V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID "},
				{"BUSINESSUNIT.", " left outer join BUSINESSUNIT on CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID "},
				{"INVOICEBU.", " left outer join BUSINESSUNIT INVOICEBU on CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = INVOICEBU.BUSINESSUNIT_ID "},
				{"MARKETSEGMENT.", " left outer join MARKETSEGMENT on CUSTOMER.MARKETSEGMENT_ID = MARKETSEGMENT.MARKETSEGMENT_ID "},
				{"SALESAREA.", " left outer join SALESAREA on CUSTOMER.SALESAREA_ID = SALESAREA.SALESAREA_ID "},
				{"CURRENCY.", " left outer join CURRENCY on CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID "},
				{"COUNTRY.", " left outer join COUNTRY on CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID "},
				{"LANGUAGES.", " left outer join LANGUAGES on CUSTOMER.LANGUAGE_ID = LANGUAGES.LANGUAGE_ID "},
				{"COMMUNICATIONMETHOD.", " left outer join COMMUNICATIONMETHOD on CUSTOMER.COMMUNICATIONMETHOD_ID = COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID "},
				{"DNL.", " left outer join FORMLAYOUT DNL on CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID "},
				{"INVL.", " left outer join FORMLAYOUT INVL on CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID "},
				{"FORMLAYOUT.", " left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID "},
				{"Q1.", " left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID "},
				{"Q2.", " left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID "},
				{"Q3.", " left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID "},
				{"SERVICETEAM.", " left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "},
				{"STATES.", " left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID "},
				{"COUNTY.", " left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID "},
				{"CITY.", " left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID "},
				{"LABELLAYOUT.", " left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID "},
				{"LABELLAYOUT2.", " left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID "},
				{"CHAIN.", " left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID "},
				{"NATIONALACCOUNT.", " left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID "},
				{"CUSTOMERINTERNETOPTIONS.", " left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID "},
				{"PT.", " left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID "},
				{"FL.", " left outer join FORMLAYOUT FL on FL.FORMLAYOUT_ID = CBI.CONSOLIDATEDINVOICELAYOUT_ID "},
				{"MISTURNOVERSEGMENT.", " left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID "},
				{"PD.", " left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "},
				{"CUSTOMERRANKING.", " left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID "},
				{"STOCKROOM.", " left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID "},
				{"EMP1.", " left outer join EMPLOYEE EMP1 on EMP1.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE1_ID "},
				{"EMP2.", " left outer join EMPLOYEE EMP2 on EMP2.EMPLOYEE_ID = CUSTOMER.SALESEMPLOYEE2_ID "},
				{"SEMP.", " left outer join EMPLOYEE SEMP on SEMP.EMPLOYEE_ID = CUSTOMER.SERVICEEMPLOYEE_ID "},
				{"COMMON.", " left outer join CUSTOMER COMMON on CUSTOMER.COMMONCUSTOMER_ID = COMMON.CUSTOMER_ID "},
				{"OTHER.", " left outer join CUSTOMER OTHER on CUSTOMER.OTHERCUSTOMER_ID = OTHER.CUSTOMER_ID "},
				{"CP.", " left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = CUSTOMER.CONSIGNMENTCONTACTPERSON_ID "},
				{"CUSTOMERSPERCLUSTER.", " left outer join CUSTOMERSPERCLUSTER on CUSTOMER.CUSTOMER_ID = CUSTOMERSPERCLUSTER.CUSTOMER_ID "},
				{"EDIINFO.", " left outer join EDIINFO on EDIINFO.EDIINFO_ID = CUSTOMER.EDIINFO_ID "},
				{"COMPETITOR.", " left outer join COMPETITOR on COMPETITOR.COMPETITOR_ID = CUSTOMER.COMPETITOR_ID "}};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < joins.length; i++) {
			// The prefix with its dot is matched as a plain, case-sensitive substring of the
			// clause.
			if (where.indexOf(joins[i][0]) != -1)
				sb.append(joins[i][1]);
		}
		return sb.toString();
	}

	/**
	 * Reads the customers of the search statement. A row without customer (alsoNotExisting) is a
	 * customer link: the customer returned carries the link's id, number and name. With
	 * justFirstRecord only the first customer is read.
	 */
	public ArrayList getArrayCollection(ResultSet rs, Session session, ProxyCallbackProgressListener proxyPL,
			boolean alsoNotExisting, boolean justFirstRecord, PreparedStatement pstmtLink, boolean withVisibleColumns,
			IPDBusinessUnit pdBusinessUnit, IPDCurrency pdCurrency, IPDDeliveryTerm pdDeliveryTerm, Transaction trans,
			boolean bPayByCust, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasTrade, int unitsBar,
			boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean searchForQualityGrade,
			boolean allowCustLockerSharing, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData,
			boolean hasCustomerRagReason) throws SQLException, ServerArchipelException, ProcessCancelledException {
		ArrayList dataArray = new ArrayList();
		PreparedStatement stmtGrade = null;
		PreparedStatement stmtRag = null;
		try {
			while (rs.next()) {
				Customer cust;
				// A 0 in the first column marks a row from the link part of the union.
				if (alsoNotExisting && rs.getLong(1) == 0) {
					long number = rs.getLong(2);
					String name = rs.getString(3);
					// pstmtLink is the caller's statement; it takes the number as its only
					// parameter, and its first column becomes the customer id. A number it does
					// not find drops the row.
					pstmtLink.setLong(1, number);
					ResultSet rsLink = pstmtLink.executeQuery();
					try {
						// The continue still runs the finally, so the link result is closed; the
						// row is neither added nor counted on the bar.
						if (!rsLink.next())
							continue;
						cust = new Customer(rsLink.getLong(1));
					} finally {
						DbUtils.close(rsLink);
					}
					cust.setNumber(number);
					cust.setName(name);
				} else {
					cust = fillCustomer_ForAllColumns(rs, session, pdBusinessUnit, pdCurrency, pdDeliveryTerm, trans, bPayByCust,
							hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, hasTrade,
							allowCustLockerSharing, hasCUSTOMERBONUS, hasWebPlannedData);
					if (searchForQualityGrade) {
						// Prepared on the first customer that needs it and reused for the rest;
						// the finally below closes it.
						if (stmtGrade == null)
							stmtGrade = trans.getConnection().prepareStatement("select Q.QUALITYGRADE_ID, Q.CODE from CUSTOMER C, QUALITYGRADE Q "
									+ "where C.QUALITYGRADE_ID = Q.QUALITYGRADE_ID and C.CUSTOMER_ID = ?");
						stmtGrade.setLong(1, cust.getID());
						ResultSet rsGrade = stmtGrade.executeQuery();
						try {
							if (rsGrade.next()) {
								QualityGrade grade = new QualityGrade(rsGrade.getLong(1));
								grade.setCode(rsGrade.getString(2));
								cust.setQualityGrade(grade);
							}
						} finally {
							DbUtils.close(rsGrade);
						}
					}
					if (hasCustomerRagReason) {
						if (stmtRag == null)
							stmtRag = trans.getConnection().prepareStatement("select 1 from CUSTOMERRAGREASON CR where CR.CUSTOMER_ID = ?");
						stmtRag.setLong(1, cust.getID());
						ResultSet rsRag = stmtRag.executeQuery();
						try {
							// True when the customer has at least one rag reason row.
							cust.setHasRagReasons(rsRag.next());
						} finally {
							DbUtils.close(rsRag);
						}
					}
				}
				dataArray.add(cust);
				// The bar moves only when the caller asked for more than one unit.
				if (proxyPL != null && unitsBar > 1)
					proxyPL.incrementBar();
				// The break comes after the first added customer; dropped link rows do not count.
				if (justFirstRecord)
					break;
			}
		} finally {
			// The main result set and pstmtLink belong to the caller and are not closed here.
			DbUtils.close(stmtGrade);
			DbUtils.close(stmtRag);
		}
		return dataArray;
	}
}
