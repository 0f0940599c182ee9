package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.pwb.Client;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCostCenterSpecialCharge;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class InvoiceManualMaintenance extends MethodObject{
	private IPDInvoiceLine pdInvoiceLine;
	private IPricesPDHelper pdPrices; 
	
    protected IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
    protected IPDCostCenterSpecialCharge pdCostCenterSpecialCharge;
    protected boolean hasContractPO;
	
    protected SpecialCharge spChargeAppliedToSpChargeInvLine = null;
    
    
	
	private int roundTotalAmntInvoice;
	
	/**
	 * Updates or creates the special charge lines of the given charges against the invoice.
	 * Nothing is done when the plant has no special charge invoice line type.
	 */
	private void updatePercentageSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, ArrayList specialCharges,
			Double invoiceLineAmount, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
				invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);
		boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

		// when the invoice is generated for a cost center that has specific
		// special charges (extra charges) we are going to have to make sure
		// that the
		// special charge "SpechargeInvoiceLine" is updated only if the cost
		// center has this sp charge against which the applied charges have to
		// be charged
		if (invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
				&& updateSpChargePerSpChargeLine)
			updateSpChargePerSpChargeLine = this.pdCostCenterSpecialCharge
					.existsCostCenterSpecialCharges(trans, invoiceHeader
							.getCostCenter().getID(),
							custSpChargeAppliedToSpChargeInvLine.getID());

		if (specialCharges != null && specialCharges.size() > 0) {
			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice;

				// When the line for spChargeAppliedToSpChargeInvLine is maintained separately, its
				// own code is skipped here. Otherwise it would be handled twice.
				if (updateSpChargePerSpChargeLine
						&& specialCharge.getCode().equals(
								custSpChargeAppliedToSpChargeInvLine.getCode()))
					continue;

				// A null amount skips every charge, both update and create, but only after the
				// skip above has been tested.
				if (invoiceLineAmount == null)
					continue;

				// get the special charge line from the DB
				InvoiceLineVarious invoiceLineSpecialCharge = this.pdInvoiceLine
						.getSpecialChargeInvoiceLine(trans, specialCharge
								.getCode(), invoiceHeader.getID());
				if (invoiceLineSpecialCharge != null) {
					invoiceLineSpecialCharge.setInvoiceHeader(invoiceHeader);
					currentPrice = this.pdPrices.findSpecialChargePrice(trans,
							specialChargePriceLists, specialCharge,
							invoiceHeader.getCustomer(), invoiceHeader
									.getEndDate());
					this.pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(
							trans, invoiceLineSpecialCharge, specialCharge,
							roundTotalAmntInvoice, currentPrice);

				} else if (alsoCreate) {
					invoiceLineSpecialCharge = new InvoiceLineVarious();
					currentPrice = this.pdPrices.findSpecialChargePrice(trans,
							specialChargePriceLists, specialCharge,
							invoiceHeader.getCustomer(), invoiceHeader
									.getEndDate());
					fillManualSpecialChargeInvoiceLineInfo(trans,
							invoiceLineSpecialCharge, specialCharge,
							invoiceHeader, invoiceLineAmount, currentPrice);

					// if the "SpechargeInvoiceLine" gets "applied" to the
					// specific sp charge for the customer, that sp charge is
					// attached to the new line
					if (updateSpChargePerSpChargeLine) {
						invoiceLineSpecialCharge
								.setAllSpecialCharges(new ArrayList<CustomerSpecialCharge>());
						invoiceLineSpecialCharge.getAllSpecialCharges().add(
								custSpChargeAppliedToSpChargeInvLine);
					}

					// A created line is persisted only when its computed amount is non-zero. The
					// tax update below repeats the same check.
					if (invoiceLineSpecialCharge.getAmount() != 0.0) {
						if (this.hasContractPO)
							getPurchaseOrder(trans, invoiceLineSpecialCharge);

						this.pdInvoiceLine.createInfo(trans,
								invoiceLineSpecialCharge);
					}
				}

				// This applies to both updated and created lines. For a created line that was not
				// persisted because its amount was zero, the non-zero check keeps tax lines from
				// being built.
				if (updateTaxLines && invoiceLineSpecialCharge != null
						&& invoiceLineSpecialCharge.getAmount() != 0.0)
					updateTaxGroupLines(trans, invoiceLineSpecialCharge);
			}
		}

	}

	/**
	 * Same as the six-argument overload with alsoEveryDeliveryNote false.
	 */
	public void updateFixedAmountSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		updateFixedAmountSpecialChargeLines(trans, invoiceHeader, alsoCreate,
				updateTaxLines, specialChargePriceLists, false);
	}

	public void updateFixedAmountSpecialChargeLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists,
			boolean alsoEveryDeliveryNote) throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		ArrayList specialCharges = invoiceHeader.getCustomer()
				.getAllFANotDepOnInvAmtSpecialCharges(
						invoiceHeader.getInvoiceDate());

		// When the cost center has specific special charges, charges it does not have are removed
		// from the list through the iterator. This list is the one the customer returned, so it is
		// changed in place.
		if (invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()) {
			// If the customer returned null, this loop throws before the null check further down.
			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				CustomerSpecialCharge customerSpecialCharge = (CustomerSpecialCharge) it
						.next();
				if (!this.pdCostCenterSpecialCharge.existsCostCenterSpecialCharges(trans, invoiceHeader.getCostCenter().getID(), customerSpecialCharge.getID())) {
					it.remove();
				}
			}
		}
		
		if (specialCharges != null && specialCharges.size() > 0) {

			CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
					invoiceHeader.getCustomer(),
					spChargeAppliedToSpChargeInvLine);
			boolean updateSpChargePerSpChargeLine = (custSpChargeAppliedToSpChargeInvLine != null);

			if (invoiceHeader.getCostCenter() != null
					&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
					&& updateSpChargePerSpChargeLine) {
				updateSpChargePerSpChargeLine = this.pdCostCenterSpecialCharge
						.existsCostCenterSpecialCharges(trans, invoiceHeader
								.getCostCenter().getID(),
								custSpChargeAppliedToSpChargeInvLine.getID());
			}

			for (Iterator it = specialCharges.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice;

				if (updateSpChargePerSpChargeLine
						&& specialCharge.getCode().equals(
								custSpChargeAppliedToSpChargeInvLine.getCode()))
					continue;

				// Charges that depend on the invoice amount, or that have frequency 9, are always
				// skipped here. Frequency 6 is included only when alsoEveryDeliveryNote is set.
				if (specialCharge.dependsOnInvoiceAmount()
						|| specialCharge.getFrequency() == 9)
					continue;

				if (!alsoEveryDeliveryNote
						&& specialCharge.getFrequency() == 6)
					continue;

				// Without alsoCreate nothing is done for any charge, because this method only
				// creates lines and never updates existing ones.
				if (!alsoCreate)
					continue;

				InvoiceLineVarious invoiceLineSpecialChargeFA = new InvoiceLineVarious();
				currentPrice = this.pdPrices.findSpecialChargePrice(trans,
						specialChargePriceLists, specialCharge, invoiceHeader
								.getCustomer(), invoiceHeader.getEndDate());

				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpecialChargeFA, specialCharge,
						invoiceHeader, null, currentPrice);
				
				if (updateSpChargePerSpChargeLine) {
					invoiceLineSpecialChargeFA
							.setAllSpecialCharges(new ArrayList<CustomerSpecialCharge>());
					invoiceLineSpecialChargeFA.getAllSpecialCharges().add(custSpChargeAppliedToSpChargeInvLine);
				}

				if (invoiceLineSpecialChargeFA.getAmount() != 0.0) {

					if (this.hasContractPO)
						getPurchaseOrder(trans, invoiceLineSpecialChargeFA);

					this.pdInvoiceLine.createInfo(trans,
							invoiceLineSpecialChargeFA);
				}

				// Unlike the percentage path, tax lines are updated even when the amount is zero
				// and the line was not persisted.
				if (updateTaxLines)
					updateTaxGroupLines(trans, invoiceLineSpecialChargeFA);
			}
		}
	}
	
	/**
	 * Creates one line per charge of the client's invoice category. Each line gets subtype 37L and
	 * is persisted only with a non-zero amount. Tax lines are updated only for persisted lines.
	 */
	public void updateFixedAmountClientSpecialChargeLines(
			Transaction trans, 
			InvoiceHeader invoiceHeader,
			boolean updateTaxLines, 
			ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
		ArrayList spChargesPerInvCategory = this.pdClientInvoiceCategoryCharge
				.getLinesToInvoice(trans, client.getBillingInfo()
						.getInvoiceCategory().getID());

		if (spChargesPerInvCategory != null && spChargesPerInvCategory.size() > 0) {
			for (Iterator it = spChargesPerInvCategory.iterator(); it.hasNext();) {
				SpecialCharge specialCharge = (SpecialCharge) it.next();
				GenericSpecialChargePrice currentPrice = this.pdPrices
						.findSpecialChargePrice(trans,
								specialChargePriceLists, specialCharge,
								invoiceHeader.getCustomer(), invoiceHeader
										.getEndDate());

				InvoiceLineVarious invoiceLineSpecialChargeFA = new InvoiceLineVarious();

				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpecialChargeFA, specialCharge,
						invoiceHeader, null, currentPrice);
				// The subtype is set after the fill, so it overrides whatever the fill assigned.
				invoiceLineSpecialChargeFA.setInvoiceLineSubType(37L);

				if (invoiceLineSpecialChargeFA.getAmount() != 0.0) {

					if (this.hasContractPO)
						getPurchaseOrder(trans, invoiceLineSpecialChargeFA);

					this.pdInvoiceLine.createInfo(trans,
							invoiceLineSpecialChargeFA);
					
					if (updateTaxLines)
						updateTaxGroupLines(trans, invoiceLineSpecialChargeFA);  
				}
			}
		}
	}
	
	
	/**
	 * Maintains the single line of spChargeAppliedToSpChargeInvLine. Nothing is done when it is
	 * null, when the customer has no matching charge, or when a cost center with specific charges
	 * lacks it.
	 */
	public void updateSpChargeAppliedToSpecialChargeInvLine(Transaction trans,
			InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans))
			return;

		// special charge dependent on invoice amount against which we will be
		// charging when the special charge invoice lines of the type
		// SpecialChargeInvoiceLine are to be generated
		if (this.spChargeAppliedToSpChargeInvLine == null)
			return;

		CustomerSpecialCharge custSpChargeAppliedToSpChargeInvLine = getCustomerSpecificSpecialCharge(
				invoiceHeader.getCustomer(), spChargeAppliedToSpChargeInvLine);

		// when the invoice is generated for a cost center that has specific
		// special charges (extra charges) we are going to have to make sure
		// that the
		// special charge "SpechargeInvoiceLine" is updated only if the cost
		// center has this sp charge against which the applied charges have to
		// be charged
		if (invoiceHeader.getCostCenter() != null
				&& invoiceHeader.getCostCenter().isSpecificSpecialCharge()
				&& custSpChargeAppliedToSpChargeInvLine != null
				&& !this.pdCostCenterSpecialCharge
						.existsCostCenterSpecialCharges(trans, invoiceHeader
								.getCostCenter().getID(),
								custSpChargeAppliedToSpChargeInvLine.getID()))
			custSpChargeAppliedToSpChargeInvLine = null;

		if (custSpChargeAppliedToSpChargeInvLine == null)
			return;

		InvoiceLineVarious invoiceLineSpChargeAppliedSpecialCharge = this.pdInvoiceLine
				.getSpecialChargeInvoiceLine(trans,
						custSpChargeAppliedToSpChargeInvLine.getCode(),
						invoiceHeader.getID());
		if (invoiceLineSpChargeAppliedSpecialCharge != null)
			invoiceLineSpChargeAppliedSpecialCharge
					.setInvoiceHeader(invoiceHeader);
		else if (alsoCreate) {
			invoiceLineSpChargeAppliedSpecialCharge = new InvoiceLineVarious();

			// the first time the invoice line is created we set its cost
			// center from the invoice header
			invoiceLineSpChargeAppliedSpecialCharge.setCostCenter(invoiceHeader
					.getCostCenter());

			GenericSpecialChargePrice currentPrice = this.pdPrices
					.findSpecialChargePrice(trans, specialChargePriceLists,
							custSpChargeAppliedToSpChargeInvLine, invoiceHeader
									.getCustomer(), invoiceHeader.getEndDate());

			// The code is read from the line just created, before the fill has run, so it is
			// whatever a new InvoiceLineVarious holds by default.
			double overAmount = this.pdInvoiceLine
					.getOverAmountForInvAmtDependentSpecialCharge(trans,
							invoiceHeader.getID(),
							invoiceLineSpChargeAppliedSpecialCharge.getCode());
			fillManualSpecialChargeInvoiceLineInfo(trans,
					invoiceLineSpChargeAppliedSpecialCharge,
					custSpChargeAppliedToSpChargeInvLine, invoiceHeader,
					overAmount, currentPrice);

			if (this.hasContractPO)
				getPurchaseOrder(trans,
						invoiceLineSpChargeAppliedSpecialCharge);
			this.pdInvoiceLine.createInfo(trans,
					invoiceLineSpChargeAppliedSpecialCharge);
		}

		// This runs for an existing line, a newly created line, or null when the line is missing
		// and alsoCreate is false. In the null case the helper receives a null line.
		GenericSpecialChargePrice currentPrice = this.pdPrices
				.findSpecialChargePrice(trans, specialChargePriceLists,
						custSpChargeAppliedToSpChargeInvLine, invoiceHeader
								.getCustomer(), invoiceHeader.getEndDate());

		this.pdInvoiceLine.updateAmountForSpecialChargeInvoiceLine(trans,
				invoiceLineSpChargeAppliedSpecialCharge,
				custSpChargeAppliedToSpChargeInvLine, roundTotalAmntInvoice,
				currentPrice);

		// Cost center records and tax lines follow only for a strictly positive amount, not for
		// any non-zero one.
		if (invoiceLineSpChargeAppliedSpecialCharge != null
				&& invoiceLineSpChargeAppliedSpecialCharge.getAmount() > 0.0) {

			if (invoiceLineSpChargeAppliedSpecialCharge.getCostCenter() != null)
				createCostCenterRecords(trans,
						invoiceLineSpChargeAppliedSpecialCharge);

			if (updateTaxLines)
				updateTaxGroupLines(trans,
						invoiceLineSpChargeAppliedSpecialCharge);
		}
	}

	public void updateSpecialChargeInvoiceLineInvAmtDependent(
			Transaction trans, InvoiceHeader invoiceHeader, boolean alsoCreate,
			boolean updateTaxLines, ArrayList specialChargePriceLists)
			throws ServerArchipelException {
		ArrayList allSpecialCharges = invoiceHeader.getCustomer()
				.getAllFADepOnInvAmtSpecialCharges();

		if (!isSpecialChargeInvoiceLineTypeDefinedForPlant(trans)
				|| allSpecialCharges == null || allSpecialCharges.size() <= 0)
			return;

		// The sort uses the comparator built around spChargeAppliedToSpChargeInvLine, so the
		// charges are processed in the order it defines, not in the order the customer returned
		// them.
		Collections.sort(allSpecialCharges,
				new AbstractInvoiceGenerator.MySpecialChargeComparator(
						spChargeAppliedToSpChargeInvLine));

		// Each charge either creates a missing line or removes an existing one that should no
		// longer exist. A line that exists and should exist is left as it is.
		for (Iterator it = allSpecialCharges.iterator(); it.hasNext();) {
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			double overAmount = this.pdInvoiceLine
					.getOverAmountForInvAmtDependentSpecialCharge(trans,
							invoiceHeader.getID(), specialCharge.getCode());

			boolean spChargeInvLineShouldExist = true;
			// A bound equal to -999.0 is not applied. Otherwise the line should exist only when
			// overAmount is strictly above the minimum and strictly below the maximum. With min
			// 100 and max 500, an overAmount of 100 or 500 gives no line and 250 keeps one.
			if (specialCharge.getMinInvoiceAmount() != -999.0
					&& overAmount <= specialCharge.getMinInvoiceAmount())
				spChargeInvLineShouldExist = false;

			if (specialCharge.getMaxInvoiceAmount() != -999.0
					&& specialCharge.getMaxInvoiceAmount() <= overAmount)
				spChargeInvLineShouldExist = false;

			InvoiceLineVarious invoiceLineSpChargeInvAmtDependent = this.pdInvoiceLine
					.getSpecialChargeInvoiceLine(trans,
							specialCharge.getCode(), invoiceHeader.getID());

			if (spChargeInvLineShouldExist && alsoCreate
					&& invoiceLineSpChargeInvAmtDependent == null) {
				invoiceLineSpChargeInvAmtDependent = new InvoiceLineVarious();

				GenericSpecialChargePrice currentPrice = this.pdPrices
						.findSpecialChargePrice(trans, specialChargePriceLists,
								specialCharge, invoiceHeader.getCustomer(),
								invoiceHeader.getEndDate());

				fillManualSpecialChargeInvoiceLineInfo(trans,
						invoiceLineSpChargeInvAmtDependent, specialCharge,
						invoiceHeader, overAmount, currentPrice);
				// The special charge reference is cleared after the fill, so the created line does
				// not carry it.
				invoiceLineSpChargeInvAmtDependent.setSpecialCharge(null);

				if (this.hasContractPO)
					getPurchaseOrder(trans, invoiceLineSpChargeInvAmtDependent);

				// The ID returned by createInfo is stored on the line so that the tax group update
				// that follows works on the persisted line.
				invoiceLineSpChargeInvAmtDependent.setID(this.pdInvoiceLine
						.createInfo(trans, invoiceLineSpChargeInvAmtDependent));

				if (updateTaxLines && invoiceLineSpChargeInvAmtDependent != null) {
					updateTaxGroupLines(trans, invoiceLineSpChargeInvAmtDependent);
				}
			}

			if (!spChargeInvLineShouldExist
					&& invoiceLineSpChargeInvAmtDependent != null) {
				// the old cost center is read BEFORE removing the invoice line
				// so that the tax lines of that cost center can be updated
				// afterwards
				CostCenter oldCostCenter = this.pdInvoiceLine.getCostCenter(
						trans, invoiceLineSpChargeInvAmtDependent.getID());
				// After removal the in-memory line object is kept, so its tax group and the
				// restored cost center can drive the tax update for the cost center it used to
				// belong to.
				this.pdInvoiceLine.remove(trans,
						invoiceLineSpChargeInvAmtDependent.getID());

				if (updateTaxLines && invoiceLineSpChargeInvAmtDependent.getTaxGroup() != null
						&& oldCostCenter != null) {
					invoiceLineSpChargeInvAmtDependent
							.setCostCenter(oldCostCenter);
					invoiceLineSpChargeInvAmtDependent
							.setInvoiceHeader(invoiceHeader);
					updateTaxGroupLines(trans,
							invoiceLineSpChargeInvAmtDependent, true,
							!invoiceHeader.isConvertedFromLegacy(),
							oldCostCenter);
				}

			}

		}
	}

	/**
	 * Same as the six-argument overload without a price.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans,
			InvoiceLineVarious invoiceLineSpecialCharge,
			SpecialCharge specialCharge, InvoiceHeader invoiceHeader,
			Double amountFromInvoiceLine) throws ServerArchipelException {
		fillManualSpecialChargeInvoiceLineInfo(trans, 
				invoiceLineSpecialCharge, 
				specialCharge, 
				invoiceHeader,
				amountFromInvoiceLine, 
				null);
	}

	/**
	 * Fills the common fields through the eight-argument overload, then assigns the next line
	 * number for type 16, the related tax group and the header's business unit. The line number is
	 * taken each time this is called, so every call consumes a number.
	 */
	public void fillManualSpecialChargeInvoiceLineInfo(Transaction trans,
			InvoiceLineVarious invoiceLineSpecialCharge,
			SpecialCharge specialCharge, InvoiceHeader invoiceHeader,
			Double amountFromInvoiceLine,
			GenericSpecialChargePrice genericSpecialChargePrice)
			throws ServerArchipelException {
		
		fillManualSpecialChargeInvoiceLineInfo(trans, 
				invoiceLineSpecialCharge, 
				specialCharge, 
				invoiceHeader,
				amountFromInvoiceLine,
				null,
				null,
				genericSpecialChargePrice);
		
		int invoiceLineNumber = getNextLineNumber(trans, invoiceHeader.getID(),
				16);
		invoiceLineSpecialCharge.setLineNumber(invoiceLineNumber);

		fillRelatedTaxGroup(trans, invoiceLineSpecialCharge,
				specialCharge.getID());
		
		invoiceLineSpecialCharge.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
	}
}
