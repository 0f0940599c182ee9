/*
 * Screen that filters work orders by status check boxes, plant department and stock room, and
 * shows them on five tabs. Each tab is a WorkOrdersStatusControlTable whose model carries its tab
 * number. The Refresh button and every tab change call populateSelectedTable, which passes the
 * current filter values to the table of the tab shown. The customer tab also reloads when a
 * customer is picked in its own search field. actionDestroy releases all five tables.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.models.garment.WorkOrderStatusControlTableModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The work order status control: the work orders of the business unit in the statuses ticked,
 * of the plant department and stock room chosen, on five tabs (all garments, the garments of a
 * customer, the picking pool, the stock deliveries and the stock replenishments), each a
 * WorkOrdersStatusControlTable. Refresh reloads the table of the tab shown.
 */
public class JWorkOrderStatusControl extends JABSPresentationObject {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");

	/**
	 * New, In progress and In progress with priority start ticked; Completed and Cancelled start
	 * unticked.
	 */
	public JABSCheckBox cbStatusNew;
	public JABSCheckBox cbStatusInProgress;
	public JABSCheckBox cbStatusInProgressWithPriority;
	public JABSCheckBox cbStatusCompleted;
	public JABSCheckBox cbStatusCancelled;
	public PlantDepartmentComboBox cmbPlantDepartment;
	public StockRoomComboBox cmbStockroom;
	public JTabbedPane tabs;

	public WorkOrdersStatusControlTable allGarmTable;
	public WorkOrdersStatusControlTable customerGarmTable;
	public WorkOrdersStatusControlTable poolTable;
	public WorkOrdersStatusControlTable stockDeliveryTable;
	public WorkOrdersStatusControlTable stockReplenishmentTable;

	/**
	 * openModeDlg is for the work-order dialogs and openModeForm for the screen itself. The
	 * screen's access level is set from openModeForm before the screen is built.
	 */
	private int openModeDlg;
	private int openModeForm;

	public JWorkOrderStatusControl() {
		this(0, 0);
	}

	/**
	 * @param openModeDlg the access level of the work order dialogs (0 full, 1 read only)
	 * @param openModeForm the access level of the screen
	 */
	public JWorkOrderStatusControl(int openModeDlg, int openModeForm) {
		super();
		this.openModeDlg = openModeDlg;
		this.openModeForm = openModeForm;
		setAccessLevel(openModeForm);
		buildScreen();
	}

