/*
 * A dialog that shows a log file, read whole into a read-only monospaced text area, or a text
 * passed in directly. Both constructors build the same layout. The Refresh button is added only
 * when there is a file name, and reload reads the file again and scrolls to its end. The dialog
 * shows itself from its constructor, so callers only create it.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a log file of the server (or a text given directly), with a button to read the file
 * again.
 */
public class LogViewer extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTextArea text = new JTextArea(30, 100);
	/**
	 * Null when the dialog shows a given text; build tests it to leave out Refresh, so it must be
	 * set before build runs.
	 */
	private final String fileName;

	/**
	 * Shows the file.
	 */
	public LogViewer(Window owner, String fileName)
	{
		super(owner, fileName);
		this.fileName = fileName;
		build();
		reload();
		setVisible(true);
	}

	/**
	 * Shows the text (isText true) or the file it names.
	 */
	public LogViewer(Window owner, String textOrFileName, boolean isText)
	{
		super(owner, isText ? "" : textOrFileName);
		this.fileName = isText ? null : textOrFileName;
		build();
		if (isText)
			text.setText(textOrFileName);
		else
			reload();
		setVisible(true);
	}

	private void build()
	{
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		if (fileName != null)
		{
			JButton refresh = new JButton("Refresh");
			refresh.addActionListener(e -> reload());
			buttons.add(refresh);
		}
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack sizes the dialog from the 30-row, 100-column text area before the dialog is centred
		// on its owner.
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void reload()
	{
		try
		{
			// The whole file is decoded in the platform's default charset and held in memory at
			// once.
			text.setText(new String(Files.readAllBytes(Paths.get(fileName)), Charset.defaultCharset()));
			// Moves the caret to the end so that the newest lines are in view.
			text.setCaretPosition(text.getDocument().getLength());
		}
		catch (IOException e)
		{
			// A read error replaces the text with a message instead of throwing, so the dialog
			// still opens.
			text.setText("The file " + fileName + " cannot be read: " + e.getMessage());
		}
	}
}
