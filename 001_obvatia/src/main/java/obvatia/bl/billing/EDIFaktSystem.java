/*
 * Exports invoices into several electronic invoice file layouts: a tagged record file per invoice
 * (HEAD, INV, INV_LIN records), a pipe-separated header and line file pair, fixed-width record
 * sets consolidated per debtor with residual-value invoices and a condensed summary, a single
 * fixed-width line per invoice line, and UN/EDIFACT INVOIC interchanges. The constructor reads the
 * plant settings once. Each public export then loads the business unit and plant, asks the pd*
 * data objects for invoices and lines, turns them into padded strings with formatString and the
 * ABSUtil helpers, and writes them through writers opened in the configured charset. Several
 * fields carry state between calls: businessUnit, invoiceLineTypes, ediGeneralInvNo,
 * lastResValueDebtorID and the EDIFACT segment counter. retrieveInvoiceLineTypes and the
 * businessUnit load must run before any EAN lookup, because getEANNumberAndNANNumber and
 * calculateEANNumber read both.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.Transaction;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.util.ABSFolders;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.SelectionCriteria;
import obvatia.util.HelperTools;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ContractsPerCustomer;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public class EDIFaktSystem extends MethodObject
{
	/**
	 * Message texts for logs, reports and the progress listener, looked up by key. The bundle
	 * locale pairs the session language with the JVM's default country.
	 */
	private ABSResourceBundle res1;

	//Symbols
	protected static final char DECIMAL_SEPARATOR = '.';
	protected static final char SPACE = ' ';
	protected static final char REPLACE_SEPARATOR = ',';
	protected static final char SEPARATOR = ';';
	protected static final char ENDING_CHAR = 0x001a;
	protected static final String NEWLINE = "\r\n";
	protected static final String PIPE = "|";
	private static final String TAB = "\t";
	private static final String UNDERSCORE = "_";
	private static final String LOG_NAME = "ExpEDIFAKT";

	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";

	// Constants
	private static final long CUSTOMERNR_253 = 253L;
	/**
	 * Together with CUSTOMERNR_253 above, these are the only debtor numbers for which
	 * exportInvoicesToEDI writes records. 253 and 248 share the first header and line layout, and
	 * 264 and 218 share the second.
	 */
	private static final long CUSTOMERNR_248 = 248L;
	private static final long CUSTOMERNR_264 = 264L;
	private static final long CUSTOMERNR_218 = 218L;
	
	// Column width
	public static final int COL1 = 12;
	public static final int COL2 = 10;
	public static final int COL3 = 12;
	public static final int COL4 = 30;
	public static final int COL5 = 14;
	public static final int COL6 = 20;

	// HEAD record
	public static final String OIO_HEAD_TEXT = "HEAD";
	public static final byte OIO_HEAD_LEN = 15;
	public static final String OIO_HEAD_VERSION = "1.5";
	public static final byte OIO_HEAD_VERSION_LEN = 5;

	//Objects
	protected Session session;
	/**
	 * Data-layer objects through which every export loads entities and runs its invoice, line,
	 * contract and lookup queries. The methods below call them without null checks.
	 */
	protected IPDCustomer pdCustomer;
	protected IPDContactPerson pdContactPerson;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLineType pdInvoiceLineType;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDPlant pdPlant;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDProduct pdProduct;
	protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	protected IPDWeighingCategory pdWeighingCategory;
	protected IPDWearerFunction pdWearerFunction;
	protected IPDPackingNote pdPackingNote;
	protected IPDPackingNoteLine pdPackingNoteLine;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDBankInstitution pdBankInstitution;
	protected IPDAddress pdAddress;
	protected IPDCountry pdCountry;
	protected IPDEmployee pdEmployee;
	protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

	//Date formats
	protected SimpleDateFormat dateFormat;
	/**
	 * Set in the constructor to an underscore, the eight-digit date, another underscore, and
	 * hours, 'h', minutes. It makes log names unique per minute, so two runs for the same account
	 * in the same minute append to one log.
	 */
	protected SimpleDateFormat dateTimeFormat;
	//Float formats
	protected DecimalFormat floatFormat;

	/**
	 * Two-decimal amounts with grouping for the printed protocol and the condensed summary, in the
	 * default locale's symbols. For example, 1234.5 becomes 1,234.50 in an English locale.
	 */
	protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");
	/**
	 * Day/month/two-digit-year dates for the pipe-separated header records.
	 */
	protected SimpleDateFormat dateFormatS = new SimpleDateFormat("dd/MM/yy");
	/**
	 * Dates as dd.MM.yyyy for the protocol, the condensed summary and the fixed-width line layout.
	 */
	protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Eight-digit dates without separators, used by the 105 date records, the 500 record and the
	 * EDIFACT DTM segment.
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Day-month-year with dashes, used only in log messages of the EDIFACT export.
	 */
	protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Six-digit dates for the UNB interchange header.
	 */
	protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");
	/**
	 * Date and time stamp shown in report headers and the protocol page header.
	 */
	protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

	/**
	 * Six-digit time of day written near the end of each fixed-width line record.
	 */
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	/**
	 * Four-digit time for the UNB interchange header.
	 */
	protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");

	/**
	 * Integer format without grouping. For example, 1234567 prints as 1234567, so invoice, debtor
	 * and sequence numbers never contain separators.
	 */
	private NumberFormat nf0;
	/**
	 * Two fixed decimals without grouping, used for EDIFACT tax rates. For example, 25 prints as
	 * 25.00 with the locale's decimal separator.
	 */
	private NumberFormat nf2;
	/**
	 * Two fixed decimals without grouping. Amounts in the tagged per-invoice file are formatted
	 * with it and then passed through removeDot to get implied decimals.
	 */
	private NumberFormat nf1;
	/**
	 * Counts the segments of the current EDIFACT message. It is reset when a message starts,
	 * incremented by every segment builder, and written into UNT.
	 */
	private int volvoNumberOfRows = 0;
	/**
	 * Upper bound on decimal places for EDIFACT amounts and prices. A currency with three invoice
	 * decimals is written with two.
	 */
	private static final int VOLVO_MAX_NR_OF_AMOUNT_DECIMALS = 2;
	private static final int VOLVO_MAX_NR_OF_PRICE_DECIMALS = 2;

	/**
	 * Line types indexed by their ID, with 33 slots, filled by retrieveInvoiceLineTypes.
	 * getEANNumberAndNANNumber reads the slot of a line's type ID, so the array must be filled
	 * first.
	 */
	protected InvoiceLineType[] invoiceLineTypes;
	/**
	 * Business unit of the running export, loaded by each export entry point. Its ILN feeds the
	 * supplier and seller party fields and calculateEANNumber.
	 */
	protected BusinessUnit businessUnit;
	/**
	 * Group VAT number from the LAUNDRYGROUPVATNO setting, written into the 169-character tail of
	 * the SE party records. It stays null when the plant is unknown.
	 */
	protected String laundryGroupVATNo;
	/**
	 * Number drawn from the EDIGENERALINVNO sequence once per export run. The consolidated 183
	 * date record, the 500 record and the EDIFACT UNB, UNH and UNZ references all carry it.
	 */
	protected long ediGeneralInvNo;

	/**
	 * Debtor last announced while residual-value invoices were processed, so the processing
	 * message appears once per debtor. It is a field, so the value survives from one call to the
	 * next.
	 */
	protected long lastResValueDebtorID = -1;

	/**
	 * Charset for every writer opened by this object, derived from the EXPORTCHARSET setting in
	 * the constructor.
	 */
	protected String charsetName = "";

	/**
	 * Module flags read in the constructor. hasEdiFaktOIO is set only by
	 * exportInvoicesToEDIFaktOIO.
	 */
	private boolean hasEdiFaktLgr;
	private boolean hasEdiFaktVolvo;
	private boolean hasEdiFaktOIO;
	private boolean hasEdiFaktStd;

	/**
	 * Maps a line type number, as a string, to its description in the plant language, or to an
	 * empty string. It is rebuilt on each OIO export.
	 */
	private HashMap invoiceLineTypesDesc = null;

	/**
	 * Value of the BOOKKEEPINGSYSTEM setting. The value 10 routes exportInvoicesToEDIFakt to the
	 * data layer instead of the writers in this class.
	 */
	private int bookKeepingSystem;

	/**
	 * Reads every setting that stays fixed for the life of the object. Each lookup sits in its own
	 * try block, so a failure is logged and falls back to 0, false or null instead of stopping
	 * construction.
	 */
	public EDIFaktSystem(Session session) throws ServerArchipelException
	{
		this.session = session;
      // A language code such as DA becomes the lowercase language of the locale, paired with the
      // JVM's default country.
      res1 = ABSResourceBundle.getBundle("EdiFakt_Res",new Locale(
			((this.session.getCurrentLanguage().getCode()).toLowerCase()),
				(Locale.getDefault()).getCountry()));
			
		// plant stays null when the session has no current business unit. The later lookups either
		// check for that or rely on their catch block and fallback value.
		Plant plant = null;
		try
		{
			plant = session.getCurrentBusinessUnit().getPlant();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "" + e.getMessage());
		}

		int chset = 0;
		
		try
		{
			// A missing or unreadable setting keeps chset at 0, and that value is what gets
			// translated into charsetName.
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		// yyyyMMdd, used in the names of the two side files of the consolidated fixed-width
		// export.
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");

		// At least one and at most two decimals with half-up rounding. For example, 3 prints as
		// 3.0 and 1.125 as 1.13.
		floatFormat = new DecimalFormat("###0.0#");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);

		try
		{
			// Looked up only when the plant is known; otherwise laundryGroupVATNo stays null.
			if (plant != null)
				laundryGroupVATNo = AppServer.getInstance().getStringSettingValue(plant, "LAUNDRYGROUPVATNO");
		}
		catch (ServerArchipelException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		};

		// Each module flag starts false and becomes true only when the plant has that module. A
		// lookup error leaves it false.
		hasEdiFaktLgr = false;
		try
		{
			if (plant != null)
				hasEdiFaktLgr = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTLGR");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTLGR");
			hasEdiFaktLgr = false;
		}

		hasEdiFaktVolvo = false;
		try
		{
			if (plant != null)
				hasEdiFaktVolvo = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTVOLVO");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTVOLVO");
			hasEdiFaktVolvo = false;
		}

		hasEdiFaktStd = false;
		try
		{
			if (plant != null)
				hasEdiFaktStd = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTSTD");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTSTD");
			hasEdiFaktStd = false;
		}

		// nf0 prints whole numbers with no fraction and no grouping.
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		// nf1 and nf2 always print exactly two decimals, for example 7 as 7.00, with the default
		// locale's decimal separator and no thousands separator.
		nf1 = NumberFormat.getInstance();
		nf1.setMinimumFractionDigits(2);
		nf1.setMaximumFractionDigits(2);
		nf1.setParseIntegerOnly(true);
		nf1.setGroupingUsed(false);

		nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		nf2.setParseIntegerOnly(true);
		nf2.setGroupingUsed(false);

		try
		{
			// The plant may be null here. Any error falls back to 0, so the writers in this class
			// handle exportInvoicesToEDIFakt.
			bookKeepingSystem = AppServer.getInstance().getIntSettingValue(plant, "BOOKKEEPINGSYSTEM");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting BOOKKEEPINGSYSTEM");
			bookKeepingSystem = 0;
		}
	}


	/**
	 * Writes an invoice to an EDIFakt, OIO or error file (specification 1.5).
	 * The file name ends in .err unless the debtor's EDI method is 3 (.EDI) or 4 (.OIO).
	 *
	 * @param invoiceHeader
	 * @param exportDirName
	 * @param logEDI
	 * @param logOIO
	 * @param logERR
	 * @param exportedFromScheduleProcess
	 * @return the debtor's EDI method
	 */
	private int writeInvoiceToFile(InvoiceHeader invoiceHeader,
	                                    File exportDirName,
	                                    ScheduledProcessLogFile logEDI,
	                                    ScheduledProcessLogFile logOIO,
	                                    ScheduledProcessLogFile logERR,
	                                    boolean exportedFromScheduleProcess) {

		// Number of the next INV_LIN record, written five digits wide with leading zeros, for
		// example 7 as 00007.
		int                 linenumber = 1; //First line No. in the file.
		int					ediMethod = -1;
		// The .err name is kept for any EDI method other than 3 or 4; for example, invoice 1234
		// goes to BTS1234.err. The file content is the same in every case, only the extension
		// differs.
		String				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".err";

		//File and writer are closed in finally
		FileOutputStream            fileOutputStream = null;
		OutputStreamWriter			writer = null;

		try {
			// The method is also returned so the caller can count the invoice in the EDI or OIO
			// log.
			ediMethod = invoiceHeader.getDebtor().getEdiMethod();
			if (ediMethod == 3)
				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".EDI";
			if (ediMethod == 4)
				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".OIO";
			File	outFile = new File(exportDirName, fileName);
			// false overwrites an existing file of the same name, so re-exporting an invoice
			// replaces its earlier file.
			fileOutputStream = new FileOutputStream(outFile, false);
			writer = new OutputStreamWriter(fileOutputStream, charsetName);

			//Write data
			//INV_HEAD -----------------------------------------------------------
			writer.write(formatString("HEAD", 15));
			// Every record starts with its tag padded to 15 characters, continues with fixed-width
			// fields from formatString, and ends with CRLF. A value longer than its field is cut,
			// and a shorter one is padded with blanks.
			writer.write(formatString("1.5", 5)); //Spec. version
			writer.write("\r\n");
			writer.write(formatString("INV", 15));

			//the invoice nr. is written as the first three digits, a dash and the rest
			String	invoiceNR = nf0.format(invoiceHeader.getInvoiceNumber());
			// The number is split after its first three digits: 1234567 becomes 123-4567, 123
			// becomes 123-, and 12 becomes 12-. The result is then padded to 35.
			writer.write(formatString(((invoiceNR.length() < 3) ? invoiceNR : invoiceNR.substring(0, 3)) +
			                          "-" +
			                          ((invoiceNR.length() > 3) ? invoiceNR.substring(3) : ""), 35));
			// toString of the SQL date gives the ten-character yyyy-mm-dd form that exactly fills
			// the 10-wide field.
			writer.write(formatString(invoiceHeader.getInvoiceDate().toString(), 10));
			writer
			    .write(formatString((invoiceHeader.getPayThisAmount() < 0) ? "PCM" : "PIE", 35));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			// Without a bill-to EAN, the 35-wide identifier field holds the literal DK.
			writer.write((invoiceHeader.getBillToEANNumber() != null && invoiceHeader.getBillToEANNumber().length() > 0) ? formatString(invoiceHeader
			    .getBillToEANNumber(), 35) : formatString("DK", 35));
			// The pay-by customer's number is used when present; otherwise the debtor's number is
			// used.
			writer.write(formatString(nf0.format(invoiceHeader.getPayByCustomer() != null ?
			                                               invoiceHeader.getPayByCustomer().getNumber() :
			                                               invoiceHeader.getDebtor().getNumber()), 35)); //ID
			writer.write(formatString("Liniespecificeret", 35));
			writer.write(formatString(invoiceHeader.getInvoiceDate().toString(), 10));
			writer.write("\r\n");

			// An EDI date on the header shows the invoice was sent before, so a note announcing
			// the cancellation of the earlier transmission comes first.
			if (invoiceHeader.getEDIDate() != null) {
				writer.write(formatString("INV_NOTE", 15));
				writer.write(formatString("Bemaerk: Annulere tidligere fremsendte", 70));
				writer.write("\r\n");
			}
			//Invoice comments, 70 characters per note line
			String comment = invoiceHeader.getInvoiceComments();
			// Comments go out in 70-character INV_NOTE slices, so 150 characters give records of
			// 70, 70 and 10. formatString trims each slice, so spaces at slice edges disappear.
			while (comment != null && comment.length() > 0) {
				writer.write(formatString("INV_NOTE", 15));
				writer.write(formatString(comment, 70));
				writer.write("\r\n");
				comment = (comment.length() <= 70) ? "" : comment.substring(70);
			}

			//Invoiced by
			writer.write(formatString("INV_BY", 15));
			// The INV_BY party repeats the bill-to EAN, then the accounting string, the bill-to
			// name, a fixed department label and the header's billing address.
			writer.write((invoiceHeader.getBillToEANNumber() != null && invoiceHeader.getBillToEANNumber().length() > 0) ?
			             formatString(invoiceHeader.getBillToEANNumber(), 35) :
			             formatString("DK", 35));
			writer.write(formatString("EAN", 15));
			writer.write(formatString(invoiceHeader.getAccountingStringFromBillTo(), 35));
			writer.write(formatString(invoiceHeader.getBillToCustomer().getName(), 35));
			writer.write(formatString("Fakturering", 35));
			writer.write(formatString(invoiceHeader.getStreet1(), 35));
			writer.write(formatString("", 35)); writer.write(formatString("", 35));
			writer.write(formatString("", 35)); writer.write(formatString(invoiceHeader.getCity(), 35));
			// The postcode is cut to 9 characters and the country code to 2.
			writer.write(formatString(invoiceHeader.getZipCode(), 9));
			writer.write(formatString(invoiceHeader.getBillToCustomer().getCountry().getCode(), 2));
			writer.write("\r\n");

			//Invoice by accountkey
			writer.write(formatString("INV_BY_CTA", 15));
			// The debtor number gets a fixed 000 prefix, so debtor 512 becomes 000512. Name,
			// phone, fax and e-mail follow in 35-character fields.
			writer.write(formatString("000" + nf0.format(invoiceHeader.getDebtor().getNumber()), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getName(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getPhoneNo(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getFaxNo(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getEMail(), 35));
			writer.write(formatString("INDKOBSANSVARLIG", 35));
			writer.write("\r\n");

			//Invoice sent by
			writer.write(formatString("INV_SU", 15));
			// For EDI method 4 the sender is identified by a CVR-type number; for the others it is
			// identified by an EAN. Both identifiers are constants, while the VAT number and
			// contact data after them come from the invoicing business unit and its plant.
			writer.write((ediMethod == 4) ? formatString("12345678", 35) : formatString("0000000000000", 35));
			writer.write((ediMethod == 4) ? formatString("CVR", 15) : formatString("EAN", 15));
			writer.write(formatString("", 35));
			writer.write(formatString("Example Laundry ApS", 35));
			writer.write(formatString("Betaling", 35));
			writer.write(formatString("Eksempelvej 1", 35)); writer.write(formatString("", 35));
			writer.write(formatString("", 35)); writer.write(formatString("", 35));
			writer.write(formatString("Eksempelby", 35)); writer

			    .write(formatString("9999", 9));
			writer.write(formatString("DK", 2));
			// The invoicing business unit's VAT number is written in 15 characters, followed by
			// the CVR qualifier.
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getVatNumber(), 15));
			writer.write(formatString("CVR", 15));
			writer.write(formatString("", 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getDescription(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getFaxNo(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getEMail(), 35));
			writer.write("\r\n");

			//Payment terms
			writer.write(formatString("INV_PAT_01", 15));
			writer.write(formatString("71", 15)); //71 - indbetalingskort
			// The due date of the payment terms fills the 10-wide date field.
			writer.write(formatString(invoiceHeader.getPaymentTermsDueDate().toString(), 10));
			// Next comes the payment reference: the invoice number zero-padded to 15 digits,
			// followed by a check digit computed over the number padded to 14. Invoice 1234 gives
			// 000000000001234 plus the digit for 00000000001234, 16 characters in all.
			writer.write(formatString("INDBETALINGSKORT", 20));

			//Invoice number padded with 0 followed by its check digit
			writer
			    .write(formatString(String.valueOf(invoiceHeader.getInvoiceNumber()), 15, true, '0') +
			           ABSUtil.getCheckDigitDK2(ABSUtil.LeftPad(String.valueOf(invoiceHeader.getInvoiceNumber()), 14, '0')));
			writer.write(formatString("00000000", 8)); //regnr og kontonr
			writer.write(formatString("", 1));
			writer.write(formatString("00000000", 34));
			writer.write(formatString("FIK", 10));
			writer.write(formatString("", 35));
			writer.write(formatString("3100", 35));
			writer.write(formatString("Danske Bank", 35));
			writer.write(formatString("", 20));
			writer.write(formatString("", 20));

			writer.write("\r\n");

			//Invoice extra tax specifications -------------------------------
			ArrayList           lines = invoiceHeader.getInvoiceLines();
			// tax[0] sums the taxed base amounts, tax[1] the tax amounts and tax[2] the
			// percentages. The list read just above also feeds the INV_LIN loop, so lines removed
			// below are gone for that loop too.
			double              tax[] = { 0, 0, 0 };
			byte                numberOfTaxLines = 0;
			if (lines.size() > 0) {
				Iterator            tempLines = lines.iterator();
				InvoiceLine         invoiceLine;

				//Sum up the leading extra tax lines (at most two) and remove them from the lines
				while (tempLines.hasNext()) {
					invoiceLine = (InvoiceLine)tempLines.next();
					// Only the leading run of type 18 lines is consumed, and the first line of
					// another type ends the scan. Up to two lines are summed, but every line in
					// the run is removed: types 18, 18, 18, 2 sum the first two, drop all three,
					// and leave the type 2 line.
					if (invoiceLine.getInvoiceLineType().getType() == 18) {
						if (numberOfTaxLines < 2) {
							tax[0] += ((InvoiceLineVarious)invoiceLine).getOverAmount();
							tax[1] += invoiceLine.getAmount();
							// A percentage of 0 counts as 25, so two such lines give tax[2] = 50.
							tax[2] += ((InvoiceLineVarious)invoiceLine).getPercentage() == 0 ? 25 :
							          ((InvoiceLineVarious)invoiceLine).getPercentage();
						}
						numberOfTaxLines++;
						tempLines.remove();
					} else
						break;
				}

				// The INV_TAX record is written only when at least one leading type 18 line
				// existed.
				if (numberOfTaxLines > 0) {
					//Write the tax specification line to the file
					writer.write(formatString("INV_TAX", 15));
					writer.write(formatString("VAT", 10));
					//Format tax goes here + pad 0 on left
					String              am = String.valueOf(nf1.format(Math.abs(tax[0])));
					// Amounts lose their sign and separators. 1234.5 prints as 1234.50, removeDot
					// makes it 123450, and the zero-padded field becomes 000000000000123450.
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(nf1.format(Math.abs(tax[1])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));

					writer.write(formatString("VAT", 10));
					// String.valueOf of the summed percentage is cut to two characters, so 25.0
					// becomes 25.
					writer.write(formatString(String.valueOf(tax[2]), 2));
					//Format tax goes here + pad 0 on left
					am = String.valueOf(nf1.format(Math.abs(tax[0])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(nf1.format(Math.abs(tax[1])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					writer.write("\r\n");

				}
			}

			//Invoice total ------------------------------------------------------
			writer.write(formatString("INV_LEG", 15));
			//Format amounts goes here + '0' pad left
			String              am = String.valueOf(nf1.format(Math.abs(invoiceHeader.getTotalAmountExclVAT())));
			// INV_LEG holds the absolute total excluding VAT and the absolute amount due, both
			// with two implied decimals and each followed by the currency code.
			am = removeDot(am);
			writer.write(formatString(am, 18, true, '0'));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			am = String.valueOf(nf1.format(Math.abs(invoiceHeader.getPayThisAmount())));
			am = removeDot(am);
			writer.write(formatString(am, 18, true, '0'));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			writer.write("\r\n");

			//Invoice lines ------------------------------------------------------
			if (lines.size() > 0) {
				// Each remaining line produces seven records: INV_LIN, INV_LIN_REF,
				// INV_LIN_REF_DP, INV_LIN_DR, INV_LIN_ITEM, INV_LIN_PRI_BP and INV_LIN_PRI.
				Iterator            tempLines = lines.iterator();
				InvoiceLine         invoiceLine;

				while (tempLines.hasNext()) {
					invoiceLine = (InvoiceLine)tempLines.next();

					//INV_LIN
					StringBuffer        lineStr = new StringBuffer("");
					lineStr.append(formatString("INV_LIN", 15));
					// The line number takes five digits, then a space, then the invoice number
					// left-aligned in 29 characters, filling a 35-wide reference.
					lineStr.append(formatString(String.valueOf(linenumber++), 5, true, '0') + " " +
					               formatString(String.valueOf(invoiceHeader.getInvoiceNumber()), 29));

					//Line types 2, 1 and 5: quantity per service
					if (invoiceLine.getInvoiceLineType().getType() == 2 ||
					    invoiceLine.getInvoiceLineType().getType() == 1 ||
					    invoiceLine.getInvoiceLineType().getType() == 5) {
						// The billed quantity on the line object is overwritten. With service
						// above 1 it is divided by the service (10 billed with service 2 gives 5);
						// otherwise the adjustment quantity replaces it. The changed value is used
						// by the price computed below.
						if (invoiceLine.getService() > 1)
							invoiceLine.setBilledQty(invoiceLine.getBilledQty() / invoiceLine.getService());
						else
							invoiceLine.setBilledQty(invoiceLine.getAdjustmentBilledQty());
					}
					//Fri position qty always 1
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						// The forced quantity of 1 also reaches the four-decimal quantity field as
						// 10000.
						invoiceLine.setBilledQty(1);
					}

					//qty of the article with four implied decimals in the file
					am = String.valueOf(Math.round(10000.0d * Math.abs(invoiceLine.getBilledQty())));
					// The quantity has four implied decimals, so 2.5 is written as 25000,
					// left-padded with zeros to 18.
					lineStr.append(formatString(am, 18, true, '0'));
					lineStr.append(formatString("STK", 3));
					lineStr.append(formatString("N/A", 6));
					// Types 16 and 6 keep the stored amount. The others use the adjusted quantity
					// times the price, for example 5 × 3.20 = 16.00, written as 1600.
					double linePrice = invoiceLine.getAmount();
					if ((invoiceLine.getInvoiceLineType().getType() != 16 &&
					     invoiceLine.getInvoiceLineType().getType() != 6))
						linePrice = invoiceLine.getBilledQty() * invoiceLine.getPrice();
					am = String.valueOf(nf1.format(Math.abs(linePrice)));
					am = removeDot(am);
					lineStr.append(formatString(am, 18, true, '0'));
					lineStr.append(formatString(invoiceHeader.getCurrency().getCode(), 3));
					lineStr.append("\r\n");
					writer.write(lineStr.toString());

					//INV_LIN_REF
					int exportEDI = invoiceLine.getCostCenter().getExportEdi();
					// Cost centers flagged with 1 supply their own requisition number, EAN and
					// accounting string; otherwise the header's values are used.
					writer.write(formatString("INV_LIN_REF", 15));
					if (exportEDI == 1) {
						writer.write(formatString(invoiceLine.getCostCenter().getRequisitionNumber(), 35));
						//Kommer fra costcenter
					} else {
						writer.write(formatString(invoiceHeader.getRequisitionNumber(), 35));
					}
					writer.write(formatString("N/A", 35));
					writer.write("\r\n");

					//INV_LIN_REF_DP
					writer.write(formatString("INV_LIN_REF_DP", 15));
					if (exportEDI == 1) {
						writer.write(formatString(invoiceLine.getCostCenter().getEanNumber(), 35));
						writer.write(formatString("EAN", 15));
						writer.write(formatString(invoiceLine.getCostCenter().getAccountingString(), 35));
					} else {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getDelToEANNumber(), 35));
						writer.write(formatString("EAN", 15));
						writer.write(formatString(invoiceHeader.getAccountingString(), 35));
					}

					// The customer name comes first, then the customer number and the cost center
					// code joined by a space.
					writer.write(formatString(invoiceLine.getInvoiceHeader().getCustomer().getName(), 35));
					writer.write(formatString(String.valueOf(invoiceLine.getInvoiceHeader().getCustomer().getNumber() + " " +
					                                         invoiceLine.getCostCenter().getCode()),
					                          35));

					// The EDI contact person and the delivery address are read from the line's
					// header without null checks, so both must exist for every exported invoice.
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getName(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getPhone(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getFax(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getEMail(), 35));
					writer.write(formatString("", 3));
					writer.write(formatString("Leveringsadresse", 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getStreet(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getStreet2(), 35));
					writer.write(formatString("", 35)); writer.write(formatString("", 35));
					writer
					    .write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getCity(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getZipCode(), 9));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getCustomer().getCountry().getCode(), 2));

					writer.write("\r\n");

					//INV_LIN_DR
					writer.write(formatString("INV_LIN_DR", 15));
					// The tag is PERIOD when a next-period start is known and DELIVERYDATE
					// otherwise. The first date is the period end or, without one, the invoice
					// date; the second is the period start or blanks.
					if (invoiceHeader.getNextPeriodStartDate() != null) {
						writer.write(formatString("PERIOD", 35));
					} else {
						writer.write(formatString("DELIVERYDATE", 35));
					}
					writer.write(formatString("2", 35));
					if (invoiceHeader.getNextPeriodEndDate() != null) {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getNextPeriodEndDate().toString(),
						                          10));
					} else {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getInvoiceDate().toString(), 10));
					}
					writer.write(formatString("", 35));
					if (invoiceHeader.getNextPeriodStartDate() != null) {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getNextPeriodStartDate().toString(),
						                          10));
					} else {
						writer.write(formatString("", 10));
					}
					writer.write(formatString("", 35));
					writer.write(formatString("", 10));
					writer.write(formatString("", 35));
					writer.write(formatString("", 10));
					writer.write("\r\n");

					//INV_LIN_ITEM
					writer.write(formatString("INV_LIN_ITEM", 15));
					// A line without a code is written as N/A. The empty fields after the
					// description keep the record at its fixed length.
					if (invoiceLine.getCode() == null)
						writer.write(formatString("N/A", 35));
					else
						writer.write(formatString(invoiceLine.getCode(), 35));
					writer.write(formatString("N/A", 15));
					writer.write(formatString(invoiceLine.getDescription(), 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 35));
					writer.write(formatString("", 15)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 35));
					writer.write(formatString("", 15)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 70));
					writer.write(formatString("", 6));
					writer.write("\r\n");

					//INV_LIN_PRI_BP
					writer.write(formatString("INV_LIN_PRI_BP", 15));

					// The unit value is the amount for types 16 and 6 and the price for the rest,
					// both without sign.
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getAmount())));
					} else {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getPrice())));
					}

					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					//Line types 2, 1 and 5: quantity per service
					if (invoiceLine.getInvoiceLineType().getType() == 2 ||
					    invoiceLine.getInvoiceLineType().getType() == 1 ||
					    invoiceLine.getInvoiceLineType().getType() == 5) {
						// The adjustment quantity is divided by the service too, but only when the
						// service exceeds 1. For service 1 or less it was already copied into the
						// billed quantity above.
						if (invoiceLine.getService() > 1)
							invoiceLine.setAdjustmentBilledQty(invoiceLine.getAdjustmentBilledQty() / invoiceLine.getService());
					}
					//Fri position qty always 1
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						invoiceLine.setAdjustmentBilledQty(1);
					}
					//qty as a whole number in the file
					if (invoiceLine.getInvoiceLineType().getType() == 2) {
						// Both branches print a whole quantity, but in a different order. Type 2
						// takes the absolute value before rounding, so -2.5 becomes 3. The other
						// branch rounds first, and Math.round(-2.5) = -2, giving 2.
						am = String.valueOf(Math.abs(invoiceLine.getAdjustmentBilledQty()));
						am = String.valueOf(Math.round(Double.valueOf(am)));
						am = removeDot(am);
					} else {
						am = String.valueOf(Math.abs(Math.round(invoiceLine.getAdjustmentBilledQty())));
						am = String.valueOf(Math.round(Double.valueOf(am)));
						am = removeDot(am);
					}
					writer.write(formatString(am, 35, false, ' '));
					// The unit is LEJ for type 1 and STK otherwise.
					writer.write(formatString((invoiceLine.getInvoiceLineType().getType() == 1) ? "LEJ" : "STK",
					                          3));
					writer.write(formatString("N/A", 6));
					writer.write("\r\n");

					//INV_LIN_PRI
					writer.write(formatString("INV_LIN_PRI", 15));
					// INV_LIN_PRI repeats the unit value and the quantity. Here every type rounds
					// before taking the absolute value.
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getAmount())));
					} else {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getPrice())));
					}
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(Math.abs(Math.round(invoiceLine.getAdjustmentBilledQty())));
					am = removeDot(am);
					writer.write(formatString(am, 35, false, ' '));
					writer.write(formatString((invoiceLine.getInvoiceLineType().getType() == 1) ? "LEJ" : "STK",
					                          3));
					writer.write(formatString("N/A", 6));
					writer.write("\r\n");

				}
			}

		} catch (IOException e) {
			// A write error is only logged. The partly written file is closed in finally, and the
			// EDI method is still returned, so the caller proceeds as for a complete file.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			try {
				// The writer is closed first, so its buffered characters reach the stream before
				// the stream itself is closed.
				if (writer != null)
					writer.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		return ediMethod;
	}

	/**
	 * Entry point for scheduled runs: no listener, EDI method 0, no dates, and -1 for every range.
	 * With a plant process, the query below uses only the job scheduler ID, so these filter values
	 * are never read.
	 */
	public void exportInvoicesToEDIFaktOIO(Transaction trans, PlantProcess plantprocess, long invoiceJobSchedulerID)
	                                throws ServerArchipelException {
		exportInvoicesToEDIFaktOIO(trans, null, plantprocess, 0, null, null, -1L, -1L, -1L, -1L, -1L, -1L, null, null, invoiceJobSchedulerID);
	}

    /**
     * Export invoices to EDIFAKTOIO
     *
     * @param trans                         Dal Transaction
     * @param pl                            progress Listener
     * @param plantprocess                  PlantProcess
     * @param ediMethod                     ediMethod
     * @param fromDate                      fromDate
     * @param toDate                        toDate
     * @param minDebtorNr                   minDebtorNr
     * @param maxDebtorNr                   maxDebtorNr
     * @param minPayByNr                    minPayByNr
     * @param maxPayByNr                    maxPayByNr
     * @param minInvoiceFrequency           minInvoiceFrequency
     * @param maxInvoiceFrequency           maxInvoiceFrequency
     * @param minCluster                    minCluster
     * @param maxCluster                    maxCluster
     * @param invoiceJobSchedulerID         invoiceJobSchedulerID
     * @throws ServerArchipelException if the plant data cannot be loaded
     */
    public void exportInvoicesToEDIFaktOIO (Transaction trans, ProxyCallbackProgressListener pl,
                                            PlantProcess plantprocess, int ediMethod, Date fromDate, Date toDate,
                                            long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr,
                                            long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster,
                                            String maxCluster, long invoiceJobSchedulerID)
            throws ServerArchipelException {
        // Exports the invoices chosen by filters or by a job scheduler into one tagged file each,
        // through writeInvoiceToFile. Each invoice's EDI date is then stored, and a report goes to
        // the listener or to the scheduled logs.
        Plant plant = null;

        // Without a plant process, the plant comes from the session's business unit, which also
        // becomes the businessUnit field. With a plant process, only its plant is loaded, and
        // businessUnit keeps its earlier value.
        if (plantprocess == null) {
            businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
            pdBusinessUnit.loadInfo(trans, businessUnit);
            pdPlant.loadInfo(trans, businessUnit.getPlant());
            plant = businessUnit.getPlant();
        } else {
            plant = plantprocess.getPlant();
            pdPlant.loadInfo(trans, plant);
        }

        // Loads all line types with their plant-language descriptions, keyed by type number as a
        // string. A missing description maps to an empty string.
        ArrayList types = pdInvoiceLineType.getCollection(trans, null);

        invoiceLineTypesDesc = new HashMap();

        for (Iterator tit = types.iterator(); tit.hasNext();) {
            InvoiceLineType ilt = (InvoiceLineType) tit.next();

            invoiceLineTypesDesc.put(String.valueOf(ilt.getType()),
                    ((ilt.getDescription(plant.getLanguage()) != null) &&
                    (plant.getLanguage() != null) &&
                    (ilt.getDescription(plant.getLanguage()).getDescription() != null))
                    ? ilt.getDescription(plant.getLanguage()).getDescription() : "");
        }

        // Without the OIO module the method returns before any file or log is created. If the
        // lookup throws, the flag keeps whatever value it had before.
        try {
            hasEdiFaktOIO = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTOIO");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTOIO");
        }

        if (!hasEdiFaktOIO) {
            return;
        }

        // Scheduled mode means a non-null plant process. Logs are also opened for a positive job
        // scheduler ID, and their names come from the plant process, so a positive ID requires a
        // plant process as well.
        boolean exportedFromScheduledProcess = (plantprocess != null);
        ScheduledProcessLogFile logEDI = null;
        ScheduledProcessLogFile logOIO = null;
        ScheduledProcessLogFile logERR = null;

        try {
            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                // Three logs are opened: one per output kind with the _Ok suffix, and one under
                // the plain process name with _Failed for errors. Each is stamped with the
                // process's last run time.
                logEDI = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_EDI",
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
                logOIO = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_OIO",
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
                logERR = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                        ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed",
                        3,
                        ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            }

            // A missing directory setting is reported to the error log or the listener and ends
            // the export. The finally block still ends any logs already opened.
            String sExportDirName = AppServer.getInstance().getStringSettingValue(plant, "EDIFAKTDIRECTORY");

            if (sExportDirName == null) {
                if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                    logERR.addMessageLine(res1.getString("sysSettingNotDefined"));
                } else {
                    if (pl != null) {
                        pl.setErrorMessage(res1.getString("sysSettingNotDefined"));
                    }
                }
                return;
            }

            // A missing directory is created together with its parents. If that fails, the thrown
            // exception is caught below and reported like any other error.
            File exportDirName = new File(sExportDirName);

            if (!exportDirName.exists()) {
                boolean created = exportDirName.mkdirs();

                if (!created) {
                    throw new ServerArchipelException("File " + exportDirName.getName() + " cannot be created!");
                }
            }

            ArrayList invoices = new ArrayList();

            // Interactive runs select invoices by the given filters; scheduled runs select only by
            // the job scheduler ID.
            if (!exportedFromScheduledProcess) {
                invoices = pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(trans,
                        ediMethod,
                        fromDate,
                        toDate,
                        minDebtorNr,
                        maxDebtorNr,
                        minPayByNr,
                        maxPayByNr,
                        minInvoiceFrequency,
                        maxInvoiceFrequency,
                        minCluster,
                        maxCluster,
                        invoiceJobSchedulerID);
            } else {
                invoices = pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(trans, null,
                        invoiceJobSchedulerID);
            }

            // The report header is shared by the listener and the logs: title, export time, user,
            // and column headings padded to the widths used for each invoice row below.
            String line1 = res1.getString("exportEDIOIO");
            String line2 = res1.getString("export")
                    + ' '
                    + res1.getString("date-time")
                    + ' '
                    + ABSUtil.getFixLengthString(dateTimeFormat1.format(new Date(System.currentTimeMillis())), 24);
            String line3 = res1.getString("user") + ' ' + session.getSysUserProfile().getName();
            String line5 = formatString(res1.getString("Customer"), 33, true) + ' '
                    + formatString(res1.getString("Customer"), 10);
            String lineSeparator = formatString("", 80, '-');
            StringBuffer headers = new StringBuffer("");
            headers.append(formatString(res1.getString("Invoice") + ' ' + "#", 12) + ' ');
            headers.append(formatString(res1.getString("invDate"), 10) + ' ');
            headers.append(formatString(res1.getString("billTo"), 9, true) + ' ');
            headers.append(formatString(res1.getString("payBy"), 9) + ' ');
            headers.append(formatString(res1.getString("name"), 20) + ' ');
            headers.append(formatString(res1.getString("invAmt"), 8, true) + ' ');
            headers.append(formatString(res1.getString("currency"), 8, true) + ' ');

            // Interactive runs without a scheduler ID show the header on the listener. Otherwise
            // the header goes to both the EDI and OIO logs.
            if (!exportedFromScheduledProcess && (invoiceJobSchedulerID <= 0)) {
                if (pl != null) {
                    pl.setMessage(line1);
                    pl.setMessage(line2);
                    pl.setMessage(line3);
                    pl.setMessage("");
                    pl.setMessage(headers.toString());
                    pl.setMessage(line5);
                    pl.setMessage(lineSeparator);
                }
            } else {
                logEDI.addMessageLine(line1);
                logEDI.addMessageLine(line2);
                logEDI.addMessageLine(line3);
                logEDI.addMessageLine("");
                logEDI.addMessageLine(headers.toString());
                logEDI.addMessageLine(line5);
                logEDI.addMessageLine(lineSeparator);

                logOIO.addMessageLine(line1);
                logOIO.addMessageLine(line2);
                logOIO.addMessageLine(line3);
                logOIO.addMessageLine("");
                logOIO.addMessageLine(headers.toString());
                logOIO.addMessageLine(line5);
                logOIO.addMessageLine(lineSeparator);
            }

            int countOIO = 0;
            int countEDI = 0;

            try {
                if (invoices.size() > 0) {
                    Iterator it = invoices.iterator();

                    if (pl != null) {
                        pl.setNoOfUnitsBar(invoices.size());
                    }

                    // For each invoice the file is written first, then the EDI date is stored and
                    // committed. Each invoice's mark therefore stands on its own, and a failed
                    // update rolls back only that invoice's change.
                    while (it.hasNext()) {
                        InvoiceHeader ih = (InvoiceHeader) it.next();
                        StringBuffer ln = new StringBuffer("");

                        if (ih != null) {
                            int invoiceEDIMethod = writeInvoiceToFile(ih, exportDirName, logEDI, logOIO, logERR,
                                    exportedFromScheduledProcess);
                            // record the export date, per invoice or for the whole consolidated group
                            try {
                                // A header that is not its own parent gets the date on its own
                                // invoiceheaderediinfo row. A consolidated parent updates its
                                // whole group through the data layer.
                                if (ih.getID() != ih.getParentInvoiceHeaderID()) {
                                    ((PDGenericInvoiceHeaderForExport) pdGenericInvoiceHeaderForExport).updateColumn(
                                            trans, "invoiceheaderediinfo", "InvoiceHeader_ID", ih.getID(),
                                            "EDIDate", new Date(System.currentTimeMillis()),
                                            1);
                                } else {
                                    pdGenericInvoiceHeaderForExport.updateEDIForConsolidatedInvoices(trans,
                                            ih.getID());
                                }
                                trans.commit();
                            } catch (Exception e) {
                                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                                trans.rollback();
                            }
                            // Report row columns: number 12, date 10, debtor 9 right-aligned, then
                            // the pay-by number and name (or blanks and the debtor name), amount
                            // due 8 and currency 8.
                            ln.append(formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ');
                            ln.append(formatString(ih.getInvoiceDate().toString(), 10) + ' ');
                            ln.append(formatString(nf0.format(ih.getDebtor().getNumber()), 9, true) + ' ');

                            if (ih.getPayByCustomer() != null) {
                                ln.append(formatString(nf0.format(ih.getPayByCustomer().getNumber()), 9) + ' ');
                                ln.append(formatString(ih.getPayByCustomer().getName(), 20) + ' ');
                            } else {
                                ln.append(formatString("", 9) + ' ');
                                ln.append(formatString(ih.getDebtor().getName(), 20) + ' ');
                            }

                            ln.append(formatString(String.valueOf(ih.getPayThisAmount()), 8, true) + ' ');
                            ln.append(formatString(ih.getCurrency().getCode(), 8, true) + ' ');

                            // Interactive runs show every row and advance the bar. Scheduled runs
                            // log only method 3 and 4 invoices, each in its own log and count, so
                            // .err files appear in neither log.
                            if (!exportedFromScheduledProcess && (invoiceJobSchedulerID <= 0)) {
                                if (pl != null) {
                                    pl.setMessage(ln.toString());
                                    pl.incrementBar();
                                }
                            } else {
                                if (invoiceEDIMethod == 3) {
                                    logEDI.addMessageLine(ln.toString());
                                    countEDI++;
                                }

                                if (invoiceEDIMethod == 4) {
                                    logOIO.addMessageLine(ln.toString());
                                    countOIO++;
                                }
                            }
                        }
                    }
                }
            } catch (ProcessCancelledException ex) {
                // A cancellation from the listener ends the loop. Its message goes to the error
                // log in scheduled mode and to the listener otherwise.
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

                try {
                    if (exportedFromScheduledProcess) {
                        logERR.addMessageLine(ex.getMessage());
                    } else {
                        pl.setErrorMessage(ex.getMessage());
                    }
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                } catch (ProcessCancelledException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }

            // Closing separator and totals: scheduled totals are the per-log counts, and the
            // interactive total is the size of the selection.
            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                logEDI.addMessageLine(lineSeparator);
                logOIO.addMessageLine(lineSeparator);
            } else {
                if (pl != null) {
                    pl.setMessage(lineSeparator);
                }
            }

            if (exportedFromScheduledProcess || (invoiceJobSchedulerID > 0)) {
                logEDI.addMessageLine(res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(countEDI));
                logOIO.addMessageLine(res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(countOIO));
            } else {
                if (pl != null) {
                    pl.setMessage(res1.getString("totalNumberOfInvoices") + ' ' + invoices.size());
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged after the finally block. Other failures
            // are logged and, when a listener exists, reported through showMessage.
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

            try {
                if (pl != null) {
                    showMessage(pl, logERR, true, ex.getMessage(), exportedFromScheduledProcess);
                }
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        } finally {
            // The logs are ended in finally, so they close after early returns and errors alike.
            // Each is checked for null because the logs exist only in scheduled mode.
            try {
                if (logEDI != null) {
                    logEDI.end();
                }

                if (logOIO != null) {
                    logOIO.end();
                }

                if (logERR != null) {
                    logERR.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }
    }

  /**
   * Entry point for the fixed-width and EDIFACT exports of one master account over an invoice date
   * range. With bookkeeping system 10 the data layer does the whole export. Otherwise this method
   * opens the log and export files, checks the settings and the business unit ILN, loads the line
   * types, and runs the exporters called for by the plant's modules and the account's EDI method,
   * all writing into the same export file.
   */
  public void exportInvoicesToEDIFakt(ProxyCallbackProgressListener pl,
                                      Transaction trans, long masterAccountID,
                                      java.sql.Date fromDate,
                                      java.sql.Date toDate) throws
      ServerArchipelException {
    // The delegated branch reports errors through the exception handler and writes no log file of
    // its own.
    if (bookKeepingSystem == 10) {
      try {
        Customer masterAccount = new Customer(masterAccountID);
        pdCustomer.load(trans, masterAccount);
        pdGenericInvoiceHeaderForExport.exportInvoicesToEDIFakt(trans,
            masterAccount, fromDate, toDate);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    } else {
      FileOutputStream fos = null;
      OutputStreamWriter osw = null;
      FileOutputStream los = null;
      OutputStreamWriter oswlog = null;
      FileOutputStream losV = null;
      OutputStreamWriter oswlogV = null;

      try {
        Customer masterAccount = new Customer(masterAccountID);
        pdCustomer.load(trans, masterAccount);


        // The log name is ExpEDIFAKT_, the search name, an underscore, then the timestamp, which
        // itself starts with an underscore. The name therefore holds two underscores in a row
        // before the date.
        File logFile = new File(ABSFolders.getInstance().getLogFolder(),
                                "ExpEDIFAKT_" + masterAccount.getSearchName() +
                                "_" +
                                dateTimeFormat.format(new java.util.Date()) +
                                ".log");
        // The log opens in append mode when the file already exists, which happens for two runs on
        // the same account in the same minute.
        los = new FileOutputStream(logFile.getAbsolutePath(),
                                   logFile.exists());
        oswlog = new OutputStreamWriter(los, charsetName);

        // businessUnit is loaded before any exporter runs, because the record builders and
        // calculateEANNumber read its ILN.
        businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().
                                        getID());
        pdBusinessUnit.loadInfo(trans, businessUnit);
        pdPlant.loadInfo(trans, businessUnit.getPlant());

        String exportDirName = AppServer.getInstance().getStringSettingValue(
            businessUnit.getPlant(), "EDIFAKTDIRECTORY");
        // Both setting checks write to the listener without a null check, so pl must be non-null
        // on this path. The return leaves the opened log to be closed in finally.
        if (exportDirName == null) {
          pl.setErrorMessage(res1.getString("sysSettingNotDefined"));
          return;
        }

        String exportFileName = AppServer.getInstance().getStringSettingValue(
            businessUnit.getPlant(), "EDIFAKTFILENAME");
        if (exportFileName == null) {
          pl.setErrorMessage(res1.getString("sysSettingNotDefined1"));
          return;
        }

        // The export file name is the setting value, an underscore, the search name and .txt. It
        // is overwritten on every run.
        exportFileName = exportFileName + "_" + masterAccount.getSearchName() +
            ".txt";

        File dir = new File(exportDirName);
        if (!dir.exists()) {
          boolean created = dir.mkdirs();
          if (!created)
            throw new ServerArchipelException("File " + dir.getName() +
                                              " cannot be created!");
        }

        File file = new File(exportDirName, exportFileName);
        fos = new FileOutputStream(file.getAbsolutePath(), false);
        osw = new OutputStreamWriter(fos, charsetName);

        // The account and date range header goes into the log only when the LGR module is present.
        if (hasEdiFaktLgr) {
          oswlog.write(res1.getString("masterAccount") + ' ' +
                       masterAccount.getNumber() + ' ' +
                       masterAccount.getName() + "\r\n");
          oswlog.write(res1.getString("fromDate") + ' ' +
                       ABSUtil.getDefaultDateFormat().format(fromDate) +
                       ' ' + res1.getString("to") + ' ' +
                       ABSUtil.getDefaultDateFormat().format(toDate) + "\r\n");
        }

        // An ILN of 0 on the business unit stops the export before any invoice is read, because
        // the records use it as the supplier identifier.
        if (businessUnit.getILNNumber() == 0) {
          showErrorMessage(pl, oswlog,
                           res1.getString("ILN_Number_not") + ' ' +
                           businessUnit.getCode());
          return;
        }

        // Line types must be loaded before the exporters resolve EAN numbers.
        retrieveInvoiceLineTypes(pl, trans);

        // EDI method 1 runs the one-line-per-invoice-line layout, and method 2 runs the
        // consolidated per-debtor layout with side files. Other methods write nothing in this
        // block.
        if (hasEdiFaktLgr) {
          if (masterAccount.getEdiMethod() == 1) {
            exportToEDIFaktRipplinger(pl, osw, oswlog, trans,
                                      masterAccount, fromDate, toDate);
          } else if (masterAccount.getEdiMethod() == 2) {
            exportToEDIFaktSeeberger(exportDirName, pl, osw, oswlog, trans,
                                     masterAccount, fromDate, toDate);
          }
        }

        // The EDIFACT export gets its own log in an INVOICE subfolder of the log folder, or in a
        // relative INVOICE folder when no log folder is set.
        if (hasEdiFaktVolvo || hasEdiFaktStd) {
          String folder = null;
          if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() +
                File.separatorChar + "INVOICE";
          } else {
            folder = "INVOICE";
          }
          File dir1V = new File(folder);
          if (!dir1V.exists()) {
            boolean created = dir1V.mkdirs();
            if (!created)
              throw new ServerArchipelException("File " + dir1V.getName() +
                                                " cannot be created!");
          }

          File logFileV = new File(folder,
                                   "ExpEDIFAKT_" + masterAccount.getSearchName() +
                                   "_" +
                                   dateTimeFormat.format(new java.util.Date()) +
                                   ".log");
          losV = new FileOutputStream(logFileV.getAbsolutePath(),
                                      logFileV.exists());
          oswlogV = new OutputStreamWriter(losV, charsetName);

          // With both modules present, the first check wins and only that dialect is written.
          String module = null;
          if (hasEdiFaktVolvo) {
            module = "EDIFAKTVOLVO";
          } else if (hasEdiFaktStd) {
            module = "EDIFAKTSTD";
          }
          exportToEDIFaktVolvo(pl, osw, oswlogV, trans, businessUnit,
                               masterAccount, fromDate, toDate, module);
        }

      } catch (IOException ex) {
        // Only IOException is reported here. A ServerArchipelException leaves the method after
        // finally closes the files.
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
        try {
          showErrorMessage(pl, oswlog,
                           res1.getString("Error") + ' ' + ex.getMessage());
        } catch (IOException ioe) {
          ExceptionHandlerServer.handle(ioe);
        }
      } finally {
        // Writers are closed before their streams. A failure in one close skips the rest and is
        // passed to the exception handler.
        try {
          if (osw != null)
            osw.close();
          if (fos != null)
            fos.close();
          if (oswlog != null)
            oswlog.close();
          if (los != null)
            los.close();
          if (oswlogV != null)
            oswlogV.close();
          if (losV != null)
            losV.close();
        } catch (Exception ex) {
          try {
            ExceptionHandlerServer.handle(ex, "", "", false, true, session,
                                          null);
          } catch (Exception e) {}
        }

      }
    }
  }

  private String getRemarkLine(String origString, int lineNr) {
    if (origString != null && !origString.equals("") && lineNr > 0) {
      String hlp = origString;
      ArrayList lines = new ArrayList();

      char chCR = 13;
      char chLF = 10;

      int minPos = hlp.indexOf(chLF);

      while (minPos > 0) {
        lines.add(hlp.substring(0, minPos));

        if ( (minPos + 1) <= hlp.length())
          hlp = hlp.substring(minPos + 1, hlp.length());
        else
          hlp = "";

        minPos = hlp.indexOf(chLF);
      }

      lines.add(hlp);

      if (lines.size() < lineNr)
        return "";
      else
        return (String) lines.get(lineNr - 1);

    } else
      return "";
  }

  /**
   * Turns the collected residual-value invoices of a debtor into per-week residual records plus
   * one consolidated residual invoice. Returns the consolidated net and VAT amounts as two
   * Doubles, or an empty list when no line was consolidated.
   */
  private ArrayList processResidualValueInvoiceLinesSeeberger(Transaction trans,
      ProxyCallbackProgressListener pl, ArrayList resInvoices,
      Date fromDate, Date toDate,
      OutputStreamWriter exportFile, OutputStreamWriter logFile,
      OutputStreamWriter osw, double taxPerc, String debtorRemark,
      boolean showLogMessage) throws
      ServerArchipelException, IOException {


    Iterator itInvoices = resInvoices.iterator();
    InvoiceHeader cih = null;
    long minInvoiceNumber = -1;
    long maxInvoiceNumber = -1;
    java.sql.Date lastMonday = null;
    boolean invoiceExported = false;
    ArrayList result = new ArrayList();


    while (itInvoices.hasNext()) {


      InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
      long debtorID = ih.getDebtor().getID();


      // Announces each debtor once. The remembered ID is a field, so it keeps its value between
      // calls.
      if (lastResValueDebtorID != debtorID) {
        showMessage(pl, logFile,
                    res1.getString("msgProcessingResidualValueInvocies") +
                    ' ' + ih.getDebtor().getNumber());
        lastResValueDebtorID = debtorID;
      }


      // The first header creates the consolidated header with a fresh EDIINVNUMBER value, the
      // debtor as both debtor and customer, and the end of the date range as invoice date.
      if (cih == null) {
        cih = new InvoiceHeader();
        cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(trans,
            businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
        cih.setDebtor(ih.getDebtor());
        cih.setCustomer(ih.getDebtor());
        cih.setInvoiceDate(toDate);
        cih.setInvoiceLines(new ArrayList());
        cih.setStartDate(ih.getStartDate());
        cih.setEndDate(ih.getEndDate());
      } else { // compare min Startdate and max Enddate of all invoices in the consolidation
        // set new StartDate if old one is null or the new date is before the old date
        if (ih.getStartDate() != null &&
            (cih.getStartDate() == null ||
             (cih.getStartDate() != null &&
              obvatia.util.ABSUtil.compareSQLDates(cih.getStartDate(),
                                                    ih.getStartDate()) > 0))) {
          cih.setStartDate(ih.getStartDate());
        }
        // set new EndDate if old one is null or the new date is after the old date
        if (ih.getEndDate() != null &&
            (cih.getEndDate() == null ||
             (cih.getEndDate() != null &&
              obvatia.util.ABSUtil.compareSQLDates(cih.getEndDate(),
                                                    ih.getEndDate()) < 0))) {
          cih.setEndDate(ih.getEndDate());
        }

      }

      // -1 marks an unset bound. The smallest and largest invoice numbers go into the first two
      // 105 records of the consolidated invoice.
      if (minInvoiceNumber == -1 || minInvoiceNumber > ih.getInvoiceNumber())
        minInvoiceNumber = ih.getInvoiceNumber();
      if (maxInvoiceNumber == -1 || maxInvoiceNumber < ih.getInvoiceNumber())
        maxInvoiceNumber = ih.getInvoiceNumber();


      // Residual lines come back grouped as week headers, with descriptions in the plant language.
      ArrayList weekInvoices = pdInvoiceLine.
          getResValueLinesForEDIFaktSeeburger(trans, ih,
                                              businessUnit.getPlant().
                                              getLanguage().getID());

      if (weekInvoices == null || weekInvoices.size() == 0) {
        if (showLogMessage) {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' +
                      res1.getString("not_exported_No_Residual_Lines"));
        }
      } else {

        Iterator itWInvoices = weekInvoices.iterator();


        while (itWInvoices.hasNext()) {


          InvoiceHeader wih = (InvoiceHeader) itWInvoices.next();

          // lastMonday ends up as the latest week invoice date.
          if (lastMonday == null ||
              ABSUtil.compareSQLDates(lastMonday, wih.getInvoiceDate()) < 0) {
            lastMonday = wih.getInvoiceDate();
          }

          // A non-null string means at least one line had an EAN. The builder has also merged
          // those lines into cih.
          String str = getResidualInvoiceSeebergerAsString(pl, logFile, trans,
              cih, ih, wih,
              taxPerc);
          if (str != null) {
            exportFile.write(str);
            invoiceExported = true;
          }

        }

        if (invoiceExported) {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' + res1.getString("successfully_exported"));
        } else {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' + res1.getString("not_exported_No_Residual_Line"));
        }

      }
    }


    // The consolidated record is written only when some line was merged. The builder stores net
    // and VAT on cih, which is why the amounts are read after the call.
    if (cih != null && cih.getInvoiceLines() != null && cih.getInvoiceLines().size() != 0) {
      String str = getResidualConsolidatedInvoiceSeebergerAsString(trans, cih,
          fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday,
          taxPerc, debtorRemark);

      result = new ArrayList(2);
      result.add(0, new Double(cih.getTotalAmountExclVAT()));
      result.add(1, new Double(cih.getTotalMinusAdjustment()));

      exportFile.write(str);
      // Each consolidated invoice also gets a row in the protocol file.
      exportConsolidatedInvoiceSeeberger(osw, cih, toDate);
    }

    return result;

  }

	/**
	 * general Invoice
	 */
	public void exportToEDIFaktSeeberger(String directory, ProxyCallbackProgressListener pl,
											OutputStreamWriter exportFile,
											OutputStreamWriter logFile, Transaction trans,
											Customer masterAccount,
											Date fromDate, Date toDate) throws ServerArchipelException,IOException {
		// Writes one master account's invoices as fixed-width records: week records and one
		// consolidated invoice per debtor, residual-value invoices, and a closing 500 record
		// followed by an end marker. Two side files next to the export hold a condensed summary
		// (suffix 1) and a protocol listing (suffix 2), both named after the search name and
		// today's yyyyMMdd. The run's general number is drawn first because the consolidated
		// records and the 500 record refer to it.
		FileOutputStream fos1=null;
		OutputStreamWriter osw1=null;
		FileOutputStream fos2=null;
		OutputStreamWriter osw2=null;
		try {
			//get a uniqueID for the General Invoice text file
			ediGeneralInvNo=AppServer.getInstance().getSSNextVal(trans, businessUnit.getPlant(),
																	"EDIGENERALINVNO",session.getLocale());
			Date today=new Date(System.currentTimeMillis());

			File file=new File(directory,masterAccount.getSearchName()+"1_"+
								dateFormat.format(today)+".txt");
			fos1=new FileOutputStream(file.getAbsolutePath(),false);
			osw1=new OutputStreamWriter(fos1,charsetName);
			file=new File(directory,masterAccount.getSearchName()+"2_"+
								dateFormat.format(today)+".txt");
			fos2=new FileOutputStream(file.getAbsolutePath(),false);
			osw2=new OutputStreamWriter(fos2,charsetName);

			ArrayList invoices=pdInvoiceHeader.getInvoicesForEDIFaktSeeburger(trans,
													masterAccount.getID(), fromDate, toDate);
			// Without invoices, the run stops after creating the side files, which finally closes
			// empty.
			if(invoices==null || invoices.size()==0){
				showErrorMessage(pl, logFile, res1.getString("No_Invoice_found_"));
				return;
			}
			// The protocol page header has a timestamp 24 wide, a title 57 wide and a page field 9
			// wide, 90 columns in all.
			osw2.write(ABSUtil.getFixLengthString(dateTimeFormat1.format(today),24));
			osw2.write(ABSUtil.getFixLengthString("Protokoll EDI-Rechnungen von " +
												businessUnit.getDescription(),57));
			osw2.write(ABSUtil.getFixLengthString("SEITE 1",9)+"\r\n");

			osw2.write(ABSUtil.getFixLengthString("",24));
			osw2.write(ABSUtil.getFixLengthString("",66)+"\r\n");

			// The column headings are 20, 12, 17, 16, 15 and 10 wide, matching the rows written
			// for each consolidated invoice.
			osw2.write(ABSUtil.getFixLengthString("ILN-RE-EMPFÄNGER",20));
			osw2.write(ABSUtil.getFixLengthString("MARKT",12));
			osw2.write(ABSUtil.getFixLengthString("RECHNUNGSNUMMER",17));
			osw2.write(ABSUtil.getFixLengthString("RECHNUNGSDATUM",16));
			osw2.write(ABSUtil.getFixLengthString("WÄHRUNG",15));

			osw2.write(ABSUtil.getFixLengthString("NTO.BETRAG",10)+"\r\n");

			// One contact person for the condensed summary and one tax percentage for every debtor
			// and record of the run.
			ContactPerson contactPerson=pdContactPerson.getInvoiceContactPerson(trans,
																	masterAccount.getID());
			double taxPerc=pdInvoiceLine.getTaxPercForEDIFaktSeeburger(trans,
									masterAccount.getID(), fromDate, toDate);
			double totalAmountExclVAT=0;
			double totalVATAmount=0;
			long minInvoiceNumber=-1;
			long maxInvoiceNumber=-1;
			Date lastMonday=null;
			Iterator itInvoices=invoices.iterator();
			long lastDebtorID=-1;
			InvoiceHeader cih=null;
			InvoiceLineProduct resValueInvoiceLines=null;
			boolean invoiceExported=false;
			boolean hasResValueLines;
			// The progress listener is used without a null check throughout this export.
			pl.setNoOfUnitsBar(invoices.size());

			ArrayList resValueInvoices=new ArrayList();
			String firstDebtorRemarkLine="";
			String secondDebtorRemarkLine="";
			while(itInvoices.hasNext()){
				InvoiceHeader ih=(InvoiceHeader)itInvoices.next();
				pl.incrementBar();
				long debtorID=ih.getDebtor().getID();

				// Invoices whose debtor or customer has no ILN are reported and skipped, leaving
				// consolidation and totals untouched.
				if(ih.getDebtor().getIlnNumber()==0){
					showErrorMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
									ih.getInvoiceNumber()+' '+
									res1.getString("not_exported_ILN")+' '+
									ih.getDebtor().getNumber());
					continue; //Invoice won't be exported without ILN of Debtor
				}
				if(ih.getCustomer().getIlnNumber()==0){
					showErrorMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
									ih.getInvoiceNumber()+' '+
									res1.getString("not_exported_ILN1")+' '+
									ih.getCustomer().getNumber());
					continue; //Invoice won't be exported without ILN of Customer
				}
				// On a debtor change, the previous debtor's consolidated and residual invoices are
				// written first, and only then are the new debtor's remark lines read. Each flush
				// therefore uses the remarks of the debtor it belongs to. For the very first
				// debtor there is nothing to flush, so its remarks are read up front.
				if(debtorID != lastDebtorID){
					if(lastDebtorID==-1){
						firstDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),1).trim();
						if(firstDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark"));
						}
						secondDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),2).trim();
						if(secondDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark2"));
						}

					}
					if(cih!=null && cih.getInvoiceLines()!=null && cih.getInvoiceLines().size()!=0){
						String str=getConsolidatedInvoiceSeebergerAsString(trans, cih, fromDate,
								toDate,minInvoiceNumber,maxInvoiceNumber,lastMonday,taxPerc,firstDebtorRemarkLine);
						// Run totals add each consolidated net and VAT amount rounded to cents.
						// The VAT travels in TotalMinusAdjustment, set by the builder.
						totalAmountExclVAT += ABSUtil.round(cih.getTotalAmountExclVAT(),2);
						totalVATAmount += ABSUtil.round(cih.getTotalMinusAdjustment(),2);
						exportFile.write(str);
						exportConsolidatedInvoiceSeeberger(osw2, cih, toDate);
					}
					// Residual headers collected for the previous debtor are processed, and the
					// list is cleared for the new debtor.
					if(resValueInvoices!=null && resValueInvoices.size()>0){
						ArrayList amounts=processResidualValueInvoiceLinesSeeberger(trans,pl,resValueInvoices,fromDate,toDate,
								exportFile,logFile,osw2,taxPerc,secondDebtorRemarkLine,true);
						if(amounts!=null && amounts.size()==2){
							totalAmountExclVAT+=ABSUtil.round(((Double)amounts.get(0)).doubleValue(),2);
							totalVATAmount+=ABSUtil.round(((Double)amounts.get(1)).doubleValue(),2);
						}
						resValueInvoices.clear();
					}
					showMessage(pl, logFile, res1.getString("msgProcessingInvoices")+' '+
									ih.getDebtor().getNumber());
					if(lastDebtorID!=-1){
						//get the first row in longText that will be marked in the consolidated line
						firstDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),1).trim();
						if(firstDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark"));
						}
						secondDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),2).trim();
						if(secondDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark2"));
						}
					}
					lastDebtorID=debtorID;
					// Each debtor gets a new consolidated header with its own EDIINVNUMBER value,
					// fresh number bounds and a reset lastMonday.
					cih=new InvoiceHeader();
					cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(trans,
										businessUnit.getPlant(), "EDIINVNUMBER",session.getLocale()));
					cih.setDebtor(ih.getDebtor());
					cih.setCustomer(ih.getDebtor());
					cih.setInvoiceDate(toDate);
					cih.setStartDate(ih.getStartDate());
					cih.setEndDate(ih.getEndDate());
					cih.setInvoiceLines(new ArrayList());
					minInvoiceNumber=-1;
					maxInvoiceNumber=-1;
					lastMonday=null;
					invoiceExported=false;
				}
				else{ //same Debtor
					//for InvoiceHeader from same Debtor: start at the earliest date
					if(cih != null && ih.getStartDate() != null &&
						 (cih.getStartDate() == null ||
							(cih.getStartDate() != null &&
							ABSUtil.compareSQLDates(cih.getStartDate(), ih.getStartDate()) > 0))) {
						cih.setStartDate(ih.getStartDate());
					}

					//and end at the latest date
					if(cih != null && ih.getEndDate() != null &&
					   (cih.getEndDate() == null ||
							(cih.getEndDate() != null &&
							ABSUtil.compareSQLDates(cih.getEndDate(), ih.getEndDate()) < 0))) {
						cih.setEndDate(ih.getEndDate());
					}
				}
				if(minInvoiceNumber==-1 || minInvoiceNumber > ih.getInvoiceNumber()){
					minInvoiceNumber=ih.getInvoiceNumber();
				}
				if(maxInvoiceNumber==-1 || maxInvoiceNumber < ih.getInvoiceNumber()){
					maxInvoiceNumber=ih.getInvoiceNumber();
				}
				// Week lines and the residual line are fetched separately. A residual line marks
				// the invoice special when it has a tax group, and the invoice is queued for
				// residual processing.
				ArrayList weekInvoices=pdInvoiceLine.getLinesForEDIFaktSeeburger(trans,ih);
				hasResValueLines=true;
				resValueInvoiceLines=pdInvoiceLine.getResidualLineForEDIFaktSeeburger(trans,ih);
				if(resValueInvoiceLines==null){
					hasResValueLines=false;
				}
				if(hasResValueLines){
					if(resValueInvoiceLines.getTaxGroup()!=null){
						ih.setSpecial(true);
					}
					else{
						ih.setSpecial(false);
					}
					resValueInvoices.add(ih);
				}

				// Without week lines, nothing is written for this invoice, although it may already
				// be queued for residual values.
				if(weekInvoices==null || weekInvoices.size()==0){
					showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
										ih.getInvoiceNumber()+' '+
										res1.getString("not_exported_No_Lines"));
					continue;
				}
				else{
					Iterator itWInvoices=weekInvoices.iterator();
					while(itWInvoices.hasNext()){
						InvoiceHeader wih=(InvoiceHeader)itWInvoices.next();
						if(lastMonday==null ||
							ABSUtil.compareSQLDates(lastMonday,wih.getInvoiceDate()) < 0){
							lastMonday=wih.getInvoiceDate();
						}
						// Each week header yields a record set, and the builder merges its
						// exported lines into cih.
						String str=getInvoiceSeebergerAsString(pl, logFile, trans, cih, ih, wih, taxPerc);
						if(str!=null) {
							exportFile.write(str);
							invoiceExported=true;
						}
					}
					if(invoiceExported){
						showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
											ih.getInvoiceNumber()+' '+
											res1.getString("successfully_exported"));
						continue;
					}
					else{
						showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
											ih.getInvoiceNumber()+' '+
											res1.getString("not_exported_No_Line"));
						continue;
					}

				}
			}
			// The loop flushes only on a debtor change, so the last debtor is written here.
			if(cih!=null && cih.getInvoiceLines()!=null && cih.getInvoiceLines().size()!=0){
				String str=getConsolidatedInvoiceSeebergerAsString(trans, cih, fromDate,
								toDate, minInvoiceNumber,maxInvoiceNumber,
								lastMonday,taxPerc,firstDebtorRemarkLine);
				totalAmountExclVAT += ABSUtil.round(cih.getTotalAmountExclVAT(),2);
				totalVATAmount += ABSUtil.round(cih.getTotalMinusAdjustment(),2);
				exportFile.write(str);
				exportConsolidatedInvoiceSeeberger(osw2, cih, toDate);
			}
			if(resValueInvoices!=null && resValueInvoices.size()>0){
				ArrayList amounts=processResidualValueInvoiceLinesSeeberger(trans,pl,resValueInvoices,fromDate,toDate,
						exportFile,logFile,osw2,taxPerc,secondDebtorRemarkLine,false);
				if(amounts!=null && amounts.size()==2){
					totalAmountExclVAT+=ABSUtil.round(((Double)amounts.get(0)).doubleValue(),2);
					totalVATAmount+=ABSUtil.round(((Double)amounts.get(1)).doubleValue(),2);
				}
				resValueInvoices.clear();
			}
			// The gross total is net plus VAT, rounded to cents.
			double totalBrutto=ABSUtil.round(totalAmountExclVAT+totalVATAmount,2);

			//Export the GENERAL INVOICES in a condensed form
			StringBuffer sbuf=new StringBuffer(1000);
			// The closing 500 record writes amounts as cents times ten in 18 digits, so 1234.56
			// becomes 000000000001234560. The tax rate is percent times 100 in four digits, so 19
			// becomes 1900.
			sbuf.append("500");
			sbuf.append("01");//Nachrichtennummer
			sbuf.append("393");//Nachrichtentyp Liefer-/Leistungsrechnung
			sbuf.append(ABSUtil.getFixLengthString(""+ediGeneralInvNo,17));
			sbuf.append(dateFormat2.format(toDate));
			sbuf.append("0");
			sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100),4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalVATAmount,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto,2)*100)*10,18,true));
			sbuf.append("EUR");
			sbuf.append(ABSUtil.getFixLengthLong(0,12,true));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));//kein steuerpflichtiger Lieferant
			sbuf.append(ABSUtil.getFixLengthString(" ",8));
			sbuf.append(ABSUtil.getFixLengthString(" ",8));//kein Zahlungsdatum
			sbuf.append(ABSUtil.getFixLengthString(" ",8));//kein Faelligkeitsdatum
			sbuf.append(ABSUtil.getFixLengthString(" ",618));
			sbuf.append("\r\n");

			// After the 500 record, a single character with code 26 marks the end of the export
			// file.
			exportFile.write(sbuf.toString());
			//mark end of file
			exportFile.write(26);

			// The condensed summary receives the same run totals as the 500 record.
			exportCondensedInvoiceSeeberger(osw1, businessUnit, masterAccount, toDate,
					ediGeneralInvNo, totalAmountExclVAT, taxPerc, totalVATAmount,
					totalBrutto, contactPerson);



			// The protocol footer shows the net total under SUMME, the ENDSUMMEN heading, and the
			// net total again.
			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("SUMME",10));
			osw2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT,2)),
									12)+"\r\n");
			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("ENDSUMMEN",10)+"\r\n");

			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("SUMME",10));
			osw2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT,2)),
									12)+"\r\n");
			osw2.write("* * * * * ENDE DES BERICHTS * * * * *\r\n");


		}
		finally{
			// Only the side files are closed here; the export and log writers belong to the
			// caller.
			try{
				if(osw1!=null) osw1.close();
				if(fos1!=null) fos1.close();
				if(osw2!=null) osw2.close();
				if(fos2!=null) fos2.close();
			}
			catch(Exception ex){
				try{
					ExceptionHandlerServer.handle(ex, "", "",
										false, true, session, null);
				}
				catch(Exception ex2){}
			}
		}
	}

	/**
	 * Writes one protocol row: the debtor ILN as 13 digits in a 20-wide column, search name 12,
	 * consolidated number 17, end date 16, currency 15, and net amount right-aligned in 10.
	 */
	private void exportConsolidatedInvoiceSeeberger(OutputStreamWriter osw,
						InvoiceHeader invoiceHeader, Date toDate) throws IOException{
		osw.write(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(),13,true),20));

		osw.write(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getSearchName(),12));
		osw.write(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),17));

		osw.write(ABSUtil.getFixLengthString(dateFormat1.format(toDate),16));
		osw.write(ABSUtil.getFixLengthString("  EUR  ",15));

		osw.write(ABSUtil.LeftPad(floatFormat1.format(
						ABSUtil.round(invoiceHeader.getTotalAmountExclVAT(),2)),10)+"\r\n");
	}

  
  // condensed invoice section
  
  private void exportCondensedInvoiceSeeberger(OutputStreamWriter osw, BusinessUnit businessUnit,
                                               Customer masterAccount, java.sql.Date toDate,
                                               long condensedInvNo, double totalAmountExclVAT,
                                               double taxPerc, double totalVATAmount, double totalBrutto,
                                               ContactPerson contactPerson) throws java.io.IOException {
    // write header part
    
    osw.write(getLine('-', 120) + "\r\n");
    // The condensed summary is a 120-column form: dashed rules, boxes split 47/48/25 for issuer,
    // data supplier and sheet count, then recipient, transfer date and sending number.
    osw.write("EAN101PR                               Verdichtete Sammelabrechnung\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 47));
    osw.write(ABSUtil.getFixLengthString("| Datenlieferant", 48));
    osw.write(ABSUtil.getFixLengthString("| Gesamtanzahl Blatt: 1", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Name: Beispiel Textilservice AG", 47));
    osw.write(ABSUtil.getFixLengthString("| Name: Beispiel Textilservice AG", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    // ILNs are zero-padded to 13 digits inside the boxes.
    osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13,
                                                                            true), 47));
    osw.write(ABSUtil.getFixLengthString("| ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13,
                                                                             true), 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsempfänger", 47));
    osw.write(ABSUtil.getFixLengthString("| Übertragungsdatum der DFÜ Datei", 48));
    osw.write(ABSUtil.getFixLengthString("| Fortlaufende Sende-Nr.", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true), 47));
    osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 48));
    osw.write(ABSUtil.getFixLengthString("| der Datei " + condensedInvNo, 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(masterAccount.getName(), 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    String str = "";
    // Street and postcode come from the account's invoice address and are left blank without one.
    if (masterAccount.getInvoiceAddress() != null) str = masterAccount.getInvoiceAddress().getStreet();
    osw.write(ABSUtil.getFixLengthString(str, 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    str = "";
    if (masterAccount.getInvoiceAddress() != null) str = masterAccount.getInvoiceAddress().getZipCode();
    osw.write(ABSUtil.getFixLengthString(str, 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");

    // write blocks
    
    osw.write("Aufstellung aller Rechnungslisten:\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("ILN -", 19));
    osw.write(ABSUtil.getFixLengthString("| Reli Nr", 12));
    osw.write(ABSUtil.getFixLengthString("| Reli", 14));
    osw.write(ABSUtil.getFixLengthString("| Steuerpflicht.", 18));
    osw.write(ABSUtil.getFixLengthString("| Ust %", 8));
    osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 18));
    osw.write(ABSUtil.getFixLengthString("| Endbetrag", 22));
    osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 19));
    osw.write(ABSUtil.getFixLengthString("|", 12));
    osw.write(ABSUtil.getFixLengthString("| Datum", 14));
    osw.write(ABSUtil.getFixLengthString("| Betrag.", 18));
    osw.write(ABSUtil.getFixLengthString("|", 8));
    osw.write(ABSUtil.getFixLengthString("|", 18));
    osw.write(ABSUtil.getFixLengthString("|", 22));
    osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    // One data row holds the run number padded to seven digits, the date, net, rate, VAT, gross
    // and EUR. Five empty ruled rows follow to fill out the form.
    osw.write(ABSUtil.getFixLengthString("" + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 19));
    osw.write(ABSUtil.getFixLengthString("| " + ABSUtil.LeftPad(String.valueOf(condensedInvNo), 7, '0'), 12));
    osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 14));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 18));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 8));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 18));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 22));
    osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    for (int i = 0; i < 5; i++) {
      osw.write(ABSUtil.getFixLengthString(" ", 19));
      osw.write(ABSUtil.getFixLengthString("| ", 12));
      osw.write(ABSUtil.getFixLengthString("| ", 14));
      osw.write(ABSUtil.getFixLengthString("| ", 18));
      osw.write(ABSUtil.getFixLengthString("| ", 8));
      osw.write(ABSUtil.getFixLengthString("| ", 18));
      osw.write(ABSUtil.getFixLengthString("| ", 22));
      osw.write(ABSUtil.getFixLengthString("| ", 9) + "\r\n");
      osw.write(getLine('-', 120) + "\r\n");
    }
    // The tax totals block repeats net, rate, VAT and gross.
    osw.write(ABSUtil.getFixLengthString("Steuerflicht. Betrag", 32));
    osw.write(ABSUtil.getFixLengthString("| Ust %", 9));
    osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 35));
    osw.write(ABSUtil.getFixLengthString("| Endbetrag", 35));
    osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 32));
    osw.write(ABSUtil.getFixLengthString("|", 9));
    osw.write(ABSUtil.getFixLengthString("|", 35));
    osw.write(ABSUtil.getFixLengthString("|", 35));
    osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Total:  " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 32));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 9));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 35));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 35));
    osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Ansprechpartner:", 37));
    osw.write(ABSUtil.getFixLengthString("Tel", 26));
    osw.write(ABSUtil.getFixLengthString("Fax", 26));
    osw.write(ABSUtil.getFixLengthString("eMail", 31) + "\r\n");
    // A missing contact person leaves all four contact fields blank.
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getName(), 37));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getPhone(), 26));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getFax(), 26));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getEMail(), 31) + "\r\n");
  }

  
  /**
   * Builds a run of one character; for example, ('-', 120) gives the 120-wide rules of the
   * summary.
   */
  private String getLine(char ch, int width) {
    StringBuffer buff = new StringBuffer(width);
    for (int i = 0; i < width; i++) {
      buff.append(ch);
    }
    return buff.toString();
  }

    /**
     * Builds a debtor's consolidated invoice: header 100, four 105 date records, 110 remark, 115
     * tax, four 120 party records, a 200 and 280 pair per merged line, and the 400 summary. The
     * 100, 105 and 115 records each come to 1024 characters before CRLF. Net and VAT are stored
     * back on the header for the caller's totals.
     */
    private String getConsolidatedInvoiceSeebergerAsString(Transaction trans, InvoiceHeader invoiceHeader,
                                                           Date fromDate, Date toDate,
                                                           long firstInvNo, long lastInvNo,
                                                           Date lastMondayDate, double taxPerc,
                                                           String debtorRemark) throws ServerArchipelException {
        StringBuffer sbuf = new StringBuffer(5000);

        sbuf.append("100"); //TRANSAKTION
        sbuf.append("01"); //VERSION
        sbuf.append("380"); //RECHNUNG 1
        sbuf.append(ABSUtil.getFixLengthString("9", 3)); //DEBITORKREDITOR
        sbuf.append(ABSUtil.getFixLengthString("42", 3)); //NUTZERKENNUNG
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35)); //RECHNUNGSNR
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //IMPORTIND
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //E.C.NEW TRANSPORT IND ID
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); //A.C.NEW TRANSACT.TYPE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //BELEGNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 931)); //FILLER
        sbuf.append("\r\n");

        //Dates
        sbuf.append("105"); //DATUM 1
        sbuf.append("01"); //VERSION
        sbuf.append("137"); //Dokumentdatum
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); //DATUMSTYP
        // The first 105 record carries the lowest invoice number of the group, the second the
        // highest, and the third the run's general number.
        sbuf.append(ABSUtil.getFixLengthString(firstInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        sbuf.append("105"); //DATUM 2
        sbuf.append("01"); //VERSION
        sbuf.append("137"); //Dokumentdatum
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(lastInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        sbuf.append("105"); //DATUM 3
        sbuf.append("01"); //VERSION
        sbuf.append("183"); //DATUMSCODE
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(ediGeneralInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        sbuf.append("105"); //DATUM 4
        sbuf.append("01"); //VERSION
        sbuf.append("263"); //DATUMSCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("718", 3)); //DLCFORMAT
        // The period field holds start and end as yyyyMMdd back to back, 16 characters, with eight
        // blanks for a missing date.
        String hlpStr = invoiceHeader.getStartDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate()); //Start Date
        hlpStr += invoiceHeader.getEndDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate()); //End Date
        sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        //Free Text
        sbuf.append("110"); //TEXTER 1
        sbuf.append("01"); //VERSION
        sbuf.append("ZZZ"); //TEXTARTCODE
        // The debtor's first remark line, cut or padded to 70.
        sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70)); //FREITEXT1
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 666)); //FILLER
        sbuf.append("\r\n");

        //Steuerdaten
        sbuf.append("115"); //STEUER
        sbuf.append("01"); //VERSION
        sbuf.append("EUR"); //WAEHRUNGSCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //TECHNSCHLUessEL
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //RABATTBUCHUNGSSCHLUessEL
        // The tax rate is percent times 100, truncated, in four digits: 19 gives 1900 and 7 gives
        // 0700.
        sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //MWST-PROZENTSATZ
        sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //EINGABEKENNZEICHEN:Null
        sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); //MWST-BETRAG
        sbuf.append(ABSUtil.getFixLengthString("4", 3)); //MWST-CODE:4 Netto ohne vorsteuer
        sbuf.append(ABSUtil.getFixLengthString(" ", 990)); //FILLER
        sbuf.append("\r\n");

        //NAD Segment
        //Supplier
        sbuf.append("120"); //NAD 1
        sbuf.append("01"); //VERSION
        sbuf.append("SU "); //PARTNERFUNKTION
        // SU is the business unit by ILN with its internal VAT number. BY and DP are the debtor,
        // with name and, when present, invoice address. SE repeats the business unit.
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Debitor
        sbuf.append("120"); //NAD 2
        sbuf.append("01"); //VERSION
        sbuf.append("BY "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        // The address fields of BY and DP are filled only when the debtor has an invoice address;
        // the country code is read in either case.
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //GEOGRAPHISCHERCODE
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //P.ID OUT VOREINGESTELLT
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        }
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //TRANSPORT-KENNZEICHEN INLAND
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        }
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Rechnungsadresse
        sbuf.append("120"); //NAD 3
        sbuf.append("01"); //VERSION
        sbuf.append("DP "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //P.ID OUT VOREINGESTELLT
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        }
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //TRANSPORT-KENNZEICHEN INLAND
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        }
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Umsatzsteuergruppe
        sbuf.append("120"); //NAD 4
        sbuf.append("01"); //VERSION
        sbuf.append("SE "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));
        // The group VAT number takes the last 169 characters. Together with the extra 35-character
        // blank before it, that matches the 204-character filler the other party records end with.
        sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169)); //UMSATZSTEUERNUMMER DER GRUPPE
        sbuf.append("\r\n");


        //Invoice Lines
        double totalAmountExclVAT = 0;
        double totalTaxableAmount = 0;
        Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
        InvoiceLine ilp;
        int seqNo = 0;
        // Merged lines are cast to InvoiceLineProduct. updateConsolidatedInvoice accepts only that
        // type, so the cast holds for every line it added.
        while (itLines.hasNext()) {
            ilp = (InvoiceLine) itLines.next();

            seqNo++;

            sbuf.append("200"); //LINEITEM
            sbuf.append("01"); //VERSION
            sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //ANZ.DOKUMENTE
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //KODEFORMAT
            sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //DOKUMENTEN STATUS
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //KODESTATUS
            sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct) ilp).getProduct().getEANNumber(), 13, true), 35)); //VORANSICHTS-TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct) ilp).getDummyNANNumber(), 13, true), 13)); //VORANSICHTS-SORTIMENT-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 22)); //INTERNE SORTIMENT-NR.
            sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); //PARTNERS-TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ZERTIFIKAT-NR.
            sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); //ARTIKEL-BEZEICHNUNG
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ARTIKEL-BEZEICHNUNG 2
            sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //INTERNE NAECHSTE VERSAND MENGE
            sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //BESTELLMENGE
            sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); //KODE FUER ME-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ME-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //AUSLIEFERUNGMENGEN-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE 2
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE 3
            sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //GEWICHTSEINHEIT (Filler)
            sbuf.append(ABSUtil.getFixLengthString("V", 3)); //KODE FUER PREISEINHEITEN
            sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //PREISFORM
            // Quantity in thousandths, truncated: 2.5 gives 2500.
            sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getBilledQty() * 1000), 15, true)); //VERSANDMENGE
            sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //N.A.
            // The amount is rounded to cents and written as cents times ten: 12.34 gives 12340.
            sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(), 2) * 100) * 10, 18, true)); //NETTOWERT
            sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTOWERT MIT PFAND
            sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BEDARFSSCHLUSTELUnG
            sbuf.append(ABSUtil.getFixLengthString(" ", 596)); //FILLER
            sbuf.append("\r\n");

            sbuf.append("280"); //PREISE
            sbuf.append("01"); //VERSION
            sbuf.append("AAA"); //PREISKENNZEICHEN
            // The price is written in ten-thousandths and truncated toward zero, not rounded.
            sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getPrice() * 10000), 15, true)); //NETTOPREIS
            sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); //PREISEINHEITSTYP
            sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //PREISEINHEITFAKTOR
            sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //KIND OF SCALED PRICE UPPER BOUND
            sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //KIND OF SCALED PRICE GUELTIGKEITSDATUM
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //KONDITIONS-BEZEICHNUNG
            // Only lines with a tax group carry the rate. The others write 0000 and stay out of
            // the taxable sum.
            if (ilp.getTaxGroup() != null) {
                sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //BRUTTOPREISPROZENT
            } else {
                sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //BRUTTOPREISPROZENT
            }
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //ZIELMENGEN-KENNZEICHEN
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //REGULIERUNGSOPTION
            sbuf.append(ABSUtil.getFixLengthString(" ", 928)); //FILLER
            sbuf.append("\r\n");

            totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
            if (ilp.getTaxGroup() != null) {
                totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
            }
        }
        //Summe
        totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
        totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
        // VAT applies only to the taxable sum: 100.00 taxable at 19 gives 19.00, and gross is net
        // plus that amount.
        double vatAmount = ABSUtil.round((totalTaxableAmount * taxPerc) / 100, 2);
        double bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);

        // The 400 record fills most amount slots with zeros. Only net (twice), VAT and gross
        // (twice) carry values, all as cents times ten.
        sbuf.append("400"); //SUMME
        sbuf.append("01"); //VERSION
        sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //ANZ.DOKUMENTE
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //ANZ.SUBDOKUMENTE (Filler)
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST-FREIER WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTO
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTO
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //SUMME MWST DATEN
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BERECHNUNGSGRUNDLAGE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //STEUERLICHER MWST PROZENTSATZ
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BEWERTETE STEUER
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //ZUSCHLAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //RABATT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NUMMER DER MIST UMSATZSTEUERGRUPPE
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //SUMME MWST DATEN
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTOWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST WERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BRUTTOWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //GESAMTSUMME RABATTE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); //NETTO WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2) * 100) * 10, 18, true)); //MWST AMOUNT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //GESAMTSUMME AUFSCHLAeGE
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); //RECHNUNGSSUMME EXKLUSIVE MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //FREMDWAEHRUNG MWST BETRAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //ERGEBNIS FREMDWAEHRUNGSUMMEN
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); //RECHNUNGSSUMME INKLUSIVE MWST
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); //ZU ZAHLENDER BETRAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //SUMME INKL. PFAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //fILLER
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSMENGE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSGEWICHT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSVOLUMEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 459)); //fILLER
        sbuf.append("\r\n");

        // Results go back onto the header. TotalMinusAdjustment carries the VAT amount, and
        // callers read it from there.
        invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        invoiceHeader.setTotalMinusAdjustment(vatAmount);

        return sbuf.toString();
    }

	
	/**
	 * Same consolidated layout for residual values. The lines are OutOfCirculationHistory entries,
	 * each producing a 200 item record, a 210 record with the wearer's name, and a 280 price
	 * record with the residual value.
	 */
	private String getResidualConsolidatedInvoiceSeebergerAsString(Transaction trans,
			InvoiceHeader invoiceHeader, Date fromDate, Date toDate,
			long firstInvNo, long lastInvNo, Date lastMondayDate,
			double taxPerc, String debtorRemark)
			throws ServerArchipelException {
		
		StringBuffer sbuf = new StringBuffer(5000);
		
		// Record 100
		sbuf.append("100"); //Dataset identification
		sbuf.append("01");  //ODETTE Transaction Set ID
		sbuf.append("380"); // Invoice Document Type
		sbuf.append(ABSUtil.getFixLengthString("9", 3)); // Document Functions
		sbuf.append(ABSUtil.getFixLengthString("42", 3)); // Invoice Type
		sbuf.append(ABSUtil.getFixLengthString("" +  invoiceHeader.getInvoiceNumber(), 35)); // EDI Unit Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Customer Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Supplier Internal Invoice Number
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // Invoice Detail File Entries Separatorr
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Payment Card Type
		sbuf.append(ABSUtil.getFixLengthString(" ", 931)); // reserve
		
		sbuf.append("\r\n");

		// Record 105 - first inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("137"); // date type invoice date/time issued
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  firstInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");

		// Record 105 - last inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("137"); // date type invoice date/time issued
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  lastInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");
		
		// Record 105 - inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("183"); // date type invoice date
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  ediGeneralInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");
		
		// Record 105 - period date

		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("263"); // date type invoice date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // date or period
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); // Date format qualifier
		String hlpStr;
		hlpStr = invoiceHeader.getStartDate() == null ? ABSUtil.getFixLengthString( " ", 8) : dateFormat2.format(invoiceHeader.getStartDate());
		hlpStr += invoiceHeader.getEndDate() == null ? ABSUtil.getFixLengthString( " ", 8) : dateFormat2.format(invoiceHeader.getEndDate());
		sbuf.append(ABSUtil.getFixLengthString( hlpStr, 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");

		// Record 110 - periodartikel

		sbuf.append("110"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("ZZZ"); // Free format text qualifier
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString( " ", 666));
		
		sbuf.append("\r\n");
		

		// Record 115 - Tax / vat Price

		sbuf.append("115"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("EUR"); // currency
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); 
		sbuf.append(ABSUtil.getFixLengthString("4", 3)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 990));
		
		sbuf.append("\r\n");

		
		// Record 120 - partner rekord (sender) laundry group
		
		//------------------ sender -----------------------------------------//

		sbuf.append("120"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("SU "); // Party function qualifier
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( businessUnit.getInternalVatNumber() , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // fiscal number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // data medium code
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // free text
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");
		
		//------------------ buyer -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("BY ");
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getName() , 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // free text
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");

		//------------------ Rechnungsempfänger -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("DP ");
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( "" + invoiceHeader.getDebtor().getNumber() , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getName() , 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // free text
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");
		
		//------------------ seller -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("SE ");
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // fiscal number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // data medium code
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString(" " , 35)); // free text
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( laundryGroupVATNo, 169));
		
		
		sbuf.append("\r\n");
		
		// Write invoice lines.
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		OutOfCirculationHistory ilp;
		long lineEAN;
		int seqNo = 0;
		double totalTaxableAmount;
		double totalAmountExclVAT = 0;
		double vatAmount;
		double bruttoAmount;
		totalTaxableAmount = 0;
		
		while (itLines.hasNext()) {

			// Lines here were merged by the OutOfCirculationHistory overload of
			// updateConsolidatedInvoice.
			ilp = (OutOfCirculationHistory) itLines.next();
			seqNo++;
			// Record 200 - item identification
			sbuf.append("200"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); // line no
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // fortlaufende Nummerierung
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // fortlaufende Nummerierung
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Artikelidentifizierung
			lineEAN = ilp.getProduct().getEANNumber(); 
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(lineEAN, 13, true), 35)); // EAN
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // UPC
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ilp.getDummyNANNumber(), 13, true), 13)); // NAN
			sbuf.append(ABSUtil.getFixLengthString(" ", 22)); // Dun14
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35)); // Empfängerartikel-Nr.
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Lieferantenartikel-Nr.
			// The product description is taken in the plant language.
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(), 35)); 
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // Zusäztzl. Lagerartikel-Nr.
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // Weitere Artikel-Nr.
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); // Einheit der Artikelbeschreibung
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Zusätzliche Artikelbezeichnung
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 1. Oberkategorie für Artikelgruppe
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Gültigkeit Artikelgruppennr. 1
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 2. Oberkategorie für Artikelgruppe
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Gültigkeit Artikelgruppennr. 2
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // EDV-Zahlenschlüssel
			sbuf.append(ABSUtil.getFixLengthString("V", 3)); // Artikeltyp (Retoure)
			
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // Bestimmungsart
			// Quantity in thousandths, so 3 pieces give 3000.
			sbuf.append(ABSUtil.getFixLengthLong(ilp.getQuantity() * 1000, 15, true)); // Menge
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // Preisbestimmung
			
			sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(ilp.getAmount(), 2) * 100) * 10, 18, true)); // Bruttobetrag positiv
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); // Bruttobetrag negativ
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); // Nettobetrag positiv
			sbuf.append(ABSUtil.getFixLengthString( " ", 596));
			
			sbuf.append("\r\n");
			
			String wearerName;
			// Without a wearer employment, the name field stays blank.
			wearerName = ilp.getWearerEmployment() != null ? ilp.getWearerEmployment().getWearer().getFullName() : ""; 
		
			// Record 210 - wearer name 
			sbuf.append("210"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append("ZZZ"); // Free format text qualifier
			sbuf.append(ABSUtil.getFixLengthString(wearerName, 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 666));
			
			sbuf.append("\r\n");
		
			// Record 280 - price details
			sbuf.append("280"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append("AAA");
			// The residual value is rounded to the currency's invoice decimals, then scaled to
			// ten-thousandths and rounded: 12.5 gives 125000.
			double residualValue = ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
			long scaledResidualValue = (long) ABSUtil.round(residualValue * 10000, 0);
			sbuf.append(ABSUtil.getFixLengthLong(scaledResidualValue, 15, true)); 
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3));
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); 
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			
			// only lines with a workstation code are taxed
			if (!ilp.getWorkstationCode().equals("")) {
				// A non-empty workstation code marks a line as taxed. The residual week builder
				// sets it to A for special invoices, and merging keeps it.
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
			} else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
			}
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString( " ", 928));
			
			sbuf.append("\r\n");

			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
			// Every line adds to the net sum; only taxed lines add to the taxable sum.
			if (!ilp.getWorkstationCode().equals("")) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		}
		
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		// VAT is computed on the taxed sum only and rounded to cents; gross is net plus VAT.
		vatAmount = ABSUtil.round(totalTaxableAmount *  (taxPerc) / 100, 2);
		bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);
		
		// Record 400 - summary section

		sbuf.append("400"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		// Nettogesamtbetrag positiv
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); 
		// mehrwertsteuer betrag
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(vatAmount, 2) * 100) * 10, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		// total base and flat amount
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(totalAmountExclVAT, 2)  * 100) * 10, 18, true)); 
		//total amount not real used !!!
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		//total amount brutto
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); 
		// total amount brutto positiv
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString( " ", 459));
		
		sbuf.append("\r\n");
		// The totals go back onto the header, where the residual processing method reads them for
		// its return list.
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		invoiceHeader.setTotalMinusAdjustment(vatAmount);
		return sbuf.toString();

	}

	/**
	 * Builds the EDI invoice text for a week invoice, writing header, party, line and summary records.
	 * Returns null when no line could be exported.
	 */
	private String getInvoiceSeebergerAsString(ProxyCallbackProgressListener pl, OutputStreamWriter logFile, Transaction trans, InvoiceHeader consInvoiceHeader, InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader, double taxPerc) throws ServerArchipelException, IOException {
        // Announce the file
        StringBuffer sbuf = new StringBuffer(5000);
        // Builds one week invoice: header 100 with message code 325, then three 105 records (the
        // invoice date with its number, the week date, and the consolidated number as IV
        // reference), 115 tax, four parties, a 200 and 280 pair per line with a resolvable EAN,
        // and a 400 summary. The summary is always built, but null is returned when no line had an
        // EAN.
        sbuf.append("100");		// record id
        sbuf.append("01");      // record seq # default 01
        sbuf.append("325");		// Themslag
        sbuf.append(ABSUtil.getFixLengthString("9", 3)); // Identifikator
        sbuf.append(ABSUtil.getFixLengthString("42", 3));   // format
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));		// send petty cod 
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));		// rec petty code
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3));		// batch type
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));		// Site identification
        sbuf.append(ABSUtil.getFixLengthString(" ", 931));		// Data Area filler
        sbuf.append("\r\n");

        // Referens f?r fakturanummer
        sbuf.append("105");   				// record id
        sbuf.append("01");      			// record seq #
        sbuf.append("137");
        sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  				// invoice time
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3));	// Identifikator
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3));	// format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

        // Referens f?r veckodatum.
        sbuf.append("105");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("35 ");	// Identifikator
        sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  // invoice time
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	//date fr?n reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); // format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

        // Referens f?r faktura total i ink period.
        sbuf.append("105");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("171");
        sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  // invoice time
        sbuf.append(ABSUtil.getFixLengthString("IV", 3));	// Identifikator
        sbuf.append(ABSUtil.getFixLengthString("" + consInvoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3));	// format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

      
        // Currency
        sbuf.append("115");		// identificator
        sbuf.append("01");      // record seq # default 01
        sbuf.append("EUR");		// EDI currency
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));	// tax perc
        sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	// tax denomination
        sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); 	// tax denomination max
        sbuf.append(ABSUtil.getFixLengthString("4", 3));	// rounding
        sbuf.append(ABSUtil.getFixLengthString(" ", 990)); 	//  blanks
        sbuf.append("\r\n");

       // Av
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("SU ");		// identificator
        // The supplier and seller parties use the business unit ILN; the seller ends with the
        // group VAT number.
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // faktura address ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35));	// Seller's vat number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");

        // Buyer (Beställer)
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("BY ");		// identificator
        // The buyer is the debtor. Its invoice address is read here without a null check, so it
        // must exist.
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // debtors ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));	//Name of debtor
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));	//Street address of debtor
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));	// City
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getCustomer().getNumber(), 35));	// Delivery code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");
        
        // Ship to
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("DP ");		// identificator
        // The delivery point is the customer by ILN, followed by the debtor number and the invoice
        // number. A missing customer invoice address leaves street, city and postcode blank.
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true)); // customers ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); 	// Debtors customer number
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35)); 	// Invoice number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));	//Name of customer
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null)
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));	//Street address of customer
        else {
        	sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null) {
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));	// City
        }
        else
        	sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null)
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));	// Postal town
        else
        	sbuf.append(ABSUtil.getFixLengthString(" ", 9)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getCustomer().getNumber(), 35));	// Delivery code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");
        
        
        // Säljare
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("SE ");		// identificator
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // säljare ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));		// blanks
        sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));		// Säljarens VAT
        sbuf.append("\r\n");
        
        // seqNo counts only exported lines, so skipped lines leave no gaps in the positions.
        int seqNo = 0;
        double totalAmountExclVAT = 0.0;
        boolean lineExported = false;
        Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
        while (itLines.hasNext()) { // row
        	InvoiceLine ilp = (InvoiceLine)itLines.next();
        	String ean = "";
            String nan = "";
            // result has the form "EAN|NAN"
            String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(trans, weekInvoiceHeader, ilp);
            // The lookup returns EAN and NAN around a pipe: 1234567890123|77 gives both,
            // 1234567890123| gives no NAN, and a bare pipe gives neither.
            if(!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1) {
        		  ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
        		  if(lineEANNUmberAndNANNumber.indexOf("|") + 1 < lineEANNUmberAndNANNumber.length())
        			  nan = lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|") + 1, lineEANNUmberAndNANNumber.length());
        	  }
            // A line without an EAN, or with 0, is reported and left out of the records, the total
            // and the consolidated invoice.
            if (ean == null || ean.isEmpty() || ean.equals("0")) {
            	showErrorMessage(pl, logFile, res1.getString("Invoice") + " " + weekInvoiceHeader.getInvoiceNumber() + " " + res1.getString("_line") + " " + ilp.getLineNumber() + " " + res1.getString("not_exported_") + " " + res1.getString("EAN_number_not") + " " + ilp.getCode());
            }
            else {
        		lineExported = true;
        		
        		// Line item records
                seqNo++;
                sbuf.append("200");   // record id
                sbuf.append("01");      // record seq #
                sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true));		// Line item number
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));		// Line item number
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                // EAN and NAN are parsed back into numbers and written as 13 zero-padded digits.
                sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean), 13, true), 35));	// EAN/SCC
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan), 13, true), 13));	// Dummipris
                sbuf.append(ABSUtil.getFixLengthString(" ", 22)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); 	// Product number
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); 	// description
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));		// ordered qty
                sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));		// delivered qty
                sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));		// discount %
                sbuf.append(ABSUtil.getFixLengthString("V", 3)); 	// Momskod
                sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	//  blanks
                // Billed quantity is written multiplied by 1000
                long billedQtyToMultiply1000 = (long)((ilp.getBilledQty()*1000));
                sbuf.append(ABSUtil.getFixLengthLong(billedQtyToMultiply1000, 15, true));		// Fakturerat antal
                sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(), 2)*100)*10, 18, true));		// Noder periodens netto (belopp)
                sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Noder periodens moms
                sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Summa per period vid poster som markerats som moms
                sbuf.append(ABSUtil.getFixLengthString(" ", 596));
                sbuf.append("\r\n");
                
                // Price record
                sbuf.append("280");   // record id
                sbuf.append("01");      // record seq #
                sbuf.append("AAA");		// Prisqualifikator
                sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getPrice() * 10000), 15, true));		// Pris
                sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); 	// Pris per
                sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true));		// Ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                // Taxed lines carry the rate times 100; the others write 0000.
                if(ilp.getTaxGroup() != null)
                	sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));	 
                else
                	sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 928)); 	//  blanks
                sbuf.append("\r\n");

                // Only exported lines add to the week total.
                totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
                
                ((InvoiceLineProduct)ilp).getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));   //Set EAN Number to product
                ((InvoiceLineProduct)ilp).setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));	//Set NAN number into the invoiceLine 
                
              // Before this merge, the resolved EAN has been written onto the product and the NAN
              // onto the line, because the merge matches on product EAN and the consolidated
              // records print both. The shared product object is changed in place.
              this.updateConsolidatedInvoice(consInvoiceHeader, ilp);
            }
        } 
        
        // Summary
        totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
        
        sbuf.append("400");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));		// Total number
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// Svensk moms kod
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Momspliktig basbert
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Moms visas på fakt
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Momsspec moms %
        sbuf.append(ABSUtil.getFixLengthString(" ", 459)); 	//  blanks
        sbuf.append("\r\n");

        // The week total is stored on the week header.
        weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        return lineExported ? sbuf.toString() : null;
	}

	/**
	 * Builds the EDI text of a residual value invoice from the lines of the week invoice.
	 * Returns null if no line was exported.
	 */
