package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {

	/**
	 * Used for invoice and customer numbers written as text.
	 */
	private NumberFormat nf0; //For converting whole numbers to strings
	/**
	 * Used for amounts. The dot in its output is removed before writing.
	 */
	private NumberFormat nf1; //For converting amounts to strings
	/**
	 * Charset used for every file written. It must name a charset the JVM supports, or opening the
	 * writer fails with an IOException.
	 */
	protected String charsetName = "";


	/**
	 * Writes an invoice to an EDIFakt, OIO or error file (specification 1.5).
	 * The file name ends in .err unless the debtor's EDI method is 3 (.EDI) or 4 (.OIO).
	 *
	 * @param invoiceHeader
	 * @param exportDirName
	 * @param logEDI
	 * @param logOIO
	 * @param logERR
	 * @param exportedFromScheduleProcess
	 * @return the debtor's EDI method
	 */
	private int writeInvoiceToFile(InvoiceHeader invoiceHeader,
	                                    File exportDirName,
	                                    ScheduledProcessLogFile logEDI,
	                                    ScheduledProcessLogFile logOIO,
	                                    ScheduledProcessLogFile logERR,
	                                    boolean exportedFromScheduleProcess) {

		// Counter for the INV_LIN sequence numbers in this file.
		int                 linenumber = 1; //First line No. in the file.
		int					ediMethod = -1;
		// The name defaults to .err and stays so for any EDI method other than 3 or 4, including
		// when reading the method fails.
		String				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".err";

		//File and writer are closed in finally
		FileOutputStream            fileOutputStream = null;
		OutputStreamWriter			writer = null;

		try {
			ediMethod = invoiceHeader.getDebtor().getEdiMethod();
			if (ediMethod == 3)
				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".EDI";
			if (ediMethod == 4)
				fileName = "BTS" + invoiceHeader.getInvoiceNumber() + ".OIO";
			File	outFile = new File(exportDirName, fileName);
			// Passing false for append means an existing file of the same name is overwritten.
			fileOutputStream = new FileOutputStream(outFile, false);
			// All records are written through this writer. Every record ends in CRLF, and each
			// field is fixed-width through formatString.
			writer = new OutputStreamWriter(fileOutputStream, charsetName);

			//Write data
			//INV_HEAD -----------------------------------------------------------
			writer.write(formatString("HEAD", 15));
			writer.write(formatString("1.5", 5)); //Spec. version
			writer.write("\r\n");
			writer.write(formatString("INV", 15));

			//the invoice nr. is written as the first three digits, a dash and the rest
			String	invoiceNR = nf0.format(invoiceHeader.getInvoiceNumber());
			// The invoice number is split after its third digit: "123456" becomes "123-456". With
			// three or fewer digits it ends in a dash, so "12" becomes "12-".
			writer.write(formatString(((invoiceNR.length() < 3) ? invoiceNR : invoiceNR.substring(0, 3)) +
			                          "-" +
			                          ((invoiceNR.length() > 3) ? invoiceNR.substring(3) : ""), 35));
			writer.write(formatString(invoiceHeader.getInvoiceDate().toString(), 10));
			writer
			    .write(formatString((invoiceHeader.getPayThisAmount() < 0) ? "PCM" : "PIE", 35));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			// Without a bill-to EAN the field holds "DK". The same fallback is used again in
			// INV_BY.
			writer.write((invoiceHeader.getBillToEANNumber() != null && invoiceHeader.getBillToEANNumber().length() > 0) ? formatString(invoiceHeader
			    .getBillToEANNumber(), 35) : formatString("DK", 35));
			writer.write(formatString(nf0.format(invoiceHeader.getPayByCustomer() != null ?
			                                               invoiceHeader.getPayByCustomer().getNumber() :
			                                               invoiceHeader.getDebtor().getNumber()), 35)); //ID
			writer.write(formatString("Liniespecificeret", 35));
			writer.write(formatString(invoiceHeader.getInvoiceDate().toString(), 10));
			writer.write("\r\n");

			// An existing EDI date marks a resend, so an annulment note comes before the invoice
			// comments.
			if (invoiceHeader.getEDIDate() != null) {
				writer.write(formatString("INV_NOTE", 15));
				writer.write(formatString("Bemaerk: Annulere tidligere fremsendte", 70));
				writer.write("\r\n");
			}
			//Invoice comments, 70 characters per note line
			String comment = invoiceHeader.getInvoiceComments();
			while (comment != null && comment.length() > 0) {
				writer.write(formatString("INV_NOTE", 15));
				writer.write(formatString(comment, 70));
				writer.write("\r\n");
				// A comment is cut into 70-character pieces, one INV_NOTE per piece. A
				// 150-character comment gives three notes. A null or empty comment gives none.
				comment = (comment.length() <= 70) ? "" : comment.substring(70);
			}

			//Invoiced by
			writer.write(formatString("INV_BY", 15));
			writer.write((invoiceHeader.getBillToEANNumber() != null && invoiceHeader.getBillToEANNumber().length() > 0) ?
			             formatString(invoiceHeader.getBillToEANNumber(), 35) :
			             formatString("DK", 35));
			writer.write(formatString("EAN", 15));
			writer.write(formatString(invoiceHeader.getAccountingStringFromBillTo(), 35));
			writer.write(formatString(invoiceHeader.getBillToCustomer().getName(), 35));
			writer.write(formatString("Fakturering", 35));
			writer.write(formatString(invoiceHeader.getStreet1(), 35));
			writer.write(formatString("", 35)); writer.write(formatString("", 35));
			writer.write(formatString("", 35)); writer.write(formatString(invoiceHeader.getCity(), 35));
			writer.write(formatString(invoiceHeader.getZipCode(), 9));
			writer.write(formatString(invoiceHeader.getBillToCustomer().getCountry().getCode(), 2));
			writer.write("\r\n");

			//Invoice by accountkey
			writer.write(formatString("INV_BY_CTA", 15));
			writer.write(formatString("000" + nf0.format(invoiceHeader.getDebtor().getNumber()), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getName(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getPhoneNo(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getFaxNo(), 35));
			writer.write(formatString(invoiceHeader.getDebtor().getEMail(), 35));
			writer.write(formatString("INDKOBSANSVARLIG", 35));
			writer.write("\r\n");

			//Invoice sent by
			writer.write(formatString("INV_SU", 15));
			// For method 4 the sender is identified by a CVR number, otherwise by an EAN number,
			// and the qualifier on the next line follows the same choice.
			writer.write((ediMethod == 4) ? formatString("12345678", 35) : formatString("0000000000000", 35));
			writer.write((ediMethod == 4) ? formatString("CVR", 15) : formatString("EAN", 15));
			writer.write(formatString("", 35));
			writer.write(formatString("Example Laundry ApS", 35));
			writer.write(formatString("Betaling", 35));
			writer.write(formatString("Eksempelvej 1", 35)); writer.write(formatString("", 35));
			writer.write(formatString("", 35)); writer.write(formatString("", 35));
			writer.write(formatString("Eksempelby", 35)); writer

			    .write(formatString("9999", 9));
			writer.write(formatString("DK", 2));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getVatNumber(), 15));
			writer.write(formatString("CVR", 15));
			writer.write(formatString("", 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getDescription(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getFaxNo(), 35));
			writer.write(formatString(invoiceHeader.getInvoiceBusinessUnit().getPlant().getEMail(), 35));
			writer.write("\r\n");

			//Payment terms
			writer.write(formatString("INV_PAT_01", 15));
			// Payment means code 71, written with its due date and label.
			writer.write(formatString("71", 15)); //71 - indbetalingskort
			writer.write(formatString(invoiceHeader.getPaymentTermsDueDate().toString(), 10));
			writer.write(formatString("INDBETALINGSKORT", 20));

			//Invoice number padded with 0 followed by its check digit
			writer
			    .write(formatString(String.valueOf(invoiceHeader.getInvoiceNumber()), 15, true, '0') +
			           ABSUtil.getCheckDigitDK2(ABSUtil.LeftPad(String.valueOf(invoiceHeader.getInvoiceNumber()), 14, '0')));
			writer.write(formatString("00000000", 8)); //regnr og kontonr
			writer.write(formatString("", 1));
			writer.write(formatString("00000000", 34));
			writer.write(formatString("FIK", 10));
			writer.write(formatString("", 35));
			writer.write(formatString("3100", 35));
			writer.write(formatString("Danske Bank", 35));
			writer.write(formatString("", 20));
			writer.write(formatString("", 20));

			writer.write("\r\n");

			//Invoice extra tax specifications -------------------------------
			ArrayList           lines = invoiceHeader.getInvoiceLines();
			// tax[0] holds the summed over-amounts, tax[1] the summed line amounts and tax[2] the
			// summed percentages.
			double              tax[] = { 0, 0, 0 };
			byte                numberOfTaxLines = 0;
			if (lines.size() > 0) {
				Iterator            tempLines = lines.iterator();
				InvoiceLine         invoiceLine;

				//Sum up the leading extra tax lines (at most two) and remove them from the lines
				while (tempLines.hasNext()) {
					invoiceLine = (InvoiceLine)tempLines.next();
					if (invoiceLine.getInvoiceLineType().getType() == 18) {
						if (numberOfTaxLines < 2) {
							tax[0] += ((InvoiceLineVarious)invoiceLine).getOverAmount();
							tax[1] += invoiceLine.getAmount();
							// A percentage of 0 counts as 25. With two such lines tax[2] becomes
							// 50, because the percentages are summed rather than averaged.
							tax[2] += ((InvoiceLineVarious)invoiceLine).getPercentage() == 0 ? 25 :
							          ((InvoiceLineVarious)invoiceLine).getPercentage();
						}
						numberOfTaxLines++;
						// Removing through the iterator also removes the tax lines from the
						// invoice's own line list, so they are never written again as INV_LIN
						// records below.
						tempLines.remove();
					} else
						break;
				}

				if (numberOfTaxLines > 0) {
					//Write the tax specification line to the file
					writer.write(formatString("INV_TAX", 15));
					writer.write(formatString("VAT", 10));
					//Format tax goes here + pad 0 on left
					String              am = String.valueOf(nf1.format(Math.abs(tax[0])));
					// Amounts go into the file without the dot from nf1's formatting, then are
					// zero-padded on the left to 18 characters.
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(nf1.format(Math.abs(tax[1])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));

					writer.write(formatString("VAT", 10));
					// The summed percentage is written as the text of a double, for example
					// "25.0", into a 2-character field.
					writer.write(formatString(String.valueOf(tax[2]), 2));
					//Format tax goes here + pad 0 on left
					am = String.valueOf(nf1.format(Math.abs(tax[0])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(nf1.format(Math.abs(tax[1])));
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					writer.write("\r\n");

				}
			}

			//Invoice total ------------------------------------------------------
			writer.write(formatString("INV_LEG", 15));
			//Format amounts goes here + '0' pad left
			String              am = String.valueOf(nf1.format(Math.abs(invoiceHeader.getTotalAmountExclVAT())));
			am = removeDot(am);
			writer.write(formatString(am, 18, true, '0'));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			am = String.valueOf(nf1.format(Math.abs(invoiceHeader.getPayThisAmount())));
			am = removeDot(am);
			writer.write(formatString(am, 18, true, '0'));
			writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
			writer.write("\r\n");

			//Invoice lines ------------------------------------------------------
			if (lines.size() > 0) {
				Iterator            tempLines = lines.iterator();
				InvoiceLine         invoiceLine;

				while (tempLines.hasNext()) {
					invoiceLine = (InvoiceLine)tempLines.next();

					//INV_LIN
					StringBuffer        lineStr = new StringBuffer("");
					lineStr.append(formatString("INV_LIN", 15));
					// Line numbers start at 1, run across the whole invoice, and are zero-padded
					// to 5 digits: 00001, 00002 and so on.
					lineStr.append(formatString(String.valueOf(linenumber++), 5, true, '0') + " " +
					               formatString(String.valueOf(invoiceHeader.getInvoiceNumber()), 29));

					//Line types 2, 1 and 5: quantity per service
					if (invoiceLine.getInvoiceLineType().getType() == 2 ||
					    invoiceLine.getInvoiceLineType().getType() == 1 ||
					    invoiceLine.getInvoiceLineType().getType() == 5) {
						// This overwrites the line's billed quantity, and line 277 prices with the
						// new value. For example, billedQty 12 with service 3 becomes 4. With
						// service 1 or less, billedQty is replaced by the adjustment quantity.
						if (invoiceLine.getService() > 1)
							invoiceLine.setBilledQty(invoiceLine.getBilledQty() / invoiceLine.getService());
						else
							invoiceLine.setBilledQty(invoiceLine.getAdjustmentBilledQty());
					}
					//Fri position qty always 1
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						invoiceLine.setBilledQty(1);
					}

					//qty of the article with four implied decimals in the file
					am = String.valueOf(Math.round(10000.0d * Math.abs(invoiceLine.getBilledQty())));
					lineStr.append(formatString(am, 18, true, '0'));
					lineStr.append(formatString("STK", 3));
					lineStr.append(formatString("N/A", 6));
					double linePrice = invoiceLine.getAmount();
					if ((invoiceLine.getInvoiceLineType().getType() != 16 &&
					     invoiceLine.getInvoiceLineType().getType() != 6))
						linePrice = invoiceLine.getBilledQty() * invoiceLine.getPrice();
					am = String.valueOf(nf1.format(Math.abs(linePrice)));
					am = removeDot(am);
					lineStr.append(formatString(am, 18, true, '0'));
					lineStr.append(formatString(invoiceHeader.getCurrency().getCode(), 3));
					lineStr.append("\r\n");
					writer.write(lineStr.toString());

					//INV_LIN_REF
					int exportEDI = invoiceLine.getCostCenter().getExportEdi();
					writer.write(formatString("INV_LIN_REF", 15));
					// Cost centres with exportEdi 1 supply their own requisition number, EAN and
					// accounting string. Otherwise the header values are used.
					if (exportEDI == 1) {
						writer.write(formatString(invoiceLine.getCostCenter().getRequisitionNumber(), 35));
						//Kommer fra costcenter
					} else {
						writer.write(formatString(invoiceHeader.getRequisitionNumber(), 35));
					}
					writer.write(formatString("N/A", 35));
					writer.write("\r\n");

					//INV_LIN_REF_DP
					writer.write(formatString("INV_LIN_REF_DP", 15));
					if (exportEDI == 1) {
						writer.write(formatString(invoiceLine.getCostCenter().getEanNumber(), 35));
						writer.write(formatString("EAN", 15));
						writer.write(formatString(invoiceLine.getCostCenter().getAccountingString(), 35));
					} else {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getDelToEANNumber(), 35));
						writer.write(formatString("EAN", 15));
						writer.write(formatString(invoiceHeader.getAccountingString(), 35));
					}

					writer.write(formatString(invoiceLine.getInvoiceHeader().getCustomer().getName(), 35));
					writer.write(formatString(String.valueOf(invoiceLine.getInvoiceHeader().getCustomer().getNumber() + " " +
					                                         invoiceLine.getCostCenter().getCode()),
					                          35));

					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getName(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getPhone(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getFax(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getEDIContactPerson().getEMail(), 35));
					writer.write(formatString("", 3));
					writer.write(formatString("Leveringsadresse", 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getStreet(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getStreet2(), 35));
					writer.write(formatString("", 35)); writer.write(formatString("", 35));
					writer
					    .write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getCity(), 35));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getDeliveryAddress().getZipCode(), 9));
					writer.write(formatString(invoiceLine.getInvoiceHeader().getCustomer().getCountry().getCode(), 2));

					writer.write("\r\n");

					//INV_LIN_DR
					writer.write(formatString("INV_LIN_DR", 15));
					// When a next period start date exists, the dates are written as a period.
					// Otherwise they are written as a delivery date.
					if (invoiceHeader.getNextPeriodStartDate() != null) {
						writer.write(formatString("PERIOD", 35));
					} else {
						writer.write(formatString("DELIVERYDATE", 35));
					}
					writer.write(formatString("2", 35));
					// The end date falls back to the invoice date when no next period end date is
					// set.
					if (invoiceHeader.getNextPeriodEndDate() != null) {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getNextPeriodEndDate().toString(),
						                          10));
					} else {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getInvoiceDate().toString(), 10));
					}
					writer.write(formatString("", 35));
					if (invoiceHeader.getNextPeriodStartDate() != null) {
						writer.write(formatString(invoiceLine.getInvoiceHeader().getNextPeriodStartDate().toString(),
						                          10));
					} else {
						writer.write(formatString("", 10));
					}
					writer.write(formatString("", 35));
					writer.write(formatString("", 10));
					writer.write(formatString("", 35));
					writer.write(formatString("", 10));
					writer.write("\r\n");

					//INV_LIN_ITEM
					writer.write(formatString("INV_LIN_ITEM", 15));
					// A null item code is written as N/A so the fixed-width field is still filled.
					if (invoiceLine.getCode() == null)
						writer.write(formatString("N/A", 35));
					else
						writer.write(formatString(invoiceLine.getCode(), 35));
					writer.write(formatString("N/A", 15));
					writer.write(formatString(invoiceLine.getDescription(), 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 35));
					writer.write(formatString("", 15)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 35));
					writer.write(formatString("", 15)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 15));
					writer.write(formatString("", 70)); writer.write(formatString("", 70));
					writer.write(formatString("", 35)); writer.write(formatString("", 70));
					writer.write(formatString("", 6));
					writer.write("\r\n");

					//INV_LIN_PRI_BP
					writer.write(formatString("INV_LIN_PRI_BP", 15));

					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getAmount())));
					} else {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getPrice())));
					}

					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					//Line types 2, 1 and 5: quantity per service
					if (invoiceLine.getInvoiceLineType().getType() == 2 ||
					    invoiceLine.getInvoiceLineType().getType() == 1 ||
					    invoiceLine.getInvoiceLineType().getType() == 5) {
						// The adjustment quantity is divided by service in place. A second export
						// of the same line object would divide it again.
						if (invoiceLine.getService() > 1)
							invoiceLine.setAdjustmentBilledQty(invoiceLine.getAdjustmentBilledQty() / invoiceLine.getService());
					}
					//Fri position qty always 1
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						invoiceLine.setAdjustmentBilledQty(1);
					}
					//qty as a whole number in the file
					if (invoiceLine.getInvoiceLineType().getType() == 2) {
						am = String.valueOf(Math.abs(invoiceLine.getAdjustmentBilledQty()));
						am = String.valueOf(Math.round(Double.valueOf(am)));
						am = removeDot(am);
					} else {
						// Here the value is rounded before abs, while type 2 takes abs before
						// rounding. Both are then written as whole numbers.
						am = String.valueOf(Math.abs(Math.round(invoiceLine.getAdjustmentBilledQty())));
						am = String.valueOf(Math.round(Double.valueOf(am)));
						am = removeDot(am);
					}
					writer.write(formatString(am, 35, false, ' '));
					// Line type 1 is written with unit LEJ and every other type with STK.
					writer.write(formatString((invoiceLine.getInvoiceLineType().getType() == 1) ? "LEJ" : "STK",
					                          3));
					writer.write(formatString("N/A", 6));
					writer.write("\r\n");

					//INV_LIN_PRI
					writer.write(formatString("INV_LIN_PRI", 15));
					if (invoiceLine.getInvoiceLineType().getType() == 16 ||
					    invoiceLine.getInvoiceLineType().getType() == 6) {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getAmount())));
					} else {
						am = String.valueOf(nf1.format(Math.abs(invoiceLine.getPrice())));
					}
					am = removeDot(am);
					writer.write(formatString(am, 18, true, '0'));
					writer.write(formatString(invoiceHeader.getCurrency().getCode(), 3));
					am = String.valueOf(Math.abs(Math.round(invoiceLine.getAdjustmentBilledQty())));
					am = removeDot(am);
					writer.write(formatString(am, 35, false, ' '));
					writer.write(formatString((invoiceLine.getInvoiceLineType().getType() == 1) ? "LEJ" : "STK",
					                          3));
					writer.write(formatString("N/A", 6));
					writer.write("\r\n");

				}
			}

		} catch (IOException e) {
			// I/O failures are only logged. The file may be left partly written, and the EDI
			// method is still returned.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			// The writer is closed first so that its buffered characters reach the stream before
			// the stream itself is closed.
			try {
				if (writer != null)
					writer.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		return ediMethod;
	}

	public void exportInvoicesToEDIFaktOIO(Transaction trans, PlantProcess plantprocess, long invoiceJobSchedulerID)
	                                throws ServerArchipelException {
		// This overload exports using only the plant process and scheduler id. All other filters
		// are passed as null or -1.
		exportInvoicesToEDIFaktOIO(trans, null, plantprocess, 0, null, null, -1L, -1L, -1L, -1L, -1L, -1L, null, null, invoiceJobSchedulerID);
	}

}
