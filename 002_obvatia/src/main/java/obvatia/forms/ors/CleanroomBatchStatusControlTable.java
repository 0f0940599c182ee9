/*
 * Builds a Swing panel where the user filters cleanroom batches and loads the matching batches
 * from the application server into a table. Filters cover ID code, batch number range, creation
 * and delivery dates, plant department, customer and route ranges, consumption point, proof of
 * visit and status. The panel then drives status changes, printing, cloning and rejection on the
 * selected rows. createHeaderPanel builds the filter inputs, addEventsOnComponents wires them, and
 * validateCriteria checks them before prepareSelectionCriteriaForCleanroomBatchControlSelection
 * turns them into a SelectionCriteria. That criteria is remembered so each toolbar action can
 * reload the same selection. Every row selection change recomputes which toolbar buttons are
 * enabled from the batch status codes and the CLEANROOMBATCHCOMPLETION setting. Checkbox states,
 * some date ranges and the plant department index are written to a file on close and read back in
 * the same order when the panel is built.
 */
package obvatia.forms.ors;

import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.delivery.JABSDistributionPointSearchField;
import obvatia.forms.delivery.JABSRouteSearchField;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.models.ors.CleanroomBatchStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSLoadAllButton;
import obvatia.swing.button.JABSModifyButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Cleanroom batch status table form.
 *
 */
@SuppressWarnings("serial")
public class CleanroomBatchStatusControlTable extends JABSTablePanel {

	/**
	 * Java runs this initializer only after the super constructor returns. The overridden
	 * callbacks that run during that constructor therefore see res as null, which is why they load
	 * the same bundle themselves.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("CleanRoomBatchStatusControl_Res");

	private JABSButton btnModify;
	private JABSButton btnPrintBatchCard;
	private JABSButton btnNextAction;
	private JABSButton btnPreviousStatus;
	private JABSButton btnCloneBatch;
	private JABSButton btnRejectBatch;
	private JABSFaddingLabel lblBatchSelectionOption;
	private JLabel lblIDCode;
	private JLabel lblBatchNumber;
	private JIDCodeField idCodeFieldBatch;
	private JLabel lblFromBatch;
	private JLabel lblToBatch;
	private JLabel lblFromCustomer;
	private JLabel lblToCustomer;
	private JLabel lblFromCreationDate;
	private JLabel lblToCreationDate;
	private JLabel lblFromDeliveryDate;
	private JLabel lblToDeliveryDate;
	private JLabel lblFromRoute;
	private JLabel lblToRoute;
	private JLabel lblPlantDepartment;
	private JLabel lblStatus;
	private JABSTextField txtFromBatch;
	private JABSTextField txtToBatch;
	private JABSTextField txtBatchNumber;
	private JABSDateField dfFromCreationDate;
	private JABSDateField dfToCreationDate;
	private JABSDateField dfFromDeliveryDate;
	private JABSDateField dfToDeliveryDate;
	private JABSCheckBox cbAllBatches;
	private JABSCheckBox cbAllCustomers;
	private JABSCheckBox cbAllCreationDates;
	private JABSCheckBox cbAllDeliveryDates;
	private JABSCheckBox cbAllRoutes;
	private JABSCheckBox cbAllPlantDepartments;
	private JABSCheckBox cbStatusOpen;
	private JABSCheckBox cbStatusClosed;
	private JABSCheckBox cbStatusWashed;
	private JABSCheckBox cbStatusDried;
	private JABSCheckBox cbStatusFolded;
	private JABSCheckBox cbStatusComplete;
	private JABSCheckBox cbStatusRejected;
	private JABSCheckBox cbStatusOutOfCleanroom;
	private JABSCheckBox cbStatusPackingInProgress;
	private JABSCheckBox cbAllStatus;
	private JABSCheckBox cbConsumptionPoint;
	private JABSCheckBox cbConsumptionPointProofOfVisit;
	private JABSDistributionPointSearchField srfDistributionPoint;
	private JABSTextField txtProofOfVisit;
	private JABSCustomerSearchField srfFromCustomer;
	private JABSCustomerSearchField srfToCustomer;
	private JABSRouteSearchField srfFromRoute;
	private JABSRouteSearchField srfToRoute;
	private PlantDepartmentComboBox cmbPlantDepartment;
	private JABSButton btnLoad;

	/**
	 * Value of the CLEANROOMBATCHCOMPLETION setting, or 0 when it cannot be read. When it is 0,
	 * the Washed, Dried and Folded status boxes are shown. When it is 1, moving to the next status
	 * is blocked for statuses 4, 5 and 6, and moving back is blocked for statuses 5 and 6.
	 */
	private int cleanroomBatchCompletion;
	/**
	 * View row index of the last selected row processed by moveToNextStatus or
	 * moveToPreviousStatus. After the reload it is used to select one row again.
	 */
	private int lastSelectedIndex;
	private CleanRoomBatchContentDialog cleanroomBatchControlDialog;
	/**
	 * Criteria of the most recent load, set by actionLoad and scanBatchNumber. The print, clone,
	 * reject and status actions pass it to populate so the table is reloaded with the same filter
	 * after they change data.
	 */
	private SelectionCriteria lastUsedSelectionCriteria;
	/**
	 * True when the company short name matches the ELI customer code. In that case the plant
	 * department row is not added to the header.
	 */
	private boolean isELI;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            - parent frame
	 */
	public CleanroomBatchStatusControlTable(Frame parent) {
		// The code below dereferences components that are only assigned in createHeaderPanel,
		// createAddToolPanel and getButtonsToolBarSpecial. Those overridden callbacks must
		// therefore run inside this super call. Fields without initializers, such as isELI and
		// cleanroomBatchCompletion, keep the values those callbacks set.
		super(true, 96, false, true, false, true);

		addFooter();
		footer.setDefaultRenderer(new TableFooterRenderer(this, null));

		// Reads the settings again now that construction of the base part is complete. The header
		// layout has already been decided with the values read during the callbacks.
		initializeSystemSetting();
		addEventsOnComponents();
		// initialize ticks every "All" box and applies the matching enabled states.
		// restoreSelections runs afterwards so that saved states replace these defaults, and a
		// missing or unreadable file leaves the defaults in place.
		initialize();
		restoreSelections();
	}

