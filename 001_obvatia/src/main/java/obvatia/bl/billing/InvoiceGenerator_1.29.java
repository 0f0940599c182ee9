package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Tax line creation, EU and US, plus the helpers that fold invoice lines into cost center and
 * activity totals. Inherits the generation flow and the shared state (taxableCountry, pdTaxGroup,
 * roundTotalAmntInvoice, invoiceLineTypes) from InvoiceGeneratorInAdvance.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
    /**
	 * Create tax invoice line for EEC invoices
	 */
	protected void createTAXInvoiceLinesEU(
	    ProxyCallbackProgressListener proxyPL,
	    ScheduledProcessLogFile logProcessing,
        Transaction trans, 
        InvoiceHeader invoiceHeader)
        throws ServerArchipelException
	{
	    if ( !invoiceHeader.getCustomer().isTaxable() )
            return;
        if ( taxableCountry == null )
            return;
        if ( invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0 )
            return;

        // group the taxed invoice lines per tax group code
        Hashtable invLinesTaxed = new Hashtable();
	    // Only lines with a tax group and the extend flag are taxed, and each tax group code
	    // yields at most one tax line.
	    Iterator it = invoiceHeader.getInvoiceLines().iterator();
	    while ( it.hasNext() )
	    {
	        InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine.getTaxGroup() != null && invoiceLine.isExtend())
            {
            	ArrayList invLines = (ArrayList) invLinesTaxed.get(invoiceLine.getTaxGroup().getCode());
            	if (invLines == null)
            	    invLines = new ArrayList();
            	invLines.add(invoiceLine);
            	invLinesTaxed.put(invoiceLine.getTaxGroup().getCode(), invLines);
            }
	    }
	    
	    Enumeration enumIter = invLinesTaxed.keys();
	    while ( enumIter.hasMoreElements() )
	    {
	        String taxGroup = (String) enumIter.nextElement();

	        ArrayList invLines = (ArrayList) invLinesTaxed.get(taxGroup);
	        
	        // process Cost center reports
	        ArrayList costCenterReportLines = new ArrayList();
	        // process Cost center invoice
            ArrayList costCenterInvoiceLines = new ArrayList();
            
            double overAmount = processTaxOrChargedInvLines(
                proxyPL, logProcessing, invLines, costCenterReportLines, 
                costCenterInvoiceLines, null, true);
	        
            // The cost center report lines are first consolidated at coefficient 1.0, keeping two
            // extra decimals, so the tax-rate pass below works on merged per-week totals.
            processCostCenterReportWithPriceCoefficient ( 
                costCenterReportLines, 1.0, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, null, 1 );
            
            // For Belgian debtors the taxable base is cut by the credit limit percentage before
            // tax is applied. For example, 1000 at 2 percent gives a base of 980.
            if ( invoiceHeader.getDebtor() != null &&
                 invoiceHeader.getDebtor().getCountry() != null &&
                 "BE".equals(invoiceHeader.getDebtor().getCountry().getCode()) &&
                 invoiceHeader.getCreditLimitPerc() != 0 )
                overAmount = overAmount - (overAmount * invoiceHeader.getCreditLimitPerc()/100);
                
            // Tax groups are looked up per customer country. A code that is not defined stops the
            // whole invoice with an exception, not just a skipped line.
            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode ( 
                trans, taxGroup, invoiceHeader.getCustomer().getCountry().getID() );
            if ( foundTaxGroup == null )
                throw new ServerArchipelException (
                    res.getString("Tax_group1") + " " + taxGroup + " " + res.getString("not_defined1"),
                    res.getString("Tax_group1") + " " + taxGroup + " " + res.getString("not_defined1") );
            double factor = foundTaxGroup.getActiveTaxRate ( invoiceHeader.getEndDate() );
            
            boolean createTaxLineForZeroPercentage = 
                AppServer.getInstance().getDatabaseCode() != null &&
                (AppServer.getInstance().getDatabaseCode().equals("LTS") ||
                 AppServer.getInstance().getDatabaseCode().equals("CIW")) ? true : false;
            // A tax group with no net amount never gets a line. A zero rate is skipped too, except
            // on the LTS and CIW databases, where a zero-percent tax line is still written.
            if ( (factor == 0 && !createTaxLineForZeroPercentage) || overAmount == 0 )
                continue;
	        showDebugMessage ( proxyPL, logProcessing, 4, 
	            "TaxGroup: " + taxGroup + ", percentage=" + factor + ", overAmount=" + overAmount );
	        double amount = overAmount * factor / 100;
	        // Mode 3 rounds tax to whole units. Otherwise it rounds to the currency's invoice
	        // decimals.
	        if ( 3 == roundTotalAmntInvoice )
	            amount = ABSUtil.round(amount, 0);
	        else
	            amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());

	        InvoiceLine invoiceLine = createVariousInvoiceLine ( proxyPL, logProcessing,
                invoiceLineTypes[18],
                invoiceHeader,
                taxGroup, foundTaxGroup.getDescription(), 0, overAmount, factor, amount,
                invoiceHeader.getInvoiceBusinessUnit().getID());

	        // The coefficient is factor/100, so each cost center share carries its part of the
	        // tax. For example, a share of 200 at 21 percent becomes 42.
	        processCostCenterReport ( costCenterReportLines, factor/100, 0.0, 
	            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, 
	            roundTotalAmntInvoice == 3, null, 1 );
	        processCostCenterInvoice ( costCenterInvoiceLines, factor/100, 0.0, 
	            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
	            roundTotalAmntInvoice == 3, null, 1 );
	        invoiceLine.setAllCostCenterReportLines ( costCenterReportLines );
            invoiceLine.setAllCostCenterInvoiceLines ( costCenterInvoiceLines );
	    }
	    
	    // Clearing the table is not needed for correctness, since it is local to this call.
	    invLinesTaxed.clear();
	    invLinesTaxed = null;
	}

    /**
     * Create tax invoice line for US invoices
     */
    protected void createTAXInvoiceLinesUS(
        ProxyCallbackProgressListener proxyPL,
        ScheduledProcessLogFile logProcessing,
        Transaction trans,
        InvoiceHeader invoiceHeader)
        throws ServerArchipelException
    {
        if ( !invoiceHeader.getCustomer().isTaxable() )
            return;
        if ( invoiceHeader.getInvoiceLines() == null ||
             invoiceHeader.getInvoiceLines().size() == 0||
             invoiceHeader.getCustomer().getStates() == null )
            return;
        if ( taxableCountry == null )
            return;
        if (taxDefinition == null)
          return;
        if (!existLinesTaxable(invoiceHeader.getInvoiceLines()))
          return;

        // amounts per tax type
        double[] amount = new double[4];
        // amounts per tax type subject to the state tax
        double[] amountForState = new double[4];

        ArrayList[] ccReportLines = new ArrayList[4];
        ArrayList[] ccInvoiceLines = new ArrayList[4];
        
        for ( int i=0; i<4; i++ )
        {
            amount[i] = 0;
            ccReportLines[i] = new ArrayList();
            ccInvoiceLines[i] = new ArrayList();
        }
        
        // This must run before suppressTaxesPerStatePerTaxGroup is read, because it is what fills
        // the entry for these states.
        loadStatesTaxGroup ( trans, invoiceHeader.getCustomer().getStates() );
        ArrayList suppressPerTaxGroup = (ArrayList)
            suppressTaxesPerStatePerTaxGroup.get(invoiceHeader.getCustomer().getStates());
        
        
        Iterator it = invoiceHeader.getInvoiceLines().iterator();
        while ( it.hasNext() )
        {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if (invoiceLine.isExtend() && invoiceLine.getTaxGroup() != null)
            {
                // getTaxType() indexes arrays of length 4 and only 1 to 3 are used below. A line
                // type with a tax type outside 0..3 throws ArrayIndexOutOfBoundsException, and a
                // line with tax type 0 is summed but never taxed.
                amount[invoiceLine.getInvoiceLineType().getTaxType()] += 
                    invoiceLine.getAmount();
                
                // suppressPerTaxGroup comes from the map filled by loadStatesTaxGroup just above,
                // keyed by the customer's states. If that map has no entry for those states, this
                // call fails with a NullPointerException. A line whose tax group is suppressed
                // still counts toward city and county tax through amount[], but not toward state
                // tax.
                if ( !suppressPerTaxGroup.contains(invoiceLine.getTaxGroup()) )
                    amountForState[invoiceLine.getInvoiceLineType().getTaxType()] += 
                        invoiceLine.getAmount();
                
                Iterator itCCLines = invoiceLine.getAllCostCenterReportLines().iterator();
                while ( itCCLines.hasNext() )
                {
                    CostCenterReport ccR = (CostCenterReport) itCCLines.next();
                    insertOrUpdateCostCenterReport (
                        ccReportLines[invoiceLine.getInvoiceLineType().getTaxType()],
                        ccR.getCostCenter(),
                        ccR.getYear(), ccR.getWeek(), ccR.getAmount() );
                }
                
                Iterator itCCILines = invoiceLine.getAllCostCenterInvoiceLines().iterator();
                while ( itCCILines.hasNext() )
                {
                    CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCCILines.next();
                    insertOrUpdateCostCenterInvoice (
                        ccInvoiceLines[invoiceLine.getInvoiceLineType().getTaxType()],
                        ccIL.getCostCenter(),
                        ccIL.getAmount() );
                }                
            }
        }
        
        // reload the customer's tax authorities when one of them is missing
        if ( invoiceHeader.getCustomer().getStates() == null ||
        	 invoiceHeader.getCustomer().getCityTaxAuthority() == null || 
		     invoiceHeader.getCustomer().getCountyTaxAuthority() == null )
        {
        	Customer custAux = new Customer ( invoiceHeader.getCustomer().getID() );
        	pdCustomer.loadCustomerInfoForInvoice ( trans, custAux );

			invoiceHeader.getCustomer().setStates ( custAux.getStates() );
			invoiceHeader.getCustomer().setCityTaxAuthority(custAux.getCityTaxAuthority());
			invoiceHeader.getCustomer().setCountyTaxAuthority(custAux.getCountyTaxAuthority());
        }                
        
        if ( invoiceHeader.getCustomer().getStates() != null )
            pdStates.load (
        		trans,
        		invoiceHeader.getCustomer().getStates() );
        	
        if ( invoiceHeader.getCustomer().getCityTaxAuthority() != null )
            pdCityCounty.load (
        		trans,
        		invoiceHeader.getCustomer().getCityTaxAuthority() );
        	
        if ( invoiceHeader.getCustomer().getCountyTaxAuthority() != null )
            pdCityCounty.load (
        		trans,
        		invoiceHeader.getCustomer().getCountyTaxAuthority() );
        	
        double taxRate;
        double amountInvoiceLine;
        InvoiceLineVarious invoiceLine;
        // Tax type 0 is deliberately left out, so amounts accumulated at index 0 are never taxed.
        for ( int taxType=1; 
                taxType <= 3; taxType++ )
        {
            String taxText = res.getString("Tax1");
                
            // Insert tax line on states if required
            if ( amountForState[taxType] != 0 || zeroLines )
            {
                taxRate = invoiceHeader.getCustomer().getStates().getActiveTaxRateValue(
                    taxType,
                    invoiceHeader.getInvoiceDate() );
                // Unlike the EU path, no rounding to currency decimals happens here. Only mode 3
                // rounds.
                amountInvoiceLine = amountForState[taxType]*taxRate/100;
                if ( 3 == roundTotalAmntInvoice )
                    amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                
                invoiceLine = createVariousInvoiceLine ( proxyPL, logProcessing,
                    invoiceLineTypes[18],
                    invoiceHeader,
                    invoiceHeader.getCustomer().getStates().getCode(), 
                    invoiceHeader.getCustomer().getStates().getCode() + " " + taxText, 0, 
                    amountForState[taxType], taxRate, amountInvoiceLine,
                    invoiceHeader.getInvoiceBusinessUnit().getID());
                invoiceLine.setExtend(true);
                invoiceLine.setTaxType(taxType);
                
                // ccReportLines and ccInvoiceLines for this tax type are scaled in place and then
                // handed to the state line. The city and county blocks copy them afterwards, so
                // they see the state-scaled values, not the raw base amounts.
                processCostCenterReport ( ccReportLines[taxType], taxRate/100, 0.0, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                    roundTotalAmntInvoice == 3, 1, false, 
                    roundTotalAmntInvoice == 3, null, 1 );

                processCostCenterInvoice ( ccInvoiceLines[taxType], taxRate/100, 0.0, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                    roundTotalAmntInvoice == 3, null, 1 );
                
                invoiceLine.setAllCostCenterReportLines ( ccReportLines[taxType] );
                invoiceLine.setAllCostCenterInvoiceLines ( ccInvoiceLines[taxType] );
            }
            
            // Insert tax line on city or county if required
            boolean zeroLinesOrRevenue = zeroLines || 
                invoiceHeader.getDocumentType() == 4 ||
                invoiceHeader.getDocumentType() == 5 ;
            if ( amount[taxType] != 0 || zeroLinesOrRevenue )
            {
                if ( invoiceHeader.getCustomer().getCityTaxAuthority() != null )
                {
                    double localPerc = invoiceHeader.getCustomer().getCityTaxAuthority().getActiveTaxRateValue ( 
                        taxType,
                        invoiceHeader.getInvoiceDate() );
                    if ( localPerc != 0 )
                    {
                        amountInvoiceLine = amount[taxType]*localPerc/100;
                        if ( 3 == roundTotalAmntInvoice )
                            amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                        invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode(), 
                            invoiceHeader.getCustomer().getCityTaxAuthority().getName() + " " + taxText, 0, 
                            amount[taxType], localPerc, amountInvoiceLine,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                        invoiceLine.setExtend(true);
                        invoiceLine.setTaxType(taxType);
                        
                        // The lines are deep copies (makeCopy) because processCostCenterReport
                        // below rescales them in place. Sharing them would alter the state line's
                        // distribution and the other authority's.
                        invoiceLine.setAllCostCenterReportLines(new ArrayList());
                        Iterator itCC = ccReportLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterReport ccR = (CostCenterReport) itCC.next();
                            ccR = (CostCenterReport)ccR.makeCopy();
                            invoiceLine.getAllCostCenterReportLines().add( ccR );
                        }
                        invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
                        itCC = ccInvoiceLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
                            ccIL = (CostCenterInvoiceLine)ccIL.makeCopy();
                            invoiceLine.getAllCostCenterInvoiceLines().add( ccIL );
                        }
                        // When the authority has no code, the first 11 characters of the
                        // description are used as the line code. Shorter descriptions are used
                        // whole, and null stays null.
                        if ( invoiceLine.getCode() == null )
                        {
                            String descr = invoiceLine.getDescription();                        
                            if ( descr != null && descr.length() >= 11 )
                                descr = descr.substring(0, 11);
                            invoiceLine.setCode(descr);
                        }
                        
                        processCostCenterReport ( invoiceLine.getAllCostCenterReportLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                            roundTotalAmntInvoice == 3, 1, false, 
                            roundTotalAmntInvoice == 3, null, 1 );
                        processCostCenterInvoice ( invoiceLine.getAllCostCenterInvoiceLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                            roundTotalAmntInvoice == 3, null, 1 );
                    }
                }
                // Same treatment as the city authority. Both can produce lines for the same tax
                // type, each on the full amount[taxType].
                if ( invoiceHeader.getCustomer().getCountyTaxAuthority() != null )
                {
                    double localPerc = invoiceHeader.getCustomer().getCountyTaxAuthority().getActiveTaxRateValue ( 
                        taxType,
                        invoiceHeader.getInvoiceDate() );
                    if ( localPerc != 0 )
                    {
                        amountInvoiceLine = amount[taxType]*localPerc/100;
                        if ( 3 == roundTotalAmntInvoice )
                            amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
                        invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                            invoiceLineTypes[18],
                            invoiceHeader,
                            invoiceHeader.getCustomer().getCountyTaxAuthority().getTaxAuthorityCode(), 
                            invoiceHeader.getCustomer().getCountyTaxAuthority().getName() + " " + taxText, 0, 
                            amount[taxType], localPerc, amountInvoiceLine,
                            invoiceHeader.getInvoiceBusinessUnit().getID());
                        invoiceLine.setExtend(true);
                        invoiceLine.setTaxType(taxType);
                        
                        invoiceLine.setAllCostCenterReportLines(new ArrayList());
                        Iterator itCC = ccReportLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterReport ccR = (CostCenterReport) itCC.next();
                            ccR = (CostCenterReport)ccR.makeCopy();
                            invoiceLine.getAllCostCenterReportLines().add( ccR );
                        }
                        invoiceLine.setAllCostCenterInvoiceLines(new ArrayList());
                        itCC = ccInvoiceLines[taxType].iterator();
                        while ( itCC.hasNext() )
                        {
                            CostCenterInvoiceLine ccIL = (CostCenterInvoiceLine) itCC.next();
                            ccIL = (CostCenterInvoiceLine)ccIL.makeCopy();
                            invoiceLine.getAllCostCenterInvoiceLines().add( ccIL );
                        }
                        if ( invoiceLine.getCode() == null )
                        {
                            String descr = invoiceLine.getDescription();                        
                            if ( descr != null && descr.length() >= 11 )
                                descr = descr.substring(0, 11);
                            invoiceLine.setCode(descr);
                        }
                        
                        processCostCenterReport ( invoiceLine.getAllCostCenterReportLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 
                            roundTotalAmntInvoice == 3, 1, false, 
                            roundTotalAmntInvoice == 3, null, 1 );
                        processCostCenterInvoice ( invoiceLine.getAllCostCenterInvoiceLines(), localPerc/100, 0.0, 
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1,
                            roundTotalAmntInvoice == 3, null, 1 );
                    }
                }
            }
        }
    }
    
    /**
     * Returns the special charges that also appear in the customer's list, in specialCharges
     * order, matched by equals. Returns null, never an empty list, when either input is empty or
     * nothing matches.
     */
    protected ArrayList getApplicableCharges(ArrayList custSpecialCharges, ArrayList specialCharges)
    {
        if (custSpecialCharges == null || custSpecialCharges.size() == 0 ||
            specialCharges == null || specialCharges.size() == 0)
            return null;
        ArrayList applicableCharges = new ArrayList();
        Iterator it = specialCharges.iterator();
        while (it.hasNext())
        {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            if (custSpecialCharges.contains(specialCharge))
                applicableCharges.add(specialCharge);
        }
        if (applicableCharges.size() == 0)
            return null;
        return applicableCharges;
    }

    
    /**
     * Convenience overload without progress or log output. It still passes
     * invoiceLineActivitiesPerProcBU through.
     */
    protected double processTaxOrChargedInvLines(
	    ArrayList invoiceLines, 
	    ArrayList costCenterReportLines,
	    ArrayList costCenterInvoiceLines,
	    ArrayList invoiceLineActivitiesPerProcBU)
    {
        return processTaxOrChargedInvLines(
	    	    null, null,
	    	    invoiceLines, 
	    	    costCenterReportLines,
	    	    costCenterInvoiceLines,
	    	    invoiceLineActivitiesPerProcBU,
	    	    false);
    	    
    }
    
    /**
     * Sums the line amounts and, as a side effect, merges every line's cost center report lines,
     * cost center invoice lines and activities into the three caller-supplied accumulators.
     * Returns 0 on a null or empty list.
     */
    protected double processTaxOrChargedInvLines(
	    ProxyCallbackProgressListener proxyPL,
	    ScheduledProcessLogFile logProcessing,
	    ArrayList invoiceLines, 
	    ArrayList costCenterReportLines,
	    ArrayList costCenterInvoiceLines,
	    ArrayList invoiceLineActivitiesPerProcBU,
	    boolean showDebugInfo)
    {
        if (invoiceLines == null || invoiceLines.size() == 0)
            return 0;
        double amount = 0;
	    Iterator it = invoiceLines.iterator();
	    while (it.hasNext())
	    {
	        InvoiceLine invoiceLine = (InvoiceLine) it.next();
	        if ( showDebugInfo )
	        {
		        showDebugMessage ( proxyPL, logProcessing, 6,
	                "InvLineType=" + invoiceLine.getInvoiceLineType().getType() + ", CODE=" + invoiceLine.getCode() + 
	                ", tax=" + (invoiceLine.getTaxGroup() != null ? invoiceLine.getTaxGroup().getCode() : " ") + 
	                ", amt=" + invoiceLine.getAmount() +
	                ", qty=" + invoiceLine.getBilledQty() );
	        }
		    amount += invoiceLine.getAmount();
		    
		    ArrayList ccRLines = invoiceLine.getAllCostCenterReportLines();
		    if (ccRLines != null && ccRLines.size() != 0)
		    {
			    Iterator itCCRLines = ccRLines.iterator();
			    while (itCCRLines.hasNext())
			    {
			        CostCenterReport ccr = (CostCenterReport) itCCRLines.next();
			        insertOrUpdateCostCenterReport ( costCenterReportLines, ccr.getCostCenter(), 
			            ccr.getYear(), ccr.getWeek(), ccr.getAmount() );
			        // Create the invoice line activities based on cost center report lines
			        if (invoiceLine.getAllInvoiceLineActivities() == null)
			        {
			            // the InvoiceLine doesn't have Activities => We create
			            // InvoiceLineActivitiesPerProcBU
				        insertOrUpdateInvoiceLineActivitiesPerProcBU(
				            invoiceLineActivitiesPerProcBU, 
				            invoiceLine.getProcessingBusinessUnit() != null && invoiceLine.getProcessingBusinessUnit().getID() > 0 ? invoiceLine.getProcessingBusinessUnit() : invoiceLine.getInvoiceHeader().getCustomer().getDefaultBU(), 
				            null, ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
			        }
			    }
		    }
		    ArrayList ccILines = invoiceLine.getAllCostCenterInvoiceLines();
		    if (ccILines != null && ccILines.size() != 0)
		    {
			    Iterator itCCILines = ccILines.iterator();
			    while (itCCILines.hasNext())
			    {
			        CostCenterInvoiceLine cci = (CostCenterInvoiceLine) itCCILines.next();
			        insertOrUpdateCostCenterInvoice ( costCenterInvoiceLines, 
			            cci.getCostCenter(), cci.getAmount() );
			    }
		    }
		    
		    // Lines that do have activities are merged as they stand. The two branches never both
		    // apply to the same line.
		    ArrayList ilaLines = invoiceLine.getAllInvoiceLineActivities();
		    if (ilaLines != null && ilaLines.size() != 0)
		    {
			    Iterator itILA = ilaLines.iterator();
			    while (itILA.hasNext())
			    {
			        InvoiceLineActivity ila = (InvoiceLineActivity) itILA.next();
			        insertOrUpdateInvoiceLineActivitiesPerProcBU(
			            invoiceLineActivitiesPerProcBU, 
			            ila.getProcessingBusinessUnit(), ila.getCostCenter(), 
			            ila.getYear(), ila.getWeek(), ila.getBilledQty(), ila.getAmount());
			    }
		    }
	    }
        return amount;
    }
    
    protected ArrayList findDeliveryNotesToInvoice(
		Transaction trans,
		Customer customer,
		int invoiceType,
		Date startDate,
		Date endDate,
		BusinessUnit invoiceBU,
		boolean tgForecastGen )
		throws ServerArchipelException
	{
        // Delegates with a null last argument.
        return findDeliveryNotesToInvoice(trans, customer, invoiceType,
		    startDate, endDate, invoiceBU, tgForecastGen, null);
    }
    
}
