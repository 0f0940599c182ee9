package obvatia.swing.table;

/**
 * Marks a cell renderer that sets the colours of its cells itself, so the table does not paint over them.
 */
public interface IABSColourCellRenderer {
}
