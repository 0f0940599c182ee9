/*
 * Batch-emails PDF documents of one report type for a plant. A run first checks the mail settings
 * and the export directory, then loads the single email setting for the plant and document type.
 * It then fetches entities through the abstract subclass hooks and, for each one, finds or
 * regenerates its PDF and sends it, either alone or packed per customer and contact person into
 * one zip when grouping is on. Each successful send is recorded through updateEmailStatusToSent
 * and committed on the shared Transaction. All progress and errors go to a log file created at the
 * start of each run, and an optional PlantProcess receives a status code.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Sends delivery notes, consignment notes, onsite scan lists or container usage reports by email,
 * optionally grouped per customer and contact person into one zip file.
 */
public abstract class SendReportsByEmail extends MethodObject
{
    private static final String SPACE = " ";

    /**
     * Values for reportType; they select the file base names, the document type code used to find
     * the email setting, the log file name and the translated document names.
     */
    public static final int REPORTTYPE_DELIVERYNOTE = 1;
    public static final int REPORTTYPE_CONSIGNMENTNOTE = 2;
    public static final int REPORTTYPE_ONSITESCANLIST = 3;
    public static final int REPORTTYPE_CONTAINERUSAGE = 4;

    /**
     * Base names that getFileName combines into exportPath/folder/base[_number].pdf.
     * CorrectionTicket replaces DeliveryNote when the entity origin is 3, and OrderForm names an
     * extra consignment-note attachment. The export methods also append ".rpt" to some of them to
     * pick the report to run.
     */
    private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
    private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";
    private static final String REPORTFILENAME_CONSIGNMENTNOTE = "ConsignmentNote";
    private static final String REPORTFILENAME_ONSITESOILSCANLIST = "ReportOnsiteSoilScan";
    private static final String REPORTFILENAME_ORDERFORM = "OrderForm";
    private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";

    /**
     * Loaded at the start of each run in the session locale, and every user-facing message comes
     * from it. getTranslatedDocumentName, writeFooter and the send helpers therefore only work
     * after that point.
     */
    private ABSResourceBundle res;

    /**
     * Fixed at construction; every switch in this class branches on it.
     */
    private int reportType;
    private Session session;

    /**
     * Created by createLogFile at the start of each run; write logs through it without checking
     * for null, so it must exist before any message is written.
     */
    ScheduledProcessLogFile log;

    /**
     * When true, entities are sorted and sent as one email per customer and contact-person run
     * instead of one email per entity. The main loop reads it at sort time and for each entity, so
     * set it before starting a run.
     */
    private boolean grouppingUsed;

    /**
     * Data-access objects for email settings, packing notes, report parameters, languages, stops
     * and route controls. This class only reads these fields, so they must hold instances before a
     * run or their first use throws.
     */
    private IPDEmailSetting pdEmailSetting;
    private IPDPackingNote pdPackingNote;
    private IPDReportParam pdReportParam;
    private IPDLanguage pdLanguage;
    private IPDStop pdStop;
    private IPDRouteControl pdRouteControl;

    /**
     * Created anew for each run once there is data to send; sendOneEmail reapplies the SMTP
     * settings to it before every message.
     */
    private MailSender mailSender = null;

    /**
     * Set only by the PlantProcess overload. When non-null, it receives status 3 on configuration
     * failures and status 3 or 6 after a run with errors. Because it is a field, it stays set for
     * later calls on the same instance.
     */
    private PlantProcess plantProcess;

