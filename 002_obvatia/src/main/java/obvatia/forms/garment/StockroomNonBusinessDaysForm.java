/*
 * Dialog that lists, adds, changes and removes the non-business days of one stock room for the
 * year chosen in a spinner, then stores all changes in one server call. Edits only touch the table
 * model and mark each object with a flag ('I' new, 'U' changed, 'D' removed); removed stored days
 * are kept aside in a list because they leave the model. Save collects the flagged objects, sends
 * them together and reloads the year, which resets the pending list and the changed flag. Changing
 * the year or closing asks to save first when there are changes. The constructor builds the
 * screen, loads and shows the modal dialog, so it returns only after the dialog has closed.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.garment.StockRoom;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * The non-business days of a stock room for one year (StockRoomMgr
 * getStockroomNonBusinessDaysCollection): day, close status, days moved and the day moved to.
 * Days are added, changed and removed on the screen and stored together with Save
 * (storeAllNonBusinessDaysForStockroom, by their flags). The dialog opens at once.
 */
public class StockroomNonBusinessDaysForm extends JDialog {

	/**
	 * Looked up once here; the constructor repeats the lookup if this yields null.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockroomNonBusinessDays_Res");

	private final StockRoom stockRoom;
	private final int accessLevel;
	private final JSpinner spYear;
	private final DaysModel model = new DaysModel();
	private final JTable table = new JTable(model);
	/** Stored days removed on the screen, written with Save. */
	private ArrayList removed = new ArrayList();
	/**
	 * Set by add, modify and delete and cleared by load; save and the save prompts act only while
	 * it is set.
	 */
	private boolean changed;

