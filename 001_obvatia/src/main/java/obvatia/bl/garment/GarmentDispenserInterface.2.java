package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Builds the initial-upload CSV for one customer's garment dispensers, with up to four sections
 * written in a fixed order: product/size records (10, 12), wearer functions (20), wearers (30) and
 * garments (50). The progress bar always advances four units, one per section, whether or not the
 * section is exported.
 */
public class GarmentDispenserInterface extends MethodObject{
    private Session session;
    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductSize pdProductSize;
    private IPDWearerFunction pdWearerFunction;
    private IPDDepartment pdDepartment;
    private IPDSizeType pdSizeType;
    ABSResourceBundle res;
    String dirPath = null;

    /**
     * minGDCode and maxGDCode limit wearers and garments by dispenser code. fromIssueDate and
     * toIssueDate only filter garments. includeAssignedGarments is passed only to the non-pool
     * garment query. An export that writes no line leaves no file behind.
     */
    public void exportInitialABSStandardOrWKNCData(CallbackObject progress,
            long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
            boolean exportWearers, boolean exportGarments, boolean exportFixedInfo, boolean includeAssignedGarments) throws ServerArchipelException {
        Transaction trans = null;
        String path = "";
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        BufferedWriter file = null;
        boolean exportSecondary = false;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);

            // The log is created before any setting is read, so the early returns and the catch
            // blocks below can always write to it. The catch block also writes to it, so a failure
            // before this point would fail again there.
            log = new ScheduledProcessLogFile(
                    "InitialUpload_ExportFixedInfo_Customer" + customer.getNumber(),
                    ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                    absLogProcessJobID, systemSettingLogDestination, dirPath);
            proxyPL.startProcess();

            // get the customer garment dispenser object
            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
            // cgd is loaded here because getInterfaceI() == 6 decides later whether records 12
            // carry the customer number and whether records 20 are written at all.
            pdCustomerGarmentDispenser.loadInfo(trans, cgd);