	/**
	 * Initialize system setting.
	 */
	private void initializeSystemSetting() {
		try {
			// A failed read is only logged and falls back to 0, which shows all status checkboxes
			// and applies the less restrictive next/previous rules.
			cleanroomBatchCompletion = ProxyAppServer.getInstance().getIntegerSettingValue("CLEANROOMBATCHCOMPLETION");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Error");
			cleanroomBatchCompletion = 0;
		}
		// Defaults to false before the lookup, so a failed server call keeps the plant department
		// row visible.
		isELI = false;
		try {
			// The comparison ignores case, so any letter case of the short name matches the ELI
			// code.
			isELI = CustomerCode.ELI.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Adding events on components.
	 */
	private void addEventsOnComponents() {

		// Pressing Enter in the batch number field runs a search on that number alone and then
		// clears the field. The listener reacts on key release, not key press.
		txtBatchNumber.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					scanBatchNumber();
					txtBatchNumber.clearField();
					txtBatchNumber.selectAll();
				}
			}
		});

		// A completed ID code scan runs the full filtered load, which also applies the scanned
		// code, rather than the single batch number search.
		idCodeFieldBatch.addScanListener(ev -> {
			actionLoad();
			txtBatchNumber.clearField();
		});
		btnLoad.addActionListener(ev -> actionLoad());

		cbAllBatches.addActionListener(ev -> activateBatchNumberTextFields());
		cbAllCreationDates.addActionListener(ev -> activateCreationDateFields());
		cbAllPlantDepartments.addActionListener(ev -> activatePlantDepartmentsCombo());
		cbAllCustomers.addActionListener(ev -> activateCustomerFields());
		cbAllDeliveryDates.addActionListener(ev -> activateDeliveryDateFields());
		cbAllRoutes.addActionListener(ev -> activateRouteNumberFields());
		// Ticking "All" selects and disables the nine status boxes. Unticking it clears and
		// enables them, so at least one must be ticked again before validateCriteria lets a load
		// through.
		cbAllStatus.addActionListener(ev -> selectAndEnableStatusComboBoxes(cbAllStatus.isSelected()));
		btnModify.addActionListener(ev -> viewBatchContentAction());
		btnPrintBatchCard.addActionListener(ev -> printCleanroomBatchAction());
		btnNextAction.addActionListener(ev -> moveToNextStatus());
		btnPreviousStatus.addActionListener(ev -> moveToPreviousStatus());
		btnCloneBatch.addActionListener(ev -> cloneCleanroomBatchAction());
		btnRejectBatch.addActionListener(ev -> rejectCleanroomBatchAction());
		// A double click opens the same content view as the Modify button. Both close any dialog
		// held in cleanroomBatchControlDialog first.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					viewBatchContentAction();
				}
			}
		});
		// Fires on every selection change, including the reselection done after a status move, so
		// the toolbar state always follows the current rows.
		table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
	}

	/**
	 * View batch content action.
	 */
	private void viewBatchContentAction() {
		// A previously opened content dialog is disposed before a new one is opened from the
		// selected row.
		if (cleanroomBatchControlDialog != null) {
			cleanroomBatchControlDialog.dispose();
		}
		try {
			openDialogFromExistingRow(2);
		} catch (Exception e) {
			// Failures while opening the dialog are logged only, so the user sees no message.
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}

	/**
	 * On table item selected.
	 */
	private void onTableItemSelected() {
		// get selected row index!
		int selected = ((ABSTableSorter) table.getModel()).getModelRow(table.getSelectedRow());
		// get batch object at given row index!
		DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
		// Enable/ disable toolbar buttons!
		enableDisableToolbarButtons(cleanroomBatchDto);
	}

	/**
	 * Enable disable tool bar buttons.
	 *
	 * @param cleanroomBatchDto
	 *            - Cleanroom batch dto
	 */
	private void enableDisableToolbarButtons(DTOCleanroomBatch cleanroomBatchDto) {
		// Modify needs exactly one selected row. The print label and the clone/reject state are
		// computed from the DTO of the first selected row only, which onTableItemSelected maps
		// from view to model index.
		btnModify.setEnabled(table.getSelectedRowCount() == 1);
		// A batch whose card already has a print date shows the reprint label.
		// printCleanroomBatchAction also uses that date to choose between the print dialog and a
		// direct reprint.
		if (cleanroomBatchDto != null && cleanroomBatchDto.getBatchCardPrintedDate() != null) {
			btnPrintBatchCard.setText(res.getString("btnReprintBatchcard"));
		} else {
			btnPrintBatchCard.setText(res.getString("btnPrintBatchcard"));
		}
		// Printing is refused for status 0, the code the status filter uses for Open, and for
		// multi-row selections.
		btnPrintBatchCard.setEnabled(table.getSelectedRowCount() == 1 && cleanroomBatchDto != null
				&& cleanroomBatchDto.getBatchStatus() != 0);
		btnNextAction.setEnabled(enableNextActionButton());
		btnPreviousStatus.setEnabled(enablePreviousActionButton());
		// Clone and reject share the same status rule and the same single-row requirement.
		btnCloneBatch.setEnabled(table.getSelectedRowCount() == 1 && checkStatusForBatchRejection(cleanroomBatchDto));
		btnRejectBatch.setEnabled(table.getSelectedRowCount() == 1 && checkStatusForBatchRejection(cleanroomBatchDto));
	}

	/**
	 * Check status for batch rejection.
	 *
	 * @param cleanroomBatchDto
	 *            - cleanroom batch dto
	 * @return true: batch rejection enabled, false: batch rejection disabled
	 */
	private boolean checkStatusForBatchRejection(DTOCleanroomBatch cleanroomBatchDto) {
		// A null DTO gives false. Statuses 2, 3 and 8 (Completed, Rejected and Packing in progress
		// in the status filter) also give false. For example, status 7 gives true and status 3
		// gives false.
		if (cleanroomBatchDto != null && cleanroomBatchDto.getBatchStatus() != 2
				&& cleanroomBatchDto.getBatchStatus() != 3
				&& cleanroomBatchDto.getBatchStatus() != 8) {
			return true;
		}
		return false;
	}

	/**
	 * Activate creation date fields.
	 */
	private void activateCreationDateFields() {
		// Ticking "All" disables both date fields and empties them. Unticking only re-enables the
		// fields, so the user must enter a range before validateCreationDate accepts it.
		dfFromCreationDate.setEnabled(!cbAllCreationDates.isSelected());
		dfToCreationDate.setEnabled(!cbAllCreationDates.isSelected());
		if (cbAllCreationDates.isSelected()) {
			dfFromCreationDate.setDate(null);
			dfToCreationDate.setDate(null);
		}
	}

	/**
	 * Activate delivery date fields.
	 */
	private void activateDeliveryDateFields() {
		// Same rule as for creation dates: "All" disables and empties the range, and unticking
		// leaves it empty.
		dfFromDeliveryDate.setEnabled(!cbAllDeliveryDates.isSelected());
		dfToDeliveryDate.setEnabled(!cbAllDeliveryDates.isSelected());
		if (cbAllDeliveryDates.isSelected()) {
			dfFromDeliveryDate.setDate(null);
			dfToDeliveryDate.setDate(null);
		}
	}

	/**
	 * Activate batch number text fields.
	 */
	private void activateBatchNumberTextFields() {
		// Clearing the batch range under "All" matters because validateCriteria would otherwise
		// try to parse the range only when "All" is unticked. The empty text from unticking makes
		// that parse fail until numbers are typed.
		txtFromBatch.setEnabled(!cbAllBatches.isSelected());
		txtToBatch.setEnabled(!cbAllBatches.isSelected());
		if (cbAllBatches.isSelected()) {
			txtFromBatch.clearField();
			txtToBatch.clearField();
		}
	}

	/**
	 * Activate route number fields.
	 */
	private void activateRouteNumberFields() {
		// Clears both route fields when "All" is ticked. validateCriteria then demands both routes
		// again once the box is unticked.
		srfFromRoute.setEnabled(!cbAllRoutes.isSelected());
		srfToRoute.setEnabled(!cbAllRoutes.isSelected());
		if (cbAllRoutes.isSelected()) {
			srfFromRoute.clearField();
			srfToRoute.clearField();
		}
	}

	/**
	 * Activate customer fields.
	 */
	private void activateCustomerFields() {
		// Clears both customer fields when "All" is ticked. The from-to customer link in
		// linkFromToField only fills an empty to field, so clearing both lets it work again.
		srfFromCustomer.setEnabled(!cbAllCustomers.isSelected());
		srfToCustomer.setEnabled(!cbAllCustomers.isSelected());
		if (cbAllCustomers.isSelected()) {
			srfFromCustomer.clearField();
			srfToCustomer.clearField();
		}
	}

	/**
	 * Activate plant departments combo.
	 */
	private void activatePlantDepartmentsCombo() {
		// Resets the combo to its null item when "All" is ticked. validateCriteria rejects that
		// null item if the user unticks "All" without choosing a department.
		cmbPlantDepartment.setEnabled(!cbAllPlantDepartments.isSelected());
		if (cbAllPlantDepartments.isSelected()) {
			cmbPlantDepartment.setSelectedNullItem();
		}
	}

	/**
	 * Initialize.
	 */
	private void initialize() {
		// Multiple interval selection lets the next and previous status buttons act on several
		// batches at once. Clone, reject, print and modify still work on the first or only row.
		this.table.setRowSelectionAllowed(true);
		this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Every filter starts as "All", so the first load without changes applies only the ID code
		// and no status restriction.
		cbAllBatches.setSelected(true);
		cbAllCreationDates.setSelected(true);
		cbAllDeliveryDates.setSelected(true);
		cbAllPlantDepartments.setSelected(true);
		cbAllCustomers.setSelected(true);
		cbAllRoutes.setSelected(true);
		cbAllStatus.setSelected(true);
		enableDisableBatchSelectionFields();
	}

	/**
	 * Enable disable batch selection fields.
	 */
	private void enableDisableBatchSelectionFields() {
		// With "All" ticked, every status box is selected and disabled. Otherwise
		// refreshStatusComboBoxes keeps each box as it is and does not change whether it is
		// enabled, which is why restoreSelections calls enableStatusComboBoxes afterwards.
		if (cbAllStatus.isSelected()) {
			selectAndEnableStatusComboBoxes(true);
		} else {
			refreshStatusComboBoxes();
		}
		activateBatchNumberTextFields();
		activateCreationDateFields();
		activatePlantDepartmentsCombo();
		activateCustomerFields();
		activateDeliveryDateFields();
		activateRouteNumberFields();
		// The consumption point and proof of visit fields are enabled only when their checkboxes
		// are ticked. An unticked consumption point also loses its chosen value.
		consumptionPointSelected();
		consumptionPointProofOfVisitSelected();
	}

	/**
	 * Create header panel
	 */
	@Override
	protected void createHeaderPanel() {
		// This runs during the super constructor, before the res field initializer. The bundle and
		// the settings are loaded here because the layout below depends on isELI and
		// cleanroomBatchCompletion.
		this.res = ABSResourceBundle.getBundle("CleanRoomBatchStatusControl_Res");
		initializeSystemSetting();
		// Each line of the grid uses the current row. The last component of a line is added with
		// row++, so the next line starts one row lower.
		int row = 1;
		ABSGridBagPanel containerPanel = new ABSGridBagPanel();
		this.headerPanel = new JPanel(new BorderLayout());

		this.lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));
		this.txtBatchNumber = new JABSTextField();
		this.txtBatchNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		containerPanel.addComponent(lblBatchNumber, row, 1, 1, 1);
		containerPanel.addComponent(txtBatchNumber, row++, 2, 6, 1);
		this.lblBatchSelectionOption = new JABSFaddingLabel();
		lblBatchSelectionOption.setText(res.getString("lblBatchSelectionOption"));
		// The fading label spans eight columns on its own row between the batch number field and
		// the ID code field.
		containerPanel.addFilledComponent(this.lblBatchSelectionOption, row++, 1, 8, 1, 2);

		this.lblIDCode = new JLabel(res.getString("lblIDCode"));
		this.idCodeFieldBatch = new JIDCodeFieldSingleRead(false);
		this.idCodeFieldBatch.setUniqueIdConfigurations(null, null);
		// Builds a bold copy of the label's current font, keeping its name and size, so the ID
		// code label stands out.
		final Font font = this.lblIDCode.getFont();
		final Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		this.lblIDCode.setFont(boldFont);
		containerPanel.addComponent(lblIDCode, row, 1, 1, 1);
		containerPanel.addComponent(idCodeFieldBatch, row++, 2, 6, 1);

		this.lblFromBatch = new JLabel(res.getString("lblFromBatch"));
		this.txtFromBatch = new JABSTextField();
		this.txtFromBatch.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		this.lblToBatch = new JLabel(res.getString("lblTo"));
		this.txtToBatch = new JABSTextField();
		this.txtToBatch.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		this.cbAllBatches = new JABSCheckBox(res.getString("lblAll"));
		containerPanel.addComponent(lblFromBatch, row, 1, 1, 1);
		containerPanel.addComponent(txtFromBatch, row, 2, 1, 1);
		containerPanel.addComponent(lblToBatch, row, 3);
		containerPanel.addComponent(txtToBatch, row, 4, 1, 1);
		containerPanel.addComponent(cbAllBatches, row++, 5, 1, 1);

		this.lblFromCreationDate = new JLabel(res.getString("lblFromCreationDate"));
		this.dfFromCreationDate = new JABSDateField();
		this.dfFromCreationDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Choosing a from date may move the to date (see afterSelectCreationDate). No listener is
		// attached to the to date.
		this.dfFromCreationDate.addDateChangeListener(ev -> afterSelectCreationDate());

		this.lblToCreationDate = new JLabel(res.getString("lblTo"));
		this.dfToCreationDate = new JABSDateField();
		this.dfToCreationDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Both creation dates start empty. restoreSelections may fill them later.
		this.dfFromCreationDate.setDate(null);
		this.dfToCreationDate.setDate(null);

		this.cbAllCreationDates = new JABSCheckBox(res.getString("lblAll"));
		containerPanel.addComponent(lblFromCreationDate, row, 1);
		containerPanel.addComponent(dfFromCreationDate, row, 2);
		containerPanel.addComponent(lblToCreationDate, row, 3);
		containerPanel.addComponent(dfToCreationDate, row, 4);
		containerPanel.addComponent(cbAllCreationDates, row++, 5);

		this.lblPlantDepartment = new JLabel(res.getString("lblPlantDepartment"));
		this.cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		// The department list is loaded for the plant of the current business unit, so the combo
		// indexes stored by storeSelections refer to that list's order.
		this.cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		this.cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		this.cbAllPlantDepartments = new JABSCheckBox(res.getString("lblAll"));
		// For ELI the row is not added, but the combo and its "All" box are still created because
		// validateCriteria, the criteria builder and the persistence code read them.
		if (!isELI) {
			containerPanel.addComponent(lblPlantDepartment, row, 1);
			containerPanel.addFilledComponent(cmbPlantDepartment, row, 2, 1, 1, 2);
			containerPanel.addComponent(cbAllPlantDepartments, row++, 5, 1, 1);
		}

		this.lblFromCustomer = new JLabel();
		lblFromCustomer.setText(res.getString("lblFromCustomer"));
		this.srfFromCustomer = new JABSCustomerSearchField();
		this.srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		this.srfFromCustomer.setFilterForActive(true);
		this.lblToCustomer = new JLabel(res.getString("lblTo"));
		this.srfToCustomer = new JABSCustomerSearchField();
		this.srfToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfToCustomer.setFilterForActive(true);
		this.cbAllCustomers = new JABSCheckBox(res.getString("lblAll"));
		// Choosing a from customer fills the to customer only when the to field is still empty.
		srfFromCustomer.addActionListener(ev -> linkFromToField());
		containerPanel.addComponent(lblFromCustomer, row, 1, 1, 1);
		containerPanel.addComponent(srfFromCustomer, row, 2, 1, 1);
		containerPanel.addComponent(lblToCustomer, row, 3);
		containerPanel.addComponent(srfToCustomer, row, 4, 1, 1);
		containerPanel.addComponent(cbAllCustomers, row++, 5, 1, 1);

		this.cbConsumptionPoint = new JABSCheckBox(res.getString("lblConsumptionPoint"));
		containerPanel.addComponent(cbConsumptionPoint, row, 1);
		cbConsumptionPoint.addActionListener(ev -> consumptionPointSelected());
		this.srfDistributionPoint = new JABSDistributionPointSearchField();
		this.srfDistributionPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Starts disabled. consumptionPointSelected enables it when the consumption point box is
		// ticked.
		this.srfDistributionPoint.setEnabled(false);
		containerPanel.addComponent(srfDistributionPoint, row++, 2);
		this.cbConsumptionPointProofOfVisit = new JABSCheckBox(
				res.getString("lblConsumptionPointProofOfVisit"));
		cbConsumptionPointProofOfVisit.addActionListener(ev -> consumptionPointProofOfVisitSelected());
		containerPanel.addComponent(cbConsumptionPointProofOfVisit, row, 1);
		this.txtProofOfVisit = new JABSTextField();
		txtProofOfVisit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		containerPanel.addComponent(txtProofOfVisit, row++, 2);

		this.lblFromDeliveryDate = new JLabel(res.getString("lblFromDeliveryDate"));
		this.dfFromDeliveryDate = new JABSDateField();
		this.dfFromDeliveryDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		this.dfFromDeliveryDate.addDateChangeListener(ev -> afterSelectDeliveryDate());
		this.lblToDeliveryDate = new JLabel(res.getString("lblTo"));
		this.dfToDeliveryDate = new JABSDateField();
		this.dfToDeliveryDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Both delivery dates start empty.
		this.dfFromDeliveryDate.setDate(null);
		this.dfToDeliveryDate.setDate(null);
		this.cbAllDeliveryDates = new JABSCheckBox(res.getString("lblAll"));
		containerPanel.addComponent(lblFromDeliveryDate, row, 1);
		containerPanel.addComponent(dfFromDeliveryDate, row, 2, 1, 1);
		containerPanel.addComponent(lblToDeliveryDate, row, 3);
		containerPanel.addComponent(dfToDeliveryDate, row, 4, 1, 1);
		containerPanel.addComponent(cbAllDeliveryDates, row++, 5, 1, 1);

		this.lblFromRoute = new JLabel(res.getString("lblFromRoute"));
		srfFromRoute = new JABSRouteSearchField();
		srfFromRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblToRoute = new JLabel(res.getString("lblTo"));
		srfToRoute = new JABSRouteSearchField();
		srfToRoute.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfToRoute.setFilterForActive(true);
		cbAllRoutes = new JABSCheckBox(res.getString("lblAll"));
		containerPanel.addComponent(lblFromRoute, row, 1);
		containerPanel.addComponent(srfFromRoute, row, 2);
		containerPanel.addComponent(lblToRoute, row, 3);
		containerPanel.addComponent(srfToRoute, row, 4);
		containerPanel.addComponent(cbAllRoutes, row++, 5);

		// The status checkboxes go on a separate grid row, and col advances after each one so that
		// omitted boxes leave no gaps.
		ABSGridBagPanel containerPanelStatus = new ABSGridBagPanel();
		int row1 = 1;
		this.lblStatus = new JLabel(res.getString("lblShowStatus"));
		this.cbStatusOpen = new JABSCheckBox(res.getString("lblOpen"));
		this.cbStatusClosed = new JABSCheckBox(res.getString("lblClosed"));
		this.cbStatusWashed = new JABSCheckBox(res.getString("lblWashed"));
		this.cbStatusDried = new JABSCheckBox(res.getString("lblDried"));
		this.cbStatusFolded = new JABSCheckBox(res.getString("lblFolded"));
		this.cbStatusComplete = new JABSCheckBox(res.getString("lblCompleted"));
		this.cbStatusRejected = new JABSCheckBox(res.getString("lblRejected"));
		this.cbStatusOutOfCleanroom = new JABSCheckBox(res.getString("lblOutOfCleanRoom"));
		this.cbStatusPackingInProgress = new JABSCheckBox(
				res.getString("lblStatusPackingInProgress"));
		this.cbAllStatus = new JABSCheckBox(res.getString("lblAll"));
		int col = 1;
		containerPanelStatus.addFilledComponent(lblStatus, row1, col++, 1, 1, 2);
		containerPanelStatus.addFilledComponent(cbStatusOpen, row1, col++, 1, 1, 2);
		containerPanelStatus.addFilledComponent(cbStatusClosed, row1, col++, 1, 1, 2);
		// With setting 0, Washed, Dried and Folded are laid out. Otherwise they are created but
		// not shown, and they still take part in "All", validation, the criteria and persistence.
		if (cleanroomBatchCompletion == 0) {
			containerPanelStatus.addFilledComponent(cbStatusWashed, row1, col++, 1, 1, 2);
			containerPanelStatus.addComponent(cbStatusDried, row1, col++);
			containerPanelStatus.addComponent(cbStatusFolded, row1, col++);
		}
		containerPanelStatus.addComponent(cbStatusOutOfCleanroom, row1, col++);
		containerPanelStatus.addComponent(cbStatusRejected, row1, col++);
		containerPanelStatus.addComponent(cbStatusPackingInProgress, row1, col++);
		containerPanelStatus.addComponent(cbStatusComplete, row1, col++);
		containerPanelStatus.addComponent(cbAllStatus, row1, col++);

		// The filter grid sits at the top of the header and the status row below it on the left.
		headerPanel.add(containerPanel, BorderLayout.NORTH);
		headerPanel.add(containerPanelStatus, BorderLayout.WEST);
	}

	/**
	 * After select creation date.
	 */
	private void afterSelectCreationDate() {
		// If a from date is set and the to date is empty or earlier, the to date is set to the
		// from date. A from date later than the to date therefore moves the to date up to it, and
		// a later to date is left alone.
		java.sql.Date toDate = dfToCreationDate.getSQLDate();
		if (dfFromCreationDate.getSQLDate() != null
				&& (toDate == null || toDate.before(dfFromCreationDate.getSQLDate()))) {
			dfToCreationDate.setDate(dfFromCreationDate.getSQLDate());
		}
	}

	/**
	 * After select delivery date.
	 */
	private void afterSelectDeliveryDate() {
		// Same adjustment as afterSelectCreationDate, applied to the delivery date range.
		java.sql.Date toDate = dfToDeliveryDate.getSQLDate();
		if (dfFromDeliveryDate.getSQLDate() != null
				&& (toDate == null || toDate.before(dfFromDeliveryDate.getSQLDate()))) {
			dfToDeliveryDate.setDate(dfFromDeliveryDate.getSQLDate());
		}
	}

	/**
	 * Consumption point selected.
	 */
	private void consumptionPointSelected() {
		// Unticking clears the chosen distribution point, so a stale point is never used when the
		// box is ticked again.
		srfDistributionPoint.setEnabled(cbConsumptionPoint.isSelected());
		if (!cbConsumptionPoint.isSelected()) {
			srfDistributionPoint.setPersistentObject(null);
		}
	}

	/**
	 * Consumption point proof of visit selected.
	 */
	private void consumptionPointProofOfVisitSelected() {
		// The proof of visit text is kept when the box is unticked. The criteria builder only uses
		// it while the box is ticked.
		txtProofOfVisit.setEnabled(cbConsumptionPointProofOfVisit.isSelected());
	}

	/**
	 * Create add tool panel
	 */
	@Override
	protected void createAddToolPanel() {
		// This can run during the super constructor, when res is still null, so the bundle is
		// loaded here in that case. The panel is created only if the base class has not already
		// made one.
		if (this.res == null) {
			this.res = ABSResourceBundle.getBundle("CleanRoomBatchStatusControl_Res");
		}
		if (addToolPanel == null) {
			addToolPanel = new JPanel();
		}
		this.btnLoad = new JABSButton(res.getString("btnLoad"));
		btnLoad.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
		// The load button is skipped by Tab navigation, which keeps keyboard focus moving between
		// the filter fields.
		btnLoad.setTABTraverseable(false);
		addToolPanel.add(btnLoad);
	}

	/**
	 * Gets called let child create his dialog
	 *
	 * @return DataEntryFormIC
	 */
	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets the same table model as the panel, together with the current access
		// level.
		return new CleanRoomBatchContentDialog(getAccessLevel(), tableModel, true);
	}

	/**
	 * Gets called let child create his model
	 *
	 * @return IABSTableModel
	 */
	@Override
	protected IABSTableModel initTableModel() {
		return new CleanroomBatchStatusControlTableModel();
	}

	/**
	 * Override getCollection().
	 *
	 * @return Collection
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<DTOCleanroomBatch> getCollection(SelectionCriteria conditions) throws Exception {
		// Asks the server's ORS manager for the batches matching the given criteria. The
		// conditions are passed through unchanged.
		return ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchControl(conditions);
	}

	/**
	 * Override deleteRecord()
	 */
	@Override
	public void deleteRecord(long lrecID) throws Exception {
	}

	/**
	 * Enables- disables controls
	 *
	 * @param aflag
	 *            boolean switch
	 */
	@Override
	protected void setHeaderControlsEnabled(boolean aflag) {
		// Ignores aflag and always enables the base header controls. It then reapplies the
		// checkbox-driven states so that fields covered by an "All" box stay disabled.
		super.setHeaderControlsEnabled(true);
		enableDisableBatchSelectionFields();
	}

	/**
	 * Configure table.
	 */
	@Override
	protected void configureTable() {
		// Column 28 gets a time renderer, and column 8 gets the renderer that shows the batch's
		// container numbers as a tooltip.
		table.setCellRenderer(28, new TimeCellRenderer());
		table.setCellRenderer(8, new ContainersCellRenderer());
	}

	/**
	 * Create the special tool bar buttons.
	 */
	@Override
	protected ArrayList<JABSButton> getButtonsToolBarSpecial() {
		// Also runs during the super constructor, so it loads the bundle and settings itself
		// instead of relying on field initializers.
		this.res = ABSResourceBundle.getBundle("CleanRoomBatchStatusControl_Res");
		ArrayList<JABSButton> listToolBar = new ArrayList<>();
		initializeSystemSetting();
		btnModify = new JABSModifyButton(true);
		btnModify.setText(res.getString("btnModifyContent"));
		// Every special button starts disabled. enableDisableToolbarButtons enables them once a
		// row is selected.
		btnModify.setEnabled(false);
		btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/dashboard.gif"));
		btnPrintBatchCard = new JABSButton(true);
		btnPrintBatchCard.setText(res.getString("btnPrintBatchcard"));
		btnPrintBatchCard.setWithinToolBar(false);
		btnPrintBatchCard.setEnabled(false);
		btnPrintBatchCard.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printreport.gif"));
		btnNextAction = new JABSLoadAllButton(true);
		btnNextAction.setText(res.getString("btnNextAction"));
		btnNextAction.setEnabled(false);
		btnNextAction.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/NextStatus.png"));
		btnPreviousStatus = new JABSLoadAllButton(true);
		btnPreviousStatus.setText(res.getString("btnPreviousStatus"));
		btnPreviousStatus.setEnabled(false);
		btnPreviousStatus.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/PreviousStatus.png"));
		btnCloneBatch = new JABSButton(true);
		btnCloneBatch.setText(res.getString("btnCloneBatch"));
		btnCloneBatch.setEnabled(false);
		btnCloneBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Copy.gif"));
		btnRejectBatch = new JABSButton(true);
		btnRejectBatch.setText(res.getString("btnRejectBatch"));
		btnRejectBatch.setEnabled(false);
		btnRejectBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));
		// Toolbar order puts previous status before next status.
		listToolBar.add(btnModify);
		listToolBar.add(btnPrintBatchCard);
		listToolBar.add(btnPreviousStatus);
		listToolBar.add(btnNextAction);
		listToolBar.add(btnCloneBatch);
		listToolBar.add(btnRejectBatch);
		return listToolBar;
	}

	/**
	 * Override method in order to add new table columns.
	 *
	 * @return the changed column model to match with the table model changes.
	 */
	@Override
	protected TableColumnModel initTableColumnModel() {
		// Builds eight columns bound to model indexes 0 to 7, each 100 pixels wide.
		TableColumnModel tcm = new DefaultTableColumnModel();

		TableColumn col0 = new TableColumn(0, 100);
		tcm.addColumn(col0);

		TableColumn col1 = new TableColumn(1, 100);
		tcm.addColumn(col1);

		TableColumn col2 = new TableColumn(2, 100);
		tcm.addColumn(col2);

		TableColumn col3 = new TableColumn(3, 100);
		tcm.addColumn(col3);

		TableColumn col4 = new TableColumn(4, 100);
		tcm.addColumn(col4);

		TableColumn col5 = new TableColumn(5, 100);
		tcm.addColumn(col5);

		TableColumn col6 = new TableColumn(6, 100);
		tcm.addColumn(col6);

		TableColumn col7 = new TableColumn(7, 100);
		tcm.addColumn(col7);
		return tcm;
	}

	/**
	 * Action load.
	 */
	private void actionLoad() {
		// Nothing is loaded when validation fails, and the message shown names the first failing
		// filter. After a successful load the criteria is remembered and the batch number field is
		// cleared.
		if (validateCriteria()) {
			SelectionCriteria sc = prepareSelectionCriteriaForCleanroomBatchControlSelection();
			lastUsedSelectionCriteria = sc;
			populate(sc);
			txtBatchNumber.clearField();
		}
	}

	/**
	 * Scan batch number.
	 */
	private void scanBatchNumber() {

		// An empty or null batch number returns without reloading and leaves the previous criteria
		// in place.
		String batchNumber = txtBatchNumber.getText();
		if (batchNumber == null || batchNumber.isEmpty()) {
			return;
		}

		SelectionCriteria sc = new SelectionCriteria();
		// This criteria holds only the batch number, so all header filters are bypassed. Storing
		// it as the last criteria makes later action reloads repeat this single-batch search.
		sc.addCondition("batchnumber", 16, batchNumber, 9);
		lastUsedSelectionCriteria = sc;
		populate(sc);
		return;
	}

	/**
	 * Validate criteria.
	 *
	 * @return true, when success criteria validation. Othervise false.
	 */
	private boolean validateCriteria() {
		// Both range ends must parse as longs. Empty text or letters raise NumberFormatException
		// and show the correct-number message. A range of 12 to 5 parses but fails the order
		// check, while 5 to 5 passes.
		if (!cbAllBatches.isSelected()) {
			String fromBatchNumber = txtFromBatch.getText();
			String toBatchNumber = txtToBatch.getText();
			try {
				long fromBN = Long.parseLong(fromBatchNumber);
				long toBN = Long.parseLong(toBatchNumber);
				if (fromBN > toBN) {
					JOptionPane.showMessageDialog(null, res.getString("msgFromToBatchNumber"),
							res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, res.getString("msgCorrectBatchNumbers"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Creation dates are checked before plant department, customers, consumption point, proof
		// of visit, delivery dates, routes and status. The first failure stops the chain.
		if (!validateCreationDate(cbAllCreationDates, dfFromCreationDate, dfToCreationDate)) {
			return false;
		}

		if (!this.cbAllPlantDepartments.isSelected()) {
			PlantDepartment pd = (PlantDepartment) this.cmbPlantDepartment.getSelectedItem();
			if (pd == null) {
				JOptionPane.showMessageDialog(null, res.getString("msgSelectPlantDepartment"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		if (!cbAllCustomers.isSelected()) {
			// Both customers are required, and the to customer number may equal the from number
			// but not be lower. For example, 100 to 100 passes and 100 to 99 fails.
			if (srfFromCustomer.getSelectedCustomer() == null || srfToCustomer.getSelectedCustomer() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillCustomerInterval"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			long minCustomerNo = srfFromCustomer.getSelectedCustomer().getNumber();
			long maxCustomerNo = srfToCustomer.getSelectedCustomer().getNumber();
			if (maxCustomerNo < minCustomerNo) {
				JOptionPane.showMessageDialog(this,
						res.getString("msgFromCustomerMustBeLowerThanToCustomer"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// A ticked consumption point needs a chosen distribution point. The restored checkbox
		// state does not bring back the point itself.
		if (cbConsumptionPoint.isSelected() && srfDistributionPoint.getPersistentObject() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillDistributionPoint"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Only a completely empty text is rejected, so text made of spaces passes.
		if (cbConsumptionPointProofOfVisit.isSelected() && (txtProofOfVisit == null || "".equals(txtProofOfVisit.getText()))) {
			JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillConsumptionPointProofOfVisit"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!validateDeliveryDate(cbAllDeliveryDates, dfFromDeliveryDate, dfToDeliveryDate)) {
			return false;
		}
		if (!cbAllRoutes.isSelected()) {
			// Same rule as for customers, applied to route numbers: both required, and the to
			// route may not be lower than the from route.
			if (srfFromRoute.getPersistentObject() == null || srfToRoute.getPersistentObject() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgPleaseFillRouteInterval"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			long minRouteNo = ((Route) srfFromRoute.getPersistentObject()).getRouteNumber();
			long maxRouteNo = ((Route) srfToRoute.getPersistentObject()).getRouteNumber();
			if (maxRouteNo < minRouteNo) {
				JOptionPane.showMessageDialog(this,
						res.getString("msgFromRouteMustBeLowerThanToRoute"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// At least one status box must be ticked. With "All" ticked, every box is selected, so
		// this passes. Boxes hidden by the completion setting still count.
		if (!cbStatusOpen.isSelected() && !cbStatusClosed.isSelected() && !cbStatusWashed.isSelected() && !cbStatusDried.isSelected()
				&& !cbStatusFolded.isSelected() && !cbStatusRejected.isSelected() && !cbStatusComplete.isSelected()
				&& !cbStatusOutOfCleanroom.isSelected() && !cbStatusPackingInProgress.isSelected()) {
			JOptionPane.showMessageDialog(null, res.getString("msgSelectAtLeastOneStatus"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Validate creation date.
	 *
	 * @param cbAll
	 *            - check box all
	 * @param dfFromDate
	 *            - date field from
	 * @param dfToDate
	 *            - date field to
	 * @return when the validation is successful, returns true, false otherwise
	 */
	private boolean validateCreationDate(JABSCheckBox cbAll, JABSDateField dfFromDate, JABSDateField dfToDate) {
		// Both ends are required when "All" is unticked. ABSUtil.compareSQLDates returning above
		// zero means from is after to. Equal dates pass, so a single day is a valid range.
		if (!cbAll.isSelected()) {
			java.sql.Date fromDate = dfFromDate.getSQLDate();
			java.sql.Date toDate = dfToDate.getSQLDate();
			if (fromDate == null || toDate == null) {
				JOptionPane.showMessageDialog(null, res.getString("msgPleaseFillCreationDateInterval"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (ABSUtil.compareSQLDates(fromDate, toDate) > 0) {
				JOptionPane.showMessageDialog(null,
						res.getString("msgCreationFromDateMustBeLowerThanToDate"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Validate delivery date.
	 *
	 * @param cbAll
	 *            - check box all
	 * @param dfFromDate
	 *            - date field from
	 * @param dfToDate
	 *            - date field to
	 * @return when validation is successful, returns true, otherwise false
	 */
	private boolean validateDeliveryDate(JABSCheckBox cbAll, JABSDateField dfFromDate, JABSDateField dfToDate) {
		// Same checks as validateCreationDate, with messages for the delivery date range.
		if (!cbAll.isSelected()) {
			java.sql.Date fromDate = dfFromDate.getSQLDate();
			java.sql.Date toDate = dfToDate.getSQLDate();
			if (fromDate == null || toDate == null) {
				JOptionPane.showMessageDialog(null, res.getString("msgPleaseFillDeliveryDateInterval"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (ABSUtil.compareSQLDates(fromDate, toDate) > 0) {
				JOptionPane.showMessageDialog(null,
						res.getString("msgDeliveryFromDateMustBeLowerThanToDate"),
						res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Prepare selection criteria for cleanroom batch list selection.
	 *
	 * @return SelectionCriteria object
	 */
	private SelectionCriteria prepareSelectionCriteriaForCleanroomBatchControlSelection() {
		// Each ticked filter adds its own conditions. Ranges are added as a pair on the same field
		// name, one for the from value and one for the to value.
		SelectionCriteria sc = new SelectionCriteria();
		// from id code
		String idCodeOrBatchCode = idCodeFieldBatch.getText();
		// The ID code condition does not depend on any checkbox, so any text left in the scan
		// field narrows every load.
		if (idCodeOrBatchCode != null && !"".equals(idCodeOrBatchCode)) {
			sc.addCondition("idcode", 16, idCodeOrBatchCode, 10);
		}

		if (!cbAllBatches.isSelected()) {
			String fromBatchNumber = txtFromBatch.getText();
			String toBatchNumber = txtToBatch.getText();
			// The raw text is passed as is. validateCriteria has already ensured both values parse
			// as numbers.
			sc.addCondition("cleanroombatchnumber", 4, fromBatchNumber, 9);
			sc.addCondition("cleanroombatchnumber", 5, toBatchNumber, 9);
		}

		if (!cbAllCustomers.isSelected()) {
			Customer fromCustomer = srfFromCustomer.getSelectedCustomer();
			Customer toCustomer = srfToCustomer.getSelectedCustomer();
			// Relies on validateCriteria having confirmed both customers are set. Calling this
			// without validation would fail on a missing customer.
			sc.addCondition("CUSTOMER", 4, Long.valueOf(fromCustomer.getNumber()), 9);
			sc.addCondition("CUSTOMER", 5, Long.valueOf(toCustomer.getNumber()), 9);
		}

		if (!cbAllCreationDates.isSelected()) {
			java.sql.Date fromCreationDate = dfFromCreationDate.getSQLDate();
			java.sql.Date toCreationDate = dfToCreationDate.getSQLDate();
			sc.addCondition("CREATIONDATE", 4, fromCreationDate, 9);
			sc.addCondition("CREATIONDATE", 5, toCreationDate, 9);
		}

		if (cbConsumptionPoint.isSelected()) {
			DistributionPoint distributionPoint = (DistributionPoint) srfDistributionPoint.getPersistentObject();
			// The condition uses the distribution point's ID, not its displayed value.
			sc.addCondition("distributionPoint", 1, Long.valueOf(distributionPoint.getID()), 9);
		}

		if (!cbAllDeliveryDates.isSelected()) {
			java.sql.Date fromDeliveryDate = dfFromDeliveryDate.getSQLDate();
			java.sql.Date toDeliveryDate = dfToDeliveryDate.getSQLDate();
			sc.addCondition("DELIVERYDATE", 4, fromDeliveryDate, 9);
			sc.addCondition("DELIVERYDATE", 5, toDeliveryDate, 9);
		}

		if (!cbAllRoutes.isSelected()) {
			Route fromRoute = (Route) srfFromRoute.getPersistentObject();
			Route toRoute = (Route) srfToRoute.getPersistentObject();
			// Route numbers are boxed as Integer, whereas customer numbers and IDs are boxed as
			// Long.
			sc.addCondition("ROUTENUMBER", 4, Integer.valueOf(fromRoute.getRouteNumber()), 9);
			sc.addCondition("ROUTENUMBER", 5, Integer.valueOf(toRoute.getRouteNumber()), 9);
		}

		if (!cbAllPlantDepartments.isSelected()) {
			PlantDepartment pd = (PlantDepartment) this.cmbPlantDepartment.getSelectedItem();
			// Assumes a selected department, which validateCriteria guarantees when "All" is
			// unticked.
			sc.addCondition("plantDepartment", 1, Long.valueOf(pd.getID()), 9);
		}
		if (cbConsumptionPointProofOfVisit.isSelected()) {
			sc.addCondition("consumptionPointProofOfVisit", 16, txtProofOfVisit.getText(), 9);
		}

		// create selection criteria for status
		if (!cbAllStatus.isSelected()) {
			// Each ticked box adds its own status condition with these codes: Open 0, Closed 1,
			// Completed 2, Rejected 3, Washed 4, Dried 5, Folded 6, Out of cleanroom 7, Packing in
			// progress 8. With "All" ticked, no status condition is added.
			if (cbStatusOpen.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(0), 10);
			}
			if (cbStatusClosed.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(1), 10);
			}
			if (cbStatusWashed.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(4), 10);
			}
			if (cbStatusDried.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(5), 10);
			}
			if (cbStatusFolded.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(6), 10);
			}
			if (cbStatusOutOfCleanroom.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(7), 10);
			}
			if (cbStatusComplete.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(2), 10);
			}
			if (cbStatusRejected.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(3), 10);
			}
			if (cbStatusPackingInProgress.isSelected()) {
				sc.addCondition("status", 1, Integer.valueOf(8), 10);
			}
		}
		return sc;
	}

	/**
	 * Refreshes data for all search criterias that were used previously.
	 *
	 * @return true to carry the changes through, false to indicate that no further
	 *         action was taken and the default implementation should carry on.
	 */
	@Override
	public boolean actionsBeforeRefresh() {
		// Returning false leaves the refresh to the default behaviour, as the comment above
		// describes.
		return false;
	}

	/**
	 * Refreshes data for all search criterias that were used previously.
	 *
	 * @param gv
	 *            - Grid view
	 */
	@Override
	public void refreshGridView(GridView gv) {
		super.refreshGridView(gv);
		// A new footer renderer is installed after the base refresh, as the constructor does.
		footer.setDefaultRenderer(new TableFooterRenderer(this, null));
	}

	@Override
	public Object getColumnFooterValueFromSelectedRows(int column) {
		// The footer value comes from the table model for the given column. The current row
		// selection is not consulted here.
		return ((CleanroomBatchStatusControlTableModel) getTableModel()).getColumnFooterValue(column);
	}

	/**
	 * Cleanroom batch rejection.
	 */
	private void rejectCleanroomBatchAction() {
		// get selected row index!
		int selected = ((ABSTableSorter) table.getModel()).getModelRow(table.getSelectedRow());
		// get batch object at given row index!
		DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
		// Open rejection dialog!
		new CleanroomBatchRejectionDialog(getParentFrame(), cleanroomBatchDto, "CleanroomBatchStatusControl",
				true, null, null, false);
		// Reloads with the last criteria after the dialog constructor returns. The dialog receives
		// the first selected batch with its final flag false, while cloning passes true.
		populate(lastUsedSelectionCriteria);
	}

	/**
	 * Print cleanroom batch document report.
	 */
	private void printCleanroomBatchAction() {
		// get selected row index!
		int selected = ((ABSTableSorter) table.getModel()).getModelRow(table.getSelectedRow());
		// get batch object at given row index!
		DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
		// A batch without a print date gets the print dialog. One already printed is reprinted
		// directly in the background, and the table is reloaded either way.
		if (cleanroomBatchDto.getBatchCardPrintedDate() == null) {
			new PrintCleanroomBatchDialog(getParentFrame(), cleanroomBatchDto, true, null, null, true);
		} else {
			printCleanroomBatchDocumentReport(cleanroomBatchDto);
		}
		populate(lastUsedSelectionCriteria);
	}

	/**
	 * Print cleanroom batch document report.
	 *
	 * @param cleanroomBatchDto
	 *            - Cleanroom batch dto
	 */
	private void printCleanroomBatchDocumentReport(DTOCleanroomBatch cleanroomBatchDto) {
		// Each reprint gets its own single-thread executor. shutdown accepts no further tasks but
		// lets the submitted print run to completion, and the worker thread then ends.
		ExecutorService service = null;
		try {
			service = Executors.newSingleThreadExecutor();
			service.submit(new PrintCleanroomBatch(cleanroomBatchDto));
		} catch (Exception e) {
			// Only submission failures reach this handler, and they are logged without telling the
			// user.
			ExceptionHandler.handleWithLogOnly(e, "");
		} finally {
			if (service != null)
				// Disable new tasks from being submitted
				service.shutdown();
		}
	}

	/**
	 * Clone cleanroom batch action.
	 */
	private void cloneCleanroomBatchAction() {
		// get selected row index!
		int selected = ((ABSTableSorter) table.getModel()).getModelRow(table.getSelectedRow());
		// get batch object at given row index!
		DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
		// Open rejection dialog!
		new CleanroomBatchRejectionDialog(getParentFrame(), cleanroomBatchDto, "CleanroomBatchStatusControl",
				true, null, null, true);
		// Uses the same dialog as rejection but with the final flag true. The first selected row
		// is the one cloned.
		populate(lastUsedSelectionCriteria);
	}

	/**
	 * Is enable next action button.
	 *
	 * @return true, when a next action is enabled. Otherwise, false.
	 */
	private boolean enableNextActionButton() {
		// With no rows selected this gives false. Several rows must all share one status. That
		// status must be 1, 4, 5 or 6, and with setting 1 only status 1 remains. For example, rows
		// with statuses 1 and 4 give false, and a single row with status 4 gives true with setting
		// 0 but false with setting 1.
		List<DTOCleanroomBatch> cleanroomBatchSelectedList = new ArrayList<>();
		// Loop through selected rows of table!
		for (int i : table.getSelectedRows()) {
			// Get selected row index!
			int selected = getSelectedRow(i);
			// Get batch object at given row index!
			DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
			cleanroomBatchSelectedList.add(cleanroomBatchDto);
		}
		// The size check skips the comparison for a single row, for which
		// areCleanroomStatusesDifferent would return false anyway.
		if (!cleanroomBatchSelectedList.isEmpty()) {
			if (cleanroomBatchSelectedList.size() > 1) {
				// Are cleanroom statuses different?
				if (areCleanroomStatusesDifferent(cleanroomBatchSelectedList)) {
					return false;
				}
			}
			// Check if clean room has proper statuses for next action!
			for (DTOCleanroomBatch cleanroomBatchDto : cleanroomBatchSelectedList) {
				// Because all statuses are equal at this point, the first row decides the result.
				// Statuses 0, 2, 3, 7 and 8 return false straight away.
				if (cleanroomBatchDto.getBatchStatus() != 0
						&& cleanroomBatchDto.getBatchStatus() != 2
						&& cleanroomBatchDto.getBatchStatus() != 3
						&& cleanroomBatchDto.getBatchStatus() != 7
						&& cleanroomBatchDto.getBatchStatus() != 8) {
					if (checkStatusesForNextAction(cleanroomBatchDto)) {
						return false;
					}
					continue;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Check statuses for next action.
	 *
	 * @param cleanroomBatchDto
	 *            - cleanroom batch dto
	 * @return true, if the batch status does not allow the next action
	 */
	private boolean checkStatusesForNextAction(DTOCleanroomBatch cleanroomBatchDto) {
		// Used by enableNextActionButton. Only with setting 1, statuses 4, 5 and 6 cannot move
		// forward from this screen.
		return cleanroomBatchCompletion == 1 && (cleanroomBatchDto.getBatchStatus() == 6
				|| cleanroomBatchDto.getBatchStatus() == 5 || cleanroomBatchDto.getBatchStatus() == 4);
	}

	/**
	 * Are cleanroom batch statuses different.
	 *
	 * @param cleanroomBatchList
	 *            - list of cleanroom batch dto
	 * @return true, if cleanroom batch statuses are different. Otherwise, false.
	 */
	private boolean areCleanroomStatusesDifferent(List<DTOCleanroomBatch> cleanroomBatchList) {
		// Compares each status with the next. Any mismatch returns true, and an empty or
		// single-element list returns false. For example, [1, 1, 4] returns true when index 1 is
		// compared with index 2.
		for (int i = 0; i < cleanroomBatchList.size() - 1; i++) {
			if (cleanroomBatchList.get(i).getBatchStatus() != cleanroomBatchList.get(i + 1)
					.getBatchStatus()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Move to next action.
	 */
	private void moveToNextStatus() {
		// Collects the IDs of every selected row. Selection status ends as the status of the last
		// row; the enable rule ensures all selected rows share it. It stays -1 if nothing is
		// selected.
		List<Long> cleanroomBatchSelectedList = new ArrayList<>();
		int selectionStatus = -1;
		// Loop through selected rows of table!
		for (int i : table.getSelectedRows()) {
			// Get selected row index!
			int selected = getSelectedRow(i);
			// JTable returns selected view indexes in ascending order, so this ends as the highest
			// selected view row.
			lastSelectedIndex = i;
			cleanroomBatchSelectedList.add(((DTOCleanroomBatch) tableModel.getObjectAt(selected)).getID());
			selectionStatus = ((DTOCleanroomBatch) tableModel.getObjectAt(selected)).getBatchStatus();
		}
		// Move the selected batches to the next status!
		try {
			// IDs, the shared status and the completion setting go to the server in one call. A
			// ServerArchipelException is only logged, and the table is still reloaded.
			ProxyAppServer.getInstance().getOrsMgr().updateCleanroomBatchToNextStatus(cleanroomBatchSelectedList, selectionStatus,
					cleanroomBatchCompletion);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		populate(lastUsedSelectionCriteria);
		// Reselects by view index after reload, only when that index still exists in the reloaded
		// list.
		if (lastSelectedIndex < table.getRowCount()) {
			// Selecting the row fires the listener registered in addEventsOnComponents, so the
			// toolbar is recomputed for the batch now at that index.
			table.setRowSelectionInterval(lastSelectedIndex, lastSelectedIndex);
		}
	}

	/**
	 * Is enable previous action button
	 *
	 * @return true, if it is enabled previous action button. Otherwise, false.
	 */
	private boolean enablePreviousActionButton() {
		// Like enableNextActionButton, but the permitted statuses are 1, 5 and 6, and with setting
		// 1 only status 1 remains. For example, a row with status 4 always gives false, and a row
		// with status 6 gives true only with setting 0.
		List<DTOCleanroomBatch> cleanroomBatchSelectedList = new ArrayList<>();
		// Loop through selected rows of table!
		for (int i : table.getSelectedRows()) {
			// Get selected row index!
			int selected = getSelectedRow(i);
			// Get batch object at given row index!
			DTOCleanroomBatch cleanroomBatchDto = (DTOCleanroomBatch) tableModel.getObjectAt(selected);
			cleanroomBatchSelectedList.add(cleanroomBatchDto);
		}
		if (!cleanroomBatchSelectedList.isEmpty()) {
			if (cleanroomBatchSelectedList.size() > 1) {
				// Are cleanroom statuses different?
				if (areCleanroomStatusesDifferent(cleanroomBatchSelectedList)) {
					return false;
				}
			}
			// Check if clean room has proper statuses for previous action!
			for (DTOCleanroomBatch cleanroomBatchDto : cleanroomBatchSelectedList) {
				// Status 4 is excluded here as well as 0, 2, 3, 7 and 8. Any of these returns
				// false immediately.
				if (cleanroomBatchDto.getBatchStatus() != 0
						&& cleanroomBatchDto.getBatchStatus() != 4
						&& cleanroomBatchDto.getBatchStatus() != 7
						&& cleanroomBatchDto.getBatchStatus() != 2
						&& cleanroomBatchDto.getBatchStatus() != 3
						&& cleanroomBatchDto.getBatchStatus() != 8) {
					if (checkStatusesForPreviousActions(cleanroomBatchDto)) {
						return false;
					}
					continue;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Check statuses for previous actions.
	 *
	 * @param cleanRoomDto
	 *            - cleanroom batch dto
	 * @return true, if the batch status does not allow the previous action, otherwise false
	 */
	private boolean checkStatusesForPreviousActions(DTOCleanroomBatch cleanRoomDto) {
		// Only with setting 1, statuses 5 and 6 cannot move back from this screen.
		return cleanroomBatchCompletion == 1
				&& (cleanRoomDto.getBatchStatus() == 6 || cleanRoomDto.getBatchStatus() == 5);
	}

	/**
	 * Move to previous status.
	 */
	private void moveToPreviousStatus() {
		// Mirrors moveToNextStatus: IDs of all selected rows, the status of the last row, and the
		// highest selected view index.
		List<Long> cleanroomBatchSelectedList = new ArrayList<>();
		int selectionStatus = -1;
		// Loop through selected rows of table!
		for (int i : table.getSelectedRows()) {
			// Get selected row index!
			int selected = getSelectedRow(i);
			lastSelectedIndex = i;
			cleanroomBatchSelectedList.add(((DTOCleanroomBatch) tableModel.getObjectAt(selected)).getID());
			selectionStatus = ((DTOCleanroomBatch) tableModel.getObjectAt(selected)).getBatchStatus();
		}
		// Move the selected batches to the previous status!
		try {
			// Server errors are logged only, and the reload below still runs.
			ProxyAppServer.getInstance().getOrsMgr().updateCleanroomBatchToPreviousStatus(cleanroomBatchSelectedList,
					selectionStatus, cleanroomBatchCompletion);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		populate(lastUsedSelectionCriteria);
		// Reselects the row at the remembered view index if the reloaded table still has that many
		// rows. The selection listener then updates the toolbar.
		if (lastSelectedIndex < table.getRowCount()) {
			table.setRowSelectionInterval(lastSelectedIndex, lastSelectedIndex);
		}
	}

	/**
	 * Get selected row.
	 *
	 * @param i
	 *            - index
	 * @return selected row index
	 */
	private int getSelectedRow(int i) {
		// Converts the given view row index into a model row index through the sorter. It does not
		// read the current selection itself.
		return ((ABSTableSorter) table.getModel()).getModelRow(i);
	}

	/**
	 * Select and enable status combo boxes.
	 */
	private void selectAndEnableStatusComboBoxes(boolean checked) {
		// Selection is set before enabling. For example, true leaves all nine boxes ticked and
		// locked, and false leaves them unticked and editable.
		selectStatusComboBoxes(checked);
		enableStatusComboBoxes(checked);
	}

	/**
	 * Enable status combo boxes.
	 *
	 * @param checked
	 *            - is checked
	 */
	private void enableStatusComboBoxes(boolean checked) {
		// A true argument disables the boxes, because "All" being ticked means they may not be
		// edited.
		cbStatusOpen.setEnabled(!checked);
		cbStatusClosed.setEnabled(!checked);
		cbStatusWashed.setEnabled(!checked);
		cbStatusDried.setEnabled(!checked);
		cbStatusFolded.setEnabled(!checked);
		cbStatusComplete.setEnabled(!checked);
		cbStatusRejected.setEnabled(!checked);
		cbStatusOutOfCleanroom.setEnabled(!checked);
		cbStatusPackingInProgress.setEnabled(!checked);
	}

	/**
	 * Select status combo boxes.
	 *
	 * @param checked
	 *            - is checked
	 */
	private void selectStatusComboBoxes(boolean checked) {
		cbStatusOpen.setSelected(checked);
		cbStatusClosed.setSelected(checked);
		cbStatusWashed.setSelected(checked);
		cbStatusDried.setSelected(checked);
		cbStatusFolded.setSelected(checked);
		cbStatusComplete.setSelected(checked);
		cbStatusRejected.setSelected(checked);
		cbStatusOutOfCleanroom.setSelected(checked);
		cbStatusPackingInProgress.setSelected(checked);
	}

	/**
	 * Refresh status combo boxes
	 */
	private void refreshStatusComboBoxes() {
		// Sets each box to its own current state, so selections stay unchanged and enabled states
		// are not touched.
		cbStatusOpen.setSelected(cbStatusOpen.isSelected());
		cbStatusClosed.setSelected(cbStatusClosed.isSelected());
		cbStatusWashed.setSelected(cbStatusWashed.isSelected());
		cbStatusDried.setSelected(cbStatusDried.isSelected());
		cbStatusFolded.setSelected(cbStatusFolded.isSelected());
		cbStatusComplete.setSelected(cbStatusComplete.isSelected());
		cbStatusRejected.setSelected(cbStatusRejected.isSelected());
		cbStatusOutOfCleanroom.setSelected(cbStatusOutOfCleanroom.isSelected());
		cbStatusPackingInProgress.setSelected(cbStatusPackingInProgress.isSelected());
	}

	/**
	 * Override actionDestroy().
	 *
	 * @return true to close the dialog
	 */
	@Override
	public boolean actionDestroy() {
		// Selections are saved before the base destroy runs, so the file is written even if
		// closing then proceeds.
		storeSelections();
		return super.actionDestroy();
	}

	/**
	 * Restore selections.
	 */
	private void restoreSelections() {
		// Reads in exactly the order storeSelections writes: 18 booleans, then the creation date
		// pair, delivery date pair and department index, each only if its restored "All" box is
		// unticked. Changing one method without the other misaligns every later value.
		try (FileInputStream f = new FileInputStream(MainFrame.getPath() + "CleanroomBatchStatusControl_Selections");
				ObjectInputStream in = new ObjectInputStream(f)) {
			this.cbAllBatches.setSelected(in.readBoolean());
			this.cbAllCustomers.setSelected(in.readBoolean());
			this.cbAllCreationDates.setSelected(in.readBoolean());
			this.cbAllDeliveryDates.setSelected(in.readBoolean());
			this.cbAllRoutes.setSelected(in.readBoolean());
			this.cbAllPlantDepartments.setSelected(in.readBoolean());
			this.cbStatusOpen.setSelected(in.readBoolean());
			this.cbStatusClosed.setSelected(in.readBoolean());
			this.cbStatusWashed.setSelected(in.readBoolean());
			this.cbStatusDried.setSelected(in.readBoolean());
			this.cbStatusFolded.setSelected(in.readBoolean());
			this.cbStatusComplete.setSelected(in.readBoolean());
			this.cbStatusRejected.setSelected(in.readBoolean());
			this.cbStatusOutOfCleanroom.setSelected(in.readBoolean());
			this.cbStatusPackingInProgress.setSelected(in.readBoolean());
			this.cbAllStatus.setSelected(in.readBoolean());
			// Only the consumption point and proof of visit checkbox states are stored. The chosen
			// point and text must be entered again, and validateCriteria insists on them.
			this.cbConsumptionPoint.setSelected(in.readBoolean());
			this.cbConsumptionPointProofOfVisit.setSelected(in.readBoolean());

			if (!this.cbAllCreationDates.isSelected()) {
				this.dfFromCreationDate.setDate(in.readObject());
				this.dfToCreationDate.setDate(in.readObject());
			}
			if (!this.cbAllDeliveryDates.isSelected()) {
				this.dfFromDeliveryDate.setDate(in.readObject());
				this.dfToDeliveryDate.setDate(in.readObject());
			}
			if (!this.cbAllPlantDepartments.isSelected()) {
				// The stored index refers to the department list order at save time. A different
				// list for the current plant can select another department.
				this.cmbPlantDepartment.setSelectedIndex(in.readInt());
			}
			enableDisableBatchSelectionFields();
			// Needed because enableDisableBatchSelectionFields does not re-enable the status boxes
			// when "All" is unticked. Without it, they would stay disabled from the defaults set
			// in initialize.
			enableStatusComboBoxes(this.cbAllStatus.isSelected());
		} catch (IOException | ClassNotFoundException ex) {
			// A missing file or a read failure is only logged. Values already read before the
			// failure stay applied, and the enabled states are not refreshed.
			ExceptionHandler.addToLog("Problem restoring CleanroomBatchStatusControl_Selections ");
		}
	}

	/**
	 * Store selections in a file.
	 */
	private void storeSelections() {
		// Overwrites the whole file each time. The conditional writes below follow the same flags
		// and order that restoreSelections uses when reading.
		try (FileOutputStream f = new FileOutputStream(MainFrame.getPath() + "CleanroomBatchStatusControl_Selections");
				ObjectOutputStream out = new ObjectOutputStream(f)) {
			out.writeBoolean(this.cbAllBatches.isSelected());
			out.writeBoolean(this.cbAllCustomers.isSelected());
			out.writeBoolean(this.cbAllCreationDates.isSelected());
			out.writeBoolean(this.cbAllDeliveryDates.isSelected());
			out.writeBoolean(this.cbAllRoutes.isSelected());
			out.writeBoolean(this.cbAllPlantDepartments.isSelected());
			out.writeBoolean(this.cbStatusOpen.isSelected());
			out.writeBoolean(this.cbStatusClosed.isSelected());
			out.writeBoolean(this.cbStatusWashed.isSelected());
			out.writeBoolean(this.cbStatusDried.isSelected());
			out.writeBoolean(this.cbStatusFolded.isSelected());
			out.writeBoolean(this.cbStatusComplete.isSelected());
			out.writeBoolean(this.cbStatusRejected.isSelected());
			out.writeBoolean(this.cbStatusOutOfCleanroom.isSelected());
			out.writeBoolean(this.cbStatusPackingInProgress.isSelected());
			out.writeBoolean(this.cbAllStatus.isSelected());
			out.writeBoolean(this.cbConsumptionPoint.isSelected());
			out.writeBoolean(this.cbConsumptionPointProofOfVisit.isSelected());

			if (!this.cbAllCreationDates.isSelected()) {
				// Dates are written as objects only for ranges not covered by "All". Null dates
				// are possible if the fields were empty at close.
				out.writeObject(this.dfFromCreationDate.getSQLDate());
				out.writeObject(this.dfToCreationDate.getSQLDate());
			}
			if (!this.cbAllDeliveryDates.isSelected()) {
				out.writeObject(this.dfFromDeliveryDate.getSQLDate());
				out.writeObject(this.dfToDeliveryDate.getSQLDate());
			}
			if (!this.cbAllPlantDepartments.isSelected()) {
				out.writeInt(this.cmbPlantDepartment.getSelectedIndex());
			}
		} catch (IOException ie) {
			ExceptionHandler.addToLog("Problem storing CleanroomBatchStatusControl_Selections ");
		}
	}

	/**
	 * Copies the from customer into the empty to customer field.
	 */
	private void linkFromToField() {
		// Fills the to customer only if it is empty, so a to customer the user already chose is
		// kept.
		if (srfToCustomer.getPersistentObject() == null) {
			srfToCustomer.setPersistentObject(srfFromCustomer.getPersistentObject());
		}
	}

	/**
	 * Cell renderer updating the tool tip from the containers corresponding to that
	 * series.
	 */
	private final class ContainersCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Starts from the default rendering and only adds a tooltip. The label is reused for other
		 * cells, so the tooltip is set only when the value is non-null and the row holds a batch
		 * DTO.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				if (value != null) {
					// The view row is converted to a model row before the lookup, so sorting does
					// not attach another batch's containers.
					Object o = ((ABSPOTableModel) getTableModel()).getObjectAt(((JABSTable) table).convertViewRowToModelRow(row));
					if (o instanceof DTOCleanroomBatch) {
						DTOCleanroomBatch cbc = (DTOCleanroomBatch) o;
						List<String> containers = cbc.getCustomerContainerNumberList();
						// Null entries are dropped before joining. For example, container numbers
						// A, null and B give the tooltip "A,B".
						label.setToolTipText(containers.stream().filter(c -> c != null).collect(Collectors.joining(",")));
					}
				}
			}
			return comp;
		}
	}
}
