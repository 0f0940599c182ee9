/*
 * Writes one new average-price row for each stock row the data layer returns for the product,
 * customer, stock type and size and grade ranges, inside the caller's transaction, reporting
 * progress to an optional listener and committing only when the caller allows it.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockValueAvgpp;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * A new average purchase price for the stock of a product: every reservation row of the product
 * in the sizes and grades asked for (general stock, or related to or owned by the customer)
 * gets a step in its average at the new value per piece, with its stock unchanged.
 */
public class PriceAvgUpdates extends MethodObject {

	private final Session session;

	private IPDStockValueAvgpp pdStockValueAvgpp;

	public PriceAvgUpdates(Session session) {
		super();
		this.session = session;
	}

	public void updatePrices(Transaction trans, ProxyCallbackProgressListener proxyPL, long businessUnitID, boolean allSizes, boolean allQuality,
			String sizeCodeFrom, String sizeCodeTo, String qualityCodeFrom, String qualityCodeTo, String productCode, long productID, long currencyID,
			String actualValue, String actualQty, int typeOfStockID, String customerName, long ownCustomerID, String oldPieceValue,
			double newPieceValue, long reasonCodeID, String remark, boolean canCommit) throws ServerArchipelException {
		ArrayList actual = pdStockValueAvgpp.getAllStockroomsStockValueAvgpp(trans, productID, ownCustomerID, typeOfStockID, allSizes, allQuality,
				sizeCodeFrom, sizeCodeTo, qualityCodeFrom, qualityCodeTo);
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(actual.size());
			// For old value 12.5 and new value 13.0 the message is the product code, then the
			// customer name if there is one, then ": 12.5 -> 13.0".
			proxyPL.setMessage(productCode + (customerName != null ? " " + customerName : "") + ": " + oldPieceValue + " -> " + newPieceValue);
		}
		Date today = new Date(System.currentTimeMillis());
		for (Object o : actual) {
			StockValueAvgpp last = (StockValueAvgpp) o;
			StockValueAvgpp step = new StockValueAvgpp();
			step.setStockReservationPerGrade(last.getStockReservationPerGrade());
			step.setTransactionDate(today);
			// A reason code ID of zero or less means the row gets no reason code.
			step.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
			step.setCurrency(new Currency(currencyID));
			// Quantity zero, with the previous actual stock copied over, leaves the stock
			// unchanged while the purchase price and the piece value both take the new value.
			step.setQuantity(0);
			step.setPurchasePrice(newPieceValue);
			step.setQtyActualStock(last.getQtyActualStock());
			step.setPieceValue(newPieceValue);
			step.setRemark(remark);
			pdStockValueAvgpp.create(trans, step);
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		}
		// With canCommit false the new rows stay uncommitted, for a caller that commits or rolls
		// back the larger transaction itself.
		if (canCommit) {
			trans.commit();
		}
	}
}
