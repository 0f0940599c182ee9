package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.Main;
import obvatia.bl.RunningServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;

/**
 * The cart assistant's container counts, processed for the caller's session in a nested web service session.
 */
class CartAssistTest {

	/** The transaction taken for the caller's session goes back to the pool; the session is not left holding it. */
	@Test
	void containerCountsLeaveNoTransactionWithTheCaller() throws Exception {
		RunningServer.admin();
		Session session = AppServer.getInstance().getSessionByWorkStation("WS01");
		AppServer.startNestedSession(session);
		try {
			Main.applicationContext.getBean(DeliveryMgr.class).processContainerCounts(new InputProcessContainer());
		} finally {
			AppServer.endNestedSession();
		}
		assertTrue(session.getTransaction() == null);
	}
}
