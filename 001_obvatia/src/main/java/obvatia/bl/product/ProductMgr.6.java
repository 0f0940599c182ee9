package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDProductWashingProcess;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring wraps this bean in a class-based (CGLIB) proxy, so callers get a subclass of ProductMgr
 * rather than an interface proxy. The class must therefore stay non-final and keep a constructor
 * the proxy can call.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr{
	
	/**
	 * Data access objects are marked transient, so Java serialization of this manager skips them.
	 */
	private transient IPDProductGroup pdProductGroup;
	private transient IPDProduct 	 pdProduct;
	private transient IPDSizeDefinition pdSizeDefinition;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDProductWashingProcess pdProductWashingProcess;
	private transient IPDPackContents pdPackContents;
	private transient IPDProductSize pdProductSize;
	private transient IPDProductFinishingMethod pdProductFinishingMethod;
	private transient IPDModification pdModification;
	private transient IPDSupplierProduct pdSupplierProduct;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductConversionSize pdProductConversionSize;
	private transient IPDProductConvWrInventory pdProductConvWrInventory;
	
	/**
	 * Read-only lookup with no catch block, so exceptions from the data layer reach the caller
	 * unchanged. The finally block still releases the transaction. The long delivery date is
	 * turned into a java.sql.Date before the query.
	 */
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, long deliveryDate) throws ServerArchipelException {
        // Stays null if getTransaction throws, so releaseTransaction in finally can receive null.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, productID, sizeID, finishingmethodID, ABSUtil.fromLongToDate(deliveryDate));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
	
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, long webUserLanguageID, int webUserSizeSelection)throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The size star id is read within the same transaction and handed to the size query.
            // That query is therefore given the star size, as opposed to the plain per-customer
            // lookup used in getFirstSizeNotStar.
            long sizeStarId = pdSizeDefinition.getSizeStarID(trans);
            return pdProductSize.getSizeDefinitionsForWeb(trans, productID, customerID, webUserLanguageID, sizeStarId, webUserSizeSelection);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
        
    }
	
	public ArrayList<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID, long webUserLanguageID)throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // getSizeStarID runs before the finishing-method query, inside the same transaction,
            // because its result is one of that query's arguments.
            return pdProductFinishingMethod.getFinishingMethodsForWeb(trans, customerID, productID, sizeID, webUserLanguageID, pdSizeDefinition.getSizeStarID(trans));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
	
	public SizeDefinition getFirstSize(long productID) throws ServerArchipelException {	
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSize.getFirstSize(trans, productID, pdSizeDefinition.getSizeStarID(trans));
		}finally{
	      	TransactionManager.getInstance().releaseTransaction(trans);
	    }	
	}
	
	public long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getFirstSizeNotStar(trans,customerID, productID, finishingmethodID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getAllProductWashingProcesses(long productID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductWashingProcess.loadAll(trans, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Replaces the product's washing processes in one transaction: storeAll and commit either both
	 * succeed or the work is rolled back.
	 */
	public void updateProductWashingProcesses(long productID, ArrayList productWashingProcesses) throws ServerArchipelException{	
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductWashingProcess.storeAll(trans, productID, productWashingProcesses);
            trans.commit();
            
		}catch(Exception e) {
            // trans is null only when getTransaction itself failed. In that case there is nothing
            // to roll back.
            if(trans != null)
                trans.rollback();
            // Rollback must come before handle, so that a rethrow from the handler leaves no
            // half-written rows. The finally block then releases the transaction.
            ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Same commit-or-rollback pattern as updateProductWashingProcesses, applied to a single
	 * product and washing process pair.
	 */
	public void deleteProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductWashingProcess.remove(trans, productID, washingProcessID);
			trans.commit();
		}catch(Exception e) {
			if(trans!= null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Creates one washing process and commits. On failure it rolls back, then passes the exception
	 * to ExceptionHandlerServer.
	 */
	public void createProductWashingProcess(ProductWashingProcess productWashingProcess) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdProductWashingProcess.create(trans, productWashingProcess);
			trans.commit();
		}catch(Exception e) {
			if(trans!= null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getAllProductGroupsForCustomer(long customerID, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
	       	return pdProductGroup.getCollectionForCustomer(trans, customerID, webUserLanguageId, plantLanguageId);
		}finally{
	      	TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}	
	
	/**
	 * Unlike the plain lookups, exceptions here go through ExceptionHandlerServer. If handle
	 * returns without throwing, the caller receives null.
	 */
	public ArrayList getAllDetailsProducts(SelectionCriteria sc) throws ServerArchipelException{
	     Transaction trans = null;
		 ArrayList result = null;
	        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProduct.dynamicGetCollection(trans, sc);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	    return result;
	}
	
	/**
	 * If ExceptionHandlerServer.handle returns instead of throwing, the method reports false. A
	 * failed lookup is then indistinguishable from "not defined".
	 */
	public boolean isFinMethodDefinedForProductConversion(long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException{
	     Transaction trans = null;
	     boolean ret = false;
        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        ret = pdProductFinishingMethod.isFinMethodDefinedForProductConversion(trans, customerId, sourceProductId, destinationProductId);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	return ret;     
	}
	
	/**
	 * Returns 0 when the lookup fails and handle returns without throwing. A caller cannot tell
	 * that from a real sequence of 0.
	 */
	public int getPackingSequence(long productID) throws ServerArchipelException{
	     Transaction trans = null;
		 int result = 0;
	        
	    try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());	        
	        result = pdProduct.getPackingSequence(trans, productID);
	    	}catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	} finally {
	        	TransactionManager.getInstance().releaseTransaction(trans);
	    	} 
	    	return result;
	}
	
	/**
	 * Checks the file on the server's file system, not on the client's.
	 */
	public boolean fileExist(File f) throws ServerArchipelException {
		return f.exists();
	}
	
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.getAllProductsForTouchScreenSearch(trans, sc);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
            
    }
	
	/** Method used for conversion
	 * @param product
	 * @return Product
	 * @throws ServerArchipelException
	 */
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
		// The given product is handed to the data layer, which fills in its sizes and finishing
		// methods. The result comes back from that call.
		Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.loadProdSizesAndProdFM(trans, product);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        } 
	}
	
	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId, int customerSelection, long customerID, long productId, long startDateL) throws ServerArchipelException{
        // The date is converted before a transaction is taken, so a conversion failure never opens
        // one.
        Date startDate = ABSUtil.fromLongToDate(startDateL);
		Transaction trans = null;
	    // Keeps null when loading fails and ExceptionHandlerServer.handle returns.
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProductConvWrInventory.loadAllIncludingWearerDetails(trans, productConversionId, customerSelection, customerID, productId, startDate);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}
	
	/**
	 * customerField is passed through unchanged to the size query. The result is null if the query
	 * fails and handle returns.
	 */
	public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException{
		Transaction trans = null;
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdSizeDefinition.getAllSizesForConversion(trans, customerID, customerField, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}
	
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerId) throws ServerArchipelException{
		Transaction trans = null;
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        return pdProduct.getProcessingBUByProductGroup(trans, productID,customerId);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}
	
	/** 
	 * @param productID
	 * @return SupplierProduct
	 * @throws ServerArchipelException
	 */
	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	    	trans = TransactionManager.getInstance().getTransaction(getSession());
	    	return pdSupplierProduct.getSupplierProductForWeb(trans, productID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 	
	}
	
	/**
	 * Gives null when the lookup fails and handle returns, so callers must allow for a missing
	 * grade.
	 */
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException{
		Transaction trans = null;
		QualityGrade result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProduct.getGetDefaultSalesGrade(trans, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}
	
	public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.checkProductConversionForMoveWearerEmployment(trans, customerID, wearerEmploymentID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}
	
	/** 
	 * @param customerID
	 * @param productID
	 * @param addMode
	 * @param distributionPointId
	 * @return DTOProductConversion
	 * @throws ServerArchipelException
	 */
	public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.getProductConversionDTO(trans, customerID, productID, addMode, distributionPointId);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}
	
	public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversionSize.getProductConversionSize(trans, productConversionID, sourceSizeID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}
	
	public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdProductConversion.getProductConversionForIssue(trans, customerID, sourceProductID, wearerInventoryID, sourceSizeDefinitionID, checkDate, checkSource);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}
		
	public ArrayList<SizeDefinition> getAllSizesForWebAvgDelivery(long customerID, long productID, long languageID) throws ServerArchipelException{
		Transaction trans = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       return pdSizeDefinition.getAllSizesForWebAvgDelivery(trans, customerID, productID, languageID);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    } 
	}
	
	
	/**
	 * The update runs on the session transaction and the transaction is released in finally. No
	 * commit or rollback is issued in this method.
	 */
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException{
		Transaction trans = null;
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        pdProduct.updateTurnOverGroupsForProduct(trans, p);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	}
	
	/**
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param finishingmethodID
	 * @return String
	 * @throws ServerArchipelException
	 */

	public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return productService.getBusinessUnitRentForPLPC(trans, customerID, productID, sizeID, finishingmethodID, true);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param finishingmethodID
	 * @throws ServerArchipelException
	 */
	public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The rent business unit is looked up with the flag false, while
			// getBusinessUnitRentForPLPC passes true. An empty string here is the only case that
			// leads to an update.
			if(productService.getBusinessUnitRentForPLPC(trans, customerID, productID, sizeID, finishingmethodID, false).equals("")){
				// The last argument is passed as null. The returned row is dereferenced at once,
				// so it is expected to be non-null.
				ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(trans, customerID, productID, sizeID, finishingmethodID, null);
				// Rows whose billing method is 4 keep their rent business unit unchanged. For
				// them, and when the lookup above is not empty, nothing is written and no commit
				// is issued.
				if(plpc.getBillingMethod() != 4){
					pdProductListPerCustomer.updatePLPCRentBusinessUnitForRQA(trans, customerID, productID, sizeID, finishingmethodID);
					// Commit happens only after the update. Any exception from the lookup, the
					// update or the commit takes the rollback path below.
					trans.commit();
				}
			}
		}catch(Exception e){
			if(trans!=null){
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	 /**
     * Return true if modification is active and false otherwise
     * @param id
     * @return boolean
     * @throws ServerArchipelException
     */
	public boolean isModificationActive(long id) throws ServerArchipelException {
Transaction trans = null;
        
        // This initial value is always overwritten when the lookup succeeds. When the lookup
        // throws, the exception propagates, because there is no catch block.
        boolean active = true;
        
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            active = pdModification.isModificationActive(trans,id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return active;
	}
	
	public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID,long productID, long distribPointID, long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdFinishingMethod.getFinishingMethodsFromCPL(trans,customerID,productID,distribPointID,departmentID,ABSUtil.fromLongToDate(deliveryDate), sizeDefinitionID);
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
	
	public ArrayList getProductSizeFromCPL(long customerID,long productID, long distribPointID, long departmentID, long deliveryDate) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductSize.getProductSizeFromCPL(trans,customerID,productID,distribPointID,departmentID,ABSUtil.fromLongToDate(deliveryDate));
        }finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
	
	/**
	 * Returns false both when no conversion exists and when the query fails and the handler
	 * returns.
	 */
	public boolean existsProductConversion(long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException{     
	     Transaction trans = null;
	     boolean result = false;
        
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProductConversion.existsProductConversion(trans, customerId, sourceProductId, destinationProductId);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    } finally {
	        TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return result;   
	}
	
	/**
	 * Same check as existsProductConversion, narrowed by source and destination size definitions
	 * and the wearer inventory id.
	 */
	public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId ) throws ServerArchipelException{
	    Transaction trans = null;
	    boolean result = false;
       
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdProductConversion.existsProductConversion(trans, customerId, sourceProductId, destinationProductId, sourceSizeDefId, destinationSizeDefId, wearerInvId);
	   } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}
	
	/**
	 * The long reference date is converted to java.sql.Date for the query. The result is 0.0 on a
	 * handled failure.
	 */
	public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, long mReferenceDate) throws ServerArchipelException{     
	     Transaction trans = null;
	     double result = 0.0d;
       
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdPackContents.getMTheoreticalWeightForPack(trans, packID, prodID, sizeID, ABSUtil.fromLongToDate(mReferenceDate));
	    } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}
	
	/**
	 * Argument order differs from the data-layer call: product, size, finishing method, customer
	 * here, with the customer last. The result is false on a handled failure.
	 */
	public boolean isEasyCareFromPLPC(long product_id, long sizedefinition_id, long finishingmethod_id, long customer_id) throws ServerArchipelException{     
	     Transaction trans = null;
	     boolean result = false;
       
	     try {
	        trans = TransactionManager.getInstance().getTransaction(getSession());
	        result = pdProductListPerCustomer.isEasyCareFromPLPC(trans, product_id, sizedefinition_id, finishingmethod_id, customer_id);
	    } catch (Exception e) {
	   	ExceptionHandlerServer.handle(e);
	   } finally {
	       TransactionManager.getInstance().releaseTransaction(trans);
	   }
	   return result;   
	}
	
	/**
	 * Mirrors getAllSizesForConversion for finishing methods and likewise gives null on a handled
	 * failure.
	 */
	public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException{
		Transaction trans = null;
	    ArrayList result = null;
	    try {
	       trans = TransactionManager.getInstance().getTransaction(getSession());
	       result = pdFinishingMethod.getAllFinishingMethodsForConversion(trans, customerID, customerField, productID);
	    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		    } finally {
		       TransactionManager.getInstance().releaseTransaction(trans);
		    }
		    return result;
		}

}
