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

	long getNoOfCustGDefTaxChangedForWeighingCategory(Transaction transaction, long id, long id2) throws ServerArchipelException;

	Object getTableFields(String string) throws ServerArchipelException;

	int getTableFieldsCount() throws ServerArchipelException;

	boolean isEANNumberUnique(Transaction trans, long wcID, long eanNumber) throws ServerArchipelException;

	void loadAdditionalInfoForManualInvoice(Transaction trans, WeighingCategory weighingCategory, long plantLanguageID, long customerLanguageID) throws ServerArchipelException;

	void readDataIntoObject(ResultSet rs, WeighingCategory weighingCategory, int number) throws ServerArchipelException;
}
