/*
 * Builds the batch delivery note screen: a header to choose the plant department and whether to
 * group by department or plant type, above three tabbed tables of delivery scans. Any change in
 * the header runs selectionChanged, which gives every table the department ID and refreshes it.
 * The tables ask back getShowByPlantType for the grouping and hasUserInstructions per customer.
 * The second answer is fetched once per customer from the application access manager and cached in
 * userInstructions. The screen works through its tables, so load and mapObjectToScreen are left
 * empty.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * The batch delivery note screen: the outscanned items not yet on a delivery note, per day, per
 * customer and all of them, from which the delivery notes are made.
 */
public class JBatchDeliveryNote extends JABSPresentationObject {

	/** Dialog code of the customer instructions shown on this screen. */
	private static final String DIALOG_CODE = "BatchDeliveryNote";

	private transient ABSResourceBundle res;

	private PlantDepartmentComboBox cmbPlantDepartment;
	/** 0: per plant department, 1: per plant type */
	private ABSRBBtnGroup rbShowBy;

	private JTabbedPane tabs;
	private AllDeliveryScanTable allDeliveryScanTable;
	private DayDeliveryScanTable dayDeliveryScanTable;
	private CustomerDeliveryScanTable customerDeliveryScanTable;

	/** Whether a customer has instructions for this screen, read once per customer. */
	private HashMap<Long, Boolean> userInstructions;

	public JBatchDeliveryNote() {
		this(null);
	}

	public JBatchDeliveryNote(DataEntryFormIC parent) {
		super(parent);
	}

	protected void jbInit() {
		res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
		// The cache is created here and lives as long as the screen, so instructions added on the
		// server later are not seen until the screen is built again.
		userInstructions = new HashMap<Long, Boolean>();

		cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		// the plant departments of the plant; the workstation's (else the plant's first) is the one processed
		cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		if (ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
			// The department is chosen before any listener is attached, so this selection does not
			// trigger a refresh before the tables exist.
			cmbPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
		} else if (cmbPlantDepartment.getItemCount() > 0) {
			cmbPlantDepartment.setSelectedIndex(0);
		}
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		cmbPlantDepartment.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectionChanged();
			}
		});
		rbShowBy = new ShowByRBGroup().createABSRBBtnGroup();
		rbShowBy.setSelectedValue(0);
		rbShowBy.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only changes fired by the group itself refresh the tables; other property
				// changes are ignored.
				if (evt.getSource() == rbShowBy) {
					selectionChanged();
				}
			}
		});

		JLabel lblPlantDepartment = new JLabel(res.getString("lblPlantDepartment_Text"));
		lblPlantDepartment.setLabelFor(cmbPlantDepartment);
		ABSGridBagPanel header = new ABSGridBagPanel();
		header.addComponent(lblPlantDepartment, 1, 1);
		header.addComponent(cmbPlantDepartment, 1, 2);
		header.addComponent(rbShowBy.getRBButton(0), 1, 3);
		header.addComponent(rbShowBy.getRBButton(1), 1, 4);

		// All three tables are created before selectionChanged runs at the end of jbInit, so the
		// first refresh reaches each of them.
		allDeliveryScanTable = new AllDeliveryScanTable(this);
		dayDeliveryScanTable = new DayDeliveryScanTable(this);
		customerDeliveryScanTable = new CustomerDeliveryScanTable(this);
		tabs = new JTabbedPane();
		tabs.add(res.getString("titleAllDeliveryScans"), allDeliveryScanTable);
		tabs.add(res.getString("titleDayDeliveryScans"), dayDeliveryScanTable);
		tabs.add(res.getString("titleCustomerDeliveryScans"), customerDeliveryScanTable);

		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
		// the grids show the delivery scans when the screen opens
		selectionChanged();
	}

	/**
	 * The plant department or the way of showing changed: the tables read their rows again.
	 */
	private void selectionChanged() {
		PlantDepartment pd = (PlantDepartment) cmbPlantDepartment.getSelectedItem();
		// When no department is chosen, -1 is passed to every table.
		long plantDepartmentId = pd == null ? -1 : pd.getID();
		BatchDeliveryNoteAbstractTable[] tables = {allDeliveryScanTable, dayDeliveryScanTable, customerDeliveryScanTable};
		for (BatchDeliveryNoteAbstractTable table : tables) {
			// The null check covers calls that come before the tables are built.
			if (table != null) {
				table.setPlantDepartmentId(plantDepartmentId);
				table.gridRefresh();
			}
		}
	}

	/**
	 * 1 when the delivery scans are shown per plant type, 0 per plant department.
	 */
	public int getShowByPlantType() {
		return rbShowBy.getSelectedValue();
	}

	/**
	 * Whether the customer has instructions for this screen.
	 */
	public boolean hasUserInstructions(long customerID) {
		Boolean has = userInstructions.get(Long.valueOf(customerID));
		// The first call for a customer asks the server; for example, customer 7 is looked up once
		// and later calls read the cached Boolean.
		if (has == null) {
			try {
				HashMap hm = ProxyAppServer.getInstance().getApplicationAccessMgr().getInstructionsPerScreen(customerID, DIALOG_CODE, false);
				has = Boolean.valueOf(hm != null && hm.get(Long.valueOf(customerID)) != null);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				// A failed lookup is reported and cached as false, so that customer is not queried
				// again.
				has = Boolean.FALSE;
			}
			userInstructions.put(Long.valueOf(customerID), has);
		}
		return has.booleanValue();
	}

	protected void mapObjectToScreen(PersistentObject po) {
	}

	public PersistentObject load(long oID) throws Exception {
		return null;
	}

	/**
	 * Per plant department (0) or per plant type (1).
	 */
	private class ShowByRBGroup extends ABSRBBtnGroupModel {

		public ShowByRBGroup() {
			super();
			// The two options map to 0 (per plant department) and 1 (per plant type), which
			// getShowByPlantType passes to the tables.
			optionValues = new int[2];
			optionText = new String[2];
			optionValues[0] = 0;
			optionText[0] = res.getString("rbShowByPlantDepartment");
			optionValues[1] = 1;
			optionText[1] = res.getString("rbShowByPlantType");
		}
	}
}
