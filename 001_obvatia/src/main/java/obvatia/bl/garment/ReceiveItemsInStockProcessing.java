/*
 * Books the side effects of receiving garments. processingForFIFOValuation adds or takes out a
 * FIFO valuation layer, and computeAVGPP writes a new average purchase price row from the current
 * stock and the received quantity. updatePOForReceiveItemIntoStockPO sets the order status from
 * its lines, and handleFailureForStockTransfer only logs. Every database step uses the Transaction
 * the caller passes in. The service and data-access fields are dereferenced without null checks,
 * so they must hold instances before these methods run.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import org.apache.log4j.Logger;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDStockValueAvgpp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * What goes with receiving garments of a purchase order in a stock room: their value in the
 * FIFO valuation or in the average purchase price of the stock, and the status of the order
 * once its lines are received.
 */
public class ReceiveItemsInStockProcessing extends MethodObject {

	private static final Logger log = Logger.getLogger(ReceiveItemsInStockProcessing.class);

	/**
	 * Only its locale is used, to look up the order status in updatePOForReceiveItemIntoStockPO.
	 */
	private final Session session;

	private StockRoomService stockRoomService;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDStockValueAvgpp pdStockValueAvgpp;
	private IPDCurrency pdCurrency;

	public ReceiveItemsInStockProcessing(Session session) {
		super();
		this.session = session;
	}

	/**
	 * A reception (quantity above 0) of new garments valued FIFO becomes a FIFO layer at the
	 * purchase price in the plant's currency; a correction below 0 takes the quantity out of the
	 * oldest layers.
	 */
	public void processingForFIFOValuation(Transaction trans, boolean customerOwned, int quantity, String remark, long purchaseOrderNumber,
			double purchasePrice, long currencyID, long stockDefinitionPerItemID, StockReservationPerGrade srg, QualityGrade qualityGrade)
			throws ServerArchipelException {
		// Any one of these conditions ends the call with nothing written. The checks run in this
		// order, so qualityGrade is read only when the goods are not customer owned and the
		// quantity is not 0; a null grade fails only then.
		if (customerOwned || quantity == 0 || !qualityGrade.isNewGarment() || qualityGrade.getStockValuationMethod() != 1
				|| !stockRoomService.hasModuleFifoValuation()) {
			return;
		}
		if (quantity < 0) {
			// A negative quantity is a correction: -3 is passed to decreaseStockValueFifo as 3,
			// and no new layer is created.
			stockRoomService.decreaseStockValueFifo(trans, srg, -quantity, 1, null, null);
			return;
		}
		Currency currency = new Currency(currencyID);
		// loadInfo fills the Currency made from the id before it is used in the conversion to the
		// plant currency.
		pdCurrency.loadInfo(trans, currency);
		StockValueFifo svf = new StockValueFifo();
		svf.setStockReservationPerGrade(srg);
		svf.setTransactionDate(new Date(System.currentTimeMillis()));
		svf.setTransactionType(1);
		svf.setOrigin(1);
		svf.setPurchaseOrderNumber(String.valueOf(purchaseOrderNumber));
		svf.setPieceValue(stockRoomService.convertToPlantCurrency(trans, purchasePrice, currency));
		// A new layer starts with all its received pieces still in stock, so quantity and actual
		// stock are equal.
		svf.setQuantity(quantity);
		svf.setQtyActualStock(quantity);
		svf.setRemark(remark);
		stockRoomService.createOrStoreStockValueFifo(trans, svf);
	}

	/**
	 * The status of the order after a reception: completed (40) when every line has received
	 * what it still ordered, otherwise received (30). Returns whether it is completed.
	 */
	public boolean updatePOForReceiveItemIntoStockPO(Transaction trans, PurchaseOrderHeader purchaseOrderHeader, int quantityNotBookedYet)
			throws ServerArchipelException {
		if (purchaseOrderHeader == null) {
			return false;
		}
		// the lines with their quantities ordered, cancelled and received
		ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.loadAll(trans, purchaseOrderHeader.getID());
		// Starts negative by the pieces received but not yet booked on the lines, so those pieces
		// count as already received.
		int open = -quantityNotBookedYet;
		if (lines != null) {
			for (PurchaseOrderLine pol : lines) {
				// Each line adds what it still expects, never less than 0, so an over-received
				// line cannot offset another line. Example: lines (10 ordered, 0 cancelled, 6
				// received) and (5, 2, 3) give 4 + 0. With 4 pieces not yet booked, open is 0 and
				// the order is completed; with 1, open is 3 and the order stays received.
				open += Math.max(0, pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityReceived());
			}
		}
		// With no lines, open is just minus the unbooked pieces, so the order counts as completed
		// whenever that count is 0 or more.
		boolean completed = open <= 0;
		long statusID = AppServer.getInstance().getStatusID("PO", completed ? "40" : "30", session.getLocale());
		// Writes the status to the database first, then sets it on the object the caller holds, so
		// both agree after the call.
		pdPurchaseOrderHeader.updateColumn(trans, "PURCHASEORDERHEADER", "STATUS_ID", purchaseOrderHeader.getID(), Long.valueOf(statusID), Types.NUMERIC);
		purchaseOrderHeader.setStatus(new Status(statusID));
		return completed;
	}

