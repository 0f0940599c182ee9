package obvatia.ts.pwb;

import obvatia.bl.pwb.ClientDeliveryNote;

import java.util.ArrayList;

/**
 * A screen that unloads the paternoster sorting cabinet of a batch (through PaterNosterInterface) and
 * prints the papers of the client delivery notes of each tray brought forward.
 */
public interface IPaterNosterUnloader {

	/**
	 * Unloads the cabinet of the batch.
	 */
	void unload(long batchId, boolean printDeliveryNotes, boolean printCustomerStickers, boolean bInscan);

	/**
	 * Prints the delivery notes and/or customer stickers of the client delivery notes of one tray.
	 */
	void printReport(ArrayList<ClientDeliveryNote> cdns, boolean printDeliveryNotes, boolean printCustomerStickers);
}
