package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EDIFaktSystem extends MethodObject {
	protected Session session;
	protected IPDContractsPerCustomer pdContractsPerCustomer;

	/**
	 * SimpleDateFormat is not thread-safe; these instances must not be shared across threads
	 * without locking.
	 */
	protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	protected String laundryGroupVATNo;
	
	/**
	 * Builds the fixed-width header block for one invoice; each field is padded or cut to its
	 * width, so record position depends only on the order of the appends and must match the
	 * receiver's layout field by field.
	 */
	private String getInvoiceRipplingerAsStringFields_I_BU(Transaction trans, InvoiceHeader ih, 
			Customer masterAccount) throws ServerArchipelException {
		// The capacity is only a starting size; the real length is the sum of the field widths
		// appended below.
		StringBuffer sbuf = new StringBuffer(715);
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* laundry dep vat group */
		sbuf.append("AL");
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Belegartenvariante */
		sbuf.append("00000"); /* generator */
		sbuf.append("00000"); /* nr of the generator configuration */
		sbuf.append(ABSUtil.getFixLengthString(masterAccount.getSearchName(), 30)); // Auftraggeber
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); // A. Partnumerkreis
		// Phantasiepartner
		String hlpStr = "";
		// The contract is looked up as of the invoice date, not today; with no active contract the
		// field is sent as 12 blanks.
		ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(trans, masterAccount.getID(), 
				ih.getInvoiceDate());
		if (maContract != null) {
			hlpStr = maContract.getCode(); 
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 12));
		// Ziel-GLN
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getInvoiceBusinessUnit().getILNNumber(), 13, true));
		// Quell-GLN
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getIlnNumber(), 13, true)); // Auftraggeber-iln
		sbuf.append(dateFormat1.format(ih.getInvoiceDate()));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* prüfziffer */
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getYearNumber(ih.getInvoiceDate()), 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getMonthNumber(ih.getInvoiceDate()), 2, true));
		// Day of month comes from a Calendar in the default time zone, so it matches year and
		// month only if the other helpers read the date the same way.
		Calendar cal = Calendar.getInstance();
		cal.setTime(ih.getInvoiceDate());
		sbuf.append(ABSUtil.getFixLengthLong(
			Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)).longValue(), 2, 
			true));
		sbuf.append(ABSUtil.getFixLengthLong(
			ABSUtil.getABSDayOfWeek(ih.getInvoiceDate()), 1, true));
		sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, 
			true)); /* Darreichungsfix */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getName(), 30)); 
		/* anrede */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getLegalName(), 
			30)); /* c/o */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getStreet(), 
			30)); /* adresse */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getCountry().getCode(), 3)); /* 
			länderkennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getZipCode(), 
			5)); /* Postzahl (PLZ)*/
		sbuf.append(ABSUtil.getFixLengthString(ih.getAddress().getCity(), 
			30)); /* Ort */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getPhoneNo(), 
			15)); /* Telefon */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getFaxNo(), 
			15)); /* Fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* internet */
		sbuf.append(ABSUtil.getFixLengthString(ih.getContactPerson().getName(), 
			20)); /* ansprechpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* abteilung */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getPaymentType(), 1, true));
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getCode(), 
			2)); /* zahlungsbedingung */
		sbuf.append(ABSUtil.getFixLengthLong(ih.getNetPaymentDays(), 3, 
			true)); /* netto tage */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays(), 
			2, true)); /* skonto tage */
		// The percentage is scaled by 100 and truncated toward zero, so 2.5 becomes 250 and 1.999
		// becomes 199, left in 5 digits.
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * ih.getCreditLimitPerc()), 5, true)); /* skonto prozent */
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true)); /* nachlass tage */
		sbuf.append(ABSUtil.getFixLengthLong(0, 5, true)); /* nachlass prozent */
		sbuf.append(ABSUtil.getFixLengthString(ih.getDebtor().getVatNumber(), 
			15)); /* auftraggeber UST id */
		sbuf.append(ABSUtil.getFixLengthLong(
			ih.getCustomer().getIlnNumber(), 13, true)); /* lieferanschrift ILN */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getName(), 
			30)); /* anrede */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getLegalName(), 
			30)); /* c/o */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getStreet(), 30)); /* adresse */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getCountry().getCode(), 3)); /* länderkennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getZipCode(), 5)); /* postzahl (plz) */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getInvoiceAddress().getCity(), 30)); /* ort */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getPhoneNo(), 
			15)); /* telefon */
		sbuf.append(ABSUtil.getFixLengthString(ih.getCustomer().getFaxNo(), 
			15)); /* fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* internet */
		sbuf.append(ABSUtil.getFixLengthString(" ", 20)); /* ansprechpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* abteilung */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* transportrichtung  */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* empfangsberechtigter */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* fiscalvertreter id */
		sbuf.append(ABSUtil.getFixLengthString("EUR", 3)); /* waehrung */
		sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); /* faktor euro */
		sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); /* junge anrede */
		sbuf.append(ABSUtil.getFixLengthString(
			ih.getCustomer().getMarketSegment().getCode(), 5)); /* OSC-code */
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true)); /* altkundennr. */
		sbuf.append(ABSUtil.getFixLengthLong(0, 1, true)); /* Standort */
		sbuf.append(ABSUtil.getFixLengthLong(0, 3, true)); /* lagerkoordinate */
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); /* borddeckelNr. */
		sbuf.append(ABSUtil.getFixLengthString(" ", 5)); /* SWIFT-code */
		sbuf.append(ABSUtil.getFixLengthString(" ", 5)); /* Bic-code */
		return sbuf.toString();
	}

	/**
	 * Builds the fixed-width block for one invoice line; fields that are not sent are still filled
	 * with blanks or zeros to keep later positions fixed.
	 */
	private String getInvoiceRipplingerAsStringFields_BV_CZ(Transaction trans,
		InvoiceLine il, long eanNr) throws ServerArchipelException {
		StringBuffer sbuf = new StringBuffer(282);
		// Only the first cost-center line is used; a null or empty list gives a blank cost-center
		// code.
		ArrayList cil = il.getAllCostCenterInvoiceLines();
		String hlpStr = "";
		if (cil != null) {
			if (cil.size() > 0) {
				CostCenterInvoiceLine ccl = (CostCenterInvoiceLine) cil.get(0);
				hlpStr = ccl.getCostCenter().getCode();
			}
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 15));
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* Berechnungsart */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Negativ */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Vorgang */
		// Wearer number, wearer name and inventory quantity exist only on product lines; other
		// lines get zeros or blanks of the same width.
		if ( il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthLong(((InvoiceLineProduct) il). 
				getWearerEmployment().getWearer().getWearerNumber(), 5, true));
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 5, true));
		}
		if ( il instanceof InvoiceLineProduct) {
			sbuf.append(ABSUtil.getFixLengthString(((InvoiceLineProduct) il). 
				getWearerEmployment().getWearer().getFullName(), 30));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 30));
		}
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* kostenstellet-name */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* rohbezug */
		sbuf.append(ABSUtil.getFixLengthLong(0, 2, true)); /* segment-nr. */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* fau gut <-> neu */
		sbuf.append(ABSUtil.getFixLengthLong(0, 13, true)); /* ILN übernahme */
		sbuf.append(ABSUtil.getFixLengthLong(0, 7, true)); /* Kundenartikel-nr. */
		sbuf.append(ABSUtil.getFixLengthString(il.getCode(), 20));
		sbuf.append(ABSUtil.getFixLengthLong(eanNr, 13, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /*Artikelcode Leweg */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Berechnungseinheit */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* Sondervereinbarung*/
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* Währungskennzeichen */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* OSC code */
		sbuf.append(ABSUtil.getFixLengthString(il.getDescription(), 30)); 
		/* Artikel 2. Zeile */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /* mehrwertsteueranteil */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* rest-fehlmengeINT */
		if ( il instanceof InvoiceLineProduct) {
			// The fractional part of the quantity is dropped by the cast, so 3.7 is sent as 3.
			sbuf.append(ABSUtil.getFixLengthLong((long) ((InvoiceLineProduct) il). 
			getInventoryQty(), 8, true)); /* lager / eigenbestand */
		} else {
			sbuf.append(ABSUtil.getFixLengthLong(0, 8, true));
		}
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* disponiertINT */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* Einkauf-bestand */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* konsi-einkauf */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* einkauf-nachbrief */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* zugang-int */
		sbuf.append(ABSUtil.getFixLengthLong(0, 8, true)); /* dfue-start */
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) il.getBilledQty(), 8, true)); /* liefermenge-int */
		// Price and amount are sent as whole cents, truncated, so 12.345 becomes 1234; a negative
		// value reaches the zero-padding helper with its sign.
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * il.getPrice()), 9, true)); /* Preis */
		sbuf.append(ABSUtil.getFixLengthLong(
			(long) (100.0 * il.getAmount()), 9, true)); /* Wert */
		return sbuf.toString();
	}

	/**
	 * Builds the trailing block with the invoicing unit's data and the export stamp, and ends the
	 * record with CR LF, so this block must stay last.
	 */
	private String getInvoiceRipplingerAsStringFields_DA_EF(Transaction trans, 
		InvoiceHeader ih) throws ServerArchipelException {
		StringBuffer sbuf = new StringBuffer(343);
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Steuerbetrag FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Lief-kosten FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Sonderleistg FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Beleg kosten FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Deb. Rest FI */
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); /* Sonstiges FI */
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); /* vertreter	*/
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Bundeskassenumlage */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Rabang an */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Druck Forml */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Sortenkat */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /*Druck Wert */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /*Finanzamt Sachsen */
		sbuf.append(ABSUtil.getFixLengthString(" ", 2)); /*Kostenstellenrechg */
		String hlpStr = ih.getInvoiceBusinessUnit().getInvoiceNumberPrefix();
		// A prefix shorter than 2 characters is zero-padded on the left, so "7" becomes "07"; a
		// longer one is cut to 2 by the following call.
		if(hlpStr.length() < 2) {
			hlpStr = ABSUtil.LeftPad(hlpStr, 2, '0');
		}
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 2)); /*Artbez2 */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getDescription(), 30)); /*Text-kunde */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* Namenszusatz */
		sbuf.append(ABSUtil.getFixLengthString(" ", 30)); /* Name 2 */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getStreet(), 30)); /* Strasse */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getCountry().getCode(), 3)); /* Länderkennz */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getZipCode(), 5)); /* PLZ */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getAddress().getCity(), 30)); /* Ort */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15)); /* Telefon */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getPlant().getFaxNo(), 15)); /* Fax */
		sbuf.append(ABSUtil.getFixLengthString(" ", 15)); /* Internet adresse */
		sbuf.append(ABSUtil.getFixLengthString(" ", 20)); /* Anspchpartner */
		sbuf.append(ABSUtil.getFixLengthString(" ", 10)); /* Abteilung */
		sbuf.append(ABSUtil.getFixLengthString(
		ih.getInvoiceBusinessUnit().getVatNumber(), 15)); /* Steuernummer */
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); /* Ort Gerichtsstand */
		// User, date and time are taken when the record is built, not from the invoice, so two
		// exports of the same invoice differ here.
		sbuf.append(ABSUtil.getFixLengthString(session.getSysUserProfile().getName(), 10)); /* user-id */
		// Date and time come from two separate calls, so near midnight the date and time may
		// belong to different days.
		sbuf.append(ABSUtil.getFixLengthString(
		dateFormat1.format(Calendar.getInstance().getTime()), 10)); /* datum */
		sbuf.append(ABSUtil.getFixLengthString(
		timeFormat.format(Calendar.getInstance().getTime()), 6)); /* zeit */
		sbuf.append("\r\n");
		return sbuf.toString();
	}

	/*
	* removes whitespace at the beginning and the end of the string
	*/
	private String trimString(String str) {
		if (str == null) {
			return "";
		} else {
			return str.trim();
		}	
	} 
	
	/*
	* right or left align a string
	*/
	private String formatString(String str, int strLen, boolean rightAlign) {
		return formatString(str, strLen, rightAlign, ' ');
	}

	/*
	* right or left align a string
	*/
	private String formatString(String str, int strLen, boolean rightAlign, 
		char filler) {
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		// Trimming after the cut can shorten a value that filled the width, and the padding then
		// fills it back out to strLen.
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		if (rightAlign == true) {
			// Right-aligned values are padded on the left, for example "42" with width 5 and
			// filler '0' gives "00042".
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		} else {
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}	
		return hlp;
	}
		
	/*
	* left align a string
	*/
	private String formatString(String str, int strLen) {
		return formatString(str, strLen, false, ' ');
	}

	/*
	* left align string
	*/
	private String formatString(String str, int strLen, char filler) {
		return formatString(str, strLen, false, filler);
	}
	
	private String removeCrLF(String input) {

		String sbuf = "";
				
		if (input == null) {return "";}
		
		//strip all the cr/lf characters from the string first
		sbuf = input.replaceAll("\n", "");
		sbuf = sbuf.replaceAll("\r", "");
		sbuf = sbuf.replaceAll("\r\n", "");
      	
		return sbuf;

	}

	 /**
	  * A null argument is not handled and fails on the first replaceAll.
	  */
	 private String removeDot(String s) {

		// The dot is escaped because replaceAll takes a regular expression; an unescaped dot would
		// remove every character.
		String DOT = "\\.";
		String COMMA = ",";
		s = s.replaceAll(DOT, "");
		s = s.replaceAll(COMMA, "");

		return s;

	    }

}
