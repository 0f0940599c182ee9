package obvatia.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.scan.CheckPointScanForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.pwb.PWBSettings;

/**
 * The flag panes of a scan screen (JGenericScanPanel) at the flag screen position of the user's settings.
 */
class FlagPaneTest {

	/**
	 * A flag screen position without a width and height (a settings file holding only the position): the message
	 * pane gets the default size, as the scan itself gives it, instead of none; the stations' pane too.
	 */
	@Test
	void aFlagScreenPositionWithoutSizeGivesTheMessagePaneTheDefaultSize() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		JGenericScanPanel[] form = new JGenericScanPanel[1];
		JFrame frame = new JFrame();
		int x = ABSSettings.getFlagScreenXCoordinate(), y = ABSSettings.getFlagScreenYCoordinate();
		int width = ABSSettings.getFlagScreenWidth(), height = ABSSettings.getFlagScreenHeight();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					form[0] = new CheckPointScanForm(null);
					frame.add(form[0]);
					frame.setSize(1000, 700);
					frame.setVisible(true);
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// set once the screen has read its own settings
			ABSSettings.setFlagScreenXCoordinate(100);
			ABSSettings.setFlagScreenYCoordinate(100);
			ABSSettings.setFlagScreenWidth(0);
			ABSSettings.setFlagScreenHeight(0);
			SwingUtilities.invokeAndWait(() -> form[0].showFlags(new ArrayList()));
			assertEquals(new Dimension(602, 203), form[0].messageFlagPane.getSize());
			// the stations' message pane (PWBSettings) the same
			SwingUtilities.invokeAndWait(() -> PWBSettings.showAllFlags(frame, new ArrayList()));
			java.lang.reflect.Field pane = PWBSettings.class.getDeclaredField("messageFlagPane");
			pane.setAccessible(true);
			assertEquals(new Dimension(602, 203), ((java.awt.Window) pane.get(null)).getSize());
		}
		finally {
			ABSSettings.setFlagScreenXCoordinate(x);
			ABSSettings.setFlagScreenYCoordinate(y);
			ABSSettings.setFlagScreenWidth(width);
			ABSSettings.setFlagScreenHeight(height);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
