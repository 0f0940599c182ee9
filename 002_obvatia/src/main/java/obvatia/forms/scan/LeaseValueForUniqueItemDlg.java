/*
 * Modal dialog showing the lease of one unique item. The constructor lays out three rows, each a
 * label and a field, fills them through setUniqueItem, packs and then centres itself.
 * setUniqueItem can be called again to show another item in the same dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * The lease of a unique item issued as lease item: the weeks of lease and the date of the last
 * lease payment.
 */
public class LeaseValueForUniqueItemDlg extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private JABSRedisplayField txtPrimaryID = new JABSRedisplayField();
	private JABSRedisplayField txtLeaseWeeks = new JABSRedisplayField();
	private JABSRedisplayDate txtLastLeaseDate = new JABSRedisplayDate();

	public LeaseValueForUniqueItemDlg(UniqueItem uniqueItem) {
		super();
		setModal(true);
		setTitleDialog(res.getString("titleLeaseValue"));
		ABSGridBagPanel panel = new ABSGridBagPanel();
		txtPrimaryID.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		txtLeaseWeeks.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPrimaryID_Text")), 1, 1);
		panel.addComponent(txtPrimaryID, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblLeaseWeeks")), 2, 1);
		panel.addComponent(txtLeaseWeeks, 2, 2);
		panel.addComponent(new JLabel(res.getString("lblLastLeaseDate")), 3, 1);
		panel.addComponent(txtLastLeaseDate, 3, 2);
		getContentPane().add(panel, BorderLayout.CENTER);
		// The fields are filled before pack and centring, so the dialog is sized with its values
		// in place.
		setUniqueItem(uniqueItem);
		pack();
		centerDialog();
	}

	/**
	 * uniqueItem must not be null. Missing lease weeks give an empty field, while 12 weeks give
	 * "12". The last lease date is passed to the date field as returned.
	 */
	public void setUniqueItem(UniqueItem uniqueItem) {
		txtPrimaryID.setText(uniqueItem.getPrimaryID());
		txtLeaseWeeks.setText(uniqueItem.getLeaseWeeks() != null ? String.valueOf(uniqueItem.getLeaseWeeks()) : "");
		txtLastLeaseDate.setDate(uniqueItem.getLastSQLeaseDate());
	}
}
