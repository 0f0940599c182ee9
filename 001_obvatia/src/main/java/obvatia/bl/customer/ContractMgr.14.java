package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.garment.IPDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDWearer pdWearer;
	private transient IPDGeneralPriceList pdGeneralPriceList;
	private transient IPDGeneralSalesPrice pdGeneralSalesPrice;
	private transient IPDCustomerSalesPrice pdCustomerSalesPrice;
	private transient IPDCustomerActivities pdCustomerActivities;

	private transient IPDContractCustomer pdContractCustomer;

	private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
	private transient IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	

	private transient IPDInvoiceLineType pdInvoiceLineType;

	private transient IPDReferenceWeighing pdReferenceWeighing;

    
	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType)
			throws ServerArchipelException {
		Transaction trans = null;
        boolean arePricesDefinedForPriceList = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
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
            return pdProductListPerCustomer.getAllActivePoolProductsPerCustomer(trans, customerID, languageID);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			return null;
        } finally {
        	// Release runs only if a transaction was actually obtained.
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
        }
	}
	

	
	public long getDeliveryPointOfEmployment (long wearerID, int seqNr) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWearer.getDeliveryPointOfEmployment(trans, wearerID, seqNr);
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			// -1 is returned when the lookup fails, after the exception has been passed to the
			// handler.
			return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	

	/**
	 * Returns null if the calculation fails, after the exception has been passed to the handler.
	 */
	public HashMap calculateVisitScheme(long customerID, long departmentID,
			int year, StandardDeliveryLine stdDeliveryLine, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		HashMap hm = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			// A fresh procedures object is created for each call, so it holds no state between
			// calls.
			DeliverySchemeProcedures dsp = new DeliverySchemeProcedures();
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
			return ABSUtil.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(trans, customerID, productID));
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			// -999 signals a failed lookup, distinct from any converted date value.
			return -999;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	 

	/**
	 * No catch here: data-layer exceptions propagate to the caller after the transaction is
	 * released.
	 */
	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {  
        ArrayList data = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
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

	/**
	 * Loads through the data layer without opening a transaction in this class.
	 */
	public PersistentObject getContractCustomer(long id) throws ServerArchipelException {
		ContractCustomer contractCustomer = new ContractCustomer();
		contractCustomer.setID(id);
    	pdContractCustomer.load(contractCustomer);
		return contractCustomer;
	}

	public void createOrUpdateContractCustomer(PersistentObject obj, ContractCustomer prevContractCustomer) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// The cast fails with a ClassCastException, which goes to the handler, if obj is not a
			// ContractCustomer.
			ContractCustomer newContractCustomer = (ContractCustomer)obj;
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Date only, with no time-of-day handling, used for both the split test and the
			// closing date.
			Date today = new Date(System.currentTimeMillis());
			// A new contract-customer record is split off only when both purchase order numbers
			// are set, they differ, and the new expiration date lies after today; any other
			// change, including clearing or first setting a number, overwrites the existing
			// record.
			if ((prevContractCustomer.getPurchaseOrderNumber() != null) &&
				 (newContractCustomer.getPurchaseOrderNumber() != null) &&
				(!(prevContractCustomer.getPurchaseOrderNumber().equals(newContractCustomer.getPurchaseOrderNumber())) &&
				(ABSUtil.compareSQLDates(newContractCustomer.getExpirationDate(), today) > 0))) {
				
				// The previous record is closed at whichever comes first, today or its own
				// expiration, so a record that already expired keeps its original end.
				prevContractCustomer.setEndDateCustomerContract(ABSUtil.getMinDate(today, prevContractCustomer.getExpirationDate()));
				// The expiration is pulled back to the new end date, so the closed record never
				// appears valid beyond the day it was ended.
				if (ABSUtil.compareSQLDates(prevContractCustomer.getEndDateCustomerContract(), prevContractCustomer.getExpirationDate()) < 0) {
					prevContractCustomer.setExpirationDate(prevContractCustomer.getEndDateCustomerContract());
				}
				// The previous record is updated before the new one is created, both inside the
				// same transaction, so a failure in either leaves neither change committed.
				pdContractCustomer.updatePO(trans, prevContractCustomer);
				
				// The new record is built field by field rather than reusing the incoming object,
				// so only these contract, customer, date and purchase order values carry over; its
				// end date is taken from the expiration date, not from the incoming end date.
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
				prevContractCustomer.setPurchaseOrderNumber(newContractCustomer.getPurchaseOrderNumber());
				prevContractCustomer.setPOValue(newContractCustomer.getPOValue());
				prevContractCustomer.setExpirationDate(newContractCustomer.getExpirationDate());
				prevContractCustomer.setPOStartDate(newContractCustomer.getPOStartDate());
				pdContractCustomer.updatePO(trans, prevContractCustomer);
			}
			// Nothing is written until this commit; an exception before it goes to the handler and
			// the transaction is released uncommitted.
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
		// Bundle and module flags are read before the transaction is opened and reused for every
		// row.
		ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
		boolean hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		boolean hasPriceRatification = AppServer.getInstance().hasModule("PRICERATIFICATION");

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdCustomerSalesPrice.getCollection(trans, sc);
			
			// A begin row of 0 returns the raw price objects as loaded, without mapping them to
			// table rows; any other begin row returns the mapped rows instead, so callers get
			// different element types depending on this value.
			if (sc.getBeginRow() == 0L) {
				return data;
			}
	    		    	
	    	Iterator it = data.iterator();
	    	while (it.hasNext()) {
	    		GenericPrice gp = (GenericPrice) it.next();
	    		// A row helper is built for each price, using the module flags and the label read
	    		// once before the loop, together with the current session language.
	    		CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(AppServer.getInstance(), 
	    										res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification);
	    		// The results keep the order in which the data layer returned the prices.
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
			// Dates cross this interface as longs and are converted to SQL dates here.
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
			// The search starts from the current system time; the -1L argument is passed as a
			// fixed value for this entry point.
			Date date = new DeliverySchemeProcedures().getNextDeliveryDate(
					trans, new Date(System.currentTimeMillis()), customerID,
					departmentID, typeOfMerchandise, checkNonBusinessDays, -1L,
					perPLPC, productID, sizeDefinitionID, fmID);
			return ABSUtil.fromDateToLong(date);
		} catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
			// A failure returns the long form of a null date, the same value a successful lookup
			// with no date would give.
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
			// Same as the per-PLPC variant, with the outscan bulk flag passed on as an extra
			// argument.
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
        // 0 is returned if the calculation fails, which callers cannot tell apart from a real
        // price of 0.
        double replacementPrice = 0d;
        try {
        	trans = TransactionManager.getInstance().getTransaction(
                    getSession());
        	// The calculation goes through contractService, which is inherited, not one of the
        	// fields declared here.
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
			return pdContractPurchaseOrder.getCollection(trans, sc, showOnlyActive);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException {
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

	/**
	 * Existing links are replaced through separate insert and delete statements keyed on purchase
	 * order and invoice line type; the data layer decides which rows need each statement.
	 */
	public void updateContractPOInvLineTypeCollection(ArrayList parentIDs, ArrayList contractPOInvLineType) throws ServerArchipelException {
		String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
			
		
        Transaction trans = null;
        try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Only the first parent ID is used, so the list must hold at least one Long; further
			// entries are not touched.
			pdInvoiceLineType.updateRelatedChildren(trans, addSqlStatement, removeSqlStatement, (Long)(parentIDs.get(0)), contractPOInvLineType);
			trans.commit();
		} catch (Exception ex) {
			// On any failure the changes are rolled back and the method returns normally, so
			// callers cannot tell a rolled-back update from a committed one.
			if (trans != null) {
				trans.rollback();
			}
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
			// Loaded children are built as the class named here, so that name has to match the
			// invoice line type class.
			postclist = pdInvoiceLineType.loadRelatedChildren(trans, loadSqlStatement, (Long)(parentIDs.get(0)), "obvatia.bl.billing.InvoiceLineType");
		} catch (Exception ex) {
			// A failed load yields null rather than an empty list, so callers must handle null
			// separately from no rows.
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
			// Committed here; an exception skips the commit and propagates after release.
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
			// Writes qty straight into the planned delivery quantity for the current year of one
			// row, replacing the old value.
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
			return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(
					trans, cust_id, prod_id, size_id);
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}
	
	/**
	 * A new helper is created on each call rather than injected like the other data-layer objects.
	 */
	private IPricesPDHelper getPdPrices() {
		return new PricesPDHelper();
	}

	public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdStandardDelivery.noOfCPSameCombinedTransportationNr(
					trans, custID, combinedTransportationNr, standarddeliveryID);
		} finally {
        	if (trans != null) {
	            TransactionManager.getInstance().releaseTransaction(trans);
        	}
		}
	}

	public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
		// Reference weighing reads and writes, except delete, go through the data layer without a
		// transaction opened here.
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
		// Delete is the only reference weighing operation run in a transaction owned by this
		// class.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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
}
