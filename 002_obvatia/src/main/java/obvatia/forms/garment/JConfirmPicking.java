/*
 * Confirms the items picked from stock for one pick list. setCurrentObject, or mapObjectToScreen,
 * fills the header and reloads the stock locations of the lines into a single-selection table, and
 * refreshButtons then enables the controls only for an open pick list. Scanning in
 * AssignIDCodesPanel calls confirmSelectedLocation for the row selected, which checks the
 * quantity, sends it to the server, reloads the rows and keeps the selection.
 * actionCompletePicking sends one line to processCompletePicking and reloads the whole pick list.
 * Both paths repopulate the parent table, and actionDestroy closes the COM ports and drops that
 * reference.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.forms.scan.AssignIDCodesPanel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Confirms the items picked from stock for a pick list: the stock locations of its lines are
 * listed (line, location, product, size, grade, to pick, picked); for the location selected
 * the ID code scanned (or the quantity, for items not coded uniquely) is confirmed through
 * StockRoomMgr.processConfirmPicking. Complete picking confirms what is still open of all
 * lines (StockRoomMgr.processCompletePicking). The parent table is reloaded after each
 * confirmation.
 */
public class JConfirmPicking extends JABSPresentationObject {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

	/** Opened as the presentation object of a dialog of a table. */
	public boolean isSubdialog = false;

	/** The panel in which the ID code (or quantity) of a picked item is scanned. */
	public AssignIDCodesPanel panelAssignIDCode;

	JABSRedisplayField txtPickListNumber;
	JABSRedisplayField txtStatus;
	JABSRedisplayField txtStockroom;
	JPickList.PickListLocationsTableModel linesModel;
	JTable linesTable;
	JABSButton btnCompletePicking;

	private JABSTablePanel parentDataTable;
	private PickList pickList;

	public JConfirmPicking() {
		super();
		buildScreen();
	}

