package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds invoice lines directly from values passed in. Every line starts with line number 0, zero
 * adjustment and soil values, and is marked as generated.
 */
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator {

	/**
	 * Product line that adds special charges and records no swing suit.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition,
				finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty,
				billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts,
				replacePrice, true, processBU_ID, plpc);
	}

	/**
	 * Product line where the caller chooses whether special charges are added, with no swing suit
	 * recorded.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc)
			throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, product, sizeDefinition,
				finMethod, customCode, customDescription, billingMethod, soilCountMethod, price, discount, deliveredQty,
				billedQty, inventoryQty, extend, taxGroup, turnoverGroup, specialCharges, custSpecChargeAmounts,
				replacePrice, addSpecialChargesToLine, processBU_ID, plpc, false);
	}

	/**
	 * Builds a product-based line. When product is null, code and description fall back to the
	 * custom values or "-", and there is no product group.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription,
			int billingMethod, int soilCountMethod, double price, double discount, int deliveredQty, int billedQty,
			int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc,
			boolean hasInvoicedSwingSuit) throws ServerArchipelException {

		// -999 marks a price that is not specified. It is billed as 0, so the amount below comes
		// out as 0 rather than -999 times the quantity.
		if (price == -999)
			price = 0;

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);

		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(customCode != null ? customCode : product != null ? product.getCode() : "-");
		invoiceLine.setDescription(customDescription != null ? customDescription
				: product != null ? product.getStrDescription() : "-");

		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		// Lines without a product allow adjustment. Otherwise the product's own permission
		// decides.
		invoiceLine.setAdjustmentPermitted(product != null ? product.isPermitInvoiceAdjust() : true);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(product != null ? product.getProductGroup() : null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);

		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		int priceFactor = 1;
		// Only factors above 1 are used. A null finishing method, or a factor of 0, 1 or below,
		// keeps the divisor at 1, so the amount division can never divide by zero.
		if (finMethod != null && finMethod.getPriceFactor() > 1)
			priceFactor = finMethod.getPriceFactor();
		invoiceLine.setPriceFactor(priceFactor);

		// amount
		double notRoundAmount = 0;
		if (invoiceLine.getPrice() != -999) {
			// billedQty and priceFactor are both ints, so the division truncates before the price
			// is applied: 7 billed with a factor of 2 prices 3 units. For example, 3 * 10.00 *
			// (100 - 5) / 100 = 28.50.
			notRoundAmount = (invoiceLine.getBilledQty() / priceFactor) * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		}
		// Amounts are rounded to the number of decimals configured for the invoice currency, not
		// to a fixed 2.
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		// The customer product list is linked only when one is given with a positive ID. Otherwise
		// the line keeps whatever default the new line has.
		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// The swing-suit flag is stored as a quantity of 1 or 0.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1 : 0);

		// special charges
		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;
	}

	/**
	 * Wearer line that always adds special charges.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, long processBU_ID) throws ServerArchipelException {

		return createProductInvoiceLine(proxyPL, trans, invoiceLineType, invoiceHeader, wearerEmployment, customCode,
				customDescription, billingMethod, price, discount, deliveredQty, billedQty, inventoryQty, extend,
				taxGroup, specialCharges, custSpecChargeAmounts, replacePrice, true, processBU_ID);

	}

	/**
	 * Builds a line for a wearer employment rather than a product. Product, size, finishing and
	 * product group are null, and adjustment is never permitted.
	 */
	private InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) throws ServerArchipelException {

		if (price == -999)
			price = 0;

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(customCode);
		// Code and description are taken as given, with no fallback, so null values stay null.
		invoiceLine.setDescription(customDescription);

		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setAdjustmentPermitted(false);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);

		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);

		// amount
		double notRoundAmount = 0;
		if (invoiceLine.getPrice() != -999) {
			// No price factor applies here, so the amount is billedQty * price less the discount
			// percentage. For example, 4 * 2.50 * (100 - 10) / 100 = 9.00.
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		}

		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		// special charges
		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;

	}

	/**
	 * Builds a weighing line from a customer's weighing category. Soil lines use line type index 3
	 * and other weighing lines use index 4. Special charges are always added.
	 */
	private InvoiceLineProduct createWeighingInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			boolean soil, InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc, double billedQty,
			boolean extend, TaxGroup taxGroup, ArrayList specialCharges,
			Hashtable custSpecChargeAmounts, Language language, long processBU_ID)
			throws ServerArchipelException {
		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(soil ? invoiceLineTypes[3] : invoiceLineTypes[4]);

		// Only non-soil lines whose weighing category has weighting use 1 get sub type 42. Soil
		// lines and all other weighing lines get sub type 0.
		if (!soil && wcpc.getWeighingCategory().getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42L);
		else
			invoiceLine.setInvoiceLineSubType(0L);

		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(wcpc.getWeighingCategory());

		// code and description
		invoiceLine.setCode(wcpc.getWeighingCategory().getCode());

		DescriptionObject dObj = wcpc.getWeighingCategory().getDescription(language);

		// If the customer's language has no description, the plant language of the current
		// business unit is used instead. If that also has none, the line keeps a null description.
		if (dObj == null)
			dObj = wcpc.getWeighingCategory().getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage());

		invoiceLine.setDescription(dObj == null ? null : dObj.getDescription());

		// The weighed quantity is kept to 5 decimals, the same precision used for the price and
		// discount below.
		invoiceLine.setBilledQty(ABSUtil.round(billedQty, 5));
		// Soil lines report nothing delivered. Other weighing lines report the rounded billed
		// quantity as delivered.
		invoiceLine.setDeliveredQty(soil ? 0 : invoiceLine.getBilledQty());
		invoiceLine.setInventoryQty(0);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(0);
		invoiceLine.setAdjustmentPermitted(true);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setGenerated(true);

		// price
		invoiceLine.setPrice(wcpc.getCurrentPriceValue(5));
		invoiceLine.setDiscountPercentage(wcpc.getCurrentDiscountValue(5));

		// if no price specified, assume it is 0
		double notRoundAmount = 0;
		// A weighing category with no current price is billed at 0 instead of carrying -999 into
		// the amount.
		if (invoiceLine.getPrice() == -999)
			invoiceLine.setPrice(0);
		if (invoiceLine.getPrice() != -999)
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		// -1 means no processing business unit was given, so the line falls back to the session's
		// current business unit.
		if (processBU_ID == -1)
			processBU_ID = session.getCurrentBusinessUnit().getID();

		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		// special charges
		addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

		return invoiceLine;
	}

	/**
	 * Builds a line with no product, wearer or weighing category. It always extends, has no tax
	 * group and does not permit adjustment, whatever extend or taxGroup are passed.
	 */
	private InvoiceLineProduct createEmptyPInvoiceLine(ProxyCallbackProgressListener proxyPL, Transaction trans,
			InvoiceLineType invoiceLineType, String code, String description, InvoiceHeader invoiceHeader,
			double billedQty, double price, double discount, boolean extend, TaxGroup taxGroup,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			long processBU_ID) throws ServerArchipelException {

		// create invoice line
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);

		// wearerEmployment and weighingcategory
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);

		// code and description
		invoiceLine.setCode(code);
		invoiceLine.setDescription(description);

		// -999 is stored as the delivered quantity because a line built here has no delivery
		// behind it.
		invoiceLine.setDeliveredQty(-999);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(0);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(0);
		invoiceLine.setAdjustmentPermitted(false);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		// The taxGroup argument is not used here. The line is stored without a tax group.
		invoiceLine.setTaxGroup(null);
		invoiceLine.setExtend(true);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setGenerated(true);

		// amount
		double notRoundAmount = 0;
		// Here the price is not reset, so a -999 price leaves the amount at 0 while the line still
		// stores -999 as its price.
		if (invoiceLine.getPrice() != -999)
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice()
					* (100 - invoiceLine.getDiscountPercentage()) / 100;
		invoiceLine.setAmount(
				ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		// special charges
		addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		return invoiceLine;
	}

	/**
	 * Various line with the two trailing values passed on as 0.
	 */
	private InvoiceLineVarious createVariousInvoiceLine(Transaction trans, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, String code, String description, double amount, double percentage,
			boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts,
			long processBU_ID) throws ServerArchipelException {
		return createVariousInvoiceLine(trans, invoiceLineType, invoiceHeader, code, description, amount, percentage,
				extend, taxGroup, transDate, turnoverGroup, price, specialCharges, custSpecChargeAmounts, processBU_ID,
				0, 0);
	}

}
