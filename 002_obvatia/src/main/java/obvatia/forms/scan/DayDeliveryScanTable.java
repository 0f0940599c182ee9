/*
 * Lists delivery scans for a date chosen in the header and turns selected rows into delivery
 * notes. Changing the header date refreshes the grid, and getSelectedDate returns that date as a
 * java.sql.Date. The toolbar adds F8 to generate delivery notes, F6 for a container sticker when
 * the workstation setting allows it, and mark all and unmark all buttons. refreshToolbar enables
 * these from row count, selection and access level. generateDeliveryNotes groups the selected
 * scans into distinct route controls, customers and delivery points per route control and
 * customer, then hands these with the date to a MakeDeliveryNoteDialog.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.forms.MainFrame;
import obvatia.models.scan.DayDeliveryScanTableModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DayDeliveryScanTable extends BatchDeliveryNoteAbstractTable {
	/**
	 * This field has no initializer, so the bundle assigned in createHeaderPanel during super
	 * construction is not reset when this class's field initializers run.
	 */
	private transient ABSResourceBundle res;
	private JABSButton btnGenerateDeliveryNotes; 
	private JABSButton btnContainerSticker;
	private JABSDateField txtDeliveryDate;
	private JABSButton btnMarkAll;
	private JABSButton btnUnMarkAll;
	
	/**
	 * Created in getButtonsToolBarSpecial and bound both to F8 and to the generate button.
	 */
	private AbstractAction actionGenerateDeliveryNotes = null; 

    public DayDeliveryScanTable(JABSPresentationObject parentDataEntryForm) {
    		super(parentDataEntryForm, 2, false, 98);
    		
	        // res is loaded in createHeaderPanel, called while the super class is constructed
	        setTitle(res.getString("msgOutscanned_items_not"));
	        setDelFromDatabase(true);
	        // Multiple intervals let the user pick any set of scans for one delivery-note run.
	        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	        setOneFaddingLabel();
	        setSelectFirstLineAfterPopulate(false);
    }

    protected void createHeaderPanel() {
        headerPanel = null;
        res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        JLabel lblDeliveryDate = new JLabel();
        lblDeliveryDate.setText(res.getString("lblDate_Text"));
        txtDeliveryDate = new JABSDateField();
        lblDeliveryDate.setLabelFor(txtDeliveryDate);
        // Every date change reloads the grid so it shows the scans for the new date.
        txtDeliveryDate.addDateChangeListener(new DateChangeListener() {
			@Override
			public void dateChanged(DateChangeEvent arg0) {
				gridRefresh();
			}
		});

        headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        headerPanel.add(lblDeliveryDate);
        headerPanel.add(txtDeliveryDate);
    }//createHeaderPanel

    
    protected Date getSelectedDate(){return txtDeliveryDate.getSQLDate();}
    
    public void deleteRecord(long id) throws Exception {
    }

    protected ArrayList getButtonsToolBarSpecial() {
    	// Reloads the bundle so the button labels do not depend on createHeaderPanel having run
    	// first.
    	res = ABSResourceBundle.getBundle("BatchDeliveryNote_Res");
        ArrayList list = super.getButtonsToolBarSpecial();
        // The base class may return null; a new list keeps the additions below working.
        if (list == null) list = new ArrayList();
        
        btnGenerateDeliveryNotes = new JABSButton(true);
        btnGenerateDeliveryNotes.setTABTraverseable(false);
        btnGenerateDeliveryNotes.setText("F8 " + res.getString("btnMakeDelNote_Text"));
        btnGenerateDeliveryNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
        btnGenerateDeliveryNotes.setToolTipText(res.getString("btnMakeDelNote_Text"));
        // Starts disabled; refreshToolbar enables it once the grid has rows and the access level
        // allows it.
        btnGenerateDeliveryNotes.setEnabled(false);
        
        actionGenerateDeliveryNotes = new GenerateDeliveryNotes();
        
        // The true flag in getKeyStroke makes F8 fire on key release rather than on key press.
        linkActionToButton(actionGenerateDeliveryNotes, btnGenerateDeliveryNotes, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true));
        list.add(btnGenerateDeliveryNotes);


        btnContainerSticker = new JABSButton(true);
        btnContainerSticker.setText("F6 " + res.getString("btnContainerSticker"));
        btnContainerSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));
 
        linkActionToButton(new AbstractAction("containerSticker") {
                           public void actionPerformed(ActionEvent e) {
                               printContainerSticker();
                           }
                           }, 
                           btnContainerSticker, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true));
        
        // The sticker button and its action are always created, but the button is added to the
        // toolbar only when the workstation setting asks for container stickers.
        if (ABSSettings.getWorkstationSettings().isPrintContainerSticker())
            list.add(btnContainerSticker);
        
        btnMarkAll = new JABSButton(true);
        btnMarkAll.setText(res.getString("btnMarkAll_Text")); 
       	btnMarkAll.setToolTipText(res.getString("btnMarkAll_ToolTipText"));
       	
       	btnMarkAll.setTABTraverseable(false);
       	btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/selectall.gif"));
       	// Ctrl+A reaches this action through the window-wide input map, while a click goes through
       	// actionMarkAll; both select every row and refresh the toolbar.
       	AbstractAction markAllAction = new AbstractAction("markall") {
			public void actionPerformed(ActionEvent e) {
				table.setRowSelectionInterval(0,tableModel.getRowCount()-1);
				refreshToolbar();
			}
       	};
        btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A,KeyEvent.CTRL_MASK,true),"markall");
        // The action map key is the action's Name, "markall", which matches the input map entry
        // above.
        btnMarkAll.getActionMap().put(markAllAction.getValue("Name"), markAllAction);
        btnMarkAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				actionMarkAll();
			}});
      	list.add(btnMarkAll);
        btnUnMarkAll = new JABSButton(true);
        btnUnMarkAll.setText(res.getString("btnUnMarkAll_Text")); 
        btnUnMarkAll.setToolTipText(res.getString("btnUnMarkAll_ToolTipText"));
        btnUnMarkAll.setTABTraverseable(false);
        btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deselectall.gif"));
        // Unmark all selects only the first row instead of clearing the selection, so one row
        // stays marked.
        AbstractAction unmarkAllAction = new AbstractAction("unmarkall") {
			public void actionPerformed(ActionEvent e) {
				table.setRowSelectionInterval(0,0);
				refreshToolbar();
			}
       	};
        btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U,KeyEvent.CTRL_MASK,true),"unmarkall");
        btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue("Name"), unmarkAllAction);
        btnUnMarkAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				actionUnMarkAll();
			}});
        list.add(btnUnMarkAll);
        return list;
    }//getButtonsToolBarSpecial

    /**
     * Does nothing when no row is selected.
     */
    protected void generateDeliveryNotes() {
    	int[] selected = table.getSelectedRows();
    	if(selected.length > 0){
	        // The dialog subclass forwards removals to the parent table, which must be a
	        // BatchDeliveryNoteParentTable; a failure is shown in an error dialog and printed
	        // instead of being thrown.
	        MakeDeliveryNoteDialog makeDialog = new MakeDeliveryNoteDialog(MainFrame.getInstance(),
	        																 getParentPresentationObject(),
	        																 1,
	        																 false){
		        protected void toBeRemovedFromTableModel(PersistentObject objectToBeRemove) {
		        	try {
						((BatchDeliveryNoteParentTable)parentTable).toBeRemovedFromTableModel(objectToBeRemove);
					} catch (Exception e) {
						MainFrame.getInstance().showErrorDlg(e.getMessage());						
						e.printStackTrace();
					}
				}
        	};
	        makeDialog.setWithRoute(true);
	        makeDialog.setParentTable(this, selected);

            ArrayList<RouteControl> routecontrols = new ArrayList<RouteControl>();
            CustomerLink customer = null;
            ArrayList<CustomerLink> customers = new ArrayList<CustomerLink>();
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<Long, HashMap<Long,ArrayList<Long>>>();
            HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = new HashMap<Long, ArrayList<Long>>();
        	
    		for (int i=0; i<selected.length; i++)
    		{
    			// Selected view rows are mapped to model rows before fetching, so a sorted or
    			// filtered view still yields the right scan; a null row is skipped.
    			DeliveryScan ds = (DeliveryScan) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(selected[i]));
    			if(ds != null){
	    			// Each selected scan's route control gets the header date as its driving date.
	    			ds.getRouteControl().setDrivingDate(txtDeliveryDate.getSQLDate());
	    			RouteControl rc = ds.getRouteControl();
	    			// A route control without a customer list gets an empty one so the contains
	    			// and add calls below can work.
	    			if (rc.getCustomerIDList() == null)
	    			{
            			ArrayList<CustomerLink> custIDs = new ArrayList<CustomerLink>();
            			rc.setCustomerIDList(custIDs);
	    			}
	    			customer = ds.getCustomerLink();
	    			// customers keeps each customer once, in the order first seen, for the dialog.
	    			if (!customers.contains(ds.getCustomerLink()))
	    			{
	    				customers.add(customer);
	    			}
	    			if (!rc.getCustomerIDList().contains(customer))
            		{
	            		ArrayList<CustomerLink> l = rc.getCustomerIDList();
	            		l.add(customer);
	            		rc.setCustomerIDList(l);
            	    }
					
            		// Route controls are added once per scan, so duplicates are possible;
            		// ABSUtil.removeDuplicates strips them before the dialog gets the list.
            		routecontrols.add(rc);
            		// Scans can carry distinct RouteControl objects with the same ID, and this
            		// merge copies this one's customers into every listed entry with that ID.
            		// Example: scan A has route control 5 with customer 1, and scan B has a
            		// separate route control 5 with customer 2. After B, the first entry holds
            		// customers 1 and 2, while B's own entry holds only 2.
            		updateRouteControlForCustomerIds(routecontrols, rc);
            		
            		// delivery points grouped by route control and customer
	            	Long rcKey = ds.getRouteControl().getID();
	            	// The inner map is looked up by route control ID, so scans of the same route
	            	// control share one map from customer to delivery points.
	            	deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey);
	            	if (deliveryPointsPerCustomerId == null)
	            	{
	            		deliveryPointsPerCustomerId = new HashMap<Long, ArrayList<Long>>(); 
	            	}
	            	Long key = ds.getCustomerLink().getID();
	                // A system user ID above zero is recorded as a delivery point for the
	                // customer; zero or less removes that customer's entry. Example: scans of
	                // route control 5 for customer 7 with IDs 11 and 12 give {5: {7: [11, 12]}},
	                // and a later scan of customer 7 with ID 0 drops the 7 entry.
	                if (ds.getCustomerLink().getSystemUserID() > 0)
	                {
	                	ArrayList<Long> delPoints = deliveryPointsPerCustomerId.get(key);
	                	if (delPoints == null)
	                	{
	                		delPoints = new ArrayList<Long>();
	                	}
	                	delPoints.add(Long.valueOf(ds.getCustomerLink().getSystemUserID()));
	                	deliveryPointsPerCustomerId.put(key, delPoints);
	                }
	                else
	                	deliveryPointsPerCustomerId.remove(key);

	                // The inner map is put back on every pass so that a newly created one is
	                // stored.
	                deliveryPointsPerCustomerAndRouteControlId.put(rcKey, deliveryPointsPerCustomerId);
            	}//if
    		}//for 
        	
    		makeDialog.setDeliveryPointsToBeProcessed(deliveryPointsPerCustomerAndRouteControlId);

    		makeDialog.setRedisplayFields(ABSUtil.removeDuplicates(routecontrols), customers, null, null, txtDeliveryDate.getSQLDate());
            makeDialog.setVisible(true);
    	}//if
    }//generateDeliveryNotes


	/**
	 * Adds the customers of the given route control to every route control in the list with the same id.
	 */
	private void updateRouteControlForCustomerIds(ArrayList<RouteControl> routecontrols, RouteControl routecontrol) {
		for (RouteControl crtRC : routecontrols) {
			// Only entries with the same ID are changed, and customers already listed are not
			// added twice.
			if(crtRC.getID() == routecontrol.getID()) {
				for (CustomerLink customer : routecontrol.getCustomerIDList()) {
					if(!crtRC.getCustomerIDList().contains(customer)) {
						crtRC.getCustomerIDList().add(customer);
					}
				}//for
			}//if
		}//for
	}//updateRouteControlForCustomerIds
    
	protected void refreshToolbar() {
		super.refreshToolbar();
		// mark all / unmark all are only allowed with full access
        boolean gridFilled = tableModel.getRowCount() != 0;
		// Access level 0 counts as full access here.
		boolean fullAccess = getAccessLevel() == 0;
		btnMarkAll.setEnabled(fullAccess && gridFilled);
		btnUnMarkAll.setEnabled(fullAccess && gridFilled);
		// When there are rows, modify and the sticker need exactly one selected row, while
		// generating needs only that rows exist.
		if (getTableModel().getRowCount() > 0)
		{
			btnModify.setEnabled(table.getSelectedRows().length == 1);
			btnGenerateDeliveryNotes.setEnabled(true);
			btnContainerSticker.setEnabled((table.getSelectedRows().length == 1));
		}
		else 
		{
			btnGenerateDeliveryNotes.setEnabled(false);
			btnContainerSticker.setEnabled(false);
		}
        // Access level 1 turns off modify and generating after the checks above, whatever the
        // selection.
        if(getAccessLevel() == 1)
        {
			btnModify.setEnabled(false);
			btnGenerateDeliveryNotes.setEnabled(false);
        }
	}//refreshToolbar

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
        // Each call creates a DeliveryScanDialog tied to this table, the current access level and
        // the table model.
        return new DeliveryScanDialog(this, getAccessLevel(), tableModel);
    }
	
    protected IABSTableModel initTableModel() {
        return new DayDeliveryScanTableModel();
    }

    /**
     * Six model columns, 0 to 5, with preferred widths between 50 and 150 pixels.
     */
    protected TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 100));
        tcm.addColumn(new TableColumn(1, 150));
        tcm.addColumn(new TableColumn(2,  80));
        tcm.addColumn(new TableColumn(3, 110));
        tcm.addColumn(new TableColumn(4, 150));
        tcm.addColumn(new TableColumn(5, 50));
        return tcm;
    }

    public boolean isColumnSuposeToShow(int columnIndex)
    {
        // Column 6 is shown when hasOutScanNoDelivery or isCustomerEUT holds, column 13 only when
        // isCustomerEUT holds; all other columns follow the base table.
        switch (columnIndex)
        {
            case 6:
            	return hasOutScanNoDelivery() || isCustomerEUT();
            case 13:
            	return isCustomerEUT();
            default:
                return super.isColumnSuposeToShow(columnIndex);
        }
    }

    protected void setCurrentDeliveryScanInsideDialog(JDataEntryDialog dialog, DeliveryScan ds)
    {
    	// A null scan leaves the dialog unchanged. Otherwise the JDeliveryScan form gets the
    	// scan's route, customer, department, distribution point and route control ID, plus this
    	// table's plant department.
    	if(ds == null) return;
    	
    	((JDeliveryScan)dialog.getPresentationObject()).setRedisplayFields(ds.getRouteControl().getRoute(),
				ds.getCustomerLink(),
				ds.getDepartmentLink(),
				ds.getDistributionPointLink(),
				ds.getRouteControl().getID(),
				getPlantDepartmentId(),
				null);
    }


	/**
	 * Button path for mark all: it selects rows 0 to rowCount-1, so rows 0 to 9 for a grid of ten
	 * rows.
	 */
	public void actionMarkAll()         {
		table.setRowSelectionInterval(0,tableModel.getRowCount()-1);        	
		refreshToolbar();
	}//actionMarkAll
	/**
	 * Button path for unmark all; it leaves only row 0 selected.
	 */
	public void actionUnMarkAll(){
		table.setRowSelectionInterval(0,0);        	
		refreshToolbar();
	}
    
	/**
	 * Action behind both the F8 binding and the generate button.
	 */
	protected class GenerateDeliveryNotes extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            generateDeliveryNotes();
        }
    }
}//class DayDeliveryScanTable
