/*
 * Modal dialog that copies system settings from a chosen plant into the given target plant. The
 * constructor fills the source box with every plant except the target, lays out the form and shows
 * it; because the dialog is modal, the constructor returns only after the dialog closes.
 * actionCopy matches settings by name, updating those the target has and creating the rest. close
 * disposes the dialog and tells the parent table, which is repopulated after a successful copy.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Copies the values of all system settings of another plant into the plant of the system settings
 * screen: a setting the plant has gets the value, one it lacks is added to it.
 */
public class CopySystemSettingsForm extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ABSResourceBundle res = ABSResourceBundle.getBundle("SystemSetting_Res");
	private final SystemSettingTable parentTable;
	private final Plant plant;
	private final PlantModel plantModel = new PlantModel();
	private final JABSComboBox cmbFromPlant = new JABSComboBox(plantModel);

	public CopySystemSettingsForm(Frame owner, SystemSettingTable parentTable, Plant plant) {
		// The title comes from the static res(), because instance fields such as res are not yet
		// set while super runs.
		super(owner, res(), true);
		this.parentTable = parentTable;
		this.plant = plant;
		try {
			ArrayList plants = new ArrayList();
			for (Object o : ProxyAppServer.getInstance().getHelperMgr().genericGetAll(new SelectionCriteria(), Plant.class)) {
				// The target plant is left out so that a plant can't be copied onto itself. If
				// reading the plants fails, the error is reported and the box stays empty.
				if (((Plant) o).getID() != plant.getID()) {
					plants.add(o);
				}
			}
			plantModel.setDataArray(plants);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		cmbFromPlant.setNotNull(true);
		cmbFromPlant.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblToPlant")), 1, 1);
		panel.addComponent(new JLabel(plant.getCode() + " " + (plant.getDescription() == null ? "" : plant.getDescription())), 1, 2);
		panel.addComponent(new JLabel(res.getString("lblFromPlant")), 2, 1);
		panel.addComponent(cmbFromPlant, 2, 2);
		JButton btnOk = new JButton(res.getString("btnOk"));
		btnOk.addActionListener(e -> actionCopy());
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(e -> close());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		// Called last because showing a modal dialog blocks here until it is closed.
		setVisible(true);
	}

	private static String res() {
		return ABSResourceBundle.getBundle("SystemSetting_Res").getString("titleCopySystemSettings");
	}

	private void actionCopy() {
		Plant fromPlant = (Plant) cmbFromPlant.getSelectedItem();
		if (fromPlant == null) {
			return;
		}
		try {
			// Holds the target's settings keyed by name. For example, with target settings A and B
			// and source settings A and C, the loop updates A, creates C and leaves B unchanged.
			HashMap<String, SystemSetting> own = new HashMap<String, SystemSetting>();
			for (SystemSetting s : ProxyAppServer.getInstance().getConfigurationMgr().getAllSystemSettings(plant.getID(), null, null, false)) {
				own.put(s.getName(), s);
			}
			for (SystemSetting s : ProxyAppServer.getInstance().getConfigurationMgr().getAllSystemSettings(fromPlant.getID(), null, null, false)) {
				SystemSetting target = own.get(s.getName());
				if (target != null) {
					target.setValue(s.getValue());
					ProxyAppServer.getInstance().getConfigurationMgr().genericUpdate(target);
				} else {
					// The source object is reused: its ID is set to -1 and its plant to the target
					// before it is sent for creation.
					s.setID(-1);
					s.setPlant(plant);
					ProxyAppServer.getInstance().getConfigurationMgr().genericCreate(s);
				}
			}
			JOptionPane.showMessageDialog(this, res.getString("msgCopyDone"));
		} catch (Exception e) {
			// Each setting is written by its own call, so settings written before a failure stay
			// written, and the dialog stays open for another try.
			ExceptionHandler.handle(e);
			return;
		}
		close();
		parentTable.populate((SelectionCriteria) null);
	}

	private void close() {
		dispose();
		parentTable.dialogClosed();
	}

	/** Rows of the plant box: code and description. */
	static class PlantModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Object getValueAt(int row, int column) {
			Plant p = (Plant) getObjectAt(row);
			if (p == null) {
				return null;
			}
			return column == 0 ? p.getCode() : p.getDescription();
		}
	}
}
