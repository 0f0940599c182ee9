/*
 * Gives screens a dialog with an Exit button in a right-aligned panel at the bottom of a border
 * layout, with the screen's content in the centre. The close box and the Exit button both go to
 * actionClose, which disposes the dialog, so a subclass that overrides actionClose controls both
 * ways out. jbInit must be called after construction to add the tool bar from buildToolBar at the
 * top; it relies on the border layout the constructor has already set.
 */
package obvatia.forms;

import obvatia.swing.button.JABSExitButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A plain dialog of a screen with an Exit button at the bottom; the content goes in the centre.
 */
public class ABSSimpleDialog extends JDialog {

	protected JABSExitButton btnExit = new JABSExitButton();

	protected JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	public ABSSimpleDialog() {
		this(MainFrame.getInstance());
	}

	public ABSSimpleDialog(Frame owner) {
		super(owner);
		// The close box does nothing by itself, so the listener below can send it to actionClose;
		// an override that does not dispose keeps the dialog open.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ABSSimpleDialog.this.actionClose();
			}
		});
		this.btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ABSSimpleDialog.this.actionClose();
			}
		});
		this.buttonPanel.add(this.btnExit);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
	}

	/** tool bar of the screen at the top of the dialog, null when it has none */
	protected obvatia.swing.JABSScrollableToolBar toolBar;

	/**
	 * Builds the dialog: the tool bar of the screen (buildToolBar) goes at the top; the screens
	 * add their fields after calling this.
	 */
	public void jbInit() throws Exception {
		this.toolBar = this.buildToolBar();
		if (this.toolBar != null) {
			this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		}
	}

	/**
	 * The tool bar of the screen; none by default.
	 */
	protected obvatia.swing.JABSScrollableToolBar buildToolBar() {
		return null;
	}

	public void setTitleDialog(String title) {
		this.setTitle(title);
	}

	public void actionClose() {
		this.dispose();
	}

	/**
	 * Puts the dialog in the middle of the screen.
	 */
	public void centerDialog() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = this.getSize();
		// Clamped to zero so that a dialog larger than the screen keeps its top-left corner
		// visible: a 1200-wide dialog on a 1024-wide screen gives (1024 - 1200) / 2 = -88, which
		// becomes 0. Call it after the size is set (pack or setSize), because a dialog that has
		// not been sized yet reports 0 by 0.
		this.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}
}
