/*
 * Lists cleanroom batches in a table and lets the user filter them, act on one selected batch, and
 * send changes to the scan manager on the app server. A header panel offers two search modes,
 * chosen by a radio group: a scanned id or batch code, or ranges of batch number and creation date
 * plus treatment type, plant department and status filters. Load checks the filters, builds a
 * SelectionCriteria, remembers it and fills the table. Each change of table selection enables only
 * the toolbar actions that fit the selected batch's status and treatment type. After an action
 * changes a batch, the table is reloaded with the remembered criteria. Two integer system settings
 * decide whether the rejected-status filter, the clone button and the execute-treatment button
 * appear.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.product.TreatmentTypeComboBox;
import obvatia.forms.scan.CompleteTreatmentBatchDialog;
import obvatia.forms.scan.ExecuteTreatmentBatchJobDialog;
import obvatia.forms.scan.RegisterTreatmentScanDialog;
import obvatia.models.ors.TreatmentBatchControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSTableSorter;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TreatmentBatchControlTable extends JABSTablePanel{

	/**
	 * Reassigned by createHeaderPanel and getButtonsToolBarSpecial, which load the same bundle
	 * themselves rather than depending on this initializer.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
	
	private ABSRBBtnGroup rbSelectionType;
	private JABSButton btnViewContent;
	private JABSButton btnPrintReportPerCustomer;
	private JABSButton btnCharacteristics;
	private JABSButton btnExecuteTreatment;
	private JABSButton btnCompleteBatch;
	private JABSButton btnCloneBatch;
	
	private JABSFaddingLabel lblBatchSelectionOption;
	private JLabel lblIDOrBatchCode;
	private JIDCodeField idCodeFieldBatch;
	private JLabel lblFromBatchNumber;
	private JLabel lblToCreationDate;
	private JLabel lblFromCreationDate;
	private JLabel lblStatus;
	private JLabel lblTreatmentType;
	private JLabel lblPlantDepartment;
	
	private JABSTextField txtFromBatchNumber;
	private JABSTextField txtToBatchNumber;
	private JABSDateField dfFromCreationDate;
	private JABSDateField dfToCreationDate;
	private JABSCheckBox cbAllBatches;
	private JABSCheckBox cbAllCreationDates;
	private JABSCheckBox cbAllTreatmentTypes;
	private JABSCheckBox cbAllPlantDepartments;
	private JABSCheckBox cbStatusOpen;
	private JABSCheckBox cbStatusClosed;
	private JABSCheckBox cbStatusComplete;
	private JABSCheckBox cbStatusRejected;
	
	private TreatmentTypeComboBox cmbTreatmentType;
	private PlantDepartmentComboBox cmbPlantDepartment;
	
	private JABSButton btnLoad;	

	/**
	 * 0 or less hides the rejected-status checkbox; 1 or more shows it; exactly 2 also adds the
	 * clone button. A failed read leaves 0 on first use, which hides both.
	 */
	private int systemSettingAllowBatchRejection;
	/**
	 * Only the value 1 adds the execute-treatment button to the toolbar.
	 */
	private int systemSettingDefineBatchTreatment;
	
	/**
	 * Only one content dialog is kept at a time; it is disposed before a new one is opened.
	 */
	private TreatmentBatchControlDialog treatmentBatchControlDialog;
	private ExecuteTreatmentBatchJobDialog executeTreatmentDialog;
	
	/**
	 * Set by actionLoad and scanPerformed. Actions that change a batch reload the table with it so
	 * the current view stays the same.
	 */
	private SelectionCriteria lastUsedSelectionCriteria;
	
	public TreatmentBatchControlTable(Frame parent) {
		// After super returns, the header and toolbar components must already exist, because
		// initialize and addEventsOnComponents dereference them without null checks.
		super(true, 96, false, false, false, false);
		initializeSystemSetting();
		initialize();
		addEventsOnComponents();
	}		
	
	/**
	 * Reads both settings from the server on each call, so a later call can change which controls
	 * the next build adds. On an exception it only logs, and the fields keep their previous
	 * values.
	 */
	private void initializeSystemSetting() {
		try{
			systemSettingAllowBatchRejection = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWBATCHREJECTION");
			systemSettingDefineBatchTreatment = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEBATCHTREATMENT");
		}catch(Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "Error");
		}
	}

	/**
	 * Links each control to its handler. It must run after the header panel and both toolbar lists
	 * have created the buttons and fields it registers on.
	 */
	private void addEventsOnComponents() {
		idCodeFieldBatch.addScanListener(ev -> scanPerformed());
		btnLoad.addActionListener(ev -> actionLoad());
		cbAllBatches.addActionListener(ev -> activateBatchNumberTextFields());
		cbAllCreationDates.addActionListener(ev -> activateCreationDateFields());
		cbAllPlantDepartments.addActionListener(ev -> activatePlantDepartmentsCombo());
		cbAllTreatmentTypes.addActionListener(ev -> activateTreatmentTypeCombo());
		btnViewContent.addActionListener(ev -> viewBatchContentAction());
		btnCompleteBatch.addActionListener(ev -> closeBatchAction());
		btnCharacteristics.addActionListener(ev -> openCharacteristicsDialog());
		btnExecuteTreatment.addActionListener(ev -> openExecuteTreatmentDialog());
		btnCloneBatch.addActionListener(ev -> confirmCloneBatch());
		btnPrintReportPerCustomer.addActionListener(ev -> printBatchTreatmentContentPerCustomer());
		table.getSelectionModel().addListSelectionListener(ev -> onTableItemSelected());
		rbSelectionType.addActionListener(ev -> enableDisableSelectionChoice());
	}

	private void printBatchTreatmentContentPerCustomer() {
		// Converts the selected view row to a model row through the sorter, so the right batch is
		// used even when the table is sorted.
		int selected = ((ABSTableSorter)table.getModel()).getModelRow( table.getSelectedRow() );
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		// Each click creates its own single-thread executor so the print job runs off the calling
		// thread. shutdown lets the submitted task finish but accepts no further tasks.
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.submit(new PrintBatchTreatmentContentPerCustomer(this, cleanroomBatch));
		service.shutdown();
	}

	/**
	 * Radio button 1 is the scan mode, selected by default. In that mode only the id code field is
	 * enabled. In mode 2 each range field or combo is enabled only while its "All" checkbox is
	 * unchecked.
	 */
	private void enableDisableSelectionChoice() {
		idCodeFieldBatch.setEnabled(rbSelectionType.getRBButton(1).isSelected());
		
		txtFromBatchNumber.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllBatches.isSelected());
		txtToBatchNumber.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllBatches.isSelected());
		cbAllBatches.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		
		dfFromCreationDate.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllCreationDates.isSelected());
		dfToCreationDate.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllCreationDates.isSelected());
		cbAllCreationDates.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		
		cbStatusClosed.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		cbStatusOpen.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		cbStatusRejected.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		cbStatusComplete.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		
		cmbTreatmentType.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllTreatmentTypes.isSelected());
		cbAllTreatmentTypes.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		
		cmbPlantDepartment.setEnabled(!rbSelectionType.getRBButton(1).isSelected() && !cbAllPlantDepartments.isSelected());
		cbAllPlantDepartments.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
		
		btnLoad.setEnabled(!rbSelectionType.getRBButton(1).isSelected());
	}

	/**
	 * Asks the server whether the batch already has a clone and refuses with an error if it does.
	 * Otherwise the clone is made only after the user answers Yes.
	 */
	private void confirmCloneBatch() {
		try{
			int selected = ((ABSTableSorter)table.getModel()).getModelRow( table.getSelectedRow() );
			CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
			
			boolean hasClone = ProxyAppServer.getInstance().getScanMgr().hasClone(cleanroomBatch);
			if(hasClone){
				JOptionPane.showMessageDialog(this, res.getString("msgCloneAlreadyExists"), res.getString("titleError"),
						      										JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			int response = JOptionPane.showConfirmDialog(this, res.getString("msgDoYouWantToCloneThisBatch"),
												res.getString("titleQuestion"), JOptionPane.YES_NO_OPTION);
			if(response == JOptionPane.YES_OPTION){
				ProxyAppServer.getInstance().getScanMgr().cloneBatch(cleanroomBatch);
			}
		}catch(ServerArchipelException e){
			ExceptionHandler.handle(e);
		}		
	}

	private void openExecuteTreatmentDialog() {
		int selected = ((ABSTableSorter)table.getModel()).getModelRow( table.getSelectedRow() );
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		
		// Disposes any earlier execute dialog first, so at most one is referenced from this table.
		if(executeTreatmentDialog != null){
			executeTreatmentDialog.dispose();
			executeTreatmentDialog = null;
		}
		executeTreatmentDialog = new ExecuteTreatmentBatchJobDialog(cleanroomBatch);
		// Reloads the rows with the last Load or scan criteria so any status change made through
		// the dialog shows up.
		populate(lastUsedSelectionCriteria);
	}

	private void openCharacteristicsDialog() {
		int selected = ((ABSTableSorter)table.getModel()).getModelRow(table.getSelectedRow());
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		
		// Results are read from the dialog after its constructor returns: the registered treatment
		// scans and the characteristics document file name.
		RegisterTreatmentScanDialog dialogRegisterTreatment = new RegisterTreatmentScanDialog(getParentFrame(), null, null,
																			cleanroomBatch);
		ArrayList<TreatmentScan> registeredTreatments = dialogRegisterTreatment.getRegisteredTreatmentScans();
		try{
			// The file name is stored on the batch before the call, so the server receives it
			// together with the scans.
			cleanroomBatch.setCharacteristicsFile(dialogRegisterTreatment.getTreatmentDocumentFileName());
			// The last argument is false when the dialog reports the characteristics as already
			// stored, and true otherwise.
			if(dialogRegisterTreatment.isAlreadyStoredCharacteristics()){
				ProxyAppServer.getInstance().getScanMgr().addTreatmentScanAndCharacteristics(cleanroomBatch,
																registeredTreatments, false);
			}else{
				ProxyAppServer.getInstance().getScanMgr().addTreatmentScanAndCharacteristics(cleanroomBatch,
						registeredTreatments, true);
			}
			
		}catch(ServerArchipelException e){
			ExceptionHandler.handle(e);
		}	
	}

	private void viewBatchContentAction() {
		if(treatmentBatchControlDialog != null){
			treatmentBatchControlDialog.dispose();
		}
		int selected = ((ABSTableSorter)table.getModel()).getModelRow( table.getSelectedRow() );
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		
		treatmentBatchControlDialog = new TreatmentBatchControlDialog(cleanroomBatch);
	}

	/**
	 * Completes the selected batch. If the server finds no treatment scan for it, the user must
	 * confirm completing without characteristics. Answering No opens the characteristics dialog
	 * instead and completes nothing.
	 */
	private void closeBatchAction(){		
		int selected = ((ABSTableSorter)table.getModel()).getModelRow( table.getSelectedRow() );
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		
		try{
			TreatmentScan ts = ProxyAppServer.getInstance().getScanMgr().findTreatmentScanForCleanroomBatch(cleanroomBatch);
			if(ts == null){
				int resp = JOptionPane.showConfirmDialog(this, res.getString("msgAreYouSureNoCharacteristics"), 
						res.getString("titleQuestion"), JOptionPane.YES_NO_OPTION);
				if(resp == JOptionPane.YES_OPTION){
					new CompleteTreatmentBatchDialog(null, cleanroomBatch);
					populate(lastUsedSelectionCriteria);
				}else{
					openCharacteristicsDialog();
				}
			}else{
				// A treatment scan exists, so completion goes ahead without asking, followed by a
				// reload with the last criteria.
				new CompleteTreatmentBatchDialog(null, cleanroomBatch);
				populate(lastUsedSelectionCriteria);
			}
		}catch(ServerArchipelException e){
			ExceptionHandler.handle(e);
		}
	}	

	// batch status: 0 open, 1 closed, 2 complete, 3 rejected
	private void onTableItemSelected() {
		// JTable.getSelectedRow gives the first selected row, so when several rows are selected
		// the checks below use that row's batch.
		int selected = ((ABSTableSorter)table.getModel()).getModelRow(table.getSelectedRow());
		CleanroomBatch cleanroomBatch = (CleanroomBatch) tableModel.getObjectAt(selected);
		
		// Example: one selected batch with status 1 and a treatment type whose characteristics
		// template is set enables Complete and Characteristics and disables Execute. With status 1
		// and no treatment type, only Execute, View and Print are enabled.
		btnCompleteBatch.setEnabled(table.getSelectedRowCount() == 1 && cleanroomBatch != null &&
									cleanroomBatch.getBatchStatus() == 1 && cleanroomBatch.getTreatmentType() != null);
		
		btnViewContent.setEnabled(table.getSelectedRowCount() == 1);
		btnPrintReportPerCustomer.setEnabled(table.getSelectedRowCount() == 1);
		// Among the four status codes, only 1 (closed) passes these tests. This check does not
		// look at how many rows are selected.
		btnExecuteTreatment.setEnabled(cleanroomBatch != null && cleanroomBatch.getTreatmentType() == null
						&& cleanroomBatch.getBatchStatus() != 3
						&& cleanroomBatch.getBatchStatus() != 2
						&& cleanroomBatch.getBatchStatus() != 0);		

		btnCharacteristics.setEnabled(table.getSelectedRowCount() == 1 && cleanroomBatch != null && 
				cleanroomBatch.getBatchStatus() != 0 &&
				cleanroomBatch.getTreatmentType() != null && 
				cleanroomBatch.getTreatmentType().getCharacteristicsTemplate() != null);
		
		// Clone applies only to a single rejected batch (status 3).
		btnCloneBatch.setEnabled(table.getSelectedRowCount() == 1 && cleanroomBatch.getBatchStatus() == 3);
	}

	/**
	 * Checking "All" disables and clears both dates. Unchecking enables them again but leaves them
	 * empty.
	 */
	private void activateCreationDateFields() {
		dfFromCreationDate.setEnabled(!cbAllCreationDates.isSelected());
		dfToCreationDate.setEnabled(!cbAllCreationDates.isSelected());
		if(cbAllCreationDates.isSelected()){
			dfFromCreationDate.setDate(null);
			dfToCreationDate.setDate(null);
		}
	}

	/**
	 * Same pattern as the date fields. The cleared texts are also ignored by validation and
	 * criteria building while "All" is checked.
	 */
	private void activateBatchNumberTextFields() {
		txtFromBatchNumber.setEnabled(!cbAllBatches.isSelected());
		txtToBatchNumber.setEnabled(!cbAllBatches.isSelected());
		if(cbAllBatches.isSelected()){
			txtFromBatchNumber.setText(null);
			txtToBatchNumber.setText(null);
		}
	}

	private void activatePlantDepartmentsCombo() {
		cmbPlantDepartment.setEnabled(!cbAllPlantDepartments.isSelected());
		if(cbAllPlantDepartments.isSelected()){
			cmbPlantDepartment.setSelectedNullItem();
		}
	}
	
	private void activateTreatmentTypeCombo() {
		cmbTreatmentType.setEnabled(!cbAllTreatmentTypes.isSelected());
		if(cbAllTreatmentTypes.isSelected()){
			cmbTreatmentType.setSelectedNullItem();
		}
	}
	
	/**
	 * Defaults are every "All" box checked and only the Open status checked.
	 * enableDisableSelectionChoice then sets the enabled state for the default scan mode, which
	 * disables all range filters.
	 */
	private void initialize() {
		table.setRowSelectionAllowed(true);
		// Several rows may be selected, but most actions are enabled only when exactly one row is
		// selected.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		cbAllBatches.setSelected(true);
		cbAllCreationDates.setSelected(true);
		cbAllTreatmentTypes.setSelected(true);
		cbAllPlantDepartments.setSelected(true);
		cbStatusOpen.setSelected(true);
		
		enableDisableSelectionChoice();
	}
	
	/**
	 * Returns null because this table has no data entry dialog.
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
	
	@Override
	protected void createHeaderPanel() {		
		// Loads the bundle and settings here, not from the field initializer or the constructor,
		// so the layout has what it needs whenever this runs.
		res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		initializeSystemSetting();
	
		// Grid row counter: 1 radio buttons, 2 id code, 3 batch number range, 4 creation date
		// range, 5 status, 6 treatment type with Load, 7 plant department.
		int row = 1;
		final ABSGridBagPanel containerPanel = new ABSGridBagPanel();
		headerPanel = new JPanel(new BorderLayout());
		
		/* titolo */
		lblBatchSelectionOption = new JABSFaddingLabel();
		lblBatchSelectionOption.setText(res.getString("lblBatchSelectionOptions"));
		headerPanel.add(lblBatchSelectionOption, BorderLayout.NORTH);
		
		/* radiobutton batch selection o barcode */
		rbSelectionType = new SelectionTypeRBBtnGroup(this).createABSRBBtnGroup();
		// Starts in scan mode, which matches the enabled states that initialize applies.
		rbSelectionType.setSelectedValue(1);
		containerPanel.addComponent(rbSelectionType.getRBButton(1), row, 2, 1, 1);
		containerPanel.addComponent(rbSelectionType.getRBButton(2), row++, 4, 1, 1);
		/* idCode */
		lblIDOrBatchCode = new JLabel(res.getString("lblIDOrBatchCode"));
		idCodeFieldBatch = new JIDCodeFieldSingleRead(false);
		idCodeFieldBatch.setUniqueIdConfigurations(null, null);
		Font font = lblIDOrBatchCode.getFont();
		Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		lblIDOrBatchCode.setFont(boldFont);
		containerPanel.addComponent(lblIDOrBatchCode, row, 1, 1, 1);
		containerPanel.addComponent(idCodeFieldBatch, row++, 2, 6, 1);
		
		/* Batch Number */
		lblFromBatchNumber = new JLabel(res.getString("lblFromBatchNumber"));
		txtFromBatchNumber = new JABSTextField();
		txtFromBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtToBatchNumber = new JABSTextField();
		txtToBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// This label is the "to" between the batch number fields. The same field is reassigned to
		// the date range "to" label below, but both components stay in the panel.
		lblToCreationDate = new JLabel(res.getString("lblTo"));
		cbAllBatches = new JABSCheckBox(res.getString("lblAll"));
		
		containerPanel.addComponent(lblFromBatchNumber, row, 1, 1, 1);
		containerPanel.addComponent(txtFromBatchNumber, row, 2, 1, 1);
		containerPanel.addComponent(lblToCreationDate, row, 3);
		containerPanel.addComponent(txtToBatchNumber, row, 4, 1, 1);
		containerPanel.addComponent(cbAllBatches, row++, 5, 1, 1);
		
		/* Creation Date */
		lblFromCreationDate = new JLabel(res.getString("lblFromCreationDate"));
		dfFromCreationDate = new JABSDateField();
		lblToCreationDate = new JLabel(res.getString("lblTo"));
		dfToCreationDate = new JABSDateField();
		cbAllCreationDates = new JABSCheckBox(res.getString("lblAll"));
		dfFromCreationDate.setDate(null);
		dfToCreationDate.setDate(null);
		
		containerPanel.addComponent(lblFromCreationDate, row, 1);
		containerPanel.addComponent(dfFromCreationDate, row, 2);
		containerPanel.addComponent(lblToCreationDate, row, 3);
		containerPanel.addComponent(dfToCreationDate, row, 4);
		containerPanel.addComponent(cbAllCreationDates, row++, 5);	
		
		/* Status */
		lblStatus = new JLabel(res.getString("lblStatus"));
		cbStatusOpen = new JABSCheckBox(res.getString("lblOpen"));
		cbStatusClosed = new JABSCheckBox(res.getString("lblClosed"));
		cbStatusComplete = new JABSCheckBox(res.getString("lblComplete"));
		cbStatusRejected = new JABSCheckBox(res.getString("lblRejected"));
		
		containerPanel.addComponent(lblStatus, row, 1);
		containerPanel.addComponent(cbStatusOpen, row, 2);
		containerPanel.addComponent(cbStatusClosed, row, 4);
		containerPanel.addComponent(cbStatusComplete, row, 5);
		
		// When rejection is not allowed, the checkbox is never added, but the row counter still
		// advances so the rows below keep their positions.
		if(systemSettingAllowBatchRejection >= 1){
			containerPanel.addComponent(cbStatusRejected, row++, 8);
		}else{
			row++;
		}
		
		/* Treatment type */
		lblTreatmentType = new JLabel(res.getString("lblTreatmentType"));
		cmbTreatmentType = TreatmentTypeComboBox.createComboBox();
		cmbTreatmentType.refreshAllActive();
		cmbTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbAllTreatmentTypes = new JABSCheckBox(res.getString("lblAll"));
		btnLoad = new JABSButton(res.getString("btnLoad"));
		btnLoad.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
		
		containerPanel.addComponent(lblTreatmentType, row, 1);
		containerPanel.addFilledComponent(cmbTreatmentType, row, 2, 3, 1, 2);
		containerPanel.addComponent(cbAllTreatmentTypes, row, 5, 1, 1);
		// Load spans two columns and two rows, so it sits beside both the treatment type row and
		// the plant department row.
		containerPanel.addComponent(btnLoad, row++, 6, 2, 2);
		
		/* Plant Department */
		lblPlantDepartment = new JLabel(res.getString("lblPlantDepartment"));
		cmbPlantDepartment = PlantDepartmentComboBox.createComboBox();
		// The department list is limited to the plant of the current business unit.
		cmbPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		cmbPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbAllPlantDepartments = new JABSCheckBox(res.getString("lblAll"));
		containerPanel.addComponent(lblPlantDepartment, row, 1);
		containerPanel.addFilledComponent(cmbPlantDepartment, row, 2, 3, 1, 2);
		containerPanel.addComponent(cbAllPlantDepartments, row++, 5, 1, 1);
		
		headerPanel.add(containerPanel, BorderLayout.WEST);	
	}
	
	protected IABSTableModel initTableModel() {
		return new TreatmentBatchControlTableModel();
	}
	
	/**
	 * Fetches from the scan manager only the batches that match the given criteria.
	 */
	public Collection<CleanroomBatch> getCollection(SelectionCriteria selCriteria) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllCleanroomBatches(selCriteria);
	}
	
	/**
	 * Batches are not deleted from this table.
	 */
	public void deleteRecord(long id) throws Exception {
		// nothing to do
	}

	/**
	 * Buttons start disabled, and onTableItemSelected enables them later. Toolbar order: View,
	 * Print, optionally Execute (setting value 1), Characteristics, Complete.
	 */
	protected ArrayList<JABSButton> getButtonsToolBarSpecial() {
		res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		final ArrayList<JABSButton> listToolBar = new ArrayList<JABSButton>();
		
		initializeSystemSetting();
		btnViewContent = new JABSButton(true);
		btnViewContent.setText(res.getString("btnViewContent"));
		btnViewContent.setEnabled(false);
		btnViewContent.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/dashboard.gif"));	
		
		btnPrintReportPerCustomer = new JABSButton(true);
		btnPrintReportPerCustomer.setText(res.getString("btnPrintReportPerCustomer"));
		btnPrintReportPerCustomer.setEnabled(false);
		btnPrintReportPerCustomer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printreport.gif"));	
		
		btnCharacteristics = new JABSButton(true);
		btnCharacteristics.setText(res.getString("btnCharacteristics"));
		btnCharacteristics.setEnabled(false);
		btnCharacteristics.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/missingprices.gif"));	
		
		btnExecuteTreatment = new JABSButton(true);
		btnExecuteTreatment.setText(res.getString("btnExecuteTreatment"));
		btnExecuteTreatment.setEnabled(false);
		btnExecuteTreatment.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));	
		
		btnCompleteBatch = new JABSButton(true);
		btnCompleteBatch.setText(res.getString("btnCompleteBatch"));
		btnCompleteBatch.setEnabled(false);
		btnCompleteBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Yes.gif"));	
		
		listToolBar.add(btnViewContent);
		listToolBar.add(btnPrintReportPerCustomer);
		
		if(systemSettingDefineBatchTreatment == 1){
			listToolBar.add(btnExecuteTreatment);
		}		
		
		listToolBar.add(btnCharacteristics);
		listToolBar.add(btnCompleteBatch);
		
		return listToolBar;
	}	
	
	@Override
	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		// The clone button is always created, so listeners can register on it, but it is added to
		// the toolbar only when the rejection setting is exactly 2.
		final ArrayList<JABSButton> list = super.getButtonsToolBarOthers();
		
		initializeSystemSetting();
		btnCloneBatch = new JABSButton(true);
		
		if(systemSettingAllowBatchRejection == 2){
			btnCloneBatch.setText(res.getString("btnCloneBatch"));
			btnCloneBatch.setEnabled(false);
			btnCloneBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Copy.gif"));	
			
			list.add(btnCloneBatch);
		}
		
		return list;
	}
	
	/**
	 * Six columns, each 100 pixels wide, mapped in order to model columns 0 to 5.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 100));
		tcm.addColumn(new TableColumn(5, 100));
		
		return tcm;
	}
	
	@Override
	public boolean actionsBeforeRefresh(){
		//prevent automatic refresh
		return false;
	}
	
	/**
	 * Validation must run first, because building the criteria dereferences the selected treatment
	 * type and department, which validation guarantees are not null.
	 */
	private void actionLoad(){
		if(validateCriteria()){
			SelectionCriteria sc = prepareSelectionCriteriaForCleanroomBatchSelection();
			lastUsedSelectionCriteria = sc;
			populate(sc);
		}
	}
	
	/**
	 * Uses the scanned text as the only condition, with no emptiness check, and discards every
	 * range and status filter.
	 */
	private void scanPerformed(){
		String idCodeOrBatchCode = idCodeFieldBatch.getText();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("idcode", 16, idCodeOrBatchCode, 10);
		lastUsedSelectionCriteria = sc;
		populate(sc);
	}	
	
	/**
	 * Checks the enabled filters in order and stops at the first failure, shows its message and
	 * returns false. Example: from "20" and to "10" gives 20 > 10 and the range error. "abc" or an
	 * empty field makes parseLong throw, which shows the correct-numbers message.
	 */
	private boolean validateCriteria(){
		if(!cbAllBatches.isSelected()){
			String fromBatchNumber = txtFromBatchNumber.getText();
			String toBatchNumber = txtToBatchNumber.getText();
			try{
				long fromBN = Long.parseLong(fromBatchNumber);
				long toBN = Long.parseLong(toBatchNumber);
				
				if(fromBN > toBN){
					JOptionPane.showMessageDialog(null, res.getString("msgFromToBatchNumber"),
										res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}catch(NumberFormatException e){
				JOptionPane.showMessageDialog(null, res.getString("msgCorrectBatchNumbers"), 
										res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}			
		}
		
		if(!cbAllCreationDates.isSelected()){
			Date fromCreationDate = dfFromCreationDate.getSQLDate();
			Date toCreationDate = dfToCreationDate.getSQLDate();
			
			// Both dates are required once "All" is unchecked. Equal dates pass, since only a
			// positive comparison is rejected.
			if(fromCreationDate == null || toCreationDate == null){
				JOptionPane.showMessageDialog(null, res.getString("msgPleaseFillCreationDateInterval"),
						res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if(ABSUtil.compareSQLDates(fromCreationDate, toCreationDate) > 0){
				JOptionPane.showMessageDialog(null, res.getString("msgFromDateMustBeLowerThanToDate"),
										res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
	
		if(!cbAllTreatmentTypes.isSelected()){
			TreatmentType tt = (TreatmentType) cmbTreatmentType.getSelectedItem();
			if(tt == null){
				JOptionPane.showMessageDialog(null, res.getString("msgSelectTreatmentType"),
										res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		if(!cbAllPlantDepartments.isSelected()){
			PlantDepartment pd = (PlantDepartment) cmbPlantDepartment.getSelectedItem();
			if(pd == null){
				JOptionPane.showMessageDialog(null, res.getString("msgSelectPlantDepartment"),
										res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// At least one status must be checked, otherwise the status part of the criteria would be
		// empty.
		if(!cbStatusOpen.isSelected() && !cbStatusClosed.isSelected() && !cbStatusRejected.isSelected() && !cbStatusComplete.isSelected()){
			JOptionPane.showMessageDialog(null, res.getString("msgSelectAtLeastOneStatus"),
									res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	//metodo che costruisce i criteri di ricerca per i campi di search
	private SelectionCriteria prepareSelectionCriteriaForCleanroomBatchSelection() {
		SelectionCriteria sc = new SelectionCriteria();	
		
		if(!cbAllBatches.isSelected()){
			String fromBatchNumber = txtFromBatchNumber.getText();
			String toBatchNumber = txtToBatchNumber.getText();
			// Batch numbers are passed as the raw field text. Validation has already confirmed
			// they parse as longs and are in ascending order.
			sc.addCondition("cleanroombatchnumber", 4, fromBatchNumber, 9);
			sc.addCondition("cleanroombatchnumber", 5, toBatchNumber, 9);
		}
		
		if(!cbAllCreationDates.isSelected()){
			Date fromCreationDate = dfFromCreationDate.getSQLDate();
			Date toCreationDate = dfToCreationDate.getSQLDate();
			
			sc.addCondition("CREATIONDATE", 4, fromCreationDate, 9);
			sc.addCondition("CREATIONDATE", 5, toCreationDate, 9);
		}
				
		if(!cbAllTreatmentTypes.isSelected()){
			TreatmentType tt = (TreatmentType) cmbTreatmentType.getSelectedItem();
			sc.addCondition("TREATMENTTYPE", 1, Long.valueOf(tt.getID()), 9);
		}
		
		if(!cbAllPlantDepartments.isSelected()){
			PlantDepartment pd = (PlantDepartment) cmbPlantDepartment.getSelectedItem();
			sc.addCondition("plantDepartment", 1, Long.valueOf(pd.getID()), 9);
		}
		
		// One status condition is added for each checked box, using the codes 0 to 3 noted above.
		// For example, Open and Complete checked add two conditions, with values 0 and 2.
		if(cbStatusOpen.isSelected()){
			sc.addCondition("status", 1, Integer.valueOf(0), 10);
		}
		if(cbStatusClosed.isSelected()){
			sc.addCondition("status", 1, Integer.valueOf(1), 10);
		}
		if(cbStatusComplete.isSelected()){
			sc.addCondition("status", 1, Integer.valueOf(2), 10);
		}
		if(cbStatusRejected.isSelected()){
			sc.addCondition("status", 1, Integer.valueOf(3), 10);
		}
			
		return sc;
	}
}
