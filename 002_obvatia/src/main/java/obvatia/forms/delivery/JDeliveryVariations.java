/*
 * Edits the remarks and remark end dates of one distribution point and shows that point's
 * variations in the grid below. The header fields form a chain: choosing a customer fills the
 * departments, and choosing a department fills the distribution points. The form then makes a
 * point current through setCurrentObject, which loads its remarks and fills the grid. A user edit
 * in a remark or date field sets remarkChanged and the changed state through document listeners,
 * while the mapping flag mutes those listeners whenever the code itself fills the fields. store
 * writes the fields back to the current point and updates it through the customer manager. The
 * EXTENDEDREMARK setting decides which kind of remark field exists, so every read and write
 * branches on isExtendedRemark.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Delivery variations of a distribution point: the customer, department and distribution point are
 * chosen in the header; the remarks for the packing note and the delivery note of the point (each
 * with an end date) are kept with the point, and the grid below holds the point's variations
 * (DeliveryVariationsChildTable). The record shown is the distribution point.
 */
public class JDeliveryVariations extends JABSPresentationObject {

	/**
	 * This field and isExtendedRemark have no initializers, so the values assigned to them in
	 * jbInit are kept.
	 */
	private transient ABSResourceBundle res;

	JABSCustomerSearchField srfCustomer;
	DepartmentComboBox cmbDepartment;
	DistributionPointComboBox cmbDistributionPoint;

	/** EXTENDEDREMARK setting: 0 plain remark fields, else fields that open a remark editor */
	int isExtendedRemark;
	/**
	 * Only one pair of remark fields is created, chosen by isExtendedRemark; the other pair stays
	 * null.
	 */
	JABSStringTextField txtRemarkPack;
	JABSStringTextField txtRemarkDeliv;
	JABSRemarkExternalField efRemarkPack;
	JABSRemarkExternalField efRemarkDeliv;
	JABSDateField txtEndDatePack;
	JABSDateField txtEndDateDeliv;

	DeliveryVariationsChildTable productsTable;

	/** the department last chosen, null after a cancel */
	Department department;

	/**
	 * Passed to the grid when it is built, and again by the setters below.
	 */
	private long processingBuID;
	private long internalBuID;

	/** the form saves only the grid, as part of generating packing notes */
	private boolean fromGeneratePN;

	/** a remark or its end date was changed and is not saved yet */
	private boolean remarkChanged;

	/** the fields are being filled from the record, so their changes are not the user's */
	private boolean mapping;

	public JDeliveryVariations() {
		super();
	}

	public JDeliveryVariations(long processingBuID, long internalBuID) {
		super();
		setProcessingBuID(processingBuID);
		setInternalBuID(internalBuID);
	}

