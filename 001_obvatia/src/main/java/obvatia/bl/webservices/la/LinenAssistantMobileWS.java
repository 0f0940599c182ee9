/*
 * Serves the mobile linen assistant app. It handles login, downloads of customer, product,
 * department, schedule, unique-item and delivery data, and uploads of count, scan, occupancy and
 * product-sequence transactions. Each public method takes a Transaction from TransactionManager
 * for the held session and passes it to every data-access call in the pd fields. It records the
 * outcome as an error code on an LAResponseDTO and releases the transaction in finally. Uploads
 * commit once at the end, except sequence changes, which commit per consumption point. Count
 * uploads pass through a static one-permit semaphore shared by every instance.
 */
package obvatia.bl.webservices.la;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.AllocationProcessor;
import obvatia.bl.delivery.AllocationStatus;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.uhf.IPDUHFTagFilter;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.la.LAOccupancyLevelsTransactionDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.dto.la.LAReplenishmentScheduleDTO;
import obvatia.dto.la.LAReplenishmentScheduleDeptDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.LAScanTransactionDTO;
import obvatia.dto.la.LAUhfTagReaderConfigurationDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Per-request state lives in locals, so instances share only the static semaphore. The session and
 * the allocation processor are fixed at construction.
 */
public class LinenAssistantMobileWS extends MethodObject {

	public static final String MIN_ANDROID_LA_SUPPORTED_VERSION = "1.00" ;
	/**
	 * Used only by processCountTransactions, and only when confirmOrder is true and at least one
	 * uploaded count line set a customer ID.
	 */
	private StockCountingService stockCountingService;

	// semaphores for concurrent processing of pda transactions
	private static Semaphore sem = new Semaphore(1);

	/**
	 * Supplies the transactions, the system user ID written to adjustments and scan batches, and
	 * the business unit stamped on scan batches.
	 */
	private Session session;

	/**
	 * Each data-access object takes the caller's Transaction, so all reads and writes of one
	 * request belong to the same unit of work and one commit or one release.
	 */
	private IPDWEBUser pdWebUser;
	private IPDCustomer pdCustomer;
	private IPDWEBUserCustomer pdWebUserCustomer;
	private IPDUniqueItem pdUniqueItem;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProduct pdProduct;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDMultiReadScanBatch pdMultiReadScanBatch;
	private IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private IPDWorkstation pdWorkstation;
	private IPDUHFTagFilter pdUHFTagFilter;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDDepartment pdDepartment;
	private IPDInternetOrder pdInternetOrder;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNote pdPackingNote;

	/**
	 * Built from the same session in the constructor. It handles count transaction types 3, 6 and
	 * 7 and the find-or-create and update of allocation statuses after a count upload.
	 */
	private AllocationProcessor allocationCountTransactionsProcessor;

	/**
	 * Database-side scan processing returns this value on success. Any other value is wrapped in
	 * ProcessingOnDatabaseSideException and passed to ExceptionHandlerServer.
	 */
	private static final int DATABASE_OPERATION_RESULT_CODE_OK = 0;

	/**
	 * Constructor that keeps the session feeded to it and creates the allocation
	 * processor for it.
	 * 
	 * @param session
	 *            The internal application session object.
	 */
	public LinenAssistantMobileWS(Session session) {
		this.session = session;
		allocationCountTransactionsProcessor = new AllocationProcessor(session);
	}

