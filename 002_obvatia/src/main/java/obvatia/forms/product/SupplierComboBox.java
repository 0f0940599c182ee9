/*
 * Offers suppliers in a combo box whose rows and columns come from the supplier table model. It
 * loads in one of four ways: every supplier, the suppliers of a stock room, those of a stock room
 * that are active on a date, or those of one supplier type picked out of a stock room's supplier
 * list. Each load replaces the model's rows. The server loads report failures to the exception
 * handler and leave the box empty. A small-info switch cuts the columns down to the first two and
 * announces the new table structure before the reload.
 */
package obvatia.forms.product;

import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.models.product.SupplierTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Combo box of suppliers: all of them, those of a stock room, or those of one supplier type out of
 * a stock room's supplier list.
 */
public class SupplierComboBox extends JABSComboBox {

	private SupplierComboModel cmbModel;

	private SupplierComboBox(SupplierComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every supplier. */
	public static SupplierComboBox createComboBox() {
		SupplierComboBox cmb = new SupplierComboBox(new SupplierComboModel());
		cmb.refresh();
		return cmb;
	}

	/** A box holding every supplier; an inactive supplier set on it shows highlighted. */
	public static SupplierComboBox createComboBoxWithHightlightInactive() {
		SupplierComboBox cmb = createComboBox();
		cmb.setHighlightUnavailableObject(true, false);
		return cmb;
	}

	public SupplierTableModel getSupplierTableModel() {
		return cmbModel;
	}

	/** Loads every supplier. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Supplier.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads every supplier; with smallInfo the popup shows only number and name. */
	public void refreshSmallInfo(boolean smallInfo) {
		// The structure change is fired inside setSmallInfo, before refresh supplies the rows, so
		// listeners rebuild their columns first.
		cmbModel.setSmallInfo(smallInfo);
		refresh();
	}

	/** Loads the suppliers of the stock room. */
	public void refresh(long stockRoomID) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getStockRoomMgr().getSupplierForCombo(stockRoomID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/**
	 * Loads the suppliers of the stock room that are active on the date. The box is emptied first, so that the
	 * selection of its only supplier is announced to its item listeners even when it held that supplier already.
	 */
	public void refresh(long stockRoomID, Date date) {
		try {
			ArrayList all = ProxyAppServer.getInstance().getStockRoomMgr().getSupplierForCombo(stockRoomID);
			ArrayList active = new ArrayList();
			Iterator it = all.iterator();
			while (it.hasNext()) {
				Supplier s = (Supplier) it.next();
				// A null date keeps every supplier. Otherwise a supplier is kept when its active
				// date is on or before the date and its inactive date is after it, and a missing
				// bound counts as open. For example, a supplier active from day 10 and inactive
				// from day 20 is kept for days 10 to 19 and dropped on day 20.
				if (date == null || ((s.getDateactive() == null || ABSUtil.compareSQLDates(s.getDateactive(), date) <= 0)
						&& (s.getDateinactive() == null || ABSUtil.compareSQLDates(s.getDateinactive(), date) > 0))) {
					active.add(s);
				}
			}
			cmbModel.removeAllRows();
			cmbModel.setDataArray(active);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Loads the suppliers the stock room may order from. */
	public void refreshForStockRoom(long stockRoomID) {
		refresh(stockRoomID);
	}

	/** Shows the suppliers of the given type (0 external, 1 internal) out of a stock room's supplier list. */
	public void refreshForSpecificSupplierTypeFromList(int supplierType, ArrayList stockRoomSuppliers) {
		ArrayList suppliers = new ArrayList();
		if (stockRoomSuppliers != null) {
			Iterator it = stockRoomSuppliers.iterator();
			while (it.hasNext()) {
				StockRoomSupplier srs = (StockRoomSupplier) it.next();
				// Entries without a supplier or of another type are skipped, and contains keeps a
				// supplier linked twice from showing twice.
				if (srs.getSupplier() != null && srs.getSupplier().getSupplierType() == supplierType && !suppliers.contains(srs.getSupplier())) {
					suppliers.add(srs.getSupplier());
				}
			}
		}
		// A null list gives an empty box rather than an error.
		cmbModel.setDataArray(suppliers);
	}

	/** Rows of the box: the supplier columns, or only number and name in small-info form. */
	static class SupplierComboModel extends SupplierTableModel {

		private boolean smallInfo;

		void setSmallInfo(boolean smallInfo) {
			this.smallInfo = smallInfo;
			fireTableStructureChanged();
		}

		public int getColumnCount() {
			// In small-info form only the first two columns of the supplier model are offered.
			return smallInfo ? 2 : super.getColumnCount();
		}
	}
}
