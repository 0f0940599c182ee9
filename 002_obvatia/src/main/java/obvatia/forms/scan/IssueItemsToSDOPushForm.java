/*
 * A modal dialog that collects unique items by ID code and, on OK, sends them in one server call
 * to be booked on a given work order, then loads that work order's lines into the calling lines
 * table. The caller must set the work order with setWorkOrder before OK or cancel, since both use
 * it. Every way of leaving runs actionCancel, which releases the work order and disposes the
 * dialog. PushControls owns the list of scanned items and its table model, and actionOK reads that
 * list directly. The caller fills the header and the earlier lines through redisplayHeaderFields
 * and getIssuedBeforeTable.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItem;
import obvatia.forms.garment.WorkOrderLinesTable;
import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Pushes unique items to a push order (work order type 91) of a stock delivery: the items are
 * scanned one by one and, on OK, booked on the work order (its lines are raised per product,
 * size and grade). The lines issued before show under the header. The work order is held for
 * this workstation while the dialog is open.
 */
public class IssueItemsToSDOPushForm extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * This is the calling screen's lines table, refreshed after a successful OK; when it is null,
	 * no refresh happens.
	 */
	private WorkOrderLinesTable parentTable;
	/**
	 * Must be set through setWorkOrder before OK or cancel, which pass it to the server or read
	 * its ID.
	 */
	private WorkOrder workOrder;

	private JABSRedisplayField txtWorkOrder;
	private JABSRedisplayField txtCustomer;
	private JABSRedisplayField txtStatus;
	private IssuedBeforeTable issuedBeforeTable;
	/** The scan of the items to push. */
	public PushControls controls;
	private JABSButton btnOK;
	private JABSButton btnCancel;

	public IssueItemsToSDOPushForm(Frame owner, WorkOrderLinesTable parentTable) {
		super(owner, true);
		this.parentTable = parentTable;
		setTitle(res.getString("titleIssueItemsToSDOPush"));

		ABSGridBagPanel header = new ABSGridBagPanel();
		txtWorkOrder = new JABSRedisplayField();
		txtWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		header.addComponent(new JLabel(res.getString("lblWorkOrder_Text")), 1, 1);
		header.addComponent(txtWorkOrder, 1, 2);
		header.addComponent(new JLabel(res.getString("lblCustomer_Text")), 2, 1);
		header.addComponent(txtCustomer, 2, 2);
		header.addComponent(new JLabel(res.getString("lblStatus_Text")), 3, 1);
		header.addComponent(txtStatus, 3, 2);

		// Sits above the scan controls in the centre area, at a fixed preferred size of 600 by
		// 180.
		issuedBeforeTable = new IssuedBeforeTable();
		issuedBeforeTable.setPreferredSize(new Dimension(600, 180));
		controls = new PushControls();

		btnOK = new JABSButton(res.getString("btnOK"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		btnCancel = new JABSButton(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		JPanel center = new JPanel(new BorderLayout());
		center.add(issuedBeforeTable, BorderLayout.NORTH);
		center.add(controls, BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Together with the listener below, this sends the close box through actionCancel, so the
		// work order is released that way too.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});
		pack();
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	/**
	 * Holds (release false) or releases (release true) the work order for this workstation.
	 *
	 * @return false when the work order is held elsewhere (the user is told)
	 */
	public boolean updateIssueAtWorkstation(boolean release) {
		try {
			// Cancel and OK both call this with true.
			ProxyAppServer.getInstance().getGarmentMgr().updateIssueAtWorkstation(workOrder, release);
			return true;
		} catch (Exception e) {
			// The error reaches the user in a dialog with the msgError caption; the caller decides
			// from the false result whether to go on.
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
			return false;
		}
	}

	public JABSTablePanel getIssuedBeforeTable() {
		return issuedBeforeTable;
	}

	public void redisplayHeaderFields(WorkOrder wo) {
		txtWorkOrder.setText(String.valueOf(wo.getWorkOrderNumber()));
		if (wo.getCustomer() != null) {
			// The customer shows its number and name; with no customer the field is emptied.
			txtCustomer.setText(wo.getCustomer().getNumber() + "", wo.getCustomer().getName());
		} else {
			txtCustomer.setText("");
		}
		if (wo.getStatus() != null) {
			// The status text in the current language is used when there is one, and the raw
			// status code otherwise; with no status the field keeps its previous text.
			txtStatus.setText(wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null
					? wo.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription()
					: wo.getStatus().getCode());
		}
	}

	public void centerDialog() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the screen size, for example a 600 by 400 dialog on a 1920 by 1080
		// screen lands at 660, 340.
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
	}

	/** Closes without pushing; the work order is released. */
	public void actionCancel() {
		// The release is attempted, and the dialog closes even when it fails; the error is only
		// shown.
		updateIssueAtWorkstation(true);
		setVisible(false);
		dispose();
	}

	/**
	 * Books the items scanned on the work order, shows its lines again in the work order screen
	 * and closes.
	 */
	protected void actionOK() {
		// With no items scanned, nothing is booked and the dialog just cancels.
		if (controls.items.isEmpty()) {
			actionCancel();
			return;
		}
		try {
			ArrayList rows = new ArrayList();
			for (Object o : controls.items) {
				UniqueItem ui = (UniqueItem) o;
				// The grade ID is -1 when the item has no fixed info or no quality grade.
				long gradeID = ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getQualityGrade() != null
						? ui.getUniqueItemFixedInfo().getQualityGrade().getID() : -1;
				// Each row is a long[4] holding item ID, product ID, size ID and grade ID; for
				// example item 12, product 5 and size 3 with no grade give {12, 5, 3, -1}.
				rows.add(new long[] {ui.getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), gradeID});
			}
			// All rows are sent in one call.
			ProxyAppServer.getInstance().getGarmentMgr().pushItemsToWorkOrder(workOrder.getID(), rows);
			// The work order is read again after the push, so the parent table shows the lines as
			// the server now holds them.
			WorkOrder wo = ProxyAppServer.getInstance().getGarmentMgr().getWorkOrder(workOrder.getID());
			if (wo != null && parentTable != null) {
				parentTable.getTableModel().setDataArray(wo.getAllWorkOrderLines());
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
			// On failure the dialog stays open with its scanned items, so the user can retry or
			// cancel.
			return;
		}
		// The success path ends like a cancel, which releases the work order and closes the
		// dialog.
		actionCancel();
	}

	/** The lines of the work order issued before (read only). */
	private static class IssuedBeforeTable extends JABSTablePanel {
		IssuedBeforeTable() {
			// A plain table panel showing the lines of the work order in a
			// WorkOrderLinesTableModel.
			super(false, 0);
		}

		protected IABSTableModel initTableModel() {
			return new WorkOrderLinesTableModel();
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// No data entry dialog is supplied; the table only shows the lines.
			return null;
		}
	}

	/**
	 * The ID code cell and the grid of the items scanned (ID code, product, size); an item is
	 * taken once and must be issuable.
	 */
	public class PushControls extends JPanel {
		private JTextField txtIDCode;
		/**
		 * A raw list of UniqueItem objects; ItemsModel shows it and the outer actionOK reads it,
		 * and only addItem adds to it.
		 */
		private ArrayList items = new ArrayList();
		private ItemsModel itemsModel = new ItemsModel();

		PushControls() {
			super(new BorderLayout());
			ABSGridBagPanel scanPanel = new ABSGridBagPanel();
			txtIDCode = new JTextField();
			txtIDCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtIDCode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The text is trimmed, so spaces around a scanned code do not count.
					addItem(txtIDCode.getText().trim());
				}
			});
			scanPanel.addComponent(new JLabel(res.getString("lblIDCode_Text")), 1, 1);
			scanPanel.addComponent(txtIDCode, 1, 2);
			JScrollPane scroll = new JScrollPane(new JTable(itemsModel));
			scroll.setPreferredSize(new Dimension(600, 200));
			add(scanPanel, BorderLayout.NORTH);
			add(scroll, BorderLayout.CENTER);
		}

		/** The ID code cell gets the focus. */
		public void setFocusOnFistActiveCell() {
			txtIDCode.requestFocusInWindow();
		}

		private void addItem(String idCode) {
			// The field is cleared first, so it is empty for the next scan even when the code is
			// rejected.
			txtIDCode.setText("");
			if (idCode.length() == 0) {
				return;
			}
			// Duplicates are found by primary ID among the items already taken, before any server
			// call is made.
			for (Object o : items) {
				if (idCode.equals(((UniqueItem) o).getPrimaryID())) {
					JOptionPane.showMessageDialog(this, res.getString("msgAlreadyScanned") + " " + idCode,
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			try {
				// A null result means no item was found for the code; an exception is shown and
				// nothing is added.
				UniqueItem ui = ProxyAppServer.getInstance().getScanMgr().getUniqueItemForIssue(idCode);
				if (ui == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgIDCodeNotFound") + " " + idCode,
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				items.add(ui);
				// The whole table is redrawn after each item is added.
				itemsModel.fireTableDataChanged();
			} catch (Exception e) {
				ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
			}
		}

		private class ItemsModel extends AbstractTableModel {
			/**
			 * The keys also serve as column headers through the bundle, and they fix the column
			 * count at three.
			 */
			private final String[] columnKeys = {"lblIDCode_Text", "lblProduct_Text", "lblSize_Text"};

			public int getRowCount() {
				return items.size();
			}

			public int getColumnCount() {
				return columnKeys.length;
			}

			public String getColumnName(int col) {
				return res.getString(columnKeys[col]);
			}

			public Object getValueAt(int row, int col) {
				UniqueItem ui = (UniqueItem) items.get(row);
				switch (col) {
				case 0:
					return ui.getPrimaryID();
				case 1:
					// A missing product or size shows as an empty cell.
					return ui.getProduct() != null ? ui.getProduct().getCode() : null;
				case 2:
					return ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null;
				default:
					return null;
				}
			}
		}
	}
}
