/*
 * Declares storage for FlagOptions records, looked up by dialog code either for one dialog at a
 * time or for many dialogs in a single call.
 */
package obvatia.dal.garment;

import java.util.HashMap;

import java.util.List;
import java.util.ArrayList;
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of flag options.
 */
public interface IPDFlagOptions extends IPersistenceDelegate<FlagOptions> {

	ArrayList<FlagOptions> getFlagsForDialog(Transaction trans, String dialogCode) throws ServerArchipelException;

	/**
	 * Returns the FlagOptions grouped in a map with String keys, while the dialogCodes argument
	 * itself is an untyped list.
	 */
	HashMap<String,ArrayList<FlagOptions>> getFlagsForMultipleDialogs(Transaction trans, ArrayList dialogCodes) throws ServerArchipelException;
}
