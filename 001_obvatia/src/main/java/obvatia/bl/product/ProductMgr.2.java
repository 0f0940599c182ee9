package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSetContents;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.product.ProductTablePDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager for products, size types, pack and set contents and product finishing methods. It opens,
 * commits and releases transactions around the PD layer calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr{

	private transient IPDProduct pdProduct;
	private transient IPDSizeType pdSizeType;
	private transient IPDPackContents pdPackContents;
	private transient IPDSetContents pdSetContents;
	private transient IPDProductSize pdProductSize;
	private transient IPDProductFinishingMethod pdProductFinishingMethod;


	/**
	 * Saves a product with its sizes. Deleting a size that is still in use turns into an update,
	 * and one warning lists all sizes that were kept.
	 */
	public void updateProduct(PersistentObject obj) throws ServerArchipelException {
		Product product = (Product) obj;

		String strWarningT = "";

		if (product.getAllProductSizes() != null) {

			// Sorting by sequence first makes the renumbering below keep the user's order while
			// closing the gaps left by deleted sizes.
			Collections.sort(product.getAllProductSizes(), new PDPOSequence.SequenceComparator());

			boolean foundInPRODUCTLISTPERCUSTOMER = false;
			boolean foundInPRODUCTLISTPERDISTRIBPOINT = false;
			boolean foundInDELIVERYVARIATIONS = false;
			boolean foundInWEARERINVENTORY = false;

			ArrayList newProductSizes = new ArrayList();

			Iterator itSize = product.getAllProductSizes().iterator();
			// Sequence numbers restart at 1 and are given only to sizes that survive, so with
			// sizes A, B (deleted), C the result is A=1, C=2.
			short newSequence = 1;
			while (itSize.hasNext()) {
				ProductSize ps = (ProductSize)itSize.next();
				if (ps.getDbFlag()=='D') {
					foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", product.getID(), -1, ps.getID());
					foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", product.getID(), -1, ps.getID());
					foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", product.getID(), -1, ps.getID());
					foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", product.getID(), -1, ps.getID());
					// A size flagged for deletion that is still referenced by any of the four
					// tables is not deleted; it is kept, renumbered and reported in the warning
					// instead.
					if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT ||
							foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
						//keep the object in the database by putting it's status to update
						ps.setDbFlag('U');
						//reorder the sequence so that it is in one with the others
						ps.setSequenceNumber(newSequence++);
						// The newline is put in front of the whole accumulated text, not the new
						// entry, so each later size pushes the earlier text down one line.
						strWarningT = "\n" + strWarningT.concat(getResourceBundle().getString("Size") + " " + ps.getCode() + " " +
								getResourceBundle().getString("msgfound_in"));
						strWarningT = strWarningT.concat(composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER,
								foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY));
					}
				}
				else {
					// Sizes that are neither new nor deleted are forced to 'U' so that the
					// renumbered sequence is written back even if nothing else changed.
					if (ps.getDbFlag()!='I') {
						ps.setDbFlag('U');
					}//else it is a new object and keeps its insert status
					ps.setSequenceNumber(newSequence++);
				}
				// Sizes still flagged 'D' are kept in the list so that store can act on their
				// flag; they take no sequence number.
				newProductSizes.add(ps);
			}
			//change the AllProductSizes with the new ones.
			product.setAllProductSizes(newProductSizes);
		}

		// The product is stored before the warning is thrown, so the caller gets a
		// WarningException even though the save has already happened.
		pdProduct.store(product);
		if (!strWarningT.equals(""))
		{
			strWarningT = getResourceBundle().getString("msgCan_t_delete_all") + " " + strWarningT + "\n" +
			getResourceBundle().getString("The_sequences_can");
			throw new WarningException(strWarningT, "");
		}
	}


	/**
	 * Stores the product info inside its own transaction. On any failure the transaction is rolled
	 * back before the handler is called.
	 */
	public void updateProductInfo(PersistentObject obj) throws ServerArchipelException {

		Product product = (Product) obj;

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        pdProduct.storeInfo(trans, product);
	        trans.commit();
        }
        catch (Exception e) {
	        if (trans != null) {
	        	trans.rollback();
	        }
	        ExceptionHandlerServer.handle(e);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}


	public void deleteProduct(long id) throws ServerArchipelException {

		pdProduct.remove(id);

	}

	public void addProductFinishingMethod(PersistentObject obj) throws ServerArchipelException {

		pdProduct.createProductFinishingMethod(obj);

	}

	public ArrayList getAllProductsForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID,
			long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.getCollectionForSearchField(pl, trans, sc, processedBUID, customerID, invoicedBUID,
	        		productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods, alsoNotExisting);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }

	}


	public ArrayList getAllProductsForSearchFieldTable(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID,
			long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {

		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        ProductTablePDHelper pdProductTableHelper = new ProductTablePDHelper();
	        return pdProductTableHelper.dynamicGetCollectionForSearchField(trans, sc, processedBUID, customerID, invoicedBUID,
	        		productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods, alsoNotExisting);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}


	public boolean isProductAPackContent(long productID) throws ServerArchipelException {
		Transaction trans = null;
			try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				return pdPackContents.isProductaPackContent(trans, productID);
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}

	public ArrayList getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
			try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				return pdPackContents.getPackContentsWithNoPLPC(trans, packID, customerID);
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}

	public ArrayList getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException {
		ArrayList al = pdProductSize.loadAll(productID);
		if (al == null)
			return null;
		else
			return al;
	}

	/**
	 * Returns only the sizes whose size grouping matches sizeGroupID. Sizes without a grouping are
	 * skipped, and the result may be empty but is not null once the load returns a list.
	 */
	public ArrayList<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productID, long sizeGroupID) throws ServerArchipelException {
		ArrayList<ProductSize> al = pdProductSize.loadAll(productID);
		if (al == null)
			return null;
		else {
			ArrayList<SizeDefinition> dataForSizeGroup = new ArrayList<SizeDefinition>();
			for (ProductSize ps : al) {
				if (ps.getSizeGroupingCode()!=null && ps.getSizeGroupingCode().getID()==sizeGroupID) {
					dataForSizeGroup.add(ps);
				}
			}
			return dataForSizeGroup;
		}
	}

	public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
		Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.loadProdForSearchField(trans, productCode, searchForNotExisting);
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public ArrayList getAllProductSizesInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.loadAll(trans, productID,
					-1, -1, false, false, false,
					filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
			if (al != null)
				return al;
			else
				return null;
			}
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
	}


	public ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException {

		Transaction trans = null;
		ArrayList sizeDefinitions = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
    		sizeDefinitions = productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID);
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }

		return sizeDefinitions;

	}


	/**
	 * Errors are only logged here, and the method then returns null. Callers cannot tell a failure
	 * apart from an empty result.
	 */
	public ArrayList getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean onlyForEmblems) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSizeType.loadAllSizeDefinitions(trans, sizeTypeID, onlyForEmblems);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Drops the "*" size definition from the list the supplier query returns. A null result from
	 * that query is passed on as null.
	 */
	public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdProductSize.getAllSizeDefForProductPerSupplierNoStar(trans, productID, supplierID);
			if (al == null)
				return null;
			Iterator it = al.iterator();
			ArrayList sizeDefinitions = new ArrayList(al.size());
			while (it.hasNext()) {
				SizeDefinition ps = (SizeDefinition)it.next();
				if (!ps.getCode().equals("*"))
					sizeDefinitions.add(ps);
			}
			return sizeDefinitions;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Always returns 0. A transaction is still acquired and released.
	 */
	public int getMaxSequenceNumber(PersistentObject obj) throws ServerArchipelException {

        Transaction trans = null;

        try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
			return 0;
        }
        finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
	}

	public PersistentObject getSizeType(long id) throws ServerArchipelException {
		SizeType sizeType = new SizeType(id);
		pdSizeType.load(sizeType);
		return sizeType;
	}

	/**
	 * Outside conversion, a size type needs at least one definition. When no real definitions
	 * exist, a single entry in the full list is refused with a separate message.
	 */
	public long addSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true)==null || st.getSizeDefinitions(false).size()==0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
			}
			else if (st.getSizeDefinitions(true).size()==0 && st.getSizeDefinitions(false).size()==1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
			}
		}
		return pdSizeType.create((SizeType) obj);
	}

	/**
	 * Applies the same checks as addSizeType. Also, at least one definition that is not "*" and
	 * not flagged 'D' must remain.
	 */
	public void updateSizeType(PersistentObject obj) throws ServerArchipelException {
		if (!getSession().isConversion()) {
			SizeType st = (SizeType) obj;
			if (st.getSizeDefinitions(true)==null || st.getSizeDefinitions(false).size()==0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
			}
			else if (st.getSizeDefinitions(true).size()==0 && st.getSizeDefinitions(false).size()==1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
			}
			else {
				boolean found = false;
				Iterator it = st.getSizeDefinitions(false).iterator();
				SizeTypeSizeDefinition sdStar = null;
				// The loop stops at the first definition that stays, so sdStar is set only if "*"
				// comes before it. That does not matter, since sdStar is read only when nothing
				// was found.
				while (it.hasNext() && !found) {
					SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition)it.next();
					found = (sd.getDbFlag()!='D' && !sd.getCode().equals("*"));
					if (sd.getCode().equals("*")) {
						sdStar = sd;
					}
				}
				if (!found) {
					// The "at least one size" message is chosen when a live "*" entry is the only
					// thing left. Any other case gets the general message.
					if (st.getSizeDefinitions(false).size()>st.getSizeDefinitions(true).size() &&
							sdStar.getDbFlag()!='D') {
						throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
					}
					else {
						throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
					}
				}
			}
		}
		pdSizeType.store((SizeType) obj);
	}

	public void deleteSizeType(long id) throws ServerArchipelException {
		pdSizeType.remove(id);
	}

	public Collection getAllSizeTypes(SelectionCriteria sc) throws ServerArchipelException {
		return pdSizeType.getCollection(sc);
	}

	public boolean existsProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
		boolean result = false;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductFinishingMethod.existsFinMethodSize(trans, productID, finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException {
		boolean result = false;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdProductSize.existsProductSize(trans, productID, sizeID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	public ArrayList getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException {
		return pdProductFinishingMethod.loadAll(productID);
	}

	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException {

		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return productService.getAllFinishingMethodsForProductWithoutSpecialCharge(trans, productID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID,
			long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdProductFinishingMethod.loadAll(trans, productID, false, false,
	    			filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllPackContentss(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getResourceBundle().getString("Method_ProductMgr"));
	}

	public PersistentObject getPackContents(long id) throws ServerArchipelException {
		PackContents pc = new PackContents();
		pc.setID(id);
		pdPackContents.load(pc);
		return pc;
	}

	public long addPackContents(PersistentObject obj) throws ServerArchipelException {
		return pdPackContents.create((PackContents) obj);
	}

	public void updatePackContents(PersistentObject obj) throws ServerArchipelException {
		pdPackContents.store((PackContents) obj);
	}

	public void deletePackContents(long id) throws ServerArchipelException {
		pdPackContents.remove(id);
	}

	public ArrayList getAllSetContentss(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException(getResourceBundle().getString("Method_ProductMgr1"));
	}

	public PersistentObject getSetContents(long id) throws ServerArchipelException {
		SetContents sc = new SetContents();
		sc.setID(id);
		pdSetContents.load(sc);
		return sc;
	}

	public long addSetContents(PersistentObject obj) throws ServerArchipelException {
		return pdSetContents.create((SetContents) obj);
	}

	public void updateSetContents(PersistentObject obj) throws ServerArchipelException {
		pdSetContents.store((SetContents) obj);
	}

	public void deleteSetContents(long id) throws ServerArchipelException {
		pdSetContents.remove(id);
	}

	/**
	 * Stores the finishing methods of a product. A method flagged 'D' that is still in use is
	 * removed from the list, so it is neither stored nor deleted, and is reported in the warning.
	 * The caller's list is changed in place.
	 */
	public void updateProductFinishingMethods(long productID, ArrayList productFinishingMethods) throws ServerArchipelException {

		boolean foundInPRODUCTLISTPERCUSTOMER = false;
		boolean foundInPRODUCTLISTPERDISTRIBPOINT = false;
		boolean foundInDELIVERYVARIATIONS = false;
		boolean foundInWEARERINVENTORY = false;
		String strWarningT = "";

		//check for finishing methods deleted
		Iterator it = productFinishingMethods.iterator();
		while (it.hasNext()) {
			ProductFinishingMethod fm = (ProductFinishingMethod)it.next();

			if (fm.getDbFlag()=='D') {
				foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER", productID, fm.getID(), -1);
				foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT", productID, fm.getID(), -1);
				foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID, fm.getID(), -1);
				foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, fm.getID(), -1);
				if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT ||
						foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
					//keep the object in the database by leaving it out of the list to store
					it.remove();
					//create the warning message
					strWarningT = "\n" + strWarningT.concat(getResourceBundle().getString("FinishingMethod") + " " + fm.getCode() + " " +
							getResourceBundle().getString("msgfound_in"));
					strWarningT = strWarningT.concat(composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER, foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY));
				}
			}
		}

    	if (!strWarningT.equals(""))
    		strWarningT = getResourceBundle().getString("msgCannot_delete_all") + " " + strWarningT;

		//do not try to store if no finishing methods are left
		if (productFinishingMethods.size()==0) {
	        if (!strWarningT.equals("")) {
				throw new WarningException(strWarningT, "");
			}
		}
		else {
			//get the transaction
			Transaction trans = null;

			try {
		        trans = TransactionManager.getInstance().getTransaction(getSession());
				pdProductFinishingMethod.storeAll(trans, productID, productFinishingMethods);
				trans.commit();
			}
	        catch (Exception e) {
				if (trans != null) {
					trans.rollback();
				}
				ExceptionHandlerServer.handle(e);
				// Returns here only if handle did not throw. The finally block still runs and can
				// throw the warning.
				return;
	        }
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
				// The warning is thrown from finally, so it is raised only after the transaction
				// has been released.
				if (!strWarningT.equals(""))
					throw new WarningException(strWarningT, "");
			}
		}

	}

}
