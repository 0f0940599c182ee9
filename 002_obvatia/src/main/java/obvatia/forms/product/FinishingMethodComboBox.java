/*
 * Keeps a finishing-method combo box filled from the application server, with one refresh variant
 * per screen context: by product, by customer and product (contract methods, optionally falling
 * back to all product methods), by size, by date, by price list, and for delivery notes, COG
 * prices and residential rent. Each variant asks a server manager through ProxyAppServer for a
 * list and hands it to the shared table model; on any exception it reports the error through
 * ExceptionHandler and empties the model. Several variants remember the keys of their last load in
 * fields and return early when the same keys come again while combo optimisation is on.
 * removeAllItems and the -1 sentinels reset that memory.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class FinishingMethodComboBox extends JABSComboBox {
	/**
	 * Same model instance the superclass was built with; every refresh replaces its rows through
	 * setDataArray or clears them with removeAllRows.
	 */
	private POCodeMLDescriptionTableModel model;
	/**
	 * Last customer key loaded, -1 when nothing is loaded; refreshAndCheckFmIsValid stores it
	 * negated so that plain customer/product refreshes do not treat its list as theirs.
	 */
	private long customerID=-1;
	private long productID=-1;
	/**
	 * Date of the last dated contract load; a null value makes the next dated refresh reload.
	 */
	private Date date=null;
	/**
	 * Together with productID, these three flags form the cache keys of the product-only and
	 * active-filter refreshes.
	 */
	private boolean lastAddStar;
	private boolean lastLoadSpecialCharge;
	private int lastActiveYN;
    private ProductListPerCustomer parentPlpc;
    /**
     * Customer, product and size of the last refreshCheckSize call, held in ID, Number and
     * Number2; all start at -1.
     */
    private DTONumber2 prevCheckSizeDTO = new DTONumber2(-1,-1,-1,"");
    
    /**
     * Tags given to setLastRefresh and isOptimisedRefreshFor to tell which refresh family loaded
     * the current list.
     */
    public static final int REFRESH_PROD = 1;
    public static final int REFRESH_CUST_PROD = 2;
	/**
	 * Package-private; callers get instances through the createComboBox factories, which may
	 * subclass it anonymously to change the no-argument refresh.
	 */
	FinishingMethodComboBox(POCodeMLDescriptionTableModel model) {
		super(model);
		this.model = model;
	}
	
	public static FinishingMethodComboBox createComboBox() {
		return createComboBox(false);
	}
	/**
	 * With displayInactiveHighlighted, the returned combo's no-argument refresh loads
	 * getAllFinishingMethods(false, null) instead of every FinishingMethod via genericGetAll;
	 * otherwise it is a plain instance.
	 */
	public static FinishingMethodComboBox createComboBox(boolean displayInactiveHighlighted) {
		POCodeMLDescriptionTableModel myModel = new POCodeMLDescriptionTableModel(true);
		if (displayInactiveHighlighted) return new FinishingMethodComboBox(myModel) {
			@Override
			public void refresh() {
				try {
					ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
							 getAllFinishingMethods(false,null);
					super.model.setDataArray(dataArray);
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
					super.model.removeAllRows();
				}
			}
		};
		else return new FinishingMethodComboBox(myModel);
	}

	/**
	 * Like the highlighted factory, but passes true as the first argument of
	 * getAllFinishingMethods and also switches on highlighting of unavailable objects.
	 */
	public static FinishingMethodComboBox createComboBoxWithHightlightUnavailable() {
		POCodeMLDescriptionTableModel myModel = new POCodeMLDescriptionTableModel(true);
		FinishingMethodComboBox combo = new FinishingMethodComboBox(myModel) {
			@Override
			public void refresh() {
				try {
					ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
							 getAllFinishingMethods(true,null);
					super.model.setDataArray(dataArray);
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
					super.model.removeAllRows();
				}
			}
		};
		combo.setHighlightUnavailableObject(true,false);
		return combo;
	  
	}
	/**
	 * Overload chain filling defaults: onlyFromContract true, loadSpecialCharge true,
	 * excludeConvertedPlpc false, loadAllFMsWhenNoPlpcFMsFound true.
	 */
	public void refresh(long customerID,long productID) {
		refresh(customerID,productID,true);
	}
	public void refresh(long customerID,long productID, boolean onlyFromContract) {
		refresh(customerID,productID,onlyFromContract,true);
	}
	public void refresh(long customerID,long productID, boolean onlyFromContract,boolean loadSpecialCharge) {
		refresh(customerID,productID,onlyFromContract,loadSpecialCharge,false);
	}
	public void refresh(long customerID,long productID, boolean onlyFromContract,
			boolean loadSpecialCharge ,boolean excludeConvertedPlpc) {
		refresh(customerID,productID,onlyFromContract, loadSpecialCharge,excludeConvertedPlpc,true);
	}
	public void refresh(long customerID,long productID, boolean onlyFromContract,
				boolean loadSpecialCharge , boolean excludeConvertedPlpc ,boolean loadAllFMsWhenNoPlpcFMsFound) {
	    // Skips when isOptimisedRefreshFor accepts the REFRESH_CUST_PROD tag and the
	    // customer/product pair matches; the boolean flags are not part of the key, so a call
	    // differing only in them can also return here.
	    if (isOptimisedRefreshFor(REFRESH_CUST_PROD) && this.productID == productID && this.customerID == customerID) 
            return;
        
		this.productID = productID;
		this.customerID = customerID;
		try {
			ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
				 getAllProductContractFinishingMethods(customerID,productID,
						 ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())),loadSpecialCharge,excludeConvertedPlpc);
			// Fallback needs all three: onlyFromContract false, no contract rows, and
			// loadAllFMsWhenNoPlpcFMsFound true; e.g. refresh(c, p, false) with no contract rows
			// loads every product method including special charges, while refresh(c, p) never
			// falls back.
			if (!onlyFromContract && (dataArray==null || dataArray.size()==0)&& loadAllFMsWhenNoPlpcFMsFound){
                if (loadSpecialCharge)
                	dataArray = ProxyAppServer.getInstance().getProductMgr().
					   getAllFinishingMethodsForProduct(productID);
                else
                	dataArray = ProxyAppServer.getInstance().getProductMgr().
					   getAllFinishingMethodsForProductWithoutSpecialCharge(productID);
					 	
			}
			model.setDataArray(dataArray);
			// Recorded only after the model was filled, so a failed load does not tag this family
			// as the last refresh.
			setLastRefresh(REFRESH_CUST_PROD);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}
