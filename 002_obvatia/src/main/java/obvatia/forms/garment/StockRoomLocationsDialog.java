/*
 * Builds a modeless dialog around a JTable of StockRoomLocation rows, loaded through the stock
 * room manager with the stock room's ID as the condition. Add, modify and delete each call the
 * manager straight away and then run load() again, so the table always shows the stored state
 * rather than local edits. Add and modify share edit(). It fills a form from a location and
 * repeats the form until the input passes its checks or is cancelled. Only then does it write the
 * fields back. isListed checks the proposed row and location codes against the rows currently
 * loaded in the model.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * The locations of a stock room: area, row and location code, location type, overflow,
 * standard check-in and prewash location, volume and the number of items stocked. A location
 * is added, changed or removed at once through the stock room manager; a location that still
 * holds items is not removed.
 */
public class StockRoomLocationsDialog extends JDialog {

	/**
	 * Used by the constructor, edit() and the inner table model for the title, the column names
	 * and the messages.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StockRoom_Res");

	private final JStockRoom parentForm;
	private final StockRoom stockRoom;
	private final LocationsModel model = new LocationsModel();
	private final JTable table = new JTable(model);

	public StockRoomLocationsDialog(Frame owner, JStockRoom parentForm, StockRoom stockRoom) {
		super(owner, false);
		// Fetched again when the initializer left it null, since every label below reads from it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("StockRoom_Res");
		}
		this.parentForm = parentForm;
		this.stockRoom = stockRoom;
		// The stock room code is added only when both the stock room and its code exist; for
		// example, code "SR1" gives the title followed by " - SR1".
		setTitle(res.getString("titleStockLocations") + (stockRoom != null && stockRoom.getCode() != null ? " - " + stockRoom.getCode() : ""));
		// Changes are allowed only for a stored stock room (ID above 0) opened from a parent form
		// with access level 0 and a mode other than 3. Otherwise the three edit buttons are
		// disabled and only Close works.
		boolean writable = stockRoom != null && stockRoom.getID() > 0 && parentForm != null && parentForm.getAccessLevel() == 0
				&& parentForm.getMode() != 3;
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JButton btnAdd = new JButton(res.getString("btnAdd"));
		btnAdd.addActionListener(e -> actionAdd());
		JButton btnModify = new JButton(res.getString("btnModify"));
		btnModify.addActionListener(e -> actionModify());
		JButton btnDelete = new JButton(res.getString("btnDelete"));
		btnDelete.addActionListener(e -> actionDelete());
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		btnAdd.setEnabled(writable);
		btnModify.setEnabled(writable);
		btnDelete.setEnabled(writable);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnAdd);
		buttons.add(btnModify);
		buttons.add(btnDelete);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(800, 450);
		setLocationRelativeTo(owner);
		// Runs last, after the table is placed, so the model fills the table that is shown.
		load();
	}

	private void load() {
		// A missing or unsaved stock room has no locations to query, so the table is emptied
		// without calling the server.
		if (stockRoom == null || stockRoom.getID() <= 0) {
			model.setDataArray(new ArrayList());
			return;
		}
		try {
			// the conditions are on the columns of STOCKROOMLOCATION
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("STOCKROOM_ID", Long.valueOf(stockRoom.getID()));
			ArrayList locations = ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockRoomLocation.class);
			model.setDataArray(locations != null ? locations : new ArrayList());
		} catch (Exception ex) {
			// A failed query is handled without a dialog, and the model keeps the rows it had.
			ExceptionHandler.handle(ex);
		}
	}

	private StockRoomLocation getSelected() {
		int row = table.getSelectedRow();
		// The selected view row is converted to a model index before the object is read; no
		// selection (-1) gives null.
		return row < 0 ? null : (StockRoomLocation) model.getObjectAt(table.convertRowIndexToModel(row));
	}

	private void actionAdd() {
		// The new location is bound to this stock room before editing so that the created record
		// belongs to it; a cancelled edit leaves nothing to discard.
		StockRoomLocation l = new StockRoomLocation();
		l.setStockRoom(stockRoom);
		if (!edit(l)) {
			return;
		}
		try {
			// The ID returned by create is set on the object, but load() then replaces the model's
			// rows with freshly fetched ones.
			l.setID(ProxyAppServer.getInstance().getStockRoomMgr().genericCreate(l));
			load();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, getTitle(), this);
		}
	}

	private void actionModify() {
		StockRoomLocation l = getSelected();
		// Ends here on no selection or a cancelled form; edit() writes into the selected object
		// itself, and only on OK.
		if (l == null || !edit(l)) {
			return;
		}
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().genericUpdate(l);
			load();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, getTitle(), this);
			// edit() has already changed the selected object in memory, so after a failed update
			// the reload puts the stored values back into the table.
			load();
		}
	}

	private void actionDelete() {
		StockRoomLocation l = getSelected();
		if (l == null) {
			return;
		}
		// A location that still holds items is refused before any confirmation is asked.
		if (l.getNoOfItemsStocked() > 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgLocationNotEmpty"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, res.getString("msgDeleteLocation"), getTitle(),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}
		try {
			// The location is deleted by its ID alone; the reload then drops the row.
			ProxyAppServer.getInstance().getStockRoomMgr().genericDelete(l.getID(), StockRoomLocation.class);
			load();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, getTitle(), this);
		}
	}

	/** The fields of the location; false when cancelled. */
	private boolean edit(StockRoomLocation l) {
		// Every field starts from the location, with null codes shown as empty text, so modify
		// shows the current values and add shows blanks.
		JTextField txtArea = new JTextField(l.getAreaCode() != null ? l.getAreaCode() : "", 10);
		JTextField txtRow = new JTextField(l.getRowCode() != null ? l.getRowCode() : "", 10);
		JTextField txtLocation = new JTextField(l.getLocationCode() != null ? l.getLocationCode() : "", 10);
		LocationTypeComboBox cmbType = LocationTypeComboBox.createComboBox();
		// Only the location types of this stock room are offered. stockRoom is dereferenced here,
		// and this holds because the buttons that lead here are enabled only for a stored stock
		// room.
		cmbType.refreshLocationTypesPerStockRoom(stockRoom.getID());
		if (l.getLocationType() != null) {
			// The current type is matched by ID, not by object identity, because the combo box
			// holds its own instances; with no break, the last match wins.
			for (int i = 0; i < cmbType.getItemCount(); i++) {
				Object o = cmbType.getItemAt(i);
				if (o instanceof LocationType && ((LocationType) o).getID() == l.getLocationType().getID()) {
					cmbType.setSelectedIndex(i);
				}
			}
		}
		JCheckBox cbOverflow = new JCheckBox(res.getString("colOverflow"), l.isOverflowLocation());
		JCheckBox cbCheckin = new JCheckBox(res.getString("colStandardCheckin"), l.isStandardCheckinLocation());
		JCheckBox cbPrewash = new JCheckBox(res.getString("colStandardPrewash"), l.isStandardPrewashLocation());
		// A negative volume starts at 0, because a SpinnerNumberModel requires its start value to
		// lie within its 0 to 999999999 bounds.
		JSpinner spVolume = new JSpinner(new SpinnerNumberModel(Math.max(0L, l.getVolume()), 0L, 999999999L, 1L));
		ABSGridBagPanel p = new ABSGridBagPanel();
		// line counts the grid rows. The three check boxes each take a row of their own in the
		// field column, with no label.
		int line = 1;
		p.addFilledComponent(new JLabel(res.getString("colArea")), line, 1, 1, 1, 2);
		p.addFilledComponent(txtArea, line++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("colRow")), line, 1, 1, 1, 2);
		p.addFilledComponent(txtRow, line++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("colLocation")), line, 1, 1, 1, 2);
		p.addFilledComponent(txtLocation, line++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("colLocationType")), line, 1, 1, 1, 2);
		p.addFilledComponent(cmbType, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbOverflow, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbCheckin, line++, 2, 1, 1, 2);
		p.addFilledComponent(cbPrewash, line++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("colVolume")), line, 1, 1, 1, 2);
		p.addFilledComponent(spVolume, line++, 2, 1, 1, 2);
		// The same panel is shown again after each failed check, so the user's entries are kept
		// between attempts.
		while (true) {
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this, p, getTitle(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE)) {
				return false;
			}
			String row = txtRow.getText().trim();
			String location = txtLocation.getText().trim();
			// The row code, the location code and a real LocationType are required; the area code
			// is optional.
			if (row.length() == 0 || location.length() == 0 || !(cmbType.getSelectedItem() instanceof LocationType)) {
				JOptionPane.showMessageDialog(this, res.getString("msgLocationFieldsMissing"), getTitle(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// For example, if a loaded location has row "A" and location "01", entering "a" and "
			// 01 " is refused, because both values are trimmed and compared ignoring case.
			if (isListed(l, row, location)) {
				JOptionPane.showMessageDialog(this, res.getString("msgLocationListed"), getTitle(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// Nothing is written to the location until every check passes, so a cancel on any
			// attempt leaves it unchanged; an empty area is stored as null.
			String area = txtArea.getText().trim();
			l.setAreaCode(area.length() > 0 ? area : null);
			l.setRowCode(row);
			l.setLocationCode(location);
			l.setLocationType((LocationType) cmbType.getSelectedItem());
			l.setOverflowLocation(cbOverflow.isSelected());
			l.setStandardCheckinLocation(cbCheckin.isSelected());
			l.setStandardPrewashLocation(cbPrewash.isSelected());
			// The spinner value is read as a Number because its model was built with Long values.
			l.setVolume(((Number) spVolume.getValue()).longValue());
			return true;
		}
	}

	/**
	 * The edited location is skipped both by identity and by ID, so a modified location never
	 * clashes with its own loaded row. Only the row and location codes count; the area code plays
	 * no part.
	 */
	private boolean isListed(StockRoomLocation edited, String row, String location) {
		for (Object o : model.getDataArray()) {
			StockRoomLocation other = (StockRoomLocation) o;
			if (other != edited && other.getID() != edited.getID() && row.equalsIgnoreCase(other.getRowCode())
					&& location.equalsIgnoreCase(other.getLocationCode())) {
				return true;
			}
		}
		return false;
	}

	/** Closes the dialog; the locations are stored already, so it always may close. */
	public boolean actionClose() {
		setVisible(false);
		dispose();
		return true;
	}

	class LocationsModel extends ABSPOTableModel {

		/**
		 * These keys give both the column count and the resource names of the headers, in the
		 * order in which getValueAt returns the values.
		 */
		private final String[] keys = { "colArea", "colRow", "colLocation", "colLocationType", "colOverflow", "colStandardCheckin",
				"colStandardPrewash", "colVolume", "colNoOfItemsStocked" };

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int col) {
			return res.getString(keys[col]);
		}

		/**
		 * Boolean columns let JTable draw the three flags as check boxes; Long columns make the
		 * volume and the item count render as numbers.
		 */
		public Class getColumnClass(int col) {
			switch (col) {
			case 4:
			case 5:
			case 6:
				return Boolean.class;
			case 7:
			case 8:
				return Long.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(int row, int col) {
			StockRoomLocation l = (StockRoomLocation) getObjectAt(row);
			if (l == null) {
				return null;
			}
			switch (col) {
			case 0:
				return l.getAreaCode();
			case 1:
				return l.getRowCode();
			case 2:
				return l.getLocationCode();
			case 3:
				// The type is shown by its code; a location with no type gives an empty cell.
				return l.getLocationType() != null ? l.getLocationType().getCode() : null;
			case 4:
				return Boolean.valueOf(l.isOverflowLocation());
			case 5:
				return Boolean.valueOf(l.isStandardCheckinLocation());
			case 6:
				return Boolean.valueOf(l.isStandardPrewashLocation());
			case 7:
				return Long.valueOf(l.getVolume());
			// Column 8, and any higher index, falls through to the number of items stocked.
			default:
				return Long.valueOf(l.getNoOfItemsStocked());
			}
		}
	}
}
