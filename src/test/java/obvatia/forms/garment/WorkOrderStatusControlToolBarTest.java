/*
 * Builds the work order status control on the event thread and takes its private allGarmTable
 * panel. It then walks every component below the panel's BorderLayout SOUTH slot to check that one
 * of them is a JABSScrollableToolBar.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSScrollableToolBar;

/** The work order status control shows its tool bar (Show columns, Mark all, ...) below its process buttons. */
class WorkOrderStatusControlToolBarTest {

	@Test
	void theWorkOrderStatusControlOffersItsToolBar() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		// A one-element array carries the result out of the event thread lambda.
		boolean[] toolBar = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				Field allGarments = JWorkOrderStatusControl.class.getDeclaredField("allGarmTable");
				allGarments.setAccessible(true);
				Container table = (Container) allGarments.get(new JWorkOrderStatusControl());
				// what the panel lays out at its bottom holds the tool bar
				List<Component> all = new ArrayList<Component>(List.of(((BorderLayout) table.getLayout()).getLayoutComponent(BorderLayout.SOUTH)));
				// A breadth-first walk appends each container's children to the list while
				// iterating it, and because size() is read on every pass, those children are
				// visited too.
				for (int i = 0; i < all.size(); i++) {
					if (all.get(i) instanceof Container)
						all.addAll(List.of(((Container) all.get(i)).getComponents()));
					// Ors in each match, so one tool bar anywhere under SOUTH is enough.
					toolBar[0] |= all.get(i) instanceof JABSScrollableToolBar;
				}
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(toolBar[0]);
	}
}
