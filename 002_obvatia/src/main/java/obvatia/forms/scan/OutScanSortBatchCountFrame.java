/*
 * Shows, in its own dialog, the clean count grid of one distribution point for the delivery date
 * typed in the header. Setting the distribution point, pressing Enter in the date field or leaving
 * it with a changed date all lead to populateCounts. That method reads the grid only when both the
 * point and the date are known and the doNotPopulate flag is off. Closing goes through
 * actionClose, which offers to save unsaved counts first and keeps the window open on cancel or on
 * a failed save.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.BatchJob;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The clean counts (deliveries) of one distribution point for a delivery date, in a window of
 * its own: opened from the products of the completeness check scans and counts and from the
 * outscan per sort batch. The counts are read and saved through the delivery manager by the
 * clean count grid.
 */
public class OutScanSortBatchCountFrame extends JDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanSortBatchForm_Res");
	protected transient ABSResourceBundle resCC = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

	private CleanCountDeliveryTable cleanCountTable;

	private JABSDateField txtDeliveryDate;

	private JLabel lblDepartment;

	private JLabel lblDistributionPoint;

	private Department department;

	private DistributionPoint distributionPoint;

	/** While set, changes of the distribution point or date do not read the counts. */
	private boolean doNotPopulate;

	/**
	 * @param owner the window the counts are opened from (may be null)
	 * @param batchJob the sort batch job the counts belong to (null: no batch, the counts are
	 *            saved for the delivery date)
	 * @param distributionPoint the distribution point counted (may be set later)
	 * @param deliveryDate the delivery date (may be set later)
	 */
	public OutScanSortBatchCountFrame(Frame owner, BatchJob batchJob, DistributionPoint distributionPoint, Date deliveryDate) {
		super(owner);
		// The grid is made before jbInit because jbInit places it in the content pane.
		cleanCountTable = new CleanCountDeliveryTable(batchJob);
		jbInit();
		// The date is set before the distribution point, so the read started by
		// setDistributionPoint already has a date; in the other order it would find no date and
		// clear the grid.
		if (deliveryDate != null) {
			txtDeliveryDate.setDate(deliveryDate);
		}
		if (distributionPoint != null) {
			setDistributionPoint(distributionPoint, true);
		}
	}

	private void jbInit() {
		setTitle(resCC.getString("btnCount"));
		// Closing is left to the window listener, so the close always goes through actionClose and
		// its save question.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});

		txtDeliveryDate = new JABSDateField();
		txtDeliveryDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				forcePopulate();
			}
		});
		// Reads again on leaving the field only when the date changed since the field got focus.
		txtDeliveryDate.addFocusListener(new FocusAdapter() {
			private Date previous;

			public void focusGained(FocusEvent e) {
				previous = txtDeliveryDate.getSQLDate();
			}

			public void focusLost(FocusEvent e) {
				Date now = txtDeliveryDate.getSQLDate();
				// A change from empty to a date, or from one date to another, reads again; leaving
				// the same date, or empty again, does nothing.
				if (now == null ? previous != null : !now.equals(previous)) {
					forcePopulate();
				}
			}
		});
		lblDepartment = new JLabel();
		lblDistributionPoint = new JLabel();

		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel lblDate = new JLabel(resCC.getString("dfDeliveryDate"));
		lblDate.setLabelFor(txtDeliveryDate);
		header.add(lblDate);
		header.add(txtDeliveryDate);
		header.add(lblDepartment);
		header.add(lblDistributionPoint);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(cleanCountTable, BorderLayout.CENTER);
	}

	/** The business units and plant departments the counts are read for. */
	public void setScansAndCountsParameters(long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId,
			long internalPlantDepartmentId) {
		cleanCountTable.setProcessingBusinessUnitId(processingBusinessUnitId);
		cleanCountTable.setInternalBusinessUnitId(internalBusinessUnitId);
		cleanCountTable.setProcessingPlantDepartmentId(processingPlantDepartmentId);
		cleanCountTable.setInternalPlantDepartmentId(internalPlantDepartmentId);
	}

	public void setDepartment(Department department) {
		this.department = department;
		// No department clears the label.
		if (department == null) {
			lblDepartment.setText("");
			return;
		}
		StringBuilder sb = new StringBuilder();
		// With a customer the label reads the customer name, " / " and the department description;
		// without one, only the description.
		if (department.getCustomer() != null) {
			sb.append(department.getCustomer().getName()).append(" / ");
		}
		sb.append(department.getDescription());
		lblDepartment.setText(sb.toString());
	}

	public Department getDepartment() {
		return department;
	}

	/**
	 * The distribution point counted.
	 *
	 * @param populate the counts are read (unless reading is held back)
	 */
	public void setDistributionPoint(DistributionPoint distributionPoint, boolean populate) {
		this.distributionPoint = distributionPoint;
		if (distributionPoint == null) {
			lblDistributionPoint.setText("");
		} else {
			// The description in the current language, or nothing when that language has none.
			String desc = distributionPoint.getDescription(ABSSettings.getCurrentLanguage()) != null
					? distributionPoint.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "";
			lblDistributionPoint.setText(resCC.getString("lblDistributionPoint_Text") + ": " + distributionPoint.getDistributionPointNumber() + " "
					+ desc);
			// The department is taken from the distribution point only when none was set yet, so a
			// department set before keeps its place.
			if (department == null && distributionPoint.getDepartment() != null) {
				setDepartment(distributionPoint.getDepartment());
			}
		}
		// Even with populate true, populateCounts does nothing while doNotPopulate is set.
		if (populate) {
			populateCounts();
		}
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public JABSDateField getTxtDeliveryDate() {
		return txtDeliveryDate;
	}

	public void setDoNotPopulate(boolean doNotPopulate) {
		this.doNotPopulate = doNotPopulate;
	}

	public boolean isDoNotPopulate() {
		return doNotPopulate;
	}

	public CleanCountDeliveryTable getCleanCountTable() {
		return cleanCountTable;
	}

	/** Reads the counts even when they were read already (not while reading is held back). */
	public void forcePopulate() {
		populateCounts();
	}

	private void populateCounts() {
		// While reading is held back, the grid keeps what it shows.
		if (doNotPopulate) {
			return;
		}
		// Without a distribution point or a date there is nothing to count, so the grid is
		// emptied.
		if (distributionPoint == null || txtDeliveryDate.getSQLDate() == null) {
			cleanCountTable.clearTable();
			return;
		}
		try {
			cleanCountTable.populate(distributionPoint, txtDeliveryDate.getSQLDate());
		} catch (Exception e) {
			// A read that fails is reported by the exception handler and not thrown to the caller.
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Closes the window; counts not saved are lost only when the user agrees.
	 *
	 * @return whether the window closed
	 */
	public boolean actionClose() {
		// Yes saves first and closes, No closes without saving, and Cancel or closing the question
		// keeps the window open.
		if (cleanCountTable.isSomethingChanged()) {
			int answer = JOptionPane.showConfirmDialog(this, res.getString("btnSave_ToolTipText") + "?", res.getString("Warning"),
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION) {
				// The clean count grid saves through the delivery manager.
				if (!cleanCountTable.actionSave()) {
					// A save that fails keeps the window open, so the counts are not lost.
					return false;
				}
			}
		}
		setVisible(false);
		dispose();
		return true;
	}
}
