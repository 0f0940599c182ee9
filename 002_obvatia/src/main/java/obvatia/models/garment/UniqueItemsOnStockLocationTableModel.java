package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the unique items on a stock location. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class UniqueItemsOnStockLocationTableModel extends ABSPOTableModel {
}
