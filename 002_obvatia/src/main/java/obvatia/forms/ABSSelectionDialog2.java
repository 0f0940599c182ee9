package obvatia.forms;

import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSSaveButton;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog whose top shows its title and the Save and Cancel buttons; the screen lays its fields out in
 * the rest of the content pane (in jbInit, after super.jbInit()). Save closes the dialog when actionSave
 * agrees, Cancel (and closing the window) when actionCancel does.
 */
public class ABSSelectionDialog2 extends JDialog {

	protected JABSFaddingLabel titleFaddingLabel;
	protected JPanel northPanel;
	protected JPanel buttonPanel;
	protected JABSSaveButton btnSave;
	protected JABSCancelButton btnCancel;

	public ABSSelectionDialog2(Frame frame) {
		super(frame);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});
	}

	/**
	 * Builds the top of the dialog: title and buttons.
	 */
	public void jbInit() throws Exception {
		titleFaddingLabel = new JABSFaddingLabel();
		btnSave = new JABSSaveButton();
		btnCancel = new JABSCancelButton();
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					actionSave();
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(btnSave);
		buttonPanel.add(btnCancel);
		northPanel = new JPanel(new BorderLayout());
		northPanel.add(titleFaddingLabel, BorderLayout.CENTER);
		northPanel.add(buttonPanel, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(northPanel, BorderLayout.NORTH);
		getRootPane().setDefaultButton(btnSave);
	}

	/**
	 * The title shown at the top of the dialog (and in its window title).
	 */
	public void setTitleDialog(String title) {
		setTitle(title);
		if (titleFaddingLabel != null) {
			titleFaddingLabel.setText(title);
		}
	}

	/**
	 * Puts the dialog in the middle of its owner (of the screen without one).
	 */
	public void centerDialog() {
		Dimension size = getSize();
		Dimension area;
		Point origin;
		if (getOwner() != null && getOwner().isShowing()) {
			area = getOwner().getSize();
			origin = getOwner().getLocationOnScreen();
		} else {
			area = Toolkit.getDefaultToolkit().getScreenSize();
			origin = new Point(0, 0);
		}
		// centred over the owner, kept on the screen (a dialog wider than its owner, as the screen-wide ones, fits the screen)
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(Math.max(0, Math.min(origin.x + Math.max(0, (area.width - size.width) / 2), screen.width - size.width)),
				Math.max(0, Math.min(origin.y + Math.max(0, (area.height - size.height) / 2), screen.height - size.height)));
	}

	/**
	 * Save pressed: closes the dialog.
	 *
	 * @return false when the dialog stays open
	 */
	public boolean actionSave() {
		dispose();
		return true;
	}

	/**
	 * Cancel pressed (or the window closed): closes the dialog.
	 *
	 * @return false when the dialog stays open
	 */
	protected boolean actionCancel() {
		dispose();
		return true;
	}
}
