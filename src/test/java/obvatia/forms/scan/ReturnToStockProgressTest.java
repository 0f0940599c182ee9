package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSUtil;
import obvatia.util.JModalGenerationProgress;

/**
 * Return to stock with Generate wo (JReturnToStock.startReplace): its replace thread starts the callback thread
 * before the modal progress window is shown; the window closes when the server's process ends, and processFinished
 * (which returns the garment) runs.
 */
class ReturnToStockProgressTest {

	@Test
	void theProgressWindowShownAfterItsPollStartedClosesWhenTheServerProcessEnds() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		JModalGenerationProgress progressDlg = new JModalGenerationProgress("Replacement", false, true, true);
		CountDownLatch finished = new CountDownLatch(1);
		progressDlg.addABSProcessListener(new ABSProcessListener() {
			public void processStarted() {
			}

			public void processFinished() {
				finished.countDown();
			}
		});
		CallbackObject callbackObj = new CallbackObject("ReturnToStockProgressTest");
		progressDlg.setCallbackObject(callbackObj);
		// as ReplaceThread's constructor: the poll starts while the window is not shown yet
		new CallbackThread(progressDlg, callbackObj).start();
		Thread.sleep(1000);
		SwingUtilities.invokeLater(() -> progressDlg.setVisible(true));
		try {
			long today = ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
			proxy.getGarmentMgr().replacementRenewalWithPhasedDelivery(progressDlg.getCallbackObject(), 0, new ArrayList(), true, "", today,
					today, null, 1, false, false, 0, "", false, "ReturnToStock", -1, false, false, -1, -1, new BusinessUnit(1), null);
			assertTrue(finished.await(10, TimeUnit.SECONDS));
			for (int i = 0; i < 50 && progressDlg.isDisplayable(); i++)
				Thread.sleep(100);
			assertFalse(progressDlg.isDisplayable());
		}
		finally {
			SwingUtilities.invokeLater(progressDlg::dispose);
		}
	}
}
