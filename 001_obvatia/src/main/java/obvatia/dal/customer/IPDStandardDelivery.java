/*
 * Declares queries and updates for standard deliveries, their sequences and transport articles,
 * extending the generic persistence delegate typed to StandardDelivery. Most methods take the
 * caller's Transaction first; the two-argument getCollection has none. Several families widen
 * through overloads that append parameters: getCollection, getDeliveryStandard,
 * loadDetailsForConsumptionPoint and getAllDeliveryStandardsFor. Results are typed
 * StandardDelivery lists, raw ArrayLists, PersistentObject values and primitive ids or counts, and
 * the type-level @SuppressWarnings("rawtypes") covers the raw ArrayList declarations.
 */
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

@SuppressWarnings("rawtypes")
public interface IPDStandardDelivery
  extends
    IPersistenceDelegate<StandardDelivery> {

  /**
   * It is the only method here without a Transaction parameter, so through this signature it
   * cannot join a caller's transaction.
   */
  public List<StandardDelivery> getCollection(long customerId, boolean searchAllOrActiveOnesOnly) throws ServerArchipelException;


  /**
   * A webUserID above 0 limits the result to departments of that web user.
   */
  public List<StandardDelivery> getCollection(Transaction transaction, long customerId, boolean onlyActive, boolean activeDeps, long webUserID) throws ServerArchipelException;


  /**
   * fromWeb is an int that selects which standard deliveries are returned (0 - default).
   */
  public List<StandardDelivery> getCollection(Transaction transaction, long customerId, boolean allOrActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException;


  /**
   * Returns a raw ArrayList for a single distribution point id.
   */
  public ArrayList getAllSequences(Transaction transaction, long distributionpoint_id) throws ServerArchipelException;


  /**
   * allowNonBulkDepDelVar is the final parameter and is an int, while every id is a long.
   */
  public ArrayList getStandardDeliveries(Transaction transaction, long customerId, Date date, boolean cleanReturn, String minPackingDepartmentCode, String maxPackingDepartmentCode, long minDepartmentNo, long maxDepartmentNo,
      long minDipNo, long maxDipNo, boolean truckLoadSort, long deliveryPointID, boolean considerAllocationMethod, int allowNonBulkDepDelVar) throws ServerArchipelException;


  /**
   * deliveryDate is a java.sql.Date, which carries no time of day in its SQL mapping.
   */
  public ArrayList getDeliveryStandardsForPackingNote(Transaction transaction, long distributionpoint_id, int sequence, Date deliveryDate) throws ServerArchipelException;


  /**
   * Answers with a primitive long, not an object, so the caller receives only a key.
   */
  public long getDeliveryStandardForCustomer(Transaction transaction, long customerId) throws ServerArchipelException;


  /**
   * sequence is a byte here but an int in getDeliveryStandardsForPackingNote and
   * getLinenReduction; callers must narrow or widen the value to match.
   */
  public PersistentObject getDeliveryStandard(Transaction transaction, long distributionpoint_id, byte sequence) throws ServerArchipelException;


  /**
   * Same lookup as above; loadPlantDept also loads the plant department.
   */
  public PersistentObject getDeliveryStandard(Transaction transaction, long distributionpoint_id, byte sequence, boolean loadPlantDept) throws ServerArchipelException;


  /**
   * sequenceNumber is passed as a byte.
   */
  public long getFirstProductOfDeliveryStandard(Transaction transaction, long distributionPointID, byte sequenceNumber) throws ServerArchipelException;


  /**
   * Same long-result form as getDeliveryStandardForCustomer, keyed by a distribution point instead
   * of a customer.
   */
  public long getDeliveryStandardForDistributionPoint(Transaction transaction, long distributionpointID) throws ServerArchipelException;


  /**
   * Returns the general PersistentObject type, so callers cast it to the concrete class they
   * expect.
   */
  public PersistentObject getStandardDeliveryMinInfoForWeb(Transaction transaction, long id) throws ServerArchipelException;


  /**
   * Takes and returns a StandardDeliveryLine; the signature does not fix whether the result is the
   * same instance passed in.
   */
  public StandardDeliveryLine loadInfoBDE(Transaction transaction, StandardDeliveryLine standardDeliveryLine) throws ServerArchipelException;


  public String getTransportArticleForLuumakiExport(Transaction transaction, long distributionPointID, long productID, long sizeID, long finMethID) throws ServerArchipelException;


  /**
   * Keyed by a unique item id and returns a TransportArticle object rather than the String of the
   * export lookup above.
   */
  public TransportArticle getTransportArticleForOutscanScreen(Transaction transaction, long uniqueItemID) throws ServerArchipelException;


  public int getNoOfTransportArticlesForPrintingStickers(Transaction transaction, long distributionPointID) throws ServerArchipelException;


  /**
   * Five ids plus a java.sql.Date identify the lines whose amounts are summed into an int.
   */
  public int getStandardDelProductAmountSum(Transaction transaction, long customer_id, long department_id, long route_id, long product_id, Date standardDate) throws ServerArchipelException;


  /**
   * departmentID and departmentId differ only in case; Java treats them as two separate long
   * parameters, so callers must pass them in declared order.
   */
  public ArrayList getAllStandardDeliveryScansForOutscanSort(Transaction transaction, Date standardDeliveryDate, long customerId, long departmentID, long departmentId, long businessUnitID) throws ServerArchipelException;


  /**
   * The amount is an int for one distribution point, date and product, size and finishing method
   * combination.
   */
  public int getAmountStandardDelivery(Transaction transaction, long distributionPointID, Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;


  /**
   * Returns nothing, so whatever it loads can only reach the caller through obj itself.
   */
  public void loadDetailsForConsumptionPoint(Transaction transaction, PersistentObject obj) throws ServerArchipelException;


  /**
   * Same as above; customerID selects the customer's delivery scheme per week.
   */
  public void loadDetailsForConsumptionPoint(Transaction transaction, PersistentObject obj, long customerID) throws ServerArchipelException;


  /**
   * Takes a customer id and a plant id and returns nothing.
   */
  public void updateStandardDeliveryPlantDepartmentForCustomer(Transaction transaction, long customerId, long plantId) throws ServerArchipelException;


  /**
   * Takes one long id and returns a raw ArrayList.
   */
  public ArrayList getInfoForLog(Transaction transaction, long id) throws ServerArchipelException;


  /**
   * Returns a PersistentObject for a single long id, as getDeliveryStandard does for a point and
   * sequence.
   */
  public PersistentObject getDeliveryStandardforPLPD(Transaction transaction, long plpdpid) throws ServerArchipelException;


  /**
   * A sequence of 0 does not limit the sequence number.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id) throws ServerArchipelException;


  /**
   * Adds excludeTM3 to the four-filter overload above.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id, boolean excludeTM3) throws ServerArchipelException;


  /**
   * plpcToBeSkipped is an int and reason a ReasonCode object.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reason) throws ServerArchipelException;


  /**
   * Adds addRQA after reason; the parameter lists grow only at the end, so each shorter call stays
   * valid.
   */
  public ArrayList getAllDeliveryStandardsFor(Transaction transaction, long distributionpoint_id, int sequence, Date date, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reason, boolean addRQA) throws ServerArchipelException;


  /**
   * Takes only a customer id and returns nothing.
   */
  public void updateSDForPlannedData(Transaction transaction, long customerID) throws ServerArchipelException;


  /**
   * combinedTransport is an int here, and the count comes back as an int.
   */
  public int noOfCPSameCombinedTransportationNr(Transaction transaction, long custID, int combinedTransport, long standarddeliveryID) throws ServerArchipelException;


  /**
   * sequenceNumber is an int; the result is a primitive int.
   */
  public int getLinenReduction(Transaction transaction, long distributionPointID, int sequenceNumber) throws ServerArchipelException;


  /**
   * Returns a typed ArrayList<StandardDelivery>, unlike the raw getAllDeliveryStandardsFor
   * overloads, and has no sequence parameter.
   */
  public ArrayList<StandardDelivery> retrieveAllDeliveryStandards(Transaction transaction, long distributionpoint_id, Date filterCriteriaDelDate, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode filterCriteriaReason, boolean addRQA) throws ServerArchipelException;

}
