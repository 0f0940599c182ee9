package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.Transaction;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{

	// Builds wash and sales invoice lines from price lists, delivery notes and client delivery notes,
	// together with the related under-use handling.
	protected void					createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList deliveryNotes, ArrayList cdnLines, ArrayList processedCDNLines, CostCenter defaultCostCenter, boolean checkFreeOfCharge, ArrayList soilHistory, ArrayList custActivities)
			throws ServerArchipelException {

		// Price list type 1 is wash and 4 is sales, matching the debug messages; discount lists
		// come from the same call with the last argument false.
		ArrayList wPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				1, invoiceHeader.getEndDate(), true);
		ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				1, invoiceHeader.getEndDate(), false);
		ArrayList sPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
				4, invoiceHeader.getEndDate(), true);
		ArrayList rPriceLists = null;
		ArrayList rDiscountLists = null;
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Price Lists active at " + invoiceHeader.getEndDate() + "=" + (wPriceLists == null ? -1 : wPriceLists.size()));
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Wash Discount Lists active at " + invoiceHeader.getEndDate() + "=" + (wDiscountLists == null ? -1 : wDiscountLists.size()));
		showDebugMessage(proxyPL, logProcessing, 3, "Number of Sales Price Lists active at " + invoiceHeader.getEndDate() + "=" + (sPriceLists == null ? -1 : sPriceLists.size()));
		if (hasUnderUse) {
			// Rent price and discount lists (type 2) are loaded only when under-use applies, and
			// stay null otherwise.
			rPriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
					2, invoiceHeader.getEndDate(), true);
			rDiscountLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
					2, invoiceHeader.getEndDate(), false);
			showDebugMessage(proxyPL, logProcessing, 3, "Number of Rent Price Lists active at " + invoiceHeader.getEndDate() + "=" + (rPriceLists == null ? -1 : rPriceLists.size()));
		}

		Hashtable allActiveWASHPriceListsPerDate = new Hashtable();
		Hashtable allActiveSALESPriceListsPerDate = new Hashtable();
		ArrayList deliveryEndOfWeeks = getDistinctEndOfWeeksDeliveryDates(deliveryNotes, cdnLines);
		// Delivery end of weeks must also cover the on-site inventory dates
		if (plpcLines != null && plpcLines.size() > 0) {
			Iterator plpcIt = plpcLines.iterator();
			while (plpcIt.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) plpcIt.next();
				// Only soil-based lines with billing method 3 contribute the week ends of their
				// on-site inventory dates.
				if (plpc.isInvWashBasedOnSoil() && plpc.getBillingMethod() == 3) {
					ArrayList onSiteInventoryAdjustments = plpc.getOnSiteInventoryAdjustmentLines();
					if (onSiteInventoryAdjustments != null && onSiteInventoryAdjustments.size() > 0) {
						Iterator onSiteInventoryIt = onSiteInventoryAdjustments.iterator();
						while (onSiteInventoryIt.hasNext()) {
							Date dateReceiving = ((OnSiteInventoryAdjustment) onSiteInventoryIt.next()).getInventoryDate();
							if (!deliveryEndOfWeeks.contains(dateReceiving)) {
								Date endOfWeekDateReceiving = ABSUtil.getDateLastDayOfWeek(dateReceiving);
								deliveryEndOfWeeks.add(endOfWeekDateReceiving);
							}
						}
					}
				}
			}
		}
		Date endOfWeek = ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate());
		// For forCompanyLLG the week is taken to end one day before the date getDateLastDayOfWeek
		// returns.
		if (forCompanyLLG) {
			endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
		}
		if (!deliveryEndOfWeeks.contains(endOfWeek))
			deliveryEndOfWeeks.add(endOfWeek);
		// If the invoice end date is not itself the computed week end, the week end seven days
		// earlier is added too. For example, an end date falling mid-week yields both the
		// following week end and the one before it.
		if (ABSUtil.compareSQLDates(endOfWeek, invoiceHeader.getEndDate()) != 0) {
			endOfWeek = ABSUtil.getDateClear(ABSUtil.getDatePlusDays(endOfWeek, -7));
		}
		if (!deliveryEndOfWeeks.contains(endOfWeek))
			deliveryEndOfWeeks.add(endOfWeek);
		// Sorting and then reversing puts the week-end dates newest first, so the price-list
		// lookups below run from the latest week backwards.
		Collections.sort(deliveryEndOfWeeks);
		Collections.reverse(deliveryEndOfWeeks);
		// Price lists are looked up per week only when the price determination method is 1, the
		// frequency id is not 115, and the frequency id is nonzero or directInvoiceAllServices is
		// set. Otherwise every week-end date maps to the lists active at the invoice end date.
		if (invoicePriceDeterminationMethod == 1 && invoiceHeader.getInvoiceFrequency().getID() != 115L
				&& (invoiceHeader.getInvoiceFrequency().getID() != 0L || directInvoiceAllServices)) {
			Iterator itHelperDates = deliveryEndOfWeeks.iterator();
			while (itHelperDates.hasNext()) {
				Date lastDayOfWeek = (Date)itHelperDates.next();
				ArrayList activePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
						1, lastDayOfWeek, true);
				// A week with no active lists gets no entry, so lookups for that date find nothing
				// in the map.
				if (activePriceLists != null)
					allActiveWASHPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
				activePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(),
						4, lastDayOfWeek, true);
				if (activePriceLists != null)
					allActiveSALESPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
			}
		} else {
			if (deliveryEndOfWeeks != null && deliveryEndOfWeeks.size() > 0) {
				Iterator itHelperDates = deliveryEndOfWeeks.iterator();
				while (itHelperDates.hasNext()) {
					Date lastDayOfWeek = (Date)itHelperDates.next();
					allActiveWASHPriceListsPerDate.put(lastDayOfWeek, wPriceLists);
					allActiveSALESPriceListsPerDate.put(lastDayOfWeek, sPriceLists);
				}
			}
		}
		Date startUnderUse = null;
		Date endUnderUse = invoiceHeader.getEndDate();
		boolean monthEnd = false;
		// startUnderUse is set only for method 1 at month end and for method 4. It stays null for
		// methods 2 and 3 and when these conditions fail.
		if (hasUnderUse &&
				(invoiceHeader.getInvoiceFrequency().getID() != 0L || directInvoiceAllServices) &&
				invoiceHeader.getInvoiceType() != 4
				) {
			if (underUseMethod == 1) {
				monthEnd = shouldBillUnderUse(invoiceHeader);
				if (monthEnd) {
					startUnderUse = ABSUtil.getDateFirstDayOfMonth(invoiceHeader.getStartDate());
					showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Monthly underuse calculation)=" + ABSUtil.getDefaultDateFormat().format(startUnderUse));
				}
			} else if (underUseMethod == 2) {
				if (invoiceHeader.getInvoiceFrequency().isWeekly()) {
					showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Weekly underuse calculation)=" + (startUnderUse != null ? ABSUtil.getDefaultDateFormat().format(startUnderUse) : " "));
				}
			} else if (underUseMethod == 4) {
				startUnderUse = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getStartDate());
				showDebugMessage(proxyPL, logProcessing, 3, "Start UnderUse(Weekly underuse calculation for linen and garments)=" + ABSUtil.getDefaultDateFormat().format(startUnderUse));
			}
		}

		Hashtable allActiveWASHPricesPerDate = new Hashtable();
		Hashtable allActiveSALESPricesPerDate = new Hashtable();
		if (plpcLines != null && plpcLines.size() != 0) {
			Iterator it = plpcLines.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				if (plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek)
						|| plpc.shouldInvoice(5, 0)
						) {
					// The price maps are recreated for every product line because
					// buildPriceListsPerDate fills them for a single plpc. Reusing them would
					// carry prices over from the previous product.
					allActiveWASHPricesPerDate.clear();
					allActiveWASHPricesPerDate = null;
					allActiveWASHPricesPerDate = new Hashtable();
					allActiveSALESPricesPerDate.clear();
					allActiveSALESPricesPerDate = null;
					allActiveSALESPricesPerDate = new Hashtable();
					plpc.setCurrentDiscount(1,
							pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate()));
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 1, allActiveWASHPriceListsPerDate, allActiveWASHPricesPerDate);
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
					// Index where this product's first new invoice line will go. It is read before
					// any lines are created for the product, and is paired with cSize - 1 below to
					// bound the lines the under-use methods work on.
					int lastLineIndex = (invoiceHeader.getInvoiceLines() == null ? 0 : invoiceHeader.getInvoiceLines().size());
					showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PLPC " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode() + ", ChargeWashesOnlyForCOG= " + plpc.getDescriptionChargeWashesOnlyForCOG());
					// A "*" size line that is not soil-based with billing method 3 is split into
					// per-size dummy lines taken from the delivery notes. These are invoiced
					// before the line itself. The per-size price maps are shared by all dummy
					// lines of this product.
					if (plpc.getSizeDefinition().getCode().equals("*") && (!plpc.isInvWashBasedOnSoil() || plpc.getBillingMethod() != 3)) {
						boolean wash = plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, false, hasHeavySoil, ssChargeWashChangesWeek);
						ArrayList dummyPLPCs = getDummyPLPCLinesFromPN(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, (wash ? wPriceLists : sPriceLists), (wash ? wDiscountLists
								: null), (wash ? 1 : 4));
						if (dummyPLPCs != null) {
							Hashtable allActiveWASHPricesPerDatePerSize = new Hashtable();
							Hashtable allActiveSALESPricesPerDatePerSize = new Hashtable();
							Iterator itDummy = dummyPLPCs.iterator();
							while (itDummy.hasNext()) {
								ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) itDummy.next();
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 1, allActiveWASHPriceListsPerDate,
										allActiveWASHPricesPerDatePerSize);
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), dummyPLPC, invoiceHeader, 4,
										allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDatePerSize);
								createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, deliveryNotes, cdnLines, processedCDNLines, true, checkFreeOfCharge,
										allActiveWASHPricesPerDatePerSize, allActiveSALESPricesPerDatePerSize, soilHistory);
							}

							allActiveWASHPricesPerDatePerSize.clear();
							allActiveWASHPricesPerDatePerSize = null;
							allActiveSALESPricesPerDatePerSize.clear();
							allActiveSALESPricesPerDatePerSize = null;
						}
					}

					createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, true, checkFreeOfCharge,
							allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
					// Under-use is priced with the rent lists only for billing method 2 and for
					// invoice types other than 4.
					if (hasUnderUse && plpc.getBillingMethod() == 2 && invoiceHeader.getInvoiceType() != 4) {
						// cSize is taken after createWASHorSALESInvoiceLines has run, so
						// lastLineIndex up to cSize - 1 covers only the invoice lines this product
						// just added. If it added none, the end index is lower than the start.
						int cSize = (invoiceHeader.getInvoiceLines() == null ? 0 : invoiceHeader.getInvoiceLines().size());
						plpc.setCurrentPrice(2,
								pdPrices.findPrice(trans, 2, rPriceLists, plpc, invoiceHeader.getEndDate()));

						plpc.setCurrentDiscount(2,
								pdPrices.findDiscount(trans, 2, rDiscountLists, plpc, invoiceHeader.getEndDate()));
						// Method 1 bills under-use only at month end, methods 3 and 4 (without
						// directInvoiceAllServices) bill it over the whole period, method 4 with
						// directInvoiceAllServices bills it per week, and method 2 bills it per
						// week from the line range.
						if ((underUseMethod == 1 && monthEnd) || underUseMethod == 3 ||
								(underUseMethod == 4 && !directInvoiceAllServices)) {
							createUNDERUSELine(proxyPL, logProcessing, trans, invoiceHeader, plpc, startUnderUse, endUnderUse, lastLineIndex, cSize - 1,
									defaultCostCenter, underUseMethod);
						}
						if (underUseMethod == 4 && directInvoiceAllServices) {
							createUNDERUSELinePerWeekUnderuse4(proxyPL, logProcessing, trans, invoiceHeader, plpc, startUnderUse, endUnderUse, lastLineIndex, cSize - 1,
									defaultCostCenter, underUseMethod);
						}
						if (underUseMethod == 2) {
							createUNDERUSELinePerWeek(proxyPL, logProcessing, trans, invoiceHeader, plpc, lastLineIndex, cSize - 1, defaultCostCenter);
						}
					}
				} else {
					showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode());
					// Delivery note lines for skipped products are removed here, so the loop over
					// delivery notes below does not pick them up as products missing from the
					// list. This is not done when directInvoiceAllServices is set.
					if (deliveryNotes != null && !directInvoiceAllServices) {
						removeMatchingLines(plpc, deliveryNotes, false);
					}
				}
			}
		}

		ArrayList plpclistdummy = new ArrayList();
		if (deliveryNotes != null) {
			Iterator it = deliveryNotes.iterator();
			while (it.hasNext()) {
				PackingNote packingNote = (PackingNote) it.next();
				// Delivery notes with a free-of-charge reason are passed over entirely.
				if (packingNote.getAllPackingNoteLines() != null && packingNote.getFreeOfChargeReason() == null) {
					Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
					while (itLines.hasNext()) {
						PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
						ProductListPerCustomer plpc = new ProductListPerCustomer();
						plpc.setCustomerID(invoiceHeader.getCustomer().getID());
						// Billing method 4 is set only for the existence lookup and is reset to 0
						// before invoicing.
						plpc.setBillingMethod(4);
						plpc.setProduct(pnLine.getProduct());
						plpc.setSizeDefinition(pnLine.getSizeDefinition());
						plpc.setFinishingMethod(pnLine.getFinishingMethod());
						int isPLPC = 0;
						if (directInvoiceAllServices) {
							isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc, true, true);
						} else {
							isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc);
						}
						loadProductFromList(trans, plpc.getProduct());
						loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
						loadFinishingMethodFromList(trans, plpc.getFinishingMethod());
						if (plpc.getProduct().getTypeOfMerchandise() == 3) {
							// When the required invoice line type is not defined (5 for
							// merchandise type 3, 2 otherwise), the line is dropped both from the
							// note's id list and from its lines, so it is never billed.
							if (!isInvoiceLineTypeDefined(5)) {
								packingNote.getPackingNoteLinesIds().remove(pnLine.getID());
								itLines.remove();
								continue;
							}
							plpc.setCurrentPrice(4,
									pdPrices.findPrice(trans, 4, sPriceLists, plpc, invoiceHeader.getEndDate()));
						} else {
							if (!isInvoiceLineTypeDefined(2)) {
								packingNote.getPackingNoteLinesIds().remove(pnLine.getID());
								itLines.remove();
								continue;
							}
							// Products already in the list (isPLPC 1 or 2) are dropped when the
							// list does not invoice them as wash or when it invoices them as type
							// 5. Only the line is removed here; the note's id list keeps its id.
							if ((isPLPC == 2 || isPLPC == 1)
									&& (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) || plpc.shouldInvoice(5, 0))) {
								itLines.remove();
								continue;
							}
							if (isPLPC == 0 && forCompanyLLG) {
								plpc.setChargeWashesOnlyForCOG(0);
							}
							plpc.setCurrentPrice(1,
									pdPrices.findPrice(trans, 1, wPriceLists, plpc, invoiceHeader.getEndDate()));
							plpc.setCurrentDiscount(1,
									pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, invoiceHeader.getEndDate()));
						}
						plpc.setBillingMethod(0);

						updateStrDescription(plpc.getProduct(), invoiceHeader.getCustomer().getLanguage());
						updateStrDescription(plpc.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
						updateStrDescription(plpc.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
						// found stays false when there is no customer-specific product group row
						// (NoDataFoundException) or the row has no custom code. In that case the
						// standard group and its description are loaded instead.
						boolean found = false;
						try {
							ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
							pgpc.setCustomer(invoiceHeader.getCustomer());
							pgpc.setProductGroup(plpc.getProduct().getProductGroup());
							pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
							plpc.setProcessBU_ID(packingNote.getProcessBU().getID());
							if (pgpc.getCustomCode() != null) {
								plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
								plpc.getProduct().getProductGroup()
										.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
								found = true;
							}
						} catch (NoDataFoundException ndfe) {
							// do nothing
						}

						if (!found) {
							getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
							updateStrDescription(plpc.getProduct().getProductGroup(), invoiceHeader.getCustomer().getLanguage());
						}
						if (plpc != null) {
							plpclistdummy.add(plpc);
							// These lines are given negative ids -1, -2, -3 and so on in the order
							// they are built, which keeps them apart from stored positive ids.
							plpc.setID(-1 * plpclistdummy.size());
						}
					}
				}
			}
			if (plpclistdummy != null && plpclistdummy.size() > 0) {
				Iterator itp = plpclistdummy.iterator();
				while (itp.hasNext()) {
					ProductListPerCustomer plpc = (ProductListPerCustomer) itp.next();
					showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
							+ plpc.getFinishingMethod().getCode());
					allActiveWASHPricesPerDate.clear();
					allActiveWASHPricesPerDate = null;
					allActiveWASHPricesPerDate = new Hashtable();
					allActiveSALESPricesPerDate.clear();
					allActiveSALESPricesPerDate = null;
					allActiveSALESPricesPerDate = new Hashtable();
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 1, allActiveWASHPriceListsPerDate, allActiveWASHPricesPerDate);
					buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
					createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, false, checkFreeOfCharge,
							allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
				}
			}
		}

		// The loop runs until getDummyPLPCfromCDN returns null. The first call passes the sales
		// lists; every later call passes the wash lists and discounts.
		ProductListPerCustomer plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), sPriceLists, null, 3, custActivities);
		while (plpc != null) {
			// A customer id of -1 marks a product whose activity is separate or has a different
			// frequency, so it is logged and not invoiced.
			if (plpc.getCustomerID() == -1) {
				showDebugMessage(proxyPL, logProcessing, 2, "PRODUCT " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
						+ plpc.getFinishingMethod().getCode() + " " + "will not be invoiced: Activity is separate or with different frequency");
			} else {
				showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC from client delivery notes  " + plpc.getProduct().getCode() + ", "
						+ plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
				// Only the sales price map is rebuilt here; the wash map passed on is whatever the
				// previous loop left behind.
				allActiveSALESPricesPerDate.clear();
				allActiveSALESPricesPerDate = null;
				allActiveSALESPricesPerDate = new Hashtable();
				buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 4, allActiveSALESPriceListsPerDate, allActiveSALESPricesPerDate);
				createWASHorSALESInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, deliveryNotes, cdnLines, processedCDNLines, false, checkFreeOfCharge,
						allActiveWASHPricesPerDate, allActiveSALESPricesPerDate, soilHistory);
			}
			plpc = getDummyPLPCfromCDN(trans, cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 3, custActivities);
		}

		// The maps are cleared and released once all products have been invoiced.
		allActiveWASHPriceListsPerDate.clear();
		allActiveWASHPriceListsPerDate = null;
		allActiveSALESPriceListsPerDate.clear();
		allActiveSALESPriceListsPerDate = null;
		allActiveWASHPricesPerDate.clear();
		allActiveWASHPricesPerDate = null;
		allActiveSALESPricesPerDate.clear();
		allActiveSALESPricesPerDate = null;
		deliveryEndOfWeeks = null;
	}

}
