package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class AbstractInvoiceGenerator extends MethodObject {

  
  protected ABSResourceBundle res;
  protected String PROCESSING_FILE_NAME="GenerateTestInvoices";
  protected String MISSING_PRICE_FILE_NAME="MissingPrices";
  protected String NOT_PROCESSED_FILE_NAME="NotProcessedNotes";

  protected final static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

  protected static String lastLogMask="";

  protected Session session;

  
  protected int DEBUG_LEVEL=0;

  protected Language plantLanguage;

  protected Logger logger = Logger.getLogger(this.getClass());

  protected Hashtable invoiceLineSubtypeDescriptionHS = null;
  protected static int settingLogDestination;

  boolean hasInvoicePerActivity;

  boolean hasModuleOutScanNoDelivery;
  

  protected boolean hasLossForPool;


  /**
   * Retrieves invoice line types that could be necessary for this business unit.
   * 
   * @param trans
   * @throws ServerArchipelException
   * @return false if no invoice line types are defined for the plant, or if none of the types 1 to 4
   *         is defined while a progress listener is given; true otherwise.
   */
  protected boolean retrievePlantInvoiceLineTypes(ProxyCallbackProgressListener proxyPL,
      Transaction trans) throws ServerArchipelException {
    // Slots are indexed directly by InvoiceLineType.getType(), so every type value must fall in
    // 0..32; a larger type throws ArrayIndexOutOfBoundsException when the plant's types are
    // stored.
    invoiceLineTypes = new InvoiceLineType[33];
    invoiceLineSequences = new int[33];
    for (int i = 0; i < invoiceLineTypes.length; i++) {
      invoiceLineTypes[i] = null;
      invoiceLineSequences[i] = 0;
    }
    SelectionCriteria sc = new SelectionCriteria();
    // Restricts the lookup to invoice line types linked to the plant of the business unit the
    // session is logged into.
    sc.addCondition("plant", 1, Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()),
        9);
    ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(trans, sc);
    // With no plant line types at all the lookup stops here and taxableCountry is not loaded;
    // false is returned even when no progress listener is given.
    if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.size() == 0) {
      if (proxyPL != null) {
        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage"));
      }
      return false;
    }
    Iterator itInvLineTypes = plantInvoiceLineTypes.iterator();
    while (itInvLineTypes.hasNext()) {
      PlantInvoiceLineType pInvLineType = (PlantInvoiceLineType) itInvLineTypes.next();
      // Only line types flagged to define special charges get their non-fixed-amount special
      // charges attached; the query keeps charges with FIXEDAMOUNT = 'N'.
      if (pInvLineType.getInvoiceLineType().isDefineSpecialCharge()) {
        pInvLineType.getInvoiceLineType().setSpecialCharges(
            pdSpecialCharge
                .loadRelatedChildren(
                    trans,
                    "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
                        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP"
                        + " from INVOICELINETYPECHARGE, SPECIALCHARGE where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
                        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
                        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ",
                    pInvLineType.getInvoiceLineType().getID(), "obvatia.bl.billing.SpecialCharge"));
      }
      // If two plant entries share a type, the later one from the collection overwrites the
      // earlier, for both the line type and its sequence number.
      invoiceLineTypes[pInvLineType.getInvoiceLineType().getType()] = pInvLineType
          .getInvoiceLineType();
      invoiceLineSequences[pInvLineType.getInvoiceLineType().getType()] = pInvLineType
          .getSequenceNumber();
    }
    // Types 1 to 4 are checked as a group: one defined among them is enough to go on.
    if (!isInvoiceLineTypeDefined(1)
        && !isInvoiceLineTypeDefined(2)
        && !isInvoiceLineTypeDefined(3)
        && !isInvoiceLineTypeDefined(4)) {
      // The early return sits inside the listener check, so without a progress listener the method
      // goes on, loads the taxable country and returns true.
      if (proxyPL != null) {
        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1") + " "
            + res.getString("invoice_line_types"));
        return false;
      }
    }
    taxableCountry = pdCountry.getTaxableCountry(trans);
    return true;
  }

  /**
   * Tells if invoice line type of a certain type is defined for logged in business unit.
   * 
   * @param invoiceLineType
   * @return true if invoice line type is defined, false otherwise
   */
  protected boolean isInvoiceLineTypeDefined(int invoiceLineType) {
    // Precondition: invoiceLineType is in 0..32 and retrievePlantInvoiceLineTypes has filled the
    // array; before that the array is null.
    return invoiceLineTypes[invoiceLineType] != null;
  }

  protected IPDInvoiceLineType pdInvoiceLineType;
  protected InvoiceLineType[] invoiceLineTypes;
  protected int[] invoiceLineSequences;
  protected IPDPlantInvoiceLineType pdPlantInvoiceLineType;
  protected IPDCountry pdCountry;
  protected IPDSpecialCharge pdSpecialCharge;
  protected Country taxableCountry;

  protected IPDProductListPerCustomer pdProductListPerCustomer;

  protected IPricesPDHelper pdPrices;

  protected IPDStatus pdStatus;

  protected Status statusInvoice;
  protected Status statusFinalInvoice;
  protected Status statusPackingNote;
  protected Status statusDelNoteInProgress;
  protected Status statusDelNotePrinted;
  protected Status statusWNoteInProgress;
  protected Status statusWNotePrinted;

  protected DeliverySchemeProcedures deliverySchemeProcedures;

  protected SQProcessHelper sqProcessHelper;

  protected SizeDefinition specialSizeDefinition;
  

  boolean freeOfChargeInCplPerDate;

  /** True when the database code is EUT. */
  boolean isCustomerEUT;

  /**
   * Retrieves the statuses that could be set for this customer
   * 
   * @param trans
   * @throws ServerArchipelException
   */
  protected void retrieveStatuses(Transaction trans) throws ServerArchipelException {
    // Each status is looked up by its unique pair of status type and code; the loaded values fill
    // the same objects that are kept in the fields.
    statusInvoice = new Status();
    statusInvoice.setStatusType("IN");
    statusInvoice.setCode("1");
    pdStatus.loadByUniqueIndex(trans, statusInvoice);
    statusFinalInvoice = new Status();
    statusFinalInvoice.setStatusType("IN");
    statusFinalInvoice.setCode("2");
    pdStatus.loadByUniqueIndex(trans, statusFinalInvoice);
    statusPackingNote = new Status();
    statusPackingNote.setStatusType("PN");
    statusPackingNote.setCode("10");
    pdStatus.loadByUniqueIndex(trans, statusPackingNote);
    statusDelNoteInProgress = new Status();
    statusDelNoteInProgress.setStatusType("PN");
    statusDelNoteInProgress.setCode("20");
    pdStatus.loadByUniqueIndex(trans, statusDelNoteInProgress);
    statusDelNotePrinted = new Status();
    statusDelNotePrinted.setStatusType("PN");
    statusDelNotePrinted.setCode("30");
    pdStatus.loadByUniqueIndex(trans, statusDelNotePrinted);
    statusWNoteInProgress = new Status();
    statusWNoteInProgress.setStatusType("WN");
    statusWNoteInProgress.setCode("20");
    pdStatus.loadByUniqueIndex(trans, statusWNoteInProgress);
    statusWNotePrinted = new Status();
    statusWNotePrinted.setStatusType("WN");
    statusWNotePrinted.setCode("30");
    pdStatus.loadByUniqueIndex(trans, statusWNotePrinted);

  }
  
  /**
   * Shows a debug message, indented by one tab per level, if its level is at most the DEBUG_LEVEL property.
   * 
   * @param proxyPL
   * @param fw
   * @param level
   * @param message
   */
  protected void showDebugMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      int level, String message) {
    // Level 0 always passes, because DEBUG_LEVEL defaults to 0; higher levels need DEBUG_LEVEL
    // raised. Example: at level 2 with DEBUG_LEVEL 3 the message is prefixed with two tabs.
    if (level <= DEBUG_LEVEL) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < level; i++) {
        ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { "\t" });
      }
      if (proxyPL != null) {
        proxyPL.setMessage(builder.toString() + message);
      }
      if (fw != null) {
        try {
          // Debug output goes to the log file with priority 5; plain messages use 1, warnings 2,
          // errors 3.
          addToLog(fw, builder.toString() + message, 5);
        } catch (IOException ex) {
          // A log write failure is only logged so that progress reporting never stops the invoice
          // run.
          ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
      }
    }
  }

  protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
    if (proxyPL != null) {
      proxyPL.setMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 1);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      String message) {
    if (proxyPL != null) {
      proxyPL.setErrorMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 3);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
      String message) {
    if (proxyPL != null) {
      proxyPL.setWarningMessage(message);
    }
    if (fw != null) {
      try {
        addToLog(fw, message, 2);
      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }

  protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {
    // Priority -1 is passed when the caller gives no priority.
    addToLog(fw, message, -1);
  }

  protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
    if (logger.isInfoEnabled())
      logger.info(message);
    if (fw != null) {
      try {
        // A ServerArchipelException from the log file is swallowed; the message has still reached
        // log4j above when info logging is on.
        fw.addMessageLinePlusNewLine(message, priority);
      } catch (ServerArchipelException ex) {
      }
    }
  }

  protected void addToLogForInvoiceJob(IScheduledProcessLogFile fw, String message) throws IOException {
    if (logger.isInfoEnabled())
      logger.info(message);
    try {
      fw.addMessageLinePlusNewLine(message);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  protected void addToLogForInvoiceJob(FileWriter fw, String message) throws IOException {
    if (logger.isInfoEnabled())
      logger.info(message);
    // Lines end in CRLF whatever the platform separator is.
    fw.write(message + "\r\n");
  }

  
  /**
   * Looks up the description in the customer language, falling back to the plant language, and
   * clears the language of the description found.
   * 
   * @param poDesc
   */
  protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage) {
    // The customer language wins; the plant language is used only when the customer language has
    // no description.
    DescriptionObject dObj = poDesc.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = poDesc.getDescription(plantLanguage);
    }
    if (dObj != null) {
      // Only the language of the description found is cleared; nothing is done when neither
      // language has one.
      dObj.setLanguage(null);
    }
  }

  
  /**
   * Loads description for invoice line type.
   * 
   * @param invLineType
   */
  protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage) {
    DescriptionObject dObj = invLineType.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = invLineType.getDescription(plantLanguage);
    }
    if (dObj != null) {
      return dObj.getDescription();
    } else {
      // With no description in either language, the factory description of the line type is
      // returned.
      return invLineType.getFactoryDescription();
    }
  }

  
  /**
   * Loads full description for invoice line subtype.
   * 
   * @param invLineSubType
   */
  protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType,
      Language customerLanguage) {
    DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
    if (dObj == null) {
      dObj = invLineSubType.getDescription(plantLanguage);
    }
    if (dObj != null) {
      return dObj.getDescription();
    } else {
      // Unlike line types, subtypes fall back to an empty string, never null.
      return "";
    }
  }

  /**
   * Creates a log file
   * 
   * @param fileName
   *          the filename
   */
  protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID) {
    return createLogFileForInvoice("INVOICE", fileName, absLogProcessJobID);

  }

  /**
   * Creates a log file
   * 
   * @param fileName
   *          the filename
   */
  protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, 
      String fileName, long absLogProcessJobID) {
    // The mask is minute-precise, so a second log created in the same minute gets a mask shifted
    // one minute ahead; the static lastLogMask and synchronized keep masks distinct across calls.
    // Example: two calls at 14:05 give 20240101_14h05 and 20240101_14h06.
    Calendar cal = Calendar.getInstance();
    String logMask = sdf.format(cal.getTime());
    while (logMask.equals(lastLogMask)) {
      cal.add(Calendar.MINUTE, 1);
      logMask = sdf.format(cal.getTime());
    }
    lastLogMask = logMask;
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      // The directory is appended with no separator, unlike createLogFile, so the log folder
      // setting must end in a separator for a subfolder to result.
      folder = ABSFolders.getInstance().getLogFolder() + directory;
    } else {
      folder = "INVOICE";
    }
    String subFileName = null;
    // Only the three standard file names get the session object ID appended, which keeps parallel
    // sessions from sharing one file; subFileName keeps the bare name.
    if(fileName.equals(PROCESSING_FILE_NAME) || fileName.equals(MISSING_PRICE_FILE_NAME) || fileName.equals(NOT_PROCESSED_FILE_NAME)) {
      subFileName = fileName;
      fileName = fileName+session.getObjectID();
    }
    
    try {
      return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
      // Returns null on failure, so callers must accept a missing log file; the log methods skip a
      // null file.
      return null;
    }
  }

  /**
   * Creates a log file for an invoice job.
   */
  protected static synchronized ScheduledProcessLogFile createNewLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode,
      String fileName, String buCode, Timestamp startTimestamp, long absLogProcessJob_ID) {
    // The mask comes from the job start timestamp, not the clock, so every log of one job shares
    // its mask and folder; lastLogMask is neither read nor updated here.
    String logMask = sdf.format(startTimestamp);
    // The job-wide "Summary" log leaves out the business unit code; the other logs include it so
    // each unit gets its own file.
    if (fileName.equals("Summary")) {
      fileName = jobCode + "_" + logMask + "_" + fileName;
    } else {
      fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName;
    }
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      // Each job run gets its own folder named job code plus start mask under the given job log
      // directory.
      folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
    } else {
      // With no log folder configured, logs go to the relative folder "INVOICE" whatever directory
      // was requested.
      folder = "INVOICE";
    }
    try {
      return new ScheduledProcessLogFile(fileName, null, absLogProcessJob_ID, settingLogDestination, folder);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
      return null;
    }
  }
  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFile(String fileName) {
    return createLogFile("INVOICE", fileName);
  }

  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFile(String directory, String fileName) {
    Calendar cal = Calendar.getInstance();
    String logMask = sdf.format(cal.getTime());
    while (logMask.equals(lastLogMask)) {
      cal.add(Calendar.MINUTE, 1);
      logMask = sdf.format(cal.getTime());
    }
    lastLogMask = logMask;
    // Example: name "Errors" at mask 20240101_14h05 gives Errors_20240101_14h05.log.
    fileName = fileName + "_" + logMask + ".log";
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directory;
    } else {
      folder = "INVOICE";
    }
    // The folder is created before the File is returned; the file itself is not created.
    HelperTools.makeFolder(folder);
    return new File(folder, fileName);
  }

  /**
   * Creates a file you can write a log to
   * 
   * @param fileName
   *          the filename
   */
  protected static synchronized File createLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode,
      String fileName, String buCode, Timestamp startTimestamp) {
    String logMask = sdf.format(startTimestamp);
    if (fileName.equals("Summary")) {
      fileName = jobCode + "_" + logMask + "_" + fileName + ".log";
    } else {
      fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName + ".log";
    }
    String folder = null;
    if (ABSFolders.getInstance().getLogFolder().length() > 0) {
      folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
    } else {
      folder = "INVOICE";
    }
    HelperTools.makeFolder(folder);
    return new File(folder, fileName);
  }

  /**
   * Initializes the delegates
   * 
   * @throws ServerArchipelException
   */
  protected void initializeDelegates() throws ServerArchipelException {
    deliverySchemeProcedures = new DeliverySchemeProcedures();
    pdPrices = new PricesPDHelper();
    sqProcessHelper = new SQProcessHelper();
    // Needs pdProductListPerCustomer to be set before this call.
    specialSizeDefinition = new SizeDefinition(pdProductListPerCustomer.getSpecialSizeID());
    try {
      // Each module or setting lookup falls back to false on any exception, so a failing lookup
      // turns the feature off instead of stopping initialization.
      hasInvoicePerActivity = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
    } catch (Exception e) {
      hasInvoicePerActivity = false;
    }
    try {
      freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(
          session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGEINCPLPERDATE");
    } catch (Exception e) {
      freeOfChargeInCplPerDate = false;
    }
    try {
      hasModuleOutScanNoDelivery = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY");
    } catch (Exception e) {
      hasModuleOutScanNoDelivery = false;
    }
    try {
      isCustomerEUT = AppServer.getInstance().getDatabaseCode().equals("EUT");
    } catch (Exception e) {
      isCustomerEUT = false;
    }
    try {
      // Subtype descriptions are loaded for line types 11, 19 and 25; on failure the table stays
      // null, so readers must check for null.
      invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(
          11, 19, 25, null);
    } catch (Exception e) {
      invoiceLineSubtypeDescriptionHS = null;
    }

    try {
      hasLossForPool = AppServer.getInstance().hasModule(
          session.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
    } catch (Exception e) {
      hasLossForPool = false;
    }
  }

  /**
   * Orders product list entries: specific size definitions before '*', then by charge excess.
   * 
   */
  protected static class MyPLPCComparator implements Comparator {
    /**
     * Compares the given instances
     * 
     * @param o1
     *          the first instance
     * @param o2
     *          the second instance
     */
    public int compare(Object o1, Object o2) {
      ProductListPerCustomer plpc1 = (ProductListPerCustomer) o1;
      ProductListPerCustomer plpc2 = (ProductListPerCustomer) o2;
      /* Specific size definitions sort before '*'. */
      if (!plpc1.getSizeDefinition().getCode().equals("*")
          && plpc2.getSizeDefinition().getCode().equals("*")) {
        return -1;
      }
      if (plpc1.getSizeDefinition().getCode().equals("*")
          && !plpc2.getSizeDefinition().getCode().equals("*")) {
        return 1;
      }
      return compare(plpc1.getChargeExcess(), plpc2.getChargeExcess());
    }

    /**
     * The final else cannot be reached for ints; it only completes the branches.
     */
    public int compare(int v1, int v2) {
      if (v1 == v2) {
        return 0;
      } else if (v1 < v2) {
        return -1;
      } else if (v1 > v2) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Orders special charges so that charges not depending on the invoice amount come first, since
   * amount-based charges come after; within each group the order is by code.
   */
  public static class MySpecialChargeComparator implements Comparator {

    protected SpecialCharge spChargeAppliedToSpecialCharge;

    public MySpecialChargeComparator(SpecialCharge spChargeAppliedToSpecialCharge) {
      this.spChargeAppliedToSpecialCharge = spChargeAppliedToSpecialCharge;
    }

    /**
     * Compares the given instances
     * 
     * @param o1
     *          the first instance
     * @param o2
     *          the second instance
     */
    public int compare(Object o1, Object o2) {
      SpecialCharge specialCharge1 = (SpecialCharge) o1;
      SpecialCharge specialCharge2 = (SpecialCharge) o2;
      if (specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount()) {
        return specialCharge1.getCode().compareTo(specialCharge2.getCode());
      } else if (!specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount()) {
        return -1;
      } else if (specialCharge1.dependsOnInvoiceAmount() && !specialCharge2.dependsOnInvoiceAmount()) {
        return 1;
      } else {
        // Among charges not based on the amount, the one named in the constructor is put last,
        // after those it may be applied to; null turns this off.
        if (spChargeAppliedToSpecialCharge != null) {
          if (specialCharge2.equals(spChargeAppliedToSpecialCharge)) {
            return -1;
          } else if (specialCharge1.equals(spChargeAppliedToSpecialCharge)) {
            return 1;
          }
        }
        return specialCharge1.getCode().compareTo(specialCharge2.getCode());
      }
    }
  }

  protected static class YearWeek {
    int year;
    int week;

    YearWeek(Date date) {
      // Year and week come from ABSUtil for the same date; the lookup runs twice.
      this(ABSUtil.getYearWeekNumber(date)[0], ABSUtil.getYearWeekNumber(date)[1]);
    }

    YearWeek(int year, int week) {
      this.year = year;
      this.week = week;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof YearWeek)) {
        return false;
      } else {
        YearWeek yw = (YearWeek) obj;
        return this.year == yw.year && this.week == yw.week;
      }
    }

    public int hashCode() {
      // year*100+week maps distinct pairs to distinct hashes as long as week is below 100.
      // Example: year 2024 week 7 gives 202407.
      return this.year * 100 + this.week;
    }

  }
  
  protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes) {
    HashSet deliveryDates = null;
    if (deliveryNotes == null || deliveryNotes.size() < 1) {
      // Returns null, not an empty set, for no notes; it is also null when every note is free of
      // charge, so callers must check for null.
      return deliveryDates;
    }
    Iterator itDNotes = deliveryNotes.iterator();
    while (itDNotes.hasNext()) {
      PackingNote pn = (PackingNote) itDNotes.next();
      if (pn.getFreeOfChargeReason() != null) {
        /* Transaction which is not supposed to be invoiced. */
        continue;
      }
      if (deliveryDates == null) {
        deliveryDates = new HashSet();
      }
      // The set drops duplicate dates, so several notes on one date count once.
      deliveryDates.add(pn.getDeliveryDate());
    }
    return deliveryDates;
  }



  
}
