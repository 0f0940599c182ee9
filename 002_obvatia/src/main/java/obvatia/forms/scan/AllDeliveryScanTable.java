package obvatia.forms.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dto.DTONumber;
import obvatia.forms.MainFrame;
import obvatia.models.scan.AllDeliveryScanTableModel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.DateChangeEvent;
import obvatia.swing.JABSDateChangeListener;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AllDeliveryScanTable extends BatchDeliveryNoteAbstractTable {
	
	/**
	 * Resource bundle for labels, loaded lazily by createHeaderPanel or getButtonsToolBarSpecial
	 * rather than at declaration.
	 */
	private transient ABSResourceBundle res;
	
	// GUI staff
	private JABSButton btnGenerateDeliveryNotes;
	/**
	 * Option group with value 1 for all scans and 2 for scans up to txtRouteDate; built only when
	 * scanning by route, so callers test isScanByRoute before reading it.
	 */
	private ABSRBBtnGroup rbAll;
	private JABSDateField txtRouteDate;
	// userInstruction components
	private JABSUserInstructionButton btnUserInstruction;
	private AbstractAction actionUserInstruction = null;
	
	private JABSButton btnContainerSticker;
	
	/**
	 * Renderer that gets the userInstructions reference and marks the fields containing such instructions
	 */
	private MyColorCellRenderer renderer;
	
	private AbstractAction actionGenerateDeliveryNotes = null;
	
	/**
	 * Constructor
	 * @param parentDataEntryForm reference to the parent dialog
	 */
	public AllDeliveryScanTable(JABSPresentationObject parentDataEntryForm){
		super(parentDataEntryForm, 1, false, 98);
		// Relies on res having already been loaded by createHeaderPanel or
		// getButtonsToolBarSpecial during construction.
		setTitle(res.getString("msgOutscanned_items_not"));
		setDelFromDatabase(true);
		setOneFaddingLabel();
		// Several rows may be selected because generateDeliveryNotes works on the whole selection.
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setSelectFirstLineAfterPopulate(false);
	}
	
	/**
	 * The renderer colours column 0 only after setUserInstructionsRendererParent has given it a
	 * model; until then it renders by default.
	 */
	protected void configureTable(){
		renderer = new MyColorCellRenderer();
		table.setCellRenderer(0, renderer);		
	}
	
	protected void createHeaderPanel(){
		// headerPanel stays null when not scanning by route, so no header is shown and rbAll and
		// txtRouteDate stay unset.
		headerPanel = null;
		if (isScanByRoute() == false) {
			return;
		}
		// Must precede the option group below, whose constructor reads labels from res.
		res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
		rbAll = (new AllDeliveryScanTable.AllRBBtnGroup()).createABSRBBtnGroup();
		// Defaults to "until date"; the listener is attached only afterwards, so it does not react
		// to this initial choice.
		rbAll.setSelectedValue(2);
		rbAll.addPropertyChangeListener(new AllChangeListener());
		txtRouteDate = new JABSDateField();
		txtRouteDate.addDateChangeListener(new JABSDateChangeListener() {
						
			// A date edit has the same effect as switching the option group: it calls
			// fireSelectionChanged.
			public void dateChanged(DateChangeEvent e){
				fireSelectionChanged();;
			}

		});
					
		headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		headerPanel.add(rbAll.getRBButton(1));
		headerPanel.add(rbAll.getRBButton(2));
		headerPanel.add(txtRouteDate);
	}
	
	/**
	 * Pairs option value 1 with the "all" label and 2 with the "until date" label, in that order.
	 */
	private class AllRBBtnGroup extends ABSRBBtnGroupModel{
		AllRBBtnGroup(){
			optionValues = new int[]{1, 2};
			optionText = new String[]{res.getString("lblAll"), res.getString("All_UntilDate")};
		}
	}
	
	/**
	 * Returns a customer only when every selected row belongs to the same customer ID, otherwise
	 * null; e.g. rows with IDs 5 and 5 give customer 5, while 5 and 7 give null, as does an empty
	 * selection. View rows are converted to model rows so sorting does not pick the wrong object.
	 */
	protected Customer getSelectedCustomer(){
		Customer cust;
		DeliveryScan sd;
		int no = table.getSelectedRowCount();
		if(no < 1)
			return null;
		int[] rows = table.getSelectedRows();
		int modelRow = table.convertViewRowToModelRow(rows[0]);
		sd = (DeliveryScan) getTableModel().getObjectAt(modelRow);
		long custID = sd.getCustomerLink().getID();
		for(int i = 1; i < no; i++) {
			modelRow = table.convertViewRowToModelRow(rows[i]);
			sd = (DeliveryScan) getTableModel().getObjectAt(modelRow);
			if(sd.getCustomerLink().getID() != custID)
				return null;
		}
		cust = new Customer(custID);
		cust.setNumber(sd.getCustomerLink().getCustomerNumber());
		cust.setName(sd.getCustomerLink().getName());
		return cust;
	}
	
	/**
	 * Returns null unless scanning by route with option 2 chosen; option 1 or non-route mode means
	 * no date limit.
	 */
	protected java.sql.Date getSelectedDate(){
		java.sql.Date untilRouteDate = null;
		if(isScanByRoute() && rbAll.getSelectedValue() == 2)
			untilRouteDate = txtRouteDate.getSQLDate();
		return untilRouteDate;
	}
	
	
	/**
	 * Set the parent dialog for the renderer and the dialog model
	 * @see obvatia.forms.scan.AllDeliveryScanTable.MyColorCellRenderer#setParentDialog(JBatchDeliveryNote, IABSTableModel)
	 */
	public void setUserInstructionsRendererParent(){
		// Casts the parent presentation object to JBatchDeliveryNote, so this must only be called
		// when that is the parent.
		renderer.setParentDialog((JBatchDeliveryNote)getParentPresentationObject(), getTableModel());
	}
	
	public void deleteRecord(long id) throws Exception {
	
	}
	
	
	/**
	 * GUI components on the upper bar of the table
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList getButtonsToolBarSpecial() {
		// Loaded here too because createHeaderPanel returns before loading res when not scanning
		// by route.
		res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
		// The superclass may return no list, in which case a new one is started.
		ArrayList list = super.getButtonsToolBarSpecial();
		if (list == null) {
			list = new ArrayList<>();
		}
		
		btnGenerateDeliveryNotes = new JABSButton(true);
		btnGenerateDeliveryNotes.setTABTraverseable(false);
		btnGenerateDeliveryNotes.setText("F8 " + res.getString("btnMakeDelNote_Text"));
		btnGenerateDeliveryNotes.setToolTipText(res.getString("btnMakeDelNote_Text"));
		btnGenerateDeliveryNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
		btnGenerateDeliveryNotes.setEnabled(false);
		actionGenerateDeliveryNotes = new AllDeliveryScanTable.GenerateDeliveryNotes();
		// F8 fires on key release because the last keystroke argument is true.
		this.linkActionToButton(actionGenerateDeliveryNotes, btnGenerateDeliveryNotes, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));
		
		btnUserInstruction = new JABSUserInstructionButton(getParentFrame(), "BatchDeliveryNote");
		actionUserInstruction = new UserInstructionAction(this);
		this.linkActionToButton(actionUserInstruction, btnUserInstruction, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK, true));
		this.linkActionToTable(actionUserInstruction, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK, false));
		
		btnContainerSticker = new JABSButton(true);
		btnContainerSticker.setText("F6 " + res.getString("btnContainerSticker"));
		btnContainerSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
		this.linkActionToButton(new AbstractAction("containerSticker") {
			public void actionPerformed(ActionEvent e) {
				containerSticker();
			}
		}, btnContainerSticker, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));
		
		list.add(btnGenerateDeliveryNotes);
		list.add(btnUserInstruction);
		// The sticker button is always built and wired, but it only appears on the toolbar when
		// the workstation setting allows it.
		if (ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
			list.add(btnContainerSticker);
		}
		return list;
	}
	
	protected class GenerateDeliveryNotes extends AbstractAction{
		public void actionPerformed(ActionEvent e){
			generateDeliveryNotes();
		}
	}
	
	
	
	/**
	 * Does nothing without a selection. The first pass collects departments (nulls skipped) and
	 * distribution points (nulls kept), and links each distribution point to its row's department.
	 * The second pass builds the delivery date, the customer-to-dates map and the route controls.
	 * Empty department or distribution point lists are passed on as null.
	 */
	protected void generateDeliveryNotes(){
		int[] selected = table.getSelectedRows();
		ArrayList departments = null;
		MakeDeliveryNoteDialog makeDialog;
		ArrayList distributionPoints = null;
		if(selected.length > 0) {
			//prepare arraylist for make delivery note dialog
			distributionPoints = new ArrayList<>();
			DeliveryScan ds;
			departments = new ArrayList<>();
			for(int i = 0; i < selected.length; i++){
				ds = (DeliveryScan) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(selected[i]));
				if(ds != null){	
					if(ds.getDepartmentLink() != null) {
						departments.add(ds.getDepartmentLink());
					}
					
					distributionPoints.add(ds.getDistributionPointLink());
					if(ds.getDistributionPointLink() != null) 
						ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
				}
			}
			// Anonymous subclass enables the "route" field only when scanning by route and takes
			// the "journeyReference" label from BatchDeliveryNote's bundle.
			makeDialog = new MakeDeliveryNoteDialog(MainFrame.getInstance(), getParentPresentationObject(), 0, distributionPoints) {
				public boolean isFieldEnabled(String fn, int oneMode) {
					if(fn.equalsIgnoreCase("route")){
						return isScanByRoute();
					}
					return super.isFieldEnabled(fn, oneMode);
				}
				
				public String getLabelFor(String fn) {
					if(fn.equalsIgnoreCase("journeyReference")){
						return BatchDeliveryNote.res.getString("journeyReference");
					}
					return super.getLabelFor(fn);
				}
			};
			makeDialog.setWithRoute(isScanByRoute());
			makeDialog.setParentTable(this, table.getSelectedRows());
			//prepare arraylist for make delivery note dialog
			CustomerLink customer = null;
			java.sql.Date dsPlannedDelDate = null;
			java.sql.Date deliveryDate = null;
			HashMap<CustomerLink, ArrayList<java.sql.Date>> customers = new HashMap<>();
			ArrayList<RouteControl> routecontrols = new ArrayList<>();
			
			java.sql.Date deliveryScansReferenceDate = null;
			// Same rule as getSelectedDate: only route mode with option 2 gives a reference date.
			if(isScanByRoute() && rbAll.getSelectedValue() == 2){
				deliveryScansReferenceDate = txtRouteDate.getSQLDate();
			}
			for(int i = 0; i < selected.length; i++){
				ds = (DeliveryScan) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(selected[i]));
				if(ds != null){
					customer = ds.getCustomerLink();
					dsPlannedDelDate = ds.getCalculatedPlannedDeliveryDate();
					// An empty map marks the first non-null row, whose planned date seeds
					// deliveryDate; any later differing date clears it, e.g. dates D, D keep D
					// while D, E leave null.
					if(customers.size() == 0){
						deliveryDate = dsPlannedDelDate;
					}else if(ABSUtil.compareSQLDates(deliveryDate, dsPlannedDelDate) != 0){
						deliveryDate = null;
					}
					if(customers.get(customer) == null) {
						// Starts the customer's list of distinct planned dates; later rows only
						// add dates not yet listed.
						customers.put(customer, (ArrayList<java.sql.Date>) Stream.of(dsPlannedDelDate).collect(Collectors.toList()));
					}else{
						if(customers.get(customer).contains(dsPlannedDelDate) == false) {
							customers.get(customer).add(dsPlannedDelDate);
						}
					}
					RouteControl dsRC = ds.getRouteControl();
					// A route control with a positive ID gets a plant DTO of (-1, customer ID); in
					// route mode a missing or unnumbered one is replaced by RouteControl(-2),
					// otherwise the scan's own route control is used as is.
					if(ds.getRouteControl() != null && ds.getRouteControl().getID() > 0) {
						dsRC.setDTOPlant(new DTONumber(-1L, customer.getID()));// direct customer
					}else if(isScanByRoute()){
						dsRC = new RouteControl(-2L);
					}
					// A route control not yet collected gets the customer added to its customer
					// list and is added itself; an already collected one instead looks for the
					// collected entry with the same ID lacking this customer.
					if(dsRC != null && routecontrols.contains(dsRC) == false) {
						if(dsRC.getCustomerIDList().contains(
												new CustomerLink(ds.getCustomerLink().getID())
								) == false
						) {
							ArrayList custList = dsRC.getCustomerIDList();
							custList.add(new CustomerLink(ds.getCustomerLink().getID()));
							dsRC.setCustomerIDList(custList);
						}
						routecontrols.add(dsRC);
					}else if(dsRC != null){
						for(RouteControl crtRC : routecontrols) {
							if(crtRC.getID() == dsRC.getID() 
									&& crtRC.getCustomerIDList().contains(new CustomerLink(ds.getCustomerLink().getID())) == false
							) {
								// Extends the list taken from the matching collected entry and
								// stores that list on dsRC, then stops at the first match.
								ArrayList<CustomerLink> custList = crtRC.getCustomerIDList();
								custList.add(new CustomerLink(ds.getCustomerLink().getID()));
								dsRC.setCustomerIDList(custList);
								break;
							}
						}
					}
				}
			}
			// Route controls are passed through ABSUtil.removeDuplicates before being shown.
			makeDialog.setRedisplayFields(
					ABSUtil.removeDuplicates(routecontrols),
					customers,
					(departments != null && departments.size() > 0) ? departments : null, 
					(distributionPoints != null && distributionPoints.size() > 0) ? distributionPoints : null,
					deliveryDate
			);
			if(deliveryScansReferenceDate != null){
				makeDialog.setDeliveryScansReferenceDate(deliveryScansReferenceDate);
			}
		}
	}
	
	/**
	 * The order matters: btnModify is set by row count and access level, but its final state comes
	 * from the single-row check at the end. Access level 1 turns generation off even when rows
	 * exist.
	 */
	@Override
	protected void refreshToolbar(){
		super.refreshToolbar();
		if(getTableModel().getRowCount() > 0){
			btnModify.setEnabled(true);
			btnGenerateDeliveryNotes.setEnabled(true);
		}else{
			btnGenerateDeliveryNotes.setEnabled(false);
		}
		if(getAccessLevel() == 1){
			btnModify.setEnabled(false);
			btnGenerateDeliveryNotes.setEnabled(false);
		}
		
		boolean gridFilled = tableModel.getRowCount() != 0; 
		// The instruction button is enabled only with rows present and with hasUserInstruction
		// true for getSelectedCustomer, which is null for mixed or empty selections.
		if(btnUserInstruction != null)
			btnUserInstruction.setEnabled(gridFilled && btnUserInstruction.hasUserInstruction(this.getSelectedCustomer()));
		
		btnModify.setEnabled(table.getSelectedRowCount() == 1);
		// A container sticker needs exactly one selected row.
		btnContainerSticker.setEnabled(table.getSelectedRowCount() == 1);
	}
  
  private class AllChangeListener implements PropertyChangeListener {    
          
	  /**
	   * Option 1 disables and clears the date; option 2 enables it and fills in the current date,
	   * then dependents are notified either way.
	   */
	  public void propertyChange(PropertyChangeEvent evt) {
		  if(rbAll.getSelectedValue() == 1){
			  txtRouteDate.setEnabled(false);
			  txtRouteDate.setDate(null);
		  }else{
			  txtRouteDate.setEnabled(true);
			  txtRouteDate.setDate(new java.sql.Date(System.currentTimeMillis()));
		  }
		  fireSelectionChanged();
	  }
  }
  
  
  /**
   * Create a dialog based on the parent presentation and the table model
   */
  protected DataEntryFormIC createDataEntryDialog() throws Exception {
	  // The dialog shares this table's model and access level.
	  return new DeliveryScanDialog(this, getAccessLevel(), tableModel);
  }
  
  /**
   * Create a special table Model for this record
   */
  @Override
  protected IABSTableModel initTableModel() {
	  return new AllDeliveryScanTableModel();
  }
  
  @Override
  public boolean isColumnSuposeToShow(int columnIndex) {
	  // Column 3 shows only in route mode, column 6 with out-scans without delivery or for EUT
	  // customers, and column 13 only for EUT customers; other columns follow the superclass.
	  if (columnIndex == 3){
		  return isScanByRoute();
	  }
	  if (columnIndex == 6){
		  return hasOutScanNoDelivery() || isCustomerEUT();
	  }
	  if(columnIndex == 13) {
		  return isCustomerEUT();
	  }
	  return super.isColumnSuposeToShow(columnIndex);
  }
  
  
  
  
  /**
   * Initialized the special columns for this record
   */
  protected TableColumnModel initTableColumnModel(){
	  // Three columns on model indices 0, 1 and 2, with preferred widths 110, 235 and 50.
	  TableColumnModel tcm = new DefaultTableColumnModel();
	  tcm.addColumn(new TableColumn(0, 110));
	  tcm.addColumn(new TableColumn(1, 235));
	  tcm.addColumn(new TableColumn(2, 50));
	  return tcm;
  }
  
  /**
   * Returns false while the instruction button has not yet been created by
   * getButtonsToolBarSpecial.
   */
  public boolean hasUserInstructions(long custId) {
	  boolean b = false;
	  if(btnUserInstruction != null)
		  b = btnUserInstruction.hasUserInstruction(new Customer(custId));
	  return b;
  }
	  
	/**
	 * In route mode a route control ID of 0 is sent as -2, and its route is passed only for a
	 * positive ID; e.g. ID 0 gives -2 with no route, ID 17 gives 17 with its route. That branch
	 * expects the scan to carry a route control. Outside route mode the ID sent is always -1.
	 */
	protected void setCurrentDeliveryScanInsideDialog(JDataEntryDialog dialog, DeliveryScan ds){
		if(ds == null)
			return;
		if(isScanByRoute()){
			// a route control without id stands for the direct plant
			final long routeControlID = ((ds.getRouteControl().getID() == 0) ? -2L : ds.getRouteControl().getID());
			((JDeliveryScan)dialog.getPresentationObject()).setRedisplayFields(
					(routeControlID > 0) ? ds.getRouteControl().getRoute() : null,
					ds.getCustomerLink(),
					ds.getDepartmentLink(),
					ds.getDistributionPointLink(),
					routeControlID,
					this.getPlantDepartmentId(),
					null
			);
		}else{
			((JDeliveryScan)dialog.getPresentationObject()).setRedisplayFields(
					null, 
					ds.getCustomerLink(),
					ds.getDepartmentLink(),
					ds.getDistributionPointLink()
					, -1L,
					this.getPlantDepartmentId(), null);
		}
		  
	}
	
	/**
	 * Renderer that colors the cells of customers having user instructions
	 */
	public static class MyColorCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Both fields stay null until setParentDialog is called; without a model the cell is
		 * rendered by the superclass alone.
		 */
		private JBatchDeliveryNote parentDialog;
		private IABSTableModel model;
		
		public void setParentDialog(JBatchDeliveryNote parentDialog, IABSTableModel model){
			this.parentDialog = parentDialog;
			this.model = model;
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			if(model != null){
				int modelRow = ((JABSTable) table).convertViewRowToModelRow(row);
				DeliveryScan delivScan = (DeliveryScan) model.getObjectAt(modelRow);
				Color color = table.getBackground();
				long custId = delivScan != null ? delivScan.getCustomerLink().getID() : -1L;
				if(custId > 0 && parentDialog != null && parentDialog.hasUserInstructions(custId))
					color = ABSSettings.COLOR_USERINFO;
				setBackground(color);
				// Right alignment is applied only once a model is set, and it stays on the shared
				// renderer for later cells.
				setHorizontalAlignment(SwingConstants.RIGHT);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
	}


	/** Ctrl+I: the instructions of the customer of the selected row. */
	private static class UserInstructionAction extends AbstractAction {
		/**
		 * Reads btnUserInstruction directly, so the action is only usable after
		 * getButtonsToolBarSpecial has created the button.
		 */
		private final AllDeliveryScanTable table;

		UserInstructionAction(AllDeliveryScanTable table) {
			this.table = table;
		}

		public void actionPerformed(ActionEvent e) {
			// Passes getSelectedCustomer, which is null when the selection is empty or spans
			// several customers.
			table.btnUserInstruction.showManualInfo(table.getSelectedCustomer());
		}
	}
}
