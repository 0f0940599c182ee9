/*
 * Modal dialog that collects the number, description and business unit of a new workstation into
 * the public ws object, which the caller reads after the dialog closes. The business units offered
 * are those of the logged-in user's group, fetched once when the dialog is built. OK validates the
 * entries and copies the trimmed values into ws. Cancel and the window close button both set the
 * code of ws to null, which lets the caller tell a cancel apart. Nothing is saved to the server
 * here.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Registers this computer as a new workstation at the first login: its number, description and
 * business unit are asked and kept in ws. Cancel leaves the code of ws empty (null).
 */
public class WorkstationFrame extends JDialog {

	private static final long serialVersionUID = 1L;

	/** the workstation being registered */
	public Workstation ws = new Workstation();

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");
	private final JABSStringTextField txtCode = new JABSStringTextField(20);
	private final JABSStringTextField txtDescription = new JABSStringTextField(60);
	private final BusinessUnitModel buModel = new BusinessUnitModel();
	private final JABSComboBox cmbBusinessUnit = new JABSComboBox(buModel);

	public WorkstationFrame(Frame owner) {
		super(owner, true);
		setTitle(res.getString("titleWorkstation"));
		try {
			// If the business units cannot be loaded, the error is reported and the box gets no
			// rows.
			buModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr()
					.getAllBusinessUnitPerUserGroup(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID()));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			buModel.setDataArray(new ArrayList());
		}
		txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtCode.setNotNull(true);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		txtDescription.setNotNull(true);
		cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbBusinessUnit.setNotNull(true);
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblWorkstationNumber")), 1, 1);
		panel.addComponent(txtCode, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblWorkstationDescription")), 2, 1);
		panel.addComponent(txtDescription, 2, 2);
		panel.addComponent(new JLabel(res.getString("lblBusinessUnit")), 3, 1);
		panel.addComponent(cmbBusinessUnit, 3, 2);
		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.addActionListener(e -> actionOk());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> actionCancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		// Closing the window is routed to actionCancel, so it clears the code just like the Cancel
		// button.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in any field triggers OK.
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Preselects the business unit (the one chosen at login). */
	public void setBusinessUnit(BusinessUnit businessUnit) {
		// Kept in ws too, so the refill in setVisible selects it again when the window opens.
		ws.setBusinessUnit(businessUnit);
		cmbBusinessUnit.setSelectedItem(businessUnit);
	}

	/** Shows the values of ws in the fields when the window opens. */
	public void setVisible(boolean visible) {
		// The fields are refilled from ws each time the window is shown, so values put into ws
		// beforehand appear in them.
		if (visible) {
			txtCode.setText(ws.getCode());
			txtDescription.setText(ws.getDescription());
			if (ws.getBusinessUnit() != null) {
				cmbBusinessUnit.setSelectedItem(ws.getBusinessUnit());
			}
		}
		super.setVisible(visible);
	}

	private void actionOk() {
		// All three entries are required. Blank or whitespace-only text counts as missing, and the
		// dialog stays open with a message.
		if (txtCode.getText().trim().length() == 0 || txtDescription.getText().trim().length() == 0 || cmbBusinessUnit.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFillWorkstation"));
			return;
		}
		ws.setCode(txtCode.getText().trim());
		ws.setDescription(txtDescription.getText().trim());
		ws.setBusinessUnit((BusinessUnit) cmbBusinessUnit.getSelectedItem());
		super.setVisible(false);
	}

	private void actionCancel() {
		// Only the code is cleared; description and business unit keep whatever ws held.
		ws.setCode(null);
		super.setVisible(false);
	}

	/** Rows of the business unit box: code and description. */
	static class BusinessUnitModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int column) {
			BusinessUnit bu = (BusinessUnit) getObjectAt(row);
			if (bu == null) {
				return null;
			}
			// Column 0 is the code; any other column index returns the description.
			return column == 0 ? bu.getCode() : bu.getDescription();
		}
	}
}
