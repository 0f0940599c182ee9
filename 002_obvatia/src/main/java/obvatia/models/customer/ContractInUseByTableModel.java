package obvatia.models.customer;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the customers that use a contract. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class ContractInUseByTableModel extends ABSPOTableModel {
}
