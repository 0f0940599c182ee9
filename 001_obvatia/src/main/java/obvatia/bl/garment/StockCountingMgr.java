/*
 * Spring service that looks up the counting days of a distribution point. It takes a transaction
 * for the current session, asks IPDStockCountScheduleDist for the days and always releases the
 * transaction afterwards.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.GenericManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Stock counting at the customers' distribution points: the counting schedules.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockCountingMgr extends GenericManager implements IStockCountingMgr {

	private transient IPDStockCountScheduleDist pdStockCountScheduleDist;

	@Override
	public ArrayList getCountingDaysForDistribPoint(long distribPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(trans, distribPointID);
		} finally {
			// Runs even when the query throws, so the transaction is given back on failure too; if
			// getTransaction failed, trans is still null here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
