package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject {

    private Session session;
    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;

    ABSResourceBundle res;

    /**
     * Export wearers to garment dispenser.<br>
     * @param proxyPL - logs
     * @param customerID - customer
     * @param minGDCode - lowest dispenser
     * @param maxGDCode - highest dispenser
     * @throws ServerArchipelException
     */
    public void exportWearers(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException {
        String path = "";
        Transaction trans = null;
        MyLogFile log = null;
        BufferedWriter file = null;


        int sizeCodeLength = 0;
        boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        // The company short name selects the width of the size-code fields: 10 characters for the
        // LTS company, 3 for any other, applied to the three blank size-code fields written for
        // each wearer.
        if (isLTS) {
            sizeCodeLength = 10;
        } else {
            sizeCodeLength = 3;
        }

        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            Customer customer = pdCustomer.getCustomerMinimalInfo(trans, customerID);
            log = new MyLogFile("InitialUpload_ExportWearers_Customer" + customer.getNumber() + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
            // Get start folder
            proxyPL.setMessage(res.getString(" proxyPL_Message97"));
            try {
                path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                log.write(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // Add customer folder
            path += File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

            // Open fileName

            File dir = new File(path);
            boolean folderCreated = false;
            // Existing folders are reused; when the folder is missing and cannot be created, the
            // export fails through the general catch.
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated)
                    throw new Exception("Failed to create file!");
            }
            path = dir.getPath();
            //locate file
            String fileName =  path + File.separatorChar + "Wearer.txt";
            try {
                // FileWriter overwrites any existing Wearer.txt, so each run replaces the previous
                // export.
                file = new BufferedWriter(new FileWriter(fileName));
            } catch (Exception ex) {
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(session);
                ExceptionHandlerServer.handle(ex);
                return;
            }

            // Get data
            ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(trans, customerID, minGDCode, maxGDCode);
            // With no rows the method returns before writing, leaving Wearer.txt created but
            // empty; the writer is closed in the finally block.
            if (employments == null || employments.size() == 0) {
                proxyPL.setMessage(res.getString(" proxyPL_Message98")); // No data found
                log.write(res.getString(" proxyPL_Message98")); // No data found
                proxyPL.endProcess(session);
                log.close();
                return;
            }

            // Write to fileName
            file.write(customer.getSearchName() + "\r\n");
            Calendar cal = Calendar.getInstance();
            // Header line is ddMMHHmm followed by the employment count padded to four digits, e.g.
            // 5 March 14:07 with 37 rows gives "0503140700037". The count is taken before wearers
            // with bad card numbers are skipped, so it can exceed the number of records written.
            file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                    ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                    ABSUtil.LeftPad(String.valueOf(employments.size()), 4, '0') + "\r\n");

            proxyPL.setNoOfUnitsBar(employments.size());

            Iterator it = employments.iterator();
            while (it.hasNext()) {
                WearerEmployment we = (WearerEmployment) it.next();
                proxyPL.setMessage(res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber()); // wearer
                log.write(res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber()); // wearer
                // A null card number becomes "" here so the later length checks and padding cannot
                // fail; an empty number is written as ten zeros.
                if (we.getCardNumber() == null)
                   we.setCardNumber("");
                // Card number must contain digits only
                if (!we.getCardNumber().equals("") && !ABSUtil.containsJustDigits(we.getCardNumber())) {
                    proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() +  " " + res.getString(" proxyPL_ErrorMessage3"));
                    log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() +  " " + res.getString(" proxyPL_ErrorMessage3"));
                    continue;
                }
                // LevelFamilyCode - always 1
                file.write("1");
                // we.WearerNumber - 15 max
                file.write(ABSUtil.LeftPad(String.valueOf(we.getWearer().getWearerNumber()), 15, '0'));
                // Search names are cut to 16 characters or padded on the right with spaces,
                // keeping the record fixed-width; a null search name is not handled and ends the
                // export through the outer catch.
                if (we.getWearer().getSearchName().length() > 16) {
                    file.write(we.getWearer().getSearchName().substring(0, 16));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message72") + " " + we.getWearer().getSearchName() + " " + res.getString(" proxyPL_Message76")); // wearer's description  is truncated to
                    log.write("\t" + res.getString(" proxyPL_Message72") + " " + we.getWearer().getSearchName() + " " + res.getString(" proxyPL_Message76")); // wearer's description  is truncated to
                } else {file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 16, ' '));}
                // Department
                if (String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).length() > 6) {
                    file.write(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).substring(0, 6));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message99") + " " + res.getString(" proxyPL_Message83")); // department  is truncated to
                    log.write("\t" + res.getString(" proxyPL_Message99") + " " + res.getString(" proxyPL_Message83")); // department  is truncated to
                } else {file.write(ABSUtil.rightPad(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 6, ' '));}
                // Blank + current date (ddmmyyyy)
                file.write(ABSUtil.rightPad("", 15, ' '));
                // Record date is ddmmyyyy from the same Calendar as the header, so header and
                // every record share one timestamp; e.g. 5 March 2024 is written as 05032024.
                file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + String.valueOf(cal.get(Calendar.YEAR)));

                if (isLTS)
                    file.write(ABSUtil.rightPad("", 10, ' '));
                else
                    file.write("   "); // Ord code x 3

                // Parameter is 90 when all inventory lines hold personalized garments, else 00
                String hlpStr = "";
                hlpStr = "00";

                boolean is90 = false;

                // A failure while checking the inventory lines is handled and the parameter stays
                // "00", so one wearer's error does not stop the export.
                try {
                    is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(trans, customer.getNumber(), we.getWearer().getWearerNumber());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                if (is90)
                    hlpStr = "90";

                // Dispenser number + Parameter

                file.write(ABSUtil.LeftPad(String.valueOf(we.getGarmentDispenser().getDispenserNumber()), 1, '0') + hlpStr);

                // Card numbers longer than 10 digits keep their first 10, shorter ones are
                // left-padded with zeros, e.g. "12345" becomes "0000012345".
                if (we.getCardNumber().length() > 10) {
                    file.write(we.getCardNumber().substring(0, 10));
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() + " " + res.getString(" proxyPL_Message84")); // card number is truncated to
                    log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " + we.getCardNumber() + " " + res.getString(" proxyPL_Message84")); // card number is truncated to
                    } else {file.write(ABSUtil.LeftPad((we.getCardNumber()), 10, '0'));}

                file.write("00"); // second parameter
                file.write(we.getWearer().getSex()); // 1 place

                // The function field is always 2 characters: blanks when there is no function,
                // otherwise the export code, falling back to the plain code when the export code
                // is null or empty.
                if (we.getWearerFunction() == null) {
                    file.write("  ");
                } else {
                    if ((we.getWearerFunction().getExportGDCode() != null) && (!we.getWearerFunction().getExportGDCode().equals(""))) {
                           if (we.getWearerFunction().getExportGDCode().length() > 2) {
                            file.write(we.getWearerFunction().getExportGDCode().substring(0, 2));
                            proxyPL.setMessage("\t" + res.getString(" proxyPL_Message85") + " " + we.getWearerFunction().getExportGDCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Dispensercode is truncated to
                            log.write("\t" + res.getString(" proxyPL_Message85") + " " + we.getWearerFunction().getExportGDCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Dispensercode is truncated to
                        } else {file.write(ABSUtil.rightPad(we.getWearerFunction().getExportGDCode(), 2, ' '));}
                       } else {
                        proxyPL.setMessage("\t" + res.getString("ExportGDCode_not_found") + " " + res.getString("ExportCodeInstead")); // ExportGDCode not found; Code instead
                        log.write("\t" + res.getString("ExportGDCode_not_found") + " " + res.getString("ExportCodeInstead")); // ExportGDCode not found; Code instead
                        // A null function code is replaced by "" on the object itself so it is
                        // written as two blanks.
                        if (we.getWearerFunction().getCode() == null) {we.getWearerFunction().setCode("");}
                        if (we.getWearerFunction().getCode().length() > 2) {
                            file.write(we.getWearerFunction().getCode().substring(0, 2));
                            proxyPL.setMessage("\t" + res.getString("WearerFunctionCode") + " " + we.getWearerFunction().getCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Code is truncated to
                            log.write("\t" + res.getString("WearerFunctionCode") + " " + we.getWearerFunction().getCode() + " " + res.getString(" proxyPL_Message86")); // WearerFunction.Code is truncated to
                        } else {file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 2, ' '));}
                    }

                }

                // Three blank code fields
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
                file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));

                file.write(" ");
                file.write("0000");

                // Wearer inactive date
                if (ABSUtil.compareSQLDates(we.getWearer().getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(we.getWearer().getDateInactive());
                    file.write(ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))) +
                            ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.MONTH) + 1)) +
                            String.valueOf(cal2.get(Calendar.YEAR)));
                } else {file.write("        "); } // no inactive date

                file.write("\r\n");
                proxyPL.incrementBar();
            }

            // Finish
            proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
            log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
        }
        catch (ProcessCancelledException e) {
            // A cancelled process returns without ending the progress listener; the finally block
            // still closes the files and releases the transaction.
            return;
        }
        catch (Exception e) {
            proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(session);
            try {if (log != null) log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());}
                catch (IOException e1) {}
            ExceptionHandlerServer.handle(e);
        }
        finally {
            if (file != null) {
                try {file.close();}
                catch (Exception e) {ExceptionHandlerServer.handleWithLogOnly(e, "");}
            }

            if (log != null) {try {log.close();} catch (IOException e) {} }
            // Runs on every path, including the early returns, so the transaction is always given
            // back.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