private String getResidualInvoiceSeebergerAsString(ProxyCallbackProgressListener pl,
                                                      OutputStreamWriter logFile,
						      Transaction trans,
                                                      InvoiceHeader consInvoiceHeader,
                                                      InvoiceHeader invoiceHeader,
						      InvoiceHeader weekInvoiceHeader,
						      double taxPerc
              ) throws ServerArchipelException, IOException {
    // Residual counterpart of the week builder: the same header and party records, with the
    // customer as delivery point, then per line a 200 item, 210 wearer and 280 residual-value
    // record, and the 400 summary. Returns null when no line had an EAN. d and dl hold the rounded
    // and scaled residual value of the current line.
    double d;
		long dl;

		StringBuffer sbuf = new StringBuffer(5000);

		// Satzart			length 3	pos 0-2
		sbuf.append("100");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Funktion Segmentkopf		length 3	pos 5-7			010
		sbuf.append("325");
		// Identifikationsnr.Datens.	length 3	pos 8-10		010
		sbuf.append(ABSUtil.getFixLengthString("9",3));
		// Name des Nachrichten-Typs	length 3	pos 11-13		010
		sbuf.append(ABSUtil.getFixLengthString("42",3));
		// Nachrichten-Referenznummer	length 35	pos 14-48		010
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// Land Code                          213		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Währungscode                       214		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Dokumenttyp                        230		                3
		sbuf.append(ABSUtil.getFixLengthString("ABO",3));
		// Bezeichner für Dokumenttyp         231		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 931
		sbuf.append(ABSUtil.getFixLengthString(" ",931));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("137");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString("DQ",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		// carries the date of the week invoice
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("35 ");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("171");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString("IV",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(""+consInvoiceHeader.getInvoiceNumber(),35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0115
		sbuf.append("115");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Währungscode                       6345                   3
		sbuf.append("EUR");
		// Zahlungskond.Qualifikator          4439                   3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Zahlungszeitraum-Code              4275                   3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Skontosatz, Text                   5463                   4
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100),4,true));
		// Leistungsart                       7161                   1
		sbuf.append(ABSUtil.getFixLengthString(" ",1));
		// Skontobetrag                       5463                   12
		sbuf.append(ABSUtil.getFixLengthLong(0,12,true));
		// Beschr.Code der Skontobasis        5245                   3
		sbuf.append(ABSUtil.getFixLengthString("4",3));
		// Reserve			length 990
		sbuf.append(ABSUtil.getFixLengthString(" ",990));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("SU ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(),35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("BY ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(),35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(),35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(),35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(),9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(),9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getCustomer().getNumber(),35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("DP ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getDebtor().getNumber(),35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(),35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(),35));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",35));
		}
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(),35));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",35));
		}
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(),9));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",9));
		}
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(),9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getCustomer().getNumber(),35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("SE ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// NN                                      NN	                169
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo,169));
		// CR-LF
		sbuf.append("\r\n");

		 // Each week line here is an OutOfCirculationHistory entry, not an invoice line.
		 Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		 int seqNo = 0;

		 double totalAmountExclVAT = 0;
		 boolean lineExported = false;

		  while( itLines.hasNext() )
		  {
        OutOfCirculationHistory ilp = (OutOfCirculationHistory)itLines.next();
        // helper line, only used to look up the EAN and NAN numbers
        InvoiceLineProduct lineForEan = new InvoiceLineProduct();
        lineForEan.setProduct(ilp.getProduct());
        lineForEan.setSizeDefinition(ilp.getSizeDefinition());
        // A throwaway product line with type 7 and finishing method -1 lets the shared EAN lookup
        // take its product branch. The residual flag is passed on to calculateEANNumber.
        lineForEan.setInvoiceLineType(new InvoiceLineType(7L));
        lineForEan.getInvoiceLineType().setType(7);
        lineForEan.setFinishingMethod(new FinishingMethod(-1L));

        // result has the form "EAN|NAN"
        String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(trans,weekInvoiceHeader,lineForEan,true);

        String ean = "";
        String nan = "";

        if(!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1)
        {
          ean = lineEANNUmberAndNANNumber.substring(0,lineEANNUmberAndNANNumber.indexOf("|"));

          if((lineEANNUmberAndNANNumber.indexOf("|") + 1) < lineEANNUmberAndNANNumber.length())
          {
            nan =  lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|") +1 ,lineEANNUmberAndNANNumber.length());
          }
        }

        // A missing EAN skips the line before seqNo moves on, so positions stay consecutive.
        if ( ean == null || ean.isEmpty() ||
	           ean.equals("0")
           )
        {
					String ls = "\t"+res1.getString("Invoice")+' '+weekInvoiceHeader.getInvoiceNumber()+' '+res1.getString("_product")+' '+ilp.getProduct().getCode()+' '+res1.getString("not_exported_")+' '+res1.getString("EAN_number_not_defined");
          showErrorMessage(pl,logFile,ls);
					continue;
        }
				seqNo++;

				// Satzart			length 3	pos 0-2
				sbuf.append("200");
				// Anwendungsrel.		length 2	pos 3-4			010
				sbuf.append("01");
				// Positionsnummer length 6
				sbuf.append(ABSUtil.getFixLengthLong(seqNo,6,true));
				// length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// length 6
				sbuf.append(ABSUtil.getFixLengthLong(0,6,true));
				// length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// EAN length 35
				sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong((ean.isEmpty() ? 0 : Long.parseLong(ean)),13,true),35));
				// length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// Artkelnummer length 13
				sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong((nan.isEmpty() ? 0 : Long.parseLong(nan)),13,true),13));
				// length 22
				sbuf.append(ABSUtil.getFixLengthString(" ",22));
				// Artikelnummer length 35
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(),35));
        // Artikelnummer Lieferant
        sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// Beschreibung length 35
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(),35));
        // Beschreibungszusatz length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// length 15
				sbuf.append(ABSUtil.getFixLengthLong(0,15,true));
				// Lieferverpackung Anzahl length 15
				sbuf.append(ABSUtil.getFixLengthLong(0,15,true));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString("PCE",3));
				// Beschreibung length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// length 6
				sbuf.append(ABSUtil.getFixLengthLong(0,6,true));
				// Katalognummer Aufschlüssel
				sbuf.append(ABSUtil.getFixLengthString("V",3));
				// length 1
				sbuf.append(ABSUtil.getFixLengthString(" ",1));
				// Menge length 15
				sbuf.append(ABSUtil.getFixLengthLong((ilp.getQuantity())*1000,15,true));
				// length 1
				sbuf.append(ABSUtil.getFixLengthString(" ",1));
        // Einzelpreis length 18
				sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(ilp.getAmount(),2)*100))*10,18,true));
        // Nachlasspreis length 18
				sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
        // Zuschlagspreis length 18
				sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
				// length 596
				sbuf.append(ABSUtil.getFixLengthString(" ",596));
				// CR-LF
				sbuf.append("\r\n");



		// ACLHEC Mitarbeitername
		// Satzart			length 3	pos 0-2			S0210
		sbuf.append("210");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// length 3
		sbuf.append("ZZZ");
		// length 70
		String wearerName = "";
		if ( (ilp.getWearerEmployment() != null) )
		{
		  wearerName = ilp.getWearerEmployment().getWearer().getFullName();
		}
		sbuf.append(ABSUtil.getFixLengthString(wearerName,70));

		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 666
		sbuf.append(ABSUtil.getFixLengthString(" ",666));
		// CR-LF
		sbuf.append("\r\n");

		// ACLHEA Rest-/Zeitwert
		// Satzart			length 3	pos 0-2			S0280
		sbuf.append("280");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// length 3
		sbuf.append("AAA");

    // The residual value is rounded to the currency's invoice decimals; the next step turns 12.5
    // into 125000 ten-thousandths.
    d = ABSUtil.round(ilp.getResidualValue(),ilp.getCurrency().getInvoiceAmountDecimals());

     // Rest-/Zeitwert length 15, four decimals
    dl = (long)ABSUtil.round((d*10000),0);

	  sbuf.append(ABSUtil.getFixLengthLong(dl,15,true));
		// Mengeneinheits-Code length 3
		sbuf.append(ABSUtil.getFixLengthString("PCE",3));
		// length 9
		int oneThousand = 1000;
		sbuf.append(ABSUtil.getFixLengthLong(oneThousand,9,true));
		// length 8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// length 8
    sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// length 35
    sbuf.append(ABSUtil.getFixLengthString(" ",35));

    // The rate is written when the week header is flagged special; otherwise 0000 is written.
    if (weekInvoiceHeader.isSpecial())
    {
       // Steuersatz length 4
       sbuf.append(ABSUtil.getFixLengthLong((long)(100*taxPerc),4,true));
    }
    else
    {
      // Steuersatzcode length 4
      sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
    }

		// Zahlungskond.Qualifik length 3
    sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// length 3
    sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Abgaben length 928
    sbuf.append(ABSUtil.getFixLengthString(" ",928));
		// CR-LF
		sbuf.append("\r\n");

    totalAmountExclVAT += ABSUtil.round(ilp.getAmount(),2);

    lineExported = true;

    // Marking the line with workstation code A makes the consolidated residual invoice treat it as
    // taxed; an empty code leaves it untaxed.
    if (invoiceHeader.isSpecial())
    {
      ilp.setWorkstationCode("A");
    }
    else
    {
      ilp.setWorkstationCode("");
    }

    // The resolved EAN and NAN are stored on the product and the line for the consolidated
    // records.
    ilp.getProduct().setEANNumber((ean.isEmpty() ? 0 : Long.parseLong(ean)));

    ilp.setDummyNANNumber((nan.isEmpty() ? 0 : Long.parseLong(nan)));

    // Merges by product code, wearer and residual value.
    updateConsolidatedInvoice(consInvoiceHeader,ilp);
		  }

		  totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT,2);

	// ACLHET Zusammenf.Betr.
	// Satzart			length 3	pos 0-2			S0400
	sbuf.append("400");
	// Anwendungsrel.		length 2	pos 3-4			010
	sbuf.append("01");
	// Positionsanzahl		length 5	number
	sbuf.append(ABSUtil.getFixLengthLong(seqNo,5,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 3
  sbuf.append(ABSUtil.getFixLengthString(" ",3));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// Reserve length 459
	sbuf.append(ABSUtil.getFixLengthString(" ",459));
	// CR-LF
	sbuf.append("\r\n");

  // The week total goes back onto the week header.
  weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);

	return  ((lineExported == true) ? sbuf.toString() : null);
  }

    /**
     * Adds a line to the consolidated header, or folds it into an existing line with the same type
     * ID, code, product EAN and exactly equal price. Folding adds quantities rounded to six
     * decimals and amounts each rounded to cents, so two lines of 3 at 1.50 become one line of 6
     * and 9.00. A new line is added as the same object, so later folds change that object.
     */
    private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, InvoiceLine ilp) {
        if (consInvoiceHeader.getInvoiceLines() == null) {
            consInvoiceHeader.setInvoiceLines(new java.util.ArrayList());
        }
        // Only InvoiceLineProduct lines can be merged; any other line type fails this cast.
        InvoiceLineProduct ilp1 = (InvoiceLineProduct)ilp;
        Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLineProduct cilp = (InvoiceLineProduct)it.next();

            if (cilp.getInvoiceLineType().getID() == ilp.getInvoiceLineType().getID() &&
                cilp.getCode().equals(ilp.getCode()) &&
                cilp.getProduct().getEANNumber() == ilp1.getProduct().getEANNumber() &&
                cilp.getPrice() == ilp.getPrice()) {
                cilp.setBilledQty(obvatia.util.ABSUtil.round(cilp.getBilledQty() + ilp.getBilledQty(), 6));
                cilp.setAmount(obvatia.util.ABSUtil.round(obvatia.util.ABSUtil.round(cilp.getAmount(), 2) + obvatia.util.ABSUtil.round(ilp.getAmount(), 2), 2));
                return;
            }
        }
        // no line found, so it must be added
        consInvoiceHeader.getInvoiceLines().add(ilp);
    }

    /**
     * Two lines match when neither has a wearer, or both have one with the same wearer ID. When
     * both IDs are -1 the full names decide, with null names treated as empty. A line with a
     * wearer never matches one without.
     */
    private boolean compareOnWearer(OutOfCirculationHistory cilp, OutOfCirculationHistory ilp) {
        if (cilp.getWearerEmployment() == null && ilp.getWearerEmployment() == null) {
            return true;
        } else if (cilp.getWearerEmployment() != null && ilp.getWearerEmployment() != null) {
            if (ilp.getWearerEmployment().getWearer().getID() == -1 &&
                cilp.getWearerEmployment().getWearer().getID() == -1) {
                String hlp1 = cilp.getWearerEmployment().getWearer().getFullName();
                if (hlp1 == null) {
                    hlp1 = "";
                }
                String hlp2 = ilp.getWearerEmployment().getWearer().getFullName();
                if (hlp2 == null) {
                    hlp2 = "";
                }
                return hlp1.equals(hlp2);
            } else {
                return cilp.getWearerEmployment().getWearer().getID() == ilp.getWearerEmployment().getWearer().getID();
            }
        } else {
            return false;
        }
    }

    /**
     * Folds a residual line into the consolidated header when product code, wearer and residual
     * value are equal. Quantities and cent-rounded amounts add up, and a taxed line makes the
     * merged line taxed. Otherwise the object itself is appended.
     */
    private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, OutOfCirculationHistory ilp) {
        if (consInvoiceHeader.getInvoiceLines() == null) {
            consInvoiceHeader.setInvoiceLines(new java.util.ArrayList());
        }
        Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            OutOfCirculationHistory cilp = (OutOfCirculationHistory)it.next();

            if (cilp.getProduct().getCode().equals(ilp.getProduct().getCode()) &&
                compareOnWearer(cilp, ilp) &&
                cilp.getResidualValue() == ilp.getResidualValue()) {
                cilp.setQuantity(cilp.getQuantity() + ilp.getQuantity());
                cilp.setAmount(obvatia.util.ABSUtil.round(obvatia.util.ABSUtil.round(cilp.getAmount(), 2) + obvatia.util.ABSUtil.round(ilp.getAmount(), 2), 2));
                // if the added line has a workstationcode, the workstationcode of the consolidated line will be set to A
                if (!ilp.getWorkstationCode().equals("")) {
                    cilp.setWorkstationCode("A");
                }
                return;
            }
        }
        // no line found, so line must be added
        consInvoiceHeader.getInvoiceLines().add(ilp);
    }

    /**
     * Returns EAN and NAN as text around a pipe. A customer product list entry for the product,
     * size and finishing method at the date wins, with non-positive numbers left empty. Without
     * one, the product's own EAN is returned with no NAN, for example 0| when the product has
     * none.
     */
    private String getEANNumberOfProduct(Transaction trans, Customer customer, Product product, SizeDefinition sizeDefinition,
                                         FinishingMethod finMethod, java.sql.Date date) throws obvatia.exceptions.ServerArchipelException {

        ProductListPerCustomer plpc = null;
        // Without a finishing method, the product list is not consulted.
        if (finMethod != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(),
                                                                      product.getID(), sizeDefinition.getID(),
                                                                      finMethod.getID(), -1, false, true);
        }

        if (plpc != null) {
            pdProductListPerCustomer.loadInfo(trans, plpc);
            return (plpc.getEANNumber() > 0 ? plpc.getEANNumber() : "") + "|" + (plpc.getNANNumber() > 0 ? plpc.getNANNumber() : "");
        } else {
            Product product1 = new Product(product.getID());
            pdProduct.loadInfo(trans, product1);
            return product1.getEANNumber() + "|";
        }
    }

    private String getEANNumberAndNANNumber(Transaction trans, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws obvatia.exceptions.ServerArchipelException {
        return getEANNumberAndNANNumber(trans, invoiceHeader, invoiceLine, false);
    }

    /**
     * Resolves a line's EAN in this order: product lines through getEANNumberOfProduct;
     * weighing-category lines through the customer's category entry, then the category itself;
     * lines of line type ID 1 through the wearer function with the same code; and finally the EAN
     * of the line type. Each found number passes through calculateEANNumber, -999 values are
     * skipped, and a line type EAN of 0 gives an empty EAN.
     */
    private String getEANNumberAndNANNumber(Transaction trans, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, boolean isForResidValueLines) throws obvatia.exceptions.ServerArchipelException {
        String ean = "";
        String nan = "";

        if (invoiceLine instanceof InvoiceLineProduct) {
            InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
            if (invoiceLineProduct.getProduct() != null) {
                String eanNumber = this.getEANNumberOfProduct(trans, invoiceHeader.getCustomer(), invoiceLineProduct.getProduct(),
                                                              invoiceLineProduct.getSizeDefinition(),
                                                              invoiceLineProduct.getFinishingMethod(),
                                                              invoiceHeader.getInvoiceDate());
                // format: [EANNumber]|[NANNumber]  ==> so default no NAN number !!!
                if (!eanNumber.isEmpty() && eanNumber.length() > 1) {
                    ean = eanNumber.substring(0, eanNumber.indexOf("|")); // pick by "|" separator the EAN number
                    // searching NAN number only possible if NAN-number is entered, so position of "|" + 1 can be fetched!!!
                    if ((eanNumber.indexOf("|") + 1) < eanNumber.length()) {
                        nan = eanNumber.substring((eanNumber.indexOf("|") + 1), eanNumber.length());
                    } // else not NAN number !!

                }
                // A product without a usable EAN falls through to the line type EAN, keeping any
                // NAN already found.
                if (ean != null && !ean.isEmpty() && !ean.equals("0")) {
                    return calculateEANNumber(Long.parseLong(ean), isForResidValueLines) + "|" + nan;
                }
            } else if (invoiceLineProduct.getWeighingCategory() != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("weighingcategory_id", 1,
                                invoiceLineProduct.getWeighingCategory().getID(),
                                9);
                sc.addCondition("customer_id", 1,
                                invoiceHeader.getCustomer().getID(),
                                9);
                java.util.ArrayList result = pdWeighingCategoryPerCustomer.getCollection(trans, sc);
                if (result != null && result.size() != 0) {
                    WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) result.get(0);
                    if (wcpc.getEANNumber() != -999) {
                        return calculateEANNumber(wcpc.getEANNumber(), isForResidValueLines) + "|";
                    } else if (wcpc.getWeighingCategory().getEANNumber() != -999) {
                        return calculateEANNumber(wcpc.getWeighingCategory().getEANNumber(), isForResidValueLines) + "|";
                    }
                }

            } else if (invoiceLineProduct.getInvoiceLineType().getID() == 1) {
                // look up the EAN number of the wearer function with this code
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("code", 1,
                                invoiceLineProduct.getCode(),
                                9);
                sc.addCondition("customer_id", 1,
                                invoiceHeader.getCustomer().getID(),
                                9);
                java.util.ArrayList result = pdWearerFunction.getCollection(trans, sc);
                if (result != null && result.size() != 0) {
                    WearerFunction wf = (WearerFunction) result.get(0);
                    if (wf.getEANNumber() != -999) {
                        return calculateEANNumber(wf.getEANNumber(), isForResidValueLines) + "|";
                    }

                }

            }
        }
        // The line type ID indexes invoiceLineTypes directly, so it must lie between 0 and 32, and
        // the array must already be filled.
        if (this.invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber() == 0) {
            return "|" + nan;
        }
        return calculateEANNumber(this.invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber(), isForResidValueLines) + "|" + nan;
    }

    /**
     * Delegates with the business unit's ILN, so businessUnit must be loaded first.
     */
    private long calculateEANNumber(long eanNumber, boolean isForResidValueLines) throws obvatia.exceptions.ServerArchipelException {
        return EDIFactNumber.calculateEANNumber(this.businessUnit.getILNNumber(), eanNumber, isForResidValueLines);
    }

    /**
     * Builds 33 line types indexed by ID. Slot 0 is created but not loaded; slots 1 to 32 are
     * loaded from the data layer.
     */
    private void retrieveInvoiceLineTypes(ProxyCallbackProgressListener proxyPL, Transaction trans) throws
            obvatia.exceptions.ServerArchipelException {
        this.invoiceLineTypes = new InvoiceLineType[33];
        for (int i = 0; i < invoiceLineTypes.length; i++) {
            invoiceLineTypes[i] = new InvoiceLineType(i);
        }
        for (int i = 1; i < invoiceLineTypes.length; i++) {
            this.pdInvoiceLineType.loadInfo(trans, invoiceLineTypes[i]);
        }
    }

    /**
     * Sends the text to whichever of listener and log exists; the log line ends with CRLF.
     */
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log,
                                  String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    /**
     * Same routing as showErrorMessage, but the listener shows the text as a warning.
     */
    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log,
                                    String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    /**
     * Same routing for plain progress messages.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log, String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    /**
     * Interactive runs with a listener get the message there, as an error or a plain message.
     * Otherwise it goes to the scheduled log with CRLF appended.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL,
                             obvatia.bl.applicationaccess.ScheduledProcessLogFile log,
                             boolean isError,
                             String message, boolean scheduledProcess)
            throws obvatia.util.ProcessCancelledException, java.io.IOException,
            obvatia.exceptions.ServerArchipelException {
        if (!scheduledProcess && proxyPL != null) {
            if (isError) {
                proxyPL.setErrorMessage(message);
            } else {
                proxyPL.setMessage(message);
            }
        } else if (log != null) {
            log.addMessageLine(message + "\r\n");
        }
    }

    /**
     * Writes pipe-separated records for four specific debtors into ZREDIH.HDR (one header record
     * per invoice) and ZREDIL.LIN (one record per line), appending to earlier runs' files. Returns
     * every selected invoice, including those not exported. Returns null when the directory
     * setting is missing or after an error.
     */
    public ArrayList exportInvoicesToEDI(ProxyCallbackProgressListener pl, Transaction trans,
                                         long clusterID,
                                         long invoiceFrequencyID,
                                         long minCustomerNr, long maxCustomerNr,
                                         long minInvoiceNr, long maxInvoiceNr, Date fromDate,
                                         Date toDate, boolean excludeCustInACluster,
                                         boolean excludeManualInvoices) throws obvatia.exceptions.ServerArchipelException {

        java.io.FileOutputStream fosIH = null;
        java.io.OutputStreamWriter oswIH = null;

        java.io.FileOutputStream fosIL = null;
        java.io.OutputStreamWriter oswIL = null;

        java.io.FileOutputStream los = null;
        java.io.OutputStreamWriter oswlog = null;

        java.util.ArrayList invoices = null;

        try {

            pl.setMessage(res1.getString("Export_to_EDIFAKT"));

            // The log name is the prefix followed directly by the timestamp, which begins with an
            // underscore.
            java.io.File logFile = new java.io.File(ABSFolders.getInstance().getLogFolder(),
                                                    "ExportInvoicesToEDIFAKT" + dateTimeFormat.format(new java.util.Date()) +
                                                    ".log");
            los = new java.io.FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
            oswlog = new java.io.OutputStreamWriter(los, charsetName);

            retrieveInvoiceLineTypes(pl, trans);

            //BusinessUnit searching
            businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
            this.pdBusinessUnit.loadInfo(trans, businessUnit);
            this.pdPlant.loadInfo(trans, businessUnit.getPlant());
            // verification the directory where the EDI-files should be written!!

            String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(),
                    "EDIFAKTDIRECTORY");

            // A missing directory is reported, and invoices stays null, which is what gets
            // returned.
            if (exportDirName == null) {
               pl.setErrorMessage(res1.getString("EDIFAKTDIRECTORY_not"));
            } else {
                String exportFileNameIH = "ZREDIH.HDR";
                String exportFileNameIL = "ZREDIL.LIN";

                java.io.File dir = new java.io.File(exportDirName);
                if (!dir.exists()) {
                    boolean created = dir.mkdirs();
                    if (!created) {
                        throw new obvatia.exceptions.ServerArchipelException("File " + dir.getName() + " cannot be created!");
                    }
                }

                java.io.File fileIH = new java.io.File(exportDirName, exportFileNameIH);
                // true opens the file in append mode, so each run adds to the existing header and
                // line files.
                fosIH = new java.io.FileOutputStream(fileIH.getAbsolutePath(), true);
                oswIH = new java.io.OutputStreamWriter(fosIH, charsetName);

                java.io.File fileIL = new java.io.File(exportDirName, exportFileNameIL);
                fosIL = new java.io.FileOutputStream(fileIL.getAbsolutePath(), true);
                oswIL = new java.io.OutputStreamWriter(fosIL, charsetName);

                //invoice searching
                invoices = pdInvoiceHeader.getInvoicesForEdiFAKT(trans, clusterID, invoiceFrequencyID,
                                                                         minCustomerNr, maxCustomerNr,
                                                                         minInvoiceNr, maxInvoiceNr, fromDate, toDate,
                                                                         excludeCustInACluster, excludeManualInvoices);

                if (invoices == null || invoices.size() == 0) {
                    showWarningMessage(pl, oswlog,
                                    res1.getString("No_invoice_found_to"));
                } else {
                    pl.setNoOfSubunitsBar(invoices.size());
                    Iterator it = invoices.iterator();
                    while (it.hasNext()) {
                        InvoiceHeader ih = (InvoiceHeader) it.next();
                        // Each invoice gets the current business unit attached before export.
                        ih.setInvoiceBusinessUnit(this.businessUnit);
                        // Invoices of any other debtor still advance the bar but write nothing.
                        if (ih.getDebtor().getNumber() == CUSTOMERNR_253 ||
                            ih.getDebtor().getNumber() == CUSTOMERNR_248 ||
                            ih.getDebtor().getNumber() == CUSTOMERNR_264 ||
                            ih.getDebtor().getNumber() == CUSTOMERNR_218) {
                        exportInvoiceToEDI(pl, oswIH, oswIL, oswlog, trans, ih);
                        }
                        pl.incrementSubUnitsBar();
                    }
                }
            }
            return invoices;
        } catch (Exception ex) {
            try {
                pl.setErrorMessage(res1.getString("Error") + ' '+ ex.getMessage());
                obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            } catch (Exception ex1) {
                obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex1, "");
            }
            return null;
        } finally {
            try {
                if (oswIH != null) {
                    oswIH.close();
                }
                if (fosIH != null) {
                    fosIH.close();
                }
                if (oswIL != null) {
                    oswIL.close();
                }
                if (fosIL != null) {
                    fosIL.close();
                }
                if (oswlog != null) {
                    oswlog.close();
                }
                if (los != null) {
                    los.close();
                }
            } catch (Exception ex) {
                try {
                    obvatia.exceptions.ExceptionHandlerServer.handle(ex, "", "", false, true, session, null);
                } catch (Exception e) {
                    // swallow this exception
                }
            }
        }
    }

    /**
     * Selects the header's extended lines except types 27 and 26, writes the header record, then
     * writes one record per line except type 18. The layout depends on whether the debtor is
     * 253/248 or 264/218.
     */
    private void exportInvoiceToEDI(ProxyCallbackProgressListener pl, java.io.OutputStreamWriter oswIH,
                                    java.io.OutputStreamWriter oswIL, java.io.OutputStreamWriter oswlog,
                                    Transaction trans, InvoiceHeader invoiceHeader)
            throws obvatia.util.ProcessCancelledException, java.io.IOException, obvatia.exceptions.ServerArchipelException {
        try {
            String msgNotExported = res1.getString("Invoice") + ' ' +
                                            invoiceHeader.getInvoiceNumber() + ' ' + res1.getString("not_exported_");
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceHeader", 1,
                            invoiceHeader.getID(),
                            9);
            sc.addCondition("extend", 1,
                            true,
                            9);
            // lines of invoice line types 27 and 26 are not exported
            sc.addCondition("invoiceLineType", 2,
                            27L,
                            9);
            sc.addCondition("invoiceLineType", 2,
                            26L,
                            9);
            java.util.ArrayList lines = pdInvoiceLine.getCollection(trans, sc, false);
            // Without lines, only a warning is logged, and no header record is written.
            if (lines == null || lines.size() == 0) {
                showWarningMessage(pl, oswlog,
                                msgNotExported + ' ' + res1.getString("No_extended_line")
                                );
            } else {
                //first write head
                String lineIH = ""; 
                if (invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_253 ||
                    invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_248) {
                    lineIH = getEDI_ExportLine_IH_253_248(invoiceHeader) + "\r\n";
                } else {
                    lineIH = getEDI_ExportLine_IH_264_218(invoiceHeader) + "\r\n";
                }

                oswIH.write(lineIH);
                
                String lineIL = ""; 
                // then write the detail (invoiceline);
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    lineIL = "";
                    InvoiceLine invoiceLine = (InvoiceLine)it.next();
                    // lines of type 18 are not exported
                    if (invoiceLine.getInvoiceLineType().getType() == 18) {
                        continue;
                    }
                    if (invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_253 ||
                        invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_248) {
                        lineIL = getEDI_ExportLine_IL_253_248(trans, invoiceHeader, invoiceLine) + "\r\n";
                    } else {
                        lineIL = getEDI_ExportLine_IL_264_218(trans, invoiceHeader, invoiceLine) + "\r\n";
                    }
                    oswIL.write(lineIL);
                }

                showMessage(pl, oswlog,
                                res1.getString("Invoice") + ' ' + invoiceHeader.getInvoiceNumber() +
                                ' ' + res1.getString("successfully_exported")
                                );
            }
        } catch (obvatia.util.ProcessCancelledException ex) {
            throw ex;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex, "", "", false, true,
                                                              session, null);
            showErrorMessage(pl, oswlog,
                             res1.getString("Error_") + ' ' +
                             ex.getMessage()
                             );

        }
    }

    /**
     * Last seven digits of the number; for example, 987654321 gives 7654321.
     */
    private String getLast7Digits(long invoiceNumber) {
        return obvatia.util.ABSUtil.getLastNDigits(String.valueOf(invoiceNumber), 7);
    }

    /**
     * Builds the header record of the 253/248 layout: fields [0] to [40], each followed by a pipe,
     * many of them a single blank. Field [7] is BRC for debtor 253 and BWG for 248.
     */
    private String getEDI_ExportLine_IH_253_248(InvoiceHeader invoiceHeader) {
        String exportLine = "";

        // Invoice 12345 becomes 0012345 padded to ten with blanks for field [0], and 00012345 in
        // the eight-digit field [2].
        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|"); // [0] factuurnummer

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");  // [1]

        exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|"); //[2] factuurnummer, 8 posities

        // A negative amount due gives C. Otherwise invoice types 4 and 1 give I, and all other
        // types give D.
        if (invoiceHeader.getPayThisAmount() < 0)
            strHelp = "C";  //Credit  ?????
        else
            if (invoiceHeader.getInvoiceType() == 4 || invoiceHeader.getInvoiceType() == 1)
                strHelp = "I";  //Invoice    //TODO : is dat wel goed??? Daar heb ik geen idee van...
            else
                strHelp = "D";  //Debet

        exportLine = exportLine.concat(strHelp + "|"); //[3] factuurtype

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[4]
        exportLine = exportLine.concat(" |");  //[5] OC_DATUM: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[6] VERVALDATUM: wordt niet meegestuurd
        exportLine = exportLine.concat(((invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_253) ? "BRC" : "BWG") +"|");  //[7] debiteur 253 = BRC, anders BWG

        // Debiteur 253: EXTERN_NR met 6 posities, anders 5 cijfers met voorloopnullen
        String strExternNr = HelperTools.trim2(invoiceHeader.getContractCode());
        // The contract code is right-padded to six for debtor 253 and zero-padded on the left to
        // five for 248, so 42 becomes 00042.
        if (invoiceHeader.getDebtor().getNumber() == CUSTOMERNR_253)
            strExternNr = ABSUtil.rightPad(strExternNr, 6, ' ');
        else
            strExternNr = ABSUtil.LeftPad(strExternNr, 5, '0');

        exportLine = exportLine.concat(strExternNr + "|"); //[8] EXTERN NR:

        exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");  //[9]
        exportLine = exportLine.concat(" |");  //[10] PROCENTEN: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[11] TOESLAG: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[12] CORR_TOT_NETTO: wordt niet meegestuurd
        exportLine = exportLine.concat(" |");  //[13] CORR_OMZTOT: wordt niet meegestuurd

        // Legal name, visit street and visit city are each cut to 21 characters, and a blank is
        // used when a value is empty. The visit address itself must exist.
        String strHelp2 = invoiceHeader.getCustomer().getLegalName();  //[14] Nodig voor EDI_ADRESREGEL
        if(strHelp2==null||strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2, 21) + "|");  //[14] naam, eerste 21 tekens
        strHelp2 = invoiceHeader.getCustomer().getVisitAddress().getStreet();
        if(strHelp2==null || strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2,21) + "|");  //[15] straat, eerste 21 tekens
        strHelp2 = invoiceHeader.getCustomer().getVisitAddress().getCity();
        if(strHelp2==null || strHelp2.length()==0)
            strHelp2 = " ";
        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp2,21) + "|");  //[16] plaats, eerste 21 tekens

        for (int i = 0; i < 18; i++) exportLine = exportLine.concat(" |");  //[17]-[34] NAWEB_VELDEN: wordt niet meegestuurd

        // For credits, both amounts are made positive. Otherwise they keep their sign, always with
        // two decimals, for example 15 as 15.00.
        double amt = invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[35] BASIS_BED_NG [SOM_BRUTO en SOM_NETTO in de boekhouding]
        amt = invoiceHeader.getPayThisAmount();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }

        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[36] FACTUURBEDRAG

        for (int i = 0; i < 4; i++) exportLine = exportLine.concat(" |");  //[37]-[40] OPM_REGELS: wordt niet meegestuurd

        return exportLine;
    }

    /**
     * Header record of the 264/218 layout: number, type, date, eight-digit number, date again, the
     * fixed debtor code LICU, MUMU for debtor 218 or MUCD otherwise, and the contract code
     * zero-padded to 13.
     */
    private String getEDI_ExportLine_IH_264_218(InvoiceHeader invoiceHeader) {
        String exportLine = "";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|"); // [0] ABS_FACT_NR

        if (invoiceHeader.getPayThisAmount() < 0)
            strHelp = "C";  //Credit  ?????
        else
            if (invoiceHeader.getInvoiceType() == 4 || invoiceHeader.getInvoiceType() == 1)
                strHelp = "I";  //Invoice    //TODO : is dat wel goed??? Daar heb ik geen idee van...
            else
                strHelp = "D";  //Debet

        exportLine = exportLine.concat(strHelp + "|"); //[1] FATYPE:

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[2] OC_DATUM:

        exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|"); //[3] factuurnummer, 8 posities

        exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|"); //[4]

        exportLine =  exportLine.concat("LICU|"); //DEBCODE as EDI FAKT SYSTEEM

        exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber()==CUSTOMERNR_218?"MUMU":"MUCD")+"|"); //BEST: 218 as customer 264

        String strExternNr = HelperTools.trim2(invoiceHeader.getContractCode());
        strExternNr = ABSUtil.LeftPad(strExternNr, 13, '0');
        exportLine = exportLine.concat(strExternNr + "|"); //EXTERN CONTRACT

        // Now concatenate in the only right order:
        strHelp ="";
        // Name, street and city are joined with commas and fitted to 35 characters, for example
        // Name,Street 1,City padded with blanks. A missing part leaves an empty slot between
        // commas.
        if (invoiceHeader.getCustomer()!=null) {
            if (invoiceHeader.getCustomer().getLegalName()!=null)
                strHelp = strHelp + invoiceHeader.getCustomer().getLegalName();
        }

        strHelp = strHelp + ",";
        if ((invoiceHeader.getCustomer()!=null) && (invoiceHeader.getCustomer().getVisitAddress()!=null) &&
            (invoiceHeader.getCustomer().getVisitAddress().getStreet()!=null)) {
            strHelp = strHelp + invoiceHeader.getCustomer().getVisitAddress().getStreet();
        }

        strHelp = strHelp + ",";
        if ((invoiceHeader.getCustomer()!=null) && (invoiceHeader.getCustomer().getVisitAddress()!=null) &&
            (invoiceHeader.getCustomer().getVisitAddress().getCity()!=null)) {
                strHelp = strHelp + invoiceHeader.getCustomer().getVisitAddress().getCity();
        }

        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(ABSUtil.rightPad(strHelp,35,' '),35)+"|"); //NAME OUT

        exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");  // CURR code

        for (int i = 0; i < 4; i++) exportLine = exportLine.concat(" |");  //PROCENTEN->NAWEB: wordt niet meegestuurd

        double amt = invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //BASIS_BED_NG [SOM_BRUTO en SOM_NETTO in de boekhouding]

        // VAT is the amount due minus the net total. For credits, all three amounts are made
        // positive.
        amt = invoiceHeader.getPayThisAmount()-invoiceHeader.getTotalAmountExclVAT();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }

        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //TOTAL VAT

        amt = invoiceHeader.getPayThisAmount();
        if(invoiceHeader.getPayThisAmount() < 0){
            if(amt < 0) amt = -1 * amt;
        }
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2)+ "|");  //GROSS

        return exportLine;
    }

    /**
     * Line record of the 253/248 layout: invoice number, six-digit line number, three blanks,
     * description cut to 32, quantity, unit price, fixed unit fields, net amount, the VAT code,
     * rate and amount, and blank trailing fields.
     */
    private String getEDI_ExportLine_IL_253_248(Transaction trans,
                                                InvoiceHeader invoiceHeader,
                                                InvoiceLine invoiceLine) {
        String exportLine = "";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine = exportLine.concat(strHelp + "|");  //[0] FACTNR

        exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(),6,true) + "|");  //[1] VOLGNR: "1" moet worden "000001"

        for (int i = 0; i < 3; i++) exportLine = exportLine.concat(" |");  //[2]-[17] REGNR, %_VERZAMEL, WNR, uitgesplitst MATERIAAL, ARBEID en TOESLAG: wordt niet meegestuurd

        exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription(),32) + "|");  //[18] OMSCH = voor trans_fakt

        String strQty = "";
        // Whole quantities print without decimals (3.0 as 3); others keep them (2.5 as 2.5).
        if(invoiceLine.getBilledQty() == (long)invoiceLine.getBilledQty())
            strQty = String.valueOf((long)invoiceLine.getBilledQty());
        else
            strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',','.');

        exportLine = exportLine.concat(strQty + "|");  //[19] AANTAL: zonder decimalen als het aantal geheel is

        // The line amount is written as a positive value.
        double amt = invoiceLine.getAmount();
        if(amt < 0){
            amt = -1 * amt;
        }

        // A price of -999 counts as 0, and a zero price is derived from amount over quantity:
        // 45.00 for 3 gives 15.00.
        double price = invoiceLine.getPrice();
        if(price==-999)
            price = 0;
        if(price==0 && invoiceLine.getBilledQty()!=0)
            price = amt / invoiceLine.getBilledQty();

        exportLine = exportLine.concat(ABSUtil.getDouble(price,'.',2) + "|");  //[20] BEDRAG: "15" moet worden "15.00"
        exportLine = exportLine.concat("1|");  //[21] HEEMAANTAL: deeleenheid in "deeleenheid"
        exportLine = exportLine.concat("NAR|");  //[22] EENHEID
        exportLine = exportLine.concat(" |");  //[23] PROCENTEN: wordt niet meegestuurd

        exportLine = exportLine.concat("1|");  //[24] CORR_PRIJS: vast 1
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[25] REGELNETTO

        // btwgroup
        if (invoiceLine.getTaxGroup() == null) {
            exportLine = exportLine.concat(" |");  // [26] CODE: -
            exportLine = exportLine.concat("0.00|");  // [27] PERCENTAGE: -
            exportLine = exportLine.concat("0.00|");  // [28] BTW_BEDRAG: -
        }
        else {
            // With a tax group, the code is the first character of its export code, and the rate
            // comes from the invoice's matching VAT line. The VAT is rate times amount, rounded to
            // cents and made positive: 6 percent of 45.00 gives 2.70.
            String exportVATCode = this.getVatCode(trans, invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());

            exportLine = exportLine.concat(exportVATCode.trim().substring(0,1) + "|");  // [26] CODE: eerste teken van de exportcode van de btw-groep
            double percentage = this.getVATRate(trans, invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
            exportLine = exportLine.concat(ABSUtil.getDouble(percentage,'.',2) + "|");  // [27] PERCENTAGE: "6" moet worden "6.00"

            double vatAmount = ABSUtil.round(percentage * invoiceLine.getAmount() / 100, 2);
            if(vatAmount < 0){
              vatAmount = -1 * vatAmount;
            }

            exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount,'.',2) + "|");  // [28] BTW_BEDRAG: "... 0" moet worden "... 0.00"
        }

        for(int i=0;i<3;i++) exportLine = exportLine.concat(" |");  // [29] VERPAKT_PRODUCT: wordt niet meegestuurd
                                                                    // [30] AANTALFALEN: wordt niet meegestuurd
                                                                    // [31] MATERIAALSOORT: wordt niet meegestuurd

        exportLine = exportLine.concat(strQty + "|");  // [32] AANTALEURO: zijn dezelfde waarden als [19]

        for(int i=0;i<15;i++) exportLine = exportLine.concat(" |");  //[33]-[47] ANY: wordt niet meegestuurd

        return exportLine;
    }

    /**
     * Line record of the 264/218 layout, with fixed material and warehouse values, the description
     * cut to 35, and the same quantity, price and VAT rules as the other layout.
     */
    private String getEDI_ExportLine_IL_264_218(Transaction trans,
                                          InvoiceHeader invoiceHeader,
                                          InvoiceLine invoiceLine) {
        String exportLine="";

        String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
        String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
        strHelp = ABSUtil.rightPad(strHelp,10,' ');
        exportLine= exportLine.concat(strHelp + "|");  //[0] Invoice Nr For Link

        exportLine= exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(),6,true)+ "|"); //[1] LINE_NO

        exportLine= exportLine.concat("0000000217916|");//[2] MATERIAL ; FIXED

        exportLine= exportLine.concat("LICU|"); //[3] warehouse

        exportLine= exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription().trim(),35)+"|"); //[4] OMSCH = voor trans_fakt

        String strQty = "";
        if(invoiceLine.getBilledQty() == (long)invoiceLine.getBilledQty())
            strQty = String.valueOf((long)invoiceLine.getBilledQty());
        else
            strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',','.');

        exportLine = exportLine.concat(strQty + "|");  //[5] AANTAL: zonder decimalen als het aantal geheel is

        double amt = invoiceLine.getAmount();
        if(amt < 0){
            amt = -1 * amt;
        }

        double price = invoiceLine.getPrice();
        if(price==-999)
            price = 0;
        if(price==0 && invoiceLine.getBilledQty()!=0)
            price = amt / invoiceLine.getBilledQty();

        exportLine = exportLine.concat(ABSUtil.getDouble(price,'.',2) + "|");  //[6] BEDRAG: "15" moet worden "15.00"
        exportLine = exportLine.concat("1|");  //[7] HEEMAANTAL: deeleenheid in "deeleenheid"
        exportLine = exportLine.concat("NAR|");  //[8] EENHEID
        exportLine = exportLine.concat(ABSUtil.getDouble(amt,'.',2) + "|");  //[9] bedrag

        // btwgroup
        if(invoiceLine.getTaxGroup() == null || invoiceLine.getTaxGroup().getCode() == null || invoiceLine.getTaxGroup().getCode().trim().equals("")){
            // A tax group with a blank code is treated as having no tax group.
            exportLine = exportLine.concat(" |");  // [10] CODE: -
            exportLine = exportLine.concat("0.00|");  // [11] PERCENTAGE: -
            exportLine = exportLine.concat("0.00|");  // [12] BTW_BEDRAG: -
        }
        else{
            String exportVATCode = this.getVatCode(trans, invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());

            exportLine = exportLine.concat(exportVATCode.trim().substring(0,1) + "|");  // [10] CODE: eerste teken van de exportcode van de btw-groep
            double percentage = this.getVATRate(trans, invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
            exportLine = exportLine.concat(ABSUtil.getDouble(percentage,'.',2) + "|");  // [11] PERCENTAGE: "6" moet worden "6.00"

            double vatAmount = ABSUtil.round(percentage * invoiceLine.getAmount() / 100, 2);
            if(vatAmount < 0){
              vatAmount = -1 * vatAmount;
            }

            exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount,'.',2) + "|");  // [12] BTW_BEDRAG: "... 0" moet worden "... 0.00"
        }

        return exportLine;
    }

    /**
     * Looks up the invoice's type 18 line whose code equals the tax group code and returns its
     * percentage. Returns 0 when no such line exists, when it is not an InvoiceLineVarious, or
     * when the query fails.
     */
    protected double getVATRate(Transaction trans,
                                long invoiceHeaderID,
                                String taxGroupCode) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
        sc.addCondition("invoiceLineType", 1, Long.valueOf(18L), 9); // VAT lines of type "various"
        sc.addCondition("code", 1, taxGroupCode, 9);

        try{
            ArrayList ial = pdInvoiceLine.getCollection(trans, sc, false);
            if(ial != null && ial.size() > 0){
                if(ial.get(0) instanceof InvoiceLineVarious)
                    return ((InvoiceLineVarious)ial.get(0)).getPercentage();
                else
                    return 0;
                }
            else
                return 0;
            }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return 0;
            }
        }

    /**
     * Returns the tax group's export code for the country, or the tax group code itself when no
     * export code is set or the lookup fails.
     */
    protected String getVatCode(Transaction trans, String taxGroupCode, long countryID) {
        try{
            TaxGroup tg = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
            if(tg != null && tg.getExportCode() != null && !(tg.getExportCode().trim().equals("")))
                return tg.getExportCode();
            else
                return taxGroupCode;
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return taxGroupCode;
        }
    }

    /**
     * Writes one EDIFACT interchange for a master account: UNA and UNB, one INVOIC message per
     * invoice, then UNZ. The module name chooses the dialect, and the log lists each invoice with
     * the totals. The listener is used without a null check.
     */
    public void exportToEDIFaktVolvo(ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, 
                                     Transaction trans, BusinessUnit bu, Customer masterAccount, Date fromDate, Date toDate, String module) 
                throws ServerArchipelException, java.io.IOException 
    {
        showMessage(pl, logFile, " ");
        showMessage(pl, logFile, " ");
        Date cDate = new Date(System.currentTimeMillis()); 
    
        // The title line differs per module, and module must be non-null.
        if (module.equals("EDIFAKTVOLVO")) {
            showMessage(pl, logFile, res1.getString("titleVolvo"));            
        } else if (module.equals("EDIFAKTSTD")) {
            showMessage(pl, logFile, res1.getString("titleStd"));
        }
                        
        showMessage(pl, logFile, res1.getString("user") + ' ' + session.getSysUserProfile().getName());
        showMessage(pl, logFile, res1.getString("date-time") + ' ' + dateTimeFormat1.format(cDate));            
        showMessage(pl, logFile, " ");
        showMessage(pl, logFile, res1.getString("selection"));
        showMessage(pl, logFile, res1.getString("masterAccount") + ": " + masterAccount.getNumber() + ' ' + masterAccount.getName());
        showMessage(pl, logFile, res1.getString("fromInvDate") + ' ' + dateFormat3.format(fromDate) + ' ' + res1.getString("to") + ' ' + dateFormat3.format(toDate));
        showMessage(pl, logFile, " ");                                
        
        // The selection also depends on the module. If no invoices are found, the export ends with
        // only the log written.
        ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktVolvo(trans, masterAccount.getID(), fromDate, toDate, module);                
        if ((invoices == null) || (invoices.size() == 0)) {                        
            showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
            return;
        }
        
        String supplierAddress = "";
        // The supplier address setting is optional. On failure it becomes empty, and a warning is
        // logged.
        try {
            supplierAddress = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "EDISUPPLIERADDRESS");
        } catch (Exception ex) {                    
            ExceptionHandlerServer.handleWithLogOnly(ex, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
            showWarningMessage(pl, logFile, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
            supplierAddress = "";
        }
        
        // gets the next general invoice number
        ediGeneralInvNo = AppServer.getInstance().getSSNextVal(trans, bu.getPlant(), "EDIGENERALINVNO", session.getLocale()); 
        // The reference shown is the interchange number drawn just above; it is used in UNB, in
        // every UNH and in UNZ.
        showMessage(pl, logFile, res1.getString("refNr") + ' ' + ediGeneralInvNo);
                
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------"); 
        showMessage(pl, logFile, formatString(res1.getString("Invoice"), 12) + ' ' + formatString(res1.getString("Invoice"), 10) + ' ' + 
                                 formatString(res1.getString("billToCustomer"), 43)  + ' ' + formatString(res1.getString("Invoice"), 14, true));
        showMessage(pl, logFile, formatString(res1.getString("invNumber"), 20) + ' ' + formatString(res1.getString("invDate"), 10) + ' ' + 
                                 formatString("", 43)  + ' ' + formatString(res1.getString("invAmt"), 14, true));
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");            
             
        pl.setNoOfUnitsBar(invoices.size());
        InvoiceHeader ih;
        double totalAmount = 0, amt = 0;    
        int noOfSegments = 0;
        // Both formats start without decimals. Each invoice then sets them to its currency's
        // decimals, capped at 2.
        NumberFormat numberFormatAmount = NumberFormat.getInstance();
        numberFormatAmount.setMinimumFractionDigits(0);
        numberFormatAmount.setMaximumFractionDigits(0);
        numberFormatAmount.setGroupingUsed(false);
                
        NumberFormat numberFormatPrice = NumberFormat.getInstance();
        numberFormatPrice.setMinimumFractionDigits(0);
        numberFormatPrice.setMaximumFractionDigits(0);
        numberFormatPrice.setGroupingUsed(false);
               
        String sbuf = "";
        ContactPerson cp = null;
        ContractsPerCustomer cc = null;
        // The master account's contract supplies the recipient identifier in UNB.
        ContractsPerCustomer mcc = null;
        // master account contract details
        mcc = pdContractsPerCustomer.getYoungestAndActiveContract(trans, masterAccount.getID());
        
        // load owner address and its country
        pdAddress.loadInfo(trans, bu.getPlant().getAddress());
        // The plant address and country are loaded because the header segments print them.
        pdCountry.loadInfo(trans, bu.getPlant().getCountry());        
        
        // details for the EDI header
        int invSeqNr = 0;                
        ArrayList taxLines = null;
        BankInstitution defaultLaundryBank = null;
        
        // The default bank is looked up by code. Any failure leaves it null, and the FII segment
        // is then written with blanks.
        try {
            long idBank = HelperService.getIDByCode(trans, "BANKINSTITUTION", "DEFAULTLAUNDRYBANK", "BANKINSTITUTION_ID", "Y");
            defaultLaundryBank = new BankInstitution(idBank);
            pdBankInstitution.loadInfo(trans, defaultLaundryBank);
        } catch (Exception e) {
            defaultLaundryBank = null;
        }
                
        // The interchange header is written and flushed before the first message.
        sbuf = getVolvoFileHeader(bu, masterAccount, mcc, supplierAddress, cDate, ediGeneralInvNo, module, numberFormatAmount);
        exportFile.write(sbuf); 
        exportFile.flush();
        
        // Contact person and contract are fetched only when the debtor differs from the previous
        // invoice's debtor.
        long prevDebtor = -1;
        
        int amtDecimals = 0;
        int priceDecimals = 0;
        int maxDecimals = -1;
                
        // all invoices
        for (Iterator itInvoices = invoices.iterator(); itInvoices.hasNext();) {                    
            ih = (InvoiceHeader)itInvoices.next();  
            
            invSeqNr++;                        
            
            // A currency with 3 amount decimals is written with 2. maxDecimals tracks the widest
            // count used, for the final total.
            amtDecimals = (ih.getCurrency().getInvoiceAmountDecimals() > VOLVO_MAX_NR_OF_AMOUNT_DECIMALS) ? VOLVO_MAX_NR_OF_AMOUNT_DECIMALS : ih.getCurrency().getInvoiceAmountDecimals();
            priceDecimals = (ih.getCurrency().getDecimals() > VOLVO_MAX_NR_OF_PRICE_DECIMALS) ? VOLVO_MAX_NR_OF_PRICE_DECIMALS : ih.getCurrency().getDecimals();
            if (amtDecimals > maxDecimals) {
                maxDecimals = amtDecimals;
            }
            
            numberFormatAmount.setMinimumFractionDigits(amtDecimals);
            numberFormatAmount.setMaximumFractionDigits(amtDecimals);
            
            numberFormatPrice.setMinimumFractionDigits(priceDecimals);
            numberFormatPrice.setMaximumFractionDigits(priceDecimals);
                        
            // The logged total sums each invoice's amount due, rounded to its own decimals.
            amt = ABSUtil.round(ih.getPayThisAmount(), amtDecimals);
            totalAmount += amt;
            
            if (prevDebtor != ih.getDebtor().getID()) {
                cp = pdContactPerson.getInvoiceContactPerson(trans, ih.getDebtor().getID());
                cc = pdContractsPerCustomer.getYoungestAndActiveContract(trans, ih.getDebtor().getID());
                if ((cc != null) && (cc.getSalesPerson() != null)) {
                    pdEmployee.loadInfo(trans, cc.getSalesPerson());
                }
                prevDebtor = ih.getDebtor().getID();
            }
        
            // A consolidated parent exports the lines of its whole group; any other invoice
            // exports its own lines.
            if (ih.getID() == ih.getParentInvoiceHeaderID()) {
                ih.setInvoiceLines(pdInvoiceLine.getAllLinesForConsolidatedVolvoExport(trans, ih.getID()));
            } else {
                ih.setInvoiceLines(pdInvoiceLine.getAllLinesForVolvoExport(trans, ih.getID()));
            }
                        
            taxLines = pdInvoiceLine.getAllTaxLinesForVolvoExport(trans, ih.getID());
            
            showMessage(pl, logFile, formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ' + 
                                     formatString(dateFormat3.format(ih.getInvoiceDate()), 10)  + ' ' + 
                                     formatString(nf0.format(ih.getDebtor().getNumber()), 12, true) + ' ' + 
                                     formatString(ih.getDebtor().getName(), 30)  + ' ' +
                                     formatString(numberFormatAmount.format(amt), 14, true));
                               
            sbuf = getVolvoInvoice(trans, bu, ih, taxLines, ediGeneralInvNo, invSeqNr, cc, cp, defaultLaundryBank, numberFormatAmount, numberFormatPrice, module);            
            exportFile.write(sbuf);
            exportFile.flush();            
            pl.incrementBar();
        }
        
        // UNZ states the number of messages, one per invoice, and the interchange number.
        sbuf = getVolvoFileTrailer(invoices.size(), ediGeneralInvNo);
        exportFile.write(sbuf);
        exportFile.flush();
        
        // The grand total prints with the widest decimal count seen.
        numberFormatAmount.setMinimumFractionDigits(maxDecimals);
        numberFormatAmount.setMaximumFractionDigits(maxDecimals);
        
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
        showMessage(pl, logFile, formatString(res1.getString("TotalInvoices"), 23) + ' ' + formatString("" + invoices.size(), 12, true) + ' ' +
                                 formatString(res1.getString("TotalInvoiceAmount"), 30, true) + ' ' + formatString(numberFormatAmount.format(totalAmount), 14, true));
        showMessage(pl, logFile, formatString(res1.getString("NumberOfSegments"), 23) + ' ' + formatString("" + noOfSegments, 12, true));                
    }

    
    /**
     * Builds the UNA service string and the UNB header. For EDIFAKTSTD the decimal mark is the
     * amount format's own separator (for example a comma in a German locale), and that format is
     * switched to half-up rounding for the rest of the run. UNB carries syntax UNOC:1, the sender
     * as supplier address and plant name, the recipient as contract purchase order and the
     * account's legacy number, yyMMdd:HHmm, and the interchange number.
     */
    private String getVolvoFileHeader(BusinessUnit bu, Customer masterAccount, ContractsPerCustomer cc, String supplierAddress, 
                                      Date currentDate, long ediGeneralInvNo, String module, NumberFormat numberFormatAmount) 
    {
        String sbuf = "";
        
        if (module.equals("EDIFAKTVOLVO")) {
            sbuf += "UNA:+.? '";  // for Volvo
        } else if (module.equals("EDIFAKTSTD")) {
            DecimalFormat format = (DecimalFormat)numberFormatAmount;
            format.setRoundingMode(RoundingMode.HALF_UP);
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char decSeparator = symbols.getDecimalSeparator();
            sbuf += "UNA:+" + decSeparator + "? '";  // EDIFACT GENERAL
        }
        sbuf += "\r\n";
        
        // Interchange segment
        // UNB+
        sbuf += "UNB+UNOC:1+"
                + trimString(supplierAddress) + ":" + trimString(bu.getPlant().getName()) + "+"
                + (cc != null ? trimString(cc.getPurchaseOrder()) : "") + ":" + trimString(masterAccount.getLegacyCustomerNumber()) + "+"
                + trimString(dateFormat4.format(currentDate)) + ":" + trimString(timeFormat2.format(currentDate)) + "+"
                + trimString(nf0.format(ediGeneralInvNo)) + "'";
        sbuf += "\r\n";
               
        return sbuf;
    }

        
    /**
     * Builds UNZ with the message count and interchange number; 12 invoices in interchange 57 give
     * UNZ+12+57'.
     */
    private String getVolvoFileTrailer(int noOfInvoicesInTheFile, long ediGeneralInvNo) 
    {
        String sbuf = "UNZ+";
        sbuf += trimString(nf0.format(noOfInvoicesInTheFile)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
        sbuf += "\r\n";
        return sbuf;
    }

    
    /**
     * Gets the volvo invoice.
     * 
     * @throws ServerArchipelException
     */
    private String getVolvoInvoice(Transaction trans, BusinessUnit bu, InvoiceHeader ih, ArrayList taxLines, long ediGeneralInvNo, int invSeqNr, 
                                   ContractsPerCustomer cc, ContactPerson cp, BankInstitution defaultLaundryBank,
                                   NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, String module) 
                throws ServerArchipelException 
    {
        // Builds one INVOIC message: header segments, the segments of each invoice line, totals,
        // tax summaries and UNT. The segment counter is reset first, and every line gets its
        // header attached because the line builders read the currency through it.
        InvoiceLine il = null;
        InvoiceLineVarious ilv = null;
        Iterator it = null;
                
        volvoNumberOfRows = 0;    
        StringBuffer sb = new StringBuffer(getVolvoInvocieHeader(bu, ih, ediGeneralInvNo, invSeqNr, cp, cc, defaultLaundryBank, module));
                
        if ((ih.getInvoiceLines() != null) && (ih.getInvoiceLines().size() > 0)) {
            int seqInvLine = 0;
            il = null;
            for (it = ih.getInvoiceLines().iterator(); it.hasNext();) {
                il = (InvoiceLine)it.next();            
                seqInvLine++;
                il.setInvoiceHeader(ih);
                sb.append(getVolvoInvoiceLine(trans, il, seqInvLine, cc, numberFormatAmount, numberFormatPrice, taxLines));
            }
        }
        
        //get invoice total line;
        sb.append(getVolvoInvoiceTotal(ih, numberFormatAmount));
        // only if there are tax lines
        if ((taxLines != null) && (taxLines.size() > 0)) {
            ilv = null;
            for (it = taxLines.iterator(); it.hasNext();) {
                ilv = (InvoiceLineVarious)it.next();
                ilv.setInvoiceHeader(ih);
                sb.append(getVolvoTaxLine(ilv, numberFormatAmount));
            }
        }
            
        //get invoice trailer
        sb.append(getVolvoInvoiceTrailer(ih, ediGeneralInvNo, invSeqNr));
        return sb.toString();
    }

    
    /**
     * Builds the message header segments, counting each one.
     */
    private String getVolvoInvocieHeader(BusinessUnit bu, InvoiceHeader ih, long ediGeneralInvNo, int seqNr, 
                                         ContactPerson invoiceContact, ContractsPerCustomer cc, BankInstitution defaultLaundryBank, String module) 
    {
        String sbuf = "";
        
        // UNH+
        volvoNumberOfRows++;
        // UNH's reference is the interchange number times 1000 plus the message sequence, so
        // interchange 57 and the third invoice give 57003.
        sbuf += "UNH+" + trimString(nf0.format(ediGeneralInvNo * 1000 + seqNr)) + "+INVOIC:D:03A:UN:GMI012'";
        sbuf += "\r\n";
        
        // BGM doc ID
        volvoNumberOfRows++;
        sbuf += "BGM+380+" + trimString(nf0.format(ih.getInvoiceNumber())) + "'";
        sbuf += "\r\n";
        
        // DTM document date
        sbuf += "DTM+137:" + trimString(dateFormat2.format(ih.getInvoiceDate())) + ":102'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // GEI is written only for the non-standard module.
        if (module.equals("EDIFAKTVOLVO")) {
            // GEI
            sbuf += "GEI+OM+::272'";
            volvoNumberOfRows++;
            sbuf += "\r\n";
        }
        
        // BY
        String billToCustomer = "";
        // For EDIFAKTSTD, the buyer ID is the customer's ILN with qualifier 9 when set, else the
        // debtor number with 91. The other module leaves the ID empty with qualifier 91.
        String BY_QF = "::91++";
        if (module.equals("EDIFAKTSTD")) {
            billToCustomer = "" + ((ih.getCustomer().getIlnNumber() > 0) ? ih.getCustomer().getIlnNumber() :ih.getDebtor().getNumber());
            BY_QF = "::" + ((ih.getCustomer().getIlnNumber() > 0) ? "9":"91") + "++";
        }
        
        sbuf += "NAD+BY+" + billToCustomer + BY_QF 
                 + trimString(ih.getDebtor().getName()) + "++"
                 + trimString(ih.getAddress().getCity()) + "++"
                 + trimString(ih.getAddress().getZipCode()) + "+"
                 + trimString(ih.getDebtor().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // VA
        sbuf += "RFF+VA:" + trimString(ih.getDebtor().getVatNumber()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // CTA paying person
        sbuf += "CTA+PD+:" + trimString(invoiceContact != null ? invoiceContact.getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // COM paying person tel
        sbuf += "COM+" + trimString(invoiceContact != null ? invoiceContact.getPhone() : "") + ":TE'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // ST
        sbuf += "NAD+ST+" + trimString(ih.getDebtor().getLegacyCustomerNumber()) + "::92'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SE
        String supplier = trimString(cc != null ? cc.getCode() : "");
        String SE_QF = "";
        if (module.equals("EDIFAKTSTD")) {
            supplier = "" + ((bu.getILNNumber() > 0) ? bu.getILNNumber() : trimString(cc != null ? cc.getCode() : ""));
            SE_QF = "::" + ((bu.getILNNumber() > 0) ? "9":"92") + "++";
        }
        
        sbuf += "NAD+SE+" + supplier + SE_QF
                + trimString(bu.getPlant().getName()) + "++"
                + trimString(bu.getPlant().getAddress().getCity()) + "++"
                + trimString(bu.getPlant().getAddress().getZipCode()) + "+"
                + trimString(bu.getPlant().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // VA
        sbuf += "RFF+VA:" + trimString(bu.getVatNumber()) + "'";    
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // AD
        sbuf += "CTA+AD+:" + trimString((cc != null && cc.getSalesPerson() != null) ? cc.getSalesPerson().getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // AD tel
        sbuf += "COM+" + trimString(bu.getPlant().getPhoneNo()) + ":TE'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SR
        sbuf += "CTA+SR+:" + trimString((cc != null && cc.getSalesPerson() != null) ? cc.getSalesPerson().getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SR tel        
        sbuf += "COM+" + trimString(bu.getPlant().getPhoneNo()) + ":TE'";        
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // PE
        String parmaNumber = trimString(cc != null ? cc.getCode() : "");
        String PE_QF = "";
        if (module.equals("EDIFAKTSTD")) {
            parmaNumber = "" + ((bu.getILNNumber() > 0) ? bu.getILNNumber() : trimString(cc != null ? cc.getCode() : ""));
            PE_QF = "::" + ((bu.getILNNumber() > 0) ? "9":"92") + "++";
        }
        
        // The contract code is followed directly by the plant name, with no separator between
        // them.
        sbuf += "NAD+PE+" + parmaNumber + PE_QF
                + trimString(cc != null ? cc.getCode() : "")
                + trimString(bu.getPlant().getName()) + "++"
                + trimString(bu.getPlant().getAddress().getCity()) + "++"
                + trimString(bu.getPlant().getAddress().getZipCode()) + "+"
                + trimString(bu.getPlant().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // FII bank account
        sbuf += "FII+BF+" + trimString((defaultLaundryBank != null ? defaultLaundryBank.getLaundryBankAccount() : "")) + ":"
                 + trimString(bu.getPlant().getName()) + "+::::::"
                 + trimString((defaultLaundryBank != null ? defaultLaundryBank.getDescription() : "")) + "'";
        // FII names the default bank's account and description, both blank when no bank was found.
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // CUX
        sbuf += "CUX+2:" + trimString(ih.getCurrency().getCode()) + ":4'";
        // CUX states the invoice currency.
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        return sbuf;
    }

  /**
   * getVolvoInvoiceTotal.
   * @param ih InvoiceHeader
   * @return String
   */
  private String getVolvoInvoiceTotal(InvoiceHeader ih, NumberFormat numberFormatAmount) {
    // Builds the totals section: UNS, amount due (77), net (125), tax as due minus net (176), net
    // again (79), and the rounding amount (165) when it is non-zero. Due 119.00 and net 100.00
    // give a tax of 19.00.
    String sbuf = "";
    int decimals = ih.getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : ih.getCurrency().getInvoiceAmountDecimals();
    double payThisAmt = ABSUtil.round(ih.getPayThisAmount(), decimals);
    double totalAmtExclVat = ABSUtil.round(ih.getTotalAmountExclVAT(), decimals);
    double taxAmt = payThisAmt - totalAmtExclVat;
    double roundAmt = ABSUtil.round(ih.getRoundingAmount(), decimals);

    sbuf += "UNS+S'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+77:" + trimString(numberFormatAmount.format(payThisAmt)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+125:" + trimString(numberFormatAmount.format(totalAmtExclVat)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+176:" + trimString(numberFormatAmount.format(taxAmt)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+79:" + trimString(numberFormatAmount.format(totalAmtExclVat)) + "::4'";
    volvoNumberOfRows++;
    sbuf += "\r\n";
    if (roundAmt != 0) {
      sbuf += "MOA+165:" + trimString(numberFormatAmount.format(roundAmt)) + "::4'";
      volvoNumberOfRows++;
      sbuf += "\r\n";
    }

    return sbuf;
  }

  /**
   * getVolvoInvoiceTrailer.
   * @param ih InvoiceHeader
   * @return String
   */
  private String getVolvoInvoiceTrailer(InvoiceHeader ih, long ediGeneralInvNo, int seqNr) {
    // The counter is incremented before writing, so UNT's count includes UNT itself; the reference
    // repeats UNH's.
    String sbuf = "";
    volvoNumberOfRows++;
    sbuf += "UNT+" + trimString(nf0.format(volvoNumberOfRows)) + "+" + trimString(nf0.format((ediGeneralInvNo * 1000) + seqNr)) + "'";
    sbuf += "\r\n";

    return sbuf;
  }

  /**
   * Returns the percentage of the first tax line whose code equals the line's tax group code.
   * Returns 0 without a tax group, without tax lines, or without a match.
   */
  private double getVolvoTaxRateForInvoiceLine(InvoiceLine il, ArrayList taxLines) {
    double perc = 0;

    if (il == null || il.getTaxGroup() == null || il.getTaxGroup().getCode() == null) {
      return perc;
    }
    else {
      if (taxLines != null && taxLines.size() > 0) {
        InvoiceLineVarious ilv = null;
        java.util.Iterator it = taxLines.iterator();
        boolean found = false;
        while (!found && it.hasNext()) {
          ilv = (InvoiceLineVarious) it.next();
          if (ilv != null && ilv.getCode() != null) {
            if (ilv.getCode().equals(il.getTaxGroup().getCode())) {
              perc = ilv.getPercentage();
              found = true;
            }
          }
        }
      }
      return perc;
    }
  }

  /**
   * getVolvoInvoiceLine.
   * @param trans Transaction
   * @param il InvoiceLine
   * @param ilSeqNr int
   * @param cc ContractsPerCustomer
   * @return String
   */
  private String getVolvoInvoiceLine(Transaction trans, InvoiceLine il, int ilSeqNr, ContractsPerCustomer cc, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, ArrayList taxLines) throws ServerArchipelException {
    // Builds one invoice line's segments. The quantity is rounded to a whole number, the unit
    // price has the discount applied, and the tax is the line amount times the line's rate. Price
    // 10.00 with a 15 percent discount gives 8.50; an amount of 85.00 at 25 percent gives 21.25
    // tax.
    String sbuf = "";
    int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
    int priceDecimals = il.getInvoiceHeader().getCurrency().getDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getDecimals();
    double amt = ABSUtil.round(il.getAmount(), decimals);
    double billedQty = ABSUtil.round(il.getBilledQty(), 0);
    double discPerc = ABSUtil.round(il.getDiscountPercentage(), 2);
    double price = ABSUtil.round(il.getPrice(), priceDecimals);
    double unitPrice = ABSUtil.round(price * (100 - discPerc) / 100.0, priceDecimals);
    double taxRate = ABSUtil.round(getVolvoTaxRateForInvoiceLine(il, taxLines), 2);
    double taxAmt = ABSUtil.round(amt * taxRate / 100.0, decimals);

    sbuf += "LIN+" + trimString(nf0.format(ilSeqNr)) + "++"; // linenr(4)
    volvoNumberOfRows++;

    String eanNumber = "00000";

    ProductListPerCustomer plpc = null;
    if (il instanceof InvoiceLineProduct) {
      InvoiceLineProduct ilp = (InvoiceLineProduct) il;
      // Only persisted lines, with an ID above -1, look up the customer product list for EAN and
      // NAN.
      if (ilp.getID() > -1) {
        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
            il.getInvoiceHeader().getInvoiceDate(),
            il.getInvoiceHeader().getCustomer().getID(), //customer ID
            ilp.getProduct().getID(), //product ID
            ilp.getSizeDefinition().getID(), //size ID
            ilp.getFinishingMethod().getID()); //finishingmethod ID
      }
    }

    // The EAN is padded to at least five digits, so 42 becomes 00042. Without a list entry it
    // stays 00000.
    if (plpc != null && plpc.getEANNumber() > 0) {
      eanNumber = String.valueOf(plpc.getEANNumber());
      int eanLength = eanNumber.length();
      if (eanLength > 0 && eanLength < 5) {
        for (int i = 0; i < 5 - eanLength; i++) {
          eanNumber = 0 + eanNumber;
        }
      }
    }

    sbuf += eanNumber + ":IN'"; // EAN code --> at least 5 digits, leading zeros
    volvoNumberOfRows++;
    sbuf += "\r\n";
    String nanNumber = ""; // NAN code --> at least 13 digits, leading zeros
    // The NAN is padded to 13 digits, so 12345 becomes 0000000012345.
    if (plpc != null && plpc.getNANNumber() > 0) {
      nanNumber = String.valueOf(plpc.getNANNumber()); // set 13 digit for NAN number
      int nanLength = nanNumber.length();
      if (nanLength > 0 && nanLength < 13) {
        for (int i = 0; i < 13 - nanLength; i++) {
          nanNumber = "0" + nanNumber;
        }
      }
    }
    // PIA takes the NAN whenever a product list entry exists, even an empty NAN, and the line code
    // otherwise.
    sbuf += "PIA+1+" + (plpc != null ? nanNumber : trimString(il.getCode())) + "'"; // NAN code, or the line code if no product list entry was found
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "IMD+++:::" + trimString(il.getDescription()) + "'"; // descr (10)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    boolean isSTK = false;
    try {
      // A database code of STK puts the qualifier before the quantity (QTY+4:12'); otherwise it
      // follows the quantity (QTY+12:4').
      isSTK = AppServer.getInstance().getDatabaseCode().equals("STK");
    }
    catch (Exception e) {
      isSTK = false;
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    if (isSTK)
      sbuf += "QTY+4:" + trimString(nf0.format(billedQty)) + "'"; // qty (11)
    else
      sbuf += "QTY+" + trimString(nf0.format(billedQty)) + ":4'"; // qty (11)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+38:" + trimString(numberFormatAmount.format(amt)) + "'"; // amount (13)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "PRI+AAB:" + trimString(numberFormatPrice.format(unitPrice)) + "'"; // price (15)
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "RFF+ON:" + trimString(cc != null ? cc.getPurchaseOrder() : "") + "'"; // bestel-leveranciersnummer
    volvoNumberOfRows++;
    sbuf += "\r\n";
    // The rate is written with two decimals, for example 25 as 25.00.
    sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "+S'"; // tax rate
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+124:" + trimString(numberFormatAmount.format(taxAmt)) + "'"; // tax amt
    volvoNumberOfRows++;
    sbuf += "\r\n";

    return sbuf;
  }

  /**
   * getVolvoTaxLine.
   * @param il InvoiceLineVarious
   * @return String
   */
  private String getVolvoTaxLine(InvoiceLineVarious il, NumberFormat numberFormatAmount) {
    // Builds one tax summary: rate, tax amount and taxed turnover, each counted as a segment.
    String sbuf = "";
    int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
    double taxRate = ABSUtil.round(il.getPercentage(), 2);
    double amt = ABSUtil.round(il.getAmount(), decimals);
    double overAmt = ABSUtil.round(il.getOverAmount(), decimals);

    sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "'"; // tax rate
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+124:" + trimString(numberFormatAmount.format(amt)) + "::4'"; // tax amt
    volvoNumberOfRows++;
    sbuf += "\r\n";
    sbuf += "MOA+125:" + trimString(numberFormatAmount.format(overAmt)) + "::4'"; // tax turnover
    volvoNumberOfRows++;
    sbuf += "\r\n";

    return sbuf;
  }

  // ------------------------------------------------------------------------------------------
  // ----------------------------- RIPPLINGER -------------------------------------------------
  // ------------------------------------------------------------------------------------------
  public void exportToEDIFaktRipplinger(ProxyCallbackProgressListener pl,
      OutputStreamWriter exportFile,
      OutputStreamWriter logFile, Transaction trans,
      Customer masterAccount,
      Date fromDate, Date toDate) throws ServerArchipelException, IOException {

    // Writes one fixed-width line per invoice line: the A-G part, a seven-digit line number, the
    // I-BU part, the line's BV-CZ part, and the DA-EF part ending in CRLF. Invoices are skipped
    // when the business unit, debtor or customer has ILN 0, or when they have no lines.
    ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktRipplinger(trans,
        masterAccount.getID(),
        fromDate, toDate);
    if (invoices == null || invoices.size() == 0) {
      showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
      return;
    }

    pl.setNoOfUnitsBar(invoices.size());
    Iterator itInvoices = invoices.iterator();
    while (itInvoices.hasNext()) {
      InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
      if (ih.getInvoiceBusinessUnit().getILNNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("buNotExported") + ' ' +
            ih.getInvoiceBusinessUnit().getCode() + ' ' + ih.getInvoiceBusinessUnit().getDescription() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      if (ih.getDebtor().getIlnNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("msgDebtor") + ' ' +
            ih.getDebtor().getNumber() + ' ' + ih.getDebtor().getName() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      if (ih.getCustomer().getIlnNumber() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("msgCustomer") + ' ' +
            ih.getCustomer().getNumber() + ' ' + ih.getCustomer().getName() + ' ' +
            res1.getString("not_defined"));
        pl.incrementBar();
        continue;
      }

      ArrayList invoiceLines = pdInvoiceLine.getLinesForEDIFaktRipplinger(trans, ih);
      if (invoiceLines == null || invoiceLines.size() == 0) {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("noLines"));
        pl.incrementBar();
        continue;
      }

      pl.setNoOfSubunitsBar(invoiceLines.size());
      int seqNr = 1;

      // The three invoice-level parts are built once and reused for every line.
      String part_A_G = getInvoiceRipplingerAsStringFields_A_G(ih);
      String part_I_BU = getInvoiceRipplingerAsStringFields_I_BU(trans, ih, masterAccount);
      String part_DA_EF = getInvoiceRipplingerAsStringFields_DA_EF(trans, ih);

      int linesOK = 0;

      // Lines are attached to the header. The EAN lookup reads the header through each line, so
      // the line's own header reference must be set.
      ih.setInvoiceLines(invoiceLines);

      Iterator itLines = invoiceLines.iterator();
      while (itLines.hasNext()) {
        InvoiceLine il = (InvoiceLine) itLines.next();

        String ean = "";

        // Only the EAN before the pipe is used here. A line without one is reported and left out.
        String eanNr = getEANNumberAndNANNumber(trans, il.getInvoiceHeader(), il);

        if (!eanNr.isEmpty() && eanNr.length() > 1)
          ean = eanNr.substring(0, eanNr.indexOf("|"));

        if (ean == null || ean.isEmpty() || ean.equals("0")) {
          showErrorMessage(pl, logFile, "\t" + res1.getString("InvoiceLine") + ' ' + il.getLineNumber() + ' ' +
              res1.getString("msgProduct") + ' ' +
              il.getCode() + ' ' + res1.getString("not_defined"));
        }
        else {
          String line = part_A_G + ABSUtil.getFixLengthLong(seqNr, 7, true) + part_I_BU +
              getInvoiceRipplingerAsStringFields_BV_CZ(trans, il, Long.parseLong(ean)) + part_DA_EF;
          exportFile.write(line);
          linesOK++;
        }
        pl.incrementSubUnitsBar();
        seqNr++;
      }
      if (linesOK > 0) {
        showMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("successfully_exported"));
      }
      else {
        showErrorMessage(pl, logFile, res1.getString("Invoice") + ' ' + ih.getInvoiceNumber() + ' ' +
            res1.getString("not_exported_") + ' ' + res1.getString("msgNoValidLines"));
      }
      pl.incrementBar();
    }
  }

  /**
   * Get the invoice as fields A to G for Ripplinger in the right format
   * @param ih invoice header
   * @return String with 37 length
   */
  private String getInvoiceRipplingerAsStringFields_A_G(InvoiceHeader ih) throws ServerArchipelException {

    // Builds 37 characters: 000, the invoice number as seven digits plus 000000, the debtor as
    // seven digits plus 000, and the contract code as seven digits plus 0000. Invoice 12345,
    // debtor 678 and contract 90 give 000 0012345 000000 0000678 000 0000090 0000 without the
    // spaces.
    StringBuffer sbuf = new StringBuffer(37);
    // Field A: 3 positions, always "000"
    sbuf.append("000");

    // Field B: 13 positions: invoice number in 7 digits, then 6 zeros
    String invNrStr = getLast7Digits(ih.getInvoiceNumber()).trim();
    // pad the invoice number with leading zeros
    String strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
    sbuf.append(strHelp);
    sbuf.append("000000");

    // Field C: 10 positions: debtor number in 7 digits, then 3 zeros
    sbuf.append(ABSUtil.getFixLengthLong(ih.getDebtor().getNumber(), 7, true));
    sbuf.append("000");

    // Field D: 11 positions: contract code in 7 digits (0 if not numeric), then 4 zeros
    long nr = 0;
    // A contract code that is not a number is written as 0.
    try {
      nr = Long.parseLong(ih.getContractCode());
    } catch (Exception e){}
    sbuf.append(ABSUtil.getFixLengthLong(nr, 7, true));
    sbuf.append("0000");

    return sbuf.toString();
  }

	
	private String getInvoiceRipplingerAsStringFields_I_BU(Transaction trans, InvoiceHeader ih, 
			Customer masterAccount) throws ServerArchipelException {
		// Builds the invoice-level middle part: group VAT number, master account and contract,
		// target and source GLNs, invoice date parts, debtor and customer addresses, and payment
		// terms.
		StringBuffer sbuf = new StringBuffer(715);
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* laundry dep vat group */
		sbuf.append("AL");
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Belegartenvariante */
		sbuf.append("00000"); /* generator */
		sbuf.append("00000"); /* nr of the generator configuration */
		sbuf.append(ABSUtil.getFixLengthString(masterAccount.getSearchName(), 30)); // Auftraggeber
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); // A. Partnumerkreis
		// Phantasiepartner
		String hlpStr = "";
		// The master account's contract active on the invoice date supplies a 12-character code,
		// which is blank without one.
		ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(trans, masterAccount.getID(), 
				ih.getInvoiceDate());
		if (maContract != null) {
			hlpStr = maContract.getCode(); 
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 12));
		// Ziel-GLN
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getInvoiceBusinessUnit().getILNNumber(), 13, true));
		// Quell-GLN
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getIlnNumber(), 13, true)); // Auftraggeber-iln
		// The date is written as dd.MM.yyyy, then as year, month, day and day-of-week numbers in
		// fixed digit widths.
		sbuf.append(dateFormat1.format(ih.getInvoiceDate()));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* prüfziffer */
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getYearNumber(ih.getInvoiceDate()), 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getMonthNumber(ih.getInvoiceDate()), 2, true));
		Calendar cal = Calendar.getInstance();
		cal.setTime(ih.getInvoiceDate());
		sbuf.append(ABSUtil.getFixLengthLong(
			Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).longValue(), 2, 
			true));
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getABSDayOfWeek(ih.getInvoiceDate()), 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, 
			true)); /* Darreichungsfix */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getName(), 30)); 
		/* anrede */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getLegalName(), 
			30)); /* c/o */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getStreet(), 
			30)); /* adresse */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCountry().getCode(), 3)); /* 
			länderkennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getZipCode(), 
			5)); /* Postzahl (PLZ)*/
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getCity(), 
			30)); /* Ort */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getPhoneNo(), 
			15)); /* Telefon */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getFaxNo(), 
			15)); /* Fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* internet */
		// The invoice's contact person, the debtor's billing info and payment terms, and the
		// customer's invoice address and market segment are all read without checks, so they must
		// be present.
		sbuf.append(ABSUtil.getFixLengthString(ih.getContactPerson().getName(), 
			20)); /* ansprechpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* abteilung */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getPaymentType(), 1, true));
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode(), 
			2)); /* zahlungsbedingung */
		sbuf.append(ABSUtil.getFixLengthLong(ih.getNetPaymentDays(), 3, 
			true)); /* netto tage */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays(), 
			2, true)); /* skonto tage */
		// The credit limit percentage times 100, truncated, in five digits: 2.5 gives 00250.
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * ih.getCreditLimitPerc()), 5, true)); /* skonto prozent */
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true)); /* nachlass tage */
		sbuf.append(ABSUtil.getFixLengthLong(0, 5, true)); /* nachlass prozent */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getVatNumber(), 
			15)); /* auftraggeber UST id */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getCustomer().getIlnNumber(), 13, true)); /* lieferanschrift ILN */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getName(), 
			30)); /* anrede */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getLegalName(), 
			30)); /* c/o */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getStreet(), 30)); /* adresse */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getCountry().getCode(), 3)); /* länderkennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getZipCode(), 5)); /* postzahl (plz) */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getCity(), 30)); /* ort */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getPhoneNo(), 
			15)); /* telefon */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getFaxNo(), 
			15)); /* fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* internet */
		sbuf.append(ABSUtil.getFixLengthString(" ", 20)); /* ansprechpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* abteilung */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* transportrichtung  */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* empfangsberechtigter */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* fiscalvertreter id */
		sbuf.append(ABSUtil.getFixLengthString("EUR", 3)); /* waehrung */
		sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); /* faktor euro */
		sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); /* junge anrede */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getMarketSegment().getCode(), 5)); /* OSC-code */
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true)); /* altkundennr. */
		sbuf.append(ABSUtil.getFixLengthLong(0, 1, true)); /* Standort */
		sbuf.append(ABSUtil.getFixLengthLong(0, 3, true)); /* lagerkoordinate */
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); /* borddeckelNr. */
		sbuf.append(ABSUtil.getFixLengthString(" ", 5)); /* SWIFT-code */
		sbuf.append(ABSUtil.getFixLengthString(" ", 5)); /* Bic-code */
		return sbuf.toString();
	}

	private String getInvoiceRipplingerAsStringFields_BV_CZ(Transaction trans,
		InvoiceLine il, long eanNr) throws ServerArchipelException {
		// Builds the line-dependent part: first cost center code, wearer number and name for
		// product lines, article code, EAN and description, inventory and billed quantity, then
		// price and amount in cents.
		StringBuffer sbuf = new StringBuffer(282);
		ArrayList cil = il.getAllCostCenterInvoiceLines();
		String hlpStr = "";
		if (cil != null) {
			if (cil.size() > 0) {
				CostCenterInvoiceLine ccl = (CostCenterInvoiceLine) cil.get(0);
				hlpStr = ccl.getCostCenter().getCode();
			}
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* Berechnungsart */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Negativ */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Vorgang */
		// Product lines must have a wearer employment here, because its wearer is read without a
		// check.
		if ( il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthLong(((InvoiceLineProduct) il). 
				getWearerEmployment().getWearer().getWearerNumber(), 5, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 5, true));
		}
		if ( il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthString(((InvoiceLineProduct) il). 
				getWearerEmployment().getWearer().getFullName(), 30));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* kostenstellet-name */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* rohbezug */
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true)); /* segment-nr. */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* fau gut <-> neu */
		sbuf.append(ABSUtil.getFixLengthLong(0, 13, true)); /* ILN übernahme */
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true)); /* Kundenartikel-nr. */
		sbuf.append(ABSUtil.getFixLengthString(il.getCode(), 20));
		sbuf.append(ABSUtil.getFixLengthLong(eanNr, 13, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /*Artikelcode Leweg */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Berechnungseinheit */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* Sondervereinbarung*/
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Währungskennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* OSC code */
		sbuf.append(ABSUtil.getFixLengthString(il.getDescription(), 30)); 
		/* Artikel 2. Zeile */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* mehrwertsteueranteil */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* rest-fehlmengeINT */
		if ( il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthLong((long) ((InvoiceLineProduct) il). 
			getInventoryQty(), 8, true)); /* lager / eigenbestand */
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		}
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* disponiertINT */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* Einkauf-bestand */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* konsi-einkauf */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* einkauf-nachbrief */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* zugang-int */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* dfue-start */
		// The quantity is truncated to a whole number. Price and amount are cents truncated into
		// nine digits, so 12.5 gives 000001250.
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) il.getBilledQty(), 8, true)); /* liefermenge-int */
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * il.getPrice()), 9, true)); /* Preis */
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * il.getAmount()), 9, true)); /* Wert */
		return sbuf.toString();
	}

	private String getInvoiceRipplingerAsStringFields_DA_EF(Transaction trans, 
		InvoiceHeader ih) throws ServerArchipelException {
		// Builds the trailing part: six zero amounts, the business unit's number prefix padded to
		// two digits (7 becomes 07), its plant's address, contacts and VAT number, the user, and
		// the current date and time. Its CRLF ends the whole line.
		StringBuffer sbuf = new StringBuffer(343);
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Steuerbetrag FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Lief-kosten FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Sonderleistg FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Beleg kosten FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Deb. Rest FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Sonstiges FI */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* vertreter	*/
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Bundeskassenumlage */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Rabang an */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Druck Forml */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Sortenkat */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Druck Wert */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /*Finanzamt Sachsen */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /*Kostenstellenrechg */
		String hlpStr = ih.getInvoiceBusinessUnit().getInvoiceNumberPrefix();
		if(hlpStr.length() < 2) {
			hlpStr = ABSUtil.LeftPad(hlpStr, 2, '0');
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 2)); /*Artbez2 */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getDescription(), 30)); /*Text-kunde */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* Namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* Name 2 */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet(), 30)); /* Strasse */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getCountry().getCode(), 3)); /* Länderkennz */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(), 5)); /* PLZ */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(), 30)); /* Ort */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15)); /* Telefon */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getFaxNo(), 15)); /* Fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* Internet adresse */
		sbuf.append(ABSUtil.getFixLengthString(" ", 20)); /* Anspchpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* Abteilung */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getVatNumber(), 15)); /* Steuernummer */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Ort Gerichtsstand */
		sbuf.append(ABSUtil.getFixLengthString(session.getSysUserProfile().getName(), 10)); /* user-id */
		sbuf.append(ABSUtil.getFixLengthString(
		dateFormat1.format(Calendar.getInstance().getTime()), 10)); /* datum */
		sbuf.append(ABSUtil.getFixLengthString(
		timeFormat.format(Calendar.getInstance().getTime()), 6)); /* zeit */
		sbuf.append("\r\n");
		return sbuf.toString();
	}

	/*
	* removes whitespace at the beginning and the end of the string
	*/
	private String trimString(String str) {
		// Returns an empty string for null; otherwise returns the text without leading and
		// trailing whitespace.
		if (str == null) {
			return "";
		} else {
			return str.trim();
		}	
	}

	
	/*
	* right or left align a string
	*/
	private String formatString(String str, int strLen, boolean rightAlign) {
		// Pads with blanks, aligned as requested.
		return formatString(str, strLen, rightAlign, ' ');
	}

	/*
	* right or left align a string
	*/
	private String formatString(String str, int strLen, boolean rightAlign, 
		char filler) {
		// Fits a value into exactly strLen characters. Null becomes empty and longer text is cut;
		// the cut comes before the trim, so only the first strLen characters count. The result is
		// padded with filler on the left when rightAlign is set, else on the right: 1234 at width
		// 6, right-aligned with 0, gives 001234.
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		if (rightAlign == true) {
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		} else {
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}	
		return hlp;
	}

		
	/*
	* left align a string
	*/
	private String formatString(String str, int strLen) {
		// Left-aligns and pads with blanks, the default for text fields.
		return formatString(str, strLen, false, ' ');
	}

	/*
	* left align string
	*/
	private String formatString(String str, int strLen, char filler) {
		// Left-aligns and pads with the given character.
		return formatString(str, strLen, false, filler);
	}

	
	/**
	 * Drops every line feed and carriage return; null gives an empty string.
	 */
	private String removeCrLF(String input) {

		String sbuf = "";
				
		if (input == null) {return "";}
		
		//strip all the cr/lf characters from the string first
		sbuf = input.replaceAll("\n", "");
		sbuf = sbuf.replaceAll("\r", "");
		sbuf = sbuf.replaceAll("\r\n", "");
      	
		return sbuf;

	}

	 private String removeDot(String s) {

		// Drops every dot and comma, so 1234.50 and 1234,50 both become 123450. With grouping
		// turned off in nf1, only the decimal mark is removed, turning the two-decimal text into
		// an implied-decimal integer.
		String DOT = "\\.";
		String COMMA = ",";
		s = s.replaceAll(DOT, "");
		s = s.replaceAll(COMMA, "");

		return s;

	    }
}
