package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AppServerClusterContent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public AppServerClusterContent() {
		super();
	}

	public AppServerClusterContent(long id) {
		this();
		setID(id);
	}

	private int actualStatus;

	public int getActualStatus() {
		return actualStatus;
	}

	public void setActualStatus(int actualStatus) {
		this.actualStatus = actualStatus;
	}

	private AppServerCluster appServerCluster;

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

}
