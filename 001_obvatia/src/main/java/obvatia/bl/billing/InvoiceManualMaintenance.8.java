package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceManualMaintenance extends MethodObject
{
	private IPDTaxGroup                pdTaxGroup;
	private IPDInvoiceLineType         pdInvoiceLineType;
	private IPDPlantInvoiceLineType    pdPlantInvoiceLineType;
	private IPDCountry                 pdCountry;
	protected IPDTaxDefinition         pdTaxDefinition;
	protected IPDPurchaseOrderHeader   pdPurchaseOrderHeader;
	private Session                    session;
	
	private InvoiceLineType invoiceLineTypeSC = null;
	private InvoiceLineType invoiceLineTypeTAX = null;
	private InvoiceLineType invoiceLineTypeMIN = null;
	
	private Integer  seqSpecialCharges = null;
	private boolean  seqSpecialChargesRead = false;
	private Integer  seqMinimumAmount = null;
	private boolean  seqMinimumAmountRead = false;
	private Integer  seqTaxes = null;
	private boolean  seqTaxesRead = false;
	
	private Country taxCountry = null;
	private boolean taxCountryRead = false;
	
	private ArrayList suppressPerTaxGroup;
	
	/**
	 * Returns the first line matching both type and code, together with its position in the list,
	 * or null if none matches. A taxType of zero or less matches any tax type. Lines with a null
	 * type or code throw a NullPointerException.
	 */
	protected InvLineAndIndex getInvoiceLineOfTypeAndCode(ArrayList invoiceLines, InvoiceLineType invoiceLineType, String invoiceLineCode, int taxType)
	{
		Iterator it = invoiceLines.iterator();
		InvoiceLine crtInvoiceLine;
		int indexOfLine = 0;
		while(it.hasNext())
		{
			crtInvoiceLine = (InvoiceLine) it.next();;
			if(crtInvoiceLine.getInvoiceLineType().equals(invoiceLineType) &&
			   crtInvoiceLine.getCode().equals(invoiceLineCode) &&
			   (taxType <= 0 || taxType == crtInvoiceLine.getTaxType()))
			{
				return new InvLineAndIndex(this, crtInvoiceLine, indexOfLine);
			}
			indexOfLine++;
		}
		return null;
	}
	
	protected void updateVirtualSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLineSpecialCharge, SpecialCharge specialCharge, GenericSpecialChargePrice currentPrice)
	{
		InvoiceHeader invoiceHeader = invoiceLineSpecialCharge.getInvoiceHeader();
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		double overAmount = 0;
		double overAdjustmentAmount = 0;
		ReasonCode lastAdjReasonCode = null;
		
		InvoiceLine invLine;
		SpecialCharge crtSpecialCharge;
		Iterator itSpecialChargeCodes, itAllInvoiceLines = invoiceHeader.getInvoiceLines().iterator();
		// This sums every extendable line on the header that carries this special charge code.
		// Lines without an adjustment reason count their plain amount toward the adjustment total.
		// The reason kept is the one from the last adjusted line met.
		while(itAllInvoiceLines.hasNext())
		{
			invLine = (InvoiceLine) itAllInvoiceLines.next();
			ArrayList allSpecialChargesOfInvLine = invLine.getAllSpecialCharges();

			if(invLine.isExtend() && allSpecialChargesOfInvLine != null && allSpecialChargesOfInvLine.size() > 0)
			{
				boolean foundCode = false;
				itSpecialChargeCodes = allSpecialChargesOfInvLine.iterator();
				while (!foundCode && itSpecialChargeCodes.hasNext())
				{
					crtSpecialCharge = (SpecialCharge)itSpecialChargeCodes.next();
					if (crtSpecialCharge.getCode().equals(specialCharge.getCode()))
					{
						foundCode = true;
					}
				}
				
				if(foundCode)
				{
					overAmount += invLine.getAmount();
					if(invLine.getAdjustmentReason() != null)
					{
						lastAdjReasonCode = invLine.getAdjustmentReason();
						overAdjustmentAmount += invLine.getAdjustmentAmount();
					}
					else
					{
						overAdjustmentAmount += invLine.getAmount();
					}
				}
			}
		}

		// A price passed in overrides the special charge's own percentage for the invoice date.
		double percentage = currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getInvoiceDate());
		// Example: over-amount 1234.50 at 3% with 2 decimals gives 37.04.
		double amountOfSCLine = ABSUtil.round(overAmount * percentage / 100, decimals);
		double amountAndAdjOfSCLine = ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals);

		invoiceLineSpecialCharge.setOverAmount(overAdjustmentAmount);
		
		// -999.0 marks a minimum or maximum that does not apply
		if(amountOfSCLine != 0)
		{
			double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : ((specialCharge.isHasMinim()) ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : ((specialCharge.isHasMaxim()) ? specialCharge.getMaximumAmount() : -999.0);
			
			// A minimum or maximum is applied only when the base over-amount is positive. The
			// maximum is applied only when it exceeds the minimum, so an inverted pair keeps the
			// minimum. For example, 1000 at 2% with a 25 minimum gives 25.
			if( (amountOfSCLine) < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0)
			{
				amountOfSCLine = spcMinAmount;
			}
			if( (amountOfSCLine) > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0)
			{
				amountOfSCLine = spcMaxAmount;
			}
			invoiceLineSpecialCharge.setAmount(ABSUtil.round(amountOfSCLine, decimals));
		}
		else
		{
			invoiceLineSpecialCharge.setAmount(0);
		}

		// The special charge line gets an adjustment only if at least one contributing line was
		// adjusted. The same min/max clamping is applied to the adjusted total.
		if(lastAdjReasonCode != null)  // created as adjustment
		{
			double spcMinAmount = currentPrice != null && currentPrice.getMinimumAmount() != -999.0 ? currentPrice.getMinimumAmount() : ((specialCharge.isHasMinim()) ? specialCharge.getMinimumAmount() : -999.0);
			double spcMaxAmount = currentPrice != null && currentPrice.getMaximumAmount() != -999.0 ? currentPrice.getMaximumAmount() : ((specialCharge.isHasMaxim()) ? specialCharge.getMaximumAmount() : -999.0);
			
			if( amountAndAdjOfSCLine < spcMinAmount && overAmount > 0 && spcMinAmount != -999.0)
			{
				amountAndAdjOfSCLine = spcMinAmount;
			}
			if( amountAndAdjOfSCLine > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount && spcMaxAmount != -999.0)
			{
				amountAndAdjOfSCLine = spcMaxAmount;
			}
			invoiceLineSpecialCharge.setAdjustmentAmount( ABSUtil.round(amountAndAdjOfSCLine, decimals) );
			invoiceLineSpecialCharge.setAdjustmentReason(lastAdjReasonCode);
		}
		else
		{
			invoiceLineSpecialCharge.setAdjustmentAmount( 0 );
			invoiceLineSpecialCharge.setAdjustmentReason(null);
		}
		
		// A line still pending insert keeps 'I' so that it is not turned into an update of a row
		// that does not exist yet.
		if(invoiceLineSpecialCharge.getDbFlag() != 'I')
		{
			invoiceLineSpecialCharge.setDbFlag('U');
		}
	}
	
	/**
	 * The amount is reset to 0 after filling, so the new line carries no amount until it is
	 * recomputed by the update.
	 */
	protected InvoiceLineVarious createVirtualSpecialChargeInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, SpecialCharge specialCharge, InvoiceLine changedInvoiceLine, GenericSpecialChargePrice currentPrice) throws ServerArchipelException
	{
		InvoiceLineVarious invoiceLineSpecialCharge = new InvoiceLineVarious();

		fillManualSpecialChargeInvoiceLineInfo(trans, invoiceLineSpecialCharge, specialCharge, invoiceHeader, Double.valueOf(changedInvoiceLine.getAmount()), Double.valueOf(changedInvoiceLine.getAdjustmentAmount()), changedInvoiceLine.getAdjustmentReason(), currentPrice);
		invoiceLineSpecialCharge.setAmount(0);
		fillRelatedTaxGroup(invoiceLineSpecialCharge, specialCharge.getID());
		invoiceLineSpecialCharge.setDbFlag('I');
		
		return invoiceLineSpecialCharge;
	}
	
	/**
	 * Only the adjustment amount is computed here; amount starts at 0. With an adjustment reason,
	 * the over-amount is replaced by the adjusted base.
	 */
	public InvoiceLineVarious createVirtualTaxInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, String code, String description, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage, int taxType) throws ServerArchipelException
	{
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		InvoiceLineVarious invoiceLineTax = new InvoiceLineVarious();
		invoiceLineTax.fillDefaultValuesTaxGroup();
		invoiceLineTax.setInvoiceHeader(invoiceHeader);
		invoiceLineTax.setInvoiceLineType(getInvoiceLineTypeTAX(trans));
		invoiceLineTax.setCode(code);
		invoiceLineTax.setDescription(description);
		invoiceLineTax.setOverAmount(overAmount);
		invoiceLineTax.setAmount(0);
		if(adjReasonCode != null)
		{
			invoiceLineTax.setOverAmount(overAdjustmentAmount);
			invoiceLineTax.setAdjustmentAmount(ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals));
			invoiceLineTax.setAdjustmentReason(adjReasonCode);
		}
		invoiceLineTax.setTurnoverGroup(null);
		invoiceLineTax.setPercentage(percentage);
		invoiceLineTax.setTaxType(taxType);
		invoiceLineTax.setDbFlag('I');
		invoiceLineTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		
		return invoiceLineTax;
	}
	
	/**
	 * Without an adjustment reason, any earlier adjustment is cleared and the over-amount falls
	 * back to the unadjusted base.
	 */
	protected void updateVirtualTaxInvoiceLine(InvoiceLineVarious invoiceLineTax, double overAmount, double overAdjustmentAmount, ReasonCode adjReasonCode, double percentage)
	{
		int decimals = invoiceLineTax.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		invoiceLineTax.setAmount(ABSUtil.round(overAmount * percentage / 100, decimals));
		invoiceLineTax.setPercentage(percentage);
		if(adjReasonCode != null)
		{
			invoiceLineTax.setOverAmount(overAdjustmentAmount);
			invoiceLineTax.setAdjustmentAmount(ABSUtil.round(overAdjustmentAmount * percentage / 100, decimals));
			invoiceLineTax.setAdjustmentReason(adjReasonCode);
		}
		else
		{
			invoiceLineTax.setOverAmount(overAmount);
			invoiceLineTax.setAdjustmentAmount(0);
			invoiceLineTax.setAdjustmentReason(null);
		}
		
		if(invoiceLineTax.getDbFlag() != 'I')
		{
			invoiceLineTax.setDbFlag('U');
		}
	}
	
	private InvoiceLineVarious createVirtualMinAmountInvoiceLine(Transaction trans, InvoiceHeader invoiceHeader, double minInvoiceAmountPerCustomer, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason) throws ServerArchipelException
	{
		InvoiceLineVarious invoiceLineSubjectToMinimum = new InvoiceLineVarious();
		invoiceLineSubjectToMinimum.fillDefaultValuesMinInvoiceAmount();
		invoiceLineSubjectToMinimum.setInvoiceHeader(invoiceHeader);
		invoiceLineSubjectToMinimum.setAmount(0);
		if(adjReason != null)
		{
			invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
			// The shortfall is never negative. For example, a minimum of 50 against 42 adjusted
			// gives 8, and against 60 gives 0.
			invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));	
		}
		invoiceLineSubjectToMinimum.setInvoiceLineType(getInvoiceLineTypeMIN(trans));
		invoiceLineSubjectToMinimum.setDbFlag('I');
		
		return invoiceLineSubjectToMinimum;
	}
	
	private void updateVirtualMinAmountInvoiceLine(InvoiceLineVarious invoiceLineSubjectToMinimum, double minInvoiceAmountPerCustomer, double invoiceAmountsSubjectToMinimum, double invoiceAmountsAndAdjSubjectToMinimum, ReasonCode adjReason)
	{
		double difference = minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum;
		if(difference < 0)
		{
			difference = 0;
		}
		
		// The line is touched only when there is a shortfall or it already carries a value. This
		// leaves an all-zero line unflagged rather than marking it 'U'.
		if(difference != 0f || invoiceLineSubjectToMinimum.getAdjustmentAmount() != 0f || invoiceLineSubjectToMinimum.getAmount() != 0f)
		{
			if(adjReason != null)
			{
				invoiceLineSubjectToMinimum.setAdjustmentReason(adjReason);
				invoiceLineSubjectToMinimum.setAdjustmentAmount(Math.max(minInvoiceAmountPerCustomer - invoiceAmountsAndAdjSubjectToMinimum, 0));
			}
			else
			{
				invoiceLineSubjectToMinimum.setAdjustmentReason(null);
				invoiceLineSubjectToMinimum.setAdjustmentAmount(0);
			}
			
			if(invoiceLineSubjectToMinimum.getDbFlag() != 'I')
			{
				invoiceLineSubjectToMinimum.setDbFlag('U');
			}
		}
	}
	
    /**
     * On failure the error goes to the handler and null is returned. The transaction is always
     * released, even if it was never obtained.
     */
    public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            return getSpecialChargeCollection(trans, invoiceLine);
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        
        return null;
    }
    
    /**
     * If an exception reaches the handler, the line is returned as it stood.
     */
    public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException
    {
        Transaction trans = null;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(session);
            
            return fillVirtualInvoiceLineManual(trans, invLine);
        }
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        }
    	finally 
    	{
    		if (trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    	}
    	
		return invLine;
    }
	
	public InvoiceLine fillVirtualInvoiceLineManual(Transaction trans, InvoiceLine invLine) throws ServerArchipelException
	{
		// Product lines of types 1, 2, 5, 7, 9 and 11 get the PSFM fill, and types 3 and 4 get the
		// weight fill. Any other product type gets only its special charges. Every line that is
		// not a product is assumed to be InvoiceLineVarious.
		int type = invLine.getInvoiceLineType().getType();
		if(invLine instanceof InvoiceLineProduct)
		{
			if(type == 1 || type == 2 || type == 5 || type == 7 || type == 9 || type == 11)
			{
				fillManualPSFMInvoiceLineInfo(trans, (InvoiceLineProduct) invLine);
			}
			else if(type == 3 || type == 4)
			{
				fillManualWEIGHTInvoiceLineInfo(trans, (InvoiceLineProduct) invLine);
			}
		}
		else
		{
			((InvoiceLineVarious)invLine).setCode(" ");
			((InvoiceLineVarious)invLine).setSubjectToMinimum(false);
			((InvoiceLineVarious)invLine).setExtend(true);
			((InvoiceLineVarious)invLine).setAdjustmentPermitted(true);
            // The header's business unit is preferred; the session's current unit is used only
            // when the header or its unit is missing.
            if(invLine.getInvoiceHeader() != null && invLine.getInvoiceHeader().getInvoiceBusinessUnit() != null)
            {
                invLine.setProcessingBusinessUnit(invLine.getInvoiceHeader().getInvoiceBusinessUnit());
            }
            else
            {
                invLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
            }
		}
		invLine.setAllSpecialCharges(getSpecialChargeCollection(trans, invLine));

		return invLine;
	}

	protected TaxGroup getApplicableTaxGroup(int type, Transaction trans, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate) throws ServerArchipelException
	{
		return getApplicableTaxGroup(type, trans, parentID, taxableCountryID, customerID, taxType, endDate, false);
	}
	
	/**
	 * Outside the US tax definition, a customer-specific group wins. With onlyCustomerTax set, a
	 * missing customer group yields null instead of falling back to the country group.
	 */
	protected TaxGroup getApplicableTaxGroup(int type, Transaction trans, long parentID, long taxableCountryID, long customerID, int taxType, Date endDate, boolean onlyCustomerTax) throws ServerArchipelException
	{
		if (!isTaxDefinitionUS() && customerID > 0)
		{
			TaxGroup custTaxGroup = pdTaxGroup.getRelatedTaxGroupPerCustomer(type, trans, parentID, customerID, taxType, endDate);
			if (custTaxGroup != null || onlyCustomerTax)
			{
				return custTaxGroup;
			}
		}
		return pdTaxGroup.getRelatedTaxGroup(type, trans, parentID, taxableCountryID);
	}

	public void loadStatesTaxGroup(Transaction trans, States states) throws ServerArchipelException
	{
	    suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(trans, states);
	}
	
	public int getPurchaseOrder(Transaction trans, InvoiceLine il) throws ServerArchipelException
	{
		return pdPurchaseOrderHeader.getPurchaseOrder(trans, il);
	}
	
	/**
	 * Placeholders are resolved in a fixed order. "[INVOICEDATE+n]" must be expanded before every
	 * "]" is stripped, and "[INVOICENR" is matched after that stripping, so it carries no closing
	 * bracket. Reordering these replaces breaks the matching.
	 */
	public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih)
	{
		paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));
		
		String noOfDays = "";
		int differenceOfDays = 0;
		
		if (paymentTermsDescription.contains("INVOICEDATE+"))
		{
			// Only the first "+" in the whole description is used. A "+" earlier in the text than
			// "[INVOICEDATE+" would pick up the wrong digits. A non-numeric offset makes parseInt
			// throw NumberFormatException.
			noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("+") + 1);			
			noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));

			differenceOfDays = Integer.parseInt(noOfDays);
			
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays)+ " (" + ih.getInvoiceDate()+ " + " + noOfDays + ")"));
		}
		
		paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));
		// All remaining closing brackets are removed here, including ones that belong to literal
		// text in the description.
		paymentTermsDescription = paymentTermsDescription.replace("]", "");	
		
		if(ih.getInvoiceNumber() > 0)
		{
    		paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));
		}
		else
		{
    		paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));
		}

		// Any "null" produced by String.valueOf on a missing value, or present in the text, is
		// shown as "-".
		paymentTermsDescription = paymentTermsDescription.replace("null", "-");
		
		return paymentTermsDescription;
	}
	
	/**
	 * The line type is looked up once per instance and cached. A null result is not cached, so it
	 * is looked up again on the next call.
	 */
	public InvoiceLineType getInvoiceLineTypeSC(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeSC == null)
		{
			invoiceLineTypeSC = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 16);
		}

		return invoiceLineTypeSC; 
	}

	public InvoiceLineType getInvoiceLineTypeTAX(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeTAX == null)
		{
			invoiceLineTypeTAX = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 18);	 		
		}
		
		return invoiceLineTypeTAX; 
	}
	
	public InvoiceLineType getInvoiceLineTypeMIN(Transaction trans) throws ServerArchipelException
	{
		if (invoiceLineTypeMIN == null)
		{
			invoiceLineTypeMIN = pdInvoiceLineType.getInvoiceLineTypeForType(trans, 17);
		}

		return invoiceLineTypeMIN; 
	}
	
	/**
	 * The separate "read" flag caches a null sequence as well, so a missing plant setting is
	 * queried only once.
	 */
	public Integer getSeqSpecialCharges(Transaction trans) throws ServerArchipelException
	{
		if (!seqSpecialChargesRead)
		{
			seqSpecialCharges = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 16);			
			seqSpecialChargesRead = true;
		}

		return seqSpecialCharges;
	}

	public Integer getSeqMinimumAmount(Transaction trans) throws ServerArchipelException
	{
		if (!seqMinimumAmountRead)
		{
			seqMinimumAmount = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 17);			
			seqMinimumAmountRead = true;
		}

		return seqMinimumAmount;
	}

	public Integer getSeqTaxes(Transaction trans) throws ServerArchipelException
	{
		if (!seqTaxesRead)
		{
			seqTaxes = pdPlantInvoiceLineType.getPlantInvoiceLineTypeSequence(trans, 18);			
			seqTaxesRead = true;
		}

		return seqTaxes;
	}
	
	/**
	 * With the US tax definition this stays null and is not looked up again.
	 */
	public Country getTaxCountry(Transaction trans) throws ServerArchipelException
	{
		if (!taxCountryRead)
		{
		    if(!isTaxDefinitionUS())
		    {
	            taxCountry = pdCountry.getTaxableCountry(trans);
		    }

		    taxCountryRead = true;
		}

		return taxCountry;
	}
}
