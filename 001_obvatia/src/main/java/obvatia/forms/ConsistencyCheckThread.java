/*
 * Runs a database consistency check off the event thread while a progress dialog shows its state.
 * The CallbackObject is shared: the server's DBTool updates it during doCheck, and a Swing timer
 * copies it into the progress bar every half second. Showing the dialog, and later closing it and
 * reporting the outcome, are queued onto the event thread, because the Swing components are
 * touched only there.
 */
package obvatia.forms;

import obvatia.bl.ServerMgr;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSFolders;
import obvatia.util.JABSProgressBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs the database consistency checks (one, or all active ones for id 0) of the admin tool on a
 * thread of its own, with a progress bar over the admin tool; the server's database tool writes
 * the findings into a file in the log folder.
 */
public class ConsistencyCheckThread extends Thread
{
	private final DlgAdminTool parent;
	private final long id;

	public ConsistencyCheckThread(DlgAdminTool parent, long id)
	{
		super("Consistency check " + id);
		this.parent = parent;
		this.id = id;
	}

	public void run()
	{
		final CallbackObject progress = new CallbackObject();
		final JABSProgressBar progressBar = new JABSProgressBar(parent);
		progressBar.setCallbackObject(progress);
		progressBar.setSize(new Dimension(300, 50));
		progressBar.setTitle("Consistency check");
		progressBar.setLocationRelativeTo(parent);
		final Timer timer = new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				progressBar.showCallbackState(progress);
			}
		});
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.setVisible(true);
				timer.start();
			}
		});
		// Stays false when doCheck throws, so after logging, an exception is reported to the user
		// as errors found.
		boolean ok = false;
		try
		{
			ok = ServerMgr.getInstance().getDBTool().doCheck(progress, id);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Consistency check");
		}
		// A final copy is needed because the anonymous Runnable can only capture final or
		// effectively final locals.
		final boolean checkOk = ok;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The timer is stopped before disposal so it no longer updates a closed dialog.
				timer.stop();
				progressBar.dispose();
				String msg = (checkOk ? "The consistency check found no errors." : "The consistency check found errors.")
						+ "\nSee the file DBConsistencyCheck_... in " + ABSFolders.getInstance().getLogFolder();
				JOptionPane.showMessageDialog(parent, msg, "Consistency check",
						checkOk ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