	public StockroomNonBusinessDaysForm(int accessLevel, StockRoom stockRoom) {
		super((Frame) null, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockroomNonBusinessDays_Res");
		}
		this.stockRoom = stockRoom;
		// A stock room that is null or has no ID above 0 is not stored yet, so its access level is
		// forced to 1 and every editing button stays disabled, since only level 0 is writable.
		boolean saved = stockRoom != null && stockRoom.getID() > 0;
		this.accessLevel = saved ? accessLevel : 1;
		setTitle(res.getString("titleNonBusinessDays") + (stockRoom == null ? "" : " - " + stockRoom.getCode()
				+ (stockRoom.getName() != null ? " " + stockRoom.getName() : "")));

		// The spinner starts at the current year and allows 1900 to 2999 in steps of 1.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		spYear = new JSpinner(new SpinnerNumberModel(year, 1900, 2999, 1));
		// The "#" pattern shows the year as plain digits, without a grouping separator.
		spYear.setEditor(new JSpinner.NumberEditor(spYear, "#"));
		// Every spinner change goes through actionYearChanged, which may save and then reloads the
		// days of the new year.
		spYear.addChangeListener(e -> actionYearChanged());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(res.getString("lblYear")));
		top.add(spYear);
		if (!saved) {
			top.add(new JLabel(res.getString("msgSaveStockroomFirst")));
		}

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JButton btnAdd = new JButton(res.getString("btnAdd"));
		btnAdd.addActionListener(e -> actionAdd());
		JButton btnModify = new JButton(res.getString("btnModify"));
		btnModify.addActionListener(e -> actionModify());
		JButton btnDelete = new JButton(res.getString("btnDelete"));
		btnDelete.addActionListener(e -> actionDelete());
		JButton btnSave = new JButton(res.getString("btnSave"));
		btnSave.addActionListener(e -> actionSave());
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		boolean writable = this.accessLevel == 0;
		btnAdd.setEnabled(writable);
		btnModify.setEnabled(writable);
		btnDelete.setEnabled(writable);
		btnSave.setEnabled(writable);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnAdd);
		buttons.add(btnModify);
		buttons.add(btnDelete);
		buttons.add(btnSave);
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 420);
		setLocationRelativeTo(null);
		// The days are loaded before setVisible, because setVisible on this modal dialog blocks
		// until it closes.
		load();
		setVisible(true);
	}

	private int getYear() {
		return ((Number) spYear.getValue()).intValue();
	}

	private void load() {
		// A reload drops pending removals and the changed flag, so any unsaved edits are lost from
		// here on.
		removed = new ArrayList();
		changed = false;
		// No stock room or no stored ID: the table stays empty and the server is not asked.
		if (stockRoom == null || stockRoom.getID() <= 0) {
			model.setDataArray(new ArrayList());
			return;
		}
		try {
			ArrayList days = ProxyAppServer.getInstance().getStockRoomMgr().getStockroomNonBusinessDaysCollection(stockRoom.getID(), getYear());
			// The returned list is copied into a new list before the model gets it; null becomes
			// an empty list.
			model.setDataArray(days != null ? new ArrayList(days) : new ArrayList());
		} catch (Exception ex) {
			// On a failed read the error is handed to the handler and the table is shown empty.
			ExceptionHandler.handle(ex);
			model.setDataArray(new ArrayList());
		}
	}

	/** Another year: unsaved changes are stored first if the user wants. */
	private void actionYearChanged() {
		// Declining the prompt discards the changes, because load below replaces the rows and
		// resets the flags.
		if (changed && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgSaveChanges"), getTitle(),
				JOptionPane.YES_NO_OPTION)) {
			actionSave();
		}
		load();
	}

	private void actionAdd() {
		// A new day gets the stock room and close status 1; it is flagged 'I' and added only after
		// the editor returns true, so a cancelled add leaves nothing behind.
		NonBusinessDay nbd = new NonBusinessDay();
		nbd.setStockRoom(stockRoom);
		nbd.setCloseStatus(1);
		if (!edit(nbd)) {
			return;
		}
		nbd.setDbFlag('I');
		model.addObject(nbd);
		changed = true;
	}

	private void actionModify() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		// Maps the selected view row to its model row; without a row sorter both are the same.
		NonBusinessDay nbd = (NonBusinessDay) model.getObjectAt(table.convertRowIndexToModel(row));
		if (!edit(nbd)) {
			return;
		}
		// A day added but not yet stored keeps 'I' so Save still inserts it rather than updating
		// it.
		if (nbd.getDbFlag() != 'I') {
			nbd.setDbFlag('U');
		}
		// The edit changes the object in place, so the table has to be told to repaint.
		model.fireTableDataChanged();
		changed = true;
	}

	private void actionDelete() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		if (JOptionPane.showConfirmDialog(this, res.getString("msgDeleteDay"), getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		int modelRow = table.convertRowIndexToModel(row);
		NonBusinessDay nbd = (NonBusinessDay) model.getObjectAt(modelRow);
		model.removeRow(modelRow);
		// A day added on screen and never stored just disappears; only a stored day (ID above 0,
		// not 'I') is flagged 'D' and remembered in removed for Save.
		if (nbd.getDbFlag() != 'I' && nbd.getID() > 0) {
			nbd.setDbFlag('D');
			removed.add(nbd);
		}
		changed = true;
	}

	/** Writes the days added, changed and removed, then reads the year again. */
	private void actionSave() {
		if (!changed) {
			return;
		}
		// The list sent holds the removed days ('D') plus model rows flagged 'I' or 'U'; rows with
		// any other flag are not sent.
		ArrayList list = new ArrayList(removed);
		for (Object o : model.getDataArray()) {
			if (((NonBusinessDay) o).getDbFlag() == 'I' || ((NonBusinessDay) o).getDbFlag() == 'U') {
				list.add(o);
			}
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().storeAllNonBusinessDaysForStockroom(list);
			// After a successful store the year is read again, which clears removed and changed
			// and shows the stored state; after a failure nothing is reset, so Save can be tried
			// again.
			load();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, getTitle(), this);
		}
	}

	private void actionClose() {
		// Declining the prompt closes the dialog without storing the edits.
		if (changed && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, res.getString("msgSaveChanges"), getTitle(),
				JOptionPane.YES_NO_OPTION)) {
			actionSave();
		}
		setVisible(false);
		dispose();
	}

	/**
	 * Whether another row already holds the same day; the edited object itself is skipped, so
	 * keeping its own day on modify is allowed.
	 */
	private boolean isListed(NonBusinessDay edited, java.sql.Date day) {
		for (int row = 0; row < model.getRowCount(); row++) {
			NonBusinessDay other = (NonBusinessDay) model.getObjectAt(row);
			if (other != null && other != edited && other.getNonBusinessDay() != null
					&& other.getNonBusinessDay().toString().equals(day.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Statuses 1 to 4 get the texts closeStatus1 to closeStatus4; any other value is shown as its
	 * number, e.g. 7 becomes "7".
	 */
	private String statusText(int status) {
		return status >= 1 && status <= 4 ? res.getString("closeStatus" + status) : String.valueOf(status);
	}

	/**
	 * Shows the day, close status and move days in an OK/Cancel dialog; the values are written
	 * into the object only after a valid OK, so Cancel leaves it unchanged and returns false.
	 */
	private boolean edit(NonBusinessDay nbd) {
		JABSDateField dfDay = new JABSDateField();
		dfDay.setDate(nbd.getNonBusinessDay());
		JComboBox cmbStatus = new JComboBox();
		for (int status = 1; status <= 4; status++) {
			cmbStatus.addItem(statusText(status));
		}
		// The combo index is the status minus 1, kept within 0 to 3: status 3 selects index 2,
		// status 0 selects index 0, status 6 selects index 3.
		cmbStatus.setSelectedIndex(Math.max(0, Math.min(3, nbd.getCloseStatus() - 1)));
		JABSSpinField spMoveDays = new JABSSpinField();
		spMoveDays.setMinMaxValues(-31, 31);
		spMoveDays.setIntValue(nbd.getMoveDays());
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("colDay")), 1, 1);
		panel.addComponent(dfDay, 1, 2);
		panel.addComponent(new JLabel(res.getString("colCloseStatus")), 2, 1);
		panel.addComponent(cmbStatus, 2, 2);
		panel.addComponent(new JLabel(res.getString("colMoveDays")), 3, 1);
		panel.addComponent(spMoveDays, 3, 2);
		// After each error message the same panel is shown again with the values already entered.
		while (true) {
			if (JOptionPane.showConfirmDialog(this, panel, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}
			java.sql.Date day = dfDay.getSQLDate();
			if (day == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgFillDay"), getTitle(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			Calendar c = Calendar.getInstance();
			c.setTime(day);
			// The day must lie in the year chosen in the spinner, since the table holds only that
			// year.
			if (c.get(Calendar.YEAR) != getYear()) {
				JOptionPane.showMessageDialog(this, res.getString("msgDayNotInYear"), getTitle(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			if (isListed(nbd, day)) {
				JOptionPane.showMessageDialog(this, res.getString("msgDayListed"), getTitle(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			nbd.setNonBusinessDay(day);
			// The combo index is turned back into the status 1 to 4.
			nbd.setCloseStatus(cmbStatus.getSelectedIndex() + 1);
			nbd.setMoveDays(spMoveDays.getIntValue());
			return true;
		}
	}

	/**
	 * Table model of the dialog: day, close status text, days moved and the day moved to, read
	 * from the NonBusinessDay at each row; the moved date is only shown, never edited here.
	 */
	class DaysModel extends ABSPOTableModel {

		private final String[] keys = { "colDay", "colCloseStatus", "colMoveDays", "colMovedDate" };

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int column) {
			// Column titles come from the same resource keys used as labels in the edit dialog.
			return res.getString(keys[column]);
		}

		public Class getColumnClass(int column) {
			// Date type for the day and the moved date and Integer for the move days let the table
			// render them as such; the status is shown as text.
			switch (column) {
			case 0:
			case 3:
				return java.sql.Date.class;
			case 2:
				return Integer.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int column) {
			NonBusinessDay nbd = (NonBusinessDay) getObjectAt(row);
			if (nbd == null) {
				return null;
			}
			switch (column) {
			case 0:
				return nbd.getNonBusinessDay();
			case 1:
				return statusText(nbd.getCloseStatus());
			case 2:
				return Integer.valueOf(nbd.getMoveDays());
			default:
				return nbd.getMovedDate();
			}
		}
	}
}
