package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDWearerEmployment;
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
import java.util.Calendar;

/**
 * Turns pending garment dispenser transactions into one CSV file per customer, under
 * <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD. All customers share the transaction passed
 * in: it is committed once after every customer is done, and rolled back as a whole if an
 * exception reaches the outer catch.
 */
public class GarmentDispenserInterface extends MethodObject {
    private Session session;
    private IPDWearerEmployment pdWearerEmployment = null;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser = null;
    private IPDGarmentDispenser pdGarmentDispenser = null;
    private IPDGDTransaction pdGDTransaction = null;
    private IPDUniqueItem pdUniqueItem = null;
    private IPDProductSize pdProductSize = null;
    private IPDRaggedItem pdRaggedItem = null;
    private IPDImage pdImage = null;
    ABSResourceBundle res;

    /**
     * Exports the pending garment dispenser transactions of each customer of the plant
     * to CSV files and records the outcome per customer.
     */
    public void exportABSStandardGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        // Every line written to the file gets this status. Looking it up once before the loop
        // keeps the number of status lookups down to one.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD",
                "20",
                session.getLocale()));
        // errorMsg is set just before each setting is read. If a read throws, the catch can then
        // log which setting is missing.
        String errorMsg = null;
        long nrTransExportedAll = 0;
        long nrTransAll = 0;
        long nrErrorsAll = 0;
        try {
            boolean exportSecondary = false;
            String path;
            try {
                // This message names PATHFORTRANSFERGDINFO. It is only used if the next line
                // throws.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                // When this plant-wide flag is on, every line is exported by its secondary ID. It
                // is OR-ed with each dispenser's own flag further down.
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                // A missing or unreadable setting stops the whole run before any file or
                // transaction is touched. Nothing is committed or rolled back here.
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Holds only today's date, so the interface start date can be compared against it.
            java.util.Date now = new java.sql.Date(System.currentTimeMillis());
            java.util.ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 5, 5);
            // When no customer is due, the method returns without calling commit.
            if ((customers == null) || (customers.size() == 0)) {
                return;
            }
            java.util.Iterator it = customers.iterator();
            while (it.hasNext()) {
                // Type 90 transactions are never written to the file. Their IDs are collected
                // here, per customer, and marked exported in one call after the file is done.
                java.util.ArrayList gdNATransactions = new java.util.ArrayList();
                Customer customer = (Customer)it.next();
                log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceABSStandard"));
                //check interface date
                if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                    log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                } else {
                    CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                    pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                    java.util.ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(),
                            5);
                    if ((transactions == null) || (transactions.size() == 0)) {
                        log.addMessageLinePlusNewLine("\t" + res.getString("There_are_no2"));
                    } else {
                        // Counted as soon as the transactions are fetched, even if the file can't
                        // be opened later.
                        nrTransAll = nrTransAll + transactions.size();
                        String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                        File dir = new File(path2);
                        boolean folderCreated = false;
                        // If the directory can't be created, the exception goes past the inner
                        // catch, which only takes ServerArchipelException and IOException. It
                        // reaches the outer catch, which rolls back every customer processed so
                        // far.
                        if (!(dir.isDirectory())) {
                            folderCreated = dir.mkdirs();
                            if (!folderCreated) {
                                throw new Exception("Failed to create file!");
                            }
                        }
                        path2 = dir.getPath();
                        Calendar cal = Calendar.getInstance();
                        // The time stamp has minute precision, as yyyyMMddHHmm. Two runs for the
                        // same customer within the same minute produce the same file name, and
                        // FileWriter overwrites the earlier file.
                        String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(1 +
                                cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
                        String fileNameABSStandard = "Exp2gd_" + customer.getNumber() + "_" + nameDate + ".csv";
                        String fileName = path2 + File.separatorChar + fileNameABSStandard;
                        BufferedWriter file = null;
                        try {
                            try {
                                // FileWriter truncates any existing file with this name.
                                file = new BufferedWriter(new FileWriter(fileName));
                            } catch (Exception ex) {
                                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " +
                                        ex.getMessage());
                                ExceptionHandlerServer.handle(ex);
                                // If the file can't be opened, the customer is skipped. The
                                // finally block still runs, but file is null there. Its
                                // transactions keep their old status, and no counts are stored for
                                // the customer.
                                continue;
                            }
                            java.util.Iterator it2 = transactions.iterator();
                            long nrTransExported = 0;
                            long nrTransactionRead = 0;
                            long nrErrors = 0;
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction)it2.next();
                                long dispenserNr;
                                // A null element is skipped. It isn't counted as read or as an
                                // error.
                                if (gdTrans != null) {
                                   // Type 90 lines take no part in the file or in the per-line
                                   // store below.
                                   if (gdTrans.getGdTransactionType()==90) {
                                        gdNATransactions.add(Long.valueOf(gdTrans.getID()));
                                        continue;
                                    }
                                    long dispenserID = 0;
                                    // Looking up the dispenser ID serves only to read its own
                                    // secondary-ID flag. An unknown dispenser code is counted as
                                    // an error, and the line stays unexported and unstored.
                                    if ((gdTrans.getGarmentDispenserCode() != null) && !gdTrans.getGarmentDispenserCode().equals("")) {
                                        try {
                                            dispenserID = HelperService.getIDByCode(trans, "GARMENTDISPENSER",
                                                    "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE",
                                                    gdTrans.getGarmentDispenserCode());
                                        } catch (ExhaustedResultSetException e) {
                                            log.addMessageLinePlusNewLine("\t" + res.getString("No_garment_dispenser") + " " +
                                                    gdTrans.getGarmentDispenserCode() +
                                                    "." + res.getString("Line_not_exported"));
                                            nrErrors++;
                                            continue;
                                        }
                                    }
                                    boolean bUseSecondayID = false;
                                    if (dispenserID > 0) {
                                        GarmentDispenser gd = new GarmentDispenser(dispenserID);
                                        if (gd != null) {
                                            pdGarmentDispenser.loadInfo(trans, gd);
                                            bUseSecondayID = gd.isUseSecondaryID();

                                        }
                                    }
                                    // A line uses its secondary ID when either the dispenser asks
                                    // for it or the plant setting EXPORTSECONDARYIDCODE is on.
                                    bUseSecondayID = bUseSecondayID || exportSecondary;

                                    switch (gdTrans.getGdTransactionType()) {
                                        case 10:
                                        case 11:
                                        case 14:
                                            // Types 10, 11 and 14 are employee lines. A line is
                                            // only written when isDummyForPool is explicitly
                                            // false. A null or true value writes nothing, yet the
                                            // transaction is still marked exported and counted.
                                            if ((gdTrans.isDummyForPool() != null) && gdTrans.isDummyForPool().booleanValue()
                                                    == false) {
                                                //employee line
                                                dispenserNr = 0;
                                                if ((gdTrans.getGarmentDispenserCode() != null) &&
                                                        !gdTrans.getGarmentDispenserCode().equals("")) {
                                                    try {
                                                        // This is a second lookup with the same code, this
                                                        // time for DISPENSERNUMBER. The result is never
                                                        // written to the file.
                                                        dispenserNr = HelperService.getIDByCode(trans,
                                                                "GARMENTDISPENSER",
                                                                "DISPENSERNUMBER",
                                                                "CUSTOMER_ID",
                                                                Long.valueOf(customer.getID()),
                                                                "CODE",
                                                                gdTrans.getGarmentDispenserCode());
                                                    } catch (ExhaustedResultSetException e) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("No_garment_dispenser") +
                                                                " " + gdTrans.getGarmentDispenserCode() +
                                                                "." + res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }
                                                }
                                                // Record type 30 is used for transaction types 10
                                                // and 14, and 32 for type 11. After it come the
                                                // transaction ID, customer number, wearer number,
                                                // wearer name and dispenser code.
                                                file.write((((gdTrans.getGdTransactionType() ==
                                                        10) || (gdTrans.getGdTransactionType() == 14)) ? "30;" : "32" + ";") +
                                                        gdTrans.getID() + ";" + customer.getNumber() +
                                                        ";" +
                                                        gdTrans.getWearerNumber() + ";" + gdTrans.getWearerName() + ";" +
                                                        gdTrans.getGarmentDispenserCode() + ";");
                                                // Sex is written as 0 when it is "M" and 1 for any
                                                // other value. A null sex throws a
                                                // NullPointerException, and the outer catch then
                                                // rolls back the whole run.
                                                if (gdTrans.getSex().equals("M")) {
                                                    file.write("0" + ";");
                                                } else {
                                                    file.write("1" + ";");
                                                }
                                                //fixed code, always 0
                                                file.write("0" + ";");
                                                if (gdTrans.getCardNumber() != null) {
                                                    file.write(gdTrans.getCardNumber());
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerFirstName() != null) {
                                                    file.write(gdTrans.getWearerFirstName());
                                                }
                                                file.write(";");
                                                // Numeric fields are left empty when they are not
                                                // positive. The separator is always written, so the
                                                // column count stays the same.
                                                if (gdTrans.getDepartmentNumber() > 0) {
                                                    file.write("" + gdTrans.getDepartmentNumber());
                                                }
                                                file.write(";");
                                                if (gdTrans.getCostCenterCode() != null) {
                                                    file.write("" + gdTrans.getCostCenterCode());
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerDateActive() != null) {
                                                    // A date equal to or later than the ABS maximum date
                                                    // stands for "no date". It is written as an empty
                                                    // field.
                                                    if (ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(),
                                                            ABSUtil.getABSMaxDate()) < 0) {
                                                        file.write(gdTrans.getWearerDateActive().toString());
                                                    }
                                                }
                                                file.write(";");
                                                if (gdTrans.getWearerDateInactive() != null) {
                                                    if (ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(),
                                                            ABSUtil.getABSMaxDate())
                                                            < 0) {
                                                        file.write(gdTrans.getWearerDateInactive().toString());
                                                    }
                                                }
                                                file.write(";");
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
                                            // Reached both after writing the line and when it is
                                            // skipped as a dummy or null pool line.
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 12:
                                            // delete employee
                                            file.write("31;" + gdTrans.getID() + ";" +
                                                    customer.getNumber() + ";"
                                                    + gdTrans.getWearerNumber() + "\r\n");

                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 20:
                                            //add unique code
                                            UniqueItem ui = null;
                                            RaggedItem rag = null;
                                            // Type 20 (add unique code): the primary ID is first
                                            // looked up as a unique item. Any exception from that
                                            // lookup sends it to the ragged item lookup instead.
                                            if ((gdTrans.getPrimaryID() != null) && !gdTrans.getPrimaryID().equals("")) {
                                                try {
                                                    ui = pdUniqueItem.getUniqueItemByIDCode(trans,
                                                            gdTrans.getBusinessUnit().getID(),
                                                            gdTrans.getPrimaryID());
                                                } catch (Exception e) {
                                                    rag = (RaggedItem)pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
                                                            gdTrans.getBusinessUnit().getID());
                                                    // A missing item only drops the line when a
                                                    // secondary ID is needed. Otherwise the line is
                                                    // exported using the primary ID alone.
                                                    if ((rag == null) && bUseSecondayID) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("UniqueItem_not_found") + " " +
                                                                gdTrans.getPrimaryID() + "." +
                                                                res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }

                                                }
                                            }
                                            String secondaryID = "";
                                            secondaryID = gdTrans.getSecondaryID();
                                            // The secondary ID stored on the transaction comes
                                            // first, and the item's own ID is only a fallback.
                                            // When both are empty the line is dropped as an error.
                                            if (bUseSecondayID && (ui != null)) {
                                                if (((secondaryID == null) || secondaryID.equals("")) &&
                                                        ((ui.getSecondaryID() == null) || ui.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID == null) || secondaryID.equals("")) {
                                                    secondaryID = ui.getSecondaryID();
                                                }
                                            }
                                            if (bUseSecondayID && (rag != null)) {
                                                if (((secondaryID == null) || secondaryID.equals("")) &&
                                                        ((rag.getSecondaryID() == null) || rag.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID == null) || secondaryID.equals("")) {
                                                    secondaryID = rag.getSecondaryID();
                                                }
                                            }

                                            // Record type 50. The first ID field holds the
                                            // secondary ID when bUseSecondayID is set, and the
                                            // primary ID otherwise.
                                            file.write("50;" + gdTrans.getID() + ";");
                                            if (!bUseSecondayID) {
                                                file.write(gdTrans.getPrimaryID());
                                            } else {
                                                // This can still be null when bUseSecondayID is set
                                                // but no item was found. If the ragged lookup
                                                // returned nothing, the line is skipped earlier. If
                                                // the transaction had no primary ID, nothing was
                                                // looked up, and Writer.write(null) then throws a
                                                // NullPointerException.
                                                file.write(secondaryID);

                                            }
                                            file.write(";");
                                            // The second ID field holds the other ID. With
                                            // primary-ID export it gets the secondary ID, if there
                                            // is one. With the plant-wide secondary mode it gets
                                            // the primary ID. A dispenser-only secondary mode
                                            // leaves it empty.
                                            if (!(secondaryID == null) && !secondaryID.equals("") && !bUseSecondayID) {
                                                file.write(secondaryID);
                                            } else if (exportSecondary) {
                                                file.write(gdTrans.getPrimaryID());
                                            }
                                            file.write(";");
                                            // The flags are inverted: 0 means personalized or
                                            // customer owned, and 1 means not.
                                            if (gdTrans.isPersonalizedItem()) {
                                                file.write("0" + ";");
                                            } else {
                                                file.write("1" + ";");
                                            }
                                            file.write(gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";" +
                                                    customer.getNumber() + ";");
                                            // A wearer number is written only for personalized
                                            // items that have a positive wearer number.
                                            if ((gdTrans.getWearerNumber() > 0) && gdTrans.isPersonalizedItem()) {
                                                file.write((gdTrans.getWearerNumber() + ""));
                                            }
                                            file.write(";");
                                            file.write(gdTrans.getGarmentDispenserCode() + ";");
                                            if (gdTrans.isCustomerOwned()) {
                                                file.write("0" + ";");
                                            } else {
                                                file.write("1" + ";");
                                            }
                                            file.write(gdTrans.getLastIssueDate() + ";");
                                            // A negative number of washings means it is unknown,
                                            // and the field is left empty. Zero is written.
                                            if (gdTrans.getNumberOfWashings() >= 0) {
                                                file.write(gdTrans.getNumberOfWashings() + "");
                                            }
                                            file.write(";");
                                            file.write("\r\n");
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;
                                        case 21:
                                        case 22:
                                        case 23:
                                            // Types 21, 22 and 23 resolve their IDs in the same
                                            // way as type 20, but write a short record: the record
                                            // type, transaction ID and one ID.
                                            UniqueItem ui1 = null;
                                            RaggedItem rag1 = null;
                                            if ((gdTrans.getPrimaryID() != null) && !gdTrans.getPrimaryID().equals("")) {
                                                try {
                                                    ui1 = pdUniqueItem.getUniqueItemByIDCode(trans,
                                                            gdTrans.getBusinessUnit().getID(),
                                                            gdTrans.getPrimaryID());
                                                } catch (Exception e) {
                                                    rag1 = (RaggedItem)pdRaggedItem.getRaggedItem(trans, gdTrans.getPrimaryID(),
                                                            gdTrans.getBusinessUnit().getID());
                                                    if ((rag1 == null) && bUseSecondayID) {
                                                        log.addMessageLinePlusNewLine("\t" +
                                                                res.getString("UniqueItem_not_found") + " " +
                                                                gdTrans.getPrimaryID() + "." +
                                                                res.getString("Line_not_exported"));
                                                        nrErrors++;
                                                        continue;
                                                    }

                                                }
                                            }
                                            String secondaryID1 = "";
                                            secondaryID1 = gdTrans.getSecondaryID();

                                            if (bUseSecondayID && (ui1 != null)) {
                                                if (((secondaryID1 == null) || secondaryID1.equals("")) &&
                                                        ((ui1.getSecondaryID() == null) || ui1.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID1 == null) || secondaryID1.equals("")) {
                                                    secondaryID1 = ui1.getSecondaryID();
                                                }
                                            }
                                            if (bUseSecondayID && (rag1 != null)) {
                                                if (((secondaryID1 == null) || secondaryID1.equals("")) &&
                                                        ((rag1.getSecondaryID() == null) || rag1.getSecondaryID().equals(""))) {
                                                    log.addMessageLinePlusNewLine("\t" +
                                                            res.getString("SecondaryId_not_found") + " " +
                                                            gdTrans.getPrimaryID() + "." +
                                                            res.getString("Line_not_exported"));
                                                    nrErrors++;
                                                    continue;
                                                } else if ((secondaryID1 == null) || secondaryID1.equals("")) {
                                                    secondaryID1 = rag1.getSecondaryID();
                                                }
                                            }

                                            // Transaction type 21 is written as record 51, 22 as
                                            // 52 and 23 as 53.
                                            if (gdTrans.getGdTransactionType() == 21) {
                                                file.write("51;");
                                            }
                                            if (gdTrans.getGdTransactionType() == 22) {
                                                file.write("52;");
                                            }
                                            if (gdTrans.getGdTransactionType() ==
                                                    23) {
                                                file.write("53;");
                                            }
                                            file.write(gdTrans.getID() + ";");
                                            if (!bUseSecondayID) {
                                                file.write(gdTrans.getPrimaryID());
                                            } else {
                                                file.write(secondaryID1);

                                            }
                                            file.write(";");
                                            file.write("\r\n");
                                            gdTrans.setStatus(statusExported);
                                            nrTransExported++;
                                            break;

                                        case 30:
                                            // Product lines (types 30, 32 and 33) need a product
                                            // code. Without one, the line is counted as an error
                                            // and isn't stored, so it is picked up again by the
                                            // next run.
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("10;" +
                                                        gdTrans.getID() + ";" + customer.getNumber() + ";" +
                                                        gdTrans.getProductCode() +
                                                        ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");

                                                // export the image code of the product
                                                String imageCode = pdImage.getImageCodeForProduct(trans, gdTrans.getProductCode());
                                                file.write(imageCode + ";");
                                                file.write("\r\n");
                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " + res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        case 32:
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("11;" + gdTrans.getID() + ";" +
                                                        customer.getNumber() +
                                                        ";" + gdTrans.getProductCode() +
                                                        ";" + "\r\n");
                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " +
                                                        res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        case 33:
                                            if ((gdTrans.getProductCode() != null) &&
                                                    !gdTrans.getProductCode().equals("")) {
                                                file.write("12;" + gdTrans.getID() + ";" +
                                                        gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
                                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans,
                                                        gdTrans.getProductCode(),
                                                        gdTrans.getSizeCode());
                                                // A sequence number of zero or less is written as an
                                                // empty field.
                                                if (sequenceNumber > 0) {
                                                    file.write(sequenceNumber + ";" + "\r\n");
                                                } else {
                                                    file.write(";" + "\r\n");
                                                }

                                                gdTrans.setStatus(statusExported);
                                                nrTransExported++;
                                            } else {
                                                log.addMessageLinePlusNewLine("\t" +
                                                        res.getString("proxyPL_Message718") +
                                                        " " +
                                                        res.getString("Line_not_exported"));
                                                nrErrors++;
                                                continue;
                                            }
                                            break;
                                        default:
                                            // Unknown types are not written to the file. They get
                                            // status 60, and they still get an export date and are
                                            // stored, so the next run does not pick them up again.
                                            String msg = "\t" + res.getString("Transaction_not") +
                                                    " " + " - transaction type : " +
                                                    gdTrans.getGdTransactionType() + "." +
                                                    res.getString("Line_not_exported");
                                            int priority = 5;
                                            log.addMessageLinePlusNewLine(msg, priority);
                                            gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD",
                                                    "60",
                                                    session.getLocale())));
                                    }
                                    // Every line that reaches this point gets an export date and
                                    // is stored, whether it was written or not. If the store
                                    // fails, the line is counted as an error, but the loop goes
                                    // on.
                                    try {
                                        gdTrans.setExportDate(new java.sql.Date(System.currentTimeMillis()));
                                        nrTransactionRead++;
                                        pdGDTransaction.store(trans, gdTrans);
                                    } catch (Exception e) {
                                        log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                        nrErrors++;
                                    }
                                }

                            }
                            //export non pool uniques for recall
                            java.util.ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(trans, customer.getID());
                            if ((uiRecall != null) && (uiRecall.size() > 0)) {
                                java.util.Iterator uiRecallIt = uiRecall.iterator();
                                while (uiRecallIt.hasNext()) {
                                    UniqueItemNonPool ui = (UniqueItemNonPool)uiRecallIt.next();
                                    WearerEmployment we = ui.getWearerEmployment();
                                    pdWearerEmployment.load(we);
                                    boolean bUseSecondayID = false;
                                    if (we.getGarmentDispenser() != null) {
                                        GarmentDispenser gd = we.getGarmentDispenser();
                                        bUseSecondayID = gd.isUseSecondaryID();

                                    }
                                    // A recall item is left out when its dispenser uses secondary
                                    // IDs and the item has none.
                                    if (bUseSecondayID && (ui.getSecondaryID() == null)) {
                                        continue;
                                    }
                                    file.write("60;");
                                    if (bUseSecondayID) {
                                        file.write(ui.getSecondaryID());
                                    } else {
                                        file.write(ui.getPrimaryID());
                                    }
                                    file.write(";" + "\r\n");
                                }
                            }
                            // Items scanned in since the plant process last ran go into a second
                            // file, ABSSCANS_<customer>_<time stamp>.csv, in the same folder.
                            java.util.ArrayList uiInscan = pdUniqueItem.getNonPoolItemsForInscanTransaction(trans,
                                    customer.getID(),
                                    plantprocess.getLastRun());
                            if ((uiInscan != null) && (uiInscan.size() > 0)) {
                                // This produces the same time stamp as the main file, because cal
                                // is not re-read.
                                nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(1 +
                                        cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
                                String fileNameABSScans = "ABSSCANS_" + customer.getNumber() + "_" +
                                        nameDate + ".csv";
                                String fileNameScans = path2 + File.separatorChar + fileNameABSScans;
                                BufferedWriter bf = null;
                                try {
                                    // If this file can't be opened, bf stays null, and the first
                                    // write then throws a NullPointerException. That exception
                                    // escapes the customer catch and rolls back the whole run.
                                    bf = new BufferedWriter(new FileWriter(fileNameScans));
                                } catch (Exception ex) {
                                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileNameScans + " " +
                                            ex.getMessage());
                                    ExceptionHandlerServer.handle(ex);
                                }

                                java.util.Iterator uiInscanIt = uiInscan.iterator();
                                while (uiInscanIt.hasNext()) {
                                    long uinpID = ((Long)uiInscanIt.next()).longValue();
                                    UniqueItemNonPool uinp = new UniqueItemNonPool(uinpID);
                                    WearerEmployment we = uinp.getWearerEmployment();
                                    pdWearerEmployment.load(we);
                                    boolean bUseSecondayID = false;
                                    if (we.getGarmentDispenser() != null) {
                                        GarmentDispenser gd = we.getGarmentDispenser();
                                        bUseSecondayID = gd.isUseSecondaryID();
                                    }
                                    // The check runs before the item is loaded, so it sees only
                                    // the secondary ID that was set when the object was built from
                                    // its ID.
                                    if (bUseSecondayID && (uinp.getSecondaryID() == null)) {
                                        continue;
                                    }
                                    pdUniqueItem.load(uinp);
                                    bf.write("200;");
                                    if (bUseSecondayID) {
                                        bf.write(uinp.getSecondaryID());
                                    } else {
                                        bf.write(uinp.getPrimaryID());
                                    }
                                    bf.write(";" + uinp.getLastInScanDate().toString() + ";" + "\r\n");
                                }

                                if (bf != null) {
                                    try {
                                        bf.flush();
                                        bf.close();

                                    } catch (Exception e2) {
                                        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " +
                                                res.getString("proxyPL_Message200") + " " + fileNameScans + "\t" +
                                                e2.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                                        // A failed close resets the run-wide exported count to
                                        // zero. Counts from later customers are still added on
                                        // top.
                                        nrTransExportedAll = 0;
                                        ExceptionHandlerServer.handle(e2);
                                    }
                                }
                            }

                            // Read counts every stored line, including dropped dummy lines and
                            // lines of unknown type. Exported counts only lines marked with
                            // statusExported.
                            log.addMessageLinePlusNewLine(">" + nrTransactionRead +
                                    res.getString("msgTransactionRead") +
                                    nrTransExported +
                                    res.getString("transactions_exported") + " " + nrErrors + " " +
                                    res.getString("errors_encountered_"));
                            log.addMessageLinePlusNewLine("");
                            log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " +
                                    customer.getNumber() +
                                    " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
                            log.addMessageLinePlusNewLine("");
                            //process garment dispenser NA transactions
                            if ((gdNATransactions != null) && (gdNATransactions.size() != 0)) {
                                pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions,
                                        5);
                            }

                            cgd.setLastExport(new java.sql.Date(System.currentTimeMillis()));
                            cgd.setNumberTransExported((int)nrTransExported);
                            // The stored error count is the total minus the exported lines. It
                            // includes NA, unknown and dummy-skipped lines, so it can differ from
                            // nrErrors, which is what gets logged.
                            cgd.setNumberErrors((int)(transactions.size() - nrTransExported));
                            pdCustomerGarmentDispenser.store(trans, cgd);
                            nrTransExportedAll = nrTransExportedAll + nrTransExported;

                            nrErrorsAll = nrErrorsAll + nrErrors;
                        } catch (ServerArchipelException | IOException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
                            log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
                        } finally {
                            // The writer is closed for every path that opened it, including the
                            // continue paths and exception paths.
                            if (file != null) {
                                try {
                                    file.flush();
                                    file.close();
                                } catch (Exception e2) {
                                    log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "\t" +
                                            e2.getMessage() + "\r\n" + res.getString("msgFailedExportGD"));
                                    nrTransExportedAll = 0;
                                    ExceptionHandlerServer.handle(e2);
                                }
                            }
                        }
                    }

                }
            }
            // A single commit covers every customer's status changes, NA marks and dispenser
            // statistics.
            trans.commit();
        } catch (Exception e) {
            // Any failure that isn't caught per customer undoes every customer's database changes.
            // Files already written stay on disk.
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            ExceptionHandlerServer.handle(e);
        }

    }



}
