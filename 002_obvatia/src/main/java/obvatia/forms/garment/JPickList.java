/*
 * Shows one pick list for viewing only. load fetches it by id through the stock room manager.
 * mapObjectToScreen fills the header fields, then asks the same manager for the list's line
 * locations and puts them into PickListLocationsTableModel. buildScreen builds the header as label
 * and field pairs through field, two pairs per grid line, above a scrolling table. For each row,
 * the table model starts from a PickListLineLocation and follows it to its line, its stock room
 * location and the line's grade reservation to fill nine columns.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * One pick list, shown only: its number, type, status, stock room, area, device and dates, and
 * the stock locations its lines are picked from (line, location, product, size, grade,
 * quantity to pick and picked), in picking order.
 */
public class JPickList extends JABSPresentationObject {

	transient ABSResourceBundle res;

	/** Opened from the pick list status control (shown only). */
	private boolean fromStatusControl;

	JABSRedisplayField txtNumber;
	JABSRedisplayField txtType;
	JABSRedisplayField txtStatus;
	JABSRedisplayField txtStockroom;
	JABSRedisplayField txtArea;
	JABSRedisplayField txtMobileDevice;
	JABSRedisplayField txtCreated;
	JABSRedisplayField txtCompleted;
	PickListLocationsTableModel linesModel;
	JTable linesTable;

	public JPickList() {
		// The no-argument form is not opened from the status control.
		this(false);
	}

	public JPickList(boolean fromStatusControl) {
		super();
		this.fromStatusControl = fromStatusControl;
		// buildScreen loads res first because field reads it for every label.
		buildScreen();
	}

	public boolean isFromStatusControl() {
		return fromStatusControl;
	}

	private void buildScreen() {
		res = ABSResourceBundle.getBundle("PickListStatusControl_Res");
		setLayout(new BorderLayout());
		ABSGridBagPanel p = new ABSGridBagPanel();
		// Each call puts the label in the given column and the field in the next one. Columns 1
		// and 3 therefore give two pairs per grid line.
		txtNumber = field(p, 1, 1, "colPickListNumber");
		txtType = field(p, 1, 3, "colType");
		txtStatus = field(p, 2, 1, "colStatus");
		txtStockroom = field(p, 2, 3, "colStockroom");
		txtArea = field(p, 3, 1, "colArea");
		txtMobileDevice = field(p, 3, 3, "colMobileDevice");
		txtCreated = field(p, 4, 1, "colCreationTimestamp");
		txtCompleted = field(p, 4, 3, "colCompletionDate");
		add(p, BorderLayout.NORTH);
		linesModel = new PickListLocationsTableModel();
		linesTable = new JTable(linesModel);
		add(new JScrollPane(linesTable), BorderLayout.CENTER);
	}

	private JABSRedisplayField field(ABSGridBagPanel p, int line, int col, String key) {
		JLabel label = new JLabel(res.getString(key));
		JABSRedisplayField f = new JABSRedisplayField();
		f.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		label.setLabelFor(f);
		p.addFilledComponent(label, line, col, 1, 1, 2);
		p.addFilledComponent(f, line, col + 1, 1, 1, 2);
		return f;
	}

	/** The pick list with the codes of its status, stock room and device. */
	public PersistentObject load(long id) throws Exception {
		return loadPickList(id);
	}

