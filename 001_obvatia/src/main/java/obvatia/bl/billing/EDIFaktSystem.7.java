package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Builds fixed-width EDI invoice files. Every record is composed field by field with padded
 * fixed-length values, so field order and widths are the file format.
 */
public class EDIFaktSystem extends MethodObject {

    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
    protected BusinessUnit businessUnit;
    protected String laundryGroupVATNo;
    protected long ediGeneralInvNo;

    private String getConsolidatedInvoiceSeebergerAsString(Transaction trans, InvoiceHeader invoiceHeader,
                                                           Date fromDate, Date toDate,
                                                           long firstInvNo, long lastInvNo,
                                                           Date lastMondayDate, double taxPerc,
                                                           String debtorRemark) throws ServerArchipelException {
        StringBuffer sbuf = new StringBuffer(5000);

        // Each record starts with a three-digit record type and the two-digit version "01", and
        // ends with CRLF. Record 100 totals 1024 characters before the line break:
        // 3+2+3+3+3+35+3+3+3+35+931. Any change to a field width must be offset in the filler.
        sbuf.append("100"); //TRANSAKTION
        sbuf.append("01"); //VERSION
        sbuf.append("380"); //RECHNUNG 1
        sbuf.append(ABSUtil.getFixLengthString("9", 3)); //DEBITORKREDITOR
        sbuf.append(ABSUtil.getFixLengthString("42", 3)); //NUTZERKENNUNG
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35)); //RECHNUNGSNR
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //IMPORTIND
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //E.C.NEW TRANSPORT IND ID
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); //A.C.NEW TRANSACT.TYPE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //BELEGNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 931)); //FILLER
        sbuf.append("\r\n");

        //Dates
        sbuf.append("105"); //DATUM 1
        sbuf.append("01"); //VERSION
        sbuf.append("137"); //Dokumentdatum
        // toDate is formatted as yyyyMMdd, the 8-character layout the following date fields
        // assume. fromDate, lastMondayDate and trans are not read by this method.
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(firstInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        sbuf.append("105"); //DATUM 2
        sbuf.append("01"); //VERSION
        sbuf.append("137"); //Dokumentdatum
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(lastInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        // This date record carries ediGeneralInvNo, a field that must be set on the instance
        // before this method runs.
        sbuf.append("105"); //DATUM 3
        sbuf.append("01"); //VERSION
        sbuf.append("183"); //DATUMSCODE
        sbuf.append(dateFormat2.format(toDate)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(ediGeneralInvNo + "", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("102", 3)); //DLCFORMAT
        sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        sbuf.append("105"); //DATUM 4
        sbuf.append("01"); //VERSION
        sbuf.append("263"); //DATUMSCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DATUM
        sbuf.append("0000"); //UHRZEIT
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //DATUMSTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSANGABE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //DATUMSART
        sbuf.append(ABSUtil.getFixLengthString("718", 3)); //DLCFORMAT
        // The start and end dates are packed into the single 16-character field as two 8-character
        // yyyyMMdd values. A missing date is replaced by 8 blanks, so the other date keeps its
        // position.
        String hlpStr = invoiceHeader.getStartDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate()); //Start Date
        hlpStr += invoiceHeader.getEndDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate()); //End Date
        sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16)); //DLCHARINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //DLC2HEADINGENTRY
        sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //DLC3FIRSTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC4LASTPAGENO
        sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //DLC5PAGESNO
        sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //FILLER
        sbuf.append("\r\n");

        //Free Text
        sbuf.append("110"); //TEXTER 1
        sbuf.append("01"); //VERSION
        sbuf.append("ZZZ"); //TEXTARTCODE
        // debtorRemark fills the first of six 70-character text slots. The remaining five are
        // always blank.
        sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70)); //FREITEXT1
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 70));
        sbuf.append(ABSUtil.getFixLengthString(" ", 666)); //FILLER
        sbuf.append("\r\n");

        //Steuerdaten
        sbuf.append("115"); //STEUER
        sbuf.append("01"); //VERSION
        sbuf.append("EUR"); //WAEHRUNGSCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //TECHNSCHLUessEL
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //RABATTBUCHUNGSSCHLUessEL
        // The tax percentage is written with two implied decimals in four digits. For example,
        // 19.0 becomes 1900. The cast truncates, and the same encoding is repeated per line when
        // the line has a tax group.
        sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //MWST-PROZENTSATZ
        sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //EINGABEKENNZEICHEN:Null
        sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); //MWST-BETRAG
        sbuf.append(ABSUtil.getFixLengthString("4", 3)); //MWST-CODE:4 Netto ohne vorsteuer
        sbuf.append(ABSUtil.getFixLengthString(" ", 990)); //FILLER
        sbuf.append("\r\n");

        //NAD Segment
        //Supplier
        sbuf.append("120"); //NAD 1
        sbuf.append("01"); //VERSION
        sbuf.append("SU "); //PARTNERFUNKTION
        // businessUnit must be set before this call. Its ILN number is zero-padded to 13 digits
        // and is used for both the SU and SE partner records.
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Debitor
        sbuf.append("120"); //NAD 2
        sbuf.append("01"); //VERSION
        sbuf.append("BY "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        // The debtor's invoice address is optional. When it is absent, the street, city and zip
        // code fields are written as blanks of the same width, so the following fields stay
        // aligned.
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //GEOGRAPHISCHERCODE
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //P.ID OUT VOREINGESTELLT
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        }
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //TRANSPORT-KENNZEICHEN INLAND
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        }
        // The debtor country is not null-checked, so every debtor must have a country with a code.
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Rechnungsadresse
        sbuf.append("120"); //NAD 3
        sbuf.append("01"); //VERSION
        // The DP record repeats the debtor's ILN, name and address, and places the debtor number
        // in three fields.
        sbuf.append("DP "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        }
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //P.ID OUT VOREINGESTELLT
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        }
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        if (invoiceHeader.getDebtor().getInvoiceAddress() != null) {
            sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //TRANSPORT-KENNZEICHEN INLAND
        } else {
            sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        }
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //FILLER
        sbuf.append("\r\n");

        //Umsatzsteuergruppe
        sbuf.append("120"); //NAD 4
        sbuf.append("01"); //VERSION
        sbuf.append("SE "); //PARTNERFUNKTION
        sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //PARTNEREKD+8
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERCODARTCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERKONTONUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //PARTNERART
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STEUERNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 4
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ORTSANGABE NR. 5
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STANDORTTYP
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //GEOGRAPHISCHERCODE
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE P.ID
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID IN VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //P.ID OUT VOREINGESTELLT
        sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //TRANSPORTIERTDURCH
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //TRANSPORT-KENNZEICHEN INLAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //P.IDANBETRAGIN NR. 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //P.IDANBETRAGIN NR. 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //NAME
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //NAME 3
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //STRASSE UND HAUSNUMMER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE DEBI.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //UNSERE KRED.-NR.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 1
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ANSPRECHPARTNER 2
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //LAENDERKENNZEICHEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //POSTLEITZAHL
        // The group VAT number takes the last field, with a width of 169. laundryGroupVATNo must
        // be set on the instance beforehand.
        sbuf.append(ABSUtil.getFixLengthString(" ", 35));
        sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169)); //UMSATZSTEUERNUMMER DER GRUPPE
        sbuf.append("\r\n");


        //Invoice Lines
        double totalAmountExclVAT = 0;
        double totalTaxableAmount = 0;
        Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
        InvoiceLine ilp;
        int seqNo = 0;
        while (itLines.hasNext()) {
            ilp = (InvoiceLine) itLines.next();

            seqNo++;

            sbuf.append("200"); //LINEITEM
            sbuf.append("01"); //VERSION
            // seqNo numbers the lines from 1 in iteration order. After the loop it equals the
            // number of lines and is written as the document count in the summary. With no lines,
            // no 200/280 records are written and the summary carries a count of 0 and zero totals.
            sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //ANZ.DOKUMENTE
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //KODEFORMAT
            sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //DOKUMENTEN STATUS
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //KODESTATUS
            // Every invoice line must be an InvoiceLineProduct. Any other InvoiceLine subtype
            // fails this cast with a ClassCastException before the record is completed, and the
            // buffer is discarded.
            sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct) ilp).getProduct().getEANNumber(), 13, true), 35)); //VORANSICHTS-TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //INTERNE TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct) ilp).getDummyNANNumber(), 13, true), 13)); //VORANSICHTS-SORTIMENT-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 22)); //INTERNE SORTIMENT-NR.
            sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); //PARTNERS-TEILE-NR.
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ZERTIFIKAT-NR.
            sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); //ARTIKEL-BEZEICHNUNG
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ARTIKEL-BEZEICHNUNG 2
            sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //INTERNE NAECHSTE VERSAND MENGE
            sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //BESTELLMENGE
            sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); //KODE FUER ME-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //ME-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //AUSLIEFERUNGMENGEN-EINHEIT
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE 2
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //MENGENCODE 3
            sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //GEWICHTSEINHEIT (Filler)
            sbuf.append(ABSUtil.getFixLengthString("V", 3)); //KODE FUER PREISEINHEITEN
            sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //PREISFORM
            // The billed quantity carries three implied decimals. For example, 2.5 becomes 2500.
            // The cast to long truncates any further fraction.
            sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getBilledQty() * 1000), 15, true)); //VERSANDMENGE
            sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //N.A.
            // The line net value is written with three implied decimals. The amount is first
            // rounded to cents, then scaled by 100 and again by 10. For example, 12.35 becomes
            // 1235 and then 12350, padded to 18 digits. The same cent-rounded value is added to
            // the totals below, so the line records and the summary agree.
            sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(), 2) * 100) * 10, 18, true)); //NETTOWERT
            sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTOWERT MIT PFAND
            sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BEDARFSSCHLUSTELUnG
            sbuf.append(ABSUtil.getFixLengthString(" ", 596)); //FILLER
            sbuf.append("\r\n");

            // Each line produces two records in fixed order: 200 for quantity and value, followed
            // by 280 for price. A reader pairs them by position.
            sbuf.append("280"); //PREISE
            sbuf.append("01"); //VERSION
            sbuf.append("AAA"); //PREISKENNZEICHEN
            // The net price carries four implied decimals. For example, 1.5 becomes 15000. The
            // cast to long truncates rather than rounds.
            sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getPrice() * 10000), 15, true)); //NETTOPREIS
            sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); //PREISEINHEITSTYP
            // The price unit factor 1000 matches the three implied decimals used for the quantity.
            sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //PREISEINHEITFAKTOR
            sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //KIND OF SCALED PRICE UPPER BOUND
            sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //KIND OF SCALED PRICE GUELTIGKEITSDATUM
            sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //KONDITIONS-BEZEICHNUNG
            // Lines without a tax group report a zero percentage, consistent with their exclusion
            // from the taxable base.
            if (ilp.getTaxGroup() != null) {
                sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //BRUTTOPREISPROZENT
            } else {
                sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //BRUTTOPREISPROZENT
            }
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //ZIELMENGEN-KENNZEICHEN
            sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //REGULIERUNGSOPTION
            sbuf.append(ABSUtil.getFixLengthString(" ", 928)); //FILLER
            sbuf.append("\r\n");

            // Each line amount is rounded to two decimals before summing, so the totals match the
            // sum of the cent values printed per line, not the sum of the raw amounts.
            totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
            if (ilp.getTaxGroup() != null) {
                totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
            }
        }
        //Summe
        totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
        totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
        // VAT is charged only on lines that have a tax group. Lines without one add to the net
        // total but not to the taxable base. For example, a taxable base of 100.00 at 19% gives
        // 19.00 VAT; with another 50.00 of untaxed lines, the gross amount is 169.00.
        double vatAmount = ABSUtil.round((totalTaxableAmount * taxPerc) / 100, 2);
        double bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);

        // Most summary fields are written as zero. Only the document count, the net total, the
        // VAT, and the gross amount (written twice) carry values.
        sbuf.append("400"); //SUMME
        sbuf.append("01"); //VERSION
        sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //ANZ.DOKUMENTE
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //ANZ.SUBDOKUMENTE (Filler)
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST-FREIER WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTO
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTO
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //SUMME MWST DATEN
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BERECHNUNGSGRUNDLAGE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //STEUERLICHER MWST PROZENTSATZ
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BEWERTETE STEUER
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //ZUSCHLAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //RABATT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NUMMER DER MIST UMSATZSTEUERGRUPPE
        sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //SUMME MWST DATEN
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //NETTOWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //MWST WERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //BRUTTOWERT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //GESAMTSUMME RABATTE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
        // Summary amounts use the same three-implied-decimal encoding as line net values. For
        // example, a net total of 100.00 is written as 100000.
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); //NETTO WARENWERT
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2) * 100) * 10, 18, true)); //MWST AMOUNT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //GESAMTSUMME AUFSCHLAeGE
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2) * 100) * 10, 18, true)); //RECHNUNGSSUMME EXKLUSIVE MWST
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //FREMDWAEHRUNG MWST BETRAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //ERGEBNIS FREMDWAEHRUNGSUMMEN
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); //RECHNUNGSSUMME INKLUSIVE MWST
        // The amount payable is written equal to the gross amount, so no discounts or surcharges
        // are applied.
        sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2) * 100) * 10, 18, true)); //ZU ZAHLENDER BETRAG
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //SUMME INKL. PFAND
        sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //fILLER
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSMENGE
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSGEWICHT
        sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //LADUNGSVOLUMEN
        sbuf.append(ABSUtil.getFixLengthString(" ", 459)); //fILLER
        sbuf.append("\r\n");

        // These setters change the invoice header passed in, so building the string also updates
        // its totals. Calling the method twice recomputes the same values from the same lines.
        invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        invoiceHeader.setTotalMinusAdjustment(vatAmount);

        return sbuf.toString();
    }

}
