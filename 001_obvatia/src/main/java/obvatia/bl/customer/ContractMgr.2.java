package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.IPOTableRowHelper;
import obvatia.util.PORemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDStandardDelivery pdStandardDelivery;

	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	private transient IPDDeliveryScheme pdDeliveryScheme;

	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private transient IPDDistributionPoint pdDistributionPoint;

	private transient IPDDepartment pdDepartment;

	private transient IPDCustomer pdCustomer;

	private transient IPDInternetOrder pdInternetOrder;
	
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	
	private transient IPDWEBUser pdWEBUser;

	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID) throws ServerArchipelException {
		// Passes -1 for fromWeb, so this overload behaves as if the call did not come from the
		// web.
		return getAllStandardDeliverysPerCustomer(customerID, onlyActive, activeDeps, webUserID, -1);
	}

	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive,
			boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A web user with no departments for this customer is treated as no web user (-1), so
			// the lookup is not narrowed by that user.
			if (webUserID != -1) {
				ArrayList<Department> result = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(trans, webUserID, customerID);
				// A null result and an empty result are handled the same way.
				if (result == null || result.isEmpty()) webUserID = -1;
			}
			return pdStandardDelivery.getCollection(trans, customerID, onlyActive, activeDeps, webUserID, fromWeb);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTORemoteDataContainerInfo getStandardDeliveryDataContainer(long customerID, boolean onlyActive) throws ServerArchipelException {
		IPOTableRowHelper tableRowHelper = new StandardDeliveryTableRowHelper(AppServer.getInstance(), getSession().getCurrentLanguage());
		PORemoteDataContainer standardDeliveryDataContainer = new PORemoteDataContainer(
				pdStandardDelivery.getCollection(customerID, onlyActive), tableRowHelper);
		// The container is registered under a fixed name. The add, update and delete methods keep
		// it current under that same name, and destroyStandardDeliveryDataContainer removes it.
		AppServer.registerRemoteDataContainer("standardDeliveryDataContainer", standardDeliveryDataContainer);
		return standardDeliveryDataContainer.getDTORemoteDataContainerInfo("standardDeliveryDataContainer");
	}

	public void destroyStandardDeliveryDataContainer() {
		AppServer.destroyRemoteDataContainer("standardDeliveryDataContainer");
	}

	public PersistentObject getStandardDeliveryForConsumptionPoint(long id) throws ServerArchipelException {
		// A customer ID of -1 means the details are loaded without a customer.
		return getStandardDeliveryForConsumptionPoint(id, -1L);
	}
	
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStandardDelivery.loadDetailsForConsumptionPoint(trans, standardDelivery, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return standardDelivery;
	}

	public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		// The record is created first; the cached container is updated only once creation
		// succeeds.
		long id = pdStandardDelivery.create(obj);
		AppServer.addObjectInRemoteDataContainer("standardDeliveryDataContainer", obj);
		return id;
	}

	public void updateStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		updateStandardDelivery(obj, false, false, false);
	}

	public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData,
			boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All store and flag updates share one transaction and are committed together at the
			// end. Nothing is kept if a step throws.
			pdStandardDelivery.store(trans, obj);
			AppServer.updateObjectInRemoteDataContainer("standardDeliveryDataContainer", obj);
			// Each flag enables its own update. The two line flags reset RECALCULATEMINSTOCKQTY or
			// RECALCULATESTDDELIVERYQTY to "N" on every line of this standard delivery.
			if (updatePLPDforPlannedData) {
				pdProductListPerDistributionPoint.updatePLPDForPlannedData(trans, obj.getID());
			}
			if (updateSDLforRecalcMinStockQty) {
				pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj
						.getID(), "RECALCULATEMINSTOCKQTY", "N", Types.VARCHAR);
			}
			if (updateSDLforRecalcStdDelQty) {
				pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj
						.getID(), "RECALCULATESTDDELIVERYQTY", "N", Types.VARCHAR);
			}
			trans.commit();
		} finally {
			// The transaction is released only if one was obtained.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	public PersistentObject getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.getDeliveryStandard(trans, distributionpoint_id, sequence);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
			standardDeliveryLine.setID(id);
			pdStandardDeliveryLine.load(trans, standardDeliveryLine);
			// The standard delivery, distribution point and department are loaded in turn, because
			// each is reached through the one loaded before it.
			pdStandardDelivery.loadInfo(trans, standardDeliveryLine.getStandardDelivery());
			pdDistributionPoint.loadInfo(trans, standardDeliveryLine.getStandardDelivery().getDistributionPoint());
			pdDepartment.loadInfo(trans, standardDeliveryLine.getStandardDelivery().getDistributionPoint()
					.getDepartment());
			// The delivery scheme is optional and loaded only when present.
			if (standardDeliveryLine.getDeliveryScheme() != null)
				pdDeliveryScheme.loadInfo(trans, standardDeliveryLine.getDeliveryScheme());
			// The product list is linked to the same distribution point object as the standard
			// delivery, so both see one loaded instance.
			standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(
					standardDeliveryLine.getStandardDelivery().getDistributionPoint());
			return standardDeliveryLine;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException)
			throws ServerArchipelException {
			return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1L);
	}
	
	/**
	 * A route assistant transaction ID of -1 is used when no route assistant transaction applies.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID)
	throws ServerArchipelException {
		Transaction trans = null;
		long id = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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
	
	/**
	 * Unlike the overload above, exceptions from this overload reach the caller unchanged.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long id = contractService.addStandardDeliveryLine(trans, obj);
			trans.commit();
			return id;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasFixedDeliveryAdjustCirc = false;
			// A failure while checking for the module counts as "module not installed", so the
			// save still goes ahead.
			try {
				hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule("FIXEDDELIVERYADJUSTCIRC");
			} catch (Exception e) {
				hasFixedDeliveryAdjustCirc = false;
			}
			// PLPD nur speichern, wenn ihr Änderungsflag gesetzt ist oder das Modul aktiv ist
			if ((sdl.getChangeFlags() & 1) != 0 || hasFixedDeliveryAdjustCirc)
				pdProductListPerDistributionPoint.store(trans, sdl.getProductListPerDistrPoint());
			// The standard delivery line is always stored. Its product list per distribution point
			// is stored only when bit 1 of the change flags is set or the module is active.
			pdStandardDeliveryLine.store(trans, sdl);

			if (updateStraightEvenReturnRecords) {
				// Outstanding straight even returns are moved to the next delivery date, counted
				// from today, under the line's current scheme. The old scheme ID is passed along
				// with the new one.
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
			// Unprocessed internet orders for the distribution point are brought in line with the
			// new standard amounts. This runs in the same transaction, so it commits together with
			// the line.
			if (internetOrders != null && !internetOrders.isEmpty()) {
				Iterator<InternetOrder> it = internetOrders.iterator();
				// The customer, and with it the language, is loaded only for the first order that
				// qualifies.
				long languageID = -1;
				while (it.hasNext()) {
					InternetOrder io = (InternetOrder) it.next();
					// An order is touched only if its date falls where this line is active and the
					// product list per distribution point is counted.
					if (sdl.isActive(io.getDate())) {
						if (sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
							ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
							pdProductListPerCustomer.loadInfo(trans, plpc);
							if (languageID == -1) {
								pdCustomer.loadInfo(trans, plpc.getCustomer());
								languageID = plpc.getCustomer().getLanguage().getID();
							}
							pdInternetOrder.load(trans, io);
							Iterator<?> itIOL = io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator()
									: null;
							while (itIOL != null && itIOL.hasNext()) {
								InternetOrderLine iol = (InternetOrderLine) itIOL.next();
								// An order line takes the new amount only when its product, size,
								// finishing method and ordering method all match. The amount used
								// is the one whose day number equals the order date's day of the
								// week.
								if (iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID()
										&& iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint()
												.getSizeDefinition().getID()
										&& iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint()
												.getFinishingMethod().getID()
										&& iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod()) {
									// If no amount has that day number, the order line keeps its
									// previous standard amount.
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
								// The department is loaded only on demand, because returnStdAmount
								// needs its ID.
								if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
									pdDistributionPoint.loadDepartmentInfo(trans, sdl.getProductListPerDistrPoint()
											.getDistributionPoint());
								}
								// Standardmenge wieder nullen
								int stdAmount = 0;
								// Only a positive standard amount is passed to returnStdAmount.
								// When it returns 0, or no positive amount was set, the line's
								// amount is set to 0. Any other result leaves the line's amount as
								// it was.
								if (iol.getStandardDeliveryAmount() != null
										&& iol.getStandardDeliveryAmount().intValue() > 0) {
									stdAmount = pdInternetOrder.returnStdAmount(trans, sdl.getID(), io.getDate(), plpc
											.getCustomer().getID(), sdl.getProductListPerDistrPoint()
											.getDistributionPoint().getDepartment().getID(), iol
											.getStandardDeliveryAmount());
								}
								if (stdAmount == 0) {
									iol.setStandardDeliveryAmount(stdAmount);
								}
								// If storing one order line fails, the error is ignored and the
								// remaining lines and orders are still processed.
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

	public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The line is loaded before it is removed, because its product list and distribution
			// point IDs are needed afterwards.
			StandardDeliveryLine sdl = new StandardDeliveryLine(id);
			pdStandardDeliveryLine.load(trans, sdl);
			pdStandardDeliveryLine.remove(trans, sdl.getID());
			// The product list per distribution point is removed only after its last dependent
			// standard delivery line is gone. This count therefore has to run after the line is
			// removed.
			if (pdProductListPerDistributionPoint.getNoOfDependentSDL(trans, sdl.getProductListPerDistrPoint().getID()) == 0)
				pdProductListPerDistributionPoint.remove(trans, sdl.getProductListPerDistrPoint().getID());

			// Unprocessed internet orders for this product combination are deleted only when the
			// line's inactive date is today or later.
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

	public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The boolean flags and the -1 ID are passed through to loadAll as they stand, with
			// the customer ID added.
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

	public void saveAllStandardDeliveryLines(ArrayList<StandardDeliveryLine> lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// An empty or null list returns before any transaction is opened.
			if (lines == null || lines.size() == 0)
				return;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Every line is stored under the standard delivery of the first line, so all lines
			// must belong to the same standard delivery.
			StandardDeliveryLine sdl = (StandardDeliveryLine) lines.get(0);
			pdStandardDeliveryLine.storeAll(trans, sdl.getStandardDelivery().getID(), lines);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllStandardDeliveryHistorys(SelectionCriteria sc) throws ServerArchipelException {
		return pdStandardDeliveryLine.getCollection(sc);
	}

	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (StandardDeliveryLine) pdStandardDelivery.loadInfoBDE(trans, sdl);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.customer.IContractMgr#getSumOfStandardDelAmountForAutoSoil(long, long, long, long, long)
	 */
	public int getSumOfStandardDelAmountForAutoSoil(long customerID, long productID, long sizeID,
			long finishingMethodID, long dayID) throws ServerArchipelException {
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
		// Defaults to not budget relevant; only active products are requested.
		return getAllActiveProductsPerCustomer(customerID, languageID, false);
	}

	public ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID, boolean budgetRelevant) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getAllProductsPerCustomer(trans, customerID, languageID, true, budgetRelevant);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			// The transaction is released only if one was obtained.
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
		// These overloads fill in defaults in steps: sizes are taken from the product for a size
		// star, distribution point 0, converted entries kept, and -1 as the final argument.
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
}
