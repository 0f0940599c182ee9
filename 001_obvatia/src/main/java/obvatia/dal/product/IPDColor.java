/*
 * Declares data access for Color: a combo-box lookup driven by SelectionCriteria and a
 * per-language list for the web, both run in the caller's Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.product.Color;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDColor extends IPersistenceDelegate<Color> {
    /**
     * Returns a typed list of Color, so callers need no casts.
     */
    public ArrayList<Color> getCollectionForCombo(Transaction t,
                                                  SelectionCriteria sc) throws ServerArchipelException;

    /**
     * useForResidential narrows the result to colors used for residential services.
     */
    public ArrayList<Color> getAllColorsForWeb(Transaction t, long languageID,
                                               boolean useForResidential) throws ServerArchipelException;
}
