/*
 * Dialog that gives an optimized pick list to a mobile device of the current business unit, or
 * takes it back. fillValues must be called before the dialog is shown: it stores the pick list id,
 * fills the read-only fields from the stock room manager's info row, and loads the unit's devices
 * with the assigned one selected. Assign and Unassign both go through store, which sends the pick
 * list id with a device id (-1 to unassign), hides the dialog and repopulates the parent status
 * table.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.MobileDevice;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Gives an optimized pick list to a hand-held device (PDA) of the business unit, or takes it
 * back: it shows the number, area, status, number of lines and quantity to pick of the pick
 * list and the device it is given to; Assign stores the device chosen, Unassign removes it.
 * The table of the pick list status control is reloaded afterwards.
 */
public class AssignOptimizedPickListToPDADlg extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

	private final PickListStatusControlTable parentTable;
	/**
	 * Stays -1 until fillValues sets it; store sends whatever value is here.
	 */
	private long pickListID = -1;

	JABSRedisplayField txtPickListNumber = new JABSRedisplayField();
	JABSRedisplayField txtArea = new JABSRedisplayField();
	JABSRedisplayField txtStatus = new JABSRedisplayField();
	JABSRedisplayField txtNoOfLines = new JABSRedisplayField();
	JABSRedisplayField txtQtyToPick = new JABSRedisplayField();
	JComboBox cmbMobileDevice = new JComboBox();
	JABSButton btnAssign = new JABSButton();
	JABSButton btnUnassign = new JABSButton();
	JABSButton btnClose = new JABSButton();

	public AssignOptimizedPickListToPDADlg(Frame owner, String title, boolean modal, PickListStatusControlTable parentTable) {
		super(owner, title, modal);
		this.parentTable = parentTable;
		buildDialog();
	}

	private void buildDialog() {
		ABSGridBagPanel p = new ABSGridBagPanel();
		addField(p, 1, "colPickListNumber", txtPickListNumber);
		addField(p, 2, "colArea", txtArea);
		addField(p, 3, "colStatus", txtStatus);
		addField(p, 4, "lblNoOfLines", txtNoOfLines);
		addField(p, 5, "colQtyToPick", txtQtyToPick);
		// Devices are shown by their code, and a null item is shown as an empty string.
		cmbMobileDevice.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object shown = value instanceof MobileDevice ? ((MobileDevice) value).getCode() : (value == null ? "" : value);
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		addField(p, 6, "colMobileDevice", cmbMobileDevice);

		btnAssign.setText(res.getString("btnAssignToPDA"));
		btnAssign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAssign();
			}
		});
		btnUnassign.setText(res.getString("btnUnassign"));
		btnUnassign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionUnassign();
			}
		});
		btnClose.setText(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnAssign);
		buttons.add(btnUnassign);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Each field takes one grid row, with the label in column 1 and the field in column 2, all at
	 * the medium field width.
	 */
	private void addField(ABSGridBagPanel p, int line, String key, Component field) {
		JLabel label = new JLabel(res.getString(key));
		label.setLabelFor(field);
		field.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		p.addFilledComponent(label, line, 1, 1, 1, 2);
		p.addFilledComponent(field, line, 2, 1, 1, 2);
	}

	/**
	 * Shows the pick list and the devices of the current business unit, the device it is given
	 * to selected.
	 */
	public void fillValues(long pickListID) {
		this.pickListID = pickListID;
		// Stays -1 when no info row comes back, so no device is preselected and Unassign stays
		// disabled.
		long deviceID = -1;
		try {
			ArrayList info = ProxyAppServer.getInstance().getStockRoomMgr().getPickListInfoForAssignPDA(pickListID);
			if (info != null && !info.isEmpty()) {
				// Only the first info row is used; its columns are, in order, number, area,
				// status, device id, number of lines and quantity to pick.
				Object[] row = (Object[]) info.get(0);
				txtPickListNumber.setText(String.valueOf(row[0]));
				txtArea.setText(row[1] != null ? row[1].toString() : "");
				txtStatus.setText(row[2] != null ? row[2].toString() : "");
				// The value is cast through Number, so any numeric type from the server gives the
				// device id.
				deviceID = ((Number) row[3]).longValue();
				txtNoOfLines.setText(String.valueOf(row[4]));
				txtQtyToPick.setText(String.valueOf(row[5]));
			}
			// the conditions are on the columns of MOBILEDEVICE
			SelectionCriteria sc = new SelectionCriteria();
			sc.addEqualCondition("BUSINESSUNIT_ID", Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
			ArrayList devices = ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, MobileDevice.class);
			// The list is cleared first, so calling fillValues again for another pick list does
			// not append to the old devices.
			cmbMobileDevice.removeAllItems();
			if (devices != null) {
				for (Object o : devices) {
					cmbMobileDevice.addItem(o);
					// When no id matches, the first device added stays selected, because JComboBox
					// selects the first item added to an empty box.
					if (((MobileDevice) o).getID() == deviceID) {
						cmbMobileDevice.setSelectedItem(o);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.toString(), this);
		}
		// This runs after the try, so it also runs when reading failed; Unassign is enabled only
		// when a device id above 0 was read.
		btnUnassign.setEnabled(deviceID > 0);
	}

	private void actionAssign() {
		MobileDevice md = (MobileDevice) cmbMobileDevice.getSelectedItem();
		// Without a device the user is warned and nothing is stored.
		if (md == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectMobileDevice"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		store(md.getID());
	}

	private void actionUnassign() {
		// A device id of -1 means the pick list is given to no device.
		store(-1);
	}

	private void store(long mobileDeviceID) {
		try {
			ProxyAppServer.getInstance().getStockRoomMgr().updatePickListAfterAssignToPDA(pickListID, mobileDeviceID);
			// The dialog is hidden and the parent table reloaded only after a successful update;
			// on failure the error is shown and the dialog stays open with its values.
			setVisible(false);
			if (parentTable != null) {
				parentTable.populate();
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.toString(), this);
		}
	}
}
