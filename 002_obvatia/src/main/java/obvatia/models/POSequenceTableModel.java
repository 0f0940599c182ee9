package obvatia.models;

import obvatia.swing.table.ABSPOChildTableModel;

/**
 * Base of the child table models whose rows have a sequence (IPOSequence): the options chosen in
 * JABSAvailableOptions get their sequence numbers in the order chosen.
 */
public abstract class POSequenceTableModel extends ABSPOChildTableModel {
}
