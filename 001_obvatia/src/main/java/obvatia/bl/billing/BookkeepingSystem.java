/*
 * Turns accounts-receivable transactions and debtor master data into text export files for
 * external bookkeeping systems, and records an export status on each transaction it handles.
 * exportTransactionsFibu writes separator-delimited "IH" header records and "ID" ledger records
 * through exportHeaderAndLineFibu, getHeaderAsStringFIBU and getLineAsStringFIBU, then optional
 * debtor rows (getDebtorAsString) and client rows (getPWBDebtorAsString). exportTransactionsExact
 * fills ExportExact objects through processHeader and processLine and writes fixed-width account
 * rows through the getEXACT… builders, while processTransactions sets status 1 on transactions
 * whose processed total matches their amount. All paths share the settings and flags read in the
 * constructor, the pd… data-access fields that fill domain objects in place, the reusable
 * floatFormat and the static SEPARATOR.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Instance state such as floatFormat, exportClientFileName and isExactOnline is changed while an
 * export runs and read by the row builders, so one instance serves one export at a time and its
 * methods depend on the order in which the export methods call them.
 */
public class BookkeepingSystem extends MethodObject {

	/**
	 * Resource bundle "InvoiceGenerator_Res" in the session language; every progress message, log
	 * heading and settings error text comes from it, so it is assigned in the constructor before
	 * the first getIntSystemSetting call, whose error path reads it.
	 */
	private ABSResourceBundle res;
	protected final static char SPACE = ' ';
	/**
	 * Character put in place of SEPARATOR inside field values by getTextToExport and the IH/ID
	 * builders, so a value such as "A;B" is written as "A,B" and cannot split one column into two.
	 */
	protected final static char REPLACE_SEPARATOR = ',';
	/**
	 * Field delimiter of the IH, ID, debtor and client records, also read by the static
	 * getFormattedTaxPercentages. It is static and not final: exportTransactionsFibu switches it
	 * to ',' for bookkeeping system 6 when CSVGRIDEXPORTSEPARATOR is 1, that change holds for
	 * every instance in the same JVM, and no code in this class sets it back to ';'.
	 */
	protected static char SEPARATOR = ';';
	protected final static char EXACT_SEPARATOR = ',';
	protected final static String NEWLINE = "\r\n";
	private final static String TAB = "\t";
	protected Session session;
	protected IPDAddress pdAddress;
	protected IPDARTransaction pdARTransaction;
	protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDBankInstitution pdBankInstitution;
	protected IPDContactPerson pdContactPerson;
	protected IPDCurrency pdCurrency;
	protected IPDCustomer pdCustomer;
	protected IPDCountry pdCountry;
	protected IPDCustomerBillingInfo pdCustomerBillingInfo;
	protected IPDMarketSegment pdMarketSegment;
	protected IPDPaymentTerms pdPaymentTerms;
	protected IPDSalesArea pdSalesArea;
	protected IPDEmployee pdEmployee;
	protected IPDPlant pdPlant;
	protected IPDClientBillingInfo pdClientBillingInfo;
	protected IPDClientContactPerson pdClientContactPerson;
	protected IPDDepartmentRoom pdDepartmentRoom;
	protected IPDDepartment pdDepartment;
	protected IPDDistributionPoint pdDistributionPoint;
	protected IPDDeliveryPoint pdDeliveryPoint;
	/**
	 * Day-first pattern used for every date column of the IH records, while dateFormatFile and
	 * dateFormatFileTimestamp below only build file-name suffixes.
	 */
	protected SimpleDateFormat dateFormat;
	protected SimpleDateFormat dateTimeFormat;
	/**
	 * Pattern "###0.0#" with grouping off and the configured decimal sign. It is shared by the
	 * Fibu export and every row builder, and each of them sets minimum and maximum fraction digits
	 * right before formatting, because the previous caller may have left them at a currency's
	 * invoice precision; with 2 digits and decimal sign setting 1, 1234.5 prints as "1234,50".
	 */
	protected DecimalFormat floatFormat;
	protected SimpleDateFormat dateFormatFile;
	protected SimpleDateFormat dateFormatFileTimestamp;
	/**
	 * Captured once in the constructor, so every file name built by one instance carries the same
	 * date or time-of-construction suffix, however long the instance lives.
	 */
	private Date currentDate = null;
	/**
	 * From CREDITSQUEEZETYPE; only value 2 makes the IH, debtor and client rows carry real
	 * discount percentages, any other value writes a formatted zero ("0.00") in those columns.
	 */
	protected int creditSqueezeType;
	/**
	 * Bank institution flagged DEFAULTLAUNDRYBANK = 'Y', loaded with its address and country in
	 * the constructor. It is the last step of the laundry-bank fallback chain in getDebtorAsString
	 * and getPWBDebtorAsString, and when no bank is flagged it stays null and
	 * exportTransactionsFibu stops before opening any file.
	 */
	BankInstitution defaultLaundryBank;
	/**
	 * Charset name derived from the EXPORTCHARSET plant setting in the constructor; a failed
	 * lookup is logged and treated as setting 0.
	 */
	protected String charsetName = "";
	/**
	 * True when the plant has module PWBBASIS; it adds a third progress unit to both exports and
	 * turns on collection and export of client rows next to the debtor rows.
	 */
	private boolean usePWB;
	/**
	 * These company flags are each true when the company short name equals the matching
	 * CustomerCode code, ignoring case. They switch single columns or values: PHS adds contact
	 * columns and drops the split-up description, RUS adds the invoice reference, LBS exports the
	 * legal name, ZEM and EDE zero VAT amounts in processLine, RAS takes the VAT code from the
	 * ledger account's tax group.
	 */
	private boolean isZem;
	private boolean isEDE;
	private boolean isPHS;
	private boolean isRUS;
	private boolean isRAS;
	private boolean isLBS;
	/**
	 * From INTERNALBUSINESSUNIT; value 1 appends internal business-unit columns to IH, debtor and
	 * client rows, the line's business unit and the ship-to sales area to ID rows, and for
	 * document type 3 the ship-to and client numbers to IH rows.
	 */
	protected int internalBusinessUnit;
	/**
	 * Module WEEKSTATISTICS; like internalBusinessUnit == 1 it makes ID rows of non-6 systems
	 * carry the ledger line's business-unit code.
	 */
	protected boolean hasWeekStatistics;
	/**
	 * From EXPBOOKKEEPINGDECIMALSIGN; 0 selects '.' as decimal sign and any other value selects
	 * ','; it is also handed to getFormattedTaxPercentages, which builds its own formatter.
	 */
	protected int decimalSeparator;
	/**
	 * "_" means no separate client file. exportTransactionsFibu overwrites it from
	 * FINEXPCLIENTFILENAME, and getPWBDebtorAsString picks its whole column layout from it, so
	 * client rows follow the value of the last Fibu run on this instance.
	 */
	private String exportClientFileName = "_";

	/**
	 * Reads plant settings, module flags and company flags, configures the formatters, then loads
	 * the current plant, its default currency and the default laundry bank in one pooled
	 * transaction that is released in all cases. Module and charset lookup failures are logged and
	 * fall back to false or setting 0, while failures of the setting getters are reported by them
	 * and yield 0.
	 */
	public BookkeepingSystem(Session session) throws ServerArchipelException {
		super();
		this.session = session;
		// Combines the session language code in lower case with the JVM default country, so the
		// bundle resolves per user language but per server region.
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
				new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
		// These setting reads go through getIntSystemSetting, which needs both session and res, so
		// they must stay after those two assignments.
		creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
		internalBusinessUnit = getIntSystemSetting("INTERNALBUSINESSUNIT");
		hasWeekStatistics = false;
		try {
			// Any failure of the module lookup is logged only and treated as module absent, so a
			// misconfigured plant still exports without week-statistics columns.
			hasWeekStatistics = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"WEEKSTATISTICS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			hasWeekStatistics = false;
		}
		// Each comparison ignores case; several flags can be read in one run, and the later
		// branches test each flag on its own.
		isZem = CustomerCode.ZEM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		isEDE = CustomerCode.EDE.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		isPHS = CustomerCode.PHS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		isRUS = CustomerCode.RUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		isRAS = CustomerCode.RAS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		isLBS = CustomerCode.LBS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		dateFormatFile = new SimpleDateFormat("yyyy-MM-dd");
		dateFormatFileTimestamp = new SimpleDateFormat("yyyy-MM-dd'_'HHmmss");
		currentDate = new Date(Calendar.getInstance().getTime().getTime());
		// At construction the pattern yields one or two fraction digits; HALF_UP rounds 10.125 to
		// "10.13" once two digits are set by a caller.
		floatFormat = new DecimalFormat("###0.0#");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		decimalSeparator = getIntSystemSetting("EXPBOOKKEEPINGDECIMALSIGN");
		DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
		// Any non-zero setting gives ',' as decimal sign, and grouping is switched off below so no
		// thousands mark can appear next to it.
		dfs.setDecimalSeparator(decimalSeparator == 0 ? '.' : ',');
		floatFormat.setDecimalFormatSymbols(dfs);
		floatFormat.setGroupingUsed(false);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			pdPlant.load(trans, session.getCurrentBusinessUnit().getPlant());
			pdCurrency.loadInfo(trans, session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency());
			try {
				// Looks up the bank whose DEFAULTLAUNDRYBANK column is 'Y'; when none matches,
				// ExhaustedResultSetException leaves defaultLaundryBank null instead of failing
				// the constructor.
				long idBank = HelperService.getIDByCode(trans, "BANKINSTITUTION", "DEFAULTLAUNDRYBANK",
						"BANKINSTITUTION_ID", "Y");
				defaultLaundryBank = new BankInstitution(idBank);
				pdBankInstitution.loadInfo(trans, defaultLaundryBank);
				pdAddress.loadInfo(trans, defaultLaundryBank.getAddress());
				pdCountry.loadInfo(trans, defaultLaundryBank.getCountry());
			} catch (ExhaustedResultSetException e) {
				defaultLaundryBank = null;
			}
		} finally {
			// Released in the finally block so a failed plant, currency or bank load still returns
			// the transaction to the manager.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		int chset = 0;
		try {
			// A failed lookup is logged and replaced by 0, which
			// ABSUtil.getCharsetForSystemSetting then maps like any other setting value.
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		usePWB = false;
		try {
			// Module lookup failures are logged only and leave usePWB false, which removes client
			// rows from both exports.
			usePWB = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"PWBBASIS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			usePWB = false;
		}

	}

	/**
	 * Builds the three VAT-percentage columns of an IH record: for each of the first three tax
	 * groups it writes the old rate when the date lies before the group's rate start date,
	 * otherwise the current rate, each preceded by SEPARATOR. The result always holds exactly
	 * three separators: rates 21 and 9 with sign setting 0 give ";21.0;9.0;", and a null list
	 * gives ";;;".
	 */
	public static String getFormattedTaxPercentages(ArrayList taxPercentages, Date date, int decimalSeparator) {
		String strVAT = "";
		// Static method, so it cannot use the instance floatFormat; it rebuilds the same pattern,
		// rounding and decimal sign, and keeps the pattern's one-to-two fraction digits, so 6.25
		// prints as "6.25" and 21 as "21.0".
		DecimalFormat floatFormat = new DecimalFormat("###0.0#");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		DecimalFormatSymbols dfs = floatFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(decimalSeparator == 0 ? '.' : ',');
		floatFormat.setDecimalFormatSymbols(dfs);
		floatFormat.setGroupingUsed(false);
		if (taxPercentages != null) {
			Iterator it = taxPercentages.iterator();
			TaxGroup taxGroup;
			int count = 0;
			StringBuilder strVATSB = new StringBuilder();
			// Stops after three groups; further groups in the list never reach the record, so the
			// column count stays fixed.
			while (it.hasNext() && count < 3) {
				taxGroup = (TaxGroup) it.next();
				// A negative comparison means the transaction date is earlier than the date the
				// current rate took effect, so the previous rate applies.
				if (ABSUtil.compareSQLDates(date, taxGroup.getStartDateTaxRate()) < 0) {
					strVATSB.append(SEPARATOR);
					strVATSB.append(floatFormat.format(taxGroup.getOldTaxRate()));
				} else {
					strVATSB.append(SEPARATOR);
					strVATSB.append(floatFormat.format(taxGroup.getTaxRate()));
				}
				count++;
			}
			// Pads missing groups with empty columns; with one group of 21 the result is
			// ";21.0;;".
			for (int i = count; i < 3; i++) {
				strVATSB.append(SEPARATOR);
			}
			strVAT += strVATSB.toString();
		} else {
			strVAT += "" + SEPARATOR + SEPARATOR + SEPARATOR;
		}
		return strVAT;
	}

	/**
	 * Exports the given transactions to the FINEXPORTFILENAME file and, for exportAccount 1 (all
	 * debtors) or 2 (only debtors and clients met in the transactions), debtor and client rows to
	 * the account and client files; exportAccount 0 writes transactions only. Each top-level
	 * invoice is committed on its own after its rows are written. Errors are shown through the
	 * progress listener and logged, never thrown, and the finally block ends every opened file,
	 * the process and the transaction.
	 */
	public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		ProcessLogFile exportFile = null;
		ProcessLogFile exportAccFile = null;
		ProcessLogFile exportClientFile = null;
		ProcessLogFile logFile = null;
		Transaction trans = null;
		try {
			proxyPL.startProcess();
			// Checked before any setting is read or file opened, because the debtor rows rely on
			// the default laundry bank as final fallback; the finally block still ends the
			// process.
			if (defaultLaundryBank == null) {
				proxyPL.setErrorMessage(res.getString("msgDefaultLaundryBank"));
				return;
			}
			trans = TransactionManager.getInstance().getTransaction(session);
			// With a US tax definition the run is refused when more than one country is taxable;
			// the exception lands in the catch below and becomes an error message.
			boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
			if (isTaxDefinitionUS && PDCountry.getNumberOfTaxableCountries(trans) > 1) {
				throw new ServerArchipelException(
						"Export transaction to Fibu can not be started because tax is defined for multiple countries !");
			}
			String exportDirName = getStringSystemSetting("FINEXPORTDIRECTORY");
			String exportFileName = getStringSystemSetting("FINEXPORTFILENAME");
			String exportAccFileName = getStringSystemSetting("FINEXPACCFILENAME");
			exportClientFileName = getStringSystemSetting("FINEXPCLIENTFILENAME");
			// FINEXPORTFILENAMESUFFIX: 0 keeps the name, 1 appends "_" plus the yyyy-MM-dd date, 2
			// appends "_" plus date and HHmmss time, always ending in ".csv"; e.g. "fin.CSV" with
			// suffix 1 becomes "fin_" + date + ".csv".
			int suffix = getIntSystemSetting("FINEXPORTFILENAMESUFFIX");
			int idx;
			if (suffix == 0) {
				exportFile = new ProcessLogFile(this, exportDirName, exportFileName);
			} else if (suffix == 1) {
				// Looks for the upper-case extension first and then the lower-case one; a position
				// of 0, such as a name that is only ".csv", counts as not found, so the suffix is
				// appended to the full name.
				idx = exportFileName.indexOf(".CSV");
				if (idx <= 0) {
					idx = exportFileName.indexOf(".csv");
				}
				if (idx > 0) {
					exportFile = new ProcessLogFile(this, exportDirName,
							exportFileName.substring(0, idx) + "_" + dateFormatFile.format(currentDate) + ".csv");
				} else {
					exportFile = new ProcessLogFile(this, exportDirName,
							exportFileName + "_" + dateFormatFile.format(currentDate) + ".csv");
				}
			} else if (suffix == 2) {
				idx = exportFileName.indexOf(".CSV");
				if (idx <= 0) {
					idx = exportFileName.indexOf(".csv");
				}
				if (idx > 0) {
					exportFile = new ProcessLogFile(this, exportDirName, exportFileName.substring(0, idx) + "_"
							+ dateFormatFileTimestamp.format(currentDate) + ".csv");
				} else {
					exportFile = new ProcessLogFile(this, exportDirName,
							exportFileName + "_" + dateFormatFileTimestamp.format(currentDate) + ".csv");
				}
			}
			boolean exportLegacyCode = getBooleanSystemSetting("FINEXPORTLEGACYCODE");
			// Read straight from AppServer instead of getIntSystemSetting, so a failing lookup
			// aborts the run through the catch blocks rather than defaulting to 0.
			int bookKeepingSystem = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "BOOKKEEPINGSYSTEM");
			Iterator it;
			logFile = new ProcessLogFile(this, "ExportInvoices");
			ProcessLogFile._access$000(logFile);
			// Progress units: one for the transactions, one more for debtor rows when accounts are
			// exported, and a third for client rows when the PWBBASIS module is present.
			if (exportAccount == 0) {
				proxyPL.setNoOfUnitsBar(1);
			} else {
				if (usePWB) {
					proxyPL.setNoOfUnitsBar(3);
				} else {
					proxyPL.setNoOfUnitsBar(2);
				}
			}
			ArrayList accounts = new ArrayList();
			ArrayList clients = new ArrayList();
			// Bookkeeping system 6 gets its own run heading and may switch the static SEPARATOR to
			// ',' for the rest of the JVM's life when CSVGRIDEXPORTSEPARATOR is 1.
			if (bookKeepingSystem != 6) {
				showMessage(proxyPL, logFile, res.getString("Export_AR_Invoices_to"));
			} else {
				showMessage(proxyPL, logFile, res.getString("ExportARInvoices_Aspect4"));
				if (getIntSystemSetting("CSVGRIDEXPORTSEPARATOR") == 1) {
					SEPARATOR = ',';
				}
			}
			showMessage(proxyPL, logFile, res.getString("Started_at") + ABSUtil.getDateTime());
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			showMessage(proxyPL, logFile, ABSUtil.LeftPad(res.getString("Invoice"), 12)
					+ ABSUtil.LeftPad(res.getString("Date"), 12) + ABSUtil.LeftPad(res.getString("Customer_1"), 12)
					+ ABSUtil.LeftPad(res.getString("Gross_Amount"), 12)
					+ ABSUtil.LeftPad(res.getString("VAT_Amount"), 12)
					+ ABSUtil.LeftPad(res.getString("Net_amount"), 12));
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			ProcessLogFile._access$000(exportFile);
			// Running totals for the log summary; only top-level invoices add to them, child
			// invoices of consolidated ones do not.
			double totalGross = 0.0, totalVAT = 0.0, totalNet = 0.0;
			ARTransaction at;
			Debtor billToCustomer;
			Customer shipToCustomer;
			InvoiceHeader invoiceHeader;
			boolean childInvoice;
			boolean consolidatedInvoice;
			String strVAT = "";
			floatFormat.setMinimumFractionDigits(2);
			floatFormat.setMaximumFractionDigits(2);
			// When no taxable country exists, a Country with ID -1 stands in, so no bill-to
			// country matches it and every customer gets the tax groups of its own country and a
			// real billToCountryID for the ID rows.
			Country defaultTaxableCountry = pdCountry.getTaxableCountry(trans);
			if (defaultTaxableCountry == null) {
				defaultTaxableCountry = new Country(-1);
			}
			// Tax groups of the default country are loaded once and reused for every bill-to
			// customer of that country; other countries are queried per transaction.
			ArrayList taxPercentages = pdTaxGroup.loadTaxGroupsForCountry(trans, defaultTaxableCountry.getID());
			Client arTransClient = null;
			proxyPL.setNoOfSubunitsBar(arTransactions.size());
			for (it = arTransactions.iterator(); it.hasNext();) {
				at = (ARTransaction) it.next();
				arTransClient = null;
				pdARTransaction.loadInfo(trans, at);
				// Fresh Debtor and Customer objects are built from the link IDs for each
				// transaction and filled below, so no data leaks from one transaction to the next.
				billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
				shipToCustomer = new Customer(at.getDelToCustomerLink().getID());
				billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
				// Recomputes the tax amount and rounds it to the currency's invoice decimals; e.g.
				// 20.9951 with 2 decimals becomes 21.0, which then drives the VAT and net columns
				// of the log.
				at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(trans, at),
						at.getCurrency().getInvoiceAmountDecimals()));
				invoiceHeader = at.getInvoiceHeader();
				if (invoiceHeader != null) {
					pdInvoiceHeader.loadInfo(trans, invoiceHeader);
				}
				pdBusinessUnit.loadInfo(trans, at.getBusinessUnit());
				pdCurrency.loadInfo(trans, at.getCurrency());
				pdCustomer.loadInfo(trans, billToCustomer);
				pdCustomer.loadInfo(trans, shipToCustomer);
				ContactPerson phsContactPerson = null;
				// For PHS the ship-to contact person and mail address are loaded here because
				// getHeaderAsStringFIBU reads phone, fax, e-mail and the mail address zip code for
				// its extra columns.
				if (isPHS) {
					phsContactPerson = pdContactPerson.getContactPersonForPHSFibuExport(trans, shipToCustomer.getID());
					pdAddress.loadInfo(trans, shipToCustomer.getMailAddress());
				}

