package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDProductConversion pdProductConversion;
    private transient IPDResidualValueScheme pdResidualValueScheme;
    private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private transient IPDCustomer pdCustomer;
    private transient IPDProduct pdProduct;
    private transient IPDProductSize pdProductSize;
    private transient IPDSizeDefinition pdSizeDefinition;

    /**
     * Returns the contract sizes for a customer and product, optionally expanded from "*" to the
     * product's real sizes and filtered by distribution point. The transaction is always released,
     * but nothing is committed, because this method only reads.
     */
    public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList pcSizeDefs = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pcSizeDefs = pdProductListPerCustomer.getProdContractSizeCollection(trans, customerID, productID, excludeConvertedPlpc, fmID);
            boolean foundStar = false;
            if (takeSizesFromProductWhenSizeStar) {
                Iterator it = pcSizeDefs.iterator();
                while (it.hasNext()) {
                    SizeDefinition sd = (SizeDefinition) it.next();
                    // A single "*" entry is enough to switch the method to using the product's own
                    // size list. The loop keeps scanning even after one is found, but that does
                    // not change the outcome.
                    if (sd.getCode().equals("*")) {
                        foundStar = true;
                    }
                }
            }
            // size "*" in the contract: use all real sizes of the product instead
            if (takeSizesFromProductWhenSizeStar && foundStar) {
                // This replaces the contract's list entirely, so the "*" entry and any explicit
                // contract sizes are both dropped in favour of all real product sizes.
                pcSizeDefs = productService.getAllSizeDefinitionsForProductWithoutStar(trans, productID);
                // Product sizes do not come from contract rows, so each one is kept only if a
                // non-converted contract row still exists for it. The -1 is passed unchanged to
                // existsNotConvertedPlpc.
                if (excludeConvertedPlpc) {
                    Iterator it = pcSizeDefs.iterator();
                    while (it.hasNext()) {
                        SizeDefinition sd = (SizeDefinition) it.next();
                        // The iterator's remove() is used here so that entries can be deleted
                        // while the list is being walked.
                        if (!pdProductListPerCustomer.existsNotConvertedPlpc(trans, customerID, productID, sd.getID(), -1)) {
                            it.remove();
                        }
                    }
                }
            }
            // A distributionPointID of 0 or less means no distribution-point filter is applied.
            if (distributionPointID > 0) {
                Iterator it = pcSizeDefs.iterator();
                while (it.hasNext()) {
                    SizeDefinition sd = (SizeDefinition) it.next();
                    if (!pdProductListPerDistributionPoint.existsProductListPerDistributionPoint(trans, productID, sd.getID(), distributionPointID)) {
                        it.remove();
                    }
                }
            }
            // Per-size product details are loaded only for the sizes that survived all the filters
            // above.
            Iterator it = pcSizeDefs.iterator();

            while (it.hasNext()) {
                SizeDefinition sd = (SizeDefinition) it.next();
                pdSizeDefinition.loadProductSizeDefined(trans, sd, customerID, productID);
            }
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return pcSizeDefs;
    }

    public ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
        ArrayList pcSizeDefs = pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
        return pcSizeDefs;
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID) throws ServerArchipelException {
        return getAllProductContractSizes(customerID, productID, distributionPointID, false);
    }

    public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID, boolean excludeConvertedPlpc) throws ServerArchipelException {
         // The shorter overloads always pass true for expanding "*". The five-argument target
         // shown here has no fmID, so it is a different overload from the six-argument method
         // above.
         return getAllProductContractSizes(customerID, productID, true, distributionPointID, excludeConvertedPlpc);
    }

    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException {
        return getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, visibleColumn, null);
    }

    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn, ITableRowHelper tableRowHelper) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // A non-empty visibleColumn switches to the helper, which builds rows limited to those
            // columns and also takes the row helper. Both paths pass loadFixedQuantity twice and
            // use today's date.
            if (visibleColumn != null && !visibleColumn.equals("")) {
                ProductListPerCustomerPDHelper pdProductListPerCustomerHelper = new ProductListPerCustomerPDHelper();
                return pdProductListPerCustomerHelper.getCollection(getSession(), trans, sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity, visibleColumn, (PDProductListPerCustomer) pdProductListPerCustomer, tableRowHelper);
            } else {
                return pdProductListPerCustomer.getCollection(trans, sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity);
            }
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DTORemoteDataContainerInfo getProductListPerCustDataContainer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, final String visibleColumns) throws ServerArchipelException {
        // If the UNDERUSEMETHOD setting is missing or unreadable, the method falls back to 0
        // rather than failing.
        int underusemethod = 0;
        try {
            underusemethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
        } catch (Exception exc) {
            underusemethod = 0;
        }
        // isSscEnabled requires both settings together: the boolean setting must be true and
        // CHANGESWEEKRELATEDTOMAX must be exactly 2.
        final boolean isSscEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;

        ITableRowHelper tableRowHelper = new ProductListPerCustomerTableRowHelper(AppServer.getInstance(), getSession().getCurrentLanguage(), AppServer.getInstance().hasModule("UNDERUSE"), AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET"), AppServer.getInstance().hasModule("CENTRALSTOCK"), AppServer.getInstance().hasModule("BUDGETCONTROL"), underusemethod, AppServer.getInstance().hasModule("RELATEDLOANBILLING"), AppServer.getInstance().hasModule("TEXTILECONTROLLING"), AppServer.getInstance().hasModule("SELFPAYINGCLIENTS"), AppServer.getInstance().hasModule("COMMISSION"), this, AppServer.getInstance().hasModule("BUDGETMGMTINVOICING"), AppServer.getInstance().hasModule("WEBPORTALBI"), isSscEnabled, AppServer.getInstance().hasModule("MINRESIDUALVALUEAMOUNT"));

        // A container registered earlier under the same name is destroyed first, so each call
        // starts from a fresh list loaded with rental and fixed quantities.
        AppServer.destroyRemoteDataContainer("productListPerCustDataContainer");

        RemoteDataContainer productListPerCustDataContainer = new RemoteDataContainer(getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, true, true, visibleColumns, tableRowHelper), tableRowHelper, true, false) {
            // update is left empty, so this container ignores detail updates; rows change only
            // through the add and delete calls in this class.
            @Override
            public void update(Object source, Collection detail) {
            }
        };
        AppServer.registerRemoteDataContainer("productListPerCustDataContainer", productListPerCustDataContainer);
        return productListPerCustDataContainer.getDTORemoteDataContainerInfo("productListPerCustDataContainer");
    }

    public void destroyProductListPerCustDataContainer() {
        AppServer.destroyRemoteDataContainer("productListPerCustDataContainer");
    }

    public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID) throws ServerArchipelException {
       Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            long id = contractService.addProductListPerCustomerAndSDL(trans, plpc, sdlLines, matInfo, routeAssistantTransaction_ID);
            trans.commit();
            return id;
        }
        catch (Exception ex) {
            // A failure is passed to ExceptionHandlerServer.handle. If that call returns instead
            // of throwing, the caller gets -1, and the transaction is released without commit or
            // an explicit rollback.
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long addProductListPerCustomer(ProductListPerCustomer obj) throws ServerArchipelException {
        return addProductListPerCustomer(obj, false);
    }

    public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {
        Transaction trans = null;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The customer is loaded first so that createPgpcAndCustomerActivities works on
            // populated customer data.
            if (createPgpcAndCustomerActivities) {

                pdCustomer.loadInfo(trans, productListPerCustomer.getCustomer());
                pdProduct.createPgpcAndCustomerActivities(trans, productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
            }

            id = pdProductListPerCustomer.create(trans, productListPerCustomer);

            // The new row is added to the cached container before commit. If the commit fails, the
            // cache may already hold a row that was rolled back.
            AppServer.addObjectInRemoteDataContainer("productListPerCustDataContainer", productListPerCustomer);
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // This returns 0 when the add failed and handle() did not throw.
        return id;
    }

    /**
     * This overload does nothing and does not persist obj.
     */
    public void updateProductListPerCustomer(ProductListPerCustomer obj) throws ServerArchipelException {
    }

    public void updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            contractService.updateProductListPerCustomer(trans, obj, updateUnderlyingSDLEndDate, quitMat);
            trans.commit();
        }
        catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return;
    }

    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductListPerCustomer.getFixedRentQuantity(trans, date, customerID, productID, sizeID, finMethodID);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdProductListPerCustomer.getFixedRentQuantity(trans, date, customerID, productID, sizeID, finMethodID, checkAlsoForDate);
        }
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
            // The row is loaded before any checks, because the dependency counts and the later
            // dispenser logic rely on its customer, product and size.
            pdProductListPerCustomer.loadInfo(trans, productListPerCustomer);

            int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(trans, productListPerCustomer);
            if (noOfDependentRec > 0) {
                // Dependent records are checked in a fixed order (product conversions, then kinds
                // 1, 2 and 3), and the first kind that has any blocks the delete with its own
                // message. Every throw here happens before remove(), so a rejected delete leaves
                // the row in place.
                throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgCancelProdConv"), getResourceBundle().getString("msgCannot_delete_"));
            } else {
                noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 1);
                if (noOfDependentRec > 0) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgwearer_inventories"), getResourceBundle().getString("msgCannot_delete_"));
                } else {
                    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 2);
                    if (noOfDependentRec > 0) {
                        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgdelivery_variations"), getResourceBundle().getString("msgCannot_delete_"));
                    } else {
                        noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(trans, productListPerCustomer, 3);
                        // This test is "> 1", not "> 0" like the others, so a single dependent
                        // record of kind 3 is tolerated and the delete goes ahead. Changing it to
                        // "> 0" would block every contract row that has exactly one such record.
                        if (noOfDependentRec > 1) {
                            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgstandard_delivery"), getResourceBundle().getString("msgCannot_delete_"));
                        } else {
                            pdProductListPerCustomer.remove(trans, id);
                            // This check must come after remove() in the same transaction, so it
                            // sees only the other contract rows for this customer and product. It
                            // decides below whether the whole product has left the contract.
                            boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());

                            boolean sizeStar = false;

                            pdCustomer.loadInfo(trans, productListPerCustomer.getCustomer());
                            // customers with a garment dispenser get transactions for sizes and products no longer in their contract
                            if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
                                pdProduct.loadInfo(trans, productListPerCustomer.getProduct());
                                // Garment-dispenser transactions are only written for products
                                // whose type of merchandise is 2; other products are deleted
                                // without them.
                                if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2) {
                                    boolean bExistsSize = false;
                                    pdSizeDefinition.loadInfo(trans, productListPerCustomer.getSizeDefinition());
                                    // A "*" row covers every size of the product. Deleting it
                                    // emits transaction 34 for each real size (all sizes except
                                    // "*") that no other contract row still covers.
                                    if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
                                        sizeStar = true;
                                        ArrayList sizes = pdProductSize.loadAll(trans, productListPerCustomer.getProduct().getID());
                                        // loadAll may return null. In that case no per-size
                                        // transactions are created, and sizeStar still stays true,
                                        // so the single-size branch below is skipped as well.
                                        if (sizes != null) {
                                            Iterator it = sizes.iterator();
                                            ProductSize productSize;

                                            while (it.hasNext()) {
                                                productSize = (ProductSize) it.next();
                                                if (!productSize.getCode().equals("*")) {
                                                    bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productSize.getID());
                                                    if (!bExistsSize) {
                                                        // The legacy size code is sent when present,
                                                        // otherwise the size code.
                                                        contractService.createGDTransaction(trans, 34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), (productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()), null, null, productListPerCustomer.getProduct().getID());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // For a concrete size, transaction 34 is emitted only when no
                                    // other contract row still holds this customer, product and
                                    // size.
                                    if (!sizeStar) {
                                        bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(trans, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID());
                                        if (!bExistsSize) {
                                            contractService.createGDTransaction(trans, 34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), (productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode() : productListPerCustomer.getSizeDefinition().getCode()), null, null, productListPerCustomer.getProduct().getID());
                                        }
                                    }
                                    // Transaction 32 is for the product as a whole. It is emitted
                                    // only when no contract row of any size is left for this
                                    // customer and product after the remove.
                                    if (!bExists) {
                                        contractService.createGDTransaction(trans, 32, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), null, null, null, productListPerCustomer.getProduct().getID());
                                    }
                                }
                            }
                            // The cached container row is dropped only after every database step
                            // has succeeded and just before commit. An exception earlier leaves
                            // the container untouched, while the transaction is rolled back.
                            AppServer.deleteObjectInRemoteDataContainer("productListPerCustDataContainer", id);
                            trans.commit();
                        }

                    }

                }
            }
        }
        catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Any exception is handled and the method returns null, so callers cannot tell "not
            // found" from "failed".
            return contractService.getProductListPerCustomerAndActivePrices(trans, customerID, productID, sizeDefinitionID, finishingMethodID, date, getDummy);
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The boolean and -1 arguments choose the variant of this lookup used for renewal. The
            // residual value scheme and the size definition are then loaded only when a row is
            // found.
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID,
                    finishingMethodID, -1, true, true, false, false);

            if (plpc != null) {
                if (plpc.getResidualValueScheme() != null) {
                    pdResidualValueScheme.loadInfo(trans, plpc.getResidualValueScheme());
                }
                pdSizeDefinition.loadInfo(trans, plpc.getSizeDefinition());
            }
        }
        catch (Exception ex) {
            // On failure this returns null rather than a partly loaded row.
            plpc = null;
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);

        }
        catch (Exception ex) {
            plpc = null;
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProductListPerCustomer plpc = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID);
            if (plpc != null) {
                // The size definition is replaced with the product-specific size for this product
                // and size ID.
                plpc.setSizeDefinition(pdProductSize.getProductSize(trans, productID, sizeDefinitionID));
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return plpc;
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            ProductListPerCustomer plpc = null;
            plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(trans, date, customerID, productID, sizeDefinitionID, finishingMethodID);

            return plpc;
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Errors yield null, the same as a lookup that finds nothing.
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

}
