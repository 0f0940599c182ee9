package obvatia.dal.product;

import java.util.List;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDSupplierModel extends IPersistenceDelegate<SupplierModel>
{
	boolean dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	List getSupplierModelCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException;

	AggSupplierProductSize hasOrderingTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException;

	boolean hasPriceTermsLinkedToSupplierProducts(Transaction trans, long supplierModelID) throws ServerArchipelException;
}
