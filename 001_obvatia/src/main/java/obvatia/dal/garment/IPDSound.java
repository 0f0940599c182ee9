/*
 * Declares Sound persistence: listing by criteria, lookup of one sound by file name, and the flag
 * sounds tied to a dialog name.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Sound;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of sound.
 */
public interface IPDSound extends IPersistenceDelegate<Sound> {

	ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * This overload takes no Transaction; the one below runs inside the caller's.
	 */
	PersistentObject loadSoundForFileName(String fileName) throws ServerArchipelException;

	PersistentObject loadSoundForFileName(Transaction trans, String fileName) throws ServerArchipelException;

	/**
	 * Has the same signature as getAllFlagSoundsForDialog; callers choose between them by name
	 * alone.
	 */
	ArrayList getAllFlagSoundsForDialogOLD(Transaction trans, String dialogName) throws ServerArchipelException;

	ArrayList getAllFlagSoundsForDialog(Transaction trans, String dialogName) throws ServerArchipelException;

}
