/*
 * Data entry dialog for an application server cluster, whose form is the nested JAppServerCluster.
 * The form loads all application servers into the master server box once, when it is built. It
 * maps a cluster's code, description and master server to editable fields, and lists the member
 * servers as read-only "name:port" text. displayObject shows a new, empty cluster in place of a
 * missing record or in mode 1. create stores a new cluster and keeps the ID the server returns;
 * store updates an existing one.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Window of an application server cluster: its code, description and master server, and the
 * application servers in it.
 */
public class AppServerClusterDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	private final AppServerClusterTable parentTable;

	public AppServerClusterDialog(AppServerClusterTable parentTable, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		this.parentTable = parentTable;
		setTitleForm(ABSResourceBundle.getBundle("AppServerCluster_Res").getString("titleAppServerCluster"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		// Called by JDataEntryDialog to get the form it shows.
		return new JAppServerCluster();
	}

	/** The fields of a cluster. */
	static class JAppServerCluster extends JABSPresentationObject {

		private static final long serialVersionUID = 1L;

		private final ABSResourceBundle res = ABSResourceBundle.getBundle("AppServerCluster_Res");
		private final JABSTextField txtCode = new JABSTextField();
		private final JABSTextField txtDescription = new JABSTextField();
		/**
		 * Also the combo box's model, so the servers loaded below become the choices for the
		 * master server.
		 */
		private final ServerModel serverModel = new ServerModel();
		private final JABSComboBox cmbMasterServer = new JABSComboBox(serverModel);
		private final DefaultListModel<String> servers = new DefaultListModel<String>();

		JAppServerCluster() {
			super();
			txtCode.setNoOfChars(20);
			txtCode.setNotNull(true);
			txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtDescription.setNoOfChars(60);
			txtDescription.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
			cmbMasterServer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			try {
				// A failure to load the servers is reported and leaves the box without choices;
				// the form is still built.
				serverModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), ApplicationServer.class));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			ABSGridBagPanel panel = new ABSGridBagPanel();
			JLabel lblCode = new JLabel(res.getString("lblCode"));
			lblCode.setLabelFor(txtCode);
			panel.addComponent(lblCode, 1, 1);
			panel.addComponent(txtCode, 1, 2);
			panel.addComponent(new JLabel(res.getString("lblDescription")), 2, 1);
			panel.addComponent(txtDescription, 2, 2);
			panel.addComponent(new JLabel(res.getString("lblMasterServer")), 3, 1);
			panel.addComponent(cmbMasterServer, 3, 2);
			panel.addComponent(new JLabel(res.getString("lblServers")), 4, 1);
			// Member servers are only shown; mapScreenToObject writes nothing back from this list.
			JScrollPane scroll = new JScrollPane(new JList<String>(servers));
			scroll.setPreferredSize(new java.awt.Dimension(300, 100));
			panel.addComponent(scroll, 4, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
			// built after the super constructor took the fields: a changed field marks the cluster changed
			addComponent(txtCode);
			addComponent(txtDescription);
			addComponent(cmbMasterServer);
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(id, AppServerCluster.class);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			AppServerCluster cluster = (AppServerCluster) po;
			// A null cluster clears every field and the list.
			txtCode.setText(cluster == null ? "" : cluster.getCode());
			txtDescription.setText(cluster == null ? "" : cluster.getDescription());
			cmbMasterServer.setSelectedItem(cluster == null ? null : cluster.getMasterApplicationServer());
			// The list is cleared first so that the members of a previously shown cluster do not
			// remain.
			servers.clear();
			if (cluster != null && cluster.getAllApplicationServers() != null) {
				for (AppServerClusterContent content : cluster.getAllApplicationServers()) {
					// A member on server "srv1" with port 4100 shows as "srv1:4100".
					servers.addElement(content.getServerName() + ":" + content.getServerPort());
				}
			}
		}

		protected void mapScreenToObject(PersistentObject po) {
			AppServerCluster cluster = (AppServerCluster) po;
			cluster.setCode(txtCode.getText());
			cluster.setDescription(txtDescription.getText());
			// The selection is an ApplicationServer row object of serverModel, or null when none
			// is chosen.
			cluster.setMasterApplicationServer((ApplicationServer) cmbMasterServer.getSelectedItem());
		}

		public void displayObject(PersistentObject po) {
			// In mode 1 the record passed in is ignored and a fresh cluster is shown.
			super.displayObject(po == null || getMode() == 1 ? newCluster() : po);
		}

		private AppServerCluster newCluster() {
			AppServerCluster cluster = new AppServerCluster();
			// New clusters start with type 0 and an empty member list rather than null.
			cluster.setType(0);
			cluster.setAllApplicationServers(new ArrayList<AppServerClusterContent>());
			return cluster;
		}

		public void create() throws Exception {
			AppServerCluster cluster = (AppServerCluster) getCurrentObject();
			// The ID from the server is put on the object, so after the create the current object
			// refers to the stored row.
			cluster.setID(ProxyAppServer.getInstance().getApplicationAccessMgr().genericCreate(cluster));
		}

		public void store() throws Exception {
			ProxyAppServer.getInstance().getApplicationAccessMgr().genericUpdate(getCurrentObject());
		}

		/** Rows of the master server box: name and port of the application servers. */
		static class ServerModel extends ABSPOTableModel {

			public int getColumnCount() {
				return 2;
			}

			public Object getValueAt(int row, int column) {
				ApplicationServer server = (ApplicationServer) getObjectAt(row);
				if (server == null) {
					return null;
				}
				// Column 0 is the server name and any other column its port; a row without an
				// object gives null.
				return column == 0 ? server.getServerName() : Integer.valueOf(server.getServerPort());
			}
		}
	}
}
