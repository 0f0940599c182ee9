/*
 * Modal dialog that holds an InScanForm filling its window. The form's ports are opened at the end
 * of construction, after the window is laid out. Every way of closing, the F10 button or the
 * window's close box, goes through actionClose. actionClose closes the ports and then asks the
 * form whether it may be destroyed. The dialog is disposed only when the form agrees.
 */
package obvatia.ts.mat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import obvatia.forms.scan.InScanForm;
import obvatia.scan.JScanButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The inscan of the mat storage station: the inscan screen of the client in a window; its ports
 * are opened with it and released when it closes.
 */
public class InscanDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final InScanForm inScanForm;

	public InscanDialog(Frame owner) throws Exception {
		// The bundle is loaded here directly because no instance field can be read before the
		// superclass constructor has run.
		super(owner, ABSResourceBundle.getBundle("TSMatStorage_Res").getString("titleInscan"), true);
		inScanForm = new InScanForm(owner) {
			// The close button is made in the anonymous form's field initializer. The instance
			// initializer after it then adds it to the form's toolbar, which works because field
			// initializers run first.
			private final JScanButton btnClose = new JScanButton(KeyEvent.VK_F10,
					ABSResourceBundle.getBundle("TSMatStorage_Res").getString("btnClose"), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							InscanDialog.this.actionClose();
						}
					});
			{
				addToToolBar(btnClose);
			}

			/** A scan refused leaves the window closable. */
			protected void disableBottomToolBar() {
				super.disableBottomToolBar();
				// After the toolbar is disabled, the close button is enabled again, so the window
				// can still be closed.
				btnClose.setEnabled(true);
			}
		};
		// The window is not closed directly, so the close box goes through actionClose and can be
		// refused.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(inScanForm, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1024, 740));
		pack();
		setLocationRelativeTo(owner);
		try {
			// A failure to open the ports is reported, but the dialog is still built and can be
			// shown.
			inScanForm.openComports();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/** Closes the window when the inscan allows it. */
	public boolean actionClose() {
		// The ports are closed before the form is asked. When actionDestroy returns false, the
		// method returns false and the window stays open.
		inScanForm.closeComports();
		if (!inScanForm.actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}
}
