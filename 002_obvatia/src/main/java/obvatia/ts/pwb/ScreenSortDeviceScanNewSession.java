/*
 * Two linked lists drive the creation of a sort session. refreshTable fills the customer list for
 * this workstation. Selecting a customer reloads its batches, and selecting a batch enables
 * Create. createSession asks the server to create the session for that batch, customer and
 * workstation. It returns to the scan screen only when the server reports success; Back returns
 * without creating. The batch list is emptied whenever the customers are reloaded or the customer
 * selection changes, so it only holds batches of the selected customer.
 */
package obvatia.ts.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Starts a new sort session at the sort device: the customers that can be sorted at this workstation, the
 * batches of the customer chosen; the session is made for the batch chosen, after which the scan screen
 * (screen 0) is shown again.
 */
public class ScreenSortDeviceScanNewSession extends JPanel implements IScreenTS {

	/**
	 * Screen number shown by Back and after a successful creation.
	 */
	public static final int SCREEN_SORT_DEVICE_SCAN = 0;

	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");
	private IMainApplicationTS mainAppTS;
	private int screenNumber;
	private DefaultListModel customers = new DefaultListModel();
	private DefaultListModel batches = new DefaultListModel();
	private JList lstCustomers = new JList(customers);
	private JList lstBatches = new JList(batches);
	private ButtonTS btnCreate;

	public ScreenSortDeviceScanNewSession() {
		super(new BorderLayout());
		lstCustomers.setFont(TSSettings.TEXT_FIELD_FONT);
		lstBatches.setFont(TSSettings.TEXT_FIELD_FONT);
		lstCustomers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstBatches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstCustomers.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Customer c = (Customer) value;
				// Customer rows show number and name.
				return super.getListCellRendererComponent(list, c.getNumber() + " " + c.getName(), index, isSelected, cellHasFocus);
			}
		});
		lstBatches.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Batch b = (Batch) value;
				// Batch rows show batch code and batch number.
				return super.getListCellRendererComponent(list, b.getBatchCode() + "  " + b.getBatchNumber(), index,
						isSelected, cellHasFocus);
			}
		});
		lstCustomers.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Batches are reloaded once per finished customer selection, not for each
				// intermediate event.
				if (!e.getValueIsAdjusting()) {
					refreshBatches();
				}
			}
		});
		lstBatches.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Runs on every selection event and keeps Create enabled exactly while a batch is
				// selected.
				btnCreate.setEnabled(lstBatches.getSelectedValue() != null);
			}
		});
		JScrollPane spCustomers = new JScrollPane(lstCustomers);
		spCustomers.setPreferredSize(new Dimension(400, 400));
		JScrollPane spBatches = new JScrollPane(lstBatches);
		spBatches.setPreferredSize(new Dimension(300, 400));
		// GridLayout makes both columns equally wide, so the preferred widths above count only
		// toward the preferred size of the whole panel.
		JPanel lists = new JPanel(new GridLayout(1, 2, 10, 0));
		JPanel pCustomers = new JPanel(new BorderLayout());
		pCustomers.add(new JLabel(res.getString("lblCustomers")), BorderLayout.NORTH);
		pCustomers.add(spCustomers, BorderLayout.CENTER);
		JPanel pBatches = new JPanel(new BorderLayout());
		pBatches.add(new JLabel(res.getString("lblBatches")), BorderLayout.NORTH);
		pBatches.add(spBatches, BorderLayout.CENTER);
		lists.add(pCustomers);
		lists.add(pBatches);
		btnCreate = new ButtonTS();
		btnCreate.setText(res.getString("btnCreateSession"));
		// Stays disabled until the batch selection listener enables it.
		btnCreate.setEnabled(false);
		btnCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createSession();
			}
		});
		ButtonTS btnBack = new ButtonTS();
		btnBack.setText(res.getString("btnBack"));
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainAppTS.showScreen(SCREEN_SORT_DEVICE_SCAN);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnCreate);
		buttons.add(btnBack);
		add(lists, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Loads the customers the criteria select (null: all) that can be sorted at this workstation.
	 */
	public void refreshTable(SelectionCriteria sc) {
		// A null argument becomes empty criteria; otherwise the workstation condition is added to
		// the caller's own object, so reusing it adds the condition again.
		if (sc == null) {
			sc = new SelectionCriteria();
		}
		sc.addCondition("workstation_id", 1, Long.valueOf(ABSSettings.getWorkstationSettings().getID()), 9);
		// Both lists are emptied before loading, so a failed call leaves nothing to choose.
		customers.clear();
		batches.clear();
		try {
			ArrayList list = ProxyAppServer.getInstance().getPWBMgr().getCustomersForNewSortSession(sc);
			if (list != null) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					customers.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	private void refreshBatches() {
		batches.clear();
		Customer customer = (Customer) lstCustomers.getSelectedValue();
		// With no customer selected, for example after the customers were reloaded, the batch list
		// stays empty.
		if (customer == null) {
			return;
		}
		try {
			// Batches are asked for by the customer's ID.
			ArrayList list = ProxyAppServer.getInstance().getPWBMgr().getAllBatchesForSortDeviceScan(customer.getID());
			if (list != null) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					batches.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	private void createSession() {
		Customer customer = (Customer) lstCustomers.getSelectedValue();
		Batch batch = (Batch) lstBatches.getSelectedValue();
		// Both selections are needed; otherwise nothing happens.
		if (customer == null || batch == null) {
			return;
		}
		try {
			boolean created = ProxyAppServer.getInstance().getPWBMgr().createNewSessionForSortDeviceScan(batch.getID(),
					customer, ABSSettings.getWorkstationSettings().getID());
			// A false result shows a warning and stays on this screen, with both selections kept.
			if (!created) {
				OptionPaneTS.showMessageDialog(this, res.getString("msgSessionNotCreated"), res.getString("Warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			// After an exception the screen also stays, so the user can try again.
			return;
		}
		mainAppTS.showScreen(SCREEN_SORT_DEVICE_SCAN);
	}

	public void setTSParent(IMainApplicationTS mainAppTS) {
		this.mainAppTS = mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return mainAppTS;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return res.getString("titleNewSession");
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
	}

	public void setInitialMode() {
		// Only Create is disabled; the lists keep their content until refreshTable is called.
		btnCreate.setEnabled(false);
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void keypadTextEntered(String keypadText) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}
}
