/*
 * Dialog that follows a process from start to end: startProcess and endProcess each act only once
 * and tell the ABSProcessListeners. The bar and message methods may be called from any thread,
 * because every Swing change goes through runOnEDT. The one button first requests a cancel, which
 * sets the flag, tells the CallbackObject and writes a warning; after endProcess it closes the
 * window, and the title-bar close does the same. For a server process, showCallbackState is fed
 * the current CallbackObject again and again and maps its start flag, messages, processed objects
 * and bar counts onto these methods.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import obvatia.callback.CallbackObject;

/**
 * The dialog that shows a long process: its messages (errors in red, warnings in orange), a bar
 * of its steps and, when asked for, a bar of the sub-steps, and a button to cancel it (which
 * closes the dialog once the process has ended). The process is local (the caller reports into
 * the dialog) or runs on the server (a CallbackThread carries the state of the CallbackObject
 * into the dialog). The process listeners learn when it starts and when it has ended.
 */
public class JGenerationProgress extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextPane messages = new JTextPane();
	private final JProgressBar unitsBar = new JProgressBar();
	private final JProgressBar subunitsBar = new JProgressBar();
	private final JButton button = new JButton("Cancel");
	private final boolean cancelAllowed;
	/**
	 * 0 or less keeps every character; above 0, append trims the oldest text.
	 */
	private final long maxMessageLength;
	private final boolean closeOnEnd;

	private final ArrayList<ABSProcessListener> listeners = new ArrayList<ABSProcessListener>();
	/**
	 * Replaced as a whole by showCallbackState with the list the CallbackObject holds; a local
	 * process leaves it empty.
	 */
	private ArrayList<Object> processedObjects = new ArrayList<Object>();
	private CallbackObject callbackObject;
	/**
	 * Volatile because these flags are set and read on different threads, e.g. the cancel flag is
	 * set on the event thread and polled by the process through isProcessCancelled.
	 */
	private volatile boolean processStarted = false;
	private volatile boolean processEnded = false;
	private volatile boolean processCancelled = false;
	private volatile boolean closed = false;
	private boolean createFinishedThread = false;

	public JGenerationProgress(String title) {
		// Defaults: no sub-step bar, cancel allowed, messages shown.
		this(title, false, true, true);
	}

	/**
	 * @param showSubunitsBar shows the bar of the sub-steps
	 * @param cancelAllowed the process may be cancelled
	 * @param showMessages shows the messages of the process
	 */
	public JGenerationProgress(String title, boolean showSubunitsBar, boolean cancelAllowed, boolean showMessages) {
		// Defaults: not closed on end, not modal, all messages kept, step bar shown.
		this(title, showSubunitsBar, cancelAllowed, showMessages, false, false, 0L, true);
	}

	/**
	 * @param closeOnEnd closes the dialog when the process ends
	 * @param modal the dialog blocks the other windows
	 * @param maxMessageLength the number of characters of messages kept (older ones are dropped; 0: all)
	 * @param showUnitsBar shows the bar of the steps
	 */
	public JGenerationProgress(String title, boolean showSubunitsBar, boolean cancelAllowed, boolean showMessages, boolean closeOnEnd, boolean modal, long maxMessageLength, boolean showUnitsBar) {
		// No owner window; setLocationRelativeTo(null) at the end centers the dialog on the
		// screen.
		super((java.awt.Frame) null, title, modal);
		this.cancelAllowed = cancelAllowed;
		this.closeOnEnd = closeOnEnd;
		this.maxMessageLength = maxMessageLength;
		messages.setEditable(false);
		// One column of bars; a hidden bar is simply not added, but the methods below still update
		// it.
		JPanel bars = new JPanel(new GridLayout(0, 1, 4, 4));
		unitsBar.setStringPainted(true);
		subunitsBar.setStringPainted(true);
		if (showUnitsBar)
			bars.add(unitsBar);
		if (showSubunitsBar)
			bars.add(subunitsBar);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button);
		// With cancel not allowed the button stays disabled until endProcess turns it into Close.
		button.setEnabled(cancelAllowed);
		button.addActionListener(e -> buttonPressed());
		getContentPane().setLayout(new BorderLayout(4, 4));
		if (showMessages)
			getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
		// Without the message pane the bars take the center, so they fill the window.
		getContentPane().add(bars, showMessages ? BorderLayout.NORTH : BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The window listener below routes closing through buttonPressed, so the close box cancels
		// before the end and closes after it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				buttonPressed();
			}
		});
		setLocationRelativeTo(null);
	}

	private void buttonPressed() {
		// After the end, both the button and the close box only close the window.
		if (processEnded) {
			dispose();
		}
		else if (cancelAllowed && !processCancelled) {
			// Set before the CallbackObject is told, so a second press is ignored; the button is
			// disabled as well.
			processCancelled = true;
			if (callbackObject != null)
				callbackObject.cancelProcess();
			button.setEnabled(false);
			setWarningMessage("Cancel requested");
		}
	}

	public void addABSProcessListener(ABSProcessListener listener) {
		listeners.add(listener);
	}

	/** With true the listeners learn of the end in a thread of their own, not in the one that ended the process. */
	public void setCreateFinishedThread(boolean createFinishedThread) {
		this.createFinishedThread = createFinishedThread;
	}

	public void setCallbackObject(CallbackObject callbackObject) {
		this.callbackObject = callbackObject;
	}

	public CallbackObject getCallbackObject() {
		return callbackObject;
	}

	public boolean isProcessCancelled() {
		return processCancelled;
	}

	/** The window was closed; one not shown yet is not. */
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void dispose() {
		closed = true;
		super.dispose();
	}

	/** The objects the process reported as done. */
	public ArrayList getProcessedObjects() {
		return processedObjects;
	}

	public synchronized void startProcess() {
		// A second call is ignored, e.g. from every showCallbackState after the server has
		// started, so listeners hear of the start once.
		if (processStarted)
			return;
		processStarted = true;
		// Iterates over a copy, so a listener may add listeners without disturbing the loop.
		for (ABSProcessListener l : new ArrayList<ABSProcessListener>(listeners))
			l.processStarted();
	}

	public void endProcess() {
		// not holding the window's lock while the listeners run: AWT takes it to close the window
		synchronized (this) {
			// Only the first caller gets past this point; later calls from any thread return here.
			if (processEnded)
				return;
			processEnded = true;
		}
		if (callbackObject != null)
			callbackObject.endProcess();
		// The button change and the closing are queued for the event thread, so when called from
		// another thread the listeners below may run before the window closes.
		runOnEDT(new Runnable() {
			public void run() {
				button.setText("Close");
				button.setEnabled(true);
				// a process that reported nothing leaves nothing to read: its window closes
				if (closeOnEnd || messages.getDocument().getLength() == 0)
					dispose();
			}
		});
		// Snapshot taken now: listeners added after endProcess are not told.
		final ArrayList<ABSProcessListener> ls = new ArrayList<ABSProcessListener>(listeners);
		Runnable notify = new Runnable() {
			public void run() {
				for (ABSProcessListener l : ls)
					l.processFinished();
			}
		};
		// Without the extra thread the listeners run on the caller's thread before endProcess
		// returns.
		if (createFinishedThread)
			new Thread(notify, "ProcessFinished").start();
		else
			notify.run();
	}

	public void setNoOfUnitsBar(final int noOfUnits) {
		runOnEDT(new Runnable() {
			public void run() {
				// A negative count becomes 0, and the bar restarts at 0.
				unitsBar.setMaximum(Math.max(noOfUnits, 0));
				unitsBar.setValue(0);
			}
		});
	}

	public void setNoOfSubunitsBar(final int noOfSubunits) {
		runOnEDT(new Runnable() {
			public void run() {
				subunitsBar.setMaximum(Math.max(noOfSubunits, 0));
				subunitsBar.setValue(0);
			}
		});
	}

	public void incrementBar() {
		runOnEDT(new Runnable() {
			public void run() {
				// A finished step also restarts the sub-step bar at 0; the step bar never goes
				// past its maximum.
				unitsBar.setValue(Math.min(unitsBar.getValue() + 1, unitsBar.getMaximum()));
				subunitsBar.setValue(0);
			}
		});
	}

	public void incrementSubUnitsBar() {
		runOnEDT(new Runnable() {
			public void run() {
				subunitsBar.setValue(Math.min(subunitsBar.getValue() + 1, subunitsBar.getMaximum()));
			}
		});
	}

	public void setMessage(String message) {
		append(message, null);
	}

	public void setErrorMessage(String message) {
		append(message, Color.RED);
	}

	public void setWarningMessage(String message) {
		append(message, new Color(200, 120, 0));
	}

	/** Shows the state of the server process (see CallbackThread). */
	public void showCallbackState(final CallbackObject state) {
		// Only the start is taken from the state; ending is left to whoever calls endProcess.
		if (state.isProcessStarted())
			startProcess();
		for (CallbackObject.Message m : state.takeMessages()) {
			switch (m.getKind()) {
			case CallbackObject.ERROR:
				setErrorMessage(m.getText());
				break;
			case CallbackObject.WARNING:
			// A cancelled notice has no color of its own and is shown as a warning.
			case CallbackObject.CANCELLED:
				setWarningMessage(m.getText());
				break;
			// Any other kind is shown in the default color.
			default:
				setMessage(m.getText());
			}
		}
		processedObjects = state.getProcessedObjects();
		runOnEDT(new Runnable() {
			public void run() {
				// Counts are taken from the state as absolute values, not as increments, so a
				// missed poll loses no steps; a step count past the maximum is capped.
				unitsBar.setMaximum(Math.max(state.getNoOfUnitsBar(), 0));
				unitsBar.setValue(Math.min(state.getUnitsBar(), unitsBar.getMaximum()));
				subunitsBar.setMaximum(Math.max(state.getNoOfSubunitsBar(), 0));
				subunitsBar.setValue(Math.min(state.getSubunitsBar(), subunitsBar.getMaximum()));
			}
		});
	}

	private void append(final String message, final Color color) {
		// A null message is dropped without touching the document.
		if (message == null)
			return;
		runOnEDT(new Runnable() {
			public void run() {
				StyledDocument doc = messages.getStyledDocument();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				if (color != null)
					StyleConstants.setForeground(attrs, color);
				try {
					// Each message gets its own line; a message that already ends in a newline is
					// not given a second one.
					doc.insertString(doc.getLength(), message.endsWith("\n") ? message : message + "\n", attrs);
					// Trims from the start: with a limit of 100 and 130 characters after the
					// insert, the first 30 are removed, which may cut a message in the middle of a
					// line.
					if (maxMessageLength > 0 && doc.getLength() > maxMessageLength)
						doc.remove(0, (int) (doc.getLength() - maxMessageLength));
				}
				catch (BadLocationException e) {
					// the document only grows at its end
				}
				// Moves the caret to the end so the pane scrolls to the newest message.
				messages.setCaretPosition(doc.getLength());
			}
		});
	}

	private static void runOnEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