	/**
	 * Garments received for a transfer of stock that the transfer could not take: the transfer
	 * keeps its quantities, and the failure is written to the log of the server.
	 */
	public void handleFailureForStockTransfer(Transaction trans, long stockTransferHeaderID, QualityGrade qualityGrade) throws ServerArchipelException {
		// Only writes a log line; nothing in the database changes. A null grade shows as -1 in the
		// message.
		ExceptionHandlerServer.addToLogOnly("Stock transfer " + stockTransferHeaderID + ": received garments of grade "
				+ (qualityGrade != null ? qualityGrade.getID() : -1L) + " not booked on the transfer");
	}

	/**
	 * The average purchase price of the stock after a reception: the stock already there at its
	 * average price and the received quantity at its purchase price (with the transport costs
	 * of the line, in the currency given) give the new average, which is recorded with the
	 * quantities.
	 */
	public void computeAVGPP(Transaction trans, long productID, long sizeDefinitionID, long qualityGradeID, long stockRoomID, long customerID,
			long stockValueAvgppID, long stockReservationPerGradeID, long currencyID, long reasonCodeID, long stockTransactionID, int quantity,
			boolean isReception, long stockTransferHeaderID, boolean isUpdatingTransferStock, PurchaseOrderLine poLine,
			PurchaseOrderHeader purchaseOrderHeader, Currency poCurrency, StockRoom stockroom, int transportCostPerc, boolean isNewGarment)
			throws SQLException, ServerArchipelException {
		// The first element is taken as the current stock value. With no rows, the stock counts as
		// 0 pieces worth 0.
		ArrayList actual = pdStockValueAvgpp.getActualStockValueAvgpp(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerID);
		long stockQty = 0;
		double stockValue = 0;
		if (actual != null && !actual.isEmpty()) {
			StockValueAvgpp last = (StockValueAvgpp) actual.get(0);
			stockQty = last.getQtyActualStock();
			// Total value of the stock on hand: 10 pieces at 20 give 200.
			stockValue = last.getQtyActualStock() * last.getPieceValue();
		}
		double price = poLine != null ? poLine.getPurchasePrice() : 0;
		// Adds the transport cost percentage, so 20 with 5 percent becomes 21.0. A null line gives
		// a price of 0.
		price = price * (100 + transportCostPerc) / 100.0;
		if (poCurrency != null) {
			if (poCurrency.getExchangeRate() == 0) {
				// An exchange rate of 0 is treated as not yet loaded, so loadInfo runs before the
				// rate is used.
				pdCurrency.loadInfo(trans, poCurrency);
			}
			Currency target = new Currency(currencyID);
			pdCurrency.loadInfo(trans, target);
			if (target.getExchangeRate() != 0 && target.getID() != poCurrency.getID()) {
				// Converts from the order currency to the target: 21 at rate 1.2 into a currency
				// at rate 1.0 gives 25.2. There is no conversion when the target rate is 0 or both
				// are the same currency.
				price = price * poCurrency.getExchangeRate() / target.getExchangeRate();
			}
		}
		long newQty = stockQty + (isReception ? quantity : -quantity);
		// Receptions add value at the new price. Removals take value at the current average
		// (stockValue / stockQty), or at price when no stock is on hand, which avoids dividing by
		// 0.
		double newValue = stockValue + (isReception ? quantity * price : -quantity * (stockQty > 0 ? stockValue / stockQty : price));
		StockValueAvgpp svap = new StockValueAvgpp();
		svap.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		svap.setTransactionDate(new Date(System.currentTimeMillis()));
		svap.setStockTransaction(stockTransactionID > 0 ? new StockTransaction(stockTransactionID) : null);
		svap.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
		svap.setCurrency(new Currency(currencyID));
		svap.setPurchaseOrderNumber(purchaseOrderHeader != null ? purchaseOrderHeader.getPurchaseOrderNumber() : -1L);
		// Signed: positive for a reception and negative for a removal. qtyActualStock carries the
		// resulting stock.
		svap.setQuantity(isReception ? quantity : -quantity);
		svap.setPurchasePrice(price);
		svap.setQtyActualStock(newQty);
		// Example: 10 pieces at 20 plus 5 at 26 give 15 pieces worth 330, so 22 each. When the new
		// quantity is 0 or less, the piece value falls back to price.
		svap.setPieceValue(newQty > 0 ? newValue / newQty : price);
		// Always creates a row; this method has no update path.
		pdStockValueAvgpp.create(trans, svap);
		if (isUpdatingTransferStock) {
			// stockroom is dereferenced only here, so it may be null unless
			// isUpdatingTransferStock is true.
			log.info("Average purchase price of transfer " + stockTransferHeaderID + " updated for stock room " + stockroom.getID());
		}
	}
}
