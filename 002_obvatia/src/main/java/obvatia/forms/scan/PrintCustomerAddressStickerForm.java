/*
 * Lets the user pick some of a customer's delivery points and a number of copies, then prints an
 * address sticker for each one. The constructor builds the modal dialog and shows it, so it
 * returns only once the dialog is closed. Pressing Print calls actionPrint, which works in three
 * steps. It stores one ReportParam row per chosen delivery point on the application server. It
 * gets back a report run ID for those rows. It hands that ID, with a language code and the
 * business unit, to the sticker report, which is then printed. The dialog closes only when
 * actionPrint reports success.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Prints the address stickers of the delivery points of a customer (the delivery points of the
 * scans or the delivery note the user is on): the user chooses the delivery points and the number
 * of copies, one report parameter row per delivery point is stored and the sticker report prints
 * them. The dialog opens when it is made.
 */
public class PrintCustomerAddressStickerForm extends JDialog {

	/** The sticker report. */
	public static final String REPORT_NAME = "CustomerAddressSticker.rpt";

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PrintCustomerAddressSticker_Res");

	/**
	 * May be null. The header then shows an empty customer, and every parameter row carries -1
	 * instead of a customer ID.
	 */
	private Customer customer;

	private JList lstDeliveryPoints;

	private JSpinner spCopies;

	/**
	 * Both constructors make the dialog modal and differ only in the owner type. Because init ends
	 * with setVisible(true) on a modal dialog, the constructor blocks until the dialog is
	 * disposed.
	 */
	public PrintCustomerAddressStickerForm(Frame owner, String title, Customer customer, Collection deliveryPoints) {
		super(owner, true);
		init(owner, title, customer, deliveryPoints);
	}

	public PrintCustomerAddressStickerForm(Dialog owner, String title, Customer customer, Collection deliveryPoints) {
		super(owner, true);
		init(owner, title, customer, deliveryPoints);
	}

	private void init(Window owner, String title, Customer customer, Collection deliveryPoints) {
		this.customer = customer;
		// A non-empty title is prefixed to the resource title: "Scans" gives "Scans - " followed
		// by the "title" resource. A null or empty title gives the resource title alone.
		setTitle(title != null && title.length() > 0 ? title + " - " + res.getString("title") : res.getString("title"));

		// Only DeliveryPoint elements are listed and anything else in the collection is dropped. A
		// null collection gives an empty list, and Print then reports that no delivery point was
		// chosen.
		DefaultListModel model = new DefaultListModel();
		if (deliveryPoints != null) {
			for (Object o : deliveryPoints) {
				if (o instanceof DeliveryPoint) {
					model.addElement(o);
				}
			}
		}
		lstDeliveryPoints = new JList(model);
		lstDeliveryPoints.setCellRenderer(new DefaultListCellRenderer() {
			public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object shown = value;
				if (value instanceof DeliveryPoint) {
					DeliveryPoint dp = (DeliveryPoint) value;
					// Shows code and description separated by a space, skipping whichever is null.
					// A code "A1" with no description shows as "A1 ".
					shown = (dp.getCode() != null ? dp.getCode() + " " : "") + (dp.getDescription() != null ? dp.getDescription() : "");
				}
				return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
			}
		});
		// Every delivery point starts selected. The size check avoids calling
		// setSelectionInterval(0, -1) on an empty list.
		if (model.getSize() > 0) {
			lstDeliveryPoints.setSelectionInterval(0, model.getSize() - 1);
		}
		// Starts at 1 and is limited to 1 through 99 in steps of 1, so the copies sent to the
		// report are never below 1.
		spCopies = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));

		JPanel header = new JPanel(new GridLayout(0, 2, 4, 4));
		header.add(new JLabel(res.getString("lblCustomer")));
		header.add(new JLabel(customer == null ? "" : customer.getNumber() + " " + customer.getName()));
		header.add(new JLabel(res.getString("lblCopies")));
		header.add(spCopies);

		JScrollPane scroll = new JScrollPane(lstDeliveryPoints);
		scroll.setBorder(BorderFactory.createTitledBorder(res.getString("lblDeliveryPoints")));

		JButton btnPrint = new JButton(res.getString("btnPrint"));
		btnPrint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On failure actionPrint returns false and the dialog stays open, so the user can
				// change the choice and try again.
				if (actionPrint()) {
					dispose();
				}
			}
		});
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnPrint);
		buttons.add(btnCancel);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(header, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter triggers Print.
		getRootPane().setDefaultButton(btnPrint);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Prints the stickers of the delivery points selected.
	 *
	 * @return whether they were sent to the printer
	 */
	public boolean actionPrint() {
		List selected = lstDeliveryPoints.getSelectedValuesList();
		if (selected == null || selected.isEmpty()) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoDeliveryPoint"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// SpinnerNumberModel holds a Number, so the value is read through Number instead of being
		// cast to Integer.
		int copies = ((Number) spCopies.getValue()).intValue();
		try {
			Language language;
			// The user's own language is used when it translates descriptions. Otherwise the
			// language of the current business unit's plant is used.
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			// the language is read again so that its code is filled in
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			// one row per delivery point (the address of the delivery point, or of the customer
			// when it has no own address, is read by the report), with the copies wanted
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			for (Object o : selected) {
				DeliveryPoint dp = (DeliveryPoint) o;
				// Each row carries the delivery point ID and the same copy count. With three
				// delivery points and 2 copies, three rows are stored, each asking for 2.
				ReportParam rp = new ReportParam(dp.getID(), copies);
				// Every row also carries the customer ID, or -1 when the dialog was opened without
				// a customer.
				rp.setNumber1Value(customer != null ? customer.getID() : -1);
				parameters.add(rp);
			}
			// The server returns the ID under which these rows were stored. The report gets that
			// ID as PARAM_REPORT_RUN_ID so that it reads exactly these rows.
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

			ReportEngineNew ren = new ReportEngineNew(REPORT_NAME);
			// Report parameters are passed by name as strings, so numeric IDs are converted with
			// String.valueOf.
			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
			ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			PrintingEngineManager.getInstance().print(ren);
			return true;
		} catch (Exception e) {
			// Any failure while loading the language, storing the rows or printing ends up here.
			// It is shown in a dialog, and false keeps this dialog open.
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
			return false;
		}
	}
}
