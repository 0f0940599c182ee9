/*
 * Creates a cluster through the server, opens it in the cluster screen, types a new description
 * into its private text field, and checks two things: that the screen reports a change, and that
 * storing writes the text back. The cluster is then deleted.
 */
package obvatia.forms.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;

/** The app server cluster screen's window of a cluster. */
class AppServerClusterScreenTest {

	@Test
	void aTypedDescriptionMarksTheClusterChangedSoThatLeavingItStoresIt() throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		ABSSettings.getInstance();
		AppServerCluster cluster = new AppServerCluster();
		cluster.setCode("CL42001");
		cluster.setDescription("Cluster");
		cluster.setType(0);
		// genericCreate returns the new row's id, which the screen's load, the final genericLoad
		// and the genericDelete all use.
		long id = proxy.getApplicationAccessMgr().genericCreate(cluster);
		AppServerClusterDialog.JAppServerCluster screen = new AppServerClusterDialog.JAppServerCluster();
		screen.setMode(2);
		AppServerCluster shown = (AppServerCluster) screen.load(id);
		screen.displayObject(shown);
		// The field is private, so reflection reaches it, and renaming txtDescription makes
		// getDeclaredField throw NoSuchFieldException.
		java.lang.reflect.Field description = AppServerClusterDialog.JAppServerCluster.class.getDeclaredField("txtDescription");
		description.setAccessible(true);
		((javax.swing.JTextField) description.get(screen)).setText("Cluster changed");
		// what makes the window ask "You made some changes" on > and Exit, and store on Yes
		assertTrue(screen.isSomethingChanged());
		screen.mapScreenToObject(shown);
		screen.store();
		assertEquals("Cluster changed", ((AppServerCluster) proxy.getApplicationAccessMgr().genericLoad(id, AppServerCluster.class)).getDescription());
		proxy.getApplicationAccessMgr().genericDelete(id, AppServerCluster.class);
	}
}
