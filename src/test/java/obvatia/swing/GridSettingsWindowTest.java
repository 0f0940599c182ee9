package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.models.garment.WorkOrderLinesTableModel;

/** The grids' Show columns window (JABSGridSettingsNew) fits the screen with the work order lines' many columns. */
class GridSettingsWindowTest {

	@Test
	void showColumnsOfTheWorkOrderLinesFitsTheScreen() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ABSSettings.getInstance();
		JABSTablePanel panel = new JABSTablePanel(false, JABSTablePanel.BTN_SHOW_COLUMNS) {
			@Override
			protected obvatia.swing.table.IABSTableModel initTableModel() {
				return new WorkOrderLinesTableModel();
			}

			@Override
			protected DataEntryFormIC createDataEntryDialog() {
				return null;
			}
		};
		JFrame owner = new JFrame();
		owner.getContentPane().add(panel);
		try {
			JABSGridSettingsNew window = new JABSGridSettingsNew(panel, "Ordered items", panel.getClass().getName(), false, null);
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			assertTrue(window.getY() >= 0 && window.getY() + window.getHeight() <= screen.height,
					"window " + window.getBounds() + " on a screen of " + screen);
			window.dispose();
		} finally {
			owner.dispose();
		}
	}
}
