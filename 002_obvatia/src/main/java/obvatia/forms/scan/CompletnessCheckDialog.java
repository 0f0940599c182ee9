/*
 * Hosts a CompletnessCheckProductsTable in a non-modal window. The window remembers, per opening
 * screen, which selection the grid started with. The constructor builds the table, sets the start
 * selection from the argument or from a properties file in the user's configuration folder, fills
 * the grid and optionally shows itself. Subclasses hook in through
 * enableCustomerCompletnessOption, which the table asks through the dialog, and onFormReady, which
 * runs after the window has closed. saveSelections writes the start selection back to the same
 * file under a key prefixed by the opening screen's code.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.forms.MainFrame;
import obvatia.util.ABSIconProvider;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * The completeness check (per route, customer or department and day) in a window of its own,
 * opened from the outscan, the batch delivery notes, the route status control and the
 * consumption point logistics. The window shows itself when it is made and is not modal.
 */
public class CompletnessCheckDialog extends JDialog {

	private static final String SAVE_SEL_FILE_NAME = "CompletnessCheckDialog.properties";

	private CompletnessCheckProductsTable completnessCheckProductsTable;

	/** The screen that opened the check ("OutScan", "BatchDeliveryNote", ...), may be null. */
	private String parentDialogCode;

	/** The selection the grid started with. */
	private int lastSelectedStart;

	/**
	 * Short form: no batch, no business unit or plant department restriction; the grid starts
	 * with the selection of the last time.
	 */
	public CompletnessCheckDialog(Frame parent, String parentDialogCode, Customer customer, Department department,
			Route route, boolean outscanConfirmChangeCust, boolean outscanConfirmChangeDept,
			boolean outscanConfirmChangeRoute, Date routeDate, boolean enableDateSelection) {
		// Defaults: no route date kept, no batch, start selection 0 (taken from the saved file),
		// -1 for all four business unit and plant department IDs, window shown, plant department
		// selection 0.
		this(parent, parentDialogCode, customer, department, route, outscanConfirmChangeCust, outscanConfirmChangeDept,
				outscanConfirmChangeRoute, routeDate, enableDateSelection, false, null, 0, -1L, -1L, -1L, -1L, true, 0);
	}

	/**
	 * @param selectedStart the selection the grid starts with (SELECT_FOR_ROUTE, _CUSTOMER or
	 *        _DEPARTMENT of CompletnessCheckProductsTable); 0 takes the one of the last time
	 * @param showDialog the window is shown at once
	 */
	public CompletnessCheckDialog(Frame parent, String parentDialogCode, Customer customer, Department department,
			Route route, boolean outscanConfirmChangeCust, boolean outscanConfirmChangeDept,
			boolean outscanConfirmChangeRoute, Date routeDate, boolean enableDateSelection, boolean keepRouteDate,
			String batchNumber, int selectedStart, long processingBusinessUnitID, long processingPlantDepartmentID,
			long internalBusinessUnitID, long internalPlantDepartmentID, boolean showDialog,
			int plantDepartmentSelection) {
		// Without a parent, the main frame owns the window.
		super(parent != null ? parent : MainFrame.getInstance());
		this.parentDialogCode = parentDialogCode;

		// The final argument is fixed to false for every dialog made here.
		completnessCheckProductsTable = new CompletnessCheckProductsTable(this, parentDialogCode, customer, department,
				route, outscanConfirmChangeCust, outscanConfirmChangeDept, outscanConfirmChangeRoute, routeDate,
				enableDateSelection, keepRouteDate, batchNumber, processingBusinessUnitID, processingPlantDepartmentID,
				internalBusinessUnitID, internalPlantDepartmentID, plantDepartmentSelection, false) {
			// The screen that opened the check decides these through the dialog.
			public boolean enableCustomerCompletnessOption() {
				return CompletnessCheckDialog.this.enableCustomerCompletnessOption();
			}
		};

		setTitle(completnessCheckProductsTable.getTitle());
		setIconImage(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png").getImage());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// DISPOSE_ON_CLOSE makes the window fire windowClosed after closing, which is where
		// onFormReady runs.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				onFormReady();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(completnessCheckProductsTable, BorderLayout.CENTER);
		setPreferredSize(new Dimension(960, 700));
		pack();
		setLocationRelativeTo(getOwner());
		// The start selection and the delivery-day mode are set before populateGrid, so the first
		// fill of the grid already uses them.
		loadSelections(selectedStart);

		setOnlyDeliveryDays(false);
		completnessCheckProductsTable.populateGrid();

		// The window is non-modal, so setVisible returns at once and the constructor finishes
		// while the window stays open.
		if (showDialog) {
			setVisible(true);
		}
	}

	/**
	 * Whether the customer may be chosen also when route changes are confirmed in the outscan.
	 */
	public boolean enableCustomerCompletnessOption() {
		return false;
	}

	/**
	 * Only the delivery days of the selection are stepped through.
	 */
	public void setOnlyDeliveryDays(boolean onlyDeliveryDays) {
		completnessCheckProductsTable.setOnlyDeliveryDays(onlyDeliveryDays);
	}

	/**
	 * Called when the window has closed; the screen that opened it overrides it to go on.
	 */
	public void onFormReady() {
	}

	/**
	 * Stores the selection the grid started with, per opening screen, in the user's
	 * configuration folder.
	 */
	public void saveSelections() {
		// The existing file is read first, so the entries of other opening screens are kept when
		// this one's entry is rewritten.
		Properties props = loadProperties();
		String prefix = getPropertyPrefix();
		props.setProperty(prefix + "selectedStart", String.valueOf(lastSelectedStart));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getSaveSelFileName());
			props.store(fos, null);
		} catch (Exception e) {
			// Write failures are only logged; the user sees no message and the dialog keeps
			// working.
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				}
			}
		}
	}

	/**
	 * Sets the selection the grid starts with: the given one, or else the one of the last time.
	 */
	private void loadSelections(int selectedStart) {
		Properties props = loadProperties();
		String prefix = getPropertyPrefix();
		try {
			// Only a value of zero or less falls back to the saved one. A missing key gives "0",
			// and unparsable text is logged and leaves the argument unchanged. For example, an
			// argument of 0 with a saved "2" starts the grid with selection 2.
			if (selectedStart <= 0) {
				selectedStart = Integer.parseInt(props.getProperty(prefix + "selectedStart", "0"));
			}
		} catch (NumberFormatException e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		lastSelectedStart = selectedStart;
		completnessCheckProductsTable.setSelectedStart(selectedStart);
	}

	private Properties loadProperties() {
		Properties props = new Properties();
		File file = new File(getSaveSelFileName());
		// With no file yet, an empty set is returned, so loadSelections falls back to its "0"
		// default.
		if (!file.exists()) {
			return props;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			props.load(fis);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				}
			}
		}
		return props;
	}

	private String getPropertyPrefix() {
		// Spaces become underscores, so opening screen "Batch Delivery Note" stores its value
		// under "Batch_Delivery_Note.selectedStart"; a null code uses "Default.selectedStart".
		return (parentDialogCode != null ? parentDialogCode.replace(' ', '_') : "Default") + ".";
	}

	private String getSaveSelFileName() {
		// The folder path and the file name are joined with no separator added, so the folder
		// value must already end with one.
		return MainFrame.getFolders().getUserConfigFolder() + SAVE_SEL_FILE_NAME;
	}
}
