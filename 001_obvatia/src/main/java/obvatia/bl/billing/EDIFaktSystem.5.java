package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {

	private ABSResourceBundle res1;
	protected Session session=null;
	protected IPDContactPerson pdContactPerson;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;

	protected SimpleDateFormat dateFormat;
	protected DecimalFormat floatFormat1=new DecimalFormat("#,##0.00");
	protected SimpleDateFormat dateFormat1=new SimpleDateFormat("dd.MM.yyyy");
	protected SimpleDateFormat dateFormat2=new SimpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat dateTimeFormat1=new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
	protected BusinessUnit businessUnit;
	protected long ediGeneralInvNo;
	protected String charsetName="";


	/**
	 * general Invoice
	 */
	public void exportToEDIFaktSeeberger(String directory, ProxyCallbackProgressListener pl,
											OutputStreamWriter exportFile,
											OutputStreamWriter logFile, Transaction trans,
											Customer masterAccount,
											Date fromDate, Date toDate) throws ServerArchipelException,IOException {
		FileOutputStream fos1=null;
		OutputStreamWriter osw1=null;
		FileOutputStream fos2=null;
		OutputStreamWriter osw2=null;
		try {
			//get a uniqueID for the General Invoice text file
			ediGeneralInvNo=AppServer.getInstance().getSSNextVal(trans, businessUnit.getPlant(),
																	"EDIGENERALINVNO",session.getLocale());
			Date today=new Date(System.currentTimeMillis());

			// Both files are named after the master account search name plus "1_" or "2_" and
			// today's date, and overwrite a file of the same name from the same day.
			File file=new File(directory,masterAccount.getSearchName()+"1_"+
								dateFormat.format(today)+".txt");
			fos1=new FileOutputStream(file.getAbsolutePath(),false);
			osw1=new OutputStreamWriter(fos1,charsetName);
			file=new File(directory,masterAccount.getSearchName()+"2_"+
								dateFormat.format(today)+".txt");
			fos2=new FileOutputStream(file.getAbsolutePath(),false);
			osw2=new OutputStreamWriter(fos2,charsetName);

			ArrayList invoices=pdInvoiceHeader.getInvoicesForEDIFaktSeeburger(trans,
													masterAccount.getID(), fromDate, toDate);
			// With no invoices the method returns after the two output files were created but
			// before anything was written, so both stay empty.
			if(invoices==null || invoices.size()==0){
				showErrorMessage(pl, logFile, res1.getString("No_Invoice_found_"));
				return;
			}
			osw2.write(ABSUtil.getFixLengthString(dateTimeFormat1.format(today),24));
			osw2.write(ABSUtil.getFixLengthString("Protokoll EDI-Rechnungen von " +
												businessUnit.getDescription(),57));
			osw2.write(ABSUtil.getFixLengthString("SEITE 1",9)+"\r\n");

			osw2.write(ABSUtil.getFixLengthString("",24));
			osw2.write(ABSUtil.getFixLengthString("",66)+"\r\n");

			osw2.write(ABSUtil.getFixLengthString("ILN-RE-EMPFÄNGER",20));
			osw2.write(ABSUtil.getFixLengthString("MARKT",12));
			osw2.write(ABSUtil.getFixLengthString("RECHNUNGSNUMMER",17));
			osw2.write(ABSUtil.getFixLengthString("RECHNUNGSDATUM",16));
			osw2.write(ABSUtil.getFixLengthString("WÄHRUNG",15));

			osw2.write(ABSUtil.getFixLengthString("NTO.BETRAG",10)+"\r\n");

			ContactPerson contactPerson=pdContactPerson.getInvoiceContactPerson(trans,
																	masterAccount.getID());
			double taxPerc=pdInvoiceLine.getTaxPercForEDIFaktSeeburger(trans,
									masterAccount.getID(), fromDate, toDate);
			double totalAmountExclVAT=0;
			double totalVATAmount=0;
			long minInvoiceNumber=-1;
			long maxInvoiceNumber=-1;
			Date lastMonday=null;
			Iterator itInvoices=invoices.iterator();
			long lastDebtorID=-1;
			InvoiceHeader cih=null;
			InvoiceLineProduct resValueInvoiceLines=null;
			boolean invoiceExported=false;
			boolean hasResValueLines;
			pl.setNoOfUnitsBar(invoices.size());

			ArrayList resValueInvoices=new ArrayList();
			String firstDebtorRemarkLine="";
			String secondDebtorRemarkLine="";
			while(itInvoices.hasNext()){
				InvoiceHeader ih=(InvoiceHeader)itInvoices.next();
				pl.incrementBar();
				long debtorID=ih.getDebtor().getID();

				// Invoices whose debtor or customer has ILN 0 are logged and left out of every
				// total and file.
				if(ih.getDebtor().getIlnNumber()==0){
					showErrorMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
									ih.getInvoiceNumber()+' '+
									res1.getString("not_exported_ILN")+' '+
									ih.getDebtor().getNumber());
					continue; //Invoice won't be exported without ILN of Debtor
				}
				if(ih.getCustomer().getIlnNumber()==0){
					showErrorMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
									ih.getInvoiceNumber()+' '+
									res1.getString("not_exported_ILN1")+' '+
									ih.getCustomer().getNumber());
					continue; //Invoice won't be exported without ILN of Customer
				}
				// Invoices are grouped by debtor: each change of debtor closes the running
				// consolidated header and opens a new one with its own EDI invoice number.
				if(debtorID != lastDebtorID){
					// For the very first debtor the remark lines are read here, because no earlier
					// group exists to flush; later debtors read them after the flush below, so the
					// flush still uses the old debtor's remarks.
					if(lastDebtorID==-1){
						firstDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),1).trim();
						if(firstDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark"));
						}
						secondDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),2).trim();
						if(secondDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark2"));
						}

					}
					// Flushes the previous debtor's consolidated invoice before starting a new
					// group; the input must be sorted by debtor, or one debtor's invoices would be
					// split into several consolidated invoices.
					if(cih!=null && cih.getInvoiceLines()!=null && cih.getInvoiceLines().size()!=0){
						String str=getConsolidatedInvoiceSeebergerAsString(trans, cih, fromDate,
								toDate,minInvoiceNumber,maxInvoiceNumber,lastMonday,taxPerc,firstDebtorRemarkLine);
						totalAmountExclVAT += ABSUtil.round(cih.getTotalAmountExclVAT(),2);
						totalVATAmount += ABSUtil.round(cih.getTotalMinusAdjustment(),2);
						exportFile.write(str);
						exportConsolidatedInvoiceSeeberger(osw2, cih, toDate);
					}
					// Residual-value invoices collected for the previous debtor are exported with
					// the last argument true; after the loop the same call passes false for the
					// final group.
					if(resValueInvoices!=null && resValueInvoices.size()>0){
						ArrayList amounts=processResidualValueInvoiceLinesSeeberger(trans,pl,resValueInvoices,fromDate,toDate,
								exportFile,logFile,osw2,taxPerc,secondDebtorRemarkLine,true);
						if(amounts!=null && amounts.size()==2){
							totalAmountExclVAT+=ABSUtil.round(((Double)amounts.get(0)).doubleValue(),2);
							totalVATAmount+=ABSUtil.round(((Double)amounts.get(1)).doubleValue(),2);
						}
						// Cleared so residual-value invoices never carry over into the next
						// debtor's group.
						resValueInvoices.clear();
					}
					showMessage(pl, logFile, res1.getString("msgProcessingInvoices")+' '+
									ih.getDebtor().getNumber());
					// Read only after the previous group was written, so the flush above still
					// used the old debtor's first and second remark lines.
					if(lastDebtorID!=-1){
						//get the first row in longText that will be marked in the consolidated line
						firstDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),1).trim();
						if(firstDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark"));
						}
						secondDebtorRemarkLine=this.getRemarkLine(ih.getDebtor().getRemark(),2).trim();
						if(secondDebtorRemarkLine.equals("")){
							this.showMessage(pl, logFile,res1.getString("Customer")+' '+
									ih.getDebtor().getNumber()+' '+
									ih.getDebtor().getName().trim()+' '+res1.getString("msgNoRemark2"));
						}
					}
					lastDebtorID=debtorID;
					cih=new InvoiceHeader();
					cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(trans,
										businessUnit.getPlant(), "EDIINVNUMBER",session.getLocale()));
					cih.setDebtor(ih.getDebtor());
					// The debtor is also set as customer of the consolidated header.
					cih.setCustomer(ih.getDebtor());
					cih.setInvoiceDate(toDate);
					cih.setStartDate(ih.getStartDate());
					cih.setEndDate(ih.getEndDate());
					cih.setInvoiceLines(new ArrayList());
					// Invoice number range, latest week date and export flag are reset per debtor,
					// because they describe one consolidated invoice only.
					minInvoiceNumber=-1;
					maxInvoiceNumber=-1;
					lastMonday=null;
					invoiceExported=false;
				}
				else{ //same Debtor
					//for InvoiceHeader from same Debtor: start at the earliest date
					if(cih != null && ih.getStartDate() != null &&
						 (cih.getStartDate() == null ||
							(cih.getStartDate() != null &&
							ABSUtil.compareSQLDates(cih.getStartDate(), ih.getStartDate()) > 0))) {
						cih.setStartDate(ih.getStartDate());
					}

					//and end at the latest date
					if(cih != null && ih.getEndDate() != null &&
					   (cih.getEndDate() == null ||
							(cih.getEndDate() != null &&
							ABSUtil.compareSQLDates(cih.getEndDate(), ih.getEndDate()) < 0))) {
						cih.setEndDate(ih.getEndDate());
					}
				}
				if(minInvoiceNumber==-1 || minInvoiceNumber > ih.getInvoiceNumber()){
					minInvoiceNumber=ih.getInvoiceNumber();
				}
				if(maxInvoiceNumber==-1 || maxInvoiceNumber < ih.getInvoiceNumber()){
					maxInvoiceNumber=ih.getInvoiceNumber();
				}
				ArrayList weekInvoices=pdInvoiceLine.getLinesForEDIFaktSeeburger(trans,ih);
				// An invoice with a residual-value line is kept for the later residual export even
				// if it has no weekly lines; a residual line with a tax group marks the invoice as
				// special.
				hasResValueLines=true;
				resValueInvoiceLines=pdInvoiceLine.getResidualLineForEDIFaktSeeburger(trans,ih);
				if(resValueInvoiceLines==null){
					hasResValueLines=false;
				}
				if(hasResValueLines){
					if(resValueInvoiceLines.getTaxGroup()!=null){
						ih.setSpecial(true);
					}
					else{
						ih.setSpecial(false);
					}
					resValueInvoices.add(ih);
				}

				// Invoices without weekly lines are skipped here, but are already counted in the
				// min/max invoice number range and may still appear in the residual export.
				if(weekInvoices==null || weekInvoices.size()==0){
					showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
										ih.getInvoiceNumber()+' '+
										res1.getString("not_exported_No_Lines"));
					continue;
				}
				else{
					Iterator itWInvoices=weekInvoices.iterator();
					while(itWInvoices.hasNext()){
						InvoiceHeader wih=(InvoiceHeader)itWInvoices.next();
						// lastMonday keeps the latest invoice date of all weekly lines of the
						// current debtor.
						if(lastMonday==null ||
							ABSUtil.compareSQLDates(lastMonday,wih.getInvoiceDate()) < 0){
							lastMonday=wih.getInvoiceDate();
						}
						// A null result means the line was not written; invoiceExported only
						// becomes true once a line was written and stays set for the rest of this
						// debtor's group.
						String str=getInvoiceSeebergerAsString(pl, logFile, trans, cih, ih, wih, taxPerc);
						if(str!=null) {
							exportFile.write(str);
							invoiceExported=true;
						}
					}
					if(invoiceExported){
						showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
											ih.getInvoiceNumber()+' '+
											res1.getString("successfully_exported"));
						continue;
					}
					else{
						showMessage(pl, logFile, "\t"+res1.getString("Invoice")+' '+
											ih.getInvoiceNumber()+' '+
											res1.getString("not_exported_No_Line"));
						continue;
					}

				}
			}
			// The last debtor is never followed by a debtor change, so its consolidated invoice
			// and residual-value invoices are written here after the loop.
			if(cih!=null && cih.getInvoiceLines()!=null && cih.getInvoiceLines().size()!=0){
				String str=getConsolidatedInvoiceSeebergerAsString(trans, cih, fromDate,
								toDate, minInvoiceNumber,maxInvoiceNumber,
								lastMonday,taxPerc,firstDebtorRemarkLine);
				totalAmountExclVAT += ABSUtil.round(cih.getTotalAmountExclVAT(),2);
				totalVATAmount += ABSUtil.round(cih.getTotalMinusAdjustment(),2);
				exportFile.write(str);
				exportConsolidatedInvoiceSeeberger(osw2, cih, toDate);
			}
			if(resValueInvoices!=null && resValueInvoices.size()>0){
				ArrayList amounts=processResidualValueInvoiceLinesSeeberger(trans,pl,resValueInvoices,fromDate,toDate,
						exportFile,logFile,osw2,taxPerc,secondDebtorRemarkLine,false);
				if(amounts!=null && amounts.size()==2){
					totalAmountExclVAT+=ABSUtil.round(((Double)amounts.get(0)).doubleValue(),2);
					totalVATAmount+=ABSUtil.round(((Double)amounts.get(1)).doubleValue(),2);
				}
				resValueInvoices.clear();
			}
			// Gross total is net plus VAT, both already summed from values rounded to two
			// decimals.
			double totalBrutto=ABSUtil.round(totalAmountExclVAT+totalVATAmount,2);

			//Export the GENERAL INVOICES in a condensed form
			StringBuffer sbuf=new StringBuffer(1000);
			// Summary record of fixed-width fields; a field whose length changes would shift every
			// following field of the record.
			sbuf.append("500");
			sbuf.append("01");//Nachrichtennummer
			sbuf.append("393");//Nachrichtentyp Liefer-/Leistungsrechnung
			sbuf.append(ABSUtil.getFixLengthString(""+ediGeneralInvNo,17));
			sbuf.append(dateFormat2.format(toDate));
			sbuf.append("0");
			sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(),13,true));
			sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(),13,true));
			// Tax percent in hundredths, e.g. 19.0 becomes 1900 in four digits.
			sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100),4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,4,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(0,18,true));
			// Amounts are written in thousandths: cents times 10, e.g. 1234.56 becomes 123456 then
			// 1234560, zero-padded to 18 digits.
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalVATAmount,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT,2)*100)*10,18,true));
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto,2)*100)*10,18,true));
			sbuf.append("EUR");
			sbuf.append(ABSUtil.getFixLengthLong(0,12,true));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));//kein steuerpflichtiger Lieferant
			sbuf.append(ABSUtil.getFixLengthString(" ",8));
			sbuf.append(ABSUtil.getFixLengthString(" ",8));//kein Zahlungsdatum
			sbuf.append(ABSUtil.getFixLengthString(" ",8));//kein Faelligkeitsdatum
			sbuf.append(ABSUtil.getFixLengthString(" ",618));
			sbuf.append("\r\n");

			exportFile.write(sbuf.toString());
			//mark end of file
			exportFile.write(26);

			exportCondensedInvoiceSeeberger(osw1, businessUnit, masterAccount, toDate,
					ediGeneralInvNo, totalAmountExclVAT, taxPerc, totalVATAmount,
					totalBrutto, contactPerson);



			// Totals of the protocol file use only the net amount, the same figure per debtor that
			// exportConsolidatedInvoiceSeeberger prints.
			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("SUMME",10));
			osw2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT,2)),
									12)+"\r\n");
			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("ENDSUMMEN",10)+"\r\n");

			osw2.write(ABSUtil.getFixLengthString("",68));
			osw2.write(ABSUtil.getFixLengthString("SUMME",10));
			osw2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT,2)),
									12)+"\r\n");
			osw2.write("* * * * * ENDE DES BERICHTS * * * * *\r\n");


		}
		finally{
			// Close failures are passed to the exception handler and not rethrown, so they cannot
			// hide an exception from the try block; exportFile and logFile belong to the caller
			// and are not closed here.
			try{
				if(osw1!=null) osw1.close();
				if(fos1!=null) fos1.close();
				if(osw2!=null) osw2.close();
				if(fos2!=null) fos2.close();
			}
			catch(Exception ex){
				try{
					ExceptionHandlerServer.handle(ex, "", "",
										false, true, session, null);
				}
				catch(Exception ex2){}
			}
		}
	}
	/**
	 * Writes one protocol line per consolidated invoice, column widths matching the header written
	 * at the start: ILN 20, search name 12, number 17, date 16, currency 15, net amount 10.
	 */
	private void exportConsolidatedInvoiceSeeberger(OutputStreamWriter osw,
						InvoiceHeader invoiceHeader, Date toDate) throws IOException{
		// The ILN is zero-padded to 13 digits, then padded to the 20-character column.
		osw.write(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(),13,true),20));

		osw.write(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getSearchName(),12));
		osw.write(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(),17));

		// The protocol shows the period end date as invoice date, the same date set on the
		// consolidated header.
		osw.write(ABSUtil.getFixLengthString(dateFormat1.format(toDate),16));
		osw.write(ABSUtil.getFixLengthString("  EUR  ",15));

		osw.write(ABSUtil.LeftPad(floatFormat1.format(
						ABSUtil.round(invoiceHeader.getTotalAmountExclVAT(),2)),10)+"\r\n");
	}

	}
