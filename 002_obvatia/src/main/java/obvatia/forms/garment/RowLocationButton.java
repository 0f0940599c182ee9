/*
 * Offers a "..." button that opens a modal dialog for choosing stock room locations for an item,
 * where the item is described by product, size, customer, ownership and grade. setFields records
 * the item and, when no stock room is held yet, takes the first stock room that
 * getSelectionCriteriaForStockRoomCombo returns. getDefaultLocations and the dialog both query the
 * stock room manager through getAvailableLocations, which builds its conditions from these fields.
 * The dialog lists the standard locations, then the overflow locations, of the stock room chosen
 * in its combo. OK stores the chosen rows in selectedLocations and sends the old and new lists to
 * the parent as a property change.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Button that chooses the stock room locations (area, row, location) an item goes to. The
 * default locations are the standard locations of the product, size, customer and grade in the
 * stock room, or else its overflow locations; the dialog lets the user choose others. A choice
 * made in the dialog is reported to the parent form as a property change (by default
 * "locationschanged").
 */
public class RowLocationButton extends JABSButton {

	private static final String DEFAULT_PROPERTY_NAME = "locationschanged";

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("RowLocationButton_Res");

	private JABSPresentationObject parent;
	private Frame parentFrame;
	private JDialog dialog;

	private StockRoom stockRoom;
	/**
	 * True only when the seven-argument setFields got a non-null stock room; the dialog's combo
	 * then holds just that room and is disabled, so fill cannot switch rooms.
	 */
	private boolean stockRoomFixed;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Customer customer;
	private boolean customerOwned;
	private QualityGrade qualityGrade;
	private int quantityRequired;
	/**
	 * Checked only in actionOpenDialog, where 2 shows a warning instead of the dialog; any other
	 * value, including the default -1, lets the dialog open.
	 */
	private int oosRestriction = -1;
	private String firePropertyName = DEFAULT_PROPERTY_NAME;
	private int tableSelectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	/**
	 * Null means no selection. It is set by getDefaultLocations, selectLocation and the OK button,
	 * and cleared by setFields and actionDestroy; getSelectedLocations and the property change
	 * hand out this same list.
	 */
	private ArrayList<StockRoomLocation> selectedLocations;

	public RowLocationButton(JABSPresentationObject parent, Frame parentFrame) {
		super();
		this.parent = parent;
		this.parentFrame = parentFrame;
		setText("...");
		// Each click runs actionOpenDialog, which builds a fresh modal dialog.
		addActionListener(e -> actionOpenDialog());
	}

	/** The stock rooms the user may choose from when the fields give none. */
	public SelectionCriteria getSelectionCriteriaForStockRoomCombo() {
		return new SelectionCriteria();
	}

	/** Hook run before the dialog opens. */
	protected void actionsBeforeOpenDlg() {
	}

	/** The fields of the item, in a given stock room. */
	public void setFields(StockRoom stockRoom, Product product, SizeDefinition sizeDefinition, Customer customer,
			boolean customerOwned, QualityGrade qualityGrade, int quantityRequired) {
		// The six-argument form runs first because it resets stockRoomFixed to false and may look
		// up a default room; the given room then overwrites that, and the flag is set only when
		// that room is non-null.
		setFields(product, sizeDefinition, customer, customerOwned, qualityGrade, quantityRequired);
		this.stockRoom = stockRoom;
		this.stockRoomFixed = stockRoom != null;
	}

	/** The fields of the item; the stock room is the first one of the stock room selection until the user chooses one. */
	public void setFields(Product product, SizeDefinition sizeDefinition, Customer customer, boolean customerOwned,
			QualityGrade qualityGrade, int quantityRequired) {
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.customer = customer;
		this.customerOwned = customerOwned;
		this.qualityGrade = qualityGrade;
		this.quantityRequired = quantityRequired;
		// New fields drop any earlier selection and the fixed flag, but the held stock room is
		// kept, so the lookup below runs only when no room is held yet.
		this.stockRoomFixed = false;
		this.selectedLocations = null;
		// Without a product no lookup is made. With one, the first stock room found becomes
		// current, or null when the list is null (a failed load) or empty.
		if (stockRoom == null && product != null) {
			ArrayList stockRooms = getStockRooms();
			stockRoom = (stockRooms != null && !stockRooms.isEmpty()) ? (StockRoom) stockRooms.get(0) : null;
		}
	}

