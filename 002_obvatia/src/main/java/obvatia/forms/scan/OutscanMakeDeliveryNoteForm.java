/*
 * Fills the delivery note dialog with the scanned customer, and the department when the outscan
 * works per department, and the date. These are passed to the base dialog again by showFields
 * whenever the processing business unit changes. actionOk tells the process listener before and
 * after making the note. When a note is made for a garment batch, it marks that batch completed
 * and calls afterGarmentBatchCompleted, a hook that does nothing here.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.garment.GarmentBatch;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

/**
 * The delivery note made from the outscan (and the multi-read outscan): the delivery scans of
 * the customer scanned (of its department, when the outscan works per department) go on a
 * delivery note for the date. The outscan hears when the note is being made and when it is done.
 * The garment batch delivered (garment batch sort) is completed.
 */
public class OutscanMakeDeliveryNoteForm extends MakeDeliveryNoteDialog {

	private ABSProcessListener processListener;
	private GarmentBatch garmentBatch;

	/**
	 * Holds at most one customer link and is never null; departments stays null unless the note is
	 * per department.
	 */
	private ArrayList customers = new ArrayList();
	private ArrayList departments;
	private Date date;

	/**
	 * @param processListener the outscan, told when the note is being made and when it is done
	 * @param confirmDeptChange the outscan works per department: the note is for the department
	 * @param garmentBatch the garment batch delivered, null outside garment batch sort
	 */
	public OutscanMakeDeliveryNoteForm(Frame frame, ABSProcessListener processListener, Customer customer, Department department,
			boolean confirmDeptChange, Date date, GarmentBatch garmentBatch) {
		// Without a frame the main frame is the owner.
		super(frame != null ? frame : MainFrame.getInstance(), null, SORT_ON_NOTENUMBER, false);
		this.processListener = processListener;
		this.garmentBatch = garmentBatch;
		this.date = date;
		if (customer != null) {
			// the outscan's customer holds its status only: number and name are shown
			CustomerLink customerLink = new CustomerLink(customer.getID());
			try {
				Customer shown = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(customer.getID());
				customerLink.setCustomerNumber(shown.getNumber());
				customerLink.setName(shown.getName());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			customers.add(customerLink);
		}
		// The department is used only when the outscan works per department and one is given.
		if (confirmDeptChange && department != null) {
			departments = new ArrayList();
			DepartmentLink departmentLink = new DepartmentLink(department.getID());
			departmentLink.setDepartmentNumber(department.getNumber());
			departmentLink.setDescription(department.getDescription());
			departments.add(departmentLink);
		}
		showFields();
	}

	private void showFields() {
		// Called again after each change, so the base dialog always shows the current customer,
		// department and date.
		setRedisplayFields(null, customers, departments, null, date);
	}

	/** The business unit whose garments are delivered (processing business unit). */
	public void setProcessingBU(long processingBuID) {
		setProcessingBuID(processingBuID);
		showFields();
	}

	public boolean actionOk() {
		// The listener hears the start before the note is made, and in the finally block always
		// hears the end, even when making the note fails.
		if (processListener != null) {
			processListener.processStarted();
		}
		boolean done = false;
		try {
			done = super.actionOk();
			// The batch is completed only when a note was made. If completing fails, the error is
			// reported, the hook is not called and true is still returned, because done was
			// already set.
			if (done && garmentBatch != null) {
				ProxyAppServer.getInstance().getScanMgr().setToCompletedGarmentBatch(garmentBatch.getID());
				afterGarmentBatchCompleted();
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			if (processListener != null) {
				processListener.processFinished();
			}
		}
		return done;
	}

	/** The garment batch delivered is completed; the outscan overrides it to go on. */
	protected void afterGarmentBatchCompleted() {
	}
}
