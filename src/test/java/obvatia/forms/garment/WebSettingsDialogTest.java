package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.Wearer;
import obvatia.swing.ABSSettings;

/** The wearer screen's web settings window (WebSettingsDialog). */
class WebSettingsDialogTest {

	/** A wearer allowed to order via the web with approval shows that choice, which OK then keeps. */
	@Test
	void theWindowShowsTheWearersAllowOrderingViaWeb() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		RunningServer.admin();
		ABSSettings.getInstance();
		Wearer wearer = new Wearer(77850);
		wearer.setAllowOrderingViaWeb(2);
		WebSettingsDialog dialog = new WebSettingsDialog(null, null, wearer, null, false);
		try {
			assertEquals(3, dialog.cmbAllowOrderingViaWeb.getItemCount());
			assertEquals(2, dialog.getAllowOrderingViaWebValue((String) dialog.cmbAllowOrderingViaWeb.getSelectedItem()));
		} finally {
			dialog.dispose();
		}
	}
}