	private void buildScreen() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("PickListStatusControl_Res");
		}
		setLayout(new BorderLayout());
		ABSGridBagPanel header = new ABSGridBagPanel();
		txtPickListNumber = field(header, 1, "colPickListNumber");
		txtStatus = field(header, 2, "colStatus");
		txtStockroom = field(header, 3, "colStockroom");
		add(header, BorderLayout.NORTH);

		linesModel = new JPickList.PickListLocationsTableModel();
		linesTable = new JTable(linesModel);
		// Single selection guarantees that getSelectedLocation works with exactly one row.
		linesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		linesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Buttons are refreshed only once the selection has stopped adjusting.
				if (!e.getValueIsAdjusting()) {
					refreshButtons();
				}
			}
		});
		add(new JScrollPane(linesTable), BorderLayout.CENTER);

		// The panel's assign step is delegated to confirmSelectedLocation, and its true or false
		// result goes back to the panel.
		panelAssignIDCode = new AssignIDCodesPanel(true) {
			protected boolean processAssign() {
				return confirmSelectedLocation(getIDCode(), getQuantity());
			}
		};
		btnCompletePicking = new JABSButton();
		btnCompletePicking.setText(res.getString("btnCompletePicking"));
		btnCompletePicking.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCompletePicking();
			}
		});
		JPanel south = new JPanel(new BorderLayout());
		south.add(panelAssignIDCode, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnCompletePicking);
		south.add(buttons, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		// No pick list is set yet, so both controls start disabled.
		refreshButtons();
	}

	/**
	 * Puts the label in column 1 and the field in column 2 of the given row.
	 */
	private JABSRedisplayField field(ABSGridBagPanel p, int line, String key) {
		JLabel label = new JLabel(res.getString(key));
		JABSRedisplayField f = new JABSRedisplayField();
		f.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		label.setLabelFor(f);
		p.addFilledComponent(label, line, 1, 1, 1, 2);
		p.addFilledComponent(f, line, 2, 1, 1, 2);
		return f;
	}

	/** The table reloaded after a confirmation. */
	public void setParentDataTable(JABSTablePanel parentDataTable) {
		this.parentDataTable = parentDataTable;
	}

	public JABSTablePanel getParentDataTable() {
		return parentDataTable;
	}

	public JPanel getCOMDevicesPanel() {
		return panelAssignIDCode.getCOMDevicesPanel();
	}

	public void showCOMDevicesPanel(boolean visible) {
		panelAssignIDCode.showCOMDevicesPanel(visible);
	}

	public PersistentObject load(long id) throws Exception {
		return JPickList.loadPickList(id);
	}

	/** The dialog of the table only sets the pick list; it is shown at once. */
	public void setCurrentObject(PersistentObject po) {
		// The check compares references, so lines are reloaded from the server only when a
		// different object is set, not when the same one is set again.
		boolean other = po != getCurrentObject();
		super.setCurrentObject(po);
		if (other) {
			mapObjectToScreen(po);
		}
	}

	protected void mapObjectToScreen(PersistentObject po) {
		pickList = (PickList) po;
		// A null pick list clears the header and the table.
		if (pickList == null) {
			txtPickListNumber.setText("");
			txtStatus.setText("");
			txtStockroom.setText("");
			linesModel.populate(new ArrayList());
			refreshButtons();
			return;
		}
		txtPickListNumber.setText(String.valueOf(pickList.getPicklistNumber()));
		txtStatus.setText(pickList.getStatus() == null ? "" : (pickList.getStatus().getDescription() != null ? pickList.getStatus()
				.getDescription() : pickList.getStatus().getCode()));
		txtStockroom.setText(pickList.getProcessingStockroom() == null ? "" : (pickList.getProcessingStockroom().getName() != null
				? pickList.getProcessingStockroom().getName() : pickList.getProcessingStockroom().getCode()));
		reloadLines();
	}

	private void reloadLines() {
		try {
			// The second argument is true when the pick list has an area code.
			ArrayList lines = ProxyAppServer.getInstance().getStockRoomMgr().getPickListLinesItemsFromStock(pickList.getID(),
					pickList.getAreaCode() != null);
			linesModel.populate(lines != null ? lines : new ArrayList());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			linesModel.populate(new ArrayList());
		}
		refreshButtons();
	}

	private PickListLineLocation getSelectedLocation() {
		int row = linesTable.getSelectedRow();
		if (row < 0) {
			return null;
		}
		// The view row is converted to the model row, so the right location is taken even when the
		// table is sorted.
		return (PickListLineLocation) linesModel.getObjectAt(linesTable.convertRowIndexToModel(row));
	}

	private void refreshButtons() {
		// Only status codes "10" and "20" count as open. Both controls also need access level 0.
		boolean open = pickList != null && pickList.getStatus() != null
				&& ("10".equals(pickList.getStatus().getCode()) || "20".equals(pickList.getStatus().getCode()));
		btnCompletePicking.setEnabled(open && getAccessLevel() == 0);
		if (panelAssignIDCode != null) {
			panelAssignIDCode.setEnabled(open && getSelectedLocation() != null && getAccessLevel() == 0);
		}
	}

	/**
	 * Confirms the ID code (or the quantity) picked at the location selected; false (the panel
	 * shows an error) when nothing is selected, more is confirmed than is still to pick or the
	 * server refuses it.
	 */
	boolean confirmSelectedLocation(String idCode, int quantity) {
		PickListLineLocation plll = getSelectedLocation();
		if (pickList == null || plll == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectLine"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A non-empty ID code counts as one item and the quantity is ignored. For example, with 3
		// picked of 5, a quantity of 3 is refused (3 + 3 > 5) while 2 is accepted. Zero or a
		// negative quantity is always refused.
		boolean coded = idCode != null && idCode.length() > 0;
		int qty = coded ? 1 : quantity;
		if (qty <= 0 || plll.getQtyPicked() + qty > plll.getQtyToPick()) {
			JOptionPane.showMessageDialog(this, res.getString("msgQtyTooHigh"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// An empty string is sent as the ID code when items are confirmed by quantity.
			ProxyAppServer.getInstance().getStockRoomMgr().processConfirmPicking(false, coded ? idCode : "", qty, pickList.getID(),
					plll.getPickListLine().getID(), plll.getID());
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError"), this);
			return false;
		}
		// Remembers the view row so the same position is selected again after the reload, when the
		// table still has that many rows.
		int selected = linesTable.getSelectedRow();
		reloadLines();
		if (selected >= 0 && selected < linesTable.getRowCount()) {
			linesTable.getSelectionModel().setSelectionInterval(selected, selected);
		}
		refreshParentTable();
		return true;
	}

	/** Confirms what is still open of every line of the pick list. */
	public void actionCompletePicking() {
		if (pickList == null) {
			return;
		}
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
				res.getString("msgAre_you_sure_you_want_to_Complete_this_picklist"), res.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}
		try {
			// the server marks the line given confirmed completely, confirms the pick list and
			// then what is still open of every line: the line selected, else the first
			PickListLineLocation plll = getSelectedLocation();
			// With nothing selected, the first row in model order is used.
			if (plll == null && linesModel.getRowCount() > 0) {
				plll = (PickListLineLocation) linesModel.getObjectAt(0);
			}
			if (plll == null || plll.getPickListLine() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgSelectLine"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Sends that location's quantity picked so far.
			ProxyAppServer.getInstance().getStockRoomMgr().processCompletePicking(pickList.getID(), plll.getPickListLine().getID(),
					plll.getQtyPicked(), false);
			// super.setCurrentObject followed by an explicit mapObjectToScreen maps the reloaded
			// pick list exactly once.
			PickList reloaded = JPickList.loadPickList(pickList.getID());
			if (reloaded != null) {
				super.setCurrentObject(reloaded);
				mapObjectToScreen(reloaded);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError"), this);
		}
		// Reached after success and after a server error, but not after a cancel or when no line
		// is found.
		refreshParentTable();
	}

	private void refreshParentTable() {
		if (parentDataTable != null) {
			parentDataTable.populate();
		}
	}

	public void actionDestroy() {
		if (panelAssignIDCode != null) {
			// The COM ports are closed and the parent table reference is dropped before the
			// inherited destroy runs.
			panelAssignIDCode.closeCOMPorts();
		}
		parentDataTable = null;
		super.actionDestroy();
	}
}
