package obvatia.forms.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Dialog window for select of a Reason Code in case of Treatment Batch
 * Rejection.
 */
@SuppressWarnings("serial")
public class SelectReasonCodeForTreatmentBatchRejectionDialog extends JDialog {

	/** Resource for translation of all labels of the window. */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");

	/** Main panel of the window. */
	private ABSGridBagPanel mainPanel;
	/** This dialog`s parent dialog */
	private JDialog parent;

	/** Label for Combobox of selecting a Reason Code. */
	private JLabel lblReasonCode;
	/** Combobox for selecting a Reason Code for batch rejection. */
	private JABSComboBox cmbRejectReasonCode;

	/** Reject button. */
	private JABSButton btnReject;
	/** Cancel button. */
	private JABSButton btnCancel;

	/**
	 * The cleanroom batch which should be marked as rejected and of which batch
	 * number the window title includes
	 */
	private CleanroomBatch batch;

	/**
	 * Constructor of window for select of a Reason Code in case of Treatment
	 * Batch Rejection.
	 * 
	 * @param parent
	 *            - parent dialog of this window.
	 * @param batch
	 *            - the batch which should be marked as rejected
	 */
	public SelectReasonCodeForTreatmentBatchRejectionDialog(JDialog parent,
			CleanroomBatch batch) {
		// Showing the dialog is the constructor's last step. The dialog is modal, so the
		// constructor returns only after the dialog is closed.
		this.parent = parent;
		this.batch = batch;
		setTitle(res.getString("titleRejectBatch") + " "
				+ batch.getCleanRoomBatchNumber());
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());
		initializeComponents();
		assambleLayout();
		registerListenerOnComponents();
		pack();

		setLocationRelativeTo(parent);
		setResizable(false);
		setModal(true);
		setVisible(true);

	}

	/** Initializes the fields of the class. */
	private void initializeComponents() {
		mainPanel = new ABSGridBagPanel();
		btnReject = new JABSButton(res.getString("btnReject"));
		btnCancel = new JABSButton(res.getString("btnCancel"));

		fillReasonCodesComboBox();
		cmbRejectReasonCode.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		// Index -1 leaves the combo box with no selection, so the user must pick a reason before
		// rejecting.
		cmbRejectReasonCode.setSelectedIndex(-1);

		lblReasonCode = new JLabel(res.getString("lblReasonCode"));

	}

	/** Assembles components on the main window. */
	private void assambleLayout() {
		this.setLayout(new BorderLayout());
		this.add(mainPanel);

		int row = 1;
		mainPanel.addComponent(lblReasonCode, row, 1);
		mainPanel.addComponent(cmbRejectReasonCode, row++, 2);

		mainPanel.addComponent(btnReject, row, 1);
		mainPanel.addComponent(btnCancel, row++, 2);

		btnReject.setMargin(new Insets(20, 20, 20, 20));
		btnCancel.setMargin(new Insets(20, 20, 20, 20));

	}

	/**
	 * Registers listeners on the components of the window. These listeners daynamicly
	 * process the moves of the user on the window
	 */
	private void registerListenerOnComponents() {

		btnReject.addActionListener(ev -> {
			rejectBatch();

		});

		btnCancel.addActionListener(ev -> {
			dispose();

		});

	}

	/**
	 * Fills and returns the model of the combo box of {@link ReasonCode}s.
	 * 
	 * @return Combo box model of {@link ReasonCode}s.
	 */
	private POCodeMLDescriptionTableModel fillReasonCodesComboBox() {
		// The combo box model is first set with a null list and then reloaded with the server
		// result. If the load fails, the list stays null.
		ArrayList<ReasonCode> list = null;
		final POCodeMLDescriptionTableModel reasonComboboxModel = new POCodeMLDescriptionTableModel(
				true) {

			public Class getObjectClass() {
				return ReasonCode.class;
			}
		};

		cmbRejectReasonCode = new JABSComboBox(reasonComboboxModel);
		reasonComboboxModel.setDataArray(list);

		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Asks the server only for reason codes tagged for the TreatmentBatchControl dialog.
			sc.addCondition("filterForDialog", 1,
					"TreatmentBatchControl", 9);
			list = ProxyAppServer.getInstance()
					.getOrsMgr().genericGetAll(sc, ReasonCode.class);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		((IABSTableModel) cmbRejectReasonCode.getModel()).setDataArray(list);

		return reasonComboboxModel;
	}

	/**
	 * Gets the selected {@link ReasonCode} from the combo box.
	 * 
	 * @return selected {@link ReasonCode}.
	 */
	private ReasonCode getSelectedReasonCode() {
		return (ReasonCode) cmbRejectReasonCode.getSelectedItem();
	}

	/**
	 * Performs batch rejection and exception handling in case of no selected
	 * reason code.
	 */
	private void rejectBatch() {
		// Without a selected reason nothing is sent and the dialog stays open. It closes only
		// after a rejection succeeds.
		try {

			ReasonCode selectedReasonCode = getSelectedReasonCode();
			if (selectedReasonCode != null) {

				try {
					// The wash cycle number is stored only after the rejection call returns. If
					// the rejection throws, neither the number is stored nor the dialog closed.
					batch.setRejectionReasonCode(selectedReasonCode);
					ProxyAppServer.getInstance().getScanMgr()
							.rejectCleanroomBatch(batch);

					// store the wash cycle number of the rejected batch
					ProxyAppServer.getInstance().getScanMgr().storeWashCycleNumber(batch.getID(), 
						batch.getWashCycleNumber()); 
					
					dispose();
				} catch (ServerArchipelException e) {
					// A missing rewash flag gets its own message and keeps the dialog open. Any
					// other server error is rethrown to the outer handler.
					if ("NO_REWASH_FLAG".equalsIgnoreCase(e.getOriginalMessage())){
						JOptionPane.showMessageDialog(this,
								res.getString("msgNoRewashFlagIsDefined"),
								res.getString("titleError"),
								JOptionPane.ERROR_MESSAGE);
					}else{
						throw e;
					}
				}
			} else {
				JOptionPane.showMessageDialog(this,
						res.getString("msgSelectReasonCodeForRejection"),
						res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			}

		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}

	}

}
