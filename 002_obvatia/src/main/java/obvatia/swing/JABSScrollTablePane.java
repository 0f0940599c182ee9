/*
 * Scroll pane that gives its viewport the table's background, so the space below the rows matches
 * the table, and passes every viewport resize to the table's viewportResized.
 */
package obvatia.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

/**
 * Scroll pane of a JABSTable; it tells the table the height of its viewport so that the table can
 * fill the visible part with empty rows.
 */
public class JABSScrollTablePane extends JScrollPane {

	public JABSTable table;

	public JABSScrollTablePane(JABSTable table) {
		super(table);
		this.table = table;
		this.getViewport().setBackground(table.getBackground());
		this.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				JABSScrollTablePane.this.table.viewportResized(e);
			}
		});
	}
}
