package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class EDIFaktSystem extends MethodObject {
  
  // formatter section

  protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");
  
  /**
   * SimpleDateFormat is not thread-safe, so calls on one instance must not run in parallel.
   */
  protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
  
  // condensed invoice section
  
  private void exportCondensedInvoiceSeeberger(OutputStreamWriter osw, BusinessUnit businessUnit,
                                               Customer masterAccount, java.sql.Date toDate,
                                               long condensedInvNo, double totalAmountExclVAT,
                                               double taxPerc, double totalVATAmount, double totalBrutto,
                                               ContactPerson contactPerson) throws java.io.IOException {
    // write header part
    
    osw.write(getLine('-', 120) + "\r\n");
    // The report is a fixed-width text layout of 120 characters per line with CRLF endings; every
    // row's column widths must add up to 120 (here 47 + 48 + 25) or the vertical bars drift out of
    // line.
    osw.write("EAN101PR                               Verdichtete Sammelabrechnung\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 47));
    osw.write(ABSUtil.getFixLengthString("| Datenlieferant", 48));
    osw.write(ABSUtil.getFixLengthString("| Gesamtanzahl Blatt: 1", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Name: Beispiel Textilservice AG", 47));
    osw.write(ABSUtil.getFixLengthString("| Name: Beispiel Textilservice AG", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    // The ILN is written as a fixed 13-digit field; the last argument of getFixLengthLong is
    // passed as true in every call here.
    osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13,
                                                                            true), 47));
    osw.write(ABSUtil.getFixLengthString("| ILN: " + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13,
                                                                             true), 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsempfänger", 47));
    osw.write(ABSUtil.getFixLengthString("| Übertragungsdatum der DFÜ Datei", 48));
    osw.write(ABSUtil.getFixLengthString("| Fortlaufende Sende-Nr.", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("ILN: " + ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true), 47));
    osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 48));
    osw.write(ABSUtil.getFixLengthString("| der Datei " + condensedInvNo, 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(masterAccount.getName(), 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    String str = "";
    // Without an invoice address the street cell is written blank, so the row and the total line
    // count of the block stay the same.
    if (masterAccount.getInvoiceAddress() != null) str = masterAccount.getInvoiceAddress().getStreet();
    osw.write(ABSUtil.getFixLengthString(str, 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    str = "";
    if (masterAccount.getInvoiceAddress() != null) str = masterAccount.getInvoiceAddress().getZipCode();
    osw.write(ABSUtil.getFixLengthString(str, 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 47));
    osw.write(ABSUtil.getFixLengthString("|", 48));
    osw.write(ABSUtil.getFixLengthString("|", 25) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");

    // write blocks
    
    osw.write("Aufstellung aller Rechnungslisten:\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("ILN -", 19));
    osw.write(ABSUtil.getFixLengthString("| Reli Nr", 12));
    osw.write(ABSUtil.getFixLengthString("| Reli", 14));
    osw.write(ABSUtil.getFixLengthString("| Steuerpflicht.", 18));
    osw.write(ABSUtil.getFixLengthString("| Ust %", 8));
    osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 18));
    osw.write(ABSUtil.getFixLengthString("| Endbetrag", 22));
    osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Rechnungsersteller", 19));
    osw.write(ABSUtil.getFixLengthString("|", 12));
    osw.write(ABSUtil.getFixLengthString("| Datum", 14));
    osw.write(ABSUtil.getFixLengthString("| Betrag.", 18));
    osw.write(ABSUtil.getFixLengthString("|", 8));
    osw.write(ABSUtil.getFixLengthString("|", 18));
    osw.write(ABSUtil.getFixLengthString("|", 22));
    osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("" + ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true), 19));
    // The invoice number is left-padded with zeros to seven digits, for example 4711 becomes
    // 0004711.
    osw.write(ABSUtil.getFixLengthString("| " + ABSUtil.LeftPad(String.valueOf(condensedInvNo), 7, '0'), 12));
    osw.write(ABSUtil.getFixLengthString("| " + dateFormat1.format(toDate), 14));
    // Amounts are rounded to two places before formatting, then printed with thousands grouping,
    // for example 12345.678 becomes "12,345.68" in the default locale of the DecimalFormat.
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 18));
    // The tax rate is not rounded first; the pattern itself prints it with two decimals in an
    // 8-wide cell, so 19 is printed as "19.00".
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 8));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 18));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 22));
    osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    // Five empty table rows always follow the single filled row, so the block has the same height
    // whatever is passed in.
    for (int i = 0; i < 5; i++) {
      osw.write(ABSUtil.getFixLengthString(" ", 19));
      osw.write(ABSUtil.getFixLengthString("| ", 12));
      osw.write(ABSUtil.getFixLengthString("| ", 14));
      osw.write(ABSUtil.getFixLengthString("| ", 18));
      osw.write(ABSUtil.getFixLengthString("| ", 8));
      osw.write(ABSUtil.getFixLengthString("| ", 18));
      osw.write(ABSUtil.getFixLengthString("| ", 22));
      osw.write(ABSUtil.getFixLengthString("| ", 9) + "\r\n");
      osw.write(getLine('-', 120) + "\r\n");
    }
    // This summary row uses its own split, 32 + 9 + 35 + 35 + 9 = 120, which differs from the
    // invoice-list table above it.
    osw.write(ABSUtil.getFixLengthString("Steuerflicht. Betrag", 32));
    osw.write(ABSUtil.getFixLengthString("| Ust %", 9));
    osw.write(ABSUtil.getFixLengthString("| Ust Betrag", 35));
    osw.write(ABSUtil.getFixLengthString("| Endbetrag", 35));
    osw.write(ABSUtil.getFixLengthString("| WKZ", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString(" ", 32));
    osw.write(ABSUtil.getFixLengthString("|", 9));
    osw.write(ABSUtil.getFixLengthString("|", 35));
    osw.write(ABSUtil.getFixLengthString("|", 35));
    osw.write(ABSUtil.getFixLengthString("|", 9) + "\r\n");
    // The totals repeat the same four values as the single invoice-list row, since the report
    // covers one condensed invoice.
    osw.write(ABSUtil.getFixLengthString("Total:  " + floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 32));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(taxPerc), 9));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalVATAmount, 2)), 35));
    osw.write(ABSUtil.getFixLengthString("| " + floatFormat1.format(ABSUtil.round(totalBrutto, 2)), 35));
    osw.write(ABSUtil.getFixLengthString("| EUR", 9) + "\r\n");
    osw.write(getLine('-', 120) + "\r\n");
    osw.write(ABSUtil.getFixLengthString("Ansprechpartner:", 37));
    osw.write(ABSUtil.getFixLengthString("Tel", 26));
    osw.write(ABSUtil.getFixLengthString("Fax", 26));
    osw.write(ABSUtil.getFixLengthString("eMail", 31) + "\r\n");
    // A missing contact person gives four blank cells rather than an exception, keeping the last
    // line at its full width.
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getName(), 37));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getPhone(), 26));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getFax(), 26));
    osw.write(ABSUtil.getFixLengthString((contactPerson == null)?"":contactPerson.getEMail(), 31) + "\r\n");
  }
  
  /**
   * Builds a string of width copies of ch; a width of zero or less gives an empty string.
   */
  private String getLine(char ch, int width) {
    StringBuffer buff = new StringBuffer(width);
    for (int i = 0; i < width; i++) {
      buff.append(ch);
    }
    return buff.toString();
  }
}
