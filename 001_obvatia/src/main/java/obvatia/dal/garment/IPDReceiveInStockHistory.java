package obvatia.dal.garment;

import java.sql.Date;
import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of receive in stock history.
 */
public interface IPDReceiveInStockHistory extends IPersistenceDelegate<ReceiveInStockHistory> {

	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	ArrayList getCollectionForExportKardexShuttle(Transaction trans, long purchaseOrderNo) throws ServerArchipelException;

	void updateForExportKardexShuttle(Transaction trans, long purchaseOrderNo) throws ServerArchipelException;

	void existTransForExportKardexShuttle(Transaction trans, long id) throws ServerArchipelException;

	int getAvailableQtyForReceiveHistory(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getCheckinHistoryLines(Transaction trans, long id, long id2, long id3, boolean flag, boolean flag5, int value) throws ServerArchipelException;

	ArrayList getCheckinPutAwayLines(Transaction trans, long id, long id2) throws ServerArchipelException;

	ArrayList getCheckinWOLines(Transaction trans, long id, long id2, long id3, int value) throws ServerArchipelException;

	Date getMaxReceiveDate(Transaction trans, StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;

	void getPurchaseOrderInformations(Transaction trans, long id, long id2, long id3, long id4) throws ServerArchipelException;

	boolean isLotReceived(Transaction trans, long id, long id2, long id3, String string) throws ServerArchipelException;

	void updateCheckedOutCompletely(Transaction trans, long id, int value) throws ServerArchipelException;

	void updateColumn(Transaction trans, String string, String string2, long id, int value) throws ServerArchipelException;

	void updateQuantity(Transaction trans, long id, String string, int value) throws ServerArchipelException;
}
