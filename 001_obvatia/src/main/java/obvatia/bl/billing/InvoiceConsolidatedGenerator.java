/*
 * Turns a debtor's open child invoices into one final consolidated invoice, with generated tax
 * lines, AR transactions and updates to the child invoices and customer activities. The
 * constructor loads shared state: turnover groups and tax types indexed by invoice line type ID,
 * tax groups, the final status, the tax line type and module flags. generateInvoices selects
 * debtors by cluster or invoice frequency and reads plant settings into fields that the later
 * steps depend on, so those settings must be read before any debtor is processed. For each debtor
 * the private processCustomer locks numbering and the child invoices, then the public
 * processCustomer validates each child with checkPricesAndTurnoverGroups, builds the header with
 * createConsolidatedInvoiceHeader and adds tax lines through createTaxGroupLinesUS or
 * createTaxGroupLinesEU and createTaxInvoiceLine. It then stores everything and books AR through
 * createARTransactions. generateInvoices commits each debtor's work separately.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.scan.IPDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Relies on many inherited fields and data-access objects (res, useTurnoverGroup, deleteZeroLines,
 * creditSqueezeType, pdInvoiceHeader and others) whose values are set in InvoiceGenerator; this
 * class only adds consolidation-specific state.
 */
public class InvoiceConsolidatedGenerator extends InvoiceGenerator
{
	/**
	 * Customer invoice frequency IDs below this value get week-based period fields in
	 * createConsolidatedInvoiceHeader (start and end week and week-year, months 0); IDs at or
	 * above it get month-based fields.
	 */
	private static final int MONTHLY_START = 100;
	/**
	 * Separators used only to build progress and error messages such as "<debtor label> 123:
	 * <text>".
	 */
	private static final String SPACE= " ";
	private static final String POINTS= ":";
	private static final String COMMA = ",";
	
	/**
	 * Base name of the processing log; generateInvoices appends "ForRevenue" when finalizing
	 * revenue invoices, so the two kinds of run write separate logs.
	 */
	private final String PROCESSING_FILE_NAME = "FinalizeConsolidatedInvoices";	
	/**
	 * True only when the inherited taxDefinition is exactly "US". It selects state, city and
	 * county tax lines instead of tax-group lines, adds an InvoiceHeaderUS to the header and
	 * changes how turnover groups are assigned to lines.
	 */
	private boolean	taxDefinitionUS;
	private IPDCluster pdCluster;
	private IPDBankInstitution pdBankInstitution;
	private IPDRagReason	pdRagReason;
	private IPDReasonCode	pdReasonCode;
	/**
	 * Loaded in the constructor for line type ID 18. Every line built by createTaxInvoiceLine gets
	 * this type, and checkPricesAndTurnoverGroups rejects any child invoice that already holds a
	 * line of this type.
	 */
	private InvoiceLineType	taxInvoiceLineType;
	/**
	 * Starts as the tax groups of all countries. processCustomer replaces it with one country's
	 * groups whenever the child invoice's customer country changes, and
	 * checkPricesAndTurnoverGroups passes the current content to
	 * updateTurnoverGroupForInvoiceLine, so it must match the child being checked.
	 */
	private ArrayList taxes;
	/**
	 * Module flag set in the constructor. When true, processCustomer resolves a pay-by customer
	 * for the consolidated header. If the module check fails the flag is false.
	 */
	private boolean hasEXTINVOICESTRALFORS = false;
	/**
	 * Module flag set in the constructor. When true, the consolidated header gets a route number
	 * and every AR transaction gets the lowest route found for its customer.
	 */
	private boolean hasRAS = false;
    /**
     * Read from ALLOWMANUALINVOICEDATE at the start of each generateInvoices run. When false, all
     * child AR transactions share the consolidated invoice's AR date; when true, each child's date
     * is computed from that child.
     */
    private boolean bAllowManualInvDate = false;
    /**
     * Read from SHOWINVOICESONWEB in generateInvoices; 1 marks generated invoices as shown on the
     * web, and any other value (also a failed read) clears the flag and stamps user and time.
     */
    private int showInvoicesOnWeb;
    /**
     * Created in the constructor and recreated on demand in updateInvoiceForAcceptGiro if it is
     * null.
     */
    AcceptGiroReferenceProcedures  acceptGiroReferenceProcedures = null;

	/**
	 * When true, customer activities are fetched for the single child invoice ID instead of all
	 * invoiced activities (-1), and their in-advance dates are copied from the child's next
	 * period.
	 */
	private boolean	hasInvoicesPerActivity;

	/**
	 * Holds the messages thrown when lost-item processing is configured but the needed reason code
	 * or rag reason is missing.
	 */
	protected ABSResourceBundle resSettlement;


	public InvoiceConsolidatedGenerator(Session s) throws ServerArchipelException {
		super(s);
		// Replaces the inherited bundle with one for the session language, so every message built
		// here uses the user's language.
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(s.getCurrentLanguage().getCode()));
        resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");

		taxDefinitionUS = "US".equals(taxDefinition);
        try {
            // A failed module check is only logged; the flag then keeps its default false.
            hasInvoicesPerActivity = AppServer.getInstance().hasModule(s.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
        }
        catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check INVOICEPERACTIVITY module!");
        }

		// Both arrays are indexed directly by invoice line type ID, so every line type ID must be
		// below 33; a higher ID throws ArrayIndexOutOfBoundsException here or later in
		// createTaxGroupLinesUS.
		turnoverGroups = new TurnoverGroup[33];
		taxTypes = new int[33];
		//Initialize the array of TG's with null and the array with taxtypes with 0
		for (int i=0; i<turnoverGroups.length; i++)
		{
			turnoverGroups[i] = null;
			taxTypes[i] = 0;
		}
		
		// Loads the invoice line types with no selection criteria; a null result leaves both
		// arrays empty.
		ArrayList invoiceLineTypes = pdInvoiceLineType.getCollection(null);
		if (invoiceLineTypes != null)
		{
			InvoiceLineType invoiceLineType;
			Iterator it = invoiceLineTypes.iterator();
			while (it.hasNext())
			{
				invoiceLineType = (InvoiceLineType)it.next();
				//Fill the array's with the turnover groups and the tax types for each invoice line types
				turnoverGroups[(int)invoiceLineType.getID()] = invoiceLineType.getTurnoverGroup();
				taxTypes[(int)invoiceLineType.getID()] = invoiceLineType.getTaxType();
			}
		}
		if (useTurnoverGroup)
		{
			// The credit squeeze turnover group is needed only when the squeeze is booked to AR
			// with type 1, and the rounding group only when invoice totals are rounded; if neither
			// applies, no transaction is opened.
			if ((creditSqueezeToAR && creditSqueezeType == 1) || (roundTotalAmntInvoice > 0))
			{
				Transaction trans = null;
				try
				{
					trans = TransactionManager.getInstance().getTransaction(s);

					if (creditSqueezeToAR && creditSqueezeType == 1)
					{
						// For US taxes no credit squeeze turnover group is used. Elsewhere a
						// missing group throws, so the generator cannot be built until the
						// business unit has one.
						if (taxDefinitionUS) tgCreditSqueeze = null;
						else
						{
							tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(trans, s.getCurrentBusinessUnit().getID());
							if (tgCreditSqueeze == null) throw new ServerArchipelException(res.getString("Turnover_Group_for"), 
									res.getString("Turnover_Group_for"));
						}
					}

					if (roundTotalAmntInvoice > 0)
					{
						// Plant info is loaded only when the rounding group is not yet present on
						// the plant object; if it is still missing afterwards, construction fails.
						if (s.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup() == null)
							pdPlant.loadInfo(trans, s.getCurrentBusinessUnit().getPlant());
						tgRoundInvoiceAmnt = s.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
						if (tgRoundInvoiceAmnt == null) throw new ServerArchipelException(res.getString("Turnover_Group_for_Rounding"), 
								res.getString("Turnover_Group_for_Rounding"));
					}
				}
				finally
				{
					// Releases the transaction on both success and the two throws above.
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			}
		}

		//At this time the taxes are loaded together with the country of the customer
		if (useTurnoverGroup)
		{
			Transaction trans = null;
			try
			{
				trans = TransactionManager.getInstance().getTransaction(s);

				// This debit AR transaction type is assigned to every AR transaction that
				// createARTransaction builds.
				invARTransactionType = pdARTransactionType.getARTransactionType(trans, 
					"D", 1);
				taxes = pdTaxGroup.loadTaxGroupsForAllCountries(trans); //for every countries
			}
			finally
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
		// Status IN/2 is used for each consolidated header and is passed to updateChildInvoices
		// for the children.
		statusFinalInvoice = new Status(AppServer.getInstance().getStatusID("IN", "2", s.getLocale()));
		taxInvoiceLineType = new InvoiceLineType(18L);
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(s);
			// Loads the full data of the tax line type so that generated tax lines carry it.
			pdInvoiceLineType.loadInfo(trans, taxInvoiceLineType);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		try {
	        hasEXTINVOICESTRALFORS = AppServer.getInstance().hasModule(s.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
        } 
		catch (Exception ex)
		{
	        hasEXTINVOICESTRALFORS = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXTINVOICESTRALFORS module");
		}

		try {
	        // Same pattern as the other module checks: any failure logs and leaves the flag false.
	        hasRAS = AppServer.getInstance().hasModule(s.getCurrentBusinessUnit().getPlant().getCode(), "RAS");
        } 
		catch (Exception ex)
		{
	        hasRAS = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RAS module");
		}

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("defaultLaundryBank", 1, "Y", 9); 
        pdBankInstitution.getCollection(sc);
        acceptGiroReferenceProcedures = new AcceptGiroReferenceProcedures(this.session);
	}//constructor
	
	

	/**
	 * Only writes the run's selection parameters to the progress listener. A cluster takes
	 * precedence over a frequency; with neither (both -1) the invoice number and date ranges are
	 * shown. The invoice date line is written only when a date is given.
	 */
	public void writeSelections(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID,
		long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, Date fromInvoiceDate, Date toInvoiceDate)
        throws ServerArchipelException
	{
		Transaction trans = null;
		Cluster cluster = null;
		InvoiceFrequency invoiceFrequency = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(session);

			if (clusterID != -1)
			{
				cluster = new Cluster(clusterID);
				pdCluster.loadInfo(trans, cluster);
				// The cluster's own invoice frequency is read here but only the cluster code and
				// description are shown.
				proxyPL.setMessage(res.getString(" proxyPL_Message1") + " " + cluster.getCode() + " " + cluster.getDescription());
				invoiceFrequency = cluster.getInvoiceFrequency();
			}
			else if (frequencyID != -1)
			{
				invoiceFrequency = new InvoiceFrequency(frequencyID);
				pdInvoiceFrequency.loadInfo(trans, invoiceFrequency);
				proxyPL.setMessage(res.getString(" proxyPL_Message4") + " " + invoiceFrequency.getInvoiceFrequencyNumber()
					+ " " + invoiceFrequency.getDescription(session.getCurrentLanguage()));
				proxyPL.setMessage(res.getString(" proxyPL_Message5") + " " + minCustomerNumber + " "
					+ res.getString(" proxyPL_Message6") + " " + maxCustomerNumber);
			}
			else
			{
                // This branch formats fromInvoiceDate and toInvoiceDate, so both must be set when
                // clusterID and frequencyID are -1.
                proxyPL.setMessage(res.getString("From_Invoice_Number") + " " + fromInvoiceNumber + " "
					+ res.getString(" proxyPL_Message10") + " " + toInvoiceNumber);
				proxyPL.setMessage(res.getString(" proxyPL_Message11") + " " 
					+ ABSUtil.getDefaultDateFormat().format(fromInvoiceDate) + " " + res.getString(" proxyPL_Message10")
					+ " " + ABSUtil.getDefaultDateFormat().format(toInvoiceDate));
			}
	        if (invoiceDate != null)
    			proxyPL.setMessage(res.getString(" proxyPL_Message7") + " " + ABSUtil.getDefaultDateFormat().format(invoiceDate));
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}//finally
	}// writeSelections



    /**
     * Prints invoices by default; delegates to the next overload.
     */
    public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL,
		Date invoiceDate, long clusterID, long frequencyID,
		long minCustomerNumber, long maxCustomerNumber, boolean excludeCustomersInCluster,
		Date testInvoicesDate, boolean includeExternalInvoices, boolean includePayByInvoices)
        throws ServerArchipelException
    {
        return generateInvoices(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster, testInvoicesDate, true,
                includeExternalInvoices, includePayByInvoices);
    }

