/*
 * Declares the persistence contract for ProductListPerCustomer rows, on top of the generic
 * delegate contract it extends. It covers single-row lookups, existence checks, collection
 * queries, write operations and report or export feeds. Most members are keyed by customer,
 * product, size definition and finishing method IDs, often with a date, and take a Transaction
 * first. A few take no Transaction (getSpecialSizeID, the three-argument getProdContract* forms
 * and the two price-list-per-customer queries), three take a raw java.sql.Connection, and several
 * write or copy helpers declare SQLException instead of ServerArchipelException. Many collections
 * are raw ArrayList or HashMap, so their element types are not fixed by the signatures here.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends IPersistenceDelegate typed to ProductListPerCustomer, so an implementation owes that
 * inherited contract as well as every query below. No member here has a default body, so an
 * implementing class must supply all of them. Many names are overloaded with extra trailing
 * parameters; when adding a parameter, check that the new overload cannot be confused with an
 * existing one of the same arity and types.
 */
public interface IPDProductListPerCustomer extends IPersistenceDelegate<ProductListPerCustomer>{
	/**
	 * Takes no Transaction and no key, and returns a primitive long, so a missing value cannot be
	 * signalled by null.
	 */
	public long getSpecialSizeID() throws ServerArchipelException;
	/**
	 * The one method in this interface that declares no checked exception.
	 * disableSoilCountPerProduct receives its PlantProcess as an argument instead.
	 */
	public void setPlantProcess(PlantProcess plantProcess);
	/**
	 * Starts an overload chain in which each later form adds one parameter: first aTransaction,
	 * then excludeConvertedPlpc, then finishingMethodID. All four forms return a raw ArrayList
	 * whose element type the signature does not state.
	 */
	public ArrayList getProdContractSizeCollection(long customerID,long productID) throws ServerArchipelException;
	public ArrayList getProdContractSizeCollection(Transaction aTransaction,long customerID,long productID) throws ServerArchipelException;
	public ArrayList getProdContractSizeCollection(Transaction aTransaction,long customerID,long productID, boolean excludeConvertedPlpc) throws ServerArchipelException;
	
