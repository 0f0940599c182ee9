package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw ArrayList and PersistentObject return types need the rawtypes suppression; callers must cast
 * the results.
 */
@SuppressWarnings("rawtypes")
public interface IPDStandardDelivery
  extends
    IPersistenceDelegate<StandardDelivery> {

  /**
   * The only method in this interface without a Transaction parameter.
   */
  public List<StandardDelivery> getCollection(long customerId, boolean searchAllOrActiveOnesOnly) throws ServerArchipelException;


  /**
   * firstLetter is a long, not a char or String.
   */
  public List<StandardDelivery> getCollection(Transaction transaction, long customerId, boolean sorted, boolean grouped, long firstLetter) throws ServerArchipelException;


  /**
   * max is an int that bounds the collection returned.
   */
  public List<StandardDelivery> getCollection(Transaction transaction, long customerId, boolean allOrActive, boolean sorted, long firstLetter, int max) throws ServerArchipelException;


  public ArrayList getAllSequences(Transaction transaction, long distributionpoint_id) throws ServerArchipelException;


  /**
   * limit is the final parameter and is an int, while every id is a long.
   */
  public ArrayList getStandardDeliveries(Transaction transaction, long customerId, Date date, boolean active, String deliveryNumberFrom, String deliveryNumberTo, long plantId, long departmentId,
      long productId, long sizeId, boolean customerWearerHandling, long sortingNo, boolean partly, int limit) throws ServerArchipelException;


  public ArrayList getDeliveryStandardsForPackingNote(Transaction transaction, long distributionpoint_id, int sequence, Date deliveryDate) throws ServerArchipelException;


  public long getDeliveryStandardForCustomer(Transaction transaction, long customerId) throws ServerArchipelException;


  /**
   * deliveryType is a byte here but an int in getDeliveryStandardsForPackingNote and
   * getLinenReduction; callers must narrow or widen the value to match.
   */
  public PersistentObject getDeliveryStandard(Transaction transaction, long customerId, byte deliveryType) throws ServerArchipelException;


  /**
   * Same lookup as above with an explicit active flag.
   */
  public PersistentObject getDeliveryStandard(Transaction transaction, long customerId, byte deliveryType, boolean active) throws ServerArchipelException;


  /**
   * interval is passed as a byte.
   */
  public long getFirstProductOfDeliveryStandard(Transaction transaction, long customerId, byte interval) throws ServerArchipelException;


  public long getDeliveryStandardForDistributionPoint(Transaction transaction, long distributionpointID) throws ServerArchipelException;


  public PersistentObject getStandardDeliveryMinInfoForWeb(Transaction transaction, long id) throws ServerArchipelException;


  public StandardDeliveryLine loadInfoBDE(Transaction transaction, StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException;


  public String getTransportArticleForLuumakiExport(Transaction transaction, long distributionPointID, long productID, long sizeID, long finMethID) throws ServerArchipelException;


  public TransportArticle getTransportArticleForOutscanScreen(Transaction transaction, long uniqueItemID) throws ServerArchipelException;


  public int getNoOfTransportArticlesForPrintingStickers(Transaction transaction, long distributionPointID) throws ServerArchipelException;


  /**
   * Sums product amounts as an int, so very large totals can overflow.
   */
  public int getStandardDelProductAmountSum(Transaction transaction, long customer_id, long department_id, long route_id, long product_id, Date standardDate) throws ServerArchipelException;


  public ArrayList getAllStandardDeliveryScansForOutscanSort(Transaction transaction, Date standardDeliveryDate, long customerId, long departmentID, long departmentId, long businessUnitID) throws ServerArchipelException;


  public int getAmountStandardDelivery(Transaction transaction, long distributionPointID, Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;


  /**
   * Returns nothing; results are written into the given object.
   */
  public void loadDetailsForConsumptionPoint(Transaction transaction, PersistentObject obj) throws ServerArchipelException;


  /**
   * Same as above, limited by plantId.
   */
  public void loadDetailsForConsumptionPoint(Transaction transaction, PersistentObject ostd, long plantId) throws ServerArchipelException;


  public void updateStandardDeliveryPlantDepartmentForCustomer(Transaction transaction, long customerId, long plantId) throws ServerArchipelException;


  public ArrayList getInfoForLog(Transaction transaction, long id) throws ServerArchipelException;


  public PersistentObject getDeliveryStandardforPLPD(Transaction transaction, long plpdpid) throws ServerArchipelException;


  /**
   * showActive is an int here, not a boolean as in other lookups.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long customerId, int showActive, Date date, long plantId) throws ServerArchipelException;


  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id, boolean excludeTM3) throws ServerArchipelException;


  /**
   * proRata is an int and reason a ReasonCode object.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long customerId, int showActive, Date date, long plantId, boolean disregardDesigners, int proRata, ReasonCode reason) throws ServerArchipelException;


  /**
   * Widest overload; the ones above take a prefix of these parameters.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reason, boolean addRQA) throws ServerArchipelException;


  public void updateSDForPlannedData(Transaction transaction, long customerID) throws ServerArchipelException;


  public int noOfCPSameCombinedTransportationNr(Transaction transaction, long custID, int combinedTransport, long standarddeliveryID) throws ServerArchipelException;


  public int getLinenReduction(Transaction transaction, long distributionPointID, int sequenceNumber) throws ServerArchipelException;


  /**
   * Returns a typed ArrayList of StandardDelivery, unlike the raw lists of the other lookups.
   */
  public ArrayList<StandardDelivery> retrieveAllDeliveryStandards(Transaction transaction, long distributionpoint_id, Date filterCriteriaDelDate, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode filterCriteriaReason, boolean addRQA) throws ServerArchipelException;

}
