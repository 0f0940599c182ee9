package obvatia.swing;

/**
 * Marks a screen whose fields show the field help of their dialog.
 */
public interface IToolTipEnabledForm {
}
