package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService{
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDStatementLine pdStatementLine;
	private IPDSoilTicket pdSoilTicket;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDSoilCount pdSoilCount;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDCashApplication pdCashApplication;
	
	/**
	 * Applies the credit identified by parentTransactionID to each listed debit. Each debit's
	 * appliedAmount is the amount to apply. Every row written shares one apply date, timestamp and
	 * user; the date defaults to now and the user to -1 without a profile.
	 */
	public void applyCash(Transaction trans, List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate) throws ServerArchipelException{
		Iterator<ARTransaction> i = debits.iterator();
		
		long typeDebit2_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 2);
		long typeDebit4_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 4);
		long typeCredit4_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", 4);

		// The same instant is used for every row written in this call.
		Timestamp applyTimestampToday = (applyDate != null ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis()));
		long currentSystemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = applyDate != null ? applyDate : new Date(System.currentTimeMillis());

		ArrayList debitIDs = new ArrayList();

		ARTransaction creditTransaction = new ARTransaction(parentTransactionID);
		pdARTransaction.load(trans, creditTransaction);

		// tolerance of one unit beyond the currency's invoice amount decimals
		int decimals = creditTransaction.getCurrency().getInvoiceAmountDecimals();
		// Tolerance is one tenth of the smallest invoice unit: with 2 decimals the limit is 0.001.
		// Its sign follows the credit's amount, so for a negative credit the two comparisons below
		// swap roles.
		double limit = Math.pow(10.0D, -(decimals + 1));
		if (creditTransaction.getAmount() < 0) limit = -limit;

		while (i.hasNext()) {
			ARTransaction debitTransaction = i.next();
			
			// reload the debit transaction, its data is needed in the following lines
			pdARTransaction.load(trans, debitTransaction);
			debitIDs.add(debitTransaction.getID());

			CashApplication cashApplication = null;
			// A debit of type D/2 is keyed by its original transaction, so cash lands on the
			// original debit and repeat applications add to one existing row.
			cashApplication = pdCashApplication.getExistingCashApplication(trans,
					debitTransaction.getARTransactionType().getID() == typeDebit2_id ? debitTransaction.getOriginalArtransaction() : debitTransaction.getID(), 
					creditTransaction.getID());
			if (cashApplication == null) {
				cashApplication = new CashApplication();
				cashApplication.setCreditARTransaction(creditTransaction);
				if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) cashApplication.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
				else cashApplication.setDebitARTransaction(debitTransaction);
				cashApplication.setApplyDate(applyDateToday);
				cashApplication.setApplyTimestamp(applyTimestampToday);
				cashApplication.setApplySystemUserID(currentSystemUserID);
				cashApplication.setAmount(debitTransaction.getAppliedAmount());
				cashApplication.setUnapplyDate(null);
				cashApplication.setUnapplyTimestamp(null);
				cashApplication.setUnapplySystemUserID(-1);
				cashApplication.setUnapplied_YN(false);
				cashApplication.setOrigin((byte) 1);
				pdCashApplication.create(trans, cashApplication);
			} else {
				// An existing application for the same debit/credit pair accumulates the applied
				// amount instead of creating a second row.
				cashApplication.setAmount(cashApplication.getAmount() + debitTransaction.getAppliedAmount());
				pdCashApplication.store(trans, cashApplication);
			}

			// Reloaded after the cash application is written so the stored debit keeps its
			// persisted values before the remittance batch is changed.
			pdARTransaction.load(trans, debitTransaction);
			
			// remittance batch is set here
			debitTransaction.setRemitBatch(creditTransaction.getRemitBatch());
			pdARTransaction.store(trans, debitTransaction);

			pdARTransaction.loadInfo(trans, creditTransaction);
			
			// Read after the credit's loadInfo, so the total includes the application just
			// written.
			double appliedAmount = debitTransaction.getTotalAppliedAmount();
			
			// The debit is still open when amount minus applied plus discount falls outside the
			// tolerance band. Only then is a write-off considered.
			if(debitTransaction.getAmount() - (appliedAmount + debitTransaction.getDiscount()) > limit || debitTransaction.getAmount() - (appliedAmount + debitTransaction.getDiscount()) < -limit ){
				double openDiff = (ABSUtil.round(debitTransaction.getAmount(), decimals) - (appliedAmount + debitTransaction.getDiscount()));
				// A write-off is created only when the debit has a write-off type. A positive
				// remainder always qualifies, but a negative remainder only does on a negative
				// debit. Example: amount 100.00, applied 99.50, discount 0 gives openDiff 0.50 as
				// a credit applied to the debit.
				if (((openDiff > 0) || (openDiff < 0 && debitTransaction.getAmount() < 0)) && debitTransaction.getWriteOff() != null){//propose a write off for this difference
					ARTransaction arWriteOff = (ARTransaction) debitTransaction.makeCopy();
					arWriteOff.setDebitCredit("C");
					arWriteOff.setRemitIdentification(creditTransaction.getRemitIdentification());
					arWriteOff.setARTransactionType(debitTransaction.getWriteOff());
					arWriteOff.setAmount(openDiff);
					arWriteOff.setOrigin(6);
					arWriteOff.setOriginalArtransaction(debitTransaction.getOriginalArtransaction());
					arWriteOff.setARBalance(null);
					arWriteOff.setParentARTransaction(null);
					arWriteOff.setTotalAppliedAmount(0);
					arWriteOff.setRemitBatch(creditTransaction.getRemitBatch());
					
					arWriteOff.setArtransactionDate(creditTransaction.getArtransactionDate());
					
					pdARTransaction.create(trans, arWriteOff);

					CashApplication caWriteOff = new CashApplication();
					caWriteOff.setCreditARTransaction(arWriteOff);
					if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) caWriteOff.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
					else caWriteOff.setDebitARTransaction(debitTransaction);
					caWriteOff.setApplyDate(applyDateToday);
					caWriteOff.setApplyTimestamp(applyTimestampToday);
					caWriteOff.setApplySystemUserID(currentSystemUserID);
					caWriteOff.setAmount(openDiff);
					caWriteOff.setUnapplyDate(null);
					caWriteOff.setUnapplyTimestamp(null);
					caWriteOff.setUnapplySystemUserID(-1);
					caWriteOff.setUnapplied_YN(false);
					caWriteOff.setOrigin((byte) 1);
					pdCashApplication.create(trans, caWriteOff);

					pdARTransaction.loadInfo(trans, debitTransaction);
					pdARTransaction.loadInfo(trans, arWriteOff);
				}
			}

			// A discount is proposed only when its sign matches the credit's: positive discounts
			// for non-negative credits, negative ones for negative credits. Its amount is rounded
			// to the currency decimals.
			if ((creditTransaction.getAmount() >= 0 && debitTransaction.getDiscount() > 0) || (creditTransaction.getAmount() < 0 && debitTransaction.getDiscount() < 0)){//propose a discount for this debit
				
				ARTransaction arDiscount = (ARTransaction) debitTransaction.makeCopy();
				arDiscount.setDebitCredit("C");
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4_id));
				arDiscount.setAmount(ABSUtil.round(debitTransaction.getDiscount(), decimals));
				arDiscount.setRemitBatch(creditTransaction.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0);

				arDiscount.setRemitIdentification(creditTransaction.getRemitIdentification());
				pdARTransaction.create(trans, arDiscount);

				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) caDiscount.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
				else caDiscount.setDebitARTransaction(debitTransaction);
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSUtil.round(debitTransaction.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin((byte) 1);
				pdCashApplication.create(trans, caDiscount);

				pdARTransaction.loadInfo(trans, debitTransaction);
				pdARTransaction.loadInfo(trans, arDiscount);
			}
		}

		// The discount flag controls the D/4 debit for the leftover "difference" between the
		// credit amount and the applied amounts. The rounded difference is applied from the credit
		// to that new debit.
		if (discount) {// if a new debit must be proposed due to the difference between the creditTransaction.amount and the amount(s) to apply, propose this 
			ARTransaction arOverpayment = (ARTransaction) creditTransaction.makeCopy();
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSUtil.round(difference, decimals));
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4_id));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0);
			arOverpayment.setParentARTransaction(null);

			// The new debit takes the highest invoice number among the processed debits. With an
			// empty list it keeps the number copied from the credit.
			if (debitIDs!=null && debitIDs.size()>0){
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(trans, debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}
			
			// on a duplicate remittance identification, add or increase its "__" suffix and create again
			try{
				pdARTransaction.create(trans, arOverpayment);
			}catch(Exception ex){
				// A duplicate-index failure gets one retry with a "__n" suffix on the remittance
				// identification: "__2" becomes "__3", no suffix gives "R1__1", and null gives
				// "__1". The retry is not caught again, so a second duplicate propagates. Any
				// other exception rolls back the transaction and goes to the handler.
				if(ex instanceof SQLException && ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX){
					int itemNo  = 1;
					String remitIdentif = null;
					if(arOverpayment.getRemitIdentification() != null){
						String ri = arOverpayment.getRemitIdentification();
						if(ri.lastIndexOf("__") != -1){
							int separator = ri.lastIndexOf("__");
							String suffix = ri.substring(separator + 2, ri.length());
							// The text after the last "__" must parse as an int, otherwise
							// NumberFormatException escapes this handler.
							itemNo = Integer.parseInt(suffix) + 1;
							remitIdentif = ri.substring(0, separator + 2) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						}else{
							ri = ri + "__" + itemNo;
							remitIdentif = ""+ri;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					}else{
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(trans, arOverpayment);
				}else{
					if (trans != null)
						trans.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			CashApplication caOverpayment = new CashApplication();
			caOverpayment.setCreditARTransaction(creditTransaction);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSUtil.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin((byte) 1);
			pdCashApplication.create(trans, caOverpayment);

			pdARTransaction.loadInfo(trans, creditTransaction);
			pdARTransaction.loadInfo(trans, arOverpayment);
		}
	}
	
	 /**
	  * Maps invoice numbers from the statement lines to invoice headers. Null numbers and headers
	  * whose lookup fails or returns null are skipped silently. An empty query result returns
	  * null, not an empty list.
	  */
	 public ArrayList getInvoicesToPrintForStatement(Transaction trans, ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException {
	        ArrayList result = null;
	        
	        result = pdStatementLine.getInvoicesToPrintForStatement(trans, statements, printStatementCutOffDateList);
	        
	        ArrayList invoices = null;
	        if(result != null && result.size() > 0){
	            invoices = new ArrayList();
	            Iterator it = result.iterator();
	            while (it.hasNext()){
	                Long invoiceNumberRef = (Long) it.next();
	                if(invoiceNumberRef != null){
	                    long invNr = invoiceNumberRef.longValue();
	                    InvoiceHeader h = null;
	                    try {
	                        h = pdInvoiceHeader.getDocumentHeaderByNumber(trans, invNr, 1);
	                    } catch (Exception ex) {
	                        h = null;
	                    }
	                    if(h != null){
	                        invoices.add(h);
	                    }
	                }
	            }
	        }
	        return invoices;
	    }
	
	public void reloadSoilQuantities(Transaction trans, SoilHeader soilHeader, int countMode) throws ServerArchipelException{
		reloadSoilQuantities(trans, soilHeader, countMode, false);
	}

	/**
	 * Refreshes quantities, timestamp and user on the caller's header and lines from the database
	 * after a save. Count headers load through the count DAOs, anything else as a ticket.
	 */
	public void reloadSoilQuantities(Transaction trans, SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException{
		SoilHeader newSoilHeader = null;
		if(soilHeader instanceof SoilCount){
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo(trans, (SoilCount) newSoilHeader);
		} else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo(trans, (SoilTicket) newSoilHeader);
		}

		// Lines are reloaded only if the caller's header carries lines.
		if(soilHeader.getAllSoilLines() != null && soilHeader.getAllSoilLines().size() > 0){
			if(newSoilHeader instanceof SoilCount){
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(trans, newSoilHeader.getID()));
			} else {
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(trans, newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}
	
	/**
	 * Only old lines flagged 'U' are updated. Each match is removed from newSoilLines, so every
	 * fresh line is used at most once, and the list is consumed by this call.
	 */
	public static void reloadSoilLines(ArrayList newSoilLines, ArrayList oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags){
    	if(newSoilLines != null && newSoilLines.size() > 0){
    		SoilLine scl = null;
    		SoilLine newScl = null;
    		Iterator it = oldSoilLines.iterator();
    		boolean found;
    		while (it.hasNext()){
    			scl = (SoilLine) it.next();
    			if(scl.getDbFlag() != 'U'){
    				continue;
    			}
    			found = false;
    			Iterator newIt = newSoilLines.iterator();
    			while (newIt.hasNext() && !found){
    				newScl = (SoilLine) newIt.next();
    				found = newScl.getID() == scl.getID();
    				if(found){
    					newIt.remove();
    				}
    			}
    			if(found){
					scl.setSystemUserID(newScl.getSystemUserID());
					scl.setTimestamp(newScl.getTimestamp());
					if(newSoilHeader instanceof SoilCount){
						// Count mode 1 takes the stored counts as they are. Other modes add the
						// entered quantity onto the stored count.
						if(countMode == 1){
							scl.setCountAbused(newScl.getCountAbused());
							scl.setCountKeyPad(newScl.getCountKeyPad());
						} else{
							// -999 marks an empty quantity
							if(scl.getAbused() != -999 && scl.getAbused() != 0){
								scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
							}
							if(scl.getCounted() != -999 && scl.getCounted() != 0){
								scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
							} else if (forBagTags){
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if(scl.getCountLightFrame() != newScl.getCountLightFrame()){
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if(scl.getCountConverted() != newScl.getCountConverted()){
								scl.setCountConverted(newScl.getCountConverted());
							}
							if(scl.getHeavySoil() != 0){
								scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());
							}
							if(scl.getCleanReturn() != 0){
								scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
							}
						}
					} else{
						// Tickets follow the same sums, but with no entered quantity they fall
						// back to the stored counts.
						if(scl.getAbused() != -999 && scl.getAbused() != 0){
							scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
						} else {
							scl.setCountAbused(newScl.getCountAbused());
						}
						if(scl.getCounted() != -999 && scl.getCounted() != 0){
							scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
						} else{
							scl.setCountKeyPad(newScl.getCountKeyPad());
						}
						if(scl.getCountLightFrame() != newScl.getCountLightFrame()){
							scl.setCountLightFrame(newScl.getCountLightFrame());
						}
						if(scl.getCountConverted() != newScl.getCountConverted()){
							scl.setCountConverted(newScl.getCountConverted());
						}
					}
				}
			}
    	}
	}

}
