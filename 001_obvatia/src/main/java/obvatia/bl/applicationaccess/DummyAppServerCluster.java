/*
 * Carries a list of DescriptionObject entries holding the shutdown message in every language;
 * loadAllShutDownClusterMessages returns it and storeAllShutDownClusterMessages takes it back.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import java.util.ArrayList;

import java.io.Serializable;

public class DummyAppServerCluster implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<DescriptionObject> allDescriptions;

	public ArrayList<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

}