/**
 * This overload has no cache check and always queries. It also resets the stored product key so
 * that the other overloads reload after it.
 */
public void refresh(long customerID,long productID,long distribPointID,
					long departmentID,java.sql.Date deliveryDate,long sizeDefinitionID) {
	this.productID = -1;
	this.customerID = customerID;
	try {
		// No early return here; the list also depends on distribution point, department, delivery
		// date and size definition.
		ArrayList<FinishingMethod> dataArray = ProxyAppServer.getInstance().getProductMgr().
			 getFinishingMethodsFromCPL(customerID,productID,
					 distribPointID,departmentID,ABSUtil.fromDateToLong(deliveryDate),sizeDefinitionID);
		model.setDataArray(dataArray);
	} catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}

public void refreshCheckSize(long customerID,long productID, long sizeID,boolean checkClean) {
    try {
	    // Restores the default key if the field was cleared, so the comparisons below cannot hit
	    // null.
	    if (prevCheckSizeDTO == null )
		prevCheckSizeDTO = new DTONumber2(-1,-1,-1,""); 
            // Skips the reload only when the same customer, product and size come again and
            // something is still selected; an empty selection always forces a fetch.
            if (optimiseCombo && prevCheckSizeDTO.getID() == customerID && 
		        prevCheckSizeDTO.getNumber() == productID && 
		      prevCheckSizeDTO.getNumber2() == sizeID &&
		      getSelectedItem()!=null) 
                return;
            // Keys are saved before the fetch; this overload leaves customerID and productID
            // untouched.
            prevCheckSizeDTO.setID(customerID);
            prevCheckSizeDTO.setNumber(productID);
            prevCheckSizeDTO.setNumber2(sizeID);
            ArrayList dataArray = ProxyAppServer.getInstance().getCustomerMgr().
                 getPLPCFinishingMethods(customerID,productID,sizeID,checkClean);
            model.setDataArray(dataArray);
    } catch (Exception ex) {
        ExceptionHandler.handle(ex);
        model.removeAllRows();
    }
}
public void refreshAndCheckFmIsValid(long customerID,long productID, long sizeID) {
  // Compares against the negated customer id stored below, e.g. customer 42 is kept as -42, so a
  // later refresh(42, p) sees 42 != -42 and reloads, while a repeat of this call matches.
  if (optimiseCombo && this.productID == productID && this.customerID == -customerID) 
          return;
      this.productID = productID;
      this.customerID = -customerID;// force to refresh if called by other routines.
      try {
      	ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
      		 getAllProductContractFinishingMethodsAndCheckDefined(customerID,
      				 productID,sizeID);
      	model.setDataArray(dataArray);
      } catch (Exception ex) {
      	ExceptionHandler.handle(ex);
      	model.removeAllRows();
      }
  }