	@Override
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		// Set to 0 before the read, so a failed read leaves the plain remark fields.
		isExtendedRemark = 0;
		try {
			isExtendedRemark = ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDREMARK");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		JLabel lblCustomer = new JLabel(res.getString("Customer"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setNotNull(true);
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Only active customers are offered.
		srfCustomer.setFilterForActive(true);
		lblCustomer.setLabelFor(srfCustomer);
		// Called while the field is being built, so a subclass override applies before the first
		// search.
		buFilter();
		srfCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A choice made in the customer field also clears the grid.
				actionCustomerSelected(true);
			}
		});

		JLabel lblDepartment = new JLabel(res.getString("Department"));
		cmbDepartment = DepartmentComboBox.createComboBox();
		cmbDepartment.setNotNull(true);
		cmbDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDepartment.setLabelFor(cmbDepartment);
		cmbDepartment.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionDepartmentSelected();
			}
		});

		JLabel lblDistributionPoint = new JLabel(res.getString("Distribution_point"));
		cmbDistributionPoint = DistributionPointComboBox.createComboBox();
		cmbDistributionPoint.setNotNull(true);
		cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDistributionPoint.setLabelFor(cmbDistributionPoint);

		JLabel lblRemarkPack = new JLabel(res.getString("lblRemarkPackingNote"));
		JLabel lblRemarkDeliv = new JLabel(res.getString("lblRemarkDeliveryNote"));
		JLabel lblEndDatePack = new JLabel(res.getString("lblEndDate"));
		JLabel lblEndDateDeliv = new JLabel(res.getString("lblEndDate"));
		JComponent remarkPack;
		JComponent remarkDeliv;
		if (isExtendedRemark == 0) {
			txtRemarkPack = new JABSStringTextField();
			txtRemarkPack.setNoOfChars(80);
			txtRemarkDeliv = new JABSStringTextField();
			txtRemarkDeliv.setNoOfChars(80);
			listenToRemark(txtRemarkPack);
			listenToRemark(txtRemarkDeliv);
			remarkPack = txtRemarkPack;
			remarkDeliv = txtRemarkDeliv;
		} else {
			efRemarkPack = new JABSRemarkExternalField(this);
			efRemarkDeliv = new JABSRemarkExternalField(this);
			listenToRemark(efRemarkPack);
			listenToRemark(efRemarkDeliv);
			remarkPack = efRemarkPack;
			remarkDeliv = efRemarkDeliv;
		}
		remarkPack.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		remarkDeliv.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblRemarkPack.setLabelFor(remarkPack);
		lblRemarkDeliv.setLabelFor(remarkDeliv);
		txtEndDatePack = new JABSDateField();
		txtEndDateDeliv = new JABSDateField();
		// Changing an end date counts as a remark change too.
		listenToRemark(txtEndDatePack);
		listenToRemark(txtEndDateDeliv);
		lblEndDatePack.setLabelFor(txtEndDatePack);
		lblEndDateDeliv.setLabelFor(txtEndDateDeliv);

		ABSGridBagPanel header = new ABSGridBagPanel();
		header.addComponent(new JABSFaddingLabel(res.getString("Title")), 0, 0, 4, 1);
		header.addComponent(lblCustomer, 1, 0);
		header.addComponent(srfCustomer, 1, 1);
		header.addComponent(lblDepartment, 2, 0);
		header.addComponent(cmbDepartment, 2, 1);
		header.addComponent(lblDistributionPoint, 3, 0);
		header.addComponent(cmbDistributionPoint, 3, 1);
		header.addComponent(lblRemarkPack, 4, 0);
		header.addComponent(remarkPack, 4, 1);
		header.addComponent(lblEndDatePack, 4, 2);
		header.addComponent(txtEndDatePack, 4, 3);
		header.addComponent(lblRemarkDeliv, 5, 0);
		header.addComponent(remarkDeliv, 5, 1);
		header.addComponent(lblEndDateDeliv, 5, 2);
		header.addComponent(txtEndDateDeliv, 5, 3);

		// The grid receives the business unit IDs held at this moment; later calls to the setters
		// pass new values on.
		productsTable = new DeliveryVariationsChildTable(this, processingBuID, internalBuID, isCalledfromORS());

		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(productsTable, BorderLayout.CENTER);
	}

	/**
	 * A change of the text marks the remarks as changed, unless the fields are being filled from the
	 * record.
	 */
	private void listenToRemark(JTextComponent field) {
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Inserts, removals and attribute changes all count as edits.
				remarkEdited();
			}

			public void removeUpdate(DocumentEvent e) {
				remarkEdited();
			}

			public void changedUpdate(DocumentEvent e) {
				remarkEdited();
			}
		});
	}

	private void listenToRemark(JABSRemarkExternalField field) {
		// Listens on the text component that the remark field edits.
		listenToRemark(field.getEditor());
	}

	private void remarkEdited() {
		// While mapping, changes are ignored. Otherwise a single typed character sets both
		// remarkChanged and the changed state of the screen.
		if (!mapping) {
			remarkChanged = true;
			setSomethingChanged(true);
		}
	}

	/**
	 * Limits the customers to those of the current business unit; a screen may search all of them.
	 */
	protected void buFilter() {
		srfCustomer.setFilterForBusinessUnit(true);
	}

	/**
	 * Fills the departments of the customer chosen. With clearGrid the variations shown are dropped
	 * too, until a distribution point is chosen again.
	 */
	public void actionCustomerSelected(boolean clearGrid) {
		Customer customer = (Customer) srfCustomer.getPersistentObject();
		if (customer != null) {
			// Only the department list is refreshed here; the grid is cleared only when clearGrid
			// is set.
			cmbDepartment.refresh(customer.getID(), true);
		} else {
			// With no customer, the department list is emptied and nothing is selected.
			cmbDepartment.removeAllItems();
			cmbDepartment.setSelectedItem(null);
		}
		if (clearGrid) {
			productsTable.clearTable();
		}
		// The point list then follows whichever department is now selected, and is emptied when
		// none is.
		actionDepartmentSelected();
	}

	/**
	 * Fills the distribution points of the department chosen.
	 */
	public void actionDepartmentSelected() {
		department = (Department) cmbDepartment.getSelectedItem();
		if (department != null) {
			// The point list is rebuilt from the department's ID.
			cmbDistributionPoint.refresh(department.getID(), true);
		} else {
			cmbDistributionPoint.removeAllItems();
			cmbDistributionPoint.setSelectedItem(null);
		}
	}

	/**
	 * Makes the distribution point the one shown: its remarks and its variations (the form sets the
	 * point chosen here and then works on the grid).
	 */
	@Override
	public void setCurrentObject(PersistentObject po) {
		super.setCurrentObject(po);
		// Fields are mapped only when a point is given and the grid already exists. A null point
		// leaves the fields and the grid as they are.
		if (po != null && productsTable != null) {
			mapObjectToScreen(po);
		}
	}

	/**
	 * The distribution point as stored (its remarks and end dates).
	 */
	@Override
	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(id, DistributionPoint.class);
	}

	@Override
	protected void mapObjectToScreen(PersistentObject po) {
		DistributionPoint dp = (DistributionPoint) po;
		mapping = true;
		try {
			setRemarkText(txtRemarkPack, efRemarkPack, dp.getRemarkOnPackingNote());
			setRemarkText(txtRemarkDeliv, efRemarkDeliv, dp.getRemarkOnDeliveryNote());
			setDate(txtEndDatePack, dp.getPackRemarkEndDate());
			setDate(txtEndDateDeliv, dp.getDeliverRemarkEndDate());
		} finally {
			// Reset in finally, so an exception while filling cannot leave later user edits
			// ignored.
			mapping = false;
		}
		// Right after loading, no remark change is pending.
		remarkChanged = false;
		// the variation dialog shows the customer of the point's department: the one chosen on the screen
		if (dp.getDepartment() != null && srfCustomer.getSelectedCustomer() != null) {
			// The department's customer is replaced by the selected customer, and only when both
			// exist.
			dp.getDepartment().setCustomer(srfCustomer.getSelectedCustomer());
		}
		// The parent is set before populate, so new grid rows belong to this point.
		productsTable.setParentObject(dp);
		productsTable.populate(dp.getID());
	}

	private void setRemarkText(JABSStringTextField txt, JABSRemarkExternalField ef, String text) {
		// The branch matches the pair that jbInit created; the other pair is null.
		if (isExtendedRemark == 0) {
			txt.setText(text);
		} else {
			ef.setText(text);
		}
	}

	private static void setDate(JABSDateField field, java.util.Date date) {
		if (date == null) {
			field.setValue(null);
		} else {
			// The field takes a Calendar, so the date is converted; a null date clears the field.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			field.setValue(cal);
		}
	}

	@Override
	protected void mapScreenToObject(PersistentObject po) {
		DistributionPoint dp = (DistributionPoint) po;
		if (isExtendedRemark == 0) {
			dp.setRemarkOnPackingNote(txtRemarkPack.getText());
			dp.setRemarkOnDeliveryNote(txtRemarkDeliv.getText());
		} else {
			dp.setRemarkOnPackingNote(efRemarkPack.getText());
			dp.setRemarkOnDeliveryNote(efRemarkDeliv.getText());
		}
		// The end dates are read back from the fields as SQL dates.
		dp.setPackRemarkEndDate(txtEndDatePack.getSQLDate());
		dp.setDeliverRemarkEndDate(txtEndDateDeliv.getSQLDate());
	}

	/**
	 * Stores the remarks of the distribution point shown.
	 */
	@Override
	public void store() throws Exception {
		DistributionPoint dp = (DistributionPoint) getCurrentObject();
		// Nothing is written without a current point, or for a point whose ID is 0 or less.
		if (dp == null || dp.getID() <= 0) {
			return;
		}
		mapScreenToObject(dp);
		ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(dp);
		// Reset only after the update returns; if the update throws, the change stays pending.
		remarkChanged = false;
	}

	/**
	 * Empty remarks and end dates (no distribution point chosen).
	 */
	public void fillDefaultValues() {
		// The fields are emptied under mapping, so clearing them is not counted as a user edit.
		mapping = true;
		try {
			setRemarkText(txtRemarkPack, efRemarkPack, "");
			setRemarkText(txtRemarkDeliv, efRemarkDeliv, "");
			txtEndDatePack.setValue(null);
			txtEndDateDeliv.setValue(null);
		} finally {
			mapping = false;
		}
		remarkChanged = false;
		// The parent is dropped so the grid is no longer tied to the previous point.
		productsTable.setParentObject(null);
		productsTable.clearTable();
	}

	public boolean isCalledfromORS() {
		// Always false here; jbInit passes the value to the grid.
		return false;
	}

	public boolean isFromGeneratePN() {
		return fromGeneratePN;
	}

	public void setFromGeneratePN(boolean fromGeneratePN) {
		this.fromGeneratePN = fromGeneratePN;
	}

	public boolean isRemarkChanged() {
		return remarkChanged;
	}

	public void setRemarkChanged(boolean remarkChanged) {
		this.remarkChanged = remarkChanged;
	}

	public long getProcessingBuID() {
		return processingBuID;
	}

	public void setProcessingBuID(long processingBuID) {
		this.processingBuID = processingBuID;
		// Before the grid exists, only the field is set, and jbInit builds the grid with it.
		if (productsTable != null) {
			productsTable.setProcessingBuID(processingBuID);
		}
	}

	public long getInternalBuID() {
		return internalBuID;
	}

	public void setInternalBuID(long internalBuID) {
		this.internalBuID = internalBuID;
		// When the grid exists, it receives the new ID at once, just as with processingBuID.
		if (productsTable != null) {
			productsTable.setInternalBuID(internalBuID);
		}
	}
}
