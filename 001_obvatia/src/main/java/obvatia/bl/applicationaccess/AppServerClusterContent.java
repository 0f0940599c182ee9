/*
 * Extends an application server record with a membership status and a back reference to the owning
 * cluster. One server can then appear in a cluster's member list while keeping its own name, port
 * and key.
 */
package obvatia.bl.applicationaccess;

/**
 * An application server as a member of a cluster, with its state in the cluster (1 running,
 * 2 not answering, 3 this server, 4 master, 5 no heart beat, 6 shut down). Its key is the
 * application server's key.
 */
public class AppServerClusterContent extends ApplicationServer {

	private static final long serialVersionUID = 1L;

	public AppServerClusterContent() {
		super();
	}

	public AppServerClusterContent(long id) {
		this();
		setID(id);
	}

	/**
	 * Plain int with no range check; it stays 0 until set, which is none of the codes listed
	 * above.
	 */
	private int actualStatus;

	public int getActualStatus() {
		return actualStatus;
	}

	public void setActualStatus(int actualStatus) {
		this.actualStatus = actualStatus;
	}

	/**
	 * Back reference to the owning cluster; nothing here keeps it in step with that cluster's
	 * member list.
	 */
	private AppServerCluster appServerCluster;

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

}
