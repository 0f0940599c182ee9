package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for Customer rows. Its min/max debtor lookups open and release their own
 * transaction, while setCustomerInactive runs inside the caller's transaction.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer{

	
	
	/**
	 * Returns the first debtor for the given business unit filters; differs from getMaxDebtor only
	 * in the second and eighth boolean arguments.
	 */
	@Override
	public PersistentObject getMinDebtor (boolean processedbusinessunit, boolean invoicedbusinessunit,long businessunit_id) throws ServerArchipelException {
		// Kept outside the try so the finally block can see it; it is still null there if
		// getTransaction throws, so the release call can receive null.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second argument is true here and false in getMaxDebtor; all other fixed
			// arguments match that method, so change both together.
			return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit,businessunit_id,true, false, true, -1L, false, false, null);
		} 
		finally {
			// Runs on both a normal return and an exception, so the transaction is handed back
			// even when the lookup fails.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Mirror of getMinDebtor; see there for how the two calls differ.
	 */
	@Override
	public PersistentObject getMaxDebtor (boolean processedbusinessunit, boolean invoicedbusinessunit,long businessunit_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second and eighth arguments are false here, against true and true in
			// getMinDebtor.
			return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit,businessunit_id,true, false, false, -1L, false, false, null);
		} 
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Sets DATEINACTIVE and stamps the row with the session user and the current time. It uses the
	 * caller's connection and neither commits nor closes it, so the caller owns commit and
	 * rollback.
	 */
	@Override
	public void setCustomerInactive (Transaction trans, Customer customer, Date inactiveDate) throws SQLException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// Read before the statement is prepared, so a missing session profile fails before any SQL
		// runs.
		long sysUserID = getSession().getSysUserProfile().getID();
		// Taken from the JVM clock, not the database clock, so it follows this server's time zone
		// and clock.
		java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement =
				"UPDATE " + "CUSTOMER " + 
				" SET " + "DATEINACTIVE = ? , " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
				" WHERE CUSTOMER_ID = ? ";

			// Bound parameters keep the date and IDs out of the SQL text.
			stmt = con.prepareStatement(sqlStatement);
			// Indexes 1 to 4 must follow the placeholder order in sqlStatement: date, user,
			// timestamp, customer ID.
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			// If no row has this CUSTOMER_ID, nothing is updated and no exception is raised.
			stmt.execute();
		} finally {
			// Only the statement is closed here; the connection belongs to the transaction.
			DbUtils.close(stmt);
		}

	}

	/**
	 * Maps a UI or filter property name to the SQL column or expression used for it. Matching is
	 * case-sensitive except for taxexemptcertificatedocument. Checks run top to bottom and the
	 * first match wins. A null property throws NullPointerException at the first equals call, and
	 * an unknown name throws IllegalArgumentException. Many results use table aliases such as A,
	 * B, Q1 to Q3, C1, C2, EMP1 or CBI, so the result is only usable in a query that defines those
	 * aliases.
	 */
	public static String getDBColumnByPropertyName (String property) {
		// These four names resolve to columns of separate per-business-unit views, so the query
		// must join the matching view.
		if (property.equals("businessunit_id")) return "V_CUSTOMERSPERBUSINESSUNIT.BUSINESSUNIT_ID";
		if (property.equals("DIbusinessunit_id")) return "v_customersperbusinessunitDI.BUSINESSUNIT_ID";
		if (property.equals("DPbusinessunit_id")) return "v_customersperbusinessunitDP.BUSINESSUNIT_ID";
		if (property.equals("DPbusinessunit_id_sr")) return "v_customersperbusinessunitDPSR.BUSINESSUNIT_ID";
		if (property.equals("processedbu_id")) return "CUSTOMERACTIVITIESP.PROCESSBUSINESSUNIT_ID";
		if (property.equals("invoicedbu_id")) return "CUSTOMERACTIVITIESI.INVOICEBUSINESSUNIT_ID";
		if (property.equals("defaultbu_id")) return "CUSTOMER.DEFAULTBUSINESSUNIT_ID";
		if (property.equals("defaultinvoicebu_id")) return "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID";
		if (property.equals("customernumber")) return "CUSTOMER.CUSTOMERNUMBER";
		if (property.equals("name")) return "CUSTOMER.NAME";
		if (property.equals("searchname")) return "CUSTOMER.SEARCHNAME";
		if (property.equals("phoneno")) return "CUSTOMER.PHONENO";
		if (property.equals("faxno")) return "CUSTOMER.FAXNO";
		if (property.equals("additionalname")) return "CUSTOMER.ADDITIONALNAME";
		if (property.equals("email")) return "CUSTOMER.EMAIL";
		if (property.equals("dateactive")) return "CUSTOMER.DATEACTIVE";
		if (property.equals("dateinactive")) return "CUSTOMER.DATEINACTIVE";
		if (property.equals("masteraccount")) return "CUSTOMER.MASTERACCOUNT";
		if (property.equals("legalname")) return "CUSTOMER.LEGALNAME";
		if (property.equals("siccode")) return "CUSTOMER.SICCODE";
		if (property.equals("remark")) return "CUSTOMER.REMARK";
		if (property.equals("occupancy_from_stock")) return "CUSTOMER.OCCUPANCYFROMSTOCKCOUNT";
		if (property.equals("legacycode")) return "CUSTOMER.LEGACYCUSTOMERNUMBER";
		if (property.equals("defaultbu")) return "BUSINESSUNIT.CODE";
		if (property.equals("defaultbudesc")) return "BUSINESSUNIT.DESCRIPTION";
		// A and B are two aliases of the customer table. Here A supplies the debtor number and B
		// the master account number.
		if (property.equals("debtor")) return "A.CUSTOMERNUMBER";
		if (property.equals("masteraccountnumber")) return "B.CUSTOMERNUMBER";
		if (property.equals("marketsegment")) return "MARKETSEGMENT.CODE";
		if (property.equals("salesarea")) return "SALESAREA.CODE";
		if (property.equals("currency")) return "CURRENCY.CODE";
		if (property.equals("country")) return "COUNTRY.CODE";
		if (property.equals("language")) return "LANGUAGES.CODE";
		if (property.equals("communicationmethod")) return "COMMUNICATIONMETHOD.CODE";
		if (property.equals("soilcount")) return "CUSTOMER.SOILCOUNT";
		if (property.equals("deliverynote_layout")) return "DNL.CODE";
		if (property.equals("consignmentnote")) return "FORMLAYOUT.CODE";
		if (property.equals("consignmentlevel")) return "CUSTOMER.CONSIGNMENTNOTELEVEL";
		if (property.equals("internet_ordering")) return "CUSTOMER.INTERNETORDERING";
		if (property.equals("import_occupancy")) return "CUSTOMER.IMPORTOCCUPANCYHHT";
		if (property.equals("returnlinen")) return "CUSTOMER.RETURNLINEN";
		if (property.equals("returngarments")) return "CUSTOMER.RETURNGARMENTS";
		if (property.equals("codegarmentsuniquely")) return "CUSTOMER.CODEGARMENTSUNIQUELY";
		if (property.equals("lockermanagement")) return "CUSTOMER.LOCKERMANAGEMENT";
		if (property.equals("usesgarmentdispenser")) return "CUSTOMER.USESGARMENTDISPENSER";
		if (property.equals("swingsuitdelivery")) return "CUSTOMER.SWINGSUITDELIVERY";
		if (property.equals("garmentrentspecification")) return "CUSTOMER.GARMENTRENTSPECIFICATION";
		if (property.equals("chargerepairs")) return "CUSTOMER.CHARGEREPAIRS";
		if (property.equals("daysnoprepcharge")) return "CUSTOMER.DAYSNOPREPCHARGE";
		if (property.equals("daysspecialgrade")) return "CUSTOMER.DAYSSPECIALGRADE";
		// Q1, Q2 and Q3 are separate aliases of one grade table, one per grade role.
		if (property.equals("firstdaysgrade")) return "Q1.CODE";
		if (property.equals("firstissuegrade")) return "Q2.CODE";
		if (property.equals("qualitygrade")) return "Q3.CODE";
		if (property.equals("serviceteam")) return "SERVICETEAM.CODE";
		if (property.equals("standardqtydefinition")) return "CUSTOMER.STANDARDQTYDEFINITION";
		if (property.equals("correctshortages")) return "CUSTOMER.CORRECTSHORTAGES";
		if (property.equals("correctoverdeliveries")) return "CUSTOMER.CORRECTOVERDELIVERIES";
		if (property.equals("BUSSINESSUNIT_ID_AndNotCA")) return "v_customersperbusinessunitDNOI.BUSINESSUNIT_ID";
		if (property.equals("active_YN")) return "CUSTOMER.ACTIVE";
		// The suffixed variants 1 and 2 return the same column as the bare name. The same pattern
		// holds for the groups that follow.
		if (property.equals("invoicelayout") ||
				property.equals("invoicelayout1") ||
				property.equals("invoicelayout2") )
			return "INVL.CODE" ;
		if (property.equals("invoicecopies") ||
				property.equals("invoicecopies1") ||
				property.equals("invoicecopies2") )
			return "CUSTOMER.INVOICECOPIES";
		if (property.equals("mininvoiceamount") ||
				property.equals("mininvoiceamount1") ||
				property.equals("mininvoiceamount2") )
			return "CUSTOMER.MINIMUMINVOICEAMOUNT";
		if (property.equals("taxable") ||
				property.equals("taxable1") ||
				property.equals("taxable2") )
			return "CUSTOMER.TAXABLE";
		if (property.equals("paymentmethod")) return "CUSTOMER.PAYMENTMETHOD";
		if (property.equals("paymenttype") ||
				property.equals("paymenttype1") ||
				property.equals("paymenttype2") )
			return "CUSTOMER.PAYMENTTYPE";
		if (property.equals("states")) return "STATES.NAME";
		if (property.equals("countytax")) return "COUNTY.NAME";
		if (property.equals("citytax")) return "CITY.NAME";
		if (property.equals("markinggarment")) return "CUSTOMER.CUSTOMERMARKINGGARMENT";
		if (property.equals("invoicefrequency") ||
				property.equals("invoicefrequency1") ||
				property.equals("invoicefrequency2") )
			return "CUSTOMER.INVOICEFREQUENCY_ID";        
		if (property.equals("debtorID")) return "CUSTOMER.DEBTOR_ID";
		if (property.equals("masteraccount_id")) return "CUSTOMER.MASTERACCOUNT_ID";
		if (property.equals("codelabellayout")) return "LABELLAYOUT.DESCRIPTION";
		if (property.equals("namelabellayout")) return "LABELLAYOUT2.DESCRIPTION";
		if (property.equals("allowprepchargepertemplate")) return "CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE";
		if (property.equals("emblemspecification")) return "CUSTOMER.EMBLEMSPECIFICATION";
		if (property.equals("allownegativestockcount")) return "CUSTOMER.ALLOWNEGATIVESTOCKCOUNT";
		if (property.equals("outscansort")) return "CUSTOMER.OUTSCANSORT";
		if (property.equals("chargeWashFirstIssue")) return "CUSTOMER.CHARGEWASHFIRSTISSUE";
		if (property.equals("allowAutomaticSales")) return "CUSTOMER.ALLOWAUTOMATICSALES";
		if (property.equals("customerRelated")) return "CUSTOMER.CUSTOMERRELATED";
		if (property.equals("chargeResidualValue")) return "CUSTOMER.CHARGERESIDUALVALUE";
		// Both counts and the code lookup are correlated on CUSTOMER.CUSTOMER_ID, so the outer
		// query must expose the table under the name CUSTOMER. For example, a customer in 2
		// clusters gives '<multiple>'.
		if (property.equals("invoicecluster") || property.equals("invoicecluster1") || property.equals("invoicecluster2")) {
			// cluster code when the customer is in exactly one cluster, NULL for none, '<multiple>' otherwise
			return "(CASE \n" +
			"WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n" +
			"THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 \n" +
			"      WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID)\n" +
			"WHEN (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n" +
			"THEN NULL \n" +
			"ELSE '<multiple>' \n" +
			"END) ";
		}

		if (property.equals("rentperiod")) return "CUSTOMER.RENTPERIOD";
		if (property.equals("splitinvoices") || property.equals("splitinvoices1") || property.equals("splitinvoices2")) return "CUSTOMER.SPLITINVOICES";
		if (property.equals("vatnumber")) return "CUSTOMER.VATNUMBER";
		if (property.equals("cluster_id")) return "CUSTOMER.CLUSTER_ID";
		if (property.equals("chain")) return "CHAIN.CODE";
		if (property.equals("garmentinsurance")) return "CUSTOMER.GARMENTINSURANCE";
		if (property.equals("ilnnumber")) return "CUSTOMER.ILNNUMBER";
		if (property.equals("usesbundles")) return "CUSTOMER.USESBUNDLES";
		if (property.equals("extraname1") || property.equals("extraname11") || property.equals("extraname12")) return "CUSTOMER.EXTRANAME1";
		if (property.equals("extraname2") || property.equals("extraname21") || property.equals("extraname22")) return "CUSTOMER.EXTRANAME2";
		// The trailing space, like the leading or trailing spaces in other results, only adds
		// whitespace when the text is concatenated into SQL.
		if (property.equals("SCANSONDELIVERYNOTE")) return "CUSTOMER.SCANSONDELIVERYNOTE ";
		if (property.equals("associationType")) return "CUSTOMER.ASSOCIATIONTYPE";
		if (property.equals("directinvdeliveries")) return "CUSTOMER.DIRECTINVDELIVERIES";
		if (property.equals("directinvcleanweights")) return "CUSTOMER.DIRECTINVCLEANWEIGHTS";
		if (property.equals("directsoilweights")) return "CUSTOMER.DIRECTINVSOILWEIGHTS";
		if (property.equals("directinvminiumamount")) return "CUSTOMER.DIRECTINVMINIMUMAMOUNT";
		if (property.equals("usecoverpage")) return "CUSTOMER.USECOVERPAGE";
		if (property.equals("bulkdelivery")) return "CUSTOMER.BULKPACKING";
		if (property.equals("ownedcontainer")) return "CUSTOMER.OWNEDCONTAINER";
		if (property.equals("EDIMETHOD")) return "CUSTOMER.EDIMETHOD";
		if (property.equals("delnoteforbulkputupitems")) return "CUSTOMER.DELNOTEFORBULKPUTUPITEMS";
		if (property.equals("passerbycustomer")) return "CUSTOMER.PASSERBYCUSTOMER";
		if (property.equals("misturnoversegment_code")) return "MISTURNOVERSEGMENT.CODE";
		if (property.equals("seasonautoflagallowed")) return "CUSTOMER.SEASONAUTOFLAGALLOWED";
		if (property.equals("depositStockAllowed")) return "CUSTOMER.DEPOSITSTOCKALLOWED";
		if (property.equals("signaturerequired")) return "CUSTOMER.SIGNATUREREQUIRED";
		if (property.equals("weeklyMinInvAmount")) return "CUSTOMER.WEEKLYMININVAMOUNT";
		if (property.equals("outscanconfirmwearerchng")) return "CUSTOMER.OUTSCANCONFIRMWEARERCHNG";
		if (property.equals("flatratedtypecharge")) return "CUSTOMER.FLATRATEDTYPECHARGE";
		if (property.equals("inscanbasedforecast")) return "CUSTOMER.INSCANBASEDFORECAST";
		if (property.equals("loadingprogram")) return "CUSTOMER.LOADINGPROGRAM";
		if (property.equals("directInvSalesNotes")) return "CUSTOMER.DIRECTINVSALESNOTES";
		if (property.equals("deliverynotewithprices")) return "CUSTOMER.DELIVERYNOTEWITHPRICES";
		if (property.equals("autoloadpacking")) return "CUSTOMER.AUTOLOADPACKING";
		if (property.equals("chargeprecharges")) return "CUSTOMER.CHARGEPRECHARGES";
		if (property.equals("chargerestockingfee")) return "CUSTOMER.CHARGERESTOCKINGFEE";
		if (property.equals("chargestockcharge")) return "CUSTOMER.CHARGESTOCKCHARGE";
		if (property.equals("plantdepartment")) return "PD.CODE";
		if (property.equals("plantdepartment_id")) return "CUSTOMER.PLANTDEPARTMENT_ID";
		if (property.equals("chargelosscharge")) return "CUSTOMER.CHARGELOSSCHARGE";
		if (property.equals("nationalaccount")) return "NATIONALACCOUNT.NAME";
		if (property.equals("inheritmapricelist")) return "CUSTOMER.INHERITMAPRICELIST";
		if (property.equals("restrictonmaproducts")) return "CUSTOMER.RESTRICTONMAPRODUCTS";
		if (property.equals("completnessCheckContainer")) return "CUSTOMER.COMPLETNESSCHECKCONTAINER";
		if (property.equals("chargerepaircog")) return "CUSTOMER.CHARGEREPAIRCOG";
		if (property.equals("allocationmethod")) return "CUSTOMER.ALLOCATIONMETHOD";
		if (property.equals("cogallowedonlyplpc")) return "CUSTOMER.COGALLOWEDONLYPLPC";
		// Both keys return the same column.
		if (property.equals("COMMONCUSTOMER")) return "CUSTOMER.COMMONCUSTOMER_ID";
		if (property.equals("COMMONCUSTOMER2")) return "CUSTOMER.COMMONCUSTOMER_ID";
		if (property.equals("COMMONCUSTOMERNUMBER")) return "COMMON.CUSTOMERNUMBER";
		if (property.equals("useWearerGarmentsBudget")) return "CUSTOMER.USEWEARERGARMENTSBUDGET";
		if (property.equals("paybycustomer")) return "C1.CUSTOMERNUMBER";
		if (property.equals("isPayByCustomer")) return "CBI.PAYBYCUSTOMER";
		if (property.equals("commoncustomernr")) return "C2.CUSTOMERNUMBER";
		// The key contains '#', so it must be passed exactly as written.
		if (property.equals("COC#")) return " CUSTOMER.COCNUMBER";
		if (property.equals("consolidatedinvoice")) return "CBI.CONSOLIDATEDINVOICE";
		// The mixed-case "Customer." prefix resolves to the same table as "CUSTOMER." as long as
		// identifiers are unquoted.
		if (property.equals("allowOtherContracts")) return "Customer.ALLOWOTHERCONTRACTS";
		if (property.equals("allowOtherPricelists")) return "Customer.ALLOWOTHERPRICELISTS";
		if (property.equals("masterAccountRelation")) return "Customer.MASTERACCOUNTRELATION";
		if (property.equals("INFORMPRICEUPDATE")) return "CUSTOMER.INFORMPRICEUPDATE";
		if (property.equals("priceconcerncode")) return "Customer.PRICECONCERNCODE";
		if (property.equals("invoicecouplingcode")) return "Customer.INVOICECOUPLINGCODE";
		if (property.equals("SUPPRESSPRINTDELNOTE")) return "Customer.SUPPRESSPRINTDELNOTE";
		if (property.equals("SUPPRESSPRINTDELNOTEBATCH")) return "Customer.SUPPRESSPRINTDELNOTEBATCH";
		if (property.equals("chainname")) return "CHAIN.NAME";
		if (property.equals("nacode")) return "NATIONALACCOUNT.CODE";
		if (property.equals("customertype")) return "CUSTOMER.CUSTOMERTYPE";
		if (property.equals("stockroomcode")) return "STOCKROOM.CODE";
		if (property.equals("stockroomname")) return "STOCKROOM.NAME";
		if (property.equals("PaymentTermsCode")) return "PT.CODE";
		if (property.equals("contractusage"))return "Customer.CONTRACTUSAGE";
		if (property.equals("Customer_id")) return "Customer.Customer_ID";
		if (property.equals("taxexemptcode")) return "CUSTOMER.TAXEXEMPTCODE";
		if (property.equals("printInvoice")) return "CBI.PRINTINVOICE";
		if (property.equals("consolidatedinvoicelayout")) return "FL.CODE";
		if (
				property.equals("SALESEMPLNUMBER1") ||
				property.equals("SALESEMPLNUMBER10")
		) return "EMP1.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLNAME1")) return "EMP1.NAME";
		if (property.equals("SALESEMPLNUMBER1")) return "EMP2.EMPLOYEENUMBER";
		if (property.equals("SALESEMPLNAME2")) return "EMP2.NAME";
		if (property.equals("VARIABLESERVICES")) return "Customer.VARIABLESERVICES";
		if (property.equals("CUSTOMERRANKING_ID")) return "Customer.CUSTOMERRANKING_ID";

		if (property.equals("EXPORTDELNOTEINFO")) return "CUSTOMER.EXPORTDELNOTEINFO";
		if (property.equals("servEmpNo")) return " SEMP.EMPLOYEENUMBER ";
		if (property.equals("servEmpName")) return " SEMP.NAME ";
		if (property.equals("CRMCUSTOMERNUMBER")) return "CUSTOMER.CRMCUSTOMERNUMBER ";
		if (property.equals("defaultinvoicebu")) return "INVOICEBU.CODE";
		if (property.equals("CPNUMBER")) return "CP.CONTACTPERSONNUMBER";
		if (property.equals("CPNAME")) return "CP.NAME";
		if (property.equals("LABELCOLOR")) return "CUSTOMER.LABELCOLOR";
		if (property.equals("CONSIGNMENTNOTETOEMAIL")) return "CUSTOMER.CONSIGNMENTNOTETOEMAIL ";
		if (property.equals("CUSTOMERSPERCLUSTER.CLUSTER_ID")) return "CUSTOMERSPERCLUSTER.CLUSTER_ID ";
		if (property.equals("contactpersonname")) return "CP.NAME";
		if (property.equals("contactpersonphone")) return "CP.PHONE";
		if (property.equals("PRINTLOADOPTIMIZERDOCUMENT")) return "CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
		if (property.equals("ranking")) return "CUSTOMERRANKING.RANKING";
		if (property.equals("TARGETACCOUNT")) return "CUSTOMER.TARGETACCOUNT";
		if (property.equals("MAIN_LOCKER_CUSTOMER_TYPE")) return "CUSTOMER.MAINCUSTOMERTYPE";
		if (property.equals("SORT_CUSTOMER")) return "CUSTOMER.SORTCUSTOMER_ID";
		// The only case-insensitive match. "TAXEXEMPTCERTIFICATEDOCUMENT" is also accepted.
		if (property.equalsIgnoreCase("taxexemptcertificatedocument")) return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT";
		if (property.equals("RETURNRENTWEEKS")) return "CUSTOMER.RETURNRENTWEEKS";
		if (property.equals("ALLOWCHARGEMINRENT")) return "CUSTOMER.ALLOWCHARGEMINRENT";
		if (property.equals("MINRENTWEEKS")) return "CUSTOMER.MINRENTWEEKS";
		if (property.equals("OTHERCUSTOMER_ID")) return "CUSTOMER.OTHERCUSTOMER_ID";
		if (property.equals("OTHERCUSTOMERNUMBER")) return "OTHER.CUSTOMERNUMBER";
		if (property.equals("BONUSPAIDTO")) return "CUSTOMER.BONUSPAIDTO";
		// A scalar subquery correlated on CUSTOMER.SECONDLANGUAGE_ID. It yields NULL when no
		// language matches and must return at most one row.
		if (property.equals("secondlanguage")) return " (SELECT L.CODE\n" +
			"FROM LANGUAGES L\n" +
			"WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
		
		// These require the query to join CUSTOMERINTERNETOPTIONS.
		if (property.equals("ALLOWWEBWEARERS")) return "CUSTOMERINTERNETOPTIONS.ALLOWWEBWEARERS";
		if (property.equals("WEBWEARERSEMAILADDRESS")) return "CUSTOMERINTERNETOPTIONS.WEBWEARERSEMAILADDRESS";
		if (property.equals("GARMENTSPORTAL")) return "CUSTOMERINTERNETOPTIONS.GARMENTSWEBPORTAL";
		if (property.equals("ediinfocode")) return "EDIINFO.CODE";
		if (property.equals("ediinfodescription")) return "EDIINFO.DESCRIPTION";
		if (property.equals("edivalue1")) return "CUSTOMER.edivalue1";
		if (property.equals("edivalue2")) return "CUSTOMER.edivalue2";
		if (property.equals("edivalue3")) return "CUSTOMER.edivalue3";
		if (property.equals("edivalue4")) return "CUSTOMER.edivalue4";
		if (property.equals("porequired")) return "CUSTOMER.porequired";
		if (property.equals("subcontractor")) return "CUSTOMER.subcontractor";

		// The property name is already the qualified column and is returned unchanged.
		if (property.equals("COMPETITOR.CODE")) return "COMPETITOR.CODE";
		if (property.equals("COMPETITOR.NAME")) return "COMPETITOR.NAME";

		
		// Reached only when no name above matched. The message includes the rejected name.
		throw new IllegalArgumentException("Wrong column property " + property);
	}


	


}
