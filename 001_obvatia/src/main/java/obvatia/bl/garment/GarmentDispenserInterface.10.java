package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class GarmentDispenserInterface extends MethodObject {

    private Session session;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearer pdWearer;
    ABSResourceBundle res;
    private ArrayList plantCodesWithKUAModule;
    private Plant processPlant = null;
    private int interfaceType;
    protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
    private long nG1;
    private long nG2;
    private ArrayList exportCustG1 = null;
    private ArrayList exportCustG2 = null;

    /**
     * Exports the pending garment dispenser transactions of each customer of the plant in UNIMAT format
     * into the customer's download folder.
     */
    public void exportToUNIMATGarmentDispenser(Transaction trans, ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException {
        // Status "20" of type "GD" is the one given to every transaction that passes the checks in
        // the status loop.
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        List<String> wearerFunction = null;
        String functionCode = null;
        try {
            processPlant = plantprocess.getPlant();
            String path = "";
            boolean exportSecondary = false;
            try {
                // The error text is built before the lookup so the catch block can log which
                // setting failed. Any failure here ends the whole run before anything is exported.
                errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            try {
                errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception ex) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            // Only the date part matters here, because compareSQLDates compares it against the
            // customer's active date.
            java.util.Date now = new Date(System.currentTimeMillis());
            ArrayList customers;
            Iterator it;
            String hlpStr;
            // The per-interface totals are reset for every run. They accumulate over all customers
            // and are written by exportInterfaceType after the commit.
            exportCustG1 = new ArrayList();
            exportCustG2 = new ArrayList();
            nG1 = 0;
            nG2 = 0;
            // Only customers returned for this plant are processed. An empty or null result ends
            // the run with a message and no commit.
            customers = pdCustomerGarmentDispenser.getCustomersToExport(trans, plantprocess.getPlant().getID(), 3, 4);
            if (customers == null || customers.size() == 0) {
                log.addMessageLinePlusNewLine(res.getString("There_are_no1"));
                return;
            } else {
                it = customers.iterator();
                while (it.hasNext()) {
                    ArrayList gdNATransactions = new ArrayList();
                    Customer customer = (Customer) it.next();
                    // Association type 4 marks check-in customers. They get in-circulation lines
                    // (record "9") instead of recall lines (record "3"), and their unique items
                    // are updated after export.
                    if (customer.getAssociationType() == 4) {
                        log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceUnimatCheckIn"));
                    } else {
                        log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceUnimat"));
                    }
                    // Customers whose active date is still in the future are logged and skipped.
                    // Nothing is written for them and no status is changed.
                    if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
                        log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
                        continue;
                    }
                    String path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                    File dir = new File(path2);
                    boolean folderCreated = false;
                    if (!dir.isDirectory()) {
                        folderCreated = dir.mkdirs();
                        if (!folderCreated) {
                            throw new IOException("Failed to create file!");
                        }
                    }
                    path2 = dir.getPath();
                    getKRFileName(true);
                    //now we should define the name of the file where we are going to dump the transactions.
                    String fileName = path2 + File.separatorChar + "EXP2UNI.TXT";
                    //open a new file system
                    BufferedWriter file = null;
                    File F = new File(fileName);
                    if (!F.exists()) {
                            // The export file is only ever replaced, never appended to. When no
                            // EXP2UNI.TXT is present, updateExportCreatedToSent runs for this
                            // customer before the new file is written. When the file is still
                            // there, that update is skipped and the file is overwritten by the
                            // FileWriter below.
                            pdGDTransaction.updateExportCreatedToSent(trans, customer.getID(), plantCodesWithKUAModule);
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_UnimatFileNotExists"));
                        } else {
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_UnimatFileExists"));
                        }

                        try {
                            file = new BufferedWriter(new FileWriter(fileName));
                        } catch (Exception ex) {
                            log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                            ExceptionHandlerServer.handle(ex);
                            // If the file cannot be opened, the customer is skipped entirely. Its
                            // export statistics are not updated and its NA transactions are not
                            // marked. Status changes are not made either, because those happen
                            // inside the following block.
                            continue;
                        }
                        try {
                            long nrTransExported = 0;
                            int nrErrors = 0;
                            ArrayList leftTransaction = new ArrayList();
                            ArrayList transactions = pdGDTransaction.getCollectionToExport(trans, customer.getID(), 1);
                            if (transactions != null && transactions.size() > 0) {
                                Iterator it2 = transactions.iterator();
                                while (it2.hasNext()) {
                                    GDTransaction gdTrans = (GDTransaction) it2.next();
                                    // These transaction types are never written to the file. Their
                                    // IDs are collected in gdNATransactions, and the whole batch
                                    // is marked by setNAGDTransactionsExported near the end of the
                                    // customer's export. They bypass the status update in the next
                                    // loop.
                                    if (gdTrans.getGdTransactionType() == 90
                                            || gdTrans.getGdTransactionType() == 50
                                            || gdTrans.getGdTransactionType() == 51
                                            || gdTrans.getGdTransactionType() == 52
                                            || gdTrans.getGdTransactionType() == 30
                                            || gdTrans.getGdTransactionType() == 31
                                            || gdTrans.getGdTransactionType() == 32
                                            || gdTrans.getGdTransactionType() == 33
                                            || gdTrans.getGdTransactionType() == 34) {
                                        gdNATransactions.add(gdTrans.getID());
                                    } else {
                                        // A type 40 transaction with a product code is paired with
                                        // a matching transaction from the same batch by
                                        // checkIssueProdCode. Both go into leftTransaction, and
                                        // the contains checks keep either from being added twice.
                                        // Without a match in the batch, the transaction is kept
                                        // only if isFoundTransaction finds the product code in the
                                        // database.
                                        if (gdTrans.getGdTransactionType() == 40 && gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
                                            GDTransaction issueTrans = checkIssueProdCode(transactions, gdTrans.getProductCode());
                                            if (issueTrans != null) {
                                                if (!leftTransaction.contains(issueTrans)) {
                                                    leftTransaction.add(issueTrans);
                                                }
                                                if (!leftTransaction.contains(gdTrans)) {
                                                    leftTransaction.add(gdTrans);
                                                }
                                            } else {
                                                   if (!pdGDTransaction.isFoundTransaction(trans, gdTrans.getProductCode())) {
                                                        log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("msgAddproduct") + " " + gdTrans.getProductCode() + " " + res.getString("msgToFunction") + " " + gdTrans.getFunctionCode() + " " + res.getString("msgNotExportNoIssueForThisProduct"));
                                                   //if the parent transaction is not found, the current transaction will not be exported and it will not get the EXPORTED status.
                                                   continue;
                                                   }
                                            }
                                        }
                                        if (!leftTransaction.contains(gdTrans)) {
                                            leftTransaction.add(gdTrans);
                                        }
                                    }
                                }
                            }

                            ArrayList removeLeftTransaction = new ArrayList();
                            long initialTransNr = leftTransaction.size();
                            Iterator it2 = leftTransaction.iterator();
                            //set Garment Dispenser Transaction status in the DB
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();
                                // This condition must stay identical to the ones in the counting
                                // loop and the writing loop. A transaction gets the exported
                                // status only when all of these hold. Its secondary ID is valid.
                                // Either its function code is one or two digits, or its type is
                                // not 40, 41 or 42. Its garment dispenser code is all digits. A
                                // transaction that fails stays in leftTransaction without a status
                                // change, so it is counted as an error below.
                                if (isValidSecondaryID(exportSecondary, gdTrans, trans) && ((gdTrans.getFunctionCode() != null
                                        && !gdTrans.getFunctionCode().equals("")
                                        && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                        && gdTrans.getGdTransactionType() != 41
                                        && gdTrans.getGdTransactionType() != 42)) && ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                    try {
                                        gdTrans.setStatus(statusExported);
                                        pdGDTransaction.store(trans, gdTrans);
                                    } catch (Exception ex) {
                                        log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus") + " : " + gdTrans);
                                        // A transaction whose status could not be stored is
                                        // dropped from leftTransaction below, so no line is
                                        // written for it. It still counts as one error.
                                        removeLeftTransaction.add(gdTrans);
                                        nrErrors++;
                                    }
                                }
                            }
                            //remove leftTransactions that couldn't change their status..
                            if (removeLeftTransaction != null && removeLeftTransaction.size() > 0) {
                                Iterator it3 = removeLeftTransaction.iterator();
                                while (it3.hasNext()) {
                                    GDTransaction gdTrans = (GDTransaction) it3.next();
                                    leftTransaction.remove(gdTrans);
                                }
                            }

                            //check if the created tranasctions can actually be exported
                            it2 = leftTransaction.iterator();
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();

                                // This pass only counts errors for the statistics and the header.
                                // Nothing is removed here, and the writing loop repeats the same
                                // checks to decide what is skipped.
                                if (!isValidSecondaryID(exportSecondary, gdTrans, trans)) {
                                    nrErrors++;
                                    continue; //no data exported but export should be continued
                                }

                                else if ((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")
                                        && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                        && gdTrans.getGdTransactionType() != 41
                                        && gdTrans.getGdTransactionType() != 42)) 
                                {
                                    if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                        nrErrors++;
                                    }
                                }
                                else {
                                    nrErrors++;
                                }
                            }
                            nrTransExported = leftTransaction.size();
                            //count the unique items to recall
                            ArrayList arrayRecall = null;
                            //not for check-in customers
                            if (customer.getAssociationType() != 4) {
                                arrayRecall = pdUniqueItem.getNonPoolItemsForUnimat(trans, null, customer.getID());
                                if (arrayRecall != null && arrayRecall.size() > 0) {
                                    it2 = arrayRecall.iterator();
                                    while (it2.hasNext()) {
                                        String primaryID = (String) it2.next();
                                        String garmCode = (String) it2.next();
                                        String secID = (String) it2.next();
                                        if (!ABSUtil.containsJustDigits(garmCode)) {
                                            nrErrors++;
                                        } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                            nrErrors++;
                                        }
                                    }
                                    // getNonPoolItemsForUnimat returns a flat list of primary ID,
                                    // garment dispenser code and secondary ID, repeated. The loop
                                    // reads three elements per line. A list whose size is not a
                                    // multiple of 3 would make next() throw
                                    // NoSuchElementException.
                                    nrTransExported += arrayRecall.size() / 3; //every line has 3 elements
                                }
                            }
                            //count Unique Items In Circ for CheckIn - orders
                            ArrayList arrayUniqueItemInCirc = new ArrayList();
                            if (customer.getAssociationType() == 4) {
                                arrayUniqueItemInCirc = pdUniqueItem.getNonPoolItemsForUnimatCheckIn(trans, null, customer.getID());
                                if (arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() > 0) {
                                    it2 = arrayUniqueItemInCirc.iterator();
                                    while (it2.hasNext()) {
                                        String primaryID = (String) it2.next();
                                        String garmCode = (String) it2.next();
                                        String dateOutScan = (String) it2.next();
                                        String secID = (String) it2.next();
                                        if (!ABSUtil.containsJustDigits(garmCode)) {
                                            nrErrors++;
                                        } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                            nrErrors++;
                                        }
                                    }
                                    // Here each in-circulation item takes four elements: primary
                                    // ID, garment code, out-scan date and secondary ID. Example:
                                    // 12 elements give 3 lines.
                                    nrTransExported += arrayUniqueItemInCirc.size() / 4; //every line has 4 elements
                                }
                            }

                            // This is the count placed in the header line. It is the kept
                            // transactions plus the recall and in-circulation lines, minus every
                            // error counted above. Example: 10 kept transactions plus 6 recall
                            // elements (2 lines), with 3 errors, gives 9. The result can be zero
                            // or negative, and the header is written with it anyway.
                            nrTransExported = nrTransExported - (long) nrErrors;
                            if (nrTransExported <= 0) {
                                log.addMessageLinePlusNewLine("\t" + res.getString("NoLinesExported"));
                            }
                            // count exported lines and customers per interface type G1/G2

                            int interfaceType = pdGarmentDispenser.getInterfaceTypeGarmentDispenser(trans, customer.getID());
                            // Customers with an interface type other than 1 or 2 are exported but
                            // do not appear in either total.
                            if (interfaceType == 1) {
                                nG1 = nG1 + nrTransExported;
                                exportCustG1.add(Long.valueOf(customer.getNumber()));
                            }

                            if (interfaceType == 2) {
                                nG2 = nG2 + nrTransExported;
                                exportCustG2.add(Long.valueOf(customer.getNumber()));
                            }

                            //writte the header
                            file.write("\"0\",\"" + fmt.format(Calendar.getInstance().getTime()) + "\",");
                            // The header line is "0", then the date as yyyyMMdd, the time as HHmm,
                            // and the line count, each quoted and separated by commas.
                            file.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\",\"" + nrTransExported + "\"");
                            file.write("\r\n");
                            hlpStr = "";
                            it2 = leftTransaction.iterator();
                            while (it2.hasNext()) {
                                GDTransaction gdTrans = (GDTransaction) it2.next();
                                wearerFunction = null;
                                //Handle each transaction depending on its type
                                if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode())) {
                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("GarmentDisp_NotNumeric1") + " " + gdTrans.getGarmentDispenserCode() + " " + res.getString("GarmentDisp_NotNumeric2"));
                                } else if ((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")
                                       && gdTrans.getFunctionCode().trim().length() <= 2 && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || (gdTrans.getGdTransactionType() != 40
                                       && gdTrans.getGdTransactionType() != 41
                                       && gdTrans.getGdTransactionType() != 42)) {
                                    if (!isValidSecondaryID(exportSecondary, gdTrans, trans)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
                                        continue;
                                    }

                                    Wearer wer = null;
                                    // A wearer ID of -1 means no wearer was found for this number.
                                    // The wearer then stays null and the dispense credit stays 0.
                                    long wearerID = -1;
                                    try {
                                        wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", gdTrans.getWearerNumber());
                                    } catch (ExhaustedResultSetException erse) {
                                        wearerID = -1;
                                        ExceptionHandlerServer.handleWithLogOnly(erse, "");
                                    }
                                    long maxGarmNr = 0;
                                    if (wearerID > 0) {
                                        wer = new Wearer(wearerID);
                                        try {
                                            pdWearer.loadInfo(trans, wer);
                                            maxGarmNr = pdWearer.getSumDispensCredit(trans, wearerID);
                                        } catch (Exception ex) {
                                            ExceptionHandlerServer.handle(ex);
                                            log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("msgErrorWhenLoadWearerInfo") + " " + gdTrans.getWearerName());
                                        }
                                    }
                                    switch (gdTrans.getGdTransactionType()) {
                                        case 10:
                                        case 14:
                                            //Retrieve function if wearer is found..
                                            if (customer != null && customer.getID() > 0 && gdTrans.getWearerNumber() > 0) {
                                                wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(trans, customer.getID(), gdTrans.getWearerNumber());
                                            }
                                            functionCode = null;
                                            
                                            if (wearerFunction == null || wearerFunction.isEmpty()) {
                                                // when no function is retrieved we have to take the one coming with the transaction.
                                                functionCode = gdTrans.getFunctionCode();
                                            } else {
                                                // The function code comes from the first non-empty
                                                // entry of the wearer's function list, checked in
                                                // order. If the list is empty or both of the first
                                                // two entries are empty, the transaction's own code
                                                // is used. A non-empty list with only one element
                                                // would make get(1) throw.
                                                if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty()) {
                                                            functionCode = wearerFunction.get(0);
                                                } else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty()) {
                                                    functionCode = wearerFunction.get(1);
                                                } else {
                                                    functionCode = gdTrans.getFunctionCode();
                                                }
                                            }
                                            hlpStr = getAddWearer(gdTrans.getWearerNumber(), gdTrans.getWearerName() != null ? gdTrans.getWearerName() : "", 
                                            wer, gdTrans.getDepartmentNumber(), gdTrans.getGarmentDispenserCode(), customer, functionCode, 
                                            gdTrans.getSex(), log, maxGarmNr, gdTrans.getID(), gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "");
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = "\"5\",";
                                            }
                                            if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13) {
                                                hlpStr = "\"7\",";
                                            }
                                            hlpStr = hlpStr + getWearerNumber(gdTrans.getWearerNumber(), gdTrans.getID(), log);
                                            if (wer == null) {
                                                // With no wearer loaded, the admin number is used if
                                                // present, otherwise the wearer number.
                                                hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() == null ? "" + gdTrans.getWearerNumber() : gdTrans.getAdminNr()) + "\",";
                                            } else {
                                                if (gdTrans.getGdTransactionType() == 11) {
                                                    // For type 11 the old admin number takes precedence
                                                    // over the current one, and an empty field is
                                                    // written when both are null.
                                                    hlpStr = hlpStr + "\"" + (gdTrans.getOldAdminNumber() != null ? gdTrans.getOldAdminNumber() : (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "")) + "\",";
                                                } else {
                                                    hlpStr = hlpStr + getAdminNr(wer, gdTrans.getID(), log);
                                                }
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + getExportStr(wer != null ? gdTrans.getWearerName() : "", 40) + ",";
                                                // For type 11 the old garment dispenser number is
                                                // preferred. The new one appears further on only if
                                                // it differs.
                                                hlpStr = hlpStr + "\"" + (gdTrans.getOldGDNumber() != null ? gdTrans.getOldGDNumber() : gdTrans.getGarmentDispenserCode()) + "\",";
                                            } else {
                                                hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                                hlpStr = hlpStr + "\"" + gdTrans.getSex() + "\",";
                                            }

                                            hlpStr = hlpStr + getCustNr(customer, gdTrans.getID(), log);
                                            if (gdTrans.getGdTransactionType() == 12
                                                || gdTrans.getGdTransactionType() == 13) {
                                                // Types 12 and 13 end after the customer number, so
                                                // the trailing comma added by getCustNr is removed.
                                                hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                if (gdTrans.getDepartmentNumber() > 999) {
                                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("Dept_BigValue") + " " + gdTrans.getDepartmentNumber() + " " + res.getString("GarmentDisp_BigValue"));
                                                    // Department numbers above 999 are cut to their
                                                    // first three digits, and a warning is logged.
                                                    // Example: 1234 is written as "123".
                                                    hlpStr = hlpStr + "\"" + ((String.valueOf(gdTrans.getDepartmentNumber())).trim()).substring(0, 3) + "\",";
                                                } else {
                                                    hlpStr = hlpStr + "\"" + ((String.valueOf(gdTrans.getDepartmentNumber())).trim()) + "\",";
                                                }
                                                // The dispense credit is cut the same way. Example:
                                                // 2500 is written as "250".
                                                if (maxGarmNr > 999) {
                                                    log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("MaxNrOfGarm") + " " + maxGarmNr + " " + res.getString("GarmentDisp_BigValue"));
                                                    hlpStr = hlpStr + "\"" + String.valueOf(maxGarmNr).substring(0, 3) + "\"";
                                                } else {
                                                    hlpStr = hlpStr + "\"" + maxGarmNr + "\"";
                                                }
                                            }
                                            if (gdTrans.getGdTransactionType() == 11) {
                                                hlpStr = hlpStr + ",\"\",";
                                                // The current dispenser code is written only when an
                                                // old number exists and differs from it. Otherwise
                                                // the field is empty.
                                                if (gdTrans.getOldGDNumber() != null && gdTrans.getGarmentDispenserCode() != null && !gdTrans.getOldGDNumber().equals(gdTrans.getGarmentDispenserCode())) {
                                                    hlpStr = hlpStr + "\"" + gdTrans.getGarmentDispenserCode() + "\",";
                                                } else {
                                                    hlpStr = hlpStr + "\"\",";
                                                }
                                                hlpStr = hlpStr + "\"\",";
                                                hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "") + "\"";
                                                hlpStr = hlpStr.substring(0, hlpStr.length());
                                            }
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 20:
                                            String strID = "";
                                            // The item is identified by its secondary ID when
                                            // EXPORTSECONDARYIDCODE is set, and by its primary ID
                                            // otherwise.
                                            if (exportSecondary) {
                                                strID = getSecondaryID(gdTrans, trans);
                                            } else {
                                                strID = gdTrans.getPrimaryID();
                                            }
                                            hlpStr = getIssueGarmentsToWearer(trans, gdTrans.getWearerNumber(), wer, strID, gdTrans.getProductCode(), gdTrans.getSizeCode(), gdTrans.getGarmentDispenserCode(), customer, gdTrans.getID(), gdTrans.getProductCode(), log);
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 21:
                                        case 22:
                                        case 23:
                                            String secID = "";
                                            if (exportSecondary) {
                                                secID = getSecondaryID(gdTrans, trans);
                                            } else {
                                                secID = gdTrans.getPrimaryID();
                                            }
                                            hlpStr = "\"4\",";
                                            hlpStr = hlpStr + getPrimaryID(secID, gdTrans.getID(), log);
                                            hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            // The trailing comma after the last field is dropped,
                                            // and record "4" ends with the dispenser code.
                                            hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            file.write(hlpStr);
                                            file.write("\r\n");
                                            break;
                                        case 40:
                                        case 41:
                                            //Retrieve function if wearer is found..
                                            if (customer != null && customer.getID() > 0 && gdTrans.getWearerNumber() > 0) {
                                                wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(trans, customer.getID(), gdTrans.getWearerNumber());
                                            }
                                            functionCode = null;
                                            
                                            if (wearerFunction == null || wearerFunction.isEmpty()) {
                                                // when no function is retrieved we have to take the one coming with the transaction.
                                                functionCode = gdTrans.getFunctionCode();
                                            } else {
                                                 // This uses the same precedence as for types 10 and
                                                 // 14: the first non-empty list entry, otherwise the
                                                 // transaction's function code.
                                                 if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty()) {
                                                            functionCode = wearerFunction.get(0);
                                                } else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty()) {
                                                    functionCode = wearerFunction.get(1);
                                                } else {
                                                    functionCode = gdTrans.getFunctionCode();
                                                }
                                            }
                                            // Without a product code, a wearer-function line is
                                            // written. With one, a product-to-function line is
                                            // written instead.
                                            if (gdTrans.getProductCode() == null || gdTrans.getProductCode().equals("")) {
                                                hlpStr = getAddWearerFunction(gdTrans.getWearerNumber(), wer, gdTrans.getGarmentDispenserCode(), functionCode, customer, gdTrans.getID(), log);
                                                file.write(hlpStr);
                                                file.write("\r\n");

                                            } else {
                                                hlpStr = getAddProductWearerFunction(functionCode, gdTrans.getProductCode(), gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                                file.write(hlpStr);
                                                file.write("\r\n");
                                            }
                                            break;
                                        case 42:
                                            // Type 42 writes record "D" when a product code is
                                            // present, and record "B" (dispenser and function
                                            // only) otherwise.
                                            if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) {
                                            	hlpStr = "\"D\",";
                                                
                                            	hlpStr = hlpStr + getProductCode(gdTrans.getProductCode(), gdTrans.getID(), log);
                                            	hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                            	hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                            	
                                            	hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                            	file.write(hlpStr);
                                               	file.write("\r\n");
                                            } else {
                                            	hlpStr = "\"B\",";
                                            	hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(), gdTrans.getID(), log);
                                              	hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(), gdTrans.getID(), log);
                                              	
                                              	hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                              	file.write(hlpStr);
                                              	file.write("\r\n");
                                            }
                                    }
                                } else {
                                    // These lines only explain in the log why the function code
                                    // blocked the export. Nothing is written to the file for such
                                    // a transaction.
                                    if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("")) {
                                        if (gdTrans.getFunctionCode().trim().length() > 2 || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) {
                                            log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("FuncCode_NotNumeric") + " " + res.getString("msgInvalid"));
                                        }
                                    } else {
                                        log.addMessageLinePlusNewLine("\t" + gdTrans.getID() + ": " + res.getString("FuncCode_NotNumeric") + " " + res.getString("msgIsEmpty"));
                                    }
                                }
                            }
                            //write UniqueItems
                            if (arrayRecall != null && arrayRecall.size() != 0) {
                                it2 = arrayRecall.iterator();
                                while (it2.hasNext()) {
                                    String primaryID = (String) it2.next();
                                    String gcode = (String) it2.next();
                                    String secID = (String) it2.next();
                                    if (!ABSUtil.containsJustDigits(gcode)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
                                    } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + primaryID + "." + res.getString("Line_not_exported"));
                                    } else {
                                        hlpStr = "\"3\",";
                                        // The item is identified by its secondary ID when
                                        // secondary export is on, and by its primary ID otherwise.
                                        if (!exportSecondary) {
                                            hlpStr = hlpStr + getPrimaryID(primaryID, -1, log);
                                        } else {
                                            hlpStr = hlpStr + getPrimaryID(secID, -1, log);
                                        }
                                        hlpStr = hlpStr + getGarmDispenser(gcode, -1, log);
                                        hlpStr = hlpStr.substring(0, hlpStr.length() - 1);
                                        file.write(hlpStr + "\r\n");
                                    }
                                }
                            }

                            //write In Circ Unique Items for CheckIn - orders
                            if (customer.getAssociationType() == 4 && arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() != 0) {
                                Iterator itUI = arrayUniqueItemInCirc.iterator();
                                while (itUI.hasNext()) {
                                    String primaryID = (String) itUI.next();
                                    String garmCode = (String) itUI.next();
                                    String dateOutScan = (String) itUI.next();
                                    String secID = (String) itUI.next();

                                    if (!ABSUtil.containsJustDigits(garmCode)) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2"));
                                    } else if (exportSecondary && (secID == null || secID.equals(""))) {
                                        log.addMessageLinePlusNewLine("\t" + res.getString("SecondaryId_not_found") + " " + primaryID + "." + res.getString("Line_not_exported"));
                                    } else {
                                        hlpStr = "\"9\",";
                                        if (!exportSecondary) {
                                            hlpStr = hlpStr + getPrimaryID(primaryID, -1, log);
                                        } else {
                                            hlpStr = hlpStr + getPrimaryID(secID, -1, log);
                                        }
                                        hlpStr = hlpStr + getGarmDispenser(garmCode, -1, log);
                                        // Record "9" ends with the out-scan date and keeps no
                                        // trailing comma, so no substring is needed.
                                        hlpStr = hlpStr + "\"" + dateOutScan + "\"";
                                        file.write(hlpStr + "\r\n");
                                    }
                                }
                            }

                            //mark the NA transactions as exported
                            if (gdNATransactions != null && gdNATransactions.size() != 0) {
                                pdGDTransaction.setNAGDTransactionsExported(trans, customer.getID(), gdNATransactions, 3);
                            }
                            //update the customer's export statistics
                            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                            pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                            cgd.setLastExport(new Date(System.currentTimeMillis()));
                            // The long count is cast to int for storage. Negative values from the
                            // error subtraction are stored as they are.
                            cgd.setNumberTransExported((int) nrTransExported);
                            cgd.setNumberErrors(nrErrors);
                            pdCustomerGarmentDispenser.store(trans, cgd);
                            if (customer.getAssociationType() == 4) {
                                // This runs only for check-in customers, after their
                                // in-circulation items have been written.
                                pdUniqueItem.updateToCleanInGarmDisp(trans, customer.getID());
                            }
                        } finally {
                            // The file is always closed, even when writing fails, and a close
                            // error is only logged.
                            if (file != null) {
                                try {
                                    file.close();
                                } catch (Exception ex) {
                                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                                }
                            }
                        }
                    
                }
            }
            // All customers share one commit. The catch below rolls back the whole run, so a
            // failure for a later customer also undoes the status changes made for earlier ones.
            // Files already written stay on disk.
            trans.commit();

            exportInterfaceType(path, log);

            return;
        } catch (IOException | ServerArchipelException e) {
            trans.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException ex) {
            }
            ExceptionHandlerServer.handle(e);
            return;
        }
    }

}
