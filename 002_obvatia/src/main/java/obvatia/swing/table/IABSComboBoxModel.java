package obvatia.swing.table;

import javax.swing.ComboBoxModel;

/**
 * A table model that also serves a combo box (its rows are the combo box items).
 */
public interface IABSComboBoxModel extends IABSTableModel, ComboBoxModel {
}
