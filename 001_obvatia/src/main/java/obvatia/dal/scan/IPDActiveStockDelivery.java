package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActiveStockDelivery extends IPersistenceDelegate<ActiveStockDelivery>
{
	ActiveStockDelivery getActiveStockForSubstitute(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllForActiveOutscanAlternativeProcedure(Transaction trans, long routeControlID) throws ServerArchipelException;

	ActiveStockDelivery getDeliveryByProductForPackers(Transaction transaction, long id, long id2, long id3) throws ServerArchipelException;

	ActiveStockDelivery getDeliveryByProductSizeRoute(Transaction trans, long id, long id2, long id3, ArrayList routeControls_) throws ServerArchipelException;

	ArrayList getInfoForMatLabel(Transaction transaction, long id, long id2, long id3, long id4) throws ServerArchipelException;

	boolean isRouteCompleted(Transaction transaction, long id) throws ServerArchipelException;
}
