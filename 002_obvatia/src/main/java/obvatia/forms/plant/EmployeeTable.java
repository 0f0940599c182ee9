/*
 * Shows the employees of one chosen plant in a table panel, with a plant combo box and an "include
 * all plants" box in the header and an "only active" filter next to the add button. Changing the
 * combo or the include box runs checkSelections, and toggling the active filter reloads too; both
 * end in populate, which fetches rows through getCollection. getCollection turns the chosen plant
 * and the checkbox states into a copied SelectionCriteria. The constructor needs res and
 * btnLaunchEmail already built by createHeaderPanel and getButtonsToolBarOthers, or it fails with
 * a NullPointerException.
 */
package obvatia.forms.plant;

import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.forms.EmailHelper;
import obvatia.models.plant.EmployeeTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class EmployeeTable extends JABSTablePanel {
	ABSResourceBundle res;

	private JCheckBox cbOnlyShowActive;
	private JLabel lblPlant;
	private PlantComboBox cmbPlant;
	private JABSCheckBox cmbIncludeAllPlants;
	/**
	 * Captured once, so the active-date filter compares against the date the panel was built, not
	 * the current day.
	 */
	private Calendar c = Calendar.getInstance();
	private Date today = HelperTools.util2SQLDate(c.getTime());
	private Plant plant;
	private JABSButton btnLaunchEmail;

	public EmployeeTable(JABSPresentationObject pParent) {
		super(true, 127);
		setParentPresentationObject((JABSPresentationObjectGeneric) pParent);
		setAccessLevel(pParent.getAccessLevel());
		setTitleVisible(false);
		setTitle(res.getString("titleEmployees"));
		setParentObject(null);
		// Must run after the toolbar and table exist, since it attaches listeners to
		// btnLaunchEmail and the table's selection model.
		addEventsOnComponents();
	}

	protected void refreshToolbar() {
		super.refreshToolbar();
		// Adding is possible only at access level 0 and only once a plant is chosen, because new
		// employees take that plant as parent.
		btnAdd.setEnabled((getAccessLevel() == 0) && (cmbPlant.getSelectedItem() != null));
	}

	public ArrayList getHeaderForPrint() {
		ArrayList header = new ArrayList();
		// Uses the plant last set by checkSelections or createHeaderPanel.
		header.add(new ABSPrintGridHeaderRow(res.getString("Plant"), plant.getCode(), plant.getName()));
		return header;
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, Employee.class);
	}

	public Collection getCollection(SelectionCriteria sc) {
		// A null plant means the combo was cleared in checkSelections; returning null leaves the
		// table unloaded.
		if (plant == null) {
			return null;
		}
		SelectionCriteria employeeSc;
		if (sc == null) {
			employeeSc = new SelectionCriteria();
		} else {
			// Works on a copy so the plant and date conditions added below do not build up in the
			// caller's criteria across reloads.
			employeeSc = (SelectionCriteria) sc.makeCopy();
		}
		long plantID = 0;
		plantID = plant.getID();
		// The placeholder Plant(0L) from createHeaderPanel has ID 0, so with no plant chosen yet
		// nothing is fetched.
		if (plantID <= 0) {
			return null;
		}
		getParentPresentationObject().setCurrentObject(plant);
		setParentObject(plant);
		if (cbOnlyShowActive.isSelected()) {
			// Adds two date conditions against today that keep only employees active on that day.
			employeeSc.addCondition("dateactive", 5, today, 9);
			employeeSc.addCondition("dateinactive", 4, today, 9);
		}
		// Checked uses the "plantOrAllWorkspots" condition and unchecked uses a plain plant_id
		// match; both take the same plant ID.
		if (cmbIncludeAllPlants.isSelected()) {
			employeeSc.addCondition("plantOrAllWorkspots", 1, Long.valueOf(plantID), 9);
		} else {
			employeeSc.addCondition("plant_id", 1, Long.valueOf(plantID), 9);
		}
		try {
			return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(employeeSc, Employee.class);
		} catch (Exception ex) {
			// Errors go to the shared handler and yield null, like the empty cases above.
			ExceptionHandler.handle(ex);
			return null;
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new EmployeeDialog(this, getAccessLevel(), tableModel);
	}

	/**
	 * implementation abstract method
	 *
	 * @see obvatia.swing.JABSTablePanel
	 */
	protected IABSTableModel initTableModel() {
		return new EmployeeTableModel();
	}

	/**
	 * implementation of abstract method
	 *
	 * @see obvatia.swing.JABSTablePanel
	 */
	protected TableColumnModel initTableColumnModel() {
		// create the columns to display
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model columns 0 to 4 in order, with preferred widths 75, 200, 180, 70 and 60 pixels.
		tcm.addColumn(new TableColumn(0, 75));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 180));
		tcm.addColumn(new TableColumn(3, 70));
		tcm.addColumn(new TableColumn(4, 60));
		return tcm;
	}

	/**
	 * creates the panel which will display any additions (if any) to the add
	 * button panel
	 */
	protected void createAddToolPanel() {
		addToolPanel = new JPanel();
		cbOnlyShowActive = new JCheckBox(res.getString("cbOnly_show_active"));
		addToolPanel.add(cbOnlyShowActive);
		// Toggling the filter reloads right away through OnlyActiveItemListener.
		cbOnlyShowActive.addItemListener(new OnlyActiveItemListener());
	}

	/**
	 * creates a panel to add any objects to before the table such as a select
	 * or date entry option.
	 */
	protected void createHeaderPanel() {
		// The bundle is loaded here because the header is built before the constructor body reads
		// res.
		res 					 = ABSResourceBundle.getBundle("Employee_Res");
		headerPanel              = new JPanel(new FlowLayout(FlowLayout.LEFT));

		lblPlant = new JLabel();
		lblPlant.setText(res.getString("lblPlant_Text"));
		cmbPlant = PlantComboBox.createComboBox(false);
		cmbPlant.setNotNull(true);
		cmbPlant.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		cmbPlant.setABSToolTipText(res.getString("cmbPlant_ABSToolTipText"));
		lblPlant.setLabelFor(cmbPlant);

		cmbPlant.addActionListener(new PlantComboActionListener());
		// Starts with no plant chosen, so the fallback below sets the ID-0 placeholder.
		cmbPlant.setSelectedIndex(-1);

		if (cmbPlant.getSelectedItem() == null) {
			plant = new Plant(0L);
		} else {
			plant = (Plant) cmbPlant.getSelectedItem();
		}

		cmbIncludeAllPlants = new JABSCheckBox();
		cmbIncludeAllPlants.setText(res.getString("cmbIncludeAllPlants"));
		cmbIncludeAllPlants.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkSelections();
			}
		});

		headerPanel.add(lblPlant);
		headerPanel.add(cmbPlant);
		headerPanel.add(cmbIncludeAllPlants);
	}

	/**
	 * check the plant
	 */
	private void checkSelections() {
		// Reads the combo again on every change; a null selection empties the table instead of
		// querying.
		plant = (Plant) cmbPlant.getSelectedItem();
		if (plant != null) {
			getParentPresentationObject().setCurrentObject(plant);
			setParentObject(plant);
			// The active filter stays usable only at access level 0.
			cbOnlyShowActive.setEnabled(getAccessLevel() == 0);
			populateEmployeeTable();
		} else {
			tableModel.removeAllRows();
		}
	}

	private void populateEmployeeTable() {
		populate(getCurrentSelectionCriteria());
	}

	@Override
	protected ArrayList<JABSButton> getButtonsToolBarOthers(){
		// Loads the bundle only if createHeaderPanel has not already set res.
		if (res == null){
			res = ABSResourceBundle.getBundle("Employee_Res");
		}

		btnLaunchEmail = new JABSButton(true);
		btnLaunchEmail.setText(res.getString("btnEmail"));
		btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/" + "mailtoolbar.png"));
		btnLaunchEmail.setToolTipText(res.getString("btnEmail"));
		// Starts disabled; onTableItemSelected enables it once a row with an email is selected.
		btnLaunchEmail.setEnabled(false);

		ArrayList<JABSButton> tbList = super.getButtonsToolBarOthers();
		tbList.add(btnLaunchEmail);
		return tbList;
	}

	private void addEventsOnComponents() {
		btnLaunchEmail.addActionListener( ev -> {
				// Runs only while the button is enabled, which onTableItemSelected allows just for
				// a selected employee with an email.
				EmailHelper.launchDefaultMail( ((Employee)getSelectedObject()).getEmail());
		});

		table.getSelectionModel().addListSelectionListener( ev -> onTableItemSelected());
	}

	private void onTableItemSelected() {
		Employee employee = (Employee) getSelectedObject();
		// For example, an employee whose email is "" gives false, because length 0 fails the last
		// test.
		boolean isEmailFilled = ((employee != null) && (employee.getEmail() != null) && (employee.getEmail().length() > 0));
		btnLaunchEmail.setEnabled(isEmailFilled);
	}

	/**
	 * reloads the employees when a plant is chosen
	 */
	private class PlantComboActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkSelections();
		}
	}

	/**
	 * reloads the employees when the "only active" filter changes
	 */
	private class OnlyActiveItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Same plant check as checkSelections, without touching the parent object.
			if (cmbPlant.getSelectedItem() != null) {
				populateEmployeeTable();
			} else {
				tableModel.removeAllRows();
			}
		}
	}

}
