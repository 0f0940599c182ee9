/*
 * Extends TouchScreenPage persistence with queries by application number, customer and
 * distribution point. They read the highest page number, fetch pages with TSB, load pages for
 * bag-tag soil counting and check existence.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.pwb.TouchScreenPage;
import obvatia.dal.IPersistenceDelegate;

public interface IPDTouchScreenPage extends IPersistenceDelegate<TouchScreenPage> {

	public int getMaxPageNumber(Transaction trans, int app) throws ServerArchipelException;
	/**
	 * Combines a SelectionCriteria with customer ID, two flags and an int mode.
	 */
	public ArrayList getPagesAndTSB(Transaction trans, SelectionCriteria sc, long customerID, boolean excludeSales, boolean allProductsSetting, int mode) throws ServerArchipelException;
	/**
	 * Returns a typed list keyed by customer and distribution point.
	 */
	public ArrayList<TouchScreenPage> getAllForBagTagSoilCount(Transaction trans, long customerID, long distributionPointID) throws ServerArchipelException;
	public boolean existsTouchScreenPageForApplication(Transaction trans, int application_id) throws ServerArchipelException;

}
