/*
 * Lets the user find a bag tag by its ID code or by customer number, shows its customer,
 * distribution point, route and stop and delivery date, and prints it through the bag tag report.
 * actionSearch sets the bagTag field, and showBagTag redraws the labels and enables Print from it,
 * so printing is possible only after a successful search. actionPrint stores one report parameter
 * row with the tag and the copy count on the server and passes its run ID to the report.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Prints a bag tag again from the receive bags screen: the bag tag is found by its ID code
 * (scanned or typed) or, without one, the bag tag of the customer number made last; what it
 * prints is shown, and the bag tag report prints it in the copies chosen.
 */
public class PrintBagTagDialog extends JDialog {

	/** The bag tag report. */
	public static final String REPORT_NAME = "BagTag.rpt";

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BagTag_Res");

	private JTextField txtBagTagID;
	private JTextField txtCustomerNumber;
	private JSpinner spCopies;
	private JLabel lblCustomer;
	private JLabel lblDistributionPoint;
	private JLabel lblRoute;
	private JLabel lblDeliveryDate;
	private JButton btnPrint;

	/** The bag tag found, null before a search. */
	private DTOBagTag bagTag;

	public PrintBagTagDialog(Frame owner) {
		// The dialog is not modal and is shown by the constructor itself, so the caller gets
		// control back while it stays open.
		super(owner, false);
		jbInit();
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
		txtBagTagID.requestFocusInWindow();
	}

	private void jbInit() {
		setTitle(res.getString("titlePrintBagTag"));
		txtBagTagID = new JTextField(16);
		txtCustomerNumber = new JTextField(8);
		// Copies start at 1 and range from 1 to 99 in steps of 1.
		spCopies = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
		// Enter in either text field and the Search button all run the same search.
		ActionListener search = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSearch();
			}
		};
		txtBagTagID.addActionListener(search);
		txtCustomerNumber.addActionListener(search);

		JPanel input = new JPanel(new GridLayout(0, 2, 4, 4));
		input.add(new JLabel(res.getString("lblBagTagID_Text")));
		input.add(txtBagTagID);
		input.add(new JLabel(res.getString("lblCustomerNumber_Text")));
		input.add(txtCustomerNumber);
		input.add(new JLabel(res.getString("lblCopies_Text")));
		input.add(spCopies);

		// The labels start as a single space rather than empty so that their rows keep their
		// height before a tag is shown.
		lblCustomer = new JLabel(" ");
		lblDistributionPoint = new JLabel(" ");
		lblRoute = new JLabel(" ");
		lblDeliveryDate = new JLabel(" ");
		JPanel info = new JPanel(new GridLayout(0, 2, 4, 4));
		info.setBorder(BorderFactory.createTitledBorder(res.getString("titleBagTag_Text")));
		info.add(new JLabel(res.getString("lblCustomer_Text")));
		info.add(lblCustomer);
		info.add(new JLabel(res.getString("lblDistributionPoint_Text")));
		info.add(lblDistributionPoint);
		info.add(new JLabel(res.getString("lblRoute_Text") + " / " + res.getString("lblStop_Text")));
		info.add(lblRoute);
		info.add(new JLabel(res.getString("lblDeliveryDate_Text")));
		info.add(lblDeliveryDate);

		JButton btnSearch = new JButton(res.getString("btnSearch"));
		btnSearch.addActionListener(search);
		btnPrint = new JButton(res.getString("btnPrint"));
		btnPrint.setEnabled(false);
		btnPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPrint();
			}
		});
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSearch);
		buttons.add(btnPrint);
		buttons.add(btnClose);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(input, BorderLayout.NORTH);
		content.add(info, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
	}

	/** Finds the bag tag of the ID code, or the last one of the customer number. */
	public void actionSearch() {
		// The previous result is dropped first, so a failed search disables Print instead of
		// leaving the old tag printable.
		bagTag = null;
		String idCode = txtBagTagID.getText() == null ? "" : txtBagTagID.getText().trim();
		String custNo = txtCustomerNumber.getText() == null ? "" : txtCustomerNumber.getText().trim();
		SelectionCriteria sc = new SelectionCriteria();
		try {
			// The ID code wins: when both fields are filled the customer number is ignored. When
			// both are blank the labels are cleared and no message is shown.
			if (idCode.length() > 0) {
				sc.addCondition("BT.PRIMARYID", 1, idCode, 9);
			} else if (custNo.length() > 0) {
				sc.addCondition("C.CUSTOMERNUMBER", 1, Long.valueOf(custNo), 9);
			} else {
				showBagTag();
				return;
			}
			bagTag = ProxyAppServer.getInstance().getDeliveryMgr().getLastBagTagForPrint(sc);
		} catch (NumberFormatException e) {
			bagTag = null;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		showBagTag();
		if (bagTag == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgBagTagNotFound"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		} else {
			// The ID field takes the tag's primary ID, so a later search uses it ahead of any
			// customer number unless it is cleared.
			txtBagTagID.setText(bagTag.getPrimaryID());
			btnPrint.requestFocusInWindow();
		}
	}

	private void showBagTag() {
		// Print is enabled exactly when a tag is held.
		btnPrint.setEnabled(bagTag != null);
		if (bagTag == null) {
			lblCustomer.setText(" ");
			lblDistributionPoint.setText(" ");
			lblRoute.setText(" ");
			lblDeliveryDate.setText(" ");
			return;
		}
		// A missing customer name or delivery date is shown as empty instead of the text null.
		lblCustomer.setText(bagTag.getCustomerNumber() + " " + (bagTag.getCustomerName() != null ? bagTag.getCustomerName() : ""));
		lblDistributionPoint.setText(String.valueOf(bagTag.getDistributionPointNumber()));
		lblRoute.setText(bagTag.getRouteNumber() + " / " + bagTag.getStopNumber());
		lblDeliveryDate.setText(bagTag.getDeliveryDate() != null ? String.valueOf(bagTag.getDeliveryDate()) : "");
	}

	public DTOBagTag getBagTag() {
		return bagTag;
	}

	/**
	 * Prints the bag tag found.
	 *
	 * @return whether it was sent to the printer
	 */
	public boolean actionPrint() {
		if (bagTag == null) {
			return false;
		}
		try {
			Language language;
			// The report language is the user's language when it translates descriptions,
			// otherwise the language of the current business unit's plant.
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			// the language is read again so that its code is filled in
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			// The spinner's model keeps the value between 1 and 99.
			int copies = ((Number) spCopies.getValue()).intValue();
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			parameters.add(new ReportParam(bagTag.getID(), copies, bagTag.getPrimaryID()));
			// The server stores the row under a new report run ID, which is passed to the report
			// in PARAM_REPORT_RUN_ID.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

			ReportEngineNew ren = new ReportEngineNew(REPORT_NAME);
			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			PrintingEngineManager.getInstance().print(ren);
			return true;
		} catch (Exception e) {
			// Any failure, from loading the language to printing, is shown in a dialog and
			// reported as false.
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
			return false;
		}
	}
}
