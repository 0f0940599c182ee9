/*
 * Declares read queries for StockValueAvgpp records, keyed by stock room, product, size, quality
 * grade and customer. The queries come at three levels: current values, per-item detail history,
 * and a general listing by purchase number. All of them return raw ArrayLists.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.StockValueAvgpp;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock value avgpp.
 */
public interface IPDStockValueAvgpp extends IPersistenceDelegate<StockValueAvgpp> {

	ArrayList getActualStockValueAvgpp(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, long customerID) throws ServerArchipelException;

	/**
	 * customerID comes before qualityGradeID here, the reverse of getActualStockValueAvgpp.
	 * Besides showEntireHistory, it takes a java.sql.Date pair df and dt and a SelectionCriteria.
	 */
	ArrayList getAllStockValueAvgppDetails(Transaction trans, long stockRoomID, long productID, long sizeID, long customerID, long qualityGradeID, boolean showEntireHistory, Date df, Date dt, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllStockValueAvgppGeneral(Transaction trans, long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Covers all stock rooms for one product and customer. Sizes and grades come either from the
	 * allSizes and allGrades flags or from the code ranges passed as strings.
	 */
	ArrayList getAllStockroomsStockValueAvgpp(Transaction trans, long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String sizeCodeFrom, String sizeCodeTo, String gradeCodeFrom, String gradeCodeTo) throws ServerArchipelException;
}
