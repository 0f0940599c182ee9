/*
 * Radio button choices for the cluster type, with their texts read from the AppServerCluster_Res
 * bundle.
 */
package obvatia.forms.applicationaccess;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.util.ABSResourceBundle;

/**
 * The types of an application server cluster: 0 load balancing cluster, 1 the cluster of a single
 * application server.
 */
public class ClusterTypeBBtnGroup extends ABSRBBtnGroupModel {

	public ClusterTypeBBtnGroup(AppServerClusterTable parent) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("AppServerCluster_Res");
		// Values and texts pair up by index, so 0 goes with the load balancing text and 1 with the
		// server text.
		optionValues = new int[] {0, 1};
		optionText = new String[] {res.getString("optClusterTypeLoadBalancing"), res.getString("optClusterTypeServer")};
	}
}
