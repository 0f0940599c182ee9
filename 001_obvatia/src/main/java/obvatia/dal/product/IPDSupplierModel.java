/*
 * Persistence delegate for SupplierModel with two collections driven by SelectionCriteria, one
 * general and one for purchase order lines. It also has two checks for whether ordering or price
 * terms are linked to the model's supplier products. All four use the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDSupplierModel extends IPersistenceDelegate<SupplierModel>
{
	ArrayList<SupplierModel> dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException;

	boolean hasOrderingTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException;

	boolean hasPriceTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException;
}
