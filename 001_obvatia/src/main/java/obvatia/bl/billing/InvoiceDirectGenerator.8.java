package obvatia.bl.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

	//invoice specific instance variables/fields
	
	/**
	 * logger to show the log messages in debug mode
	 */
	private ScheduledProcessLogFile logProcessing = null;

	/**
	 * The meanings of values 0, 1 and 2 can be read from the extend decision in
	 * addLossChargeInvoiceLine.
	 */
	private int directInvoiceHandlingCharges;
	
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
	
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;

	/**
	 * create an invoice line for a loss charge
	 */
	private int addLossChargeInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		ProductListPerCustomer plpc,
		WearerInventory wInventory,
		int billQuantity,
		Date dateInactive,
		InvoiceHeader invoiceHeader,
		int lastLineNumber,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		ArrayList[] invLineTypeCustSpecCharges,
		long invoiceLineSubType)
		throws ServerArchipelException {
		// Delegates without depreciation. The percentage is ignored when useDepreciation is false.
		return addLossChargeInvoiceLine(
			proxyPL,
			trans,
			customer,
			plpc,
			wInventory,
			billQuantity,
			dateInactive,
			invoiceHeader,
			lastLineNumber,
			taxGroup,
			specialCharges,
			custSpecChargeAmounts,
			invLineTypeCustSpecCharges,
			invoiceLineSubType,
			false,
			0.0);
	}

	/**
	 * create an invoice line for a loss charge
	 */
	private int addLossChargeInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		ProductListPerCustomer plpc,
		WearerInventory wInventory,
		int billQuantity,
		Date dateInactive,
		InvoiceHeader invoiceHeader,
		int lastLineNumber,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		ArrayList[] invLineTypeCustSpecCharges,
		long invoiceLineSubType,
		boolean useDepreciation,
		double percentage)
		throws ServerArchipelException {

		double price = plpc.getCurrentPriceValue(3);

		// A price of -999.0 marks a missing price and is never halved. A replacement price is
		// halved only for a non-zero subtype when reduceReplacementPrice allows it, for example
		// 40.0 becoming 20.0.
		if (price != -999.0 && invoiceLineSubType != 0L && reduceReplacementPrice(wInventory))
		{
			price = price / 2;
		}
		
		// The depreciation percentage is applied after the halving, so 50 percent of a halved 20.0
		// gives 10.0.
		if (useDepreciation)
		{
			//deprecaties berekenen mbv loss charge percentage van productlijnprijs
			price = percentage * price / 100;
		}

		//with a warn loss period of 1, the inactive date is shifted by one day
		if (warnLossPeriod == 1){
			// This shift happens before the week count, so it can move a loss into the next whole
			// week.
			dateInactive = ABSUtil.getDatePlusDays(dateInactive, 1);
		}
		
		//Check whether the number of weeks between invoice date and inactive date is at least the warn loss period
		int noOfWeeks =
			ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getInvoiceDate()) / 7;

		// Whole weeks are counted by integer division, so 13 days count as 1 week. The loss is
		// charged now once that count reaches weeksWarnLossCharge; otherwise the line only
		// announces the charge.
		boolean extend = noOfWeeks >= weeksWarnLossCharge;

		//with delivery days (US) the direct invoice handling charges setting decides,
		//otherwise the payment method of the customer
		if (extend) {
			// With US delivery days, setting 0 always charges. Setting 1 charges only for
			// merchandise type 1 (linen) or type 2 (garments) whose skip flag is off. Setting 2
			// charges only when the product list line is billed on the invoice date. Without US
			// delivery days, only payment method 1 charges.
			extend =
					deliveryDaysUS ? (		(directInvoiceHandlingCharges == 0)
									|| 	((directInvoiceHandlingCharges == 1)  	&& 	(		((plpc.getProduct().getTypeOfMerchandise() == 1) && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) 																					|| ((plpc.getProduct().getTypeOfMerchandise() == 2) && !skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)))
									|| 	((directInvoiceHandlingCharges == 2) 	&&	(plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())))
									):
										customer.getPaymentMethod() == 1;
		}

		//Don't create loss charge invoice lines when the utilization correction date is not after the invoice date
		if (plpc.getDateUtilCorrection() == null 
				||
				((plpc.getDateUtilCorrection() != null) && (ABSUtil.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) > 0))
			){
			// A null utilization correction date lets the line through. A date that is not later
			// than the invoice date skips the line completely, without advancing the line number.
			if (checkInvoiceLineData(
					proxyPL,
					plpc.getProduct(),
					plpc.getSizeDefinition(),
					plpc.getFinishingMethod(),
					price,
					billQuantity,
					"Loss charges",
					customer.getNumber())) {

				if(wInventory != null){
					loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
					updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());
				}

				//with easy care, unreturned merchandise is billed with a zero quantity
				boolean chargeZeroAmountForEasyCare = hasEasyCare
					&& (customer.getGarmentInsurance() == 2
						|| customer.getGarmentInsurance() == 3
						|| customer.getGarmentInsurance() == 7
						|| customer.getGarmentInsurance() == 6)
					&& ABSUtil.compareSQLDates(customer.getInsuranceStartDate(), invoiceHeader.getInvoiceDate()) <= 0
					&& plpc != null
					&& (plpc.getImageCare() == 2
						|| plpc.getImageCare() == 3
						|| plpc.getImageCare() == 6
						|| plpc.getImageCare() == 7);
				// For easy care, only the quantity is set to zero. The price and the extend
				// decision stay as they are, so the line still appears on the invoice.
				if(chargeZeroAmountForEasyCare)
					billQuantity = 0;

				showDebugMessage(
					proxyPL,
					logProcessing,
					4,
						"Create loss charge invoice line: Product="
						+ plpc.getProduct().getCode()
						+ ", SizeDef="
						+ plpc.getSizeDefinition().getCode()
						+ ", FinMeth="
						+ plpc.getFinishingMethod().getCode()
						+ ", BilledQty="
						+ billQuantity
						+ ", Price="
						+ price
						+ ", InvoiceLineSubType= "
						+ invoiceLineSubType);

				// A wearer inventory's own size takes precedence over the product list size.
				InvoiceLineProduct lossInvoiceLine =
					createProductInvoiceLine(
						proxyPL,
						trans,
						invoiceLineTypes[9],
						invoiceHeader,
						plpc.getProduct(),
						wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition(),
						plpc.getFinishingMethod(),
						plpc.getCustomCode(),
						plpc.getCustomDescription(),
						plpc.getBillingMethod(),
						plpc.getSoilCountMethod(),
						price,
						0.0,
						0,
						billQuantity,
						billQuantity,
						extend,
						taxGroup,
						null,
						PersistentObject.union(specialCharges, invLineTypeCustSpecCharges[9]),
						custSpecChargeAmounts,
						plpc.getCurrentPriceValue(3),
						plpc.getProcessBU_ID(),
						plpc);

				if (extend) {
					lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch"));
				} else {
					lossInvoiceLine.setRemark(
						res.getString("msgLossChargesBilledIn")
							+ " "
							+ (weeksWarnLossCharge - noOfWeeks)
							+ " "
							+ res.getString("msgWeeks"));
				}

				// The weeks to go never drop below zero once the warning period has passed, for
				// example 4 - 6 gives 0.
				lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
				//koppeling naar andere invoiceline om intern de factuur op te bouwen
				lossInvoiceLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				lastLineNumber++;
				lossInvoiceLine.setLineNumber(lastLineNumber);
				lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
				if (wInventory != null) {
					if(wInventory.getWearerEmployment() != null)
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(
								trans,
								wInventory.getWearerEmployment());
					lossInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

					// Only a charged loss is linked back to the inventory. An announced loss
					// leaves the inventory unlinked.
					if (extend)
						wInventory.setLossChargeInvoiceLine(lossInvoiceLine);
				}

				invoiceHeader.getInvoiceLines().add(lossInvoiceLine);

			}
		}
		// Returns the last line number used, unchanged when no line was added, so that callers can
		// keep numbering across methods.
		return lastLineNumber;
	}

	/**
	 * Creates Wash invoice lines per wearer.
	 */
	private int createWashInvLinesPerWearer(
			ProxyCallbackProgressListener proxyPL,
			Transaction trans,
			InvoiceLineType invoiceLineType, 
			InvoiceHeader invoiceHeader, 
			ProductListPerCustomer plpc,
			double price, 
			double discount, 
			int deliveredQty, 
			int billedQty, 
			boolean extend, 
			TaxGroup taxGroup,
			ArrayList specialCharges,
			Hashtable custSpecChargeAmounts,
			ArrayList deliveryScansForWash,
			int lastLineNumber,
			int checkCOG) throws ServerArchipelException {

		//Handling of moved COGs
		if (deliveryScansForWash != null && deliveryScansForWash.size() != 0) {
			// checkCOG 0 bills all scans. 1 bills only scans without charge washing. 2 bills only
			// scans with charge washing and marks the lines as subtype 15.
			if (checkCOG == 0) { //Sum of all moved COGs
				
				//bundle the delivery scans which have same product, size, finishingmethod and wearer employment with wash/COG indicator set to yes/no or no/yes
				Iterator it2 = deliveryScansForWash.iterator();
				DeliveryScan ds2 = null;
				boolean found = false;
				while (it2.hasNext()) {
					DeliveryScan ds1 = (DeliveryScan)it2.next();
					
					if (lineBelongToPLPC(plpc, new Product(ds1.getProductLink().getID()), new SizeDefinition(ds1.getSizeDefinitionLink().getID()), new FinishingMethod(ds1.getFinishingMethod().getID())) ) { 
						
						if (ds2 != null) {
							if ( ds2.getProductLink().getID() == ds1.getProductLink().getID()
									&& ds2.getSizeDefinitionLink().getID() == ds1.getSizeDefinitionLink().getID() 
								    && ds2.getFinishingMethod().getID() == ds1.getFinishingMethod().getID()
								    && ds2.getWearerEmploymentLink().getID() == ds1.getWearerEmploymentLink().getID()
								    && ds2.isChargeWashing() != ds1.isChargeWashing() ) {
								// Scans are merged only when product, size, finishing method and
								// wearer employment all match and their wash flags differ; the
								// merged count goes to the earlier scan, and the later one is
								// removed from the list.
								ds2.setTotalNumberOfPieces(ds1.getTotalNumberOfPieces() + ds2.getTotalNumberOfPieces());
								it2.remove();
								// Resetting ds2 makes the next matching scan start a new pair, so
								// one scan is never merged twice. Only adjacent matching scans are
								// compared, so the list order decides which scans combine.
								ds2 = null;
							}
						}
						
						if (ds2 == null)
							ds2 = ds1;
					}
				}
				
			}
			
			Iterator itDel = deliveryScansForWash.iterator();
			DeliveryScan ds = null;

			// Scans are billed only while billed quantity remains. A scan that matches is billed
			// in full even when it is larger than what remains, and the remainder is then clamped
			// at zero.
			while (itDel.hasNext() && (billedQty > 0)) {
				ds = (DeliveryScan) itDel.next();      // Find deliveryscans
				
				if (lineBelongToPLPC(plpc, new Product(ds.getProductLink().getID()), new SizeDefinition(ds.getSizeDefinitionLink().getID()), new FinishingMethod(ds.getFinishingMethod().getID())) &&
						( (checkCOG == 1 && (!ds.isChargeWashing())) || 
						  (checkCOG == 2 && (ds.isChargeWashing())) || 
						  (checkCOG == 0)
						)
						) { 

					InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL,
							trans, 
							invoiceLineType, 
							invoiceHeader, 
							plpc.getProduct(),
							ds.getSizeDefinitionLink().getSizeDefinition(),
							plpc.getFinishingMethod(),
							plpc.getCustomCode(),
							plpc.getCustomDescription(),
							plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),
							price, 
							discount, 
							ds.getTotalNumberOfPieces(), 
							ds.getTotalNumberOfPieces(), 
							0, 
							extend, 
							taxGroup,
							null, 
							specialCharges, 
							custSpecChargeAmounts, 
							plpc.getCurrentPriceValue(3), 
							plpc.getProcessBU_ID(), 
							plpc);

					lastLineNumber++;
					// Scan-based lines always get subtype 1, except that COG-only lines get 15.
					// The remainder line below keeps its default subtype unless checkCOG is 2.
					washInvoiceLine.setInvoiceLineSubType(1L);
					if (checkCOG == 2)
						washInvoiceLine.setInvoiceLineSubType(15L);
					washInvoiceLine.setLineNumber(lastLineNumber);
					washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

					// Weareremploymentlink overzetten
					if(ds.getWearerEmploymentLink() != null) {
						washInvoiceLine.setWearerEmployment(new WearerEmployment(ds.getWearerEmploymentLink().getID()));
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, washInvoiceLine.getWearerEmployment());
					}

					invoiceHeader.getInvoiceLines().add(washInvoiceLine);

					// This reads the wearer from the line, so it expects the scan to carry a
					// wearer employment link.
					showDebugMessage(proxyPL,
							logProcessing,
							6,
							"DeliveryScans:  " +
							",Wearer=" + washInvoiceLine.getWearerEmployment().getWearer().getWearerNumber() +
							" ,Quantity=" + ds.getTotalNumberOfPieces());

					billedQty -= ds.getTotalNumberOfPieces();
					if (billedQty < 0)
						billedQty = 0;
					deliveredQty -= ds.getTotalNumberOfPieces();
					if (deliveredQty < 0)
						deliveredQty = 0;

					// A billed scan is removed from the shared list, so a later call for another
					// product list line cannot bill it again.
					itDel.remove();      // Remove delivery scan
				}
			}
		}
		// Add remaining wash invoice line
		if(billedQty > 0
				) { 
			InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(proxyPL, 
					trans, 
					invoiceLineType, 
					invoiceHeader, 
					plpc.getProduct(),
					plpc.getSizeDefinition(),
					plpc.getFinishingMethod(), 
					plpc.getCustomCode(),
					plpc.getCustomDescription(),
					plpc.getBillingMethod(),
					plpc.getSoilCountMethod(),
					price, 
					discount, 
					deliveredQty, 
					billedQty, 
					0, 
					extend, 
					taxGroup, 
					null, 
					specialCharges,
					custSpecChargeAmounts,
					plpc.getCurrentPriceValue(3), 
					plpc.getProcessBU_ID(), 
					plpc);
			lastLineNumber++;
			washInvoiceLine.setLineNumber(lastLineNumber);
			washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			if (checkCOG == 2)
				washInvoiceLine.setInvoiceLineSubType(15L);
			invoiceHeader.getInvoiceLines().add(washInvoiceLine);
		}

		return lastLineNumber;
	}

	/**
	 * Creates lease wash invoice lines for the wearer inventories that belong to the product list line.
	 */
	private int createWashInvLinesForLease(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc,
		ArrayList deliveryNotes,
		ArrayList wearerInventoriesCopyForWash,
		TaxGroup taxGroup,
		ArrayList specialCharges,
		Hashtable custSpecChargeAmounts,
		int lastLineNumber,
		boolean deliveredQtyPerInventory)
		throws ServerArchipelException {

		if(wearerInventoriesCopyForWash != null && wearerInventoriesCopyForWash.size() != 0){
			Iterator it = wearerInventoriesCopyForWash.iterator();

			while (it.hasNext()) {
				WearerInventory wInventory = (WearerInventory) it.next();
				loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
				updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage());

				if (lineBelongToPLPC(plpc, 
									wInventory.getProduct(), 
								    wInventory.getSizeDefinition(), 
								    wInventory.getFinishingMethod())
				) { 

					showDebugMessage(proxyPL,
						logProcessing,
						6,
							"WInventory="
								+ wInventory.getID()
								+ " Product="
								+ plpc.getProduct().getCode()
								+ ", Size="
								+ wInventory.getSizeDefinition().getCode()
								+ ", FinMethod="
								+ plpc.getFinishingMethod().getCode());

					int m_delivered = 0;
					int billedQty = 0;
					
					if (deliveredQtyPerInventory){
						//the delivered quantity is taken from the wearer inventory
						billedQty = wInventory.getDeliveredQtyPerInventory();
						m_delivered = billedQty;
					}else{
						// Without delivery notes, the delivered quantity stays 0 and the billed
						// quantity falls back to the changes per week.
						if (deliveryNotes.size() >= 1) {
							m_delivered =
								pdDeliveryScan.getRealDeliveredQty(
									trans,
									wInventory.getWearerEmployment().getID(),
									-1,
									plpc.getProduct().getID(),
									wInventory.getSizeDefinition().getID(),
									plpc.getFinishingMethod().getID(),
									true,
									deliveryNotes);
						}
	
						billedQty = wInventory.getChangesPerWeek();
	
						// If charge over use and delivered quantity larger than changes per week, then don't take changesPerWeek, but take delivered quantity
						if (plpc.isChargeOverUse() && m_delivered > wInventory.getChangesPerWeek()) {
							billedQty = m_delivered;
						}
					}

					double price = 0.0;

					// Per-inventory quantities take a generic wash price unless
					// getChargeWashesOnlyForCOG is 0. When no price is found, -999.0 marks it as
					// missing for checkInvoiceLineData.
					if (!deliveredQtyPerInventory || (deliveredQtyPerInventory && plpc.getChargeWashesOnlyForCOG() == 0)) {
						price = plpc.getCurrentPriceValue(1);
					}
					else {
						GenericWashPrice gwp =  pdPrices.findWashPrice(trans, 
								(plpc.getChargeWashesOnlyForCOG() != 2 ? 2 : 1), invoiceHeader.getCustomer().getID(),
								plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), plpc.getID());
					
						price = (gwp==null ? -999.0 : gwp.getPrice());
					}
					
					double discount = plpc.getCurrentDiscountValue(1);
					
					if (checkInvoiceLineData(
						proxyPL,
						plpc.getProduct(),
						wInventory.getSizeDefinition(),
						plpc.getFinishingMethod(),
						price,
						billedQty,
						"Wash",
						customer.getNumber()))
					{
						InvoiceLineProduct washInvoiceLine = createProductInvoiceLine(
							proxyPL,
							trans,
							invoiceLineTypes[2],
							invoiceHeader,
							plpc.getProduct(),
							wInventory.getSizeDefinition(),
							plpc.getFinishingMethod(),
							plpc.getCustomCode(),
							plpc.getCustomDescription(),
							plpc.getBillingMethod(),
							plpc.getSoilCountMethod(),
							price,
							discount,
							m_delivered,
							billedQty,
							0,
							deliveryDaysUS ? true : customer.getPaymentMethod() == 1,
							taxGroup,
							null,
							specialCharges,
							custSpecChargeAmounts,
							plpc.getCurrentPriceValue(3),
							plpc.getProcessBU_ID(),
							plpc);

						washInvoiceLine.setInvoiceLineSubType(13L);
						lastLineNumber++;
						washInvoiceLine.setLineNumber(lastLineNumber);
						washInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());

						// Weareremploymentlink overzetten
						if (wInventory.getWearerEmployment() != null)
							pdWearerEmploymentLink.loadRelatedInfoForInvoice(
								trans,
								wInventory.getWearerEmployment());
						washInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());

						// A positive value means under-use and a negative value means over-use.
						// For example 5 changes against 7 delivered gives -2.
						washInvoiceLine.setQtyOverUnderUse(wInventory.getChangesPerWeek() - m_delivered);

						invoiceHeader.getInvoiceLines().add(washInvoiceLine);
					}


					// Remove wearer inventory from list so it cannot be used twice
					if (!deliveredQtyPerInventory)
						it.remove();
				}
			}
			return lastLineNumber;
		}
		else 
			return lastLineNumber;
	}
}
