package obvatia.forms.garment;

import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.forms.GenericEmailAddressPanel;
import obvatia.forms.customer.LanguageComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The web portal settings of a wearer: whether the wearer uses the portal, e-mail address,
 * password, language, whether the wearer may order via the web, and whether the login
 * credentials were handed over (else they are e-mailed when the wearer is stored). The wearer
 * screen takes the values over when it stores the wearer.
 */
public class WebSettingsDialog extends JDialog {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	public JABSCheckBox cbWearerWebPortal;
	public GenericEmailAddressPanel emailAddressPanel;
	public JABSPasswordField txtPassword;
	public LanguageComboBox cmbLanguage;
	public JABSComboBox cmbAllowOrderingViaWeb;
	public JABSCheckBox cbLoginCredentials;

	private final String[] allowOrderingTexts;

	public WebSettingsDialog(Frame parent, JWearer wearerScreen, Wearer wearer, WearerEmployment we, boolean addMode) {
		super(parent, true);
		setTitle(res.getString("titleWebSettings"));
		allowOrderingTexts = new String[] {res.getString("lblNotAllowed"), res.getString("lblAllowed"), res.getString("lblAllowedButApproval")};
		cbWearerWebPortal = new JABSCheckBox(res.getString("cbWearerWebPortal"));
		emailAddressPanel = new GenericEmailAddressPanel();
		txtPassword = new JABSPasswordField();
		txtPassword.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbLanguage = LanguageComboBox.createComboBox(true);
		cmbAllowOrderingViaWeb = new JABSComboBox();
		for (int i = 0; i < allowOrderingTexts.length; i++) {
			((ABSPOTableModel) cmbAllowOrderingViaWeb.getModel()).addObject(allowOrderingTexts[i]);
		}
		cbLoginCredentials = new JABSCheckBox(res.getString("cbLoginCredentials"));

		ABSGridBagPanel p = new ABSGridBagPanel();
		int row = 1;
		p.addFilledComponent(cbWearerWebPortal, row++, 2, 1, 1, 2);
		emailAddressPanel.setComponentsOnPanel(p, row++, 1);
		p.addFilledComponent(new JLabel(res.getString("lblPassword")), row, 1, 1, 1, 2);
		p.addFilledComponent(txtPassword, row++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("lblLanguage")), row, 1, 1, 1, 2);
		p.addFilledComponent(cmbLanguage, row++, 2, 1, 1, 2);
		p.addFilledComponent(new JLabel(res.getString("lblAllowOrderingViaWeb")), row, 1, 1, 1, 2);
		p.addFilledComponent(cmbAllowOrderingViaWeb, row++, 2, 1, 1, 2);
		p.addFilledComponent(cbLoginCredentials, row++, 2, 1, 1, 2);

		if (wearer != null) {
			cbWearerWebPortal.setSelected(wearer.isWebWearer());
			emailAddressPanel.setEmailAddress(wearer.getEmailAddress());
			try {
				txtPassword.setText(wearer.getPassword() != null && !addMode ? ABSCripto.decryptPassword(wearer.getPassword()) : "");
			} catch (Exception e) {
				txtPassword.setText("");
			}
			if (wearer.getLanguageID() > 0) {
				cmbLanguage.setSelectedItem(new Language(wearer.getLanguageID()));
			}
			int allow = (int) wearer.getAllowOrderingViaWeb();
			cmbAllowOrderingViaWeb.setSelectedItem(allow >= 0 && allow < allowOrderingTexts.length ? allowOrderingTexts[allow] : allowOrderingTexts[0]);
			cbLoginCredentials.setSelected(!addMode && wearer.isWebWearer());
		}

		JButton ok = new JButton(res.getString("btnOk"));
		ok.addActionListener(e -> {
			if (!cbWearerWebPortal.isSelected() || emailAddressPanel.validateEmailAddress(this)) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	/** The value of the text of "allow ordering via web": 0 not allowed, 1 allowed, 2 with approval. */
	public long getAllowOrderingViaWebValue(String text) {
		for (int i = 0; i < allowOrderingTexts.length; i++) {
			if (allowOrderingTexts[i].equals(text)) {
				return i;
			}
		}
		return 0;
	}

	public boolean actionDestroy() {
		setVisible(false);
		return true;
	}
}
