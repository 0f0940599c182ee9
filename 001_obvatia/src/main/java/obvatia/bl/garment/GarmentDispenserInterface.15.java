package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {
    private Charset asciiCharset;
    private String charsetName;

    /**
     * Returns true when the code is null or empty, without consulting the grade list. Otherwise
     * the first grade whose code matches decides; if none matches, an exception is thrown rather
     * than a default being assumed.
     */
    public boolean isGradeNew(String code, ArrayList grades) throws Exception {
        if (code == null || code.equals(""))
            return true;

        Iterator it = grades.iterator();
        while (it.hasNext()) {
            QualityGrade qg = (QualityGrade)it.next();
            if (qg.getCode().equals(code))
                return qg.isNewGarment();
        }
        throw new Exception(res.getString("No_grade_found"));
    }

    private boolean deleteWearerForGD(Transaction trans, String transaction, Object personalNumber, long customerID,
                                      boolean isImportWearerTrans, ScheduledProcessLogFile log, int crtLine, String importLine,
                                      int userWearerIDField) throws IOException, ServerArchipelException {
        // Deleting a wearer is only permitted by the wearer-import transaction; for any other
        // caller the line is logged as an error and nothing is touched.
        if (!isImportWearerTrans) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
            return false;
        }

        long newWearerID = -1;
        try {
            // A userWearerIDField of 0 means the personal number is matched against WEARERNUMBER
            // and must be a Long; any other value matches CUSTOMEREMPLOYEENUMBER and needs a
            // String. A mismatched type fails with a ClassCastException, which is not caught here.
            if (userWearerIDField == 0)
                newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "WEARERNUMBER", (Long)personalNumber);
            else
                newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customerID, "CUSTOMEREMPLOYEENUMBER", (String)personalNumber);
        }
        catch (ExhaustedResultSetException erse) {
            newWearerID = -1;
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
            return false;
        }

        // has the wearer an employment with a garment dispenser?
        long weID = -1;
        // Only an employment tied to a garment dispenser is considered; an id of zero or below
        // means there is none, so the wearer is left in place.
        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
        if (weID <= 0) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
            return false;
        }

        // verificare ca nu are articole predate (circ / de serie)
        if (pdWearer.hasWearerInvetoriesInCirc(trans, newWearerID, weID)) {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
            return false;
        }

        // check that no wearer inventory has outstanding work orders
        ArrayList inventories = null;
        // Scanning stops at the first inventory with outstanding work orders, because one such
        // inventory is enough to refuse the delete.
        inventories = pdWearerInventory.getInfoWearerInventory(trans, weID);
        if (inventories != null) {
            if (inventories.size() > 0) {
                Iterator it = inventories.iterator();
                boolean found = false;
                WearerInventory wi;
                while (it.hasNext() && !found) {
                    wi = (WearerInventory) it.next();
                    found = wearerHasOutstandingWorkorders(trans, weID, wi);
                }
                if (found) {
                    writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
                    return false;
                }
            }
        }

        // all checks passed, now delete the wearer employment and the wearer
        try {
            // When the delete fails, the whole transaction is rolled back, including earlier work
            // done in it, and the line is reported as rejected.
            garmentService.deleteWearerEmploymentAndWearer(trans, weID, true);
        } catch (ServerArchipelException ex) {
            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
            trans.rollback();
            return false;
        }
        // The line still counts as imported if other employments remain; the trailing true flags
        // the message differently from the rejections above.
        if (pdWearerEmployment.getNumberOfEmployments(trans, newWearerID) != 0)
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);

        // The wearer is reloaded after the delete so the garment budget check runs against its
        // current state, marked with an inactive change date.
        Wearer wearer = new Wearer(newWearerID);
        pdWearer.load(wearer);
        wearer.setChangeDateInactive(true);
        pdWearer.checkGarmentBudgetTransaction(trans, wearer, -1);

        return true;
    }

    /**
     * Writes a log under the UpdateGarmentDispenser subfolder of the log folder. Any file with the
     * same name is overwritten, and each write is flushed at once.
     */
    private class MyLogFile {
        OutputStreamWriter log;

        public MyLogFile(String fileName) throws Exception {
            String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "UpdateGarmentDispenser";
            File dir = new File(path);
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                // mkdir creates only the last folder, so the configured log folder itself must
                // already exist.
                folderCreated = dir.mkdir();

                if (!folderCreated)
                    throw new Exception("Error creating folder!");
            }

            path = dir.getPath();
            // create log file
            log = new OutputStreamWriter(new FileOutputStream(path+File.separatorChar+fileName+".log", false));
            log.write(res.getString("msgProcess_started_on")+" "+(new java.util.Date()));
            log.write("\r\n");
            log.flush();
        }

        public MyLogFile(String fileName, String firstLine) throws Exception {
            String path = ABSFolders.getInstance().getLogFolder()+File.separatorChar+"UpdateGarmentDispenser";
            File dir = new File(path);
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                folderCreated = dir.mkdir();

                if (!folderCreated)
                    throw new Exception("Error creating folder!");
            }

            path = dir.getPath();
            // create log file
            log = new OutputStreamWriter(new FileOutputStream(path+File.separatorChar+fileName+".log", false), asciiCharset);
            log.write("*");
            log.write("\r\n");
            log.write(firstLine);
            log.write("\r\n");
            log.write(res.getString("msgStartedAt")+" "+(new java.util.Date()));
            log.write("\r\n");
            log.flush();
        }

        public void write(String s) throws IOException {
            log.write(s);
            log.write("\r\n");
            log.flush();
        }

        public void close() throws IOException {
            log.close();
        }

        public OutputStreamWriter getLogFile() {
            return log;
        }
    }

    private GarmentService garmentService;
    private Session session;

    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDWearer pdWearer;
    private IPDWearerInventory pdWearerInventory;
    private IPDStatus pdStatus;

    ABSResourceBundle res;
    private Stay stayClean;
    private Stay stayIssue;
    private Stay staySoil;
    private Stay stayOutOfGD;
    private TransactionType transactionTypeClean;
    private TransactionType transactionTypeIssue;
    private TransactionType transactionTypeSoil;
    private TransactionType transactionTypeOutOfGD;
    private ArrayList scanStatuses = null;
    private Plant processPlant = null;
    private ScanProcedures scanProcedures;

    String dirPath = null;

    /**
     * Caches the statuses selected by the type condition for scan processing. It always returns an
     * empty string, which callers treat as success.
     */
    private String initScanningData(Transaction trans, PlantProcess plantprocess) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);

        scanStatuses = pdStatus.getCollection(sc);
        return "";
    }

    /**
     * Runs the garment dispenser import for every configured customer, then the shared
     * Walk'n'Closet and Unimat imports. Errors are logged rather than thrown. The charset and the
     * stay and transaction-type fields set here are used by the helpers during this run.
     */
    public void importFromGarmentDispenser(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;

        ScheduledProcessLogFile log = null;
        String errorMsg = "";
        try {
            int chset = 0;
            try {
                // If the EXPORTCHARSET setting cannot be read, the code falls back to 0 and uses
                // whatever charset ABSUtil maps that value to.
                chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
                chset = 0;
            }
            charsetName = ABSUtil.getCharsetForSystemSetting(chset);
            asciiCharset = Charset.forName(charsetName);

            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                // Log destination: with no job the value stays 1, a job that also writes to file
                // gives 2, and any other job gives 0.
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
            log = new ScheduledProcessLogFile("ImportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination, dirPath);
            log.addMessageLinePlusNewLine(res.getString("msgUpdateLogImpGD"));

            String path;
            File file = null;

            scanProcedures = new ScanProcedures(session, plantprocess, trans);

            boolean isExportSecondary = false;
            boolean hasKuaAdvanced = false;

            // stays and transaction types used by the import
            stayClean = new Stay(AppServer.getInstance().getStayID(1, 22, session.getLocale())); // Type = 1; IDCode = 22
            stayIssue = new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale()));// Type = 1; IDCode = 23
            staySoil = new Stay(AppServer.getInstance().getStayID(1, 25, session.getLocale())); // Type = 1; IDCode = 25
            stayOutOfGD = new Stay(AppServer.getInstance().getStayID(1, 24, session.getLocale())); // Type = 1; IDCode = 24
            transactionTypeClean = new TransactionType(AppServer.getInstance().getTransactionTypeID("70", session.getLocale()));
            transactionTypeIssue = new TransactionType(AppServer.getInstance().getTransactionTypeID("71", session.getLocale()));
            transactionTypeSoil = new TransactionType(AppServer.getInstance().getTransactionTypeID("73", session.getLocale()));
            transactionTypeOutOfGD = new TransactionType(AppServer.getInstance().getTransactionTypeID("72", session.getLocale()));

            // errorMsg is set before each lookup so that, when an exception occurs, the catch
            // block logs which setting was missing.
            errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
            path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO") + File.separatorChar;

            errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
            isExportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");

            // hasModule returning 0 means the module is present.
            hasKuaAdvanced = ServerMgr.getInstance().hasModule(plantprocess.getPlant().getCode(), "KUAADVANCED") == 0 ? true : false;
            if (hasKuaAdvanced) {
                errorMsg = this.initScanningData(trans, plantprocess);
                if (!errorMsg.equals("")) {
                    throw new Exception(errorMsg);
                }
            }

            this.processPlant = plantprocess.getPlant();

            file = new File(path);
            // A missing transfer folder ends the run after logging. The finally block still closes
            // the log.
            if (!file.isDirectory()) {
                errorMsg = res.getString("msgFolder") + " " + path + " " + res.getString("msgnot_defined_");
                log.addMessageLinePlusNewLine(errorMsg, 3);
                return;
            }

            ArrayList customers = pdCustomerGarmentDispenser.getCustomersForImportingGarmentDispenser(trans);
            if (customers==null|| customers.size()==0)
                customers = new ArrayList();

            boolean existsUnimatImport = false;
            boolean existWalkNClosetCGD = false;
            Iterator it = customers.iterator();
            while(it.hasNext()) {
                Customer c = (Customer)it.next();
                // This per-customer value overwrites the setting read above. The Walk'n'Closet and
                // Unimat imports after the loop therefore receive the last customer's value, or
                // the setting itself if there were no customers.
                isExportSecondary = pdGarmentDispenser.hasGarmentDispenserForSecondaryID(trans, c.getID());
                importGDForCustomer(trans, log, path, c, isExportSecondary, hasKuaAdvanced, plantprocess);
                int interfacetType = pdCustomerGarmentDispenser.getCGDInterfaceType(trans, c.getID());
                // Interface types 3 and 4 share a single Unimat import, and type 6 a single
                // Walk'n'Closet import. Each runs once after the loop, however many customers use
                // it.
                if (interfacetType == 3 || interfacetType == 4)
                    existsUnimatImport = true;
                if (interfacetType == 6)
                    existWalkNClosetCGD = true;
            }
            if (existWalkNClosetCGD)
                importGDForWalkNCloset(trans, log, path, isExportSecondary, plantprocess);

            if (existsUnimatImport) {
                // G1 and G2 are separate subfolders under the transfer path, each holding its own
                // UPLOAD folder.
                importGDForUnimat(trans, log, path, isExportSecondary, hasKuaAdvanced, plantprocess, "G1");
                importGDForUnimat(trans, log, path, isExportSecondary, hasKuaAdvanced, plantprocess, "G2");
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            log.addMessageLinePlusNewLine(errorMsg, 3);
        } finally {
            // The asterisk is written before the null check, so if the log could not be created,
            // this line throws instead of ending the log.
            log.addMessageLinePlusNewLine("*");
            if (log!=null) {
                log.end(true);
            }
            SessionCache.setSessionVariable(ScanMgr.class,"plantProcess",null);
            // Clears the plant process cached for this run so a later session does not reuse it.
            scanProcedures.setPlantProcess(null);
        }
    }

    /**
     * Imports IMP_UNI.txt from <path><sIntType>/UPLOAD, then moves it to Processed under a
     * timestamped name, e.g. IMP_UNI_<timestamp>.txt. A missing folder or file is only logged.
     */
    protected void importGDForUnimat(Transaction trans, ScheduledProcessLogFile log, String innitialPath, boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess, String sIntType) throws Exception {
        ArrayList pairImportedAndErrors;
        String errorMsg = "";
        File file = null;
        String path = null;
        boolean findFile = false;

        try {
            path = innitialPath+sIntType+File.separatorChar+"UPLOAD";
            file = new File(path);
            File renamedFile = null;

            if ( !file.exists() || !file.isDirectory() ) {
                log.addMessageLinePlusNewLine(res.getString("msgWrongDir")+" "+path+"."+res.getString("msgNoFilesReceived"));
                return;
            }

            // make sure the folder for processed files exists
            File processedDir = new File(innitialPath+sIntType+File.separatorChar+"Processed");
            boolean folderCreated = false;
            // Processed is created as a single folder, so this needs the sIntType folder to
            // already exist, which it does once UPLOAD was found.
            if (!processedDir.exists() || !processedDir.isDirectory()) {
                folderCreated = processedDir.mkdir();
                if (!folderCreated)
                    throw new Exception("Failed to create dir!");
            }

            long noOfImportedLines = 0;
            long noOfErrors = 0;
            long noOfImportedLinesPerFile = 0;
            String fileName = "IMP_UNI.txt";

            file = new File(path+File.separatorChar+fileName);
        if ( !file.exists() )
        {
                log.addMessageLinePlusNewLine(res.getString("msgFile")+" "+path+File.separatorChar+fileName);
            return;
        }

            log.addMessageLinePlusNewLine(res.getString("msgImport")+" "+path+File.separatorChar+fileName);

            pairImportedAndErrors = importGDUnimatInformation(trans, log, path+File.separatorChar+fileName, isExportSecondary, null, null, hasKuaAdvanced);

            // all records of the file have been read, so it is moved to the processed folder below

            noOfImportedLinesPerFile = 0;
            if (pairImportedAndErrors != null) {
                // The result list holds the imported count, the rejected count and the read count
                // at indexes 0, 1 and 2, stored as Integers.
                noOfImportedLinesPerFile = ((Integer)pairImportedAndErrors.get(0)).intValue();
                noOfImportedLines += noOfImportedLinesPerFile;
                noOfErrors += ((Integer)pairImportedAndErrors.get(1)).intValue();
                int noErrorsPerFile = ((Integer)pairImportedAndErrors.get(1)).intValue();
                int noReaded = ((Integer)pairImportedAndErrors.get(2)).intValue();

                log.addMessageLineOnlyInASCIIfile("");
                log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " " +res.getString("lines_readed"));
                log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile) + " " +res.getString("lines_imported"));
                log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " +res.getString("lines_rejected"));
                log.addMessageLineOnlyInASCIIfile("");
            }

            // The file is moved even when some lines were rejected. A failed move is only logged,
            // so the same file would be imported again on the next run.
            try {
                renamedFile = new File(innitialPath+sIntType+File.separatorChar+"Processed"+File.separatorChar+fileName.substring(0, fileName.lastIndexOf("."))+"_"+(ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())))+".txt");

                errorMsg = res.getString("msgUnableToMove")+" "+fileName+" "+res.getString("msgToDir")+" "+"Processed";

                boolean removedFile = false;
                // An existing target with the same timestamped name is removed first, because
                // renameTo may fail when the target exists.
                if (renamedFile != null && renamedFile.exists()) {
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        throw new Exception("Error deleting file!");
                    }
                }
                boolean renamingFile = false;
                renamingFile = file.renameTo(renamedFile);
                if (!renamingFile) {
                    throw new Exception("Error renaming file!");
                }
                log.addMessageLinePlusNewLine(res.getString("Original_file_is_")+" "+renamedFile);
            } catch (Exception e) {
                // just log the error
                log.addMessageLinePlusNewLine(errorMsg, 3);
            }

        } catch (Exception e) {
            // Failures outside the move, such as being unable to create Processed, roll back the
            // caller's transaction.
            log.addMessageLinePlusNewLine(errorMsg, 3);
            ExceptionHandlerServer.handle(e);
            trans.rollback();
        } finally {
            log.addMessageLineOnlyInASCIIfile(" ");
        }
    }
}
