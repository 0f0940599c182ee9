/*
 * Lists the unprocessed delivery variations that are on no note yet and that belong to the
 * consumption point of the packing note set with setPackingNote. The rows the user selects are
 * added to that note on the server. getCollection builds the rows, and
 * OutstandingVariationsTableModel turns each DeliveryVariations into five columns. The toolbar
 * button runs actionAddMarked, after which the owning screen is handed the note as read again from
 * the server. The button exists only after getButtonsToolBarOthers has run, so setEditable,
 * setEnableMarkBtn and disableToolbarButtons depend on that call having happened first.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The delivery variations of the consumption point of a delivery note that no note delivers yet;
 * the marked ones are added to the note shown.
 */
public class DeliveryNoteOutstandingVariationsTable extends JABSTablePanel {

	/**
	 * Transient, so it is null after deserialization; the methods that need it read the bundle
	 * again when it is missing.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	private JABSPresentationObject deliveryNoteScreen;
	private PackingNote packingNote;
	/**
	 * Set by setEditable; while it is false, setEnableMarkBtn cannot enable the mark button.
	 */
	private boolean editable = true;
	private JABSButton btnMark;

	public DeliveryNoteOutstandingVariationsTable(JABSPresentationObject deliveryNoteScreen) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("DeliveryNote_Res");
		}
		this.deliveryNoteScreen = deliveryNoteScreen;
		setTitle(res.getString("titleOutstandingVariations"));
		setParentPresentationObject((JABSPresentationObjectGeneric) deliveryNoteScreen);
		setAccessLevel(deliveryNoteScreen.getAccessLevel());
		setDelFromDatabase(false);
	}

	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		// res is transient and can be null here, for instance after deserialization.
		if (res == null) {
			res = ABSResourceBundle.getBundle("DeliveryNote_Res");
		}
		// A new button is made on every call and kept in btnMark, so the enable methods act on the
		// button made last.
		btnMark = new JABSButton(true);
		btnMark.setText(res.getString("btnAddMarkedVariations"));
		btnMark.addActionListener(e -> actionAddMarked());
		ArrayList<JABSButton> buttons = super.getButtonsToolBarOthers();
		buttons.add(btnMark);
		return buttons;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	/** Whether marked variations may be added to the note. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// This can only switch the button off: with editable true, the button keeps the state it
		// had. Re-enabling it is left to setEnableMarkBtn.
		btnMark.setEnabled(editable && btnMark.isEnabled());
	}

	public void setEnableMarkBtn(boolean enable) {
		// Enabled only when asked for, when editable and at access level 0; for example, enable
		// true and editable true at access level 1 still leaves the button off.
		btnMark.setEnabled(enable && editable && getAccessLevel() == 0);
	}

	/** Nothing can be added to the note. */
	public void disableToolbarButtons() {
		adjustToolbarButtons(true);
		btnMark.setEnabled(false);
	}

	/** The variations of the note's consumption point that no note delivers yet. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// The criteria passed in are not used, because the rows depend only on the note's
		// consumption point. Without a note or a point the list is empty and the table shows
		// nothing.
		ArrayList outstanding = new ArrayList();
		if (packingNote == null || packingNote.getDistributionPoint() == null) {
			return outstanding;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionpoint_id", 1, Long.valueOf(packingNote.getDistributionPoint().getID()), 9);
		for (Object o : ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, DeliveryVariations.class)) {
			DeliveryVariations dv = (DeliveryVariations) o;
			// Variations that are processed or already linked to a note are left out, so a linked
			// variation is not offered again.
			if (!dv.isProcessed() && dv.getPackingNote() == null) {
				outstanding.add(dv);
			}
		}
		return outstanding;
	}

	/** Adds the selected variations to the delivery note and shows the note again. */
	private void actionAddMarked() {
		int[] rows = getTable().getSelectedRows();
		// Nothing happens without a selection or without a note to add to.
		if (rows.length == 0 || packingNote == null) {
			return;
		}
		ArrayList marked = new ArrayList();
		for (int r : rows) {
			// Selected rows are view indices; converting them to model rows picks the right
			// variation when the table is sorted.
			DeliveryVariations dv = (DeliveryVariations) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(r));
			// Each variation is linked to the note before the list is sent to the server.
			dv.setPackingNote(packingNote);
			marked.add(dv);
		}
		try {
			// The customer number is sent as -1 when the note has no customer, and the callback
			// object is named after this table's hash code.
			ProxyAppServer.getInstance().getDeliveryMgr().addDeliveryVariationsToExistingPackingNote(new CallbackObject("" + hashCode()), marked,
					packingNote.getCustomer() == null ? -1 : packingNote.getCustomer().getNumber(), ABSSettings.getWorkstationSettings().getID());
			// The note is read again from the server so the screen shows it with the added
			// variations.
			deliveryNoteScreen.displayObject(ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(packingNote.getID()));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The table has no entry dialog of its own.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new OutstandingVariationsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// One column per model column, in the order of COLUMN_KEYS; the second argument is the
		// preferred width.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 60));
		return tcm;
	}

	/** Rows: delivery date, article, size, finishing method and quantity. */
	static class OutstandingVariationsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");
		private static final String[] COLUMN_KEYS = {"colDeliveryDate", "colProduct", "colSize", "colFinishingMethod", "colAmount"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Column 0 holds the delivery date and column 4 the quantity as an Integer; the other
			// columns hold codes.
			return column == 0 ? java.sql.Date.class : column == 4 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			DeliveryVariations dv = (DeliveryVariations) getObjectAt(row);
			if (dv == null) {
				return null;
			}
			switch (column) {
			case 0:
				return dv.getDeliveryDate();
			case 1:
				return dv.getProduct() == null ? null : dv.getProduct().getCode();
			case 2:
				return dv.getSizeDefinition() == null ? null : dv.getSizeDefinition().getCode();
			case 3:
				return dv.getFinishingMethod() == null ? null : dv.getFinishingMethod().getCode();
			// Column 4, and any higher index, gives the quantity.
			default:
				return Integer.valueOf(dv.getAmount());
			}
		}
	}
}
