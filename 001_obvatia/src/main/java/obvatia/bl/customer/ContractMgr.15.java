package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.ProductSize;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCompliancyTemplateLine;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractAttribute;
import obvatia.dal.customer.IPDContractCompliancy;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractDiscountList;
import obvatia.dal.customer.IPDContractPriceList;
import obvatia.dal.customer.IPDContractProduct;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.product.IPDProductSize;
import obvatia.dto.customer.DTOContractForContractProduct;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDProductSize pdProductSize;

	private transient IPDGeneralPriceList pdGeneralPriceList;

	private transient IPDGeneralDiscountList pdGeneralDiscountList;

	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;

	private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;

	private transient IPDContract pdContract;

	private transient IPDContractPriceList pdContractPriceList;

	private transient IPDContractCustomer pdContractCustomer;

	private transient IPDReferenceWeighing pdReferenceWeighing;

	private transient IPDReferenceWeighingDetails pdReferenceWeighingDetails;

	private transient IPDContractCompliancy pdContractCompliancy;

	private transient IPDCompliancyTemplateLine pdCompliancyTemplateLine;

	private transient IPDContractAttribute pdContractAttribute;

	private transient IPDContractProduct pdContractProduct;

	private transient IPDContractDiscountList pdContractDiscountList;

	/**
	 * Removes one reference weighing details row in its own transaction. On a
	 * ServerArchipelException the transaction is rolled back and the exception is rethrown
	 * unchanged; other exceptions pass through without a rollback call.
	 */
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
			// releaseTransaction is called even when getTransaction failed, so trans can still be
			// null at this point.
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

	/**
	 * The weighing date arrives as a long and is converted with ABSUtil before the query. This is
	 * a read only call, so nothing is committed; the transaction is released only when it was
	 * obtained.
	 */
	@Override
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID,
			long lWeighingDate, long referenceWeighingID) throws ServerArchipelException {
		Date weighingDate = ABSUtil.fromLongToDate(lWeighingDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(trans, customerID,
					weighingCategoryID, weighingDate, referenceWeighingID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * When the lookup throws, the exception goes to ExceptionHandlerServer and the method returns
	 * 0. A caller therefore cannot tell a failed lookup from a real weight of 0 unless the handler
	 * itself rethrows.
	 */
	@Override
	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReferenceWeighingDetails.getPieceWeight(trans, productID, sizeID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The size is looked up first and then fully loaded in the same transaction. On failure the
	 * handler is called and ps is returned as far as it got: null when the lookup failed, or
	 * partly loaded when the load failed.
	 */
	@Override
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Transaction trans = null;

		ProductSize ps = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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

	/**
	 * The whole list is confirmed in one transaction and one commit, so the prices are stored
	 * together or not at all.
	 */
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

	/**
	 * The prices are deleted in one transaction. An empty list still commits, with nothing
	 * changed.
	 */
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

	/**
	 * Returns null instead of an empty list when the query throws and the handler does not
	 * rethrow.
	 */
	@Override
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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
			// Filters compliancies on the contract_id column of this contract. The 1 and 9 are
			// codes that SelectionCriteria interprets; keep them the same as in
			// applyCompliancyTemplateToContract, which builds the same filter.
			sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);

			ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(trans, sc);

			// Each compliancy comes back with a bare contract attribute, whose details are loaded
			// here in the same transaction before the list is returned.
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

	/**
	 * Applies a compliancy template to a contract in one transaction: each template line updates
	 * the contract compliancy with the same contract attribute ID, or creates one when none
	 * matches, then the contract's COMPLIANCYTEMPLATE_ID column is set to the template. On any
	 * exception the whole transaction is rolled back before the exception is handled.
	 */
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
			// Set to true as soon as any template line matches or creates a compliancy. The
			// removal step below depends on it.
			boolean contractCompliancyUpdatedOrAdded = false;
			for (CompliancyTemplateLine ctl : ctlList) {
				boolean ccFound = false;
				// The inner loop does not stop at the first match, so every existing compliancy
				// with the same attribute ID gets the template's rule.
				for (ContractCompliancy contractCompliancy : existingCCList) {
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
					// Only the contract ID is set on this reference object, which is enough to
					// link the new compliancy to the contract.
					cc.setContract(new Contract(contractID));
					cc.setContractAttribute(ctl.getContractAttribute());
					pdContractCompliancy.create(trans, cc);
					contractCompliancyUpdatedOrAdded = true;
				}
			}

			// Removal of compliancies that are not in the template runs only when no line was
			// updated or added. That is only when the template has no lines, so then every
			// existing compliancy of the contract has no match and is removed.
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

	/**
	 * result stays null when the query fails, and that null is what gets returned after the
	 * handler runs.
	 */
	@Override
	public ArrayList getContractInUseByCustomers(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdContractCustomer.dynamicGetCollection(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Returns false when the check throws. A lookup that failed and a user who is not in the group
	 * therefore give the same answer.
	 */
	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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

	/**
	 * There is no catch here, so exceptions from the data layer reach the caller directly. Only
	 * the transaction release is guaranteed.
	 */
	@Override
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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

	/**
	 * The two boolean flags passed to findGeneralPrice select the lookup mode. This overload
	 * returns a single price for the one date.
	 */
	@Override
	public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po,
			long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findGeneralPrice(trans, priceType, priceList, po, date, true, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The same date is passed as both the start and the end of the range, so the lookup covers
	 * exactly one day. The final true selects prices, in contrast with findGeneralDiscount below.
	 */
	@Override
	public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate)
			throws ServerArchipelException {
		Transaction trans = null;
		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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

	/**
	 * Uses the price lookup with false as the last argument, which selects discounts instead of
	 * prices. The date is again used as both bounds of the range.
	 */
	@Override
	public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList,
			ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException {
		Transaction trans = null;
		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findGeneralPrice(trans, priceType, priceList, parentPO, date, date, false);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A failure is only logged, with an empty message, and null is returned. The exception never
	 * reaches the caller, unlike the methods that call handle.
	 */
	public ArrayList getContractDiscountLists(SelectionCriteria selectionCriteria, long contractID)
			throws ServerArchipelException {
		Transaction trans = null;
		ArrayList discountLists = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			discountLists = pdGeneralDiscountList.loadBothDiscountlists(trans, selectionCriteria, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			discountLists = null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return discountLists;
	}

	/**
	 * Commits only on success. There is no rollback before release, and exceptions reach the
	 * caller unhandled.
	 */
	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().deleteGeneralPriceDiscount(trans, priceType, genericPriceDiscount, price);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
