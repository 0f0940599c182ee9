package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Base of the table models of the stock quantities per quality grade. JABSTable lets the cells of this model keep the colours their renderers give them.
 */
public abstract class QuantitiesPerGradeTableModel extends ABSPOTableModel {
}
