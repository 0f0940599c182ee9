/*
 * Data-entry form for one wearer function, with fields built in jbInit. mapObjectToScreen copies a
 * loaded or new WearerFunction into the fields, and mapScreenToObject copies the fields back,
 * adding the customer of the opening table when the object has none. load, create and store go
 * through the server's garment manager. create writes the new ID back into the current object.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerFunction;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * One wearer function of a customer: code, description, the code for the garment dispensers,
 * the maximum dispense credit, the special minimum and maximum grades, the label layouts of code
 * and name, the EAN number, the wearer budgets and whether (and how) its wearers may order via
 * the web.
 */
public class JWearerFunction extends JABSPresentationObject {

	transient ABSResourceBundle res;

	JABSStringTextField txtCode;
	JABSStringTextField txtDescription;
	JABSStringTextField txtExportGDCode;
	JABSNumberTextField txtDispenseCredit;
	QualityGradeComboBox cmbMinGrade;
	QualityGradeComboBox cmbMaxGrade;
	LabelLayoutComboBox cmbCodeLabelLayout;
	LabelLayoutComboBox cmbNameLabelLayout;
	JABSNumberTextField txtEANNumber;
	JABSRealTextField txtAnnualBudget;
	JABSRealTextField txtInitialBudget;
	JABSOptionsComboBox cmbAllowOrderingViaWeb;

	protected void jbInit() {
		// The bundle must be loaded first, because the option texts of the web-ordering box below
		// are read from it while the fields are built.
		res = ABSResourceBundle.getBundle("WearerFunction_Res");
		txtCode = new JABSStringTextField();
		txtCode.setNoOfChars(10);
		txtCode.setNotNull(true);
		txtCode.setUppercase(true);
		txtDescription = new JABSStringTextField();
		txtDescription.setNoOfChars(40);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtExportGDCode = new JABSStringTextField();
		txtExportGDCode.setNoOfChars(10);
		txtDispenseCredit = new JABSNumberTextField();
		txtDispenseCredit.setPositive(true);
		cmbMinGrade = QualityGradeComboBox.createComboBox();
		cmbMaxGrade = QualityGradeComboBox.createComboBox();
		cmbCodeLabelLayout = LabelLayoutComboBox.createComboBox();
		cmbNameLabelLayout = LabelLayoutComboBox.createComboBox();
		txtEANNumber = new JABSNumberTextField();
		txtEANNumber.setPositive(true);
		txtAnnualBudget = new JABSRealTextField();
		txtInitialBudget = new JABSRealTextField();
		// Anonymous subclass whose initializer sets the option values and their texts in the same
		// order. Value 0 shows lblNotAllowed, 1 lblAllowed and 2 lblAllowedButApproval.
		cmbAllowOrderingViaWeb = new ABSRBBtnGroupModel() {
			{
				optionValues = new int[] {0, 1, 2};
				optionText = new String[] {res.getString("lblNotAllowed"), res.getString("lblAllowed"),
						res.getString("lblAllowedButApproval")};
			}
		}.createComboBox(false);

		ABSGridBagPanel p = new ABSGridBagPanel();
		// Each addRow call returns the next row number, so the rows appear in call order, code
		// first and web ordering last.
		int line = 1;
		line = addRow(p, line, "lblCode", txtCode);
		line = addRow(p, line, "lblDescription", txtDescription);
		line = addRow(p, line, "lblExportGDCode", txtExportGDCode);
		line = addRow(p, line, "lblMax_Dispense_Credit", txtDispenseCredit);
		line = addRow(p, line, "lblSpecial_Min_Grade", cmbMinGrade);
		line = addRow(p, line, "lblSpecial_Max_Grade", cmbMaxGrade);
		line = addRow(p, line, "lblCodeLabelLayout_Code", cmbCodeLabelLayout);
		line = addRow(p, line, "lblNameLabelLayout_Code", cmbNameLabelLayout);
		line = addRow(p, line, "lblEANNumber", txtEANNumber);
		line = addRow(p, line, "lblAnnualWearerBudget", txtAnnualBudget);
		line = addRow(p, line, "lblInitialWearerBudget", txtInitialBudget);
		line = addRow(p, line, "lblAllowOrderingViaWeb", cmbAllowOrderingViaWeb);
		setLayout(new BorderLayout());
		add(p, BorderLayout.NORTH);
	}

