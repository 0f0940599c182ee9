/*
 * Holds the stock room screen. The JDataEntryPanel base drives the add, save, delete and cancel
 * actions, and the JStockRoom presentation made in createPresentationObject shows one stock room.
 * The combo box on the panel's west side picks the stored stock room to load. Choosing an entry
 * runs actionEnterPressed, while save, delete and cancel each bring the combo and the shown stock
 * room back in line.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * The stock rooms screen of the menu (dialog StockRoom), in JStockRoom: a stored stock room is
 * chosen in the list above (JStockRoom has no search field of its own) and shown there.
 */
public class StockRoomForm extends JDataEntryPanel {

	protected JStockRoom presentation;

	private StockRoomComboBox cmbStockRoom;

	public StockRoomForm(Frame f) {
		this(0, f);
	}

	public StockRoomForm(int accessType, Frame f) {
		super(accessType, f, "", 0, true);
		cmbStockRoom = StockRoomComboBox.createComboBox();
		// All stock rooms are loaded and none is selected, so nothing is loaded until the user
		// picks one.
		cmbStockRoom.refresh(null);
		cmbStockRoom.setSelectedItem(null);
		cmbStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// actionEnterPressed ignores a null choice and modes 1, 2 and 4, so selection changes then
		// do not replace the stock room being edited.
		cmbStockRoom.addActionListener(e -> actionEnterPressed());
		panel.add(cmbStockRoom, BorderLayout.WEST);
	}

	/** Loads the stock room chosen in the list (not while one is added, changed or duplicated). */
	protected void actionEnterPressed() {
		StockRoom chosen = (StockRoom) cmbStockRoom.getSelectedItem();
		if (chosen == null || getMode() == 1 || getMode() == 2 || getMode() == 4) {
			return;
		}
		try {
			// The stock room is loaded again from the server by its ID instead of using the combo
			// entry itself.
			presentation.displayObject(presentation.load(chosen.getID()));
			actionAfterLoad();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** A saved stock room stays chosen in the list (a new one is added to it). */
	public boolean actionSave() {
		if (!super.actionSave()) {
			return false;
		}
		// The ID is taken before the combo is reloaded, so a newly added stock room can be
		// selected once it appears in the refreshed list.
		long id = presentation.getCurrentObject().getID();
		cmbStockRoom.refresh(null);
		cmbStockRoom.setSelectedItemByID(id);
		return true;
	}

	/**
	 * Deletes the stock room shown after the user agrees; it leaves the list and an empty stock room
	 * is shown (JStockRoom shows no null stock room).
	 */
	public void actionDelete() {
		StockRoom shown = (StockRoom) presentation.getCurrentObject();
		if (shown == null || shown.getID() <= 0) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this, resButtons.getString("msgDeleteRecord"), resButtons.getString("msgConfirmation"),
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			presentation.remove();
			setMode(3);
			// After removal the combo is reloaded without the deleted entry and left with no
			// selection.
			cmbStockRoom.refresh(null);
			cmbStockRoom.setSelectedItem(null);
			// JStockRoom leaves the employee of a stock room without business unit as it is
			presentation.srfEmployee.setPersistentObject(null);
			presentation.displayObject(new StockRoom());
			actionAfterLoad();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** After a cancelled change or addition the stock room chosen in the list is shown again. */
	public void actionCancel() {
		PersistentObject shown = presentation.getCurrentObject();
		if (shown == null || shown.getID() <= 0) {
			// a new stock room never stored: an empty one is shown (JStockRoom shows no null stock room)
			setMode(3);
			presentation.clearAllFields();
			presentation.displayObject(new StockRoom());
			actionAfterLoad();
			enableKeyFields();
			return;
		}
		// For a stored stock room the base cancel runs first, and the entry still selected in the
		// combo is then loaded again, which drops the edits.
		super.actionCancel();
		actionEnterPressed();
	}

	protected JABSPresentationObject createPresentationObject() {
		// Kept in a field so that the action methods can reach the presentation; its parent link
		// points back to this panel.
		presentation = new JStockRoom();
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
		// The combo is the only key field; a cancelled new stock room re-enables it.
		cmbStockRoom.setEnabled(true);
	}

	public void firstModifiableFieldGetFocus() {
	}
}
