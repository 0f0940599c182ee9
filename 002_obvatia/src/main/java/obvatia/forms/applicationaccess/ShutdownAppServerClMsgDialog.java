/*
 * Data entry dialog that schedules the shutdown of an application server cluster and edits the
 * shutdown message. The nested JShutdownMessage loads the messages in all languages into the
 * messages field; they are fetched without the cluster id. It then loads the cluster itself.
 * mapObjectToScreen fills the check box, date, time and message fields. mapScreenToObject builds
 * the shutdown timestamp and the list of descriptions. store saves the messages before the
 * cluster. The messages field carries data from load to mapObjectToScreen, and from
 * mapScreenToObject to store, so those calls must come in that order.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.sql.Timestamp;

import javax.swing.JLabel;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.DummyAppServerCluster;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTimeField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

/**
 * Window that shuts down the application servers of a cluster at a time, with the message (in
 * every language) that their users get; the clients warn their users of the time. Saved without
 * the shut down box, a planned shutdown is cancelled.
 */
public class ShutdownAppServerClMsgDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	private final AppServerClusterTable parentTable;

	public ShutdownAppServerClMsgDialog(AppServerClusterTable parentTable, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		this.parentTable = parentTable;
		setTitleForm(ABSResourceBundle.getBundle("AppServerCluster_Res").getString("titleShutdownMessage"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JShutdownMessage();
	}

	/** The shutdown of the cluster: whether and when, and the message. */
	static class JShutdownMessage extends JABSPresentationObject {

		private static final long serialVersionUID = 1L;

		private final ABSResourceBundle res = ABSResourceBundle.getBundle("AppServerCluster_Res");
		private final JABSCheckBox cbShutDown = new JABSCheckBox();
		private final JABSDateField dfShutDown = new JABSDateField();
		private final JABSTimeField tfShutDown = new JABSTimeField();
		/** the message in the user's language; the grid holds it in the other languages */
		private final obvatia.swing.JABSStringTextField txtMessage = new obvatia.swing.JABSStringTextField();
		private final JABSDescriptionsGrid grdMessage = new JABSDescriptionsGrid();
		/**
		 * Used only as a carrier for the message descriptions in every language. It is set by load
		 * and replaced by a new object in mapScreenToObject when still null.
		 */
		private DummyAppServerCluster messages;

		JShutdownMessage() {
			super();
			cbShutDown.setText(res.getString("cbShutDown"));
			// Date and time can be edited only while the shutdown box is checked.
			cbShutDown.addActionListener(e -> {
				dfShutDown.setEnabled(cbShutDown.isSelected());
				tfShutDown.setEnabled(cbShutDown.isSelected());
			});
			dfShutDown.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
			txtMessage.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
			grdMessage.setPreferredSize(new java.awt.Dimension(450, 150));
			ABSGridBagPanel panel = new ABSGridBagPanel();
			panel.addComponent(cbShutDown, 1, 1, 2, 1);
			panel.addComponent(new JLabel(res.getString("lblTimeToShutDown")), 2, 1);
			panel.addComponent(dfShutDown, 2, 2);
			panel.addComponent(tfShutDown, 2, 3);
			panel.addComponent(new JLabel(res.getString("lblShutdownMessage")), 3, 1);
			panel.addComponent(txtMessage, 3, 2, 2, 1);
			panel.addComponent(grdMessage, 4, 2, 2, 1);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		public PersistentObject load(long id) throws Exception {
			// The messages are fetched first and are the same whichever cluster id is loaded.
			messages = ProxyAppServer.getInstance().getApplicationAccessMgr().loadAllShutDownClusterMessages();
			return ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(id, AppServerCluster.class);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			AppServerCluster cluster = (AppServerCluster) po;
			// A null cluster or a cluster without a time gives an unchecked box with disabled,
			// empty date and time fields.
			Timestamp time = cluster == null ? null : cluster.getTimeToShutDown();
			cbShutDown.setSelected(time != null);
			dfShutDown.setEnabled(time != null);
			tfShutDown.setEnabled(time != null);
			dfShutDown.setDate(time);
			tfShutDown.setTime(time);
			grdMessage.setAllDescriptions(messages == null ? null : messages.getAllDescriptions());
			txtMessage.setText("");
			// The text field shows the description whose language equals the current one. If
			// several match, the last one wins. If none matches, the field stays empty.
			if (messages != null && messages.getAllDescriptions() != null) {
				for (obvatia.bl.DescriptionObject d : messages.getAllDescriptions()) {
					if (d.getLanguage() != null && d.getLanguage().equals(obvatia.swing.ABSSettings.getCurrentLanguage())) {
						txtMessage.setText(d.getDescription());
					}
				}
			}
		}

		protected void mapScreenToObject(PersistentObject po) {
			AppServerCluster cluster = (AppServerCluster) po;
			// A timestamp is built from date and time only when the box is checked and a date is
			// filled in. A checked box with no date, like an unchecked one, stores null and so
			// cancels a planned shutdown.
			cluster.setTimeToShutDown(cbShutDown.isSelected() && dfShutDown.getSQLDate() != null
					? ABSUtil.getSQLTimestamp(dfShutDown.getSQLDate(), tfShutDown.getTime()) : null);
			if (messages == null) {
				messages = new DummyAppServerCluster();
			}
			// The grid's descriptions plus one more entry for the text field in the current
			// language make up the message list that store saves.
			java.util.ArrayList<obvatia.bl.DescriptionObject> all = grdMessage.getAllDescriptions();
			all.add(new obvatia.bl.DescriptionObject('U', obvatia.swing.ABSSettings.getCurrentLanguage(), txtMessage.getText()));
			messages.setAllDescriptions(all);
		}

		public void store() throws Exception {
			// Messages are stored before the cluster's shutdown time is updated.
			ProxyAppServer.getInstance().getApplicationAccessMgr().storeAllShutDownClusterMessages(messages);
			ProxyAppServer.getInstance().getApplicationAccessMgr().updateClustersShutDown((AppServerCluster) getCurrentObject());
		}
	}
}
