/*
 * Data-entry dialog for one PickedUpContainers row of a table model. The presentation object it
 * creates maps load, create, store and remove onto the delivery manager's generic calls for that
 * class.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PickedUpContainers;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Adds, changes and shows one row of containers picked up on a route: customer, department,
 * consumption point, container type and quantity.
 */
public class RouteControlContainersPickedUpDetailDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	public RouteControlContainersPickedUpDetailDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
		}
		setSize(500, 300);
		setTitleForm(res.getString("titleContainers"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		// Only persistence is supplied here; the form itself comes from
		// JRouteControlContainersPickedUp.
		return new JRouteControlContainersPickedUp() {
			public PickedUpContainers load(long id) throws Exception {
				return (PickedUpContainers) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(id, PickedUpContainers.class);
			}

			public void create() throws Exception {
				PickedUpContainers puc = getCurrentObject();
				// The server's new key is put back on the object, so later store and remove calls
				// address the created row.
				puc.setID(ProxyAppServer.getInstance().getDeliveryMgr().genericCreate(puc));
			}

			public void store() throws Exception {
				ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(getCurrentObject());
			}

			public void remove() throws Exception {
				// Deletes by key and class, not by passing the object.
				ProxyAppServer.getInstance().getDeliveryMgr().genericDelete(getCurrentObject().getID(), PickedUpContainers.class);
			}
		};
	}
}