	public ArrayList getProdContractSizeCollection(Transaction aTransaction,long customerID,long productID, boolean excludeConvertedPlpc, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Answers with a boolean for the full four-ID key. Its counterpart existsConvertedPlpc below
	 * is keyed by a single plpcId and hands back a ProductListPerCustomer rather than a flag.
	 */
	public boolean existsNotConvertedPlpc(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
	public ProductListPerCustomer existsConvertedPlpc(Transaction aTransaction,long plpcId) throws ServerArchipelException;
	
	/**
	 * Overload family: this form has no Transaction; the form at 195 adds useDate, and the one at
	 * 197 adds aTransaction and excludeConvertedPlpc as well.
	 */
	public ArrayList getProdContractFinMethCollection(long customerID,long productID) throws ServerArchipelException;
	/**
	 * The boolean all is a plain positional flag with nothing else to distinguish it, so a wrong
	 * value still compiles.
	 */
	public ArrayList getProdContractValidCombinations(Transaction aTransaction,long customerID,long productID, boolean all) throws ServerArchipelException;
	/**
	 * This method, getProductListPerCustomer just below and getOldProductListPerCustomer share the
	 * same parameter list (transaction, useDate and the four IDs). Only the method name chooses
	 * which lookup runs.
	 */
	public ProductListPerCustomer getProductListPerCustomerLoadInfo(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException ;
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
	/**
	 * Takes a raw ArrayList of product IDs and returns a raw HashMap. Neither the key nor the
	 * value type is fixed here, so callers cast the entries themselves.
	 */
	public HashMap getProductListPerCustomerForMoveWearer(Transaction aTransaction,Date useDate,long customerID,ArrayList productIDsOfRecWearerLine) throws ServerArchipelException;
	public ProductListPerCustomer getOldProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException ;
	/**
	 * Overload chain: the later forms add useDate and then onlyThisPlantIsOwnerForProduct. The
	 * four boolean filters keep the order active, pooled, washing, issue. Because they are all the
	 * same type, a call with two of them swapped still compiles.
	 */
	public ArrayList getCollection(Transaction aTransaction,SelectionCriteria selectionCriteria, long customerID,boolean onlyActive,boolean onlyPooledProducts,boolean onlyThoseForwashing,boolean onlyThoseForIssue) throws ServerArchipelException;
	public ArrayList getCollection(Transaction aTransaction,SelectionCriteria selectionCriteria, long customerID,boolean onlyActive,boolean onlyPooledProducts,boolean onlyThoseForwashing,boolean onlyThoseForIssue, Date useDate) throws ServerArchipelException;
	public ArrayList getCollection(Transaction aTransaction,SelectionCriteria selectionCriteria, long customerID,boolean onlyActive,boolean onlyPooledProducts,boolean onlyThoseForwashing,boolean onlyThoseForIssue, Date useDate, boolean onlyThisPlantIsOwnerForProduct) throws ServerArchipelException;
	/**
	 * The int option selects what is counted. Its allowed values are not enumerated in this
	 * signature.
	 */
	public int getNumberOfDependentRecords(Transaction aTransaction,ProductListPerCustomer plpc,int option) throws ServerArchipelException;
	/**
	 * Keyed by the row ID alone, unlike most lookups here, which take the four-part key.
	 */
	public int getNumberWashesSpecialTreatment(Transaction aTransaction,long productListPerCustomerID) throws ServerArchipelException;
	/**
	 * The first form takes a single useDate with a plantID. The others take a startDate/endDate
	 * range plus billingFrequency and billingPeriod as long, then add useSubscriptionReturnDate.
	 * From there the chain splits: one form adds hasRentalStoreAgreementOnly, the other adds
	 * soldWearerIDs, receiptDate and withDonationsForSoldWearers.
	 */
	public ArrayList getPLPCToInvoice(Transaction aTransaction,Customer customer,Date useDate,long plantID) throws ServerArchipelException;
	public ArrayList getPLPCToInvoice(Transaction aTransaction,Customer customer,Date startDate,Date endDate, long billingFrequency,long billingPeriod) throws ServerArchipelException;
	public ArrayList getPLPCToInvoice(Transaction aTransaction,Customer customer,Date startDate,Date endDate, long billingFrequency,long billingPeriod,boolean useSubscriptionReturnDate) throws ServerArchipelException;
	public ArrayList getPLPCToInvoice(Transaction aTransaction,Customer customer,Date startDate,Date endDate, long billingFrequency,long billingPeriod,boolean useSubscriptionReturnDate, boolean hasRentalStoreAgreementOnly) throws ServerArchipelException;
	public ArrayList getPLPCToInvoice(Transaction aTransaction,Customer customer,Date startDate,Date endDate, long billingFrequency,long billingPeriod,boolean useSubscriptionReturnDate, ArrayList soldWearerIDs, Date receiptDate,boolean withDonationsForSoldWearers) throws ServerArchipelException;
	/**
	 * The second form differs only by the raw soldWearerIDs list. Its element type is not fixed by
	 * the signature.
	 */
	public ArrayList getPLPCForLossChargesToInvoice(Transaction aTransaction,Customer customer,Date useDate,long plantID) throws ServerArchipelException;
	public ArrayList getPLPCForLossChargesToInvoice(Transaction aTransaction,Customer customer,Date useDate,long plantID, ArrayList soldWearerIDs) throws ServerArchipelException;
	public ArrayList getSoilPLPC(Transaction aTransaction,Customer customer,Date useDate) throws ServerArchipelException;
	/**
	 * Declares java.sql.SQLException rather than ServerArchipelException, so callers must handle
	 * the JDBC exception type here. The progress listener comes before the transaction, the
	 * reverse of the usual order in this interface.
	 */
	public void setProductListPerCustomerInactive(
		obvatia.util.ProxyCallbackProgressListener progressListener,
		Transaction aTransaction,
		Customer customer,
		Activity oldActivity,
		Date endDate,
		obvatia.bl.customer.GainLostReason aGainLostReason,
		Competitor aCompetitor)
		throws SQLException;
	
	
		
	/**
	 * The key omits the finishing method, and the method returns a finishing-method ID as a
	 * primitive long.
	 */
	public long getPLPCFinishingMethod(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID) throws ServerArchipelException;
	public ProductListPerCustomer getProductListPerCustomerForIssue(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
	/**
	 * Takes fullRentTime as an int alongside the four-part key and returns a java.sql.Date rather
	 * than a count.
	 */
	public Date getEndDateFullRent(Transaction aTransaction,long customerId,long productId,long sizeDefinitionId,long finishingMethodId,int fullRentTime) throws ServerArchipelException;
	/**
	 * The single parameter is a row ID, despite its longer name.
	 */
	public long getSeasonTypeID(Transaction aTransaction,long fixedNumberOfRentItems_plpcId) throws ServerArchipelException;
	/**
	 * Base form of getFixedRentQuantity without the checkAlsoForDate flag. It returns a primitive
	 * int.
	 */
	public int getFixedRentQuantity(Transaction aTransaction,Date useDate, long customerId,long productId,long sizeDefinitionId,long finishingMethodId) throws ServerArchipelException;
	/**
	 * The boolean overload adds a checkAlsoForDate filter (lines active on useDate) to the quantity lookup.
	 */
	public int getFixedRentQuantity(Transaction aTransaction,Date useDate, long customerId,long productId,long sizeDefinitionId,long finishingMethodId,boolean checkAlsoForDate) throws ServerArchipelException;

	/**
	 * weekNo is the week checked against the seasons of the season type of the row active on
	 * aDate.
	 */
	public boolean isProductInActiveSeasonChargedWashings(Transaction aTransaction,Date aDate,long customerId,long productId,long sizeDefinitionId,long finishingMethodId,int weekNo) throws ServerArchipelException;
	/**
	 * A write with no return value. The new minimumQuantity is passed in together with useDate and
	 * the four-part key that selects the row.
	 */
	public void updateMinQtyInProductListPerCustomer(Transaction aTransaction,long customerId,long productID,long sizeDefinitionID,long finishingMethodID,int minimumQuantity,Date useDate) throws ServerArchipelException;
	/**
	 * Returns nothing, so whatever it loads can reach the caller only through the passed plpc
	 * object or through state the implementation keeps.
	 */
	public void loadAdditionalInfoForManualInvoice(Transaction aTransaction,ProductListPerCustomer plpc,long languageID) throws ServerArchipelException;
	/**
	 * billingMethod is a long here, while getPLPCBillingMethod returns an int. Values move between
	 * the two through widening. The second form adds aDate.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(Transaction aTransaction,long customerID,long productID,int numMinimum,long sizeDefinitionID,long billingMethod) throws ServerArchipelException;
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(Transaction aTransaction,long customerID,long productID,int numMinimum,long sizeDefinitionID,long billingMethod,Date aDate) throws ServerArchipelException;
	/**
	 * The row plpcID itself is not counted. isNANNumberUnique takes a
	 * ProductListPerCustomer object instead.
	 */
	public boolean isEANNumberUnique(Transaction aTransaction,long customerId,long plpcID,long eanNumber) throws ServerArchipelException;
	/**
	 * Uses an int billingFrequency, whereas getPLPCToInvoice takes billingFrequency as a long.
	 * Callers passing a long here need an explicit narrowing cast.
	 */
	public long getFirstFinishingMethodForProduct(Transaction aTransaction,long customerId,long productId,Date dateForSizeCheck,int billingFrequency,boolean onlyThoseForWashing) throws ServerArchipelException;
	/**
	 * Returns the ID of the matching row as a long, not the object itself.
	 */
	public long getMostRecentInactivePLPC(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,Date endDate) throws ServerArchipelException;
	/**
	 * The second overload narrows the check by adding sizeDefinitionID. Both answer with a
	 * boolean.
	 */
	public boolean extstsProductListPerCustomer(Transaction aTransaction,long customerID, long productID) throws ServerArchipelException;
	public boolean extstsProductListPerCustomer(Transaction aTransaction,long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException;
	/**
	 * Despite the is-prefix, this returns a ProductListPerCustomer rather than a boolean. The
	 * second form omits needsAdaptationFactor.
	 */
	public ProductListPerCustomer isInProductListPerCustomer(Transaction aTransaction,long activityID,long customerId,long productId,long sizeDefinitionId,long finishingMethodId,Date contractEndDate,boolean needsAdaptationFactor) throws ServerArchipelException;
	public ProductListPerCustomer isInProductListPerCustomer(Transaction aTransaction,long activityID,long customerId,long productId,long sizeDefinitionId,long finishingMethodId,Date contractEndDate) throws ServerArchipelException;
	/**
	 * Initial-upload helpers: this one lists rows per customer in a given language, the next lists
	 * sizes per product, and the third returns a String description. The third is looked up by
	 * productCode and sizeCode strings instead of IDs.
	 */
	public ArrayList getPLPCForInitialUpload(Transaction aTransaction,long customerID,long languageID) throws ServerArchipelException;
	public ArrayList getPLPCSizesForInitialUpload(Transaction aTransaction,long customerID,long productID) throws ServerArchipelException;
	public String getPLPCDescriptionForInitialUpload(Transaction aTransaction,long customerID,String productCode,String sizeCode)throws ServerArchipelException;
	
	/**
	 * This form filters by a single dayID; the next form takes a deliverySchemeID instead.
	 */
	public ArrayList getPLPCWithoutOtherBillingDay(Transaction aTransaction,long customerID,long dayID) throws ServerArchipelException;
	public ArrayList getPLPCWithoutOtherBillingDays(Transaction aTransaction,long customerID,long deliverySchemeID) throws ServerArchipelException;
	/**
	 * Write methods keyed by customerID and day IDs. copyDeliveryDay copies the delivery days of
	 * fromDayID to toDayID; deleteDeliveryDay removes dayID.
	 */
	public void copyDeliveryDay(Transaction aTransaction,long customerID,long fromDayID,long toDayID) throws ServerArchipelException;
	/**
	 * Takes the same customerID/dayID pair as getPLPCWithoutOtherBillingDay, so callers can check
	 * the affected rows before deleting.
	 */
	public void deleteDeliveryDay(Transaction aTransaction,long customerID,long dayID) throws ServerArchipelException;
	
	/**
	 * This is the widest soil-count query. getCollectionForSoilCountInternalCalc takes a SoilCount
	 * object instead of soilCountID and processBusinessUnitID.
	 */
	public ArrayList getCollectionForSoilCount(Transaction aTransaction,long distributionPointID,long customerID,Date useDate,long soilCountID,boolean alsoLoanProducts,long processBusinessUnitID,boolean calledFromCleanroomBatch,long washingProcessID)throws ServerArchipelException;
	
	/**
	 * Keyed by customer, product and laundryActivityID only, with no size or finishing method.
	 */
	public EmblemTemplate getEmblemTemplate(Transaction aTransaction,long customerID,long productID,long laundryActivityID) throws ServerArchipelException;
	

	/**
	 * onlyActive and onlyBudgetRelevant are independent positional flags. Passing both as false
	 * applies neither filter in the call.
	 */
	public ArrayList getAllProductsPerCustomer(Transaction aTransaction,long customerID,long languageID,boolean onlyActive, boolean onlyBudgetRelevant) throws ServerArchipelException;
	
	// check is a product is "ChargeWashOnly"
	public boolean isProductChargeWashOnlyForCog(Transaction aTransaction, Date aDate,long customerId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;
	/**
	 * Same key as isProductChargeWashOnlyForCog, with the finishing-method parameter spelled
	 * finisingMethodId. The getPLPCChargeWashOnlyForCog forms further down return an int instead
	 * of a boolean.
	 */
	public boolean isProductChargeWashForCog(Transaction aTransaction, Date aDate,long customerId, long productId, long sizeDefinitionId, long finisingMethodId) throws ServerArchipelException;
	
	
	/**
	 * existsProductListPerCustomer returns an int, not a boolean. Its overloads add
	 * loadBillingMethod, then clothing, and finally a useDate in the form declared further down.
	 */
	public int existsProductListPerCustomer(Transaction aTransaction,ProductListPerCustomer aPlpc) throws ServerArchipelException;
	public int existsSizeStarForProductListPerCustomer(Transaction aTransaction,ProductListPerCustomer aPlpc,Date aDate) throws ServerArchipelException;
	public int existsProductListPerCustomer(Transaction aTransaction,ProductListPerCustomer aPlpc, boolean loadBillingMethod) throws ServerArchipelException;
	public int existsProductListPerCustomer(Transaction aTransaction,ProductListPerCustomer aPlpc, boolean loadBillingMethod, boolean clothing) throws ServerArchipelException;
	
	/**
	 * Returns a product ID as a primitive long for the given customer.
	 */
	public long getFirstProductOfProductListPerCustomer(Transaction aTransaction,long customerID) throws ServerArchipelException;
	
	public ProductListPerCustomer getPLPCWithFirstFinishingMethod(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID) throws ServerArchipelException;
	
	/**
	 * A void write that takes a generalPriceListID and a contractEndDate, with no return value to
	 * report how many rows were copied.
	 */
	public void copyPLPCFromPriceList(Transaction aTransaction,long customerID,long generalPriceListID, Date contractEndDate) throws ServerArchipelException;
	
	public void disableSoilCountPerProduct(Transaction aTransaction,PlantProcess plantProcess) throws ServerArchipelException;
	
	/**
	 * Keyed by customer and plant together, unlike most lookups, which use the four-part product
	 * key.
	 */
	public ArrayList getAllProductsForASCIIOrderForm(Transaction aTransaction,long customerID,long plantID) throws ServerArchipelException;
	/**
	 * The boxed Boolean active can also be null, unlike the primitive flags elsewhere.
	 * uniquePoolProducts is a String, and both allowed lists are raw ArrayLists. This signature
	 * fixes neither what null means nor the element types.
	 */
	public ArrayList getAllProductListPerCustomer(Transaction aTransaction, long customerId, 
			long processBusinessUnitID, long invoiceBusinessUnitID, long internalProcessingBUID,Boolean active,
			ArrayList allowedMerchandizeTypes,ArrayList allowedBillingMethods, String uniquePoolProducts,boolean specialSizes, 
			boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt) throws ServerArchipelException;
	/**
	 * Returns the merchandise type as an int. The excludeTypeOfMerchandise3 flag of
	 * getAllActiveProductListPerCustomerPerDate refers to one value of this number.
	 */
	public int getTypeOfMerchandiseFromPLPC(Transaction aTransaction,long plpcId) throws ServerArchipelException;

  /**
   * getProductListPerCustomer overloads are told apart by count and type. A call with an int
   * followed by three booleans binds to the nofItems form, not to the invoicingFrequency chain:
   * (date, 1, 2, 3, 4, 5, 0, true, true, true) picks nofItems=0. With one, two, four or five
   * booleans it binds to the invoicingFrequency forms.
   */
  public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,int invoicingFrequency) throws ServerArchipelException;
  /**
   * Keyed by row ID alone and answers with a boolean.
   */
  public boolean isPLPCUniqueCoded(Transaction aTransaction,long plpcId) throws ServerArchipelException;
 
  
  /**
   * Returns an int keyed by impProductId, impSizeId and startDate rather than the regular product
   * and size IDs.
   */
  public int checkImpProductAssignPLPC(Transaction aTransaction,long customerId,long impProductId,long impSizeId,Date startDate) throws ServerArchipelException;
  
  
  /**
   * frequency is a plain int, so its allowed values are not enforced by the signature.
   */
  public ProductListPerCustomer getAllPricesForPlpc(Transaction aTransaction, ProductListPerCustomer plpc, Date receiptDate, int frequency) throws ServerArchipelException;
  
	/**
	 * Both methods take the same customerID and int contractMode. existsProductOverview gives a
	 * boolean and this one the raw list.
	 */
	public ArrayList getProductOverview(Transaction aTransaction,long customerID,int contractMode) throws ServerArchipelException;  
	public boolean existsProductOverview(Transaction aTransaction, long customerID,int contractMode)throws ServerArchipelException;
	/**
	 * Takes productId before customerId, the reverse of most methods here. Both are long, so
	 * swapped arguments compile without error.
	 */
	public boolean isSales(Transaction aTransaction, long productId, long customerId) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,int invoicingFrequency,boolean billingRelevant) throws ServerArchipelException;
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,int invoicingFrequency,boolean billingRelevant,boolean loadDescription) throws ServerArchipelException;
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,int nofItems,boolean refreshLifespanOfClothing,boolean uniqueCodeRelevant,boolean isARentalRelevantProduct_k) throws ServerArchipelException;
 	
	public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID,int invoicingFrequency,boolean billingRelevant,boolean loadDescription, boolean loadCustomerRelated, boolean needsAdaptionFactor) throws ServerArchipelException;

	/**
	 * Returns nothing and takes only the plpc, so any outcome is reported through that object,
	 * shared state or ServerArchipelException.
	 */
	public void checkLifespan(Transaction aTransaction,ProductListPerCustomer plpc) throws ServerArchipelException;
	 /**
	  * Takes the row as loaded (originalPLPCfromDB) plus the candidate nanId, where
	  * isEANNumberUnique takes plain IDs.
	  */
	 public boolean isNANNumberUnique(Transaction aTransaction,ProductListPerCustomer originalPLPCfromDB,long nanId) throws ServerArchipelException;
	 /**
	  * The ForResValueDetail variant further down takes the full flag list, while this form takes
	  * only the date and four-part key.
	  */
	 public ProductListPerCustomer getProductListPerCustomerForResValue(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
	 /**
	  * Combines a String sortAddress with two flags and a fromDate/toDate range, answering only
	  * whether a match exists.
	  */
	 public boolean existsPlpcLocation(Transaction aTransaction, long customerID,long plantID,String sortAddress,boolean onlyThoseForIssue,boolean onlyActive, Date fromDate, Date toDate) throws ServerArchipelException;
		/**
		 * Returns the sort address as a String for one row and plant.
		 * getSortAddressPerCustProdSizeFmForOutscanScreen reaches it through the four-part key
		 * instead.
		 */
		public String getSortAddressForPlpcIdAndPlantId(Transaction aTransaction,long plpcId,long plantId) throws ServerArchipelException;
		/**
		 * A mirror pair with no Transaction: this one fixes the finishing method and lists sizes,
		 * while the next one fixes the size and lists finishing methods, both within
		 * priceListCustomerID.
		 */
		public ArrayList getProdContractSizesInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID, long finishingMethodID) throws ServerArchipelException;
		public ArrayList getProdContractFinMethInPriceListPerCustomer(long customerID, long productID, long priceListCustomerID,long sizeDefinitionID) throws ServerArchipelException;
	 	/**
	 	 * The first two forms order the arguments customerID, productID, invoiceDate. The third
	 	 * puts invoiceDate before productID and swaps rentItemVersionID and plantID for
	 	 * finishingMethodID, excludeEasyCare and billingMethod. The position of the Date is what
	 	 * tells them apart at compile time.
	 	 */
	 	public int getCirculatingInventory(Transaction aTransaction,long customerID,long productID ,Date invoiceDate , long rentItemVersionID,long sizeDefinitionID,long plantID) throws ServerArchipelException;
		public int getCirculatingInventory(Transaction aTransaction,long customerID,long productID ,Date invoiceDate , long rentItemVersionID,long sizeDefinitionID,long plantID,boolean isMoveWearer) throws ServerArchipelException;
		public int getCirculatingInventory(Transaction aTransaction,long customerID ,Date invoiceDate , long productID,long sizeDefinitionID,long finishingMethodID,boolean excludeEasyCare, long billingMethod)	throws ServerArchipelException;

	 /**
	  * getProductsForSoilCount and getSizesForSoilCount have twins ending in FromWashPriceTable
	  * with identical parameter lists. Only the name selects the source.
	  */
	 public ArrayList getProductsForSoilCount(Transaction aTransaction,long customerID,Date receiptDate,boolean withSizeStar) throws ServerArchipelException;
	 
	 public ArrayList getSizesForSoilCount(Transaction aTransaction,long customerID,Date receiptDate,long productId) throws ServerArchipelException;	

	 /**
	  * Adds useDate to the transactionless form of getProdContractFinMethCollection.
	  */
	 public ArrayList getProdContractFinMethCollection(long customerID,long productID, Date useDate) throws ServerArchipelException;
	 
	 /**
	  * The widest form, adding a Transaction and excludeConvertedPlpc to the dated query.
	  */
	 public ArrayList getProdContractFinMethCollection(Transaction aTransaction,long customerID,long productID, Date useDate,boolean excludeConvertedPlpc) throws ServerArchipelException;

		

	 /**
	  * Same parameters as getProductsForSoilCount, so the two can be swapped without a compile
	  * error.
	  */
	 public ArrayList getProductsForSoilCountFromWashPriceTable(Transaction aTransaction,long customerID,Date receiptDate,boolean withSizeStar) throws ServerArchipelException;
	 
	 public ArrayList getSizesForSoilCountFromWashPriceTable(Transaction aTransaction,long customerID,Date receiptDate,long productId) throws ServerArchipelException;


		/**
		 * Omits size and finishing method, so it is keyed by customer and product only for the
		 * given date.
		 */
		public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction,Date useDate,long customerID,long productID) throws ServerArchipelException ;
	
