/*
 * A read-only grid of the garments the current business unit expects on a garment batch's delivery
 * date. Setting the batch stores it, sets the title and calls populate, which in turn calls
 * getCollection. getCollection asks the scan manager for the expected unique items and returns
 * only the product rows of the result. It never opens a data entry dialog.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.GarmentBatch;
import obvatia.models.scan.CompletnessCheckProductsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Completeness check of the outscan in garment batch sort mode: per product, the garments
 * expected on the delivery date of the current garment batch that are not yet sorted into a
 * garment batch (at inscan, repair, rewash, late, ...).
 */
public class GarmentBatchCompletnessCheckTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CompletenessCheck_Res");

	/** the window the table shows in */
	private JFrame frame;
	private GarmentBatch currentGarmentBatch;

	public GarmentBatchCompletnessCheckTable(JFrame frame) {
		super(false, 0);
		this.frame = frame;
		// After a refill no row is selected.
		setSelectFirstLineAfterPopulate(false);
	}

	/** The garment batch checked; the grid is filled for it. */
	public void setCurrentGarmentBatch(GarmentBatch currentGarmentBatch) {
		this.currentGarmentBatch = currentGarmentBatch;
		// With a null batch the title keeps its old text, while the grid is emptied by
		// getCollection.
		if (currentGarmentBatch != null) {
			setTitle(res.getString("titleGarmentBatch") + " " + currentGarmentBatch.getGarmentBatchNumber());
		}
		populate();
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		if (currentGarmentBatch == null) {
			return new ArrayList();
		}
		// If the batch has no delivery date, the truncated system date from ABSUtil is used
		// instead.
		java.sql.Date deliveryDate = currentGarmentBatch.getDeliveryDate() != null
				? new java.sql.Date(currentGarmentBatch.getDeliveryDate().getTime()) : ABSUtil.getTruncSysdate();
		ArrayList result = ProxyAppServer.getInstance().getScanMgr().getExpectedUniqueItems(ABSUtil.fromDateToLong(deliveryDate), -1L,
				-1L, -1L, false, null, ABSSettings.getCurrentBusinessUnit().getID(), -1L, -1L, -1L, 0, true);
		// result: [rows of [Product, int[] counts], int[] totals], null when nothing is expected
		return result == null ? new ArrayList() : (ArrayList) result.get(0);
	}

	protected IABSTableModel initTableModel() {
		return new CompletnessCheckProductsTableModel(false);
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// There are ten columns with model indexes 0 to 9: a narrow one, a wide one, and eight
		// 60-pixel ones.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 200));
		for (int i = 2; i < 10; i++) {
			tcm.addColumn(new TableColumn(i, 60));
		}
		return tcm;
	}

	public java.awt.Frame getParentFrame() {
		// Falls back to the parent frame that the panel finds itself when none was given.
		return frame != null ? frame : super.getParentFrame();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
