/*
 * Asks for the active employee behind a batch card print or a batch close, then sends the result
 * to the server. The constructor builds and shows the dialog; OK runs actionOk. With print, it
 * submits a PrintCleanroomBatch job on its own thread and records the card as printed by the
 * employee; with a close dialog, it closes the batch for the employee. On success it disposes
 * itself and the close dialog and lets the batch screen clear its fields; on failure it stays
 * open.
 */
package obvatia.forms.ors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

/**
 * Asks the employee who closes a cleanroom batch or prints its batch card (when the user is no
 * employee). With print the batch card is printed and recorded as printed by the employee;
 * opened from the close dialog the batch is then closed by the employee.
 */
public class PrintCleanroomBatchDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

	private final DTOCleanroomBatch cleanroomBatchDto;
	private final CloseCleanroomBatchDialog closeDialog;
	private final JCleanroomBatch parentPresentationObject;
	private final boolean print;

	private JABSEmployeeSearchField srfEmployee;

	/**
	 * @param closeDialog the close dialog it was opened from (the batch is closed); null to print only
	 * @param parentPresentationObject the batch screen, cleared afterwards; may be null
	 * @param print the batch card is printed
	 */
	public PrintCleanroomBatchDialog(Frame parent, DTOCleanroomBatch cleanroomBatchDto, boolean modal, CloseCleanroomBatchDialog closeDialog,
			JCleanroomBatch parentPresentationObject, boolean print) {
		super(parent, modal);
		this.cleanroomBatchDto = cleanroomBatchDto;
		this.closeDialog = closeDialog;
		this.parentPresentationObject = parentPresentationObject;
		this.print = print;
		// The title shows which use the dialog is in; a close without print gets the employee
		// title.
		setTitle(res.getString(print ? "titlePrintBatch" : "titleCloseBatchEmployee"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblBatchNumber")), 1, 1);
		panel.addComponent(new JLabel(String.valueOf(cleanroomBatchDto.getBatchNumber())), 1, 2);
		srfEmployee = new JABSEmployeeSearchField("CleanroomBatch");
		// Only active employees can be picked.
		srfEmployee.setFilterForActiveOnly(true);
		panel.addComponent(new JLabel(res.getString("lblEmployee")), 2, 1);
		panel.addComponent(srfEmployee, 2, 2);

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
		// Shown from the constructor: when modal, the constructor returns only after the dialog is
		// closed.
		setVisible(true);
	}

	private void actionOk() {
		Employee employee = srfEmployee.getSelectedEmployee();
		// Nothing is sent without an employee, and the dialog stays open.
		if (employee == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillEmployee"));
			return;
		}
		try {
			if (print) {
				ExecutorService service = Executors.newSingleThreadExecutor();
				try {
					// shutdown still lets the submitted print finish. The record below is written
					// without waiting for the print, and a failed print ends only in the log.
					service.submit(new PrintCleanroomBatch(cleanroomBatchDto));
				} finally {
					service.shutdown();
				}
				// Only the ID, the printing employee and the internal cart are set on the batch
				// sent to the server.
				CleanroomBatch printed = new CleanroomBatch(cleanroomBatchDto.getID());
				printed.setBatchCardPrintedEmployee(employee);
				printed.setInternalCart(new Cart(cleanroomBatchDto.getInternalBatchCardID()));
				ProxyAppServer.getInstance().getOrsMgr().updatePrintedCleanroomBatch(printed);
			}
			if (closeDialog != null) {
				// When both apply, the card is recorded as printed before the batch is closed; if
				// the close fails, this code does not undo the print record.
				CleanroomBatch batch = new CleanroomBatch(cleanroomBatchDto.getID());
				batch.setClosingEmployee(employee);
				batch.setInternalCart(new Cart(cleanroomBatchDto.getInternalBatchCardID()));
				batch.setRepairBatch(cleanroomBatchDto.isRepairBatch());
				ProxyAppServer.getInstance().getOrsMgr().closeCleanroomBatch(batch, 1);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			// On any server error both dialogs stay open, so the user can try again or cancel.
			return;
		}
		dispose();
		// The close dialog is disposed only after every server call succeeded.
		if (closeDialog != null) {
			closeDialog.dispose();
		}
		if (parentPresentationObject != null) {
			parentPresentationObject.clearFieldsAfterClosingChildDialog();
		}
	}
}
