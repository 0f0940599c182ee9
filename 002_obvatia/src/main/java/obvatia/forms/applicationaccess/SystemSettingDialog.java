/*
 * Data entry dialog for one system setting, where only the value can be edited. The nested
 * JSystemSetting shows name, type, maximum and description in redisplay fields, writes only the
 * value back in mapScreenToObject, and in validateObject checks number settings before the
 * superclass checks run. store saves through the configuration manager and then passes the setting
 * to the app server manager's system settings list.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of a system setting of a plant: its name, type and description are shown, its value can
 * be changed (a number setting takes a number up to its maximum).
 */
public class SystemSettingDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	private final SystemSettingTable parentTable;

	public SystemSettingDialog(SystemSettingTable parentTable, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		this.parentTable = parentTable;
		setTitleForm(ABSResourceBundle.getBundle("SystemSetting_Res").getString("titleSystemSetting"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JSystemSetting();
	}

	/** The fields of a setting. */
	static class JSystemSetting extends JABSPresentationObject {

		private static final long serialVersionUID = 1L;

		private final ABSResourceBundle res = ABSResourceBundle.getBundle("SystemSetting_Res");
		/**
		 * Redisplay fields only show values; txtValue is the one field mapped back to the setting.
		 */
		private final JABSRedisplayField txtName = new JABSRedisplayField();
		private final JABSRedisplayField txtType = new JABSRedisplayField();
		private final JABSRedisplayField txtMaxValue = new JABSRedisplayField();
		private final JABSRedisplayField txtDescription = new JABSRedisplayField();
		private final JABSTextField txtValue = new JABSTextField();

		JSystemSetting() {
			super();
			txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtType.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtMaxValue.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtDescription.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
			txtValue.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			int line = 1;
			panel.addComponent(new JLabel(res.getString("lblName")), line, 1);
			panel.addComponent(txtName, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblSettingType")), line, 1);
			panel.addComponent(txtType, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblMaxValue")), line, 1);
			panel.addComponent(txtMaxValue, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblDescription")), line, 1);
			panel.addComponent(txtDescription, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblValue")), line, 1);
			panel.addComponent(txtValue, line++, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
			// built after the super constructor took the fields: a changed value marks the setting changed
			addComponent(txtValue);
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getConfigurationMgr().genericLoad(id, SystemSetting.class);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			SystemSetting setting = (SystemSetting) po;
			txtName.setText(setting == null ? "" : setting.getName());
			// The setting type is a single character, shown as text.
			txtType.setText(setting == null ? "" : String.valueOf(setting.getSettingType()));
			// A maximum of 0 counts as no maximum and is shown blank, the same rule validateObject
			// applies with its check for greater than 0.
			txtMaxValue.setText(setting == null || setting.getMaxValue() == 0 ? "" : String.valueOf(setting.getMaxValue()));
			txtDescription.setText(setting == null ? "" : setting.getDescription());
			txtValue.setText(setting == null ? "" : setting.getValue());
		}

		protected void mapScreenToObject(PersistentObject po) {
			((SystemSetting) po).setValue(txtValue.getText());
		}

		/** A number setting takes a number, not above its maximum when it has one. */
		protected boolean validateObject() {
			// With no current object the type is a space, so no number check runs and only the
			// superclass validation decides.
			SystemSetting setting = (SystemSetting) getCurrentObject();
			// number settings: I and L whole numbers, F decimal
			char type = setting == null ? ' ' : setting.getSettingType();
			// A blank value skips the number check, so an empty value is accepted even for number
			// settings.
			if ((type == 'I' || type == 'L' || type == 'F') && txtValue.getText().trim().length() > 0) {
				double value;
				try {
					value = type == 'F' ? Double.parseDouble(txtValue.getText().trim()) : Long.parseLong(txtValue.getText().trim());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(this, res.getString("msgValueNotNumber"));
					return false;
				}
				// With a maximum of 100, a value of 150 is rejected and 100 itself is accepted.
				if (setting.getMaxValue() > 0 && value > setting.getMaxValue()) {
					JOptionPane.showMessageDialog(this, res.getString("msgValueTooLarge"));
					return false;
				}
			}
			// The superclass validation runs only after these checks have passed.
			return super.validateObject();
		}

		public void store() throws Exception {
			// The setting is saved first, then handed to the app server manager to update its list
			// of system settings.
			ProxyAppServer.getInstance().getConfigurationMgr().genericUpdate(getCurrentObject());
			ProxyAppServer.getInstance().getAppServerMgr().updateSystemSettingsList((SystemSetting) getCurrentObject());
		}
	}
}
