package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the products on a stock location. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class ProductsInLocationTableModel extends ABSPOTableModel {
}
