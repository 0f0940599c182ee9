/*
 * A Swing table panel that lists the pending deliveries for one customer and standard delivery on
 * a chosen date. It fetches them from the billing manager through the app-server proxy. Callers
 * first set the standard delivery and customer, then the delivery date, which triggers a fetch
 * that also stores stop-route info back on the standard delivery. The F2 and F3 toolbar actions
 * open a delivery-variations dialog for the selected row and a completeness-check dialog. While
 * either dialog is open the table and toolbar are disabled; closing re-enables them and refreshes
 * the toolbar, and saving a variation refetches the grid.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.forms.delivery.JDeliveryVariationsChild;
import obvatia.forms.scan.CompletnessCheckDialog;
import obvatia.models.customer.PendingDeliveriesTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSPrintGridHeaderRow;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PendingDeliveriesTable extends JABSTablePanel {

	/**
	 * Shared with the inner dialog, which reads its title from this bundle.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");

	/**
	 * Copied from the standard delivery when it is set; read only by the print header and cleared
	 * on destroy.
	 */
	protected DistributionPoint dip;
	
	protected Customer cust;
	
	/**
	 * Must be set through setStandardDeliveryAndCustomer before setDeliveryDate, which
	 * dereferences it without a null check.
	 */
	protected StandardDelivery sd;
	
	protected Date deliveryDate;
	
	protected Date customerNextVisitDate;
	
	protected JABSButton btnCompleteness;
	
	protected AbstractAction actionCompleteness = null;
	
	/**
	 * At most one instance is kept; an earlier one is disposed before a new one is created.
	 */
	private CompletnessCheckDialog completnessCheckDialog;	
	
	protected JABSButton btnDeliveryVariations;
	
	protected AbstractAction actionDeliveryVariations = null;
	
	/**
	 * Replaced on each open after the old one is hidden, destroyed and disposed; doClose only
	 * hides it.
	 */
	private DeliveryVariationsDialog deliveryVariationsDialog;

	//cell renderers for price & amounts
	private NetPriceCellRenderer priceNPCellRenderer = null;
	/**
	 * Created lazily once and reused; only their decimal count changes when another customer is
	 * set.
	 */
	private NetPriceCellRenderer amountNPCellRenderer = null;
    
	public PendingDeliveriesTable() {
		super(true, 96);

		table.updateSortCriterias(0, false);
		table.updateSortCriterias(1, true);
		table.updateSortCriterias(3, true);
		table.updateSortCriterias(4, true);
		
		setTitle(res.getString("PendingDeliveries"));
		
	}


	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#initTableModel()
	 */
	protected IABSTableModel initTableModel() {
		return new PendingDeliveriesTableModel();
	}
	
	
	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#initTableColumnModel()
	 */
	protected TableColumnModel initTableColumnModel()
	{
		// Column indices refer to model columns, so model columns 7, 10 to 12, 14 to 16, 22 and 23
		// get no view column and stay hidden.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 40));
		tcm.addColumn(new TableColumn(1, 100));
		tcm.addColumn(new TableColumn(2, 100));
		tcm.addColumn(new TableColumn(3, 100));
		tcm.addColumn(new TableColumn(4, 100));
		tcm.addColumn(new TableColumn(5, 100));
		tcm.addColumn(new TableColumn(6, 100));
		tcm.addColumn(new TableColumn(8, 100));
		tcm.addColumn(new TableColumn(9, 100));
		tcm.addColumn(new TableColumn(13, 100));
		tcm.addColumn(new TableColumn(17, 100));
		tcm.addColumn(new TableColumn(18, 100));
		tcm.addColumn(new TableColumn(19, 100));
		tcm.addColumn(new TableColumn(20, 100));
		tcm.addColumn(new TableColumn(21, 100));
		tcm.addColumn(new TableColumn(24, 100));
		
	    return tcm;
	}

	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#getCollection()
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {

		// Without both a standard delivery and a customer no query is made and null is returned.
		if ((sd != null) && (cust != null))
		{
            ArrayList result = ProxyAppServer.getInstance().
                    getBillingMgr().getPendingDeliveries(
                            conditions,
                            sd.getDistributionPoint().getID(), 
                            cust.getID(),
                            sd.getDistributionPoint().getDeliveryPoint().getID(),
                            ABSUtil.fromDateToLong(deliveryDate),
                            ABSUtil.fromDateToLong(customerNextVisitDate));
			// The server result is read as a pair: element 0 holds the grid rows, element 1 the
			// stop-route info; any other shape yields null.
			if ((result != null) && (result.size() == 2))
			{
	            // Side effect: every fetch overwrites the stop-route info held by the shared
	            // standard delivery.
	            sd.setStopRouteInfo((ArrayList)result.get(1));
	            return (ArrayList)result.get(0);
			}
		} 
		return null;
	}


	/* (non-Javadoc)
	 * @see obvatia.swing.JABSTablePanel#deleteRecord()
	 */
	public void deleteRecord(long id) {}


	/**
	 * The date is stored even when no fetch follows, so the print header and a later variation
	 * still see it.
	 */
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		if ((sd.getDistributionPoint() != null) && (deliveryDate != null))
			populate(deliveryDate);
	}
	
	/**
	 * Same query as getCollection but with no selection conditions, and errors are only printed,
	 * never shown to the user.
	 */
	public void populate(Date deliveryDate)
	{
		ArrayList data = null;
		
		try {
			if ((sd != null) && (cust != null))
			{
	            ArrayList result = ProxyAppServer.getInstance().
	                    getBillingMgr().getPendingDeliveries(
	                            null,
	                            sd.getDistributionPoint().getID(), 
	                            cust.getID(),
	                            sd.getDistributionPoint().getDeliveryPoint().getID(),
	                            ABSUtil.fromDateToLong(deliveryDate),
	                            ABSUtil.fromDateToLong(customerNextVisitDate));
				if ((result != null) && (result.size() == 2))
				{
		            data = (ArrayList) result.get(0);
		            sd.setStopRouteInfo((ArrayList)result.get(1));
				}
			} else 
				System.out.println("is not null");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// On a failed or empty-shaped fetch the previous rows stay in the grid and the toolbar is
		// not refreshed.
		if (data != null)
		{
			ABSPOTableModel poTM = (ABSPOTableModel)tableModel;
			poTM.populate(data);
			
			if (tableModel.getRowCount() > 0) {
			    // Selecting the first row gives the F2 and F3 actions a row to work on without a
			    // click.
			    table.setRowSelectionInterval(0, 0);
			}
			
			refreshToolbar();
		}
	}
	
	/**
	 * The standard delivery is dereferenced at once, so it must not be null; a null customer
	 * leaves the renderers untouched.
	 */
	public void setStandardDeliveryAndCustomer(StandardDelivery sd, Customer cust)
	{
		this.sd = sd;
		this.dip = sd.getDistributionPoint();
		this.cust = cust;
		if (cust != null) 
		{
			//set prices' precision 
			Currency currency = null;

			//price
			if (this.getTableModel().isColumnSuposeToShow(25) ) 
			{
				// The currency is fetched at most once per call and reused for the amount column
				// below.
				if (currency == null)
					try {
						currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(cust.getID());
					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex,"");
					}
				if (priceNPCellRenderer == null)
					priceNPCellRenderer = new NetPriceCellRenderer();
				// Prices use the currency's decimals, while amounts below use its invoice amount
				// decimals.
				priceNPCellRenderer.setNoOfDecimals(currency.getDecimals());
				table.setCellRenderer(25, priceNPCellRenderer);
			}
			//amount
			if (this.getTableModel().isColumnSuposeToShow(26) ) 
			{
				if (currency == null)
					try {
						currency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(cust.getID());
					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex,"");
					}
				if (amountNPCellRenderer == null)
					amountNPCellRenderer = new NetPriceCellRenderer();
				amountNPCellRenderer.setNoOfDecimals(currency.getInvoiceAmountDecimals());
				table.setCellRenderer(26, amountNPCellRenderer);
			}
		}
	}


	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}


	/**
	 * Builds four print header rows: customer, department, distribution point and delivery date,
	 * so dip and deliveryDate must both be set.
	 */
	public ArrayList getHeaderForPrint() {
		ArrayList header = new ArrayList();
		header.add(new ABSPrintGridHeaderRow(res.getString("Customer"),Long.valueOf(dip.getDepartment().getCustomer().getNumber()), dip.getDepartment().getCustomer().getName()));
		header.add(new ABSPrintGridHeaderRow(res.getString("Department1"), Long.valueOf(dip.getDepartment().getNumber()), dip.getDepartment().getDescription()));
		header.add(new ABSPrintGridHeaderRow(res.getString("Consumption_Point3"), Long.valueOf(dip.getDistributionPointNumber()), dip.getDescription()));
		// Formatted with the default locale's default date style.
		header.add(new ABSPrintGridHeaderRow(res.getString("lblDate_Text"), DateFormat.getDateInstance().format(deliveryDate), ""));
		return header;
	}

	@Override
	public boolean actionDestroy() {
		return actionDestroy(false);
	}
	
	@Override
	public boolean actionDestroy(boolean poolJPO) {
		if (super.actionDestroy(poolJPO))
		{
			dip = null;
	   		sd = null;
			cust = null;
			return true;
		} else
			return false;
	}

	/**
	 * The resource bundle is fetched again into a local that shadows the field.
	 */
	@Override
    protected void createActionsAndButtons() {
        
		super.createActionsAndButtons();
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");
		
		btnDeliveryVariations = new JABSButton(true);
		btnDeliveryVariations.setText("F2 " + res.getString("btnDeliveryVariations")); //$NON-NLS-1$
		btnDeliveryVariations.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliveryvariations.gif")); //$NON-NLS-1$
		
		actionDeliveryVariations = new DeliveryVariationsAction();
		// The true flag binds the key stroke to key release rather than key press.
		linkActionToButton(actionDeliveryVariations, btnDeliveryVariations, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true));
		
		btnCompleteness = new JABSButton(true);
		btnCompleteness.setText("F3 " + res.getString("btnCompleteness")); //$NON-NLS-1$
		btnCompleteness.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/completeness.gif")); //$NON-NLS-1$
		
		actionCompleteness = new CompletenessAction();
		linkActionToButton(actionCompleteness, btnCompleteness, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true));
    }

    /**
     * Must run after createActionsAndButtons, or the list holds null buttons.
     */
    protected ArrayList getButtonsToolBarSpecial() {
        
		ArrayList tbList = new ArrayList();
		tbList.add(btnDeliveryVariations);
		tbList.add(btnCompleteness);
		return tbList;
    }

	/**
	 * A selected row is required even though the check itself works on the customer and
	 * department.
	 */
	protected class CompletenessAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
	        try {
				int row = table.getSelectedRow();
				int modelRow = table.convertViewRowToModelRow(row);
				// A result of -1 means no row is selected, and the action does nothing.
				if(modelRow == -1) return;
	        	actionCompletenessCheck();
	        } catch(Exception ex) {
	            ExceptionHandler.handleWithDialog(ex, ex.toString(), getParentFrame());
	        }
	    }
	}


	/**
	 * Asks the contract manager for the next delivery date from today for the customer; if that
	 * fails, an error dialog is shown and no completeness dialog opens.
	 */
	public void actionCompletenessCheck() {
		try {
			long nextDate = ProxyAppServer
					.getInstance()
					.getContractMgr()
					.getNextDeliveryDate(
							ABSUtil.fromDateToLong(new Date(System
									.currentTimeMillis())), cust.getID(), -1L,
							2, true);
			
			Date dd = ABSUtil.fromLongToDate(nextDate);

		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e,
					this.res.getString("Next_garment_delivery"));
			requestFocus();
			return;
		}
		try {
			StandardDelivery standardDelivery = this.sd;
			//completeness check
			ABSSettings.setDeliveryNoteFont();
			if (completnessCheckDialog != null)
				completnessCheckDialog.dispose();
			Customer customer = cust;
			Department dep  = standardDelivery.getDistributionPoint().getDepartment();
			// The boolean arguments right after the department report whether a customer and a
			// department were supplied.
			completnessCheckDialog = new CompletnessCheckDialog(getParentFrame(), "Consumption Point Logistics", 
					customer, 
					dep, 
					null,
					(customer != null),
					(dep != null),
					false,
					null,
					true,
					false,
					null,
					0,
					ABSSettings.getCurrentBusinessUnit().getID(), 
					-1L, 
					-1L,
					-1L,
					true,
					0) {
				protected void processWindowEvent(WindowEvent e) {
					// Only the final close re-enables the panel and toolbar and reports the dialog
					// as closed to the base panel.
					if( e.getID() == WindowEvent.WINDOW_CLOSED) {
						PendingDeliveriesTable.this.setEnableTable(true);
						PendingDeliveriesTable.this.refreshToolbar();
						PendingDeliveriesTable.this.dialogClosed();
					}
					super.processWindowEvent(e);
					ABSSettings.setDefaultFont();
				}
			};	
			completnessCheckDialog.setOnlyDeliveryDays(true);
			// dialogOpened is paired with dialogClosed in the window handler; the button and table
			// stay disabled until then.
			dialogOpened();
			btnCompleteness.setEnabled(false);
			setEnableTable(false);
		} catch(Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Cannot open completeness check!");		
		}
	}

	protected class DeliveryVariationsAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
	        try {
				int row = table.getSelectedRow();
				int modelRow = table.convertViewRowToModelRow(row);
				if(modelRow == -1) return;
	        	// The row is converted from view to model index, so a sorted grid still yields the
	        	// right product.
	        	ProductListPerCustomer plpc = (ProductListPerCustomer)getTableModel().getObjectAt(modelRow);
	        	actionDeliveryVariations(plpc);
	        } catch(Exception ex) {
	            ExceptionHandler.handleWithDialog(ex, ex.toString(), getParentFrame());
	        }
	    }
	}

	/**
	 * Uses the same hide, destroy, dispose order as reopening; the field is not cleared, so a
	 * second call repeats it.
	 */
	public void disposeDeliveryVariations()
	{
		if (deliveryVariationsDialog != null)
		{
			deliveryVariationsDialog.setVisible(false);		
			deliveryVariationsDialog.actionDestroy();		
			deliveryVariationsDialog.dispose();
		}
	}
	
	public void actionDeliveryVariations(ProductListPerCustomer plpc)
	{
		try {
			//delivery variations
			ProductListPerCustomer.MyDummyGroup mdg = plpc.getDummyGroup();
			Double priceToShow = null;
			int amount = 0;
            if (mdg != null)
			{
				// Charge mode 1 returns -1.0 when both prices are non-negative, else the COG price
				// if non-negative, else the plain price. Example: COG price 2.5 and price -1 give
				// 2.5.
				if (plpc.getChargeWashesOnlyForCOG() == 1) {
					//charge only for COG so in COG we are charing for price
					if ((mdg.getPriceCOG() >= 0.00) && (mdg.getPrice() >= 0.00) )
						//no data to show
						priceToShow = -1.0;
					else if (mdg.getPriceCOG() >= 0.00) 
						priceToShow = mdg.getPriceCOG();
					else 
						priceToShow = mdg.getPrice();
				} else if (plpc.getChargeWashesOnlyForCOG() == 3) {
					// Mode 3 shows the COG price, or null when it is negative; other modes use the
					// plain price the same way.
					priceToShow = mdg.getPriceCOG() >= 0.00 ? Double.valueOf(mdg.getPriceCOG()) : null;
				} else {
					priceToShow = mdg.getPrice() >= 0.00 ? Double.valueOf(mdg.getPrice()) : null;
				}
			 // The amount is copied only for modes 1, 2 and 3, and not when the price for the mode
			 // is negative. Example: mode 2 with price -1 keeps amount 0, while mode 1 always
			 // copies it.
			 if ((   !((mdg.getPrice() < 0.00) && plpc.getChargeWashesOnlyForCOG() == 2))
					 && !((mdg.getPriceCOG() < 0.00) && plpc.getChargeWashesOnlyForCOG() == 3)
					 && (plpc.getChargeWashesOnlyForCOG() == 2 || plpc.getChargeWashesOnlyForCOG() == 3 || plpc.getChargeWashesOnlyForCOG() == 1)) 
			 {
			    // The cast truncates any fractional amount toward zero.
			    amount = (int)mdg.getAmount();
			 }
			}	
			//do open
			if (deliveryVariationsDialog != null)
			{
	            deliveryVariationsDialog.setVisible(false);
	            deliveryVariationsDialog.actionDestroy();
	            deliveryVariationsDialog.dispose();
			}
	        deliveryVariationsDialog = new DeliveryVariationsDialog(
	                getAccessLevel(), //access 
	                null) //model 
	        {
	            // Closing with the window button runs doClose first, so the panel is re-enabled
	            // before default close handling.
	            protected void processWindowEvent(WindowEvent e) {
	                if( e.getID() == WindowEvent.WINDOW_CLOSING) {
	                	doClose();
	                }
		            super.processWindowEvent(e);
	            }
	        };

	        // The dialog is shown before its variation object and date are set.
	        deliveryVariationsDialog.setVisible(true);
	        
            // Builds the proposed variation from the selected row, the current distribution point
            // and the panel's delivery date.
            DeliveryVariations dv = new DeliveryVariations();
            dv.setPrice(priceToShow);
            dv.setAmount(amount);
            dv.setDistributionPoint(sd.getDistributionPoint());
            dv.setProduct(plpc.getProduct());
            dv.setSizeDefinition(plpc.getSizeDefinition());
            dv.setFinishingMethod(plpc.getFinishingMethod());
            dv.setDeliveryDate(deliveryDate);
            dv.setOrigin(3);
	        deliveryVariationsDialog.setDeliveryVariation(dv);
	        deliveryVariationsDialog.setDate(deliveryDate);
	        dialogOpened();
			btnDeliveryVariations.setEnabled(false);
			setEnableTable(false);
		} catch(Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Cannot open delivery variations!");		
		}
	}
    
	/**
	* @param enable enable the table
	*/
	private void setEnableTable(boolean enable) {
		toolBar.setEnableAllButtons(enable);
		this.setEnabled(enable);
	}

	/**
	 * Both special buttons are enabled only for access level 0 with at least one row; the null
	 * checks skip buttons not yet created.
	 */
	protected void refreshToolbar() {
		super.refreshToolbar();
		boolean fullAccess = getAccessLevel() == 0;
		boolean gridFilled = tableModel.getRowCount() != 0;
		if (btnCompleteness != null)
			btnCompleteness.setEnabled(fullAccess && gridFilled);
		if (btnDeliveryVariations != null)
			btnDeliveryVariations.setEnabled(fullAccess && gridFilled);
    }	
	
	/**
	 * The completeness dialog is disposed unconditionally; the result is false only if the
	 * variations dialog refuses to close, which its actionClose here never does.
	 */
	public boolean closeChildDialogs() {
		if (completnessCheckDialog != null){
			completnessCheckDialog.dispose();
		}
		if (deliveryVariationsDialog != null && !deliveryVariationsDialog.actionClose())
		{
			return false;
		}
		return true;
	}	
	
	/**
	 * Edits one proposed delivery variation; creating it sends it to the delivery manager through
	 * the variation call for this screen.
	 */
	private class DeliveryVariationsDialog extends JDataEntryDialog {

		/**
		 * Keeps its own copy of the date so a save can refetch the grid for that date.
		 */
		private Date deliveryDate;
		
	    /**
	     * Constructor class.
	     * @param accessLevel accessLevel (0 - full)
	     * @param myModel IABSTableModel
	     */
	    public DeliveryVariationsDialog(
	            int accessLevel, 
	            IABSTableModel myModel) throws Exception 
	    {
	        super(accessLevel,
	        		myModel,
					true, false); 
	        setResizable(false);
	        setTitleForm(PendingDeliveriesTable.this.res.getString("btnDeliveryVariations")); //$NON-NLS-1$
	        setMode(1);
	        getPresentationObject().setMode(1);
	    }

	    public void setDeliveryVariation(DeliveryVariations dv)
	    {
	    	absPresentationObject.setCurrentObject(dv);
	    }

	    public void setDate(Date date)
	    {
	    	// The cast relies on createPresentationObject returning a JDeliveryVariationsChild.
	    	deliveryDate = date;
	    	((JDeliveryVariationsChild)absPresentationObject).setDate(deliveryDate);
	    }

	    @Override
	    protected JABSPresentationObject createPresentationObject() {
	    	// Overrides mark the child as called from this screen and route create to
	    	// createDeliveryVariationFromCPL.
	    	JDeliveryVariationsChild jDelVar = new JDeliveryVariationsChild(this) {
				@Override
				public boolean isCalledFromCPL() {
					return true;
				}
				@Override
				public void create() throws Exception {
					DeliveryVariations po = (DeliveryVariations)getCurrentObject();
		            ProxyAppServer.getInstance().getDeliveryMgr().createDeliveryVariationFromCPL(po);
				}
	    	};
	    	return jDelVar;
	    }
	    
		/**
		 * Only hides the dialog; disposal happens on the next open or in
		 * disposeDeliveryVariations.
		 */
		public void doClose(){
			setVisible(false);
			PendingDeliveriesTable.this.setEnableTable(true);
		    refreshToolbar();
			PendingDeliveriesTable.this.dialogClosed();
		}	
	    
	    public boolean actionClose()
	    {
	    	doClose();
	    	return true;
	    }
	    
	    /**
	     * On a successful save the dialog closes and the grid is refetched; on failure it stays
	     * open and false is returned.
	     */
	    public boolean actionSave(){
	    	if (saveCurrentRecord())
	    	{
		    	doClose();
		    	PendingDeliveriesTable.this.populate(deliveryDate);
	    		return true;
	    	} else
	    		return false;
	    }
	}

	public Date getCustomerNextVisitDate() {
		return customerNextVisitDate;
	}


	/**
	 * Does not refetch; set it before setDeliveryDate so the next query uses it.
	 */
	public void setCustomerNextVisitDate(Date customerNextVisitDate) {
		this.customerNextVisitDate = customerNextVisitDate;
	}

}