    /**
     * Runs a normal finalize: no revenue invoices, no ledger posting, no week statistics and no
     * down payments.
     */
    public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL,
		Date invoiceDate, long clusterID, long frequencyID,
		long minCustomerNumber, long maxCustomerNumber, boolean excludeCustomersInCluster,
		Date testInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices)
        throws ServerArchipelException
    {
        return generateInvoices(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, excludeCustomersInCluster, testInvoicesDate, printInvoices,
                includeExternalInvoices, includePayByInvoices, false, false, false, false);
    }

	
	/**
	 * Main run. It opens a log file, picks debtors by cluster or by invoice frequency and
	 * customer-number range, and reads the plant settings into fields. For each debtor it decides
	 * print and PDF eligibility, consolidates the debtor's invoices, updates web flags, commits,
	 * and collects the headers that are allowable for some output. It returns the collected
	 * headers; if no debtors are found it returns null.
	 */
	public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL,
		Date invoiceDate, long clusterID, long frequencyID,
		long minCustomerNumber, long maxCustomerNumber, boolean excludeCustomersInCluster,
		Date testInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics, boolean downPaymentInvoices)
		throws ServerArchipelException
	{
		Transaction trans = null;
		Cluster cluster = null;
		InvoiceFrequency invoiceFrequency = null;
		ArrayList debtors = null;
        ArrayList generatedInvoices = new ArrayList();
		FileWriter logProcessing = null;
        InvoiceHeader ih = null;
        ArrayList al = null;
		
        // Read once per run; when set, each consolidated and child invoice of a debtor is
        // re-exported after that debtor's commit.
        boolean hasAxaptaDK = false;

        try {
            hasAxaptaDK = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "AXAPTADK");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e); 
        }
        
		try
		{
			//Make sure the process is started
			if (!proxyPL.isProcessStarted()) proxyPL.startProcess();
			
			// The log is attached to the listener so its messages are also written to the file
			// until the finally block detaches it.
			logProcessing = new FileWriter(createLogFile(finalizeRevenueInvoices?PROCESSING_FILE_NAME+"ForRevenue":PROCESSING_FILE_NAME));
			proxyPL.setFileWriter(logProcessing);
			
			trans = TransactionManager.getInstance().getTransaction(session);
			// A given cluster wins. Otherwise the frequency is loaded from frequencyID, and there
			// is no third case here as in writeSelections.
			if (clusterID != -1) {
				cluster = new Cluster(clusterID);
                pdCluster.loadInfo(trans, cluster);
				proxyPL.setMessage(res.getString(" proxyPL_Message1") + " " + cluster.getCode() + " " + cluster.getDescription());
				invoiceFrequency = cluster.getInvoiceFrequency();
			}
			else //select by invoice frequency
			{
                invoiceFrequency = new InvoiceFrequency(frequencyID);
				pdInvoiceFrequency.loadInfo(trans, invoiceFrequency);
				proxyPL.setMessage(res.getString(" proxyPL_Message4") + " " + invoiceFrequency.getInvoiceFrequencyNumber()
					+ " " + invoiceFrequency.getDescription(session.getCurrentLanguage()));
				proxyPL.setMessage(res.getString(" proxyPL_Message5") + " " + minCustomerNumber + " "
					+ res.getString(" proxyPL_Message6") + " " + maxCustomerNumber);
			}
			proxyPL.setMessage(res.getString(" proxyPL_Message7") + " " + ABSUtil.getDefaultDateFormat().format(invoiceDate));
			//List available for invoicing
			if (cluster != null)
				debtors = pdCustomer.getCustomersToInvoice(trans, cluster.getID(), true, null, session.getCurrentBusinessUnit(), false, true, false, false, true, finalizeRevenueInvoices);
			else //no cluster: select by invoice frequency
				debtors = pdCustomer.getCustomersToInvoice(trans, invoiceFrequency.getID(), minCustomerNumber,
                        maxCustomerNumber, true, excludeCustomersInCluster, null, session.getCurrentBusinessUnit(), false,
                        (minCustomerNumber <= 0 && maxCustomerNumber <= 0) || !finalizeRevenueInvoices, false, false, true, finalizeRevenueInvoices);

			if ((debtors != null) && (debtors.size() != 0))
			{
				// One progress unit per debtor; incrementBar is called once at the end of each
				// loop pass.
				proxyPL.setNoOfUnitsBar(debtors.size()); //number of units for the progressbar 

                // These settings are stored in fields because processCustomer and
                // checkPricesAndTurnoverGroups read them; each falls back to 0 or false when the
                // read fails.
                acceptGiroFormat = 0;
                try {
                    acceptGiroFormat = AppServer.getInstance()
                        .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ACCEPTGIROFORMAT");
                }
                catch (Exception e) {
                    acceptGiroFormat = 0;
                    proxyPL.setMessage(res.getString("msgError_getting_ACCEPTGIROFORMAT"));
                }

                // When true, invoices whose amounts are all zero still finalize;
                // checkPricesAndTurnoverGroups then accepts them and processCustomer gives them
                // invoice number -999.
                bFinalizeZeroAmount = false;
                try {
                    bFinalizeZeroAmount = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                        "FINALIZEZEROAMTINVOICES");
                }
                catch (Exception ex) {
                    bFinalizeZeroAmount = false;
                    proxyPL.setMessage(res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"));
                }

                bAllowManualInvDate = false;
                try {
                    bAllowManualInvDate = AppServer.getInstance()
                        .getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWMANUALINVOICEDATE");
                }
                catch (Exception e) {
                    proxyPL.setMessage(res.getString("Error getting system setting ALLOWMANUALINVOICEDATE"));
                }

                // Controls PDF eligibility per debtor in the switch below; 0 on failure.
                int createPDFInvoice = 0;
                try {
                    createPDFInvoice = AppServer.getInstance()
                        .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CREATEPDFINVOICE");
                }
                catch (Exception e) {
                    createPDFInvoice = 0;
                    proxyPL.setMessage(res.getString("msgError_getting_CREATEPDFINVOICE"));
                }

                showInvoicesOnWeb = 0;
                try {
                    showInvoicesOnWeb = AppServer.getInstance()
                        .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SHOWINVOICESONWEB");
                }
                catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, ""); 
                    showInvoicesOnWeb = 0;
                }
                
                Customer debtor = null;
                ArrayList invWeb = null;
				Iterator it = debtors.iterator();
				while (it.hasNext())
				{
					debtor = (Customer)it.next();
					
                    AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
                    AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESITELLA");
                    AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG");
                     
                    // Printing is denied when print setting is 0, when it is 2 and external
                    // invoices are excluded, or when the debtor has a pay-by customer and either
                    // pay-by invoices are excluded or that pay-by customer's type is 1. Example:
                    // print setting 2 with includeExternalInvoices true and no pay-by customer
                    // allows printing.
                    boolean allowDebtorPrintInvoices = false;
                    boolean doNotPrint = (debtor.getDebtor().getCustomerBillingInfo().getPrintInvoice() == 0)
                        || ((debtor.getDebtor().getCustomerBillingInfo().getPrintInvoice() == 2) && (!includeExternalInvoices))
                        || ((debtor.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null)
                            && ((!includePayByInvoices)
                                || (debtor.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo()
                                .getPayByCustomerType() == 1)));
                    allowDebtorPrintInvoices = !doNotPrint;

                    boolean allowDebtorExportToPdf = false;
                    // Setting 0 allows PDF for send-by 1 or 2, setting 1 for every debtor, setting
                    // 2 for send-by 1, 2 or 3; any other setting leaves it false.
                    switch (createPDFInvoice)
                    {
                        case 0:
                            allowDebtorExportToPdf = ((debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 1)
                            || (debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2));
                            break;
                        case 1:
                            allowDebtorExportToPdf = true;
                            break;
                        case 2:
                            allowDebtorExportToPdf = ((debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 1)
                            || (debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2)
                            || (debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 3));
                            break;
                    }
					// The run's print flag is narrowed by the debtor's own eligibility, so a
					// debtor that may not print gets headers without a print date.
					al = processCustomer(proxyPL, trans, debtor, invoiceDate, cluster, invoiceFrequency, testInvoicesDate,
                        printInvoices && allowDebtorPrintInvoices, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, includePayByInvoices, downPaymentInvoices);

                    // In week-statistics runs, line removal is postponed until statistics are
                    // filled. processCustomer keeps the lines in memory for this only when
                    // deleteZeroLines is also set.
                    if (fillWeekStatistics && !finalizeRevenueInvoices && (al != null) && (al.size() > 0))
                    {
                        ArrayList result = new ArrayList();
                        // The copy holds the same header objects as al, so lines removed below
                        // also disappear from the headers that are returned.
                        result.addAll(al);
                        pdWeekStatistics.fillWeekStatistics(trans, result, false);
                        if (deleteZeroLines)
                        {
                            InvoiceHeader invoiceHeader;
                            ArrayList invoiceLines;
                            InvoiceLine invLine;
                            Iterator itInvoice = result.iterator();
                            while (itInvoice.hasNext())
                            {
                                invoiceHeader = (InvoiceHeader)itInvoice.next();
                                invoiceLines = invoiceHeader.getInvoiceLines();
                                if (invoiceLines == null) continue;
                                Iterator itInvoiceLine = invoiceLines.iterator();
                                while (itInvoiceLine.hasNext())
                                {
                                    invLine = (InvoiceLine)itInvoiceLine.next();
                                    // Zero-amount lines are removed from the database and from the
                                    // header, except lines of type 15 and any line on documents of
                                    // type 4 or 5.
                                    if ( (invLine.getAmount() == 0) && (invLine.getInvoiceLineType().getID() != 15L)
                                        && (invoiceHeader.getDocumentType() != 4)
                                        && (invoiceHeader.getDocumentType() != 5))
                                    {
                                        pdInvoiceLine.remove(trans, invLine.getID());
                                        itInvoiceLine.remove();
                                    }
                                }//while lines
                            }//while invoices
                        }
                    }

                    invWeb = new ArrayList();
                    if (al != null) {
                        for (Object iho : al) {
                            ih = (InvoiceHeader) iho;
                            // Email status 3 is set only for PDF-eligible debtors with a non-zero
                            // amount to pay; otherwise the header keeps the status given when it
                            // was created.
                            if (allowDebtorExportToPdf && (ih.getPayThisAmount() != 0D)) 
                                ih.setEmailStatus(3);

                            // Web visibility is written for every header of the debtor, both the
                            // consolidated one and the children, in one update.
                            if (showInvoicesOnWeb == 1)
                                ih.setShowOnWeb(1);
                            else
                            {
                                ih.setShowOnWeb(0);
                                if (session.getSysUserProfile() != null)
                                    ih.setShowOnWebSystemUserId(session.getSysUserProfile().getID());
                                ih.setShowOnWebTimestamp(new Timestamp(System.currentTimeMillis()));
                            }
                            
                            invWeb.add(ih);
                        }

                        pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(trans, invWeb);
                    }
                    // Each debtor is committed on its own. If processCustomer failed it has
                    // already rolled back and returned null, so this commit stores nothing for
                    // that debtor and the loop continues.
                    trans.commit();
                    
                    if (al != null)
                        for (Object iho : al) {
                            ih = (InvoiceHeader) iho;
                            // A header is returned only if at least one output (print, PDF, week
                            // statistics, revenue) applies to it.
                            ih.setAllowableFor(allowDebtorPrintInvoices, allowDebtorExportToPdf, fillWeekStatistics,
                                finalizeRevenueInvoices);
                            if (!ih.allowableFor().isEmpty())
                                generatedInvoices.add(ih);
                        }

                    try {
                       // Export failures are logged and reported but do not stop the run, and they
                       // come after the commit, so the debtor's invoices stay stored.
                       if (hasAxaptaDK && al != null && al.size() > 0) {
                            Iterator ith = al.iterator();
                            InvoiceHeader ihexp = null;
                            ArrayList ihList;
                            while (ith.hasNext()) {
                                ih = (InvoiceHeader) ith.next();
                                // Only the first header in the returned list is exported for each
                                // invoice.
                                ihList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, ih.getID());
                                if (ihList != null && ihList.size() > 0) {
                                    ihexp = (InvoiceHeader) ihList.get(0);
                                    pdInvoiceHeader.export_AxaptaDK(ihexp);
                                }
                            }
                        }
                    } catch (Exception e) { 
                        proxyPL.setErrorMessage("ExportResendPostingToAxapta failed");
                        ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
                    }

					proxyPL.incrementBar(); // increment progressbar
				}			
				// Normal end: returns every allowable header of every debtor, consolidated headers
				// and children mixed in debtor order.
				return generatedInvoices;
			}
			else //debtors==null||debtors.size==0
			{
				// No debtors to invoice: reports it and returns null instead of an empty list.
				proxyPL.setErrorMessage(res.getString("tproxyPL_ErrorMessage2"));
				return null;
			}//if debtors is not null && debtors.size()
		}
		catch (ProcessCancelledException pce)
		{
			//the invoices generated so far are returned
		}
		catch (SeqNextValFailure snvfe)
        {
            proxyPL.setErrorMessage(snvfe.getMessage());
        }
		catch (Exception e)
		{
			// Any other failure ends the whole run; debtors committed before it stay committed and
			// their headers are returned.
			proxyPL.setErrorMessage(res.getString("tproxyPL_ErrorMessage3") + e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("tproxyPL_ErrorMessage3"));
		}
		finally
		{
			// Always releases the transaction and closes the log. The listener's process is ended
			// only outside revenue finalization, so in that case the caller must end it.
			TransactionManager.getInstance().releaseTransaction(trans);
			if (!finalizeRevenueInvoices) proxyPL.endProcess(session);
			try
			{
				if (logProcessing != null) logProcessing.close();
				proxyPL.setFileWriter(null);
			}
			catch (Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }//catch and finally
		}// finally
		
		return generatedInvoices;
	}// generateInvoices
	
	
	
	/**
	 * Gathers one debtor's child invoices and consolidates them under exclusive locks. The
	 * business unit's SEQ_INVOICE sequence and the session are locked so invoice numbers stay
	 * serial; both are released in finally, even when consolidation throws. The selected children
	 * are locked in the database before the public processCustomer works on them.
	 */
	private ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,
			Transaction trans, Customer debtor, Date invoiceDate, Cluster cluster, 
			InvoiceFrequency invoiceFrequency, Date testInvoicesDate, boolean printInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
				boolean fillWeekStatistics, boolean includePayByInvoices, boolean downPaymentInvoices)
			throws ServerArchipelException
	{
		try
		{
            boolean checkInvoicedBU = true;
            try
            {
                // When the setting cannot be read, children are still limited to the current
                // invoice business unit.
                checkInvoicedBU = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHECKINVOICEBUSINESSUNIT");
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
                checkInvoicedBU = true;
            }


            PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

            ArrayList invoices = null;
			session.lock(); //number the final invoices serially

            SelectionCriteria sc = new SelectionCriteria();
            // Selects the debtor's invoices of status IN/1 that are marked for consolidation.
            // Optional conditions narrow by business unit, a test invoice date, revenue invoices
            // and pay-by customer.
            sc.addCondition("debtor", 1, new Long(debtor.getID()), 9); 
            sc.addCondition("status_type", 1, "IN", 9);
            sc.addCondition("status_code", 1, "1", 9);
            if (checkInvoicedBU)
                sc.addCondition("invoiceBusinessUnit", 1, new Long(session.getCurrentBusinessUnit().getID()), 9);
            if (testInvoicesDate != null)
                sc.addCondition("invoiceDate", 1, testInvoicesDate, 9);
            sc.addCondition("addToConsolidatedInv", 1, Boolean.TRUE, 9);
            if (finalizeRevenueInvoices)
            	sc.addCondition("revenueInvoices", 1, Boolean.TRUE, 9);
            if (includePayByInvoices)
                sc.addCondition("debtorOrPayByCust", 1, new Long(debtor.getID()), 9);
            // Down-payment runs pass operator 1 with invoice type 8; other runs pass operator 2
            // with the same value.
            sc.addCondition("invoiceType", downPaymentInvoices ? 1 : 2, Integer.valueOf(8), 9);

            // Children come back ordered by delivery-to customer number, which decides the order
            // of tax reloads, period aggregation and child processing later.
            ArrayList<InvoiceHeader> childInvoices = pdInvoiceHeader.getCollection(trans, sc, "deltocustomernumber", true, true);
            if (childInvoices != null && childInvoices.size() > 0)
            {
                ArrayList<Long> childInvoicesIDs = new ArrayList<Long>();
                Iterator<InvoiceHeader> it = childInvoices.iterator();
                while (it.hasNext())
                    childInvoicesIDs.add(it.next().getID());
                // Locks only when there are children; with none, the public processCustomer
                // reports it and returns null.
                pdInvoiceHeader.lockInvoiceHeaders(trans, childInvoicesIDs);
            }

            invoices = processCustomer(proxyPL, trans, debtor, invoiceDate, cluster, invoiceFrequency, printInvoices, childInvoices, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);

			return invoices;
		}
		finally
		{
			PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
		}
	}//ProcessCustomer




	/**
	 * Runs without an invoice job schedule: -1 fails the greater-than-zero check, so no schedule
	 * is linked.
	 */
	public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,
			Transaction trans, Customer debtor, Date invoiceDate, Cluster cluster, 
			InvoiceFrequency invoiceFrequency, boolean printInvoices, 
            ArrayList childInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics)
			throws ServerArchipelException
	{
        return processCustomer(proxyPL, trans, debtor, invoiceDate, cluster, invoiceFrequency, printInvoices, childInvoices, finalizeRevenueInvoices, postRevenueToLedger, -1L, fillWeekStatistics);
    }
    
	/**
	 * Consolidates the given child invoices into one stored final invoice for the debtor. It
	 * returns the consolidated header followed by all children, or null when there are no
	 * children, any child fails validation, or an error occurred. On errors it rolls back the
	 * transaction; on success it leaves the commit to the caller.
	 */
	public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,
			Transaction trans, Customer debtor, Date invoiceDate, Cluster cluster, 
			InvoiceFrequency invoiceFrequency, boolean printInvoices, 
            ArrayList childInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, long invoiceJobScheduleID, boolean fillWeekStatistics)
			throws ServerArchipelException
	{
		ArrayList invoices = null;

        boolean hasEDIFaktOIO = false;
        try
        {
            // A failed check leaves EDI creation off for this debtor.
            hasEDIFaktOIO = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTOIO");
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
		InvoiceHeader invoiceHeader = null;
		InvoiceHeader childInvoice = null;
        // Lines of children that have this status are skipped in the lost-items processing below.
        long statusCancelledInvoiceID = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
        
        int weeksWarnLossCharge = 0; 
        int processLossInSettlement = 0;
        int weeksLossGracePeriod = 0;
        
        // These reads sit outside the try below, so a failure here reaches the caller without a
        // rollback or a per-debtor message.
        weeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEEKSWARNLOSSCHARGE");
        processLossInSettlement = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PROCESSLOSSINSETTLEMENT");
        weeksLossGracePeriod = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEEKSLOSSGRACEPERIOD");
        ArrayList wiLinesForRagInBatchOrMakeCOG = new ArrayList();
        ArrayList wiLinesForMakeCOGGracePeriod = new ArrayList();
        ArrayList wiLinesForMakeCOGGracePeriodInactivateWearerInventory = new ArrayList();
        ReasonCode reasonCodeProcessLostItems = null;
        SelectionCriteria sc = new SelectionCriteria();
        // Only the first reason code and the first rag reason flagged for lost items are used.
        // Either may stay null, which matters only when lost-item lines of subtypes 36 or 39 are
        // processed.
        sc.addCondition("processlostitems", 1, "Y", 9);
        ArrayList list = pdReasonCode.getCollection(trans, sc);
        if ((list != null) && (list.size() > 0))
            reasonCodeProcessLostItems = (ReasonCode)list.get(0);
        
        RagReason ragReasonProcessLostItems = null;
        // The same criteria object is reused, so its conditions must be reset first.
        sc.resetConditions();
        sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
        list = pdRagReason.getCollection(trans, sc);
        if ((list != null) && (list.size() > 0))
            ragReasonProcessLostItems = (RagReason)list.get(0);

		try
		{
			invoices = new ArrayList();
            // With no children nothing is created; the null result makes generateInvoices skip
            // this debtor's outputs.
            if ((childInvoices == null) || (childInvoices.size() == 0))
            {
                if (proxyPL != null)  //message for finalize from the browser: no screen messages
			        proxyPL.setMessage(res.getString(" proxyPL_Message8") + " " + debtor.getNumber() + POINTS + SPACE + res.getString(" proxyPL_Message9"));
                return null;
            }

			Date startDate = null;
			Date endDate = null;
			Date nextStartDate = null;
			Date nextEndDate = null;
			
			Iterator it = childInvoices.iterator();
			double totalAmountExclVAT = 0;

            // Tax groups are reloaded only when the country changes between consecutive children.
            // Example: countries A, A, B, A cause three loads, because the order follows
            // delivery-to customer number, not country.
            long previousCountryID = -1;
            int discountDays = 0;
            int netPaymentDays = 0;
            double paymentDiscount = 0;
            String paymentTermsDescription = "";
            boolean firstChildInvoiceDownPayment = false;

			while (it.hasNext())
			{
				childInvoice = (InvoiceHeader)it.next();
                if (useTurnoverGroup)
                {
                    long countryID = childInvoice.getCustomer().getCountry().getID();
                    if (countryID != previousCountryID)
                        taxes = pdTaxGroup.loadTaxGroupsForCountry(trans, countryID);
                    previousCountryID = countryID;
                }
				// One failing child aborts the whole debtor, and no consolidated header is created
				// for it.
				if (!checkPricesAndTurnoverGroups(proxyPL, trans, childInvoice, false, fillWeekStatistics, finalizeRevenueInvoices))
					return null;
				// The consolidated period spans the earliest child start and the latest child end.
				// Example: children 1 Mar–31 Mar and 15 Feb–15 Mar give 15 Feb–31 Mar.
				if ((startDate == null) || (ABSUtil.compareSQLDates(startDate, childInvoice.getStartDate()) > 0))
					startDate = childInvoice.getStartDate();
				if ((endDate == null) || (ABSUtil.compareSQLDates(endDate, childInvoice.getEndDate()) < 0))
					endDate = childInvoice.getEndDate();
				// Next-period bounds come only from children that have a next period; if none has
				// one, both stay null and the header gets no next-period fields.
				if (childInvoice.getNextPeriodStartDate() != null)
				{
					if ((nextStartDate == null) || (ABSUtil.compareSQLDates(nextStartDate, childInvoice.getNextPeriodStartDate()) > 0))
						nextStartDate = childInvoice.getNextPeriodStartDate();
					if ((nextEndDate == null) || (ABSUtil.compareSQLDates(nextEndDate, childInvoice.getNextPeriodEndDate()) < 0 ))
						nextEndDate = childInvoice.getNextPeriodEndDate();
				}
				totalAmountExclVAT += childInvoice.getTotalAmountExclVAT();

                // The first child of invoice type 8 supplies the payment terms; later type 8
                // children do not overwrite them.
                if (!firstChildInvoiceDownPayment && (childInvoice.getInvoiceType() == 8))
                {
                    discountDays = childInvoice.getPaymentDiscountDays();
                    netPaymentDays = childInvoice.getNetPaymentDays();
                    paymentDiscount = childInvoice.getCreditLimitPerc();
                    paymentTermsDescription = childInvoice.getPaymentTermsDescription();
                    firstChildInvoiceDownPayment = true;
                }
			}

			invoiceHeader = createConsolidatedInvoiceHeader(trans, debtor, invoiceFrequency, session.getCurrentBusinessUnit(),
						startDate, endDate, invoiceDate, cluster, totalAmountExclVAT, printInvoices,
                        nextStartDate, nextEndDate, finalizeRevenueInvoices);
            // When a down-payment child exists, its terms and type 8 replace the debtor's terms
            // set in createConsolidatedInvoiceHeader. The discount percentage is copied only when
            // the debtor has no credit squeeze percentage, which would otherwise take precedence.
            if (firstChildInvoiceDownPayment)
            {
                if (debtor.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() <= 0)
                    invoiceHeader.setCreditLimitPerc(paymentDiscount);
                invoiceHeader.setPaymentDiscountDays(discountDays);
                invoiceHeader.setNetPaymentDays(netPaymentDays);
                invoiceHeader.setInvoiceType(8);
                invoiceHeader.setPaymentTermsDescription(paymentTermsDescription);
            }

            double taxAmount = 0;
            // Non-taxable debtors get no tax lines, and taxAmount stays 0.
            if (debtor.isTaxable())
            {
                if (taxDefinitionUS)
                    taxAmount = createTaxGroupLinesUS(trans, invoiceHeader, childInvoices);
                else //Europe and other countries
                    taxAmount = createTaxGroupLinesEU(trans, invoiceHeader, childInvoices);
            }

            // This is a sum of the before VAT and after VAT
	        invoiceHeader.setPreBilledAmount(ABSUtil.round(invoiceHeader.getTotalAmountExclVAT()
                    + taxAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            // At this moment payThisAmount = preBilledAmount
            invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());

	        if (roundTotalAmntInvoice > 0)
	            invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);

            // Belgian debtors take the percentage of the amount excluding VAT, others of the
            // amount including VAT. Example: 2 percent, 100.00 excl. and 121.00 incl. give 2.00
            // and 2.42.
            if ((invoiceHeader.getDebtor() != null) && (invoiceHeader.getDebtor().getCountry() != null) 
                && ("BE".equals(invoiceHeader.getDebtor().getCountry().getCode())))
                invoiceHeader.setCreditLimitAmount(ABSUtil.round(invoiceHeader.getTotalAmountExclVAT() * invoiceHeader.getCreditLimitPerc() / 100,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            else
                invoiceHeader.setCreditLimitAmount(ABSUtil.round(invoiceHeader.getPreBilledAmount() * invoiceHeader.getCreditLimitPerc() / 100,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            // Type 2 stores the credit amount as negative; type 1 amounts are added to AR in
            // createARTransaction when the squeeze goes to AR.
            if (creditSqueezeType == 2)
                invoiceHeader.setCreditLimitAmount(- invoiceHeader.getCreditLimitAmount());
                
            // Null means the zero-amount path was not taken. True means the consolidated amount
            // and every child's amount are zero; false means some child is non-zero. Only true
            // skips assigning a real invoice number below.
            Boolean nrInvZero = null;
            if ((bFinalizeZeroAmount) && (invoiceHeader.getPreBilledAmount() == 0))
            {
                nrInvZero = true;
                InvoiceHeader ih;
                Iterator itIH = childInvoices.iterator();
                while (itIH.hasNext())
                {
                    ih = (InvoiceHeader)itIH.next();
                    if (ih.getPreBilledAmount() != 0)
                    {
                        nrInvZero = false;
                        break;
                    }
                }
                // -999 keeps the placeholder number; createARTransactions then runs only for
                // headers with a positive number.
                if (nrInvZero || finalizeRevenueInvoices)
                    invoiceHeader.setInvoiceNumber(-999);
            }
            else if (finalizeRevenueInvoices)
            {
                invoiceHeader.setInvoiceNumber(-999);
            }
            if (invoiceJobScheduleID > 0)
                invoiceHeader.setInvoiceJobSchedule(new InvoiceJobSchedule(invoiceJobScheduleID));

            // The header must be created first so it has an ID for its lines, its self-parent link
            // and the child updates.
            pdInvoiceHeader.create(trans, firstChildInvoiceDownPayment, invoiceHeader);
            if (hasEDIFaktOIO) pdInvoiceHeader.createEDIInfo(trans, invoiceHeader);

            if (nrInvZero == null || !nrInvZero)
                pdInvoiceHeader.updateInvoiceNumber(trans, invoiceHeader);
            
            //The description of payment terms is completed with the invoice number of the stored invoice header
            pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(trans, invoiceHeader.getID(), invoiceHeader.getInvoiceNumber());
            
            // Only on a database coded RUS is a reference derived from the invoice number and
            // stored.
            if ("RUS".equalsIgnoreCase(AppServer.getInstance().getDatabaseCode()))
            {
            	String reference = pdInvoiceHeader.getInvoiceHeaderReference(invoiceHeader.getInvoiceNumber());
            	invoiceHeader.setReference(reference);
            	pdInvoiceHeader.updateReferenceForRUS(trans, invoiceHeader);
            }

            //Store the invoice lines
			if (invoiceHeader.getInvoiceLines() != null)
			{
                InvoiceLine invoiceLine = null;
                Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
				while (itLines.hasNext())
				{
					invoiceLine = (InvoiceLine)itLines.next();
					pdInvoiceLine.create(trans, invoiceLine);
				}//while lines
			}//if invoiceLines

            // Replaces the -999 placeholder now that the header's ID exists.
            invoiceHeader.setParentInvoiceHeaderID(invoiceHeader.getID()); //For consolidated the parent will be the consolidated invoice
            pdInvoiceHeader.storeInfo(trans, invoiceHeader);
            pdInvoiceHeader.updateConsInvoiceLayout(trans, invoiceHeader);

            // Reads back the layout that updateConsInvoiceLayout just stored.
            invoiceHeader.setFormLayoutCode(pdInvoiceHeader.getConsolidatedInvoiceLayout(trans, invoiceHeader.getID()));
            if (hasRAS) pdInvoiceHeader.updateInvoiceRouteNumber(trans, invoiceHeader);
            // Moves the children to the final status and links them to the consolidated header,
            // taking the zero-amount, manual-date and revenue settings into account.
            pdInvoiceHeader.updateChildInvoices(trans, childInvoices, statusFinalInvoice, invoiceHeader, bFinalizeZeroAmount, bAllowManualInvDate, finalizeRevenueInvoices);

            // The pay-by customer comes from the debtor's billing info, or is the debtor itself
            // when only a pay-by type above 0 is set. Load errors are swallowed and leave it
            // unset, and then nothing is updated.
            if (hasEXTINVOICESTRALFORS && (invoiceHeader.getPayByCustomer() == null) && (invoiceHeader.getDebtor() != null))
            {
                CustomerBillingInfo cbi = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
                try
                {
                    pdCustomerBillingInfo.loadInfo(trans, cbi);
                    if (cbi.getPayByCustomer() != null)
                        invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
                    else if (cbi.getPayByCustomerType() > 0)
                        invoiceHeader.setPayByCustomer(invoiceHeader.getDebtor());
                }
                catch (Exception e) {}
                if (invoiceHeader.getPayByCustomer() != null)
                    pdInvoiceHeader.updateInvoiceExtraPayCustForFinalizeInvoices(trans, invoiceHeader);
            }

            // Accept giro fields are filled only when the format setting is non-zero and there is
            // something to pay.
            if ((acceptGiroFormat != 0) && (invoiceHeader.getPayThisAmount() > 0)) {
                updateInvoiceForAcceptGiro(trans, proxyPL, invoiceHeader);
            }
            // create ARTransactions for the consolidated and the child invoices
			if (useTurnoverGroup)
			{
                // AR transactions are built while the header's and the children's lines are still
                // in memory, because createARTransaction needs them for the turnover-group
                // details.
                if (invoiceHeader.getInvoiceNumber() > 0)
    				createARTransactions(trans, invoiceHeader, childInvoices);
            }

			if (proxyPL != null) //Invocation from a server API will set proxyPL to null
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message8") + " " + debtor.getNumber() + POINTS + SPACE
					+ res.getString("Consolidated_invoice") + SPACE + invoiceHeader.getInvoiceNumber());
			}

            // Lines are kept in memory only when both zero-line deletion and week statistics
            // apply, because generateInvoices needs them for that step.
            if ((!deleteZeroLines) || (!fillWeekStatistics))
                invoiceHeader.setInvoiceLines(null);

			// The consolidated header goes first, and the children are appended after the loop.
			invoices.add(invoiceHeader);

            long creditedInvoiceHeaderID;
            int creditedFlag;
            it = childInvoices.iterator();
			while (it.hasNext())
			{
			    childInvoice = (InvoiceHeader)it.next();
			    if (hasEDIFaktOIO) pdInvoiceHeader.createEDIInfo(trans, childInvoice);
                // The three lists are emptied for each child so lines from one child do not carry
                // over to the next.
                wiLinesForRagInBatchOrMakeCOG.clear();
                wiLinesForMakeCOGGracePeriod.clear();
                wiLinesForMakeCOGGracePeriodInactivateWearerInventory.clear();
                if (!finalizeRevenueInvoices && (childInvoice.getInvoiceLines() != null))
                {
                    ArrayList al;
                    InvoiceLine il;
                    InvoiceLineProduct invoiceline;
                    String referenceNumber;
                    Iterator itLines = childInvoice.getInvoiceLines().iterator();
                    while (itLines.hasNext())
                    {
                        il = (InvoiceLine)itLines.next();
                        // Only extendable product lines of type 9, not of subtype 16, on children
                        // that are not cancelled, take part in lost-item processing.
                        if ((il instanceof InvoiceLineProduct) && 
                            (childInvoice.getStatus().getID() != statusCancelledInvoiceID) &&
                            (((InvoiceLineProduct)il).getInvoiceLineType().getID() == 9L) 
                            && (((InvoiceLineProduct)il).getInvoiceLineSubType() != 16L)
                            && ((InvoiceLineProduct)il).isExtend())
                        {
                            invoiceline = (InvoiceLineProduct)il;
                            referenceNumber = null;
                            // The wearer number becomes the reference when the line belongs to a
                            // wearer employment; otherwise null is passed.
                            if (invoiceline.getWearerEmployment() != null)
                                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
                            // The quantity passed is billed plus adjustment; for example 5 billed
                            // and -2 adjusted give 3. Missing product, size or finishing pass -1,
                            // and a missing wearer employment passes 0.
                            al = pdInvoiceLine.processLossInvoiceLine(trans, childInvoice.getCustomer().getID(),
    							(invoiceline.getProduct() != null ? invoiceline.getProduct().getID() : -1),
    							(invoiceline.getSizeDefinition() != null ? invoiceline.getSizeDefinition().getID() : -1),
    							(invoiceline.getFinishingMethod() != null ? invoiceline.getFinishingMethod().getID() : -1),
    							(invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0),
    							childInvoice.getInvoiceDate(), invoiceline.getBilledQty()+invoiceline.getAdjustmentBilledQty(), 
                                invoiceline.getInvoiceLineSubType(), invoiceline.getRelatedProduct(), 
                                referenceNumber, processLossInSettlement, (weeksLossGracePeriod != 0), 
                                (invoiceHeader.getInvoiceType() == 2), invoiceline.getID());
                            if ((al != null) && (al.size() > 0))
                            {
                                pdWearerInventory.fillInfoForWearerInv(trans, al);
                                // Subtypes 36 and 39 are settled immediately. Both modes need the
                                // lost-items reason code. Mode 1 also needs a rag reason and rags
                                // unique and non-unique items; mode 2 books unique items as cost
                                // of goods. Both date back by the warning weeks; for example 4
                                // weeks before an invoice date of 29 March gives 1 March.
                                if ((invoiceline.getInvoiceLineSubType() == 36L)
                                    || (invoiceline.getInvoiceLineSubType() == 39L))
                                {
                                    if (processLossInSettlement > 0)
                                    {
                                        if (reasonCodeProcessLostItems == null)
                                            throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                    }
                                    if (processLossInSettlement == 1)
                                    {
                                        if (ragReasonProcessLostItems == null)
                                            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                        pdUniqueItem.ragInBatch(trans, al, 
                                            reasonCodeProcessLostItems, ragReasonProcessLostItems, true,
                                            ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(), (-1) * weeksWarnLossCharge * 7));
                                        pdNonUniqueItem.ragInBatch(trans, al, 
                                            reasonCodeProcessLostItems, ragReasonProcessLostItems, true,
                                            ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(), (-1) * weeksWarnLossCharge * 7));
                                    }
                                    else if (processLossInSettlement == 2)
                                    {
                                        pdUniqueItem.makeCOGFromCompleteSettlement(trans, al, 
                                            reasonCodeProcessLostItems, true,
                                            ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(), (-1) * weeksWarnLossCharge * 7));
                                    }
                                }
                                else
                                {
                                    wiLinesForRagInBatchOrMakeCOG.addAll(al);
                                }
                                // With a grace period, the processed lines are also collected, and
                                // subtypes 33, 34 and 35 additionally go to the list for
                                // inactivating wearer inventory.
                                if (weeksLossGracePeriod != 0)
                                {
                                    wiLinesForMakeCOGGracePeriod.addAll(al);
                                    if ((invoiceline.getInvoiceLineSubType() == 33L)
                                        || (invoiceline.getInvoiceLineSubType() == 35L)
                                        || (invoiceline.getInvoiceLineSubType() == 34L))
                                        wiLinesForMakeCOGGracePeriodInactivateWearerInventory.addAll(al);
                                }
                            }//if (al != null) && (al.size() > 0)
                        }//if product line to process
                    }//while (itLines.hasNext())
                }//if there are invoice lines                
			    // Same rule as for the consolidated header: child lines stay in memory only for
			    // zero-line deletion combined with week statistics.
			    if ((!deleteZeroLines) || (!fillWeekStatistics))
                    childInvoice.setInvoiceLines(null);
                // Reset for each child. The CREDITED value of the credited invoice is read by its
                // header ID; a failed lookup leaves 0, which counts as not credited.
                creditedInvoiceHeaderID = 0;
                creditedFlag = 0;
                if (childInvoice.getCreditedInvoiceHeader() != null)
                {
                    try
                    {
                        creditedInvoiceHeaderID = childInvoice.getCreditedInvoiceHeader().getID();
                        creditedFlag = (int)HelperService.getIDByCode(trans, "INVOICEHEADER", "INVOICEHEADER_ID", "CREDITED", creditedInvoiceHeaderID);
                    } catch (Exception e) {}
                }

                // Type 1 children that are not credited, outside revenue runs, close their
                // customer activities: the cut-off becomes the child's end date and the activities
                // are marked as finally invoiced.
                if ((childInvoice.getInvoiceType() == 1) && (creditedFlag == 0) && (!finalizeRevenueInvoices))
                    // Final invoice that does not cancel other invoice
                {
                    // Update customer activities
                    ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(trans, childInvoice.getCustomer().getID(), childInvoice.getInvoiceBusinessUnit().getID(), null, (hasInvoicesPerActivity ? childInvoice.getID() : -1));
                    if (custActivities != null && custActivities.size() > 0)
                    {
	                    Iterator itca = custActivities.iterator();
	                    CustomerActivities ca = null;
	                    while (itca.hasNext())
	                    {
	                        ca = (CustomerActivities)itca.next();
	                        ca.setCutOffDate(childInvoice.getEndDate());
	                        ca.setFinalInvoiceCreated(true);
	    	            	if (hasInvoicesPerActivity)
	    	            	{
	    	            		// With invoices per activity, the in-advance range follows the
	    	            		// child's next period, or is cleared when the child has none.
	    	            		if (childInvoice.getNextPeriodStartDate() != null)
	    	            		{
	    	            			ca.setFromDateInAdvance(childInvoice.getNextPeriodStartDate());
	    	            			ca.setToDateInAdvance(childInvoice.getNextPeriodEndDate());
	    	            		}
	    	            		else
	    	            		{
	    	            			ca.setFromDateInAdvance(null);
	    	            			ca.setToDateInAdvance(null);
	    	            		}
	    	            	}
	                        pdCustomerActivities.store(trans, ca);
	                    }
                    }
                }
                // When the credited flag is 2, the credited invoice's cut-off date is restored and
                // its additional info is cleaned.
                if ((childInvoice.getCreditedInvoiceHeader() != null) && (creditedFlag == 2)) 
                {
                    pdInvoiceHeader.restoreCutOffDate(trans, childInvoice.getCreditedInvoiceHeader().getID());
                    ArrayList addInvoices = new ArrayList();
                    addInvoices.add(childInvoice.getCreditedInvoiceHeader());
                    pdInvoiceHeader.cleanAdditionalInfo(trans, addInvoices);
                }
			    pdInvoiceHeader.updateParentForConsolidatedInvoice(trans, childInvoice.getID());
			}//while childInvoices
							
            // The returned list puts the consolidated header first and then the children in
            // selection order.
            invoices.addAll(childInvoices); //put all invoices into one array
		}
		catch (ProcessCancelledException pce) //must throw on for upstream handling
		{
			// Rolls back this debtor's work and lets the cancel reach generateInvoices, which then
			// returns the invoices collected so far.
			trans.rollback();
			throw pce;
		}
		catch (ServerArchipelException ex)
		{
			// Other failures roll back, report the debtor number with the message and return null,
			// so generateInvoices moves on to the next debtor.
			trans.rollback();
			if (proxyPL != null) //Invocation from a server API will set proxyPL to null
			{
				proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + debtor.getNumber() + POINTS + SPACE + ex.getOriginalMessage());
			}//proxy !=null
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Consolidated_Invoice"));
			return null;
		}
		catch (Exception ex)
		{
			trans.rollback();
			if (proxyPL != null) //Invocation from a server API will set proxyPL to null
			{
				proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + debtor.getNumber() + POINTS
					+ " " + ex.getMessage());
			}//proxy !=null
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Consolidated_Invoice"));
			return null;
		}//catch and finally

		return invoices;
	}//ProcessCustomer


    /**
     * Fills the accept giro fields of a consolidated header through the shared procedures object,
     * creating it first if it is null.
     */
    private void updateInvoiceForAcceptGiro(Transaction trans, ProxyCallbackProgressListener proxyPL, InvoiceHeader ih)
        throws ServerArchipelException {
        if (acceptGiroReferenceProcedures == null) 
            acceptGiroReferenceProcedures = new AcceptGiroReferenceProcedures(session);
        acceptGiroReferenceProcedures.fillAcceptGiroFields(trans, res, proxyPL, ih);
    }//updateInvoiceForAcceptGiro



	/**
	 * Loads a child invoice's lines from the database onto the header, replacing any in memory,
	 * and validates them. It returns false for an existing tax line, a price of -999.0 outside
	 * document types 4 and 5, no non-zero amount (unless zero amounts may finalize) or a
	 * turnover-group failure. When useTurnoverGroup is set it also assigns turnover groups to
	 * every line. A child with no lines only gets a message and passes.
	 */
	private boolean checkPricesAndTurnoverGroups(ProxyCallbackProgressListener proxyPL,
			Transaction trans, InvoiceHeader invoiceHeader, boolean parent, boolean fillWeekStatistics, boolean finalizeRevenueInvoices) throws ServerArchipelException
	{
		ArrayList taxAuthoritiesUS;
			
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("invoiceHeader", 1, new Long(invoiceHeader.getID()), 9);
		invoiceHeader.setInvoiceLines(pdInvoiceLine.getCollection(trans, sc, true, false, false, false, true));
		// With no lines the method returns true after the message, so an empty child does not stop
		// the debtor.
		if ((!parent) && ((invoiceHeader.getInvoiceLines() == null) || (invoiceHeader.getInvoiceLines().size() == 0)))
		{
			if (parent) //no invoice lines for parent are allowed
				return true;
			else
			{
				if (proxyPL != null) //Invocation from a server API will set proxyPL to null
					//message for finalize from the browser: no screen messages
					proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
						+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
						+ POINTS + SPACE + res.getString("Invoice_has_no_lines_"));
				return true;
			}
		}//no appropriate lines

		InvoiceLine invLine;
		boolean found = false;
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
		while (it.hasNext())
		{
			invLine = (InvoiceLine)it.next();
			if ((!parent) && (invLine.getInvoiceLineType().getID() == 18L))
			{
				//message for finalize from the browser: no screen messages
				if (proxyPL != null) //Invocation from a server API will set proxyPL to null
					proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
						+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
						+ POINTS + SPACE + res.getString("Taxlinefound"));
				return false;
			}

			// -999.0 is the price value that makes the line count as unpriced here; documents of
			// type 4 or 5 may contain such lines.
			if ( (invLine.getPrice() == -999.0) &&
                (invoiceHeader.getDocumentType() != 4 &&
	            invoiceHeader.getDocumentType() != 5))
			{
				//message for finalize from the browser: no screen messages
				if (proxyPL != null) //Invocation from a server API will set proxyPL to null
					proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
						+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
						+ POINTS + SPACE + res.getString("Invoiceline") + SPACE + invLine.getLineNumber()
						+ SPACE + res.getString("has_no_price_"));
				return false;
			}//price == -999

            // Lines with an adjustment reason and a zero adjustment amount are always deleted.
            // Zero-amount lines are deleted here only outside week-statistics and revenue runs,
            // excluding type 15 lines and documents of type 4 or 5; in week-statistics runs
            // generateInvoices deletes them after the statistics are filled.
            if (deleteZeroLines)
            {
                if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount() == 0)
                {
                    pdInvoiceLine.remove(trans, invLine.getID());
                    it.remove();
                }
                else
                {
                    if (!fillWeekStatistics && !finalizeRevenueInvoices && invLine.getAmount() == 0D && invLine.getInvoiceLineType().getID() != 15L
                        && invoiceHeader.getDocumentType() != 4
                        && invoiceHeader.getDocumentType() != 5)
                    {
                        pdInvoiceLine.remove(trans, invLine.getID());
                        it.remove();
                    }
                }
            }  

			// found becomes true at the first line whose effective amount is non-zero, that is the
			// adjustment amount when there is an adjustment reason and the plain amount otherwise.
			if (!found) {
                if (invLine.getAdjustmentReason() != null)
                    found = invLine.getAdjustmentAmount() != 0;
                else
                    found = invLine.getAmount() != 0;
            }
		}//while lines
        // When zero-amount invoices may finalize, an all-zero child still passes.
        if (!found && bFinalizeZeroAmount) found = true;
        if (!found && (parent) && ((invoiceHeader.getInvoiceLines() == null) || (invoiceHeader.getInvoiceLines().size() == 0))) found = true;
		if ( !found)
		{
			//message for finalize from the browser: no screen messages
			if (proxyPL != null) //Invocation from a server API will set proxyPL to null
				proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
					+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
					+ POINTS + SPACE + res.getString("Invoice_has_no"));
			return false;
		}

		if (useTurnoverGroup)
		{
			taxAuthoritiesUS = null;
			if (taxDefinitionUS)
			{
				// For US taxes, the header's US data and its tax authorities are loaded once and
				// used for every line below.
				pdInvoiceHeader.loadUSInfo(trans, invoiceHeader);
				taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(trans, invoiceHeader);
			}

			try
			{
				it = invoiceHeader.getInvoiceLines().iterator();
				while (it.hasNext())
				{
					invLine = (InvoiceLine)it.next();
					if ( (!parent) && (invLine.getInvoiceLineType().getID() == 18L))
					{
						//message for finalize from the browser: no screen messages
						if (proxyPL != null) //Invocation from a server API will set proxyPL to null
							proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
								+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
								+ POINTS + SPACE + res.getString("Tax_line_found"));
						return false;
					}

					// Assigns each line's turnover group using the current taxes field, the
					// turnover groups indexed by line type and the customer and currency. A
					// ServerArchipelException from any line turns into a message and a false
					// result.
					pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans, invLine, taxes,
                        taxDefinitionUS, turnoverGroups, invoiceHeader.getCustomer(), invoiceHeader.getCurrency(), true, true, true, taxAuthoritiesUS);
				}//while lines	
				return true;
			}	
			catch (ServerArchipelException sae)
			{
				//message for finalize from the browser: no screen messages
				if (proxyPL != null) //Invocation from a server API will set proxyPL to null
					proxyPL.setErrorMessage(res.getString(" proxyPL_Message8") + " " + invoiceHeader.getDebtor().getNumber()
						+ COMMA + res.getString("Customer1") + SPACE + invoiceHeader.getCustomer().getNumber()
						+ POINTS + SPACE + sae.getMessage());
				return false;
			}//catch invoice line
		}//using turnover groups
		
		return true;
	}//checkPricesAndTurnoverGroups



	/**
	 * Builds a printed consolidated header; delegates with printInvoices true.
	 */
	protected InvoiceHeader createConsolidatedInvoiceHeader(Transaction trans, Customer customer,
			InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate, Date invoiceDate, Cluster cluster,
            double totalAmountExclVAT)
			throws ServerArchipelException
	{
        return createConsolidatedInvoiceHeader(trans, customer, invoiceFrequency, invoiceBU, startDate, endDate,
            invoiceDate, cluster, totalAmountExclVAT, true);
    }

	/**
	 * Builds a header without a next period and outside a revenue run.
	 */
	protected InvoiceHeader createConsolidatedInvoiceHeader(Transaction trans, Customer customer,
			InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate, Date invoiceDate, Cluster cluster,
            double totalAmountExclVAT, boolean printInvoices)
			throws ServerArchipelException
	{
        return createConsolidatedInvoiceHeader(trans, customer, invoiceFrequency, invoiceBU, startDate, endDate,
            invoiceDate, cluster, totalAmountExclVAT, printInvoices, null, null, false);
    }

	/**
	 * Builds an unsaved consolidated invoice header from the customer, its debtor, contracts,
	 * billing comment and payment terms. It fills period week, month and year fields, next-period
	 * fields and US tax data. The invoice number and parent ID are set to -999 for processCustomer
	 * to replace after storing.
	 */
	protected InvoiceHeader createConsolidatedInvoiceHeader(Transaction trans, Customer customer,
			InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate, Date invoiceDate, Cluster cluster,
            double totalAmountExclVAT, boolean printInvoices, Date nextStartDate, Date nextEndDate, boolean finalizeRevenueInvoices)
			throws ServerArchipelException
	{
		// The customer and debtor objects passed in are changed: their legal name is overwritten
		// with the plain name when the legal name is not to be used.
		if (!useLegalNameBillTo) customer.getDebtor().setLegalName(customer.getDebtor().getName());	
		if (!useLegalNameDelTo) customer.setLegalName(customer.getName());	

		CustomerBillingComment custBillingComment;
		custBillingComment = pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID());

        //Check to see if there is a contract booked in customer table - there should be at most one !
		ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceDate);
		ContractCustomer custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(trans, customer.getID(), invoiceDate);

		InvoiceHeader invoiceHeader = new InvoiceHeader();
        // Revenue runs create document type 4, other runs type 1.
        invoiceHeader.setDocumentType(finalizeRevenueInvoices?4:1);
		invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setInvoiceDate(invoiceDate);
		invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
		invoiceHeader.setDebtor(customer.getDebtor());
		invoiceHeader.setCustomer(customer);
		invoiceHeader.setExtraName1(customer.getExtraname1());
		invoiceHeader.setExtraName2(customer.getExtraname2());
		invoiceHeader.setAddress(customer.getDebtor().getInvoiceAddress());
		invoiceHeader.setInvoiceFrequency(invoiceFrequency);
		// Invoice frequency ID 0 means no frequency, and all period fields become 0. Otherwise the
		// customer's own frequency ID, not the passed one, decides between week-based and
		// month-based fields.
		if (invoiceFrequency.getID() != 0L)
		{
			if (customer.getInvoiceFrequency().getID() < MONTHLY_START)
			{
				invoiceHeader.setStartMonth(0); //default
				invoiceHeader.setEndMonth(0); //default
				invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
				invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
				invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
				invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
			}
            else if ((isCustomerBNL) && (customer.getInvoiceFrequency().getID() >= 110) && (customer.getInvoiceFrequency().getID() <= 170) && (customer.getInvoiceFrequency().getID() != 115)
		        && (!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                && ((customer.getRentPeriod() == 1) 
                    || (customer.getRentPeriod() == 2)))
		    {
	            //startWeek coincides with invoicingReference monday
                int dayOfWeekStartDate = ABSUtil.getABSDayOfWeek(startDate);
                if (dayOfWeekStartDate == 7)
                   invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                else
                   invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(startDate, 7-dayOfWeekStartDate)));

                //endWeek coincides with lastInvoicingReferenceDate sunday
                int dayOfWeekEndDate = ABSUtil.getABSDayOfWeek(endDate);
                if (dayOfWeekEndDate == 7)
                    invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                else
                    invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(endDate, -dayOfWeekEndDate)));

				invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
				invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
				invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
				invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
            }
	        else	
			{
				invoiceHeader.setStartWeek(0); //default
				invoiceHeader.setEndWeek(0); //default
				invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
				invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
				invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
				invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
			}
		}//if invoice frequency is set
		else //no invoice frequency
		{
			invoiceHeader.setStartYear(0); //default
			invoiceHeader.setEndYear(0); //default
			invoiceHeader.setStartMonth(0); //default
			invoiceHeader.setEndMonth(0); //default
			invoiceHeader.setStartWeek(0); //default
			invoiceHeader.setEndWeek(0); //default
		}//no invoice frequency
		
		invoiceHeader.setRouteControl(null);
		invoiceHeader.setRouteStop(null);
		invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(trans, customer.getDebtor().getID()));
		invoiceHeader.setEmailStatus(0); 
		invoiceHeader.setInvoiceType(1);
		invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
		invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
		invoiceHeader.setStatus(statusFinalInvoice);
		invoiceHeader.setAdjustmentReason(null);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);
		// The billing comment is copied only when the invoice date lies within its start and end
		// date, both included.
		if (custBillingComment != null &&
			ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0 &&
			ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
		{
			invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
		}
		else
			invoiceHeader.setInvoiceComments(null);

		// Example: a master account ending 30 June and a customer contract inactive from 15 June
		// give a contract end date of 15 June.
		if ( customer.getContractUsage() == 1) { // Customer uses a contract master account
			if ( custContractMasterAcc != null) // If a Contract  Master Account exist for this customer,
			{ // get the data from it
				 invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
				 invoiceHeader.setContractCode(custContractMasterAcc.getCode());
				 invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
				 // If there exist also a contract per customer (custContract != null),
				 // check which end date is smaller - take it!
				 if ( custContract != null) {
					 invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(),
								custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate(): custContract.getDateInactive());
				 }
				 else invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
			}
			else // No valid Contract Master contract exists for this customer
			{
				 invoiceHeader.setPurchaseOrder(null);
				 invoiceHeader.setContractCode(null);
				 invoiceHeader.setContractStartDate(null);
				 invoiceHeader.setContractEndDate(null);
			 }
			}
			else { // Customer does not need to use Master contract
				 if ( custContract != null)
				{
					 // The contract code is kept only if the contract is active on the current
					 // date, not on the invoice date, but the purchase order is copied in either
					 // case.
					 if (custContract.isActive(new Date(System.currentTimeMillis())))
							invoiceHeader.setContractCode(custContract.getCode());
					 else
						invoiceHeader.setContractCode(null);
					invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
				}
				 else
				 {
					invoiceHeader.setPurchaseOrder(null);
					invoiceHeader.setContractCode(null);
				 }
				 
		}
		invoiceHeader.setExported(false);
		//totals are calculated later
		invoiceHeader.setCurrency(customer.getCurrency());
        // The credit squeeze percentage wins when it is above 0; otherwise the payment discount of
        // the payment terms is used. processCustomer may replace it with down-payment terms.
        if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0)
        invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
        else //no credit squeeze percentage
        invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		invoiceHeader.setConvertedFromLegacy(false);
		invoiceHeader.setCluster(cluster);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);
		// Next-period fields are filled only when a next start date was aggregated; nextEndDate is
		// expected then as well, since it is used without a null check.
		if (nextStartDate != null)
		{
			invoiceHeader.setNextPeriodStartDate(nextStartDate);
			invoiceHeader.setNextPeriodEndDate(nextEndDate);
            if ((isCustomerBNL) && (customer.getInvoiceFrequency().getID() >= 110) && (customer.getInvoiceFrequency().getID() <= 170) && (customer.getInvoiceFrequency().getID() != 115)
                && (!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
                && ((customer.getRentPeriod() == 1) 
                || (customer.getRentPeriod() == 2)))
            {
               //nextperiodstartWeek coincides with invoicingReference monday
               int dayOfWeekStartDate = ABSUtil.getABSDayOfWeek(nextStartDate);
               if (dayOfWeekStartDate == 7)
                    invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(nextStartDate));
               else
                    invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(nextStartDate, 7-dayOfWeekStartDate)));

               //nextperiodendWeek coincides with lastInvoicingReferenceDate sunday
               int dayOfWeekEndDate = ABSUtil.getABSDayOfWeek(nextEndDate);
               if (dayOfWeekEndDate == 7)
                   invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(nextEndDate));
               else
                   invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(nextEndDate, -dayOfWeekEndDate)));
            }
			else
			{
				invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(nextStartDate));
				invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(nextEndDate));
			}
			  // The week count runs from the next start week to the week ending before
			  // nextEndDate. If that end week falls in the previous year with a week number above
			  // 50 (for example start in week 1, end-of-week in week 52 of the previous year), the
			  // span is collapsed to the start week.
			  int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(nextStartDate);
			  int nextPeriodStartWeek = ABSUtil.getWeekNumber(nextStartDate);
			  Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(nextEndDate);
			  int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			  int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			  //end week belongs to the previous year: use the start week instead
			  if ((nextPeriodStartYear > nextEndYear) && (nextEndWeek > 50))
			  {
				  nextEndYear = nextPeriodStartYear;
				  nextEndWeek = nextPeriodStartWeek;
			  }
			  int noOfWeeksInBetween = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextEndYear, nextEndWeek);
			  invoiceHeader.setNextPeriodNoWeeks(noOfWeeksInBetween);
		}//fill the nextPeriod fields
		invoiceHeader.setCashCollected(0);

		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		// Placeholder until processCustomer stores the header and points it at itself.
		invoiceHeader.setParentInvoiceHeaderID(-999);
		
		if (taxDefinitionUS)
		{
			InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
			invoiceHeaderUS.setTaxStates(customer.getStates());
			invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
			invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());
			invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
		}
        // The external print date is set only when printing; otherwise it is left as it is on the
        // new header.
        if (printInvoices)
        {
            invoiceHeader.setPrintDate(new Date(System.currentTimeMillis()));
            invoiceHeader.setExternalPrintDate(new Date(System.currentTimeMillis()));
        }
        else
            invoiceHeader.setPrintDate(null);

		return invoiceHeader;
	}//createConsolidatedInvoiceHeader



	/**
	 * Builds US tax lines and returns their summed amount. A first pass collects every missing
	 * turnover group of a state, city or county into one message and throws once. A second pass
	 * sums taxed line amounts of each child by tax type per state, per city within state and per
	 * county within state. Lines for tax types 1 to 3 with a non-zero amount are then emitted;
	 * amounts of tax type 0 are summed but never emitted.
	 */
	private double createTaxGroupLinesUS(Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList childInvoices)
			throws ServerArchipelException
	{
		InvoiceHeader childInvoice;
		ArrayList amounts;
		ArrayList totalAmounts;
		ArrayList amountsPerStates;
		double amountPerTaxType;
		double taxAmount = 0;
		String taxText;
		double localPerc;
		int taxType;
		// Generated tax lines are numbered from 9500, and lastLineNumber increases once for every
		// tax line actually created.
		int lastLineNumber = 9500;
		int lineNumberPerTaxType[];
		Hashtable amountsPerState = new Hashtable();
		Hashtable amountsPerCity;
		Hashtable amountsPerCityOfState	= new Hashtable();
		Hashtable amountsPerCounty;
		Hashtable amountsPerCountyOfState = new Hashtable();
		Enumeration allStates;
		Enumeration allCities;
		Enumeration allCounties;
		States states;
		CityCounty city;
		CityCounty county;
		
		//Construct a message for all missing tax groups
		String msgWrongTurnoverGroups = "";

		Iterator it = childInvoices.iterator();
		while (it.hasNext())
		{
			childInvoice = (InvoiceHeader)it.next();
			if (childInvoice.getInvoiceHeaderUS() != null)
			{
				if (childInvoice.getInvoiceHeaderUS().getTaxStates() != null)
				{
					//The code is still needed here
					pdStates.loadInfo(trans, childInvoice.getInvoiceHeaderUS().getTaxStates());
					if (childInvoice.getInvoiceHeaderUS().getTaxStates().getTurnoverGroup() == null)
						msgWrongTurnoverGroups = msgWrongTurnoverGroups.concat("\n " + res.getString("Turnover_Group_not") 
							+ SPACE + childInvoice.getInvoiceHeaderUS().getTaxStates().getCode());
				
					if (childInvoice.getInvoiceHeaderUS().getTaxCity() != null)
					{
						//The code is still needed here
						pdCityCounty.loadInfo(trans, childInvoice.getInvoiceHeaderUS().getTaxCity());
						if (childInvoice.getInvoiceHeaderUS().getTaxCity().getTurnoverGroup() == null)
							msgWrongTurnoverGroups = msgWrongTurnoverGroups.concat("\n " + res.getString("Turnover_Group_not")
								+ SPACE + childInvoice.getInvoiceHeaderUS().getTaxStates().getCode() + COMMA + SPACE + 
                                res.getString("msgCity") + SPACE + childInvoice.getInvoiceHeaderUS().getTaxCity().getName());
					}//if taxCity != null
					
					if (childInvoice.getInvoiceHeaderUS().getTaxCounty() != null)
					{
						//The code is still needed here
						pdCityCounty.loadInfo(trans, childInvoice.getInvoiceHeaderUS().getTaxCounty());
						if (childInvoice.getInvoiceHeaderUS().getTaxCounty().getTurnoverGroup() == null)
							msgWrongTurnoverGroups = msgWrongTurnoverGroups.concat("\n " + res.getString("Turnover_Group_not")
								+ SPACE + childInvoice.getInvoiceHeaderUS().getTaxStates().getCode() + COMMA + SPACE +
                                res.getString("msgCounty") + SPACE + childInvoice.getInvoiceHeaderUS().getTaxCounty().getName());
					}//if taxCounty != null
				}//if taxstates != null
			}//if invoiceheaderUS != null
		}//while
		// An empty message means every referenced tax authority has a turnover group.
		if (!msgWrongTurnoverGroups.equals(""))	throw new ServerArchipelException(msgWrongTurnoverGroups, msgWrongTurnoverGroups);

		it = childInvoices.iterator();
		while (it.hasNext())
		{
			childInvoice = (InvoiceHeader)it.next();
			if ((childInvoice.getInvoiceLines() != null) && (childInvoice.getInvoiceHeaderUS() != null) && 
				(childInvoice.getInvoiceHeaderUS().getTaxStates() != null))
			{
				// Each child gets four buckets indexed by the tax type of the line's invoice line
				// type, so taxTypes values must be 0 to 3.
				double amountsPerIH[] = new double[4]; // 4 = max number of taxes for US
				for (int i=0; i<4; i++) amountsPerIH[i] = 0;
				InvoiceLine invoiceLine;
				Iterator itLines = childInvoice.getInvoiceLines().iterator();
				while (itLines.hasNext())
				{
					invoiceLine = (InvoiceLine)itLines.next();
					if ((invoiceLine.getTaxGroup() != null) && (invoiceLine.isExtend()))
					{
						double amountToTax = 0;
						// Adjusted lines are taxed on their adjustment amount instead of their
						// amount.
						if (invoiceLine.getAdjustmentReason() == null)
							amountToTax = invoiceLine.getAmount();
						else
							amountToTax = invoiceLine.getAdjustmentAmount();
							
						amountsPerIH[taxTypes[(int)invoiceLine.getInvoiceLineType().getID()]] += amountToTax;
					}//if taxed line
				}//while invoiceLines

				states = childInvoice.getInvoiceHeaderUS().getTaxStates();
				//get the previous amounts which possibly were already stored in a hashtable
				if (amountsPerState.containsKey(states))
				{
					amounts = (ArrayList)amountsPerState.get(states);
					totalAmounts = new ArrayList();
					for (int i=0; i<4; i++)
						totalAmounts.add(i, new Double(((Double)amounts.get(i)).doubleValue() + amountsPerIH[i]));
					amountsPerState.put(states, totalAmounts);
				}//if amountsPerState.containsKey(states)
				else
				{
					amounts = new ArrayList();
					for (int i=0; i<4; i++)
						amounts.add(i, new Double(amountsPerIH[i]));
					amountsPerState.put(states, amounts);
				}
	
				if (childInvoice.getInvoiceHeaderUS().getTaxCity() != null)
				{
					amountsPerCity = (Hashtable)amountsPerCityOfState.get(states);
					if (amountsPerCity == null) amountsPerCity = new Hashtable();
					if (amountsPerCity.containsKey(childInvoice.getInvoiceHeaderUS().getTaxCity()))
					{
						amounts = (ArrayList)amountsPerCity.get(childInvoice.getInvoiceHeaderUS().getTaxCity());
						totalAmounts = new ArrayList();
						for (int i=0; i<4; i++)
							totalAmounts.add(i, new Double(((Double)amounts.get(i)).doubleValue() + amountsPerIH[i]));
						amountsPerCity.put(childInvoice.getInvoiceHeaderUS().getTaxCity(), totalAmounts);
					}//if amountsPerCity.containsKey(taxCity)
					else
					{
						amounts = new ArrayList();
						for (int i=0; i<4; i++)
							amounts.add(i, new Double(amountsPerIH[i]));
						amountsPerCity.put(childInvoice.getInvoiceHeaderUS().getTaxCity(), amounts);
					}	
					amountsPerCityOfState.put(states, amountsPerCity);
				}//if taxCity != null
	
				if (childInvoice.getInvoiceHeaderUS().getTaxCounty() != null)
				{
					amountsPerCounty = (Hashtable)amountsPerCountyOfState.get(states);
					if (amountsPerCounty == null) amountsPerCounty = new Hashtable();
					if (amountsPerCounty.containsKey(childInvoice.getInvoiceHeaderUS().getTaxCounty()))
					{
						amounts = (ArrayList)amountsPerCounty.get(childInvoice.getInvoiceHeaderUS().getTaxCounty());
						totalAmounts = new ArrayList();
						for (int i=0; i<4; i++)
							totalAmounts.add(i, new Double(((Double)amounts.get(i)).doubleValue() + amountsPerIH[i]));
						amountsPerCounty.put(childInvoice.getInvoiceHeaderUS().getTaxCounty(), totalAmounts);
					}//if amountsPerCounty.containsKey(taxCounty)
					else
					{
						amounts = new ArrayList();
						for (int i=0; i<4; i++)
							amounts.add(i, new Double(amountsPerIH[i]));
						amountsPerCounty.put(childInvoice.getInvoiceHeaderUS().getTaxCounty(), amounts);
					}	
	
					amountsPerCountyOfState.put(states, amountsPerCounty);
				}//if taxCounty != null
			}//if invoiceLines != null
		}//while childInvoices

		allStates = amountsPerState.keys();
		// States come in Hashtable enumeration order, not sorted, so tax line order can differ
		// between states.
		while (allStates.hasMoreElements())
		{
			// We need to find out the line number per tax type because actually the tax are per state.
			lineNumberPerTaxType = new int[4]; // 4 = max number of taxes for US
			// Computed anew for each state from the current lastLineNumber. Example with
			// lastLineNumber 9500: tax types 1, 2 and 3 map to 9500, 9501 and 9502, so the state,
			// city and county lines of one type share a number unless the state splits tax on the
			// invoice, in which case each line takes the next sequential number.
			for (int i=0; i<4; i++)
				lineNumberPerTaxType[i] = lastLineNumber + i - 1;
			states = (States)allStates.nextElement();
			amountsPerStates = (ArrayList)amountsPerState.get(states);
			amountsPerCity = (Hashtable)amountsPerCityOfState.get(states);
			amountsPerCounty = (Hashtable)amountsPerCountyOfState.get(states);

            for (taxType=1; taxType<=3; taxType++)
            {
                amountPerTaxType = ((Double)amountsPerStates.get(taxType)).doubleValue();
                if (amountPerTaxType != 0)
                {
                    // The state line is created even when the state's rate is 0, while city and
                    // county lines below are skipped when their rate is 0.
                    amountPerTaxType = ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                    taxText = res.getString("Tax");
                    taxAmount += createTaxInvoiceLine(trans, taxType, invoiceHeader, states.getCode(), 
                        states.getCode() + SPACE + taxText, states.getActiveTaxRateValue(taxType,  invoiceHeader.getInvoiceDate()), amountPerTaxType,
                         states.getTurnoverGroup(), (states.isSplitTaxOnInvoice() ? lastLineNumber : lineNumberPerTaxType[taxType]));
                    lastLineNumber++;
                } //if (amountPerTaxType != 0)
            }//while type of tax

			if (amountsPerCity != null)
			{
				allCities = amountsPerCity.keys();
				while (allCities.hasMoreElements())
				{
					city = (CityCounty)allCities.nextElement();
					amounts = (ArrayList)amountsPerCity.get(city);

                    for (taxType=1; taxType<=3; taxType++)
                    {
                        amountPerTaxType = ((Double)amounts.get(taxType)).doubleValue();
                        if (amountPerTaxType != 0)
                        {
                            amountPerTaxType = ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());			
                            taxText = res.getString("Tax");
                            localPerc = city.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
                            if (localPerc != 0)
                            {
                                taxAmount += createTaxInvoiceLine(trans, taxType, invoiceHeader, city.getTaxAuthorityCode(),
                                    city.getName() + SPACE + taxText, localPerc, amountPerTaxType, city.getTurnoverGroup(), (states.isSplitTaxOnInvoice() ? lastLineNumber : lineNumberPerTaxType[taxType]));
                                lastLineNumber++;
                            }
                        }//if (amountPerTaxType != 0)
                    }//other type of taxes
				}//while cities
			}//if amountsPerCity is not null
	
			if (amountsPerCounty != null)
			{
				allCounties = amountsPerCounty.keys();
				while (allCounties.hasMoreElements())
				{
					county = (CityCounty)allCounties.nextElement();
					amounts = (ArrayList)amountsPerCounty.get(county);

					for (taxType=1; taxType<=3; taxType++)
                    {
                        amountPerTaxType = ((Double)amounts.get(taxType)).doubleValue();
                        if (amountPerTaxType != 0)
                        {
                            amountPerTaxType = ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                            taxText = res.getString("Tax");
                            localPerc = county.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
                            if (localPerc != 0)
                            {
                                taxAmount += createTaxInvoiceLine(trans, taxType, invoiceHeader, county.getTaxAuthorityCode(),
                                    county.getName() + SPACE + taxText, localPerc, amountPerTaxType, county.getTurnoverGroup(), (states.isSplitTaxOnInvoice() ? lastLineNumber : lineNumberPerTaxType[taxType]));
                                lastLineNumber++;
                            }
                        } //if (amountPerTaxType != 0)
                    }//other type of taxes
				}//while counties
			}//if amountsPerCounty != null
		}//while allStates
        amountsPerState = null;
        amountsPerCityOfState = null;
        amountsPerCountyOfState = null;
		return taxAmount;
	}//createTaxLinesUS



	private double createTaxGroupLinesEU(Transaction trans, InvoiceHeader invoiceHeader, 
		ArrayList childInvoices)
		throws ServerArchipelException
	{
		InvoiceHeader childInvoice;
		Double amount;
		double taxAmount = 0;
		int lastLineNumber = 9500;
		//this hashtable contains keys equal to taxGroup.Code
		Hashtable hTable = new Hashtable();
		Iterator itLines;
		InvoiceLine invoiceLine;
		
		Iterator it = childInvoices.iterator();
		while (it.hasNext())
		{
			childInvoice = (InvoiceHeader)it.next();
			if (childInvoice.getInvoiceLines() != null)
			{
				itLines = childInvoice.getInvoiceLines().iterator();
				while (itLines.hasNext())
				{
					invoiceLine = (InvoiceLine)itLines.next();
					if ((invoiceLine.getTaxGroup() != null) && (invoiceLine.isExtend()))
					{
						amount = (Double)hTable.get(invoiceLine.getTaxGroup().getCode());
						double amountToTax = 0;
						if (invoiceLine.getAdjustmentReason() == null)
							amountToTax = invoiceLine.getAmount();
						else
							amountToTax = invoiceLine.getAdjustmentAmount();
							
						if (amount == null)
							amount = amountToTax;
						else
							amount = amountToTax + amount.doubleValue();
						hTable.put(invoiceLine.getTaxGroup().getCode(), amount);
					}//taxed line
				}//while
			}//for invoiceLines != null
		}//while childInvoices


		// We need to put the keys in a list in order to be able to sort them
		// and so to create the tax lines in an increasing order of the tax group code.
		ArrayList al = new ArrayList(hTable.keySet());
		Collections.sort(al);

		TaxGroup foundTaxGroup;
		it = al.iterator();
		while (it.hasNext())
		{
			String taxGroupCode = (String)it.next();
			// Tax groups are looked up for the header customer's country; a code unknown for that
			// country aborts the debtor.
			foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, invoiceHeader.getCustomer().getCountry().getID());
			if (foundTaxGroup == null)
				throw new ServerArchipelException(res.getString("Tax_group")
					+ SPACE + taxGroupCode + SPACE + res.getString("not_defined"),
					res.getString("Tax_group") + SPACE + taxGroupCode + SPACE
					+ res.getString("not_defined"));
			double amountpercode = ABSUtil.round(((Double)hTable.get(taxGroupCode)).doubleValue(), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            // Falls back to the not-allocatable turnover group; a missing group is an error only
            // when turnover groups are in use.
            TurnoverGroup tGroup = foundTaxGroup.getTurnoverGroup();
			if (tGroup == null)
                tGroup = foundTaxGroup.getNotAllocatableTurnoverGroup();
			if (tGroup == null && useTurnoverGroup)
				throw new ServerArchipelException(res.getString("Turnover_Group_not1")
					+ SPACE + taxGroupCode, res.getString("Turnover_Group_not1") + SPACE + taxGroupCode);
			// EU lines carry tax type 0.
			taxAmount += createTaxInvoiceLine(trans, 0, invoiceHeader, foundTaxGroup.getCode(),
					foundTaxGroup.getDescription(), foundTaxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()),
					amountpercode, tGroup, lastLineNumber);
			lastLineNumber++;
		}//while	
		return taxAmount;
	}//createTaxLinesEU



	/**
	 * Creates one generated tax line on the header and returns its rounded tax amount. The line is
	 * added to the header's in-memory lines, which processCustomer stores after the header exists.
	 */
	private double createTaxInvoiceLine(Transaction trans,
		int taxType, InvoiceHeader invoiceHeader, String code, String description, double percentage,
		double overAmount, TurnoverGroup turnoverGroup, int lineNumber)
		throws ServerArchipelException
	{
		InvoiceLineVarious invoiceLineVarious;

        // Belgian debtors with a credit limit percentage are taxed on the reduced base. Example:
        // base 100.00 at 2 percent becomes 98.00, and at a 21 percent rate the tax is 20.58.
        if ((invoiceHeader.getDebtor() != null) && (invoiceHeader.getDebtor().getCountry() != null) 
            && ("BE".equals(invoiceHeader.getDebtor().getCountry().getCode())) && (invoiceHeader.getCreditLimitPerc() != 0))
        {
            overAmount = overAmount - overAmount * invoiceHeader.getCreditLimitPerc() / 100;
        }
        
		invoiceLineVarious = new InvoiceLineVarious();
		invoiceLineVarious.setInvoiceHeader(invoiceHeader);
		invoiceLineVarious.setLineNumber(lineNumber);
		invoiceLineVarious.setRemark(null);
		invoiceLineVarious.setInvoiceLineType(taxInvoiceLineType);

		invoiceLineVarious.setCode(code);
		invoiceLineVarious.setDescription(description);

		invoiceLineVarious.setAdjustmentAmount(0);
		invoiceLineVarious.setAdjustmentPrice(0);
		invoiceLineVarious.setAdjustmentBilledQty(0);
		invoiceLineVarious.setExtend(true);
		// The tax is rounded to the currency's invoice decimals before it is returned and summed
		// into the header's tax total.
		invoiceLineVarious.setAmount(ABSUtil.round(overAmount * percentage / 100, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
        invoiceLineVarious.setDiscountPercentage(0);
        invoiceLineVarious.setPrice(0);
        invoiceLineVarious.setBilledQty(0);
		invoiceLineVarious.setAdjustmentReason(null);
		invoiceLineVarious.setAdjustmentPermitted(true);
	 	invoiceLineVarious.setTaxType(taxType);
		invoiceLineVarious.setTaxGroup(null);
		invoiceLineVarious.setSubjectToMinimum(false);
		if (turnoverGroup != null)
			invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		//the turnover group of the customer is used when the one of the invoice line is not filled
		pdInvoiceLine.fillCustomerTurnoverGroupForInvoiceLine(trans, invoiceLineVarious,
			invoiceHeader.getCustomer(), invoiceHeader.getCurrency(), taxDefinitionUS, true);
		
		invoiceLineVarious.setGenerated(true);
		invoiceLineVarious.setTransactionType(0);
		invoiceLineVarious.setTransactionDate(null);
		invoiceLineVarious.setRemark(null);
		invoiceLineVarious.setPercentage(percentage);
		// The stored base is the reduced one for Belgian debtors, so percentage times base matches
		// the line amount before rounding.
		invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());

		if (invoiceHeader.getInvoiceLines() == null)
			invoiceHeader.setInvoiceLines(new ArrayList());
		invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
		// The code falls back to the first 11 characters of the description only when a null code
		// was passed, for example "State Tax" stays "State Tax".
		if (invoiceLineVarious.getCode() == null) // use at most the first 11 characters of the description as code
			invoiceLineVarious.setCode((invoiceLineVarious.getDescription()).substring(0, Math.min(11, invoiceLineVarious.getDescription().length())));
		return invoiceLineVarious.getAmount();
	}//createTaxInvoiceLine




	/**
	 * Creates the consolidated invoice's AR transaction and one for each child, all linked to the
	 * consolidated one. The parent is created first and then stored again after it is linked to
	 * itself, because that link needs the ID assigned by create. Children share the parent's AR
	 * date unless manual invoice dates are allowed.
	 */
	private void createARTransactions(Transaction trans, InvoiceHeader invoiceHeader,
		ArrayList childInvoices) 
		throws ServerArchipelException
	{
        ARTransaction parentARTransaction, arTransaction;
        InvoiceHeader ci;
        Route r;
        Date ciArTransactionDate;

        Date arTransactionDate = computeArTransactionDate(invoiceHeader);

        parentARTransaction = createARTransaction(trans, invoiceHeader, true, arTransactionDate);
 		if (hasRAS)
        {
            // With the route module, each AR transaction gets the lowest route of its customer up
            // to the invoice's end date.
            r = pdRouteStop.getMinRouteForCustomer(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
			parentARTransaction.setRoute(r);
        }
		pdARTransaction.create(trans, parentARTransaction);
		parentARTransaction.setParentARTransaction(parentARTransaction);//link parent
 		pdARTransaction.storeInfo(trans, parentARTransaction);

        ciArTransactionDate = null;
		Iterator it = childInvoices.iterator();
		while (it.hasNext())
		{
			ci = (InvoiceHeader)it.next();
			arTransaction = createARTransaction(trans, ci, false, (!bAllowManualInvDate ? arTransactionDate : computeArTransactionDate(ci)));
			arTransaction.setParentARTransaction(parentARTransaction);//link parent
 			if (hasRAS)
            {
                r = pdRouteStop.getMinRouteForCustomer(trans, ci.getCustomer().getID(), ci.getEndDate());
                arTransaction.setRoute(r);
            }
			pdARTransaction.create(trans, arTransaction);
		}	
	}//createARTransaction

    /**
     * Adds the rounding turnover group with amount 0 to the inherited map when a rounding amount
     * exists, so the key is present when createARTransaction passes the rounding amount for that
     * group to updateTGAmounts. The key format is "turnoverGroupID||businessUnitID".
     */
    @Override
    protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader)
    {
    	HashMap htable = super.createHashMapTurnoverGroups(invoiceHeader);
        if ((roundTotalAmntInvoice > 0) && (invoiceHeader.getRoundingAmount() != 0))
        	htable.put(tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID(), new Double(0));
        return htable;
    }

    /**
     * Builds one unsaved debit AR transaction for an invoice; the caller links it and stores it.
     * Its amount is the pre-billed amount plus the credit limit amount when the squeeze goes to AR
     * with type 1, for example 121.00 plus 2.42 giving 123.42. Per-turnover-group details are
     * added only when the invoice has lines, a rounding amount or such a squeeze amount.
     */
    private ARTransaction createARTransaction(Transaction trans, InvoiceHeader invoiceHeader, boolean consolidatedInvoice,
            Date arTransactionDate)
		throws ServerArchipelException	
	{
		BusinessUnit processBU;
 		ARTransaction arTransaction = new ARTransaction();
		arTransaction.setBusinessUnit(session.getCurrentBusinessUnit());
		arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
		arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));
		arTransaction.setArtransactionDate(arTransactionDate);

		arTransaction.setDebitCredit("D");
		arTransaction.setARTransactionType(invARTransactionType);

		arTransaction.setCurrency(invoiceHeader.getCurrency());
        double arAmount = invoiceHeader.getPreBilledAmount();
		if (creditSqueezeToAR && (creditSqueezeType == 1))
            arAmount += invoiceHeader.getCreditLimitAmount();
        // The total is rounded to 6 decimals, while the details below use the currency's invoice
        // decimals.
        arTransaction.setAmount(ABSUtil.round(arAmount, 6));
		arTransaction.setRoute(null);

		// Real collection type 1 gives payment type 0; any other type gives 1.
		if (invoiceHeader.getRealCollectionType() == 1)
			arTransaction.setPaymenttype(0);
		else
			arTransaction.setPaymenttype(1);
		arTransaction.setRemitIdentification(null);

		arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		arTransaction.setRemark(null);
		arTransaction.setRemitBatch(null);
		arTransaction.setInvoiceHeader(invoiceHeader);
		arTransaction.setExportStatus(0);

		arTransaction.setParentARTransaction(null);//optional
		arTransaction.setOrigin(2);
		arTransaction.setIsOpen_YN(true);

        // A null lookup falls back to the customer's default business unit.
        processBU = pdInvoiceHeader.getProcessBUForARTransaction(trans, invoiceHeader.getID(), consolidatedInvoice, invoiceHeader.getCustomer().getDefaultBU().getID());
        if (processBU == null) processBU = invoiceHeader.getCustomer().getDefaultBU();

		arTransaction.setProcessBusinessUnitID(processBU); //optional
		   

		if (((invoiceHeader.getInvoiceLines() != null) && (invoiceHeader.getInvoiceLines().size()!= 0)) ||
            ((roundTotalAmntInvoice > 0) && (invoiceHeader.getRoundingAmount() != 0)) ||
			(creditSqueezeToAR && (creditSqueezeType == 1) && (invoiceHeader.getCreditLimitAmount() != 0)))
		{
			HashMap htable = createHashMapTurnoverGroups(invoiceHeader);
            if ((roundTotalAmntInvoice > 0) && (invoiceHeader.getRoundingAmount() != 0))
            {
            	HashMap hm = new HashMap();
            	hm.put(tgRoundInvoiceAmnt.getID() + "||" + session.getCurrentBusinessUnit().getID(), new Double(invoiceHeader.getRoundingAmount()));
				super.updateTGAmounts(htable, hm, null, tgRoundInvoiceAmnt.getID());
            }
            arTransaction.setAllARTransactionDetails(new ArrayList());

			// Each map key yields one detail; for example "12||3" gives turnover group 12 and
			// business unit 3.
			Iterator it = htable.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String)it.next();
                double amount = ((Double)htable.get(key)).doubleValue();

                ARTransactionDetail arTransactionDetail = new ARTransactionDetail();
                arTransactionDetail.setArtransaction(arTransaction);
                //the key is "turnoverGroupID||businessUnitID"
                arTransactionDetail.setTurnoverGroup(
                    new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
                arTransactionDetail.setBusinessUnit(
                    new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||")+2))));
                arTransactionDetail.setAmount(ABSUtil.round(amount,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                // The plant-currency amount is the amount times the currency's exchange rate,
                // rounded to the invoice decimals; for example 10.00 at rate 1.5 gives 15.00.
                arTransactionDetail.setAmountInPlantCurrency(ABSUtil.round(amount * invoiceHeader.getCurrency().getExchangeRate()
                    , invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                arTransactionDetail.setDbFlag('I');
                arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
            }//while iterating through distinct turnover groups
			
		}//there are invoice lines
        return arTransaction;
	}//createARTransaction

	
	/**
	 * Orders tax groups by code with String ordering; a null code sorts before any other, and two
	 * null codes are equal.
	 */
	private static class MyComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			TaxGroup taxGroup1 = (TaxGroup)o1;
			TaxGroup taxGroup2 = (TaxGroup)o2;
			return (compareStrings(taxGroup1.getCode(), taxGroup2.getCode()));
		}//compare
	
	
		private int compareStrings(String s1, String s2)
		{
			if (s1 == null && s2 == null)
				return (0);
			if (s1 == null)
				return (-1);
			if (s2 == null)
				return (1);
			return (s1.compareTo(s2));
		}//compareStrings
	}//MyComparator
}//InvoiceConsolidatedGenerator.java
