/*
 * Shows the contents of one cleanroom batch in a table. Above the table, read-only fields show the
 * batch's number, dates, treatment type, status and remark. createHeaderPanel builds the header
 * fields and getButtonsToolBarSpecial builds the Flags button. initialize then fills the fields
 * from the batch, and populateTable loads that batch's rows through getCollection. Selecting rows
 * enables the Flags button, which opens a flag dialog for each selected row's item and then
 * reloads the table with the criteria getCollection last received.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.ors.TreatmentBatchControlDetailsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JFlagPane;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TreatmentBatchControlDetailsTable extends JABSTablePanel {

	/**
	 * Also reloaded in createHeaderPanel and getButtonsToolBarSpecial, so those methods have a
	 * bundle even if they run before this initializer does.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");

	/**
	 * Batch whose contents are listed; when null the header fields are left untouched and no rows
	 * are loaded.
	 */
	private CleanroomBatch cleanroomBatch;

	private JLabel lblBatchNumber;
	private JLabel lblTreatmentType;
	private JLabel lblRemark;
	private JLabel lblCreationDateTime;
	private JLabel lblStatus;
	private JLabel lblClosureDateTime;

	private JABSRedisplayField txtBatchNumber;
	private JABSRedisplayField txtTreatmentType;
	private JABSRedisplayField txtRemark;
	private JABSRedisplayField txtStatus;
	private JABSDateField dfCreationDateTime;
	private JABSDateField dfClosureDateTime;

	private JABSButton btnFlags;
	
	/**
	 * Most recent flag dialog; openFlagSelection disposes it before building a new one, so at most
	 * one from this table stays alive.
	 */
	private JFlagPane flagSelectionPane;
	
	/**
	 * Criteria last passed to getCollection, reused to reload the table after flags are edited.
	 */
	private SelectionCriteria lastSelectionCriteria;
	
	

	public TreatmentBatchControlDetailsTable(CleanroomBatch cleanroomBatch) {
		super(true, 96, false, false, false, false);


		setTitle(null);
		this.cleanroomBatch = cleanroomBatch;
		// initialize writes into the header fields, which are only assigned in createHeaderPanel,
		// so the header must already be built here; populateTable then loads the rows.
		initialize();
		addEventsOnComponents();
		populateTable();

	}

	/**
	 * Adds events to components of this class
	 */
	private void addEventsOnComponents() {
		// Every selection change, including clearing the selection, re-evaluates whether the Flags
		// button can be used.
		table.getSelectionModel().addListSelectionListener((ev) -> onTableItemSelected());
	}


	/**
	 * Is called when a object in the table is selected
	 */
	private void onTableItemSelected() {
		// The helper returns an empty list rather than null when nothing is selected, so the
		// button is enabled exactly when one or more rows are selected.
		List<CleanroomBatchContent> selectedBatches = getSelectedCleanroomBatchContents();

		if (selectedBatches == null || selectedBatches.isEmpty()) {
			btnFlags.setEnabled(false);
		}
		else {
			btnFlags.setEnabled(true);
		}
	}
	
	
	private void initialize() {
		table.setRowSelectionAllowed(true);
		// Several rows may be selected at once; openFlagSelection handles each of them in turn.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		if (this.cleanroomBatch != null) {

			txtBatchNumber.setText(String.valueOf(this.cleanroomBatch.getCleanRoomBatchNumber()));
			// Copies the creation timestamp's millisecond value into a java.sql.Date for the date
			// field.
			dfCreationDateTime.setDate(new Date(this.cleanroomBatch.getCreationDate().getTime()));

			txtTreatmentType.setText(this.cleanroomBatch.getTreatmentTypeDescription(ABSSettings.getCurrentLanguage()));


			// A batch without a closing date gets an empty closure field instead of a leftover
			// value.
			if (this.cleanroomBatch.getClosingDate() != null) {
				dfClosureDateTime.setDate(new Date(this.cleanroomBatch.getClosingDate().getTime()));
			}
			else {
				dfClosureDateTime.setDate(null);
			}

			txtStatus.setText(CleanroomBatch.getStatusDescription(this.cleanroomBatch.getBatchStatus()));
			txtRemark.setText(this.cleanroomBatch.getRemark());
		}
	}

	@Override
	protected TableColumnModel initTableColumnModel() {
		// Six columns with model indexes 0 to 5, each starting 100 pixels wide.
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
	protected void createHeaderPanel() {
		// Loaded again here because this may run from the superclass constructor, before the res
		// field initializer has executed.
		res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		// Three grid rows of label/field pairs in grid columns 1 to 4; row++ on the last component
		// of each row moves the next pair down, so row goes 1, 2, 3.
		int row = 1;
		ABSGridBagPanel containerPanel = new ABSGridBagPanel();
		headerPanel = new JPanel(new BorderLayout());

		lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));
		txtBatchNumber = new JABSRedisplayField();
		txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCreationDateTime = new JLabel(res.getString("lblCreationDateTime"));
		dfCreationDateTime = new JABSDateField();
		// The date fields are disabled so they only display the batch dates.
		dfCreationDateTime.setEnabled(false);

		containerPanel.addComponent(lblBatchNumber, row, 1, 1, 1);
		containerPanel.addComponent(txtBatchNumber, row, 2, 1, 1);
		containerPanel.addComponent(lblCreationDateTime, row, 3, 1, 1);
		containerPanel.addComponent(dfCreationDateTime, row++, 4, 1, 1);


		lblTreatmentType = new JLabel(res.getString("lblTreatmentType"));
		txtTreatmentType = new JABSRedisplayField();
		txtTreatmentType.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblStatus = new JLabel(res.getString("lblStatus"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		containerPanel.addComponent(lblTreatmentType, row, 1, 1, 1);
		containerPanel.addComponent(txtTreatmentType, row, 2, 1, 1);
		containerPanel.addComponent(lblStatus, row, 3, 1, 1);
		containerPanel.addComponent(txtStatus, row++, 4, 1, 1);

		lblRemark = new JLabel(res.getString("lblRemark"));
		txtRemark = new JABSRedisplayField();
		txtRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblClosureDateTime = new JLabel(res.getString("lblClosureDateTime"));
		dfClosureDateTime = new JABSDateField();
		dfClosureDateTime.setEnabled(false);

		containerPanel.addComponent(lblRemark, row, 1, 1, 1);
		containerPanel.addComponent(txtRemark, row, 2, 1, 1);
		containerPanel.addComponent(lblClosureDateTime, row, 3, 1, 1);
		containerPanel.addComponent(dfClosureDateTime, row++, 4, 1, 1);

		headerPanel.add(containerPanel, BorderLayout.WEST);
	}

	protected ArrayList<JABSButton> getButtonsToolBarSpecial() {
		// Loaded again for the same reason as in createHeaderPanel: this may run before the field
		// initializer.
		res = ABSResourceBundle.getBundle("TreatmentBatchControl_Res");
		ArrayList<JABSButton> listToolBar = new ArrayList<JABSButton>();

		btnFlags = new JABSButton(true);
		btnFlags.setText(res.getString("btnFlags"));
		btnFlags.addActionListener((ev) -> openFlagSelection());
		btnFlags.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/flag.gif"));
		// Starts disabled; onTableItemSelected enables it once at least one row is selected.
		btnFlags.setEnabled(false);
		listToolBar.add(btnFlags);


		return listToolBar;
	}
	
	/**
	 * Opens flagSelectionPane to select flags for the selected rows
	 */
	private void openFlagSelection() {

		// Disposes any dialog left from an earlier call so a fresh one is built with the current
		// flag list.
		if (flagSelectionPane != null) {
			flagSelectionPane.dispose();
			flagSelectionPane = null;
		}

		ArrayList<?> flagList = null;

		try {
			// If this or a later step raises ServerArchipelException, ExceptionHandler handles it
			// and the table is not reloaded.
			flagList = ProxyAppServer.getInstance().getGarmentMgr().getAllSelectableFlagsForDialog((short) 1, "TreatmentBatchControl", true, false);

			flagSelectionPane = new FlagSelectionPane((Frame)null, (ArrayList) flagList, false);
			flagSelectionPane.setFreeTextLabel(res.getString("lblRemark"));
			flagSelectionPane.setTitle(res.getString("titleFlags"));
			ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
			flagSelectionPane.setIconImage(iconlogo.getImage());
			flagSelectionPane.setLocationRelativeTo(this);
			// The dialog is shown for the garment of each selected row in turn, with its flags.
			for (CleanroomBatchContent content : getSelectedCleanroomBatchContents()) {
				flagSelectionPane.showSelectFlags(content.getUniqueItem().getID());
			}
			
			// Reloads with the criteria last given to getCollection so flag changes show while the
			// same filter stays applied; this runs even when the loop saw no rows.
			populate(lastSelectionCriteria);
			
			
			
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
	}

	
	/**
	 * Returns a list of the selected batch contents
	 * @return list of selected items or empty list if none selected
	 */
	private List<CleanroomBatchContent> getSelectedCleanroomBatchContents() {
		List<CleanroomBatchContent> list = new ArrayList<>();

		int[] selection = table.getSelectedRows();
		// Overwrites each view index with its model index in place; e.g. after sorting, view row 0
		// may be model row 3, and model row 3's object is the one added.
		for (int i = 0; i < selection.length; i++) {
			// translate from GUI row order to table model row order
			selection[i] = table.convertRowIndexToModel(selection[i]);
			CleanroomBatchContent cleanroomBatch = (CleanroomBatchContent)tableModel.getObjectAt(selection[i]);
			list.add(cleanroomBatch);
		}

		return list;
	}
	
	private void populateTable() {

		// Rows are loaded only for a saved batch, one with a positive ID.
		if (cleanroomBatch != null && cleanroomBatch.getID() > 0) {
			SelectionCriteria conditions = new SelectionCriteria();

			conditions.addCondition("CLEANROOMBATCH", 1, this.cleanroomBatch.getID(), 9);

			// The CHARGENUMBER condition is added only while model column 11 is set to show.
			if (getTableModel().isColumnSuposeToShow(11)) {
				conditions.addCondition("CHARGENUMBER", 1, 1, 9);

			}

			populate(conditions);
		}

	}


	@Override
	protected void configureTable() {
		table.setCellRenderer(7, new FlagsCellRenderer());
	}

	@Override
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}

	@Override
	protected IABSTableModel initTableModel() {
		return (new TreatmentBatchControlDetailsTableModel());
	}

	@Override
	public Collection<CleanroomBatchContent> getCollection(SelectionCriteria conditions) throws Exception {
		// Kept so openFlagSelection can repeat the same query after flags change.
		lastSelectionCriteria = conditions;
		
		return ProxyAppServer.getInstance().getScanMgr().getCleanroomBatchContents(conditions);
	}

	@Override
	public void deleteRecord(long id) throws Exception {
	}

}
