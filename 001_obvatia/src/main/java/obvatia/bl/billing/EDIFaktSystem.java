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

public class EDIFaktSystem extends MethodObject
{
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
	protected SimpleDateFormat dateTimeFormat;
	//Float formats
	protected DecimalFormat floatFormat;

	protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");
	protected SimpleDateFormat dateFormatS = new SimpleDateFormat("dd/MM/yy");
	protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
	protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");
	protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");

	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");

	private NumberFormat nf0;
	private NumberFormat nf2;
	private NumberFormat nf1;
	private int volvoNumberOfRows = 0;
	private static final int VOLVO_MAX_NR_OF_AMOUNT_DECIMALS = 2;
	private static final int VOLVO_MAX_NR_OF_PRICE_DECIMALS = 2;

	protected InvoiceLineType[] invoiceLineTypes;
	protected BusinessUnit businessUnit;
	protected String laundryGroupVATNo;
	protected long ediGeneralInvNo;

	protected long lastResValueDebtorID = -1;

	/**
	 * Stays empty until the constructor resolves it from the EXPORTCHARSET setting.
	 */
	protected String charsetName = "";

	private boolean hasEdiFaktLgr;
	private boolean hasEdiFaktVolvo;
	private boolean hasEdiFaktOIO;
	private boolean hasEdiFaktStd;

	private HashMap invoiceLineTypesDesc = null;

	private int bookKeepingSystem;

	/**
	 * Reads plant-level settings and module flags once, so later export code can use the stored
	 * values. A failed lookup is logged and never aborts construction; each value falls back to a
	 * default instead.
	 */
	public EDIFaktSystem(Session session) throws ServerArchipelException
	{
		this.session = session;
      // The language code is lowercased to build the locale, and the country comes from the JVM
      // default locale, not from the session.
      res1 = ABSResourceBundle.getBundle("EdiFakt_Res",new Locale(
			((this.session.getCurrentLanguage().getCode()).toLowerCase()),
				(Locale.getDefault()).getCountry()));
			
		Plant plant = null;
		try
		{
			// If the business unit or plant cannot be resolved, plant stays null. The settings
			// reads below that check for null are then skipped, and their fields keep their
			// defaults.
			plant = session.getCurrentBusinessUnit().getPlant();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "" + e.getMessage());
		}

		int chset = 0;
		
		try
		{
			// This call is made even when plant is null. Any failure leaves the charset setting at
			// 0, which still goes through getCharsetForSystemSetting.
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		dateFormat = new SimpleDateFormat("yyyyMMdd");
		// The quoted parts are literal, so the output is an underscore, the date, another
		// underscore, then hours, the letter h and minutes.
		dateTimeFormat = new SimpleDateFormat("'_'yyyyMMdd'_'HH'h'mm");

		// At least one and at most two decimals, rounded half up. For example, 2.345 becomes
		// "2.35" and 2 becomes "2.0". The decimal symbol follows the default locale.
		floatFormat = new DecimalFormat("###0.0#");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);

		try
		{
			// Without a plant this stays null rather than empty, so readers must handle null.
			if (plant != null)
				laundryGroupVATNo = AppServer.getInstance().getStringSettingValue(plant, "LAUNDRYGROUPVATNO");
		}
		catch (ServerArchipelException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		};

		// Each module flag starts false and is set false again on error, so a failed lookup always
		// disables that export variant rather than enabling it.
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

		// Whole numbers without grouping, for example 1234.6 becomes "1235". setParseIntegerOnly
		// affects parsing only, not formatting.
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		// Exactly two decimals and no grouping, for example 1234.5 becomes "1234.50". The decimal
		// symbol follows the default locale.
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
			// As with the charset, this is read even when plant is null, and it falls back to 0 on
			// any failure.
			bookKeepingSystem = AppServer.getInstance().getIntSettingValue(plant, "BOOKKEEPINGSYSTEM");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting BOOKKEEPINGSYSTEM");
			bookKeepingSystem = 0;
		}
	}

}
