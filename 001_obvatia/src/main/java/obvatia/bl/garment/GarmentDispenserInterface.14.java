package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Exports garment-dispenser transactions for every customer of the plant into one
 * semicolon-separated CSV with CRLF line endings. Each line starts with a record code picked by
 * transaction type. All customers share one database transaction, and it is committed only after
 * the file is closed.
 */
public class GarmentDispenserInterface extends MethodObject {

    private Session session;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDUniqueItem pdUniqueItem;
    private IPDProductSize pdProductSize;
    private IPDWearerFunction pdWearerFunction;
    private IPDRaggedItem pdRaggedItem;
    private IPDImage pdImage;
    ABSResourceBundle res;

    /**
     * Preconditions are that session, res and the pd* data objects are set before the call. On any
     * uncaught exception the whole transaction is rolled back, so no status, export date or
     * customer counter written during the run is kept.
     */
    public void exportWalkAndClosetGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {

        // This status is looked up once and set on every transaction written to the file. Unknown
        // types get a separate status looked up in the default branch.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;

        long nrTransExportedAll = 0;
        long nrErrorsAll = 0;

        try {
            String path = "";
            boolean exportSecondary = false;

            try {
                // errorMsg is prepared before each setting lookup. If the lookup throws, the log
                // then names the setting that failed.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");

                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");

            } catch (Exception e) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                // A missing setting ends the run before any file is written. This path does not
                // reach the commit or the rollback below.
                return;
            }

            // java.sql.Date holds the current moment here and is compared with each customer's
            // activation date below.
            java.util.Date now = new Date(System.currentTimeMillis());

            // An empty or null result ends the run without creating the folder or the file.
            ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 6, 6);

            if (customers == null || customers.size() == 0) {
                return;
            }

            // Export files always go into a DOWNLOAD subfolder of the configured path. The folder
            // is created if it is missing.
            File dir = new File(path + File.separatorChar + "DOWNLOAD");
            boolean folderCreated = false;

            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();

