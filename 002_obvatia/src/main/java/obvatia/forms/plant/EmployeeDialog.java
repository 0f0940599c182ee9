/*
 * Edits a single Employee in a data-entry dialog opened from an EmployeeTable. JEmployee lays out
 * the fields, copies an employee to them (mapObjectToScreen) and back (mapScreenToObject), checks
 * them (validateObject), and loads, creates, updates or deletes through the plant manager. The
 * table supplies the parent Plant: a new employee takes it on, and it bounds the duplicate-number
 * check. The current object is never left null; a blank Employee takes its place.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows an employee of the plant of the employee list: number, name, e-mail,
 * function, PDA number, the pin code for approving purchase orders and the dates the employee is
 * active. Number and name must be filled.
 */
public class EmployeeDialog extends JDataEntryDialog {

	/**
	 * Transient, so the constructor loads the bundle again when it is null.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Employee_Res");

	/**
	 * Source of the parent plant used by mapScreenToObject and validateObject.
	 */
	private EmployeeTable employeeTable;

	public EmployeeDialog(EmployeeTable employeeTable, int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		this.employeeTable = employeeTable;
		if (res == null) {
			res = ABSResourceBundle.getBundle("Employee_Res");
		}
		setSize(650, 360);
		setTitleForm(res.getString("titleEmployees"));
	}

	protected JABSPresentationObject createPresentationObject() {
		return new JEmployee(this);
	}

	/** The fields of one employee. */
	class JEmployee extends JABSPresentationObject {

		private transient ABSResourceBundle resEmp;
		private JABSNumberTextField txtEmployeeNumber;
		private JABSStringTextField txtName;
		private JABSStringTextField txtEmail;
		private JABSNumberTextField txtEmployeeFunction;
		private JABSNumberTextField txtPDANumber;
		private JABSPasswordField txtPoApprovalPincode;
		private JABSDateField dfDateActive;
		private JABSDateField dfDateInactive;

		/**
		 * Starts with a blank Employee so the fields always have an object to map to.
		 */
		JEmployee(EmployeeDialog dialog) {
			super(dialog);
			setCurrentObject(new Employee());
		}

