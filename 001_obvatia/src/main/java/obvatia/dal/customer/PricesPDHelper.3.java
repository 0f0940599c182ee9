package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class PricesPDHelper extends MethodObject implements IPricesPDHelper {

	private IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
	private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
	private boolean hasUnderUse;

	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;

	/**
	 * Finds the price from the customer's own price list for the given price type
	 * and object on the given date.
	 * @param po the object priced, depending on priceType
	 * @param priceDate the date the price has to be valid on
	 * @return the matching GenericPrice, or null
	 */
	public GenericPrice findCustomerPrice(Transaction trans, int priceType, PersistentObject po, Date priceDate, boolean exactMatchPLPC,
		boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer)po;
				int priceType1 = 1;
				// For a COG-enabled item that is not also LOG-enabled, the first lookup is for
				// price kind 2 instead of 1.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled()) {
					priceType1 = 2;
				}
				GenericPrice gp = (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)plpc,
					priceDate, true, true, true, priceType1, exactMatchPLPC);
				// When nothing is found, the lookup is repeated with the kind set only by COG, so
				// an item that is both COG- and LOG-enabled searches kind 2 again, and an item
				// with neither searches kind 1.
				if (gp != null) {
					return gp;
				} else {
					priceType1 = 1;
					if (plpc.isCOGEnabled(hasSsCogEnabled())) {
						priceType1 = 2;
					}
					return (GenericPrice)findCustomerWashPriceDiscount(
						trans, (ProductListPerCustomer)plpc,
						priceDate, true, true, true, priceType1, exactMatchPLPC);
				}
			case 2:
				return (GenericPrice)findCustomerRentPriceDiscount(
					trans, (ProductListPerCustomer)po,
					priceDate, true, true, true, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
			case 3:
				return findCustomerReplacementSalesPrice(
					trans, (ProductListPerCustomer)po,
					priceDate, true);
			case 4:
				// Price type 4 accepts either a ProductListPerCustomer or an EmblemTemplateLine;
				// any other object type fails on the cast below.
				if (po instanceof ProductListPerCustomer) {
					return findCustomerReplacementSalesPrice(
						trans, (ProductListPerCustomer)po,
						priceDate, false);
				} else if (((EmblemTemplateLine)po).getProduct() != null &&
						   ((EmblemTemplateLine)po).getSizeDefinition() != null) {
					return (GenericPrice)findCustomerEmblemSalesPrice(
						trans, (EmblemTemplateLine)po, priceDate);
				} else {
					return null;
				}
			case 5:
				return (GenericPrice)findCustomerWeightPriceDiscount(
					trans, (WeighingCategoryPerCustomer)po,
					priceDate, true);
			case 10:
				return findCustomerSpecialChargePrice(trans, (CustomerSpecialCharge)po, ((CustomerSpecialCharge)po).getCustomer(), priceDate);
			case 7:
				return (GenericPrice)findCustomerEmblemPrice(
					trans, (EmblemTemplateLine)po,
					priceDate);
			case 8:
				return (GenericPrice)findCustomerEmblemTemplatePrice(
					trans,
					(EmblemTemplate)po,
					priceDate);
			case 9:
				// Image care comes first and needs a ProductListPerCustomer; when image care is
				// off, easy care is tried, then the insurance price per product.
				if (hasImageCare()) {
					return findCustomerImageCarePrice(
						trans, (ProductListPerCustomer)po, priceDate,
						true, true);
				} else if (po instanceof ProductListPerCustomer) {
					// A missing customer, product, size definition or finishing method is passed
					// on as the ID -1.
					long customerID = ((ProductListPerCustomer)po).getCustomer() != null ?
						((ProductListPerCustomer)po).getCustomer().getID() : -1L;
					long productID = ((ProductListPerCustomer)po).getProduct() != null ?
						((ProductListPerCustomer)po).getProduct().getID() : -1L;
					long sizeDefinitionID = ((ProductListPerCustomer)po).getSizeDefinition() != null ?
						((ProductListPerCustomer)po).getSizeDefinition().getID() : -1L;
					long finishingMethodID = ((ProductListPerCustomer)po).getFinishingMethod() != null ?
						((ProductListPerCustomer)po).getFinishingMethod().getID() : -1L;
					if (hasEasyCare()) {
						return findEasyCarePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, priceDate);
					} else if (hasCustomerInsurancePriceProduct()) {
						return findPLPCInsurancePrice(trans, customerID, productID, sizeDefinitionID, finishingMethodID, priceDate);
					}
				}
				// A CustomerProdSizeFM is priced only through the insurance price, and all four of
				// its references must be set, or the ID lookups throw.
				if (po instanceof CustomerProdSizeFM) {
					if (hasCustomerInsurancePriceProduct()) {
						CustomerProdSizeFM customerProdSizeFM = (CustomerProdSizeFM)po;
						return findPLPCInsurancePrice(trans,
													  customerProdSizeFM.getCustomer().getID(),
													  customerProdSizeFM.getProduct().getID(),
													  customerProdSizeFM.getSizeDefinition().getID(),
													  customerProdSizeFM.getFinishingMethod().getID(),
													  priceDate);
					}
				}
				// No image care, easy care or insurance pricing applies, so there is no price.
				return null;
			// Price types 100, 105 and 1000 look up wash prices of kinds 2, 5 and 3 directly,
			// skipping the COG and LOG fallback used for type 1.
			case 100:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 2, exactMatchPLPC);
			case 105:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 5, exactMatchPLPC);
			case 1000:
				return (GenericPrice)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate,
					true, true, true, 3, exactMatchPLPC);
			case 104:
				return findCustomerLoanPrice(trans, (ProductListPerCustomer)po, priceDate);
			case 106:
				return findCustomerResidentialRentPrice(trans, (ResidentialRent)po, priceDate);
			case 108:
				return findCustomerMinResValueAmount(trans, (ProductListPerCustomer)po, priceDate, true);
		}
		return null;
	}

	/**
	 * Finds the discount from the customer's own discount list for the given
	 * price type (wash, rent or weight) on the given date.
	 */
	public GenericDiscount findCustomerDiscount(Transaction trans, int priceType, PersistentObject po, Date priceDate) throws ServerArchipelException {
		// Only the wash, rent and weight types (1, 2 and 5) have discounts; every other type gives
		// null.
		switch (priceType) {
			case 1:
				return (GenericDiscount)findCustomerWashPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate, false, 0);
			case 2:
				return (GenericDiscount)findCustomerRentPriceDiscount(
					trans, (ProductListPerCustomer)po, priceDate, false);
			case 5:
				return (GenericDiscount)findCustomerWeightPriceDiscount(
					trans, (WeighingCategoryPerCustomer)po, priceDate, false);
		}
		return null;
	}

	public ArrayList findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date startDate, Date endDate) throws ServerArchipelException {
		return findGeneralPrice(trans, priceType, priceList, po, startDate, endDate, true);
	}

	/**
	 * Finds the prices in a general price list for the given price type that are
	 * valid between startDate and endDate.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param startDate
	 *            the startDate
	 * @param endDate
	 *            the endDate
	 * @param price
	 *            true for prices, false for discounts where the price type has both
	 */
	@Override
	public ArrayList findGeneralPrice(Transaction trans, int priceType, PersistentObject priceList, PersistentObject po, Date startDate, Date endDate, boolean price) throws ServerArchipelException {
		// Type 4 always searches for a non-replacement sales price and ignores the price flag
		// passed in.
		switch (priceType) {
			case 1:
				return findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, price, endDate);
			case 2:
				return findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, price, endDate);
			case 3:
				return findGeneralReplacementSalesPrice(
					trans, (GeneralPriceList)priceList, (ProductListPerCustomer)po,
					startDate, price, endDate);
			case 4:
				return findGeneralReplacementSalesPrice(
					trans, (GeneralPriceList)priceList,
					(ProductListPerCustomer)po,
					startDate, false, endDate);
			case 5:
				return findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					startDate, price, endDate);
			case 7:
				return findGeneralEmblemPrice(trans,
											  (GeneralPriceList)priceList,
											  (EmblemTemplateLine)po,
											  startDate, endDate);
			case 9:
				// A ProductListPerCustomer is wrapped in a CustomerProdSizeFM, with its customer,
				// product, size and finishing method and 0 as the last argument, so both object
				// types use the same insurance lookup.
				if (po instanceof ProductListPerCustomer) {
					CustomerProdSizeFM custProdFM =
						new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
											   ((ProductListPerCustomer)po).getProduct(),
											   ((ProductListPerCustomer)po).getSizeDefinition(),
											   ((ProductListPerCustomer)po).getFinishingMethod(),
											   0);
					return findGeneralInsurancePrice(trans,
													 (GeneralPriceList)priceList,
													 custProdFM, startDate, endDate);
				} else if (po instanceof CustomerProdSizeFM) {
					return findGeneralInsurancePrice(trans,
													 (GeneralPriceList)priceList,
													 (CustomerProdSizeFM)po, startDate, endDate);
				}
		}
		return null;
	}

	/**
	 * Finds the price in a general price list for the given price type on the given date.
	 * For separately priced COG wash prices, washCOGPrice is set only while the wash price is looked up.
	 */
	@Override
	public GenericPrice findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date startDate, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer)po;
				int priceType1 = 1;
				// washCOGPrice is a field, not a parameter, so the wash lookup called below sees
				// it only while it is set here. The same condition is tested again afterwards to
				// reset it.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled() && washCOGPriceSeparate ) {
					washCOGPrice = true;
				}
				GenericPrice gp2 = (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true);
				// This must match the condition above exactly, so the flag is reset only when it
				// was set.
				if (plpc.isCOGEnabled(hasSsCogEnabled()) && ! plpc.isLOGEnabled() && washCOGPriceSeparate ) {
					washCOGPrice = false;
				}
				return gp2;
			case 2:
				return (GenericPrice)findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, true, orderStartDateDesc, exactMatchStartDate);
			case 3:
				return findGeneralReplacementSalesPrice(
					trans, priceList, (ProductListPerCustomer)po,
					startDate, true);
			case 4:
				if (po instanceof ProductListPerCustomer) {
					return findGeneralReplacementSalesPrice(
						trans, priceList,
						(ProductListPerCustomer)po,
						startDate, false);
				} else if (((EmblemTemplateLine)po).getProduct() != null &&
					((EmblemTemplateLine)po).getSizeDefinition() != null) {
					return findGeneralEmblemSalesPrice(
						trans, priceList,
						(EmblemTemplateLine)po, startDate);
				} else {
					return null;
				}
			case 5:
				return (GenericPrice)findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					startDate, true);
			case 10:
				return findGeneralSpecialChargePrice(trans, priceList, (CustomerSpecialCharge)po, startDate);
			case 7:
				return findGeneralEmblemPrice(
					trans, priceList,
					(EmblemTemplateLine)po, startDate);
			case 9:
				if (po instanceof ProductListPerCustomer) {
					CustomerProdSizeFM custProdFM =
						new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
											   ((ProductListPerCustomer)po).getProduct(),
											   ((ProductListPerCustomer)po).getSizeDefinition(),
											   ((ProductListPerCustomer)po).getFinishingMethod(),
											   0);
					return findGeneralInsurancePrice(trans, priceList, custProdFM, startDate);
				} else if (po instanceof CustomerProdSizeFM) {
					return findGeneralInsurancePrice(trans, priceList, (CustomerProdSizeFM)po, startDate);
				}
				// Any other object is cast to CustomerSpecialCharge, so type 9 falls back to a
				// special charge price.
				return findGeneralSpecialChargePrice(trans, priceList, (CustomerSpecialCharge)po, startDate);
			case 100:
				// Type 100 sets washCOGPrice whenever COG prices are kept separate, whatever the
				// item's COG or LOG settings.
				if (washCOGPriceSeparate) {
					washCOGPrice = true;
				}
				GenericPrice gp = (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true);
				if (washCOGPriceSeparate) {
					washCOGPrice = false;
				}
				return gp;
			case 105:
				return (GenericPrice)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po, startDate, true, 5);
			case 104:
				return findGeneralLoanRentPrice(trans, priceList, (ProductListPerCustomer)po, startDate);
			case 106:
				return findGeneralResidentialRentPrice(trans, priceList, (ResidentialRent)po, startDate);
		}
		return null;
	}

	@Override
	public GenericDiscount findGeneralDiscount(Transaction trans, int priceType, GeneralDiscountList priceList, PersistentObject po, Date priceDate) throws ServerArchipelException {
		switch (priceType) {
			case 1:
				return (GenericDiscount)findGeneralWashPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					priceDate, false);
			case 2:
				return (GenericDiscount)findGeneralRentPriceDiscount(
					trans, priceList, (ProductListPerCustomer)po,
					priceDate, false, true, false);
			case 5:
				return (GenericDiscount)findGeneralWeightPriceDiscount(
					trans, priceList, (WeighingCategoryPerCustomer)po,
					priceDate, false);
		}
		return null;
	}

	/**
	 * Finds the discount for a customer from the customer's active discount lists.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param priceDate
	 *            the date the discount has to be valid on
	 */
	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, PersistentObject po, Date priceDate) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, po)) {
			return null;
		}
		Customer customer = null;
		// Weight discounts belong to a WeighingCategoryPerCustomer. Every other type expects a
		// ProductListPerCustomer and builds a Customer from its ID alone.
		if (priceType == 5) {
			customer = ((WeighingCategoryPerCustomer)po).getCustomer();
		} else {
			customer = new Customer(((ProductListPerCustomer)po).getCustomerID());
		}
		if (customer == null) {
			return null;
		}
		// The final false asks for discount lists instead of price lists.
		ArrayList discountLists = getAllActivePriceLists(trans, customer, priceType, priceDate, false);
		return findDiscount(trans, priceType, discountLists, po, priceDate);
	}

	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate) throws ServerArchipelException {
		return findDiscount(trans, priceType, discountLists, po, priceDate, true);
	}

	/**
	 * Returns the first discount found in the given discount lists, in list order.
	 * A list without a general discount list stands for the customer's own discounts.
	 * The discount found gets the priority of its list.
	 *
	 * @param po
	 *            the object priced, depending on priceType
	 * @param priceDate
	 *            the date the discount has to be valid on
	 */
	@Override
	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate, boolean checkPriceApplicable) throws ServerArchipelException {
		// The applicability check can be skipped when the caller has already done it.
		if (checkPriceApplicable && ! isPriceApplicable(priceType, po)) {
			return null;
		}
		if (discountLists == null || discountLists.size() == 0) {
			return null;
		}

		GenericDiscount dis;
		Iterator it = discountLists.iterator();
		// The first list that gives a discount wins, so the order of discountLists sets
		// precedence.
		while (it.hasNext()) {
			DiscountListPerCustomer dlpc = (DiscountListPerCustomer)it.next();
			GeneralDiscountList discountList = dlpc.getGeneralDiscountList();
			dis = null;
			// A list entry without a general discount list stands for the customer's own
			// discounts.
			if (discountList == null) {
				dis = findCustomerDiscount(trans, priceType, po, priceDate);
			} else {
				dis = findGeneralDiscount(trans, priceType, discountList, po, priceDate);
			}
			if (dis != null) {
				// The discount found takes the priority of the list it came from.
				dis.setPriority(dlpc.getPriority());
				return dis;
			}
		}
		return null;
	}

	/**
	 * <p>
	 * Links each price to its parent and creates, stores or removes it according to its db flag.
	 * </p>
	 *
	 * @param parent
	 *            the owner of the prices
	 * @param prices
	 *            ArrayList (of GenericPrice) to be stored
	 */
	@Override
	public void saveAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException {
		if (prices == null || prices.size() == 0) {
			return;
		}
		// The delegate depends only on the price type, so one delegate handles every price in the
		// list.
		IPersistenceDelegate pd = getPricePDForType(priceType);
		Iterator it = prices.iterator();
		while (it.hasNext()) {
			GenericPrice gp = (GenericPrice)it.next();
			// Each price is linked to the parent before it is written, and the parent must have
			// the type that the price class expects, or the cast throws.
			if (gp instanceof CustomerRentPrice) {
				((CustomerRentPrice)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			if (gp instanceof CustomerWashPrice) {
				((CustomerWashPrice)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// The casts through Object let these checks compile even though the declared type is
			// GenericPrice.
			if ((Object)gp instanceof EmblemTemplateLinePrice) {
				((EmblemTemplateLinePrice)(Object)gp).setEmblemTemplateLine((EmblemTemplateLine)parent);
			}
			if ((Object)gp instanceof EmblemTemplatePrice) {
				((EmblemTemplatePrice)(Object)gp).setEmblemTemplate((EmblemTemplate)parent);
			}
			if (gp instanceof CustomerMinResValueAmount) {
				((CustomerMinResValueAmount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// Without a delegate for this price type, the prices are linked but nothing is
			// written.
			if (pd != null) {
				switch (gp.getDbFlag()) {
					case 'D':
						pd.remove(trans, gp.getID());
						break;
					case 'I':
						pd.create(trans, gp);
						break;
					case 'U':
						pd.store(trans, gp);
						break;
				}
			}
		}
	}

	/**
	 * <p>
	 * Links each discount to its parent and creates, stores or removes it according to its db flag.
	 * </p>
	 *
	 * @param parent
	 *            the owner of the discounts
	 * @param discounts
	 *            ArrayList (of GenericDiscount) to be stored
	 */
	@Override
	public void saveAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException {
		if (discounts == null || discounts.size() == 0) {
			return;
		}
		IPersistenceDelegate pd = getDiscountPDForType(priceType);
		Iterator it = discounts.iterator();
		while (it.hasNext()) {
			GenericDiscount gp = (GenericDiscount)it.next();
			if ((Object)gp instanceof CustomerRentDiscount) {
				((CustomerRentDiscount)(Object)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			if ((Object)gp instanceof CustomerWashDiscount) {
				((CustomerWashDiscount)(Object)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			}
			// Unlike the price save, this has no null check, so a price type without a discount
			// delegate throws here once any discount is present.
			switch (gp.getDbFlag()) {
				case 'D':
					pd.remove(trans, gp.getID());
					break;
				case 'I':
					pd.create(trans, gp);
					break;
				case 'U':
					pd.store(trans, gp);
					break;
			}
		}
	}

	/**
	 * <p>
	 * Returns all customer prices of the given price type for the parent,
	 * or null when the price type does not apply.
	 * </p>
	 *
	 * @param priceType
	 *            the PricingType
	 * @param parent
	 *            the owner of the prices
	 */
	@Override
	public ArrayList getAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, parent)) {
			return null;
		}
		switch (priceType) {
			case 1:
				return getAllCustomerWashPriceDiscounts(trans, (ProductListPerCustomer)parent, true);
			case 2:
				ProductListPerCustomer plpc = (ProductListPerCustomer)parent;
				// The rent type decides where prices are read from: types 2 and 4 use changes per
				// week, type 8 uses invoice frequency, and all other types use ordinary rent
				// prices.
				if (plpc.getRentType(hasUnderUse()) == 2 ||
					plpc.getRentType(hasUnderUse()) == 4 ) {
					return getAllCustomerChangesPerWeekPrices(trans, (ProductListPerCustomer)parent);
				} else if (plpc.getRentType(hasUnderUse()) == 8) {
					return getAllCustomerInvoiceFrequencyPrices(trans, (ProductListPerCustomer)parent);
				} else {
					return getAllCustomerRentPriceDiscounts(trans, (ProductListPerCustomer)parent, true);
				}
			case 3:
				return getAllCustomerReplacementSalesPrice(
					trans, (ProductListPerCustomer)parent,
					true);
			case 4:
				// For price type 4, an emblem template line gives its sales prices, and any other
				// parent is read as a non-replacement sales price.
				if (parent instanceof EmblemTemplateLine) {
					return getAllCustomerSalesPrice(
						trans, (EmblemTemplateLine)parent);
				} else {
					return getAllCustomerReplacementSalesPrice(
						trans, (ProductListPerCustomer)parent, false);
				}
			case 5:
				return getAllCustomerWeighPriceDiscounts(
					trans, (WeighingCategoryPerCustomer)parent, true);
			case 10:
				return getAllCustomerSpecialChargePrices(trans, (CustomerSpecialCharge)parent);
			case 7:
				return getAllCustomerEmblemPrices(trans, (EmblemTemplateLine)parent, true);
			case 8:
				return getAllCustomerEmblemTemplatePrices(trans, (EmblemTemplate)parent, true);
			case 9:
				return getAllInsurancePrices(trans, parent);
			case 1000:
				return getAllCustomerWashPricesType(
					trans, (ProductListPerCustomer)parent, 3);
			case 104:
				return getAllCustomerLoanPrices(trans, (ProductListPerCustomer)parent);
			case 105:
				return getAllCustomerWashPricesType(
					trans, (ProductListPerCustomer)parent, 5);
			case 106:
				return getAllCustomerResidentialRentPrices(trans, (ResidentialRent)parent);
			case 108:
				return getAllCustomerMinResValueAmounts(trans, (ProductListPerCustomer)parent);
		}
		return null;
	}

	private ArrayList getAllInsurancePrices(Transaction trans, PersistentObject parent) throws ServerArchipelException {
		// This follows the same precedence as the type 9 price lookup: image care first, then easy
		// care, then insurance price per product. If none applies, the result is null.
		if (hasImageCare()) {
			// The image care and easy care branches cast the parent to ProductListPerCustomer, so
			// a CustomerProdSizeFM parent reaches only the insurance branch.
			return pdCustomerImageCarePrice.getAllCustomerImageCarePrices(trans, (ProductListPerCustomer)parent);
		} else if (hasEasyCare()) {
			return pdCustomerEasyCarePrice.getAllCustomerEasyCarePrices(trans, (ProductListPerCustomer)parent);
		} else if (hasCustomerInsurancePriceProduct()) {
			return pdPLPCInsurancePrice.getAllPLPCInsurancePrices(trans,  (ProductListPerCustomer)parent);
		}
		return null;
	}

	/**
	 * <p>
	 * Returns all customer discounts of the given price type for the parent,
	 * or null when the price type does not apply.
	 * </p>
	 *
	 * @param priceType
	 *            the PricingType
	 * @param parent
	 *            the owner of the discounts
	 */
	@Override
	public ArrayList getAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException {
		if (! isPriceApplicable(priceType, parent)) {
			return null;
		}
		switch (priceType) {
			case 1:
				return getAllCustomerWashPriceDiscounts(trans, (ProductListPerCustomer)parent, false);
			case 2:
				return getAllCustomerRentPriceDiscounts(trans, (ProductListPerCustomer)parent, false);
			case 5:
				return getAllCustomerWeighPriceDiscounts(
					trans, (WeighingCategoryPerCustomer)parent, false);
		}
		return null;
	}

	/**
	 * <p>
	 * Method to delete a customer price.
	 * </p>
	 *
	 * @param trans
	 * @param priceType
	 *            the pricetype
	 * @param price
	 *            the price to delete
	 */
	@Override
	public void deleteCustomerPrice(Transaction trans, int priceType, GenericPrice price) throws ServerArchipelException {
		IPersistenceDelegate pd = getPricePDForType(priceType);
		// Without a delegate for the price type, nothing is deleted and no error is raised.
		if (pd != null) {
			pd.remove(trans, price.getID());
		}
	}

}
