/*
 * Modal dialog that turns a typed employee number into an employee ID. Enter in the field and OK
 * both call actionOK, which parses the number and asks the stock room manager for that employee in
 * the current business unit's plant. It stores the ID or -1 and closes the dialog. The caller
 * shows the dialog, which blocks, and then reads getEmployeeID.
 */
package obvatia.ts.pwb;

import obvatia.bl.plant.Employee;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.ButtonTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Modal dialog asking the number of the employee who closes a batch (PWBSettings.RECORDEMPLCLIENTDELNOTE):
 * the active employee of that number in the plant of the current business unit; getEmployeeID is -1 when
 * none is found or the dialog is cancelled.
 */
public class EmployeeDialog extends JDialog {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	private final TextFieldTS txtEmployeeNumber = new TextFieldTS();
	/**
	 * -1 means no valid employee; it starts at -1 and is reset on every OK and Cancel.
	 */
	private long employeeID = -1L;

	public EmployeeDialog(Dialog owner) {
		super(owner, true);
		setTitle(res.getString("lblEmployeeNumber"));
		jbInit();
		pack();
		// Placed over the owner dialog after pack(), so the final size is used.
		setLocationRelativeTo(owner);
	}

	private void jbInit() {
		JPanel numberPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JLabel lblEmployeeNumber = new JLabel(res.getString("lblEmployeeNumber"));
		lblEmployeeNumber.setFont(TSSettings.BUTTON_FONT);
		txtEmployeeNumber.setColumns(10);
		// Enter in the number field does the same as OK, so a barcode or keypad entry ending in
		// Enter closes the dialog directly.
		txtEmployeeNumber.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		numberPanel.add(lblEmployeeNumber);
		numberPanel.add(txtEmployeeNumber);

		ButtonTS btnOK = new ButtonTS();
		btnOK.setText(UIManager.getString("OptionPane.okButtonText"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		ButtonTS btnCancel = new ButtonTS();
		btnCancel.setText(res.getString("btnCancel_Text"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				employeeID = -1L;
				// dispose() ends the modal wait of the caller as well.
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(numberPanel, BorderLayout.NORTH);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
	}

	private void actionOK() {
		// Reset first, so a failed parse or lookup never leaves the ID of an earlier attempt.
		employeeID = -1L;
		try {
			// Surrounding spaces are trimmed: "  42 " becomes 42. "abc" or an empty field throws
			// NumberFormatException, which leaves -1.
			long number = Long.parseLong(txtEmployeeNumber.getText().trim());
			Employee employee = ProxyAppServer.getInstance().getStockRoomMgr().getEmployeeForNumberAndPlantOfBU(number,
					ABSSettings.getCurrentBusinessUnit().getID(), true);
			// An unknown number returns null and leaves -1.
			if (employee != null) {
				employeeID = employee.getID();
			}
		} catch (NumberFormatException ex) {
			employeeID = -1L;
		} catch (Exception ex) {
			// Server errors are reported and also leave -1.
			ExceptionHandler.handle(ex);
		}
		// The dialog closes after every OK, found or not; the caller tells the cases apart only by
		// -1.
		dispose();
	}

	/**
	 * @return the ID of the employee entered; -1 when none
	 */
	public long getEmployeeID() {
		return employeeID;
	}
}
