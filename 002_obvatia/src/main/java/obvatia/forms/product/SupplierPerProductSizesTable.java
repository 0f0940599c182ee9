/*
 * Lists the supplier product size records for one product size as DTO rows fetched from the
 * product manager. The rows are filtered by an only-active checkbox with a reference date and can
 * be narrowed to one supplier. getCollection returns null until setProductSize is called, and
 * setSupplier only narrows the query. Changes to the checkbox and to the date field both
 * repopulate the grid, and the checkbox also enables the date field. Rows open in view mode in an
 * inner dialog that loads the selected row's aggregate with its supplier product attached. A
 * renderer tints the first four columns of rows whose supplier or supplier product has gone
 * inactive.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.Supplier;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public  class SupplierPerProductSizesTable extends JABSTablePanel {
 

	private transient ABSResourceBundle res =
		ABSResourceBundle.getBundle("Supplier_Res");
	private transient ABSResourceBundle resButtons =
		ABSResourceBundle.getBundle("Buttons_Res");
	protected JCheckBox cbOnlyShowActive ;
	public JABSButton btnSelectForBackOrders;
	protected JABSDateField dfDateReference ;
	/**
	 * Both stay null until setProductSize or setSupplier is called; productSize gates every
	 * population path, while supplier only narrows the query.
	 */
	protected ProductSize productSize ;
	protected Supplier supplier ;
	protected AggSupplierProductSizeDialog dialog;
	protected JABSButton btnSave;

	public SupplierPerProductSizesTable(){
	}
	
	public SupplierPerProductSizesTable(JABSPresentationObject parentPresentationObject
			) {
		super(true,98);
		// Level 1 is also forced on the dialog and makes refreshToolbar pass true to
		// adjustToolbarButtons.
		setAccessLevel(1);
		setTitle(res.getString("titleSupplierPerProductSizes"));
		// cbOnlyShowActive and dfDateReference are created in createAddToolPanel, so that method
		// must already have run by this point, or these lines throw NullPointerException.
		cbOnlyShowActive.addItemListener(new MyItemListener());		
		// Matches the date field's enabled state to the checkbox from the start.
		dfDateReference.setEnabled(cbOnlyShowActive.isSelected());
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets access level 1 whatever the panel's own level is.
		return new AggSupplierProductSizeDialog(1, getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new SupplierPerProductSizesTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 150));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 150));
		tcm.addColumn(new TableColumn(3, 150));
		tcm.addColumn(new TableColumn(4, 100));
		tcm.addColumn(new TableColumn(5, 150));
		tcm.addColumn(new TableColumn(6, 100));
		tcm.addColumn(new TableColumn(7, 100));
		tcm.addColumn(new TableColumn(8, 100));
		tcm.addColumn(new TableColumn(9, 100));
		tcm.addColumn(new TableColumn(10, 100));
		tcm.addColumn(new TableColumn(11, 100));
		return tcm;
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		//populate with pre-selected supplier object
		long supplierID=-1;
		if (supplier!=null){
			supplierID=supplier.getID();
		}
		if (productSize!=null){
			return ProxyAppServer
				.getInstance()
				.getProductMgr()
				.getAllAggSupplierProductsForProductSize(
					productSize.getProduct().getID(), productSize.getID(), ABSUtil.fromDateToLong(dfDateReference.getSQLDate()), cbOnlyShowActive.isSelected(),supplierID);
		}
		// Without a product size there is no query, and the caller receives null.
		return null;
	}

	public void deleteRecord(long id) throws Exception {
	}

	
	protected void createAddToolPanel() {
		// This local bundle hides the res field, so the checkbox caption comes from Product_Res,
		// not Supplier_Res.
		ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");
		addToolPanel=new JPanel();
		cbOnlyShowActive= new JCheckBox(res.getString("cbOnly_show_active"));
		addToolPanel.add(cbOnlyShowActive);
		dfDateReference=new JABSDateField();
		dfDateReference.setEnabled(false);
		dfDateReference.addDateChangeListener(
			new DateChangeListener(){
				public void dateChanged(DateChangeEvent event){
					// getCollection would return null without a product size, so date changes made
					// before setProductSize are ignored.
					if (productSize==null){
						return;
					}
					try {
						populate();
					} catch (Exception ex) {
						// Errors raised during population go to ExceptionHandler instead of
						// escaping the listener.
						ExceptionHandler.handle(ex);
					}
				}
			});
		addToolPanel.add(dfDateReference);	

		//display _view  instead of _modify
		if (resButtons == null) {
			resButtons = ABSResourceBundle.getBundle("Buttons_Res");
		}
		// The modify button is turned into a view button with the find icon and the view caption
		// and tooltip, to match the dialog's view-only use.
		btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
		btnModify.setText(resButtons.getString("btnView"));
		btnModify.setToolTipText(resButtons.getString("btnView_ToolTipText"));
		if (ABSSettings.isShowToolbarText()) {
			btnModify.setABSText();
		}
		btnModify.setEnabled(true);

	}

	public ProductSize getProductSize() {
		return productSize;
	}

	public void setProductSize(ProductSize productSize) {
		this.productSize = productSize;
	}


	private class MyItemListener implements ItemListener{

		public MyItemListener(){
		}

		public void itemStateChanged(ItemEvent e) {
			boolean selected=cbOnlyShowActive.isSelected();
			dfDateReference.setEnabled(selected);
			// Toggling the box always updates the date field, but it repopulates only once a
			// product size is set.
			if (productSize==null){
				return;
			}
			populate();
		}
		

	}

	
	private class AggSupplierProductSizeDialog extends JDataEntryDialog {

		ABSResourceBundle res = ABSResourceBundle
			.getBundle("ModelsPerSupplier_Res");

		public AggSupplierProductSizeDialog(int accessLevel, IABSTableModel myModel) throws Exception {

			super(accessLevel, myModel, true);
			// Forces level 1 whatever accessLevel was passed to super.
			setAccessLevel(1);
			setTitleForm(res.getString("titleSupplierProductSize"));
		}

		protected JABSPresentationObject createPresentationObject() {

			JAggSupplierProductSize screen =
				new JAggSupplierProductSize(this) {
					public PersistentObject load(long oID)
						throws Exception {
						// The oID argument is replaced by the id of the DTO row selected in the
						// outer table, so that selection decides what loads.
						oID =
							((DTOSupplierPerProductSizes) SupplierPerProductSizesTable.this.getSelectedObject())
								.getId();
						AggSupplierProductSize aggsps =
							(
								AggSupplierProductSize) ProxyAppServer
									.getInstance()
								.getProductMgr()
								.genericLoad(
									oID,
									AggSupplierProductSize.class);

						// The supplier product is loaded by its own ID in a second call and then
						// attached, so the screen works with that separately loaded instance.
						AggSupplierProduct aggsp =
							(AggSupplierProduct) ProxyAppServer
								.getInstance()
								.getProductMgr()
								.genericLoad(
								aggsps
									.getAggSupplierProduct()
									.getID(),
								AggSupplierProduct.class);

						aggsps.setAggSupplierProduct(aggsp);

						return aggsps;

					}
					public void enableTermsLevel(int levelOrderTerms, int levelPriceTerms) {
						//level choice is disabled here
						rbOrderTermsLevel.getRBButton(1).setEnabled(false);
						rbOrderTermsLevel.getRBButton(1).setEnabled(false);
						//always on view mode if called from here
						supplierModelOrderingTermsTable.setAccessLevel(1);
						supplierModelPiecesPerItemTable.setAccessLevel(1);						
						supplierModelVolumePricesTable.setAccessLevel(1);
					}
				};

			
			return	screen;
		}
	}


