/*
 * Declares the weighing-category data access beyond the generic persistence inherited from
 * IPersistenceDelegate, typed to WeighingCategory. It covers criteria lookups, a combo list, a
 * count tied to a tax change, table-field metadata, an EAN uniqueness check, extra loading for a
 * manual invoice and filling an object from a result row. Most methods take the caller's
 * Transaction, and every method reports failure as ServerArchipelException.
 */
package obvatia.dal.product;

import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDWeighingCategory extends IPersistenceDelegate<WeighingCategory>
{
	ArrayList getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	long getNoOfCustGDefTaxChangedForWeighingCategory(Transaction transaction, long weighingCategoryID, long newTaxID) throws ServerArchipelException;

	Object getTableFields(String prefix) throws ServerArchipelException;

	int getTableFieldsCount() throws ServerArchipelException;

	boolean isEANNumberUnique(Transaction trans, long wcID, long eanNumber) throws ServerArchipelException;

	void loadAdditionalInfoForManualInvoice(Transaction trans, WeighingCategory weighingCategory, long plantLanguageID, long customerLanguageID) throws ServerArchipelException;

	void readDataIntoObject(ResultSet rs, WeighingCategory obj, int idx) throws ServerArchipelException;
}