	/**
	 * Returns null after a failure that ExceptionHandler has already reported; both callers check
	 * for null.
	 */
	private ArrayList getStockRooms() {
		try {
			return ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(getSelectionCriteriaForStockRoomCombo(), StockRoom.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return null;
		}
	}

	/** The criteria of the locations for the item in the stock room: standard or overflow locations. */
	private SelectionCriteria getLocationCriteria(boolean standard) {
		SelectionCriteria sc = new SelectionCriteria();
		// stockRoom must be non-null here, which getAvailableLocations ensures before calling.
		// Product, size and grade add conditions only when set, so leaving one out widens the
		// query.
		sc.addCondition("standardVSOverflow", 1, Boolean.valueOf(standard), 9);
		sc.addCondition("stockRoomID", 1, Long.valueOf(stockRoom.getID()), 9);
		if (product != null) {
			sc.addCondition("productID", 1, Long.valueOf(product.getID()), 9);
		}
		if (sizeDefinition != null) {
			sc.addCondition("sizeDefinitionID", 1, Long.valueOf(sizeDefinition.getID()), 9);
		}
		// Without a customer the ID -1 is sent, so the customer condition is always present.
		sc.addCondition("customerRelatedID", 1, Long.valueOf(customer != null ? customer.getID() : -1), 9);
		sc.addCondition("customerOwned", 1, Boolean.valueOf(customerOwned), 9);
		if (qualityGrade != null) {
			sc.addCondition("isGradeNew", 1, Boolean.valueOf(qualityGrade.isNewGarment()), 9);
		}
		return sc;
	}

	/**
	 * Returns an empty list, never null, when there is no stock room, the manager answers null or
	 * the call fails, so callers can test isEmpty directly. selectJustNeeded is passed to the
	 * manager unchanged.
	 */
	private ArrayList<StockRoomLocation> getAvailableLocations(boolean standard, boolean selectJustNeeded) {
		if (stockRoom == null) {
			return new ArrayList<StockRoomLocation>();
		}
		try {
			ArrayList<StockRoomLocation> list = ProxyAppServer.getInstance().getStockRoomMgr()
					.getAvailableLocations(getLocationCriteria(standard), selectJustNeeded);
			return list == null ? new ArrayList<StockRoomLocation>() : list;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList<StockRoomLocation>();
		}
	}

	/**
	 * The default location of the item: its first standard location, or else the first overflow
	 * location of the stock room. It becomes the selected location.
	 */
	public ArrayList<StockRoomLocation> getDefaultLocations() {
		// Example: with no standard locations and two overflow locations, the second query returns
		// those two and they become the selection; when both queries are empty the selection is
		// cleared and null is returned.
		ArrayList<StockRoomLocation> locations = getAvailableLocations(true, true);
		if (locations.isEmpty()) {
			locations = getAvailableLocations(false, true);
		}
		selectedLocations = locations.isEmpty() ? null : locations;
		return selectedLocations;
	}

	/** Selects the location; null clears the selection. */
	public void selectLocation(StockRoomLocation location) {
		if (location == null) {
			selectedLocations = null;
		} else {
			selectedLocations = new ArrayList<StockRoomLocation>();
			selectedLocations.add(location);
			// A location without a stock room leaves the current room unchanged, so later queries
			// still use that room.
			if (location.getStockRoom() != null) {
				stockRoom = location.getStockRoom();
			}
		}
	}

	public ArrayList<StockRoomLocation> getSelectedLocations() {
		return selectedLocations;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public int getQuantityRequired() {
		return quantityRequired;
	}

	/** The out-of-service restriction of the stock room (-1 none, 2 no locations may be chosen). */
	public void setOosRestriction(int oosRestriction) {
		this.oosRestriction = oosRestriction;
	}

	public void setFirePropertyName(String firePropertyName) {
		this.firePropertyName = firePropertyName;
	}

	public void setTableSelectionMode(int tableSelectionMode) {
		this.tableSelectionMode = tableSelectionMode;
	}

	public void setParentFrame(Frame parentFrame) {
		this.parentFrame = parentFrame;
		// The dialog is owned by the old frame, so it is dropped; the next click builds it with
		// the new frame.
		disposeDialog();
	}

	/** The dialog is built again the next time it opens. */
	public void reinitializeSelectLocationDialog() {
		disposeDialog();
	}

	public void disposeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	public void actionDestroy() {
		disposeDialog();
		selectedLocations = null;
		// With parent cleared, the OK handler skips the property change.
		parent = null;
	}

	private void actionOpenDialog() {
		// Value 2 blocks the dialog entirely: the user sees a warning and nothing changes.
		if (oosRestriction == 2) {
			JOptionPane.showMessageDialog(parentFrame, res.getString("msgStockRoomOOSBlocked"), getText(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		actionsBeforeOpenDlg();
		// An earlier dialog is disposed so that each opening reflects the current fields and stock
		// room list.
		disposeDialog();
		dialog = new JDialog(parentFrame, res.getString("titleSelectLocation"), true);

		final JComboBox cmbStockRoom = new JComboBox();
		if (stockRoomFixed) {
			cmbStockRoom.addItem(stockRoom);
			cmbStockRoom.setEnabled(false);
		} else {
			ArrayList stockRooms = getStockRooms();
			if (stockRooms != null) {
				for (int i = 0; i < stockRooms.size(); i++) {
					cmbStockRoom.addItem(stockRooms.get(i));
				}
			}
			// Rooms are matched by getID rather than by identity, because the loaded objects are
			// new instances; when no room is held, nothing is preselected.
			for (int i = 0; stockRoom != null && i < cmbStockRoom.getItemCount(); i++) {
				if (((StockRoom) cmbStockRoom.getItemAt(i)).getID() == stockRoom.getID()) {
					cmbStockRoom.setSelectedIndex(i);
				}
			}
		}
		// Shows the stock room code in the combo instead of the object's toString.
		cmbStockRoom.setRenderer(new javax.swing.DefaultListCellRenderer() {
			public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value instanceof StockRoom ? ((StockRoom) value).getCode() : value,
						index, isSelected, cellHasFocus);
			}
		});

		final DefaultTableModel model = new DefaultTableModel(new Object[] {res.getString("colAreaCode"),
				res.getString("colRowCode"), res.getString("colLocationCode")}, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		// Holds the StockRoomLocation objects in the same order as the model rows, so a model row
		// index maps directly to its location.
		final ArrayList<StockRoomLocation> rows = new ArrayList<StockRoomLocation>();
		final JTable table = new JTable(model);
		table.setSelectionMode(tableSelectionMode);
		// The combo's selection becomes the current stockRoom before the query. Changing the combo
		// therefore also changes getStockRoom, even if the dialog is then cancelled. Both queries
		// skip the selectJustNeeded filter.
		Runnable fill = () -> {
			stockRoom = (StockRoom) cmbStockRoom.getSelectedItem();
			rows.clear();
			rows.addAll(getAvailableLocations(true, false));
			rows.addAll(getAvailableLocations(false, false));
			model.setRowCount(0);
			for (StockRoomLocation srl : rows) {
				model.addRow(new Object[] {srl.getAreaCode(), srl.getRowCode(), srl.getLocationCode()});
			}
		};
		// Runs once before the listener is added, so the table opens with the current room's
		// locations.
		fill.run();
		cmbStockRoom.addActionListener(e -> fill.run());

		JButton btnOK = new JButton(res.getString("btnOK"));
		btnOK.addActionListener(e -> {
			int[] selected = table.getSelectedRows();
			// OK with no selected row keeps the dialog open and changes nothing.
			if (selected.length == 0) {
				return;
			}
			ArrayList<StockRoomLocation> locations = new ArrayList<StockRoomLocation>();
			for (int i = 0; i < selected.length; i++) {
				// View indices are converted to model indices before indexing rows, and each
				// location is given the room it was listed from.
				StockRoomLocation srl = rows.get(table.convertRowIndexToModel(selected[i]));
				srl.setStockRoom(stockRoom);
				locations.add(srl);
			}
			// The previous list goes out as the event's old value. A parent that calls
			// getSelectedLocations while handling the event already sees the new list.
			ArrayList<StockRoomLocation> old = selectedLocations;
			selectedLocations = locations;
			dialog.setVisible(false);
			if (parent != null) {
				parent.propertyChange(new PropertyChangeEvent(this, firePropertyName, old, selectedLocations));
			}
		});
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		// Cancel only hides the dialog; a room picked in the combo stays current.
		btnCancel.addActionListener(e -> dialog.setVisible(false));

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(new JLabel(res.getString("lblStockRoom")));
		north.add(cmbStockRoom);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(north, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(450, 350);
		dialog.setLocationRelativeTo(parentFrame);
		// Modal: this call blocks until OK or Cancel hides the dialog.
		dialog.setVisible(true);
	}
}
