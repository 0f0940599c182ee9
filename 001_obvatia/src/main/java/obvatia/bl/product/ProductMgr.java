/*
 * Serves product-related business calls by opening a persistence transaction per call and handing
 * the work to one of the pd-prefixed delegate fields, covering products, sizes and size types,
 * finishing methods, pack and set contents, plant settings, product conversions, supplier
 * aggregates, MRP codes and transport articles. Most methods borrow a Transaction from the
 * TransactionManager singleton for the current session and release it in a finally block. Writing
 * methods commit on success, and many of them roll back and pass the exception to
 * ExceptionHandlerServer. Many read methods catch failures the same way and then return null,
 * false or 0 if the handler returns normally. Deleting a size or finishing method is first checked
 * against four tables for active lines, and blocked deletions are reported through
 * WarningException. The fields declared here hold only delegates, so no other state is shared
 * between calls.
 */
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
import obvatia.callback.CallbackObject;
import obvatia.dal.PDPOSequence;
import obvatia.dal.product.ProductTablePDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.WarningException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.RepairType;
import java.util.HashMap;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.LeanLiftProcedures;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Stay;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.exceptions.NoDataFoundException;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.product.DTOProductConversion;
import obvatia.bl.customer.CustomerProductContractModel;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.Workstation;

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
	 * Delegate for weighing categories, used for the weighing-category lists and combos and for
	 * the EAN uniqueness check of a weighing category. Like every delegate field here it is
	 * transient, so default Java serialization of the manager skips it.
	 */
	private transient IPDWeighingCategory pdWeighingCategory;
	/**
	 * Main product delegate, used by most methods: it loads, stores and removes products, builds
	 * the customer product lists and answers the checkForActiveLines queries that guard size and
	 * finishing-method deletion.
	 */
	private transient IPDProduct pdProduct;
	/**
	 * Besides size lookups, this delegate supplies the ID of the size coded "*" through
	 * getSizeStarID. The export, the web size and finishing-method lookups, getFirstSize and
	 * isSizeStarDefinedForSizeType all fetch that ID on their own transaction before calling
	 * another delegate.
	 */
	private transient IPDSizeDefinition pdSizeDefinition;
	/**
	 * Used only by getProductInfo, which tries the OR-pack load first and turns to a plain Product
	 * when that load throws.
	 */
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
	/**
	 * Used only by the distribution-point variant of getInvoiceBusinessUnitForProduct, to find the
	 * first product of a standard delivery.
	 */
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDModification pdModification;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDModificationGroup pdModificationGroup;
	private transient IPDOldItemToNewItem pdOldItemToNewItem;
	private transient IPDSupplierProduct pdSupplierProduct;
	private transient IPDPlantProduct pdPlantProduct;
	/**
	 * Product-list-per-customer delegate: first product of a customer, billing method, easy-care
	 * flag, contract finishing methods and the rent business unit update all go through it, and
	 * saveOrUpdatePlantProductSettings uses it to push plant settings into the lists.
	 */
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
	/**
	 * Product conversion headers: existence checks, the DTO for a customer and product,
	 * conversions for issue and scanned items, and deletion of new conversions.
	 */
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductConversionSize pdProductConversionSize;
	private transient IPDPlantProductGroupSettings pdPlantProductGroupSettings;
	private transient IPDProductConversionLine pdProductConversionLine;
	private transient IPDProductConvWrInventory pdProductConvWrInventory;
	/**
	 * MRP code delegate; its create, store and remove calls each run in a transaction that the
	 * calling method commits.
	 */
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



	/**
	 * Passes the criteria straight to the weighing-category delegate; no transaction is borrowed
	 * at this level, unlike most methods below.
	 */
	@Override
	public ArrayList getAllLinkWeighingCategorys(final SelectionCriteria sc) throws ServerArchipelException {
		return pdWeighingCategory.getAllLinkWeighingCategorys(sc);
	}

	/**
	 * Shortest overload: no internal business-unit check and a null exclude flag, which the
	 * four-argument overload turns into false.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID) throws ServerArchipelException {
		return getInvoiceBusinessUnitForProduct(customerID, productID, false);
	}

	/**
	 * Adds a null exclude flag and defers to the four-argument overload.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID, final boolean checkInternalBU) throws ServerArchipelException {
		return getInvoiceBusinessUnitForProduct(customerID, productID, checkInternalBU, null);
	}

	/**
	 * Resolves the invoicing business unit of one product for one customer in a borrowed
	 * transaction. The exclude flag is a boxed Boolean so callers can leave it out, and null is
	 * mapped to false before the delegate call. No commit is made, and the finally block releases
	 * the transaction whether the lookup returns or throws.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long productID, final boolean checkInternalBU, final Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		// Starting from null keeps trans definitely assigned for the finally block even when
		// getTransaction itself throws before assigning.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Argument order for the delegate: customer, product, the exclude flag, then
			// checkInternalBU.
			return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false, checkInternalBU);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Finds the business unit that internally processes the product for this customer, given the
	 * processing business unit; a plain read on one borrowed transaction with no commit.
	 */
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

	/**
	 * Distribution-point overload: the byte sequence number identifies the standard delivery, and
	 * the exclude flag is left null, which the four-argument form treats as false.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long distributionPointID, final byte sequenceNumber) throws ServerArchipelException {
		return getInvoiceBusinessUnitForProduct(customerID, distributionPointID, sequenceNumber, null);
	}

	/**
	 * Chooses a product to represent the distribution point before resolving a business unit. The
	 * first product of the standard delivery for the distribution point and sequence number is
	 * tried, then the first product in the customer's product list. An ID above 0 counts as found,
	 * and only then is the invoice business unit looked up for that product. When neither source
	 * gives an ID above 0, the method returns null.
	 */
	@Override
	public PersistentObject getInvoiceBusinessUnitForProduct(final long customerID, final long distributionPointID, final byte sequenceNumber, final Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// An ID of 0 or below from this lookup sends control to the customer product list in
			// the else branch.
			long productID = pdStandardDelivery.getFirstProductOfDeliveryStandard(trans, distributionPointID, sequenceNumber);
			if (productID > 0) {
				// This call passes the exclude flag in the fourth position and false in the fifth,
				// the same order as used in the three-argument lookup above. A null flag counts
				// as false.
				return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false, false);
			} else {
				// Fallback source when the standard delivery has no product. Example: the delivery
				// lookup returns 0, this returns 42, and the business unit of product 42 for the
				// customer is returned.
				productID = pdProductListPerCustomer.getFirstProductOfProductListPerCustomer(trans, customerID);
				if (productID > 0) {
					// This branch calls the delegate overload that takes one more boolean than the
					// call in the other branch; every flag after the exclude flag is false.
					return pdProduct.getInvoiceBusinessUnit(trans, customerID, productID, excludeFilterForCurrentBUCustomerActivities != null ? excludeFilterForCurrentBUCustomerActivities.booleanValue() : false, false, false);
				} else {
					// No product in either source, so there is nothing to resolve a business unit
					// from.
					return null;
				}
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Note the delegate receives customerID before businessUnitID, the reverse of this method's
	 * parameter order; the boolean flags and the merchandise type list pass through unchanged.
	 */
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

	/**
	 * Defaults for the ten-argument form: no internal-processing filter on the current business
	 * unit, no invoice business-unit check, no clean-count check, and -999 as the delivery date
	 * value.
	 */
	@Override
	public ArrayList getAllProductsPerCustomerInvBU(final long invoiceBusinessUnitID, final long customerID, final Boolean onlyActive, final ArrayList allowedTypesOfMerchandise, final ArrayList allowedBillingMethods, final Boolean onlyActiveProducts) throws ServerArchipelException {
		return getAllProductsPerCustomerInvBU(invoiceBusinessUnitID, customerID, onlyActive, allowedTypesOfMerchandise, allowedBillingMethods, onlyActiveProducts, false, false, false, -999);
	}

	/**
	 * The long delivery date is converted with ABSUtil.fromLongToDate inside the try, so a
	 * conversion failure still releases the transaction; all other arguments reach the delegate
	 * unchanged, with customerID placed before the invoice business unit.
	 */
	@Override
	public ArrayList getAllProductsPerCustomerInvBU(final long invoiceBusinessUnitID, final long customerID, final Boolean onlyActive, final ArrayList allowedTypesOfMerchandise, final ArrayList allowedBillingMethods, final Boolean onlyActiveProducts, final boolean filterInternalProcessingCurrentBU, final boolean checkInvoiceBU, final boolean checkCleanCount, final long deliveryDateL) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			final Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			return pdProduct.getProductListPerCustomerInvBU(trans, customerID, invoiceBusinessUnitID, onlyActive, allowedTypesOfMerchandise, allowedBillingMethods, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, checkCleanCount, deliveryDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates to the five-argument form without invoice business-unit check and with a null list
	 * of allowed merchandise types.
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(final long businessUnitID, final long customerID, final boolean onlyActive) throws ServerArchipelException {
		return getAllProductsPerCustomer(businessUnitID, customerID, onlyActive, false, null);
	}

	/**
	 * Same conversion of the long delivery date as the invoice-BU variant; the delegate gets the
	 * customer first, then the processing and invoice business units.
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(final long businessUnitID, final long invoiceBusinessUnitID, final long customerID, final boolean onlyActive, final boolean checkCleanCount, final long deliveryDateL) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			final Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, checkCleanCount, deliveryDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stock variant of the customer product list; a plain read, no commit.
	 */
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

	/**
	 * Here the customer comes first in both this signature and the delegate call; the trailing
	 * false selects the delegate overload that takes an extra flag.
	 */
	@Override
	public ArrayList getAllProductsPerCustomer(final long customerID, final long businessUnitID, final Boolean onlyActive, final ArrayList allowedMerchandizeTypes, final ArrayList allowedBillingMethods) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductListPerCustomer(trans, customerID, businessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same as the previous overload, except the uniquePoolProducts string is handed to the
	 * delegate in place of the trailing false.
	 */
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

	/**
	 * activeProducts is passed as a primitive boolean next to the boxed onlyActive flag, so the
	 * two can differ.
	 */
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

	/**
	 * Variant used with the isCalledFromORS flag and explicit processing and internal
	 * business-unit IDs, all passed through unchanged.
	 */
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

	/**
	 * Selection by criteria only, with no transaction borrowed here.
	 */
	@Override
	public ArrayList getAllProducts(final SelectionCriteria sc) throws ServerArchipelException {
		return pdProduct.getCollection(sc);
	}

	/**
	 * Loads products with their turnover groups for the criteria on one borrowed transaction.
	 */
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

	/**
	 * Reads the type of merchandise of one product-list-per-customer line; the int code is
	 * returned as the delegate gives it.
	 */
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

	/**
	 * Keeps converted product-list lines by default (excludeConvertedPlpc false).
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(final long customerID) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomer(customerID, false);
	}

	/**
	 * No transaction is borrowed at this level; the delegate gets the customer and the exclude
	 * flag only.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(final long customerID, final boolean excludeConvertedPlpc) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, excludeConvertedPlpc);
	}

	/**
	 * Garments and non-garments together, with the same exclude flag plus an onlyActive filter; no
	 * transaction here.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsAndNonGarmentsPerCustomer(final long customerID, final boolean excludeConvertedPlpc, final boolean onlyActive) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsAndNonGarmentsPerCustomer(customerID, excludeConvertedPlpc, onlyActive);
	}

	/**
	 * Non-garment counterpart of the previous method, with the same flags and no borrowed
	 * transaction.
	 */
	@Override
	public ArrayList getMerchandiseNonGarmentsPerCustomer(final long customerID, final boolean excludeConvertedPlpc, final boolean onlyActive) throws ServerArchipelException {
		return pdProduct.getMerchandiseNonGarmentsPerCustomer(customerID, excludeConvertedPlpc, onlyActive);
	}

	/**
	 * Minimal-info variant, again defaulting excludeConvertedPlpc to false.
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(final long customerID) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

	/**
	 * Unlike the full variant, this one borrows a transaction for the delegate call.
	 */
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

	/**
	 * Products or models for the criteria, restricted by the business unit ID that the delegate
	 * receives last.
	 */
	@Override
	public ArrayList getAllProductsOrModels(final SelectionCriteria sc, final long buID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getCollection(trans, sc, buID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds an empty Product holding only the ID and lets the delegate fill that same instance,
	 * which is then returned; no transaction is borrowed here.
	 */
	@Override
	public PersistentObject getProduct(final long id) throws ServerArchipelException {
		final Product product = new Product();
		product.setID(id);
		pdProduct.load(product);
		return product;
	}

	/**
	 * Defaults to not loading the finishing-method charge.
	 */
	@Override
	public PersistentObject getProductComplete(final long id) throws ServerArchipelException {
		return getProductComplete(id, false);
	}

	/**
	 * Loads in three steps on one transaction: the basic info, then the details (with a fixed true
	 * and the caller's charge flag), then the ranking if the loaded product has one. Every step
	 * fills the same Product instance, so the returned object carries all three parts.
	 */
	@Override
	public PersistentObject getProductComplete(final long id, final boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			final Product product = new Product(id);
			pdProduct.loadInfo(trans, product);
			pdProduct.loadDetails(trans, product, true, loadProductFinishingMethodCharge);
			// The ranking reference is read only after loadInfo and loadDetails ran; when it is
			// null no ranking load is made, and the ranking object is filled in place.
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
			return pdProduct.hasModels(trans, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns a ProductORPack when the OR-pack load succeeds and a plain Product otherwise; in
	 * both cases the general product info is loaded on top by pdProduct.loadInfo on the same
	 * transaction.
	 */
	@Override
	public PersistentObject getProductInfo(final long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Product product = null;
			try {
				product = new ProductORPack(id);
				// Any exception from this load, not only a missing pack, leads to the catch below;
				// the false argument is passed as is.
				pdProductORPack.loadInfo(trans, (ProductORPack) product, false);
			}catch (final Exception ex) {
				// not an OR pack: fall back to a plain product
				product = new Product(id);
			}
			// Runs for both outcomes, so an OR pack gets the product fields as well as its pack
			// fields.
			pdProduct.loadInfo(trans, product);
			return product;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}



	/**
	 * The cast throws ClassCastException for anything that is not a Product, before the delegate
	 * is called; the new ID comes back from the delegate.
	 */
	@Override
	public long addProduct(final PersistentObject obj) throws ServerArchipelException {
		return pdProduct.create((Product) obj);
	}

	


	/**
	 * Stores a product after renumbering its sizes and protecting sizes that are still in use.
	 * Sizes are sorted by sequence and walked in order: a size flagged 'D' stays deleted unless
	 * any of four tables has active lines for it, in which case it is switched to 'U' and kept.
	 * Every other size becomes 'U' unless it is new ('I'). The store runs before the warning is
	 * thrown, so a WarningException about kept sizes does not prevent the other changes from being
	 * passed to the store.
	 */
	public void updateProduct(PersistentObject obj) throws ServerArchipelException {
		Product product = (Product) obj;

		String strWarningT = "";

		// A null size list skips the renumbering entirely and the product is stored as it came in.
		if (product.getAllProductSizes() != null) {

			// Sorting by the existing sequence first makes the new numbers follow the order the
			// sizes already had.
			Collections.sort(product.getAllProductSizes(), new PDPOSequence.SequenceComparator());

			// These four flags are overwritten for every deleted size, so each size's warning
			// reflects only its own checks.
			boolean foundInPRODUCTLISTPERCUSTOMER = false;
			boolean foundInPRODUCTLISTPERDISTRIBPOINT = false;
			boolean foundInDELIVERYVARIATIONS = false;
			boolean foundInWEARERINVENTORY = false;

			// The rebuilt list replaces the product's size list after the loop; it keeps the
			// sorted order.
			ArrayList newProductSizes = new ArrayList();

			Iterator itSize = product.getAllProductSizes().iterator();
			// Counter starting at 1; only sizes that stay with the product take a number. Example:
			// sorted sizes S, M (flagged 'D', unused) and L end up S=1, L=2, while M keeps its old
			// number and its 'D' flag.
			short newSequence = 1;
			while (itSize.hasNext()) {
				ProductSize ps = (ProductSize)itSize.next();
				// Only sizes marked for deletion are checked against the four tables; other sizes
				// go to the else branch.
				if (ps.getDbFlag()=='D') {
					// The finishing-method argument is -1 here and the last argument is the size
					// ID; deleteProductFinishingMethod uses the mirror form with -1 in the size
					// position.
					foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", product.getID(), -1, ps.getID());
					foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", product.getID(), -1, ps.getID());
					foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", product.getID(), -1, ps.getID());
					foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", product.getID(), -1, ps.getID());
					// Any one table with active lines is enough to keep the size.
					if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT ||
							foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
						//keep the object in the database by putting it's status to update
						ps.setDbFlag('U');
						//reorder the sequence so that it is in one with the others
						ps.setSequenceNumber(newSequence++);
						// Adds the size code and the localized found-in text to the accumulated
						// warning; the table names are appended on the next line by
						// composePSFMErrorMessage.
						strWarningT = "\n" + strWarningT.concat(getResourceBundle().getString("Size") + " " + ps.getCode() + " " +
								getResourceBundle().getString("msgfound_in"));
						strWarningT = strWarningT.concat(composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER,
								foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY));
					}
				}
				else {
					// New sizes keep their 'I' flag so the store still inserts them; every other
					// surviving size is marked for update.
					if (ps.getDbFlag()!='I') {
						ps.setDbFlag('U');
					}//else it is a new object and keeps its insert status
					// Surviving sizes are renumbered without gaps, in the sorted order.
					ps.setSequenceNumber(newSequence++);
				}
				// Sizes that are deleted and unused are added too, still flagged 'D' and with
				// their old sequence, so the store receives them together with the rest.
				newProductSizes.add(ps);
			}
			//change the AllProductSizes with the new ones.
			product.setAllProductSizes(newProductSizes);
		}

		// Runs whether or not any size was kept back; the warning below is only raised after this
		// call returns.
		pdProduct.store(product);
		// A non-empty text means at least one deleted size was kept because it is still in use.
		if (!strWarningT.equals(""))
		{
			// The final message wraps the collected per-size text between a localized lead-in and
			// a localized closing line about the sequences.
			strWarningT = getResourceBundle().getString("msgCan_t_delete_all") + " " + strWarningT + "\n" +
			getResourceBundle().getString("The_sequences_can");
			throw new WarningException(strWarningT, "");
		}
	}

	/**
	 * Stores only the product info, in its own transaction with an explicit commit, unlike
	 * updateProduct. On any exception the transaction is rolled back and the exception goes to
	 * ExceptionHandlerServer, whose handling decides what the caller sees.
	 */
	public void updateProductInfo(PersistentObject obj) throws ServerArchipelException {

		Product product = (Product) obj;

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        pdProduct.storeInfo(trans, product);
	        trans.commit();
        }
        catch (Exception e) {
	        // trans is still null when getTransaction itself failed, so there is nothing to roll
	        // back.
	        if (trans != null) {
	        	trans.rollback();
	        }
	        ExceptionHandlerServer.handle(e);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * Removal is left entirely to the delegate; no active-line check is made here, unlike the size
	 * and finishing-method deletions.
	 */
	public void deleteProduct(long id) throws ServerArchipelException {

		pdProduct.remove(id);

	}

	/**
	 * Creates a product finishing method directly through the product delegate, with no
	 * transaction borrowed here.
	 */
	public void addProductFinishingMethod(PersistentObject obj) throws ServerArchipelException {

		pdProduct.createProductFinishingMethod(obj);

	}

	/**
	 * The callback object, the criteria and every filter pass unchanged to the delegate together
	 * with the borrowed transaction; alsoNotExisting is the last argument.
	 */
	public ArrayList getAllProductsForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID,
			long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.getCollectionForSearchField(pl, trans, sc, processedBUID, customerID, invoicedBUID,
	        		productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods, alsoNotExisting);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }

	}

	/**
	 * Uses a new ProductTablePDHelper per call rather than a delegate field; the filters are the
	 * same as for getAllProductsForSearchField, minus the callback.
	 */
	public ArrayList getAllProductsForSearchFieldTable(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID,
			long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        ProductTablePDHelper pdProductTableHelper = new ProductTablePDHelper();
	        return pdProductTableHelper.dynamicGetCollectionForSearchField(trans, sc, processedBUID, customerID, invoicedBUID,
	        		productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods, alsoNotExisting);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * Asks whether the product appears as content of a pack; a plain read on a borrowed
	 * transaction.
	 */
	public boolean isProductAPackContent(long productID) throws ServerArchipelException {
		Transaction trans = null;
			try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				return pdPackContents.isProductaPackContent(trans, productID);
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}

	/**
	 * Contents of the pack that have no product-list line for the customer, as returned by the
	 * delegate.
	 */
	public ArrayList getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
			try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				return pdPackContents.getPackContentsWithNoPLPC(trans, packID, customerID);
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}

	/**
	 * Loads without a borrowed transaction; a null list from the delegate is returned as null.
	 */
	public ArrayList getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException {
		ArrayList al = pdProductSize.loadAll(productID);
		if (al == null)
			return null;
		else
			return al;
	}

	/**
	 * Keeps only the product sizes whose size grouping code has the given ID; sizes without a
	 * grouping code are skipped. Example: sizes with grouping IDs 3, 5, none and 3 and sizeGroupID
	 * 3 give a two-element list. Returns null only when the delegate returns null, otherwise a
	 * possibly empty list.
	 */
	public ArrayList<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productID, long sizeGroupID) throws ServerArchipelException {
		ArrayList<ProductSize> al = pdProductSize.loadAll(productID);
		if (al == null)
			return null;
		else {
			ArrayList<SizeDefinition> dataForSizeGroup = new ArrayList<SizeDefinition>();
			for (ProductSize ps : al) {
				// The null check comes first so getID is never called on a missing grouping code.
				if (ps.getSizeGroupingCode()!=null && ps.getSizeGroupingCode().getID()==sizeGroupID) {
					dataForSizeGroup.add(ps);
				}
			}
			return dataForSizeGroup;
		}
	}

	/**
	 * Looks up one product by its code for a search field; searchForNotExisting is passed to the
	 * delegate as is.
	 */
	public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.loadProdForSearchField(trans, productCode, searchForNotExisting);
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * The two -1 values and three false values are fixed arguments of the delegate's filter
	 * overload; only the price-list customer and finishing-method filters vary with the call.
	 */
	public ArrayList getAllProductSizesInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.loadAll(trans, productID,
					-1, -1, false, false, false,
					filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
			if (al != null)
				return al;
			else
				return null;
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}

	/**
	 * The sizes are taken from productService, not from a pd delegate, using the borrowed
	 * transaction; null is returned if that service returns null.
	 */
	public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException {

		Transaction trans = null;
		ArrayList sizeDefinitions = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
    		sizeDefinitions = productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }

		return sizeDefinitions;

	}

	/**
	 * Errors are only logged and the method then returns null, so callers cannot tell a failure
	 * from a size type with no definitions.
	 */
	public ArrayList getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean onlyForEmblems) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeType.loadAllSizeDefinitions(trans, sizeTypeID, onlyForEmblems);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Removes the size coded "*" from the delegate's list while keeping the order. Example: codes
	 * S, *, M give S, M. Returns null when the delegate does.
	 */
	public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.getAllSizeDefForProductPerSupplierNoStar(trans, productID, supplierID);
			if (al == null)
				return null;
			Iterator it = al.iterator();
			ArrayList sizeDefinitions = new ArrayList(al.size());
			while (it.hasNext()) {
				SizeDefinition ps = (SizeDefinition)it.next();
				// A size with a null code would make this comparison throw NullPointerException,
				// since equals is called on the code.
				if (!ps.getCode().equals("*"))
					sizeDefinitions.add(ps);
			}
			return sizeDefinitions;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getMaxSequenceNumber(PersistentObject obj) throws ServerArchipelException {

        Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
			return 0;
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	/**
	 * Builds a SizeType from the ID and lets the delegate fill that instance; no transaction is
	 * borrowed here.
	 */
	public PersistentObject getSizeType(long id) throws ServerArchipelException {
		SizeType sizeType = new SizeType(id);
		pdSizeType.load(sizeType);
		return sizeType;
	}

	/**
	 * Validation is skipped in conversion sessions. Otherwise a size type is rejected when its
	 * list for the true flag is null or its list for the false flag is empty, and also when the
	 * true-flag list is empty while the false-flag list holds exactly one entry. Both messages
	 * come from the resource bundle and are thrown as ServerArchipelException before anything is
	 * created.
	 */
	public long addSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true)==null || st.getSizeDefinitions(false).size()==0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
			}
			else if (st.getSizeDefinitions(true).size()==0 && st.getSizeDefinitions(false).size()==1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
			}
		}
		// Reached directly in conversion sessions, or after both checks pass.
		return pdSizeType.create((SizeType) obj);
	}

	/**
	 * Runs the same two checks as addSizeType, then a third: the false-flag list must hold at
	 * least one entry that is neither flagged 'D' nor coded "*". The loop stops at the first such
	 * entry and remembers any "*" entry it passes. When none qualifies, the message depends on
	 * whether the false-flag list is longer than the true-flag list and the "*" entry is not
	 * flagged 'D'.
	 */
	public void updateSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true)==null || st.getSizeDefinitions(false).size()==0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
			}
			else if (st.getSizeDefinitions(true).size()==0 && st.getSizeDefinitions(false).size()==1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
			}
			else {
				boolean found = false;
				Iterator it = st.getSizeDefinitions(false).iterator();
				SizeTypeSizeDefinition sdStar = null;
				// The loop ends as soon as found is true, so sdStar is set only for a "*" entry
				// met before the first qualifying size.
				while (it.hasNext() && !found) {
					SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition)it.next();
					found = (sd.getDbFlag()!='D' && !sd.getCode().equals("*"));
					if (sd.getCode().equals("*")) {
						sdStar = sd;
					}
				}
				// Example: false-flag list with a live "*" and "M" flagged 'D', true-flag list
				// with one entry: found stays false, 2 > 1 and the star is live, so the
				// at-least-one-size message is thrown.
				if (!found) {
					if (st.getSizeDefinitions(false).size()>st.getSizeDefinitions(true).size() &&
							sdStar.getDbFlag()!='D') {
						throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
					}
					else {
						throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
					}
				}
			}
		}
		// Reached with no checks in conversion sessions, or after every check passes.
		pdSizeType.store((SizeType) obj);
	}

	/**
	 * Removal is left to the size-type delegate with no validation here.
	 */
	public void deleteSizeType(long id) throws ServerArchipelException {
		pdSizeType.remove(id);
	}

	/**
	 * Returns the delegate's collection for the criteria; no transaction is borrowed here.
	 */
	public Collection getAllSizeTypes(SelectionCriteria sc) throws ServerArchipelException {
		return pdSizeType.getCollection(sc);
	}

	/**
	 * result is only a default; an exception from the delegate propagates after the finally block
	 * releases the transaction, so false never stands for a failure here.
	 */
	public boolean existsProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		boolean result = false;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductFinishingMethod.existsFinMethodSize(trans, productID, finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Same shape as the finishing-method check: false by default, exceptions propagate after
	 * release.
	 */
	public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException {
		boolean result = false;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductSize.existsProductSize(trans, productID, sizeID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Loads all finishing methods of the product without a borrowed transaction.
	 */
	public ArrayList getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException {
		return pdProductFinishingMethod.loadAll(productID);
	}

	/**
	 * Taken from productService with the borrowed transaction rather than from the
	 * finishing-method delegate.
	 */
	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return productService.getAllFinishingMethodsForProductWithoutSpecialCharge(trans, productID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The two false values are fixed delegate arguments; the price-list customer and size filters
	 * vary with the call.
	 */
	public ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdProductFinishingMethod.loadAll(trans, productID, false, false,
	    			filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Throws the unchecked UnsupportedOperationException with a localized message, so callers get
	 * no list from this method.
	 */
	public ArrayList getAllPackContentss(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getResourceBundle().getString("Method_ProductMgr"));
	}

	/**
	 * Builds a PackContents with the ID set and lets the delegate fill that instance; the add,
	 * update and delete methods below also go straight to the delegate with no transaction here.
	 */
	public PersistentObject getPackContents(long id) throws ServerArchipelException {
		PackContents pc = new PackContents();
		pc.setID(id);
		pdPackContents.load(pc);
		return pc;
	}

	/**
	 * The cast throws ClassCastException for anything that is not a PackContents, before the
	 * delegate is called.
	 */
	public long addPackContents(PersistentObject obj) throws ServerArchipelException {
		return pdPackContents.create((PackContents) obj);
	}

	public void updatePackContents(PersistentObject obj) throws ServerArchipelException {
		pdPackContents.store((PackContents) obj);
	}

	public void deletePackContents(long id) throws ServerArchipelException {
		pdPackContents.remove(id);
	}

	/**
	 * Same as getAllPackContentss: an unchecked UnsupportedOperationException with a localized
	 * message.
	 */
	public ArrayList getAllSetContentss(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getResourceBundle().getString("Method_ProductMgr1"));
	}

	/**
	 * Builds a SetContents with the ID set and lets the delegate fill that instance; the
	 * neighbouring add, update and delete methods also call the delegate directly.
	 */
	public PersistentObject getSetContents(long id) throws ServerArchipelException {
		SetContents sc = new SetContents();
		sc.setID(id);
		pdSetContents.load(sc);
		return sc;
	}

	public long addSetContents(PersistentObject obj) throws ServerArchipelException {
		return pdSetContents.create((SetContents) obj);
	}

	public void updateSetContents(PersistentObject obj) throws ServerArchipelException {
		pdSetContents.store((SetContents) obj);
	}

	public void deleteSetContents(long id) throws ServerArchipelException {
		pdSetContents.remove(id);
	}

	/**
	 * Mirrors the size check in updateProduct, but per finishing method: each entry flagged 'D'
	 * that still has active lines in any of the four tables is removed from the list, so storeAll
	 * never receives it and the row is left alone. The caller's list is modified in place. A
	 * non-empty warning then gets a localized lead-in. If nothing is left to store only the
	 * warning is thrown; otherwise the rest is stored and committed, and the warning is thrown
	 * from finally when the store did not fail.
	 */
	public void updateProductFinishingMethods(long productID, ArrayList productFinishingMethods) throws ServerArchipelException {

		boolean foundInPRODUCTLISTPERCUSTOMER = false;
		boolean foundInPRODUCTLISTPERDISTRIBPOINT = false;
		boolean foundInDELIVERYVARIATIONS = false;
		boolean foundInWEARERINVENTORY = false;
		String strWarningT = "";

		//check for finishing methods deleted
		Iterator it = productFinishingMethods.iterator();
		while (it.hasNext()) {
			ProductFinishingMethod fm = (ProductFinishingMethod)it.next();

			if (fm.getDbFlag()=='D') {
				// The finishing-method ID goes in the third position and -1 in the size position,
				// the mirror of the size checks in updateProduct.
				foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, fm.getID(), -1);
				foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, fm.getID(), -1);
				foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, fm.getID(), -1);
				foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, fm.getID(), -1);
				// Any one table with active lines is enough to keep the finishing method.
				if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT ||
						foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
					//keep the object in the database by leaving it out of the list to store
					it.remove();
					//create the warning message
					strWarningT = "\n" + strWarningT.concat(getResourceBundle().getString("FinishingMethod") + " " + fm.getCode() + " " +
							getResourceBundle().getString("msgfound_in"));
					// Appends the comma-separated table names after the method code and the
					// found-in text.
					strWarningT = strWarningT.concat(composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY));
				}
			}
		}

    	// The localized lead-in is added once, after all methods were checked.
    	if (!strWarningT.equals(""))
    		strWarningT = getResourceBundle().getString("msgCannot_delete_all") + " " + strWarningT;

		//do not try to store if no finishing methods are left
		if (productFinishingMethods.size()==0) {
	        if (!strWarningT.equals("")) {
				throw new WarningException(strWarningT, "");
			}
		}
		else {
			//get the transaction
			Transaction trans = null;
			// Set in the catch so the finally block does not throw the warning on top of a failed
			// store.
			boolean storeFailed = false;

			try {
		        trans = TransactionManager.getInstance().getTransaction(getSession());
				// Only the finishing methods left after the loop reach the store, in one
				// transaction with a single commit.
				pdProductFinishingMethod.storeAll(trans, productID, productFinishingMethods);
				trans.commit();
			}
	        catch (Exception e) {
				if (trans != null) {
					trans.rollback();
				}
				storeFailed = true;
				ExceptionHandlerServer.handle(e);
				// Returning here still runs the finally block, which releases the transaction and
				// sees storeFailed set.
				return;
	        }
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
				// Throwing from finally sends the warning to the caller after the commit, so the
				// kept methods are reported while the others are already saved.
				if (!storeFailed && !strWarningT.equals(""))
					throw new WarningException(strWarningT, "");
			}
		}

	}

	/**
	 * Refuses outright, before any transaction, when the finishing method has active lines in any
	 * of the four tables; the WarningException names those tables. Otherwise the method is removed
	 * in its own transaction and committed, with rollback and ExceptionHandlerServer on failure.
	 */
	public void deleteProductFinishingMethod (long productID, long finishingMethodID) throws ServerArchipelException {
		boolean foundInPRODUCTLISTPERCUSTOMER;
		boolean foundInPRODUCTLISTPERDISTRIBPOINT;
		boolean foundInDELIVERYVARIATIONS;
		boolean foundInWEARERINVENTORY;

		foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, finishingMethodID, -1);
		foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, finishingMethodID, -1);
		foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, finishingMethodID, -1);
		foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, finishingMethodID, -1);
		// An empty result from composePSFMErrorMessage means no table has active lines.
		String strWarningT = composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY);
		if (!strWarningT.equals("")){
			// Example: active lines only in DELIVERYVARIATIONS and WEARERINVENTORY give a newline,
			// the localized lead-in, a space and " DELIVERYVARIATIONS, WEARERINVENTORY".
			strWarningT = "\n"+ getResourceBundle().getString("Entries_found_in") + " " +strWarningT;
			throw new WarningException(strWarningT, "");
		}

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductFinishingMethod.remove(trans, productID, finishingMethodID);
			trans.commit();
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds the table list for the deletion warnings: each true flag adds a space and the table
	 * name, with a comma before every name after the first, always in the order of the parameters.
	 * Example: (true, false, true, false) gives " PRODUCTLISTPERCUSTOMER, DELIVERYVARIATIONS". All
	 * false gives an empty string, which the callers test for to decide whether to warn.
	 */
	private String composePSFMErrorMessage(boolean foundInPRODUCTLISTPERCUSTOMER,
			boolean foundInPRODUCTLISTPERDISTRIBPOINT,
			boolean foundInDELIVERYVARIATIONS, boolean foundInWEARERINVENTORY) {
		String strWarningT = "";
		if (foundInPRODUCTLISTPERCUSTOMER)
			strWarningT = strWarningT.concat(" PRODUCTLISTPERCUSTOMER");
		if (foundInPRODUCTLISTPERDISTRIBPOINT) {
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" PRODUCTLISTPERDISTRIBPOINT");
 		}
		if (foundInDELIVERYVARIATIONS) {
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" DELIVERYVARIATIONS");
 		}
		if (foundInWEARERINVENTORY) {
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" WEARERINVENTORY");
 		}
		return strWarningT;
	}

	/**
	 * Loads the whole modification group through its delegate and returns the group's modification
	 * list rather than querying modifications directly.
	 */
	public ArrayList getAllModificationsPerGroup(long modificationGroupID) throws ServerArchipelException {
		ModificationGroup mg = new ModificationGroup(modificationGroupID);
		pdModificationGroup.load(mg);
		return mg.getModifications();
	}

	/**
	 * No transaction is borrowed at this level; the delegate gets only the product ID.
	 */
	public ArrayList getModificationsOfProduct(long productID) throws ServerArchipelException {
		return pdModification.getModificationsOfProduct(productID);
	}

	/**
	 * On error the transaction is rolled back, the exception goes to ExceptionHandlerServer, and
	 * null is returned if that handler returns normally.
	 */
	public ArrayList getModificationsOfWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.loadAllModifications(trans, wearerInventoryID);
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same error path as the wearer-inventory lookup, with false as the result when the handler
	 * returns normally.
	 */
	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdModification.canChangeStockWithStandardSizeFlag(trans, modificationID, stockWithStandardSize);
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns a map from each distinct non-null product ID in the list to its modification groups,
	 * with an empty list in place of null so every key has a value. A null or empty input gives an
	 * empty map without borrowing a transaction. Caching for the listed classes is switched on for
	 * the loop and switched off in finally with the same array before release.
	 */
	public HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException {
		HashMap<Long, ArrayList> ret_map = new HashMap<Long, ArrayList>(); 

		if (productIDs == null || productIDs.size() == 0)
			return ret_map;

		Transaction trans = null;
		// classes cached in the transaction while the modification groups are loaded
		Class[] cache= new Class[] {Product.class, Wearer.class, Modification.class, ModificationsPerGroup.class, 
			ProductModificationGroup.class, Flag.class, RepairType.class, Activity.class, ReasonCode.class, DescriptionObject.class};
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			trans.startCaching(cache);

			ArrayList mods = null;
			long productID = -1;
			Long key = null;
			Iterator<Long> it = productIDs.iterator();
			while (it.hasNext()) {
				key = it.next();
				// Null entries in the ID list are skipped instead of failing on unboxing.
				if (key == null)
					continue;
				productID = key.longValue();
				// Duplicate IDs are loaded once. Example: [7, 7, null, 9] gives two keys and two
				// delegate calls.
				if (!ret_map.containsKey(key)) {
					mods = pdProduct.loadAllModificationGroups(trans, productID);
					if (mods == null)
						mods = new ArrayList();
					ret_map.put(key, mods);
				}
			}
		} catch (Exception e ) {
			// After the handler returns normally, the partly filled map is returned with whatever
			// keys were loaded before the failure.
			ExceptionHandlerServer.handle(e);
		}finally{ 
			// trans is null only when getTransaction failed, and then caching was never started.
			if (trans != null)
				trans.stopCaching(cache); 
			TransactionManager.getInstance().releaseTransaction(trans);
		}
			
		return ret_map;
	}

	/**
	 * Loads the groups with their details by default.
	 */
	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID) throws ServerArchipelException{
		return getAllModificationGroupsForProduct(productID, true);
	}

	/**
	 * Null is returned on error if ExceptionHandlerServer returns normally; no rollback is made
	 * here.
	 */
	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct (long productID, boolean loadDetails) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.loadAllModificationGroups(trans, productID, loadDetails);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Runs the whole old-to-new product conversion in one transaction with a single commit; on
	 * failure it rolls back and hands the exception to ExceptionHandlerServer.
	 */
	public void convertOldProductsToNewProducts(CallbackObject pl) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdOldItemToNewItem.convertOldProductToNewProduct(pl, trans);
			trans.commit();
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The modification group is given as a String and passed through; no transaction is borrowed
	 * at this level.
	 */
	public ArrayList getModificationsOfProduct(long productID, String modificationGroup) throws ServerArchipelException {
		return pdModification.getModificationsOfProduct(productID, modificationGroup);
	}

	/**
	 * uniqueItemId narrows the lookup; the three-argument overload below passes -1 for it.
	 */
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException{
		return pdModification.getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, uniqueItemId);
	}

	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB) throws ServerArchipelException{
		return getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, -1);
	}

	/**
	 * Pass-through to the product delegate with the pool, coding and clean-count flags; no
	 * transaction is borrowed here.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount);
	}

	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount, processingBusinessUnitId, internalBusinessUnitId);
	}

	/**
	 * The long date is converted to java.sql.Date before the delegate call; the distribution point
	 * ID is passed along with it.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount, processingBusinessUnitId, internalBusinessUnitId, distrPointId, date);
	}

	/**
	 * Same delegate method as getGarmentsAndNonGarmentsPerCustomer with the same flags plus a
	 * trailing true.
	 */
	public ArrayList getNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, true);
	}

	/**
	 * The billing method int is passed through unchanged.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod);
	}

	/**
	 * EAN uniqueness for a weighing category, checked by the weighing-category delegate; the
	 * product variant below uses the product delegate.
	 */
	public boolean isEANWNumberUnique(long wcID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategory.isEANNumberUnique(trans, wcID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isEANPNumberUnique(long productID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.isEANNumberUnique(trans, productID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * On error null is returned if the handler returns normally; trans is null only when
	 * getTransaction failed, so the guard skips the release in that case.
	 */
	public ArrayList getSizesNotDefinedForSupplier(long productID, long supplierProductID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getSizesNotDefinedForSupplier(trans, productID, supplierProductID, supplierID);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same error handling as getSizesNotDefinedForSupplier; the extra flag is passed to the
	 * delegate unchanged.
	 */
	public ArrayList getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getSizesAvailableForProductsPerSupplier(trans, productID, supplierProductID, supplierID, shouldCheckAlsoAlreadyUsedSizeDef);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * ret stays null on error, so the return inside the catch and the one after finally give the
	 * same value.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Supplier> getAllSuppliersForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<Supplier> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdSupplier.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	/**
	 * Same pattern as the supplier combo: null on error if the handler returns normally.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Color> getAllColorsForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<Color> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdColor.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	/**
	 * Same pattern as the other combo loaders, over weighing categories.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<WeighingCategory> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdWeighingCategory.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	/**
	 * Suppliers linked to products for the criteria; null on error if the handler returns
	 * normally.
	 */
	public ArrayList getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getSuppliersFromProductSupplier(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The long date is converted before the transaction is borrowed, so a conversion failure
	 * propagates without touching the transaction.
	 */
	public PersistentObject getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeID, long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getSupplierProductAndPriceForDate(trans, supplierID, productID, sizeID, date);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Passes true as the delegate flag; getAllFinishingMethods lets callers choose that flag for
	 * finishing methods.
	 */
	public ArrayList getAllActiveSizeDefinitions(long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getAllSizeDefinitions(trans, languageID, true);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Finishing-method counterpart of getAllActiveSizeDefinitions, with the same fixed true flag.
	 */
	public ArrayList getAllActiveFinishingMethods(long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdFinishingMethod.getAllFinishingMethods(trans, languageID, true);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Every finishing method in the given language (the session's language when null); the flag
	 * is passed to the persistence delegate as for the active finishing methods.
	 */
	public ArrayList getAllFinishingMethods(boolean flag, Language language) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Falls back to the session's current language when no language is given.
			long languageID = (language != null) ? language.getID() : getSession().getCurrentLanguage().getID();
			return pdFinishingMethod.getAllFinishingMethods(trans, languageID, flag);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Products offered for the plant-product screen, by criteria; null on error if the handler
	 * returns normally.
	 */
	public ArrayList<Product> loadAllProductsForPlantProduct(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProduct.loadAllProducts(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The plant ID is passed after the criteria; same error handling as the previous method.
	 */
	public ArrayList getAllProductsPerPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProduct.loadAll(trans, sc, plantID);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stores the whole list for the plant in one transaction with a single commit, so a failure on
	 * any entry rolls back all of them.
	 */
	public void storeAllProductsPerPlant(long plantID, ArrayList<PlantProduct> products) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantProduct.storeAll(trans, plantID, products);
			trans.commit();
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Deletes one plant-product link in its own committed transaction.
	 */
	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantProduct.deletePlantProduct(trans, plantID, productID);
			trans.commit();
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * All the work is done by constructing ImportSupplierCatalog with the session; the new object
     * is not kept. The start date is converted from its long form first.
     */
    public void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, long lstartDate, ArrayList linesFile) throws ServerArchipelException {
    	Date startDate = ABSUtil.fromLongToDate(lstartDate);
		new ImportSupplierCatalog(pl, supplierID, importFormat, fileName, startDate, linesFile, getSession());
    }

	/**
	 * No catch here: exceptions propagate after the guarded release.
	 */
	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllSubstituteProducts(trans, productGroupID, sizeID, onlyStock);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * Same shape as getAllSubstituteProducts, for sizes of one product.
     */
    public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllSubstituteSizes(trans, productID, sizeID, onlyAvailableStock);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Commits right after the remove; with no catch, a failure propagates and the transaction is
     * released without the commit having run.
     */
    public void disconnectLaundryPSFromSupplierPS(long productID, long sizeID, long supplierProductID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductSizePerSupProduct.remove(trans, productID, sizeID, supplierProductID);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Two steps on one transaction: look up the ID of the star finishing method, then fill a new
     * FinishingMethod with its info.
     */
    public FinishingMethod getFinishingMethodStar() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodStarID(trans));
            pdFinishingMethod.loadInfo(trans, fm);
            return fm;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Same as getFinishingMethodStar, but for the ID the delegate's getFinishingMethodMinID
     * returns.
     */
    public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodMinID(trans));
            pdFinishingMethod.loadInfo(trans, fm);
            return fm;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns a SizeDefinition built from the star size ID with no loadInfo call, unlike
     * getFinishingMethodStar.
     */
    public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return new SizeDefinition(pdSizeDefinition.getSizeStarID(trans));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Garments and non-garments for a work order at one distribution point.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(trans, customerID, distributionPointID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Same delegate method as the previous one with a trailing true.
     */
    public ArrayList getNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(trans, customerID, distributionPointID, true);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns the delegate's maximum legacy product code as a long.
     */
    public long getMaxLegacyProductCode() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getMaxLegacyProductCode(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The long delivery date is converted inside the call; onlySER is passed through.
     */
    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerDistributionPoint(trans, customerID,
                    distributionPointID, departmentID, ABSUtil.fromLongToDate(deliveryDate), onlySER);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Adds the isORPack flag to the previous overload.
     */
    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerDistributionPoint(trans, customerID,
                    distributionPointID, departmentID, ABSUtil.fromLongToDate(deliveryDate), onlySER, isORPack);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Product settings for one plant, filtered by the criteria.
     */
    public ArrayList getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantProductSettings.getAllProductsForPlant(trans, plantID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Applies a batch of plant product settings in one transaction. A line with ID 1 is stored,
     * any other line is created, or skipped when it is neither active nor activated. With
     * makeActive, changed lines are switched active first. When such a line is written and the
     * company short name does not match the AMM customer code, the customer product lists are
     * updated with the line's plant, product, put-up type and washing process.
     */
    public void saveOrUpdatePlantProductSettings(ArrayList lines, boolean makeActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Computed once for the batch; equalsIgnoreCase makes the match insensitive to letter
            // case.
            boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            for (int i = 0; i < lines.size(); i++) {
                PlantProductSettings ps = (PlantProductSettings) lines.get(i);
                // An ID of exactly 1 takes the store path; every other ID takes the create path.
                if (ps.getID() == 1) {
                    if (makeActive && ps.isChangedForUpdate() && !ps.isActive()) {
                        ps.setActive(true);
                    }
                    // The product lists are only touched for lines that are active and changed,
                    // after the activation above.
                    if (ps.isActive() && ps.isChangedForUpdate() && !isAMM) {
                        pdProductListPerCustomer.updateForPlantSpecificSettings(trans, ps.getPlant().getID(),
                                ps.getProduct().getID(),ps.getPutUpType(),ps.getProduct().getWashingProcess().getID());
                    }
                    pdPlantProductSettings.store(trans, ps);
                } else {
                    // With makeActive, a changed line is activated and created, with the
                    // product-list update unless isAMM.
                    if (makeActive && ps.isChangedForUpdate()) {
                        ps.setActive(true);
                        if (!isAMM) {
                            pdProductListPerCustomer.updateForPlantSpecificSettings(trans, ps.getPlant().getID(),
                                    ps.getProduct().getID(),ps.getPutUpType(),ps.getProduct().getWashingProcess().getID());
                        }
                        pdPlantProductSettings.create(trans, ps);
                    } else {
                        // Otherwise only lines already active are created, without a product-list
                        // update. Example: makeActive false, ID 0, inactive: nothing is written.
                        if (ps.isActive()) {
                            pdPlantProductSettings.create(trans, ps);
                        }
                    }
                }
            }
            // One commit for the whole batch, so a failure on any line rolls back the earlier ones
            // too.
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Saves all lines in one committed transaction through the settings delegate; rollback and
     * handler on failure.
     */
    public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSettings.saveAllPlantProductSettings(trans, lines);
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Size-level counterpart of getAllProductsForPlant.
     */
    public ArrayList getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantProductSizeSettings.getAllProductSizesForPlant(trans, plantID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Size-level counterpart of saveAllPlantProductSettings, with the same commit and rollback
     * handling.
     */
    public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSizeSettings.saveAllPlantProductSizeSettings(trans, lines);
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Product settings are copied before size settings on the same transaction, and both commit
     * together or roll back together.
     */
    public void copyPlantProductAndSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSettings.copyPlantProductSettings(trans, fromPlantID, toPlantID, copyType);
            pdPlantProductSizeSettings.copyPlantSizeSettings(trans, fromPlantID, toPlantID, copyType);
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Products of one stock-room location, as returned by the product delegate.
     */
    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllStockRoomProducts(trans, locationID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Sizes of one product in one stock-room location.
     */
    public ArrayList getAllStockRoomSize(long locationID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSizeDefinition.getAllStockRoomSize(trans, locationID, productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delegates the whole run to a new ImportProductAssign bound to the session; testRun is passed
     * to importProduct as is.
     */
    public void importProductAssign(CallbackObject progress, boolean testRun)
            throws ServerArchipelException {
        new ImportProductAssign(getSession()).importProduct(progress, testRun);
    }

    /**
     * Supplier products matching the dynamic criteria.
     */
    public ArrayList getDetailsProductsPerSupplier(SelectionCriteria sc)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSupplierProduct.dynamicGetCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Runs the LeanLift product export bound to the session; no transaction is borrowed here, and
     * any exception goes to ExceptionHandlerServer.
     */
    public void exportProductsToLeanLift(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
        try {
            new LeanLiftProcedures(getSession()).exportProducts(hasKARDEXSHUTTLE);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Writes WEEKLYVARIATION.CSV into the folder named by the EXPWEEKLYVARIATIONS setting,
     * replacing any earlier file, in the charset chosen by the EXPORTCHARSET setting.
     * pdProduct.writeExportWeekly writes the rows with a comma separator and returns the count
     * that is reported at the end. IO and other errors are sent to the progress proxy; a
     * ProcessCancelledException is swallowed with no message. The finally block releases the
     * transaction, closes the writer and stream and ends the proxy's process.
     */
    public void exportWeeklyVariations(CallbackObject pl, long minDateL, long maxDateL, String minProductGroup, String maxProductGroup, String minProduct, String maxProduct) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(minDateL);
        Date maxDate = ABSUtil.fromLongToDate(maxDateL);

        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;

        // A null callback is allowed: every progress call below is guarded by the proxy null
        // check.
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }

            trans = TransactionManager.getInstance().getTransaction(getSession());

            // A range from a single space to "ZZZZZZ" counts as all product groups, and products
            // use "ZZZZZZZZZZZZ" as the upper bound; both flags go to writeExportWeekly and choose
            // the message text. A null bound makes equals throw.
            boolean allProductGroups = minProductGroup.equals(" ") && maxProductGroup.equals("ZZZZZZ");
            boolean allProducts = minProduct.equals(" ") && maxProduct.equals("ZZZZZZZZZZZZ");

            ABSResourceBundle resWeeklyExport =
                    ABSResourceBundle.getBundle("ReportWeeklyVariationsForm_Res");
            // Used only to print the date range in the progress messages.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

            if (proxyPL != null) {
                proxyPL.setMessage(resWeeklyExport.getString("dateSelection") + " " +
                        resWeeklyExport.getString("from") + " " +
                        dateFormat.format(minDate) + " " +
                        resWeeklyExport.getString("to") + " " +
                        dateFormat.format(maxDate));

                if (allProductGroups) {
                    proxyPL.setMessage(resWeeklyExport.getString("productGroupSelection") + " " +
                            resWeeklyExport.getString("lblAll"));
                } else {
                    proxyPL.setMessage(resWeeklyExport.getString("productGroupSelection") + " " +
                            resWeeklyExport.getString("from") + " " +
                            minProductGroup + " " +
                            resWeeklyExport.getString("to") + " " +
                            maxProductGroup);
                }
                if (allProducts) {
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " " +
                            resWeeklyExport.getString("lblAll"));
                } else {
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " " +
                            resWeeklyExport.getString("from") + " " +
                            minProduct + " " +
                            resWeeklyExport.getString("to") + " " +
                            maxProduct);
                }
                // A blank line separates the selection summary from the export messages.
                proxyPL.setMessage(" ");
            }

            // A failure to read EXPORTCHARSET is handed to the handler and, if that returns
            // normally, the value 0 is used, so the export goes on with the charset ABSUtil maps 0
            // to.
            int chset = 0;
            try {
                chset = AppServer.getIntSettingValue("EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                chset = 0;
            }
            String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
            String exportDirName = AppServer.getStringSettingValue("EXPWEEKLYVARIATIONS");
            // The target folder is created before the file is opened.
            HelperTools.makeFolder(exportDirName);
            String fileName = "WEEKLYVARIATION.CSV";
            File file = new File(exportDirName, fileName);
            // The false append flag truncates any existing file of the same name.
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, charsetName);

            // The star size ID is read on the same transaction and handed to the writer.
            long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            // The writer, proxy, date range, both ranges with their all-flags, the star size ID,
            // the comma separator and a localized progress text all go to the product delegate,
            // which returns how many products were exported.
            long noOfExportedProducts = pdProduct.writeExportWeekly(trans, osw, proxyPL, minDate, maxDate, minProductGroup, maxProductGroup, allProductGroups, minProduct, maxProduct, allProducts, sizeStarID, ",", resWeeklyExport.getString("msgExportingProduct"));
            if (proxyPL != null) {
                proxyPL.setMessage(" ");
                proxyPL.setMessage(resWeeklyExport.getString("totalExported") + " " + noOfExportedProducts);
            }
        } catch (IOException ioe) {
            // An IOException is reported to the proxy only, not to ExceptionHandlerServer.
            if (proxyPL != null) {
                proxyPL.setErrorMessage(ioe.getMessage());
            }
        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            // Other exceptions are reported to the proxy and also passed to
            // ExceptionHandlerServer.
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            try {
                // the writer is closed first so its buffered output reaches the file
                if (osw != null) {
                    osw.close();
                }
                // OutputStreamWriter.close already closes the stream it wraps; closing fos again
                // has no further effect.
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(ioe.getMessage());
                }
            }

            // endProcess runs after the file is closed, so the end signal follows the last
            // message.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    //============================QUALITY TEST TYPES=================================================
    public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException {
        // Counts how many business units use the quality test type.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestType.countQualityTestTypesPerBU(trans, qtt_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Null on error if ExceptionHandlerServer returns normally.
     */
    public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestTypePerBU.loadAllQualityTestTypesPerBU(trans, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Active quality test types available for assignment; null on error as above.
     */
    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestType.loadAllActiveQualityTestTypesAvailable(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The default quality test type as the per-BU delegate gives it; null on error as above.
     */
    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestTypePerBU.getDefaultQualityTestType(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Errors are only logged and 0 is returned, so 0 also covers a failed lookup.
     */
    public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductSize.getSequenceOfProductSize(trans, productID, sizeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return 0;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * data is reset to null in the catch, so a failure returns null if the handler returns
     * normally.
     */
    public ArrayList getAllTreatmentTypesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdTreatmentType.getCollectionForCombo(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            data = null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    /**
     * No catch: exceptions propagate after release.
     */
    public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTreatmentType.isTreatmentTypeConnectedToBU(trans, treatmentTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Rewrites the rows in two passes over the same list in one transaction: first every entry is
     * removed by its ID, then every entry is created again, with one commit at the end. There is
     * no catch, so a failure propagates and the transaction is released without the commit having
     * run.
     */
    public void updateAllTreatmentTypesPerBU(ArrayList al) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = al.iterator();

            while (it.hasNext()) {

                TreatmentTypePerBU tt = (TreatmentTypePerBU) it.next();
                pdTreatmentTypePerBU.remove(trans, tt.getID());
            }

            it = al.iterator();

            while (it.hasNext()) {

                TreatmentTypePerBU tt = (TreatmentTypePerBU) it.next();
                pdTreatmentTypePerBU.create(trans, tt);
            }

            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Minimal product info for the criteria.
     */
    public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsMinimalInfo(trans, sc);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Products of one product group that have an active product-list line for the customer.
     */
    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerProductGroupAndActivePLPC(trans, productGroupID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Products linked to one treatment check scheme, further filtered by the criteria.
     */
    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerTreatmentCheckScheme(trans, treatmentCheckSchemeID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Finished size definitions derived from the given size.
     */
    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(trans, sizeDefID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Same, with the filterOnAlternativeSize flag passed to the delegate.
     */
    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(trans, sizeDefID, filterOnAlternativeSize);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * b stays false on error, so false also covers a failed lookup if the handler returns
     * normally.
     */
    public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {

        Transaction trans = null;
        boolean b = false;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            b = pdAlternativeSizeDefinition.isAlternativeForSize(trans, sizeDefID, alternativeSIzeToCheck);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return b;
    }

    /**
     * Alternative sizes for one size of one product.
     */
    public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize(trans, sizeDefID, productID);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * active selects the delegate method: loadAllActive for active contents, loadAllPackContents
     * otherwise; both get the converted reference date and the pack type.
     */
    public ArrayList loadAllActivePackContents(long productID, boolean active, long mReferenceDate, int packType) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (active) {
                return pdPackContents.loadAllActive(trans, productID, ABSUtil.fromLongToDate(mReferenceDate), packType);
            } else {
                return pdPackContents.loadAllPackContents(trans, productID, ABSUtil.fromLongToDate(mReferenceDate), packType);

            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Products belonging to one catalogue.
     */
    public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCatalogue.getAllProductsByCatalogue(trans, catalogueID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    /**
     * Highest sequence number among the pack contents the object belongs to, as the delegate
     * computes it.
     */
    public int getMaxSequenceNumberPackContents(PersistentObject obj) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdPackContents.getMaxSequenceNumber(trans, obj);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    /**
     * Pack contents usable for assembling or packing, by criteria.
     */
    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackContents.getCollectionForAssembleOrPack(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Hands the range of unique item IDs, the cart and its volume, both employees, the timestamp,
     * the stay, the type and the treatment type to the unique-OR-pack delegate in one transaction,
     * and returns its result string once the commit has run.
     */
    public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID,
                                        long assembleEmployeeID, Timestamp timestamp, Stay stay, int type, long treatmentTypeID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            final String result = pdUniqueORPack.quickLoadORSAssembler(trans, firstUniqueItemID, lastUniqueItemID, cartID, cartVolume, loadEmployeeID, assembleEmployeeID,
                    timestamp, stay, type, treatmentTypeID);
            trans.commit();
            return result;

        } finally {
            // The commit runs only after quickLoadORSAssembler returns, so a failure leaves the
            // transaction uncommitted when it is released here.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Asks the pack-contents delegate whether the pack is a parent pack of the product.
     */
    public boolean isParentPack(long productID, long packID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackContents.isParentPack(trans, productID, packID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * result stays false on error, if the handler returns normally.
     */
    public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException {

        Transaction trans = null;
        boolean result = false;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdPackContentsAlternative.existAlternativeProducts(trans, packContentsID);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return result;

    }

    /**
     * Deletes the new conversions in one committed transaction; no catch, so a failure propagates
     * after release.
     */
    public void deleteNewConversions() throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductConversion.deleteNewConversions(trans);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

    /**
     * The start date is converted before the transaction is borrowed; customerSelection and
     * productCategory pass through.
     */
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, long startDateL, int productCategory) throws ServerArchipelException {
        Date startDate = ABSUtil.fromLongToDate(startDateL);

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.refreshProductsForConversion(trans, customerID, customerSelection, startDate, productCategory);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    /**
     * Null on error if the handler returns normally.
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws
            ServerArchipelException {
        List<DTOPlpcEmblemTemplateInfo> ret = null;
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdProduct.getAllEmblemTemplatesFromPlpcForProductConversion(trans, customerID, productId, customerSelection);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return ret;
    }

    /**
     * Finishing methods for the web, in the web user's language.
     */
    public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId, long webUserLanguageId) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdFinishingMethod.getAllFinishingMethodsForPwbWeb(trans, customerId, productId, webUserLanguageId);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Residential products for the customer, in the web user's language.
     */
    public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, long webUserLanguageId) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.getAllResidentialProductsForPwbWeb(trans, customerId, webUserLanguageId);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the plant product settings for a product group and plant with the given status,
     * committed on success and rolled back on failure.
     */
    public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, boolean status) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdPlantProductSettings.updatePlantProduct(trans, pps, productGroupID, plantID, status);

            trans.commit();

        } catch (Exception e) {

            if (trans != null) {

                trans.rollback();
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }
    }

    /**
     * Tells whether the product is a unique pool item.
     */
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.isUniquePoolItem(trans, productID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Loads into a new object keyed by the plant and product group copied from the argument, so
     * the argument itself is not filled. A NoDataFoundException means no settings exist and yields
     * null; other errors go to the handler, after which the new object is returned if the handler
     * returns normally.
     */
    public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException {

        Transaction trans = null;
        PlantProductGroupSettings p = new PlantProductGroupSettings();

        p.setPlant(ppgs.getPlant());
        p.setProductGroup(ppgs.getProductGroup());

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductGroupSettings.load(trans, p);
            trans.commit();

        } catch (Exception e) {

            if (trans != null) {
                trans.rollback();
            }

            // The rollback has already run when this check is made.
            if (e instanceof NoDataFoundException) {
                return null;
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return p;
    }

    /**
     * Always inserts through create; no check for existing settings is made here.
     */
    public void savePlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductGroupSettings.create(trans, ppgs);
            trans.commit();

        } catch (Exception e) {

            if (trans != null) {
                trans.rollback();
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Tells whether any product conversion line uses the given product-list line as its source.
     */
    public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductConversionLine.existsProductConversionForSourcePlpc(trans, sourcePlpcID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The conversion line that the source product-list line converts to within the given
     * conversion.
     */
    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductConversionLine.getProductLineToConvertTo(trans, sourcePlpcID, productConversionID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * MRP code lists; the create, remove and store methods below commit inside the try with no
     * catch, so a failure propagates and the transaction is released without the commit.
     */
    public ArrayList getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.getCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The new ID is returned only after the commit has run.
     */
    public long addMRPCode(MRPCode po) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            long id = pdMRPCode.create(trans, po);
            trans.commit();
            return id;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteMRPCode(long ID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdMRPCode.remove(trans, ID);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateMRPCode(MRPCode po) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdMRPCode.store(trans, po);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Extended DTO rows for one MRP code.
     */
    public ArrayList getExtendedDTOMRPCode(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.getExtendedDTOMRPCode(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Existence check for the given code object, as the delegate defines it.
     */
    public boolean existsMRPCode(MRPCode code) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.existsMRPCode(trans, code);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * checkForActive is passed to the delegate unchanged.
     */
    public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.existsProductsHavingThisMRPCode(trans, MRPCodeID, checkForActive);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Modifications linked to one repair type.
     */
    public ArrayList getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdModification.getModificationsByRepairType(trans, repairTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Washing process for outscanning one product size for the customer.
     */
    public WashingProcess getWashingProcesForOutscan(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWashingProcess.getWashingProcesForOutscan(trans, customerID, productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Finishing methods of one product for the customer and language, filtered by the active flag.
     */
    public ArrayList<FinishingMethod> getFinishingMethodsPerProduct(long customerID, long idProduct, long languageID, boolean active) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdFinishingMethod.getFinishingMethodsPerProduct(trans, customerID, idProduct, languageID, active);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Washing processes for the web in one language, for one product.
     */
    public ArrayList<WashingProcess> getAllWashingProcesForWeb(long languageID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWashingProcess.getAllWashingProcesForWeb(trans, languageID, productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Colours for the web in one language, optionally only those used for residential products.
     */
    public ArrayList<Color> getAllColorsForWeb(long languageID, boolean useForResidential) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdColor.getAllColorsForWeb(trans, languageID, useForResidential);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Billing method of the matching product-list line, as an int code.
     */
    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, productID, sizeID, finishingmethodID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	/**
	 * Same lookup restricted by the converted delivery date.
	 */
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, long deliveryDate) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, productID, sizeID, finishingmethodID, ABSUtil.fromLongToDate(deliveryDate));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	/**
	 * Reads the star size ID first on the same transaction and passes it to the size delegate with
	 * the web user's language and size selection.
	 */
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, long webUserLanguageID, int webUserSizeSelection)throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            long sizeStarId = pdSizeDefinition.getSizeStarID(trans);
            return pdProductSize.getSizeDefinitionsForWeb(trans, productID, customerID, webUserLanguageID, sizeStarId, webUserSizeSelection);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
        
    }

	
	/**
	 * The star size ID is evaluated as an argument, so it is read on the same transaction before
	 * the delegate call starts.
	 */
	public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID, long webUserLanguageID)throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductFinishingMethod.getFinishingMethodsForWeb(trans, customerID, productID, sizeID, webUserLanguageID, pdSizeDefinition.getSizeStarID(trans));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	/**
	 * First size of the product, with the star size ID read first on the same transaction.
	 */
	public SizeDefinition getFirstSize(long productID) throws ServerArchipelException {	
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getFirstSize(trans, productID, pdSizeDefinition.getSizeStarID(trans));
		}finally{
	      	TransactionManager.getInstance().releaseTransaction(trans);
	    }	
	}

	
	/**
	 * First size other than the star size in the customer's product list for the product and
	 * finishing method.
	 */
	public long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getFirstSizeNotStar(trans,customerID, productID, finishingmethodID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Washing processes linked to the product.
	 */
	public ArrayList getAllProductWashingProcesses(long productID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductWashingProcess.loadAll(trans, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Stores the whole list for the product in one committed transaction; rollback and handler on
	 * failure.
	 */
	public void updateProductWashingProcesses(long productID, ArrayList productWashingProcesses) throws ServerArchipelException{	
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductWashingProcess.storeAll(trans, productID, productWashingProcesses);
            trans.commit();
            
		}catch(Exception e) {
            if(trans != null)
                trans.rollback();
            ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Removes one product washing process link, committed on success.
	 */
	public void deleteProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductWashingProcess.remove(trans, productID, washingProcessID);
			trans.commit();
		}catch(Exception e) {
			if(trans!= null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Creates one product washing process link, committed on success.
	 */
	public void createProductWashingProcess(ProductWashingProcess productWashingProcess) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductWashingProcess.create(trans, productWashingProcess);
			trans.commit();
		}catch(Exception e) {
			if(trans!= null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Product groups for the customer, named in the web user's and the plant's languages.
	 */
	public ArrayList getAllProductGroupsForCustomer(long customerID, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
	       	return pdProductGroup.getCollectionForCustomer(trans, customerID, webUserLanguageId, plantLanguageId);
		}finally{
	      	TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	/**
	 * result stays null on error, if the handler returns normally.
	 */
	public ArrayList getAllDetailsProducts(SelectionCriteria sc) throws ServerArchipelException{
	     Transaction trans = null;
		 ArrayList result = null;
	        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProduct.dynamicGetCollection(trans, sc);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	    return result;
	}

	
	/**
	 * false on error, if the handler returns normally.
	 */
	public boolean isFinMethodDefinedForProductConversion(long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException{
	     Transaction trans = null;
	     boolean ret = false;
        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        ret = pdProductFinishingMethod.isFinMethodDefinedForProductConversion(trans, customerId, sourceProductId, destinationProductId);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	return ret;     
	}

	
	/**
	 * 0 on error, if the handler returns normally.
	 */
	public int getPackingSequence(long productID) throws ServerArchipelException{
	     Transaction trans = null;
		 int result = 0;
	        
	    try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());	        
	        result = pdProduct.getPackingSequence(trans, productID);
	    	}catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	} finally {
	        	TransactionManager.getInstance().releaseTransaction(trans);
	    	} 
	    	return result;
	}

	
	/**
	 * File.exists checks the path on the machine running this code, not on the caller's machine.
	 */
	public boolean fileExist(File f) throws ServerArchipelException {
		return f.exists();
	}

	
	/**
	 * Products for the touch-screen search by criteria.
	 */
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.getAllProductsForTouchScreenSearch(trans, sc);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
            
    }

	
	/** Method used for conversion
	 * @param product
	 * @return Product
	 * @throws ServerArchipelException
	 */
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
		// Loads the product's sizes and finishing methods onto the given product through the
		// product delegate.
		Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.loadProdSizesAndProdFM(trans, product);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        } 
	}

	
	/**
	 * The start date is converted before the transaction is borrowed; null on error if the handler
	 * returns normally.
	 */
	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId, int customerSelection, long customerID, long productId, long startDateL) throws ServerArchipelException{
        Date startDate = ABSUtil.fromLongToDate(startDateL);
		Transaction trans = null;
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProductConvWrInventory.loadAllIncludingWearerDetails(trans, productConversionId, customerSelection, customerID, productId, startDate);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}

	
	/**
	 * customerField is passed through as a String; null on error as above.
	 */
	public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException{
		Transaction trans = null;
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdSizeDefinition.getAllSizesForConversion(trans, customerID, customerField, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}

	
	/**
	 * Processing business unit chosen by the product's group for the customer.
	 */
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerId) throws ServerArchipelException{
		Transaction trans = null;
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.getProcessingBUByProductGroup(trans, productID,customerId);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}

	
	/** 
	 * @param productID
	 * @return SupplierProduct
	 * @throws ServerArchipelException
	 */
	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException{
		// Supplier product for the web, for one product.
		Transaction trans = null;
	    try {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdSupplierProduct.getSupplierProductForWeb(trans, productID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 	
	}

	
	/**
	 * Default sales grade of the product; null on error if the handler returns normally.
	 */
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException{
		Transaction trans = null;
		QualityGrade result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProduct.getGetDefaultSalesGrade(trans, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}

	
	/**
	 * No catch: exceptions from the check propagate after release.
	 */
	public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.checkProductConversionForMoveWearerEmployment(trans, customerID, wearerEmploymentID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	
	/** 
	 * @param customerID
	 * @param productID
	 * @param addMode
	 * @param distributionPointId
	 * @return DTOProductConversion
	 * @throws ServerArchipelException
	 */
	public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId) throws ServerArchipelException{
		// addMode and the distribution point are passed to the delegate unchanged.
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.getProductConversionDTO(trans, customerID, productID, addMode, distributionPointId);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}

	
	/**
	 * Conversion size of one source size within a conversion.
	 */
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversionSize.getProductConversionSize(trans, productConversionID, sourceSizeID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	
	/**
	 * checkDate and checkSource are passed through; the delegate returns the matching conversion
	 * size.
	 */
	public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.getProductConversionForIssue(trans, customerID, sourceProductID, wearerInventoryID, sourceSizeDefinitionID, checkDate, checkSource);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}

		
	/**
	 * Sizes for the web average delivery in one language.
	 */
	public ArrayList<SizeDefinition> getAllSizesForWebAvgDelivery(long customerID, long productID, long languageID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdSizeDefinition.getAllSizesForWebAvgDelivery(trans, customerID, productID, languageID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}

	
	
	/**
	 * Passes the product to the delegate on a borrowed transaction.
	 */
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException{
		Transaction trans = null;
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        pdProduct.updateTurnOverGroupsForProduct(trans, p);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}

	
	/**
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param finishingmethodID
	 * @return String
	 * @throws ServerArchipelException
	 */

	public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException{
		// Rent business unit text from productService, with the last flag set to true.
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return productService.getBusinessUnitRentForPLPC(trans, customerID, productID, sizeID, finishingmethodID, true);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param finishingmethodID
	 * @throws ServerArchipelException
	 */
	public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException{
		// Acts only when the rent business-unit lookup with its last flag false returns an empty
		// string and the matching product-list line has a billing method other than 4; then the
		// line's rent business unit is updated and committed. In every other case nothing is
		// written and the transaction is released without a commit.
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if(productService.getBusinessUnitRentForPLPC(trans, customerID, productID, sizeID, finishingmethodID, false).equals("")){
				// The trailing null is passed to the delegate's lookup as is.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(trans, customerID, productID, sizeID, finishingmethodID, null);
				if(plpc.getBillingMethod() != 4){
					pdProductListPerCustomer.updatePLPCRentBusinessUnitForRQA(trans, customerID, productID, sizeID, finishingmethodID);
					trans.commit();
				}
			}
		}catch(Exception e){
			if(trans!=null){
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	 /**
     * Return true if modification is active and false otherwise
     * @param id
     * @return boolean
     * @throws ServerArchipelException
     */
	public boolean isModificationActive(long id) throws ServerArchipelException {
// active starts as true, but an exception from the delegate propagates after release, so the
// default is never returned on failure.
Transaction trans = null;
        
        boolean active = true;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            active = pdModification.isModificationActive(trans,id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return active;
	}

	
	/**
	 * The long delivery date is converted inline; the size definition ID goes last.
	 */
	public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID,long productID, long distribPointID, long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdFinishingMethod.getFinishingMethodsFromCPL(trans,customerID,productID,distribPointID,departmentID,ABSUtil.fromLongToDate(deliveryDate), sizeDefinitionID);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	/**
	 * Sizes from the customer product lines for the distribution point, department and converted
	 * delivery date.
	 */
	public ArrayList getProductSizeFromCPL(long customerID,long productID, long distribPointID, long departmentID, long deliveryDate) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductSize.getProductSizeFromCPL(trans,customerID,productID,distribPointID,departmentID,ABSUtil.fromLongToDate(deliveryDate));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	/**
	 * false on error, if the handler returns normally.
	 */
	public boolean existsProductConversion(long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException{     
	     Transaction trans = null;
	     boolean result = false;
        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProductConversion.existsProductConversion(trans, customerId, sourceProductId, destinationProductId);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return result;   
	}

	
	/**
	 * Same delegate method as existsProductConversion, with the source and destination sizes and
	 * the wearer inventory added.
	 */
	public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId ) throws ServerArchipelException{
	    Transaction trans = null;
	    boolean result = false;
       
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProductConversion.existsProductConversion(trans, customerId, sourceProductId, destinationProductId, sourceSizeDefId, destinationSizeDefId, wearerInvId);
	   } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}

	
	/**
	 * 0.0 on error, if the handler returns normally; the reference date is converted inline.
	 */
	public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, long mReferenceDate) throws ServerArchipelException{     
	     Transaction trans = null;
	     double result = 0.0d;
       
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdPackContents.getMTheoreticalWeightForPack(trans, packID, prodID, sizeID, ABSUtil.fromLongToDate(mReferenceDate));
	    } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}

	
	/**
	 * false on error, if the handler returns normally.
	 */
	public boolean isEasyCareFromPLPC(long product_id, long sizedefinition_id, long finishingmethod_id, long customer_id) throws ServerArchipelException{     
	     Transaction trans = null;
	     boolean result = false;
       
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProductListPerCustomer.isEasyCareFromPLPC(trans, product_id, sizedefinition_id, finishingmethod_id, customer_id);
	    } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}

	
	/**
	 * Conversion counterpart of getAllSizesForConversion, for finishing methods; null on error.
	 */
	public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException{
		Transaction trans = null;
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdFinishingMethod.getAllFinishingMethodsForConversion(trans, customerID, customerField, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}

	// ------------------------- OOS --------------------------------

	public ArrayList createOrUpdateAllOutOfServiceProduct(ArrayList oosList) throws ServerArchipelException {
		// Saves every entry in one transaction: ID -1 means create, any other ID means store. A
		// copy of each entry, taken after its save, goes into the result list in input order. A
		// null input returns an empty list after a transaction was borrowed and released. On error
		// the copies collected so far are returned if the handler returns normally.
		Transaction trans = null;
		ArrayList results = new ArrayList();

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			if (oosList == null) {
				return results;
			}

			OutOfServiceProduct oos;
			Iterator it = oosList.iterator();
			while (it.hasNext()) {
				oos = (OutOfServiceProduct) it.next();

				if (oos.getID() == -1) {
					pdOutOfServiceProduct.create(trans, oos);
				}
				else {
					pdOutOfServiceProduct.store(trans, oos);
				}
				// The copy is made after the save, so it reflects the entry as it is once the
				// delegate returns.
				OutOfServiceProduct oosCopy = (OutOfServiceProduct) oos.makeCopy();
				results.add(oosCopy);
			}
			trans.commit();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return results;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return results;
	}

	
	/**
	 * null on error, if the handler returns normally.
	 */
	public ArrayList getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductConversionCPL.getPhaseOutCPLForDIP(trans, plpdpID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}

	
	/**
	 * All three flags pass through to the product-list delegate; no catch, guarded release.
	 */
	public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.existsPLPCForAllowPreWashProduct(trans, productID, filterCustomer, filterPLPC, plpcWithPreWash);
		}
		finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------- SupplierModel --------------------------------
	/**
	 * Gets the SupplierModel Lists for the dynamic SelectionCriteria =WHERE Clause
	 *
	 * @param sc dynamic selection criteria object
	 * @return ArrayList of SupplierModel
	 * @exception ServerArchipelException if an error occurred
	 */
	public ArrayList<SupplierModel> getSupplierModelListsDynamic(SelectionCriteria sc) throws ServerArchipelException {
		// Supplier models for the dynamic criteria, exceptions propagate.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierModel.dynamicGetCollection(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------- Aggregation Supplier -------------------------

	/**
	 * Gets the AggSupplierProduct Lists for the dynamic SelectionCriteria =WHERE Clause
	 *
	 * @param sc dynamic selection criteria object
	 * @return ArrayList of AggSupplierProduct
	 * @exception ServerArchipelException if an error occurred
	 */
	public ArrayList<AggSupplierProduct> getAggSupplierProductListsDynamic(SelectionCriteria sc) throws ServerArchipelException {
		// Agg supplier products for the dynamic criteria, exceptions propagate.
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProduct.dynamicGetCollection(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * @category SUPPLIER
	 */
	public ArrayList getAllSupplierModelsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		// Uses the delegate's getCollection rather than dynamicGetCollection; null on error if the
		// handler returns normally.
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.getCollection(trans, sc);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets the aggregation supplier products matching the given selection criteria.
	 * @category AGGSUPPLPROD
	 */
	public ArrayList getAllAggSupplierProductsForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		// Same pattern as the supplier-model search, over agg supplier products.
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getCollection(trans, sc);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category ProdContractModel
	 */
	public CustomerProductContractModel getCustomerProductContractModel(long customerID, long productID, boolean all) throws ServerArchipelException {
		// Builds the model from three lookups on one transaction, evaluated left to right: valid
		// combinations from the product list, sizes without the star size from productService, and
		// all finishing methods of the product. Null on error if the handler returns normally.
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new CustomerProductContractModel(customerID, productID, pdProductListPerCustomer.getProdContractValidCombinations(trans, customerID, productID, all),
					productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID), pdProductFinishingMethod.loadAll(trans, productID));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID) throws ServerArchipelException {
		// Uses the current date, converted through a java.sql.Date to the long form, with special
		// charges loaded and converted lines kept.
		return getAllProductContractFinishingMethods(customerID, productID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), true, false);
	}

	
	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate) throws ServerArchipelException {
		// Loads special charges by default.
		return getAllProductContractFinishingMethods(customerID, productID, lDate, true);
	}

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate, boolean loadSpecialCharge) throws ServerArchipelException {
		// Keeps converted product-list lines by default.
		return getAllProductContractFinishingMethods(customerID, productID, lDate, loadSpecialCharge, false);
	}

	/**
	 * Gets all product contract finishing methods per customer and product.
	 * @param customerID
	 * @param productID
	 * @param date must be long date - use in server side
	 * @param loadSpecialCharge
	 * @param excludeConvertedPlpc
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long date, boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException {
		// Reads the contract finishing methods for the customer, product and date. If any is coded
		// "*", that list is replaced by all finishing methods of the product, with or without
		// special charge. With excludeConvertedPlpc set, methods without an unconverted
		// product-list line for the customer are then removed. Without a "*" entry the contract
		// list is returned as read.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList pcFinMeths = pdProductListPerCustomer.getProdContractFinMethCollection(trans, customerID, productID, ABSUtil.fromLongToDate(date), excludeConvertedPlpc);
			Iterator it = pcFinMeths.iterator();
			FinishingMethod fm;
			boolean sizeStarFound = false;
			// The loop scans every entry even after a "*" is found; only the flag is used
			// afterwards.
			while (it.hasNext()) {
				fm = (FinishingMethod) it.next();
				if (fm.getCode().equals("*")) {
					sizeStarFound = true;
				}
			}
			if (sizeStarFound) {
				if (loadSpecialCharge) {
					// Both replacement lists come from productService on the same transaction.
					pcFinMeths = productService.getAllFinishingMethodsForProduct(trans, productID);
				} else {
					pcFinMeths = productService.getAllFinishingMethodsForProductWithoutSpecialCharge(trans, productID);
				}
				if(excludeConvertedPlpc && pcFinMeths != null){
					fm = null;
					Iterator it1 = pcFinMeths.iterator();
					while(it1.hasNext()){
						fm = (FinishingMethod)it1.next();
						// -1 is passed in the size position of this check. Example: methods A and
						// B, only A has an unconverted line: B is removed and the list holds A.
						if(!pdProductListPerCustomer.existsNotConvertedPlpc(trans, customerID, productID, -1, fm.getID()))
							it1.remove();
					}
				}
			}
			return pcFinMeths;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID, long sizeID) throws ServerArchipelException {

		// Takes today's contract finishing methods through the two-argument overload, which
		// borrows its own transaction, then on a second transaction asks the delegate for each
		// method whether it is defined for the customer, product and size, and keeps those that
		// are. Returns null when the contract list is null or when no method passes, so the result
		// is never an empty list.
		Transaction trans = null;

		ArrayList<FinishingMethod> allFm = getAllProductContractFinishingMethods(customerID, prodID);
		if (allFm == null) return null;
		ArrayList allFmFiltered = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = allFm.iterator();
			FinishingMethod fm;
			while (it.hasNext()) {
				fm = (FinishingMethod) it.next();
				// The flag read on the next line is on the same object passed here.
				pdFinishingMethod.loadProductSizeFMDefined(trans, fm, customerID, prodID, sizeID);
				if (fm.isProductFinishingMethodDefined()) {
					allFmFiltered.add(fm);
				}
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allFmFiltered.size() == 0 ? null : allFmFiltered;

	}

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getProductContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException {

		// No transaction is borrowed here. At the first "*" entry the method returns all finishing
		// methods of the product from getAllFinishingMethodsForProduct; otherwise the price-list
		// filtered contract list is returned.
		ArrayList pcFinMeths = pdProductListPerCustomer.getProdContractFinMethInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
		Iterator it = pcFinMeths.iterator();
		FinishingMethod fm;
		while (it.hasNext()) {
			fm = (FinishingMethod) it.next();
			if (fm.getCode().equals("*")) { 
				return getAllFinishingMethodsForProduct(productID);
			}
		}
		return pcFinMeths;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existSupplierProductsForSupplierModel(long supplierModel_id) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.existSupplierProductsForSupplierModel(trans, supplierModel_id);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		// level and parentID go to the ordering-terms delegate unchanged; false on error as above.
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierOrderingTerms.existActiveOrderingTermsForLevelParent(trans, level, parentID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		// Price-terms counterpart of the ordering-terms check.
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierPriceTerms.existActivePriceTermsForLevelParent(trans, level, parentID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	
	/**
	 * @category isSupplied
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException{
		// The reference date is converted inline; checkDate and supplierID pass through; null on
		// error if the handler returns normally.
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID,
					 ABSUtil.fromLongToDate(referenceDate), checkDate, supplierID);

			/* Nothing to load here */
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	
	/**
	 * Same as the previous overload but with the forExternalSuppliers flag in place of a supplier
	 * ID.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID,
					 ABSUtil.fromLongToDate(referenceDate), checkDate, forExternalSuppliers);

			/* Nothing to load here */
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;		
	}

	
	/**
	 * True only when the star size exists (ID above 0) and the size type's definitions contain a
	 * SizeDefinition built from that ID; contains uses equals, so the match depends on how
	 * SizeDefinition compares. Errors are only logged and give false.
	 */
	public boolean isSizeStarDefinedForSizeType(long sizeTypeID)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long sizeStarID = -1;
			ArrayList<SizeDefinition> sizeDefPerSizeType = null;

			sizeStarID = pdSizeDefinition.getSizeStarID(trans);
			sizeDefPerSizeType = pdSizeType.loadAllSizeDefinitions(trans, sizeTypeID, false);

			if(sizeStarID > 0 && sizeDefPerSizeType != null && sizeDefPerSizeType.size() > 0 && sizeDefPerSizeType.contains(new SizeDefinition(sizeStarID))) {
				return true;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "" );
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return false;
	}

	
	/**
	 * isEmblem chooses the ID source: the ...WOLE back-order lookup when true, the ...WOL lookup
	 * otherwise. A new AggSupplierProductSize is built from that ID and then loaded in place on
	 * the same transaction.
	 */
	public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long boeID, long supplierID, boolean isEmblem) throws ServerArchipelException{
		Transaction trans = null;
		AggSupplierProductSize result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			if(isEmblem)
				result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE(trans, boeID, supplierID));
			else
				result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL(trans, boeID, supplierID));
			
			if(result!=null) pdAggSupplierProductSize.load(trans, result);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Errors are only logged and give null.
	 */
	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		Transaction trans = null;
		SizeDefinition sizeDef = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getMatchingSizeDefinitionForSupplierProductSize(trans, productID, aggSupplierProductSizeID);

		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Agg supplier product sizes for the criteria.
	 */
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProductSize.getAllAggSupplierProductSizes(trans, sc);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Products linked through product sizes to one agg supplier product.
	 */
	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsForProdSizeAggSupplProduct(trans, aggSupplierProductID);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Sizes of the product linked to one agg supplier product size.
	 */
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getAllSizesForProdSizeAggSupplProdSize(trans, productID, aggSupplierProductSizeID);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Null on error if the handler returns normally; the guard skips release when no transaction
	 * was obtained.
	 */
	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierModel.getSupplierModelCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Same pattern as the supplier-model purchase-order lookup.
	 */
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProduct.getAggSupplierProductCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Same pattern, over agg supplier product sizes.
	 */
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProductSize.getAggSupplierProductSizeCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Same filtering as getAllSizeDefForProductPerSupplierNoStar, over agg supplier products.
	 * Example: codes S, *, M give S, M; null when the delegate returns null.
	 */
	public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.getAllSizeDefForAggSupplierProductNoStar(trans, productID, supplierID);
			if (al == null) {
				return null;
			}
			Iterator it = al.iterator();
			ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>(al.size());
			SizeDefinition ps;
			while (it.hasNext()) {
				ps = (SizeDefinition) it.next();
				// skip the wildcard size
				if (!ps.getCode().equals("*")) {
					sizeDefinitions.add(ps);
				}
			}
			return sizeDefinitions;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Determines if there are any ordering terms linked to agg supplier products
	 * of the given supplier model
	 * 
	 * @param supplierModelID
	 *            - supplier model id
	 * @return true if any ordering terms are linked to agg supplier products
	 * 
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.hasOrderingTermsLinkedToSupplierProducts(trans, supplierModelID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any ordering terms linked to agg supplier product
	 * size of the given supplier product
	 * 
	 * @param supplierProductID
	 *            - supplier product id
	 * @return boolean - true if there are ordering terms linked to agg supplier
	 *         product sizes
	 * @see obvatia.bl.product.IProductMgr#
	 *      hasOrderingTermsLinkedToSupplierProductSizes(long
	 *      supplierProductID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.hasOrderingTermsLinkedToSupplierProductSizes(trans, supplierProductID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any price terms linked to agg supplier products
	 * with product size no 0 of the given supplier model
	 * 
	 * @param supplierModelID
	 *            - supplier model id
	 * @return boolean - true if there are price terms linked to active agg
	 *         supplier products with size 0
	 * @see obvatia.bl.product.IProductMgr#hasPriceTermsLinkedToSupplierProducts(long
	 *      supplierModelID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.hasPriceTermsLinkedToSupplierProducts(trans, supplierModelID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any price terms linked to agg supplier product
	 * sizes of the given supplier product
	 * 
	 * @param supplierProductID
	 *            - supplier product id
	 * @return boolean - true if there are price terms linked to active agg
	 *         supplier product sizes
	 * @see obvatia.bl.product.IProductMgr#
	 *      hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.hasPriceTermsLinkedToSupplierProductSizes(trans, supplierProductID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Convert product with products and sizes
	 * 
	 * @param fromProductID
	 *            - from product id
	 * @param intoProductID
	 *            - to product id
	 * @param fromSizeID
	 *            - from size id
	 * @param intoSizeID
	 *            - to size id
	 * @param plantID
	 *            - plant id (-1 means the plant of the workstation)
	 * @param testRun
	 *            - test run
	 * @return String - the log process job part id, the log process job id and
	 *         the result of the conversion, separated by "///"; empty on error
	 * @throws ServerArchipelException
	 */
	@Override
	public String convertProduct(long fromProductID, long intoProductID, long fromSizeID, long intoSizeID, long plantID, boolean testRun) throws ServerArchipelException {
		// Creates a log job named ProductConversionWizard for the plant, then one child part named
		// "Product Conversion", and passes the part ID to the conversion. The result is
		// "partID///jobID///result". Example: part 12, job 5 and result "OK" give "12///5///OK".
		// On error the handler runs and, if it returns normally, the still empty builder gives an
		// empty string.
		final StringBuilder sb = new StringBuilder("");
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			final Workstation workstation = getSession().getWorkstation();
			final long workstationID = workstation.getID();
			final long systemUserID = getSession().getSysUserProfile().getID();
			long plantIDforLogProcess = plantID;
			if (plantID == -1) {
				// Only the log job uses the workstation's plant; the original plantID, -1
				// included, is what the conversion delegate receives.
				plantIDforLogProcess = workstation.getPlant().getID();
			}

			// Create parent AbsLogProcessJob object.
			final AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ProductConversionWizard", plantIDforLogProcess, workstationID, systemUserID);

			// Create child AbsLogProcessJobPart object.
			AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
			absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
			absLogProcessJobPart.setProcessName("Product Conversion");
			// The returned part replaces the local one, so the ID read below is the one held by
			// the created part.
			absLogProcessJobPart = AppServer.getInstance().createAbsLogProcessJobPart(absLogProcessJobPart);

			final long abslogProcessJobID = absLogProcessJob.getID();
			final long abslogProcessJobPartID = absLogProcessJobPart.getID();

			// Note the delegate's argument order: from product, from size, into product, into
			// size, unlike this method's from and into products followed by the sizes.
			final String result = pdProduct.convertProduct(trans, fromProductID, fromSizeID, intoProductID, intoSizeID, plantID, testRun, abslogProcessJobPartID);

			ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { String.valueOf(abslogProcessJobPartID), "///", String.valueOf(abslogProcessJobID), "///", result });

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return sb.toString();
	}

	/**
	 * Get details of PProdLaundPlanEntryConArt Phase In and Phase Out products
	 * 
	 * @param plpcID
	 *            - PProdLaundPlanEntryConArt PLPC ID
	 * @return ArrayList of Products with details of Phase In and Phase Out Products
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException {
		// On success the list has two entries: index 0 for phase-in and index 1 for phase-out,
		// with a new empty Product where a phase product is missing so the positions stay fixed.
		// Null is returned only on error, when the handler returns normally.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			final ArrayList<Product> result = new ArrayList<Product>(2);

			final Product phaseInProduct = pdProductConversionLine.getPhaseProductsForPLPC(trans, plpcID, true);
			if (phaseInProduct != null)
				result.add(phaseInProduct);
			else
				result.add(new Product());

			final Product phaseOutProduct = pdProductConversionLine.getPhaseProductsForPLPC(trans, plpcID, false);
			if (phaseOutProduct != null)
				result.add(phaseOutProduct);
			else
				result.add(new Product());

			return result;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;

	}

	/**
	 * Get all products that belongs to a supplier Model
	 * 
	 * @param supplierModelID
	 *            - supplier model ID
	 * @return List<Product> - list of products
	 * @see obvatia.bl.product.IProductMgr#getAllProductsForProdSizeAggSupplModel(long)
	 * 
	 * @exception ServerArchipelException
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
		// Products linked to one supplier model.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdProduct.getAllProductsForProdSizeAggSupplModel(trans, supplierModelID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Get all products that belongs to a Agg Supplier Product Size
	 * 
	 * @param aggSupplierProductSizeID
	 *            - agg supplier product size ID
	 * @return List<Product> - list of products
	 * @see obvatia.bl.product.IProductMgr#getAllProductsForProdSizeAggSupplProductSize(long)
	 * 
	 * @exception ServerArchipelException
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {
		// Products linked to one agg supplier product size.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsForProdSizeAggSupplProductSize(trans, aggSupplierProductSizeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Get all sizes that belongs to a Product and Agg Supplier Product
	 * 
	 * @param productID
	 *            - product ID
	 * @param aggSupplierProductID
	 *            - agg supplier product ID
	 * @return List<SizeDefinition> - list of sizes
	 * @see obvatia.bl.product.IProductMgr#getAllSizesForProdSizeAggSupplProduct(long, long)
	 * @exception ServerArchipelException
	 */
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException {
		// Sizes of the product linked to one agg supplier product.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSizeDefinition.getAllSizesForProdSizeAggSupplProduct(trans, productID, aggSupplierProductID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Get all sizes that belongs to a Product and Supplier Model
	 * 
	 * @param productID
	 *            - product ID
	 * @param supplierModelID
	 *            - supplier model ID
	 * @return List<SizeDefinition> - list of sizes
	 * @see obvatia.bl.product.IProductMgr#getAllSizesForProdSizeAggSupplModel(long, long)
	 * @exception ServerArchipelException
	 */
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException {
		// Sizes of the product linked to one supplier model.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSizeDefinition.getAllSizesForProdSizeAggSupplModel(trans, productID, supplierModelID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieves all active agg supplier products sizes for the given agg
	 * supplier product and laundry product/size in the manual preq entry process
	 * 
	 * @param aggSupplierProductID
	 *            - agg supplier product id
	 * @param laundryProductID
	 *            - laundry product id
	 * @param laundrySizeID
	 *            - laundry size id
	 * @return List<AggSupplierProductSize> - the list of agg supplier
	 *         product sizes
	 * @throws ServerArchipelException
	 *             when there are database errors
	 */
	@Override
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		// Active agg supplier product sizes for manual purchase requests.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdAggSupplierProductSize.getAggSupplierProductSizesForManualPREQ(trans, aggSupplierProductID, laundryProductID, laundrySizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a product
	 * 
	 * @param productID
	 *            - product ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles for a
	 *         product
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		// Transport articles of one product.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdProductTransportArticle.getTransportArticlesPerProduct(trans, productID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a product size
	 * 
	 * @param productID
	 *            - product ID
	 * @param sizeID
	 *            - product size ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a product size
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeID) throws ServerArchipelException {
		// Transport articles of one product size.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdProductTransportArticle.getTransportArticlesPerProductSize(trans, productID, sizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a plant and a product
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a plant and a product
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		// Transport articles of one plant product.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPlantProductTransportArticle.getTransportArticlesPerPlantProduct(trans, plantID, productID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a plant, a product and a product
	 * size
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @param sizeID
	 *            - product size ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a plant, a product and a product size
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException {
		// Transport articles of one plant product size.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPlantProductSizeTranspArticle.getTransportArticlesPerPlantProductSize(trans, plantID, productID, sizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per product
	 * 
	 * @param lines
	 *            - modified product transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerProduct(ArrayList lines) throws ServerArchipelException {
		// Saves the lines in one committed transaction; rollback and handler on failure. The three
		// save methods below follow the same shape for the other levels.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdProductTransportArticle.saveTransportArticlesPerProduct(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per product size
	 * 
	 * @param lines
	 *            - modified product size transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException {
		// Size-level save, same commit and rollback handling.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdProductSizeTransportArticle.saveTransportArticlesPerProductSize(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per plant product
	 * 
	 * @param lines
	 *            - modified plant product transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerPlantProduct(ArrayList lines) throws ServerArchipelException {
		// Plant-product-level save, same handling.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdPlantProductTransportArticle.saveTransportArticlesPerPlantProduct(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per plant product size
	 * 
	 * @param lines
	 *            - modified plant product size transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerPlantProductSize(ArrayList lines) throws ServerArchipelException {
		// Plant-product-size-level save, same handling.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdPlantProductSizeTranspArticle.saveTransportArticlesPerPlantProductSize(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieves a list of all treatments type that are available to a
	 * subcontractor
	 * 
	 * @param subcontractorID
	 *            - subcontractor id
	 * @return List<TreatmentsPerSubcontractor> - list of treatments type
	 *         available for the subcontractor
	 * @throws ServerArchipelException
	 */
	@Override
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException {
		// null on error, if the handler returns normally.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSubcontractor.getAllTreatmentsTypePerSubcontractor(trans, subcontractorID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Retrieves a list of all external available treatments type for a
	 * subcontractor
	 * 
	 * @param subcontractorID
	 *            - subcontractor id
	 * @return List<TreatmentType> - list of treatments type
	 * @throws ServerArchipelException
	 */
	@Override
	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException {
		// null on error, if the handler returns normally.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSubcontractor.getAllExternalAvailableTreatmentsType(trans, subcontractorID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Gets the packing group for the given product
	 * 
	 * @param productID
	 *            - product id
	 * @return int - the packing group
	 * @see obvatia.bl.product.IProductMgr#getProductPackingGroup(long)
	 */
	@Override
	public int getProductPackingGroup(long productID) throws ServerArchipelException {
		// 0 on error, if the handler returns normally.
		Transaction trans = null;
		int result = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdProduct.getProductPackingGroup(trans, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets the packing group for the given plant-product
	 * 
	 * @param plantID
	 *            - plant id
	 * @param productID
	 *            - product id
	 * @return int - the packing group
	 * @see obvatia.bl.product.IProductMgr#getPlantProductPackingGroup(long,
	 *      long)
	 */
	@Override
	public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException {
		// Plant-level packing group; 0 on error as above.
		Transaction trans = null;
		int result = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdPlantProductSettings.getPlantProductPackingGroup(trans, plantID, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Get the washing processes for the machine ID
	 * 
	 * @param machineID
	 *            - machineID
	 * @return ArrayList<WashingProcess> - list of washing processes
	 */
	@Override
	public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineID) throws ServerArchipelException {
		// null on error, if the handler returns normally.
		Transaction trans = null;
		ArrayList<WashingProcess> result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdWashingProcess.getCollectionForMachine(trans, machineID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets a list of all subcontractors which belongs to the current plant
	 * 
	 * @return List<Subcontractor> - list of subcontractors
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException {
		// The current plant is determined by the delegate; null on error as above.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSubcontractor.getAllSubcontractorsForCurrentPlant(trans);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Get the washing processes for active machines of the plant
	 * 
	 * @param plantID
	 *            - plant ID
	 * @return ArrayList<WashingProcess> - list of washing processes
	 */
	@Override
	public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantID) throws ServerArchipelException {
		// null on error, if the handler returns normally.
		Transaction trans = null;
		ArrayList<WashingProcess> result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdWashingProcess.getCollectionForActiveMachinesOfPlant(trans, plantID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * product
	 * 
	 * @param productID
	 *            - product ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		// false on error, if the handler returns normally; the three checks below follow the same
		// shape for the other levels.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductTransportArticle.existsMaxCartTransportArticlesPerProduct(trans, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * plant-product
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		// Plant-product level of the max-cart check.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProductTransportArticle.existsMaxCartTransportArticlesPerPlantProduct(trans, plantID, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * product-size
	 * 
	 * @param productID
	 *            - product ID
	 * @param sizeDefID
	 *            - size def ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException {
		// Product-size level of the max-cart check.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSizeTransportArticle.existsMaxCartTransportArticlesPerProductSize(trans, productID, sizeDefID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * plant-product-size
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @param sizeDefID
	 *            - size def ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID) throws ServerArchipelException {
		// Plant-product-size level of the max-cart check.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProductSizeTranspArticle.existsMaxCartTransportArticlesPerPlantProductSize(trans, plantID, productID, sizeDefID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return false;
	}

	/**
	 * Determines if there exist any active supplier product with any
	 * modification for the given supplier
	 * 
	 * @param supplierID
	 *            - supplier id
	 * @return true if exists any active agg supplier product with any
	 *         modification
	 *         
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		// false on error, if the handler returns normally.
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.existsActiveSuppProdWithModificationsForSupplier(trans, supplierID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Returns all related product conversion (Products and size no.)
	 * 
	 * @param custID
	 *            - customer id
	 * @param destProdID
	 *            - destination product id
	 * @param destSizeID
	 *            - destination size id
	 * @param wiID
	 *            - workitem id
	 * 
	 * @return HashMap of existing product conversion<br>
	 *         Key is the "from" value of product conversion<br>
	 *         Value is the "to" value of product conversion<br>
	 *         ex: Key = destProdID, value = 1 could be from product-size 5-1,
	 *         for example.
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public HashMap<Long, Long> getAllProductConversionForScannedUI(long custID, long destProdID, long destSizeID, long wiID) throws ServerArchipelException {
		// Starts with an empty map that the delegate's result replaces; if the delegate throws and
		// the handler returns normally, the empty map is returned, not null.
		Transaction trans = null;
		HashMap<Long, Long> result = new HashMap<Long, Long>();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductConversion.getAllProductConversionForScannedUI(trans, custID, destProdID, destSizeID, wiID);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
}