		/**
		 * Filters by distribution point and customer over a startDate/endDate range, with
		 * SelectionCriteria applied on top.
		 */
		public ArrayList getPendingDeliveries(Transaction aTransaction,SelectionCriteria selectionCriteria, long distributionPointID, long customerID, Date startDate, Date endDate) throws ServerArchipelException;
		
		
		  /**
		   * The int group is a positional selector whose allowed values the signature does not
		   * list.
		   */
		  public ArrayList getCollectionForMissingPrices(Transaction aTransaction, long customerId, int group,Date useDate) throws ServerArchipelException ;
		  /**
		   * Keyed by plant only, with no customer or date.
		   */
		  public ArrayList getProductListsForExportToIndaut(Transaction transaction, long plantID) throws ServerArchipelException;
		  
		  /**
		   * Returns a long rather than the rows themselves. Like
		   * setProductListPerCustomerInactive, it takes the progress listener before the
		   * transaction.
		   */
		  public long createReportParamsForCustomerPrices(ProxyCallbackProgressListener progressListener,Transaction aTransaction, Date useDate, long customerID,long maxCustomerNumber,long businessUnitID) throws ServerArchipelException;
		  
		  /**
		   * numMinimum is passed with the row ID; the void return gives no count of days copied.
		   */
		  public void copyProductDeliveryDaysFromCustomer(Transaction aTransaction, long plpcId, int numMinimum)  throws ServerArchipelException;
		  
