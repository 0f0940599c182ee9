package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.ProductORPack;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDPackContentsAlternative;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDAlternativeSizeDefinition;
import obvatia.dal.product.IPDCatalogue;
import obvatia.dal.product.IPDColor;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDMRPCode;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDModificationGroup;
import obvatia.dal.product.IPDOldItemToNewItem;
import obvatia.dal.product.IPDOutOfServiceProduct;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProduct;
import obvatia.dal.product.IPDPlantProductGroupSettings;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDPlantProductSizeTranspArticle;
import obvatia.dal.product.IPDPlantProductTransportArticle;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductRanking;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDProductSizePerSupProduct;
import obvatia.dal.product.IPDProductSizeTransportArticle;
import obvatia.dal.product.IPDProductTransportArticle;
import obvatia.dal.product.IPDProductWashingProcess;
import obvatia.dal.product.IPDQualityTestType;
import obvatia.dal.product.IPDQualityTestTypePerBU;
import obvatia.dal.product.IPDSetContents;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.product.IPDSubcontractor;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierModel;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.product.IPDTreatmentTypePerBU;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * General Product.<br>
 *
 * The <code>ProductMgr</code> allows to manage the products.<br>
 *
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr {

	/**
	 * pdProductGroup for setting productgroup.
	 */
	private transient IPDProductGroup pdProductGroup;
	/**
	 * All DAL collaborators are transient, so Java serialization of this manager skips them.
	 */
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDProduct pdProduct;
	private transient IPDSizeDefinition pdSizeDefinition;
	private transient IPDProductORPack pdProductORPack;
	private transient IPDSizeType pdSizeType;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDColor pdColor;
	private transient IPDSupplier pdSupplier;
	private transient IPDWashingProcess pdWashingProcess;
	private transient IPDProductWashingProcess pdProductWashingProcess;
	private transient IPDPackContents pdPackContents;
	private transient IPDPackContentsAlternative pdPackContentsAlternative;
	private transient IPDSetContents pdSetContents;
	private transient IPDProductSize pdProductSize;
	private transient IPDProductFinishingMethod pdProductFinishingMethod;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDModification pdModification;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDModificationGroup pdModificationGroup;
	private transient IPDOldItemToNewItem pdOldItemToNewItem;
	private transient IPDSupplierProduct pdSupplierProduct;
	private transient IPDPlantProduct pdPlantProduct;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductSizePerSupProduct pdProductSizePerSupProduct;
	private transient IPDPlantProductSettings pdPlantProductSettings;
	private transient IPDPlantProductSizeSettings pdPlantProductSizeSettings;
	private transient IPDQualityTestType pdQualityTestType;
	private transient IPDQualityTestTypePerBU pdQualityTestTypePerBU;
	private transient IPDTreatmentType pdTreatmentType;
	private transient IPDTreatmentTypePerBU pdTreatmentTypePerBU;
	private transient IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;
	private transient IPDCatalogue pdCatalogue;
	private transient IPDUniqueORPack pdUniqueORPack;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductConversionSize pdProductConversionSize;
	private transient IPDPlantProductGroupSettings pdPlantProductGroupSettings;
	private transient IPDProductConversionLine pdProductConversionLine;
	private transient IPDProductConvWrInventory pdProductConvWrInventory;
	private transient IPDMRPCode pdMRPCode;
	private transient IPDProductRanking pdProductRanking;
	private transient IPDOutOfServiceProduct pdOutOfServiceProduct;
	private transient IPDProductConversionCPL pdProductConversionCPL;
	private transient IPDSupplierModel pdSupplierModel;
	private transient IPDAggSupplierProduct pdAggSupplierProduct;
	private transient IPDAggSupplierProductSize pdAggSupplierProductSize;
	private transient IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
	private transient IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;
	private transient IPDProductTransportArticle pdProductTransportArticle;
	private transient IPDProductSizeTransportArticle pdProductSizeTransportArticle;
	private transient IPDPlantProductTransportArticle pdPlantProductTransportArticle;
	private transient IPDPlantProductSizeTranspArticle pdPlantProductSizeTranspArticle;
	private transient IPDSubcontractor pdSubcontractor;



	@Override
	public ArrayList getAllLinkWeighingCategorys(final SelectionCriteria sc) throws ServerArchipelException {
		// Pure delegation without a transaction from this manager.
		return pdWeighingCategory.getAllLinkWeighingCategorys(sc);
	}

	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID) throws ServerArchipelException {
		// Defaults checkInternalBU to false.
		return getInvoiceBusinessUnitForProduct(customerID, productID, false);
	}

	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID, final boolean checkInternalBU) throws ServerArchipelException {
		// Passes a null exclude flag, which the full overload treats as false.
		return getInvoiceBusinessUnitForProduct(customerID, productID, checkInternalBU, null);
	}

	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID, final boolean checkInternalBU, final Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Every read opens a transaction on the current session inside try and releases it in
			// finally, so the connection goes back even when the DAL call throws. Because trans
			// starts as null, releaseTransaction can receive null when getTransaction itself
			// fails.
			return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false, checkInternalBU);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getInternalProcessingBusinessUnitForProduct(final long processBusinessUnitId, final long customerID, final long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getInternalProcessingBusinessUnitForProduct(trans, processBusinessUnitId, customerID, productID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long distributionPointID, final byte sequenceNumber) throws ServerArchipelException {
		// Passes a null exclude flag, which is treated as false.
		return getInvoiceBusinessUnitForProduct(customerID, distributionPointID, sequenceNumber, null);
	}

	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long distributionPointID, final byte sequenceNumber, final Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The invoice business unit is taken from a representative product. The first product
			// of the delivery standard for this distribution point and sequence number is tried
			// first.
			long productID = pdStandardDelivery.getFirstProductOfDeliveryStandard(trans, distributionPointID, sequenceNumber);
			if (productID > 0) {
				// This call passes false in the fourth position and the exclude flag in the fifth,
				// which is the reverse of the order used in the three-argument lookup above. A
				// null flag counts as false.
				return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, false, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false);
			} else {
				// Only an ID greater than zero counts as found. A zero or negative ID falls
				// through to the first product on the customer's product list.
				productID = pdProductListPerCustomer.getFirstProductOfProductListPerCustomer(trans, customerID);
				if (productID > 0) {
					// This is the six-argument DAL variant: the exclude flag comes first and the
					// two trailing flags are fixed to false.
					return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false, false, false);
				} else {
					// No product could be found by either route, so callers must handle a null
					// business unit.
					return null;
				}
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long businessUnitID, final long customerID, final boolean onlyActive, final boolean checkInvoiceBU, final ArrayList allowedTypesOfMerchandise) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, checkInvoiceBU, allowedTypesOfMerchandise);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomerInvBU(final long invoiceBusinessUnitID, final long customerID, final Boolean onlyActive, final ArrayList allowedTypesOfMerchandise, final ArrayList allowedBillingMethods, final Boolean onlyActiveProducts) throws ServerArchipelException {
		// Short overload. The three extra flags default to false and the delivery date is passed
		// as the long value -999, which is converted like any other date value.
		return getAllProductsPerCustomerInvBU(invoiceBusinessUnitID, customerID, onlyActive, allowedTypesOfMerchandise, allowedBillingMethods, onlyActiveProducts, false, false, false, -999);
	}

	@Override
	public ArrayList getAllProductsPerCustomerInvBU(final long invoiceBusinessUnitID, final long customerID, final Boolean onlyActive, final ArrayList allowedTypesOfMerchandise, final ArrayList allowedBillingMethods, final Boolean onlyActiveProducts, final boolean filterInternalProcessingCurrentBU, final boolean checkInvoiceBU, final boolean checkCleanCount, final long deliveryDateL) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The long delivery date is converted inside the try block, so the transaction is
			// still released if the conversion fails.
			final Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			return pdProduct.getProductListPerCustomerInvBU(trans, customerID, invoiceBusinessUnitID, onlyActive, allowedTypesOfMerchandise, allowedBillingMethods, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, checkCleanCount, deliveryDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long businessUnitID, final long customerID, final boolean onlyActive) throws ServerArchipelException {
		// Defaults checkInvoiceBU to false and passes a null list of allowed merchandise types.
		return getAllProductsPerCustomer(businessUnitID, customerID, onlyActive, false, null);
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long businessUnitID, final long invoiceBusinessUnitID, final long customerID, final boolean onlyActive, final boolean checkCleanCount, final long deliveryDateL) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The delivery date arrives as a long and is turned into a java.sql.Date before the
			// DAL call. This conversion also runs inside the try block.
			final Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, checkCleanCount, deliveryDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomerForStock(final long businessUnitID, final long customerID, final boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsPerCustomerForStock(trans, businessUnitID, customerID, onlyActive);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long customerID, final long businessUnitID, final Boolean onlyActive, final ArrayList allowedMerchandizeTypes, final ArrayList allowedBillingMethods) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload always passes false as the final DAL flag.
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long customerID, final long businessUnitID, final Boolean onlyActive, final ArrayList allowedMerchandizeTypes, final ArrayList allowedBillingMethods, final String uniquePoolProducts) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long customerID, final long businessUnitID, final Boolean onlyActive, final ArrayList allowedMerchandizeTypes, final boolean activeProducts) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, activeProducts);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsPerCustomer(final long customerID, final long businessUnitID, final Boolean onlyActive, final ArrayList allowedMerchandizeTypes, final boolean activeProducts, final boolean isCalledFromORS, final long processingBuID, final long internalBuID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, activeProducts, isCalledFromORS, processingBuID, internalBuID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProducts(final SelectionCriteria sc) throws ServerArchipelException {
		// No transaction is opened; the selection criteria are handed straight to the DAL
		// collection query.
		return pdProduct.getCollection(sc);
	}

	@Override
	public ArrayList getAllProductsTurnoverGroups(final SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsTurnoverGroups(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getTypeOfMerchandiseFromPLPC(final long plpcID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getTypeOfMerchandiseFromPLPC(trans, plpcID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(final long customerID) throws ServerArchipelException {
		// Converted product list entries are included by default, because excludeConvertedPlpc is
		// false.
		return getMerchandiseGarmentsPerCustomer(customerID, false);
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(final long customerID, final boolean excludeConvertedPlpc) throws ServerArchipelException {
		// Delegates without opening a transaction, unlike the minimal-info variant below, which
		// opens one.
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, excludeConvertedPlpc);
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(final long customerID) throws ServerArchipelException {
		// Same default as above: converted product list entries are not excluded.
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(final long customerID, final boolean excludeConvertedPlpc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getMerchandiseGarmentsPerCustomerMinimalInfo(trans, customerID, excludeConvertedPlpc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllProductsOrModels(final SelectionCriteria sc, final long buID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The business unit ID is passed together with the criteria, so the same criteria can
			// return different rows per business unit.
			return pdProduct.getCollection(trans, sc, buID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getProduct(final long id) throws ServerArchipelException {
		// The product is filled in place by load and then returned, so the caller gets the same
		// instance that the DAL populated.
		final Product product = new Product();
		product.setID(id);
		// Unlike most reads in this class, no transaction is opened here; the DAL load is called
		// without one.
		pdProduct.load(product);
		return product;
	}

	@Override
	public PersistentObject getProductComplete(final long id) throws ServerArchipelException {
		return getProductComplete(id, false);
	}

	@Override
	public PersistentObject getProductComplete(final long id, final boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Info has to be loaded before details, because the details step runs on the product
			// that loadInfo has filled.
			final Product product = new Product(id);
			pdProduct.loadInfo(trans, product);
			pdProduct.loadDetails(trans, product, true, loadProductFinishingMethodCharge);
			// The ranking is loaded separately, and only when the detail load has attached a
			// ranking object. A product without a ranking is returned with a null ranking.
			if (product.getProductRanking() != null)
				pdProductRanking.load(trans, product.getProductRanking());
			return product;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean hasModels(final long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only check that runs in its own short transaction.
			return pdProduct.hasModels(trans, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getProductInfo(final long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Loading as an OR pack is tried first. Any exception from that attempt, for any
			// reason, makes the method continue with a plain Product of the same ID instead.
			Product product = null;
			try {
				product = new ProductORPack(id);
				pdProductORPack.loadInfo(trans, (ProductORPack) product, false);
			}catch (final Exception ex) {
				// not an OR pack: fall back to a plain product
				product = new Product(id);
			}
			// Both paths end here, so an OR pack also receives the general product info on top of
			// its pack-specific data.
			pdProduct.loadInfo(trans, product);
			return product;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}



	@Override
	public long addProduct(final PersistentObject obj) throws ServerArchipelException {
		// The object must be a Product; any other PersistentObject makes the cast throw
		// ClassCastException. The returned value is whatever the DAL create call returns.
		final long ret = pdProduct.create((Product) obj);
		return ret;
	}

	

}
