package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1
		extends InvoiceGeneratorInAdvance {
	/**
	 * Builds the prep charge and emblem invoice lines for one invoice header. Returns at once when
	 * both lists are null or empty, so no invoice line is created. Issue and emblem lines are
	 * changed in place: status, prep charge, emblem charge and amount are written back to them.
	 */
	protected void createEMBLEMInvoiceLines(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader,
			ArrayList issueLines, ArrayList emblemHistories,
			Customer customer) throws ServerArchipelException {
		if ((issueLines == null || issueLines.size() == 0) && (emblemHistories == null || emblemHistories.size() == 0)) {
			return;
		}
		
		/* PREP CHARGE*/
		if (issueLines != null && issueLines.size() != 0) {
			IssueHistory ih;
			double billQty = 0.0;
			double amount = 0.0;
			double price;
			BusinessUnit processBU;
			ArrayList distinctCostCenters = new ArrayList();
			IPOPrice poPrice;

			Date endFreeDate = ABSUtil.getDatePlusDays(invoiceHeader.getCustomer()
				.getDateActive(), invoiceHeader.getCustomer()
				.getDaysNoPrepCharge());
			
			showDebugMessage(proxyPL, logProcessing,2, "End Free Date=" + endFreeDate);

			/* prepare several extra ArrayList's that is used for creating InvoiceLineActivitiesPerProcessBU */
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
			InvoiceLine invLine;
			boolean priceNull=false;
			
			processBU = null;
			//Iterate all Issue History Lines
			for (Iterator it = issueLines.iterator(); it.hasNext();) {
				ih = (IssueHistory) it.next();
				if (processBU == null) {
					processBU = ih.getProcessBusinessUnit();
				}

				/* look up the actual prep charge price for the reason code */
				
				poPrice = pdCustomerPrepCharge.getActualPrice(
					trans, invoiceHeader.getCustomer()
						.getID(),
					invoiceHeader.getEndDate(),
					(ih.getReasonCode() == null ? -1 : ih.getReasonCode()
						.getID()));
				// -999 marks "no price found" and is kept through the loop so that priceNull can
				// be set below. The amount stays 0 in that case because it is computed from
				// poPrice, not from price.
				price = (poPrice == null ? -999D
					: poPrice.getPrice());
					
				/* lines in status 1 or 2 keep their status; without a price they are charged 0 */
				if (ih.getIssueStatus() != 1 && ih.getIssueStatus() != 2) {
					// getReasonCode() is read here without a null check, although the price lookup
					// above allows a null reason code (-1).
					if(!ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus() == 0){
						ih.setIssueStatus(3);
					}else if (ABSUtil.compareSQLDates(exportProteus==false?ih.getAssignDate():ih.getInCircDate(), endFreeDate)<0) {
						ih.setIssueStatus(4);
					}else if (poPrice == null) {
						ih.setIssueStatus(5);					
					}else if (ih.getIssueStatus() == 5){
						ih.setIssueStatus(0);
					}
				} else if (poPrice == null) {
					price = 0;
				}
				// Status 3 without a price is charged 0 instead of -999, so the sentinel is not
				// stored on the line and does not set priceNull.
				if (ih.getIssueStatus() == 3 && poPrice == null) {
					price = 0;
				}
				
				//update value for price and amount of issue lines
				ih.setPrepCharge(price);
				// Example: price 1.25 and quantity 3 give 3.75, rounded to the currency's invoice
				// amount decimals. Without a price the amount is 0.
				ih.setAmount(poPrice==null?0:ABSUtil.round(price * ih.getQuantity(), invoiceHeader.getCurrency()
					.getInvoiceAmountDecimals()));
					
				showDebugMessage(proxyPL, logProcessing, 6, "IssueHistoryID=" + ih.getID() + ", QTY=" + ih.getQuantity()
					+ ", price=" + price + ", ReasonCodeID="
					+ (ih.getReasonCode() == null ? -999L
						: ih.getReasonCode()
							.getID())
					+ ", STATUS=" + ih.getIssueStatus() + ", ASSIGNDATE=" + (exportProteus==false?ih.getAssignDate():ih.getInCircDate()) + " ON BusinessUnit_ID= "
					+ processBU.getID());
				
				//count the report lines and create and update report lines
				if (ih.getIssueStatus() == 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, ih.getDistributionPoint()
						.getCostCenter(), ABSUtil.getYearNumberOfWeek(exportProteus==false?ih.getAssignDate():ih.getInCircDate()),
						ABSUtil.getWeekNumber(exportProteus==false?ih.getAssignDate():ih.getInCircDate()), ih.getQuantity(), ih.getAmount());
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, ih.getDistributionPoint()
						.getCostCenter(), ih.getQuantity(), ih.getAmount());
					
					insertOrUpdateInvoiceLineActivitiesPerProcBU( invoiceLineActivitiesPerProcBU, 
							ih.getProcessBusinessUnit(), 
							invoiceHeader.getCustomer().getSplitInvoices()==2?ih.getDistributionPoint().getCostCenter():null,
							ABSUtil.getYearNumberOfWeek(ih.getAssignDate()),ABSUtil.getWeekNumber(ih.getAssignDate()),ih.getQuantity(),ih.getAmount());
					
					amount = amount + ih.getAmount();
					billQty = billQty + ih.getQuantity();
					if(!existsCostCenter(distinctCostCenters, ih.getDistributionPoint().getCostCenter().getID())){
						distinctCostCenters.add(ih.getDistributionPoint().getCostCenter());
					}
				}
				// One unpriced line marks the whole prep charge line with price -999. Otherwise
				// the line price is 0, because the line carries only a total amount.
				if (price==-999){
					priceNull=true;
				}
			}
			
			// Split mode 2 creates one prep charge line per distinct billed cost center. Every
			// other mode creates a single line for all of them.
			if(invoiceHeader.getCustomer().getSplitInvoices()!=2){
				//only when quantity is not 0 create prep charge invoice line
				if (billQty != 0.0) {
					// processBU is taken from the first issue line, whatever its status, so every
					// line is booked on that business unit.
					invLine = createVariousInvoiceLine(proxyPL, logProcessing,
				
					invoiceLineTypes[12], invoiceHeader, "PREP CHARGE",
					getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
					
					billQty, 0, 0,
					ABSUtil.round(amount, invoiceHeader.getCurrency()
						.getInvoiceAmountDecimals()), processBU.getID());
						
					invLine.setInvoiceLineSubType(9L);
					invLine.setPrice(priceNull?-999:0);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					
					// Activities per business unit are attached only when more than one business
					// unit took part.
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
				}
			}else{
				//going to create invoice lines and report lines based on the costcenters
				Iterator itCC = distinctCostCenters.iterator();
				while(itCC.hasNext()){
					CostCenter costCenter = (CostCenter)itCC.next();
					ArrayList costCenterReportLinesSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
					ArrayList costCenterInvoiceLinesSplit = extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID());
					
					ArrayList invoiceLineActivitiesPerProcBUSplit = extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID());
					
					if (costCenterReportLinesSplit != null && costCenterReportLinesSplit.size() > 0) {
						// The quantity for each cost center is recomputed from its own report
						// lines.
						billQty = this.processCostCenterReport(costCenterReportLinesSplit, 0.0, 0.0, 0, false, 0);
						if (billQty != 0.0) {
							invLine = createVariousInvoiceLine(proxyPL, logProcessing,
							
							invoiceLineTypes[12], invoiceHeader, "PREP CHARGE",
								getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
								billQty, 0, 0,
								ABSUtil.round(amount, invoiceHeader.getCurrency()
									.getInvoiceAmountDecimals()), processBU.getID());
									
								invLine.setInvoiceLineSubType(9L);
								invLine.setPrice(priceNull?-999:0);
								invLine.setAllCostCenterReportLines(costCenterReportLinesSplit);
								invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesSplit);
							
							boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBUSplit);
							if(hasMoreBU)
								createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBUSplit,invLine);
						}
					}				
				}
			}
			
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			invoiceLineActivitiesPerProcBU = null;
		}


		/* EMBLEMS*/
		if (emblemHistories != null && emblemHistories.size() != 0) {
			EmblemHistory eh;
			EmblemTemplateLine etl;
			InvoiceLine invLine;
			double price = 0;
			int billQty = 0;
			double amount = 0;
			GenericPrice price_tmp;
			// Emblem specification 1 or 3 gives one invoice line per emblem type. Any other value
			// gives one combined emblem line.
			boolean detailed = customer.getEmblemSpecification() == 3 
								|| customer.getEmblemSpecification() == 1 ;

			//emblem histories per emblem type, grouped by emblem charge
			Hashtable[] prices = new Hashtable[4];
			for (int i = 0; i < 4; i++) {
				prices[i] = new Hashtable();
			}
			ArrayList costCenterReportLines_OTHER = new ArrayList();
			ArrayList costCenterInvoiceLines_OTHER = new ArrayList();
			ArrayList costCenterReportLines_COMPANY = new ArrayList();
			ArrayList costCenterInvoiceLines_COMPANY = new ArrayList();
			ArrayList costCenterReportLines_NAME = new ArrayList();
			ArrayList costCenterInvoiceLines_NAME = new ArrayList();
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_OTHER = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_COMPANY = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU_NAME = new ArrayList();
			ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();

			for (Iterator it = emblemHistories.iterator(); it.hasNext();) {
				eh = (EmblemHistory) it.next();

				// A line without product or size is priced through its emblem template line. Lines
				// with neither a product nor a template are skipped with a warning and are never
				// billed.
				if (eh.getEmblemProduct() == null || eh.getSizeDefinition() == null) {
					if (eh.getEmblemTemplateLine() == null) {
						showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": "
							+ "Emblem History line is neither product nor emblem template !");
						continue;
					}
					// The template line gets a new template that holds only the customer, so the
					// price lookup resolves per customer. This replaces any template already set
					// on the line.
					eh.getEmblemTemplateLine()
						.setEmblemTemplate(new EmblemTemplate());
					eh.getEmblemTemplateLine()
						.getEmblemTemplate()
						.setCustomer(customer);
					price_tmp = pdPrices.findPrice(
						trans, 7,
					eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
					
					
				} else {
					// A temporary template line is built from product, size and customer, and the
					// line's own template ID is kept when it has one. The history line itself is
					// not changed.
					etl = new EmblemTemplateLine();
					if (eh.getEmblemTemplateLine() != null) {
						etl.setID(eh.getEmblemTemplateLine()
							.getID());
					}
					etl.setEmblemTemplate(new EmblemTemplate());
					etl.getEmblemTemplate()
						.setCustomer(customer);
					etl.setProduct(new Product(eh.getEmblemProduct()
						.getID()));
					etl.setSizeDefinition(eh.getSizeDefinition());

					price_tmp = pdPrices.findPrice(
						trans, 7,
					etl, invoiceHeader.getInvoiceDate());
					
					showDebugMessage(proxyPL, logProcessing, 4,"general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+price_tmp);

				}
				// -999 again marks "no price found". The amount is then forced to 0.
				eh.setEmblemCharge((price_tmp == null ? -999 : price_tmp.getPrice()));
				//classify the prices
				ArrayList al = (ArrayList)prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
				// Each type and charge key gets a list even when no status 0 line is added to it.
				// An empty list still sets hasElem, but with an amount of 0 no invoice line is
				// created.
				if(al==null){
					al = new ArrayList();
					prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
				}
				// One unpriced emblem anywhere makes every emblem invoice line carry price -999.
				// Otherwise the price stays 0.
				if(eh.getEmblemCharge()==-999){
					price=-999;
				}
				
				if(eh.getStatus()==0){
					al.add(eh);
				}
				
			 
				
				if(eh.getEmblemCharge()==-999){
					eh.setAmount(0);	
				}else{
					eh.setAmount(ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				}
				
				if(eh.getStatus()==0){
					if(detailed){
								
									
						
						// In detailed mode, a status 0 emblem of type 0 adds to billQty and amount
						// but to none of the cost center lists.
						if(eh.getEmblemType()==3){
							insertOrUpdateCostCenterReport(costCenterReportLines_OTHER, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_OTHER, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_OTHER, eh.getBusinessUnit(),
									null,
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());
									
							
						}else
						if(eh.getEmblemType()==1){
							
							insertOrUpdateCostCenterReport(costCenterReportLines_COMPANY, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_COMPANY, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_COMPANY, eh.getBusinessUnit(), 
									null,
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());
						}
						else if(eh.getEmblemType()==2){
							insertOrUpdateCostCenterReport(costCenterReportLines_NAME, eh.getDistributionPoint().getCostCenter(),
								ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
								eh.getQuantity(), eh.getAmount());
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_NAME, eh.getDistributionPoint().getCostCenter(),
									eh.getQuantity(), eh.getAmount());	
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_NAME, eh.getBusinessUnit(), null,	
									ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
									eh.getQuantity(), eh.getAmount());								
						}
						
						
					}else{
						
						insertOrUpdateCostCenterReport(costCenterReportLines, eh.getDistributionPoint().getCostCenter(),
							ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
							eh.getQuantity(), eh.getAmount());
						insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, eh.getDistributionPoint().getCostCenter(),
								eh.getQuantity(), eh.getAmount());
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, eh.getBusinessUnit(), null,	
						ABSUtil.getYearNumberOfWeek(eh.getIssueDate()), ABSUtil.getWeekNumber(eh.getIssueDate()),
						eh.getQuantity(), eh.getAmount());									
						
					}
					// Quantities are truncated to int, for example 2.0 + 1.0 gives 3.
					billQty = (int) (billQty + eh.getQuantity());
					amount = amount + eh.getAmount();
				}
				
			}
			
			if( detailed){
				boolean hasElem=false;
				String description;
				// billQty and amount are reset for each type, so each line totals only its own
				// type.
				for(int i=0;i<4;i++){
						
						Enumeration enumIter = prices[i].keys();
						hasElem = false;
						billQty = 0;
						amount = 0;
						while (enumIter.hasMoreElements()){
							hasElem = true;
							Double dPrice = (Double) enumIter.nextElement();
							ArrayList lines = (ArrayList) prices[i].get(dPrice);
						
							Iterator itLines = lines.iterator();
							while(itLines.hasNext()){
								eh = (EmblemHistory)itLines.next();
								billQty = (int) (billQty + eh.getQuantity());
								amount = amount + eh.getAmount();
							}
						}
						
						if(hasElem){
							description=null;
							if(i==3){
								description = res.getString("txtOtherEmblems");
							}else if(i==1){
								description = res.getString("txtCompanyEmblems");
							}else if(i==2){
								description = res.getString("txtNameEmblems");
							}

							// Types whose rounded total is 0 get no invoice line. Emblem lines are
							// booked on the current session's business unit, not on the emblem's
							// own business unit.
							if (ABSUtil.round(amount, 
                                    invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0.0){
								invLine = createVariousInvoiceLine(proxyPL,
								logProcessing, invoiceLineTypes[12], invoiceHeader,"EMBLEM",									
								description, billQty, 0, 0,
								ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
								session.getCurrentBusinessUnit().getID());
								
								invLine.setInvoiceLineSubType(10L);
								invLine.setPrice(price);
								
								if(i==3){
									invLine.setAllCostCenterReportLines(costCenterReportLines_OTHER);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_OTHER);
									
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_OTHER);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_OTHER,invLine);
									
								}else if(i==1){
									invLine.setAllCostCenterReportLines(costCenterReportLines_COMPANY);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_COMPANY);
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_COMPANY);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_COMPANY,invLine);
									
								}else if(i==2){
									invLine.setAllCostCenterReportLines(costCenterReportLines_NAME);
									invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_NAME);
									boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU_NAME);
									if(hasMoreBU)
										createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU_NAME,invLine);
									
								}
								
							}
						}
				}
			}else{
				// The combined line uses the totals gathered in the loop above, but only when the
				// rounded amount is not 0.
				if(ABSUtil.round(amount, 
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals())!=0.0){
					invLine = createVariousInvoiceLine(proxyPL, logProcessing,
							
				invoiceLineTypes[12], invoiceHeader, "EMBLEM",

				getInvLineDescription(invoiceLineTypes[12], invoiceHeader.getCustomer().getLanguage()),
				billQty, 0, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
				session.getCurrentBusinessUnit().getID());
					invLine.setInvoiceLineSubType(10L);
					invLine.setPrice(price);
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
					
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(hasMoreBU)
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,invLine);
				}
			}
			
			costCenterReportLines_OTHER = null;
			costCenterInvoiceLines_OTHER = null;
			costCenterReportLines_COMPANY = null;
			costCenterInvoiceLines_COMPANY = null;
			costCenterReportLines_NAME = null;
			costCenterInvoiceLines_NAME = null;
			costCenterReportLines = null;
			costCenterInvoiceLines = null;
			
		}
	}

}
