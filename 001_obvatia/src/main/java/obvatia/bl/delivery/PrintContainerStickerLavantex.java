/*
 * Frames PrintASCIIContainerStickerLST with a borrowed transaction and an optional progress proxy,
 * and calls its single-note overload once per copy. Each call writes its own file, so three copies
 * give three files. The transaction is only read from; finally releases it and ends the progress.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Prints the container stickers of a delivery note as plain ASCII (see
 * PrintASCIIContainerStickerLST), one sticker per collo of the note, as many times as copies are
 * asked.
 */
public class PrintContainerStickerLavantex extends MethodObject {

	private final Session session;

	public PrintContainerStickerLavantex(Session session) {
		super();
		this.session = session;
	}

	public void printStickers(CallbackObject pl, long packingNoteID, int noOfCopies) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			// A single printer is shared by all copies because it keeps no state between calls.
			PrintASCIIContainerStickerLST printer = new PrintASCIIContainerStickerLST(session);
			// The note's number of colli decides the stickers per copy.
			for (int copy = 0; copy < Math.max(1, noOfCopies); copy++) {
				// Runs at least once: a noOfCopies of 0 or below still prints one copy.
				printer.printStickers(trans, packingNoteID, 0);
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}
}
