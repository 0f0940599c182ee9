/*
 * Lists the UHF reader configurations and lets them be opened, deleted and added. It loads itself
 * while being built: getCollection reads the configurations the criteria select through the
 * generic access manager, deleteRecord removes one by ID, and each row is opened in
 * UhfReaderConfigurationDialog.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.models.uhf.UhfReaderConfigurationTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The UHF reader configurations (menu item UhfReaderConfiguration); each is kept in the window of
 * JUhfReaderConfiguration.
 */
public class UhfReaderConfigurationTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfReaderConfiguration_Res");

	public UhfReaderConfigurationTable(Frame parent) {
		super();
		setTitle(res.getString("titleUHFReaderConfiguration"));
		// Filling happens in the constructor, so the server is asked as soon as the panel is made.
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, UhfReaderConfiguration.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getApplicationAccessMgr().genericDelete(id, UhfReaderConfiguration.class);
	}

	protected IABSTableModel initTableModel() {
		return new UhfReaderConfigurationTableModel();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new UhfReaderConfigurationDialog(getAccessLevel(), tableModel);
	}
}
