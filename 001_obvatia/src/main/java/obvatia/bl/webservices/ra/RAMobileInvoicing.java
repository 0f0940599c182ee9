/*
 * Imports the invoice adjustment, one-time order and settle transactions sent from a mobile route
 * device, applying them to invoice records inside one database transaction.
 * processAllInvoicesAdjAndSettleTransactions is the entry point: for each invoice in the map it
 * checks that the route may be imported and the invoice is not settled, creates new lines for type
 * 703 transactions without a line reference, takes out the type 700 settle transaction, then walks
 * every invoice line and applies the transactions that match it. The adjustment helpers update
 * each line and add to three running sums kept in instance fields. updateInvoiceHeaderAmounts
 * writes those sums to the header, and processSettleTransaction then stores the cash, check number
 * and signature. The sums and isInvoiceUndeliverable are reset for each invoice, so an instance
 * must handle invoices one at a time.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import java.util.Base64;

public class RAMobileInvoicing extends RouteAssistantMobileBasicWS{

	/**
	 * Set for each invoice from whether the header carries an adjustment reason; while true, line
	 * adjustments are forced to zero and nothing is added to the running sums.
	 */
	private boolean isInvoiceUndeliverable = false;
	/*
	 * Sum all line amounts that has been extended
	 */
	private double sumPayThisAmount = 0;
	/*
	 * Sum all adjustment amounts > 0
	 */
	private double sumTotalPlusAdjustments = 0;
	/*
	 * Sum all adjustment amounts < 0, but as a positive value!
	 */
	private double sumTotalMinusAdjustments = 0;
	/**
	 * Passes the session, plant and log file to the superclass, which supplies the data-access
	 * objects, logging methods and flags used below.
	 */
	public RAMobileInvoicing(Session session, Plant plant, RALogFile raLogFile)
	throws ServerArchipelException {
		super(session,plant,raLogFile);
	}



	/**
	 * The map is keyed by invoice ID (Long), and each value is that invoice's list of
	 * TransactionDTO. Any exception is logged and rethrown as a WebServicesException, so the
	 * caller can roll back the whole transaction.
	 */
	public void processAllInvoicesAdjAndSettleTransactions(Transaction trans,
			Map allInvoiceAdjTransHM) throws WebServicesException {
		// A null or empty map only logs a message; nothing is loaded or stored.
		if (allInvoiceAdjTransHM == null || allInvoiceAdjTransHM.size() <= 0) {
			writeMessage("No Invoice Transactions found to import!");
			return;
		}
		
		try {
			// Loop all invoices and all transactions found
			Map allInvTrans = allInvoiceAdjTransHM;
			// Raw Map.Entry iteration; the key and value types are cast per entry below, so a
			// wrong type in the map surfaces as a ClassCastException and becomes the wrapped
			// WebServicesException.
			Iterator itHash = allInvTrans.entrySet().iterator();
			/*
			 * In the current run, we can have more than one route transaction.
			 * If the first processed transaction is related to 'STRAIGHT EVEN RETURN'
			 * additional STRAIGHT EVEN RETURNS found must not affect summary F7
			 */
			RouteControl routeControl = null;
			// Cleared before the loop so that a value left from an earlier call on this instance
			// cannot trigger a route control update.
			updateSTRAIGHTEVENRETURNSTATUS = false;
			boolean foundTransForInvLine = true; 
			/*
			 * Initiliaze some common used attributes
			 */
			AppServer appServer = AppServer.getInstance();
			// The settled status is looked up once, before the loop, and each invoice's status is
			// compared against it to skip invoices that are already settled.
			long statusSettledInvoiceID = appServer.getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			// Loop invoices
			while (itHash.hasNext()) {
				Map.Entry pairsHash = (Map.Entry) itHash.next();
				long invoiceID = ((Long) pairsHash.getKey()).longValue();
				InvoiceHeader invoice = new InvoiceHeader(invoiceID);
				
				// While the flag is set, the route control loaded for the previous invoice is
				// marked and stored before routeControl is replaced by this invoice's route
				// control.
				if (updateSTRAIGHTEVENRETURNSTATUS){
					// update STRAIGHTEVENRETURNSTATUS on routecontrol
					routeControl.setStraightEvenReturnStatus(1);
					pdRouteControl.storeInfo(trans, routeControl);
				}
				// Load information about the invoice header, we will need it!
				pdInvoiceHeader.loadInfo(trans, invoice);
				// Load information about the routecontrol
				routeControl = new RouteControl(invoice.getRouteControl().getID());
				// The route control must be loaded before canBeRouteImported, which reads its
				// settlement and device statuses.
				pdRouteControl.loadInfo(trans, routeControl);
				// When the route is rejected the invoice is skipped silently here;
				// canBeRouteImported has already logged the reason.
				if(canBeRouteImported(routeControl)){
					// InvoiceLine adjustments
					// Check if invoiceheader is already settled
					if (invoice.getStatus().equals(statusSettledInvoice)) {
						// invoice has status settled, don't import it
						writeError("Invoice header is already settled, import is not done for it !! " + invoice.getInvoiceNumber());
						// A settled invoice is skipped before any of its transactions are touched,
						// so none of them is applied to it.
						continue;
					}
					writeMessage("Start of Import invoice number " + invoice.getInvoiceNumber());
					List<TransactionDTO> invoiceAdjustmentTransList = (List<TransactionDTO>) pairsHash.getValue();
					// First retrieve all invoice lines for a invoice.
					ArrayList<InvoiceLine> allInvoiceLines = new ArrayList<InvoiceLine>();
					ListIterator<InvoiceLine> itInvoiceLine = null;
					SelectionCriteria scInvHeadID = new SelectionCriteria();
					scInvHeadID.addCondition("invoiceHeader",1,Long.valueOf(invoice.getID()),9);
					// The invoice's current lines are fetched first so that lines created in the
					// next loop can be appended to the same list and get the same processing.
					allInvoiceLines = pdInvoiceLine.getCollection(trans, scInvHeadID, true);
					/*
					 *  First process the transactions that insert new InvoiceLine records ... 
					 */
					ListIterator<TransactionDTO> itTransList = invoiceAdjustmentTransList.listIterator();
					while(itTransList.hasNext()){
						TransactionDTO invoiceAdjTrans = itTransList.next();
						// Only type 703 transactions with line ID -1 create a line here. The
						// transaction stays in the list, and the line loop later matches it to the
						// new line by wearer, product, size and finishing method, which applies
						// its amounts.
						if(invoiceAdjTrans.getType() == 703 &&
								invoiceAdjTrans.getInvoiceLineID() == -1){
							InvoiceLine invoiceLine = processNewInvoiceLine(trans,invoice,routeControl,invoiceAdjTrans);
							// add to the list of current invoicelines. It will be processed afterwards!
							allInvoiceLines.add(invoiceLine);
						}
					}
					// A fresh iterator is needed because the first loop consumed the previous one.
					itTransList = invoiceAdjustmentTransList.listIterator();
					TransactionDTO settleTrans = null;
					while(itTransList.hasNext()){
						TransactionDTO invAdjTransOrSettle = itTransList.next();
						// Only the first type 700 transaction is taken as the settle transaction.
						// Removing it keeps it out of the line loop, and any later type 700
						// entries are left in the list unused.
						if(invAdjTransOrSettle.getType() == 700){
							// we have found the settle transaction
							// remove it from the list and exit the loop.
							settleTrans = invAdjTransOrSettle;
							
							itTransList.remove();
							break;
						}
					}
					
					/*
					 * Reset the per-invoice state; an invoice with an
					 * adjustment reason is undeliverable.
					 */
					
					isInvoiceUndeliverable = (invoice.getAdjustmentReason() !=null);
					// The running sums restart at zero so that amounts from the previous invoice
					// do not leak into this header.
					sumPayThisAmount=0;
					sumTotalPlusAdjustments=0;
					sumTotalMinusAdjustments=0;
					/*
					 * The last part to iterate are the transactions that only need to update an existing InvoiceLine record
					 */
					itInvoiceLine = allInvoiceLines.listIterator();
					while (itInvoiceLine.hasNext()) {
						InvoiceLine currentInvoiceLine = itInvoiceLine.next();

						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("invoiceLine_id",	1, Long.valueOf(currentInvoiceLine.getID()),9);
						// Each line is reread by its ID so that the values used below are the
						// stored ones, including those of lines just created; the reread copy
						// replaces the listed one.
						ArrayList<InvoiceLine> result = pdInvoiceLine.getCollection(trans, sc, false);
						InvoiceLine resultInvoiceLine = result.get(0);
						currentInvoiceLine = resultInvoiceLine!=null ? resultInvoiceLine : currentInvoiceLine;
						
						itTransList = invoiceAdjustmentTransList.listIterator();
						// Reset per line; it tells whether any adjustment transaction claimed this
						// line, which decides whether the line's own amount is added at the end.
						foundTransForInvLine=false;
						while(itTransList.hasNext()){
							TransactionDTO currentTrans = itTransList.next();
							int transType = currentTrans.getType();
							// Adjustment types 701 to 704 all go through the filter, which applies
							// and removes the transaction only if it belongs to this line.
							if((transType == 701 ||
									transType == 702) ||
									transType == 703 ||
									transType == 704){
								if(filterAndProcessInvoiceAdjTrans(trans, invoice, currentInvoiceLine,currentTrans, itTransList)){
									foundTransForInvLine=true;
								}
						}
							else if(transType == 310 &&
									currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()){
								// process one time order transaction
								TransactionDTO invLineOrderTrans = currentTrans;
								processOrderTransaction(trans, invoice, currentInvoiceLine,invLineOrderTrans);
								itTransList.remove();
							}
						}
						/*
						 *  Extended invoicelines without adjustment transactions count with their own amount
						 */
						if( !foundTransForInvLine && currentInvoiceLine.isExtend() && !isInvoiceUndeliverable ){
							sumPayThisAmount += currentInvoiceLine.getAmount();
						}
					}
					// The header amounts are stored before the settle step.
					// processSettleTransaction then overwrites the cash collected, so a settle
					// transaction's cash value replaces the zero set for undeliverable invoices.
					updateInvoiceHeaderAmounts(trans, invoice);
					processSettleTransaction(trans, settleTrans,invoice);
				}
			}
			// After the loop, the route control of the last invoice is marked, because the in-loop
			// update only runs when the next invoice starts.
			if(updateSTRAIGHTEVENRETURNSTATUS  && routeControl != null && routeControl.getID() > 0){
				routeControl.setStraightEvenReturnStatus(1);
				pdRouteControl.storeInfo(trans, routeControl);
			}
		}catch (Exception e) {
			// Every failure, including data-access errors from any invoice, ends the whole import
			// with the same exception after logging.
			writeError("Error while processing Invoice Adjustments", e);
			throw new WebServicesException("999");
		}
	}



	/**
	 * Rounds the three sums to two decimals and copies them to the header, checks them against the
	 * pre-billed amount, then computes the total excluding VAT from the stored lines and stores
	 * the header.
	 */
	private void updateInvoiceHeaderAmounts(Transaction trans,	InvoiceHeader invoice)throws ServerArchipelException {
		sumPayThisAmount = ABSUtil.round(sumPayThisAmount,2);
		sumTotalPlusAdjustments = ABSUtil.round(sumTotalPlusAdjustments,2);
		sumTotalMinusAdjustments = ABSUtil.round(sumTotalMinusAdjustments,2);
		// An undeliverable invoice gets zero totals and zero cash collected, whatever was
		// accumulated.
		if(!isInvoiceUndeliverable){
			invoice.setTotalPlusAdjustment(sumTotalPlusAdjustments);
			invoice.setTotalMinusAdjustment(sumTotalMinusAdjustments);
			invoice.setPayThisAmount(sumPayThisAmount);

		}else{
			// set default values also to be safe
			invoice.setTotalPlusAdjustment(0);
			invoice.setTotalMinusAdjustment(0);
			invoice.setPayThisAmount(0);
			invoice.setCashCollected(0);
		}
		// Check if the pay this amount is correct
		if (!isInvoiceUndeliverable && (ABSUtil.round(invoice.getPreBilledAmount(),2) != ABSUtil.round((invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment()),2))) {
			writeWarning("Invoice "
					+ invoice.getInvoiceNumber()
					+ " "
					+ "pay this amount != prebilled + plus - minus"
					+ " invoice.getPayThisAmount()="
					+ invoice.getPayThisAmount()
					+ " invoice.getTotalPlusAdjustment() ="
					+ invoice
					.getTotalPlusAdjustment()
					+ " invoice.getTotalMinusAdjustment() ="
					+ invoice.getTotalMinusAdjustment()
					+ " invoice.getPreBilledAmount() = "
					+ invoice.getPreBilledAmount());
			writeWarning("Please solve this problem in settlement form!");
		}						
		// The total excluding VAT is summed by the data layer from this invoice's lines under the
		// conditions below, then rounded to two decimals before it is set.
		SelectionCriteria scInvHeader = new SelectionCriteria();
		scInvHeader.addCondition("invoiceHeader",1, Long.valueOf(invoice.getID()),9);
		scInvHeader.addCondition("invoiceLineType_id",2, Long.valueOf(18L),9);
		scInvHeader.addCondition("extend",1, "Y",9);
		scInvHeader.addCondition("invoiceLineType_id",2, Integer.valueOf(14),9);
		double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.getSumOfAmountsOrAdjustments(trans, scInvHeader),2);
		invoice.setTotalAmountExclVAT(totalAmtExclVAT);
		pdInvoiceHeader.storeInfo(trans, invoice);
		
	}


	/**
	 * The caller relies on the removal through itTransList: a matched transaction is taken out of
	 * the list that the caller is iterating, so the iterator passed in must be the caller's own.
	 */
	private boolean filterAndProcessInvoiceAdjTrans(Transaction trans,	InvoiceHeader invoice, InvoiceLine currentInvoiceLine,	TransactionDTO currentTrans,ListIterator<TransactionDTO> itTransList) throws ServerArchipelException {
		// This returns true in two cases. The first is when the transaction names this line. The
		// second is any transaction with no line reference when this line is a type 9 product
		// line with the same wearer, product, size and finishing method. In both cases the caller
		// then does not count this line's own amount at the end of the line loop.
		if(currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()){
			// process invoice line adjustments
			TransactionDTO invLineAdjTrans = currentTrans;
			processInvoiceAdjustmentTransaction(trans,invoice,currentInvoiceLine,invLineAdjTrans);
			itTransList.remove();
			return true;
		}
		else if(currentTrans.getInvoiceLineID() == -1 && currentInvoiceLine.getInvoiceLineType().getID() == 9L &&
				currentInvoiceLine instanceof InvoiceLineProduct){
			// transaction without invoiceline reference: match it on wearer, product, size and finishing method
			WearerInventory wi = new WearerInventory(currentTrans.getWearerInvID());
			// Only the product, size and finishing method IDs of the wearer inventory are loaded,
			// which is all the comparison below needs.
			pdWearerInventory.loadProdSizeFmIDs(trans,wi);
			// The line stores a wearer employment and the transaction a wearer, so the wearer's
			// first employment by sequence number is what gets compared.
			long wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(trans, currentTrans.getWearerID());
			InvoiceLineProduct cilProduct = (InvoiceLineProduct)currentInvoiceLine;
			if(wearerEmploymentID == cilProduct.getWearerEmployment().getID() &&
					cilProduct.getProduct().getID() == wi.getProduct().getID() &&
					cilProduct.getSizeDefinition().getID() == wi.getSizeDefinition().getID() &&
					cilProduct.getFinishingMethod().getID() == wi.getFinishingMethod().getID() ){
				TransactionDTO invLineAdjTrans = currentTrans;
				processInvoiceAdjustmentTransaction(trans,invoice,currentInvoiceLine,invLineAdjTrans);
				itTransList.remove();
				return true;
			}
		}
		return false;
	}



	/**
	 * Either a null reason code or a null quantity (long1) makes the transaction a no-op, which
	 * also keeps the unboxing below from failing.
	 */
	private void processOrderTransaction(Transaction trans,	InvoiceHeader invoice, InvoiceLine currentInvoiceLine,	TransactionDTO invLineOrderTrans) throws Exception {
		if(invLineOrderTrans.getReasonCodeID() == null || invLineOrderTrans.getLong1() == null){
				return;
		}
		if( ! isInvoiceUndeliverable &&
				invLineOrderTrans.getReasonCodeID() > 0 &&  invLineOrderTrans.getLong1() != 0 ){
			if(!useRouteCheckInScreen){
				processInvoiceLineOrderTrans(trans, invoice, currentInvoiceLine,invLineOrderTrans);
			}else{
				createRouteTransactionForOneTimeOrder(trans, invoice, currentInvoiceLine, invLineOrderTrans);
			}
		}		
	}



	/**
	 * Types 701 and 702 go to the manual adjustment path, and 703 and 704 to the loss path; any
	 * other type does nothing.
	 */
	private void processInvoiceAdjustmentTransaction(Transaction trans,	InvoiceHeader invoice, InvoiceLine currentInvoiceLine,	TransactionDTO invLineAdjTrans) throws ServerArchipelException {
		int transType = invLineAdjTrans.getType();
		if(transType == 701 || transType == 702 )
			processManualInvoiceLineAdjustmentTransaction(trans, invoice, currentInvoiceLine, invLineAdjTrans);
		else if( transType == 703 ||
				transType == 704)
			processInvoiceLineLossAdjustment(trans, invoice, currentInvoiceLine, invLineAdjTrans);
	}



	/**
	 * Applies a manual adjustment to the line, adds its amount to the running sums, optionally
	 * records route transactions, and always stores the line, including when the invoice is
	 * undeliverable.
	 */
	private void processManualInvoiceLineAdjustmentTransaction(Transaction trans,InvoiceHeader invoice, InvoiceLine currentInvoiceLine,TransactionDTO invLineAdjTrans) throws ServerArchipelException {

		Long reasonCodeIDFromTrans = null;
		Double adjAmountFromTrans = null;
		// adjustments values can only change if the invoice is deliverable
		if(!isInvoiceUndeliverable){
			// The line amount is added only when the line has no adjustment yet, so a line with
			// several adjustments contributes its base amount once. For example, a line of 50 with
			// adjustments of -5 and -3 adds 50, then -5, then -3, giving 42.
			if(currentInvoiceLine.isExtend() && !isInvoiceUndeliverable && currentInvoiceLine.getAdjustmentAmount() == 0){
				sumPayThisAmount += currentInvoiceLine.getAmount();
			}
			Long adjBilledQtyFromTrans = invLineAdjTrans.getLong1();
			// The billed quantity adjustment accumulates: an existing 2 plus a transaction value
			// of 1 gives 3. A null value leaves it unchanged.
			currentInvoiceLine.setAdjustmentBilledQty(adjBilledQtyFromTrans != null ? currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans.longValue() : currentInvoiceLine.getAdjustmentBilledQty());
			Long adjDelivQtyFromTrans = invLineAdjTrans.getLong2();
			// The delivered quantity adjustment is replaced, not accumulated, and only product
			// lines carry it.
			if(currentInvoiceLine instanceof InvoiceLineProduct && adjDelivQtyFromTrans != null){
				((InvoiceLineProduct)currentInvoiceLine).setAdjustmentDeliveredQty(adjDelivQtyFromTrans.longValue());
			}
			reasonCodeIDFromTrans = invLineAdjTrans.getReasonCodeID();
			// The reason is overwritten by each transaction, so the last applied transaction
			// decides it; a null ID clears it.
			currentInvoiceLine.setAdjustmentReason(reasonCodeIDFromTrans != null ? new ReasonCode(reasonCodeIDFromTrans.longValue()) : null);
			adjAmountFromTrans = invLineAdjTrans.getDouble1();
			// If first adjustment then the total adjustment amount must be
			// invoiceLineBillAmount + adjastment
			if (currentInvoiceLine.getAdjustmentAmount() == 0) {
				currentInvoiceLine.setAdjustmentAmount(adjAmountFromTrans != null ? currentInvoiceLine.getAmount() + adjAmountFromTrans.doubleValue() : currentInvoiceLine.getAdjustmentAmount());
			}
			else{
				currentInvoiceLine.setAdjustmentAmount(adjAmountFromTrans != null ? currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans.doubleValue(): currentInvoiceLine.getAdjustmentAmount());
			}
			// Rounded to two decimals after each transaction so that repeated additions do not
			// carry floating-point residue into storage.
			currentInvoiceLine.setAdjustmentAmount(ABSUtil.round(currentInvoiceLine.getAdjustmentAmount(),2));
			
		}else{
			// invoice undeliverable, all adjustment must be set to zero
			currentInvoiceLine.setAdjustmentBilledQty(0);
			currentInvoiceLine.setAdjustmentAmount(0);
			
		}

		// Check if there we have deposits to be set
		Double overAmountFromTrans = invLineAdjTrans.getDouble2();
		if(currentInvoiceLine instanceof InvoiceLineVarious){
			if(!isInvoiceUndeliverable && overAmountFromTrans != null ){
				((InvoiceLineVarious)currentInvoiceLine).setOverAmount(overAmountFromTrans.doubleValue());
			}else{
				((InvoiceLineVarious)currentInvoiceLine).setOverAmount(0);
			}
		}
		// After updating the information about the InvoiceLine we can
		// update also the summary values on the invoice header, which will be
		// added at the end!
		// Note that if there are more adjustments for one invoice line you have to be sure that the adjustment amount is 'cumilative'
		if(currentInvoiceLine.isExtend() && !isInvoiceUndeliverable && adjAmountFromTrans != null){
			sumPayThisAmount += adjAmountFromTrans.doubleValue();
			double adjAmountValueFromTrans = adjAmountFromTrans.doubleValue();
			if(adjAmountValueFromTrans >= 0)
				sumTotalPlusAdjustments += adjAmountValueFromTrans;
			else
				sumTotalMinusAdjustments -= adjAmountValueFromTrans;
		}
		// With route check-in, each applied adjustment is also logged as a route transaction, and
		// some reason codes add an inventory route transaction.
		if (!isInvoiceUndeliverable && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(trans, invoice, currentInvoiceLine, invLineAdjTrans);
			if(reasonCodeIDFromTrans != null){
				ReasonCode adjReasoncode = new ReasonCode(reasonCodeIDFromTrans.longValue());
				pdReasonCode.loadInfo(trans, adjReasoncode);
				int reasonCodeInventoryTrigger = adjReasoncode.getInventoryTrigger();
				
				int typeOfMerchandise = -1;
				if((currentInvoiceLine instanceof InvoiceLineProduct) && ((InvoiceLineProduct)currentInvoiceLine).getProduct() != null){
					typeOfMerchandise = ((InvoiceLineProduct)currentInvoiceLine).getProduct().getTypeOfMerchandise();
				}
				// created the RouteTransaction when  inventory change is required. If so is required we must do it only for pooled transactions
				if((
						(reasonCodeInventoryTrigger >= 1 &&
								reasonCodeInventoryTrigger <= 4) ||
								reasonCodeInventoryTrigger == 6 )  ){
					if(typeOfMerchandise == 1 && ( currentInvoiceLine instanceof InvoiceLineProduct) &&
							((InvoiceLineProduct)currentInvoiceLine).getWearerEmployment() == null){
						createRtForInvLineInvDecreaseOrIncrease(trans,invoice, currentInvoiceLine, invLineAdjTrans , reasonCodeInventoryTrigger );
					}
				}
			}
			}
		// The line is stored last so that every change above, including a PLPC filled in by the
		// inventory route transaction, is saved in one write.
		pdInvoiceLine.storeInfo(trans, currentInvoiceLine);
	}



	/**
	 * Follows the same pattern as the manual path but for types 703 and 704; it also marks items
	 * as invoiced for 703, and treats lines created during this import (transaction line ID -1)
	 * differently.
	 */
	private void processInvoiceLineLossAdjustment(Transaction trans, InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO lossChargeAdjustTrans)throws ServerArchipelException {

		Double adjAmountFromTrans = null;
		if (!isInvoiceUndeliverable) {
			if (lossChargeAdjustTrans != null) {
				// For a line created in this import the adjustment amount was already set at
				// creation, so its amount (zero) is not added here.
				if (currentInvoiceLine.isExtend() && currentInvoiceLine.getAdjustmentAmount() == 0) {
					sumPayThisAmount += currentInvoiceLine.getAmount();
				}
				// Must run before the amounts below, because for an unextended line it zeroes the
				// amount that the first adjustment is built on.
				markInvoiceLineAsBilledForLoss(trans, invoice, currentInvoiceLine, lossChargeAdjustTrans);
				Long adjBilledQtyFromTrans = lossChargeAdjustTrans.getLong1();
				// A transaction without a line reference already put its billed quantity on the
				// new line at creation, so adding it again would double it.
				if (lossChargeAdjustTrans.getInvoiceLineID() != -1) {
					currentInvoiceLine.setAdjustmentBilledQty(adjBilledQtyFromTrans != null ? currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans.longValue() : currentInvoiceLine.getAdjustmentBilledQty());
				}
				Long reasonCodeIDFromTrans = lossChargeAdjustTrans.getReasonCodeID();
				currentInvoiceLine.setAdjustmentReason(reasonCodeIDFromTrans != null ? new ReasonCode(reasonCodeIDFromTrans.longValue()): null);
				adjAmountFromTrans = lossChargeAdjustTrans.getDouble1();
				if (adjAmountFromTrans != null) {
					// If first adjustment then the total adjustment amount must be
					// invoiceLineBillAmount + adjustment
					if (currentInvoiceLine.getAdjustmentAmount() != 0 && lossChargeAdjustTrans.getInvoiceLineID() != -1) {
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans);
					} else {
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAmount() + adjAmountFromTrans);
					}
				}
				currentInvoiceLine.setAdjustmentAmount(ABSUtil.round(currentInvoiceLine.getAdjustmentAmount(),2));
			}
		} else {
			// invoice undeliverable, all adjustment must be set to zero
			currentInvoiceLine.setAdjustmentBilledQty(0);
			currentInvoiceLine.setAdjustmentAmount(0);
		}
		// After updating the information about the InvoiceLine we can
		// update also the summary values on the invoice header, which will be
		// added at the end!
		// Note that if there are more adjustments for one invoice line you have to be sure that the adjustment amount is 'cumilative'
		if (currentInvoiceLine.isExtend() && !isInvoiceUndeliverable && adjAmountFromTrans != null) {
			sumPayThisAmount += adjAmountFromTrans.doubleValue();
			double adjAmountValueFromTrans = adjAmountFromTrans.doubleValue();
			if (adjAmountValueFromTrans >= 0)
				sumTotalPlusAdjustments += adjAmountValueFromTrans;
			else
				sumTotalMinusAdjustments -= adjAmountValueFromTrans;
		}
		// The loss path records only the adjustment route transaction, never the inventory one.
		if (!isInvoiceUndeliverable && lossChargeAdjustTrans != null && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(trans, invoice, currentInvoiceLine,lossChargeAdjustTrans);
		}
		// Store the adjusted invoice line
		pdInvoiceLine.storeInfo(trans, currentInvoiceLine);
	}



	/**
	 * Only type 703 changes anything. An unextended line becomes extended with billed quantity and
	 * amount set to zero, so its adjustment becomes its billed value, and then its garments are
	 * marked as charged.
	 */
	private void markInvoiceLineAsBilledForLoss(Transaction trans, InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO lossChargeAdjustTrans) {
		if (lossChargeAdjustTrans.getType().intValue() == 703) {
			if (!currentInvoiceLine.isExtend() && lossChargeAdjustTrans.getType().intValue() == 703) {
				currentInvoiceLine.setExtend(true);
				currentInvoiceLine.setBilledQty(0);
				currentInvoiceLine.setAmount(0);
			}
			markItemsAsInvoiced(trans, invoice, currentInvoiceLine);
		}
	}



	/**
	 * @param routeControl
	 * @return true if the route has not been processed yet!
	 */
	private boolean canBeRouteImported(RouteControl routeControl) {
		// Any settlement status above 1 blocks the import, with a different message for status 2.
		// A device status of 2 also blocks it, which keeps a route from being imported twice.
		if (routeControl.getSettlementstatus() > 1) {
			if(routeControl.getSettlementstatus() == 2){
				writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " not imported. Settlement is in progress!");
				return false;
			}else {
				writeMessage("Route" + routeControl.getRoute().getRouteNumber() + " not imported.Settlement in complete!" );
				return false;
			}
		} else if(routeControl.getSettlementstatus() == 3) {
			writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " it is already completed!" );
			return false;
		}
		else if(routeControl.getPocketPCStatus() == 2 ) {
			writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " it is already imported!" );
			return false;
		}
		return true;
	}




	/**
	 * Create an InvoiceAdjust line for the Created OneTimeOrder InvoiceLines
	 * @param trans
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineOrderTrans
	 * @throws Exception
	 */
	private void processInvoiceLineOrderTrans(Transaction trans,InvoiceHeader invoice, InvoiceLine currentInvoiceLine,	TransactionDTO invLineOrderTrans) throws Exception {
		// Writes an InvoiceLineAdjust for the order. Errors from the date lookup and from the
		// write are logged and swallowed; anything else is logged and rethrown.
		if (invLineOrderTrans == null) {
			writeMessage("No Order Transactions found to import for for invoiceLineID " + currentInvoiceLine.getID(), 1);
			return;
		}
		try {
			writeMessage("Create invoiceline adjustment for invoice " + invoice.getInvoiceNumber() + ", invoice line " + currentInvoiceLine.getLineNumber(), 1);
			DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
			// The adjust record is keyed by the invoice line ID taken from the transaction.
			InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invLineOrderTrans.getInvoiceLineID());
			invoiceLineAdjust.setQuantity(invLineOrderTrans.getLong1());
			ReasonCode reasoncode = null;
			reasoncode = new ReasonCode(invLineOrderTrans.getReasonCodeID().longValue());
			pdReasonCode.loadInfo(trans, reasoncode);
			invoiceLineAdjust.setReasonCode(reasoncode);
			try {
				// The next delivery date is searched from the day after the invoice date. If none
				// is found, the invoice date plus 7 is used, so an invoice on day 10 falls back to
				// day 17.
				Date startdate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1), invoice.getCustomer().getID(), -1L,0,false);
				
				if (startdate == null) {
					startdate = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);
				}
				invoiceLineAdjust.setStartDate(startdate);
				// For inventory trigger 3 the adjustment also ends 7 days after its start.
				if (reasoncode.getInventoryTrigger() == 3) {
					invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(startdate, 7));
				}
			} catch (ServerArchipelException ex) {
				// A date lookup failure is logged and the adjust record is still written, without
				// dates.
				writeError("Error customer has no visit days or No delivery scheme found for customer!",ex);
			}
			try {
				// Creating first and falling back to storeInfo makes a repeated import update the
				// existing record instead of failing.
				pdInvoiceLineAdjust.create(trans, invoiceLineAdjust, false);
			} catch (Exception e1) {
				try {
					pdInvoiceLineAdjust.storeInfo(trans, invoiceLineAdjust);
				} catch (Exception e2) {
					writeError("Error while processing Invoice Line Order Transaction for invoicelineID ",e2);
				}
			}
		} catch (Exception ex) {
			writeError("Error while processing Invoice Line Order Transaction for invoicelineID " + currentInvoiceLine.getID(), ex);
			throw ex;
		}
	}




	
	/**
	 * Records the order as a type 310 route transaction for the line. Every failure is logged and
	 * swallowed, so the invoice import continues.
	 */
	private void createRouteTransactionForOneTimeOrder(Transaction trans, InvoiceHeader invoice,InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) {
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		if (invLineOrderTrans == null) {
			writeMessage("No Order Transactions found to import for for invoiceLineID " + currentInvoiceLine.getID(), 1);
			return;
		}
		try {
			boolean createTrans = false;
			// An existing type 310 transaction for this line is reused and updated, so a re-import
			// does not add a duplicate; approval fields are set only on a new one.
			RouteTransaction rt = pdRouteTransaction.getRouteTransactionForInvoiceLineAndTransType(trans, invoice, currentInvoiceLine, 310);
			if (rt == null) {
				rt = new RouteTransaction();
				createTrans = true;
				rt.setRouteTransactionType(new RouteTransactionType(310L));
				pdRouteTransactionType.load(trans, rt.getRouteTransactionType());
				// Transaction types that need manual approval start unapproved; the others are
				// approved at once, stamped with the current time and attributed to the
				// transaction's system user.
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(trans.getSysUserID());
				}
			}
			rt.setRouteControl(new RouteControl(invLineOrderTrans.getRouteID().longValue()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineOrderTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineOrderTrans.getReasonCodeID().longValue()));
			rt.setCreationSystemUserID(invLineOrderTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineOrderTrans.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineOrderTrans.getTransactionDtoID());
			rt.setNumberValue1(invLineOrderTrans.getLong1());
			// Product, size and finishing method IDs go into number values 3 to 5, with -1 when a
			// part is missing.
			if (currentInvoiceLine instanceof InvoiceLineProduct) {
				rt.setNumberValue3(((InvoiceLineProduct) currentInvoiceLine).getProduct() != null ? ((InvoiceLineProduct) currentInvoiceLine).getProduct().getID() : -1L);
				rt.setNumberValue4(((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition() != null ? ((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition().getID() : -1L);
				rt.setNumberValue5(((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod() != null ? ((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod().getID() : -1L);
				if (((InvoiceLineProduct) currentInvoiceLine).getProductListPerCustomer() != null) {
					rt.setPlpc(((InvoiceLineProduct) currentInvoiceLine).getProductListPerCustomer());
				} else {
					/*
					 * In case we have no link to plpc we try to find one so the user can see 'nice' descriptions!
					 */
					ProductListPerCustomer plpc = null;
					// A failed lookup is logged and the PLPC is left null; the route transaction
					// is still written.
					try{
						plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(trans, invoice.getCustomer().getID(), ((InvoiceLineProduct) currentInvoiceLine).getProduct() != null ? ((InvoiceLineProduct) currentInvoiceLine).getProduct().getID() : -1L,
						-1 ,(((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition() != null ? ((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition().getID() : -1L),
						(((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod() != null ? ((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod().getID() : -1L));
					}catch(Exception ex){
						writeError("", ex);
					}
					rt.setPlpc(plpc);
				}
			}
			// Creates or stores depending on whether the lookup above found an existing
			// transaction.
			try {
				if (createTrans) {
					pdRouteTransaction.create(trans, rt);
				} else {
					pdRouteTransaction.store(trans, rt);
				}
				
			} catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for "
								+ "INVENTORY_TRANSACTION_ONE_TIME_ORDER" + " transactiontype ",
						ex);
			}
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for "+ "INVENTORY_TRANSACTION_ONE_TIME_ORDER" + " transactiontype ",ex);
		}
	}


	/**
	 * Creates RouteTransaction for the case when an InvoiceLineAdjustment is processed
	 * 
	 * @param trans
	 *            - current Transaction object
	 * @param invoice
	 *            - current InvoiceHeader object
	 * @param currentInvoiceLine
	 *            - current InvoiceLine object
	 * @param invLineAdjustTrans
	 *            - current TransactionDTO object
	 */
	private void createRouteTransactionForInvoiceLineAdjustment(Transaction trans, InvoiceHeader invoice,
			InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjustTrans) {
		// Unlike the one-time order path, this always creates a new route transaction; failures
		// are logged and swallowed.
		try {
			RouteTransaction rt = new RouteTransaction();
			RouteTransactionType rtType = new RouteTransactionType(invLineAdjustTrans.getType());
			// For manual adjustments the route transaction type comes from the sign of the amount,
			// not from the device: 0 or more gives 702 and below zero gives 701, so a -5 sent as
			// 702 is stored as 701.
			if(invLineAdjustTrans.getType() == 701 || 
					invLineAdjustTrans.getType() == 702){
				rtType.setID(invLineAdjustTrans.getDouble1() >= 0 ? 702L : 701L);
			}
			rt.setRouteTransactionType(rtType);
			pdRouteTransactionType.load(trans, rt.getRouteTransactionType());
			Timestamp nowTS = new Timestamp(System.currentTimeMillis());
			if (rt.getRouteTransactionType().isApproveManually_YN()) {
				rt.setApprovalStatus(0);
			} else {
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(trans.getSysUserID());
			}
			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			// Each optional value from the device is copied only when present, leaving the route
			// transaction's own default otherwise.
			if (invLineAdjustTrans.getReasonCodeID() != null) {
				rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));
			}
			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineAdjustTrans
					.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());
			if (invLineAdjustTrans.getWearerID() != null) {
				rt.setWearer(new Wearer(invLineAdjustTrans.getWearerID()));
			}
			if (invLineAdjustTrans.getWearerInvID() != null) {
				rt.setWearerInventory(new WearerInventory(invLineAdjustTrans.getWearerInvID()));
			}
			if (invLineAdjustTrans.getLong1() != null) {
				rt.setNumberValue1(invLineAdjustTrans.getLong1());
			}
			if (invLineAdjustTrans.getLong2() != null) {
				rt.setNumberValue2(invLineAdjustTrans.getLong2());
			}
			if (invLineAdjustTrans.getDouble1() != null) {
				rt.setDoubleValue1(invLineAdjustTrans.getDouble1());
			}
			if (invLineAdjustTrans.getDouble2() != null) {
				rt.setDoubleValue2(invLineAdjustTrans.getDouble2());
			}
			if (invLineAdjustTrans.getDouble3() != null) {
				rt.setDoubleValue3(invLineAdjustTrans.getDouble3());
			}
			if (invLineAdjustTrans.getString1() != null) {
				rt.setStringValue1(invLineAdjustTrans.getString1());
			}
			if (invLineAdjustTrans.getString2() != null) {
				rt.setStringValue2(invLineAdjustTrans.getString2());
			}
			if (invLineAdjustTrans.getString3() != null) {
				rt.setStringValue3(invLineAdjustTrans.getString3());
			}
			pdRouteTransaction.create(trans, rt);
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for "
							+ "INVOICE_LINE_TRANSACTION_ADJUST" + " transactiontype ", ex);
		}
	}
	

	/**
	 * Creates routetransaction for case when adjustment comes for invoicelines
	 * of the type product.
	 * 
	 * @param trans
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineAdjustTrans
	 * @param reasonCodeInventoryTrigger
	 */
	private void createRtForInvLineInvDecreaseOrIncrease(Transaction trans,	InvoiceHeader invoice, InvoiceLine currentInvoiceLine,TransactionDTO invLineAdjustTrans, int reasonCodeInventoryTrigger) {
		try {
			InvoiceLineProduct ilp = (InvoiceLineProduct) currentInvoiceLine;
			RouteTransaction rt = new RouteTransaction();
			RouteTransactionType rtType = new RouteTransactionType((invLineAdjustTrans.getLong1() >= 0) ? 309L
							: 308L);
			rt.setRouteTransactionType(rtType);
			pdRouteTransactionType.load(trans, rt.getRouteTransactionType());
			Timestamp nowTS = new Timestamp(System.currentTimeMillis());
			if (rt.getRouteTransactionType().isApproveManually_YN()) {
				rt.setApprovalStatus(0);
			} else {
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(trans.getSysUserID());
			}
			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(this.mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));
			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(invLineAdjustTrans.getCreationTimestamp()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());
			// When the line has no PLPC, one is looked up by the invoice date, customer, product,
			// size and finishing method, and set on the line too, which is stored afterwards by
			// the calling adjustment method.
			if(ilp.getProductListPerCustomer() == null){
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, ilp.getInvoiceHeader().getInvoiceDate(), ilp.getInvoiceHeader().getCustomer().getID(),
						ilp.getProduct().getID(),
						ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getID() : -1L, ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getID() : -1L);
				
				ilp.setProductListPerCustomer(plpc);
				ilp.setPLPC(plpc);
			}
			rt.setPlpc(ilp.getProductListPerCustomer());
			rt.setNumberValue1(invLineAdjustTrans.getLong1());
			rt.setNumberValue3(ilp.getProduct() != null ? ilp.getProduct().getID() : -1L);
			rt.setNumberValue4(ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getID() : -1L);
			rt.setNumberValue5(ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getID() : -1L);
			DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
			// The change is dated at the next delivery after the invoice date. For inventory
			// trigger 3 a second date 7 days later is set; if the date lookup throws, the outer
			// catch logs the error and no transaction is created.
			Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1), invoice.getCustomer().getID(), -1L, 0, false);
			rt.setDateValue1(nextDeliveryDate);
			if (reasonCodeInventoryTrigger == 3) {
				rt.setDateValue2

				(ABSUtil.getDatePlusDays(nextDeliveryDate, 7));
			}
			try {
				pdRouteTransaction.create(trans, rt);
			} catch (Exception ex) {
				writeError( "Error occurred while creating RouteTransaction for "+ "INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY" + " or  transactiontype ", ex);
			}
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for "+ "INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY" + " transactiontype ", ex);
		}
	}

	
	/**
	 * Process the Settlement transaction
	 * 
	 * @param trans
	 *            the current transaction object
	 * @param settleTrans
	 *            - the current settlement transaction
	 * @param invoice
	 *            - the current invoice header
	 * @throws WebServicesException
	 */
	private void processSettleTransaction(Transaction trans, TransactionDTO settleTrans, InvoiceHeader invoice) throws WebServicesException {
		// Without a settle transaction the header keeps the values written by
		// updateInvoiceHeaderAmounts, and only a message is logged.
		if (settleTrans == null) {
			writeMessage("No Settle Transactions found to import for for invoice " + invoice.getInvoiceNumber());
			return;
		}
		try {
			// Check number comes from string2 and cash collected from double2; these overwrite the
			// header values in memory before the store below.
			invoice.setCheckNumber(settleTrans.getString2());
			invoice.setCashCollected(settleTrans.getDouble2());
			
			/*
			 * Create binary invoice signature
			 */
			if (settleTrans.getImageSignature() != null) {
				// The MIME decoder skips line breaks and other characters outside the Base64
				// alphabet, so a signature wrapped into lines still decodes.
				byte[] mydata = Base64.getMimeDecoder().decode(settleTrans.getImageSignature());
				InternalImage signature = new InternalImage();
				signature.setInternalImageSize(mydata.length);
				signature.setInternalImageData(mydata);
				// Person identification is limited to 6 characters
				String personIdentification = settleTrans.getString3();
				// A longer identification is cut to its first 6 characters, so "ABCDEFGH" is
				// stored as "ABCDEF".
				if (personIdentification != null && personIdentification.length() > 6) {
					personIdentification = settleTrans.getString3().substring(0, 6);
				}
				// and create a signature
				pdInvoiceHeader.createInvoiceSignature(trans, invoice.getID(),personIdentification, signature);
				writeMessage("Create signature for invoice " + invoice.getInvoiceNumber(), 1);
			}
			pdInvoiceHeader.storeInfo(trans, invoice);
			// The check number is written by a separate update after the full header store.
			pdInvoiceHeader.updateInvoiceCheckNumber(trans, invoice.getID(),			invoice.getCheckNumber());
		} catch (Exception e) {
			writeError("Error while processing Settle Transaction for invoice "	+ invoice.getInvoiceNumber(), e);
			throw new WebServicesException("999");
		}

	}	
	
	/**
	 * Builds and inserts an extended type 9 product line for a loss transaction that names no
	 * line. Quantities and the amount are zero, and the adjustment quantity, amount and reason
	 * come from the transaction, so the later line loop can match it by wearer, product, size and
	 * finishing method.
	 */
	private InvoiceLine processNewInvoiceLine(
			Transaction trans, InvoiceHeader invoiceHeader, RouteControl routeControl,TransactionDTO transaction)
			throws ServerArchipelException {

		Language plantLanguage = plant.getLanguage();
		
		InvoiceLineProduct lossInvoiceLine = new InvoiceLineProduct();
		lossInvoiceLine.setInvoiceHeader(invoiceHeader);
		int nextInvoiceLineNumber = pdInvoiceHeader
				.getNextInvoiceLineNumber(trans, invoiceHeader.getID());
		lossInvoiceLine.setLineNumber(nextInvoiceLineNumber);
		lossInvoiceLine.setInvoiceLineType(new InvoiceLineType(
				9L));
		pdInvoiceLineType.loadInfo(trans, lossInvoiceLine.getInvoiceLineType());
		WearerInventory currentWearerInventory = new WearerInventory(
				Long.valueOf(transaction.getWearerInvID()).longValue());
		pdWearerInventory.loadRelatedInfoForInvoiceLine(trans,
				currentWearerInventory, plantLanguage);
		Wearer currentWearer = currentWearerInventory.getWearerEmployment()
				.getWearer();
		/*
		 * Check if the wearer became inactive on or before the driving date
		 */
		if (currentWearer != null
				&& (ABSUtil.compareSQLDates(currentWearer
						.getDateInactive(), routeControl.getDrivingDate()) <= 0)) {
			lossInvoiceLine
					.setInvoiceLineSubType(35L);
		} else {
			lossInvoiceLine
					.setInvoiceLineSubType(34L);
		}
		lossInvoiceLine.setProduct(currentWearerInventory.getProduct());
		lossInvoiceLine.setSizeDefinition(currentWearerInventory
				.getSizeDefinition());
		lossInvoiceLine.setFinishingMethod(currentWearerInventory
				.getFinishingMethod());
		lossInvoiceLine.setWearerEmployment(currentWearerInventory
				.getWearerEmployment());
		lossInvoiceLine.setCode(transaction.getString1());
		lossInvoiceLine.setDescription(transaction
				.getString2());
		lossInvoiceLine.setDeliveredQty(0);
		lossInvoiceLine.setBilledQty(0);
		lossInvoiceLine.setInventoryQty(currentWearerInventory
				.getCircInventory());
		lossInvoiceLine.setInvoiceQtyColumn(0);
		// double3 supplies both the price and the replacement price.
		lossInvoiceLine.setPrice(transaction
				.getDouble3());
		lossInvoiceLine.setDiscountPercentage(0);
		lossInvoiceLine.setExtend(true);
		lossInvoiceLine.setAmount(0);
		lossInvoiceLine
				.setAdjustmentBilledQty(transaction.getLong1().longValue());
		lossInvoiceLine.setAdjustmentPrice(0);
		lossInvoiceLine.setAdjustmentAmount(transaction
				.getDouble1());
		// The reason, quantity and amount are unboxed from the transaction, so a missing value
		// throws and aborts the whole import.
		lossInvoiceLine.setAdjustmentReason(new ReasonCode(transaction.getReasonCodeID().longValue()));
		lossInvoiceLine.setSubjectToMinimum(lossInvoiceLine
				.getInvoiceLineType().isIncludeInMinimumCalc());
		lossInvoiceLine.setTaxType(lossInvoiceLine
				.getInvoiceLineType().getTaxType());
		lossInvoiceLine.setTaxGroup(null);
		lossInvoiceLine
				.setBillingMethod(0);
		lossInvoiceLine.setAdjustmentPermitted(true);
		lossInvoiceLine.setMinPercentage(0);
		lossInvoiceLine
				.setSoilCountMethod(0);
		lossInvoiceLine.setSoilQuantity(0);
		lossInvoiceLine.setAbusedQuantity(0);
		lossInvoiceLine
				.setProductGroup(currentWearerInventory.getProduct()
						.getProductGroup());
		lossInvoiceLine.setReplacementPrice(transaction
				.getDouble3());
		lossInvoiceLine.setPriceFactor(currentWearerInventory
				.getFinishingMethod().getPriceFactor());
		// The invoice's business unit is used when set; otherwise the session's current one is.
		if (invoiceHeader.getInvoiceBusinessUnit() != null) {
			lossInvoiceLine.setProcessingBusinessUnit(invoiceHeader
					.getInvoiceBusinessUnit());
		} else {
			lossInvoiceLine.setProcessingBusinessUnit(session
					.getCurrentBusinessUnit());
		}
		pdInvoiceLine.create(trans, lossInvoiceLine);
		// its route transaction is created when the line loop applies the transaction (processInvoiceLineLossAdjustment)
		return lossInvoiceLine;
	}

	/**
	 * Finds the wearer inventory behind the line and marks its garments as charged, choosing the
	 * steps by line subtype: 33, 34 and 35 for quit, 36 for replacement, 39 for decrease, and no
	 * action for any other. Every error is logged and swallowed.
	 */
	private void markItemsAsInvoiced(
			Transaction trans, InvoiceHeader invoiceHeader,
			InvoiceLine currentInvoiceLine) {
		long wearerInventoryID = -1;
		try {
			wearerInventoryID = pdInvoiceLine
					.getWearerInventoryIdForInvoiceLine(trans,
							currentInvoiceLine.getID());
		} catch (ServerArchipelException e) {
			writeError("Error occurred while determining the wearerinventory of invoiceline with ID =  "	+ currentInvoiceLine.getID(), e);
		}
		// -1 means no wearer inventory was found or the lookup failed, so nothing is marked.
		if (wearerInventoryID == -1)
			return;
		WearerInventory wearerInventory = new WearerInventory(
				wearerInventoryID);
		try {
			pdWearerInventory.loadInfo(trans, wearerInventory);
			// A load failure is logged, and the marking below still runs with the inventory built
			// from the ID alone.
			wearerInventory
					.setLossChargeInvoiceLine((InvoiceLineProduct) currentInvoiceLine);
		} catch (ServerArchipelException e) {
			writeError("Error loading wearerinventory for id = "	+ wearerInventoryID, e);
		}
		try {
			if (currentInvoiceLine.getInvoiceLineSubType() == 33L
					|| currentInvoiceLine.getInvoiceLineSubType() == 34L
					|| currentInvoiceLine.getInvoiceLineSubType() == 35L) {
				markAsInvoicedLossChargeGarmentsForQuit(trans,
						wearerInventory, invoiceHeader);
			} else if (currentInvoiceLine.getInvoiceLineSubType() == 36L) {
				markAsInvoicedLossChargeGarmentsForReplacement(trans,
						wearerInventory, invoiceHeader);
			} else if (currentInvoiceLine.getInvoiceLineSubType() == 39L) {
				markAsInvoicedLossChargeGarmentsForDecrease(trans,
						wearerInventory, invoiceHeader);
			}
		} catch (Exception e) {
			writeError(	"Error occurred while marking items as invoiced belonging to wearerinventory of invoiceline with ID =  "	+ currentInvoiceLine.getID(),	e);
		}
	}


	/**
	 * Each data-access call takes a list, so the single inventory is wrapped in a one-element
	 * list. The four updates run in sequence, and the date-stamped ones use the invoice date.
	 */
	private void markAsInvoicedLossChargeGarmentsForQuit(Transaction trans,
			WearerInventory wearerInventory, InvoiceHeader invoiceHeader)
			throws ServerArchipelException {
		ArrayList processedLossWearerInventories = new ArrayList();
		processedLossWearerInventories.add(wearerInventory);
		//
		// STEP 1: UPDATE WEARERINVENTORY
		//
		pdWearerInventory.updateLossInvoiceLine(trans,
				processedLossWearerInventories);
		//
		// STEP 2: UPDATE UNIQUEITEMFIXEDINFO
		//
		pdUniqueItemFixedInfo.updateLossInvoiceLine(
				trans, processedLossWearerInventories);
		//
		// STEP 3: UPDATE UNIQUEITEMNONPOOL
		//
		pdUniqueItemNonPool.updateChargedForLoss(trans, processedLossWearerInventories, null, invoiceHeader.getInvoiceDate());
		//
		// STEP 4: UPDATE NONUNIQUEITEM
		//
		pdNonUniqueItem.updateChargedForLoss(trans,	processedLossWearerInventories, null, 	invoiceHeader.getInvoiceDate());
	}


	/**
	 * Same pattern for replacement. Here the list is passed as the second list argument to the
	 * charged-for-loss updates, with null in the first, the reverse of the quit case.
	 */
	private void markAsInvoicedLossChargeGarmentsForReplacement(Transaction trans, WearerInventory wearerInventory,	InvoiceHeader invoiceHeader) throws ServerArchipelException {
		ArrayList processedLossWearerInventoriesR = new ArrayList();
		processedLossWearerInventoriesR.add(wearerInventory);
		//
		// STEP 1: UPDATE UNIQUEITEM
		//
		pdUniqueItem.updateLossInvoiceLine(trans, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
		//
		// STEP 2: UPDATE UNIQUEITEMNONPOOL
		//
		pdUniqueItemNonPool.updateChargedForLoss(trans, null,	processedLossWearerInventoriesR, 	invoiceHeader.getInvoiceDate());
		//
		// STEP 3: UPDATE NONUNIQUEITEM
		//
		pdNonUniqueItem.updateChargedForLoss(trans, null, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
	}


	/**
	 * The decrease case uses its own decrease-specific updates for unique items, non-pooled unique
	 * items and non-unique items, after the same fixed-info update as the quit case.
	 */
	private void markAsInvoicedLossChargeGarmentsForDecrease(Transaction trans, WearerInventory wearerInventory, InvoiceHeader invoiceHeader)throws ServerArchipelException {
		ArrayList processedLossDecreaseWearerInventories = new ArrayList();
		processedLossDecreaseWearerInventories.add(wearerInventory);
		//
		// STEP 1: UPDATE UNIQUEITEMFIXEDINFO
		//
		pdUniqueItemFixedInfo.updateLossInvoiceLine(trans,processedLossDecreaseWearerInventories);
		//
		// STEP 2: UPDATE UNIQUEITEM
		//
		pdUniqueItem.updateLossDecreaseInvoiceLine(trans, processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
		//
		// STEP 3: UPDATE UNIQUEITEMNONPOOL
		//
		pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(trans, processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
		//
		// STEP 4: UPDATE NONUNIQUEITEM
		//
		pdNonUniqueItem.updateChargedForLossDecreaseInv(trans, processedLossDecreaseWearerInventories,	invoiceHeader.getInvoiceDate());
	}
	

}
