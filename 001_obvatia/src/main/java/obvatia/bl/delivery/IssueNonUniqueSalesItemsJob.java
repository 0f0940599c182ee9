/*
 * issueItems takes one transaction from the TransactionManager and walks the stock room locations
 * in list order. It takes from each location what it can until the delivered amount is covered. It
 * then lowers the reservation row once by the total issued, writes one stock movement for that
 * total, and commits. Any exception rolls back every change of the run and goes to
 * ExceptionHandlerServer. The transaction is released and the progress ended in all cases.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Issues the items without an ID code that a sales packing note line delivers from the stock of
 * a reservation row: the quantity is taken from the stock room locations in the order given, as
 * far as each has it, the row's stock goes down by what was taken, and a stock movement (type 50,
 * sold from stock) records it.
 */
public class IssueNonUniqueSalesItemsJob extends MethodObject {

	private final Session session;
	private final CallbackObject co;
	private final StockReservationPerGrade srpg;
	/**
	 * StockRoomLocation elements; their order decides which location's stock is drawn first.
	 */
	private final ArrayList stockRoomLocations;
	private final PackingNoteLine pnl;

	private StockRoomService stockRoomService;
	private IPDStockQuantity pdStockQuantity;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDReasonCode pdReasonCode;

	public IssueNonUniqueSalesItemsJob(Session session, CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations,
			PackingNoteLine pnl) {
		super();
		this.session = session;
		this.co = co;
		this.srpg = srpg;
		this.stockRoomLocations = stockRoomLocations;
		this.pnl = pnl;
	}

	public void issueItems() throws ServerArchipelException {
		// Without a callback object, no progress is reported.
		ProxyCallbackProgressListener proxyPL = co != null ? new ProxyCallbackProgressListener(co) : null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(stockRoomLocations.size());
			}
			// Starts at the delivered amount. When that is 0 or less, the loop does not run,
			// nothing is written and the empty transaction is committed.
			int remaining = pnl.getDeliveredAmount();
			for (Iterator it = stockRoomLocations.iterator(); it.hasNext() && remaining > 0;) {
				StockRoomLocation location = (StockRoomLocation) it.next();
				StockQuantity sq = pdStockQuantity.getStockQuantity(trans, srpg.getID(), location.getID());
				// A location without a StockQuantity row counts as 0. Example: delivered 10 and
				// locations holding 4 and 9 give takes of 4 and then 6. The loop stops there, so
				// later locations are neither read nor counted on the bar.
				int take = (int) Math.min(remaining, sq == null ? 0 : sq.getQtyNonUnique());
				if (take > 0) {
					stockRoomService.createOrStoreStockQuantityNonUnique(trans, srpg.getID(), location.getID(), -take, false);
					remaining -= take;
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			// Less than the delivered amount when the locations hold too little: with 7 in stock
			// for 10 delivered, 7 are issued and the missing 3 raise no error.
			int issued = pnl.getDeliveredAmount() - remaining;
			if (issued > 0) {
				// updateQtyNONUnique sets the quantity: the row's stored quantity less the issued
				StockReservationPerGrade stored = new StockReservationPerGrade(srpg.getID());
				// Loads the stored row afresh in this transaction instead of using the srpg passed
				// in.
				pdStockReservationPerGrade.load(trans, stored);
				pdStockReservationPerGrade.updateQtyNONUnique(trans, srpg.getID(), (int) (stored.getQtyNonUnique() - issued));
				ReasonCode reasonCode = pdReasonCode.getReasonCodeForDeliveryNote(trans);
				// The movement quantity is negative. Without a delivery-note reason code, the key
				// -1 is passed.
				stockRoomService.createOrStoreStockTransaction(trans, srpg.getID(), reasonCode != null ? reasonCode.getID() : -1L, -issued, false,
						AppServer.getInstance().getTransactionTypeID("50", session.getLocale()));
			}
			if (proxyPL != null) {
				proxyPL.setMessage(issued + " / " + pnl.getDeliveredAmount());
			}
			trans.commit();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}
}
