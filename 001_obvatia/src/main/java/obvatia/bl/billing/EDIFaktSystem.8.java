package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {

	/**
	 * Shared by every record of one instance. SimpleDateFormat keeps state while formatting, so
	 * one instance must not be used from several threads at once.
	 */
	protected  SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	protected BusinessUnit businessUnit;
	protected String laundryGroupVATNo;
	protected long ediGeneralInvNo;
	
	/**
	 * Builds one fixed-width text invoice for the given header. It also writes the net total and
	 * the VAT amount back into invoiceHeader, so a caller that only reads the string still sees
	 * the header changed. Every record is a run of fixed-width fields ending in CRLF. Changing any
	 * width or the order of appends shifts every later column of that record.
	 */
	private String getResidualConsolidatedInvoiceSeebergerAsString(Transaction trans,
			InvoiceHeader invoiceHeader, Date fromDate, Date toDate,
			long firstInvNo, long lastInvNo, Date lastMondayDate,
			double taxPerc, String debtorRemark)
			throws ServerArchipelException {
		
		// The initial capacity is only a sizing hint. Each record adds about a thousand
		// characters, so the buffer grows as invoice lines are added.
		StringBuffer sbuf = new StringBuffer(5000);
		
		// Record 100
		sbuf.append("100"); //Dataset identification
		sbuf.append("01");  //ODETTE Transaction Set ID
		sbuf.append("380"); // Invoice Document Type
		sbuf.append(ABSUtil.getFixLengthString("9", 3)); // Document Functions
		sbuf.append(ABSUtil.getFixLengthString("42", 3)); // Invoice Type
		sbuf.append(ABSUtil.getFixLengthString("" +  invoiceHeader.getInvoiceNumber(), 35)); // EDI Unit Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Customer Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Supplier Internal Invoice Number
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // Invoice Detail File Entries Separatorr
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Payment Card Type
		sbuf.append(ABSUtil.getFixLengthString(" ", 931)); // reserve
		
		// Every record, including the last, ends in CRLF rather than a bare line feed.
		sbuf.append("\r\n");

		// Record 105 - first inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("137"); // date type invoice date/time issued
		// The first, last and general invoice-number records all take their date from toDate.
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  firstInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");

		// Record 105 - last inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("137"); // date type invoice date/time issued
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  lastInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");
		
		// Record 105 - inv date
		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("183"); // date type invoice date
		sbuf.append(dateFormat2.format(toDate));
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString("" +  ediGeneralInvNo, 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // Date format qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");
		
		// Record 105 - period date

		sbuf.append("105"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("263"); // date type invoice date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // date or period
		sbuf.append("0000"); // time 24h clock
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // date quantifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date quantity
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // date text
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); // Date format qualifier
		String hlpStr;
		// Start and end dates are joined into one 16-character field of two 8-digit yyyyMMdd
		// dates. A missing date is written as 8 blanks so the other date keeps its position.
		hlpStr = invoiceHeader.getStartDate() == null ? ABSUtil.getFixLengthString( " ", 8) : dateFormat2.format(invoiceHeader.getStartDate());
		hlpStr += invoiceHeader.getEndDate() == null ? ABSUtil.getFixLengthString( " ", 8) : dateFormat2.format(invoiceHeader.getEndDate());
		sbuf.append(ABSUtil.getFixLengthString( hlpStr, 16)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 24));
		sbuf.append(ABSUtil.getFixLengthString( " ", 8));
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 6)); // time code qualifier
		sbuf.append(ABSUtil.getFixLengthString( " ", 868));
		
		sbuf.append("\r\n");

		// Record 110 - periodartikel

		sbuf.append("110"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("ZZZ"); // Free format text qualifier
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString( " ", 666));
		
		sbuf.append("\r\n");
		

		// Record 115 - Tax / vat Price

		sbuf.append("115"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("EUR"); // currency
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		// The tax percentage is scaled by 100 and the cast truncates toward zero, so 19.0 is
		// written as 1900. The field is only 4 digits wide.
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); 
		sbuf.append(ABSUtil.getFixLengthString("4", 3)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 990));
		
		sbuf.append("\r\n");

		
		// Record 120 - partner rekord (sender) laundry group
		
		//------------------ sender -----------------------------------------//

		sbuf.append("120"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		sbuf.append("SU "); // Party function qualifier
		// The sender and seller records both identify the business unit by its ILN, zero-padded to
		// 13 digits.
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( businessUnit.getInternalVatNumber() , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // fiscal number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // data medium code
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // free text
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");
		
		//------------------ buyer -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("BY ");
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getName() , 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		// The invoice address is optional and is checked again before each of its fields. A
		// missing address leaves street, city and zip as blanks. The debtor and its country are
		// not checked, so they must be present.
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // free text
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}
		// The country code is written left in a 9-wide field.
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");

		//------------------ Rechnungsempfänger -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("DP ");
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( "" + invoiceHeader.getDebtor().getNumber() , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getName() , 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // free text
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}
		sbuf.append(ABSUtil.getFixLengthString( invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString( " ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 204));
		
		
		sbuf.append("\r\n");
		
		//------------------ seller -----------------------------------------//

		sbuf.append("120");
		sbuf.append("01");
		sbuf.append("SE ");
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // DUNS
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // Business number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Debtor-No.
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Tax/ VAT ID
		sbuf.append(ABSUtil.getFixLengthString( " " , 35)); // fiscal number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // municipal Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // gln
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // data medium code
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // additional ID
		sbuf.append(ABSUtil.getFixLengthString(" " , 35)); // free text
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); 
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 9));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));
		sbuf.append(ABSUtil.getFixLengthString( " ", 17));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString( " ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		// The group VAT number fills the remaining 169 characters of the seller record.
		sbuf.append(ABSUtil.getFixLengthString( laundryGroupVATNo, 169));
		
		
		sbuf.append("\r\n");
		
		// Write invoice lines.
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		OutOfCirculationHistory ilp;
		long lineEAN;
		// seqNo is incremented before it is used, so the first line is numbered 1. After the loop
		// it holds the line count that Record 400 reports. With no lines, no 200/210/280 records
		// are written and the count and all totals are 0.
		int seqNo = 0;
		double totalTaxableAmount;
		double totalAmountExclVAT = 0;
		double vatAmount;
		double bruttoAmount;
		totalTaxableAmount = 0;
		
		while (itLines.hasNext()) {

			// Every element of getInvoiceLines() must be an OutOfCirculationHistory, or this cast
			// throws ClassCastException.
			ilp = (OutOfCirculationHistory) itLines.next();
			seqNo++;
			// Record 200 - item identification
			sbuf.append("200"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); // line no
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // fortlaufende Nummerierung
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // fortlaufende Nummerierung
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Artikelidentifizierung
			lineEAN = ilp.getProduct().getEANNumber(); 
			// The EAN is zero-padded to 13 digits and then placed in the 35-wide article-number
			// field.
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(lineEAN, 13, true), 35)); // EAN
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // UPC
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ilp.getDummyNANNumber(), 13, true), 13)); // NAN
			sbuf.append(ABSUtil.getFixLengthString(" ", 22)); // Dun14
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35)); // Empfängerartikel-Nr.
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Lieferantenartikel-Nr.
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(), 35)); 
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // Zusäztzl. Lagerartikel-Nr.
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // Weitere Artikel-Nr.
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); // Einheit der Artikelbeschreibung
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Zusätzliche Artikelbezeichnung
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 1. Oberkategorie für Artikelgruppe
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Gültigkeit Artikelgruppennr. 1
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 2. Oberkategorie für Artikelgruppe
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // Gültigkeit Artikelgruppennr. 2
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // EDV-Zahlenschlüssel
			sbuf.append(ABSUtil.getFixLengthString("V", 3)); // Artikeltyp (Retoure)
			
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // Bestimmungsart
			// The quantity has three implied decimals, so 2 pieces are written as 2000.
			sbuf.append(ABSUtil.getFixLengthLong(ilp.getQuantity() * 1000, 15, true)); // Menge
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // Preisbestimmung
			
			// The amount is rounded to cents, turned into whole cents, and then multiplied by 10
			// to give three implied decimals. The last digit is therefore always 0. For example,
			// 12.34 becomes 1234 cents and is written as 12340. The same encoding is used for the
			// Record 400 totals.
			sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(ilp.getAmount(), 2) * 100) * 10, 18, true)); // Bruttobetrag positiv
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); // Bruttobetrag negativ
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); // Nettobetrag positiv
			sbuf.append(ABSUtil.getFixLengthString( " ", 596));
			
			sbuf.append("\r\n");
			
			String wearerName;
			// A line without a wearer employment gets an empty wearer name, which is written as a
			// blank text field.
			wearerName = ilp.getWearerEmployment() != null ? ilp.getWearerEmployment().getWearer().getFullName() : ""; 
		
			// Record 210 - wearer name 
			sbuf.append("210"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append("ZZZ"); // Free format text qualifier
			sbuf.append(ABSUtil.getFixLengthString(wearerName, 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 666));
			
			sbuf.append("\r\n");
		
			// Record 280 - price details
			sbuf.append("280"); // dataset identification
			sbuf.append("01"); // ODETTE transaction set id
			sbuf.append("AAA");
			// The residual value is first rounded to the currency's invoice decimals and then
			// scaled by 10000, giving four implied decimals. For example, 7.5 becomes 75000.
			double ddd = ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
			long dddl = (long) ABSUtil.round(ddd * 10000, 0);
			sbuf.append(ABSUtil.getFixLengthLong(dddl, 15, true)); 
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3));
			// A price basis of 1000 is one piece in the three-decimal quantity encoding used by
			// Record 200.
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); 
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			
			// only lines with a workstation code are taxed
			if (!ilp.getWorkstationCode().equals("")) {
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
			} else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
			}
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString( " ", 928));
			
			sbuf.append("\r\n");

			// Each line is rounded to cents before it is summed, so the totals match the cent
			// values already written in the Record 200 lines.
			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
			if (!ilp.getWorkstationCode().equals("")) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		}
		
		// The sums are rounded again because adding doubles can leave tiny fractions.
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		// VAT is charged only on the taxable sum. For example, with 100.00 taxable at 19 percent,
		// VAT is 19.00. If the total excluding VAT is 150.00, the gross amount is 169.00.
		vatAmount = ABSUtil.round(totalTaxableAmount *  (taxPerc) / 100, 2);
		bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);
		
		// Record 400 - summary section

		sbuf.append("400"); // dataset identification
		sbuf.append("01"); // ODETTE transaction set id
		// The line count gets only 5 digits here, while the line number in Record 200 has 6.
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		// Nettogesamtbetrag positiv
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); 
		// mehrwertsteuer betrag
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(vatAmount, 2) * 100) * 10, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		// total base and flat amount
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(totalAmountExclVAT, 2)  * 100) * 10, 18, true)); 
		//total amount not real used !!!
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); 
		//total amount brutto
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); 
		// total amount brutto positiv
		sbuf.append(ABSUtil.getFixLengthLong( Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); 
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString( " ", 459));
		
		sbuf.append("\r\n");
		// The same VAT amount that goes into the VAT and gross fields is handed to
		// setTotalMinusAdjustment.
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		invoiceHeader.setTotalMinusAdjustment(vatAmount);
		return sbuf.toString();

	}


			
}
