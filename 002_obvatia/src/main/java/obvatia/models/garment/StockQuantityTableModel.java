package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the stock quantities of the stock rooms. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class StockQuantityTableModel extends ABSPOTableModel {
}
