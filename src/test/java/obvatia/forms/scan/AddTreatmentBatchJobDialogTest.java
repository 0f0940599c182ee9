package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.button.JABSOKButton;

/** The window that adds a treatment batch (AddTreatmentBatchJobDialog). */
class AddTreatmentBatchJobDialogTest {

	/** OK without a treatment type chosen (DEFINEBATCHTREATMENT 0): after the message the window stays for the choice. */
	@Test
	void okWithoutATreatmentTypeKeepsTheWindow() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		SwingUtilities.invokeLater(() -> new AddTreatmentBatchJobDialog(null));
		Window dialog = showing(AddTreatmentBatchJobDialog.class);
		try {
			SwingUtilities.invokeLater(find(dialog, JABSOKButton.class)::doClick);
			// the message that a treatment type must be chosen, closed
			Window message = null;
			for (int i = 0; i < 100 && message == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof Container && find((Container) w, JOptionPane.class) != null)
						message = w;
			}
			SwingUtilities.invokeAndWait(message::dispose);
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(dialog.isShowing());
		} finally {
			SwingUtilities.invokeLater(dialog::dispose);
		}
	}

	private static Window showing(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(100);
		}
		return null;
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}
}
