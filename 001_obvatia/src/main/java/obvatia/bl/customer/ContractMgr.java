/*
 * Serves as the server-side manager for customer contract data: weighing categories and product
 * groups per customer, standard deliveries and their lines, product lists per customer (PLPC) and
 * per distribution point (PLPD), customer and general prices and discounts, seasons, delivery
 * dates, contracts with their price lists, amendments and purchase orders, and price ratification.
 * Nearly every public method borrows a Transaction from TransactionManager for the current
 * session, hands the work to one of the pd* persistence fields, a fresh PricesPDHelper or
 * contractService, commits when it writes, and releases the transaction in a finally block.
 * Several screens receive their rows through named remote data containers registered on AppServer,
 * and the matching add, update and delete calls keep those containers in step with the database.
 * Long jobs report through a ProxyCallbackProgressListener and often a log whose name mask comes
 * from the shared static sdf and lastLogMask.
 */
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
import obvatia.bl.AmountPerDay;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.util.IPOTableRowHelper;
import obvatia.util.PORemoteDataContainer;
import java.sql.Types;
import java.util.Iterator;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import java.util.Collection;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.bl.HelperService;
import obvatia.bl.IPOChild;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.stream.Collectors;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.util.SessionCache;
import java.util.Hashtable;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import java.io.File;
import java.util.Calendar;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.util.HelperTools;
import java.io.FileWriter;
import java.io.IOException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Product;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.Stop;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.garment.IPOPrice;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import java.util.HashMap;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dto.customer.DTOContractForContractProduct;
import obvatia.dto.customer.DTOPriceRatification;

/**
 * Spring registers this class as a service bean. Because proxyMode is TARGET_CLASS, the injected
 * reference is a subclass proxy of ContractMgr and not an interface-based proxy, so callers that
 * depend on the concrete class still receive a compatible object.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	/**
	 * The pd* fields are the data-access components this manager delegates to, one per table
	 * family. They are transient, so Java serialization of the manager skips them. Methods below
	 * use them either with a borrowed Transaction or through their overloads without one.
	 */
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
	/**
	 * pdCustomerContracts and pdContractCustomer have the same interface type. This one serves the
	 * contract-to-customer links: loading them, storing them in bulk, finding the active one,
	 * putting end dates on price lists, and checking master accounts.
	 */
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
	/**
	 * Used only by getActualPriceForPLPC, which asks it for the price in force for one PLPC on a
	 * given date.
	 */
	private transient IPDCustomerCostReportPrice pdCustomerReportPrice;
	/**
	 * The second IPDContractCustomer field. It is used by getContractCustomer,
	 * createOrUpdateContractCustomer (updatePO and create) and getContractInUseByCustomers.
	 */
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
	/**
	 * These two names match the folder literals that the log code below builds by hand:
	 * "ChangeFinishingMethod" for changeFinishingMethod and "Processes" for connectTemplateMethod
	 * and copyProductListPerCustomer.
	 */
	public static final String LOG_DIRECTORY = "ChangeFinishingMethod";
	public static final String LOG_DIRECTORY_CONNECTTMP = "Processes";
	/**
	 * Formats the log-name mask as the date followed by an underscore, the hour, a literal 'h' and
	 * the minutes. The mask stops at the minute, so two logs started in the same minute would get
	 * the same name; lastLogMask exists to stop that.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	/**
	 * The last mask handed out by any log-creating method. The mask loops compare the new mask
	 * with it, step forward a minute while they are equal, and then store the new value, so
	 * consecutive log names always differ.
	 */
	private static String lastLogMask = "";

	/**
	 * Returns whatever the transport-article store marks as the default. There is no catch, so a
	 * data-access exception reaches the caller after the transaction has been released.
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
	 * The three EAN checks below differ only in the table they ask. This one checks
	 * weighing-category-per-customer lines, the next checks product lists per customer, and the
	 * third checks contract product extras. The id of the line being edited is passed along with
	 * the customer or contract and the number.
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

	public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.isEANNumberUnique(trans, customerID, plpcID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
	 * The NAN check also takes the product id, so it narrows on contract, product and contract
	 * product before it tests the number.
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
	 * The delivery date arrives as a long and is turned into a java.sql.Date by
	 * ABSUtil.fromLongToDate before the residential category is looked up for that customer.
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
	 * Four overloads of getAllWeighingCategoryPerCustomersByBU, plus a seven-argument one further
	 * down, pass their filters on to getCollectionByBU. Each catches any exception and gives it to
	 * ExceptionHandlerServer.handle. If the handler returns, the method falls through and returns
	 * null.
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
		// Reached only after the handler has dealt with an exception, because the try block
		// returns directly on success.
		return null;

	}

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

		// No transaction is borrowed here. The dates are converted from longs, and the pd overload
		// without a Transaction checks whether the span clashes with other lines, using the extra
		// where-field and where-value lists as further filters.
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);

		return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
	}

	/**
	 * Returns the customer's line for the weighing category on the date, with its current weight
	 * price and discount attached. If no line exists, an unsaved default is built instead. Errors
	 * go to the handler, and null is returned if the handler returns.
	 */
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
				// The default line gets invoice method 3. It is never stored here; it only carries
				// the customer and category into the price lookup below.
				weighingCategoryPerCustomer.setInvoiceMethod(3);
			}

			// Price type 5 is the weight type, the same code saveAllCustomerDiscounts maps to
			// weight discounts. Each getPdPrices call creates a new PricesPDHelper, so the price
			// lookup and the discount lookup do not share helper state.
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

	/**
	 * Goes straight to the pd overload without a Transaction; the selection criteria are passed
	 * through unchanged.
	 */
	public ArrayList getAllProductGroupPerCustomers(SelectionCriteria sc) throws ServerArchipelException {

		return pdProductGroupPerCustomer.getCollection(sc);
	}

	public ArrayList getAllActiveProductGroupsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The hard-coded true is the only difference from the general collection call; it is
			// the flag this "active" variant sets, alongside the customer and the language for
			// descriptions.
			return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(trans, customerID, languageID, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds a key object holding only the customer and product group ids. load fills that same
	 * object from the database, and it is returned as it stands, with no transaction of its own.
	 */
	public PersistentObject getProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
		productGroupPerCustomer.setCustomer(new Customer(customer_id));
		productGroupPerCustomer.setProductGroup(new ProductGroup(productgroup_id));
		pdProductGroupPerCustomer.load(productGroupPerCustomer);
		return productGroupPerCustomer;
	}

	/**
	 * Create and update use the pd methods without a Transaction, so each runs and commits on its
	 * own in the data layer.
	 */
	public long addProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
		return pdProductGroupPerCustomer.create(obj);
	}

	public void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
		pdProductGroupPerCustomer.store(obj);
	}

	/**
	 * Deletion is refused while product-list-per-customer lines still use this customer and
	 * product group. The count of such lines becomes part of the warning text; for example, 3
	 * lines gives a newline, "3", a space and the localized "records found in" text.
	 */
	public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			long noOfPLPCRecords = pdProductGroupPerCustomer.checkForActiveLines(trans, "PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
			// Any count above zero throws WarningException before the remove, so nothing is
			// deleted. If WarningException is a ServerArchipelException, the catch below rolls
			// back and rethrows it.
			if (noOfPLPCRecords > 0) {
				String strWarningT = "\n" + String.valueOf(noOfPLPCRecords) + " " + getResourceBundle().getString("msgrecord_s_found_in"); //Warning
				throw new WarningException(strWarningT, "");
			}
			pdProductGroupPerCustomer.remove(trans, customer_id, productgroup_id);
			trans.commit();
		} catch (ServerArchipelException ex) {
			// On a ServerArchipelException the transaction is rolled back and the same exception
			// is rethrown, after the finally block releases the transaction.
			if (trans != null)
				trans.rollback();
			throw ex;

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The overload without a transaction, used when neither department activity nor a web user
	 * matters.
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return pdStandardDelivery.getCollection(customerID, onlyActive);
	}


	/**
	 * Forwards with fromWeb set to -1, the same "not set" value the web-user id uses.
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID) throws ServerArchipelException {
		return getAllStandardDeliverysPerCustomer(customerID, onlyActive, activeDeps, webUserID, -1);
	}

	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive,
			boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A web user restricts the result to their departments only if they have departments
			// for this customer. If the user has none, webUserID is reset to -1, so the collection
			// is loaded without a web-user filter instead of coming back empty.
			if (webUserID != -1) {
				ArrayList<Department> result = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(trans, webUserID, customerID);
				if (result == null || result.isEmpty()) webUserID = -1;
			}
			// Any exception, including one from the department lookup, goes to the handler, and
			// null is returned if the handler returns.
			return pdStandardDelivery.getCollection(trans, customerID, onlyActive, activeDeps, webUserID, fromWeb);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Wraps the customer's standard deliveries in a PORemoteDataContainer with a row helper in the
	 * session language, registers it under "standardDeliveryDataContainer", and returns the DTO
	 * describing it to the client. addStandardDelivery, updateStandardDelivery and
	 * deleteStandardDelivery address the same name to keep the rows current.
	 */
	public DTORemoteDataContainerInfo getStandardDeliveryDataContainer(long customerID, boolean onlyActive) throws ServerArchipelException {
		IPOTableRowHelper tableRowHelper = new StandardDeliveryTableRowHelper(AppServer.getInstance(), getSession().getCurrentLanguage());
		PORemoteDataContainer standardDeliveryDataContainer = new PORemoteDataContainer(
				pdStandardDelivery.getCollection(customerID, onlyActive), tableRowHelper);
		AppServer.registerRemoteDataContainer("standardDeliveryDataContainer", standardDeliveryDataContainer);
		return standardDeliveryDataContainer.getDTORemoteDataContainerInfo("standardDeliveryDataContainer");
	}

	/**
	 * Unregisters the container created above. After this, the add, update and delete calls still
	 * address the name, but no container is registered under it.
	 */
	public void destroyStandardDeliveryDataContainer() {
		AppServer.destroyRemoteDataContainer("standardDeliveryDataContainer");
	}

	/**
	 * A customer id of -1 is passed when the caller has no customer to narrow the details.
	 */
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id) throws ServerArchipelException {
		return getStandardDeliveryForConsumptionPoint(id, -1L);
	}

	
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the details do not read the sequence number, which updateStandardDelivery writes back
			pdStandardDelivery.loadInfo(trans, standardDelivery);
			// The details are loaded after the info into the same StandardDelivery object, using
			// the customer id as a filter; -1 comes from the one-argument overload.
			pdStandardDelivery.loadDetailsForConsumptionPoint(trans, standardDelivery, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return standardDelivery;
	}

	/**
	 * Creates the row first and only then pushes the object into the remote container, so the
	 * container never shows a delivery that failed to save.
	 */
	public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		long id = pdStandardDelivery.create(obj);
		AppServer.addObjectInRemoteDataContainer("standardDeliveryDataContainer", obj);
		return id;
	}

	public void updateStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		updateStandardDelivery(obj, false, false, false);
	}

	/**
	 * Stores the delivery and refreshes its row in the remote container. Then, depending on the
	 * three flags, it recalculates planned PLPD data and clears the recalculation markers on its
	 * lines, all in one transaction that commits once at the end.
	 */
	public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData,
			boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStandardDelivery.store(trans, obj);
			AppServer.updateObjectInRemoteDataContainer("standardDeliveryDataContainer", obj);
			if (updatePLPDforPlannedData) {
				pdProductListPerDistributionPoint.updatePLPDForPlannedData(trans, obj.getID());
			}
			if (updateSDLforRecalcMinStockQty) {
				// Sets RECALCULATEMINSTOCKQTY to 'N' on every STANDARDDELIVERYLINE whose
				// STANDARDDELIVERY_ID is this delivery's id. The next block does the same for
				// RECALCULATESTDDELIVERYQTY.
				pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj
						.getID(), "RECALCULATEMINSTOCKQTY", "N", Types.VARCHAR);
			}
			if (updateSDLforRecalcStdDelQty) {
				pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj
						.getID(), "RECALCULATESTDDELIVERYQTY", "N", Types.VARCHAR);
			}
			trans.commit();
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes the row through the pd method without a Transaction, then drops the object with that
	 * id from the remote container.
	 */
	public void deleteStandardDelivery(long id) throws ServerArchipelException {
		pdStandardDelivery.remove(id);
		AppServer.deleteObjectInRemoteDataContainer("standardDeliveryDataContainer", id);
	}

	public ArrayList getAllSequencesStandardDelivery(long distributionpoint_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.getAllSequences(trans, distributionpoint_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The sequence is a byte. copyProductListPerDistributionPoint and other callers ask for
	 * sequence 1 for a distribution point.
	 */
	public PersistentObject getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.getDeliveryStandard(trans, distributionpoint_id, sequence);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Loads a line and then walks up its owners (standard delivery, distribution point,
	 * department) so the returned object carries readable info at every level. The delivery scheme
	 * is loaded only when the line has one.
	 */
	public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
			standardDeliveryLine.setID(id);
			pdStandardDeliveryLine.load(trans, standardDeliveryLine);
			pdStandardDelivery.loadInfo(trans, standardDeliveryLine.getStandardDelivery());
			pdDistributionPoint.loadInfo(trans, standardDeliveryLine.getStandardDelivery().getDistributionPoint());
			pdDepartment.loadInfo(trans, standardDeliveryLine.getStandardDelivery().getDistributionPoint()
					.getDepartment());
			if (standardDeliveryLine.getDeliveryScheme() != null)
				pdDeliveryScheme.loadInfo(trans, standardDeliveryLine.getDeliveryScheme());
			// Points the line's PLPD at the distribution point object that was just loaded, so
			// both paths from the line reach the same instance with its department filled in.
			standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(
					standardDeliveryLine.getStandardDelivery().getDistributionPoint());
			return standardDeliveryLine;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException)
			throws ServerArchipelException {
			// The overload without a route-assistant transaction passes -1 for it.
			return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1L);
	}

	
	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID)
	throws ServerArchipelException {
		Transaction trans = null;
		long id = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// contractService does the insert inside this transaction. On any exception the
			// transaction is rolled back and the handler is called; if the handler returns, -1 is
			// returned because id keeps its initial value.
			id = contractService.addStandardDeliveryLine(trans, obj, logUniqueConstrainedException, routeAssistantTransaction_ID);
			trans.commit();
		} catch (Exception ex) {
			trans.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}

	
	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The plain variant has no catch, so an exception from the service reaches the caller
			// after the transaction is released, without an explicit rollback here.
			long id = contractService.addStandardDeliveryLine(trans, obj);
			trans.commit();
			return id;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves a standard delivery line and its PLPD, can move outstanding straight-even returns to
	 * the line's new scheme, and then updates the standard amounts on unprocessed internet orders
	 * of the same distribution point. All of this runs in one transaction that commits once.
	 */
	public void updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasFixedDeliveryAdjustCirc = false;
			try {
				// A failure to read the module list counts as the module being absent, so only the
				// change flag can decide whether the PLPD is stored.
				hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule("FIXEDDELIVERYADJUSTCIRC");
			} catch (Exception e) {
				hasFixedDeliveryAdjustCirc = false;
			}
			// PLPD nur speichern, wenn ihr Änderungsflag gesetzt ist oder das Modul aktiv ist
			if ((sdl.getChangeFlags() & 1) != 0 || hasFixedDeliveryAdjustCirc)
				pdProductListPerDistributionPoint.store(trans, sdl.getProductListPerDistrPoint());
			// The PLPD is stored before the line, so the line is saved against the PLPD state the
			// caller edited.
			pdStandardDeliveryLine.store(trans, sdl);

			// The pick-up date is the next delivery date from today under the line's scheme for
			// the owning customer. Open straight-even returns for this business unit, distribution
			// point, product, size and finishing method are moved from oldDeliverySchemeID to the
			// new scheme with that date.
			if (updateStraightEvenReturnRecords) {
				Date pickUpDate = null;
				DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
				pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(trans,
						new Date(System.currentTimeMillis()), sdl.getDeliveryScheme(), sdl, true, sdl
								.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer()
								.getID(), false);
				pdStraightEvenReturn.updateOutstandingStraightEvenReturns(trans, getSession()
						.getCurrentBusinessUnit().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint()
						.getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl
						.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint()
						.getFinishingMethod().getID(), sdl.getDeliveryScheme().getID(), oldDeliverySchemeID,
						pickUpDate);
			}

			// wenn noch nicht übernommene Bestellungen vorhanden sind
			ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(trans, sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
			// For each unprocessed order, a change is made only when the line is active on the
			// order date and the PLPD is counted on that date. Orders that fail either test are
			// left untouched.
			if (internetOrders != null && !internetOrders.isEmpty()) {
				Iterator<InternetOrder> it = internetOrders.iterator();
				long languageID = -1;
				while (it.hasNext()) {
					InternetOrder io = it.next();
					if (sdl.isActive(io.getDate())) {
						if (sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
							ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
							pdProductListPerCustomer.loadInfo(trans, plpc);
							// languageID starts at -1 and is filled from the customer of the first
							// qualifying order. The customer is loaded only once per call.
							if (languageID == -1) {
								pdCustomer.loadInfo(trans, plpc.getCustomer());
								languageID = plpc.getCustomer().getLanguage().getID();
							}
							pdInternetOrder.load(trans, io);
							Iterator<?> itIOL = io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator()
									: null;
							while (itIOL != null && itIOL.hasNext()) {
								InternetOrderLine iol = (InternetOrderLine) itIOL.next();
								// Only an order line with the same product, size, finishing method
								// and ordering type as the PLPD gets the line's amount. The amount
								// taken is the AmountPerDay whose day number equals the ABS
								// weekday of the order date.
								if (iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID()
										&& iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint()
												.getSizeDefinition().getID()
										&& iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint()
												.getFinishingMethod().getID()
										&& iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod()) {
									if (sdl.getAllAmounts() != null) {
										Iterator<?> itAmt = sdl.getAllAmounts().iterator();
										while (itAmt.hasNext()) {
											AmountPerDay amount = (AmountPerDay) itAmt.next();
											if (amount.getDayNumber() == ABSUtil.getABSDayOfWeek((java.util.Date) io
													.getDate())) {
												iol.setStandardDeliveryAmount(amount.getAmount());
											}
										}
									}
								}
								// The rest of the inner loop runs for every line of the order,
								// matching or not. It loads the department if missing, re-checks
								// the standard amount, and stores the order line.
								if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
									pdDistributionPoint.loadDepartmentInfo(trans, sdl.getProductListPerDistrPoint()
											.getDistributionPoint());
								}
								// Standardmenge wieder nullen
								int stdAmount = 0;
								// Only a positive standard amount is sent to returnStdAmount. A
								// null or non-positive amount leaves stdAmount at 0.
								if (iol.getStandardDeliveryAmount() != null
										&& iol.getStandardDeliveryAmount().intValue() > 0) {
									stdAmount = pdInternetOrder.returnStdAmount(trans, sdl.getID(), io.getDate(), plpc
											.getCustomer().getID(), sdl.getProductListPerDistrPoint()
											.getDistributionPoint().getDepartment().getID(), iol
											.getStandardDeliveryAmount());
								}
								// Only a zero writes zero back. A non-zero result from
								// returnStdAmount leaves the amount already set on the order line
								// as it is.
								if (stdAmount == 0) {
									iol.setStandardDeliveryAmount(stdAmount);
								}
								// An exception from storing one order line is ignored, so the loop
								// carries on with the other lines and the transaction still
								// commits.
								try {
									pdInternetOrder.createOrStoreLine(trans, io.getID(), iol, false);
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes the line and, if no other standard delivery line still depends on its PLPD, removes
	 * the PLPD as well. If the line is still inactive-dated today or later, unprocessed internet
	 * orders for the same point, product, size and finishing method are deleted too.
	 */
	public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StandardDeliveryLine sdl = new StandardDeliveryLine(id);
			pdStandardDeliveryLine.load(trans, sdl);
			pdStandardDeliveryLine.remove(trans, sdl.getID());
			if (pdProductListPerDistributionPoint.getNoOfDependentSDL(trans, sdl.getProductListPerDistrPoint().getID()) == 0)
				pdProductListPerDistributionPoint.remove(trans, sdl.getProductListPerDistrPoint().getID());

			// compareSQLDates returns 0 or more when the inactive date is not before today. A line
			// that ended in the past therefore leaves orders alone.
			if (ABSUtil.compareSQLDates(sdl.getDateInactive(), new Date(System.currentTimeMillis())) >= 0) {
				pdInternetOrder.deleteNotProcessedForDistrPoint(trans, sdl.getProductListPerDistrPoint()
						.getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
						sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl
								.getProductListPerDistrPoint().getFinishingMethod().getID());
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.loadAllForPLPC(trans, plpcID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The same loadAll as the SD variant below, but keyed on a PLPC with the customer id and a
	 * longer flag list; the flags are passed as literals.
	 */
	public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.loadAll(trans, plpcID, true, null, -1L, customerID, true, false, false, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.loadAll(trans, sdID, false, null, -1L, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A null or empty list returns before any transaction is borrowed. Otherwise the standard
	 * delivery id comes from the first line, so every line in the list must belong to that one
	 * standard delivery.
	 */
	public void saveAllStandardDeliveryLines(ArrayList<StandardDeliveryLine> lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			if (lines == null || lines.size() == 0)
				return;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StandardDeliveryLine sdl = lines.get(0);
			pdStandardDeliveryLine.storeAll(trans, sdl.getStandardDelivery().getID(), lines);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates the selection criteria to the standard delivery line store without a transaction.
	 */
	public ArrayList getAllStandardDeliveryHistorys(SelectionCriteria sc) throws ServerArchipelException {
		return pdStandardDeliveryLine.getCollection(sc);
	}

	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.loadInfoBDE(trans, sdl);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.customer.IContractMgr#getSumOfStandardDelAmountForAutoSoil(long, long, long, long, long)
	 */
	public int getSumOfStandardDelAmountForAutoSoil(long customerID, long productID, long sizeID,
			long finishingMethodID, long dayID) throws ServerArchipelException {
		// Both overloads sum the standard delivery amounts of the customer's lines for the
		// product, size, finishing method and day. The second one passes a percentage and a flag
		// saying whether to apply it.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.getSumOfStandardDelAmountForAutoSoil(trans, customerID, productID, sizeID, finishingMethodID, dayID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.customer.IContractMgr#getSumOfStandardDelAmountForAutoSoil(long, long, long, long, long, boolean, double)
	 */
	public int getSumOfStandardDelAmountForAutoSoil(long customerID, long productID, long sizeID,
			long finishingMethodID, long dayID, boolean isPercentageOption, double percentage) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.getSumOfStandardDelAmountForAutoSoil(trans, customerID, productID,
					sizeID, finishingMethodID, dayID, isPercentageOption, percentage);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.customer.IContractMgr#getAllActiveProductsPerCustomer(long, long)
	 */
	public ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
		// The two-argument form is the budgetRelevant=false case of the overload below.
		return getAllActiveProductsPerCustomer(customerID, languageID, false);
	}

	public ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID, boolean budgetRelevant) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Active products only (true) for the customer, with descriptions in the given
			// language. Errors go to the handler and null is returned if it returns; the
			// transaction is released only when it was obtained.
			return pdProductListPerCustomer.getAllProductsPerCustomer(trans, customerID, languageID, true, budgetRelevant);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns the PLPC found by the store or null; an exception also ends in null after the
	 * handler.
	 */
	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.existsConvertedPlpc(trans, plpcId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * @see IContractMgr#getAllProductContractSizes(long, long)
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID) throws ServerArchipelException {
		// The overloads of getAllProductContractSizes fill in defaults and end in the six-argument
		// version: take product sizes when the size is "*" (true), no distribution point filter
		// (0), keep converted PLPCs (false) and any finishing method (-1).
		return getAllProductContractSizes(customerID, productID, true, 0);
	}

	/**
	 * @see IContractMgr#getAllProductContractSizes(long, long, boolean)
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID,
			boolean takeSizesFromProductWhenSizeStar) throws ServerArchipelException {
		return getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, 0);
	}

	/**
	 * @see IContractMgr#getAllProductContractSizes(long, long, boolean, long)
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID,
			boolean takeSizesFromProductWhenSizeStar, long distributionPointID)
			throws ServerArchipelException {
		return getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, false);
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.customer.IContractMgr#getAllProductContractSizes(long, long, boolean, long, boolean)
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID,
			boolean takeSizesFromProductWhenSizeStar, long distributionPointID,
			boolean excludeConvertedPlpc) throws ServerArchipelException {
		return getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, 
				distributionPointID, excludeConvertedPlpc, -1);
	}

    /**
     * Builds the size list for a customer's product. It starts from the contract sizes; a "*"
     * contract size is expanded to all real sizes of the product, optionally keeping only sizes
     * that still have an unconverted PLPC. It then optionally drops sizes without a PLPD at the
     * given distribution point, and finally fills each size with its product-specific details.
     */
    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList pcSizeDefs = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pcSizeDefs = pdProductListPerCustomer.getProdContractSizeCollection(trans, customerID, productID, excludeConvertedPlpc, fmID);
            // The scan does not stop at the first "*", but only the boolean result matters, so the
            // outcome is the same.
            boolean foundStar = false;
            if (takeSizesFromProductWhenSizeStar) {
                Iterator it = pcSizeDefs.iterator();
                while (it.hasNext()) {
                    SizeDefinition sd = (SizeDefinition) it.next();
                    if (sd.getCode().equals("*")) {
                        foundStar = true;
                    }
                }
            }
            // size "*" in the contract: use all real sizes of the product instead
            if (takeSizesFromProductWhenSizeStar && foundStar) {
                // For example, a contract holding only "*" for a product with sizes S, M and L
                // becomes S, M, L here; with excludeConvertedPlpc, a size whose PLPCs are all
                // converted drops out.
                pcSizeDefs = productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID);
                if (excludeConvertedPlpc) {
                    Iterator it = pcSizeDefs.iterator();
                    while (it.hasNext()) {
                        SizeDefinition sd = (SizeDefinition) it.next();
                        if (!pdProductListPerCustomer.existsNotConvertedPlpc(trans, customerID, productID, sd.getID(), -1)) {
                            it.remove();
                        }
                    }
                }
            }
            // Zero or a negative id means no distribution-point filter. With a positive id, a size
            // stays only if a PLPD exists for this product, that size and the point.
            if (distributionPointID > 0) {
                Iterator it = pcSizeDefs.iterator();
                while (it.hasNext()) {
                    SizeDefinition sd = (SizeDefinition) it.next();
                    if (!pdProductListPerDistributionPoint.existsProductListPerDistributionPoint(trans, productID, sd.getID(), distributionPointID)) {
                        it.remove();
                    }
                }
            }
            Iterator it = pcSizeDefs.iterator();

            while (it.hasNext()) {
                SizeDefinition sd = (SizeDefinition) it.next();
                // Runs for every size that survived the filters and fills size details for this
                // customer and product into each SizeDefinition in place.
                pdSizeDefinition.loadProductSizeDefined(trans, sd, customerID, productID);
            }
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return pcSizeDefs;
    }

    /**
     * Runs without a transaction. The two filter ids name the customer and finishing method whose
     * price list per customer the sizes must appear in.
     */
    public ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID) throws ServerArchipelException {
        // Both short overloads turn on "*" expansion; the first also keeps converted PLPCs.
        return getAllProductContractSizes(customerID, productID, distributionPointID, false);
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID, boolean excludeConvertedPlpc) throws ServerArchipelException {
         return getAllProductContractSizes(customerID, productID, true, distributionPointID, excludeConvertedPlpc);
    }

    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException {
        return getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, visibleColumn, null);
    }

    /**
     * With a visible-column string, the helper builds only the columns the grid shows and may fill
     * the given row helper. It needs the injected store to be a PDProductListPerCustomer, because
     * it is cast to that class. Without one, the store's plain collection is used. Both paths use
     * today's date, and loadFixedQuantity is passed twice.
     */
    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn, ITableRowHelper tableRowHelper) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (visibleColumn != null && !visibleColumn.equals("")) {
                ProductListPerCustomerPDHelper pdProductListPerCustomerHelper = new ProductListPerCustomerPDHelper();
                return pdProductListPerCustomerHelper.getCollection(getSession(), trans, sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity, visibleColumn, (PDProductListPerCustomer) pdProductListPerCustomer, tableRowHelper);
            } else {
                return pdProductListPerCustomer.getCollection(trans, sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity);
            }
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Builds the PLPC grid container. The row helper receives the module switches, the underuse
     * method and this manager, and the container is registered under
     * "productListPerCustDataContainer" for later add, update and delete calls.
     */
    public DTORemoteDataContainerInfo getProductListPerCustDataContainer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, final String visibleColumns) throws ServerArchipelException {
        int underusemethod = 0;
        try {
            underusemethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
        } catch (Exception exc) {
            underusemethod = 0;
        }
        // Only true when the CHARGEWASHCOGCHG/WEEK setting is on and CHANGESWEEKRELATEDTOMAX is
        // exactly 2. Unlike UNDERUSEMETHOD above, a failure to read either setting is not caught
        // here.
        final boolean isSscEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;

        ITableRowHelper tableRowHelper = new ProductListPerCustomerTableRowHelper(AppServer.getInstance(), getSession().getCurrentLanguage(), AppServer.getInstance().hasModule("UNDERUSE"), AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET"), AppServer.getInstance().hasModule("CENTRALSTOCK"), AppServer.getInstance().hasModule("BUDGETCONTROL"), underusemethod, AppServer.getInstance().hasModule("RELATEDLOANBILLING"), AppServer.getInstance().hasModule("TEXTILECONTROLLING"), AppServer.getInstance().hasModule("SELFPAYINGCLIENTS"), AppServer.getInstance().hasModule("COMMISSION"), this, AppServer.getInstance().hasModule("BUDGETMGMTINVOICING"), AppServer.getInstance().hasModule("WEBPORTALBI"), isSscEnabled, AppServer.getInstance().hasModule("MINRESIDUALVALUEAMOUNT"));

        // Any container left under this name is destroyed first, so opening the grid again
        // replaces the old rows instead of adding a second container.
        AppServer.destroyRemoteDataContainer("productListPerCustDataContainer");

        // Rental and fixed quantities are always loaded for the grid (the two true flags). The
        // subclass overrides update with an empty body, so update calls made on this container
        // object do nothing.
        RemoteDataContainer productListPerCustDataContainer = new RemoteDataContainer(getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, true, true, visibleColumns, tableRowHelper), tableRowHelper, true, false) {
            @Override
            public void update(Object source, Collection detail) {
            }
        };
        AppServer.registerRemoteDataContainer("productListPerCustDataContainer", productListPerCustDataContainer);
        return productListPerCustDataContainer.getDTORemoteDataContainerInfo("productListPerCustDataContainer");
    }

    public void destroyProductListPerCustDataContainer() {
        AppServer.destroyRemoteDataContainer("productListPerCustDataContainer");
    }

    public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID) throws ServerArchipelException {
       Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // contractService creates the PLPC and its standard delivery lines together. On any
            // exception the handler runs and -1 is returned if it returns; no rollback is issued
            // here before the release.
            long id = contractService.addProductListPerCustomerAndSDL(trans, plpc, sdlLines, matInfo, routeAssistantTransaction_ID);
            trans.commit();
            return id;
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long addProductListPerCustomer(ProductListPerCustomer obj) throws ServerArchipelException {
        return addProductListPerCustomer(obj, false);
    }

    /**
     * When asked, the customer is loaded first and the product's group-per-customer and customer
     * activity records are created for it before the PLPC itself. On success the new PLPC is added
     * to the grid container before the commit.
     */
    public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {
        Transaction trans = null;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            if (createPgpcAndCustomerActivities) {

                pdCustomer.loadInfo(trans, productListPerCustomer.getCustomer());
                pdProduct.createPgpcAndCustomerActivities(trans, productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
            }

            id = pdProductListPerCustomer.create(trans, productListPerCustomer);

            AppServer.addObjectInRemoteDataContainer("productListPerCustDataContainer", productListPerCustomer);
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return id;
    }

    public void updateProductListPerCustomer(ProductListPerCustomer obj) throws ServerArchipelException {
    }

    public void updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The two flags go to contractService unchanged: whether to move the end date of the
            // underlying standard delivery lines and whether to quit the mat.
            contractService.updateProductListPerCustomer(trans, obj, updateUnderlyingSDLEndDate, quitMat);
            trans.commit();
        }
        catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return;
    }

    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Both overloads convert the date and ask the PLPC store for the fixed rent quantity
            // of the customer, product, size and finishing method; the second adds the
            // checkAlsoForDate flag.
            return pdProductListPerCustomer.getFixedRentQuantity(trans, date, customerID, productID, sizeID, finMethodID);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductListPerCustomer.getFixedRentQuantity(trans, date, customerID, productID, sizeID, finMethodID, checkAlsoForDate);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Deletes a PLPC only when nothing else depends on it. The checks run in order: product
     * conversions, then record kinds 1, 2 and 3 (reported as wearer inventories, delivery
     * variations and standard deliveries). The first count found ends the delete with an exception
     * that names it; the outer catch then rolls back.
     */
    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
            pdProductListPerCustomer.loadInfo(trans, productListPerCustomer);

            int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(trans, productListPerCustomer);
            if (noOfDependentRec > 0) {
                throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgCancelProdConv"), getResourceBundle().getString("msgCannot_delete_"));
            } else {
                noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 1);
                if (noOfDependentRec > 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgwearer_inventories"), getResourceBundle().getString("msgCannot_delete_"));
                } else {
                    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 2);
                    if (noOfDependentRec > 0) {
                        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgdelivery_variations"), getResourceBundle().getString("msgCannot_delete_"));
                    } else {
                        noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 3);
                        // For kind 3 the threshold is more than 1, not more than 0, so a PLPC with
                        // exactly one standard delivery record can still be deleted.
                        if (noOfDependentRec > 1) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgstandard_delivery"), getResourceBundle().getString("msgCannot_delete_"));
                        } else {
                            pdProductListPerCustomer.remove(trans, id);
                            // Taken after the remove, so it tells whether the customer still has
                            // any PLPC for this product at all.
                            boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());

                            boolean sizeStar = false;

                            pdCustomer.loadInfo(trans, productListPerCustomer.getCustomer());
                            // customers with a garment dispenser get transactions for sizes and products no longer in their contract
                            if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
                                pdProduct.loadInfo(trans, productListPerCustomer.getProduct());
                                // Garment-dispenser transactions are made only for merchandise
                                // type 2. Other types skip straight to the container update.
                                if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2) {
                                    boolean bExistsSize = false;
                                    pdSizeDefinition.loadInfo(trans, productListPerCustomer.getSizeDefinition());
                                    // For a "*" PLPC every real size of the product is checked.
                                    // Each size the customer no longer has a PLPC for gets a
                                    // code-34 transaction, using the legacy size code when
                                    // present. For example, with sizes S and M and a remaining
                                    // PLPC for S only, M alone gets one.
                                    if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
                                        sizeStar = true;
                                        ArrayList sizes = pdProductSize.loadAll(trans, productListPerCustomer.getProduct().getID());
                                        if (sizes != null) {
                                            Iterator it = sizes.iterator();
                                            ProductSize productSize;

                                            while (it.hasNext()) {
                                                productSize = (ProductSize) it.next();
                                                if (!productSize.getCode().equals("*")) {
                                                    bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productSize.getID());
                                                    if (!bExistsSize) {
                                                        contractService.createGDTransaction(trans, 34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), (productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()), null, null, productListPerCustomer.getProduct().getID());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // For a single-size PLPC, the same code-34 transaction is made
                                    // only when no PLPC remains for that size.
                                    if (!sizeStar) {
                                        bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID());
                                        if (!bExistsSize) {
                                            contractService.createGDTransaction(trans, 34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), (productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode() : productListPerCustomer.getSizeDefinition().getCode()), null, null, productListPerCustomer.getProduct().getID());
                                        }
                                    }
                                    // When no PLPC remains for the product, a code-32 transaction
                                    // without a size is added as well.
                                    if (!bExists) {
                                        contractService.createGDTransaction(trans, 32, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), null, null, null, productListPerCustomer.getProduct().getID());
                                    }
                                }
                            }
                            // The grid row is removed before the commit, and only on the path
                            // where every check passed.
                            AppServer.deleteObjectInRemoteDataContainer("productListPerCustDataContainer", id);
                            trans.commit();
                        }

                    }

                }
            }
        }
        catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // contractService finds the PLPC on the date and attaches its active prices. getDummy
            // is passed through unchanged. After an exception the handler runs and the method
            // returns null if it returns.
            return contractService.getProductListPerCustomerAndActivePrices(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date, getDummy);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The four boolean flags and -1 are literals for this replacement-renewal lookup. When
            // a PLPC is found, its residual value scheme (if any) and its size definition are
            // loaded in full. Any failure resets plpc to null.
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID,
                    finishingMethodID, -1, true, true, false, false);

            if (plpc != null) {
                if (plpc.getResidualValueScheme() != null) {
                    pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
                }
                pdSizeDefinition.loadInfo(trans, plpc.getSizeDefinition());
            }
        }
        catch (Exception ex) {
            plpc = null;
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // A shorter lookup with two flags for callers that need only basic PLPC fields. Errors
            // reset the result to null.
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);

        }
        catch (Exception ex) {
            plpc = null;
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // After the plain lookup, the size definition is replaced by the product-specific
            // ProductSize from pdProductSize. Unlike the two methods above, plpc is not reset in
            // the catch, so a failure after the lookup still returns the PLPC found.
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID);
            if (plpc != null) {
                plpc.setSizeDefinition(pdProductSize.getProductSize(trans, productID, sizeDefinitionID));
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            ProductListPerCustomer plpc = null;
            // The store's residual-value variant does the whole lookup; nothing is loaded on top
            // of it here.
            plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID);

            return plpc;
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

	
	public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate)
    	throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerForIssue(trans, date, customerID, productID,
    				                                                                                     sizeDefinitionID, finishingMethodID);
    		// The residual value scheme is filled in only when a PLPC was found and it names a
    		// scheme.
    		if(plpc != null && plpc.getResidualValueScheme() != null){
    			this.pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
    		}
    		return plpc;
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    
    public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo)
    	throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// If the check fails, the handler runs and true is returned, so on error the product
    		// is treated as being in an active season with charged washings.
    		return this.pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(trans, date, customerID, productID,
    				                                                                    sizeDefinitionID, finishingMethodID, weekNo);
    	} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return true;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    public int getFirstDeliveryWeekForYear( int year, int frequency, int offset ) throws ServerArchipelException {
        // A thin pass-through to DeliverySchemeProceduresUtil with the AppServer instance; no
        // transaction is used.
        return DeliverySchemeProceduresUtil.getFirstDeliveryWeekForYear( AppServer.getInstance(), year, frequency, offset);
    }