public void refresh(long customerID,long productID,boolean onlyFromContract, java.sql.Date date) {
	// Skips only when both the stored and the given date are non-null and compareSQLDates finds
	// them equal; a null date always reloads.
	if (optimiseCombo && this.productID == productID && this.customerID == customerID  && this.date != null && date != null && ABSUtil.compareSQLDates(this.date, date) == 0) 
		return;
	this.productID = productID;
	this.customerID = customerID;
	this.date = date; 
	try {
		ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
			 getAllProductContractFinishingMethods(customerID,productID,ABSUtil.fromDateToLong(date));
		// Unlike the date-less family, this fallback has no switch and always includes special
		// charges, and no refresh tag is recorded.
		if (!onlyFromContract && (dataArray==null || dataArray.size()==0)){
			dataArray = ProxyAppServer.getInstance().getProductMgr().
				 getAllFinishingMethodsForProduct(productID);
					 	
		}
		model.setDataArray(dataArray);
	} catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}
public void refresh(long prodID) {
    refresh(prodID,false);
}
public void refresh(long prodID, boolean addStar) {
    refresh(prodID,addStar,true);
}
public void refresh(long prodID, boolean addStar, boolean loadSpecialCharge) {
	
	// Product 0 means no product: the list is emptied without a server call and 0 is stored as the
	// key.
	if (prodID == 0) { 
		model.removeAllRows();
		this.productID = prodID;
		return;
	}
	
	// Key is the product plus the addStar and loadSpecialCharge flags, so toggling either flag
	// forces a reload.
	if (isOptimisedRefreshFor(REFRESH_PROD) && productID == prodID
			&& lastAddStar == addStar && lastLoadSpecialCharge == loadSpecialCharge) 
			return;

	this.productID = prodID;
	this.lastAddStar = addStar;
	this.lastLoadSpecialCharge = loadSpecialCharge;
	try {
		if (loadSpecialCharge) {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().
   		    					 getAllFinishingMethodsForProduct(productID));
		}
		else {
			model.setDataArray(ProxyAppServer.getInstance().getProductMgr().
  		    					 getAllFinishingMethodsForProductWithoutSpecialCharge(productID));
		}
       // The star method is appended after the product methods, flagged with whether the product
       // already defines it.
       if (addStar) {
           
           try {
			FinishingMethod fm = ProxyAppServer.getInstance().getProductMgr().getFinishingMethodStar();
			fm.setProductFinishingMethodDefined(ProxyAppServer.getInstance().getProductMgr().existsProductFinishingMethod(prodID,fm.getID()));
			model.addObject(fm);
           }
           catch (ExhaustedResultSetException ei){//star is not available nothing will happen
           }
       }
       // Resets the editor background to white after a successful load.
       comboBoxEditor.txtEditor.setBackground(ABSUtil.getColorFromHexaValue("FFFFFF"));
       setLastRefresh(REFRESH_PROD);
	} catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}
/**
 * Loads every FinishingMethod with no criteria and no caching; the factory subclasses replace
 * this.
 */
public void refresh() {
    
   
    try {
        ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
        genericGetAll(null,FinishingMethod.class);
        model.setDataArray(dataArray);
    } catch (Exception ex) {
        ExceptionHandler.handle(ex);
        model.removeAllRows();
    }
}
/**
 * Clearing also drops the customer and product keys, so the next optimised refresh for any pair
 * fetches again.
 */
public void removeAllItems(){
	super.removeAllItems();
	customerID=-1;
	productID=-1;
}
/**
 * Client-specific list from the PWB manager, fetched on every call.
 */
public void refresh(long product_ID, long sizeDefinition_ID, 
                                       long client_ID) {
    try {
        ArrayList dataArray = ProxyAppServer.getInstance().getPWBMgr().
          getAllFinishingMethods(product_ID,sizeDefinition_ID,client_ID);
        model.setDataArray(dataArray);
    } catch (Exception ex) {
        ExceptionHandler.handle(ex);
        model.removeAllRows();
    }
}
/**
 * activeYN 0 keeps active product methods and 1 keeps inactive ones; any other value leaves the
 * list empty. E.g. methods {X active, Y inactive} with activeYN 1 show only Y.
 */
public void refresh(long product_ID, final int activeYN) {
    if (product_ID == 0) { 
		model.removeAllRows();
		this.productID = product_ID;
		return;
	}
	// Uses the optimiseCombo flag directly rather than the refresh tags; the key is product plus
	// activeYN.
	if (optimiseCombo &&  productID == product_ID && lastActiveYN == activeYN)
		return;
	this.productID = product_ID;
	this.lastActiveYN = activeYN;
    try {
        ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
                 getAllFinishingMethodsForProduct(productID);
        Iterator itData = dataArray.iterator();
        ArrayList dataArrayFM = new ArrayList();
        while (itData.hasNext()) {
        	// Each element returned for the product must be a ProductFinishingMethod, or the cast
        	// fails and the list is cleared.
        	ProductFinishingMethod pfm = (ProductFinishingMethod)itData.next();
        	if ((pfm.isActive() && activeYN == 0) ||
        		(!pfm.isActive() && activeYN == 1))
        		dataArrayFM.add(pfm);
        }
        model.setDataArray(dataArrayFM);
    } catch (Exception ex) {
        ExceptionHandler.handle(ex);
        model.removeAllRows();
    }
}
/**
 * Tries the client's PWB list first and falls back to the contract when that list is empty.
 */
