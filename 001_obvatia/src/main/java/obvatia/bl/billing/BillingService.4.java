package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDPackingNote pdPackingNote;
    private IPDUnrelatedLoan pdUnrelatedLoan;
    private IPDAddress pdAddress;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCustomer pdCustomer;
    private IPDSoilTicket pdSoilTicket;
	private IPDInvoiceLine pdInvoiceLine; 

	private IPDStatus pdStatus;	
	private IPDTaxGroup pdTaxGroup;
	private IPDWearerInventory pdWearerInventory;
	
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	
    
    /**
     * Returns an ArrayList of SpecialCharge objects that wil contain a preloaded  
     * SpecialChargePrice arrayList.
     * @param trans Transaction objects fot DB connection
     * @param invoiceLine  InvoiceLine object along with InvoiceHeader parents
     */
    public ArrayList getSpecialChargeCollection(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException{
    	// The DB info must be refreshed before the lookup; otherwise the collection is built from
    	// stale maintenance data.
    	InvoiceManualMaintenance invoiceManualMaintenance =new InvoiceManualMaintenance(getSession());
    	invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
    	return invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine);
    }
    /**
     * When this method is invoked, the passed InvoiceHeader and all its
     * children will be cancelled in back office soft.
     *
     * @param trans
     * @param invoiceHeaderToCancel
     * @throws ServerArchipelException
     */
    public void cancelInvoiceHeader(Transaction trans, InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException{
        ArrayList routeControls                     = new ArrayList();
        ArrayList addInvoices                       = null;

        // First search for any child invoices of the header to cancel.
        if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
                    trans,
                    invoiceHeaderToCancel.getID(),
                    invoiceHeaderToCancel.getCustomer().getID(),
                    invoiceHeaderToCancel.getInvoiceDate(),
                    invoiceHeaderToCancel.getInvoiceFrequency().getID(),
                    invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
        }
        // getAddSplitUpInvoices may return null, so a list is always built that at least holds the
        // header itself.
        if (addInvoices == null) {
            addInvoices = new ArrayList();
        }
        addInvoices.add(invoiceHeaderToCancel);

        // First get all packingNotes that contained invoice lines on the invoices that are going to be cancelled.
        ArrayList packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(trans, addInvoices);

        // The packing notes are collected and updated before the headers are cancelled, because
        // they are looked up through the invoices being cancelled.
        pdPackingNote.updateInvoiceStatus(trans, packingNotesIDs, true);

        // Delete unrelated loan transactions
        Iterator it = addInvoices.iterator();
        while (it.hasNext()) {
            InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();

            if (invoiceHeader.getRouteControl() != null) {
                // Each route control is added once even when several invoices share it.
                if (!routeControls.contains(invoiceHeader.getRouteControl())) {
                    routeControls.add(invoiceHeader.getRouteControl());
                }
            }

            long packingNoteID = -1;

            // A missing packing note of origin 5 is expected and leaves the ID at -1, so the loan
            // deletion is skipped.
            try {
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(trans, invoiceHeader.getID(), 5);
            } catch (ExhaustedResultSetException e) {
            }

            if (packingNoteID > 0) {
                PackingNote packingNote = new PackingNote(packingNoteID);
                pdPackingNote.loadInfo(trans, packingNote);
                
                String referenceNumber = packingNote.getReferenceNumber();
                // A blank reference falls back to the invoice number, which is the key under which
                // the unrelated loans are deleted.
                if (referenceNumber == null || referenceNumber.trim().equals("")) {
                    referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
                }

                if (invoiceHeader.getCustomer()!=null) {
                    pdUnrelatedLoan.deleteUnrelatedLoans(trans, packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
                }
            }
        }

        // Set the new status
        long cancelledStatusID = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());
        // Reset some additional information that was set during invoice generation
        pdInvoiceHeader.cleanAdditionalInfo(trans, addInvoices);
        // cleanAdditionalInfo runs first so information set during generation is reset before the
        // status changes to cancelled.
        pdInvoiceHeader.cancelInvoiceHeader(trans, addInvoices, cancelledStatusID);
        // Update prebill history for all route controls
        pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, addInvoices);

        // Delete the created soil tickets for this invoice number
        pdSoilTicket.deleteSoilTickets(trans, invoiceHeaderToCancel.getInvoiceNumber());

        // Restore finance charge lines of the main invoice header
        if ( pdInvoiceHeader.existsInvoiceLinesFinanceCharge(trans, invoiceHeaderToCancel.getID())) {
            pdInvoiceHeader.updateFinanceChargeForCancel(trans, invoiceHeaderToCancel);
        }
        
        // Update route control status
        pdInvoiceHeader.resetRCInvoiceStatus(trans, addInvoices);
        
	    // Update the wearer inventory for the swing suit garments       
        pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(trans, invoiceHeaderToCancel.getID());
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines and
     * also for all the child invoices if they exist.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeaderAndAddInvoices(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException{
        ArrayList addInvoices = new ArrayList();
        // Credits for split-up child invoices are only generated when crediting a top-level
        // invoice, so the children are never credited twice.
        boolean addSplitUp = true;
        if (createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID() >= 0 ||
             originalInvoiceHeader.getCreditedInvoiceHeader() != null)) {
            // The invoice is already a child of some other invoice so we will not create credit for its additional invoices.
            addSplitUp = false;
        }

        if (originalInvoiceHeader.getSplitUpCode() != null && originalInvoiceHeader.getCustomer() != null && addSplitUp) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
                trans,
                originalInvoiceHeader.getID(),
                originalInvoiceHeader.getCustomer().getID(),
                originalInvoiceHeader.getInvoiceDate(),
                originalInvoiceHeader.getInvoiceFrequency().getID(),
                originalInvoiceHeader.getInvoiceBusinessUnit().getID(),
                0,
                "2");
        }

        if (addInvoices == null) {
            addInvoices = new ArrayList();
        }
        // The original goes first so its comment pattern is built before any child invoice uses
        // it.
        addInvoices.add(0, originalInvoiceHeader);

        long idIH = -1L;

        Iterator it = addInvoices.iterator();
        String commentPattern = null;
        String comment = null;

        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader)it.next();
            pdInvoiceHeader.load(trans, ih);

            // The comment at index 0 is rewritten for each invoice by swapping the original
            // invoice number for the current one. For example, with original 100 and child 101,
            // "Credit 100" becomes "Credit 101". The list itself is changed, so callers see the
            // last comment.
            if (originalInvoiceHeader.getSplitUpCode() != null && addSplitUp && invoiceComments!=null && invoiceComments.get(0) != null) {
                // Original credited invoice
                if (originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()) {
                    commentPattern = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), "XXX");
                    comment = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
                } else {
                    if (commentPattern != null) {
                        comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
                    }
                }
                // Set the correct comment
                invoiceComments.set(0, comment);
            }

            idIH = addManualCreditInvoiceHeader(
                    trans,
                    ih,
                    restoreCutOff,
                    createCreditInvoice,
                    invoiceComments);
        }

        // Only the ID of the last credit header created is returned; when split-up invoices exist
        // this belongs to the last child, not the original.
        return idIH;
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException{
    	return addManualCreditInvoiceHeader(trans, originalInvoiceHeader, restoreCutOff, createCreditInvoice, invoiceComments, false);
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @param isPartlyCredited
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments,
    		boolean isPartlyCredited) throws ServerArchipelException{
        long creditInvoiceHeaderID = -1;
        if (createCreditInvoice) {
            // Status for the credit invoice
            Status status = new Status();
            status.setStatusType("IN");
            status.setCode("1");
            pdStatus.loadByUniqueIndex(trans, status);
    
            // The list of invoice lines was not loaded, but we need to load the cost center information along with the
            // cost center report and cost report extra info lines.

            if (originalInvoiceHeader.getInvoiceLines() != null) {
                Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                    // Cost center, report, extra info and addition lines are loaded onto each
                    // original line before copying, because the credit copy needs them to recreate
                    // these child rows.
                    invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(trans, invLine.getID()));
                    invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(trans, invLine.getID()));
                    invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(trans, invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(trans, invLine.getID()));
                }
            }
            boolean hasBDE;
    
            try {
                // If the module lookup fails for any reason, the code continues as if the BDE
                // module is absent.
                hasBDE = AppServer.getInstance().hasModule("BDE");
            } catch (Exception ex) {
                hasBDE = false;
            }
            //making the creditorder
            InvoiceHeader creditInvoiceHeader = (InvoiceHeader)originalInvoiceHeader.makeCreditCopy();
    
            creditInvoiceHeader.setStatus(status);
            creditInvoiceHeader.setInvoiceType(2);
    
            creditInvoiceHeader.setShowOnWeb(0);
            creditInvoiceHeader.setShowOnWebSystemUserId(0);
            creditInvoiceHeader.setShowOnWebTimestamp(null);   	
    
    		if (invoiceComments != null){
    			// When comments are given, index 0 becomes the invoice comment and index 1 the
    			// internal remark, so the list must hold at least two entries.
    			creditInvoiceHeader.setInvoiceComments((String) invoiceComments.get(0));
    			creditInvoiceHeader.setInternalRemark((String) invoiceComments.get(1));
    		}
            
    		// Fill the customer address from settlement if the customer is a settlement customer.
    		Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
    		pdCustomer.loadInfo(trans, customer);
    		pdAddress.loadInfo(trans, customer.getVisitAddress());
	
    		InvoiceManualMaintenance invoiceManualMaintenance =new InvoiceManualMaintenance(getSession());
	    	invoiceManualMaintenance.refreshDBInfoForManualIH(trans, creditInvoiceHeader .getCustomer().getID());
	    	// For settlement customers the visit address is used; otherwise the invoice address is
	    	// used, falling back to the debtor's invoice address, and it may stay null.
	    	if (invoiceManualMaintenance.isSettlementActive()){
	    		creditInvoiceHeader.setAddress(customer.getVisitAddress());
	    	} else {
	            Address invAddress = customer.getInvoiceAddress();
	            if (invAddress == null) {
	                Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
	                pdCustomer.loadInfo(trans, debtor);
	                invAddress = debtor.getInvoiceAddress();
	            }
	                                   
	            if (invAddress != null) {
	                pdAddress.loadInfo(trans, invAddress);
	            }
	
	            creditInvoiceHeader.setAddress(invAddress);
	    	}
            
            // Reset specific information
            creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
            
            creditInvoiceHeader.setCashCollected(0);
            creditInvoiceHeader.setExternalPrintDate(null);
    
            // An empty billing info holding only the debtor ID is created, so that loadMinimalInfo
            // has an object to fill.
            if (creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
                creditInvoiceHeader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
            }
    
            pdCustomerBillingInfo.loadMinimalInfo(trans, creditInvoiceHeader.getDebtor().getCustomerBillingInfo());
    
            // -999 is the sentinel for "no parent" here; any other parent ID, including a real
            // parent or the header's own ID, marks the credit copy as added to a consolidated
            // invoice.
            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999) {
                // Mark the credit invoice as added to a consolidated invoice.
                creditInvoiceHeader.setAddtoConsolidatedInv(true);
            }
    		// When settlement is activated, this doesn't assign the special number -999 to the invoice
    		if (!invoiceManualMaintenance.isSettlementActive()){
    			// Without settlement the credit header is given invoice number -999 rather than
    			// keeping the number copied from the original; with settlement the copied number
    			// is left as is.
    			creditInvoiceHeader.setInvoiceNumber(-999);
            }
    
            // Save the credit invoice header and invoice lines in DB
            if (creditInvoiceHeader.getInvoiceLines() != null && creditInvoiceHeader.getInvoiceLines().size() != 0) {
                try {
                	creditInvoiceHeaderID =  (new InvoiceGenerator(getSession())).saveInvoiceHeader(
                            null, 
                            null, 
                            null, 
                            trans,
                            creditInvoiceHeader, 
                            "", 
                            false, 
                            false,
                            false,                            
                            true);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
                }
            }
            
            // Create the header if it was not saved above.
            if (creditInvoiceHeaderID == - 1 ) {
              creditInvoiceHeaderID = pdInvoiceHeader.create(trans, creditInvoiceHeader);              
            }
    		creditInvoiceHeader.setID(creditInvoiceHeaderID);
    		
    		boolean isCustomerHPL = AppServer.getInstance().getDatabaseCode() != null && AppServer.getInstance().getDatabaseCode().equals("HPL");
    		HashMap taxCodesPerCustomer = new HashMap();
    		HashMap taxDescrPerTaxGroupCode = new HashMap();
    		HashMap overAmountPerSpecialCharge = new HashMap();
            if (creditInvoiceHeader.getInvoiceLines() != null) {
    			
                Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                    
                	// Tax groups are looked up for the customer's country; found and missing
                	// results are both cached per code, so each "-" code is queried at most once
                	// per credit invoice.
                	if (isCustomerHPL){
    				   // For HPL, the credit lines use the tax group code prefixed with "-"
    				   // when such a tax group exists for the customer's country.
    					String newTaxGroupCode = null;
                    	// For line type 18 the line's own code is used as the tax group code, and
                    	// the line code and description are replaced; other lines keep their code
                    	// and only their tax group code is changed.
                    	if (invLine.getInvoiceLineType().getType() == 18){ 
                    		newTaxGroupCode = "-" + invLine.getCode();
    					} else if (invLine.getTaxGroup() != null && invLine.getTaxGroup().getCode() != null && !invLine.getTaxGroup().getCode().trim().equals("")){
    						newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
    					}

    					if (newTaxGroupCode != null){
    								boolean changeTaxCode = false;
    						Boolean isDefinedPerCustomer = (Boolean) taxCodesPerCustomer.get(newTaxGroupCode);
    						if (isDefinedPerCustomer != null){
    							if (isDefinedPerCustomer.booleanValue())
    								changeTaxCode = true;
    						} else {
    							TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, newTaxGroupCode, originalInvoiceHeader.getCustomer().getCountry().getID());
    							
    							taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
    							if (newTaxGroup != null)
    								taxDescrPerTaxGroupCode.put(newTaxGroupCode, newTaxGroup.getDescription());
    							if (newTaxGroup != null)
    								changeTaxCode = true;
    						}
    						if (changeTaxCode){
    							String newTaxGroupDescr = (String) taxDescrPerTaxGroupCode.get(newTaxGroupCode);
    							if (invLine.getInvoiceLineType().getType() == 18){ 
    								invLine.setCode(newTaxGroupCode);
    								if (newTaxGroupDescr != null)
    									invLine.setDescription(newTaxGroupDescr);
    							} else {
    								invLine.getTaxGroup().setCode(newTaxGroupCode);
    							}
    						}
    					}
    			   }
                    
                   // Get all SpecialCharge Lines, but save them last
                   if ( invLine.getInvoiceLineType().getID() == 16L) {
                	   continue;
                   }
                   invLine.setInvoiceHeader( creditInvoiceHeader);
                   if (invLine.getProcessingBusinessUnit() == null) {
                       invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                   }
                   
                   // The original ID is kept before create overwrites it, so the original line can
                   // be linked to its new credit line.
                   long origInvoiceLineID = invLine.getID();
                   invLine.setID(pdInvoiceLine.create(trans, invLine));
                   pdInvoiceLine.updateCreditInvoiceLine(trans, origInvoiceLineID, invLine.getID());
                   pdInvoiceLine.createCostCenterInvoiceLines(trans, invLine.getID(), invLine.getAllCostCenterInvoiceLines());
                   pdInvoiceLine.createCostCenterReport(trans, invLine.getID(), invLine.getAllCostCenterReportLines());
                   pdInvoiceLine.createInvoiceLineAddition(trans, invLine.getID(), invLine.getAllInvoiceLineAdditions());
                   pdInvoiceLine.createCostReportExtraInfo(trans, invLine.getID(), invLine.getAllCostReportExtraInfoLines());

                   // If a line that applied a tax or special charge was credited, then also credit the tax or special charge
                   if (isPartlyCredited && ! isCustomerHPL && 
         				(originalInvoiceHeader.getParentInvoiceHeaderID() == -999 
         	            || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())){
                	   invoiceManualMaintenance.updateTaxGroupLines(trans, invLine, true, true);
                	   pdInvoiceHeader.storeUS(trans, creditInvoiceHeader);
                   }
                   
                   if (invLine.getAllSpecialCharges() != null) {
                	   Iterator itSpecialCharge = invLine.getAllSpecialCharges().iterator();
   			
                	   while(itSpecialCharge.hasNext()) {	
   					
                		   SpecialCharge specialCharge = (SpecialCharge)itSpecialCharge.next();
                		   // Fixed-amount charges do not scale with line amounts, so only
                		   // percentage-based charges collect a base total.
                		   if (specialCharge.isFixedAmount()) continue;
   						
                		   // Sums line amounts per special charge code, e.g. two lines of 40.0 and
                		   // 60.0 under one code give a base of 100.0 for that charge.
                		   overAmountPerSpecialCharge.put(specialCharge.getCode(), 
                				   		(overAmountPerSpecialCharge.get(specialCharge.getCode()) != null ? 
                	    				 ((Double)overAmountPerSpecialCharge.get(specialCharge.getCode())).doubleValue() : 0)
                	    				+ invLine.getAmount());													
   					}   						
                   }                                                                   
                }

           		PricesPDHelper pdPrices = new PricesPDHelper();
                Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itSCInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itSCInvLines.next();
                    if (invLine.getInvoiceLineType().getID() != 16L){
                    	continue;
                    }
                    invLine.setInvoiceHeader(creditInvoiceHeader);
                    invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
    				// Get data for special charge invoice lines		
    				double amount = 0;	
    				if (overAmountPerSpecialCharge != null &&
    					overAmountPerSpecialCharge.get(invLine.getCode()) != null){
    					// Percentage of the collected base, rounded to the currency's invoice
    					// decimals: a base of 100.0 at 5% with 2 decimals gives 5.00.
    					amount = ABSUtil.round(((Double)overAmountPerSpecialCharge.get(invLine.getCode())).doubleValue()*
    										((InvoiceLineVarious)invLine).getPercentage()/100,
    										invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
    				} else {
                    	// With no collected base, no BDE module and a full credit, the amount is
                    	// the percentage applied to 1 (e.g. 5% gives 0.05), plus the line's own
                    	// amount only when the percentage is 0.
                    	if (!hasBDE && !isPartlyCredited) {
    						amount = ABSUtil.round(1 * ((InvoiceLineVarious)invLine).getPercentage()/100,
    											   invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals()) +
    								(((InvoiceLineVarious)invLine).getPercentage() == 0 ? invLine.getAmount() : 0);
    					} else {
    						// Keep the line's own amount, rounded
    						amount = ABSUtil.round(invLine.getAmount(), invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                    	}
                    }        
                    // The computed amount is only written to the line on a partial credit; on a
                    // full credit the line keeps the amount copied from the original.
                    if (isPartlyCredited) {
                    	invLine.setAmount(amount);
                    }
                    invLine.setID(pdInvoiceLine.create(trans, invLine));
                    
                    // If a line that applied a tax or special charge was credited, then also credit the tax or special charge
                    if (isPartlyCredited && ! isCustomerHPL	        					
                			&& (	originalInvoiceHeader.getParentInvoiceHeaderID() == -999 
                					|| originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()))
                	{
                        // Reload the special charges of the customer.
                    	creditInvoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, creditInvoiceHeader.getCustomer().getID()));
             	   
 				   		ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(
 						   trans, creditInvoiceHeader.getCustomer(), 10, 
								invLine.getInvoiceHeader().getEndDate(), true);

                	   invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, creditInvoiceHeader, true, true, specialChargePriceLists);
                	   pdInvoiceHeader.storeUS(trans, creditInvoiceHeader);
                	}
                }
                
                // Header totals are recomputed once, after every line has been created and
                // adjusted.
                if (isPartlyCredited && ! isCustomerHPL	){
            	   pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, creditInvoiceHeader, true, false, true, false);
                }
            }
        }
        // Credited flag: 2 when the cut-off is restored, 1 otherwise, and 3 for a partial credit,
        // which overrides both.
        if (restoreCutOff) {
            originalInvoiceHeader.setCredited(2);
        } else {
            originalInvoiceHeader.setCredited(1);
        }
        if (isPartlyCredited) originalInvoiceHeader.setCredited(3);
        
        // Set the 'Credited' flag on the original invoice header
        pdInvoiceHeader.updateCredited(trans, originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        return creditInvoiceHeaderID;
    }


    
    public void applyCash(Transaction trans, List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
    	applyCash(trans, debits, parentTransactionID, difference, discount, null);
	}
}
