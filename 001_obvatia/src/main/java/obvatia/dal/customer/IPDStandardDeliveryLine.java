/*
 * Declares loads, existence checks, amount queries, date and location updates, deletions and a
 * renewal run for standard delivery lines, as an IPDPOChild delegate typed to
 * StandardDeliveryLine. Many operations come as overload ladders that append flags at the end:
 * loadAll has seven forms and loadAllActive four. Results are mostly raw ArrayLists, plus
 * primitive counts, amounts and booleans, single lines and a JDBC PreparedStatement. Every method
 * takes a Transaction first, and all but two throw ServerArchipelException: fillAllAmounts throws
 * SQLException and prepareStatementRouteStopsForRouteInfoExport throws Exception.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.Activity;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public interface IPDStandardDeliveryLine
  extends
    IPDPOChild<StandardDeliveryLine> {

  /**
   * The overload below adds a java.sql.Date to the same plpc id lookup.
   */
  public ArrayList loadAllForPLPC(Transaction transaction, long plpcId) throws ServerArchipelException;


  public ArrayList loadAllForPLPC(Transaction transaction, long plpcId, Date date) throws ServerArchipelException;


  /**
   * The loadAllActive overloads further down add custID, then loadPLPC, then onlyForProcBU, one
   * per step, after these same three parameters.
   */
  public ArrayList loadAllActive(Transaction transaction, long standardDeliveryID, Date date) throws ServerArchipelException;


  /**
   * Keyed by plpcId, not by a standard delivery id as loadAllActive is.
   */
  public ArrayList loadAllActiveForStandardDeliveryLine(Transaction transaction, long plpcId, Date date) throws ServerArchipelException;


  /**
   * checkAmount is a separate boolean, so one plpc id can answer two different questions.
   */
  public boolean existsLinesForPLPC(Transaction transaction, long plpcId, boolean checkAmount) throws ServerArchipelException;


  /**
   * Takes the delivery period as two java.sql.Date bounds; the overload below names them
   * fromDeliveryDate and toDeliveryDate.
   */
  public ArrayList getSDLToInvoice(Transaction transaction, long plpcID, Date deliveryDateBegin, Date deliveryDateEnd) throws ServerArchipelException;


  /**
   * forInAdvanceBDE and invoiceType extend the four-argument overload above.
   */
  public ArrayList getSDLToInvoice(Transaction transaction, long plpcID, Date fromDeliveryDate, Date toDeliveryDate, boolean forInAdvanceBDE, int invoiceType) throws ServerArchipelException;


  /**
   * Sets both bounds in one call for the line id given and returns nothing.
   */
  public void updateSDLLifespan(Transaction transaction, long id, Date startDate, Date endDate) throws ServerArchipelException;


  public ArrayList getAllDeliverySchemes(Transaction transaction, long plpcID) throws ServerArchipelException;


  /**
   * Adds a date to the plpcID-only form above.
   */
  public ArrayList getAllDeliverySchemes(Transaction transaction, long plpcID, Date date) throws ServerArchipelException;


  /**
   * The exists checks below narrow the same customer, scheme and delivery point keys, first by a
   * day id and then by a line id.
   */
  public boolean existsStandardDeliveryForDeliveryScheme(Transaction transaction, long customerId, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException;


  public boolean existsStandardDeliveryForDeliverySchemeAndDay(Transaction transaction, long customerId, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException;


  public boolean existsStandardDeliveryForStandardDeliveryLine(Transaction transaction, long standardDeliveryId, long sdLineID) throws ServerArchipelException;


  /**
   * Unlike the checks above, it has no delivery point id; instead it takes owner, plpc, day,
   * product and size ids.
   */
  public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(Transaction transaction, long customerId, long ownerId, long plpcId, long dayId, long productId
      , long sizeId) throws ServerArchipelException;


  /**
   * Uses the same keys as existsStandardDeliveryForDeliveryScheme but returns the matches in a raw
   * ArrayList.
   */
  public ArrayList getStandardDeliveriesForDeliveryScheme(Transaction transaction, long customerId, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException;


  public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction transaction, long customerId, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException;


  /**
   * Adds a considerZeroAmount flag to the overload above.
   */
  public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction transaction, long customerId, long deliverySchemeID, long dayID, long deliveryPointID, boolean considerZeroAmount) throws ServerArchipelException;


  /**
   * Returns the count as a primitive int for a single plpdp id.
   */
  public int getLineCountPerPLPDP(Transaction transaction, long plpdpId) throws ServerArchipelException;


  /**
   * Filters by customer, product and size definition, with no date parameter.
   */
  public ArrayList getAllActiveForStorageScan(Transaction transaction, long customerId, long productId, long sizeDefinitionId) throws ServerArchipelException;


  /**
   * applyHolidayFactor applies the holiday usage factor to the amount.
   */
  public int getStandardAmount(Transaction transaction, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date date, boolean applyHolidayFactor) throws ServerArchipelException;


  /**
   * The second overload replaces date with startDate and adds delOnTop.
   */
  public ArrayList getMatchingSDL(Transaction transaction, long plpcID, long delSchemeID, long distrPointID, Date date) throws ServerArchipelException;


  public ArrayList getMatchingSDL(Transaction transaction, long plpcID, long delSchemeID, long distrPointID, Date startDate, boolean delOnTop) throws ServerArchipelException;


  /**
   * Keyed by one product list per distribution point id, with the quantity as an int.
   */
  public int getQtyToBeDeliveredForInscan(Transaction transaction, long productListPerDistribPointID) throws ServerArchipelException;


  /**
   * Five keys plus a date select one line; another overload below selects by a single id and a
   * date.
   */
  public StandardDeliveryLine getStandardDeliveryLine(Transaction transaction, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethodId, Date date) throws ServerArchipelException;


  /**
   * invoiceFrequencyID is an int while every other id is a long; the overload below swaps the
   * single date for a fromDate and toDate range.
   */
  public ArrayList getSDLinesWithFreeOfCharge(Transaction transaction, long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, Date date, int invoiceFrequencyID) throws ServerArchipelException;


  public ArrayList getSDLinesWithFreeOfChargeInCplPerDate(Transaction transaction, long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, Date fromDate, Date toDate, int invoiceFrequencyID)
      throws ServerArchipelException;


  /**
   * Takes a customer id and one date and returns a raw ArrayList.
   */
  public ArrayList getLinesToRecordLostCustomer(Transaction transaction, long customerId, Date date) throws ServerArchipelException;


  /**
   * calculateModus is a long, not an int or enum, so any long value type-checks.
   */
  public int getAmountForStdDeliveryLine(Transaction transaction, long stdDelLineId, long calculateModus) throws ServerArchipelException;


  /**
   * Sets amnt on the lines of dipID, prodID, sizeID and fmID (day dayID, or every day for -1);
   * the result is the number of rows updated.
   */
  public int updateStdDelAmntForAvgCalculation(Transaction transaction, long dipID, long prodID, long sizeID, long fmID, int dayID, int amnt, Date gtdate) throws ServerArchipelException;


  /**
   * Across the loadAll overloads the booleans sit side by side in different orders, for example
   * endPLPC is ninth in one form and tenth, after fromWeb, in another, so each call must match the
   * boolean order of the chosen overload.
   */
  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date deliveryDate, long webUserLanguageID) throws ServerArchipelException;


  /**
   * customerId and custID are two separate long parameters, and both must be supplied.
   */
  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC,
      boolean endPLPC) throws ServerArchipelException;


  /**
   * Returns an array of ArrayLists rather than one list, and range is a String array.
   */
  public ArrayList[] getLinesForRouteInfoExport(Transaction transaction, long customerId, Date fromDate, Date untilDate, boolean showInactive, boolean includeDeliveryScheme,
      String[] range) throws ServerArchipelException;


  /**
   * Declares the broad Exception and returns a JDBC PreparedStatement rather than results, so
   * executing and closing it falls to the caller.
   */
  public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(Transaction transaction, boolean stopsPerRoute, boolean includeDeliveryScheme,
      String[] range) throws Exception;


  /**
   * Takes customer and plant ids; the non-garment variant below has the same parameters.
   */
  public ArrayList getMinMaxDateActiveForExternalRouteOptimizationForGarments(Transaction transaction, long customerId, long plantId) throws ServerArchipelException;


  public ArrayList getDateActiveAndInactiveForExternalRouteOptimizationForNonGarments(Transaction transaction, long customerId, long plantId) throws ServerArchipelException;


  /**
   * customerIds is a single long; written output and progress go through the caller-supplied
   * FileWriter and ProxyCallbackProgressListener, and the result is a long.
   */
  public long processRenewal(Transaction transaction, long customerIds, long destDistribPointId, Date processDate, Date endDate, String routeCode, String routeName, String rouName, String countryName
      , long countryId, boolean sortBySeq, FileWriter fw, String emailAddresses, String recipientNames, ProxyCallbackProgressListener progressListener) throws ServerArchipelException;


  /**
   * Product and size arrive as String codes here, while the other getStandardDeliveriesLines
   * overload takes a day number and a Timestamp.
   */
  public ArrayList getStandardDeliveriesLines(Transaction transaction, long customerId, long deptID, String prodCode, String sizeCode, long distribPointID) throws ServerArchipelException;


  /**
   * Four ids plus a product id, with overlaps returned in a raw ArrayList.
   */
  public ArrayList getAllOverlapSDL(Transaction transaction, long plpdID, long sdID, long dsID, long productId) throws ServerArchipelException;


  public void updateStandardDeliveryLineEndDate(Transaction transaction, long customerID, Date endDate) throws ServerArchipelException;


  /**
   * Adds an Activity, and the date parameter is named orderDate instead of endDate.
   */
  public void updateStandardDeliveryLineEndDate(Transaction transaction, long customerID, Date orderDate, Activity activity) throws ServerArchipelException;


  public void updateStartDateForConfirmMountingOrder(Transaction transaction, long productListPerDistributionPointID, Date startDate) throws ServerArchipelException;


  /**
   * Takes both the new location and the old one as Strings.
   */
  public void updateStandardDeliveryLineLocation(Transaction transaction, long plpcID, String location, String oldLocation) throws ServerArchipelException;


  /**
   * Returns a StandardDelivery, not a StandardDeliveryLine, for a plpc id.
   */
  public StandardDelivery getStartDeliveryForConfirmMountingOrder(Transaction transaction, long plpcId) throws ServerArchipelException;


  /**
   * date here is a java.sql.Timestamp, not the java.sql.Date used by most other methods.
   */
  public ArrayList getStandardDeliveriesLines(Transaction transaction, long customerId, long deptID, long distribPointID, int dayNo, Timestamp date) throws ServerArchipelException;


  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date d, long webUserLanguageID, boolean loadAditional) throws ServerArchipelException;


  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date date, long webUserLanguageID, long custID, boolean loadAditional) throws ServerArchipelException;


  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC)
      throws ServerArchipelException;


  public ArrayList loadAllActive(Transaction transaction, long standardDeliveryID, Date date, long custID) throws ServerArchipelException;


  /**
   * orderDate is a long, not a date type, and amount, sequence, dayBySequence, freeOfCharge,
   * paysCustomer and location are all Strings.
   */
  public ArrayList getStandardDeliveriesLinesForCancellation(Transaction transaction, long customerId, long plantId, long ownerId, long stdId, long orderDate, String amount, String sequence, String dayBySequence, String freeOfCharge, String paysCustomer, String location) throws ServerArchipelException;


  public ArrayList loadAllActive(Transaction transaction, long standardDeliveryID, Date date, long custID, boolean loadPLPC) throws ServerArchipelException;


  public ArrayList loadAllActive(Transaction transaction, long standardDeliveryID, Date date, long custID, boolean loadPLPC, boolean onlyForProcBU) throws ServerArchipelException;


  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date date, long webUserLanguageID, long custID, boolean loadAditional
      , boolean loadPLPC) throws ServerArchipelException;


  public ArrayList loadAll(Transaction transaction, long customerId, boolean line, Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC
      , boolean onlyForProcBU) throws ServerArchipelException;


  /**
   * The overload below adds an Activity to the same customer and date.
   */
  public void deleteFutureSDLofCustomer(Transaction transaction, long customerId, Date date) throws ServerArchipelException;


  public void deleteFutureSDLofCustomer(Transaction transaction, long customerId, Date date, Activity activity) throws ServerArchipelException;


  /**
   * Returns a StandardDeliveryLine for a single long id.
   */
  public StandardDeliveryLine getDeliverySchemeForMountingOrder(Transaction transaction, long id) throws ServerArchipelException;


  /**
   * Returns nothing, so any outcome reaches the caller only through ostdl or a thrown
   * ServerArchipelException.
   */
  public void checkLifespan(Transaction transaction, StandardDeliveryLine ostdl) throws ServerArchipelException;


  /**
   * today and checkLifeSpan control how the line is stored.
   */
  public void store(Transaction transaction, StandardDeliveryLine ostdl, Date today, boolean checkLifeSpan) throws ServerArchipelException;


  /**
   * overlappingTempDelStop_ids is a raw ArrayList, so its element type is not checked at compile
   * time.
   */
  public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(Transaction transaction, long customerId, long productID, long sizeID, long fmID, Date startDate, Date endDate
      , ArrayList overlappingTempDelStop_ids) throws ServerArchipelException;


  public boolean existsActiveSDLForDepartmentDistributionPoint(Transaction transaction, long departmentID, long destDistribPointId) throws ServerArchipelException;


  /**
   * unregisteredUser is a long passed alongside the department id.
   */
  public void inactivateSDLForDepartmentDistributionPoint(Transaction transaction, long departmentId, long unregisteredUser) throws ServerArchipelException;


  public boolean existsLinesForProductListDistributionPoint(Transaction transaction, long pldpID) throws ServerArchipelException;


  /**
   * Returns the count as a long, not an int.
   */
  public long countSDLOnlyNotActive(Transaction transaction, long deliveryStandardId, Date startDate, long sdlId) throws ServerArchipelException;


  /**
   * Same as the overload below with 0 for plpcToBeSkipped.
   */
  public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Transaction transaction, Date destinationDate, long distributionPointID) throws ServerArchipelException;


  /**
   * plpcToBeSkipped is an int here, while plpc ids are long elsewhere in this interface.
   */
  public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(Transaction transaction, Date destinationDate, long distributionPointID, int plpcToBeSkipped) throws ServerArchipelException;


  /**
   * dateTime is declared as java.sql.Date, not a Timestamp.
   */
  public StandardDeliveryLine getDataForPDAExchangeCartAssistant(Transaction transaction, long plpcId, Date dateTime) throws ServerArchipelException;


  public boolean checkActiveSDLForPNGeneration(Transaction transaction, long customerId, long productId, long sizeId, long finishingmId, long distributionpointId, Date date)
      throws ServerArchipelException;


  /**
   * Takes the same parameters as updateAllDeliveryStandardLinesStartDate below, so a caller can
   * check before updating with identical arguments.
   */
  public boolean existsDeliveryStandardLinesStartDate(Transaction transaction, long customerID, long routeStopID, long drivingDayID, Date activeStartDate, Date activeEndDate)
      throws ServerArchipelException;


  public void updateAllDeliveryStandardLinesStartDate(Transaction transaction, long customerID, long routeStopID, long drivingDayID, Date activeStartDate, Date activeEndDate)
      throws ServerArchipelException;


  /**
   * Returns the instructions as a String for a point, product, size and customer.
   */
  public String getPackingInstructionsForProduct(Transaction transaction, long distributionPointID, long productID, long sizeDefinitionID, long customerID)
      throws ServerArchipelException;


  /**
   * The only method that throws SQLException directly; sdlList is a raw ArrayList and customerInfo
   * is a long.
   */
  public void fillAllAmounts(Transaction transaction, ArrayList sdlList, long customerInfo)
      throws SQLException;


  /**
   * Takes a DeliveryVariations object along with the standard delivery id and date.
   */
  public boolean isSDLOnlyNotActive(Transaction transaction, long standardDeliveryId, DeliveryVariations deliveryVariations, Date date)
      throws ServerArchipelException;


  public ArrayList getMatchingSDLForDeliverypoint(Transaction transaction, long customerId, Date date, long distributionPointId)
      throws ServerArchipelException;


  /**
   * dayID is a long here but an int in updateStdDelAmntForAvgCalculation.
   */
  public int getSumOfStandardDelAmountForAutoSoil(Transaction transaction, long customerId, long productID, long sizeID, long finishingMethodID, long dayID) throws ServerArchipelException;


  /**
   * Adds isPercentageOption and a double percentage to the overload above.
   */
  public int getSumOfStandardDelAmountForAutoSoil(Transaction transaction, long customerId, long productID, long sizeID, long finishingMethodID, long dayID, boolean isPercentageOption, double percentage)
      throws ServerArchipelException;


  /**
   * plpdID is the product list per distribution point id.
   */
  public void createNotExistingSDL(Transaction transaction, long plpdID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;


  /**
   * The parameter is named Date, the same as its type; Java allows this because variable names and
   * type names are resolved separately.
   */
  public StandardDeliveryLine getStandardDeliveryLine(Transaction transaction, long productListPerDistributionPointID, Date Date, boolean userDateTimeToDetermineActivity)
      throws ServerArchipelException;


  /**
   * Takes both a dateInactiveOnly flag and a separate dateInactive value.
   */
  public void updateDateInactiveOnStandardDeliveryLines(Transaction transaction, long deliveryStandardId, Date date, boolean dateInactiveOnly, Date dateInactive)
      throws ServerArchipelException;

  /**
   * Gets the delivery scheme based on product + size + finishing method + delivery point
   *
   * @param productId
   * @param sizeId
   * @param finishingMethodId
   * @param deliveryPointId
   * @return DeliveryScheme object
   * @throws ServerArchipelException
   */
  public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(Transaction transaction, long productId, long sizeId

      , long finishingMethodId, long deliveryPointId) throws ServerArchipelException;


  /**
   * Sums into a long, not the int used by the other amount methods.
   */
  public long getAllSDLAmountInInterval(Transaction transaction, long stdDelId, long customerId, long plantId, long departmentId, Date startDate, Date endDate) throws ServerArchipelException;


  /**
   * Returns a typed ArrayList<StandardDeliveryLine> for a plpc id and a date.
   */
  public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(Transaction transaction, long plpcId, Date date) throws ServerArchipelException;


  /**
   * Whether another product of the customer (a product list line or a standard delivery line
   * of one) is kept at the location; with checkUnique only lines valid in the period count.
   */
  public boolean existsPlpcOrCplLocation(Transaction trans, long plpcID, long customerID, long productID, String location,
      boolean checkUnique, Date fromDate, Date toDate) throws ServerArchipelException;

}
