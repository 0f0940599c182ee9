/*
 * A combo box model whose first entry is always the no-selection item. The constructor then asks
 * the remote or the local server manager, depending on FrameServer.isRemoteServer, for database
 * names and appends one entry per name.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * The databases the DBA tool can work on: first "no selection", then the databases the server's
 * database tool knows.
 */
public class DatabaseComboModel extends DefaultComboBoxModel
{
	public DatabaseComboModel(DlgDBATool owner)
	{
		addElement(new DatabaseComboModelObj(DlgDBATool.NO_DB_SELECTION));
		try
		{
			IServerMgr serverManager = FrameServer.isRemoteServer() ? MainUI.getServerManager() : ServerMgr.getInstance();
			String[] databases = serverManager.initDatabases();
			// A null array leaves only the no-selection entry.
			if (databases != null)
				for (String db : databases)
					addElement(new DatabaseComboModelObj(db));
		}
		catch (Exception ex)
		{
			// On failure the error is shown to the user and logged, and the list keeps whatever
			// entries were already added.
			JOptionPane.showMessageDialog(owner, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			ExceptionHandlerServer.handleWithLogOnly(ex, "Databases");
		}
	}
}
