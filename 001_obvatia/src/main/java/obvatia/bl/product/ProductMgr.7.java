package obvatia.bl.product;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerProductContractModel;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDOutOfServiceProduct;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.product.IPDSupplierModel;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr {

	/**
	 * Persistence delegates are transient; they are used by every method and are not serialized
	 * with the manager.
	 */
	private transient IPDProduct pdProduct;

	private transient IPDSizeDefinition pdSizeDefinition;

	private transient IPDSizeType pdSizeType;

	private transient IPDFinishingMethod pdFinishingMethod;
	
	private transient IPDProductSize pdProductSize;

	private transient IPDProductFinishingMethod pdProductFinishingMethod;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	private transient IPDOutOfServiceProduct pdOutOfServiceProduct;
	
	private transient IPDProductConversionCPL pdProductConversionCPL;

	/** Persistent delegate for SupplierModel */

	private transient IPDSupplierModel pdSupplierModel;

	/** Persistent delegate for AggSupplierProduct */

	private transient IPDAggSupplierProduct pdAggSupplierProduct;

	/** Persistent delegate for AggSupplierProductSize */

	private transient IPDAggSupplierProductSize pdAggSupplierProductSize;

	/** Persistent delegate for AggSupplierOrderingTerms */

	private transient IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;

	/* Persistent delegate for AggSupplierPriceTerms */

	private transient IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;

	// ------------------------- OOS --------------------------------

	public ArrayList createOrUpdateAllOutOfServiceProduct(ArrayList oosList) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList results = new ArrayList();

		try {
			// Every method takes a transaction bound to the current session and releases it in
			// finally, so a connection is returned on every path, including early returns.
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A null input returns an empty list, but only after a transaction was taken; the
			// finally block still releases it.
			if (oosList == null) {
				return results;
			}

			OutOfServiceProduct oos;
			Iterator it = oosList.iterator();
			while (it.hasNext()) {
				oos = (OutOfServiceProduct) it.next();

				// An ID of -1 marks a product not yet persisted and leads to create; any other ID
				// updates the existing row.
				if (oos.getID() == -1) {
					pdOutOfServiceProduct.create(trans, oos);
				}
				else {
					pdOutOfServiceProduct.store(trans, oos);
				}
				// The result list holds copies made after create or store, so any ID assigned on
				// create appears in the copy while later changes to the input objects do not.
				OutOfServiceProduct oosCopy = (OutOfServiceProduct) oos.makeCopy();
				results.add(oosCopy);
			}
			// All creates and updates share one transaction and are committed together only after
			// every entry succeeds; on failure nothing is committed and the copies gathered so far
			// are returned after the handler runs.
			trans.commit();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return results;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return results;
	}
	
	public ArrayList getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductConversionCPL.getPhaseOutCPLForDIP(trans, plpdpID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}
	
	public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.existsPLPCForAllowPreWashProduct(trans, productID, filterCustomer, filterPLPC, plpcWithPreWash);
		}
		finally{
			// Release is skipped when getting the transaction failed; exceptions from the lookup
			// are not caught here and reach the caller.
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------- SupplierModel --------------------------------
	/**
	 * Gets the SupplierModel Lists for the dynamic SelectionCriteria =WHERE Clause
	 *
	 * @param sc dynamic selection criteria object
	 * @return ArrayList of SupplierModel
	 * @exception ServerArchipelException if an error occurred
	 */
	public ArrayList<SupplierModel> getSupplierModelListsDynamic(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierModel.dynamicGetCollection(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------- Aggregation Supplier -------------------------

	/**
	 * Gets the AggSupplierProduct Lists for the dynamic SelectionCriteria =WHERE Clause
	 *
	 * @param sc dynamic selection criteria object
	 * @return ArrayList of AggSupplierProduct
	 * @exception ServerArchipelException if an error occurred
	 */
	public ArrayList<AggSupplierProduct> getAggSupplierProductListsDynamic(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProduct.dynamicGetCollection(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * @category SUPPLIER
	 */
	public ArrayList getAllSupplierModelsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.getCollection(trans, sc);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets the aggregation supplier products matching the given selection criteria.
	 * @category AGGSUPPLPROD
	 */
	public ArrayList getAllAggSupplierProductsForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getCollection(trans, sc);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category ProdContractModel
	 */
	public CustomerProductContractModel getCustomerProductContractModel(long customerID, long productID, boolean all) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Combines valid contract combinations, product sizes without the size star and the
			// product's finishing methods into one model; on any failure the handler runs and null
			// is returned.
			return new CustomerProductContractModel(customerID, productID, pdProductListPerCustomer.getProdContractValidCombinations(trans, customerID, productID, all),
					productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID), pdProductFinishingMethod.loadAll(trans, productID));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID) throws ServerArchipelException {
		// Defaults to today's date converted to the long date form, with special charges loaded
		// and converted contracts included.
		return getAllProductContractFinishingMethods(customerID, productID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), true, false);
	}
	
	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate) throws ServerArchipelException {
		// Special charges are loaded and converted contracts included by default.
		return getAllProductContractFinishingMethods(customerID, productID, lDate, true);
	}

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate, boolean loadSpecialCharge) throws ServerArchipelException {
		return getAllProductContractFinishingMethods(customerID, productID, lDate, loadSpecialCharge, false);
	}

	/**
	 * Gets all product contract finishing methods per customer and product.
	 * @param customerID
	 * @param productID
	 * @param date must be long date - use in server side
	 * @param loadSpecialCharge
	 * @param excludeConvertedPlpc
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long date, boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The long date is turned back into a date for the query; callers must pass the long
			// form, not raw milliseconds.
			ArrayList pcFinMeths = pdProductListPerCustomer.getProdContractFinMethCollection(trans, customerID, productID, ABSUtil.fromLongToDate(date), excludeConvertedPlpc);
			Iterator it = pcFinMeths.iterator();
			FinishingMethod fm;
			boolean sizeStarFound = false;
			while (it.hasNext()) {
				fm = (FinishingMethod) it.next();
				// A "*" finishing-method code in the contract list stands for every finishing
				// method of the product, so the contract list is replaced by the product's full
				// list below; the scan does not stop at the first match, but the outcome is the
				// same.
				if (fm.getCode().equals("*")) {
					sizeStarFound = true;
				}
			}
			if (sizeStarFound) {
				if (loadSpecialCharge) {
					// loadSpecialCharge only decides which full list replaces the "*" result; a
					// contract list without "*" is returned as loaded, whatever this flag is.
					pcFinMeths = productService.getAllFinishingMethodsForProduct(trans, productID);
				} else {
					pcFinMeths = productService.getAllFinishingMethodsForProductWithoutSpecialCharge(trans, productID);
				}
				// Only the expanded "*" list is filtered here; methods without a contract line
				// that is not converted are dropped. Passing -1 as the size argument leaves size
				// out of that check.
				if(excludeConvertedPlpc && pcFinMeths != null){
					fm = null;
					Iterator it1 = pcFinMeths.iterator();
					while(it1.hasNext()){
						fm = (FinishingMethod)it1.next();
						if(!pdProductListPerCustomer.existsNotConvertedPlpc(trans, customerID, productID, -1, fm.getID()))
							it1.remove();
					}
				}
			}
			return pcFinMeths;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID, long sizeID) throws ServerArchipelException {

		Transaction trans = null;

		// The finishing methods are fetched before this method opens its own transaction, using
		// today's date, special charges and no converted-contract filter; a null result returns
		// null without opening one.
		ArrayList<FinishingMethod> allFm = getAllProductContractFinishingMethods(customerID, prodID);
		if (allFm == null) return null;
		ArrayList allFmFiltered = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = allFm.iterator();
			FinishingMethod fm;
			while (it.hasNext()) {
				fm = (FinishingMethod) it.next();
				// Marks each method with whether it is defined for this customer, product and
				// size; only methods marked defined are kept.
				pdFinishingMethod.loadProductSizeFMDefined(trans, fm, customerID, prodID, sizeID);
				if (fm.isProductFinishingMethodDefined()) {
					allFmFiltered.add(fm);
				}
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// An empty filtered list is returned as null, so callers get null both when nothing was
		// found and when nothing was defined.
		return allFmFiltered.size() == 0 ? null : allFmFiltered;

	}

	/**
	 * @category ProdContractModel
	 */
	public ArrayList getProductContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException {

		ArrayList pcFinMeths = pdProductListPerCustomer.getProdContractFinMethInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
		Iterator it = pcFinMeths.iterator();
		FinishingMethod fm;
		while (it.hasNext()) {
			fm = (FinishingMethod) it.next();
			// Same "*" rule as the date-based lookup, but this path runs outside any transaction
			// and returns the product's full finishing-method list on the first "*" it meets.
			if (fm.getCode().equals("*")) { 
				return getAllFinishingMethodsForProduct(productID);
			}
		}
		return pcFinMeths;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existSupplierProductsForSupplierModel(long supplierModel_id) throws ServerArchipelException {
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.existSupplierProductsForSupplierModel(trans, supplierModel_id);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierOrderingTerms.existActiveOrderingTermsForLevelParent(trans, level, parentID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * @category isSupplied
	 */
	public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		Transaction trans = null;
		boolean result = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierPriceTerms.existActivePriceTermsForLevelParent(trans, level, parentID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
	
	/**
	 * @category isSupplied
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID,
					 ABSUtil.fromLongToDate(referenceDate), checkDate, supplierID);

			/* Nothing to load here */
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
	
	/**
	 * Same lookup as the supplier-ID variant above, but filters on external suppliers rather than
	 * one supplier.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList result = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID,
					 ABSUtil.fromLongToDate(referenceDate), checkDate, forExternalSuppliers);

			/* Nothing to load here */
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;		
	}

	
	public boolean isSizeStarDefinedForSizeType(long sizeTypeID)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long sizeStarID = -1;
			ArrayList<SizeDefinition> sizeDefPerSizeType = null;

			sizeStarID = pdSizeDefinition.getSizeStarID(trans);
			sizeDefPerSizeType = pdSizeType.loadAllSizeDefinitions(trans, sizeTypeID, false);

			// The size star counts as defined only when its ID is positive and it appears in the
			// size type's list; contains relies on SizeDefinition equality for an instance built
			// from the ID alone. Any failure is only logged and the answer falls back to false.
			if(sizeStarID > 0 && sizeDefPerSizeType != null && sizeDefPerSizeType.size() > 0 && sizeDefPerSizeType.contains(new SizeDefinition(sizeStarID))) {
				return true;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "" );
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return false;
	}
	
	public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long boeID, long supplierID, boolean isEmblem) throws ServerArchipelException{
		Transaction trans = null;
		AggSupplierProductSize result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// isEmblem picks which back-order lookup supplies the source row; the result is
			// wrapped in a new AggSupplierProductSize and then fully loaded.
			if(isEmblem)
				result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE(trans, boeID, supplierID));
			else
				result = new AggSupplierProductSize(pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL(trans, boeID, supplierID));
			
			// The result was just built with new, so this null check always passes.
			if(result!=null) pdAggSupplierProductSize.load(trans, result);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
		Transaction trans = null;
		SizeDefinition sizeDef = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getMatchingSizeDefinitionForSupplierProductSize(trans, productID, aggSupplierProductSizeID);

		} catch (Exception e) {
			// Failures are only logged and null is returned, so a missing match and an error look
			// the same to callers.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProductSize.getAllAggSupplierProductSizes(trans, sc);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsForProdSizeAggSupplProduct(trans, aggSupplierProductID);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeDefinition.getAllSizesForProdSizeAggSupplProdSize(trans, productID, aggSupplierProductSizeID);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierModel.getSupplierModelCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProduct.getAggSupplierProductCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(
			SelectionCriteria condition) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAggSupplierProductSize.getAggSupplierProductSizeCollectionForPurchaseOrderLine(trans, condition);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.getAllSizeDefForAggSupplierProductNoStar(trans, productID, supplierID);
			if (al == null) {
				return null;
			}
			Iterator it = al.iterator();
			// Sized for the full list because at most one entry is dropped per "*" row.
			ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>(al.size());
			SizeDefinition ps;
			while (it.hasNext()) {
				ps = (SizeDefinition) it.next();
				// skip the wildcard size
				if (!ps.getCode().equals("*")) {
					sizeDefinitions.add(ps);
				}
			}
			return sizeDefinitions;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}


}