	private void buildScreen() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		}
		setLayout(new BorderLayout());
		cbStatusNew = new JABSCheckBox();
		cbStatusNew.setText(res.getString("msgStatus1"));
		cbStatusNew.setSelected(true);
		cbStatusInProgress = new JABSCheckBox();
		cbStatusInProgress.setText(res.getString("msgStatus2"));
		cbStatusInProgress.setSelected(true);
		cbStatusInProgressWithPriority = new JABSCheckBox();
		cbStatusInProgressWithPriority.setText(res.getString("msgStatus3"));
		cbStatusInProgressWithPriority.setSelected(true);
		cbStatusCompleted = new JABSCheckBox();
		cbStatusCompleted.setText(res.getString("msgStatus4"));
		cbStatusCancelled = new JABSCheckBox();
		cbStatusCancelled.setText(res.getString("msgStatus5"));

		cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		// Building the screen needs a current business unit that has a plant. The departments
		// listed are those of that plant, and the stock rooms are those the business unit manages.
		cmbPlantDepartment.refreshForPlant(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), true);
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbStockroom = StockRoomComboBox.createComboBox();
		cmbStockroom.refreshForManagedBU(ABSSettings.getCurrentBusinessUnit().getID());
		cmbStockroom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		JABSButton btnRefresh = new JABSButton();
		btnRefresh.setText(res.getString("btnRefresh"));
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				populateSelectedTable();
			}
		});

		ABSGridBagPanel selection = new ABSGridBagPanel();
		JLabel lblStatus = new JLabel(res.getString("lblStatus_Text"));
		selection.addFilledComponent(lblStatus, 1, 1, 1, 1, 2);
		selection.addFilledComponent(cbStatusNew, 1, 2, 1, 1, 2);
		selection.addFilledComponent(cbStatusInProgress, 1, 3, 1, 1, 2);
		selection.addFilledComponent(cbStatusInProgressWithPriority, 1, 4, 1, 1, 2);
		selection.addFilledComponent(cbStatusCompleted, 1, 5, 1, 1, 2);
		selection.addFilledComponent(cbStatusCancelled, 1, 6, 1, 1, 2);
		JLabel lblPlantDepartment = new JLabel(res.getString("colPlantDeptCode"));
		lblPlantDepartment.setLabelFor(cmbPlantDepartment);
		selection.addFilledComponent(lblPlantDepartment, 2, 1, 1, 1, 2);
		selection.addFilledComponent(cmbPlantDepartment, 2, 2, 2, 1, 2);
		JLabel lblStockroom = new JLabel(res.getString("colStockroomName"));
		lblStockroom.setLabelFor(cmbStockroom);
		selection.addFilledComponent(lblStockroom, 2, 4, 1, 1, 2);
		selection.addFilledComponent(cmbStockroom, 2, 5, 1, 1, 2);
		selection.addFilledComponent(btnRefresh, 2, 6, 1, 1, 2);
		add(selection, BorderLayout.NORTH);

		// Tab numbers 2 to 6 follow the tab order below. Only the customer tab is built with the
		// customer flag and only the stock-delivery tab with the stock-delivery flag.
		allGarmTable = createTable(2, false, false, res.getString("tabGarments"));
		customerGarmTable = createTable(3, true, false, res.getString("tabCustomerGarments"));
		// the customer table selects on the customer chosen in its search field
		customerGarmTable.srfCustomer = new JABSCustomerSearchField();
		customerGarmTable.srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		customerGarmTable.srfCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Picking a customer shows the customer tab and loads it.
				populateCustomerTable();
			}
		});
		JLabel lblCustomer = new JLabel(res.getString("colCustomer"));
		lblCustomer.setLabelFor(customerGarmTable.srfCustomer);
		selection.addFilledComponent(lblCustomer, 3, 1, 1, 1, 2);
		selection.addFilledComponent(customerGarmTable.srfCustomer, 3, 2, 3, 1, 2);
		poolTable = createTable(4, false, false, res.getString("tabPoolGarments"));
		stockDeliveryTable = createTable(5, false, true, res.getString("tabStockDelivery"));
		stockReplenishmentTable = createTable(6, false, false, res.getString("tabStockReplenishment"));

		tabs = new JTabbedPane();
		tabs.add(res.getString("tabGarments"), allGarmTable);
		tabs.add(res.getString("tabCustomerGarments"), customerGarmTable);
		tabs.add(res.getString("tabPoolGarments"), poolTable);
		tabs.add(res.getString("tabStockDelivery"), stockDeliveryTable);
		tabs.add(res.getString("tabStockReplenishment"), stockReplenishmentTable);
		// The listener is added after all five tabs exist, so adding the tabs does not trigger a
		// load; later tab switches do.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				populateSelectedTable();
			}
		});
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * A tab's table; its model carries the tab number that the table's rules (pick lists, picking
	 * flags, columns) and the server's per-tab SQL read: 2 all garments, 3 the customer's garments,
	 * 4 the picking pool, 5 the stock deliveries, 6 the stock replenishments.
	 */
	private WorkOrdersStatusControlTable createTable(final int tabNo, boolean custTable, boolean stockDelTable, String title) {
		return new WorkOrdersStatusControlTable(this, custTable, stockDelTable, title) {
			protected IABSTableModel initTableModel() {
				return new WorkOrderStatusControlTableModel(tabNo);
			}
		};
	}

	/** Opened from the customer switchboard (dashboard) instead of the menu. */
	protected boolean isOpenFromSwitchboard() {
		// Always false here; whether a subclass overrides it cannot be seen from this screen.
		return false;
	}

	public int getOpenModeDlg() {
		return openModeDlg;
	}

	public int getOpenModeForm() {
		return openModeForm;
	}

	/** Shows the tab of the customer's work orders and loads it. */
	public void populateCustomerTable() {
		// Selecting the tab also fires the tab listener when a different tab was shown before.
		tabs.setSelectedComponent(customerGarmTable);
		populateTable(customerGarmTable);
	}

	/** The customer whose work orders the customer tab shows. */
	public void setCustomer(Customer customer) {
		// Only the search field is set; the customer tab is not reloaded until
		// populateCustomerTable or a refresh runs.
		customerGarmTable.srfCustomer.setPersistentObject(customer);
	}

	/** Reloads the table of the tab shown. */
	public void populateSelectedTable() {
		// Every tab holds a WorkOrdersStatusControlTable, so the cast holds; with no tab selected
		// the null is passed on and ignored.
		populateTable((WorkOrdersStatusControlTable) tabs.getSelectedComponent());
	}

	/**
	 * Reads the five status boxes, the department and the stock room each time it is called. It
	 * passes three flags, each true only for its own tab: customer, pool and stock replenishment.
	 * It also passes the table's own data option.
	 */
	private void populateTable(WorkOrdersStatusControlTable table) {
		// A null table does nothing.
		if (table == null) {
			return;
		}
		table.populate(cbStatusNew.isSelected(), cbStatusInProgress.isSelected(), cbStatusInProgressWithPriority.isSelected(),
				cbStatusCompleted.isSelected(), cbStatusCancelled.isSelected(), (PlantDepartment) cmbPlantDepartment.getSelectedItem(),
				(StockRoom) cmbStockroom.getSelectedItem(), table == customerGarmTable, table == poolTable,
				table.getRetrieveDataOption(), -1, table == stockReplenishmentTable);
	}

	public void actionDestroy() {
		// Each of the five tables is released before the screen itself.
		allGarmTable.actionDestroy();
		customerGarmTable.actionDestroy();
		poolTable.actionDestroy();
		stockDeliveryTable.actionDestroy();
		stockReplenishmentTable.actionDestroy();
		super.actionDestroy();
	}
}
