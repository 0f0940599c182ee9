/*
 * Declares persistence for ReceiveInStockHistory. It covers a JDBC-level create-or-store, and
 * queries by stock reservation, lot, location and purchase order. It also returns the check-in
 * monitor views as DTO lists and makes several targeted column updates. All methods but
 * createOrStore and getDBColumnByProperty run inside the caller's Transaction. The check-in
 * monitor queries share the stock room location and stock reservation per grade IDs, so one
 * location and reservation can be viewed as corrections, linked work order lines and put-away
 * lines.
 */
package obvatia.dal.garment;

import obvatia.bl.plant.Plant;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of receive in stock history.
 */
public interface IPDReceiveInStockHistory extends IPersistenceDelegate<ReceiveInStockHistory> {

	/**
	 * The caller owns conn and stmt; createOperation picks the create or the store path, and plain
	 * Exception is thrown.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	/**
	 * Takes a whole StockReservationPerGrade rather than its ID and returns a java.sql.Date.
	 */
	Date getMaxReceiveDate(Transaction trans, StockReservationPerGrade srpg) throws ServerArchipelException;

	ArrayList getRSHForPosExport(Transaction trans, Plant plant) throws ServerArchipelException;

	/**
	 * A lot is identified by business unit, product, size definition and lot number together.
	 */
	boolean isLotReceived(Transaction trans, long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException;

	/**
	 * The column name is a plain String, so the caller picks which quantity column changes; qty is
	 * an int.
	 */
	void updateQuantity(Transaction trans, long receiveinstockhistoryID, String column, int qty) throws ServerArchipelException;

	boolean checkRowLocation(Transaction trans, long stockRoomLocationID, long receiveInStockHistoryID) throws ServerArchipelException;

	/**
	 * Returns an int quantity for one history ID; checkRowLocation takes the same ID together with
	 * a stock room location.
	 */
	int getAvailableQtyForReceiveHistory(Transaction trans, long receiveInStockHistoryID) throws ServerArchipelException;

	/**
	 * The get and update export methods take a purchase order number, while
	 * existTransForExportKardexShuttle takes a purchase order ID, so the two keys must not be
	 * mixed.
	 */
	ArrayList getCollectionForExportKardexShuttle(Transaction trans, long purchaseOrderNo) throws ServerArchipelException;

	boolean existTransForExportKardexShuttle(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

	void updateForExportKardexShuttle(Transaction trans, long purchaseOrderNo) throws ServerArchipelException;

	/**
	 * Keyed by stock room location, product, size definition and quality grade, and returns a
	 * typed DTO list.
	 */
	ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(Transaction trans, long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException;

	/**
	 * Two boolean switches change what is returned; typeOfMerchandise is an int code that
	 * getCheckinWOLines also takes.
	 */
	ArrayList<DTOCheckinMonitorCorrections> getCheckinHistoryLines(Transaction trans, long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, boolean checkLineNotComplete, boolean loadPreparedQuantity, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(Transaction trans, long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise) throws ServerArchipelException;

	ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(Transaction trans, long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * checkedOutCompletely is an int, not a boolean; the ForMoveStock variant sets it for a
	 * location and reservation pair instead of one history ID.
	 */
	void updateCheckedOutCompletely(Transaction trans, long receiveInStockHistoryID, int checkedOutCompletely) throws ServerArchipelException;

	void updateCheckedOutCompletelyForMoveStock(Transaction trans, long stockRoomLocationID, long stockReservationPerGradeID, int newCheckedOutCompletely) throws ServerArchipelException;

	/**
	 * Table and column are plain strings, so any table and column can be targeted; value is an
	 * untyped Object and must match the column's type.
	 */
	void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;
}
