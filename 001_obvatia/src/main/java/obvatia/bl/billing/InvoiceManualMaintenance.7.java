package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Maintains the virtual lines of an invoice (special charge, minimum amount and tax lines) when
 * one line is edited by hand. Lookup helpers are held in fields, and some state, such as seqTaxes,
 * taxableCountry and suppressPerTaxGroup, is filled by other calls before it is read here.
 */
public class InvoiceManualMaintenance extends MethodObject {
	private IPDTaxGroup pdTaxGroup;
	private IPricesPDHelper pdPrices;
	private IPDStates pdStates;
	protected IPDCityCounty pdCityCounty;
	private Country taxableCountry;
	private Integer seqTaxes = null;
	protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
	private ArrayList suppressPerTaxGroup;

	/**
	 * Refreshes the invoice of the changed line and updates its virtual lines:
	 * 1. the special charge lines
	 * 2. the minimum invoice amount line
	 * 3. the tax lines (per state, city and county and per tax type for US
	 * tax definitions, per tax group otherwise)
	 */
	public InvoiceHeader getVirtualInvoiceHeader(Transaction trans,
			InvoiceLine changedInvoiceLine, boolean newLine)
			throws ServerArchipelException {

		/*********************************************************************
		 * Obtain Invoice Header
		 *********************************************************************/
		InvoiceHeader invoiceHeader = changedInvoiceLine
				.getInvoiceHeader();
		// Customer state, city and county records are loaded when their code is the empty string,
		// before any tax lookups below read them.
		if ((invoiceHeader.getCustomer().getStates() != null)
				&& ("".equals(invoiceHeader.getCustomer().getStates().getCode()))) {
			pdStates.load(trans, invoiceHeader.getCustomer()
					.getStates());
		}
		if ((invoiceHeader.getCustomer().getCityTaxAuthority() != null)
				&& ("".equals(invoiceHeader.getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))) {
			pdCityCounty.load(trans, invoiceHeader.getCustomer()
					.getCityTaxAuthority());
		}
		if ((invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
				&& ("".equals(invoiceHeader.getCustomer()
						.getCountyTaxAuthority().getTaxAuthorityCode()))) {
			pdCityCounty.load(trans, invoiceHeader.getCustomer()
					.getCountyTaxAuthority());
		}
		/***********************************************************************************
		 * Special charges - the case when they are changed and/or we are adding
		 * a new one
		 ***********************************************************************************/
		invoiceHeader.getCurrency()
				.getInvoiceAmountDecimals();
		ArrayList allInvoiceLines = invoiceHeader.getInvoiceLines();
		if (newLine) {
			// The changed line is put at index 0 only for the length of this call, so that the
			// totals below include it. It is removed again at the end, so every add or remove
			// between here and there must leave index 0 in place.
			allInvoiceLines.add(0, changedInvoiceLine);
		}
		InvLineAndIndex invLineAndIndex = null;
		Integer spCharges = getSeqSpecialCharges(trans);
		if (spCharges != null) {
			InvoiceLineVarious invoiceLineSpecialCharge = null;
			if ((changedInvoiceLine.getAllSpecialCharges()) != null) {
				CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
						invoiceHeader.getCustomer(),
						spChargeAppliedToSpChargeInvLine);
				boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

				Iterator itSpecialCharge = changedInvoiceLine
						.getAllSpecialCharges().iterator();
				ArrayList specialChargePriceLists = pdPrices
						.getAllActivePriceLists(trans,
								invoiceHeader.getCustomer(),
								10,
								invoiceHeader.getEndDate(), true);
				while (itSpecialCharge.hasNext()) {
					CustomerSpecialCharge specialCharge = (CustomerSpecialCharge) itSpecialCharge
							.next();
					if (specialCharge.isFixedAmount()) {
						// Fixed amount charges get no virtual line here, even when the changed
						// line carries them.
						continue; // fixed amount charges are skipped
					}
					// The special charge line is found by its code, with tax type 0.
					invLineAndIndex = getInvoiceLineOfTypeAndCode(
							allInvoiceLines,
							getInvoiceLineTypeSC(trans),
							specialCharge.getCode(),
							0);
					GenericSpecialChargePrice currentPrice = pdPrices
							.findSpecialChargePrice(trans,
									specialChargePriceLists, specialCharge,
									invoiceHeader.getCustomer(),
									invoiceHeader.getEndDate());
					if (invLineAndIndex != null) { // update with current value
						invoiceLineSpecialCharge = invLineAndIndex
								.getInvLineVarious();
						invoiceLineSpecialCharge
								.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge, specialCharge,
								currentPrice);
						if ((invoiceLineSpecialCharge.getAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentReason() == null)
								&& (invoiceLineSpecialCharge.getDbFlag() == 'I')) {
							// A line flagged 'I' that is left with no amount, no adjustment and no
							// reason is flagged 'X'. Lines already stored keep their flag.
							invoiceLineSpecialCharge
									.setDbFlag('X');
						}
						// The line is removed and added again at the same index, so the positions
						// of the other lines do not change. Appended lines go to the end, so index
						// 0 stays the changed line while newLine is set.
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(),
								invoiceLineSpecialCharge);
					} else {
						invoiceLineSpecialCharge = createVirtualSpecialChargeInvoiceLine(
								trans, invoiceHeader, specialCharge,
								changedInvoiceLine, currentPrice);
						allInvoiceLines.add(invoiceLineSpecialCharge);
					}
				} // end while itSpecialCharge

				/* block for updating special charge per special charge line */
				if (updateSpChargePerSpChargeLine) {
					invLineAndIndex = getInvoiceLineOfTypeAndCode(
							allInvoiceLines,
							getInvoiceLineTypeSC(trans),
							custSpChargeAppliedToSpChargeInvLine.getCode(),
							0);
					GenericSpecialChargePrice currentPrice = pdPrices
							.findSpecialChargePrice(trans,
									specialChargePriceLists,
									custSpChargeAppliedToSpChargeInvLine,
									invoiceHeader.getCustomer(),
									invoiceHeader.getEndDate());
					if (invLineAndIndex != null) { // update with current value
						invoiceLineSpecialCharge = invLineAndIndex
								.getInvLineVarious();
						invoiceLineSpecialCharge
								.setInvoiceHeader(invoiceHeader);
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge,
								custSpChargeAppliedToSpChargeInvLine,
								currentPrice);
						if ((invoiceLineSpecialCharge.getAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentAmount() == 0)
								&& (invoiceLineSpecialCharge
										.getAdjustmentReason() == null)
								&& (invoiceLineSpecialCharge.getDbFlag() == 'I')) {
							invoiceLineSpecialCharge
									.setDbFlag('X');
						}
						allInvoiceLines.remove(invLineAndIndex.getIndexOf());
						allInvoiceLines.add(invLineAndIndex.getIndexOf(),
								invoiceLineSpecialCharge);
					} else {
						invoiceLineSpecialCharge = createVirtualSpecialChargeInvoiceLine(
								trans, invoiceHeader,
								custSpChargeAppliedToSpChargeInvLine,
								changedInvoiceLine, currentPrice);
						// A newly created line is updated as well, so it holds the current values
						// just like an existing line would.
						updateVirtualSpecialChargeInvoiceLine(
								invoiceLineSpecialCharge,
								custSpChargeAppliedToSpChargeInvLine,
								currentPrice);

						allInvoiceLines.add(invoiceLineSpecialCharge);
					}
				}
			} // end special charges
		} // end spCharges permission

		/*************************************************************************************
		 * Minimum invoice amount - the case when is it changed down/up:
		 *************************************************************************************/
		// the minimum invoice amount of the customer
		double minInvoiceAmountPerCustomer = invoiceHeader.getCustomer()
				.getMinimumInvoiceAmount(invoiceHeader);
		Integer spMinAmnt = getSeqMinimumAmount(trans);
		if (spMinAmnt != null) {
			// The minimum amount step runs only when the customer has a positive minimum.
			if (minInvoiceAmountPerCustomer > 0) {
				double invoiceAmpuntsSubjectToMinimum = 0;
				double invoiceAmpuntsAndAdjSubjectToMinimum = 0;
				ReasonCode adjReason = null;
				boolean deleteMinInvAmountLine = false;
				InvoiceLineVarious invoiceLineSubjectToMinimum = null;
				Iterator it = allInvoiceLines.iterator();
				int indexOfInvLineSubjectToMin = -1;
				int crtLine = -1;
				while (it.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) it.next();
					crtLine++;
					// Type 17 marks the minimum amount line. If there are several, the last one
					// found wins, together with its index.
					if ((invLine.getInvoiceLineType().getType() == 17)) {
						invoiceLineSubjectToMinimum = (InvoiceLineVarious) invLine;
						indexOfInvLineSubjectToMin = crtLine;
						if (invLine.getLineNumber() == 0) {
							// a minimum amount line without line number is dropped
							deleteMinInvAmountLine = true;
						}
					}
					// A line counts toward the minimum once as its raw amount. It counts again, in
					// the second total, as its adjustment amount when it has a reason, or as its
					// raw amount otherwise. For example, lines of 40 and 30, where the 30 line is
					// adjusted to 10, give 70 raw and 50 adjusted.
					if (invLine.isIncludeInMinimumInvoiceAmountCalculation()) {
						invoiceAmpuntsSubjectToMinimum += invLine.getAmount();
						if (invLine.getAdjustmentReason() != null) {
							// an adjusted line counts with its adjustment amount
							invoiceAmpuntsAndAdjSubjectToMinimum += invLine
									.getAdjustmentAmount();
							adjReason = invLine.getAdjustmentReason(); // the last found reason is kept
						} else { // consider just original amount
							invoiceAmpuntsAndAdjSubjectToMinimum += invLine
									.getAmount();
						}
					}
				}// end while loop for the calculation
				// the case when there is no min amnt invoice line for
				// this invoice and now there should be one added based on the
				// calculated min amount
				if (invoiceLineSubjectToMinimum == null) {
					// The last operand is always true here because the first operand already
					// requires a type other than 2. A new minimum line is therefore added only on
					// non-type-2 invoices, when a reason exists and the adjusted total is in [0,
					// minimum). For example, with a minimum of 100 and an adjusted total of 50, a
					// line is added.
					if ((invoiceHeader.getInvoiceType() != 2)
							&& (adjReason != null)
							&& (invoiceAmpuntsAndAdjSubjectToMinimum >= 0)
							&& (invoiceAmpuntsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)
							&& ((invoiceHeader.getInvoiceType() != 2)
									|| !(invoiceAmpuntsSubjectToMinimum < minInvoiceAmountPerCustomer))) {
						invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(
								trans, invoiceHeader,
								minInvoiceAmountPerCustomer,
								invoiceAmpuntsAndAdjSubjectToMinimum,
								adjReason);
						fillManualMinimumInvoiceAmountInvoiceLineInfo(trans,
								invoiceLineSubjectToMinimum,
								invoiceHeader.getInvoiceBusinessUnit());
						allInvoiceLines.add(invoiceLineSubjectToMinimum);
					}
				}
				// the case when there is an invoice line for minimum amount
				else {
					if (!deleteMinInvAmountLine) {
						invoiceLineSubjectToMinimum
								.setInvoiceHeader(invoiceHeader);
						updateVirtualMinAmountInvoiceLine(
								invoiceLineSubjectToMinimum,
								minInvoiceAmountPerCustomer,
								invoiceAmpuntsSubjectToMinimum,
								invoiceAmpuntsAndAdjSubjectToMinimum,
								adjReason);

						// Beyond the 'X' rule below, this also covers an unstored line whose
						// totals are both zero.
						if ((invoiceAmpuntsSubjectToMinimum == 0)
								&& (invoiceAmpuntsAndAdjSubjectToMinimum == 0)
								&& (adjReason == null)
								&& (invoiceLineSubjectToMinimum.getDbFlag() == 'I')) {
							invoiceLineSubjectToMinimum
									.setDbFlag('X');
						}
						// no more amount & adj amount => delete min
						if ((
						// without adjustment
						((invoiceAmpuntsSubjectToMinimum <= 0) && (adjReason == null)) ||
						// with adjustment
								((invoiceAmpuntsAndAdjSubjectToMinimum <= 0) && (adjReason != null))) &&
								// new added
								(invoiceLineSubjectToMinimum.getDbFlag() == 'I')) {
							invoiceLineSubjectToMinimum
									.setDbFlag('X');
						}
						// The line is put back at the same index, so indexOfInvLineSubjectToMin
						// and the other lines keep their positions.
						allInvoiceLines.remove(indexOfInvLineSubjectToMin);
						allInvoiceLines.add(indexOfInvLineSubjectToMin,
								invoiceLineSubjectToMinimum);
					} 
					// the case when should be deleted
					else {
						// A minimum line with no line number is always removed. It is replaced
						// only when a reason exists and the adjusted total is in [0, minimum).
						allInvoiceLines.remove(indexOfInvLineSubjectToMin);

						if ((adjReason != null) && (invoiceAmpuntsAndAdjSubjectToMinimum >= 0) && (invoiceAmpuntsAndAdjSubjectToMinimum < minInvoiceAmountPerCustomer)) {
							invoiceLineSubjectToMinimum = createVirtualMinAmountInvoiceLine(
									trans, invoiceHeader,
									minInvoiceAmountPerCustomer,
									invoiceAmpuntsAndAdjSubjectToMinimum,
									adjReason);
							fillManualMinimumInvoiceAmountInvoiceLineInfo(
									trans, invoiceLineSubjectToMinimum,
									invoiceHeader.getInvoiceBusinessUnit());
							allInvoiceLines.add(invoiceLineSubjectToMinimum);
						}
					}
				}
			}
		}
		/*************************************************************************************
		 * Taxes of various - the case when they are changed and/or we are
		 * adding a new one:
		 *************************************************************************************/

		Integer spTaxes = getSeqTaxes(trans);
		if (spTaxes != null)
			// no tax lines on consolidated invoices
			if (!invoiceHeader.getDebtor().getCustomerBillingInfo()
					.isConsolidatedInvoice()) {
				boolean isAMM = CustomerCode.AMM.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
				States states = invoiceHeader.getCustomer()
						.getStates();
				InvoiceLineVarious taxInvoiceLine = null;

				// This must run before the check below, because it sets taxableCountry.
				refreshTaxableCountry(trans,invoiceHeader.getCustomer().getID());				
				if (seqTaxes != null && states != null && taxableCountry != null) {
					Iterator itInv = allInvoiceLines.iterator();
					int crtLine = -1;
					int indexOfInvLineTax = -1;
					boolean deleteTaxInvLine = false;
					while (itInv.hasNext()) {
						InvoiceLine invoiceLine = (InvoiceLine) itInv.next();
						crtLine++;
						// Type 18 marks a tax line. Only the last one found is tracked for
						// removal.
						if ((invoiceLine.getInvoiceLineType().getType() == 18)) {
							indexOfInvLineTax = crtLine;
							if (invoiceLine.getLineNumber() == 0) {
								// a tax line without line number is dropped
								deleteTaxInvLine = true;
							}
						}
					}

					// Start on US tax calcs
					if (isTaxDefinitionUS()) {
						// The arrays are indexed by tax type. Slots 1 to 3 are read below, and
						// slot 0 collects type-0 lines, which are never emitted. A tax type
						// outside 0 to 3 would throw ArrayIndexOutOfBoundsException.
						double amount[] = new double[4];
						double amountPerState[] = new double[4];
						double adjamount[] = new double[4];
						double adjAmountPerState[] = new double[4];
						ReasonCode[] adjReasonCode = new ReasonCode[4];
						boolean[] existsTaxGroupNotSuppressed = new boolean[4];
						for (int i = 0; i < 4; i++) {
							amount[i] = 0;
							adjamount[i] = 0;
							adjReasonCode[i] = null;
							amountPerState[i] = 0;
							adjAmountPerState[i] = 0;
							existsTaxGroupNotSuppressed[i]=false;
						}
						Iterator it = allInvoiceLines.iterator();
						while (it.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) it.next();
							if ( invoiceLine
									.isExtend()
									&& (invoiceLine.getTaxGroup() != null)
							) {
								invoiceLine.setTaxType(invoiceLine
										.getInvoiceLineType().getTaxType());

								// AMM, states with code starting "AL": lines of type 1 with
								// tax group 05, 09 or 11 and sub type 0..5 get tax type 3
								if (isAMM && (states.getCode().startsWith("AL"))
										&& (invoiceLine.getTaxGroup() != null)
										&& ((invoiceLine.getTaxGroup().getCode().equals("05")) ||
												(invoiceLine.getTaxGroup().getCode().equals("09")) ||
												(invoiceLine.getTaxGroup().getCode().equals("11")))
									&& (invoiceLine.getInvoiceLineType().getID() == 1L)
									&& ((invoiceLine.getInvoiceLineSubType() == 0L) || (invoiceLine
											.getInvoiceLineSubType() == 1L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 2L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 3L)
											|| (invoiceLine
													.getInvoiceLineSubType() == 4L) || (invoiceLine
											.getInvoiceLineSubType() == 5L))
									) {
									invoiceLine
											.setTaxType(3);
								}

								amount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								TaxGroup taxGroup = invoiceLine.getTaxGroup();
								// The tax group is looked up again by code for the customer's
								// country, so that the suppress list is checked against that
								// instance.
								taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
								boolean isSuppressPerTaxGroup=false;
								isSuppressPerTaxGroup = (suppressPerTaxGroup != null && taxGroup!=null)?suppressPerTaxGroup.contains(taxGroup):false;
								// Lines of a suppressed tax group still count toward the city and
								// county totals, but not toward the state totals.
								if(!isSuppressPerTaxGroup) {
									amountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									existsTaxGroupNotSuppressed[invoiceLine.getTaxType()]=true;
								}								
								if (invoiceLine.getAdjustmentReason() != null) {
									adjamount[invoiceLine.getTaxType()] += invoiceLine.getAdjustmentAmount();
									if(!isSuppressPerTaxGroup)
										adjAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAdjustmentAmount();
									adjReasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason(); // the last found reason is kept
								} else { // consider just original amount
									adjamount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									if(!isSuppressPerTaxGroup)
										adjAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								}
							}
						}

						for (int taxType = 1; taxType <= 3; taxType++) {
							invLineAndIndex = getInvoiceLineOfTypeAndCode(
									allInvoiceLines, getInvoiceLineTypeTAX(trans),
									states.getCode(), taxType);
							if (invLineAndIndex == null) {
								// A state line is created only when the non-suppressed totals are
								// non-zero.
								if ((amountPerState[taxType] != 0) || (adjAmountPerState[taxType] != 0)) {
									taxInvoiceLine = createVirtualTaxInvoiceLine(
											trans, invoiceHeader,
											states.getCode(),
											states.getCode() + " Tax",
											amountPerState[taxType],
											adjAmountPerState[taxType],
											adjReasonCode[taxType],
											states.getActiveTaxRateValue(
													taxType,
													invoiceHeader.getInvoiceDate()),
											taxType);
									allInvoiceLines.add(taxInvoiceLine);
								}
							} else { // we are in the case when such line
										// already exists and we need to adjust it
								taxInvoiceLine = invLineAndIndex
										.getInvLineVarious();
								taxInvoiceLine.setInvoiceHeader(invoiceHeader);
								updateVirtualTaxInvoiceLine(
										taxInvoiceLine,
										amountPerState[taxType],
										adjAmountPerState[taxType],
										(!existsTaxGroupNotSuppressed[taxType])?null:adjReasonCode[taxType],
										(!existsTaxGroupNotSuppressed[taxType])?0:states.getActiveTaxRateValue(
												taxType,
												invoiceHeader.getInvoiceDate()));
								// The delete check mixes the state amount with the unsuppressed
								// adjusted total.
								if ((amountPerState[taxType] == 0) && (adjamount[taxType] == 0)
										&& (adjReasonCode[taxType] == null)
										&& (taxInvoiceLine.getDbFlag() == 'I')) {
									taxInvoiceLine
											.setDbFlag('X');
								}
								allInvoiceLines.remove(invLineAndIndex
										.getIndexOf());
								allInvoiceLines.add(invLineAndIndex
										.getIndexOf(), taxInvoiceLine);
							}
							// *************************************************************************************
							// check for Taxable City/Taxable County
							// *************************************************************************************
							CityCounty city = invoiceHeader
									.getCustomer().getCityTaxAuthority();
	
							if (city != null) {
								double localPerc = city
										.getActiveTaxRateValue(taxType,
												invoiceHeader.getInvoiceDate());
				
								// City and county lines exist only where that authority has a
								// non-zero rate for this tax type. They use the totals that
								// include suppressed groups.
								if (localPerc != 0) {
									invLineAndIndex = getInvoiceLineOfTypeAndCode(
											allInvoiceLines,
											getInvoiceLineTypeTAX(trans),
											city.getTaxAuthorityCodeOrName(),
											taxType);
									if (invLineAndIndex == null) {
										// A missing city or county line is created when the amount
										// is non-zero or a reason exists, even if the adjusted
										// total is zero.
										if ((amount[taxType] != 0)
												|| (adjReasonCode[taxType] != null)) {
											taxInvoiceLine = createVirtualTaxInvoiceLine(
													trans,
													invoiceHeader,
													city.getTaxAuthorityCodeOrName(),
													city.getName() + " Tax",
													amount[taxType],
													adjamount[taxType],
													adjReasonCode[taxType],
													localPerc, taxType);
											allInvoiceLines.add(taxInvoiceLine);
										}
									} else { // we are in the case when such
												// line already exists and we
												// need to adjust it
										taxInvoiceLine = invLineAndIndex
												.getInvLineVarious();
										taxInvoiceLine
												.setInvoiceHeader(invoiceHeader);
										updateVirtualTaxInvoiceLine(
												taxInvoiceLine,
												amount[taxType],
												adjamount[taxType],
												adjReasonCode[taxType],
												localPerc);
										if ((amount[taxType] == 0)
												&& (adjamount[taxType] == 0)
												&& (adjReasonCode[taxType] == null)
												&& (taxInvoiceLine.getDbFlag() == 'I')) {
											taxInvoiceLine
													.setDbFlag('X');
										}
										allInvoiceLines
												.remove(invLineAndIndex
														.getIndexOf());
										allInvoiceLines
												.add(
														invLineAndIndex.getIndexOf(),
														taxInvoiceLine);
									}
								}
							}
	
							CityCounty county = invoiceHeader
									.getCustomer().getCountyTaxAuthority();
							if (county != null) {
								double localPerc = county.getActiveTaxRateValue(
										taxType, invoiceHeader.getInvoiceDate());
								if (localPerc != 0) {
									invLineAndIndex = getInvoiceLineOfTypeAndCode(
											allInvoiceLines,
											getInvoiceLineTypeTAX(trans),
											county.getTaxAuthorityCodeOrName(),
											taxType);
									if (invLineAndIndex == null) {
										if ((amount[taxType] != 0)
												|| (adjReasonCode[taxType] != null)) {
											taxInvoiceLine = createVirtualTaxInvoiceLine(
													trans,
													invoiceHeader,
													county.getTaxAuthorityCodeOrName(),
													county.getName() + " Tax",
													amount[taxType],
													adjamount[taxType],
													adjReasonCode[taxType],
													localPerc, taxType);
											allInvoiceLines.add(taxInvoiceLine);
										}
									} else { // we are in the case when such
												// line already exists and we
												// need to adjust it
										taxInvoiceLine = invLineAndIndex
												.getInvLineVarious();
										taxInvoiceLine
												.setInvoiceHeader(invoiceHeader);
										updateVirtualTaxInvoiceLine(
												taxInvoiceLine,
												amount[taxType],
												adjamount[taxType],
												adjReasonCode[taxType],
												localPerc);
										if ((amount[taxType] == 0)
												&& (adjamount[taxType] == 0)
												&& (adjReasonCode[taxType] == null)
												&& (taxInvoiceLine.getDbFlag() == 'I')) {
											taxInvoiceLine
													.setDbFlag('X');
										}
										allInvoiceLines
												.remove(invLineAndIndex
														.getIndexOf());
										allInvoiceLines
												.add(
														invLineAndIndex.getIndexOf(),
														taxInvoiceLine);
									}
								}
							}
						}
					} else { // End US tax calcs
						// Outside the US rules, only the tax group of the changed line is
						// recomputed, with tax type 0, so lines of other groups keep their tax
						// lines unchanged.
						TaxGroup taxGroup = changedInvoiceLine
								.getTaxGroup();
						if (taxGroup != null) {
							taxGroup = pdTaxGroup.getTaxGroupForCode(trans, taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID());
						}	
						
						int taxType = 0;
						invLineAndIndex = getInvoiceLineOfTypeAndCode(
								allInvoiceLines, getInvoiceLineTypeTAX(trans),
								taxGroup!=null?taxGroup.getCode():null, taxType);
						double amount = 0;
						double amountPerState = 0;
						double adjamount = 0;
						double adjAmountPerState = 0;
						ReasonCode adjReasonCode = null;
						boolean existsTaxGroupNotSuppressed = false;
						Iterator it = allInvoiceLines.iterator();
						while (it.hasNext()) {
							InvoiceLine invoiceLine = (InvoiceLine) it.next();
							// Lines are matched by the group code of the changed line, not by the
							// looked-up group. The suppress check therefore gives the same answer
							// for every matching line.
							if ((invoiceLine.isExtend())
									&& (invoiceLine.getTaxGroup() != null)
									&& (invoiceLine.getTaxGroup().getCode() != null)
									&& (changedInvoiceLine.getTaxGroup() != null)
									&& (invoiceLine.getTaxGroup().getCode()
											.equals(changedInvoiceLine
													.getTaxGroup().getCode()))) {
								amount += invoiceLine.getAmount();
								
								boolean isSuppressPerTaxGroup=false;
								isSuppressPerTaxGroup = (suppressPerTaxGroup != null && taxGroup!=null)?suppressPerTaxGroup.contains(taxGroup):false;
								if(!isSuppressPerTaxGroup) {
									amountPerState += invoiceLine.getAmount();
									existsTaxGroupNotSuppressed=true;
								}

									if (invoiceLine.getAdjustmentReason() != null) {
										adjamount += invoiceLine.getAdjustmentAmount();
										if(!isSuppressPerTaxGroup)
											adjAmountPerState +=invoiceLine.getAdjustmentAmount();
										adjReasonCode = invoiceLine.getAdjustmentReason(); // the last found reason is kept
									} else { // consider just original amount
										adjamount += invoiceLine.getAmount();
										if (!isSuppressPerTaxGroup)
											adjAmountPerState += invoiceLine.getAmount();
									}
							}
						}
						
						if (invLineAndIndex == null) {
							if (amountPerState != 0 || adjAmountPerState != 0) {
								taxInvoiceLine = createVirtualTaxInvoiceLine(
										trans, invoiceHeader,
										taxGroup!=null?taxGroup.getCode():null,
										taxGroup!=null?taxGroup.getDescription():null,
										amountPerState, adjAmountPerState,
										adjReasonCode, taxGroup!=null?taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()):null,
										taxType);
								allInvoiceLines.add(taxInvoiceLine);
							}
						} else { // we are in the case when such line already
									// exists and we need to adjust it
							taxInvoiceLine = invLineAndIndex
									.getInvLineVarious();
							taxInvoiceLine.setInvoiceHeader(invoiceHeader);
							updateVirtualTaxInvoiceLine(
									taxInvoiceLine,
									amountPerState,
									adjamount,
									(!existsTaxGroupNotSuppressed)?null:adjReasonCode,
									(!existsTaxGroupNotSuppressed)?0:(taxGroup!=null?taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()):null));

							if ((amountPerState == 0) && (adjamount == 0)
									&& (adjReasonCode == null)
									&& (taxInvoiceLine.getDbFlag() == 'I')) {
								// this is marked for insert
								taxInvoiceLine
										.setDbFlag('X');
							}
							allInvoiceLines.remove(invLineAndIndex
									.getIndexOf());
							allInvoiceLines.add(invLineAndIndex.getIndexOf(),
									taxInvoiceLine);
							// An existing non-US tax line for this group has just been refreshed,
							// so it is kept even if its line number is 0.
							deleteTaxInvLine = false; // the tax line is kept
						}
					}// End Not US tax calcs
			
					// the case when should be deleted
					if (deleteTaxInvLine) {
						// indexOfInvLineTax was taken before any tax lines were added or replaced.
						// Replacements keep their index and new lines are appended, so the index
						// still points at the same line here.
						allInvoiceLines.remove(indexOfInvLineTax);
					}
				}
			}

		// This removes the line that was added at index 0. It is correct only while index 0 still
		// holds that line, so no later step may insert at the front of the list.
		if (newLine) {
			allInvoiceLines.remove(0);
		}
		invoiceHeader.setInvoiceLines(allInvoiceLines);
		return invoiceHeader;
	}
}
