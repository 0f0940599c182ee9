/*
 * Declares storage for LabelLayout records with a default lookup per int label type and a type
 * lookup per layout ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LabelLayout;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of label layout.
 */
public interface IPDLabelLayout extends IPersistenceDelegate<LabelLayout> {

	LabelLayout getDefaultLabelLayout(Transaction trans, int labelType) throws ServerArchipelException;

	int getLabelLayoutType(Transaction trans, long labelLayoutID) throws ServerArchipelException;
}
