package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.RepairType;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDColor;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDModificationGroup;
import obvatia.dal.product.IPDOldItemToNewItem;
import obvatia.dal.product.IPDPlantProduct;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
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
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr{

	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDProduct pdProduct;
	private transient IPDSizeDefinition pdSizeDefinition;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDColor pdColor;
	private transient IPDSupplier pdSupplier;
	private transient IPDProductSize pdProductSize;
	private transient IPDProductFinishingMethod pdProductFinishingMethod;
	private transient IPDModification pdModification;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDModificationGroup pdModificationGroup;
	private transient IPDOldItemToNewItem pdOldItemToNewItem;
	private transient IPDSupplierProduct pdSupplierProduct;
	private transient IPDPlantProduct pdPlantProduct;

	public void deleteProductFinishingMethod (long productID, long finishingMethodID) throws ServerArchipelException {
		boolean foundInPRODUCTLISTPERCUSTOMER;
		boolean foundInPRODUCTLISTPERDISTRIBPOINT;
		boolean foundInDELIVERYVARIATIONS;
		boolean foundInWEARERINVENTORY;

		// Deletion is refused while any of these four tables still has an active line for this
		// product and finishing method; -1 is passed as the fourth argument in every check.
		foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, finishingMethodID, -1);
		foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, finishingMethodID, -1);
		foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, finishingMethodID, -1);
		foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, finishingMethodID, -1);
		String strWarningT = composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY);
		// The checks all run before a transaction is opened, so a refused delete never touches the
		// database and the warning lists every blocking table at once.
		if (!strWarningT.equals("")){
			// The leading newline and the localized prefix are added only here, so the composer
			// itself returns an empty string when nothing blocks the delete.
			strWarningT = "\n"+ getResourceBundle().getString("Entries_found_in") + " " +strWarningT;
			throw new WarningException(strWarningT, "");
		}

		Transaction trans = null;
		try {
			// The remove and the commit share one transaction; any failure rolls back before the
			// exception is handed to the server handler.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductFinishingMethod.remove(trans, productID, finishingMethodID);
			trans.commit();
		} catch (Exception e) {
			// trans stays null if obtaining the transaction itself failed, so rollback is guarded;
			// release in finally runs in both cases.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds a comma-separated list of the blocking table names, each preceded by a space; for
	 * example, customer and inventory hits give " PRODUCTLISTPERCUSTOMER, WEARERINVENTORY".
	 * Returns "" when no flag is set, which callers use as the "nothing found" test.
	 */
	private String composePSFMErrorMessage(boolean foundInPRODUCTLISTPERCUSTOMER,
			boolean foundInPRODUCTLISTPERDISTRIBPOINT,
			boolean foundInDELIVERYVARIATIONS, boolean foundInWEARERINVENTORY) {
		String strWarningT = "";
		if (foundInPRODUCTLISTPERCUSTOMER)
			strWarningT = strWarningT.concat(" PRODUCTLISTPERCUSTOMER");
		if (foundInPRODUCTLISTPERDISTRIBPOINT) {
			// A comma goes in only when an earlier name is already present, so a single hit never
			// starts with a separator.
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" PRODUCTLISTPERDISTRIBPOINT");
 		}
		if (foundInDELIVERYVARIATIONS) {
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" DELIVERYVARIATIONS");
 		}
		if (foundInWEARERINVENTORY) {
			if (!strWarningT.equals(""))
				strWarningT = strWarningT.concat(",");
			strWarningT = strWarningT.concat(" WEARERINVENTORY");
 		}
		return strWarningT;
	}

	public ArrayList getAllModificationsPerGroup(long modificationGroupID) throws ServerArchipelException {
		ModificationGroup mg = new ModificationGroup(modificationGroupID);
		pdModificationGroup.load(mg);
		return mg.getModifications();
	}

	public ArrayList getModificationsOfProduct(long productID) throws ServerArchipelException {
		return pdModification.getModificationsOfProduct(productID);
	}

	/**
	 * Read-only path, yet a failure still rolls back before handling; null is returned only if the
	 * handler does not rethrow.
	 */
	public ArrayList getModificationsOfWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.loadAllModifications(trans, wearerInventoryID);
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns false when the check fails and the handler does not rethrow, so a failed check reads
	 * as "cannot change".
	 */
	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdModification.canChangeStockWithStandardSizeFlag(trans, modificationID, stockWithStandardSize);
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns a map from each distinct non-null product ID to its modification groups. An empty or
	 * null ID list yields an empty map without opening a transaction.
	 */
	public HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException {
		HashMap<Long, ArrayList> ret_map = new HashMap<Long, ArrayList>(); 

		if (productIDs == null || productIDs.size() == 0)
			return ret_map;

		Transaction trans = null;
		// classes cached in the transaction while the modification groups are loaded
		Class[] cache= new Class[] {Product.class, Wearer.class, Modification.class, ModificationsPerGroup.class, 
			ProductModificationGroup.class, Flag.class, RepairType.class, Activity.class, ReasonCode.class, DescriptionObject.class};
		// Caching is switched on for the listed classes so that objects shared across products are
		// loaded once for the whole batch.
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			trans.startCaching(cache);

			ArrayList mods = null;
			long productID = -1;
			Long key = null;
			Iterator<Long> it = productIDs.iterator();
			while (it.hasNext()) {
				key = it.next();
				// Null IDs in the list are skipped rather than failing the whole batch.
				if (key == null)
					continue;
				productID = key.longValue();
				// Duplicate IDs are loaded only once; the first result is kept.
				if (!ret_map.containsKey(key)) {
					mods = pdProduct.loadAllModificationGroups(trans, productID);
					// A product with no groups maps to an empty list rather than null, so callers
					// can iterate every entry.
					if (mods == null)
						mods = new ArrayList();
					ret_map.put(key, mods);
				}
			}
		} catch (Exception e ) {
			// Errors go to the handler without rollback, since this path only reads; if the
			// handler does not rethrow, the partly filled map is still returned.
			ExceptionHandlerServer.handle(e);
		}finally{ 
			// Caching must be stopped with the same class array before the transaction is
			// released; trans is null only when it could not be obtained.
			if (trans != null)
				trans.stopCaching(cache); 
			TransactionManager.getInstance().releaseTransaction(trans);
		}
			
		return ret_map;
	}

	/**
	 * Loads group details by default.
	 */
	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID) throws ServerArchipelException{
		return getAllModificationGroupsForProduct(productID, true);
	}

	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct (long productID, boolean loadDetails) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.loadAllModificationGroups(trans, productID, loadDetails);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The whole conversion runs in one transaction and is committed only if every item converts;
	 * any exception rolls back all of it.
	 */
	public void convertOldProductsToNewProducts(CallbackObject pl) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdOldItemToNewItem.convertOldProductToNewProduct(pl, trans);
			trans.commit();
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getModificationsOfProduct(long productID, String modificationGroup) throws ServerArchipelException {
		return pdModification.getModificationsOfProduct(productID, modificationGroup);
	}

	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException{
		return pdModification.getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, uniqueItemId);
	}
	/**
	 * -1 is passed for uniqueItemId when no specific item is meant.
	 */
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB) throws ServerArchipelException{
		return getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, -1);
	}

	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount);
	}

	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId) throws ServerArchipelException {
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount, processingBusinessUnitId, internalBusinessUnitId);
	}

	/**
	 * The date arrives as a long and is converted before the query.
	 */
	public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId, long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount, processingBusinessUnitId, internalBusinessUnitId, distrPointId, date);
	}

	public ArrayList getNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException {
		// The extra true argument selects the non-garment variant of the shared customer query.
		return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, true);
	}

	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod);
	}

	/**
	 * Exceptions here are not caught, so they reach the caller unhandled; only the transaction
	 * release is guaranteed.
	 */
	public boolean isEANWNumberUnique(long wcID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWeighingCategory.isEANNumberUnique(trans, wcID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * As with the weighing-category check, exceptions propagate directly to the caller.
	 */
	public boolean isEANPNumberUnique(long productID, long eanNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.isEANNumberUnique(trans, productID, eanNumber);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public ArrayList getSizesNotDefinedForSupplier(long productID, long supplierProductID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getSizesNotDefinedForSupplier(trans, productID, supplierProductID, supplierID);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public ArrayList getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getSizesAvailableForProductsPerSupplier(trans, productID, supplierProductID, supplierID, shouldCheckAlsoAlreadyUsedSizeDef);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * On failure the handler is called and ret, still null at that point, is returned if the
	 * handler does not rethrow.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Supplier> getAllSuppliersForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<Supplier> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdSupplier.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}
	@SuppressWarnings("unchecked")
	public ArrayList<Color> getAllColorsForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<Color> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdColor.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList<WeighingCategory> ret=null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdWeighingCategory.getCollectionForCombo(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return ret;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return ret;
	}

	public ArrayList getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getSuppliersFromProductSupplier(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * The long date is converted before a transaction is taken, so a conversion failure never
	 * opens one.
	 */
	public PersistentObject getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeID, long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getSupplierProductAndPriceForDate(trans, supplierID, productID, sizeID, date);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllActiveSizeDefinitions(long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// true restricts the result to active size definitions.
			return pdSizeDefinition.getAllSizeDefinitions(trans, languageID, true);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllActiveFinishingMethods(long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// true restricts the result to active finishing methods.
			return pdFinishingMethod.getAllFinishingMethods(trans, languageID, true);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<Product> loadAllProductsForPlantProduct(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProduct.loadAllProducts(trans, sc);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllProductsPerPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProduct.loadAll(trans, sc, plantID);
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * All plant products are stored in one transaction; a failure on any row rolls back the full
	 * list.
	 */
	public void storeAllProductsPerPlant(long plantID, ArrayList<PlantProduct> products) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantProduct.storeAll(trans, plantID, products);
			trans.commit();
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes one plant-product link in its own committed transaction.
	 */
	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPlantProduct.deletePlantProduct(trans, plantID, productID);
			trans.commit();
		}catch(Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * The import is started by constructing ImportSupplierCatalog with this session; nothing is
     * returned here, and progress goes through the callback object.
     */
    public void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, long lstartDate, ArrayList linesFile) throws ServerArchipelException {
    	Date startDate = ABSUtil.fromLongToDate(lstartDate);
		new ImportSupplierCatalog(pl, supplierID, importFormat, fileName, startDate, linesFile, getSession());
    }

	/**
	 * Exceptions propagate to the caller; the transaction is released only when one was obtained.
	 */
	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllSubstituteProducts(trans, productGroupID, sizeID, onlyStock);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
