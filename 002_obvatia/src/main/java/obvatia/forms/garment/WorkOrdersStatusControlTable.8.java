package obvatia.forms.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.scan.IssueGarmentsWODirectForm;
import obvatia.forms.scan.IssueGarmentsWOFromStockForm;
import obvatia.forms.scan.IssueItemsFromSDOForm;
import obvatia.forms.scan.IssuePoolGarmentsDirectForm;
import obvatia.forms.scan.IssuePoolGarmentsFromStockForm;
import obvatia.forms.scan.IssueSalesItemsForm;
import obvatia.forms.scan.IssueStockDeliveryForm;
import obvatia.forms.scan.IssueWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class WorkOrdersStatusControlTable extends JABSTablePanel implements ListSelectionListener, IWorkOrderIssuerParentTable{
    transient ABSResourceBundle res;
    private Status statusCompleted;
    private Status statusNew;
    private Status statusCanceled;
    private Status statusInProgress;
    private Status statusInProgressWithPriority;
    private Status statusPicked;
    boolean refreshAll=false;
    private boolean hasLeanliftModule = false;
    protected boolean hasKARDEXSHUTTLE = false;
    private int exportToIssueFromWO2Kardex;
    /** Current date as java.sql.Date */
    public java.sql.Date currentDate;
    
	protected class MyColorCellRenderer3 extends DefaultTableCellRenderer {
	        
	        public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
				JABSTable absTable = (JABSTable)table;
	            Color color = getForeground();
	            
	            if(value != null) {
					// Cell row is a view index; it is converted to the model row so sorting or
					// filtering does not show another work order's data.
					WorkOrder wo = (WorkOrder)tableModel.getObjectAt(((JABSTable)table).convertViewRowToModelRow(row));
					Date wearerDateInActive = null;
		            if ( wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer()!= null ){
		            	wearerDateInActive = wo.getDTOWearerEmployment().getDTOWearer().getDateInactive();
		            }
		            // Rows whose wearer has no inactive date, or an inactive date still after
		            // currentDate, keep the normal striping; a wearer inactive on or before today
		            // turns the whole row red.
		            if (wearerDateInActive == null || ABSUtil.compareSQLDates(currentDate, wearerDateInActive) < 0){
		            	// alternate row colors
		            	if(row % 2 == 0) {
		            		color = UIManager.getColor("ABSTable.alternateBackground");
		            	} else {
		            		color = Color.white;
		            	}
	            	} else {
	            		color = ABSStyleProperties.NEW_RED_COLOR;
	            	}
	        	}

	            // Foreground is forced to black on every call because the renderer component is
	            // shared across cells and would otherwise keep the last colour set.
	            setForeground(Color.black);
	            // When value is null, color stays the current foreground, so the background takes
	            // that colour.
	            setBackground(color);

	            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	            
	        }
	    }
    
	class J3ButtonDialog extends ABSSelectionDialog {
		private JABSButton btnExportLeanlift;

		public J3ButtonDialog(Frame f){
			super(f);
		}
		/**
		 * Method called when the OK button is pressed
		 */
		public boolean actionOk() {
			actionGarmentPickList();
			return true;
		}
			
		/**
		 * Creates the GUI of the dialog.
		 */
		public void initializeMainPanel() throws Exception {   
			ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
			mainPanel = new ABSGridBagPanel();                
			setTitle(res.getString("titleGarmentPicklist"));
			btnOk.setText(res.getString("btnPrint"));
			btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
			btnOk.setToolTipText(res.getString("btnPrint"));
			btnExportLeanlift = new JABSButton(false);
			// Both branches reduce to hasKARDEXSHUTTLE with exportToIssueFromWO2Kardex equal to 0;
			// the Leanlift flag does not affect the label.
			if ((hasKARDEXSHUTTLE && hasLeanliftModule && exportToIssueFromWO2Kardex == 0)
					|| (hasKARDEXSHUTTLE && !hasLeanliftModule && exportToIssueFromWO2Kardex == 0)) {
				btnExportLeanlift.setText(res.getString("btnExportKardexshuttle"));	
			} else {
				btnExportLeanlift.setText(res.getString("txtExportLeanlift"));
			}
			btnExportLeanlift.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Export.gif"));
			// Index 0 places the export button before the existing OK and Cancel buttons.
			getButtonPanel().add(btnExportLeanlift, 0);
			btnExportLeanlift.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
						exportLeanlift();
						// Exporting closes the dialog through Cancel, so actionOk and the pick
						// list print are not triggered.
						J3ButtonDialog.this.btnCancel.doClick();
				}
			});
							
					
	   
		}

	}
	/**
	* Thread determining the availability of the work orders.
	***/           
	private class DetermineAvailabilityThread extends Thread implements ABSProcessListener {

		JGenerationProgress progressDlg;
		ArrayList workorders;

		DetermineAvailabilityThread(ArrayList workorders)
			throws RemoteException {
			// Daemon thread, so a running availability check does not keep the JVM alive on exit.
			setDaemon(true);
			this.workorders = workorders;
			progressDlg = new JGenerationProgress(res.getString("titleDetermineAvailability"), false, true, true);
			progressDlg.setSize(600, 300);
			// The progress dialog and its callback thread are started in the constructor, before
			// run is called, so callback updates have a target as soon as the server call begins.
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
			// The callback object is keyed by this thread's hash code.
			CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		public void run() {
			try {
				ProxyAppServer.getInstance().getGarmentMgr().determineAvailability(progressDlg.getCallbackObject(), workorders, "WorkOrderStatusControl");					
			} catch (Exception ex) {
				// On failure the progress dialog is disposed here; processFinished is not reached
				// through this path.
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex,res.getString("msgError"));								
			} 
		}

		public void processStarted() {
		}

		/**
		 * Refreshes the grid and all data after the server reports the process finished.
		 */
		public void processFinished() {
			actionRefreshGrid();
			refreshAll();
		}
	}   

	private class MyColorCellRenderer extends DefaultTableCellRenderer {
	        
	        public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
				JABSTable absTable = (JABSTable)table;
	            // change color of text only
	            Color color = getForeground();
	            
				if(value != null) {
				// The status column holds an Integer code; each Status code string is parsed and
				// compared, so a non-numeric code throws NumberFormatException here.
				int status = ((Integer)value).intValue();
				// The checks are independent ifs, not else-ifs: if two statuses share a code, the
				// last matching block decides colour and text.
				if((status) ==  Integer.parseInt(statusCompleted.getCode())) {
						color = ABSStyleProperties.NEW_GREEN_COLOR;
						value = statusCompleted.getDescription(ABSSettings.getCurrentLanguage());
						// Falls back to the factory description when no description exists for the
						// current language.
						if (value == null){
							value = statusCompleted.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusNew.getCode())) {
						color = ABSStyleProperties.NEW_RED_COLOR;
						value = statusNew.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusNew.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusCanceled.getCode())) {
						color = Color.gray;
						value = statusCanceled.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusCanceled.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusInProgress.getCode())) {
						color = Color.blue;
						value = statusInProgress.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusInProgress.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusInProgressWithPriority.getCode())) {
						color = Color.blue.darker().darker();
						value = statusInProgressWithPriority.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusInProgressWithPriority.getFactoryDescription();
						}
					}
					if((status) ==  Integer.parseInt(statusPicked.getCode())) {
						color = Color.cyan.darker();
						value = statusPicked.getDescription(ABSSettings.getCurrentLanguage());
						if (value == null){
							value = statusPicked.getFactoryDescription();
						}
					}
					// Only the text colour changes for this column; for a null value the
					// foreground is left as it was.
					setForeground(color);
				}
	            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	            
	        }
	    }

	class MyPickListCellRenderer extends DefaultTableCellRenderer {
	       
	       public Component getTableCellRendererComponent(JTable table, 
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int col) {
	            
	            if(!(table instanceof JABSTable)) {
	                throw new RuntimeException("Conversion cannot be done between type received and JABSTable");
	            }
	            JABSTable absTable = (JABSTable)table;
	            int column = absTable.convertColumnIndexToModel(col);
	            // The cast assumes this renderer is only set on String columns; other values throw
	            // ClassCastException.
	            String newVal = (String) value;
	            int modelRow = ((JABSTable)table).convertViewRowToModelRow(row);
	            WorkOrder wo = (WorkOrder)((ABSPOTableModel)getTableModel()).getObjectAt(modelRow);
	            // active pick list numbers column: show all numbers only while hovered
	            if(column == 45 && wo != null && wo.getActivePickListNumbers()!=null && wo.getActivePickListNumbers().indexOf(",") > 0){
    				if(row == hoveredRow && col == hoveredColumn){
    					newVal = wo.getActivePickListNumbers();
    				}else{
    					newVal = res.getString("multiple");
    				}
	            }
	            // history pick list numbers column
	            if (column == 106 && wo != null && wo.getHistoryPickListNumbers()!= null && wo.getHistoryPickListNumbers().indexOf(",") > 0){
        				if(row == hoveredRow && col == hoveredColumn){
        					newVal = wo.getHistoryPickListNumbers();
        				}else{
        					newVal = res.getString("multiple");
        				}
    			}
              Component comp = super.getTableCellRendererComponent(table, newVal, isSelected, hasFocus, row, col);
	           
	            
	            return comp;
	        }
	    }
	
	public static class WorkOrderIssuer {
		private Component parentComponent;
		private IWorkOrderIssuerParentTable tablePanel;
		private JFrame parentFrame;
		private ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
		private ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		private int nrWorkOrdersToIssue;
		private int crtWorkOrdersToIssue;
		protected boolean isIssued;
		protected ArrayList workOrdersToIssue;
		protected boolean issueStopped;
	    private IssueGarmentsWODirectForm nonPoolDirectIssueForm;
	    private IssueGarmentsWOFromStockForm nonPoolStockIssueForm;
	    private IssuePoolGarmentsDirectForm poolDirectIssueForm;
	    private IssuePoolGarmentsFromStockForm poolStockIssueForm;
	    private IssueSalesItemsForm salesIssueForm;
	    private IssueStockDeliveryForm stockDeliveryIssueForm;
	    private IssueWorkOrderForm issueWorkOrderForm;
	    private IssueItemsFromSDOForm issueItemsFromSDOForm;
	    private JFrame nonPoolDirectIssueDialog;
	    private JFrame nonPoolStockIssueDialog;
	    private JFrame poolDirectIssueDialog;
	    private JFrame poolStockIssueDialog;
	    private JFrame salesIssueDialog;
	    private JFrame stockDeliveryDialog;
	    private JFrame issueWorkOrderDialog;
	    private JFrame issueItemsForSDODialog;
	    private IssueDialog currentIssueDialog;
	    /** Last issued work order. */
	    protected WorkOrder lastWorkOrder;
	    protected boolean hasAdvancedPurchasing;
		
		public WorkOrderIssuer(Component parentComponent, IWorkOrderIssuerParentTable tablePanel){
			this.parentComponent = parentComponent;
			this.tablePanel = tablePanel;
			try{
				// hasAdvancedPurchasing stays false if the module lookup fails; the exception is
				// handled and construction continues.
				hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
			}catch (Exception e){
				ExceptionHandler.handle(e);
			}
		}
		
	    // returns the form shown by the current issue dialog, by issue dialog type
	    public JDataEntryPanel getIssueDialog(){
	    	// Throws NullPointerException if no issue dialog has been created yet. Types 0 to 7
	    	// map to the forms below; any other type returns null.
	    	switch (currentIssueDialog.getIssueDialogType()){
			case 0:
				return (JDataEntryPanel)nonPoolDirectIssueForm;
			case 1:
				return (JDataEntryPanel)nonPoolStockIssueForm;
			case 2:
				return (JDataEntryPanel)poolDirectIssueForm;
			case 3:
				return poolStockIssueForm;
			case 4:
				return (JDataEntryPanel)salesIssueForm;
			case 5:
				return (JDataEntryPanel)stockDeliveryIssueForm;
			case 6:
				return (JDataEntryPanel)issueWorkOrderForm;
			case 7:
				return (JDataEntryPanel)issueItemsFromSDOForm;
			default:
				return null;
	    	}
	    }

	    /**
	     * Method called when the current form has finished.
	     * It will check if the user wants to continue to issue the work orders.
	     * @param issueDlg the issue dialog to hide
	     */
	    protected void exitIssueDialog(JFrame issueDlg, boolean stopIssue){
	    	issueStopped = stopIssue;
	    	// The continue prompt is only offered when several work orders were selected and some
	    	// remain; a single order or the last one stops without asking.
	    	if (stopIssue && nrWorkOrdersToIssue > 1 && crtWorkOrdersToIssue < nrWorkOrdersToIssue){
				int nRet = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgMultipleNotC"), 
							res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
				if (nRet == JOptionPane.NO_OPTION){
					issueStopped = true;
				}else { //user selected to go on
				    issueStopped = false;
				}
			}
	    	// The dialog is hidden, not disposed, and its size is stored so the next issue dialog
	    	// can reuse it.
	    	issueDlg.setVisible(false);
			ABSSettings.setWoScreenWidth(issueDlg.getSize().width);
			ABSSettings.setWoScreenHeight(issueDlg.getSize().height);
			// Continues with the remaining list unless stopped; otherwise the list is reset to
			// empty so a later issue starts fresh.
			if(!isIssueStopped() && workOrdersToIssue != null && workOrdersToIssue.size() > 0) {
				issueFirstWorkOrder(workOrdersToIssue);
			}else{
				workOrdersToIssue = new ArrayList();
			}
			isIssued=true;

	    }

	    
		/**
		 * Each call increments the counter, so it must be called exactly once per issued work
		 * order. Example: with 3 selected, the second call gives "…: 2 … 3".
		 */
		protected String getMultipleIssueWOInfo(){
			//change the title if multiple select
			if (nrWorkOrdersToIssue > 1) {
				crtWorkOrdersToIssue += 1;
				//the title will contain the number of the WO that is currently being issued
				return res.getString("msgMultipleIssue")+": "+crtWorkOrdersToIssue+
						" "+res.getString("msgOf")+" "+nrWorkOrdersToIssue;
			}else{
				return "";
			}
		}
		
		/**
		 * The total is taken from the list size at the start; the current counter restarts at 0
		 * for each batch.
		 */
		public void issueAllWorkOrders(ArrayList theWorkOrdersToIssue) {
			workOrdersToIssue = theWorkOrdersToIssue;
			nrWorkOrdersToIssue = workOrdersToIssue.size();
			crtWorkOrdersToIssue = 0;
			issueFirstWorkOrder(workOrdersToIssue);
		}
		
		private JFrame createIssueDialog(int issueType){
			// Wait cursor is shown only while the dialog is being constructed.
			parentComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			currentIssueDialog = new IssueDialog(issueType);
			parentComponent.setCursor(Cursor.getDefaultCursor());
			return currentIssueDialog;
		}

	}//class WorkOrderIssuer

}
