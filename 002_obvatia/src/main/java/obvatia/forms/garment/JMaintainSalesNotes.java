/*
 * Shows sales notes in two tabs, each holding a SalesNotesTable that builds its query by calling
 * getSelectionCriteria with itself. The method uses that table reference to decide which tab's
 * filters to read. The first tab filters on the customer search field and its own stock room
 * combo. The second tab filters only on its own stock room combo. Each filter change repopulates
 * only its own table. setRouteControl stores a route control that both tabs' criteria read, then
 * repopulates both tables. The second tab's table is also reloaded each time that tab is selected.
 */
package obvatia.forms.garment;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The sales notes of the business unit: on the first tab those of the chosen customer and stock
 * room, on the second those of all customers of the stock room chosen there (or of all stock
 * rooms). A sales note is added, changed and shown in SalesNotesTable.WorkOrderDialog
 * (JSalesOrder).
 */
public class JMaintainSalesNotes extends JABSPresentationObject {

	/**
	 * The constructor loads the bundle again if this initializer left it null.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");

	JABSCustomerSearchField srfCustomer;
	public StockRoomComboBox cmbStockRoom;
	public StockRoomComboBox cmbStockRoom_All;
	JTabbedPane tabs;
	SalesNotesTable tableCustomer;
	SalesNotesTable tableAll;

	private RouteControl routeControl;

	public JMaintainSalesNotes() {
		super();
		if (res == null) {
			res = ABSResourceBundle.getBundle("MaintainSalesNotes_Res");
		}
		setLayout(new BorderLayout());

		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// This listener refers to tableCustomer, which is only created further down. It runs on
		// later user events, after the constructor has finished.
		srfCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableCustomer.populate();
			}
		});
		cmbStockRoom = StockRoomComboBox.createComboBox();
		cmbStockRoom.refreshForManagedBU(obvatia.swing.ABSSettings.getCurrentBusinessUnit().getID());
		cmbStockRoom.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// The listener is attached after refreshForManagedBU. Filling the combo therefore cannot
		// reach populate while tableCustomer is still null.
		cmbStockRoom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableCustomer.populate();
			}
		});
		cmbStockRoom_All = StockRoomComboBox.createComboBox();
		cmbStockRoom_All.refreshForManagedBU(obvatia.swing.ABSSettings.getCurrentBusinessUnit().getID());
		cmbStockRoom_All.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbStockRoom_All.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableAll.populate();
			}
		});

		// Both tables get this form as owner. Each passes itself back to getSelectionCriteria,
		// which tells them apart by identity.
		tableCustomer = new SalesNotesTable(this);
		tableAll = new SalesNotesTable(this);

		ABSGridBagPanel customerPanel = new ABSGridBagPanel();
		JLabel lblCustomer = new JLabel(res.getString("colCustomer"));
		lblCustomer.setLabelFor(srfCustomer);
		JLabel lblStockRoom = new JLabel(res.getString("colStockroomName"));
		lblStockRoom.setLabelFor(cmbStockRoom);
		// The last argument 2 equals GridBagConstraints.HORIZONTAL, so labels and fields stretch
		// sideways only. The table uses 1, GridBagConstraints.BOTH, and spans four columns.
		customerPanel.addFilledComponent(lblCustomer, 1, 1, 1, 1, 2);
		customerPanel.addFilledComponent(srfCustomer, 1, 2, 2, 1, 2);
		customerPanel.addFilledComponent(lblStockRoom, 2, 1, 1, 1, 2);
		customerPanel.addFilledComponent(cmbStockRoom, 2, 2, 1, 1, 2);
		customerPanel.addFilledComponent(tableCustomer, 3, 1, 4, 1, 1);

		ABSGridBagPanel allPanel = new ABSGridBagPanel();
		JLabel lblStockRoomAll = new JLabel(res.getString("colStockroomName"));
		lblStockRoomAll.setLabelFor(cmbStockRoom_All);
		allPanel.addFilledComponent(lblStockRoomAll, 1, 1, 1, 1, 2);
		allPanel.addFilledComponent(cmbStockRoom_All, 1, 2, 1, 1, 2);
		allPanel.addFilledComponent(tableAll, 2, 1, 4, 1, 1);

		tabs = new JTabbedPane();
		tabs.add(res.getString("colCustomer"), customerPanel);
		tabs.add(res.getString("titleAllSalesNotes"), allPanel);
		// Only switching to the second tab reloads tableAll. Going back to the first tab keeps the
		// rows it had.
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (getSelectedTab() == 1) {
					tableAll.populate();
				}
			}
		});
		add(tabs, BorderLayout.CENTER);
	}

	/** The customer chosen on the first tab. */
	public Customer getCustomer() {
		return srfCustomer.getSelectedCustomer();
	}

	/** 0: the sales notes of a customer, 1: those of all customers. */
	public int getSelectedTab() {
		return tabs.getSelectedIndex();
	}

	/** The sales notes shown are those of the orders of this route control. */
	public void setRouteControl(RouteControl routeControl) {
		// The route control is stored before the reloads because both tables read it through
		// getSelectionCriteria. Passing null removes the route condition. The first tab then shows
		// nothing unless a customer is chosen.
		this.routeControl = routeControl;
		tableCustomer.populate();
		tableAll.populate();
	}

	/** The conditions of the table of a tab: sales and credit notes of the customer and stock room. */
	SelectionCriteria getSelectionCriteria(SalesNotesTable table) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("justSalesOrCreditNotes", 1, "Y", 9);
		sc.addCondition("fromsalesnote", 1, "Y", 9);
		StockRoom stockRoom;
		// The table is matched by reference. Any table other than tableCustomer gets the second
		// tab's stock room.
		if (table == tableCustomer) {
			Customer customer = getCustomer();
			// With neither a customer nor a route control, null is returned instead of criteria.
			// The second tab always gets criteria.
			if (customer == null && routeControl == null) {
				return null;
			}
			if (customer != null) {
				sc.addCondition("customerLinkId", 1, Long.valueOf(customer.getID()), 9);
			}
			stockRoom = (StockRoom) cmbStockRoom.getSelectedItem();
		} else {
			stockRoom = (StockRoom) cmbStockRoom_All.getSelectedItem();
		}
		// A null stock room, one without a code, or the "<All>" entry adds no stock room
		// condition. Example: choosing "<All>" on the second tab with no route control leaves only
		// the two note-kind conditions.
		if (stockRoom != null && stockRoom.getCode() != null && !stockRoom.getCode().equals("<All>")) {
			sc.addCondition("processingstockroom_id", 1, Long.valueOf(stockRoom.getID()), 9);
		}
		if (routeControl != null) {
			sc.addCondition("routecontrol", 1, Long.valueOf(routeControl.getID()), 9);
		}
		return sc;
	}

	/**
	 * Both tables are destroyed before the form's own destroy.
	 */
	public void actionDestroy() {
		tableCustomer.actionDestroy();
		tableAll.actionDestroy();
		super.actionDestroy();
	}
}
