/*
 * Builds the employee screen as a panel holding one EmployeeTable, which populate fills as soon as
 * createPresentationObject makes it. The form has no key or editable fields of its own, so the
 * focus and key-field hooks are empty and actionOpen returns false. The table is what gets
 * exported and what follows the form's access level.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * The employee screen of the menu: the employees of a plant in their table (EmployeeTable), where
 * they are added, changed and deleted (EmployeeDialog).
 */
public class EmployeeForm extends JDataEntryPanel {

	private EmployeeTable employeeTable;

	public EmployeeForm(Frame f) {
		this(0, f);
	}

	public EmployeeForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		setTitle(ABSResourceBundle.getBundle("Employee_Res").getString("titleEmployees"));
	}

	/** The table takes the access level of the screen. */
	public void setAccessLevel(int accessLevel) {
		super.setAccessLevel(accessLevel);
		// employeeTable is null until createPresentationObject runs, so an earlier call sets only
		// the form's level.
		if (employeeTable != null) {
			employeeTable.setAccessLevel(accessLevel);
		}
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}

	public JABSTablePanel getTableToExport() {
		// Null before createPresentationObject has built the table.
		return employeeTable;
	}

	public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
		return false;
	}

	protected JABSPresentationObject createPresentationObject() {
		JABSPresentationObject presentation = new JABSPresentationObject();
		presentation.setLayout(new BorderLayout());
		employeeTable = new EmployeeTable(presentation);
		// the plant the box shows on opening is the parent of the list and of the employees added to it
		employeeTable.populate();
		presentation.add(employeeTable, BorderLayout.CENTER);
		return presentation;
	}
}
