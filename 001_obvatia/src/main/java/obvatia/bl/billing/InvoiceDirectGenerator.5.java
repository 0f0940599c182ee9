package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {
	
	private ScheduledProcessLogFile logProcessing = null;
	
	private int garmentInsuranceBillDay;
	
	private void showWINVWarnings(ProxyCallbackProgressListener proxyPL, Transaction trans,
			ArrayList wearerInventories, ArrayList oldWInvLines, Date invoiceDate) throws ServerArchipelException {
		if (wearerInventories != null && wearerInventories.size() != 0) {
			showWarningMessage(proxyPL, logProcessing, "\t\t WARNING No lease charged for wearer inventories, please check if OK");
			Iterator it = wearerInventories.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode());
			}
		}
		// First pass over the old lines. It reports only the items whose inventory or wearer is
		// inactive on or before the invoice date. This pass must run first, because it removes the
		// items the next pass would otherwise report again.
		if (oldWInvLines != null && oldWInvLines.size() != 0) {
			boolean inactiveWIMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				// inventory and wearer still active after the invoice date: reported in the next loop
				if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) > 0
						&& ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) > 0) {
					continue;
				}
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				// The header is printed before the first reported item, and only if at least one
				// item gets past the activity check.
				if (!inactiveWIMessageGiven) {
					showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (inactive) not found in product catalog:");
					inactiveWIMessageGiven = true;
				}
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode());
				// take the item out of the list so the next loop does not report it again
				it.remove();
			}
		}
		// Items still in the list here were skipped above because both the inventory and the
		// wearer stay active after the invoice date. Each one is reported with its replaced item
		// count, and the header is printed only once.
		if (oldWInvLines != null && oldWInvLines.size() != 0) {
			boolean activeWIForReplacedItemsMessageGiven = false;
			Iterator it = oldWInvLines.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory)it.next();
				loadProductFromList(trans, wInv.getProduct());
				loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
				loadFinishingMethodFromList(trans, wInv.getFinishingMethod());
				if (!activeWIForReplacedItemsMessageGiven) {
					showWarningMessage(proxyPL, logProcessing, "\t\tWARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
					activeWIForReplacedItemsMessageGiven = true;
				}
				showWarningMessage(proxyPL, logProcessing, "\t\t\tWearer: " + wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: " + wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: " + wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: " + wInv.getFinishingMethod().getCode()
						+ ", no of replaced items: " + wInv.getCircInventory());				
			} 
		}
		
	}
	
	/**
	 * Garment rules apply only when the customer has garment delivery days and
	 * garmentInsuranceBillDay is 1. Otherwise the linen first-of-week rule decides. In both
	 * branches, when isRouteObligated is set, the date also needs a route stop for this customer
	 * on that weekday.
	 */
	private boolean isBilledOnDay(Transaction trans, Customer customer, java.sql.Date date) throws ServerArchipelException {
		if (customer.getGarmentDeliveryDays().size() > 0 && garmentInsuranceBillDay == 1) {
			if (isFirstOfWeekBilledGarmentOnDate(trans, date, customer)) {
				if (isRouteObligated) {
					if (pdRouteStop.checkIfExistsRouteStop(trans, -1, date, -1L, customer.getID(), ABSUtil.getABSDayOfWeek(date))) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			if (isFirstOfWeekBilledLinenOnDate(trans, date, customer)) {
				if (isRouteObligated) {
					if (pdRouteStop.checkIfExistsRouteStop(trans, -1, date, -1L, customer.getID(), ABSUtil.getABSDayOfWeek(date))) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				return false;
			}			
		}
	}
	
	/**
	 * Only the first entry of the linen delivery days list is compared, so the list order decides
	 * which day counts as first. A null or empty list gives false.
	 */
	private boolean isFirstDeliveryDayOfWeek(Customer customer, java.sql.Date date) {
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		if (customer.getLinenDeliveryDays() != null && customer.getLinenDeliveryDays().size() > 0 && ((DeliveryDay)customer.getLinenDeliveryDays().get(0)).getDayNumber() == dayNo) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the last invoice line number used. When no line is created, it returns the incoming
	 * lastLineNumber unchanged.
	 */
	private int createInsuranceLines(ProxyCallbackProgressListener proxyPL, Transaction trans, 
			Customer customer,
			InvoiceHeader invoiceHeader,
			ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM,
			Hashtable custSpecChargeAmounts, ArrayList specCharges, 
			boolean existsAnotherInvoice, int lastLineNumber) throws ServerArchipelException {
		// Price type 0 means one insurance line priced per customer for the whole quantity in
		// circulation. Any other type prices each product/size/finishing method entry separately.
		if (customer.getInsurancePriceType() == 0) {
			int invInCirc = 0;
			// With deliveryDaysUS set, a line is created only on a billing day. The COG garments
			// in circulation are subtracted from the inventory count, using the max-inventory flag
			// when the max method is chosen. Without it, the quantity comes from the
			// in-circulation items, and a line is created only when no other invoice exists.
			if (deliveryDaysUS) {
				if (isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate())) {
					if (invoiceInsuranceMethod == 1) {
						invInCirc = pdWearerInventory.getInCircInventory(trans, customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(trans, customer.getID(), invoiceHeader.getInvoiceDate(), false);
					} else {
						// use max inventory
						invInCirc = pdWearerInventory.getMaxInventory(trans, customer.getID(), invoiceHeader.getInvoiceDate());
						invInCirc -= pdUniqueItem.countCOGGarmentsInCirc(trans, customer.getID(), invoiceHeader.getInvoiceDate(), true);						
					}
				}
			} else {
				if (!existsAnotherInvoice) {
					if (invoiceInsuranceMethod == 1) {
						invInCirc = pdSQItemInCirculation.getInCircInventoryForCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
					} else {
						invInCirc = pdSQItemInCirculation.getMaxInventoryForCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
					}
				}
			}
			// The COG subtraction can push the count below zero, for example 3 in circulation
			// minus 5 COG gives -2. Clamping to 0 stops a negative line, and the check below then
			// skips the line entirely.
			if (invInCirc < 0) {
				invInCirc = 0;
			}
			if (invInCirc != 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "Create insurance line, qty =" + invInCirc);
				lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader, specCharges, custSpecChargeAmounts, lastLineNumber);
			}
		} else {
			if (insuranceLinesPerPSFM != null && insuranceLinesPerPSFM.size() > 0) {
				if (hasCustomerInsurancePriceProduct) {
					showDebugMessage(proxyPL, logProcessing, 2, "Create plpc insurance lines");
					for (CustomerProdSizeFM customerProdSizeFM : insuranceLinesPerPSFM) {
						// try product
						GenericPrice price = pdPrices.findPLPCInsurancePriceForInvoiceLines(trans, customerProdSizeFM.getCustomer().getID(),
							customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
						if (price != null) {
							lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader,
								customerProdSizeFM.getProduct(), customerProdSizeFM.getSizeDefinition(), customerProdSizeFM.getFinishingMethod(),
								customerProdSizeFM.getQty(), price.getPrice(), specCharges, custSpecChargeAmounts, lastLineNumber);
							// The line just created is found by matching its number to the
							// returned lastLineNumber. Its subtype and description are then
							// replaced with the garment insurance info for the customer's
							// language.
							ArrayList<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
							for (InvoiceLine invoiceLine : invoiceLines) {
								if (invoiceLine.getLineNumber() == lastLineNumber) {
									ArrayList infoForInsuranceLine = getInfoForInsurance(trans, invoiceHeader.getCustomer().getLanguage(),
										invoiceHeader.getCustomer().getGarmentInsurance(), 0);
									// Index 0 of the insurance info list holds the subtype and
									// index 1 holds the description, which is used both as the
									// line text and as the subtype description.
									int invLineSubType = (Integer)infoForInsuranceLine.get(0);
									String description = (String)infoForInsuranceLine.get(1);
									invoiceLine.setInvoiceLineSubType(invLineSubType);
									invoiceLine.setDescription(description);
									invoiceLine.setInvoicelineSubTypeDescription(description);
									break;
								}
							}
						} else {
							// find general insurance price
							GeneralInsurancePrice generalInsurancePrice = (GeneralInsurancePrice)pdPrices.findPrice(trans,
								9, customerProdSizeFM, invoiceHeader.getInvoiceDate());
							if (generalInsurancePrice != null) {
								lastLineNumber = createInsuranceLine_PricePerProduct(proxyPL, trans, customer, invoiceHeader,
										generalInsurancePrice.getProduct(), generalInsurancePrice.getSizeDefinition(), generalInsurancePrice.getFinishingMethod(),
										customerProdSizeFM.getQty(), generalInsurancePrice.getPrice(), specCharges, custSpecChargeAmounts, lastLineNumber);
							}
						}
					}
				} else {
					lastLineNumber = createInsuranceLines_PricePerProduct(proxyPL, trans, 
						insuranceLinesPerPSFM, customer, invoiceHeader, specCharges, custSpecChargeAmounts, lastLineNumber);
				}
			}
		}
		return lastLineNumber;
	}	

	private int createImageCareLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			int lastLineNumber, ArrayList specialCharges, Hashtable custSpecChargeAmounts) throws ServerArchipelException {
		int invInCirc = 0;
		// Merchandise type 1 takes its quantity from the rental quantity adjustments. Type 2 takes
		// it from wearer inventory for this product, size and finishing method. Any other type
		// leaves the quantity at 0, so no line is created.
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			// rent amount from the rental quantity adjustments
			invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, customer.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
		} else if (plpc.getProduct().getTypeOfMerchandise() == 2) {
			if (invoiceInsuranceMethod == 1) {
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false, true);
			} else {
				// use max inventory
				invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFM(trans, customer.getID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true, true);
			}
		}
		// Unlike the insurance quantity, this value is not clamped, so any non-zero result,
		// including a negative one, produces a line.
		if (invInCirc != 0) {
			showDebugMessage(proxyPL, logProcessing, 3, "Create imagecare line, qty =" + invInCirc);
			lastLineNumber = createInsuranceLine_PricePerCustomer(proxyPL, trans, invInCirc, customer, invoiceHeader,
					specialCharges, custSpecChargeAmounts, lastLineNumber, plpc);
		}
		return lastLineNumber;
	}

}
