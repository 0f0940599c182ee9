package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Loads customers for the data layer. Rows are mapped onto Customer objects by column position, so
 * the select list and the reader must stay in the same order.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Reads the table rows through a transaction obtained for this session. The flags are passed
	 * to the helper unchanged.
	 */
	@Override
	public ArrayList getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc,
			boolean hasTRADE, boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPO) throws ServerArchipelException {
		ArrayList array = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerTablePDHelper pdCustomerTableHelper = new CustomerTablePDHelper(customerDetailsTableRowHelper);
			array = pdCustomerTableHelper.dynamicGetCollection(trans, getSession(), this, sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasZipSalesEmpl, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, hasInternalCalc, hasTRADE, isAMM,
					hasEDIFaktUS, hasContractPO);
		} finally {
			// The transaction is released even when the helper throws. In that case the exception
			// propagates and nothing is returned.
			TransactionManager.getInstance().releaseTransaction(trans);

		}
		return array;
	}

	/**
	 * Same query without either weighing-category filter.
	 */
	public ArrayList getDetailsCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getDetailsCollection(trans, sc, false, false);
	}

	/**
	 * Returns the customers matching sc, ordered by customer number, one per customer. The two
	 * flags keep only customers that have a soiled or a clean weighing category. The connection
	 * comes from trans and stays open afterwards.
	 */
	public ArrayList getDetailsCollection(Transaction trans, SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {

		ArrayList dataArray = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasMinInvoiceAmntToBeReached = AppServer.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
		try {
			String whereClause = getSQLWhere(sc);

			String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.PHONENO, CUSTOMER.LEGALNAME, CUSTOMER.FAXNO, CUSTOMER.EMAIL, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.REMARK, CUSTOMER.SICCODE, CUSTOMER.SEARCHNAME, CUSTOMER.LEGACYCUSTOMERNUMBER, CUSTOMER.OCCUPANCYFROMSTOCKCOUNT, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.MASTERACCOUNT, CUSTOMER.MARKETSEGMENT_ID, CUSTOMER.SALESAREA_ID, CUSTOMER.CURRENCY_ID, CUSTOMER.COUNTRY_ID, CUSTOMER.LANGUAGE_ID, CUSTOMER.VISITADDRESS_ID, CUSTOMER.MAILADDRESS_ID, CUSTOMER.COMMUNICATIONMETHOD_ID, CUSTOMER.SOILCOUNT, CUSTOMER.DELIVERYNOTELAYOUT_ID, CUSTOMER.CONSIGNMENTNOTELAYOUT_ID, CUSTOMER.consignmentnotelevel, CUSTOMER.INTERNETORDERING, CUSTOMER.IMPORTOCCUPANCYHHT, CUSTOMER.RETURNLINEN, CUSTOMER.RETURNGARMENTS, CUSTOMER.CODEGARMENTSUNIQUELY, "
					+ " CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP, ADDRESS.ZIPCODE, ADDRESS.CITY, BUSINESSUNIT.CODE, A.CUSTOMERNUMBER,  B.CUSTOMERNUMBER, MARKETSEGMENT.CODE,  SALESAREA.CODE, CURRENCY.CODE, LANGUAGES.CODE, COMMUNICATIONMETHOD.CODE, FORMLAYOUT.CODE,  COUNTRY.CODE, DNL.CODE, "
					+ " CUSTOMER.LOCKERMANAGEMENT, CUSTOMER.USESGARMENTDISPENSER,  CUSTOMER.SWINGSUITDELIVERY, CUSTOMER.GARMENTRENTSPECIFICATION, CUSTOMER.CHARGEREPAIRS,  CUSTOMER.DAYSNOPREPCHARGE, CUSTOMER.DAYSSPECIALGRADE, CUSTOMER.FIRSTDAYSGRADE_ID, CUSTOMER.FIRSTISSUEGRADE_ID,  CUSTOMER.QUALITYGRADE_ID, CUSTOMER.SERVICETEAM_ID, "
					+ " CUSTOMER.STANDARDQTYDEFINITION,CUSTOMER.CORRECTSHORTAGES,CUSTOMER.CORRECTOVERDELIVERIES , "
					+ " Q1.CODE, Q2.CODE, Q3.CODE, SERVICETEAM.CODE, "
					+ " CUSTOMER.INVOICELAYOUT_ID,INVL.CODE,CUSTOMER.INVOICECOPIES,CUSTOMER.MINIMUMINVOICEAMOUNT,CUSTOMER.TAXABLE,CUSTOMER.PAYMENTMETHOD, "
					+ " CUSTOMER.PAYMENTTYPE, CUSTOMER.STATES_ID, STATES.NAME, CUSTOMER.COUNTYTAXAUTHORITY_ID, COUNTY.NAME, "
					+ " CUSTOMER.CITYTAXAUTHORITY_ID, CITY.NAME , CUSTOMER.CUSTOMERMARKINGGARMENT, CUSTOMER.INVOICEFREQUENCY_ID, "
					+ " ADDRESS.STATE, ADDRESS.STREET, ADDRESS.STREET2, "
					+ " CUSTOMER.CODELABELLAYOUT_ID,CUSTOMER.NAMELABELLAYOUT_ID,CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE,CUSTOMER.EMBLEMSPECIFICATION, LABELLAYOUT.DESCRIPTION, LABELLAYOUT2.DESCRIPTION, "
					+ " CUSTOMER.ALLOWNEGATIVESTOCKCOUNT, CUSTOMER.OUTSCANSORT, "
					+ " CUSTOMER.CHARGEWASHFIRSTISSUE,CUSTOMER.ALLOWAUTOMATICSALES,CUSTOMER.CUSTOMERRELATED, "
					+ " CUSTOMER.CHARGERESIDUALVALUE, "
					+ " CUSTOMERCLUSTER.CLUSTER_ID, case WHEN 1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN CUSTOMERCLUSTER.CODE "
					+ " WHEN 0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) THEN null " + " ELSE '<multiple>' END,CUSTOMER.RENTPERIOD,CUSTOMER.SPLITINVOICES,CUSTOMER.VATNUMBER, " + " CHAIN.CHAIN_ID,CHAIN.CODE, "
					+ "CUSTOMER.GARMENTINSURANCE, " + " CUSTOMER.INVOICEADDRESS_ID, CUSTOMER.ILNNUMBER, "
					+ " CUSTOMER.USESBUNDLES, " + " CUSTOMER.EXTRANAME1, CUSTOMER.EXTRANAME2, CUSTOMER.SCANSONDELIVERYNOTE, CUSTOMER.ASSOCIATIONTYPE,  "
					+ " CUSTOMER.DIRECTINVDELIVERIES, CUSTOMER.DIRECTINVCLEANWEIGHTS, CUSTOMER.DIRECTINVSOILWEIGHTS, CUSTOMER.DIRECTINVMINIMUMAMOUNT, "
					+ " CUSTOMER.USECOVERPAGE, CUSTOMERINTERNETOPTIONS.ORDERSALESITEMS, CUSTOMERINTERNETOPTIONS.ORDERGARMENTS, "
					+ " CUSTOMERINTERNETOPTIONS.ORDERLINEN, CUSTOMERINTERNETOPTIONS.MAINTAINSTOCKLEVELS, CUSTOMERINTERNETOPTIONS.MAINTAINSTDDEL, CUSTOMER.BULKPACKING, "
					+ " CUSTOMER.OWNEDCONTAINER, CUSTOMER.EDIMETHOD, B.EDIMETHOD, CUSTOMER.delnoteforbulkputupitems, "
					+ " B.OWNEDCONTAINER mastAccnt_OwnedContainer, A.OWNEDCONTAINER bill_OwnedContainer, "
					+ " CUSTOMER.INSURANCEPRICETYPE, CUSTOMER.PASSERBYCUSTOMER, " + " CUSTOMER.MISTURNOVERSEGMENT_ID, MISTURNOVERSEGMENT.CODE, " + " CUSTOMER.DEPOSITSTOCKALLOWED,CUSTOMER.SEASONAUTOFLAGALLOWED,CUSTOMER.SIGNATUREREQUIRED, CUSTOMER.Weeklymininvamount, " + " CUSTOMER.outscanconfirmwearerchng,"
					+ " CUSTOMER.flatratedtypecharge, customer.inscanbasedforecast, customer.loadingprogram, " + " CUSTOMER.DIRECTINVSALESNOTES, CUSTOMER.DELIVERYNOTEWITHPRICES, CUSTOMER.AUTOLOADPACKING, " + " CUSTOMER.chargeprecharges, CUSTOMER.chargerestockingfee, CUSTOMER.chargestockcharge,"
					+ " CUSTOMER.PLANTDEPARTMENT_ID, PD.CODE, CUSTOMER.CHARGELOSSCHARGE, CUSTOMER.NATIONALACCOUNT_ID, NATIONALACCOUNT.NAME, " + " CUSTOMER.INHERITMAPRICELIST, CUSTOMER.RESTRICTONMAPRODUCTS, "
					+ " CUSTOMER.CHARGEREPAIRCOG" + " ,CUSTOMER.COMPLETNESSCHECKCONTAINER, CUSTOMER.ALLOCATIONMETHOD, CUSTOMER.cogallowedonlyplpc, "
					+ " CUSTOMER.standardsbasedon," + "CUSTOMER.CUSTOMERRANKING_ID, CUSTOMERRANKING.RANKING, CUSTOMER.COCNUMBER, CUSTOMER.PNNUMBER, CUSTOMER.USEWEARERGARMENTSBUDGET, "
					+ " CBI.CONSOLIDATEDINVOICE," + "CUSTOMER.allowothercontracts,Customer.allowotherpricelists, Customer.masteraccountrelation,"
					+ " CUSTOMER.priceconcerncode, CUSTOMER.priceconcerncode,"
					+ " CUSTOMER.SUPPRESSPRINTDELNOTE, CUSTOMER.SUPPRESSPRINTDELNOTEBATCH ," + " CHAIN.NAME, NATIONALACCOUNT.CODE, CUSTOMER.customertype, CUSTOMER.orderingstockroom_id, STOCKROOM.CODE, STOCKROOM.NAME, " + " CUSTOMER.SOLDTOCUSTOMER, CUSTOMER.BILLTOCUSTOMER, CUSTOMER.MININVAMOUNTTOBEREACHED, "
					+ " CUSTOMER.SPLITINVOICESPERACTIVITY, CUSTOMER.CONTRACTPERIOD, CUSTOMER.PROLONGATIONPERIOD, "
					+ " CUSTOMER.CANCELADVANCEPERIOD, PT.CODE, CUSTOMER.TAXEXEMPTCODE, CUSTOMER.CONTRACTUSAGE, CUSTOMER.INOUTSCANCONFIRMDEPTCHANGE, CUSTOMER.DIRECTINVALLSERVICES, CUSTOMER.INTERNALCALCPERCENTAGELOG, CUSTOMER.INTERNALCALCPERCENTAGECOG, CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT, CUSTOMER.TARGETACCOUNT, CUSTOMER.ALLOWCHARGERETURNRENT,"
					+ " CUSTOMER.RETURNRENTWEEKS, CUSTOMER.ALLOWCHARGEMINRENT, CUSTOMER.MINRENTWEEKS, CUSTOMER.SHOWREASONCODEOUTSCAN ";

			// These tables are left-joined, so their columns can be NULL and are guarded with
			// wasNull or a null check when read. The comma-listed tables after them are
			// inner-joined through sqlWhere.
			String sqlTables = " from CUSTOMER "
					+ " left outer join FORMLAYOUT on CUSTOMER.CONSIGNMENTNOTELAYOUT_ID = FORMLAYOUT.FORMLAYOUT_ID "
					+ " left outer join QUALITYGRADE Q1 on CUSTOMER.FIRSTDAYSGRADE_ID = Q1.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q2 on CUSTOMER.FIRSTISSUEGRADE_ID = Q2.QUALITYGRADE_ID "
					+ " left outer join QUALITYGRADE Q3 on CUSTOMER.QUALITYGRADE_ID = Q3.QUALITYGRADE_ID "
					+ " left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "
					+ " left outer join STATES on CUSTOMER.STATES_ID = STATES.STATES_ID "
					+ " left outer join CITYCOUNTY COUNTY on CUSTOMER.COUNTYTAXAUTHORITY_ID = COUNTY.CITYCOUNTY_ID "
					+ " left outer join CITYCOUNTY CITY on CUSTOMER.CITYTAXAUTHORITY_ID = CITY.CITYCOUNTY_ID "
					+ " left outer join LABELLAYOUT on CUSTOMER.CODELABELLAYOUT_ID = LABELLAYOUT.LABELLAYOUT_ID "
					+ " left outer join LABELLAYOUT LABELLAYOUT2 on CUSTOMER.NAMELABELLAYOUT_ID = LABELLAYOUT2.LABELLAYOUT_ID "
					+ " left outer join CUSTOMERSPERCLUSTER on CUSTOMERSPERCLUSTER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " left outer join CUSTOMERCLUSTER on CUSTOMERSPERCLUSTER.CLUSTER_ID = CUSTOMERCLUSTER.CLUSTER_ID "
					+ " left outer join CHAIN on CUSTOMER.CHAIN_ID = CHAIN.CHAIN_ID "
					+ " left outer join CUSTOMERINTERNETOPTIONS on CUSTOMER.CUSTOMER_ID = CUSTOMERINTERNETOPTIONS.CUSTOMER_ID "
					+ " left outer join CUSTOMERBILLINGINFO CBI on CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID "
					+ " left outer join PAYMENTTERMS PT on PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID "
					+ " left outer join MISTURNOVERSEGMENT on CUSTOMER.MISTURNOVERSEGMENT_ID = MISTURNOVERSEGMENT.MISTURNOVERSEGMENT_ID "
					+ " left outer join PLANTDEPARTMENT PD on CUSTOMER.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID "
					+ " left outer join NATIONALACCOUNT on CUSTOMER.NATIONALACCOUNT_ID = NATIONALACCOUNT.NATIONALACCOUNT_ID "
					+ " left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID" + " left outer join STOCKROOM on CUSTOMER.ORDERINGSTOCKROOM_ID = STOCKROOM.STOCKROOM_ID"
					+ ", ADDRESS, BUSINESSUNIT, CUSTOMER A, CUSTOMER B, MARKETSEGMENT, SALESAREA, " + " CURRENCY, LANGUAGES, COMMUNICATIONMETHOD, COUNTRY, FORMLAYOUT DNL, FORMLAYOUT INVL ";

			// These equalities act as inner joins. A customer missing any of these references
			// (visit address, business unit, debtor, master account, market segment, sales area,
			// currency, language, communication method, country, delivery note layout or invoice
			// layout) is left out of the result.
			String sqlWhere = " where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID "
					+ " and A.CUSTOMER_ID = CUSTOMER.DEBTOR_ID and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID "
					+ " and MARKETSEGMENT.MARKETSEGMENT_ID = CUSTOMER.MARKETSEGMENT_ID and SALESAREA.SALESAREA_ID = CUSTOMER.SALESAREA_ID "
					+ " and CURRENCY.CURRENCY_ID = CUSTOMER.CURRENCY_ID and LANGUAGES.LANGUAGE_ID = CUSTOMER.LANGUAGE_ID "
					+ " and COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID = CUSTOMER.COMMUNICATIONMETHOD_ID " + " and CUSTOMER.COUNTRY_ID = COUNTRY.COUNTRY_ID "
					+ " and CUSTOMER.DELIVERYNOTELAYOUT_ID = DNL.FORMLAYOUT_ID "
					+ " and CUSTOMER.INVOICELAYOUT_ID = INVL.FORMLAYOUT_ID ";

			// A null clause means the criteria add no filter. In that case there is nothing to
			// bind either, which is why the binding below also depends on it.
			if (whereClause != null) {
				sqlWhere += " and " + whereClause;
				// The extra tables are joined only when the generated clause refers to their
				// alias. Otherwise the clause would name a table that is not in the FROM list.
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				// CUSTOMERACTIVITIES is joined twice under separate aliases, so that conditions on
				// one alias do not restrict rows of the other.
				if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}

			// Both filters can apply together. Each one only requires some matching
			// WEIGHINGCATEGPERCUSTOMER row, not necessarily the same row.
			if (haveSoilWCateg) {
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTSOILED = 'Y') ");
			}
			if (haveCleanWCateg) {
				sqlWhere = sqlWhere.concat(" and exists (select 1 from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and WCPC.WEIGHTCLEAN = 'Y') ");
			}

			// Ordering by number is also what keeps repeated rows of one customer next to each
			// other for the duplicate check below.
			String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			if (whereClause != null) {
				// The binding must match the placeholders produced by getSQLWhere for the same
				// criteria.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows as rows are added.
			dataArray = new ArrayList(rs.getFetchSize());
			long prev_id = -1;
			int idx = 1;
			while (rs.next()) {
				// Each row is read positionally from 1: CUSTOMER_ID is column 1 and CUSTOMERNUMBER
				// column 2. Inserting a column into sqlColumns shifts every later read by one, so
				// the matching getXxx or idx++ must be added at the same place below.
				idx = 1;
				long custId = rs.getLong(idx++);
				// the cluster join can repeat a customer; only its first row is used
				if (prev_id == custId)
					continue;

				prev_id = custId;
				Customer customer = new Customer();

				customer.setID(prev_id);
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPhoneNo(rs.getString(idx++));
				customer.setLegalName(rs.getString(idx++));
				customer.setFaxNo(rs.getString(idx++));
				customer.setEMail(rs.getString(idx++));
				customer.setDateActive(rs.getDate(idx++));
				customer.setDateInactive(rs.getDate(idx++));
				// Columns read with getString(..).equals("Y") must be non-null. A null throws
				// NullPointerException, which is not caught by this method. Any value other than
				// "Y" maps to false.
				customer.setActive(rs.getString(idx++).equals("Y"));
				customer.setRemark(rs.getString(idx++));
				customer.setSicCode(rs.getString(idx++));
				customer.setSearchName(rs.getString(idx++));
				customer.setLegacyCustomerNumber(rs.getString(idx++));
				customer.setOccupancyFromStockCount(rs.getString(idx++).equals("Y"));
				customer.setDebtor(new Debtor(rs.getLong(idx++)));
				customer.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				customer.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
				// The MASTERACCOUNT column is read as an int flag, separate from MASTERACCOUNT_ID
				// read just before it.
				customer.setUseMasterAccount(rs.getInt(idx++));

				customer.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
				customer.setSalesArea(new SalesArea(rs.getLong(idx++)));
				customer.setCurrency(new Currency(rs.getLong(idx++)));
				customer.setCountry(new Country(rs.getLong(idx++)));
				customer.setLanguage(new Language(rs.getLong(idx++)));
				customer.setVisitAddress(new Address(rs.getLong(idx++)));
				customer.setMailAddress(new Address(rs.getLong(idx++)));
				customer.setCommunicationMethod(new CommunicationMethod(rs.getLong(idx++)));
				customer.setSoilCount(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteLayout(new FormLayout(rs.getLong(idx++)));
				long consigID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells an unset consignment
				// layout apart from id 0. The other optional references below use the same check.
				if (rs.wasNull()) {
					customer.setConsignmentNoteLayout(null);
				} else {
					customer.setConsignmentNoteLayout(new FormLayout(consigID));
				}
				customer.setConsignmentNoteLevel(rs.getInt(idx++));
				customer.setInternetOrdering(rs.getString(idx++).equals("Y"));
				customer.setImportOccupancyHHT(rs.getString(idx++).equals("Y"));
				customer.setReturnLinen(rs.getInt(idx++));
				customer.setReturnGarments(rs.getInt(idx++));
				customer.setCodeGarmentsUniquely(rs.getString(idx++).equals("Y"));
				customer.setSystemUserID(rs.getLong(idx++));
				customer.setTimestamp(rs.getTimestamp(idx++));

				// ZIPCODE and CITY come from the visit address, because ADDRESS is joined on
				// VISITADDRESS_ID.
				customer.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
				customer.getVisitAddress().setCity(rs.getString(idx++));

				customer.getDefaultBU().setCode(rs.getString(idx++));
				// A and B are CUSTOMER rows joined as debtor and master account, so these are
				// their customer numbers.
				customer.getDebtor().setNumber(rs.getLong(idx++));
				customer.getMasterAccount().setNumber(rs.getLong(idx++));

				customer.getMarketSegment().setCode(rs.getString(idx++));
				customer.getSalesArea().setCode(rs.getString(idx++));
				customer.getCurrency().setCode(rs.getString(idx++));
				customer.getLanguage().setCode(rs.getString(idx++));
				customer.getCommunicationMethod().setCode(rs.getString(idx++));

				// FORMLAYOUT is left-joined, so its code is read only when the layout id was
				// present. Otherwise the column is skipped with idx++ to keep the positions
				// aligned.
				if (customer.getConsignmentNoteLayout() != null) {
					customer.getConsignmentNoteLayout().setCode(rs.getString(idx++));
				} else
					idx++;
				customer.getCountry().setCode(rs.getString(idx++));
				customer.getDeliveryNoteLayout().setCode(rs.getString(idx++));

				customer.setLockerManagement(rs.getString(idx++).equals("Y"));
				customer.setUsesGarmentDispenser(rs.getString(idx++).equals("Y"));
				customer.setSwingSuitDelivery(rs.getString(idx++).equals("Y"));
				customer.setGarmentRentSpecification(rs.getInt(idx++));
				customer.setChargeRepairs(rs.getInt(idx++));
				customer.setDaysNoPrepCharge((short) rs.getInt(idx++));
				customer.setDaysSpecialGrade((short) rs.getInt(idx++));

				long firstDaysGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setFirstDaysGrade(null);
				} else {
					customer.setFirstDaysGrade(new QualityGrade(firstDaysGradeId));
				}

				long firstIssueGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setFirstIssueGrade(null);
				} else {
					customer.setFirstIssueGrade(new QualityGrade(firstIssueGradeId));
				}

				long qualityGradeId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setQualityGrade(null);
				} else {
					customer.setQualityGrade(new QualityGrade(qualityGradeId));
				}

				long serviceTeamId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setServiceTeam(null);
				} else {
					customer.setServiceTeam(new ServiceTeam(serviceTeamId));
				}

				customer.setStandardQtyDefinition(rs.getInt(idx++));
				customer.setCorrectShortages(rs.getString(idx++).equals("Y"));
				customer.setCorrectOverDeliveries(rs.getString(idx++).equals("Y"));

				if (customer.getFirstDaysGrade() != null) {
					customer.getFirstDaysGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getFirstIssueGrade() != null) {
					customer.getFirstIssueGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getQualityGrade() != null) {
					customer.getQualityGrade().setCode(rs.getString(idx++));
				} else
					idx++;

				if (customer.getServiceTeam() != null) {
					customer.getServiceTeam().setCode(rs.getString(idx++));
				} else
					idx++;

				customer.setInvoiceLayout(new FormLayout(rs.getLong(idx++)));
				customer.getInvoiceLayout().setCode(rs.getString(idx++));

				customer.setInvoiceCopies(rs.getInt(idx++));
				customer.setMinimumInvoiceAmount(rs.getDouble(idx++));
				customer.setTaxable(rs.getString(idx++).equals("Y"));
				customer.setPaymentMethod(rs.getInt(idx++));
				customer.setPaymentType(rs.getInt(idx++));
				long states_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setStates(null);
					// The name column follows its id, so it must be skipped when the id is NULL.
					idx++; //STATES.NAME
				} else {
					customer.setStates(new States(states_id));
					customer.getStates().setName(rs.getString(idx++));
				}
				long county_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCountyTaxAuthority(null);
					idx++; //COUNTY.NAME
				} else {
					customer.setCountyTaxAuthority(new CityCounty(county_id));
					customer.getCountyTaxAuthority().setName(rs.getString(idx++));
				}
				long city_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCityTaxAuthority(null);
					idx++; //CITY.NAME
				} else {
					customer.setCityTaxAuthority(new CityCounty(city_id));
					customer.getCityTaxAuthority().setName(rs.getString(idx++));
				}

				customer.setMarkingGarment(rs.getString(idx++));
				customer.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				customer.getVisitAddress().setState(rs.getString(idx++));
				customer.getVisitAddress().setStreet(rs.getString(idx++));
				customer.getVisitAddress().setStreet2(rs.getString(idx++));

				long codeLabelLayoutId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCodeLabelLayout(null);
				} else {
					customer.setCodeLabelLayout(new LabelLayout(codeLabelLayoutId));
				}

				long nameLabelLayoutId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setNameLabelLayout(null);
				} else {
					customer.setNameLabelLayout(new LabelLayout(nameLabelLayoutId));
				}

				customer.setAllowPrepChargePerTemplate(rs.getString(idx++).equals("Y"));
				customer.setEmblemSpecification(rs.getInt(idx++));
				if (customer.getCodeLabelLayout() != null) {
					customer.getCodeLabelLayout().setDescription(rs.getString(idx++));
				} else
					idx++;

				if (customer.getNameLabelLayout() != null) {
					customer.getNameLabelLayout().setDescription(rs.getString(idx++));
				} else
					idx++;

				customer.setAllowNegativeStockCount(rs.getString(idx++).equals("Y"));
				customer.setOutScanSort(rs.getInt(idx++));
				customer.setChargeWashFirstIssue(rs.getString(idx++).equals("Y"));
				customer.setAllowAutomaticSales(rs.getString(idx++).equals("Y"));
				customer.setCustomerRelated(rs.getInt(idx++));
				customer.setChargeResidualValue(rs.getString(idx++).equals("Y"));

				// With no cluster, the CASE column that follows is skipped. The CASE gives the
				// cluster code only when the customer belongs to exactly one cluster, null for
				// none, and '<multiple>' for more than one.
				long invoiceClusterId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setInvoiceCluster(null);
					idx++;
				} else {
					Cluster clust = new Cluster(invoiceClusterId);
					clust.setCode(rs.getString(idx++));

					CustomersPerCluster cpc = new CustomersPerCluster();
					cpc.setCluster(clust);

					// The list always holds one entry, even for a customer in several clusters;
					// the code may then be '<multiple>'.
					ArrayList all = new ArrayList();
					all.add(cpc);
					customer.setAllCustomersPerCluster(all);
				}

				customer.setRentPeriod(rs.getInt(idx++));
				customer.setSplitInvoices(rs.getInt(idx++));
				customer.setVatNumber(rs.getString(idx++));

				long chainId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setChain(null);
					idx++;
				} else {
					customer.setChain(new Chain(chainId));
					customer.getChain().setCode(rs.getString(idx++));
				}

				customer.setGarmentInsurance(rs.getInt(idx++));

				long invoiceAddressId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setInvoiceAddress(null);
				} else {
					customer.setInvoiceAddress(new Address(invoiceAddressId));
				}

				customer.setIlnNumber(rs.getLong(idx++));
				customer.setUsesBundles(rs.getString(idx++).equals("Y"));
				customer.setExtraname1(rs.getString(idx++));
				customer.setExtraname2(rs.getString(idx++));
				customer.setScansOnDeliveryNote(rs.getInt(idx++));
				customer.setAssociationType(rs.getInt(idx++));
				customer.setDirectInvDeliveries(rs.getString(idx++).equals("Y"));
				customer.setDirectInvCleanWeights(rs.getString(idx++).equals("Y"));
				customer.setDirectInvSoilWeights(rs.getString(idx++).equals("Y"));
				customer.setDirectInvMinimumAmount(rs.getDouble(idx++));
				customer.setUseCoverPage(rs.getString(idx++).equals("Y"));

				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(customer.getID());

				// CUSTOMERINTERNETOPTIONS is left-joined, so these flags may be null. A missing
				// options row gives all of them false.
				String hlp = "";
				hlp = rs.getString(idx++);
				cio.setOrderSalesItems(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setOrderGarments(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setOrderLinen(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setMaintainStockLevels(hlp != null ? hlp.equals("Y") : false);
				hlp = rs.getString(idx++);
				cio.setMaintainStdDeliv(hlp != null ? hlp.equals("Y") : false);

				customer.setCustomerInternetOptions(cio);

				customer.setBulkDelivery(rs.getString(idx++).equals("Y"));
				customer.setOwnedContainer(rs.getInt(idx++));
				customer.setEdiMethod(rs.getInt(idx++));
				// B.EDIMETHOD and the aliased OWNEDCONTAINER columns belong to the master account
				// and the debtor, not to this customer.
				customer.getMasterAccount().setEdiMethod(rs.getInt(idx++));
				customer.setDelnoteForBulkputupItems(rs.getInt(idx++));
				customer.getMasterAccount().setOwnedContainer(rs.getInt(idx++));
				customer.getDebtor().setOwnedContainer(rs.getInt(idx++));
				customer.setInsurancePriceType(rs.getInt(idx++));
				customer.setPasserByCustomer(rs.getString(idx++).equals("Y"));
				// Billing info is set on every customer here, so the consolidated-invoice flag and
				// the payment-terms code below are always filled on it.
				customer.setCustomerBillingInfo(new CustomerBillingInfo());

				long misTurnoverSegmentId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setMISTurnoverSegment(null);
					idx++;
				} else {
					customer.setMISTurnoverSegment(new MISTurnoverSegment(misTurnoverSegmentId));
					customer.getMISTurnoverSegment().setCode(rs.getString(idx++));
				}
				customer.setDepositStockAllowed(rs.getString(idx++).equals("Y"));
				customer.setSeasonAutoflagAllowed(rs.getString(idx++).equals("Y"));
				customer.setSignatureRequired(rs.getString(idx++).equals("Y"));
				customer.setWeeklyMinInvAmount(rs.getString(idx++).equals("Y"));
				customer.setOutscanconfirmwearerchng(rs.getString(idx++).equals("Y"));
				customer.setFlatRatedTypeCharge(rs.getString(idx++).equals("Y"));
				customer.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
				customer.setLoadingProgram(rs.getString(idx++));
				customer.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
				customer.setDeliveryNoteWithPrices(rs.getString(idx++).equals("Y"));
				customer.setAutoLoadPacking(rs.getString(idx++).equals("Y"));
				customer.setChargePreCharge(rs.getString(idx++).equals("Y"));
				customer.setChargeRestockingFee(rs.getString(idx++).equals("Y"));
				customer.setChargeStockCharge(rs.getString(idx++).equals("Y"));

				long plantDepartmentId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setPlantDepartment(null);
					idx++;
				} else {
					customer.setPlantDepartment(new PlantDepartment(plantDepartmentId));
					customer.getPlantDepartment().setCode(rs.getString(idx++));
				}

				customer.setChargeLossCharge(rs.getString(idx++).equals("Y"));

				long nationalAccountId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setNationalAccount(null);
					idx++;
				} else {
					customer.setNationalAccount(new NationalAccount(nationalAccountId));
					customer.getNationalAccount().setName(rs.getString(idx++));
				}
				customer.setInheritMaPriceList(rs.getString(idx++).equals("Y"));
				customer.setRestrictOnMAProducts(rs.getString(idx++).equals("Y"));
				customer.setChargeRepairCog(rs.getInt(idx++));
				customer.setCompletnessCheckContainer(rs.getString(idx++).equals("Y"));
				customer.setAllocationMethod(rs.getInt(idx++));
				customer.setCOGAllowedOnlyPLPC(rs.getString(idx++).equals("Y"));
				customer.setStandardsBasedOn(rs.getInt(idx++));

				long customerRankingId = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setCustomerRanking(null);
					idx++;
				} else {
					customer.setCustomerRanking(new CustomerRanking(customerRankingId));
					customer.getCustomerRanking().setRanking(rs.getString(idx++));
				}
				customer.setCocNumber(rs.getString(idx++));
				customer.setPnNumber(rs.getString(idx++));
				customer.setCorrectShortages(rs.getString(idx++).equals("Y"));

				// CBI is left-joined, so a customer without billing info reads as not
				// consolidated.
				String isConsolidatedInv = rs.getString(idx++);
				if (rs.wasNull()) {
					customer.getCustomerBillingInfo().setConsolidatedInvoice(false);
				} else {
					customer.getCustomerBillingInfo().setConsolidatedInvoice(isConsolidatedInv.equals("Y"));
				}

				customer.setAllowOtherContracts(rs.getString(idx++).equals("Y"));
				customer.setAllowOtherPriceLists(rs.getString(idx++).equals("Y"));
				customer.setMasterAccountRelation(rs.getInt(idx++));
				customer.setPriceConcernCode(rs.getString(idx++));
				customer.setInvoiceCouplingCode(rs.getString(idx++));
				customer.setSuppressPrintDelNote(rs.getString(idx++).equals("Y"));
				customer.setSuppressPrintDelNoteBatch(rs.getString(idx++).equals("Y"));

				// The chain name is read before the check so that the column is consumed whether
				// or not a chain exists.
				String chainName = rs.getString(idx++);
				if (customer.getChain() != null) {
					customer.getChain().setName(chainName);
				}

				String nationalAccountCode = rs.getString(idx++);
				if (customer.getNationalAccount() != null) {
					customer.getNationalAccount().setCode(nationalAccountCode);
				}

				customer.setCustomerType(rs.getInt(idx++));
				long orderingStockRoom_id = rs.getLong(idx++);
				if (rs.wasNull()) {
					customer.setOrderingStockRoom(null);
					// Code and name both follow the stock room id, so both are skipped when it is
					// NULL.
					idx++; // STOCKROOM.CODE
					idx++; // STOCKROOM.NAME
				} else {
					customer.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
					customer.getOrderingStockRoom().setCode(rs.getString(idx++));
					customer.getOrderingStockRoom().setName(rs.getString(idx++));
				}

				// Sold-to and bill-to are kept only when the company short name matches the MAL
				// code, ignoring case. Otherwise both columns are skipped.
				if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					customer.setSoldToCustomer(rs.getString(idx++));
					customer.setBillToCustomer(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				// This setting is read once per call, before the query runs. With it off, the
				// column is selected but ignored.
				if (hasMinInvoiceAmntToBeReached) {
					customer.setMinInvoiceAmountToBeReached(rs.getDouble(idx++));
				} else
					idx++;

				// When hasInvoicePerActivity() is false, the column is skipped. When it is true,
				// the value must be non-null.
				if (hasInvoicePerActivity()) {
					customer.setSplitInvoicesPerActivity(rs.getString(idx++).equalsIgnoreCase("Y"));
				} else
					idx++;

				customer.setContractPeriod(rs.getInt(idx++));
				customer.setProlongationPeriod(rs.getInt(idx++));
				customer.setCancelAdvancePeriod(rs.getInt(idx++));

				// Always true, because billing info is set for every row above. PT.CODE is
				// therefore always read here, and it may be null because PAYMENTTERMS is
				// left-joined.
				if (customer.getCustomerBillingInfo() != null) {
					customer.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms());
					customer.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
				}
				customer.setTaxExemptCode(rs.getString(idx++));
				customer.setContractUsage(rs.getInt(idx++));
				customer.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
				customer.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(idx++)));

				// A NULL percentage is stored as -999.00 so it can be told apart from a real 0.
				double intCalc = rs.getDouble(idx++);
				if (rs.wasNull()) {
					customer.setInternalCalcPercentageLog(-999.00);
				} else {
					customer.setInternalCalcPercentageLog(intCalc);
				}

				intCalc = rs.getDouble(idx++);
				if (rs.wasNull()) {
					customer.setInternalCalcPercentageCog(-999.00);
				} else {
					customer.setInternalCalcPercentageCog(intCalc);
				}

				customer.setPrintLoadOptimizerDocument(rs.getByte(idx++));

				// TARGETACCOUNT is used only when isAMM() is true. Otherwise the column is
				// skipped.
				if (this.isAMM()) {
					customer.setTargetAccount("Y".equalsIgnoreCase(rs.getString(idx++)));
				} else
					idx++;
				customer.setAllowChargeReturnRent(rs.getByte(idx++));
				customer.setReturnRentWeeks(rs.getInt(idx++));
				customer.setAllowChargeMinRent(rs.getByte(idx++));
				customer.setMinRentWeeks(rs.getInt(idx++));
				customer.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));

				dataArray.add(customer);
			}
		} catch (IllegalArgumentException | SQLException e) {
			ExceptionHandlerServer.handle(e);
			return dataArray;
		} finally {
			// Only the result set and statement are closed. The connection belongs to the caller's
			// transaction.
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}
}
