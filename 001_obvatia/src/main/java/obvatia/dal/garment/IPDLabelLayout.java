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

	LabelLayout getDefaultLabelLayout(Transaction trans, int int1) throws ServerArchipelException;

	int getLabelLayoutType(Transaction trans, long iD) throws ServerArchipelException;
}
