package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The stock rooms screen of the menu (dialog StockRoom), in JStockRoom.
 */
public class StockRoomForm extends JDataEntryPanel {

	protected JStockRoom presentation;

	public StockRoomForm(Frame f) {
		this(0, f);
	}

	public StockRoomForm(int accessType, Frame f) {
		super(accessType, f, "", 0, true);
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JStockRoom();
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
