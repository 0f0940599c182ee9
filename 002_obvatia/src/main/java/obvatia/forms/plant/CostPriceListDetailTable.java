/*
 * Lists the detail lines of the cost price list open in the parent JCostPriceList form and lets
 * the user add, edit and delete them. Before each query, getCollection rebuilds the product group,
 * active-only and list ID filters from this table's state and the parent form, then strips them
 * again. Price type 3 changes behaviour in three places: the amount decimals follow the currency,
 * the detail presentation object is set visible, and deleting a line may re-enable the parent's
 * fields.
 */
package obvatia.forms.plant;

import obvatia.bl.customer.Currency;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.models.plant.CostPriceListDetailTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CostPriceListDetailTable extends JABSTablePanel {


	/**
	 * Assigned only in createAddToolPanel, and only while still null; with no initializer, a value
	 * set there during superclass construction is kept.
	 */
	private transient ABSResourceBundle res;

	/**
	 * Picks the detail dialog's title: 1, 2 and 3 each have their own resource key, and any other
	 * value uses the standard price key.
	 */
	private int priceType;
	/**
	 * Product group filter that getCollection applies when positive; the default 0 means no group
	 * filter.
	 */
	private long productGroupID;
	/**
	 * Copy of the criteria as getCollection received them, taken before its filter fields are
	 * replaced.
	 */
	SelectionCriteria lastSelectionCriteria;


	/**
	 * Condition field name for the product group filter, removed and re-added on each query.
	 */
	public final static String PG_FIELD= "product.productGroup";

	

	/**
	 * The currency used to format the amounts in table 
	 */
	private Currency currency;

	/**
	 * 10 to the power of the currency decimals
	 */
	private int tenPower;


	/**
	 * Created checked in createAddToolPanel and read by getCollection on every query, so it must
	 * exist before the first load.
	 */
	private JCheckBox cbOnlyShowActive;



	public CostPriceListDetailTable(JABSPresentationObject parent, int priceType) {
		super(false, 127, 
				false, true, true, true);
		// Needs res, which only createAddToolPanel sets, so that method must already have run from
		// the superclass constructor.
		setTitle(res.getString("Products"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(true);


		setNoRemoteDataContainer(true);
		this.priceType = priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}


	public void setProductGroupId(long pgId) {
		this.productGroupID = pgId;
	}
	
	
	
	

	/**
	 * overridden just to get the main entry data verified before opening the detail entry dialog
	 */
	@Override
	protected void openDialog(int mode) throws Exception {

		// The dialog opens only once the parent form reports that a currency is selected.
		JCostPriceList jCostPriceList = (JCostPriceList) getParentPresentationObject();

		if (!jCostPriceList.isCurrencySelected()){
			JOptionPane.showMessageDialog(this, "You must select a currency");
		} else {
			super.openDialog(mode);
		}
	}


	public Collection getCollection(SelectionCriteria conditions) throws Exception {


		// A null argument is replaced by criteria built from the current index fields.
		if (conditions == null) {
			conditions = super.encapsulateIndexes(null);
		}

		// The copy is taken before any filter is touched, so getLastSelectionCriteria returns the
		// caller's criteria as they were.
		lastSelectionCriteria = (SelectionCriteria) conditions.makeCopy();
		Collection data;
		
		// to remove productgroup filter and productgroup active filter
		SelectionCriteria.ConditionObject co=null;
		
		//remove productgroup
		co= conditions.getConditionForField(PG_FIELD);
		// Incoming values of the three managed conditions are dropped so the values below replace
		// them; e.g. an incoming product group 5 is discarded when productGroupID is 8.
		if (co!=null) {
			conditions.removeCondition(co);
		}
		
		//remove filterForActive
		co= conditions.getConditionForField("filterForActiveOnly");
		if (co!=null) {
			conditions.removeCondition(co);
		}
		
		co= conditions.getConditionForField("COSTPRICELIST_ID");
		if (co!=null) {
			conditions.removeCondition(co);
		}

		data = null;
		
		// -1 means there is no current list; it stays -1 when the parent or its current object is
		// null.
		long cost_price_list_ID = -1;
		JCostPriceList jCostPriceList = (JCostPriceList) getParentPresentationObject();
		if (jCostPriceList != null && jCostPriceList.getCurrentObject() != null){
			cost_price_list_ID = jCostPriceList.getCurrentObject().getID();
		}
		
		// to re insert productgroup into conditionselect
		if (productGroupID>0) {
			conditions.addCondition(PG_FIELD, 1, productGroupID, 9);
		}
		
		// to re-insert filterforactive into conditionselect
		if (cbOnlyShowActive.isSelected()) {
			conditions.addCondition("filterForActiveOnly", 1, true, 9);
		}
		
		// to re-insert costpricelistid
		if (cost_price_list_ID > 0) {
			// Without a saved list ID the server is not called and null is returned, not an empty
			// collection.
			conditions.addCondition("COSTPRICELIST_ID", 1, cost_price_list_ID, 9);
			data = ProxyAppServer.getInstance().getPlantMgr().getCostPriceListDetails(conditions);
		}
		
		
		// to remove productgroup filter and productgroup active filter
		co= conditions.getConditionForField(PG_FIELD);
		// The managed conditions are removed again, so the caller's criteria object comes back
		// without them and the next call rebuilds them from the group, checkbox and parent state
		// alone.
		if (co!=null) {
			conditions.removeCondition(co);
		}
		
		//remove filterForActive
		co= conditions.getConditionForField("filterForActiveOnly");
		if (co!=null) {
			conditions.removeCondition(co);
		}
		
		co= conditions.getConditionForField("COSTPRICELIST_ID");
		if (co!=null) {
			conditions.removeCondition(co);
		}
		
		return data;


	}

	/**
	 * Deletes the record from database
	 * @param id the id of the record to delete
	 */
	public void deleteRecord(long id) throws Exception {
		// Deletes the detail by ID through the generic delete for CostPriceListDetail.
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, CostPriceListDetail.class);

		//if the price type is internal calculated price then we have to check if we should enable or disable the editing of the fields from main form
		JCostPriceList jCostPriceList = (JCostPriceList) getParentPresentationObject();
		// For price type 3 the parent fields are enabled after the list's last detail is deleted
		// and disabled while any detail remains.
		if (jCostPriceList.getPriceType() == 3){
			long cost_price_list_ID = jCostPriceList.getCurrentObject().getID();
			boolean exists = ProxyAppServer.getInstance().getPlantMgr().existsCostPriceListDetail(cost_price_list_ID);
			if (!exists){
				((JCostPriceList) getParentPresentationObject()).enableFields(true);
			}else{
				((JCostPriceList) getParentPresentationObject()).enableFields(false);
			}

		}

	}


	/**
	 * Returns the dialog used to edit cost price list details
	 * @return the data entry form used to edit cost price list detail data
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new CostPriceListDetailDialog(getAccessLevel(), tableModel);
	}


	public void setCurrency(Currency currency) {
		this.currency = currency;
		// configureTable runs before the null check, so clearing the currency still resets the
		// amount column to 5 decimals.
		configureTable();
		table.repaint();
		if (null == currency)
			return;
		// E.g. a currency with 2 decimals gives Math.pow(10, 2) = 100.0, stored as 100; a null
		// currency leaves the previous value in place.
		tenPower = (int) Math.pow(10, currency.getDecimals());
	}



	private class CostPriceListDetailDialog extends JDataEntryDialog {

		public CostPriceListDetailDialog(int accessLevel, IABSTableModel myModel) throws Exception {
			super(accessLevel, myModel, true);
			// Title by priceType: 1 uses merchCostPrice, 2 proceCostPrice, 3
			// internalCalcCostPrice, and any other value standardPrice.
			setTitleForm(CostPriceListDetailTable.this.priceType == 1? res.getString("merchCostPrice") : 
				CostPriceListDetailTable.this.priceType == 2? res.getString("proceCostPrice") : 
					CostPriceListDetailTable.this.priceType == 3? res.getString("internalCalcCostPrice") : 
						res.getString("standardPrice"));

			((JCostPriceListDetail)getPresentationObject()).setVisible(CostPriceListDetailTable.this.priceType == 3);

		}

		protected JABSPresentationObject createPresentationObject() {
			return new JCostPriceListDetail();
		}

		@Override
		public boolean actionSave() {
			boolean ret = super.actionSave();
			// After a successful save the table reloads unless the parent form is in mode 1 or 6;
			// a failed save returns false without reloading.
			if (ret && CostPriceListDetailTable.this.getParentPresentationObject().getMode() != 1 &&
					CostPriceListDetailTable.this.getParentPresentationObject().getMode() != 6)
				CostPriceListDetailTable.this.populate();
			return ret;
		}
	}

	protected IABSTableModel initTableModel() {
		return new CostPriceListDetailTableModel();
	}

	/**
	 * Initializes thn TableColumnModel for the specific initialization of the table
	 * @return A TableColumnModel ready to be used for populating the table
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Six columns with model indexes 0 to 5; the description-sized column 1 is widest at 250
		// pixels.
		tcm.addColumn(new TableColumn(0, 80));
		tcm.addColumn(new TableColumn(1, 250));
		tcm.addColumn(new TableColumn(2, 90));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 75));
		tcm.addColumn(new TableColumn(5, 85));
		return tcm;
	}

	@Override
	protected void createAddToolPanel() {
		addToolPanel = new JPanel();
		if(res == null)
			res = ABSResourceBundle.getBundle("CostPriceList_Res");
		cbOnlyShowActive = new JCheckBox(res.getString("cbOnly_show_active"));
		// Checked by default, so the first load lists active entries only.
		cbOnlyShowActive.setSelected(true);
		addToolPanel.add(cbOnlyShowActive);
		// Each toggle reloads through populateLastSelectionCriteria so the new state takes effect
		// at once.
		cbOnlyShowActive.addItemListener(new OnlyActiveItemListener());
	}


	private class OnlyActiveItemListener implements ItemListener{
		public void itemStateChanged(ItemEvent ie){
			populateLastSelectionCriteria();
		}
	}
	
		@SuppressWarnings({ "unchecked", "unchecked" })
		public ArrayList getHeaderForPrint() {
			// Casts the parent object to CostPriceList; its code and description fill the print
			// header.
			CostPriceList cpl = (CostPriceList) getParentObject();
			ArrayList header = new ArrayList();
			
			// A bold title row, then code and description rows indented by three non-breaking
			// spaces; the labels are HTML fragments.
			header.add(new ABSPrintGridHeaderRow("<b>" + res.getString("Title") + "</b>",""));
			header.add(new ABSPrintGridHeaderRow("&nbsp;&nbsp;&nbsp;" + res.getString("Code"),cpl.getCode()));	
			header.add(new ABSPrintGridHeaderRow("&nbsp;&nbsp;&nbsp;" + res.getString("Description"),cpl.getDescription()));
			
			return header;
		}
			
	/**
	 * Configures table for display
	 */
	protected void configureTable() {
		// Default number of fraction digits for the amount column.
		int priceFractionDigitsNumber = 5;
		JCostPriceList jCostPriceList = (JCostPriceList) getParentPresentationObject();
		// Column 4 uses the currency's decimals only for price type 3 with a currency set; e.g.
		// type 3 with a 2-decimal currency shows 2 places, while type 1 or a missing currency
		// shows 5.
		if (jCostPriceList != null && jCostPriceList.getPriceType() == 3){
			table.setCellRenderer(4, new AmountCellRenderer(currency == null ? priceFractionDigitsNumber : currency.getDecimals(), false));
		}
		else{
			table.setCellRenderer(4, new AmountCellRenderer(priceFractionDigitsNumber, false));
		}

	}
	
	/**
	 * Reloads the current data after the columns are shown
	 */
	public void actionsAfterShowColumns(){
		populate();
	}
	
	public SelectionCriteria getLastSelectionCriteria() {
		// Returns the copy taken before the filters were stripped, or null before the first query.
		return lastSelectionCriteria;
	}
	
	
}
