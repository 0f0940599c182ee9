package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;

public class InvoiceManualMaintenance extends MethodObject {
    private IPDTaxGroup pdTaxGroup;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDStates pdStates;

    protected IPDInvoiceHeader pdInvoiceHeader;

    protected IPDCityCounty pdCityCounty;
    private Session session;  
    private Country taxableCountry;
    protected boolean hasContractPO;
    private ArrayList suppressPerTaxGroup;
    protected boolean zeroLines;
    private int roundTotalAmntInvoice;
    
    /**
     * Rebuilds the cost center records of a tax line. A new line gets records built from its own
     * amount and quantity. An existing line has the old center's records replaced, then the new
     * center's records dropped if present and recreated.
     */
    protected void createOrUpdateCostCenterInfoForTaxLines(Transaction trans, CostCenter newCostCenter, InvoiceLineVarious taxInvoiceLine, boolean justCreated, CostCenter oldCostCenter) throws ServerArchipelException {
		if( justCreated ) {
			createCostCenterRecords(trans, taxInvoiceLine, true, newCostCenter, taxInvoiceLine.getAmount(), taxInvoiceLine.getBilledQty());
		}else{
			//the tax line already existed, replace its cost center records
			if( oldCostCenter != null ) {
				pdInvoiceLine.deleteCostCenterInfo(trans, taxInvoiceLine.getID(), oldCostCenter.getID());
				createCostCenterRecordsForTaxLines(trans, oldCostCenter, taxInvoiceLine);
			}
			CostCenterInvoiceLine costCenterInvoiceLine = pdInvoiceLine.getCostCenterInvoiceLine(trans, taxInvoiceLine.getID(), newCostCenter.getID());
			if( costCenterInvoiceLine != null ){
				pdInvoiceLine.deleteCostCenterInfo(trans, taxInvoiceLine.getID(), newCostCenter.getID());
			}
			createCostCenterRecordsForTaxLines(trans, newCostCenter, taxInvoiceLine);
		}
    }

    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate) throws ServerArchipelException {
		updateTaxGroupLines(trans,  invoiceLine, alsoCreate, alsoUpdate, null);
    }

    public void updateTaxGroupLines(Transaction trans, InvoiceLine invoiceLine, boolean alsoCreate, boolean alsoUpdate, CostCenter oldCostCenter) throws ServerArchipelException {
		// Does nothing unless the plant defines a tax invoice line type. This must be checked
		// before any tax line is built.
		if( !isTaxInvoiceLineTypeDefinedForPlant(trans) ) return;
	
		refreshTaxableCountry(trans);
	
		// Tax lines are kept only for a taxable customer, a line with a tax group, a known taxable
		// country and an extended line.
		if( invoiceLine.getInvoiceHeader().getCustomer().isTaxable() && invoiceLine.getTaxGroup() != null && taxableCountry != null && invoiceLine.isExtend() ) {
			InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
			Customer customer = invoiceHeader.getCustomer();
			int lineNumber = 0;
		
			String taxGroupCode = null;
			if( invoiceLine.getTaxGroup() != null ) taxGroupCode = invoiceLine.getTaxGroup().getCode();
			TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, customer.getCountry().getID());
		
			int taxType = invoiceLine.getTaxType();
			// The US path passes this header-wide base to the city and county lines. The state
			// line and the EU line use the group-specific base.
			double overAmount = pdInvoiceLine.getAmountForTax(trans, invoiceHeader.getID(), taxType, taxGroupCode);
		
			boolean justCreated = false;
			if( isTaxDefinitionUS() ) {
				States states = invoiceHeader.getInvoiceHeaderUS().getTaxStates();
				// Without tax states on the US header, no state, city or county tax line is
				// touched.
				if( states == null ) return;
				pdStates.loadInfo(trans, states);
			
				double overAmountForStates = 0.0;
				if( taxGroup != null ) {
					overAmountForStates = pdInvoiceLine.getAmountForStatesForTaxUS(trans, invoiceHeader.getID(), taxType, taxGroup.getID(), states.getID());
				}

				boolean splitOnInvoice = states.isSplitTaxOnInvoice();
			
				boolean isSuppressStateTax = false;
				if( taxGroup != null && suppressPerTaxGroup != null && suppressPerTaxGroup.size() > 0)
					isSuppressStateTax = suppressPerTaxGroup.contains(taxGroup);
			
				InvoiceLineVarious taxGroupInvoiceLineStates = getTaxInvoiceLine(trans, states.getCode(), taxType, invoiceHeader.getID());
			
				// When the tax line for the state already exists, its line number
				// is reused for the city and county lines

				lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);				

				if( taxGroupInvoiceLineStates != null ) {
					taxGroupInvoiceLineStates.setInvoiceHeader( invoiceHeader );

					// City and county lines share the state line's number, so this must be set
					// before updateCityCountyInvoiceLine runs.
					lineNumber = taxGroupInvoiceLineStates.getLineNumber();

					if( alsoUpdate ) {
						long updatedTaxInvLineID = pdInvoiceLine.updateAmountForStatesTaxInvoiceLine(trans, taxGroupInvoiceLineStates, overAmountForStates, roundTotalAmntInvoice);
						// A returned ID of -1 means the existing line was not kept. Clearing the
						// reference skips the cost center update that follows.
						if( updatedTaxInvLineID == -1 )
							taxGroupInvoiceLineStates = null;
					}else if( isSuppressStateTax ){
						pdInvoiceLine.remove(trans,taxGroupInvoiceLineStates.getID());
						taxGroupInvoiceLineStates = null;
					}

				}else if( alsoCreate ) {

					double percentage = states.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate() );
					// A zero-amount state line is created only when zeroLines is set. The EU
					// branch has no such option.
					if( overAmountForStates != 0 || zeroLines ) {

						taxGroupInvoiceLineStates = new InvoiceLineVarious();
						taxGroupInvoiceLineStates.fillDefaultValuesTaxGroup();
						taxGroupInvoiceLineStates.setInvoiceHeader(invoiceHeader);
						taxGroupInvoiceLineStates.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
						taxGroupInvoiceLineStates.setCode(states.getCode());
						taxGroupInvoiceLineStates.setDescription(states.getCode() + " " + getUSTaxLineDescription(taxType));
						taxGroupInvoiceLineStates.setPercentage((isSuppressStateTax ? 0 : percentage));
						// A suppressed state tax still gets a line if it is created, but with a
						// zero percentage and a zero amount. Example: a base of 200 at 6 percent
						// gives 12, or 0 when suppressed.
						double notRoundedAmt = overAmountForStates * (isSuppressStateTax ? 0 : percentage/100);
						// Rounding mode 3 rounds the tax amount to whole units. Any other mode
						// rounds to the currency's invoice decimals. Example: 12.345 becomes 12
						// under mode 3, and 12.35 with two decimals.
						taxGroupInvoiceLineStates.setAmount( roundTotalAmntInvoice == 3 ? ABSUtil.round(notRoundedAmt, 0) : ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) );
						taxGroupInvoiceLineStates.setTurnoverGroup(null);
						taxGroupInvoiceLineStates.setLineNumber(lineNumber);
						taxGroupInvoiceLineStates.setTaxType(taxType);
						taxGroupInvoiceLineStates.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
						taxGroupInvoiceLineStates.setOverAmount(overAmountForStates);
						pdInvoiceLine.createInfo(trans, taxGroupInvoiceLineStates);
						justCreated = true;
					}

				}
			
				CostCenter costCenter = null;
				// Cost center records are copied onto tax lines only when settlement is inactive
				// and the source line is a various line with a cost center.
				if( !isSettlementActive() && invoiceLine instanceof InvoiceLineVarious && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null ) {
					costCenter = ((InvoiceLineVarious)invoiceLine).getCostCenter();
				}
			
				if( taxGroupInvoiceLineStates != null && (costCenter != null || oldCostCenter != null) ) {
					createOrUpdateCostCenterInfoForTaxLines(trans, costCenter, taxGroupInvoiceLineStates, justCreated, oldCostCenter);
				}
			
				if( invoiceHeader.getInvoiceHeaderUS() != null ) {
					if( invoiceHeader.getInvoiceHeaderUS().getTaxCity() != null ) {
						pdCityCounty.loadInfo(trans,invoiceHeader.getInvoiceHeaderUS().getTaxCity());
					}

					// A missing tax group is passed as TaxGroup(-1), so the callee never receives
					// null.
					updateCityCountyInvoiceLine(trans, invoiceHeader.getInvoiceHeaderUS().getTaxCity(), customer, taxType, (taxGroup != null ? taxGroup : new TaxGroup(-1)), invoiceHeader, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber, overAmount, costCenter, oldCostCenter);
				}
			
				if( invoiceHeader.getInvoiceHeaderUS() != null ) {
					if( invoiceHeader.getInvoiceHeaderUS().getTaxCounty() != null ) {
						pdCityCounty.loadInfo(trans,invoiceHeader.getInvoiceHeaderUS().getTaxCounty());
					}

					updateCityCountyInvoiceLine(trans, invoiceHeader.getInvoiceHeaderUS().getTaxCounty(), customer, taxType, (taxGroup != null ? taxGroup : new TaxGroup(-1)), invoiceHeader, alsoUpdate, alsoCreate, splitOnInvoice, lineNumber, overAmount, costCenter, oldCostCenter);
				}
			}else{
			
				double overAmountForStates = 0.0;
				if( taxGroup != null ) {
					overAmountForStates = pdInvoiceLine.getAmountForStatesForTaxEU(trans, invoiceHeader.getID(), taxGroup.getCode());
				}
				// For Belgian debtors the taxable amount is reduced by the credit limit percentage
                if( invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getCountry() != null ) {
                    String countryCode = invoiceHeader.getDebtor().getCountry().getCode();
                    if( "BE".equals(countryCode) ) {
                        if( invoiceHeader.getCreditLimitPerc() != 0 ) {
                            // Reduces the taxable base by the header's credit limit percentage,
                            // then adds the reduced base to the header's total excluding VAT.
                            // Example: a base of 1000 at 5 percent becomes 950, and 950 is added
                            // to the total. Only the header object in memory is changed here.
                            overAmountForStates = overAmountForStates - invoiceHeader.getCreditLimitPerc()*overAmountForStates/100;
                            invoiceHeader.setTotalAmountExclVAT( (invoiceHeader.getTotalAmountExclVAT() + overAmountForStates) );
                        }
                    }
                }
                InvoiceLineVarious taxGroupInvoiceLine = null;

                // The existing EU tax line is looked up by group code with tax type 0, whatever
                // the line's own tax type is.
                taxGroupInvoiceLine = ( taxGroup != null ? getTaxInvoiceLine(trans, taxGroup.getCode(), 0, invoiceHeader.getID()) : null);
                if( taxGroupInvoiceLine != null ) {
                    taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
                    if( alsoUpdate ) {
                        long updatedTaxInvLineID = updateTaxInvoiceLine(trans, taxGroupInvoiceLine, taxGroup.getCode(), taxType, roundTotalAmntInvoice);
                        if( updatedTaxInvLineID == -1 )
                            taxGroupInvoiceLine = null;
                    }
                }else{
                    if( alsoCreate ) {
                        // Loads the credited invoice when its date is missing, so the rate is
                        // taken at the credited invoice's date rather than this invoice's date.
                        if( invoiceHeader.getCreditedInvoiceHeader() != null && invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() == null ) {
                            pdInvoiceHeader.loadMinInfo(trans, invoiceHeader.getCreditedInvoiceHeader());
                        }
                        double percentage = ( taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getCreditedInvoiceHeader() != null ? invoiceHeader.getCreditedInvoiceHeader().getInvoiceDate() : invoiceHeader.getInvoiceDate()) : 0.0 );
                        // An EU tax line is created only when both the rate and the base are
                        // non-zero.
                        if( percentage != 0 && overAmountForStates != 0 ) {
                            taxGroupInvoiceLine = new InvoiceLineVarious();
                            taxGroupInvoiceLine.fillDefaultValuesTaxGroup();
                            taxGroupInvoiceLine.setInvoiceHeader(invoiceHeader);
                            taxGroupInvoiceLine.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
                            taxGroupInvoiceLine.setCode(taxGroup.getCode());
                            taxGroupInvoiceLine.setDescription(taxGroup.getDescription());
                            double notRoundedAmt = overAmountForStates * percentage/100;
                            taxGroupInvoiceLine.setOverAmount(overAmountForStates);
                            taxGroupInvoiceLine.setAmount(roundTotalAmntInvoice == 3 ? ABSUtil.round(notRoundedAmt, 0) : ABSUtil.round(notRoundedAmt, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                            taxGroupInvoiceLine.setTurnoverGroup(null);
                            taxGroupInvoiceLine.setPercentage(percentage);
                            lineNumber = getNextLineNumber(trans, invoiceHeader.getID(), 18);
                            taxGroupInvoiceLine.setLineNumber(lineNumber);
                            taxGroupInvoiceLine.setTaxType(taxType);

                            // EU tax lines take the session's business unit, while US state lines
                            // take the invoice's business unit.
                            taxGroupInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
                            pdInvoiceLine.createInfo(trans, taxGroupInvoiceLine);
                            justCreated = true;
                        }
                    }
                }
            
                // Only line types 15 and 16 reach the cast. The cost center is required before any
                // tax line cost center work.
                if( taxGroupInvoiceLine != null  && !isSettlementActive() && (invoiceLine.getInvoiceLineType().getType() == 15 || invoiceLine.getInvoiceLineType().getType() == 16) && ((InvoiceLineVarious)invoiceLine).getCostCenter() != null ) {
                    createOrUpdateCostCenterInfoForTaxLines(trans, ((InvoiceLineVarious)invoiceLine).getCostCenter(), taxGroupInvoiceLine, justCreated, oldCostCenter);
                }
            }
        }
    }

    public InvoiceLineProduct addManualInvoiceLineProduct(Transaction trans, InvoiceLineProduct invoiceLineProduct, boolean updateForMinimumInvoiceAmount, boolean updateTaxLines) throws Exception {
        int type = invoiceLineProduct.getInvoiceLineType().getType();

        int invoiceLineNumber = getNextLineNumber(trans, invoiceLineProduct.getInvoiceHeader().getID(), type );
        invoiceLineProduct.setLineNumber(invoiceLineNumber);

        // Chooses how the line is filled from its line type number. Types with no branch here are
        // stored as given.
        if( type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11 || type == 26 || type == 30 ) {
            fillManualPSFMInvoiceLineInfo(trans, invoiceLineProduct);
        }else if( type == 3 || type == 4 ) {
            fillManualWEIGHTInvoiceLineInfo(trans, invoiceLineProduct);
        }else if( type == 19 ) {
            fillRelatedTaxGroup(trans, invoiceLineProduct, -1);
        }

        // Purchase order lookup is skipped for line type IDs 18 and 14. Note that this compares
        // IDs, while the branch above compares type numbers.
        if( hasContractPO && invoiceLineProduct.getInvoiceLineType().getID() != 18 && invoiceLineProduct.getInvoiceLineType().getID() != 14 ) {
            getPurchaseOrder(trans, invoiceLineProduct);
        }

        // The line must be created first, because the cost center and tax updates below need its
        // generated ID.
        long id = pdInvoiceLine.create(trans, invoiceLineProduct);
        invoiceLineProduct.setID(id);

        if( !isSettlementActive() && invoiceLineProduct.getCostCenter() != null ) {
            createCostCenterRecords(trans, invoiceLineProduct);
        }

        if( updateTaxLines ) {
            // Passes updateTaxLines as alsoUpdate, so here it is always true.
            updateTaxGroupLines(trans, invoiceLineProduct, true, updateTaxLines);
        }

        return invoiceLineProduct;
    }

    public InvoiceLineVarious addManualInvoiceLineVarious(Transaction trans, InvoiceLineVarious invoiceLineVarious, boolean updateForMinimumInvoiceAmount, boolean updateTaxLines) throws Exception {
        int type = invoiceLineVarious.getInvoiceLineType().getType();

        int invoiceLineNumber = getNextLineNumber(trans, invoiceLineVarious.getInvoiceHeader().getID(), type );
        invoiceLineVarious.setLineNumber(invoiceLineNumber);
        // Various lines are stored with a single-space code.
        invoiceLineVarious.setCode(" ");
        invoiceLineVarious.setSubjectToMinimum(invoiceLineVarious.getInvoiceLineType().isIncludeInMinimumCalc() );
        invoiceLineVarious.setExtend(true);
        invoiceLineVarious.setAdjustmentPermitted(true);

        Customer customer = invoiceLineVarious.getInvoiceHeader().getCustomer();
        if( type == 15 && isTaxDefinitionUS() && customer.getStates() != null ) {
            ArrayList statesTaxGroups = pdTaxGroup.loadStatesTaxGroups(trans, customer.getStates().getID(), invoiceLineVarious.getInvoiceLineType().getID());
            // For US type 15 lines, a tax group that is not allowed for the customer's state is
            // cleared before the line is saved.
            if( !statesTaxGroups.contains(invoiceLineVarious.getTaxGroup()) ) {
                invoiceLineVarious.setTaxGroup(null);
            }
        }

        long id = pdInvoiceLine.create(trans, invoiceLineVarious);
        invoiceLineVarious.setID(id);

        if( !isSettlementActive() && invoiceLineVarious.getCostCenter() != null ) {
            createCostCenterRecords(trans, invoiceLineVarious);
        }

        if( updateTaxLines ) {
            updateTaxGroupLines(trans, invoiceLineVarious, true, updateTaxLines);
        }

        return invoiceLineVarious;
    }

    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException {
        createCostCenterRecords(trans, invoiceLine, true, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
    }

    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine, boolean deleteRecordsFirst) throws ServerArchipelException {
        createCostCenterRecords(trans, invoiceLine, deleteRecordsFirst, invoiceLine.getCostCenter(), invoiceLine.getAmount(), invoiceLine.getBilledQty());
    }

    /**
     * Writes one cost center report row and one cost center line row, both with the given amount
     * and quantity. The week is taken from the header's end date, or from the invoice date when
     * the end date is null.
     */
    public void createCostCenterRecords(Transaction trans, InvoiceLine invoiceLine, boolean deleteRecordsFirst, CostCenter costCenter, double amount, double quantity) throws ServerArchipelException {
        if( deleteRecordsFirst ) {
            pdInvoiceLine.deleteCostCenterInfo(trans, invoiceLine.getID());
        }

        Date endDate = invoiceLine.getInvoiceHeader().getEndDate();
        if( endDate == null ) {
            endDate = invoiceLine.getInvoiceHeader().getInvoiceDate();
        }

        CostCenterReport ccr = new CostCenterReport();
        ccr.setAmount(amount);
        ccr.setQuantity(quantity);
        ccr.setCostCenter(costCenter);
        ccr.setYear(ABSUtil.getYearNumberOfWeek(endDate));
        ccr.setWeek(ABSUtil.getWeekNumber(endDate));

        ArrayList allCCRLines = new ArrayList();
        allCCRLines.add(ccr);
        pdInvoiceLine.createCostCenterReport(trans, invoiceLine.getID(), allCCRLines);

        CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
        ccil.setAmount(amount);
        ccil.setQuantity(quantity);
        ccil.setCostCenter(costCenter);

        ArrayList allCCILines = new ArrayList();
        allCCILines.add(ccil);
        pdInvoiceLine.createCostCenterInvoiceLines(trans, invoiceLine.getID(), allCCILines);
    }

    public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spCHarges = getSeqSpecialCharges(trans);
        return (spCHarges != null);
    }

    public boolean isTaxInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spTaxes = getSeqTaxes(trans);
        return (spTaxes != null);
    }

    public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant(Transaction trans) throws ServerArchipelException {
        Integer spMinAmnt = getSeqMinimumAmount(trans);
        return (spMinAmnt != null);
    }

    public ArrayList getInvoiceLineCodeAndDescription(Transaction trans, int type, long itemID, long plpcID, long customerID) throws ServerArchipelException {
        Language plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
        long plantLanguageID = plantLanguage.getID();
        long customerLanguageID = -1;
        try {
            // If the customer language lookup fails, the error is only logged and -1 is used as
            // the language ID.
            customerLanguageID = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "LANGUAGE_ID", Long.valueOf(customerID));
        }catch (Exception ex) {
           ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return pdInvoiceLine.getInvoiceLineCodeAndDescription(trans, type, itemID, plpcID, customerLanguageID, plantLanguageID);
    }

    /**
     * Returns the stored group for the code and country, or else an unsaved group that holds only
     * the code.
     */
    protected TaxGroup getTaxGroupForCode(Transaction trans, String taxGroupCode, long countryID) throws ServerArchipelException {
        TaxGroup taxGroup = new TaxGroup();
        taxGroup.setCode(taxGroupCode);

        TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
        if( foundTaxGroup != null )
            return foundTaxGroup;

        return taxGroup;
    }

    /**
     * Same as above, but uses its own transaction and always releases it. On error the exception
     * is handled and the code-only group is returned.
     */
    protected TaxGroup getTaxGroupForCode(String taxGroupCode, long countryID) throws ServerArchipelException {
        Transaction trans = null;

        TaxGroup taxGroup = new TaxGroup();
        taxGroup.setCode(taxGroupCode);

        try {
            trans = TransactionManager.getInstance().getTransaction(session);

            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroupCode, countryID);
            if( foundTaxGroup != null )
                return foundTaxGroup;

            return taxGroup;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }

        return taxGroup;
    }
}