// end of getFirstDeliveryWeekForYear

    public boolean isWeekDeliveryWeek( int year, int week, int frequency, int offset ) throws ServerArchipelException {
    	// A static calculation from year, week, frequency and offset that reads no data, so no
    	// transaction is borrowed.
    	return DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, frequency, offset);
    }

// end of isWeekDeliveryWeek

    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
    		                        boolean lookForStopMovedin, long addNrDays) throws ServerArchipelException {
        // Both short overloads pass -2 as the delivery point id. The second also uses false for
        // the moved-in stop search and 0 added days.
        return getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays,
            lookForStopMovedin, addNrDays, -2 );
    }

// end of getNextDeliveryDate

    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
        throws ServerArchipelException {
        return getNextDeliveryDate( date, customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays, false, 0, -2 );
    }

// end of getNextDeliveryDate

    /*
	*	@param long date - actual delivery date expected, if it can't be serviced, moved to next possible date
    *   @param long customerID
    *   @param long departmentID
    *   @param int typeOfMerchandise MS_ProductsHelper
	*	@param boolean checkNonBusinessDays, considers collection date if true, does not consider it if false
	*	@param boolean lookForStopMovedin - true, look only for stop moved in, false otherwise
	*	@param int addNrDays, zero by default, number of days to add at actual date expected
	*	@param deliveryPointID - id of point wich is serviced from this stopp
    *   @return next delivery date as long
    */
    public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
    		                        boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException {
        // Any failure leaves nextDeliveryDate null after the handler, and that null is still
        // passed through ABSUtil.fromDateToLong to produce the long result.
        Date nextDeliveryDate = null;
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		nextDeliveryDate = this.contractService.getNextDeliveryDateWithinTrans(trans, ABSUtil.fromLongToDate(date), customerID, departmentID, 
    				                 typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
    	} catch(Exception ex) {
    		nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
        return ABSUtil.fromDateToLong(nextDeliveryDate);

    }

    /*
 	 *	@param long date - actual delivery date expected, if it can't be serviced, moved to next possible date
     *   @param long customerID
     *   @param long departmentID
     *   @param int typeOfMerchandise MS_ProductsHelper
 	 *	@param boolean checkNonBusinessDays, considers collection date if true, does not consider it if false
 	 *	@param deliveryPointID - id of point wich is serviced from this stopp
     *   @return routeStop
     */
    public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// A new DeliverySchemeProcedures is created for each call and works inside this
    		// method's transaction. Errors end in null after the handler.
    		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
    		return deliverySchemesProcedures.getNextRouteStopForCustomer(trans, ABSUtil.fromLongToDate(date), customerID, departmentID,
    				                 typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    /*
	*	@param long lvisitDate - visit date
    *   @param long customerID
    *   @param long deliveryPointID - id of point wich is serviced from this stopp
    *   @return routeStop
    */
   	public RouteStop getRouteStopForCustomer(long lvisitDate, long customerID, long deliveryPointID) throws ServerArchipelException {
   		Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
   		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
    		return deliverySchemesProcedures.getRouteStopForCustomer(trans, visitDate, customerID, deliveryPointID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
   	}

   	/**
   	 * Loads the adjustment by id. When it has a mounting order, that work order and its status are
   	 * loaded too, so the caller sees readable order data. Any failure returns null after the
   	 * handler.
   	 */
   	public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		rqa.setID(id);
    		this.pdRentalQuantityAdjustment.load(trans, rqa);
    		if (rqa.getMountingOrder() != null) {
	    		this.pdWorkOrder.load(trans, rqa.getMountingOrder());
	    		this.pdStatus.load(trans, rqa.getMountingOrder().getStatus());
    		}
    		return rqa;
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

   	
   	public long addRentalQuantityAdjustment( PersistentObject obj, long routeAssistantTransaction_ID ) throws ServerArchipelException {
		Transaction trans = null;
		long id = -1;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The service creates the adjustment, and the commit follows. On failure the
    		// transaction is rolled back, id is forced to -1, and the handler is called.
    		id = this.contractService.addRentalQuantityAdjustment(trans, obj, routeAssistantTransaction_ID);
    		trans.commit();
    	} catch(Exception ex) {
	        trans.rollback();
	        id = -1;
            ExceptionHandlerServer.handle(ex);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	    return id;
	}

   	
   	public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException {
		FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		fca.setID(id);
    		this.pdFreeOfChargeAdjustment.load(trans, fca);
    		return fca;
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

   	
   	/**
	 * Loads all {@link ProductListPerDistributionPoint} for the given {@link ProductListPerCustomer}.
	 * 
	 *  @param customerID - the {@link Customer}'s id
	 *  @param productID - the id of the {@link Product} for which the {@link ProductListPerCustomer} will be searched 
	 *  @param sizeDefinitionID - the id of the {@link SizeDefinition} chosen for the desired {@link ProductListPerCustomer}
	 *  @param finishingMethodID - the id of the {@link FinishingMethod} chosen for the desired {@link ProductListPerCustomer}
	 *  @return an {@link ArrayList} with the loaded {@link ProductListPerDistributionPoint}. 
	 */
   	public ArrayList getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) 
   		throws ServerArchipelException {
   		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Selects the PLPDs through the customer, product, size and finishing method of the
    		// PLPC. Errors end in null after the handler.
    		return this.pdProductListPerDistributionPoint.getAllPLPDP(trans, customerID, productID, sizeDefinitionID, finishingMethodID);
    	} catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
   	}

   	
   	   	/**
    	 * Swap the two PLPDP based on ther CountSequence.
    	 * @param plpdpID1 The ID of the first plpdp.
    	 * @param plpdpID2 The ID of the second plpdp.
    	 */
    public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2)
    	throws ServerArchipelException {
    	// Runs without a borrowed transaction; the pd method swaps the two rows' count sequences
    	// and returns the update info.
    	return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
    }

    
   	/**
   	 * Swap the order of a list of plpdp items by executing one swap db operation for each plpdp item moved.
   	 * All swaps are done within one transaction.
   	 * 
   	 * Demo:
   	 * Let's take a list of 5 plpdp ids, in this specified order:
   	 * 1, 2, 3, 4, 5
   	 * Now we want to move teh elements in this order:
   	 * 3, 1, 5, 4, 2
   	 * To do this, the following DB operations will be done:
   	 * swap plpdp id 1 with 3: 3, 2, 1, 4, 5
   	 * swap plpdp id 2 with 1: 3, 1, 2, 4, 5
   	 * swap plpdp id 2 with 5: 3, 1, 5, 4, 2
   	 * no swap with 4 and 4
   	 * no swap with 2 and 2
   	 * 
   	 * @param originalPlpdpIdOrder Array with plpdp ids, ordered in the original order. This order will be modified to reflect each swap.
   	 * @param newPlpdpIdOrder Array with plpdp ids, ordered to represent the new desired order. This array will not be modified.
   	 * @param webUserId The id of the web user who makes this changes.
   	 */
       public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId)
       	throws ServerArchipelException {
       	Transaction trans = null;
       	try{
       		trans = TransactionManager.getInstance().getTransaction( getSession() );
      		if (originalPlpdpIdOrder != null && originalPlpdpIdOrder.length > 0) {
	       		// newPlpdIdOrder is read at the same index as the original order, so it must be at
	       		// least as long and hold the same ids, or the position search below finds nothing.
	       		for (int i = 0; i < originalPlpdpIdOrder.length; i++) {
	       			long plpdpId1 = originalPlpdpIdOrder[i];
	       			long plpdpId2 = newPlpdpIdOrder[i];
	       			
	       			// check if a swap needs to be done
	       			if (plpdpId1 != plpdpId2) {
	       				this.pdProductListPerDistributionPoint.swapRows(trans, plpdpId1, plpdpId2, webUserId);
	       				// update original order. This is needed for next iterations, because the ordering of ids will change with each swap down in the table.
	       				int idx = -1;
	       				// Finds where plpdpId2 currently sits in the working copy, so the two ids
	       				// can trade places there, matching the swap just made in the table.
	       				for (int j = 0; j < originalPlpdpIdOrder.length; j++) {
	       					if (originalPlpdpIdOrder[j] == plpdpId2) {
	       						idx = j;
	       						break;
	       					}
	       				}
	       				originalPlpdpIdOrder[i] = plpdpId2;
	       				originalPlpdpIdOrder[idx] = plpdpId1;
	       			}
	       		}
      		}
       		trans.commit();
       	} catch(Exception ex) {
       		if (trans != null) 
       			trans.rollback();
           ExceptionHandlerServer.handle(ex);
       	} finally {
   			TransactionManager.getInstance().releaseTransaction(trans);
   		}
       }

   	/**
   	 * Collection, load, create and update of single PLPDs go to the pd methods without a
   	 * Transaction, so each runs on its own in the data layer.
   	 */
   	public ArrayList getAllProductListPerDistributionPoints(SelectionCriteria sc) throws ServerArchipelException {
   		return this.pdProductListPerDistributionPoint.getCollection(sc);
   	}

   	public PersistentObject getProductListPerDistributionPoint(long id) throws ServerArchipelException {
   		ProductListPerDistributionPoint po = new ProductListPerDistributionPoint();
		po.setID(id);
		this.pdProductListPerDistributionPoint.load(po);
        return po;
	}

   	
   	public long addProductListPerDistributionPoint(ProductListPerDistributionPoint obj) throws ServerArchipelException {
		return this.pdProductListPerDistributionPoint.create(obj);
	}

	public void updateProductListPerDistributionPoint(ProductListPerDistributionPoint obj) throws ServerArchipelException {
		this.pdProductListPerDistributionPoint.store(obj);
	}

	@Override
	public int getMaxSequenceForDistributionPoint(long distributionpoint_id) throws ServerArchipelException {
		return this.pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(distributionpoint_id);
	}

	
	@Override
	public ProductListPerDistributionPoint getLastPLPDP(long customerID, long productID, long sizeDefID, long finMethID)
			throws ServerArchipelException {
		 Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Returns the latest PLPD for the customer's product, size and finishing method, or
    		// null after the handler if the lookup fails.
    		return this.pdProductListPerDistributionPoint.getLastPLPDP(trans, customerID, productID, sizeDefID, finMethID);
    	}  catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		return null;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	@Override
    public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefID, long finMethID)
			throws ServerArchipelException {
		 Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The rent amount comes from the rental quantity adjustments of the matching PLPCs. On
    		// error the handler runs and 0 is returned.
    		return this.pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, customerID, productID, sizeDefID, finMethID);
    	}  catch(Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		return 0;
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    public ArrayList getAllContractsPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
    	return null;
    }

    public ArrayList getAllContractsPerCustomers(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Loads the contracts per customer for one customer; there is no catch, so errors
    		// reach the caller.
    		return this.pdContractsPerCustomer.loadAll(trans, customerID);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

    public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
    	Date dDate = ABSUtil.fromLongToDate(lDate);
    	Transaction trans = null;
		try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// The contract is chosen by the date converted from the long lDate.
    		return this.pdContractsPerCustomer.getActiveContract(trans, customerID, dDate);
    	} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

        
    public void recordLostBusiness(CallbackObject pl, Customer customer, boolean lostCompleteCustomer, Activity activity, long linactiveDate,
    	                           GainLostReason lostReason, Competitor competitor, boolean markAllWearersAsInactive, long flagStartDate)
    	throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// contractService records the lost business for the customer or activity, using the
    		// reason, competitor, inactive date, wearer flag and flag start date. It reports
    		// through the given progress object, and this method commits the transaction on
    		// success.
    		this.contractService.recordLostBusiness(trans, pl, customer, lostCompleteCustomer, activity, linactiveDate, lostReason, competitor,
    				                                markAllWearersAsInactive, flagStartDate);
    		trans.commit();
    	} catch (Exception ex){
    		ExceptionHandlerServer.handle(ex);
    		if(trans != null){
    			trans.rollback();
    		}
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

	
	
	
	/**
	 * ProductListPerDistribution points are copied (only 'actual' PDPs) 
	 * from one consumption point to another.
	 * Delivery standards, norm stock levels, rental quantities and temporary 
	 * stops are copied depending on the given flags.
	 * When the consumption points belong to different departments, only the delivery 
	 * standards for days on which the destination department is delivered are kept.
	 */
	public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID, 
			long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, 
			boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The listener is wrapped with a logger under a fixed process name. The finally block
			// always ends the process, including on the early return when there are no lines.
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
			proxyPL.startProcess();
			DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
			DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
			pdDistributionPoint.loadInfo(trans, fromDip);
			pdDistributionPoint.loadInfo(trans, toDip);
			pdDepartment.loadInfo(trans, fromDip.getDepartment());
			pdDepartment.loadInfo(trans, toDip.getDepartment());
			// Departments are compared by id. When both points share a department, the
			// delivery-day filter below never runs.
			boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();
			pdCustomer.loadInfo(trans, fromDip.getDepartment().getCustomer());
			Customer customer = fromDip.getDepartment().getCustomer();
			// A customer whose standard quantity definition is 2 keeps all day amounts even across
			// departments, because the day filter is skipped for it.
			boolean usageStandards = customer.getStandardQtyDefinition() == 2;

			// Haal de source en destination standard deliveries op
			StandardDelivery fromSD = 
				(StandardDelivery)pdStandardDelivery.getDeliveryStandard(
						trans, fromDip.getID(), (byte) 1);
			StandardDelivery toSD = 
					(StandardDelivery)pdStandardDelivery.getDeliveryStandard(
							trans, toDip.getID(), (byte) 1);
			
			// Today's date
			Date today = new Date(System.currentTimeMillis() );

			// Load all the standard delivery lines of the standard delviery
			ArrayList<StandardDeliveryLine>	standardDeliveryLines = pdStandardDeliveryLine.loadAll(
					trans, fromSD.getID());
			// Sorting by the source count sequence keeps the relative order: each copied PLPD
			// later gets the current maximum plus one at the destination, so source sequences 3,
			// 1, 2 are appended in the order 1, 2, 3.
			standardDeliveryLines.sort((p1, p2) -> Integer.valueOf(p1.getProductListPerDistrPoint().
					getCountSequence()).compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence())));

			// Load the standard delivery lines of the destination
			ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(
					trans, toSD.getID());
			
			// When there is nothing to copy, a message is shown and the method returns before the
			// commit; no changes have been made at this point.
			if(standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
				proxyPL.setMessage("No lines found !");
				return;
			}
			// One progress unit per source line, whether it is copied, skipped as inactive, or
			// rejected as a duplicate.
			proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());
			Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
			while(it.hasNext()) {
				proxyPL.incrementBar();
				boolean Found=false;
				StandardDeliveryLine sdl = it.next();
				// Keeps the source PLPD because the line's PLPD may later be replaced by an
				// id-only object when the destination already has one. The progress messages read
				// the product code from this saved reference.
				ProductListPerDistributionPoint oldPLPDP= sdl.getProductListPerDistrPoint();
				// Only copy the actual lines
				if(ABSUtil.compareSQLDates(sdl.getDateActive(),today) <= 0 && 
						ABSUtil.compareSQLDates(sdl.getDateInactive(), today) >= 0 ) {
					// A destination line with the same product, size and finishing method blocks
					// the copy. The duplicate is reported, and Found stops the line from being
					// created.
					Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
					while(itx.hasNext()) {
						StandardDeliveryLine sdlTo = itx.next();
						long productID1=sdl.getProductListPerDistrPoint().getProduct().getID();
						long productID2=sdlTo.getProductListPerDistrPoint().getProduct().getID();
						long sizeID1=sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
						long sizeID2=sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
						long fmID1=sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
						long fmID2=sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
						
						if (productID1 == productID2 && sizeID1 == sizeID2 && fmID1 == fmID2) {
							Found = true;
							
							proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound")
									+ " " + sdl.getProductListPerDistrPoint().getProduct().getCode() 
									+ " / " + sdl.getProductListPerDistrPoint().getSizeDefinition().getCode()
									+ " / " + sdl.getProductListPerDistrPoint().getFinishingMethod().getCode()
									+ ".");
							break;
						}
					}

					if (!Found) {
						try {
							// Adjust the data
							sdl.setStandardDelivery(toSD);
							sdl.setDateActive(today);
							
						
							if (!copyDeliveryStandards) {
								// Indien delivery standards niet overgekopieerd worden, dan deelivery standards op NULL
								// Hierna worden de standards in elk geval niet gekopieerd.
								sdl.setAllAmounts(null);
							} else {
								// Indien delivery standards overgekopieerd worden dan controleren 
								// of het om verschillende afdelingen gaat.
								// Indien verschillende afdelingen dan de eigen levering gebruiken om 
								// op een bepaalde dag leveringsstandards weg te laten.
									
								if(!sameDepartment && !usageStandards) {
									// Retrieve the old AmountPerDay items
									// Create a new array
									// Copy only those days on which there is actually a delivery in the toDip
									// Store the new list in the current StandardDeliveryLine
									ArrayList<AmountPerDay> amounts = sdl.getAllAmounts();
									// The kept amounts are those whose day number the destination
									// department is delivered on. For example, Monday-to-Friday
									// amounts with a destination delivered Monday and Wednesday
									// keep only those two days.
									if(amounts != null) {
										ArrayList<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();
										Iterator<AmountPerDay> it1 = amounts.iterator();
										while(it1.hasNext()) {
											AmountPerDay am = it1.next();
											if(toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
												newAmounts.add(am);
											}
										}
										sdl.setAllAmounts(newAmounts);
									}
								}
							}
							
							// The PLPD moves to the destination point. Its yearly counters are
							// reset to 0, and it is placed after the destination's highest count
							// sequence.
							sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
							sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
							sdl.getProductListPerDistrPoint().setPrevYear(0);
							sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);
							sdl.getProductListPerDistrPoint().setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
							trans, toDip.getID()) + 1));
							
							if (!copyNormStockLevels) {
								// Als normvoorraden niet worden meegekopieerd 
								// kopieer dan geen enkel normvoorraad maar zet de vector AllAmounts in het
								// 1e lid op null.
								sdl.getProductListPerDistrPoint().setAllAmounts(null);
							}

							// Create the new PLPDP
							try {
								// If the destination already has a PLPD for this product, size and
								// finishing method, the unique constraint fails. The line is then
								// pointed at the existing PLPD by id so the standard delivery line
								// can still be created.
								sdl.getProductListPerDistrPoint().setID(
										pdProductListPerDistributionPoint.create(trans, sdl.getProductListPerDistrPoint()));
							} catch (UniqueConstrainedException ex) {
								// De ankerlijn bestaat al, gewoon de ID key ophalen.
								// Deze is nodig voor het aanmaken van de standard deliveryline
								sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(
										pdProductListPerDistributionPoint.getPLPDPID(
											trans, toDip.getID(), 
											sdl.getProductListPerDistrPoint().getProduct().getID(),
											sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
											sdl.getProductListPerDistrPoint().getFinishingMethod().getID())));
							}
							
							// Retrieve the requested rental quantity adjustments
							// Create a collapsed (one only) RentalQuantity adjustment for the
							// To dip. Set the adjustment date to Today and add the notitation
							// Copied .
							if (copyRentalQuantities) {
								ArrayList rentalQuantities = pdRentalQuantityAdjustment.loadAll(
										trans, sdl.getProductListPerDistrPoint().getID());
								if (rentalQuantities != null && rentalQuantities.size() > 0) {
									
									// The adjustments found are collapsed into one adjustment
									// dated today. It takes the first reason code met and the sum
									// of all quantities; for example, quantities 5, -2 and 3 give
									// a single adjustment of 6.
									RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
									rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
									rqa.setAdjustmentDate(new Date(System.currentTimeMillis()));
									rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
									int amount = 0;
									Iterator it1 = rentalQuantities.iterator();
									while(it1.hasNext()) {
										RentalQuantityAdjustment po = (RentalQuantityAdjustment)it1.next();
										if(rqa.getReasonCode() == null) {
											rqa.setReasonCode(po.getReasonCode());
										}
										amount += po.getQuantity();
									}
									rqa.setQuantity(amount);
									// Finally store the new rental quantity adjustment
									pdRentalQuantityAdjustment.create(trans, rqa);
								}
							}
							
							// Handle the temporary delivery stops.
							// Their dbflag must be set to 'I'
							if (copyTemporaryStops) {
								// The stops are moved into a new list, which replaces the line's
								// list; a line without stops gets an empty list.
								ArrayList temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
								ArrayList tempDeliveryStops = new ArrayList();
								if (temporaryDeliveryStops != null) {
									Iterator it2 = temporaryDeliveryStops.iterator();
									while(it2.hasNext()) {
										IPOChild tds=(IPOChild)it2.next();
										tds.setDbFlag('I');
										tempDeliveryStops.add(tds);
									}
								}
								sdl.setTemporaryDeliveryStops(tempDeliveryStops);
							}
							// Finally the deliverystandard can be added.
							pdStandardDeliveryLine.create(trans, sdl);
							proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
						} catch (Exception ex) {
							proxyPL.setMessage("Fail to add Product " + oldPLPDP.getProduct().getCode() + " " + ex.getMessage()); 
							ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
						}
					}
				}
			}
			trans.commit();
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			if(trans != null) {
				trans.rollback();
			}
		} finally {
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * Copy all the contract products (PLPC) to a consumption point logistics system.
	 * @param pl : progress listener 
	 * @param destinationConsumptionPointID The consumption point where the list is 
	 * copied to
	 * @param customerID The customer of the consumption point
	 * @param includeDEEProducts Whether products with delayed even exchange are copied as well
	 */
	public void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID, 
			long customerID, boolean includeDEEProducts) throws ServerArchipelException {
		
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		// errorMessage is moved forward before each stage, so the outer catch can say which stage
		// was running when a ServerArchipelException or cancel arrived.
		String errorMessage = "";
		String msg_prod="";
		String msg_OK="OK";
		String msg_NotOK="Not OK";
		boolean createrecord=false;
		int noCopiedProducts=0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
			// Retrieve the id of the department to which the distribution point belongs
			long toDepartmentID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", Long.valueOf(destinationConsumptionPointID));					
			// Lees alle afdelingen voor een klant en zet deze in een vector
			errorMessage = getResourceBundle().getString("msgFailed_to_find5");
			ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(trans, customerID);
			boolean isDepartmentStockSchedule = false;
			// Kijk daarna of de opgevraagde afdeling wel in de lijst van afdelingen voorkomt
			if(stockCountScheduleDep.contains(new Department(toDepartmentID))) {
				isDepartmentStockSchedule = true;
			}
			// Aanmaken nieuwe lijnen in plpdp vanuit customercontract
			boolean inCombinationWithTransport=false;
			errorMessage = getResourceBundle().getString("msgFailed_to_find6");
			ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(
					trans, null, customerID, true, inCombinationWithTransport,false,false);
			// With no active PLPCs a RuntimeException is thrown. It is not one of the types caught
			// below, so it leaves after finally reports a total of 0.
			if(products == null || products.isEmpty()) {
				throw new RuntimeException(getResourceBundle().getString("msgNoPLPC"));
			} else {
				// Sorting by product code makes the progress report list products alphabetically.
				products = products.stream().sorted((p1, p2) -> p1.getProduct().
						getCode().compareTo(
								p2.getProduct().getCode())).collect(Collectors.toCollection(ArrayList::new));
			}
			// Only the first delivery scheme of the customer is used, for every new line. When
			// there is none, a message is shown and the lines are created without a scheme.
			ArrayList<CustomerDeliverySchemePerWeek> delSchemes  = pdCustomerDeliveryScheme.loadAllInfo(trans, customerID);					
			CustomerDeliverySchemePerWeek cds = null;
			if(delSchemes == null || delSchemes.size() == 0) {
				proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
			} else {
				cds = delSchemes.get(0);
			}
			errorMessage = getResourceBundle().getString("msgFailed_to_find7");
			long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(
					trans, destinationConsumptionPointID);
			proxyPL.setNoOfUnitsBar(products.size());
			// The header columns are padded to 12, 9, 10, 9 and 10 characters. The per-product
			// lines use the same widths, so the report reads as a table.
			String msg=
					ABSUtil.rightPad(getResourceBundle().getString("msgProductCode"), 12, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgFinMethod"), 10, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgRemark"), 10, ' ')+" ";
			proxyPL.setMessage(msg);
			proxyPL.setMessage(ABSUtil.rightPad("",75, '-'));
			for(ProductListPerCustomer plpc : products) {
				proxyPL.incrementBar();
				msg_prod=
						ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ')+" "+
						ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),9,' ')+" "+
						ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),10,' ')+" ";
				// A "*" size cannot be placed at a distribution point, so it is listed as Not OK
				// and skipped before anything is built.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					msg=msg_prod;
					msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
							ABSUtil.rightPad(getResourceBundle().getString("msgSize*"),10,' ');
					proxyPL.setMessage(msg);
					continue;
				}
				try {
					ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
					newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
					newPlpd.setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
							trans, destinationConsumptionPointID) + 1));
					newPlpd.setProduct(plpc.getProduct());
					newPlpd.setSizeDefinition(plpc.getSizeDefinition());
					newPlpd.setFinishingMethod(plpc.getFinishingMethod());
					// 1 or 2 depending on whether the destination department has a stock count
					// schedule, as decided above.
					newPlpd.setOrderingMethod((byte) ((isDepartmentStockSchedule)?1:2));
					newPlpd.setHolydayUsageFactor(100);
					newPlpd.setDelQtyPrevYear(0);
					newPlpd.setPrevYear(0);
					newPlpd.setPlannedDelQtyCurrentYear(0);
					errorMessage = getResourceBundle().getString("msgFailed_to_create");
					// Unless includeDEEProducts is set, a product with delayed even exchange is
					// skipped here, before its PLPD is created.
					if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0) {
						msg=msg_prod;
						msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
								ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' ');
						proxyPL.setMessage(msg);
						continue;
					}
					try {
						newPlpd.setID(pdProductListPerDistributionPoint.create(trans, newPlpd));
						createrecord=true;
					} catch (UniqueConstrainedException ex) {
						// De ankerlijn bestaat al, gewoon de ID key ophalen.
						// Deze is nodig voor het aanmaken van de standard deliveryline
						msg=msg_prod;
						// The destination already has this PLPD, so its id is fetched and reused.
						// createrecord stays false on this path, so only a new standard delivery
						// line can lead to an OK entry.
						newPlpd.setID(pdProductListPerDistributionPoint.getPLPDPID(trans, 
								destinationConsumptionPointID, 
								newPlpd.getProduct().getID(),
								newPlpd.getSizeDefinition().getID(),
								newPlpd.getFinishingMethod().getID() ));
					}

					// Some fields are the same for all the below lines. Eg. distribution point, delivery standard.
					// For each of the selected seasons a standard delivery line must be created.
					if(plpc.getSeasonType() != null) {
						// With a season type, one standard delivery line per season is tried, each
						// carrying its season and the PLPC's end date.
						ArrayList<Season> seasons = pdSeason.loadAll(trans, plpc.getSeasonType().getID());
						if(seasons != null) {
							StringBuilder sb = new StringBuilder(msg);
							for(Season season: seasons) {
								// Zodra alle benodigde gegevens voor een nieuwe Consumption Point bekend zijn lijn dan deze aanmaken.
								StandardDeliveryLine  sdh=new StandardDeliveryLine();
								sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
								sdh.setProductListPerDistrPoint(newPlpd);
								sdh.setDateActive(new Date(System.currentTimeMillis()));
								sdh.setDateInactive(plpc.getDateInactive());
								sdh.setProductListPerCustomerID(plpc.getID());
								sdh.setSeason(season);
								if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0)
									sdh.setDeliveryScheme(cds);
								
								errorMessage = getResourceBundle().getString("msgFailed_to_create4");

								// Store record
								if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0 || sdh.getDeliveryScheme() != null ) {
									// A season line is created only while the PLPD has no standard
									// delivery lines; otherwise "already exists" is appended to
									// the message and the next season is tried.
									boolean sdlExists = 
											pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(
													trans, newPlpd.getID());
									if(sdlExists) {
										sb.append(ABSUtil.rightPad(msg_NotOK,9,' ')+" "+ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"),10,' '));
										proxyPL.setMessage(String.valueOf(sb));
										continue;
									}
									pdStandardDeliveryLine.create(trans, sdh);
									createrecord=true;
									continue;
								} else { 
									sb = new StringBuilder(msg_prod);
									sb.append(ABSUtil.rightPad(msg_NotOK,9,' ')+" "+ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' '));
									proxyPL.setMessage(String.valueOf(sb));
									createrecord=false;
									break;
								}
							}
							msg = String.valueOf(sb);
						}
					} else {
						// Without a season type, a single standard delivery line is made from
						// today to the PLPC's end date.
						StandardDeliveryLine  sdh=new StandardDeliveryLine();
						sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
						sdh.setProductListPerDistrPoint(newPlpd);
						sdh.setDateActive(new Date(System.currentTimeMillis()));
						sdh.setDateInactive(plpc.getDateInactive());
						sdh.setProductListPerCustomerID(plpc.getID());
						if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0)
							sdh.setDeliveryScheme(cds);
						
						errorMessage = getResourceBundle().getString("msgFailed_to_create4");

						// Store record
						if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null ) { 
							msg=msg_prod;
							msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
										ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' ');
							proxyPL.setMessage(msg);
							createrecord=false;
						} else {
							// If the PLPD already has lines, the product is reported as already
							// existing and nothing is added.
							boolean sdlExists =
										pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(trans, newPlpd.getID());
							if (sdlExists) {
								msg+=ABSUtil.rightPad(msg_NotOK, 9, ' ')+" "+
										ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
								proxyPL.setMessage(msg);
								continue;
							}
							pdStandardDeliveryLine.create(trans, sdh);
							createrecord=true;
						}
					}
					// One OK entry and one count per product for which a PLPD or a line was
					// created. The flag is then reset for the next product.
					if (createrecord){
						proxyPL.setMessage(msg_prod+" "+ABSUtil.rightPad(msg_OK,9,' '));
						createrecord=false;
						noCopiedProducts++;
						}
				} catch (Exception ex) {
						proxyPL.setMessage(
								getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage());
						ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
					}
			}
			trans.commit();
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setMessage(errorMessage);
			if(trans != null) {
				trans.rollback();
			}
		} finally {
			// Written from finally, so the total also appears after a rollback.
			proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " " + noCopiedProducts);
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException  {
			Transaction trans = null;
			try {
				trans = TransactionManager.getInstance().getTransaction(getSession());
				// Returns the finishing method id of the customer's PLPC for the product and size.
				return pdProductListPerCustomer.getPLPCFinishingMethod(trans, customerID, productID, sizeID);
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}

	public long getFinishingMethodForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTORemoteDataContainerInfo getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException{
		// create an instance of PORemoteDataContainer to take care of the 
		// stuff regarding remote storage of the data into the container
		IPOTableRowHelper tableRowHelper = new GeneralPriceListTableRowHelper();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The grid rows contain only the requested visible columns. The container is
			// registered under "generalPriceListsRemoteDataContainer" and the DTO describing it is
			// returned to the client.
			PORemoteDataContainer generalPriceListsRemoteDataContainer = new PORemoteDataContainer(pdGeneralPriceList.getCollectionForGrid(visibleColumn,trans,sc),tableRowHelper);
			AppServer.registerRemoteDataContainer("generalPriceListsRemoteDataContainer",generalPriceListsRemoteDataContainer);
			return generalPriceListsRemoteDataContainer.getDTORemoteDataContainerInfo("generalPriceListsRemoteDataContainer");
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void destroyGeneralPriceListsDataContainer(){
		AppServer.destroyRemoteDataContainer("generalPriceListsRemoteDataContainer");
	}

	public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Errors in the price-list lookups end in null after the handler.
			return pdPriceListPerCustomer.getCollection(trans,sc, onlyActive);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean checkLifeSpanPriceListPerCustomer(long id,long lstartDate,long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException{
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
		// Runs without a borrowed transaction. The span check uses the extra where lists to decide
		// which other lines count as clashing.
		return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);

	}

	public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDiscountListPerCustomer.getCollection(trans,sc, onlyActive);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
		Transaction trans = null;
		boolean exists = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If the check fails, exists is set to true, so on error the caller is told a
			// customer-specific price exists.
			exists = pdPriceListPerCustomer.existsCustomerSpecificPrice(trans,customerId,priceListType);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			exists = true;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return exists;
	}

	public ArrayList getAllCustomerImageCarePrices(SelectionCriteria sc) throws ServerArchipelException {
		// Image-care price rows go through the pd methods without a Transaction.
		return pdCustomerImageCarePrice.getCollection(sc);
	}

	public PersistentObject getCustomerImageCarePrice(long id) throws ServerArchipelException{
		CustomerImageCarePrice obj = new CustomerImageCarePrice();
		obj.setID(id);
		pdCustomerImageCarePrice.load(obj);
		return obj;
	}

	public long addCustomerImageCarePrice(CustomerImageCarePrice obj) throws ServerArchipelException{
		return pdCustomerImageCarePrice.create(obj);
	}

	public void updateCustomerImageCarePrice(CustomerImageCarePrice obj) throws ServerArchipelException{
		pdCustomerImageCarePrice.store(obj);
	}

	public void deleteCustomerImageCarePrice(long id) throws ServerArchipelException{
		pdCustomerImageCarePrice.remove(id);
	}

	public boolean checkLifeSpanDiscountListPerCustomer(long id,long lstartdate,long lendDate,ArrayList additionalWhereFields,ArrayList additionalWhereValues) throws ServerArchipelException{
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartdate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
		return pdDiscountListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields,additionalWhereValues);
	}

	/**
	 * The code picks the store: 1 wash, 2 rent, 5 weight. Any other code stores nothing, but the
	 * empty transaction is still committed.
	 */
	public void saveAllCustomerDiscounts(int priceType,ArrayList lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// 1 = wash, 2 = rent, 5 = weight discounts
			switch (priceType){
			case 1:
				pdCustomerWashDiscount.storeAll(trans, lines);
				break;
			case 2:
				pdCustomerRentDiscount.storeAll(trans, lines);
				break;
			case 5:
				pdCustomerWeightDiscount.storeAll(trans, lines);
				break;
			default:
				break;
			}
			trans.commit();
		}
		catch (Exception ex) {
			// The handler runs before the rollback, and the release in finally happens only when a
			// transaction was obtained.
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();

		}finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void saveAllCustomerPrices(int priceType, PersistentObject parentObj, ArrayList prices) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// After the commit, a PLPC parent is reloaded and its grid row refreshed. This happens
			// only when SessionCache holds an entry under the container name, so no row is pushed
			// when the grid is not open.
			getPdPrices().saveAllCustomerPrices(trans, priceType, parentObj, prices);
			trans.commit();
			if (parentObj instanceof ProductListPerCustomer
					&& SessionCache.getSessionVariable(ContractMgr.class,"productListPerCustDataContainer") != null){
				ProductListPerCustomer plpc = (ProductListPerCustomer)parentObj;
				pdProductListPerCustomer.load(trans,plpc);
				AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer",plpc);
			}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentObj, ArrayList discounts) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The same refresh as for prices: discounts are saved and committed, then the PLPC row
			// is reloaded into the grid if the container is known.
			getPdPrices().saveAllCustomerDiscounts(trans, priceType, parentObj, discounts);
			trans.commit();
			if (parentObj instanceof ProductListPerCustomer
					&& SessionCache.getSessionVariable(ContractMgr.class,"productListPerCustDataContainer") != null){
				ProductListPerCustomer plpc = (ProductListPerCustomer)parentObj;
				pdProductListPerCustomer.load(trans,plpc);
				AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer",plpc);
			}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parentObj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The price type selects which customer price table is read for the parent object.
			return getPdPrices().getAllCustomerPrices(trans, priceType, parentObj);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parentObj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getAllCustomerDiscounts(trans, priceType, parentObj);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public GenericPrice findPrice(int priceType, PersistentObject parentObj,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Unlike the neighbouring lookups, this one goes through contractService instead of a
			// PricesPDHelper.
			return contractService.findPrice(trans, priceType, parentObj, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public GenericPrice findPriceWithVolume(int priceType, PersistentObject parentObj,long ldate,int qty) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This flag is set on the price component before the lookup; that component is used
			// for this call only.
			IPricesPDHelper pdPrices = getPdPrices();
			pdPrices.setWashCOGPriceSeparate(true);
			return pdPrices.findPriceWithVolume(trans, priceType, parentObj, date,qty);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc,long ldate,int washPriceType) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The three true flags and the wash price type are passed to the combined wash price
			// and discount lookup, whose result is cast to CustomerWashPrice.
			return (CustomerWashPrice)getPdPrices().findCustomerWashPriceDiscount(trans, plpc, date,true,true,true,washPriceType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public GenericDiscount findDiscount(int priceType, PersistentObject parentObj,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findDiscount(trans, priceType, parentObj, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Deletes and commits. There is no catch, so a failure reaches the caller after the
			// transaction is released.
			getPdPrices().deleteCustomerPrice(trans, priceType, price);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().deleteCustomerDiscount(trans,priceType, discount);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Hashtable getSpecificPriceListPriorities(long customerID,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the price-list priorities of the customer on the date as a Hashtable; the
			// discount variant below does the same for discount lists.
			return getPdPrices().getSpecificPriceListPriorities(trans, customerID, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Hashtable getSpecificDiscountListPriorities(long customerID,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getSpecificDiscountListPriorities(trans, customerID, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		// Defaults to not requiring an exact match on the customer's change frequency.
		return getCurrentCWRentPrices(plpc,false);
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Prices are taken as of today. The true flag and the exact-match choice are passed to
			// the changes-per-week price lookup.
			return getPdPrices().findChangesPerWeekPrices(trans, plpc, new java.sql.Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findWashPrices(trans, plpc, new java.sql.Date(System.currentTimeMillis()));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Collects the PLPC's current prices, keyed by price type: 2, 1, 3, 4, 9, 104 and 105. A type
	 * with no price is simply absent from the table, so callers must expect missing keys.
	 */
	public Hashtable getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		Hashtable allPrices = new Hashtable(4);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
			// prices are keyed by their price type code
			GenericPrice gp = getPdPrices().findPrice(trans,2,plpc,currDate,true);
			if (gp != null) {allPrices.put(2,gp);}
			// Set before the type 1 lookup so that price is resolved with the wash COG part kept
			// separate; it is set on a component used for that lookup only.
			IPricesPDHelper washPrices = getPdPrices();
			washPrices.setWashCOGPriceSeparate(true);
			// Types 2 and 1 use the five-argument findPrice with an extra true flag; the other
			// types use the four-argument form.
			gp = washPrices.findPrice(trans,1,plpc,currDate,true);
			if (gp != null) {allPrices.put(1,gp);}
			gp = getPdPrices().findPrice(trans,3,plpc,currDate);
			if (gp != null){allPrices.put(3,gp);}
			gp = getPdPrices().findPrice(trans,4,plpc,currDate);
			if (gp != null){allPrices.put(4,gp);}
			gp = getPdPrices().findPrice(trans,9,plpc,currDate);
			if (gp != null) {allPrices.put(9,gp);}
			gp = getPdPrices().findPrice(trans,104,plpc, currDate);
			if (gp != null){allPrices.put(104,gp);}
			gp = getPdPrices().findPrice(trans,105,plpc, currDate);
			if (gp != null){allPrices.put(105,gp);}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allPrices;
	}

	/**
	 * Only discount types 2 and 1 are looked up; a missing discount leaves its key out.
	 */
	public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		Hashtable allDiscounts = new Hashtable(2);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
			GenericDiscount gd = getPdPrices().findDiscount(trans,2, plpc, currDate);
			if (gd != null) {allDiscounts.put(2,gd);}
			gd = getPdPrices().findDiscount(trans,1, plpc, currDate);
			if (gd != null) {allDiscounts.put(1,gd);}

		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allDiscounts;
	}

	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID,long sizeDefinitionID,long finishingMethodID,long ldate,boolean useSysSettingSetPricePerChange,boolean fromWearerInv) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		try {
			// The caller's flag counts only if the SETPRICEPERCHANGE setting is on as well; a
			// failed read turns it off. For example, a caller passing true with the setting off
			// gets false.
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
		}
		catch (Exception e) {
			useSysSettingSetPricePerChange = false;
		}
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Always price type 2, with the caller's number of changes. The false flag is passed
			// where findPricePerPLPCAndFrequency passes its best-fit choice.
			return getPdPrices().findChangesPerWeekPrice(trans, 2, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,false,useSysSettingSetPricePerChange,fromWearerInv);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Price lists per market segment are loaded, created, stored and removed without a borrowed
	 * transaction.
	 */
	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException{
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException{
		return pdPriceListPerMarketSegment.create(obj);
	}

	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException{
		pdPriceListPerMarketSegment.store(obj);
	}

	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException{
		pdPriceListPerMarketSegment.remove(id);
	}

	public int getSpecificPriceListPriority(long customerID,int priceType, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the customer's priority for one price type on the date.
			return getPdPrices().getSpecificPriceListPriority(trans, customerID,priceType, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SeasonType st = new SeasonType(seasonTypeID);
			// The season type is loaded once, and each season then points to that same object, so
			// the caller gets readable season-type data without a lookup per season. The seasons
			// themselves are loaded without this transaction.
			pdSeasonType.loadInfo(trans, st);
			ArrayList seasons = pdSeason.loadAll(seasonTypeID);
			// I am setting each season to the right SeasonType...
			Iterator it = seasons.iterator();
			while (it.hasNext()) {
				Season s = (Season)it.next();
				s.setSeasonType(st);
			}
			return seasons;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Three overloads select seasons for a customer's product, size and finishing method;
			// the later ones add date filtering and a size check flag.
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID, boolean filterDate) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID,filterDate);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID,filterDate,checkSize);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAvailableWeeksForSeasonType(long seasontypeID,long seasonID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getAvailableWeeksForSeasonType(trans,seasontypeID,seasonID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    // implementation of IContractMgr

    public boolean existsPLPCForSeasonType(long seasonTypeID)
                                                            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Tells whether any PLPC uses the season type.
            return pdSeasonType.existsPLPCForSeasonType(trans, seasonTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // A PLPC without a season type (id 0 or below) returns null instead of an empty list.
            long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(trans, plpcID);
            if (seasonTypeID <= 0)
                return null;

            SeasonType st = new SeasonType(seasonTypeID);
            pdSeasonType.loadInfo(trans, st);

            ArrayList seasons = pdSeason.loadAll(seasonTypeID);
            Iterator it = seasons.iterator();
            while (it.hasNext()) {
                Season s = (Season)it.next();
                s.setSeasonType(st);
            }

            return seasons;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsStandardDeliveryLinesForPLPC(long plpcID,
                                                      boolean checkAmount)
                                                                          throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // checkAmount is passed through to the line store unchanged.
            return pdStandardDeliveryLine.existsLinesForPLPC(trans, plpcID,
                                                             checkAmount);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isCustomerVisited(long lvisitDate, long customerID,
                                     boolean checkNonBusinessDays)
                                                                  throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // A new DeliverySchemeProcedures decides within this transaction whether the customer
            // is visited on the date.
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            return deliverySchemesProcedures.isCustomerVisited(trans, visitDate,
                                                               customerID,
                                                               checkNonBusinessDays);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate,
                                                     long customerID,
                                                     boolean checkNonBusinessDays)
                                                                                  throws ServerArchipelException {
        // Defaults weekCheck to true.
        return isCustomerVisitedOrHasMovedInStop(lvisitDate, customerID,
                                                 checkNonBusinessDays, true);
    }

    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate,
                                     long customerID,
                                     boolean checkNonBusinessDays,boolean weekCheck)
                                                                  throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(trans, visitDate,
                                                               customerID,
                                                               checkNonBusinessDays,weekCheck);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc,
                                                       boolean loadPrices,
                                                       boolean loadRentalQuantity)
                                                                                  throws ServerArchipelException {
        // The same rule as in the PLPC grid: COG charging per week is on only when
        // CHARGEWASHCOGCHG/WEEK is set and CHANGESWEEKRELATEDTOMAX is 2. Here a failed read just
        // leaves it false.
        boolean ssCOGEnabled = false;
        try {
            ssCOGEnabled = AppServer.getBooleanSettingValue(
                               "CHARGEWASHCOGCHG/WEEK")
                           &&
                           AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") ==
                           2;
        } catch (Exception e) {
        }
        ;

        int access = 0;
        try {
            access = AppServer.getIntSettingValue("PRICEACCESS");
        } catch (Exception e) {
        }

        // Prices are shown for PRICEACCESS above 1; a failed read leaves access at 0, which hides
        // them.
        boolean displayPrices = access > 1; // Visible price
        try {
            access = AppServer.getIntSettingValue("DISCOUNTACCESS");
        } catch (Exception e) {
        }
        // Discounts are shown for DISCOUNTACCESS 2 or 3. If that read fails, access keeps the
        // PRICEACCESS value; for example, PRICEACCESS 3 with an unreadable DISCOUNTACCESS shows
        // discounts.
        boolean displayDiscounts = (access == 2 || access == 3);
        boolean recordOnSite = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");

        ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(AppServer.getInstance(),
                getSession().getCurrentLanguage(),
                AppServer.getInstance().hasModule("UNDERUSE"), recordOnSite,
                ssCOGEnabled, displayPrices, displayDiscounts);
        // The helper builds rows through the row helper, loading prices and rental quantities as
        // asked, and adds on-site inventory data when RECORDONSITEINVENTORY is set.
        ProductInServiceTableHelper helper = new ProductInServiceTableHelper(tableRowHelper,
                loadPrices, loadRentalQuantity,recordOnSite);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return helper.dynamicGetCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdGeneralPriceList.getPriceIndexCodes( trans, sc);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public double getRentProductPricePerCustomer( long customerID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Finds the customer's rent price for the product as of today.
            return getPdPrices().findCustomerProductPrice( trans, customerID, productID, new Date( System.currentTimeMillis()));
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public ArrayList existsProductListPerCustomer( ProductListPerCustomer plpc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList al = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The result list always has two entries: the integer from the existence check at
            // index 0, and the same plpc object the check was given at index 1.
            int val = pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc);
            al = new ArrayList( 2);
            al.add( val);
            al.add( plpc);
            return al;

        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public int existsPLPC( ProductListPerCustomer plpc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The single-argument form passes false for the middle flag; the next overload adds
            // the sizeStar flag.
            return pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc, false);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

    public int existsPLPC( ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.existsProductListPerCustomer( trans, plpc, false, sizeStar);
        } finally{
            TransactionManager.getInstance().releaseTransaction( trans);
        }
    }

	
	/**
	 * Moves a customer's product and size from an old finishing method to a new one. Depending on
	 * val, it creates a new PLPC or updates the current one. It then repoints product conversions,
	 * copies prices and discounts, and converts PLPDs, delivery variations, internet orders,
	 * unique items, work order lines and, when no department or point is selected, soil ticket
	 * lines. Each step is written to the progress window and a log.
	 */
	public void changeFinishingMethod(
			CallbackObject pl, 
			String dialogCode, 
			ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, int val,
			long minDepID, long maxDepID, long minDepCode, long maxDepCode,	
			long minDipID, long maxDipID, long minDipCode, long maxDipCode, 
			long minFunctionID, long maxFunctionID, String minFunctionCode,	String maxFunctionCode,
			long reasonCodeID, String reasonCode
			)  throws ServerArchipelException{

		Transaction trans = null;
		
		ScheduledProcessLogFile processingLog = null;
		// These counters are overwritten by each step, so every message shows that step's own
		// counts.
		int countUpdated = 0, countNotUpdated = 0, countUpdatedUI = 0;
		
		// Function ranges are shown in the log only for merchandise type 2.
		boolean showFunction = plpcOld.getProduct().getTypeOfMerchandise() == 2;
		
		long absLogProcessJobID = -1;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		
    		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
    		
    		AbsLogProcessJob absLogProcessJob = null;
    		// A log job is created only when the plant's log destination is set (above -1) and is
    		// not the file destination; otherwise the job id stays -1.
    		if (settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE){
    			absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject(dialogCode, getSession().getCurrentBusinessUnit().getPlant().getID(), getSession().getWorkstation().getID(), getSession().getSysUserProfile().getID());
    			absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
    		}

    		ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");

    		if (plpcNew.getFinishingMethod().getCode() == null || plpcNew.getFinishingMethod().getCode().equals(""))
    			// get the new Finishing Method if it was not submitted to this function
    			pdFinishingMethod.loadInfo(trans, plpcNew.getFinishingMethod());
    		
    		proxyPL = new ProxyCallbackProgressListener(pl);

    		String logMask = "";
    		String folder = null;
    		
    		synchronized(lastLogMask){
    		    Calendar cal = Calendar.getInstance();
    			logMask = sdf.format(cal.getTime());
    			// make the log mask differ from the previous one
    			while (logMask.equals(lastLogMask)){
    				cal.add(Calendar.MINUTE, 1);
    				logMask = sdf.format(cal.getTime());
    			}
    			lastLogMask = logMask;
    			
   				// With a configured log folder the logs go to its ChangeFinishingMethod subfolder;
   				// otherwise to a folder of that name relative to the working directory.
   				if (ABSFolders.getInstance().getLogFolder().length() > 0)
   					folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "ChangeFinishingMethod";
   				else
   					folder = "ChangeFinishingMethod";
    		}

    		processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);

    		proxyPL.startProcess();

			// The header lines, padded to 32 characters, record the customer, product, size, old
			// and new finishing method, the department and point ranges, the function range when
			// shown, and the reason code.
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": " + ABSUtil.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ') + " " + plpcOld.getCustomer().getName());
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getProduct().getCode(), 12, ' ') + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ') + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_17") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ') + " " + plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_18") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ') + " " + plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ') + ": " + minDepCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ') + ": " + maxDepCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": " + minDipCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": " + maxDipCode);
			if (showFunction){
				showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
				showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
			}
			showMessage(proxyPL, processingLog, ""); 
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ') + ": " + reasonCode);
			showMessage(proxyPL, processingLog, ""); 

			// The id of the "*" size, passed to every conversion step below along with the old and
			// new ids.
			long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
			
			if(val == 0){		// *********** a new PLPC is created ***************************
		    			// keep the chosen finishing method, loading the old PLPC overwrites it
						FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod();
						// plpcNew briefly takes the old id so that load copies every field of the
						// old PLPC into it. The id is then set to -1 so that create inserts a new
						// row, and the new finishing method is put back.
						plpcNew.setID(plpcOld.getID());
		    			pdProductListPerCustomer.load(trans, plpcNew);
		    			
		    			plpcNew.setID(-1);
		    			plpcNew.setDateActive(new Date(System.currentTimeMillis()));
		    			plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
		    			plpcNew.setFinishingMethod(destinationFinMeth);
		    
		    			// With budget usage 2, the old PLPC's no-budget distribution points are
		    			// flagged 'I' and added to the new PLPC, so create inserts them under it.
		    			if (plpcOld.getBudgetUsage() == 2){
		    				if (plpcOld.getAllPLPCDistribPointNoBudget() != null && plpcOld.getAllPLPCDistribPointNoBudget().size() > 0){
		    					plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<PLPCDistribPointNoBudget>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
		    					Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
		    					while (it2.hasNext()){
		    						PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget)it2.next();
		    						noBudget.setDbFlag('I');
		    						plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
		    					}
		    				}
		    			}
	
		    			pdProductListPerCustomer.create(trans, plpcNew);
		    			
		    			showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
		    } //endif
		    
			// For val 1 the submitted PLPC is stored as it stands, active from today until the ABS
			// maximum date.
			if(val == 1){		// *********** PLPC is updated directly with the new finishing Method  **************
		    			plpcNew.setDateActive(new Date(System.currentTimeMillis()));
		    			plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
		    			
		    			pdProductListPerCustomer.storeInfo(trans, plpcNew);
		    			showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
		    			
		    } // endif
		   
		    // check if departments or distribution points or wearer functions are selected
		    if(minDepID != -1 || maxDepID != -1 || minDipID != -1 || maxDipID != -1 || minFunctionID != -1 || maxFunctionID != -1){
		    	// in this case the old PLPC stays active
		    }else{
		    	// inactivate old PLPC
			    plpcOld.setDateInactive(new Date(System.currentTimeMillis()));
			    // Only when no range is given is the old PLPC ended today. With any department,
			    // point or function bound set, it stays active, because parts of the customer keep
			    // the old method.
			    pdProductListPerCustomer.storeInfo(trans, plpcOld);	
			    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
		    }
			    
		    if(val == 0 ){
		    	// Conversion lines that use the old PLPC as their source are repointed to the new
		    	// one. Only if there are none are the lines that use it as their destination
		    	// repointed.
		    	List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(trans, plpcOld.getID(), -1L, -1L, -1);
		    	if(!pclList.isEmpty()) {
			    		for(ProductConversionLine pcl : pclList) {
			    			pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
			    		}
			    }else{
			    		pclList = pdProductConversionLine.getProductLineToConvertTo(trans, -1L, plpcOld.getID(), -1L, -1);
			    		for(ProductConversionLine pcl : pclList) {
			    			pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
			    		}
			    }
		
			    if(!pclList.isEmpty()) {
				    for(ProductConversionLine pcl : pclList) {
				    	// no selection: update the existing lines, otherwise create new ones
				    	if(minDepID == -1 && maxDepID == -1  && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
				    		pdProductConversionLine.store(trans, pcl);
				    	}else {
				    		pcl.setID(-1);
				    		pdProductConversionLine.create(trans, pcl);
				    	}
				    } 
			    }
			    
			    // Conversions for this customer are searched with the product first as source and
			    // then as destination, and the finishing method in their FM rows is swapped. The
			    // count holds only the result of the last call.
			    int pcfmRecordCount = 0;
			    List<ProductConversion> pcList = pdProductConversion.getProductConversion(trans, plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), -1);
				for(ProductConversion pc : pcList) {
					pcfmRecordCount = pdProductConversionFM.updateFinishingMethodID(trans, pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());					
				}
			    
			    pcList = pdProductConversion.getProductConversion(trans, plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID());
				for(ProductConversion pc : pcList) {
					pcfmRecordCount = pdProductConversionFM.updateFinishingMethodID(trans, pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
				}
			    
				if(!pclList.isEmpty() || pcfmRecordCount > 0){
		    		showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
		    	}
		    	
		    } //END IF - ProductConversion
		    
		    // copy all prices to the new PLPC 
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
			// Rent and wash prices and discounts are copied from the old PLPC id to the new one.
			// These copies run for every val, not only when a new PLPC was created.
			pdCustomerRentPrice.copyCustomerRentPrice(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
			pdCustomerWashPrice.copyCustomerWashPrice(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
			pdCustomerRentDiscount.copyCustomerRentDiscount(trans, plpcOld.getID(), plpcNew.getID());
			showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
			pdCustomerWashDiscount.copyCustomerWashDiscount(trans, plpcOld.getID(), plpcNew.getID());
			
		    //********* Then convert all the product list per distribution point **************////////////////
		   	ArrayList dips = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, plpcOld.getCustomer().getID(), minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);

		   	// With no matching point the whole change is refused: the exception reaches the catch
		   	// below, which rolls back everything done so far.
		   	if(dips == null || dips.size() == 0)
		   		throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + plpcOld.getCustomer().getNumber());
		   	
			// Six progress units per point, one for each step below: PLPDs, delivery variations,
			// internet orders, unique items, work order lines, and the final soil-ticket step.
			proxyPL.setNoOfUnitsBar(dips.size() * 6);
			
			Iterator it = dips.iterator();
			while (it.hasNext()){
				DistributionPoint dip = (DistributionPoint)it.next();
				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());
				
				// Each changeFinishingMethod returns a list whose first entry is the number
				// converted and whose second is the number left unchanged. The unique-item call
				// adds a third entry.
				ArrayList r = pdProductListPerDistributionPoint.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, 
						plpcOld.getID(), plpcNew.getID(), reasonCodeID);
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
				
				r = pdDeliveryVariations.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				

				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();

				r = pdInternetOrder.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
								
				// Unique items also respect the wearer function range, which the other steps do
				// not take.
				r = pdUniqueItem.changeFinishingMethod(trans, dip.getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID, 
						minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				countUpdatedUI = ((Integer)r.get(2)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				proxyPL.incrementBar();

				r = pdWorkOrderLine.changeFinishingMethod(trans, dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), 
						plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
				
				countUpdated = ((Integer)r.get(0)).intValue();
				countNotUpdated =((Integer)r.get(1)).intValue();
				showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
				if (countNotUpdated > 0){
					showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
				}
				proxyPL.incrementBar();
				
				// Pool items are converted for a related customer chosen by the customer-related
				// code: 1 the customer itself, 2 its debtor, 3 its master account, 4 its common
				// customer, 5 its other customer. Any other value uses the customer's own id.
				Customer cust = pdCustomer.getCustomerRelatedInfo(trans, plpcOld.getCustomer().getID());
				if(cust != null) {
					long customerRelated_id = cust.getID();
					if(cust.getCustomerRelated() == 1) {
						customerRelated_id = cust.getID();
					} else if(cust.getCustomerRelated() == 2){
						customerRelated_id = cust.getDebtor().getID();
					} else if(cust.getCustomerRelated() == 3){
						customerRelated_id = cust.getMasterAccount().getID();
					}else if(cust.getCustomerRelated() == 4){
						customerRelated_id = cust.getCommonCustomer().getID();
					}else if(cust.getCustomerRelated() == 5){	
						customerRelated_id = cust.getOtherCustomer().getID();
					}
									
					// The count is reported only when pool items were actually changed.
					int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(trans, dip.getID(), plpcOld.getProduct().getID(), 
							plpcOld.getSizeDefinition().getID(), sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
					
					if(countUpdatedUIPool > 0){
						showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
					}
				}
					
				if (minDepID != -1 || maxDepID != -1 || minDipID != -1 || maxDipID != -1){
					// department or distribution point selected: soil ticket lines stay unchanged
				} else {
				
					// no department or distribution point selected: convert the soil ticket lines too
					r = pdSoilTicketLine.changeFinishingMethod(trans, plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), 
							plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);				
					
					countUpdated = ((Integer)r.get(0)).intValue();
					countNotUpdated =((Integer)r.get(1)).intValue();
					showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
					if (countNotUpdated > 0){
						showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
					}	
				}
				proxyPL.incrementBar();
			}
			
		    // One commit covers the new PLPC, the conversions and every point, so a
		    // ServerArchipelException at any step undoes the whole change.
		    trans.commit();
		   	
    	} catch (ServerArchipelException ex) {
    		if (trans != null) {
	    		trans.rollback();
    		}
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		// Closing the log and ending the progress process each have their own try, so a
    		// failure in one still lets the other run and the transaction be released.
    		try {
    			if (processingLog != null)
    				processingLog.end();
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}  
    		try {
	    		if (proxyPL != null)
	    			proxyPL.endProcess(getSession());
    		} catch (Exception ex) {
    			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}    			
    		TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Connects a PLPC's emblem template to, or disconnects it from, the matching wearer
	 * inventories within a department range and optional wearer function. It can also add or
	 * remove the missing-emblem flag on their items, listing work orders still open for each
	 * inventory, and logs everything to a process log.
	 */
	public void connectTemplateMethod(CallbackObject pl, String dialogCode,
			ProductListPerCustomer plpc, WearerFunction wf,
			boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem,
			boolean bRemoveFlagForMisingEmblem, Department min_Dep,
			Department max_Dep, boolean connectYN) throws ServerArchipelException {

		Transaction trans = null;
		String folder = null;
		ScheduledProcessLogFile processingLog = null;
		ProxyCallbackProgressListener proxyPL = null;
		try {
			ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL = new ProxyCallbackProgressListener(pl);
			int settingLogDestination = ScheduledProcessLogFile
					.getSettingLogDestination(getSession()
							.getCurrentBusinessUnit().getPlant());
			long absLogProcessJobID = -1L;
			AbsLogProcessJob absLogProcessJob = null;
			// As in changeFinishingMethod, a log job is created only for a set, non-file log
			// destination.
			if ((settingLogDestination > -1) && (settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE)) {
				absLogProcessJob = AppServer.getInstance()
						.createAbsLogProcessJobObject(dialogCode,
								getSession().getCurrentBusinessUnit()
										.getPlant().getID(),
								getSession().getWorkstation().getID(),
								getSession().getSysUserProfile().getID());

				absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob
						.getID() : -1L;
			}

			String logMask = "";
			// lock on the class: lastLogMask is reassigned below and shared with createLogFile
			synchronized (ContractMgr.class) {
				Calendar cal = Calendar.getInstance();
				// advance minute by minute until the mask differs from the last one used
				for (logMask = sdf.format(cal.getTime()); logMask
						.equals(lastLogMask); logMask = sdf.format(cal.getTime())) {
					cal.add(Calendar.MINUTE, 1);
				}
				lastLogMask = logMask;
				// Logs go to the Processes subfolder of the configured log folder, or to a folder
				// named Processes when none is configured.
				if (ABSFolders.getInstance().getLogFolder().length() > 0)
					folder = ABSFolders.getInstance().getLogFolder()
							+ File.separatorChar + "Processes";
				else
					folder = "Processes";
			}

			// The log name tells whether templates were connected or disconnected.
			if (connectYN)
				processingLog = new ScheduledProcessLogFile(
						"ConnectTemplateToWearer", logMask, absLogProcessJobID,
						settingLogDestination, folder);
			else
				processingLog = new ScheduledProcessLogFile(
						"DisconnectTemplateFromWearer", logMask,
						absLogProcessJobID, settingLogDestination, folder);

			proxyPL.startProcess();

			// These header lines are padded to 35 characters, and they record the customer,
			// product, size, finishing method and the department range.
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblCustomer_Text"), 35, ' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(plpc
									.getCustomer().getNumber()),
									12, ' ')
							+ " "
							+ plpc.getCustomer().getName());
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC
									.getString("lblProduct_Text2"),
							35, ' ')
							+ ": "
							+ ABSUtil.rightPad(plpc.getProduct()
									.getCode(), 12, ' ')
							+ " "
							+ plpc.getProduct().getDescription(
									getSession().getCurrentLanguage()));

			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblSizeDefinition_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(plpc
									.getSizeDefinition().getCode(),
									12, ' ')
							+ " "
							+ plpc.getSizeDefinition().getDescription(
									getSession().getCurrentLanguage()));
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblFinishingMethod_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(plpc
									.getFinishingMethod().getCode(), 12, ' ')
							+ " "
							+ plpc.getFinishingMethod().getDescription(
									getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, "");
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblFromDepartment_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(min_Dep
									.getNumber()), 12, ' ')
							+ " "
							+ min_Dep.getDescription());
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblToDepartment_Text"), 35, ' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(max_Dep
									.getNumber()), 12, ' ')
							+ " "
							+ max_Dep.getDescription());
			String swearerfunction = ABSUtil.rightPad(resPLPC
					.getString("msgWearerFunction"), 35, ' ')
					+ ": ";

			// Without a function the line reads "all wearer functions", and wfID stays -1 below so
			// no function filter is applied.
			if (wf == null)
				swearerfunction = swearerfunction
						+ resPLPC
								.getString("rbAllWearerFunction");
			else {
				swearerfunction = swearerfunction
						+ " "
						+ ABSUtil.rightPad(wf.getCode(), 12, ' ')
						+ " " + wf.getDescription();
			}
			showMessage(proxyPL, processingLog, swearerfunction);

			// When connecting, the overwrite and add-flag choices are logged; when disconnecting,
			// only the remove-flag choice is.
			if (connectYN) {
				if (bOverwriteExisting)
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbOverwriteExistingEmblem"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgYes"));
				else {
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbOverwriteExistingEmblem"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgNo"));
				}

				if (bAddFlagForMisingEmblem)
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbAddFlagforMissingEmblems"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgYes"));
				else
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbAddFlagforMissingEmblems"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgNo"));
			} else if (bRemoveFlagForMisingEmblem) {
				showMessage(
						proxyPL,
						processingLog,
						ABSUtil.rightPad(resPLPC
								.getString("cbRemoveFlagforMissingEmblems"),
								35, ' ')
								+ ": "
								+ resPLPC.getString("msgYes"));
			} else
				showMessage(
						proxyPL,
						processingLog,
						ABSUtil.rightPad(resPLPC
								.getString("cbRemoveFlagforMissingEmblems"),
								35, ' ')
								+ ": "
								+ resPLPC.getString("msgNo"));

			showMessage(proxyPL, processingLog, "   ");
			showMessage(proxyPL, processingLog, "   ");

			Flag flagMissingEmblem = null;
			// The missing-emblem flag is auto flag 11 for the session's plant, or for -1 when the
			// session, business unit or plant is missing. It is needed only when flags are added
			// or removed.
			if ((bAddFlagForMisingEmblem) || (bRemoveFlagForMisingEmblem)) {
				flagMissingEmblem = AppServer
						.getInstance().getAutoFlag(
								trans,
								11,
								(getSession() != null)
										&& (getSession()
												.getCurrentBusinessUnit() != null)
										&& (getSession()
												.getCurrentBusinessUnit()
												.getPlant() != null) ? getSession()
										.getCurrentBusinessUnit().getPlant()
										.getID() : -1L);

				if (flagMissingEmblem == null) {
					// proxyPL is passed as null, so this error goes only to the log; the progress
					// window receives it through the exception instead.
					showErrorMessage(
							null,
							processingLog,
							resPLPC.getString("msgMissingFlagEmblem"));
					throw new ServerArchipelException(
							resPLPC.getString("msgMissingFlagEmblem"));
				}

			}

			long wfID = -1L;
			if (wf != null) {
				wfID = wf.getID();
			}

			long sizeID = -1L;
			// A "*" PLPC matches inventories of every size (-1); otherwise only its own size.
			if (!plpc.getSizeDefinition().getCode().equals("*")) {
				sizeID = plpc.getSizeDefinition().getID();
			}
			ArrayList winvForEmblem = pdWearerInventory
					.getAllWearerInventoriesForUpdateEmblem(trans,
							plpc.getCustomer().getID(), plpc.getProduct()
									.getID(), sizeID, plpc
									.getFinishingMethod().getID(), wfID,
							bOverwriteExisting, min_Dep.getNumber(), max_Dep
									.getNumber(), connectYN);

			// Finding no inventory for the filters ends the job with an error, before any change
			// is made.
			if ((winvForEmblem == null) || (winvForEmblem.size() == 0)) {

				String msg = resPLPC.getString("msgNoWearerInvForEmployee")
						+ " " + plpc.getCustomer().getNumber();
				showErrorMessage(null, processingLog, msg);
				throw new ServerArchipelException(msg);
			}

			proxyPL.setNoOfUnitsBar(winvForEmblem.size());

			Iterator it = winvForEmblem.iterator();
			long lastWearerID = -1L;
			while (it.hasNext()) {
				proxyPL.incrementBar();
				WearerInventory winv = (WearerInventory) it.next();

				// A wearer header is printed each time the wearer differs from the previous
				// inventory, so an input grouped by wearer gives one header per wearer.
				if (lastWearerID != winv.getWearerEmployment().getWearer()
						.getID()) {
					showMessage(
							proxyPL,
							processingLog,
							resPLPC.getString("msgWearer")
									+ " "
									+ winv.getWearerEmployment().getWearer()
											.getWearerNumber()
									+ " "
									+ winv.getWearerEmployment()
											.getWearer().getFullName());
					lastWearerID = winv.getWearerEmployment().getWearer()
							.getID();
				}
				long emblemTemplateID;
				// Connecting writes the PLPC's emblem template id; disconnecting passes -999 to
				// updateEmblem instead.
				if (connectYN)
					emblemTemplateID = plpc.getEmblemTemplate().getID();
				else {
					emblemTemplateID = -999L;
				}

				String sizeCode = plpc.getSizeDefinition().getCode();
				// For a "*" PLPC the log names the inventory's own size.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					sizeCode = winv.getSizeDefinition().getCode();
				}
				String productSizeFm = resPLPC
						.getString("lblProduct_Text2")
						+ ": "
						+ plpc.getProduct().getCode()
						+ ", "
						+ resPLPC.getString("lblSizeDefinition_Text")
						+ ": "
						+ sizeCode
						+ ", "
						+ resPLPC.getString("lblFinishingMethod_Text")
						+ ": " + plpc.getFinishingMethod().getCode();
				if (pdWearerInventory.updateEmblem(trans, winv.getID(),
						emblemTemplateID)) {
					showMessage(proxyPL, processingLog, "   "
							+ resPLPC.getString("msgWearerInvForEmployee")
							+ " "
							+ winv.getWearerEmployment().getSequenceNumber()
							+ " " + productSizeFm + " "
							+ resPLPC.getString("msgUpdated"));
				} else {
					showErrorMessage(proxyPL, processingLog,
							resPLPC.getString("msgWearerInvForEmployee")
									+ " "
									+ winv.getWearerEmployment()
											.getSequenceNumber() + " "
									+ productSizeFm + " "
									+ resPLPC.getString("msgErrorUpdate"));
				}

				// The numbers of the not-completed work orders for this wearer employment and the
				// PLPC's product, size and finishing method are listed, each followed by "; ".
				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						trans, winv.getWearerEmployment().getID(), plpc
								.getProduct().getID(), plpc
								.getSizeDefinition().getID(), plpc
								.getFinishingMethod().getID());
				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				if (wolist != null) {
					for (Iterator<?> it1 = wolist.iterator(); it1.hasNext(); sb = sb
							.append(it1.next() + "; "))
						;
					workorder = sb.toString();
					if (!workorder.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgWorkOrders") + " "
								+ workorder);
					}

				}

				if ((bAddFlagForMisingEmblem)
						|| (bRemoveFlagForMisingEmblem)) {
					// flagMissingEmblem cannot be null here, because the same condition threw
					// above when no flag was found. The items changed are returned as text and
					// logged only when the text is not empty.
					String uniqueitems = pdWearerInventory
							.getUniqueItemForUpdateEmblem(trans, winv.getID(),
									flagMissingEmblem.getID(), connectYN);
					if (!uniqueitems.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgUniqueItems") + " "
								+ uniqueitems);
					}
					String nonuniqueitems = pdWearerInventory
							.getNonUniqueItemForUpdateEmblem(trans, winv
									.getID(), flagMissingEmblem.getID(),
									connectYN);
					if (!nonuniqueitems.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgNonUniqueItems") + " "
								+ nonuniqueitems);
					}
				}
			}

			trans.commit();

			showMessage(proxyPL, processingLog, "  ");
			showMessage(proxyPL, processingLog, "  ");
		} catch (ServerArchipelException ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);

			return;
		} finally {
			// The progress process is ended before the log is closed, the reverse of the order in
			// changeFinishingMethod.
			try {
				if (proxyPL != null)
					proxyPL.endProcess(getSession());
			} catch (Exception ex) {
				ExceptionHandlerServer
						.handleWithLogOnly(ex, "");
			}

			try {
				if (processingLog != null)
					processingLog.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Error_closing_log"));
			}

			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories) {

		// A null or empty list returns false without borrowing a transaction.
		if ((wearerInvetories != null) && (wearerInvetories.size() != 0)) {
			Transaction trans = null;
			boolean b = false;
			try {
				trans = TransactionManager.getInstance().getTransaction(
						getSession());

				DTOWearerProduct wi = null;

				ArrayList data = null;
				// The loop stops at the first entry with open work orders, so b is true as soon as
				// one is found. Each DTO's own ID is passed where the four-argument overload
				// passes a wearer employment id.
				for (Iterator it = wearerInvetories.iterator(); (!b)
						&& (it.hasNext());) {
					wi = (DTOWearerProduct) it.next();

					data = pdWorkOrder.existsNotCompletedWorkOrders(trans, wi
							.getID(), wi.getProductId(), wi.getSizeId(),
							wi.getFinshingMethodId());

					b = (data != null) && (data.size() > 0);
				}

			} catch (Exception e) {
				// An exception is only logged; the method then returns whatever b held when it
				// happened.
				ExceptionHandlerServer
						.handleWithLogOnly(e, "");
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			return b;
		}

		return false;
	}

	/**
	 * static synchronized, so it locks ContractMgr.class, the same lock connectTemplateMethod
	 * takes around its mask code. The two never hand out the same mask at the same time.
	 */
	protected static synchronized File createLogFile(String fileName,
			String directoryName) {
		Calendar cal = Calendar.getInstance();
		String logMask = sdf.format(cal.getTime());
		// If the current minute's mask was already used, the time is moved forward one minute at a
		// time until the mask differs, and that mask is then recorded.
		while (logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
		lastLogMask = logMask;

		// For example, "CopyProductListPerCustomer" becomes that name, an underscore, the mask and
		// ".log".
		fileName = fileName + "_" + logMask + ".log";

		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar
					+ directoryName;
		} else {
			folder = directoryName;
		}

		// The folder is created if needed; the File is only returned, and the caller opens it.
		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Writes the message to the progress window and, when a writer is given, to that log file.
	 * proxyPL is used without a null check, and a write failure is only logged.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw, String message) {
		proxyPL.setMessage(message);

		if (fw != null)
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	/**
	 * The log-file variant writes at level 1; the error variant below uses level 3.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);

		if (logFile != null)
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw, String message) {
		proxyPL.setErrorMessage(message);

		if (fw != null)
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logFile, String message) {
		// Unlike the FileWriter variant, this one accepts a null listener, which
		// connectTemplateMethod relies on to write errors only to the log.
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (logFile != null)
			try {
				logFile.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	protected void addToLog(FileWriter fw, String message) throws IOException {
		// Each line ends with CR LF.
		fw.write(message + "\r\n");
	}

	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek) throws ServerArchipelException {

		// Defaults customerId to -1, which accepts the first date found without a customer check.
		return getNextDeliveryDateForRouteStop(ldate, routeStopID, dayOfWeek,
				-1L);
	}

	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek, long customerId) throws ServerArchipelException {

		java.sql.Date date = ABSUtil.fromLongToDate(ldate);

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			new DeliverySchemeProcedures();
			ArrayList deliverySchemes = pdDeliveryScheme
					.getDeliverySchemesPerRouteStop(trans, routeStopID);

			// The search starts at the next day after ldate that falls on dayOfWeek.
			java.sql.Date startDate = ABSUtil.getNextDayAfterDate(date,
					dayOfWeek);

			if ((deliverySchemes != null) && (deliverySchemes.size() > 0)) {
				long deliveryDate;

				java.sql.Date currentDate = new java.sql.Date(System
						.currentTimeMillis());

				// The weeks are searched for two years at most, as the next delivery date
				// searches of DeliverySchemeProcedures; without a date in them the result is 0,
				// no date.
				for (int weeks = 0; weeks < 105; weeks++) {
					for (Iterator it = deliverySchemes.iterator(); it
							.hasNext();) {
						DeliveryScheme ds = (DeliveryScheme) it.next();

						int year = ABSUtil.getYearNumberOfWeek(startDate);
						int week = ABSUtil.getWeekNumber(startDate);

						// In each week every scheme of the route stop is tried. A date is accepted
						// only if the scheme delivers that week, the day is not before today, and
						// either no customer was given (-1) or the customer is delivered on it.
						if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week,
								ds.getFrequency(), ds.getOffsetWeek())) {

							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.WEEK_OF_YEAR, week);
							cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
							if (ABSUtil.compareSQLDates(cal.getTime(),
									currentDate) >= 0) {
								deliveryDate = ABSUtil.fromDateToLong(new java.sql.Date(
										cal.getTime().getTime()));

								if (customerId == -1L) {
									return deliveryDate;
								}

								// A customer id of 0 or below other than -1 never accepts a date,
								// so the search runs through every week and ends in 0.
								if ((customerId > 0L)
										&& (customerService
												.isCustomerDeliveredOnDate(trans,
														customerId, deliveryDate) == true)) {
									return deliveryDate;
								}
							}
						}
					}

					// Each pass of the outer loop moves the start date on by one week, after all
					// schemes have been tested against the same week.
					startDate = ABSUtil.getDatePlusWeeks(startDate, 1);
				}
				return 0L;
			}

			// A route stop without delivery schemes gets the start date itself.
			return ABSUtil.fromDateToLong(startDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getNextDeliveryDateWithRouteStop(long ldate, long customerID,
			long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			// contractService finds the date from the converted start date, and the result is
			// turned back into a long.
			return ABSUtil.fromDateToLong(contractService
					.getNextDeliveryDateWithRouteStop(trans, date, customerID,
							departmentID, typeOfMerchandise,
							checkNonBusinessDays, deliveryPointID));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getNextDeliveryDateAndRouteWithRouteStop(long ldate,
			long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			// Returns the service's list with the next delivery date and the route for the same
			// inputs.
			return contractService.getNextDeliveryDateAndRouteWithRouteStop(
					trans, date, customerID, departmentID, typeOfMerchandise,
					checkNonBusinessDays, deliveryPointID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID,
			int typeOfMerchandise, boolean checkNonBusinessDays,
			long wearerID, long plpcID) throws ServerArchipelException {
		// Defaults useCustomerPlantWhenNoPlpc to false.
		return getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID,
				typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID,
				false);
	}

  
  
  
  
  public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      return this.contractService.getNextDeliveryDateWithRouteStopFromWearer(trans, ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
      
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  public   DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)throws ServerArchipelException{
    Date startDate = ABSUtil.fromLongToDate(startDateL);
    Transaction trans = null;
    DTORouteDeliveryDateInfo dto = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      // Finds the next delivery date and route stop from the given processing plant.
      dto = this.contractService.getNextDeliveryDateAndRouteStop(trans, startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    return dto;
  }

  
  
  
  
  public boolean isProductChargeWashOnlyForCog(long ldeliveryDate, long customerID, long productID, long sizeID, long fmID)throws ServerArchipelException {
    java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // Whether the product is charged for washes only on COG, for the customer's PLPC on the
      // delivery date.
      return this.pdProductListPerCustomer.isProductChargeWashOnlyForCog(trans, deliveryDate, customerID, productID, sizeID, fmID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  
  
  public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // Copies the general price list's products into PLPCs of the customer from the converted
      // start date.
      this.pdProductListPerCustomer.copyPLPCFromPriceList(trans, customerID, generalPriceListID, ABSUtil.fromLongToDate(startDate));
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  
  /**
   * Each price type has its own price table. A type outside 1 to 7, 9 and 10 falls out of the
   * switch, and the method returns null.
   */
  public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist, SelectionCriteria sc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // each price type has its own price table
      switch(generalpricelist.getPriceType()) {
        case 1:
          return this.pdGeneralWashPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 2:
          return this.pdGeneralRentPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 3:
          return this.pdGeneralReplacementPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 4:
          return this.pdGeneralSalesPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 5:
          return this.pdGeneralWeightPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 6:
          return this.pdGeneralRepairPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 7:
          return this.pdGeneralEmblemPrice.loadAll(trans, generalpricelist.getID(), sc);
        case 9:
          return this.pdGeneralInsurancePrice.loadAll(trans, generalpricelist.getID(), sc);
        case 10:
          return this.pdGeneralSpecialChargePrice.loadAll(trans, generalpricelist.getID(), sc);
      }
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    return null;
  }

  
  public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // A new InheritPriceListFromMAInterface for this session does the work, with the add, update
      // and delete switches and the old and new price lists per customer.
      new InheritPriceListFromMAInterface(getSession()).inheritPriceListMA(trans, add, update, delete, pl, plpcOld, plpc);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
    // Residual value schemes per PLPC and reason code are created, stored and loaded without a
    // borrowed transaction; only the list, delete and lookup below use one.
    return pdResValSchemePerPLPCReasonCode.create(obj);
  }

  
  public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode obj) throws ServerArchipelException {
    pdResValSchemePerPLPCReasonCode.store(obj);
  }

  
  public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
    ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
    obj.setID(id);
    pdResValSchemePerPLPCReasonCode.load(obj);
    return obj;
  }

  
  public ArrayList loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return pdResValSchemePerPLPCReasonCode.loadAll(trans, plpcID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      pdResValSchemePerPLPCReasonCode.remove(trans, id);
      trans.commit();
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // Returns the residual value scheme for the PLPC and reason code.
      return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpcID, reasonCodeID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public boolean isWashCOGPriceDefined() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // The COG price queries each use a fresh PricesPDHelper and release the transaction only
      // when one was obtained.
      return getPdPrices().isWashCOGPriceDefined(trans);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  
  
  
  public ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllProductsWithCOGPrice(trans);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  
  public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllSizesWithCOGPrice(trans, productID);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return getPdPrices().getAllFinMethodsWithCOGPrice(trans, productID, sizeDefID);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  
  
  
  public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes, boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      // All filters are passed through unchanged, including the merchandise types, billing methods
      // and the choice to replace "*" with real sizes.
      return pdProductListPerCustomer.getAllProductListPerCustomer(trans, customerID, businessUnitID, invoiceBusinessUnitID, internalProcessingBUID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, replaceSizeStartWithRealSizes, loadProcessingBU, useCogAllowedOnlyPLPCExt);
    } finally {
      if (trans != null)
        TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  private boolean hasModuleContactManager() {
    boolean useModuleContactManager = false;
    try {
      // Any failure to read the module list is logged and treated as the module being absent.
      useModuleContactManager = AppServer.getInstance().hasModule("CONTACTMANAGER");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return false;
    }
    return useModuleContactManager;
  }

  
  
  
  /**
   * Creates a ready-to-use PLPC for the customer and product, size and finishing method from today
   * with fixed defaults. It also makes sure the product group and activity are linked to the
   * customer, and may log a soil-count contact. Everything commits in one transaction.
   */
  public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
    Date date = new Date(System.currentTimeMillis());
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      Customer customer = new Customer(customerID);
      this.pdCustomer.loadInfo(trans, customer);
      Product product = new Product(productID);
      this.pdProduct.loadInfo(trans, product);
      this.pdProductGroup.loadInfo(trans, product.getProductGroup());
      
      ProductListPerCustomer plpc = new ProductListPerCustomer();
      plpc.setCustomer(customer);
      plpc.setProduct(product);
      SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
      this.pdSizeDefinition.loadInfo(trans, sizeDefinition);
      plpc.setSizeDefinition(sizeDefinition);
      FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
      this.pdFinishingMethod.loadInfo(trans, finishingMethod);
      plpc.setFinishingMethod(finishingMethod);
      plpc.setDateActive(date);
      plpc.setDateInactive(ABSUtil.getABSMaxDate());
      plpc.setCodeUniquely(true);
      plpc.setBillingMethod(4);
      // Delayed even exchange follows the customer's return-garments setting, and customer-related
      // is set when the customer's related code is not 0.
      plpc.setDelayedEvenExchange(customer.getReturnGarments());
      plpc.setCustomerRelated(customer.getCustomerRelated() != 0);
      // A default residual value scheme for the customer's market segment and product group is
      // attached only when one exists (id above 0).
      long rvsID = this.pdDefResidualValueScheme.getDefaultResidualValueID(trans, customer.getMarketSegment().getID(), product.getProductGroup().getID());
      if (rvsID > 0)
        plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
      plpc.setOnSiteInventoryCount(false);
      plpc.setPercentageAfterDepreciation(0);
      plpc.setSoilCountMethod(0);
      plpc.setInventoryBillingType(1);
      plpc.setReturnStockAllowed(false);
      plpc.setChargeWashesOnlyForCOG(3);
      this.pdProductListPerCustomer.create(trans, plpc);
      
      // make sure the product group and the activity are linked to the customer
      ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
      pgpc.setCustomer(customer);
      pgpc.setProductGroup(product.getProductGroup());
      try {
        // NoDataFoundException from loadInfo means the group is not yet linked, so an active link
        // is created; any other result leaves the existing link as it is.
        this.pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);
      } catch (NoDataFoundException ndfe) {
        pgpc.setActive(true);
        this.pdProductGroupPerCustomer.create(trans, pgpc);
      }
      
      CustomerActivities ca = new CustomerActivities();
      ca.setCustomer(customer);
      ca.setActivity(product.getProductGroup().getActivity());
      ca.setProcessBusinessUnit(this.getSession().getCurrentBusinessUnit());
      try {
        this.pdCustomerActivities.loadInfo(trans, ca);
      } catch (NoDataFoundException ndfe) {
        // A new customer activity needs the business-unit activity for the product group's
        // activity and the current business unit; without it the whole PLPC creation fails. The
        // invoice business unit comes from that record.
        BusinessUnitActivities bua = this.pdBusinessUnitActivities.loadBUA(trans, product.getProductGroup().getActivity().getID(), this.getSession().getCurrentBusinessUnit().getID());
        if (bua == null)
          throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
        ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
        ca.setCutOffDate(null);
        ca.setFinalInvoiceCreated(false);
        this.pdCustomerActivities.create(trans, ca);
      }
      
      // The PLPC is reloaded after all the links exist, so the returned object holds the stored
      // values.
      this.pdProductListPerCustomer.load(trans, plpc);
      if (hasModuleContactManager()) {
        BusinessUnit businessUnit = new BusinessUnit(this.getSession().getCurrentBusinessUnit().getID());
        this.pdBusinessUnit.loadInfo(trans, businessUnit);
        // A soil-count contact is created only when the contact manager module is present and the
        // business unit's createContactCOG setting is 2 or 3.
        if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3)
          this.billingService.createContactForSoilCount(trans, businessUnit, plpc.getCustomer(), date, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);
      }
      trans.commit();
      return plpc;
    } catch (Exception ex) {
      // The handler runs before the rollback; if it returns, null is returned.
      ExceptionHandlerServer.handle(ex);
      if (trans != null)
        trans.rollback();
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
    return null;
  }

  
  
  public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID) throws ServerArchipelException {
    // Defaults to all ordering methods, not only norm stock.
    return getStandardDeliveryMinInfoForWeb(id, languageID, false);
  }

  
  public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID, boolean onlyForNormStock) throws ServerArchipelException {
    Transaction trans = null;
    try {
      try {
        trans = TransactionManager.getInstance().getTransaction(this.getSession());
        Date cDate = new Date(System.currentTimeMillis());
        // The standard delivery and its lines active today are loaded, with descriptions in the
        // given language.
        StandardDelivery standardDelivery = (StandardDelivery) this.pdStandardDelivery.getStandardDeliveryMinInfoForWeb(trans, id);
        standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(trans, id, false, cDate, languageID, -1L, false, false, true));
        if (standardDelivery.getAllStandardDeliveryHistories() != null) {
          Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
          StandardDeliveryLine sdl = null;
          ProductListPerCustomer plpc = null;
          while (it.hasNext()) {
            sdl = (StandardDeliveryLine) it.next();
            // With onlyForNormStock, lines whose PLPD ordering method is not 1 are removed.
            if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
              it.remove();
              continue;
            }
            
            // show the customer's own code and description where the customer has them
            if (sdl.getProductListPerCustomerID() > 0) {
              // The PLPC is taken from the id stored on the line when there is one, otherwise it
              // is looked up by today's date and the line's customer, product, size and finishing
              // method.
              plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
              this.pdProductListPerCustomer.loadInfo(trans, plpc);
            } else {
              plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, cDate,
                  standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),
                  sdl.getProductListPerDistrPoint().getProduct().getID(),
                  sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                  sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
            }
            if (plpc != null) {
              if (plpc.getCustomCode() != null) {
                // A customer code replaces the product code on the line's product, and a customer
                // description replaces all its descriptions with one 'X' description in the given
                // language.
                sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
              }
              if (plpc.getCustomDescription() != null) {
                sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
                sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(languageID), plpc.getCustomDescription()));
              }
            }
          }
          if (onlyForNormStock) {
            // keep one line per product list per distribution point
            ArrayList allLines = standardDelivery.getAllStandardDeliveryHistories();
            if (allLines == null)
              allLines = new ArrayList();
            ArrayList newLines = new ArrayList();
            // Only the first line per PLPD id is kept. For example, lines with PLPD ids 7, 7 and 9
            // leave the first 7 and the 9; an empty result is stored as null.
            it = allLines.iterator();
            while (it.hasNext()) {
              sdl = (StandardDeliveryLine) it.next();
              if (newLines.contains(sdl.getProductListPerDistrPoint().getID()))
                it.remove();
              else {
                newLines.add(sdl.getProductListPerDistrPoint().getID());
              }
            }
            if (allLines.size() == 0)
              allLines = null;
            standardDelivery.setAllStandardDeliveryHistories(allLines);
          }
        }
        return standardDelivery;
      } catch (Exception ex) {
        // Errors go to the handler, and null is returned if it returns; the outer finally releases
        // the transaction either way.
        ExceptionHandlerServer.handle(ex);
      }
      return null;
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(this.getSession());
      // Tells whether the customer's PLPCs are coded uniquely.
      return this.pdProductListPerCustomer.isPLPCUniqueCoded(trans, custID);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  
  public PersistentObject getDeliveryStandard(long distrPoint_ID, byte sequence) throws ServerArchipelException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(getSession());
      return this.pdStandardDelivery.getDeliveryStandard(trans, distrPoint_ID, sequence);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

	public ArrayList loadAllContractCustomers(long customerID)throws ServerArchipelException{
		// The one-argument form loads the links without a borrowed transaction; the next one adds
		// the active-only choice.
		return this.pdCustomerContracts.loadAll(customerID);
	}

	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdCustomerContracts.loadAll(trans,customerID, onlyShowActive);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public java.util.ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID,long linkedToCustID)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// Returns null after the handler when the search fails.
			return this.pdCustomerContracts.loadAllAvailableContracts(trans, sc, select, containsValue, custID,linkedToCustID);
		}
		catch (Exception e){
			 ExceptionHandlerServer.handle(e);
			 return null;
		 }
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void storeAllContractCustomer(long customerID,ArrayList contracts) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// Stores the customer's list of contract links in one committed transaction.
			this.pdCustomerContracts.storeContractCustomer(trans,customerID,contracts);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void putEndDateOnCustPriceLists (ContractCustomer contractCust,boolean putEndDate) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// putEndDate decides whether the customer's price lists get an end date; on failure
			// the work is rolled back and the handler is called.
			this.pdCustomerContracts.putEndDateOnCustPriceLists(trans, contractCust, putEndDate);
			trans.commit();
		}
		catch (Exception e){
			if (trans != null) trans.rollback();
			 ExceptionHandlerServer.handle(e);

		 }
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public java.util.ArrayList getAllContractsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdContract.getCollectionForSearchField(pl,trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllContractsForSearchFieldTable(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// A new table helper builds the search-field rows for each call.
			ContractTablePDHelper pdContractTableHelper = new ContractTablePDHelper();
			return pdContractTableHelper.dynamicGetCollectionForSearchField(pl,trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long addContract(PersistentObject obj) throws ServerArchipelException{
		// Contract create and load use the pd methods without a borrowed transaction.
		return this.pdContract.create((Contract)obj);
	}

	public PersistentObject getContract(long id) throws ServerArchipelException{
		Contract contract = new Contract();
		contract.setID(id);
		this.pdContract.load(contract);
		return contract;
	}

	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdGeneralPriceList.getCollectionForCombo_MAManagement(trans,sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public java.util.ArrayList getAllContractPriceLists(long generalPriceListID)throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdContractPriceList.getAllContractPriceLists(trans ,generalPriceListID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isProductDefinedInCustomerContract(long productID, long customerID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// Checks whether the product appears on the customer's contract price lists.
			return this.pdContractPriceList.isProductDefinedInCustomerContract(trans ,productID,customerID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(trans, customerID, productID, sizeDefinitionID, finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getContractAndBothPricelists(long id) throws ServerArchipelException{
		// -1 means no customer contract link, so the contract is loaded by its own id.
		return this.getContractAndBothPricelists(-1L,id);
	}

	public ArrayList getContractPriceLists(SelectionCriteria sc, long contractID )throws ServerArchipelException{
		Transaction trans = null;
		ArrayList priceLists=null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// A failure is only logged and ends in null; this method does not call the main
			// handler.
			priceLists = pdGeneralPriceList.loadBothPricelists(trans,sc,contractID);
		}catch(Exception ex){
			 ExceptionHandlerServer.handleWithLogOnly(ex, "");
			 priceLists=null;
			 return priceLists;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return priceLists;
	}

	public PersistentObject getContractAndBothPricelists(long contractCustID,long contractID) throws ServerArchipelException{
		Transaction trans = null;
	   	Contract contract =  new Contract();
	   	ContractCustomer contractC=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			 // A positive link id takes precedence: the contract id is read from the link, and if
			 // that fails the handler runs and null is returned.
			 if (contractCustID > 0){
				 contractC=new ContractCustomer();
				 contractC.setID(contractCustID);
				 try{
				 this.pdCustomerContracts.loadInfo(trans,contractC);
				 contractID=contractC.getContractID();
				 }catch(Exception e){
					 ExceptionHandlerServer.handle(e);
					 return null;
				 }
			 }
 			// The contract is built up step by step: info, details, both price lists, the address
 			// when set, employee data, amendments, and purchase orders.
 			contract.setID(contractID);
 			this.pdContract.loadInfo(trans,contract);
      		this.pdContract.loadDetails(trans,contract);
      		contract.setContractGeneralPricelist(this.pdGeneralPriceList.loadBothPricelists(trans, new SelectionCriteria(), contract.getID()));
      		if (contract.getAddress() != null)
      			this.pdAddress.load(trans, contract.getAddress());
      		this.pdContract.loadEmployeeData(trans, contract);

            SelectionCriteria sc = new SelectionCriteria();
           	// Amendments and purchase orders are each selected with the CONTRACT_ID condition on
           	// the contract's id.
           	sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
            contract.setContractAmendments(this.pdContractAmendment.getCollection(trans, sc));

            sc = new SelectionCriteria();
            sc.addCondition("code", 1, contract.getCode(), 9);
            //keep the customer contract that was loaded
            if(contractC!=null)
            	contract.setCustomerContractCache(contractC);
            sc = new SelectionCriteria();
            sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
            contract.setContractPurchaseOrderList(this.pdContractPurchaseOrder.getCollection(trans, sc));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return contract;
	}

	public ContractCustomer getActiveCustomerContract(long customerID, long lDate)throws ServerArchipelException{
		Transaction trans = null;
		Date dDate=ABSUtil.fromLongToDate(lDate);
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// The customer's contract link is chosen by the converted date.
			return this.pdCustomerContracts.getActiveContractCustomer(trans, customerID,dDate);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// An address with id -1 is new and is created; any other address is stored.
			if (contract.getAddress() != null){
				if (contract.getAddress().getID() == -1){
					this.pdAddress.create(trans, contract.getAddress());
				}else{
				this.pdAddress.store(trans, contract.getAddress());
			}
			}

			// A status with no id (0 or below) is resolved from its unique key before the contract
			// is stored.
			if((contract.getStatus() != null) && (contract.getStatus().getID()<=0))
				this.pdStatus.loadByUniqueIndex(trans, contract.getStatus());


			this.pdContract.store(trans, contract);

			//In case the contract was made Inactive (the termination date is different to the max date).
			if (ABSUtil.compareSQLDates(contract.getTerminationDate(),ABSUtil.getABSMaxDate()) != 0)
				this.pdContract.terminateContractReferences(trans,contract);

			// link the contract to its customer if not linked yet
			if (contract.getCustomer() != null){
				// A UniqueConstrainedException while linking is ignored, so a link that appears in
				// the meantime does not stop the save.
				try {
					SelectionCriteria sc = new SelectionCriteria();
		            sc.addCondition("contract", 1, Long.valueOf(contract.getID()), 9);
		            sc.addCondition("customerID", 1, Long.valueOf(contract.getCustomer().getID()), 9);
		            ArrayList list = this.pdCustomerContracts.getCollection(trans,sc);

		            if (list == null || list.size() <= 0){
		            	ContractCustomer cc = new ContractCustomer(contract.getID());
		            	cc.setContractID(contract.getID());
		            	cc.setCustomerID(contract.getCustomer().getID());
		            	cc.setCustomer(contract.getCustomer());
		            	cc.setCode(contract.getCode());
		            	cc.setDescription(contract.getDescription());
		            	cc.setStartDateCustomerContract(contract.getStartDate());
		            	cc.setEndDateCustomerContract(contract.getTerminationDate());
		            	cc.setDbFlag('I');
		            	this.pdCustomerContracts.create(trans,cc);
		            }
				}
				catch (UniqueConstrainedException e){}
			}

			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
 	   	 }

	/**
	 * Creates a contract with its price lists, amendments, purchase orders and customer link in
	 * one transaction. General price lists whose code is already taken are saved under a new code,
	 * and the renames are reported afterwards.
	 */
	public long addContractAndBothPricelists(PersistentObject obj) throws ServerArchipelException
	{
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");
		Contract contract=(Contract)obj;
		long id = 0;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			if (contract.getAddress() != null){
				// Only a new address (id -1) is created here; an existing address is not stored by
				// this method.
				if (contract.getAddress().getID() == -1)
					this.pdAddress.create(trans, contract.getAddress());
			}

			if((((Contract)obj).getStatus() != null) && (((Contract)obj).getStatus().getID()<=0))
				pdStatus.loadByUniqueIndex(trans, ((Contract)obj).getStatus());

			id = this.pdContract.create(trans,(Contract)obj);
			Iterator it;
			 ContractPriceList cpl;
			 GeneralPriceList gpl;
			String message="";
			 StringBuilder sb = new StringBuilder("");
			 if (id >0) {


				 it = ((Contract)obj).getContractGeneralPricelist().iterator();

				 while (it.hasNext()){
					boolean saved = false;
					gpl = (GeneralPriceList) it.next();
					cpl = gpl.getContractPriceList();

					// A contract price list not flagged 'V' gets a new general price list. On a
					// unique clash it retries with the highest numeric code for its price type,
					// until one saves or another error breaks the loop.
					if (cpl.getDbFlag()!='V')
					{
					String oldCode = gpl.getCode();
					while (!saved){
						try{
							this.pdGeneralPriceList.create(trans,gpl);
							saved=true;
						}catch(UniqueConstrainedException uce){
							gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(trans, gpl.getPriceType()));
						} catch(Exception e){
							if (trans != null) trans.rollback();
							 ExceptionHandlerServer.handle(e);
							 break;
						}
					}
					// Each renamed code adds a line of the old code, the "saved as" text and the
					// new code.
					if (!oldCode.equals(gpl.getCode()))
						sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " " + gpl.getCode() + "\n");
					}else
					{
						// A 'V' contract price list keeps its existing general price list, which
						// is stored as it is.
						this.pdGeneralPriceList.store(trans, gpl);
					}
					cpl.setGeneralPriceList(gpl);
					cpl.setContract((Contract)obj);
					this.pdContractPriceList.create(trans, cpl);
					// Each saved entry is removed from the contract's list, so the lists on the
					// object are emptied as they are written. The amendment and purchase-order
					// loops do the same.
					it.remove();
				 }

				 //contract amendments
				  it = ((Contract)obj).getContractAmendments().iterator();
				  ContractAmendment ca;
				  while (it.hasNext()){
					ca = (ContractAmendment)it.next();
					ca.setContract((Contract)obj);
					this.pdContractAmendment.create(trans,ca);
					it.remove();
				  }
				 //purchase orders
				  it = ((Contract)obj).getContractPurchaseOrderList().iterator();
				  ContractPurchaseOrder cpo;
				  while (it.hasNext()){
					  cpo = (ContractPurchaseOrder)it.next();
					  cpo.setContract((Contract)obj);
					  this.pdContractPurchaseOrder.create(trans, cpo);
					  it.remove();
				  }
			 }

				//if the contract has a customer that is not linked yet, then create
				//a link to that customer.

         if(contract.getCustomer()!=null){
        	 SelectionCriteria sc = new SelectionCriteria();
             sc.addCondition("contract", 1, Long.valueOf(contract.getID()), 9);
             sc.addCondition("customer", 1, Long.valueOf(contract.getCustomer().getID()), 9);

             ArrayList list = this.pdCustomerContracts.getCollection(trans,sc);

             // A link to the contract's customer is created only when none exists. It covers the
             // contract's start and end dates.
             if (list == null || list.size() <= 0){
            	 ContractCustomer cc = new ContractCustomer(contract.getID());
            	 cc.setContractID(contract.getID());
            	 cc.setCustomerID(contract.getCustomer().getID());
            	 cc.setCustomer(contract.getCustomer());
            	 cc.setCode(contract.getCode());
            	 cc.setDescription(contract.getDescription());
            	 cc.setStartDateCustomerContract(contract.getStartDate());
            	 cc.setEndDateCustomerContract(contract.getEndDate());
            	 cc.setDbFlag('I');
            	 this.pdCustomerContracts.create(trans,cc);
             }
         }

				message = String.valueOf(sb);
			trans.commit();
			// Thrown after the commit, so the caller gets PriceListCodeChangedException even
			// though everything is saved; its message lists the renamed codes.
			if (!message.equals("")) throw new PriceListCodeChangedException(message);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}

	public PersistentObject getContractAmendment(long id) throws ServerArchipelException{
		// Amendments are loaded, stored, created, removed and listed without a borrowed
		// transaction.
		ContractAmendment obj=new ContractAmendment(id);
		this.pdContractAmendment.load(obj);
		return obj;
	}

	public void updateContractAmendment(ContractAmendment obj) throws ServerArchipelException{
		this.pdContractAmendment.store(obj);
	}

	public long addContractAmendment(ContractAmendment obj)throws ServerArchipelException{
		return this.pdContractAmendment.create(obj);
	}

	public void deleteContractAmendment(long id) throws ServerArchipelException{
		this.pdContractAmendment.remove(id);
	}

	public ArrayList getAllContractAmendments(SelectionCriteria sc)throws ServerArchipelException{
		return this.pdContractAmendment.getCollection(sc);
	}

	public void updatePLPCContainer(PersistentObject obj){
		// Replaces the PLPC grid row with the given object.
		AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer", obj);
	}

	/*CONTRACTPRICELIST*/

	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID) throws ServerArchipelException{
		Transaction trans = null;
		try{
		trans = TransactionManager.getInstance().getTransaction(this.getSession());
		// Lists the general price lists of the price type that can be chosen for the contract.
		return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(trans,priceType,contractID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public  long addContractPriceList(ContractPriceList obj) throws ServerArchipelException{
		return this.pdContractPriceList.create(obj);
	}

	public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// The highest numeric code for the price type, as a String;
			// addGeneralAndContractPriceList uses it to retry after a code clash.
			return this.pdGeneralPriceList.getMaxNumericCodeForType(trans,priceType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void inactivateContractPriceList(ContractPriceList cpl,boolean putEndDateOnCustomerPriceList)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans= TransactionManager.getInstance().getTransaction(this.getSession());
			// Ends the contract price list on its end date, and optionally the customers' price
			// lists too. A ServerArchipelException is rolled back and rethrown.
			this.pdGeneralPriceList.inactivateContractPriceList(trans,cpl.getID(), cpl.getContract().getID(),cpl.getGeneralPriceList().getID(), cpl.getEndDate(),putEndDateOnCustomerPriceList);
			trans.commit();
		}catch (ServerArchipelException ex) {
			if (trans != null) trans.rollback();
			throw ex;
		 }
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		 }
	}

	public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException{
		Transaction trans = null;
		long id = -1;
		try{
			trans= TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = new GeneralPriceList(gplID);
			pdGeneralPriceList.loadInfo(trans, gpl);
			// A general price list with any usage other than 0 is set to usage 0 and stored before
			// it is linked to the contract.
			if (gpl.getUsage() !=0){
				gpl.setUsage(0);
				pdGeneralPriceList.store(trans, gpl);
			}
			id = pdContractPriceList.create(trans, cpl);
			trans.commit();
		}catch(ServerArchipelException ex){
			if (trans != null) trans.rollback();
			throw ex;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}

	public void updateGeneralAndContractPriceList(PersistentObject obj)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = (GeneralPriceList)obj;
			ContractPriceList cpl = gpl.getContractPriceList();
			pdGeneralPriceList.store(trans, gpl);
			if (cpl != null){
				cpl.setGeneralPriceList(gpl);
				// The old link is read before the new one is stored, so their start dates can be
				// compared. Only a changed start date updates the price lists per customer that
				// follow it.
				ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
				this.pdContractPriceList.load(trans, oldCpl, false);
				pdContractPriceList.store(trans, cpl);
				if (ABSUtil.compareSQLDates(oldCpl.getStartDate(),cpl.getStartDate()) !=0)
					pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(trans, gpl.getID(),cpl.getStartDate());
			}
			trans.commit();
		}
		finally  {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long addGeneralAndContractPriceList(PersistentObject obj)throws ServerArchipelException{
		Transaction trans = null;
		int currentSaveNr=0;
		boolean saved = false;
		long id = 0;

		 boolean hasMasterAccountManagementModule =false;
		 try {
				hasMasterAccountManagementModule = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
		 }

		// With the master account management module, up to 10 create attempts are made; without it
		// only 1.
		int saveMaxNR= (hasMasterAccountManagementModule? 10 : 1);

		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			GeneralPriceList gpl = (GeneralPriceList)obj;
			while (!saved)
		  	{
				try{
					id = this.pdGeneralPriceList.create(trans,gpl);
					saved = true;
				}
				catch (UniqueConstrainedException ex){
					// Each clash rolls back and, below the limit, takes a new code through
					// getMaxNumericCodeForType, which borrows its own transaction. With a limit of
					// 1 the first clash goes straight to the handler.
					currentSaveNr++;
		   			if (trans != null) trans.rollback();
					if (currentSaveNr != saveMaxNR){
						gpl.setCode(this.getMaxNumericCodeForType(gpl.getPriceType()));
					}
					else{
						 ExceptionHandlerServer.handle(ex);
						 break;
					 }
	 			}
	 			catch(Exception ex){
	 				if (trans != null) trans.rollback();
	 				ExceptionHandlerServer.handle(ex);
	 				break;
	 			}
	 		}
			// When no attempt saved, the method returns id unchanged (0, as nothing was created),
			// and the link below is not made.
			if ( !saved )
				return id;
			gpl.setID(id);
			ContractPriceList cpl = gpl.getContractPriceList();
			if ( cpl != null ){
				// The contract link is created and the customers' price lists are aligned with its
				// start date before the commit.
				cpl.setGeneralPriceList(gpl);
				this.pdContractPriceList.create(trans, cpl);
				this.pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(trans,gpl.getID(), cpl.getStartDate());
			}
			trans.commit();
			return gpl.getID();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

 	   /**
 	    * This is a general matchDeliveryScheme.
 	    * @param dScheme1
 	    * @param dScheme2
 	    */
 	   public boolean matchDeliveryScheme(DeliveryScheme dScheme1,DeliveryScheme dScheme2) throws ServerArchipelException
 	   {
 		   // Compares the two schemes through the scheme store, without a borrowed transaction.
 		   return pdDeliveryScheme.matchDeliveryScheme(dScheme1,dScheme2);
 	   }

  
  /**
   * Returns the status from the stops of the given distribution point and customer in the given year.
   * @param distributionPointID
   * @param customerIDOfDistribPoint
   * @param year
   * @param processingBusinessUnitID
   * @throws ServerArchipelException
   */
    public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
			// Reads the stop statuses for the point and customer in the year and processing
			// business unit; the next overload also considers stops without a point.
			return pdStop.getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint,year,  processingBusinessUnitID);
    	}finally{
 		   	TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    
    /**
     * Returns the status from the stops of the given distribution point and customer in the given year,
     * optionally also checking stops without a distribution point.
     * @param distributionPointID
     * @param customerIDOfDistribPoint
     * @param year
     * @param checkStopsWihtoutDistributionPoint
     * @param processingBusinessUnitID
     * @throws ServerArchipelException
     */
      public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException{
      	Transaction trans = null;
      	try {
      		trans = TransactionManager.getInstance().getTransaction(getSession());
      		return pdStop.getStatusFromStopsForDateField(trans, distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
 		   	} finally {
 		   		TransactionManager.getInstance().releaseTransaction(trans);
 		   	}
      }

  
    /**
     * Checks whether the customer has a stop on the given driving date.
     */
    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// True when the stop store returns a stop for the customer on the driving date;
    		// checkRouteStop is passed through.
    		Stop stopOnDate = pdStop.getStopForCustomerForDate(trans, customerID, ABSUtil.fromLongToDate(drivingDate), checkRouteStop);
    		if(stopOnDate == null)
    			return false;
    		return true;
 		   } finally {
 		   		TransactionManager.getInstance().releaseTransaction(trans);
 		   }
    }

    
	public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
	  	Transaction trans = null;
	  	try {
	  		trans = TransactionManager.getInstance().getTransaction(getSession());
	  		// Lists the price lists per contract customer matching the criteria.
	  		return pdPriceListPerCustomer.getPriceListsPerContractCustomer(trans, sc);  
	  	} finally {
	  		TransactionManager.getInstance().releaseTransaction(trans);
		}
 }

 
    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID,
  		  boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode,
				boolean nonGarments,boolean garments, boolean sales, boolean emblems, boolean residential,
  		  long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID,
  		  boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID,
  		  int createOrCopy, boolean customerSpecificPrices,boolean canCommit) throws ServerArchipelException {
	  	FileWriter logProcessing = null;
		ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
		ProxyCallbackProgressListener proxyPL = null;
		// A progress listener is made only when pl is given. The work itself is done by
		// ProductListPerCustomerAdditional inside this transaction.
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}

		Transaction trans = null;
		try {
  			if (proxyPL != null) {
  				proxyPL.startProcess();
  			}
  			trans = TransactionManager.getInstance().getTransaction(getSession());

  			// The log goes to a new file in the Processes folder, named from the shared mask.
  			logProcessing = new FileWriter(createLogFile("CopyProductListPerCustomer", "Processes"));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime") + ": "
  					+ new Timestamp(System.currentTimeMillis()));
  			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser") + ": "
  					+ getSession().getSysUserProfile().getName());

  			// No commit or rollback is made here. canCommit is handed to the helper with every
  			// filter and the create-or-copy mode.
  			new ProductListPerCustomerAdditional(getSession()).copyProductListPerCustomer(trans, proxyPL, logProcessing, fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode, 
  					nonGarments,garments, sales, emblems, residential, minCustomerNo, maxCustomerNo, onlyChain, chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID,
  					createOrCopy, customerSpecificPrices, canCommit);
  		} catch (Exception e) {
  			// Update our logging screen. 
  			if (proxyPL != null) {
  				String errStr = "Error: ";
  				// For a ServerArchipelException only the first line of the original message is
  				// shown; other exceptions show their message. The error is logged in both cases.
  				if (e instanceof ServerArchipelException) {
  					try {
	  					errStr = new BufferedReader(new StringReader(
	  						((ServerArchipelException)e).getOriginalMessage())).readLine();   				
  					} catch (IOException e1) {
  						// DO nothing. 
  					}
  				} else {
  					errStr = e.getMessage();
  				}
  				proxyPL.setErrorMessage("Error: " + errStr);
  			}
  			ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
  		} finally {
  			// The writer is closed first, then the transaction released, then the progress process
  			// ended, each only when present.
  			try {
  				if (logProcessing != null) {
  					logProcessing.close();
  				}
  			} catch (Exception ex) {
  				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
  			}
  			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
  			}
  			if (proxyPL != null) {
  				proxyPL.endProcess(getSession());
  			}
		}
	}

    /**
     * Creates the report parameters for the customer prices and returns their ID, or -1 on error.
     */
    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID
    								) throws ServerArchipelException {
	  	Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date forDate = ABSUtil.fromLongToDate(forDateLongValue);  
			proxyPL.startProcess();
			// The store builds the report parameters for the customer range and business unit on
			// the date and returns their id, which is returned after the commit.
			long reportParamID = pdProductListPerCustomer.createReportParamsForCustomerPrices(proxyPL, trans, forDate, minCustomerNumber, maxCustomerNumber, buID);
			trans.commit();
			return reportParamID;
		} catch (Exception e) {
	        // The handler runs before the rollback, and -1 is returned if it returns.
	        ExceptionHandlerServer.handle(e);
	        trans.rollback();
		} finally {
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
			if (proxyPL != null) {
  				proxyPL.endProcess(getSession());
  			}
		}
		
		return -1;
	}

	
  	
  
   /**
	* Checks if there is at least one work order for the purchase order headers in the arraylist
	* @param purchaseOrderHeaders
	* @throws ServerArchipelException
    */
    public boolean existsWOsForPurchaseOrderHeaders(java.util.ArrayList purchaseOrderHeaders) throws ServerArchipelException{
   	 Transaction trans = null;
   	 try {
   		 trans = TransactionManager.getInstance().getTransaction(getSession());
		 // True when at least one work order exists for the given purchase order headers.
		 return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(trans, purchaseOrderHeaders);
	  } finally {
		  TransactionManager.getInstance().releaseTransaction(trans);
	  }
   }

	
 

  /**
   * Checks whether the customer has any contract defined.
   * @param customerID
   * @throws ServerArchipelException 
  **/
   public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException{
	     Transaction trans = null;			
		 try{
			 trans = TransactionManager.getInstance().getTransaction(getSession());
			 // Returns false when the check fails and the handler returns.
			 return pdCustomerContracts.hasCustomerDefinedAnyContract(trans, customerID);
		 } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);

		 } finally {
		   	   TransactionManager.getInstance().releaseTransaction(trans);
		 }
		  return false;
   }

   
  public boolean getAllActivePriceLists(Customer customer, int priceType, long date, boolean price) throws ServerArchipelException {
  	 Transaction trans = null;			
	 try{
		 trans = TransactionManager.getInstance().getTransaction(getSession());
		 // True when at least one active price list of the type exists for the customer on the
		 // date. The price flag is passed through, and errors give false.
		 ArrayList ar = this.getPdPrices().getAllActivePriceLists(trans, customer, priceType, ABSUtil.fromLongToDate(date), price);
		 return ar != null && ar.size() > 0;
	 } catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	 } finally {
		TransactionManager.getInstance().releaseTransaction(trans);
	 }
	  return false;

  }

  

  public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException{
		 Transaction trans = null;			
		 try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the customer's rent price for the PLPC's change frequency, or null after the
			// handler.
			return getPdPrices().findCustomerChangesPerWeekFrequency(trans, plpc, ABSUtil.fromLongToDate(date));
		 }catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
		 }finally{
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
		 }
		return null;
  }

	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek) throws ServerArchipelException {
		// A null best-fit choice lets the setting decide below.
		return this.findPricePerPLPCAndFrequency(plpc, date, changesPerWeek, null);
	}

  	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date,
  			int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException{
  		Transaction trans = null;			
	 	GenericRentPrice gPrice = null;
	 	boolean useSysSettingSetPricePerChange = false;
	 	
	 	try {
	 		useSysSettingSetPricePerChange = AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
	 	}
	 	catch (Exception e) {
	 		useSysSettingSetPricePerChange = false;
	 	}
	 	
	 	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// With no choice from the caller, best fit is used when SETPRICEPERCHANGE is off. For
			// example, with the setting on and null passed, best fit is false; an explicit value
			// always wins.
			boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange
																													: findBestFitPriceForGivenNoOfChanges.booleanValue(); 
			// The rent type comes from the PLPC, and the setting is passed along as the per-change
			// price choice.
			gPrice = getPdPrices().findChangesPerWeekPrice(trans,plpc.getRentType(false),
					changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSUtil.fromLongToDate(date), 
					findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange);
			return gPrice;
		}catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
		}finally{
		   	if (trans != null){
		   		TransactionManager.getInstance().releaseTransaction(trans);
		   	}
		}
		return null;
  	}

