package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;

/** The available / selected window (JABSAvailableOptions), as the product screen's finishing methods use it. */
class AvailableOptionsTest {

	/** A window choosing among finishing methods; validSave false stands for a save the subclass refuses. */
	private static class Choice extends JABSAvailableOptions {
		private final ArrayList all;
		boolean validSave = true;

		Choice(ArrayList all, int selectionMode) {
			super(0, null, false, false, selectionMode);
			this.all = all;
		}

		protected IABSTableModel initTableModel() {
			return new ABSPOTableModel() {
				public int getColumnCount() {
					return 2;
				}

				public Object getValueAt(int row, int column) {
					FinishingMethod fm = (FinishingMethod) getObjectAt(row);
					return fm == null ? null : column == 0 ? fm.getCode() : fm.getDescription();
				}
			};
		}

		public void fillHeaderPanelControls() {
		}

		protected void createHeaderPanel() {
			headerPanel = new javax.swing.JPanel();
		}

		public PersistentObject selectedObject2TableObject(PersistentObject po) {
			return po;
		}

		public ArrayList getCollectionSelected() {
			return new ArrayList();
		}

		public ArrayList getInitialCollectionAvailable() {
			return all;
		}

		public boolean validateSelectedValues() {
			return validSave;
		}
	}

	private static ArrayList methods(long firstID, String... codes) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < codes.length; i++) {
			FinishingMethod fm = new FinishingMethod(firstID + i);
			fm.setCode(codes[i]);
			list.add(fm);
		}
		return list;
	}

	/** The window's close button, changes made, "save them?" answered Yes and the save refused: the window stays open. */
	@Test
	void aRefusedSaveOnTheCloseButtonKeepsTheWindowOpen() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ABSSettings.getInstance();
		Choice window = new Choice(methods(77780, "FOLD", "HANG"), ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		try {
			window.actionOpen(0, null);
			window.actionSelectAll();
			window.validSave = false;
			Thread yes = new Thread(() -> pressYes());
			yes.start();
			// on the event thread, as the close button's event comes
			javax.swing.SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
			yes.join(10000);
			assertTrue(window.isVisible(), "the window closed although its changes were not saved");
			assertEquals(2, window.getTableModelSelected().getRowCount());
		} finally {
			window.setVisible(false);
			window.dispose();
		}
	}

	/** Rows chosen apart (the first and the third) move to the selected table; the row between them stays available. */
	@Test
	void rowsChosenApartMoveAndTheRowBetweenStaysAvailable() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ABSSettings.getInstance();
		ArrayList all = methods(77840, "FOLD", "HANG", "ROLL");
		Choice window = new Choice(all, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		try {
			window.actionOpen(0, null);
			window.getTableAvailable().setRowSelectionInterval(0, 0);
			window.getTableAvailable().addRowSelectionInterval(2, 2);
			window.actionSelectOne();
			assertEquals(2, window.getTableModelSelected().getRowCount());
			assertEquals(1, window.getTableModelAvailable().getRowCount());
			assertEquals(all.get(1), window.getTableModelAvailable().getObjectAt(0));
		} finally {
			window.setVisible(false);
			window.dispose();
		}
	}

	/** Answers Yes to the confirmation the window shows. */
	private static void pressYes() {
		String yes = UIManager.getString("OptionPane.yesButtonText");
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					for (JButton b : buttons(((JDialog) w).getContentPane())) {
						if (yes.equals(b.getText())) {
							javax.swing.SwingUtilities.invokeLater(b::doClick);
							return;
						}
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static ArrayList<JButton> buttons(java.awt.Container c) {
		ArrayList<JButton> found = new ArrayList<JButton>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton) {
				found.add((JButton) child);
			} else if (child instanceof java.awt.Container) {
				found.addAll(buttons((java.awt.Container) child));
			}
		}
		return found;
	}
}
