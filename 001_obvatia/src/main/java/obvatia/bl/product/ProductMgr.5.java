package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Stay;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.ors.IPDPackContentsAlternative;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.product.IPDAlternativeSizeDefinition;
import obvatia.dal.product.IPDCatalogue;
import obvatia.dal.product.IPDColor;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDMRPCode;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductGroupSettings;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDTreatmentTypePerBU;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr {

    private transient IPDProduct pdProduct;
    private transient IPDFinishingMethod pdFinishingMethod;
    private transient IPDColor pdColor;
    private transient IPDWashingProcess pdWashingProcess;
    private transient IPDPackContents pdPackContents;
    private transient IPDPackContentsAlternative pdPackContentsAlternative;
    private transient IPDModification pdModification;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDPlantProductSettings pdPlantProductSettings;
    private transient IPDTreatmentTypePerBU pdTreatmentTypePerBU;
    private transient IPDAlternativeSizeDefinition pdAlternativeSizeDefinition;
    private transient IPDCatalogue pdCatalogue;
    private transient IPDUniqueORPack pdUniqueORPack;
    private transient IPDProductConversion pdProductConversion;
    private transient IPDPlantProductGroupSettings pdPlantProductGroupSettings;
    private transient IPDProductConversionLine pdProductConversionLine;
    private transient IPDMRPCode pdMRPCode;

    /**
     * Replaces the stored treatment types with the given list inside one transaction: every entry
     * is removed by its ID, then every entry is recreated, and nothing is committed until both
     * passes finish. An empty list commits an empty transaction and changes nothing; the list is
     * expected to hold only TreatmentTypePerBU objects, or the cast throws.
     */
    public void updateAllTreatmentTypesPerBU(ArrayList al) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = al.iterator();

            // All removes must finish before any create, so a recreated row can never collide with
            // a row that has not yet been removed; merging the two loops would break that order.
            while (it.hasNext()) {

                TreatmentTypePerBU tt = (TreatmentTypePerBU) it.next();
                pdTreatmentTypePerBU.remove(trans, tt.getID());
            }

            it = al.iterator();

            while (it.hasNext()) {

                TreatmentTypePerBU tt = (TreatmentTypePerBU) it.next();
                pdTreatmentTypePerBU.create(trans, tt);
            }

            // There is no catch or rollback here, so if any remove or create throws, the
            // transaction is released without a commit and none of the changes are kept by this
            // method.
            trans.commit();
        } finally {
            // Releasing in finally returns the transaction on every path, including when
            // getTransaction failed and trans is still null.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The read-only methods below share one pattern: take a transaction for the session, delegate
     * to the data layer, and release in finally without committing. Exceptions pass straight to
     * the caller.
     */
    public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsMinimalInfo(trans, sc);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerProductGroupAndActivePLPC(trans, productGroupID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerTreatmentCheckScheme(trans, treatmentCheckSchemeID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(trans, sizeDefID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(trans, sizeDefID, filterOnAlternativeSize);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Unlike the plain readers, any exception is handed to ExceptionHandlerServer; b starts false,
     * so it is returned as false if the handler does not rethrow.
     */
    public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {

        Transaction trans = null;
        boolean b = false;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            b = pdAlternativeSizeDefinition.isAlternativeForSize(trans, sizeDefID, alternativeSIzeToCheck);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return b;
    }

    public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize(trans, sizeDefID, productID);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The active flag picks the loader: true loads only the pack contents active on the reference
     * date, false loads all pack contents for that date. The reference date arrives as a long and
     * is converted with ABSUtil.fromLongToDate before either call.
     */
    public ArrayList loadAllActivePackContents(long productID, boolean active, long mReferenceDate, int packType) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (active) {
                return pdPackContents.loadAllActive(trans, productID, ABSUtil.fromLongToDate(mReferenceDate), packType);
            } else {
                return pdPackContents.loadAllPackContents(trans, productID, ABSUtil.fromLongToDate(mReferenceDate), packType);

            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCatalogue.getAllProductsByCatalogue(trans, catalogueID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    public int getMaxSequenceNumberPackContents(PersistentObject obj) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdPackContents.getMaxSequenceNumber(trans, obj);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    public ArrayList getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackContents.getCollectionForAssembleOrPack(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Commits even though most other readers here never commit, because the assembler load writes
     * data through the transaction.
     */
    public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID,
                                        long assembleEmployeeID, Timestamp timestamp, Stay stay, int type, long treatmentTypeID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdUniqueORPack.quickLoadORSAssembler(trans, firstUniqueItemID, lastUniqueItemID, cartID, cartVolume, loadEmployeeID, assembleEmployeeID,
                    timestamp, stay, type, treatmentTypeID);

        } finally {
            // The commit runs in the finally block, so it also runs when quickLoadORSAssembler
            // throws, committing whatever the call wrote before failing; if getTransaction itself
            // throws, trans is still null here and this line raises a NullPointerException that
            // replaces the original exception.
            trans.commit();
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public boolean isParentPack(long productID, long packID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackContents.isParentPack(trans, productID, packID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Errors go through ExceptionHandlerServer; result stays false if the handler returns instead
     * of rethrowing.
     */
    public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException {

        Transaction trans = null;
        boolean result = false;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdPackContentsAlternative.existAlternativeProducts(trans, packContentsID);

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return result;

    }

    /**
     * Commits after the delete; with no catch, a failure is released uncommitted and the exception
     * reaches the caller.
     */
    public void deleteNewConversions() throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductConversion.deleteNewConversions(trans);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }


    /**
     * The start date is converted before a transaction is taken, so a conversion failure never
     * opens one.
     */
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, long startDateL, int productCategory) throws ServerArchipelException {
        Date startDate = ABSUtil.fromLongToDate(startDateL);

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.refreshProductsForConversion(trans, customerID, customerSelection, startDate, productCategory);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }

    }

    /**
     * ret stays null if the lookup throws and ExceptionHandlerServer does not rethrow, so callers
     * must allow a null list.
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws
            ServerArchipelException {
        List<DTOPlpcEmblemTemplateInfo> ret = null;
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdProduct.getAllEmblemTemplatesFromPlpcForProductConversion(trans, customerID, productId, customerSelection);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return ret;
    }


    public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId, long webUserLanguageId) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdFinishingMethod.getAllFinishingMethodsForPwbWeb(trans, customerId, productId, webUserLanguageId);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(long customerId, long webUserLanguageId) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.getAllResidentialProductsForPwbWeb(trans, customerId, webUserLanguageId);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * On failure the transaction is rolled back before the error is handled; the null check covers
     * the case where getTransaction itself failed.
     */
    public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, boolean status) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdPlantProductSettings.updatePlantProduct(trans, pps, productGroupID, plantID, status);

            trans.commit();

        } catch (Exception e) {

            if (trans != null) {

                trans.rollback();
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);

        }
    }

    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {

        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProduct.isUniquePoolItem(trans, productID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Loads into a fresh object holding only the plant and product group from the argument, so the
     * caller's object is never modified.
     */
    public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException {

        Transaction trans = null;
        PlantProductGroupSettings p = new PlantProductGroupSettings();

        p.setPlant(ppgs.getPlant());
        p.setProductGroup(ppgs.getProductGroup());

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductGroupSettings.load(trans, p);
            trans.commit();

        } catch (Exception e) {

            if (trans != null) {
                trans.rollback();
            }

            // A missing row is not an error here: the method returns null, after the rollback,
            // instead of passing the exception on.
            if (e instanceof NoDataFoundException) {
                return null;
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }

        // If a non-NoDataFound error is handled without being rethrown, p is still returned,
        // holding only the plant and product group.
        return p;
    }

    /**
     * The write is committed only on success; any exception triggers a rollback before
     * ExceptionHandlerServer is called.
     */
    public void savePlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductGroupSettings.create(trans, ppgs);
            trans.commit();

        } catch (Exception e) {

            if (trans != null) {
                trans.rollback();
            }

            ExceptionHandlerServer.handle(e);
        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductConversionLine.existsProductConversionForSourcePlpc(trans, sourcePlpcID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException {
        Transaction trans = null;

        try {

            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductConversionLine.getProductLineToConvertTo(trans, sourcePlpcID, productConversionID);

        } finally {

            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.getCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The ID from create is kept until the commit succeeds, so it is returned only for a committed
     * row.
     */
    public long addMRPCode(MRPCode po) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            long id = pdMRPCode.create(trans, po);
            trans.commit();
            return id;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * The MRP code add, delete and update methods commit on success and have no rollback; on
     * failure the transaction is released uncommitted and the exception goes to the caller.
     */
    public void deleteMRPCode(long ID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdMRPCode.remove(trans, ID);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateMRPCode(MRPCode po) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdMRPCode.store(trans, po);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getExtendedDTOMRPCode(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.getExtendedDTOMRPCode(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsMRPCode(MRPCode code) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.existsMRPCode(trans, code);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive) throws ServerArchipelException {

        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdMRPCode.existsProductsHavingThisMRPCode(trans, MRPCodeID, checkForActive);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdModification.getModificationsByRepairType(trans, repairTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public WashingProcess getWashingProcesForOutscan(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWashingProcess.getWashingProcesForOutscan(trans, customerID, productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList<FinishingMethod> getFinishingMethodsPerProduct(long customerID, long idProduct, long languageID, boolean active) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdFinishingMethod.getFinishingMethodsPerProduct(trans, customerID, idProduct, languageID, active);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList<WashingProcess> getAllWashingProcesForWeb(long languageID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWashingProcess.getAllWashingProcesForWeb(trans, languageID, productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList<Color> getAllColorsForWeb(long languageID, boolean useForResidential) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdColor.getAllColorsForWeb(trans, languageID, useForResidential);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, productID, sizeID, finishingmethodID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
