/*
 * Accepts exactly what the OR pack dialog refuses: items without a product and products whose pack
 * type is not 2, so every scanned item fits one of the two dialogs.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.UniqueItem;

import java.awt.Frame;

/**
 * Takes pool and non-pool garments (not packs) out-scanned onto a delivery note off it again.
 */
public class UndoOutScanPoolAndNonPoolDialog extends UndoOutScanDialog {

	public UndoOutScanPoolAndNonPoolDialog(Frame owner, JDeliveryNote deliveryNoteScreen, PackingNote packingNote) {
		super(owner, deliveryNoteScreen, packingNote);
	}

	protected boolean acceptsItem(UniqueItem item) {
		return item.getProduct() == null || item.getProduct().getPackType() != 2;
	}
}
