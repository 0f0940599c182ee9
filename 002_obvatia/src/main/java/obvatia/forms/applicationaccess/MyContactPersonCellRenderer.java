/*
 * Cell renderer for the contact person column of a contact list. It looks up the whole row in the
 * panel's model, and when that row's contact person is inactive, it draws the text in the inactive
 * colour and sets a tool tip.
 */
package obvatia.forms.applicationaccess;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.bl.customer.ContactPerson;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;

/**
 * Renders the contact person name of a contact; a contact person that is no longer active is
 * shown in the colour given (grey by default) with a tool tip that says so.
 */
public class MyContactPersonCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/** column of the contact person object in the rows of the contact list */
	private static final int CONTACT_PERSON_COLUMN = 7;

	private final JABSTablePanel tablePanel;
	private final Color inactiveColor;
	private final String inactiveText = ABSResourceBundle.getBundle("ContactManager_Res").getString("msgPersonInactive");

	public MyContactPersonCellRenderer(JABSTablePanel tablePanel, Color inactiveColor) {
		this.tablePanel = tablePanel;
		this.inactiveColor = inactiveColor == null ? Color.GRAY : inactiveColor;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The view row is turned into a model row so that sorting or filtering doesn't pick the
		// wrong contact.
		Object rowValues = tablePanel.getTableModel().getObjectAt(tablePanel.getTable().convertViewRowToModelRow(row));
		// A row that isn't a List, or has 7 or fewer entries, yields no person and is drawn as
		// active.
		Object person = rowValues instanceof List && ((List) rowValues).size() > CONTACT_PERSON_COLUMN ? ((List) rowValues).get(CONTACT_PERSON_COLUMN) : null;
		boolean inactive = person instanceof ContactPerson && !((ContactPerson) person).isActive();
		// Selected cells keep the selection colours. Otherwise the foreground is set in both
		// cases, because the same component draws every cell.
		if (!isSelected) {
			comp.setForeground(inactive ? inactiveColor : table.getForeground());
		}
		setToolTipText(inactive ? inactiveText : null);
		return comp;
	}
}
