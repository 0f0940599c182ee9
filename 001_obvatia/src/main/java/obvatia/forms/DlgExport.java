/*
 * A modal export-options dialog whose result is pushed back to the DBA tool rather than returned.
 * The constructor lays out fields prefilled from the arguments and blocks on setVisible until the
 * dialog closes. Export runs ok, which validates the fields and calls answer(false); Cancel and
 * the window's close button call answer(true). answer works out the table list, hands everything
 * to owner.setExportInfo in one call and disposes, so each closing gives the owner one answer.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the DBA tool how to export a user's schema: the folder and the file name (proposed by the
 * DBA tool), all tables or only the tables without the interface tables (I_...), and whether the
 * database server writes the export into its backup location (data pump; only with a backup
 * location), consistent as of one moment, or with a parameter file.
 */
public class DlgExport extends JDialog
{
	private DlgDBATool owner;
	/**
	 * Raw lists of all table names and of the interface tables; either may be null.
	 */
	private ArrayList tables;
	private ArrayList iTables;
	private JTextField txtDirectory = new JTextField(30);
	private JTextField txtFileName = new JTextField(30);
	private JCheckBox chkExportAll = new JCheckBox("Export all tables");
	private JCheckBox chkDataPump = new JCheckBox("Export on the database server (into the backup location)");
	private JCheckBox chkConsistent = new JCheckBox("Consistent export");
	private JCheckBox chkParamFile = new JCheckBox("Use parameter file");
	private JTextField txtParamFile = new JTextField(30);

	public DlgExport(JDialog parent, DlgDBATool owner, String defaultFileName, boolean exportAll, String backupLocation, boolean connectedAsSysDba,
			ArrayList tables, ArrayList iTables)
	{
		super(parent, "Export", true);
		this.owner = owner;
		this.tables = tables;
		this.iTables = iTables;
		txtDirectory.setText(backupLocation == null ? "" : backupLocation);
		txtFileName.setText(defaultFileName == null ? "" : defaultFileName);
		chkExportAll.setSelected(exportAll);
		// Server-side export is offered and preselected only when a backup location exists, and
		// the directory field then starts with that location.
		chkDataPump.setEnabled(backupLocation != null);
		chkDataPump.setSelected(backupLocation != null);
		JPanel fields = new JPanel(new GridLayout(0, 2, 3, 3));
		fields.add(new JLabel("Directory"));
		fields.add(txtDirectory);
		fields.add(new JLabel("File name"));
		fields.add(txtFileName);
		fields.add(new JLabel(""));
		fields.add(chkExportAll);
		fields.add(new JLabel(""));
		fields.add(chkDataPump);
		fields.add(new JLabel(""));
		fields.add(chkConsistent);
		fields.add(chkParamFile);
		fields.add(txtParamFile);
		JButton btnOk = new JButton("Export");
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
		// The close button is routed to answer(true), so the owner is told of a cancel instead of
		// the window just disappearing.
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

	private void ok()
	{
		// The directory may be left empty only when the export runs on the database server.
		if (txtFileName.getText().trim().length() == 0 || (!chkDataPump.isSelected() && txtDirectory.getText().trim().length() == 0))
		{
			JOptionPane.showMessageDialog(this, "Enter the directory and the file name.", getTitle(), JOptionPane.ERROR_MESSAGE);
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
		ArrayList selected = null;
		// A table list is built only for a confirmed export without Export all: all tables minus
		// the interface tables, so [A, I_B, C] minus [I_B] gives [A, C]. In every other case null
		// is passed.
		if (!cancel && !chkExportAll.isSelected() && tables != null)
		{
			selected = new ArrayList(tables);
			if (iTables != null)
				selected.removeAll(iTables);
		}
		// The current field values are passed even on cancel, alongside the cancel flag.
		owner.setExportInfo(cancel, txtDirectory.getText().trim(), txtFileName.getText().trim(), chkExportAll.isSelected(), selected,
				chkDataPump.isSelected(), chkConsistent.isSelected(), chkParamFile.isSelected(), txtParamFile.getText().trim());
		dispose();
	}
}