		  /**
		   * Passes the current finishing method and the plpcID together with a date range, and
		   * answers only whether another finishing method matches.
		   */
		  public boolean existsAnotherFinMethodForInvWashBasedOnSoil(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long currentFinishingMethodId, Date fromDate, Date toDate,long plpcID) throws ServerArchipelException;

		  
		  /**
		   * Returns a boolean despite the get-prefix.
		   */
		  public boolean getPLPCCustomerRelated(Transaction aTransaction,long customerID,long productID,long sizeID,long finishingMethodID) throws ServerArchipelException ;
		  
		  public String getSortAddressPerCustProdSizeFmForOutscanScreen(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long plantID) throws ServerArchipelException;
		  
		  /**
		   * plpcIDexclude names a row to leave out of the check, so a row being edited can be
		   * tested against the others.
		   */
		  public boolean isPLPCCodeUniquely(Transaction aTransaction,Date receiptDate,long customerId,long productId,long sizeDefinitionID, long plpcIDexclude) throws ServerArchipelException;

		  /**
		   * Takes the contractEndDate of the current row and returns a java.sql.Date.
		   */
		  public Date getStartDateForNextActivePlpc(Transaction aTransaction, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date contractEndDate) throws ServerArchipelException;

	      public ArrayList getCollectionForProductConversion(Transaction aTransaction, long customerID,long productID, long sizeDefinitionID,long finishingMethodID, Date receiptDate) throws ServerArchipelException;
	    	
