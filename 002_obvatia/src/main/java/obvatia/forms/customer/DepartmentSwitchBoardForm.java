/*
 * Stand-alone window holding a JDepartmentSwitchBoard with a title label above it. When the window
 * closes, by the close button or by a call to actionCloseForm, it frees the switch board through
 * actionDestroy.
 */
package obvatia.forms.customer;

import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Window of the department dashboard (the switch board of the departments of the customers), opened from the main
 * window beside the screens.
 */
public class DepartmentSwitchBoardForm extends JFrame {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DepartmentSwitchBoard_Res");

	protected JABSFaddingLabel titleLabel;

	protected JDepartmentSwitchBoard departmentSwitchBoard;

	public DepartmentSwitchBoardForm() {
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING.
		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		this.jbInit();
		this.setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
		this.pack();
		// The packed size is capped at 1000 by 700, so a larger layout is shrunk and a smaller one
		// kept.
		this.setSize(Math.min(this.getWidth(), 1000), Math.min(this.getHeight(), 700));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred on the screen, but never at a negative position. Example: a 1000-wide window on
		// an 800-wide screen gives (800 - 1000) / 2 = -100, which becomes 0.
		this.setLocation(Math.max(0, (screen.width - this.getWidth()) / 2), Math.max(0, (screen.height - this.getHeight()) / 2));
	}

	protected void jbInit() {
		JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
		contentPane.setLayout(new BorderLayout());
		this.setTitle(this.res.getString("formTitle"));
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.titleLabel = new JABSFaddingLabel(this.res.getString("formTitle"), UIManager.getFont("ABSTitleLabel.font"));
		this.departmentSwitchBoard = new JDepartmentSwitchBoard();
		this.departmentSwitchBoard.setMode(2);
		// Tells the switch board it runs inside this dashboard window.
		this.departmentSwitchBoard.setCalledFromDashboard(true);
		contentPane.add(this.titleLabel, BorderLayout.NORTH);
		contentPane.add(this.departmentSwitchBoard, BorderLayout.CENTER);
	}

	/**
	 * Closes the window and frees the dashboard; a second call does nothing.
	 */
	public boolean actionCloseForm() {
		if (this.departmentSwitchBoard != null) {
			this.departmentSwitchBoard.actionDestroy();
			// Nulled so that a second call, such as the one that follows WINDOW_CLOSING, skips the
			// cleanup.
			this.departmentSwitchBoard = null;
			this.dispose();
		}
		return true;
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// The dashboard is freed before the default handling of the closing event runs.
			this.actionCloseForm();
		}
		super.processWindowEvent(e);
	}
}
