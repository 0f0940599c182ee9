package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.pwb.Client;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

	
	
	
	/**
	 * Create invoice line for minimal amount difference if greater than 0
	 * @throws ServerArchipelException
	 */
	
	protected void createMINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, boolean direct) throws ServerArchipelException{
			
		
		//invoices without invoicelines!
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
			// Invoices without lines get a minimum line only when onlyMinAmountInvoice is set.
			// Otherwise there is nothing to top up.
			if(onlyMinAmountInvoice == false)					
				return;		
		}
		
		double minAmount = 0.0;
		if(direct){
			// A minimum of zero means no minimum applies. The non-direct check tests the plain
			// getter, while the amount itself comes from the header-aware overload.
			if((invoiceHeader.getCustomer().getDirectInvMinimumAmount()== 0) ) return;
			minAmount = invoiceHeader.getCustomer().getDirectInvMinimumAmount();
		}else{
			if((invoiceHeader.getCustomer().getMinimumInvoiceAmount() == 0) ) return;
			minAmount = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
		}
		double amount = 0;
		if(invoiceHeader.getInvoiceLines() != null){
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();				
				if(invoiceLine.isSubjectToMinimum())
					amount += invoiceLine.getAmount();			
			}
		}
		// A net negative total subject to the minimum gets no top-up line.
		if(amount < 0) return;
		
		// For forCompanyLLG, an invoice whose lines subject to the minimum total exactly zero gets
		// no minimum line.
		if(amount == 0 && forCompanyLLG) return;
		
		// The new line is worth minAmount - amount, so the lines subject to the minimum then reach
		// the minimum exactly.
		if(amount < minAmount){			
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[17], invoiceHeader, res.getString("MIN"),
					getInvLineDescription( invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage() ) , 
													0, 0, 0, minAmount - amount, invoiceHeader.getInvoiceBusinessUnit().getID());
			ArrayList allowedTaxGroups[] = null;
			// For US tax, the tax groups allowed per invoice line type are loaded from the
			// customer's state for types 1 to 32. Slot 0 stays null, so the array can be indexed
			// directly by line type ID.
			if("US".equals(taxDefinition) && invoiceHeader.getCustomer().getStates() != null){
				allowedTaxGroups = new ArrayList[33];
				allowedTaxGroups[0] = null;
				for (int ilt = 1; ilt <= 32; ilt++) {
					allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
				}
			}
			// following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
			TaxGroup[] taxGroupsOnCust = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), true);
			Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID()) ;
			TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1);
			//attach taxgroup to the invoice line		
			TaxGroup taxGroup = taxGroupsOnCust[17];

			if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
				// The map key is the line type, an asterisk and the subtype, for example "17*0".
				String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
				taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
			}											
			if(taxGroup == null){
				taxGroup = taxGroups[17];
			}		
			invoiceLine.setTaxGroup(taxGroup);	
			
			// if weekly min invoice amount is selected create the costcenterreports 
			// and costcenterinvoice lines for the InvoiceLine
			// else create default records
			if(invoiceHeader.getCustomer().isWeeklyMinInvAmount()){
		
				ArrayList costCenterReportLines = new ArrayList();
				ArrayList costCenterInvoiceLines = new ArrayList();
				// The number of weeks covered must not be zero, or the integer cast below divides
				// by zero and the weekly split gives no usable amount.
				int noWeeks = invoiceHeader.getNoWeeksCovered();
				// Truncated to whole units per week, so the per-week share drops its fraction. For
				// example a shortfall of 100.50 over 4 weeks gives 25 per week and leaves 0.50 for
				// the last week.
				int amtPerWeek  = (int)((minAmount - amount)/ noWeeks) ;
				// extra amount added to the last week
				double extraAmtLastWeek = ABSUtil.round( (minAmount-amount) - (amtPerWeek * noWeeks), invoiceHeader.getCurrency().getInvoiceAmountDecimals());
				
				// create cost center reports
				int minYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getStartDate());
				int minWeek = ABSUtil.getWeekNumber(invoiceHeader.getStartDate());
				int maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
				int maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());
		
				//overwrite the  maxweek with the next period endDate  
				if (invoiceHeader.getNextPeriodEndDate() != null){
					maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodEndDate());
					maxWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodEndDate());	
				}
				if (minYear == maxYear){
					for (int week = minWeek; week <= maxWeek; week++) {
					insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, minYear, week, 0, amtPerWeek);
					}
				} else {
					// The period crosses a year boundary, so the weeks are spread in three runs:
					// from the start week to the end of the first year, every week of any full
					// years in between, and week 1 up to the end week of the last year.
					for (int week = minWeek; week <= ABSUtil.getWeeksInYear(minYear); week++) {
						insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, minYear, week, 0, amtPerWeek);
					}
					for (int year = minYear+1 ;year < maxYear; year++){
						for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
							insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, year, week, 0, amtPerWeek);
						}
					}
					for (int week = 1; week <= maxWeek; week++) {
						insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, maxYear, week, 0, amtPerWeek);
					}
				}
				// The remainder left by the whole-unit split is booked once more on the last
				// covered week, so the weekly report lines add up to the full shortfall. It is
				// skipped when the split came out even.
				if (extraAmtLastWeek !=0)
					insertOrUpdateCostCenterReport(costCenterReportLines,defaultCostCenter, maxYear, maxWeek, 0, extraAmtLastWeek);
					
				// create costcenterinvoicelines
				CostCenterInvoiceLine costCenterInvoiceLine;
				costCenterInvoiceLine=new CostCenterInvoiceLine();
				costCenterInvoiceLine.setCostCenter(defaultCostCenter);
				costCenterInvoiceLine.setQuantity(0);
				// A single cost center invoice line carries the whole shortfall, while the report
				// lines above split it per week.
				costCenterInvoiceLine.setAmount(minAmount - amount);
				costCenterInvoiceLines.add(costCenterInvoiceLine);
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
			} else 
				// create default records
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
							
		}
				
	}
	
	//** this method creates a minimum amount invoicelines for a residential invoice **//
	protected void createRESIDENTIAL_MINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, null);
	}
	
	protected void createRESIDENTIAL_MINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter) throws ServerArchipelException{

		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0){
			if(onlyMinAmountInvoice == false)					
				return;		
		}
		
		Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		double minAmount = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();		
		if(minAmount == 0) return;
		
		double amount = 0;
		if(invoiceHeader.getInvoiceLines() != null){
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();				
				if(invoiceLine.isSubjectToMinimum())
					amount += invoiceLine.getAmount();
			}
		}
		if(amount < 0) return;
				
		if(amount < minAmount){			
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,invoiceLineTypes[17], invoiceHeader, res.getString("MIN"),
					getInvLineDescription( invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage() ) , 
					0, 0, 0, minAmount - amount, 
					(client.getBillingInfo().getInvoiceCategory().getBusinessUnit() != null ? client.getBillingInfo().getInvoiceCategory().getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID()));
				
			// A cost center record is made only when week statistics are kept and a cost center
			// was passed. The four-argument overload passes null, so no record is made.
			if(hasWeekStatistics && defaultCostCenter !=null) 
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
				
		}
				
	}
	
	
	protected void attachTaxesToInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
		// US tax definitions use the variant without split city and county. Everything else goes
		// through the EU logic.
		if("US".equals(this.taxDefinition))
			attachTaxesToInvoiceLinesUS_NO_SC(proxyPL, logProcessing, trans, invoiceHeader);
		else
			attachTaxesToInvoiceLinesEU(proxyPL, logProcessing, trans, invoiceHeader);
		
	}
	
	
	protected void attachTaxesToInvoiceLinesEU(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException{
			
		// Non-taxable customers, a missing taxable country and empty invoices leave every line's
		// tax group untouched.
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(taxableCountry == null) return;		
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;		
		
//	 following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1); 
		TaxGroup[] taxGroupsOnCust = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(), -1, true);
		Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeader.getCustomer().getCountry().getID()) ;
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				if(invoiceLine.getInvoiceLineType()!= null){
					// invoicelines that may have a customer specific taxgroup
					if(		invoiceLine.getInvoiceLineType().getID()==1 || 
							invoiceLine.getInvoiceLineType().getID()==2 ||
							invoiceLine.getInvoiceLineType().getType()==7 ||
							invoiceLine.getInvoiceLineType().getType()==8 ||
							(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() != 5) || 
							invoiceLine.getInvoiceLineType().getType()==22 || 
							invoiceLine.getInvoiceLineType().getType()==26 || 
							invoiceLine.getInvoiceLineType().getType()==30) {
					    // Line types in this group are cast to InvoiceLineProduct, so any line of
					    // these types must be one. Lines without a product go to the fallbacks
					    // below.
					    InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine; 
						if(invoiceLineProduct.getProduct()!= null){
							int taxxType = getTaxTypeForCustomerSpecificTax( invoiceLine.getInvoiceLineType().getID(),invoiceLine.getInvoiceLineSubType());
							taxGroup = getApplicableTaxGroup(2, trans, invoiceLineProduct.getProduct().getID() , taxableCountry.getID(),invoiceHeader.getCustomer().getID(), taxxType, null);
						}
					}else if(invoiceLine.getInvoiceLineType().getType()==4 || invoiceLine.getInvoiceLineType().getType()==3){
						// weighed lines: taxgroup depends on the weighing category
						InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
						 // Weighed line types 3 and 4 also need a weighing category, or this call
						 // fails on null.
						 taxGroup = getApplicableTaxGroup(3, trans, invoiceLineProduct.getWeighingCategory().getID() , taxableCountry.getID(),invoiceHeader.getCustomer().getID(), 0, invoiceHeader.getEndDate());
						
					} else if(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() == 5){
						// These types keep the tax group that was already set on the line. The
						// fallbacks below run only if that group is null.
						taxGroup = invoiceLine.getTaxGroup();
					
					}else if(invoiceLine.getInvoiceLineType().getType()==16){
						taxGroup = invoiceLine.getTaxGroup();
					}else if(invoiceLine.getInvoiceLineType().getType()==15){
						taxGroup = invoiceLine.getTaxGroup();
					}else {
						// The tax group arrays are indexed by line type, so a type must stay below
						// their length.
						taxGroup = taxGroupsOnCust[invoiceLine.getInvoiceLineType().getType()];	
						if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
							String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
							taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
						}										
						if(taxGroup == null){
							taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
						}								
					}
					// fall back to the subtype and invoicelinetype taxgroups
					if (taxGroup == null && taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0) {
						String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType() ;
						taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key);
					}
					if(taxGroup == null){
						taxGroup = taxGroups[invoiceLine.getInvoiceLineType().getType()];
					}
					invoiceLine.setTaxGroup( taxGroup);
				}
			}
					
				
		taxGroups = null;
	}

		
	
	//US TAXES
 //NO SPLIT CITY IN TAXCOUNTY!!!!!!!! Attention in case this will change
	
	protected void attachTaxesToInvoiceLinesUS_NO_SC(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
			
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;
		if(invoiceHeader.getCustomer().getStates() == null) return;
		if(taxableCountry == null) return;
		if(taxDefinition == null) return;
		
		if(invoiceHeader.getCustomer().getStates() != null)
			pdStates.loadInfo(trans, invoiceHeader.getCustomer().getStates() );
		if(invoiceHeader.getCustomer().getCityTaxAuthority() != null)
			pdCityCounty.loadInfo( trans, invoiceHeader.getCustomer().getCityTaxAuthority() );
		if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
			pdCityCounty.loadInfo( trans, invoiceHeader.getCustomer().getCountyTaxAuthority() );
		
	
	// following are available per invoicelinetype! retrieve it by getTaxGroupPerInvoiceLineType(...)[invoiceLineType ID]
		ArrayList allowedTaxGroups[] = new ArrayList[33];
		allowedTaxGroups[0] = null;
		for (int ilt = 1; ilt <= 32; ilt++) {
			allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
		}
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID()); 
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				// product related taxgroup
				if(		invoiceLine.getInvoiceLineType().getID()==1 || 
						invoiceLine.getInvoiceLineType().getID()==2 ||
						invoiceLine.getInvoiceLineType().getType()==7 ||
						invoiceLine.getInvoiceLineType().getType()==8 ||
						(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() != 5) || 
						invoiceLine.getInvoiceLineType().getID()==22 || 
						invoiceLine.getInvoiceLineType().getType()==26) {
				    InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine; 
					if(invoiceLineProduct.getProduct()!= null){						
						taxGroup = pdTaxGroup.getRelatedTaxGroup(2, trans, invoiceLineProduct.getProduct().getID() , taxableCountry.getID());
					}
				}else if(invoiceLine.getInvoiceLineType().getType()==4 || invoiceLine.getInvoiceLineType().getType()==3){
					InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct)invoiceLine;					
					taxGroup = pdTaxGroup.getRelatedTaxGroup(3, trans, invoiceLineProduct.getWeighingCategory().getID() , taxableCountry.getID());

				}else if(invoiceLine.getInvoiceLineType().getType()==5 && invoiceLine.getInvoiceLineSubType() == 5){
					taxGroup = invoiceLine.getTaxGroup();
				
				}else if(invoiceLine.getInvoiceLineType().getType()==16){
					taxGroup = invoiceLine.getTaxGroup();
				}else if(invoiceLine.getInvoiceLineType().getType()==15){
					taxGroup = invoiceLine.getTaxGroup();
				}
				
				
				// Lines with no product or category group take the general group for their type,
				// which was already limited to the state's allowed groups.
				if(taxGroup == null){
					invoiceLine.setTaxGroup( taxGroups[invoiceLine.getInvoiceLineType().getType()]);
					continue;
				}
				// A specific group is kept only if the state allows it for this line type ID.
				// Otherwise the line's tax group is cleared to null. The allowed list is indexed
				// by the type ID, while the fallback array is indexed by the type.
				if(allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null && allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()].contains( taxGroup)){
					invoiceLine.setTaxGroup( taxGroup);
				}else{
					invoiceLine.setTaxGroup( null);
				}
			}
			
		
	}
	//** this method is only used in case of U.S. taxes with splited city and county taxability **//
	protected void attachTaxesToInvoiceLinesUS_SC(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader)throws ServerArchipelException{
		if(invoiceHeader.getCustomer().isTaxable() == false) return;
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) return;
		if(invoiceHeader.getCustomer().getStates() == null) return;
		if(taxableCountry == null) return;	
		if(taxDefinition == null) return;
				
		ArrayList allowedTaxGroups[] = new ArrayList[33];
		allowedTaxGroups[0] = null;
		for (int ilt = 1; ilt <= 32; ilt++) {
			allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans,	invoiceHeader.getCustomer().getStates().getID(), ilt);
		}
		TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, -1, invoiceHeader.getCustomer().getCountry().getID()); 
		Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				InvoiceLine invoiceLine = (InvoiceLine)it.next();
				TaxGroup taxGroup = null;	
				// only lines of type 16 are handled here
				if(invoiceLine.getInvoiceLineType().getType()==16) {
					taxGroup=invoiceLine.getTaxGroup();
				
					if(taxGroup == null){
						invoiceLine.setTaxGroup( taxGroups[invoiceLine.getInvoiceLineType().getType()]);
						continue;
					}
					if(allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()] != null && allowedTaxGroups[(int)invoiceLine.getInvoiceLineType().getID()].contains( taxGroup)){
						invoiceLine.setTaxGroup( taxGroup);
					}else{
						invoiceLine.setTaxGroup( null);
					}
				}
			}
			
		
	}
	
	
	protected void createTAXInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader) throws ServerArchipelException{
		// The same dispatch on taxDefinition as for attaching taxes.
		if("US".equals(this.taxDefinition))
			createTAXInvoiceLinesUS(proxyPL, logProcessing, trans, invoiceHeader);
		else
			createTAXInvoiceLinesEU(proxyPL, logProcessing, trans, invoiceHeader);
		
	}
		
	
}
