package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

// Exports invoices in EDIFACT format.
public class EDIFaktSystem extends MethodObject {

    private obvatia.util.ABSResourceBundle res1;

    protected Session session;

    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDInvoiceLineType pdInvoiceLineType;
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDPlant pdPlant;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDProduct pdProduct;
    protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    protected IPDWearerFunction pdWearerFunction;
    protected java.text.SimpleDateFormat dateTimeFormat;
    protected InvoiceLineType[] invoiceLineTypes; // 0 = not used
    protected BusinessUnit businessUnit;
    protected String charsetName = "";

    private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, InvoiceLine ilp) {
        if (consInvoiceHeader.getInvoiceLines() == null) {
            consInvoiceHeader.setInvoiceLines(new java.util.ArrayList());
        }
        // Both the incoming line and every line already in the list are cast to
        // InvoiceLineProduct, so only product lines may be consolidated through this overload.
        InvoiceLineProduct ilp1 = (InvoiceLineProduct)ilp;
        Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            InvoiceLineProduct cilp = (InvoiceLineProduct)it.next();

            // Lines merge only when line type, code, product EAN number and price all match
            // exactly; price is compared as a primitive with ==, so prices that differ only by
            // rounding stay separate lines.
            if (cilp.getInvoiceLineType().getID() == ilp.getInvoiceLineType().getID() &&
                cilp.getCode().equals(ilp.getCode()) &&
                cilp.getProduct().getEANNumber() == ilp1.getProduct().getEANNumber() &&
                cilp.getPrice() == ilp.getPrice()) {
                // Quantities are kept to 6 decimals; amounts are rounded to 2 decimals before and
                // after adding, for example 1.005 + 2.004 becomes 1.01 + 2.00 = 3.01.
                cilp.setBilledQty(obvatia.util.ABSUtil.round(cilp.getBilledQty() + ilp.getBilledQty(), 6));
                cilp.setAmount(obvatia.util.ABSUtil.round(obvatia.util.ABSUtil.round(cilp.getAmount(), 2) + obvatia.util.ABSUtil.round(ilp.getAmount(), 2), 2));
                return;
            }
        }
        // no line found, so it must be added
        consInvoiceHeader.getInvoiceLines().add(ilp);
    }

    /**
     * Two lines with no wearer employment match; a line with one and a line without never match.
     */
    private boolean compareOnWearer(OutOfCirculationHistory cilp, OutOfCirculationHistory ilp) {
        if (cilp.getWearerEmployment() == null && ilp.getWearerEmployment() == null) {
            return true;
        } else if (cilp.getWearerEmployment() != null && ilp.getWearerEmployment() != null) {
            // ID -1 marks a wearer without a stored record; such wearers are matched by full name,
            // with a null name treated as empty.
            if (ilp.getWearerEmployment().getWearer().getID() == -1 &&
                cilp.getWearerEmployment().getWearer().getID() == -1) {
                String hlp1 = cilp.getWearerEmployment().getWearer().getFullName();
                if (hlp1 == null) {
                    hlp1 = "";
                }
                String hlp2 = ilp.getWearerEmployment().getWearer().getFullName();
                if (hlp2 == null) {
                    hlp2 = "";
                }
                return hlp1.equals(hlp2);
            } else {
                return cilp.getWearerEmployment().getWearer().getID() == ilp.getWearerEmployment().getWearer().getID();
            }
        } else {
            return false;
        }
    }

    private void updateConsolidatedInvoice(InvoiceHeader consInvoiceHeader, OutOfCirculationHistory ilp) {
        if (consInvoiceHeader.getInvoiceLines() == null) {
            consInvoiceHeader.setInvoiceLines(new java.util.ArrayList());
        }
        Iterator it = consInvoiceHeader.getInvoiceLines().iterator();
        while (it.hasNext()) {
            OutOfCirculationHistory cilp = (OutOfCirculationHistory)it.next();

            // History lines merge on product code, wearer and exact residual value.
            if (cilp.getProduct().getCode().equals(ilp.getProduct().getCode()) &&
                compareOnWearer(cilp, ilp) &&
                cilp.getResidualValue() == ilp.getResidualValue()) {
                cilp.setQuantity(cilp.getQuantity() + ilp.getQuantity());
                cilp.setAmount(obvatia.util.ABSUtil.round(obvatia.util.ABSUtil.round(cilp.getAmount(), 2) + obvatia.util.ABSUtil.round(ilp.getAmount(), 2), 2));
                // if the added line has a workstationcode, the workstationcode of the consolidated line will be set to A
                if (!ilp.getWorkstationCode().equals("")) {
                    cilp.setWorkstationCode("A");
                }
                return;
            }
        }
        // no line found, so line must be added
        consInvoiceHeader.getInvoiceLines().add(ilp);
    }

    private String getEANNumberOfProduct(Transaction trans, Customer customer, Product product, SizeDefinition sizeDefinition,
                                         FinishingMethod finMethod, java.sql.Date date) throws obvatia.exceptions.ServerArchipelException {

        ProductListPerCustomer plpc = null;
        // Without a finishing method the customer product list is not consulted and the product's
        // general EAN number is used.
        if (finMethod != null) {
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customer.getID(),
                                                                      product.getID(), sizeDefinition.getID(),
                                                                      finMethod.getID(), -1, false, true);
        }

        if (plpc != null) {
            pdProductListPerCustomer.loadInfo(trans, plpc);
            // Non-positive EAN and NAN numbers are written as empty so the caller sees "|" or
            // "123|" rather than "0|0".
            return (plpc.getEANNumber() > 0 ? plpc.getEANNumber() : "") + "|" + (plpc.getNANNumber() > 0 ? plpc.getNANNumber() : "");
        } else {
            Product product1 = new Product(product.getID());
            pdProduct.loadInfo(trans, product1);
            // No NAN number is available on this path, so the part after "|" is always empty.
            return product1.getEANNumber() + "|";
        }
    }

    private String getEANNumberAndNANNumber(Transaction trans, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws obvatia.exceptions.ServerArchipelException {
        return getEANNumberAndNANNumber(trans, invoiceHeader, invoiceLine, false);
    }

    private String getEANNumberAndNANNumber(Transaction trans, InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, boolean isForResidValueLines) throws obvatia.exceptions.ServerArchipelException {
        String ean = "";
        String nan = "";

        if (invoiceLine instanceof InvoiceLineProduct) {
            InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
            if (invoiceLineProduct.getProduct() != null) {
                String eanNumber = this.getEANNumberOfProduct(trans, invoiceHeader.getCustomer(), invoiceLineProduct.getProduct(),
                                                              invoiceLineProduct.getSizeDefinition(),
                                                              invoiceLineProduct.getFinishingMethod(),
                                                              invoiceHeader.getInvoiceDate());
                // format: [EANNumber]|[NANNumber]  ==> so default no NAN number !!!
                if (!eanNumber.isEmpty() && eanNumber.length() > 1) {
                    // Always safe because getEANNumberOfProduct puts a "|" in every string it
                    // returns.
                    ean = eanNumber.substring(0, eanNumber.indexOf("|")); // pick by "|" separator the EAN number
                    // searching NAN number only possible if NAN-number is entered, so position of "|" + 1 can be fetched!!!
                    if ((eanNumber.indexOf("|") + 1) < eanNumber.length()) {
                        nan = eanNumber.substring((eanNumber.indexOf("|") + 1), eanNumber.length());
                    } // else not NAN number !!

                }
                // "0" can reach here when the product's own EAN number is 0, because the fallback
                // branch of getEANNumberOfProduct does not blank non-positive values; such an EAN
                // falls through to the line-type EAN below.
                if (ean != null && !ean.isEmpty() && !ean.equals("0")) {
                    // Long.parseLong throws NumberFormatException if the EAN part holds anything
                    // but digits; a negative product EAN, for example "-5", parses and is passed
                    // on.
                    return calculateEANNumber(Long.parseLong(ean), isForResidValueLines) + "|" + nan;
                }
            } else if (invoiceLineProduct.getWeighingCategory() != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("weighingcategory_id", 1,
                                invoiceLineProduct.getWeighingCategory().getID(),
                                9);
                sc.addCondition("customer_id", 1,
                                invoiceHeader.getCustomer().getID(),
                                9);
                java.util.ArrayList res1ult = pdWeighingCategoryPerCustomer.getCollection(trans, sc);
                if (res1ult != null && res1ult.size() != 0) {
                    WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) res1ult.get(0);
                    // -999 marks an EAN number that is not set; the customer-specific value wins
                    // over the weighing category's own value.
                    if (wcpc.getEANNumber() != -999) {
                        return calculateEANNumber(wcpc.getEANNumber(), isForResidValueLines) + "|";
                    } else if (wcpc.getWeighingCategory().getEANNumber() != -999) {
                        return calculateEANNumber(wcpc.getWeighingCategory().getEANNumber(), isForResidValueLines) + "|";
                    }
                }

            } else if (invoiceLineProduct.getInvoiceLineType().getID() == 1) {
                // look up the EAN number of the wearer function with this code
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("code", 1,
                                invoiceLineProduct.getCode(),
                                9);
                sc.addCondition("customer_id", 1,
                                invoiceHeader.getCustomer().getID(),
                                9);
                java.util.ArrayList res1ult = pdWearerFunction.getCollection(trans, sc);
                if (res1ult != null && res1ult.size() != 0) {
                    WearerFunction wf = (WearerFunction) res1ult.get(0);
                    if (wf.getEANNumber() != -999) {
                        return calculateEANNumber(wf.getEANNumber(), isForResidValueLines) + "|";
                    }

                }

            }
        }
        // An EAN number of 0 on the line type means none is configured; only the separator and any
        // NAN number found above are returned, so the result always has the "|" split point.
        if (this.invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber() == 0) {
            return "|" + nan;
        }
        return calculateEANNumber(this.invoiceLineTypes[(int) invoiceLine.getInvoiceLineType().getID()].getEANNumber(), isForResidValueLines) + "|" + nan;
    }

    /**
     * The line's number is combined with the ILN number of the business unit loaded in
     * exportInvoicesToEDI, so this must not run before businessUnit is set.
     */
    private long calculateEANNumber(long eanNumber, boolean isForResidValueLines) throws obvatia.exceptions.ServerArchipelException {
        return EDIFactNumber.calculateEANNumber(this.businessUnit.getILNNumber(), eanNumber, isForResidValueLines);
    }

    private void retrieveInvoiceLineTypes(ProxyCallbackProgressListener proxyPL, Transaction trans) throws
            obvatia.exceptions.ServerArchipelException {
        // Slots 0 to 32 all exist so any line-type ID up to 32 can index the array directly; an ID
        // of 33 or more, or a negative one, throws ArrayIndexOutOfBoundsException in
        // getEANNumberAndNANNumber.
        this.invoiceLineTypes = new InvoiceLineType[33];
        for (int i = 0; i < invoiceLineTypes.length; i++) {
            invoiceLineTypes[i] = new InvoiceLineType(i);
        }
        // Slot 0 is never loaded from the data layer, so it keeps whatever a fresh
        // InvoiceLineType(0) holds.
        for (int i = 1; i < invoiceLineTypes.length; i++) {
            this.pdInvoiceLineType.loadInfo(trans, invoiceLineTypes[i]);
        }
    }

    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log,
                                  String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log,
                                    String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    private void showMessage(ProxyCallbackProgressListener proxyPL, java.io.OutputStreamWriter log, String message)
            throws obvatia.util.ProcessCancelledException, java.io.IOException {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (log != null) {
            log.write(message + "\r\n");
        }
    }

    /**
     * A scheduled run writes only to the log file, even when a progress listener is present; an
     * interactive run with no listener also falls back to the log.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL,
                             obvatia.bl.applicationaccess.ScheduledProcessLogFile log,
                             boolean isError,
                             String message, boolean scheduledProcess)
            throws obvatia.util.ProcessCancelledException, java.io.IOException,
            obvatia.exceptions.ServerArchipelException {
        if (!scheduledProcess && proxyPL != null) {
            if (isError) {
                proxyPL.setErrorMessage(message);
            } else {
                proxyPL.setMessage(message);
            }
        } else if (log != null) {
            log.addMessageLine(message + "\r\n");
        }
    }

    public ArrayList exportInvoicesToEDI(ProxyCallbackProgressListener pl, Transaction trans,
                                         long clusterID,
                                         long invoiceFrequencyID,
                                         long minCustomerNr, long maxCustomerNr,
                                         long minInvoiceNr, long maxInvoiceNr, Date fromDate,
                                         Date toDate, boolean excludeCustInACluster,
                                         boolean excludeManualInvoices) throws obvatia.exceptions.ServerArchipelException {

        java.io.FileOutputStream fosIH = null;
        java.io.OutputStreamWriter oswIH = null;

        java.io.FileOutputStream fosIL = null;
        java.io.OutputStreamWriter oswIL = null;

        java.io.FileOutputStream los = null;
        java.io.OutputStreamWriter oswlog = null;

        java.util.ArrayList invoices = null;

        try {

            pl.setMessage(res1.getString("Export_to_EDIFAKT"));

            java.io.File logFile = new java.io.File(ABSFolders.getInstance().getLogFolder(),
                                                    "ExportInvoicesToEDIFAKT" + dateTimeFormat.format(new java.util.Date()) +
                                                    ".log");
            // Appends when a log file with the same timestamped name already exists, so two runs
            // within one timestamp share a file.
            los = new java.io.FileOutputStream(logFile.getAbsolutePath(), logFile.exists());
            oswlog = new java.io.OutputStreamWriter(los, charsetName);

            retrieveInvoiceLineTypes(pl, trans);

            //BusinessUnit searching
            businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().getID());
            this.pdBusinessUnit.loadInfo(trans, businessUnit);
            this.pdPlant.loadInfo(trans, businessUnit.getPlant());
            // verification the directory where the EDI-files should be written!!

            String exportDirName = AppServer.getInstance().getStringSettingValue(businessUnit.getPlant(),
                    "EDIFAKTDIRECTORY");

            // With no directory setting, nothing is exported and null is returned, since invoices
            // is still null.
            if (exportDirName == null) {
               pl.setErrorMessage(res1.getString("EDIFAKTDIRECTORY_not"));
            } else {
                String exportFileNameIH = "ZREDIH.HDR";
                String exportFileNameIL = "ZREDIL.LIN";

                java.io.File dir = new java.io.File(exportDirName);
                // The export directory is created on demand; a failed mkdirs aborts the run
                // through the catch below, which returns null.
                if (!dir.exists()) {
                    boolean created = dir.mkdirs();
                    if (!created) {
                        throw new obvatia.exceptions.ServerArchipelException("File " + dir.getName() + " cannot be created!");
                    }
                }

                java.io.File fileIH = new java.io.File(exportDirName, exportFileNameIH);
                // Header and line files have fixed names and are opened for append, so each run
                // adds to what earlier runs wrote until something else consumes the files.
                fosIH = new java.io.FileOutputStream(fileIH.getAbsolutePath(), true);
                oswIH = new java.io.OutputStreamWriter(fosIH, charsetName);

                java.io.File fileIL = new java.io.File(exportDirName, exportFileNameIL);
                fosIL = new java.io.FileOutputStream(fileIL.getAbsolutePath(), true);
                oswIL = new java.io.OutputStreamWriter(fosIL, charsetName);

                //invoice searching
                invoices = pdInvoiceHeader.getInvoicesForEdiFAKT(trans, clusterID, invoiceFrequencyID,
                                                                         minCustomerNr, maxCustomerNr,
                                                                         minInvoiceNr, maxInvoiceNr, fromDate, toDate,
                                                                         excludeCustInACluster, excludeManualInvoices);

                if (invoices == null || invoices.size() == 0) {
                    showWarningMessage(pl, oswlog,
                                    res1.getString("No_invoice_found_to"));
                } else {
                    pl.setNoOfSubunitsBar(invoices.size());
                    Iterator it = invoices.iterator();
                    while (it.hasNext()) {
                        InvoiceHeader ih = (InvoiceHeader) it.next();
                        ih.setInvoiceBusinessUnit(this.businessUnit);
                        // Only invoices for debtors 253, 248, 264 and 218 are written, but every
                        // invoice advances the progress bar and is returned to the caller.
                        if (ih.getDebtor().getNumber() == 253 ||
                            ih.getDebtor().getNumber() == 248 ||
                            ih.getDebtor().getNumber() == 264 ||
                            ih.getDebtor().getNumber() == 218) {
                        exportInvoiceToEDI(pl, oswIH, oswIL, oswlog, trans, ih);
                        }
                        pl.incrementSubUnitsBar();
                    }
                }
            }
            return invoices;
        } catch (Exception ex) {
            try {
                pl.setErrorMessage(res1.getString("Error") + ' '+ ex.getMessage());
                obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            } catch (Exception ex1) {
                obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex1, "");
            }
            return null;
        } finally {
            try {
                // Writers are closed before their streams so buffered text is flushed; a failure
                // on one close skips the rest.
                if (oswIH != null) {
                    oswIH.close();
                }
                if (fosIH != null) {
                    fosIH.close();
                }
                if (oswIL != null) {
                    oswIL.close();
                }
                if (fosIL != null) {
                    fosIL.close();
                }
                if (oswlog != null) {
                    oswlog.close();
                }
                if (los != null) {
                    los.close();
                }
            } catch (Exception ex) {
                try {
                    obvatia.exceptions.ExceptionHandlerServer.handle(ex, "", "", false, true, session, null);
                } catch (Exception e) {
                    // swallow this exception
                }
            }
        }
    }

    private void exportInvoiceToEDI(ProxyCallbackProgressListener pl, java.io.OutputStreamWriter oswIH,
                                    java.io.OutputStreamWriter oswIL, java.io.OutputStreamWriter oswlog,
                                    Transaction trans, InvoiceHeader invoiceHeader)
            throws obvatia.util.ProcessCancelledException, java.io.IOException, obvatia.exceptions.ServerArchipelException {
        try {
            String msgNotExported = res1.getString("Invoice") + ' ' +
                                            invoiceHeader.getInvoiceNumber() + ' ' + res1.getString("not_exported_");
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("invoiceHeader", 1,
                            invoiceHeader.getID(),
                            9);
            sc.addCondition("extend", 1,
                            true,
                            9);
            // lines of invoice line types 27 and 26 are not exported
            sc.addCondition("invoiceLineType", 2,
                            27L,
                            9);
            sc.addCondition("invoiceLineType", 2,
                            26L,
                            9);
            java.util.ArrayList lines = pdInvoiceLine.getCollection(trans, sc, false);
            // An invoice without extended lines writes neither header nor lines, so the two files
            // stay consistent.
            if (lines == null || lines.size() == 0) {
                showWarningMessage(pl, oswlog,
                                msgNotExported + ' ' + res1.getString("No_extended_line")
                                );
            } else {
                //first write head
                String lineIH = ""; 
                // Debtors 253 and 248 share one record layout; every other debtor reaching this
                // method, which means 264 or 218, uses the second layout.
                if (invoiceHeader.getDebtor().getNumber() == 253 ||
                    invoiceHeader.getDebtor().getNumber() == 248) {
                    lineIH = getEDI_ExportLine_IH_253_248(invoiceHeader) + "\r\n";
                } else {
                    lineIH = getEDI_ExportLine_IH_264_218(invoiceHeader) + "\r\n";
                }

                // The header is written before its lines; a failure partway through the lines
                // leaves the header and the lines already written in the files.
                oswIH.write(lineIH);
                
                String lineIL = ""; 
                // then write the detail (invoiceline);
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    lineIL = "";
                    InvoiceLine invoiceLine = (InvoiceLine)it.next();
                    // lines of type 18 are not exported
                    if (invoiceLine.getInvoiceLineType().getType() == 18) {
                        continue;
                    }
                    if (invoiceHeader.getDebtor().getNumber() == 253 ||
                        invoiceHeader.getDebtor().getNumber() == 248) {
                        lineIL = getEDI_ExportLine_IL_253_248(trans, invoiceHeader, invoiceLine) + "\r\n";
                    } else {
                        lineIL = getEDI_ExportLine_IL_264_218(trans, invoiceHeader, invoiceLine) + "\r\n";
                    }
                    oswIL.write(lineIL);
                }

                showMessage(pl, oswlog,
                                res1.getString("Invoice") + ' ' + invoiceHeader.getInvoiceNumber() +
                                ' ' + res1.getString("successfully_exported")
                                );
            }
        } catch (obvatia.util.ProcessCancelledException ex) {
            throw ex;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex, "", "", false, true,
                                                              session, null);
            showErrorMessage(pl, oswlog,
                             res1.getString("Error_") + ' ' +
                             ex.getMessage()
                             );

        }
    }

    /**
     * Keeps only the last 7 digits of the invoice number.
     */
    private String getLast7Digits(long invoiceNumber) {
        return obvatia.util.ABSUtil.getLastNDigits(String.valueOf(invoiceNumber), 7);
    }
}
