package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the sizes in stock per quality grade. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class SizesInStockPerGradeTableModel extends ABSPOTableModel {
}