		/** Runs from the base constructor, before the field initializers of this class. */
		protected void jbInit() {
			resEmp = ABSResourceBundle.getBundle("Employee_Res");
			txtEmployeeNumber = new JABSNumberTextField(10);
			txtEmployeeNumber.setNotNull(true);
			txtName = new JABSStringTextField(60);
			txtName.setNotNull(true);
			txtEmail = new JABSStringTextField(80);
			txtEmployeeFunction = new JABSNumberTextField(3);
			txtPDANumber = new JABSNumberTextField(6);
			txtPoApprovalPincode = new JABSPasswordField();
			dfDateActive = new JABSDateField();
			dfDateActive.setNotNull(true);
			dfDateInactive = new JABSDateField();
			dfDateInactive.setEndDateField();
			txtEmployeeNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtName.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtEmail.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtEmployeeFunction.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtPDANumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtPoApprovalPincode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

			ABSGridBagPanel panel = new ABSGridBagPanel();
			// Each label sits in column 1 and its field in column 2 of the same row; row++ on the
			// field line moves to the next row, and the last pair leaves it unchanged.
			int row = 1;
			panel.addComponent(new JLabel(resEmp.getString("colEmployeeNumber")), row, 1);
			panel.addComponent(txtEmployeeNumber, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colName")), row, 1);
			panel.addComponent(txtName, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colEmail")), row, 1);
			panel.addComponent(txtEmail, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colEmployeeFunction")), row, 1);
			panel.addComponent(txtEmployeeFunction, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colPDANumber")), row, 1);
			panel.addComponent(txtPDANumber, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("lblPoApprovalPincode")), row, 1);
			panel.addComponent(txtPoApprovalPincode, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colDateActive")), row, 1);
			panel.addComponent(dfDateActive, row++, 2);
			panel.addComponent(new JLabel(resEmp.getString("colDateInactive")), row, 1);
			panel.addComponent(dfDateInactive, row, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			Employee e = (Employee) po;
			// A null object is replaced by a new blank Employee that becomes current, so the
			// fields are cleared and a later save has an object to fill.
			if (e == null) {
				e = new Employee();
				setCurrentObject(e);
			}
			txtEmployeeNumber.setValue(e.getEmployeeNumber());
			txtName.setText(e.getName());
			txtEmail.setText(e.getEmail());
			// No function shows as 0, the same value mapScreenToObject turns back into null.
			txtEmployeeFunction.setValue(e.getEmployeeFunction() == null ? 0 : e.getEmployeeFunction().getID());
			txtPDANumber.setValue(e.getPDANumber());
			txtPoApprovalPincode.setText(e.getPoApprovalPincode());
			dfDateActive.setDate(e.getDateActive());
			dfDateInactive.setDate(e.getDateInactive());
		}

		/** A new employee belongs to the plant of the list. */
		protected void mapScreenToObject(PersistentObject po) {
			Employee e = (Employee) po;
			// Only an employee without a plant, i.e. one not yet given one, gets the list's plant;
			// a stored employee keeps its own.
			if (e.getPlant() == null) {
				e.setPlant((Plant) employeeTable.getParentObject());
			}
			e.setEmployeeNumber(txtEmployeeNumber.getValue());
			e.setName(txtName.getText());
			e.setEmail(txtEmail.getText());
			// 0 means no function; any other number becomes an EmployeeFunction with that ID, e.g.
			// 5 gives new EmployeeFunction(5).
			e.setEmployeeFunction(txtEmployeeFunction.getValue() == 0 ? null : new EmployeeFunction(txtEmployeeFunction.getValue()));
			e.setPDANumber((int) txtPDANumber.getValue());
			// The typed characters become a String; an empty char array becomes an empty string.
			e.setPoApprovalPincode(new String(txtPoApprovalPincode.getPassword()));
			e.setDateActive(dfDateActive.getSQLDate());
			e.setDateInactive(dfDateInactive.getSQLDate());
		}

		/** Number, name and date active must be filled; the number must not be used by another employee of the plant. */
		protected boolean validateObject() {
			// The base check comes first, and the rules below apply only when it passes.
			if (!super.validateObject()) {
				return false;
			}
			// A number of 0 or below, or a name that is null or only spaces, stops the save with a
			// warning; e.g. number 0, or name "  ", fails here.
			if (txtEmployeeNumber.getValue() <= 0 || txtName.getText() == null || txtName.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, resEmp.getString("msgNumberAndNameMandatory"), resEmp.getString("titleEmployees"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			try {
				Plant plant = (Plant) employeeTable.getParentObject();
				Employee current = (Employee) getCurrentObject();
				// The server is asked only when a plant is known and the employee is new (ID 0 or
				// less) or its number was changed; e.g. editing employee 42 and keeping 42 skips
				// the query, changing it to 43 runs it.
				if (plant != null && (current.getID() <= 0 || current.getEmployeeNumber() != txtEmployeeNumber.getValue())
						&& ProxyAppServer.getInstance().getOrsMgr().existsEmployeeForNumberAndPlant(txtEmployeeNumber.getValue(), plant.getID(), false)) {
					JOptionPane.showMessageDialog(this, resEmp.getString("msgNumberExists"), resEmp.getString("titleEmployees"),
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
			} catch (Exception ex) {
				// A failed query blocks the save, since uniqueness could not be checked.
				obvatia.util.ExceptionHandler.handle(ex);
				return false;
			}
			return true;
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getPlantMgr().genericLoad(id, Employee.class);
		}

		public void create() throws Exception {
			// The ID returned by genericCreate is written back on the current object, so a later
			// validateObject treats it as an existing employee.
			Employee e = (Employee) getCurrentObject();
			e.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(e));
		}

		public void store() throws Exception {
			ProxyAppServer.getInstance().getPlantMgr().genericUpdate(getCurrentObject());
		}

		public void remove() throws Exception {
			// Deletes by ID and class; the current object itself is left unchanged.
			ProxyAppServer.getInstance().getPlantMgr().genericDelete(getCurrentObject().getID(), Employee.class);
		}
	}
}
