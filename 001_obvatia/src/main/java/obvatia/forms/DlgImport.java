/*
 * A modal import-options dialog that reports its result to the DBA tool through
 * owner.setImportInfo. When a backup location is given, the constructor asks the remote or the
 * local server manager for the export files found there for the given database and user, and fills
 * the editable file combo with them. A failure is only logged and leaves the combo empty for
 * typing. The constructor then blocks on setVisible: Import validates and answers, while Cancel
 * and the close button answer as cancelled.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the DBA tool what to import into a user's schema: the folder and the export file (with a
 * backup location, the files found there), the user whose export it is, all of it or a partial
 * export, and whether the database server reads it from its backup location (data pump) or with
 * a parameter file.
 */
public class DlgImport extends JDialog
{
	private DlgDBATool owner;
	private JTextField txtDirectory = new JTextField(30);
	private JComboBox cmbFileName = new JComboBox();
	private JTextField txtFromUser = new JTextField(15);
	private JCheckBox chkImportAll = new JCheckBox("Import all", true);
	private JCheckBox chkDataPump = new JCheckBox("Import on the database server (from the backup location)");
	private JCheckBox chkParamFile = new JCheckBox("Use parameter file");
	private JTextField txtParamFile = new JTextField(30);

	public DlgImport(JDialog parent, DlgDBATool owner, String toUser, String dbSID, String backupLocation, boolean connectedAsSysDba)
	{
		super(parent, "Import into " + toUser, true);
		this.owner = owner;
		txtDirectory.setText(backupLocation == null ? "" : backupLocation);
		// The exported user starts as the target user and can be changed.
		txtFromUser.setText(toUser);
		// Editable, so a file name can be typed when no list was fetched or the wanted file is not
		// in it.
		cmbFileName.setEditable(true);
		// Server-side import is available and preselected only when there is a backup location.
		chkDataPump.setEnabled(backupLocation != null);
		chkDataPump.setSelected(backupLocation != null);
		if (backupLocation != null)
		{
			try
			{
				IServerMgr serverManager = FrameServer.isRemoteServer() ? MainUI.getServerManager() : ServerMgr.getInstance();
				String[] files = serverManager.retreiveBackupFileNamesFromBackupLocation(dbSID, toUser, backupLocation);
				if (files != null)
					for (String f : files)
						cmbFileName.addItem(f);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "Backup files of " + backupLocation);
			}
		}
		JPanel fields = new JPanel(new GridLayout(0, 2, 3, 3));
		fields.add(new JLabel("Directory"));
		fields.add(txtDirectory);
		fields.add(new JLabel("File name"));
		fields.add(cmbFileName);
		fields.add(new JLabel("Exported user"));
		fields.add(txtFromUser);
		fields.add(new JLabel(""));
		fields.add(chkImportAll);
		fields.add(new JLabel(""));
		fields.add(chkDataPump);
		fields.add(chkParamFile);
		fields.add(txtParamFile);
		JButton btnOk = new JButton("Import");
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ok();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				answer(true);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				answer(true);
			}
		});
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * An editable combo may hold either typed text or a listed item, and both become trimmed text;
	 * null gives an empty name.
	 */
	private String fileName()
	{
		Object f = cmbFileName.getSelectedItem();
		return f == null ? "" : f.toString().trim();
	}

	private void ok()
	{
		// The directory is not required here, even when the import does not run on the server.
		if (fileName().length() == 0 || txtFromUser.getText().trim().length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Enter the file name and the exported user.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (chkParamFile.isSelected() && txtParamFile.getText().trim().length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Enter the parameter file.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		answer(false);
	}

	private void answer(boolean cancel)
	{
		// The current field values are passed even on cancel, next to the cancel flag.
		owner.setImportInfo(cancel, txtDirectory.getText().trim(), fileName(), txtFromUser.getText().trim(), chkImportAll.isSelected(),
				chkDataPump.isSelected(), chkParamFile.isSelected(), txtParamFile.getText().trim());
		dispose();
	}
}
