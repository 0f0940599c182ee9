/*
 * Edits the container rows of a delivery note or correction ticket inside its parent presentation
 * object and never writes to the database itself. Rows live in the table model and carry a DB
 * flag: 'I' when added here, 'U' when edited. Every change marks the parent as changed and
 * recalculates the net weight total in the footer. Rows arrive through populate, the edit dialog,
 * the empty-container scan loop or the correction wizard. The last three all go through
 * addContainer, which numbers the rows.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The containers of a delivery note (or correction ticket): container, container type, weighing
 * category and, when weights are recorded, the gross, tare and net weight; the total net weight
 * shows below. The rows are the note's own list, saved with the note. Empty containers can be
 * scanned onto the note, and a correction ticket takes over the containers of the corrected note
 * with their weights reversed.
 */
public class PackingNoteContainerTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");

	private JABSPresentationObject parent;
	/**
	 * Whether the scan-empty-container button is shown and may be enabled.
	 */
	private boolean containerRecording;
	/**
	 * Whether the total is shown and the weight fields of the edit dialog can be typed in.
	 */
	private boolean recordWeight;
	/**
	 * Decimals used by the weight renderers, by the total and by each added or edited row; 2 until
	 * setNoDecimals is called.
	 */
	private int noDecimals = 2;
	/**
	 * True while the scan loop runs; scanEnd clears it, and the loop stops at its next check.
	 */
	private boolean scanning;

	private JABSButton btnScanEmptyContainer;
	public JABSButton btnCorrectionWizard;
	private JLabel lblTotalWeight;

	public PackingNoteContainerTable(JABSPresentationObject parent, boolean containerRecording, boolean recordWeight) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("CorrectionTicket_Res");
		}
		this.parent = parent;
		this.containerRecording = containerRecording;
		this.recordWeight = recordWeight;
		// The parent must also be a JABSPresentationObjectGeneric, or this cast throws
		// ClassCastException.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
		// The button fields have no initializers, so buttons assigned by getButtonsToolBarOthers
		// during the super constructor survive. The constructor relies on them already existing
		// here.
		btnScanEmptyContainer.setVisible(containerRecording);
		btnCorrectionWizard.setVisible(parent instanceof JCorrectionTicket);
		// The wizard is hidden unless the parent is a JCorrectionTicket, and even then it starts
		// disabled.
		btnCorrectionWizard.setEnabled(false);
		createFooterPanel();
	}

	protected ArrayList<JABSButton> getButtonsToolBarOthers() {
		// res can still be null here, because field initializers run only after the super
		// constructor returns. If this method is called during that constructor, the bundle is
		// loaded on the spot.
		if (res == null) {
			res = ABSResourceBundle.getBundle("CorrectionTicket_Res");
		}
		btnScanEmptyContainer = new JABSButton(true);
		btnScanEmptyContainer.setText(res.getString("btnScanEmptyContainer"));
		btnScanEmptyContainer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
		btnScanEmptyContainer.addActionListener(e -> actionScanEmptyContainer());
		btnCorrectionWizard = new JABSButton(true);
		btnCorrectionWizard.setText(res.getString("btnCorrectionWizard_Text"));
		btnCorrectionWizard.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/AddWizard.gif"));
		btnCorrectionWizard.addActionListener(e -> actionCorrectionWizard());
		// The two extra buttons are placed after the base class's own buttons.
		ArrayList<JABSButton> buttons = super.getButtonsToolBarOthers();
		buttons.add(btnScanEmptyContainer);
		buttons.add(btnCorrectionWizard);
		return buttons;
	}

	/** The total net weight of the containers below the table. */
	protected void createFooterPanel() {
		lblTotalWeight = new JLabel();
		JPanel footer = new JPanel(new BorderLayout());
		footer.add(lblTotalWeight, BorderLayout.EAST);
		add(footer, BorderLayout.SOUTH);
		// The footer is always added, but the label shows only when weights are recorded.
		lblTotalWeight.setVisible(recordWeight);
	}

	private void showTotalWeight() {
		// Does nothing until createFooterPanel has made the label.
		if (lblTotalWeight == null) {
			return;
		}
		double total = 0;
		for (Object o : getTableModel().getDataArray()) {
			PackingNoteContainer pnc = (PackingNoteContainer) o;
			// Rows flagged 'D' stay in the list but are left out of the total. For example, rows
			// with gross/tare 12.5/2.0 and 8.0/1.5 give 17.0, formatted in the default locale with
			// noDecimals decimals, such as 17.00 for two.
			if (pnc.getDbFlag() != 'D') {
				total += pnc.getGrossWeight() - pnc.getTareWeight();
			}
		}
		lblTotalWeight.setText(res.getString("lblTotalWeight") + " " + String.format("%." + noDecimals + "f", total));
	}

	/** Shows the containers of the note. */
	public void populate(ArrayList rows) {
		// A null list becomes an empty one; any other list is used directly, not copied.
		getTableModel().setDataArray(rows == null ? new ArrayList() : rows);
		displayCounter();
		refreshButtons();
		showTotalWeight();
	}

	protected void actionsAfterDelete() {
		// Recalculates the total after a row is deleted.
		showTotalWeight();
	}

	/** Number of decimals the weights show with. */
	public void setNoDecimals(int noDecimals) {
		this.noDecimals = noDecimals;
		// The renderers and the total are redone so the grid and footer show the new decimals at
		// once. Rows already in the list keep their own weight decimals until they are edited.
		configureTable();
		showTotalWeight();
	}

	protected void configureTable() {
		// Columns 3 to 5 are the gross, tare and net weight.
		table.setCellRenderer(3, new AmountCellRenderer(noDecimals, false));
		table.setCellRenderer(4, new AmountCellRenderer(noDecimals, false));
		table.setCellRenderer(5, new AmountCellRenderer(noDecimals, false));
	}

	/** Disables every button that changes the containers. */
	public void disableToolbarButtons() {
		// This is the same call enableDisableButton makes with enable set to false; the two extra
		// buttons are switched off here as well.
		adjustToolbarButtons(true);
		btnScanEmptyContainer.setEnabled(false);
		btnCorrectionWizard.setEnabled(false);
	}

	public void enableScanEmptyContainer(boolean enable) {
		// Scanning is allowed only when asked for, when containers are recorded and at access
		// level 0.
		btnScanEmptyContainer.setEnabled(enable && containerRecording && getAccessLevel() == 0);
	}

	public void enableDisableAddButton(boolean enable) {
		// Adding rows also requires access level 0.
		setEnabledAddButton(enable && getAccessLevel() == 0);
	}

	/** Enables (or not) the buttons of the table as the selection and access level allow. */
	public void enableDisableButton(boolean enable) {
		adjustToolbarButtons(!enable);
		enableScanEmptyContainer(enable);
	}

	public boolean isEnabledAddButton() {
		// Returns false while the base add button does not exist yet.
		return btnAdd != null && btnAdd.isEnabled();
	}

	/** Ends a scan of empty containers that is going on. */
	public void scanEnd() {
		scanning = false;
		btnScanEmptyContainer.setText(res.getString("btnScanEmptyContainer"));
	}

	/** Asks for the code of an empty container (again, until no code is given) and adds it to the note. */
	private void actionScanEmptyContainer() {
		// The loop keeps asking for codes until the prompt is cancelled or left empty, an
		// exception occurs, or scanning is cleared. An unknown code shows an error and asks again.
		scanning = true;
		btnScanEmptyContainer.setText(res.getString("btnScanEmptyContainerRunning"));
		while (scanning) {
			String idCode = JOptionPane.showInputDialog(this, res.getString("msgScanContainer"), res.getString("btnScanEmptyContainer"),
					JOptionPane.QUESTION_MESSAGE);
			if (idCode == null || idCode.trim().length() == 0) {
				break;
			}
			try {
				Container container = ProxyAppServer.getInstance().getDeliveryMgr().getContainer(idCode.trim());
				if (container == null) {
					JOptionPane.showMessageDialog(this, res.getString("msgContainerNotFound") + " " + idCode.trim(), res.getString("btnScanEmptyContainer"),
							JOptionPane.ERROR_MESSAGE);
					continue;
				}
				PackingNoteContainer pnc = new PackingNoteContainer();
				pnc.setContainer(container);
				pnc.setContainerType(container.getContainerType());
				pnc.setTareWeight(container.getTareWeight());
				// Gross is set to the tare, so an empty container adds a net weight of 0; for
				// example, tare 4.2 gives 4.2 − 4.2 = 0.
				pnc.setGrossWeight(container.getTareWeight());
				pnc.setWeightDecimals(noDecimals);
				addContainer(pnc);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
				break;
			}
		}
		// Always resets the button text, however the loop ended.
		scanEnd();
	}

	/** Adds the container row as a new row of the note (next sequence number). */
	private void addContainer(PackingNoteContainer pnc) {
		// The next number is one above the highest number in the list, counting rows flagged 'D',
		// not the row count. Numbers 1, 2 and 5 give 6, and an empty list gives 1.
		short seq = 0;
		for (Object o : getTableModel().getDataArray()) {
			seq = (short) Math.max(seq, ((PackingNoteContainer) o).getSequenceNumber());
		}
		pnc.setSequenceNumber((short) (seq + 1));
		// The note ID is set only when the parent holds a note.
		PackingNote pn = (PackingNote) getParentObject();
		if (pn != null) {
			pnc.setPackingNoteID(pn.getID());
		}
		// Every row added here is flagged 'I', including rows copied by the correction wizard.
		pnc.setDbFlag('I');
		((ABSPOTableModel) getTableModel()).addObject(pnc);
		parent.setSomethingChanged(true);
		showTotalWeight();
	}

	/** The containers of the corrected note, their weights reversed, as new rows of the correction ticket. */
	private void actionCorrectionWizard() {
		if (!(parent instanceof JCorrectionTicket)) {
			return;
		}
		// Nothing happens unless the corrected note ID is above 0.
		long id = ((JCorrectionTicket) parent).getCorrectedNoteNumberID();
		if (id <= 0) {
			return;
		}
		try {
			ArrayList containers = ProxyAppServer.getInstance().getDeliveryMgr().getAllPackingNoteContainerForPN(id);
			for (Iterator it = containers.iterator(); it.hasNext();) {
				PackingNoteContainer pnc = (PackingNoteContainer) it.next();
				// ID 0 makes each copy a new row rather than the stored one. The weights and
				// amount are negated: for example, gross 20 and tare 3 become -20 and -3, a net of
				// -17 against the original's 17.
				pnc.setID(0);
				pnc.setGrossWeight(-pnc.getGrossWeight());
				pnc.setTareWeight(-pnc.getTareWeight());
				pnc.setAmount(-pnc.getAmount());
				// Rows added before an exception stay on the ticket.
				addContainer(pnc);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog edits rows of this table's model at this table's access level.
		return new PackingNoteContainerDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new PackingNoteContainerTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Column widths follow the column order: container, type, category, gross, tare and net.
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 120));
		tcm.addColumn(new TableColumn(3, 80));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(5, 80));
		return tcm;
	}

	/** Adds, changes and shows a container of the note. */
	private class PackingNoteContainerDialog extends JDataEntryDialog {

		PackingNoteContainerDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setSize(450, 300);
			setTitleForm(res.getString("titleContainers"));
		}

		protected JABSPresentationObject createPresentationObject() {
			return new JPackingNoteContainer(this);
		}

		public boolean actionSave() {
			// Only a successful save marks the parent as changed and refreshes the total.
			boolean saved = super.actionSave();
			if (saved) {
				parent.setSomethingChanged(true);
				showTotalWeight();
			}
			return saved;
		}
	}

	/** The fields of a container of the note. */
	private class JPackingNoteContainer extends JABSPresentationObject {

		private JABSStringTextField txtContainer;
		private ContainerTypeComboBox cmbContainerType;
		private WeighingCategoryComboBox cmbWeighingCategory;
		private JABSRealTextField txtGrossWeight;
		private JABSRealTextField txtTareWeight;

		JPackingNoteContainer(DataEntryFormIC dialog) {
			super(dialog);
			// A blank row is current until another one is loaded.
			setCurrentObject(new PackingNoteContainer());
		}

		protected void jbInit() {
			ABSResourceBundle r = ABSResourceBundle.getBundle("CorrectionTicket_Res");
			txtContainer = new JABSStringTextField(30);
			cmbContainerType = ContainerTypeComboBox.createComboBox();
			cmbContainerType.refreshForActive();
			cmbWeighingCategory = WeighingCategoryComboBox.createComboBox();
			txtGrossWeight = new JABSRealTextField(10, 3);
			txtTareWeight = new JABSRealTextField(10, 3);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			int row = 1;
			panel.addComponent(new JLabel(r.getString("colContainer")), row, 1);
			panel.addComponent(txtContainer, row++, 2);
			panel.addComponent(new JLabel(r.getString("colContainerType")), row, 1);
			panel.addComponent(cmbContainerType, row++, 2);
			panel.addComponent(new JLabel(r.getString("colWeighingCategory")), row, 1);
			panel.addComponent(cmbWeighingCategory, row++, 2);
			panel.addComponent(new JLabel(r.getString("colGrossWeight")), row, 1);
			panel.addComponent(txtGrossWeight, row++, 2);
			panel.addComponent(new JLabel(r.getString("colTareWeight")), row, 1);
			// The last row is not incremented because nothing follows it.
			panel.addComponent(txtTareWeight, row, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}

		/** The row of the table (rows are the note's, not yet stored ones too). */
		public PersistentObject load(long id) throws Exception {
			// The id is ignored; the row comes from the table's selection, not from the server.
			return (PersistentObject) PackingNoteContainerTable.this.getSelectedObject();
		}

		protected void mapObjectToScreen(PersistentObject po) {
			PackingNoteContainer pnc = (PackingNoteContainer) po;
			// With no row given, a new blank row becomes current so the fields have an object to
			// show and fill.
			if (pnc == null) {
				pnc = new PackingNoteContainer();
				setCurrentObject(pnc);
			}
			txtContainer.setText(pnc.getContainer() == null ? "" : pnc.getContainer().getPrimaryID());
			cmbContainerType.setSelectedItem(pnc.getContainerType());
			cmbWeighingCategory.setSelectedItem(pnc.getWeighingCategory());
			txtGrossWeight.setValue(pnc.getGrossWeight());
			txtTareWeight.setValue(pnc.getTareWeight());
			// Weights can be typed only when weights are recorded; the values are shown either
			// way.
			txtGrossWeight.setEnabled(recordWeight);
			txtTareWeight.setEnabled(recordWeight);
		}

		protected void mapScreenToObject(PersistentObject po) {
			PackingNoteContainer pnc = (PackingNoteContainer) po;
			String code = txtContainer.getText() == null ? "" : txtContainer.getText().trim();
			// The container is fetched again only when the typed code differs from the current
			// one, and an empty code removes it. If the fetch throws, the error is handled and the
			// old container stays.
			if (code.length() > 0 && (pnc.getContainer() == null || !code.equals(pnc.getContainer().getPrimaryID()))) {
				try {
					pnc.setContainer(ProxyAppServer.getInstance().getDeliveryMgr().getContainer(code));
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			} else if (code.length() == 0) {
				pnc.setContainer(null);
			}
			pnc.setContainerType((ContainerType) cmbContainerType.getSelectedItem());
			pnc.setWeighingCategory((WeighingCategory) cmbWeighingCategory.getSelectedItem());
			pnc.setGrossWeight(txtGrossWeight.getValue());
			pnc.setTareWeight(txtTareWeight.getValue());
			// Every saved row takes the table's current number of decimals.
			pnc.setWeightDecimals(noDecimals);
		}

		/** A new row joins the note's list; a changed one is marked to be stored with the note. */
		public void create() throws Exception {
			PackingNoteContainer pnc = (PackingNoteContainer) getCurrentObject();
			// A row already in the list, found by contains and so by equals, is not added a second
			// time.
			if (!getTableModel().getDataArray().contains(pnc)) {
				addContainer(pnc);
			}
		}

		public void store() throws Exception {
			PackingNoteContainer pnc = (PackingNoteContainer) getCurrentObject();
			// Editing a row that was added in this session keeps its 'I' flag.
			if (pnc.getDbFlag() != 'I') {
				pnc.setDbFlag('U');
			}
		}
	}

	/** Rows: container, container type, weighing category, gross, tare and net weight. */
	static class PackingNoteContainerTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");
		private static final String[] COLUMN_KEYS = {"colContainer", "colContainerType", "colWeighingCategory", "colGrossWeight", "colTareWeight",
				"colNetWeight"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Columns 3 and above hold weights as Double, which the renderers set in
			// configureTable format.
			return column >= 3 ? Double.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			PackingNoteContainer pnc = (PackingNoteContainer) getObjectAt(row);
			if (pnc == null) {
				return null;
			}
			switch (column) {
			case 0:
				return pnc.getContainer() == null ? null : pnc.getContainer().getPrimaryID();
			case 1:
				return pnc.getContainerType() == null ? null : pnc.getContainerType().getCode();
			case 2:
				return pnc.getWeighingCategory() == null ? null : pnc.getWeighingCategory().getCode();
			case 3:
				return Double.valueOf(pnc.getGrossWeight());
			case 4:
				return Double.valueOf(pnc.getTareWeight());
			default:
				// Any other column, that is 5, is the net weight, gross minus tare; for example,
				// 12.5 − 2.0 = 10.5.
				return Double.valueOf(pnc.getGrossWeight() - pnc.getTareWeight());
			}
		}
	}
}
