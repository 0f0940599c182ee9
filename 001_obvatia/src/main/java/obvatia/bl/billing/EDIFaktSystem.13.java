package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {
    
    // resources
    private ABSResourceBundle res1;
    
    // globals    
    protected Session session;
            
    // DA layer
    protected IPDContactPerson pdContactPerson;    
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDContractsPerCustomer pdContractsPerCustomer;
    protected IPDBankInstitution pdBankInstitution;
    protected IPDAddress pdAddress;
    protected IPDCountry pdCountry;
    protected IPDEmployee pdEmployee;
    
    // utils    
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
    protected SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd");
    protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
    protected SimpleDateFormat timeFormat2 = new SimpleDateFormat("HHmm");
    private NumberFormat nf0;
    
    private int volvoNumberOfRows = 0;
    protected long ediGeneralInvNo;

    public void exportToEDIFaktVolvo(ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, 
                                     Transaction trans, BusinessUnit bu, Customer masterAccount, Date fromDate, Date toDate, String module) 
                throws ServerArchipelException, java.io.IOException 
    {
        showMessage(pl, logFile, " ");
        showMessage(pl, logFile, " ");
        Date cDate = new Date(System.currentTimeMillis()); 
    
        // Only these two module codes get a title line; any other code still runs the export, with
        // no title and no UNA line in the file.
        if (module.equals("EDIFAKTVOLVO")) {
            showMessage(pl, logFile, res1.getString("titleVolvo"));            
        } else if (module.equals("EDIFAKTSTD")) {
            showMessage(pl, logFile, res1.getString("titleStd"));
        }
                        
        showMessage(pl, logFile, res1.getString("user") + ' ' + session.getSysUserProfile().getName());
        showMessage(pl, logFile, res1.getString("date-time") + ' ' + dateTimeFormat1.format(cDate));            
        showMessage(pl, logFile, " ");
        showMessage(pl, logFile, res1.getString("selection"));
        showMessage(pl, logFile, res1.getString("masterAccount") + ": " + masterAccount.getNumber() + ' ' + masterAccount.getName());
        showMessage(pl, logFile, res1.getString("fromInvDate") + ' ' + dateFormat3.format(fromDate) + ' ' + res1.getString("to") + ' ' + dateFormat3.format(toDate));
        showMessage(pl, logFile, " ");                                
        
        ArrayList invoices = pdInvoiceHeader.getInvoicesForEDIFaktVolvo(trans, masterAccount.getID(), fromDate, toDate, module);                
        // With nothing to export the method returns before drawing a batch number or writing
        // anything to the export file.
        if ((invoices == null) || (invoices.size() == 0)) {                        
            showErrorMessage(pl, logFile, res1.getString("No_invoice_found_to"));
            return;
        }
        
        String supplierAddress = "";
        // A failing setting read only logs a warning and leaves the sender address empty in UNB,
        // so the export still goes on.
        try {
            supplierAddress = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "EDISUPPLIERADDRESS");
        } catch (Exception ex) {                    
            ExceptionHandlerServer.handleWithLogOnly(ex, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
            showWarningMessage(pl, logFile, res1.getString("msgErrSystemSetting") + ' ' + "EDISUPPLIERADDRESS");
            supplierAddress = "";
        }
        
        // gets the next general invoice number
        ediGeneralInvNo = AppServer.getInstance().getSSNextVal(trans, bu.getPlant(), "EDIGENERALINVNO", session.getLocale()); 
        showMessage(pl, logFile, res1.getString("refNr") + ' ' + ediGeneralInvNo);
                
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------"); 
        showMessage(pl, logFile, formatString(res1.getString("Invoice"), 12) + ' ' + formatString(res1.getString("Invoice"), 10) + ' ' + 
                                 formatString(res1.getString("billToCustomer"), 43)  + ' ' + formatString(res1.getString("Invoice"), 14, true));
        showMessage(pl, logFile, formatString(res1.getString("invNumber"), 20) + ' ' + formatString(res1.getString("invDate"), 10) + ' ' + 
                                 formatString("", 43)  + ' ' + formatString(res1.getString("invAmt"), 14, true));
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");            
             
        // The progress bar is sized to the invoice count and moved once per invoice written.
        pl.setNoOfUnitsBar(invoices.size());
        InvoiceHeader ih;
        double totalAmount = 0, amt = 0;    
        int noOfSegments = 0;
        NumberFormat numberFormatAmount = NumberFormat.getInstance();
        numberFormatAmount.setMinimumFractionDigits(0);
        numberFormatAmount.setMaximumFractionDigits(0);
        numberFormatAmount.setGroupingUsed(false);
                
        NumberFormat numberFormatPrice = NumberFormat.getInstance();
        numberFormatPrice.setMinimumFractionDigits(0);
        numberFormatPrice.setMaximumFractionDigits(0);
        numberFormatPrice.setGroupingUsed(false);
               
        String sbuf = "";
        ContactPerson cp = null;
        ContractsPerCustomer cc = null;
        ContractsPerCustomer mcc = null;
        // master account contract details
        mcc = pdContractsPerCustomer.getYoungestAndActiveContract(trans, masterAccount.getID());
        
        // load owner address and its country
        pdAddress.loadInfo(trans, bu.getPlant().getAddress());
        pdCountry.loadInfo(trans, bu.getPlant().getCountry());        
        
        // details for the EDI header
        int invSeqNr = 0;                
        ArrayList taxLines = null;
        BankInstitution defaultLaundryBank = null;
        
        try {
            // A missing or unreadable default bank is not fatal; the FII segment is then written
            // with empty account and description.
            long idBank = HelperService.getIDByCode(trans, "BANKINSTITUTION", "DEFAULTLAUNDRYBANK", "BANKINSTITUTION_ID", "Y");
            defaultLaundryBank = new BankInstitution(idBank);
            pdBankInstitution.loadInfo(trans, defaultLaundryBank);
        } catch (Exception e) {
            defaultLaundryBank = null;
        }
                
        // The file is built as header, one message per invoice, then trailer; each part is flushed
        // at once so a failure mid-run leaves the written part on disk.
        sbuf = getVolvoFileHeader(bu, masterAccount, mcc, supplierAddress, cDate, ediGeneralInvNo, module, numberFormatAmount);
        exportFile.write(sbuf); 
        exportFile.flush();
        
        long prevDebtor = -1;
        
        int amtDecimals = 0;
        int priceDecimals = 0;
        int maxDecimals = -1;
                
        // all invoices
        for (Iterator itInvoices = invoices.iterator(); itInvoices.hasNext();) {                    
            ih = (InvoiceHeader)itInvoices.next();  
            
            invSeqNr++;                        
            
            // Amount and price decimals are capped at 2 because the formatters are shared by all
            // invoices and reset here for each one; a currency with 0 decimals gives whole-number
            // amounts.
            amtDecimals = (ih.getCurrency().getInvoiceAmountDecimals() > 2) ? 2 : ih.getCurrency().getInvoiceAmountDecimals();
            priceDecimals = (ih.getCurrency().getDecimals() > 2) ? 2 : ih.getCurrency().getDecimals();
            // Tracks the widest amount precision seen so the grand total in the log is printed
            // with enough decimals for every currency in the batch.
            if (amtDecimals > maxDecimals) {
                maxDecimals = amtDecimals;
            }
            
            numberFormatAmount.setMinimumFractionDigits(amtDecimals);
            numberFormatAmount.setMaximumFractionDigits(amtDecimals);
            
            numberFormatPrice.setMinimumFractionDigits(priceDecimals);
            numberFormatPrice.setMaximumFractionDigits(priceDecimals);
                        
            // Each amount is rounded to its currency's decimals before summing, so the total
            // equals the sum of the printed amounts rather than of the raw values.
            amt = ABSUtil.round(ih.getPayThisAmount(), amtDecimals);
            totalAmount += amt;
            
            // Contact, contract and sales person are looked up again only when the debtor changes,
            // so they stay cached across consecutive invoices of one debtor; this saves lookups
            // only while invoices of a debtor come together.
            if (prevDebtor != ih.getDebtor().getID()) {
                cp = pdContactPerson.getInvoiceContactPerson(trans, ih.getDebtor().getID());
                cc = pdContractsPerCustomer.getYoungestAndActiveContract(trans, ih.getDebtor().getID());
                if ((cc != null) && (cc.getSalesPerson() != null)) {
                    pdEmployee.loadInfo(trans, cc.getSalesPerson());
                }
                prevDebtor = ih.getDebtor().getID();
            }
        
            // An invoice whose parent is itself is read through the consolidated line query; all
            // others use the plain line query.
            if (ih.getID() == ih.getParentInvoiceHeaderID()) {
                ih.setInvoiceLines(pdInvoiceLine.getAllLinesForConsolidatedVolvoExport(trans, ih.getID()));
            } else {
                ih.setInvoiceLines(pdInvoiceLine.getAllLinesForVolvoExport(trans, ih.getID()));
            }
                        
            taxLines = pdInvoiceLine.getAllTaxLinesForVolvoExport(trans, ih.getID());
            
            showMessage(pl, logFile, formatString(nf0.format(ih.getInvoiceNumber()), 12) + ' ' + 
                                     formatString(dateFormat3.format(ih.getInvoiceDate()), 10)  + ' ' + 
                                     formatString(nf0.format(ih.getDebtor().getNumber()), 12, true) + ' ' + 
                                     formatString(ih.getDebtor().getName(), 30)  + ' ' +
                                     formatString(numberFormatAmount.format(amt), 14, true));
                               
            sbuf = getVolvoInvoice(trans, bu, ih, taxLines, ediGeneralInvNo, invSeqNr, cc, cp, defaultLaundryBank, numberFormatAmount, numberFormatPrice, module);            
            exportFile.write(sbuf);
            exportFile.flush();            
            pl.incrementBar();
        }
        
        // The UNZ count is the number of invoices, one message per invoice, and must repeat the
        // UNB control reference.
        sbuf = getVolvoFileTrailer(invoices.size(), ediGeneralInvNo);
        exportFile.write(sbuf);
        exportFile.flush();
        
        // Switches the shared amount formatter to the widest precision met; if there were no
        // invoices this would be -1, but the method has already returned before reaching here in
        // that case.
        numberFormatAmount.setMinimumFractionDigits(maxDecimals);
        numberFormatAmount.setMaximumFractionDigits(maxDecimals);
        
        showMessage(pl, logFile, "-------------------------------------------------------------------------------------------------------");
        showMessage(pl, logFile, formatString(res1.getString("TotalInvoices"), 23) + ' ' + formatString("" + invoices.size(), 12, true) + ' ' +
                                 formatString(res1.getString("TotalInvoiceAmount"), 30, true) + ' ' + formatString(numberFormatAmount.format(totalAmount), 14, true));
        // The segment count here is never increased in this method, so it always prints 0.
        showMessage(pl, logFile, formatString(res1.getString("NumberOfSegments"), 23) + ' ' + formatString("" + noOfSegments, 12, true));                
    }
    
    private String getVolvoFileHeader(BusinessUnit bu, Customer masterAccount, ContractsPerCustomer cc, String supplierAddress, 
                                      Date currentDate, long ediGeneralInvNo, String module, NumberFormat numberFormatAmount) 
    {
        String sbuf = "";
        
        if (module.equals("EDIFAKTVOLVO")) {
            // The UNA service string advice sets the separators for the whole file; Volvo always
            // gets '.' as decimal mark.
            sbuf += "UNA:+.? '";  // for Volvo
        } else if (module.equals("EDIFAKTSTD")) {
            // The standard format takes its decimal mark from the locale of the amount formatter,
            // so the UNA advice matches the numbers written later; the cast holds only while
            // NumberFormat.getInstance() returns a DecimalFormat. This also sets half-up rounding
            // on that shared formatter for all later amounts.
            DecimalFormat format = (DecimalFormat)numberFormatAmount;
            format.setRoundingMode(RoundingMode.HALF_UP);
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char decSeparator = symbols.getDecimalSeparator();
            sbuf += "UNA:+" + decSeparator + "? '";  // EDIFACT GENERAL
        }
        sbuf += "\r\n";
        
        // Interchange segment
        // UNB+
        sbuf += "UNB+UNOC:1+"
                + trimString(supplierAddress) + ":" + trimString(bu.getPlant().getName()) + "+"
                + (cc != null ? trimString(cc.getPurchaseOrder()) : "") + ":" + trimString(masterAccount.getLegacyCustomerNumber()) + "+"
                + trimString(dateFormat4.format(currentDate)) + ":" + trimString(timeFormat2.format(currentDate)) + "+"
                + trimString(nf0.format(ediGeneralInvNo)) + "'";
        sbuf += "\r\n";
               
        return sbuf;
    }
        
    private String getVolvoFileTrailer(int noOfInvoicesInTheFile, long ediGeneralInvNo) 
    {
        String sbuf = "UNZ+";
        sbuf += trimString(nf0.format(noOfInvoicesInTheFile)) + "+" + trimString(nf0.format(ediGeneralInvNo)) + "'";
        sbuf += "\r\n";
        return sbuf;
    }
    
    /**
     * Gets the volvo invoice.
     * 
     * @throws ServerArchipelException
     */
    private String getVolvoInvoice(Transaction trans, BusinessUnit bu, InvoiceHeader ih, ArrayList taxLines, long ediGeneralInvNo, int invSeqNr, 
                                   ContractsPerCustomer cc, ContactPerson cp, BankInstitution defaultLaundryBank,
                                   NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, String module) 
                throws ServerArchipelException 
    {
        InvoiceLine il = null;
        InvoiceLineVarious ilv = null;
        Iterator it = null;
                
        // Reset per invoice so the segment count covers only this message; every segment appended
        // below must bump it once, or the message trailer count goes wrong.
        volvoNumberOfRows = 0;    
        StringBuffer sb = new StringBuffer(getVolvoInvocieHeader(bu, ih, ediGeneralInvNo, invSeqNr, cp, cc, defaultLaundryBank, module));
                
        // An invoice with no lines still gets its header, total and trailer.
        if ((ih.getInvoiceLines() != null) && (ih.getInvoiceLines().size() > 0)) {
            int seqInvLine = 0;
            il = null;
            for (it = ih.getInvoiceLines().iterator(); it.hasNext();) {
                il = (InvoiceLine)it.next();            
                seqInvLine++;
                il.setInvoiceHeader(ih);
                // Line numbering restarts at 1 for each invoice.
                sb.append(getVolvoInvoiceLine(trans, il, seqInvLine, cc, numberFormatAmount, numberFormatPrice, taxLines));
            }
        }
        
        //get invoice total line;
        sb.append(getVolvoInvoiceTotal(ih, numberFormatAmount));
        // only if there are tax lines
        if ((taxLines != null) && (taxLines.size() > 0)) {
            ilv = null;
            for (it = taxLines.iterator(); it.hasNext();) {
                ilv = (InvoiceLineVarious)it.next();
                ilv.setInvoiceHeader(ih);
                sb.append(getVolvoTaxLine(ilv, numberFormatAmount));
            }
        }
            
        //get invoice trailer
        sb.append(getVolvoInvoiceTrailer(ih, ediGeneralInvNo, invSeqNr));
        return sb.toString();
    }
    
    private String getVolvoInvocieHeader(BusinessUnit bu, InvoiceHeader ih, long ediGeneralInvNo, int seqNr, 
                                         ContactPerson invoiceContact, ContractsPerCustomer cc, BankInstitution defaultLaundryBank, String module) 
    {
        String sbuf = "";
        
        // UNH+
        volvoNumberOfRows++;
        // The message reference is the batch number times 1000 plus the invoice's position in the
        // batch, e.g. batch 42 and third invoice give 42003; from the 1000th invoice on it runs
        // into the next batch's range.
        sbuf += "UNH+" + trimString(nf0.format(ediGeneralInvNo * 1000 + seqNr)) + "+INVOIC:D:03A:UN:GMI012'";
        sbuf += "\r\n";
        
        // BGM doc ID
        volvoNumberOfRows++;
        sbuf += "BGM+380+" + trimString(nf0.format(ih.getInvoiceNumber())) + "'";
        sbuf += "\r\n";
        
        // DTM document date
        sbuf += "DTM+137:" + trimString(dateFormat2.format(ih.getInvoiceDate())) + ":102'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // The GEI segment is written only for Volvo and adds one to the segment count only there.
        if (module.equals("EDIFAKTVOLVO")) {
            // GEI
            sbuf += "GEI+OM+::272'";
            volvoNumberOfRows++;
            sbuf += "\r\n";
        }
        
        // BY
        String billToCustomer = "";
        String BY_QF = "::91++";
        if (module.equals("EDIFAKTSTD")) {
            // For the standard format the buyer is identified by its ILN when positive, with
            // qualifier 9, else by debtor number with qualifier 91; Volvo leaves the id empty with
            // qualifier 91.
            billToCustomer = "" + ((ih.getCustomer().getIlnNumber() > 0) ? ih.getCustomer().getIlnNumber() :ih.getDebtor().getNumber());
            BY_QF = "::" + ((ih.getCustomer().getIlnNumber() > 0) ? "9":"91") + "++";
        }
        
        sbuf += "NAD+BY+" + billToCustomer + BY_QF 
                 + trimString(ih.getDebtor().getName()) + "++"
                 + trimString(ih.getAddress().getCity()) + "++"
                 + trimString(ih.getAddress().getZipCode()) + "+"
                 + trimString(ih.getDebtor().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // VA
        sbuf += "RFF+VA:" + trimString(ih.getDebtor().getVatNumber()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // CTA paying person
        sbuf += "CTA+PD+:" + trimString(invoiceContact != null ? invoiceContact.getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // COM paying person tel
        sbuf += "COM+" + trimString(invoiceContact != null ? invoiceContact.getPhone() : "") + ":TE'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // ST
        sbuf += "NAD+ST+" + trimString(ih.getDebtor().getLegacyCustomerNumber()) + "::92'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SE
        String supplier = trimString(cc != null ? cc.getCode() : "");
        String SE_QF = "";
        if (module.equals("EDIFAKTSTD")) {
            // For the standard format the supplier id is the unit's ILN when positive with
            // qualifier 9, else the contract code with 92; Volvo keeps the contract code with no
            // qualifier.
            supplier = "" + ((bu.getILNNumber() > 0) ? bu.getILNNumber() : trimString(cc != null ? cc.getCode() : ""));
            SE_QF = "::" + ((bu.getILNNumber() > 0) ? "9":"92") + "++";
        }
        
        sbuf += "NAD+SE+" + supplier + SE_QF
                + trimString(bu.getPlant().getName()) + "++"
                + trimString(bu.getPlant().getAddress().getCity()) + "++"
                + trimString(bu.getPlant().getAddress().getZipCode()) + "+"
                + trimString(bu.getPlant().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // VA
        sbuf += "RFF+VA:" + trimString(bu.getVatNumber()) + "'";    
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // AD
        sbuf += "CTA+AD+:" + trimString((cc != null && cc.getSalesPerson() != null) ? cc.getSalesPerson().getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // AD tel
        sbuf += "COM+" + trimString(bu.getPlant().getPhoneNo()) + ":TE'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SR
        sbuf += "CTA+SR+:" + trimString((cc != null && cc.getSalesPerson() != null) ? cc.getSalesPerson().getName() : "") + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // SR tel        
        sbuf += "COM+" + trimString(bu.getPlant().getPhoneNo()) + ":TE'";        
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // PE
        String parmaNumber = trimString(cc != null ? cc.getCode() : "");
        String PE_QF = "";
        if (module.equals("EDIFAKTSTD")) {
            // The same ILN or contract code choice as for the supplier party applies to the payee.
            parmaNumber = "" + ((bu.getILNNumber() > 0) ? bu.getILNNumber() : trimString(cc != null ? cc.getCode() : ""));
            PE_QF = "::" + ((bu.getILNNumber() > 0) ? "9":"92") + "++";
        }
        
        sbuf += "NAD+PE+" + parmaNumber + PE_QF
                + trimString(cc != null ? cc.getCode() : "")
                + trimString(bu.getPlant().getName()) + "++"
                + trimString(bu.getPlant().getAddress().getCity()) + "++"
                + trimString(bu.getPlant().getAddress().getZipCode()) + "+"
                + trimString(bu.getPlant().getCountry().getCode()) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // FII bank account
        sbuf += "FII+BF+" + trimString((defaultLaundryBank != null ? defaultLaundryBank.getLaundryBankAccount() : "")) + ":"
                 + trimString(bu.getPlant().getName()) + "+::::::"
                 + trimString((defaultLaundryBank != null ? defaultLaundryBank.getDescription() : "")) + "'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        // CUX
        sbuf += "CUX+2:" + trimString(ih.getCurrency().getCode()) + ":4'";
        volvoNumberOfRows++;
        sbuf += "\r\n";
        
        return sbuf;
    }
        
}
