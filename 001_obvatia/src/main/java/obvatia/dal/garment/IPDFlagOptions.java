package obvatia.dal.garment;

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

	void getFlagsForDialog(Transaction trans, String string1) throws ServerArchipelException;

	void getFlagsForMultipleDialogs(Transaction trans, ArrayList dialogCodes) throws ServerArchipelException;
}