protected void configureTable(){
	// One renderer instance serves columns 0 to 3; columns 4 to 11 do not get it here.
	MyTableCellRenderer mtcr = new MyTableCellRenderer();
	table.setCellRenderer(0, mtcr);
	table.setCellRenderer(1, mtcr);
	table.setCellRenderer(2, mtcr);
	table.setCellRenderer(3, mtcr);
}

public class MyTableCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int col) {
		// Reset on every call because one renderer instance paints many cells, so a yellow tint
		// would otherwise carry over to later cells.
		Color color = table.getBackground();
		// Null cells use the table's background colour.
		if (value != null) {
			//highlight rows whose supplier or supplier product is inactive
			DTOSupplierPerProductSizes dto=(DTOSupplierPerProductSizes)((ABSPOTableModel)getTableModel()).getObjectAt(row);
			Date currentDate = new java.sql.Date(System.currentTimeMillis());
			// A row is tinted when ABSUtil.compareSQLDates returns zero or less for the supplier's
			// or the supplier product's inactive date compared with the current date.
			if (ABSUtil.compareSQLDates(dto.getSupplierDateInactive(), currentDate)<=0 ||
				ABSUtil.compareSQLDates(dto.getSupplierProductDateInactive(), currentDate)<=0){
				color = ABSStyleProperties.NEW_YELLOW_COLOR;
			}
		}
		// DefaultTableCellRenderer keeps this as the unselected background, so selected cells
		// still show the table's selection colour.
		setBackground(color);
		return
			super.getTableCellRendererComponent(
				table,
				value,
				isSelected,
				hasFocus,
				row,
				col);
	}

}

	protected void refreshToolbar() {
		super.refreshToolbar();
		// With the constructor's level 1, this passes true.
		super.adjustToolbarButtons(getAccessLevel()==1);
	}
	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}
	
	/**
	 * enables btnSave only when rows are selected
	 */
	public void enableBtnSave(){
		if (getTable().getSelectedRowCount()!=0){
			//enable btnSave
			btnSave.setEnabled(true);
		} else {
			//disable btnSave
			btnSave.setEnabled(false);					
		}
	}

}