public void refreshForClientDeliveryNote(boolean fromPLPC,long  customerID, long clientID,long productID,long sizeID) {
	try {
		ArrayList dataArray = ProxyAppServer.getInstance().getPWBMgr().
          getAllFinishingMethods(productID,sizeID,clientID);
		if (dataArray!=null && dataArray.size()>0){
			model.setDataArray(dataArray);
		}
		else{
			long finMethID = ProxyAppServer.getInstance().getContractMgr().getPLPCFinishingMethod(customerID,productID,sizeID);
			// A positive id loads that one method; otherwise refresh(productID, 0) runs, where the
			// int literal 0 picks the activeYN overload rather than refresh(customerID,
			// productID), so only active product methods show.
			if (finMethID>0){
				FinishingMethod fm=(FinishingMethod)ProxyAppServer.getInstance().getProductMgr().genericLoad(finMethID,FinishingMethod.class);
				// Empties the data array first so the contract method is the only entry.
				model.setDataArray(null);
		        refreshExtraObject(fm);
			}
			else
				refresh(productID,0);
		}
		
	} catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
	
}
public void refreshForCogWashPrices(long product_ID, long sizeDefinition_ID) {
    try {
        ArrayList dataArray = ProxyAppServer.getInstance().getContractMgr().
          getAllFinMethodsWithCOGPrice(product_ID,sizeDefinition_ID);
        model.setDataArray(dataArray);
    } catch (Exception ex) {
        // Failures here are shown to the user in a dialog rather than only reported.
        ExceptionHandler.handleWithDialog(ex,"Failed to get finishing methods having COG price defined!");
        model.removeAllRows();
    }
}

/**
 * Stores the product key but never skips the fetch, and resets the editor to white on success.
 */
public void refreshForExistingPriceLists(long productID,long filterForPriceListPerCustomer_CustomerID,long filterForPriceListPerCustomer_SizeDefID) {
	if (productID == 0) { 
		model.removeAllRows();
		this.productID = productID;
		return;
	}
	this.productID = productID;
	try {
		ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
				 getAllProductFinMethWithoutSpChInPriceListPerCustomer(productID,filterForPriceListPerCustomer_CustomerID,filterForPriceListPerCustomer_SizeDefID);
		model.setDataArray(dataArray);
		comboBoxEditor.txtEditor.setBackground(ABSUtil.getColorFromHexaValue("FFFFFF"));
	} catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}

/**
 * Unlike the overload above, the product key is only updated in the product-0 case.
 */
public void refreshForExistingPriceLists(long masterAccountID,long productID,long filterForPriceListPerCustomer_CustomerID,long filterForPriceListPerCustomer_SizeDefID) {
	if (productID == 0) { 
		model.removeAllRows();
		this.productID = productID;
		return;
	}
	try {
		ArrayList dataArray = ProxyAppServer.getInstance().getProductMgr().
				 getProductContractFinMethInPriceListPerCustomer(masterAccountID,productID,filterForPriceListPerCustomer_CustomerID,filterForPriceListPerCustomer_SizeDefID);
		model.setDataArray(dataArray);
    } catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}

public ProductListPerCustomer getParentPlpc() {
	return parentPlpc;
}

public void setParentPlpc(ProductListPerCustomer parentPlpc) {
	this.parentPlpc = parentPlpc;
}
/**
 * Residential-rent methods for the customer, product and size as of the given date; no caching.
 */
public void refreshForResidentialRent(long customerID,long productID, long sizeID, java.sql.Date date) {
	try {
		
		SelectionCriteria criteria = new SelectionCriteria();
		ArrayList dataArray = ProxyAppServer.getInstance().getPWBMgr().
		loadResidentialRentFinMethodsForProductAndSize(customerID,ABSUtil.fromDateToLong(date),
					productID,sizeID);
		model.setDataArray(dataArray);
	
    } catch (Exception ex) {
		ExceptionHandler.handle(ex);
		model.removeAllRows();
	}
}

protected void backgroundColorForTextEditor() {
	
}
/**
 * Sets the editor background from a hex colour string, as the product refresh does with white.
 */
public void backgroundColorForTextEditor(String color) {
	comboBoxEditor.txtEditor.setBackground(ABSUtil.getColorFromHexaValue(color));
}
/**
 * Replaces the rows directly and leaves every cache key unchanged.
 */
public void setDataArray(ArrayList<PersistentObjectDesc> list) {
	model.setDataArray(list);
	
}

};
