/*
 * Declares price checks, conversion lookups, existence checks and phase-out updates for product
 * conversions, extending the generic persistence delegate typed to ProductConversion. Several
 * operations come in overloads: each price check accepts either one size code or an array of them,
 * and getProductConversionForWearerInventory and getProductConversionDTO each gain an extra
 * parameter in their second form. Results vary: ProductConversion, ProductConversionSize or
 * DTOProductConversion objects, raw ArrayLists, a typed List, a Long-to-Long map, counts, ids and
 * booleans. Every method takes the caller's Transaction first and throws ServerArchipelException.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IPDProductConversion
    extends
        IPersistenceDelegate<ProductConversion>
{

  /**
   * The price comes back as a String, not a numeric type, so callers parse it themselves; the next
   * overload differs only in taking several size codes.
   */
  public String checkCustomerPriceForProductSize(
      Transaction transaction,
      String productSizeCode, long productGroupId, long batchId, long publicBatchId, boolean getDefaultSellingPrice
  )
      throws ServerArchipelException;

  /**
   * String productSizeCode[] is the C-style array declarator, the same type as String[]; only the
   * array form separates this overload from the one above.
   */
  public String checkCustomerPriceForProductSize(
      Transaction transaction,
      String productSizeCode[], long productGroupId, long batchId, long publicBatchId, boolean getDefaultSellingPrice
  )
      throws ServerArchipelException;

  /**
   * The same single-code and array pair as above, keyed by productListPerCustomerId instead of the
   * product group id and the two batch ids.
   */
  public String checkCustomerPriceForPlpc(
      Transaction transaction,
      String productSizeCode, long productListPerCustomerId, boolean getDefaultSellingPrice
  )
      throws ServerArchipelException;

  public String checkCustomerPriceForPlpc(
      Transaction transaction,
      String productSizeCode[], long productListPerCustomerId, boolean getDefaultSellingPrice
  )
      throws ServerArchipelException;


  /**
   * priceType is an int, while all five filter ids are long; the result is a raw ArrayList.
   */
  public ArrayList getAllPrices(Transaction transaction, int priceType, long plpcId, long customerId,
      long productId, long sizeId) throws ServerArchipelException;


  /**
   * Takes no id or criteria beyond the transaction, so the implementation alone decides which rows
   * are deleted.
   */
  public void deleteNewConversions(Transaction transaction)
      throws ServerArchipelException;


  public void updatePhaseOutProductConversion(Transaction transaction,
      long productId, long productSizeId) throws ServerArchipelException;


  /**
   * Declared without the public modifier, but interface methods are implicitly public, so its
   * visibility matches the others.
   */
  long getPhaseOutProductConversion(Transaction transaction, long productId, long customerId)
      throws ServerArchipelException;


  /**
   * Returns a typed List<ProductConversion> for the same three ids that the boolean
   * existsProductConversion below takes.
   */
  public List<ProductConversion> getProductConversion(Transaction transaction, long customerId,
      long productSizeId, long destinationProductId) throws ServerArchipelException;


  public boolean existsProductConversion(Transaction transaction, long customerId,
      long productSizeId, long destinationProductId) throws ServerArchipelException;


  /**
   * Adds the source and destination size definition ids and a wearer inventory id to the three-id
   * overload above.
   */
  public boolean existsProductConversion(Transaction transaction, long customerId,
      long productSizeId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId)
      throws ServerArchipelException;


  /**
   * sizestarID is a long id, the same as wearerInventoryID; the overload below adds a destination
   * flag.
   */
  public ProductConversion getProductConversionForWearerInventory(
      Transaction transaction, long wearerInventoryID, long sizestarID)
      throws ServerArchipelException;


  /**
   * Same lookup as the overload above with an explicit destination flag.
   */
  public ProductConversion getProductConversionForWearerInventory(
      Transaction transaction, long wearerInventoryID, long sizestarID, boolean destination)
      throws ServerArchipelException;


  /**
   * Reports its answer as a primitive int count, keyed by a whole ProductListPerCustomer object
   * rather than an id.
   */
  public int getNumberOfDependentRecords(Transaction transaction,
      ProductListPerCustomer productListPerCustomer)
      throws ServerArchipelException;


  /**
   * Takes a raw HashMap and returns a raw ArrayList, so neither the key, value nor element types
   * are fixed here.
   */
  public ArrayList loadInfoForAllProdConversions(Transaction transaction, HashMap allProdConv)
      throws ServerArchipelException;


  /**
   * Outside addMode a conversion that has already started is preferred; otherwise a future one
   * is returned.
   */
  public DTOProductConversion getProductConversionDTO(Transaction transaction,
      long customerID, long productID, boolean addMode, long distributionPointId)
      throws ServerArchipelException;


  public boolean checkProductConversionForMoveWearerEmployment(
      Transaction transaction, long customerID, long wearerEmploymentID)
      throws ServerArchipelException;


  /**
   * fromCustomerId is paired with a workorder id instead of the customerID used by the
   * neighbouring lookups.
   */
  public ProductConversion getProductConversionWO(Transaction transaction,
      long fromCustomerId, long productID, long workorderID)
      throws ServerArchipelException;


  /**
   * checkSource matches productID against the source product rather than the destination product.
   */
  public ProductConversion getProductConversionForMoveWearer(
      Transaction transaction, long customerID, long productID, int checkDate, boolean checkSource)
      throws ServerArchipelException;


  /**
   * checkDate is an int, not a date type, as it is in getProductConversionForMoveWearer and
   * getProductConversionForIssueSubstitute.
   */
  public ProductConversionSize getProductConversionForIssue(
      Transaction transaction, long customerID, long sourceProductID, long wearerInventoryID,
      long sourceSizeDefinitionID, int checkDate, boolean checkSource)
      throws ServerArchipelException;


  /**
   * Keyed only by a workorder line id, as are the linen and garment lookups below, and it returns
   * a ProductConversionSize.
   */
  public ProductConversionSize getProductConversionForIssueSubstitute(
      Transaction transaction, long workorderlineId, int checkDate)
      throws ServerArchipelException;


  public ProductConversionSize getProductConversionForLinen(
      Transaction transaction, long workorderlineId)
      throws ServerArchipelException;


  public ProductConversionSize getProductConversionForGarment(
      Transaction transaction, long workorderlineId)
      throws ServerArchipelException;


  /**
   * Takes the source product and size, a finishing method id and a conversion id, and returns a
   * raw ArrayList.
   */
  public ArrayList getPhaseOutDestinationProdSizeFM(Transaction transaction,
      long fromProdId, long fromProdSizeId, long finMethodID, long prodConvID)
      throws ServerArchipelException;


  /**
   * workorderType 1 looks for a conversion already started by source product, 2 for a future one
   * by destination product; in addMode the source product is used.
   */
  public DTOProductConversion getProductConversionDTO(Transaction transaction,
      long customerID, long productID, boolean addMode, int workorderType, long distributionPointId)
      throws ServerArchipelException;


  /**
   * The map holds boxed Long keys and values; HashMap.get returns null for an absent key, and
   * unboxing that null into a long throws NullPointerException.
   */
  public HashMap<Long, Long> getAllProductConversionForScannedUI(Transaction transaction,
      long custID, long destProdID, long destSizeID, long wiID)
      throws ServerArchipelException;

}
