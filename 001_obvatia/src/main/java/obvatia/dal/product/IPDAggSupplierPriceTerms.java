/*
 * Persistence contract for AggSupplierPriceTerms, where terms are addressed by an int level and a
 * parent ID. Besides an existence check and storeAll for a raw list, it picks one terms object for
 * a purchase requisition from quantities and int flags.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAggSupplierPriceTerms extends IPersistenceDelegate<AggSupplierPriceTerms>
{
	boolean existActivePriceTermsForLevelParent(Transaction trans, int level, long parentID) throws ServerArchipelException;


	AggSupplierPriceTerms getPriceTermForPurchaseRequisition(Transaction trans, int priceTermsLevel, long priceTermsParentID, int quantity, int quantityDirectIssue, int prewash, int codeUniquely) throws ServerArchipelException;

	/**
	 * The date is typed only as Object.
	 */
	boolean isVolumePriceDefinedForSupplierProductSize(Transaction transaction, int level, long parentID, Object date) throws ServerArchipelException;

	void storeAll(Transaction trans, long aggSupplierProductID, ArrayList supplierPricingTerms) throws ServerArchipelException;
}
