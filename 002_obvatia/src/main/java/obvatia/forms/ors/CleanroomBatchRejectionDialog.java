/*
 * Asks for an employee and a reason, then rejects one cleanroom batch on the server and, when
 * asked, creates a new batch from it. The constructor builds the form, prefills the employee of
 * the logged-in user and shows itself; when modal is set, it returns only once the dialog is
 * closed. actionOk checks both inputs, loads the full batch by the DTO's ID, records the rejection
 * and, when cloning, adds the copy. Only after the server calls succeed does it close itself and
 * the close dialog and clear the batch screen.
 */
package obvatia.forms.ors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.Employee;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.bl.garment.ReasonCode;
import obvatia.forms.garment.ReasonCodeComboBox;

/**
 * Rejects a cleanroom batch: the employee and the reason are asked, the batch is marked rejected
 * and its carts are freed (OrsMgr.updateAfterBatchRejection). With clone, a new open batch is made
 * from the rejected one (same washing process, machine compartment and treatment), which takes
 * its items again.
 */
public class CleanroomBatchRejectionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

	private final DTOCleanroomBatch cleanroomBatchDto;
	private final CloseCleanroomBatchDialog closeDialog;
	private final JCleanroomBatch parentPresentationObject;
	/**
	 * Chosen at construction; it sets the title and decides whether actionOk adds a copy after the
	 * rejection.
	 */
	private final boolean cloneBatch;

	private JABSEmployeeSearchField srfEmployee;
	private ReasonCodeComboBox cmbReasonCode;

	/**
	 * @param dialogCode dialog whose reason codes are offered
	 * @param closeDialog the close dialog it was opened from, closed with it; may be null
	 * @param parentPresentationObject the batch screen, cleared afterwards; may be null
	 */
	public CleanroomBatchRejectionDialog(Frame parent, DTOCleanroomBatch cleanroomBatchDto, String dialogCode, boolean modal,
			CloseCleanroomBatchDialog closeDialog, JCleanroomBatch parentPresentationObject, boolean cloneBatch) {
		super(parent, modal);
		this.cleanroomBatchDto = cleanroomBatchDto;
		this.closeDialog = closeDialog;
		this.parentPresentationObject = parentPresentationObject;
		this.cloneBatch = cloneBatch;
		setTitle(res.getString(cloneBatch ? "titleCloneBatch" : "titleRejectBatch"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblBatchNumber")), 1, 1);
		panel.addComponent(new JLabel(String.valueOf(cleanroomBatchDto.getBatchNumber())), 1, 2);
		srfEmployee = new JABSEmployeeSearchField(dialogCode);
		srfEmployee.setFilterForActiveOnly(true);
		panel.addComponent(new JLabel(res.getString("lblEmployee")), 2, 1);
		panel.addComponent(srfEmployee, 2, 2);
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, dialogCode);
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbReasonCode.setNotNull(true);
		panel.addComponent(new JLabel(res.getString("lblReasonCode")), 3, 1);
		panel.addComponent(cmbReasonCode, 3, 2);
		try {
			// Starts the employee field with the logged-in user's employee; a failure here is only
			// logged and leaves the field empty for the user to fill.
			Employee employee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
			if (employee != null) {
				srfEmployee.setPersistentObject(employee);
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}

		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.addActionListener(e -> actionOk());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		// With a modal dialog, setVisible blocks until dispose, so the constructor does not return
		// before OK or Cancel has closed the dialog.
		setVisible(true);
	}

	private void actionOk() {
		Employee employee = srfEmployee.getSelectedEmployee();
		// Each missing input shows a message and leaves the dialog open for another try; the
		// employee is checked before the reason.
		if (employee == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillEmployee"));
			return;
		}
		if (cmbReasonCode.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillReason"));
			return;
		}
		try {
			// The full batch is loaded by the DTO's ID so that the employee and reason can be set
			// on the business object passed to the server.
			CleanroomBatch batch = (CleanroomBatch) ProxyAppServer.getInstance().getOrsMgr().genericLoad(cleanroomBatchDto.getID(), CleanroomBatch.class);
			batch.setRejectedEmployee(employee);
			batch.setRejectionReasonCode((ReasonCode) cmbReasonCode.getSelectedItem());
			// The rejection is stored before any clone is made, so a failure here means no clone
			// is added.
			ProxyAppServer.getInstance().getOrsMgr().updateAfterBatchRejection(batch, cleanroomBatchDto.getInternalBatchCardID());
			if (cloneBatch) {
				// The copy gets status 0, a link back to the rejected batch and the same process,
				// compartment, treatment, unit, department, repair flag and remark; its creator is
				// the employee who rejected the batch.
				CleanroomBatch clone = new CleanroomBatch();
				clone.setClonedFromBatch(batch);
				clone.setBatchStatus(0);
				clone.setWashingProcess(batch.getWashingProcess());
				clone.setMachineCompartment(batch.getMachineCompartment());
				clone.setTreatmentType(batch.getTreatmentType());
				clone.setBusinessUnit(batch.getBusinessUnit());
				clone.setPlantDepartment(batch.getPlantDepartment());
				clone.setRepairBatch(batch.isRepairBatch());
				clone.setRemark(batch.getRemark());
				clone.setCreationEmployee(employee);
				ProxyAppServer.getInstance().getOrsMgr().addCleanroomBatch(clone);
			}
		} catch (Exception e) {
			// On any failure the dialog stays open, and the close dialog and the batch screen are
			// left as they were.
			ExceptionHandler.handle(e);
			return;
		}
		// The close dialog is closed only after this one, and the batch screen is cleared last.
		dispose();
		if (closeDialog != null) {
			closeDialog.dispose();
		}
		if (parentPresentationObject != null) {
			parentPresentationObject.clearFieldsAfterClosingChildDialog();
		}
	}
}
