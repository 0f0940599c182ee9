/*
 * Lets the user pick which of a table's data-model columns are shown. jbInit builds one check box
 * per column, ticked when that very TableColumn object is in the table's column model. OK rewrites
 * the column model from the ticks, and Cancel resets the ticks to what the grid shows. The window
 * is modeless and closes with dispose, so the same instance can be shown again; its columns and
 * checkBoxes arrays stay index-aligned throughout.
 */
package obvatia.swing;

import obvatia.swing.button.JABSButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Window in which the user chooses the columns a table panel shows: one check box per column of
 * the table's model; OK shows the checked columns (those already shown keep their place, the others
 * come after them). With reloadRows the panel reads its rows again afterwards, for grids whose rows
 * are read with the columns shown. formClassName names the screen whose grid it is.
 */
public class JABSGridSettingsNew extends JDialog {

	private JABSTablePanel tablePanel;
	private boolean reloadRows;
	private String gridView;

	private TableColumn[] columns;
	private JCheckBox[] checkBoxes;

	public JABSGridSettingsNew(JABSTablePanel tablePanel, String title, String formClassName, boolean reloadRows, String gridView) {
		super(SwingUtilities.getWindowAncestor(tablePanel));
		this.tablePanel = tablePanel;
		this.reloadRows = reloadRows;
		this.gridView = gridView;
		this.setTitle(gridView == null ? title : title + " - " + gridView);
		this.setModalityType(ModalityType.MODELESS);
		this.jbInit();
		this.pack();
		// no taller than the screen (the list of columns scrolls, widened by its scroll bar), so OK and Cancel stay on it
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		if (this.getHeight() > screen.height) {
			this.setSize(this.getWidth() + new JScrollPane().getVerticalScrollBar().getPreferredSize().width, screen.height);
		}
		this.setLocationRelativeTo(tablePanel);
	}

	private void jbInit() {
		JABSTable table = this.tablePanel.getTable();
		this.columns = table.getDataModelColumns();
		// A table without data-model columns gives empty arrays, so the window shows no boxes and
		// OK only returns.
		if (this.columns == null) {
			this.columns = new TableColumn[0];
		}
		TableColumnModel tcm = table.getColumnModel();
		JPanel boxes = new JPanel(new GridLayout(0, 1));
		this.checkBoxes = new JCheckBox[this.columns.length];
		for (int i = 0; i < this.columns.length; i++) {
			TableColumn tc = this.columns[i];
			Object header = tc.getHeaderValue();
			// The box text is the header value, or the model's column name when the column has no
			// header.
			String text = header != null ? header.toString() : table.getModel().getColumnName(tc.getModelIndex());
			this.checkBoxes[i] = new JCheckBox(text, isShown(tcm, tc));
			boxes.add(this.checkBoxes[i]);
		}
		JABSButton btnOk = new JABSButton(false, "btnOK", null);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSGridSettingsNew.this.actionOk();
			}
		});
		JABSButton btnCancel = new JABSButton(false, "btn_Cancel", null);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// the window is kept for the next Show columns: its boxes show the grid's columns again
				TableColumnModel tcm = JABSGridSettingsNew.this.tablePanel.getTable().getColumnModel();
				for (int i = 0; i < JABSGridSettingsNew.this.columns.length; i++) {
					JABSGridSettingsNew.this.checkBoxes[i].setSelected(isShown(tcm, JABSGridSettingsNew.this.columns[i]));
				}
				JABSGridSettingsNew.this.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		this.getContentPane().setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(boxes);
		// Each wheel notch or arrow click scrolls 16 pixels instead of the default unit step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Compares by identity, so a column counts as shown only when the column model holds this same
	 * TableColumn object, not an equal one.
	 */
	private static boolean isShown(TableColumnModel tcm, TableColumn tc) {
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			if (tcm.getColumn(i) == tc) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the checked columns and hides the others; at least one column stays shown.
	 */
	private void actionOk() {
		TableColumnModel tcm = this.tablePanel.getTable().getColumnModel();
		ArrayList shown = new ArrayList();
		for (int i = 0; i < this.columns.length; i++) {
			if (this.checkBoxes[i].isSelected()) {
				shown.add(this.columns[i]);
			}
		}
		// Returns before any change and without dispose, so the window stays open for another
		// choice.
		if (shown.isEmpty()) {
			return;
		}
		// Columns are removed from the last index down, so each removal does not shift the indices
		// still to be visited.
		for (int i = tcm.getColumnCount() - 1; i >= 0; i--) {
			TableColumn tc = tcm.getColumn(i);
			if (!shown.contains(tc)) {
				tcm.removeColumn(tc);
			}
		}
		// Columns not yet shown are appended in the order of the data-model columns, and those
		// already shown keep their positions. For example, with the view showing B then A, ticking
		// A and C removes B, keeps A and appends C, giving A, C.
		for (int i = 0; i < shown.size(); i++) {
			TableColumn tc = (TableColumn) shown.get(i);
			if (!isShown(tcm, tc)) {
				tcm.addColumn(tc);
			}
		}
		// The grid view is set on the panel before the reload, and the reload happens only when
		// the window was created with reloadRows true.
		this.tablePanel.setCurrentGridView(this.gridView);
		if (this.reloadRows) {
			this.tablePanel.actionRefreshGrid();
		}
		this.dispose();
	}
}
