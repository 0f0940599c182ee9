package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCompetitor;
import obvatia.dal.customer.IPDCompliancyTemplateLine;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractAmendment;
import obvatia.dal.customer.IPDContractAttribute;
import obvatia.dal.customer.IPDContractCompliancy;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractDiscountList;
import obvatia.dal.customer.IPDContractPriceList;
import obvatia.dal.customer.IPDContractProduct;
import obvatia.dal.customer.IPDContractProductMiscellaneous;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDContractType;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDCompetitor pdCompetitor;
	private transient IPDTransportArticle pdTransportArticle;
	private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private transient IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductConversionLine pdProductConversionLine;
	private transient IPDProductConversionFM pdProductConversionFM;
	private transient IPDGainLostReason pdGainLostReason;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDResidualValueScheme pdResidualValueScheme;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDContractsPerCustomer pdContractsPerCustomer;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDDepartment pdDepartment;
	private transient IPDCustomer pdCustomer;
	private transient IPDWearer pdWearer;
	private transient IPDInternetOrder pdInternetOrder;
	private transient IPDProduct pdProduct;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDProductSize pdProductSize;
	private transient IPDSizeDefinition pdSizeDefinition;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private transient IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private transient IPDGeneralPriceList pdGeneralPriceList;
	private transient IPDGeneralDiscountList pdGeneralDiscountList;
	private transient IPDGeneralWashPrice pdGeneralWashPrice;
	private transient IPDGeneralRentPrice pdGeneralRentPrice;
	private transient IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private transient IPDGeneralSalesPrice pdGeneralSalesPrice;
	private transient IPDGeneralEmblemPrice pdGeneralEmblemPrice;
	private transient IPDGeneralWeightPrice pdGeneralWeightPrice;
	private transient IPDGeneralRepairPrice pdGeneralRepairPrice;
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
	private transient IPDCustomerWashPrice pdCustomerWashPrice;
	private transient IPDCustomerRentPrice pdCustomerRentPrice;
	private transient IPDCustomerSalesPrice pdCustomerSalesPrice;
	private transient IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;
	private transient IPDCustomerWashDiscount pdCustomerWashDiscount;
	private transient IPDCustomerRentDiscount pdCustomerRentDiscount;
	private transient IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	private transient IPDPriceListPerMarketSegment pdPriceListPerMarketSegment;
	private transient IPDSeasonType pdSeasonType;
	private transient IPDStockCountSchedule pdStockCountSchedule;
	private transient IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	private transient IPDSeason pdSeason;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDSoilTicketLine pdSoilTicketLine;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	private transient IPDDefResidualValueScheme pdDefResidualValueScheme;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDBusinessUnitActivities pdBusinessUnitActivities;
	private transient IPDProductGroup pdProductGroup;
	private transient IPDWEBUser pdWEBUser;
	private transient IPDStop pdStop;
	private transient IPDContractType pdContractType;
	private transient IPDContractAmendment pdContractAmendment;
	private transient IPDContractCustomer pdCustomerContracts;
	private transient IPDContract pdContract;
	private transient IPDAddress pdAddress;
	private transient IPDContractPriceList pdContractPriceList;
	private transient IPDStatus pdStatus;
	private transient IPDWashingProcess pdWashingProcess;
	private transient IPDFinishingCode pdFinishingCode;
	private transient IPDTreatmentCheckScheme pdTreatmentCheckScheme;
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	private transient IPDEmailSetting pdEmailSetting;
	private transient IPDCustomerCostReportPrice pdCustomerReportPrice;
	private transient IPDContractCustomer pdContractCustomer;
	private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
	private transient IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private transient IPDInvoiceLineType pdInvoiceLineType;
	private transient IPDReferenceWeighing pdReferenceWeighing;
	private transient IPDReferenceWeighingDetails pdReferenceWeighingDetails;
	private transient IPDContractCompliancy pdContractCompliancy;
	private transient IPDCompliancyTemplateLine pdCompliancyTemplateLine;
	private transient IPDContractAttribute pdContractAttribute;
	private transient IPDContractProductMiscellaneous pdContractProductMiscellaneous;
	private transient IPDContractProduct pdContractProduct;
	private transient IPDContractDiscountList pdContractDiscountList;
	public static final String LOG_DIRECTORY = "ChangeFinishingMethod";
	public static final String LOG_DIRECTORY_CONNECTTMP = "Processes";
	/**
	 * SimpleDateFormat is not thread-safe, and this static instance is shared by every caller of
	 * the service. Any use of it must not run concurrently.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	/**
	 * lastLogMask is static, so it is shared across all instances and threads of this service.
	 */
	private static String lastLogMask = "";

	/**
	 * Each read method opens a transaction from the session and releases it in finally, so it is
	 * released on both the return path and the exception path. The read is never committed.
	 * Exceptions are not caught here and reach the caller.
	 */
	public PersistentObject getDefaultTransportArticle() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdTransportArticle.getDefaultTransportArticle(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Checks an EAN number against the weighing-category-per-customer lines of one customer. The
	 * wcpcID is passed along with the number, which points to a check that excludes the line being
	 * edited.
	 */
	public boolean isEANWNumberUnique(long customerID, long wcpcID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.isEANNumberUnique(trans, customerID, wcpcID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This is the same check as above, but against the product-list-per-customer lines, keyed by
	 * plpcID.
	 */
	public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.isEANNumberUnique(trans, customerID, plpcID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This check is scoped to a contract and a contract product rather than to a customer.
	 */
	public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContractProductMiscellaneous.isEANNumberUnique(trans, contractID, contractProductID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The NAN check also takes the product id as well as the contract and contract product.
	 */
	public boolean isNANNumberUnique(long contractID, long productID, long contractProductID, long nanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContractProductMiscellaneous.isNANNumberUnique(trans, contractID, productID, contractProductID, nanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The delivery date arrives as a long and is converted with ABSUtil.fromLongToDate before the
	 * lookup.
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID, long deliveryDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.getResidentialWeighingCategory(trans, customerID, ABSUtil.fromLongToDate(deliveryDate));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This overload also restricts by invoice business unit. callFromWeighingTicketTS and
	 * checkInvoiceBU are passed straight through to the data layer, which gives them their
	 * meaning.
	 */
	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id,
			boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id, callFromWeighingTicketTS, checkInvoiceBU);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;

	}

	/**
	 * This overload is the same query without an invoice business unit id, with the two flags
	 * still passed through.
	 */
	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id, callFromWeighingTicketTS, checkInvoiceBU);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Checks whether the given time span is allowed for the given
	 * WeighingCategoryPerCustomer line.
	 */
	public boolean checkLifeSpanWeighingCategoryPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields,
			ArrayList additionalWhereValues) throws ServerArchipelException {

		// The start and end dates arrive as longs and are converted before the check. This method
		// opens no transaction of its own, unlike the methods around it.
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);

		// additionalWhereFields and additionalWhereValues are passed through as they are, so the
		// two lists are expected to line up position by position.
		return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
	}

	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate)
			throws ServerArchipelException {

		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(trans, customerID, weighingCategoryID, date);
			
			// No line found: use a default one for this customer and weighing category
			if (weighingCategoryPerCustomer == null) {
				weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
				weighingCategoryPerCustomer.setCustomer(new Customer(customerID));
				weighingCategoryPerCustomer.setWeighingCategory(new WeighingCategory(weighingCategoryID));
				weighingCategoryPerCustomer.setInvoiceMethod(3);
			}

			// Price and discount are both looked up with type 5 against the same line and date.
			// Both apply to either the stored line or the default one built above.
			weighingCategoryPerCustomer.setCurrentPrice(5,
					getPdPrices().findPrice(trans, 5, weighingCategoryPerCustomer, date));
			weighingCategoryPerCustomer.setCurrentDiscount(5,
					getPdPrices().findDiscount(trans, 5, weighingCategoryPerCustomer, date));
			return weighingCategoryPerCustomer;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException {

		return pdProductGroupPerCustomer.getCollection(sc);
	}

	public ArrayList getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The true argument asks for active product groups only, matching the method name.
			return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(trans, customerID, languageID, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The key fields are set on an empty object, which the data layer then loads in place. The
	 * same instance is returned even if load finds no row, so a caller may get back an object with
	 * only the two ids filled in.
	 */
	public PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
		productGroupPerCustomer.setCustomer(new Customer(customer_id));
		productGroupPerCustomer.setProductGroup(new ProductGroup(productgroup_id));
		pdProductGroupPerCustomer.load(productGroupPerCustomer);
		return productGroupPerCustomer;
	}

	/**
	 * Create, store, load and getCollection for product groups per customer are called without a
	 * Transaction here. Only the delete path manages and commits one explicitly.
	 */
	public long addProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
		return pdProductGroupPerCustomer.create(obj);
	}

	public void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
		pdProductGroupPerCustomer.store(obj);
	}

	public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Deletion is refused while any PRODUCTLISTPERCUSTOMER line for this customer and
			// product group is still active. A count of zero lets the remove go ahead, and any
			// positive count aborts before anything is removed.
			long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines(trans, "PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
			if (noOfPLPCRecords > 0) {
				// Builds the warning text as a newline, the count of active
				// product-list-per-customer lines, a space, then the localized "records found in"
				// text. For example, 3 lines gives "\n3 " followed by that text. The second
				// argument to WarningException is always an empty string here.
				String strWarningT = "\n" + String.valueOf(noOfPLPCRecords) + " " + getResourceBundle().getString("msgrecord_s_found_in"); //Warning
				// WarningException is thrown inside the try, so it reaches the catch below only if
				// it is a ServerArchipelException. In that case the transaction is rolled back and
				// the warning is rethrown unchanged to the caller.
				throw new WarningException(strWarningT, "");
			}
			pdProductGroupPerCustomer.remove(trans, customer_id, productgroup_id);
			// The commit is needed because the remove runs inside this transaction. Without it,
			// releasing the transaction in the finally block would leave the removal uncommitted.
			trans.commit();
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * onlyActive is passed through to the data layer to choose between active standard deliveries
	 * and all of them for the customer.
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return pdStandardDelivery.getCollection(customerID, onlyActive);
	}

} // end ContractMgr
