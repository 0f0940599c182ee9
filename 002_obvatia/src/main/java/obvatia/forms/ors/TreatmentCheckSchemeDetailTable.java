/*
 * Table panel for the check details of the scheme that the parent JTreatmentCheckScheme shows.
 * populate copies the scheme's details into the model, and getCollection returns the model's own
 * rows instead of querying the server. Removed rows are not deleted in the database here, so edits
 * stay in memory until the scheme is saved. Each row is edited in a SchemeDetailDialog, whose
 * JSchemeDetail form takes the selected row instead of loading it by ID and links the detail back
 * to the parent's current scheme. CodeModel fills both combo boxes with code and description.
 */
package obvatia.forms.ors;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.TreatmentType;
import obvatia.models.ors.TreatmentCheckSchemeDetailTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * The checks of a treatment check scheme (JTreatmentCheckScheme): per treatment type and range of
 * numbers of washes, the percentage of items checked and the flag they get. The checks are kept
 * in the scheme and stored with it.
 */
public class TreatmentCheckSchemeDetailTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private final JTreatmentCheckScheme parent;
	private final ABSResourceBundle res = ABSResourceBundle.getBundle("TreatmentCheckScheme_Res");
	/**
	 * Stays null until setHeaderForPrint is called; its rows describe the scheme above the printed
	 * checks.
	 */
	private ArrayList headerForPrint;

	public TreatmentCheckSchemeDetailTable(JTreatmentCheckScheme parent, String title) {
		super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE | BTN_PRINT);
		this.parent = parent;
		setTitle(title);
		setReportTitle(title);
		// The access level is copied from the parent once, at construction.
		setAccessLevel(parent.getAccessLevel());
		// Rows removed from this panel are not deleted in the database by it.
		setDelFromDatabase(false);
		setParentPresentationObject(parent);
	}

	/** Shows the checks of the scheme. */
	public void populate(TreatmentCheckScheme scheme) {
		// A copy of the details is shown, so adding or removing rows does not touch the scheme's
		// own collection directly.
		populateRows(scheme == null || scheme.getCheckSchemeDetails() == null ? new ArrayList() : new ArrayList(scheme.getCheckSchemeDetails()));
	}

	/** The scheme printed above the checks. */
	public void setHeaderForPrint(String code, String description, boolean active) {
		headerForPrint = new ArrayList();
		headerForPrint.add(new ABSPrintGridHeaderRow(res.getString("lblCode"), code));
		headerForPrint.add(new ABSPrintGridHeaderRow(res.getString("lblDescription"), description));
		// The active flag prints as the text true or false.
		headerForPrint.add(new ABSPrintGridHeaderRow(res.getString("lblActive"), String.valueOf(active)));
	}

	protected ArrayList getHeaderForPrint() {
		return headerForPrint;
	}

	/** The checks are set by the scheme screen. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// sc is ignored; a refresh just returns the rows already in the model.
		return getTableModel().getDataArray();
	}

	protected IABSTableModel initTableModel() {
		return new TreatmentCheckSchemeDetailTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			// Column 1 gets 200; every other column gets 90.
			tcm.addColumn(new TableColumn(i, i == 1 ? 200 : 90));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new SchemeDetailDialog(getAccessLevel(), tableModel);
	}

	/** Window of a check; the check is taken from the row. */
	private class SchemeDetailDialog extends JDataEntryDialog {

		private static final long serialVersionUID = 1L;

		SchemeDetailDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel);
			setTitleForm(res.getString("titleSchemeDetail"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JSchemeDetail();
		}
	}

	/** The fields of a check. */
	private class JSchemeDetail extends JABSPresentationObject {

		private static final long serialVersionUID = 1L;

		private final CodeModel treatmentTypeModel = new CodeModel();
		private final JABSComboBox cmbTreatmentType = new JABSComboBox(treatmentTypeModel);
		private final JABSNumberTextField txtWashesFrom = new JABSNumberTextField(5);
		private final JABSNumberTextField txtWashesTo = new JABSNumberTextField(5);
		private final JABSNumberTextField txtPercentage = new JABSNumberTextField(3);
		private final CodeModel flagModel = new CodeModel();
		private final JABSComboBox cmbFlag = new JABSComboBox(flagModel);

		JSchemeDetail() {
			super();
			try {
				// Both boxes list every treatment type and flag. If loading fails, the error is
				// handled and the boxes stay empty while the form is still built.
				treatmentTypeModel.setDataArray(ProxyAppServer.getInstance().getHelperMgr().genericGetAll(new SelectionCriteria(), TreatmentType.class));
				flagModel.setDataArray(ProxyAppServer.getInstance().getHelperMgr().genericGetAll(new SelectionCriteria(), Flag.class));
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			cmbTreatmentType.setNotNull(true);
			cmbTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtWashesFrom.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtWashesTo.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtPercentage.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			// The line counter advances only after each field, so every label shares a grid row
			// with its field.
			int line = 1;
			panel.addComponent(new JLabel(res.getString("lblTreatmentType")), line, 1);
			panel.addComponent(cmbTreatmentType, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblNumberOfWashesFrom")), line, 1);
			panel.addComponent(txtWashesFrom, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblNumberOfWashesTo")), line, 1);
			panel.addComponent(txtWashesTo, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblCheckPercentage")), line, 1);
			panel.addComponent(txtPercentage, line++, 2);
			panel.addComponent(new JLabel(res.getString("lblFlag")), line, 1);
			panel.addComponent(cmbFlag, line++, 2);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		public PersistentObject load(long id) throws Exception {
			// The id is ignored: the check is the row selected in the outer table, used as that
			// same object and not reloaded from the server.
			return (PersistentObject) TreatmentCheckSchemeDetailTable.this.getSelectedObject();
		}

		public void displayObject(PersistentObject po) {
			// With no object, a new detail with ID -1 is shown, so adding starts from a blank
			// check.
			super.displayObject(po == null ? new TreatmentCheckSchemeDetail(-1) : po);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			TreatmentCheckSchemeDetail d = (TreatmentCheckSchemeDetail) po;
			cmbTreatmentType.setSelectedItem(d.getTreatmentType());
			txtWashesFrom.setValue(d.getNumberOfWashesFrom());
			txtWashesTo.setValue(d.getNumberOfWashesTo());
			txtPercentage.setValue(d.getCheckPercentage());
			cmbFlag.setSelectedItem(d.getFlag());
		}

		protected void mapScreenToObject(PersistentObject po) {
			TreatmentCheckSchemeDetail d = (TreatmentCheckSchemeDetail) po;
			d.setTreatmentType((TreatmentType) cmbTreatmentType.getSelectedItem());
			// The number field values are narrowed to int before they are stored.
			d.setNumberOfWashesFrom((int) txtWashesFrom.getValue());
			d.setNumberOfWashesTo((int) txtWashesTo.getValue());
			d.setCheckPercentage((int) txtPercentage.getValue());
			d.setFlag((Flag) cmbFlag.getSelectedItem());
			// Each mapped check points to the scheme the parent shows at that moment.
			d.setTreatmentCheckScheme((TreatmentCheckScheme) parent.getCurrentObject());
		}
	}

	/** Rows of a box of coded objects (treatment types, flags): code and description. */
	static class CodeModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		/**
		 * Column 0 gives the code and any other column the description; a treatment type's
		 * description comes from TreatmentCheckSchemeDetailTableModel.description, and rows of any
		 * other type give null.
		 */
		public Object getValueAt(int row, int column) {
			Object o = getObjectAt(row);
			if (o instanceof TreatmentType) {
				return column == 0 ? ((TreatmentType) o).getCode() : TreatmentCheckSchemeDetailTableModel.description((TreatmentType) o);
			}
			if (o instanceof Flag) {
				return column == 0 ? ((Flag) o).getCode() : ((Flag) o).getDescription();
			}
			return null;
		}
	}
}
