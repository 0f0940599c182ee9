/*
 * Declares per-plant invoice line type operations: a sequence lookup, a defined-per-plant check
 * and a bulk store for one plant.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PlantInvoiceLineType.
 */
public interface IPDPlantInvoiceLineType extends IPersistenceDelegate<PlantInvoiceLineType> {

	/**
	 * The result is a boxed Integer, which can hold null; unboxing a null into int throws
	 * NullPointerException.
	 */
	Integer getPlantInvoiceLineTypeSequence(Transaction trans, int invoiceLineTypeID) throws ServerArchipelException;

	boolean isInvoiceLineTypeDefinedPerPlant(Transaction trans, int invoiceLineTypeID) throws ServerArchipelException;

	void storeAll(Transaction trans, long plantID, ArrayList invoiceLineTypes) throws ServerArchipelException;
}
