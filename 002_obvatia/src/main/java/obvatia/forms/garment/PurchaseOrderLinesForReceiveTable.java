/*
 * Lists the lines of the purchase order being received and lets the user hide the fulfilled ones.
 * The parent receive screen pushes the lines in through populate(ArrayList) rather than a query,
 * and reads the chosen line back through getPOL. The toolbar is built in createAddToolPanel, which
 * runs from the superclass constructor, so its fields are set before this class's own initializers
 * run. A button shows work order reservations through the parent. Another sends the order whose
 * number was given by setSelectedPONumber to the storage system; it is enabled from outside and
 * switched off after a successful send.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.models.garment.PurchaseOrderLineTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The lines of the purchase order in receive items from PO (receive in stock tab). The fulfilled
 * lines can be hidden; the toolbar shows the work order reservations of the product of the line
 * selected and sends the order to the storage system (Kardex shuttle).
 */
public class PurchaseOrderLinesForReceiveTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");

	private JReceiveItemsPO parentReceive;
	JCheckBox cbHideFullfilledLines;
	JABSButton btnShowWorkOrderReservations;
	JABSButton btnTransferToStorageSystem;

	/** Number of the purchase order shown, the one sent to the storage system. */
	private long selectedPONumber = -1;

	public PurchaseOrderLinesForReceiveTable(JReceiveItemsPO parent) {
		super(false, 96);
		this.parentReceive = parent;
		setTitle(res.getString("titleProducts"));
	}

	/** Runs from the constructor of the table panel, before the fields of this class are set. */
	protected void createAddToolPanel() {
		// res is still null here, because its initializer runs after the superclass constructor.
		// The three component fields have no initializers, so the values assigned below survive;
		// adding an initializer to them would wipe these components.
		if (res == null) {
			res = ABSResourceBundle.getBundle("ReceiveItemsFromPO_Res");
		}
		addToolPanel = new JPanel();
		cbHideFullfilledLines = new JCheckBox();
		cbHideFullfilledLines.setText(res.getString("cbHideFullfilledLines_Text"));
		cbHideFullfilledLines.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// Each toggle reapplies the filter to the lines already loaded; nothing is fetched
				// again.
				populateTable(cbHideFullfilledLines.isSelected() ? 1 : 0);
			}
		});

		btnShowWorkOrderReservations = new JABSButton(true);
		btnShowWorkOrderReservations.setText(res.getString("btnShowWorkOrderReservations"));
		btnShowWorkOrderReservations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing until a line is selected.
				if (getPOL() != null) {
					parentReceive.actionShowWorkOrderReservations();
				}
			}
		});

		btnTransferToStorageSystem = new JABSButton(true);
		btnTransferToStorageSystem.setText(res.getString("btnTransferToStorageSystem"));
		// Starts disabled. It is enabled through getBtnTransferToStorageSystem and turned off
		// again after a successful transfer.
		btnTransferToStorageSystem.setEnabled(false);
		btnTransferToStorageSystem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionTransferToStorageSystem();
			}
		});

		addToolPanel.add(cbHideFullfilledLines);
		// shown once the settings of the screen are known (populate)
		btnShowWorkOrderReservations.setVisible(false);
		btnTransferToStorageSystem.setVisible(false);
		addToolPanel.add(btnShowWorkOrderReservations);
		addToolPanel.add(btnTransferToStorageSystem);
	}

	protected IABSTableModel initTableModel() {
		return new PurchaseOrderLineTableModel();
	}

	/**
	 * Product, description, size, ordered, ordered for stock, cancelled, received.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Only seven model columns are shown (0, 1, 2, 4, 6, 8 and 9); the model's columns 3, 5
		// and 7 stay hidden.
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 150));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(6, 80));
		tcm.addColumn(new TableColumn(8, 80));
		tcm.addColumn(new TableColumn(9, 80));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// Always null, because rows arrive through populate(ArrayList) and not from selection
		// criteria.
		return null;
	}

	/**
	 * Shows the lines of the purchase order, the first one selected. The work order reservations
	 * button shows with setting SHOWWORESERVEDUPONRECEIPT, the storage system button with the
	 * Kardex shuttle and setting EXPTORECEIVEFROMPO2KARDEX.
	 */
	public void populate(ArrayList data) {
		// Visibility is applied on every populate, since the settings are read from the parent at
		// that point.
		btnShowWorkOrderReservations.setVisible(parentReceive.settingSHOWWORESERVEDUPONRECEIPT == 1);
		btnTransferToStorageSystem.setVisible(parentReceive.hasKardexShuttle && parentReceive.settingExpToReceiveFromPO2Kardex == 1);
		ABSPOActiveChildTableModel poChildTM = (ABSPOActiveChildTableModel) tableModel;
		// The model receives every line, and the hide-fulfilled filter is applied afterwards.
		poChildTM.populate(data);
		populateTable(cbHideFullfilledLines.isSelected() ? 1 : 0);
		// The first row is selected so that getPOL and the reservations button have a line; an
		// empty table keeps no selection.
		if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Shows every line (0) or only the lines still to receive (1).
	 *
	 * @return the lines shown
	 */
	public ArrayList populateTable(int showValue) {
		ABSPOActiveChildTableModel poChildTM = (ABSPOActiveChildTableModel) tableModel;
		// The model is switched between all lines and active lines only. The loop then collects
		// just the rows the model now counts, so the list returned matches what is displayed.
		poChildTM.setShowOnlyActive(showValue == 1);
		ArrayList shown = new ArrayList();
		for (int i = 0; i < poChildTM.getRowCount(); i++) {
			shown.add(poChildTM.getObjectAt(i));
		}
		displayCounter();
		return shown;
	}

	/** The line selected, null when none. */
	public PurchaseOrderLine getPOL() {
		if (table.getSelectedRow() < 0) {
			return null;
		}
		// The view row is converted to a model row, because sorting can put the view in a
		// different order from the model.
		return (PurchaseOrderLine) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRow()));
	}

	public JABSButton getBtnTransferToStorageSystem() {
		return btnTransferToStorageSystem;
	}

	public void setSelectedPONumber(long selectedPONumber) {
		this.selectedPONumber = selectedPONumber;
	}

	/** Sends the purchase order to the storage system; the button stays off afterwards. */
	protected void actionTransferToStorageSystem() {
		if (selectedPONumber < 0) {
			return;
		}
		try {
			long ret = ProxyAppServer.getInstance().getStockRoomMgr().exportKardexShuttle(selectedPONumber);
			// A negative result is treated as a failure. Any other result disables the button, so
			// the same order is not sent twice from this screen.
			if (ret < 0) {
				JOptionPane.showMessageDialog(this, res.getString("msgError"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, res.getString("msgTransferredToStorageSystem"));
				btnTransferToStorageSystem.setEnabled(false);
			}
		} catch (Exception ex) {
			// Exceptions are shown in an error dialog and not rethrown.
			ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
		}
	}
}
