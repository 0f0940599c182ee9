/*
 * A modal dialog that shows five checkboxes preset from the arguments and lets the user change
 * them. Because it is application-modal, setVisible(true) at the end of the constructor blocks
 * until the dialog is disposed. After that the caller reads isGeneralLogEnabled and
 * getDatabaseSettingsLoggingInfo. OK and Cancel both only dispose the dialog, and the getters
 * report the boxes as they are at that moment.
 */
package obvatia.forms;

import obvatia.bl.session.DatabaseSettingsLoggingInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Asks which logging the server does: its general log, and which servers mark their database
 * sessions (with a part of the call stack or not). Modal: the constructor returns when it closes.
 */
public class DlgDBLoggingTool extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JCheckBox cbGeneralLog = new JCheckBox("General server log (debug)");
	private final JCheckBox cbAppServerSession = new JCheckBox("Mark database sessions of the application server");
	private final JCheckBox cbAppServerStack = new JCheckBox("... with the call stack");
	private final JCheckBox cbRepServerSession = new JCheckBox("Mark database sessions of the report server");
	private final JCheckBox cbRepServerStack = new JCheckBox("... with the call stack");

	public DlgDBLoggingTool(Window owner, boolean generalLogEnabled, DatabaseSettingsLoggingInfo dsli)
	{
		super(owner, "Logging", ModalityType.APPLICATION_MODAL);
		cbGeneralLog.setSelected(generalLogEnabled);
		// With no settings object, the four session boxes start unticked.
		if (dsli != null)
		{
			cbAppServerSession.setSelected(dsli.isLogDBSessionAppServer());
			cbAppServerStack.setSelected(dsli.isLogStackTraceAppServer());
			cbRepServerSession.setSelected(dsli.isLogDBSessionRepServer());
			cbRepServerStack.setSelected(dsli.isLogStackTraceRepServer());
		}
		// Zero rows in GridLayout means one column with as many rows as there are boxes.
		JPanel options = new JPanel(new GridLayout(0, 1));
		options.add(cbGeneralLog);
		options.add(cbAppServerSession);
		options.add(cbAppServerStack);
		options.add(cbRepServerSession);
		options.add(cbRepServerStack);
		JPanel buttons = new JPanel();
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> actionOkPressed());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(options, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		// Blocks here until the dialog is disposed, so everything above must be set up before this
		// call.
		setVisible(true);
	}

	public boolean isGeneralLogEnabled()
	{
		return cbGeneralLog.isSelected();
	}

	public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo()
	{
		// Builds a fresh settings object on every call from the current box states; it is a
		// different object from the one passed to the constructor.
		DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();
		dsli.setLogDBSessionAppServer(cbAppServerSession.isSelected());
		dsli.setLogStackTraceAppServer(cbAppServerStack.isSelected());
		dsli.setLogDBSessionRepServer(cbRepServerSession.isSelected());
		dsli.setLogStackTraceRepServer(cbRepServerStack.isSelected());
		return dsli;
	}

	/**
	 * OK closes the dialog; the caller reads the choices.
	 */
	public void actionOkPressed()
	{
		dispose();
	}
}