	/**
	 * Tries to perform login for the given username and password and returns web
	 * user details and customers for success logins
	 * 
	 * @param appVersion
	 *            - the version of LA app
	 * @param webUserUsername
	 * @param password
	 * @param deviceId
	 * @return LAResponseDTO
	 */

	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion, String webUserUsername, String password,
			String deviceId) {
		// Starts as null so the finally block releases only a transaction that was actually
		// obtained.
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();

		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// A null result means no user has this username, and the method answers WU001 before
			// any other check.
			LAWebUserDTO webUserDTO = pdWebUser.getWebUserLALogin(trans, webUserUsername);
			if (webUserDTO == null) {
				responseDTO.setErrorCode("WU001");
				return responseDTO;
			} else if (!ABSCripto.decryptPassword(webUserDTO.getPassword()).equals(ABSCripto.decryptPassword(password))) {
				responseDTO.setErrorCode("WU005");
				return responseDTO;
			} else if (!webUserDTO.isActive()) {
				responseDTO.setErrorCode("WU002");
				return responseDTO;
			} else if (webUserDTO.isReadOnly()) {
				responseDTO.setErrorCode("WU003");
				return responseDTO;
			}
			// Copies the server's SHIPMENTCHECKSCAN module flag into the user DTO, so the app
			// learns whether that module is available.
			webUserDTO.setShipmentScanCheckModule(
					AppServer.getInstance().hasModule("SHIPMENTCHECKSCAN"));
			responseDTO.setWebUser(webUserDTO);
			// A user with no linked customers gets WU004. The method returns before the phone ID
			// update, so nothing is written for that user.
			ArrayList<LACustomerDTO> customers = pdWebUserCustomer.getWebUserCustomersForLA(trans,
					webUserDTO.getWebUserID());
			if (customers == null || customers.size() == 0) {
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			} else {
				// loadLACustomer fills each LACustomerDTO in place. The same objects are attached
				// to the response after the commit.
				for (int k = 0; k < customers.size(); k++) {
					pdCustomer.loadLACustomer(trans, customers.get(k));
				}
				webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartments(trans, webUserDTO.getWebUserID()));

				// Starts as an empty list, so a failing filter lookup is only logged and login
				// still succeeds with an empty reader configuration.
				ArrayList<UHFTagFilter> filterData = new ArrayList<UHFTagFilter>();
				try {
					filterData = pdUHFTagFilter.getCollection(null);
				} catch (Exception e) {
					logExceptions(e);
				}
				// Each UHF tag filter becomes one reader configuration entry holding its ID, scan
				// prefix filter, replace prefix and replacement.
				webUserDTO.setUhfTagReaderConfiguration(new ArrayList<LAUhfTagReaderConfigurationDTO>());
				for (int i = 0; i < filterData.size(); i++) {
					UHFTagFilter utf = filterData.get(i);
					webUserDTO.getUhfTagReaderConfiguration().add(new LAUhfTagReaderConfigurationDTO(utf.getID(),
							utf.getScanPrefixFilter(), utf.getReplacePrefix(), utf.getReplaceWith()));
				}

				// The only write in the login path. It records the device ID against the user and
				// becomes permanent only through the commit on the next line.
				pdWebUser.updatePhoneId(trans, webUserDTO.getWebUserID(), deviceId, true, false);
				trans.commit();
				webUserDTO.setCustomers(customers);
				responseDTO.setErrorCode("OK");
				return responseDTO;
			}
		} catch (Exception ex) {
			// Any failure after the transaction was taken skips the commit and answers
			// GENERICERROR. The exception goes through logExceptions, which never throws.
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieves the uniqueItem barcodes for the delivery module of the LA App
	 * 
	 * @param appVersion
	 *            - the version of LA app
	 * @param webUserID
	 * @param customerID
	 * @return responseDTO
	 */

	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Each map value accumulates its unique-item codes in a StringBuilder. The loop below
			// turns that builder into the String field the app receives. Output order follows
			// HashMap iteration, so it is unordered.
			HashMap<Long, LAUniqueItemDTO> uiMap = pdUniqueItem.getUniqueItemsPerProductLA(trans, customerID,
					webUserID);
			ArrayList<LAUniqueItemDTO> uiPerProductList = new ArrayList<LAUniqueItemDTO>();
			Set<Long> products = uiMap.keySet();
			for (Long p : products) {
				LAUniqueItemDTO laUI = uiMap.get(p);
				laUI.setUniqueItems(laUI.getUniqueItemsSB().toString());
				uiPerProductList.add(laUI);
			}
			responseDTO.setUniqueItems(uiPerProductList);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieve all customer products within the language determined by the
	 * webUserID;
	 * 
	 * @param appVersion
	 *            - the version of LA app
	 * @param webUserID
	 * @param customerID
	 * @return responseDTO
	 */

	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// A read-only call: the transaction is released without a commit, and the empty list
			// set above is replaced by the query result.
			products = pdProduct.getProductDataForLA(trans, webUserID, customerID);
			responseDTO.setProducts(products);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieve all the customer departments.
	 * 
	 * @param customerID
	 * @return responseDTO
	 */

	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		ArrayList<LAConsumptionPointDTO> departments = new ArrayList<LAConsumptionPointDTO>();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Read-only. The departments for the customer are returned as consumption points.
			departments = pdDistributionPoint.getDepartmentsForLA(trans, customerID);
			responseDTO.setConsumptionPoints(departments);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieve all customer plpd associations.
	 * 
	 * @param customerID
	 * @return responseDTO
	 */

	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		ArrayList<LAProductsPerDistributionPointDTO> plpd = new ArrayList<LAProductsPerDistributionPointDTO>();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Read-only. Returns the customer's product-list-per-distribution-point rows for the
			// app.
			plpd = pdProductListPerDistributionPoint.getProductsPerDistributionPointLA(trans, customerID);
			responseDTO.setPlpd(plpd);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieve the customer replenishment schedules and their departments
	 * 
	 * @param customerID
	 * @return responseDTO
	 */

	public LAResponseDTO downloadReplSchedDataLA(long customerID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// Both lists come from the same schedule data-access object. The schedules and their
			// departments are sent side by side, and the app links them.
			ArrayList<LAReplenishmentScheduleDTO> replSched = pdStockCountSchedule
					.getReplenishmentScheduleForCustomerLA(trans, customerID);
			ArrayList<LAReplenishmentScheduleDeptDTO> replSchedDept = pdStockCountSchedule
					.getReplenishmentScheduleDeptForCustomerLA(trans, customerID);

			responseDTO.setReplenishmentSchedules(replSched);
			responseDTO.setReplenishmentScheduleDepartments(replSchedDept);
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Reloads the customers and departments of the given web user
	 * 
	 * @param webUserID
	 * @return responseDTO
	 */
	public LAResponseDTO refreshCustomerDataLA(long webUserID) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		// Unlike login, this performs no user or password checks, does not touch the phone ID and
		// commits nothing. The returned user DTO carries only the ID, customers and departments.
		LAWebUserDTO webUserDTO = new LAWebUserDTO();
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			responseDTO.setWebUser(webUserDTO);
			webUserDTO.setWebUserID(webUserID);
			ArrayList<LACustomerDTO> customers = pdWebUserCustomer.getWebUserCustomersForLA(trans, webUserID);
			// Uses the same WU004 code as login when the user has no linked customers.
			if (customers == null || customers.size() == 0) {
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			} else {

				for (int k = 0; k < customers.size(); k++) {
					pdCustomer.loadLACustomer(trans, customers.get(k));
				}

				webUserDTO.setWebUserDepartments(pdWebUser.getWebUserDepartments(trans, webUserDTO.getWebUserID()));

				webUserDTO.setCustomers(customers);
				responseDTO.setErrorCode("OK");
				return responseDTO;
			}
		} catch (Exception ex) {
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Main function that handles upload of the count transactions
	 * 
	 * @param countTransactions
	 * @param webUser
	 * @param confirmOrder
	 * @return responseDTO
	 */

	@SuppressWarnings("unchecked")
	public LAResponseDTO processCountTransactions(List<LACountTransactionDTO> countTransactions, long webUser,
			boolean confirmOrder) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		OnSiteInventoryAdjustment onSiteInventoryAdjustment = null;
		OnSiteInventoryAdjustment osia = null;
		// Maps consumption point ID to the set of requested delivery dates of type-2 count lines.
		// Because the set drops repeats, each point and date pair yields at most one internet
		// order.
		HashMap<Long, HashSet<Long>> countTransactionsStockCount = new HashMap<Long, HashSet<Long>>();

		// A value of -999 means no count line has been seen. Only lines that are not type 3, 6 or
		// 7 overwrite it. If all lines are type 3, 6 or 7, order confirmation is skipped.
		long customerID = -999;

		// Written as the system user on newly created on-site inventory adjustments.
		long sysUserId = session.getSysUserProfile().getSystemUserID();
		String description = null;

		try {
			// Trace logging runs only when the company short name matches CustomerCode.ANG. It
			// sits in its own try, so a logging failure cannot abort the upload.
			if (CustomerCode.ANG.getCode()
					.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
				ExceptionHandlerServer.addToLog("START TRANSACTION -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: "
						+ sysUserId + " WEB USER: "	+ webUser+ " CONFIRM ORDER: "+ confirmOrder +" COUNT TRANSACTIONS NUMBER: " + (countTransactions != null ? countTransactions.size() : "EMPTY"));	
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());			
		}
		
		try {
			
			trans = TransactionManager.getInstance().getTransaction(session);

			// These two lists keep one representative type-3 line per schedule and date, and per
			// consumption point and date. After the loop, each one drives a single
			// allocation-status check.
			List<LACountTransactionDTO> countTransactionScheduledList = new ArrayList<LACountTransactionDTO>();
			List<LACountTransactionDTO> countTransactionConsPointList = new ArrayList<LACountTransactionDTO>();
			if (countTransactions != null) {
				try {
					// The permit is static, so only one thread in the server runs this loop at a
					// time, whatever the instance. The later allocation, order and commit steps
					// run after release and are not serialised.
					sem.acquire();

					for (LACountTransactionDTO ct : countTransactions) {
						// Types 3, 6 and 7 go to the allocation processor. Every other type is
						// treated as a count line that adjusts on-site inventory.
						if (ct.getTransactionType() == 3 || ct.getTransactionType() == 6 || ct.getTransactionType() == 7) {

							switch (ct.getTransactionType()) {
							
							    case 3:
	
									// Process Re-allocate
									processReallocateCountTransaction(trans, ct, webUser);

									// A positive replenishment schedule groups the line by
									// schedule and date. Otherwise it is grouped by consumption
									// point and date.
									if (ct.getReplenishmentSchedule() > 0) {
										addCountTransactionToScheduledList(ct, countTransactionScheduledList);
									} else {
										addCountTransactionToConsPointList(ct, countTransactionConsPointList);

									}
	
									break;
									
							    case 6:	
									
							    	processEmergencyCountTransaction(trans, ct, webUser);									
									break;
									
							    case 7:
									
							    	processReturnCountTransaction(trans, ct, webUser);
									break;
							}
						} else {
							// save customerID - it is the same for all count
							// transactions
							customerID = ct.getCustomerID();

							// Loads the summed on-site quantity into the count transaction before
							// the adjustment below is built from it.
							pdProductListPerDistributionPoint.loadSumOfOnSiteQty(trans, ct);

							// prepare transmission to on site inventory
							// process and then
							// Adjust the inventory
							// records.
							onSiteInventoryAdjustment = new OnSiteInventoryAdjustment();
							// Looks for an existing adjustment with origin 7 for this product list
							// per distribution point on the day of the transaction timestamp. A
							// hit is updated in place instead of creating a second row.
							osia = pdOnSiteInventoryAdjustment.getOnSiteInventoryLinePerPLPDPAndOrigin(trans,
									ct.getProductListPerDistributionPointID(), new Date(ct.getTransactionTimestamp()),
									7);
							// Create the new header
							// line in
							// OnSiteInventoryAdjustment
							if (osia == null) {
								// New adjustment: the quantity is the count's MDiff cast to int,
								// so any fraction is dropped (3.7 becomes 3). The reference is
								// cleared, and the system user and the current time are stamped.
								onSiteInventoryAdjustment.setProductListPerDistribPoint(
										new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID()));
								onSiteInventoryAdjustment.setOrigin(7);
								onSiteInventoryAdjustment.setInventoryDate(new Date(ct.getTransactionTimestamp()));
								onSiteInventoryAdjustment.setQuantity((int) ct.getMDiff());
								onSiteInventoryAdjustment.setReference(null);
								onSiteInventoryAdjustment.setSystemUserID(sysUserId);
								onSiteInventoryAdjustment.setTimestamp(new Timestamp(System.currentTimeMillis()));
								pdOnSiteInventoryAdjustment.create(trans, onSiteInventoryAdjustment);
							} else {
								// Existing adjustment: it is loaded first, and then the same
								// fields are overwritten. The system user and timestamp are not
								// set here, so the loaded values are kept when it is stored.
								onSiteInventoryAdjustment.setID(osia.getID());
								pdOnSiteInventoryAdjustment.loadInfo(trans, onSiteInventoryAdjustment);
								onSiteInventoryAdjustment.setProductListPerDistribPoint(
										new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID()));
								onSiteInventoryAdjustment.setOrigin(7);
								onSiteInventoryAdjustment.setInventoryDate(new Date(ct.getTransactionTimestamp()));
								onSiteInventoryAdjustment.setQuantity((int) ct.getMDiff());
								onSiteInventoryAdjustment.setReference(null);
								pdOnSiteInventoryAdjustment.store(trans, onSiteInventoryAdjustment);
							}

							// Only type-2 lines feed internet orders. For example, two lines for
							// point 10 on date d1 and one on d2 give {10: {d1, d2}}, which yields
							// two orders.
							if (ct.getTransactionType() == 2) {
								if (countTransactionsStockCount.containsKey(ct.getConsumptionPointID())) {
									countTransactionsStockCount.get(ct.getConsumptionPointID()).add(ct.getRequestedDelDate());
								} else {
									countTransactionsStockCount.put(ct.getConsumptionPointID(), new HashSet<Long>());
									countTransactionsStockCount.get(ct.getConsumptionPointID()).add(ct.getRequestedDelDate());
								}
							}
						}
					}
				} catch (InterruptedException ie) {
					// On interrupt, the loop stops where it was. The method still goes on to the
					// allocation and order steps with whatever lines were already collected.
					ExceptionHandlerServer.handleWithLogOnly(ie, "");
					logExceptions(ie);
				} finally {
					sem.release();
				}
			}

			// update allocation status for lists (replenishment schedule and stock count)
			if (!countTransactionScheduledList.isEmpty()) {
				for (LACountTransactionDTO x : countTransactionScheduledList) {
					ArrayList<DistributionPoint> consumptionPoints = pdStockCountScheduleDist
							.getConsumptionPointsForSpecificStockCountSchedule(trans, x.getReplenishmentSchedule());

					if (consumptionPoints != null && !consumptionPoints.isEmpty()) {

						for(DistributionPoint c : consumptionPoints) {
						
							int noOfProductsNotAllocated = pdProductListPerDistributionPoint.getNoOfProductsNotAllocated(
									trans,
									ABSUtil.fromLongToDate(x.getRequestedDelDate()), c.getID(), x.getReplenishmentSchedule());
							
							if (noOfProductsNotAllocated == 0) {
								AllocationStatus as = allocationCountTransactionsProcessor.findAndCreateAllocationStatus(trans,
										webUser, ABSUtil.fromLongToDate(x.getRequestedDelDate()), x.getReplenishmentSchedule(),
										c.getID(),
										2,
										2);
	
								if (as != null) {
									allocationCountTransactionsProcessor.updateAllocationStatus(trans, as.getID(), 2,
											webUser);
								}
							}
						}	
					}
				}
			}

			if (!countTransactionConsPointList.isEmpty()) {
				for (LACountTransactionDTO x : countTransactionConsPointList) {
					// The same check per consumption point and date, passing -999 as the schedule
					// to getNoOfProductsNotAllocated.
					int noOfProductsNotAllocated = pdProductListPerDistributionPoint.getNoOfProductsNotAllocated(trans,
							ABSUtil.fromLongToDate(x.getRequestedDelDate()), x.getConsumptionPointID(), -999);
					if (noOfProductsNotAllocated == 0) {
						AllocationStatus as = allocationCountTransactionsProcessor.findAndCreateAllocationStatus(trans,
								webUser, ABSUtil.fromLongToDate(x.getRequestedDelDate()), x.getReplenishmentSchedule(),
								x.getConsumptionPointID(),
								2, 2);

						if (as != null) {
							allocationCountTransactionsProcessor.updateAllocationStatus(trans, as.getID(), 2,
									webUser);
						}
					}
				}
			}

			// create or update the internet orders of the stock count transactions

			Set<Long> consPointKeys = countTransactionsStockCount.keySet();
			for (Long cp : consPointKeys) {
				for (Long date : countTransactionsStockCount.get(cp)) {
					// Looks up the order by point and date. When none exists, a new one with
					// status 2 is created and then read back and loaded, which gives it the ID the
					// order lines need.
					InternetOrder io = pdInternetOrder.getInternetOrder(trans, cp,
							ABSUtil.fromLongToDate(date).getTime());
					if (io == null) {
						io = new InternetOrder();
						io.setDate(ABSUtil.fromLongToDate(date));
						io.setDistributionPoint(new DistributionPoint(cp));
						io.setStatus(2);
						io.setWebUser(new WEBUser(webUser));
						pdInternetOrder.create(trans, io);

						io = pdInternetOrder.getInternetOrder(trans, cp, ABSUtil.fromLongToDate(date).getTime());
						pdInternetOrder.load(trans, io);
					} else {
						pdInternetOrder.load(trans, io);
						// An order at status 3 or higher is left untouched and the response is
						// marked ORDER_ALREADY_SENT. The break leaves only this point's date loop:
						// other points are still processed and the transaction is still committed.
						if (io.getStatus() >= 3) {
							responseDTO.setErrorCode("ORDER_ALREADY_SENT");
							break;
						} else {
							io.setDate(ABSUtil.fromLongToDate(date));
							io.setDistributionPoint(new DistributionPoint(cp));
							io.setStatus(2);
							io.setWebUser(new WEBUser(webUser));
							pdInternetOrder.store(trans, io);
						}
					}
					InternetOrderLine iol = null;
					ProductListPerDistributionPoint plpd = null;
					ProductListPerCustomer plpc = null;
					// The language for product descriptions is chosen from the web user and the
					// customer ID, which is -999 when no count line set it.
					Language lang = new Language(pdProduct.determineLanguageTranslateDescriptionLA(trans, webUser, customerID));

					// Scans the whole upload again for type-2 lines matching this point and date,
					// so the cost grows with lines times date sets.
					for (LACountTransactionDTO ct : countTransactions) {
						if (ct.getConsumptionPointID() == cp && ct.getRequestedDelDate() == date
								&& ct.getTransactionType() == 2) {
							plpd = new ProductListPerDistributionPoint(ct.getProductListPerDistributionPointID());
							pdProductListPerDistributionPoint.load(trans, plpd);
							// A customer-specific entry can override the product code and
							// description. The product's own data is loaded only when there is no
							// custom code.
							plpc = pdProductListPerCustomer.getProductListPerCustomerForLA(trans, customerID, plpd);
							iol = pdInternetOrder.getInternetOrderLine(trans, io.getID(), plpd.getProduct().getID(),
									plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
							// With no existing line for this product, size and finishing method, a
							// new line is passed to createOrStoreLine with true. Otherwise the
							// found line is refilled and passed with false. Both branches set the
							// same fields.
							if (iol == null) {
								iol = new InternetOrderLine();
								Product product = new Product(plpd.getProduct().getID());
								if (plpc == null || (plpc != null && plpc.getCustomCode() == null)) {
									pdProduct.loadInfo(trans, product);
								}
								product.setCode(
										(plpc != null && plpc.getCustomCode() != null) ? plpc.getCustomCode() : product.getCode());
								description = product.getDescription(lang) != null ? product.getDescription(lang).getDescription() : "";
								product.setDescription((plpc != null && plpc.getCustomDescription() != null)
										? plpc.getCustomDescription() : description);
								iol.setProduct(product);
								iol.setSizeDefinition(new SizeDefinition(plpd.getSizeDefinition().getID()));
								iol.setFinishingMethod(new FinishingMethod(plpd.getFinishingMethod().getID()));
								iol.setDeliveryVariationID(-999);
								// The ordered quantity is the entered count plus the scanned
								// count, for example 4 + 6 = 10.
								iol.setQuantity(ct.getEnteredQuantity() + ct.getScannedQuantity());
								iol.setNormStockAmount(ct.getNormStockQty());
								iol.setStandardDeliveryAmount(ct.getStandardDelQty());
								// A "-" overrule makes the line type 1, and anything else makes it
								// type 2. Only "Y" sets a fixed amount, so "N" gives type 2
								// without a fixed amount.
								if (ct.getOverruleStandardDelQty().equalsIgnoreCase("-")) {
									iol.setType(1);
								} else {
									iol.setType(2);
								}
								if (ct.getOverruleStandardDelQty().equalsIgnoreCase("Y")) {
									iol.setFixedAmount(true);
								} else {
									iol.setFixedAmount(false);
								}
								pdInternetOrder.createOrStoreLine(trans, io.getID(), iol, true);
							} else {
								Product product = new Product(plpd.getProduct().getID());
								if (plpc == null || (plpc != null && plpc.getCustomCode() == null)) {
									pdProduct.loadInfo(trans, product);
								}
								product.setCode(
										(plpc != null && plpc.getCustomCode() != null) ? plpc.getCustomCode() : product.getCode());
								description = product.getDescription(lang) != null ? product.getDescription(lang).getDescription() : "";
								product.setDescription((plpc != null && plpc.getCustomDescription() != null)
										? plpc.getCustomDescription() : description);
								iol.setProduct(product);
								iol.setSizeDefinition(new SizeDefinition(plpd.getSizeDefinition().getID()));
								iol.setFinishingMethod(new FinishingMethod(plpd.getFinishingMethod().getID()));
								iol.setDeliveryVariationID(-999);
								iol.setQuantity(ct.getEnteredQuantity() + ct.getScannedQuantity());
								iol.setNormStockAmount(ct.getNormStockQty());
								iol.setStandardDeliveryAmount(ct.getStandardDelQty());
								if (ct.getOverruleStandardDelQty().equalsIgnoreCase("-")) {
									iol.setType(1);
								} else {
									iol.setType(2);
								}
								if (ct.getOverruleStandardDelQty().equalsIgnoreCase("Y")) {
									iol.setFixedAmount(true);
								} else {
									iol.setFixedAmount(false);
								}
								pdInternetOrder.createOrStoreLine(trans, io.getID(), iol, false);
							}
						}
					}
				}
			}
			// if delivery can be directly confirmed
			if (confirmOrder) {
				// Confirmation needs a real customer ID. A failure here is logged and swallowed,
				// so the count data is still committed below.
				if (customerID != -999) {
					try {						
						stockCountingService.processInternetOrdersWithTrans(trans, null, customerID, null, webUser, true, null, null, null, null, true);			
					} catch (Exception e) {
						logExceptions(e);
					}
					
				}
			}
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("COMMIT -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId + " WEB USER: "
							+ webUser	+ " CONFIRM ORDER: "+ confirmOrder +" COUNT TRANSACTIONS NUMBER: " + (countTransactions != null ? countTransactions.size() : "EMPTY"));
				}
				
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}

			// A single commit covers adjustments, allocation statuses and orders.
			// ORDER_ALREADY_SENT is kept in the response, and every other outcome becomes OK.
			trans.commit();
			if (responseDTO.getErrorCode() == null || !responseDTO.getErrorCode().equals("ORDER_ALREADY_SENT")) {
				responseDTO.setErrorCode("OK");
			}
			return responseDTO;
		} catch (Exception ex) {
			// Any failure in the main block skips the commit and answers GENERICERROR, after the
			// optional trace log.
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("GENERIC ERROR -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " WEB USER: " + webUser	+ " CONFIRM ORDER: "+ confirmOrder +" COUNT TRANSACTIONS NUMBER: " + (countTransactions != null ? countTransactions.size() : "EMPTY"));
				}
				
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}


	/**
	 * Thin pass-throughs to the allocation processor. Each one throws, which aborts the whole
	 * upload into the GENERICERROR path.
	 */
	private void processReallocateCountTransaction(Transaction trans, LACountTransactionDTO ct, long webUser)
			throws Exception {
		allocationCountTransactionsProcessor.processReallocatePDA(trans, ct, webUser);
	}

	private void processEmergencyCountTransaction(Transaction trans, LACountTransactionDTO ct, long webUser)
			throws Exception {
		allocationCountTransactionsProcessor.processEmergencyPDA(trans, ct, webUser);
	}
	
	private void processReturnCountTransaction(Transaction trans, LACountTransactionDTO ct, long webUser)
			throws Exception {
		allocationCountTransactionsProcessor.processReturnPDA(trans, ct, webUser);
	}

	/**
	 * add countTransaction to a list that will be used for creating allocation
	 * status per scheduled list and date.
	 * 
	 * @param ct
	 * @param countTransactionScheduledList
	 */
	private void addCountTransactionToScheduledList(LACountTransactionDTO ct,
			List<LACountTransactionDTO> countTransactionScheduledList) {
		// A linear scan keeps only the first line per schedule and date. For example, lines
		// (S5,d1), (S5,d1) and (S5,d2) leave two entries.
		boolean exists = false;
		for (LACountTransactionDTO x : countTransactionScheduledList) {
			if (x.getReplenishmentSchedule() == ct.getReplenishmentSchedule()
					&& x.getRequestedDelDate() == ct.getRequestedDelDate()) {
				exists = true;
			}
		}
		if (!exists) {
			countTransactionScheduledList.add(ct);
		}
	}

	private void addCountTransactionToConsPointList(LACountTransactionDTO ct,
			List<LACountTransactionDTO> countTransactionConsPointList) {
		// The same rule keyed by consumption point and date: a later line with an equal key is not
		// added.
		boolean exists = false;
		for (LACountTransactionDTO x : countTransactionConsPointList) {
			if (x.getConsumptionPointID() == ct.getConsumptionPointID()
					&& x.getRequestedDelDate() == ct.getRequestedDelDate()) {
				exists = true;
			}
		}
		if (!exists) {
			countTransactionConsPointList.add(ct);
		}
	}

	/*
	 * Function to handle reading UID from UHF scanner
	 * 
	 * @param scanTransactions
	 * 
	 * @param workstation
	 */

	public LAResponseDTO processScanTransactions(List<LAScanTransactionDTO> scanTransactions, String workstation) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		ArrayList<MultiReadScanBatchContents> contentsListForStockCountScans = new ArrayList<MultiReadScanBatchContents>();
		ArrayList<MultiReadScanBatchContents> contentsListForReceiveFromLaundryScans = new ArrayList<MultiReadScanBatchContents>();
		ArrayList<MultiReadScanBatchContents> contentsListForSendToLaundryScans = new ArrayList<MultiReadScanBatchContents>();
		MultiReadScanBatchContents scanBatchContents = null;
		long sysUserId = session.getSysUserProfile().getID();
		
	
		try {
			if (CustomerCode.ANG.getCode()
					.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
				
				ExceptionHandlerServer.addToLog("RECEIVE SCAN TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId+ " SCAN TRANSACTIONS NUMBER: " + (scanTransactions != null ? scanTransactions.size() : "EMPTY") );	
				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(e.getMessage());			
		}
		
		ArrayList<LAScanTransactionDTO> scanTransactionsToProcess = new ArrayList<LAScanTransactionDTO> ();
		
		try {
		
			// Each incoming row carries comma-separated codes and is split into one row per code,
			// copying point, customer, timestamp and type. For example, "A,B,C" gives three rows.
			// A null list throws here and answers GENERICERROR.
			for (LAScanTransactionDTO st : scanTransactions) {
							
				String idCodes = st.getIdCode();
		
				String[] vIdCodes = idCodes.split(",");
				
				for (String idc : vIdCodes) {
					LAScanTransactionDTO scanTransaction = new LAScanTransactionDTO();
					scanTransaction.setConsumptionPointID(st.getConsumptionPointID());
					scanTransaction.setCustomerID(st.getCustomerID());
					scanTransaction.setIdCode(idc);
					scanTransaction.setScanTimestamp(st.getScanTimestamp());
					scanTransaction.setTransactionType(st.getTransactionType());
					scanTransactionsToProcess.add (scanTransaction);
				}
				
			}
			
			
			// A value of -1 means the time-zone offset has not been fetched yet.
			long timestampDiff = -1;
			
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					
					ExceptionHandlerServer.addToLog("START SCAN TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId + " SCAN TRANSACTIONS NUMBER: " + (scanTransactions != null ? scanTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			trans = TransactionManager.getInstance().getTransaction(session);
			for (LAScanTransactionDTO st : scanTransactionsToProcess) {
				scanBatchContents = new MultiReadScanBatchContents();
				scanBatchContents.setSubBatchNumber(1);
				scanBatchContents.setIDCode(st.getIdCode());
				scanBatchContents.setCustomer(new Customer(st.getCustomerID()));
				// receive from laundry (4) and send to laundry (5) scans have no consumption point
				if ((st.getTransactionType() != 4)
						&& (st.getTransactionType() != 5)) {
					scanBatchContents.setDistributionPoint(new DistributionPoint(st.getConsumptionPointID()));
				} else {
					scanBatchContents.setDistributionPoint(null);
				}

				// The offset is fetched from the first row's customer and reused for every row. A
				// negative offset stays below zero, so it is fetched again on each row.
				if (timestampDiff < 0) {
					timestampDiff = pdCustomer.getTimeZoneHrsDiff(trans, st.getCustomerID());
				}

				// The offset is in hours and converted to milliseconds. For example, an offset of
				// 2 adds 2 × 3,600,000 = 7,200,000 ms to the scan time.
				scanBatchContents.setTimestamp(new Timestamp(st.getScanTimestamp() + (timestampDiff * 60 * 60 * 1000)));
				scanBatchContents.setSystemUserID(session.getSysUserProfile().getID());
				// Type 4 rows go to the receive list and type 5 rows to the send list. Every other
				// type is processed as a stock count.
				switch (st.getTransactionType()) {
				    case 4:
					    contentsListForReceiveFromLaundryScans.add(scanBatchContents);
					    break;
				    case 5:
					    contentsListForSendToLaundryScans.add(scanBatchContents);
					    break;
				    default:
					    contentsListForStockCountScans.add(scanBatchContents);
				}
			}
			// Each non-empty bucket gets its own temporary batch. Codes already in that batch,
			// such as repeats produced by the split, are skipped. The database routine then
			// processes the batch and the batch is removed. The order is receive, count, send.
			if (!contentsListForReceiveFromLaundryScans.isEmpty()) {
				long batchID = multiReadScanBatchCreate(trans, workstation);
				MultiReadScanBatch mrsb = new MultiReadScanBatch(batchID);
				for (MultiReadScanBatchContents sc : contentsListForReceiveFromLaundryScans) {
					sc.setMultiReadScanBatch(mrsb);
					boolean alreadyExistsScanBatchContent = pdMultiReadScanBatchContents
							.alreadyExistsScanBatchContent(trans, mrsb.getID(), sc.getIDCode());
					if (!alreadyExistsScanBatchContent) {
						pdMultiReadScanBatchContents.create(trans, sc);
					}
				}
				callMultiReadScanProcessingForReceiveFromLaundry(trans, batchID);
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			if (!contentsListForStockCountScans.isEmpty()) {
				// Same create, fill, process and remove sequence for stock count scans, in a batch
				// of their own.
				long batchID = multiReadScanBatchCreate(trans, workstation);
				MultiReadScanBatch mrsb = new MultiReadScanBatch(batchID);
				for (MultiReadScanBatchContents sc : contentsListForStockCountScans) {
					sc.setMultiReadScanBatch(mrsb);
					boolean alreadyExistsScanBatchContent = pdMultiReadScanBatchContents
							.alreadyExistsScanBatchContent(trans, mrsb.getID(), sc.getIDCode());
					if (!alreadyExistsScanBatchContent) {
						pdMultiReadScanBatchContents.create(trans, sc);
					}

				}
				callMultiReadScanProcessingForCounts(trans, batchID);
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			if (!contentsListForSendToLaundryScans.isEmpty()) {
				// Same sequence for send-to-laundry scans, run last.
				long batchID = multiReadScanBatchCreate(trans, workstation);
				MultiReadScanBatch mrsb = new MultiReadScanBatch(batchID);
				for (MultiReadScanBatchContents sc : contentsListForSendToLaundryScans) {
					sc.setMultiReadScanBatch(mrsb);
					boolean alreadyExistsScanBatchContent = pdMultiReadScanBatchContents
							.alreadyExistsScanBatchContent(trans, mrsb.getID(), sc.getIDCode());
					if (!alreadyExistsScanBatchContent) {
						pdMultiReadScanBatchContents.create(trans, sc);
					}

				}
				callMultiReadScanProcessingForSendToLaundry(trans, batchID);
				pdMultiReadScanBatch.remove(trans, batchID);
			}
			
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					
					ExceptionHandlerServer.addToLog("COMMIT SCAN TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId + " SCAN TRANSACTIONS NUMBER: " + (scanTransactions != null ? scanTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
	
			// Commits all three batches' effects together, so a failure in any bucket discards
			// them all.
			trans.commit();
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					
					ExceptionHandlerServer.addToLog("GENERIC ERROR SCAN TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId + " SCAN TRANSACTIONS NUMBER: " + (scanTransactions != null ? scanTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds a batch header stamped with the session's business unit, system user and current
	 * time. The workstation is looked up by the name the app sent. Returns the ID assigned by
	 * create, which the contents rows reference.
	 */
	private long multiReadScanBatchCreate(Transaction trans, String workstation) throws ServerArchipelException {

		MultiReadScanBatch scanBatch = null;
		long sysUserId = session.getSysUserProfile().getSystemUserID();
		scanBatch = new MultiReadScanBatch();
		scanBatch.setBusinessUnit(session.getCurrentBusinessUnit());
		scanBatch.setSystemUserID(sysUserId);
		scanBatch.setTimestamp(new Timestamp(System.currentTimeMillis()));
		Workstation ws = pdWorkstation.getWorkstation(trans, workstation, false);
		scanBatch.setWorkstation(ws);

		return pdMultiReadScanBatch.create(trans, scanBatch);
	}

	/**
	 * Updates the occupancy of the departments from the
	 * LAOccupancyLevelsTransactionDTO list
	 * 
	 * @param olTransactions
	 * @return responseDTO
	 */
	public LAResponseDTO processOccupationLevelsTransactions(List<LAOccupancyLevelsTransactionDTO> olTransactions) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		long sysUserId = session.getSysUserProfile().getSystemUserID();
		
		try {
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("START TRANSACTION OCCUPATION TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " OCCUPATION TRANSACTIONS NUMBER: " + (olTransactions != null ? olTransactions.size() : "EMPTY"));		
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
		
			trans = TransactionManager.getInstance().getTransaction(session);
			if (olTransactions != null) {
				for (LAOccupancyLevelsTransactionDTO o : olTransactions) {
					// The occupation level is cast to short before it is stored, so values outside
					// the short range wrap.
					pdDepartment.updateOccupancy(trans, o.getDepartmentID(), (short) o.getOccupationLevel());
				}
			}
			
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("COMMIT OCCUPATION TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " OCCUPATION TRANSACTIONS NUMBER: " + (olTransactions != null ? olTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
		
			// A null or empty list still commits, with no changes, and answers OK.
			trans.commit();
			responseDTO.setErrorCode("OK");
			return responseDTO;
		} catch (Exception ex) {
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					
					ExceptionHandlerServer.addToLog("GENERIC ERROR OCCUPATION TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " OCCUPATION TRANSACTIONS NUMBER: " + (olTransactions != null ? olTransactions.size() : "EMPTY"));		
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			
		}
	}

	/**
	 * process LAProductSeqChangesTransactionDTO, grouped per consumption point,
	 * and updates the count sequence of the products.
	 * 
	 * @param pscTransactions
	 * @return responseDTO
	 */
	public LAResponseDTO processProductSeqChangeTransactions(List<LAProductSeqChangesTransactionDTO> pscTransactions) {
		Transaction trans = null;
		LAResponseDTO responseDTO = new LAResponseDTO();
		// Groups the changes by consumption point and keeps the upload order within each group.
		HashMap<Long, ArrayList<LAProductSeqChangesTransactionDTO>> orderedTrans = new HashMap<Long, ArrayList<LAProductSeqChangesTransactionDTO>>();
		long sysUserId = session.getSysUserProfile().getSystemUserID();
		
		try {
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					
					ExceptionHandlerServer.addToLog("START TRANSACTION PSC TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " PSC TRANSACTIONS NUMBER: " + (pscTransactions != null ? pscTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			
			trans = TransactionManager.getInstance().getTransaction(session);
			if (pscTransactions != null) {
				for (LAProductSeqChangesTransactionDTO t : pscTransactions) {
					if (orderedTrans.containsKey(t.getConsumptionPointID())) {
						orderedTrans.get(t.getConsumptionPointID()).add(t);
					} else {
						ArrayList<LAProductSeqChangesTransactionDTO> tl = new ArrayList<LAProductSeqChangesTransactionDTO>();
						tl.add(t);
						orderedTrans.put(t.getConsumptionPointID(), tl);
					}
				}
			}

			Set<Long> depKeys = orderedTrans.keySet();
			// No commit here: each updateSequence call commits or rolls back the shared
			// transaction itself. A failing group is logged and the remaining groups continue, and
			// the response is still OK.
			for (Long dep : depKeys) {
				updateSequence(trans, dep, orderedTrans.get(dep));
			}
			
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("END TRANSACTION PSC TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " PSC TRANSACTIONS NUMBER: " + (pscTransactions != null ? pscTransactions.size() : "EMPTY"));	
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			
			responseDTO.setErrorCode("OK");
			return responseDTO;

		} catch (Exception ex) {
			try {
				if (CustomerCode.ANG.getCode()
						.equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
					ExceptionHandlerServer.addToLog("GENERIC ERROR TRANSACTION PSC TRANSACTIONS -- TIMESTAMP: " + System.currentTimeMillis() + " SYSTEM USER: " + sysUserId
							+ " PSC TRANSACTIONS NUMBER: " + (pscTransactions != null ? pscTransactions.size() : "EMPTY"));				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLog(e.getMessage());			
			}
			
			responseDTO.setErrorCode("GENERICERROR");
			logExceptions(ex);
			return responseDTO;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			
		}
	}

	/**
	 * Locks the point's count sequence rows, then makes three changeCountSequenceForDistribPoint
	 * calls: the change list with 5001, the point with 5000 and an upper bound of size + 1 + 5000,
	 * then the change list with -5000. For 3 changes that bound is 5004.
	 */
	private void updateSequence(Transaction trans, long consumptionPointID,
			ArrayList<LAProductSeqChangesTransactionDTO> productParams) throws ServerArchipelException {
		try {
			pdProductListPerDistributionPoint.selectWithLockCountSequenceForDistribPoint(trans, consumptionPointID);
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(trans, productParams, 5001, false);
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(trans, consumptionPointID, 5000,
					productParams.size() + 1 + 5000);
			pdProductListPerDistributionPoint.changeCountSequenceForDistribPoint(trans, productParams, -5000, true);
			trans.commit();
		} catch (Exception ex) {
			// Rollback covers everything done on the shared transaction since the previous group
			// committed. The error is only logged, not rethrown.
			trans.rollback();
			logExceptions(ex);
		}
	}

	/**
	 * The count, send and receive wrappers call their database routine with the batch ID. A
	 * non-zero status is passed to ExceptionHandlerServer.handle as a
	 * ProcessingOnDatabaseSideException naming the operation, and the status is returned
	 * unchanged.
	 */
	private int callMultiReadScanProcessingForCounts(Transaction trans, long multiReadScanBatchID) throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForCounts(trans, multiReadScanBatchID);
		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer
					.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForCounts", response));
		}
		return response;
	}

	private int callMultiReadScanProcessingForSendToLaundry(Transaction trans, long multiReadScanBatchID)
			throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForSendToLaundry(trans, multiReadScanBatchID);
		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer
					.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForSendToLaundry", response));
		}
		return response;
	}

	private int callMultiReadScanProcessingForReceiveFromLaundry(Transaction trans, long multiReadScanBatchID)
			throws Exception {
		int response = pdMultiReadScanBatch.callMultiReadScanProcessingForReceiveFromLaundry(trans, multiReadScanBatchID);
		if (response != DATABASE_OPERATION_RESULT_CODE_OK) {
			ExceptionHandlerServer
					.handle(new ProcessingOnDatabaseSideException("callMultiReadScanProcessingForReceiveFromLaundry", response));
		}
		return response;
	}

	/**
	 * The message carries the operation name and status, for example "Processing on database
	 * failed for callMultiReadScanProcessingForCounts with status code 3".
	 */
	private static final class ProcessingOnDatabaseSideException extends RuntimeException {
		public ProcessingOnDatabaseSideException(String operationName, int status) {
			super("Processing on database failed for " + operationName + " with status code " + status);
		}
	};
	
	/**
	 * handle can throw ServerArchipelException. Its message is logged instead, so this method
	 * never throws and is usable inside catch blocks.
	 */
	private void logExceptions(Exception ex) {
		try {
			ExceptionHandlerServer.handle(ex);
		} catch (ServerArchipelException se) {
			ExceptionHandlerServer.addToLog(se.getMessage());
		}
	}


	/**
	 * Unlike the other methods, this one takes the transaction outside the try and lets exceptions
	 * reach the caller instead of answering GENERICERROR. It is read-only and returns the
	 * customer's latest packing note headers.
	 */
	public LAResponseDTO downloadDeliveryDataLA(long customerID) throws Exception {
		Transaction trans = TransactionManager.getInstance().getTransaction(session);
		try {
			LAResponseDTO responseDTO = new LAResponseDTO();
			responseDTO.setPackingNoteHeaders(pdPackingNote.getLastPackingNotesForCustomer(trans, customerID));
			responseDTO.setErrorCode("OK");

			return  responseDTO;
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
