/*
 * Checks the Show columns window built over a panel holding the work order lines' model. It checks
 * that the window fits the screen's height, that Cancel returns its check boxes to the grid's
 * columns, and that one wheel step scrolls its list by at least one box. Each test needs a display
 * and is skipped when headless. The panel goes into a JFrame before the window is built, and both
 * are disposed in finally. components() finds buttons, check boxes and the scroll pane by class in
 * the window's component tree.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.models.garment.WorkOrderLinesTableModel;
import obvatia.swing.button.JABSButton;

/** The grids' Show columns window (JABSGridSettingsNew) fits the screen with the work order lines' many columns. */
class GridSettingsWindowTest {

	private static JABSTablePanel workOrderLinesPanel() {
		ABSSettings.getInstance();
		// Only the Show columns button is asked for; the model comes from initTableModel.
		return new JABSTablePanel(false, JABSTablePanel.BTN_SHOW_COLUMNS) {
			@Override
			protected obvatia.swing.table.IABSTableModel initTableModel() {
				return new WorkOrderLinesTableModel();
			}

			@Override
			protected DataEntryFormIC createDataEntryDialog() {
				return null;
			}
		};
	}

	@Test
	void showColumnsOfTheWorkOrderLinesFitsTheScreen() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		JABSTablePanel panel = workOrderLinesPanel();
		JFrame owner = new JFrame();
		owner.getContentPane().add(panel);
		try {
			JABSGridSettingsNew window = new JABSGridSettingsNew(panel, "Ordered items", panel.getClass().getName(), false, null);
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// The window's top must be at or below 0 and its bottom within the screen height. The
			// message carries both sizes for when it fails.
			assertTrue(window.getY() >= 0 && window.getY() + window.getHeight() <= screen.height,
					"window " + window.getBounds() + " on a screen of " + screen);
			window.dispose();
		} finally {
			owner.dispose();
		}
	}

	/** The window is kept for the next Show columns: after Cancel its boxes show the grid's columns again. */
	@Test
	void cancelLeavesTheBoxesAsTheGridIs() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		JABSTablePanel panel = workOrderLinesPanel();
		JFrame owner = new JFrame();
		owner.getContentPane().add(panel);
		try {
			JABSGridSettingsNew window = new JABSGridSettingsNew(panel, "Ordered items", panel.getClass().getName(), false, null);
			// Buttons and boxes are indexed in the order components() visits the tree, so
			// positions 0 and 1 depend on the window's layout.
			List<Component> buttons = components(window.getContentPane(), JABSButton.class);
			JCheckBox hidden = (JCheckBox) components(window.getContentPane(), JCheckBox.class).get(0);
			hidden.setSelected(false);
			((JABSButton) buttons.get(0)).doClick(); // OK: the grid hides the column
			// The column count after OK, with the first box unticked, is the figure Cancel must
			// leave unchanged.
			int shown = panel.getTable().getColumnModel().getColumnCount();
			hidden.setSelected(true);
			((JABSButton) buttons.get(1)).doClick(); // Cancel
			assertTrue(shown == panel.getTable().getColumnModel().getColumnCount(), "Cancel changed the grid");
			// After Cancel, the box that was ticked again must be back to unticked, matching the
			// hidden column.
			assertFalse(hidden.isSelected(), hidden.getText() + " is ticked, the grid does not show it");
			window.dispose();
		} finally {
			owner.dispose();
		}
	}

	/** One step of the mouse wheel (three units, as on this display) moves the list by at least one box. */
	@Test
	void mouseWheelScrollsTheListByBoxes() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		JABSTablePanel panel = workOrderLinesPanel();
		JFrame owner = new JFrame();
		owner.getContentPane().add(panel);
		try {
			JABSGridSettingsNew window = new JABSGridSettingsNew(panel, "Ordered items", panel.getClass().getName(), false, null);
			// validate lays the window out so the check boxes have their real height before it is
			// read.
			window.validate();
			JScrollPane scrollPane = (JScrollPane) components(window.getContentPane(), JScrollPane.class).get(0);
			int box = components(window.getContentPane(), JCheckBox.class).get(0).getHeight();
			// One wheel notch down at (10,10): unit scrolling with a scroll amount of 3 and a
			// rotation of 1.
			scrollPane.dispatchEvent(new MouseWheelEvent(scrollPane, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0,
					false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
			// The view starts at the top, so its y position after the event is the distance
			// scrolled.
			int moved = scrollPane.getViewport().getViewPosition().y;
			assertTrue(moved >= box, "one wheel step moved the list " + moved + " pixels, a box is " + box + " high");
			window.dispose();
		} finally {
			owner.dispose();
		}
	}

	/**
	 * Depth-first search. A component of the type is collected and not searched further, and any
	 * other container is searched recursively, so results come in child order.
	 */
	private static List<Component> components(Container container, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(c);
			} else if (c instanceof Container) {
				found.addAll(components((Container) c, type));
			}
		}
		return found;
	}
}
