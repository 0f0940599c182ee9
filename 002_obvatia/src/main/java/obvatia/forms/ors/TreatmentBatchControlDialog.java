/*
 * Non-modal window, owned by the main frame, that shows a cleanroom batch's content in a
 * TreatmentBatchControlDetailsTable, with the batch number in its title. A single action closes it
 * from both the Close button and Escape, bound through the root pane's input and action maps. The
 * constructor builds, sizes, centres and shows the window, so creating one is enough to display
 * it.
 */
package obvatia.forms.ors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.forms.MainFrame;
import obvatia.util.ABSResourceBundle;

/**
 * The content of a treatment batch (TreatmentBatchControlDetailsTable) in a window of its own,
 * closed with its Close button or Escape.
 */
public class TreatmentBatchControlDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public TreatmentBatchControlDialog(CleanroomBatch cleanroomBatch) {
		super(MainFrame.getInstance(), false);
		ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		setTitle(res.getString("titleBatchContent") + " " + cleanroomBatch.getCleanRoomBatchNumber());
		// The window is also disposed when it is closed from its frame.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new TreatmentBatchControlDetailsTable(cleanroomBatch), BorderLayout.CENTER);
		AbstractAction close = new AbstractAction(res.getString("btnClose")) {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(close));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has the focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		getRootPane().getActionMap().put("close", close);
		setPreferredSize(new Dimension(1000, 600));
		// pack applies the preferred 1000 by 600 size before the window is centred on its owner.
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
