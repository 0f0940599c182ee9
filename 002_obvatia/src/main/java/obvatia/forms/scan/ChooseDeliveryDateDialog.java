/*
 * Dialog that asks for the planned delivery date of clean counts outside the batch being sorted.
 * It shows the customer, department and distribution point as read-only labels and proposes the
 * customer's next delivery date from today. OK needs a date and stores it. Cancel, or closing the
 * window, leaves the date null, so a caller reads getPlannedDeliveryDate after the dialog closes
 * and treats null as cancelled. The batch job is only kept for the caller to read back.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.BatchJob;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSDateField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Asks the planned delivery date of clean counts that do not belong to the batch being sorted:
 * the next delivery date of the customer (department) from today is proposed; the date chosen is
 * read with getPlannedDeliveryDate, null when the user cancelled.
 */
public class ChooseDeliveryDateDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ChooseDeliveryDate_Res");

	private Customer customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private BatchJob batchJob;

	private JABSDateField dfPlannedDeliveryDate;

	/** The date chosen, null until OK. */
	private Date plannedDeliveryDate;

	public ChooseDeliveryDateDialog(Frame owner, boolean modal, Customer customer, Department department, DistributionPoint distributionPoint,
			BatchJob batchJob) {
		super(owner, modal);
		this.customer = customer;
		this.department = department;
		this.distributionPoint = distributionPoint;
		this.batchJob = batchJob;
		jbInit();
		// The proposal is set after jbInit because the date field is created there.
		dfPlannedDeliveryDate.setDate(proposeDeliveryDate());
		pack();
	}

	private void jbInit() {
		setTitle(res.getString("title"));
		dfPlannedDeliveryDate = new JABSDateField();

		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel(res.getString("lblCustomer")));
		// A missing customer, department or distribution point shows as an empty label instead of
		// failing; a missing point description is left off.
		fields.add(new JLabel(customer == null ? "" : customer.getNumber() + " " + customer.getName()));
		fields.add(new JLabel(res.getString("lblDepartment")));
		fields.add(new JLabel(department == null ? "" : department.getNumber() + " " + department.getDescription()));
		fields.add(new JLabel(res.getString("lblDistributionPoint")));
		fields.add(new JLabel(distributionPoint == null ? "" : distributionPoint.getDistributionPointNumber() + " "
				+ (distributionPoint.getDescription() != null ? distributionPoint.getDescription() : "")));
		JLabel lblDate = new JLabel(res.getString("lblPlannedDeliveryDate"));
		lblDate.setLabelFor(dfPlannedDeliveryDate);
		fields.add(lblDate);
		fields.add(dfPlannedDeliveryDate);

		JButton btnOK = new JButton(res.getString("btnOK"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel nulls the date, so it never carries an earlier value.
				plannedDeliveryDate = null;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(btnOK);
	}

	/** The next delivery date of the customer (department) from today, today when none is known. */
	private Date proposeDeliveryDate() {
		Date today = new Date(System.currentTimeMillis());
		if (customer == null) {
			return today;
		}
		try {
			// The server takes dates as longs; -1 stands for no department. The remaining
			// arguments are passed unchanged.
			long next = ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(ABSUtil.fromDateToLong(today), customer.getID(),
					department != null ? department.getID() : -1, 2, true, true, 1);
			// Only a positive result is used; 0 or a negative value falls back to today.
			if (next > 0) {
				return ABSUtil.fromLongToDate(next);
			}
		} catch (Exception e) {
			// A server error is reported by the handler and the proposal falls back to today; the
			// user can still pick any date.
			ExceptionHandler.handle(e);
		}
		return today;
	}

	private void actionOK() {
		Date date = dfPlannedDeliveryDate.getSQLDate();
		// An empty field keeps the dialog open with an error, so OK never returns a null date.
		if (date == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgDateRequired"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		plannedDeliveryDate = date;
		dispose();
	}

	/** The planned delivery date chosen, null when the user cancelled. */
	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public BatchJob getBatchJob() {
		return batchJob;
	}
}
