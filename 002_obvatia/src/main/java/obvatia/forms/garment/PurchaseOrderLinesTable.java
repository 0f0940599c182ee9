/*
 * Shows the lines of one purchase order inside a parent form, hides fulfilled lines by default and
 * limits editing and toolbar buttons by the order's status code and access level. Adding or
 * changing a line goes through the inner PurchaseOrderLinesDialog, which shares this panel's table
 * model. Before saving, it rejects duplicate lines found on the server or in the table. In parent
 * mode 2 it then reloads the lines and brings the order amount on the stored header into line. The
 * hasAdvancedPurchasing flag, read once in the constructor, decides which line form is used, which
 * fields count in the duplicate check and how the confirm date is kept.
 */
package obvatia.forms.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.models.garment.PurchaseOrderLineTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.ComoBoxCellEditor;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PurchaseOrderLinesTable extends JABSTablePanel
{	

	ABSResourceBundle res;
	JCheckBox cbHideFullfilledLines;
	AmountCellRenderer renderer;
	AmountCellRenderer renderer2;
	JABSPresentationObject parentDataEntryForm;
	Status status;
    boolean hasAdvancedPurchasing;


	//==========================================================================
	/**
	 * Constructor
	 * 
	 * @param parentDataEntryForm
	 *            JABSPresentationObject
	 */
	public PurchaseOrderLinesTable(JABSPresentationObject parentDataEntryForm)
	{
		super(false, 111);
		setTitle(res.getString("titleOrderedItems"));
		setAccessLevel(parentDataEntryForm.getAccessLevel());
		setDelFromDatabase(true);
		setParentPresentationObject((JABSPresentationObjectGeneric) parentDataEntryForm);
		this.parentDataEntryForm = parentDataEntryForm;
        try
        {
            // The module is looked up for the plant of the current business unit; if the lookup
            // throws, the flag stays false and the plain line form and simpler duplicate rule are
            // used.
            hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(((ABSSettings.getCurrentBusinessUnit().getPlant().getCode())), "ADVANCEDPURCHASING");
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex); 
        }
	}

	//==========================================================================
	/**
	 * createAddToolPanel
	 */
	protected void createAddToolPanel()
	{
		addToolPanel = new JPanel();
		res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		cbHideFullfilledLines = new JCheckBox(res.getString("cbHideFullfilledLines"));
		cbHideFullfilledLines.addItemListener(new MyItemListener());
    	// The listener is attached first, so this change from unselected to selected already fires
    	// it; the next line applies the filter again directly.
    	cbHideFullfilledLines.setSelected(true);
    	((ABSPOActiveChildTableModel)tableModel).setShowOnlyActive(cbHideFullfilledLines.isSelected(), false);
		addToolPanel.add(cbHideFullfilledLines);
	}

	//==========================================================================
	/**
	 * createDataEntryDialog
	 * 
	 * @return DataEntryFromIC
	 */
	protected DataEntryFormIC createDataEntryDialog() throws Exception
	{
		return new PurchaseOrderLinesDialog(getAccessLevel(), tableModel);
	}

	//==========================================================================
	/**
	 * deleteRecord
	 * 
	 * @param id
	 *            long
	 */
	public void deleteRecord(long id) throws Exception
	{
        // Deletes on the server at once by line ID, matching setDelFromDatabase(true) in the
        // constructor.
        ProxyAppServer.getInstance().getGarmentMgr().deletePurchaseOrderLine(id);
	}

	//==========================================================================
	/**
	 * initTableModel
	 * 
	 * @return IABSTableModel
	 */
	protected IABSTableModel initTableModel()
	{
		return new PurchaseOrderLineTableModel()
		{
			public void setValueAt(Object value, int row, int col)
			{
				super.setValueAt(value, row, col);
				// Each edit fires a row update, which reaches tableChanged below as an UPDATE
				// event.
				fireTableRowsUpdated(row, row);
			}

			public boolean isCellEditable(int row, int col)
			{
				// Cells are editable only while the order status code is "10", "20" or "05"; under
				// any other code every cell is read-only, whatever the superclass allows.
				if (getStatus().getCode().equals("10")
						|| getStatus().getCode().equals("20")
						|| getStatus().getCode().equals("05"))
				{
					return super.isCellEditable(row, col);
				}
				else
					return false;
			}
		};
	}

	//==========================================================================
	/**
	 * tableChanged
	 * 
	 * @param e
	 *            TableModelEvent
	 */
	public void tableChanged(TableModelEvent e)
	{
		super.tableChanged(e);
		// Only UPDATE and INSERT events notify listeners; old and new values differ, so the
		// property change is always delivered, while deletions fire nothing here.
		if (e.getType() == TableModelEvent.UPDATE || e.getType() == TableModelEvent.INSERT)
			firePropertyChange("tableModel", true, false);
	}

	//==========================================================================
	/**
	 * initTableColumnModel
	 * 
	 * @return TableColumnModel
	 */
	protected TableColumnModel initTableColumnModel()
	{
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 80));
		tcm.addColumn(new TableColumn(2, 80));
		// Indices are model columns, so model column 20 (the tax code column edited in
		// configureTable) is shown fourth, between columns 2 and 3.
		tcm.addColumn(new TableColumn(20, 80));
        tcm.addColumn(new TableColumn(3, 80));
		tcm.addColumn(new TableColumn(4, 80));
		tcm.addColumn(new TableColumn(5, 80));
		tcm.addColumn(new TableColumn(6, 80));
		tcm.addColumn(new TableColumn(7, 80));
		tcm.addColumn(new TableColumn(8, 80));
		tcm.addColumn(new TableColumn(9, 80));
        tcm.addColumn(new TableColumn(10, 100));
		return tcm;
	}

	//==========================================================================
	public void actionRefreshGrid()
	{
		// Stops when actionsBeforeRefresh refuses; otherwise only the after-refresh hook runs
		// here.
		if (actionsBeforeRefresh() == false)
			return;
		PurchaseOrderHeader po = (PurchaseOrderHeader) getParentObject();
		actionsAfterRefresh();
	}

	//==========================================================================
	/**
	 * configureTable
	 */
	protected void configureTable()
	{
		// Separate renderers let populate give column 3 the currency's decimals and column 10 its
		// invoice amount decimals.
		renderer = new AmountCellRenderer();
		renderer2= new AmountCellRenderer();
		table.setCellRenderer(3, renderer);
		table.setCellRenderer(10, renderer2);

		PurchaseOrderLineTableModel model = (PurchaseOrderLineTableModel) getTableModel();
		// Only with the FININTERFACEPOS module does column 20 get a combo box editor built from
		// the tax code options.
		if (model.getFININTERFACEPOSModule())
		{
			JABSOptionsComboBox editor = (new PurchaseOrderLineTableModel.TaxCodeRBBtnGroupModel()).createComboBox();
			table.setCellEditor(20, new ComoBoxCellEditor(editor));
			table.setCompFocusWhenEditStop(table);
		}
	}

	//==========================================================================
	public void setFocusWhenEditStop()
	{
		requestFocus();
	}

	//==========================================================================
	/**
	 * populate
	 * 
	 * @param data
	 *            ArrayList
	 */
	public void populate(ArrayList data)
	{
		PurchaseOrderHeader po = (PurchaseOrderHeader) getParentObject();
		if (po != null)
		{
			// Status "40" unchecks the filter so all lines show; nothing here checks it again for
			// other statuses, so the checkbox keeps its previous state.
			if (po.getStatus().getCode().equals("40"))
				cbHideFullfilledLines.setSelected(false);
		}
		PurchaseOrderLineTableModel model = (PurchaseOrderLineTableModel) getTableModel();
		// The status is taken from the parent order only when one is set, as above and below.
		if (po != null)
			model.setStatus(po.getStatus());
		ABSPOActiveChildTableModel poChildTM = (ABSPOActiveChildTableModel)tableModel;
		poChildTM.populate(data);
		// The filter is applied again after new data is loaded, since populate replaces the rows.
		poChildTM.setShowOnlyActive(cbHideFullfilledLines.isSelected(),false);
		// Without a currency the renderers keep whatever fraction digits they had before.
		if (po != null && po.getCurrency() != null)
		{
			renderer.setFractionDigits(po.getCurrency().getDecimals());
			renderer2.setFractionDigits(po.getCurrency().getInvoiceAmountDecimals());
		}
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception
	{
		return null;
	}
	public ArrayList saveChangedLine()
    {
        PurchaseOrderLineTableModel model = (PurchaseOrderLineTableModel) getTableModel();
        // Returns null when the module is absent, but an empty list when no line is marked for
        // update.
        if (!model.getFININTERFACEPOSModule())
            return null; 
        ArrayList dataTable = getTableModel().getDataArray();
        Iterator it = dataTable.iterator();
        ArrayList polList = new ArrayList();
        while (it.hasNext())
        {
            PurchaseOrderLine pol = (PurchaseOrderLine) it.next();
            if (pol.getDbFlag() == 'U')
            {
               polList.add(Long.valueOf(pol.getID()));
               polList.add(pol.getTaxCode());
            }
        }
        return polList;
    }

	//==========================================================================
	private class MyItemListener implements ItemListener
	{
		/**
		 * Fires on both selection and deselection, so either state is applied to the model.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			((ABSPOActiveChildTableModel)tableModel).setShowOnlyActive(cbHideFullfilledLines.isSelected(),false);
		}
	}

	//==========================================================================
	public ArrayList getHeaderForPrint()
	{
		ArrayList header = new ArrayList();
		PurchaseOrderHeader po = (PurchaseOrderHeader) getParentObject();
		// Builds the single print header row from the parent order's number and order date.
		header.add(new ABSPrintGridHeaderRow("Purchase Order", Long.valueOf(po
				.getPurchaseOrderNumber()), po.getOrderDate()));
		return header;
	}

	/**
	 * The function sets the toolbar buttons enable or disable
	 */
	protected void refreshToolbar()
	{
		super.refreshToolbar();
		PurchaseOrderHeader po = (PurchaseOrderHeader) getParentObject();
		if (getParentPresentationObject() == null || po == null)
			return;
		// Example: access level 0, status "05", mode not 1 and three rows gives readOnly false and
		// waitForApprove true, so add, delete, duplicate and modify are all enabled. Status "40"
		// instead makes readOnly true and disables modify.
		boolean readOnly = getParentPresentationObject().getAccessLevel() == 1
				|| po.getStatus().getCode().equals("40")
				|| po.getStatus().getCode().equals("50");
		boolean addMode = getParentPresentationObject().getMode() == 1;
		boolean waitForApprove = getParentPresentationObject().getAccessLevel() == 0
				&& po.getStatus().getCode().equals("05");
		boolean gridFilled = tableModel.getRowCount() != 0;
		btnAdd.setEnabled(addMode || waitForApprove);
		btnDelete.setEnabled((addMode || waitForApprove) && gridFilled);
		btnDuplicate.setEnabled((addMode || waitForApprove) && gridFilled);
		btnModify.setEnabled(!readOnly && gridFilled);
		// Runs after the individual button settings, passing whether this panel itself has access
		// level 1.
		super.adjustToolbarButtons(getAccessLevel() == 1);
	}

	//==========================================================================
	public class PurchaseOrderLinesDialog extends JDataEntryDialog
	{
		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res"); 
		/**
		 * Set through setOOS; while false, canChangeRecord simply defers to the superclass.
		 */
		private boolean isOOS = false;
		/**
		 * Constructor.
		 * 
		 * @param accessLevel
		 *            int
		 * @param myModel
		 *            IABSTableModel
		 * @throws java.lang.Exception
		 */
		public PurchaseOrderLinesDialog(int accessLevel, IABSTableModel myModel)
				throws Exception
		{
			super(accessLevel, myModel, true);
			setTitleForm(res.getString("titlePurchaseOrderDialog"));
		}
		
		/**
		 * In OOS mode this returns false only when child dialogs cannot close. Otherwise it
		 * updates the current grid row and accepts, clearing the changed flag rather than keeping
		 * unsaved changes pending.
		 */
		protected boolean canChangeRecord()
		{
			if (!isOOS)
				return super.canChangeRecord();
			 
			if (!absPresentationObject.canCloseChildDialogs())
                return false;

			if (absPresentationObject.isSomethingChanged() == false)
			{
				updateCurrentRecordGrid();
				return true;
			}

			if (getAccessLevel() == 1)
			{
				updateCurrentRecordGrid();
				return true;
			}

			if (getState() == Frame.ICONIFIED)
			{
				// Location and size are read before leaving the iconified state and put back
				// afterwards, so the dialog reappears where it was.
				Point p = getLocation();
				Dimension size = getSize();
				setState(Frame.NORMAL);
				setLocation(p);
				setSize(size);
				setVisible(true);
			}
			absPresentationObject.setSomethingChanged(false);
			updateCurrentRecordGrid();
			return true;		 
		}
		
		protected JABSPresentationObject createPresentationObject()
		{
		    // Must agree with actionClose, which casts the presentation object to the advanced
		    // form when this flag is set.
		    if (hasAdvancedPurchasing)
                return new JPurchaseOrderLineForAdvancedPurchasing();
		    else
		        return new JPurchaseOrderLine();
		}

		public boolean saveCurrentRecord()
		{
		    // -1 means no match on the server; if the lookup throws, it stays -1 and the table
		    // check still runs, while any value from 0 upward rejects the save.
		    long existsPOL = -1;
		    PurchaseOrderLine currentPOL= (PurchaseOrderLine)absPresentationObject.getCurrentObject();
		    try {
              existsPOL = ProxyAppServer.getInstance().getGarmentMgr().existsPOL(currentPOL);
            }
		    catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }
            if (existsPOL > -1)
            {
                JOptionPane.showMessageDialog(this,
                        res.getString("msgPOLalreadyExists"));
                return false; 
            }
		    
		    // A row clashes when header, product, size, quality grade and unique-item flag all
		    // match. In modes 1 and 4 every row is compared; in mode 2 only rows with another ID,
		    // so an edited line never clashes with itself. Other modes skip the check.
		    ArrayList<PurchaseOrderLine> otherLinesInPOTable = tableModel.getDataArray(); 
		    for (PurchaseOrderLine pol : otherLinesInPOTable)
		    {
		        if  (((pol.getPurchaseOrderHeader().getID() == currentPOL.getPurchaseOrderHeader().getID()) &&
		          (pol.getProduct().getID() == currentPOL.getProduct().getID()) &&
		          (pol.getSizeDefinition().getID() ==  currentPOL.getSizeDefinition().getID()) &&
		          (pol.getQualityGrade().getID() == currentPOL.getQualityGrade().getID()) &&
		          (pol.isUniqueitem() == currentPOL.isUniqueitem()))&&
		          ( absPresentationObject.getMode() == 1 || 
		                  absPresentationObject.getMode() == 4 ||
		                  ((pol.getID() !=  currentPOL.getID()&& absPresentationObject.getMode() == 2 ))))
                {
		            // With advanced purchasing, a key match rejects only when all three
		            // modifications and the prewash flag also match; without it, the key match
		            // alone rejects.
		            if (hasAdvancedPurchasing)
                    {  
    		            // Each modification is equal when both are null or both are equal; one
    		            // null and one set counts as different.
    		            if ( ((pol.getModification1() != null && pol.getModification1().equals(currentPOL.getModification1())) || (pol.getModification1() == null && currentPOL.getModification1()== null)) && 
                             ((pol.getModification2() != null && pol.getModification2().equals(currentPOL.getModification2())) || (pol.getModification2() == null && currentPOL.getModification2() == null)) &&
                             ((pol.getModification3() != null && pol.getModification3().equals(currentPOL.getModification3())) || (pol.getModification3() == null && currentPOL.getModification3() == null)) &&
                             (pol.getPrewashBySupplier() == currentPOL.getPrewashBySupplier()))
                        {
                            JOptionPane.showMessageDialog(this,
                                res.getString("msgCannotSaveRecord"),
                                res.getString("msgError"),
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        }  
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(this,
                                res.getString("msgPOLalreadyExists"));
                        return false;
                    }  
                }
		    }	
			boolean ret = super.saveCurrentRecord();
			// The reload and amount sync happen only when the save succeeded and the parent form
			// is in mode 2.
			if (ret && parentDataEntryForm.getMode() == 2)
			{
				PurchaseOrderHeader po = (PurchaseOrderHeader) getParentObject();
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("purchaseOrderHeader", 1,
						Long.valueOf(po.getID()), 9);
				try
				{
					PurchaseOrderLinesTable.this.populate(ProxyAppServer
							.getInstance().getGarmentMgr().getAllPurchaseOrderLines(sc));
					PurchaseOrderHeader poDb = (PurchaseOrderHeader) ProxyAppServer
							.getInstance().getGarmentMgr().genericLoad(po.getID(),
									PurchaseOrderHeader.class);
					// When the in-memory order amount differs from the stored one, the stored
					// header is updated and reloaded, and the form then shows the reloaded header.
					if (poDb.getOrderAmount() != po.getOrderAmount())
					{
						poDb.setOrderAmount(po.getOrderAmount());
						ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(poDb);
						// Kept before the reload replaces po. It is restored always without
						// advanced purchasing, and with it only when complete confirmation is
						// ticked on the parent form.
						Date confirmDate = po.getConfirmDate();  
						po = (PurchaseOrderHeader) ProxyAppServer.getInstance()
								.getGarmentMgr().genericLoad(po.getID(),
										PurchaseOrderHeader.class);
						if (confirmDate != null)
						{
						    if (!hasAdvancedPurchasing)
						    {
    							po.setConfirmDate(confirmDate);
						    }
						    else if (((JPurchaseOrder)parentDataEntryForm).cbCompleteConfirmation.isSelected())
			                     po.setConfirmDate(confirmDate);
						}    
					}
					((JPurchaseOrder) parentDataEntryForm).setCurrentObject(po);
					boolean wasSomethingChanged = (parentDataEntryForm != null)
							&& parentDataEntryForm.isSomethingChanged();
					if (parentDataEntryForm != null && !wasSomethingChanged)
						((JPurchaseOrder) parentDataEntryForm)
								.setSomethingChanged(false);
				}
				catch (Exception e)
				{
					// Errors during reload are reported, but the save result is still returned.
					ExceptionHandler.handle(e);
				}
			}
			return ret;
		}
        
        public boolean actionClose()
        {
            if (hasAdvancedPurchasing)
            {
                ((JPurchaseOrderLineForAdvancedPurchasing) absPresentationObject).confirmationsTable.setSomethingChanged(false);
            }
            return super.actionClose();
        }   
        public JABSButton getBtnSave() {
            return btnSave;
        }       

        public boolean getOOS()
	    {
	        return isOOS;
	    }
        public void setOOS(boolean oos)
        {
            isOOS = oos; 
        }  
	}
}
