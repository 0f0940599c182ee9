/*
 * Declares the data-access contract for web portal users on top of IPersistenceDelegate for
 * WEBUser. It covers lookups by login name and password, by login name alone or by id, and the
 * customers, departments, distribution points and delivery points a user can reach. It also covers
 * updates to sessions, passwords, e-mail addresses, phone ids and login state. Separate login
 * methods return LAWebUserDTO and GAWebUserDTO, each with a matching department list. Every method
 * takes a Transaction as its first argument and declares ServerArchipelException, so callers
 * always supply the transaction these calls run in.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.ga.GAWebUserDepartmentDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.dto.la.LAWebUserDepartmentDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends the generic delegate typed to WEBUser, so an implementation also serves the generic
 * persistence calls for that type besides the queries declared here.
 */
public interface IPDWEBUser extends IPersistenceDelegate<WEBUser> {
  WEBUser getWEBUserByLoginInfo(Transaction trans, String loginName, String password) throws ServerArchipelException;

  WEBUser getWEBUserForABSWEBTEST(Transaction trans) throws ServerArchipelException;

  ArrayList<Customer> getAllCustomersForWEBPortalUser(Transaction trans, long loginID, boolean isTRM) throws ServerArchipelException;

  /**
   * Takes the web login id together with a customer id, so the departments returned depend on that
   * pairing; existsDepartmentsForWEBUserAndCustomer answers the yes/no question for the same
   * pairing.
   */
  ArrayList<Department> getAllDepartmentsForWEBUserAndCustomer(Transaction trans, long webLoginId,
      long customerId) throws ServerArchipelException;

  /**
   * The all flag chooses the scope of the clean-up, while cleanUpWEBSession below targets one
   * session by its ansisession key.
   */
  void cleanUpWEBSessions(Transaction trans, boolean all) throws ServerArchipelException;

  void cleanUpWEBSession(Transaction trans, String ansisession, boolean seldomOnly) throws ServerArchipelException;

  /**
   * One boolean carries both directions, so callers must pass the value that matches login or
   * logout.
   */
  void updateWebUserForLogInLogOff(Transaction trans, long webLoginId, boolean logInLogOff) throws ServerArchipelException;

  void webUserCustomerSelected(Transaction trans, long webLoginId, long customerId) throws ServerArchipelException;

  void insertOrUpdateWEBSession(Transaction trans, String ansisession, long loginId) throws ServerArchipelException;

  void changePassword(Transaction trans, long webUserID, String newPassword) throws ServerArchipelException;

  void changeEmailAddress(Transaction trans, long loginId, String emailaddress) throws ServerArchipelException;

  WEBUser getWEBUserByLoginName(Transaction trans1, String sLoginName) throws ServerArchipelException;

  /**
   * Returns a raw ArrayList, so the element type is not checked and callers must cast each
   * element; the same holds for getAllDepartmentsForWEBUserAndCustomerBudgetRelevant.
   */
  ArrayList getWebUsersPerCustomer(Transaction trans, long customerId) throws ServerArchipelException;

  public ArrayList<Customer> getAllCustomersForLaundryOrder(Transaction trans, long webLoginId)
      throws ServerArchipelException;

  public ArrayList<DistributionPoint> getAllDistributionPointsForLaundryOrder(Transaction trans, long webLoginId,
      long customerId, Date date) throws ServerArchipelException;

  /**
   * Maps a web user name to a system user id, returned as a plain long rather than as an object.
   */
  long getSystemUserByWebUser(Transaction trans, String webUser) throws ServerArchipelException;

  long getWEBUserPlantID(Transaction trans, long webUserID) throws ServerArchipelException;

  boolean existsDepartmentsForWEBUserAndCustomer(Transaction trans, long webLoginId, long customerId)
      throws ServerArchipelException;

  /**
   * Overload of the check above that also narrows it to one department id.
   */
  boolean existsDepartmentsForWEBUserAndCustomer(Transaction trans, long webLoginId, long customerId, long departmentId)
      throws ServerArchipelException;

  public ArrayList<DeliveryPoint> getAllDeliveryPointsForWEBUserAndCustomer(Transaction trans, long webLoginId, long customerId)
      throws ServerArchipelException;

  void updatePasswordForConvertedWebUser(Transaction trans, long webUserID, String password) throws ServerArchipelException;

  void checkForConvertedPassword(Transaction trans, String sLoginName, String password) throws ServerArchipelException;

  LAWebUserDTO getWebUserLALogin(Transaction trans, String webUserUsername) throws ServerArchipelException;

  /**
   * Stores the phone id and login time; usesLinenAssistant and usesGarmentAssistant also mark the
   * linen or garment assistant as in use.
   */
  void updatePhoneId(Transaction trans, long webUserID, String phoneId, boolean usesLinenAssistant, boolean usesGarmentAssistant) throws ServerArchipelException;

  ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments(Transaction trans, long webUserID) throws ServerArchipelException;

  GAWebUserDTO getWebUserGALogin(Transaction trans, String webUserUsername) throws ServerArchipelException;

  ArrayList<GAWebUserDepartmentDTO> getWebUserDepartmentsGA(Transaction trans, long webUserID) throws ServerArchipelException;

  WEBUser getWebUserCustomerLinked(Transaction trans, long webUserID, long customerID) throws ServerArchipelException;

  /**
   * Returns nothing and takes the WEBUser itself, so the loaded language can only reach the caller
   * through that object; getLanguage returns it directly by id instead.
   */
  void loadLanguagePerWebUser(Transaction trans, WEBUser webUser) throws ServerArchipelException;

  ArrayList getAllDepartmentsForWEBUserAndCustomerBudgetRelevant(Transaction trans, long webUserID, long customerID)
      throws ServerArchipelException;

  WEBUser getWebUserSILogin(Transaction trans, String webUserUsername) throws ServerArchipelException;

  List<WEBUser> getWebUsersThatUseItemDispense(Transaction trans, long custId) throws ServerArchipelException;

  WEBUser getWebUserItemDispLogin(Transaction trans, String webUsername) throws ServerArchipelException;

  /**
   * Takes lists of customer ids and department ids rather than single ids, so one call covers
   * several customers and departments at once.
   */
  List<DistributionPoint> getAllDistributionPointsForWebUser(Transaction trans, List<Long> customerIDs, List<Long> depIDs)
      throws ServerArchipelException;

  Language getLanguage(Transaction trans, long webUserId) throws ServerArchipelException;
}
