package obvatia.swing;

/**
 * Marks the combo boxes of the library (a JABSComboBox or a field that behaves as one).
 */
public interface IABSComboBox {
}
