/*
 * Shows a small modal dialog with a read-only flag description and a date field filled with a
 * proposed start date, and hands back the chosen date afterwards. The constructor builds the
 * components, lays them out and then blocks in setVisible(true) until OK or the close box disposes
 * the window. getSelectedDate is called after that and reads the date field, which outlives the
 * disposed window. The bundle, the default date and the date field are the state shared between
 * construction and that later read.
 */
package obvatia.forms.scan;

import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Date;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Asks the start date of the free of charge flag that is put on an issued garment. The dialog is
 * modal: the constructor returns when it is closed, and the date is then read with
 * getSelectedDate().
 */
@SuppressWarnings("serial")
public class IssueFreeOfChargeDlg extends JDialog {

	/**
	 * The title, the labels and the button text are all looked up in this bundle, so every key
	 * used below must exist in it.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	private ABSGridBagPanel mainPanel;

	private JLabel lblFlag;
	private JABSRedisplayField txtFlag;
	private JLabel lblStartDate;
	private JABSDateField dfStartDate;

	private JABSButton btnOK;

	/** The date proposed: the delivery date of the issue, today when there is none. */
	private Date defaultDate;

	/**
	 * @param parent - owner of the dialog
	 * @param deliveryDate - delivery date of the issue, proposed as start date
	 * @param flagDescription - description of the free of charge flag
	 */
	public IssueFreeOfChargeDlg(Frame parent, Date deliveryDate, String flagDescription) {
		super(parent);
		// This must be set before initializeComponents, which copies it into the date field; a
		// null delivery date gives today, built from the current time in milliseconds.
		defaultDate = (deliveryDate != null) ? deliveryDate : new Date(System.currentTimeMillis());
		setTitle(res.getString("titleFreeOfCharge"));
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());
		initializeComponents(flagDescription);
		assembleLayout();
		pack();

		setLocationRelativeTo(parent);
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// setModal comes before setVisible because a modal dialog blocks the caller in setVisible
		// until it is disposed, so the constructor only returns once the user has closed it.
		setModal(true);
		setVisible(true);
	}

	private void initializeComponents(String flagDescription) {
		mainPanel = new ABSGridBagPanel();
		lblFlag = new JLabel(res.getString("lblFlag"));
		txtFlag = new JABSRedisplayField();
		txtFlag.setText(flagDescription);
		txtFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblStartDate = new JLabel(res.getString("lblFlagStartDate"));
		dfStartDate = new JABSDateField();
		dfStartDate.setDate(defaultDate);
		lblStartDate.setLabelFor(dfStartDate);
		btnOK = new JABSButton(res.getString("btnOK"));
		// OK only disposes the window; the date is not copied anywhere, and the caller reads it
		// from dfStartDate afterwards.
		btnOK.addActionListener(ev -> dispose());
		// Pressing Enter in the dialog fires OK.
		getRootPane().setDefaultButton(btnOK);
	}

	private void assembleLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// row++ is a post-increment, so each label and its field share a row: the flag goes on row
		// 1, the start date on row 2, and OK on row 3 under the fields in column 2.
		int row = 1;
		mainPanel.addComponent(lblFlag, row, 1);
		mainPanel.addComponent(txtFlag, row++, 2);
		mainPanel.addComponent(lblStartDate, row, 1);
		mainPanel.addComponent(dfStartDate, row++, 2);
		mainPanel.addComponent(btnOK, row, 2);
	}

	/**
	 * The start date entered; the proposed date when the field was left empty.
	 */
	public Date getSelectedDate() {
		Date d = dfStartDate.getSQLDate();
		// Closing with the close box keeps the field as it was, so the same date comes back
		// whether OK or the close box ended the dialog.
		return (d != null) ? d : defaultDate;
	}
}