				// strVAT must be built from the bill-to customer's own country so the three VAT
				// columns match the rates that country applies on the transaction date.
				if (billToCustomer.getCountry().getID() == defaultTaxableCountry.getID()) {
					strVAT = getFormattedTaxPercentages(taxPercentages, at.getArtransactionDate(), decimalSeparator);
				} else {
					strVAT = getFormattedTaxPercentages(
							pdTaxGroup.loadTaxGroupsForCountry(trans, billToCustomer.getCountry().getID()),
							at.getArtransactionDate(), decimalSeparator);
				}

				try {
					// When the customer bills to another debtor account, billing info is read for
					// that account instead, so payment terms and discounts come from the paying
					// debtor.
					if (billToCustomer.getDebtor().getID() != billToCustomer.getID()) {
						billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getDebtor().getID()));
					}
					pdCustomerBillingInfo.loadInfo(trans, billToCustomer.getCustomerBillingInfo());
				} catch (NoDataFoundException ee) {
					showMessage(proxyPL, logFile, res.getString("Debtor") + " " + billToCustomer.getNumber() + " "
							+ billToCustomer.getName() + " " + res.getString("msgNoBillingInfo"));
					ExceptionHandlerServer.handle(ee);
				}
				if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null) {
					pdPaymentTerms.loadInfo(trans, billToCustomer.getCustomerBillingInfo().getPaymentTerms());
				}
				// Copies the loaded customer number onto the link so the log row printed after the
				// commit shows it.
				at.getBillToCustomerLinK().setCustomerNumber(billToCustomer.getNumber());
				if (exportAccount == 2) {
					// Only with exportAccount 2 are debtors collected, and contains relies on
					// Debtor equality, so a debtor billed several times gets one account row.
					if (!accounts.contains(billToCustomer)) {
						accounts.add(billToCustomer);
					}
				}
				childInvoice = false;
				consolidatedInvoice = false;
				// Stays -1 unless the invoice header carries a client, in which case the client's
				// debtor number replaces the customer number in the log row.
				long clientNumber = -1;
				if (invoiceHeader != null) {
					if (at.getClientLink() != null) {
						if (invoiceHeader.getInvoiceHeaderClient() != null && invoiceHeader.getInvoiceHeaderClient().getClient() != null) {
							arTransClient = invoiceHeader.getInvoiceHeaderClient().getClient();
							pdClientBillingInfo.loadDetailsForFibu(trans, arTransClient);
							clientNumber = arTransClient.getBillingInfo().getDebtorNr();
							// With PWB and exportAccount 2, the client is queued for a client row
							// only when the lookup returns exactly one matching debtor entry.
							if (usePWB && exportAccount == 2) {
								ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingSystem(trans,
										at.getClientLink().getID());
								if (list != null && list.size() == 1) {
									Client client = (Client) list.get(0);
									if (client != null) {
										if (!clients.contains(client)) {
											clients.add(client);
										}
									}
								}
							}
						}
					}
					// Parent header ID -999 means no parent; a different parent ID marks a child
					// invoice, a parent ID equal to the own ID marks a consolidated invoice.
					if (invoiceHeader.getParentInvoiceHeaderID() != -999
							&& invoiceHeader.getParentInvoiceHeaderID() != invoiceHeader.getID()) {
						childInvoice = true;
					}
					if (invoiceHeader.getParentInvoiceHeaderID() != -999
							&& invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
						consolidatedInvoice = true;
					}
				}
				// Child invoices are never written at top level: their ledger lines are appended
				// under the consolidated parent, and they add nothing to the totals.
				if (!childInvoice) {
					// Passes -1 as billToCountryID when the bill-to country is the default taxable
					// one, so getLineAsStringFIBU keeps the ledger account's own tax group.
					exportHeaderAndLineFibu(trans, true, exportFile, billToCustomer, shipToCustomer, at, period,
							exportLegacyCode, strVAT,
							defaultTaxableCountry.getID() != billToCustomer.getCountry().getID()
									? billToCustomer.getCountry().getID()
									: -1,
							arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);
					// For a consolidated invoice, each child transaction's ledger lines follow the
					// parent's header with no header of their own, using the parent's bill-to
					// customer, strVAT and client but the child's delivery customer and currency.
					if (consolidatedInvoice) {
						ARTransaction atc;
						Iterator itc;
						ArrayList arTransChildInvoice = pdARTransaction
								.getARTransactionsforChildInvoiceOfConsolidatedInvoice(trans, at.getID());
						if (arTransChildInvoice != null && arTransChildInvoice.size() > 0) {
							for (itc = arTransChildInvoice.iterator(); itc.hasNext();) {
								atc = (ARTransaction) itc.next();
								pdARTransaction.loadInfo(trans, atc);
								invoiceHeader = atc.getInvoiceHeader();
								// RUS needs the fuller header data of each child, while other
								// companies only need the child's invoice date.
								if (isRUS) {
									if (invoiceHeader != null) {
										pdInvoiceHeader.loadInfoForExportFIBU(trans, invoiceHeader);
									}
								} else {
									if (invoiceHeader != null) {
										pdInvoiceHeader.loadInvoiceDateForExportFIBU(trans, invoiceHeader);
									}
								}
								Debtor billTo = new Debtor(atc.getBillToCustomerLinK().getID());
								Customer delTo = new Customer(atc.getDelToCustomerLink().getID());
								pdCustomer.loadInfo(trans, billTo);
								pdCustomer.loadInfo(trans, delTo);
								if (isPHS) {
									phsContactPerson = pdContactPerson.getContactPersonForPHSFibuExport(trans,
											delTo.getID());
									pdAddress.loadInfo(trans, delTo.getMailAddress());
								}
								atc.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(trans, atc),
										atc.getCurrency().getInvoiceAmountDecimals()));
								pdCurrency.loadInfo(trans, atc.getCurrency());
								// Called with exportHeaderFibu false, so only the child's ID rows
								// are written and its export status is set to 2.
								exportHeaderAndLineFibu(trans, false, exportFile, billToCustomer, delTo, atc, period,
										exportLegacyCode, strVAT,
										defaultTaxableCountry.getID() != billToCustomer.getCountry().getID()
												? billToCustomer.getCountry().getID()
												: -1,
										arTransClient, bookKeepingSystem, phsContactPerson, invoiceHeader);
							}
						}
					}
					// Commits per invoice, so export status 2 of earlier invoices stays stored
					// even when a later invoice fails and the run stops.
					trans.commit();
					double gross = at.getAmount();
					double vat = at.getTaxAmount();
					// Net is gross minus VAT, rounded to 6 decimals to remove floating noise:
					// 121.0 gross and 21.0 VAT give 100.0.
					double net = ABSUtil.round(gross - vat, 6);
					showMessage(proxyPL, logFile, ABSUtil.LeftPad(at.getInvoiceNumber() + "", 12)
							+ ABSUtil.LeftPad(at.getArtransactionDate().toString(), 12) + ABSUtil.LeftPad(
									((clientNumber > 0 ? clientNumber : at.getBillToCustomerLinK().getCustomerNumber())
											+ ""),
									12)
							+ ABSUtil.LeftPad(gross + "", 12) + ABSUtil.LeftPad(vat + "", 12)
							+ ABSUtil.LeftPad(net + "", 12));
					totalGross += gross;
					totalVAT += vat;
					totalNet += net;
				}
				proxyPL.incrementSubUnitsBar();
			}
			proxyPL.incrementBar();
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			// Summed doubles are rounded to 6 decimals before printing so the totals line shows no
			// binary noise such as 100.00000000001.
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			showMessage(proxyPL, logFile,
					ABSUtil.rightPad(res.getString("Total_"), 36, SPACE) + ABSUtil.LeftPad(totalGross + "", 12)
							+ ABSUtil.LeftPad(totalVAT + "", 12) + ABSUtil.LeftPad(totalNet + "", 12));
			if (exportAccount == 0) {
				return;
			}
			if (exportAccount == 1) {
				// exportAccount 1 discards the debtors collected above and exports all debtors,
				// and with PWB all client debtors, passing -1 instead of a client ID.
				accounts = pdCustomer.getAllDebtors(trans);
				if (usePWB) {
					clients = pdClientBillingInfo.getAllDebtorsForBookkeeppingSystem(trans, -1);
				}
			}
			showMessage(proxyPL, logFile, res.getString("Finished_at_") + ABSUtil.getDateTime());
			showMessage(proxyPL, logFile, "");
			exportAccFile = new ProcessLogFile(this, exportDirName, exportAccFileName);
			ProcessLogFile._access$000(exportAccFile);
			showMessage(proxyPL, logFile, "");
			if (bookKeepingSystem != 6) {
				showMessage(proxyPL, logFile, res.getString("Export_Accounts"));
			} else {
				showMessage(proxyPL, logFile, res.getString("Export_Accounts_Aspect4"));
			}
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			showMessage(proxyPL, logFile,
					ABSUtil.LeftPad(res.getString("Number_"), 12) + "    " + res.getString("Name"));
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			Debtor debtor;
			String line;
			it = accounts.iterator();
			proxyPL.setNoOfSubunitsBar(accounts.size());
			// Stays null unless the system is 6, so getDebtorAsString uses its standard column
			// layout for every other system.
			ArrayList rowInfo = null;
			while (it.hasNext()) {
				debtor = (Debtor) it.next();
				// Debtors from getAllDebtors arrive unloaded, so customer data, billing info and
				// payment terms are read here; collected debtors were already loaded in the
				// transaction loop.
				if (exportAccount == 1) {
					debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
					pdCustomer.loadInfo(trans, debtor);
					try {
						pdCustomerBillingInfo.loadInfo(trans, debtor.getCustomerBillingInfo());
					} catch (NoDataFoundException ee) {
						showMessage(proxyPL, logFile, res.getString("Debtor") + " " + debtor.getNumber() + " "
								+ debtor.getName() + " " + res.getString("msgNoBillingInfo"));
						ExceptionHandlerServer.handle(ee);
					}
					if (debtor.getCustomerBillingInfo().getPaymentTerms() != null) {
						pdPaymentTerms.loadInfo(trans, debtor.getCustomerBillingInfo().getPaymentTerms());
					}
				}
				if (bookKeepingSystem == 6) {
					rowInfo = pdCustomer.getCustomerInfoForAspect4(trans, debtor.getID());
				}
				line = getDebtorAsString(trans, debtor, exportLegacyCode, rowInfo);
				exportAccFile.addMessageLine(line);
				showMessage(proxyPL, logFile,
						ABSUtil.LeftPad(debtor.getNumber() + "", 12) + "    " + debtor.getName());
				proxyPL.incrementSubUnitsBar();
				// Each written debtor is removed, so the list empties as the file fills.
				it.remove();
			}
			proxyPL.incrementBar();
			showMessage(proxyPL, logFile, "");
			if (usePWB) {
				if (clients != null && clients.size() > 0) {
					// "_" marks that no separate client file is configured; client rows then go
					// into the account file with the account-file column layout that
					// getPWBDebtorAsString picks from the same field.
					if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
						exportClientFile = new ProcessLogFile(this, exportDirName, exportClientFileName);
						ProcessLogFile._access$000(exportClientFile);
					}
					Client client;
					it = clients.iterator();
					proxyPL.setNoOfSubunitsBar(clients.size());
					while (it.hasNext()) {
						client = (Client) it.next();
						line = getPWBDebtorAsString(trans, client, bookKeepingSystem);
						if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
							exportClientFile.addMessageLine(line);
						} else {
							exportAccFile.addMessageLine(line);
						}
						showMessage(proxyPL, logFile, ABSUtil.LeftPad(client.getBillingInfo().getDebtorNr() + "", 12)
								+ "    " + client.getName());
						proxyPL.incrementSubUnitsBar();
						it.remove();
					}
					showMessage(proxyPL, logFile, "");
				}
				proxyPL.incrementBar();
			}
		} catch (ServerArchipelException ex) {
			// The message is shown to the user and logged; nothing is rethrown and nothing is
			// rolled back, so invoices committed before the failure remain marked exported.
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export FIBU");
			return;
		} catch (Exception ex) {
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export FIBU");
			return;
		} finally {
			// Every file that was opened is ended even after an early return, then the process is
			// closed and the transaction released.
			if (logFile != null) {
				logFile.end();
			}
			if (exportFile != null) {
				exportFile.end();
			}
			if (exportAccFile != null) {
				exportAccFile.end();
			}
			if (exportClientFile != null) {
				exportClientFile.end();
			}
			proxyPL.endProcess(session);
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Writes one transaction's IH row when exportHeaderFibu is true, sets export status 2 and
	 * stores it in the caller's transaction, then writes one ID row per ledger account. The caller
	 * commits; bookkeeping system 6 loads its ledger lines with a different query and gets an
	 * extra giro column taken from the invoice header.
	 */
	protected void exportHeaderAndLineFibu(Transaction trans, boolean exportHeaderFibu, ProcessLogFile exportFile,
			Customer billToCustomer, Customer shipToCustomer, ARTransaction at, int period, boolean exportLegacyCode,
			String strVAT, long billToCountryID, Client arTransClient, int bookKeepingSystem,
			ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		String line;
		String acceptGiroCodeLine = "";
		if (exportHeaderFibu) {
			line = getHeaderAsStringFIBU(trans, billToCustomer, shipToCustomer, at, period, exportLegacyCode, strVAT,
					arTransClient, phsContactPerson, invoiceHeader);
			// Loaded only alongside a header, so ID rows of child transactions written under a
			// consolidated invoice carry an empty giro column.
			if (bookKeepingSystem == 6 && invoiceHeader != null) {
				acceptGiroCodeLine = pdInvoiceHeader.loadInvoiceInfoForExportAspect4(trans, invoiceHeader.getID());
			}
			exportFile.addMessageLine(line);
		}
		// Status and storage happen before the ID rows are built, so a failure while building
		// lines still leaves the stored status inside the uncommitted transaction for the caller
		// to handle.
		at.setExportStatus(2);
		pdARTransaction.storeInfo(trans, at);
		ArrayList ledgerAcccounts = bookKeepingSystem == 6
				? pdARTransLedgerAccounts.loadAllForExportAspect4(trans, at.getID())
				: pdARTransLedgerAccounts.loadAll(trans, at.getID());
		ARTransLedgerAccounts atLedgerAccount;
		Iterator itLines = ledgerAcccounts.iterator();
		while (itLines.hasNext()) {
			atLedgerAccount = (ARTransLedgerAccounts) itLines.next();
			// billToCustomer is cast to Debtor here, so callers must pass a Debtor;
			// exportTransactionsFibu always does.
			line = getLineAsStringFIBU(trans, atLedgerAccount, at.getCurrency().getInvoiceAmountDecimals(),
					(Debtor) billToCustomer, billToCountryID, at.getArtransactionDate(), shipToCustomer, exportLegacyCode,
					bookKeepingSystem, acceptGiroCodeLine

			);
			exportFile.addMessageLine(line);

		}
	}

	/**
	 * Builds one IH record, starting with "IH", business unit code and period, then debtor number,
	 * date, debit/credit sign, currency, amount, invoice number, payment terms and discount
	 * columns, payment type, the three VAT columns, split-up, period and invoice-type columns, and
	 * finally company-specific columns. The columns depend on isPHS, isRUS and
	 * internalBusinessUnit, and the header leaves floatFormat at two fraction digits.
	 */
	protected String getHeaderAsStringFIBU(Transaction trans, Customer billToCustomer, Customer shipToCustomer,
			ARTransaction at, int period, boolean exportLegacyCode, String strVAT, Client arTransClient,
			ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		String line;
		line = "IH";
		line += SEPARATOR + at.getBusinessUnit().getCode().replace(SEPARATOR, REPLACE_SEPARATOR);
		line += "" + SEPARATOR + period;
		line += SEPARATOR;

		// The client's debtor number wins unless it is missing, -999 or 0; then the bill-to number
		// is used, or its legacy number when legacy codes are exported and one exists.
		if (arTransClient == null || arTransClient.getBillingInfo() == null
				|| arTransClient.getBillingInfo().getDebtorNr() == -999
				|| arTransClient.getBillingInfo().getDebtorNr() == 0) {
			if (exportLegacyCode) {
				line += (billToCustomer.getLegacyCustomerNumber() == null ? billToCustomer.getNumber() + ""
						: billToCustomer.getLegacyCustomerNumber());
			} else {
				line += billToCustomer.getNumber() + "";
			}
		} else {
			line += arTransClient.getBillingInfo().getDebtorNr() + "";
		}
		Date arTransactionDate = at.getArtransactionDate();
		// The invoice header's invoice date replaces the transaction date whenever a header
		// exists.
		if (at.getInvoiceHeader() != null) {
			arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
		}
		line += SEPARATOR + dateFormat.format(arTransactionDate);
		// Negative amounts are marked "C" and zero or positive amounts "D".
		if (at.getAmount() < 0) {
			line += SEPARATOR + "C";
		} else {
			line += SEPARATOR + "D";
		}
		line += SEPARATOR + at.getCurrency().getCode();
		// Amount precision follows the currency: with 0 invoice decimals 1234.6 prints as "1235",
		// with 2 it prints as "1234.60".
		floatFormat.setMinimumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
		floatFormat.setMaximumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
		line += SEPARATOR + floatFormat.format(at.getAmount());

		String invoiceNumber = String.valueOf(at.getInvoiceNumber());
		// A transaction whose parent is another transaction drops the last three characters of its
		// number, e.g. 1234005 becomes "1234".
		if (at.getParentARTransaction() == null || at.getParentARTransaction().getID() == at.getID()) {
			line += SEPARATOR + invoiceNumber;
		} else {
			line += SEPARATOR + invoiceNumber.substring(0, invoiceNumber.length() - 3);
		}
		if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null) {
			line += SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getCode()
					.replace(SEPARATOR, REPLACE_SEPARATOR);
		} else {
			line += SEPARATOR;
		}
		// All percentage columns below use two decimals, whatever the currency precision set just
		// above.
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		
		// With credit squeeze type 2 the percentage comes from the client's invoice category when
		// above 0, else from the customer billing info when above 0, else from the payment terms'
		// discount; e.g. 0 and 2.5 give "2.50".
		if (creditSqueezeType == 2) {
			if (arTransClient != null && 
					arTransClient.getBillingInfo() != null &&
					arTransClient.getBillingInfo().getInvoiceCategory() != null &&
					arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0){
				line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
			} else if (billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
				line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc());
			} else {
				line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		// Discount days: the client invoice category's payment terms win, then the customer's
		// terms, else the column stays empty.
		if (arTransClient != null && 
				arTransClient.getBillingInfo() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
			line += "" + SEPARATOR + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays();
		} else if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null) {
			line += "" + SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays();
		} else {
			line += SEPARATOR;
		}
		if (creditSqueezeType == 2) {
			if (arTransClient != null && 
					arTransClient.getBillingInfo() != null &&
					arTransClient.getBillingInfo().getInvoiceCategory() != null &&
					arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
				line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
			}else{
				line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		if (arTransClient != null && 
				arTransClient.getBillingInfo() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
			line += "" + SEPARATOR + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2();
		}else{
			line += "" + SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2();
		}
		if (arTransClient != null && 
				arTransClient.getBillingInfo() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
			line += "" + SEPARATOR + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getNetPaymentDays();
		} else if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null) {
			line += "" + SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays();
		} else {
			line += SEPARATOR;
		}
		
		// When the client's invoice category sends invoices elsewhere than type 0, the client's
		// payment type is used instead of the bill-to customer's.
		if (arTransClient != null && 
				arTransClient.getBillingInfo() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory() != null &&
				arTransClient.getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0){
			line += "" + SEPARATOR + arTransClient.getBillingInfo().getPaymentType();
		} else{
			line += "" + SEPARATOR + billToCustomer.getPaymentType();
		}

		// strVAT already begins with SEPARATOR, so it is appended as is and adds exactly three
		// columns.
		line += strVAT;
		// Split-up columns are filled only for ship-to customers with split setting 2; the empty
		// branches append the same column count, two fields normally and one for PHS, which drops
		// the description.
		if (shipToCustomer.getSplitInvoices() == 2) {
			if (at.getInvoiceHeader() != null) {
				line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpCode());
				if (!isPHS) {
					line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpDesc());
				}
			} else {
				line += SEPARATOR + (!isPHS ? SEPARATOR + "" : "");
			}
		} else {
			line += SEPARATOR + (!isPHS ? SEPARATOR + "" : "");
		}
		// Next-period start and end, invoice type and period start and end form five columns,
		// written empty when the transaction has no invoice header.
		if (at.getInvoiceHeader() != null) {
			if (at.getInvoiceHeader().getNextPeriodStartDate() != null) {
				line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodStartDate());
			} else {
				line += SEPARATOR;
			}
			if (at.getInvoiceHeader().getNextPeriodEndDate() != null) {
				line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodEndDate());
			} else {
				line += SEPARATOR;
			}
			// Invoice types 1 and 4 export as "1", every other type as "2".
			if (at.getInvoiceHeader().getInvoiceType() == 1
					|| at.getInvoiceHeader().getInvoiceType() == 4) {
				line += SEPARATOR + "1";
			} else {
				line += SEPARATOR + "2";
			}
			if (at.getInvoiceHeader().getStartDate() != null) {
				line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getStartDate());
			} else {
				line += SEPARATOR;
			}
			if (at.getInvoiceHeader().getEndDate() != null) {
				line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getEndDate());
			} else {
				line += SEPARATOR;
			}

		} else {
			line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
		}

		// PHS adds phone, mobile, mail-address zip code, fax and an e-mail passed through
		// ABSUtil.substr with 40, or five empty columns when no contact person was found.
		if (isPHS) {
			if (phsContactPerson != null) {
					line += SEPARATOR + (phsContactPerson.getPhone() != null ? phsContactPerson.getPhone() : "");
					line += SEPARATOR + (phsContactPerson.getMobilePhone() != null ? phsContactPerson.getMobilePhone() : "");
				line += SEPARATOR + (shipToCustomer.getMailAddress().getZipCode() != null ? shipToCustomer.getMailAddress().getZipCode() : "");
					line += SEPARATOR + (phsContactPerson.getFax() != null ? phsContactPerson.getFax() : "");
					line += SEPARATOR + (phsContactPerson.getEMail() != null ? ABSUtil.substr(phsContactPerson.getEMail(), 40) : "");
			} else {
				line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
			}
		}
		
		if (isRUS){
			if(invoiceHeader != null) {
				line += SEPARATOR + (invoiceHeader.getReference() != null ? invoiceHeader.getReference().toString() : "");
			}else {
				line += SEPARATOR;
			}
		}
		
		// With internal business units, the ship-to customer's internal unit is loaded on demand
		// when its code is still empty; document type 3 also appends the ship-to number and the
		// header client's client number.
		if (internalBusinessUnit == 1) {
			if (shipToCustomer.getInternalBU() != null) {
				if (shipToCustomer.getInternalBU().getCode() == null
						|| shipToCustomer.getInternalBU().getCode().equals("")) {
					pdBusinessUnit.loadInfo(trans, shipToCustomer.getInternalBU());
				}
				line += SEPARATOR + shipToCustomer.getInternalBU().getCode();
			} else {
				line += SEPARATOR;
			}
			if (invoiceHeader != null && invoiceHeader.getDocumentType() == 3) {
				line += "" + SEPARATOR + shipToCustomer.getNumber();
				line += "" + SEPARATOR + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber();
			}
		}
		
		return line;
	}

	/**
	 * Builds one ID record for a ledger line: "ID", account export code or number, amount at
	 * invoice precision, tax code and rate (only for taxable bill-to customers), VAT-line flag,
	 * then system- and company-dependent columns. For SKR companies the empty placeholder columns
	 * are omitted, so SKR rows are shorter.
	 */
	protected String getLineAsStringFIBU(Transaction trans, ARTransLedgerAccounts atLedgerAccount, int invoiceDecimals,
			Debtor billToCustomer, long billToCountryID, Date date, Customer shipToCustomer,
			boolean exportLegacyCode, int bookKeepingSystem, String acceptGiroCodeLine) throws ServerArchipelException {
		String line;
		boolean isSKR = false;
		try {
			// Resolved again for every line; a failing lookup is only logged and leaves isSKR
			// false.
			isSKR = CustomerCode.SKR.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}
		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null) {
			pdTaxGroup.loadInfo(trans, atLedgerAccount.getLedgerAccount().getTaxGroup());
			// For a bill-to country other than the default one, a taxable customer's ledger tax
			// group is swapped for the group with the same code in that country, so rate and code
			// columns follow the foreign rates.
			if (billToCountryID != -1) {
				// use the tax group with the same code defined for the bill-to country
				TaxGroup fTaxGroup = null;
				if (billToCustomer.isTaxable()) {
					fTaxGroup = pdTaxGroup.getTaxGroupForCode(trans,
							atLedgerAccount.getLedgerAccount().getTaxGroup().getCode(), billToCountryID);
					if (fTaxGroup != null) {
						// Replaces the tax group on the ledger account object itself, so the
						// following columns, and any later use of this object, see the swapped
						// group.
						atLedgerAccount.getLedgerAccount().setTaxGroup(fTaxGroup);
					}
				}
			}
		}
		boolean isVatLine = pdARTransaction.isVATLineFIBU(trans, atLedgerAccount.getLedgerAccount().getID());
		line = "ID";
		// The export code is used unless it is empty or blank after separator replacement; then
		// the plain account number is written.
		if (atLedgerAccount.getLedgerAccount().getExportCode() != null
				&& atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, REPLACE_SEPARATOR) != null
				&& !atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, REPLACE_SEPARATOR).trim()
						.equals("")) {
			line += SEPARATOR + atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, REPLACE_SEPARATOR);
		} else {
			line += "" + SEPARATOR + atLedgerAccount.getLedgerAccount().getAccountNumber();
		}
		floatFormat.setMinimumFractionDigits(invoiceDecimals);
		floatFormat.setMaximumFractionDigits(invoiceDecimals);
		line += SEPARATOR + floatFormat.format(atLedgerAccount.getAmount());
		// Tax code and rate columns are filled only when the ledger account has a tax group and
		// the bill-to customer is taxable; otherwise an empty code and a formatted zero follow.
		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null && billToCustomer.isTaxable()) {
			if (atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode() != null) {
				line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode().replace(SEPARATOR,
						REPLACE_SEPARATOR);
			} else
				line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getCode().replace(SEPARATOR,
						REPLACE_SEPARATOR);
		} else {
			line += SEPARATOR;
		}
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		if (atLedgerAccount.getLedgerAccount().getTaxGroup() != null && billToCustomer.isTaxable()) {
			// As in getFormattedTaxPercentages, a line dated before the group's rate start date
			// exports the old rate.
			if (ABSUtil.compareSQLDates(date, atLedgerAccount.getLedgerAccount().getTaxGroup().getStartDateTaxRate()) < 0) {
				line += SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getOldTaxRate());
			} else {
				line += SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getTaxRate());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		line += SEPARATOR + (isVatLine ? "Y" : "N");
		// For bookkeeping systems 3 and 6 (not PHS) the delivery customer number follows, or its
		// legacy number when requested and present; the bill-to customer stands in when no ship-to
		// customer is given.
		if (!isPHS && (bookKeepingSystem == 3 || bookKeepingSystem == 6)) {
			String delToCustomerNR = "";
			if (shipToCustomer != null) {
				if (!exportLegacyCode) {
					delToCustomerNR = String.valueOf(shipToCustomer.getNumber());
				} else {
					if (shipToCustomer.getLegacyCustomerNumber() != null) {
						delToCustomerNR = shipToCustomer.getLegacyCustomerNumber();
					} else {
						delToCustomerNR = String.valueOf(shipToCustomer.getNumber());
					}
				}
			} else {
				if (!exportLegacyCode) {
					delToCustomerNR = String.valueOf(billToCustomer.getNumber());
				} else {
					if (billToCustomer.getLegacyCustomerNumber() != null) {
						delToCustomerNR = billToCustomer.getLegacyCustomerNumber();
					} else {
						delToCustomerNR = String.valueOf(billToCustomer.getNumber());
					}
				}
			}
			line += SEPARATOR + delToCustomerNR;
		} else if (!isSKR) {
			line += SEPARATOR;
		}
		// Systems other than 6 add description (PHS only), business-unit and sales-area columns;
		// system 6 instead adds market segment, turnover group and the giro line loaded with the
		// header.
		if (bookKeepingSystem != 6) {
			if (isPHS) {
				line += SEPARATOR + atLedgerAccount.getLedgerAccount().getDescription();
			} else if (!isSKR) {
				line += SEPARATOR;
			}
			// The line's business unit is loaded on demand when its code is still empty, as in the
			// IH builder.
			if (internalBusinessUnit == 1 || hasWeekStatistics) {
				if (atLedgerAccount.getBusinessUnit() != null) {
					if (atLedgerAccount.getBusinessUnit().getCode() == null
							|| atLedgerAccount.getBusinessUnit().getCode().equals("")) {
						pdBusinessUnit.loadInfo(trans, atLedgerAccount.getBusinessUnit());
					}
					line += SEPARATOR + atLedgerAccount.getBusinessUnit().getCode();
				} else {
					line += SEPARATOR;
				}
			} else if (!isSKR) {
				line += SEPARATOR;
			}
			if (internalBusinessUnit == 1) {
				// The sales area is looked up for the ship-to customer's ID on each line.
				SalesArea sa = pdSalesArea.getSalesAreaCodeForCustomer(trans, shipToCustomer.getID());
				line += SEPARATOR + sa.getCode();
			} else if (!isSKR) {
				line += SEPARATOR;
			}
		} else {
			pdMarketSegment.loadInfo(trans, billToCustomer.getMarketSegment());
			line += SEPARATOR + billToCustomer.getMarketSegment().getCode();
			line += "" + SEPARATOR + atLedgerAccount.getTurnoverGroupCode();
			line += SEPARATOR + acceptGiroCodeLine;
		}
		return line;
	}

	/**
	 * Builds one client row for the account file or, when a separate client file is configured,
	 * for the client file; exportClientFileName selects which columns appear and which sources
	 * fill them. Invoice address, bank, laundry bank, payment terms and e-mail each follow a
	 * fallback order driven by the client's send-invoice-to setting and invoice category, and
	 * system 6 appends extra debtor data.
	 */
	protected String getPWBDebtorAsString(Transaction trans, Client client, int bookKeepingSystem) throws ServerArchipelException {
		String line;
		Customer debtor = client.getCustomer();
		// Banks on the debtor's billing info are loaded up front so later columns can read their
		// codes, addresses and countries.
		if (debtor.getCustomerBillingInfo() != null) {
			if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
				pdBankInstitution.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution());
				pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution().getAddress());
				pdCountry.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution().getCountry());
			}
			if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null) {
				pdBankInstitution.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution());
				pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution()
						.getAddress());
				pdCountry.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution()
						.getCountry());
			}
		}
		ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(trans,
				client.getID());
		Address invoiceAddress = null;
		// Send-invoice-to 0 uses the debtor's invoice address, 1 the invoice contact person's
		// address when present; residents and private persons then override both with their
		// delivery address.
		if (client.getBillingInfo().getSendInvoiceTo() == 0) {
			invoiceAddress = debtor.getInvoiceAddress();
		}
		if (client.getBillingInfo().getSendInvoiceTo() == 1
				&& invoiceClientContactPerson != null && invoiceClientContactPerson.getAddress() != null) {
			invoiceAddress = invoiceClientContactPerson.getAddress();
		}
		if (client instanceof ClientResident) {
			ClientResident cr = (ClientResident) client;
			pdDepartmentRoom.load(cr.getDepartmentRoom());
			pdDepartment.loadInfo(trans, cr.getDepartmentRoom().getDepartment());
			pdDistributionPoint.load(cr.getDepartmentRoom().getDistributionPoint());
			pdDeliveryPoint.load(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint());
			pdAddress.load(cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().getDeliveryAddress());
			invoiceAddress = cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().getDeliveryAddress();
		}
		if (client instanceof ClientPrivatePerson) {
			invoiceAddress = ((ClientPrivatePerson) client).getDeliveryPoint().getDeliveryAddress();
		}
		if (invoiceAddress != null) {
			pdAddress.loadInfo(trans, invoiceAddress);
		} else {
			// With no address found, an empty Address keeps the street, zip and city columns empty
			// instead of failing.
			invoiceAddress = new Address();
		}
		// Without payment terms on the client's invoice category, a blank PaymentTerms object
		// supplies the code, day and discount columns.
		PaymentTerms paymentTerms = new PaymentTerms();
		if (client.getBillingInfo().getInvoiceCategory() != null
				&& client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
			paymentTerms = client.getBillingInfo().getInvoiceCategory().getPaymentTerms();
		}
		pdCountry.loadInfo(trans, debtor.getCountry());

		String name = client.getName();
		line = "";
			// The client file keys rows by client number, the account file by the client's debtor
			// number.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				line += "" + client.getClientNumber();
			} else {
				line += "" + client.getBillingInfo().getDebtorNr();
			}
		// In the account file a client that sends invoices to its contact person is exported under
		// that person's name.
		if ((exportClientFileName == null || "_".equals(exportClientFileName))
				&& client.getBillingInfo().getSendInvoiceTo() == 1
				&& invoiceClientContactPerson != null) {
			name = invoiceClientContactPerson.getName();
		}
		line += SEPARATOR + getTextToExport(name);
		line += SEPARATOR + getTextToExport(invoiceAddress.getStreet());
		line += SEPARATOR + getTextToExport(invoiceAddress.getZipCode());
		line += SEPARATOR + getTextToExport(invoiceAddress.getCity());
		line += SEPARATOR + getTextToExport(client.getSearchName());
			// Client-file rows add debtor number, customer number and, for residents, department
			// number and room number, or two empty columns otherwise.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				line += "" + SEPARATOR + client.getBillingInfo().getDebtorNr();
				line += "" + SEPARATOR + debtor.getNumber();
				if (client instanceof ClientResident) {
					ClientResident cr = (ClientResident) client;
					line += "" + SEPARATOR + cr.getDepartmentRoom().getDepartment().getNumber();
					line += "" + SEPARATOR + cr.getDepartmentRoom().getRoomNumber();
				} else {
					line += SEPARATOR;
					line += SEPARATOR;
				}
			}
		line += SEPARATOR + getTextToExport(client.getPhoneNumber());
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				line += SEPARATOR + (client.getEmail() != null ? client.getEmail() : "");
				line += "" + SEPARATOR + client.getAdminNumber();
			}
		// Market segment, taxable flag and VAT number appear only in account-file rows.
		if (exportClientFileName == null || "_".equals(exportClientFileName)) {
			line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
			line += "" + SEPARATOR + (debtor.isTaxable() ? 'Y' : 'N');
			line += SEPARATOR + getTextToExport(debtor.getVatNumber());
		}
		line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());
		line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
		line += "" + SEPARATOR + client.getBillingInfo().getPaymentType();
		line += SEPARATOR + getTextToExport(paymentTerms.getCode());
		if (invoiceClientContactPerson != null) {
			line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getName());
		} else {
			line += SEPARATOR;
		}
		// Client-file rows add the contact's street, zip and city, then phone and mobile from the
		// invoice contact or, if absent, from the contact found with type -1.
		if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
			if (invoiceClientContactPerson != null) {
				line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getStreet());
			} else {
				line += SEPARATOR;
			}
			if (invoiceClientContactPerson != null) {
				line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getZipCode());
			} else {
				line += SEPARATOR;
			}
			if (invoiceClientContactPerson != null) {
				line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getAddress().getCity());
			} else {
				line += SEPARATOR;
			}
			ClientContactPerson clientContactPerson = invoiceClientContactPerson;
			if (clientContactPerson == null) {
				clientContactPerson = pdClientContactPerson.getContactPersonForType(trans, client.getID(), -1);
			}
			if (clientContactPerson != null) {
				line += SEPARATOR + getTextToExport(clientContactPerson.getPhone());
			} else {
				line += SEPARATOR;
			}
			if (clientContactPerson != null) {
				line += SEPARATOR + getTextToExport(clientContactPerson.getMobilePhone());
			} else {
				line += SEPARATOR;
			}
		}
			// Bank account: client-file rows always use the client's account; account-file rows
			// use the debtor's account for send-invoice-to 0 and the client's otherwise.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				if (client.getBillingInfo().getBankAccount() != null) {
					line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
				} else {
					line += SEPARATOR;
				}
			} else {
				if (client.getBillingInfo().getSendInvoiceTo() == 0) {
					if (debtor.getCustomerBillingInfo() != null
							&& debtor.getCustomerBillingInfo().getBankAccount() != null) {
						line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
					} else {
						line += SEPARATOR;
					}
				} else {
					if (client.getBillingInfo().getBankAccount() != null) {
						line += SEPARATOR + getTextToExport(client.getBillingInfo().getBankAccount());
					} else {
						line += SEPARATOR;
					}
				}
			}
		BankInstitution bank = null;
		BankInstitution laundryBank = null;
			// The bank institution follows the same rule as the bank account above and is loaded
			// with its address whenever it comes from the client.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				bank = client.getBillingInfo().getBankInstitution();
				if (bank != null) {
					pdBankInstitution.loadInfo(trans, bank);
					pdAddress.loadInfo(trans, bank.getAddress());
				}
			} else {
				if (client.getBillingInfo().getSendInvoiceTo() == 0) {
					if (debtor.getCustomerBillingInfo() != null) {
						bank = debtor.getCustomerBillingInfo().getBankInstitution();
					}
				} else {
					bank = client.getBillingInfo().getBankInstitution();
					if (bank != null) {
						pdBankInstitution.loadInfo(trans, bank);
						pdAddress.loadInfo(trans, bank.getAddress());
					}
				}
			}
		// Laundry-bank fallback: the client's laundry bank (unless send-invoice-to is 0), then the
		// debtor's, then the debtor's default business unit's bank, then defaultLaundryBank; e.g.
		// a client with none whose debtor also has none gets the business unit's bank.
		if (client.getBillingInfo().getSendInvoiceTo() != 0
				&& client.getBillingInfo() != null) {
			laundryBank = client.getBillingInfo().getLaundryBankInstitution();
		}
		if (laundryBank == null && debtor.getCustomerBillingInfo() != null) {
			laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = defaultLaundryBank;
		}
		pdBankInstitution.loadInfo(trans, laundryBank);
		pdAddress.loadInfo(trans, laundryBank.getAddress());
		pdCountry.loadInfo(trans, laundryBank.getCountry());
		if (bank != null) {
			// The client file identifies the bank by its record ID, the account file by its ID
			// code.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				line += "" + SEPARATOR + bank.getID();
			} else {
				line += SEPARATOR + getTextToExport(bank.getIdCode());
			}
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getDescription());
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getAddress().getStreet());
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getAddress().getZipCode());
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getAddress().getCity());
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getCountry().getCode());
		} else {
			line += SEPARATOR;
		}
		if (bank != null) {
			line += SEPARATOR + getTextToExport(bank.getInternalIdCode());
		} else {
			line += SEPARATOR;
		}
		line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
		line += "" + SEPARATOR + paymentTerms.getNetPaymentDays();
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		// As in the IH record, type 2 exports the invoice category's credit squeeze percentage
		// when above 0, else the payment terms' discount; other types export zero.
		if (creditSqueezeType == 2) {
			if (client.getBillingInfo().getInvoiceCategory() != null
					&& client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0) {
				line += SEPARATOR
						+ floatFormat.format(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
			} else {
				line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		line += "" + SEPARATOR + paymentTerms.getDiscountDays();
		if (creditSqueezeType == 2) {
			line += SEPARATOR + floatFormat.format(paymentTerms.getPaymentDiscount2());
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		line += "" + SEPARATOR + paymentTerms.getDiscountDays2();
		// Account-file rows add sales employee, legal name, two extra names and a fax from the
		// invoice contact or, failing that, from the debtor.
		if (exportClientFileName == null || "_".equals(exportClientFileName)) {
			line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
			line += SEPARATOR + getTextToExport(debtor.getLegalName());
			line += SEPARATOR + getTextToExport(debtor.getExtraname1());
			line += SEPARATOR + getTextToExport(debtor.getExtraname2());
				if (invoiceClientContactPerson != null) {
					line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getFax());
				} else {
					line += SEPARATOR + getTextToExport(debtor.getFaxNo());
				}
		}
		
		if (exportClientFileName != null && !"_".equals(exportClientFileName)){
			if (invoiceClientContactPerson != null) {
				line += SEPARATOR + getTextToExport(invoiceClientContactPerson.getEmail());
			} else {
				line += SEPARATOR;
			}
		} else {
			// Without an invoice category the type defaults to 1, so the e-mail comes from the
			// invoice contact person.
			int type = 1;
			if (client.getBillingInfo().getInvoiceCategory() != null) {
				type = client.getBillingInfo().getInvoiceCategory().getInvoiceTo();
			}
			// Type 0 takes the debtor's e-mail, 1 the contact person's, any other value the
			// client's, each passed through ABSUtil.substr with 40.
			if (type == 0) {
				line += SEPARATOR + getTextToExport(ABSUtil.substr(debtor.getEMail(), 40));
			} else {
				if (type == 1) {
					if (invoiceClientContactPerson != null) {
						line += SEPARATOR + getTextToExport(ABSUtil.substr(invoiceClientContactPerson.getEmail(), 40));
					} else {
						line += SEPARATOR;
					}
				} else {
					line += SEPARATOR + getTextToExport(ABSUtil.substr(client.getEmail(), 40));
				}
			}
		}
		
		if (exportClientFileName == null || "_".equals(exportClientFileName)) {
			// Any value other than 1 exports the master account number and association type; 1
			// leaves both columns empty.
			if (debtor.getUseMasterAccount() != 1) {
				pdCustomer.loadInfo(trans, debtor.getMasterAccount());
				line += "" + SEPARATOR + debtor.getMasterAccount().getNumber();
				line += "" + SEPARATOR + debtor.getAssociationType();
			} else {
				line += SEPARATOR;
				line += SEPARATOR;
			}
		}

			// IBAN: client-file rows and clients billed as themselves use the client's IBAN; an
			// invoice category with invoice-to 0 uses the debtor's.
			if (exportClientFileName != null && !"_".equals(exportClientFileName)) {
				line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
			} else if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getInvoiceTo() == 0) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
			} else {
			line += SEPARATOR + getTextToExport(client.getBillingInfo().getIbanNumber());
		}
		// The laundry-bank block writes IBAN, ID code, description, street, city, country and zip
		// code, in that order; the order differs from the bank block above.
		line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
		line += SEPARATOR + getTextToExport(laundryBank.getDescription());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
		line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
		line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
		line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		if (internalBusinessUnit == 1) {
			if (debtor.getInternalBU() != null) {
				if (debtor.getInternalBU().getCode() == null || debtor.getInternalBU().getCode().equals("")) {
					pdBusinessUnit.loadInfo(trans, debtor.getInternalBU());
				}
				line += SEPARATOR + getTextToExport(debtor.getInternalBU().getCode());
			} else {
				line += SEPARATOR;
			}
		}
		// For bookkeeping system 6 every entry of the debtor's extra row data is appended, null
		// entries as empty columns.
		if (bookKeepingSystem == 6) {
			ArrayList rowInfo = pdCustomer.getCustomerInfoForAspect4(trans, debtor.getID());
			if (rowInfo != null && rowInfo.size() > 0) {
				StringBuilder lineSB = new StringBuilder();
				for (int i = 0; i < rowInfo.size(); i++) {
					lineSB.append(SEPARATOR);
					lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
				}
				line += lineSB.toString();
			}
		}
		return line;
	}

	/**
	 * Builds one debtor row for the Fibu account file. It loads every referenced object first,
	 * then writes number, names, invoice address, codes, bank, laundry bank, payment terms, sales
	 * and contact data, master account and IBAN columns. A non-empty rowInfo (only passed for
	 * system 6) swaps country code and description, adds the sales-area code and appends the extra
	 * columns with a timestamp.
	 */
	protected String getDebtorAsString(Transaction trans, Debtor debtor, boolean exportLegacyCode, ArrayList rowInfo)
			throws ServerArchipelException {
		String line;
		if (debtor.getCustomerBillingInfo().getInvoiceAddress() != null) {
			pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getInvoiceAddress());
		}
		pdMarketSegment.loadInfo(trans, debtor.getMarketSegment());
		pdBusinessUnit.loadInfo(trans, debtor.getDefaultBU());
		pdCountry.loadInfo(trans, debtor.getCountry());
		pdCurrency.loadInfo(trans, debtor.getCurrency());
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			pdBankInstitution.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution());
			pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution()
					.getAddress());
			pdCountry.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution()
					.getCountry());
		}
		if (debtor.getCustomerBillingInfo().getLaundryBankInstitution() != null) {
			pdBankInstitution.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution());
			pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution()
					.getAddress());
			pdCountry.loadInfo(trans, debtor.getCustomerBillingInfo().getLaundryBankInstitution()
					.getCountry());
		}
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(trans, debtor.getID());
		pdSalesArea.loadInfo(trans, debtor.getSalesArea());
		pdEmployee.loadInfo(trans, debtor.getSalesArea().getResponsibleEmployee());
		line = "";
		// With legacy codes on, the legacy number replaces the customer number when present, the
		// same rule as the IH debtor column.
		if (exportLegacyCode) {
			line += (debtor.getLegacyCustomerNumber() == null ? debtor.getNumber() + ""
					: debtor.getLegacyCustomerNumber());
		} else {
			line += debtor.getNumber() + "";
		}
		// LBS exports the legal name here; all other companies the ordinary name.
		line += SEPARATOR + getTextToExport(isLBS? debtor.getLegalName() : debtor.getName());
		line += SEPARATOR
				+ getTextToExport((debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? debtor
						.getCustomerBillingInfo().getInvoiceAddress().getStreet() : ""));
		line += SEPARATOR
				+ getTextToExport((debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? debtor
						.getCustomerBillingInfo().getInvoiceAddress().getZipCode() : ""));
		line += SEPARATOR
				+ getTextToExport((debtor.getCustomerBillingInfo().getInvoiceAddress() != null ? debtor
						.getCustomerBillingInfo().getInvoiceAddress().getCity() : ""));
		line += SEPARATOR + getTextToExport(debtor.getSearchName());
		line += SEPARATOR + getTextToExport(debtor.getPhoneNo());
		line += SEPARATOR + getTextToExport(debtor.getMarketSegment().getCode());
		line += "" + SEPARATOR + (debtor.isTaxable() ? 'Y' : 'N');
		line += SEPARATOR + getTextToExport(debtor.getVatNumber());
		line += SEPARATOR + getTextToExport(debtor.getDefaultBU().getCode());
		// rowInfo swaps country columns: here the description, and near the end the code, instead
		// of code first and description last.
		if(rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		}else{
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		}
		line += SEPARATOR + getTextToExport(debtor.getCurrency().getCode());
		line += "" + SEPARATOR + debtor.getPaymentType();
		line += SEPARATOR
				+ getTextToExport((debtor.getCustomerBillingInfo().getPaymentTerms()
						.getCode()));
		if (invoiceContactPerson != null) {
			line += SEPARATOR + getTextToExport(invoiceContactPerson.getName());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankAccount() != null) {
			line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getBankAccount());
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getIdCode()));
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getDescription()));
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getAddress().getStreet()));
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getAddress().getZipCode()));
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getAddress().getCity()));
		} else {
			line += SEPARATOR;
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getCountry().getCode()));
		} else {
			line += SEPARATOR;
		}

		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += SEPARATOR
					+ getTextToExport((debtor.getCustomerBillingInfo().getBankInstitution()
							.getInternalIdCode()));
		} else {
			line += SEPARATOR;
		}
		// Same fallback order as the client rows without the client step: debtor billing info,
		// default business unit's bank, then defaultLaundryBank.
		BankInstitution laundryBank = null;
		if (debtor.getCustomerBillingInfo() != null) {
			laundryBank = debtor.getCustomerBillingInfo().getLaundryBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = debtor.getDefaultBU().getDefaultBankInstitution();
		}
		if (laundryBank == null) {
			laundryBank = defaultLaundryBank;
		}
		pdBankInstitution.loadInfo(trans, laundryBank);
		pdAddress.loadInfo(trans, laundryBank.getAddress());
		pdCountry.loadInfo(trans, laundryBank.getCountry());
		line += SEPARATOR + getTextToExport(laundryBank.getLaundryBankAccount());
		line += "" + SEPARATOR + debtor.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays();
		floatFormat.setMinimumFractionDigits(2);
		floatFormat.setMaximumFractionDigits(2);
		// Credit squeeze type 2 exports the billing info's percentage when above 0, else the
		// payment terms' discount; other types export zero.
		if (creditSqueezeType == 2) {
			if (debtor.getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
				line += SEPARATOR + floatFormat.format(debtor.getCustomerBillingInfo().getCreditSqueezePerc());
			} else {
				line += SEPARATOR
						+ floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms()
								.getPaymentDiscount());
			}
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		line += "" + SEPARATOR + debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays();
		if (creditSqueezeType == 2) {
			line += SEPARATOR
					+ floatFormat.format(debtor.getCustomerBillingInfo().getPaymentTerms()
							.getPaymentDiscount2());
		} else {
			line += SEPARATOR + floatFormat.format(0);
		}
		line += "" + SEPARATOR + debtor.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2();
		line += SEPARATOR + getTextToExport(debtor.getSalesArea().getResponsibleEmployee().getName());
		// The sales-area code column exists only in rows with rowInfo, so rows of the two layouts
		// differ in column count.
		if(rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + debtor.getSalesArea().getCode();
		}
		line += SEPARATOR + getTextToExport(debtor.getLegalName());
		line += SEPARATOR + getTextToExport(debtor.getExtraname1());
		line += SEPARATOR + getTextToExport(debtor.getExtraname2());
		line += SEPARATOR + getTextToExport(debtor.getFaxNo());
		line += SEPARATOR + getTextToExport(ABSUtil.substr(debtor.getEMail(), 40));
		// Any value other than 1 loads and exports the master account number plus the association
		// type; 1 writes two empty columns.
		if (debtor.getUseMasterAccount() != 1) {
			pdCustomer.loadInfo(trans, debtor.getMasterAccount());
			line += "" + SEPARATOR + debtor.getMasterAccount().getNumber();
			line += "" + SEPARATOR + debtor.getAssociationType();
		} else {
			line += SEPARATOR;
			line += SEPARATOR;
		}
		line += SEPARATOR + getTextToExport(debtor.getCustomerBillingInfo().getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIbanno());
		line += SEPARATOR + getTextToExport(laundryBank.getIdCode());
		line += SEPARATOR + getTextToExport(laundryBank.getDescription());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getStreet());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getCity());
		line += SEPARATOR + getTextToExport(laundryBank.getCountry().getCode());
		line += SEPARATOR + getTextToExport(laundryBank.getAddress().getZipCode());
		line += SEPARATOR + getTextToExport(laundryBank.getInternalIdCode());
		if(rowInfo != null && rowInfo.size() > 0) {
			line += SEPARATOR + getTextToExport(debtor.getCountry().getCode());
		}else{
			line += SEPARATOR + getTextToExport(debtor.getCountry().getDescription());
		}
		if (internalBusinessUnit == 1) {
			if (debtor.getInternalBU() != null) {
				if (debtor.getInternalBU().getCode() == null || debtor.getInternalBU().getCode().equals("")) {
					pdBusinessUnit.loadInfo(trans, debtor.getInternalBU());
				}
				line += SEPARATOR + getTextToExport(debtor.getInternalBU().getCode());
			} else {
				line += SEPARATOR;
			}
		}
		if(rowInfo != null && rowInfo.size() > 0) {
			StringBuilder lineSB = new StringBuilder();
			// All rowInfo entries except the last are appended, then the later of the debtor and
			// billing-info timestamps as "dd-MM-yyyy HH-mm-ss", then entry 19; with 20 entries,
			// entry 19 thus lands after the timestamp.
			for (int i = 0; i < rowInfo.size() - 1; i++) {
				lineSB.append(SEPARATOR);
				lineSB.append(rowInfo.get(i) == null ? "" : rowInfo.get(i));
			}
			line += lineSB.toString() + SEPARATOR + new SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(
							ABSUtil.getMaxTimestampAcceptNull(debtor.getTimestamp(), debtor.getCustomerBillingInfo().getTimestamp()));
			
			line += "" + SEPARATOR + (rowInfo.get(19) == null ? "" : rowInfo.get(19));
		}      
		return line;
	}

	/**
	 * Right-aligns a number in a fixed width by padding spaces on the left; longer values keep
	 * their leading characters, so 42 at width 6 gives "    42" and 12345678 gives "123456".
	 */
	private String formatLong(long value, int noOfChars) {
		String retValue = String.valueOf(value);
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0, noOfChars);
		}
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		return retValue;
	}

	/**
	 * Left-aligns text in a quoted fixed-width field: null becomes empty, double quotes become
	 * apostrophes, spaces pad on the right and longer text is cut; "Smith" at width 8 gives a
	 * quoted "Smith" followed by three spaces.
	 */
	private String formatString(String value, int noOfChars) {
		String retValue = "";
		if (value != null) {
			retValue = value;
		}
		retValue = retValue.replace('"', '\'');
		StringBuilder retValueSB = new StringBuilder();
		while (retValue.length() + retValueSB.length() < noOfChars) {
			retValueSB.append(" ");
		}
		retValue += retValueSB.toString();
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0, noOfChars);
		}
		return "\"" + retValue + "\"";
	}

	/**
	 * Right-aligns text like a number, unquoted: null becomes empty, double quotes become
	 * apostrophes, longer text is cut from the right and spaces pad on the left; "" at width 10
	 * gives ten spaces.
	 */
	private String formatStringAsNumber(String value, int noOfChars) {
		String retValue = "";
		if (value != null) {
			retValue = value;
		}
		retValue = retValue.replace('"', '\'');
		if (retValue.length() > noOfChars) {
			retValue = retValue.substring(0, noOfChars);
		}
		while (retValue.length() < noOfChars) {
			retValue = " " + retValue;
		}
		return retValue;
	}

	/**
	 * Delegates with width 0, so any value is cut to nothing and the result is just the two quote
	 * characters.
	 */
	private String formatString(String value) {
		return formatString(value, 0);
	}

	/**
	 * Builds one fixed-width, comma-separated client account row: debtor number, quoted name and
	 * address fields, codes, contact data, bank data, then a fixed run of empty and constant
	 * fields and the VAT number. The invoice address follows the client's send-invoice-to setting,
	 * and every field keeps its width whatever the data, so positions never shift.
	 */
	protected String getEXACTPwbDebtorAsString(Transaction trans, Client client, boolean exportLegacyCode)
			throws ServerArchipelException {
		String line;
		Customer debtor = client.getCustomer();
		ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(trans,
				client.getID());
		Address invoiceAddress = null;

		// Send-invoice-to 0 uses the customer's invoice address, 1 the contact person's address
		// when present, 2 the customer's address for residents and the delivery address for
		// private persons.
		if (client.getBillingInfo().getSendInvoiceTo() == 0) {
			invoiceAddress = client.getCustomer().getInvoiceAddress();
		}
		if (client.getBillingInfo().getSendInvoiceTo() == 1
				&& invoiceClientContactPerson != null && invoiceClientContactPerson.getAddress() != null) {
			invoiceAddress = invoiceClientContactPerson.getAddress();
		}
		if (client.getBillingInfo().getSendInvoiceTo() == 2) {
			if (client instanceof ClientResident) {
				invoiceAddress = client.getCustomer().getInvoiceAddress();
			}
			if (client instanceof ClientPrivatePerson) {
				invoiceAddress = ((ClientPrivatePerson) client).getDeliveryPoint().getDeliveryAddress();
			}
		}
		if (invoiceAddress != null) {
			pdAddress.loadInfo(trans, invoiceAddress);
		} else {
			invoiceAddress = new Address();
		}
		BankInstitution bank = null;
		// The bank comes from the debtor's billing info for send-invoice-to 0 and from the
		// client's billing info otherwise, the same rule as the bank account column below.
		if (client.getBillingInfo().getSendInvoiceTo() == 0) {
			if (debtor.getCustomerBillingInfo() != null) {
				bank = debtor.getCustomerBillingInfo().getBankInstitution();
			}
		} else {
			bank = client.getBillingInfo().getBankInstitution();
		}
		if (bank != null) {
			pdBankInstitution.loadInfo(trans, bank);
		}
		pdMarketSegment.loadInfo(trans, debtor.getMarketSegment());
		pdCountry.loadInfo(trans, debtor.getCountry());
		pdCurrency.loadInfo(trans, debtor.getCurrency());

		line = "";
		// Widths are fixed per position, e.g. debtor number 6, names and streets 30, zip code 8,
		// currency 3, phone and fax 15.
		line += formatLong(client.getBillingInfo().getDebtorNr(), 6);
		line += ',' + formatString(client.getName(), 30);
		line += ',' + formatString(invoiceAddress.getStreet(), 30);
		line += ',' + formatString(invoiceAddress.getStreet2(), 30);
		line += ',' + formatString(invoiceAddress.getZipCode() != null ? invoiceAddress.getZipCode() : "", 8);
		line += ',' + formatString(invoiceAddress.getCity(), 30);
		line += ',' + formatString(debtor.getCountry().getCode(), 3);
		line += ',' + formatString(client.getSearchName(), 6);
		line += ',' + formatString(debtor.getCurrency().getCode(), 3);
		line += ',' + formatString(client.getPhoneNumber(), 15);
		if (invoiceClientContactPerson != null) {
			line += ',' + formatString(invoiceClientContactPerson.getFax(), 15);
		} else {
			line += ',' + formatString(debtor.getFaxNo(), 15);
		}
		if (invoiceClientContactPerson != null) {
			line += ',' + formatString(invoiceClientContactPerson.getName(), 30);
		} else {
			line += ',' + formatString("", 30);
		}
		// Gender 1 exports "M", 2 exports "V", any other value "O".
		if (client.getGender() == 1) {
			line += ',' + formatString("M", 1);
		} else if (client.getGender() == 2) {
			line += ',' + formatString("V", 1);
		} else {
			line += ',' + formatString("O", 1);
		}
		// The empty and constant fields from here on hold their position in the fixed layout, so
		// they must stay in this order even though most carry no data.
		line += ',' + formatString("", 4);
		line += ',' + formatString("", 10);
		line += ',' + formatString("", 15);
		if (invoiceClientContactPerson != null) {
			line += ',' + formatString(invoiceClientContactPerson.getPhone(), 15);
		} else {
			line += ',' + formatString("", 15);
		}
		// The bank account is right-aligned in 10 characters; the debtor's account applies for
		// send-invoice-to 0, the client's otherwise.
		if (client.getBillingInfo().getSendInvoiceTo() == 0) {
			if (debtor.getCustomerBillingInfo() != null && debtor.getCustomerBillingInfo().getBankAccount() != null) {
				line += ',' + formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(), 10);
			} else {
				line += ',' + formatStringAsNumber("", 10);
			}
		} else {
			line += ',' + formatStringAsNumber(client.getBillingInfo().getBankAccount(), 10);
		}
		if (bank != null) {
			line += ',' + formatString(bank.getDescription(), 20);
		} else {
			line += ',' + formatString("", 20);
		}
		line += ',' + formatStringAsNumber("", 10);
		line += ',' + formatStringAsNumber("", 10);
		line += ',' + formatString("", 1);
		line += ',' + formatStringAsNumber("", 9);
		line += ',' + formatStringAsNumber("", 2);
		line += ',' + formatString("N", 1);
		line += ',' + formatString(debtor.getMarketSegment().getCode(), 2);
		line += ',' + formatStringAsNumber("", 6);
		// A constant numeric value is written right-aligned in an 11-character field; it fills its
		// width exactly.
		line += ',' + formatStringAsNumber("99999999.99", 11);
		line += ',' + formatString("", 1);
		line += ',' + formatString("", 2);
		line += ',' + formatString("N", 1);
		line += ',' + formatString("", 3);
		line += ',' + formatString("", 3);
		line += ',' + formatString("", 2);
		line += ',' + formatString("", 3);
		line += ',' + formatStringAsNumber("", 6);
		line += ',' + formatString("", 6);
		line += ',' + formatString("", 1);
		line += ',' + formatString("", 3);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatString("N", 1);
		line += ',' + formatString(debtor.getVatNumber(), 20);
		return line;
	}

	/**
	 * Builds the same fixed-width layout as getEXACTPwbDebtorAsString for an ordinary debtor,
	 * taking address, phone, fax and bank data from the debtor and its billing info. Gender is
	 * always "O", and the contact person's function code fills a field that stays empty for
	 * clients.
	 */
	protected String getEXACTDebtorAsString(Transaction trans, Debtor debtor, boolean exportLegacyCode)
			throws ServerArchipelException {
		String line;
		// The invoice address is read from the debtor's billing info and loaded before its fields
		// are formatted.
		pdAddress.loadInfo(trans, debtor.getCustomerBillingInfo().getInvoiceAddress());
		pdMarketSegment.loadInfo(trans, debtor.getMarketSegment());
		pdCountry.loadInfo(trans, debtor.getCountry());
		pdCurrency.loadInfo(trans, debtor.getCurrency());
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			pdBankInstitution.loadInfo(trans, debtor.getCustomerBillingInfo().getBankInstitution());
		}
		line = "";
		// With legacy codes on, the legacy number is right-aligned in the same 6-character field
		// as the customer number.
		if (exportLegacyCode) {
			line += (debtor.getLegacyCustomerNumber() == null ? formatLong(debtor.getNumber(), 6)
					: formatStringAsNumber(debtor.getLegacyCustomerNumber(), 6));
		} else {
			line += formatLong(debtor.getNumber(), 6);
		}
		line += ',' + formatString(debtor.getName(), 30);
		line += ',' + formatString(debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet(), 30);
		line += ',' + formatString(debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet2(), 30);
		line += ',' + formatString((debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode() != null ? debtor
				.getCustomerBillingInfo().getInvoiceAddress().getZipCode() : ""), 8);
		line += ',' + formatString(debtor.getCustomerBillingInfo().getInvoiceAddress().getCity(), 30);
		line += ',' + formatString(debtor.getCountry().getCode(), 3);
		line += ',' + formatString(debtor.getSearchName(), 6);
		line += ',' + formatString(debtor.getCurrency().getCode(), 3);
		line += ',' + formatString(debtor.getPhoneNo(), 15);
		line += ',' + formatString(debtor.getFaxNo(), 15);
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(trans, debtor.getID());
		if (invoiceContactPerson != null) {
			line += ',' + formatString(invoiceContactPerson.getName(), 30);
		} else {
			line += ',' + formatString("", 30);
		}
		line += ',' + formatString("O", 1);
		line += ',' + formatString("", 4);
		line += ',' + formatString("", 10);
		if (invoiceContactPerson != null) {
			line += ',' + formatString(invoiceContactPerson.getContactPersonFunction().getCode(), 15);
		} else {
			line += ',' + formatString("", 15);
		}
		if (invoiceContactPerson != null) {
			line += ',' + formatString(invoiceContactPerson.getPhone(), 15);
		} else {
			line += ',' + formatString("", 15);
		}
		if (debtor.getCustomerBillingInfo().getBankAccount() != null) {
			line += ',' + formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(), 10);
		} else {
			line += ',' + formatStringAsNumber("", 10);
		}
		if (debtor.getCustomerBillingInfo().getBankInstitution() != null) {
			line += ',' + formatString(debtor.getCustomerBillingInfo().getBankInstitution().getDescription(), 20);
		} else {
			line += ',' + formatString("", 20);
		}
		line += ',' + formatStringAsNumber("", 10);
		line += ',' + formatStringAsNumber("", 10);
		line += ',' + formatString("", 1);
		line += ',' + formatStringAsNumber("", 9);
		line += ',' + formatStringAsNumber("", 2);
		line += ',' + formatString("N", 1);
		line += ',' + formatString(debtor.getMarketSegment().getCode(), 2);
		line += ',' + formatStringAsNumber("", 6);
		line += ',' + formatStringAsNumber("99999999.99", 11);
		line += ',' + formatString("", 1);
		line += ',' + formatString("", 2);
		line += ',' + formatString("N", 1);
		line += ',' + formatString("", 3);
		line += ',' + formatString("", 3);
		line += ',' + formatString("", 2);
		line += ',' + formatString("", 3);
		line += ',' + formatStringAsNumber("", 6);
		line += ',' + formatString("", 6);
		line += ',' + formatString("", 1);
		line += ',' + formatString("", 3);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatStringAsNumber("", 11);
		line += ',' + formatString("N", 1);
		line += ',' + formatString(debtor.getVatNumber(), 20);
		return line;
	}

	/**
	 * Prepares free text for a separator-delimited column: null becomes empty and every SEPARATOR
	 * becomes REPLACE_SEPARATOR, so "A;B" is written as "A,B".
	 */
	private String getTextToExport(String originalText) {
		if (originalText == null) {
			return "";
		}
		return originalText.replace(SEPARATOR, REPLACE_SEPARATOR);
	}

	protected void showMessage(ProxyCallbackProgressListener proxyPL, ProcessLogFile fw, String message)
			throws ServerArchipelException {
		showMessage(proxyPL, fw, message, false);
	}

	/**
	 * Sends the message to the progress listener, as a warning when requested, and appends it to
	 * the log file; either target may be null and is then skipped, which lets processTransactions
	 * run without a listener.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, ProcessLogFile fw, String message,
			boolean warning) throws ServerArchipelException {
		if (proxyPL != null) {
			if (warning) {
				proxyPL.setWarningMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
		}
		if (fw != null) {
			fw.addMessageLine(message);
		}
	}

	/**
	 * Creates the gross amount from the lines.
	 */
	private double getHeaderAmountFromLines(Transaction trans, ArrayList lines, boolean isConsolidated) {
		ARTransLedgerAccounts atla;
		Iterator it1;
		double totalGross = 0;
		it1 = lines.iterator();

		while (it1.hasNext()) {
			atla = (ARTransLedgerAccounts) it1.next();
			boolean isVatLine = false;
			ArrayList exportInfo;
			// A failed tax-info lookup leaves exportInfo null, and the line is then left out of
			// the total entirely.
			try {
				exportInfo = pdARTransaction.getTaxInfo(trans, atla.getArtransaction().getID(),
						atla.getLedgerAccount().getID(), isConsolidated);
			} catch (Exception e) {
				exportInfo = null;
			}
			if (exportInfo != null && exportInfo.size() > 0) {
				// Entry 2 of the tax info is an Integer whose value above 0 marks a VAT line; VAT
				// lines are skipped because their tax is added from each base line's rate.
				if (((Integer) exportInfo.get(2)).intValue() > 0) {
					isVatLine = true;
				}
			}
			if (exportInfo != null && !isVatLine) {
				double lineAmount = atla.getAmount();
				double taxRate = 0;
				double vatAmount = 0;
				double grossAmountPerLine = 0;
				try {
					// Entry 1 holds the rate as a Double; an empty or malformed list throws here
					// and the line counts with zero VAT, e.g. 100 at rate 21 adds 121, at no rate
					// 100.
					taxRate = (Double) exportInfo.get(1);
					vatAmount = (atla.getAmount() * taxRate / 100);
				} catch (Exception e) {
					vatAmount = 0;
				}
				// Each part is rounded to two decimals before summing: 33.33 at 21% adds 33.33 +
				// 7.0 = 40.33.
				grossAmountPerLine = ABSUtil.round(lineAmount, 2) + ABSUtil.round(vatAmount, 2);
				totalGross += grossAmountPerLine;
			}
		}
		return totalGross;
	}

	/**
	 * Set at the start of each exportTransactionsExact run from BOOKKEEPINGSYSTEM == 9; it selects
	 * online line writing and makes formatDate use a four-digit year.
	 */
	private boolean isExactOnline;

	/**
	 * @param arTransactions
	 *            - do not modify this array list in this method
	 */
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		// Writes a header and ledger lines per transaction to FINEXPORTFILENAME and, for
		// exportAccount 1 or 2, fixed-width debtor and client rows to FINEXPACCFILENAME. Unlike
		// the Fibu export, all status changes share one transaction, committed in the finally
		// block on every exit; children of consolidated invoices are written only through their
		// parent, and parents with unprocessed children are held back.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		Transaction trans = null;
		String exportDir = getStringSystemSetting("FINEXPORTDIRECTORY");
		String exportFile = getStringSystemSetting("FINEXPORTFILENAME");
		String exportAccFileName = getStringSystemSetting("FINEXPACCFILENAME");
		boolean exportLegacyCode = getBooleanSystemSetting("FINEXPORTLEGACYCODE");
		// EXPORTVAT decides whether VAT lines are exported as lines of their own or folded into
		// the header amount and per-line VAT values.
		boolean bExportVat = getBooleanSystemSetting("EXPORTVAT");
		ProcessLogFile exportFileLog = new ProcessLogFile(this, exportDir, exportFile);
		ProcessLogFile logFile = new ProcessLogFile(this, "ExportInvoices");
		ProcessLogFile exportAccFile = null;
		boolean hasNotExportedChilds = false;
		boolean hasConsolidatedInvoices = false;
		ArrayList notExportedChilds = new ArrayList();
		ArrayList notExportedConsTrans = new ArrayList();
		ProcessLogFile._access$100(logFile);
		Iterator it, it1, itC, itC1;
		ARTransaction at;

		int lineNumber;

		Debtor billToCustomer;
		double amtLines;

		double totalGross = 0, totalVAT = 0, totalNet = 0;

		boolean isConsolidated = false;
		int decimals;
		try {
			isExactOnline = getIntSystemSetting("BOOKKEEPINGSYSTEM") == 9;
			trans = TransactionManager.getInstance().getTransaction(session);
			if (exportAccount == 0) {
				proxyPL.setNoOfUnitsBar(1);
			} else {
				if (usePWB) {
					proxyPL.setNoOfUnitsBar(3);
				} else {
					proxyPL.setNoOfUnitsBar(2);
				}
			}
			ArrayList accounts = new ArrayList();
			ArrayList clients = new ArrayList();
			proxyPL.setNoOfSubunitsBar(arTransactions.size());
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString("Started_at") + ABSUtil.getDateTime());
			proxyPL.setMessage(
					"----------------------------------------------------------------------");
			proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"), 12)
					+ ABSUtil.LeftPad(res.getString("Date"), 12) + ABSUtil.LeftPad(res.getString("Customer_1"), 12)
					+ ABSUtil.LeftPad(res.getString("Gross_Amount"), 12)
					+ ABSUtil.LeftPad(res.getString("VAT_Amount"), 12)
					+ ABSUtil.LeftPad(res.getString("Net_amount"), 12));
			ProcessLogFile._access$000(exportFileLog);
			ArrayList allChilds = new ArrayList();
			ArrayList childs = null, lines;
			ARTransLedgerAccounts atla;
			ExportExact exportLine;
			boolean isCustTaxable;
			for (it = arTransactions.iterator(); it.hasNext();) {
				at = (ARTransaction) it.next();
				pdARTransaction.load(trans, at);
				if (at.getInvoiceHeader() != null) {
					pdInvoiceHeader.loadInfo(trans, at.getInvoiceHeader());
				}
				// Totals and stored amounts in this export are always rounded to two decimals,
				// whatever the currency.
				decimals = 2;
				lines = new ArrayList();
				childs = null;
				isConsolidated = false;
				// Any transaction with a parent link counts as consolidated: children are noted
				// and skipped, parents load all children (-1) and children queried with 0.
				if (at.getParentARTransaction() != null) {
					isConsolidated = true;
					if (at.getParentARTransaction().getID() != at.getID()) {
						notExportedChilds.add(Long.valueOf(at.getID()));
						continue;
					}
					childs = pdARTransaction.getAllChildTransactions(trans, at.getID(), -1);
					ArrayList notProcessedChilds = pdARTransaction.getAllChildTransactions(trans, at.getID(), 0);
					if (notProcessedChilds == null) {
						notProcessedChilds = new ArrayList();
					}
					if (childs == null) {
						childs = new ArrayList();
					}
					allChilds.addAll(childs);
					// If any child query with 0 returns rows, the parent is skipped for this run
					// and listed as a warning after the loop.
					if (notProcessedChilds.size() > 0) {
						notExportedConsTrans.add(at);
						continue;
					}

					lines = pdARTransLedgerAccounts.loadAllForConsolidatedInvoice(trans, at.getID());
					hasConsolidatedInvoices = true;
				} else {
					isConsolidated = false;
					lines = pdARTransLedgerAccounts.loadAll(trans, at.getID());
				}
				// Taxability is taken from the delivery customer; a failed load is logged and
				// treated as not taxable.
				isCustTaxable = false;
				try {
					Customer cust = new Customer(at.getDelToCustomerLink().getID());
					pdCustomer.loadInfo(trans, cust);
					isCustTaxable = cust.isTaxable();
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}
				// With EXPORTVAT on, the header carries the transaction amount; off, it carries
				// the sum of base lines plus their VAT for taxable customers and 0 for others.
				amtLines = at.getAmount();
				if (!bExportVat) {
					if (isCustTaxable) {
						amtLines = getHeaderAmountFromLines(trans, lines, isConsolidated);
					} else {
						amtLines = 0;
					}
				}
				// process the header line
				exportLine = new ExportExact(isExactOnline);
				processHeader(at, exportLine, period, amtLines, isExactOnline);
				// ExportExact writes the online or classic line format, matching the flag it was
				// built with.
				exportFileLog.addMessageLine(isExactOnline ? exportLine.writeLineOnline(bExportVat) : exportLine.writeLine());

				// The header has line number 0; ledger lines count from 1 and only written lines
				// advance the count, so numbering stays gapless when VAT lines are skipped.
				lineNumber = 1;

				if (exportAccount == 2) {
					billToCustomer = new Debtor(at.getBillToCustomerLinK().getID());
					billToCustomer.setCustomerBillingInfo(new CustomerBillingInfo(billToCustomer.getID()));
					pdCustomer.loadInfo(trans, billToCustomer);
					try {
						pdCustomerBillingInfo.loadInfo(trans, billToCustomer.getCustomerBillingInfo());
					} catch (NoDataFoundException ee) {
						showMessage(proxyPL, logFile, res.getString("Debtor") + " " + billToCustomer.getNumber() + " "
								+ billToCustomer.getName() + " " + res.getString("msgNoBillingInfo"));
						ExceptionHandlerServer.handle(ee);
					}
					if (!accounts.contains(billToCustomer)) {
						accounts.add(billToCustomer);
					}
				}
				// Clients are collected through the …Fibu lookup and only when it returns exactly
				// one entry, the same rule as in the Fibu export.
				if (usePWB && exportAccount == 2) {
					if (at.getClientLink() != null) {
						ArrayList list = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu(trans,
								at.getClientLink().getID());
						if (list != null && list.size() == 1) {
							Client client = (Client) list.get(0);
							if (client != null) {
								if (!clients.contains(client)) {
									clients.add(client);
								}
							}
						}
					}
				}

				for (it1 = lines.iterator(); it1.hasNext();) {
					atla = (ARTransLedgerAccounts) it1.next();
					exportLine = new ExportExact(isExactOnline);
					boolean isVatLine = false;
					ArrayList exportInfo = pdARTransaction.getTaxInfo(trans, atla.getArtransaction().getID(),
							atla.getLedgerAccount().getID(), isConsolidated);
					// VAT lines are skipped only when EXPORTVAT is off, because their tax is then
					// already part of the header amount and the base lines' VAT values.
					if (!bExportVat && exportInfo != null && exportInfo.size() > 0) {
						if (((Integer) exportInfo.get(2)).intValue() > 0) {
							isVatLine = true;
						}
					}
					if (!isVatLine) {
						processLine(at, atla, exportLine, period, lineNumber, trans, bExportVat, at.getCurrency(),
								exportInfo, isCustTaxable, isExactOnline);
						exportFileLog.addMessageLine(isExactOnline ? exportLine.writeLineOnline(bExportVat) : exportLine.writeLine());
						lineNumber++;
					}
				}
				// The parent and every child get export status 2 in the same transaction, so the
				// children are never exported again on their own.
				at.setExportStatus(2);
				pdARTransaction.store(trans, at);
				if (at.getParentARTransaction() != null && at.getParentARTransaction().getID() == at.getID()) {
					if (childs == null) {
						childs = new ArrayList();
					}
					ARTransaction child;
					for (itC = childs.iterator(); itC.hasNext();) {
						child = (ARTransaction) itC.next();
						child.setExportStatus(2);
						pdARTransaction.store(trans, child);
					}
				}
				// The rounded amount is set on the transaction object itself, and the tax amount
				// is recomputed at the same two decimals.
				at.setAmount(ABSUtil.round(at.getAmount(), decimals));
				at.setTaxAmount(ABSUtil.round(pdARTransaction.getTaxAmount(trans, at), decimals));
				double gross = at.getAmount();
				double vat = at.getTaxAmount();
				double net = ABSUtil.round(gross - vat, 6);
				Date arTransactionDate = at.getArtransactionDate();
				if (at.getInvoiceHeader() != null) {
					arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
				}
				ProcessLogFile._access$200(logFile, at.getInvoiceNumber(), arTransactionDate,
						at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
				proxyPL.setMessage(ABSUtil.LeftPad(at.getInvoiceNumber() + "", 12)
						+ ABSUtil.LeftPad(arTransactionDate.toString(), 12)
						+ ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "", 12)
						+ ABSUtil.LeftPad(gross + "", 12) + ABSUtil.LeftPad(vat + "", 12)
						+ ABSUtil.LeftPad(net + "", 12));
				totalGross += gross;
				totalVAT += vat;
				totalNet += net;
				proxyPL.incrementSubUnitsBar();
			}
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			showMessage(proxyPL, logFile,
					ABSUtil.rightPad(res.getString("Total_"), 36, SPACE) + ABSUtil.LeftPad(totalGross + "", 12)
							+ ABSUtil.LeftPad(totalVAT + "", 12) + ABSUtil.LeftPad(totalNet + "", 12));
			proxyPL.incrementBar();
			if (notExportedConsTrans != null && notExportedConsTrans.size() > 0) {
				showMessage(proxyPL, logFile, "\r\n");
				showMessage(proxyPL, logFile, res.getString("msgNotProcessedChilds"), true);
				for (itC = notExportedConsTrans.iterator(); itC.hasNext();) {
					ARTransaction cons = (ARTransaction) itC.next();
					showMessage(proxyPL, logFile, "    " + cons.getInvoiceNumber(), true);
				}
			}
			boolean found;
			// Drops each skipped child that belongs to an exported or held-back consolidated
			// invoice; the remaining ones have no parent among this run's transactions and trigger
			// a warning.
			for (itC = notExportedChilds.iterator(), hasNotExportedChilds = false; itC.hasNext()
					&& !hasNotExportedChilds;) {
				long childID = ((Long) itC.next()).longValue();
				found = false;
				for (itC1 = allChilds.iterator(); itC1.hasNext() && !found;) {
					ARTransaction arT = (ARTransaction) itC1.next();
					if (arT.getID() == childID) {
						found = true;
					}
				}
				if (found) {
					itC.remove();
				}
			}
			hasNotExportedChilds = notExportedChilds != null && notExportedChilds.size() > 0;
			if (hasNotExportedChilds) {
				showMessage(proxyPL, logFile, "\r\n");
				showMessage(proxyPL, logFile, res.getString("msgNotExportedChilds"), true);
				showMessage(proxyPL, logFile, "\r\n");
			}
			// Returning here still runs the finally block, which commits the status changes and
			// ends the files.
			if (exportAccount == 0) {
				return;
			}
			if (exportAccount == 1) {
				accounts = pdCustomer.getAllDebtors(trans);
				if (usePWB) {
					clients = pdClientBillingInfo.getAllDebtorsForBookkeeppingFibu(trans, -1);
				}
			}
			exportAccFile = new ProcessLogFile(this, exportDir, exportAccFileName);
			ProcessLogFile._access$000(exportAccFile);
			showMessage(proxyPL, logFile, "");
			showMessage(proxyPL, logFile, res.getString("Export_Accounts1"));
			showMessage(proxyPL, logFile, res.getString("Started_at") + ABSUtil.getDateTime());
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			showMessage(proxyPL, logFile,
					ABSUtil.LeftPad(res.getString("Number1_"), 12) + "    " + res.getString("Debtor_Name"));
			showMessage(proxyPL, logFile,
					"------------------------------------------------------------------------");
			Debtor debtor;
			String line;
			it = accounts.iterator();
			proxyPL.setNoOfSubunitsBar(accounts.size());
			while (it.hasNext()) {
				debtor = (Debtor) it.next();
				if (exportAccount == 1) {
					debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
					pdCustomer.loadInfo(trans, debtor);
					try {
						pdCustomerBillingInfo.loadInfo(trans, debtor.getCustomerBillingInfo());
					} catch (NoDataFoundException ee) {
						showMessage(proxyPL, logFile, res.getString("Debtor") + " " + debtor.getNumber() + " "
								+ debtor.getName() + " " + res.getString("msgNoBillingInfo"));
						ExceptionHandlerServer.handle(ee);
					}
				}
				line = getEXACTDebtorAsString(trans, debtor, exportLegacyCode);
				exportAccFile.addMessageLine(line);
				showMessage(proxyPL, logFile, ABSUtil.LeftPad(debtor.getNumber() + "", 12) + "    " + debtor.getName());
				proxyPL.incrementSubUnitsBar();
				it.remove();
			}
			proxyPL.incrementBar();
			if (usePWB) {
				if (clients == null) {
					clients = new ArrayList();
				}
				Client client;
				it = clients.iterator();
				proxyPL.setNoOfSubunitsBar(clients.size());
				while (it.hasNext()) {
					client = (Client) it.next();
					line = getEXACTPwbDebtorAsString(trans, client, exportLegacyCode);
					exportAccFile.addMessageLine(line);
					showMessage(proxyPL, logFile,
							ABSUtil.LeftPad(client.getBillingInfo().getDebtorNr() + "", 12) + "    " + client.getName());
					proxyPL.incrementSubUnitsBar();
					it.remove();
				}
				proxyPL.incrementBar();
			}
			showMessage(proxyPL, logFile, res.getString("Finished_at_") + ABSUtil.getDateTime());
		} catch (ProcessCancelledException pce) {
			if (trans != null) {
				trans.rollback();
			}
			return;
		} catch (ServerArchipelException ex) {
			if (trans != null) {
				trans.rollback();
			}
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getOriginalMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			return;
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage3") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export EXACT");
			return;
		} finally {
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
			exportFileLog.end();
			if (exportAccFile != null) {
				exportAccFile.end();
			}
			proxyPL.endProcess(session);
			logFile.end();

		}

	}

	/**
	 * Runs processTransaction on each transaction and, when the resulting total matches the
	 * transaction amount (or the transaction is a consolidated parent), sets export status 1,
	 * stores it and commits at once; otherwise it rolls back that transaction's work and reports
	 * its number. Totals go to the listener and to a log file, and the listener may be null.
	 */
	public void processTransactions(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList arTransactions)
			throws Exception {
		ProcessLogFile log = new ProcessLogFile(this, res.getString("ProcessInvoices"));
		double totalGross = 0, totalVAT = 0, totalNet = 0;

		try {
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(arTransactions.size());
				proxyPL.setMessage(res.getString(" proxyPL_Message2"));
				proxyPL.setMessage(res.getString("Started_at") + ABSUtil.getDateTime());
				proxyPL.setMessage(
						"----------------------------------------------------------------------");
				proxyPL.setMessage(ABSUtil.LeftPad(res.getString("Invoice"), 12)
						+ ABSUtil.LeftPad(res.getString("Date"), 12) + ABSUtil.LeftPad(res.getString("Customer_1"), 12)
						+ ABSUtil.LeftPad(res.getString("Gross_Amount"), 12)
						+ ABSUtil.LeftPad(res.getString("VAT_Amount"), 12)
						+ ABSUtil.LeftPad(res.getString("Net_amount"), 12));
			}
			ProcessLogFile._access$100(log);
			ARTransaction at;
			boolean processAR;
			Iterator it = arTransactions.iterator();
			double totalValue;
			String strLine = "";
			while (it.hasNext()) {
				at = (ARTransaction) it.next();
				pdARTransaction.load(trans, at);
				// The returned total is compared with the stored amount below; the data changes it
				// makes are kept only when that check passes.
				totalValue = pdARTransaction.processTransaction(trans, at);
				processAR = true;
				// A consolidated parent is accepted regardless of its total, since its amount
				// covers its children.
				if (at.getParentARTransaction() != null && at.getParentARTransaction().getID() == at.getID()) {
					processAR = true;
				} else {
					// Comparison at 6 decimals ignores floating noise: 121.0000001 against 121.0
					// is accepted, 121.01 against 121.0 is rejected.
					processAR = ABSUtil.round(totalValue, 6) == ABSUtil.round(at.getAmount(), 6);
				}

				if (processAR) {
					at.setExportStatus(1);
					pdARTransaction.store(trans, at);
					// Committing per transaction means a later rollback or failure does not undo
					// transactions already accepted.
					trans.commit();
					double gross = ABSUtil.round(at.getAmount(), at.getCurrency().getInvoiceAmountDecimals());
					double vat = ABSUtil.round(at.getTaxAmount(), at.getCurrency().getInvoiceAmountDecimals());
					double net = ABSUtil.round(gross - vat, 6);
					strLine = ABSUtil.LeftPad(at.getInvoiceNumber() + "", 12)
							+ ABSUtil.LeftPad(at.getArtransactionDate().toString(), 12)
							+ ABSUtil.LeftPad(at.getBillToCustomerLinK().getCustomerNumber() + "", 12)
							+ ABSUtil.LeftPad(gross + "", 12) + ABSUtil.LeftPad(vat + "", 12)
							+ ABSUtil.LeftPad(net + "", 12);
					if (proxyPL != null) {
						proxyPL.setMessage(strLine);
					}
					ProcessLogFile._access$200(log, at.getInvoiceNumber(), at.getArtransactionDate(),
							at.getBillToCustomerLinK().getCustomerNumber(), gross, vat, net);
					totalGross += gross;
					totalVAT += vat;
					totalNet += net;
				} else {
					// Rollback undoes only the current transaction's processing, since every
					// accepted one was committed before.
					trans.rollback();
					if (proxyPL != null) {
						proxyPL.setMessage(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
					}
					log.addMessageLine(at.getInvoiceNumber() + res.getString(" proxyPL_Message3"));
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			showMessage(proxyPL, log,
					"------------------------------------------------------------------------");
			totalGross = ABSUtil.round(totalGross, 6);
			totalVAT = ABSUtil.round(totalVAT, 6);
			totalNet = ABSUtil.round(totalNet, 6);
			showMessage(proxyPL, log,
					ABSUtil.rightPad(res.getString("Total_"), 36, SPACE) + ABSUtil.LeftPad(totalGross + "", 12)
							+ ABSUtil.LeftPad(totalVAT + "", 12) + ABSUtil.LeftPad(totalNet + "", 12));
		} catch (ProcessCancelledException pce) {
			if (trans != null) {
				trans.rollback();
			}
			return;
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			// Runs on every exit, so the log gets a totals line even after cancellation or an
			// error.
			log.addMessageLine(ABSUtil.LeftPad(res.getString("Total_"), 36) + ABSUtil.LeftPad(totalGross + "", 12)
					+ ABSUtil.LeftPad(totalVAT + "", 12) + ABSUtil.LeftPad(totalNet + "", 12));
			log.end();
		}
	}

	/**
	 * Fills the header ExportExact line of a transaction: line number 0, booking type "V", journal
	 * of the plant's country, period, two-digit financial year, invoice number, description, date,
	 * debtor number and amount. Currency and VAT fields depend on the ZEM and EDE flags, and VAT
	 * code and amount are always zero on the header.
	 */
	private void processHeader(ARTransaction at, ExportExact exportLine, int period, double amountLines,
			boolean isExactOnline) throws Exception {

		exportLine.lineNumber = 0;
		exportLine.typeOfBooking = "V";
		exportLine.journal = session.getCurrentBusinessUnit().getPlant().getCountry().getJournalCode();
		exportLine.period = String.valueOf(period);
		String year = String.valueOf(ABSUtil.getYearNumber(at.getArtransactionDate()));
		// Keeps the last two digits of the four-digit year of the transaction date.
		exportLine.financialYear = year.substring(year.length() - 2);
		exportLine.bookingTransaction = String.valueOf(at.getInvoiceNumber());
		
		// The classic format pads the delivery customer number to 6 with ABSUtil.LeftPad, the
		// online format writes it unpadded.
		if(!isExactOnline){
			exportLine.description = ABSUtil.LeftPad(
					String.valueOf(at.getDelToCustomerLink().getCustomerNumber()), 6)
					+ " " + at.getDelToCustomerLink().getName();
		}else{
			exportLine.description = String.valueOf(at.getDelToCustomerLink().getCustomerNumber()) + " " + at.getDelToCustomerLink().getName();
		}
	
		Date arTransactionDate = at.getArtransactionDate();
		if (at.getInvoiceHeader() != null) {
			arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
		}
		exportLine.date = formatDate(arTransactionDate);
		// The header has no ledger account, so a single space fills that field.
		exportLine.ledgerAccNr = " ";
		// The client's billing-info debtor number is used when it is non-zero and not negative;
		// -999 or a failed load falls back to the bill-to customer number.
		long debtorNr = -1;
		if (at.getClientLink() != null) {
			try {
				ClientBillingInfo atClientBI = new ClientBillingInfo(at.getClientLink().getID());
				pdClientBillingInfo.load(atClientBI);
				if (atClientBI.getDebtorNr() != 0) {
					debtorNr = atClientBI.getDebtorNr();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		if (debtorNr >= 0) {
			exportLine.debtorNr = Long.valueOf(debtorNr).toString();
		} else {
			exportLine.debtorNr = String.valueOf(at.getBillToCustomerLinK().getCustomerNumber());
		}

		exportLine.creditor = null;

		exportLine.invoiceNr = null;
		exportLine.amount = amountLines;
		// ZEM leaves the currency flag empty; others mark "J" when the transaction currency
		// differs from the plant country's default currency and "N" otherwise.
		if (isZem){
			exportLine.processInCurrency = "";
		} else {
			if (session.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency().getID() != at
					.getCurrency().getID()) {
				exportLine.processInCurrency = "J";
			} else {
				exportLine.processInCurrency = "N";
			}
		}
		// EDE exports no currency code and no rate; others export the transaction currency's code
		// and exchange rate.
		if (isEDE){
			exportLine.currencyCode = "";
			exportLine.currencyRate = null;
		} else {
			exportLine.currencyCode = at.getCurrency().getCode();
			exportLine.currencyRate = at.getCurrency().getExchangeRate();
		}
		exportLine.vatCode = "0";
		if (isZem || isEDE){
			exportLine.vatAmount = Double.valueOf("0");
		} else {
			exportLine.vatAmount = Double.valueOf("0");
		}

	}

	/**
	 * Fills a ledger ExportExact line like processHeader, with the ledger account number, the line
	 * amount and a description that adds the header client's number and name when present, then
	 * sets VAT code and amount. Tax info entries are 0 export code, 1 rate and 2 VAT-line marker;
	 * returns true when a tax-code branch ran.
	 */
	private boolean processLine(ARTransaction at, ARTransLedgerAccounts atLedgerAcc, ExportExact exportLine,
			int period, int lineNumber, Transaction trans, boolean bExportVat, Currency arCurrency, ArrayList exportInfo,
			boolean isCustTaxable, boolean isExactOnline) throws Exception {

		boolean bIsTax = false;
		exportLine.lineNumber = lineNumber;
		exportLine.typeOfBooking = "V";
		exportLine.journal = session.getCurrentBusinessUnit().getPlant().getCountry().getJournalCode();
		exportLine.period = String.valueOf(period);
		String year = String.valueOf(ABSUtil.getYearNumber(at.getArtransactionDate()));
		exportLine.financialYear = year.substring(year.length() - 2);
		exportLine.bookingTransaction = String.valueOf(at.getInvoiceNumber());
		
		if(!isExactOnline){
			exportLine.description = ABSUtil.LeftPad(String.valueOf(at.getDelToCustomerLink().getCustomerNumber()), 6)
					+ " " + at.getDelToCustomerLink().getName()
					+ ((at.getInvoiceHeader() != null && at.getInvoiceHeader().getInvoiceHeaderClient() != null) ? 
									(" " + ABSUtil.LeftPad(String.valueOf(at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getClientNumber()), 6) + " " + at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getName())
							: "");
		}else{
			exportLine.description = String.valueOf(at.getDelToCustomerLink().getCustomerNumber()) + " " + at.getDelToCustomerLink().getName()
					+ ((at.getInvoiceHeader() != null && at.getInvoiceHeader().getInvoiceHeaderClient() != null) ? 
									(" " + ABSUtil.LeftPad(String.valueOf(at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getClientNumber()), 6) + " " + at.getInvoiceHeader().getInvoiceHeaderClient().getClient().getName())
							: "");
		}
		Date arTransactionDate = at.getArtransactionDate();
		if (at.getInvoiceHeader() != null) {
			arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
		}
		exportLine.date = formatDate(arTransactionDate);

		exportLine.ledgerAccNr = String.valueOf(atLedgerAcc.getLedgerAccount().getAccountNumber());

		long debtorNr = -1;
		if (at.getClientLink() != null) {
			try {
				ClientBillingInfo atClientBI = new ClientBillingInfo(at.getClientLink().getID());
				pdClientBillingInfo.load(atClientBI);
				if (atClientBI.getDebtorNr() != 0) {
					debtorNr = atClientBI.getDebtorNr();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		if (debtorNr >= 0) {
			exportLine.debtorNr = Long.valueOf(debtorNr).toString();
		} else {
			exportLine.debtorNr = String.valueOf(at.getBillToCustomerLinK().getCustomerNumber());
		}

		exportLine.amount = atLedgerAcc.getAmount();
		if (isEDE){
			exportLine.currencyCode = "";
			exportLine.currencyRate = null;
		} else {
			exportLine.currencyCode = arCurrency.getCode();
			exportLine.currencyRate = arCurrency.getExchangeRate();
		}
		boolean isVATLine = false;
		if (exportInfo != null && exportInfo.size() > 0) {
			if (((Integer) exportInfo.get(2)).intValue() > 0) {
				isVATLine = true;
			}
		}

		String exportCodeTax = null;
		String taxGroupId = null;
		double taxRate = 0;
		// With EXPORTVAT on, RAS takes the VAT code from the ledger account's tax group and the
		// line amount as VAT amount for taxable customers; everyone else takes the tax info's
		// code, set only on VAT lines.
		if (bExportVat){
			if (isRAS && isCustTaxable && atLedgerAcc.getLedgerAccount().getTaxGroup() != null) {
				taxGroupId =String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getID());
				if ((taxGroupId != null) && (!"".equals(taxGroupId))) {
					try {
						exportLine.vatCode = String.valueOf(atLedgerAcc.getLedgerAccount().getTaxGroup().getExportCode());
						exportLine.vatAmount = atLedgerAcc.getAmount();
					} catch (Exception e) {
						exportLine.vatCode = "0";
						exportLine.vatAmount = Double.valueOf("0");
					}
					bIsTax = true;
				} else {
					exportLine.vatCode = "0";
					exportLine.vatAmount = Double.valueOf("0");
				}
			} else {
				// Tax info with fewer than two entries counts as code "0" and rate 0.
				if (exportInfo != null && exportInfo.size() > 1) {
					exportCodeTax = (String) exportInfo.get(0);
					taxRate = (Double) exportInfo.get(1);
				} else {
					exportCodeTax = "0";
					taxRate = 0;
				}
				if (exportCodeTax != null && isCustTaxable) {
					try {
						if (isVATLine) {
							exportLine.vatCode = exportCodeTax;
						} else {
							exportLine.vatCode = "0";
						}
					} catch (Exception e) {
						exportLine.vatCode = "0";
						ExceptionHandlerServer.handleWithLogOnly(e,
								(res.getString("Line") + lineNumber + res.getString("for_booking")
										+ exportLine.bookingTransaction) + res.getString("_VAT_code") + exportCodeTax
										+ res.getString("is_not_numeric_format"));
					}
					// ZEM and EDE always export zero VAT; others export the line amount as VAT on
					// VAT lines and zero on base lines.
					if (isZem || isEDE) {
						exportLine.vatAmount = Double.valueOf("0");
					} else {
						if (isVATLine) {
							exportLine.vatAmount = atLedgerAcc.getAmount();
						} else {
							exportLine.vatAmount = Double.valueOf("0");
						}
					}
					bIsTax = true;
				} else {
					exportLine.vatCode = "0";
					exportLine.vatAmount = Double.valueOf("0");
				}
			}
		} else {   //export vat is false
			// With EXPORTVAT off, a VAT line leaves VAT code and amount as already set on the
			// line; base lines compute VAT from the rate.
			if (exportInfo != null && isVATLine) {
				exportCodeTax = null;
			} else if (exportInfo != null && exportInfo.size() > 0) {
				exportCodeTax = (String) exportInfo.get(0);
				taxRate = (Double) exportInfo.get(1);
			} else {
				exportCodeTax = "0";
				taxRate = 0;
			}
			if (exportCodeTax != null) {
				if (isCustTaxable) {
					try {
						exportLine.vatCode = exportCodeTax;
						// VAT is amount times rate over 100, rounded to two decimals: 100 at 21
						// gives 21.0, 33.33 at 21 gives 7.0.
						double vatAmount = atLedgerAcc.getAmount() * taxRate / 100;
						vatAmount = ABSUtil.round(vatAmount, 2);
						if (isZem || isEDE) {
							exportLine.vatAmount = Double.valueOf("0");
						} else {
							exportLine.vatAmount = vatAmount;
						}

					} catch (Exception e) {
						exportLine.vatCode = null;
						ExceptionHandlerServer.handleWithLogOnly(e,
								(res.getString("Line") + lineNumber + res.getString("for_booking")
										+ exportLine.bookingTransaction) + res.getString("_VAT_code") + exportCodeTax
										+ res.getString("is_not_numeric_format1"));
					}
				} else {   //customer is not taxable
					exportLine.vatCode = "0";
					exportLine.vatAmount = Double.valueOf("0");
				}
			}
		}
		// EDE always exports VAT code "0", overriding every branch above.
		if (isEDE) {
			exportLine.vatCode = "0";
		}

		return bIsTax;
	}

	/**
	 * Reports a failed lookup through the exception handler with a localized message and returns
	 * null, so callers receive null file names or directories instead of an exception.
	 */
	protected String getStringSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),
					settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Export_Invoices"),
					res.getString("Error_getting1") + ' ' + settingName + ' ' + res.getString("systemsetting"), false,
					true, session, null);
			return null;
		}
	}

	/**
	 * On failure reports like getStringSystemSetting and returns false.
	 */
	protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
					settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Export_Invoices"),
					res.getString("Error_getting1") + ' ' + settingName + ' ' + res.getString("systemsetting"), false,
					true, session, null);
			return false;
		}
	}

	/**
	 * On failure reports like getStringSystemSetting and returns 0, so flags such as
	 * creditSqueezeType and internalBusinessUnit then take their zero behaviour.
	 */
	protected int getIntSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Export_Invoices"),
					res.getString("Error_getting1") + ' ' + settingName + ' ' + res.getString("systemsetting"), false,
					true, session, null);
			return 0;
		}
	}
	
	/**
	 * Chooses a four-digit year for online runs and a two-digit one otherwise, reading the
	 * isExactOnline field set by exportTransactionsExact.
	 */
	private String formatDate(Date date) {
		if (isExactOnline) {
			return formatDate(date, 4);
		}
		return formatDate(date, 2);
	}
	
	/**
	 * Builds day, month and year without separators, day and month zero-padded to two digits and
	 * the year cut to its last yearLength digits; day 5 of month 3 starts with "0503".
	 */
	private String formatDate(Date date, int yearLength) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		while (day.length() < 2) {
			day = "0" + day;
		}
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		while (month.length() < 2) {
			month = "0" + month;
		}
		String year = String.valueOf(cal.get(Calendar.YEAR));
		year = year.substring(year.length() - yearLength);
		return day + month + year;
	}

	/**
	 * Static access to an instance's resource bundle for callers holding only a BookkeepingSystem
	 * reference.
	 */
	static ABSResourceBundle access$300(BookkeepingSystem bookkeepingSystem) {
		return bookkeepingSystem.res;
	}
}
