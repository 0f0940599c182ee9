package obvatia.forms.ors;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.forms.MainFrame;
import obvatia.util.ABSResourceBundle;

/**
 * The content of a treatment batch (TreatmentBatchControlDetailsTable) in a window of its own.
 */
public class TreatmentBatchControlDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public TreatmentBatchControlDialog(CleanroomBatch cleanroomBatch) {
		super(MainFrame.getInstance(), false);
		setTitle(ABSResourceBundle.getBundle("TreatmentBatchControl_Res").getString("titleBatchContent") + " " + cleanroomBatch.getCleanRoomBatchNumber());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new TreatmentBatchControlDetailsTable(cleanroomBatch), BorderLayout.CENTER);
		setPreferredSize(new Dimension(1000, 600));
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
