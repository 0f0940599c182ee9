package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

	private ScheduledProcessLogFile logProcessing=null;

	private int directInvoiceHandlingCharges;
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
	
	private int createRestockingLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList restockingLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL,logProcessing,2, "Create restocking lines");

		// An empty or null list leaves the invoice untouched and returns the incoming line number
		// unchanged.
		if (restockingLines == null || restockingLines.size() == 0) return lastLineNumber;	//nothing to do

		double price = 0, billQty = 0, amount = 0;
		String code, description;
		InvoiceLine invLine;
		String remark="";
		BusinessUnit processBU = null;
		// One price is fetched per call, for this customer on the invoice date, and applies to
		// every restocking record regardless of business unit.
		IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());

		Iterator it = restockingLines.iterator();
		OutOfCirculationHistory och;
		while (it.hasNext()) {
			och = (OutOfCirculationHistory)it.next();
			// Records are expected to be grouped by process business unit; one restocking line is
			// written each time the unit ID changes, so an unsorted list yields several lines for
			// the same unit.
			if (processBU==null) processBU = och.getProcessBusinessUnit();
			else if (processBU.getID()!=och.getProcessBusinessUnit().getID()) {
				if (billQty!=0) {
					price = poPrice==null ? -999.0 : poPrice.getPrice();
					code = res.getString("RESTOCK");
					description = res.getString("RESTOCK_DESCR");
					
					invLine = createVariousInvoiceLine(trans, invoiceLineTypes[12], invoiceHeader, code, description,
							ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 0.0, true, null, null, null, price,
							specialCharges, custSpecChargeAmounts, processBU.getID());
					invLine.setBilledQty(billQty);

					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					invLine.setInvoiceLineSubType(12L);
					invoiceHeader.getInvoiceLines().add(invLine);

					// start the totals of the next business unit from zero
					billQty = 0;
					amount = 0;
				}

				processBU = och.getProcessBusinessUnit();
			}

			
			// With no price found the residual value is set to -999.0 but the amount to 0.0, so a
			// missing price never adds to the billed total.
			och.setResidualValue(poPrice==null ? -999.0 : poPrice.getPrice());
			och.setAmount(poPrice==null ? 0.0 :
				ABSUtil.round(och.getResidualValue() * och.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

			showDebugMessage(proxyPL,logProcessing,3, "Price=" + och.getResidualValue() + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus());

			// Only status 0 records count towards the line; other statuses are still priced above
			// but are not billed.
			if (och.getStatus() == 0) {
				amount += och.getAmount();
				billQty += och.getQuantity();
			}
		}
		
		// The final business unit is flushed here because the loop only writes a line when the
		// unit changes.
		if (billQty!=0) {
			price = poPrice==null ? -999.0 : poPrice.getPrice();
	
			code = res.getString("RESTOCK");
			description = res.getString("RESTOCK_DESCR");
			invLine = createVariousInvoiceLine(trans, invoiceLineTypes[12], invoiceHeader, code, description, 
					ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 
					0.0, true, null, null, null, price, specialCharges, custSpecChargeAmounts, processBU.getID());
			invLine.setBilledQty(billQty);		
	
			lastLineNumber++;
			invLine.setLineNumber(lastLineNumber);
			invLine.setInvoiceLineSubType(12L); 
			invoiceHeader.getInvoiceLines().add(invLine);		
		}
		
		return lastLineNumber;
	}

	private int createRepairInvoiceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList repairLines,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException {
		showDebugMessage(proxyPL,null, 2, "Create REPAIR lines");

		if (repairLines == null || repairLines.size() == 0) return lastLineNumber;	//nothing to do

		// Category 6 price lists active on the invoice date; each repair is then priced against
		// them using the invoice end date, not the invoice date.
		ArrayList repairPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 6, invoiceHeader.getInvoiceDate(), true);

		// The grouping key starts from the first record, so that record never looks like a change
		// and no empty line is flushed before it.
		RepairHistory rh1 = (RepairHistory)repairLines.get(0);
		WearerEmployment lastWEmp = rh1.getWearerEmployment();
		Product lastProduct = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getProduct() : null;
		SizeDefinition lastSize = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getSizeDefinition() : null;
		FinishingMethod lastFM = rh1.getUniqueItem()!=null ? rh1.getUniqueItem().getFinishingMethod() : null;
		int billQty = 0;
		double amount = 0.0;

		RepairHistory rh=null;
		GenericRepairPrice currentPrice;
		ArrayList lastRHs = new ArrayList();
		int subtypes=1;//for Variable services
		Hashtable repairLinesPerSubtypes = new Hashtable();
		
		// With variable services the repairs are split into up to ten subtype buckets keyed "0" to
		// "9"; otherwise everything sits under key "0". The bucket index becomes the invoice line
		// subtype.
		if (hasVariableServices) {
			subtypes = 10;
			splitRepairLinesPerSubtypes(repairLines, repairLinesPerSubtypes);
		}
		else {
			subtypes = 1;
			repairLinesPerSubtypes.put(String.valueOf(0), repairLines);
		}

		// This is kept across subtypes, so the first record of a new subtype with a different unit
		// does not flush anything because the totals were already cleared at the end of the
		// previous subtype.
		BusinessUnit processBU = null;

		for (int i = 0; i < subtypes; i++) {
			ArrayList repairLinesPerSubType = (ArrayList)repairLinesPerSubtypes.get(String.valueOf(i));

			if (repairLinesPerSubType == null || repairLinesPerSubType.size() < 1) continue; //there are no repair lines for the corresponding subtype

			Iterator it = repairLinesPerSubType.iterator();
			while (it.hasNext()) {
				rh = (RepairHistory)it.next();
			
				if (processBU==null) processBU = rh.getBusinessUnit();
				else if (processBU.getID()!=rh.getBusinessUnit().getID()) {
					if (billQty>0) {
						int prevLastLineNumber = lastLineNumber;
						lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
						// createRepairLine returns the same number when it adds no line; the
						// grouped records are then set to status 3 so they are not billed later.
						if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);

						// start the totals of the next business unit from zero
						billQty = 0;
						amount = 0.0;
						lastRHs.clear();
					}
					processBU = rh.getBusinessUnit();
				}
	
				showDebugMessage(proxyPL,null, 5, "wemp=" + (rh.getWearerEmployment()==null ? 0 : rh.getWearerEmployment().getID()) +
							", product=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getProduct()==null) ? 0 : rh.getUniqueItem().getProduct().getID()) + 
							", size=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getSizeDefinition()==null) ? 0 : rh.getUniqueItem().getSizeDefinition().getID()) +
							", finMeth=" + ((rh.getUniqueItem()==null || rh.getUniqueItem().getFinishingMethod()==null) ? 0 : rh.getUniqueItem().getFinishingMethod().getID()) +
							", status=" + rh.getStatus());

				// Consecutive repairs for the same wearer employment, product, size and finishing
				// method collapse into one line, so the list must be ordered by these keys to
				// avoid split lines.
				if (rhTypeChanged(rh, lastWEmp, lastProduct, lastSize, lastFM)) {
					//create one rep line for all rep's from one lastRH dealing with the same Wearer, Product, Size and m.o.
					if (billQty>0) {
						int prevLastLineNumber = lastLineNumber;
						lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
						if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);//no line was created - move the whole repair history group to history
					}
	
					lastWEmp = rh.getWearerEmployment();
					lastProduct = rh.getUniqueItem()==null ? null : rh.getUniqueItem().getProduct();
					lastSize = rh.getUniqueItem()==null ? null : rh.getUniqueItem().getSizeDefinition();
					lastFM = rh.getUniqueItem() == null ? null : rh.getUniqueItem().getFinishingMethod();
					
					billQty = 0;
					amount = 0.0;
					lastRHs.clear();
				}
	
	
				currentPrice = pdPrices.findRepairPrice(trans, repairPriceLists, rh.getRepairType(), invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
				rh.setPricePerMinute((currentPrice==null) ? -999.0 : currentPrice.getPricePerMinute());
				rh.setUnitPrice((currentPrice==null) ? -999.0 : currentPrice.getPrice());
				// Example: quantity 2, unit price 5.00, 0.50 per minute and 10 minutes gives 2 *
				// (5.00 + 5.00) = 20.00 before rounding. A missing price gives amount 0 while the
				// prices hold -999.0.
				rh.setAmount(currentPrice==null ? 0.0 :
						ABSUtil.round(rh.getQuantity() * (rh.getUnitPrice() + rh.getPricePerMinute() * rh.getMinutes()),
								invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				
				showDebugMessage(proxyPL,logProcessing, 3, "PRICE PER MINUTE=" + rh.getPricePerMinute() + ", PER UNIT=" + rh.getUnitPrice() + ", MINUTES="+ rh.getMinutes());

				// Repairs are moved to status 3 unless the customer flag for their kind equals 2:
				// customer-owned garment repairs use the COG flag, other garment repairs the
				// repair flag, and everything else the variable services flag.
				if (rh.getStatus()!=3) {
					if (rh.getRepairType().getCategory()==1) { //only for garment repairs
						if (rh.getUniqueItem()!=null && rh.getUniqueItem().isCustomerOwned()) { 
							if (invoiceHeader.getCustomer().getChargeRepairCog()!=2) {
									rh.setStatus(3);									
							}
						}
						else {
							if (invoiceHeader.getCustomer().getChargeRepairs()!=2) {
									rh.setStatus(3);									
							}
						}
					}
					else { //variable services
						if (invoiceHeader.getCustomer().getVariableServices()!=2) {
								rh.setStatus(3);
						}
					}
				}
				
				if (rh.getStatus()==0) {
					amount += rh.getAmount();
					billQty += rh.getQuantity();
					lastRHs.add(rh);
				}
			} //while
		
			if (billQty>0) {
				//LAST create one rep line for all rep's from one lastRH dealing with the same Wearer, Product, Size m.o.
				int prevLastLineNumber = lastLineNumber;
				lastLineNumber = createRepairLine(proxyPL, trans, customer, invoiceHeader, lastWEmp, lastProduct, lastSize, lastFM, billQty, amount, specialCharges, custSpecChargeAmounts, lastLineNumber, i, processBU.getID());
				if (prevLastLineNumber==lastLineNumber) setStatusForLastRHLines(lastRHs, 3);//no line was created - move the whole repair history group to history

				// start the totals of the next subtype from zero
				billQty = 0;
				amount = 0.0;
				lastRHs.clear();
			}
		
		} //for
		
		return lastLineNumber;
	}

	private int createRepairLine(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wemp, Product product, SizeDefinition sizeDef, FinishingMethod finMeth,
			int billQty, double amount, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber, int invoiceLineSubtype, long processBU_ID) throws ServerArchipelException {
		// If the related info cannot be loaded, a minimal Wearer is built from the employment link
		// so the line still shows the wearer number and name.
		if (wemp != null) {
			try {
				pdWearerEmployment.loadRelatedInfo(trans, wemp);
			}
			catch(Exception e) {
				// fall back to the wearer number and name from the employment link
				WearerEmploymentLink wempL = new WearerEmploymentLink(wemp.getID());
				pdWearerEmploymentLink.loadInfo(trans, wempL);
				wemp.setWearer(new Wearer());
				wemp.getWearer().setWearerNumber(wempL.getWearerNumber());
				wemp.getWearer().setFullName(wempL.getWearerName());
			}
		}
		if (product != null) {
			loadProductFromList(trans, product);
			updateStrDescription(product, customer.getLanguage());
		}
		if (sizeDef != null) {
			loadSizeDefinitionFromList(trans, sizeDef);
			updateStrDescription(sizeDef, customer.getLanguage());
		}

		if (finMeth != null) {
			loadFinishingMethodFromList(trans, finMeth);
				updateStrDescription(finMeth, customer.getLanguage());
				// The price factor is forced to 1 so the finishing method does not scale the
				// repair amount.
				finMeth.setPriceFactor(1); //standard
		}

		ProductListPerCustomer plpc=null;
		// The product list entry is looked up only when product, size and finishing method are all
		// known; otherwise plpc stays null.
		if (product!=null && sizeDef!=null && finMeth!=null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), customer.getID(), product.getID(), sizeDef.getID(), finMeth.getID());

		// This field is reset on every call, so its value only reflects the line currently being
		// built.
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;

		// When the billing-day check fails, no line is added and the unchanged line number makes
		// the caller move the grouped repairs to status 3.
		if (deliveryDaysUS) {
			if (directInvoiceHandlingCharges==2) {
				if (plpc != null) {
					if (!plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) {
						showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + invoiceHeader.getCustomer() + ": " + "Product list per customer has no billing day: Product " + product.getCode() + ", Size " + sizeDef.getCode());
						skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
					}
				} else if (!customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) {
					showWarningMessage(proxyPL,logProcessing,"\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day: ");
					skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
				}
			}
		}
		if (!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
			// Image care codes 1, 3, 5 and 7 suppress the repair line entirely; the caller then
			// marks the group as status 3.
			if (hasImageCare && plpc!=null && (plpc.getImageCare()==1 || plpc.getImageCare()==3
					|| plpc.getImageCare()==5 || plpc.getImageCare()==7))
				return lastLineNumber;

			// Garment insurance codes 1, 3, 5 and 7 that have started on or before the invoice
			// date still produce a line, but with billed quantity 0, while the amount below stays
			// set.
			if (hasEasyCare && (customer.getGarmentInsurance()==1 || customer.getGarmentInsurance()==3
										|| customer.getGarmentInsurance()==5 || customer.getGarmentInsurance()==7)
						&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate())<=0 && plpc!=null
						&& (plpc.getImageCare()==5 || plpc.getImageCare()==7
							|| plpc.getImageCare()==1 || plpc.getImageCare()==3))
				billQty=0; //do not charge anything

			TaxGroup taxGroup = product==null ? null : getTaxGroup(trans, customer, 2, product.getID());

			showDebugMessage(proxyPL,null, 4, "Create line billQty=" + billQty + ", amount=" + amount);
	
			InvoiceLineProduct ilp = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[6], invoiceHeader,
					product, sizeDef, finMeth, plpc != null ? plpc.getCustomCode() : null, plpc!=null ? plpc.getCustomDescription() : null, 
					plpc!=null ? plpc.getBillingMethod() : 0, 0, 0.0, 0.0, 0, billQty, 0, true, taxGroup,
					null, specialCharges, custSpecChargeAmounts, 0.0, false, processBU_ID, plpc);
			ilp.setWearerEmployment(wemp);
			// The amount is set directly from the grouped total after the line is created, so it
			// stays set even when billQty was forced to 0.
			ilp.setAmount(ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

			addSpecialChargesToInvLine(ilp, specialCharges, custSpecChargeAmounts);

			lastLineNumber++;
			ilp.setLineNumber(lastLineNumber);
			ilp.setInvoiceLineSubType(invoiceLineSubtype);
			invoiceHeader.getInvoiceLines().add(ilp);
		}
		return lastLineNumber;
	}
	
	private boolean rhTypeChanged(RepairHistory rh, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize,
			FinishingMethod lastFM) {
		// Two objects match when both are null or both are non-null with the same ID, so a change
		// between a null and a non-null employment, product, size or finishing method starts a new
		// group.
		if (!equals(rh.getWearerEmployment(), lastWEmp)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getProduct(), lastProduct)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getSizeDefinition(), lastSize)) return true;
		if (!equals(rh.getUniqueItem()==null ? null : rh.getUniqueItem().getFinishingMethod(), lastFM)) return true;
		return false;
	}

	private boolean ochTypeChanged(OutOfCirculationHistory och, WearerEmployment lastWEmp, Product lastProduct, SizeDefinition lastSize,
			BusinessUnit processBU) {
		if (!equals(och.getWearerEmployment(), lastWEmp)) return true;
		if (!equals(och.getProduct(), lastProduct)) return true;
		if (!equals(och.getSizeDefinition(), lastSize)) return true;
		if (!equals(och.getProcessBusinessUnit(), processBU)) return true;
		return false;
	}

	private boolean equals(PersistentObject po1, PersistentObject po2) {
		if (po1!=null && po2==null) return false;
		if (po1==null && po2!=null) return false;
		if (po1!=null && po2!=null && po1.getID()!=po2.getID()) return false;
		return true;
	}

}
