package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for PlantInvoiceFrequency.
 */
public interface IPDPlantInvoiceFrequency extends IPersistenceDelegate<PlantInvoiceFrequency> {

	ArrayList getInfoForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getInvoiceFrequenciesForBDE(Transaction trans, long plant_ID) throws ServerArchipelException;
}