    protected HelperService helperService;
    // ---------------------------------------------------------------------------------------------------------------------
    public SendReportsByEmail(Session session, int reportType)
    {
        this.session = session;
        this.reportType = reportType;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    protected abstract ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception;

    // ---------------------------------------------------------------------------------------------------------------------
    protected abstract ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception;

    // ---------------------------------------------------------------------------------------------------------------------
    protected abstract void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception;

    // ---------------------------------------------------------------------------------------------------------------------
    protected void createLogFile(long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException
    {
        // Names the log by report type through getLogFileName and stamps it with the current time.
        // The destination is 1 by default, or 2 or 0 depending on the job's write-also-in-file
        // flag.
        log = new ScheduledProcessLogFile(getLogFileName(), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public void sendReportsByEmail(Transaction trans, PlantProcess plantProcess, AbsLogProcessJob absLogProcessJob) throws Exception
    {
        // Remembers the process so the run can report a status on it, then delegates with the
        // process's plant.
        this.plantProcess = plantProcess;
        sendReportsByEmail(trans, plantProcess.getPlant(), absLogProcessJob);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public void sendReportsByEmail(Transaction trans, Plant plant, AbsLogProcessJob absLogProcessJob) throws Exception
    {
        // Plant-wide run: a null ID list makes the main overload load its data through
        // getDataToProcess.
        sendReportsByEmail(trans, plant, absLogProcessJob, null);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private String getFileName(String pdfExportPath, POEmailEntity entity)
    {
        // Builds the expected PDF path in two steps: first the base name by report type, then the
        // folder and suffix. Example: a delivery note for customer 1042, note 77, origin not 3,
        // under path /exp gives /exp/1042/DeliveryNote_77.pdf. An unknown report type matches
        // neither switch and returns null.
        String fileName = null;
        switch(reportType)
        {
            case REPORTTYPE_DELIVERYNOTE:
                // Origin 3 selects the correction-ticket name, matching the report that
                // exportDeliveryNote runs for the same origin.
                if(entity.getPnOrigin() == 3)
                {
                    fileName = REPORTFILENAME_CORRECTIONTICKET;
                }
                else
                {
                    fileName = REPORTFILENAME_DELIVERYNOTE;
                }
                break;

            case REPORTTYPE_CONSIGNMENTNOTE:
                fileName = REPORTFILENAME_CONSIGNMENTNOTE;
                break;

            case REPORTTYPE_ONSITESCANLIST:
                fileName = REPORTFILENAME_ONSITESOILSCANLIST;
                break;

            case REPORTTYPE_CONTAINERUSAGE:
                fileName = REPORTFILENAME_CONTAINERUSAGE;
                break;
        }

        switch(reportType)
        {
            case REPORTTYPE_DELIVERYNOTE:
            case REPORTTYPE_CONSIGNMENTNOTE:
                fileName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName + "_" + entity.getNoteNumber() + ".pdf";
                break;
            case REPORTTYPE_ONSITESCANLIST:
                // Onsite scan lists use one fixed file name per customer folder, with no number
                // suffix.
                fileName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName + ".pdf";
                break;
            case REPORTTYPE_CONTAINERUSAGE:
                // Container usage files sit under the route control ID folder instead of the
                // customer number and carry the entity ID. Example: route control 5 and ID 9 give
                // /exp/5/ReportContainerUsage_9.pdf.
                fileName = pdfExportPath + File.separator + entity.getRouteControlID() + File.separator + fileName + "_" + entity.getID() + ".pdf";
                break;
        }

        return fileName;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public void sendReportsByEmail(Transaction trans, Plant plant, AbsLogProcessJob absLogProcessJob, ArrayList persistentObjectId) throws Exception
    {
        // Defaults used when no log job is passed: job ID -1 and destination 1.
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;

        String msg = null;
        // Counters that writeFooter prints and that drive the final plant process status. Each
        // entity that finishes its loop pass adds one to read and one to either processed or
        // errors.
        int noOfLinesRead = 0;
        int noOfLinesProcessed = 0;
        int noOfErrors = 0;
        try
        {
            // The bundle must be loaded first, because every later message, including the stop
            // notice built just below, is taken from it.
            res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
            if(absLogProcessJob != null)
            {
                absLogProcessJobID = absLogProcessJob.getID();
                // The write-also-in-file flag maps to destination 2; otherwise the destination is
                // 0.
                systemSettingLogDestination = (absLogProcessJob.isWriteAlsoInFile() ? 2 : 0);
            }

            createLogFile(absLogProcessJobID, systemSettingLogDestination);

            // Suffix added to every configuration error, telling that the run stops; it is built
            // once with the plural document name.
            String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("msgProcessWillBeStopped2");

            int mailPort = 0;

            try
            {
                // A mail API version mismatch stops the run before any mail setting is read, with
                // process status 3.
                AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
            }
            catch(Exception e)
            {
                msg = res.getString("Invalid_module") + " " + "ABSMailAPI.jar" + " " + res.getString("have_been_found") + " " + AppServer.getInstance().getServerVersion() + ".";
                writeError(msg + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            try
            {
                // Each mail setting is read defensively: a lookup exception is only logged and
                // becomes the empty value. The check after it then reports the missing setting,
                // sets status 3 and returns.
                mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailPort = 0;
            }
            // Port 0 covers both an unset value and a failed lookup.
            if(mailPort == 0)
            {
                writeError(res.getString("msgNoMailPort") + " " + "MAILPORT" + "." + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String mailUserName = null;
            try
            {
                mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserName = null;
            }
            // A null user name, or the literal "user" ignoring case, counts as not configured.
            if(mailUserName == null || "user".equalsIgnoreCase(mailUserName))
            {
                writeError(res.getString("msgNoMailUserName") + " " + "MAILUSERNAME" + "." + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String mailUserPass = null;
            try
            {
                mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserPass = null;
            }
            // A null password, or the literal "-" ignoring case, counts as not configured.
            if(mailUserPass == null || "-".equalsIgnoreCase(mailUserPass))
            {
                writeError(res.getString("msgNoMailPassword") + " " + "MAILUSERPASSWORD" + "." + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String smtpServerName = null;
            try
            {
                smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                smtpServerName = null;
            }
            // A null server name, or the literal compared here ignoring case, counts as not
            // configured.
            if(smtpServerName == null || "mail.com".equalsIgnoreCase(smtpServerName))
            {
                writeError(res.getString("msgNoSmtpServerName") + " " + "SMTPSERVERNAME" + "." + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String pdfExportPath = null;
            // Container usage reports export to their own directory setting; all other report
            // types share PDFEXPORTPATH. The chosen setting name is also quoted in the error
            // message.
            String ssNameForPdfExportPath = (reportType == REPORTTYPE_CONTAINERUSAGE ? "EXPORTDIRCNTUSAGERPT" : "PDFEXPORTPATH");
            try
            {
                pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, ssNameForPdfExportPath);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                pdfExportPath = null;
            }
            // The path must name an existing directory; a missing setting leaves folderExists
            // false and stops the run.
            boolean folderExists = false;
            if(pdfExportPath != null)
            {
                File f = new File(pdfExportPath);
                folderExists = (f.exists() && f.isDirectory());
            }

            if(!folderExists)
            {
                writeError(res.getString("msgInvalidPdfExportPath1") + " " + ssNameForPdfExportPath + " " + res.getString("msgInvalidPdfExportPath2") + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }

            // Document type code used to select the email setting; when it is 9, each entity must
            // also have allowEmail set. An unknown report type keeps 0.
            int docType = 0;
            switch(reportType)
            {
                case REPORTTYPE_DELIVERYNOTE:
                case REPORTTYPE_CONSIGNMENTNOTE:
                    docType = 9;
                    break;
                case REPORTTYPE_ONSITESCANLIST:
                    docType = 13;
                    break;
                case REPORTTYPE_CONTAINERUSAGE:
                    docType = 20;
                    break;
            }

            // Exactly one email setting must match this plant and document type; zero or several
            // stop the run, and the error quotes the type code and plant code.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("PLANT_ID", 1, (Object)(plant.getID()), 9);
            sc.addCondition("documentType", 1, (Object)(docType), 9);
            ArrayList alEmailSettings = pdEmailSetting.getCollection(trans, sc);
            if(alEmailSettings == null || alEmailSettings.size() != 1)
            {
                writeError(res.getString("msgNoEmailSettings1") + " " + docType + " " + res.getString("msgNoEmailSettings2") + " " + plant.getCode() + "." + " " + msgProcessWillBeStopped);
                if(plantProcess != null)
                {
                    plantProcess.setStatus(3);
                }
                return;
            }
            EmailSetting emailSetting = (EmailSetting)alEmailSettings.get(0);

            ArrayList<POEmailEntity> data = null;
            // A null ID list queries by plant; otherwise the subclass loads only the given IDs.
            if(persistentObjectId == null)
            {
                data = getDataToProcess(trans, plant.getID());
            }
            else
            {
                data = getDataToProcessFromClient(trans, persistentObjectId);
            }
            // No data is not an error: a plain message is written, no footer follows, and the
            // plant process status is left unchanged.
            if(data == null || data.size() == 0)
            {
                msg = res.getString("No") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("nothingFound");
                writeMsg(msg);
                return;
            }

            boolean debug = false;
            try
            {
                // Any non-zero DEBUG_LEVEL turns on mail debugging; a failed lookup keeps it off.
                debug = (AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            mailSender = new MailSender();
            mailSender.setDebug(debug);

            // Only runs without an ID list test the report server, and a failed test is logged as
            // an error without stopping the run.
            if(persistentObjectId == null)
            {
                SendReportsFromServer sendReportsFromServer = new SendReportsFromServer(session, pdfExportPath, 0);
                boolean connectionOk = sendReportsFromServer.testConnection();
                if(!connectionOk)
                {
                    msg = res.getString("msgNoReportServerFound");
                    writeError(msg);
                }
            }

            POEmailEntity entity = null;
            String fileName = null;
            String orderFormName = null;

            File pdfFile = null;
            File pdfOrderForm = null;

            // Validated mail settings and export path, bundled once for sendOneEmail and
            // sendOneGrouppedEmail.
            EmailFixedInfo emailFixedInfo = new EmailFixedInfo(smtpServerName, mailPort, mailUserName, mailUserPass, pdfExportPath);

            boolean ok;
            // -999 marks that no group has started yet, for both customer and contact person.
            long prevCustomerNumber = -999;
            long prevContactPersonNumber = -999;

            // Entities collected for the current customer and contact-person run in grouped mode.
            ArrayList<POEmailEntity> entitiesToZip = new ArrayList<POEmailEntity>();

            if(grouppingUsed)
            {
                // Sorting by customer and then by contact person puts each recipient's entities
                // next to each other, which the run-splitting logic further down depends on.
                Collections.sort(data, new MyEntityComparator());
            }

            Iterator<POEmailEntity> it = data.iterator();
            while(it.hasNext())
            {
                entity = it.next();
                noOfLinesRead++;

                fileName = getFileName(pdfExportPath, entity);
                String hasNotBeenSentMessage = "";
                // Only delivery and consignment notes get a per-note "has not been sent" suffix;
                // for other types it stays empty.
                switch(reportType)
                {
                    case REPORTTYPE_DELIVERYNOTE:
                    case REPORTTYPE_CONSIGNMENTNOTE:
                        hasNotBeenSentMessage = getTranslatedDocumentName(false, entity.getPnOrigin()) + SPACE + res.getString("withNumber") + SPACE + entity.getNoteNumber() + SPACE + res.getString("hasNotBeenSent");
                        break;
                }

                ok = true;

                pdfFile = new File(fileName);
                String fName = pdfFile.getName();

                if(ok)
                {
                    // A delivery note whose PDF is missing or unreadable is generated now from the
                    // loaded packing note; the existence check below decides whether the entity
                    // goes on.
                    if(reportType == REPORTTYPE_DELIVERYNOTE && (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead()))
                    {
                        PackingNote pn = new PackingNote(entity.getID());
                        pdPackingNote.load(trans, pn);
                        exportDeliveryNote(trans, pn, plant, pdfExportPath, pdfFile);
                    }
                    // Container usage PDFs are generated whenever the entity's allowEmail flag is
                    // false.
                    if(reportType == REPORTTYPE_CONTAINERUSAGE && !entity.isAllowEmail())
                    {
                        exportContainerUsage(trans, entity, pdfExportPath, fileName, pdfFile);
                    }

                    // After any generation attempt, a PDF that is still missing or unreadable
                    // fails the entity, and the message adds container-usage context from
                    // getAdditionalInfo.
                    if(!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead())
                    {
                        msg = res.getString("noPdfFile") + SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + getAdditionalInfo(trans, entity) + "." + SPACE + hasNotBeenSentMessage;
                        writeError(msg);
                        ok = false;
                    }
                }

                if(ok && reportType == REPORTTYPE_CONSIGNMENTNOTE)
                {
                    // Consignment notes may have a companion order form in the same customer
                    // folder; it is attached only if the file exists.
                    orderFormName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + REPORTFILENAME_ORDERFORM + "_" + entity.getNoteNumber() + ".pdf";
                    pdfOrderForm = new File(orderFormName);
                }

                // For document type 9, an entity whose allowEmail flag is false fails with a setup
                // message naming its customer.
                if(ok && docType == 9 && !entity.isAllowEmail())
                {
                    msg = res.getString("noLevelFor") + SPACE + getTranslatedDocumentName(false, entity.getPnOrigin()) + SPACE + res.getString("msgSetupEmail") + SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + "." + SPACE + hasNotBeenSentMessage;
                    writeError(msg);
                    ok = false;
                }

                // A null or blank recipient address fails the entity. The message names the
                // contact person when the contact number is above -999, and otherwise reports that
                // there is no contact person.
                if(ok && (entity.getToEmailAddress() == null || "".equals(entity.getToEmailAddress().trim())))
                {
                    if(entity.getContactPersonNumber() > -999)
                    {
                        msg = res.getString("msgNoEmailForContactPerson") + " " + entity.getContactPersonNumber() + " " + entity.getContactPersonName() + " " + res.getString("ofCustomer");
                    }
                    else
                    {
                        msg = res.getString("msgNoContactPerson");
                    }
                    msg = msg + SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + getAdditionalInfo(trans, entity) + "." + SPACE + hasNotBeenSentMessage;
                    writeError(msg);
                    ok = false;
                }

                // Attachments are the note PDF, plus the order form for consignment notes when
                // that file exists.
                String[] fileVector = null;
                if(reportType == REPORTTYPE_CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists())
                {
                    fileVector = new String[2];
                    fileVector[0] = pdfFile.getAbsolutePath();
                    fileVector[1] = pdfOrderForm.getAbsolutePath();
                }
                else
                {
                    fileVector = new String[1];
                    fileVector[0] = pdfFile.getAbsolutePath();
                }

                // Ungrouped mode sends and marks each entity on its own and commits after each
                // one, so earlier sends stay recorded if a later step fails.
                if(!grouppingUsed)
                {
                    if(ok)
                    {
                        ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, fName);
                    }

                    if(ok)
                    {
                        try
                        {
                            updateEmailStatusToSent(trans, entity.getID());
                            trans.commit();
                        }
                        catch(Exception e)
                        {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                            // Only document type 9 builds a specific status-update message here.
                            if(docType == 9)
                            {
                                msg = res.getString("msgErrorUpdatingStatus") + SPACE + getTranslatedDocumentName(false, entity.getPnOrigin()) + SPACE + res.getString("withNumber") + SPACE + entity.getNoteNumber() + "!";
                            }
                            writeError(msg + " " + e.getMessage());
                            ok = false;
                        }
                    }
                }
                else
                {
                    // Grouped mode: the first valid entity opens a run, an entity with the same
                    // customer and contact person joins it, and a different pair first sends the
                    // collected run as one email and then starts a new run. Entities that failed
                    // the checks never join a run, and the processed counter counts entities that
                    // passed the checks, since the group is sent later. Example: sorted valid
                    // entities (C1,P1),(C1,P1),(C1,P2) send one email with two files when (C1,P2)
                    // arrives.
                    if(ok)
                    {
                        if(prevCustomerNumber == -999)
                        {
                            prevCustomerNumber = entity.getCustomerNumber();
                            prevContactPersonNumber = entity.getContactPersonNumber();
                        }
                        if(entity.getCustomerNumber() == prevCustomerNumber && entity.getContactPersonNumber() == prevContactPersonNumber)
                        {
                            entitiesToZip.add(entity);
                        }
                        else
                        {
                            sendOneGrouppedEmail(trans, emailFixedInfo, emailSetting, entitiesToZip);
                            entitiesToZip = new ArrayList<POEmailEntity>();
                            entitiesToZip.add(entity);
                            prevCustomerNumber = entity.getCustomerNumber();
                            prevContactPersonNumber = entity.getContactPersonNumber();
                        }
                    }
                }

                if(ok)
                {
                    noOfLinesProcessed++;
                }
                else
                {
                    noOfErrors++;
                }
                // Each handled entity is dropped from data as the loop goes.
                entity = null;
                it.remove();
            }
            
            // Flushes the last run, which the loop never sends itself.
            if(entitiesToZip.size() > 0)
            {
                sendOneGrouppedEmail(trans, emailFixedInfo, emailSetting, entitiesToZip);
                prevCustomerNumber = -999;
                prevContactPersonNumber = -999;
            }

            writeFooter(noOfLinesRead, noOfLinesProcessed, noOfErrors);
        }
        catch(Exception ex)
        {
            // Any unexpected exception rolls back uncommitted work, logs a generic send error and
            // falls through to the status update; entities already committed stay marked as sent.
            trans.rollback();
            msg = (res != null ? res.getString("msgErrorSendingEmails") : "");
            ExceptionHandlerServer.handleWithLogOnly(ex, msg);
            writeError(msg + (ex.getMessage() != null ? SPACE + ex.getMessage() + SPACE : ""));
        }

        // The status only changes when entities were read and at least one failed: 3 if none
        // succeeded, 6 if some did. A run with no errors leaves the status as it was.
        if(plantProcess != null && noOfLinesRead != 0 && noOfErrors > 0)
        {
            if(noOfLinesProcessed == 0)
            {
                plantProcess.setStatus(3);
            }
            else
            {
                plantProcess.setStatus(6);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public String getAdditionalInfo(Transaction trans, POEmailEntity entity) throws ServerArchipelException
    {
        // Adds stop, route and driving-date context to messages, for container usage reports only;
        // other types get an empty string. The route control is loaded on every call, and when it
        // is missing only the stop part is returned.
        switch(reportType)
        {
            case REPORTTYPE_CONTAINERUSAGE:
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(trans, entity.getRouteControlID());
                String stopMsg = SPACE + res.getString("andStop") + SPACE + entity.getNoteNumber() + 
                    (routeControl != null ? ", " + res.getString("route") + SPACE + routeControl.getRoute().getRouteNumber() + ", " + res.getString("date") + SPACE + sdf.format(routeControl.getDrivingDate()) : "");
                return stopMsg;
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private static final String getTimeStr()
    {
        // Calendar months start at 0, hence the +1. Fields are not zero-padded and the resolution
        // is one minute, so two calls within the same minute give the same string.
        Calendar cal = Calendar.getInstance();
        int monthNr = 1 + cal.get(Calendar.MONTH);
        return cal.get(Calendar.YEAR) + "-" + monthNr + "-" + cal.get(Calendar.DAY_OF_MONTH) + "_" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE);
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    private boolean sendOneGrouppedEmail(Transaction trans, EmailFixedInfo emailFixedInfo, EmailSetting emailSetting, ArrayList<POEmailEntity> entities) throws Exception
    {
        // A null or empty group sends nothing and returns false.
        if(entities == null || entities.size() == 0)
        {
            return false;
        }
        POEmailEntity firstEntity = entities.get(0);

        String msg = "";
        boolean ok = true;

        String orderFormName = "";
        File pdfFile = null;
        File pdfOrderForm = null;
        String fileName = "";
        POEmailEntity entity = null;

        // The zip is named after the first entity's customer number plus the time and placed in
        // that customer's folder. Every entity in a group has the same customer, because runs
        // split on customer number.
        String zipFileName = firstEntity.getCustomerNumber() + "_" + getTimeStr() + ".zip";
        String zipFile = emailFixedInfo.getPdfExportPath() + File.separator + firstEntity.getCustomerNumber() + File.separator + zipFileName;

        ArrayList<String> files = new ArrayList<String>();
        try
        {
            Iterator<POEmailEntity> it = entities.iterator();
            while(it.hasNext())
            {
                entity = it.next();
                if(ok && reportType == REPORTTYPE_CONSIGNMENTNOTE)
                {
                    // The order-form path is rebuilt for each consignment note; ok is still true
                    // inside this loop, so this runs for every entity.
                    orderFormName = emailFixedInfo.getPdfExportPath() + File.separator + entity.getCustomerNumber() + File.separator + REPORTFILENAME_ORDERFORM + "_" + entity.getNoteNumber() + ".pdf";
                    pdfOrderForm = new File(orderFormName);
                }
                fileName = getFileName(emailFixedInfo.getPdfExportPath(), entity);
                pdfFile = new File(fileName);

                if(reportType == REPORTTYPE_CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists())
                {
                    files.add(pdfFile.getAbsolutePath());
                    files.add(pdfOrderForm.getAbsolutePath());
                }
                else
                {
                    files.add(pdfFile.getAbsolutePath());
                }
            }

            // A single file is sent as it is, without zipping, and zipFile then names that PDF.
            if(files.size() == 1)
            {
                zipFile = files.get(0);
            }
            else
            {
                ABSUtil.packToZip(files, zipFile, false);
            }

            String[] fileVector = new String[1];
            fileVector[0] = zipFile;

            // The mail is addressed using the last entity iterated, whose customer and contact
            // person match the first; the zip name is the name shown in the log message.
            ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, zipFileName);
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            msg = zipFileName + SPACE + res.getString("msgCouldNotBeSentTo") + SPACE + firstEntity.getCustomerNumber() + SPACE + firstEntity.getCustomerName() + SPACE + "(" + firstEntity.getToEmailAddress() + ")";
            writeError(msg + " " + e.getMessage());
            ok = false;
        }
        finally
        {
            // Deletes whatever zipFile names, so a single PDF is removed after the attempt. With
            // two or more files, both the zip and every source file are removed, whether or not
            // sending succeeded.
            File f = new File(zipFile);
            f.delete();
            if(files.size() > 1)
            {
                files.forEach(x -> new File(x).delete());
            }
        }

        // only mark the documents as sent when the email went out
        if(ok)
        {
            // Statuses for all entities are updated and then committed together. Entities are
            // removed from the list as they are marked, so after a failure the list holds only
            // those not yet updated.
            try
            {
                Iterator<POEmailEntity> it = entities.iterator();
                while(it.hasNext())
                {
                    entity = it.next();
                    updateEmailStatusToSent(trans, entity.getID());
                    it.remove();
                }
                trans.commit();
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                writeError(msg + " " + e.getMessage());
                ok = false;
            }
        }

        return ok;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private void exportDeliveryNote(Transaction trans, PackingNote pn, Plant plant, String exportPath, File pdfFile) throws ServerArchipelException
    {
        try
        {
            // Prefers the customer's language from getLanguageForCustomer and falls back to
            // getLanguageCode. With neither, languageCode stays null and String.valueOf passes the
            // text "null" as the language parameters.
            Language l = pdLanguage.getLanguageForCustomer(trans, pn.getCustomer().getID());
            String languageCode = null;
            if(l!= null)
            {
                languageCode = l.getCode();
            }
            else
            {
                l = pdLanguage.getLanguageCode(trans, pn.getCustomer().getID());
                if(l != null)
                {
                    languageCode = l.getCode();
                }
            }

            ReportEngineNew ren = null;
            ReportParam rp = null;
            ArrayList parameters = new ArrayList();
            // Origin 3 runs the correction-ticket report with only the note number. Other notes
            // run the delivery-note report with the language and the extra fields set to "N" and
            // 0.
            if(pn.getOrigin() == 3)
            {
                ren = new ReportEngineNew(REPORTFILENAME_CORRECTIONTICKET + ".rpt");
                rp = new ReportParam(pn.getNoteNumber());
            }
            else
            {
                ren = new ReportEngineNew(REPORTFILENAME_DELIVERYNOTE + ".rpt");
                rp = new ReportParam(pn.getNoteNumber(), 1, String.valueOf(languageCode));
                rp.setStringValue1("N");
                rp.setNumber1Value(0L);
            }
            parameters.add(rp);
            // Parameters are stored through pdReportParam, and the returned run ID goes to the
            // report through PARAM_REPORT_RUN_ID so that the report can find them.
            long reportRunID = pdReportParam.createReportParams(trans, parameters);

            long pnNumber = pn.getNoteNumber();
            long custNumber = pn.getCustomer().getNumber();

            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(pnNumber, 4, custNumber));
            ren.setParameter("{?REPRINT}", String.valueOf(false));
            ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
                    
            // The report server host and RMI port come from server settings and are applied again
            // before each export.
            PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
            PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
            ren.setPdfExportPath(exportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
            
            // Only when the expected file now exists and is readable is the packing note's
            // EMAILSTATUS set to 1 and committed; the caller then checks the same file again.
            if(pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead())
            {
                pdPackingNote.updateColumn(trans, "PACKINGNOTE", "EMAILSTATUS", pn.getID(), Integer.valueOf(1));
                trans.commit();
            }
        }
        catch(Exception e)
        {
            // Any failure rolls back this entity's work before the exception is handed to the
            // handler.
            trans.rollback();
            ExceptionHandler.handle(e);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private void exportContainerUsage(Transaction trans, POEmailEntity entity, String exportPath, String fileName, File pdfFile) throws ServerArchipelException
    {
        try
        {
            ReportEngineNew ren = null;
            String languageCode = null;
            // Only the customer's own language is looked up here, with no fallback; without one,
            // the language-filter parameters are not set at all.
            Language language = pdLanguage.getLanguageForCustomer(trans, entity.getCustomerID());
            if(language != null)
            {
                languageCode = language.getCode();
            }

            ren = new ReportEngineNew(REPORTFILENAME_CONTAINERUSAGE + ".rpt");
            // The invoice info carries the stop ID and route control ID, and the stop ID is also
            // passed as PARAM_STOP_ID.
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(entity.getID(), 4, entity.getRouteControlID()));
            ren.setParameter("{?REPRINT}", String.valueOf(false));
            ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(entity.getID()));
            if(languageCode != null)
            {
                ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
            }

            PrintingEngineManager.getInstance().setReportServerRMIport(ServerMgr.getInstance().getReportServerRMIPort());
            PrintingEngineManager.getInstance().setReportServerName(ServerMgr.getInstance().getReportServerHost());
            ren.setPdfExportPath(exportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
            
            // Once a readable file exists, the stop records the file name, the route control's
            // email flag is updated with false, and both changes are committed together.
            if(pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead())
            {
                pdStop.updateStopForPDFCntUsageReportGeneration(trans, entity.getID(), fileName);
                pdRouteControl.updateEmailCNTUsageRpt(trans, entity.getRouteControlID(), false);
                trans.commit();
            }
        }
        catch(Exception e)
        {
            trans.rollback();
            ExceptionHandler.handle(e);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private boolean sendOneEmail(EmailFixedInfo emailFixedInfo, EmailSetting emailSetting, POEmailEntity entity, String[] fileVector, String fName) throws Exception
    {
        String msg = "";
        boolean ok = true;

        try
        {
            // The settings are applied again for every message on the shared mailSender, which is
            // created anew for each run.
            mailSender.setSmtpServer(emailFixedInfo.getSmtpServerName());
            mailSender.setMailPort(emailFixedInfo.getMailPort());
            mailSender.setUserName(emailFixedInfo.getMailUserName());
            mailSender.setPassword(emailFixedInfo.getMailUserPass());

            // Recipient, CC and BCC strings are split into address arrays by the billing helper.
            // CC, BCC, sender, subject and body all come from the plant's email setting, so every
            // message in a run shares them.
            String[] to = EmailInvoicesProcess.getEmailAddresses(entity.getToEmailAddress());
            String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
            String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());

            mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);

            // A non-zero delay from the setting pauses the thread after each send, in milliseconds
            // as Thread.sleep expects.
            if(emailSetting.getDelay() != 0)
            {
                Thread.sleep(emailSetting.getDelay());
            }
            msg = fName + SPACE + res.getString("sentSuccessfully") + SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + SPACE + "(" + entity.getToEmailAddress() + ")";
            writeMsg(msg);
        }
        catch(Exception e)
        {
            // Send failures are logged and returned as false instead of being thrown, so the
            // calling loop continues with the next entity.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            msg = fName + SPACE + res.getString("msgCouldNotBeSentTo") + SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + SPACE + "(" + entity.getToEmailAddress() + ")";
            writeError(msg + " " + e.getMessage());
            ok = false;
        }

        return ok;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private String getLogFileName()
    {
        // Only delivery and consignment notes have a log name; other types pass an empty name to
        // the log file.
        switch(reportType)
        {
            case REPORTTYPE_DELIVERYNOTE:
                return "BatchEmailDeliveryNotes";
            case REPORTTYPE_CONSIGNMENTNOTE:
                return "BatchEmailConsignmentNotes";
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private String getTranslatedDocumentName(boolean plural)
    {
        // -1 never equals origin 3, so run-level messages for delivery notes use the delivery-note
        // wording.
        return getTranslatedDocumentName(plural, -1);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private String getTranslatedDocumentName(boolean plural, int pnOrigin)
    {
        // Onsite scan lists fall through to the default case and yield an empty name.
        switch(reportType)
        {
            case REPORTTYPE_DELIVERYNOTE:
                if(pnOrigin == 3)
                {
                    return (plural ? res.getString("corrTickets") : res.getString("corrTicket"));
                }
                else
                {
                    return (plural ? res.getString("delNotes") : res.getString("delNote"));
                }
            case REPORTTYPE_CONSIGNMENTNOTE:
                return (plural ? res.getString("consNotes") : res.getString("consNote"));
            case REPORTTYPE_CONTAINERUSAGE:
                return (plural ? res.getString("containerUsageRpts") : res.getString("containerUsageRpt"));
            default:
                return "";
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private void writeFooter(int noOfLinesRead, int noOfLinesProcessed, int noOfErrors) throws Exception
    {
        // A blank line separates the footer. When nothing was read, a single nothing-found message
        // is written in place of the counts.
        writeMsg(" ");
        if(noOfLinesRead == 0)
        {
            writeMsg(res.getString("msgNothing1") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("msgNothing2"));
            return;
        }
        
        String msg1 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("msgRead") + ":";
        String msg2 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("msgProcessedOk") + ":";
        String msg3 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true) + SPACE + res.getString("msgNotProcessed") + ":";

        // Pads the counts so the three numbers line up: each label gets the difference to the
        // longest label plus 10 as its pad width. Example: labels of 20, 25 and 22 characters give
        // pad widths 15, 10 and 13.
        int maxLength = msg1.length();
        if(msg2.length() > maxLength)
        {
            maxLength = msg2.length();
        }
        if(msg3.length() > maxLength)
        {
            maxLength = msg3.length();
        }
        writeMsg(msg1 + " " + ABSUtil.LeftPad("" + noOfLinesRead, maxLength - msg1.length() + 10));
        writeMsg(msg2 + " " + ABSUtil.LeftPad("" + noOfLinesProcessed, maxLength - msg2.length() + 10));
        writeMsg(msg3 + " " + ABSUtil.LeftPad("" + noOfErrors, maxLength - msg3.length() + 10));
    }

    // ---------------------------------------------------------------------------------------------------------------------
    protected void writeError(String msg) throws Exception
    {
        // Errors go to the log with priority 3 and plain messages with priority 1.
        write(msg, 3);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    protected void writeMsg(String msg) throws Exception
    {
        write(msg, 1);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    protected void write(String msg, int priority) throws Exception
    {
        try
        {
            // A logging failure is passed to the server exception handler instead of ending the
            // run.
            log.addMessageLine(msg, priority, true);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public void setGrouppingUsed(boolean grouppingUsed)
    {
        this.grouppingUsed = grouppingUsed;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    public boolean isGrouppingUsed()
    {
        return this.grouppingUsed;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------
    public static final class POEmailEntity
    {
        /**
         * One document to send. ID is the key passed to updateEmailStatusToSent and, for container
         * usage, the stop ID. The customer and contact-person numbers drive grouping, and
         * routeControlID and customerID are only set through their setters, so they stay 0
         * otherwise.
         */
        private long ID;
        private long customerNumber;
        private long noteNumber;
        private String toEmailAddress;
        private String customerName;
        private long contactPersonNumber;
        private String contactPersonName;
        private boolean allowEmail;
        private int pnOrigin;
        private long routeControlID;
        private long customerID;

        // ---------------------------------------------------------------------------------------------------------------------
        public POEmailEntity(long ID, long noteNumber, long customerNumber, String customerName, long contactPersonNumber, String contactPersonName, String toEmailAddress, boolean allowEmail, int pnOrigin)
        {
            this.ID = ID;
            this.noteNumber = noteNumber;
            this.customerNumber = customerNumber;
            this.customerName = customerName;
            this.contactPersonNumber = contactPersonNumber;
            this.contactPersonName = contactPersonName;
            this.toEmailAddress = toEmailAddress;
            this.allowEmail = allowEmail;
            this.pnOrigin = pnOrigin;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setCustomerNumber(long customerNumber)
        {
            this.customerNumber = customerNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getCustomerNumber()
        {
            return customerNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setNoteNumber(long noteNumber)
        {
            this.noteNumber = noteNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getNoteNumber()
        {
            return noteNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setID(long ID)
        {
            this.ID = ID;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getID()
        {
            return ID;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setToEmailAddresses(String toEmailAddress)
        {
            this.toEmailAddress = toEmailAddress;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getToEmailAddress()
        {
            return toEmailAddress;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setCustomerName(String customerName)
        {
            this.customerName = customerName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getCustomerName()
        {
            return customerName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setContactPersonNumber(long contactPersonNumber)
        {
            this.contactPersonNumber = contactPersonNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getContactPersonNumber()
        {
            return contactPersonNumber;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setContactPersonName(String contactPersonName)
        {
            this.contactPersonName = contactPersonName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getContactPersonName()
        {
            return contactPersonName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setAllowEmail(boolean allowEmail)
        {
            this.allowEmail = allowEmail;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public boolean isAllowEmail()
        {
            return allowEmail;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setPnOrigin(int pnOrigin)
        {
            this.pnOrigin = pnOrigin;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public int getPnOrigin()
        {
            return pnOrigin;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getRouteControlID()
        {
            return routeControlID;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setRouteControlID(long routeControlID)
        {
            this.routeControlID = routeControlID;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public long getCustomerID()
        {
            return customerID;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setCustomerID(long customerID)
        {
            this.customerID = customerID;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------
    public static final class MyEntityComparator implements Comparator<POEmailEntity>
    {
        @Override
        public int compare(POEmailEntity o1, POEmailEntity o2)
        {
            // Nulls sort after non-null entities; otherwise entities are ordered by customer
            // number and then by contact-person number, both ascending.
            if(o1 != null && o2 == null)
            {
                return -1;
            }
            if(o1 == null && o2 != null)
            {
                return 1;
            }
            if(o1 == null && o2 == null)
            {
                return 0;
            }

            if(o1.getCustomerNumber() < o2.getCustomerNumber())
            {
                return -1;
            }
            if(o1.getCustomerNumber() > o2.getCustomerNumber())
            {
                return 1;
            }

            if(o1.getContactPersonNumber() < o2.getContactPersonNumber())
            {
                return -1;
            }
            if(o1.getContactPersonNumber() > o2.getContactPersonNumber())
            {
                return 1;
            }

            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------
    private static final class EmailFixedInfo
    {
        /**
         * Run-wide mail connection values and the export path, built once per run after every
         * setting passed validation.
         */
        private String smtpServerName;
        private int mailPort;
        private String mailUserName;
        private String mailUserPass;
        private String pdfExportPath;

        // ---------------------------------------------------------------------------------------------------------------------
        public EmailFixedInfo(String smtpServerName, int mailPort, String mailUserName, String mailUserPass, String pdfExportPath)
        {
            this.smtpServerName = smtpServerName;
            this.mailPort = mailPort;
            this.mailUserName = mailUserName;
            this.mailUserPass = mailUserPass;
            this.pdfExportPath = pdfExportPath;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setSmtpServerName(String smtpServerName)
        {
            this.smtpServerName = smtpServerName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getSmtpServerName()
        {
            return smtpServerName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setMailPort(int mailPort)
        {
            this.mailPort = mailPort;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public int getMailPort()
        {
            return mailPort;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setMailUserName(String mailUserName)
        {
            this.mailUserName = mailUserName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getMailUserName()
        {
            return mailUserName;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setMailUserPass(String mailUserPass)
        {
            this.mailUserPass = mailUserPass;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getMailUserPass()
        {
            return mailUserPass;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public void setPdfExportPath(String pdfExportPath)
        {
            this.pdfExportPath = pdfExportPath;
        }

        // ---------------------------------------------------------------------------------------------------------------------
        public String getPdfExportPath()
        {
            return pdfExportPath;
        }
    }
}
