/*
 * Accepts only items whose product has pack type 2; an item without a product is refused, the
 * opposite of the pool and non-pool dialog.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.UniqueItem;

import java.awt.Frame;

/**
 * Takes OR packs (articles of pack type 2) out-scanned onto a delivery note off it again.
 */
public class UndoOutScanORPacksDialog extends UndoOutScanDialog {

	public UndoOutScanORPacksDialog(Frame owner, JDeliveryNote deliveryNoteScreen, PackingNote packingNote) {
		super(owner, deliveryNoteScreen, packingNote);
	}

	protected boolean acceptsItem(UniqueItem item) {
		return item.getProduct() != null && item.getProduct().getPackType() == 2;
	}
}
