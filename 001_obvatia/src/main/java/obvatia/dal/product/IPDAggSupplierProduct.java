/*
 * Declares the data-access operations for AggSupplierProduct, extending IPersistenceDelegate with
 * lookups by supplier, supplier model, laundry product and product size. Each method takes the
 * caller's Transaction as its first argument, so its query runs inside whatever unit of work the
 * caller has open, and each reports failure through ServerArchipelException. The boolean methods
 * answer existence questions about linked rows. The collection methods return either
 * AggSupplierProduct entities or DTOSupplierPerProductSizes rows per product size.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDAggSupplierProduct extends
        IPersistenceDelegate<AggSupplierProduct> {

    public boolean existSupplierProductsForSupplierModel(Transaction t,
                                                         long supplierModelId) throws ServerArchipelException;

    /**
     * The ordering-terms check and the price-terms check below take the same
     * aggregateSupplierProductSizeId but are separate calls, so a caller that needs both answers
     * must make both calls.
     */
    public boolean hasOrderingTermsLinkedToSupplierProductSizes(Transaction t,
                                                                long aggregateSupplierProductSizeId) throws ServerArchipelException;

    /**
     * Variant filtered to a single supplier; the overload below takes a forExternalSuppliers flag instead,
     * so the boolean and long arguments must not be swapped.
     */
    public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(
            Transaction t, long productID, long sizeDefinitionID, Date costPriceDate, boolean checkDate, long supplierId)
            throws ServerArchipelException;


    public boolean hasPriceTermsLinkedToSupplierProductSizes(Transaction t,
                                                             long aggregateSupplierProductSizeId) throws ServerArchipelException;

    /**
     * All three ids are longs in a fixed order: laundry product, aggregate supplier, then the
     * product to exclude. Swapping two of them still compiles.
     */
    public int getAggSuppProdCodeUniquelyPerSuppAndLaundryProd(Transaction t,
                                                               long laundryProductId, long aggregateSupplierId, long excludeAggregateSupplierProductId)
            throws ServerArchipelException;

    /**
     * Filtering is carried entirely by the SelectionCriteria rather than fixed parameters, as in
     * dynamicGetCollection at the end of this interface.
     */
    public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(
            Transaction t, SelectionCriteria condition) throws ServerArchipelException;

    public boolean existsActiveSuppProdWithModificationsForSupplier
            (Transaction t, long supplierId) throws ServerArchipelException;

    /**
     * Same lookup as above without a supplier filter; forExternalSuppliers filters on external
     * suppliers instead.
     */
    public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(
            Transaction t, long productID, long sizeDefinitionID, Date costPriceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException;

    public ArrayList<AggSupplierProduct> dynamicGetCollection(Transaction t,
                                                              SelectionCriteria sc) throws ServerArchipelException;
}
