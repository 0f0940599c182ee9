package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.OutOfCirculationHistory;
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
 * Writes invoices as fixed-width EDI text. Every record is padded to a fixed width and ends with
 * CR-LF, so each field must keep its exact width or all later fields shift.
 */
public class EDIFaktSystem extends MethodObject
{
	/**
	 * Supplies the localized words of the log message written for lines skipped because they have
	 * no EAN.
	 */
	private ABSResourceBundle res1;

  /**
   * Format length always 8
   */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Supplies the ILN of the SU and SE parties, the internal VAT number and the plant language
	 * used for product descriptions.
	 */
	protected BusinessUnit businessUnit;
	/**
	 * Written into the last 169 characters of the SE party record.
	 */
	protected String laundryGroupVATNo;
	/**
	 * Builds the EDI text of a residual value invoice from the lines of the week invoice.
	 * Returns null if no line was exported.
	 */
private String getResidualInvoiceSeebergerAsString(ProxyCallbackProgressListener pl,
                                                      OutputStreamWriter logFile,
						      Transaction trans,
                                                      InvoiceHeader consInvoiceHeader,
                                                      InvoiceHeader invoiceHeader,
						      InvoiceHeader weekInvoiceHeader,
						      double taxPerc
              ) throws ServerArchipelException, IOException {
    // Reused in each loop pass for the residual value of the current line.
    double d;
		long dl;

		// Initial capacity only; the buffer grows as records are added.
		StringBuffer sbuf = new StringBuffer(5000);

		// Satzart			length 3	pos 0-2
		sbuf.append("100");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Funktion Segmentkopf		length 3	pos 5-7			010
		sbuf.append("325");
		// Identifikationsnr.Datens.	length 3	pos 8-10		010
		sbuf.append(ABSUtil.getFixLengthString("9",3));
		// Name des Nachrichten-Typs	length 3	pos 11-13		010
		sbuf.append(ABSUtil.getFixLengthString("42",3));
		// Nachrichten-Referenznummer	length 35	pos 14-48		010
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// Land Code                          213		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Währungscode                       214		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Dokumenttyp                        230		                3
		sbuf.append(ABSUtil.getFixLengthString("ABO",3));
		// Bezeichner für Dokumenttyp         231		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 931
		sbuf.append(ABSUtil.getFixLengthString(" ",931));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("137");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString("DQ",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		// carries the date of the week invoice
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("35 ");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0105
		sbuf.append("105");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Dok.-/Mess.-Funktionscode          127
		sbuf.append("171");
		// Datum/Uhrzeit	                                8
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		// Zeit                               104		                4
		sbuf.append("0000");
		// Dokumentname                       235		                3
		sbuf.append(ABSUtil.getFixLengthString("IV",3));
		// Dokument-/Nachrichten-ID	length 35
		sbuf.append(ABSUtil.getFixLengthString(""+consInvoiceHeader.getInvoiceNumber(),35));
		// Versionsbezeichner		length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code des Zeichensatzes             133		                3
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		// Land-Code                          213		                16
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		// Sprach-Code                        1271	                24
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		// Erleichterter Regelungscode        21695                  8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// Delivery start date code           67001                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Delivery end date code             67002                  6
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		// Reserve			length 868
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0115
		sbuf.append("115");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Währungscode                       6345                   3
		sbuf.append("EUR");
		// Zahlungskond.Qualifikator          4439                   3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Zahlungszeitraum-Code              4275                   3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Skontosatz, Text                   5463                   4
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100),4,true));
		// Leistungsart                       7161                   1
		sbuf.append(ABSUtil.getFixLengthString(" ",1));
		// Skontobetrag                       5463                   12
		sbuf.append(ABSUtil.getFixLengthLong(0,12,true));
		// Beschr.Code der Skontobasis        5245                   3
		sbuf.append(ABSUtil.getFixLengthString("4",3));
		// Reserve			length 990
		sbuf.append(ABSUtil.getFixLengthString(" ",990));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("SU ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(),35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("BY ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(),35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(),35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(),35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(),9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(),9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getCustomer().getNumber(),35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("DP ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getDebtor().getNumber(),35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(),35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  // Without an invoice address, the street, city and zip fields of the DP party are left
		  // blank, each at its own fixed width.
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(),35));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",35));
		}
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  // Blank when the customer has no invoice address. This keeps the record at its fixed
		  // length.
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(),35));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",35));
		}
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		if ( invoiceHeader.getCustomer().getInvoiceAddress() != null )
		{
		  // The zip code is cut or padded to 9 characters, the same width as the blank written
		  // when there is no address.
		  sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(),9));
		}
		else
		{
		  sbuf.append(ABSUtil.getFixLengthString(" ",9));
		}
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(),9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getCustomer().getNumber(),35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                 3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Reserve			length 204
		sbuf.append(ABSUtil.getFixLengthString(" ",204));
		// CR-LF
		sbuf.append("\r\n");

		// Satzart			length 3	pos 0-2			S0120
		sbuf.append("120");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// Parteiart                          3035		               3
		sbuf.append("SE ");
		// EAN                                3039	                13
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
		// Code-Liste-ID                      1131	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Code-Liste-Version                 3155	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Abteilung                          97		                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// USt-ID-Nr.                         9932	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (1)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (2)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Name (3)                           3124	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Straße und Nr.                     3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (1)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Zus.Anschriftenangaben (2)         3042	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// City                               3164	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// SAW Plz                            NN                     9
		sbuf.append(ABSUtil.getFixLengthLong(0,9,true));
		// Plz                                3251	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Ctry                               3207	                9
		sbuf.append(ABSUtil.getFixLengthString(" ",9));
		// Gegenstelleninformation 1          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Gegenstelleninformation 2          3413	                17
		sbuf.append(ABSUtil.getFixLengthString(" ",17));
		// Kontaktabteilung                   3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Positionseintragung                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Kommunikationsdaten                3413	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// length 35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// Qualifikator der Parteikontaktfunktion  3139	                3
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// NN                                      NN	                35
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		// NN                                      NN	                169
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo,169));
		// CR-LF
		sbuf.append("\r\n");

		 // Each element is cast to OutOfCirculationHistory, so the week invoice must hold only
		 // such lines or the cast throws ClassCastException.
		 Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		 // Counts exported lines only, so position numbers have no gaps and the 400 record's
		 // position count matches the number of 200 records.
		 int seqNo = 0;

		 // Summed from the same 2-decimal rounded amounts that are written as unit prices, so the
		 // totals in the 400 record agree with the lines.
		 double totalAmountExclVAT = 0;
		 // Stays false if every line is skipped, which makes the method return null.
		 boolean lineExported = false;

		  // For each exported line this writes a 200 record, a 210 record and a 280 record, in
		  // that order.
		  while( itLines.hasNext() )
		  {
        // This object is written to the 200, 210 and 280 records and is then changed, which
        // affects the caller.
        OutOfCirculationHistory ilp = (OutOfCirculationHistory)itLines.next();
        // helper line, only used to look up the EAN and NAN numbers
        InvoiceLineProduct lineForEan = new InvoiceLineProduct();
        // The helper line only carries what the EAN and NAN lookup reads: product, size, line type
        // and finishing method.
        lineForEan.setProduct(ilp.getProduct());
        lineForEan.setSizeDefinition(ilp.getSizeDefinition());
        // The line type is set both through the constructor id and through setType, so both hold
        // 7.
        lineForEan.setInvoiceLineType(new InvoiceLineType(7L));
        lineForEan.getInvoiceLineType().setType(7);
        // The finishing method id -1 is passed to the lookup as it stands.
        lineForEan.setFinishingMethod(new FinishingMethod(-1L));

        // result has the form "EAN|NAN"
        String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(trans,weekInvoiceHeader,lineForEan,true);

        String ean = "";
        String nan = "";

        // Only splits the result when there is something to split. Otherwise ean stays empty and
        // the line is skipped below. For "4001234567890|12" this gives ean "4001234567890" and nan
        // "12".
        if(!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1)
        {
          ean = lineEANNUmberAndNANNumber.substring(0,lineEANNUmberAndNANNumber.indexOf("|"));

          // A result ending in "|" leaves nan empty, and an empty nan is written as zero.
          if((lineEANNUmberAndNANNumber.indexOf("|") + 1) < lineEANNUmberAndNANNumber.length())
          {
            nan =  lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|") +1 ,lineEANNUmberAndNANNumber.length());
          }
        }

        // A line without a usable EAN is logged and skipped. It gets no records and no position
        // number, and it adds nothing to the total or the consolidated invoice.
        if ( ean == null || ean.isEmpty() ||
	           ean.equals("0")
           )
        {
					// The message names the week invoice number and the product code, so the log
					// shows which line was dropped.
					String ls = "\t"+res1.getString("Invoice")+' '+weekInvoiceHeader.getInvoiceNumber()+' '+res1.getString("_product")+' '+ilp.getProduct().getCode()+' '+res1.getString("not_exported_")+' '+res1.getString("EAN_number_not_defined");
          showErrorMessage(pl,logFile,ls);
					continue;
        }
				// Incremented only after the EAN check passes, so the first exported line is
				// position 000001.
				seqNo++;

				// Satzart			length 3	pos 0-2
				sbuf.append("200");
				// Anwendungsrel.		length 2	pos 3-4			010
				sbuf.append("01");
				// Positionsnummer length 6
				sbuf.append(ABSUtil.getFixLengthLong(seqNo,6,true));
				// length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// length 6
				sbuf.append(ABSUtil.getFixLengthLong(0,6,true));
				// length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// EAN length 35
				sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong((ean.isEmpty() ? 0 : Long.parseLong(ean)),13,true),35));
				// length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// Artkelnummer length 13
				sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong((nan.isEmpty() ? 0 : Long.parseLong(nan)),13,true),13));
				// length 22
				sbuf.append(ABSUtil.getFixLengthString(" ",22));
				// Artikelnummer length 35
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(),35));
        // Artikelnummer Lieferant
        sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// Beschreibung length 35
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(),35));
        // Beschreibungszusatz length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
				// length 15
				sbuf.append(ABSUtil.getFixLengthLong(0,15,true));
				// Lieferverpackung Anzahl length 15
				sbuf.append(ABSUtil.getFixLengthLong(0,15,true));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString("PCE",3));
				// Beschreibung length 35
				sbuf.append(ABSUtil.getFixLengthString(" ",35));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
        // length 3
				sbuf.append(ABSUtil.getFixLengthString(" ",3));
				// length 6
				sbuf.append(ABSUtil.getFixLengthLong(0,6,true));
				// Katalognummer Aufschlüssel
				sbuf.append(ABSUtil.getFixLengthString("V",3));
				// length 1
				sbuf.append(ABSUtil.getFixLengthString(" ",1));
				// Menge length 15
				sbuf.append(ABSUtil.getFixLengthLong((ilp.getQuantity())*1000,15,true));
				// length 1
				sbuf.append(ABSUtil.getFixLengthString(" ",1));
        // Einzelpreis length 18
				sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(ilp.getAmount(),2)*100))*10,18,true));
        // Nachlasspreis length 18
				sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
        // Zuschlagspreis length 18
				sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
				// length 596
				sbuf.append(ABSUtil.getFixLengthString(" ",596));
				// CR-LF
				sbuf.append("\r\n");



		// ACLHEC Mitarbeitername
		// Satzart			length 3	pos 0-2			S0210
		sbuf.append("210");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// length 3
		sbuf.append("ZZZ");
		// length 70
		String wearerName = "";
		// A line without a wearer employment writes a blank, 70-character wearer name.
		if ( (ilp.getWearerEmployment() != null) )
		{
		  // This expects a wearer to exist whenever the employment does.
		  wearerName = ilp.getWearerEmployment().getWearer().getFullName();
		}
		// Longer names are cut to fit the fixed width of 70.
		sbuf.append(ABSUtil.getFixLengthString(wearerName,70));

		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 70
		sbuf.append(ABSUtil.getFixLengthString(" ",70));
		// length 666
		sbuf.append(ABSUtil.getFixLengthString(" ",666));
		// CR-LF
		sbuf.append("\r\n");

		// ACLHEA Rest-/Zeitwert
		// Satzart			length 3	pos 0-2			S0280
		sbuf.append("280");
		// Anwendungsrel.		length 2	pos 3-4			010
		sbuf.append("01");
		// length 3
		sbuf.append("AAA");

    // The residual value is first rounded to the decimals of the line's currency. For 12.345 with
    // 2 decimals this gives 12.35.
    d = ABSUtil.round(ilp.getResidualValue(),ilp.getCurrency().getInvoiceAmountDecimals());

     // Rest-/Zeitwert length 15, four decimals
    dl = (long)ABSUtil.round((d*10000),0);

	  // The field holds four implied decimals, so 12.35 is written as 123500, padded to 15 digits.
	  sbuf.append(ABSUtil.getFixLengthLong(dl,15,true));
		// Mengeneinheits-Code length 3
		sbuf.append(ABSUtil.getFixLengthString("PCE",3));
		// length 9
		int oneThousand = 1000;
		// Uses the same three-decimal scale as the quantity in the 200 record, so 1000 here stands
		// for one piece.
		sbuf.append(ABSUtil.getFixLengthLong(oneThousand,9,true));
		// length 8
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// length 8
    sbuf.append(ABSUtil.getFixLengthString(" ",8));
		// length 35
    sbuf.append(ABSUtil.getFixLengthString(" ",35));

    // For special week invoices, the tax rate is written with two implied decimals, so 19.0
    // becomes 1900. Otherwise the field is zero.
    if (weekInvoiceHeader.isSpecial())
    {
       // Steuersatz length 4
       sbuf.append(ABSUtil.getFixLengthLong((long)(100*taxPerc),4,true));
    }
    else
    {
      // Steuersatzcode length 4
      sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
    }

		// Zahlungskond.Qualifik length 3
    sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// length 3
    sbuf.append(ABSUtil.getFixLengthString(" ",3));
		// Abgaben length 928
    sbuf.append(ABSUtil.getFixLengthString(" ",928));
		// CR-LF
		sbuf.append("\r\n");

    // Added only for exported lines, since skipped lines never reach this point.
    totalAmountExclVAT += ABSUtil.round(ilp.getAmount(),2);

    // Set after the full set of records for at least one line has been written.
    lineExported = true;

    // The workstation code follows the special flag of invoiceHeader. This flag can differ from
    // the week invoice flag used for the tax field above.
    if (invoiceHeader.isSpecial())
    {
      // The workstation code is set on the line object, so the caller sees the change.
      ilp.setWorkstationCode("A");
    }
    else
    {
      ilp.setWorkstationCode("");
    }

    // The product object receives the EAN that was looked up, so later users of this product see
    // the value written here. An empty EAN would be stored as 0.
    ilp.getProduct().setEANNumber((ean.isEmpty() ? 0 : Long.parseLong(ean)));

    // The NAN is stored on the line, and an empty NAN is stored as 0, the same as in the 200
    // record.
    ilp.setDummyNANNumber((nan.isEmpty() ? 0 : Long.parseLong(nan)));

    // Called once for each exported line, after its records are written. Skipped lines never reach
    // the consolidated invoice.
    updateConsolidatedInvoice(consInvoiceHeader,ilp);
		  }

		  // Rounded again because summing doubles can leave small drift, for example 0.1 + 0.2
		  // gives 0.30000000000000004.
		  totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT,2);

	// ACLHET Zusammenf.Betr.
	// Satzart			length 3	pos 0-2			S0400
	sbuf.append("400");
	// Anwendungsrel.		length 2	pos 3-4			010
	sbuf.append("01");
	// Positionsanzahl		length 5	number
	sbuf.append(ABSUtil.getFixLengthLong(seqNo,5,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 4
  sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2)*100))*10,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 3
  sbuf.append(ABSUtil.getFixLengthString(" ",3));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// length 18
  sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
	// Reserve length 459
	sbuf.append(ABSUtil.getFixLengthString(" ",459));
	// CR-LF
	sbuf.append("\r\n");

  // Written back even when no line was exported. In that case the total is 0.
  weekInvoiceHeader.setTotalAmountExclVAT((double)totalAmountExclVAT);

	// A null result means nothing should be sent for this invoice. The header records built above
	// are then discarded.
	return  ((lineExported == true) ? sbuf.toString() : null);
  }
}
