package obvatia.bl.product;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.LeanLiftProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDProductSizePerSupProduct;
import obvatia.dal.product.IPDQualityTestType;
import obvatia.dal.product.IPDQualityTestTypePerBU;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProductMgr extends GenericManager implements IProductMgr {

    private transient IPDProduct pdProduct;
    private transient IPDSizeDefinition pdSizeDefinition;
    private transient IPDFinishingMethod pdFinishingMethod;
    private transient IPDProductSize pdProductSize;
    private transient IPDSupplierProduct pdSupplierProduct;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDProductSizePerSupProduct pdProductSizePerSupProduct;
    private transient IPDPlantProductSettings pdPlantProductSettings;
    private transient IPDPlantProductSizeSettings pdPlantProductSizeSettings;
    private transient IPDQualityTestType pdQualityTestType;
    private transient IPDQualityTestTypePerBU pdQualityTestTypePerBU;
    private transient IPDTreatmentType pdTreatmentType;

    public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllSubstituteSizes(trans, productID, sizeID, onlyAvailableStock);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Removes the link between a laundry product size and a supplier product and commits at once.
     * There is no rollback on failure; the transaction is only released.
     */
    public void disconnectLaundryPSFromSupplierPS(long productID, long sizeID, long supplierProductID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdProductSizePerSupProduct.remove(trans, productID, sizeID, supplierProductID);
            trans.commit();
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Builds the finishing method whose ID the data layer reports as the "star" entry and fills in
     * its details in the same transaction.
     */
    public FinishingMethod getFinishingMethodStar() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodStarID(trans));
            pdFinishingMethod.loadInfo(trans, fm);
            return fm;
        } finally {
            // Unlike the first two methods, release is called even when trans is still null, which
            // happens if obtaining the transaction itself failed.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodMinID(trans));
            pdFinishingMethod.loadInfo(trans, fm);
            return fm;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Only the ID is set on the returned size definition; no other details are loaded.
     */
    public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return new SizeDefinition(pdSizeDefinition.getSizeStarID(trans));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(trans, customerID, distributionPointID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    /**
     * Shares the query with getGarmentsAndNonGarmentsForWorkOrder; the extra true argument narrows
     * the result to non-garments.
     */
    public ArrayList getNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(trans, customerID, distributionPointID, true);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getMaxLegacyProductCode() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getMaxLegacyProductCode(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * deliveryDate arrives as a long and is converted to a date before the query; the overload
     * below adds the isORPack filter.
     */
    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerDistributionPoint(trans, customerID,
                    distributionPointID, departmentID, ABSUtil.fromLongToDate(deliveryDate), onlySER);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllProductsPerDistributionPoint(trans, customerID,
                    distributionPointID, departmentID, ABSUtil.fromLongToDate(deliveryDate), onlySER, isORPack);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantProductSettings.getAllProductsForPlant(trans, plantID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void saveOrUpdatePlantProductSettings(ArrayList lines, boolean makeActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Company-wide switch read once per call: when the installation is the AMM customer,
            // the per-customer product lists are never pushed from plant settings, only the plant
            // settings rows themselves are written.
            boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            for (int i = 0; i < lines.size(); i++) {
                PlantProductSettings ps = (PlantProductSettings) lines.get(i);
                // A line whose ID is 1 is treated as an existing row and is stored (updated); any
                // other ID makes it a new row that is created. An existing row that is still
                // inactive after the next step is stored without touching customer product lists.
                if (ps.getID() == 1) {
                    // With makeActive, an existing line that was edited is switched on before
                    // saving, so the following check sees it as active and propagates it.
                    if (makeActive && ps.isChangedForUpdate() && !ps.isActive()) {
                        ps.setActive(true);
                    }
                    if (ps.isActive() && ps.isChangedForUpdate() && !isAMM) {
                        pdProductListPerCustomer.updateForPlantSpecificSettings(trans, ps.getPlant().getID(),
                                ps.getProduct().getID(),ps.getPutUpType(),ps.getProduct().getWashingProcess().getID());
                    }
                    pdPlantProductSettings.store(trans, ps);
                } else {
                    // A new line is only created if it was edited while makeActive is set, or if
                    // it already arrives active; a new, inactive, unedited line is skipped and
                    // never written.
                    if (makeActive && ps.isChangedForUpdate()) {
                        ps.setActive(true);
                        if (!isAMM) {
                            pdProductListPerCustomer.updateForPlantSpecificSettings(trans, ps.getPlant().getID(),
                                    ps.getProduct().getID(),ps.getPutUpType(),ps.getProduct().getWashingProcess().getID());
                        }
                        pdPlantProductSettings.create(trans, ps);
                    } else {
                        if (ps.isActive()) {
                            pdPlantProductSettings.create(trans, ps);
                        }
                    }
                }
            }
            // One commit covers every line, so a failure on any line rolls back all creates,
            // stores and customer list updates made earlier in the loop.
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

    public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSettings.saveAllPlantProductSettings(trans, lines);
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

    public ArrayList getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantProductSizeSettings.getAllProductSizesForPlant(trans, plantID, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSizeSettings.saveAllPlantProductSizeSettings(trans, lines);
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

    /**
     * Product settings and size settings are copied in one transaction, so a target plant never
     * ends up with only one of the two copied.
     */
    public void copyPlantProductAndSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPlantProductSettings.copyPlantProductSettings(trans, fromPlantID, toPlantID, copyType);
            pdPlantProductSizeSettings.copyPlantSizeSettings(trans, fromPlantID, toPlantID, copyType);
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

    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.getAllStockRoomProducts(trans, locationID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllStockRoomSize(long locationID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSizeDefinition.getAllStockRoomSize(trans, locationID, productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Runs the import in its own helper with the current session; progress is reported through the
     * callback and testRun is passed through unchanged.
     */
    public void importProductAssign(CallbackObject progress, boolean testRun)
            throws ServerArchipelException {
        new ImportProductAssign(getSession()).importProduct(progress, testRun);
    }

    public ArrayList getDetailsProductsPerSupplier(SelectionCriteria sc)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSupplierProduct.dynamicGetCollection(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Failures here are handed to the server exception handler instead of being thrown.
     */
    public void exportProductsToLeanLift(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
        try {
            new LeanLiftProcedures(getSession()).exportProducts(hasKARDEXSHUTTLE);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Writes WEEKLYVARIATION.CSV, comma separated, into the folder named by the
     * EXPWEEKLYVARIATIONS setting, replacing any earlier file. Dates come in as longs and progress
     * messages are only sent when a callback is given.
     */
    public void exportWeeklyVariations(CallbackObject pl, long minDateL, long maxDateL, String minProductGroup, String maxProductGroup, String minProduct, String maxProduct) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(minDateL);
        Date maxDate = ABSUtil.fromLongToDate(maxDateL);

        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;

        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }

            trans = TransactionManager.getInstance().getTransaction(getSession());

            // A range from a single space up to "ZZZZZZ" for groups, or up to "ZZZZZZZZZZZZ" for
            // products, counts as "all", which changes both the progress text and the filter
            // passed to the export. Null bounds throw here and end in the generic handler.
            boolean allProductGroups = minProductGroup.equals(" ") && maxProductGroup.equals("ZZZZZZ");
            boolean allProducts = minProduct.equals(" ") && maxProduct.equals("ZZZZZZZZZZZZ");

            ABSResourceBundle resWeeklyExport =
                    ABSResourceBundle.getBundle("ReportWeeklyVariationsForm_Res");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

            if (proxyPL != null) {
                proxyPL.setMessage(resWeeklyExport.getString("dateSelection") + " " +
                        resWeeklyExport.getString("from") + " " +
                        dateFormat.format(minDate) + " " +
                        resWeeklyExport.getString("to") + " " +
                        dateFormat.format(maxDate));

                if (allProductGroups) {
                    proxyPL.setMessage(resWeeklyExport.getString("productGroupSelection") + " " +
                            resWeeklyExport.getString("lblAll"));
                } else {
                    proxyPL.setMessage(resWeeklyExport.getString("productGroupSelection") + " " +
                            resWeeklyExport.getString("from") + " " +
                            minProductGroup + " " +
                            resWeeklyExport.getString("to") + " " +
                            maxProductGroup);
                }
                if (allProducts) {
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " " +
                            resWeeklyExport.getString("lblAll"));
                } else {
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " " +
                            resWeeklyExport.getString("from") + " " +
                            minProduct + " " +
                            resWeeklyExport.getString("to") + " " +
                            maxProduct);
                }
                proxyPL.setMessage(" ");
            }

            // If the charset setting cannot be read, the error is reported and setting 0 is used,
            // so the export still runs.
            int chset = 0;
            try {
                chset = AppServer.getIntSettingValue("EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                chset = 0;
            }
            String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
            String exportDirName = AppServer.getStringSettingValue("EXPWEEKLYVARIATIONS");
            // Creates the export folder before the file is opened so a missing directory does not
            // fail the write.
            HelperTools.makeFolder(exportDirName);
            String fileName = "WEEKLYVARIATION.CSV";
            File file = new File(exportDirName, fileName);
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, charsetName);

            // The star size ID is looked up inside the same transaction and passed to the writer.
            long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
            long noOfExportedProducts = pdProduct.writeExportWeekly(trans, osw, proxyPL, minDate, maxDate, minProductGroup, maxProductGroup, allProductGroups, minProduct, maxProduct, allProducts, sizeStarID, ",", resWeeklyExport.getString("msgExportingProduct"));
            if (proxyPL != null) {
                proxyPL.setMessage(" ");
                proxyPL.setMessage(resWeeklyExport.getString("totalExported") + " " + noOfExportedProducts);
            }
        } catch (IOException ioe) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(ioe.getMessage());
            }
        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            try {
                // the writer is closed first so its buffered output reaches the file
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(ioe.getMessage());
                }
            }

            // The progress run is always ended last, after the file is closed, so the listener
            // sees the final state of the export.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    //============================QUALITY TEST TYPES=================================================
    public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestType.countQualityTestTypesPerBU(trans, qtt_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * On any error this returns null after the handler runs, so callers must be ready for null
     * rather than an empty list.
     */
    public ArrayList loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestTypePerBU.loadAllQualityTestTypesPerBU(trans, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestType.loadAllActiveQualityTestTypesAvailable(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdQualityTestTypePerBU.getDefaultQualityTestType(trans);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Errors are only logged and 0 is returned, so 0 can mean either a real sequence of 0 or a
     * failed lookup.
     */
    public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductSize.getSequenceOfProductSize(trans, productID, sizeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return 0;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns null when loading fails; the transaction is released before the result is returned.
     */
    public ArrayList getAllTreatmentTypesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdTreatmentType.getCollectionForCombo(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            data = null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    /**
     * Errors are not caught here; they leave the method after the transaction is released.
     */
    public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdTreatmentType.isTreatmentTypeConnectedToBU(trans, treatmentTypeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

}
