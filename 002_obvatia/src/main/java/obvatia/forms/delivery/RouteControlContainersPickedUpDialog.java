/*
 * Window around a RouteControlContainersPickedUpTable. The table takes its header from the route
 * control, is filled at once, and is destroyed when the window is disposed.
 */
package obvatia.forms.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.forms.MainFrame;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JDialog;

/**
 * Window of the containers picked up on a route (of a driving date), per customer or for all.
 */
public class RouteControlContainersPickedUpDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	private RouteControlContainersPickedUpTable containersTable;

	public RouteControlContainersPickedUpDialog(RouteControl routeControl) {
		// Owned by the main frame and not modal, so other screens stay usable.
		super(MainFrame.getInstance(), false);
		setTitle(res.getString("titleContainers"));
		containersTable = new RouteControlContainersPickedUpTable();
		containersTable.displayTableHeaderInfo(routeControl);
		containersTable.populate();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(containersTable, BorderLayout.CENTER);
		setSize(900, 500);
		setLocationRelativeTo(getOwner());
	}

	public void dispose() {
		// The table is destroyed before the window, so it does not outlive the dialog.
		containersTable.actionDestroy();
		super.dispose();
	}
}
