/*
 * A persistent object pointing to one AppServerCluster; the id constructor sets only the ID,
 * leaving the cluster null until setAppServerCluster is called.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class FailOverMaster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public FailOverMaster() {
		super();
	}

	public FailOverMaster(long id) {
		this();
		setID(id);
	}

	private AppServerCluster appServerCluster;

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

}
