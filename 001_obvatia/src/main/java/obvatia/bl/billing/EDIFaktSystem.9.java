package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Writes week invoices as fixed-width EDI text: each record starts with a 3-digit record id and a
 * 2-digit sequence, is padded with blank fields and ends with CRLF.
 */
public class EDIFaktSystem extends MethodObject {
	private ABSResourceBundle res1;
    
    /**
     * SimpleDateFormat keeps state while formatting, so calls to one instance of this class must
     * not run on several threads at once.
     */
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

    protected BusinessUnit businessUnit;    
    protected String laundryGroupVATNo;

	/**
	 * Builds the EDI invoice text for a week invoice, writing header, party, line and summary records.
	 * Returns null when no line could be exported.
	 */
	private String getInvoiceSeebergerAsString(ProxyCallbackProgressListener pl, OutputStreamWriter logFile, Transaction trans, InvoiceHeader consInvoiceHeader, InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader, double taxPerc) throws ServerArchipelException, IOException {
        // Announce the file
        StringBuffer sbuf = new StringBuffer(5000);
        // Each append is one fixed-width field, so adding, removing or resizing one shifts every
        // later field in the record.
        sbuf.append("100");		// record id
        sbuf.append("01");      // record seq # default 01
        sbuf.append("325");		// Themslag
        sbuf.append(ABSUtil.getFixLengthString("9", 3)); // Identifikator
        sbuf.append(ABSUtil.getFixLengthString("42", 3));   // format
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));		// send petty cod 
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));		// rec petty code
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3));		// batch type
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));		// Site identification
        sbuf.append(ABSUtil.getFixLengthString(" ", 931));		// Data Area filler
        sbuf.append("\r\n");

        // Referens f?r fakturanummer
        sbuf.append("105");   				// record id
        sbuf.append("01");      			// record seq #
        sbuf.append("137");
        // Dates are written as yyyyMMdd with a fixed 0000 time, e.g. 2024-03-05 gives
        // 202403050000.
        sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  				// invoice time
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3));	// Identifikator
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3));	// format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

        // Referens f?r veckodatum.
        sbuf.append("105");   // record id
        sbuf.append("01");      // record seq #
        // This identifier is written as a literal 3-character field with a trailing space, not
        // through getFixLengthString.
        sbuf.append("35 ");	// Identifikator
        // The week date comes from weekInvoiceHeader, while the 137 and 171 records use
        // invoiceHeader's date.
        sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  // invoice time
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	//date fr?n reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); // format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

        // Referens f?r faktura total i ink period.
        sbuf.append("105");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("171");
        sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));	// EDI date
        sbuf.append("0000");  // invoice time
        sbuf.append(ABSUtil.getFixLengthString("IV", 3));	// Identifikator
        // The 171 reference carries the consolidated invoice number, not the week invoice number.
        sbuf.append(ABSUtil.getFixLengthString("" + consInvoiceHeader.getInvoiceNumber(), 35));	//reference number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString("102", 3));	// format
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); 	//  blanks
        sbuf.append("\r\n");

      
        // Currency
        sbuf.append("115");		// identificator
        sbuf.append("01");      // record seq # default 01
        sbuf.append("EUR");		// EDI currency
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
        // The tax percent is written as hundredths, e.g. 25.0 gives 2500 in 4 digits. The cast
        // truncates, so fractions below 0.01 are dropped.
        sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));	// tax perc
        sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	// tax denomination
        sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); 	// tax denomination max
        sbuf.append(ABSUtil.getFixLengthString("4", 3));	// rounding
        sbuf.append(ABSUtil.getFixLengthString(" ", 990)); 	//  blanks
        sbuf.append("\r\n");

       // Av
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("SU ");		// identificator
        // The SU and SE parties both carry the business unit's ILN. SU adds its internal VAT
        // number, and SE puts laundryGroupVATNo in its last field.
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // faktura address ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35));	// Seller's vat number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");

        // Buyer (Beställer)
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("BY ");		// identificator
        // The debtor, its invoice address and its country are dereferenced without null checks, so
        // each must be present.
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // debtors ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));	//Name of debtor
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));	//Street address of debtor
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));	// City
        // A zero postal code is written in the postal code field. The zip code goes into the field
        // commented as postal town.
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getCustomer().getNumber(), 35));	// Delivery code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");
        
        // Ship to
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("DP ");		// identificator
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true)); // customers ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); 	// Debtors customer number
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35)); 	// Invoice number
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));	//Name of customer
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        // Without an invoice address the customer's street, city and zip are written as blanks of
        // the same widths, which keeps the record length unchanged.
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null)
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));	//Street address of customer
        else {
        	sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null) {
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));	// City
        }
        else
        	sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        if(invoiceHeader.getCustomer().getInvoiceAddress() != null)
        	sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));	// Postal town
        else
        	sbuf.append(ABSUtil.getFixLengthString(" ", 9)); 	// blanks
        // The customer's country is read without a null check, unlike the invoice address above.
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getCustomer().getNumber(), 35));	// Delivery code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 204));		// blanks
        sbuf.append("\r\n");
        
        
        // Säljare
        sbuf.append("120");   // record id
        sbuf.append("01");      // record seq #
        sbuf.append("SE ");		// identificator
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // säljare ILN
        // Name, address etc for invoice address 
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	// blanks
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // Postal code
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Postal town
        sbuf.append(ABSUtil.getFixLengthString(" ", 9));	// Invoice country code
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 17));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 3));	// Currency code
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));	// blanks
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));		// blanks
        // The seller VAT number takes the 169-character tail of the SE record in place of the
        // trailing filler used by the other 120 records.
        sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));		// Säljarens VAT
        sbuf.append("\r\n");
        
        // seqNo counts only exported lines, so line item numbers stay consecutive when lines are
        // skipped, and the 400 record's total matches the number of 200 records.
        int seqNo = 0;
        double totalAmountExclVAT = 0.0;
        boolean lineExported = false;
        Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
        while (itLines.hasNext()) { // row
        	InvoiceLine ilp = (InvoiceLine)itLines.next();
        	String ean = "";
            String nan = "";
            // result has the form "EAN|NAN"
            String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(trans, weekInvoiceHeader, ilp);
            // An empty result or a single character leaves ean empty, so the line is reported and
            // skipped.
            if(!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1) {
        		  // Everything before the first '|' is the EAN. The NAN is the text after it, or
        		  // empty when the '|' is last, e.g. "7310000000017|" gives an empty NAN.
        		  ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
        		  if(lineEANNUmberAndNANNumber.indexOf("|") + 1 < lineEANNUmberAndNANNumber.length())
        			  nan = lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|") + 1, lineEANNUmberAndNANNumber.length());
        	  }
            // A missing or "0" EAN does not stop the export. The line is logged through
            // showErrorMessage and left out of the file, the totals and the consolidated invoice.
            if (ean == null || ean.isEmpty() || ean.equals("0")) {
            	showErrorMessage(pl, logFile, res1.getString("Invoice") + " " + weekInvoiceHeader.getInvoiceNumber() + " " + res1.getString("_line") + " " + ilp.getLineNumber() + " " + res1.getString("not_exported_") + " " + res1.getString("EAN_number_not") + " " + ilp.getCode());
            }
            else {
        		// Setting this flag for any line makes the method return text. If no line is
        		// exported it returns null, even though the header records were built.
        		lineExported = true;
        		
        		// Line item records
                seqNo++;
                sbuf.append("200");   // record id
                sbuf.append("01");      // record seq #
                sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true));		// Line item number
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));		// Line item number
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                // Long.parseLong throws NumberFormatException when the EAN is not all digits. The
                // number is written as 13 digits inside a 35-wide field.
                sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean), 13, true), 35));	// EAN/SCC
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                // The NAN is 0 when it is empty, and is written as 13 digits in a 13-wide field.
                sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan), 13, true), 13));	// Dummipris
                sbuf.append(ABSUtil.getFixLengthString(" ", 22)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); 	// Product number
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); 	// description
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));		// ordered qty
                sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));		// delivered qty
                sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));		// discount %
                sbuf.append(ABSUtil.getFixLengthString("V", 3)); 	// Momskod
                sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	//  blanks
                // Billed quantity is written multiplied by 1000
                long billedQtyToMultiply1000 = (long)((ilp.getBilledQty()*1000));
                sbuf.append(ABSUtil.getFixLengthLong(billedQtyToMultiply1000, 15, true));		// Fakturerat antal
                sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 	//  blanks
                // The amount is rounded to cents and then scaled to thousandths, e.g. 123.456
                // becomes 123.46, then 12346, then 123460.
                sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(), 2)*100)*10, 18, true));		// Noder periodens netto (belopp)
                sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Noder periodens moms
                sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Summa per period vid poster som markerats som moms
                sbuf.append(ABSUtil.getFixLengthString(" ", 596));
                sbuf.append("\r\n");
                
                // Price record
                sbuf.append("280");   // record id
                sbuf.append("01");      // record seq #
                sbuf.append("AAA");		// Prisqualifikator
                // The price is written in ten-thousandths and truncated, e.g. 1.2345 gives 12345.
                sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getPrice() * 10000), 15, true));		// Pris
                sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); 	// Pris per
                sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true));		// Ordered qty unit
                sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 8)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 	//  blanks
                // Lines with a tax group carry the invoice-wide taxPerc. Lines without one get
                // 0000, whatever group they belong to.
                if(ilp.getTaxGroup() != null)
                	sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));	 
                else
                	sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	//  blanks
                sbuf.append(ABSUtil.getFixLengthString(" ", 928)); 	//  blanks
                sbuf.append("\r\n");

                // Each line is rounded to cents before it is summed, so the total matches the sum
                // of the written line amounts rather than a rounding of the raw sum.
                totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
                
                ((InvoiceLineProduct)ilp).getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));   //Set EAN Number to product
                ((InvoiceLineProduct)ilp).setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));	//Set NAN number into the invoiceLine 
                
              // Only exported lines are added to the consolidated invoice, and they are added in
              // the same order as they appear in the file.
              this.updateConsolidatedInvoice(consInvoiceHeader, ilp);
            }
        } 
        
        // Summary
        totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
        
        sbuf.append("400");   // record id
        sbuf.append("01");      // record seq #
        // The total number field is 5 digits wide, while the line item numbers are 6 digits wide.
        sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));		// Total number
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));		// Post type
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries subtotal
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Entiries tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));   	// Disc total value
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Disc tax
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Invoice total
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Tax total
        // The net total uses the same cents-then-thousandths scaling as the line amounts, e.g.
        // 250.10 gives 250100. It is written into four of the summary amount fields, and all tax
        // fields are zero.
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 	// Svensk moms kod
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Momspliktig basbert
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Moms visas på fakt
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));		// Momsspec moms %
        sbuf.append(ABSUtil.getFixLengthString(" ", 459)); 	//  blanks
        sbuf.append("\r\n");

        // The week invoice's net total is set even when no line was exported and null is returned.
        // In that case it is 0.
        weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        return lineExported ? sbuf.toString() : null;
	}
}