                if (!folderCreated) {
                    // This exception is caught by the outer handler, which rolls back and logs the
                    // message.
                    throw new Exception("Failed to create file!");
                }
            }

            Calendar cal = Calendar.getInstance();
            // The timestamp gives the file name minute resolution, for example 2024-03-05 09:07
            // becomes "202403050907". Two runs in the same minute for the same plant use the same
            // name, and FileWriter overwrites the earlier file.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));

            String fileName = path + File.separatorChar + "DOWNLOAD" + File.separatorChar + "Exp2WNC" + "_" + plantprocess.getPlant().getCode() + "_" + nameDate + ".csv";

            BufferedWriter file = null;
            try {
                // If opening the file fails, it is only logged and file stays null. The first
                // write then throws NullPointerException, which the per-customer catch does not
                // cover, so the outer handler rolls back everything.
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                ExceptionHandlerServer.handle(ex);
            }

            Iterator it = customers.iterator();

            while (it.hasNext()) {

                // Type 90 IDs are collected per customer and marked in one call after that
                // customer's loop, instead of being stored one by one.
                ArrayList gdNATransactions = new ArrayList();

                Customer customer = (Customer) it.next();

                log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceWalkNCloset"));

                // Customers whose activation date lies in the future are skipped entirely. Their
                // transactions stay unexported for a later run.
                if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                    continue;
                }

                CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                // The per-customer export record is loaded before processing so that its counters
                // can be overwritten and stored at the end.
                pdCustomerGarmentDispenser.loadInfo(trans, cgd);

                ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 6);

                if (transactions == null || transactions.size() == 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
                    continue;
                }

                // An IOException or ServerArchipelException skips the rest of this customer, and
                // counters and the type 90 marking are not stored for it. Changes already stored
                // in the shared transaction remain and are committed with the rest.
                try {

                    Iterator it2 = transactions.iterator();

                    long nrTransExported = 0;
                    long nrTransactionRead = 0;
                    long nrErrors = 0;

                    while (it2.hasNext()) {

                        GDTransaction gdTrans = (GDTransaction) it2.next();
                        if (gdTrans != null) {

                            // Type 90 never writes a line and never goes through the store call
                            // below. Only the bulk call after the loop changes these rows.
                            if (gdTrans.getGdTransactionType() == 90) {
                                gdNATransactions.add(new Long(gdTrans.getID()));
                                // marked as exported after the loop via setNAGDTransactionsExported
                                continue;
                            }

                            long dispenserId = 0;

                            // When the dispenser code is blank, dispenserId stays 0 and the
                            // secondary-ID flag stays false. When the code is unknown, the line is
                            // skipped, counted as an error, and the transaction is not stored, so
                            // it stays pending.
                            if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
                                try {
                                    dispenserId = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "GARMENTDISPENSER_ID",
                                            "CUSTOMER_ID", new Long(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                } catch (ExhaustedResultSetException e) {
                                    log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString("Line_not_exported"));
                                    nrErrors++;
                                    continue;
                                }
                            }

                            boolean bUseSecondayID = false;
                            if (dispenserId > 0) {
                                GarmentDispenser gd = new GarmentDispenser(dispenserId);

                                if (gd != null) {
                                    pdGarmentDispenser.loadInfo(trans, gd);
                                    bUseSecondayID = gd.isUseSecondaryID();
                                }
                            }

                            // Each case writes one record, sets the exported status and counts it.
                            // A `continue` inside a case skips the store below, so that
                            // transaction is left unchanged for the next run.
                            switch (gdTrans.getGdTransactionType()) {
                                case 10:
                                case 11:
                                case 14:

                                    // A null dummy flag, or a dummy-for-pool transaction, writes
                                    // no line but is still marked exported and counted.
                                    if (gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool()) {

                                        long dispenserNr = 0;

                                        // This lookup repeats the earlier one with DISPENSERNUMBER
                                        // as the result column. dispenserNr is not written to the
                                        // line.
                                        if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
                                            try {
                                                dispenserNr = HelperService.getIDByCode(trans, "GARMENTDISPENSER", "DISPENSERNUMBER",
                                                        "CUSTOMER_ID",   new Long(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                            } catch (ExhaustedResultSetException e) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }

                                        // Types 10 and 14 produce record 30, and type 11 produces
                                        // record 32. The rest of the layout is the same.
                                        file.write("" + ((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) ? "30;" : "32;"));

                                        file.write(gdTrans.getID() + ";"
                                                + customer.getNumber() + ";"
                                                + gdTrans.getWearerNumber() + ";"
                                                + gdTrans.getWearerName() + ";"
                                                + gdTrans.getGarmentDispenserCode() + ";");

                                        // sex: 0 for male, 1 otherwise
                                        if (gdTrans.getSex().equals("M")) {
                                            file.write("0;");
                                        } else {
                                            file.write("1;");
                                        }

                                        // This field is always written as 0.
                                        file.write("0;");

                                        // Optional fields are left empty between their separators
                                        // when missing, so column positions stay fixed.
                                        if (gdTrans.getCardNumber() != null)
                                        {
                                            file.write(gdTrans.getCardNumber());
                                        }

                                        file.write(";");

                                        if (gdTrans.getWearerFirstName() != null) {
                                            file.write(gdTrans.getWearerFirstName());
                                        }

                                        file.write(";");

                                        if (gdTrans.getDepartmentNumber() > 0) {
                                            file.write("" + gdTrans.getDepartmentNumber());
                                        }

                                        file.write(";");

                                        if (gdTrans.getCostCenterCode() != null) {
                                            file.write("" + gdTrans.getCostCenterCode());
                                        }

                                        file.write(";");

                                        // Dates equal to or after the application maximum date
                                        // mean "no date" and are written as an empty field.
                                        if (gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(), ABSUtil.getABSMaxDate()) < 0) {
                                            file.write("" + gdTrans.getWearerDateActive().toString());
                                        }

                                        file.write(";");

                                        if (gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate()) < 0) {
                                            file.write(gdTrans.getWearerDateInactive().toString());
                                        }

                                        file.write(";");

                                        // A credit of zero or less is written as an empty field.
                                        if (gdTrans.getCredit() > 0) {
                                            file.write("" + gdTrans.getCredit());
                                        }

                                        file.write(";");

                                        if (gdTrans.getFunctionCode() != null) {
                                            file.write("" + gdTrans.getFunctionCode());
                                        }

                                        file.write(";");

                                        file.write("\r\n");
                                    }

                                    // This also runs for dummy-pool transactions that wrote no
                                    // line.
                                    gdTrans.setStatus(statusExported);

                                    nrTransExported++;

                                    break;

                                case 12:

                                    // Record 31 has only four fields and no trailing separator,
                                    // unlike the other records.
                                    file.write("31;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getWearerNumber() + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 20:

                                    UniqueItem ui = null;
                                    RaggedItem rag = null;

                                    // The lookup is tried as a unique item first. Any exception
                                    // from it falls back to a ragged item with the same ID code.
                                    if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
                                        try {
                                            ui = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        } catch (Exception e) {
                                            rag = (RaggedItem) pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            // A missing ragged item skips the line only when
                                            // EXPORTSECONDARYIDCODE is set. Otherwise export
                                            // continues with neither item found.
                                            if (rag == null && exportSecondary) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    }

                                    // The initial "" is replaced at once, so secondaryID can be
                                    // null from here on.
                                    String secondaryID = "";
                                    secondaryID = gdTrans.getSecondaryID();

                                    // With secondary IDs in use, the transaction's own value is
                                    // preferred and the item's value is the fallback. If both are
                                    // empty, the line is skipped as an error.
                                    if (bUseSecondayID) {
                                        if (ui != null) {
                                            if ((secondaryID == null || secondaryID.equals(""))
                                                    && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID == null || secondaryID.equals("")) {
                                                secondaryID = ui.getSecondaryID();
                                            }
                                        }

                                        if (rag != null) {
                                            if ((secondaryID == null || secondaryID.equals(""))
                                                    && (rag.getSecondaryID() == null || rag.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID == null || secondaryID.equals("")) {
                                                secondaryID = rag.getSecondaryID();
                                            }
                                        }
                                    }

                                    file.write("50;"
                                            + gdTrans.getID() + ";");

                                    // If the flag is set but both the transaction value and the
                                    // item value are null because no item was found, the primary
                                    // ID is written instead.
                                    if (bUseSecondayID && secondaryID != null) {
                                        file.write(secondaryID);
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";");

                                    // The secondary ID gets its own column only when it is not
                                    // already written in the ID column.
                                    if (secondaryID != null && !secondaryID.equals("") && !bUseSecondayID) {
                                        file.write(secondaryID);
                                    }

                                    file.write(";");

                                    // Flags are inverted here: 0 means personalized and 1 means
                                    // not. The same applies to customer-owned below.
                                    if (gdTrans.isPersonalizedItem()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }
                                    file.write(gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";"
                                            + customer.getNumber() + ";");

                                    // The wearer number is written only for personalized items
                                    // with a positive number.
                                    if (gdTrans.getWearerNumber() > 0) {
                                        if (gdTrans.isPersonalizedItem()) {
                                            file.write("" + gdTrans.getWearerNumber());
                                        }
                                    }
                                    file.write(";");

                                    file.write(gdTrans.getGarmentDispenserCode() + ";");

                                    if (gdTrans.isCustomerOwned()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }

                                    file.write(gdTrans.getLastIssueDate() + ";");

                                    // Zero washings is written as 0, and negative counts are left
                                    // empty.
                                    if (gdTrans.getNumberOfWashings() >= 0) {
                                        file.write("" + gdTrans.getNumberOfWashings());

                                    }
                                    file.write(";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 21:
                                case 22:

                                    UniqueItem ui1 = null;
                                    RaggedItem rag1 = null;

                                    // The item lookup and secondary-ID resolution are the same as
                                    // for type 20.
                                    if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
                                        try {
                                            ui1 = pdUniqueItem.getUniqueItemByIDCode(trans, gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        } catch (Exception e) {
                                            rag1 = (RaggedItem) pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if (rag1 == null && exportSecondary) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    }

                                    String secondaryID1 = "";
                                    secondaryID1 = gdTrans.getSecondaryID();

                                    if (bUseSecondayID) {
                                        if (ui1 != null) {
                                            if ((secondaryID1 == null || secondaryID1.equals(""))
                                                    && (ui1.getSecondaryID() == null || ui1.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID1 == null || secondaryID1.equals("")) {
                                                secondaryID1 = ui1.getSecondaryID();
                                            }
                                        }

                                        if (rag1 != null) {
                                            if ((secondaryID1 == null || secondaryID1.equals(""))
                                                    && (rag1.getSecondaryID() == null || rag1.getSecondaryID().equals(""))) {
                                                log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            if (secondaryID1 == null || secondaryID1.equals("")) {
                                                secondaryID1 = rag1.getSecondaryID();
                                            }
                                        }
                                    }

                                    // Type 21 produces record 51 and type 22 produces record 52.
                                    // Both share the rest of the layout.
                                    if (gdTrans.getGdTransactionType() == 21) {
                                        file.write("51;");
                                    }

                                    if (gdTrans.getGdTransactionType() == 22) {
                                        file.write("52;");
                                    }

                                    file.write("" + gdTrans.getID() + ";");

                                    // Unlike type 20, this writes secondaryID1 even when it is
                                    // null. FileWriter then writes the text "null".
                                    if (bUseSecondayID) {
                                        file.write(secondaryID1);
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";");
                                    // The customer number comes from the transaction here, not
                                    // from the loop's customer.
                                    file.write(gdTrans.getCustomer().getNumber() + ";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 24:
                                    file.write("70;"
                                            + gdTrans.getID() + ";");

                                    // A set flag with a null transaction secondary ID falls back
                                    // to the primary ID. No item lookup is done for this type.
                                    if (bUseSecondayID && gdTrans.getSecondaryID() != null) {
                                        file.write(gdTrans.getSecondaryID());
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }

                                    file.write(";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getBatchNumber() + ";"
                                            + gdTrans.getBatchDate() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";"
                                            + gdTrans.getNumberOfWashings() + ";");

                                    if (gdTrans.isPersonalizedItem()) {
                                        file.write("0;");
                                    } else {
                                        file.write("1;");
                                    }

                                    if (gdTrans.getWearerNumber() > 0) {
                                        file.write("" + String.valueOf(gdTrans.getWearerNumber()));
                                    }

                                    file.write(";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 30:

                                    // Types 30, 32 and 33 need a product code. Without one, the
                                    // line is skipped, counted as an error and left pending.
                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " "
                                                + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("10;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getProductDescription() + ";"
                                            + gdTrans.getSizeCode() + ";");

                                    // The image code is written as returned, so a null result
                                    // appears as the text "null".
                                    String imageCode = pdImage.getImageCodeForProduct(trans, gdTrans.getProductCode());

                                    file.write(imageCode + ";");
                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 32:

                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("11;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 33:

                                    if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
                                        nrErrors++;
                                        continue;
                                    }

                                    file.write("12;"
                                            + gdTrans.getID() + ";"
                                            + gdTrans.getProductCode() + ";"
                                            + gdTrans.getSizeCode() + ";");

                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, gdTrans.getProductCode(), gdTrans.getSizeCode());

                                    // A sequence number of zero or less is written as an empty
                                    // field.
                                    if (sequenceNumber > 0) {
                                        file.write(sequenceNumber + ";"
                                                + customer.getNumber() + ";"
                                                + "\r\n");
                                    } else {
                                        file.write(";"
                                                + customer.getNumber() + ";"
                                                + "\r\n");
                                    }

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 40:

                                    file.write("20;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";");

                                    String functionDesc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(trans, customer.getID(), gdTrans.getFunctionCode());

                                    // A missing function description falls back to the function
                                    // code, so the column is never empty.
                                    if (functionDesc != null) {
                                        file.write(functionDesc + ";");
                                    } else {
                                        file.write(gdTrans.getFunctionCode() + ";");
                                    }

                                    file.write((gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + gdTrans.getCredit() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 41:

                                    file.write("22;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";");

                                    String functionDsc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(trans, customer.getID(), gdTrans.getFunctionCode());

                                    if (functionDsc != null) {
                                        file.write(functionDsc + ";");
                                    } else {
                                        file.write(gdTrans.getFunctionCode() + ";");
                                    }

                                    file.write((gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + gdTrans.getCredit() + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 42:

                                    file.write("21;"
                                            + gdTrans.getID() + ";"
                                            + customer.getNumber() + ";"
                                            + gdTrans.getFunctionCode() + ";"
                                            + (gdTrans.getProductCode() != null ? gdTrans.getProductCode() : "") + ";"
                                            + "\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                case 92:

                                    //200;{ID};{item ID code};{creation date};{customernumber};
                                    file.write("200;"
                                            + gdTrans.getID() + ";");

                                    if (bUseSecondayID && gdTrans.getSecondaryID() != null) {
                                        file.write(gdTrans.getSecondaryID());
                                    } else {
                                        file.write(gdTrans.getPrimaryID());
                                    }
                                    file.write(";"
                                            + gdTrans.getCreationDate().toString() + ";"
                                            + customer.getNumber() + ";");

                                    file.write("\r\n");

                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;

                                    break;

                                default:
                                    // Unknown types are not counted as exported or as errors, but
                                    // they are stored with status 60. That means they will not be
                                    // picked up again as pending.
                                    String msg = "\t" + res.getString("Transaction_not");
                                    msg = msg + " " + " - transaction type : " + gdTrans.getGdTransactionType() + "." + res.getString("Line_not_exported");
                                    int priority = 5;
                                    log.addMessageLinePlusNewLine(msg, priority);
                                    gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "60", session.getLocale())));
                                    break;
                            }

                            // Every transaction that reaches this point gets an export date and is
                            // stored, including unknown types. A failed store is counted as an
                            // error and processing continues.
                            try {
                                gdTrans.setExportDate(new Date(System.currentTimeMillis()));
                                nrTransactionRead++;

                                pdGDTransaction.store(trans, gdTrans);

                            } catch (Exception e) {
                                log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                nrErrors++;
                            }
                        }
                    }

                    log.addMessageLinePlusNewLine(">" + nrTransactionRead + res.getString("msgTransactionRead") + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
                    log.addMessageLinePlusNewLine("");
                    log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
                    log.addMessageLinePlusNewLine("");

                    // mark the collected type 90 transactions as exported
                    if(gdNATransactions != null && gdNATransactions.size() != 0)
                        pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions, 6);
                    
                    // Because of this calculation, type 90 transactions, dummy-free unknown types
                    // and skipped lines all count toward NumberErrors. For example, 10
                    // transactions with 7 exported gives 3, even if nrErrors is 1.
                    cgd.setLastExport(new Date(System.currentTimeMillis()));
                    // The long counters are narrowed to int. Values above Integer.MAX_VALUE would
                    // wrap.
                    cgd.setNumberTransExported((int) nrTransExported);
                    cgd.setNumberErrors((int) (transactions.size() - nrTransExported));

                    pdCustomerGarmentDispenser.store(trans, cgd);

                    nrTransExportedAll += nrTransExported;
                    nrErrorsAll += nrErrors;

                } catch (ServerArchipelException | IOException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
                    continue;
                }
            }

            // The file is closed only after all customers, since they all share the one file.
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "\t" + e.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                    // A failed close only resets the running total. This total is not used
                    // afterwards, and the commit still runs.
                    nrTransExportedAll = 0;
                    ExceptionHandlerServer.handle(e);
                }
            }

            // One commit covers all customers. The file on disk is not removed if this commit
            // fails.
            trans.commit();

        } catch (Exception e) {
            // The rollback undoes every status and counter change, but an export file already
            // written stays on disk.
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            ExceptionHandlerServer.handle(e);
        }
    }

}
