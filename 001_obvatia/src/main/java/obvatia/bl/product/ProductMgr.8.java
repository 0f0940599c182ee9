package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeTranspArticle;
import obvatia.dal.product.IPDPlantProductTransportArticle;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSizeTransportArticle;
import obvatia.dal.product.IPDProductTransportArticle;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSubcontractor;
import obvatia.dal.product.IPDSupplierModel;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring exposes this manager through a class-based proxy, so callers hold a proxy that forwards
 * to the scoped target rather than the target itself.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr {

	/**
	 * The data-access fields are transient, so Java serialization of this manager leaves them out.
	 */
	private transient IPDProduct pdProduct;

	private transient IPDSizeDefinition pdSizeDefinition;

	private transient IPDWashingProcess pdWashingProcess;

	private transient IPDPlantProductSettings pdPlantProductSettings;

	private transient IPDProductConversion pdProductConversion;

	private transient IPDProductConversionLine pdProductConversionLine;

	private transient IPDSupplierModel pdSupplierModel;

	private transient IPDAggSupplierProduct pdAggSupplierProduct;

	private transient IPDAggSupplierProductSize pdAggSupplierProductSize;

	private transient IPDProductTransportArticle pdProductTransportArticle;

	private transient IPDProductSizeTransportArticle pdProductSizeTransportArticle;

	private transient IPDPlantProductTransportArticle pdPlantProductTransportArticle;

	private transient IPDPlantProductSizeTranspArticle pdPlantProductSizeTranspArticle;

	private transient IPDSubcontractor pdSubcontractor;

	/**
	 * Determines if there are any ordering terms linked to agg supplier products
	 * of the given supplier model
	 * 
	 * @param supplierModelID
	 *            - supplier model id
	 * @return true if any ordering terms are linked to agg supplier products
	 * 
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		// Stays null if getTransaction throws, and releaseTransaction in the finally block is
		// still called with that null.
		Transaction trans = null;
		// This is the answer returned when the exception handler returns instead of throwing.
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.hasOrderingTermsLinkedToSupplierProducts(trans, supplierModelID);
		} catch (final Exception e) {
			// If the handler returns normally, the method falls through and reports false, which
			// callers cannot tell apart from "no ordering terms".
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any ordering terms linked to agg supplier product
	 * size of the given supplier product
	 * 
	 * @param supplierProductID
	 *            - supplier product id
	 * @return boolean - true if there are ordering terms linked to agg supplier
	 *         product sizes
	 * @see obvatia.bl.product.IProductMgr#
	 *      hasOrderingTermsLinkedToSupplierProductSizes(long
	 *      supplierProductID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		Transaction trans = null;
		// This is the answer returned when the exception handler returns instead of throwing.
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.hasOrderingTermsLinkedToSupplierProductSizes(trans, supplierProductID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any price terms linked to agg supplier products
	 * with product size no 0 of the given supplier model
	 * 
	 * @param supplierModelID
	 *            - supplier model id
	 * @return boolean - true if there are price terms linked to active agg
	 *         supplier products with size 0
	 * @see obvatia.bl.product.IProductMgr#hasPriceTermsLinkedToSupplierProducts(long
	 *      supplierModelID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		Transaction trans = null;
		// This is the answer returned when the exception handler returns instead of throwing.
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdSupplierModel.hasPriceTermsLinkedToSupplierProducts(trans, supplierModelID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines if there are any price terms linked to agg supplier product
	 * sizes of the given supplier product
	 * 
	 * @param supplierProductID
	 *            - supplier product id
	 * @return boolean - true if there are price terms linked to active agg
	 *         supplier product sizes
	 * @see obvatia.bl.product.IProductMgr#
	 *      hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID)
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		Transaction trans = null;
		// This is the answer returned when the exception handler returns instead of throwing.
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.hasPriceTermsLinkedToSupplierProductSizes(trans, supplierProductID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Convert product with products and sizes
	 * 
	 * @param fromProductID
	 *            - from product id
	 * @param intoProductID
	 *            - to product id
	 * @param fromSizeID
	 *            - from size id
	 * @param intoSizeID
	 *            - to size id
	 * @param plantID
	 *            - plant id (-1 means the plant of the workstation)
	 * @param testRun
	 *            - test run
	 * @return String - the log process job part id, the log process job id and
	 *         the result of the conversion, separated by "///"; empty on error
	 * @throws ServerArchipelException
	 */
	@Override
	public String convertProduct(long fromProductID, long intoProductID, long fromSizeID, long intoSizeID, long plantID, boolean testRun) throws ServerArchipelException {
		// Stays empty unless every step succeeds, so an empty string signals that the conversion
		// was not reported.
		final StringBuilder sb = new StringBuilder("");
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			final Workstation workstation = getSession().getWorkstation();
			final long workstationID = workstation.getID();
			final long systemUserID = getSession().getSysUserProfile().getID();
			// The -1 substitution applies only to the log job; the conversion call below still
			// receives the plantID passed in.
			long plantIDforLogProcess = plantID;
			// -1 stands for the plant of the current workstation.
			if (plantID == -1) {
				plantIDforLogProcess = workstation.getPlant().getID();
			}

			// Create parent AbsLogProcessJob object.
			final AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ProductConversionWizard", plantIDforLogProcess, workstationID, systemUserID);

			// Create child AbsLogProcessJobPart object.
			AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
			absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
			absLogProcessJobPart.setProcessName("Product Conversion");
			// Reassigned because the created part is the one whose ID is read below, and that ID
			// is passed into the conversion.
			absLogProcessJobPart = AppServer.getInstance().createAbsLogProcessJobPart(absLogProcessJobPart);

			final long abslogProcessJobID = absLogProcessJob.getID();
			final long abslogProcessJobPartID = absLogProcessJobPart.getID();

			// The conversion receives the log part ID so its output can be attached to this job
			// part.
			final String result = pdProduct.convertProduct(trans, fromProductID, fromSizeID, intoProductID, intoSizeID, plantID, testRun, abslogProcessJobPartID);

			// Result layout is partID///jobID///conversionResult; for a part 12 in job 7 returning
			// "OK" the text is "12///7///OK". Callers split on "///", so neither ID nor the
			// separator order may change.
			ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { String.valueOf(abslogProcessJobPartID), "///", String.valueOf(abslogProcessJobID), "///", result });

		} catch (final Exception e) {
			// If the handler returns normally, the partly built string is still empty and that
			// empty string is returned.
			ExceptionHandlerServer.handle(e);
		}
		return sb.toString();
	}


	/**
	 * Get details of PProdLaundPlanEntryConArt Phase In and Phase Out products
	 * 
	 * @param plpcID
	 *            - PProdLaundPlanEntryConArt PLPC ID
	 * @return ArrayList of Products with details of Phase In and Phase Out Products
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The list always holds exactly two entries when returned: index 0 is the phase-in
			// product, index 1 the phase-out product.
			final ArrayList<Product> result = new ArrayList<Product>(2);

			// true requests the phase-in product.
			final Product phaseInProduct = pdProductConversionLine.getPhaseProductsForPLPC(trans, plpcID, true);
			if (phaseInProduct != null)
				result.add(phaseInProduct);
			else
				result.add(new Product());

			// false requests the phase-out product.
			final Product phaseOutProduct = pdProductConversionLine.getPhaseProductsForPLPC(trans, plpcID, false);
			if (phaseOutProduct != null)
				result.add(phaseOutProduct);
			else
				result.add(new Product());

			return result;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing; callers then get null rather
		// than the two-entry list.
		return null;

	}

	/**
	 * Get all products that belongs to a supplier Model
	 * 
	 * @param supplierModelID
	 *            - supplier model ID
	 * @return List<Product> - list of products
	 * @see obvatia.bl.product.IProductMgr#getAllProductsForProdSizeAggSupplModel(long)
	 * 
	 * @exception ServerArchipelException
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
		// Methods without a catch block let exceptions from the data-access call reach the caller
		// unchanged; only the release in finally runs.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// The returned list comes straight from the data-access object, with no copy or null
			// substitution.
			return pdProduct.getAllProductsForProdSizeAggSupplModel(trans, supplierModelID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Get all products that belongs to a Agg Supplier Product Size
	 * 
	 * @param aggSupplierProductSizeID
	 *            - agg supplier product size ID
	 * @return List<Product> - list of products
	 * @see obvatia.bl.product.IProductMgr#getAllProductsForProdSizeAggSupplProductSize(long)
	 * 
	 * @exception ServerArchipelException
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getAllProductsForProdSizeAggSupplProductSize(trans, aggSupplierProductSizeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * Get all sizes that belongs to a Product and Agg Supplier Product
	 * 
	 * @param productID
	 *            - product ID
	 * @param aggSupplierProductID
	 *            - agg supplier product ID
	 * @return List<SizeDefinition> - list of sizes
	 * @see obvatia.bl.product.IProductMgr#getAllSizesForProdSizeAggSupplProduct(long, long)
	 * @exception ServerArchipelException
	 */
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSizeDefinition.getAllSizesForProdSizeAggSupplProduct(trans, productID, aggSupplierProductID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Get all sizes that belongs to a Product and Supplier Model
	 * 
	 * @param productID
	 *            - product ID
	 * @param supplierModelID
	 *            - supplier model ID
	 * @return List<SizeDefinition> - list of sizes
	 * @see obvatia.bl.product.IProductMgr#getAllSizesForProdSizeAggSupplModel(long, long)
	 * @exception ServerArchipelException
	 */
	@Override
	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSizeDefinition.getAllSizesForProdSizeAggSupplModel(trans, productID, supplierModelID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieves all active agg supplier products sizes for the given agg
	 * supplier product and laundry product/size in the manual preq entry process
	 * 
	 * @param aggSupplierProductID
	 *            - agg supplier product id
	 * @param laundryProductID
	 *            - laundry product id
	 * @param laundrySizeID
	 *            - laundry size id
	 * @return List<AggSupplierProductSize> - the list of agg supplier
	 *         product sizes
	 * @throws ServerArchipelException
	 *             when there are database errors
	 */
	@Override
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Exceptions propagate to the caller because there is no catch; the transaction is
			// still released.
			return pdAggSupplierProductSize.getAggSupplierProductSizesForManualPREQ(trans, aggSupplierProductID, laundryProductID, laundrySizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a product
	 * 
	 * @param productID
	 *            - product ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles for a
	 *         product
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdProductTransportArticle.getTransportArticlesPerProduct(trans, productID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a product size
	 * 
	 * @param productID
	 *            - product ID
	 * @param sizeID
	 *            - product size ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a product size
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdProductTransportArticle.getTransportArticlesPerProductSize(trans, productID, sizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a plant and a product
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a plant and a product
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPlantProductTransportArticle.getTransportArticlesPerPlantProduct(trans, plantID, productID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gets the list of transport articles for a plant, a product and a product
	 * size
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @param sizeID
	 *            - product size ID
	 * @return ArrayList<ProductTransportArticle> - the transport articles
	 *         for a plant, a product and a product size
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPlantProductSizeTranspArticle.getTransportArticlesPerPlantProductSize(trans, plantID, productID, sizeID);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per product
	 * 
	 * @param lines
	 *            - modified product transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerProduct(ArrayList lines) throws ServerArchipelException {
		// Save methods commit inside the try so that any failure in saving or committing goes to
		// the rollback path.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Only the data-access object inspects the raw list; this layer passes it through
			// unchecked.
			pdProductTransportArticle.saveTransportArticlesPerProduct(trans, lines);

			// Commit comes after the save and before release; without it, changes made on this
			// transaction would not be committed here.
			trans.commit();
		} catch (final Exception e) {
			// trans is null when getTransaction itself failed, and there is nothing to roll back
			// then.
			if (trans != null) {
				// Rollback runs before the handler so the failed save leaves no partial writes,
				// whatever the handler then does.
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			// Release comes after commit or rollback, so the transaction is always finished before
			// being handed back.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per product size
	 * 
	 * @param lines
	 *            - modified product size transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException {
		// Same commit, rollback and release order as the per-product save.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdProductSizeTransportArticle.saveTransportArticlesPerProductSize(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per plant product
	 * 
	 * @param lines
	 *            - modified plant product transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerPlantProduct(ArrayList lines) throws ServerArchipelException {
		// Same commit, rollback and release order as the per-product save.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdPlantProductTransportArticle.saveTransportArticlesPerPlantProduct(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Saves transport article information per plant product size
	 * 
	 * @param lines
	 *            - modified plant product size transport articles list
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public void saveTransportArticlesPerPlantProductSize(ArrayList lines) throws ServerArchipelException {
		// Same commit, rollback and release order as the per-product save.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdPlantProductSizeTranspArticle.saveTransportArticlesPerPlantProductSize(trans, lines);

			trans.commit();
		} catch (final Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Retrieves a list of all treatments type that are available to a
	 * subcontractor
	 * 
	 * @param subcontractorID
	 *            - subcontractor id
	 * @return List<TreatmentsPerSubcontractor> - list of treatments type
	 *         available for the subcontractor
	 * @throws ServerArchipelException
	 */
	@Override
	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSubcontractor.getAllTreatmentsTypePerSubcontractor(trans, subcontractorID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing; callers must then cope with
		// null instead of a list.
		return null;
	}

	/**
	 * Retrieves a list of all external available treatments type for a
	 * subcontractor
	 * 
	 * @param subcontractorID
	 *            - subcontractor id
	 * @return List<TreatmentType> - list of treatments type
	 * @throws ServerArchipelException
	 */
	@Override
	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdSubcontractor.getAllExternalAvailableTreatmentsType(trans, subcontractorID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing; callers must then cope with
		// null instead of a list.
		return null;
	}

	/**
	 * Gets the packing group for the given product
	 * 
	 * @param productID
	 *            - product id
	 * @return int - the packing group
	 * @see obvatia.bl.product.IProductMgr#getProductPackingGroup(long)
	 */
	@Override
	public int getProductPackingGroup(long productID) throws ServerArchipelException {
		Transaction trans = null;
		// 0 is returned when the handler swallows a failure, so it is indistinguishable from a
		// stored packing group of 0.
		int result = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdProduct.getProductPackingGroup(trans, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets the packing group for the given plant-product
	 * 
	 * @param plantID
	 *            - plant id
	 * @param productID
	 *            - product id
	 * @return int - the packing group
	 * @see obvatia.bl.product.IProductMgr#getPlantProductPackingGroup(long,
	 *      long)
	 */
	@Override
	public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		// 0 is returned when the handler swallows a failure, so it is indistinguishable from a
		// stored packing group of 0.
		int result = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdPlantProductSettings.getPlantProductPackingGroup(trans, plantID, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Get the washing processes for the machine ID
	 * 
	 * @param machineID
	 *            - machineID
	 * @return ArrayList<WashingProcess> - list of washing processes
	 */
	@Override
	public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineID) throws ServerArchipelException {
		Transaction trans = null;
		// Stays null when the handler swallows a failure.
		ArrayList<WashingProcess> result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdWashingProcess.getCollectionForMachine(trans, machineID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Gets a list of all subcontractors which belongs to the current plant
	 * 
	 * @return List<Subcontractor> - list of subcontractors
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// The plant is not passed in; the data-access call derives it from the transaction or
			// session.
			return pdSubcontractor.getAllSubcontractorsForCurrentPlant(trans);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing; callers must then cope with
		// null instead of a list.
		return null;
	}

	/**
	 * Get the washing processes for active machines of the plant
	 * 
	 * @param plantID
	 *            - plant ID
	 * @return ArrayList<WashingProcess> - list of washing processes
	 */
	@Override
	public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantID) throws ServerArchipelException {
		Transaction trans = null;
		// Stays null when the handler swallows a failure.
		ArrayList<WashingProcess> result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdWashingProcess.getCollectionForActiveMachinesOfPlant(trans, plantID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * product
	 * 
	 * @param productID
	 *            - product ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductTransportArticle.existsMaxCartTransportArticlesPerProduct(trans, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing, so false here can also mean
		// the lookup failed.
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * plant-product
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProductTransportArticle.existsMaxCartTransportArticlesPerPlantProduct(trans, plantID, productID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing, so false here can also mean
		// the lookup failed.
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * product-size
	 * 
	 * @param productID
	 *            - product ID
	 * @param sizeDefID
	 *            - size def ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductSizeTransportArticle.existsMaxCartTransportArticlesPerProductSize(trans, productID, sizeDefID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing, so false here can also mean
		// the lookup failed.
		return false;
	}

	/**
	 * Determines whether max cart transport articles exist for a specific
	 * plant-product-size
	 * 
	 * @param plantID
	 *            - plant ID
	 * @param productID
	 *            - product ID
	 * @param sizeDefID
	 *            - size def ID
	 * @return boolean - whether there exists TA with max 1 carts
	 * 
	 * @throws ServerArchipelException
	 *             when there are database errors
	 * 
	 */
	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPlantProductSizeTranspArticle.existsMaxCartTransportArticlesPerPlantProductSize(trans, plantID, productID, sizeDefID);
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing, so false here can also mean
		// the lookup failed.
		return false;
	}

	/**
	 * Determines if there exist any active supplier product with any
	 * modification for the given supplier
	 * 
	 * @param supplierID
	 *            - supplier id
	 * @return true if exists any active agg supplier product with any
	 *         modification
	 *         
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		// false is returned when the handler swallows a failure.
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdAggSupplierProduct.existsActiveSuppProdWithModificationsForSupplier(trans, supplierID);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Returns all related product conversion (Products and size no.)
	 * 
	 * @param custID
	 *            - customer id
	 * @param destProdID
	 *            - destination product id
	 * @param destSizeID
	 *            - destination size id
	 * @param wiID
	 *            - workitem id
	 * 
	 * @return HashMap of existing product conversion<br>
	 *         Key is the "from" value of product conversion<br>
	 *         Value is the "to" value of product conversion<br>
	 *         ex: Key = destProdID, value = 1 could be from product-size 5-1,
	 *         for example.
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public HashMap<Long, Long> getAllProductConversionForScannedUI(long custID, long destProdID, long destSizeID, long wiID) throws ServerArchipelException {
		Transaction trans = null;
		// Starts as an empty map so that a failure swallowed by the handler yields an empty map
		// rather than null.
		HashMap<Long, Long> result = new HashMap<Long, Long>();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// On success the map from the data-access object replaces the empty one as is, so its
			// contents depend only on that call.
			result = pdProductConversion.getAllProductConversionForScannedUI(trans, custID, destProdID, destSizeID, wiID);

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

}
