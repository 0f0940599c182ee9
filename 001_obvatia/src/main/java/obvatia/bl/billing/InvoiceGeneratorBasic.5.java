package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
			int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, plpc, /* repairNumberOfMinutes */ 0, /* repairPricePerMinute */ 0);
	}
	
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, 
			int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc,
			int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		// Builds a product line from an already computed unrounded amount. The narrower overloads
		// below all funnel into this one, with zero repair minutes and price per minute when those
		// are not given.
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		// invoice frequencies 112 and 115 carry a contract coefficient
		if( invoiceHeader.getInvoiceFrequency().getID() == 112L)
			invoiceLine.setContractCoefficient(invoiceHeader.getCustomer().getContractCoefficient());
		else if( invoiceHeader.getInvoiceFrequency().getID() == 115L)
			invoiceLine.setContractCoefficient(4.33d);
		
		int priceFactor = 1;
		// The finishing method's factor is used only when it is positive, so dividing by
		// priceFactor in the callers can never divide by zero.
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		showDebugMessage( proxyPL, logProcessing, 5, "notRoundAmount=" + notRoundAmount );
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
						(customCode!=null && !customCode.equals("")) ? customCode : (product!=null ? product.getCode() : "-"),
						(customDescription!=null && !customDescription.equals("")) ? customDescription : (product!=null ? product.getStrDescription() : "-"), 
						billedQty, ABSUtil.round( price, invoiceHeader.getCustomer().getCurrency().getDecimals() ), discount, 
						ABSUtil.round( notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() ), (product!=null ? product.isPermitInvoiceAdjust() : false), priceFactor, budgetCode);
		// line type 26: sub type depends on the finishing method's wash type
		if( invoiceLineType.getType() == 26 )
			if (finMethod.getWashType() == 0)
				invoiceLine.setInvoiceLineSubType(29L);
			else
				invoiceLine.setInvoiceLineSubType(30L);
		else
			invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty( inventoryQty );
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0L); 
		invoiceLine.setSoilQuantity( soilQty );
		invoiceLine.setSoilCountMethod( soilCountMethod );
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0D);
		invoiceLine.setBillingMethod( billingMethod );
		invoiceLine.setPriceFactor( priceFactor );
		if( product!=null )
			invoiceLine.setProductGroup(product.getProductGroup());
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		// The customer product list is only linked when it has a positive ID. Otherwise the line
		// keeps whatever default it had.
		if (plpc!=null && plpc.getID()>0) 
			invoiceLine.setProductListPerCustomer(plpc);	
		invoiceLine.setRepairNumberOfMinutes( repairNumberOfMinutes );
		invoiceLine.setRepairPricePerMinute( repairPricePerMinute );
		return invoiceLine;
	}
	
	/**
	 * The int inventoryQty is widened to long when passed on. Soil quantity defaults to 0 here.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0);
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException {
		// Supplies a soil quantity of 0 and an empty budget code before delegating.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0, "", plpc);
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty) throws ServerArchipelException {
		// Supplies an empty budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "");
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod,
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, ProductListPerCustomer plpc) throws ServerArchipelException {
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "", plpc);
	}

	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, 
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException {
		// Kept in step with the overload at 127. Both compute the unrounded amount the same way
		// and differ only in whether plpc is passed on.
		int priceFactor = 1;
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		double notRoundAmount = 0;
		// A price of -999 is a marker, not a real price. The amount stays 0, and fillInvoiceLine
		// still keeps the line because of that price.
		if( price != -999 ) {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			// Worked example: qty 4, price 10, coeff 1, priceFactor 2, discount 25 gives 4 * (10 *
			// 1 / 2) * 75 / 100 = 15. The result stays unrounded here, and the target overload
			// rounds it to the currency's invoice amount decimals.
			notRoundAmount = billedQty * (price * coeff / priceFactor) * (100 - discount) / 100;
		}
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, 
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode);
	}
	
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, 
			int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException {
		int priceFactor = 1;
		if( finMethod!=null && finMethod.getPriceFactor()>0 ) 
			priceFactor = finMethod.getPriceFactor();		
		double notRoundAmount = 0;
		if( price != -999 ) {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			notRoundAmount = billedQty * (price * coeff / priceFactor) * (100 - discount) / 100;
		}
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, customCode, customDescription, billingMethod, 
				soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, notRoundAmount, processBU_ID, soilQty, budgetCode, plpc);
	}

	/**
	 * Returns the multiplier applied to the price when computing a line amount. It returns 1 for a
	 * null header and for every line type other than 1.
	 */
	public double getCoefficientCalculation(InvoiceHeader invoiceHeader, int invoiceLineType) {
		double coeff = 1;
		// only line type 1 is scaled by the frequency's coefficient
		if (invoiceHeader != null && invoiceLineType == 1) {
			// Frequency 112 uses the customer's own contract coefficient, and 115 uses the fixed
			// 4.33. Any other frequency leaves coeff at 1.
			if( invoiceHeader.getInvoiceFrequency().getID() == 112L )
				coeff = invoiceHeader.getCustomer().getContractCoefficient();
			else if( invoiceHeader.getInvoiceFrequency().getID() == 115L )
				coeff = 4.33d;
			// The frequency coefficient only takes effect when coefficientCalculationSS is 1.
			// Otherwise line type 1 is also left at 1.
			coeff = coefficientCalculationSS==1 ? coeff : 1;
		}
		return coeff;
	}
	
	protected InvoiceLineProduct createWeighingInvoiceLine( ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WeighingCategory weighingCategory, double price, double discount, 
			double billedQty, long processBU_ID, String budget ) throws ServerArchipelException {
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		double notRoundAmount = 0;
		if( price != -999 ) {
			// Weighing lines apply no coefficient and no price factor. Worked example: qty 10,
			// price 2, discount 10 gives 18.
			notRoundAmount = billedQty * price * (100 - discount) / 100;
		}
		// Weighing lines are always adjustable and always use a price factor of 1.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, weighingCategory.getCode(),
						weighingCategory.getStrDescription(), billedQty, price, discount, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
						true, 1, budget);
		// A business unit ID below 1 falls back to the session's current business unit. Product
		// and various lines have no such fallback.
		if (processBU_ID<1) {
			processBU_ID = session.getCurrentBusinessUnit().getID();
		}
		// A weighing category with use 1 gets subtype 42, and all others get 0.
		if (weighingCategory.getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42L);
		else
			invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWeighingCategory(weighingCategory);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty( 0 );
		// The billed quantity counts as delivered only for line type 4.
		invoiceLine.setDeliveredQty( (invoiceLineType.getType() == 4) ? billedQty : 0 );
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setSoilQuantity( 0 );
		invoiceLine.setSoilCountMethod( 0 );
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0D);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}

	/**
	 * Defaults the minimum and maximum amounts to 0.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, price, processBU_ID, budgetCode, /* minimumAmount */ 0, /* maximumAmount */ 0);
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode, double minimumAmount, double maximumAmount) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, price, processBU_ID, budgetCode, minimumAmount, maximumAmount, /* repairNumberOfMinutes */ 0, /* repairPricePerMinute */ 0);
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			double price, long processBU_ID, String budgetCode, double minimumAmount, double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) {
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		// Various lines never carry a discount, are always adjustable, and use a price factor of
		// 1. Only the amount is rounded, while the price is stored as given.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, code,
						description, billQuantity, price, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
						true, 1, budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		// -999 is used here as the no-transaction-type value, alongside the null date.
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			long processBU_ID) {
		// Defaults the price to 0 and the budget code to empty.
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, /* price */0d, processBU_ID, /* budgetCode */ "");
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, 
			double billQuantity, double overAmount, double percentage, double amount,
			long processBU_ID, double minimumAmount, double maximumAmount) {
		return createVariousInvoiceLine( proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, 
				overAmount, percentage, amount, /* price */0d, processBU_ID, /* budgetCode */ "", minimumAmount, maximumAmount);
	}
	
	protected void fillInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLine invoiceLine, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String customCode, String customDescription, double billedQuantity, double price,
			double discount, double amount, boolean permitInvoiceAdjust, int priceFactor, String budgetCode) {
		// The header's line list is created lazily, so an empty or absent list is fine on the
		// first call.
		if( invoiceHeader.getInvoiceLines() == null ){  
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}	
		// Document types 4 and 5 keep zero-amount lines just as the zero-lines setting does.
		boolean zeroLinesOrRevenue = (zeroLines || invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5);
		boolean addedToHeader = true;
		boolean isSubTypeRentFreeOfCharge = false;
		// Only the first subtype in the list is checked for 45.
		if( invoiceLineType!=null && invoiceLineType.getSubType()!=null && invoiceLineType.getSubType().size()>0 )
			isSubTypeRentFreeOfCharge = (invoiceLineType.getSubType().get(0).getSubtype() == 45L);
		// zero-amount lines are dropped unless one of these exceptions applies
		if( zeroLinesOrRevenue || amount != 0 || price == -999 || 
			invoiceLine.getInvoiceLineType().getID()==26L || 
			invoiceLine.getInvoiceLineType().getID()==27L ||
			invoiceLineType.getType() == 9 || isSubTypeRentFreeOfCharge ) { 
			// The line is added to the header before its fields are set below. The list holds the
			// same object, so the values set later still show up in the header.
			invoiceHeader.getInvoiceLines().add( invoiceLine );
		} else if( invoiceLine.getInvoiceLineType().getID()==15L ) {
			invoiceHeader.getInvoiceLines().add( invoiceLine );
		} else 
			addedToHeader = false;
		// Frequency 115, monthly-price frequencies, and line types 1, 19 and 20 are logged with
		// the price per month. Only the log text differs, not the stored values.
		if( (invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) &&
			(invoiceLineType.getType() == 1 || 
					invoiceLineType.getType() == 19 || invoiceLineType.getType() == 20 )) {
			showDebugMessage( proxyPL, logProcessing, 5, "Invoice Line: price/month=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + 			
					(!addedToHeader ? ", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! " : "") + (hasTextileControlling ? ", budget code="+budgetCode: ""));
		} else 
			showDebugMessage( proxyPL, logProcessing, 5, "Invoice Line: price=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + 			
					(!addedToHeader ? ", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! " : "") + (hasTextileControlling ? ", budget code="+budgetCode: ""));
		invoiceLine.setInvoiceHeader(invoiceHeader);
		// The line number is left at 0 here and is not assigned in this class.
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setRemark(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setExtend(true);
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setAdjustmentPermitted(permitInvoiceAdjust);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		// A null line type makes the line not subject to the minimum.
		invoiceLine.setSubjectToMinimum(invoiceLineType==null? false: invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setGenerated(true);
		invoiceLine.setOriginalAmount(0);
		invoiceLine.setBudgetCode(budgetCode);
		// This runs last in fillInvoiceLine and overwrites any contract coefficient set on the
		// line before this call.
		invoiceLine.setContractCoefficient(-999.0);
	}

}