public ArrayList getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
	// Returns one list entry per combo in a fixed order: user groups with contract rights,
	// contract types, countries, gain reasons, competitors, lost reasons, price indexes. A lookup
	// that fails adds null, so the positions never shift.
	ArrayList info = new ArrayList(13);
  	Transaction trans = null;
    SelectionCriteria sc = new SelectionCriteria();
  	try {
        trans = TransactionManager.getInstance().getTransaction(getSession());
    	//user groups
       	try {
            sc.addCondition("ACTIVE", 1, "Y", 9);
            sc.addCondition("AUTHRIGHTSCONTRACT", 1, "Y", 9);
       	    info.add(helperService.genericGetAll(trans, sc, UserGroup.class));
       	} catch (ServerArchipelException ex) { 
       		obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage());
       		info.add(null); 
       	}	
    	
     	//contract type
       	try { info.add(pdContractType.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//country 
       	try { info.add(contractService.genericGetAll(trans, null, Country.class)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//reasons gained
       	try { 
            // The criteria object is reset before each reuse, so the gain and lost filters do not
            // mix with the user-group filter.
            sc.resetConditions();
            sc.addCondition("gainreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	//competitors		
       	try { info.add(pdCompetitor.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons lost
       	try { 
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//price index
       	try { info.add(customerService.genericGetAll(trans, null, PriceIndex.class)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	

	} finally {
	  	 TransactionManager.getInstance().releaseTransaction(trans);
	}
	return info;
}

public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
	// Nine entries in a fixed order: residual value schemes, active season types, washing
	// processes of type 0, active finishing codes, active treatment check schemes, gain reasons,
	// competitors, lost reasons, and label layouts of type 5. A failed lookup adds null to keep
	// the positions.
	ArrayList info = new ArrayList(9);
  	Transaction trans = null;
    SelectionCriteria sc = new SelectionCriteria();
  	try {
        trans = TransactionManager.getInstance().getTransaction(getSession());
       	//residual value scheme
       	try { info.add(pdResidualValueScheme.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
     	//season
       	try {
            sc.addCondition("active", 1, "Y", 9);
       		info.add(pdSeasonType.getCollection(trans, sc)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
       	//washing procedure
       	sc.resetConditions();
       	try { 
       	    sc.addCondition("type", 1, Integer.valueOf(0), 9);
       		info.add(pdWashingProcess.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	
       	// finishing code
       	sc.resetConditions();       	
       	try {
		  	sc.addCondition("active", 1, "Y", 9);
       		info.add(pdFinishingCode.getCollection(trans, sc)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
      
     	//treatment checking scheme
       	sc.resetConditions();
       	try { 
          	sc.addCondition("active_YN", 1, Boolean.TRUE, 9);
       		info.add(pdTreatmentCheckScheme.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons gained
       	sc.resetConditions();
       	try { 
            sc.addCondition("gainreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
       	
       	//competitors
       	try { info.add(pdCompetitor.getCollection(trans, null)); } catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//reasons lost
       	sc.resetConditions();
       	try { 
            sc.addCondition("lostreason", 1, "Y", 9);
       		info.add(pdGainLostReason.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }
     	//labels
       	sc.resetConditions();
       	try { 
          	sc.addCondition("labelType", 1, Integer.valueOf(5), 9);
       		info.add(pdLabelLayout.getCollection(trans, sc)); 
       	} catch (ServerArchipelException ex) { obvatia.exceptions.ExceptionHandlerServer.addToLogOnly(ex.getMessage()); info.add(null); }	
	} finally {
	  	 TransactionManager.getInstance().releaseTransaction(trans);
	}
	return info;
}

  	public long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns -1 after the handler when the lookup fails.
			return pdStandardDelivery.getDeliveryStandardForDistributionPoint(trans, distributionpointID);
		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
  		return -1;
  	}

	public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList list = pdWorkOrder.existsNotCompletedWorkOrders(trans, wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
			// True when any not-completed work order exists for the employment's product, size and
			// finishing method; false on error.
			return list.size() > 0;
		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return false;
}

	public void addTempDelStops (PersistentObject obj, long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// Adds one temporary stop to every matching standard delivery line of the customer's
			// product, size and finishing method in the date range, and first deals with stops
			// that overlap it.
			TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			//remove temp del stops overlapping with the new dates
			boolean mustReplaceOverlappingStops = true;
			if(overlappingTempDelStop_ids != null){
				// the first element tells whether the overlapping stops must be replaced
				mustReplaceOverlappingStops = (Boolean)overlappingTempDelStop_ids.get(0);
				overlappingTempDelStop_ids.remove(0);
				if (mustReplaceOverlappingStops)
					pdTemporaryDeliveryStop.removeOverlappingTempStops(trans, overlappingTempDelStop_ids);
			}
			//get all standard delivery lines on which the new temporary delivery stop should be added/ created.
			ArrayList standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(trans, customerID, productID, sizeID, fmID, 
					ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate), mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids);
			//link the new temporary delivery stop to one standard delivery line an create it
			StandardDeliveryLine sdl = null;
			Iterator it = standardDeliveryLines.iterator();
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				// The same stop object is reused for each line, with id -1 and flag 'I' each time,
				// so every line gets its own new row.
				tempDelStop.setStandardDeliveryLine(sdl);
				tempDelStop.setID(-1L);
				tempDelStop.setDbFlag('I');
				pdTemporaryDeliveryStop.create(trans, tempDelStop);
			}
			// When the overlaps are kept, they are updated to the new start and end dates.
			if(!mustReplaceOverlappingStops){
				if(overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0){
					pdTemporaryDeliveryStop.updateOverlappingTempDelStops(trans, overlappingTempDelStop_ids, ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate));
				}
			}
			trans.commit();
  		} catch (Exception e) {
  	        ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	
	
	
	public ArrayList getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate)throws ServerArchipelException{
		
		 Transaction trans = null;
	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());
	            
	            // Returns the stops overlapping the range, or null after the handler.
	            return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(trans, customerID, productID, sizeID, fmID, ABSUtil.fromLongToDate(tempDelStopStartDate), ABSUtil.fromLongToDate(tempDelStopEndDate));
	            
	            
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
				
	}

	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns an empty list instead of null when the lookup fails.
            return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(trans, poID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

	public boolean existsPLPCForProductAndFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns false after the handler when the check fails.
			return pdProductListPerCustomer.existsPLPCForProductAndFinishingMethod(trans, productID, finishingMethodID);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.existsWorkOrderLine(trans, wi);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns an empty list on error, like the purchase-order lookup above.
			return pdWorkOrderLine.getWorkOrderIDsForReport(trans, stockRoomID, languageCode, worders);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	    
	    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
	        Transaction trans = null;

	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());	            
	            // Returns the disallowed price lists for the criteria, or null after the handler;
	            // the next overload can limit this to the current customer.
	            return pdGeneralPriceList.notAllowedPriceListsDefined(trans, sc);
	           
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
	    }

	    public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException {
	        Transaction trans = null;

	        try {
	            trans = TransactionManager.getInstance().getTransaction(getSession());	            
	            return pdGeneralPriceList.notAllowedPriceListsDefined(trans, sc, isForCurrentCustomerOnly);
	           
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        } finally {
	            if (trans != null) {
	                TransactionManager.getInstance().releaseTransaction(trans);
	            }
	        }
	    }

	    
    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		
        	trans = TransactionManager.getInstance().getTransaction(getSession());
        	// Returns the count sequence of the point's PLPD for the product, size and finishing
        	// method.
        	return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
        	
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive)throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the customer's price list per customer for the type and general price list
            // that is active on the converted date.
            return pdPriceListPerCustomer.getPriceListPerCustomer(trans, cust_id, priceType, gpl_id, ABSUtil.fromLongToDate(dateActive));

        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public Contract loadContractForSearchField(String contractCode) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdContract.loadContractForSearchField(trans, contractCode);
    	} finally {
    		if (trans != null) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    }

    
    public ArrayList getWeighingCategorySoil(long customerNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Soil weighing categories are selected by customer number, not by customer id.
            return pdWeighingCategoryPerCustomer.getWeighingCategorySoil(trans, customerNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The seven-argument form adds the internal processing business unit and its check
            // flag to the other overloads.
            return pdWeighingCategoryPerCustomer.getCollectionByBU(trans, customer_id, processBU_id, invoiceBU_id, internalProcessingBU_ID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the cut-off dates and invoicing business units of the customer's activities,
            // or null after the handler.
            return pdCustomerActivities.getCutOffDateAndInvoicingBU(trans, customerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public IPOPrice getActualPriceForPLPC(long plpc_ID,long date)throws ServerArchipelException{
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the PLPC's report price on the converted date, or null after the handler.
            return pdCustomerReportPrice.getActualPrice(trans, plpc_ID,ABSUtil.fromLongToDate(date));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null; 
    }

    public boolean hasDifferentMasterAccount(long contractID, long newCustomerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns false after the handler when the check fails.
            return pdCustomerContracts.hasDifferentMasterAccount(trans, contractID, newCustomerID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Mails each contact's summary to its follow-up user. The method returns the names of
     * follow-up users who have no mail address, each name listed once.
     */
    public ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException {
        Transaction trans = null;
        Contact contact;
        ArrayList alEmailSettings;
        ArrayList withoutEmail = new ArrayList();
        SelectionCriteria sc;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for (Long contactID : (ArrayList<Long>) conatctIDs) {
                contact = (Contact) genericLoad(contactID, Contact.class);
                ABSEmailUtil absEmailUtil = new ABSEmailUtil();
                // The mail settings and recipient are validated for the contact's follow-up user,
                // or for -1 when none is set.
                DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(trans, getSession()
                    ,(contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() :-1L));

                //LOAD EMAIL SETTINGS
                sc = new SelectionCriteria();
                sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
                sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
                alEmailSettings = pdEmailSetting.getCollection(trans, sc);
                // Exactly one e-mail setting of document type 8 must exist for the plant.
                // Otherwise an exception ends the whole loop, so later contacts are not mailed.
                if (alEmailSettings == null || alEmailSettings.size() != 1) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgEmail1")
                        + " " + getResourceBundle().getString("msgGenStatementsPlant")
                        + " " + getSession().getCurrentBusinessUnit().getPlant().getCode()
                        + " " + getResourceBundle().getString("msgTypeLog")
                        + " " + getResourceBundle().getString("msgEmail2")
                        + " " + getResourceBundle().getString("msgAddSettings"));
                }
                EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

                MailSender mailSender = dtoEmail.getMailSender();
                mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
                mailSender.setMailPort(dtoEmail.getMailPort());
                mailSender.setUserName(dtoEmail.getMailUserName());
                mailSender.setPassword(dtoEmail.getMailUserPass());

                String status = "", body;
                // Status codes 1 to 4 map to their texts; any other status leaves the text empty.
                switch (contact.getStatus()) {
                    case 1:
                        status = getResourceBundle().getString("msgContactStatus1");
                        break;
                    case 2:
                        status = getResourceBundle().getString("msgContactStatus2");
                        break;
                    case 3:
                        status = getResourceBundle().getString("msgContactStatus3");
                        break;
                    case 4:
                        status = getResourceBundle().getString("msgContactStatus4");
                        break;
                    default:
                        break;
                }
                body = getResourceBundle().getString("msgCustomer")
                    + " " + " - " + " " + contact.getCustomerLink().getCustomerNumber()
                    + " " + contact.getCustomerLink().getName() + "\r\n"
                    + getResourceBundle().getString("msgContact") + contact.getCallNumber()
                    + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgCause")
                    + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgStatus") + status + "\r\n"
                    + getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
                    + getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
                    + getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpNotes") + ((contact.getFollowUpNotes() != null) ? contact.getFollowUpNotes() : "");
                try {
                    String to[] = new String[1];
                    to[0] = dtoEmail.getMailTo();
                    // Without a recipient address nothing is sent, and the follow-up user's name
                    // is noted once in the returned list.
                    if (to[0] != null) {
                        mailSender.sendEmail(to, null, null,
                            emailSetting.getFromAccount(),
                            getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - "
                            + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + " "
                            + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""),
                            body, (String[]) null);
                    } else {
                        if (!withoutEmail.contains(contact.getFollowUpByUserName())) {
                            withoutEmail.add(contact.getFollowUpByUserName());
                        }
                    }
                } catch (SendEmailException see) {
                    ExceptionHandlerServer.handle(see);
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return withoutEmail;
    }

    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the delivery scheme with the highest frequency among the customer's PLPCs
            // for the product, size and finishing method, or null after the handler.
            return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(trans, customerID, prodID, sizeID, fmID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Updates and commits; a ServerArchipelException is rolled back and rethrown.
            pdProductListPerCustomer.updateDeeDeliveryScheme(trans, plpcID, deliverySchemeID);
            trans.commit();
        } catch (ServerArchipelException ex) {
            if(trans != null){
                 trans.rollback();
            }
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList otherPlpc = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the customer's other PLPCs related to the given one that match the criteria.
            otherPlpc = pdProductListPerCustomer.getAllOtherPLPCs(trans, plpcID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return otherPlpc;
    }

    
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Sets the charge-excess value on every PLPC id in the list, all in one committed
            // transaction.
            pdProductListPerCustomer.updateChargeExcess(trans, chargeExcess, plpcIDs);
            trans.commit();
        } catch (ServerArchipelException ex) {
            if(trans != null){
                 trans.rollback();
            }
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCDeliveryHistory(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdResidualValueScheme.getCollectionForReportResidualPoolItems(trans, sc, customer_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Updates the end date of the contract link; on error the work is rolled back and the
            // handler is called.
            pdCustomerContracts.updateEndDateOnCustContract(trans, contractCust);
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

   
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID,int pricetype)  throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Three writes commit together: the contract price list is marked not agreed, the
    		// general price list's usage is set to 0, and the customers' price lists of that type
    		// are disconnected.
    		pdContractPriceList.updateColumn(trans, "CONTRACTPRICELIST","AGREED",cpl_ID,"N");
    		pdGeneralPriceList.updateColumn(trans,"GENERALPRICELIST","USAGE",gpl_ID,0);
    		pdPriceListPerCustomer.disconnectPriceListFromContract(trans, gpl_ID,pricetype);
    		trans.commit();
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    		if (trans != null) {
    			trans.rollback();
    		}
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    public boolean isPriceListInUseByCustomers(long gpl_id,int priceType)throws ServerArchipelException{
    	Transaction trans = null;
    	boolean isPriceListInUse = false;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Returns false after the handler when the check fails.
    		isPriceListInUse = pdPriceListPerCustomer.isPriceListInUseByCustomers(trans,gpl_id,priceType);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}	
    	return isPriceListInUse;
    }

    public void deletePriceListFromContractAndGeneralPriceList(long cpl_id, long gpl_id) throws ServerArchipelException{
    	// Both removes share one transaction and are committed together. On failure the
    	// transaction is rolled back before it is released.
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdContractPriceList.remove(trans, cpl_id);
    		pdGeneralPriceList.remove(trans, gpl_id);
    		trans.commit();
    	} catch(Exception ex) {
    		if (trans != null) {
    			trans.rollback();
    		}
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}	
    }

    
	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType)
			throws ServerArchipelException {
		Transaction trans = null;
        boolean arePricesDefinedForPriceList = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Returns false after the handler when the check fails.
			arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(trans, generalPriceListID, priceType);
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return arePricesDefinedForPriceList;
	}

	
	public ArrayList<Product> getAllActivePoolProductsPerCustomer(long customerID, long languageID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns the customer's active pool products with descriptions in the given language,
            // or null after the handler.
            return pdProductListPerCustomer.getAllActivePoolProductsPerCustomer(trans, customerID, languageID);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return null;
        } finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
        }
	}

	

	
	public long getDeliveryPointOfEmployment (long wearerID, int seqNr) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Returns -1 after the handler when the lookup fails.
            return pdWearer.getDeliveryPointOfEmployment(trans, wearerID, seqNr);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	

	public HashMap calculateVisitScheme(long customerID, long departmentID,
			int year, StandardDeliveryLine stdDeliveryLine, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		HashMap hm = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			DeliverySchemeProcedures dsp = new DeliverySchemeProcedures();
			// The visit scheme for the customer, department and year is calculated for the
			// standard delivery line; on error the handler runs and null is returned.
			hm = dsp.calculateVisitScheme(trans, customerID, departmentID, year, stdDeliveryLine, languageID);
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return hm;
	}

	
	
	
	public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// The cut-off date is returned as a long; -999 is returned after the handler on error.
			return ABSUtil.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(trans, customerID, productID));
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return -999;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	 

	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {  
        ArrayList data = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // No catch: a lookup failure reaches the caller after the release.
            data = pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(trans, sc, distribPointID);
        } finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
        }
        return data;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory (long plpdID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(trans, plpdID);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public PersistentObject getContractCustomer(long id) throws ServerArchipelException {
		ContractCustomer contractCustomer = new ContractCustomer();
		contractCustomer.setID(id);
    	// Uses pdContractCustomer, not pdCustomerContracts, to load the link by id.
    	pdContractCustomer.load(contractCustomer);
		return contractCustomer;
	}

	public void createOrUpdateContractCustomer(PersistentObject obj, ContractCustomer prevContractCustomer) throws ServerArchipelException {
		Transaction trans = null;
		try {
			ContractCustomer newContractCustomer = (ContractCustomer)obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date today = new Date(System.currentTimeMillis());
			// A new purchase order number that differs from the old one, with an expiration after
			// today, starts a new link. The previous link then ends at the earlier of today and
			// its own expiration.
			if ((prevContractCustomer.getPurchaseOrderNumber() != null) &&
				 (newContractCustomer.getPurchaseOrderNumber() != null) &&
				(!(prevContractCustomer.getPurchaseOrderNumber().equals(newContractCustomer.getPurchaseOrderNumber())) &&
				(ABSUtil.compareSQLDates(newContractCustomer.getExpirationDate(), today) > 0))) {
				
				prevContractCustomer.setEndDateCustomerContract(ABSUtil.getMinDate(today, prevContractCustomer.getExpirationDate()));
				// If that end date is before the old expiration, the expiration is moved back to
				// it. For example, a previous link expiring later than today ends and expires
				// today.
				if (ABSUtil.compareSQLDates(prevContractCustomer.getEndDateCustomerContract(), prevContractCustomer.getExpirationDate()) < 0) {
					prevContractCustomer.setExpirationDate(prevContractCustomer.getEndDateCustomerContract());
				}
				pdContractCustomer.updatePO(trans, prevContractCustomer);
				
				// The new link takes the contract, customer and start date from the edited object,
				// and runs to its expiration with its purchase order data.
				ContractCustomer newCc = new ContractCustomer();
				newCc.setContractID(newContractCustomer.getContractID());
				newCc.setCustomerID(newContractCustomer.getCustomerID());
				newCc.setStartDateCustomerContract(newContractCustomer.getStartDateCustomerContract());
				newCc.setEndDateCustomerContract(newContractCustomer.getExpirationDate());
				newCc.setPurchaseOrderNumber(newContractCustomer.getPurchaseOrderNumber());
				newCc.setPOValue(newContractCustomer.getPOValue());
				newCc.setExpirationDate(newContractCustomer.getExpirationDate());
				newCc.setPOStartDate(newContractCustomer.getPOStartDate());
				
				pdContractCustomer.create(trans, newCc);
			} else {
				// Otherwise the purchase order number, value, expiration and start date are copied
				// onto the existing link and stored.
				prevContractCustomer.setPurchaseOrderNumber(newContractCustomer.getPurchaseOrderNumber());
				prevContractCustomer.setPOValue(newContractCustomer.getPOValue());
				prevContractCustomer.setExpirationDate(newContractCustomer.getExpirationDate());
				prevContractCustomer.setPOStartDate(newContractCustomer.getPOStartDate());
				pdContractCustomer.updatePO(trans, prevContractCustomer);
			}
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
		}
		return ;
	}

	public ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        ArrayList results = new ArrayList();
		Transaction trans = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
		boolean hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		boolean hasPriceRatification = AppServer.getInstance().hasModule("PRICERATIFICATION");

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdCustomerSalesPrice.getCollection(trans, sc);
			
			// A begin row of 0 returns the raw price objects. Any other begin row returns the same
			// prices mapped to table rows.
			if (sc.getBeginRow() == 0L) {
				return data;
			}
	    		    	
	    	Iterator it = data.iterator();
	    	while (it.hasNext()) {
	    		GenericPrice gp = (GenericPrice) it.next();
	    		// A row helper is built for every price, with the "multiple" label, the session
	    		// language and the two module switches read above.
	    		CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(AppServer.getInstance(), 
	    										res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification);
	    		results.add(rowHelper.mapObjectToRow(gp));
	    	}
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
        return results;
	}

	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date, boolean hasImageCare) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Returns the insurance price for the product, size and finishing method on the
			// converted date, or null after the handler; hasImageCare is passed through.
			GenericPrice gp = getPdPrices().findInsurancePrice(trans,
					customerID, productID, sizeDefinitionID, finishingMethodID,
					ABSUtil.fromLongToDate(date), hasImageCare);
			return gp;
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	


	public ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGeneralPriceList.getCollection(trans, sc);
		} finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	
	public long getNextDeliveryDatePerPLPC(long customerID,
			long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// The search starts from today. The per-PLPC flag and the product, size and finishing
			// method steer it, and an error gives ABSUtil.fromDateToLong(null).
			Date date = new DeliverySchemeProcedures().getNextDeliveryDate(
					trans, new Date(System.currentTimeMillis()), customerID,
					departmentID, typeOfMerchandise, checkNonBusinessDays, -1L,
					perPLPC, productID, sizeDefinitionID, fmID);
			return ABSUtil.fromDateToLong(date);
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return ABSUtil.fromDateToLong(null);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	public long getNextDeliveryDatePerSDL(long customerID,
			long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// The same search, with the outscan-bulk flag added at the end.
			Date date = new DeliverySchemeProcedures().getNextDeliveryDate(
					trans, new Date(System.currentTimeMillis()), customerID,
					departmentID, typeOfMerchandise, checkNonBusinessDays, -1L,
					perPLPC, productID, sizeDefinitionID, fmID, isOutscanBulk);
			return ABSUtil.fromDateToLong(date);
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return ABSUtil.fromDateToLong(null);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	public double calculateActualReplacementPrice(ProductListPerCustomer plpc,
			UniqueItemFixedInfo uif) throws ServerArchipelException {
        Transaction trans = null;
        double replacementPrice = 0d;
        try {
        	trans = TransactionManager.getInstance().getTransaction(
                    getSession());
        	// Returns 0 when the calculation fails and the handler returns.
        	replacementPrice = contractService.calculateActualReplacementPrice(trans,
                    plpc, uif);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        } finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
        return replacementPrice;
    }

	public ArrayList getAllContractPurchaseOrders(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Lists the contract purchase orders matching the criteria, optionally active ones
			// only.
			return pdContractPurchaseOrder.getCollection(trans, sc, showOnlyActive);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException {
	    // Purchase orders and their lines are loaded, created, stored and removed without a
	    // borrowed transaction.
	    ContractPurchaseOrder obj = new ContractPurchaseOrder(id);
	    pdContractPurchaseOrder.load(obj);
	    return obj;
	}

	
	public long addContractPurchaseOrder(ContractPurchaseOrder obj) throws ServerArchipelException {
		return pdContractPurchaseOrder.create(obj);
	}

	
	public void updateContractPurchaseOrder(ContractPurchaseOrder obj) throws ServerArchipelException {
		pdContractPurchaseOrder.store(obj);
	}

	
	public void deleteContractPurchaseOrder(long id) throws ServerArchipelException {
		pdContractPurchaseOrder.remove(id);
	}

	public void updateContractPOInvLineTypeCollection(ArrayList parentIDs, ArrayList contractPOInvLineType) throws ServerArchipelException {
		// Both statements take the purchase order id and the invoice line type id as parameters;
		// the insert also stores the system user and timestamp.
		String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
			
		
        Transaction trans = null;
        try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The parent id is the first element of parentIDs and must be a Long. The children are
			// then added or removed against the given list through the two statements.
			pdInvoiceLineType.updateRelatedChildren(trans, addSqlStatement, removeSqlStatement, (Long)(parentIDs.get(0)), contractPOInvLineType);
			trans.commit();
		} catch (Exception ex) {
			// On any failure the changes are rolled back and the error is passed to the handler.
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
	        	TransactionManager.getInstance().releaseTransaction(trans);	
			}
		}
	}

	

	public ArrayList loadContractPOInvLineTypeCollection(ArrayList parentIDs) throws ServerArchipelException {
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
			
			
	    Transaction trans = null;
	    ArrayList postclist;
	    try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The rows are read as objects of the named InvoiceLineType class. Any failure returns
			// null without calling the handler.
			postclist = pdInvoiceLineType.loadRelatedChildren(trans, loadSqlStatement, (Long)(parentIDs.get(0)), "obvatia.bl.billing.InvoiceLineType");
		} catch (Exception ex) {
			postclist = null;
		} finally {
			if (trans != null) {
		        TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return postclist;
	}

	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Tells whether the customers linked to the purchase order have differing default
			// business units.
			return pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(trans, contractPurchaseOrderID);
		} finally {
	        if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
	        }
		}
	}

	public PersistentObject getContractPurchaseOrderLine(long id) throws ServerArchipelException {
	    ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine(id);
	    pdContractPurchaseOrderLine.load(obj);
	    return obj;
	}

	
	public long addContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException {
		return pdContractPurchaseOrderLine.create(obj);
	}

	
	public void updateContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException {
		pdContractPurchaseOrderLine.store(obj);
	}

	
	public void deleteContractPurchaseOrderLine(long id) throws ServerArchipelException {
		pdContractPurchaseOrderLine.remove(id);
	}

	public void updatePLPDForPlannedData(long standardDeliveryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Recalculates the planned data of the standard delivery's PLPDs and commits.
			pdProductListPerDistributionPoint.updatePLPDForPlannedData(trans, standardDeliveryID);
			trans.commit();
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Writes qty into PLANNEDDELQTYCURRENTYEAR of the one PLPD row and commits.
			pdProductListPerDistributionPoint.updateColumn(trans, "PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", plpdID, qty);
			trans.commit();
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	public boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
	        // The mode is passed through unchanged to the sales price check.
	        return pdGeneralSalesPrice.isPriceForVolume1(trans, prod_id, size_id, gpl_id, gsp_id, mode);
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Tells whether a general price list with volume pricing exists for the customer's
			// product and size.
			return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(
					trans, cust_id, prod_id, size_id);
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	
	/**
	 * A new PricesPDHelper for every call, so a flag such as setWashCOGPriceSeparate applies only
	 * to the instance it was set on.
	 */
	private IPricesPDHelper getPdPrices() {
		return new PricesPDHelper();
	}

	public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// Counts the customer's consumption points that share the combined transportation
			// number.
			return pdStandardDelivery.noOfCPSameCombinedTransportationNr(
					trans, custID, combinedTransportationNr, standarddeliveryID);
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
		// Reference weighings and their details are listed, loaded, created and stored without a
		// borrowed transaction; only the deletes and checks below use one.
		return pdReferenceWeighing.getCollection(sc);
	}

	public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
	    ReferenceWeighing obj = new ReferenceWeighing(id);
	    pdReferenceWeighing.load(obj);
	    return obj;
	}

	public long addReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
		return pdReferenceWeighing.create(obj);
	}

	public void updateReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
		pdReferenceWeighing.store(obj);
	}

	public void deleteReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Removes and commits; a ServerArchipelException is rolled back and rethrown.
			pdReferenceWeighing.remove(trans, id);
			trans.commit();
		} catch (ServerArchipelException ex) {
        	if (trans != null) {
        		trans.rollback();
        	}
        	throw ex;
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReferenceWeighingDetails.remove(trans, id);
			trans.commit();
		} catch (ServerArchipelException ex) {
			if (trans != null) {
				trans.rollback();
			}
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
		ReferenceWeighingDetails obj = new ReferenceWeighingDetails(id);
		pdReferenceWeighingDetails.load(obj);
		return obj;
	}

	@Override
	public long addReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
		return pdReferenceWeighingDetails.create(obj);
	}

	@Override
	public void updateReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
		pdReferenceWeighingDetails.store(obj);
	}

	@Override
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID,
			long lWeighingDate, long referenceWeighingID) throws ServerArchipelException {
		Date weighingDate = ABSUtil.fromLongToDate(lWeighingDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Tells whether another reference weighing for the customer and category has a later
			// date than the converted one.
			return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(trans, customerID,
					weighingCategoryID, weighingDate, referenceWeighingID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns 0 after the handler when the weight cannot be read.
			return pdReferenceWeighingDetails.getPieceWeight(trans, productID, sizeID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Transaction trans = null;

		ProductSize ps = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The product size is found and then fully loaded. On error the handler runs and
			// whatever was found so far, possibly null, is returned.
			ps = pdProductSize.getProductSize(trans, productID, sizeDefinitionID);
			pdProductSize.load(trans, ps);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return ps;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ps;
	}

	// GENERAL PRICES

	@Override
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID,
			long currencyID) throws ServerArchipelException {
		// The ratification methods read price or discount rows for the dialog, or confirm or
		// delete the given rows with a commit. Errors go to the handler; the read methods return
		// null after it.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGeneralPriceList.getGeneralPricesForRatificationDialog(trans, priceType, generalPriceListID,
					currencyID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGeneralPriceList.confirmRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGeneralPriceList.deleteForRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(trans, priceType,
					generalPriceListID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGeneralDiscountList.confirmRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdGeneralDiscountList.deleteForRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// PRICES PER CUSTOMER

	@Override
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType,
			long currencyID) throws ServerArchipelException {
		// The same pattern for the customer's own prices, selected by customer, type and currency.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(trans, customerID, priceType,
					currencyID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPriceListPerCustomer.confirmRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPriceListPerCustomer.deleteForRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(trans, customerID, priceType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdDiscountListPerCustomer.confirmRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdDiscountListPerCustomer.deleteForRatification(trans, prices);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the contracts for the master agreement selection, or null after the handler.
			return pdContract.getCollectionForMasterAgreement(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the purchase order update info for the contract, or null after the handler.
			return pdContract.getPOUpdateInfo(trans, contractId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);

			ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(trans, sc);

			// The contract attribute of each compliancy is loaded in full before the list is
			// returned.
			for (ContractCompliancy cc : list) {
				pdContractAttribute.loadInfo(trans, cc.getContractAttribute());
			}

			return list;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);

			ArrayList<ContractCompliancy> existingCCList = pdContractCompliancy.getCollection(trans, sc);
			ArrayList<CompliancyTemplateLine> ctlList = pdCompliancyTemplateLine.loadAll(trans, compliancyTemplateID);
			boolean contractCompliancyUpdatedOrAdded = false;
			for (CompliancyTemplateLine ctl : ctlList) {
				boolean ccFound = false;
				for (ContractCompliancy contractCompliancy : existingCCList) {
					// A compliancy with the template line's attribute gets the template's rule. A
					// line whose attribute the contract lacks gets a new compliancy.
					if (contractCompliancy.getContractAttribute().getID() == ctl.getContractAttribute().getID()) {

						// update contractCompliancy
						contractCompliancy.setCompliancyRule(ctl.getCompliancyRule());
						pdContractCompliancy.store(trans, contractCompliancy);
						ccFound = true;
						contractCompliancyUpdatedOrAdded = true;
					}
				}
				if (!ccFound) {
					// add contractCompliancy
					ContractCompliancy cc = new ContractCompliancy();
					cc.setCompliancyRule(ctl.getCompliancyRule());
					cc.setContract(new Contract(contractID));
					cc.setContractAttribute(ctl.getContractAttribute());
					pdContractCompliancy.create(trans, cc);
					contractCompliancyUpdatedOrAdded = true;
				}
			}

			if (!contractCompliancyUpdatedOrAdded) { // remove existing
														// contractcompliancy's
				for (ContractCompliancy contractCompliancy : existingCCList) {
					boolean ccFound = false;
					for (CompliancyTemplateLine ctl : ctlList) {
						if (contractCompliancy.getContractAttribute().getID() == ctl.getContractAttribute().getID()) {
							ccFound = true;
						}
					}
					if (!ccFound) {
						pdContractCompliancy.remove(trans, contractCompliancy.getID());
					}
				}
			}

			// update compliancy template reference in contract
			pdContract.updateColumn(trans, "CONTRACT", "COMPLIANCYTEMPLATE_ID", contractID, compliancyTemplateID);

			// The template reference on the contract is updated inside the same transaction, so it
			// commits together with the compliancy changes.
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getContractInUseByCustomers(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns the links matching the criteria, or null after the handler.
			result = pdContractCustomer.dynamicGetCollection(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Returns false after the handler when the check fails.
			return pdContract.isSystemUserInMaintenanceGroup(trans, contractID, systemUserID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPriceListPerCustomer.existsCustAndPriceType(trans, customerID, priceType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// There is no catch, so an error reaches the caller after the release.
			return pdContractProduct.getAllContractInfoForContractProduct(trans, contractID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// CONTRACT PRICES

	@Override
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices)
			throws ServerArchipelException {
		Transaction trans = null;
		ContractPriceList cpl = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Creates or updates the contract's general price list of the type with the given
			// prices. The result is null when the save failed and the handler returned.
			cpl = pdContractPriceList.createOrUpdateGeneralPriceListForContract(trans, priceType, contract, prices);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return cpl;
	}

	@Override
	public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po,
			long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The date is converted, and the general price is looked up with the flags true and
			// false.
			return getPdPrices().findGeneralPrice(trans, priceType, priceList, po, date, true, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate)
			throws ServerArchipelException {
		Transaction trans = null;
		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The date is passed twice, as both ends of the range, and the last flag is true.
			return getPdPrices().findGeneralPrice(trans, priceType, priceList, parentPO, date, date, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// CONTRACT DISCOUNTLISTS

	@Override
	public ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, ArrayList discounts)
			throws ServerArchipelException {
		Transaction trans = null;
		ContractDiscountList cdl = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Creates or updates the contract's general discount list of the type with the given
			// discounts. The result is null when the save failed and the handler returned.
			cdl = pdContractDiscountList.createOrUpdateGeneralDiscountListForContract(trans, priceType, contract,
					discounts);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return cdl;
	}

	@Override
	public GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po,
			long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findGeneralDiscount(trans, priceType, priceList, po, date);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList,
			ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException {
		Transaction trans = null;
		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Uses the same findGeneralPrice lookup as findGeneralPrice above, with the last flag
			// false instead of true.
			return getPdPrices().findGeneralPrice(trans, priceType, priceList, parentPO, date, date, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID)
			throws ServerArchipelException {
		Transaction trans = null;
		ArrayList discountLists = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A failure is only logged and ends in null.
			discountLists = pdGeneralDiscountList.loadBothDiscountlists(trans, selectionCriteria, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			discountLists = null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return discountLists;
	}

	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The price flag goes to the helper to choose between price and discount. The delete
			// commits, and an error reaches the caller after the release.
			getPdPrices().deleteGeneralPriceDiscount(trans, priceType, genericPriceDiscount, price);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
} // end ContractMgr
