/*
 * Lists images by code in a combo box. The static factory builds the box around a one-column model
 * and fills it at once. The same model is kept so that refresh can replace its rows from the
 * garment manager later.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Image;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the images (by code).
 */
public class ImageComboBox extends JABSComboBox {

	/**
	 * The model passed to the superclass, kept typed so refresh can set its rows directly.
	 */
	private ImageComboModel cmbModel;
	private ImageComboBox(ImageComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/**
	 * Creates a box holding the images of the type (1 product images). The image table keeps no
	 * type of its own, so every image is listed.
	 */
	public static ImageComboBox createComboBox(int imageType) {
		// Filled at once, so a new box already lists the images; imageType plays no part in the
		// load.
		ImageComboBox cmb = new ImageComboBox(new ImageComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads the images again; a failed load leaves the rows as they were. */
	public void refresh() {
		try {
			// The null criteria together with Image.class ask the garment manager for every stored
			// image.
			ArrayList dataArray = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, Image.class);
			cmbModel.setDataArray(dataArray);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/** Rows of the box: the code of an image. */
	static class ImageComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Image image = (Image) getObjectAt(row);
			// Rows with no object show an empty cell rather than failing on the cast.
			return image == null ? null : image.getCode();
		}
	}
}
