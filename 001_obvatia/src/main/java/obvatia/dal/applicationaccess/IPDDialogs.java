/*
 * Persistence contract for dialogs. It offers license-filtered collections, for all plants or for
 * one, and predefined reports. It also offers combo box lists for desktop and web dialogs and
 * lookups between a dialog's ID, its code and the dialog itself. Most calls take the caller's
 * Transaction.
 */
package obvatia.dal.applicationaccess;

import java.util.HashMap;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDDialogs extends IPersistenceDelegate<Dialogs> {

	public ArrayList getCollectionLicensed(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCollectionLicensedForPlant(Transaction trans, SelectionCriteria sc, long plantID) throws ServerArchipelException;

	/**
	 * The overload without a Transaction. Both forms take a raw list of dialog IDs to deactivate.
	 */
	public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException;

	public void setDialogsToInactive(Transaction trans, ArrayList idList) throws ServerArchipelException;

	public ArrayList getAllDialogsPredefinedReport(Transaction trans) throws ServerArchipelException;

	public ArrayList getAllPredefinedReportForDialog(Transaction trans, long dialogID) throws ServerArchipelException;

	public long getDialogID(Transaction trans, String code) throws ServerArchipelException;

	public String getDescriptionType(Transaction trans) throws ServerArchipelException;

	public ArrayList<Dialogs> getDialogsForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getWebDialogsForComboBox(Transaction trans, int type) throws ServerArchipelException;

	public ArrayList getAllWebDialogsForComboBox(Transaction trans) throws ServerArchipelException;

	public Dialogs getDialogForCode(Transaction trans, String code) throws ServerArchipelException;

	public String getDialogCode(Transaction trans, long dialogID) throws ServerArchipelException;

	/**
	 * The one call here that takes no Transaction and declares no ServerArchipelException; it
	 * works only on the given Dialogs object.
	 */
	public void loadInfoFromLicense(Dialogs dialog);

	/**
	 * Returns, for one system user and dialog code, a map from String keys to Integer values.
	 */
	public HashMap<String, Integer> getFormControls(Transaction trans, long sysUserID, String dialogCode) throws ServerArchipelException;

}