	    /**
	     * Has no finishing-method parameter, unlike most single-row lookups here.
	     */
	    public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID, boolean refreshLifespanOfClothing, boolean uniqueCodeRelevant) throws ServerArchipelException;

	    /**
	     * Two ways to reach the put-up type: by date and four-part key here, or by an
	     * already-loaded plpc plus productID in the next form.
	     */
	    public int getSpecificPutUpTypeByPLPC(Transaction aTransaction,Date useDate,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;

	    public int getSpecificPutUpTypeByPLPC(Transaction aTransaction,ProductListPerCustomer plpc, long productID) throws ServerArchipelException;

	    /**
	     * Keyed by plant and product with no customer, so one call can touch rows of more than one
	     * customer.
	     */
	    public void updateForPlantSpecificSettings(Transaction aTransaction, long plantID, long productID, int putUpType, long washingProcessID) throws ServerArchipelException;

		    /**
		     * helper for non pool products since order issues require a plpc
		     * depending on the billing method
		     * @param anATransaction
		     * @param uniqueItemID - non pool unique item id
		     * @param aProductId
		     * @param aSizeId
		     * @param finishingMethodID - finishing method id
		     * @throws ServerArchipelException
		     */
	    public PersistentObject getPLPCForNonPoolItem(Transaction anATransaction, long uniqueItemID, long aProductId, long aSizeId, long finishingMethodID) throws ServerArchipelException;

		/**
		 * Returns a delivery scheme ID as a long, chosen by customer, distribution point, date and
		 * the four-part key.
		 */
		public long getHighestFreqDeliverySchemeIdFromSdl(Transaction anATransaction,long customerId,long distributionPointID,Date useDate,long productId,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
		/**
		 * Declares plain Exception, the broadest throws clause in this interface, so callers must
		 * catch or rethrow Exception.
		 */
		public void testAllPrices(Transaction aTransaction) throws Exception;
		
		/**
		 * Both PDA feeds return a StringBuffer rather than rows. The first is keyed by
		 * invReportClassID and a stock Timestamp; the second by plant, customer and date with an
		 * int nofPinsOrderAkonto.
		 */
		public StringBuffer getPDAContractProducts(Transaction aTransaction, long invReportClassID, Timestamp stockTimeStamp, long articleGroupId, boolean  removeNonStockProds) throws ServerArchipelException;
		public StringBuffer getPDAContractCustomer(Transaction aTransaction, long invReportClassID, long plantId, long customerID, Date useDate, int nofPinsOrderAkonto, long articleGroupId, boolean addCogAndMarquee) throws ServerArchipelException;

		/**
		 * Keyed by row ID alone and returns the object rather than a flag.
		 */
		public ProductListPerCustomer loadPLPCminInfo(Transaction aTransaction, long plpcID) throws ServerArchipelException;
		/**
		 * The second form adds useSubscriptionReturnDate; both return an int.
		 */
		public int getDelayedEvenExchangeFromPLCP(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;
		public int getDelayedEvenExchangeFromPLCP(Transaction aTransaction,long customerID,long productID,long sizeDefinitionID,long finishingMethodID, boolean useSubscriptionReturnDate) throws ServerArchipelException;
		
		
		/**
		 * Checks by product and finishing method only, with no customer, date or size.
		 */
		public boolean existsPLPCForProductAndFinishingMethod(Transaction aTransaction, long productID, long finishingMethodID) throws ServerArchipelException;

		/**
		 * Keyed by customer and product only.
		 */
		public ProductListPerCustomer getPLPCForLctTransaction(Transaction aTransaction, long customerID, long productID)throws ServerArchipelException; 
		
		/**
		 * Takes both a plpcID and the product, size and finishing-method IDs, plus useDate, and
		 * returns a raw list.
		 */
		public ArrayList getPrices(Transaction aTransaction, long plpcID, long productID,
				long sizeDefinitionID, long finishingMethodID, Date useDate)	throws ServerArchipelException;


		/**
		 * Keyed by invoiceReportClassId in place of customerID, like getPLPCForInvoiceLineAdjust,
		 * loadPLPForWeb, getCustomDescriptions and the rent business-unit methods further down.
		 */
		public ProductListPerCustomer getPLPCWithSameShortCountCode(
		Transaction aTransaction, long invoiceReportClassID, String shortCountCode,	long productID, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;
		
		/**
		 * A void write keyed by customerID alone.
		 */
		public void updateCustomerRelated(Transaction aTransaction, long customerID)	throws ServerArchipelException;

		/**
		 * Takes the same IDs as loadPLPForWeb plus a useDate.
		 */
		public ProductListPerCustomer getPLPCForInvoiceLineAdjust(Transaction aTransaction, long invoiceReportClassId, long productId,long sizeDefinitionId,long finishingMethodId,Date useDate) throws ServerArchipelException;

		/**
		 * Takes a finishingMethodID and also returns a finishing-method ID as a long.
		 */
		public long getFinishingMethodForProductSizeFM(Transaction aTransaction, long customerID, long productID,long sizeDefinitionID,long finishingMethodID) throws ServerArchipelException;

		/**
		 * The exact-match form returns one DTO, while getAllPSFMForShortCode returns a raw list
		 * for the same customer and shortCode.
		 */
		public obvatia.bl.pwb.DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(Transaction aTransaction, long customerID, String shortCode) throws ServerArchipelException;
		public ArrayList getAllPSFMForShortCode(Transaction aTransaction,long customerID, String shortCode) throws ServerArchipelException;
		/**
		 * Returns the finishingmethods of each plpc where the daterange is valid
		 * @param aTransaction
		 * @param customerID - customer id
		 * @param productId
		 * @param sizeDefinitionId
		 * @param onlyWashed set to true, if plpcs with billing method 4 should be left out
		 * @return ArrayList<FinishingMethod>
		 * @throws ServerArchipelException
		 */
		public ArrayList<obvatia.bl.product.FinishingMethod> getPLPCFinishingMethods(Transaction aTransaction,long customerID,long productId, long sizeDefinitionId, boolean onlyWashed) throws ServerArchipelException;

		/**
		 * Overload chain returning the billing method as an int: later forms add useDate, then
		 * forRRAgettingRentRelevantProducts.
		 */
		public int getPLPCBillingMethod(Transaction aTransaction,long customerID,long productId,long sizeDefinitionId, long finishingMethodId)
				throws ServerArchipelException;

		public int getPLPCBillingMethod(Transaction aTransaction,long customerID, long productId, long sizeDefinitionId,	long finishingMethodId, Date useDate) throws ServerArchipelException;

		public int getPLPCBillingMethod(Transaction aTransaction,
				long customerID, long productId, long sizeDefinitionId,
				long finishingMethodId, Date useDate,
				boolean forRRAgettingRentRelevantProducts)
				throws ServerArchipelException;
		

		/**
		 * Returns a size ID as a long for customer, product and finishing method.
		 */
		public long getFirstSizeNotStar(Transaction aTransaction,long customerID,long productId,long finishingMethodID) throws ServerArchipelException;

		/**
		 * Keyed by rentArticleTypeId alone.
		 */
		public ProductListPerCustomer getPLPCbelongingToRAT(Transaction aTransaction,
				long rentArticleTypeId) throws ServerArchipelException;

		/**
		 * Returns an int rather than the boolean of isProductChargeWashOnlyForCog. This form is
		 * keyed by row ID; the later form uses date and the four-part key.
		 */
		public int getPLPCChargeWashOnlyForCog(Transaction aTransaction,
				long productListPerCustomerId) throws ServerArchipelException;


		/**
		 * Returns a StandardDeliveryLine rather than a plain number.
		 */
		public StandardDeliveryLine getMinFrequencyPerPLPC(Transaction aTransaction,
				long productListPerCustomerId, Date useDate) throws ServerArchipelException;

		public int getPLPCChargeWashOnlyForCog(Transaction aTransaction
				,Date useDate,long customerId, long productId
				, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

		/**
		 * Takes plpcID, deliverySchemeId and customerID together and returns a raw list.
		 */
		public ArrayList loadDeliveryDaysPerDeliveryScheme(
				Transaction aTransaction, long plpcID,
				long deliverySchemeId, long customerID)
				throws ServerArchipelException ;
		/**
		 * A void write that sets one delivery scheme ID on one row.
		 */
		public void updateDeeDeliveryScheme(Transaction aTransaction,
				long productListPerCustomerId, long deliverySchemeId)
				throws ServerArchipelException;

		/**
		 * Has no finishing-method parameter, unlike isFreeCleanChange and the other four-part
		 * checks.
		 */
		public boolean isAutomaticSales(Transaction aTransaction,
				long customerId, long productId, long sizeDefinitionId,
				Date useDate) throws ServerArchipelException;

		/**
		 * Parameter order matches getCollectionForSoilCount except that the SoilCount object sits
		 * where soilCountID was and processBusinessUnitID is dropped.
		 */
		public ArrayList getCollectionForSoilCountInternalCalc(Transaction aTransaction, long distributionPointID,long customerID,Date useDate,SoilCount soilCount,boolean alsoLoanProducts,boolean calledFromCleanroomBatch,long washingProcessID) throws ServerArchipelException;

		/**
		 * plpcId names the row to leave out of the collection.
		 */
		public ArrayList getAllOtherPLPCs(Transaction aTransaction,long plpcId,SelectionCriteria selectionCriteria) throws ServerArchipelException;

		/**
		 * Applies one int chargeExcess to a raw list of rows.
		 */
		public void updateChargeExcess(Transaction aTransaction,int chargeExcess, ArrayList subscriptionRentalPLPCs) throws ServerArchipelException;

		/**
		 * Takes only SelectionCriteria, so every filter travels inside that object.
		 */
		public ArrayList getPLPCDeliveryHistory(Transaction aTransaction,SelectionCriteria selectionCriteria) throws ServerArchipelException;
		/**
		 * Returns the bundle size for the given attributes, if it does not exist 1 will be returned
		 * @param aTransaction Transaction instance
		 * @param customerID Customer ID
		 * @param _aProductID Product ID
		 * @param _aSizeDefinitionID Size ID
		 * @param _aFinishingMethodID FinishingMethod ID
		 * @return int integer of bundle size
		 * @throws ServerArchipelException
		 */
		public int getBundleSize(Transaction aTransaction,long customerID, long _aProductID, long _aSizeDefinitionID, long _aFinishingMethodID) throws ServerArchipelException;
		/**
		 * Overload chain in which each form adds one parameter: distributionPointID,
		 * excludeTypeOfMerchandise3, billingMethodToSkip as an int, then
		 * addRentalQuantityAdjustments.
		 */
		public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction _aTransaction, long _aCustomerID, Date _aCheckDate, long businessUnitID) throws ServerArchipelException;
		
		public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction _aTransaction, long _aCustomerID, Date _aCheckDate, long businessUnitID, long distributionPointID) throws ServerArchipelException;

		public ArrayList getAllActiveProductListPerCustomerPerDate(
				Transaction aTransaction, long customerID,
				Date checkDate, long businessUnitID, long distributionPointID, boolean excludeTypeOfMerchandise3)
				throws ServerArchipelException;
		
		public ArrayList getAllActiveProductListPerCustomerPerDate(
				Transaction aTransaction, long customerID,
				Date checkDate, long businessUnitID, long distributionPointID, boolean excludeTypeOfMerchandise3, int billingMethodToSkip)
				throws ServerArchipelException;
	
		public ArrayList getAllActiveProductListPerCustomerPerDate(Transaction aTransaction,long customerID,Date checkDate,long businessUnitID, long distributionPointID, boolean excludeTypeOfMerchandise3,int billingMethodToSkip, boolean addRentalQuantityAdjustments) throws ServerArchipelException;
		/**
		 * The widest existsProductListPerCustomer form, adding useDate after loadBillingMethod and
		 * clothing.
		 */
		public int existsProductListPerCustomer(Transaction aTransaction,ProductListPerCustomer aPlpc, boolean loadBillingMethod, boolean clothing,Date useDate) throws ServerArchipelException;

		/**
		 * Four-ID lookup with invoiceReportClassId first and no date.
		 */
		public ProductListPerCustomer loadPLPForWeb(Transaction aTransaction,long invoiceReportClassId,long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

		public ArrayList getCustomDescriptions(Transaction aTransaction,Date useDate, long invoiceReportClassId,long productId,long sizeDefinitionId,long finishingMethodId)	throws ServerArchipelException;

		/**
		 * Keyed by customer and product only.
		 */
		public ArrayList getDefaultValuesForStockTakeInsert(Transaction aTransaction, long customerID, long productId)	throws ServerArchipelException;

		

		/**
		 * Keyed by invoiceReportClassId, product and size, with no finishing method.
		 */
		public int getPLPCBillingMethodForSizeStar(Transaction aTransaction,long invoiceReportClassId,long productId,long sizeDefinitionId)
				throws ServerArchipelException;
		public boolean existsSDLForPLPC(Transaction aTransaction, long plpcId) throws ServerArchipelException;
		
		/**
		 * Keyed by customerID alone.
		 */
		public ArrayList getPLPCForGDABSStandardInitialUpload(Transaction aTransaction,long customerID) throws ServerArchipelException;

		/**
		 * One of the few methods here with a typed return, ArrayList<Product>.
		 */
		public ArrayList<Product> getAllActivePoolProductsPerCustomer(Transaction aTransaction,long customerID,long languageID) throws ServerArchipelException;
		/**
		 * The parameter is an invoiceReportClassId, not a customer ID.
		 */
		public ArrayList getActivePLPCForCustomer(Transaction aTransaction,long invoiceReportClassId) throws ServerArchipelException;

		/**
		 * Takes a raw Connection instead of a Transaction, like isPLPCTheOnlyRowActive and
		 * existsGDWithConditions. Callers pass a connection they already hold.
		 */
		public ArrayList loadActiveDeliveryDays(Connection con,long plpcID, Date useDate,	long customerID,long productId,long sizeDefinitionId,long finishingMethodID)	throws ServerArchipelException;
		/**
		 * The rent business-unit methods mix keys: the update takes invoiceReportClassId and
		 * ownerPlantId, while the lookup and the RQA update take customer and the product IDs.
		 */
		public void updateRentBUFromPLPC(Transaction aTransaction, long invoiceReportClassId, long ownerPlantId, long businessUnit) throws ServerArchipelException;
		public ProductListPerCustomer getPLPCRentBU(Transaction aTransaction, long customerID, long productId,long sizeDefinitionId,long finishingMethodID,Date useDate) throws ServerArchipelException;
		public void updatePLPCRentBusinessUnitForRQA(Transaction aTransaction, long customerId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;
		public int getPLPCSelfPayment(Transaction aTransaction, long invoiceReportClassId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;
		
		/**
		 * Returns a java.sql.Timestamp for one row.
		 */
		public Timestamp getTimestampFromPLPC(Transaction aTransaction, long productListPerCustomerId) throws ServerArchipelException;


		/**
		 * Overload chain keyed by a UniqueItem and date. Later forms add numberOfScan,
		 * createIfEmpty, onBlurPressed, useLocationBoundary and heavyTraceLog, one at a time.
		 */
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction,Date useDate,UniqueItem uniqueItem) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction,Date useDate,UniqueItem uniqueItem, int numberOfScan) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction,Date useDate,UniqueItem uniqueItem, int numberOfScan, boolean createIfEmpty) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction,Date useDate,UniqueItem uniqueItem, int numberOfScan, boolean createIfEmpty, boolean onBlurPressed) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction,Date useDate,UniqueItem uniqueItem, int numberOfScan, boolean createIfEmpty, boolean onBlurPressed, boolean useLocationBoundary) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Transaction aTransaction, Date useDate, UniqueItem uniqueItem, int numberOfScan, boolean createIfEmpty, boolean onBlurPressed, boolean useLocationBoundary, boolean heavyTraceLog) throws ServerArchipelException;

		/**
		 * A void write setting one imageCareId on one row.
		 */
		public void updateImageCare(Transaction aTransaction, long productListPerCustomerId, long imageCareId) throws ServerArchipelException;

		/**
		 * Takes customerID last, after the product, size and finishing-method IDs, unlike most
		 * methods here.
		 */
		public boolean isEasyCareFromPLPC(Transaction aTransaction,
				long productId, long sizeDefinitionId, long finishingMethodId,
				long customerID) throws ServerArchipelException;
		/**
		 * Takes a typed List of customers and one Plant, and returns a typed list of
		 * CustomerProductDTO.
		 */
		public ArrayList<CustomerProductDTO> getAllCustomerPlpcForRA(Transaction aTransaction, List<Customer> customers, Plant plant) throws ServerArchipelException;
		
		public boolean isFreeCleanChange(Transaction aTransaction, Date useDate,
				long customerId, long productId, long sizeDefinitionId,
				long finishMethodId) throws ServerArchipelException ;


		
		/**
		 * The widest form of the invoicingFrequency chain, adding retrieveInactiveProducts after
		 * needsAdaptionFactor.
		 */
		public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int invoicingFrequency, boolean billingRelevant, boolean loadDescription, boolean loadCustomerRelated, boolean needsAdaptionFactor, boolean retrieveInactiveProducts) throws ServerArchipelException;
		public ProductListPerCustomer getProductListPerCustomerForResValueDetail(Transaction aTransaction,
				Date useDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
				int invoicingFrequency, boolean billingRelevant, boolean loadDescription, boolean loadCustomerRelated,
				boolean needsAdaptionFactor, boolean retrieveInactiveProducts) throws ServerArchipelException;

		/**
		 * Takes and returns typed lists of rows, filtered by distribution point and date.
		 */
		public ArrayList<ProductListPerCustomer> getSoilCountFilteredOnDeliveryScheme(Transaction aTransaction, ArrayList<ProductListPerCustomer> filteredPLPCs, long distributionPointID, Date useDate) throws ServerArchipelException;
		
		/**
		 * Looked up by productCode and sizeDesc strings rather than IDs.
		 */
		public ProductListPerCustomer getProductListPerCustomerForGD(Transaction aTransaction, long customerID,String productCode, String sizeDesc) throws ServerArchipelException;
		
		/**
		 * Returns a scheme ID as a long, keyed by invoiceReportClassId.
		 */
		public long getResidualValueSchemeID(Transaction aTransaction, long invoiceReportClassId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

		/**
		 * The pre-wash updates take an int preWash: one is keyed by customer, the other by product
		 * with a laundryRelevant flag. The two checks that follow answer with booleans.
		 */
		public void updatePLPCPreWashFromCustomer(Transaction aTransaction, long customerId,int preWash) throws ServerArchipelException;
		public void updatePLPCPreWashFromProduct(Transaction aTransaction, long productId,boolean laundryRelevant,int preWash) throws ServerArchipelException;
		public boolean existsPLPCForAllowPreWashCustomer(Transaction aTransaction, long customerId,boolean useForDate, boolean useProductRFL ) throws ServerArchipelException;
		public boolean existsPLPCForAllowPreWashProduct(Transaction aTransaction, long productId,boolean filterCustomer,boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException;
		/**
		 * The single boolean onlyRentalRelevantProdct tells this apart from the plain dated lookup
		 * with the same leading parameters.
		 */
		public ProductListPerCustomer getProductListPerCustomer(Transaction aTransaction, Date useDate, long customerID,long productID, long sizeDefinitionID, long finishingMethodID, boolean onlyRentalRelevantProdct) throws ServerArchipelException;
				
		/**
		 * Answers whether any row of the customer uses the given deliverySchemeID.
		 */
		public boolean existsPLPCWithDeeSchemeDelivery(Transaction aTransaction, long customerId, long deliverySchemeID) throws ServerArchipelException;
		
		/**
		 * The GD import trio: this lists active garment rows, markPLPCsGDImportRelevant writes
		 * flags on a given list, and isPLPCTheOnlyRowActive works on a raw Connection with a
		 * dateRanged flag.
		 */
		public ArrayList<ProductListPerCustomer> getActivePLPCGarmentsForGDImportRelevant(Transaction aTransaction, long customerId) throws ServerArchipelException;;
		public boolean isPLPCTheOnlyRowActive(Connection connection, ProductListPerCustomer givenPlpc,boolean dateRanged) throws ServerArchipelException;
		public void markPLPCsGDImportRelevant(Transaction aTransaction, ArrayList<ProductListPerCustomer> activePlpcs) throws ServerArchipelException;
		public boolean existsGDWithConditions(Connection con, long customerId) throws ServerArchipelException;
		
	    /**
	     * Both packing-note helpers declare SQLException. retrieveStandardDeliveryForCreatePNL
	     * returns nothing, so its result reaches the caller through the passed objects.
	     */
	    public ProductListPerCustomer retrievePLPCForCreatePNL(Transaction aTransaction, Product product,PackingNoteLine packingNoteLine) throws java.sql.SQLException;
		public void retrieveStandardDeliveryForCreatePNL(Transaction aTransaction, PackingNoteLine packingNoteLine,Product product, PackingNote packingNote,StandardDelivery standardDelivery)throws SQLException;
		/**
		 * Takes customerId and the Customer object together and returns a typed list of Strings.
		 */
		public ArrayList<String> runCheckPriceListPerCustomer(Transaction aTransaction, long customerId, Customer customer, Date useDate) throws java.sql.SQLException;
		/**
		 * The copy checks share the same parameters (transaction, customer, plpc).
		 * checkProductGroupNotDefinedForCopyPLPC returns a String, the others an int.
		 */
		public int checkProductAlreadyDefinedForCopyPLPC(Transaction aTransaction, Customer customer, obvatia.bl.customer.ProductListPerCustomer plpc) throws java.sql.SQLException;
		public int checkProductAlreadyDefinedFMForCopyPLPC(Transaction aTransaction, Customer customer, obvatia.bl.customer.ProductListPerCustomer plpc) throws java.sql.SQLException;
		public String checkProductGroupNotDefinedForCopyPLPC(Transaction aTransaction, Customer customer, obvatia.bl.customer.ProductListPerCustomer plpc) throws java.sql.SQLException;
		public int checkActivityNotDefinedForCopyPLPC(Transaction aTransaction, Customer customer, obvatia.bl.customer.ProductListPerCustomer plpc) throws java.sql.SQLException;
		public int checkCustomerActivityExistForCopyPLPC(Transaction aTransaction, Customer customer, obvatia.bl.customer.ProductListPerCustomer plpc) throws java.sql.SQLException;
		
		/**
		 * Takes Product, SizeDefinition and FinishingMethod objects rather than IDs, and returns a
		 * double.
		 */
		public double determinePriceForResValueWearerReport(Transaction aTransaction, long customerId, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, long plantId, boolean includeKoboldResidualValue)  throws ServerArchipelException;
		/**
		 * Works from a UniqueItem and date rather than the four-part key.
		 */
		public double getResidualValueWithLinearDepreciationPrice(Transaction aTransaction, UniqueItem uniqueItem, Date useDate) throws ServerArchipelException;
		
		/**
		 * Returns a double, unlike the int quantities elsewhere.
		 */
		public double getSoilWeight(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

		public boolean isSterilizationRequired(Transaction aTransaction, long customerId, long productId, long sizeDefinitionId, long finishingMethodId) throws ServerArchipelException;

		/**
		 * Takes a ProductListPerDistributionPoint with the customerID, not product IDs.
		 */
		public ProductListPerCustomer getProductListPerCustomerForLA(Transaction aTransaction, long customerID, ProductListPerDistributionPoint plpdp) throws ServerArchipelException;

	}