	/**
	 * Puts a resource-keyed label and its field on one grid row and links them with setLabelFor,
	 * so the label is the field's accessible name. Returns line + 1.
	 */
	private int addRow(ABSGridBagPanel p, int line, String key, java.awt.Component field) {
		JLabel label = new JLabel(res.getString(key));
		label.setLabelFor(field);
		p.addFilledComponent(label, line, 1, 1, 1, 2);
		p.addFilledComponent(field, line, 2, 2, 1, 2);
		return line + 1;
	}

	public void setFocusOnFirstField() {
		txtCode.requestFocus();
	}

	public PersistentObject load(long id) throws Exception {
		// The server returns the wearer function by its ID.
		return ProxyAppServer.getInstance().getGarmentMgr().getWearerFunctionInventoryAndPrice(id);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		WearerFunction wf = (WearerFunction) po;
		// With no object (a new record) a blank WearerFunction is created and made current. Later
		// mapScreenToObject and create then work on that same object.
		if (wf == null) {
			wf = new WearerFunction();
			setCurrentObject(wf);
		}
		txtCode.setText(wf.getCode());
		// The code can be edited only in modes 1 and 4; in every other mode it is shown read-only.
		txtCode.setEnabled(getMode() == 1 || getMode() == 4);
		txtDescription.setText(wf.getDescription());
		txtExportGDCode.setText(wf.getExportGDCode());
		txtDispenseCredit.setValue(wf.getDefaultDispenseCredit());
		cmbMinGrade.setSelectedItem(wf.getSpecialMinimumGrade());
		cmbMaxGrade.setSelectedItem(wf.getSpecialMaximumGrade());
		cmbCodeLabelLayout.setSelectedItem(wf.getCodeLabelLayout());
		cmbNameLabelLayout.setSelectedItem(wf.getNameLabelLayout());
		txtEANNumber.setValue(wf.getEANNumber());
		txtAnnualBudget.setValue(wf.getAnnualWearerBudget());
		txtInitialBudget.setValue(wf.getInitialWearerBudget());
		// The web-ordering value selects its option by value (0, 1 or 2), not by position in the
		// list.
		cmbAllowOrderingViaWeb.setSelectedOption(wf.getAllowOrderingViaWeb());
	}

	/**
	 * Copies every field into the object handed in. It does not make the object current; the
	 * caller passes the object to fill.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		WearerFunction wf = (WearerFunction) po;
		wf.setCode(txtCode.getText());
		wf.setDescription(txtDescription.getText());
		wf.setExportGDCode(txtExportGDCode.getText());
		wf.setDefaultDispenseCredit((int) txtDispenseCredit.getValue());
		wf.setSpecialMinimumGrade((QualityGrade) cmbMinGrade.getSelectedItem());
		wf.setSpecialMaximumGrade((QualityGrade) cmbMaxGrade.getSelectedItem());
		wf.setCodeLabelLayout((LabelLayout) cmbCodeLabelLayout.getSelectedItem());
		wf.setNameLabelLayout((LabelLayout) cmbNameLabelLayout.getSelectedItem());
		wf.setEANNumber(txtEANNumber.getValue());
		wf.setAnnualWearerBudget(txtAnnualBudget.getValue());
		wf.setInitialWearerBudget(txtInitialBudget.getValue());
		wf.setAllowOrderingViaWeb(cmbAllowOrderingViaWeb.getSelectedOption());
		// An existing customer is never replaced. Only a function without one takes the table's
		// customer, which may be null.
		if (wf.getCustomer() == null) {
			wf.setCustomer(getTableCustomer());
		}
	}

	/** The customer of the wearer function table the dialog was opened from. */
	private Customer getTableCustomer() {
		// Returns the customer only when the parent form is a JDataEntryDialog whose table panel
		// is a WearerFunctionTable; otherwise it returns null.
		if (getParentDataEntryForm() instanceof JDataEntryDialog
				&& ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel() instanceof WearerFunctionTable) {
			return ((WearerFunctionTable) ((JDataEntryDialog) getParentDataEntryForm()).getTablePanel()).customer;
		}
		return null;
	}

	public void create() throws Exception {
		WearerFunction wf = (WearerFunction) getCurrentObject();
		// The ID the server creates is stored in the object, so a later store updates that record
		// instead of creating another.
		wf.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(wf));
	}

	public void store() throws Exception {
		ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(getCurrentObject());
	}
}
