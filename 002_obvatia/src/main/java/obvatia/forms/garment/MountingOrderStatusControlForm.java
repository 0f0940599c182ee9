/*
 * Puts the mounting orders table of a route status control in a panel and passes the route
 * control, the access level and the close request on to it. The frame's title is taken from the
 * table.
 */
package obvatia.forms.garment;

import obvatia.bl.billing.RouteControl;
import obvatia.swing.JABSTablePanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;

/**
 * The mounting and dismounting orders of a route status control, in a frame of their own opened
 * from the route status control.
 */
public class MountingOrderStatusControlForm extends JPanel {

	private Frame frame;
	private MountingOrdersStatusControlTable mountingOrdersTable;

	public MountingOrderStatusControlForm(int accessLevel, Frame frame) {
		super(new BorderLayout());
		this.frame = frame;
		mountingOrdersTable = new MountingOrdersStatusControlTable();
		mountingOrdersTable.setAccessLevel(accessLevel);
		add(mountingOrdersTable, BorderLayout.CENTER);
		if (frame != null) {
			// The title comes from the table's resource bundle, so the frame and the table always
			// show the same text.
			frame.setTitle(mountingOrdersTable.getTitle());
		}
	}

	/**
	 * Shows the orders of the route status control.
	 */
	public void setParamRouteControl(RouteControl routeControl) {
		// Setting the route control also reloads the rows.
		mountingOrdersTable.setRouteControl(routeControl);
	}

	public void setAccessLevel(int accessLevel) {
		mountingOrdersTable.setAccessLevel(accessLevel);
	}

	public JABSTablePanel getTableToExport() {
		// The same table that is shown is the one exported, so export follows the rows on screen.
		return mountingOrdersTable;
	}

	/**
	 * Closes the screen: its table is destroyed; false when it stays.
	 */
	public boolean actionDestroy() {
		return mountingOrdersTable.actionDestroy();
	}
}