            // get the desired path
            try {
                path = AppServer.getInstance().
                        getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                // The key text starts with a space. The lookup has to match the resource key
                // exactly, so the space must stay.
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " 
                                   + res.getString("msgnot_defined_"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + 
                                              res.getString("msgnot_defined_"));
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            try {
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                // A missing EXPORTSECONDARYIDCODE setting ends the export without any message to
                // progress or log, unlike the path failure above. endProcess still runs in
                // finally.
                return;
            }

            // Files go to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD. For example, base
            // /data and customer 1234 give /data/1234/DOWNLOAD.
            path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

            // try to access the location; if not, try to create it
            File dir = new File(path);
            boolean folderCreated = false;
            // mkdirs() returns false when the folder cannot be made. The thrown exception is
            // reported by the generic catch below.
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated) {
                    throw new Exception("Failed to create file!");
                }
            }

            // create the file
            path = dir.getPath();

            Calendar cal = Calendar.getInstance();
            // The stamp is year, month, day, hour and minute, with Calendar's zero-based month
            // shifted by one. For example, 5 March 2024 at 09:07 gives 202403050907, so the name
            // is INIT_202403050907_1234.csv. Two runs in the same minute for the same customer
            // produce the same name, and FileWriter replaces the earlier file.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
            String fileName = path + File.separatorChar + "INIT_" + nameDate + "_" + customer.getNumber() + ".csv";

            try {
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                // could not create file at the specified location!
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301")
                                              + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(ex);
                return;
            }

            // Four units, matching the four incrementBar calls below (fixed info, wearers,
            // pool-unrelated garments, pool-related garments).
            proxyPL.setNoOfUnitsBar(4);

            // first part = fixed information
            if (exportFixedInfo) {

                proxyPL.setMessage(res.getString("proxyPL_Message700"));
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));

                // get the PLPC objects for the customer
                ArrayList plpclist = pdProductListPerCustomer.getPLPCForGDABSStandardInitialUpload(trans, customer.getID());

                if (plpclist.size() > 0) {
                    Iterator it = plpclist.iterator();
                    while (it.hasNext()) {
                        long plpcID = ((Long) it.next()).longValue();
                        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                        // Each ID from the list is loaded into its own object. That means one
                        // extra load per product line.
                        pdProductListPerCustomer.load(trans, plpc);

                        String sizeType = null;
                        sizeType = pdSizeType.getSizeTypeCodeForProduct(trans, plpc.getProduct().getID());

                        // write into the file
                        file.write("10;0;" + customer.getNumber() + ";" + plpc.getProduct().getCode() + ";"
                                + plpc.getProduct().getDescription(session.getCurrentLanguage()) + ";" + sizeType + ";");

                        if (plpc.getProduct().getImage() != null) {
                            file.write("" + plpc.getProduct().getImage().getCode());
                        }
                        // Every record ends with CRLF no matter what platform the server runs on.
                        file.write("\r\n");

                        // for each size definition write lines with product
                        // sizes:
                        // record type = 12, version number=0, product
                        // number(garment number), product size number, search
                        // number

                        if (plpc.getSizeDefinition().getCode().equals("*")) {
                            ArrayList productSizes = pdProductSize.getAllProductSizes(trans, plpc.getProduct().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                Iterator iterator = productSizes.iterator();
                                while (iterator.hasNext()) {
                                    ProductSize ps = (ProductSize) iterator.next();

                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, plpc.getProduct().getCode(), ps.getCode());

                                    file.write("12;0;" + ps.getProduct().getCode() + ";" + ps.getCode() + ";" + String.valueOf(sequenceNumber)
                                            + ";");
                                    if (cgd.getInterfaceI() == 6) {
                                        file.write(String.valueOf(customer.getNumber()));
                                    }
                                    file.write("\r\n");
                                }
                            }
                        } else {
                            // For a specific size definition, only one record 12 is written.
                            // Elements 0 and 1 of the returned list fill the product and size
                            // columns, so the list is taken to hold at least two entries once it
                            // is non-empty.
                            ArrayList productSizes = pdProductSize.getProductSizeForSizeDefinition(trans, plpc.getProduct().getID(), plpc
                                    .getSizeDefinition().getID());
                            if (productSizes != null && productSizes.size() > 0) {

                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(trans, plpc.getProduct().getCode(), plpc
                                        .getSizeDefinition().getCode());

                                file.write("12;0;" + productSizes.get(0) + ";" + productSizes.get(1) + ";" + String.valueOf(sequenceNumber)
                                        + ";");
                                if (cgd.getInterfaceI() == 6) {
                                    file.write(String.valueOf(customer.getNumber()));
                                }
                                file.write("\r\n");
                            }
                        }
                    }

                } else {
                    proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                }

                // write the wearer function information
                if (cgd.getInterfaceI() == 6) {
                    ArrayList<WearerFunction> wFunctions = pdWearerFunction.getWearerFunctionsForWNCInitialExport(trans, customerID);
                    if (wFunctions != null && wFunctions.size() > 0) {
                        Iterator iter = wFunctions.iterator();
                        while (iter.hasNext()) {
                            WearerFunction wf = (WearerFunction) iter.next();
                            file.write("20;" + "0" + ";" + customer.getNumber() + ";" + wf.getCode() + ";" + wf.getDescription() + ";" + 
                                            wf.getExportGDCode() + ";" + wf.getDefaultDispenseCredit() + ";" + "\r\n");
                        }
                    } else {
                        proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // second part = export wearer info
            if (exportWearers) {

                proxyPL.setMessage(res.getString(" proxyPL_Message97"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));

                // get the wearer employment objects for the customer with GDCodes between
                // minGDCode and maxGDCode
                ArrayList welist = pdWearerEmployment.getWEForABSStandardInitialUpload(trans, customer.getID(), minGDCode, maxGDCode);
                if (welist.size() > 0) {
                    Iterator it = welist.iterator();
                    while (it.hasNext()) {
                        long weID = ((Long) it.next()).longValue();
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.load(we);

                        Wearer w = new Wearer(we.getWearer().getID());
                        pdWearer.load(w);

                        file.write("30;0;" + customer.getNumber() + ";" + w.getWearerNumber() + ";" + w.getFullName() + ";"
                                + we.getGarmentDispenser().getCode() + ";");

                        // Sex becomes 0 for 'M' and 1 for anything else, including unset values.
                        if (we.getWearer().getSex() == 'M') {
                            file.write("0" + ";");
                        } else {
                            file.write("1" + ";");
                        }

                        // This field is always written as 0.
                        file.write("0" + ";");

                        if (we.getCardNumber() != null) {
                            file.write(we.getCardNumber());
                        }
                        file.write(";");

                        if (w.getFirstName() != null) {
                            file.write("" + w.getFirstName());
                        }
                        file.write(";");

                        if (we.getDistributionPoint().getDepartment() != null) {
                            file.write("" + we.getDistributionPoint().getDepartment().getNumber());
                        }
                        file.write(";");

                        // get the cost center for the current department if it has cost center
                        if (we.getDistributionPoint().getDepartment() != null) {
                            // The department is loaded in full only to get its cost center. When
                            // there is no department, both the department column and the cost
                            // center column stay empty.
                            Department d = new Department(we.getDistributionPoint().getDepartment().getID());
                            pdDepartment.load(d);

                            if (d.getCostCenter().getCode() != null) {
                                file.write("" + d.getCostCenter().getCode());
                            }
                        }
                        file.write(";");

                        // Dates equal to or after the system maximum date count as "no date" and
                        // are left empty.
                        if (w.getDateActive() != null && ABSUtil.compareSQLDates(w.getDateActive(), ABSUtil.getABSMaxDate()) < 0) {
                            file.write("" + w.getDateActive().toString());
                        }
                        file.write(";");

                        if (w.getDateInactive() != null && ABSUtil.compareSQLDates(w.getDateInactive(), ABSUtil.getABSMaxDate()) < 0) {
                            file.write("" + w.getDateInactive().toString());
                        }
                        file.write(";");

                        // A dispense credit of zero or less is written as an empty field.
                        if (we.getDispenseCredit() > 0) {
                            file.write("" + we.getDispenseCredit());
                        }
                        file.write(";");
                        if (we.getWearerFunction() != null) {
                            file.write("" + we.getWearerFunction().getCode());
                        }
                        file.write(";");

                        file.write("\r\n");

                    }

                } else {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
                }

                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // third part = garments in circulation

            boolean isCustomerRelated = pdCustomerGarmentDispenser
                    .isRelatedPoolCustomerGarmentDispenser(trans, customerID);
            if (exportGarments && !isCustomerRelated) {

                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList garments = pdWearerEmployment.getGarmentsInCirculationForABSStandardInitExport(trans, customerID, minGDCode,
                        maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments);
                if (garments == null || garments.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                } else {
                    Iterator it = garments.iterator();
                    while (it.hasNext()) {
                        UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();

                        WearerEmployment we = uinp.getWearerEmployment();
                        boolean bUseSecondayID = false;
                        if (we.getGarmentDispenser() != null) {
                            bUseSecondayID = we.getGarmentDispenser().isUseSecondaryID();
                        }
                        // Secondary IDs are used if either the wearer's dispenser asks for them or
                        // the plant-wide EXPORTSECONDARYIDCODE setting is on.
                        bUseSecondayID = bUseSecondayID || exportSecondary;

                        // items without a secondary ID are skipped when exporting by secondary ID
                        if (bUseSecondayID && uinp.getSecondaryID() == null) {
                            continue; // skip iteration for this item
                        }

                        // ID
                        file.write("50;0;");
                        if (bUseSecondayID) {
                            file.write(uinp.getSecondaryID());
                        } else {
                            file.write(uinp.getPrimaryID());
                        }
                        file.write(";");

                        // secondary ID
                        if (uinp.getSecondaryID() != null && !uinp.getSecondaryID().isEmpty() && !bUseSecondayID) {
                            file.write(uinp.getSecondaryID());
                        } else if (exportSecondary) {
                            file.write(uinp.getPrimaryID());
                        }

                        file.write(";");

                        // 1 for pool items or pool dummy wearers, else 0
                        if (uinp.getPoolItem() != 1
                                && !uinp.getWearerEmployment().getWearer().isDummyForPool()) {
                            file.write("0");
                        } else {
                            file.write("1");
                        }
                        file.write(";");
                        // product
                        file.write(uinp.getProduct().getCode() + ";" + uinp.getSizeDefinition().getCode() + ";" + customer.getNumber()
                                + ";");

                        // wearer number
                        if (uinp.getWearerEmployment().getWearer().getWearerNumber() > 0)
                            file.write(uinp.getWearerEmployment().getWearer().getWearerNumber() + ";");

                        // search number field
                        file.write(uinp.getWearerEmployment().getGarmentDispenser().getCode() + ";");

                        // issue condition
                        if (uinp.isCustomerOwned()) {
                            file.write("0;");
                        } else {
                            file.write("1;");
                        }

                        // issue date
                        if (uinp.getUniqueItemFixedInfo().getLastIssueDate() != null) {
                            file.write(uinp.getUniqueItemFixedInfo().getLastIssueDate().toString());
                        }

                        file.write(";");

                        // Number of washes
                        if (uinp.getWashesTotal() >= 0) {
                            file.write("" + uinp.getWashesTotal());
                        }
                        file.write(";");
                        file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportGarments && isCustomerRelated) {

                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList uiIDs = pdWearerEmployment.getPoolItemForExportGarments(trans, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCustomerPool(trans, customerID);
                // For pool-related customers the secondary-ID choice comes only from the
                // customer's pool dispenser. The plant setting is not consulted here.
                boolean bUseSecondayID = gd != null && gd.isUseSecondaryID();

                if (uiIDs == null || uiIDs.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                } else {
                    Iterator it = uiIDs.iterator();
                    while (it.hasNext()) {
                        long uniqueItemID = ((Long) it.next()).longValue();
                        UniqueItemPool uniqueItemPool = new UniqueItemPool(uniqueItemID);
                        pdUniqueItem.load(uniqueItemPool);
                        // The secondary ID lives apart from the main item data. It has to be
                        // loaded before the skip check below reads it.
                        pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItemPool);

                        if (bUseSecondayID && uniqueItemPool.getSecondaryID() == null)
                            continue;

                        // record
                        file.write("50;0;");
                        if (bUseSecondayID) {
                            file.write(uniqueItemPool.getSecondaryID());
                        } else {
                            file.write(uniqueItemPool.getPrimaryID());
                        }
                        file.write(";");

                        // secondary ID
                        if (uniqueItemPool.getSecondaryID() != null && !uniqueItemPool.getSecondaryID().equals("")) {
                            if (!bUseSecondayID)
                                file.write(uniqueItemPool.getSecondaryID());
                        }
                        file.write(";");

                        // 1 for pool items, else 0
                        if (uniqueItemPool.getPoolItem() == 1) {
                            file.write("1");
                        } else {
                            file.write("0");
                        }
                        file.write(";");

                        // product
                        file.write(uniqueItemPool.getProduct().getCode() + ";" + uniqueItemPool.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");

                        // wearer (Customer POOL) number
                        if (uniqueItemPool.getDistributionPoint().getDistributionPointNumber() > 0)
                            file.write(uniqueItemPool.getDistributionPoint().getDistributionPointNumber() + ";");

                        // search number (Customer Pool) field
                        file.write(";");

                        // issue condition (0 = customer owned)
                        if (uniqueItemPool.isCustomerOwned()) {
                            file.write("0;");
                        } else {
                            file.write("1;");
                        }

                        // issue date
                        if (uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() != null)
                            file.write(uniqueItemPool.getUniqueItemFixedInfo()
                                    .getLastIssueDate().toString());

                        file.write(";");

                        // Number of washes
                        if (uniqueItemPool.getWashesTotal() >= 0) {
                            file.write("" + uniqueItemPool.getWashesTotal());
                        }
                        file.write(";");
                        file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // close the file
            if (file != null) {
                try {
                    // The writer must be flushed and closed before the file is read back.
                    // Otherwise buffered lines would not be seen and the file could look empty.
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

            // reopen the file to check whether anything was written
            BufferedReader bf = new BufferedReader(new FileReader(fileName));
            // An empty first line means none of the enabled sections wrote a record. The empty
            // file is then deleted instead of being left for pickup.
            if (bf.readLine() == null) {
                // Delete the file if no line has been exported
                File renamedFile = new File(fileName);
                boolean removedFile = false;
                if (renamedFile.exists()) {

                    // The reader is closed before delete(), since an open handle can make the
                    // delete fail on some platforms.
                    if (bf != null) {
                        try {
                            bf.close();
                        } catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    }
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        throw new Exception("Error deleting file!");
                    }
                }
            } else {
                proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " "
                                   + res.getString("msgsuccesfully_created_in") + " " + fileName);
                log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " "
                                              + res.getString("msgsuccesfully_created_in") + " " + fileName);
            }

            // The reader is closed a second time here when the file was empty. Closing an already
            // closed reader does nothing.
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        } catch (ProcessCancelledException e) {
            // cancelled: nothing more to do
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            // endProcess runs here and again in finally, so it is called twice on failure.
            proxyPL.endProcess(session);
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")
                                              + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
                //do nothing
            }
        } finally {
            proxyPL.endProcess(session);
            if (log != null) {
                try {
                    log.end();
                } catch (ServerArchipelException e) {
                    //do nothing
                }
            }
            // The transaction is released on every path, including the early returns after it was
            // taken.
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

}
