/*
 * Edits the load limits of one machine compartment in a table inside the compartment screen; each
 * row pairs a lower weight with a colour. Rows arrive through populate and are added or changed in
 * a dialog showing JMachineCompartmentLimit. Deletes happen only in memory, and the deleted limit
 * is also taken out of the parent compartment through its screen. The colour column is painted in
 * the row's own colour.
 */
package obvatia.forms.product;

import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The load limits of a machine compartment (tab of the compartment screen): from which weight the
 * load shows in which colour. The rows are the compartment's own list, saved with it.
 */
public class MachineCompartmentLimitTable extends JABSTablePanel {

	/**
	 * The constructor loads the bundle again if this initializer left it null, because it reads
	 * the title from it.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

	private JMachineCompartment parentCompartment;

	public MachineCompartmentLimitTable(JMachineCompartment parent) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Machine_Res");
		}
		this.parentCompartment = parent;
		setTitle(res.getString("tabLoadLimits"));
		// Makes the compartment screen the parent; actionsBeforeDelete reads its current object as
		// the MachineCompartment.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		// A delete stays in memory; no database record is removed here.
		setDelFromDatabase(false);
	}

	/** Shows the limits of the compartment. */
	public void populate(ArrayList rows) {
		// A null list shows as an empty table. The counter and buttons are refreshed to match the
		// new row count.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
	}

	/** The deleted limit leaves the compartment's list too. */
	protected boolean actionsBeforeDelete(Object obj) throws Exception {
		// The compartment's list is only touched when it exists; returning true lets the delete go
		// on either way.
		if (((MachineCompartment) getParentObject()).getAllMachineCompartmentLimit() != null) {
			parentCompartment.removeCompartmentLimit((MachineCompartmentLimit) obj);
		}
		return true;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new MachineCompartmentLimitDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new MachineCompartmentLimitTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 100));
		return tcm;
	}

	/** The colour column shows the colour itself. */
	protected void configureTable() {
		table.setCellRenderer(1, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The cell value is the colour as a hex string and becomes the background; a limit
				// with no colour shows white.
				c.setBackground(value == null ? Color.WHITE : ABSUtil.getColorFromHexaValue((String) value));
				return c;
			}
		});
	}

	/** Adds, changes and shows a load limit. */
	private class MachineCompartmentLimitDialog extends JDataEntryDialog {

		MachineCompartmentLimitDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(650, 220);
			setTitleForm(res.getString("tabLoadLimits"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JMachineCompartmentLimit();
		}

		/** The window's screen asks the compartment's screen (its parent) for its mode. */
		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
			// With no table panel, null is passed as the parent screen.
			return actionOpen(recordMode, tablePanel, tablePanel == null ? null : tablePanel.getParentPresentationObjectGeneric());
		}
	}

	/** Rows: lower weight limit and colour. */
	static class MachineCompartmentLimitTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return res.getString(column == 0 ? "lblFromWeight" : "lblColor");
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			MachineCompartmentLimit l = (MachineCompartmentLimit) getObjectAt(row);
			if (l == null) {
				return null;
			}
			// Column 0 boxes the lower weight as an Integer to match getColumnClass. Column 1
			// returns the colour string that the renderer paints.
			return column == 0 ? (Object) Integer.valueOf(l.getLowerWeightLimit()) : l.getColor();
		}
	}
}