	/**
	 * This method is static and package-visible, so it loads a pick list without a screen
	 * instance. It returns the first element of the query result, or null when the result is null
	 * or empty.
	 */
	static PickList loadPickList(long id) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("pickListId", Long.valueOf(id));
		ArrayList list = ProxyAppServer.getInstance().getStockRoomMgr().getDynamicPickListCollection(sc);
		return (list == null || list.isEmpty()) ? null : (PickList) list.get(0);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		PickList pl = (PickList) po;
		// A null pick list only empties the line table. The header fields keep whatever they
		// showed before.
		if (pl == null) {
			linesModel.populate(new ArrayList());
			return;
		}
		txtNumber.setText(String.valueOf(pl.getPicklistNumber()));
		txtType.setText(PickListStatusControlTableModel.getTypeText(pl.getPickListType()));
		// Shows the status description, falling back to its code when the description is null. The
		// text is empty when there is no status.
		txtStatus.setText(pl.getStatus() == null ? "" : (pl.getStatus().getDescription() != null ? pl.getStatus().getDescription()
				: pl.getStatus().getCode()));
		// The code is always followed by a space. Example: code "SR1" with a null name shows "SR1
		// " with a trailing space.
		txtStockroom.setText(pl.getProcessingStockroom() == null ? "" : pl.getProcessingStockroom().getCode() + " "
				+ (pl.getProcessingStockroom().getName() != null ? pl.getProcessingStockroom().getName() : ""));
		txtArea.setText(pl.getAreaCode() != null ? pl.getAreaCode() : "");
		txtMobileDevice.setText(pl.getMobileDevice() != null && pl.getMobileDevice().getCode() != null ? pl.getMobileDevice().getCode() : "");
		txtCreated.setText(pl.getCreationTimestamp() != null ? pl.getCreationTimestamp().toString() : "");
		txtCompleted.setText(pl.getCompletionDate() != null ? pl.getCompletionDate().toString() : "");
		try {
			// The second argument is true exactly when the pick list has an area code.
			ArrayList lines = ProxyAppServer.getInstance().getStockRoomMgr().getPickListLinesItemsFromStock(pl.getID(),
					pl.getAreaCode() != null);
			linesModel.populate(lines != null ? lines : new ArrayList());
		} catch (Exception ex) {
			// On failure the error is reported and the table is emptied. Rows of a previously
			// shown pick list therefore do not stay visible.
			ExceptionHandler.handle(ex);
			linesModel.populate(new ArrayList());
		}
	}

	/**
	 * The stock locations of the lines of a pick list (PickListLineLocation rows): line number,
	 * area, row and location code, product, size, grade, quantity to pick and picked.
	 */
	public static class PickListLocationsTableModel extends ABSPOTableModel {

		private static final String[] COLUMNS = { "colLine", "colArea", "colRow", "colLocation", "colProduct", "colSize",
				"colGrade", "colQtyToPick", "colQtyPicked" };

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PickListStatusControl_Res");

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int col) {
			return res.getString(COLUMNS[col]);
		}

		public Class getColumnClass(int col) {
			// Columns 0, 7 and 8 (line number, quantity to pick, quantity picked) report Integer,
			// so JTable renders them with its right-aligned number renderer. All other columns are
			// text codes.
			return (col == 0 || col >= 7) ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int col) {
			PickListLineLocation plll = (PickListLineLocation) getObjectAt(row);
			if (plll == null) {
				return null;
			}
			PickListLine pll = plll.getPickListLine();
			StockRoomLocation srl = plll.getStockRoomLocation();
			// The grade reservation is reached through the line. A missing line therefore also
			// blanks the product, size and grade columns.
			StockReservationPerGrade srg = pll != null ? pll.getStockReservationPerGrade() : null;
			switch (col) {
			case 0:
				return pll != null ? Integer.valueOf(pll.getLineNumber()) : null;
			case 1:
				return srl != null ? srl.getAreaCode() : null;
			case 2:
				return srl != null ? srl.getRowCode() : null;
			case 3:
				return srl != null ? srl.getLocationCode() : null;
			case 4:
				return srg != null && srg.getStockDefinitionPerItem() != null && srg.getStockDefinitionPerItem().getProduct() != null
						? srg.getStockDefinitionPerItem().getProduct().getCode() : null;
			case 5:
				return srg != null && srg.getStockDefinitionPerItem() != null && srg.getStockDefinitionPerItem().getSizeDefinition() != null
						? srg.getStockDefinitionPerItem().getSizeDefinition().getCode() : null;
			case 6:
				return srg != null && srg.getQualityGrade() != null ? srg.getQualityGrade().getCode() : null;
			case 7:
				return Integer.valueOf(plll.getQtyToPick());
			// Column 8 falls to default and returns the picked quantity. getColumnCount limits the
			// columns to 0 through 8.
			default:
				return Integer.valueOf(plll.getQtyPicked());
			}
		}
	}
}
